package com.melberel.jjk.client.fx;

import com.melberel.jjk.network.LookLockPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side look lock. In target mode the local player's yaw and pitch are pulled
 * toward a given entity's eyes; in fixed mode they are frozen at given values.
 * Either lock expires after its tick count or when released.
 */
public final class LookLock {

    /** Pull rate: each frame closes 1 - e^(-PULL*dt) of the remaining angle. */
    public static final float PULL = 7.0f;
    /** Turn speed limit in degrees per second. */
    public static final float MAX_TURN = 320f;

    /**
     * -1 means no lock; any value at or above zero means a lock is active.
     */
    private static int target = -1;
    // Fixed mode: a frozen yaw/pitch instead of following an entity.
    private static boolean fixed;
    private static float fixedYaw, fixedPitch;
    private static long until;
    private static long lastNanos;

    public static void handle(LookLockPayload p) {
        Minecraft mc = Minecraft.getInstance();
        // A negative entity id in the payload releases the lock.
        if (p.entityId() < 0 || mc.level == null) {
            target = -1;
            return;
        }
        fixed = false;
        target = p.entityId();
        until = mc.level.getGameTime() + p.ticks();
        lastNanos = System.nanoTime();
    }

    /** Freezes yaw and pitch at the given values for the given number of ticks. */
    public static void fixed(float yaw, float pitch, int ticks) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        fixed = true;
        fixedYaw = yaw;
        fixedPitch = pitch;
        // MAX_VALUE keeps active() true.
        target = Integer.MAX_VALUE; // marks the lock active; not used as an entity id in fixed mode
        until = mc.level.getGameTime() + ticks;
        lastNanos = System.nanoTime();
    }

    /** Drops any active lock. */
    public static void release() {
        target = -1;
        fixed = false;
    }

    public static boolean active() {
        return target >= 0;
    }

    /** Applies the lock to the local player; meant to be called once per rendered frame. */
    public static void frame() {
        if (target < 0) return;
        var mc = Minecraft.getInstance();
        var p = mc.player;
        if (p == null || mc.level == null || mc.level.getGameTime() > until) {
            target = -1;
            return;
        }
        long now = System.nanoTime();
        // Frame time is capped at 0.1 s so a stall cannot make one large jump.
        float dt = Math.min(0.1f, (now - lastNanos) / 1e9f);
        lastNanos = now;

        if (fixed) {
            // Exact lock: current and previous rotations all set to the fixed values.
            p.setYRot(fixedYaw);
            p.setXRot(fixedPitch);
            // Previous rotations are set too, so interpolation between ticks cannot show movement.
            p.yRotO = fixedYaw;
            p.xRotO = fixedPitch;
            p.setYHeadRot(fixedYaw);
            p.yBodyRot = fixedYaw;
            return;
        }

        var e = mc.level.getEntity(target);
        if (e == null || e == p) return; // target missing or the player itself: no pull this frame

        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 to = e.getEyePosition(pt).subtract(p.getEyePosition(pt));
        if (to.lengthSqr() < 1.0e-4) return;

        // 57.2957763671875 converts radians to degrees; minus 90 turns atan2's zero along +x into
        // yaw's zero along +z.
        float wantYaw = (float) (Mth.atan2(to.z, to.x) * 57.2957763671875) - 90f;
        float wantPitch = (float) -(Mth.atan2(to.y, to.horizontalDistance()) * 57.2957763671875);

        // Exponential approach toward the wanted angles, capped at MAX_TURN per second.
        float k = 1f - (float) Math.exp(-PULL * dt);
        float cap = MAX_TURN * dt;
        float dy = Mth.clamp(Mth.wrapDegrees(wantYaw - p.getYRot()) * k, -cap, cap);
        // Pitch target is kept inside ±89 so the view never flips at the poles.
        float dp = Mth.clamp((Mth.clamp(wantPitch, -89f, 89f) - p.getXRot()) * k, -cap, cap);

        p.setYRot(p.getYRot() + dy);
        // Previous yaw moves by the same step, so interpolation does not undo the turn within the
        // frame.
        p.yRotO += dy;
        float pitch = Mth.clamp(p.getXRot() + dp, -90f, 90f);
        p.xRotO += pitch - p.getXRot();
        p.setXRot(pitch);
        p.setYHeadRot(p.getYRot());
    }

    private LookLock() {
    }
}
