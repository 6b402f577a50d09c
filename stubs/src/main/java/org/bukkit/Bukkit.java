// Stand-in for the Bukkit API of a Minecraft server.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public final class Bukkit {
    static StandInServer server;

    private Bukkit() {
    }

    /** The stand-in server is its own plugin manager. */
    public static StandInServer getPluginManager() {
        return server;
    }

    /** The online player of that name, letter case ignored, else null. */
    public static Player getPlayer(String name) {
        return server.online.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public static Player getPlayer(UUID id) {
        return server.online.get(id);
    }

    /** Every player who has joined since the server started. */
    public static OfflinePlayer[] getOfflinePlayers() {
        return server.joined.values().toArray(new OfflinePlayer[0]);
    }
}
