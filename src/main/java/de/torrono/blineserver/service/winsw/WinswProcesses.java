package de.torrono.blineserver.service.winsw;

import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Helpers for the process lineage under WinSW and direct launches.
 */
public final class WinswProcesses {

    public static final String WINSW_DIRECTORY = "BLineServer";
    public static final String SERVICE_EXECUTABLE = "BLine_Service.exe";
    /**
     * Bounds every parent walk, so a very deep chain ends after 16 steps.
     */
    private static final int MAX_ANCESTOR_DEPTH = 16;

    private WinswProcesses() {
    }

    /**
     * Finds the WinSW wrapper (in the service installation's WinSW directory)
     * between the current process and the process root.
     */
    public static Optional<ProcessHandle> findWinswAncestor(ProcessHandle self, Path installDir) {
        // Normalized the same way as commandPath, so the equality check below compares like with
        // like.
        Path winswDirectory = normalize(installDir.resolve(WINSW_DIRECTORY));
        ProcessHandle current = self;
        for (int depth = 0; depth < MAX_ANCESTOR_DEPTH; depth++) {
            Optional<ProcessHandle> parent = parentOf(current);
            if (parent.isEmpty()) {
                return Optional.empty();
            }
            current = parent.get();
            // Any .exe directly inside BLineServer counts, because the wrapper carries the service
            // name rather than a fixed file name.
            boolean isWinsw = commandPath(current)
                    .filter(command -> winswDirectory.equals(command.getParent()))
                    .filter(command -> hasExtension(command, ".exe"))
                    .isPresent();
            if (isWinsw) {
                return Optional.of(current);
            }
        }
        return Optional.empty();
    }

    /**
     * PIDs of the live parent chain of this process, up to a fixed depth.
     */
    public static Set<Long> ancestorPids(ProcessHandle self) {
        Set<Long> pids = new HashSet<>();
        ProcessHandle current = self;
        for (int depth = 0; depth < MAX_ANCESTOR_DEPTH; depth++) {
            Optional<ProcessHandle> parent = parentOf(current);
            // Stops at a PID already seen, so a cycle of reported parents cannot loop.
            if (parent.isEmpty() || !pids.add(parent.get().pid())) {
                break;
            }
            current = parent.get();
        }
        return pids;
    }

    /**
     * The parent of the child, if its start time does not exceed the child's
     * one. A parent started after the child holds a reused PID and is not the
     * real parent.
     */
    public static Optional<ProcessHandle> parentOf(ProcessHandle child) {
        Optional<Instant> childStart = child.info().startInstant();
        return child.parent().filter(parent -> {
            Optional<Instant> parentStart = parent.info().startInstant();
            // If either start time is unknown, the parent is kept. Equal start times also keep it.
            return childStart.isEmpty() || parentStart.isEmpty() || !parentStart.get().isAfter(childStart.get());
        });
    }

    /**
     * The normalized executable path of the process, if known.
     */
    public static Optional<Path> commandPath(ProcessHandle process) {
        return process.info().command()
                .flatMap(WinswProcesses::toPath)
                .map(WinswProcesses::normalize);
    }

    /**
     * Normalizes a path: absolute and resolved to the real path
     * ({@code toRealPath}), falling back to the absolute path on errors.
     */
    public static Path normalize(Path path) {
        // toRealPath needs an existing file. Otherwise, or if access is denied, the absolute
        // normalized path is returned.
        Path absolute = path.toAbsolutePath().normalize();
        try {
            return absolute.toRealPath();
        } catch (IOException | SecurityException e) {
            return absolute;
        }
    }

    /**
     * Compares the file name of the path case-insensitively with the given names.
     */
    static boolean hasFileName(Path path, String... fileNames) {
        Path fileName = path.getFileName();
        // getFileName is null for a root path, which never matches.
        return Objects.nonNull(fileName)
                && Arrays.stream(fileNames).anyMatch(fileName.toString()::equalsIgnoreCase);
    }

    static boolean hasExtension(Path path, String extension) {
        Path fileName = path.getFileName();
        return Objects.nonNull(fileName)
                && fileName.toString().toLowerCase(Locale.ROOT).endsWith(extension.toLowerCase(Locale.ROOT));
    }

    private static Optional<Path> toPath(String command) {
        try {
            return Optional.of(Path.of(command));
        } catch (InvalidPathException e) {
            return Optional.empty();
        }
    }
}
