package com.melberel.jjk.technique.copy;

import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.feel.Feel;
import com.melberel.jjk.util.Aim;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Small ambient visual details for Rika.
 */
final class RikaDetails {

    private RikaDetails() {}

    /**
     * Every 100 ticks, a player who has stood still for more than 20 ticks has a one-in-three chance
     * of a faint flare at the hand.
     */
    static void tick(LivingEntity user, SorcererData data) {
        // Only a server player in a server level gets the flare; the user and data arguments
        // otherwise go unused.
        if (!(user instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) return;
        // The remainder 17 offsets this from other 100-tick checks; with the one-in-three roll, a
        // still player flares about once per 300 ticks.
        if (player.tickCount % 100 != 17 || Feel.stillTicks(player) <= 20 || player.getRandom().nextInt(3) != 0) return;
        // Drops the spawn point 0.1 below the hand.
        Vec3 at = Aim.hand(player, false).add(0, -0.1, 0);
        Fx.one(level, Fx.particle(FxKind.FLARE).color(0xFFFFFF).to(0xD8DCE8).size(0.07f, 0f).life(9).flash().build(), at, Vec3.ZERO);
    }
}
