/*
 * Defines the Ice Formation cursed technique: a passive that guards its holder against cold and
 * fire, and nine moves that raise real and temporary ice, hurt, chill, slow and freeze targets.
 * The constructor registers the passive hooks and each move, and each move points at one of the
 * static methods here. Those methods share a small toolkit: particle recipes, chill/slow/hit
 * helpers, shatter and frostGround. Most moves follow the same path: pick a ground point with
 * floorAt and feetCenter, fill an IceBuild.Plan with block positions and delays, build it, then
 * damage whoever is inside. Timed stages run through Scheduler.later and Scheduler.repeat. Shared
 * state lives in the static EXPOSURE map and in each entity's persistent data, which holds the ice
 * shell's next-ready time.
 */
package com.melberel.jjk.technique.iceformation;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.FxOptions;
import com.melberel.jjk.fx.SetPiece;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.util.Stun;
import com.melberel.jjk.util.TempBlocks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Ice Formation: cursed energy turned to cold.
 *
 *   • Frost Body (passive): immune to freezing and slowness, fire burns out
 *     fast and hurts far less, melee blows chill and slow, and a heavy blow
 *     forms an ice shell that soaks most of it and freezes a close attacker.
 *
 * Moves (grade, name, cost, cooldown):
 *   4  Frost Calm          hold    3    3s    frost cone, freezes water, locks in ice
 *   4  Frost Lance         tap     25   1.5s  three piercing ice spears
 *   3  Frozen Ground       tap     60   8s    spike wave toward target, launch & stay
 *   3  Glacier Wall        tap     45   10s   curved wall, shove, resistance
 *   2  Ice Dome            tap     110  18s   hollow dome of real ice, freeze
 *   2  Direct Ice          tap     90   12s   ice eruptions in a line to the target
 *   1  Icefall             tap     160  16s   giant icicle drops on the target
 *   1  Giant Icicle Barrage charge 240  30s   icicles rain down and stay planted
 *   SP Glacial Spire       charge 440  100s  a mountain of ice over a huge area
 */
public class IceFormationTechnique extends CursedTechnique {

    // palette
    static final int ICE_C   = 0xA8E4FF;   // ice blue
    static final int FROST   = 0xEAF8FF;   // pale frost
    static final int DEEP    = 0x4F94D0;   // deep blue
    static final int WHITE   = 0xFFFFFF;   // impact flash

    static final Vec3 UP = Fx.UP;
    /**
     * DOWN orients the Icefall shaft and the barrage icicles so they hang point-first; UP is the
     * normal for every flat ground particle and the direction of the hanging brim.
     */
    static final Vec3 DOWN = new Vec3(0, -1, 0);
    static final BlockState S_ICE = IceBuild.ICE;

    // -- sounds: layered identities --------------------------------------------
    static final Sfx.Cue BREATH = Sfx.cue("ice_formation_breath",
        Sfx.layer(SoundEvents.POWDER_SNOW_STEP, 0.8f, 0.6f),
        Sfx.layer(SoundEvents.BREEZE_IDLE_GROUND, 0.35f, 1.2f),
        Sfx.layer(SoundEvents.POWDER_SNOW_FALL, 0.55f, 1.1f, 2),
        Sfx.layer(SoundEvents.GLASS_HIT, 0.25f, 1.6f, 4));

    /**
     * Each cue stacks several vanilla sounds, each with its own volume and pitch, under one id so
     * that a single Sfx.play call plays all of them. LANCE sounds at the hand for each Frost Lance
     * spear and is reused, at low pitch, when the Icefall shaft starts to drop.
     */
    static final Sfx.Cue LANCE = Sfx.cue("ice_formation_lance",
        Sfx.layer(SoundEvents.TRIDENT_THROW, 0.7f, 1.3f),
        Sfx.layer(SoundEvents.GLASS_PLACE, 0.8f, 1.4f),
        Sfx.layer(SoundEvents.AMETHYST_CLUSTER_PLACE, 0.5f, 1.5f),
        Sfx.layer(SoundEvents.BREEZE_SHOOT, 0.3f, 1.5f));

    /**
     * Only shatter() plays SHATTER, and only when its sound flag is set, so callers that already
     * play a louder cue pass false.
     */
    static final Sfx.Cue SHATTER = Sfx.cue("ice_formation_shatter",
        Sfx.layer(SoundEvents.GLASS_BREAK, 0.9f, 1.1f),
        Sfx.layer(SoundEvents.AMETHYST_CLUSTER_BREAK, 0.6f, 0.7f),
        Sfx.layer(SoundEvents.POWDER_SNOW_BREAK, 0.7f, 0.9f, 1),
        Sfx.layer(SoundEvents.GLASS_BREAK, 0.4f, 1.6f, 3));

    /**
     * SPIKE is shared by Frozen Ground, Direct Ice, the dome's crown burst and the rumbling inside
     * the Glacial Spire's aftermath.
     */
    static final Sfx.Cue SPIKE = Sfx.cue("ice_formation_spike",
        Sfx.layer(SoundEvents.POINTED_DRIPSTONE_LAND, 0.9f, 0.6f),
        Sfx.layer(SoundEvents.AMETHYST_CLUSTER_PLACE, 0.8f, 0.6f),
        Sfx.layer(SoundEvents.GLASS_BREAK, 0.45f, 1.3f),
        Sfx.layer(SoundEvents.DEEPSLATE_PLACE, 0.7f, 0.7f),
        Sfx.layer(SoundEvents.POWDER_SNOW_BREAK, 0.8f, 0.7f));

    /**
     * Played once at the wall's centre when the wall's plan is built.
     */
    static final Sfx.Cue WALL = Sfx.cue("ice_formation_wall",
        Sfx.layer(SoundEvents.DEEPSLATE_PLACE, 1.2f, 0.6f),
        Sfx.layer(SoundEvents.GLASS_PLACE, 1.0f, 0.5f),
        Sfx.layer(SoundEvents.POWDER_SNOW_PLACE, 1.0f, 0.6f),
        Sfx.layer(SoundEvents.AMETHYST_BLOCK_PLACE, 0.6f, 0.5f, 2),
        Sfx.layer(SoundEvents.GLASS_PLACE, 0.9f, 0.7f, 5),
        Sfx.layer(SoundEvents.DEEPSLATE_PLACE, 0.9f, 0.8f, 8));

    /**
     * Played once at the dome's ground centre right after its shell plan is built.
     */
    static final Sfx.Cue DOME = Sfx.cue("ice_formation_dome",
        Sfx.layer(SoundEvents.PLAYER_HURT_FREEZE, 1.0f, 0.7f),
        Sfx.layer(SoundEvents.GLASS_PLACE, 1.0f, 0.5f),
        Sfx.layer(SoundEvents.POWDER_SNOW_PLACE, 1.0f, 0.5f),
        Sfx.layer(SoundEvents.AMETHYST_BLOCK_PLACE, 0.8f, 0.5f, 3),
        Sfx.layer(SoundEvents.DEEPSLATE_PLACE, 1.0f, 0.55f, 7),
        Sfx.layer(SoundEvents.GLASS_PLACE, 1.0f, 0.6f, 10));

    /**
     * GATHER opens the Icefall warning, the first tick of each charged move, and the release of
     * the icicle barrage.
     */
    static final Sfx.Cue GATHER = Sfx.cue("ice_formation_gather",
        Sfx.layer(SoundEvents.BREEZE_INHALE, 0.9f, 0.5f),
        Sfx.layer(SoundEvents.POWDER_SNOW_FALL, 0.8f, 0.5f),
        Sfx.layer(SoundEvents.AMETHYST_BLOCK_RESONATE, 0.4f, 0.5f, 3),
        Sfx.layer(SoundEvents.GLASS_HIT, 0.5f, 0.5f, 8));

    /**
     * Plays once at the Icefall's landing spot as the warning begins, so people near the target
     * hear where it will land.
     */
    static final Sfx.Cue WARN = Sfx.cue("ice_formation_warn",
        Sfx.layer(SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 1.0f, 0.5f),
        Sfx.layer(SoundEvents.GLASS_HIT, 0.8f, 0.5f),
        Sfx.layer(SoundEvents.AMETHYST_BLOCK_RESONATE, 0.5f, 0.6f, 2));

    /**
     * Used by both hailImpact and icicleImpact; the icicle version scales volume and pitch by
     * icicle size.
     */
    static final Sfx.Cue ICEFALL_LAND = Sfx.cue("ice_formation_icefall",
        Sfx.layer(SoundEvents.GLASS_BREAK, 1.5f, 0.5f),
        Sfx.layer(SoundEvents.GENERIC_EXPLODE, 0.8f, 1.2f),
        Sfx.layer(SoundEvents.POINTED_DRIPSTONE_LAND, 1.5f, 0.5f),
        Sfx.layer(SoundEvents.AMETHYST_BLOCK_BREAK, 1.1f, 0.5f),
        Sfx.layer(SoundEvents.POWDER_SNOW_BREAK, 1.4f, 0.55f),
        Sfx.layer(SoundEvents.DEEPSLATE_BREAK, 1.0f, 0.6f, 1),
        Sfx.layer(SoundEvents.GLASS_BREAK, 0.8f, 0.8f, 4));

    /**
     * Only the Glacial Spire release plays this cue.
     */
    static final Sfx.Cue MOUNTAIN = Sfx.cue("ice_formation_mountain",
        Sfx.layer(SoundEvents.GENERIC_EXPLODE, 1.2f, 0.55f),
        Sfx.layer(SoundEvents.BREEZE_WIND_CHARGE_BURST, 1.4f, 0.45f),
        Sfx.layer(SoundEvents.GLASS_BREAK, 1.4f, 0.45f),
        Sfx.layer(SoundEvents.DEEPSLATE_BREAK, 1.4f, 0.5f, 2),
        Sfx.layer(SoundEvents.AMETHYST_BLOCK_BREAK, 1.2f, 0.45f, 3),
        Sfx.layer(SoundEvents.POWDER_SNOW_BREAK, 1.6f, 0.5f, 5),
        Sfx.layer(SoundEvents.DEEPSLATE_PLACE, 1.4f, 0.5f, 9),
        Sfx.layer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.35f, 1.5f, 12),
        Sfx.layer(SoundEvents.GLASS_BREAK, 1.0f, 0.6f, 16));

    /**
     * Repeats on a fixed tick period during the Icefall warning and both charge phases, with pitch
     * rising as the warning or the charge progresses.
     */
    static final Sfx.Cue CRACKLE = Sfx.cue("ice_formation_crackle",
        Sfx.layer(SoundEvents.GLASS_HIT, 0.7f, 0.6f),
        Sfx.layer(SoundEvents.POWDER_SNOW_STEP, 0.8f, 0.6f),
        Sfx.layer(SoundEvents.AMETHYST_CLUSTER_STEP, 0.6f, 0.6f, 2));

    // ice shell: ticks between shells, and the share of the hit that still lands
    static final int SHELL_REST = 200;
    /**
     * A shell-triggering blow of 10 lands as 3.5. SHELL_REST of 200 ticks is ten seconds at the
     * game's 20 ticks per second, which matches the passive's description text.
     */
    static final float SHELL_KEEP = 0.35f;

    // -- fx recipes --------------------------------------------------------------

    /** Frost mist wisp: the technique's air-colour. */
    static FxOptions mist(float size, int life) {
        // A smoke particle that fades from near-white to pale blue and grows from 0.6 to 1.6 times
        // the given size. Its small negative gravity makes it drift slowly upward, and drag keeps
        // it close to where it spawned.
        return Fx.particle(FxKind.SMOKE).color(0xF4FBFF).to(0xB8DDF4)
            .size(size * 0.6f, size * 1.6f).life(life).gravity(-0.002f)
            .drag(0.9f).randomRoll().build();
    }

    /** Sharp frost brilliance particle. */
    static FxOptions frost(float size, int life) {
        // Shrinks from the given size to nothing while fading from white to ICE_C, and falls
        // slightly under positive gravity.
        return Fx.particle(FxKind.MOTE).color(0xFFFFFF).to(ICE_C)
            .size(size, 0f).life(life).gravity(0.01f).drag(0.9f).build();
    }

    /** Ice shard chip: gravity, airborne spin, small. */
    static FxOptions chip(int life) {
        // Chip size is fixed; callers only choose how long the chip lives, which roughly sets how
        // far it tumbles.
        return Fx.particle(FxKind.SHARD).color(0xDDF4FF).to(0x9ACDEE)
            .size(0.16f, 0.1f).life(life).gravity(0.06f).drag(0.96f)
            .randomRoll().randomSprite().spin(0.3f).build();
    }

    /** Expanding frost ground ring. */
    static FxOptions groundRing(double radius, int life) {
        // The end size is radius / 0.8, so groundRing(1.6, …) ends at size 2. Hailfall and
        // spireCharge build their inline rings with the same /0.8 conversion so that ring sizes
        // match block distances.
        return Fx.particle(FxKind.RING).color(WHITE).to(ICE_C)
            .size(0.2f, (float) (radius / 0.8)).life(life).flat(UP)
            .easeOut().flash().build();
    }

    /** Dark ground shadow for incoming strikes. */
    static FxOptions shadow(float size, int life) {
        // A single held dark flat mote; callers lay many of them with Fx.disc to draw a shadow,
        // and make it grow by widening the disc each call.
        return Fx.particle(FxKind.MOTE).color(0x0B1626).size(size)
            .life(life).flat(UP).dark().hold().build();
    }

    /** Brief white-to-ice sparkle. */
    static FxOptions glint() {
        // Lives 10 ticks and shrinks to zero; shatter scatters these around the impact point.
        return Fx.particle(FxKind.FLARE).color(0xFFFFFF).to(ICE_C)
            .size(0.18f, 0f).life(10).flash().build();
    }

    // -- the shared frost toolkit --------------------------------------------------

    /** Add freeze buildup; enough of it freezes the target solid. */
    static void chill(LivingEntity e, int ticks) {
        // Does nothing for entities that cannot freeze, for zero or negative ticks, or for
        // cold-proof targets. Buildup is capped 200 ticks past the freezing threshold, so repeated
        // chills cannot pile up without limit: with a threshold of 140 the cap is 340, and a
        // target at 300 chilled by 90 ends at 340.
        if (e.canFreeze() && ticks > 0 && !coldProof(e)) {
            int hardEnough = e.getTicksRequiredToFreeze();
            e.setTicksFrozen(Math.min(hardEnough + 200, e.getTicksFrozen() + ticks));
        }
    }

    static void slow(LivingEntity e, int ticks, int amp) {
        // The amplifier is zero-based, so amp 1 means Slowness II. The two flags make the effect
        // non-ambient with its particles visible.
        e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, ticks, amp, false, true));
    }

    /** Awakened sorcerers with this technique are immune to cold. */
    static boolean coldProof(LivingEntity e) {
        // All three checks must pass, so a holder of this technique who is not awakened can still
        // be chilled by chill() and frostBite(), and an awakened sorcerer with some other
        // technique can too.
        return e.hasData(ModAttachments.SORCERER)
            && e.getData(ModAttachments.SORCERER).awakened()
            && e.getData(ModAttachments.SORCERER).hasTechnique("ice_formation");
    }

    /** Technique hit that resets the damage cooldown so it always lands. */
    static void hit(MoveContext ctx, LivingEntity e, float base) {
        // Zeroing the hurt cooldown stops the invulnerability window left by an earlier hit from
        // swallowing this one. The waves and eruptions here often strike the same target within a
        // few ticks of another hit.
        e.damageCooldownTime = 0;
        ctx.damage(e, base);
    }

    static void victimFlash(LivingEntity e, int ticks) {
        // Only players get the screen tint, since Fx.flash is sent to one ServerPlayer; other
        // entities are damaged without it.
        if (e instanceof ServerPlayer sp)
            Fx.flash(sp, 0xBFE9FF, ticks);
    }

    static Vec3 feetCenter(BlockPos floor) {
        // Returns the centre of the block column at the floor block's bottom face, the ground
        // point that effects and spikes are centred on.
        return new Vec3(floor.getX() + 0.5, floor.getY(), floor.getZ() + 0.5);
    }

    static BlockPos floorAt(ServerLevel level, Vec3 at, int up, int scan) {
        // Asks IceBuild.floor for a floor starting `up` blocks above the point's block, with
        // `scan` as its search limit.
        BlockPos f = IceBuild.floor(level, Mth.floor(at.x), Mth.floor(at.y) + up,
            Mth.floor(at.z), scan);
        // If no floor is found, falls back to the block containing the point, so callers always
        // get a position and never need to null-check.
        return f != null ? f : BlockPos.containing(at);
    }

    /** Ice shattering into small fake-block shards. */
    static void shatter(ServerLevel level, Vec3 at, float size, boolean sound) {
        // Piece counts grow with size. At size 1 this throws 10 clear-ice pieces, 6 packed-ice
        // pieces and 14 chips, and adds a mist sphere; blue pieces appear only above size 1.
        Fx.fakeBlocks(level, at, IceBuild.ICE, (int) (4 + size * 6),
            0.06f + 0.05f * size, 0.25f + 0.18f * size, 34, false);
        Fx.fakeBlocks(level, at, IceBuild.PACKED, (int) (2 + size * 4),
            0.05f + 0.05f * size, 0.22f + 0.15f * size, 34, false);
        // The test is strictly greater than 1, so the 1.0 shatter from Direct Ice has no blue ice,
        // while 1.2 (breath seal) throws 2 pieces and 2.2 (big icicle) throws 4.
        if (size > 1f)
            Fx.fakeBlocks(level, at, IceBuild.BLUE, (int) (size * 2),
                0.08f + 0.04f * size, 0.2f + 0.1f * size, 40, false);
        Fx.burst(level, chip(22), at, (int) (6 + size * 8), 0.25f + 0.1f * size);
        Fx.spawn(level, ParticleTypes.SNOWFLAKE, at, (int) (6 + size * 8), 0.3 * size, 0.08);
        Fx.spawn(level, Fx.block(IceBuild.ICE), at, (int) (6 + size * 8), 0.3 * size, 0.1);
        // The loop runs while i < 1 + size, so size 0.9 gives two glints and size 2.2 gives four
        // (i = 0 to 3).
        for (int i = 0; i < 1f + size; i++)
            Fx.one(level, glint(), at.add(level.getRandom().nextGaussian() * 0.4 * size,
                level.getRandom().nextDouble() * 0.6 * size,
                level.getRandom().nextGaussian() * 0.4 * size), Vec3.ZERO);
        // Mist only for size 1 or more, so lance hits (0.9) and Frozen Ground hits (0.8) stay
        // light.
        if (size >= 1f)
            Fx.sphere(level, mist(0.8f + size * 0.3f, 30), at, 0.4 * size,
                (int) (3 + size * 2), 0.03f);
        // Bigger shatters are louder and lower: size 1 plays at volume 0.9 and pitch 1.0, and
        // pitch bottoms out at 0.65 once size reaches 4.5.
        if (sound)
            Sfx.play(level, at, SHATTER, 0.6f + size * 0.3f, 1.1f - Math.min(0.45f, size * 0.1f));
    }

    /** Frost on open ground: still water freezes, open floors get a temporary snow layer. */
    static void frostGround(ServerLevel level, BlockPos floor, int life) {
        // Two cases, checked in order: still water under an empty floor freezes, otherwise the
        // floor cell may get snow.
        BlockPos below = floor.below();
        // The water case needs a water source directly below and air in the floor cell. It turns
        // the water into ice through an IceBuild plan rather than TempBlocks, so `life` does not
        // apply to it, and it returns before any snow is tried.
        if (level.getFluidState(below).isSourceOfType(Fluids.WATER) && level.getBlockState(floor).isAir()) {
            IceBuild.Plan p = new IceBuild.Plan();
            p.add(below, IceBuild.ICE, 0);
            IceBuild.build(level, p, 0f);
            return;
        }
        BlockState at = level.getBlockState(floor);
        // Snow only goes into air, or into a replaceable block that holds no fluid and is not
        // already snow. It must also be able to survive at that spot, and TempBlocks keeps it for
        // `life` ticks.
        if ((at.isAir() || (at.canBeReplaced() && at.getFluidState().isEmpty() && !at.is(Blocks.SNOW)))
            && Blocks.SNOW.defaultBlockState().canSurvive(level, floor))
            TempBlocks.place(level, floor, Blocks.SNOW.defaultBlockState(), life);
    }

    // =====================================================================
    // PASSIVE: Frost Body
    // =====================================================================

    /** A heavy hit forms an ice shell: it soaks most of the blow and freezes a close attacker. */
    static float iceShell(LivingEntity victim, DamageSource source, float amount) {
        // Triggers on hits of at least a tenth of max health (a 20-health body needs 2 or more)
        // that do not bypass invulnerability, and only server-side. Smaller hits skip the cooldown
        // check entirely and pass through unchanged.
        if (!(amount < victim.getMaxHealth() * 0.1f) && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
            && victim.level() instanceof ServerLevel level) {
            long now = level.getGameTime();
            // The next-ready game time is stored in the entity's persistent data under
            // "jjk_ice_shell". A missing key reads as 0, so the first qualifying hit always forms
            // a shell.
            if (now < victim.getPersistentData().getLongOr("jjk_ice_shell", 0L)) return amount;
            // The next-ready time is written before any effects run, so a second heavy hit later
            // in the same tick passes at full amount.
            victim.getPersistentData().putLong("jjk_ice_shell", now + SHELL_REST);
            Vec3 c = victim.position().add(0, victim.getBbHeight() * 0.5, 0);
            Fx.burst(level, Fx.particle(FxKind.SHARD).color(WHITE).to(ICE_C)
                .size(0.12f, 0.05f).life(26).gravity(0.06f).build(), c, 26, 0.45f);
            Fx.one(level, glint(), c, Vec3.ZERO);
            Fx.sound(level, c, SoundEvents.GLASS_BREAK, 1.4f, 0.7f);
            Fx.sound(level, c, SoundEvents.POWDER_SNOW_BREAK, 1.2f, 0.6f);
            // whoever struck from up close is stunned and frozen
            if (source.getEntity() instanceof LivingEntity hitter
                && hitter != victim && hitter.distanceTo(victim) < 4.5) {
                // A hitter closer than 4.5 blocks, other than the victim itself, is stunned for 20
                // ticks. Its freeze buildup is raised to at least 160 and never lowered.
                Stun.apply(hitter, 20);
                hitter.setTicksFrozen(Math.max(hitter.getTicksFrozen(), 160));
                Fx.burst(level, Fx.particle(FxKind.SHARD).color(WHITE).to(ICE_C)
                    .size(0.1f, 0.04f).life(20).gravity(0.05f).build(),
                    hitter.position().add(0, hitter.getBbHeight() * 0.5, 0), 14, 0.3f);
            }
            // Only the shell branch cuts damage: 35% of the incoming amount, which is already
            // reduced for fire by the onHurt hook.
            return amount * SHELL_KEEP;
        }
        return amount;
    }

    static void frostBody(LivingEntity user, SorcererData d) {
        // cold can't touch the user; fire burns out fast
        if (user.getTicksFrozen() > 0) user.setTicksFrozen(0);
        // Runs every tick through the passive's tick hook. Freeze buildup is wiped whenever it
        // appears, and a burn longer than 40 ticks is cut back to two seconds, so long burns never
        // play out.
        if (user.getRemainingFireTicks() > 40) user.setRemainingFireTicks(40);
        // a faint cold mist while in a fight
        if (user.level() instanceof ServerLevel level && user.tickCount % 12 == 0) {
            // && binds tighter than ||, so this is true if a mob hurt the user within the last 200
            // ticks, or if the user hurt a mob within the last 200 ticks. Either condition turns
            // on the mist, which is checked only every 12th tick.
            boolean fighting = user.getLastHurtByMob() != null
                && user.tickCount - user.getLastHurtByMobTimestamp() < 200
                || user.getLastHurtMob() != null
                && user.tickCount - user.getLastHurtMobTimestamp() < 200;
            if (fighting) {
                RandomSource r = user.getRandom();
                Fx.one(level, mist(0.55f, 30),
                    user.position().add(r.nextGaussian() * 0.4, 0.15,
                        r.nextGaussian() * 0.4), new Vec3(0, 0.01, 0));
                // Snowflakes come with one mist wisp in three.
                if (r.nextInt(3) == 0)
                    Fx.spawn(level, ParticleTypes.SNOWFLAKE,
                        user.position().add(0, 1, 0), 2, 0.4, 0.01);
            }
        }
    }

    static void frostBite(LivingEntity attacker, SorcererData d, LivingEntity target) {
        // Cold-proof targets get neither the chill nor the slowness, and no effects are shown.
        if (coldProof(target)) return;
        // Passive.grow, given the sorcerer data and the bounds 40 and 110, sets how many freeze
        // ticks a melee blow adds.
        chill(target, (int) Passive.grow(d, 40f, 110f));
        // The 30-tick slowness goes up to level II once Passive.scale for this sorcerer is above
        // 0.6.
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30,
            Passive.scale(d) > 0.6f ? 1 : 0, false, true));
        if (target.level() instanceof ServerLevel level) {
            Vec3 at = target.position().add(0, target.getBbHeight() * 0.6, 0);
            Fx.burst(level, chip(14), at, 4, 0.18f);
            Fx.spawn(level, ParticleTypes.SNOWFLAKE, at, 3, 0.25, 0.03);
            // The pitch varies by up to 0.3 above 1.4 per blow, so rapid hits don't sound
            // identical.
            Fx.sound(level, at, SoundEvents.GLASS_HIT, 0.5f,
                1.4f + attacker.getRandom().nextFloat() * 0.3f);
        }
    }

    // =====================================================================
    // Frost Breath exposure tracking
    // =====================================================================

    /** Per-target cold exposure: sustained breath seals the target in ice. */
    private static final Map<LivingEntity, int[]> EXPOSURE = new WeakHashMap<>(); // {lastTick, streak}
    /**
     * EXPOSURE, just above, is one static weak-keyed map shared by every caster, so an entry
     * disappears once its entity is no longer referenced anywhere else. ex[0] holds the caster's
     * tickCount at the last breath hit and ex[1] holds the streak. Each hit adds 3, so ten
     * consecutive hits reach this threshold.
     */
    static final int FREEZE_SOLID_AFTER = 30;   // ~1.5s of steady cold to be fully sealed
    /**
     * Ticks of warning before the Icefall shaft drops. It is both the repeat count of the shadow
     * phase and the delay before the drop starts.
     */
    static final int HAIL_WARN = 24;

    // =====================================================================
    // FROST BREATH (grade 4 hold): chill cone, water freeze, sealing cold
    // =====================================================================

    static void frostBreath(MoveContext ctx) {
        // Called on each channel step while the move is held. The ctx.ticks() gates below spread
        // the heavier effects, the ice shards, sounds, glow and ground frost, across some steps
        // only.
        ServerLevel level = ctx.level();
        LivingEntity caster = ctx.caster();
        Vec3 dir = ctx.look();
        // The plume starts 0.45 ahead of the eyes and 0.18 below them, roughly at the mouth.
        Vec3 from = ctx.eye().add(dir.scale(0.45)).add(0, -0.18, 0);
        RandomSource r = caster.getRandom();
        // the breath plume: heavy mist + crystal snow engulfing the mouth
        Fx.cone(level, mist(0.9f, 26), from, dir, 0.22f, 12, 0.75f);
        Fx.cone(level, mist(1.4f, 34), from.add(dir.scale(1.5)), dir, 0.3f, 5, 0.5f);
        Fx.cone(level, ParticleTypes.SNOWFLAKE, from, dir, 0.3f, 18, 0.8f);
        Fx.cone(level, ParticleTypes.CLOUD, from, dir, 0.2f, 3, 0.45f);
        Fx.cone(level, frost(0.09f, 22), from, dir, 0.26f, 8, 0.5f);
        Fx.cone(level, chip(16), from, dir, 0.2f, 3, 0.8f);
        if (ctx.ticks() % 6 == 0)
            Fx.fakeBlocks(level, from.add(dir.scale(0.8)), dir, IceBuild.ICE, 2, 0.05f, 0.9f, 18, false);
        if (ctx.ticks() % 9 == 0)
            Sfx.play(level, from, BREATH, 0.9f, 0.85f + r.nextFloat() * 0.2f);
        if (ctx.ticks() % 12 == 0)
            Fx.attachGlow(caster, 1, Vec3.ZERO, ICE_C, 0.6f, 12);
        if (ctx.ticks() % 6 == 0)
            SetPiece.send(level, SetPiece.FROST_FIELD, from, dir.scale(9), 3.5f, 0, 0, 30);

        // chill every living thing in the cone; prolonged exposure SEALS it in ice
        double range = 9.0;
        // Entities within 0.6 of the first 2.5 blocks of the look line skip the cone test. A
        // target pressed against the caster can have its body centre outside the cone's angle and
        // would otherwise be missed.
        Set<LivingEntity> close = new HashSet<>(
            Aim.along(level, ctx.eye(), ctx.eye().add(dir.scale(2.5)), 0.6, caster));
        int now = caster.tickCount;
        // The candidate sphere is centred 4.5 blocks ahead with radius 5.85, large enough to
        // contain the 9-block cone before each entity is filtered.
        for (LivingEntity e : ctx.around(from.add(dir.scale(range * 0.5)), range * 0.65)) {
            // The vector runs from the mouth to the body's middle. A dot product of at least 0.78
            // with the look direction keeps a half-angle of about 39 degrees, and dist < 0.001
            // guards the division.
            Vec3 to = e.position().add(0, e.getBbHeight() * 0.5, 0).subtract(from);
            double dist = to.length();
            // outside the close sweep, only targets within the cone's range and angle are hit
            if (!close.contains(e)
                && (dist > range || dist < 0.001 || to.scale(1.0 / dist).dot(dir) < 0.78)) continue;
            // Uses ctx.damage directly instead of hit(), so the hurt cooldown is left as it stands
            // for these 1.8-point hits.
            ctx.damage(e, 1.8f);
            chill(e, 30);
            slow(e, 40, 1);
            Fx.spawn(level, ParticleTypes.SNOWFLAKE,
                e.position().add(0, e.getBbHeight() * 0.6, 0), 3, 0.3, 0.02);
            // steady exposure: gaps (rotating off the cone) reset it
            int[] ex = EXPOSURE.computeIfAbsent(e, k -> new int[] {now, 0});
            // More than 12 caster ticks since this target's last hit restarts the streak, so
            // sweeping off a target and back begins from zero.
            if (now - ex[0] > 12) ex[1] = 0;
            ex[0] = now;
            ex[1] += 3;
            // sealed in ice once exposure builds up
            if (ex[1] >= FREEZE_SOLID_AFTER && !IceTrap.isFrozen(e)) {
                // After a seal the streak needs 70 more points, 24 further hits (−40 + 72 = 32),
                // before it can seal again. No seal happens while IceTrap already reports the
                // target frozen.
                ex[1] = -40; // prison cooldown
                IceBuild.Plan plan = new IceBuild.Plan();
                IceBuild.encase(plan, e, 0, 0);
                IceBuild.build(level, plan, 0.8f);
                hit(ctx, e, 6f);
                // The trap strength scales with ctx.power(), and the 6-point hit goes through
                // hit() so it lands despite the breath's own recent damage.
                IceTrap.freeze(e, caster, 50, 20, 1.0f * ctx.power());
                shatter(level, e.position().add(0, e.getBbHeight() * 0.5, 0), 1.2f, true);
            }
        }
        // the breath makes the ground cold as it passes
        if (ctx.ticks() % 6 == 0)
            for (int i = 0; i < 2; i++) {
                // Every 6th step picks two spots between 2.5 and 8 blocks along the breath,
                // jittered sideways. Each spot frosts the floor found below for 240 to 319 ticks.
                Vec3 p = from.add(dir.scale(2.5 + r.nextDouble() * 5.5))
                    .add(r.nextGaussian() * 0.8, 0, r.nextGaussian() * 0.8);
                BlockPos f = IceBuild.floor(level, Mth.floor(p.x), Mth.floor(p.y) + 1, Mth.floor(p.z), 6);
                if (f != null) frostGround(level, f, 240 + r.nextInt(80));
            }
    }

    // =====================================================================
    // FROST LANCE (grade 4 tap): triple piercing ice spear, chilling
    // =====================================================================

    static void frostLance(MoveContext ctx) {
        // three lances in quick succession
        for (int i = 0; i < 3; i++) {
            // The copy gives the lambda an effectively final index.
            final int n = i;
            // Lances fire 1, 4 and 7 ticks after the cast. Each one checks at firing time that the
            // caster is still alive, so a caster who dies mid-volley stops the rest.
            Scheduler.later(1 + i * 3, () -> {
                if (ctx.caster().isAlive()) oneLance(ctx, n);
            });
        }
    }

    static void oneLance(MoveContext ctx, int n) {
        ServerLevel level = ctx.level();
        LivingEntity caster = ctx.caster();
        // alternate hands
        Vec3 hand = ctx.hand(n % 2 == 0);
        Vec3 toAim = ctx.aimPoint(160).subtract(hand);
        // If the aim point is within 0.5 blocks of the hand, normalizing would be unstable, so the
        // plain look direction is used.
        Vec3 dir = toAim.lengthSqr() < 0.25 ? ctx.look() : toAim.normalize();
        RandomSource r = caster.getRandom();
        // The first lance flies true; the second and third get a small Gaussian nudge on each axis
        // and are renormalized.
        if (n > 0)  // tiny independent spread so they don't stack on one line
            dir = dir.add(r.nextGaussian() * 0.012, r.nextGaussian() * 0.012,
                r.nextGaussian() * 0.012).normalize();
        Sfx.play(level, hand, LANCE, 0.9f, 1.0f + n * 0.08f);
        // the forming lance: crystal snow gathers along its length
        Fx.cone(level, ParticleTypes.SNOWFLAKE, hand, dir, 0.3f, 8, 0.25f);
        Fx.cone(level, mist(0.4f, 16), hand, dir, 0.25f, 3, 0.15f);
        Fx.flare(level, hand, 0xFFFFFF, 0.5f, 5);
        // the spear is two block displays: a packed shaft with a thinner, longer
        // blue core, spun against each other
        float spin = r.nextFloat() * 90f;
        // Two block displays, spawned at the hand with the same spin offset by 45 degrees. onTick
        // moves them to the projectile every tick, and onExpire removes them.
        Display.BlockDisplay[] body = {
            IceShapes.spawn(level, hand, IceBuild.PACKED, 0.24f, 1.9f, 0.24f,
                IceShapes.pointing(dir, spin), 0.5f, 0.5f, 0.5f, 1),
            IceShapes.spawn(level, hand, IceBuild.BLUE, 0.13f, 2.5f, 0.13f,
                IceShapes.pointing(dir, spin + 45f), 0.5f, 0.5f, 0.5f, 1)};
        // Damage is fixed from ctx.power() when the lance fires, not when it hits.
        float dmg = 8f * ctx.power();
        // A one-element array, because the anonymous Behavior cannot reassign a captured local.
        int[] pierced = {0};
        // The projectile starts at 3.2 blocks per tick with a 60-tick lifetime and no built-in
        // visual; the displays and particles provide the look.
        TechniqueProjectile.spawn(caster, TechniqueProjectile.Visual.NONE, ICE_C, 0.35f,
            hand, dir.scale(3.2), 60, new TechniqueProjectile.Behavior() {
                @Override public void onTick(TechniqueProjectile p, ServerLevel lvl) {
                    for (var d : body) IceShapes.move(d, p.position());
                    Fx.one(lvl, mist(0.3f, 14), p.position(), Vec3.ZERO);
                    if (p.tickCount % 2 == 0)
                        Fx.spawn(lvl, ParticleTypes.SNOWFLAKE, p.position(), 2, 0.08, 0.01);
                    Fx.one(lvl, frost(0.08f, 12), p.position().subtract(p.getDeltaMovement().scale(0.5)), Vec3.ZERO);
                }
                @Override public boolean onHitEntity(TechniqueProjectile p, ServerLevel lvl, LivingEntity target) {
                    // Cleared for the same reason as in hit(): three lances a few ticks apart must
                    // all land on one target.
                    target.damageCooldownTime = 0;
                    boolean ok = Aim.technique(caster, target, dmg);
                    // Logging only when the jjk.autotest system property is true.
                    if (Boolean.getBoolean("jjk.autotest"))
                        JJK.LOGGER.info("[AutoTest] ICE lance {} hit {} ok={} hp={}",
                            n, target.getId(), ok, target.getHealth());
                    chill(target, 70);
                    slow(target, 50, 1);
                    victimFlash(target, 4);
                    // light knockback; the lance keeps flying through
                    Aim.knockFrom(target, p.position().subtract(p.getDeltaMovement()), 0.35, 0.08);
                    Vec3 at = target.position().add(0, target.getBbHeight() * 0.55, 0);
                    shatter(lvl, at, 0.9f, true);
                    Fx.impact(lvl, at, p.getDeltaMovement().normalize(), ICE_C, 0.6f);
                    // Returns false for the first two entities pierced and true on the third.
                    return ++pierced[0] >= 3;  // third pierce stops the lance
                }
                @Override public boolean onHitBlock(TechniqueProjectile p, ServerLevel lvl, BlockHitResult hit) {
                    shatter(lvl, hit.getLocation(), 0.9f, true);
                    // Only a hit on a block's top face frosts the cell above it; side and bottom
                    // hits only shatter.
                    if (hit.getDirection() == Direction.UP)
                        frostGround(lvl, hit.getBlockPos().above(), 200);
                    // Any block hit ends the lance, unlike entities.
                    return true;
                }
                @Override public void onExpire(TechniqueProjectile p, ServerLevel lvl) {
                    // remove the spear's displays
                    for (var d : body) IceShapes.remove(d);
                }
            });
    }

    // =====================================================================
    // FROZEN GROUND (grade 3): spike wave toward target, launch + ice
    // =====================================================================

    static void frozenGround(MoveContext ctx) {
        // Sends one spike per repeat step along the ground toward the aim point, following the
        // terrain. The wave grows as it goes and catches each entity at most once.
        ServerLevel level = ctx.level();
        LivingEntity caster = ctx.caster();
        Vec3 target = ctx.aimPoint(160);
        Vec3 flat = new Vec3(target.x - caster.getX(), 0, target.z - caster.getZ());
        // march just past the target
        double reach = Mth.clamp(flat.length() + 3.0, 12, 48);
        // Reach is computed before this fallback, so aiming straight down at one's feet gives the
        // 12-block minimum along the look direction.
        if (flat.lengthSqr() < 0.001) flat = new Vec3(caster.getLookAngle().x, 0, caster.getLookAngle().z);
        Vec3 dir = flat.normalize();
        Vec3 side = new Vec3(-dir.z, 0, dir.x);  // sideways axis for the spread
        double spacing = 1.6;
        // A reach of 12 gives ceil(10.5 / 1.6) = 7 spikes, at 2.5, 4.1 … 12.1 blocks out; a reach
        // of 33 gives 20.
        int count = (int) Math.ceil((reach - 1.5) / spacing);
        Set<LivingEntity> hitSet = new HashSet<>();
        RandomSource r = caster.getRandom();
        // Each floor search starts four blocks above the previous spike's floor height, so the
        // wave climbs and descends slopes step by step instead of using the caster's height
        // throughout.
        int[] lastY = {caster.getBlockY()};
        float dmg = 12f;
        // the wave source: shockwave and ice chunks at the caster's feet
        Fx.shockwave(level, caster.position().add(0, 0.1, 0), UP, ICE_C, 2.5, 10);
        Fx.fakeBlocks(level, caster.position().add(dir.scale(1.0)), dir.add(UP), IceBuild.PACKED, 5, 0.1f, 0.5f, 30, false);
        Sfx.play(level, caster.position(), SPIKE, 1.1f, 0.7f);
        // One spike per step. The wave stops early (false) if the caster dies, but a step with no
        // floor is skipped without ending the wave.
        Scheduler.repeat(count, i -> {
            if (!caster.isAlive()) return false;
            double along = 2.5 + i * spacing;
            // random sideways jitter so it snakes rather than a straight wall
            Vec3 p = caster.position().add(dir.scale(along)).add(side.scale((r.nextDouble() - 0.5) * 0.9));
            BlockPos f = IceBuild.floor(level, Mth.floor(p.x), lastY[0] + 4, Mth.floor(p.z), 12);
            if (f == null) return true;
            lastY[0] = f.getY();
            // the wave grows as it advances
            float grow = 0.75f + 0.5f * i / count;
            IceBuild.Plan plan = new IceBuild.Plan();
            // The first two spikes are 2 and 3 tall. After that the base is 3 or 4, plus 2 on
            // every third step, scaled by grow: at step 6 of 7, 5 or 6 times 1.18 rounds to 6 or
            // 7.
            int h = i < 2 ? (2 + i) : Math.round((3 + r.nextInt(2) + (i % 3 == 0 ? 2 : 0)) * grow);
            IceBuild.spike(plan, f, h, 1.0 * grow, dir.x * 0.22, dir.z * 0.22, 0, 0.6f, r);
            // side chunks: satellite spikes flanking the line
            int sgn = r.nextBoolean() ? 1 : -1;
            BlockPos s1 = BlockPos.containing(p.add(side.scale(1.3 * sgn)));
            BlockPos f1 = IceBuild.floor(level, s1.getX(), f.getY() + 2, s1.getZ(), 5);
            if (f1 != null) IceBuild.spike(plan, f1, Math.max(2, h - 2), 0.5,
                side.x * 0.3 * sgn + dir.x * 0.1, side.z * 0.3 * sgn + dir.z * 0.1, 1, 0.7f, r);
            // One step in three also gets a second, even shorter spike on the opposite side.
            if (r.nextInt(3) == 0) {
                BlockPos s2 = BlockPos.containing(p.add(side.scale(-1.4 * sgn)));
                BlockPos f2 = IceBuild.floor(level, s2.getX(), f.getY() + 2, s2.getZ(), 5);
                if (f2 != null) IceBuild.spike(plan, f2, Math.max(2, h - 3), 0.4,
                    -side.x * 0.3 * sgn, -side.z * 0.3 * sgn, 1, 0.7f, r);
            }
            IceBuild.build(level, plan, 0.5f);
            Vec3 base = feetCenter(f);
            Fx.chunkBurst(level, base, UP, 5, 0.4f);
            Fx.fakeBlocks(level, base.add(0, 0.5, 0), UP, IceBuild.PACKED, 3, 0.1f, 0.45f, 30, false);
            Fx.burst(level, chip(20), base.add(0, 0.6, 0), 6, 0.35f);
            Fx.spawn(level, ParticleTypes.SNOWFLAKE, base.add(0, 0.8, 0), 6, 0.4, 0.06);
            Fx.one(level, groundRing(1.6, 10), base.add(0, 0.05, 0), Vec3.ZERO);
            // every other pillar breathes a little cold fog: the front walks with a tail
            if (i % 2 == 0) Fx.one(level, mist(1.0f, 30), base.add(0, 0.4, 0), new Vec3(0, 0.02, 0));
            if (i % 2 == 0) Sfx.play(level, base, SPIKE, 0.9f, 0.85f + r.nextFloat() * 0.25f);
            // Odd steps frost a cell just behind the spike and 1.5 blocks to a random side,
            // leaving a trail.
            if (i % 2 == 1)  // skim the way with frost
                frostGround(level, BlockPos.containing(base.subtract(dir.scale(0.8)).add(side.scale(r.nextBoolean() ? 1.5 : -1.5))), 220);
            // everything in reach is hit once, lifted and chilled
            for (LivingEntity e : ctx.around(base.add(0, 0.9, 0), 2.0)) {
                // hitSet spans the whole wave, so an entity standing in the path is damaged by the
                // first spike that reaches it and by no later one.
                if (!hitSet.add(e)) continue;
                hit(ctx, e, dmg);
                chill(e, 90);
                slow(e, 60, 2);
                victimFlash(e, 5);
                // Adds 0.25 forward and 0.95 up to the entity's current motion, throwing it clear
                // of the wave.
                Aim.push(e, e.getDeltaMovement().add(dir.scale(0.25)).add(0, 0.95, 0));
                Fx.impact(level, e.position().add(0, 0.6, 0), ICE_C, 0.7f);
                shatter(level, e.position().add(0, 0.8, 0), 0.8f, false);
            }
            return true;
        });
    }

    // =====================================================================
    // THE ICE WALL (grade 3) barrier
    // =====================================================================

    static void iceWall(MoveContext ctx) {
        // Builds a two-layer curved wall of ice 3.5 blocks in front of the caster, shoves whoever
        // stands in its footprint, and gives the caster Resistance.
        ServerLevel level = ctx.level();
        LivingEntity caster = ctx.caster();
        Vec3 look = ctx.look();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        if (flat.lengthSqr() < 0.001) flat = new Vec3(0, 0, 1);
        Vec3 dir = flat.normalize();
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        // Columns are placed along `side` through this point; looking straight up or down falls
        // back to facing +Z.
        Vec3 center = caster.position().add(dir.scale(3.5));
        int half = 5;
        int height = 5;
        RandomSource r = caster.getRandom();
        IceBuild.Plan plan = new IceBuild.Plan();
        // Steps of 0.5 from −5 to 5 give 21 column positions per layer, which overlap in whole
        // blocks and make the wall solid.
        for (double k = -half; k <= half; k += 0.5) {
            // The bow pushes the middle forward: 0.9 blocks at k = 0, 0.675 at k = ±2.5, and
            // nothing at the ends.
            double bow = 0.9 * (1.0 - (k * k) / (half * half));  // curved, not a straight panel
            // The front layer's crest is 2 with chance 1/4, and otherwise 0 or 1, each with chance
            // 3/8.
            int crest = r.nextInt(4) == 0 ? 2 : r.nextInt(2);
            for (int depth = 0; depth < 2; depth++) {
                // Depth 1 is the back layer, 0.9 blocks behind the front.
                Vec3 c = center.add(side.scale(k)).add(dir.scale(bow - depth * 0.9));
                BlockPos f = IceBuild.floor(level, Mth.floor(c.x), caster.getBlockY() + 3, Mth.floor(c.z), 8);
                if (f == null) continue;
                // Base height is 5, one less where |k| > 3.5 (k = ±4, ±4.5, ±5), and only the
                // front gets the crest, giving a ragged top up to 7.
                int top = height - (Math.abs(k) > half - 1.5 ? 1 : 0) + (depth == 0 ? crest : 0);
                for (int y = 0; y < top; y++) {
                    // In the front layer, blocks above the base height (only crest blocks) are
                    // packed ice and the rest are mostly blue with some clear ice. The back layer
                    // is mostly packed with some blue.
                    BlockState s = depth == 0
                        ? (y >= height ? IceBuild.PACKED : (r.nextInt(6) == 0 ? IceBuild.ICE : IceBuild.BLUE))
                        : (r.nextInt(4) == 0 ? IceBuild.BLUE : IceBuild.PACKED);
                    // The delay rises with height and distance from the middle, so the centre
                    // bottom appears first: y = 4 at k = 3 gets 8 + 1 = 9.
                    plan.add(f.above(y), s, y * 2 + (int) (Math.abs(k) * 0.4));
                }
                // One front column in three gets snow in the adjacent cell along the facing
                // direction.
                if (depth == 0 && r.nextInt(3) == 0)
                    plan.add(f.relative(Direction.getApproximateNearest(dir.x, 0, dir.z)), IceBuild.SNOW, 1);
            }
        }
        IceBuild.build(level, plan, 0.8f);
        Sfx.play(level, center, WALL, 1.2f);
        // heaved up out of the ground: dust, frost wave and ice shard rings
        Fx.dustWave(level, center, 4.0, 12);
        Fx.shockwave(level, center.add(0, 0.1, 0), UP, ICE_C, 5.0, 12);
        Fx.spawn(level, ParticleTypes.SNOWFLAKE, center.add(0, 1, 0), 30, 3.0, 0.08);
        Fx.fakeBlocks(level, center.add(0, 0.5, 0), UP, IceBuild.BLUE, 6, 0.12f, 0.5f, 34, false);
        for (int i = 0; i < 5; i++)
            Fx.one(level, mist(1.3f, 40), center.add(side.scale(i * 2 - 4)).add(0, 0.5, 0), new Vec3(0, 0.03, 0));
        // The candidate sphere has radius 5.1. Then only entities within 1.8 blocks of the centre
        // along the facing, and within 5.5 sideways, are hit and pushed.
        for (LivingEntity e : ctx.around(center.add(0, 1, 0), 2.6 + half * 0.5)) {
            Vec3 rel = e.position().subtract(center);
            if (Math.abs(rel.dot(dir)) > 1.8 || Math.abs(rel.dot(side)) > half + 0.5) continue;
            hit(ctx, e, 6f);
            chill(e, 80);
            Aim.push(e, dir.scale(1.0).add(0, 0.45, 0));
        }
        // Amplifier 1 is Resistance II, lasting 100 ticks.
        caster.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 100, 1, false, true));  // 5s
        Fx.attachGlow(caster, 4, Vec3.ZERO, ICE_C, 1.2f, 20);
        Fx.sphere(level, frost(0.12f, 24), caster.position().add(0, 1, 0), 1.0, 16, 0.02f);
    }

    // =====================================================================
    // THE ICE DOME (grade 2): entomb the target in hollow blue/packed ice
    // =====================================================================

    // dome outer radius = max(4.2, max(ownHeight*0.9+1.8, ownWidth+2.6))
    //   a 1.8h/0.6w body → 4.2
    static void iceDome(MoveContext ctx) {
        // Builds a hollow shell of ice centred on the target's floor. It freezes whoever is inside
        // and, once the shell's last block is due, bursts ice at its crown.
        ServerLevel level = ctx.level();
        LivingEntity caster = ctx.caster();
        LivingEntity target = ctx.target(160);
        // Without a target, the dome goes at the end of the aim ray found by Aim.loadedEnd.
        Vec3 at = target != null ? target.position() : Aim.loadedEnd(level, ctx.eye(), ctx.aimPoint(160));
        BlockPos floor = floorAt(level, at.add(0, 0.2, 0), 1, 8);
        // if the caster stands within the dome's reach, nudge the target away from them
        Vec3 flatFromCaster = new Vec3(at.x - caster.getX(), 0, at.z - caster.getZ());
        double bigW = target != null ? target.getBbWidth() : 0.6;
        double bigH = target != null ? target.getBbHeight() : 1.8;
        // For a 1.8-tall, 0.6-wide body both size terms (3.42 and 3.2) fall below 4.2, so R = 4.2;
        // a 3-tall body gives 4.5.
        double R = Math.max(4.2, Math.max(bigH * 0.9 + 1.8, bigW + 2.6));
        // The target is nudged only when the caster is within R + 0.8 horizontally. With R 4.2 and
        // the caster 2 away, the push is 3.2 × 0.35 = 1.12 outward plus 0.25 up. The dome still
        // goes at the point captured before the push.
        if (flatFromCaster.length() < R + 0.8 && flatFromCaster.lengthSqr() > 0.001) {
            Vec3 push = flatFromCaster.normalize().scale(R + 1.0 - flatFromCaster.length());
            if (target != null) Aim.push(target, push.scale(0.35).add(0, 0.25, 0));
        }
        Vec3 c = feetCenter(floor);
        // The shell is 1.4 thick, and its outer 0.7 is the bright skin.
        double inner = R - 1.4;
        IceBuild.Plan plan = new IceBuild.Plan();
        RandomSource r = caster.getRandom();
        int ir = (int) Math.ceil(R);
        int maxAt = 0;
        // The shell is scanned through a box from the floor up to ceil(R) + 2 layers. Blocks are
        // placed where the squashed distance falls between inner and R.
        for (int dy = 0; dy <= ir + 2; dy++)
            for (int dx = -ir; dx <= ir; dx++)
                for (int dz = -ir; dz <= ir; dz++) {
                    double px = floor.getX() + dx + 0.5 - c.x, py = dy + 0.5, pz = floor.getZ() + dz + 0.5 - c.z;
                    // Scaling the vertical term by 0.7 stretches the dome upward. For R 4.2, a
                    // column straight above the centre (px = pz = 0) is kept for dy between 2 and
                    // 4 (d of about 2.93 to 3.76).
                    double d = Math.sqrt(px * px + py * py * 0.7 + pz * pz);  // slightly squashed dome
                    if (d > R || d <= inner) continue;
                    boolean outer = d > R - 0.7;
                    BlockState s = outer ? (r.nextInt(7) == 0 ? IceBuild.ICE : IceBuild.BLUE) : IceBuild.PACKED;
                    // The delay climbs 1.6 per layer, and inner blocks come one step after the
                    // skin beside them. maxAt records the largest delay for the crown timing.
                    int t = (int) (dy * 1.6) + (outer ? 0 : 1);
                    maxAt = Math.max(maxAt, t);
                    plan.add(floor.offset(dx, dy, dz), s, t);
                }
        // fill gaps in the floor under the dome
        for (int dx = -ir; dx <= ir; dx++)
            for (int dz = -ir; dz <= ir; dz++) {
                // Under the inner radius, any floor cell that does not render solid becomes packed
                // ice, so the trapped target cannot dig or fall out.
                if (dx * dx + dz * dz > inner * inner) continue;
                BlockPos b = floor.offset(dx, -1, dz);
                if (!level.getBlockState(b).isSolidRender()) plan.add(b, IceBuild.PACKED, 0);
            }
        IceBuild.build(level, plan, 0.9f);

        Sfx.play(level, c, DOME, 1.3f);
        // frost ring, mist and snow around the rising dome
        Fx.one(level, groundRing(R, 14), c.add(0, 0.06, 0), Vec3.ZERO);
        Fx.shockwave(level, c.add(0, 0.1, 0), UP, 0xFFFFFF, R + 1.5, 12);
        Fx.ring(level, mist(1.1f, 40), c.add(0, 0.3, 0), UP, R, 18, 0.02f);
        Fx.ring(level, ParticleTypes.SNOWFLAKE, c.add(0, 0.6, 0), UP, R, 30, 0.08f);
        Fx.light(level, c.add(0, 1, 0), ICE_C, 6f, 24);
        // whoever is inside is trapped and frozen immediately
        for (LivingEntity e : ctx.around(c.add(0, 1, 0), inner + 0.6)) {
            if (Math.hypot(e.getX() - c.x, e.getZ() - c.z) > inner + 0.3) continue;
            hit(ctx, e, 8f);
            IceTrap.freeze(e, caster, 110, 25, 2.0f * ctx.power());
            Fx.impact(level, e.position().add(0, e.getBbHeight() * 0.5, 0), ICE_C, 0.8f);
        }
        // once the shell has closed, a burst of ice at its crown
        int close = maxAt + 2;
        // The crown burst is delayed two past the largest delay given to any shell block, so it
        // lands as the shell finishes.
        Scheduler.later(close, () -> {
            // The burst sits at 1.2 R above the floor, about where the squashed dome peaks.
            Vec3 top2 = c.add(0, R * 1.2, 0);
            Fx.fakeBlocks(level, top2, UP, IceBuild.BLUE, 8, 0.12f, 0.45f, 36, false);
            Fx.burst(level, chip(24), top2, 14, 0.4f);
            Fx.spawn(level, ParticleTypes.SNOWFLAKE, top2, 24, 1.5, 0.1);
            Fx.flash(level, top2, 0xFFFFFF, 1.2f, 8);
            Sfx.play(level, top2, SPIKE, 1.2f, 0.6f);
            Fx.punchNear(level, c, 16, 0.3f);
        });
    }

    // =====================================================================
    // ICEFALL (grade 1): a titanic icicle forms over the target, then CRASHES
    // =====================================================================

    static void hailfall(MoveContext ctx) {
        // Three stages: spawn the shaft displays 24 blocks up, run a HAIL_WARN-tick shadow
        // warning, then drop the shaft and hand off to hailImpact.
        ServerLevel level = ctx.level();
        LivingEntity caster = ctx.caster();
        LivingEntity target = ctx.target(160);
        Vec3 at = target != null ? target.position() : Aim.loadedEnd(level, ctx.eye(), ctx.aimPoint(160));
        // The floor search starts two above the point with a scan limit of 16.
        BlockPos floor = floorAt(level, at.add(0, 0.2, 0), 2, 16);
        Vec3 ground = feetCenter(floor);
        double skyY = ground.y + 24;
        Vec3 sky = new Vec3(ground.x, skyY, ground.z);
        float power = ctx.power();
        RandomSource r = caster.getRandom();

        // the falling icicle is a cluster of real block displays spun to read as a
        // twisted dagger, descending as ONE piece
        float spin = r.nextFloat() * 90f;
        // addPart leaves out failed spawns, so the drop loop and hailImpact only move and remove
        // displays that exist.
        List<Display.BlockDisplay> parts = new ArrayList<>();
        // Three shafts of growing length and shrinking width, rotated 0, 45 and 20 degrees about
        // the same axis, plus a short snow brim pointing up.
        addPart(parts, IceShapes.spawn(level, sky, IceBuild.PACKED, 2.2f, 7.5f, 2.2f,
            IceShapes.pointing(DOWN, spin), 0.5f, 0.0f, 0.5f, 1));
        addPart(parts, IceShapes.spawn(level, sky, IceBuild.BLUE, 1.5f, 9.5f, 1.5f,
            IceShapes.pointing(DOWN, spin + 45f), 0.5f, 0.0f, 0.5f, 1));
        addPart(parts, IceShapes.spawn(level, sky, IceBuild.ICE, 0.8f, 11.0f, 0.8f,
            IceShapes.pointing(DOWN, spin + 20f), 0.5f, 0.0f, 0.5f, 1));
        // a frosted brim up top to hang the shaft on
        addPart(parts, IceShapes.spawn(level, sky, IceBuild.SNOW, 2.8f, 1.4f, 2.8f,
            IceShapes.pointing(UP, spin), 0.5f, -0.35f, 0.5f, 1));

        // GATHER: cold draws together high above the target while its shadow grows below
        Sfx.play(level, sky, GATHER, 1.6f, 0.7f);
        Sfx.play(level, ground, WARN, 1.3f, 0.7f);
        SetPiece.send(level, SetPiece.ICE_CASCADE, ground, Vec3.ZERO, 2.4f, 0, 24, 74);
        Fx.release(caster, ctx.hand(true), UP, ICE_C, 1.0f);
        // k runs from 1/24 to 1 over the warning; repeat always returns true, so the phase lasts
        // exactly HAIL_WARN ticks.
        Scheduler.repeat(HAIL_WARN, t -> {
            float k = (t + 1f) / HAIL_WARN;
            // the shadow sharpens and spreads to mark the column
            double sr = 1.0 + 1.6 * k;
            // The shadow radius grows from about 1.07 to 2.6 and its mote count from 11 to 36.
            // Every fourth tick a ring contracts from (sr + 2.2)/0.8 to sr/0.8.
            Fx.disc(level, shadow(0.55f, 3), ground.add(0, 0.07, 0), sr, (int) (10 + 26 * k), 0f);
            // a contracting ring under the drop point
            if (t % 4 == 0)
                Fx.one(level, Fx.particle(FxKind.RING).color(ICE_C).to(WHITE)
                    .size((float) ((sr + 2.2) / 0.8), (float) (sr / 0.8)).life(8).flat(UP).easeIn().build(),
                    ground.add(0, 0.09, 0), Vec3.ZERO);
            // a snow line linking the gathering point and the ground
            if (t % 2 == 0)
                Fx.line(level, ParticleTypes.SNOWFLAKE, sky.add(0, -11, 0),
                    ground.add(0, 0.5, 0), 1, 0.01f);
            if (t % 3 == 0)
                Fx.sphere(level, mist(1.6f, 24), sky.add(0, -3, 0), 2.0, 5, 0.02f);
            if (t % 3 == 0)
                Fx.gather(level, sky.add(0, -3, 0), ICE_C, 5.0, 8, 8);
            if (t % 8 == 0)
                Sfx.play(level, ground, CRACKLE, 1.0f, 0.6f + k * 0.4f);
            return true;
        });

        // the drop: accelerates as it falls
        Scheduler.later(HAIL_WARN, () -> {
            // Arrays so the repeat lambda can update height and speed between ticks.
            double[] y = {skyY};
            double[] v = {1.2};
            Sfx.play(level, sky, LANCE, 1.6f, 0.5f);
            Scheduler.repeat(12, t -> {
                // Speed rises 0.9 per tick up to 4.5, and the height stops at ground + 10.5. From
                // 24 above: 21.9, 18.9, 15.0, then 10.5, so it lands on the fourth tick and the
                // 12-tick repeat is headroom.
                v[0] = Math.min(4.5, v[0] + 0.9);
                y[0] = Math.max(ground.y + 10.5, y[0] - v[0]);
                Vec3 pos = new Vec3(ground.x, y[0], ground.z);
                // move every part of the icicle together
                for (var d : parts) IceShapes.move(d, pos);
                Fx.spawn(level, ParticleTypes.SNOWFLAKE, pos.add(0, -5, 0), 6, 1.0, 0.04);
                Fx.one(level, mist(1.2f, 16), pos.add(0, -6, 0), new Vec3(0, 0.2, 0));

                if (y[0] > ground.y + 10.5) return true;  // still falling

                // -- IMPACT ------------------------------------------------------
                hailImpact(ctx, level, caster, ground, floor, power, parts);
                // Returning false ends the repeat after the single impact.
                return false;
            });
        });
    }

    // =====================================================================
    // DIRECT ICE (grade 2): ice erupts in a straight line to the target
    // =====================================================================

    static void directIce(MoveContext ctx) {
        // Erupts ice along a straight line toward a target within 26 blocks, hitting each entity
        // on the line once and leaving a spike at the end.
        ServerLevel level = ctx.level();
        LivingEntity caster = ctx.caster();
        LivingEntity target = ctx.target(26);
        Vec3 aim = target != null ? target.position() : Aim.loadedEnd(level, ctx.eye(), ctx.aimPoint(26));
        Vec3 flat = new Vec3(aim.x - caster.getX(), 0, aim.z - caster.getZ());
        // With the aim less than a block away horizontally, the look direction is used instead.
        if (flat.lengthSqr() < 1.0) flat = new Vec3(ctx.look().x, 0, ctx.look().z);
        Vec3 dir = flat.normalize();
        // The line reaches 1.5 past the target, clamped to 6–26: a target 8.5 away gives 10.
        double len = Mth.clamp(flat.length() + 1.5, 6, 26);
        Vec3 from = caster.position().add(dir.scale(1.4));
        Vec3 to = caster.position().add(dir.scale(len));
        BlockPos endFloor = floorAt(level, to.add(0, 0.5, 0), 3, 8);
        Vec3 end = feetCenter(endFloor);
        SetPiece.send(level, SetPiece.DIRECT_ICE, from, new Vec3(end.x, from.y, end.z), 1.0f, 0, 0, 46);
        Fx.release(caster, ctx.hand(true), dir, ICE_C, 0.8f);
        Fx.light(level, from.add(0, 1, 0), ICE_C, 8f, 20);
        Sfx.play(level, caster.position(), SPIKE, 1.3f, 0.7f);
        Set<LivingEntity> done = new HashSet<>();
        // Steps cover the distance two blocks at a time plus one: a length of 10 gives ceil(8.6 /
        // 2) + 1 = 6.
        int steps = (int) Math.ceil((len - 1.4) / 2.0) + 1;
        float power = ctx.power();
        Scheduler.repeat(steps, i -> {
            // the eruption front advances two blocks per step
            double s = Math.min(len - 1.4, i * 2.0 + 2.0);
            Vec3 p = from.add(dir.scale(s));
            // Each step sweeps the whole segment from the start to the current front with width
            // 1.3. The done set keeps an entity from being hit twice as the sweep grows.
            for (LivingEntity e : Aim.along(level, from.add(0, 0.8, 0), p.add(0, 0.8, 0), 1.3, caster)) {
                if (!done.add(e)) continue;
                hit(ctx, e, 22f);
                chill(e, 120);
                victimFlash(e, 8);
                Aim.push(e, new Vec3(dir.x * 0.3, 0.75, dir.z * 0.3));
                // frozen a moment after being launched
                Scheduler.later(6, () -> {
                    // The freeze comes 6 ticks after the launch, once the target is airborne, and
                    // only if it is still alive.
                    if (e.isAlive()) IceTrap.freeze(e, caster, 40, 16, 1.0f * power);
                });
                shatter(level, e.position().add(0, e.getBbHeight() * 0.5, 0), 1.0f, true);
            }
            if (i % 2 == 0) Sfx.play(level, p, SPIKE, 0.8f, 0.8f + i * 0.04f);
            Fx.burst(level, chip(18), p.add(0, 0.6, 0), 5, 0.35f);
            // the last crystal stays as a real spike
            if (i == steps - 1) {
                // Only the final step builds a real block spike, at the end floor, leaning
                // slightly forward.
                IceBuild.Plan plan = new IceBuild.Plan();
                IceBuild.spike(plan, endFloor, 5, 1.1, dir.x * 0.3, dir.z * 0.3, 0, 0.6f, caster.getRandom());
                IceBuild.build(level, plan, 0.6f);
                Fx.shockwave(level, end.add(0, 0.1, 0), UP, ICE_C, 3.5, 12);
            }
            return true;
        });
    }

    /** Keeps only the displays that actually spawned. */
    private static void addPart(List<Display.BlockDisplay> list, @Nullable Display.BlockDisplay d) {
        // Null means the display did not spawn; it is dropped here rather than checked at every
        // use.
        if (d != null) list.add(d);
    }

    static void hailImpact(MoveContext ctx, ServerLevel level, LivingEntity caster,
                            Vec3 ground, BlockPos floor, float power,
                            List<Display.BlockDisplay> parts) {
        // the shaft has completed its descent: hand over to the CRASH
        for (var d : parts) IceShapes.remove(d);
        // Removes the shaft displays, then splits everyone near the landing point into a crushed
        // core and a knocked-back outer band, and finally plants a spire ringed by shards.
        RandomSource r = level.getRandom();
        int caught = 0;
        // Candidates come from a 5.0 sphere; the band check then allows 4.6 horizontally, and from
        // 3 below to 6 above the ground.
        for (LivingEntity e : Aim.around(level, ground.add(0, 1, 0), 5.0, caster)) {
            double d = Math.hypot(e.getX() - ground.x, e.getZ() - ground.z);
            if (d > 4.6 || e.getY() > ground.y + 6 || e.getY() < ground.y - 3) continue;
            e.damageCooldownTime = 0;
            // Within 2.4 blocks: 50 × power and a freeze. From 2.4 to 4.6: 22 × power, chill,
            // Slowness III and a knockback. Only the core is counted in caught.
            if (d <= 2.4) {
                Aim.technique(caster, e, 50f * power);
                IceTrap.freeze(e, caster, 60, 25, 1.5f * power);
                victimFlash(e, 12);
                caught++;
            } else {
                Aim.technique(caster, e, 22f * power);
                chill(e, 120);
                slow(e, 60, 2);
                Aim.knockFrom(e, ground, 1.1, 0.5);
                victimFlash(e, 6);
            }
        }
        // the icicle plants as a spire with shards driven into the ground around it
        IceBuild.Plan plan = new IceBuild.Plan();
        // The central spire is 9 tall with a very slight random lean.
        IceBuild.spike(plan, floor, 9, 1.8, r.nextGaussian() * 0.05, r.nextGaussian() * 0.05, 0, 0.35f, r);
        // Six to eight shards, one per equal angular slot with up to half a slot of jitter, 2.6 to
        // 3.8 blocks out, each leaning outward.
        int shards = 6 + r.nextInt(3);
        for (int i = 0; i < shards; i++) {
            double a = (i + r.nextDouble() * 0.5) / shards * Math.PI * 2;
            double rr = 2.6 + r.nextDouble() * 1.2;
            BlockPos f = IceBuild.floor(level, Mth.floor(ground.x + Math.cos(a) * rr), floor.getY() + 2,
                Mth.floor(ground.z + Math.sin(a) * rr), 5);
            if (f != null)
                IceBuild.spike(plan, f, 2 + r.nextInt(2), 0.5, Math.cos(a) * 0.35, Math.sin(a) * 0.35, 2 + r.nextInt(3), 0.8f, r);
        }
        IceBuild.build(level, plan, 1.0f);

        Vec3 c = ground.add(0, 0.5, 0);
        // the crash: flash, light pop, a column of exploding ice
        Fx.flash(level, c.add(0, 1, 0), 0xFFFFFF, 2.6f, 9);
        Fx.light(level, c.add(0, 1, 0), ICE_C, 10f, 26);
        Fx.impact(level, c, UP, ICE_C, 2.4f);
        // twin shockwaves: white flash front, cold aftershock
        Fx.shockwave(level, ground.add(0, 0.1, 0), UP, 0xFFFFFF, 7, 14);
        Fx.shockwave(level, ground.add(0, 0.12, 0), UP, ICE_C, 4.5, 10);
        // fountains of ice slabs bursting out of the impact
        Fx.fakeBlocks(level, c, IceBuild.PACKED, 16, 0.2f, 0.8f, 50, false);
        Fx.fakeBlocks(level, c, IceBuild.BLUE, 8, 0.16f, 0.7f, 50, false);
        Fx.fakeBlocks(level, c, IceBuild.ICE, 18, 0.1f, 1.0f, 40, false);
        Fx.chunkBurst(level, ground, UP, 14, 0.7f);
        Fx.burst(level, chip(30), c.add(0, 1, 0), 30, 0.7f);
        Fx.spawn(level, ParticleTypes.SNOWFLAKE, c.add(0, 1.5, 0), 50, 2.5, 0.25);
        Fx.ring(level, mist(2.0f, 50), c, UP, 3.5, 16, 0.12f);
        Fx.spawn(level, ParticleTypes.CLOUD, c, 10, 1.5, 0.08);

        Sfx.play(level, ground, ICEFALL_LAND, 2.2f, 0.8f);
        // Punch and shake reach 28 and 24 blocks, well beyond the damage radius.
        Fx.punchNear(level, ground, 28, 0.6f);
        Fx.shakeNear(level, ground, 24, 12);
        // Autotest log only; caught counts core victims.
        if (Boolean.getBoolean("jjk.autotest"))
            JJK.LOGGER.info("[AutoTest] ICE hailfall impact: {} crushed, direct dmg {}", caught, 50f * power);
    }

    // =====================================================================
    // GIANT ICICLE BARRAGE (grade 1): gather high above the target, then
    // icicles fall and stay planted as ice spires
    // =====================================================================

    static void barrageCharge(MoveContext ctx) {
        ServerLevel level = ctx.level();
        // The target point is recomputed each charge tick, so the preview follows the caster's
        // aim; icicleBarrage then recomputes it at release.
        Vec3 at = Aim.loadedEnd(level, ctx.eye(), ctx.aimPoint(160));
        BlockPos f = floorAt(level, at.add(0, 0.2, 0), 2, 16);
        Vec3 floor = feetCenter(f);
        Vec3 sky = floor.add(0, 20, 0);
        // The preview grows with charge: at c = 0.5 the ring and shadow reach 5.75 and the
        // gathering radius 7.5.
        float c = ctx.charge();
        // Tick 1 marks the start of the charge, so the gather sound plays once.
        if (ctx.ticks() == 1)
            Sfx.play(level, ctx.caster().position(), GATHER, 1.2f);
        // cold gathers high above the target area while the ground ring and
        // shadow grow with charge
        if (ctx.ticks() % 3 == 0) {
            Fx.gather(level, sky, ICE_C, 6f + c * 3, 12, 10);
            Fx.sphere(level, mist(2.0f, 30), sky, 3.0f + c * 3, 6, 0.01f);
            Fx.spawn(level, ParticleTypes.SNOWFLAKE, sky, 12, 4.0, 0.02);
        }
        if (ctx.ticks() % 5 == 0) {
            Fx.one(level, groundRing(4 + c * 3.5, 10), floor.add(0, 0.06, 0), Vec3.ZERO);
            Fx.disc(level, shadow(0.7f, 6), floor.add(0, 0.07, 0), 4 + c * 3.5,
                (int) (16 + c * 30), 0f);
        }
        if (ctx.ticks() % 3 == 0)
            Fx.spawn(level, ParticleTypes.SNOWFLAKE, floor.add(0, 5, 0), 5, 4.0, 0);
        if (ctx.ticks() % 10 == 0)
            Fx.glow(level, sky, ICE_C, 3f + c * 3, 14);
        if (ctx.ticks() % 12 == 0)
            Sfx.play(level, floor, CRACKLE, 0.9f, 0.6f + c * 0.3f);
        if (ctx.ticks() % 6 == 0)
            Fx.attachGlow(ctx.caster(), 2, Vec3.ZERO, ICE_C, 0.5f + c * 0.5f, 8);
    }

    /**
     * Schedules a fixed number of icicles, each dropped by dropIcicle at its own spot around the
     * aimed floor.
     */
    static void icicleBarrage(MoveContext ctx) {
        ServerLevel level = ctx.level();
        LivingEntity caster = ctx.caster();
        Vec3 at = Aim.loadedEnd(level, ctx.eye(), ctx.aimPoint(160));
        BlockPos f0 = floorAt(level, at.add(0, 0.2, 0), 2, 16);
        Vec3 center = feetCenter(f0);
        // Eight icicles plus 8 × charge rounded: a charge of 0.5 gives 12.
        int count = 8 + Math.round(8f * ctx.charge());
        RandomSource r = caster.getRandom();
        float power = ctx.power();
        Fx.release(caster, ctx.hand(true), UP, ICE_C, 1.3f);
        Sfx.play(level, center.add(0, 18, 0), GATHER, 1.6f, 0.8f);
        for (int i = 0; i < count; i++) {
            // the first icicle falls on the call point itself
            double ang = r.nextDouble() * Math.PI * 2;
            // The first icicle falls on the centre. The others fall 1.8 to 7.6 blocks out, and the
            // square root spreads them evenly over the area rather than crowding the middle.
            double rad = i == 0 ? 0 : 1.8 + Math.sqrt(r.nextDouble()) * 5.8;
            Vec3 spot = center.add(Math.cos(ang) * rad, 0, Math.sin(ang) * rad);
            // Any icicle but the first whose spot is within 3 blocks of the caster is skipped, so
            // fewer than count may fall.
            if (i > 0 && Math.hypot(spot.x - caster.getX(), spot.z - caster.getZ()) < 3.0) continue;  // don't land on the caster
            // Icicles start 3 ticks apart. The floor is looked up when each one starts, searching
            // from six above the centre floor with limit 16; a spot with no floor is dropped.
            Scheduler.later(2 + i * 3, () -> {
                BlockPos f = IceBuild.floor(level, Mth.floor(spot.x), f0.getY() + 6, Mth.floor(spot.z), 16);
                if (f == null) return;
                // One icicle in four is big: wider, longer, with a wider impact radius and more
                // damage.
                dropIcicle(caster, level, f, power, r.nextInt(4) == 0);
            });
        }
    }

    /**
     * Spawns one icicle's displays 18 to 22 blocks above the floor, shows an 8-tick shadow, then
     * drops and triggers icicleImpact when it reaches its stopping height.
     */
    static void dropIcicle(LivingEntity caster, ServerLevel level, BlockPos floor, float power, boolean big) {
        RandomSource r = level.getRandom();
        Vec3 ground = feetCenter(floor);
        float w = big ? 1.5f : 1.1f;
        float len = big ? 7f : 5.5f;
        double startY = ground.y + 18 + r.nextDouble() * 4;
        // a slight off-vertical lean, so they aren't machined dowels
        Vec3 tiltDir = new Vec3(r.nextGaussian() * 0.12, -1, r.nextGaussian() * 0.12);
        float spin = r.nextFloat() * 90f;
        // the shaft twin: a brighter blue dagger riding along the packed core
        List<Display.BlockDisplay> parts = new ArrayList<>();
        // Both displays share this origin; the blue core is 0.6 as wide and 1.25 times as long,
        // turned 45 degrees.
        Vec3 origin = new Vec3(ground.x, startY, ground.z);
        addPart(parts, IceShapes.spawn(level, origin, IceBuild.PACKED, w, len, w,
            IceShapes.pointing(tiltDir, spin), 0.5f, 0.0f, 0.5f, 1));
        addPart(parts, IceShapes.spawn(level, origin, IceBuild.BLUE, w * 0.6f, len * 1.25f, w * 0.6f,
            IceShapes.pointing(tiltDir, spin + 45f), 0.5f, 0.0f, 0.5f, 1));
        // a short shadow warning (0.4s) before the fall starts
        int warn = 8;
        double[] y = {startY};
        double[] v = {0.4};
        // The 60-tick repeat is a time limit: the first 8 ticks draw the shadow and the rest
        // animate the fall until impact returns false.
        Scheduler.repeat(60, t -> {
            if (t < warn) {
                // A small icicle's shadow grows from 0.71 to 1.48 in radius over the warning.
                Fx.disc(level, shadow(0.45f, 3), ground.add(0, 0.07, 0), 0.6 + w * 0.8 * (t + 1) / warn, 10, 0f);
                if (t == 0) Fx.one(level, groundRing(w + 0.8, 10), ground.add(0, 0.08, 0), Vec3.ZERO);
                return true;
            }
            // Speed rises 0.55 per tick up to 3.6. A small icicle 18 up passes 17.05, 15.55, 13.5,
            // 10.9, 7.75, 4.15 and 0.55, hitting on fall tick 7, tick 14 overall.
            v[0] = Math.min(3.6, v[0] + 0.55);
            y[0] -= v[0];
            // The displays stop with their base 0.55 of their length above ground (3.0 small, 3.85
            // big). The position is clamped to that height even when y overshoots.
            double stop = ground.y + len * 0.55;
            Vec3 pos = new Vec3(ground.x, Math.max(stop, y[0]), ground.z);
            for (var d : parts) IceShapes.move(d, pos);
            if (t % 2 == 0) Fx.one(level, mist(0.8f, 14), pos, new Vec3(0, 0.15, 0));
            if (y[0] > stop) return true;
            // The displays are removed before the planted spire is built in their place.
            for (var d : parts) IceShapes.remove(d);
            icicleImpact(caster, level, ground, floor, power, big, w);
            return false;
        });
    }

    static void icicleImpact(LivingEntity caster, ServerLevel level, Vec3 ground, BlockPos floor,
                             float power, boolean big, float w) {
        // Hurts, chills and pushes everyone within the icicle's radius, plants a real spire and
        // plays the crack.
        RandomSource r = level.getRandom();
        // impalement + chill on whoever is under it
        double radius = big ? 2.4 : 1.9;
        // Candidates come from a sphere 0.8 wider than the radius, then only those within the
        // radius horizontally are hit.
        for (LivingEntity e : Aim.around(level, ground.add(0, 1, 0), radius + 0.8, caster)) {
            if (Math.hypot(e.getX() - ground.x, e.getZ() - ground.z) > radius) continue;
            e.damageCooldownTime = 0;
            // 16 × power for a small icicle, 20 × power for a big one, with the hurt cooldown
            // cleared first so overlapping icicles all land.
            Aim.technique(caster, e, (big ? 20f : 16f) * power);
            chill(e, 110);
            slow(e, 60, 2);
            victimFlash(e, 6);
            Aim.knockFrom(e, ground, 0.6, 0.35);
        }
        // the shaft plants as a spire, more or less upright
        IceBuild.Plan plan = new IceBuild.Plan();
        // A planted spire is 3–5 blocks tall for a small icicle and 6–8 for a big one.
        int h = (big ? 6 : 3) + r.nextInt(3);
        IceBuild.spike(plan, floor, h, big ? 1.4 : 0.95, r.nextGaussian() * 0.12, r.nextGaussian() * 0.12, 0, 0.25f, r);
        IceBuild.build(level, plan, 0.6f);
        Vec3 c = ground.add(0, 0.6, 0);
        // the impact is a CRACK: ice slabs burst out, frost rings, a cold light
        shatter(level, c, big ? 2.2f : 1.5f, false);
        // The shockwave reaches 1.8 times the hit radius, 3.42 small or 4.32 big.
        Fx.chunkBurst(level, ground, UP, big ? 10 : 6, 0.55f);
        Fx.shockwave(level, ground.add(0, 0.1, 0), UP, 0xFFFFFF, radius * 1.8, 10);
        Fx.ring(level, mist(1.3f, 34), c, UP, radius, 8, 0.08f);
        Fx.light(level, c, ICE_C, 4f, 12);
        Sfx.play(level, ground, ICEFALL_LAND, big ? 1.6f : 1.2f, big ? 0.9f : 1.05f + r.nextFloat() * 0.1f);
        Fx.punchNear(level, ground, 14, big ? 0.35f : 0.2f);
    }

    // =====================================================================
    // GLACIAL SPIRE (special, charged): a mountain of ice at the aimed point
    // =====================================================================

    /** Where the mountain rises: the aimed ground, nudged out of the caster's toes. */
    static Vec3 spireCenter(MoveContext ctx, double R) {
        // Returns the aimed ground point, moved out to exactly R + 2.5 from the caster along the
        // same horizontal line when it is closer than that, so the mountain never rises on the
        // caster.
        LivingEntity caster = ctx.caster();
        Vec3 at = Aim.loadedEnd(ctx.level(), ctx.eye(), ctx.aimPoint(160));
        Vec3 away = new Vec3(at.x - caster.getX(), 0, at.z - caster.getZ());
        // With R 12 and the aim 6 blocks away, the centre moves out to 14.5 blocks. A point
        // straight below falls back to the look direction.
        if (away.length() < R + 2.5) {
            Vec3 dir = away.lengthSqr() < 0.001
                ? new Vec3(caster.getLookAngle().x, 0, caster.getLookAngle().z).normalize()
                : away.normalize();
            // The aimed height is kept; floorAt later settles the point onto the terrain.
            at = new Vec3(caster.getX(), at.y, caster.getZ()).add(dir.scale(R + 2.5));
        }
        return at;
    }

    static void spireCharge(MoveContext ctx) {
        ServerLevel level = ctx.level();
        LivingEntity caster = ctx.caster();
        float c = ctx.charge();
        // The radius grows from 12 with no charge to 18 at full, matching glacialSpire. It is
        // rounded before spireCenter so the preview uses the same whole radius.
        double R = 12 + 6 * c;
        Vec3 at = spireCenter(ctx, Math.round(R));
        BlockPos f = floorAt(level, at.add(0, 0.2, 0), 3, 20);
        Vec3 floor = feetCenter(f);
        RandomSource r = caster.getRandom();
        if (ctx.ticks() == 1) {
            Sfx.play(level, caster.position(), GATHER, 1.4f, 0.6f);
            Sfx.play(level, floor, GATHER, 1.6f, 0.5f);
        }
        // frost in the area pours INTO the caster as they gather it
        if (ctx.ticks() % 3 == 0) {
            Fx.gather(level, caster.position().add(0, 1, 0), FROST, 5f + c * 4, 10, 12);
            Fx.spawn(level, ParticleTypes.SNOWFLAKE, caster.position().add(0, 1.5, 0), 5, 3.0, 0);
        }
        if (ctx.ticks() % 5 == 0)
            Fx.attachGlow(caster, 4, Vec3.ZERO, ICE_C, 0.9f + c, 8);
        // the footprint appears: a frost ring and ice cracks on the ground
        if (ctx.ticks() % 6 == 0) {
            Fx.one(level, Fx.particle(FxKind.RING).color(0xFFFFFF).to(ICE_C)
                .size((float) ((R + 3) / 0.8), (float) (R / 0.8)).life(14)
                .flat(UP).easeIn().build(), floor.add(0, 0.1, 0), Vec3.ZERO);
            // Cracks cover 0.7 of the radius around the centre.
            Fx.cracks(level, Fx.block(IceBuild.PACKED), floor.add(0, 0.1, 0), R * 0.7, 8);
        }
        // mist and ice debris rise across the footprint
        if (ctx.ticks() % 4 == 0)
            for (int i = 0; i < 3; i++) {
                double a = r.nextDouble() * Math.PI * 2;
                // The square root spreads debris evenly across the footprint's area.
                double rr = Math.sqrt(r.nextDouble()) * R;
                Vec3 p = floor.add(Math.cos(a) * rr, 0.3, Math.sin(a) * rr);
                Fx.one(level, mist(1.6f, 40), p, new Vec3(0, 0.06, 0));
                Fx.spawn(level, Fx.block(IceBuild.PACKED), p, 4, 0.4, 0.1);
            }
        if (ctx.ticks() % 10 == 0) {
            Fx.sound(level, floor, SoundEvents.DEEPSLATE_BREAK, 1.2f, 0.5f);
            Sfx.play(level, floor, CRACKLE, 1.2f, 0.5f + c * 0.3f);
            // The shake reaches 10 blocks beyond the footprint's edge.
            Fx.shakeNear(level, floor, R + 10, 6);
        }
    }

    /**
     * Collects and encases everyone in the radius, builds a jagged mass of ice column by column
     * with delays so it climbs out of the ground, adds spires on top, then damages and freezes the
     * victims.
     */
    static void glacialSpire(MoveContext ctx) {
        ServerLevel level = ctx.level();
        LivingEntity caster = ctx.caster();
        float charge = ctx.charge();
        float power = ctx.power();
        // Charge 0 gives R 12 and H 14; charge 1 gives R 18 and H 24.
        int R = Math.round(12 + 6 * charge);                 // mountain radius
        Vec3 at = spireCenter(ctx, R);
        BlockPos f0 = floorAt(level, at.add(0, 0.2, 0), 3, 20);
        Vec3 center = feetCenter(f0);
        int H = Math.round(14 + 10 * charge);                // base peak height
        RandomSource r = caster.getRandom();

        // -- the mountain itself: heightfield built as ONE growing ice mass ------
        IceBuild.Plan plan = new IceBuild.Plan();
        List<LivingEntity> victims = new ArrayList<>();
        // everyone inside the radius is a victim and gets encased
        for (LivingEntity e : ctx.around(center.add(0, 2, 0), R + 3))
            if (Math.hypot(e.getX() - center.x, e.getZ() - center.z) > R || Math.abs(e.getY() - center.y) > H) continue;
            else {
                // Victims are gathered before the mountain cells, so their encasing enters the
                // same plan as the mass.
                victims.add(e);
                IceBuild.encase(plan, e, 0, 2);
            }
        // Random phases make each mountain's outline different.
        double s1 = r.nextDouble() * 10, s2 = r.nextDouble() * 10, s3 = r.nextDouble() * 10;
        // the caster must not be sealed inside: keep their spot clear
        boolean casterInside = Math.hypot(caster.getX() - center.x, caster.getZ() - center.z) < R + 2;
        // tops holds each column's top block height for the spire pass, indexed by offset + R.
        // MIN_VALUE marks columns outside the circle, around the caster, or without a usable
        // floor.
        int[][] tops = new int[2 * R + 1][2 * R + 1];  // where the mass stands, for spires later
        for (int dx = -R; dx <= R; dx++)
            for (int dz = -R; dz <= R; dz++) {
                double dist = Math.hypot(dx, dz);
                tops[dx + R][dz + R] = Integer.MIN_VALUE;  // open space: no spire here
                if (dist > R) continue;
                // When the caster stands within R + 2 of the centre, every column within 2.2 of
                // them is skipped, keeping both their floor and the air above them.
                int x = f0.getX() + dx, z = f0.getZ() + dz;
                // the caster keeps floor AND air: every cell over their head is open sky
                if (casterInside && Math.hypot(x + 0.5 - caster.getX(), z + 0.5 - caster.getZ()) < 2.2) continue;
                double rr = dist / R;
                double ang = Math.atan2(dz, dx);
                // angular and radial sine noise keeps the outline jagged
                double n = 0.78 + 0.22 * Math.sin(ang * 3 + s1) + 0.14 * Math.sin(ang * 7 + s2 + rr * 5)
                    + 0.10 * Math.sin(rr * 13 + s3);
                // The height falls off with (1 − rr)^1.35 times a noise factor between 0.32 and
                // 1.24, plus 1 on one column in five. At rr 0.5 with H 14, the base is about 5.5
                // before noise.
                double h = H * Math.pow(1 - rr, 1.35) * n + (r.nextInt(5) == 0 ? 1 : 0);
                // Columns that would round away keep a height of 1 unless they are in the last 3%
                // of the radius, leaving a lip at the edge.
                if (h < 1) h = rr < 0.97 ? 1 : 0;  // the rim keeps a low lip
                if (h <= 0) continue;
                // settles INTO the terrain instead of hanging off the surface
                BlockPos f = IceBuild.floor(level, x, f0.getY() + 12, z, 34);
                // Each column searches for its own floor from 12 above the centre floor with limit
                // 34. A column more than 14 blocks above or below the centre floor is dropped.
                if (f == null || Math.abs(f.getY() - f0.getY()) > 14) continue;
                int top = f.getY() + (int) Math.round(h) - 1;
                tops[dx + R][dz + R] = top;
                for (int y = f.getY(); y <= top; y++) {
                    // The top block is snow on the outer half one time in three, otherwise mostly
                    // packed. The next block down is mostly packed, and deeper blocks are blue
                    // ice. Rare powder snow appears on rim tops past 0.86.
                    BlockState s;
                    if (y == top) s = rr > 0.5 && r.nextInt(3) == 0 ? IceBuild.SNOW
                        : (r.nextInt(10) == 0 ? IceBuild.ICE : IceBuild.PACKED);
                    else s = y == top - 1 ? (r.nextInt(4) == 0 ? IceBuild.BLUE : IceBuild.PACKED) : IceBuild.BLUE;
                    if (y == top && rr > 0.86 && r.nextInt(22) == 0) s = IceBuild.POWDER;
                    // the center and lower layers form first: the mountain climbs out
                    int t = 2 + (int) (rr * 10 + (y - f.getY()) * 16.0 / H);
                    plan.add(new BlockPos(x, y, z), s, t);
                }
            }

        // -- spires rising out of the mass ----------------------------------------
        int spires = 8 + Math.round(6 * charge);
        // The loop is inclusive, so spires + 1 positions are tried; i = 0 is the central spire.
        for (int i = 0; i <= spires; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            // Outer spires sit between 0.15 and 0.85 of the radius, which keeps the rounded
            // offsets inside the tops array. A spire whose column is open is skipped.
            double rr = i == 0 ? 0 : 0.15 + r.nextDouble() * 0.7;
            int dx = (int) Math.round(Math.cos(a) * rr * R), dz = (int) Math.round(Math.sin(a) * rr * R);
            int top = tops[dx + R][dz + R];
            if (top == Integer.MIN_VALUE) continue;
            // the central spire is the tallest and thickest
            int h = i == 0 ? Math.round(H * 0.75f) : (int) Math.round(H * (0.35 + r.nextDouble() * 0.45) * (1 - 0.45 * rr));
            double r0 = i == 0 ? 3.2 : 1.3 + r.nextDouble() * 1.5;
            double lean = i == 0 ? 0 : 0.06 + r.nextDouble() * 0.14;
            // spires start growing a beat after the mass
            int t0 = 4 + (int) (rr * 10 + 14);
            // The base sits one block below the column top and the spike gets two extra blocks, so
            // the spire rises out of the mass instead of sitting on it.
            BlockPos base = new BlockPos(f0.getX() + dx, top + 1 - 2, f0.getZ() + dz);
            IceBuild.spike(plan, base, h + 2, r0, Math.cos(a) * lean, Math.sin(a) * lean, t0, 0.5f, r);
        }

        // queued cells come out over time (IceBuild.build), keyed to their delay
        int queued = IceBuild.build(level, plan, 1.0f);

        // Damage and freezing happen at once, though the mass itself comes out over the delays.
        for (LivingEntity e : victims) {
            e.damageCooldownTime = 0;
            Aim.technique(caster, e, 30f * power);
            // The longest freeze of any move here, with strength 3 × power.
            IceTrap.freeze(e, caster, 160, 60, 3.0f * power);
            victimFlash(e, 14);
            if (e instanceof ServerPlayer sp) Fx.shake(sp, 20, 0.8f);
        }

        // -- the event ----------------------------------------------------------
        Sfx.play(level, center, MOUNTAIN, 3.0f);
        Fx.flash(level, center.add(0, 3, 0), 0xFFFFFF, 5f, 12);
        Fx.light(level, center.add(0, 4, 0), ICE_C, 18f, 40);
        Fx.release(caster, caster.position().add(0, 1, 0), UP, ICE_C, 1.6f);
        Fx.shockwave(level, center.add(0, 0.15, 0), UP, 0xFFFFFF, R + 6, 18);
        Fx.shockwave(level, center.add(0, 0.2, 0), UP, ICE_C, R + 2, 14);
        Fx.dustWave(level, center, R, 30);
        Fx.fakeBlocks(level, center.add(0, 1, 0), IceBuild.PACKED, 24, 0.3f, 1.1f, 60, false);
        Fx.fakeBlocks(level, center.add(0, 1, 0), IceBuild.BLUE, 14, 0.25f, 1.0f, 60, false);
        Fx.chunkBurst(level, center, UP, 20, 0.9f);
        Fx.punchNear(level, center, R * 3, 0.8f);
        Fx.shakeNear(level, center, R * 3, 30);
        // Only a player caster gets the recoil kick.
        if (caster instanceof ServerPlayer sp) Fx.kick(sp, 35);

        // -- ONGOING: mist and ice debris, then snow drifting down ----------
        Scheduler.repeat(120, tick -> {
            // for the first two seconds: mist, ice chunks and cracking sounds
            if (tick < 40 && tick % 2 == 0) {
                for (int k = 0; k < 4; k++) {
                    double ang = r.nextDouble() * Math.PI * 2;
                    double rd = Math.sqrt(r.nextDouble()) * R;
                    // Debris rises higher near the centre: its height range shrinks linearly to
                    // nothing at the edge.
                    Vec3 p = center.add(Math.cos(ang) * rd, 1 + r.nextDouble() * H * (1 - rd / R),
                        Math.sin(ang) * rd);
                    Fx.one(level, mist(2.4f, 50), p, new Vec3(0, 0.05, 0));
                    if (k < 2) Fx.fakeBlocks(level, p, UP, IceBuild.PACKED, 2, 0.12f, 0.5f, 34, false);
                }
                if (tick % 6 == 0)
                    Sfx.play(level, center.add(r.nextGaussian() * R * 0.5, H * 0.3, r.nextGaussian() * R * 0.5),
                        SPIKE, 1.6f, 0.5f + r.nextFloat() * 0.2f);
            }
            // the cold presence keeps falling: snow drifting off the mountain
            if (tick % 5 == 0)
                for (int k = 0; k < 3; k++) {
                    double ang = r.nextDouble() * Math.PI * 2;
                    double rd = r.nextDouble() * R * 1.2;
                    Fx.spawn(level, ParticleTypes.SNOWFLAKE,
                        center.add(Math.cos(ang) * rd, H + 4 + r.nextDouble() * 4, Math.sin(ang) * rd),
                        8, 2.5, 0);
                }
            // Always true, so the aftermath runs all 120 ticks: 40 ticks of debris and cracking,
            // with snow throughout.
            return true;
        });
        // Autotest log; cells is the count returned by IceBuild.build.
        if (Boolean.getBoolean("jjk.autotest"))
            JJK.LOGGER.info("[AutoTest] ICE glacial spire R={} H={} cells={} victims={} dmg={}",
                R, H, queued, victims.size(), 30f * power);
    }

    // =====================================================================
    // Damage bonus, passive and moves
    // =====================================================================

    @Override
    public float modifyOutgoingDamage(LivingEntity user, SorcererData data, LivingEntity target, DamageSource source,
                                      float amount) {
        // technique damage hits 20% harder
        return source.is(ModDamage.TECHNIQUE) ? amount * 1.2f : amount;
    }

    /**
     * Registers the technique's id, text and colours, then the passive hooks and each move in
     * grade order.
     */
    public IceFormationTechnique() {
        super("ice_formation", "Ice Formation");
        description("Cursed energy turned to killing cold: lances and spikes, walls, domes and "
            + "mountains of real ice that stay standing, and frost that locks your enemies in place.");
        colors(ICE_C, FROST);
        weight(4);

        // Frost Body: immune to freezing and slowness, fire resisted, melee blows chill
        passive(Passive.of("Frost Body",
            "Cold can't touch you (no freezing, no slowness), fire burns you far less, and your "
            + "blows bite with frost: they chill and slow what they hit. A shell of ice forms "
            + "over you on a heavy blow (every 10 s): it takes most of the hit and freezes "
            + "whoever struck you up close.")
            .tick(IceFormationTechnique::frostBody)
            .onHurt((victim, d, source, amount) -> {
                // The order matters. Freezing damage is cancelled outright, fire is cut to 35%,
                // and only then does iceShell see the reduced amount: a 10-point burn becomes 3.5,
                // which still triggers the shell on a 20-health body and lands as 1.225.
                if (source.is(DamageTypeTags.IS_FREEZING)) return 0f;
                // fire still lands, just deeply weakened
                if (source.is(DamageTypeTags.IS_FIRE)) amount *= 0.35f;
                return iceShell(victim, source, amount);
            })
            .onAttack((attacker, d, target, source, amount) -> {
                // Only melee blows apply frostBite, and outgoing damage is never changed here. The
                // ward that follows blocks Slowness on the holder unless a move is charging
                // (charging() holds a non-empty value).
                if (Aim.isMelee(source)) frostBite(attacker, d, target);
                return amount;
            })
            .ward((user, d, effect) ->
                effect.is(MobEffects.SLOWNESS)
                    && (d.charging() == null || d.charging().isEmpty())));

        // The channel calls frostBreath repeatedly while held; cost, interval and cooldown are
        // read by Move, and the damage figures are labels for display.
        addMove(Move.channel("frost_breath", "Frost Calm")
            .desc("Hold to breathe out a cone of freezing mist: it chills and cuts, freezes "
                + "water, and anything that stays in it is locked in thick ice")
            .unlock(Grade.GRADE_4).cost(3f).interval(3).cooldownSeconds(3f).damage(12f, "/s")
            .chargeAnim("if_frost_breath")
            .onCast(IceFormationTechnique::frostBreath));

        // The release delay and animation are Move settings; the three-lance timing itself comes
        // from frostLance's Scheduler calls.
        addMove(Move.tap("frost_lance", "Frost Lance")
            .desc("Hurl three spears of ice in quick succession: fast, piercing, each one "
                + "chilling what it runs through")
            .unlock(Grade.GRADE_4).cost(25f).cooldownSeconds(1.5f).damage(8f, "x3")
            .anim("if_frost_lance").releaseDelay(2)
            .onCast(IceFormationTechnique::frostLance));

        addMove(Move.tap("frozen_ground", "Frozen Ground")
            .desc("A wave of ice spikes tears along the ground towards your target, launching and "
                + "freezing anything in its path (the spikes stay)")
            .unlock(Grade.GRADE_3).cost(60f).cooldownSeconds(8f).damage(12f, "AoE")
            .anim("if_frozen_ground").releaseDelay(4)
            .onCast(IceFormationTechnique::frozenGround));

        addMove(Move.tap("ice_wall", "Glacier Wall")
            .desc("Raise a thick curved wall of blue and packed ice in front of you and harden "
                + "against the cold: it blocks attacks, shoves anyone in the way, and stays")
            .unlock(Grade.GRADE_3).cost(45f).cooldownSeconds(10f).damage(6f)
            .anim("if_ice_wall").releaseDelay(2)
            .onCast(IceFormationTechnique::iceWall));

        addMove(Move.tap("ice_dome", "Ice Dome")
            .desc("Seal your target inside a hollow dome of blue ice: frozen, slowed and bitten by "
                + "the cold until they break their way out")
            .unlock(Grade.GRADE_2).cost(110f).cooldownSeconds(18f).damage(8f)
            .anim("if_ice_dome").releaseDelay(2)
            .onCast(IceFormationTechnique::iceDome));

        addMove(Move.tap("direct_ice", "Direct Ice")
            .desc("Great ice crystals erupt out of the ground in a straight line to the target, "
                + "impaling and freezing everything on it (the last one stays)")
            .unlock(Grade.GRADE_2).cost(90f).cooldownSeconds(12f).damage(22f)
            .anim("if_direct_ice").releaseDelay(-1)
            .onCast(IceFormationTechnique::directIce));

        addMove(Move.tap("hailfall", "Icefall")
            .desc("A titanic icicle forms high above your target, its shadow on the ground, then "
                + "drops: enormous damage if it lands (it's slow - get out of the shadow)")
            .unlock(Grade.GRADE_1).cost(160f).cooldownSeconds(16f).damage(50f)
            .anim("if_hailfall").releaseDelay(2)
            .onCast(IceFormationTechnique::hailfall));

        // The two charge values and the charging slowdown are Move settings. barrageCharge runs
        // during the charge and icicleBarrage at release, both reading ctx.charge().
        addMove(Move.charge("icicle_barrage", "Giant Icicle Barrage")
            .desc("Charge to fill the sky over your target with giant icicles, then release: "
                + "they rain down around it and stay planted as pillars of ice")
            .unlock(Grade.GRADE_1).cost(240f).cooldownSeconds(30f).damage(16f, "per hit")
            .charge(20, 50).slowWhileCharging(0.6f).chargeAnim("if_icicle_charge").anim("if_icicle_release").releaseDelay(-1)
            .whileCharging(IceFormationTechnique::barrageCharge)
            .onCast(IceFormationTechnique::icicleBarrage));

        // Same pattern as the barrage: spireCharge previews the area during the charge and
        // glacialSpire builds it at release.
        addMove(Move.charge("glacial_spire", "Glacial Spire")
            .desc("Charge to still the air, then release: a jagged mountain of ice erupts over a "
                + "huge area, freezing everyone caught in it inside pillars of ice")
            .unlock(Grade.SPECIAL).cost(440f).cooldownSeconds(100f).damage(30f, "AoE")
            .charge(30, 60).slowWhileCharging(0.85f).chargeAnim("if_spire_charge").anim("if_spire").releaseDelay(-1)
            .whileCharging(IceFormationTechnique::spireCharge)
            .onCast(IceFormationTechnique::glacialSpire));
    }

    // -- idle cold breath ------------------------------------------------------

    @Override
    public void tick(LivingEntity user, SorcererData data) {
        // Idle breath for every holder: on one tick in each 50-tick cycle, with a coin flip, so on
        // average once every 100 ticks.
        if (user.tickCount % 50 == 17 && user.level() instanceof ServerLevel level
            && user.getRandom().nextInt(2) == 0) {
            Vec3 mouth = user.getEyePosition().add(user.getLookAngle().scale(0.35)).add(0, -0.15, 0);
            Fx.one(level, mist(0.3f, 22), mouth,
                user.getLookAngle().scale(0.04).add(0, 0.01, 0));
            Fx.one(level, frost(0.07f, 18), mouth,
                user.getLookAngle().scale(0.05).add(0, 0.01, 0));
        }
    }
}
