package com.melberel.jjk.registry;

import com.melberel.jjk.JJK;
import com.melberel.jjk.sorcerer.SorcererData;

import java.util.Locale;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.stats.StatFormatter;
import net.minecraft.stats.Stats;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Custom stats, shown on the vanilla Stats screen. The sorcerer data stays the truth; syncing
 * only ever raises the displayed value.
 */
public final class ModStats {

    public static final DeferredRegister<Identifier> STATS =
            DeferredRegister.create(Registries.CUSTOM_STAT, "jjk");

    /**
     * The registry path and the stat identifier use the same path string, so the two stay in step.
     */
    private static DeferredHolder<Identifier, Identifier> stat(String path) {
        return STATS.register(path, () -> JJK.id(path));
    }

    public static final DeferredHolder<Identifier, Identifier> CURSES_EXORCISED = stat("curses_exorcised");
    public static final DeferredHolder<Identifier, Identifier> BLACK_FLASHES = stat("black_flashes");
    public static final DeferredHolder<Identifier, Identifier> FINGERS_EATEN = stat("fingers_eaten");
    public static final DeferredHolder<Identifier, Identifier> TECHNIQUES_USED = stat("techniques_used");
    public static final DeferredHolder<Identifier, Identifier> DOMAINS_EXPANDED = stat("domains_expanded");
    /** Stored in tenths, so the display divides by ten. */
    public static final DeferredHolder<Identifier, Identifier> HONOUR = stat("honour");

    /** Registers the stat formatters. */
    public static void init() {
        // Honour is left out of this loop because it takes its own formatter below.
        for (var s : new DeferredHolder[]{CURSES_EXORCISED, BLACK_FLASHES, FINGERS_EATEN,
                TECHNIQUES_USED, DOMAINS_EXPANDED}) {
            // Asking for a custom stat with a formatter creates and registers it, so each stat
            // needs this once before it is shown.
            Stats.CUSTOM.get((Identifier) s.get(), StatFormatter.DEFAULT);
        }
        // Honour is stored in tenths, so a stored 873 shows as "87.3 / 100"; the root locale keeps
        // the decimal point a dot in every language.
        Stats.CUSTOM.get(HONOUR.get(), v -> String.format(Locale.ROOT, "%.1f / 100", v / 10.0));
    }

    /**
     * Raises the displayed stats to the player's current data. {@code mastery} feeds the
     * techniques used stat.
     */
    public static void sync(ServerPlayer player, SorcererData data) {
        top(player, CURSES_EXORCISED.get(), data.exorcised());
        top(player, BLACK_FLASHES.get(), data.blackFlashes());
        top(player, FINGERS_EATEN.get(), data.fingers());
        // The techniques used stat is fed from mastery, not from a count of casts.
        top(player, TECHNIQUES_USED.get(), data.mastery());
    }

    /**
     * Awards only the gap, so the shown value climbs to target and never drops; with have 7 and
     * target 10 it awards 3, with target 5 it does nothing.
     */
    private static void top(ServerPlayer player, Identifier stat, int target) {
        Stat<Identifier> s = Stats.CUSTOM.get(stat);
        int have = player.getStats().getValue(s);
        if (target > have) player.awardStat(s, target - have);
    }

    private ModStats() {
    }
}
