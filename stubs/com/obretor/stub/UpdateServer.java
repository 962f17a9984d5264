package com.obretor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the plugin update server, on the loopback address at the port the SDK names (a
 * hosts file points the SDK's host name here). It serves /update/check_update.php and the files
 * of one folder under /files/. A file named obretor_plugin_vN.jar, obretor_stat_plugin_vN.jar or
 * libixintui_vN.so is offered as version N of the plugin, the stat plugin or the so, with its URL
 * and its sign (the Base64 of its md5 in hex), both computed from the folder when the server
 * starts. It prints one line per request.
 *
 * Run: UpdateServer FOLDER
 */
public final class UpdateServer {
    public static final int PORT = 8095;
    private static final Pattern FILE_NAME =
            Pattern.compile("(obretor_plugin|obretor_stat_plugin|libixintui)_v(\\d+)\\..*");

    public static HttpServer start(File folder) throws IOException, NoSuchAlgorithmException {
        StringBuilder answer = new StringBuilder("{\"version\":0");
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            Matcher name = FILE_NAME.matcher(file.getName());
            if (!name.matches())
                continue;
            String prefix = name.group(1).equals("obretor_plugin") ? ""
                    : name.group(1).equals("obretor_stat_plugin") ? "stat_plugin_" : "obretor_so_";
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath())))
                md5.append(String.format("%02x", b));
            answer.append(",\"").append(prefix).append("version\":").append(name.group(2))
                    .append(",\"").append(prefix).append("url\":\"http://update.pushsdk.example:")
                    .append(PORT).append("/files/").append(file.getName()).append("\",\"")
                    .append(prefix).append("sign\":\"").append(Base64.getEncoder()
                            .encodeToString(md5.toString().getBytes(StandardCharsets.UTF_8)))
                    .append('"');
        }
        byte[] check = answer.append('}').toString().getBytes(StandardCharsets.UTF_8);

        HttpServer server =
                HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/update/check_update.php", exchange -> reply(exchange, check));
        server.createContext("/files/", exchange -> reply(exchange, Files.readAllBytes(
                new File(folder, new File(exchange.getRequestURI().getPath()).getName()).toPath())));
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        System.out.println("update-server: " + exchange.getRequestMethod() + " "
                + exchange.getRequestURI());
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        start(new File(args[0]));
        System.out.println("update-server: listening on 127.0.0.1:" + PORT);
    }
}
