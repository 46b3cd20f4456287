/*
 * Stands in for the Dropbox API that the app's DbxClientV2 (DropboxClientFactory) uploads videos to: the
 * files/upload call on the content host, so that the Dropbox path runs against this machine. HTTPS, as the SDK
 * speaks nothing else, bound to 127.0.0.1; the SDK takes a host without a port, so the app reaches it on 443
 * (DropboxClientFactory.host = new DbxHost(h, h, h, h) with h = "127.0.0.1"). Each upload is saved under the
 * upload folder by the name in its path and answered with the file's metadata, whose id the app reports on.
 *
 * Run: java -cp target/classes com.calvilor.server.DropboxServer <port> <keystore.p12> <password> [uploadDir]
 */
package com.calvilor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class DropboxServer {

    static final Pattern PATH = Pattern.compile("\"path\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    final int port;
    final File uploadDir;
    final SSLContext ssl;
    int uploads = 0;
    HttpsServer server;
    ExecutorService executor;

    public DropboxServer(int port, SSLContext ssl, File uploadDir) {
        this.port = port;
        this.ssl = ssl;
        this.uploadDir = uploadDir;
        uploadDir.mkdirs();
    }

    /** The TLS context of a PKCS12 key store holding this server's key and certificate. */
    public static SSLContext sslContext(File keyStore, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    public void start() throws IOException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/2/files/upload", this::upload);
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

    /** The file under the upload folder that the upload of this name was saved to. */
    public File uploadedFile(String name) {
        return new File(uploadDir, name);
    }

    void upload(HttpExchange exchange) throws IOException {
        // the SDK sends the arguments as JSON in this header and the file as the body
        String arg = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
        Matcher m = PATH.matcher(arg == null ? "" : arg);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (!"POST".equals(exchange.getRequestMethod()) || auth == null || !auth.startsWith("Bearer ") || !m.find()) {
            reply(exchange, 400, "text/plain", "Error in call to API function \"files/upload\"");
            return;
        }
        String path = m.group(1).replace("\\/", "/");
        String name = path.substring(path.lastIndexOf('/') + 1);
        Files.write(uploadedFile(name).toPath(), body);
        int n;
        synchronized (this) {
            n = ++uploads;
        }
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String now = utc.format(new Date());
        String json = "{\"name\":\"" + name + "\",\"path_lower\":\"" + path.toLowerCase() + "\",\"path_display\":\"" + path
                + "\",\"id\":\"id:stand-in-" + n + "\",\"client_modified\":\"" + now + "\",\"server_modified\":\"" + now
                + "\",\"rev\":\"" + String.format("%016x", n) + "\",\"size\":" + body.length + "}";
        System.out.println("DropboxServer: " + path + " (" + body.length + " bytes) -> " + json);
        reply(exchange, 200, "application/json", json);
    }

    static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] out = text.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    public static void main(String[] args) throws Exception {
        File uploadDir = new File(args.length > 3 ? args[3] : "target/dropbox-uploads");
        DropboxServer server = new DropboxServer(Integer.parseInt(args[0]),
                sslContext(new File(args[1]), args[2].toCharArray()), uploadDir);
        server.start();
        System.out.println("Dropbox stand-in on https://127.0.0.1:" + server.getPort() + "/ uploads in "
                + uploadDir.getAbsolutePath());
    }
}
