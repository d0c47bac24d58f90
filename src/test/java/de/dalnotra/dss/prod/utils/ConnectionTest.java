package de.dalnotra.dss.prod.utils;

import de.dalnotra.dss.prod.DssTestSupport;
import org.junit.Test;
import stubs.DssStandIn;

import java.io.IOException;
import java.util.Arrays;

import static org.junit.Assert.*;

public class ConnectionTest extends DssTestSupport
{
    private static void assertIOFails(String messageStart, IOCall call)
    {
        String message = assertIOFails(call).getMessage();
        assertTrue(message, message.startsWith(messageStart));
    }

    private static Connection connect(DssStandIn dss) throws IOException
    {
        Connection con = new Connection("localhost", dss.getPort(), new Logger());
        con.init();
        return con;
    }

    @Test
    public void repliesComeBackWholeWithEscapedBytesAndBeyondTheBuffer() throws Exception
    {
        Connection con = connect(dss());
        String escaped = "a\u0000b\u0001\u0001c\u0002#\u00fc";
        assertEquals(escaped, con.executeRequest("K\u0000V", "KV", "Job", escaped).getReply());
        char[] chars = new char[25000];
        for (int i = 0; i < chars.length; i++)
            chars[i] = (char) ('a' + i % 26);
        String longText = new String(chars);
        assertEquals(longText, con.executeRequest("KV", "KV", "Job", longText).getReply());
        // the reply's 10000th byte is inside a character
        String euros = new String(new char[4000]).replace('\u0000', '\u20ac');
        assertEquals(euros, con.executeRequest("KV", "KV", "Job", euros).getReply());
    }

    @Test
    public void aStatusWaitsForARequestOnTheSameConnection() throws Exception
    {
        FaultyDss dss = dss();
        // the request thread stops in the middle of its call, where it logs its reconnect
        final Connection con = new Connection("localhost", dss.getPort(), new Logger()
        {
            public boolean log(String text, int loglevel)
            {
                try
                {
                    if (Thread.currentThread().getName().equals("request"))
                        Thread.sleep(300);
                }
                catch (InterruptedException ex)
                {
                    // go on
                }
                return true;
            }
        });
        con.init();
        con.setCloseBeforeUseAfterXMilliseconds(0, 1000);
        Thread request = new Thread(() -> {
            try
            {
                con.executeRequest("KV", "KV", "Job", "mine");
            }
            catch (IOException ex)
            {
                // the count of requests tells
            }
        }, "request");
        request.start();
        while (request.getState() != Thread.State.TIMED_WAITING)
            Thread.sleep(5);
        assertEquals(0, con.status(0, 0, false)[0]);
        assertEquals(1, dss.count('R'));
        request.join();
    }

    @Test
    public void aResendOnAFreshConnectionKeepsTheRequestTimeout() throws Exception
    {
        final FaultyDss dss = dss();
        final Connection con = connect(dss);
        con.setExecuteRequestTimeout(300);
        dss.drops = 1;
        assertIOFails("Cannot read data", () -> con.executeRequest("KV", "KV", "Job", "dropped"));
        // the DSS resets the closed session on this one, so the next send fails
        assertIOFails(() -> con.executeRequest("KV", "KV", "Job", "reset"));
        Thread.sleep(100);
        dss.slowType = 'R';
        dss.delay = 1000;
        assertIOFails(Messages.ERROR_RECEIVING_DATA, () -> con.executeRequest("KV", "KV", "Job", "resent"));
        assertEquals(2, dss.count('C'));
    }

    @Test
    public void refusesAServerWithAnotherProtocolVersion() throws Exception
    {
        final FaultyDss dss = dss();
        dss.replies.put('C', "CISREProtocol 1.1");
        assertIOFails("Invalid protocol. Client: ISREProtocol 1.2, Server: ISREProtocol 1.1", () -> connect(dss));
    }

    @Test
    public void malformedRepliesAreIOExceptions() throws Exception
    {
        FaultyDss dss = dss();
        final Connection con = connect(dss);
        dss.replies.put('S', "S0");
        assertIOFails("Wrong format of >S0<. (IndexOutOfBounds", () -> con.status(0, 0, false));
        dss.replies.put('R', "Rx#0#text");
        assertIOFails("Wrong format of >Rx#0#text<. (NumberFormat", () -> con.executeRequest("KV", "KV", "Job", "text"));
        dss.replies.put('R', "R0#4");
        assertIOFails("Wrong format of >R0#4<. (IndexOutOfBounds", () -> con.executeRequest("KV", "KV", "Job", "text"));
    }

    @Test
    public void refusesUseAfterExit() throws Exception
    {
        FaultyDss dss = dss();
        final Connection con = connect(dss);
        con.exit(true);
        assertFalse(con.isInitialized());
        assertEquals(Arrays.asList('C', 'A', 'O', 'I', 'S', 'E'), dss.seen);
        assertIOFails("Exit has already been called", () -> con.status(0, 0, false));
        assertIOFails("Exit has already been called", () -> con.executeRequest("KV", "KV", "Job", "late"));
    }
}
