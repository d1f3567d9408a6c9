package de.torrono.blineserver.util;

import java.nio.file.Path;

public final class PathHelper {

    private PathHelper() {
    }

    /**
     * The working directory of the application (user.dir), which the WinSW configuration sets to
     * the installation's base directory.
     */
    public static Path getCurrentDirectory() {
        return Path.of(System.getProperty("user.dir")).toAbsolutePath();
    }
}
