/*
 * Boots the full Spring context and checks that the WinSW parent watchdog is one of its beans, so
 * the test fails if startup fails or the bean is missing.
 */
package de.torrono.blineserver;

import static org.assertj.core.api.Assertions.assertThat;

import de.torrono.blineserver.service.winsw.WinswParentWatchdog;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

@SpringBootTest
class BLineServerApplicationTest {

    @Autowired
    private ApplicationContext context;

    @Test
    void contextStartsWithTheWatchdog() {
        assertThat(context.getBean(WinswParentWatchdog.class)).isNotNull();
    }
}
