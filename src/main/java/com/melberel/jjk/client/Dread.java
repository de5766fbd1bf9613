package com.melberel.jjk.client;

import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.sorcerer.Grade;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Proximity dread (client-only): as high-grade cursed spirits close in, a low
 * heartbeat plays at your position, louder and faster the nearer they are.
 * Eases back to calm when nothing is near.
 */
public final class Dread {
    /**
     * Scan radius in blocks; sense falls linearly to zero at this distance, so a spirit 20 blocks
     * away at full strength senses 0.5.
     */
    private static final double RANGE = 40;
    private static float level, levelO, shown;
    private static int nextBeat, scanTick;
    private static long lastFrame;
    private static float want;

    public static void tick() {
        var mc = Minecraft.getInstance();
        // Resetting to zero means the heartbeat stops at once on pause or world exit instead of
        // easing out.
        if (mc.player == null || mc.level == null || mc.isPaused()) {
            level = levelO = want = 0;
            return;
        }
        // Entity scan runs every fourth tick only; want holds its last value between scans while
        // level keeps easing toward it.
        if (++scanTick % 4 == 0) {
            want = 0;
            for (var cs : mc.level.getEntitiesOfClass(CursedSpirit.class,
                    mc.player.getBoundingBox().inflate(RANGE), LivingEntity::isAlive)) {
                if (cs.isOwned()) continue; // owned spirits cause no dread
                var g = cs.kind().grade;
                // Special grade counts fully, grade 1 and above at 0.45; lower grades cause no
                // dread.
                float strength = g == Grade.SPECIAL ? 1f : g.atLeast(Grade.GRADE_1) ? 0.45f : 0f;
                if (strength <= 0) continue;
                float d = cs.distanceTo(mc.player);
                float sense = strength * Math.max(0f, 1f - d / (float) RANGE);
                if (!mc.player.hasLineOfSight(cs)) sense *= 0.6f; // out of sight still counts, just less
                // The strongest single spirit wins; several spirits never add together.
                want = Math.max(want, sense);
            }
        }
        levelO = level;
        // Moves 5% of the remaining gap each tick, so about 60 ticks close most of a jump from 0
        // to 1.
        level += (want - level) * 0.05f;
        beat(mc);
    }

    private static void beat(Minecraft mc) {
        // Below 0.08 the countdown is not decremented, so the next beat waits until dread rises
        // again.
        if (level > 0.08f && --nextBeat <= 0) {
            float vol = 0.25f + level * 0.9f;
            mc.level.playLocalSound(mc.player.getX(), mc.player.getY(), mc.player.getZ(),
                    SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, vol, 0.9f + level * 0.3f, false);
            // Interval runs from 26 ticks at level 0 down to 9 at level 1; at level 0.5 it is
            // round(17.5) = 18.
            nextBeat = Math.round(26 - 17 * Math.min(1f, level)); // faster as it nears
        }
    }

    public static void render(GuiGraphicsExtractor g, DeltaTracker delta) {}

    private Dread() {}
}
