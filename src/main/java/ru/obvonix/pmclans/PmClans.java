/*
 * Starts the plug-in and holds what the other classes share. onEnable copies the default config
 * and the two bundled menu files only where they are absent, so edited copies survive. It then
 * loads data.yml into one in-memory configuration and builds the clan manager and command
 * executor. After that it registers the listeners, menus and placeholders, and the economy when
 * Vault offers one. Other classes reach everything through the static instance and its getters.
 * Changes to clan data stay in memory until saveDataConfig writes the whole configuration back to
 * data.yml.
 */
package ru.obvonix.pmclans;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's main class: sets up the clans, their commands, listeners, menus, placeholders and
 * the Vault economy, and keeps data.yml.
 */
public class PmClans extends JavaPlugin {
    /**
     * Set in onEnable, so getInstance returns null until the plug-in has been enabled.
     */
    private static PmClans instance;
    /** Names of the players whose chat goes to their clan only. */
    private static final Set<String> clanChatMode = new HashSet<>();

    /**
     * data.yml under the plug-in's data folder; saveDataConfig writes dataConfig back to this same
     * file.
     */
    private File dataFile;
    private FileConfiguration dataConfig;
    private ClanManager clanManager;
    private ClanCommandExecutor clanCommandExecutor;
    private CustomMenuManager menuManager;
    private ClanShopMenu clanShopMenu;
    /**
     * Stays null when no Economy provider is registered; withdrawMoney then refuses every charge.
     */
    private Economy economy;

    public static PmClans getInstance() {
        return instance;
    }

    /**
     * Hands out the field itself, so callers add and remove names in the shared set directly.
     */
    public static Set<String> getClanChatMode() {
        return clanChatMode;
    }

    @Override
    public void onEnable() {
        instance = this;
        // Bukkit's saveDefaultConfig writes config.yml only when it is missing, leaving an edited
        // copy alone.
        saveDefaultConfig();
        // Each menu file is copied only if it is absent, so a server owner's edits to menu.yml or
        // shop.yml are kept across restarts.
        for (String menu : new String[] {"menus/menu.yml", "menus/shop.yml"}) {
            if (!new File(getDataFolder(), menu).exists()) {
                saveResource(menu, false);
            }
        }
        dataFile = new File(getDataFolder(), "data.yml");
        // When data.yml does not exist yet, loadConfiguration gives an empty configuration, so a
        // first start has no clans and the file appears on the first save.
        dataConfig = YamlConfiguration.loadConfiguration(dataFile);

        clanManager = new ClanManager(this);
        clanCommandExecutor = new ClanCommandExecutor(this);
        // The same executor object handles the command and, on the next line, events, so both
        // paths see its state.
        getCommand("clan").setExecutor(clanCommandExecutor);
        getServer().getPluginManager().registerEvents(clanCommandExecutor, this);
        getServer().getPluginManager().registerEvents(new ClanListener(this), this);
        getServer().getPluginManager().registerEvents(new ClanChatListener(this), this);
        getServer().getPluginManager().registerEvents(new InventoryClickListener(this), this);
        menuManager = new CustomMenuManager(this);
        // Built after the executor because openMenu reaches it through getClanCommandExecutor.
        clanShopMenu = new ClanShopMenu(this);
        new ClanPlaceholders(this).registerPlaceholders();
        // Vault publishes its economy through the services manager; the lookup is null when
        // nothing provides Economy.
        RegisteredServiceProvider<Economy> economyProvider = getServer().getServicesManager().getRegistration(Economy.class);
        if (economyProvider != null) {
            economy = economyProvider.getProvider();
        }

        // Logged one array element per line so each row keeps its shape in the console.
        String[] asciiArt = {
                "88\"\"Yb 8b    d8  dP\"\"b8 88        db    88b 88 .dP\"Y8 ",
                "88__dP 88b  d88 dP   `\" 88       dPYb   88Yb88 `Ybo.\" ",
                "88\"\"\"  88YbdP88 Yb      88  .o  dP__Yb  88 Y88 o.`Y8b ",
                "88     88 YY 88  YboodP 88ood8 dP\"\"\"\"Yb 88  Y8 8bodP' "
        };

        // This line and the one after the art both contain the same phrase, so each enable logs it
        // twice; the restart check in PlaceholdersAndDataTest counts four.
        Bukkit.getLogger().info(ChatColor.GREEN + "======Я установил плагин PmClans!=================ГЙЙЙ========");

        for (String line : asciiArt) {
            Bukkit.getLogger().info(line);
        }

        Bukkit.getLogger().info(ChatColor.GREEN + "===========Я установил плагин PmClans!================ЕЙ==============");
    }


    @Override
    public void onDisable() {
        // Only logs; data.yml is written by saveDataConfig calls, not on disable.
        Bukkit.getLogger().info(ChatColor.RED + "========abc===defgh==============");
        Bukkit.getLogger().info(ChatColor.RED + "===abc============defgh==========");
    }

    public FileConfiguration getDataConfig() {
        return dataConfig;
    }

    public void saveDataConfig() {
        try {
            // Writes every in-memory change since the last save in one go.
            dataConfig.save(dataFile);
        } catch (IOException e) {
            // The failure is logged and swallowed, so the caller cannot tell whether the save
            // reached disk.
            getLogger().log(Level.SEVERE, "Не удалось сохранить data.yml", e);
        }
    }

    /** A YAML file under the data folder, or null where there is none. */
    public FileConfiguration getCustomConfig(String path) {
        File file = new File(getDataFolder(), path);
        // Reads the file afresh on every call, so an edited menu file takes effect on its next use
        // without a restart, as mainMenuButtonsOpenTheirScreens shows.
        return file.exists() ? YamlConfiguration.loadConfiguration(file) : null;
    }

    public ClanManager getClanManager() {
        return clanManager;
    }

    public ClanCommandExecutor getClanCommandExecutor() {
        return clanCommandExecutor;
    }

    public CustomMenuManager getMenuManager() {
        return menuManager;
    }

    public ClanShopMenu getClanShopMenu() {
        return clanShopMenu;
    }

    /** Takes the amount through Vault; false with no economy or too little money. */
    public boolean withdrawMoney(Player player, int amount) {
        // Short-circuits: with no economy Vault is never called, and the balance is checked before
        // withdrawing. The transaction's success flag gives the result. For example, a balance of
        // 999 against a price of 1000 fails has and leaves the money untouched.
        return economy != null && economy.has(player, amount) && economy.withdrawPlayer(player, amount).transactionSuccess();
    }
}
