/*
 * Keeps a shared list of impact sites that bigHit fills and tick drains once per client tick, plus
 * thunder that the sound manager plays after a delay. Each site is aged on every tick, but smoke
 * and debris are spawned only while it is near the camera and extra effects are allowed. A site is
 * dropped once its age passes its life, and clear empties the list at once.
 */
package com.melberel.jjk.client.fx;

import com.melberel.jjk.fx.FxKind;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Battle ambience for big hits: a distant thunder crack delayed by distance,
 * and lingering aftermath at the impact site — rising smoke and falling
 * ground debris that fade on their own clock.
 */
final class BattleAmbience {

    /**
     * Strength is capped at 4 and life is 70 + 40 × strength ticks, so a 1.8 hit lasts 142 ticks
     * and any hit of 4 or more lasts 230.
     */
    private static final class Site {
        Vec3 at;
        float strength;
        int age;
        int life;
    }

    private static final List<Site> SITES = new ArrayList<>();

    /**
     * A big hit landed: seed an aftermath site and, when far enough, queue
     * a delayed thunder crack. No-ops below strength 1.8.
     */
    static void bigHit(Vec3 at, float strength) {
        if (strength < 1.8f) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        Vec3 cam = mc.gameRenderer.mainCamera().position();
        double d = cam.distanceTo(at);
        // Hits more than 160 blocks from the camera leave neither a site nor a sound.
        if (d > 160) {
            return;
        }
        // At most 12 sites live at once; further hits still get thunder but no aftermath.
        if (SITES.size() < 12) {
            Site s = new Site();
            s.at = at;
            s.strength = Math.min(4f, strength);
            s.life = (int) (70 + 40 * s.strength);
            SITES.add(s);
        }
        if (d > 28) {
            // Delay is the distance over 17, truncated: a hit 100 blocks away gives 5.88, so 5
            // ticks.
            int delay = (int) Math.min(80, d / 17); // ~17 blocks/tick of sound
            // This uses the uncapped strength: strength 3 at 100 blocks gives min(0.5, 0.36) × 0.5
            // = 0.18.
            float vol = (float) Math.min(0.5, 0.12 + strength * 0.08) * (float) (1 - d / 200);
            SoundInstance inst = new SimpleSoundInstance(SoundEvents.LIGHTNING_BOLT_THUNDER,
                SoundSource.AMBIENT, vol, 0.5f + Emit.R.nextFloat() * 0.1f,
                SoundInstance.createUnseededRandom(), at.x, at.y, at.z);
            mc.getSoundManager().playDelayed(inst, delay);
        }
    }

    static void tick() {
        if (SITES.isEmpty()) {
            return;
        }
        // Without a level, every site is dropped rather than aged.
        if (Minecraft.getInstance().level == null) {
            SITES.clear();
            return;
        }
        SITES.removeIf(s -> {
            s.age++;
            // A far site, or one with extras off, keeps ageing without spawning, so it still
            // expires on schedule.
            if (!Emit.near(s.at) || !FxBudget.extras()) {
                return s.age > s.life;
            }
            // Fade runs from just under 1 down to 0 over the site's life, thinning smoke chance
            // and alpha.
            float fade = 1f - (float) s.age / s.life;
            // Rising aftermath smoke.
            if (s.age % 7 == 0 && Emit.R.nextFloat() < 0.8f * fade) {
                Vec3 p = s.at.add(
                    Emit.rf(-1.5f, 1.5f) * s.strength * 0.6,
                    Emit.rf(-0.3f, 0.6f),
                    Emit.rf(-1.5f, 1.5f) * s.strength * 0.6);
                FxParticle sm = Emit.spawn(Emit.b(FxKind.SMOKE)
                        .color(0x3A3632).to(0x1E1C1A)
                        .size(0.3f * s.strength, 0.9f * s.strength)
                        .life(50 + Emit.R.nextInt(30)).gravity(-0.008f)
                        .drag(0.96f).easeOut().lit().build(), p,
                    new Vec3(Emit.rf(-0.01f, 0.01f), 0.006,
                        Emit.rf(-0.01f, 0.01f)));
                if (sm != null) {
                    // Smoke alpha falls from about 0.45 to 0.1 as the site fades.
                    sm.alpha(0.35f * fade + 0.1f);
                }
            }
            // Falling debris shortly after the impact.
            if (s.age > 8 && s.age < 50 && s.age % 5 == 0
                && Emit.R.nextFloat() < 0.7f) {
                Vec3 p = s.at.add(
                    Emit.rf(-2f, 2f) * s.strength * 0.5,
                    2.5 + Emit.R.nextFloat() * 2f * s.strength,
                    Emit.rf(-2f, 2f) * s.strength * 0.5);
                // Debris takes the block of the ground at the site.
                BlockState ground = VanillaFx.groundState(s.at.add(0, 0.3, 0), 4);
                // With no ground block found near the site, no debris spawns.
                if (ground != null) {
                    BlockChunks.spawn(ground, p, new Vec3(Emit.rf(-0.03f, 0.03f),
                            -0.05, Emit.rf(-0.03f, 0.03f)),
                        Emit.rf(0.03f, 0.06f), 40, false);
                }
            }
            return s.age > s.life;
        });
    }

    static void clear() {
        SITES.clear();
    }

    private BattleAmbience() {
    }
}
