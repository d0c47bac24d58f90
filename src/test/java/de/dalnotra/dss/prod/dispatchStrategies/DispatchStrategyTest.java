/*
 * Tests the dispatch strategies over pools of connections to test DSS servers, checking which
 * server answers, when a strategy gives up or waits, and how often one request is sent. The helper
 * pools builds one single-connection pool per port, and request sends a fixed request through a
 * strategy and returns the port of the DSS that answered. The last test goes through a whole
 * ISREService instead, with first-until-failure dispatch and the possible-multiple-execution
 * protocol.
 */
package de.dalnotra.dss.prod.dispatchStrategies;

import de.dalnotra.dss.prod.ConnectionHolder;
import de.dalnotra.dss.prod.DssTestSupport;
import de.dalnotra.dss.prod.ISREService;
import de.dalnotra.dss.prod.serviceProtocols.ServiceProtocol;
import de.dalnotra.dss.prod.serviceProtocols.SingleExecutionServiceProtocol;
import de.dalnotra.dss.prod.utils.Logger;
import de.dalnotra.dss.prod.utils.Messages;
import de.dalnotra.dss.prod.utils.Pool;
import de.dalnotra.dss.prod.utils.PooledConnection;
import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

public class DispatchStrategyTest extends DssTestSupport
{
    /** One pool a port, each with one connection not yet initialized */
    private static Pool[] pools(int... ports)
    {
        Pool[] pools = new Pool[ports.length];
        for (int i = 0; i < ports.length; i++)
            pools[i] = new Pool(new ServiceProtocol[] {new SingleExecutionServiceProtocol(new ConnectionHolder("localhost", ports[i], 1), new Logger())}, new Logger());
        return pools;
    }

    private static int request(DispatchStrategy strategy, long block) throws IOException
    {
        // The block time is passed through as the wait; the result's DSS port shows which pool
        // served the request.
        return strategy.executeRequest("KV", "KV", "Job", "text", block, false, false).getDssPort();
    }

    @Test
    public void roundRobinPassesOverADssThatCannotBeReached() throws Exception
    {
        int a = dss().getPort();
        int c = dss().getPort();
        // The middle pool uses freePort() and is never expected among the four answers, which
        // alternate a, c, a, c.
        DispatchStrategy strategy = new RoundRobinDispatchStrategy(pools(a, freePort(), c), new Logger());
        List<Integer> ports = new ArrayList<Integer>();
        for (int i = 0; i < 4; i++)
            ports.add(request(strategy, 0));
        assertEquals(Arrays.asList(a, c, a, c), ports);
        strategy.exit();
    }

    @Test
    public void firstUntilFailureStopsAtAHealthyBusyDss() throws Exception
    {
        Pool[] pools = pools(dss().getPort(), dss().getPort());
        DispatchStrategy strategy = new FirstUntilFailureDispatchStrategy(pools, new Logger());
        // The first pool's only connection is held while its DSS runs, and the strategy is
        // expected to give up with ERROR_NO_MORE_CONNECTIONS rather than use pools[1].
        PooledConnection held = pools[0].getConnection(0);
        try
        {
            request(strategy, 0);
            fail("no IOException");
        }
        catch (IOException ex)
        {
            assertEquals(Messages.ERROR_NO_MORE_CONNECTIONS, ex.getMessage());
        }
        pools[0].releaseConnection(held);
        strategy.exit();
    }

    @Test
    public void roundRobinAndFirstUntilBusyWaitTheBlockTimeOnBusyPools() throws Exception
    {
        int port = dss().getPort();
        // kind 0 runs the checks on round robin and kind 1 on first-until-busy, each with a fresh
        // one-connection pool on the same port.
        for (int kind = 0; kind < 2; kind++)
        {
            Pool[] pools = pools(port);
            DispatchStrategyStub strategy = kind == 0 ? new RoundRobinDispatchStrategy(pools, new Logger()) : new FirstUntilBusyDispatchStrategy(pools, new Logger());
            final PooledConnection held = pools[0].getConnection(0);
            long start = System.currentTimeMillis();
            assertNull(strategy.getNextConnection(200));
            long waited = System.currentTimeMillis() - start;
            // At least 200 ms proves the block time was honoured; under 1000 ms leaves room for
            // scheduling without allowing a much longer wait.
            assertTrue(waited + " ms", waited >= 200 && waited < 1000);
            // The release comes from another thread, so the BLOCK_FOREVER call must wake up and
            // return that same connection.
            new Thread(() -> pools[0].releaseConnection(held)).start();
            assertSame(held, strategy.getNextConnection(ISREService.BLOCK_FOREVER));
        }
    }

    @Test
    public void aRequestIsSentToEachDssAtMostOnce() throws Exception
    {
        FaultyDss a = dss();
        FaultyDss b = dss();
        a.drops = 10;
        b.drops = 10;
        // a's broken mark is over while b is asked, so the strategy offers a again
        b.slowType = 'R';
        b.delay = 10;
        ISREService service = service(ISREService.DISPATCH_FIRST_UNTIL_FAILURE, ISREService.SERVICE_PROTOCOL_POSSIBLE_MULTIPLE_EXECUTION, a.getPort(), b.getPort());
        service.setSendStatusFirst(false);
        try
        {
            service.executeRequest("KV", "KV", "Job", "text");
            fail("no IOException");
        }
        catch (IOException ex)
        {
            // a sees exactly two 'R' messages, the first send and one resend, so being offered
            // again does not make it send a third; b may see up to two.
            assertEquals(2, a.count('R'));
            assertTrue(b.count('R') <= 2);
        }
    }
}
