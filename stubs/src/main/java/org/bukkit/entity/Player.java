// Stand-in for the Bukkit API of a Minecraft server.
package org.bukkit.entity;

import java.io.PrintStream;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

/** A player: what they are told prints as "[NAME] message". */
public class Player implements CommandSender, OfflinePlayer {
    private final String name;
    private final UUID id;
    private final PrintStream out;
    private boolean op;

    public Player(String name, UUID id, PrintStream out) {
        this.name = name;
        this.id = id;
        this.out = out;
    }

    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public void sendMessage(String message) {
        out.println("[" + name + "] " + message);
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** Every permission here defaults to op, as refplugin.admincheck does in plugin.yml. */
    @Override
    public boolean hasPermission(String permission) {
        return op;
    }
}
