/*
 * Sends chat from players in clan-chat mode only to the online members of their clan, and tells a
 * player in that mode who has no clan that they have none.
 */
package ru.obvonix.pmclans;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class ClanChatListener implements Listener {

    private final PmClans plugin;

    public ClanChatListener(PmClans plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        // Clan-chat mode is a shared set of player names kept by the plugin; players not in it
        // chat normally.
        boolean isInClanChat = PmClans.getClanChatMode().contains(player.getName());
        if (isInClanChat) {
            ClanManager clanManager = plugin.getClanManager();
            Clan playerClan = null;
            for (Clan clan : clanManager.getClans().values()) {
                if (clan.getMembers().contains(player.getName())) {
                    playerClan = clan;
                    break;
                }
            }
            if (playerClan != null) {
                String playerName = player.getName();
                String playerRole = plugin.getClanCommandExecutor().translateRole(playerClan.getRole(playerName));
                // The template's three %s slots take the translated role, the player name and the
                // message, in that order.
                String chatMessageTemplate = plugin.getConfig().getString("messages.clanChatPrefix", "&7[&6Клан&7] &e%s: &f%s >> &f%s");
                String chatMessage = String.format(chatMessageTemplate, playerRole, playerName, event.getMessage());
                // Cancelling keeps the message out of public chat. When no clan is found the event
                // is left as it is, so the message still goes to normal chat.
                event.setCancelled(true);
                for (String memberName : playerClan.getMembers()) {
                    Player member = plugin.getServer().getPlayer(memberName);
                    if (member != null && member.isOnline()) {
                        member.sendMessage(translateColorCodes(chatMessage));
                    }
                }
            } else {
                player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + plugin.getConfig().getString("messages.noClan")));
            }
        }
    }

    /**
     * Translates '&' codes first, then turns "&#RRGGBB" into the section-sign hex form, e.g.
     * "&#FF8800" → "§x§F§F§8§8§0§0". '#' is not a colour code, so the first pass leaves "&#" in
     * place.
     */
    private String translateColorCodes(String text) {
        text = ChatColor.translateAlternateColorCodes('&', text);
        // &#RRGGBB -> §x§R§R§G§G§B§B
        text = text.replaceAll("&#([0-9a-fA-F])([0-9a-fA-F])([0-9a-fA-F])([0-9a-fA-F])([0-9a-fA-F])([0-9a-fA-F])", "§x§$1§$2§$3§$4§$5§$6");
        return text;
    }
}
