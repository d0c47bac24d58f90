package de.dalnotra.dss.prod;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.Timeout;
import stubs.DssStandIn;

import java.io.Closeable;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Starts DSS peers on free loopback ports and closes all a test opened.
 */
public abstract class DssTestSupport
{
    /**
     * Bounds every test, so a request blocking forever or an await loop that never ends fails the
     * test instead of stalling the run.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(30);

    /**
     * Peers and extra client sockets are kept as Closeable; a restarted peer leaves its closed
     * original here, and closeAll closes it a second time.
     */
    private final List<Closeable> dsses = new ArrayList<Closeable>();

    /**
     * Exited by closeAll only after every peer and socket has been closed.
     */
    private final List<ISREService> services = new ArrayList<ISREService>();

    /**
     * The stand-in with faults a test asks for, recording the type of each message it gets.
     */
    public static class FaultyDss extends DssStandIn
    {
        /**
         * Synchronized because peer threads add to it while the test thread reads it; iteration
         * must still lock it, as count does.
         */
        public final List<Character> seen = Collections.synchronizedList(new ArrayList<Character>());

        /** A fixed answer for a message type */
        public final Map<Character, String> replies = new ConcurrentHashMap<Character, String>();

        /** Messages of this type are answered after delay ms */
        public volatile char slowType;

        public volatile long delay;

        /** So many requests are dropped with the session */
        public volatile int drops;

        /**
         * start runs after the field initialisers, so seen and replies already exist when the
         * first message arrives.
         */
        public FaultyDss(int port, int capacity) throws IOException
        {
            super(port, capacity);
            start();
        }

        protected String answer(String message) throws IOException
        {
            // The message type is its first character; an empty message would throw
            // StringIndexOutOfBoundsException here.
            char type = message.charAt(0);
            this.seen.add(type);
            // The delay comes before the drop and the fixed reply, so a slow request that is then
            // dropped still takes the full delay.
            if (type == this.slowType)
            {
                try
                {
                    Thread.sleep(this.delay);
                }
                catch (InterruptedException ex)
                {
                    // Wrapped so the interruption fits the IOException signature of answer.
                    throw new IOException(ex);
                }
            }
            // Only 'R' messages are dropped, one per count; with drops = 1 the first request fails
            // and the second is answered.
            if (type == 'R' && this.drops > 0)
            {
                this.drops--;
                throw new IOException("dropped");
            }
            String reply = this.replies.get(type);
            return reply != null ? reply : super.answer(message);
        }

        public int count(char type)
        {
            synchronized (this.seen)
            {
                // Counts over the whole history, so a count includes messages from the service's
                // construction, such as its opening 'C' messages.
                return Collections.frequency(this.seen, type);
            }
        }

        /** Waits until n messages of this type came in */
        public void await(char type, int n) throws InterruptedException
        {
            // Polls every 10 ms with no limit of its own; the Timeout rule ends a wait that never
            // succeeds.
            while (count(type) < n)
                Thread.sleep(10);
        }
    }

    protected interface IOCall
    {
        void run() throws IOException;
    }

    /**
     * Returns the caught exception so the caller can check its message; normal completion becomes
     * an AssertionError.
     */
    protected static IOException assertIOFails(IOCall call)
    {
        try
        {
            call.run();
        }
        catch (IOException ex)
        {
            return ex;
        }
        throw new AssertionError("no IOException");
    }

    protected FaultyDss dss() throws IOException
    {
        // Port 0 and the largest capacity; tests needing a DSS that fills up pass capacity 1
        // instead.
        return dss(0, Integer.MAX_VALUE);
    }

    protected FaultyDss dss(int port, int capacity) throws IOException
    {
        FaultyDss dss = new FaultyDss(port, capacity);
        this.dsses.add(dss::close);
        return dss;
    }

    /** Takes a DSS down and brings up a new one on its port */
    protected FaultyDss restart(FaultyDss dss) throws IOException
    {
        dss.close();
        // The new peer takes the old port so services built with it reach it again; drops, delays
        // and recorded messages start afresh.
        return dss(dss.getPort(), Integer.MAX_VALUE);
    }

    /** Opens one more session on a DSS, counted once this returns */
    protected void session(DssStandIn dss) throws IOException
    {
        // The socket stays open until closeAll, so the session keeps counting against the peer's
        // capacity.
        Socket socket = new Socket("localhost", dss.getPort());
        this.dsses.add(socket);
        DssStandIn.writeMessage(socket.getOutputStream(), "S0#0");
        // Waiting for the reply to the 'S' message ensures the peer has handled the session before
        // the test goes on.
        DssStandIn.readMessage(socket.getInputStream());
    }

    protected static int freePort() throws IOException
    {
        // The port is released again when this returns, so a service pointed at it finds no peer
        // listening.
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    protected static ConnectionHolder[] holders(int... ports)
    {
        ConnectionHolder[] holders = new ConnectionHolder[ports.length];
        for (int i = 0; i < ports.length; i++)
            holders[i] = new ConnectionHolder("localhost", ports[i], 1);
        return holders;
    }

    protected ISREService service(ISREService service)
    {
        this.services.add(service);
        return service;
    }

    protected ISREService service(int strategy, int protocol, int... ports)
    {
        return service(new ISREService(holders(ports), strategy, protocol));
    }

    @After
    public void closeAll()
    {
        for (Closeable dss : this.dsses)
        {
            try
            {
                dss.close();
            }
            catch (IOException ex)
            {
                // closed already
            }
        }
        for (ISREService service : this.services)
        {
            try
            {
                service.exit();
            }
            catch (IOException ex)
            {
                // shut down already
            }
        }
    }
}
