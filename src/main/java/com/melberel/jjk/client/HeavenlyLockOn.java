package com.melberel.jjk.client;

import com.melberel.jjk.ability.HeavenlyAbilities;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.util.Guard;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Heavenly lock-on as a <em>player-view</em> aim assist: while a target is
 * held the camera is gently pulled onto it, proportional to the camera's off-angle, so
 * the crosshair stays on the lock. On top of that, two helpers:
 * <ul>
 *   <li><b>Aim damping</b>: while a lock is held, mouse sensitivity is scaled down
 *       so small adjustments stay on the target.</li>
 *   <li><b>Velocity lead</b>: the aim point is led by the target's recent motion.</li>
 * </ul>
 * A HUD cue draws corner brackets around the locked target.
 */
@EventBusSubscriber(modid = "jjk", value = Dist.CLIENT)
public final class HeavenlyLockOn {
    /** Smooth-pursuit gain: each frame corrects 1 - e^(-PULL*dt) of the off-angle. */
    public static float PULL = 16f;
    /** Magnet turn-rate cap in deg/sec. */
    public static float MAX_TURN = 660f;

    private HeavenlyLockOn() {}

    /** The currently locked living entity (client resolution from the synced data). */
    @Nullable
    public static LivingEntity target() {
        var mc = Minecraft.getInstance();
        var p = mc.player;
        if (p == null || mc.level == null || !p.hasData(ModAttachments.SORCERER)) {
            return null;
        }
        SorcererData d = p.getData(ModAttachments.SORCERER);
        if (!d.heavenly()) return null;
        int id = HeavenlyAbilities.lockTarget(d);
        Entity e = id < 0 ? null : mc.level.getEntity(id);
        return e instanceof LivingEntity le && le.isAlive() ? le : null;
    }

    /** Chest point — the stable aim point (the head's hitbox is tiny, the body is not). */
    private static Vec3 chest(LivingEntity e, float partialTick) {
        return e.getPosition(partialTick).add(0, e.getBbHeight() * 0.62, 0);
    }

    // ---- smooth pursuit (frame rate) ----

    @SubscribeEvent
    public static void onFrame(RenderFrameEvent.Pre event) {
        Guard.accept("HeavenlyLockOn.onFrame", event, HeavenlyLockOn::onFrameBody);
    }

    private static long lastNanos;

    private static void onFrameBody(RenderFrameEvent.Pre event) {
        long now = System.nanoTime();
        // The first frame after load has no previous timestamp, so dt stays 0 and the frame is
        // skipped; later gaps are capped at 0.1 s so a stall never applies one huge turn.
        float dt = lastNanos == 0 ? 0 : Math.min(0.1f, (now - lastNanos) / 1_000_000_000f);
        lastNanos = now;
        var mc = Minecraft.getInstance();
        var p = mc.player;
        if (p == null || mc.isPaused() || dt <= 0) return;

        LivingEntity t = target();
        if (t == null) {
            // Forgetting the tracked target id forces the next lock to start its velocity estimate
            // from zero instead of reusing a stale one.
            velTarget = -1;
            return;
        }

        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(true);
        net.minecraft.world.phys.Vec3 eye = p.getEyePosition(partial);
        net.minecraft.world.phys.Vec3 aim = chest(t, partial).add(lead(t, chest(t,
                partial), dt));
        net.minecraft.world.phys.Vec3 toTarget = aim.subtract(eye);
        double horiz = Math.sqrt(toTarget.x * toTarget.x + toTarget.z * toTarget.z);
        // With the aim point on top of the eye the atan2 angles are meaningless, so no turn is
        // made.
        if (horiz < 1e-3 && Math.abs(toTarget.y) < 1e-3) return;

        // Minecraft yaw 0 faces +Z, while atan2(z, x) measures from +X, hence the 90 degree shift;
        // pitch is negated because positive pitch looks down.
        float wantYaw = (float) (Mth.atan2(toTarget.z, toTarget.x) * Mth.RAD_TO_DEG) - 90f;
        float wantPitch = (float) -(Mth.atan2(toTarget.y, horiz) * Mth.RAD_TO_DEG);
        // A dead-perfect smooth turn reads machine-steady on camera — give it a
        // gentle organic sway.
        double sway = now / 1_000_000_000.0;
        wantYaw += (float) (1.1 * Math.sin(sway * 0.55));
        wantPitch += (float) (0.7 * Math.sin(sway * 0.4 + 1.3));
        // Pursue whenever a lock exists.
        float k = 1 - (float) Math.exp(-PULL * dt);
        // At 660 deg/s and 60 fps one frame turns at most about 11 degrees, however large the
        // off-angle.
        float cap = MAX_TURN * dt;
        // wrapDegrees keeps the yaw error in -180..180 so the camera always turns the short way
        // round.
        float dyaw = Mth.clamp(Mth.wrapDegrees(wantYaw - p.getYRot()) * k, -cap, cap);
        float dpitch = Mth.clamp((Mth.clamp(wantPitch, -89f, 89f) - p.getXRot()) * k,
                -cap, cap);
        // Turn the local player, shifting the previous rotation too so interpolation stays smooth.
        p.setYRot(p.getYRot() + dyaw);
        // Moving the previous yaw by the same delta stops render interpolation from blending back
        // through the old angle and jittering.
        p.yRotO += dyaw;
        float pitch = Mth.clamp(p.getXRot() + dpitch, -90f, 90f);
        // The previous pitch is shifted by the clamped change actually applied, not by dpitch, so
        // it stays consistent near the 90 degree limit.
        p.xRotO += pitch - p.getXRot();
        p.setXRot(pitch);
    }

    // ---- target velocity for the lead ----

    private static int velTarget = -1;
    @Nullable
    private static net.minecraft.world.phys.Vec3 velLastPos;
    private static net.minecraft.world.phys.Vec3 vel = net.minecraft.world.phys.Vec3.ZERO;

    /** How far ahead (in ticks) to lead moving targets — sort of a prediction thing */
    public static float LEAD_TICKS = 1.4f;
    /** Leads are damped vertically. */
    private static final float LEAD_Y = 0.35f;
    /** Velocity EMA time constant: jittery motion shouldn't whipsaw the lead. */
    private static final float VEL_SMOOTH = 0.09f;

    /** Update and return the lead offset for {@code aim}. */
    private static net.minecraft.world.phys.Vec3 lead(LivingEntity t,
            net.minecraft.world.phys.Vec3 aim, float dt) {
        // A new target, a first sample, or a jump over 4 blocks (16 squared) such as a teleport
        // resets the estimate rather than reading the jump as speed.
        if (t.getId() != velTarget || velLastPos == null
                || aim.distanceToSqr(velLastPos) > 16) {
            velTarget = t.getId();
            vel = net.minecraft.world.phys.Vec3.ZERO;
        } else {
            // dt is never zero here because onFrameBody returns before calling this when dt <= 0.
            var raw = aim.subtract(velLastPos).scale(1.0 / dt);
            // Exponential smoothing with a 0.09 s time constant: at dt 0.0167 each frame moves
            // about 17% toward the raw velocity.
            vel = vel.add(raw.subtract(vel).scale(
                    1.0 - Math.exp(-dt / VEL_SMOOTH)));
        }
        velLastPos = aim;
        // vel is in blocks per second, so ticks are converted to seconds at 20 ticks per second;
        // 1.4 ticks leads by 0.07 s.
        double look = LEAD_TICKS / 20.0;
        return new net.minecraft.world.phys.Vec3(vel.x * look, vel.y * look * LEAD_Y,
                vel.z * look);
    }

    /** The current lead offset. */
    public static net.minecraft.world.phys.Vec3 debugLead() {
        // Same offset that lead() returns, without updating the estimate.
        return new net.minecraft.world.phys.Vec3(vel.x, vel.y * LEAD_Y, vel.z)
                .scale(LEAD_TICKS / 20.0);
    }

    // ---- aim damping (mouse sensitivity) + crosshair cue ----

    /** Scale on mouse sensitivity while locked: small adjustments become precise. */
    public static final double MOUSE_SCALE = 0.35;

    @SubscribeEvent
    public static void onTurn(
            net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent event) {
        if (target() != null) {
            // The scale is applied only while target() resolves, so sensitivity returns to normal
            // the moment the lock drops or the target dies.
            event.setMouseSensitivity(event.getMouseSensitivity() * MOUSE_SCALE);
        }
    }

    @SubscribeEvent
    public static void onGui(net.neoforged.neoforge.client.event.RenderGuiEvent.Post event) {
        Guard.accept("HeavenlyLockOn.onGui", event, HeavenlyLockOn::onGuiBody);
    }

    private static void onGuiBody(net.neoforged.neoforge.client.event.RenderGuiEvent.Post event) {
        var mc = Minecraft.getInstance();
        var p = mc.player;
        if (p == null || mc.gui.hud.isHidden() || mc.gui.screen() != null) return;
        LivingEntity t = target();
        if (t == null) return;

        var g = event.getGuiGraphics();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(true);
        // Project the target chest onto the view plane by hand.
        net.minecraft.world.phys.Vec3 cam = p.getEyePosition(partial);
        net.minecraft.world.phys.Vec3 rel = chest(t, partial).subtract(cam);
        net.minecraft.world.phys.Vec3 f = net.minecraft.world.phys.Vec3.directionFromRotation(
                p.getViewXRot(partial), p.getViewYRot(partial));
        // Forward cross world-up gives the screen right axis; up is rebuilt from right and forward
        // so the three are orthogonal.
        net.minecraft.world.phys.Vec3 right = f.cross(new net.minecraft.world.phys.Vec3(0, 1, 0));
        if (right.lengthSqr() < 1e-6) return; // looking straight up/down: no stable right
        right = right.normalize();
        net.minecraft.world.phys.Vec3 up = right.cross(f);
        double z = rel.dot(f);
        // Points under 0.3 blocks in front of the camera are skipped, which also keeps the divide
        // by z away from zero and negative values.
        if (z < 0.3) return; // behind us

        int w = g.guiWidth(), h = g.guiHeight();
        // Pixels per unit of depth for a vertical FOV: half the screen height over tan(fov/2).
        // This ignores any FOV changes from effects or sprinting.
        double scale = (h / 2.0) / Math.tan(Math.toRadians(mc.options.fov().get()) / 2.0);
        int sx = (int) Math.round(w / 2.0 + (rel.dot(right) / z) * scale);
        int sy = (int) Math.round(h / 2.0 - (rel.dot(up) / z) * scale);

        // Corner brackets sized by the torso's angular size, pulsing white, with a soft
        // drop shadow one pixel down-right.
        int s = (int) Mth.clamp(Math.round((t.getBbHeight() * 0.42 * scale) / z), 7, 20);
        float blink = 0.75f + 0.25f * (float) Math.sin(
                System.nanoTime() / 1_000_000_000.0 * 3.0);
        int a = Math.round(200 * blink);
        // The alpha goes in the top byte of the ARGB colour; blink keeps it between 100 and 200.
        int col = (a << 24) | 0xEDE6D6;
        int shadow = Math.round(a * 0.5f) << 24;
        int len = Math.max(3, s / 2);
        for (int[] c : new int[][] { { -1, -1 }, { 1, -1 }, { -1, 1 }, { 1, 1 } }) {
            int cx = sx + c[0] * s, cy = sy + c[1] * s;
            // Two-segment L-corner pointing inward.
            corner(g, cx + 1, cy + 1, -c[0], -c[1], len, shadow);
            corner(g, cx, cy, -c[0], -c[1], len, col);
        }
    }

    /** An L-shaped corner bracket opening toward (dx,dy) from the point. */
    private static void corner(net.minecraft.client.gui.GuiGraphicsExtractor g,
            int x, int y, int dx, int dy, int len, int color) {
        // min/max let one fill call handle both directions; the +1 includes the far end pixel and
        // gives a line 1 pixel thick.
        g.fill(Math.min(x, x + dx * len), y, Math.max(x, x + dx * len) + 1, y + 1, color);
        g.fill(x, Math.min(y, y + dy * len), x + 1, Math.max(y, y + dy * len) + 1, color);
    }
}
