/* Stand-in for the server API member of the same name: only what PmClans and the stand-in host call. */
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, ProjectileSource {
    /** The player who killed this entity, or null. */
    Player getKiller();
}
