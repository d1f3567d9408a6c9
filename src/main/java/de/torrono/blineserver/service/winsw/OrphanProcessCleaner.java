package de.torrono.blineserver.service.winsw;

import java.nio.file.Path;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

/**
 * Terminates process trees left behind by a previous run of the service:
 * processes running from the installation directory that are not part of the
 * current process or its ancestor chain. The current process and its
 * ancestors are always left untouched.
 */
@Slf4j
public class OrphanProcessCleaner {

    private static final Duration TERMINATION_TIMEOUT = Duration.ofSeconds(10);
    private static final String JAVA_EXECUTABLE = "java.exe";
    private static final String JAVAW_EXECUTABLE = "javaw.exe";
    /**
     * Lower-cased once, so isOrphan can match the end of a lower-cased command string.
     */
    private static final List<String> CANDIDATE_FILE_NAMES = Stream
            .of(WinswProcesses.SERVICE_EXECUTABLE, JAVA_EXECUTABLE, JAVAW_EXECUTABLE)
            .map(name -> name.toLowerCase(Locale.ROOT))
            .toList();

    private final Path installDir;
    private final ProcessHandle self;
    private final Supplier<Stream<ProcessHandle>> allProcesses;

    public OrphanProcessCleaner(Path installDir) {
        this(installDir, ProcessHandle.current(), ProcessHandle::allProcesses);
    }

    OrphanProcessCleaner(Path installDir, ProcessHandle self, Supplier<Stream<ProcessHandle>> allProcesses) {
        this.installDir = WinswProcesses.normalize(installDir);
        this.self = self;
        this.allProcesses = allProcesses;
    }

    /**
     * @return the number of terminated (former) process trees
     */
    public int cleanUp() {
        // The current process and its whole ancestor chain, including a WinSW wrapper, are never
        // terminated.
        Set<Long> protectedPids = new HashSet<>(WinswProcesses.ancestorPids(self));
        protectedPids.add(self.pid());

        // The list is collected before any termination, so the count is the number of roots found,
        // whether or not each kill succeeded.
        List<ProcessHandle> orphans = allProcesses.get()
                .filter(ProcessHandle::isAlive)
                .filter(process -> !protectedPids.contains(process.pid()))
                .filter(this::isOrphan)
                .toList();

        orphans.forEach(this::terminateTree);
        return orphans.size();
    }

    /**
     * A process is an orphan root when it runs from the installation
     * directory and is either the service executable or a Java process whose
     * parent is gone.
     */
    private boolean isOrphan(ProcessHandle process) {
        // Compares the raw command suffix only. The path is resolved below.
        boolean candidate = process.info().command()
                .map(command -> command.toLowerCase(Locale.ROOT))
                .filter(command -> CANDIDATE_FILE_NAMES.stream().anyMatch(command::endsWith))
                .isPresent();
        if (!candidate) {
            // cheap pre-check before resolving the command path
            return false;
        }
        Path serviceExecutable = installDir.resolve(WinswProcesses.SERVICE_EXECUTABLE);
        // The service executable counts only at its exact path in the install directory. java.exe
        // and javaw.exe count only when parentOf finds no real parent (gone, or a reused PID), so
        // a Java child of a live process is left to its tree.
        return WinswProcesses.commandPath(process)
                .filter(command -> command.startsWith(installDir))
                .map(command -> command.equals(serviceExecutable)
                        || WinswProcesses.hasFileName(command, JAVA_EXECUTABLE, JAVAW_EXECUTABLE)
                        && WinswProcesses.parentOf(process).isEmpty())
                .orElse(false);
    }

    private void terminateTree(ProcessHandle root) {
        // The tree is captured before any kill, so the logged descendant count and the kill list
        // match.
        List<ProcessHandle> tree = Stream.concat(Stream.of(root), root.descendants()).toList();
        log.warn("Terminating orphaned process tree of a previous service instance: {} (PID {}) with {} descendant(s)",
                root.info().command().orElse("<unknown>"), root.pid(), tree.size() - 1);
        for (ProcessHandle process : tree) {
            if (process.isAlive() && !process.destroyForcibly()) {
                log.warn("Could not terminate orphaned process PID {}", process.pid());
            }
        }
        // Waits up to 10 s per process, in tree order, and stops at the first interrupt.
        for (ProcessHandle process : tree) {
            if (!awaitExit(process)) {
                return;
            }
        }
    }

    /**
     * @return {@code false}, if the waiting has been interrupted
     */
    private boolean awaitExit(ProcessHandle process) {
        try {
            process.onExit().get(TERMINATION_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            log.warn("Orphaned process PID {} did not exit within {}s", process.pid(), TERMINATION_TIMEOUT.toSeconds());
        } catch (ExecutionException e) {
            log.debug("Waiting for orphaned process PID {} failed: {}", process.pid(), e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        return true;
    }
}
