/* Stand-in for a server inventory: a chest menu with a title, or a player's own inventory. */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInInventory implements PlayerInventory {
    private final ItemStack[] items;
    private final String title;
    private final StandInPlayer owner;

    public StandInInventory(int size, String title, StandInPlayer owner) {
        this.items = new ItemStack[size];
        this.title = title;
        this.owner = owner;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return items[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item;
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... added) {
        HashMap<Integer, ItemStack> leftOver = new HashMap<>();
        for (int i = 0; i < added.length; i++) {
            // Unlike Bukkit, which first tops up matching stacks, each added item takes the first
            // empty slot whole.
            int free = 0;
            while (free < items.length && items[free] != null) {
                free++;
            }
            if (free == items.length) {
                leftOver.put(i, added[i]);
                continue;
            }
            items[free] = added[i];
            if (owner != null) {
                owner.show("receives " + describe(added[i]));
            }
        }
        return leftOver;
    }

    /** One line for each filled slot: slot, material, name and lore. */
    public List<String> describeSlots() {
        List<String> lines = new ArrayList<>();
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] != null) {
                lines.add("slot " + slot + ": " + describe(items[slot]));
            }
        }
        return lines;
    }

    static String describe(ItemStack item) {
        StringBuilder text = new StringBuilder(item.getType().name());
        if (item.getItemMeta() != null) {
            text.append(" \"").append(item.getItemMeta().getDisplayName()).append('"');
            List<String> lore = item.getItemMeta().getLore();
            if (lore != null && !lore.isEmpty()) {
                text.append(" [").append(String.join(" | ", lore)).append(']');
            }
        }
        return StandInServer.strip(text.toString());
    }
}
