/* Stand-in for PlaceholderAPI's expansion base class: only the members PmClans uses. */
package me.clip.placeholderapi.expansion;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import standin.PlaceholderApiEntry;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public boolean canRegister() {
        return true;
    }

    /** The value of %identifier_params% for the player, or null where the expansion has none. */
    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }

    /** Hands the expansion to the PlaceholderAPI plug-in; false where it is absent or refuses it. */
    public boolean register() {
        Plugin placeholderApi = Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
        if (!(placeholderApi instanceof PlaceholderApiEntry) || !canRegister()) {
            return false;
        }
        ((PlaceholderApiEntry) placeholderApi).register(this);
        return true;
    }
}
