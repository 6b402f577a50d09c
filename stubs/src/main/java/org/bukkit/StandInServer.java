// Stand-in for a Minecraft server: it loads one Bukkit plug-in and does the server's part for it.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Reads plugin.yml, creates its main class with plugins/NAME/ under the server folder as its data
 * folder (which, as on a server, it doesn't create), calls onEnable, then takes console lines:
 * "join NAME", "quit NAME", "op NAME", "NAME /COMMAND ARGS..." (a player types it), "/COMMAND
 * ARGS..." (the console does), "tab NAME /COMMAND ARGS..." and "stop".
 */
public class StandInServer {
    final Map<UUID, Player> online = new LinkedHashMap<>();
    final Map<UUID, Player> joined = new LinkedHashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final Map<String, Map<String, Object>> commands;
    private final JavaPlugin plugin;
    private final PrintStream out;

    @SuppressWarnings("unchecked")
    public StandInServer(File folder, PrintStream out) throws ReflectiveOperationException {
        this.out = out;
        Bukkit.server = this;
        Map<String, Object> description = new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        commands = (Map<String, Map<String, Object>>) description.get("commands");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(new File(folder, "plugins/" + description.get("name")));
        plugin.onEnable();
    }

    /** Starts in the working directory; the end of standard input stops it as "stop" does. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        do {
            line = in.readLine();
        } while (server.handle(line == null ? "stop" : line));
    }

    /** The plugin manager's part: each later event goes to the listener's @EventHandler methods that take it. */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        listeners.add(listener);
    }

    /** Handles one console line; false once the server has stopped. */
    public boolean handle(String line) throws ReflectiveOperationException {
        String[] words = line.split(" ", -1);
        switch (words[0]) {
            case "stop":
                plugin.onDisable();
                return false;
            case "join":
                // The same UUID at every start, as an offline-mode server makes it.
                UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + words[1]).getBytes(StandardCharsets.UTF_8));
                Player player = new Player(words[1], id, out);
                player.setOp(ops.contains(words[1].toLowerCase()));
                online.put(id, player);
                joined.put(id, player);
                PlayerJoinEvent event = new PlayerJoinEvent(player);
                for (Listener listener : listeners) {
                    for (Method method : listener.getClass().getMethods()) {
                        if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                            method.invoke(listener, event);
                        }
                    }
                }
                break;
            case "quit":
                online.values().remove(Bukkit.getPlayer(words[1]));
                break;
            case "op":
                ops.add(words[1].toLowerCase());
                online.values().forEach(p -> p.setOp(ops.contains(p.getName().toLowerCase())));
                break;
            case "tab":
                command(Arrays.copyOfRange(words, 1, words.length), true);
                break;
            default:
                command(words, false);
        }
        return true;
    }

    private void command(String[] words, boolean tab) {
        CommandSender sender = new ConsoleCommandSender(out);
        if (!words[0].startsWith("/")) {
            sender = Bukkit.getPlayer(words[0]);
            if (sender == null) {
                out.println(words[0] + " is not online.");
                return;
            }
            words = Arrays.copyOfRange(words, 1, words.length);
        }
        String label = words.length > 0 && words[0].startsWith("/") ? words[0].substring(1).toLowerCase() : "";
        String[] args = Arrays.copyOfRange(words, Math.min(1, words.length), words.length);
        Command command = new Command(label);
        if (!commands.containsKey(label)) {
            sender.sendMessage("Unknown command.");
        } else if (tab) {
            List<String> names = plugin.onTabComplete(sender, command, label, args);
            if (names == null) {
                String prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase();
                names = online.values().stream().map(Player::getName).filter(name -> name.toLowerCase().startsWith(prefix)).collect(Collectors.toList());
            }
            out.println(String.join(", ", names));
        } else if (!plugin.onCommand(sender, command, label, args)) {
            sender.sendMessage(String.valueOf(commands.get(label).get("usage")));
        }
    }
}
