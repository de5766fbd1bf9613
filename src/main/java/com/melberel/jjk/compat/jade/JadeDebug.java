package com.melberel.jjk.compat.jade;

import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import snownee.jade.overlay.RayTracing;

/** Debug state of the Jade integration: the current target and how many
 *  tooltips our providers have filled. */
public final class JadeDebug {

    /**
     * Package-private so the tooltip providers in this package can count calls; never reset.
     */
    static int filled; // tooltips filled by our providers

    public static String state() {
        HitResult hit = RayTracing.INSTANCE.getTarget();
        // Entity hits report the entity type; block and miss hits report the hit type.
        String target = hit instanceof EntityHitResult ehr
                ? ehr.getEntity().getType().toShortString()
                : (hit == null ? "null" : hit.getType().toString());
        return "target=" + target + " tooltipsFilled=" + filled;
    }

    private JadeDebug() {
    }
}
