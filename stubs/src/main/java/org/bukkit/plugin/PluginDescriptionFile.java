// Stand-in for the Paper/Bukkit API: plugin.yml (name, version, main, commands, permissions).
package org.bukkit.plugin;

import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class PluginDescriptionFile {
    private final YamlConfiguration yaml = new YamlConfiguration();

    public PluginDescriptionFile(String contents) throws InvalidConfigurationException {
        yaml.loadFromString(contents);
        if (getName() == null || getVersion() == null || getMain() == null) {
            throw new InvalidConfigurationException("plugin.yml needs name, version and main");
        }
    }

    public String getName() { return yaml.getString("name"); }
    public String getVersion() { return yaml.getString("version"); }
    public String getMain() { return yaml.getString("main"); }

    /** The commands section (name -> description, usage, aliases), or null. */
    public ConfigurationSection getCommands() { return yaml.getConfigurationSection("commands"); }

    /** The declared default of a permission (true, false, op, not op), or null when undeclared. */
    public String getPermissionDefault(String permission) {
        ConfigurationSection permissions = yaml.getConfigurationSection("permissions");
        ConfigurationSection declared = permissions == null ? null : permissions.getConfigurationSection(permission);
        String value = declared == null ? null : declared.getString("default");
        return value == null ? null : value.toLowerCase(Locale.ROOT);
    }
}
