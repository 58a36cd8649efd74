/* Stand-in for the server API member of the same name: only what PmClans and the stand-in host call. */
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** Values under dotted paths; a section holds further sections. */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    Map<String, Object> getValues(boolean deep);

    boolean contains(String path);

    Object get(String path);

    /** Null removes the value; a section or map is copied in as a section. */
    void set(String path, Object value);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    boolean getBoolean(String path, boolean def);

    double getDouble(String path, double def);

    List<String> getStringList(String path);

    List<Integer> getIntegerList(String path);

    ConfigurationSection getConfigurationSection(String path);
}
