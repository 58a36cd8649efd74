/* Stand-in for an online player: what it is sent is kept and shown as "[Name] text". */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final StandInInventory inventory;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final List<String> received = new ArrayList<>();
    private Location location;
    private boolean op;
    private Player killer;
    private InventoryView openView;

    public StandInPlayer(StandInServer server, String name, Location location) {
        this.server = server;
        this.name = name;
        this.location = location;
        this.inventory = new StandInInventory(36, name, this);
    }

    /** Each message, title and event this player saw, colour codes removed. */
    public List<String> getReceived() {
        return received;
    }

    void show(String text) {
        for (String line : StandInServer.strip(text).split("\n", -1)) {
            received.add(line);
            server.print("[" + name + "] " + line);
        }
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** Grants or takes one permission, whatever plugin.yml gives by default. */
    public void setPermission(String permission, boolean value) {
        permissions.put(permission, value);
    }

    void setKiller(Player killer) {
        this.killer = killer;
    }

    void setLocation(Location location) {
        this.location = location;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        show(message);
    }

    @Override
    public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission);
        return set != null ? set : server.permissionDefault(permission, op);
    }

    @Override
    public boolean isOnline() {
        return true;
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // The fade times are ignored; the title and subtitle are only recorded as one line.
        show("title: " + title + " / " + subtitle);
    }

    @Override
    public Location getLocation() {
        // Unlike Bukkit, the copy holds only the block coordinates, so any fraction of the
        // position is dropped.
        return new Location(location.getWorld(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public boolean teleport(Location target) {
        // No PlayerTeleportEvent is called and the result is always true, while Bukkit fires that
        // event and lets a handler cancel the teleport.
        location = target;
        show("teleported to " + target.getWorld().getName() + " " + target.getBlockX() + " " + target.getBlockY() + " " + target.getBlockZ());
        return true;
    }

    @Override
    public Player getKiller() {
        return killer;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView openInventory(Inventory opened) {
        StandInInventory menu = (StandInInventory) opened;
        show("opens \"" + menu.getTitle() + "\"");
        for (String line : menu.describeSlots()) {
            show("  " + line);
        }
        openView = new InventoryView() {
            @Override
            public Inventory getTopInventory() {
                return menu;
            }

            @Override
            public HumanEntity getPlayer() {
                return StandInPlayer.this;
            }

            @Override
            public String getTitle() {
                return menu.getTitle();
            }
        };
        return openView;
    }

    @Override
    public InventoryView getOpenInventory() {
        return openView;
    }
}
