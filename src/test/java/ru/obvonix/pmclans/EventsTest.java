/*
 * Drives game events through console lines and checks the experience, kills, deaths, coins and
 * level that land in data.yml. Pickups, mob kills and player kills each credit the member who
 * caused them. A player kill inside the clan takes coins instead of giving them.
 */
package ru.obvonix.pmclans;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Jobs 21 and 22: experience picked up and kills count for the clan. */
class EventsTest extends PluginTestBase {

    @Test
    void pickedUpExperienceRaisesTheLevelWithTitleAndColour() {
        wolves();
        // A 7-point orb is reported as 10 clan experience.
        run("Alice exp 7");
        List<String> seen = take("Alice");
        assertSaw(seen, "Вы заработали 10 опыта для вашего клана.");
        // the limit handler's own 10 beside this handler's 10
        assertEquals(10 + 10, data().getInt("clans.Wolves.members.Alice.experience"));

        // Three more 20-point pickups carry the clan past level 2's threshold, which sets the
        // colour &a and sends every member the title.
        run("Alice exp 20", "Alice exp 20", "Alice exp 20");
        assertEquals(2, data().getInt("clans.Wolves.level"));
        assertEquals("&a", data().getString("clans.Wolves.clanColor"));
        assertSaw(take("Bob"), "title: Клан Wolves / достиг уровня 2!");
    }

    @Test
    void mobKillGivesClanExperience() {
        wolves();
        // A mob kill valued 10 gives 11 experience, and one valued 0 still gives 2.
        run("Alice killmob 10");
        assertEquals(11, data().getInt("clans.Wolves.members.Alice.experience"));
        run("Bob killmob 0");
        assertEquals(2, data().getInt("clans.Wolves.members.Bob.experience"));
    }

    @Test
    void playerKillsPayLessEveryThirdKillAndAreCounted() {
        wolves();
        // The victim founds a second clan, so the kill is between rival clans and pays the
        // killer's clan 10 coins.
        run("join Carl", "money Carl 1000", "Carl /clan create Eagles", "Alice kill Carl");
        assertEquals(10, data().getInt("clans.Wolves.coins"));
        // the kill's 20 and the death handler's minimum 2
        assertEquals(20 + 2, data().getInt("clans.Wolves.members.Alice.experience"));
        assertEquals(1, data().getInt("clans.Wolves.members.Alice.kills"));
        assertEquals(1, data().getInt("clans.Eagles.members.Carl.deaths"));

        run("Alice kill Carl", "Alice kill Carl");
        // The third kill pays 6 instead of 10.
        assertEquals(10 + 10 + 6, data().getInt("clans.Wolves.coins"));
        run("Alice kill Carl");
        // The fourth kill pays 10 again, and all four kills are counted.
        assertEquals(10 + 10 + 6 + 10, data().getInt("clans.Wolves.coins"));
        assertEquals(4, data().getInt("clans.Wolves.members.Alice.kills"));
        run("Carl die");
        // The victim's deaths go from 4 to 5 after a death with no killer, so any death is
        // counted.
        assertEquals(5, data().getInt("clans.Eagles.members.Carl.deaths"));
    }

    @Test
    void killingAClanMateCosts() {
        wolves();
        run("join Carl", "Alice kill Carl", "Alice kill Bob");
        // After one kill of a clanless player and one of a clan-mate, the clan's coins are back to
        // 0. The killer's own coins are -10, no kill is recorded, and the clan-mate's deaths stay
        // at 0.
        assertEquals(10 - 10, data().getInt("clans.Wolves.coins"));
        assertEquals(-10, data().getInt("clans.Wolves.members.Alice.coins"));
        assertEquals(0, data().getInt("clans.Wolves.members.Alice.kills"));
        assertEquals(0, data().getInt("clans.Wolves.members.Bob.deaths"));
    }
}
