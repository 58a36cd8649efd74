/* Stand-in for the server API member of the same name: only what PmClans and the stand-in host call. */
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT,
    RIGHT,
    SHIFT_LEFT
}
