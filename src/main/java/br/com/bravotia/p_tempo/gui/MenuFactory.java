/*
 * Builds the plugin's three chest menus (a profile menu, a paged reward list and a ranking) and
 * redraws an open one in place. Each create method makes a MenuHolder with the menu type, page,
 * filter and hide-collected flag, creates the Bukkit inventory with that holder, and passes both
 * to a render method. The create variants without a page start at page 0 and take the filter and
 * hide flag stored on the player's data. Each render method writes the fill, then configured
 * items, then its dynamic items, so later writes win on shared slots, and records click actions on
 * the holder by slot. refreshOpenMenu reruns the same render into a scratch inventory and copies
 * back only what differs.
 */
package br.com.bravotia.p_tempo.gui;

import br.com.bravotia.p_tempo.P_Tempo;
import br.com.bravotia.p_tempo.config.Settings;
import br.com.bravotia.p_tempo.model.PlayerData;
import br.com.bravotia.p_tempo.model.Reward;
import br.com.bravotia.p_tempo.model.TopEntry;
import br.com.bravotia.p_tempo.util.ItemBuilder;
import br.com.bravotia.p_tempo.util.TimeFormatter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class MenuFactory {

    private final P_Tempo plugin;

    public MenuFactory(P_Tempo plugin) {
        this.plugin = plugin;
    }

    public Inventory createMain(Player player) {
        PlayerData data = plugin.getPlayerTimeManager().getOrLoad(player);
        return createMain(player, 0, data.getRewardFilter(), data.isHideCollectedRewards());
    }

    /**
     * The page, filter and hide flag are only carried on the holder here; the main menu uses the
     * filter and flag for the profile placeholders and ignores the page.
     */
    public Inventory createMain(Player player, int page, RewardViewFilter filter, boolean hideCollected) {
        PlayerData data = plugin.getPlayerTimeManager().getOrLoad(player);
        Settings s = plugin.getSettings();
        MenuHolder holder = new MenuHolder(MenuType.MAIN, player.getUniqueId(), page, filter, hideCollected);
        Inventory inv = Bukkit.createInventory(holder, s.menuSize("menus.main", 54), s.menuTitle("menus.main", "&8Menu de Tempo"));
        renderMain(player, data, inv, holder);
        return inv;
    }

    public Inventory createRewards(Player player) {
        PlayerData data = plugin.getPlayerTimeManager().getOrLoad(player);
        return createRewards(player, 0, data.getRewardFilter(), data.isHideCollectedRewards());
    }

    public Inventory createRewards(Player player, int page, RewardViewFilter filter, boolean hideCollected) {
        PlayerData data = plugin.getPlayerTimeManager().getOrLoad(player);
        Settings s = plugin.getSettings();
        MenuHolder holder = new MenuHolder(MenuType.REWARDS, player.getUniqueId(), page, filter, hideCollected);
        Inventory inv = Bukkit.createInventory(holder, s.menuSize("menus.rewards", 54), s.menuTitle("menus.rewards", "&8Recompensas"));
        renderRewards(data, inv, holder);
        return inv;
    }

    public Inventory createTop(Player player) {
        PlayerData data = plugin.getPlayerTimeManager().getOrLoad(player);
        return createTop(player, 0, data.getRewardFilter(), data.isHideCollectedRewards());
    }

    /**
     * Loads no player data, because renderTop draws the same ranking whatever the viewer; page,
     * filter and flag only travel on the holder so a later refresh can rebuild it.
     */
    public Inventory createTop(Player player, int page, RewardViewFilter filter, boolean hideCollected) {
        Settings s = plugin.getSettings();
        MenuHolder holder = new MenuHolder(MenuType.TOP, player.getUniqueId(), page, filter, hideCollected);
        Inventory inv = Bukkit.createInventory(holder, s.menuSize("menus.top", 54), s.menuTitle("menus.top", "&8Top 10 Tempo"));
        renderTop(inv, holder);
        return inv;
    }

    /**
     * Keeps the live holder object attached to the open inventory, so whatever looks up the holder
     * afterwards still finds the same instance with fresh actions.
     */
    public void refreshOpenMenu(Player player, Inventory inv, MenuHolder holder) {
        // Render into a scratch inventory, then copy only the slots that changed
        MenuHolder rendered = new MenuHolder(holder.getType(), holder.getViewer(), holder.getPage(), holder.getFilter(), holder.isHideCollected());
        // A fresh holder collects the actions registered during this render, so the live holder's
        // old map is not mixed with new entries; the title is copied from the open view.
        Inventory temp = Bukkit.createInventory(rendered, inv.getSize(), player.getOpenInventory().getTitle());
        PlayerData data = plugin.getPlayerTimeManager().getOrLoad(player);

        switch (holder.getType()) {
            case MAIN -> renderMain(player, data, temp, rendered);
            case REWARDS -> renderRewards(data, temp, rendered);
            case TOP -> renderTop(temp, rendered);
        }

        // Writing only slots whose items differ leaves unchanged slots untouched; a slot that is
        // empty in the new render gets null and is cleared.
        for (int slot = 0; slot < inv.getSize(); slot++) {
            ItemStack current = inv.getItem(slot);
            ItemStack update = temp.getItem(slot);
            if (!Objects.equals(current, update)) {
                inv.setItem(slot, update);
            }
        }

        // Replaces the whole action map, so a slot that lost its action drops it: a reward
        // collected since the last render no longer answers with its collect action.
        holder.copyActionsFrom(rendered);
    }

    private void renderMain(Player player, PlayerData data, Inventory inv, MenuHolder holder) {
        applyFill(inv, "menus.main.fill");
        applyConfiguredItems(inv, holder, "menus.main.items");

        // The head always comes from the skin service whatever material is configured; only name,
        // lore and slot are read from this config.
        Settings.MaterialConfig profileCfg = plugin.getSettings().getMaterialConfig("menus.main.profile", "PLAYER_HEAD");
        ItemStack head = plugin.getSkinService().createPlayerHead(player.getUniqueId(), player.getName());
        ItemMeta meta = head.getItemMeta();
        // Name and lore are set only when the head has meta; otherwise the bare head is placed.
        if (meta != null) {
            meta.setDisplayName(replaceProfile(profileCfg.name(), player, data, holder.getFilter(), holder.isHideCollected()));
            List<String> lore = new ArrayList<>();
            for (String line : profileCfg.lore()) {
                lore.add(replaceProfile(line, player, data, holder.getFilter(), holder.isHideCollected()));
            }
            meta.setLore(lore);
            head.setItemMeta(meta);
        }
        // A configured slot outside the inventory means the profile item is not placed at all.
        if (profileCfg.slot() >= 0 && profileCfg.slot() < inv.getSize()) {
            safeSet(inv, profileCfg.slot(), head);
        }
    }

    private void renderRewards(PlayerData data, Inventory inv, MenuHolder holder) {
        applyFill(inv, "menus.rewards.fill");
        applyConfiguredItems(inv, holder, "menus.rewards.items");

        // Slots listed in the config that fall outside this inventory size are expected to be
        // dropped by getValidSlots; an empty result falls back to three rows of seven inner slots.
        List<Integer> rewardSlots = plugin.getSettings().getValidSlots("menus.rewards.reward-slots", inv.getSize());
        if (rewardSlots.isEmpty()) {
            rewardSlots = List.of(10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34);
        }
        if (rewardSlots.isEmpty()) return;

        // One reading of total seconds is used for both filtering and item states, so a reward
        // cannot count as available in one and locked in the other within a single render.
        long current = plugin.getPlayerTimeManager().getCurrentTotalSeconds(data);
        List<Reward> rewards = getFilteredRewards(data, holder.getFilter(), holder.isHideCollected(), current);
        // Pages are zero-based. Example: 25 rewards over 21 slots gives ceil(25/21)=2 pages,
        // maxPage 1; with no rewards, ceil gives 0 and the max keeps maxPage at 0.
        int maxPage = Math.max(0, (int) Math.ceil((double) rewards.size() / rewardSlots.size()) - 1);
        // Clamps a stale page from the holder, such as one left over after the filter shrank the
        // list, into 0..maxPage.
        int page = Math.max(0, Math.min(holder.getPage(), maxPage));
        int start = page * rewardSlots.size();
        int end = Math.min(rewards.size(), start + rewardSlots.size());

        // Page 1 of the example runs i from 21 to 25 and fills rewardSlots 0 to 3; the remaining
        // slots keep whatever the fill or configured items placed there.
        for (int i = start; i < end; i++) {
            Reward reward = rewards.get(i);
            int slot = rewardSlots.get(i - start);
            safeSet(inv, slot, buildRewardItem(data, reward, holder, slot, current));
        }

        renderPaginationInfo(inv, holder, page, maxPage, rewards.size());
        renderFilterButton(inv, holder);
        renderToggleCollectedButton(inv, holder);
    }

    private void renderTop(Inventory inv, MenuHolder holder) {
        applyFill(inv, "menus.top.fill");
        applyConfiguredItems(inv, holder, "menus.top.items");

        List<Integer> topSlots = plugin.getSettings().getValidSlots("menus.top.top-slots", inv.getSize());
        if (topSlots.isEmpty()) {
            topSlots = List.of(10, 11, 12, 13, 14, 15, 16, 21, 22, 23);
        }
        // Asks for exactly as many entries as there are slots; any shortfall is drawn with the
        // empty-entry item, so every top slot is always written.
        List<TopEntry> entries = plugin.getTopCacheManager().getTop(topSlots.size());
        for (int i = 0; i < topSlots.size(); i++) {
            TopEntry entry = i < entries.size() ? entries.get(i) : null;
            safeSet(inv, topSlots.get(i), buildTopEntryItem(i + 1, entry));
        }
    }

    /**
     * The state is decided once here and drives the config branch, the placeholders and the click
     * action together.
     */
    private ItemStack buildRewardItem(PlayerData data, Reward reward, MenuHolder holder, int slot, long current) {
        boolean collected = data.isCollected(reward.id());
        // A reward counts as available only when the player's data is loaded, enough time is
        // played and it has not been collected; collected takes precedence over available, and
        // everything else is locked.
        boolean available = data.isLoaded() && current >= reward.requiredSeconds() && !collected;
        boolean locked = !available && !collected;
        String stateKey = collected ? "received" : available ? "available" : "locked";
        String base = "menus.rewards.reward-item-states." + stateKey;

        // Each state has its own name and lore under reward-item-states; a missing name falls back
        // to the reward's display name and an empty lore to the reward's own lore.
        String nameTemplate = plugin.getSettings().getMenuString(base + ".name", reward.displayName());
        List<String> loreTemplate = plugin.getSettings().getMenuStringList(base + ".lore");
        if (loreTemplate.isEmpty()) {
            loreTemplate = reward.lore();
        }
        // Clamped at zero: requiring 3600 s with 4000 s played gives missing 0, not -400.
        long missing = Math.max(0L, reward.requiredSeconds() - current);
        loreTemplate = expandRewardLore(loreTemplate, reward, collected, available, locked, missing);

        ItemStack item = new ItemBuilder(plugin, ItemBuilder.material(reward.material()))
                .headUrl(reward.headUrl())
                .name(replaceRewardPlaceholders(nameTemplate, reward, collected, available, locked, missing))
                .lore(loreTemplate)
                .modelData(reward.customModelData())
                .hideFlags()
                .build();

        // Only available rewards become clickable; collected and locked ones get no action, and
        // any action a configured item left on this slot stays in place.
        if (available) {
            holder.setAction(slot, "collect:" + reward.id());
        }
        return item;
    }

    /**
     * Page numbers shown are one-based: page 0 of maxPage 1 renders as 1 of 2.
     */
    private void renderPaginationInfo(Inventory inv, MenuHolder holder, int page, int maxPage, int totalRewards) {
        Settings.MaterialConfig prevCfg = plugin.getSettings().getMaterialConfig("menus.rewards.pagination.previous", "ARROW");
        Settings.MaterialConfig nextCfg = plugin.getSettings().getMaterialConfig("menus.rewards.pagination.next", "ARROW");
        Settings.MaterialConfig infoCfg = plugin.getSettings().getMaterialConfig("menus.rewards.pagination.info", "BOOK");

        // Previous and next arrows are always drawn when a slot is configured, but an action is
        // bound only when the move is possible, so clicking the previous arrow on the first page
        // or the next arrow on the last page records nothing.
        if (prevCfg.slot() >= 0) {
            safeSet(inv, prevCfg.slot(), new ItemBuilder(plugin, ItemBuilder.material(prevCfg.material()))
                    .name(replacePage(prevCfg.name(), page, maxPage, totalRewards))
                    .lore(replacePage(prevCfg.lore(), page, maxPage, totalRewards))
                    .modelData(prevCfg.customModelData())
                    .build());
            if (page > 0) holder.setAction(prevCfg.slot(), "page_prev");
        }
        if (nextCfg.slot() >= 0) {
            safeSet(inv, nextCfg.slot(), new ItemBuilder(plugin, ItemBuilder.material(nextCfg.material()))
                    .name(replacePage(nextCfg.name(), page, maxPage, totalRewards))
                    .lore(replacePage(nextCfg.lore(), page, maxPage, totalRewards))
                    .modelData(nextCfg.customModelData())
                    .build());
            if (page < maxPage) holder.setAction(nextCfg.slot(), "page_next");
        }
        if (infoCfg.slot() >= 0) {
            safeSet(inv, infoCfg.slot(), new ItemBuilder(plugin, ItemBuilder.material(infoCfg.material()))
                    .name(replacePage(infoCfg.name(), page, maxPage, totalRewards))
                    .lore(replacePage(infoCfg.lore(), page, maxPage, totalRewards))
                    .modelData(infoCfg.customModelData())
                    .build());
        }
    }

    /**
     * Always binds filter_next; cycling to the next filter happens wherever that action is
     * handled, and this method only shows the current filter's display name.
     */
    private void renderFilterButton(Inventory inv, MenuHolder holder) {
        Settings.MaterialConfig cfg = plugin.getSettings().getMaterialConfig("menus.rewards.filter-button", "HOPPER");
        if (cfg.slot() < 0) return;
        ItemStack item = new ItemBuilder(plugin, ItemBuilder.material(cfg.material()))
                .name(cfg.name().replace("{filter}", holder.getFilter().displayName()))
                .lore(replaceFilterLore(cfg.lore(), holder))
                .modelData(cfg.customModelData())
                .build();
        safeSet(inv, cfg.slot(), item);
        holder.setAction(cfg.slot(), "filter_next");
    }

    private void renderToggleCollectedButton(Inventory inv, MenuHolder holder) {
        Settings.MaterialConfig cfg = plugin.getSettings().getMaterialConfig("menus.rewards.toggle-collected-button", "CHEST_MINECART");
        if (cfg.slot() < 0) return;
        // The name and lore use different status wording: the name shows one of two phrases, the
        // lore ligado or desligado.
        String status = holder.isHideCollected() ? "Ocultando entregues" : "Mostrando entregues";
        ItemStack item = new ItemBuilder(plugin, ItemBuilder.material(cfg.material()))
                .name(cfg.name().replace("{toggle_status}", status))
                .lore(replaceToggleLore(cfg.lore(), holder))
                .modelData(cfg.customModelData())
                .build();
        safeSet(inv, cfg.slot(), item);
        holder.setAction(cfg.slot(), "toggle_collected");
    }

    /**
     * One built item is reused for every fill slot; slots outside the inventory are skipped.
     */
    private void applyFill(Inventory inv, String path) {
        Settings.FillConfig fill = plugin.getSettings().getFillConfig(path);
        ItemStack item = new ItemBuilder(plugin, ItemBuilder.material(fill.material()))
                .name(fill.name())
                .lore(fill.lore())
                .modelData(fill.customModelData())
                .build();
        for (int slot : fill.slots()) {
            if (slot >= 0 && slot < inv.getSize()) {
                safeSet(inv, slot, item);
            }
        }
    }

    /**
     * Each direct child key of the section is one item; STONE is the default material, and items
     * whose slot falls outside the inventory are skipped with their action.
     */
    private void applyConfiguredItems(Inventory inv, MenuHolder holder, String path) {
        ConfigurationSection section = plugin.getSettings().getSection(path);
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            String full = path + "." + key;
            Settings.MaterialConfig cfg = plugin.getSettings().getMaterialConfig(full, "STONE");
            if (cfg.slot() < 0 || cfg.slot() >= inv.getSize()) continue;

            ItemStack item = new ItemBuilder(plugin, ItemBuilder.material(cfg.material()))
                    .name(cfg.name())
                    .lore(cfg.lore())
                    .modelData(cfg.customModelData())
                    .build();
            safeSet(inv, cfg.slot(), item);

            // A blank or missing action leaves the slot without a click action.
            String action = plugin.getSettings().getMenus().getString(full + ".action", "");
            if (!action.isBlank()) holder.setAction(cfg.slot(), action);
        }
    }

    private List<Reward> getFilteredRewards(PlayerData data,
                                           RewardViewFilter filter,
                                           boolean hideCollected,
                                           long currentSeconds) {
        // Copies the manager's list before sorting, then orders rewards from shortest to longest
        // required time.
        List<Reward> rewards = new ArrayList<>(plugin.getRewardManager().all());
        rewards.sort(Comparator.comparingLong(Reward::requiredSeconds));

        return rewards.stream().filter(reward -> {
            boolean collected = data.isCollected(reward.id());
            // Unlike buildRewardItem this check ignores whether the data is loaded, so the
            // AVAILABLE filter can list a reward that renders as locked.
            boolean available = currentSeconds >= reward.requiredSeconds();
            boolean locked = !available && !collected;

            // The hide flag is applied before the filter, so COLLECTED with hiding switched on
            // always yields an empty list.
            if (hideCollected && collected) return false;

            return switch (filter) {
                case ALL -> true;
                case AVAILABLE -> !collected && available;
                case COLLECTED -> collected;
                case LOCKED -> locked;
            };
        }).toList();
    }

    private String replaceProfile(String text, Player player, PlayerData data, RewardViewFilter filter, boolean hideCollected) {
        return plugin.getPlaceholderFormatter().applyProfilePlaceholders(text, player, data, filter, hideCollected);
    }

    /**
     * Substitution runs before Settings.color, so colour codes inside reward names or commands are
     * processed along with the template.
     */
    private String replaceRewardPlaceholders(String text, Reward reward, boolean collected, boolean available, boolean locked, long missing) {
        String commands = reward.commands().isEmpty() ? "Nenhum" : String.join(", ", reward.commands());
        String status = collected ? "Entregue" : available ? "Pronta para coletar" : "Aguardando";

        return plugin.getSettings().color(text
                .replace("{reward_id}", reward.id())
                .replace("{reward_name}", reward.displayName())
                .replace("{reward_time}", TimeFormatter.format(reward.requiredSeconds()))
                .replace("{reward_time_full}", TimeFormatter.full(reward.requiredSeconds()))
                .replace("{remaining}", TimeFormatter.format(missing))
                .replace("{status}", status)
                .replace("{commands}", commands)
                .replace("{collected}", collected ? "sim" : "nao")
                .replace("{available}", available ? "sim" : "nao")
                .replace("{locked}", locked ? "sim" : "nao")
        );
    }

    /**
     * A line without {reward_lore} is kept as one line; a line with it is repeated once per line
     * of the reward's lore. Example: template "&7{reward_lore}" with lore A and B gives two lines;
     * with no reward lore the line is dropped.
     */
    private List<String> expandRewardLore(List<String> template,
                                         Reward reward,
                                         boolean collected,
                                         boolean available,
                                         boolean locked,
                                         long missing) {
        List<String> out = new ArrayList<>();
        for (String line : template) {
            if (!line.contains("{reward_lore}")) {
                out.add(replaceRewardPlaceholders(line, reward, collected, available, locked, missing));
                continue;
            }
            if (reward.lore().isEmpty()) continue;
            for (String rewardLine : reward.lore()) {
                out.add(replaceRewardPlaceholders(line.replace("{reward_lore}", rewardLine), reward, collected, available, locked, missing));
            }
        }
        return out;
    }

    private List<String> replacePage(List<String> lines, int page, int maxPage, int totalRewards) {
        List<String> out = new ArrayList<>();
        for (String line : lines) out.add(replacePage(line, page, maxPage, totalRewards));
        return out;
    }

    /**
     * Converts the zero-based page and maxPage to one-based text for display.
     */
    private String replacePage(String text, int page, int maxPage, int totalRewards) {
        return plugin.getSettings().color(text
                .replace("{page}", String.valueOf(page + 1))
                .replace("{max_page}", String.valueOf(maxPage + 1))
                .replace("{total_rewards}", String.valueOf(totalRewards))
        );
    }

    private List<String> replaceFilterLore(List<String> template, MenuHolder holder) {
        List<String> out = new ArrayList<>();
        for (String line : template) {
            out.add(plugin.getSettings().color(line.replace("{filter}", holder.getFilter().displayName())));
        }
        return out;
    }

    private List<String> replaceToggleLore(List<String> template, MenuHolder holder) {
        List<String> out = new ArrayList<>();
        String status = holder.isHideCollected() ? "ligado" : "desligado";
        for (String line : template) {
            out.add(plugin.getSettings().color(line.replace("{toggle_status}", status)));
        }
        return out;
    }

    /**
     * Every write goes through this bounds check, so out-of-range config slots are ignored instead
     * of being passed to setItem.
     */
    private void safeSet(Inventory inv, int slot, ItemStack item) {
        if (slot >= 0 && slot < inv.getSize()) inv.setItem(slot, item);
    }

    private ItemStack buildTopEntryItem(int position, TopEntry entry) {
        boolean empty = entry == null;
        String path = empty ? "menus.top.empty-entry" : "menus.top.entry";
        Settings.MaterialConfig cfg = plugin.getSettings().getMaterialConfig(path, empty ? "BARRIER" : "PLAYER_HEAD");

        ItemStack item;
        // A skin head is used only for a real entry whose configured material is PLAYER_HEAD; the
        // empty entry and other materials are built from the config instead.
        if (!empty && "PLAYER_HEAD".equalsIgnoreCase(cfg.material())) {
            item = plugin.getSkinService().createPlayerHead(entry.uuid(), entry.name());
        } else {
            item = new ItemBuilder(plugin, ItemBuilder.material(cfg.material()))
                    .modelData(cfg.customModelData())
                    .build();
        }

        // Name and lore are applied through the meta for both branches, so a skin head and a built
        // item receive the same top placeholders.
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(plugin.getPlaceholderFormatter().applyTopPlaceholders(cfg.name(), position, entry));
            meta.setLore(plugin.getPlaceholderFormatter().applyTopPlaceholders(cfg.lore(), position, entry));
            item.setItemMeta(meta);
        }
        return item;
    }
}
