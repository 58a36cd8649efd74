/*
 * Checks the PlaceholderAPI values for a member, for a clanless player and for the level-ordered
 * top list, including ranks that do not exist. It also fills a clan with roles, homes, coins and
 * kill stats and restarts. It then reads them back from the reloaded manager and through commands.
 */
package ru.obvonix.pmclans;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Jobs 23 and 24: PlaceholderAPI's placeholders, and the clans kept in data.yml over a restart. */
class PlaceholdersAndDataTest extends PluginTestBase {

    private String papi(String player, String text) {
        // Resolves the text for that online player through the server's PlaceholderAPI.
        return server.getPlaceholderApi().setPlaceholders(server.getPlayer(player), text);
    }

    @Test
    void placeholdersShowThePlayersClan() {
        wolves();
        run("console /clan admin setcoins Wolves 12", "Alice /clan pvp", "Alice killmob 10");
        // The name carries the level-1 colour &f. The 11 experience comes from the mob kill, the
        // 12 coins from setcoins, and pvp reads true after the toggle.
        assertEquals("&fWolves|1|11|12|2|2|true|leader|11", papi("Alice",
                "%pmclans_clan_name%|%pmclans_clan_level%|%pmclans_clan_experience%|%pmclans_clan_coins%|%pmclans_clan_members%"
                        + "|%pmclans_clan_online_members%|%pmclans_clan_pvp_enabled%|%pmclans_clan_role%|%pmclans_current_exp%"));
        run("join Carl");
        // A player with no clan gets level 0 and the no-role text.
        assertEquals("0|Нет роли", papi("Carl", "%pmclans_clan_level%|%pmclans_clan_role%"));
    }

    @Test
    void topClansPlaceholdersAndTheirRange() {
        wolves();
        run("join Carl", "money Carl 1000", "Carl /clan create Eagles", "console /clan admin setlvl Eagles 3");
        // Ranks follow level, highest first, so the level-3 clan is first.
        assertEquals("Eagles 3 Wolves 1", papi("Carl",
                "%pmclans_top_clans_1_name% %pmclans_top_clans_1_level% %pmclans_top_clans_2_name% %pmclans_top_clans_2_level%"));
        // A rank beyond the two clans, rank 0, a non-number and an unknown field each give N/A.
        assertEquals("N/A N/A N/A N/A", papi("Carl",
                "%pmclans_top_clans_3_name% %pmclans_top_clans_0_name% %pmclans_top_clans_x_name% %pmclans_top_clans_1_colour%"));
    }

    @Test
    void clansComeBackAfterARestart() throws Exception {
        wolves();
        // The kill earns 10 coins on top of setcoins 40, giving 50, and admin coins stay a
        // separate 9.
        run("Alice /clan promote Bob", "Alice goto world 3 65 7", "Alice /clan sethome base",
                "console /clan admin setcoins Wolves 40", "console /clan admin givecoins Wolves 9", "join Carl", "Alice kill Carl");
        restart();
        Clan wolves = plugin.getClanManager().getClanByName("Wolves");
        assertEquals("moderator", wolves.getRole("Bob"));
        assertEquals(50, wolves.getCoins());
        assertEquals(9, wolves.getAdminCoins());
        // The player moves away before the home command, so the teleport proves the saved home
        // survived.
        run("Alice goto world 0 64 0", "Alice /clan home", "Alice /clan info");
        List<String> seen = take("Alice");
        assertSaw(seen, "teleported to world 3 65 7");
        assertSaw(seen, "Alice (онлайн) - Лидер У/С: 1/0");
        assertSaw(seen, "Bob (онлайн) - Модератор");
        List<String> log = consoleLines();
        assertSaw(log, "===abc============defgh==========");
        // Two enables, before and after the restart, each log the phrase twice.
        assertEquals(4, log.stream().filter(line -> line.contains("Я установил плагин PmClans!")).count());
    }
}
