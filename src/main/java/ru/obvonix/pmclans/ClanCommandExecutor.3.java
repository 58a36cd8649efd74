package ru.obvonix.pmclans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandExecutor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ClanCommandExecutor implements CommandExecutor, Listener {

    private final PmClans plugin;

    private void teleportToClanHome(Player player) {
        ClanManager clanManager = plugin.getClanManager();
        Clan playerClan = null;
        // The player's clan is the first clan whose member list contains their name. The match is
        // by name, so a player listed in two clans resolves to whichever the map yields first.
        for (Clan clan : clanManager.getClans().values()) {
            if (clan.getMembers().contains(player.getName())) {
                playerClan = clan;
                break;
            }
        }

        if (playerClan == null) {
            player.sendMessage(translateColorCodes("&cВы не состоите в клане."));
            return;
        }

        FileConfiguration dataConfig = plugin.getDataConfig();
        String clanName = playerClan.getName();
        String homePointsPath = "clans." + clanName + ".homes";

        // If the homes path is absent, the method stops with the not-found message. This also
        // keeps getConfigurationSection below from being reached for a clan with no homes.
        if (!dataConfig.contains(homePointsPath)) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + 
                               plugin.getConfig().getString("messages.homeNotFound")));
            return;
        }

        Set<String> homeNames = dataConfig.getConfigurationSection(homePointsPath).getKeys(false);
        if (homeNames.isEmpty()) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + 
                               plugin.getConfig().getString("messages.homeNotFound")));
            return;
        }

        // getKeys(false) returns only the direct children of the homes section, and this takes
        // whichever comes first in that set's iteration order. If a clan has several homes, only
        // one of them is ever the teleport target.
        String targetHome = homeNames.iterator().next(); // Берём первый попавшийся дом
        List<String> data = dataConfig.getStringList(homePointsPath + "." + targetHome);
        // The teleport path expects exactly four strings: world name, then X, Y and Z. Any other
        // length gets the invalid-data message. A non-numeric coordinate makes Integer.parseInt
        // throw NumberFormatException before any message is sent.
        if (data.size() == 4) { // Мир, X, Y, Z
            String worldName = data.get(0);
            int x = Integer.parseInt(data.get(1));
            int y = Integer.parseInt(data.get(2));
            int z = Integer.parseInt(data.get(3));
            World world = Bukkit.getWorld(worldName);
            if (world != null) {
                player.teleport(new Location(world, x, y, z));
                player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + 
                                   String.format(plugin.getConfig().getString("messages.homeTeleport"), targetHome)));
            } else {
                player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Мир " + worldName + " не найден."));
            }
        } else {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Неверные данные для дома " + targetHome + "."));
        }
    }

    private void openClanManagementMenu(Player player) {
        String title = translateColorCodes("&6Управление кланом");
        int size = 27;
        Inventory menu = Bukkit.createInventory(null, size, title);

        ItemStack promoteItem = createMenuItem(Material.DIAMOND_SWORD, "&aПовысить игрока", "&7Повысить игрока до модератора");
        ItemStack demoteItem = createMenuItem(Material.IRON_SWORD, "&aПонизить игрока", "&7Понизить модератора до игрока");
        ItemStack kickItem = createMenuItem(Material.BARRIER, "&aВыгнать игрока", "&7Выгнать игрока из клана");
        ItemStack setHomeItem = createMenuItem(Material.RED_BED, "&aУстановить дом", "&7Установить точку дома для клана");
        ItemStack disbandItem = createMenuItem(Material.TNT, "&aРаспустить клан", "&7Распустить клан и удалить его");

        // In a 27-slot (3×9) inventory, slot = row*9 + column. Slots 10, 12, 14 and 16 sit on the
        // middle row at columns 1, 3, 5 and 7, and 22 is the centre of the bottom row.
        menu.setItem(10, promoteItem);
        menu.setItem(12, demoteItem);
        menu.setItem(14, kickItem);
        menu.setItem(16, setHomeItem);
        menu.setItem(22, disbandItem);

        player.openInventory(menu);
    }

    /**
     * Builds an item whose name and every lore line pass through colour translation. With no lore
     * arguments the lore is set to an empty list.
     */
    private ItemStack createMenuItem(Material material, String name, String... loreLines) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(translateColorCodes(name));
        List<String> lore = new ArrayList<>();
        for (String line : loreLines) {
            lore.add(translateColorCodes(line));
        }
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private void displayMyClanInfo(Player player) {
        ClanManager clanManager = plugin.getClanManager();
        Clan playerClan = null;
        for (Clan clan : clanManager.getClans().values()) {
            if (clan.getMembers().contains(player.getName())) {
                playerClan = clan;
                break;
            }
        }

        if (playerClan == null) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + 
                               plugin.getConfig().getString("messages.noClan")));
            return;
        }

        // Получаем настройки отображения из config.yml
        FileConfiguration config = plugin.getConfig();
        String clanHeader = config.getString("infoFormat.clanHeader", "&6=====[ Информация о клане &e%clan_name% &6]=====");
        String clanLevel = config.getString("infoFormat.clanLevel", "&6Уровень: &e%clan_level% (%current_exp%/%next_level_exp% &7exp)");
        String clanCoins = config.getString("infoFormat.clanCoins", "&6Коины: &e%clan_coins%");
        String clanMembers = config.getString("infoFormat.clanMembers", "&6Участники: &e%members_count%/10 (%online_count% онлайн)");
        String homeFormat = config.getString("infoFormat.homeFormat", "&6Дом: &e%home_name% &6Координаты: &e%x%, %y%, %z%");
        String memberInfo = config.getString("infoFormat.memberInfo", "%member_status%%member_name% &e(%status%) - &6%role% &6У/С: &e%kills%/%deaths% &6Заработано опыта: &e%experience%, &6коинов: &e%coins%");
        String clanFooter = config.getString("infoFormat.clanFooter", "&6========================================");

        // Формируем вывод
        StringBuilder info = new StringBuilder();
        // One map is shared by every template below. Each member loop overwrites all of the member
        // keys, so no values carry over from the previous member. The footer is rendered with
        // whatever the last member or home left in the map.
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("clan_name", playerClan.getName());
        placeholders.put("clan_level", String.valueOf(playerClan.getLevel()));
        placeholders.put("current_exp", String.valueOf(playerClan.getTotalExperience()));
        placeholders.put("next_level_exp", String.valueOf(playerClan.getNextLevelExperience()));
        placeholders.put("clan_coins", String.valueOf(playerClan.getCoins()));
        placeholders.put("members_count", String.valueOf(playerClan.getMembers().size()));
        placeholders.put("online_count", String.valueOf(getOnlineMembersCount(playerClan)));

        // Замещаем плейсхолдер %clan_coins% для отображения коинов от админа
        int adminCoins = playerClan.getAdminCoins();
        // The admin share is appended only when it is positive. For example, 120 coins and 30
        // admin coins display as "120 (соклановцев), +30 от админа". A value of zero or less
        // leaves the plain coin count.
        if (adminCoins > 0) {
            placeholders.put("clan_coins", String.valueOf(playerClan.getCoins()) + " (соклановцев), +" + adminCoins + " от админа");
        }

        // Заголовок клана
        info.append(translateColorCodes(replacePlaceholders(clanHeader, placeholders))).append("\n");

        // Уровень и опыт
        info.append(translateColorCodes(replacePlaceholders(clanLevel, placeholders))).append("\n");

        // Коины
        info.append(translateColorCodes(replacePlaceholders(clanCoins, placeholders))).append("\n");

        // Количество участников
        info.append(translateColorCodes(replacePlaceholders(clanMembers, placeholders))).append("\n");

        // Информация о домах
        FileConfiguration dataConfig = plugin.getDataConfig();
        String homePointsPath = "clans." + playerClan.getName() + ".homes";
        if (dataConfig.contains(homePointsPath)) {
            Set<String> homeNames = dataConfig.getConfigurationSection(homePointsPath).getKeys(false);
            for (String homeName : homeNames) {
                // The info screen reads each home as a list of integers and shows it only when
                // there are exactly three entries. A home stored in the four-entry world/X/Y/Z
                // form used by the teleport is skipped silently here.
                List<Integer> coords = dataConfig.getIntegerList(homePointsPath + "." + homeName);
                if (coords.size() == 3) {
                    placeholders.put("home_name", homeName);
                    placeholders.put("x", String.valueOf(coords.get(0)));
                    placeholders.put("y", String.valueOf(coords.get(1)));
                    placeholders.put("z", String.valueOf(coords.get(2)));
                    info.append(translateColorCodes(replacePlaceholders(homeFormat, placeholders))).append("\n");
                }
            }
        }

        // Информация об участниках
        List<String> leaders = new ArrayList<>();
        List<String> moderators = new ArrayList<>();
        List<String> members = new ArrayList<>();
        // Members are bucketed by role case-insensitively. Any role other than leader or
        // moderator, including an unrecognised one, lands with ordinary members, so the output
        // order is leaders, then moderators, then everyone else.
        for (String member : playerClan.getMembers()) {
            String role = playerClan.getRole(member);
            if (role.equalsIgnoreCase("leader")) {
                leaders.add(member);
            } else if (role.equalsIgnoreCase("moderator")) {
                moderators.add(member);
            } else {
                members.add(member);
            }
        }

        // Лидер первый
        for (String leader : leaders) {
            Player onlinePlayer = Bukkit.getPlayer(leader);
            // Bukkit.getPlayer returns null for players who are not online, so null means offline.
            // isOnline() covers a stale handle.
            boolean isOnline = onlinePlayer != null && onlinePlayer.isOnline();
            String role = translateRole(playerClan.getRole(leader));
            placeholders.put("member_status", isOnline ? ChatColor.GREEN.toString() : ChatColor.RED.toString());
            placeholders.put("member_name", leader);
            placeholders.put("status", isOnline ? "онлайн" : "оффлайн");
            placeholders.put("role", role);
            // Per-member stats default to 0 when the path is absent. Names are used as config
            // keys, so a name containing a dot would split the path.
            placeholders.put("kills", String.valueOf(plugin.getDataConfig().getInt("clans." + playerClan.getName() + ".members." + leader + ".kills", 0)));
            placeholders.put("deaths", String.valueOf(plugin.getDataConfig().getInt("clans." + playerClan.getName() + ".members." + leader + ".deaths", 0)));
            placeholders.put("experience", String.valueOf(plugin.getDataConfig().getInt("clans." + playerClan.getName() + ".members." + leader + ".experience", 0)));
            placeholders.put("coins", String.valueOf(plugin.getDataConfig().getInt("clans." + playerClan.getName() + ".members." + leader + ".coins", 0)));
            info.append(translateColorCodes(replacePlaceholders(memberInfo, placeholders))).append("\n");
        }

        // Модераторы
        for (String moderator : moderators) {
            Player onlinePlayer = Bukkit.getPlayer(moderator);
            boolean isOnline = onlinePlayer != null && onlinePlayer.isOnline();
            String role = translateRole(playerClan.getRole(moderator));
            placeholders.put("member_status", isOnline ? ChatColor.GREEN.toString() : ChatColor.RED.toString());
            placeholders.put("member_name", moderator);
            placeholders.put("status", isOnline ? "онлайн" : "оффлайн");
            placeholders.put("role", role);
            placeholders.put("kills", String.valueOf(plugin.getDataConfig().getInt("clans." + playerClan.getName() + ".members." + moderator + ".kills", 0)));
            placeholders.put("deaths", String.valueOf(plugin.getDataConfig().getInt("clans." + playerClan.getName() + ".members." + moderator + ".deaths", 0)));
            placeholders.put("experience", String.valueOf(plugin.getDataConfig().getInt("clans." + playerClan.getName() + ".members." + moderator + ".experience", 0)));
            placeholders.put("coins", String.valueOf(plugin.getDataConfig().getInt("clans." + playerClan.getName() + ".members." + moderator + ".coins", 0)));
            info.append(translateColorCodes(replacePlaceholders(memberInfo, placeholders))).append("\n");
        }

        // Обычные участники
        for (String member : members) {
            Player onlinePlayer = Bukkit.getPlayer(member);
            boolean isOnline = onlinePlayer != null && onlinePlayer.isOnline();
            String role = translateRole(playerClan.getRole(member));
            placeholders.put("member_status", isOnline ? ChatColor.GREEN.toString() : ChatColor.RED.toString());
            placeholders.put("member_name", member);
            placeholders.put("status", isOnline ? "онлайн" : "оффлайн");
            placeholders.put("role", role);
            placeholders.put("kills", String.valueOf(plugin.getDataConfig().getInt("clans." + playerClan.getName() + ".members." + member + ".kills", 0)));
            placeholders.put("deaths", String.valueOf(plugin.getDataConfig().getInt("clans." + playerClan.getName() + ".members." + member + ".deaths", 0)));
            placeholders.put("experience", String.valueOf(plugin.getDataConfig().getInt("clans." + playerClan.getName() + ".members." + member + ".experience", 0)));
            placeholders.put("coins", String.valueOf(plugin.getDataConfig().getInt("clans." + playerClan.getName() + ".members." + member + ".coins", 0)));
            info.append(translateColorCodes(replacePlaceholders(memberInfo, placeholders))).append("\n");
        }

        // Разделитель
        info.append(translateColorCodes(replacePlaceholders(clanFooter, placeholders)));

        player.sendMessage(info.toString());
    }

    private void toggleClanPvp(Player player) {
        ClanManager clanManager = plugin.getClanManager();
        Clan playerClan = null;
        for (Clan clan : clanManager.getClans().values()) {
            if (clan.getMembers().contains(player.getName())) {
                playerClan = clan;
                break;
            }
        }

        if (playerClan == null) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + 
                               plugin.getConfig().getString("messages.noClan")));
            return;
        }

        // Only leader or moderator (case-insensitive) may toggle. Anyone else gets an error, and
        // the flag is left unchanged.
        if (!playerClan.getRole(player.getName()).equalsIgnoreCase("leader") && 
            !playerClan.getRole(player.getName()).equalsIgnoreCase("moderator")) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Только лидер или модератор клана может изменять настройки PvP."));
            return;
        }

        boolean pvpEnabled = playerClan.isPvpEnabled();
        playerClan.setPvpEnabled(!pvpEnabled);
        // The message is chosen from the value before the toggle. If PvP was on, it is now off and
        // the red "выключено" text is sent.
        String message = pvpEnabled ? 
                ChatColor.RED + "PvP между участниками клана выключено." :
                ChatColor.GREEN + "PvP между участниками клана включено.";
        player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + message));
    }

    private void openOtherClansMenu(Player player) {
        PmClans.getInstance().getCustomConfig("menus/menu.yml");

        String title = translateColorCodes("&6Список кланов");
        int size = 54;
        Inventory menu = Bukkit.createInventory(null, size, title);

        ClanManager clanManager = plugin.getClanManager();
        int slot = 0;
        for (Clan clan : clanManager.getClans().values()) {
            // The list holds at most 54 clans, one per slot, in the clan map's iteration order.
            // Further clans are not shown.
            if (slot >= size) break;

            ItemStack item = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta meta = (SkullMeta) item.getItemMeta();
            meta.setDisplayName(translateColorCodes("&a" + clan.getName()));
            List<String> lore = new ArrayList<>();
            lore.add(translateColorCodes("&7Уровень: &e" + clan.getLevel()));
            lore.add(translateColorCodes("&7Опыт: &e" + clan.getTotalExperience()));
            lore.add(translateColorCodes("&7Коины: &e" + clan.getCoins()));
            lore.add(translateColorCodes("&7Участники: &e" + clan.getMembers().size()));
            meta.setLore(lore);
            item.setItemMeta(meta);

            menu.setItem(slot, item);
            slot++;
        }

        player.openInventory(menu);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // This compares the rendered view title with the same translated string used in
        // openOtherClansMenu, so the two literals must stay identical. Only inventories with that
        // title have their clicks cancelled.
        if (event.getView().getTitle().equals(translateColorCodes("&6Список кланов"))) {
            event.setCancelled(true); // Заблокировать перемещение предметов в GUI
        }
    }

    /**
     * Each line is dispatched by its leading tag. [message] is sent to the player without %player%
     * substitution. [console] runs as the console sender and [player] runs as the player, both
     * with %player% replaced. Lines with no known tag are ignored.
     */
    private void executeCommands(Player player, List<String> commands) {
        for (String command : commands) {
            if (command.startsWith("[message]")) {
                String message = command.substring("[message]".length()).trim();
                player.sendMessage(translateColorCodes(message));
            } else if (command.startsWith("[console]")) {
                String consoleCommand = command.substring("[console]".length()).trim();
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), consoleCommand.replace("%player%", player.getName()));
            } else if (command.startsWith("[player]")) {
                String playerCommand = command.substring("[player]".length()).trim();
                player.performCommand(playerCommand.replace("%player%", player.getName()));
            }
        }
    }
}
