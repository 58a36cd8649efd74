/* Stand-in for the server API member of the same name: only what PmClans and the stand-in host call. */
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
