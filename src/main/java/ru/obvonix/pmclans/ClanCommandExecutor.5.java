package ru.obvonix.pmclans;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.CommandExecutor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

/**
 * Handles clan subcommands for players. Clan membership is always found by player name, and clan
 * and home names double as keys in the data config.
 */
public class ClanCommandExecutor implements CommandExecutor, Listener {

    private final PmClans plugin;



    public void handleClanSetHome(Player player, String name) {
        ClanManager clanManager = plugin.getClanManager();
        Clan clan = null;

        // The first clan whose member list holds the player's exact name is used. Creation refuses
        // players who are already in a clan.
        for (Clan c : clanManager.getClans().values()) {
            if (c.getMembers().contains(player.getName())) {
                clan = c;
                break;
            }
        }

        if (clan == null) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + plugin.getConfig().getString("messages.noClan")));
            return;
        }

        String role = clan.getRole(player.getName());
        // The role is looked up by player name, and the clan decides whether that role grants
        // "canSetHome".
        if (!clan.hasPermission(role, "canSetHome")) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "У вас нет прав чтобы устанавливать клановые дома."));
            return;
        }

        FileConfiguration dataConfig = plugin.getDataConfig();
        char separator = dataConfig.options().pathSeparator();
        // The home name becomes one key of a data-config path. A separator character would split
        // it into nested sections, so it is rejected before anything is written.
        if (name.indexOf(separator) >= 0) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Название дома не может содержать символ '" + separator + "'."));
            return;
        }

        Location location = player.getLocation();
        // Stored as a list of four strings: the world name, then block X, Y and Z. Example:
        // ["world", "100", "64", "-20"].
        List<String> coordinates = Arrays.asList(location.getWorld().getName(), String.valueOf(location.getBlockX()), String.valueOf(location.getBlockY()), String.valueOf(location.getBlockZ()));
        String clanName = clan.getName();
        // Setting an existing path overwrites a home with the same name. The data file is saved
        // right after.
        String path1 = "clans." + clanName + ".homes." + name;
        dataConfig.set(path1, coordinates);
        plugin.saveDataConfig();

        // messages.homeSet is used as a format string, and the home name is passed as its first
        // argument.
        player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + String.format(plugin.getConfig().getString("messages.homeSet"), name)));
    }

    private void handleCreateClan(Player player, String clanName) {
        ClanManager clanManager = plugin.getClanManager();
        FileConfiguration config = plugin.getConfig();
        String prefix = translateColorCodes(config.getString("messages.prefix", "&6Кланы &7>> "));

        char separator = plugin.getDataConfig().options().pathSeparator();
        // The clan name is used as a key in data-config paths such as "clans.<name>.homes", so it
        // must not contain the path separator either.
        if (clanName.indexOf(separator) >= 0) {
            player.sendMessage(translateColorCodes(prefix + ChatColor.RED + "Название клана не может содержать символ '" + separator + "'."));
            return;
        }

        if (clanManager.getClanByName(clanName) != null) {
            player.sendMessage(translateColorCodes(prefix + ChatColor.RED + "Клан с таким именем уже существует."));
            return;
        }

        if (!player.hasPermission("pmclans.use")) {
            player.sendMessage(translateColorCodes(prefix + ChatColor.RED + "У вас нет прав для создания клана."));
            return;
        }

        // All refusals happen before withdrawMoney. A refused request therefore costs nothing, and
        // the clan is built only after the withdrawal succeeds. Membership is matched by exact
        // player name, and a player already in any clan cannot found another.
        for (Clan existingClan : clanManager.getClans().values()) {
            if (existingClan.getMembers().contains(player.getName())) {
                player.sendMessage(translateColorCodes(prefix + ChatColor.RED + "Вы уже состоите в клане."));
                return;
            }
        }

        // Вычисление стоимости создания клана
        int costCreateClan = config.getInt("commands.costCreateClan", 1000);

        // Проверка наличия средств
        if (!plugin.withdrawMoney(player, costCreateClan)) {
            player.sendMessage(translateColorCodes(prefix + ChatColor.RED + "У вас недостаточно денег для создания клана. Стоимость: " + costCreateClan + " монет."));
            return;
        }

        // Создание нового клана
        Clan newClan = new Clan(clanName);
        // The creator becomes the first and only member, with the role "leader", which disband
        // later checks for.
        newClan.addMember(player.getName(), "leader");
        clanManager.addClan(newClan);

        // Установка цвета клана в 1 уровень
        String clanColor = config.getString("levels.1.color", "&f"); // Default color is white if not specified
        // The color is set after the clan is registered with the manager, using the level-1 color
        // from config.
        newClan.setClanColor(clanColor);

        player.sendMessage(translateColorCodes(prefix + ChatColor.GREEN + "Клан " + clanName + " был создан!"));
    }

    private void handleClanDisband(Player player) {
        ClanManager clanManager = plugin.getClanManager();
        Clan clan = null;
        for (Clan c : clanManager.getClans().values()) {
            if (c.getMembers().contains(player.getName())) {
                clan = c;
                break;
            }
        }
        if (clan == null) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + plugin.getConfig().getString("messages.noClan")));
            return;
        }
        // Only the exact lowercase role "leader" may disband.
        if (!clan.getRole(player.getName()).equals("leader")) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Только лидер клана может распустить клан."));
            return;
        }

        // Disband takes two calls. The first stores a per-player flag in the main config and saves
        // it. The second call, with the flag set, removes the clan and clears the flag. The flag
        // is written to disk, so it survives a restart. In this method only the confirming call
        // clears it.
        if (plugin.getConfig().getBoolean("confirmDisband." + player.getName(), false)) {
            clanManager.removeClan(clan.getName());
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + plugin.getConfig().getString("messages.clanDisbanded")));
            // Setting null deletes the key, so the next disband by this player asks for
            // confirmation again.
            plugin.getConfig().set("confirmDisband." + player.getName(), null);
            plugin.saveConfig(); // Обновляем config
        } else {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + plugin.getConfig().getString("messages.confirmDisband")));
            plugin.getConfig().set("confirmDisband." + player.getName(), true);
            plugin.saveConfig(); // Обновляем config
        }
    }

    private String translateColorCodes(String message) {
        // Legacy '&' codes are turned into '§' first. '#' is not a color code character, so
        // "&#RRGGBB" comes through this pass unchanged and is converted by the loop below.
        message = ChatColor.translateAlternateColorCodes('&', message);
        // &#RRGGBB -> §x§R§R§G§G§B§B
        Matcher matcher = Pattern.compile("&#([0-9a-fA-F]{6})").matcher(message);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            StringBuilder hex = new StringBuilder("§x");
            for (char c : matcher.group(1).toCharArray()) {
                hex.append('§').append(c);
            }
            // quoteReplacement keeps the built text literal, because appendReplacement would
            // otherwise read '$' and '\' as group references and escapes. Example: "&#FF8800"
            // becomes "§x§F§F§8§8§0§0".
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(hex.toString()));
        }
        matcher.appendTail(buffer);
        message = buffer.toString();
        return message;
    }

    /**
     * Bukkit.getPlayer finds only online players, so offline members give null and are not
     * counted.
     */
    private int getOnlineMembersCount(Clan clan) {
        int count = 0;
        for (String playerName : clan.getMembers()) {
            Player player = Bukkit.getPlayer(playerName);
            if (player != null && player.isOnline()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Matching ignores case, and any other role string is shown as an ordinary member.
     */
    public String translateRole(String role) {
        switch (role.toLowerCase()) {
            case "leader":
                return "Лидер";
            case "moderator":
                return "Модератор";
            case "member":
            default:
                return "Участник";
        }
    }

    private void handleClanInfo(Player player) {
        ClanManager clanManager = plugin.getClanManager();
        Clan clan = null;
        for (Clan c : clanManager.getClans().values()) {
            if (c.getMembers().contains(player.getName())) {
                clan = c;
                break;
            }
        }
        if (clan == null) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + plugin.getConfig().getString("messages.noClan")));
            return;
        }

        FileConfiguration config = plugin.getConfig();
        String clanHeader = config.getString("infoFormat.clanHeader", "&6=====[ Информация о клане &e%clan_name% &6]=====");
        String clanLevel = config.getString("infoFormat.clanLevel", "&6Уровень: &e%clan_level% (%current_exp%/%next_level_exp% &7exp)");
        String clanCoins = config.getString("infoFormat.clanCoins", "&6Коины: &e%clan_coins%");
        String clanMembers = config.getString("infoFormat.clanMembers", "&6Участники: &e%members_count%/10 (%online_count% онлайн)");
        String homeFormat = config.getString("infoFormat.homeFormat", "&6Дом: &e%home_name% &6Координаты: &e%x%, %y%, %z%");
        String memberInfo = config.getString("infoFormat.memberInfo", "%member_status%%member_name% &e(%status%) - &6%role% &6У/С: &e%kills%/%deaths% &6Заработано опыта: &e%experience%, &6коинов: &e%coins%");
        String clanFooter = config.getString("infoFormat.clanFooter", "&6========================================");

        // One map serves every line. Later puts overwrite earlier values, so each member iteration
        // replaces the previous member's fields.
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("clan_name", clan.getName());
        placeholders.put("clan_level", String.valueOf(clan.getLevel()));
        placeholders.put("current_exp", String.valueOf(clan.getTotalExperience()));
        placeholders.put("next_level_exp", String.valueOf(clan.getNextLevelExperience()));
        placeholders.put("clan_coins", String.valueOf(clan.getCoins()));
        placeholders.put("members_count", String.valueOf(clan.getMembers().size()));
        placeholders.put("online_count", String.valueOf(getOnlineMembersCount(clan)));

        int adminCoins = clan.getAdminCoins();
        // When admin-granted coins exist, the plain coin count is replaced by text showing both
        // sources. For example, 500 own coins and 200 from the admin give "500 (соклановцев), +200
        // от админа".
        if (adminCoins > 0) {
            placeholders.put("clan_coins", String.valueOf(clan.getCoins()) + " (соклановцев), +" + adminCoins + " от админа");
        }

        StringBuilder info = new StringBuilder();
        info.append(translateColorCodes(replacePlaceholders(clanHeader, placeholders))).append("\n");
        info.append(translateColorCodes(replacePlaceholders(clanLevel, placeholders))).append("\n");
        info.append(translateColorCodes(replacePlaceholders(clanCoins, placeholders))).append("\n");
        info.append(translateColorCodes(replacePlaceholders(clanMembers, placeholders))).append("\n");

        FileConfiguration dataConfig = plugin.getDataConfig();
        String path1 = "clans." + clan.getName() + ".homes";
        if (dataConfig.contains(path1)) {
            Set<String> homeNames = dataConfig.getConfigurationSection(path1).getKeys(false);
            for (String homeName : homeNames) {
                List<Integer> coordinates = dataConfig.getIntegerList(path1 + "." + homeName);
                if (coordinates.size() == 3) {
                    placeholders.put("home_name", homeName);
                    placeholders.put("x", String.valueOf(coordinates.get(0)));
                    placeholders.put("y", String.valueOf(coordinates.get(1)));
                    placeholders.put("z", String.valueOf(coordinates.get(2)));
                    info.append(translateColorCodes(replacePlaceholders(homeFormat, placeholders))).append("\n");
                }
            }
        }

        List<String> leaders = new ArrayList<>();
        List<String> moderators = new ArrayList<>();
        List<String> members = new ArrayList<>();

        // Members are grouped so the listing shows leaders first, then moderators, then everyone
        // else. Any role other than those two, in any case, falls into the last group.
        for (String member : clan.getMembers()) {
            String role = clan.getRole(member);
            if (role.equalsIgnoreCase("leader")) {
                leaders.add(member);
            } else if (role.equalsIgnoreCase("moderator")) {
                moderators.add(member);
            } else {
                members.add(member);
            }
        }

        for (String member : leaders) {
            Player onlinePlayer = Bukkit.getPlayer(member);
            boolean isOnline = onlinePlayer != null && onlinePlayer.isOnline();
            String role = translateRole(clan.getRole(member));
            placeholders.put("member_status", isOnline ? ChatColor.GREEN.toString() : ChatColor.RED.toString());
            placeholders.put("member_name", member);
            placeholders.put("status", isOnline ? "онлайн" : "оффлайн");
            placeholders.put("role", role);
            // Per-member stats are read from the data config under clans.<clan>.members.<name>,
            // with 0 for anything not yet recorded.
            placeholders.put("kills", String.valueOf(plugin.getDataConfig().getInt("clans." + clan.getName() + ".members." + member + ".kills", 0)));
            placeholders.put("deaths", String.valueOf(plugin.getDataConfig().getInt("clans." + clan.getName() + ".members." + member + ".deaths", 0)));
            placeholders.put("experience", String.valueOf(plugin.getDataConfig().getInt("clans." + clan.getName() + ".members." + member + ".experience", 0)));
            placeholders.put("coins", String.valueOf(plugin.getDataConfig().getInt("clans." + clan.getName() + ".members." + member + ".coins", 0)));

            info.append(translateColorCodes(replacePlaceholders(memberInfo, placeholders))).append("\n");
        }

        for (String member : moderators) {
            Player onlinePlayer = Bukkit.getPlayer(member);
            boolean isOnline = onlinePlayer != null && onlinePlayer.isOnline();
            String role = translateRole(clan.getRole(member));
            placeholders.put("member_status", isOnline ? ChatColor.GREEN.toString() : ChatColor.RED.toString());
            placeholders.put("member_name", member);
            placeholders.put("status", isOnline ? "онлайн" : "оффлайн");
            placeholders.put("role", role);
            placeholders.put("kills", String.valueOf(plugin.getDataConfig().getInt("clans." + clan.getName() + ".members." + member + ".kills", 0)));
            placeholders.put("deaths", String.valueOf(plugin.getDataConfig().getInt("clans." + clan.getName() + ".members." + member + ".deaths", 0)));
            placeholders.put("experience", String.valueOf(plugin.getDataConfig().getInt("clans." + clan.getName() + ".members." + member + ".experience", 0)));
            placeholders.put("coins", String.valueOf(plugin.getDataConfig().getInt("clans." + clan.getName() + ".members." + member + ".coins", 0)));

            info.append(translateColorCodes(replacePlaceholders(memberInfo, placeholders))).append("\n");
        }

        for (String member : members) {
            Player onlinePlayer = Bukkit.getPlayer(member);
            boolean isOnline = onlinePlayer != null && onlinePlayer.isOnline();
            String role = translateRole(clan.getRole(member));
            placeholders.put("member_status", isOnline ? ChatColor.GREEN.toString() : ChatColor.RED.toString());
            placeholders.put("member_name", member);
            placeholders.put("status", isOnline ? "онлайн" : "оффлайн");
            placeholders.put("role", role);
            placeholders.put("kills", String.valueOf(plugin.getDataConfig().getInt("clans." + clan.getName() + ".members." + member + ".kills", 0)));
            placeholders.put("deaths", String.valueOf(plugin.getDataConfig().getInt("clans." + clan.getName() + ".members." + member + ".deaths", 0)));
            placeholders.put("experience", String.valueOf(plugin.getDataConfig().getInt("clans." + clan.getName() + ".members." + member + ".experience", 0)));
            placeholders.put("coins", String.valueOf(plugin.getDataConfig().getInt("clans." + clan.getName() + ".members." + member + ".coins", 0)));

            info.append(translateColorCodes(replacePlaceholders(memberInfo, placeholders))).append("\n");
        }

        info.append(translateColorCodes(replacePlaceholders(clanFooter, placeholders)));

        player.sendMessage(info.toString());
    }

    /**
     * View of any clan by name. Experience, coins, home coordinates and member stats are filled
     * with "?". Name, level, next-level experience, member count and online count are shown.
     */
    private void handleClanInfo(Player player, String clanName) {
        ClanManager clanManager = plugin.getClanManager();
        Clan clan = clanManager.getClanByName(clanName);
        if (clan == null) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Клан с именем " + clanName + " не найден."));
            return;
        }

        FileConfiguration config = plugin.getConfig();
        String clanHeader = config.getString("infoFormat.clanHeader", "&6=====[ Информация о клане &e%clan_name% &6]=====");
        // These defaults hold "?" in place of hidden values. A configured format with placeholders
        // still gets "?" from the map.
        String clanLevel = config.getString("infoFormat.clanLevel", "&6Уровень: &e%clan_level% (?/%next_level_exp% &7exp)");
        String clanCoins = config.getString("infoFormat.clanCoins", "&6Коины: &e?");
        String clanMembers = config.getString("infoFormat.clanMembers", "&6Участники: &e%members_count%/10 (%online_count% онлайн)");
        String homeFormat = config.getString("infoFormat.homeFormat", "&6Дом: &e%home_name% &6Координаты: &e?");
        String memberInfo = config.getString("infoFormat.memberInfo", "%member_status%%member_name% &e(%status%) - &6%role% &6У/С: &e?/? &6Заработано опыта: &e?, &6коинов: &e?");
        String clanFooter = config.getString("infoFormat.clanFooter", "&6========================================");

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("clan_name", clan.getName());
        placeholders.put("clan_level", String.valueOf(clan.getLevel()));
        placeholders.put("current_exp", "?");
        placeholders.put("next_level_exp", String.valueOf(clan.getNextLevelExperience()));
        placeholders.put("clan_coins", "?");
        placeholders.put("members_count", String.valueOf(clan.getMembers().size()));
        placeholders.put("online_count", String.valueOf(getOnlineMembersCount(clan)));

        StringBuilder info = new StringBuilder();
        info.append(translateColorCodes(replacePlaceholders(clanHeader, placeholders))).append("\n");
        info.append(translateColorCodes(replacePlaceholders(clanLevel, placeholders))).append("\n");
        info.append(translateColorCodes(replacePlaceholders(clanCoins, placeholders))).append("\n");
        info.append(translateColorCodes(replacePlaceholders(clanMembers, placeholders))).append("\n");

        FileConfiguration dataConfig = plugin.getDataConfig();
        String path1 = "clans." + clan.getName() + ".homes";
        if (dataConfig.contains(path1)) {
            Set<String> homeNames = dataConfig.getConfigurationSection(path1).getKeys(false);
            for (String homeName : homeNames) {
                placeholders.put("home_name", homeName);
                placeholders.put("x", "?");
                placeholders.put("y", "?");
                placeholders.put("z", "?");
                info.append(translateColorCodes(replacePlaceholders(homeFormat, placeholders))).append("\n");
            }
        }


        // Members are listed here in the clan's own order, without grouping by role.
        for (String member : clan.getMembers()) {
            Player onlinePlayer = Bukkit.getPlayer(member);
            boolean isOnline = onlinePlayer != null && onlinePlayer.isOnline();
            String role = translateRole(clan.getRole(member));
            placeholders.put("member_status", isOnline ? ChatColor.GREEN.toString() : ChatColor.RED.toString());
            placeholders.put("member_name", member);
            placeholders.put("status", isOnline ? "онлайн" : "оффлайн");
            placeholders.put("role", role);
            placeholders.put("kills", "?");
            placeholders.put("deaths", "?");
            placeholders.put("experience", "?");
            placeholders.put("coins", "?");

            info.append(translateColorCodes(replacePlaceholders(memberInfo, placeholders))).append("\n");
        }


        info.append(translateColorCodes(clanFooter));

        player.sendMessage(info.toString());
    }

    /**
     * Each %key% is replaced literally with String.replace, not as a regex. HashMap iteration
     * order is unspecified, so a value that itself contains %key% text may or may not be expanded
     * by a later entry.
     */
    private String replacePlaceholders(String message, Map<String, String> placeholders) {
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            message = message.replace("%" + entry.getKey() + "%", entry.getValue());
        }
        return message;
    }

}
