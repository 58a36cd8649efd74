package ru.obvonix.pmclans;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandExecutor;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

public class ClanCommandExecutor implements CommandExecutor, Listener {
    private final PmClans plugin;

    // ------------------------------
    // Administration
    // ------------------------------
    private void handleAdminPromote(Player player, String targetPlayerName, String clanName) {
        ClanManager clanManager = plugin.getClanManager();
        Clan clan = clanManager.getClanByName(clanName);
        if (clan == null) {
            player.sendMessage(ChatColor.RED + "Клан с таким именем не найден.");
            return;
        }
        if (!clan.getMembers().contains(targetPlayerName)) {
            player.sendMessage(ChatColor.RED + "Игрок " + targetPlayerName + " не состоит в клане " + clanName + ".");
            return;
        }
        String currentRole = clan.getRole(targetPlayerName);
        String newRole;
        // Roles are compared case-insensitively, and promotion moves one step at a time: member to
        // moderator, then moderator to leader.
        switch (currentRole.toLowerCase()) {
            case "member":
                newRole = "moderator";
                break;
            case "moderator":
                newRole = "leader";
                break;
            // Any other role, leader or unrecognized, is refused here with the already-leader
            // message and nothing is saved.
            default:
                player.sendMessage(ChatColor.RED + "Игрок уже является лидером и не может быть повышен.");
                return;
        }
        clan.addMember(targetPlayerName, newRole);
        // The clans are saved right after the change, before the admin is told it succeeded.
        clanManager.saveClansToFile();
        player.sendMessage(ChatColor.GREEN + "Игрок " + targetPlayerName + " повышен до " + newRole + " в клане " + clanName + ".");
    }

    /**
     * Demotion drops any non-member role, leader included, straight to member rather than one step
     * down.
     */
    private void handleAdminDemote(Player player, String targetPlayerName, String clanName) {
        ClanManager clanManager = plugin.getClanManager();
        Clan clan = clanManager.getClanByName(clanName);
        if (clan == null) {
            player.sendMessage(ChatColor.RED + "Клан с таким именем не найден.");
            return;
        }
        if (!clan.getMembers().contains(targetPlayerName)) {
            player.sendMessage(ChatColor.RED + "Игрок " + targetPlayerName + " не состоит в клане " + clanName + ".");
            return;
        }
        String currentRole = clan.getRole(targetPlayerName);
        if (currentRole.equalsIgnoreCase("member")) {
            player.sendMessage(ChatColor.RED + "Игрок уже является обычным участником и не может быть понижен.");
            return;
        }
        clan.addMember(targetPlayerName, "member");
        clanManager.saveClansToFile();
        player.sendMessage(ChatColor.GREEN + "Игрок " + targetPlayerName + " понижен до участника в клане " + clanName + ".");
    }

    /**
     * Kick checks only membership, not role, so a leader can be removed as well.
     */
    private void handleAdminKick(Player player, String targetPlayerName, String clanName) {
        ClanManager clanManager = plugin.getClanManager();
        Clan clan = clanManager.getClanByName(clanName);
        if (clan == null) {
            player.sendMessage(ChatColor.RED + "Клан с таким именем не найден.");
            return;
        }
        if (!clan.getMembers().contains(targetPlayerName)) {
            player.sendMessage(ChatColor.RED + "Игрок " + targetPlayerName + " не состоит в клане " + clanName + ".");
            return;
        }
        clan.removeMember(targetPlayerName);
        clanManager.saveClansToFile();
        player.sendMessage(ChatColor.GREEN + "Игрок " + targetPlayerName + " был исключен из клана " + clanName + ".");
    }
}
