/*
 * Stand-in for a terrain tile server, for tests and tries only; it is not part of the library.
 * The real server can't be had here. This one is an HTTP server on 127.0.0.1 that serves a folder
 * holding one folder per tileset, each with a layer.json and {level}/{x}/{y}.terrain tiles, under
 * /v1/tilesets/{name}/tiles/. Anything else, or a file that is not there, is a 404.
 *
 * Run by hand: java -cp target/test-classes terrainserver.TerrainServerStandIn FOLDER PORT
 */
package terrainserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class TerrainServerStandIn implements AutoCloseable
{
    private static final String Prefix = "/v1/tilesets/";

    private final Path m_root;
    private final HttpServer m_server;

    /**
     * Starts serving the folder on the port of 127.0.0.1; port 0 picks a free one.
     */
    public TerrainServerStandIn(Path root, int port) throws IOException
    {
        m_root = root.toAbsolutePath().normalize();
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        m_server.createContext("/", this::handle);
        m_server.start();
    }

    /**
     * Gets the base URL to hand to the terrain server client.
     */
    public String getBaseUri()
    {
        return "http://127.0.0.1:" + m_server.getAddress().getPort();
    }

    @Override
    public void close()
    {
        m_server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try (exchange)
        {
            Path file = resolve(exchange.getRequestURI().getPath());
            if (!exchange.getRequestMethod().equals("GET") || file == null || !Files.isRegularFile(file))
            {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type",
                file.toString().endsWith(".json") ? "application/json" : "application/vnd.quantized-mesh");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        }
    }

    /**
     * Maps /v1/tilesets/{name}/tiles/{rest} to {root}/{name}/{rest}, or null outside the root.
     */
    private Path resolve(String path)
    {
        if (!path.startsWith(Prefix))
        {
            return null;
        }
        String[] parts = path.substring(Prefix.length()).split("/", 3);
        if (parts.length < 3 || !parts[1].equals("tiles"))
        {
            return null;
        }
        Path file = m_root.resolve(parts[0]).resolve(parts[2]).normalize();
        return file.startsWith(m_root) ? file : null;
    }

    public static void main(String[] args) throws IOException
    {
        if (args.length != 2)
        {
            System.err.println("usage: TerrainServerStandIn FOLDER PORT");
            System.exit(2);
        }
        TerrainServerStandIn server = new TerrainServerStandIn(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + server.m_root + " at " + server.getBaseUri());
    }
}
