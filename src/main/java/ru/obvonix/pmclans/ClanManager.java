/*
 * Keeps every clan in memory in a map keyed by clan name, filling it from data.yml when the
 * manager is built and writing it back through the plugin's data configuration. Reads use the
 * dataConfig loaded here, while saveClansToFile and removeClan write to plugin.getDataConfig() and
 * save through plugin.saveDataConfig(). Player and name lookups scan all clans in turn. addClan
 * and removeClan persist at once; changes made to a Clan directly reach disk only on the next
 * saveClansToFile call.
 */
package ru.obvonix.pmclans;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ClanManager {

    private final PmClans plugin;
    /**
     * Map keys are case-sensitive, so "Knights" and "knights" can coexist here, while
     * getClanByName matches either one by scanning.
     */
    private final Map<String, Clan> clans; // Ключ: имя клана
    private final File dataFile;
    /**
     * Read only by loadClansFromFile; the save paths never write to this object.
     */
    private FileConfiguration dataConfig;

    public ClanManager(PmClans plugin) {
        this.plugin = plugin;
        this.clans = new HashMap<>();

        // Инициализация файла данных
        this.dataFile = new File(plugin.getDataFolder(), "data.yml");
        // Bukkit returns an empty configuration when the file does not exist, so a first start
        // finds no "clans" section and leaves the map empty.
        this.dataConfig = YamlConfiguration.loadConfiguration(dataFile);

        loadClansFromFile();
        plugin.getLogger().info("ClanManager успешно загрузился.");
    }

    /**
     * Получает клан по имени игрока. Возвращает null, если клан не найден.
     *
     * @param playerName Имя игрока.
     * @return Объект Clan или null.
     */
    public Clan getClan(String playerName) {
        // Returns the first clan in HashMap iteration order that lists the player; if a name
        // appears in two clans, which one comes back is not fixed.
        for (Clan clan : clans.values()) {
            if (clan.getMembers().contains(playerName)) {
                return clan;
            }
        }
        return null;
    }

    public Clan getClanByName(String clanName) {
        // Case-insensitive linear scan, so a request for "KNIGHTS" finds a clan stored as
        // "Knights".
        for (Clan clan : clans.values()) {
            if (clan.getName().equalsIgnoreCase(clanName)) {
                return clan;
            }
        }
        return null;
    }

    /**
     * Получает клан по имени игрока.
     * @param playerName Имя игрока.
     * @return Клан игрока или null, если он не состоит в клане.
     */
    public Clan getClanByPlayer(String playerName) {
        for (Clan clan : clans.values()) {
            if (clan.getMembers().contains(playerName)) {
                return clan;
            }
        }
        return null;
    }

    /**
     * Добавляет клан и сохраняет изменения в файл.
     */
    public void addClan(Clan clan) {
        // A clan with the same name replaces the earlier entry, then every clan is written out,
        // not only this one.
        clans.put(clan.getName(), clan);
        saveClansToFile();
    }

    public List<Clan> getTopClans(int topN) {
        // Sorts by level, highest first; clans with equal levels keep HashMap order. With levels
        // 3, 7, 5 and topN 2 the result is the clans at 7 and 5; a negative topN makes
        // Stream.limit throw.
        return clans.values().stream()
                .sorted((c1, c2) -> Integer.compare(c2.getLevel(), c1.getLevel()))
                .limit(topN)
                .collect(Collectors.toList());
    }

    /**
     * Загружает кланы из файла data.yml.
     */
    public void loadClansFromFile() {
        if (dataConfig.contains("clans")) {
            ConfigurationSection clansSection = dataConfig.getConfigurationSection("clans");
            if (clansSection != null) {
                for (String clanName : clansSection.getKeys(false)) {
                    Clan clan = new Clan(clanName);
                    // Missing keys fall back to level 1, no coins, no admin coins, PvP off and
                    // colour "&f".
                    clan.setLevel(dataConfig.getInt("clans." + clanName + ".level", 1));
                    clan.setCoins(dataConfig.getInt("clans." + clanName + ".coins", 0));
                    clan.setAdminCoins(dataConfig.getInt("clans." + clanName + ".adminCoins", 0));
                    clan.setPvpEnabled(dataConfig.getBoolean("clans." + clanName + ".pvpEnabled", false));
                    clan.setClanColor(dataConfig.getString("clans." + clanName + ".clanColor", "&f"));

                    // Добавление участников
                    if (dataConfig.contains("clans." + clanName + ".members")) {
                        ConfigurationSection membersSection = dataConfig.getConfigurationSection("clans." + clanName + ".members");
                        if (membersSection != null) {
                            for (String member : membersSection.getKeys(false)) {
                                // A member entry with no role loads as "member".
                                String role = membersSection.getString(member + ".role", "member");
                                clan.addMember(member, role);
                            }
                        }
                    }

                    // Загрузка домов
                    if (dataConfig.contains("clans." + clanName + ".homes")) {
                        ConfigurationSection homesSection = dataConfig.getConfigurationSection("clans." + clanName + ".homes");
                        if (homesSection != null) {
                            for (String homeName : homesSection.getKeys(false)) {
                                List<String> data = homesSection.getStringList(homeName);
                                // A home entry is world name then block x, y, z, the layout
                                // saveClansToFile writes; any other length is skipped without
                                // notice.
                                if (data.size() == 4) {
                                    String worldName = data.get(0);
                                    int x = Integer.parseInt(data.get(1));
                                    int y = Integer.parseInt(data.get(2));
                                    int z = Integer.parseInt(data.get(3));
                                    World world = Bukkit.getWorld(worldName);
                                    // Bukkit.getWorld returns null for a world that is not loaded,
                                    // and such a home is dropped from the loaded clan.
                                    if (world != null) {
                                        Location homeLocation = new Location(world, x, y, z);
                                        clan.addHome(homeName, homeLocation);
                                    }
                                }
                            }
                        }
                    }

                    clans.put(clanName, clan);
                    // Runs only after the clan is fully filled and stored in the map.
                    clan.checkLevelUp(); // Проверка уровня
                }
            }
        }
    }

    /**
     * Сохраняет кланы в файл data.yml.
     */
    public void saveClansToFile() {
        // This local shadows the field, so the writes below go to the plugin's configuration
        // object, not the one read at load.
        FileConfiguration dataConfig = plugin.getDataConfig();
        for (Clan clan : clans.values()) {
            String clanName = clan.getName();
            dataConfig.set("clans." + clanName + ".level", clan.getLevel());
            dataConfig.set("clans." + clanName + ".coins", clan.getCoins());
            dataConfig.set("clans." + clanName + ".adminCoins", clan.getAdminCoins());
            dataConfig.set("clans." + clanName + ".pvpEnabled", clan.isPvpEnabled());
            dataConfig.set("clans." + clanName + ".clanColor", clan.getClanColor());

            // Сохранение участников
            for (String memberName : clan.getMembers()) {
                // Written as members.<name>.role, the exact shape loadClansFromFile reads back.
                dataConfig.set("clans." + clanName + ".members." + memberName + ".role", clan.getRole(memberName));
            }

            // Сохранение домов
            for (Map.Entry<String, Location> entry : clan.getHomes().entrySet()) {
                String homeName = entry.getKey();
                Location loc = entry.getValue();
                // Stores block coordinates only, so a home at x 10.7 is saved as 10 and yaw and
                // pitch are lost; loc.getWorld() must not be null here.
                dataConfig.set("clans." + clanName + ".homes." + homeName, Arrays.asList(
                        loc.getWorld().getName(),
                        loc.getBlockX(),
                        loc.getBlockY(),
                        loc.getBlockZ()
                ));
            }
        }
        // One disk write after all clans are set, instead of one per clan.
        plugin.saveDataConfig();
    }

    /**
     * Удаляет клан.
     */
    public void removeClan(String name) {
        clans.remove(name);
        // Setting a path to null removes that whole section in Bukkit configurations; the name
        // must match the stored key case exactly.
        plugin.getDataConfig().set("clans." + name, null); // Удаляем клан из файла
        plugin.saveDataConfig();
    }

    /**
     * Получает все кланы.
     */
    public Map<String, Clan> getClans() {
        // Returns the live map, so callers that add or remove entries change the manager's state
        // without anything being saved.
        return clans;
    }
}
