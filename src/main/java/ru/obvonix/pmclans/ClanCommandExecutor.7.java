package ru.obvonix.pmclans;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

/**
 * Admin subcommand handlers. Each validates its arguments, changes the clan, saves, and then
 * reports to the sender.
 */
public class ClanCommandExecutor implements CommandExecutor, Listener {

    private final PmClans plugin;

    /**
     * Admin grant of coins to an online player, credited both to that member's stored total and to
     * their clan.
     */
    private void handleAdminGiveCoinsToPlayer(CommandSender sender, String targetPlayerName, String amountStr) {
        ClanManager clanManager = plugin.getClanManager();
        FileConfiguration config = plugin.getConfig();
        String prefix = translateColorCodes(config.getString("messages.prefix", "&6Кланы &7>> "));
        try {
            // Non-numeric input and values outside the int range (such as "3000000000") throw
            // NumberFormatException, which the catch below reports with the same message as a
            // non-positive amount.
            int amount = Integer.parseInt(amountStr);
            // Zero and negative amounts are rejected, so this command only ever adds coins.
            if (amount <= 0) {
                sender.sendMessage(translateColorCodes(prefix + ChatColor.RED + "Некорректное количество коинов."));
                return;
            }

            // Bukkit.getPlayer finds only online players, so an offline target is reported as not
            // found even if they belong to a clan.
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
            // Per-member coins live at clans.<clan>.members.<player>.coins and start from 0 when
            // absent; for example, a stored 10 plus an amount of 5 gives 15.
            plugin.getDataConfig().set("clans." + clan.getName() + ".members." + targetPlayer.getName() + ".coins", currentCoins + amount);

            // Добавляем коины клану
            clan.addCoins(amount, false);

            // Save once, after both the member and clan totals have changed, so the file holds
            // both updates together.
            plugin.saveDataConfig(); // Сохраняем изменения в файл

            // Отправляем сообщение администратору
            sender.sendMessage(translateColorCodes(prefix + ChatColor.GREEN + "Игроку " + targetPlayer.getName() + " в клане " + clan.getName() + " добавлено " + amount + " коинов."));
            sender.sendMessage(translateColorCodes(prefix + ChatColor.GREEN + "Клану " + clan.getName() + " добавлено " + amount + " коинов."));

        } catch (NumberFormatException e) {
            sender.sendMessage(translateColorCodes(prefix + ChatColor.RED + "Некорректное количество коинов."));
        }
    }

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

            // Experience is attributed to the command sender's name, unlike the per-player
            // variant, which attributes it to the named player.
            clan.addExperience(amount, sender.getName());
            clanManager.saveClansToFile();

            // Формируем уведомление с помощью шаблона
            String messageTemplate = plugin.getConfig().getString("messages.pointsReceived", "Ваш клан получил %amount% очков опыта.");
            String message = translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.GREEN + messageTemplate.replace("%amount%", String.valueOf(amount)));
            for (String memberName : clan.getMembers()) {
                Player member = Bukkit.getPlayer(memberName);
                // Members are stored by name; only those currently online receive the notice, and
                // the rest get nothing.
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

            Clan clan = clanManager.getClanByPlayer(playerName);
            if (clan == null) {
                sender.sendMessage(translateColorCodes(prefix + ChatColor.RED + "Игрок не состоит в клане."));
                return;
            }

            // The clan is found through the player's membership, and the experience is attributed
            // to that player rather than to the admin.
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
     * Sets the color before the level, so both reflect the requested level before the single save.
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
        clan.setLevel(level);
        clanManager.saveClansToFile();

        sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.GREEN + "Вы успешно установили уровень " + level + " для клана " + clanName + "."));
    }

    private void handleAdminRenameClan(CommandSender sender, String clanName, String newName) {
        ClanManager clanManager = plugin.getClanManager();
        FileConfiguration config = plugin.getConfig();
        String prefix = translateColorCodes(config.getString("messages.prefix", "&6Кланы &7>> "));

        Clan clan = clanManager.getClanByName(clanName);
        if (clan == null) {
            sender.sendMessage(translateColorCodes(prefix + ChatColor.RED + "Клан с таким именем не найден."));
            return;
        }

        // Refuse a taken name, because the copy below would otherwise overwrite that clan's stored
        // section.
        if (clanManager.getClanByName(newName) != null) {
            sender.sendMessage(translateColorCodes(prefix + ChatColor.RED + "Клан с таким именем уже существует."));
            return;
        }

        FileConfiguration dataConfig = plugin.getDataConfig();
        // Copy the old section under the new key before clearing the old one; the other order
        // would lose the clan's stored data.
        dataConfig.set("clans." + newName, dataConfig.getConfigurationSection("clans." + clanName));
        dataConfig.set("clans." + clanName, null);
        plugin.saveDataConfig();

        // The in-memory map is keyed by clan name, so after renaming the object it must be moved
        // from the old key to the new one, or lookups by the new name return null.
        clan.rename(newName);
        clanManager.getClans().remove(clanName);
        clanManager.getClans().put(newName, clan);

        sender.sendMessage(translateColorCodes(prefix + ChatColor.GREEN + "Клан " + clanName + " переименован в " + newName + "."));
    }

    private void handleAdminDeleteClan(CommandSender sender, String clanName) {
        ClanManager clanManager = plugin.getClanManager();
        Clan clan = clanManager.getClanByName(clanName);

        if (clan == null) {
            sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Клан " + clanName + " не найден."));
            return;
        }

        // Removal and persistence run back to back, so the file no longer lists the clan once the
        // admin sees success.
        clanManager.removeClan(clanName);
        clanManager.saveClansToFile();

        sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.GREEN + "Вы успешно удалили клан " + clanName + "."));
    }

    private void handleAdminListClans(CommandSender sender) {
        ClanManager clanManager = plugin.getClanManager();
        // The header is translated once; clan names follow, each on its own line, and an empty
        // clan map sends only the header.
        StringBuilder clansList = new StringBuilder(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.YELLOW + "Список всех кланов:"));

        for (Clan clan : clanManager.getClans().values()) {
            clansList.append("\n").append(ChatColor.GREEN).append(clan.getName());
        }

        sender.sendMessage(clansList.toString());
    }

    private void handleAdminPromotePlayer(CommandSender sender, String playerName, String clanName) {
        ClanManager clanManager = plugin.getClanManager();
        Clan clan = clanManager.getClanByName(clanName);

        if (clan == null) {
            sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Клан " + clanName + " не найден."));
            return;
        }

        // Promotion and demotion require existing membership; the role change then goes through
        // addMember with the new role name.
        if (!clan.getMembers().contains(playerName)) {
            sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Игрок " + playerName + " не состоит в клане " + clanName + "."));
            return;
        }

        clan.addMember(playerName, "moderator");
        clanManager.saveClansToFile();

        sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.GREEN + "Вы успешно повысили игрока " + playerName + " до модератора в клане " + clanName + "."));
    }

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

        // Kicking uses the same membership check, so a name not in the clan leaves the clan and
        // the file untouched.
        clan.removeMember(playerName);
        clanManager.saveClansToFile();

        sender.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.GREEN + "Вы успешно исключили игрока " + playerName + " из клана " + clanName + "."));
    }

    private void handleAdminHelp(CommandSender sender) {
        FileConfiguration config = plugin.getConfig();
        String prefix = translateColorCodes(config.getString("messages.prefix", "&6Кланы &7>> "));

        // A missing section and an empty list are reported with different messages, so the
        // contains check runs first.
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
            // Help lines are sent without the prefix, each translated on its own.
            sender.sendMessage(translateColorCodes(line));
        }
    }

}
