package com.melberel.jjk.client;

import com.melberel.jjk.JJK;
import com.melberel.jjk.ability.CursedFlight;
import com.melberel.jjk.client.fx.AuraFx;
import com.melberel.jjk.client.fx.Emit;
import com.melberel.jjk.client.fx.FxParticle;
import com.melberel.jjk.client.fx.VanillaFx;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.FxOptions;
import com.melberel.jjk.gear.Gear;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.CursedTechnique;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

/*
 * CURSED FLIGHT — the client-side animation layer.
 *
 *   • pose        — flight pose picked from the smoothed motion read, with
 *                   hysteresis; carrier shikigami riders hang, broom riders
 *                   use the broom pose.
 *   • flight lean — render-state lean/bank from velocity in the body frame.
 *   • flight aura — cursed-energy glow, wisps and motes in the aura colour.
 *   • take-off    — ground ring + energy burst + sound ladder + rumble.
 *   • identity    — per-technique particle signature while flying, plus
 *                   Projection Sorcery frames for sprinting ground runners.
 */
public final class ClientFlight {

    /** Render-state keys for the lean and bank; values are degrees. */
    public static final ContextKey<Float> LEAN_KEY = new ContextKey<>(JJK.id("flight_lean"));
    public static final ContextKey<Float> BANK_KEY = new ContextKey<>(JJK.id("flight_bank"));
    /** Tilt pivot height above the feet. */
    public static final float PIVOT = 0.9f;

    /** Target lean (deg): forward while flying, gentle backward fall when coasting. */
    private static final float LEAN_FLY = 15f, LEAN_DASH = 40f, LEAN_BACK = -8f;
    /** Bank on turns (deg). */
    private static final float BANK_MAX = 14f;

    private static final double STILL_SQR = 0.0009; // motion-read deadzone, squared
    private static final double AURA_RANGE_SQR = 48 * 48;  // squared aura distance cull
    private static final double AURA_NEAR_SQR = 24 * 24;   // squared "cheap/far" distance threshold
    /** Aura-particle cap; gets scaled by the user's particle budget. */
    private static final int AURA_CAP = 48;
    private static final RandomSource R = RandomSource.create();

    private static final class Track {
        Vec3 last;
        Vec3 vel = Vec3.ZERO;
        boolean flying;
        int still;       // ticks without meaningful movement
        int age;         // tracked ticks, for periodic FX
        float lean, leanO, bank, bankO; // smoothed + previous (for partial-tick lerp)
        String pose = "", pending = ""; // hysteresis state machine
        int pendingTicks;
        float auraAcc;   // sub-particle emission budget
    }

    private static final Map<Integer, Track> TRACKS = new HashMap<>();
    /** Last tick each player was observed NOT flying — used to detect take-off. */
    private static final Map<Integer, Long> GROUNDED = new HashMap<>();

    /** Forces static init. */
    public static void init() {}

    public static boolean isFlying(Player p) {
        Track t = TRACKS.get(p.getId());
        return t != null && t.flying;
    }

    /** True while the player holds the hover pose. */
    public static boolean isHovering(Player p) {
        return "fly_hover".equals(pose(p));
    }

    /** Resolved flight pose for a player, or "" when not flying. */
    public static String pose(Player p) {
        if (p.getVehicle() instanceof Shikigami s && s.isCarrier()) {
            return "fly_hang";
        }
        Track t = TRACKS.get(p.getId());
        // Broom riders always use the broom pose.
        if (t != null && t.flying && Gear.isBroom(p.getMainHandItem())) {
            return "fly_broom";
        }
        return t != null && t.flying ? t.pose : "";
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            TRACKS.clear();
            GROUNDED.clear();
            return;
        }
        if (mc.isPaused()) return;
        long now = level.getGameTime();
        Vec3 cam = mc.gameRenderer.mainCamera().position();
        boolean firstPerson = mc.options.getCameraType().isFirstPerson();
        int budget = (int) (AURA_CAP * Emit.budget());

        for (Player p : level.players()) {
            boolean flying = CursedFlight.isCursedFlying(p) && p.isAlive();
            Track t = TRACKS.get(p.getId());
            // Non-flyers keep their Track only while their lean and bank settle back to zero; a
            // player with no Track and no flight is skipped entirely.
            if (!flying) {
                GROUNDED.put(p.getId(), now);
                if (t == null) continue;
            } else if (t == null) {
                t = new Track();
                TRACKS.put(p.getId(), t);
            }
            // Take-off only counts when the player was seen grounded within the last few ticks.
            boolean tookOff = flying && !t.flying && now - GROUNDED.getOrDefault(p.getId(), Long.MIN_VALUE / 2) <= 3;
            t.flying = flying;
            t.age++;

            // Smoothed motion read (player positions are server-set; deltas are coarse).
            Vec3 pos = p.position();
            Vec3 motion = t.last == null ? Vec3.ZERO : pos.subtract(t.last);
            // A jump of more than 4 blocks in one tick (16 = 4²) is treated as a teleport or
            // respawn and reads as no motion, so lean and aura don't spike.
            if (motion.lengthSqr() > 16.0) motion = Vec3.ZERO; // teleport / respawn
            t.last = pos;
            // Exponential smoothing: 55% new delta, 45% history. A one-tick jump of 0.4 from rest
            // reads 0.22, then 0.099 if the next delta is zero.
            t.vel = t.vel.scale(0.45).add(motion.scale(0.55));
            // A tick is "moving" when the raw delta exceeds 0.03 blocks (0.0009 = 0.03²); the
            // smoothed vel is not used here, so the pose and aura react to the latest delta.
            boolean moving = motion.lengthSqr() > STILL_SQR;
            t.still = moving ? 0 : t.still + 1;

            // Attitude: forward/lateral split in the body's yaw frame.
            double yaw = Math.toRadians(p.yBodyRot);
            // Forward is (-sin yaw, cos yaw) and right is (-cos yaw, -sin yaw), the same axes
            // bodyPoint uses. Positive side banks right.
            double fwd = t.vel.x * (-Math.sin(yaw)) + t.vel.z * Math.cos(yaw);
            double side = t.vel.x * (-Math.cos(yaw)) + t.vel.z * (-Math.sin(yaw));
            double horiz = Math.sqrt(t.vel.x * t.vel.x + t.vel.z * t.vel.z);
            boolean dash = flying && p.isSprinting() && fwd > 0.3;

            float targetLean = 0f, targetBank = 0f;
            if (flying) {
                if (fwd > 0.02) {
                    // Dash lean ramps from 15° at fwd 0.3 to 40° at fwd 0.7; e.g. fwd 0.5 gives 15
                    // + 25·0.5 = 27.5°. Normal flight reaches full 15° at fwd 0.25.
                    targetLean = dash
                            ? LEAN_FLY + (LEAN_DASH - LEAN_FLY) * (float) Mth.clamp((fwd - 0.3) / 0.4, 0, 1)
                            : LEAN_FLY * (float) Mth.clamp(fwd / 0.25, 0, 1);
                } else if (fwd < -0.02) {
                    // Backward drift tilts back up to -8°, full at fwd -0.2. The ±0.02 band leaves
                    // a small deadzone of no lean.
                    targetLean = LEAN_BACK * (float) Mth.clamp(-fwd / 0.2, 0, 1);
                }
                targetBank = BANK_MAX * (float) Mth.clamp(side / 0.25, -1, 1);
            }
            // Ease toward the targets; previous values kept for the partial-tick lerp.
            t.leanO = t.lean;
            t.bankO = t.bank;
            // Per-tick easing of 22% (lean) and 20% (bank). The old values are saved first so the
            // render hook can lerp across the partial tick.
            t.lean += (targetLean - t.lean) * 0.22f;
            t.bank += (targetBank - t.bank) * 0.20f;

            if (!flying) {
                // The Track is dropped only once both angles are under 0.2°, so landing eases the
                // pose out instead of snapping upright.
                if (Math.abs(t.lean) < 0.2f && Math.abs(t.bank) < 0.2f) TRACKS.remove(p.getId());
                continue; // settling lean only — nothing else to drive/spawn
            }

            // Flight pose with hysteresis; dash switches one tick sooner.
            String want = dash ? "fly_dash"
                    : horiz > 0.08 ? "fly_move"
                    : t.vel.y > 0.09 ? "fly_rise"
                    : t.vel.y < -0.09 ? "fly_descend"
                    : "fly_hover";
            // The first flying tick adopts the wanted pose at once, so there is no blank pose
            // while pendingTicks counts up.
            if (t.pose.isEmpty()) t.pose = want;
            // A new pose must be wanted for 3 straight ticks (2 for dash) before it's applied. Any
            // other want restarts the count, and matching the current pose clears pending.
            if (!want.equals(t.pose)) {
                if (!want.equals(t.pending)) { t.pending = want; t.pendingTicks = 0; }
                if (++t.pendingTicks >= (want.equals("fly_dash") ? 2 : 3)) t.pose = want;
            } else {
                t.pending = "";
            }

            // Invisible or distant players still get their lean and pose updated above; only the
            // particles and sounds are skipped.
            if (p.isInvisible()) continue;
            double dist = pos.distanceToSqr(cam);
            if (dist > AURA_RANGE_SQR) continue;
            boolean self = p == mc.player && firstPerson;
            SorcererData d = p.getData(ModAttachments.SORCERER);
            int aura = AuraFx.auraColor(d);

            // One player's FX failure is swallowed so the loop keeps updating every other player's
            // Track.
            try {
                if (tookOff) takeOff(level, p, t, aura, self);
                // budget is shared across all players in this tick. Once it's spent, later players
                // get no aura, but take-off and identity FX still run.
                if (budget > 0) {
                    budget -= aura(p, t, d, aura, dash, moving, self, dist > AURA_NEAR_SQR);
                }
                identity(level, p, t, d, motion, moving, dash, self);
            } catch (Exception ignored) {}
        }

        // Every 100 ticks, entries for entity ids no longer in the level are pruned from all three
        // maps.
        if (now % 100 == 0) {
            GROUNDED.keySet().removeIf(id -> level.getEntity(id) == null);
            TRACKS.keySet().removeIf(id -> level.getEntity(id) == null);
            LAST_FEET.keySet().removeIf(id -> level.getEntity(id) == null);
        }

        // Ground signatures (Projection frames) run outside the flight loop —
        // they trigger off sprinting on the ground.
        if (now % 4 == 0) {
            try { groundFrames(mc, level, cam, firstPerson); } catch (Exception ignored) {}
        }
    }

    /** Last feet position per Projection ground runner. */
    private static final Map<Integer, Vec3> LAST_FEET = new HashMap<>();

    /**
     * GROUND signatures — frames behind a sprinting, grounded Projection
     * Sorcery user, checked every 4 ticks.
     */
    private static void groundFrames(Minecraft mc, ClientLevel level, Vec3 cam, boolean firstPerson) {
        for (Player p : level.players()) {
            // Any break in the sprint clears the stored feet, so the first sample after restarting
            // only records a position and spawns nothing.
            if (!(p.isSprinting() && p.onGround() && !p.isInvisible() && p.isAlive())) {
                LAST_FEET.remove(p.getId());
                continue;
            }
            if (p == mc.player && firstPerson) continue;
            if (p.position().distanceToSqr(cam) > AURA_NEAR_SQR) continue;
            if (!p.hasData(ModAttachments.SORCERER)) continue;
            SorcererData d = p.getData(ModAttachments.SORCERER);
            if (!d.awakened() || d.heavenly() || !d.hasTechnique("projection_sorcery")) continue;
            Vec3 feet = p.position();
            Vec3 last = LAST_FEET.put(p.getId(), feet);
            if (last == null) continue;
            Vec3 motion = feet.subtract(last);
            // Requires about 0.22 blocks of horizontal travel over the 4-tick window (0.05 =
            // 0.22²).
            if (motion.horizontalDistanceSqr() < 0.05) continue;
            frame(p, feet, motion.scale(0.25), 0xDCE6FF);
        }
    }

    /** Body-local offset → world point, rotated about the pivot by lean and bank. */
    private static Vec3 bodyPoint(Player p, Track t, double fwd, double side, double y) {
        double yaw = Math.toRadians(p.yBodyRot);
        double lean = Math.toRadians(t.lean), bank = Math.toRadians(t.bank);
        // around the pivot height, rotate the (fwd, up) plane by lean, then the (side, up) by bank
        double dy = y - PIVOT;
        double f2 = fwd * Math.cos(lean) + dy * Math.sin(lean);
        double u2 = dy * Math.cos(lean) - fwd * Math.sin(lean);
        double s2 = side * Math.cos(bank) + u2 * Math.sin(bank);
        double u3 = u2 * Math.cos(bank) - side * Math.sin(bank);
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);      // entity forward
        double rx = -Math.cos(yaw), rz = -Math.sin(yaw);     // entity right
        // oldPosition is used as the base point, so particles line up with the previous-tick
        // position rather than the current one.
        Vec3 o = p.oldPosition();
        return o.add(fx * f2 + rx * s2, PIVOT + u3, fz * f2 + rz * s2);
    }

    /** Unit vector pointing against the motion (or the look direction when still). */
    private static Vec3 backDir(Player p, Track t) {
        // Below a speed of 0.01 (0.0001 = 0.01²), normalize would be unstable, so the look
        // direction is used instead.
        Vec3 v = t.vel.lengthSqr() > 0.0001 ? t.vel.normalize() : p.getLookAngle();
        return v.scale(-1);
    }

    /** The flight aura; returns how many particles it spawned. */
    private static int aura(Player p, Track t, SorcererData d, int color, boolean dash,
                            boolean moving, boolean self, boolean far) {
        float rate = dash ? 3.4f : moving ? 1.7f : 1.0f;
        if (self) rate = 0.35f;   // first person stays calm
        if (far) rate *= 0.5f;
        // Fractional rates carry over between ticks; e.g. rate 1.7 emits 1, 2, 2, 1… Each tick
        // emits at most 5, and the surplus stays banked.
        t.auraAcc += rate * Emit.budget();
        int n = Math.min(5, (int) t.auraAcc);
        t.auraAcc -= n;

        // The shade factor is 0.6 for one specific aura colour and 0.35 for all others.
        int deep = Emit.mix(color, 0x000000, color == 0x7A0610 ? 0.6f : 0.35f);
        Vec3 back = backDir(p, t);
        double speed = t.vel.length();
        int spawned = 0;

        // Body glow — sparse pulses.
        if (t.age % (self ? 8 : 5) == 0) {
            FxParticle g = Emit.spawn(Fx.particle(FxKind.GLOW).color(color).size(0.45f, 0.75f)
                    .life(9).flat(Fx.UP).easeOut().build(), bodyPoint(p, t, 0, 0, 0.02));
            if (g != null) g.bright(dash ? 0.30f : 0.18f);
            // Counted even when spawn returns null, so the budget is charged per attempt.
            spawned++;
        }

        for (int i = 0; i < n; i++) {
            Vec3 pos;
            Vec3 v;
            if (self) {
                // Near-screen: hands or feet, not a field.
                boolean hand = R.nextFloat() < 0.5f;
                pos = hand ? bodyPoint(p, t, 0.1, R.nextBoolean() ? 0.42 : -0.42, 0.72)
                        : bodyPoint(p, t, rnd(0.15), rnd(0.25), 0.05);
                v = new Vec3(0, 0.02, 0);
            } else if (dash) {
                pos = bodyPoint(p, t, rnd(0.2), rnd(0.30), 0.2 + R.nextDouble() * 1.55);
                v = back.scale(0.12 + speed * 0.35).add(0, 0.01, 0);
            } else if (moving) {
                pos = bodyPoint(p, t, rnd(0.20), rnd(0.32), R.nextDouble() * 1.7);
                v = back.scale(0.05 + speed * 0.25).add(0, 0.03, 0); // wisps trail back + ride up
            } else if (R.nextFloat() < 0.55f) {
                // Hover: rising motes beside the head.
                pos = bodyPoint(p, t, rnd(0.08), (R.nextBoolean() ? 1 : -1) * (0.30 + R.nextDouble() * 0.12), 1.35 + R.nextDouble() * 0.10);
                v = new Vec3(rnd(0.006), 0.045 + R.nextDouble() * 0.02, rnd(0.006));
            } else {
                // Hover: motes on a ring around the body.
                double a = R.nextDouble() * Math.PI * 2;
                pos = p.oldPosition().add(Math.cos(a) * 0.36, Math.pow(R.nextDouble(), 1.4) * 1.5, Math.sin(a) * 0.36);
                v = new Vec3(0, 0.03, 0);
            }
            spawned++;
            float size = (self ? 0.09f : dash ? 0.20f : 0.15f) * rf(0.8f, 1.2f);
            boolean wispy = R.nextFloat() < 0.45f; // vanilla flame/dust share
            if (wispy) {
                if (!self && (dash || R.nextFloat() < 0.5f)) {
                    VanillaFx.add(VanillaFx.flame(color), pos, v.scale(0.5));
                } else {
                    VanillaFx.add(VanillaFx.dust(R.nextBoolean() ? color : deep, self ? 0.5f : 0.9f), pos, v);
                }
            } else {
                // Dark wisp body, with an occasional brighter core.
                FxParticle body = Emit.spawn(Fx.particle(FxKind.WISP).color(color).to(deep)
                        .size(size * 0.70f, size * 1.20f).life((dash ? 8 : 12) + R.nextInt(8))
                        .gravity(-0.04f).drag(dash ? 0.84f : 0.90f).dark().flicker().build(), pos, v);
                if (body != null) body.alpha(self ? 0.18f : dash ? 0.42f : 0.30f);
                if (!self && R.nextFloat() < 0.45f) {
                    FxParticle core = Emit.spawn(Fx.particle(FxKind.WISP).color(Emit.mix(color, 0xFFFFFF, 0.3f))
                            .to(color).size(size * 0.5f, size * 0.85f).life(9 + R.nextInt(5))
                            .gravity(-0.04f).drag(0.90f).flicker().build(), pos, v);
                    if (core != null) core.bright(dash ? 0.30f : 0.18f);
                    spawned++;
                }
            }
        }

        if (dash && !self) {
            // Speed-line streaks ahead of the body, shooting backward.
            if (R.nextFloat() < 0.8f * Emit.budget()) {
                Vec3 at = bodyPoint(p, t, 0.3 + R.nextDouble() * 0.6, rnd(0.7), R.nextDouble() * 1.9);
                Emit.spawn(Fx.particle(FxKind.SPARK).color(Emit.mix(color, 0xFFFFFF, 0.6f))
                        .size(0.05f, 0.02f).life(5).streak().glowing().build(),
                        at, back.scale(0.9 + speed));
                spawned++;
            }
            // Trail ghosts: every 3rd tick, 4 held glows stacked behind the body.
            if (t.age % 3 == 0) {
                Vec3 off = back.scale(0.55);
                for (int k = 0; k < 4; k++) {
                    Vec3 at = bodyPoint(p, t, 0, rnd(0.12), 0.25 + k * 0.45).add(off);
                    FxParticle ghost = Emit.spawn(Fx.particle(FxKind.GLOW).color(color)
                            .size(0.32f, 0.20f).life(6).hold().build(), at);
                    if (ghost != null) ghost.alpha(0.16f);
                }
                // Counted as 4 whether or not each ghost spawned.
                spawned += 4;
            }
        }
        return spawned;
    }

    /** Take-off: ground flash + energy burst + sound ladder. */
    private static void takeOff(ClientLevel level, Player p, Track t, int color, boolean self) {
        Vec3 feet = p.position().add(0, 0.06, 0);
        FxParticle ring = Emit.spawn(Fx.particle(FxKind.SHOCKWAVE).color(color).size(0.3f, 2.4f)
                .life(12).flat(Fx.UP).easeOut().build(), feet);
        if (ring != null) ring.bright(0.5f);
        Emit.spawn(Fx.particle(FxKind.RING).color(Emit.mix(color, 0xFFFFFF, 0.4f)).size(0.2f, 1.4f)
                .life(9).flat(Fx.UP).easeOut().build(), feet.add(0, 0.05, 0));
        // The first-person take-off burst is smaller (5 vs 12 before scaling) so it doesn't fill
        // the screen.
        int n = Emit.n(self ? 5f : 12f);
        for (int i = 0; i < n; i++) {
            double a = R.nextDouble() * Math.PI * 2;
            Vec3 dir = new Vec3(Math.cos(a), 0.4 + R.nextDouble() * 0.6, Math.sin(a));
            Vec3 at = feet.add(dir.x * 0.30, R.nextDouble() * 0.4, dir.z * 0.30);
            // Alternate vanilla flames and dark wisps.
            if (i % 2 == 0) {
                VanillaFx.add(VanillaFx.flame(color), at, dir.scale(0.08));
            } else {
                FxParticle w = Emit.spawn(Fx.particle(FxKind.WISP).color(color).to(Emit.mix(color, 0, 0.35f))
                        .size(0.14f, 0.26f).life(12 + R.nextInt(6)).gravity(-0.05f).drag(0.88f)
                        .dark().flicker().build(), at, dir.scale(0.12));
                if (w != null) w.alpha(0.40f);
            }
        }
        for (int i = 0; i < Emit.n(4f); i++) { // grounded dust kick
            VanillaFx.add(ParticleTypes.CLOUD, feet.add(rnd(0.4), 0, rnd(0.4)), new Vec3(rnd(0.08), 0.01, rnd(0.08)));
        }
        double x = p.getX(), y = p.getY(), z = p.getZ();
        level.playLocalSound(x, y, z, SoundEvents.BREEZE_WIND_CHARGE_BURST.value(),
                SoundSource.PLAYERS, 0.45f, 1.25f, false);
        level.playLocalSound(x, y, z, SoundEvents.SOUL_ESCAPE.value(),
                SoundSource.PLAYERS, 1.0f, 0.75f, false);
        level.playLocalSound(x, y, z, SoundEvents.WARDEN_SONIC_BOOM,
                SoundSource.PLAYERS, 0.07f, 1.8f, false);
        // Rumble only for the local player; other players' take-offs are visual and audio only.
        if (p == Minecraft.getInstance().player) ControlifyBridge.rumble(25, 5);
    }

    /** Per-technique flight particles. */
    private static void identity(ClientLevel level, Player p, Track t, SorcererData d,
                                 Vec3 motion, boolean moving, boolean sprinting, boolean self) {
        CursedTechnique tech = d.technique();
        String id = tech == null ? "" : tech.id();
        int color = d.color();
        Vec3 feet = p.oldPosition();
        // Emits every 2 ticks on a dash, 3 while moving, and 9 while hovering; in first person the
        // interval doubles, e.g. hover becomes every 18 ticks.
        int every = sprinting ? 2 : moving ? 3 : 9;
        if (self) every *= 2;
        if (t.age % every != 0) return;

        switch (id) {
            case "limitless" -> limitless(level, t, feet, moving);
            case "disaster_flames" -> flames(level, feet, moving, sprinting, color);
            case "disaster_tides" -> tides(level, feet, moving, sprinting);
            case "ten_shadows" -> ink(level, feet, moving);
            case "projection_sorcery" -> {
                // Frames need age divisible by both every (2) and 4, so they appear every 4th
                // tick; the rest of the time, and in first person, the simple accent is used.
                if (sprinting && !self && t.age % 4 == 0) frame(p, feet, motion, color);
                else simple(level, feet, moving, color);
            }
            default -> simple(level, feet, moving, color);
        }
    }

    /** LIMITLESS: ground rings under the feet plus drifting glow motes. */
    private static void limitless(ClientLevel level, Track t, Vec3 feet, boolean moving) {
        // The ring timing combines with identity's gate: while moving, the interval is lcm(3,6) =
        // 6 ticks, and the ring only fires on ticks that also passed that gate.
        if (t.age % (moving ? 6 : 18) == 0) {
            Emit.spawn(Fx.particle(FxKind.RING).color(0xBFE4FF).to(0x6FB8FF)
                    .size(0.15f, moving ? 0.9f : 1.3f).life(moving ? 14 : 24)
                    .flat(Fx.UP).easeOut().build(), feet.add(0, -0.08, 0));
        }
        Vec3 at = around(feet.add(0, 0.2 + R.nextDouble() * 0.6, 0), 0.4);
        if (R.nextBoolean()) {
            add(level, ParticleTypes.GLOW, at, new Vec3(0, -0.010, 0));
        } else {
            Emit.spawn(Fx.glowDust(0xCFEAFF, 0.5f), at, new Vec3(0, -0.005, 0));
        }
    }

    /** FLAMES: flames under the feet, smoke while moving, embers while sprinting. */
    private static void flames(ClientLevel level, Vec3 feet, boolean moving, boolean sprinting, int color) {
        Vec3 at = around(feet.add(0, 0.05, 0), 0.20);
        add(level, R.nextFloat() < 0.6f ? ParticleTypes.SMALL_FLAME : ParticleTypes.FLAME,
                at, new Vec3(0, -0.03, 0));
        if (moving && R.nextFloat() < 0.5f) add(level, ParticleTypes.SMOKE, around(feet, 0.25), new Vec3(0, -0.01, 0));
        if (sprinting && R.nextFloat() < 0.35f) {
            Emit.spawn(Fx.ember(color), around(feet, 0.3), new Vec3(0, 0.02, 0));
        }
    }

    /** TIDES: falling water, bubbles, splashes and falling droplets. */
    private static void tides(ClientLevel level, Vec3 feet, boolean moving, boolean sprinting) {
        add(level, ParticleTypes.FALLING_WATER, around(feet.add(0, 0.1, 0), 0.25), Vec3.ZERO);
        if (R.nextFloat() < (moving ? 0.6f : 0.3f)) {
            add(level, ParticleTypes.BUBBLE_POP, around(feet.add(0, 0.3, 0), 0.35), new Vec3(0, 0.01, 0));
        }
        if (sprinting && R.nextFloat() < 0.5f) add(level, ParticleTypes.SPLASH, around(feet, 0.3), Vec3.ZERO);
        if (moving && R.nextFloat() < 0.4f) {
            Emit.spawn(Fx.particle(FxKind.MOTE).color(0x9FD4FF).to(0x3F8FE0)
                    .size(0.07f, 0.04f).life(18).gravity(0.6f).drag(0.97f).build(),
                    around(feet.add(0, 0.2, 0), 0.25), Vec3.ZERO);
        }
    }

    /** TEN SHADOWS: dark falling motes, with squid ink while moving. */
    private static void ink(ClientLevel level, Vec3 feet, boolean moving) {
        Emit.spawn(Fx.particle(FxKind.MOTE).color(0x14121C).to(0x050408)
                .size(0.09f, 0.05f).life(22).gravity(0.7f).drag(0.98f).dark()
                .build(), around(feet.add(0, 0.05, 0), 0.2), Vec3.ZERO);
        if (moving && R.nextFloat() < 0.3f) {
            add(level, ParticleTypes.SQUID_INK, around(feet, 0.2), new Vec3(0, -0.04, 0));
        }
    }

    /**
     * PROJECTION SORCERY: two rectangular frame outlines of motes left behind
     * the runner, the first with a glow in its middle.
     */
    private static void frame(Player p, Vec3 feet, Vec3 motion, int color) {
        Vec3 dir = new Vec3(motion.x, 0, motion.z);
        // With no horizontal motion, the frame faces the flattened look direction; looking
        // straight up or down gives zero length, and no frame is drawn.
        if (dir.lengthSqr() < 1.0e-4) dir = p.getLookAngle().multiply(1, 0, 1);
        if (dir.lengthSqr() < 1.0e-4) return;
        // side is perpendicular to travel in the horizontal plane, so the frame spans 0.8 blocks
        // across the path.
        Vec3 side = new Vec3(-dir.z, 0, dir.x).normalize();
        double w = 0.4;
        double h = p.getBbHeight();
        Vec3 back = dir.normalize();
        for (int layer = 0; layer < 2; layer++) {
            // The second layer sits 0.35 blocks further back than the first, with dimmer,
            // shorter-lived motes.
            Vec3 base = feet.subtract(back.scale(0.3 + layer * 0.35));
            FxOptions mote = Fx.particle(FxKind.MOTE).color(layer == 0 ? color : Emit.mix(color, 0x404858, 0.5f))
                    .to(0xFFFFFF).size(layer == 0 ? 0.045f : 0.035f, 0.02f).life(layer == 0 ? 9 : 7).hold().glowing()
                    .build();
            // At least 2 segments per edge even on minimal particle settings, so the rectangle is
            // still readable; i runs through perSide inclusive to close the corners.
            int perSide = Math.max(2, Emit.n(5f));
            for (int i = 0; i <= perSide; i++) {
                double f = (double) i / perSide;
                // right edge, left edge, bottom edge, top edge
                Emit.spawn(mote, base.add(side.scale(w)).add(0, h * f, 0));
                Emit.spawn(mote, base.add(side.scale(-w)).add(0, h * f, 0));
                Emit.spawn(mote, base.add(side.scale(-w + 2 * w * f)));
                Emit.spawn(mote, base.add(side.scale(-w + 2 * w * f)).add(0, h, 0));
            }
            if (layer == 0) {
                Emit.spawn(Fx.particle(FxKind.GLOW).color(color).size(Math.max(0.3f, (float) w), 0.2f).life(6).build(),
                        base.add(0, h * 0.5, 0));
            }
        }
    }

    /** General-motion accent for techniques without their own signature. */
    private static void simple(ClientLevel level, Vec3 feet, boolean moving, int color) {
        Vec3 at = around(feet.add(0, 0.1, 0), 0.25);
        if (R.nextBoolean()) {
            add(level, Fx.swirl(color), at, Vec3.ZERO);
        } else {
            Emit.spawn(Fx.dust(color, moving ? 0.9f : 0.6f), at, new Vec3(0, -0.02, 0));
        }
    }

    /**
     * Uniform value in [-r, r).
     */
    private static double rnd(double r) { return (R.nextDouble() - 0.5) * 2 * r; }
    private static float rf(float min, float max) { return min + R.nextFloat() * (max - min); }
    private static Vec3 around(Vec3 c, double r) { return c.add(rnd(r), 0, rnd(r)); }

    private static void add(ClientLevel level, ParticleOptions p, Vec3 at, Vec3 v) {
        level.addParticle(p, at.x, at.y, at.z, v.x, v.y, v.z);
    }

    // ── render hooks: lean and bank on the avatar render state ──

    @EventBusSubscriber(modid = "jjk", value = Dist.CLIENT)
    public static final class RenderHooks {

        @SubscribeEvent
        public static void onRenderStateModifiers(RegisterRenderStateModifiersEvent event) {
            event.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
                @Override
                public <T extends Avatar & ClientAvatarEntity> void accept(T avatar, AvatarRenderState state) {
                    Track t = TRACKS.get(avatar.getId());
                    // Only tracked players are tilted. Once the Track is removed after settling,
                    // rendering goes back to normal.
                    if (t == null) return;
                    float pt = state.partialTick;
                    float lean = Mth.lerp(pt, t.leanO, t.lean);
                    float bank = Mth.lerp(pt, t.bankO, t.bank);
                    // Tiny angles are skipped, so no render data is set and xRot stays untouched.
                    if (Math.abs(lean) < 0.05f && Math.abs(bank) < 0.05f) return;
                    state.setRenderData(LEAN_KEY, lean);
                    state.setRenderData(BANK_KEY, bank);
                    // The lean is folded into the head pitch, clamped to ±90°, so the head stays
                    // level with the tilted body.
                    state.xRot = Mth.clamp(state.xRot - lean, -90f, 90f);
                }
            });
        }

        private RenderHooks() {}
    }

    private ClientFlight() {}
}
