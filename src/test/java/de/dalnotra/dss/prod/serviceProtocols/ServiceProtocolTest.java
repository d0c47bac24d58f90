/*
 * Tests PossibleMultipleExecutionServiceProtocol against a test DSS. When replies are dropped, a
 * request is sent twice and the InvalidDSSException says the DSS seems broken. When the answer
 * only misses the request timeout, the request is not sent again and the DSS is not marked broken.
 */
package de.dalnotra.dss.prod.serviceProtocols;

import de.dalnotra.dss.prod.ConnectionHolder;
import de.dalnotra.dss.prod.DssTestSupport;
import de.dalnotra.dss.prod.utils.InvalidDSSException;
import de.dalnotra.dss.prod.utils.Logger;
import org.junit.Test;

import java.io.IOException;

import static org.junit.Assert.*;

public class ServiceProtocolTest extends DssTestSupport
{
    private static InvalidDSSException assertInvalid(ServiceProtocol protocol)
    {
        try
        {
            protocol.executeRequest("KV", "KV", "Job", "text", false);
        }
        catch (InvalidDSSException ex)
        {
            return ex;
        }
        throw new AssertionError("no InvalidDSSException");
    }

    private static ServiceProtocol multiple(int port) throws IOException
    {
        ServiceProtocol protocol = new PossibleMultipleExecutionServiceProtocol(new ConnectionHolder("localhost", port, 1), new Logger());
        protocol.init();
        return protocol;
    }

    @Test
    public void multipleExecutionSendsOnceMoreOnlyAndNeverAfterATimeout() throws Exception
    {
        FaultyDss dss = dss();
        dss.drops = 2;
        assertTrue(assertInvalid(multiple(dss.getPort())).isDssSeemsToBeBroken());
        // Two 'R' messages: the first send and exactly one resend.
        assertEquals(2, dss.count('R'));

        ServiceProtocol protocol = multiple(dss.getPort());
        // Answers to 'R' now take 300 ms, three times this 100 ms timeout.
        protocol.setExecuteRequestTimeout(100);
        dss.slowType = 'R';
        dss.delay = 300;
        assertFalse(assertInvalid(protocol).isDssSeemsToBeBroken());
        // The count is cumulative, so 2 from before plus one send, with no resend after the
        // timeout.
        assertEquals(3, dss.count('R'));
    }
}
