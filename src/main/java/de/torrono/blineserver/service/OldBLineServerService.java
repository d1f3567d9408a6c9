/*
 * Stops every process this JVM has started, along with each one's descendants: it first asks them
 * to end, waits a bounded time, then forcibly kills whatever is still alive. Only direct children
 * of the current process are roots, so only trees this JVM started are touched.
 */
package de.torrono.blineserver.service;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Manages the server processes this application runs as its child processes.
 */
@Service
@Slf4j
public class OldBLineServerService {

    private static final Duration STOP_TIMEOUT = Duration.ofSeconds(10);

    /**
     * Asks the process tree of every child process to end, waits up to 10 s, then terminates what
     * is left forcibly.
     */
    public void stopAllServers() {
        // The whole tree is collected before any signal is sent, because once a child exits its
        // descendants may be reparented and would no longer appear under children().
        List<ProcessHandle> processes = ProcessHandle.current().children()
                .flatMap(child -> Stream.concat(Stream.of(child), child.descendants()))
                .toList();
        if (processes.isEmpty()) {
            return;
        }
        log.info("Stopping {} server process(es)", processes.size());
        processes.forEach(ProcessHandle::destroy);
        try {
            // All exit futures are combined, so one timed get bounds the total wait at 10 s
            // instead of 10 s per process; a timeout falls through to the forced kill below.
            CompletableFuture.allOf(processes.stream().map(ProcessHandle::onExit).toArray(CompletableFuture[]::new))
                    .get(STOP_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException | ExecutionException e) {
            log.warn("Server processes did not stop within {}s, terminating them forcibly", STOP_TIMEOUT.toSeconds());
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the loop below still kills the survivors.
            Thread.currentThread().interrupt();
        }
        for (ProcessHandle process : processes) {
            if (process.isAlive()) {
                process.destroyForcibly();
            }
            log.info("Stopped server process {} (PID {})", process.info().command().orElse("<unknown>"), process.pid());
        }
    }
}
