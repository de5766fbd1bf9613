package com.melberel.jjk.client;

import com.melberel.jjk.client.compat.ControlifyCompat;

import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * The optional {@code controlify} bridge — gamepad rumble, whether a controller is the
 * active input, and controller glyphs for key mappings. Every call is guarded twice: the
 * {@link ModList} check keeps controlify classes from loading without it, and the catches
 * keep a library hiccup quiet — so a broken or absent controlify is a silent no-op.
 */
public final class ControlifyBridge {
    /**
     * Computed on first use and cached; null means not asked yet.
     */
    private static Boolean loaded;

    private ControlifyBridge() {
    }

    public static boolean loaded() {
        // The ModList null check lets this be called before mod loading without throwing.
        if (loaded == null) loaded = ModList.get() != null && ModList.get().isLoaded("controlify");
        return loaded;
    }

    /** Vibrate the player's controller — {@code strength} 0..100, {@code ticks} 1/20 s. No-op without controlify. */
    public static void rumble(int strength, int ticks) {
        if (!loaded()) return;
        try {
            // Maps 0..100 to 0..1, so 50 becomes 0.5.
            ControlifyCompat.rumble(strength / 100f, ticks);
        } catch (Throwable ignored) {
            // rumble is optional; failures are ignored
        }
    }

    /** Is a gamepad the active input? False without controlify. */
    public static boolean usingController() {
        if (!loaded()) return false;
        try {
            return ControlifyCompat.usingController();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** The controller glyph for a key mapping, or {@code null} without controlify or on failure. */
    @Nullable
    public static Component glyph(KeyMapping key) {
        if (!loaded()) return null;
        try {
            return ControlifyCompat.glyph(key);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
