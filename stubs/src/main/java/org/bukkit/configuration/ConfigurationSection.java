// Stand-in for the Bukkit API of a Minecraft server.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();

    private Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return values.get(path);
        }
        ConfigurationSection section = getConfigurationSection(path.substring(0, dot));
        return section == null ? null : section.get(path.substring(dot + 1));
    }

    /** A dotted path makes nested sections; null removes the key. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            // Setting null under a missing section still creates that section here, left empty,
            // where Bukkit returns without creating anything.
            ConfigurationSection section = getConfigurationSection(path.substring(0, dot));
            (section == null ? createSection(path.substring(0, dot)) : section).set(path.substring(dot + 1), value);
        } else if (value == null) {
            values.remove(path);
        } else {
            values.put(path, value);
        }
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public int getInt(String path) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    /** This section's own keys; RefPlugin asks for no deeper ones. */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(values.keySet());
    }

    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
    }

    public ConfigurationSection createSection(String path) {
        ConfigurationSection section = new ConfigurationSection();
        set(path, section);
        return section;
    }

    /** Replaces what is held with the nested maps that YAML reads. */
    protected void fill(Map<?, ?> map) {
        values.clear();
        map.forEach((key, value) -> {
            Object held = value;
            if (value instanceof Map) {
                ConfigurationSection section = new ConfigurationSection();
                section.fill((Map<?, ?>) value);
                held = section;
            }
            values.put(String.valueOf(key), held);
        });
    }

    /** What is held, as the nested maps that YAML writes. */
    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) -> map.put(key, value instanceof ConfigurationSection ? ((ConfigurationSection) value).toMap() : value));
        return map;
    }
}
