/*
 * Runs each player /clan command as typed lines, covering success and each refusal. It checks the
 * messages each player saw, the Vault balance and data.yml on disk. Most tests build on the wolves
 * fixture, with a leader and a member online. A third player joins without a clan where an
 * outsider is needed.
 */
package ru.obvonix.pmclans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Jobs 1 to 10: the player's /clan commands, with their refusals. */
class PlayerCommandsTest extends PluginTestBase {

    @Test
    void helpListsTheCommands() {
        run("join Alice", "Alice /clan help");
        List<String> seen = take("Alice");
        assertSaw(seen, "Команды кланов");
        assertSaw(seen, "/clan create <название>");
    }

    @Test
    void createTakesThePriceAndMakesTheFounderLeader() {
        // Creating costs 1000, taken from the founder's 1500.
        run("join Alice", "money Alice 1500", "Alice /clan create Wolves");
        assertSaw(take("Alice"), "Клан Wolves был создан!");
        assertEquals(500.0, server.getEconomy().getBalance("Alice"));
        assertEquals("leader", data().getString("clans.Wolves.members.Alice.role"));
    }

    @Test
    void createIsRefusedWithoutMoneyInAClanOrWithTheSeparator() {
        // At 999 the charge is refused before anything is saved, so the balance and data.yml are
        // unchanged.
        run("join Alice", "money Alice 999", "Alice /clan create Wolves");
        assertSaw(take("Alice"), "У вас недостаточно денег для создания клана. Стоимость: 1000 монет.");
        assertEquals(999.0, server.getEconomy().getBalance("Alice"));
        assertFalse(data().contains("clans.Wolves"));

        // A '.' would split the name into nested keys in data.yml, since '.' is the YAML
        // configuration's path separator.
        run("Alice /clan create Wol.ves");
        assertSaw(take("Alice"), "Название клана не может содержать символ '.'");

        // After the first clan is made, the second create is refused before charging, so only one
        // 1000 leaves the 3000.
        run("money Alice 3000", "Alice /clan create Wolves", "Alice /clan create Eagles");
        assertSaw(take("Alice"), "Вы уже состоите в клане.");
        assertEquals(2000.0, server.getEconomy().getBalance("Alice"));
    }

    @Test
    void invitedPlayerJoinsOnAcceptAndTheJoinIsSaved() {
        // The invite waits until accept; the member is then saved with the member role.
        run("join Alice", "join Bob", "money Alice 1000", "Alice /clan create Wolves", "Alice /clan invite Bob");
        assertSaw(take("Bob"), "Вы были приглашены в клан Wolves");
        run("Bob /clan accept");
        assertSaw(take("Bob"), "Вы присоединились к клану Wolves.");
        assertSaw(take("Alice"), "title: Bob присоединился к клану!");
        assertEquals("member", data().getString("clans.Wolves.members.Bob.role"));
    }

    @Test
    void inviteAndAcceptRefusals() {
        wolves();
        // A plain member cannot invite.
        run("join Carl", "Bob /clan invite Carl");
        assertSaw(take("Bob"), "У вас нет прав для приглашения игроков.");
        // An unknown player and one already in a clan are refused. A player with no pending invite
        // cannot accept.
        run("Alice /clan invite Dave", "Alice /clan invite Bob");
        List<String> seen = take("Alice");
        assertSaw(seen, "Игрок Dave не найден.");
        assertSaw(seen, "Игрок Bob уже состоит в клане.");
        run("Carl /clan accept");
        assertSaw(take("Carl"), "У вас нет приглашений в клан.");
    }

    @Test
    void infoShowsOwnClanInFullAndHidesAnothersFigures() {
        wolves();
        // The clan's own leader sees its coins.
        run("console /clan admin setcoins Wolves 42", "Alice /clan info");
        List<String> own = take("Alice");
        assertSaw(own, "Информация о клане Wolves");
        assertSaw(own, "Коины: 42");
        assertSaw(own, "Alice (онлайн) - Лидер");

        run("join Carl", "Carl /clan info Wolves", "Carl /clan info Nobody");
        List<String> other = take("Carl");
        // An outsider sees ? for coins and each member's kills and deaths, and the 42 appears
        // nowhere.
        assertSaw(other, "Коины: ?");
        assertSaw(other, "Bob (онлайн) - Участник У/С: ?/?");
        assertNotSaw(other, "42");
        assertSaw(other, "Клан с именем Nobody не найден.");
    }

    @Test
    void topsListsClansByLevel() {
        run("join Alice", "join Carl", "money Alice 1000", "money Carl 1000",
                "Alice /clan create Wolves", "Carl /clan create Eagles", "console /clan admin setlvl Eagles 3");
        // Clears what the creations showed, so the assertion below can match the tops output line
        // for line.
        take("Alice");
        run("Alice /clan tops");
        List<String> seen = take("Alice");
        // Lists the clans by level, highest first.
        assertEquals(List.of("Топ 10 кланов по уровню:", "1. Eagles - Уровень: 3", "2. Wolves - Уровень: 1"), seen);
    }

    @Test
    void clanChatGoesToOnlineMembersOnlyWhileOn() {
        wolves();
        // The third player is in no clan and so does not see clan chat.
        run("join Carl", "Alice /clan chat", "Alice chat привет");
        assertSaw(take("Alice"), "Вы вошли в клановый чат.");
        assertSaw(take("Bob"), "[Клан] Лидер: Alice >> привет");
        assertNotSaw(take("Carl"), "привет");

        // Toggling again turns clan chat off, so the next message reaches everyone as ordinary
        // chat.
        run("Alice /clan chat", "Alice chat всем");
        assertSaw(take("Alice"), "Вы вышли из кланового чата.");
        assertSaw(take("Carl"), "<Alice> всем");
    }

    @Test
    void pvpBetweenMembersIsCancelledUntilTheLeaderTurnsItOn() {
        wolves();
        // While PvP is off, both melee and arrow hits between members are cancelled.
        run("Bob hit Alice", "Bob shoot Alice");
        List<String> seen = take("Bob");
        assertSaw(seen, "PvP между участниками клана выключено.");
        assertSaw(seen, "hit on Alice cancelled");
        assertSaw(seen, "arrow hit on Alice cancelled");

        // A plain member may not toggle PvP; the leader turns it on, and hits then go through.
        run("Bob /clan pvp");
        assertSaw(take("Bob"), "Только лидер или модератор клана может изменять настройки PvP.");
        run("Alice /clan pvp", "Bob hit Alice");
        assertSaw(take("Alice"), "PvP между участниками клана включено.");
        assertSaw(take("Bob"), "hit on Alice not cancelled");
    }

    @Test
    void homesAreSetUsedAndDeleted() {
        wolves();
        // Each home is kept under its own name and teleported to by name.
        run("Alice goto world 10 64 -5", "Alice /clan sethome base", "Alice goto world_the_end 0 80 0", "Alice /clan home base");
        List<String> seen = take("Alice");
        assertSaw(seen, "Дом клана 'base' установлен.");
        assertSaw(seen, "teleported to world 10 64 -5");
        assertSaw(seen, "Вы телепортированы в дом клана 'base'.");

        run("Alice goto world 1 2 3", "Alice /clan sethome mine", "Alice goto world_the_end 0 80 0", "Alice /clan home mine");
        assertSaw(take("Alice"), "teleported to world 1 2 3");

        // With both homes deleted, home with no name finds none.
        run("Alice /clan delhome base", "Alice /clan delhome mine", "Alice /clan home");
        seen = take("Alice");
        assertSaw(seen, "Дом клана 'base' удалён.");
        assertSaw(seen, "Дом клана не найден.");
    }

    @Test
    void homeRefusals() {
        wolves();
        // A plain member cannot set homes, a '.' in the name is refused, and no homes section is
        // ever created.
        run("Bob /clan sethome base", "Alice /clan sethome a.b", "Alice /clan delhome none");
        assertSaw(take("Bob"), "У вас нет прав чтобы устанавливать клановые дома.");
        List<String> seen = take("Alice");
        assertSaw(seen, "Название дома не может содержать символ '.'");
        assertSaw(seen, "Дом клана не найден.");
        assertFalse(data().contains("clans.Wolves.homes"));
    }

    @Test
    void promoteDemoteKickAndLeaveChangeTheMembers() throws Exception {
        wolves();
        run("Alice /clan promote Bob");
        assertEquals("moderator", data().getString("clans.Wolves.members.Bob.role"));
        run("Alice /clan demote Bob");
        assertEquals("member", data().getString("clans.Wolves.members.Bob.role"));

        run("Alice /clan kick Bob");
        assertSaw(take("Bob"), "Вы были исключены из клана Wolves.");
        assertFalse(data().contains("clans.Wolves.members.Bob"));
        // The restart shows the kick was saved.
        restart();
        assertNull(plugin.getClanManager().getClanByPlayer("Bob"));

        // A kicked player can be invited back and then leave alone.
        run("Alice /clan invite Bob", "Bob /clan accept", "Bob /clan leave");
        assertSaw(take("Bob"), "Вы покинули клан Wolves.");
        assertFalse(data().contains("clans.Wolves.members.Bob"));
    }

    @Test
    void roleRefusals() {
        wolves();
        // The plain member can neither kick nor promote.
        run("join Carl", "Alice /clan invite Carl", "Carl /clan accept", "Bob /clan kick Carl", "Bob /clan promote Carl");
        List<String> seen = take("Bob");
        assertSaw(seen, "У вас нет прав для исключения игроков.");
        assertSaw(seen, "У вас нет прав для повышения игроков.");

        // Even as moderator the member cannot kick the leader. The leader cannot leave, demote a
        // plain member or promote themselves, and stays leader.
        run("Alice /clan promote Bob", "Bob /clan kick Alice", "Alice /clan leave", "Alice /clan demote Carl", "Alice /clan promote Alice");
        assertSaw(take("Bob"), "Лидер клана не может быть исключен.");
        seen = take("Alice");
        assertSaw(seen, "Лидер клана не может покинуть клан.");
        assertSaw(seen, "Игрок уже является обычным участником и не может быть понижен.");
        assertSaw(seen, "Вы не можете повысить самого себя.");
        assertEquals("leader", data().getString("clans.Wolves.members.Alice.role"));
    }

    @Test
    void disbandAsksOnceThenDisbands() {
        wolves();
        // A plain member cannot disband. The leader's first disband only asks for confirmation and
        // changes nothing.
        run("Bob /clan disband", "Alice /clan disband");
        assertSaw(take("Bob"), "Только лидер клана может распустить клан.");
        assertSaw(take("Alice"), "Введите /clan disband ещё раз");
        assertEquals("leader", data().getString("clans.Wolves.members.Alice.role"));

        // The second disband removes the clan from data.yml and from the manager.
        run("Alice /clan disband");
        assertSaw(take("Alice"), "Клан распущен.");
        assertFalse(data().contains("clans.Wolves"));
        assertNull(plugin.getClanManager().getClanByName("Wolves"));
    }

    @Test
    void commandsCheckPermissionArgumentsAndSender() {
        // Missing arguments give usage, and an unknown subcommand gives the unknown text. The
        // console cannot create a clan.
        run("join Alice", "Alice /clan kick", "Alice /clan fly", "console /clan create Wolves");
        // With pmclans.use denied, even help and tops are refused.
        server.getPlayer("Alice").setPermission("pmclans.use", false);
        run("Alice /clan help", "Alice /clan tops");
        List<String> seen = take("Alice");
        assertSaw(seen, "Используйте: /clan kick <игрок>");
        assertSaw(seen, "Неизвестная команда. Используйте: /clan help для списка команд.");
        assertSaw(seen, "У вас нет прав для использования этой команды.");
        assertSaw(consoleLines(), "[console] Эта команда доступна только игрокам.");
    }
}
