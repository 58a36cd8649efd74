/* Stand-in for the server API member of the same name: only what PmClans and the stand-in host call. */
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, CommandSender, OfflinePlayer {
    String getName();

    /** Runs the command line, without its slash, as this player. */
    boolean performCommand(String command);

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
}
