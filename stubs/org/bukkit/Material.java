/* Stand-in for the server API member of the same name: only what PmClans and the stand-in host call. */
package org.bukkit;

public enum Material {
    AIR,
    ANVIL,
    BARRIER,
    BOOK,
    CHEST,
    DIAMOND,
    DIAMOND_SWORD,
    EMERALD,
    EXPERIENCE_BOTTLE,
    GOLDEN_APPLE,
    IRON_SWORD,
    PLAYER_HEAD,
    RED_BED,
    STONE,
    TNT;

    /** The material of exactly that name, or null. */
    public static Material getMaterial(String name) {
        for (Material material : values()) {
            if (material.name().equals(name)) {
                return material;
            }
        }
        return null;
    }
}
