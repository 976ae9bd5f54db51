package com.cocos.analytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Starts the log storage stand-in, stubs/LogStorageServer.java, as a process of its own, with the
 * keystore that this JVM trusts (pom), and waits until it serves.
 */
public final class LogStorage {

    public static final File LOG = new File("target/logstorage.log");

    public static Process start() throws IOException {
        // The server runs with the same keystore path and password that this JVM trusts, so its
        // certificate passes TLS checks.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/LogStorageServer.java", System.getProperty("javax.net.ssl.trustStore"),
                System.getProperty("javax.net.ssl.trustStorePassword"), LOG.getPath())
                .redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line;
        // The loop also ends on null, when the process exits without serving; start then returns
        // the ended process.
        do {
            line = output.readLine();
            System.out.println(line);
        } while (line != null && !line.startsWith("log storage stand-in"));
        return server;
    }
}
