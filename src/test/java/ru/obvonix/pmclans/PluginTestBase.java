package ru.obvonix.pmclans;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;
import standin.StandInServer;

/** Loads PmClans from plugin.yml in the stand-in server on a temporary data folder, as the server would. */
abstract class PluginTestBase {
    @TempDir
    Path dataFolder;
    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    StandInServer server;
    PmClans plugin;
    Console console;

    @BeforeEach
    void startServer() throws Exception {
        server = new StandInServer(new PrintStream(output, true, StandardCharsets.UTF_8));
        plugin = (PmClans) server.load(dataFolder.toFile());
        console = new Console(server);
    }

    @AfterEach
    void stopServer() {
        server.disable();
    }

    /** Console lines, as a person types them: "Alice /clan create Wolves". */
    void run(String... lines) {
        for (String line : lines) {
            console.execute(line);
        }
    }

    void restart() throws Exception {
        plugin = (PmClans) server.restart();
    }

    /** Alice leads Wolves and Bob is its member; both are online and nothing they saw is kept. */
    void wolves() {
        run("join Alice", "join Bob", "money Alice 1000", "Alice /clan create Wolves", "Alice /clan invite Bob", "Bob /clan accept");
        take("Alice");
        take("Bob");
    }

    /** What the player saw since the last take. */
    List<String> take(String player) {
        List<String> seen = new ArrayList<>(server.getPlayer(player).getReceived());
        server.getPlayer(player).getReceived().clear();
        return seen;
    }

    /** What the console printed since the last call: log lines and "[console] text". */
    List<String> consoleLines() {
        List<String> lines = output.toString(StandardCharsets.UTF_8).lines().toList();
        output.reset();
        return lines;
    }

    /** data.yml as it stands on disk. */
    FileConfiguration data() {
        return YamlConfiguration.loadConfiguration(new File(dataFolder.toFile(), "data.yml"));
    }

    static void assertSaw(List<String> seen, String text) {
        assertTrue(seen.stream().anyMatch(line -> line.contains(text)), "expected \"" + text + "\" in " + seen);
    }

    static void assertNotSaw(List<String> seen, String text) {
        assertFalse(seen.stream().anyMatch(line -> line.contains(text)), "did not expect \"" + text + "\" in " + seen);
    }
}
