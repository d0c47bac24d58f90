/*
 * Tests how Pool hands out connections, queues and wakes waiters, marks itself broken and
 * reconnects, and stops. pool builds a pool of uninitialized single-execution protocols. Helper
 * threads release a connection after a delay, run checkAllConnections, or wait without a timeout
 * and record their own name or "null". waiter returns only once its thread is parked, so whatever
 * the test does next (release, mark, stop) surely happens during that wait.
 */
package de.dalnotra.dss.prod.utils;

import de.dalnotra.dss.prod.ConnectionHolder;
import de.dalnotra.dss.prod.DssTestSupport;
import de.dalnotra.dss.prod.serviceProtocols.ServiceProtocol;
import de.dalnotra.dss.prod.serviceProtocols.SingleExecutionServiceProtocol;
import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

public class PoolTest extends DssTestSupport
{
    /** A pool of connections to the port, not yet initialized */
    private static Pool pool(int port, int size)
    {
        ServiceProtocol[] cons = new ServiceProtocol[size];
        for (int i = 0; i < size; i++)
            cons[i] = new SingleExecutionServiceProtocol(new ConnectionHolder("localhost", port, 1), new Logger());
        return new Pool(cons, new Logger());
    }

    private static void releaseLater(final Pool pool, final PooledConnection pc, final long ms)
    {
        new Thread(() -> {
            try
            {
                Thread.sleep(ms);
            }
            catch (InterruptedException ex)
            {
                // release now
            }
            pool.releaseConnection(pc);
        }).start();
    }

    /** Starts a check of all connections, which holds each while the DSS answers */
    private static void checkLater(final Pool pool)
    {
        new Thread(() -> {
            try
            {
                pool.checkAllConnections();
            }
            catch (IOException ex)
            {
                // only the slot it holds matters
            }
        }).start();
    }

    /** Starts a thread that waits for a connection, and returns once it waits */
    private static Thread waiter(final Pool pool, final List<Object> got) throws InterruptedException
    {
        Thread thread = new Thread(() -> {
            // -1 waits with no timeout, which is why the loop below looks for WAITING rather than
            // TIMED_WAITING.
            PooledConnection pc = pool.getConnection(-1);
            // Recording the thread name lets the tests check which waiter got the connection and
            // in what order.
            got.add(pc == null ? "null" : Thread.currentThread().getName());
            if (pc != null)
                pool.releaseConnection(pc);
        });
        thread.start();
        while (thread.getState() != Thread.State.WAITING)
            Thread.sleep(5);
        return thread;
    }

    @Test
    public void handsOutEachFreeConnectionOnceUntilReleased()
    {
        // Port 1 needs no server, since handing out connections does not connect them.
        Pool pool = pool(1, 2);
        PooledConnection a = pool.getConnection(0);
        PooledConnection b = pool.getConnection(0);
        assertNotEquals(a.getConnectionID(), b.getConnectionID());
        // With both connections out, a zero wait returns null at once.
        assertNull(pool.getConnection(0));
        pool.releaseConnection(a);
        assertSame(a, pool.getConnection(0));
    }

    @Test
    public void waitsForAReleaseOrUntilTheTimeout()
    {
        Pool pool = pool(1, 1);
        PooledConnection held = pool.getConnection(0);
        long start = System.currentTimeMillis();
        assertNull(pool.getConnection(200));
        // The 200 ms timeout must pass in full before null is returned.
        assertTrue(System.currentTimeMillis() - start >= 200);
        releaseLater(pool, held, 100);
        // releaseLater frees the connection after 100 ms, and the unbounded wait returns that same
        // object.
        assertSame(held, pool.getConnection(-1));
    }

    @Test
    public void handsOutToWaitersInTheOrderTheyCame() throws Exception
    {
        Pool pool = pool(1, 1);
        PooledConnection held = pool.getConnection(0);
        List<Object> got = Collections.synchronizedList(new ArrayList<Object>());
        Thread first = waiter(pool, got);
        Thread second = waiter(pool, got);
        synchronized (pool)
        {
            // the waiters cannot take it yet, and nobody may pass them
            pool.releaseConnection(held);
            // A connection is free now, but the queued waiters come first, so a zero-wait caller
            // gets null.
            assertNull(pool.getConnection(0));
        }
        first.join();
        second.join();
        // The waiters got the connection in arrival order, each releasing it for the next.
        assertEquals(Arrays.asList(first.getName(), second.getName()), got);
    }

    @Test
    public void aBrokenMarkEndsWaitsAndIsLiftedByAReconnect() throws Exception
    {
        FaultyDss dss = dss();
        Pool pool = pool(dss.getPort(), 1);
        // The only connection is taken and never released, so the waiter can only end through the
        // broken mark.
        pool.getConnection(0);
        List<Object> got = Collections.synchronizedList(new ArrayList<Object>());
        Thread waiting = waiter(pool, got);
        pool.markAsBroken(System.currentTimeMillis() + 60000);
        waiting.join();
        assertEquals(Arrays.asList("null"), got);

        assertTrue(pool.isBroken(60000, false));
        // Checking with false does not connect, so the DSS has seen no 'C' yet.
        assertEquals(0, dss.count('C'));
        // With true the pool reconnects, which sends one 'C', clears the mark to 0 and reports not
        // broken.
        assertFalse(pool.isBroken(60000, true));
        assertEquals(1, dss.count('C'));
        assertEquals(0, pool.getBrokenUntil());

        dss.close();
        // A mark already in the past, while the DSS is closed.
        pool.markAsBroken(1);
        long start = System.currentTimeMillis();
        assertTrue(pool.isBroken(60000, false));
        // The mark is pushed to at least 60000 ms after start, the first argument of isBroken.
        assertTrue(pool.getBrokenUntil() >= start + 60000);
    }

    @Test
    public void stopWaitsForBusyConnectionsThenSaysByeToEach() throws Exception
    {
        FaultyDss dss = dss();
        Pool pool = pool(dss.getPort(), 2);
        PooledConnection a = pool.getConnection(0);
        PooledConnection b = pool.getConnection(0);
        // Both are initialized so each has a session to end with 'E'.
        a.getConnection().init();
        b.getConnection().init();
        pool.releaseConnection(a);
        releaseLater(pool, b, 200);
        long start = System.currentTimeMillis();
        pool.stopAndExitAllConnections();
        // The stop waited for b's delayed release; 190 rather than 200 leaves slack because start
        // is read after the release thread begins its sleep.
        assertTrue(System.currentTimeMillis() - start >= 190);
        assertEquals(2, dss.count('E'));
        // A stopped pool hands out nothing.
        assertNull(pool.getConnection(0));
    }

    @Test
    public void aCheckThatEndsWakesWaitersAndAStopEndsEveryWait() throws Exception
    {
        FaultyDss dss = dss();
        Pool pool = pool(dss.getPort(), 1);
        PooledConnection pc = pool.getConnection(0);
        // init itself sends one 'S' (the C A O I S sequence in ConnectionTest), so the check's
        // status is the second one seen.
        pc.getConnection().init();
        pool.releaseConnection(pc);
        dss.slowType = 'S';
        // Status answers take 200 ms, so each check holds the connection long enough for waiters
        // to queue.
        dss.delay = 200;
        List<Object> got = Collections.synchronizedList(new ArrayList<Object>());
        checkLater(pool);
        dss.await('S', 2);
        Thread first = waiter(pool, got);
        // When the first check ends, the waiter is woken and gets the connection.
        first.join();

        checkLater(pool);
        dss.await('S', 3);
        Thread second = waiter(pool, got);
        Thread third = waiter(pool, got);
        // Stopping during the second check ends both waits with null.
        pool.stopAndExitAllConnections();
        second.join();
        third.join();
        assertEquals(Arrays.asList(first.getName(), "null", "null"), got);
        // One 'E', for the pool's single connection.
        assertEquals(1, dss.count('E'));
    }
}
