package com.melberel.jjk.client.fx;

import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.util.Aim;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Client side of a charge held in the hand, driven by server updates: a glow
 * and core at the hand that grow with the charge, pulses when charge flags are
 * reached, a hum whose volume and pitch follow the charge, and inward motes
 * whose rate ramps with progress.
 */
public final class ChargeFx {
    /** Ticks without a server update before an emitter is dropped. */
    private static final int TIMEOUT = 6;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static final class Emitter {
        final int id;
        Vec3 hand;
        float progress;
        float shown;
        int flags;
        int color;
        int age;
        int lastUpdate;
        /** When set, the next update replaces this emitter with a fresh one. */
        boolean releasing;
        HumSound hum;
        FxParticle glow;
        FxParticle core;

        void killGlow() {
            if (glow != null) {
                glow.kill();
            }
            if (core != null) {
                core.kill();
            }
            glow = core = null;
        }

        Emitter(int id) {
            this.id = id;
        }
    }

    private static final Map<Integer, Emitter> EMITTERS = new HashMap<>();

    /** From the server: entity id, hand position, progress, flags, color. */
    public static void update(int id, Vec3 hand, float progress, int flags, int color) {
        // Flag 8 ends the charge at once; it is checked before any lookup so no emitter is created
        // or refreshed for it.
        if ((flags & 8) != 0) {
            stop(id, false);
            return;
        }
        Emitter e = EMITTERS.get(id);
        // A releasing emitter is replaced rather than reused, so its old hum fades while the new
        // one starts from zero.
        boolean fresh = e == null || e.releasing;
        if (fresh) {
            if (e != null && e.hum != null) {
                e.hum.fadeOut();
            }
            e = new Emitter(id);
            // Starting shown at the synced value keeps the first frame from lerping up from 0.
            e.shown = progress; // a fresh emitter starts at the synced progress
            EMITTERS.put(id, e);
            startPulse(hand, color);
        }
        // The previous flags are kept so pulses fire only on a 0 to 1 transition of each bit, not
        // on every update with the bit set.
        int old = e.flags;
        e.hand = hand;
        e.progress = progress;
        e.flags = flags;
        e.color = color;
        // Marks the update in emitter ticks; tick drops the emitter once more than TIMEOUT ticks
        // pass without one.
        e.lastUpdate = e.age;

        // A fresh emitter already got startPulse, so flag 1 set on the first update gives no
        // second pulse; flag 2 still pulses.
        if ((flags & 1) != 0 && (old & 1) == 0 && !fresh) {
            pulse(e, false);
        }
        if ((flags & 2) != 0 && (old & 2) == 0) {
            pulse(e, true);
        }
        // The hum is only created when the hand is near; a far emitter retries on later updates.
        if (e.hum == null && Emit.near(hand)) {
            e.hum = new HumSound(e);
            Minecraft.getInstance().getSoundManager().play(e.hum);
        }
    }

    /** The visible charge level for this entity, or -1 while none shows. */
    public static float progress(int id) {
        Emitter e = EMITTERS.get(id);
        // Clamped because shown is a lerp toward the raw synced progress, which is not bounded
        // here.
        return e == null || e.releasing ? -1f : Mth.clamp(e.shown, 0f, 1f);
    }

    /** The current color of this entity's held charge (0 when none). */
    public static int color(int id) {
        Emitter e = EMITTERS.get(id);
        return e == null ? 0 : e.color;
    }

    public static void stop(int id, boolean released) {
        Emitter e = EMITTERS.remove(id);
        if (e != null && e.hum != null) {
            e.hum.fadeOut();
        }
        if (e != null) {
            e.killGlow();
        }
    }

    static void clear() {
        for (Emitter e : EMITTERS.values()) {
            if (e.hum != null) {
                e.hum.fadeOut();
            }
            e.killGlow();
        }
        EMITTERS.clear();
    }

    /** Live hand position for the glow to follow; null once the emitter is gone or replaced. */
    private static Vec3 handAt(int id, Emitter e) {
        ClientLevel level = Minecraft.getInstance().level;
        // The identity check ends the follow once this emitter is removed or replaced under the
        // same id, so old particles stop tracking the hand.
        if (level == null || EMITTERS.get(id) != e) {
            return null;
        }
        return handOf(level, e);
    }

    /** The entity's animated hand, or the synced hand when the entity is not loaded. */
    private static Vec3 handOf(ClientLevel level, Emitter e) {
        Entity ent = level.getEntity(e.id);
        if (ent instanceof LivingEntity le) {
            return Aim.hand(le, true);
        }
        return e.hand;
    }

    /** A small burst at the hand where the charge appears. */
    private static void startPulse(Vec3 hand, int color) {
        Emit.spawn(Emit.b(FxKind.RING).color(color).size(0.5f, 0.1f).life(8).easeIn().build(),
                hand).bright(0.7f);
    }

    /** Flag cues: a full flash with a ground wave, or lighter rings at the hand and feet. */
    private static void pulse(Emitter e, boolean full) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        Vec3 hand = handOf(level, e);
        Entity ent = level.getEntity(e.id);
        // Without a loaded entity the feet are guessed one block below the hand.
        Vec3 feet = ent == null ? hand.add(0, -1, 0) : ent.position().add(0, 0.05, 0);
        if (full) {
            // White flash fading to the charge color, plus a ground wave.
            Emit.spawn(Emit.b(FxKind.FLARE).color(0xFFFFFF).to(e.color).size(0.2f, 0.9f).life(10)
                    .easeOut().flash().spin(0.08f).build(), hand);
            Emit.spawn(Emit.b(FxKind.RING).color(0xFFFFFF).to(e.color).size(0.2f, 1.4f)
                    .life(12).easeOut().flash().build(), hand);
            Moments.shockwave(feet, UP, e.color, 2.2f, 14);
        } else {
            Emit.spawn(Emit.b(FxKind.RING).color(e.color).size(0.15f, 0.8f).life(9)
                    .easeOut().flash().build(), hand).bright(0.8f);
            Emit.spawn(Emit.b(FxKind.RING).color(e.color).size(0.3f, 1.3f).life(10)
                    .flat(UP).easeOut().flash().build(), feet).bright(0.6f);
        }
    }

    public static void tick() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            clear();
            return;
        }
        // An explicit iterator is used so timed-out emitters can be removed while iterating.
        Iterator<Emitter> it = EMITTERS.values().iterator();
        while (it.hasNext()) {
            Emitter e = it.next();
            e.age++;
            if (e.age - e.lastUpdate > TIMEOUT) {
                if (e.hum != null) {
                    e.hum.fadeOut();
                }
                e.killGlow();
                it.remove();
                continue;
            }
            // Smooth the shown level between server updates.
            e.shown = Mth.lerp(0.35f, e.shown, e.progress);
            Vec3 hand = handOf(level, e);
            e.hand = hand;
            // Far emitters still age and smooth so the timeout and shown level stay current, but
            // spawn nothing.
            if (!Emit.near(hand)) {
                continue;
            }
            float p = Mth.clamp(e.shown, 0f, 1f);

            // Sustained glow and core at the hand, respawned when they die and
            // following the hand until the emitter is gone.
            if (e.glow == null || !e.glow.isAlive()) {
                // Copied into locals so the follow lambdas capture this id and emitter, which
                // handAt compares against the map.
                int id = e.id;
                Emitter em = e;
                // Kills the core too, since it is respawned together with the glow.
                e.killGlow();
                e.glow = Emit.spawn(Emit.b(FxKind.GLOW).color(e.color).size(0.36f).life(1).build(), hand);
                e.core = Emit.spawn(Emit.b(FxKind.CORE).color(0xFFFFFF).to(e.color).size(0.12f).life(1).build(), hand);
                if (e.glow != null) {
                    e.glow.sustain().follow(() -> handAt(id, em));
                }
                if (e.core != null) {
                    e.core.sustain().follow(() -> handAt(id, em));
                }
            }
            // Slight random flicker on the glow brightness.
            float flick = 0.9f + 0.1f * Emit.R.nextFloat();
            Minecraft mc = Minecraft.getInstance();
            // Dim the viewer's own glow in first person, where it sits near the camera.
            if (mc.getCameraEntity() == mc.player && mc.player != null && mc.player.getId() == e.id && mc.options.getCameraType().isFirstPerson()) {
                flick *= 0.25f;
            }
            if (e.glow != null) {
                // The second argument is divided by the spawn size, so it is a scale factor; at p
                // = 1 the glow reaches 0.36, i.e. scale 1.
                e.glow.sustainTo((0.20f + 0.30f * p) * flick, (0.14f + 0.22f * p) / 0.36f);
            }
            if (e.core != null) {
                // At p = 1 the core reaches 0.12, its spawn size, i.e. scale 1.
                e.core.sustainTo(0.80f * flick, (0.04f + 0.08f * p) / 0.12f);
            }

            // Inward gather motes; the rate grows with progress and is scaled by the
            // effect budget, with the fractional part spawned by chance.
            float rate = (1.2f + 3.2f * p) * Emit.budget();
            // The fraction becomes a chance for one extra, e.g. rate 2.3 spawns 2, or 3 with 30%
            // probability.
            int count = (int) rate + (Emit.R.nextFloat() < (rate - (int) rate) ? 1 : 0);
            // In first person with one's own charge only every other plain gather
            // particle spawns; otherwise plain particles and motes alternate.
            boolean selfFp = mc.getCameraEntity() == mc.player && mc.player != null && mc.player.getId() == e.id && mc.options.getCameraType().isFirstPerson();
            for (int i = 0; i < count; i++) {
                if (selfFp) {
                    if (i % 2 == 0) {
                        VanillaFx.gather(hand, e.color, Emit.rf(0.9f, 1.5f), 1);
                    }
                } else if (i % 2 == 1) {
                    // The spawn distance shrinks with progress, from 1.25 times the range at p = 0
                    // to 0.8 times at p = 1.
                    VanillaFx.gather(hand, e.color, Emit.rf(0.9f, 1.5f) * (1.25f - 0.45f * p), 1);
                } else {
                    Vec3 from = hand.add(Emit.randomDir().scale(Emit.rf(0.9f, 1.6f) * (1.25f - 0.45f * p)));
                    Emit.spawn(Emit.b(FxKind.MOTE).color(e.color).to(0xFFFFFF)
                            .size(Emit.rf(0.035f, 0.06f), 0.015f)
                            .life(8 + Emit.R.nextInt(5)).glowing()
                            .attract(hand).hold().build(), from, Vec3.ZERO).bright(0.8f);
                }
            }

            // Rhythmic pulse at full charge.
            if (p >= 1f && e.age % 10 == 0) {
                Emit.spawn(Emit.b(FxKind.RING).color(e.color).size(0.25f, 0.7f).life(10)
                        .easeOut().flash().build(), hand).bright(0.6f);
            }
        }
    }

    /** A looping hum that rises in volume and pitch with the charge and fades out when stopped. */
    private static final class HumSound extends AbstractTickableSoundInstance {
        private final Emitter e;
        private float level;
        private boolean fading;

        HumSound(Emitter e) {
            super(Sfx.CHARGE_HUM.get(), SoundSource.PLAYERS,
                    SoundInstance.createUnseededRandom());
            this.e = e;
            this.looping = true;
            this.delay = 0;
            // A near-silent start; tick ramps the level toward its target.
            this.volume = 0.01f;
            this.pitch = 0.6f;
            this.x = e.hand.x;
            this.y = e.hand.y;
            this.z = e.hand.z;
        }

        void fadeOut() {
            fading = true;
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }

        @Override
        public void tick() {
            float p = Mth.clamp(e.shown, 0f, 1f);
            // Target volume runs from 0.07 at no charge to 0.23 at full.
            float target = fading ? 0f : 0.07f + 0.16f * p;
            level = Mth.lerp(fading ? 0.35f : 0.2f, level, target);
            // Kept above zero so the looping instance is not treated as silent while it ramps.
            this.volume = Math.max(0.001f, level);
            // Pitch heads for 0.6 + 0.7·p², i.e. 1.3 at full charge; while fading it drifts upward
            // by about 1% per tick.
            this.pitch = Mth.lerp(0.25f, this.pitch, fading ? this.pitch * 1.04f : 0.6f + 0.7f * p * p);
            // The hum keeps following the hand the emitter last stored, including after the
            // emitter is removed.
            if (e.hand != null) {
                this.x = e.hand.x;
                this.y = e.hand.y;
                this.z = e.hand.z;
            }
            // The sound only ends once the fade has brought the level below 0.01, so removal from
            // the map does not cut it abruptly.
            if (fading && level < 0.01f) {
                stop();
            }
        }
    }

    private ChargeFx() {}
}
