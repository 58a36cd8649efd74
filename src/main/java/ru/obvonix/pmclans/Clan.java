/*
 * Holds one clan's in-memory state (name, colour, level, two coin balances, PvP flag, member
 * roles, homes) and mirrors it into the plugin's data config under "clans.<name>". Most setters
 * change a field and then call saveClanData, which rewrites the scalars, every member role and
 * every home, then flushes the file. addMember, removeMember and rename change memory or the
 * config without flushing, so their changes reach the file on the next save. Per-member experience
 * lives only in the data config: addExperience raises one member's value and then calls
 * checkLevelUp, which weighs the sum over all members against the next level's requirement.
 */
package ru.obvonix.pmclans;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class Clan {
    private String name;
    private String clanColor;
    public String getClanColor() {
        return clanColor;
    }

    public void setClanColor(String clanColor) {
        this.clanColor = clanColor;
        saveClanData();
    }

    private int level;
    private int coins;
    private int adminCoins;
    private boolean pvpEnabled;
    /**
     * Maps member name to role; getMembers hands out this map's live key set, so removing a name
     * through that set removes the member.
     */
    private final Map<String, String> members;
    private final Map<String, Location> homes;

    public Clan(String name) {
        this.name = name;
        this.level = 1;
        this.coins = 0;
        this.adminCoins = 0;
        this.pvpEnabled = false;
        this.members = new HashMap<>();
        this.homes = new HashMap<>();
    }

    /**
     * Reads "levels.<level>.color", falling back to "&f" when the current level has no entry, and
     * stores and saves it through setClanColor.
     */
    public void updateClanColor() {
        PmClans plugin = PmClans.getInstance();
        String newColor = plugin.getConfig().getString("levels." + level + ".color", "&f");
        setClanColor(newColor);
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        saveClanData();
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
        saveClanData();
    }

    public int getCoins() {
        return coins;
    }

    public int getAdminCoins() {
        return adminCoins;
    }

    public void setAdminCoins(int adminCoins) {
        this.adminCoins = adminCoins;
        saveClanData();
    }

    public void addCoins(int amount, boolean isAdmin) {
        if (isAdmin) {
            this.adminCoins += amount;
        } else {
            this.coins += amount;
        }
        saveClanData();
    }

    public boolean isPvpEnabled() {
        return pvpEnabled;
    }

    public void setPvpEnabled(boolean pvpEnabled) {
        this.pvpEnabled = pvpEnabled;
        saveClanData();
    }

    public void setCoins(int coins) {
        this.coins = coins;
        saveClanData();
    }

    /**
     * Reusing a name replaces that home; the save keeps only the world name and block coordinates,
     * so fractional position and facing are lost.
     */
    public void addHome(String homeName, Location location) {
        homes.put(homeName, location);
        saveClanData();
    }

    public void removeHome(String homeName) {
        homes.remove(homeName);
        PmClans.getInstance().getDataConfig().set("clans." + name + ".homes." + homeName, null);
        saveClanData();
    }

    public Location getHome(String homeName) {
        return homes.get(homeName);
    }

    /**
     * Returns the backing map itself, so changes made through it skip saveClanData until some
     * setter runs.
     */
    public Map<String, Location> getHomes() {
        return homes;
    }

    public Set<String> getMembers() {
        return members.keySet();
    }

    /**
     * Reads a boolean at "roles.<role>.<permission>", so a role or permission missing from the
     * config is denied.
     */
    public boolean hasPermission(String role, String permission) {
        PmClans plugin = PmClans.getInstance();
        return plugin.getConfig().getBoolean("roles." + role + "." + permission, false);
    }

    /**
     * Every key is built from the current name, so after rename the next save writes a section
     * under the new name. Each call ends with saveDataConfig, so every setter that calls this
     * writes the file.
     */
    private void saveClanData() {
        PmClans plugin = PmClans.getInstance();
        FileConfiguration dataConfig = plugin.getDataConfig();
        dataConfig.set("clans." + name + ".level", level);
        dataConfig.set("clans." + name + ".coins", coins);
        dataConfig.set("clans." + name + ".adminCoins", adminCoins);
        dataConfig.set("clans." + name + ".pvpEnabled", pvpEnabled);
        dataConfig.set("clans." + name + ".clanColor", clanColor);

        // Only present entries are written; this loop overwrites keys, and removeMember and
        // removeHome delete theirs.
        for (String memberName : members.keySet()) {
            dataConfig.set("clans." + name + ".members." + memberName + ".role", members.get(memberName));
        }

        for (Map.Entry<String, Location> entry : homes.entrySet()) {
            String homeName = entry.getKey();
            Location loc = entry.getValue();
            dataConfig.set("clans." + name + ".homes." + homeName, Arrays.asList(
                    loc.getWorld().getName(),
                    loc.getBlockX(),
                    loc.getBlockY(),
                    loc.getBlockZ()
            ));
        }
        plugin.saveDataConfig();
    }

    public Set<String> getOnlineMembers() {
        return members.keySet().stream()
                .filter(memberName -> {
                    Player player = PmClans.getInstance().getServer().getPlayer(memberName);
                    return player != null && player.isOnline();
                })
                .collect(Collectors.toSet());
    }


    /**
     * Holds only name, level and both coin balances; colour, PvP, members and homes are not
     * included.
     */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new HashMap<>();
        map.put("name", name);
        map.put("level", level);
        map.put("coins", coins);
        map.put("adminCoins", adminCoins);
        return map;
    }
    /**
     * Changes memory only; the role is written to the data config on the next saveClanData call.
     */
    public void addMember(String player, String role) {
        members.put(player, role);
    }

    /**
     * Deletes the member's whole section, including stored experience, kills and deaths, without
     * flushing the file.
     */
    public void removeMember(String player) {
        members.remove(player);
        PmClans.getInstance().getDataConfig().set("clans." + name + ".members." + player, null);
    }

    public String getRole(String player) {
        return members.get(player);
    }

    public int getTotalExperience() {
        int totalExperience = 0;
        PmClans plugin = PmClans.getInstance();
        for (String member : members.keySet()) {
            totalExperience += plugin.getDataConfig().getInt("clans." + name + ".members." + member + ".experience", 0);
        }
        return totalExperience;
    }

    /**
     * Spends the summed member experience on as many levels as it covers. Example: total 150 and
     * next requirement 100 → level rises, every member's stored experience is set to 0, and the
     * loop compares the local leftover 50 with the following level's requirement. A level missing
     * from the config yields Integer.MAX_VALUE, which ends the loop.
     */
    public void checkLevelUp() {
        PmClans plugin = PmClans.getInstance();
        int totalExperience = getTotalExperience();
        int experienceRequired = getExperienceRequiredForNextLevel();

        while (totalExperience >= experienceRequired) {
            totalExperience -= experienceRequired;
            level++;
            saveClanData();

            updateClanColor(); // Update color after leveling up

            // Resets happen only in the data config; the saveDataConfig after the loop flushes
            // them.
            for (String member : members.keySet()) {
                plugin.getDataConfig().set("clans." + name + ".members." + member + ".experience", 0);
            }

            experienceRequired = getExperienceRequiredForNextLevel();

            // This sets the colour again, with the same "&f" fallback as updateClanColor.
            String newColor = plugin.getConfig().getString("levels." + level + ".color", "&f");
            this.setClanColor(newColor);

            for (String memberName : this.getMembers()) {
                Player member = plugin.getServer().getPlayer(memberName);
                if (member != null && member.isOnline()) {
                    member.sendTitle(
                            ChatColor.GOLD + "Клан " + this.getName(),
                            ChatColor.GREEN + "достиг уровня " + level + "!",
                            10, 70, 20
                    );
                }
            }
        }

        plugin.saveDataConfig();
    }

    /**
     * Reads the requirement for level + 1; when it is missing, Integer.MAX_VALUE makes that level
     * unreachable in checkLevelUp.
     */
    public int getExperienceRequiredForNextLevel() {
        int nextLevel = level + 1;
        PmClans plugin = PmClans.getInstance();
        return plugin.getConfig().getInt("levels." + nextLevel + ".experienceRequired", Integer.MAX_VALUE);
    }


    public double getExperienceMultiplier() {
        PmClans plugin = PmClans.getInstance();
        return plugin.getConfig().getDouble("levels." + level + ".experienceMultiplier", 1.0);
    }

    /**
     * Adds to the member's stored experience (a negative amount lowers it), flushes, then checks
     * for level-ups. The value is stored even for a name not in the member map, but only mapped
     * members count toward the total.
     */
    public void addExperience(int experience, String player) {
        PmClans plugin = PmClans.getInstance();
        int playerExperience = plugin.getDataConfig().getInt("clans." + name + ".members." + player + ".experience", 0);
        playerExperience += experience;
        plugin.getDataConfig().set("clans." + name + ".members." + player + ".experience", playerExperience);
        plugin.saveDataConfig();

        checkLevelUp();
    }


    /**
     * Gives the same requirement as text for display, or "MAX" when the next level has no value
     * (or is set to -1).
     */
    public String getNextLevelExperience() {
        PmClans plugin = PmClans.getInstance();
        FileConfiguration config = plugin.getConfig();
        String levelPath = "levels." + (this.level + 1) + ".experienceRequired";
        int experienceRequired = config.getInt(levelPath, -1);
        return experienceRequired == -1 ? "MAX" : String.valueOf(experienceRequired);
    }



    /**
     * Changes only the in-memory name, without saving; the section under the old name stays where
     * it is.
     */
    public void rename(String newName) {
        this.name = newName;
    }


}
