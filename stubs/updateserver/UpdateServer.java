package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the app's update server, which cannot be reached here. It serves, on a loopback
 * port, updateinfo.json and the files of a folder that holds one subfolder per update type
 * (powerpro1r, powerpro1l, powerpro2, powerpro3, smarttrainer, powerhalo, corona) with that
 * type's file in it. The listing is built from the folder at each request:
 * [{"TYPE": {"md5": "...", "url": "http://127.0.0.1:PORT/TYPE/FILE"}}, ...].
 * <p>
 * Run: java stubs/updateserver/UpdateServer.java PORT FOLDER
 */
public class UpdateServer {
    private final File folder;
    private final HttpServer server;

    public UpdateServer(int port, File folder) throws IOException {
        this.folder = folder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        System.out.println("UpdateServer: GET " + path);
        byte[] body;
        if (path.equals("/updateinfo.json")) {
            body = updateInfo().getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        } else {
            File file = new File(folder, path).getCanonicalFile();
            if (!file.isFile() || !file.getPath().startsWith(folder.getPath() + File.separator)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = Files.readAllBytes(file.toPath());
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String updateInfo() throws IOException {
        StringBuilder json = new StringBuilder("[");
        File[] types = folder.listFiles(File::isDirectory);
        for (File type : types == null ? new File[0] : types) {
            File[] files = type.listFiles(File::isFile);
            if (files == null || files.length == 0) {
                continue;
            }
            File file = files[0];
            if (json.length() > 1) {
                json.append(',');
            }
            json.append(String.format("{\"%s\":{\"md5\":\"%s\",\"url\":\"http://127.0.0.1:%d/%s/%s\"}}",
                    type.getName(), md5(file), getPort(), type.getName(), file.getName()));
        }
        return json.append(']').toString();
    }

    private static String md5(File file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        UpdateServer server = new UpdateServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("UpdateServer: http://127.0.0.1:" + server.getPort() + "/updateinfo.json serves " + args[1]);
    }
}
