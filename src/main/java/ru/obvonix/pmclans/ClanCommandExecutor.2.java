package ru.obvonix.pmclans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandExecutor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Handles clan subcommands and clicks in clan menus. A player's clan is found by scanning every
 * clan for the player's name, and the first match is used.
 */
public class ClanCommandExecutor implements CommandExecutor, Listener {

    private final PmClans plugin;
    private final Map<String, String> pendingInvites = new HashMap<>();
    private final Set<String> clanChatMode;

    private void toggleClanChatMode(Player player) {
        ClanManager clanManager = plugin.getClanManager();
        Clan playerClan = null;

        // If no clan lists the player, nothing is toggled and only the no-clan message is sent.
        for (Clan clan : clanManager.getClans().values()) {
            if (clan.getMembers().contains(player.getName())) {
                playerClan = clan;
                break;
            }
        }

        if (playerClan != null) {
            String playerName = player.getName();
            boolean isInClanChat = PmClans.getClanChatMode().contains(playerName);

            if (isInClanChat) {
                PmClans.getClanChatMode().remove(playerName);
            } else {
                PmClans.getClanChatMode().add(playerName);
            }

            String message = isInClanChat ?
                    plugin.getConfig().getString("messages.clanChatDisabled", "&cВы вышли из кланового чата.") :
                    plugin.getConfig().getString("messages.clanChatEnabled", "&aВы вошли в клановый чат.");
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + message));
        } else {
            String message = plugin.getConfig().getString("messages.noClan");
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + message));
        }
    }

    /**
     * Looks up the player by name in this instance's chat-mode set.
     */
    public boolean isInClanChatMode(Player player) {
        boolean isInClanChat = clanChatMode.contains(player.getName());
        return isInClanChat;
    }

    private void handleClanHelp(Player player) {
        FileConfiguration config = plugin.getConfig();
        String prefix = translateColorCodes(config.getString("messages.prefix", "&6Кланы &7>> "));

        // A missing helpCommands key and an empty list get different error messages.
        if (config.contains("helpCommands")) {
            List<String> helpCommands = config.getStringList("helpCommands");
            if (helpCommands != null && !helpCommands.isEmpty()) {
                for (String line : helpCommands) {
                    player.sendMessage(translateColorCodes(line));
                }
            } else {
                player.sendMessage(translateColorCodes(prefix + ChatColor.RED + "Команды помощи не найдены."));
            }
        } else {
            player.sendMessage(translateColorCodes(prefix + ChatColor.RED + "Секция команд помощи не найдена."));
        }
    }

    public void handlePlayerExperienceGain(Player player, int experience) {
        if (isEnderDragonExp(player, experience)) {
            return;
        }

        ClanManager clanManager = plugin.getClanManager();
        Clan playerClan = null;

        for (Clan clan : clanManager.getClans().values()) {
            if (clan.getMembers().contains(player.getName())) {
                playerClan = clan;
                break;
            }
        }

        if (playerClan != null) {
            double experienceMultiplier = playerClan.getExperienceMultiplier();
            // The cast truncates toward zero, so 7 experience at a 1.5 multiplier credits 10, not
            // 10.5.
            int totalExperience = (int) (experience * experienceMultiplier);

            // A member's running total is kept under clans.<clan>.members.<player>.experience and
            // starts from 0 when that path is absent.
            int playerExperience = plugin.getDataConfig().getInt("clans." + playerClan.getName() + ".members." + player.getName() + ".experience", 0);
            playerExperience += totalExperience;
            plugin.getDataConfig().set("clans." + playerClan.getName() + ".members." + player.getName() + ".experience", playerExperience);

            // The data file is written on every gain, before the clan's own counter is updated.
            plugin.saveDataConfig();

            playerClan.addExperience(totalExperience, player.getName());

            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.GREEN +
                    "Вы заработали " + totalExperience + " опыта для вашего клана."));
        }
    }

    private boolean isEnderDragonExp(Player player, int experience) {
        // Only experience strictly above 1000 in an End world is skipped; exactly 1000, or any
        // amount in another world, is counted.
        return player.getWorld().getEnvironment() == World.Environment.THE_END && experience > 1000;
    }

    private void handleClanInvite(Player player, String targetPlayerName) {
        ClanManager clanManager = plugin.getClanManager();
        Clan playerClan = null;

        for (Clan clan : clanManager.getClans().values()) {
            if (clan.getMembers().contains(player.getName())) {
                playerClan = clan;
                break;
            }
        }

        if (playerClan == null) {
            String message = plugin.getConfig().getString("messages.noClan");
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + message));
            return;
        }

        // Config is reread from disk here, so role sections edited in the file apply to the checks
        // below.
        plugin.reloadConfig();
        String playerRole = playerClan.getRole(player.getName());

        ConfigurationSection roleSection = plugin.getConfig().getConfigurationSection("roles." + playerRole);
        // A missing role section and an empty one both count as failed loading and stop the invite
        // before canInvite is checked.
        Map<String, Object> rolePermissions = roleSection != null ? roleSection.getValues(false) : new HashMap<>();
        if (rolePermissions.isEmpty()) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED +
                    "Произошла ошибка загрузки прав для роли " + playerRole + "."));
            return;
        }

        if (!playerClan.hasPermission(playerRole, "canInvite")) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED +
                    "У вас нет прав для приглашения игроков."));
            return;
        }

        Player targetPlayer = plugin.getServer().getPlayer(targetPlayerName);
        if (targetPlayer == null) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED +
                    "Игрок " + targetPlayerName + " не найден."));
            return;
        }

        // Membership and pending-invite checks use the name as typed, not the name of the player
        // that was found online.
        for (Clan clan : clanManager.getClans().values()) {
            if (clan.getMembers().contains(targetPlayerName)) {
                player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED +
                        "Игрок " + targetPlayerName + " уже состоит в клане."));
                return;
            }
        }

        // A player can hold only one pending invite at a time, whichever clan sent it; the map
        // goes from target name to clan name.
        if (pendingInvites.containsKey(targetPlayerName)) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED +
                    "Игрок " + targetPlayerName + " уже был приглашен в клан."));
            return;
        }

        // The invite is recorded before either message is sent.
        pendingInvites.put(targetPlayerName, playerClan.getName());
        targetPlayer.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.GREEN +
                "Вы были приглашены в клан " + playerClan.getName() + ". Введите /clan accept для принятия приглашения."));
        player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.GREEN +
                "Игрок " + targetPlayerName + " приглашен в клан."));
    }

    private void handleClanShop(Player player) {
        ClanManager clanManager = plugin.getClanManager();
        Clan playerClan = null;

        for (Clan clan : clanManager.getClans().values()) {
            if (clan.getMembers().contains(player.getName())) {
                playerClan = clan;
                break;
            }
        }

        if (playerClan == null) {
            String prefix = plugin.getConfig().getString("messages.prefix", "&6Кланы &7>> ");
            String noClanMessage = plugin.getConfig().getString("messages.noClanForShop", "&cВы должны состоять в клане, чтобы открыть магазин.");
            player.sendMessage(translateColorCodes(prefix + noClanMessage));
            return;
        }

        String playerRole = playerClan.getRole(player.getName());
        // Opening the shop needs the canManageCoins permission, not just membership.
        if (!playerClan.hasPermission(playerRole, "canManageCoins")) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + plugin.getConfig().getString("messages.noPermissionToManageCoins")));
            return;
        }

        plugin.getClanShopMenu().openMenu(player);
    }

    private void handleClanPvp(Player player) {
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

        // Role names are compared case-insensitively, and only leader or moderator may toggle PvP.
        if (!playerClan.getRole(player.getName()).equalsIgnoreCase("leader") &&
                !playerClan.getRole(player.getName()).equalsIgnoreCase("moderator")) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED +
                    "Только лидер или модератор клана может изменять настройки PvP."));
            return;
        }

        boolean pvpEnabled = playerClan.isPvpEnabled();
        playerClan.setPvpEnabled(!pvpEnabled);

        // The message follows the state read before the toggle, so a clan that had PvP on is told
        // it is now off.
        String message = pvpEnabled
                ? ChatColor.RED + "PvP между участниками клана выключено."
                : ChatColor.GREEN + "PvP между участниками клана включено.";
        player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + message));
    }

    private void handleClanMenu(Player player) {
        FileConfiguration menuConfig = PmClans.getInstance().getCustomConfig("menus/menu.yml");

        if (menuConfig == null) {
            player.sendMessage(ChatColor.RED + "Конфигурация меню не найдена.");
            return;
        }

        String title = translateColorCodes(menuConfig.getString("menu.title", "&6Меню клана"));
        int size = menuConfig.getInt("menu.size", 27);

        // Accepted sizes are 9, 18, 27, 36, 45 and 54; 0 passes the modulo test but is rejected by
        // the lower bound.
        if (size % 9 != 0 || size <= 0 || size > 54) {
            player.sendMessage(ChatColor.RED + "Некорректный размер меню в конфигурации. Размер должен быть кратен 9 и находиться в диапазоне от 9 до 54.");
            return;
        }

        Inventory menu = Bukkit.createInventory(null, size, title);
        ClanManager clanManager = plugin.getClanManager();
        Clan playerClan = null;

        for (Clan clan : clanManager.getClans().values()) {
            if (clan.getMembers().contains(player.getName())) {
                playerClan = clan;
                break;
            }
        }

        for (String key : menuConfig.getConfigurationSection("menu.items").getKeys(false)) {
            // An item without a slot key lands in slot 0.
            int slot = menuConfig.getInt("menu.items." + key + ".slot");
            String materialName = menuConfig.getString("menu.items." + key + ".material", "STONE");
            // An unrecognized material name falls back to stone instead of failing the menu.
            Material material = Material.getMaterial(materialName);

            if (material == null) {
                material = Material.STONE;
            }

            String name = translateColorCodes(menuConfig.getString("menu.items." + key + ".name"));
            List<String> lore = new ArrayList<>();

            for (String line : menuConfig.getStringList("menu.items." + key + ".lore")) {
                // Colour codes are translated before placeholders are filled, so codes inside a
                // clan name are shown as typed.
                lore.add(translateColorCodes(line)
                        .replace("{clanName}", playerClan != null ? playerClan.getName() : "Нет клана")
                        .replace("{clanLevel}", playerClan != null ? String.valueOf(playerClan.getLevel()) : "N/A")
                        .replace("{clanExperience}", playerClan != null ? String.valueOf(playerClan.getTotalExperience()) : "N/A")
                        .replace("{clanCoins}", playerClan != null ? String.valueOf(playerClan.getCoins()) : "N/A")
                        .replace("{clanMembersCount}", playerClan != null ? String.valueOf(playerClan.getMembers().size()) : "N/A")
                );
            }

            ItemStack item = new ItemStack(material);
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(name);
            meta.setLore(lore);
            item.setItemMeta(meta);

            menu.setItem(slot, item);
        }

        player.openInventory(menu);
    }

    public void handleClanMenuClick(InventoryClickEvent event) {
        String title = event.getView().getTitle();
        String prefix = translateColorCodes(plugin.getConfig().getString("messages.prefix", "&6Кланы &7>> "));

        // Menus are recognized only by exact title, so a menu.title other than the default is not
        // handled here.
        if (title.equals(translateColorCodes("&6Меню клана")) ||
                title.equals(translateColorCodes("&6Управление кланом"))) {
            // Cancelling keeps items from being taken out of or moved around in the menu.
            event.setCancelled(true);
            Player player = (Player) event.getWhoClicked();
            ItemStack clickedItem = event.getCurrentItem();

            if (clickedItem == null || clickedItem.getType() == Material.AIR) {
                return;
            }

            ItemMeta meta = clickedItem.getItemMeta();
            if (meta == null) {
                return;
            }

            String displayName = meta.getDisplayName();

            // Buttons are matched by display name, so item names in menu.yml must match these
            // strings exactly, colours included.
            if (title.equals(translateColorCodes("&6Меню клана"))) {
                if (displayName.equals(translateColorCodes("&aМой клан"))) {
                    displayMyClanInfo(player);
                } else if (displayName.equals(translateColorCodes("&aЧужие кланы"))) {
                    openOtherClansMenu(player);
                } else if (displayName.equals(translateColorCodes("&aКлановый магазин"))) {
                    // The shop goes through the command, so its clan and coin-permission checks
                    // still apply.
                    player.performCommand("clan shop");
                } else if (displayName.equals(translateColorCodes("&aУправление кланом"))) {
                    openClanManagementMenu(player);
                } else if (displayName.equals(translateColorCodes("&aДом клана"))) {
                    teleportToClanHome(player);
                }
            } else if (title.equals(translateColorCodes("&6Управление кланом"))) {
                if (displayName.equals(translateColorCodes("&aПовысить игрока"))) {
                    player.sendMessage(prefix + translateColorCodes("&aИспользуйте команду &e/clan promote <игрок>&a."));
                } else if (displayName.equals(translateColorCodes("&aПонизить игрока"))) {
                    player.sendMessage(prefix + translateColorCodes("&aИспользуйте команду &e/clan demote <игрок>&a."));
                } else if (displayName.equals(translateColorCodes("&aВыгнать игрока"))) {
                    player.sendMessage(prefix + translateColorCodes("&aИспользуйте команду &e/clan kick <игрок>&a."));
                } else if (displayName.equals(translateColorCodes("&aУстановить дом"))) {
                    player.sendMessage(prefix + translateColorCodes("&aИспользуйте команду &e/clan sethome <название>&a."));
                } else if (displayName.equals(translateColorCodes("&aРаспустить клан"))) {
                    // Disbanding also runs as a command, which keeps whatever checks the command
                    // applies.
                    player.performCommand("clan disband");
                }
            }
        } else if (title.equals(translateColorCodes("&6Список кланов"))) {
            // The clan list has no actions; clicks there are only cancelled.
            event.setCancelled(true);
        }
    }
}
