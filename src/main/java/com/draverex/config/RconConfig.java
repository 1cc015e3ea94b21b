/*
 * Turns config.properties into typed, immutable settings for the RCON server. load writes the
 * default text plus a random password when the file is missing. It then reads the file into a
 * Properties that falls back to the parsed DEFAULT_TEXT, and the constructor parses each key
 * through parse. A key that is absent falls through to DEFAULTS, and a value that does not parse
 * is logged and replaced by its default. Every field is final and set at construction, so a
 * changed file takes effect only through a new load.
 */
package com.draverex.config;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * The plugin's settings, read from config.properties in its data directory.
 */
public final class RconConfig {

    private static final String FILE_NAME = "config.properties";

    /** Written as the default file, with a random password added, and used for missing or bad values. */
    private static final String DEFAULT_TEXT = """
            enabled=true
            host=0.0.0.0
            port=25575
            max-clients=5
            response-delay-ms=0
            # Comma-separated client addresses; empty lets any address in.
            allowed-ips=
            """;
    /**
     * Parsed once from DEFAULT_TEXT, and every Properties built by load chains to it. password is
     * not in that text, so it has no entry here.
     */
    private static final Properties DEFAULTS = new Properties();

    static {
        try {
            DEFAULTS.load(new StringReader(DEFAULT_TEXT));
        } catch (IOException e) {
            // Properties.load declares IOException, and wrapping it lets the static initializer
            // compile.
            throw new UncheckedIOException(e);
        }
    }

    private final Properties properties;
    private final Logger logger;

    private final boolean enabled;
    private final String host;
    private final int port;
    private final String password;
    private final int maxClients;
    private final long responseDelayMs;
    private final Set<String> allowedIps;

    private RconConfig(Properties properties, Logger logger) {
        this.properties = properties;
        this.logger = logger;
        // Only true or false, in any case, is accepted. Anything else, such as maybe, throws, so
        // parse falls back to the default true instead of quietly reading it as false.
        this.enabled = parse("enabled", value -> switch (value.toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            default -> throw new IllegalArgumentException(value);
        });
        this.host = parse("host", Function.identity());
        this.port = parse("port", Integer::parseInt);
        // A file without a password gets a random one that no client knows.
        this.password = properties.getProperty("password", randomPassword());
        this.maxClients = parse("max-clients", Integer::parseInt);
        this.responseDelayMs = parse("response-delay-ms", Long::parseLong);
        this.allowedIps = Arrays.stream(parse("allowed-ips", Function.identity()).split(","))
                .map(String::trim)
                .filter(ip -> !ip.isEmpty())
                .collect(Collectors.toSet());
    }

    /**
     * Reads the config from the data directory, writing the default file first when there is none.
     */
    public static RconConfig load(Path dataDirectory, Logger logger) {
        Path file = dataDirectory.resolve(FILE_NAME);
        // The defaults are a fallback rather than a copy, so keys the file omits are looked up in
        // DEFAULTS.
        Properties properties = new Properties(DEFAULTS);
        try {
            if (Files.notExists(file)) {
                Files.createDirectories(dataDirectory);
                // The password is appended outside DEFAULT_TEXT, so each new file gets its own,
                // and later loads read that same value back.
                Files.writeString(file, DEFAULT_TEXT + "password=" + randomPassword() + "\n");
                logger.info("Wrote the default RCON config to {}", file);
            }
            try (Reader reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            }
        } catch (IOException e) {
            // A failure here still yields a config: properties keeps whatever was loaded before
            // the error, with DEFAULTS behind it, and the password becomes a fresh random value.
            logger.error("Could not read the RCON config {}, using the defaults: {}", file, e.toString());
        }
        return new RconConfig(properties, logger);
    }

    private <T> T parse(String key, Function<String, T> parser) {
        // Because of the DEFAULTS fallback, a key listed in DEFAULT_TEXT never gives null here. A
        // present but empty value, as in max-clients=, trims to "".
        String value = properties.getProperty(key).trim();
        try {
            return parser.apply(value);
        } catch (IllegalArgumentException e) {
            logger.warn("Invalid value '{}' for {} in {}, using the default {}",
                    value, key, FILE_NAME, DEFAULTS.getProperty(key));
            return parser.apply(DEFAULTS.getProperty(key));
        }
    }

    private static String randomPassword() {
        // Gives the 32 hex digits of a random UUID without its dashes.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getPassword() {
        return password;
    }

    public int getMaxClients() {
        return maxClients;
    }

    public long getResponseDelayMs() {
        return responseDelayMs;
    }

    /**
     * Returns whether a client from this address may connect: any address when allowed-ips is empty.
     */
    public boolean isAddressAllowed(String ip) {
        // Matching compares the address text exactly, with no ranges or masks.
        return allowedIps.isEmpty() || allowedIps.contains(ip);
    }
}
