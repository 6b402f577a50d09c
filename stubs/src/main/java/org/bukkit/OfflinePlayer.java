// Stand-in for the Bukkit API of a Minecraft server.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
}
