/*
 * Exercises ISREService end to end against FaultyDss peers: constructor checks, request and status
 * replies, the round robin, first-until-busy and first-until-failure strategies, broken marking
 * and recovery, blocking, timeouts, reopening of connections, logging and the demo programs.
 * Faults are injected through the FaultyDss fields, and the recorded message types ('C', 'I', 'S',
 * 'R', 'E') are counted to prove which exchanges the service made. To make every connection busy,
 * several tests start a thread whose request is held up by a slow reply. Peers and services
 * registered through DssTestSupport are closed after each test.
 */
package de.dalnotra.dss.prod;

import de.dalnotra.dss.core.DSSReply;
import de.dalnotra.dss.prod.demoEnhanced.SampleClientThread;
import de.dalnotra.dss.prod.demoEnhanced.SimpleISRELogger;
import de.dalnotra.dss.prod.demoSimple.SimpleJavaSocketClientDemo;
import org.junit.Test;
import stubs.DssStandIn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static de.dalnotra.dss.prod.ISREService.*;
import static org.junit.Assert.*;

/**
 * One test for each use of ISREService, against DSS stand-ins on this machine.
 */
public class ISREServiceTest extends DssTestSupport
{
    /**
     * Short aliases for the constants most tests use.
     */
    private static final int FAILURE = DISPATCH_FIRST_UNTIL_FAILURE;

    private static final int SINGLE = SERVICE_PROTOCOL_SINGLE_EXECUTION;

    private static final int MULTIPLE = SERVICE_PROTOCOL_POSSIBLE_MULTIPLE_EXECUTION;

    /** Sends a request from another thread, which holds a connection until the DSS answers */
    private Thread busy(final ISREService service)
    {
        Thread thread = new Thread(() -> {
            try
            {
                service.executeRequest("KV", "KV", "Job", "busy");
            }
            catch (IOException ex)
            {
                // only the connection it holds matters
            }
        });
        // Callers await the peer's 'R' to know the thread really holds its connection.
        thread.start();
        return thread;
    }

    /**
     * Only IllegalArgumentException is caught; the AssertionError from fail and any other
     * exception pass through and fail the test.
     */
    private static void assertFails(String messageStart, IOCall call) throws IOException
    {
        try
        {
            call.run();
            fail("no exception");
        }
        catch (IllegalArgumentException ex)
        {
            assertTrue(ex.getMessage(), ex.getMessage().startsWith(messageStart));
        }
    }

    private static DSSReply request(ISREService service, String text) throws IOException
    {
        return service.executeRequest("KV", "KV", "Job", text);
    }

    @Test
    public void connectsEveryConnectionAndMarksAFailingDssBroken() throws Exception
    {
        FaultyDss dss = dss();
        // The first holder points at a free port with no listener, the second at the live peer
        // with 2 as its last argument; construction alone must bring two 'C' and two 'I' messages
        // to the peer.
        ISREService service = service(new ISREService(new ConnectionHolder[] {
            new ConnectionHolder("localhost", freePort(), 1), new ConnectionHolder("localhost", dss.getPort(), 2)},
            FAILURE, SINGLE, null, 2000));
        assertEquals(2, dss.count('C'));
        assertEquals(2, dss.count('I'));
        // With the first DSS unreachable, the first-until-failure strategy serves the request from
        // the second.
        assertEquals(dss.getPort(), request(service, "second").getDssPort());
        // 4 with one of two DSS down, the same value overallHealth expects.
        assertEquals(4, service.status());

        final ConnectionHolder[] holders = holders(dss.getPort());
        // Empty holder arrays, protocol 99 and strategy 99 are each rejected with an
        // IllegalArgumentException starting with the given text.
        assertFails("You need to specify", () -> new ISREService(new ConnectionHolder[0], FAILURE, SINGLE));
        assertFails("3211 Unknown Service Protocol", () -> new ISREService(holders, DISPATCH_ROUND_ROBIN, 99));
        assertFails("3210 Unknown Dispatch Strategy", () -> new ISREService(holders, 99, SINGLE));
    }

    @Test
    public void executesARequest() throws Exception
    {
        DssStandIn dss = dss();
        final ISREService service = service(new ISREService("localhost", dss.getPort()));
        DSSReply reply = service.executeRequest("CSV", "KV", "Test", "DSS_ECHO_REQUEST=Sample");
        assertEquals("DSS_ECHO_REQUEST=Sample", reply.getReply());
        assertEquals(0, reply.getReturnCode());
        assertEquals(0, reply.getReasonCode());
        assertEquals("localhost", reply.getDssHostname());
        assertEquals(dss.getPort(), reply.getDssPort());
        // A null request fails the argument check rather than raising an IOException.
        assertFails("Request may not be null", () -> service.executeRequest("KV", "KV", "Job", null));
    }

    @Test
    public void statusOfADss() throws Exception
    {
        FaultyDss dss = dss();
        ISREService service = service(FAILURE, SINGLE, dss.getPort());
        assertArrayEquals(new int[] {0, 1}, service.status(1, 2));
        // The last recorded message is 'S', so the status really went to the DSS.
        assertEquals('S', (char) dss.seen.get(dss.seen.size() - 1));

        dss.slowType = 'R';
        dss.delay = 500;
        Thread busy = busy(service);
        // Waiting for the 'R' ensures the only connection is held before status is asked.
        dss.await('R', 1);
        // With the only connection busy, status reports {4, 3260} instead of waiting.
        assertArrayEquals(new int[] {4, 3260}, service.status(1, 2));

        busy.join();
        dss.close();
        // After the busy request ends and the DSS goes down, status reports {12, 3251}.
        assertArrayEquals(new int[] {12, 3251}, service.status(1, 2));
    }

    @Test
    public void checksAllConnectionsAndTakesABrokenDssBack() throws Exception
    {
        FaultyDss first = dss();
        DssStandIn second = dss();
        ISREService service = service(FAILURE, SINGLE, first.getPort(), second.getPort());
        first.close();
        // The first DSS is already closed, so the check finds it failing while the second stays
        // ok.
        ConnectionStatus[] status = service.checkAllConnections();
        assertEquals(first.getPort(), status[0].getPort());
        assertFalse(status[0].isStatusOk());
        assertTrue(status[1].isStatusOk());

        restart(first);
        // The broken pool is reconnected at once by the check, and first-until-failure goes back
        // to the restarted DSS.
        status = service.checkAllConnections();
        assertTrue(status[0].isStatusOk());
        assertEquals(first.getPort(), request(service, "back").getDssPort());
    }

    @Test
    public void overallHealth() throws Exception
    {
        DssStandIn first = dss();
        DssStandIn second = dss();
        ISREService service = service(FAILURE, SINGLE, first.getPort(), second.getPort());
        // 0 with both DSS up, 4 with one down, 12 with both down.
        assertEquals(0, service.status());
        first.close();
        assertEquals(4, service.status());
        second.close();
        assertEquals(12, service.status());
    }

    @Test
    public void exitSaysByeAndRefusesFurtherUse() throws Exception
    {
        FaultyDss dss = dss();
        // Not registered through service, because closeAll would exit it a second time; its two
        // connections each send one 'E' on exit.
        final ISREService service = new ISREService(new ConnectionHolder[] {new ConnectionHolder("localhost", dss.getPort(), 2)}, FAILURE, SINGLE);
        service.exit();
        assertEquals(2, dss.count('E'));
        // Requests, status and a second exit each fail with an IOException whose message starts
        // with "3252 ".
        assertTrue(assertIOFails(() -> request(service, "late")).getMessage().startsWith("3252 "));
        assertTrue(assertIOFails(() -> service.status(0, 0)).getMessage().startsWith("3252 "));
        assertTrue(assertIOFails(service::exit).getMessage().startsWith("3252 "));
    }

    @Test
    public void roundRobinTakesTheDssInTurn() throws Exception
    {
        int a = dss().getPort();
        int b = dss().getPort();
        ISREService service = service(DISPATCH_ROUND_ROBIN, SINGLE, a, b);
        List<Integer> ports = new ArrayList<Integer>();
        for (int i = 0; i < 4; i++)
            ports.add(request(service, "r" + i).getDssPort());
        // Strict alternation, starting with the first DSS.
        assertEquals(java.util.Arrays.asList(a, b, a, b), ports);
    }

    @Test
    public void firstUntilBusyMovesOnWhenAllConnectionsAreBusy() throws Exception
    {
        FaultyDss first = dss();
        int second = dss().getPort();
        ISREService service = service(DISPATCH_FIRST_UNTIL_BUSY, SINGLE, first.getPort(), second);
        assertEquals(first.getPort(), request(service, "free").getDssPort());
        first.slowType = 'R';
        first.delay = 500;
        busy(service);
        // Two 'R' messages: the earlier "free" request and the busy thread's, which now holds the
        // first DSS's single connection.
        first.await('R', 2);
        // With every connection of the first DSS busy, first-until-busy moves on to the second.
        assertEquals(second, request(service, "busy").getDssPort());
    }

    @Test
    public void firstUntilFailureMovesOnWhileTheFirstIsBroken() throws Exception
    {
        FaultyDss first = dss();
        int second = dss().getPort();
        ISREService service = service(FAILURE, MULTIPLE, first.getPort(), second);
        assertEquals(first.getPort(), request(service, "one").getDssPort());
        first.close();
        // The possible multiple execution protocol lets the failed request be sent again, and it
        // lands on the second DSS.
        assertEquals(second, request(service, "two").getDssPort());
        restart(first);
        // without auto check a broken mark lasts to the end of the millisecond it was set in
        Thread.sleep(5);
        assertEquals(first.getPort(), request(service, "three").getDssPort());
    }

    @Test
    public void singleExecutionSendsOnceAndMarksTheDssBroken() throws Exception
    {
        FaultyDss dss = dss();
        final ISREService service = service(FAILURE, SINGLE, dss.getPort());
        // A 60 s auto check keeps the broken mark from expiring during the test.
        service.setAutoCheckConnectionsTime(60000);
        dss.drops = 1;
        assertIOFails(() -> request(service, "lost"));
        // Single execution sends the request just once, then the only DSS counts as broken, so
        // status reports {12, 3251}.
        assertEquals(1, dss.count('R'));
        assertArrayEquals(new int[] {12, 3251}, service.status(0, 0));
    }

    @Test
    public void possibleMultipleExecutionSendsAgainAndExcludesAFullDss() throws Exception
    {
        FaultyDss first = dss(0, 1);
        int second = dss().getPort();
        ISREService service = service(FAILURE, MULTIPLE, first.getPort(), second);
        // Without the status first, the dropped request reaches the DSS directly.
        service.setSendStatusFirst(false);
        first.drops = 1;
        DSSReply reply = request(service, "again");
        assertEquals("again", reply.getReply());
        assertEquals(first.getPort(), reply.getDssPort());
        // The resend lands on the first DSS again, so it counts two 'R' messages and its reply is
        // the echo.
        assertEquals(2, first.count('R'));

        session(first);
        // Once the extra session fills the first DSS, its third 'R' fails and the request is
        // served by the second.
        assertEquals(second, request(service, "full").getDssPort());
        assertEquals(3, first.count('R'));
    }

    @Test
    public void blockTimeoutWhenEveryConnectionIsBusy() throws Exception
    {
        FaultyDss dss = dss();
        final ISREService service = service(FAILURE, SINGLE, dss.getPort());
        dss.slowType = 'R';
        dss.delay = 1000;
        busy(service);
        dss.await('R', 1);
        long start = System.currentTimeMillis();
        service.setBlockTimeout(BLOCK_NEVER);
        // BLOCK_NEVER fails at once with "3220 No free connections." while the busy thread holds
        // the only connection.
        assertEquals("3220 No free connections.", assertIOFails(() -> request(service, "never")).getMessage());
        assertTrue(System.currentTimeMillis() - start < 250);
        service.setBlockTimeout(300);
        start = System.currentTimeMillis();
        assertIOFails(() -> request(service, "300"));
        // A block timeout of 300 fails only after waiting at least 300 ms.
        assertTrue(System.currentTimeMillis() - start >= 300);
        service.setBlockTimeout(BLOCK_FOREVER);
        dss.delay = 0;
        // BLOCK_FOREVER waits until the busy thread's request ends; the delay of 0 answers this
        // request without further wait.
        assertEquals("forever", request(service, "forever").getReply());
    }

    @Test
    public void sendsStatusFirstAndExcludesAFullDssBeforeTheRequest() throws Exception
    {
        FaultyDss dss = dss(0, 1);
        final ISREService service = service(FAILURE, SINGLE, dss.getPort());
        service.setSendStatusFirst(true);
        service.setSendStatusFirstTimeout(2000);
        request(service, "first");
        List<Character> seen = dss.seen;
        // With status first, each request is preceded by an 'S' message.
        assertEquals(java.util.Arrays.asList('S', 'R'), seen.subList(seen.size() - 2, seen.size()));

        session(dss);
        assertIOFails(() -> request(service, "full"));
        // The extra session fills the DSS, so the status first fails the call before any second
        // 'R' is sent.
        assertEquals(1, dss.count('R'));
        service.setSendStatusFirst(false);
        service.setAutoCheckConnectionsTime(60000);
        // The pool is still marked broken from the last call, so even without the status first
        // nothing reaches the DSS.
        assertIOFails(() -> request(service, "excluded"));
        assertEquals(1, dss.count('R'));
    }

    @Test
    public void closesEachConnectionAfterItsReply() throws Exception
    {
        FaultyDss dss = dss();
        ISREService service = service(FAILURE, SINGLE, dss.getPort());
        service.setCloseAfterTransmission(true);
        assertEquals("one", request(service, "one").getReply());
        assertEquals(1, dss.count('E'));
        assertEquals("two", request(service, "two").getReply());
        assertEquals(2, dss.count('C'));
        // Each reply is followed by an 'E', and the next request opens a new connection, giving
        // two 'C'.
        assertEquals(2, dss.count('E'));
    }

    @Test
    public void reopensAConnectionIdleForLonger() throws Exception
    {
        FaultyDss dss = dss();
        ISREService service = service(FAILURE, SINGLE, dss.getPort());
        service.setCloseBeforeUseAfterXMilliseconds(200, 1000);
        request(service, "one");
        int opened = dss.count('C');
        Thread.sleep(300);
        assertEquals("two", request(service, "two").getReply());
        // After 300 ms idle against a 200 ms limit, the connection is closed and opened again
        // before use: one more 'C' and one 'E'.
        assertEquals(opened + 1, dss.count('C'));
        assertEquals(1, dss.count('E'));
        // 0: before every use
        service.setCloseBeforeUseAfterXMilliseconds(0, 1000);
        assertEquals("three", request(service, "three").getReply());
        // With a close time of 0 the count of 'E' messages reaches 3 after the next request.
        assertEquals(3, dss.count('E'));
    }

    @Test
    public void timeoutsFailTheCallAndKeepTheDss() throws Exception
    {
        FaultyDss slow = dss();
        slow.slowType = 'C';
        slow.delay = 1500;
        // The 'C' delay of 1500 ms exceeds the last constructor argument of 1000, and the service
        // ends up reporting status 12.
        ISREService late = service(new ISREService(holders(slow.getPort()), FAILURE, SINGLE, null, 1000));
        assertEquals(12, late.status());

        FaultyDss dss = dss();
        final ISREService service = service(FAILURE, SINGLE, dss.getPort());
        service.setSendStatusFirst(false);
        service.setAutoCheckConnectionsTime(60000);
        service.setExecuteRequestTimeout(200);
        dss.slowType = 'R';
        dss.delay = 600;
        // The 600 ms reply exceeds the 200 ms execute timeout, so the call fails.
        assertIOFails(() -> request(service, "slow"));
        dss.delay = 0;
        DSSReply reply = request(service, "next");
        // The next request still goes to the same DSS and gets its own reply, not the late one
        // from the timed-out request.
        assertEquals("next", reply.getReply());
        assertEquals(dss.getPort(), reply.getDssPort());
    }

    @Test
    public void checksBrokenDssInTheBackground() throws Exception
    {
        FaultyDss first = dss();
        int second = dss().getPort();
        ISREService service = service(FAILURE, SINGLE, first.getPort(), second);
        service.setAutoCheckConnectionsTime(100);
        FaultyDss back = restart(first);
        // A 'C' at the restarted peer without any request shows the 100 ms background check
        // reconnected it.
        back.await('C', 1);
        assertEquals(first.getPort(), request(service, "back").getDssPort());

        service.setAutoCheckConnectionsTime(AUTOCHECK_NEVER);
        FaultyDss again = restart(back);
        Thread.sleep(400);
        // After AUTOCHECK_NEVER the timer is stopped, so for 400 ms no connection is opened to the
        // new peer.
        assertEquals(0, again.count('C'));
    }

    @Test
    public void logsFormattedLinesAtOrAboveTheLevel() throws Exception
    {
        DssStandIn dss = dss();
        final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
        // The lambda logger collects every line; the first one must match the timestamped pattern
        // ending in the startup message.
        ISREService service = service(new ISREService(holders(dss.getPort()), FAILURE, SINGLE, (text, level) -> lines.add(text)));
        assertTrue(lines.get(0), lines.get(0).matches(
            "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}#\\d{8}#.{20}@\\d{8}#-{26}-(\\d\\d|--)#FIX  #3200 ==== Starting ISREService ===="));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        service.setLogger(new SimpleISRELogger(new PrintStream(out, true), ISRELogger.LOGLEVEL_INFO));
        int before = lines.size();
        request(service, "logged");
        // After setLogger the old logger gets no more lines; the new one writes the INFO line for
        // the request and no DEBUG lines.
        assertEquals(before, lines.size());
        String log = out.toString();
        assertTrue(log, log.contains("#INFO #3201 Request command received."));
        assertFalse(log, log.contains("#DEBUG#"));
    }

    @Test
    public void simpleDemoPrintsTheReply() throws Exception
    {
        // The demo talks to fixed port 10001, so a peer is started there first.
        dss(10001, Integer.MAX_VALUE);
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try
        {
            SimpleJavaSocketClientDemo.main(new String[0]);
            new SampleClientThread(service(FAILURE, SINGLE, 10001), 1).run();
        }
        finally
        {
            // Restored in finally so later tests print to the real stdout even if a demo throws.
            System.setOut(stdout);
        }
        assertTrue(out.toString(), out.toString().contains("localhost@10001 is: OK"));
        assertTrue(out.toString(), out.toString().contains("Reply: DSS_ECHO_REQUEST=Sample"));
        assertTrue(out.toString(), out.toString().contains("Shutdown finished."));
        assertTrue(out.toString(), out.toString().contains("Thread #1: The reply from the DSS was: DSS_ECHO_REQUEST=1000"));
    }

    @Test
    public void settersRefuseNegativeValues() throws Exception
    {
        // Each setter rejects negative values with an IllegalArgumentException starting with the
        // given text; the close time and block timeout are tested with -2.
        final ISREService service = service(FAILURE, SINGLE, dss().getPort());
        assertFails("Close time may not be negative", () -> service.setCloseBeforeUseAfterXMilliseconds(-2, 0));
        assertFails("Timeout may not be negative", () -> service.setCloseBeforeUseAfterXMilliseconds(10, -1));
        assertFails("Timeout may not be negative", () -> service.setSendStatusFirstTimeout(-1));
        assertFails("Timeout may not be negative", () -> service.setExecuteRequestTimeout(-1));
        assertFails("Negative values are not allowed for the AutoCheck", () -> service.setAutoCheckConnectionsTime(-1));
        assertFails("Negative values are not allowed for the Block", () -> service.setBlockTimeout(-2));
    }
}
