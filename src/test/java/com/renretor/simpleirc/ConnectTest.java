/*
 * Drives the MIDlet through full connect cycles against an IrcPeer, and checks the alerts for bad
 * settings and bad server entries. The first test follows one peer through registration, a nick
 * retry, PING, disconnect, reconnect, pause and resume, restart and Exit, reading each expected
 * line from the peer in order. The peer accepts each new connection in turn, so a "(closed)" line
 * marks where one socket ends and the next begins. The second test calls restart first so that it
 * has a running MIDlet even after an Exit.
 */
package com.renretor.simpleirc;

import static com.renretor.simpleirc.Phone.*;
import static org.junit.Assert.*;

import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.junit.Test;

/**
 * Jobs 5, 10 and 13: connecting to a scripted IRC server, disconnecting, connecting again, Exit.
 */
public class ConnectTest
{
    @BeforeClass
    public static void startMidlet() throws Exception
    {
        start();
    }

    @Test
    public void connectRegistersAnswersPingRetriesTheNickThenDisconnectsAndExits() throws Exception
    {
        try(IrcPeer peer = new IrcPeer())
        {
            // Sets nickname me, alternative me_, username meuser and an empty real name; the empty
            // real name is why the USER line checked below ends in a bare ':'.
            saveSettings("me", "me_", "meuser", "");
            // The password makes the client send PASS ahead of NICK and USER.
            addServer("Peer", "127.0.0.1", peer.port(), "secret");
            connectTo("Peer");
            peer.expect("PASS secret");
            peer.expect("NICK me");
            assertEquals("USER meuser localhost 127.0.0.1 :", peer.expect("USER"));
            awaitLine(MainForm.statusKey, "Connecting to Peer...");
            // While registration is under way, the menu offers both Disconnect and a reconnect
            // command named after the server.
            assertTrue(commands(main()).contains("Disconnect"));
            assertTrue(commands(main()).contains("Connect to Peer"));

            // Numeric 433 during registration makes the client retry with the alternative
            // nickname.
            peer.send(":irc.test 433 * me :Nickname is already in use");
            peer.expect("NICK me_");
            awaitLine(MainForm.statusKey, "Retrying with me_...");
            // Three lines in one write: the welcome, the host line, and a PING whose token must
            // come back unchanged in the PONG.
            peer.send(":irc.test 001 me_ :Welcome", ":irc.test 002 me_ :Your host is irc.test", "PING :tok42");
            peer.expect("PONG :tok42");
            awaitLine(MainForm.statusKey, "Your host is irc.test");
            assertEquals("Peer", main().getTitle());
            // After registration a 433 does not trigger an automatic retry; instead the input is
            // prefilled with "/nick ".
            peer.send(":irc.test 376 me_ :End of MOTD", ":irc.test 433 me_ other :Nickname is already in use");
            await(() -> main().getInput().getString().equals("/nick "), "/nick in the input");

            press("Disconnect");
            peer.expect("QUIT :SimpleIRC v1.0.9");
            awaitLine(MainForm.statusKey, "(Disconnected)");
            assertFalse(commands(main()).contains("Disconnect"));

            // Reconnecting closes the old socket, so the peer reports "(closed)" before the new
            // registration lines arrive on the next accepted socket.
            press("Connect to Peer");
            peer.expect("(closed)");
            peer.expect("PASS secret");
            peer.expect("NICK me");
            peer.expect("USER meuser");

            MIDletAccess access = MIDletBridge.getMIDletAccess(midlet());
            // Pausing sends QUIT and closes the socket; resuming brings back the main screen but
            // does not reconnect until Connect is pressed.
            access.pauseApp();
            access.startApp();
            peer.expect("QUIT :SimpleIRC v1.0.9");
            peer.expect("(closed)");
            await(() -> current() == main(), "the main screen after the resume");
            press("Connect to Peer");
            peer.expect("PASS secret");
            peer.expect("NICK me");
            peer.expect("USER meuser");

            // The MIDlet is replaced, which quits the connection; the server entry added earlier
            // is still listed in the new instance.
            restart();
            peer.expect("QUIT :SimpleIRC v1.0.9");
            peer.expect("(closed)");
            press("Connect to Peer");
            peer.expect("PASS secret");
            peer.expect("NICK me");
            peer.expect("USER meuser");
            press("Exit");
            peer.expect("QUIT :SimpleIRC v1.0.9");
            await(() -> !(midlet() instanceof SimpleIRCMIDlet), "the MIDlet to end");
        }
    }

    @Test
    public void connectAlertsForMissingNicknameMissingHostBadPortAndUnreachableServer() throws Exception
    {
        restart();
        // Closing the socket right after binding gives a port with nothing listening on it, so
        // connecting there fails.
        int closedPort;
        try(ServerSocket s = new ServerSocket(0))
        {
            closedPort = s.getLocalPort();
        }
        addServer("NoHost", "", 6667, "");
        // A port of 0 is rejected by the app as invalid.
        addServer("BadPort", "127.0.0.1", 0, "");
        addServer("Closed", "127.0.0.1", closedPort, "");
        // With blank settings, connecting fails on the nickname check before the unreachable
        // server is tried.
        saveSettings("", "", "", "");
        connectTo("Closed");
        assertEquals("Missing Nickname/Username", alertTitle());
        dismiss(main());
        saveSettings("me", "me_", "meuser", "Me Real");
        String[][] cases = {{"NoHost", "Missing IRC Server Host"}, {"BadPort", "Invalid IRC Server Port"}, {"Closed", "Unable to connect"}};
        for(String[] c : cases)
        {
            connectTo(c[0]);
            assertEquals(c[1], alertTitle());
            dismiss(main());
        }
        try(IrcPeer peer = new IrcPeer())
        {
            addServer("Drops", "127.0.0.1", peer.port(), "");
            connectTo("Drops");
            peer.expect("NICK me");
            peer.expect("USER meuser");
            // Shutting down the peer's output gives the client end of stream; it alerts
            // "Connection closed", then closes its socket and marks the status tab.
            peer.client.shutdownOutput();
            assertEquals("Connection closed", alertTitle());
            peer.expect("(closed)");
            awaitLine(MainForm.statusKey, "(Disconnected)");
        }
    }
}
