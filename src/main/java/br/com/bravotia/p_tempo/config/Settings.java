/*
 * Loads config.yml and menus.yml in load, then the constructor picks the language file named by
 * 'idioma' and checks the storage type, and warnPeriods checks timer periods. An unknown language,
 * an unknown storage type and a timer below one second become warning strings rather than
 * exceptions; I/O or YAML errors from any of the three files propagate to the caller. Getters read
 * the loaded configuration on each call with a default, so a missing key does not fail. The
 * location and Citizens setters change the in-memory config and then save config.yml through set.
 * menus.yml is only read here.
 */
package br.com.bravotia.p_tempo.config;

import br.com.bravotia.p_tempo.P_Tempo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Values read from config.yml, menus.yml and the selected language file. Loading resolves no
 * world, since a reload loads off the main thread; locations are resolved when asked for. Setters
 * write config.yml at once.
 */
public final class Settings {

    /**
     * Accepted values of armazenamento.tipo, compared after lowercasing, so "MySQL" is accepted as
     * "mysql".
     */
    private static final Set<String> STORAGE_TYPES = Set.of("sqlite", "mysql");

    private final P_Tempo plugin;
    private final File configFile;
    private final YamlConfiguration config;
    private final YamlConfiguration menus;
    private final YamlConfiguration language;
    private final String languageCode;
    private final String storageType;
    /**
     * Filled by the constructor and warnPeriods only; callers get a copy through getWarnings.
     */
    private final List<String> warnings = new ArrayList<>();

    /**
     * Receives config and menus already loaded but loads the language file itself, so a missing or
     * malformed fallback file still throws from here.
     */
    private Settings(P_Tempo plugin, File configFile, YamlConfiguration config, YamlConfiguration menus) throws IOException, InvalidConfigurationException {
        this.plugin = plugin;
        this.configFile = configFile;
        this.config = config;
        this.menus = menus;

        // Locale.ROOT keeps the lowercasing independent of the server's default locale, so "PT_BR"
        // always maps to idiomas/pt_br.yml.
        String code = config.getString("idioma", "pt_br").toLowerCase(Locale.ROOT);
        File languageFile = new File(plugin.getDataFolder(), "idiomas/" + code + ".yml");
        // An unknown language falls back to pt_br, whose file is always copied on enable.
        if (!languageFile.isFile()) {
            warnings.add("Idioma '" + code + "' nao encontrado em idiomas/; sera utilizado pt_br.");
            code = "pt_br";
            languageFile = new File(plugin.getDataFolder(), "idiomas/pt_br.yml");
        }
        // Records the code actually loaded, so after a fallback it reads pt_br, not the requested
        // code.
        this.languageCode = code;
        this.language = new YamlConfiguration();
        this.language.load(languageFile);

        // For example "MYSQL" becomes "mysql" and passes, while "postgres" is warned about and
        // replaced by sqlite.
        String type = config.getString("armazenamento.tipo", "sqlite").toLowerCase(Locale.ROOT);
        if (!STORAGE_TYPES.contains(type)) {
            warnings.add("Tipo de armazenamento '" + type + "' invalido; sera utilizado sqlite.");
            type = "sqlite";
        }
        this.storageType = type;
    }

    /**
     * config.yml is loaded before menus.yml and the language file; if any load throws, no Settings
     * object is returned at all.
     */
    public static Settings load(P_Tempo plugin) throws IOException, InvalidConfigurationException {
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        YamlConfiguration config = new YamlConfiguration();
        config.load(configFile);
        YamlConfiguration menus = new YamlConfiguration();
        menus.load(new File(plugin.getDataFolder(), "menus.yml"));
        // warnPeriods returns this, so the checked instance is what the caller receives.
        return new Settings(plugin, configFile, config, menus).warnPeriods();
    }

    public List<String> getWarnings() {
        return List.copyOf(warnings);
    }

    /**
     * A missing key falls back to defaultText, and either text goes through color.
     */
    public String message(String key, String defaultText) {
        return color(language.getString(key, defaultText));
    }

    public String color(String text) {
        // Each & followed by 0-9, a-f, k-o or r (either case) becomes the section sign with the
        // same character; for example "&aHi &zx" becomes "§aHi &zx". A null text gives an empty
        // string.
        return text == null ? "" : text.replaceAll("&([0-9a-fk-orA-FK-OR])", "\u00a7$1");
    }

    // Language and storage

    public String getLanguageCode() { return languageCode; }
    public String getStorageType() { return storageType; }
    public String getSQLiteFile() { return config.getString("armazenamento.sqlite.arquivo", "dados.db"); }
    public String getMysqlHost() { return config.getString("armazenamento.mysql.host", "127.0.0.1"); }
    public int getMysqlPort() { return config.getInt("armazenamento.mysql.porta", 3306); }
    public String getMysqlDatabase() { return config.getString("armazenamento.mysql.banco", "ptempo"); }
    public String getMysqlUser() { return config.getString("armazenamento.mysql.usuario", "root"); }
    public String getMysqlPassword() { return config.getString("armazenamento.mysql.senha", ""); }
    /**
     * Lower bounds are applied on read: a pool of 0 becomes 1, and a connection timeout of 100 ms
     * becomes 250 ms.
     */
    public int getDatabaseMaximumPoolSize() { return Math.max(1, config.getInt("armazenamento.pool-maximo", 10)); }
    public long getDatabaseConnectionTimeoutMillis() { return Math.max(250L, config.getLong("armazenamento.timeout-conexao-ms", 10_000L)); }
    /**
     * At least one attempt is always reported, so a value of 0 still tries once.
     */
    public int getDatabaseRetryAttempts() { return Math.max(1, config.getInt("armazenamento.tentativas", 3)); }
    public long getDatabaseRetryInitialDelayMillis() { return Math.max(0L, config.getLong("armazenamento.atraso-inicial-ms", 250L)); }
    public long getDatabaseRetryMaximumDelayMillis() { return Math.max(0L, config.getLong("armazenamento.atraso-maximo-ms", 5_000L)); }
    /**
     * Uses period, so 0 or a negative value falls back to 30 seconds and is warned about at load.
     */
    public long getPendingSaveRetrySeconds() { return period("armazenamento.reenvio-pendentes-segundos", 30); }
    public boolean isDatabaseBackupEnabled() { return config.getBoolean("armazenamento.backup", true); }
    /**
     * The cache size and TTL are returned as written, with no lower bound applied here.
     */
    public int getDatabaseReadCacheMaximumEntries() { return config.getInt("armazenamento.cache-leitura.maximo", 1000); }
    public long getDatabaseReadCacheTtlMillis() { return config.getLong("armazenamento.cache-leitura.ttl-ms", 300_000L); }

    /**
     * Every setting that decides which database the plugin talks to. A reload refuses a change.
     */
    public String getDatabaseFingerprint() {
        // Both the pool size and the connection timeout are part of the fingerprint, so changing
        // either counts as a database change. Retry, backup and cache settings are not included
        // and can change on reload.
        return String.join("|", storageType, getSQLiteFile(), getMysqlHost(), String.valueOf(getMysqlPort()),
                getMysqlDatabase(), getMysqlUser(), getMysqlPassword(),
                String.valueOf(getDatabaseMaximumPoolSize()), String.valueOf(getDatabaseConnectionTimeoutMillis()));
    }

    // Timers

    public int getTaskSeconds() { return period("tarefas.salvar-segundos", 60); }
    public int getTopCacheRefreshSeconds() { return period("tarefas.ranking-segundos", 60); }
    /**
     * Unlike the timers read through period, this and the menu period are returned as written, so
     * values below 1 pass through and are not warned about.
     */
    public int getHologramRefreshSeconds() { return config.getInt("tarefas.holograma-segundos", 60); }
    public int getMenuRefreshSeconds() { return config.getInt("tarefas.menu-segundos", 2); }
    public int getCitizensRefreshSeconds() { return period("tarefas.citizens-segundos", 30); }

    /**
     * Reads a timer period that must be at least one second; a lower value is warned about once
     * at load (see warnPeriods) and replaced by the default.
     */
    private int period(String path, int defaultSeconds) {
        // getInt also returns the default when the key is absent or not a number; for example 0 at
        // tarefas.salvar-segundos yields 60.
        int value = config.getInt(path, defaultSeconds);
        return value < 1 ? defaultSeconds : value;
    }

    private Settings warnPeriods() {
        // These four paths match the ones read through period; a path added there needs adding
        // here to be warned about.
        for (String path : List.of("tarefas.salvar-segundos", "tarefas.ranking-segundos",
                "tarefas.citizens-segundos", "armazenamento.reenvio-pendentes-segundos")) {
            // isSet keeps absent keys silent. A non-numeric value reads as 0 in getInt without a
            // default, so it is warned about as well.
            if (config.isSet(path) && config.getInt(path) < 1) {
                warnings.add("'" + path + "' deve ser pelo menos 1; sera utilizado o padrao.");
            }
        }
        return this;
    }

    // Chat, ranking and menus

    public boolean isChatNotifyEnabled() { return config.getBoolean("aviso-chat", true); }
    public String getChatNotifyMessage() {
        return message("recompensa-disponivel", "&aVoce tem recompensas de tempo disponiveis! Use /ptempo.");
    }
    /**
     * At least one entry is kept; the placeholder rank limit below has no such bound.
     */
    public int getTopCacheSize() { return Math.max(1, config.getInt("ranking.tamanho-cache", 100)); }
    public int getMaximumPlaceholderRank() { return config.getInt("ranking.maximo-placeholder", 100); }
    public long getMenuClickCooldownMillis() { return config.getLong("menu-clique-cooldown-ms", 250L); }

    // Hologram

    public boolean isHologramEnabled() { return config.getBoolean("holograma.ativo", true); }
    public String getConfiguredHologramId() { return config.getString("holograma.id", "ptempo_top"); }
    public Location getHologramLocation() { return readLocation("holograma.localizacao"); }
    public void setHologramLocation(Location location) { writeLocation("holograma.localizacao", location); }
    public String getGlobalTopHologramHeader() { return config.getString("holograma.cabecalho", "&6&lTop Tempo Jogado"); }
    /**
     * A size of 0 or less becomes 1 line.
     */
    public int getGlobalTopHologramSize() { return Math.max(1, config.getInt("holograma.tamanho", 10)); }
    public String getGlobalTopHologramEntryFormat() { return config.getString("holograma.formato", "&e#{rank} &f{player} &7- &a{time}"); }
    public String getGlobalTopHologramEmptyFormat() { return config.getString("holograma.formato-vazio", "&e#{rank} &7---"); }

    // Citizens

    public boolean isCitizensEnabled() { return config.getBoolean("citizens.ativo", false); }
    public void setCitizensEnabled(boolean enabled) { set("citizens.ativo", enabled); }
    public Location getCitizensNpcLocation() { return readLocation("citizens.localizacao"); }
    public void setCitizensNpcLocation(Location location) { writeLocation("citizens.localizacao", location); }
    /**
     * The default -1 is also the value clearCitizensNpcConfiguration writes.
     */
    public int getCitizensNpcId() { return config.getInt("citizens.npc-id", -1); }
    public void setCitizensNpcId(int id) { set("citizens.npc-id", id); }
    public String getCitizensNpcName() { return config.getString("citizens.nome", "&aTempo Jogado"); }
    public boolean isCitizensOpenMenuEnabled() { return config.getBoolean("citizens.abrir-menu", true); }

    public void clearCitizensNpcConfiguration() {
        // These two changes are made in memory only; the set call below saves all three in one
        // write.
        config.set("citizens.ativo", false);
        config.set("citizens.npc-id", -1);
        set("citizens.localizacao", null);
    }

    // Skins

    public boolean isSkinFetchEnabled() { return config.getBoolean("skins.buscar", true); }
    /**
     * The cache duration and the request timeout are at least 1; the maximum number of cached
     * skins is not bounded here.
     */
    public long getSkinCacheMinutes() { return Math.max(1L, config.getLong("skins.cache-minutos", 30L)); }
    public int getSkinCacheMaximumEntries() { return config.getInt("skins.cache-maximo", 500); }
    public long getSkinRequestTimeoutSeconds() { return Math.max(1L, config.getLong("skins.timeout-segundos", 5L)); }
    public String getDefaultHeadSkinName() { return config.getString("skins.cabeca-padrao", "Steve"); }
    public String getSkinProfileUrl() { return config.getString("skins.url-perfil", "https://api.mojang.com/users/profiles/minecraft/"); }
    public String getSkinSessionUrl() { return config.getString("skins.url-sessao", "https://sessionserver.mojang.com/session/minecraft/profile/"); }

    // menus.yml

    public YamlConfiguration getMenus() { return menus; }
    public ConfigurationSection getSection(String path) { return menus.getConfigurationSection(path); }
    public String getMenuString(String path, String defaultText) { return menus.getString(path, defaultText); }
    public List<String> getMenuStringList(String path) { return menus.getStringList(path); }
    /**
     * Only the title is colored; getMenuString and getMenuStringList return raw text.
     */
    public String menuTitle(String path, String defaultTitle) { return color(menus.getString(path + ".title", defaultTitle)); }

    /**
     * Rounds up to whole rows of 9 and keeps the size between one and six rows.
     */
    public int menuSize(String path, int defaultSize) {
        // Integer division rounds the rows up: size 10 gives (10+8)/9 = 2 rows, or 18 slots. Size
        // 0 gives 0 rows, raised to 1 (9 slots). Size 100 gives 12 rows, cut to 6 (54 slots). Size
        // -20 gives -12/9 = -1, raised to 1.
        int rows = (menus.getInt(path + ".size", defaultSize) + 8) / 9;
        return Math.max(1, Math.min(6, rows)) * 9;
    }

    public MaterialConfig getMaterialConfig(String path, String defaultMaterial) {
        // A missing slot reads as -1 and missing custom model data as 0.
        return new MaterialConfig(menus.getString(path + ".material", defaultMaterial),
                menus.getString(path + ".name", ""),
                menus.getStringList(path + ".lore"),
                menus.getInt(path + ".slot", -1),
                menus.getInt(path + ".custom-model-data", 0));
    }

    public FillConfig getFillConfig(String path) {
        // Without keys, the filler is a gray glass pane named with a single space.
        return new FillConfig(menus.getString(path + ".material", "GRAY_STAINED_GLASS_PANE"),
                menus.getString(path + ".name", " "),
                menus.getStringList(path + ".lore"),
                menus.getInt(path + ".custom-model-data", 0),
                menus.getIntegerList(path + ".slots"));
    }

    /**
     * The listed slots that fit an inventory of the given size, in order and without repeats.
     */
    public List<Integer> getValidSlots(String path, int size) {
        // For example [0, 27, 5, 0, -1] with size 27 gives [0, 5]: 27 and -1 fall outside 0..26,
        // and the second 0 is dropped by distinct. The result is unmodifiable.
        return menus.getIntegerList(path).stream().filter(slot -> slot >= 0 && slot < size).distinct().toList();
    }

    public record MaterialConfig(String material, String name, List<String> lore, int slot, int customModelData) { }

    public record FillConfig(String material, String name, List<String> lore, int customModelData, List<Integer> slots) { }

    // Locations are kept as world name and coordinates; the world is looked up when read.

    private Location readLocation(String path) {
        ConfigurationSection section = config.getConfigurationSection(path);
        // Returns null when the section is absent or no loaded world has the stored name, so
        // callers must handle null.
        World world = section == null ? null : Bukkit.getWorld(section.getString("mundo", ""));
        if (world == null) {
            return null;
        }
        // Missing coordinates read as 0.0; yaw and pitch are stored as doubles and narrowed back
        // to float.
        return new Location(world, section.getDouble("x"), section.getDouble("y"), section.getDouble("z"),
                (float) section.getDouble("yaw"), (float) section.getDouble("pitch"));
    }

    private void writeLocation(String path, Location location) {
        // The location must have a world. The first five keys are set in memory, and the pitch
        // goes through set, which saves the whole file once.
        config.set(path + ".mundo", location.getWorld().getName());
        config.set(path + ".x", location.getX());
        config.set(path + ".y", location.getY());
        config.set(path + ".z", location.getZ());
        config.set(path + ".yaw", (double) location.getYaw());
        set(path + ".pitch", (double) location.getPitch());
    }

    private void set(String path, Object value) {
        // The value is set before saving, so if the save fails the getters still return the new
        // value and only the file on disk keeps the old one.
        config.set(path, value);
        try {
            config.save(configFile);
        } catch (IOException exception) {
            plugin.getLogger().warning("Nao foi possivel salvar config.yml: " + exception.getMessage());
        }
    }
}
