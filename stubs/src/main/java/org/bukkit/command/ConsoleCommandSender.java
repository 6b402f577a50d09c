// Stand-in for the Bukkit API of a Minecraft server.
package org.bukkit.command;

import java.io.PrintStream;

/** The server console: what it is told prints as it comes, and it has every permission. */
public class ConsoleCommandSender implements CommandSender {
    private final PrintStream out;

    public ConsoleCommandSender(PrintStream out) {
        this.out = out;
    }

    @Override
    public void sendMessage(String message) {
        out.println(message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }
}
