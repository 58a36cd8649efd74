package ru.obvonix.pmclans;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandExecutor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

/**
 * Handles the clan subcommands for players. A player's clan is always found by name: the first
 * clan whose member list contains that exact name.
 */
public class ClanCommandExecutor implements CommandExecutor, Listener {

    private final PmClans plugin;
    /**
     * Keyed by invited player name, with the clan name as the value, so a player holds at most one
     * pending invite at a time.
     */
    private final Map<String, String> pendingInvites = new HashMap<>(); // Хранение приглашений

    private void handleClanAccept(Player player) {
        String playerName = player.getName();
        if (!pendingInvites.containsKey(playerName)) {
            player.sendMessage(ChatColor.RED + "У вас нет приглашений в клан.");
            return;
        }

        // The invite is removed before the clan lookup, so it is used up even when the clan no
        // longer exists.
        String clanName = pendingInvites.remove(playerName);
        ClanManager clanManager = plugin.getClanManager();
        Clan clan = clanManager.getClanByName(clanName);
        if (clan == null) {
            player.sendMessage(ChatColor.RED + "Клан, который вас пригласил, не существует.");
            return;
        }

        // The new member is added before the broadcast, so the joining player gets the title too.
        clan.addMember(playerName, "member");
        player.sendMessage(ChatColor.GREEN + "Вы присоединились к клану " + clanName + ".");

        for (String memberName : clan.getMembers()) {
            Player member = plugin.getServer().getPlayer(memberName);
            if (member != null && member.isOnline()) {
                // Title timings are in ticks: fade in 10, stay 70, fade out 20. At 20 ticks per
                // second that is 0.5 s, 3.5 s and 1 s.
                member.sendTitle(ChatColor.GOLD + playerName + " присоединился к клану!", ChatColor.GREEN + "Добро пожаловать в клан " + clan.getName() + "!", 10, 70, 20);
            }
        }
    }

    /**
     * homeName is optional. With no argument, or a name that is not among the clan's homes, the
     * first key the homes section returns is used instead.
     */
    private void handleClanHome(Player player, String... homeName) {
        ClanManager clanManager = plugin.getClanManager();
        Clan playerClan = null;

        for (Clan clan : clanManager.getClans().values()) {
            if (clan.getMembers().contains(player.getName())) {
                playerClan = clan;
                break;
            }
        }

        if (playerClan == null) {
            player.sendMessage(translateColorCodes(getMessage("messages.prefix", "&6Кланы &7>> ") + getMessage("messages.noClan", "&cВы не состоите в клане.")));
            return;
        }

        FileConfiguration dataConfig = plugin.getDataConfig();
        String clanName = playerClan.getName();
        String homePointsPath = "clans." + clanName + ".homes";

        // A value at this path that is not a section, such as a list, gives a null section. That
        // case is treated the same as having no homes.
        if (!dataConfig.contains(homePointsPath) || dataConfig.getConfigurationSection(homePointsPath) == null) {
            player.sendMessage(translateColorCodes(getMessage("messages.prefix", "&6Кланы &7>> ") + getMessage("messages.homeNotFound", "&cУ клана нет установленных домов.")));
            return;
        }

        Set<String> homeNames = dataConfig.getConfigurationSection(homePointsPath).getKeys(false);
        if (homeNames.isEmpty()) {
            player.sendMessage(translateColorCodes(getMessage("messages.prefix", "&6Кланы &7>> ") + getMessage("messages.homeNotFound", "&cУ клана нет установленных домов.")));
            return;
        }

        // An unknown name falls back silently rather than reporting an error.
        String targetHome = (homeName.length > 0 && homeNames.contains(homeName[0])) ? homeName[0] : homeNames.iterator().next();
        List<String> data = dataConfig.getStringList(homePointsPath + "." + targetHome);
        // A home entry must be exactly four strings: world name, x, y, z. For example ["world",
        // "100", "64", "-20"].
        if (data.size() != 4) {
            player.sendMessage(translateColorCodes(getMessage("messages.prefix", "&6Кланы &7>> ") + "&cНеверные данные для дома " + targetHome + ". Свяжитесь с администратором/Или же удалите Клановый Дом."));
            return;
        }

        try {
            String worldName = data.get(0);
            // Coordinates are parsed as integers. A stored value like "100.5" throws
            // NumberFormatException and is reported below.
            int x = Integer.parseInt(data.get(1));
            int y = Integer.parseInt(data.get(2));
            int z = Integer.parseInt(data.get(3));
            World world = Bukkit.getWorld(worldName);
            if (world == null) {
                player.sendMessage(translateColorCodes(getMessage("messages.prefix", "&6Кланы &7>> ") + "&cМир дома не найден. Свяжитесь с администратором."));
                return;
            }

            // Built from whole numbers with yaw and pitch left at zero, so the player lands on the
            // block corner, e.g. 100.0, 64.0, -20.0.
            Location location = new Location(world, x, y, z);
            player.teleport(location);
            player.sendMessage(translateColorCodes(getMessage("messages.prefix", "&6Кланы &7>> ") + String.format(getMessage("messages.homeTeleport", "&aВы телепортированы в дом клана '%s'."), targetHome)));
        } catch (NumberFormatException e) {
            player.sendMessage(translateColorCodes(getMessage("messages.prefix", "&6Кланы &7>> ") + "&cОшибка в данных дома " + targetHome + ". Свяжитесь с администратором."));
        }
    }


    /**
     * Falls back to defaultValue only when the key is absent from the config, not when it is
     * present but empty.
     */
    private String getMessage(String path, String defaultValue) {
        String message = plugin.getConfig().getString(path);
        return message != null ? message : defaultValue;
    }
    
    /**
     * The name is used as given. It must match the stored key exactly.
     */
    public void handleClanDelHome(Player player, String homeName) {
        ClanManager clanManager = plugin.getClanManager();
        Clan playerClan = null;

        for (Clan clan : clanManager.getClans().values()) {
            if (clan.getMembers().contains(player.getName())) {
                playerClan = clan;
                break;
            }
        }

        if (playerClan == null) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + plugin.getConfig().getString("messages.noClan")));
            return;
        }

        FileConfiguration dataConfig = plugin.getDataConfig();
        String clanName = playerClan.getName();
        String homePointsPath = "clans." + clanName + ".homes." + homeName;

        if (!dataConfig.contains(homePointsPath)) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + plugin.getConfig().getString("messages.homeNotFound")));
            return;
        }

        // The entry is removed from the data file and saved before the in-memory clan drops the
        // home.
        dataConfig.set(homePointsPath, null);
        plugin.saveDataConfig();
        playerClan.removeHome(homeName);

        player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + String.format(plugin.getConfig().getString("messages.homeDeleted"), homeName)));
    }

    private void handleClanPromote(Player player, String targetPlayer) {
        ClanManager clanManager = plugin.getClanManager();
        Clan playerClan = null;

        for (Clan clan : clanManager.getClans().values()) {
            if (clan.getMembers().contains(player.getName())) {
                playerClan = clan;
                break;
            }
        }

        if (playerClan == null) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + plugin.getConfig().getString("messages.noClan")));
            return;
        }

        // Permission checks go by role name; "leader" is compared ignoring case.
        String playerRole = playerClan.getRole(player.getName());

        // Проверка, имеет ли игрок право на повышение
        if (!playerRole.equalsIgnoreCase("leader")) {
            if (!playerClan.hasPermission(playerRole, "canPromote")) {
                player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "У вас нет прав для повышения игроков."));
                return;
            }
        }

        // The self-check ignores case, but the membership check below needs an exact name match.
        if (player.getName().equalsIgnoreCase(targetPlayer)) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Вы не можете повысить самого себя."));
            return;
        }

        if (!playerClan.getMembers().contains(targetPlayer)) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Игрок " + targetPlayer + " не состоит в вашем клане."));
            return;
        }

        String currentRole = playerClan.getRole(targetPlayer);
        // Promotion is one step only. Any role other than moderator or leader becomes moderator.
        if (currentRole.equalsIgnoreCase("moderator") || currentRole.equalsIgnoreCase("leader")) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Игрок уже является модератором или лидером и не может быть повышен."));
            return;
        }

        String newRole = "moderator";
        // addMember with an existing name is used here to overwrite the member's role.
        playerClan.addMember(targetPlayer, newRole);
        player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.GREEN + "Игрок " + targetPlayer + " повышен до " + newRole + "."));
    }


    private void handleClanDemote(Player player, String targetPlayer) {
        ClanManager clanManager = plugin.getClanManager();
        Clan playerClan = null;

        for (Clan clan : clanManager.getClans().values()) {
            if (clan.getMembers().contains(player.getName())) {
                playerClan = clan;
                break;
            }
        }

        if (playerClan == null) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + plugin.getConfig().getString("messages.noClan")));
            return;
        }

        String playerRole = playerClan.getRole(player.getName());

        // Проверка, имеет ли игрок право на понижение
        if (!playerRole.equalsIgnoreCase("leader")) {
            if (!playerClan.hasPermission(playerRole, "canDemote")) {
                player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "У вас нет прав для понижения игроков."));
                return;
            }
        }

        if (player.getName().equalsIgnoreCase(targetPlayer)) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Вы не можете понизить самого себя."));
            return;
        }

        if (!playerClan.getMembers().contains(targetPlayer)) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Игрок " + targetPlayer + " не состоит в вашем клане."));
            return;
        }

        String currentRole = playerClan.getRole(targetPlayer);
        // Only roles other than leader and member are demoted, and they always drop straight to
        // member.
        if (currentRole.equalsIgnoreCase("leader")) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Лидер клана не может быть понижен."));
            return;
        }
        if (currentRole.equalsIgnoreCase("member")) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Игрок уже является обычным участником и не может быть понижен."));
            return;
        }

        String newRole = "member";
        playerClan.addMember(targetPlayer, newRole);
        player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.GREEN + "Игрок " + targetPlayer + " понижен до " + newRole + "."));
    }


    private void handleClanKick(Player player, String targetPlayerName) {
        ClanManager clanManager = plugin.getClanManager();
        Clan playerClan = null;

        for (Clan clan : clanManager.getClans().values()) {
            if (clan.getMembers().contains(player.getName())) {
                playerClan = clan;
                break;
            }
        }

        if (playerClan == null) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + plugin.getConfig().getString("messages.noClan")));
            return;
        }

        String playerRole = playerClan.getRole(player.getName());

        // Проверка прав на исключение игроков
        if (!playerClan.hasPermission(playerRole, "canKick")) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "У вас нет прав для исключения игроков."));
            return;
        }

        if (!playerClan.getMembers().contains(targetPlayerName)) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Игрок " + targetPlayerName + " не состоит в вашем клане."));
            return;
        }

        // A leader can never be kicked, whatever the kicker's role.
        if ("leader".equalsIgnoreCase(playerClan.getRole(targetPlayerName))) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Лидер клана не может быть исключен."));
            return;
        }

        // The player is removed before the broadcast, so the member loop below skips the kicked
        // player. That player gets its own message instead.
        playerClan.removeMember(targetPlayerName);

        // Сообщение игроку, который исключил участника
        player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.GREEN + "Игрок " + targetPlayerName + " был исключен из клана."));

        // Отправка сообщения в чат исключённому игроку
        Player targetPlayer = plugin.getServer().getPlayer(targetPlayerName);
        if (targetPlayer != null && targetPlayer.isOnline()) {
            targetPlayer.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Вы были исключены из клана " + playerClan.getName() + "."));
        }

        // Сохранение изменений
        clanManager.saveClansToFile();

        // Оповещение всех членов клана о том, что игрок был исключен
        for (String memberName : playerClan.getMembers()) {
            Player member = plugin.getServer().getPlayer(memberName);
            if (member != null && member.isOnline()) {
                member.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.GREEN + "Игрок " + targetPlayerName + " был исключен из клана."));
            }
        }
    }



    private void handleClanLeave(Player player) {
        ClanManager clanManager = plugin.getClanManager();
        Clan playerClan = null;

        for (Clan clan : clanManager.getClans().values()) {
            if (clan.getMembers().contains(player.getName())) {
                playerClan = clan;
                break;
            }
        }

        if (playerClan == null) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + plugin.getConfig().getString("messages.noClan")));
            return;
        }

        String playerRole = playerClan.getRole(player.getName());

        // A leader cannot leave; the clan must be disbanded instead.
        if (playerRole.equalsIgnoreCase("leader")) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Лидер клана не может покинуть клан. Используйте /clan disband для удаления клана."));
            return;
        }

        // Удаление игрока из клана
        playerClan.removeMember(player.getName());

        // Сообщение игроку
        player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.GREEN + "Вы покинули клан " + playerClan.getName() + "."));

        // Удаляем игрока из файла данных клана
        FileConfiguration dataConfig = plugin.getDataConfig();
        // The member entry is cleared in the data file as well as in the clan object, and saved
        // before the clans file is written.
        dataConfig.set("clans." + playerClan.getName() + ".members." + player.getName(), null);
        plugin.saveDataConfig();

        clanManager.saveClansToFile();

        // Отправка сообщения всем участникам клана о том, что игрок покинул клан
        for (String memberName : playerClan.getMembers()) {
            Player member = plugin.getServer().getPlayer(memberName);
            if (member != null && member.isOnline()) {
                member.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.GREEN + "Игрок " + player.getName() + " покинул клан."));
            }
        }
    }


}
