package de.torrono.blineserver.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.extern.slf4j.Slf4j;

/**
 * Reads "key=value" lines from a configuration file.
 */
@Slf4j
public final class KeyValueConfigParser {

    private KeyValueConfigParser() {
    }

    /**
     * @return the trimmed value of the first line with the given key, or {@code null} if the file
     * cannot be read or holds no such key
     */
    public static String readKey(Path file, String key) {
        try {
            for (String line : Files.readAllLines(file)) {
                int separator = line.indexOf('=');
                if (separator > 0 && line.substring(0, separator).trim().equals(key)) {
                    return line.substring(separator + 1).trim();
                }
            }
        } catch (IOException e) {
            log.debug("Could not read {}: {}", file, e.getMessage());
        }
        return null;
    }
}
