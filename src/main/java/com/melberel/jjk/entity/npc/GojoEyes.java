package com.melberel.jjk.entity.npc;

import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.fx.Fx;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

/**
 * Gojo's blindfold: once his domain has run for a few ticks he uncovers his eyes, and he
 * keeps them uncovered until he has gone a while without a domain.
 */
public final class GojoEyes {

    /**
     * Domain age the blindfold comes off at; the check is age >= OFF_AT, so it happens on the
     * ninth tick of age, counting from zero.
     */
    public static final int OFF_AT = 9;
    /**
     * Ticks without a domain before the blindfold returns; 600 ticks is thirty seconds at twenty
     * ticks a second.
     */
    public static final int BACK_AFTER = 600;
    static final String LAST = "jjk_gojo_eyes_last";

    private GojoEyes() {}

    static void tick(SorcererNpc gojo) {
        if (!(gojo.level() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        DomainManager.Domain d = DomainManager.domainOf(gojo);
        if (d != null && d.age >= OFF_AT) {
            if (!gojo.unveiled()) {
                gojo.setUnveiled(true);
                Fx.sound(level, gojo.getEyePosition(), SoundEvents.ARMOR_EQUIP_LEATHER, 0.7f, 1.2f);
                // A little flare of light at each eye as the blindfold comes off.
                for (Vec3 w : eyes(gojo)) Fx.flare(level, w, 0x9FE8FF, 0.5f, 10);
            }
            // Refreshed on every tick a domain runs, so the BACK_AFTER countdown starts from the
            // last domain tick rather than from the unveiling.
            gojo.getPersistentData().putLong(LAST, now);
        } else if (gojo.unveiled() && now - gojo.getPersistentData().getLongOr(LAST, now) > BACK_AFTER) {
            // The blindfold goes back on only after BACK_AFTER ticks without a domain.
            gojo.setUnveiled(false);
        }

        // While uncovered, a faint blue glow sits at both eyes.
        if (gojo.unveiled() && gojo.tickCount % 4 == 0 && !gojo.isInvisible()) {
            for (Vec3 w : eyes(gojo)) Fx.glow(level, w, 0x7FD8FF, 0.22f, 7);
        }
    }

    /** World positions of the two eyes: slightly in front of the head, one to each side of the
     *  head's facing. */
    static Vec3[] eyes(SorcererNpc gojo) {
        // Pitch is passed as zero, so the eyes stay level even when the head looks up or down.
        Vec3 look = Vec3.directionFromRotation(0f, gojo.getYHeadRot());
        // Rotating the flat look vector a quarter turn gives the sideways axis; scaled to 0.12 it
        // puts the eyes 0.24 blocks apart.
        Vec3 side = new Vec3(-look.z, 0, look.x).scale(0.12);
        Vec3 c = new Vec3(gojo.getX(), gojo.getY() + gojo.getBbHeight() * 0.885, gojo.getZ())
                .add(look.scale(0.28));
        return new Vec3[] { c.add(side), c.subtract(side) };
    }
}
