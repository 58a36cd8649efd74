/* Stand-in for the server API member of the same name: only what PmClans and the stand-in host call. */
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();

    HumanEntity getPlayer();

    String getTitle();
}
