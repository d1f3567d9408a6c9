/*
 * Installs or removes a Windows service by copying winsw.exe under the service name, writing a
 * WinSW XML file next to the copy and running the copy with "install", "stop" or "uninstall". Both
 * entry points read the service name from the key "SerivceName" in BLineServer/BLine.cfg under the
 * base directory and check it before any file is touched. Each path through install and uninstall
 * ends in System.exit, with 1 for a local failure or the wrapper's own exit code otherwise.
 * getBaseDirectory picks the base directory from a system property, then the running
 * blineserver.exe, then user.dir.
 */
package de.torrono.blineserver.service;

import de.torrono.blineserver.service.winsw.WinswConfigMigrator;
import de.torrono.blineserver.util.KeyValueConfigParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class WindowsServiceInstaller {

    /**
     * When this property is set and not blank, getBaseDirectory returns it as is and skips process
     * inspection.
     */
    private static final String INSTALL_DIR_PROPERTY = "blineserver.install.dir";

    private WindowsServiceInstaller() {
    }

    /**
     * Steps run in a fixed order: copy the wrapper, write its XML, then register. Registering
     * needs both files, because the wrapper reads the XML that shares its base name. For a name
     * "Foo", this yields BLineServer/Foo.exe and BLineServer/Foo.xml.
     */
    public static void install() {
        String serviceName = readServiceName();
        if (serviceName == null || serviceName.isBlank()) {
            log.error("Service name (SerivceName) not found or empty in BLine.cfg");
            System.exit(1);
        }
        // Rejecting "..", "/" and "\" keeps serviceName + ".exe" and ".xml" resolved directly
        // inside BLineServer.
        if (serviceName.contains("..") || serviceName.contains("/") || serviceName.contains("\\")) {
            log.error("Invalid service name '{}': must not contain path separators or traversal sequences", serviceName);
            System.exit(1);
        }

        Path baseDir = getBaseDirectory();
        Path serverDir = baseDir.resolve("BLineServer");
        Path winswTemplate = serverDir.resolve("winsw.exe");
        Path serviceExe = serverDir.resolve(serviceName + ".exe");
        Path configFile = serverDir.resolve(serviceName + ".xml");
        Path logsDir = baseDir.resolve("logs");
        // The application executable sits in the base directory, one level above the wrapper. The
        // XML refers to it by a path relative to BLineServer.
        Path appExe = baseDir.resolve("BLine_Service.exe");

        // Copy winsw.exe to service exe name
        if (!winswTemplate.toFile().exists()) {
            log.error("winsw.exe not found at: {}", winswTemplate);
            System.exit(1);
        }
        try {
            // REPLACE_EXISTING lets a repeated install overwrite an earlier copy.
            Files.copy(winswTemplate, serviceExe, StandardCopyOption.REPLACE_EXISTING);
            log.info("Copied winsw.exe to: {}", serviceExe);
        } catch (IOException e) {
            log.error("Failed to copy winsw.exe to {}: {}", serviceExe, e.getMessage(), e);
            System.exit(1);
        }

        // Generate WinSW XML
        try {
            generateWinswXml(configFile, serviceName, baseDir, appExe, logsDir);
            log.info("Generated WinSW config at: {}", configFile);
        } catch (IOException e) {
            log.error("Failed to generate WinSW config: {}", e.getMessage(), e);
            System.exit(1);
        }

        // Register the service and report the result
        int exitCode = runProcess(serviceExe.toString(), "install");
        if (exitCode == 0) {
            log.info("Windows Service '{}' installed successfully", serviceName);
        } else {
            log.error("WinSW install failed with exit code: {}", exitCode);
        }
        // The wrapper's exit code becomes the JVM's exit code. It is 1 as well when runProcess
        // could not start or finish the wrapper.
        System.exit(exitCode);
    }

    public static void uninstall() {
        String serviceName = readServiceName();
        if (serviceName == null || serviceName.isBlank()) {
            log.error("Service name (SerivceName) not found or empty in BLine.cfg");
            System.exit(1);
        }
        if (serviceName.contains("..") || serviceName.contains("/") || serviceName.contains("\\")) {
            log.error("Invalid service name '{}': must not contain path separators or traversal sequences", serviceName);
            System.exit(1);
        }

        Path serverDir = getBaseDirectory().resolve("BLineServer");
        Path serviceExe = serverDir.resolve(serviceName + ".exe");
        Path configFile = serverDir.resolve(serviceName + ".xml");

        // The wrapper copy is needed to run stop and uninstall, so uninstall ends here with 1 if
        // it is absent.
        if (!serviceExe.toFile().exists()) {
            log.error("{} not found at: {}", serviceName + ".exe", serviceExe);
            System.exit(1);
        }

        // Stop the service (best-effort, result ignored)
        runProcess(serviceExe.toString(), "stop");

        int exitCode = runProcess(serviceExe.toString(), "uninstall");
        if (exitCode == 0) {
            log.info("Windows Service '{}' uninstalled successfully", serviceName);
            try {
                // The XML is deleted before the executable. If deleting the XML fails, the
                // executable is kept, because both share one try block, and only a warning is
                // logged.
                Files.delete(configFile);
                Files.delete(serviceExe);
            } catch (IOException e) {
                log.warn("Failed to clean up service files for '{}': {}", serviceName, e.getMessage());
            }
        } else {
            log.error("WinSW uninstall failed with exit code: {}", exitCode);
        }
        System.exit(exitCode);
    }

    private static String readServiceName() {
        Path configFile = resolveConfigFilePath();
        // Callers treat a null or blank result as a missing name.
        return KeyValueConfigParser.readKey(configFile, "SerivceName");
    }

    private static Path resolveConfigFilePath() {
        return getBaseDirectory().resolve("BLineServer").resolve("BLine.cfg");
    }

    private static void generateWinswXml(Path configFile, String id, Path workingDirectory, Path appExe, Path logsDir) throws IOException {
        Path configDir = configFile.getParent();
        // With BLineServer at C:/app/BLineServer and the application at C:/app/BLine_Service.exe,
        // this gives "../BLine_Service.exe", written as %BASE%/../BLine_Service.exe.
        String relativeAppExe = configDir.relativize(appExe).toString().replace("\\", "/");
        String absoluteLogsDir = logsDir.toAbsolutePath().toString().replace("\\", "/");
        // The log block is WinswConfigMigrator.LOG_BLOCK. Its size-based mode is not matched by
        // the migrator, so new installs are never rewritten.
        // "%%" yields a literal "%BASE%" after formatted(). The arguments fill id, name, working
        // directory, executable, log path and log block, in that order.
        String xml = """
                <service>
                    <id>%s</id>
                    <name>%s</name>
                    <workingdirectory>%s</workingdirectory>
                    <description>BLine Server Manager</description>
                    <executable>%%BASE%%/%s</executable>
                    <logpath>%s</logpath>
                    %s
                    <stoptimeout>60 sec</stoptimeout>
                    <startmode>Automatic</startmode>
                    <onfailure action="restart" delay="10 sec"/>
                    <onfailure action="restart" delay="30 sec"/>
                    <onfailure action="restart" delay="60 sec"/>
                    <resetfailure>1 hour</resetfailure>
                </service>
                """.formatted(id, id, workingDirectory.toString().replace("\\", "/"), relativeAppExe, absoluteLogsDir,
                        WinswConfigMigrator.LOG_BLOCK);
        // The logs directory is created before the XML is written. BLineServer already exists,
        // since winsw.exe was found there.
        Files.createDirectories(logsDir);
        Files.writeString(configFile, xml);
    }

    /**
     * getBaseDirectory reads this static field on each call, so replacing it changes how the
     * running command is detected.
     */
    static Supplier<Optional<String>> commandSupplier = () -> ProcessHandle.current().info().command();

    /**
     * Examples: property "D:/svc" returns D:/svc. Otherwise, the command C:/app/BLineServer.exe
     * returns C:/app, since the name is matched without regard to case. Any other command, such as
     * java.exe, falls back to user.dir.
     */
    static Path getBaseDirectory() {
        String explicitDir = System.getProperty(INSTALL_DIR_PROPERTY);
        if (explicitDir != null && !explicitDir.isBlank()) {
            return Path.of(explicitDir);
        }
        Optional<String> cmd = commandSupplier.get();
        if (cmd.isPresent()) {
            Path cmdPath = Path.of(cmd.get());
            if (cmdPath.getFileName().toString().equalsIgnoreCase("blineserver.exe")) {
                return cmdPath.getParent();
            }
        }
        return Path.of(System.getProperty("user.dir"));
    }

    /**
     * Stderr is merged into stdout, and every line is logged. The output is read to its end before
     * waitFor, so the child is not left blocked on a full pipe. On IOException or interruption it
     * returns 1, and an interruption also sets the thread's interrupt flag again.
     */
    private static int runProcess(String... command) {
        try {
            Process process = new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .start();
            try (var reader = process.inputReader()) {
                reader.lines().forEach(log::info);
            }
            return process.waitFor();
        } catch (IOException | InterruptedException e) {
            log.error("Failed to run process {}: {}", command[0], e.getMessage(), e);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return 1;
        }
    }
}
