/*
 * Keeps at most one snapshot per player UUID in an insertion-ordered map and mirrors every change
 * to a text file with one encoded line per snapshot. The constructor reloads the file, and each
 * mutation that changes the map rewrites the whole file through a temporary sibling that is then
 * moved over it. On put and on load, a snapshot with a newer or equal capture time wins. Removal
 * only drops entries that are not newer than the snapshot given, so a snapshot queued after a save
 * began survives that save's removal.
 */
package br.com.bravotia.p_tempo.database;

import br.com.bravotia.p_tempo.gui.RewardViewFilter;
import br.com.bravotia.p_tempo.model.PlayerDataSnapshot;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Durable file-backed queue of player snapshots still waiting to be saved. */
public final class PendingPlayerSaveStore {
    /**
     * Written as the first line of every persisted file; load skips it like any other line
     * starting with '#'.
     */
    private static final String HEADER = "# P_Tempo pending player saves v2";

    private final Path file;
    /**
     * Insertion order fixes the order of lines in the file, and replacing an existing key keeps
     * that key's position.
     */
    private final Map<UUID, PlayerDataSnapshot> pending = new LinkedHashMap<>();

    public PendingPlayerSaveStore(Path file) {
        this.file = file;
        load();
    }

    public synchronized void put(PlayerDataSnapshot snapshot) {
        if (snapshot == null) {
            return;
        }
        PlayerDataSnapshot current = this.pending.get(snapshot.uuid());
        // On a tie the incoming snapshot wins: an equal capturedAtMillis replaces the stored one,
        // while an older one is dropped and the file is not touched.
        if (current == null || snapshot.capturedAtMillis() >= current.capturedAtMillis()) {
            this.pending.put(snapshot.uuid(), snapshot);
            persist();
        }
    }

    public synchronized void putAll(Collection<PlayerDataSnapshot> snapshots) {
        boolean changed = false;
        for (PlayerDataSnapshot snapshot : snapshots) {
            if (snapshot == null) {
                continue;
            }
            PlayerDataSnapshot current = this.pending.get(snapshot.uuid());
            if (current == null || snapshot.capturedAtMillis() >= current.capturedAtMillis()) {
                this.pending.put(snapshot.uuid(), snapshot);
                changed = true;
            }
        }
        // The whole batch causes a single rewrite, and there is none when every snapshot was null
        // or older.
        if (changed) {
            persist();
        }
    }

    public synchronized void remove(UUID uuid) {
        if (this.pending.remove(uuid) != null) {
            persist();
        }
    }

    public synchronized void removeAll(Collection<PlayerDataSnapshot> snapshots) {
        boolean changed = false;
        for (PlayerDataSnapshot snapshot : snapshots) {
            PlayerDataSnapshot current = this.pending.get(snapshot.uuid());
            // Removes an entry only when the stored snapshot was captured no later than the one
            // passed in; for example, stored 2000 and passed 1500 keeps the entry.
            if (current != null && current.capturedAtMillis() <= snapshot.capturedAtMillis()) {
                this.pending.remove(snapshot.uuid());
                changed = true;
            }
        }
        if (changed) {
            persist();
        }
    }

    public synchronized PlayerDataSnapshot get(UUID uuid) {
        return uuid == null ? null : this.pending.get(uuid);
    }

    public synchronized List<PlayerDataSnapshot> snapshots() {
        // Returns an unmodifiable copy, so callers can iterate it while other threads change the
        // map.
        return List.copyOf(this.pending.values());
    }

    public synchronized int size() {
        return this.pending.size();
    }

    public synchronized boolean isEmpty() {
        return this.pending.isEmpty();
    }

    private void load() {
        synchronized (this) {
            this.pending.clear();
            if (!Files.isRegularFile(this.file)) {
                return;
            }
            try (BufferedReader reader = Files.newBufferedReader(this.file, StandardCharsets.UTF_8)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.isBlank() || line.startsWith("#")) {
                        continue;
                    }
                    // A line that fails to decode is skipped, so one bad line does not discard the
                    // others.
                    PlayerDataSnapshot snapshot = decode(line);
                    if (snapshot == null) {
                        continue;
                    }
                    PlayerDataSnapshot current = this.pending.get(snapshot.uuid());
                    // Duplicate UUID lines resolve the same way as put: the later line wins unless
                    // its capture time is older.
                    if (current == null || snapshot.capturedAtMillis() >= current.capturedAtMillis()) {
                        this.pending.put(snapshot.uuid(), snapshot);
                    }
                }
            } catch (IOException ignored) {
                // An unreadable file is ignored; the next persist rewrites it.
            }
        }
    }

    private void persist() {
        try {
            Path parent = this.file.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // An empty queue deletes the file rather than leaving a file that holds only the
            // header.
            if (this.pending.isEmpty()) {
                Files.deleteIfExists(this.file);
                return;
            }
            // The existing file is not touched until the move, so a failed write leaves the
            // previous contents in place.
            Path temporary = this.file.resolveSibling(this.file.getFileName() + ".tmp");
            try (BufferedWriter writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
                writer.write(HEADER);
                writer.newLine();
                for (PlayerDataSnapshot snapshot : this.pending.values()) {
                    writer.write(encode(snapshot));
                    writer.newLine();
                }
            }
            try {
                Files.move(temporary, this.file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicMoveUnsupported) {
                Files.move(temporary, this.file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            // Callers of put, putAll, remove and removeAll receive this unchecked exception after
            // the map has already been changed.
            throw new IllegalStateException("Nao foi possivel persistir a fila de emergencia em " + this.file, exception);
        }
    }

    private static String encode(PlayerDataSnapshot snapshot) {
        // The URL-safe alphabet contains no '|', so an encoded name cannot split the line into
        // extra fields.
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String encodedName = encoder.encodeToString(snapshot.name().getBytes(StandardCharsets.UTF_8));
        // Writes six fields; the snapshot's reward set is not written.
        return String.join("|",
                snapshot.uuid().toString(),
                encodedName,
                Long.toString(snapshot.totalSeconds()),
                snapshot.rewardFilter().name(),
                Boolean.toString(snapshot.hideCollectedRewards()),
                Long.toString(snapshot.capturedAtMillis()));
    }

    private static PlayerDataSnapshot decode(String line) {
        try {
            // The -1 limit keeps trailing empty fields, so a line ending in '|' still counts its
            // empty last field and then fails to parse.
            String[] parts = line.split("\\|", -1);
            if (parts.length != 5 && parts.length != 6) {
                return null;
            }
            UUID uuid = UUID.fromString(parts[0]);
            String name = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            long seconds = Long.parseLong(parts[2]);
            RewardViewFilter filter = RewardViewFilter.valueOf(parts[3]);
            boolean hide = Boolean.parseBoolean(parts[4]);
            // A five-field line gets capture time 1, so any put or line with a greater capture
            // time replaces it.
            long capturedAt = parts.length == 6 ? Long.parseLong(parts[5]) : 1L;
            return new PlayerDataSnapshot(uuid, name, seconds, filter, hide, Set.of(), capturedAt);
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
