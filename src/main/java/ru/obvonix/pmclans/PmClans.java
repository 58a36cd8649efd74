package ru.obvonix.pmclans;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.plugin.java.JavaPlugin;

public class PmBuild extends JavaPlugin {
    @Override
    public void onEnable() {
        String[] asciiArt = {
                "88\"\"Yb 8b    d8  dP\"\"b8 88        db    88b 88 .dP\"Y8 ",
                "88__dP 88b  d88 dP   `\" 88       dPYb   88Yb88 `Ybo.\" ",
                "88\"\"\"  88YbdP88 Yb      88  .o  dP__Yb  88 Y88 o.`Y8b ",
                "88     88 YY 88  YboodP 88ood8 dP\"\"\"\"Yb 88  Y8 8bodP' "
        };

        Bukkit.getLogger().info(ChatColor.GREEN + "======Я установил плагин PmClans!=================ГЙЙЙ========");

        for (String line : asciiArt) {
            Bukkit.getLogger().info(line);
        }

        Bukkit.getLogger().info(ChatColor.GREEN + "===========Я установил плагин PmClans!================ЕЙ==============");
    }


    @Override
    public void onDisable() {
        Bukkit.getLogger().info(ChatColor.RED + "========abc===defgh==============");
        Bukkit.getLogger().info(ChatColor.RED + "===abc============defgh==========");
    }
}
