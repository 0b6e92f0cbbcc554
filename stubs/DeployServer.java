// Stand-in for the deploy server that http-deploy talks to. It is not that server: it only stores what the
// plug-in sends and answers as the plug-in expects, so that every goal can be tried and tested on one machine.
// Start: java stubs/DeployServer.java <httpPort> <storeDir> <loginName> <loginPassword>
// HTTP on 127.0.0.1:<httpPort>, the autoDeploy socket on 127.0.0.1:<httpPort - 1>.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class DeployServer {
    static Path store;
    static String loginName;
    static String loginPassword;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        store = Paths.get(args[1]).toAbsolutePath();
        loginName = args[2];
        loginPassword = args[3];
        Files.createDirectories(store);
        InetAddress host = InetAddress.getByName("127.0.0.1");
        HttpServer http = HttpServer.create(new InetSocketAddress(host, port), 0);
        http.createContext("/", DeployServer::handleHttp);
        http.start();
        ServerSocket socketServer = new ServerSocket(port - 1, 50, host);
        Thread acceptor = new Thread(() -> acceptLoop(socketServer));
        acceptor.start();
        log("ready: http 127.0.0.1:" + port + ", socket 127.0.0.1:" + (port - 1) + ", store " + store);
    }

    static synchronized void log(String line) {
        System.out.println("[DeployServer] " + line);
        System.out.flush();
    }

    static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, d));
    }

    static boolean signed(Map<String, String> p, String signValue) throws Exception {
        return loginName.equals(p.get("loginName")) && md5(signValue + loginPassword).equals(p.get("sign"));
    }

    // ---- HTTP ----

    static void handleHttp(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String answer;
        try {
            byte[] body = readAll(ex.getRequestBody());
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> p = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            if (type.startsWith("multipart/")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).split(";")[0], p, files);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), p);
            }
            answer = answer(path, p, files);
        } catch (Exception e) {
            answer = "{\"code\":10003,\"msg\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        log(path + " -> " + answer);
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    static String answer(String path, Map<String, String> p, Map<String, byte[]> files) throws Exception {
        String tail = p.get("projectName") + p.get("version") + p.get("tmpRandomCode");
        Path versionDir = store.resolve(String.valueOf(p.get("projectName"))).resolve(String.valueOf(p.get("version")));
        if (path.endsWith("/deploy/upload/uploadjar") || path.endsWith("/deploy/upload/uploadvuejar")) {
            if (!signed(p, p.get("fileType") + tail)) {
                return refused();
            }
            Path dir = versionDir.resolve(p.get("fileType"));
            Files.createDirectories(dir);
            Files.write(dir.resolve(p.get("fileName")), files.get("file"));
            return "{\"code\":10000}";
        }
        if (path.endsWith("/deploy/upload/copyjar")) {
            if (!signed(p, p.get("jarName") + p.get("jarLength") + tail)) {
                return refused();
            }
            File[] versions = versionDir.getParent().toFile().listFiles();
            for (File v : versions == null ? new File[0] : versions) {
                Path jar = v.toPath().resolve("libs").resolve(p.get("jarName"));
                if (!v.getName().equals(p.get("version")) && Files.isRegularFile(jar)
                        && String.valueOf(Files.size(jar)).equals(p.get("jarLength"))) {
                    Files.createDirectories(versionDir.resolve("libs"));
                    Files.copy(jar, versionDir.resolve("libs").resolve(p.get("jarName")), StandardCopyOption.REPLACE_EXISTING);
                    return "{\"code\":10000}";
                }
            }
            return "{\"code\":10001,\"msg\":\"jar not on server\"}";
        }
        if (path.endsWith("/deploy/upload/finish") || path.endsWith("/deploy/upload/finishvuejar")) {
            if (!signed(p, p.get("success") + tail)) {
                return refused();
            }
            Files.createDirectories(versionDir);
            Files.write(versionDir.resolve("finish"), ("success=" + p.get("success") + "\n").getBytes(StandardCharsets.UTF_8));
            return "{\"code\":10000}";
        }
        return "{\"code\":10004,\"msg\":\"unknown path\"}";
    }

    static String refused() {
        return "{\"code\":10002,\"msg\":\"wrong loginName or sign\"}";
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buff = new byte[8192];
        for (int i = in.read(buff); i != -1; i = in.read(buff)) {
            out.write(buff, 0, i);
        }
        return out.toByteArray();
    }

    static void parseForm(String body, Map<String, String> p) throws Exception {
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                p.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
    }

    // ISO-8859-1 keeps every byte as one char, so file contents survive the round trip.
    static void parseMultipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> files) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + boundary.replace("\"", ""))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) {
                continue;
            }
            String head = part.substring(0, headEnd);
            String value = part.substring(headEnd + 4, part.length() - 2);
            String name = attribute(head, "name");
            String fileName = attribute(head, "filename");
            if (fileName != null) {
                p.put("fileName", Paths.get(fileName).getFileName().toString());
                files.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                p.put(name, value);
            }
        }
    }

    static String attribute(String head, String key) {
        int i = head.indexOf(" " + key + "=\"");
        if (i < 0) {
            return null;
        }
        int start = i + key.length() + 3;
        return head.substring(start, head.indexOf('"', start));
    }

    // ---- socket, framed as [[[type|||params]]] ----

    static void acceptLoop(ServerSocket server) {
        while (true) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s));
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                log("accept failed: " + e);
            }
        }
    }

    static void serve(Socket s) {
        boolean loggedIn = false;
        StringBuilder sb = new StringBuilder();
        try {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            byte[] buff = new byte[2048];
            for (int i = in.read(buff); i != -1; i = in.read(buff)) {
                sb.append(new String(buff, 0, i, StandardCharsets.UTF_8));
                while (true) {
                    int m = sb.indexOf("[[[");
                    int n = sb.indexOf("]]]", m + 1);
                    if (m < 0 || n < 0) {
                        break;
                    }
                    String msg = sb.substring(m + 3, n);
                    sb.delete(0, n + 3);
                    int k = msg.indexOf("|||");
                    String type = k < 0 ? "" : msg.substring(0, k);
                    String params = msg.substring(k + 3);
                    log("socket " + type + ": " + params);
                    if (type.equals("login")) {
                        String[] a = params.split(",", -1);
                        loggedIn = a.length >= 3 && loginName.equals(a[0]) && md5(a[0] + a[1] + loginPassword).equals(a[2]);
                        if (!loggedIn) {
                            send(out, "exit", "login refused");
                        }
                    } else if (type.equals("updateDeployId") && loggedIn) {
                        int h = params.indexOf('#');
                        String versionMsg = params.substring(h + 1);
                        for (String id : params.substring(0, h).split(",")) {
                            send(out, "print", "deploy " + id + ": " + versionMsg + "\n");
                            Files.write(store.resolve("autodeploy.log"), (id + ": " + versionMsg + "\n").getBytes(StandardCharsets.UTF_8),
                                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                        }
                        send(out, "finishDeploy", "done");
                    } else {
                        send(out, "exit", "not logged in or unknown message: " + type);
                    }
                }
            }
        } catch (Exception e) {
            log("socket failed: " + e);
        }
    }

    static void send(OutputStream out, String type, String msg) throws IOException {
        log("send " + type + ": " + msg.trim());
        out.write(("[[[" + type + "|||" + msg + "]]]").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
