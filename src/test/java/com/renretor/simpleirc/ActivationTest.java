/*
 * Runs the MIDlet against a local HTTP server that records each request path and answers every
 * request with a refusal line, then drives the Activation screen to check what the app sends and
 * how it reports the answer. The class setup starts the server and hands its address to the MIDlet
 * through a JAD attribute, so it must finish before any test runs. openActivation takes the main
 * screen to the Activation form, and each test presses Close on the form it opened.
 */
package com.renretor.simpleirc;

import static com.renretor.simpleirc.Phone.*;
import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Job 12: the Activation screen asks the activation server, which refuses.
 */
public class ActivationTest
{
    /**
     * Request URIs are appended on the server's handler thread and read on the test thread, hence
     * a thread-safe list; it is never cleared, so the exact-list check counts every request made
     * in this class up to that point.
     */
    static final List<String> requests = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startWithActivationServer() throws Exception
    {
        // Port 0 lets the system pick a free port, and the loopback address keeps the server
        // local; a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            // Status 200 with a body that starts with "ERROR: "; the alert is expected to show
            // only the text after that prefix.
            byte[] body = "ERROR: Not licensed for this device.".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // jadWith sets the activation-server attribute to this server's host and port, e.g.
        // localhost:54321, and start launches the MIDlet from that JAD.
        start(jadWith("Renretor-Activation-Server", "localhost:" + server.getAddress().getPort()));
    }

    static Displayable openActivation()
    {
        // press works on whatever screen is current, so the main screen must be showing first.
        await(() -> current() instanceof MainForm, "the main screen");
        press("Activation");
        return await(() -> current() instanceof ActivationForm ? current() : null, "Activation");
    }

    @Test
    public void activateSendsTheImeiAndShowsTheRefusal() throws Exception
    {
        System.setProperty("com.nokia.mid.imei", "356938035643809");
        Displayable form = openActivation();
        press("Activate");
        assertEquals("Activation Error", alertTitle());
        assertEquals("Not licensed for this device.", ((Alert)current()).getString());
        // The query carries the fixed app id and the IMEI set above.
        assertEquals(List.of("/activate.php?id=SimpleIRC&imei=356938035643809"), requests);
        // A refusal leaves the app unactivated and stores nothing in the activation record store.
        assertFalse(main().isActivated());
        assertNull(record("activation"));
        dismiss(form);
        assertTrue(commands(form).contains("Activate"));
        press("Close");
        await(() -> current() instanceof MainForm, "the main screen");
    }

    @Test
    public void activateWithoutImeiSaysDeviceUnsupported()
    {
        // With the property cleared there is no IMEI, which the app answers with Device
        // Unsupported instead of a request.
        System.clearProperty("com.nokia.mid.imei");
        Displayable form = openActivation();
        press("Activate");
        assertEquals("Device Unsupported", alertTitle());
        dismiss(form);
        press("Close");
    }
}
