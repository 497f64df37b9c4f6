/*
 * Listens only on the loopback address, so only clients on the same machine reach it; a key sent
 * twice keeps its last value, and a pair without an equals sign is dropped.
 */
package com.brivavio.rakwin.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the bug report server behind DebugHelper's URL, which can't be had. It takes the
 * form POSTed at /send-bug-reports.php over HTTPS (its certificate: bugreports.p12 beside this
 * file), checks that every field is there, decodes log-data (base64, then gzip), keeps each
 * report as a file of its own and answers 200, or 400 when a field is missing or the log does
 * not decode. By hand, as root (port 443): java stubs/server/BugReportServer.java [report folder]
 */
public class BugReportServer {
    static final String[] FIELDS = {"manufacturer", "model", "android-version", "android-version-release",
            "instance-id", "mac-address", "anti-theft-status", "anti-cloning-status", "alarm-sensitivity",
            "bluetooth-periodic-restart", "user-cause", "user-detail", "log-data"};

    public static HttpsServer start(Path keystore, Path reports) throws Exception {
        char[] password = "bugreports".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore.toFile())) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        Files.createDirectories(reports);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/send-bug-reports.php", exchange -> {
            int status = 400;
            try {
                Map<String, String> form = new LinkedHashMap<>();
                for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    String[] field = pair.split("=", 2);
                    if (field.length == 2) form.put(URLDecoder.decode(field[0], "UTF-8"), URLDecoder.decode(field[1], "UTF-8"));
                }
                if ("POST".equals(exchange.getRequestMethod()) && form.keySet().containsAll(Arrays.asList(FIELDS))) {
                    byte[] gzip = Base64.getMimeDecoder().decode(form.remove("log-data"));
                    StringBuilder report = new StringBuilder();
                    form.forEach((key, value) -> report.append(key).append(": ").append(value).append('\n'));
                    try (InputStream log = new GZIPInputStream(new ByteArrayInputStream(gzip))) {
                        report.append("log:\n").append(new String(log.readAllBytes(), StandardCharsets.UTF_8));
                    }
                    Files.write(Files.createTempFile(reports, "report-", ".txt"), report.toString().getBytes(StandardCharsets.UTF_8));
                    status = 200;
                }
            } catch (Exception e) {
                status = 400;
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        Path reports = Paths.get(args.length > 0 ? args[0] : "bug-reports");
        start(Paths.get("stubs", "server", "bugreports.p12"), reports);
        System.out.println("Taking bug reports at https://bugreports.example/send-bug-reports.php into " + reports.toAbsolutePath());
    }
}
