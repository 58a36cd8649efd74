/* Stand-in for the server API member of the same name: only what PmClans and the stand-in host call. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    Location getLocation();

    World getWorld();

    boolean teleport(Location location);
}
