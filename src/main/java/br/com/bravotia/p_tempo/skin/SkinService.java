/*
 * Builds player-head items carrying skins and fetches skin textures over HTTP. Results are kept in
 * a cache bounded by size and age, keyed by lowercase player name. createPlayerHead sets a base
 * profile, applies a cached skin URL if one exists, and otherwise starts a background fetch; the
 * head it already returned is not updated, so only later heads benefit. fetchTextureAsync chains
 * two requests: a profile lookup by name that yields an id, then a session lookup by that id whose
 * first property holds Base64 JSON with the skin URL. A concurrent set of in-flight names blocks
 * duplicate fetches, and any failure resolves to an empty Optional.
 */
package br.com.bravotia.p_tempo.skin;

import br.com.bravotia.p_tempo.P_Tempo;
import br.com.bravotia.p_tempo.util.BoundedExpiringCache;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

public final class SkinService {

    private final P_Tempo plugin;
    private final HttpClient client;
    /**
     * Entries expire after the configured minutes converted to milliseconds; for example, 30
     * minutes gives 1,800,000 ms.
     */
    private final BoundedExpiringCache<String, SkinTexture> cache;
    /**
     * Concurrent set because names are removed from whichever thread completes the fetch future.
     */
    private final Set<String> loading = ConcurrentHashMap.newKeySet();

    public SkinService(P_Tempo plugin) {
        this.plugin = plugin;
        this.cache = new BoundedExpiringCache<>(plugin.getSettings().getSkinCacheMaximumEntries(), plugin.getSettings().getSkinCacheMinutes() * 60_000L);
        // The same timeout setting bounds both the connection here and each individual request
        // below.
        this.client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(plugin.getSettings().getSkinRequestTimeoutSeconds()))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    public ItemStack createPlayerHead(UUID uuid, String name) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        if (meta == null) {
            return head;
        }

        // A null or blank name falls back to the configured default skin name. That name then
        // serves as the profile name, the cache key and the fetch target.
        String safeName = name == null || name.isBlank() ? this.plugin.getSettings().getDefaultHeadSkinName() : name;
        PlayerProfile baseProfile = Bukkit.createProfile(uuid, truncateName(safeName));
        meta.setOwnerProfile(baseProfile);

        Optional<SkinTexture> cached = getCachedTexture(safeName);
        if (cached.isPresent()) {
            applySkinUrl(meta, uuid, safeName, cached.get().skinUrl());
        }

        head.setItemMeta(meta);

        // Fetches only on a cache miss and when fetching is enabled in settings.
        if (this.plugin.getSettings().isSkinFetchEnabled() && cached.isEmpty()) {
            fetchTextureAsync(safeName);
        }

        return head;
    }

    public ItemStack createHeadFromUrl(String skinUrl) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        if (meta == null || skinUrl == null || skinUrl.isBlank()) {
            return head;
        }

        // A random UUID gives each custom head its own profile.
        applySkinUrl(meta, UUID.randomUUID(), "CustomHead", skinUrl);
        head.setItemMeta(meta);
        return head;
    }

    /**
     * Failures such as a malformed URL are logged at fine level only, and the meta keeps whatever
     * owner profile it already had.
     */
    private void applySkinUrl(SkullMeta meta, UUID uuid, String name, String skinUrl) {
        try {
            PlayerProfile profile = Bukkit.createProfile(uuid, truncateName(name));
            PlayerTextures textures = profile.getTextures();
            textures.setSkin(URI.create(skinUrl).toURL());
            profile.setTextures(textures);
            meta.setOwnerProfile(profile);
        } catch (Exception exception) {
            this.plugin.getLogger().fine("Falha ao aplicar skin por URL: " + exception.getMessage());
        }
    }

    public CompletableFuture<Optional<SkinTexture>> fetchTextureAsync(String playerName) {
        if (playerName == null || playerName.isBlank()) {
            return CompletableFuture.completedFuture(Optional.empty());
        }

        String key = playerName.toLowerCase(Locale.ROOT);
        Optional<SkinTexture> cached = getCachedTexture(playerName);
        if (cached.isPresent()) {
            return CompletableFuture.completedFuture(cached);
        }

        // add returns false while another fetch for this name is running. This caller gets an
        // empty result rather than joining that fetch.
        if (!this.loading.add(key)) {
            return CompletableFuture.completedFuture(Optional.empty());
        }

        Duration timeout = Duration.ofSeconds(this.plugin.getSettings().getSkinRequestTimeoutSeconds());
        // The URL-encoded name is appended directly to the configured profile URL, so that setting
        // must end exactly where the name belongs.
        HttpRequest profileRequest = HttpRequest.newBuilder(URI.create(this.plugin.getSettings().getSkinProfileUrl()
                        + URLEncoder.encode(playerName, StandardCharsets.UTF_8)))
                .timeout(timeout)
                .header("User-Agent", "P_Tempo/1.3")
                .GET()
                .build();

        return this.client.sendAsync(profileRequest, HttpResponse.BodyHandlers.ofString())
                .thenCompose(profileResponse -> {
                    // A non-200 answer, such as for an unknown name, ends with empty and skips the
                    // session request.
                    if (profileResponse.statusCode() != 200) {
                        return CompletableFuture.completedFuture(Optional.<SkinTexture>empty());
                    }

                    JsonObject profileJson = JsonParser.parseString(profileResponse.body()).getAsJsonObject();
                    if (!profileJson.has("id")) {
                        return CompletableFuture.completedFuture(Optional.<SkinTexture>empty());
                    }

                    String id = profileJson.get("id").getAsString();
                    // The id is appended to the configured session URL, with a query asking for
                    // the signed form of the properties.
                    HttpRequest sessionRequest = HttpRequest.newBuilder(URI.create(this.plugin.getSettings().getSkinSessionUrl() + id + "?unsigned=false"))
                            .timeout(timeout)
                            .header("User-Agent", "P_Tempo/1.3")
                            .GET()
                            .build();

                    return this.client.sendAsync(sessionRequest, HttpResponse.BodyHandlers.ofString())
                            .thenApply(sessionResponse -> parseSession(sessionResponse, key));
                })
                .exceptionally(ignored -> Optional.empty())
                .whenComplete((result, throwable) -> this.loading.remove(key));
    }

    /**
     * Reads the first property, decodes its Base64 value as UTF-8 JSON, and takes
     * textures.SKIN.url from it. The signature becomes an empty string when absent. Only this
     * successful path writes to the cache; parse errors propagate to the exceptionally handler.
     */
    private Optional<SkinTexture> parseSession(HttpResponse<String> response, String key) {
        if (response.statusCode() != 200) {
            return Optional.empty();
        }

        JsonObject sessionJson = JsonParser.parseString(response.body()).getAsJsonObject();
        if (!sessionJson.has("properties") || sessionJson.getAsJsonArray("properties").size() == 0) {
            return Optional.empty();
        }

        JsonObject property = sessionJson.getAsJsonArray("properties").get(0).getAsJsonObject();
        String value = property.get("value").getAsString();
        String signature = property.has("signature") ? property.get("signature").getAsString() : "";

        String decoded = new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
        JsonObject decodedJson = JsonParser.parseString(decoded).getAsJsonObject();
        String skinUrl = decodedJson.getAsJsonObject("textures").getAsJsonObject("SKIN").get("url").getAsString();
        SkinTexture texture = new SkinTexture(skinUrl, value, signature);
        this.cache.put(key, texture);
        return Optional.of(texture);
    }

    /**
     * Lowercasing makes "Steve" and "steve" share one cache entry.
     */
    private Optional<SkinTexture> getCachedTexture(String playerName) {
        if (playerName == null) {
            return Optional.empty();
        }
        String key = playerName.toLowerCase(Locale.ROOT);
        SkinTexture cached = this.cache.get(key);
        return Optional.ofNullable(cached);
    }

    /**
     * Null or blank names become "CustomHead". Names longer than 16 characters keep only their
     * first 16; for example, a 20-character name loses its last 4.
     */
    private static String truncateName(String name) {
        String safe = name == null || name.isBlank() ? "CustomHead" : name;
        return safe.length() <= 16 ? safe : safe.substring(0, 16);
    }

    /**
     * Skin URL plus the raw Base64 property value and its signature, which is empty when the
     * response had none.
     */
    public record SkinTexture(String skinUrl, String value, String signature) {}
}
