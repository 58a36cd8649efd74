package ru.obvonix.pmclans;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

/**
 * Serves the clan top list and the /clan admin subcommands. Every admin change is saved right
 * after it is made.
 */
public class ClanCommandExecutor implements CommandExecutor, Listener {
    private final PmClans plugin;

    private void handleClanTops(Player player) {
        ClanManager clanManager = plugin.getClanManager();
        Map<String, Clan> clans = clanManager.getClans();
        List<Map.Entry<String, Clan>> sortedClans = new ArrayList<>(clans.entrySet());

        // Sorts a copy of the entries so the manager's map is left unchanged. The comparison is
        // reversed for highest level first. List.sort is stable, so clans with equal levels keep
        // the map's iteration order.
        sortedClans.sort((entry1, entry2) -> Integer.compare(entry2.getValue().getLevel(), entry1.getValue().getLevel()));

        player.sendMessage(ChatColor.YELLOW + "Топ 10 кланов по уровню:");
        // Shows at most 10 clans. With no clans, only the header line is sent.
        for (int i = 0; i < Math.min(10, sortedClans.size()); i++) {
            Map.Entry<String, Clan> entry = sortedClans.get(i);
            // The map key, not Clan.getName(), is displayed, and its colour codes are translated.
            String clanName = translateColorCodes(entry.getKey());
            String message = String.format("&7%d. %s &7- Уровень: %d", i + 1, clanName, entry.getValue().getLevel());
            player.sendMessage(translateColorCodes(message));
        }
    }

    private void handleAdminCommands(CommandSender sender, String[] args) {
        plugin.getClanManager();
        FileConfiguration config = plugin.getConfig();
        // This prefix falls back to a default when messages.prefix is unset. Most other replies
        // read the key directly, without a default.
        String prefix = translateColorCodes(config.getString("messages.prefix", "&6Кланы &7>> "));

        // Permission is checked before argument count, so users without it never see usage hints.
        if (!sender.hasPermission("pmclan.admin")) {
            sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "У вас нет прав для использования этой команды."));
            return;
        }

        // args[1] is the admin subcommand, so fewer than two arguments means none was given.
        if (args.length < 2) {
            sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Используйте: /clan admin help для списка команд."));
            return;
        }

        try {
            switch (args[1].toLowerCase()) {
                case "help":
                    handleAdminHelp(sender);
                    break;
                case "givecoins":
                    // An argument count of exactly 4 always means the clan form, even if args[2]
                    // is "player". The player form needs exactly 5 arguments.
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
                    handleAdminDelHome(sender, args[2], args[3]);
                    break;
                case "setcoins":
                    if (args.length < 4) {
                        sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Используйте: /clan admin setcoins (клан) (количество)"));
                        return;
                    }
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
                    handleAdminSetHome(sender, args[2], args[3]);
                    break;
                case "create":
                    if (args.length < 4) {
                        sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Используйте: /clan admin create (название_клана) (ник_лидера)"));
                        return;
                    }
                    handleAdminCreateClan(sender, args[2], args[3]);
                    break;

                default:
                    sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Неизвестная команда. Используйте: /clan admin help для списка команд."));
            }
        } catch (NumberFormatException e) {
            sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Неверный формат числа."));
        }
    }

    private void handleAdminSetCoins(CommandSender sender, String clanName, int amount) {
        ClanManager clanManager = plugin.getClanManager();
        Clan clan = clanManager.getClanByName(clanName);

        if (clan == null) {
            sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Клан " + clanName + " не найден."));
            return;
        }

        // Unlike givecoins, this takes the value as given with no range check, so zero or a
        // negative balance is stored.
        clan.setCoins(amount);
        clanManager.saveClansToFile();
        sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.GREEN + "Вы успешно установили " + amount + " коинов для клана " + clanName + "."));
    }

    private void handleAdminCreateClan(CommandSender sender, String clanName, String leaderName) {
        ClanManager clanManager = plugin.getClanManager();
        // Bukkit.getPlayer only finds online players, so an offline leader cannot be assigned
        // here.
        Player leader = Bukkit.getPlayer(leaderName);

        if (leader == null) {
            sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Игрок " + leaderName + " не найден."));
            return;
        }

        // Membership is matched by exact player name across every clan. This runs before the name
        // check, so an already-clanned leader is reported even if the clan name is also taken.
        for (Clan clan : clanManager.getClans().values()) {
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
        // The leader is added before the clan is registered and saved, so the file never holds a
        // clan without a leader.
        clan.addMember(leaderName, "leader");
        clanManager.addClan(clan);
        clanManager.saveClansToFile();
        sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.GREEN + "Клан " + clanName + " был успешно создан с лидером " + leaderName + "."));
        // The leader is notified only after the clan has been saved.
        leader.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.GREEN + "Вы были назначены лидером клана " + clanName + "."));
    }


    private void handleAdminSetHome(CommandSender sender, String clanName, String homeName) {
        ClanManager clanManager = plugin.getClanManager();
        Clan clan = clanManager.getClanByName(clanName);

        if (clan == null) {
            sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Клан " + clanName + " не найден."));
            return;
        }

        // The clan is looked up before the sender type is checked, so a console sender with an
        // unknown clan gets "not found" rather than the player-only message.
        if (!(sender instanceof Player)) {
            sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Эту команду можно использовать только игроком."));
            return;
        }

        Player admin = (Player) sender;
        FileConfiguration dataConfig = plugin.getDataConfig();
        // The home path is built from the name as typed, not from the name the Clan object
        // reports.
        String homePointsPath = "clans." + clanName + ".homes";
        int maxHomes = plugin.getConfig().getInt("commands.maxHomes", 3);

        // The count check ignores whether homeName already exists, so at the limit even re-setting
        // an existing home is refused. With maxHomes 3 and three homes saved, the key count is 3,
        // which is not less than 3. Below the limit, an existing name is overwritten.
        if (!dataConfig.contains(homePointsPath) || dataConfig.getConfigurationSection(homePointsPath).getKeys(false).size() < maxHomes) {
            // Only the admin's block X, Y and Z are stored, as a three-element list. The world is
            // not saved, so the home points to wherever the admin stands.
            List<Integer> coords = Arrays.asList(admin.getLocation().getBlockX(), admin.getLocation().getBlockY(), admin.getLocation().getBlockZ());
            dataConfig.set(homePointsPath + "." + homeName, coords);
            plugin.saveDataConfig();
            // messages.homeSet is used as a format string with the home name as its single
            // argument.
            sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + String.format(plugin.getConfig().getString("messages.homeSet"), homeName)));
        } else {
            sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + plugin.getConfig().getString("messages.maxHomesReached")));
        }
    }

    private void handleAdminDelHome(CommandSender sender, String clanName, String homeName) {
        ClanManager clanManager = plugin.getClanManager();
        Clan clan = clanManager.getClanByName(clanName);

        if (clan == null) {
            sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Клан " + clanName + " не найден."));
            return;
        }

        FileConfiguration dataConfig = plugin.getDataConfig();
        String homePointsPath = "clans." + clanName + ".homes." + homeName;
        // The data file decides whether the home exists. The data entry is removed and saved
        // before the Clan object is updated. A home known only to the Clan object is reported as
        // not found.
        if (dataConfig.contains(homePointsPath)) {
            dataConfig.set(homePointsPath, null);
            plugin.saveDataConfig();
            clan.removeHome(homeName);
            sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + String.format(plugin.getConfig().getString("messages.homeDeleted"), homeName)));
        } else {
            sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + plugin.getConfig().getString("messages.homeNotFound")));
        }
    }


    private void handleAdminGiveCoins(CommandSender sender, String target, String amountStr) {
        ClanManager clanManager = plugin.getClanManager();
        FileConfiguration config = plugin.getConfig();
        String prefix = translateColorCodes(config.getString("messages.prefix", "&6Кланы &7>> "));

        try {
            int amount = Integer.parseInt(amountStr);
            // Zero and negative amounts are rejected with the same message as a non-numeric
            // amount.
            if (amount <= 0) {
                sender.sendMessage(translateColorCodes(prefix + ChatColor.RED + "Некорректное количество коинов."));
                return;
            }
            // Validation happens before lookup, so an invalid amount is reported even when the
            // clan does not exist.
            Clan clan = clanManager.getClanByName(target);
            if (clan == null) {
                sender.sendMessage(translateColorCodes(prefix + ChatColor.RED + "Клан с таким именем не найден."));
                return;
            }

            clan.addCoins(amount, true);
            clanManager.saveClansToFile();
            // The reply uses the clan's own name rather than the typed target.
            sender.sendMessage(translateColorCodes(prefix + ChatColor.GREEN + "Клану " + clan.getName() + " добавлено " + amount + " коинов."));
        } catch (NumberFormatException e) {
            sender.sendMessage(translateColorCodes(prefix + ChatColor.RED + "Некорректное количество коинов."));
        }
    }

}
