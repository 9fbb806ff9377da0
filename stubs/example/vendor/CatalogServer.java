/*
 * Stand-in for the vendor's flow catalog web server (vendor.example), which can't be had here: a
 * small HTTP server on this machine's loopback address, on a port chosen when it starts. Its
 * catalog page links every *.flows file of a folder, and it serves those files (gzipped when the
 * client asks for it). The catalog screen keeps in its web view only links whose address names
 * the vendor's host, so the pages lie under the path /vendor.example/.
 */
package example.vendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

public final class CatalogServer {

    private static final String PATH = "/vendor.example/catalog/automagic-1.12.0/";

    private final HttpServer server;
    private final File folder;

    private CatalogServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** Serves the *.flows files of the folder until stop. */
    public static CatalogServer start(File folder) throws IOException {
        return new CatalogServer(folder);
    }

    /** The address of the catalog page in the given language (de or en). */
    public String getCatalogUrl(String language) {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ':' + server.getAddress().getPort()
                + PATH + language + "/catalog.html";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PATH.length());
        String name = path.substring(path.indexOf('/') + 1);
        byte[] body;
        String type;
        if ("catalog.html".equals(name)) {
            StringBuilder page = new StringBuilder("<html><body><h1>Flow catalog</h1><ul>\n");
            String[] names = folder.list();
            names = names == null ? new String[0] : names;
            Arrays.sort(names);
            for (String file : names) {
                if (file.endsWith(".flows")) {
                    String title = file.substring(0, file.length() - 6).replace("&", "&amp;").replace("<", "&lt;");
                    page.append("<li><a href=\"").append(file.replace(" ", "%20")).append("\">").append(title).append("</a></li>\n");
                }
            }
            body = page.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8);
            type = "text/html; charset=UTF-8";
        } else if (name.endsWith(".flows") && !name.contains("/") && new File(folder, name).isFile()) {
            body = Files.readAllBytes(new File(folder, name).toPath());
            type = "application/xml";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String encoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (encoding != null && encoding.contains("gzip")) {
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(packed)) {
                gzip.write(body);
            }
            body = packed.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
