package com.melberel.jjk.technique.npconly;

import com.melberel.jjk.domain.prop.DomainProp;
import com.melberel.jjk.domain.prop.DomainProps;
import com.melberel.jjk.domain.prop.PropKind;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Helpers for spawning and orienting standalone {@link DomainProp} set pieces.
 */
public final class SetPieces {

    private SetPieces() {}

    /**
     * Spawn a positioned prop and hand back the handle. {@code life} is its lifetime, at least 1.
     */
    public static DomainProp spawn(ServerLevel level, PropKind kind, Vec3 pos, float yaw, float scale, int life) {
        DomainProp p = new DomainProp(DomainProps.type(kind), level);
        p.snapTo(pos.x, pos.y, pos.z, yaw, 0);
        p.setScale(scale);
        // Lifetime is clamped to at least 1, so zero or negative life still gives one tick.
        p.lifetime(Math.max(1, life));
        level.addFreshEntity(p);
        return p;
    }

    /** Yaw that makes a prop's axis point along {@code dir} (Y ignored). */
    public static float yawAlong(Vec3 dir) {
        // 57.295776 is degrees per radian; the -90 turns the atan2 angle into Minecraft's yaw,
        // where 0 faces +Z.
        return (float) (Mth.atan2(dir.z, dir.x) * 57.295776F) - 90f;
    }

    /**
     * Tilt a prop so its +Y points along {@code dir}. For chains and pillars that should lie along a
     * path rather than hang upright; works for any model whose height axis is +Y.
     */
    public static void pointAlong(DomainProp p, Vec3 dir) {
        // A near-zero vector has no direction to normalize, so the prop is left as is.
        if (dir.lengthSqr() < 1e-6) return;
        Vec3 n = dir.normalize();
        p.setYRot(yawAlong(n));
        // The clamp keeps rounding error from pushing acos outside its domain; straight up gives 0
        // tilt, horizontal 90.
        p.setTilt((float) Math.toDegrees(Math.acos(Mth.clamp(n.y, -1.0, 1.0))));
    }
}
