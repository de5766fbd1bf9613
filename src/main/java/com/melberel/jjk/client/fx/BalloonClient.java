package com.melberel.jjk.client.fx;

import com.melberel.jjk.technique.idletransfiguration.IdleTransfigurationTechnique;

import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Cycling rainbow tint for entities inflated by Idle Transfiguration's
 * balloon scale modifier.
 */
public final class BalloonClient {

    /** Carries the balloon tint. */
    public interface Tinted {
        int jjk$balloonTint();

        void jjk$setBalloonTint(int v);
    }

    /**
     * -1 for anything without the balloon modifier; otherwise a cycling hue
     * from the balloon colours, washed toward white the smaller the inflation.
     */
    public static int tint(Entity e) {
        if (e instanceof LivingEntity le) {
            AttributeInstance inst = le.getAttribute(Attributes.SCALE);
            AttributeModifier m = inst == null ? null
                : inst.getModifier(IdleTransfigurationTechnique.BALLOON_ID);
            if (m == null) {
                return -1; // not inflated
            }
            // Inflation amount of 1.5 or more counts as full; k runs from 0 to 1.
            float k = Mth.clamp((float) m.amount() / 1.5f, 0f, 1f);
            // Hue cycle through the palette, phase-offset per entity.
            int[] cols = IdleTransfigurationTechnique.BALLOON_COLOURS;
            // Moves one palette step every 5 ticks. The id * 7 offset stops neighbouring balloons
            // from cycling in sync.
            float t = (e.tickCount + e.getId() * 7) / 5.0f;
            int i = Mth.floor(t);
            // floorMod keeps the palette index in range even if the phase goes negative and wraps
            // from the last colour back to the first.
            int c = ARGB.srgbLerp(t - i,
                cols[Math.floorMod(i, cols.length)],
                cols[Math.floorMod(i + 1, cols.length)]);
            // Weight is never below 0.25, so even a barely inflated entity shows some colour; at k
            // 0.75 and above it shows the full hue.
            return ARGB.opaque(ARGB.srgbLerp(
                Math.min(1f, 0.25f + k), 0xFFFFFF, c));
        }
        return -1;
    }

    private BalloonClient() {
    }
}
