/*
 * Runs install and uninstall end to end against a temporary base directory. layOut builds
 * BLineServer/ with BLine.cfg and a scripted winsw.exe. run launches the application's main in a
 * child JVM with that base as blineserver.install.dir. Each test then checks the exit code, the
 * captured output, the files left behind and the calls file the script appends to. layOut empties
 * the calls file, so each test sees only its own winsw invocations.
 */
package de.torrono.blineserver.service;

import static org.assertj.core.api.Assertions.assertThat;

import de.torrono.blineserver.BLineServerApplication;
import de.torrono.blineserver.service.winsw.WinswConfigMigrator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Runs install and uninstall through the application's main in a child JVM, since both end the JVM.
 */
class WindowsServiceInstallerTest {

    @TempDir
    Path base;

    @Test
    void installCopiesWinswWritesItsConfigAndRegistersTheService() throws Exception {
        layOut("SerivceName=Svc", 0);

        assertThat(run("install")).isZero();

        Path xml = base.resolve("BLineServer/Svc.xml");
        assertThat(base.resolve("BLineServer/Svc.exe")).exists();
        assertThat(base.resolve("logs")).isDirectory();
        // %BASE% stays literal in the XML, while the working directory is written as the absolute
        // base path.
        assertThat(Files.readString(xml)).contains("<id>Svc</id>", "<executable>%BASE%/../BLine_Service.exe</executable>",
                "<workingdirectory>" + base + "</workingdirectory>", WinswConfigMigrator.LOG_BLOCK);
        // A false result shows that the freshly written config already has the size-based log
        // block, so the migrator would not rewrite it later.
        assertThat(WinswConfigMigrator.migrate(xml)).isFalse();
        assertThat(calls()).isEqualTo("install\n");
    }

    @Test
    void uninstallStopsAndRemovesTheServiceFilesOnlyOnSuccess() throws Exception {
        // A winsw that exits 4 must make uninstall end the JVM with 4 and keep Svc.xml; only the
        // later successful round deletes the service files.
        layOut("SerivceName=Svc", 4);
        installService();

        assertThat(run("uninstall")).isEqualTo(4);
        assertThat(base.resolve("BLineServer/Svc.xml")).exists();

        writeWinsw(0);
        // installService runs again after writeWinsw(0) so that Svc.exe, being a copy, also exits
        // with 0.
        installService();
        assertThat(run("uninstall")).isZero();
        // Both rounds issue stop and then uninstall, so a stop that exits nonzero does not prevent
        // the uninstall call.
        assertThat(calls()).isEqualTo("stop\nuninstall\nstop\nuninstall\n");
        assertThat(base.resolve("BLineServer/Svc.xml")).doesNotExist();
        assertThat(base.resolve("BLineServer/Svc.exe")).doesNotExist();
    }

    /**
     * CsvSource turns an empty unquoted first column into null, so the first case has no BLine.cfg
     * at all; the second case has the key with an empty value. Both must fail with the same
     * message.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "           | true  | not found or empty",
        "SerivceName= | true  | not found or empty",
        "SerivceName=../Svc | true | Invalid service name",
        "SerivceName=Svc | false | winsw.exe not found"})
    void installRefusesAnIncompleteSetup(String config, boolean winsw, String message) throws Exception {
        layOut(config, 0);
        if (!winsw) {
            Files.delete(base.resolve("BLineServer/winsw.exe"));
        }
        // Every refusal ends the JVM with 1 before winsw is invoked even once.
        assertThat(run("install")).isEqualTo(1);
        assertThat(Files.readString(base.resolve("output"))).contains(message);
        assertThat(calls()).isEmpty();
    }

    private void layOut(String config, int winswExitCode) throws IOException {
        Files.createDirectories(base.resolve("BLineServer"));
        if (config != null) {
            Files.writeString(base.resolve("BLineServer/BLine.cfg"), config + "\n");
        }
        Files.writeString(base.resolve("calls"), "");
        writeWinsw(winswExitCode);
    }

    /** A winsw.exe that records its argument and exits with the given code. */
    private void writeWinsw(int exitCode) throws IOException {
        Path winsw = base.resolve("BLineServer/winsw.exe");
        // The calls path is single-quoted so that a temp directory containing spaces still works,
        // and >> appends so the calls of successive invocations accumulate.
        Files.writeString(winsw, "#!/bin/sh\necho \"$1\" >> '%s'\nexit %d\n".formatted(base.resolve("calls"), exitCode));
        Files.setPosixFilePermissions(winsw, PosixFilePermissions.fromString("rwxr-xr-x"));
    }

    private void installService() throws IOException {
        Files.copy(base.resolve("BLineServer/winsw.exe"), base.resolve("BLineServer/Svc.exe"), StandardCopyOption.REPLACE_EXISTING);
        Files.writeString(base.resolve("BLineServer/Svc.xml"), "<service/>");
    }

    private String calls() throws IOException {
        return Files.readString(base.resolve("calls"));
    }

    private int run(String command) throws Exception {
        // The child reuses the running JVM's java binary and class path, and its stdout and stderr
        // are merged into base/output for the message assertions.
        Process process = new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(),
                "-cp", System.getProperty("java.class.path"),
                "-Dblineserver.install.dir=" + base, BLineServerApplication.class.getName(), command)
                .redirectErrorStream(true)
                .redirectOutput(base.resolve("output").toFile())
                .start();
        // A main that started the server instead of ending the JVM would never return; the bounded
        // wait turns that case into a failure instead of a hang.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError(command + " did not end the JVM");
        }
        return process.exitValue();
    }
}
