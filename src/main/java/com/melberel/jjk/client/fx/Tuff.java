package com.melberel.jjk.client.fx;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.ClientFx;
import com.melberel.jjk.fx.FxKind;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Client-side presentation of the Tuff aura: an onset burst, then a timed envelope of dark body wisps, ground dust,
 * debris and heavy footsteps on the wielder.
 */
public final class Tuff {
    private Tuff() {
    }

    private static final Identifier VIGNETTE = JJK.id("textures/fx/vignette.png");

    /** Minimum client ticks between onsets (a strong onset may restart once the previous one has ended). */
    private static final int MIN_GAP = 300;

    // clients only ever hold one envelope
    private static int entityId = -1;
    private static int age, duration;
    private static float intensity;
    private static int color;
    /**
     * Starts far in the past so the very first onset is never held back by MIN_GAP.
     */
    private static long lastStart = -100_000L;
    private static long clientTicks;

    /** Where the wielder's last heavy footstep landed. */
    private static @Nullable Vec3 lastStep;

    /** Every sound started here. */
    private static final Set<SoundInstance> OURS = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * The onset. {@code strength} scales intensity and duration; while a recent onset is within the gap, only a
     * strong one may restart after the previous envelope has ended.
     */
    public static void start(int id, float strength, int rgb) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.player == null)
            return;
        Entity e = level.getEntity(id);
        if (!(e instanceof LivingEntity le))
            return;
        boolean self = le == mc.player;
        // local wielder always; others only when close, or visible and within range
        double d = le.distanceTo(mc.player);
        // Players other than the local one must be within 40 blocks, and within 12 unless in line
        // of sight.
        if (!self && (d > 40 || (!mc.player.hasLineOfSight(le) && d > 12)))
            return;
        // Within the gap, a running envelope is never restarted. After it ends, only a strength of
        // 1.2 or more may start a new one.
        if (clientTicks - lastStart < MIN_GAP && active())
            return;
        if (clientTicks - lastStart < MIN_GAP && strength < 1.2f)
            return;
        lastStart = clientTicks;
        entityId = id;
        // intensity falls off with distance from the viewer
        intensity = Mth.clamp(strength, 0.3f, 2f) * (float) Mth.clamp(1.15 - d / 45.0, 0.35, 1.0);
        color = rgb;
        age = 0;
        // Strength is capped at 1.5 here, so durations run from 38 up to 59 ticks. For example,
        // strength 1 gives 52.
        duration = (int) (38f + 14f * Math.min(1.5f, strength));
        lastStep = le.position();
        onsetFx(le);
    }

    public static boolean active() {
        return entityId >= 0 && age < duration;
    }

    /** Smoothstep in/out so the aura fades in quickly and dies softly at the end. */
    private static float envelope(float pt) {
        if (!active())
            return 0;
        float t = age + pt;
        // Fade-in takes 5 ticks and fade-out the last 40 percent. For example, with duration 52
        // the fade-out starts at tick 31.2.
        float in = Mth.clamp(t / 5f, 0, 1), out = Mth.clamp((duration - t) / (duration * 0.4f), 0, 1);
        in = in * in * (3 - 2 * in);
        out = out * out * (3 - 2 * out);
        return Math.min(in, out);
    }

    // ---- onset: sonic boom, heartbeat, explosion and anchor sounds, camera shake, shockwave, dust and debris ----
    private static void onsetFx(LivingEntity le) {
        Vec3 feet = le.position();
        float s = intensity;
        play(SoundEvents.WARDEN_SONIC_BOOM, feet, 0.35f * s, 0.5f);
        play(SoundEvents.WARDEN_HEARTBEAT, feet, 1.6f, 0.55f);
        play(SoundEvents.GENERIC_EXPLODE.value(), feet, 0.45f * s, 0.5f);
        play(SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), feet, 0.45f, 0.55f);
        ClientFx.shake(8, 0.18f * s);
        // a dark shockwave plus a dust wave, tinted the given colour
        Moments.shockwaveDark(feet.add(0, 0.05, 0), color, 2.5f + 1.5f * s, 16);
        Moments.dustWave(feet, 2.5f + 2f * s, Emit.n(12 + 6 * s));
        BlockChunks.burst(null, feet, Vec3.ZERO, (int) (5 + 5 * s), 0.28f, 0.07f, 40, false);
    }

    /** Positional cue, tracked in {@link #OURS}. */
    private static void play(SoundEvent sound, Vec3 at, float volume, float pitch) {
        SoundInstance inst = new SimpleSoundInstance(sound, SoundSource.PLAYERS, volume, pitch,
                SoundInstance.createUnseededRandom(), at.x, at.y, at.z);
        OURS.add(inst);
        Minecraft.getInstance().getSoundManager().play(inst);
    }

    /** UI cue, tracked in {@link #OURS}. */
    private static void playUi(SoundEvent sound, float volume, float pitch) {
        SoundInstance inst = SimpleSoundInstance.forUI(sound, pitch, volume);
        OURS.add(inst);
        Minecraft.getInstance().getSoundManager().play(inst);
    }

    // ==== per-tick presentation ==============================================================

    /** Advances the envelope and drives the aura and footsteps. */
    static void tick() {
        // Counts every tick, including paused or inactive ones, so the MIN_GAP timing keeps
        // advancing.
        clientTicks++;
        if (!active()) {
            // Releases the wielder id once the envelope ends, so active() stays false.
            entityId = -1;
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.isPaused())
            return;
        age++;
        Entity e = level.getEntity(entityId);
        if (!(e instanceof LivingEntity le) || !le.isAlive()) {
            // wielder gone: skip ahead into the fade-out
            age = Math.max(age, (int) (duration * 0.6f));
            return;
        }
        // Intensity is capped at 1.2 here, even though start allows values up to 2.
        float k = envelope(0) * Math.min(1.2f, intensity);
        aura(le, k);
        footsteps(le, k);
    }

    // ---- body wisps, ground dust and debris around the wielder ----
    private static void aura(LivingEntity le, float k) {
        float h = le.getBbHeight(), w = le.getBbWidth();
        float scale = Mth.clamp(w / 0.6f, 0.6f, 4f); // bigger mobs get bigger wisps
        int n = Emit.n(2.0f + 4.0f * k);
        // body wisps: colour into black, rising, around the body
        int deep = Emit.mix(color, 0x000000, 0.65f);
        for (int i = 0; i < n; i++) {
            double a = Emit.R.nextDouble() * Math.PI * 2;
            // Raising a uniform value to the power 1.6 biases heights toward the feet.
            double y = Math.pow(Emit.R.nextDouble(), 1.6) * h; // denser low, thinning overhead
            double rad = w * 0.55 * Emit.rf(0.8f, 1.15f);
            Vec3 pos = le.position().add(Math.cos(a) * rad, y, Math.sin(a) * rad);
            Vec3 v = new Vec3(Math.cos(a) * 0.01, 0.05 + 0.04 * k, Math.sin(a) * 0.01);
            float size = (0.18f + 0.18f * k) * scale * Emit.rf(0.8f, 1.2f);
            FxParticle body = Emit.spawn(Emit.b(FxKind.WISP).color(0x030204).to(deep)
                    .size(size * 0.8f, size * 1.4f).life(12 + Emit.R.nextInt(8)).gravity(-0.07f).drag(0.9f)
                    .dark().flicker().randomSprite().build(), pos, v);
            if (body != null)
                body.alpha(0.4f + 0.25f * k);
            // some wisps are bright, tinted toward the colour
            if (Emit.R.nextFloat() < 0.45f) {
                FxParticle rim = Emit.spawn(Emit.b(FxKind.WISP).color(Emit.mix(color, 0xFFFFFF, 0.15f)).to(deep)
                        .size(size * 0.9f, size * 1.5f).life(9 + Emit.R.nextInt(6)).gravity(-0.07f).drag(0.9f)
                        .flicker().randomSprite().build(), pos.add(0, -0.05, 0), v);
                if (rim != null)
                    rim.bright(0.18f + 0.2f * k);
            }
        }
        // ground dust pushed outward when grounded
        if (le.onGround() && Emit.R.nextFloat() < 0.5f * k) {
            double a = Emit.R.nextDouble() * Math.PI * 2;
            Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 p = le.position().add(dir.scale(w * 0.6)).add(0, 0.1, 0);
            FxParticle dust = Emit.spawn(Emit.b(FxKind.SMOKE).color(0x6A6258).to(0x3A3632)
                    .size(0.15f, 0.5f).life(20 + Emit.R.nextInt(10)).drag(0.88f).easeOut().lit().build(),
                    p, dir.scale(0.12));
            if (dust != null)
                dust.alpha(0.55f);
        }
        // occasional debris chunk near the wielder when grounded
        if (le.onGround() && Emit.R.nextFloat() < 0.12f * k) {
            BlockChunks.burst(null, le.position().add(Emit.rf(-1.2f, 1.2f), 0,
                            Emit.rf(-1.2f, 1.2f)),
                    new Vec3(0, 1, 0), 1, 0.25f, 0.05f, 30, false);
        }
    }

    // ---- footsteps: every stride plays the ground's step sound low, plus dust, chunks and a nearby camera shake ----
    private static void footsteps(LivingEntity le, float k) {
        if (!le.onGround())
            return;
        Vec3 now = le.position();
        // Resets to the current position when no last step is stored, so no footstep fires at
        // once.
        if (lastStep == null)
            lastStep = now;
        // Stride is 1.1 blocks for a 1.8-block-tall player, with a floor of 0.77 for small mobs.
        double stride = 1.1 * Math.max(0.7, le.getBbHeight() / 1.8); // bigger mob, longer stride
        if (now.distanceTo(lastStep) < stride)
            return;
        lastStep = now;
        ClientLevel level = Minecraft.getInstance().level;
        BlockPos below = BlockPos.containing(now.x, now.y - 0.2, now.z);
        // level is taken from the live client instance; tick() returns earlier when it is null.
        BlockState ground = level.getBlockState(below);
        if (ground.isAir())
            return; // nothing solid underfoot
        SoundType st = ground.getSoundType(level, below, le);
        play(st.getStepSound(), now, 1.2f * k + 0.3f, 0.55f);
        play(SoundEvents.MACE_SMASH_GROUND, now, 0.35f * k, 0.6f);
        Moments.dustWave(now, 1.2f + k, Emit.n(6.0f));
        // chunks of the block underfoot
        BlockChunks.burst(ground, now, Vec3.ZERO, 2, 0.18f, 0.05f, 30, false);
        // shake the camera only for a nearby local player
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && mc.player.distanceTo(le) < 14)
            ClientFx.shake(4, 0.1f * k);
    }

    /** Ends any running envelope. */
    static void clear() {
        entityId = -1;
        // Zeroing duration makes active() false even if tick runs before entityId is checked
        // again.
        duration = 0;
        age = 0;
    }
}
