/*
 * Gives the event system its own names for the event settings in Config, and wraps reads so that a
 * read before the config is loadable returns a default instead of throwing.
 */
package com.melberel.jjk.events;

import com.melberel.jjk.Config;

import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Event settings and per-event toggles, taken from {@link Config}. */
public final class EventConfig {
    public static final ModConfigSpec.BooleanValue ENABLED = Config.EVENTS_ENABLED;
    public static final ModConfigSpec.IntValue MIN_MINUTES = Config.EVENTS_MIN_MINUTES;
    public static final ModConfigSpec.IntValue MAX_MINUTES = Config.EVENTS_MAX_MINUTES;
    public static final ModConfigSpec.DoubleValue CHANCE = Config.EVENTS_CHANCE;
    public static final ModConfigSpec.DoubleValue NIGHT_OF_CURSES_CHANCE = Config.NIGHT_OF_CURSES_CHANCE;
    static final Map<EventKind, ModConfigSpec.BooleanValue> TOGGLES = Config.EVENT_TOGGLES;

    public static boolean enabled(EventKind kind) {
        try {
            // An event kind runs only when both the global switch and its own toggle are on.
            return ENABLED.get() && TOGGLES.get(kind).get();
        } catch (IllegalStateException e) {
            return true; // config not readable yet - fail open
        }
    }

    /**
     * Unlike enabled, the caller chooses the value used when the config cannot be read yet.
     */
    static <T> T get(ModConfigSpec.ConfigValue<T> v, T fallback) {
        try {
            return v.get();
        } catch (IllegalStateException e) {
            return fallback;
        }
    }

    private EventConfig() {}
}
