package ru.obvonix.pmclans;

import org.bukkit.entity.Player;

/**
 * The clan shop: the menu that menus/shop.yml describes, built as "/clan menu shop" builds it, so
 * the shop's click handling applies to it.
 */
public class ClanShopMenu {

    private final PmClans plugin;

    public ClanShopMenu(PmClans plugin) {
        this.plugin = plugin;
    }

    public void openMenu(Player player) {
        plugin.getClanCommandExecutor().openCustomMenu(player, "shop");
    }
}
