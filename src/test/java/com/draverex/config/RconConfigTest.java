/*
 * Checks RconConfig.load against files in a JUnit temporary directory. A first load into a missing
 * directory writes a default file that reads back the same, values that fail to parse fall back to
 * their defaults, and allowed-ips limits which addresses get in. Each test writes its own file, so
 * it sees only its own text plus the defaults.
 */
package com.draverex.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RconConfigTest {

    private static final Logger LOGGER = LoggerFactory.getLogger(RconConfigTest.class);

    @TempDir
    Path temp;

    private RconConfig load(String text) throws IOException {
        Files.writeString(temp.resolve("config.properties"), text);
        return RconConfig.load(temp, LOGGER);
    }

    @Test
    void firstLoadWritesDefaultsThatReadBack() {
        // This subdirectory does not exist yet, so load has to create it and write the default
        // file.
        Path directory = temp.resolve("new");
        RconConfig first = RconConfig.load(directory, LOGGER);
        RconConfig again = RconConfig.load(directory, LOGGER);
        assertTrue(again.isEnabled());
        assertEquals("0.0.0.0", again.getHost());
        assertEquals(25575, again.getPort());
        assertEquals(5, again.getMaxClients());
        assertEquals(0, again.getResponseDelayMs());
        assertTrue(again.isAddressAllowed("203.0.113.9"));
        assertFalse(first.getPassword().isBlank());
        // Equal passwords show that the random password was written to the file and read back, not
        // generated anew.
        assertEquals(first.getPassword(), again.getPassword());
    }

    @Test
    void valuesThatDoNotParseTakeTheirDefaults() throws IOException {
        // maybe fails the boolean switch, while abc and the empty max-clients fail parseInt, so
        // each takes its default.
        RconConfig config = load("enabled=maybe\nport=abc\nmax-clients=\n");
        assertTrue(config.isEnabled());
        assertEquals(25575, config.getPort());
        assertEquals(5, config.getMaxClients());
    }

    @Test
    void allowedIpsListsTheOnlyAddressesLetIn() throws IOException {
        RconConfig config = load("allowed-ips=127.0.0.1, 10.0.0.2\n");
        assertTrue(config.isAddressAllowed("127.0.0.1"));
        assertTrue(config.isAddressAllowed("10.0.0.2"));
        assertFalse(config.isAddressAllowed("10.0.0.3"));
    }
}
