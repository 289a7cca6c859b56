/*
 * Stand-in for the activation (licence) server, for running SimpleIRC on this machine. It is not
 * the real server: it answers every activation request with a refusal, never with ACTIVATED.
 *
 * Run: java stubs/ActivationServer.java [port]   (default 8089, the port that the suite attribute
 * Renretor-Activation-Server names). It listens on localhost only.
 */

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ActivationServer
{
    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/activate.php", ActivationServer::refuse);
        server.start();
        System.out.println("Activation stand-in on localhost:" + port + ", refusing every request");
    }

    // GET /activate.php?id=...&imei=... : always "ERROR: " and the reason.
    static void refuse(HttpExchange exchange) throws IOException
    {
        System.out.println("Refused " + exchange.getRequestURI());
        byte[] body = "ERROR: This copy cannot be activated here.".getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try(OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}
