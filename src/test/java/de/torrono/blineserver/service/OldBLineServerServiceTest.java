/*
 * Checks that stopAllServers ends both a shell this test JVM started and the sleep process under
 * it.
 */
package de.torrono.blineserver.service;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import org.junit.jupiter.api.Test;

class OldBLineServerServiceTest {

    @Test
    void stopAllServersEndsTheProcessTreesOfItsChildren() throws Exception {
        Process server = new ProcessBuilder("sh", "-c", "sleep 60; true").start();
        // The trailing "; true" makes sh fork sleep instead of replacing itself with it; waiting
        // for that child ensures the snapshot includes the grandchild.
        while (server.children().findAny().isEmpty()) {
            Thread.sleep(20);
        }
        List<ProcessHandle> tree = server.descendants().toList();

        new OldBLineServerService().stopAllServers();

        assertThat(server.isAlive()).isFalse();
        assertThat(tree).noneMatch(ProcessHandle::isAlive);
    }
}
