/* Stand-in for the server API member of the same name: only what PmClans and the stand-in host call. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds values in nested sections reached by splitting a path on a fixed dot. Bukkit instead takes
 * the separator from the root's options, falls back to default values, and returns the section
 * itself for an empty path. This stub has no defaults and reads an empty path as a key of that
 * name.
 */
public class MemorySection implements ConfigurationSection {
    public static final char SEPARATOR = '.';

    private final Map<String, Object> map = new LinkedHashMap<>();

    @Override
    public Set<String> getKeys(boolean deep) {
        return getValues(deep).keySet();
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            values.put(entry.getKey(), entry.getValue());
            if (deep && entry.getValue() instanceof MemorySection) {
                for (Map.Entry<String, Object> inner : ((MemorySection) entry.getValue()).getValues(true).entrySet()) {
                    values.put(entry.getKey() + SEPARATOR + inner.getKey(), inner.getValue());
                }
            }
        }
        return values;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public Object get(String path) {
        MemorySection section = this;
        String[] keys = split(path);
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = section.map.get(keys[i]);
            if (!(child instanceof MemorySection)) {
                return null;
            }
            section = (MemorySection) child;
        }
        return section.map.get(keys[keys.length - 1]);
    }

    @Override
    public void set(String path, Object value) {
        // An empty path stores the value under an empty key here, where Bukkit rejects it with an
        // IllegalArgumentException.
        MemorySection section = this;
        String[] keys = split(path);
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = section.map.get(keys[i]);
            if (!(child instanceof MemorySection)) {
                if (value == null) {
                    return;
                }
                child = new MemorySection();
                section.map.put(keys[i], child);
            }
            section = (MemorySection) child;
        }
        if (value == null) {
            section.map.remove(keys[keys.length - 1]);
        } else {
            section.map.put(keys[keys.length - 1], copyIn(value));
        }
    }

    private static String[] split(String path) {
        return path.split(java.util.regex.Pattern.quote(String.valueOf(SEPARATOR)), -1);
    }

    /** Sections and maps become a new section of their own, so the value and the source part ways. */
    private static Object copyIn(Object value) {
        if (value instanceof ConfigurationSection) {
            value = ((ConfigurationSection) value).getValues(false);
        }
        if (value instanceof Map) {
            MemorySection section = new MemorySection();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (entry.getValue() != null) {
                    section.map.put(String.valueOf(entry.getKey()), copyIn(entry.getValue()));
                }
            }
            return section;
        }
        return value instanceof List ? new ArrayList<>((List<?>) value) : value;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    @Override
    public double getDouble(String path, double def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).doubleValue() : def;
    }

    /** Strings as they are, numbers, booleans and characters as text; anything else is left out. */
    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        Object value = get(path);
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                if (item instanceof String || item instanceof Number || item instanceof Boolean || item instanceof Character) {
                    result.add(String.valueOf(item));
                }
            }
        }
        return result;
    }

    /** Numbers and numeric strings; anything else is left out. */
    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> result = new ArrayList<>();
        Object value = get(path);
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                if (item instanceof Number) {
                    result.add(((Number) item).intValue());
                } else if (item instanceof String) {
                    try {
                        // The text is trimmed first and characters are skipped, whereas Bukkit
                        // parses the string untrimmed and turns a character into its code.
                        result.add(Integer.valueOf(((String) item).trim()));
                    } catch (NumberFormatException e) {
                        // not a number: skipped
                    }
                }
            }
        }
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
    }
}
