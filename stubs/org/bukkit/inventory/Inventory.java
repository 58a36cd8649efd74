/* Stand-in for the server API member of the same name: only what PmClans and the stand-in host call. */
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    /** Puts the items into free slots; what does not fit comes back by its argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
