/*
 * Serves the /clan command for players and admins, together with the inventory menus that front
 * it, clan-only chat, clan purchases and the clan's share of player experience. onCommand
 * lowercases the first argument. Player subcommands pass a pmclans.use check and then go to one
 * handler each; admin subcommands go through handleAdminCommands. Most player handlers first find
 * the caller's clan by scanning every clan's member set for the exact player name. Clan and
 * ClanManager hold membership, roles, levels and clan coins, while per-member stats and coins and
 * the clan homes are read and written directly in the plugin's data config under
 * clans.<clan>.members.<player> and clans.<clan>.homes.<home>. Pending invites live only in this
 * object's memory, menus are told apart by their translated inventory titles, and menu items are
 * told apart by their display names.
 */
package ru.obvonix.pmclans;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Routes "/clan" subcommands to their handlers, opens custom menus, handles clan purchases
 * and relays clan chat.
 */
public class ClanCommandExecutor implements CommandExecutor, Listener {

    /**
     * The source of every config file, manager and save call used here. The class caches no config
     * values of its own, so each handler reads config.yml and the data config as they are at call
     * time.
     */
    private final PmClans plugin;
    /**
     * Maps an invited player's exact name to the name of the inviting clan, so a player holds at
     * most one invite at a time. Only handleClanAccept removes entries, and the map is never
     * written to disk, so invites last until accepted or until this object is discarded.
     */
    private final Map<String, String> pendingInvites = new HashMap<>(); // Хранение приглашений
    /**
     * Player names read by onPlayerChat and isInClanChatMode to decide whether a chat line goes to
     * the clan only. The /clan chat toggle works on the set returned by PmClans.getClanChatMode().
     */
    private final Set<String> clanChatMode;

    public ClanCommandExecutor(PmClans plugin) {
        this.plugin = plugin;
        this.clanChatMode = new HashSet<>();
    }

    /**
     * Returns true on every path, including errors and unknown subcommands, so Bukkit never adds
     * the command's usage text on top of the messages sent here.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare /clan shows the configured help to players, while the console is pointed at the
        // admin help, because handleClanHelp takes a Player.
        if (args.length == 0) {
            // Показать помощь по командам, если аргументы отсутствуют
            if (sender instanceof Player) {
                handleClanHelp((Player) sender);
            } else {
                sender.sendMessage("Используйте /clan admin help для списка команд.");
            }
            return true;
        }

        // Only the subcommand name is lowercased, so "/clan HOME" works, but later arguments such
        // as player, clan and home names keep the case that was typed.
        switch (args[0].toLowerCase()) {

            case "help":
                if (sender instanceof Player) {
                    handleClanHelp((Player) sender);
                } else {
                    sender.sendMessage("Используйте /clan admin help для списка команд.");
                }
                break;

            // Every name in this fall-through list shares one player-only block. A name added here
            // but not to the inner switch below lands in that switch's default branch and gets the
            // unknown-command reply.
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
                    // The cast is safe because of the instanceof check just above, and each
                    // handler below receives a Player.
                    Player player = (Player) sender;

                    // Проверка на право на использование основных команд /clan
                    if (!player.hasPermission("pmclans.use")) {
                        // The pmclans.use check covers every subcommand in the list, so a player
                        // without it can use only help. The admin branch checks a different node,
                        // pmclan.admin.
                        player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") +
                                ChatColor.RED + "У вас нет прав для использования этой команды."));
                        return true;
                    }

                    // Dispatches a second time on the same lowercased name; argument-count checks
                    // are done here, before any handler runs.
                    switch (args[0].toLowerCase()) {
                        case "shop":
                            handleClanShop(player);
                            break;
                        case "pvp":
                            handleClanPvp(player);
                            break;
                        case "menu":
                            // With no name this opens the fixed clan menu from menus/menu.yml.
                            // With a name, for example "/clan menu shop", it builds the custom
                            // menu from menus/shop.yml through openCustomMenu.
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
                            // "/clan home" lets handleClanHome choose the first stored home.
                            // "/clan home base" asks for the home named base, and that method
                            // falls back to the first home if base does not exist.
                            if (args.length < 2) {
                                handleClanHome(player);  // Основной дом
                            } else {
                                handleClanHome(player, args[1]);  // Дом с указанным названием
                            }
                            break;
                    case "promote":
                        // Promote, demote, kick, sethome, delhome, create, invite and buy all need
                        // a second argument. Without it they reply with their usage and return at
                        // once, so the handler never sees a missing index.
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
                        // Without a name this shows the caller's own clan with full stats. With a
                        // name, handleClanInfo(player, name) shows another clan with most numbers
                        // hidden.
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
                            // The chat subcommand never reaches onPlayerChat directly. It only
                            // flips the player's chat-mode entry, and later chat events then read
                            // that state.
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
                    // Console senders reach this branch for every player-only subcommand, because
                    // none of them can work without a Player location, inventory or name.
                    sender.sendMessage("Эта команда доступна только игрокам.");
                }
                break;

            case "admin":
                // The node here is pmclan.admin, not pmclans.use. handleAdminCommands checks the
                // node and the argument count again, so both rules still hold if that method is
                // reached another way.
                if (sender.hasPermission("pmclan.admin")) {
                    if (args.length < 2) {
                        sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Используйте: /clan admin help для списка команд."));
                        return true;
                    }
                    // The full args array is passed on, so admin handlers index their own
                    // arguments from args[2] onward; args[1] is the admin subcommand.
                    handleAdminCommands(sender, args);
                } else {
                    sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "У вас нет прав для использования этой команды."));
                }
                break;

            default:
                // Unknown first arguments get the same reply whether the sender is a player or the
                // console.
                sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Неизвестная команда. Используйте: /clan help для списка команд."));
                break;
        }
        return true;
    }

    /**
     * Builds a menu from menus/<menuName>.yml on every call and opens it. The steps are: check the
     * name stays inside the menus folder, load the file, create the menu in CustomMenuManager at
     * the configured size, add each item with its click commands, then open it. Because the
     * manager holds the commands, clicks on these menus are handled there and not by the click
     * handlers in this class.
     */
    void openCustomMenu(Player player, String menuName) {
        CustomMenuManager menuManager = plugin.getMenuManager();
        // The path guard runs before getCustomConfig, so a name such as "../config" is never
        // turned into a file path that leaves the menus folder.
        if (!isMenuPathInsideMenus(menuName)) {
            player.sendMessage(ChatColor.RED + "Меню " + menuName + " не найдено.");
            return;
        }
        FileConfiguration menuConfig = plugin.getCustomConfig("menus/" + menuName + ".yml");

        // A missing or unreadable file gives the same not-found reply as a rejected name, so the
        // player cannot tell the two apart.
        if (menuConfig == null) {
            player.sendMessage(ChatColor.RED + "Меню " + menuName + " не найдено.");
            return;
        }

        // Defaults to 27 slots, three rows, when menu-settings.size is absent. This value is
        // handed to createCustomMenu as is.
        int size = menuConfig.getInt("menu-settings.size", 27);

        // Создаем меню в MenuManager
        menuManager.createCustomMenu(menuName, size);

        // Добавляем предметы в меню
        ConfigurationSection itemsSection = menuConfig.getConfigurationSection("items");
        // Without an items section the menu still opens, just empty.
        if (itemsSection != null) {
            for (String key : itemsSection.getKeys(false)) {
                // getInt returns 0 when the slot key is missing, so an item without a slot is
                // placed in the first slot.
                int slot = itemsSection.getInt(key + ".slot");
                String materialName = itemsSection.getString(key + ".material", "STONE");
                // A missing material key reads as "STONE", and a name that Bukkit does not
                // recognise also ends up as STONE, so a typo shows a stone block instead of
                // failing.
                Material material = Material.getMaterial(materialName);
                if (material == null) {
                    material = Material.STONE;
                }
                // The name and every lore line go through translateColorCodes, so both &-codes and
                // &#RRGGBB hex colours in the YAML are shown as colours.
                String name = translateColorCodes(itemsSection.getString(key + ".name"));

                List<String> lore = new ArrayList<>();
                for (String line : itemsSection.getStringList(key + ".lore")) {
                    lore.add(translateColorCodes(line));
                }

                ItemStack item = new ItemStack(material);
                ItemMeta meta = item.getItemMeta();
                // Items such as AIR have no meta, and for them the name and lore are skipped and
                // the bare item is used.
                if (meta != null) {
                    meta.setDisplayName(name);
                    meta.setLore(lore);
                    item.setItemMeta(meta);
                }

                // Добавляем предмет в меню
                menuManager.addItemToMenu(menuName, slot, item, ClickType.LEFT, "");

                // Привязываем команды к предметам (левый и правый клик)
                List<String> leftClickCommands = itemsSection.getStringList(key + ".left_click_commands");
                // Each entry in left_click_commands is registered in file order for ClickType.LEFT
                // on this slot, after the item itself was added with an empty command. The
                // right_click_commands loop below does the same for ClickType.RIGHT.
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
     * Resolves "menus/<menuName>.yml", normalises away "." and ".." steps, and accepts the result
     * only if it is relative and still under menus. For example, "sub/a" gives menus/sub/a.yml and
     * is accepted. "../config" gives config.yml, which is outside menus, and an absolute name
     * resolves to an absolute path; both are rejected.
     */
    private boolean isMenuPathInsideMenus(String menuName) {
        try {
            Path base = Paths.get("menus");
            Path resolved = base.resolve(menuName + ".yml").normalize();
            // Checking the normalised path matters, because the raw "menus/../x.yml" does start
            // with menus but points outside it. The last test rejects a result equal to the folder
            // itself.
            return !resolved.isAbsolute() && resolved.startsWith(base) && !resolved.equals(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }
    /**
     * Charges price to the caller's clan and returns whether the charge went through; on every
     * failure the player has already been told why. It spends clan coins first, then the player's
     * own stored coins, and then, only when useAdminCoins is set, the clan's admin coins. On
     * success it saves both the clan file and the data config.
     */
    private boolean handlePurchase(Player player, int price, boolean useAdminCoins) {
        ClanManager clanManager = plugin.getClanManager();
        Clan playerClan = clanManager.getClanByPlayer(player.getName());

        if (playerClan != null) {
            // Берем монеты игрока
            int playerCoins = plugin.getDataConfig().getInt("clans." + playerClan.getName() + ".members." + player.getName() + ".coins", 0);

            if (useAdminCoins) {
                // Проверяем, есть ли достаточное количество коинов
                if (playerClan.getCoins() + playerClan.getAdminCoins() + playerCoins >= price) {
                    // Вычитаем сначала коины клана, затем монеты игрока, затем адм-коины
                    if (playerClan.getCoins() >= price) {
                        playerClan.addCoins(-price, false);
                    } else if (playerClan.getCoins() + playerCoins >= price) {
                        // Clan coins run short but clan plus player coins suffice. For example,
                        // clan 40, player 80, price 100: remainingPrice = 60, clan coins become 0,
                        // player coins become 20, and admin coins are untouched.
                        int remainingPrice = price - playerClan.getCoins();
                        playerClan.setCoins(0);
                        plugin.getDataConfig().set("clans." + playerClan.getName() + ".members." + player.getName() + ".coins", playerCoins - remainingPrice);
                    } else {
                        // All three pools are needed. For example, clan 40, player 30, admin 50,
                        // price 100: remainingPrice = 30, clan and player both drop to 0, and
                        // admin coins become 20 through addCoins(-30, true).
                        int remainingPrice = price - playerClan.getCoins() - playerCoins;
                        playerClan.setCoins(0);
                        plugin.getDataConfig().set("clans." + playerClan.getName() + ".members." + player.getName() + ".coins", 0);
                        playerClan.addCoins(-remainingPrice, true);
                    }
                    // Clan totals are saved to the clans file and member coins to the data config,
                    // so both saves are needed to keep the two pools in step on disk.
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

    /**
     * Handles "/clan buy <key>". It checks that the key exists, that the caller is in a clan, that
     * their role has canManageCoins and that the pools can cover the price. It then builds the
     * item, takes coins, saves, and hands the item over. Coins are taken before the item is given,
     * and both saves happen before addItem.
     */
    private void handleClanBuy(Player player, String itemKey) {
        FileConfiguration config = plugin.getConfig();
        FileConfiguration shopConfig = plugin.getCustomConfig("menus/shop.yml");

        String path = "items." + itemKey;

        // The key must exist under items in both config.yml and menus/shop.yml. The price and
        // useAdminCoins come from the shop file, while material, name and lore come from
        // config.yml.
        if (!config.contains(path) || shopConfig == null || !shopConfig.contains(path)) {
            player.sendMessage(ChatColor.RED + "Предмет с таким ключом не найден.");
            return;
        }

        // Получаем параметры предмета
        int price = shopConfig.getInt(path + ".price", 0);
        // A missing price reads as 0 and a missing flag as false, so an entry with neither is free
        // and uses only clan and player coins.
        boolean useAdminCoins = shopConfig.getBoolean(path + ".useAdminCoins", false);
        ClanManager clanManager = plugin.getClanManager();
        Clan playerClan = clanManager.getClanByPlayer(player.getName());

        if (playerClan == null) {
            player.sendMessage(ChatColor.RED + "Вы не состоите в клане.");
            return;
        }

        // Проверяем, имеет ли игрок разрешение снимать коины
        String playerRole = playerClan.getRole(player.getName());
        // The role permission is checked before any coin reading, so members without
        // canManageCoins learn about the missing right even when the clan could pay.
        if (!playerClan.hasPermission(playerRole, "canManageCoins")) {
            player.sendMessage(ChatColor.RED + "Только игроки с соответствующими правами могут совершать покупки.");
            return;
        }

        // Проверка наличия коинов
        int playerCoins = plugin.getDataConfig().getInt("clans." + playerClan.getName() + ".members." + player.getName() + ".coins", 0);
        int adminCoins = playerClan.getAdminCoins();
        int clanCoins = playerClan.getCoins();

        // These checks guarantee that the pools spent below add up to at least price, so the
        // deduction never has to stop halfway.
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
        // The display name is translated before use, and that same coloured name is repeated in
        // the success message.
        String name = translateColorCodes(config.getString(path + ".name", "&6Клановый предмет"));
        List<String> lore = config.getStringList(path + ".lore");

        // Создаем предмет
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);

        // Lore lines are coloured one by one into a new list, so the list returned by the config
        // is left as it was.
        List<String> coloredLore = new ArrayList<>();
        for (String line : lore) {
            coloredLore.add(translateColorCodes(line));
        }
        meta.setLore(coloredLore);
        item.setItemMeta(meta);

        // Снимаем коины: сначала монеты игрока, затем адм-коины, затем коины клана
        int remainingPrice = price;
        // The player's own coins are spent first. For example, player 30, admin 50, clan 200,
        // price 100 with admin coins allowed: the player drops to 0 and 70 remains to pay.
        if (playerCoins >= remainingPrice) {
            plugin.getDataConfig().set("clans." + playerClan.getName() + ".members." + player.getName() + ".coins", playerCoins - remainingPrice);
        } else {
            remainingPrice -= playerCoins;
            plugin.getDataConfig().set("clans." + playerClan.getName() + ".members." + player.getName() + ".coins", 0);
            // Admin coins cover the rest when allowed and large enough. Continuing the example, 50
            // < 70, so this branch is skipped.
            if (useAdminCoins && adminCoins >= remainingPrice) {
                playerClan.addCoins(-remainingPrice, true);  // Снимаем коины админа
            } else {
                if (useAdminCoins) {
                    // All admin coins are spent: remainingPrice goes from 70 to 20, and admin
                    // coins drop by 50.
                    remainingPrice -= adminCoins;
                    playerClan.addCoins(-adminCoins, true);  // Снимаем все коины админа
                }
                // Clan coins are set from the earlier snapshot, not reduced in place. In the
                // example this gives 200 - 20 = 180. When admin coins are not allowed, the whole
                // 70 comes from here, giving 130.
                playerClan.setCoins(clanCoins - remainingPrice);  // Снимаем обычные коины клана
            }
        }

        // Both files are written before the item is given, so the coin change is already on disk
        // when the player receives it.
        clanManager.saveClansToFile();
        plugin.saveDataConfig();

        // Даем предмет игроку
        player.getInventory().addItem(item);
        // The success message uses the translated display name and the shop price.
        player.sendMessage(ChatColor.GREEN + "Вы успешно купили " + name + " за " + price + " коинов.");
    }

    /**
     * Turns a chat line into a clan-only message when the sender's name is in this object's
     * chat-mode set. AsyncPlayerChatEvent is normally fired off the main server thread, so the
     * clan scan and sendMessage calls here run on that thread.
     */
    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();

        // Проверка, находится ли игрок в режиме клан-чата
        if (clanChatMode.contains(player.getName())) {
            // The clan is found by scanning every clan's member set; the first clan containing the
            // name is used.
            ClanManager clanManager = plugin.getClanManager();
            Clan playerClan = null;

            // Найти клан игрока, перебирая всех участников кланов
            for (Clan clan : clanManager.getClans().values()) {
                if (clan.getMembers().contains(player.getName())) {
                    playerClan = clan;
                    break;
                }
            }

            // The public message is cancelled only when a clan was found, so a player in chat mode
            // with no clan still talks in public chat.
            if (playerClan != null) {
                event.setCancelled(true); // Отменяем отправку сообщения в общий чат

                // Формируем сообщение с префиксом
                String message = translateColorCodes(plugin.getConfig().getString("messages.prefix") + "&7[Клановый чат] " + player.getName() + ": " + event.getMessage());

                // Отправляем сообщение всем участникам клана
                for (String memberName : playerClan.getMembers()) {
                    // The sender is a member too, so they receive their own clan message. Offline
                    // members are skipped through the null and isOnline checks.
                    Player member = Bukkit.getPlayer(memberName);
                    if (member != null && member.isOnline()) {
                        member.sendMessage(message);
                    }
                }
            }
        }
    }

    /**
     * Flips clan chat for a player who belongs to a clan and tells them the new state. Players
     * without a clan get messages.noClan, and the set is not changed.
     */
    private void toggleClanChatMode(Player player) {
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
            // The toggle reads and writes the set returned by PmClans.getClanChatMode(), looked up
            // by player name.
            boolean isInClanChat = PmClans.getClanChatMode().contains(playerName);

            if (isInClanChat) {
                PmClans.getClanChatMode().remove(playerName);
            } else {
                PmClans.getClanChatMode().add(playerName);
            }

            // isInClanChat holds the state from before the flip, so true selects the "disabled"
            // text. Each text has a built-in default if the key is missing from config.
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
     * Reports membership in this object's chat-mode set by exact player name.
     */
    public boolean isInClanChatMode(Player player) {
        return clanChatMode.contains(player.getName());
    }

    /**
     * Sends each line of helpCommands from config.yml, translated but without the prefix, so the
     * prefix belongs in the lines themselves if wanted. A missing section and an empty list give
     * two different errors.
     */
    private void handleClanHelp(Player player) {
        FileConfiguration config = plugin.getConfig();
        String prefix = translateColorCodes(config.getString("messages.prefix", "&6Кланы &7>> "));

        // contains separates "section absent" from "present but empty"; getStringList returns an
        // empty list in both cases.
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

    /**
     * Credits a player's gained experience to their member entry, scaled by their clan's
     * multiplier. Gains that match isEnderDragonExp are ignored, and so are players without a
     * clan.
     */
    public void handlePlayerExperienceGain(Player player, int experience) {
        // The dragon filter runs before the clan scan, so large End rewards cost no lookups.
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
            // The scaled value is truncated by the int cast. For example, 7 experience with
            // multiplier 1.5 gives 10.5, which is stored as 10, and with multiplier 0.1 it gives
            // 0.
            double experienceMultiplier = playerClan.getExperienceMultiplier();
            int totalExperience = (int) (experience * experienceMultiplier);

            // The running total is kept per member in the data config under the member's
            // experience key, starting from 0 when the key is absent.
            int playerExperience = plugin.getDataConfig().getInt("clans." + playerClan.getName() + ".members." + player.getName() + ".experience", 0);
            playerExperience += totalExperience;
            plugin.getDataConfig().set("clans." + playerClan.getName() + ".members." + player.getName() + ".experience", playerExperience);

            // The data file is written on every gain, before the level-up check.
            plugin.saveDataConfig();

            // checkLevelUp is called after the new member total is saved and before the player is
            // told how much was credited.
            playerClan.checkLevelUp();

            // The message shows the scaled amount, not the raw experience passed in.
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.GREEN +
                    "Вы заработали " + totalExperience + " опыта для вашего клана."));
        }
    }

    /**
     * True only in an End-environment world and only for a single gain above 1000. For example,
     * 1001 in the End is skipped, while 1000, or 5000 in the Overworld, counts normally.
     */
    private boolean isEnderDragonExp(Player player, int experience) {
        return player.getWorld().getEnvironment() == World.Environment.THE_END && experience > 1000;
    }

    /**
     * Records an invite from the caller's clan to an online player, after checks in this order:
     * the caller has a clan, their role section loads and grants canInvite, the target is online,
     * the target has no clan, and the target has no pending invite. Each failed check sends a
     * message and stops before anything is stored.
     */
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

        // Reloads config.yml from disk before reading roles, so role edits take effect without a
        // restart. Any in-memory config change not yet saved is replaced by the file's contents.
        plugin.reloadConfig();
        String playerRole = playerClan.getRole(player.getName());

        ConfigurationSection roleSection = plugin.getConfig().getConfigurationSection("roles." + playerRole);
        // A role with no section under roles, or an empty one, becomes an empty map and is
        // reported as a load error instead of a plain lack of rights.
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

        // Only online players can be invited; an offline name is reported as not found.
        Player targetPlayer = plugin.getServer().getPlayer(targetPlayerName);
        if (targetPlayer == null) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED +
                    "Игрок " + targetPlayerName + " не найден."));
            return;
        }

        // Membership and pending-invite checks use the online player's own name, whatever case
        // was typed.
        targetPlayerName = targetPlayer.getName();
        // A player already in any clan, not only the caller's, cannot be invited.
        for (Clan clan : clanManager.getClans().values()) {
            if (clan.getMembers().contains(targetPlayerName)) {
                player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED +
                        "Игрок " + targetPlayerName + " уже состоит в клане."));
                return;
            }
        }

        // A second invite to the same player is refused even from a different clan, because the
        // map holds one clan per invited name.
        if (pendingInvites.containsKey(targetPlayerName)) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED +
                    "Игрок " + targetPlayerName + " уже был приглашен в клан."));
            return;
        }

        // The invite is stored under the online player's own name, the same name handleClanAccept
        // later looks up.
        pendingInvites.put(targetPlayerName, playerClan.getName());
        targetPlayer.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.GREEN +
                "Вы были приглашены в клан " + playerClan.getName() + ". Введите /clan accept для принятия приглашения."));
        player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.GREEN +
                "Игрок " + targetPlayerName + " приглашен в клан."));
    }

    /**
     * Opens the clan shop menu for players whose clan role has canManageCoins; the shop menu
     * object itself comes from the plugin.
     */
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
            // The no-clan text comes from messages.noClanForShop, with a built-in default, not
            // from the shared messages.noClan.
            String noClanMessage = plugin.getConfig().getString("messages.noClanForShop", "&cВы должны состоять в клане, чтобы открыть магазин.");
            player.sendMessage(translateColorCodes(prefix + noClanMessage));
            return;
        }

        String playerRole = playerClan.getRole(player.getName());
        // Players without canManageCoins are stopped before the menu opens, matching the rule
        // handleClanBuy enforces at purchase time.
        if (!playerClan.hasPermission(playerRole, "canManageCoins")) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + plugin.getConfig().getString("messages.noPermissionToManageCoins")));
            return;
        }

        plugin.getClanShopMenu().openMenu(player);
    }

    /**
     * Flips the clan's member-versus-member PvP flag for callers whose role is leader or
     * moderator, compared without case.
     */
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

        // This check uses role names only, not the configurable role permissions that
        // hasPermission reads.
        if (!playerClan.getRole(player.getName()).equalsIgnoreCase("leader") &&
                !playerClan.getRole(player.getName()).equalsIgnoreCase("moderator")) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED +
                    "Только лидер или модератор клана может изменять настройки PvP."));
            return;
        }

        // The old value is kept, so the message reports the new state: a previous true means PvP
        // is now off.
        boolean pvpEnabled = playerClan.isPvpEnabled();
        playerClan.setPvpEnabled(!pvpEnabled);

        String message = pvpEnabled
                ? ChatColor.RED + "PvP между участниками клана выключено."
                : ChatColor.GREEN + "PvP между участниками клана включено.";
        player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + message));
    }

    private void handleClanMenu(Player player) {
        // The plugin is reached here through PmClans.getInstance() instead of the plugin field
        // used elsewhere.
        FileConfiguration menuConfig = PmClans.getInstance().getCustomConfig("menus/menu.yml");

        if (menuConfig == null) {
            player.sendMessage(ChatColor.RED + "Конфигурация меню не найдена.");
            return;
        }

        String title = translateColorCodes(menuConfig.getString("menu.title", "&6Меню клана"));
        int size = menuConfig.getInt("menu.size", 27);

        // The size must be a positive multiple of 9 no larger than 54. For example, 27 and 54
        // pass, while 30, 0 and 63 are rejected before createInventory is called.
        if (size % 9 != 0 || size <= 0 || size > 54) {
            player.sendMessage(ChatColor.RED + "Некорректный размер меню в конфигурации. Размер должен быть кратен 9 и находиться в диапазоне от 9 до 54.");
            return;
        }

        // The inventory has no holder; menus are told apart later only by this translated title.
        Inventory menu = Bukkit.createInventory(null, size, title);
        ClanManager clanManager = plugin.getClanManager();
        Clan playerClan = null;

        for (Clan clan : clanManager.getClans().values()) {
            if (clan.getMembers().contains(player.getName())) {
                playerClan = clan;
                break;
            }
        }

        // Keys under menu.items are read in section order, and each one becomes a single item at
        // its configured slot.
        for (String key : menuConfig.getConfigurationSection("menu.items").getKeys(false)) {
            int slot = menuConfig.getInt("menu.items." + key + ".slot");
            String materialName = menuConfig.getString("menu.items." + key + ".material", "STONE");
            Material material = Material.getMaterial(materialName);

            if (material == null) {
                material = Material.STONE;
            }

            String name = translateColorCodes(menuConfig.getString("menu.items." + key + ".name"));
            List<String> lore = new ArrayList<>();

            for (String line : menuConfig.getStringList("menu.items." + key + ".lore")) {
                // Placeholders are replaced after colour translation. For example, "&7Level:
                // {clanLevel}" becomes a grey "Level: 3" for a level-3 clan, and "Level: N/A" for
                // a player without a clan.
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

            // A later key with the same slot replaces the earlier item there.
            menu.setItem(slot, item);
        }

        player.openInventory(menu);
    }

    /**
     * Handles clicks in the main clan menu, the management menu and the clan list. Each view is
     * matched by its exact translated title, and for the first two the clicked item is matched by
     * its exact translated display name. Clicks in any other inventory are left alone.
     */
    @EventHandler
    public void handleClanMenuClick(InventoryClickEvent event) {
        String title = event.getView().getTitle();
        // The prefix is used only by the management-menu hints below.
        String prefix = translateColorCodes(plugin.getConfig().getString("messages.prefix", "&6Кланы &7>> "));
        FileConfiguration menuConfig = plugin.getCustomConfig("menus/menu.yml");
        // The main title is recomputed from menus/menu.yml on each click with the same default as
        // handleClanMenu, so both sides agree even after the file changes.
        String menuTitle = translateColorCodes(menuConfig != null ? menuConfig.getString("menu.title", "&6Меню клана") : "&6Меню клана");

        // Menus are recognized by exact title; the main menu by the menu.title that
        // handleClanMenu gives it.
        if (title.equals(menuTitle) ||
                title.equals(translateColorCodes("&6Управление кланом"))) {
            // The click is cancelled before any item checks, so nothing can be moved in these
            // menus, even through empty slots.
            event.setCancelled(true);
            // The clicker is cast to Player, because inventory clicks come from human entities.
            Player player = (Player) event.getWhoClicked();
            ItemStack clickedItem = event.getCurrentItem();

            // Empty slots and AIR do nothing beyond the cancel above.
            if (clickedItem == null || clickedItem.getType() == Material.AIR) {
                return;
            }

            ItemMeta meta = clickedItem.getItemMeta();
            if (meta == null) {
                return;
            }

            // Items are matched by display name only, so an item in menus/menu.yml acts as a
            // button only if its translated name equals one of the strings below, for example
            // "&aМой клан".
            String displayName = meta.getDisplayName();

            if (title.equals(menuTitle)) {
                if (displayName.equals(translateColorCodes("&aМой клан"))) {
                    displayMyClanInfo(player);
                } else if (displayName.equals(translateColorCodes("&aЧужие кланы"))) {
                    openOtherClansMenu(player);
                } else if (displayName.equals(translateColorCodes("&aКлановый магазин"))) {
                    // The shop button runs "clan shop" as the player, so it goes through onCommand
                    // and its pmclans.use and canManageCoins checks instead of opening the shop
                    // directly.
                    player.performCommand("clan shop");
                } else if (displayName.equals(translateColorCodes("&aУправление кланом"))) {
                    // The management menu is built in code with a fixed title, which the else-if
                    // branch below recognises.
                    openClanManagementMenu(player);
                } else if (displayName.equals(translateColorCodes("&aДом клана"))) {
                    teleportToClanHome(player);
                }
            } else if (title.equals(translateColorCodes("&6Управление кланом"))) {
                // Most management buttons only print the matching command to type, because they
                // need a player or home name that a click cannot supply.
                if (displayName.equals(translateColorCodes("&aПовысить игрока"))) {
                    player.sendMessage(prefix + translateColorCodes("&aИспользуйте команду &e/clan promote <игрок>&a."));
                } else if (displayName.equals(translateColorCodes("&aПонизить игрока"))) {
                    player.sendMessage(prefix + translateColorCodes("&aИспользуйте команду &e/clan demote <игрок>&a."));
                } else if (displayName.equals(translateColorCodes("&aВыгнать игрока"))) {
                    player.sendMessage(prefix + translateColorCodes("&aИспользуйте команду &e/clan kick <игрок>&a."));
                } else if (displayName.equals(translateColorCodes("&aУстановить дом"))) {
                    player.sendMessage(prefix + translateColorCodes("&aИспользуйте команду &e/clan sethome <название>&a."));
                } else if (displayName.equals(translateColorCodes("&aРаспустить клан"))) {
                    // Disband runs as a command, so the two-step confirmation in handleClanDisband
                    // also applies to this button.
                    player.performCommand("clan disband");
                }
            }
        } else if (title.equals(translateColorCodes("&6Список кланов"))) {
            // The clan list is read-only; its clicks are cancelled and nothing else happens.
            event.setCancelled(true);
        }
    }

    /**
     * Teleports the player to the first home listed under clans.<clan>.homes in the data config.
     * The home must be stored as a four-string list of world, x, y and z, the form
     * handleClanSetHome writes.
     */
    private void teleportToClanHome(Player player) {
        ClanManager clanManager = plugin.getClanManager();
        Clan playerClan = null;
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

        // Both a missing homes section and an empty one reply with messages.homeNotFound.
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

        // The first key in section order is used, so which home this picks depends on the data
        // file's key order.
        String targetHome = homeNames.iterator().next(); // Берём первый попавшийся дом
        List<String> data = dataConfig.getStringList(homePointsPath + "." + targetHome);
        if (data.size() == 4) { // Мир, X, Y, Z
            String worldName = data.get(0);
            // Coordinates are parsed from strings, so a non-numeric entry makes parseInt throw a
            // NumberFormatException here.
            int x = Integer.parseInt(data.get(1));
            int y = Integer.parseInt(data.get(2));
            int z = Integer.parseInt(data.get(3));
            World world = Bukkit.getWorld(worldName);
            if (world != null) {
                // The location uses the stored block coordinates as whole numbers, so the player
                // lands on the block's corner with default yaw and pitch.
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

    /**
     * Builds the 27-slot management menu. Items go in slots 10, 12, 14 and 16 of the middle row
     * and 22 in the bottom row, with names that handleClanMenuClick matches exactly.
     */
    private void openClanManagementMenu(Player player) {
        String title = translateColorCodes("&6Управление кланом");
        int size = 27;
        Inventory menu = Bukkit.createInventory(null, size, title);

        ItemStack promoteItem = createMenuItem(Material.DIAMOND_SWORD, "&aПовысить игрока", "&7Повысить игрока до модератора");
        ItemStack demoteItem = createMenuItem(Material.IRON_SWORD, "&aПонизить игрока", "&7Понизить модератора до игрока");
        ItemStack kickItem = createMenuItem(Material.BARRIER, "&aВыгнать игрока", "&7Выгнать игрока из клана");
        ItemStack setHomeItem = createMenuItem(Material.RED_BED, "&aУстановить дом", "&7Установить точку дома для клана");
        ItemStack disbandItem = createMenuItem(Material.TNT, "&aРаспустить клан", "&7Распустить клан и удалить его");

        menu.setItem(10, promoteItem);
        menu.setItem(12, demoteItem);
        menu.setItem(14, kickItem);
        menu.setItem(16, setHomeItem);
        menu.setItem(22, disbandItem);

        player.openInventory(menu);
    }

    /**
     * Makes an item with a translated display name and one translated lore line per extra
     * argument. It assumes the material has item meta, which holds for the non-air materials
     * passed here.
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

    /**
     * Sends the caller a full report on their own clan: header, level and experience, coins,
     * member count, homes, then one line per member with leaders first, then moderators, then
     * everyone else. The text comes from infoFormat templates with %key% placeholders. It builds
     * the same text as handleClanInfo(Player).
     */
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
        // One placeholder map is reused for every template. Keys set for a home or a member stay
        // in the map until overwritten by the next home or member.
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("clan_name", playerClan.getName());
        placeholders.put("clan_level", String.valueOf(playerClan.getLevel()));
        placeholders.put("current_exp", String.valueOf(playerClan.getTotalExperience()));
        // next_level_exp comes from Clan already as a String, so it is put into the map
        // unconverted.
        placeholders.put("next_level_exp", playerClan.getNextLevelExperience());
        placeholders.put("clan_coins", String.valueOf(playerClan.getCoins()));
        placeholders.put("members_count", String.valueOf(playerClan.getMembers().size()));
        placeholders.put("online_count", String.valueOf(getOnlineMembersCount(playerClan)));

        // Замещаем плейсхолдер %clan_coins% для отображения коинов от админа
        int adminCoins = playerClan.getAdminCoins();
        // With admin coins, clan_coins becomes compound text. For example, 120 clan coins and 30
        // admin coins show as "120 (соклановцев), +30 от админа".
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
            // Each home entry is read as an integer list, and only entries that yield exactly
            // three integers are printed with x, y and z.
            Set<String> homeNames = dataConfig.getConfigurationSection(homePointsPath).getKeys(false);
            for (String homeName : homeNames) {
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
        // Members are sorted into three lists by role, compared without case. Any role other than
        // leader or moderator counts as a plain member.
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
            // Online status is the green or red colour placed before the name, plus the
            // онлайн/оффлайн word.
            Player onlinePlayer = Bukkit.getPlayer(leader);
            boolean isOnline = onlinePlayer != null && onlinePlayer.isOnline();
            String role = translateRole(playerClan.getRole(leader));
            placeholders.put("member_status", isOnline ? ChatColor.GREEN.toString() : ChatColor.RED.toString());
            placeholders.put("member_name", leader);
            placeholders.put("status", isOnline ? "онлайн" : "оффлайн");
            placeholders.put("role", role);
            // Kills, deaths, experience and coins are read from the member's data-config entry,
            // each defaulting to 0 when missing.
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

        // The whole report is sent as one message with embedded newlines.
        player.sendMessage(info.toString());
    }

    /**
     * Does the same leader-or-moderator check and flip as handleClanPvp, with the same messages.
     */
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

        if (!playerClan.getRole(player.getName()).equalsIgnoreCase("leader") && 
            !playerClan.getRole(player.getName()).equalsIgnoreCase("moderator")) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Только лидер или модератор клана может изменять настройки PvP."));
            return;
        }

        boolean pvpEnabled = playerClan.isPvpEnabled();
        playerClan.setPvpEnabled(!pvpEnabled);
        String message = pvpEnabled ? 
                ChatColor.RED + "PvP между участниками клана выключено." :
                ChatColor.GREEN + "PvP между участниками клана включено.";
        player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + message));
    }

    /**
     * Lists every clan as a player head in a 54-slot inventory, one per slot in the map's
     * iteration order. The loop stops once the slots are full, so clans beyond the 54th are not
     * shown.
     */
    private void openOtherClansMenu(Player player) {
        String title = translateColorCodes("&6Список кланов");
        int size = 54;
        Inventory menu = Bukkit.createInventory(null, size, title);

        ClanManager clanManager = plugin.getClanManager();
        int slot = 0;
        for (Clan clan : clanManager.getClans().values()) {
            if (slot >= size) break;

            ItemStack item = new ItemStack(Material.PLAYER_HEAD);
            ItemMeta meta = item.getItemMeta();
            // The name gets a green &a prefix, and both the name and the stats are coloured
            // through translateColorCodes.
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

    /**
     * Cancels every click in an inventory titled with the translated clan-list title, the same
     * check handleClanMenuClick also makes for that view.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (event.getView().getTitle().equals(translateColorCodes("&6Список кланов"))) {
            event.setCancelled(true); // Заблокировать перемещение предметов в GUI
        }
    }

    /**
     * Runs action strings by their leading tag. "[message] &aHi" sends the player a coloured "Hi".
     * "[console] give %player% dirt" runs as the console with the player's name filled in.
     * "[player] spawn" runs as the player. Lines with none of these tags are skipped, and %player%
     * is filled in only for the console and player forms.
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

    /**
     * Accepts the caller's pending invite and adds them to the inviting clan as member, then saves
     * the clans file and shows every online member, the newcomer included, a join title.
     */
    private void handleClanAccept(Player player) {
        String playerName = player.getName();
        if (!pendingInvites.containsKey(playerName)) {
            player.sendMessage(ChatColor.RED + "У вас нет приглашений в клан.");
            return;
        }

        // The invite is removed before the clan lookup, so an invite to a clan that has since been
        // deleted is used up and reported instead of lingering.
        String clanName = pendingInvites.remove(playerName);
        ClanManager clanManager = plugin.getClanManager();
        Clan clan = clanManager.getClanByName(clanName);
        if (clan == null) {
            player.sendMessage(ChatColor.RED + "Клан, который вас пригласил, не существует.");
            return;
        }

        // The caller is not re-checked for membership in another clan here; handleClanInvite only
        // checked it when the invite was made.
        clan.addMember(playerName, "member");
        clanManager.saveClansToFile();
        player.sendMessage(ChatColor.GREEN + "Вы присоединились к клану " + clanName + ".");

        for (String memberName : clan.getMembers()) {
            Player member = plugin.getServer().getPlayer(memberName);
            if (member != null && member.isOnline()) {
                // Title timings are in ticks of 1/20 second: 10, 70 and 20 give a 0.5 s fade-in,
                // 3.5 s on screen and a 1 s fade-out.
                member.sendTitle(ChatColor.GOLD + playerName + " присоединился к клану!", ChatColor.GREEN + "Добро пожаловать в клан " + clan.getName() + "!", 10, 70, 20);
            }
        }
    }

    /**
     * Teleports the caller to a named clan home, or to the first home in key order when no name is
     * given. The home must be stored as a four-string list of world, x, y and z.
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
            // Every message here goes through getMessage, so missing config keys fall back to the
            // built-in texts instead of printing "null".
            player.sendMessage(translateColorCodes(getMessage("messages.prefix", "&6Кланы &7>> ") + getMessage("messages.noClan", "&cВы не состоите в клане.")));
            return;
        }

        FileConfiguration dataConfig = plugin.getDataConfig();
        String clanName = playerClan.getName();
        String homePointsPath = "clans." + clanName + ".homes";

        // The extra null check on the section covers a homes key that exists but holds a plain
        // value instead of a section.
        if (!dataConfig.contains(homePointsPath) || dataConfig.getConfigurationSection(homePointsPath) == null) {
            player.sendMessage(translateColorCodes(getMessage("messages.prefix", "&6Кланы &7>> ") + getMessage("messages.homeNotFound", "&cУ клана нет установленных домов.")));
            return;
        }

        Set<String> homeNames = dataConfig.getConfigurationSection(homePointsPath).getKeys(false);
        if (homeNames.isEmpty()) {
            player.sendMessage(translateColorCodes(getMessage("messages.prefix", "&6Кланы &7>> ") + getMessage("messages.homeNotFound", "&cУ клана нет установленных домов.")));
            return;
        }

        // A requested name must match a key exactly, or the first home is used instead. For
        // example, "/clan home Base" with homes {base, farm} teleports to base if base is the
        // first key.
        String targetHome = (homeName.length > 0 && homeNames.contains(homeName[0])) ? homeName[0] : homeNames.iterator().next();
        List<String> data = dataConfig.getStringList(homePointsPath + "." + targetHome);
        // Anything other than exactly four entries is rejected before parsing, with a hint to
        // delete the home.
        if (data.size() != 4) {
            player.sendMessage(translateColorCodes(getMessage("messages.prefix", "&6Кланы &7>> ") + "&cНеверные данные для дома " + targetHome + ". Свяжитесь с администратором/Или же удалите Клановый Дом."));
            return;
        }

        // Parsing is wrapped, so a non-numeric coordinate gives a message instead of an exception.
        try {
            String worldName = data.get(0);
            int x = Integer.parseInt(data.get(1));
            int y = Integer.parseInt(data.get(2));
            int z = Integer.parseInt(data.get(3));
            World world = Bukkit.getWorld(worldName);
            if (world == null) {
                player.sendMessage(translateColorCodes(getMessage("messages.prefix", "&6Кланы &7>> ") + "&cМир дома не найден. Свяжитесь с администратором."));
                return;
            }

            Location location = new Location(world, x, y, z);
            player.teleport(location);
            // The confirmation formats messages.homeTeleport, or its default, with the chosen home
            // name.
            player.sendMessage(translateColorCodes(getMessage("messages.prefix", "&6Кланы &7>> ") + String.format(getMessage("messages.homeTeleport", "&aВы телепортированы в дом клана '%s'."), targetHome)));
        } catch (NumberFormatException e) {
            player.sendMessage(translateColorCodes(getMessage("messages.prefix", "&6Кланы &7>> ") + "&cОшибка в данных дома " + targetHome + ". Свяжитесь с администратором."));
        }
    }


    /**
     * Returns the config string at path, or defaultValue when the key is missing or not a string.
     */
    private String getMessage(String path, String defaultValue) {
        String message = plugin.getConfig().getString(path);
        return message != null ? message : defaultValue;
    }
    
    /**
     * Deletes the caller clan's home with the given name: it clears the key in the data config,
     * saves, and tells Clan to drop the home. An unknown name replies with messages.homeNotFound.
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
        // The home name typed is appended to the path unchanged, so it must match the stored key
        // exactly.
        String homePointsPath = "clans." + clanName + ".homes." + homeName;

        if (!dataConfig.contains(homePointsPath)) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + plugin.getConfig().getString("messages.homeNotFound")));
            return;
        }

        // Setting the path to null removes the key. The file is saved before removeHome updates
        // the in-memory clan.
        dataConfig.set(homePointsPath, null);
        plugin.saveDataConfig();
        playerClan.removeHome(homeName);

        // messages.homeDeleted is a String.format pattern that receives the home name.
        player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + String.format(plugin.getConfig().getString("messages.homeDeleted"), homeName)));
    }

    /**
     * Raises a plain member of the caller's clan to moderator. Leaders may always promote; other
     * roles need canPromote.
     */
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

        String playerRole = playerClan.getRole(player.getName());

        // Проверка, имеет ли игрок право на повышение
        if (!playerRole.equalsIgnoreCase("leader")) {
            if (!playerClan.hasPermission(playerRole, "canPromote")) {
                player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "У вас нет прав для повышения игроков."));
                return;
            }
        }

        // The self-check ignores case, while the membership check below needs the name exactly as
        // stored.
        if (player.getName().equalsIgnoreCase(targetPlayer)) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Вы не можете повысить самого себя."));
            return;
        }

        if (!playerClan.getMembers().contains(targetPlayer)) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Игрок " + targetPlayer + " не состоит в вашем клане."));
            return;
        }

        String currentRole = playerClan.getRole(targetPlayer);
        // Only promotion to moderator exists here: moderators and leaders are refused, and so
        // every other role goes straight to moderator.
        if (currentRole.equalsIgnoreCase("moderator") || currentRole.equalsIgnoreCase("leader")) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Игрок уже является модератором или лидером и не может быть повышен."));
            return;
        }

        String newRole = "moderator";
        // addMember is called on an existing member to overwrite their role, then the clans file
        // is saved.
        playerClan.addMember(targetPlayer, newRole);
        clanManager.saveClansToFile();
        player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.GREEN + "Игрок " + targetPlayer + " повышен до " + newRole + "."));
    }


    /**
     * Lowers a non-leader member of the caller's clan to member. Leaders may always demote; other
     * roles need canDemote.
     */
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
        if (currentRole.equalsIgnoreCase("leader")) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Лидер клана не может быть понижен."));
            return;
        }
        // A target whose role is already member is refused, while any other non-leader role,
        // moderator or a custom one, becomes member.
        if (currentRole.equalsIgnoreCase("member")) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Игрок уже является обычным участником и не может быть понижен."));
            return;
        }

        String newRole = "member";
        // As with promote, addMember sets the new role on the existing member before the clans
        // file is saved.
        playerClan.addMember(targetPlayer, newRole);
        clanManager.saveClansToFile();
        player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.GREEN + "Игрок " + targetPlayer + " понижен до " + newRole + "."));
    }


    /**
     * Removes a non-leader from the caller's clan if the caller's role has canKick, then tells the
     * caller, the kicked player if online and the remaining online members.
     */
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

        if ("leader".equalsIgnoreCase(playerClan.getRole(targetPlayerName))) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Лидер клана не может быть исключен."));
            return;
        }

        // The member is removed before the broadcast below, so the kicked player does not also get
        // the clan-wide notice; they get the personal one instead.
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



    /**
     * Lets a non-leader leave their clan. It removes them from the clan, deletes their per-member
     * data entry, saves both files and tells the remaining online members.
     */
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

        // Leaders cannot leave and are pointed to /clan disband, so a clan is never left without
        // its leader by this path.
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
        // Setting the member node to null drops their stored kills, deaths, experience and coins
        // for this clan.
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

    /**
     * Stores the caller's current block position as a clan home under the given name, if their
     * role has canSetHome. It writes the same four-string form that the teleport methods read.
     */
    public void handleClanSetHome(Player player, String name) {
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

        String role = clan.getRole(player.getName());
        if (!clan.hasPermission(role, "canSetHome")) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "У вас нет прав чтобы устанавливать клановые дома."));
            return;
        }

        FileConfiguration dataConfig = plugin.getDataConfig();
        // The data config's path separator, '.' unless changed, is refused in home names.
        // Otherwise a name like "a.b" would be stored as a nested section instead of one home.
        char separator = dataConfig.options().pathSeparator();
        if (name.indexOf(separator) >= 0) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Название дома не может содержать символ '" + separator + "'."));
            return;
        }

        Location location = player.getLocation();
        // The list is world name, block X, block Y, block Z, all as strings. For example, standing
        // at 10.7, 64.0, -3.2 in world gives ["world", "10", "64", "-4"], because getBlockZ floors
        // -3.2 to -4.
        List<String> coordinates = Arrays.asList(location.getWorld().getName(), String.valueOf(location.getBlockX()), String.valueOf(location.getBlockY()), String.valueOf(location.getBlockZ()));
        String clanName = clan.getName();
        String homePointsPath = "clans." + clanName + ".homes." + name;
        // Writing an existing name replaces that home; this path puts no limit on the number of
        // homes.
        dataConfig.set(homePointsPath, coordinates);
        plugin.saveDataConfig();

        // messages.homeSet is a String.format pattern filled with the home name.
        player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + String.format(plugin.getConfig().getString("messages.homeSet"), name)));
    }

    /**
     * Creates a clan named clanName with the caller as leader after several checks. The name must
     * not contain the data path separator or be taken, the caller needs pmclans.use, must not be
     * in a clan, and must pay commands.costCreateClan. The money is taken only after every other
     * check passes.
     */
    private void handleCreateClan(Player player, String clanName) {
        ClanManager clanManager = plugin.getClanManager();
        FileConfiguration config = plugin.getConfig();
        String prefix = translateColorCodes(config.getString("messages.prefix", "&6Кланы &7>> "));

        // The separator rule matters because clan names become data-config path segments such as
        // clans.<name>.homes.
        char separator = plugin.getDataConfig().options().pathSeparator();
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
        // The creator is added as leader before the clan is handed to ClanManager.
        newClan.addMember(player.getName(), "leader");
        clanManager.addClan(newClan);

        // Установка цвета клана в 1 уровень
        String clanColor = config.getString("levels.1.color", "&f"); // Default color is white if not specified
        // The level-1 colour is set after addClan, on the same Clan object the manager now holds.
        newClan.setClanColor(clanColor);

        player.sendMessage(translateColorCodes(prefix + ChatColor.GREEN + "Клан " + clanName + " был создан!"));
    }

    /**
     * Disbands the caller's clan only when they are its leader and only on the second call. The
     * first call stores confirmDisband.<player> = true in config.yml and asks for confirmation,
     * and the next call removes the clan and clears the flag.
     */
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
        // This comparison is case-sensitive, unlike the role checks elsewhere, so the stored role
        // must be exactly "leader".
        if (!clan.getRole(player.getName()).equals("leader")) {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Только лидер клана может распустить клан."));
            return;
        }

        // The flag lives in config.yml and is saved at once, so a pending confirmation survives
        // restarts and config reloads.
        if (plugin.getConfig().getBoolean("confirmDisband." + player.getName(), false)) {
            clanManager.removeClan(clan.getName());
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + plugin.getConfig().getString("messages.clanDisbanded")));
            plugin.getConfig().set("confirmDisband." + player.getName(), null);
            plugin.saveConfig(); // Обновляем config
        } else {
            player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + plugin.getConfig().getString("messages.confirmDisband")));
            plugin.getConfig().set("confirmDisband." + player.getName(), true);
            plugin.saveConfig(); // Обновляем config
        }
    }

    /**
     * Turns &-codes into section-sign codes, then turns each &#RRGGBB into Bukkit's hex form. For
     * example, "&#FF8800Hi" becomes "§x§F§F§8§8§0§0Hi".
     */
    private String translateColorCodes(String message) {
        // The &-pass runs first and leaves "&#" alone, since '#' is not a colour code character,
        // so the hex pattern below can still find it.
        message = ChatColor.translateAlternateColorCodes('&', message);
        // &#RRGGBB -> §x§R§R§G§G§B§B
        Matcher matcher = Pattern.compile("&#([0-9a-fA-F]{6})").matcher(message);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            // Each hex digit gets its own section sign after the leading §x, as the client's hex
            // colour format needs.
            StringBuilder hex = new StringBuilder("§x");
            for (char c : matcher.group(1).toCharArray()) {
                hex.append('§').append(c);
            }
            // quoteReplacement stops appendReplacement from treating '$' or '\\' in the
            // replacement as group references.
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(hex.toString()));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    /**
     * Counts members that Bukkit resolves to an online player; names that do not resolve count as
     * offline.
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
     * Maps role names, ignoring case, to display words. "member" and any unknown role both show as
     * "Участник".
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

    /**
     * Sends the caller's clan report: header, level, coins, member count, homes, then members
     * grouped as leaders, moderators and others. It fills infoFormat templates through one shared
     * placeholder map, the same text displayMyClanInfo builds from the menu.
     */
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

        // The map starts with the clan-wide keys; home and member keys are added later and
        // overwritten on each pass.
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("clan_name", clan.getName());
        placeholders.put("clan_level", String.valueOf(clan.getLevel()));
        placeholders.put("current_exp", String.valueOf(clan.getTotalExperience()));
        placeholders.put("next_level_exp", clan.getNextLevelExperience());
        placeholders.put("clan_coins", String.valueOf(clan.getCoins()));
        placeholders.put("members_count", String.valueOf(clan.getMembers().size()));
        placeholders.put("online_count", String.valueOf(getOnlineMembersCount(clan)));

        int adminCoins = clan.getAdminCoins();
        // With admin coins present, clan_coins becomes compound text. For example, coins 75 and
        // admin 25 give "75 (соклановцев), +25 от админа".
        if (adminCoins > 0) {
            placeholders.put("clan_coins", String.valueOf(clan.getCoins()) + " (соклановцев), +" + adminCoins + " от админа");
        }

        StringBuilder info = new StringBuilder();
        info.append(translateColorCodes(replacePlaceholders(clanHeader, placeholders))).append("\n");
        info.append(translateColorCodes(replacePlaceholders(clanLevel, placeholders))).append("\n");
        info.append(translateColorCodes(replacePlaceholders(clanCoins, placeholders))).append("\n");
        info.append(translateColorCodes(replacePlaceholders(clanMembers, placeholders))).append("\n");

        FileConfiguration dataConfig = plugin.getDataConfig();
        String homePointsPath = "clans." + clan.getName() + ".homes";
        // Homes are listed only when their stored list yields exactly three integers through
        // getIntegerList.
        if (dataConfig.contains(homePointsPath)) {
            Set<String> homeNames = dataConfig.getConfigurationSection(homePointsPath).getKeys(false);
            for (String homeName : homeNames) {
                List<Integer> coordinates = dataConfig.getIntegerList(homePointsPath + "." + homeName);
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

        // Grouping into three lists fixes the output order to leaders, then moderators, then the
        // rest, each in member-set order.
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
            // Each stat defaults to 0 when the member has no data entry, so new members show 0/0
            // kills and deaths.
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
     * Shows another clan by name with private numbers hidden. Experience, coins, coordinates and
     * member stats all show as "?", while level, member and online counts, home names and member
     * roles stay visible. Members are listed in member-set order, not grouped by role.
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
        // These defaults already contain "?", and the placeholder values below are also "?", so
        // custom templates hide the same fields.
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
        placeholders.put("next_level_exp", clan.getNextLevelExperience());
        placeholders.put("clan_coins", "?");
        placeholders.put("members_count", String.valueOf(clan.getMembers().size()));
        placeholders.put("online_count", String.valueOf(getOnlineMembersCount(clan)));

        StringBuilder info = new StringBuilder();
        info.append(translateColorCodes(replacePlaceholders(clanHeader, placeholders))).append("\n");
        info.append(translateColorCodes(replacePlaceholders(clanLevel, placeholders))).append("\n");
        info.append(translateColorCodes(replacePlaceholders(clanCoins, placeholders))).append("\n");
        info.append(translateColorCodes(replacePlaceholders(clanMembers, placeholders))).append("\n");

        FileConfiguration dataConfig = plugin.getDataConfig();
        String homePointsPath = "clans." + clan.getName() + ".homes";
        if (dataConfig.contains(homePointsPath)) {
            // Every home name is listed, with no check of its stored form, since no coordinates
            // are shown.
            Set<String> homeNames = dataConfig.getConfigurationSection(homePointsPath).getKeys(false);
            for (String homeName : homeNames) {
                placeholders.put("home_name", homeName);
                placeholders.put("x", "?");
                placeholders.put("y", "?");
                placeholders.put("z", "?");
                info.append(translateColorCodes(replacePlaceholders(homeFormat, placeholders))).append("\n");
            }
        }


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


        // The footer is only colour-translated here, so placeholders in it stay as literal text.
        info.append(translateColorCodes(clanFooter));

        player.sendMessage(info.toString());
    }

    /**
     * Replaces each %key% with its value, one map entry at a time. For example, "Lv %clan_level%"
     * with clan_level=4 gives "Lv 4". Unknown %tokens% stay as they are.
     */
    private String replacePlaceholders(String message, Map<String, String> placeholders) {
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            message = message.replace("%" + entry.getKey() + "%", entry.getValue());
        }
        return message;
    }

    /**
     * Shows up to ten clans sorted by level from highest to lowest, one line each, with rank, name
     * and level.
     */
    private void handleClanTops(Player player) {
        ClanManager clanManager = plugin.getClanManager();
        Map<String, Clan> clans = clanManager.getClans();
        List<Map.Entry<String, Clan>> sortedClans = new ArrayList<>(clans.entrySet());

        // Sorting copies the entries into a new list, so the manager's map is not reordered. The
        // sort is stable, so clans on equal levels keep the map's iteration order.
        sortedClans.sort((entry1, entry2) -> Integer.compare(entry2.getValue().getLevel(), entry1.getValue().getLevel()));

        player.sendMessage(ChatColor.YELLOW + "Топ 10 кланов по уровню:");
        // With fewer than ten clans, Math.min limits the loop to the list size; with none, only
        // the header line is sent.
        for (int i = 0; i < Math.min(10, sortedClans.size()); i++) {
            Map.Entry<String, Clan> entry = sortedClans.get(i);
            String clanName = translateColorCodes(entry.getKey());
            // The format pattern uses & codes and is translated after String.format. The clan
            // name, which is the map key, is also colour-translated, so &-codes in clan names show
            // as colours.
            String message = String.format("&7%d. %s &7- Уровень: %d", i + 1, clanName, entry.getValue().getLevel());
            player.sendMessage(translateColorCodes(message));
        }
    }

    /**
     * Runs "/clan admin <sub> ...". It re-checks the admin node and argument count, then
     * dispatches on args[1]. Each subcommand checks its own argument count and calls a handler
     * with raw strings from args[2] onward.
     */
    private void handleAdminCommands(CommandSender sender, String[] args) {
        FileConfiguration config = plugin.getConfig();
        String prefix = translateColorCodes(config.getString("messages.prefix", "&6Кланы &7>> "));

        if (!sender.hasPermission("pmclan.admin")) {
            sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "У вас нет прав для использования этой команды."));
            return;
        }

        if (args.length < 2) {
            sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Используйте: /clan admin help для списка команд."));
            return;
        }

        // The outer catch turns a bad number anywhere in this switch, in practice the setlvl level
        // parsed below, into a "Неверный формат числа." reply.
        try {
            switch (args[1].toLowerCase()) {
                case "help":
                    handleAdminHelp(sender);
                    break;
                case "givecoins":
                    // givecoins has two forms: four arguments give admin coins to a clan, and five
                    // with the word "player" give coins to a player. Any other shape prints both
                    // usages.
                    if (args.length == 4) {
                        handleAdminGiveCoins(sender, args[2], args[3]);
                    } else if (args.length == 5 && args[2].equalsIgnoreCase("player")) {
                        handleAdminGiveCoinsToPlayer(sender, args[3], args[4]);
                    } else {
                        sender.sendMessage(translateColorCodes(prefix + ChatColor.RED + "Используйте: /clan admin givecoins (клан) (количество) или /clan admin givecoins player (игрок) (количество)"));
                    }
                    break;
                case "givepoints":
                    if (args.length == 4) {
                        handleAdminGivePoints(sender, args[2], args[3]);
                    } else if (args.length == 5 && args[2].equalsIgnoreCase("player")) {
                        handleAdminGivePointsToPlayer(sender, args[3], args[4]);
                    } else {
                        sender.sendMessage(translateColorCodes(prefix + ChatColor.RED + "Используйте: /clan admin givepoints (клан) (количество) или /clan admin givepoints player (игрок) (количество)"));
                    }
                    break;
                case "setlvl":
                    if (args.length < 4) {
                        sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Используйте: /clan admin setlvl (клан) (количество)"));
                        return;
                    }
                    // setlvl parses its level here, inside the outer try; the other numeric
                    // subcommands parse in their own handlers.
                    handleAdminSetLevel(sender, args[2], Integer.parseInt(args[3]));
                    break;
                case "rename":
                    if (args.length < 4) {
                        sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Используйте: /clan admin rename (клан) (название)"));
                        return;
                    }
                    handleAdminRenameClan(sender, args[2], args[3]);
                    break;
                case "delete":
                    if (args.length < 3) {
                        sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Используйте: /clan admin delete (клан)"));
                        return;
                    }
                    handleAdminDeleteClan(sender, args[2]);
                    break;
                case "list":
                    handleAdminListClans(sender);
                    break;
                case "promote":
                    if (args.length < 4) {
                        sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Используйте: /clan admin promote (игрок) (клан)"));
                        return;
                    }
                    handleAdminPromotePlayer(sender, args[2], args[3]);
                    break;
                case "demote":
                    if (args.length < 4) {
                        sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Используйте: /clan admin demote (игрок) (клан)"));
                        return;
                    }
                    handleAdminDemotePlayer(sender, args[2], args[3]);
                    break;
                case "kick":
                    if (args.length < 4) {
                        sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Используйте: /clan admin kick (игрок) (клан)"));
                        return;
                    }
                    handleAdminKickPlayer(sender, args[2], args[3]);
                    break;
                case "delhome":
                    if (args.length < 4) {
                        sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Используйте: /clan admin delhome (название) (клан)"));
                        return;
                    }
                    // The usage order is (home name) (clan), so args[3] is passed as the handler's
                    // clanName and args[2] as its homeName.
                    handleAdminDelHome(sender, args[3], args[2]);
                    break;
                case "setcoins":
                    if (args.length < 4) {
                        sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Используйте: /clan admin setcoins (клан) (количество)"));
                        return;
                    }
                    // setcoins parses and catches its own number, so a bad amount is answered here
                    // before the handler runs.
                    try {
                        int amount = Integer.parseInt(args[3]);
                        handleAdminSetCoins(sender, args[2], amount);
                    } catch (NumberFormatException e) {
                        sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Неверный формат числа."));
                    }
                    break;
                case "sethome":
                    if (args.length < 4) {
                        sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Используйте: /clan admin sethome (название) (клан)"));
                        return;
                    }
                    // sethome uses the same argument order as delhome: args[2] is the home name
                    // and args[3] the clan.
                    handleAdminSetHome(sender, args[3], args[2]);
                    break;
                case "create":
                    if (args.length < 4) {
                        sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Используйте: /clan admin create (название_клана) (ник_лидера)"));
                        return;
                    }
                    // create takes the clan name first and the leader's nickname second.
                    handleAdminCreateClan(sender, args[2], args[3]);
                    break;

                default:
                    sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Неизвестная команда. Используйте: /clan admin help для списка команд."));
            }
        } catch (NumberFormatException e) {
            sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Неверный формат числа."));
        }
    }

    /**
     * Overwrites the clan's ordinary coin balance with amount and saves the clans file. Any value
     * that parses as an int is stored as given, and admin coins are left alone.
     */
    private void handleAdminSetCoins(CommandSender sender, String clanName, int amount) {
        ClanManager clanManager = plugin.getClanManager();
        Clan clan = clanManager.getClanByName(clanName);

        if (clan == null) {
            sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Клан " + clanName + " не найден."));
            return;
        }

        clan.setCoins(amount);
        clanManager.saveClansToFile();
        sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.GREEN + "Вы успешно установили " + amount + " коинов для клана " + clanName + "."));
    }

    /**
     * Creates a clan with the named online player as leader, with no money charged. It checks, in
     * order, that the leader is online, is in no clan and that the name is free, then adds the
     * clan, saves the clans file and tells both the sender and the new leader.
     */
    private void handleAdminCreateClan(CommandSender sender, String clanName, String leaderName) {
        ClanManager clanManager = plugin.getClanManager();
        // The leader must be online, because the Player object is needed for the notification at
        // the end.
        Player leader = Bukkit.getPlayer(leaderName);

        if (leader == null) {
            sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Игрок " + leaderName + " не найден."));
            return;
        }

        for (Clan clan : clanManager.getClans().values()) {
            // Membership is checked with the name as typed, so it must match the stored spelling
            // exactly.
            if (clan.getMembers().contains(leaderName)) {
                sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Игрок " + leaderName + " уже состоит в клане."));
                return;
            }
        }

        if (clanManager.getClanByName(clanName) != null) {
            sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Клан с таким именем уже существует."));
            return;
        }

        Clan clan = new Clan(clanName);
        // The leader is added under the typed name, not the online player's own name.
        clan.addMember(leaderName, "leader");
        clanManager.addClan(clan);
        clanManager.saveClansToFile();
        sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.GREEN + "Клан " + clanName + " был успешно создан с лидером " + leaderName + "."));
        leader.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.GREEN + "Вы были назначены лидером клана " + clanName + "."));
    }


    /**
     * Stores the sending admin's current block position as a home of the named clan, as long as
     * the clan has fewer homes than commands.maxHomes, default 3. Unlike the player command, this
     * path enforces the limit.
     */
    private void handleAdminSetHome(CommandSender sender, String clanName, String homeName) {
        ClanManager clanManager = plugin.getClanManager();
        Clan clan = clanManager.getClanByName(clanName);

        if (clan == null) {
            sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Клан " + clanName + " не найден."));
            return;
        }
        // clanName is replaced with the name the Clan reports, so the data path uses the stored
        // spelling even if the lookup accepted another form.
        clanName = clan.getName();

        // The console is refused only after the clan lookup, because a location is needed for the
        // coordinates.
        if (!(sender instanceof Player)) {
            sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Эту команду можно использовать только игроком."));
            return;
        }

        Player admin = (Player) sender;
        FileConfiguration dataConfig = plugin.getDataConfig();
        // The home path is built from the name the Clan object reports, whatever case was typed.
        String homePointsPath = "clans." + clanName + ".homes";
        int maxHomes = plugin.getConfig().getInt("commands.maxHomes", 3);

        // The limit counts existing keys. For example, with maxHomes 3 and homes {a, b}, a third
        // home is stored. With {a, b, c}, even resetting "a" is refused.
        if (!dataConfig.contains(homePointsPath) || dataConfig.getConfigurationSection(homePointsPath).getKeys(false).size() < maxHomes) {
            // Stored as /clan sethome stores it: the admin's world name, then block X, Y and Z.
            List<String> coords = Arrays.asList(admin.getLocation().getWorld().getName(), String.valueOf(admin.getLocation().getBlockX()), String.valueOf(admin.getLocation().getBlockY()), String.valueOf(admin.getLocation().getBlockZ()));
            // The name is not checked for the path separator here, so it is written into the path
            // as typed.
            dataConfig.set(homePointsPath + "." + homeName, coords);
            plugin.saveDataConfig();
            sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + String.format(plugin.getConfig().getString("messages.homeSet"), homeName)));
        } else {
            sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + plugin.getConfig().getString("messages.maxHomesReached")));
        }
    }

    /**
     * Removes the named home from the named clan: it deletes the data-config key, saves, and calls
     * removeHome, the same sequence handleClanDelHome uses. The home name must match the stored
     * key exactly.
     */
    private void handleAdminDelHome(CommandSender sender, String clanName, String homeName) {
        ClanManager clanManager = plugin.getClanManager();
        Clan clan = clanManager.getClanByName(clanName);

        if (clan == null) {
            sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Клан " + clanName + " не найден."));
            return;
        }
        // Using the Clan's own name keeps the data path pointed at the stored spelling.
        clanName = clan.getName();

        FileConfiguration dataConfig = plugin.getDataConfig();
        String homePointsPath = "clans." + clanName + ".homes." + homeName;
        if (dataConfig.contains(homePointsPath)) {
            dataConfig.set(homePointsPath, null);
            plugin.saveDataConfig();
            clan.removeHome(homeName);
            sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + String.format(plugin.getConfig().getString("messages.homeDeleted"), homeName)));
        } else {
            sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + plugin.getConfig().getString("messages.homeNotFound")));
        }
    }


    /**
     * Adds a positive amount to a clan's admin coin pool and saves the clans file. The true flag
     * is the same one handleClanBuy passes when it spends admin coins.
     */
    private void handleAdminGiveCoins(CommandSender sender, String target, String amountStr) {
        ClanManager clanManager = plugin.getClanManager();
        FileConfiguration config = plugin.getConfig();
        String prefix = translateColorCodes(config.getString("messages.prefix", "&6Кланы &7>> "));

        try {
            int amount = Integer.parseInt(amountStr);
            // Zero and negative amounts are refused with the same message as an unparseable one.
            if (amount <= 0) {
                sender.sendMessage(translateColorCodes(prefix + ChatColor.RED + "Некорректное количество коинов."));
                return;
            }
            Clan clan = clanManager.getClanByName(target);
            if (clan == null) {
                sender.sendMessage(translateColorCodes(prefix + ChatColor.RED + "Клан с таким именем не найден."));
                return;
            }

            clan.addCoins(amount, true);
            clanManager.saveClansToFile();
            sender.sendMessage(translateColorCodes(prefix + ChatColor.GREEN + "Клану " + clan.getName() + " добавлено " + amount + " коинов."));
        } catch (NumberFormatException e) {
            sender.sendMessage(translateColorCodes(prefix + ChatColor.RED + "Некорректное количество коинов."));
        }
    }


    /**
     * Gives an online clan member coins twice: their own stored coins grow by amount, and the
     * clan's ordinary pool grows by the same amount. For example, with amount 50, a member holding
     * 20 ends with 70, and the clan total also rises by 50.
     */
    private void handleAdminGiveCoinsToPlayer(CommandSender sender, String targetPlayerName, String amountStr) {
        ClanManager clanManager = plugin.getClanManager();
        FileConfiguration config = plugin.getConfig();
        String prefix = translateColorCodes(config.getString("messages.prefix", "&6Кланы &7>> "));
        try {
            int amount = Integer.parseInt(amountStr);
            if (amount <= 0) {
                sender.sendMessage(translateColorCodes(prefix + ChatColor.RED + "Некорректное количество коинов."));
                return;
            }

            Player targetPlayer = Bukkit.getPlayer(targetPlayerName);
            // Проверяем, есть ли игрок онлайн
            if (targetPlayer == null) {
                sender.sendMessage(translateColorCodes(prefix + ChatColor.RED + "Игрок не найден."));
                return;
            }

            // Получаем клан по имени игрока
            Clan clan = clanManager.getClan(targetPlayerName);
            if (clan == null) {
                sender.sendMessage(translateColorCodes(prefix + ChatColor.RED + "Игрок не состоит в клане."));
                return;
            }

            // Добавляем коины игроку
            int currentCoins = plugin.getDataConfig().getInt("clans." + clan.getName() + ".members." + targetPlayer.getName() + ".coins", 0);
            plugin.getDataConfig().set("clans." + clan.getName() + ".members." + targetPlayer.getName() + ".coins", currentCoins + amount);

            // Добавляем коины клану
            clan.addCoins(amount, false);

            // Only the data config is written here; the clan's in-memory balance changes through
            // addCoins above.
            plugin.saveDataConfig(); // Сохраняем изменения в файл

            // Отправляем сообщение администратору
            sender.sendMessage(translateColorCodes(prefix + ChatColor.GREEN + "Игроку " + targetPlayer.getName() + " в клане " + clan.getName() + " добавлено " + amount + " коинов."));
            sender.sendMessage(translateColorCodes(prefix + ChatColor.GREEN + "Клану " + clan.getName() + " добавлено " + amount + " коинов."));

        } catch (NumberFormatException e) {
            sender.sendMessage(translateColorCodes(prefix + ChatColor.RED + "Некорректное количество коинов."));
        }
    }

    /**
     * Adds positive experience to a clan by name, crediting it through one member, then tells
     * every online member and the sender.
     */
    private void handleAdminGivePoints(CommandSender sender, String clanName, String amountStr) {
        ClanManager clanManager = plugin.getClanManager();
        FileConfiguration config = plugin.getConfig();
        String prefix = translateColorCodes(config.getString("messages.prefix", "&6Кланы &7>> "));
        try {
            int amount = Integer.parseInt(amountStr);
            // Проверяем корректность введенного значения
            if (amount <= 0) {
                sender.sendMessage(translateColorCodes(prefix + ChatColor.RED + "Некорректное количество очков опыта."));
                return;
            }

            Clan clan = clanManager.getClanByName(clanName);
            if (clan == null) {
                sender.sendMessage(translateColorCodes(prefix + ChatColor.RED + "Клан с таким именем не найден."));
                return;
            }

            // Experience is credited to the clan's leader (another member when none leads), so it
            // counts wherever the command comes from; the per-player variant credits the named player.
            clan.getMembers().stream().min(Comparator.comparing(member -> !"leader".equalsIgnoreCase(clan.getRole(member))))
                    .ifPresent(member -> clan.addExperience(amount, member));
            // If the clan has no members, ifPresent does nothing, yet the clans file is still
            // saved and the messages below still report the amount. For example, with members {A
            // as member, B as leader}, the comparator keys are true and false, so B is chosen.
            clanManager.saveClansToFile();

            // Формируем уведомление с помощью шаблона
            String messageTemplate = plugin.getConfig().getString("messages.pointsReceived", "Ваш клан получил %amount% очков опыта.");
            // %amount% in messages.pointsReceived is replaced by the number before the prefix and
            // colour translation.
            String message = translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.GREEN + messageTemplate.replace("%amount%", String.valueOf(amount)));
            for (String memberName : clan.getMembers()) {
                Player member = Bukkit.getPlayer(memberName);
                if (member != null && member.isOnline()) {
                    member.sendMessage(message);
                }
            }

            sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.GREEN + "Вы успешно добавили " + amount + " очков опыта клану " + clanName + "."));
        } catch (NumberFormatException e) {
            // Обрабатываем ошибку парсинга числа
            sender.sendMessage(translateColorCodes(prefix + ChatColor.RED + "Некорректное количество очков опыта."));
        }
    }

    /**
     * Adds positive experience to the named online player's clan, crediting that player, then
     * tells every online member and the sender. The message template can use %amount% and
     * %player%.
     */
    private void handleAdminGivePointsToPlayer(CommandSender sender, String playerName, String amountStr) {
        ClanManager clanManager = plugin.getClanManager();
        FileConfiguration config = plugin.getConfig();
        String prefix = translateColorCodes(config.getString("messages.prefix", "&6Кланы &7>> "));
        try {
            int amount = Integer.parseInt(amountStr);
            if (amount <= 0) {
                sender.sendMessage(translateColorCodes(prefix + ChatColor.RED + "Некорректное количество очков опыта."));
                return;
            }

            Player targetPlayer = Bukkit.getPlayer(playerName);
            if (targetPlayer == null) {
                sender.sendMessage(translateColorCodes(prefix + ChatColor.RED + "Игрок не найден."));
                return;
            }

            // This lookup uses getClanByPlayer with the typed name, while the givecoins player
            // form uses getClan.
            Clan clan = clanManager.getClanByPlayer(playerName);
            if (clan == null) {
                sender.sendMessage(translateColorCodes(prefix + ChatColor.RED + "Игрок не состоит в клане."));
                return;
            }

            // The typed name is passed to addExperience as the credited member.
            clan.addExperience(amount, playerName);
            clanManager.saveClansToFile();

            String messageTemplate = plugin.getConfig().getString("messages.pointsReceivedFromPlayer", "Ваш клан получил %amount% очков опыта от %player%.");
            String message = translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.GREEN + messageTemplate
                    .replace("%amount%", String.valueOf(amount))
                    .replace("%player%", playerName));
            for (String memberName : clan.getMembers()) {
                Player member = Bukkit.getPlayer(memberName);
                if (member != null && member.isOnline()) {
                    member.sendMessage(message);
                }
            }

            sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.GREEN + "Вы успешно добавили " + amount + " очков опыта клану " + clan.getName() + " от лица игрока " + playerName + "."));
        } catch (NumberFormatException e) {
            sender.sendMessage(translateColorCodes(prefix + ChatColor.RED + "Некорректное количество очков опыта."));
        }
    }

    /**
     * Sets a clan's level directly and applies levels.<level>.color from config.yml, using an
     * empty string when that level has no colour. For example, level 5 with no levels.5.color
     * gives "".
     */
    private void handleAdminSetLevel(CommandSender sender, String clanName, int level) {
        ClanManager clanManager = plugin.getClanManager();
        Clan clan = clanManager.getClanByName(clanName);

        if (clan == null) {
            sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Клан " + clanName + " не найден."));
            return;
        }

        // Получаем цвет для нового уровня из конфигурации
        String newColor = plugin.getConfig().getString("levels." + level + ".color", "");

        // Устанавливаем новый цвет и уровень
        clan.setClanColor(newColor);
        // The colour is applied before the level and then both are saved to the clans file;
        // checkLevelUp is not called here.
        clan.setLevel(level);
        clanManager.saveClansToFile();

        sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.GREEN + "Вы успешно установили уровень " + level + " для клана " + clanName + "."));
    }

    /**
     * Renames a clan in both stores. It copies the clan's data-config section to the new key,
     * removes the old key and saves, then renames the Clan and moves it to the new key in the map
     * returned by getClans().
     */
    private void handleAdminRenameClan(CommandSender sender, String clanName, String newName) {
        ClanManager clanManager = plugin.getClanManager();
        FileConfiguration config = plugin.getConfig();
        String prefix = translateColorCodes(config.getString("messages.prefix", "&6Кланы &7>> "));

        Clan clan = clanManager.getClanByName(clanName);
        if (clan == null) {
            sender.sendMessage(translateColorCodes(prefix + ChatColor.RED + "Клан с таким именем не найден."));
            return;
        }
        // From here clanName is the stored spelling, so the data path and the map key removed
        // below match the existing entries.
        clanName = clan.getName();

        // The new name is checked for a clash before anything is moved.
        if (clanManager.getClanByName(newName) != null) {
            sender.sendMessage(translateColorCodes(prefix + ChatColor.RED + "Клан с таким именем уже существует."));
            return;
        }

        FileConfiguration dataConfig = plugin.getDataConfig();
        // The copy happens before the old key is cleared, so stats, coins and homes appear under
        // clans.<newName>.
        dataConfig.set("clans." + newName, dataConfig.getConfigurationSection("clans." + clanName));
        dataConfig.set("clans." + clanName, null);
        plugin.saveDataConfig();

        clan.rename(newName);
        // The map update acts on whatever map getClans() returns; the old key is removed before
        // the new one is added.
        clanManager.getClans().remove(clanName);
        clanManager.getClans().put(newName, clan);

        sender.sendMessage(translateColorCodes(prefix + ChatColor.GREEN + "Клан " + clanName + " переименован в " + newName + "."));
    }

    /**
     * Deletes a clan by name through ClanManager.removeClan, then saves the clans file. There is
     * no confirmation step, unlike the leader's disband.
     */
    private void handleAdminDeleteClan(CommandSender sender, String clanName) {
        ClanManager clanManager = plugin.getClanManager();
        Clan clan = clanManager.getClanByName(clanName);

        if (clan == null) {
            sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Клан " + clanName + " не найден."));
            return;
        }
        clanName = clan.getName();

        clanManager.removeClan(clanName);
        clanManager.saveClansToFile();

        sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.GREEN + "Вы успешно удалили клан " + clanName + "."));
    }

    /**
     * Sends one message with the prefixed header and then each clan name on its own green line, in
     * map iteration order.
     */
    private void handleAdminListClans(CommandSender sender) {
        ClanManager clanManager = plugin.getClanManager();
        StringBuilder clansList = new StringBuilder(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.YELLOW + "Список всех кланов:"));

        for (Clan clan : clanManager.getClans().values()) {
            clansList.append("\n").append(ChatColor.GREEN).append(clan.getName());
        }

        sender.sendMessage(clansList.toString());
    }

    /**
     * Sets an existing member of the named clan to moderator, with no check of their current role,
     * so a leader also becomes moderator.
     */
    private void handleAdminPromotePlayer(CommandSender sender, String playerName, String clanName) {
        ClanManager clanManager = plugin.getClanManager();
        Clan clan = clanManager.getClanByName(clanName);

        if (clan == null) {
            sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Клан " + clanName + " не найден."));
            return;
        }

        if (!clan.getMembers().contains(playerName)) {
            sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Игрок " + playerName + " не состоит в клане " + clanName + "."));
            return;
        }

        clan.addMember(playerName, "moderator");
        clanManager.saveClansToFile();

        sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.GREEN + "Вы успешно повысили игрока " + playerName + " до модератора в клане " + clanName + "."));
    }

    /**
     * Sets an existing member of the named clan to member, whatever role they had before.
     */
    private void handleAdminDemotePlayer(CommandSender sender, String playerName, String clanName) {
        ClanManager clanManager = plugin.getClanManager();
        Clan clan = clanManager.getClanByName(clanName);

        if (clan == null) {
            sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Клан " + clanName + " не найден."));
            return;
        }

        if (!clan.getMembers().contains(playerName)) {
            sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Игрок " + playerName + " не состоит в клане " + clanName + "."));
            return;
        }

        clan.addMember(playerName, "member");
        clanManager.saveClansToFile();

        sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.GREEN + "Вы успешно понизили игрока " + playerName + " до участника в клане " + clanName + "."));
    }

    /**
     * Removes any member, leaders included, from the named clan and saves the clans file. Their
     * per-member data entry is left in place.
     */
    private void handleAdminKickPlayer(CommandSender sender, String playerName, String clanName) {
        ClanManager clanManager = plugin.getClanManager();
        Clan clan = clanManager.getClanByName(clanName);

        if (clan == null) {
            sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Клан " + clanName + " не найден."));
            return;
        }

        if (!clan.getMembers().contains(playerName)) {
            sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Игрок " + playerName + " не состоит в клане " + clanName + "."));
            return;
        }

        clan.removeMember(playerName);
        clanManager.saveClansToFile();

        sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.GREEN + "Вы успешно исключили игрока " + playerName + " из клана " + clanName + "."));
    }

    /**
     * Prints adminHelpCommands from config.yml line by line, translated and without the prefix. A
     * missing section and an empty list give separate errors.
     */
    private void handleAdminHelp(CommandSender sender) {
        FileConfiguration config = plugin.getConfig();
        String prefix = translateColorCodes(config.getString("messages.prefix", "&6Кланы &7>> "));

        if (!config.contains("adminHelpCommands")) {
            sender.sendMessage(translateColorCodes(prefix + ChatColor.RED + "Секция команд помощи администратора не найдена."));
            return;
        }

        List<String> helpCommands = config.getStringList("adminHelpCommands");

        if (helpCommands == null || helpCommands.isEmpty()) {
            sender.sendMessage(translateColorCodes(prefix + ChatColor.RED + "Команды помощи администратора не найдены."));
            return;
        }

        for (String line : helpCommands) {
            sender.sendMessage(translateColorCodes(line));
        }
    }

    // ------------------------------
    // Administration
    // ------------------------------
    private void handleAdminPromote(Player player, String targetPlayerName, String clanName) {
        // Raises a member of the named clan one step: member to moderator, or moderator to leader.
        // Results go to the player as plain colour-coded text without the configured prefix.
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
        // The switch ignores case. "MEMBER" goes to moderator, while leader or any role other than
        // member or moderator reaches default and is refused as already leader.
        switch (currentRole.toLowerCase()) {
            case "member":
                newRole = "moderator";
                break;
            case "moderator":
                newRole = "leader";
                break;
            default:
                player.sendMessage(ChatColor.RED + "Игрок уже является лидером и не может быть повышен.");
                return;
        }
        // Promoting a moderator to leader does not change the current leader's role, so the clan
        // then has two leaders.
        clan.addMember(targetPlayerName, newRole);
        clanManager.saveClansToFile();
        player.sendMessage(ChatColor.GREEN + "Игрок " + targetPlayerName + " повышен до " + newRole + " в клане " + clanName + ".");
    }

    /**
     * Lowers any non-member role in the named clan to member, including leader, and saves the
     * clans file.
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
        // Only the member role is refused, compared without case.
        if (currentRole.equalsIgnoreCase("member")) {
            player.sendMessage(ChatColor.RED + "Игрок уже является обычным участником и не может быть понижен.");
            return;
        }
        clan.addMember(targetPlayerName, "member");
        clanManager.saveClansToFile();
        player.sendMessage(ChatColor.GREEN + "Игрок " + targetPlayerName + " понижен до участника в клане " + clanName + ".");
    }

    /**
     * Removes a member of the named clan whatever their role and saves the clans file, replying
     * with plain red or green text.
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
