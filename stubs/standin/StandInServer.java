// Stand-in for the tournament server and the theme server (not rebuilt): one small HTTP/1.1 server
// on 127.0.0.1 with a well-formed reply per endpoint, which a caller may replace, and a record of
// the requests it got. It is written on a plain socket, as the JDK's HttpServer would rename the
// Set-Cookie header that the tournament SDK reads.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInServer {

    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> headers;
        public final String body;

        Request(String method, String path, Map<String, String> headers, String body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            return headers.get(name);
        }
    }

    public static final String COOKIE = "session=c00k1e";
    public final String url;
    public final List<Request> requests = new CopyOnWriteArrayList<Request>();
    // path, or a prefix ending in "/", to {status, body}
    private final Map<String, Object[]> replies = new ConcurrentHashMap<String, Object[]>();
    private final ServerSocket server;

    public StandInServer() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        url = "http://127.0.0.1:" + server.getLocalPort();
        // the tournament server
        reply("/init", 200, "{\"result\":true,\"session_id\":\"5e5510n1d0000042\",\"is_post_score\":true,"
                + "\"url_webview\":\"" + url + "/tournament\",\"is_show_button\":\"true\","
                + "\"webview_width_percentage\":80,\"webview_height_percentage\":70,"
                + "\"hack_apps\":\"com.cheat.engine,com.speed.hack\"}");
        reply("/resume", 200, "{\"result\":true,\"is_tournament\":true,\"url_meltedex_button\":\"Tournament is live\"}");
        reply("/save_score", 200, "{\"result\":true}");
        reply("/register_push", 200, "{\"result\":true}");
        // the theme server
        reply("/init/", 200, "{\"theme_id\":\"7\",\"random\":\"r1\",\"forced_update\":true,\"cover\":\"" + url + "/cover/7\"}");
        reply("/cover/", 200, "cover image");
        reply("/delivery/", 200, "unit image");
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    final Socket socket = server.accept();
                    new Thread(() -> handle(socket)).start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void reply(String path, int status, String body) {
        replies.put(path, new Object[] { status, body });
    }

    public void stop() throws IOException {
        server.close();
    }

    public List<Request> received(String path) {
        List<Request> found = new ArrayList<Request>();
        for (Request request : requests) {
            if (request.path.equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    private void handle(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            String[] requestLine = line(in).split(" ");
            Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            for (String header = line(in); header.length() > 0; header = line(in)) {
                int colon = header.indexOf(':');
                headers.put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
            }
            // The body is read only by Content-Length, so a chunked request body, which HTTP/1.1
            // allows, is left unread.
            byte[] body = new byte[headers.containsKey("Content-Length") ? Integer.parseInt(headers.get("Content-Length")) : 0];
            for (int read = 0; read < body.length;) {
                read += Math.max(0, in.read(body, read, body.length - read));
            }
            String path = requestLine[1].split("\\?")[0];
            requests.add(new Request(requestLine[0], path, headers, new String(body, StandardCharsets.UTF_8)));
            Object[] reply = replies.get(path);
            for (String prefix : replies.keySet()) {
                if (reply == null && prefix.endsWith("/") && path.startsWith(prefix)) {
                    reply = replies.get(prefix);
                }
            }
            if (reply == null) {
                reply = new Object[] { 404, "{\"result\":false,\"error\":\"no such endpoint\"}" };
            }
            byte[] content = ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
            // Every reply closes its connection, whereas HTTP/1.1 keeps connections open by
            // default.
            String head = "HTTP/1.1 " + reply[0] + " " + (reply[0].equals(200) ? "OK" : "Error") + "\r\n"
                    + "Content-Type: application/json\r\nContent-Length: " + content.length + "\r\nConnection: close\r\n"
                    + (path.equals("/init") ? "Set-Cookie: " + COOKIE + "; Path=/\r\n" : "") + "\r\n";
            OutputStream out = socket.getOutputStream();
            out.write(head.getBytes(StandardCharsets.UTF_8));
            out.write(content);
            out.flush();
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                bytes.write(c);
            }
        }
        return bytes.toString("UTF-8");
    }
}
