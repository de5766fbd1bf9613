package com.melberel.jjk.technique.shrine.client;

import com.melberel.jjk.domain.client.DomainClient;
import com.melberel.jjk.domain.client.opening.OpeningCinema;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;

/**
 * A diagonal cut across the screen during a Malevolent Shrine opening the player is caught in:
 * a thin white core that fades quickly, framed by a crimson glow that fades more slowly.
 */
final class ShrineCutOverlay {
    private ShrineCutOverlay() {
    }

    /** Point within the charge-to-burst span where the cut starts. */
    static final float AT = 0.86f;

    static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        float pt = delta.getGameTimeDeltaPartialTick(false);
        for (var d : DomainClient.domains()) {
            if (!"malevolent_shrine".equals(d.specId) || d.closing >= 0 || !OpeningCinema.caught(d.id)) continue;
            // Example: chargeTicks 20 and burstTick 70 give a span of 49, so the cut starts at 20
            // + 0.86 * 49, about tick 62. The span is at least 1.
            float start = d.chargeTicks + AT * Math.max(1, d.burstTick - d.chargeTicks - 1);
            float t = d.age + pt - start;
            // Only domains still opening that caught this client are drawn.
            if (t < 0 || t > 16) continue;                    // outside the cut's 16 ticks

            int w = g.guiWidth(), h = g.guiHeight();
            float len = (float) Math.sqrt(w * w + h * h) * 1.1f;     // full crossing, a bit beyond the edges
            float ang = (float) Math.atan2(h * 0.8f, w);
            float drawn = len * Mth.clamp(t / 3f, 0f, 1f);           // grows to full length over 3 ticks

            g.pose().pushMatrix();
            // The start point is shifted slightly off-screen left and down, so after rotation the
            // line enters beyond the corner.
            g.pose().translate(-w * 0.05f, h * 0.10f);
            g.pose().rotate(ang);

            // White core: full until tick 3, gone by tick 5.
            if (t < 5) {
                // Alpha stays 255 until t = 3, then drops linearly to 0 at t = 5.
                int alpha = (int) (255f * Mth.clamp(1f - (t - 3f) / 2f, 0f, 1f));
                g.fill(0, 0, (int) drawn, 1, (alpha << 24) | 0xFFFFFF);
            }
            // Crimson glow on both sides: rises over 3 ticks, then fades over 13.
            float glow = t < 3f ? (t / 3f) : Mth.clamp(1f - (t - 3f) / 13f, 0f, 1f);
            int ga = (int) (150f * glow);
            if (ga > 2) {
                // The two gradients run from transparent at the far edge to full at the core line,
                // 6 px above and 6 px below.
                g.fillGradient(0, -6, (int) drawn, 0, 0, ga << 24 | 0xC8102E);
                g.fillGradient(0, 1, (int) drawn, 7, ga << 24 | 0xC8102E, 0);
            }
            g.pose().popMatrix();
            // Only the first matching domain is drawn, so overlapping openings never stack cuts.
            break;                                            // one cut at a time
        }
    }
}
