// Stand-in for the book server that the app fetches catalogue updates, covers and books from: it
// serves the files of a folder over HTTP, answers a missing file with 404, and a request with
// "Range: bytes=N-" with 206 and the rest of the file.
// Run: java -cp target/test-classes bookserver.BookServer [port] [folder]
package bookserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BookServer {

    public static final int PORT = 8765;
    public static final File FILES = new File("stubs/server/files");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

    private final HttpServer server;
    private final File root;

    public BookServer(int port, File root) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (!file.isFile() || !file.getPath().startsWith(root.getPath())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        long from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        if (m != null && m.matches())
            from = Math.min(Long.parseLong(m.group(1)), file.length());
        long length = file.length() - from;
        if (from > 0)
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (file.length() - 1) + "/" + file.length());
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, length == 0 ? -1 : length);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(from);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        File folder = args.length > 1 ? new File(args[1]) : FILES;
        new BookServer(port, folder);
        System.out.println("book server on http://127.0.0.1:" + port + "/ serving " + folder);
    }
}
