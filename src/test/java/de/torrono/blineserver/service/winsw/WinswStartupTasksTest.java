/*
 * Tests the tasks that run under WinSW (orphan cleanup, config migration and the parent watchdog),
 * using real processes copied into a temporary install directory. The watchdog's collaborators are
 * passed through its constructor. stoppingInto supplies a server service that only records whether
 * stopAllServers was called. copy and start place system binaries under chosen names so that
 * path-based process matching can be exercised.
 */
package de.torrono.blineserver.service.winsw;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;

import de.torrono.blineserver.service.OldBLineServerService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tasks that run under WinSW, through the seams the classes have.
 */
class WinswStartupTasksTest {

    @TempDir
    Path installDir;

    @Test
    void cleanerTerminatesOnlyTheServiceExecutableOfTheInstallDirAndNeverItself() throws Exception {
        // Both sleep copies carry the service executable's name, but only the one directly in
        // installDir may match; the copy in a subdirectory must survive.
        Process orphan = start(copy("/bin/sleep", installDir.resolve(WinswProcesses.SERVICE_EXECUTABLE)), "60");
        Process elsewhere = start(copy("/bin/sleep", installDir.resolve("other").resolve(WinswProcesses.SERVICE_EXECUTABLE)), "60");

        // With the orphan itself passed as the current process, the cleaner skips it and reports
        // 0. With this JVM as self, it terminates the orphan and reports 1.
        assertThat(new OrphanProcessCleaner(installDir, orphan.toHandle(), ProcessHandle::allProcesses).cleanUp()).isZero();
        assertThat(new OrphanProcessCleaner(installDir, ProcessHandle.current(), ProcessHandle::allProcesses).cleanUp()).isEqualTo(1);

        assertThat(orphan.waitFor(5, TimeUnit.SECONDS)).isTrue();
        assertThat(elsewhere.isAlive()).isTrue();
        elsewhere.destroy();
    }

    @Test
    void migratorSwitchesTimeBasedLogRollingToSizeBasedOnce() throws IOException {
        Path config = WinswConfigMigrator.configFileFor(installDir.resolve("Svc.exe"));
        assertThat(config).isEqualTo(installDir.resolve("Svc.xml"));
        // The config path is the wrapper's path with .exe replaced by .xml.
        Files.writeString(config, "<service>\n    <log mode=\"roll-by-time\">\n      <pattern>yyyyMMdd</pattern>\n    </log>\n</service>\n");

        assertThat(WinswConfigMigrator.migrate(config)).isTrue();
        // The whole log element, including its attribute and nested pattern, is replaced in place
        // by LOG_BLOCK while the surrounding text is kept; a second migrate returns false because
        // no time-based block remains.
        assertThat(Files.readString(config)).isEqualTo("<service>\n    " + WinswConfigMigrator.LOG_BLOCK + "\n</service>\n");
        assertThat(WinswConfigMigrator.migrate(config)).isFalse();
    }

    @Test
    void lostWrapperStopsTheServersAndExitsWithCode3() throws Exception {
        // The wrapper is sh copied under WINSW_DIRECTORY as Svc.exe, and its forked sleep child is
        // treated as the service process.
        Process wrapper = start(copy("/bin/sh", installDir.resolve(WinswProcesses.WINSW_DIRECTORY).resolve("Svc.exe")),
                "-c", "sleep 60; true");
        ProcessHandle service;
        while ((service = wrapper.children().findAny().orElse(null)) == null) {
            Thread.sleep(20);
        }
        ProcessHandle self = service;
        // Looked up from a different install directory, the same wrapper is not recognised as a
        // WinSW ancestor.
        assertThat(WinswProcesses.findWinswAncestor(self, installDir.resolve("other"))).isEmpty();
        AtomicBoolean stopped = new AtomicBoolean();
        CompletableFuture<Integer> exit = new CompletableFuture<>();
        // The exit handler completes a future instead of ending the JVM, so the test can await the
        // code the watchdog chose.
        new WinswParentWatchdog(stoppingInto(stopped), () -> WinswProcesses.findWinswAncestor(self, installDir), exit::complete)
                .startWatching();

        // Killing the wrapper leaves the sleep process orphaned, and the watchdog has to notice
        // that without being told.
        wrapper.destroyForcibly();

        assertThat(exit.get(10, TimeUnit.SECONDS)).isEqualTo(WinswParentWatchdog.EXIT_CODE_WRAPPER_LOST);
        assertThat(stopped).isTrue();
        // The overridden stopAllServers only sets the flag, so the sleep process is ended here.
        self.destroy();
    }

    @Test
    void wrapperExitDuringRegularShutdownIsIgnored() {
        AtomicBoolean stopped = new AtomicBoolean();
        WinswParentWatchdog watchdog = new WinswParentWatchdog(stoppingInto(stopped), Optional::empty, code -> {
            throw new AssertionError("exit " + code);
        });
        // After onContextClosed, a wrapper exit counts as part of a regular shutdown, so neither
        // the exit handler nor stopAllServers may run.
        watchdog.onContextClosed();

        assertThatCode(() -> watchdog.onWrapperExit(1)).doesNotThrowAnyException();
        assertThat(stopped).isFalse();
    }

    private static OldBLineServerService stoppingInto(AtomicBoolean stopped) {
        return new OldBLineServerService() {
            @Override
            public void stopAllServers() {
                stopped.set(true);
            }
        };
    }

    private static Path copy(String executable, Path target) throws IOException {
        Files.createDirectories(target.getParent());
        return Files.copy(Path.of(executable), target);
    }

    private static Process start(Path executable, String... args) throws IOException {
        String[] command = new String[args.length + 1];
        command[0] = executable.toString();
        System.arraycopy(args, 0, command, 1, args.length);
        return new ProcessBuilder(command).start();
    }
}
