package com.melberel.jjk.compat;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.AnimHandler;
import com.melberel.jjk.compat.fp.FpClient;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.ModList;

/**
 * Soft dependency on the First Person Model mod. Any fault in its API latches
 * the compat off for the rest of the session.
 */
public final class FirstPersonCompat {

    public static final String MODID = "firstperson";

    private static Boolean loaded;
    private static boolean broken;

    /** True when the mod is installed and its API has not failed. Registers
        our hooks with it the first time this is checked. */
    public static boolean loaded() {
        if (loaded == null) {
            // The registration attempt below happens only once, on the first check.
            loaded = ModList.get() != null && ModList.get().isLoaded(MODID);
            if (loaded) {
                try {
                    FpClient.register();
                } catch (Throwable t) {
                    // If registration fails, broken is latched and every later check returns
                    // false.
                    broken = true;
                    JJK.LOGGER.warn("FirstPerson compatibility disabled", t);
                }
            }
        }
        return loaded && !broken;
    }

    /** Is the mod's first-person body enabled, with our own first-person
        arms not showing? */
    public static boolean active() {
        // When our own first-person arms show, the mod body is treated as off so the two are never
        // drawn together.
        if (!loaded() || AnimHandler.fpArmsShowing()) {
            return false;
        }
        try {
            return FpClient.enabled();
        } catch (Throwable t) {
            broken = true;
            JJK.LOGGER.warn("FirstPerson compatibility disabled", t);
            return false;
        }
    }

    /**
     * Is the local player's own body being drawn to them this frame -- first
     * person, camera on the player, and the mod active?
     */
    public static boolean drawingLocalBody() {
        Minecraft mc = Minecraft.getInstance();
        return mc.options.getCameraType().isFirstPerson()
            && mc.getCameraEntity() == mc.player
            && active();
    }

    private FirstPersonCompat() {}
}
