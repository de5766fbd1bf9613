package com.melberel.jjk.econ;

import com.melberel.jjk.JJK;
import com.melberel.jjk.sorcerer.SorcererData;

import net.minecraft.world.entity.Entity;

/**
 * Hooks other systems use to read this module's state.
 */
public final class EconHooks {
    private EconHooks() {
    }

    /* ---- CE max boost from the Cursed Energy Boost effect ---- */

    public static final String BOOST_KEY = "jjk_econ_ce_boost";

    /** Current CE max bonus granted by the Cursed Energy Boost effect. */
    public static float maxCeBonus(SorcererData d) {
        // Reads 0 when the key is absent, which is how a cleared boost shows.
        return d.extra().getFloatOr(BOOST_KEY, 0.0f);
    }

    /**
     * A zero or negative bonus removes the key instead of storing it; the change flag is raised
     * only when the stored value actually differs.
     */
    static void setBoost(SorcererData d, float bonus) {
        if (bonus <= 0.0f) {
            if (d.extra().contains(BOOST_KEY)) {
                d.extra().remove(BOOST_KEY);
                d.markExtraChanged();
            }
        } else if (maxCeBonus(d) != bonus) {
            d.extra().putFloat(BOOST_KEY, bonus);
            d.markExtraChanged();
        }
    }

    /**
     * Read once at class load from the jjk.autotest system property, so later changes to the
     * property are ignored.
     */
    private static final boolean AUTOTEST = Boolean.getBoolean("jjk.autotest");

    /** Integer economic deltas, at info when the autotest harness is listening. */
    public static void log(Entity e, String what, float before, float after) {
        if (!AUTOTEST) {
            return;
        }
        // Values are rounded so the log shows whole CE amounts.
        JJK.LOGGER.info("[Econ] {} on {}: CE {} -> {}",
                what, e.getName().getString(), Math.round(before), Math.round(after));
    }
}
