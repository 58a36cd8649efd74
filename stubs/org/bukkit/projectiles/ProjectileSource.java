/* Stand-in for the server API member of the same name: only what PmClans and the stand-in host call. */
package org.bukkit.projectiles;

public interface ProjectileSource {
}
