package de.torrono.blineserver;

import de.torrono.blineserver.service.WindowsServiceInstaller;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the server. The first argument "install" or "uninstall" manages the Windows service
 * instead and ends the JVM; WinswStartupListener is registered in META-INF/spring.factories.
 */
@SpringBootApplication
public class BLineServerApplication {

    public static void main(String[] args) {
        String command = args.length > 0 ? args[0] : "";
        switch (command) {
            case "install" -> WindowsServiceInstaller.install();
            case "uninstall" -> WindowsServiceInstaller.uninstall();
            default -> SpringApplication.run(BLineServerApplication.class, args);
        }
    }
}
