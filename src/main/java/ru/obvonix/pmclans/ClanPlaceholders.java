/*
 * Provides a PlaceholderAPI expansion under the "pmclans" identifier that answers leaderboard and
 * per-player clan placeholders from the ClanManager's data. Every request rereads the fallback
 * texts from config.yml, so edits there take effect after a config reload with no re-registration.
 * Leaderboard identifiers are resolved before the player check, so they work even when no player
 * is given; all other identifiers need a player and use that player's clan or a configured
 * fallback.
 */
package ru.obvonix.pmclans;

import java.util.List;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class ClanPlaceholders extends PlaceholderExpansion {

    private final PmClans plugin;

    public ClanPlaceholders(PmClans plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "pmclans";
    }

    @Override
    public String getAuthor() {
        return "ClanDev";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads its
        // expansions.
        return true;
    }

    @Override
    public boolean canRegister() {
        return true;
    }

    @Override
    public String onPlaceholderRequest(Player player, String identifier) {
        ClanManager clanManager = plugin.getClanManager();
        FileConfiguration config = plugin.getConfig();

        // Загружаем наборы по умолчанию из config.yml
        String defaultPlaceholder = config.getString("messages.placeholders.default", "N/A");
        // Each per-stat fallback defaults to the general default, which itself defaults to "N/A".
        String clanLevelPlaceholder = config.getString("messages.placeholders.clan_level", defaultPlaceholder);
        String clanExperiencePlaceholder = config.getString("messages.placeholders.clan_experience", defaultPlaceholder);
        String clanCoinsPlaceholder = config.getString("messages.placeholders.clan_coins", defaultPlaceholder);
        String clanMembersPlaceholder = config.getString("messages.placeholders.clan_members", defaultPlaceholder);
        String clanOnlineMembersPlaceholder = config.getString("messages.placeholders.clan_online_members", defaultPlaceholder);
        String clanPvpEnabledPlaceholder = config.getString("messages.placeholders.clan_pvp_enabled", defaultPlaceholder);
        String clanRolePlaceholder = config.getString("messages.placeholders.clan_role", defaultPlaceholder);
        String currentExpPlaceholder = config.getString("messages.placeholders.current_exp", defaultPlaceholder);

        // Обработка плейсхолдера для получения информации о топ-кланах
        if (identifier.startsWith("top_clans_")) {
            List<Clan> topClans = clanManager.getTopClans(10); // Ограничить количество кланов, если требуется
            try {
                // Разбираем индекс и атрибут
                String[] parts = identifier.split("_");
                // A non-numeric position such as "top_clans_x" throws NumberFormatException here,
                // caught below.
                int index = Integer.parseInt(parts[2]) - 1;
                String attribute = parts.length > 3 ? parts[3] : "name"; // По умолчанию имя
                // Position 0 becomes -1 and positions past the tenth clan or past the number of
                // clans are out of range, both giving the default.
                if (index < 0 || index >= topClans.size()) {
                    return defaultPlaceholder; // Вернуть дефолтное значение, если индекс неверный
                }

                Clan clan = topClans.get(index);
                switch (attribute) {
                    case "name":
                        return clan.getName();
                    case "level":
                        return String.valueOf(clan.getLevel());
                    case "experience":
                        return String.valueOf(clan.getTotalExperience());
                    default:
                        return defaultPlaceholder; // Вернуть дефолтное значение для неизвестного атрибута
                }
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                return defaultPlaceholder; // Возвращаем дефолтное значение при ошибке
            }
        }
        // Обработка плейсхолдеров для конкретного игрока
        if (player == null) {
            // With no player, every non-leaderboard identifier gives an empty string, including
            // unknown ones, which otherwise give null.
            return ""; // Если игрок не указан, возвращаем пустую строку
        }

        // Получаем клан игрока
        Clan playerClan = null;
        // Same exact-name scan as ClanManager.getClanByPlayer; the first matching clan in
        // iteration order wins.
        for (Clan clan : clanManager.getClans().values()) {
            if (clan.getMembers().contains(player.getName())) {
                playerClan = clan;
                break;
            }
        }

        // Получаем дефолтное значение для отсутствия клана
        String noClanPlaceholder = config.getString("messages.noClan", "Нет клана");
        switch (identifier.toLowerCase()) {
            case "clan_name":
                if (playerClan != null) {
                    String clanColor = playerClan.getClanColor();
                    // The colour code is prepended raw, e.g. "&f" and "Knights" give "&fKnights";
                    // it is not translated here.
                    return clanColor + playerClan.getName();
                } else {
                    return noClanPlaceholder;
                }
            case "clan_level":
                return playerClan != null ? String.valueOf(playerClan.getLevel()) : clanLevelPlaceholder;
            case "clan_experience":
                return playerClan != null ? String.valueOf(playerClan.getTotalExperience()) : clanExperiencePlaceholder;
            case "clan_coins":
                return playerClan != null ? String.valueOf(playerClan.getCoins()) : clanCoinsPlaceholder;
            case "clan_members":
                return playerClan != null ? String.valueOf(playerClan.getMembers().size()) : clanMembersPlaceholder;
            case "clan_online_members":
                return playerClan != null ? String.valueOf(playerClan.getOnlineMembers().size()) : clanOnlineMembersPlaceholder;
            case "clan_pvp_enabled":
                return playerClan != null ? String.valueOf(playerClan.isPvpEnabled()) : clanPvpEnabledPlaceholder;
            case "clan_role":
                return playerClan != null ? playerClan.getRole(player.getName()) : clanRolePlaceholder;
            // Reports the same total experience as clan_experience, only with its own fallback
            // text.
            case "current_exp":
                return playerClan != null ? String.valueOf(playerClan.getTotalExperience()) : currentExpPlaceholder;
            default:
                // Returning null tells PlaceholderAPI the identifier is not handled, so the
                // placeholder text is left unreplaced.
                return null; // Возвращаем null, если плейсхолдер не распознан
        }
    }

    // Регистрация расширения
    public void registerPlaceholders() {
        // Registers only when PlaceholderAPI is loaded; otherwise it logs an error and the
        // expansion stays unregistered.
        if (plugin.getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            this.register();
        } else {
            plugin.getLogger().severe("PlaceholderAPI не найден!");
        }
    }
}
