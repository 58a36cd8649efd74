package ru.obvonix.pmclans;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Routes "/clan" subcommands to their handlers, opens custom menus, handles clan purchases
 * and relays clan chat.
 */
public class ClanCommandExecutor implements CommandExecutor, Listener {

    private final PmClans plugin;
    private final Map<String, String> pendingInvites = new HashMap<>();
    private final Set<String> clanChatMode;

    public ClanCommandExecutor(PmClans plugin) {
        this.plugin = plugin;
        this.clanChatMode = new HashSet<>();
    }

    /**
     * Every branch returns true, so Bukkit never prints the command's usage text; each wrong input
     * gets its own message instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            // Показать помощь по командам, если аргументы отсутствуют
            if (sender instanceof Player) {
                handleClanHelp((Player) sender);
            } else {
                sender.sendMessage("Используйте /clan admin help для списка команд.");
            }
            return true;
        }

        // Player subcommands are listed twice, once in the outer case list and once in the inner
        // switch. A name added only to the inner switch is never reached and falls to the outer
        // default, so both lists have to change together.
        switch (args[0].toLowerCase()) {

            case "help":
                if (sender instanceof Player) {
                    handleClanHelp((Player) sender);
                } else {
                    sender.sendMessage("Используйте /clan admin help для списка команд.");
                }
                break;

            case "shop":
            case "pvp":
            case "menu":
            case "accept":
            case "home":
            case "promote":
            case "demote":
            case "kick":
            case "leave":
            case "sethome":
            case "delhome":
            case "create":
            case "invite":
            case "disband":
            case "info":
            case "tops":
            case "chat":
            case "buy":
                // Команды, доступные только игрокам
                if (sender instanceof Player) {
                    Player player = (Player) sender;

                    // Проверка на право на использование основных команд /clan
                    if (!player.hasPermission("pmclans.use")) {
                        player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") +
                                ChatColor.RED + "У вас нет прав для использования этой команды."));
                        return true;
                    }

                    switch (args[0].toLowerCase()) {
                        case "shop":
                            handleClanShop(player);
                            break;
                        case "pvp":
                            handleClanPvp(player);
                            break;
                        case "menu":
                            // Arguments after the ones a handler reads are ignored, so "/clan kick
                            // Name extra" acts like "/clan kick Name".
                            if (args.length < 2) {
                                handleClanMenu(player);
                            } else {
                                openCustomMenu(player, args[1]);
                            }
                            break;
                        case "accept":
                            handleClanAccept(player);
                            break;
                        case "home":
                            if (args.length < 2) {
                                handleClanHome(player);  // Основной дом
                            } else {
                                handleClanHome(player, args[1]);  // Дом с указанным названием
                            }
                            break;
                    case "promote":
                        if (args.length < 2) {
                            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Используйте: /clan promote <игрок>"));
                            return true;
                        }
                        handleClanPromote(player, args[1]);
                        break;

                        case "demote":
                            if (args.length < 2) {
                                player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Используйте: /clan demote <игрок>"));
                                return true;
                            }
                            handleClanDemote(player, args[1]);
                            break;

                        case "kick":
                            if (args.length < 2) {
                                player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Используйте: /clan kick <игрок>"));
                                return true;
                            }
                            handleClanKick(player, args[1]);
                            break;
                        case "leave":
                            handleClanLeave(player);
                            break;
                        case "sethome":
                            if (args.length < 2) {
                                player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Используйте: /clan sethome <название>"));
                                return true;
                            }
                            handleClanSetHome(player, args[1]);
                            break;

                        case "delhome":
                            if (args.length < 2) {
                                player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Используйте: /clan delhome <название>"));
                                return true;
                            }
                            handleClanDelHome(player, args[1]);
                            break;
                        case "create":
                            if (args.length < 2) {
                                player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Используйте: /clan create <название>"));
                                return true;
                            }
                            handleCreateClan(player, args[1]);
                            break;
                        case "invite":
                            if (args.length < 2) {
                                player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Используйте: /clan invite <игрок>"));
                                return true;
                            }
                            handleClanInvite(player, args[1]);
                            break;
                        case "disband":
                            handleClanDisband(player);
                            break;
                        case "info":
                            if (args.length < 2) {
                                handleClanInfo(player);
                            } else {
                                handleClanInfo(player, args[1]);
                            }
                            break;
                        case "tops":
                            handleClanTops(player);
                            break;
                        case "chat":
                            toggleClanChatMode(player);
                            break;
                            case "buy":
                                if (args.length < 2) {
                                    player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Используйте: /clan buy <предмет>"));
                                    return true;
                                }
                                handleClanBuy(player, args[1]);
                                break;
                        default:
                            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Неизвестная команда. Используйте: /clan help для списка команд."));
                            break;
                    }
                } else {
                    sender.sendMessage("Эта команда доступна только игрокам.");
                }
                break;

            case "admin":
                // Admin commands check a different permission node than the "pmclans.use" node
                // used for player commands.
                if (sender.hasPermission("pmclan.admin")) {
                    if (args.length < 2) {
                        sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Используйте: /clan admin help для списка команд."));
                        return true;
                    }
                    // The whole args array is passed on, so args[0] is still "admin" and args[1]
                    // is the admin subcommand.
                    handleAdminCommands(sender, args);
                } else {
                    sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "У вас нет прав для использования этой команды."));
                }
                break;

            default:
                sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Неизвестная команда. Используйте: /clan help для списка команд."));
                break;
        }
        return true;
    }

    /**
     * The menu name comes straight from the player and becomes part of a file path, so it is
     * checked before any config is loaded.
     */
    private void openCustomMenu(Player player, String menuName) {
        CustomMenuManager menuManager = plugin.getMenuManager();
        if (!isMenuPathInsideMenus(menuName)) {
            player.sendMessage(ChatColor.RED + "Меню " + menuName + " не найдено.");
            return;
        }
        FileConfiguration menuConfig = plugin.getCustomConfig("menus/" + menuName + ".yml");

        if (menuConfig == null) {
            player.sendMessage(ChatColor.RED + "Меню " + menuName + " не найдено.");
            return;
        }

        // A menu file with no size setting gets a 27-slot menu.
        int size = menuConfig.getInt("menu-settings.size", 27);

        // Создаем меню в MenuManager
        menuManager.createCustomMenu(menuName, size);

        // Добавляем предметы в меню
        ConfigurationSection itemsSection = menuConfig.getConfigurationSection("items");
        // A menu file with no "items" section still opens, just empty.
        if (itemsSection != null) {
            for (String key : itemsSection.getKeys(false)) {
                // An entry without a slot key gets slot 0, so several such entries all land in
                // slot 0.
                int slot = itemsSection.getInt(key + ".slot");
                String materialName = itemsSection.getString(key + ".material", "STONE");
                Material material = Material.getMaterial(materialName);
                // An unknown or misspelled material name shows as stone instead of failing the
                // whole menu.
                if (material == null) {
                    material = Material.STONE;
                }
                String name = translateColorCodes(itemsSection.getString(key + ".name"));

                List<String> lore = new ArrayList<>();
                for (String line : itemsSection.getStringList(key + ".lore")) {
                    lore.add(translateColorCodes(line));
                }

                ItemStack item = new ItemStack(material);
                ItemMeta meta = item.getItemMeta();
                if (meta != null) {
                    meta.setDisplayName(name);
                    meta.setLore(lore);
                    item.setItemMeta(meta);
                }

                // Добавляем предмет в меню
                menuManager.addItemToMenu(menuName, slot, item, ClickType.LEFT, "");

                // Привязываем команды к предметам (левый и правый клик)
                List<String> leftClickCommands = itemsSection.getStringList(key + ".left_click_commands");
                for (String command : leftClickCommands) {
                    menuManager.addCommandToItem(menuName, slot, ClickType.LEFT, command);
                }

                List<String> rightClickCommands = itemsSection.getStringList(key + ".right_click_commands");
                for (String command : rightClickCommands) {
                    menuManager.addCommandToItem(menuName, slot, ClickType.RIGHT, command);
                }
            }
        }

        // Открываем меню для игрока
        menuManager.openMenu(player, menuName);
    }

    /**
     * This accepts only names that stay inside "menus" after normalizing. "shop" gives
     * menus/shop.yml and passes. "../config" normalizes to config.yml and is refused. An absolute
     * name replaces the base when resolved and is refused. A name the platform cannot parse as a
     * path throws InvalidPathException and is refused.
     */
    private boolean isMenuPathInsideMenus(String menuName) {
        try {
            Path base = Paths.get("menus");
            Path resolved = base.resolve(menuName + ".yml").normalize();
            return !resolved.isAbsolute() && resolved.startsWith(base) && !resolved.equals(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }
    /**
     * Returns true only when the price was fully taken and both stores were saved. On false the
     * player has already been told why.
     */
    private boolean handlePurchase(Player player, int price, boolean useAdminCoins) {
        ClanManager clanManager = plugin.getClanManager();
        Clan playerClan = clanManager.getClanByPlayer(player.getName());

        if (playerClan != null) {
            // Берем монеты игрока
            int playerCoins = plugin.getDataConfig().getInt("clans." + playerClan.getName() + ".members." + player.getName() + ".coins", 0);

            // With admin coins the order is clan, then player, then admin. For price 100 with clan
            // 30, player 50 and admin 40, clan and player drop to 0 and the remaining 20 is taken
            // with the admin flag set.
            if (useAdminCoins) {
                // Проверяем, есть ли достаточное количество коинов
                if (playerClan.getCoins() + playerClan.getAdminCoins() + playerCoins >= price) {
                    // Вычитаем сначала коины клана, затем монеты игрока, затем адм-коины
                    if (playerClan.getCoins() >= price) {
                        playerClan.addCoins(-price, false);
                    } else if (playerClan.getCoins() + playerCoins >= price) {
                        // Example: price 100, clan 30, player coins 80. The clan drops to 0 and
                        // the player keeps 80 - 70 = 10.
                        int remainingPrice = price - playerClan.getCoins();
                        playerClan.setCoins(0);
                        plugin.getDataConfig().set("clans." + playerClan.getName() + ".members." + player.getName() + ".coins", playerCoins - remainingPrice);
                    } else {
                        int remainingPrice = price - playerClan.getCoins() - playerCoins;
                        playerClan.setCoins(0);
                        plugin.getDataConfig().set("clans." + playerClan.getName() + ".members." + player.getName() + ".coins", 0);
                        playerClan.addCoins(-remainingPrice, true);
                    }
                    // Clan data and member data are in two separate files, so both are saved after
                    // any change.
                    clanManager.saveClansToFile();
                    plugin.saveDataConfig();
                    return true;
                } else {
                    player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "У вашего клана недостаточно коинов для покупки."));
                    return false;
                }
            } else {
                // Проверяем обычные коины
                if (playerClan.getCoins() + playerCoins >= price) {
                    // Вычитаем сначала обычные коины, потом монеты игрока
                    if (playerClan.getCoins() >= price) {
                        playerClan.addCoins(-price, false);
                    } else {
                        int remainingPrice = price - playerClan.getCoins();
                        playerClan.setCoins(0);
                        plugin.getDataConfig().set("clans." + playerClan.getName() + ".members." + player.getName() + ".coins", playerCoins - remainingPrice);
                    }
                    clanManager.saveClansToFile();
                    plugin.saveDataConfig();
                    return true;
                } else {
                    player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "У вашего клана недостаточно коинов для покупки."));
                    return false;
                }
            }
        } else {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Вы не состоите в клане."));
            return false;
        }
    }

    private void handleClanBuy(Player player, String itemKey) {
        FileConfiguration config = plugin.getConfig();
        FileConfiguration shopConfig = plugin.getCustomConfig("menus/shop.yml");

        String path = "items." + itemKey;

        // The key must exist in both the main config and shop.yml. The price and admin flag come
        // from shop.yml, while the material, name and lore come from the main config.
        if (!config.contains(path) || !shopConfig.contains(path)) {
            player.sendMessage(ChatColor.RED + "Предмет с таким ключом не найден.");
            return;
        }

        // Получаем параметры предмета
        int price = shopConfig.getInt(path + ".price", 0);
        boolean useAdminCoins = shopConfig.getBoolean(path + ".useAdminCoins", false);
        ClanManager clanManager = plugin.getClanManager();
        Clan playerClan = clanManager.getClanByPlayer(player.getName());

        if (playerClan == null) {
            player.sendMessage(ChatColor.RED + "Вы не состоите в клане.");
            return;
        }

        // Проверяем, имеет ли игрок разрешение снимать коины
        String playerRole = playerClan.getRole(player.getName());
        if (!playerClan.hasPermission(playerRole, "canManageCoins")) {
            player.sendMessage(ChatColor.RED + "Только игроки с соответствующими правами могут совершать покупки.");
            return;
        }

        // Проверка наличия коинов
        int playerCoins = plugin.getDataConfig().getInt("clans." + playerClan.getName() + ".members." + player.getName() + ".coins", 0);
        int adminCoins = playerClan.getAdminCoins();
        int clanCoins = playerClan.getCoins();

        if (useAdminCoins) {
            if (clanCoins + adminCoins + playerCoins < price) {
                player.sendMessage(ChatColor.RED + "У вашего клана недостаточно коинов для покупки этого предмета.");
                return;
            }
        } else {
            if (clanCoins + playerCoins < price) {
                player.sendMessage(ChatColor.RED + "У вашего клана недостаточно коинов для покупки этого предмета.");
                return;
            }
        }

        // Берем информацию о предмете
        Material material = Material.getMaterial(config.getString(path + ".material", "STONE"));
        if (material == null) {
            material = Material.STONE;
        }
        String name = translateColorCodes(config.getString(path + ".name", "&6Клановый предмет"));
        List<String> lore = config.getStringList(path + ".lore");

        // Создаем предмет
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);

        List<String> coloredLore = new ArrayList<>();
        for (String line : lore) {
            coloredLore.add(translateColorCodes(line));
        }
        meta.setLore(coloredLore);
        item.setItemMeta(meta);

        // Снимаем коины: сначала монеты игрока, затем адм-коины, затем коины клана
        int remainingPrice = price;
        if (playerCoins >= remainingPrice) {
            plugin.getDataConfig().set("clans." + playerClan.getName() + ".members." + player.getName() + ".coins", playerCoins - remainingPrice);
        } else {
            remainingPrice -= playerCoins;
            plugin.getDataConfig().set("clans." + playerClan.getName() + ".members." + player.getName() + ".coins", 0);
            // Without the admin flag this branch is skipped, and everything beyond the player's
            // coins comes out of the clan balance.
            if (useAdminCoins && adminCoins >= remainingPrice) {
                playerClan.addCoins(-remainingPrice, true);  // Снимаем коины админа
            } else {
                if (useAdminCoins) {
                    remainingPrice -= adminCoins;
                    playerClan.addCoins(-adminCoins, true);  // Снимаем все коины админа
                }
                playerClan.setCoins(clanCoins - remainingPrice);  // Снимаем обычные коины клана
            }
        }

        // Both files are saved before the item is handed over, so the coins are recorded as spent
        // even if the hand-over does not finish.
        clanManager.saveClansToFile();
        plugin.saveDataConfig();

        // Даем предмет игроку
        player.getInventory().addItem(item);
        player.sendMessage(ChatColor.GREEN + "Вы успешно купили " + name + " за " + price + " коинов.");
    }

    /**
     * AsyncPlayerChatEvent can fire off the main server thread, so this handler reads clanChatMode
     * and the clan data from that thread.
     */
    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();

        // Проверка, находится ли игрок в режиме клан-чата
        if (clanChatMode.contains(player.getName())) {
            ClanManager clanManager = plugin.getClanManager();
            Clan playerClan = null;

            // Найти клан игрока, перебирая всех участников кланов
            for (Clan clan : clanManager.getClans().values()) {
                if (clan.getMembers().contains(player.getName())) {
                    playerClan = clan;
                    break;
                }
            }

            // A player left in chat mode who belongs to no clan has the message go to public chat,
            // because the event is cancelled only when a clan is found.
            if (playerClan != null) {
                event.setCancelled(true); // Отменяем отправку сообщения в общий чат

                // Формируем сообщение с префиксом
                String message = translateColorCodes(plugin.getConfig().getString("messages.prefix") + "&7[Клановый чат] " + player.getName() + ": " + event.getMessage());

                // Отправляем сообщение всем участникам клана
                for (String memberName : playerClan.getMembers()) {
                    Player member = Bukkit.getPlayer(memberName);
                    // Members who are offline are skipped, so the message is not queued for them.
                    if (member != null && member.isOnline()) {
                        member.sendMessage(message);
                    }
                }
            }
        }
    }
}
