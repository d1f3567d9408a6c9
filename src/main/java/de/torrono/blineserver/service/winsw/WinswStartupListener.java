package de.torrono.blineserver.service.winsw;

import de.torrono.blineserver.util.PathHelper;

import java.nio.file.Path;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.context.ApplicationListener;

/**
 * Startup tasks belonging to running under WinSW:
 * <ul>
 *   <li>terminating process trees orphaned by a previous run of the service,
 *   <li>switching the WinSW log rolling of installations from time-based to
 *   size-based rolling.
 * </ul>
 * Both tasks run only when the process runs under WinSW.
 */
@Slf4j
public class WinswStartupListener implements ApplicationListener<ApplicationEnvironmentPreparedEvent> {

    /**
     * Runs when the environment is prepared, before the application context is created, so a
     * previous instance is cleared before this one builds its beans.
     */
    @Override
    public void onApplicationEvent(ApplicationEnvironmentPreparedEvent event) {
        Path installDir = PathHelper.getCurrentDirectory();
        Optional<ProcessHandle> winsw = WinswProcesses.findWinswAncestor(ProcessHandle.current(), installDir);
        if (winsw.isEmpty()) {
            log.debug("Not running under WinSW, skipping service startup checks");
            return;
        }

        // Runs before the migration. A rewritten config takes effect only with the next service
        // restart.
        int terminated = new OrphanProcessCleaner(installDir).cleanUp();
        if (terminated > 0) {
            log.warn("Terminated {} orphaned process tree(s) of a previous service instance", terminated);
        }

        // The config is located next to the running wrapper's own executable, for example
        // BLineServer/MyService.exe gives BLineServer/MyService.xml.
        WinswProcesses.commandPath(winsw.get())
                .map(WinswConfigMigrator::configFileFor)
                .ifPresent(WinswConfigMigrator::migrate);
    }
}
