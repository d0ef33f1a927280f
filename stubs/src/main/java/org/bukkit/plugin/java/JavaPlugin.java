// Stand-in for the Paper/Bukkit API: base class of a plugin, with its data folder, resources,
// logger ("[INFO] ...", "[WARNING] ...", "[SEVERE] ..." on the server output) and commands.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private volatile boolean enabled;
    private static final Map<Class<?>, JavaPlugin> INSTANCES = new java.util.concurrent.ConcurrentHashMap<>();

    /** The instance of a plugin class that the host created last. */
    public static <T extends JavaPlugin> T getPlugin(Class<T> type) {
        // Only the exact class given is looked up, and null comes back when none was initialized,
        // where Bukkit throws IllegalArgumentException or IllegalStateException instead.
        return type.cast(INSTANCES.get(type));
    }

    /** Called by the stand-in host right after construction, where Bukkit's loader would set these. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder) {
        INSTANCES.put(getClass(), this);
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        // Lines print as "[LEVEL] message" with no plugin-name prefix, unlike Bukkit's
        // PluginLogger, which puts "[Name] " before each record.
        logger.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                if (record.getLevel().intValue() >= Level.INFO.intValue()) {
                    server.print("[" + record.getLevel().getName() + "] " + formatter.formatMessage(record)
                            + (record.getThrown() == null ? "" : ": " + record.getThrown()));
                }
            }

            @Override public void flush() { }
            @Override public void close() { }
        });
        ConfigurationSection declared = description.getCommands();
        for (String name : declared == null ? List.<String>of() : declared.getKeys(false)) {
            ConfigurationSection section = declared.getConfigurationSection(name);
            List<String> aliases = new ArrayList<>();
            if (section != null) {
                String single = section.getString("aliases");
                aliases.addAll(single != null ? List.of(single) : section.getStringList("aliases"));
            }
            aliases.replaceAll(alias -> alias.toLowerCase(Locale.ROOT));
            commands.put(name.toLowerCase(Locale.ROOT), new PluginCommand(name.toLowerCase(Locale.ROOT),
                    section == null ? "" : section.getString("usage", ""), aliases, this));
        }
    }

    public void onEnable() { }
    public void onDisable() { }

    @Override public String getName() { return description.getName(); }
    @Override public boolean isEnabled() { return enabled; }
    public final void setEnabled(boolean enabled) { this.enabled = enabled; }
    public Server getServer() { return server; }
    public PluginDescriptionFile getDescription() { return description; }
    public File getDataFolder() { return dataFolder; }
    public Logger getLogger() { return logger; }

    /** The plugin.yml command with this name, or null. */
    public PluginCommand getCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    public Collection<PluginCommand> getCommands() { return commands.values(); }

    /** A file packed with the plugin (from the class path), or null. */
    public InputStream getResource(String path) {
        return getClass().getClassLoader().getResourceAsStream(path);
    }

    /** Copies a packed file into the data folder, creating its directories; an existing file is kept unless replace. */
    public void saveResource(String path, boolean replace) {
        // The path is used as given; Bukkit first turns backslashes into forward slashes.
        File target = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            }
            if (target.exists() && !replace) {
                logger.warning("Could not save " + target.getName() + " to " + target + " because " + target.getName() + " already exists.");
                return;
            }
            Files.createDirectories(target.getAbsoluteFile().getParentFile().toPath());
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            logger.severe("Could not save " + target.getName() + " to " + target + ": " + exception);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }
}
