/*
 * Stands in for the company's server: the "spsedictation" servlets the app's transactions call and the
 * log upload page of DumpLogger, so that the app runs and is tested against this machine. Plain JDK,
 * bound to 127.0.0.1 only. Users, their settings and the commands queued at start come from a data
 * file (stubs/server/users.xml); uploaded bytes are appended per file name under the upload folder.
 *
 * Run: java -cp target/classes com.calvilor.server.CompanyServer <port> <dataFile> [uploadDir]
 * Queue a command while it runs: POST the command document to /queue?ph=<phone number>.
 * The organisations' web pages (*.html beside the data file) are served as they are.
 */
package com.calvilor.server;

import com.calvilor.transaction.Encrypter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class CompanyServer {

    static final String XML_HEADER = "<?xml version=\"1.0\"?>";
    static final String OK = "<error><message>OK</message></error>";

    // settings kind (query value "st") -> the element of the account that answers it
    static final Map<String, String> SETTINGS = Map.of("pf", "pledgefeatures", "oc", "orgCustomize",
            "bf", "barnyardfeatures", "wp", "wlphonenumbers", "tf", "timefencelist", "sz", "securityZone");

    final int port;
    final File uploadDir;
    final File pagesDir;
    final List<String> accounts = new ArrayList<>();
    final Map<String, ArrayDeque<String>> commands = new HashMap<>();
    final List<Map<String, String>> requests = new ArrayList<>();
    int logUploads = 0;
    HttpServer server;
    ExecutorService executor;

    public CompanyServer(int port, File dataFile, File uploadDir) throws IOException {
        this.port = port;
        this.uploadDir = uploadDir;
        this.pagesDir = dataFile.getAbsoluteFile().getParentFile();
        uploadDir.mkdirs();
        String data = new String(Files.readAllBytes(dataFile.toPath()), UTF_8).replaceAll("(?s)<!--.*?-->", "");
        for (String account : elements(data, "account")) {
            accounts.add(account);
            for (String command : elements(account, "command")) {
                queueCommand(inner(element(account, "user"), "ph"), inner(command, "command"));
            }
        }
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Every request so far: "servlet" (last path segment), "path", the decrypted query values, and "file" for uploads. */
    public List<Map<String, String>> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The file under the upload folder that the uploads of this name are appended to. */
    public File uploadedFile(String name) {
        return new File(uploadDir, name);
    }

    public void queueCommand(String phoneNumber, String xml) {
        synchronized (commands) {
            commands.computeIfAbsent(phone(phoneNumber), k -> new ArrayDeque<>())
                    .add(compact(xml.replaceFirst("^\\s*<\\?xml[^>]*\\?>", "")));
        }
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith(".html")) {
            // the organisations' pages (policy, quiz) lie beside the data file
            File page = new File(pagesDir, new File(path).getName());
            byte[] out = page.isFile() ? Files.readAllBytes(page.toPath()) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            exchange.sendResponseHeaders(out.length > 0 ? 200 : 404, out.length > 0 ? out.length : -1);
            exchange.getResponseBody().write(out);
            exchange.close();
            return;
        }
        boolean encrypted = path.startsWith("/spsedictation/");
        Map<String, String> params = new LinkedHashMap<>();
        params.put("servlet", path.substring(path.lastIndexOf('/') + 1));
        params.put("path", path);
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int i = pair.indexOf('=');
            String value = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), UTF_8);
            params.put(i < 0 ? pair : pair.substring(0, i), encrypted ? Encrypter.decryptString(value) : value);
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        String reply;
        try {
            reply = answer(params, body, exchange.getRequestHeaders().getFirst("Content-Type"));
        } catch (Exception e) {
            reply = error(e.toString());
        }
        synchronized (requests) {
            requests.add(params);
        }
        System.out.println(params + " -> " + reply);
        byte[] out = (XML_HEADER + reply).getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    String answer(Map<String, String> p, byte[] body, String contentType) throws IOException {
        String ph = p.get("ph");
        switch (p.get("servlet")) {
            case "GetUserByPhoneNumberServlet": {
                String account = account("ph", ph);
                return account == null ? error("user with phone number " + ph + " not found") : compact(element(account, "user"));
            }
            case "GetPledgeSettingsServlet": {
                String account = account("dur", p.get("userid"));
                String root = SETTINGS.get(p.get("st"));
                if (account == null || root == null) {
                    return error(account == null ? "unknown user " + p.get("userid") : "unknown settings type " + p.get("st"));
                }
                String settings = element(account, root);
                if (settings == null && root.equals("securityZone")) {
                    return error("Security Zone not found");
                }
                return settings == null ? "<" + root + "></" + root + ">" : compact(settings);
            }
            case "GetCommandServlet": {
                synchronized (commands) {
                    ArrayDeque<String> queue = commands.get(phone(ph));
                    String command = queue == null ? null : queue.poll();
                    return command == null ? "<nocommand></nocommand>" : command;
                }
            }
            case "ReportEventServlet":
            case "CommandReplyServlet":
                return OK;
            case "ArchiveSMSServlet":
                return "vfte".equals(p.get("tu")) || "udbf".equals(p.get("tu")) ? OK : error("unknown update " + p.get("tu"));
            case "UploadVideoServlet":
            case "AppendDictationServlet": {
                File file = uploadedFile(new File(p.get("fn")).getName());
                if (!"gfs".equals(p.get("ft"))) {
                    append(file, filePart(body, contentType));
                    p.put("file", file.getName());
                }
                return "<fileinfo><fileSize>" + file.length() + "</fileSize></fileinfo>";
            }
            case "UploadDump.aspx": {
                String name;
                synchronized (this) {
                    name = "log-" + ph.replaceAll("[^0-9A-Za-z+]", "_") + "-" + (++logUploads) + ("1".equals(p.get("isZip")) ? ".zip" : ".txt");
                }
                append(uploadedFile(name), body);
                p.put("file", name);
                return OK;
            }
            case "queue":
                queueCommand(ph, new String(body, UTF_8));
                return OK;
            default:
                return error("unknown request " + p.get("path"));
        }
    }

    /** The account whose user has this phone number (tag "ph") or userid (tag "dur"). */
    String account(String tag, String value) {
        for (String account : accounts) {
            String own = inner(element(account, "user"), tag);
            if (own != null && value != null
                    && (tag.equals("ph") ? phone(own).equals(phone(value)) : own.trim().equals(value.trim()))) {
                return account;
            }
        }
        return null;
    }

    /** The bytes of the file part of the multipart body that SendFileAppendTransaction.sendBuffer posts. */
    static byte[] filePart(byte[] body, String contentType) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).trim();
        String s = new String(body, ISO_8859_1);
        int start = s.indexOf("\r\n\r\n", s.indexOf(boundary)) + 4;
        return Arrays.copyOfRange(body, start, s.lastIndexOf("\r\n" + boundary));
    }

    synchronized void append(File file, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(bytes);
        }
    }

    static String error(String message) {
        return "<error><message>" + message + "</message></error>";
    }

    /** Digits only, without the country code 1 of an 11-digit number. */
    static String phone(String number) {
        String digits = number == null ? "" : number.replaceAll("[^0-9]", "");
        return digits.length() == 11 && digits.startsWith("1") ? digits.substring(1) : digits;
    }

    static String compact(String xml) {
        return xml.replaceAll(">\\s+<", "><").trim();
    }

    static List<String> elements(String xml, String tag) {
        List<String> list = new ArrayList<>();
        String open = "<" + tag + ">", close = "</" + tag + ">";
        for (int i = xml.indexOf(open); i >= 0; i = xml.indexOf(open, i + 1)) {
            list.add(xml.substring(i, xml.indexOf(close, i) + close.length()));
        }
        return list;
    }

    static String element(String xml, String tag) {
        List<String> list = elements(xml, tag);
        return list.isEmpty() ? null : list.get(0);
    }

    static String inner(String xml, String tag) {
        String element = xml == null ? null : element(xml, tag);
        return element == null ? null : element.substring(tag.length() + 2, element.length() - tag.length() - 3);
    }

    public static void main(String[] args) throws IOException {
        File uploadDir = new File(args.length > 2 ? args[2] : "target/server-uploads");
        CompanyServer server = new CompanyServer(Integer.parseInt(args[0]), new File(args[1]), uploadDir);
        server.start();
        System.out.println("Company server stand-in on http://127.0.0.1:" + server.getPort() + "/ data " + args[1]
                + ", uploads in " + uploadDir.getAbsolutePath());
    }
}
