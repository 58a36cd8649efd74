/*
 * Applies clan rules to combat and experience events. Damage between two members of the same clan
 * is cancelled unless that clan's saved PvP flag is on. Vanilla experience orbs and mob kills are
 * scaled logarithmically and credited to the player's clan. Player kills update kill, death, coin
 * and experience values in the data config, and repeat kills of one victim are counted in a
 * tracker held only in memory.
 */
package ru.obvonix.pmclans;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;

public class ClanListener implements Listener {

    private final PmClans plugin;
    /**
     * Maps killer name → victim name → kills since the last repeat reward; a third kill of that
     * victim resets the count, and the map is not persisted.
     */
    private final Map<String, Map<String, Integer>> killTracker = new HashMap<>();

    public ClanListener(PmClans plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // An arrow or other projectile hits for the player who shot it.
        Object damagerSource = event.getDamager() instanceof Projectile ? ((Projectile) event.getDamager()).getShooter() : event.getDamager();
        // Only hits where both attacker and target are players are checked; a projectile from a
        // non-player shooter is ignored.
        if (damagerSource instanceof Player && event.getEntity() instanceof Player) {
            Player damager = (Player) damagerSource;
            Player target = (Player) event.getEntity();
            ClanManager clanManager = plugin.getClanManager();

            Clan damagerClan = null;
            Clan targetClan = null;

            for (Clan clan : clanManager.getClans().values()) {
                if (clan.getMembers().contains(damager.getName())) {
                    damagerClan = clan;
                }
                if (clan.getMembers().contains(target.getName())) {
                    targetClan = clan;
                }
                if (damagerClan != null && targetClan != null) {
                    break;
                }
            }

            if (damagerClan != null && targetClan != null && damagerClan.equals(targetClan)) {
                // Reads the flag that saveClanData persisted rather than the Clan field; a clan
                // never saved reads as PvP off.
                boolean pvpEnabled = plugin.getDataConfig().getBoolean("clans." + damagerClan.getName() + ".pvpEnabled", false);
                if (!pvpEnabled) {
                    event.setCancelled(true);
                    damager.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "PvP между участниками клана выключено."));
                }
            }
        }
    }


    /**
     * Also writes the limited value back into the event, so the player's own experience gain is
     * scaled along with the clan's.
     */
    @EventHandler
    public void onPlayerExpChange(PlayerExpChangeEvent event) {
        Player player = event.getPlayer();
        int experience = event.getAmount();
        int limitedExperience = limitExperience(experience);
        handleClanExperience(player, limitedExperience);
        event.setAmount(limitedExperience);
    }

    /**
     * Computes 5·ln(xp + 1), truncated, then clamps it to the configured min and max (defaults 2
     * and 27). Example: 10 → 5·ln 11 ≈ 11.99 → 11; 0 → 0 → raised to 2; 300 → 28.5 → 28 → capped
     * at 27.
     */
    private int limitExperience(int experience) {
        int minExp = plugin.getConfig().getInt("rewards.clan.experience.min", 2);
        int maxExp = plugin.getConfig().getInt("rewards.clan.experience.max", 27);
        int limitedExp = (int) (5 * Math.log(experience + 1));
        return Math.max(minExp, Math.min(limitedExp, maxExp));
    }

    /**
     * A player without a clan gets no clan experience, but the orb amount is still limited.
     */
    private void handleClanExperience(Player player, int experience) {
        ClanManager clanManager = plugin.getClanManager();
        Clan playerClan = clanManager.getClanByPlayer(player.getName());
        if (playerClan != null) {
            playerClan.addExperience(experience, player.getName());
        }
    }

    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        LivingEntity entity = event.getEntity();
        Player killer = entity.getKiller();
        if (killer != null) {
            ClanManager clanManager = plugin.getClanManager();
            Clan killerClan = clanManager.getClanByPlayer(killer.getName());
            if (killerClan != null) {
                // Uses the vanilla experience the entity dropped, passed through the same clamp,
                // so a kill that drops nothing still earns the minimum.
                int baseExperience = event.getDroppedExp();
                int clanExperience = calculateClanExperience(baseExperience);
                killerClan.addExperience(clanExperience, killer.getName());
            }
        }
    }

    /**
     * Uses the same formula and bounds as limitExperience.
     */
    private int calculateClanExperience(int baseExperience) {
        int minExp = plugin.getConfig().getInt("rewards.clan.experience.min", 2);
        int maxExp = plugin.getConfig().getInt("rewards.clan.experience.max", 27);
        int clanExp = (int) (5 * Math.log(baseExperience + 1));
        return Math.max(minExp, Math.min(clanExp, maxExp));
    }

    /**
     * Outcomes: killer without a clan → nothing; killer and victim in the same clan → penalty;
     * different clans → a kill for the killer and a death for the victim; victim without a clan →
     * a kill only; no player killer → a death for the victim's clan, if any.
     */
    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player deadPlayer = event.getEntity();
        Player killer = deadPlayer.getKiller();
        if (killer != null) {
            ClanManager clanManager = plugin.getClanManager();

            Clan deadPlayerClan = null;
            Clan killerClan = null;

            for (Clan clan : clanManager.getClans().values()) {
                if (clan.getMembers().contains(deadPlayer.getName())) {
                    deadPlayerClan = clan;
                }
                if (clan.getMembers().contains(killer.getName())) {
                    killerClan = clan;
                }
                if (deadPlayerClan != null && killerClan != null) {
                    break;
                }
            }

            if (killerClan == null) {
                return;
            }

            if (deadPlayerClan != null && killerClan.equals(deadPlayerClan)) {
                penalizeKill(killerClan, killer.getName());
            } else {
                if (deadPlayerClan != null) {
                    addKill(killerClan, killer.getName(), deadPlayer.getName());
                    addDeath(deadPlayerClan, deadPlayer.getName());
                } else {
                    addKill(killerClan, killer.getName(), deadPlayer.getName());
                }
            }
        } else {
            ClanManager clanManager = plugin.getClanManager();
            Clan deadPlayerClan = null;

            for (Clan clan : clanManager.getClans().values()) {
                if (clan.getMembers().contains(deadPlayer.getName())) {
                    deadPlayerClan = clan;
                    break;
                }
            }

            if (deadPlayerClan != null) {
                addDeath(deadPlayerClan, deadPlayer.getName());
            }
        }
    }

    /**
     * Passes the event amount on to the command executor's experience handling.
     */
    @EventHandler
    public void onPlayerExperienceChange(PlayerExpChangeEvent event) {
        Player player = event.getPlayer();
        int experience = event.getAmount();
        plugin.getClanCommandExecutor().handlePlayerExperienceGain(player, experience);
    }

    /**
     * Gives the standard kill reward, scaled by clan level × levelMultiplier. Example: level 3,
     * multiplier 2 → ×6, so the defaults give 60 experience and 30 coins. On every third kill of
     * the same victim the killSamePlayer values apply instead (5 and 3, giving 30 and 18), and the
     * counter restarts.
     */
    private void addKill(Clan clan, String killerName, String victimName) {
        FileConfiguration config = plugin.getConfig();
        int experience = config.getInt("rewards.killPlayer.experience", 10);
        int coins = config.getInt("rewards.killPlayer.coins", 5);
        int levelMultiplier = config.getInt("rewards.levelMultiplier", 2);

        if (!killTracker.containsKey(killerName)) {
            killTracker.put(killerName, new HashMap<>());
        }

        Map<String, Integer> victimKills = killTracker.get(killerName);
        victimKills.put(victimName, victimKills.getOrDefault(victimName, 0) + 1);

        if (victimKills.get(victimName) == 3) {
            experience = config.getInt("rewards.killSamePlayer.experience", 5);
            coins = config.getInt("rewards.killSamePlayer.coins", 3);
            victimKills.put(victimName, 0);
        }

        // Coins are computed before addExperience, so a level-up caused by this kill does not
        // change the coin multiplier.
        int currentCoins = clan.getCoins();
        int newCoins = currentCoins + coins * (clan.getLevel() * levelMultiplier);

        clan.addExperience(experience * (clan.getLevel() * levelMultiplier), killerName);
        clan.setCoins(newCoins);

        // Kills are stored per member in the data config and flushed here.
        int kills = plugin.getDataConfig().getInt("clans." + clan.getName() + ".members." + killerName + ".kills", 0);
        plugin.getDataConfig().set("clans." + clan.getName() + ".members." + killerName + ".kills", kills + 1);
        plugin.saveDataConfig();
    }

    /**
     * Adds one to the member's stored death count and flushes.
     */
    private void addDeath(Clan clan, String playerName) {
        int deaths = plugin.getDataConfig().getInt("clans." + clan.getName() + ".members." + playerName + ".deaths", 0);
        plugin.getDataConfig().set("clans." + clan.getName() + ".members." + playerName + ".deaths", deaths + 1);
        plugin.saveDataConfig();
    }

    /**
     * Applies the team-kill penalty with the same level scaling. Example: level 2, multiplier 2 →
     * ×4, so the defaults take 40 off the clan's "experience" key and off the member's experience,
     * and 20 off both the clan balance and the member's "coins". Kills drop by one but not below
     * 0. Values are written directly, so no level check runs and results can go negative.
     */
    private void penalizeKill(Clan clan, String killerName) {
        FileConfiguration config = plugin.getConfig();
        int experience = config.getInt("rewards.killClanMember.experience", -10);
        int coins = config.getInt("rewards.killClanMember.coins", -5);
        int levelMultiplier = config.getInt("rewards.levelMultiplier", 2);

        int currentExperience = plugin.getDataConfig().getInt("clans." + clan.getName() + ".experience", 0);
        int currentCoins = clan.getCoins();
        int newExperience = currentExperience + experience * (clan.getLevel() * levelMultiplier);
        int newCoins = currentCoins + coins * (clan.getLevel() * levelMultiplier);

        plugin.getDataConfig().set("clans." + clan.getName() + ".experience", newExperience);
        clan.setCoins(newCoins);

        int kills = plugin.getDataConfig().getInt("clans." + clan.getName() + ".members." + killerName + ".kills", 0);
        plugin.getDataConfig().set("clans." + clan.getName() + ".members." + killerName + ".kills", Math.max(0, kills - 1));

        int playerExperience = plugin.getDataConfig().getInt("clans." + clan.getName() + ".members." + killerName + ".experience", 0);
        int playerCoins = plugin.getDataConfig().getInt("clans." + clan.getName() + ".members." + killerName + ".coins", 0);
        plugin.getDataConfig().set("clans." + clan.getName() + ".members." + killerName + ".experience", playerExperience + experience * (clan.getLevel() * levelMultiplier));
        plugin.getDataConfig().set("clans." + clan.getName() + ".members." + killerName + ".coins", playerCoins + coins * (clan.getLevel() * levelMultiplier));
        plugin.saveDataConfig();
    }

    /**
     * Uses the same conversion as the chat listener: '&' codes first, then "&#RRGGBB" to the
     * section-sign hex form.
     */
    private String translateColorCodes(String text) {
        text = ChatColor.translateAlternateColorCodes('&', text);
        // &#RRGGBB -> §x§R§R§G§G§B§B
        text = text.replaceAll("&#([0-9a-fA-F])([0-9a-fA-F])([0-9a-fA-F])([0-9a-fA-F])([0-9a-fA-F])([0-9a-fA-F])", "§x§$1§$2§$3§$4§$5§$6");
        return text;
    }

}
