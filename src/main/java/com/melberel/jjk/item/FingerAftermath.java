package com.melberel.jjk.item;

import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Scheduler;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The aftermath of eating a finger: the player is slowed while heartbeats pulse with red, then an
 * eruption of particles, sound and screen effects throws nearby entities back.
 */
public final class FingerAftermath {

    /** Ticks from the start of the sequence to the eruption. */
    public static final int ERUPT = 30;

    /**
     * Packed RGB colours, bright red and a very dark red, used for dust, vignette and shockwave.
     */
    private static final int RED = 0xD4182B, DARK = 0x3A0008;

    /** Start the countdown; calls {@code then} at the eruption. */
    public static void play(ServerPlayer player, boolean vessel, Runnable then) {
        if (!(player.level() instanceof ServerLevel level)) return;
        // Slowness lasts ten ticks past the eruption at tick 30, so it covers the whole sequence.
        // Amplifier 3 is level IV, and its particles and icon are hidden.
        player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.SLOWNESS, ERUPT + 10, 3, false, false, false));
        Fx.sound(level, player.position(), net.minecraft.sounds.SoundEvents.GENERIC_EAT.value(), 1f, 0.6f);
        // Three heartbeats, each stronger than the last.
        for (int i = 0; i < 3; i++) {
            final int n = i;
            // Beats land at ticks 4, 13 and 22, all before the eruption at tick 30.
            Scheduler.later(4 + i * 9, () -> {
                if (!player.isAlive()) return;
                // t runs 0.5, 0.8 and 1.1, which scales the dust burst speed on each beat.
                float t = 0.5f + n * 0.3f;
                Fx.sound(level, player.position(), net.minecraft.sounds.SoundEvents.WARDEN_HEARTBEAT, 1.5f + n, 0.75f - n * 0.08f);
                Fx.vignette(player, RED, 0.35f + n * 0.2f, 10);
                Fx.kick(player, 20 + n * 15);
                Fx.rumble(player, 30 + n * 25, 6);
                // Red gathers at the body as the beats quicken.
                Vec3 mid = player.position().add(0, 1.0, 0);
                Fx.gather(level, mid, RED, 2.5 + n, 10 + n * 6, 8);
                Fx.burst(level, Fx.dust(DARK, 0.9f), mid, 8 + n * 8, 0.04f * t);
            });
        }
        Scheduler.later(ERUPT, () -> {
            // If the player dies first, both the eruption and the callback are skipped, so then
            // never runs.
            if (!player.isAlive()) return;
            erupt(level, player, vessel);
            then.run();
        });
    }

    private static void erupt(ServerLevel level, ServerPlayer player, boolean vessel) {
        Vec3 at = player.position();
        Fx.sound(level, at, SoundEvents.WITHER_SPAWN, 0.9f, 1.3f);
        Fx.sound(level, at, SoundEvents.LIGHTNING_BOLT_THUNDER, 1.2f, 0.6f);
        Fx.sound(level, at, SoundEvents.GLASS_BREAK, 1.0f, 0.5f);
        // A ring of ink and dust around the player.
        for (int i = 0; i < 24; i++) {
            // Twenty-four points evenly spaced on a circle of radius 1.5, one every 15 degrees.
            double ang = Math.PI * 2 * i / 24, r = 1.5;
            Vec3 p = at.add(Math.cos(ang) * r, 0.2, Math.sin(ang) * r);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.SQUID_INK,
                    p.x, p.y, p.z, 0, 0, 0.6, 0, 1);
            Fx.burst(level, Fx.dust(i % 2 == 0 ? RED : DARK, 1.4f), p.add(0, 1.5, 0), 3, 0.15f);
        }
        // A burst at the chest, then the shockwave and flash.
        Fx.burst(level, Fx.dust(RED, 1.8f), at.add(0, 1.0, 0), 70, 0.8f);
        // Only vessels get a red shockwave; everyone else gets the dark one.
        Fx.shockwave(level, at.add(0, 0.1, 0), Fx.UP, vessel ? RED : DARK, 7.0, 18);
        Fx.dustWave(level, at.add(0, 0.1, 0), 5.0, 16);
        Fx.flash(player, 0x5A0010, 16);
        Fx.shake(player, 18);
        Fx.chroma(player, 10, 60);
        Fx.rumble(player, 90, 20);
        // Push nearby entities away, harder the closer they stand.
        for (LivingEntity near : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(5), e -> e != player && e.isAlive())) {
            Vec3 away = near.position().subtract(at);
            // An entity standing almost exactly on the player has no usable direction, so it is
            // pushed along +X.
            if (away.horizontalDistanceSqr() < 1.0E-4) away = new Vec3(1, 0, 0);
            else away = new Vec3(away.x, 0, away.z).normalize();
            // f is 1 at the centre and 0 at 5 blocks or beyond. At 2.5 blocks f = 0.5, giving a
            // horizontal push of 1.05.
            double f = 1.0 - Math.min(1.0, near.position().subtract(at).length() / 5.0);
            // Every pushed entity also gets a fixed upward lift of 0.35.
            Aim.addPush(near, away.scale(0.6 + 0.9 * f).add(0, 0.35, 0));
        }
    }

    /** Send a reveal title to the player (see {@link com.melberel.jjk.network.RevealPayload}). */
    public static void reveal(ServerPlayer player, String kicker, String title, String subtitle, int color) {
        // Both overloads send with the same last argument of 90.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                new com.melberel.jjk.network.RevealPayload(kicker, title, subtitle, color, 90));
    }

    public static void reveal(ServerPlayer player, net.minecraft.network.chat.Component kicker,
                              net.minecraft.network.chat.Component title,
                              net.minecraft.network.chat.Component subtitle, int color) {
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                new com.melberel.jjk.network.RevealPayload(kicker, title, subtitle, color, 90));
    }

    private FingerAftermath() {}
}
