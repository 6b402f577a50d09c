package me.telteza.refplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.StandInServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives RefPlugin through the stand-in server's console lines, in a new server folder. */
class RefPluginTest {
    /**
     * JUnit makes a new empty folder for each test, so every test begins with no data file.
     */
    @TempDir
    File folder;
    /**
     * Kept across restarts, and each server prints into it through an autoflushing UTF-8 stream,
     * so the § colour marks decode intact.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private StandInServer server;

    private File playerData() {
        return new File(folder, "plugins/RefPlugin/playerdata.yml");
    }

    /** Starts the server in the folder, or starts it again, and types the lines. */
    private void start(String... lines) throws Exception {
        // Replacing the server never calls onDisable on the old plugin, so a restart without a
        // stop line stands for a crash.
        server = new StandInServer(folder, new PrintStream(out, true, StandardCharsets.UTF_8));
        type(lines);
    }

    /** Types the lines at the console and gives what was printed for them. */
    private String type(String... lines) throws Exception {
        out.reset();
        for (String line : lines) {
            server.handle(line);
        }
        // strip drops the newline that println adds, so a one-message reply equals its text
        // exactly.
        return out.toString(StandardCharsets.UTF_8).strip();
    }

    private String code(String name) throws Exception {
        // Removes the player prefix and yellow lead-in, so "[Alice] §eYour referral code: AB12CD"
        // gives "AB12CD"; any other reply comes back whole and fails the caller's checks.
        return type(name + " /referralcode").replace("[" + name + "] §eYour referral code: ", "");
    }

    @Test
    void startCopiesTheBundledDataFileIntoANewServer() throws Exception {
        start();
        String bundled = new String(getClass().getResourceAsStream("/playerdata.yml").readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(bundled, Files.readString(playerData().toPath()));
    }

    @Test
    void joinGivesACodeThatIsSavedAtOnceAndKeptOnReturn() throws Exception {
        start("join Alice");
        String code = code("Alice");
        // The second argument makes a failed match report the text that came back.
        assertTrue(code.matches("[A-Z0-9]{6}"), code);
        assertTrue(Files.readString(playerData().toPath()).contains(code));
        start("join Alice"); // after a crash: no stop
        assertEquals(code, code("Alice"));
    }

    @Test
    void consoleIsRefusedThePlayersCommands() throws Exception {
        start();
        for (String command : new String[] {"/referralcode", "/referralfuse ABCDEF", "/referralcheck"}) {
            assertEquals("§cThis command can only be used by players.", type(command));
        }
    }

    @Test
    void fuseGivesTheOwnerAPointAndRefusesEachWrongUse() throws Exception {
        start("join Alice", "join Bob", "join Carol");
        String code = code("Alice");
        // The code is typed in lower case and is still accepted.
        assertEquals("[Bob] §aYou used Alice's referral code.", type("Bob /referralfuse " + code.toLowerCase()));
        assertEquals("[Alice] §eYour referral points: 1", type("Alice /referralcheck"));
        assertEquals("[Bob] §eYour referral points: 0", type("Bob /referralcheck"));

        assertEquals("[Carol] §cUsage: /referralfuse <code>", type("Carol /referralfuse"));
        assertEquals("[Bob] §cYou have already used a referral code.", type("Bob /referralfuse " + code("Carol")));
        assertEquals("[Alice] §cYou cannot use your own referral code.", type("Alice /referralfuse " + code));
        assertEquals("[Carol] §cInvalid referral code.", type("Carol /referralfuse NOPE"));
        // The quit runs first, so Alice is offline when Carol types her code, and the code is then
        // refused.
        assertEquals("[Carol] §cInvalid referral code.", type("quit Alice", "Carol /referralfuse " + code));
        // Alice's point is still there when she joins again.
        assertEquals("[Alice] §eYour referral points: 1", type("join Alice", "Alice /referralcheck"));
    }

    @Test
    void adminCheckTellsTheConsoleAndOperatorsOnly() throws Exception {
        start("join Alice", "join Bob");
        type("Bob /referralfuse " + code("Alice"));
        // The console passes the permission check, and the lower-case name still finds Alice.
        assertEquals("§eAlice's referral points: 1", type("/referraladmincheck alice"));
        assertEquals("[Bob] §cYou don't have permission to use this command.", type("Bob /referraladmincheck Alice"));
        // op updates Bob while he is online, so he passes at once without rejoining.
        assertEquals("[Bob] §eAlice's referral points: 1", type("op Bob", "Bob /referraladmincheck Alice"));
        assertEquals("§cUsage: /referraladmincheck <player>", type("/referraladmincheck"));
        assertEquals("§cPlayer not found.", type("quit Alice", "/referraladmincheck Alice"));
    }

    @Test
    void stopSavesEverythingForTheNextStart() throws Exception {
        start("join Alice", "join Bob");
        String code = code("Alice");
        type("Bob /referralfuse " + code, "stop");
        start("join Alice", "join Bob");
        assertEquals(code, code("Alice"));
        assertEquals("[Alice] §eYour referral points: 1", type("Alice /referralcheck"));
        assertEquals("[Bob] §cYou have already used a referral code.", type("Bob /referralfuse " + code));

        // After a start and a stop, this hand-written file must still hold exactly these bytes.
        String unreadable = "players:\n  Alice: " + code + "\n";
        Files.writeString(playerData().toPath(), unreadable);
        start("join Bob", "stop");
        assertEquals(unreadable, Files.readString(playerData().toPath()));
    }

    @Test
    void tabCompletesOnlinePlayersNames() throws Exception {
        start("join Alice", "join Bob", "join Albert");
        // Names come in join order and the prefix matches ignoring case; Bob, who types it, is
        // left out.
        assertEquals("Alice, Albert", type("tab Bob /referraladmincheck al"));
    }
}
