/*
 * Defines a technique with three moves that share two static fields, nextGag and lastGag. Gag
 * takes the queued gag or a weighted random one and sends it either to drop, which measures
 * headroom and times a delayed hit to a falling block, or to doorTrap, or to inline knockback and
 * status effects. Punchline damages and knocks back everything around() returns within 7 blocks,
 * then fires timed confetti bursts at the cast point.
 */
package com.melberel.jjk.technique.npconly;

import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Comedian — whatever he finds funny becomes reality: slapstick traps that really hurt. 3 moves. */
public class ComedianTechnique extends CursedTechnique {

    /**
     * Packed RGB colours, also reused for the confetti and the circling stars.
     */
    public static final int GOLD = 0xFFD84A, RED = 0xE84A4A;
    /**
     * Holds the gag most recently played and stays -1 until the first Gag cast.
     */
    public static int lastGag = -1;
    /** Queued gag for the next cast (-1 = random). */
    public static int nextGag = -1;

    public ComedianTechnique() {
        super("comedian", "Comedian");
        description("Whatever he finds funny becomes reality - and nothing funny ever really hurts him.");
        colors(GOLD, RED);
        weight(1);

        addMove(Move.tap("tsukkomi", "Tsukkomi")
                .desc("The straight-man slap: a smack that sends them spinning")
                .unlock(Grade.GRADE_4).cost(8).cooldownSeconds(2).damage(4)
                .anim("co_tsukkomi")
                .onCast(ctx -> {
                    // Short 4-block reach; with no target the slap does nothing and spends nothing
                    // more here.
                    LivingEntity t = ctx.target(4.0);
                    if (t == null) return;
                    ctx.damage(t, 4);
                    com.melberel.jjk.util.Aim.knockFrom(t, ctx.caster().position(), 1.2, 0.5);
                    com.melberel.jjk.fx.Fx.sound(ctx.level(), t.position(), net.minecraft.sounds.SoundEvents.SLIME_ATTACK, 1.6f, 1.6f);
                    com.melberel.jjk.fx.Fx.spawn(ctx.level(), net.minecraft.core.particles.ParticleTypes.CRIT, t.position().add(0, 1.6, 0), 12, 0.3, 0.2);
                }));

        // needsTarget(16) matches the 16-block lookup in gag().
        addMove(Move.tap("gag", "Gag")
                .desc("A random bit comes true: an anvil on the head, the door trap, a washbasin, a banana peel, a spring, a cream pie")
                .unlock(Grade.GRADE_4).cost(15).cooldownSeconds(5).needsTarget(16).damage(9)
                .anim("co_gag")
                .onCast(ComedianTechnique::gag));

        addMove(Move.tap("punchline", "Punchline")
                .desc("The big finish: an absurd explosion of confetti that flattens everyone around - but it's only funny")
                .unlock(Grade.GRADE_2).cost(60).cooldownSeconds(25).damage(10)
                .anim("co_punchline")
                .onCast(ComedianTechnique::punchline));
    }

    /**
     * A uniform pick over eight entries gives anvil and door 2/8 each and the other four 1/8 each.
     */
    private static final int[] GAGS = {0, 0, 1, 1, 2, 3, 4, 5}; // weighted: anvil / door / wash / peel / spring / pie

    /**
     * Lifetime handed to TempBlocks.place for both halves of every door.
     */
    public static final int DOOR_TRAP_TICKS = 100;

    // ------------------------------------------------------------------ Gag

    /**
     * Plays the queued gag, or rolls one of six at random, on the target.
     */
    private static void gag(MoveContext ctx) {
        LivingEntity t = ctx.target(16);
        if (t == null) return;
        ServerLevel level = ctx.level();
        Vec3 at = t.position();
        // A queued value skips the table entirely, and any value above 4 falls through to the
        // default pie branch.
        int roll = nextGag >= 0 ? nextGag : GAGS[ctx.caster().getRandom().nextInt(GAGS.length)];
        // A queued gag is used once, then later casts go back to random rolls.
        nextGag = -1;
        lastGag = roll;
        switch (roll) {
            // Anvil deals 9 damage and 30 stun; the cauldron below deals 5 and 16 with a
            // higher-pitched bonk.
            case 0 -> drop(ctx, t, net.minecraft.world.level.block.Blocks.ANVIL.defaultBlockState(),
                    9, 30, net.minecraft.sounds.SoundEvents.ANVIL_LAND, 1.0f);
            case 1 -> doorTrap(level, t);
            case 2 -> drop(ctx, t, net.minecraft.world.level.block.Blocks.CAULDRON.defaultBlockState(),
                    5, 16, net.minecraft.sounds.SoundEvents.BELL_BLOCK, 1.6f);
            case 3 -> {
                // Banana peel: knocked flat and slow.
                com.melberel.jjk.util.Aim.push(t, t.getLookAngle().horizontal().scale(-0.4).add(0, 0.45, 0));
                t.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.SLOWNESS, 40, 3));
                com.melberel.jjk.util.Stun.apply(t, 12);
                com.melberel.jjk.fx.Fx.burst(level, com.melberel.jjk.fx.Fx.dust(0xF2D54A, 1.2f), at.add(0, 0.1, 0), 8, 0.1f);
                com.melberel.jjk.fx.Fx.sound(level, at, net.minecraft.sounds.SoundEvents.SLIME_SQUISH, 1.4f, 0.6f);
            }
            case 4 -> {
                // Spring: a straight upward launch with no damage of its own.
                com.melberel.jjk.util.Aim.push(t, new Vec3(0, 1.5, 0));
                com.melberel.jjk.fx.Fx.sound(level, at, net.minecraft.sounds.SoundEvents.PISTON_EXTEND, 1.4f, 1.6f);
            }
            default -> {
                // Cream pie: 30 ticks of blindness plus white dust at face height.
                t.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.BLINDNESS, 30, 0));
                com.melberel.jjk.fx.Fx.burst(level, com.melberel.jjk.fx.Fx.dust(0xFFFFF0, 1.4f), at.add(0, 1.6, 0), 30, 0.2f);
                com.melberel.jjk.fx.Fx.sound(level, at, net.minecraft.sounds.SoundEvents.HONEY_BLOCK_SLIDE, 1.4f, 1.4f);
            }
        }
    }

    private static void drop(MoveContext ctx, LivingEntity t, net.minecraft.world.level.block.state.BlockState state,
                             float dmg, int stun, net.minecraft.sounds.SoundEvent bonk, float pitch) {
        ServerLevel level = ctx.level();
        // Block at the top of the target's bounding box, where the headroom scan starts.
        net.minecraft.core.BlockPos head = net.minecraft.core.BlockPos.containing(
                t.getX(), t.getY() + t.getBbHeight(), t.getZ());
        // Scan up for headroom (at most 5 air blocks).
        int up = 0;
        while (up < 5 && level.getBlockState(head.above(up + 1)).isAir()) up++;
        // With too little headroom no block spawns and the hit lands after this short default
        // delay.
        int fall = 2;
        // The block spawns only if at least two air blocks lie above the head.
        if (up >= 2) {
            net.minecraft.world.entity.item.FallingBlockEntity fb =
                    net.minecraft.world.entity.item.FallingBlockEntity.fall(level, head.above(up), state);
            fb.dropItem = false;
            fb.disableDrop();
            // Delay grows with drop height: up=2 gives sqrt(100)=10, and up=5 gives
            // sqrt(250)=15.8, cast to 15.
            fall = (int) Math.sqrt(2.0 * 25 * up);
            com.melberel.jjk.fx.Fx.spawn(level, net.minecraft.core.particles.ParticleTypes.POOF,
                    fb.position().add(0, 0.5, 0), 6, 0.3, 0.02);
            // Removes the falling block at the moment the hit fires, if it still exists.
            com.melberel.jjk.util.Scheduler.later(fall, () -> { if (!fb.isRemoved()) fb.discard(); });
        }
        // The damage and stun come from this scheduled hit, not from the falling block touching
        // the target.
        com.melberel.jjk.util.Scheduler.later(fall, () -> {
            if (!t.isAlive()) return;
            Vec3 top = t.position().add(0, t.getBbHeight() + 0.2, 0);
            com.melberel.jjk.util.Hits.noFrames(t);
            ctx.damage(t, dmg);
            com.melberel.jjk.util.Stun.apply(t, stun);
            com.melberel.jjk.fx.Fx.sound(level, top, bonk, 1.6f, pitch);
            com.melberel.jjk.fx.Fx.spawn(level, net.minecraft.core.particles.ParticleTypes.CLOUD, top, 8, 0.3, 0.02);
            // Stars circle the head.
            com.melberel.jjk.util.Scheduler.repeat(Math.max(20, stun + 10), i -> {
                if (!t.isAlive()) return false;
                // Draws only on even steps, halving the particle rate.
                if (i % 2 == 0) {
                    double a = i * 0.5;
                    Vec3 h = t.position().add(0, t.getBbHeight() + 0.25, 0);
                    for (int k = 0; k < 3; k++) {
                        // Three stars 120 degrees apart on a 0.45 radius, and the whole ring turns
                        // 0.5 radians per step.
                        double b = a + k * Math.PI * 2 / 3;
                        com.melberel.jjk.fx.Fx.one(level, com.melberel.jjk.fx.Fx.glowDust(GOLD, 0.6f),
                                h.add(Math.cos(b) * 0.45, 0, Math.sin(b) * 0.45), Vec3.ZERO);
                    }
                }
                return true;
            });
        });
    }

    /**
     * Iron-door trap: centres the target in its block and closes iron doors on every free
     * horizontal side; they are removed again after DOOR_TRAP_TICKS.
     */
    private static void doorTrap(ServerLevel level, LivingEntity t) {
        net.minecraft.core.BlockPos p = t.blockPosition();
        // Centring in the block puts the target inside all four door positions.
        t.teleportTo(p.getX() + 0.5, t.getY(), p.getZ() + 0.5);
        t.setDeltaMovement(Vec3.ZERO);
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            net.minecraft.world.level.block.state.BlockState door = net.minecraft.world.level.block.Blocks.IRON_DOOR
                    .defaultBlockState()
                    .setValue(net.minecraft.world.level.block.DoorBlock.FACING, d)
                    .setValue(net.minecraft.world.level.block.DoorBlock.OPEN, false);
            net.minecraft.core.BlockPos lo = p.relative(d);
            // A side is left open if either the lower or upper cell cannot be replaced.
            if (!level.getBlockState(lo).canBeReplaced() || !level.getBlockState(lo.above()).canBeReplaced()) continue;
            com.melberel.jjk.util.TempBlocks.place(level, lo, door.setValue(
                    net.minecraft.world.level.block.DoorBlock.HALF, net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER), DOOR_TRAP_TICKS);
            com.melberel.jjk.util.TempBlocks.place(level, lo.above(), door.setValue(
                    net.minecraft.world.level.block.DoorBlock.HALF, net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER), DOOR_TRAP_TICKS);
        }
        com.melberel.jjk.fx.Fx.sound(level, t.position(), net.minecraft.sounds.SoundEvents.IRON_DOOR_CLOSE, 1.6f, 0.9f);
        // A second, higher clang follows a moment later.
        com.melberel.jjk.util.Scheduler.later(3,
                () -> com.melberel.jjk.fx.Fx.sound(level, t.position(), net.minecraft.sounds.SoundEvents.IRON_DOOR_CLOSE, 1.4f, 1.1f));
        com.melberel.jjk.fx.Fx.spawn(level, net.minecraft.core.particles.ParticleTypes.POOF,
                t.position().add(0, 1, 0), 14, 0.8, 0.02);
    }

    // ------------------------------------------------------------------ Punchline

    private static void punchline(MoveContext ctx) {
        ServerLevel level = ctx.level();
        // Captured once, so the knockback centre and every delayed burst stay at the cast point
        // even if the caster moves.
        Vec3 c = ctx.caster().position();
        // around() leaves out the caster and his allies; every entity it returns within 7 blocks
        // takes the 10 damage.
        for (LivingEntity e : ctx.around(c, 7)) {
            ctx.damage(e, 10);
            com.melberel.jjk.util.Aim.knockFrom(e, c, 1.8, 0.6);
        }
        // Four waves at delays 0, 3, 6 and 9, each with three 40-particle dust bursts in gold, red
        // and blue.
        for (int i = 0; i < 4; i++) {
            com.melberel.jjk.util.Scheduler.later(i * 3, () -> {
                com.melberel.jjk.fx.Fx.burst(level, com.melberel.jjk.fx.Fx.dust(GOLD, 1.3f), c.add(0, 2, 0), 40, 0.6f);
                com.melberel.jjk.fx.Fx.burst(level, com.melberel.jjk.fx.Fx.dust(RED, 1.3f), c.add(0, 2, 0), 40, 0.6f);
                com.melberel.jjk.fx.Fx.burst(level, com.melberel.jjk.fx.Fx.dust(0x4AA8FF, 1.3f), c.add(0, 2, 0), 40, 0.6f);
            });
        }
        ctx.sound(net.minecraft.sounds.SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 1.6f, 1.0f);
        ctx.sound(net.minecraft.sounds.SoundEvents.FIREWORK_ROCKET_TWINKLE, 1.2f, 1.2f);
    }
}
