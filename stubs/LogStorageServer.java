// Stands in for the log storage server that CommonUtils.postLog sends to
// (https://logstorage.example/log/v2), which can't be had here. It serves HTTPS on 127.0.0.1:443
// with a certificate for logstorage.example, made by keytool into the given keystore when that is
// missing, and appends each POST /log/v2 body to the given log file as a line.
//
// Run: java stubs/LogStorageServer.java <keystore> <keystore password> <log file>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LogStorageServer {

    public static void main(String[] args) throws Exception {
        File keystore = new File(args[0]);
        char[] password = args[1].toCharArray();
        Path log = Path.of(args[2]);
        if (!keystore.exists()) {
            int status = new ProcessBuilder("keytool", "-genkeypair", "-keyalg", "RSA", "-keysize", "2048",
                    "-alias", "logstorage", "-dname", "CN=logstorage.example", "-ext", "SAN=dns:logstorage.example",
                    "-validity", "365", "-storetype", "JKS", "-keystore", args[0], "-storepass", args[1],
                    "-keypass", args[1]).inheritIO().start().waitFor();
            if (status != 0) {
                throw new IOException("keytool failed with " + status);
            }
        }
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> answer(exchange, log));
        server.start();
        System.out.println("log storage stand-in: https://logstorage.example/log/v2, storing bodies in " + log);
    }

    private static void answer(HttpExchange exchange, Path log) throws IOException {
        int status;
        if (!exchange.getRequestURI().getPath().equals("/log/v2")) {
            status = 404;
        } else if (!exchange.getRequestMethod().equals("POST")) {
            status = 405;
        } else {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (body.length == 0) {
                status = 400;
            } else {
                synchronized (LogStorageServer.class) {
                    Files.write(log, (new String(body, StandardCharsets.UTF_8) + "\n").getBytes(StandardCharsets.UTF_8),
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                status = 200;
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
