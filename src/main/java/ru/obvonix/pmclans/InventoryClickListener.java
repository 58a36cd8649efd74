/*
 * Cancels every inventory click in a view whose title equals the colour-translated title from
 * menus/shop.yml, and logs the clicking player's name. The shop config is fetched on each click,
 * and nothing happens when it is null.
 */
package ru.obvonix.pmclans;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;

public class InventoryClickListener implements Listener {

    private final PmClans plugin;

    public InventoryClickListener(PmClans plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        FileConfiguration shopConfig = plugin.getCustomConfig("menus/shop.yml");
        // A missing title key falls back to the built-in default; the match is exact, after "&"
        // codes are translated.
        if (shopConfig != null && event.getView().getTitle().equals(ChatColor.translateAlternateColorCodes('&',
                shopConfig.getString("menu-settings.title", "Кланов Магазин")))) {
            event.setCancelled(true);
            plugin.getLogger().info("Обработка клика в меню магазина для игрока " + event.getWhoClicked().getName());
        }
    }
}
