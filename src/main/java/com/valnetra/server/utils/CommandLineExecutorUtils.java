/*
 * Starts a shell command, drains its stdout and stderr on two daemon threads while the calling
 * thread waits for the exit code, then returns stdout. The two-argument overload delegates to the
 * three-argument one with an empty environment. Start failures, interrupts and non-zero exits
 * (unless ignored) all surface as AccServerException, which callers need not declare because no
 * throws clause names it.
 */
package com.valnetra.server.utils;

import com.valnetra.server.exceptions.AccServerException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Runs shell command lines (pipes allowed) through sh -c. */
public class CommandLineExecutorUtils {

    private final static Logger logger = LoggerFactory.getLogger(CommandLineExecutorUtils.class);

    public static ProcessBuilder prepareBuilder(String command) {
        return new ProcessBuilder("sh", "-c", command);
    }

    /**
     * Returns stdout. A non-zero exit fails with the exit code and stderr unless ignoreErrors is
     * set. An interrupt of the calling thread kills the command and everything it started.
     */
    public static String executeCommandLine(String command, boolean ignoreErrors) {
        // Map.of() adds no variables, so the child keeps a copy of this process's environment
        // unchanged.
        return executeCommandLine(command, Map.of(), ignoreErrors);
    }

    /** As above, with these variables added to the command's environment (they are not logged). */
    public static String executeCommandLine(String command, Map<String, String> environment, boolean ignoreErrors) {
        logger.debug("Executing command: {}", command);
        Process process;
        try {
            ProcessBuilder builder = prepareBuilder(command);
            // Entries here replace inherited variables of the same name.
            builder.environment().putAll(environment);
            process = builder.start();
        } catch (IOException e) {
            throw new AccServerException(MessageFormat.format("Can not run command ''{0}''", command), e);
        }
        // Both streams are read concurrently from the start, because a child that fills an unread
        // pipe blocks and waitFor would then never return.
        CompletableFuture<String> stdout = readAsync(process.getInputStream());
        CompletableFuture<String> stderr = readAsync(process.getErrorStream());
        int exitCode;
        try {
            exitCode = process.waitFor();
        } catch (InterruptedException e) {
            // Descendants are killed before the shell, while they can still be found through it;
            // once the shell is gone its children are no longer its descendants.
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly();
            // Restores the interrupt flag that the caught exception cleared, so callers further up
            // still see the interrupt.
            Thread.currentThread().interrupt();
            throw new AccServerException(MessageFormat.format("Command ''{0}'' was interrupted", command), e);
        }
        if (exitCode != 0) {
            String message = MessageFormat.format("Command ''{0}'' failed with exit code {1}: {2}", command, exitCode,
                    stderr.join().trim());
            if (!ignoreErrors) {
                throw new AccServerException(message);
            }
            logger.warn(message);
        }
        // Waits for end of stream, which comes only when every process holding the pipe has closed
        // it, not merely when the shell exits.
        return stdout.join();
    }

    /**
     * Each call starts its own daemon thread, so a stuck read never keeps the JVM alive; an
     * IOException reaches join() as a CompletionException wrapping UncheckedIOException.
     */
    private static CompletableFuture<String> readAsync(InputStream stream) {
        return CompletableFuture.supplyAsync(() -> {
            try (stream) {
                return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, runnable -> {
            Thread thread = new Thread(runnable, "command-output-reader");
            thread.setDaemon(true);
            thread.start();
        });
    }
}
