/* Stand-in for the server API member of the same name: only what PmClans and the stand-in host call. */
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile extends Entity {
    /** Who shot it, or null. */
    ProjectileSource getShooter();
}
