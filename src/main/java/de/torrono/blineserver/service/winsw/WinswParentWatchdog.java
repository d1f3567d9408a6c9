/*
 * Stops all servers and ends the JVM with code 3 when the WinSW wrapper, found among this
 * process's ancestors, exits before the Spring context starts closing. After construction,
 * startWatching locates the wrapper and registers a callback on its exit. onContextClosed sets a
 * flag that makes a later wrapper exit be ignored, and wrapperLost lets the stop-and-exit path run
 * at most once. The package-private constructor accepts another locator and exit handler.
 */
package de.torrono.blineserver.service.winsw;

import de.torrono.blineserver.service.OldBLineServerService;
import de.torrono.blineserver.util.PathHelper;

import jakarta.annotation.PostConstruct;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Watches the WinSW service wrapper: when the wrapper process exits while the
 * application runs, all servers are stopped and the process shuts down, so
 * the service can be restarted.
 */
@Component
@Slf4j
public class WinswParentWatchdog {

    static final int EXIT_CODE_WRAPPER_LOST = 3;

    private final OldBLineServerService oldBLineServerService;
    private final Supplier<Optional<ProcessHandle>> winswLocator;
    private final IntConsumer exitHandler;
    private final AtomicBoolean contextClosing = new AtomicBoolean(false);
    private final AtomicBoolean wrapperLost = new AtomicBoolean(false);

    @Autowired
    public WinswParentWatchdog(OldBLineServerService oldBLineServerService) {
        // The default exit handler calls System.exit on a new platform thread, so onWrapperExit
        // returns instead of blocking inside System.exit.
        this(oldBLineServerService,
                () -> WinswProcesses.findWinswAncestor(ProcessHandle.current(), PathHelper.getCurrentDirectory()),
                exitCode -> Thread.ofPlatform().name("winsw-watchdog-exit").start(() -> System.exit(exitCode)));
    }

    WinswParentWatchdog(OldBLineServerService oldBLineServerService, Supplier<Optional<ProcessHandle>> winswLocator,
                                 IntConsumer exitHandler) {
        this.oldBLineServerService = oldBLineServerService;
        this.winswLocator = winswLocator;
        this.exitHandler = exitHandler;
    }

    @PostConstruct
    public void startWatching() {
        Optional<ProcessHandle> winsw = winswLocator.get();
        if (winsw.isEmpty()) {
            log.debug("Not running under WinSW, service wrapper watchdog disabled");
            return;
        }
        ProcessHandle wrapper = winsw.get();
        log.info("Watching WinSW service wrapper {} (PID {})",
                wrapper.info().command().orElse("<unknown>"), wrapper.pid());
        // The callback runs when the wrapper's exit future completes. If the wrapper is already
        // gone, the future may already be complete and the callback may run right here.
        wrapper.onExit().thenRun(() -> onWrapperExit(wrapper.pid()));
    }

    /**
     * Marks a regular shutdown, so that the wrapper exiting afterwards is not
     * treated as a lost wrapper.
     */
    @EventListener(ContextClosedEvent.class)
    public void onContextClosed() {
        contextClosing.set(true);
    }

    void onWrapperExit(long wrapperPid) {
        // Once closing has been flagged, a wrapper exit changes nothing, even if it comes before
        // the context has fully stopped.
        if (contextClosing.get()) {
            log.debug("WinSW service wrapper (PID {}) exited during regular shutdown", wrapperPid);
            return;
        }
        // compareAndSet lets only the first caller stop the servers and trigger the exit.
        if (!wrapperLost.compareAndSet(false, true)) {
            return;
        }
        log.error("WinSW service wrapper (PID {}) exited while the application was running - stopping all servers and shutting down so the service can be restarted", wrapperPid);
        // Servers are stopped on the calling thread before the exit handler is invoked.
        oldBLineServerService.stopAllServers();
        exitHandler.accept(EXIT_CODE_WRAPPER_LOST);
    }
}
