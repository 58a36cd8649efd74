/*
 * Builds in-game menus whose titles come from menus/<identifier>.yml, binds each slot and click
 * type to an action string, and on a click charges the player's clan before running that action. A
 * menu must be made with createCustomMenu first, since adding items, adding commands and opening
 * all do nothing for an unknown identifier. Clicks pass permission, membership and price checks in
 * that order, and actions starting with [message], [console] or [player] send text, run a console
 * command or run a command as the player.
 */
package ru.obvonix.pmclans;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class CustomMenuManager implements Listener {
    private final PmClans plugin;
    /**
     * Keyed by identifier; creating a menu with an existing identifier replaces it, dropping its
     * commands and prices.
     */
    private final Map<String, CustomMenu> customMenus = new HashMap<>();

    public CustomMenuManager(PmClans plugin) {
        this.plugin = plugin;
        // Registration in the constructor means clicks reach onInventoryClick as soon as the
        // manager exists.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public void createCustomMenu(String identifier, int size) {
        FileConfiguration menuConfig = plugin.getCustomConfig("menus/" + identifier + ".yml");
        if (menuConfig == null) {
            Bukkit.getLogger().warning("Не удалось загрузить конфигурацию меню: " + identifier);
            return;
        }
        String menuTitle = translateColorCodes(menuConfig.getString("menu-settings.title", "&6Меню"));
        // Bukkit requires a size that is a multiple of 9, at most 54, and throws otherwise; one
        // inventory object is shared by every player who opens this menu.
        Inventory inventory = Bukkit.createInventory(null, size, menuTitle);
        CustomMenu customMenu = new CustomMenu(identifier, inventory, menuTitle);
        customMenus.put(identifier, customMenu);
    }

    public CustomMenu getCustomMenu(String identifier) {
        return customMenus.get(identifier);
    }

    public void addItemToMenu(String identifier, int slot, ItemStack item, ClickType clickType, String command) {
        CustomMenu customMenu = getCustomMenu(identifier);
        if (customMenu != null) {
            customMenu.getInventory().setItem(slot, item);
            customMenu.addCommand(slot, clickType, command);
            FileConfiguration menuConfig = plugin.getCustomConfig("menus/" + identifier + ".yml");
            if (menuConfig != null) {
                // Every item added to this menu reads the same items.<identifier>.price key; a
                // price of 0 or less leaves the slot unpriced, which the click handler treats as
                // free.
                int price = menuConfig.getInt("items." + identifier + ".price", 0);
                if (price > 0) {
                    customMenu.setPrice(slot, price);
                }
            }
        }
    }

    /**
     * Adds or replaces the action for one slot and click type without touching the item or price.
     */
    public void addCommandToItem(String identifier, int slot, ClickType clickType, String command) {
        CustomMenu customMenu = getCustomMenu(identifier);
        if (customMenu != null) {
            customMenu.addCommand(slot, clickType, command);
        }
    }

    public void openMenu(Player player, String identifier) {
        CustomMenu customMenu = getCustomMenu(identifier);
        if (customMenu != null) {
            player.openInventory(customMenu.getInventory());
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Clicks outside any inventory window have no clicked inventory and are ignored.
        if (event.getClickedInventory() == null) return;
        Player player = (Player) event.getWhoClicked();
        Inventory inventory = event.getClickedInventory();
        // Title matching cancels clicks for every menu sharing the title, but actions run only for
        // the menu whose inventory object was clicked.
        for (CustomMenu customMenu : customMenus.values()) {
            // Any click while the menu is open is cancelled, a shift-click in the player's own
            // inventory below it too, so nothing moves into or out of the menu.
            if (event.getView().getTitle().equals(customMenu.getTitle())) event.setCancelled(true);
            if (inventory.equals(customMenu.getInventory())) {
                event.setCancelled(true);
                int slot = event.getSlot();
                ClickType clickType = event.getClick();
                String command = customMenu.getCommand(slot, clickType);
                // With no action for this slot and click, the click stays cancelled and the loop
                // checks the remaining menus.
                if (command == null) continue;
                ClanManager clanManager = plugin.getClanManager();
                Clan playerClan = clanManager.getClanByPlayer(player.getName());
                if (playerClan != null) {
                    String playerRole = playerClan.getRole(player.getName());
                    // The "canManageCoins" check guards every action, free slots included.
                    if (playerClan.hasPermission(playerRole, "canManageCoins")) {
                        if (customMenu.hasPrice(slot)) {
                            int price = customMenu.getPrice(slot);
                            // Affordability counts coins plus the absolute admin coins: with 30
                            // coins, admin coins -50 and price 60, 30 + 50 = 80 covers it, and
                            // since 30 < 60 the charge goes through the true branch; with 100
                            // coins it goes through false.
                            if (playerClan.getCoins() + Math.abs(playerClan.getAdminCoins()) >= price) {
                                if (playerClan.getCoins() >= price) {
                                    playerClan.addCoins(-price, false);
                                } else {
                                    playerClan.addCoins(-price, true);
                                }
                                // The action runs only after the charge and the save.
                                plugin.saveDataConfig();
                                executeCommand(player, command);
                            } else {
                                player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "У вашего клана недостаточно коинов для покупки."));
                            }
                        } else {
                            executeCommand(player, command);
                        }
                    } else {
                        player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "У вас нет прав для покупки."));
                    }
                } else {
                    player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.prefix") + ChatColor.RED + "Вы не состоите в клане."));
                }
                // Stops after the first menu whose inventory was clicked, so one click runs at
                // most one action.
                break;
            }
        }
    }

    private void executeCommand(Player player, String command) {
        // Only the console and player forms replace %player% with the name, e.g. "[console] give
        // %player% diamond 1"; a string with none of the three prefixes does nothing.
        if (command.startsWith("[message]")) {
            String message = command.substring("[message]".length()).trim();
            player.sendMessage(translateColorCodes(message));
        } else if (command.startsWith("[console]")) {
            String consoleCommand = command.substring("[console]".length()).trim();
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), consoleCommand.replace("%player%", player.getName()));
        } else if (command.startsWith("[player]")) {
            String playerCommand = command.substring("[player]".length()).trim();
            player.performCommand(playerCommand.replace("%player%", player.getName()));
        }
    }

    private String translateColorCodes(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    private class CustomMenu {
        private final String identifier;
        private final Inventory inventory;
        private final String title;
        /**
         * Slot, then click type, then action, so one slot can run different actions for left and
         * right clicks.
         */
        private final Map<Integer, Map<ClickType, String>> commands = new HashMap<>();
        /**
         * Holds only slots given a positive price; hasPrice on this map decides whether a click is
         * charged.
         */
        private final Map<Integer, Integer> prices = new HashMap<>();

        public CustomMenu(String identifier, Inventory inventory, String title) {
            this.identifier = identifier;
            this.inventory = inventory;
            this.title = title;
        }

        public void setPrice(int slot, int price) {
            prices.put(slot, price);
        }

        public int getPrice(int slot) {
            return prices.getOrDefault(slot, 0);
        }

        public boolean hasPrice(int slot) {
            return prices.containsKey(slot);
        }

        public String getIdentifier() {
            return identifier;
        }

        public Inventory getInventory() {
            return inventory;
        }

        public void addCommand(int slot, ClickType clickType, String command) {
            commands.computeIfAbsent(slot, k -> new HashMap<>()).put(clickType, command);
        }

        public String getCommand(int slot, ClickType clickType) {
            if (commands.containsKey(slot)) {
                return commands.get(slot).get(clickType);
            }
            return null;
        }

        public String getTitle() {
            return title;
        }
    }
}
