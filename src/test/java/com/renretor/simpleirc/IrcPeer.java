package com.renretor.simpleirc;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: a scripted IRC server on 127.0.0.1 that takes one client at a time, records each
 * line the client sends and sends the lines the test gives it.
 */
final class IrcPeer implements AutoCloseable
{
    final ServerSocket server;
    final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    volatile Socket client;

    IrcPeer() throws Exception
    {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve);
        t.setDaemon(true);
        t.start();
    }

    // Starts the MIDlet, sets nickname "me" and connects it to a new peer through the server list.
    static IrcPeer connected() throws Exception
    {
        Phone.start();
        IrcPeer peer = new IrcPeer();
        Phone.saveSettings("me", "me_", "meuser", "Me Real");
        Phone.addServer("Peer", "127.0.0.1", peer.port(), "");
        Phone.connectTo("Peer");
        peer.expect("NICK me");
        peer.expect("USER meuser");
        peer.send(":irc.test 001 me :Welcome", ":irc.test 376 me :End of MOTD");
        Phone.await(() -> Phone.main().getTitle().equals("Peer"), "the title Peer");
        return peer;
    }

    int port()
    {
        return server.getLocalPort();
    }

    private void serve()
    {
        try
        {
            while(true)
            {
                Socket s = server.accept();
                client = s;
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                // Empty lines are ignored, as IRC servers do.
                for(String line; (line = in.readLine()) != null; )
                    if(!line.isEmpty())
                        received.add(line);
                received.add("(closed)");
            }
        }
        catch(Exception e)
        {
            // The server socket was closed.
        }
    }

    // The next line from the client, which must start with this text.
    String expect(String start) throws Exception
    {
        String line = received.poll(5, TimeUnit.SECONDS);
        assertNotNull("waited for a line starting " + start, line);
        assertTrue(line, line.startsWith(start));
        return line;
    }

    void send(String... lines) throws Exception
    {
        OutputStream out = client.getOutputStream();
        for(String line : lines)
            out.write((line + "\r\n").getBytes("UTF-8"));
        out.flush();
    }

    public void close() throws Exception
    {
        server.close();
    }
}
