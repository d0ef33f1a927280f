/*
 * Handles the /ptempo command and its tab completion. With no arguments a player opens the main
 * menu; otherwise the first argument, lowercased with Locale.ROOT, picks a handler, and every
 * handler except top checks ptempo.admin first. Handlers check argument counts, reply through
 * settings.message with a key and default text, then delegate to the plugin's settings, managers
 * and hooks; time and reward changes report back through callbacks. Tab completion mirrors the
 * same subcommand tree and hides admin branches from senders without the permission.
 */
package br.com.bravotia.p_tempo.command;

import br.com.bravotia.p_tempo.P_Tempo;
import br.com.bravotia.p_tempo.manager.TimeOperationResult;
import br.com.bravotia.p_tempo.model.TopEntry;
import br.com.bravotia.p_tempo.util.TimeFormatter;
import br.com.bravotia.p_tempo.util.TimeParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class TempoCommand implements CommandExecutor, TabCompleter {
    private final P_Tempo plugin;

    public TempoCommand(P_Tempo plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            // A console sender gets the player-only message here and no menu.
            Player player = requirePlayer(sender);
            if (player != null) player.openInventory(plugin.getMenuFactory().createMain(player));
            return true;
        }

        // Lowercasing with Locale.ROOT makes subcommands case-insensitive regardless of the
        // server's default locale, so "TOP" and "top" both reach handleTop.
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "reload" -> handleReload(sender);
            case "top" -> handleTop(sender);
            case "open" -> handleOpen(sender, args);
            case "holograma" -> handleHologram(sender, args);
            case "npc" -> handleNpc(sender, args);
            case "tempo" -> handleTime(sender, args);
            case "recompensa" -> handleReward(sender, args);
            default -> { sender.sendMessage(
                plugin.getSettings().message("comandos.desconhecido", "&cSubcomando desconhecido. Use /ptempo.")
            ); yield true; }
        };
    }

    private boolean handleReload(CommandSender sender) {
        if (!ensureAdmin(sender)) return true;
        sender.sendMessage(
            plugin.getSettings().message("comandos.reload-iniciando", "&eValidando e recarregando o P_Tempo...")
        );
        // The reply is scheduled with runTask so that the message is sent from the main server
        // thread, whatever thread completes the reload future.
        plugin.reloadPlugin()
            .thenAccept(result -> Bukkit.getScheduler().runTask(plugin, () -> sender.sendMessage(
                plugin.getSettings().color(result.success()
                    ? "&a" + result.message()
                    : "&cReload cancelado: " + result.message())
            )));
        return true;
    }

    private boolean handleTop(CommandSender sender) {
        sender.sendMessage(plugin.getSettings().message("comandos.top-header", "&eTop jogadores por tempo:"));
        // No permission check here: top is the one subcommand open to every sender.
        List<TopEntry> entries = plugin.getTopCacheManager().getTop(10);
        // An empty list is treated as a ranking that is still loading; a refresh is started so a
        // later /ptempo top can show data, but this call only shows the empty message.
        if (entries.isEmpty()) {
            sender.sendMessage(
                plugin.getSettings().message("comandos.top-vazio", "&7O ranking ainda esta sendo carregado.")
            );
            plugin.getTopCacheManager().refresh();
            return true;
        }

        for (int i = 0; i < entries.size(); i++) {
            TopEntry entry = entries.get(i);
            // Positions are one-based: the first entry shows as #1.
            sender.sendMessage(plugin.getSettings().color(
                "&f#" + (i + 1) + " &7- &a" + entry.name() + " &7(" + TimeFormatter.full(entry.totalSeconds()) + ")"
            ));
        }
        return true;
    }

    private boolean handleOpen(CommandSender sender, String[] args) {
        if (!ensureAdmin(sender)) return true;
        if (args.length < 2) {
            sender.sendMessage(
                plugin.getSettings().message("comandos.open-usage", "&cUse /ptempo open <jogador>.")
            );
            return true;
        }
        // Only online players can be targeted, and the name must match exactly, so a partial name
        // is rejected as offline.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            sender.sendMessage(plugin.getSettings().message("comandos.jogador-offline", "&cO jogador precisa estar online."));
            return true;
        }
        // The menu is built for the target, not the sender, so it shows the target's own data.
        target.openInventory(plugin.getMenuFactory().createMain(target));
        sender.sendMessage(plugin.getSettings().color("&aMenu aberto para &f" + target.getName() + "&a."));
        return true;
    }

    private boolean handleHologram(CommandSender sender, String[] args) {
        if (!ensureAdmin(sender)) return true;
        if (args.length < 2) return hologramUsage(sender);

        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "set" -> {
                // set takes the position from the sender, so it needs a player; update works from
                // the console.
                Player player = requirePlayer(sender);
                if (player == null) return true;
                // The location is stored before the top cache and the configured hologram are
                // refreshed, so the refresh runs against the new position.
                plugin.getSettings().setHologramLocation(player.getLocation());
                plugin.getTopCacheManager().refresh();
                plugin.getDecentHologramsHook().refreshConfiguredHologram();
                sender.sendMessage(
                    plugin.getSettings().message("comandos.holograma-set", "&aLocalizacao do holograma salva e atualizada.")
                );
            }
            case "update" -> {
                plugin.getTopCacheManager().refresh();
                plugin.getDecentHologramsHook().refreshConfiguredHologram();
                sender.sendMessage(
                    plugin.getSettings().message("comandos.holograma-update", "&aHolograma atualizado.")
                );
            }
            default -> { return hologramUsage(sender); }
        }
        return true;
    }

    private boolean handleNpc(CommandSender sender, String[] args) {
        if (!ensureAdmin(sender)) return true;
        if (args.length < 2) return npcUsage(sender);

        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "set" -> {
                Player player = requirePlayer(sender);
                if (player == null) return true;
                // Checked before touching settings, so a missing Citizens leaves the NPC
                // configuration unchanged.
                if (!plugin.getCitizensHook().isAvailable()) {
                    sender.sendMessage(
                        plugin.getSettings().message("comandos.citizens-ausente", "&cCitizens nao esta instalado ou ativado.")
                    );
                    return true;
                }
                // Enabling and location are saved before refreshConfiguredNpc, whose boolean
                // decides the reply; on failure both settings stay saved.
                plugin.getSettings().setCitizensEnabled(true);
                plugin.getSettings().setCitizensNpcLocation(player.getLocation());
                boolean success = plugin.getCitizensHook().refreshConfiguredNpc();
                sender.sendMessage(plugin.getSettings().color(success
                    ? "&aNPC criado/movido e fixado nesta localizacao."
                    : "&cNao foi possivel criar o NPC. Veja o console."));
            }
            // update and remove do not check isAvailable here and rely on the hook's boolean
            // result.
            case "update" -> sender.sendMessage(plugin.getSettings().color(
                plugin.getCitizensHook().refreshConfiguredNpc()
                    ? "&aNPC atualizado."
                    : "&cNPC nao atualizado. Verifique Citizens e a configuracao."
            ));
            case "remove" -> sender.sendMessage(plugin.getSettings().color(
                plugin.getCitizensHook().removeConfiguredNpc()
                    ? "&aNPC removido."
                    : "&cNao foi possivel remover o NPC."
            ));
            default -> { return npcUsage(sender); }
        }
        return true;
    }

    private boolean handleTime(CommandSender sender, String[] args) {
        if (!ensureAdmin(sender)) return true;
        if (args.length < 3) return timeUsage(sender);

        String action = args[1].toLowerCase(Locale.ROOT);
        // The target is looked up before the action is validated, so "/ptempo tempo foo Steve"
        // with an unknown Steve reports an unknown player, and with a known Steve shows usage.
        OfflinePlayer target = findKnownPlayer(args[2]);
        if (target == null) {
            sender.sendMessage(plugin.getSettings().message(
                "comandos.jogador-nao-encontrado",
                "&cJogador desconhecido. Confira o nome; nenhum registro foi criado."
            ));
            return true;
        }

        // Falls back to the typed name when the offline player has no stored name.
        String name = target.getName() == null ? args[2] : target.getName();
        if (action.equals("reset")) {
            // reset needs only three arguments and is done as a set to zero.
            plugin.getPlayerTimeManager().setTotalSeconds(target, 0L, result -> sendTimeResult(sender, name, "resetado", result));
            return true;
        }

        // add, set and remove need a fourth argument with the amount of time.
        if ((!action.equals("add") && !action.equals("set") && !action.equals("remove")) || args.length < 4) {
            return timeUsage(sender);
        }

        // A negative parse result marks invalid input; zero is not rejected here, so "set" with a
        // zero amount acts like reset.
        long seconds = TimeParser.parseToSeconds(args[3]);
        if (seconds < 0) {
            sender.sendMessage(plugin.getSettings().message("comandos.tempo-invalid", "&cTempo invalido. Use 30m, 1h30m, 2d ou 45s."));
            return true;
        }

        switch (action) {
            case "add" -> plugin.getPlayerTimeManager().addSeconds(target, seconds,
                result -> sendTimeResult(sender, name, "adicionado", result));
            case "set" -> plugin.getPlayerTimeManager().setTotalSeconds(target, seconds,
                result -> sendTimeResult(sender, name, "definido", result));
            case "remove" -> plugin.getPlayerTimeManager().removeSeconds(target, seconds,
                result -> sendTimeResult(sender, name, "removido", result));
            // Unreachable, since action was already restricted to add, set or remove.
            default -> {}
        }
        return true;
    }

    private boolean handleReward(CommandSender sender, String[] args) {
        if (!ensureAdmin(sender)) return true;
        // Every reward action needs at least recompensa, action, player and id; resolve also needs
        // a fifth argument.
        if (args.length < 4) return rewardUsage(sender);

        String action = args[1].toLowerCase(Locale.ROOT);
        OfflinePlayer target = findKnownPlayer(args[2]);
        if (target == null) {
            sender.sendMessage(
                plugin.getSettings().message("comandos.jogador-nao-encontrado", "&cJogador desconhecido.")
            );
            return true;
        }

        String rewardId = args[3];
        switch (action) {
            // reset passes the id through unchanged, including "all", which tab completion offers
            // only for reset.
            case "reset" -> plugin.getPlayerTimeManager().resetReward(target, rewardId, success ->
                sender.sendMessage(plugin.getSettings().color(success
                    ? "&aEstado da recompensa resetado para " + playerName(target, args[2]) + "."
                    : "&cFalha ao resetar a recompensa no banco.")));
            case "status" -> {
                // status and resolve refuse the id "all", in any case, and show usage instead.
                if (rewardId.equalsIgnoreCase("all")) return rewardUsage(sender);
                plugin.getPlayerTimeManager().getRewardDelivery(target, rewardId, record -> {
                    // A null record means no delivery has been recorded for this player and
                    // reward.
                    if (record == null) {
                        sender.sendMessage(plugin.getSettings().color(
                            "&7Nenhum registro de entrega para &f" + playerName(target, args[2])
                                + "&7 / &f" + rewardId + "&7."
                        ));
                        return;
                    }
                    sender.sendMessage(plugin.getSettings().color(
                        "&eEntrega &f" + rewardId + " &7de &f" + playerName(target, args[2])
                    ));
                    sender.sendMessage(plugin.getSettings().color(
                        "&7Status: &f" + record.status()
                            + " &8| &7Proximo comando: &f" + record.nextCommandIndex()
                    ));
                    // The detail line is shown only when the error message is non-null and not
                    // blank.
                    if (record.errorMessage() != null && !record.errorMessage().isBlank()) {
                        sender.sendMessage(plugin.getSettings().color(
                            "&7Detalhe: &f" + record.errorMessage()
                        ));
                    }
                });
            }
            case "resolve" -> {
                if (rewardId.equalsIgnoreCase("all") || args.length < 5) return rewardUsage(sender);
                String resolution = args[4].toLowerCase(Locale.ROOT);
                // Only delivered, retry and reset are accepted as resolutions.
                if (!resolution.equals("delivered") && !resolution.equals("retry")
                    && !resolution.equals("reset")) return rewardUsage(sender);
                // retry is blocked once the reward is no longer known to the reward manager;
                // delivered and reset are still allowed, as the message says.
                if (resolution.equals("retry") && !plugin.getRewardManager().contains(rewardId)) {
                    sender.sendMessage(plugin.getSettings().color(
                        "&cNao e possivel repetir: a recompensa nao existe mais no recompensas.yml. "
                            + "Use delivered ou reset."
                    ));
                    return true;
                }
                plugin.getPlayerTimeManager().resolveReward(
                    target, rewardId, resolution,
                    success -> sender.sendMessage(plugin.getSettings().color(success
                        ? "&aEntrega " + rewardId + " resolvida como &f" + resolution
                            + "&a para &f" + playerName(target, args[2]) + "&a."
                        : "&cNao foi possivel resolver essa entrega. "
                            + "Consulte /ptempo recompensa status.")));
            }
            default -> { return rewardUsage(sender); }
        }
        return true;
    }

    private String playerName(OfflinePlayer player, String fallback) {
        return player.getName() == null ? fallback : player.getName();
    }

    private boolean rewardUsage(CommandSender sender) {
        sender.sendMessage(plugin.getSettings().message(
            "comandos.recompensa-usage",
            "&cUse /ptempo recompensa <reset|status|resolve> <jogador> <id|all> [delivered|retry|reset]."
        ));
        return true;
    }

    /**
     * On success the top cache is refreshed before the total is reported; a failure skips the
     * refresh and shows result.error().
     */
    private void sendTimeResult(CommandSender sender, String name, String action, TimeOperationResult result) {
        if (!result.success()) {
            sender.sendMessage(plugin.getSettings().color("&cOperacao nao concluida: " + result.error()));
            return;
        }
        plugin.getTopCacheManager().refresh();
        sender.sendMessage(plugin.getSettings().color(
            "&aTempo " + action + " para &f" + name + "&a. Total: &f" + TimeFormatter.full(result.totalSeconds())
        ));
    }

    /**
     * An online exact match wins; otherwise the offline player is accepted only if
     * hasPlayedBefore, so a mistyped name is rejected instead of being treated as a new player.
     */
    private OfflinePlayer findKnownPlayer(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online;
        OfflinePlayer target = Bukkit.getOfflinePlayer(name);
        return target.hasPlayedBefore() ? target : null;
    }

    /**
     * Returns false after sending the no-permission message; callers then return true so the
     * command still counts as handled.
     */
    private boolean ensureAdmin(CommandSender sender) {
        if (sender.hasPermission("ptempo.admin")) return true;
        sender.sendMessage(plugin.getSettings().message("comandos.sem-permissao", "&cSem permissao."));
        return false;
    }

    /**
     * Returns null after telling a non-player sender the command is player-only; callers must stop
     * on null.
     */
    private Player requirePlayer(CommandSender sender) {
        if (sender instanceof Player player) return player;
        sender.sendMessage(
            plugin.getSettings().message("comandos.apenas-jogador", "&cApenas jogadores podem usar esse comando.")
        );
        return null;
    }

    private boolean hologramUsage(CommandSender sender) {
        sender.sendMessage(plugin.getSettings().message("comandos.holograma-usage", "&cUse /ptempo holograma <set|update>."));
        return true;
    }

    private boolean npcUsage(CommandSender sender) {
        sender.sendMessage(plugin.getSettings().message("comandos.npc-usage", "&cUse /ptempo npc <set|update|remove>."));
        return true;
    }

    private boolean timeUsage(CommandSender sender) {
        sender.sendMessage(plugin.getSettings().message(
            "comandos.tempo-usage",
            "&cUse /ptempo tempo <add|set|remove|reset> <jogador> [tempo]."
        ));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The first argument offers top to everyone and the admin subcommands only with
        // ptempo.admin.
        if (args.length == 1) {
            List<String> roots = new ArrayList<>();
            roots.add("top");
            if (sender.hasPermission("ptempo.admin")) roots.addAll(List.of(
                "open", "reload", "holograma", "npc", "tempo", "recompensa"
            ));
            return filter(roots, args[0]);
        }
        // Senders without the permission get no suggestions past the first argument.
        if (!sender.hasPermission("ptempo.admin")) return List.of();
        if (args[0].equalsIgnoreCase("holograma") && args.length == 2) return complete(args[1], "set", "update");
        if (args[0].equalsIgnoreCase("npc") && args.length == 2) return complete(args[1], "set", "update", "remove");
        if (args[0].equalsIgnoreCase("open") && args.length == 2) return onlineNames(args[1]);
        if (args[0].equalsIgnoreCase("tempo")) {
            if (args.length == 2) return complete(args[1], "add", "set", "remove", "reset");
            // Player suggestions list online names only, although findKnownPlayer also accepts
            // offline players who have played before.
            if (args.length == 3) return onlineNames(args[2]);
            if (args.length == 4 && !args[1].equalsIgnoreCase("reset")) return complete(args[3], "30m", "1h30m", "1d", "45s");
        }
        if (args[0].equalsIgnoreCase("recompensa")) {
            if (args.length == 2) return complete(args[1], "reset", "status", "resolve");
            if (args.length == 3) return onlineNames(args[2]);
            if (args.length == 4) {
                List<String> ids = new ArrayList<>();
                // "all" is offered only for reset, matching the refusal of "all" in status and
                // resolve.
                if (args[1].equalsIgnoreCase("reset")) ids.add("all");
                plugin.getRewardManager().all().forEach(reward -> ids.add(reward.id()));
                return filter(ids, args[3]);
            }
            if (args.length == 5 && args[1].equalsIgnoreCase("resolve")) {
                return complete(args[4], "delivered", "retry", "reset");
            }
        }
        return List.of();
    }

    /**
     * Online names are sorted before filtering so suggestions appear alphabetically.
     */
    private List<String> onlineNames(String current) {
        return filter(Bukkit.getOnlinePlayers().stream().map(Player::getName).sorted().toList(), current);
    }

    private List<String> complete(String current, String... values) {
        return filter(List.of(values), current);
    }

    /**
     * Case-insensitive prefix match with sorted output; an empty current matches everything. For
     * example, current "Re" becomes "re", matching "reload" and "recompensa" and returning
     * [recompensa, reload].
     */
    private List<String> filter(List<String> values, String current) {
        String lower = current.toLowerCase(Locale.ROOT);
        return values.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(lower)).sorted().toList();
    }
}
