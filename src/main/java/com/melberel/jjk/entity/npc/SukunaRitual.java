/*
 * Counts fingers fed to a Yuji NPC and, at the twentieth, runs a timed transformation that swaps
 * him for a Sukuna spirit. feed is the entry point: it consumes one item, stores the capped count
 * and plays effects scaled by how many fingers have been fed, then calls awaken at the cap. awaken
 * schedules a 70-step repeating sequence that fires strike at step 30, laugh at 44 and a flash at
 * 58, and schedules replace at tick 71. Both scheduled tasks first check that Yuji is alive and
 * not removed, so his death or removal mid-sequence cancels the swap.
 */
package com.melberel.jjk.entity.npc;

import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.sorcerer.JJKTrigger;
import com.melberel.jjk.util.Scheduler;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Feeding fills the twenty fingers; at the twentieth, full Sukuna takes Yuji's body and Yuji is gone for good. */
public final class SukunaRitual {

    /** Twenty fingers; at this many, full Sukuna takes his body. */
    public static final int FINGERS = 20;

    /**
     * Packed RGB colours for Fx.dust; the effects layer and alternate the two.
     */
    static final int DARK = 0x1A0608, RED = 0xD4182B;

    /** A player feeds Yuji a finger. Each one deepens the omen; the twentieth starts the awakening. */
    static void feed(SorcererNpc yuji, ServerPlayer player, ItemStack stack) {
        ServerLevel level = (ServerLevel) yuji.level();
        // Capped at FINGERS, so a feed at twenty keeps the count at twenty rather than going past
        // it.
        int fingers = Math.min(FINGERS, yuji.fingers() + 1);
        stack.consume(1, player);
        yuji.setFingers(fingers);
        // Keeps a fed Yuji from despawning and losing his count.
        yuji.setPersistenceRequired();
        yuji.getNavigation().stop();
        yuji.getLookControl().setLookAt(player, 30, 30);
        yuji.triggerAnim("action", "special");
        Vec3 mouth = yuji.position().add(0, yuji.getBbHeight() * 0.85, 0);
        Vec3 chest = yuji.position().add(0, yuji.getBbHeight() * 0.5, 0);
        // Fraction fed, from 0.05 at one finger to 1.0 at twenty; at ten it is 0.5, so this
        // heartbeat plays at volume 1.7 and pitch 0.775.
        float dread = fingers / (float) FINGERS;
        Fx.sound(level, mouth, SoundEvents.GENERIC_EAT.value(), 1.0f, 0.8f);
        Fx.sound(level, chest, SoundEvents.WARDEN_HEARTBEAT, 1.2f + dread, 1.0f - dread * 0.45f);
        Scheduler.later(8, () -> Fx.sound(level, chest, SoundEvents.WARDEN_HEARTBEAT, 1.4f + dread, 0.95f - dread * 0.45f));
        // FINGERS / 2 is 10, so the shriek joins from the tenth finger on.
        if (fingers >= FINGERS / 2)
            Fx.sound(level, chest, SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.4f + dread * 0.6f, 0.5f);
        // Particle count grows with the count: 26 at one finger, 64 at twenty.
        Fx.sphere(level, Fx.dust(RED, 1.3f), chest, 1.2, 24 + fingers * 2, -0.18f);
        Fx.helix(level, Fx.dust(DARK, 1.2f), yuji.position(), 0.6, yuji.getBbHeight(), 20 + fingers * 2);
        Fx.spawn(level, Fx.blood(0.9f), mouth, 6, 0.1, 0.02);
        // FINGERS * 3 / 4 is 15; the last argument is 4 + fingers / 4 in integer division, giving
        // 7 at fifteen and 9 at twenty.
        if (fingers >= FINGERS * 3 / 4) Fx.shakeNear(level, chest, 10, 4 + fingers / 4);
        if (fingers >= FINGERS) {
            JJKTrigger.fire(player, "sukuna_revive");
            awaken(yuji);
        }
    }

    /** Yuji's body transforms: nearby players are slowed, a quickening heartbeat and swirling dust build up,
     *  lightning strikes, the laugh and a flash follow, and then Sukuna takes his place. */
    private static void awaken(SorcererNpc yuji) {
        ServerLevel level = (ServerLevel) yuji.level();
        yuji.beginTransformation();
        Vec3 stand = yuji.position();
        Vec3 chest = stand.add(0, yuji.getBbHeight() * 0.5, 0);
        // Every player within 48 blocks of Yuji's box gets Slowness II for 120 ticks, without
        // ambient flag or particles.
        for (Player p : level.getEntitiesOfClass(Player.class, yuji.getBoundingBox().inflate(48)))
            p.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 120, 1, false, false));
        Fx.sound(level, chest, SoundEvents.WARDEN_HEARTBEAT, 3.0f, 0.5f);
        Fx.sound(level, chest, SoundEvents.AMBIENT_CAVE.value(), 2.0f, 0.5f);
        Scheduler.repeat(70, i -> {
            // Returning false ends the repeat early once Yuji is dead or removed.
            if (!yuji.isAlive() || yuji.isRemoved()) return false;
            RandomSource r = yuji.getRandom();
            Vec3 c = yuji.position().add(0, yuji.getBbHeight() * 0.5, 0);
            // Beat spacing shrinks as i grows: 14 ticks at the start, 9 at step 30, and the floor
            // of 3 from step 66.
            int gap = Math.max(3, 14 - i / 6);
            if (i % gap == 0) Fx.sound(level, c, SoundEvents.WARDEN_HEARTBEAT, 2.0f + i * 0.02f, 0.5f + i * 0.004f);
            Fx.spawn(level, Fx.dust(DARK, 1.1f), c.add(r.nextGaussian() * 0.2, r.nextGaussian() * 0.5, r.nextGaussian() * 0.2), 2, 0.05, 0.01);
            Fx.spawn(level, Fx.dust(RED, 0.8f), c.add(r.nextGaussian() * 0.25, r.nextGaussian() * 0.6, r.nextGaussian() * 0.25), 1, 0.02, 0.0);
            // Every fourth step draws a widening, rising helix, RED on multiples of 8 and DARK
            // otherwise.
            if (i % 4 == 0)
                Fx.helix(level, Fx.dust((i % 8 == 0) ? RED : DARK, 1.4f), yuji.position(), 0.9 + i * 0.01, 2.6 + i * 0.03, 18);
            // Every ten steps the shake reaches further, from 24 at step 0 to 48 at step 60.
            if (i % 10 == 0) Fx.shakeNear(level, c, 24.0 + i * 0.4, 4 + i / 10);
            if (i == 30) strike(level, yuji.position());
            if (i == 44) laugh(level, c);
            if (i == 58) Fx.flashNear(level, c, 48.0, RED, 6);
            return true;
        });
        // Runs one tick past the 70-step sequence and re-checks Yuji, since he may have died
        // meanwhile.
        Scheduler.later(71, () -> {
            if (yuji.isAlive() && !yuji.isRemoved()) replace(level, yuji);
        });
    }

    /** A visual-only lightning strike with thunder. */
    private static void strike(ServerLevel level, Vec3 at) {
        // create can return null; the thunder still plays below even without a bolt.
        LightningBolt bolt = EntityTypes.LIGHTNING_BOLT.create(level, EntitySpawnReason.TRIGGERED);
        if (bolt != null) {
            bolt.snapTo(at);
            // A visual-only bolt shows the flash but sets no fire and deals no damage.
            bolt.setVisualOnly(true);
            level.addFreshEntity(bolt);
        }
        Fx.sound(level, at, SoundEvents.LIGHTNING_BOLT_THUNDER, 3.0f, 0.6f);
    }

    /** Layered laughs and growls, staggered over a few ticks. */
    static void laugh(ServerLevel level, Vec3 at) {
        Fx.sound(level, at, SoundEvents.WITCH_CELEBRATE, 3.0f, 0.5f);
        Fx.sound(level, at, SoundEvents.EVOKER_CELEBRATE, 2.5f, 0.55f);
        Scheduler.later(4, () -> Fx.sound(level, at, SoundEvents.WITCH_CELEBRATE, 3.0f, 0.42f));
        Scheduler.later(8, () -> Fx.sound(level, at, SoundEvents.PIGLIN_BRUTE_ANGRY, 2.5f, 0.5f));
        Scheduler.later(10, () -> Fx.sound(level, at, SoundEvents.WARDEN_ROAR, 2.5f, 0.6f));
        Scheduler.later(14, () -> Fx.sound(level, at, SoundEvents.ENDER_DRAGON_GROWL, 2.0f, 0.45f));
    }

    /** Swaps Yuji for full Sukuna in place; if Sukuna cannot be created, Yuji's transformation ends instead. */
    private static void replace(ServerLevel level, SorcererNpc yuji) {
        CursedSpirit sukuna = ModEntities.spirit(SpiritKind.SUKUNA).create(level, EntitySpawnReason.CONVERSION);
        // On failure Yuji stays and his transformation is ended, pairing with beginTransformation
        // in awaken.
        if (sukuna == null) {
            yuji.endTransformation();
            return;
        }
        Vec3 at = yuji.position();
        // Sukuna takes Yuji's yaw with zero pitch; body and head yaw are set too so he faces the
        // same way at once.
        sukuna.snapTo(at.x, at.y, at.z, yuji.getYRot(), 0);
        sukuna.yBodyRot = yuji.getYRot();
        sukuna.yHeadRot = yuji.getYRot();
        sukuna.finalizeSpawn(level, level.getCurrentDifficultyAt(yuji.blockPosition()), EntitySpawnReason.CONVERSION, null);
        sukuna.setPersistenceRequired();
        sukuna.addTag("jjk_full_sukuna");
        Vec3 heart = at.add(0, 1.2, 0);
        Fx.burst(level, Fx.dust(RED, 2.2f), heart, 70, 0.45f);
        Fx.burst(level, Fx.dust(DARK, 2.0f), heart, 50, 0.3f);
        Fx.spawn(level, ParticleTypes.LARGE_SMOKE, heart, 30, 0.6, 0.05);
        // Position was saved in at before this discard, so Sukuna appears exactly where Yuji
        // stood.
        yuji.discard();
        level.addFreshEntity(sukuna);
    }

    /**
     * Private constructor; the class only holds static members.
     */
    private SukunaRitual() {
    }
}
