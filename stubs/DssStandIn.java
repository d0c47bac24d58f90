/*
 * Stand-in for the DSS server, which cannot be had here. It speaks the DSS byte protocol as
 * de.dalnotra.dss.prod.utils.Connection writes and reads it, and answers every request by
 * echoing its request text. Start: java stubs/DssStandIn.java PORT [CAPACITY]
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A DSS stand-in on a loopback port, one thread a client. More open sessions than its
 * capacity make it full: status and requests are then answered with return code 12.
 */
public class DssStandIn extends Thread
{
    public static final String VERSION = "ISREProtocol 1.2";

    private final ServerSocket server;

    private final int capacity;

    private final Set<Socket> sessions = Collections.synchronizedSet(new HashSet<Socket>());

    /**
     * @param port     The port to listen on, 0 for a free one
     * @param capacity How many sessions may be open before the DSS is full
     */
    public DssStandIn(int port, int capacity) throws IOException
    {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.capacity = capacity;
        setDaemon(true);
    }

    public static void main(String[] args) throws IOException
    {
        DssStandIn dss = new DssStandIn(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : Integer.MAX_VALUE);
        System.out.println("DSS stand-in listening on port " + dss.getPort());
        dss.run();
    }

    public int getPort()
    {
        return this.server.getLocalPort();
    }

    /**
     * Accepts clients until closed.
     */
    public void run()
    {
        try
        {
            while (true)
            {
                final Socket client = this.server.accept();
                if (this.server.isClosed())
                {
                    client.close();
                    break;
                }
                this.sessions.add(client);
                new Thread(() -> serve(client)).start();
            }
        }
        catch (IOException ex)
        {
            // the server socket was closed
        }
    }

    /**
     * Stops listening, waits until the port is free, and drops every open session.
     */
    public void close() throws IOException
    {
        this.server.close();
        try
        {
            join();
        }
        catch (InterruptedException ex)
        {
            throw new InterruptedIOException();
        }
        for (Socket client : new ArrayList<Socket>(this.sessions))
        {
            client.close();
        }
    }

    private void serve(Socket client)
    {
        try
        {
            InputStream in = new BufferedInputStream(client.getInputStream());
            OutputStream out = new BufferedOutputStream(client.getOutputStream());
            String message;
            while ((message = readMessage(in)) != null)
            {
                String reply = answer(message);
                if (reply != null)
                    writeMessage(out, reply);
                if (message.startsWith("E"))
                    break;
            }
        }
        catch (IOException ex)
        {
            // the session ends
        }
        finally
        {
            // the session counts as closed before the client sees it close
            this.sessions.remove(client);
            try
            {
                client.close();
            }
            catch (IOException ex)
            {
                // closed anyway
            }
        }
    }

    /**
     * Computes the answer to one message; the first character is its type.
     * @return The answer, or null where the protocol has none
     * @throws IOException to drop the session
     */
    protected String answer(String message) throws IOException
    {
        String body = message.isEmpty() ? "" : message.substring(1);
        switch (message.isEmpty() ? ' ' : message.charAt(0))
        {
            case 'C':
                return "C" + VERSION;
            case 'A':
                return null;
            case 'O':
                return body.equals("UTF8") ? "T" : "F";
            case 'I':
            case 'E':
                return message;
            case 'S':
                return "S" + (isFull() ? 12 : 0) + "#" + this.sessions.size();
            case 'R':
                return "R" + request(body);
            default:
                return "X8#0#Unknown message type >" + message + "<";
        }
    }

    private boolean isFull()
    {
        return this.sessions.size() > this.capacity;
    }

    /**
     * Parses n#concentrator#n#extractor#n#jobID#request (lengths in chars) and echoes the request.
     */
    private String request(String body)
    {
        if (isFull())
            return "12#" + this.sessions.size() + "#DSS full";
        int pos = 0;
        try
        {
            for (int field = 0; field < 3; field++)
            {
                int delim = body.indexOf('#', pos);
                pos = delim + 1 + Integer.parseInt(body.substring(pos, delim));
                if (body.charAt(pos) != '#')
                    throw new IllegalArgumentException("no '#' after field " + (field + 1));
                pos++;
            }
        }
        catch (RuntimeException ex)
        {
            return "8#0#Request fields do not parse: " + ex.getMessage();
        }
        return "0#0#" + body.substring(pos);
    }

    /**
     * Reads one message up to its 0x00 and undoes the escapes 0x01 0x01 and 0x01 0x02.
     * @return The message, or null at the end of the stream
     */
    public static String readMessage(InputStream in) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != 0)
        {
            if (c == -1)
                return null;
            if (c == 1)
            {
                c = in.read();
                if (c != 1 && c != 2)
                    throw new IOException("Protocol error: " + c + " after 0x01");
                c = (c == 2) ? 0 : 1;
            }
            bytes.write(c);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Writes one message in UTF-8, escaping 0x01 and 0x00, and ends it with 0x00.
     */
    public static void writeMessage(OutputStream out, String message) throws IOException
    {
        for (byte b : message.getBytes(StandardCharsets.UTF_8))
        {
            if (b == 0 || b == 1)
            {
                out.write(1);
                out.write(b == 0 ? 2 : 1);
            }
            else
            {
                out.write(b);
            }
        }
        out.write(0);
        out.flush();
    }
}
