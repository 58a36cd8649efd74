/*
 * Runs /clan admin as lines typed at the console or by an operator, then checks the messages each
 * sender saw and data.yml as read back from disk. Most tests start from the wolves fixture, with
 * one leader and one member online. Clan names are given in varied case to show which subcommands
 * find clans regardless of case. A restart shows which changes were saved rather than only held in
 * memory.
 */
package ru.obvonix.pmclans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Jobs 15 to 20: /clan admin from the console or an operator, with pmclan.admin. */
class AdminCommandsTest extends PluginTestBase {

    @Test
    void helpAndListAnswerAdminsOnly() {
        wolves();
        // The console passes the admin check without being an operator.
        run("console /clan admin help", "console /clan admin list");
        List<String> seen = consoleLines();
        assertSaw(seen, "[console] /clan admin givecoins player (игрок) (количество)");
        assertSaw(seen, "[console] Кланы >> Список всех кланов:");
        assertSaw(seen, "[console] Wolves");

        // The member is refused before becoming an operator. Afterwards the bare subcommand
        // answers with the usage hint, and an unknown one with the unknown-command text.
        run("Bob /clan admin list", "op Bob", "Bob /clan admin", "Bob /clan admin fly");
        seen = take("Bob");
        assertSaw(seen, "У вас нет прав для использования этой команды.");
        assertSaw(seen, "Используйте: /clan admin help для списка команд.");
        assertSaw(seen, "Неизвестная команда. Используйте: /clan admin help для списка команд.");
    }

    @Test
    void createRenameAndDeleteClans() {
        // The chosen leader must have joined; that player becomes leader of a new clan and is told
        // so.
        run("join Carl", "console /clan admin create Eagles Carl");
        assertSaw(take("Carl"), "Вы были назначены лидером клана Eagles.");
        assertEquals("leader", data().getString("clans.Eagles.members.Carl.role"));

        // The lower-case "eagles" still finds the clan. The whole section moves under the new key,
        // and the in-memory lookup by player follows the new name.
        run("console /clan admin rename eagles Hawks");
        assertEquals("leader", data().getString("clans.Hawks.members.Carl.role"));
        assertFalse(data().contains("clans.Eagles"));
        assertEquals("Hawks", plugin.getClanManager().getClanByPlayer("Carl").getName());

        // The player never joined, so the create fails. Delete accepts "hawks" in lower case, so
        // the second delete finds nothing.
        run("console /clan admin create Owls Dave", "console /clan admin delete hawks", "console /clan admin delete Hawks");
        List<String> seen = consoleLines();
        assertSaw(seen, "Игрок Dave не найден.");
        assertSaw(seen, "Вы успешно удалили клан Hawks.");
        assertSaw(seen, "Клан Hawks не найден.");
        assertFalse(data().contains("clans.Hawks"));
    }

    @Test
    void coinsAreGivenAndSet() {
        wolves();
        // Clan givecoins fills adminCoins, kept apart from coins. The player form credits both the
        // member's coins and the clan's coins, 30 each.
        run("console /clan admin givecoins Wolves 50", "console /clan admin givecoins player Alice 30");
        assertEquals(50, data().getInt("clans.Wolves.adminCoins"));
        assertEquals(30, data().getInt("clans.Wolves.members.Alice.coins"));
        assertEquals(30, data().getInt("clans.Wolves.coins"));

        // setcoins overwrites the clan's coins, 30 becoming 7, and leaves adminCoins alone.
        run("console /clan admin setcoins Wolves 7");
        assertEquals(7, data().getInt("clans.Wolves.coins"));

        // A negative amount, a missing amount and a non-number are each refused, so adminCoins
        // stays at 50.
        run("console /clan admin givecoins Wolves -5", "console /clan admin givecoins Wolves", "console /clan admin setcoins Wolves many");
        List<String> seen = consoleLines();
        assertSaw(seen, "Некорректное количество коинов.");
        assertSaw(seen, "Используйте: /clan admin givecoins (клан) (количество)");
        assertSaw(seen, "Неверный формат числа.");
        assertEquals(50, data().getInt("clans.Wolves.adminCoins"));
    }

    @Test
    void pointsRaiseTheLevelAndSetLevelSetsItWithItsColour() {
        wolves();
        // 150 points take level 1 to 2. The console sender is not added as a member, and every
        // member gets the level-up title.
        run("console /clan admin givepoints Wolves 150");
        assertEquals(2, data().getInt("clans.Wolves.level"));
        assertFalse(data().contains("clans.Wolves.members.CONSOLE"));
        List<String> seen = take("Bob");
        assertSaw(seen, "Ваш клан получил 150 очков опыта.");
        assertSaw(seen, "title: Клан Wolves / достиг уровня 2!");

        // The player form credits that member's experience and names the member in the message to
        // clan-mates.
        run("console /clan admin givepoints player Bob 20");
        assertEquals(20, data().getInt("clans.Wolves.members.Bob.experience"));
        assertSaw(take("Alice"), "Ваш клан получил 20 очков опыта от Bob.");

        // Level 3 sets the colour &b, whereas EventsTest shows level 2 giving &a. The bad calls
        // leave the level at 3.
        run("console /clan admin setlvl Wolves 3", "console /clan admin setlvl Wolves", "console /clan admin setlvl Wolves x");
        assertEquals(3, data().getInt("clans.Wolves.level"));
        assertEquals("&b", data().getString("clans.Wolves.clanColor"));
        seen = consoleLines();
        assertSaw(seen, "Используйте: /clan admin setlvl (клан) (количество)");
        assertSaw(seen, "Неверный формат числа.");
    }

    @Test
    void adminPromotesDemotesAndKicksForGood() throws Exception {
        wolves();
        // Admin promote and demote take the player first, then the clan.
        run("console /clan admin promote Bob Wolves");
        assertEquals("moderator", data().getString("clans.Wolves.members.Bob.role"));
        run("console /clan admin demote Bob Wolves");
        assertEquals("member", data().getString("clans.Wolves.members.Bob.role"));
        // The second kick reports the player is not a member. The restart shows the removal
        // reached data.yml.
        run("console /clan admin kick Bob Wolves", "console /clan admin kick Bob Wolves");
        assertSaw(consoleLines(), "Игрок Bob не состоит в клане Wolves.");
        assertFalse(data().contains("clans.Wolves.members.Bob"));
        restart();
        assertNull(plugin.getClanManager().getClanByPlayer("Bob"));
    }

    @Test
    void adminHomeIsSetAsHomeThenClanAndUsable() {
        wolves();
        // The operator is not a member, yet sets a home for a clan named in lower case at their
        // own position. A member then uses it.
        run("join Carl", "op Carl", "Carl goto world_the_end 5 70 -3", "Carl /clan admin sethome base wolves", "Alice /clan home base");
        assertSaw(take("Carl"), "Дом клана 'base' установлен.");
        // A home is saved as four strings: world, x, y and z.
        assertEquals(List.of("world_the_end", "5", "70", "-3"), data().getStringList("clans.Wolves.homes.base"));
        assertSaw(take("Alice"), "teleported to world_the_end 5 70 -3");

        // The console has no location, so sethome is refused. Delhome matches the clan in lower
        // case, and the repeat finds no home.
        run("console /clan admin sethome camp Wolves", "console /clan admin delhome base wolves", "console /clan admin delhome base Wolves");
        List<String> seen = consoleLines();
        assertSaw(seen, "Эту команду можно использовать только игроком.");
        assertSaw(seen, "Дом клана 'base' удалён.");
        assertSaw(seen, "Дом клана не найден.");
        assertFalse(data().contains("clans.Wolves.homes.base"));
    }
}
