package de.torrono.blineserver.service.winsw;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

/**
 * Migrates the WinSW configuration of existing installations from time-based
 * to size-based log rolling.
 */
@Slf4j
public final class WinswConfigMigrator {

    /**
     * Also the block WindowsServiceInstaller writes for new installs. The indentation fits its
     * position inside the service element.
     */
    public static final String LOG_BLOCK = """
            <log mode="roll-by-size">
                  <sizeThreshold>10240</sizeThreshold>
                  <keepFiles>8</keepFiles>
                </log>""";

    /**
     * Matches the first log element, either self-closing or with a body. DOTALL lets the body span
     * lines, and the lazy ".*?" stops at the first closing tag.
     */
    private static final Pattern LOG_ELEMENT = Pattern.compile("<log\\b[^>]*?(?:/>|>.*?</log>)", Pattern.DOTALL);
    private static final Pattern TIME_BASED_ROLLING =
            Pattern.compile("roll-by-size-time|roll-by-time|autoRollAtTime");

    private WinswConfigMigrator() {
    }

    /**
     * WinSW takes its configuration next to its own executable, using the
     * file name of the executable.
     */
    public static Path configFileFor(Path winswExecutable) {
        String fileName = winswExecutable.getFileName().toString();
        int extension = fileName.lastIndexOf('.');
        // "extension > 0" keeps a name with only a leading dot whole. For example, "MyService.exe"
        // gives "MyService.xml".
        String baseName = extension > 0 ? fileName.substring(0, extension) : fileName;
        return winswExecutable.resolveSibling(baseName + ".xml");
    }

    /**
     * @return {@code true}, if the configuration has been rewritten, taking
     * effect with the next service restart
     */
    public static boolean migrate(Path configFile) {
        if (!Files.isRegularFile(configFile)) {
            log.warn("WinSW configuration not found at {}, skipping log configuration check", configFile);
            return false;
        }
        try {
            String xml = Files.readString(configFile);
            Matcher logElement = LOG_ELEMENT.matcher(xml);
            // Only the first log element is checked. A size-based block is left alone, so repeated
            // runs change nothing.
            if (!logElement.find() || !TIME_BASED_ROLLING.matcher(logElement.group()).find()) {
                // no log element or no time-based rolling
                return false;
            }

            String migrated = xml.substring(0, logElement.start())
                    + LOG_BLOCK
                    + xml.substring(logElement.end());
            // Writing to a temp file and moving it atomically means WinSW never reads a
            // half-written config. If the move fails, the original stays and the .tmp file
            // remains.
            Path tempFile = configFile.resolveSibling(configFile.getFileName() + ".tmp");
            Files.writeString(tempFile, migrated);
            Files.move(tempFile, configFile,
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            log.info("Switched WinSW log rolling in {} from time-based to size-based, effective with the next service restart", configFile);
            return true;
        } catch (IOException e) {
            log.warn("Could not migrate WinSW log configuration in {}: {}", configFile, e.getMessage());
            return false;
        }
    }
}
