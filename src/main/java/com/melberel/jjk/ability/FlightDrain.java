package com.melberel.jjk.ability;

import com.melberel.jjk.Config;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.sorcerer.Progression;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.cursemanipulation.CurseMount;
import com.melberel.jjk.technique.shrine.ShrineHover;
import com.melberel.jjk.technique.tenshadows.TenShadowsTechnique;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Riding a carrier costs CE: a mount that moves costs the full price, one that stands still a fraction.
 */
public final class FlightDrain {
    private FlightDrain() {
    }

    /** Is the entity riding a carrier shikigami or a curse mount? */
    public static boolean riding(LivingEntity player) {
        Entity vehicle = player.getVehicle();
        // A vehicle counts if it is a carrier shikigami or a curse mount; with no vehicle this is
        // false.
        return vehicle instanceof Shikigami s && s.isCarrier() || vehicle != null && CurseMount.isMount(vehicle);
    }

    /** True while riding, flying, hovering or accelerating; CE regeneration pauses meanwhile. */
    public static boolean pausesRegen(ServerPlayer sp, SorcererData d) {
        return riding(sp) || d.flightEnabled() || ShrineHover.hovering(sp)
                || TenShadowsTechnique.mahoragaHolds(sp) || d.toggled("projection_sorcery/accelerate");
    }

    public static void tick(ServerPlayer sp, SorcererData d) {
        // Infinite CE, creative and spectator riders ride for free; anyone not riding pays nothing
        // here.
        if (!riding(sp) || d.infiniteCe() || sp.isCreative() || sp.isSpectator()) {
            return;
        }
        Entity vehicle = sp.getVehicle();
        // The configured cost is scaled by the technique's progression cost multiplier.
        float cost = (float) (double) Config.FLIGHT_COST.get()
                * (d.technique() == null ? 1f : Progression.costMultiplier(d, d.technique()));
        // 0.0025 is the squared speed, so a mount counts as moving above 0.05 blocks per tick in
        // any direction, falling included.
        if (vehicle != null && vehicle.getDeltaMovement().lengthSqr() > 0.0025) {
            cost *= 1f; // full price for a mount that is actually moving
        } else {
            cost *= 0.4f; // standing still costs a fraction
        }
        // With CE at or under the tick's cost, CE is set to zero and the rider is dismounted
        // instead of going negative.
        if (d.ce() <= cost) {
            d.setCe(0);
            sp.stopRiding();
            return;
        }
        d.setCe(d.ce() - cost);
    }
}
