package com.melberel.jjk.client.fx;

import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.network.DomainHushPayload;
import com.melberel.jjk.util.Guard;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client half of domain hush: while any domain is being cast (from the
 * server's {@link DomainHushPayload} notices) sounds are cancelled, and a
 * cowbell rings for {@link #RING} ticks when the domain activates. Each cast
 * holds the hush only for a limited time, so the world can't stay mute.
 * {@link #own} lets the cowbell itself through, and {@link #exempt} lets
 * other deliberate sounds through.
 */
public final class DomainHush {

    /** Hold for a cast whose length the payload does not state. */
    private static final int MAX_SILENT = 80;

    /** Ticks the ring lasts - four drone strikes at intervals ({@link #ring}). */
    private static final int RING = 40;

    /**
     * Ticks after activation during which sounds pass through the hush, as
     * long as no cast is pending.
     */
    private static final int GRACE = 6;

    /** In-flight casts on this client: domain id -> tick the hush must end. */
    private static final Map<Integer, Long> PENDING = new HashMap<>();

    /**
     * Weak keys: an exempt sound drops out of the set once the sound engine lets go of it, so the
     * set never needs clearing by hand.
     */
    private static final Set<SoundInstance> EXEMPT = Collections.newSetFromMap(new WeakHashMap<>());

    /** 0: default bell sounds; -1: no sound; otherwise a {@link Sfx} cue's id to play. */
    private static int ringCue;

    private static long now;
    /**
     * Starts far in the past so ringing() is false and a first activation passes the "now -
     * ringStart > 10" test; halving leaves room to subtract now without overflow.
     */
    private static long ringStart = Long.MIN_VALUE / 2;
    private static float ringVolume = 1f;
    /**
     * Same far-past start as ringStart, so no grace window is open before the first activation.
     */
    private static long graceUntil = Long.MIN_VALUE / 2;

    /** True while {@link #play} plays, so the cowbell passes its own mute. */
    private static boolean playingOwn;

    /**
     * Hush state as of the last tick; a true-to-false change is what triggers the summary log.
     */
    private static boolean wasHushed;
    /**
     * Counters and samples for that summary; reset only when a cast starts a fresh hush, so
     * overlapping casts add into one report.
     */
    private static int cancelled;
    private static int retriggers;
    private static final StringBuilder SAMPLE = new StringBuilder();
    private static final StringBuilder PASSED = new StringBuilder();

    private DomainHush() {
    }

    /**
     * Call once; each call adds one more tick listener, and every extra listener advances the
     * clock again within the same tick.
     */
    static void init() {
        NeoForge.EVENT_BUS.addListener(DomainHush::tick);
    }

    /** Whether domain hush is on, read from {@link Config#DOMAIN_HUSH}. */
    private static boolean enabled() {
        try {
            return Config.DOMAIN_HUSH.get();
        } catch (IllegalStateException notLoaded) {
            return true; // config not loaded yet (early frames): fail open
        }
    }

    /** Applies one notice relayed by the server. */
    public static void handle(DomainHushPayload payload) {
        if (!enabled()) return;
        switch (payload.kind()) {
            case 0 -> {
                boolean fresh = !hushed();
                // A fresh hush starts clean.
                if (fresh) {
                    cancelled = 0;
                    SAMPLE.setLength(0);
                    PASSED.setLength(0);
                }
                // Mute until the domain resolves or its use ends (the payload
                // carries the use length plus a margin); MAX_SILENT only if it
                // could not be stated.
                int hold = payload.ticks() > 0 ? Math.min(240, payload.ticks() + 10) : MAX_SILENT;
                // putIfAbsent: a repeated cast notice for the same id keeps its first deadline and
                // does not extend the hush. The hold is capped at 240 ticks, e.g. ticks=100 gives
                // 110 and ticks=300 gives 240.
                PENDING.putIfAbsent(payload.id(), now + hold);
                // An active ring keeps its sound even if two casts overlap.
                if (!ringing()) {
                    // Stops every sound already playing, since silence() can only cancel sounds
                    // that start later.
                    Minecraft.getInstance().getSoundManager().stop();
                }
                JJK.devLog("[DomainHush] client: domain {} cast -> silence ({} pending{})",
                        payload.id(), PENDING.size(), fresh ? ", all playing sounds stopped" : "");
            }
            case 1 -> {
                PENDING.remove(payload.id());
                // A short window lets the activation's own sounds through.
                graceUntil = now + GRACE;
                // If a ring is still going when the next domain fires, share it
                // at the louder volume rather than restarting it. No new cue, so
                // the original's voice holds.
                if (now - ringStart > 10) {
                    // The tick handler increments now before it rings, so elapsed is 0 on the next
                    // tick and the opening strike plays then.
                    ringStart = now + 1; // the ring starts on the next tick
                    ringCue = payload.cue();
                    // Clamped to 0.05..1; a payload volume of 0 still rings faintly.
                    ringVolume = Math.max(0.05f, Math.min(1f, payload.volume()));
                    retriggers = 0;
                    JJK.devLog("[DomainHush] client: domain {} activated -> cowbell", payload.id());
                } else {
                    // No lower clamp here: the existing volume is already at least 0.05, and max
                    // keeps it there.
                    ringVolume = Math.max(ringVolume, Math.min(1f, payload.volume())); // keep the louder volume
                    JJK.devLog("[DomainHush] client: domain {} activated during a ring -> shared", payload.id());
                }
            }
            case 3 -> {
                // A non-striking tell: its own sound, nothing else touched.
                Sfx.Cue cue = Sfx.byId(payload.cue());
                if (cue != null) playCue(cue, Math.max(0.05f, Math.min(1f, payload.volume())));
                JJK.devLog("[DomainHush] client: domain {} tell {}", payload.id(),
                        cue == null ? payload.cue() : cue.name());
            }
            default -> { // the cast broke off - cancel, play no resolution.
                PENDING.remove(payload.id());
                JJK.devLog("[DomainHush] client: domain {} cast broke off ({} pending)",
                        payload.id(), PENDING.size());
            }
        }
    }

    /** Whether the resolution's ring still plays. */
    private static boolean ringing() {
        return (now - ringStart) < RING;
    }

    /** Pending casts hush the world; so does a ring at full volume, but not a quieter one. */
    private static boolean hushed() {
        // The 0.99 threshold matches the one play() uses to pick the lowered pitch, so a ring
        // counts as "shared" exactly when it does not hush.
        return !PENDING.isEmpty() || (ringing() && ringVolume >= 0.99f);
    }

    /** True while {@link #play} plays, so the cowbell passes its own mute. */
    static boolean own() {
        return playingOwn;
    }

    /**
     * Returns true if the sound should be cancelled. The cowbell carries
     * {@link #own}; individually {@link #exempt} sounds play through untouched.
     */
    static boolean silence(SoundInstance sound) {
        // Order matters: the cowbell's own sounds and exempt sounds are never counted or sampled.
        if (playingOwn || !hushed() || EXEMPT.contains(sound)) return false;
        // Grace applies only once no cast is pending; a second cast still in flight keeps the mute
        // in force during the window.
        if (now < graceUntil && PENDING.isEmpty()) {
            // Sample buffers are capped (300/200 chars) so a long hush cannot grow them without
            // bound; the counter itself is not capped.
            if (PASSED.length() < 300) PASSED.append(sound.getIdentifier()).append(' ');
            return false;
        }
        cancelled++;
        if (SAMPLE.length() < 200) SAMPLE.append(sound.getIdentifier()).append(' ');
        return true;
    }

    private static void tick(ClientTickEvent.Post event) {
        Guard.accept("DomainHush.tick", event, ev -> tickBody(ev));
    }

    /** Advances the clock, expires casts, drives the ring and logs when a hush ends. */
    private static void tickBody(ClientTickEvent.Post event) {
        now++;
        Minecraft mc = Minecraft.getInstance();
        // Without a level (menu or disconnect), all hush state is dropped so a stale cast cannot
        // mute the next world. The ring fields also move into the past so it stops at once.
        if (mc.level == null) {
            PENDING.clear();
            graceUntil = ringStart = Long.MIN_VALUE / 2;
            wasHushed = false;
            return;
        }
        // Each cast expires at its deadline even if no resolve or break-off notice ever arrives.
        PENDING.values().removeIf(until -> now > until); // safety unmute
        // Runs ring() once per tick while elapsed is 0..RING-1, so the checks on exact elapsed
        // values each fire once.
        if (ringing()) ring((int) (now - ringStart));
        // A hush just ended: log what it cancelled.
        boolean hushedNow = hushed();
        if (!hushedNow && wasHushed) {
            JJK.devLog("[DomainHush] client: hush over - cancelled {} sound(s) during it [{}], cowbell retriggers {}",
                    cancelled, SAMPLE.toString().trim(), retriggers);
            JJK.devLog("[DomainHush] client: let through at activation (the domain's explosion): [{}]",
                    PASSED.toString().trim());
        }
        wasHushed = hushedNow;
    }

    /**
     * Plays the ring for tick {@code elapsed}: either the domain's own cue once,
     * or the bells at the start and a fading drone strike every 10 ticks.
     */
    private static void ring(int elapsed) {
        float progress = elapsed / (float) RING;
        // The activating user's own cue sound stands in for the bells - the
        // global hush means their tell would otherwise never be heard.
        if (ringCue != 0) {
            // A cue of -1 still holds the ring window, and so the hush at full volume, but plays
            // nothing.
            Sfx.Cue cue = ringCue == -1 ? null : Sfx.byId(ringCue);
            if (elapsed == 0 && cue != null) playCue(cue, ringVolume);
            if (elapsed == RING - 1) {
                JJK.devLog("[DomainHush] client: the domain's own tell rang ({})",
                        cue == null ? "none" : cue.name());
            }
            return;
        }
        if (elapsed == 0) { // the opening strike
            play(SoundEvents.BELL_BLOCK, 1.0f, 0.5f);
            play(SoundEvents.BELL_RESONATE, 1.0f, 0.5f);
            play(SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, 0.9f, 0.5f);
            play(SoundEvents.WARDEN_HEARTBEAT, 1.0f, 0.5f);
        }
        if (elapsed == 2) play(SoundEvents.BELL_BLOCK, 0.6f, 0.53f); // a touch higher
        // Fires at elapsed 4, 14, 24 and 34 (four strikes when RING=40). Volume falls from 0.9 to
        // 0.15, e.g. 1-34/40=0.15.
        if (elapsed % 10 == 4) {
            // A drone strike every 10 ticks, fading over the ring.
            play(SoundEvents.BEACON_AMBIENT, Math.max(0.15f, 1f - progress), 0.5f);
            retriggers++;
        }
        if (elapsed == 14) play(SoundEvents.AMETHYST_BLOCK_RESONATE, 0.25f, 0.5f); // crystalline tail
        if (elapsed == 24) play(SoundEvents.BELL_RESONATE, 0.5f, 0.5f); // the second note
        if (elapsed == RING - 1) {
            JJK.devLog("[DomainHush] client: the toll rang out ({} drone strikes over {} ticks)",
                    retriggers, RING);
        }
    }

    /** Lets a sound play through an active hush. */
    public static void exempt(SoundInstance sound) {
        EXEMPT.add(sound);
    }

    /**
     * Plays every layer of a {@link Sfx} cue, each tamed through
     * {@link Sfx#tame} and exempted so the hush lets it through.
     */
    private static void playCue(Sfx.Cue cue, float volume) {
        Minecraft mc = Minecraft.getInstance();
        for (Sfx.Layer layer : cue.layers()) {
            SoundEvent original;
            try {
                original = layer.sound().get();
            } catch (Exception e) {
                continue;
            }
            SoundEvent sound = Sfx.tame(original);
            if (sound == null) continue;
            // Pitch is clamped to 0.5..2.
            float pitch = Math.max(0.5f, Math.min(2f, layer.pitch()));
            // Relative to the listener with no attenuation, so the sound is heard at full level
            // wherever the player stands.
            SoundInstance instance = new SimpleSoundInstance(sound.location(), SoundSource.MASTER,
                    layer.volume() * volume * Sfx.tameVolume(original, sound), pitch,
                    SoundInstance.createUnseededRandom(), false, 0,
                    SoundInstance.Attenuation.NONE, 0, 0, 0, true);
            // Exempted before it is played or queued, so silence() lets it through even with
            // delayed playback.
            EXEMPT.add(instance);
            if (layer.delay() > 0) {
                mc.getSoundManager().playDelayed(instance, layer.delay());
            } else {
                mc.getSoundManager().play(instance);
            }
        }
    }

    private static void play(SoundEvent event, float volume, float pitch) {
        // A quieter (shared) ring plays slightly lower.
        if (ringVolume < 0.99f) {
            // A shared ring sits about 7% lower in pitch, e.g. 0.5 becomes 0.465.
            pitch *= 0.93f;
        }
        SoundInstance instance = new SimpleSoundInstance(event.location(), SoundSource.MASTER,
                volume * ringVolume, pitch, SoundInstance.createUnseededRandom(),
                false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true);
        // Raised only for the duration of the play call, which is when silence() is consulted. The
        // finally block lowers it again if play throws, so the mute can never stay bypassed.
        playingOwn = true;
        try {
            Minecraft.getInstance().getSoundManager().play(instance);
        } finally {
            playingOwn = false;
        }
    }
}
