/*
 * Starts the external "agent" program as a child process for agent tests and exposes its port, its
 * data folder and its request log. The constructor returns only once the port accepts connections,
 * so a test can call the agent as soon as the object exists. close stops the process. Tests shape
 * what the agent reports by writing files under data.
 */
package com.valnetra.server.services;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Runs stubs/agent (found on PATH) on a free port with a fresh data folder. */
final class AgentStub implements AutoCloseable {
    final int port;
    final Path data;
    private final Path log;
    private final Process process;

    AgentStub(String... options) throws Exception {
        data = Files.createTempDirectory("agent-data");
        // Binding port 0 lets the system choose a free port. The socket closes at the end of the
        // block so the agent can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        List<String> command = new ArrayList<>(List.of("agent", "--port", String.valueOf(port), "--data", data.toString()));
        command.addAll(List.of(options));
        log = Files.createTempFile("agent", ".log");
        // Output and errors go to one temp file, which log() reads back.
        process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // Tries to connect every 100 ms. After 101 failed tries, about ten seconds, the last
        // connect error is thrown and construction fails.
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("localhost", port)) {
                return;
            } catch (IOException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** A database folder holding one file of the given text. */
    Path database(String name, String text) throws IOException {
        // Layout is data/<name>/APP/ORDERS.table. The folder for <name> is returned, not the APP
        // folder.
        Path folder = Files.createDirectories(data.resolve(name).resolve("APP"));
        Files.writeString(folder.resolve("ORDERS.table"), text);
        return data.resolve(name);
    }

    /** The requests answered so far, one line each ("POST /api/v1/... HTTP/1.1" 200). */
    String log() throws IOException {
        return Files.readString(log);
    }

    @Override
    public void close() {
        process.destroy();
    }
}
