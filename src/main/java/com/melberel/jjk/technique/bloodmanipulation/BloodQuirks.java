package com.melberel.jjk.technique.bloodmanipulation;

import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.util.Aim;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Passive blood manipulation quirks, ticked for the technique's user. */
final class BloodQuirks {

    private BloodQuirks() {}

    /**
     * Runs every tick for the technique's user; does nothing on the client side.
     */
    static void tick(LivingEntity user, SorcererData d) {
        if (!(user.level() instanceof ServerLevel level)) return;
        // The user never stays frozen.
        if (user.getTicksFrozen() > 0) user.setTicksFrozen(0);

        // Injured blood pulses.
        if (user.getHealth() < user.getMaxHealth() * 0.4f) {
            Fx.burst(level, Fx.blood(0.8f), user.position().add(0, user.getBbHeight() * 0.45, 0), 2, 0.06f);
        }

        // Sense the weak: when someone in range is badly hurt, players get a
        // heartbeat thump cued at their direction — a felt tell without an
        // icon. Players only, every 40 ticks.
        if (!(user instanceof ServerPlayer sp)) return;
        if (user.tickCount % 40 != 0) return;
        LivingEntity weakest = null;
        // Starting threshold 0.35, so only targets below 35% health count; the loop keeps the
        // lowest fraction, and ties keep the first found.
        float lowest = 0.35f;
        for (LivingEntity e : Aim.around(level, user.position(), 12.0, user)) {
            // Skips dead entities and a non-positive max health, which would make the ratio below
            // divide by zero.
            if (!e.isAlive() || e.getMaxHealth() <= 0) continue;
            float f = e.getHealth() / e.getMaxHealth();
            if (f < lowest) { lowest = f; weakest = e; }
        }
        if (weakest == null) return;
        // Heartbeat cued up to 3 blocks toward the weak one — the direction is felt,
        // not read off a UI marker.
        Vec3 dir = weakest.position().subtract(sp.position());
        // The sound sits at most 3 blocks from the eyes along the direction; a target 10 blocks
        // away plays at 3, one 2 blocks away plays at 2.
        Vec3 near = sp.getEyePosition().add(dir.normalize().scale(Math.min(3.0, dir.length())));
        var hb = net.minecraft.core.Holder.direct(
                net.minecraft.sounds.SoundEvents.WARDEN_HEARTBEAT);
        // Sent only to this player's connection, so no one else hears the cue.
        sp.connection.send(new net.minecraft.network.protocol.game.ClientboundSoundPacket(
                hb, net.minecraft.sounds.SoundSource.PLAYERS,
                near.x, near.y, near.z, 0.35f, 1.35f, sp.getRandom().nextLong()));
        Fx.burst(level, Fx.blood(0.7f), weakest.position().add(0, weakest.getBbHeight() * 0.5, 0), 1, 0.05f);
        Passive.trace(user, "blood senses " + weakest.getType().toShortString()
                + String.format(" at %.0f%%", lowest * 100));
    }
}
