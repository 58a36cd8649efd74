/*
 * Drives the menus through commands and slot clicks and reads what the player saw. That covers
 * titles, slots with item, name and lore, cancelled clicks, teleports and items received, along
 * with the coins left in data.yml. Menus are read from files in the temporary data folder, which a
 * test may rewrite or add to mid-run.
 */
package ru.obvonix.pmclans;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Jobs 11 to 14: the main menu, menus from menus/<name>.yml, the shop and /clan buy. */
class MenuAndShopTest extends PluginTestBase {

    @Test
    void mainMenuButtonsOpenTheirScreens() throws Exception {
        wolves();
        // The home is set at the join position before the player moves, so clicking slot 22 later
        // proves the teleport goes to the saved home.
        run("Alice /clan sethome base", "Alice goto world 50 70 50", "Alice /clan menu");
        List<String> seen = take("Alice");
        assertSaw(seen, "opens \"Меню клана\"");
        // The lore repeats the clan's figures from data: level, experience, coins and member
        // count.
        assertSaw(seen, "slot 10: PLAYER_HEAD \"Мой клан\" [Клан: Wolves | Уровень: 1 | Опыт: 0 | Коины: 0 | Участники: 2]");

        // The click runs the info action and is cancelled, so the button cannot be taken.
        run("Alice click 10");
        seen = take("Alice");
        assertSaw(seen, "Информация о клане Wolves");
        assertSaw(seen, "click on slot 10 cancelled");
        // Slot 12 opens a screen with one head per clan, starting at slot 0.
        run("Alice /clan menu", "Alice click 12");
        assertSaw(take("Alice"), "slot 0: PLAYER_HEAD \"Wolves\"");
        run("Alice click 0", "Alice /clan menu", "Alice click 14");
        seen = take("Alice");
        assertSaw(seen, "click on slot 0 cancelled");
        assertSaw(seen, "opens \"Клановый магазин\"");
        run("Alice /clan menu", "Alice click 22");
        assertSaw(take("Alice"), "teleported to world 0 64 0");
        // Slot 16 opens a screen whose slot 22 disband button asks for confirmation, just as the
        // command does.
        run("Alice /clan menu", "Alice click 16", "Alice click 22");
        seen = take("Alice");
        assertSaw(seen, "slot 22: TNT \"Распустить клан\"");
        assertSaw(seen, "click on slot 22 cancelled");
        assertSaw(seen, "Введите /clan disband ещё раз");

        Path menu = dataFolder.resolve("menus/menu.yml");
        // Only the title in menu.yml changes. The new title shows on the next open, and its clicks
        // still work.
        Files.writeString(menu, Files.readString(menu).replace("&6Меню клана", "&bКлан"));
        run("Alice /clan menu", "Alice click 10");
        seen = take("Alice");
        assertSaw(seen, "opens \"Клан\"");
        assertSaw(seen, "click on slot 10 cancelled");
        assertSaw(seen, "Информация о клане Wolves");
    }

    @Test
    void customMenuRunsItsLinesWithTheRoleCheck() throws Exception {
        // Adds a menu that has no bundled copy, to show that any file in menus/ can be opened by
        // name.
        Files.writeString(dataFolder.resolve("menus/bonus.yml"), String.join("\n",
                "menu-settings:", "  title: '&6Бонусы'", "  size: 9", "items:",
                "  hello:", "    slot: 0", "    material: BOOK", "    name: '&aПривет'",
                "    left_click_commands: ['[message] &aПривет, клан!']",
                "    right_click_commands: ['[player] clan tops']",
                "  coins:", "    slot: 1", "    material: EMERALD", "    name: '&aКоины'",
                "    left_click_commands: ['[console] clan admin givecoins Wolves 5']"), StandardCharsets.UTF_8);
        wolves();
        // A left click runs the message line, a right click runs a command as the player, and slot
        // 1 runs one as the console. A shift-click on slot 9, past the nine top slots, is still
        // cancelled.
        run("Alice /clan menu bonus", "Alice click 0", "Alice click 0 right", "Alice click 1", "Alice click 9 shift");
        List<String> seen = take("Alice");
        assertSaw(seen, "opens \"Бонусы\"");
        assertSaw(seen, "click on slot 9 cancelled");
        assertSaw(seen, "Привет, клан!");
        assertSaw(seen, "Топ 10 кланов по уровню:");
        assertEquals(5, data().getInt("clans.Wolves.adminCoins"));

        // A plain member is refused the same click by the role check.
        run("Bob /clan menu bonus", "Bob click 0");
        assertSaw(take("Bob"), "У вас нет прав для покупки.");
    }

    @Test
    void menuNameMustStayInsideMenus() {
        // "../config" is refused as not found, even though config.yml sits one folder up.
        run("join Alice", "Alice /clan menu ../config", "Alice /clan menu nothing");
        assertEquals(List.of("Меню ../config не найдено.", "Меню nothing не найдено."), take("Alice"));
    }

    @Test
    void shopOpensForCoinManagersAndItsClickBuys() {
        wolves();
        // A plain member is refused, and a player with no clan gets a different refusal.
        run("Bob /clan shop", "join Carl", "Carl /clan shop");
        assertSaw(take("Bob"), "У вас нет прав распоряжаться коинами клана.");
        assertSaw(take("Carl"), "Вы должны состоять в клане, чтобы открыть магазин.");

        // The diamond costs exactly the clan's 100 coins, leaving 0. The click is also logged to
        // the console.
        run("console /clan admin setcoins Wolves 100", "Alice /clan shop", "Alice click 11");
        List<String> seen = take("Alice");
        assertSaw(seen, "slot 11: DIAMOND \"Клановый алмаз\" [Цена: 100 коинов]");
        assertSaw(seen, "receives DIAMOND \"Клановый алмаз\"");
        assertEquals(0, data().getInt("clans.Wolves.coins"));
        assertSaw(consoleLines(), "Обработка клика в меню магазина для игрока Alice");
    }

    @Test
    void buyPaysFromThePlayerThenAdminThenClanCoins() {
        wolves();
        // The 250 price comes from the player's 100 coins, then the 100 admin coins, then 50 of
        // the clan's 200, leaving 150.
        run("console /clan admin givecoins player Alice 100", "console /clan admin setcoins Wolves 200",
                "console /clan admin givecoins Wolves 100", "Alice /clan buy golden_apple");
        assertSaw(take("Alice"), "Вы успешно купили Клановое яблоко за 250 коинов.");
        assertEquals(0, data().getInt("clans.Wolves.members.Alice.coins"));
        assertEquals(0, data().getInt("clans.Wolves.adminCoins"));
        assertEquals(150, data().getInt("clans.Wolves.coins"));
        // With 300 admin coins the whole 250 comes from them, leaving 50, and the clan's coins
        // stay at 150.
        run("console /clan admin givecoins Wolves 300", "Alice /clan buy golden_apple");
        assertEquals(50, data().getInt("clans.Wolves.adminCoins"));
        assertEquals(150, data().getInt("clans.Wolves.coins"));
        ItemStack apple = server.getPlayer("Alice").getInventory().getItem(0);
        assertEquals(Material.GOLDEN_APPLE, apple.getType());
    }

    @Test
    void buyWithoutAdminCoinsLeavesThemAndRefusesTooFewCoins() {
        wolves();
        // The diamond is refused on 60 clan coins despite 500 admin coins. An unknown key and a
        // plain member are refused too.
        run("console /clan admin setcoins Wolves 60", "console /clan admin givecoins Wolves 500",
                "Alice /clan buy diamond", "Alice /clan buy stone", "Bob /clan buy diamond");
        List<String> seen = take("Alice");
        assertSaw(seen, "У вашего клана недостаточно коинов для покупки этого предмета.");
        assertSaw(seen, "Предмет с таким ключом не найден.");
        assertSaw(take("Bob"), "Только игроки с соответствующими правами могут совершать покупки.");

        // With 130 coins the 100 diamond leaves 30, and the admin coins stay at 500.
        run("console /clan admin setcoins Wolves 130", "Alice /clan buy diamond");
        assertEquals(30, data().getInt("clans.Wolves.coins"));
        assertEquals(500, data().getInt("clans.Wolves.adminCoins"));
    }
}
