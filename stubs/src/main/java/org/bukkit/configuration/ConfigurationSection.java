// Stand-in for the Paper/Bukkit API: a section of a YAML configuration, addressed by '.'-separated paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    protected final Map<String, Object> values = new LinkedHashMap<>();
    private final String name;

    protected ConfigurationSection(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof ConfigurationSection section) {
                section.getKeys(true).forEach(child -> keys.add(key + "." + child));
            }
        });
        return keys;
    }

    /**
     * With no value at the path this gives null, while Bukkit's get(path) falls back to the
     * matching entry of the root's defaults when one is set; this stub has no defaults at all.
     */
    public Object get(String path) { return get(path, null); }

    public Object get(String path, Object def) {
        ConfigurationSection section = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(section.values.get(parts[i]) instanceof ConfigurationSection child)) {
                return def;
            }
            section = child;
        }
        Object value = section.values.get(parts[parts.length - 1]);
        return value == null ? def : value;
    }

    public boolean isSet(String path) { return get(path) != null; }

    /** A null value removes the path; a Map becomes a section; missing parent sections are created. */
    public void set(String path, Object value) {
        ConfigurationSection section = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = section.values.get(parts[i]);
            if (!(child instanceof ConfigurationSection)) {
                if (value == null) {
                    return;
                }
                child = new ConfigurationSection(parts[i]);
                section.values.put(parts[i], child);
            }
            section = (ConfigurationSection) child;
        }
        String key = parts[parts.length - 1];
        if (value == null) {
            section.values.remove(key);
        } else if (value instanceof Map<?, ?> map) {
            section.values.put(key, fromMap(key, map));
        } else {
            section.values.put(key, value);
        }
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object value = get(path);
        // A list or a section gives def here, while Bukkit's getString returns the toString of any
        // non-null value.
        return isScalar(value) ? value.toString() : def;
    }

    public int getInt(String path) { return getInt(path, 0); }
    public int getInt(String path, int def) { return get(path) instanceof Number number ? number.intValue() : def; }
    public long getLong(String path) { return getLong(path, 0L); }
    public long getLong(String path, long def) { return get(path) instanceof Number number ? number.longValue() : def; }
    public double getDouble(String path) { return getDouble(path, 0d); }
    public double getDouble(String path, double def) { return get(path) instanceof Number number ? number.doubleValue() : def; }
    public boolean getBoolean(String path) { return getBoolean(path, false); }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean bool ? bool : def; }

    public List<?> getList(String path, List<?> def) { return get(path) instanceof List<?> list ? list : def; }

    /** The scalar elements of the list as text; empty when the path holds no list. */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        for (Object element : getList(path, List.of())) {
            if (isScalar(element)) {
                result.add(element.toString());
            }
        }
        return result;
    }

    /** The numeric elements (numbers or numeric text) of the list; empty when the path holds no list. */
    public List<Integer> getIntegerList(String path) {
        List<Integer> result = new ArrayList<>();
        for (Object element : getList(path, List.of())) {
            if (element instanceof Number number) {
                result.add(number.intValue());
            } else if (element instanceof String text && text.trim().matches("-?\\d+")) {
                result.add(Integer.parseInt(text.trim()));
            }
        }
        return result;
    }

    private static boolean isScalar(Object value) {
        return value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Character;
    }

    private static ConfigurationSection fromMap(String name, Map<?, ?> map) {
        ConfigurationSection section = new ConfigurationSection(name);
        section.fill(map);
        return section;
    }

    /** Adds the entries of a loaded YAML map, nested maps becoming sections. */
    protected void fill(Map<?, ?> map) {
        map.forEach((key, value) -> {
            String text = String.valueOf(key);
            values.put(text, value instanceof Map<?, ?> child ? fromMap(text, child) : value);
        });
    }

    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) -> map.put(key, value instanceof ConfigurationSection section ? section.toMap() : value));
        return map;
    }
}
