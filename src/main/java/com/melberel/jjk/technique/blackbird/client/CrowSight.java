package com.melberel.jjk.technique.blackbird.client;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.technique.blackbird.CrowFlight;
import com.melberel.jjk.technique.blackbird.CrowLink;
import com.melberel.jjk.util.Guard;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

/**
 * Client side of seeing and flying through a crow shikigami.
 * When the server links a crow, the player's input is swapped for an empty one,
 * the camera moves to the crow, and flight is predicted locally with
 * {@link CrowFlight}. Server syncs are matched by sequence number against the
 * local history; on disagreement the remaining history is re-predicted from the
 * server state and the visible position eases over via a decaying offset.
 */
@EventBusSubscriber(modid = "jjk", value = Dist.CLIENT)
public final class CrowSight {

    public static final Identifier SIGHT = JJK.id("crow_sight");
    public static final Identifier SIGHT_FAR = JJK.id("crow_sight_far");

    private static int crowId = -1;
    /** 0 off · 1 flying · 2 held. */
    private static int state = 0;
    private static int waited;
    private static boolean attached;

    private static Vec3 pos = Vec3.ZERO;
    private static Vec3 vel = Vec3.ZERO;
    private static Vec3 offset = Vec3.ZERO;
    private static double range;
    private static float lookYaw, lookPitch;
    private static float bodyYaw, bodyPitch;
    private static float roll;
    private static int seq;
    private static long lastFrame;
    private static ClientInput saved;

    /** seq-tagged input/prediction history awaiting the server echo, bounded in size. */
    private static final ArrayDeque<Hist> HIST = new ArrayDeque<>();

    private static final class Hist {
        final int seq;
        final CrowFlight.Input in;
        Vec3 pos, vel;
        Hist(int seq, CrowFlight.Input in, Vec3 pos, Vec3 vel) {
            this.seq = seq; this.in = in; this.pos = pos; this.vel = vel;
        }
    }

    // Harness hooks.
    public static int[] testInput;     // fwd, strafe, flags — replaces reading the keyboard
    public static int corrections;     // arrivals that disagreed with prediction
    public static double worstGap;     // worst predicted-vs-arrived gap, blocks

    private CrowSight() {}

    /** True while the view is attached to the crow. */
    public static boolean active() { return attached; }

    public static int state() { return state; }

    public static Vec3 predicted() { return pos; }

    /** Sets the look direction in degrees; pitch is clamped to ±89. */
    public static void look(float yaw, float pitch) {
        lookYaw = yaw;
        lookPitch = Mth.clamp(pitch, -89.0f, 89.0f);
    }

    @SubscribeEvent
    public static void onPayloads(RegisterClientPayloadHandlersEvent event) {
        event.register(CrowLink.LinkPayload.TYPE,
                (p, ctx) -> Guard.run("CrowSight.link", () -> link(p)));
        event.register(CrowLink.SyncPayload.TYPE,
                (p, ctx) -> Guard.run("CrowSight.sync", () -> sync(p)));
    }

    private static void link(CrowLink.LinkPayload p) {
        if (p.state() == 0) {
            if (p.crowId() == crowId) stop();
            return;
        }
        if (p.state() == 2) {          // held: prediction pauses
            if (p.crowId() == crowId) state = 2;
            return;
        }
        stop();                        // a crow is never stacked
        LocalPlayer pl = Minecraft.getInstance().player;
        if (pl == null) return;
        crowId = p.crowId();
        state = 1;
        pos = new Vec3(p.x(), p.y(), p.z());
        vel = Vec3.ZERO;
        offset = Vec3.ZERO;
        range = p.range();
        lookYaw = p.yaw();
        lookPitch = p.pitch();
        bodyYaw = pl.getYRot();
        bodyPitch = pl.getXRot();
        seq = 0;
        waited = 0;
        roll = 0f;
        HIST.clear();
    }

    private static void sync(CrowLink.SyncPayload p) {
        if (state != 1 || !attached) return;
        // Everything older is acknowledged or lost.
        while (!HIST.isEmpty() && HIST.peekFirst().seq < p.seq()) HIST.pollFirst();
        Hist h = HIST.peekFirst();
        // An echo whose seq is no longer in the history, because it was trimmed or already
        // handled, is ignored rather than graded against a different entry.
        if (h == null || h.seq != p.seq()) return;
        HIST.pollFirst();

        Vec3 sPos = new Vec3(p.x(), p.y(), p.z());
        Vec3 sVel = new Vec3(p.vx(), p.vy(), p.vz());
        // A match within 1e-3 blocks in both position and velocity (squared 1e-6) counts as
        // agreement: no re-prediction and no correction counted.
        if (h.pos.distanceToSqr(sPos) < 1.0E-6 && h.vel.distanceToSqr(sVel) < 1.0E-6) return;

        // Re-predict the remaining history forward from the server state.
        Minecraft mc = Minecraft.getInstance();
        Entity crow = mc.level == null ? null : mc.level.getEntity(crowId);
        if (crow == null || mc.player == null) return;     // never grade against a missing body
        CrowFlight.State s = new CrowFlight.State(sPos, sVel);
        // Each remaining entry is stepped from the corrected state with its original input, so
        // later echoes are compared against the re-predicted values.
        for (Hist r : HIST) {
            s = CrowFlight.step(crow, s, r.in, mc.player.getEyePosition(), range);
            r.pos = s.pos();
            r.vel = s.vel();
        }
        // The gap is measured from what is on screen (prediction plus offset), so a correction
        // that only shifts the offset does not jump the view.
        Vec3 shown = pos.add(offset);
        double gap = shown.distanceTo(s.pos());
        corrections++;
        worstGap = Math.max(worstGap, gap);
        pos = s.pos();
        vel = s.vel();
        // Large gaps snap; smaller ones are kept as an offset that eases out each tick.
        offset = gap > 3.0 ? Vec3.ZERO : shown.subtract(pos);
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Guard.run("CrowSight.tick", CrowSight::tick);
    }

    private static void tick() {
        if (state == 0) return;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer pl = mc.player;
        if (pl == null || mc.level == null || !pl.isAlive()) {
            stop();                    // reset and death yank the eye out of the crow
            return;
        }
        Entity e = mc.level.getEntity(crowId);
        if (!(e instanceof Shikigami crow) || !crow.isAlive()) {
            // Before attaching, the crow may not have reached the client yet, so up to 60 ticks
            // are waited. Once attached, losing the crow stops at once.
            if (attached || ++waited > 60) stop();
            return;
        }
        if (!attached) attach(mc, pl, crow);
        // The post effect is kept in step even while held or paused, so a camera type change still
        // applies.
        filter(mc, pl);
        if (state != 1 || mc.isPaused()) return;       // held eye / paused presentation stay put

        CrowFlight.Input in = sample(mc);
        // seq starts at 1 for the first input after a link, because link resets it to 0.
        seq++;
        CrowFlight.State s = CrowFlight.step(crow,
                new CrowFlight.State(pos, vel), in, pl.getEyePosition(), range);
        pos = s.pos();
        vel = s.vel();
        HIST.addLast(new Hist(seq, in, pos, vel));
        while (HIST.size() > 80) HIST.pollFirst();      // ~4s of ticks

        ClientPacketDistributor.sendToServer(CrowLink.InputPayload.of(seq, in));
        // The offset decays only on flying ticks; below 1e-3 blocks it is zeroed so it stops
        // shrinking forever.
        offset = offset.lengthSqr() < 1.0E-6 ? Vec3.ZERO : offset.scale(0.7);
        // Show the crow at the predicted position plus the easing offset.
        crow.setPos(pos.add(offset));
        crow.setDeltaMovement(vel);
        crow.lungeNow = diveTilt(vel);     // keel by the predicted velocity
        turn(crow);
    }

    /** Taking the body: the player's input is swapped for an empty one and the
     *  camera moves to the crow. */
    private static void attach(Minecraft mc, LocalPlayer pl, Shikigami crow) {
        attached = true;
        saved = pl.input;
        // The old input is kept in saved so stop can put it back.
        pl.input = new ClientInput();          // the empty input stops the player moving
        mc.setCameraEntity(crow);
        // Reset the previous position so the crow does not interpolate from an old spot.
        crow.xo = crow.getX();
        crow.yo = crow.getY();
        crow.zo = crow.getZ();
        lastFrame = System.nanoTime();
    }

    public static void stop() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer pl = mc.player;
        if (attached && pl != null) {
            mc.setCameraEntity(pl);
            // Only a bare ClientInput is treated as the empty input put in by attach; any other
            // input class is left in place and the saved input is dropped.
            if (saved != null && pl.input.getClass() == ClientInput.class) pl.input = saved;
            List<Identifier> fx = new ArrayList<>(pl.getActivePostEffects());
            // A non-short-circuit | so both effects are removed even when the first is present.
            if (fx.remove(SIGHT) | fx.remove(SIGHT_FAR)) pl.setActivePostEffects(fx);
        }
        attached = false;
        saved = null;
        state = 0;
        crowId = -1;
        HIST.clear();
        testInput = null;
    }

    /** Applies the crow-sight post effect in first person, switching to the far
     *  variant when flying beyond 85% of the range; removes both otherwise. */
    private static void filter(Minecraft mc, LocalPlayer pl) {
        boolean fp = mc.options.getCameraType().isFirstPerson();
        // Held state never shows the far variant. Example: range 40, far begins past 34 blocks
        // from the eye.
        boolean far = range > 0 && pos.distanceTo(pl.getEyePosition()) > range * 0.85 && state == 1;
        Identifier want = !fp ? null : far ? SIGHT_FAR : SIGHT;
        List<Identifier> now = pl.getActivePostEffects();
        // Nothing is written when the active effects already match, so the list is not rebuilt
        // every tick.
        if ((want == SIGHT) == now.contains(SIGHT) && (want == SIGHT_FAR) == now.contains(SIGHT_FAR)) return;
        List<Identifier> next = new ArrayList<>(now);
        next.remove(SIGHT);
        next.remove(SIGHT_FAR);
        if (want != null) next.add(want);
        pl.setActivePostEffects(next);
    }

    /**
     * The crow's keyboard — the movement binds the player already uses:
     * forward/back, left/right strafe, jump, sneak and sprint as flags.
     */
    private static CrowFlight.Input sample(Minecraft mc) {
        int fwd = 0, strafe = 0, flags = 0;
        if (testInput != null) {              // harness input overrides the keyboard
            fwd = testInput[0];
            strafe = testInput[1];
            flags = testInput[2];
        } else if (mc.gui.screen() == null) {  // a screen takes the hand
            Options o = mc.options;
            fwd = (o.keyUp.isDown() ? 1 : 0) - (o.keyDown.isDown() ? 1 : 0);
            strafe = (o.keyRight.isDown() ? 1 : 0) - (o.keyLeft.isDown() ? 1 : 0);
            // Flag bits: 1 jump, 2 sneak, 4 sprint; sample decodes the same bits for harness
            // input.
            flags = (o.keyJump.isDown() ? 1 : 0) | (o.keyShift.isDown() ? 2 : 0)
                    | (o.keySprint.isDown() ? 4 : 0);
        }
        return new CrowFlight.Input(fwd, strafe, (flags & 1) != 0, (flags & 2) != 0,
                (flags & 4) != 0, Mth.wrapDegrees(lookYaw), lookPitch);
    }

    /** Nose pitch from the velocity, in degrees, scaled down at low speed. */
    private static float diveTilt(Vec3 v) {
        double h = v.horizontalDistance();
        // The horizontal speed is floored at 0.001 so pure vertical motion gives close to ±90
        // before the clamp. Climbing gives a negative pitch (nose up).
        float pitch = (float) (-Mth.atan2(v.y, Math.max(h, 0.001)) * 57.2957763671875);   // degrees per radian
        // Tilt is full at 0.35 blocks per tick and scales linearly below, e.g. 0.175 gives half.
        pitch *= (float) Math.min(1.0, v.length() / 0.35);
        return Mth.clamp(pitch, -55f, 80f);
    }

    /** Points the crow's body and head along the look direction. */
    private static void turn(Shikigami crow) {
        crow.setYRot(lookYaw);
        crow.yRotO = lookYaw;
        crow.setXRot(lookPitch);
        crow.xRotO = lookPitch;
        // The previous-frame values are set too so rendering does not interpolate the crow between
        // an old and a new facing.
        crow.yBodyRot = crow.yBodyRotO = lookYaw;
        crow.yHeadRot = crow.yHeadRotO = lookYaw;
    }

    /**
     * Every frame, mouse turning of the player is taken back out of the player's
     * rotation and added to the crow's look instead; yaw speed also drives a
     * camera roll, which eases back to level while held.
     */
    @SubscribeEvent
    public static void onFrame(RenderFrameEvent.Pre event) {
        if (!attached) return;
        Guard.run("CrowSight.frame", () -> {
            Minecraft mc = Minecraft.getInstance();
            LocalPlayer pl = mc.player;
            if (pl == null) return;
            // The player's rotation is held at bodyYaw/bodyPitch; whatever the mouse added since
            // last frame is measured here and moved to the crow.
            float dy = pl.getYRot() - bodyYaw, dp = pl.getXRot() - bodyPitch;
            pl.setYRot(bodyYaw);
            pl.yRotO = bodyYaw;
            pl.setXRot(bodyPitch);
            pl.xRotO = bodyPitch;
            long now = System.nanoTime();
            // Frame time is kept between 0.1 ms and 100 ms so a stall or a duplicate frame cannot
            // spike the roll.
            float dt = Math.max(1.0e-4f, Math.min(0.1f, (now - lastFrame) / 1.0e9f));
            lastFrame = now;
            if (state == 1) {
                lookYaw += dy;
                lookPitch = Mth.clamp(lookPitch + dp, -89f, 89f);
                // Roll targets 0.035 degrees per degree-per-second of yaw, capped at ±11; e.g.
                // 200°/s gives 7 degrees.
                float want = Mth.clamp(dy / dt * 0.035f, -11f, 11f);
                // Frame-rate independent easing toward the target with rate 6 per second, about
                // 45% of the way in 0.1 s.
                roll += (want - roll) * (1f - (float) Math.exp(-dt * 6f));
                if (mc.level != null && mc.level.getEntity(crowId) instanceof Shikigami crow) turn(crow);
            } else {
                roll *= (float) Math.exp(-dt * 6f);      // level on release
            }
        });
    }

    @SubscribeEvent
    public static void onAngles(ViewportEvent.ComputeCameraAngles event) {
        if (!attached) return;
        event.setRoll(event.getRoll() + roll);
        if (state == 2 && Minecraft.getInstance().level != null
                && Minecraft.getInstance().level.getEntity(crowId) instanceof Shikigami crow)
            event.setPitch(Mth.clamp(Mth.lerp(event.getPartialTick(), crow.lungeO, crow.lungeNow), -60f, 85f));
    }

    /** Widens the first-person FOV with flight speed. */
    @SubscribeEvent
    public static void onFov(ViewportEvent.ComputeFov event) {
        if (!attached || !Minecraft.getInstance().options.getCameraType().isFirstPerson()) return;
        // Speed is normalised to 1.2 blocks per tick; FOV grows from ×1.06 at rest to ×1.13 at
        // that speed or more.
        float speed = (float) Math.min(1.0, vel.length() / 1.2);
        event.setFOV(event.getFOV() * (1.06f + 0.07f * speed));
    }

    @SubscribeEvent
    public static void onHand(RenderHandEvent event) {
        if (attached) event.setCanceled(true);
    }

    /** Blocks attack/use key presses and the hand swing while attached. */
    @SubscribeEvent
    public static void onInteract(InputEvent.InteractionKeyMappingTriggered event) {
        if (!attached) return;
        event.setCanceled(true);
        event.setSwingHand(false);
    }

    @SubscribeEvent
    public static void onDistance(CalculateDetachedCameraDistanceEvent event) {
        // Third-person camera distance is capped at 2.4 so the camera stays close to the small
        // crow.
        if (attached) event.setDistance(Math.min(event.getDistance(), 2.4f));
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Logging out clears the link so the next world does not start with the camera aimed at a
        // stale entity id.
        stop();
    }
}
