/* Stand-in for the server API member of the same name: only what PmClans and the stand-in host call. */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** Registers every @EventHandler method of the listener for the plugin. */
    void registerEvents(Listener listener, Plugin plugin);

    /** The enabled plug-in of that name, or null. */
    Plugin getPlugin(String name);

    void callEvent(Event event);
}
