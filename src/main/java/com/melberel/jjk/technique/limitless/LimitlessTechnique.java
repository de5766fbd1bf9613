/*
 * Defines the Limitless cursed technique. The constructor registers its charge and tap moves, the
 * Infinity passive and the Unlimited Void domain, and wires each to a static handler here or in
 * UnlimitedVoid and ZeroTwo. A charge move gets a whileCharging handler for its effects during the
 * charge and an onCast handler on release. Most casts spawn a TechniqueProjectile whose Behavior
 * (BlueOrb, RedOrb, PurpleMass, Singularity) drives it tick by tick until onExpire, while Rush and
 * Max Red queue their hits through Scheduler. The damage hooks chain the Hollow Purple charge
 * immunity, InfinityShield, InfinityHold and infinityCut to decide how much of a blow gets
 * through. The only static mutable state here is blueTorn and lastMaxRedEnd; everything else lives
 * in per-projectile fields or in other classes.
 */
package com.melberel.jjk.technique.limitless;

import com.melberel.jjk.JJK;
import com.melberel.jjk.ability.CursedWeapons;
import com.melberel.jjk.compat.FarSight;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.domain.DomainSpec;
import com.melberel.jjk.domain.DomainStyle;
import com.melberel.jjk.domain.ShellLook;
import com.melberel.jjk.domain.opening.BurstStyle;
import com.melberel.jjk.domain.opening.OpeningScript;
import com.melberel.jjk.econ.CursedSeals;
import com.melberel.jjk.entity.CanonBalance;
import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.fx.AnimeHint;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.gear.NewShadow;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.technique.angel.JacobsLadderTechnique;
import com.melberel.jjk.technique.divergentfist.Oomph;
import com.melberel.jjk.technique.feel.Feel;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Destruction;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.veil.VeilManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

import org.jetbrains.annotations.Nullable;

/**
 * The colour, speed and damage constants below are package-visible, so the nested behaviours and
 * other classes in this package can read them.
 */
public class LimitlessTechnique extends CursedTechnique {

    /**
     * Packed RGB colours handed to the Fx and LimitlessFx calls. Each technique colour has a
     * lighter partner, used for flashes, rings and sparks around the same effect.
     */
    public static final int BLUE       = 0x2D6BFF;
    public static final int BLUE_LIGHT = 0xBFD8FF;
    public static final int RED        = 0xFF2A2A;
    public static final int RED_LIGHT  = 0xFFD0D0;
    public static final int PURPLE     = 0x9B30FF;
    public static final int PURPLE_LIGHT = 0xE8D8FF;
    /**
     * Infinity shell tint. It is used with INF_DIM for the two rings ripple draws, and for the
     * ring shown when a fall is cushioned.
     */
    public static final int INF        = 0x9FE3FF;
    /**
     * Style ids passed to TechniqueProjectile.style. The Singularity reuses the Blue id, and the
     * Max Red visual orb reuses the Red id.
     */
    public static final int STYLE_BLUE_3D  = 21;
    public static final int STYLE_RED_3D   = 22;
    public static final int STYLE_PURPLE_3D = 23;
    public static final int P_SHAFTS  = 186;
    /**
     * Darker shell tint for the delayed outer ring that ripple draws.
     */
    static final int INF_DIM = 0x3E6F8C;
    /**
     * Shared highlight colour for cores, inner rings and flashes across the moves.
     */
    static final int WHITE = 0xFFFFFF;

    /**
     * Also sets the span of the partial cut in infinityCut, whose ramp divides by this grade's
     * minLevel minus 2.
     */
    private static final Grade FULL_INFINITY = Grade.GRADE_1; // full cut from this grade on

    /**
     * World up. It is the default flight heading and shock axis, and the fallback push direction
     * when a target sits exactly on a blast centre.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Orb speeds in blocks per tick, applied as the spawn velocity. Hollow Purple derives its
     * lifetime from its speed: 420 / 1.75 gives 240 ticks.
     */
    static final double BLUE_SPEED = 1.95;
    static final double RED_SPEED  = 4.2;
    static final double PURPLE_SPEED = 1.75;
    /**
     * Aim range for Blue and the Red orb, handed both to ctx.aimPoint and to the projectile's
     * reach.
     */
    static final double ORB_REACH = 160;
    /**
     * Lifetime cap for Blue, Red and a player's Max Blue, and the duration of the glow attached to
     * Red. At 20 ticks per second, 600 ticks is 30 seconds.
     */
    static final int ORB_SAFETY_TICKS = 600;
    /**
     * Divided by PURPLE_SPEED in firePurple to give both the projectile lifetime and the
     * PurpleMass growth span.
     */
    static final double PURPLE_RANGE = 420;
    /**
     * Far end of Max Red's wall probe and aimed-target search, and the upper clamp on its line
     * length. The Red orb also aims at this distance.
     */
    static final double MAX_RED_REACH = 160;
    /**
     * The Red burst grows linearly with charge c: radius 4.5 + 3.5c and fuse 1.0 + 0.4c. A full
     * charge therefore bursts over 8 blocks and fuses on anything within 1.4 blocks of its sweep.
     */
    static final double RED_RADIUS_BASE = 4.5;
    static final double RED_RADIUS_CHARGE = 3.5;
    static final double RED_FUSE_BASE = 1.0;
    static final double RED_FUSE_CHARGE = 0.4;
    // scaled by cast power at spawn
    static final float RED_DMG_BASE = 13f;
    /**
     * With RED_DMG_BASE, the fused target takes (13 + 13c) times cast power, which is 26 at full
     * charge and power 1. The move listing shows this maximum.
     */
    static final float RED_DMG_CHARGE = 13f;
    static final float RED_SHOVE_DMG = 15.0F;    // light reversal direct damage
    /**
     * Count and second value for the ShotHits limiter each Purple mass builds. Three hits matches
     * the x3 on the move listing.
     */
    static final int PURPLE_MAX_HITS = 3;
    static final int PURPLE_HIT_GAP = 10;
    static final int BLUE_CORE_HITS = 6;
    /**
     * Hit count for the Singularity's ShotHits limiter, matching the x5 on Max Lapse Blue's
     * listing.
     */
    static final int MAX_BLUE_CRUSHES = 5;
    /**
     * Hit count for the single ShotHits limiter shared by every blast of one Max Red line,
     * matching its x3 listing.
     */
    static final int MAX_RED_HITS = 3;
    static final float DMG_UP = 1.15F;
    /**
     * Per-hit Purple damage; purple() multiplies it by cast power.
     */
    static final float PURPLE_DMG = 64.0F;
    /**
     * Per-hit Max Red line damage before power scaling. The final blast deals 1.5 times this.
     */
    static final float MAX_RED_DMG = 40.0F;
    /**
     * radiusAt grows the mass by this fraction of its base radius over its lifetime, so it ends at
     * 1.5 times the size it was fired at.
     */
    static final double PURPLE_GROWTH = 0.5;
    /**
     * Divides Max Red's blast spacing, gap = 4(8 + 6c) / ((8 + 8c) * 1.5). That is about 2.67
     * ticks uncharged and 2.33 ticks at full charge.
     */
    static final double MAX_RED_SPEEDUP = 1.5;

    private static Sfx.Layer l(Supplier<SoundEvent> s, float volume, float pitch, int delay) {
        return new Sfx.Layer(s, volume, pitch, 0.05F, delay);
    }

    private static Sfx.Layer l(Supplier<SoundEvent> s, float volume, float pitch) {
        return l(s, volume, pitch, 0);
    }

    /**
     * Named sound cues, each stacking several vanilla sounds at their own volume and pitch;
     * Sfx.play sends one to a position. BLUE_CAST plays for the tap, the throw and the latch.
     */
    static final Sfx.Cue BLUE_CAST = Sfx.cue("limitless_blue_cast", Sfx.layer(SoundEvents.BREEZE_INHALE, 0.8F, 0.8F),
            Sfx.layer(SoundEvents.WIND_CHARGE_THROW, 0.6F, 0.6F),
            Sfx.layer(SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.5F, 1.4F),
            Sfx.layer(SoundEvents.ILLUSIONER_MIRROR_MOVE, 0.5F, 1.3F, 1));
    /**
     * Plays once, five ticks before a latched Blue orb implodes, and again as the Singularity's
     * single inhale.
     */
    static final Sfx.Cue BLUE_INHALE = Sfx.cue("limitless_blue_inhale",
            Sfx.layer(SoundEvents.BREEZE_INHALE, 0.8F, 0.6F), Sfx.layer(SoundEvents.WARDEN_SONIC_CHARGE, 0.35F, 1.6F));
    /**
     * Played by the Blue tap on its target and by a latched orb's implosion, which plays it louder
     * for a larger radius.
     */
    static final Sfx.Cue BLUE_IMPLODE = Sfx.cue("limitless_blue_implode",
            Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 1.0F, 1.2F), Sfx.layer(SoundEvents.GENERIC_EXPLODE, 0.8F, 1.3F),
            Sfx.layer(SoundEvents.BEACON_DEACTIVATE, 0.8F, 1.6F), Sfx.layer(SoundEvents.ENDER_EYE_DEATH, 0.8F, 0.7F),
            Sfx.layer(SoundEvents.GLASS_BREAK, 0.4F, 1.5F, 1));
    /**
     * Plays when the Red orb launches.
     */
    static final Sfx.Cue RED_CAST = Sfx.cue("limitless_red_cast",
            Sfx.layer(SoundEvents.BREEZE_WIND_CHARGE_BURST, 0.9F, 0.8F),
            Sfx.layer(SoundEvents.WIND_CHARGE_BURST, 0.7F, 0.9F), Sfx.layer(SoundEvents.GENERIC_EXPLODE, 0.3F, 1.7F));
    /**
     * Plays for the light Red shove and for Rush's finishing hit.
     */
    static final Sfx.Cue RED_BLAST = Sfx.cue("limitless_red_blast", Sfx.layer(SoundEvents.GENERIC_EXPLODE, 0.9F, 1.3F),
            Sfx.layer(SoundEvents.BREEZE_WIND_CHARGE_BURST, 1.0F, 0.7F),
            Sfx.layer(SoundEvents.WIND_CHARGE_BURST, 1.0F, 0.75F),
            Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 0.8F, 1.1F));
    /**
     * Plays for loud redExplode calls below power 6, and for a Red burst whose owner is gone.
     */
    static final Sfx.Cue RED_BOOM = Sfx.cue("limitless_red_boom", Sfx.layer(SoundEvents.GENERIC_EXPLODE, 1.3F, 1.0F),
            Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 1.1F, 0.85F),
            Sfx.layer(SoundEvents.BREEZE_WIND_CHARGE_BURST, 0.8F, 0.6F),
            Sfx.layer(SoundEvents.STONE_BREAK, 0.6F, 0.7F, 1),
            Sfx.layer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.3F, 1.0F, 3));
    /**
     * RED_BOOM's layers plus two ground-smash layers, played by a Red orb's full burst.
     */
    static final Sfx.Cue RED_IMPACT = Sfx.cue("limitless_red_impact",
            Sfx.layer(SoundEvents.GENERIC_EXPLODE, 1.3F, 1.0F),
            Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 1.1F, 0.85F),
            Sfx.layer(SoundEvents.BREEZE_WIND_CHARGE_BURST, 0.8F, 0.6F),
            Sfx.layer(SoundEvents.STONE_BREAK, 0.6F, 0.7F, 1),
            Sfx.layer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.3F, 1.0F, 3),
            Sfx.layer(SoundEvents.MACE_SMASH_GROUND, 0.9F, 1.1F),
            Sfx.layer(SoundEvents.BREEZE_WIND_CHARGE_BURST, 1.0F, 0.5F, 2));
    /**
     * Marks a Blue or Red orb that expires without latching or fusing.
     */
    static final Sfx.Cue ORB_FADE = Sfx.cue("limitless_orb_fade", Sfx.layer(SoundEvents.WIND_CHARGE_THROW, 0.4F, 1.4F),
            Sfx.layer(SoundEvents.BEACON_DEACTIVATE, 0.25F, 1.7F));
    /**
     * Replaces RED_BOOM for loud blasts at power 6 and above, and marks the last blast of Max Red.
     */
    static final Sfx.Cue RED_BOOM_HUGE = Sfx.cue("limitless_red_boom_huge",
            Sfx.layer(SoundEvents.GENERIC_EXPLODE, 2.0F, 0.75F),
            Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 1.5F, 0.65F),
            Sfx.layer(SoundEvents.WARDEN_SONIC_BOOM, 0.6F, 0.9F),
            Sfx.layer(SoundEvents.MACE_SMASH_GROUND_HEAVY, 1.2F, 0.7F),
            Sfx.layer(SoundEvents.DEEPSLATE_BREAK, 0.8F, 0.6F, 1),
            Sfx.layer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.6F, 0.85F, 3),
            Sfx.layer(SoundEvents.GENERIC_EXPLODE, 0.8F, 0.5F, 8));
    static final Sfx.Cue INF_ON = Sfx.cue("limitless_infinity_on",
            Sfx.layer(SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.5F, 1.25F),
            Sfx.layer(SoundEvents.BEACON_ACTIVATE, 0.4F, 1.5F), Sfx.layer(SoundEvents.BREEZE_WHIRL, 0.3F, 1.3F, 2));
    static final Sfx.Cue INF_OFF = Sfx.cue("limitless_infinity_off",
            Sfx.layer(SoundEvents.RESPAWN_ANCHOR_DEPLETE, 0.45F, 1.2F),
            Sfx.layer(SoundEvents.BEACON_DEACTIVATE, 0.35F, 1.5F));
    /**
     * Built from Sfx.Layer directly, so its first two layers take 0.12 in the fourth slot where
     * the l helper passes 0.05. modifyIncomingDamage plays it when the shell stops a blow.
     */
    static final Sfx.Cue INF_STOP = Sfx.cue("limitless_infinity_stop",
            new Sfx.Layer(() -> SoundEvents.BREEZE_DEFLECT, 0.6F, 1.4F, 0.12F, 0),
            new Sfx.Layer(() -> SoundEvents.SHIELD_BLOCK.value(), 0.3F, 1.6F, 0.12F, 0),
            Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 0.2F, 1.9F));
    static final Sfx.Cue INF_BREAK = Sfx.cue("limitless_infinity_break", Sfx.layer(SoundEvents.GLASS_BREAK, 1.0F, 1.0F),
            Sfx.layer(SoundEvents.SHIELD_BREAK, 0.8F, 1.1F), Sfx.layer(SoundEvents.AMETHYST_CLUSTER_BREAK, 0.8F, 1.0F),
            Sfx.layer(SoundEvents.GENERIC_EXPLODE, 0.4F, 1.6F), Sfx.layer(SoundEvents.BEACON_DEACTIVATE, 0.5F, 1.2F, 2));
    /**
     * Played at the arrival point by blinkFx.
     */
    static final Sfx.Cue BLINK = Sfx.cue("limitless_blink", Sfx.layer(SoundEvents.ENDERMAN_TELEPORT, 0.8F, 1.2F),
            Sfx.layer(SoundEvents.WIND_CHARGE_THROW, 0.35F, 2.0F), Sfx.layer(SoundEvents.BREEZE_JUMP, 0.25F, 1.6F));
    /**
     * PURPLE_BLUE and PURPLE_RED mark ticks P_BLUE and P_RED of the Hollow Purple charge, sounding
     * from the left and right hand.
     */
    static final Sfx.Cue PURPLE_BLUE = Sfx.cue("limitless_purple_blue",
            Sfx.layer(SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.7F, 0.8F), Sfx.layer(SoundEvents.BEACON_AMBIENT, 0.7F, 0.9F),
            Sfx.layer(SoundEvents.BREEZE_INHALE, 0.4F, 1.1F, 1));
    static final Sfx.Cue PURPLE_RED = Sfx.cue("limitless_purple_red",
            Sfx.layer(SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.7F, 1.1F), Sfx.layer(SoundEvents.BLAZE_BURN, 0.5F, 0.8F),
            Sfx.layer(SoundEvents.WIND_CHARGE_BURST, 0.3F, 1.2F, 1));
    /**
     * Plays at P_MERGE, when the two orbs fuse into the mass.
     */
    static final Sfx.Cue PURPLE_MERGE = Sfx.cue("limitless_purple_merge",
            Sfx.layer(SoundEvents.GENERIC_EXPLODE, 1.0F, 0.75F),
            Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 1.0F, 0.6F),
            Sfx.layer(SoundEvents.END_PORTAL_FRAME_FILL, 1.2F, 0.6F),
            Sfx.layer(SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, 1.0F, 0.5F, 1),
            Sfx.layer(SoundEvents.WARDEN_SONIC_CHARGE, 1.0F, 0.9F, 2));
    /**
     * Plays on release, during the PURPLE_DELAY pause before the shot.
     */
    static final Sfx.Cue PURPLE_HUSH = Sfx.cue("limitless_purple_hush",
            Sfx.layer(SoundEvents.BREEZE_INHALE, 0.8F, 0.5F), Sfx.layer(SoundEvents.BEACON_AMBIENT, 0.6F, 0.5F),
            Sfx.layer(SoundEvents.WARDEN_HEARTBEAT, 0.7F, 0.6F, 3));
    /**
     * Plays once, when the mass launches from firePurple.
     */
    static final Sfx.Cue PURPLE_FIRE = Sfx.cue("limitless_purple_fire",
            Sfx.layer(SoundEvents.GENERIC_EXPLODE, 2.2F, 0.55F), Sfx.layer(SoundEvents.WARDEN_SONIC_BOOM, 1.5F, 0.5F),
            Sfx.layer(SoundEvents.DRAGON_FIREBALL_EXPLODE, 1.4F, 0.5F),
            Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 1.6F, 0.55F),
            Sfx.layer(SoundEvents.SHIELD_BREAK, 1.0F, 0.5F, 1),
            Sfx.layer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.9F, 0.7F, 3),
            Sfx.layer(SoundEvents.END_PORTAL_SPAWN, 0.5F, 0.6F, 6),
            Sfx.layer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.5F, 0.55F, 16));
    /**
     * Repeats every 8 ticks while the Purple mass flies.
     */
    static final Sfx.Cue PURPLE_HUM = Sfx.cue("limitless_purple_hum", Sfx.layer(SoundEvents.BEACON_AMBIENT, 1.0F, 0.5F),
            Sfx.layer(SoundEvents.PORTAL_AMBIENT, 0.5F, 0.6F));
    /**
     * Plays where the Purple mass expires.
     */
    static final Sfx.Cue PURPLE_FADE = Sfx.cue("limitless_purple_fade",
            Sfx.layer(SoundEvents.BEACON_DEACTIVATE, 1.0F, 0.5F),
            Sfx.layer(SoundEvents.RESPAWN_ANCHOR_DEPLETE, 0.7F, 0.6F),
            Sfx.layer(SoundEvents.WIND_CHARGE_THROW, 0.5F, 0.5F));
    /**
     * MAX_BLUE_OPEN plays when the singularity spawns, MAX_BLUE_HUM every 20 ticks while it is
     * open, and MAX_BLUE_COLLAPSE on its expiry.
     */
    static final Sfx.Cue MAX_BLUE_OPEN = Sfx.cue("limitless_max_blue_open",
            Sfx.layer(SoundEvents.GENERIC_EXPLODE, 1.6F, 0.6F), Sfx.layer(SoundEvents.WARDEN_SONIC_BOOM, 0.9F, 0.55F),
            Sfx.layer(SoundEvents.END_PORTAL_SPAWN, 0.8F, 1.4F), Sfx.layer(SoundEvents.BREEZE_INHALE, 1.2F, 0.5F),
            Sfx.layer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.6F, 0.7F, 2));
    static final Sfx.Cue MAX_BLUE_HUM = Sfx.cue("limitless_max_blue_hum",
            Sfx.layer(SoundEvents.BEACON_AMBIENT, 1.4F, 0.5F), Sfx.layer(SoundEvents.PORTAL_AMBIENT, 0.8F, 0.5F),
            Sfx.layer(SoundEvents.WARDEN_HEARTBEAT, 0.6F, 0.5F));
    static final Sfx.Cue MAX_BLUE_COLLAPSE = Sfx.cue("limitless_max_blue_collapse",
            Sfx.layer(SoundEvents.GENERIC_EXPLODE, 2.2F, 0.5F), Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 1.8F, 0.5F),
            Sfx.layer(SoundEvents.MACE_SMASH_GROUND_HEAVY, 1.4F, 0.5F),
            Sfx.layer(SoundEvents.BEACON_DEACTIVATE, 1.5F, 0.5F), Sfx.layer(SoundEvents.DEEPSLATE_BREAK, 1.0F, 0.5F, 1),
            Sfx.layer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.8F, 0.6F, 3),
            Sfx.layer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.4F, 0.5F, 14));
    /**
     * Plays at the hand when the Max Red line is cast.
     */
    static final Sfx.Cue MAX_RED_FIRE = Sfx.cue("limitless_max_red_fire",
            Sfx.layer(SoundEvents.GENERIC_EXPLODE, 1.6F, 0.8F),
            Sfx.layer(SoundEvents.BREEZE_WIND_CHARGE_BURST, 1.4F, 0.5F),
            Sfx.layer(SoundEvents.WARDEN_SONIC_BOOM, 1.0F, 0.7F), Sfx.layer(SoundEvents.WIND_CHARGE_BURST, 1.4F, 0.6F),
            Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 1.2F, 0.7F));
    static final Sfx.Cue VOID_OPEN = Sfx.cue("limitless_void_open", Sfx.layer(SoundEvents.END_PORTAL_SPAWN, 1.0F, 0.5F),
            Sfx.layer(SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, 1.6F, 0.5F),
            Sfx.layer(SoundEvents.BEACON_ACTIVATE, 1.2F, 0.5F), Sfx.layer(SoundEvents.WARDEN_HEARTBEAT, 1.2F, 0.5F, 2),
            Sfx.layer(SoundEvents.BEACON_AMBIENT, 1.2F, 0.5F, 4),
            Sfx.layer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.5F, 0.5F, 4),
            Sfx.layer(SoundEvents.SCULK_CATALYST_BLOOM, 1.0F, 0.5F, 8));
    /**
     * VOID_SIGN, VOID_SURGE, VOID_TELL, VOID_BURST, VOID_REVEAL and VOID_HYPER are handed to the
     * Unlimited Void opening script in the constructor.
     */
    static final Sfx.Cue VOID_SIGN = Sfx.cue("limitless_void_sign",
            Sfx.layer(SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.6F, 0.7F), Sfx.layer(SoundEvents.SOUL_ESCAPE, 0.5F, 0.8F, 2),
            Sfx.layer(SoundEvents.BEACON_AMBIENT, 0.4F, 0.8F));
    static final Sfx.Cue VOID_PULSE = Sfx.cue("limitless_void_pulse", Sfx.layer(SoundEvents.BEACON_AMBIENT, 0.7F, 0.6F),
            Sfx.layer(SoundEvents.SOUL_ESCAPE, 0.7F, 0.55F), Sfx.layer(SoundEvents.WIND_CHARGE_THROW, 0.4F, 0.5F));
    static final Sfx.Cue VOID_AMBIENT = Sfx.cue("limitless_void_ambient",
            Sfx.layer(SoundEvents.BEACON_AMBIENT, 1.2F, 0.5F), Sfx.layer(SoundEvents.PORTAL_AMBIENT, 0.5F, 0.5F),
            Sfx.layer(SoundEvents.RESPAWN_ANCHOR_AMBIENT, 0.7F, 0.5F, 10));
    static final Sfx.Cue VOID_SURGE = Sfx.cue("limitless_void_surge", Sfx.layer(SoundEvents.BEACON_AMBIENT, 0.5F, 0.7F),
            Sfx.layer(SoundEvents.SOUL_ESCAPE, 0.3F, 0.6F, 10), Sfx.layer(SoundEvents.SOUL_ESCAPE, 0.3F, 0.7F, 20),
            Sfx.layer(SoundEvents.BEACON_AMBIENT, 0.6F, 0.8F, 24));
    static final Sfx.Cue VOID_TELL = Sfx.cue("limitless_void_tell",
            Sfx.layer(SoundEvents.AMETHYST_BLOCK_RESONATE, 1.2F, 0.5F),
            Sfx.layer(SoundEvents.BELL_RESONATE, 0.8F, 0.5F),
            Sfx.layer(SoundEvents.AMETHYST_CLUSTER_BREAK, 0.4F, 1.8F, 2));
    static final Sfx.Cue VOID_BURST = Sfx.cue("limitless_void_burst", Sfx.layer(SoundEvents.BREEZE_INHALE, 1.2F, 0.5F),
            Sfx.layer(SoundEvents.WARDEN_SONIC_BOOM, 1.0F, 0.45F, 2),
            Sfx.layer(SoundEvents.END_PORTAL_SPAWN, 0.8F, 0.5F, 3),
            Sfx.layer(SoundEvents.BEACON_ACTIVATE, 1.0F, 0.5F, 6));
    static final Sfx.Cue VOID_REVEAL = Sfx.cue("limitless_void_reveal",
            Sfx.layer(SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, 1.2F, 0.5F),
            Sfx.layer(SoundEvents.SCULK_CATALYST_BLOOM, 1.0F, 0.5F, 4));
    static final Sfx.Cue VOID_HYPER = Sfx.cue("limitless_void_hyper",
            Sfx.layer(SoundEvents.WARDEN_SONIC_CHARGE, 1.2F, 1.5F),
            Sfx.layer(SoundEvents.BEACON_POWER_SELECT, 1.4F, 0.6F),
            Sfx.layer(SoundEvents.BREEZE_WIND_CHARGE_BURST, 1.2F, 0.5F, 4),
            Sfx.layer(SoundEvents.ELYTRA_FLYING, 0.7F, 1.6F, 6), Sfx.layer(SoundEvents.BEACON_AMBIENT, 1.4F, 1.6F, 10),
            Sfx.layer(SoundEvents.ELYTRA_FLYING, 0.6F, 1.9F, 40));
    static final Sfx.Cue VOID_ARRIVE = Sfx.cue("limitless_void_arrive",
            Sfx.layer(SoundEvents.AMETHYST_BLOCK_RESONATE, 1.4F, 0.5F),
            Sfx.layer(SoundEvents.NOTE_BLOCK_BASS.value(), 1.4F, 0.5F),
            Sfx.layer(SoundEvents.WARDEN_HEARTBEAT, 1.0F, 0.5F),
            Sfx.layer(SoundEvents.BEACON_DEACTIVATE, 0.9F, 0.6F, 2));
    static final Sfx.Cue VOID_INSTANT = Sfx.cue("limitless_void_instant",
            Sfx.layer(SoundEvents.AMETHYST_BLOCK_RESONATE, 1.4F, 1.6F),
            Sfx.layer(SoundEvents.BEACON_DEACTIVATE, 1.2F, 0.6F), Sfx.layer(SoundEvents.SOUL_ESCAPE, 1.0F, 0.5F, 2));
    // live cap on loose blocks a singularity keeps in the air before it just breaks them
    static final int MAX_BLUE_FLYING = 140;
    /**
     * Incremented once for every block tearIn accepts, whether it is thrown or destroyed. Being
     * static, it counts across all singularities, and this class only ever adds to it.
     */
    public static int blueTorn;

    /**
     * Public alias of UnlimitedVoid.ownerHeld, the same test modifyOutgoingDamage uses to zero the
     * user's damage.
     */
    public static boolean voidHolds(LivingEntity e) {
        return UnlimitedVoid.ownerHeld(e);
    }

    /**
     * Each addMove chains an unlock grade, an energy cost, a cooldown, a listed damage figure and
     * animations onto a handler below. Charge moves add a whileCharging handler that reads the
     * elapsed ticks and charge, and an onCast handler for release. The listings mirror the
     * handlers: Blue's 3.45 x6 is BlueOrb's core hit and its six-hit budget, Rush's 6.9 x2 +14 is
     * its three scheduled hits, and Max Blue's 20.7 x5 is the Singularity crush and
     * MAX_BLUE_CRUSHES.
     */
    public LimitlessTechnique() {
        // infinityUp and eyesLocked test for the id "limitless" with hasTechnique, and
        // buildingPurple matches the charging key "limitless/purple".
        super("limitless", "Limitless");
        description("Bring infinity into reality: attract with Lapse Blue, repel with Reversal Red, erase with Hollow Purple - and nothing can touch you.");
        colors(0x6EC8FF, 0xB35CFF);
        weight(10);
        flightFrom(Grade.GRADE_4);

        // Lapse Blue - charge and throw a point of attraction
        addMove(Move.charge("blue", "Lapse Blue")
                .desc("Charge up, then throw a point of attraction that drags everything around it in and crushes it")
                .unlock(Grade.GRADE_4).cost(30).cooldownSeconds(7).damage(3.4499998F, "x6").charge(3, 40).slowWhileCharging(0.2F).chargeAnim("lim_blue_charge").anim("lim_blue_cast")
                .whileCharging(LimitlessTechnique::blueCharging)
                .onCast(LimitlessTechnique::blue));
        // Reversal Red - charge and fire an orb of repulsion that explodes
        addMove(Move.charge("red", "Reversal Red")
                .desc("Charge up, then fire an orb of repulsion that explodes and sends everything flying")
                .unlock(Grade.GRADE_3).cost(55).cooldownSeconds(7).damage(RED_DMG_BASE + RED_DMG_CHARGE, "max").charge(3, 30).slowWhileCharging(0.25F).color(RED).chargeAnim("lim_red_charge").anim("lim_red_cast")
                .whileCharging(LimitlessTechnique::redCharging)
                .onCast(LimitlessTechnique::red));
        // Infinity - the passive shell
        passive(Passive.of("Infinity",
                "Nothing that comes at you ever arrives: projectiles slow the closer they get until they seem to hang "
                        + "still at the edge of your Infinity - they keep their momentum, so step out of the way and they "
                        + "fly on. Anything hostile slows the same way as it closes in and is held still just out of reach: "
                        + "it can't touch you until it backs off or you walk away. Blows lose their force before they reach "
                        + "you (a full stop from Grade 1); fire, lava and the like never touch you at all. Each blocked hit "
                        + "costs a little cursed energy, and it needs 40 to hold (back at 48). Hits wear it down - "
                        + "the shell cracks, flickers and reddens - no single hit by more than half, until it shatters "
                        + "(it grows sturdier with every grade); 3 s later it starts growing back. It only recovers 2 s after "
                        + "the last hit. It can't shove anything through a wall - pinned there, it crushes. Off toward your "
                        + "own side while friendly fire is off. Domain sure-hits, Nullify weapons and an adapted Mahoraga pass straight through.")
                .tick(LimitlessTechnique::infinityTick));
        // Blink - teleport to where you're looking
        addMove(Move.tap("blink", "Blink")
                .desc("Collapse the space between you and where you're looking and simply arrive there")
                .unlock(Grade.GRADE_2).cost(20).cooldownSeconds(2.5F).anim("lim_blink")
                .onCast(LimitlessTechnique::blink));
        // Rush - blink to your target, pin it with Blue, launch it with Red
        addMove(Move.tap("rush", "Rush")
                .desc("Blink to your target, pin it with Blue and finish with a burst of Red that launches it away")
                .unlock(Grade.GRADE_2).cost(40).cooldownSeconds(9).needsTarget(22)
                .damage(6.8999996F, "x2 +14").anim("lim_rush").onCast(LimitlessTechnique::rush));
        // Hollow Purple - long charge; needs the Six Eyes too
        addMove(Move.charge("purple", "Hollow Purple")
                .desc("Draw Blue into one hand and Red into the other, then collide them into an imaginary mass that erases everything in its path, swelling as it goes, for hundreds of blocks. A long charge - nothing can hurt you while you build it. Needs the Six Eyes as well as Limitless")
                .unlock(Grade.GRADE_1).cost(200).cooldownSeconds(90).requires((c, aim) -> sixEyes(c), "Needs the Six Eyes")
                .damage(PURPLE_DMG, "x3").charge(P_MERGE, 120).slowWhileCharging(0.9F).color(PURPLE).chargeAnim("lim_purple_charge").anim("lim_purple_fire")
                .whileCharging(LimitlessTechnique::purpleCharging)
                .onCast(LimitlessTechnique::purple));
        // Max Lapse Blue - a sustained singularity at the crosshair; tap again to collapse it
        addMove(Move.charge("max_blue", "Max Lapse Blue")
                .desc("A singularity on your crosshair that tears up the land and drags everything in. Free to open, but it burns cursed energy every second it stays open (far less with the Six Eyes) and you don't regenerate. Tap again to collapse it into a crater - it collapses by itself when your energy runs low.")
                .unlock(Grade.SPECIAL).cost(0).sustain(60).cooldownSeconds(75).damage(20.699999F, "x5").charge(30, 55).slowWhileCharging(0.8F).chargeAnim("lim_maxblue_charge").anim("lim_maxblue_cast")
                .whileCharging(LimitlessTechnique::maxBlueCharging)
                .onCast(LimitlessTechnique::maxBlue));
        // Max Reversal Red - a chain of explosions down a line in front of you
        addMove(Move.charge("max_red", "Max Reversal Red")
                .desc("Red at full output: a chain of huge explosions tears down a line in front of you")
                .unlock(Grade.SPECIAL).cost(260).cooldownSeconds(110).damage(MAX_RED_DMG, "x3").charge(30, 55).slowWhileCharging(0.8F).color(RED).chargeAnim("lim_maxred_charge").anim("lim_maxred_cast")
                .whileCharging(LimitlessTechnique::maxRedCharging)
                .onCast(LimitlessTechnique::maxRed));
        // 0.2 Second Domain - a split-second Unlimited Void, then a rush between everyone it caught
        addMove(Move.tap("zero_two", "0.2 Second Domain")
                .desc("Open Unlimited Void for just 0.2 seconds - everyone caught stands there frozen and senseless - then run, faster than the eye can follow, between everything it caught, striking each again and again for ten seconds.")
                .unlock(Grade.SPECIAL_PLUS).cost(300).cooldownSeconds(360).damage(110, "per target").color(INF)
                .onCast(ZeroTwo::cast));

        // Unlimited Void
        domain(DomainSpec.builder("unlimited_void", "Unlimited Void").subtitle("無量空処").unlock(Grade.SPECIAL)
                .style(DomainStyle.VOID).color(0xDDEBFF).size(36).seconds(18).cost(0.6F).damageBonus(1.6F).burnoutSeconds(25)
                .look(ShellLook.FLAT, ShellLook.VOID).outside(0x010102).sky(0, 0).fog(0, 900).floor(Blocks.CONCRETE.black().defaultBlockState()).light(9)
                .timing(42, 14, 22).anim("domain_gojo")
                .opening(OpeningScript.builder()
                        .burst(BurstStyle.INK_SWALLOW)
                        .signCue(VOID_SIGN).surgeCue(VOID_SURGE).tell(VOID_TELL, 0.6F).burstCue(VOID_BURST)
                        .revealCue(VOID_REVEAL).sealCue(VOID_HYPER)
                        .screen(2068).impact(0, 0xEAF2FF).bars(0.10f)
                        .sharedGather(false).sharedHush(false).previewRing(false)
                        .onSurge(UnlimitedVoid::surge).onHush(UnlimitedVoid::hush)
                        .onBurst(UnlimitedVoid::burst)
                        .build())
                .onCharge(UnlimitedVoid::handSign)
                .interior(UnlimitedVoid::unfold)
                .onTick(UnlimitedVoid::tick).onClose(UnlimitedVoid::close).onQuickClose(UnlimitedVoid::instant));
    }

    /**
     * Centre of the bounding box's height. Pulls, fuses and bursts here aim at this point rather
     * than the feet.
     */
    static Vec3 mid(Entity e) {
        return e.position().add(0, e.getBbHeight() * 0.5, 0);
    }

    // a gaussian offset of the given scale
    private static Vec3 rand(RandomSource r, double scale) {
        // Draws an independent normal sample per axis, so the spread is round rather than boxed.
        // It scatters lightning ends in purpleCharging and sound positions in the Singularity.
        return new Vec3(r.nextGaussian() * scale, r.nextGaussian() * scale, r.nextGaussian() * scale);
    }

    // pull dropped item entities toward a point
    private static void dragItems(ServerLevel level, Vec3 c, double radius, double speed) {
        // Overwrites each item's velocity rather than adding to it, so items travel straight at
        // the point at a fixed speed. At speed 0.5 an item moves half a block per tick.
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class,
                new AABB(c, c).inflate(radius))) {
            Vec3 d = c.subtract(item.position());
            // Items within about 0.03 blocks of the point are left alone, because normalizing a
            // near-zero offset gives no usable direction.
            if (d.lengthSqr() > 1.0E-3) item.setDeltaMovement(d.normalize().scale(speed));
        }
    }

    // pull loose falling blocks toward a point and crush whatever reaches the core;
    // returns how many loose blocks are in range
    private static int dragDebris(ServerLevel level, Vec3 c, double radius, double strength, double crush) {
        // Incremented before the crush test, so blocks crushed this tick still count toward the
        // caller's MAX_BLUE_FLYING budget.
        int flying = 0;
        for (FallingBlockEntity fb : level.getEntitiesOfClass(FallingBlockEntity.class, new AABB(c, c).inflate(radius))) {
            flying++;
            Vec3 pull = c.subtract(fb.position());
            double d = pull.length();
            // Inside the crush radius the block shows break particles and is removed, so it never
            // lands. Purple passes its own radius here, which removes every loose block inside the
            // mass.
            if (d < crush) {
                Fx.spawn(level, Fx.block(fb.getBlockState()), fb.position(), 8, 0.30, 0.15);
                fb.discard();
                continue;
            }
            // Keeps 75 % of the current motion and adds a pull of exactly strength, because pull
            // divided by its own length is a unit vector. With strength 0.45, a block at any
            // distance gains 0.45 blocks per tick toward the point.
            Vec3 v = fb.getDeltaMovement().scale(0.75).add(pull.scale(strength / d));
            // a slow horizontal swirl around the point
            double h = Math.sqrt(pull.x * pull.x + pull.z * pull.z);
            // Adds a 0.22 nudge perpendicular to the horizontal offset. A block straight above or
            // below the point gets none.
            if (h > 1.0E-3) v = v.add(-pull.z / h * 0.22, 0, pull.x / h * 0.22);
            fb.setDeltaMovement(v);
            fb.needsSync = true;
        }
        return flying;
    }

    // tear blocks out around the singularity and throw them toward it; past the live cap
    // they are simply destroyed
    private static void tearIn(ServerLevel level, TechniqueProjectile p, Vec3 c, double radius, int n, int flying) {
        // Returns before any probe when the level forbids griefing, so a singularity still pulls
        // but tears nothing up.
        if (!Aim.canGrief(level)) return;
        RandomSource r = level.getRandom();
        for (int i = 0; i < n; i++) {
            // Each of the n probes is a ray from the centre in a random direction.
            Vec3 dir = LimitlessFx.randomDir(r);
            // bias the probes downward
            if (dir.y > 0.4 && r.nextBoolean()) dir = new Vec3(dir.x, -dir.y, dir.z);
            // Ray length varies from 45 % to 100 % of the radius, so blocks are torn at mixed
            // depths rather than along one shell.
            BlockHitResult hit = Aim.clip(level, c, c.add(dir.scale(radius * (0.45 + 0.55 * r.nextDouble()))), p);
            // A probe that reaches open air takes nothing.
            if (hit.getType() != HitResult.Type.BLOCK) continue;
            BlockPos pos = hit.getBlockPos();
            BlockState state = level.getBlockState(pos);
            // Skips air, fluids, blocks Aim.erasable refuses, blocks a domain owns, and blocks
            // behind a veil wall as seen from the centre.
            if (state.isAir() || !state.getFluidState().isEmpty() || !Aim.erasable(level, pos)
                    || DomainManager.ownsBlock(level, pos)
                    || VeilManager.walled(level, c, Vec3.atCenterOf(pos))) continue;
            // Counts every accepted block, whether it is thrown or destroyed below.
            blueTorn++;
            // The post-increment compares the count from before this block: with 139 flying, one
            // more is thrown and the next goes to destroyBlock. flying is a local copy, so it only
            // rises within this call; dragDebris recounts next tick.
            if (flying++ < MAX_BLUE_FLYING) {
                FallingBlockEntity fb = FallingBlockEntity.fall(level, pos, state);
                // Every torn block gets both dropItem = false and disableDrop, whereas
                // repelTerrain and ringDebris call disableDrop on only half of theirs.
                fb.dropItem = false;
                fb.disableDrop();
                Vec3 in = c.subtract(fb.position()).normalize();
                // Starts at 0.55 to 0.9 blocks per tick toward the centre with a 0.25 lift; after
                // that, dragDebris does the steering.
                fb.setDeltaMovement(in.scale(0.55 + 0.35 * r.nextDouble()).add(0, 0.25, 0));
                fb.needsSync = true;
            } else {
                // Past the cap the block is destroyed without drops instead of becoming another
                // entity.
                level.destroyBlock(pos, false);
            }
        }
    }

    // closest point on segment a-b to c
    static Vec3 closestOnSegment(Vec3 a, Vec3 b, Vec3 c) {
        // Projects c onto the line through a and b and clamps the fraction to [0, 1]. Example: a =
        // (0,0,0), b = (10,0,0) and c = (3,5,0) give t = 30/100 = 0.3, so the point is (3,0,0). A
        // c behind a clamps to a itself.
        Vec3 ab = b.subtract(a);
        double len2 = ab.lengthSqr();
        // A zero-length segment, such as a projectile that did not move, returns a instead of
        // dividing by zero.
        if (len2 < 1.0E-9) return a;
        double t = Math.max(0, Math.min(1, c.subtract(a).dot(ab) / len2));
        return a.add(ab.scale(t));
    }

    // the surface under a point within scan blocks, or the point itself if none is found
    private static Vec3 groundBelow(ServerLevel level, Vec3 at, int scan) {
        // Destruction.surface searches within scan blocks of the point. The result is lifted 0.5
        // above the found block's centre.
        BlockPos g = Destruction.surface(level, BlockPos.containing(at), scan);
        return g == null ? at : Vec3.atCenterOf(g).add(0, 0.5, 0);
    }

    // Proximity fuse: the nearest living entity within radius of the orb's sweep this tick
    // (old position to new), skipping anything it already hit. Returns null if another
    // handler cancels the impact.
    @Nullable
    static LivingEntity fuse(ServerLevel level, TechniqueProjectile p, double radius) {
        // The sweep covers one tick of travel, from the current position to position plus current
        // velocity.
        Vec3 from = p.position();
        Vec3 v = p.getDeltaMovement();
        // A stopped projectile has no sweep, so it fuses on nothing.
        if (v.lengthSqr() < 1.0E-6) return null;
        Vec3 to = from.add(v);
        // a wall ahead ends the sweep
        BlockHitResult wall = Aim.clip(level, from, to, p);
        if (wall.getType() == HitResult.Type.BLOCK) to = wall.getLocation();
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        // Candidates come from Aim.along over the same segment, with the owner passed in. Anything
        // already in hitIds is passed over, so one projectile fuses on each entity at most once.
        for (LivingEntity e : Aim.along(level, from, to, radius, p.getOwner())) {
            if (p.hitIds.contains(e.getId())) continue;
            // distance along the sweep to the inflated box; 0 if the sweep starts inside it
            AABB bb = e.getBoundingBox().inflate(radius);
            // d is the squared distance from the sweep start to where the segment enters the
            // inflated box; squared values still rank correctly. A segment that misses the box
            // scores MAX_VALUE and can never beat the initial bestD.
            double d = bb.contains(from) ? 0
                    : bb.clip(from, to).map(from::distanceToSqr).orElse(Double.MAX_VALUE);
            if (d < bestD) { bestD = d; best = e; }
        }
        if (best == null) return null;
        // The impact point handed to the event is the point on this tick's sweep closest to the
        // target's middle.
        Vec3 at = closestOnSegment(from, to, mid(best));
        // If a NeoForge impact-event handler cancels, the method returns null before recording the
        // id, so the same entity can be picked again next tick.
        if (EventHooks.onProjectileImpact(p, new EntityHitResult(best, at))) return null;
        p.hitIds.add(best.getId());
        return best;
    }

    /**
     * Shorthand for a blast with no shared hit limiter, so every living non-ally entity in reach,
     * other than the caster, takes damage.
     */
    static void redExplode(Entity caster, Vec3 at, float power, boolean loud) {
        redExplode(caster, at, power, loud, null, 0);
    }

    /**
     * Keeps orb false, so repelTerrain gets the smaller non-orb radius and fling cap.
     */
    static void redExplode(Entity caster, Vec3 at, float power, boolean loud,
                           @Nullable ShotHits struck, int blastNo) {
        redExplode(caster, at, power, loud, struck, blastNo, false);
    }

    // loud=false keeps the smaller blasts of a Max Red line quiet
    static void redExplode(Entity caster, Vec3 at, float power, boolean loud,
                           @Nullable ShotHits struck, int blastNo, boolean orb) {
        // Casts the caster's level to ServerLevel, so callers must be on the server side.
        ServerLevel level = (ServerLevel) caster.level();
        // Reach grows with power. The 4.8 blast of a full-charge Red gives 2.5 + 5.28 = 7.78
        // blocks.
        double reach = 2.5 + power * 1.1;
        // Passing the caster as the excluded entity leaves it out of getEntities; the predicate
        // drops dead entities and allies.
        for (Entity e : level.getEntities(caster, new AABB(at, at).inflate(reach),
                x -> x.isAlive() && !Aim.isAlly(x, caster))) {
            Vec3 off = e.position().add(0, e.getBbHeight() * 0.5, 0).subtract(at);
            double d = off.length();
            // The search box is a cube, so entities in its corners beyond the spherical reach are
            // cut here.
            if (d > reach) continue;
            // An entity centred on the blast point is thrown straight up instead of along a
            // zero-length offset.
            Vec3 dir = d < 1.0E-3 ? UP : off.scale(1.0 / d);
            // k falls linearly from 1 at the centre to 0 at the edge, and scales knockback for
            // both living entities and loose objects.
            double k = 1 - d / reach;
            if (e instanceof LivingEntity le) {
                // Damage falloff is v = 1 - d/(2 power) and damage = (v² + v)/2 * 7 * power + 1.
                // At power 4 and d = 2, v = 0.75, giving 0.65625 * 28 + 1 = 19.4 damage. At the
                // centre it is 7 * power + 1 = 29. Wherever v reaches 0, only the flat 1 remains.
                float v = (float) Math.max(0, 1 - d / (2.0f * power));
                float dmg = ((v * v + v) / 2.0f * 7.0f * power + 1.0f);
                // With a limiter, tryHit decides per entity and blast number whether the damage
                // lands. The knockback below is applied either way.
                if (struck == null || struck.tryHit(le, blastNo)) {
                    Hits.noFrames(le);
                    Aim.technique(caster, le, dmg);
                }
                // Keeps a fifth of the current motion and adds an outward push of 0.7 + k(1.1 +
                // 0.28 power), plus a lift of 0.3 to 0.6; both are strongest at the centre.
                Aim.push(le, le.getDeltaMovement().scale(0.2).add(dir.scale(0.7 + k * (1.1 + power * 0.28)))
                        .add(0, 0.3 + 0.3 * k, 0));
            } else if (e instanceof ItemEntity || e instanceof FallingBlockEntity
                    || e instanceof Projectile || e instanceof ExperienceOrb
                    || e instanceof PrimedTnt || e instanceof VehicleEntity) {
                // loose objects fly too, but our own technique projectiles are left alone
                if (e instanceof TechniqueProjectile) continue;
                // Loose objects get an additive outward shove of 0.6 + 1.8k and a lift of 0.25 to
                // 0.45.
                e.setDeltaMovement(e.getDeltaMovement().add(dir.scale(0.6 + k * 1.8)).add(0, 0.25 + 0.20 * k, 0));
                e.needsSync = true;
            }
        }
        // tear nearby blocks loose and throw them outward
        repelTerrain(level, at, orb ? Math.min(5.0, 1.0 + power * 0.5) : Math.min(4.5, 0.8 + power * 0.45), power,
                orb ? 48 : 36);
        // The terrain call above uses radius min(5, 1 + 0.5 power) and up to 48 flung blocks for
        // an orb, or min(4.5, 0.8 + 0.45 power) and 36 blocks otherwise. At power 4.8 that is 3.4
        // blocks against 2.96.
        LimitlessWater.repel(level, at, Math.min(6.0, 1.5 + power * 0.6));
        Fx.flash(level, at, RED_LIGHT, (float) Math.min(3.0, 0.6 + power * 0.3), 6);
        // Shafts are dropped only for a quiet blast below power 6 that carries a limiter, such as
        // the odd-numbered Max Red blasts. An orb burst passes struck as null, so it still gets
        // them.
        if (loud || power >= 6 || struck == null) {
            LimitlessFx.shafts(level, at, RED, Math.min(9.0f, 1.6f + power * 0.80f), 10 + Math.round(power * 2), power >= 6);
        }
        Fx.light(level, at, RED, 3.0f + power * 1.5f, 10);
        Oomph.shock3d(level, at, UP, RED_LIGHT, reach, 10);
        Fx.sparks(level, at, Vec3.ZERO, RED,
                (int) Math.min(40, 10 + power * 4),
                0.80f + power * 0.08f, 1.0f);
        // dust kicked up across the blast radius
        Vec3 floor = Feel.groundTop(level, at, (int) Math.ceil(reach));
        // Dust spreads to 1.3 times the reach from the floor Feel.groundTop finds within the
        // reach. It is skipped when no floor is found.
        if (floor != null) Fx.dustWave(level, floor.add(0, 0.1, 0), reach * 1.3, (int) Math.min(24, 8 + power * 2));
        // Only loud blasts play the boom and the screen punch. The Red orb passes loud as false
        // and plays RED_IMPACT itself.
        if (loud) {
            Sfx.play(level, at, power >= 6 ? RED_BOOM_HUGE : RED_BOOM, Math.min(4.0f, 0.8f + power * 0.30f));
            Fx.punchNear(level, at, 10.0f + power * 4, Math.min(1.0f, power / 8.0f));
        }
    }

    // fling up to maxFlung solid blocks outward from the blast, then erase the sphere
    private static void repelTerrain(ServerLevel level, Vec3 at, double radius, float power, int maxFlung) {
        // Does nothing when griefing is off or the radius is under 0.8 blocks.
        if (!Aim.canGrief(level) || radius < 0.8) return;
        BlockPos c = BlockPos.containing(at);
        // Scans a cube of half-size ceil(radius) and keeps only block centres inside the sphere.
        int r = (int) Math.ceil(radius);
        RandomSource rnd = level.getRandom();
        int flung = 0;
        for (BlockPos p : BlockPos.betweenClosed(c.offset(-r, -r, -r), c.offset(r, r, r))) {
            double d2 = p.distToCenterSqr(at);
            if (d2 > radius * radius) continue;
            // Blocks Aim.erasable refuses, and blocks behind a veil wall from the blast, stay
            // where they are and are not thrown.
            if (!Aim.erasable(level, p) || VeilManager.walled(level, at, Vec3.atCenterOf(p))) continue;
            BlockState state = level.getBlockState(p);
            // Liquid blocks are neither flung nor counted.
            if (state.liquid()) continue;
            // Solid-render blocks and leaves are flung with a 60 % chance until maxFlung is
            // reached. The rest of the sphere is left to Destruction.eraseSphere below.
            if (flung < maxFlung && (state.isSolidRender() || state.is(BlockTags.LEAVES))
                    && rnd.nextFloat() < 0.6F) {
                FallingBlockEntity fb = FallingBlockEntity.fall(level, p.immutable(), state);
                fb.dropItem = false;
                if (rnd.nextFloat() < 0.5F) fb.disableDrop();
                Vec3 out = Vec3.atCenterOf(p).subtract(at);
                // A block whose centre coincides with the blast point gets a random horizontal
                // direction with some lift.
                if (out.lengthSqr() < 1.0E-3) out = new Vec3(rnd.nextGaussian(), 0.5, rnd.nextGaussian());
                // Outward speed is 0.6 + 0.12 power plus up to 0.4 at random. The vertical part
                // gains 0.35 and is at least 0.25, so flung blocks always leave upward.
                out = out.normalize().scale(0.6 + power * 0.12 + rnd.nextDouble() * 0.4);
                fb.setDeltaMovement(out.x, Math.max(0.25, out.y + 0.35), out.z);
                fb.needsSync = true;
                flung++;
            }
        }
        Destruction.eraseSphere(level, at, radius);
    }

    // +++ Lapse Blue
    private static void blueCharging(MoveContext ctx) {
        ServerLevel level = ctx.level();
        Vec3 hand = ctx.hand(true);
        float c = ctx.charge();
        int t = ctx.ticks();
        // rings falling into the palm
        if (t % (c < 0.5f ? 6 : 4) == 0) {
            // The ring interval drops from every 6 ticks to every 4 once the charge passes half,
            // and the ring widens from 0.9 to 2.0 with charge.
            LimitlessFx.ringIn(level, hand, null, BLUE_LIGHT, BLUE, 0.9f + c * 1.1f, 9);
        }
        if (t % 3 == 0) {
            // Every third tick, a sphere of 1 to 3 motes with a radius of 2.2 to 3.8 surrounds the
            // hand.
            Fx.sphere(level, LimitlessFx.lightMote(hand, BLUE_LIGHT, 0.05f, 12), hand, 2.2 + c * 1.6, 1 + Math.round(c * 2), 0);
        }
    }

    /**
     * A charge below 0.3 acts at once on one target. Anything higher throws a BlueOrb whose size,
     * reach, damage, terrain ripping and hover time all scale with charge.
     */
    private static void blue(MoveContext ctx) {
        ServerLevel level = ctx.level();
        LivingEntity caster = ctx.caster();
        float c = ctx.charge();
        Vec3 hand = ctx.hand(true);
        // a tap yanks one target in reach and crushes it; a held charge throws an orb
        if (c < 0.3f) {
            // The tap only looks for a target within 18 blocks.
            LivingEntity t = ctx.target(18);
            Sfx.play(level, hand, BLUE_CAST, 0.9f, 1.15f);
            if (t == null) {
                // nothing in reach: a small ring where it would have been
                Vec3 at = ctx.eye().add(ctx.look().scale(8.0));
                LimitlessFx.ringIn(level, at, null, BLUE_LIGHT, BLUE, 1.6f, 8);
                Fx.streaks(level, at, hand, BLUE_LIGHT, 6);
                return;
            }
            Vec3 at = mid(t);
            // The target is pulled toward a point 1.8 blocks in front of the caster's eyes at
            // speed min(2.4, 0.5 + 0.16 d). A target 10 blocks away gets 2.1, and anything past
            // about 11.9 blocks gets the 2.4 cap.
            Vec3 to = ctx.eye().add(ctx.look().scale(1.8)).subtract(at);
            double d = to.length();
            if (d > 1.0E-3) Aim.push(t, to.normalize().scale(Math.min(2.4, 0.5 + d * 0.16)).add(0, 0.3, 0));
            Hits.noFrames(t);
            // The tap passes a fixed 4.6 to ctx.damage, unlike the orb, whose damage values are
            // multiplied by ctx.power().
            ctx.damage(t, 4.6f);
            LimitlessFx.ringIn(level, at, null, WHITE, BLUE, 1.2f + t.getBbWidth(), 7);
            Fx.glow(level, at, BLUE, 0.8f, 8);
            Fx.streaks(level, at, hand, BLUE_LIGHT, 10);
            Sfx.play(level, at, BLUE_IMPLODE, 0.45f, 1.5f);
            Feel.groundKick(level, t.position().add(0, 0.2, 0), BLUE, 0.7f);
            Feel.stagger(t, 8);
            Feel.felt(t, 0.7f);
            Feel.landed(caster, 0.6f);
            // Four ticks later, a release ring shows on the target if it is still alive, at its
            // position at that moment.
            Scheduler.later(4, () -> { if (t.isAlive()) LimitlessFx.ringOut(level, mid(t), null, BLUE_LIGHT, BLUE, 0.2f, 1.0f + t.getBbWidth(), 7); });
        } else {
            // Aims at what the crosshair hits within ORB_REACH. If that point is within one block
            // of the hand, the plain look direction is used instead.
            Vec3 aimAt = ctx.aimPoint(ORB_REACH).subtract(hand);
            Vec3 dir = aimAt.lengthSqr() > 1 ? aimAt.normalize() : ctx.look();
            float size = 0.6f + c * 0.9f;
            float power = ctx.power();
            // At full charge (c = 1): radius 8, rip 1 + round(3) = 4, erase on, and hover 75
            // ticks. At c = 0.5: radius 5.75, rip 1 + round(1.5) = 3, no erase, and hover
            // round(47.5) = 48. Core and implosion damage are 3.45 and 6.9 times power.
            BlueOrb behavior = new BlueOrb(3.5 + 4.5 * c, 3.4499998F * power, 6.8999996F * power,
                    c >= 0.5f ? 1 + Math.round(c * 3) : 0, c >= 0.85f, Math.round(20 + 55 * c));
            TechniqueProjectile p = TechniqueProjectile.spawn(caster, TechniqueProjectile.Visual.ORB, BLUE, size,
                    hand, dir.scale(BLUE_SPEED), ORB_SAFETY_TICKS, behavior);
            p.style(STYLE_BLUE_3D).reach(ORB_REACH);
            Sfx.play(level, hand, BLUE_CAST, 1.1f);
            LimitlessFx.ringIn(level, hand, ctx.look(), BLUE_LIGHT, BLUE, 0.9f, 7);
        }
    }

    // The thrown Blue: it flies until it touches something or hits a block, latches there,
    // hovers for a while pulling everything in, then implodes.
    static final class BlueOrb implements TechniqueProjectile.Behavior {
        /**
         * Full pull reach once latched; while flying, the orb uses half of it.
         */
        private final double radius;
        /**
         * Per-hit damage to anything within 2.2 blocks, every 5 ticks after latching.
         */
        private final float coreDamage;
        /**
         * Dealt once on expiry to everything within 0.6 of the radius.
         */
        private final float implodeDamage;
        /**
         * Debris factor: rip * 2 pieces every 6 ticks after latching, with 0 turning debris off.
         */
        private final int rip;
        /**
         * When set, a 1.6-block eraseSphere runs every 4 ticks after latching.
         */
        private final boolean erase;
        private final int hover;           // ticks it lingers once latched
        /**
         * Set once by latch and not cleared afterwards. It switches the orb from flying behaviour
         * to hovering behaviour.
         */
        private boolean arrived;
        private final ShotHits struck;    // total damage budget for the core hits

        BlueOrb(double radius, float coreDamage, float implodeDamage, int rip, boolean erase, int hover) {
            this.radius = radius;
            this.coreDamage = coreDamage;
            this.implodeDamage = implodeDamage;
            this.rip = rip;
            this.erase = erase;
            this.hover = hover;
            // The budget is six core hits' worth, matching the x6 on the move listing. struck.take
            // hands back the amount to deal, and a result of zero or less skips the hit.
            this.struck = ShotHits.budget(coreDamage * 6.0f);
        }

        // stop at a point and start the hover countdown
        private void latch(TechniqueProjectile p, ServerLevel level, Vec3 at) {
            // Guard so that a later contact, block hit or fuse cannot restart the hover timer.
            if (arrived) return;
            arrived = true;
            // Pins the projectile at the point and sets it to expire after hover ticks. That
            // expiry triggers the implosion in onExpire.
            p.stick(at);
            p.expireIn(hover);
            LimitlessFx.ringIn(level, at, null, WHITE, BLUE, (float) (radius * 0.9), 6);
            Fx.flash(level, at, BLUE_LIGHT, 0.8f, 6);
            LimitlessFx.shafts(level, at, BLUE, (float) (1.5 + radius * 0.3), 12, false);
            Sfx.play(level, at, BLUE_CAST, 0.9f, 0.8f);
            // The ground kick runs only when Feel.groundTop finds ground within its 2-block scan.
            Vec3 ground = Feel.groundTop(level, at, 2);
            if (ground != null) Feel.groundKick(level, ground.add(0, 0.2, 0), BLUE, (float) Math.min(1.5, 0.5 + radius * 0.1));
            Vec3 o = p.origin();
            JJK.devLog("[Blue] landed at {} after {} blocks", at, o == null ? -1L : Math.round(at.distanceTo(o)));
        }

        @Override
        public void onTick(TechniqueProjectile p, ServerLevel level) {
            // While flying, a 0.8-block proximity fuse latches the orb onto the nearest entity its
            // sweep passes, so direct contact is not needed.
            if (!arrived) {
                LivingEntity near = LimitlessTechnique.fuse(level, p, 0.8);
                if (near != null) { latch(p, level, mid(near)); }
            }
            Vec3 c = p.position();
            Entity owner = p.getOwner();
            int t = p.tickCount;
            int trails = 0;
            // half reach and pull while still flying
            double reach = arrived ? radius : radius * 0.5;
            // Before latching, the orb pulls with half the reach and half the strength.
            double pullK = arrived ? 0.6 : 0.3;
            for (LivingEntity e : Aim.around(level, c, reach, owner)) {
                Vec3 pull = c.subtract(mid(e));
                double d = pull.length();
                if (d > 1.0E-3) {
                    // Keeps 40 % of the victim's motion and adds pullK * min(1, 0.2 + 3/(d + 1))
                    // toward the centre. Once latched, a target 2 blocks off gets the full 0.6 and
                    // one 8 blocks off gets about 0.32.
                    Aim.push(e, e.getDeltaMovement().scale(0.4).add(
                            pull.normalize().scale(pullK * Math.min(1.0, 0.2 + 3.0 / (d + 1)))));
                }
                // core hits once latched, within the shot's damage budget
                if (arrived && t % 5 == 0 && d < 2.2 && owner != null) {
                    float dmg = struck.take(e, coreDamage);
                    if (dmg > 0) { Hits.noFrames(e); Aim.technique(owner, e, dmg); }
                }
                // Streak trails are capped at four entities per tick and skip anything within 1.5
                // blocks.
                if (t % 4 == 0 && d > 1.5 && trails++ < 4) {
                    Fx.streaks(level, mid(e), c, BLUE_LIGHT, 3);
                }
            }
            // Items are dragged at half the pull factor: 0.3 blocks per tick when latched, 0.15 in
            // flight.
            LimitlessTechnique.dragItems(level, c, reach, 0.5 * pullK);
            if (arrived) {
                // Every third tick, water is pulled, but only when LimitlessWater.near finds some
                // within 0.6 of the radius.
                if (t % 3 == 0 && LimitlessWater.near(level, c, radius * 0.6)) {
                    LimitlessWater.pull(level, c, Math.min(5, radius * 0.6));
                }
                if (rip > 0 && t % 6 == 0) Destruction.debris(level, c, radius * 0.8, rip * 2, -0.7, 0.8);
                // Loose blocks within 1.3 times the radius are drawn in and crushed inside 1.3
                // blocks of the centre; the returned count is ignored here.
                LimitlessTechnique.dragDebris(level, c, radius * 1.3, 0.45, 1.3);
                if (erase && t % 4 == 0) Destruction.eraseSphere(level, c, 1.6);
            }
            if (t % 3 == 0) LimitlessFx.ringIn(level, c, null, BLUE_LIGHT, BLUE, (float) (reach * 0.85), 10);
            if (t % 2 == 0) Fx.gather(level, c, BLUE_LIGHT, reach * 0.9, 3, 12);
            if (t % 16 == 1) Fx.sound(level, c, SoundEvents.BEACON_AMBIENT, 1.2f, 0.8f);
            // a hard inhale just before the implosion
            if (arrived && t == p.lifetime() - 5) {
                // Runs on the single tick five before the lifetime ends, and only for a latched
                // orb.
                LimitlessFx.ringIn(level, c, null, WHITE, BLUE, (float) (radius * 1.3), 5);
                Fx.gather(level, c, WHITE, radius * 1.2, 12, 5);
                Sfx.play(level, c, BLUE_INHALE, 1.0f);
            }
        }

        @Override
        public boolean onHitEntity(TechniqueProjectile p, ServerLevel level, LivingEntity target) {
            // Direct contact latches at the target's middle, the same point the proximity fuse
            // uses.
            latch(p, level, mid(target));
            return false;
        }

        @Override
        public boolean onHitBlock(TechniqueProjectile p, ServerLevel level, BlockHitResult hit) {
            // latch just in front of the block it hit
            Vec3 v = p.getDeltaMovement();
            // The latch point backs off 0.4 blocks from the hit along the flight direction, so the
            // centre does not sit inside the block. An orb with no motion latches exactly at the
            // hit.
            Vec3 back = v.lengthSqr() > 1.0E-6 ? v.normalize().scale(0.4) : Vec3.ZERO;
            latch(p, level, hit.getLocation().subtract(back));
            return false;
        }

        @Override
        public void onExpire(TechniqueProjectile p, ServerLevel level) {
            Vec3 at = p.position();
            // An orb that never latched deals no damage when it expires.
            if (!arrived) {
                // ran out of range without latching: fade out, no implosion
                LimitlessFx.ringIn(level, at, null, BLUE_LIGHT, BLUE, (float) (radius * 0.4), 6);
                Fx.sparks(level, at, Vec3.ZERO, BLUE_LIGHT, 6, 0.25f, 1.0f);
                Sfx.play(level, at, ORB_FADE, 1.0f);
                Vec3 o = p.origin();
                JJK.devLog("[Blue] faded at cap after {} blocks", o == null ? -1L : Math.round(at.distanceTo(o)));
                return;
            }
            LimitlessFx.ringIn(level, at, null, WHITE, BLUE, (float) (radius * 0.9), 5);
            Fx.flash(level, at, BLUE_LIGHT, (float) (0.8 + radius * 0.18), 8);
            Fx.light(level, at, BLUE, (float) (3 + radius * 1.2), 12);
            LimitlessFx.shafts(level, at, BLUE, (float) (2.0 + radius * 0.6), 16, radius >= 6);
            Sfx.play(level, at, BLUE_IMPLODE, 1.0f + (float) radius * 0.08f);
            // The screen punch reaches three times the orb radius.
            Fx.punchNear(level, at, radius * 3.0, (float) Math.min(0.7, 0.2 + radius * 0.05));
            // Two ticks after the flash, a shockwave and a lingering glow follow.
            Scheduler.later(2, () -> {
                Oomph.shock3d(level, at, UP, BLUE, radius * 0.7, 12);
                Fx.glow(level, at, BLUE, (float) (radius * 0.3), 22);
            });
            Vec3 ground = Feel.groundTop(level, at, 4);
            if (ground != null) {
                Feel.groundKick(level, ground.add(0, 0.2, 0), BLUE,
                        (float) Math.min(2.0, 0.6 + radius * 0.15));
                Feel.settle(level, ground, (float) Math.min(2.0, radius * 0.25), null, 0);
            }
            Entity owner = p.getOwner();
            // Without an owner, the implosion is visual only.
            if (owner == null) return;
            // The implosion covers 0.6 of the radius, 4.8 blocks for a full-charge orb. Every
            // target in it takes implodeDamage, whatever the core-hit budget says.
            for (LivingEntity e : Aim.around(level, at, radius * 0.6, owner)) {
                Hits.noFrames(e);
                Aim.technique(owner, e, implodeDamage);
                Feel.stagger(e, 10);
                Feel.felt(e, 1.0f);
            }
        }
    }

    // +++ Reversal Red
    // the point just in front of the casting hand
    private static Vec3 redTip(MoveContext ctx) {
        // Red, Max Red and both of their charge effects start from this point.
        return ctx.hand(true).add(ctx.look().scale(0.35));
    }

    private static void redCharging(MoveContext ctx) {
        ServerLevel level = ctx.level();
        float c = ctx.charge();
        int t = ctx.ticks();
        Vec3 tip = redTip(ctx);
        // Rings every 5 ticks and sparks every 3 ticks, both growing with charge.
        if (t % 5 == 0) LimitlessFx.ringOut(level, tip, null, RED_LIGHT, RED, 0.08f, 0.5f + c * 0.6f, 8);
        if (t % 3 == 0) Fx.sparks(level, tip, Vec3.ZERO, RED, 1 + Math.round(c * 2), 0.18f + c * 0.12f, 1.0f);
    }

    /**
     * Below 0.4 charge the cast is an instant cone shove. From 0.4 up it fires a RedOrb whose
     * blast, damage, burst radius and fuse all grow with charge.
     */
    private static void red(MoveContext ctx) {
        ServerLevel level = ctx.level();
        LivingEntity caster = ctx.caster();
        ServerPlayer sp = ctx.player();
        Vec3 look = ctx.look();
        Vec3 tip = redTip(ctx);
        float c = ctx.charge();
        // non-player casters with nobody close fire the orb instead of the short shove
        if (c < 0.4f && !ctx.isPlayer() && ctx.target(7) == null) c = 0.4f;
        JJK.devLog("[Red] cast charge {} at {}", c, tip);
        // a light cast is a short forward shove against anything in front within 7 blocks
        if (c < 0.4f) {
            // The shove's effects sit 0.6 blocks past the hand tip.
            Vec3 at = tip.add(look.scale(0.6));
            Fx.flash(level, at, RED_LIGHT, 0.9f, 6);
            LimitlessFx.shafts(level, at, RED, 2.2f, 10, false);
            Oomph.shock3d(level, at, look, RED, 3.2, 10);
            Fx.sparks(level, at, look, RED, 16, 0.90f, 0.35f);
            Fx.cone(level, LimitlessFx.streak(WHITE, RED, 0.12f, 7), at, look, 0.35f, 14, 1.4f);
            Sfx.play(level, at, RED_BLAST, 1.1f);
            Vec3 floor = Feel.groundTop(level, at, 3);
            if (floor != null) {
                Fx.cone(level, ParticleTypes.POOF, floor.add(0, 0.2, 0), look.add(0, 0.25, 0), 0.35f, 8, 0.5f);
                Feel.groundKick(level, floor.add(look.scale(1.2)).add(0, 0.2, 0), RED, 0.7f);
            }
            boolean any = false;
            // The shove searches 7 blocks around the caster's feet, not around the tip.
            for (LivingEntity e : ctx.around(caster.position(), 7)) {
                Vec3 to = e.position().subtract(caster.position());
                // only what is roughly in front
                if (to.lengthSqr() > 1.0E-4 && to.normalize().dot(look) < 0.3) continue;
                // The front test keeps targets whose direction has a dot product of at least 0.3
                // with the look, about 72.5 degrees either side. A target standing exactly on the
                // caster also passes.
                Hits.noFrames(e);
                ctx.damage(e, RED_SHOVE_DMG);
                // A fixed launch of 3.2 along the look and 0.7 up, whatever the distance.
                Aim.push(e, look.scale(3.2).add(0, 0.7, 0));
                Feel.land(null, e, caster.position(), RED, 1.2f, 0.0, 0.0);
                LimitlessFx.ringOut(level, mid(e), look, WHITE, RED, 0.2f, 1.2f + e.getBbWidth(), 8);
                any = true;
            }
            // A hit gives the caster impact feedback and a player a hit-stop; a whiff gives a
            // player only Fx.kick.
            if (any) {
                Feel.landed(caster, 1.2f);
                if (sp != null) Fx.hitStop(sp, 2, 40);
            } else if (sp != null) {
                Fx.kick(sp, 40);
            }
            // recoil
            Aim.addPush(caster, look.scale(-0.35));
            return;
        }
        float power = ctx.power();
        // Blast power is min(8, 2.2 + 2.6c + 1.2(power - 1)). A full charge at power 1 gives 4.8;
        // a 0.4 charge gives 3.24.
        float blast = Math.min(8.0f, 2.2f + 2.6f * c + 1.2f * (power - 1f));
        // Aims out to MAX_RED_REACH. An aim point within one block of the tip falls back to the
        // look direction.
        Vec3 aimAt = ctx.aimPoint(MAX_RED_REACH).subtract(tip);
        Vec3 dir = aimAt.lengthSqr() > 1 ? aimAt.normalize() : look;
        // At c = 1 and power 1, the orb carries damage 26, burst radius 8 and fuse 1.4.
        TechniqueProjectile p = TechniqueProjectile.spawn(caster, TechniqueProjectile.Visual.ORB, RED,
                0.6f + c * 0.8f, tip, dir.scale(RED_SPEED), ORB_SAFETY_TICKS,
                new RedOrb(blast, (RED_DMG_BASE + RED_DMG_CHARGE * c) * power, RED_RADIUS_BASE + RED_RADIUS_CHARGE * c,
                        RED_FUSE_BASE + RED_FUSE_CHARGE * c, c));
        // Unlike BlueOrb, Red sets impactAtContact, and its onHitEntity returns true.
        p.style(STYLE_RED_3D).reach(ORB_REACH).impactAtContact();
        LimitlessFx.ringOut(level, tip, look, WHITE, RED, 0.1f, 0.9f, 7);
        Fx.sparks(level, tip, look, RED, 8, 0.6f, 0.3f);
        Fx.flash(level, tip, RED_LIGHT, 0.6f, 4);
        LimitlessFx.shafts(level, tip, RED, 1.2f + c, 8, false);
        Fx.cone(level, LimitlessFx.streak(WHITE, RED, 0.12f, 6), tip, dir, 0.2f, 10, 1.8f);
        // The attached glow lasts ORB_SAFETY_TICKS, the orb's full lifetime cap.
        Fx.attachGlow(p, 4, Vec3.ZERO, RED, 0.8f + 0.5f * c, ORB_SAFETY_TICKS);
        Sfx.play(level, tip, RED_CAST, 1.0f);
        if (sp != null) {
            Fx.kick(sp, 30);
            if (c >= 0.8f) Fx.speedLines(sp, RED_LIGHT, 0.25f, 5);
        }
        Aim.addPush(caster, look.scale(-0.25));     // recoil kick
    }

    // The Red orb: it shoves things it passes aside, fuses on the nearest target along its
    // sweep, and bursts where it met it.
    static final class RedOrb implements TechniqueProjectile.Behavior {
        /**
         * blast is the power passed to redExplode. damage goes in full to the fused target and
         * falls off for others. radius bounds the secondary hit list, fuse is the proximity
         * radius, and charge adds to the fused target's launch.
         */
        private final float blast;
        private final float damage;
        private final double radius;
        private final double fuse;
        private final float charge;
        @Nullable private LivingEntity struck;   // the target it fused to, if any
        private Vec3 flight = UP;                // last flight direction, for the burst

        RedOrb(float blast, float damage, double radius, double fuse, float charge) {
            this.blast = blast;
            this.damage = damage;
            this.radius = radius;
            this.fuse = fuse;
            this.charge = charge;
        }

        @Override
        public void onTick(TechniqueProjectile p, ServerLevel level) {
            Vec3 c = p.position();
            Vec3 v = p.getDeltaMovement();
            // A nearly stationary orb uses UP as its heading.
            Vec3 dir = v.lengthSqr() > 1.0E-4 ? v.normalize() : UP;
            Entity owner = p.getOwner();
            // shove aside what it has already passed
            for (Entity e : level.getEntities(p, new AABB(c, c).inflate(2.2),
                    x -> x.isAlive() && x != owner && !Aim.isAlly(x, owner) && !(x instanceof TechniqueProjectile))) {
                // Excludes the owner, allies and other technique projectiles. Only entities whose
                // centre lies more than 0.3 blocks behind the orb along its heading are shoved.
                Vec3 off = e.position().add(0, e.getBbHeight() * 0.5, 0).subtract(c);
                if (off.dot(dir) > -0.3) continue;
                // side is the offset with its along-heading part removed, so the shove is
                // perpendicular to the flight. On the axis it falls back to heading × up, or to
                // the x axis when flying straight up or down.
                Vec3 side = off.subtract(dir.scale(off.dot(dir)));
                if (side.lengthSqr() < 1.0E-3) side = dir.cross(UP).lengthSqr() < 1.0E-3
                        ? new Vec3(1, 0, 0) : dir.cross(UP);
                // Adds 0.45 sideways and 0.25 forward to their motion.
                e.setDeltaMovement(e.getDeltaMovement().add(side.normalize().scale(0.45)).add(dir.scale(0.25)));
                e.needsSync = true;
            }
            // Underwater, the orb clears a 1.6-block pocket around itself each tick.
            if (level.getFluidState(BlockPos.containing(c)).is(FluidTags.WATER)) {
                LimitlessWater.repel(level, c, 1.6);
            }
            // Saved every tick so onExpire can throw the fused target along the last heading.
            flight = dir;
            // Fuses on the nearest entity within fuse blocks of this tick's sweep.
            LivingEntity near = LimitlessTechnique.fuse(level, p, fuse);
            if (near != null) {
                struck = near;
                // detonate where it met the target
                Vec3 at = LimitlessTechnique.closestOnSegment(c, c.add(v), LimitlessTechnique.mid(near));
                // The orb is moved onto the sweep point nearest the target before end is called,
                // so the burst happens there.
                p.setPos(at.x, at.y, at.z);
                p.end(level);
            }
        }

        @Override
        public boolean onHitEntity(TechniqueProjectile p, ServerLevel l, LivingEntity target) {
            // Direct contact records the target, so the burst treats it as the fused one.
            struck = target;
            return true;
        }

        @Override
        public void onExpire(TechniqueProjectile p, ServerLevel level) {
            Entity owner = p.getOwner();
            Vec3 at = p.position();
            Vec3 dir = flight;
            Vec3 o = p.origin();
            long travelled = o == null ? -1 : Math.round(at.distanceTo(o));
            // timedOut separates running out of lifetime from an ended burst. A timed-out orb
            // fizzles and deals no damage.
            if (p.timedOut()) {
                // out of range: it fizzles instead of exploding
                LimitlessFx.ringOut(level, at, null, RED_LIGHT, RED, 0.1f, 0.8f, 6);
                Fx.sparks(level, at, dir, RED, 6, 0.3f, 1.0f);
                Sfx.play(level, at, ORB_FADE, 1.0f, 0.9f);
                JJK.devLog("[Red] faded at cap after {} blocks", travelled);
                return;
            }
            LimitlessFx.ringIn(level, at, null, WHITE, RED, (float) (radius * 0.5), 3);
            LimitlessFx.core(level, at, WHITE, 0.6f, 3);
            Oomph.shock3d(level, at, dir, RED, radius * 1.3, 12);
            Fx.sparks(level, at, Vec3.ZERO, RED, 24, 1.1f, 1.0f);
            Scheduler.later(2, () -> Oomph.shock3d(level, at, UP, RED_LIGHT, radius * 1.8, 16));
            // With no owner there is no one to credit the damage to, so only a sound plays.
            if (owner == null) {
                Sfx.play(level, at, RED_BOOM, 1.4f);
                return;
            }
            // The blast runs with orb set to true and no limiter, so everything in its reach takes
            // redExplode damage. The loop below then applies the orb's own damage on top of that.
            redExplode(owner, at, blast, false, null, 0, true);
            Sfx.play(level, at, RED_IMPACT, Math.min(4.0f, 0.8f + blast * 0.3f));
            FarSight.flare(level, at, RED, blast, 30);
            Fx.punchNear(level, at, 14 + blast * 4, Math.min(0.9f, blast / 8.0f));
            // The hit list is everything within radius of the burst. The fused target is added if
            // it is still alive but outside that range.
            List<LivingEntity> hit = new ArrayList<>(Aim.around(level, at, radius, owner));
            if (struck != null && struck.isAlive() && !hit.contains(struck)) hit.add(struck);
            JJK.devLog("[Red] burst at {} struck {} ({} targets, {} blocks out)",
                    at, struck == null ? "nothing" : struck.getType().toShortString(), hit.size(), travelled);
            for (LivingEntity e : hit) {
                Hits.noFrames(e);
                if (e == struck) {
                    // full damage and a hard launch to what it fused on
                    Aim.technique(owner, e, damage);
                    // The fused target is thrown 2.4 + 0.8 charge along the last flight heading
                    // and 0.6 up.
                    Aim.push(e, dir.scale(2.4 + 0.8 * charge).add(0, 0.6, 0));
                } else {
                    // Others take damage * max(0.5, 1 - d/(radius + 2)), with d at least 1. At
                    // radius 8, a target 4 blocks away takes 60 %, and one 5 or more blocks away
                    // gets the 50 % floor.
                    double d = Math.max(1, LimitlessTechnique.mid(e).distanceTo(at));
                    Aim.technique(owner, e, (float) (damage * Math.max(0.5, 1 - d / (radius + 2))));
                    // Knockback is min(4.5, 3.6/√d): 3.6 at d = 1 and 1.8 at d = 4.
                    Aim.knockFrom(e, at, Math.min(4.5, 3.6 / Math.sqrt(d)), 1.0);
                }
                Feel.stagger(e, 10);
                Feel.felt(e, 1.4f);
            }
            // The owner gets a hit-stop only when the orb fused on something.
            if (struck != null && owner instanceof ServerPlayer sp) {
                Fx.hitStop(sp, 2, 45);
            }
            Feel.settle(level, at, (float) Math.min(2.0, blast * 0.3), null, 0);
            // Four ticks later, cracks and a chunk burst follow, but only when Feel.groundTop
            // finds ground within its 3-block scan.
            Vec3 ground = Feel.groundTop(level, at, 3);
            if (ground != null) {
                Scheduler.later(4, () -> {
                    Fx.cracks(level, Fx.dust(RED, 1.0f), ground.add(0, 0.05, 0), radius, 8);
                    Fx.chunkBurst(level, ground, UP, 10, 0.6f);
                });
            }
        }
    }

    // the ring the Infinity shell shows where something touches it, scaled by strength
    static void ripple(ServerLevel level, Vec3 at, Vec3 normal, float strength) {
        // Ring radius is 0.5 + min(0.6, 0.03 strength). Strength 4 gives 0.62, and any strength
        // from 20 up caps at 1.1.
        float r = 0.5f + Math.min(0.6f, strength * 0.03f);
        AnimeHint.scope(5, () -> LimitlessFx.ringOut(level, at, normal, WHITE, INF, 0.05f, r, 10));
        // Two ticks later, a dimmer ring 1.7 times wider follows.
        Scheduler.later(2, () -> AnimeHint.scope(1,
                () -> LimitlessFx.ringOut(level, at, normal, INF, INF_DIM, 0.1f, r * 1.7f, 12)));
        LimitlessFx.glint(level, at, INF, 0.25f, 6);
    }

    /**
     * A fixed modifier id, so addOrUpdateTransientModifier replaces the modifier rather than
     * stacking it, and removeModifier can find it.
     */
    private static final Identifier INFINITY_STEADY = JJK.id("infinity_steady");

    // Hollow Purple charge timeline (ticks): Blue appears, Red appears, the two converge,
    // the effects hush, then they merge; full charge at P_FULL
    public static final int P_BLUE = 6;
    /**
     * purpleCharging and storm also hard-code 46, 32 (78 - 46), 42 (120 - 78), 74 (120 - 46), 6
     * and 26 in their ramps, and the move registers charge(P_MERGE, 120). Moving a phase therefore
     * means updating those literals too.
     */
    public static final int P_RED = 26;
    public static final int P_CONVERGE = 46;
    public static final int P_HUSH = 70;
    public static final int P_MERGE = 78;
    /**
     * Equal to the 120 passed as the move's charge length; from this tick on, the grow ramp stays
     * at 1.
     */
    public static final int P_FULL = 120;
    /**
     * Ticks between release and firing, during which a player can still re-aim.
     */
    private static final int PURPLE_DELAY = 6;
    /**
     * Distance from the eyes at which the Singularity sits and follows the crosshair.
     */
    static final double MAX_BLUE_REACH = 14.0;
    /**
     * Static, so every Max Red cast overwrites it, whoever the caster is.
     */
    @Nullable public static Vec3 lastMaxRedEnd;    // where the last Max Red line ended

    // add/remove the full knockback resistance Infinity gives
    private static void steady(LivingEntity user, boolean on) {
        // Adds +1.0 to both knockback resistance and explosion knockback resistance. An entity
        // that lacks either attribute is skipped for it.
        for (Holder<Attribute> attr : List.of(Attributes.KNOCKBACK_RESISTANCE,
                Attributes.EXPLOSION_KNOCKBACK_RESISTANCE)) {
            AttributeInstance inst = user.getAttribute(attr);
            if (inst == null) continue;
            if (on) {
                // The modifier is transient, so it is not saved with the entity; infinityTick
                // reapplies it every 20 ticks while the shell is up.
                inst.addOrUpdateTransientModifier(new AttributeModifier(INFINITY_STEADY,
                        1.0, AttributeModifier.Operation.ADD_VALUE));
            } else {
                inst.removeModifier(INFINITY_STEADY);
            }
        }
    }

    // the share of a blow Infinity stops: full from FULL_INFINITY, otherwise 35 % rising with level
    static float infinityCut(SorcererData d) {
        // From GRADE_1 on, the cut is total.
        if (d.grade().atLeast(FULL_INFINITY)) return 1.0f;
        // Below that grade the cut ramps from 0.35 at notch 1 to 0.85 at notch
        // FULL_INFINITY.minLevel - 1, clamped at both ends. If minLevel were 10, notch 5 would
        // give t = 0.5 and a cut of 0.6.
        float t = Math.max(0f, Math.min(1f, (d.notch() - 1) / (float) (FULL_INFINITY.minLevel - 2)));
        return 0.35f + 0.5f * t;
    }

    public static boolean infinityUp(LivingEntity user, SorcererData d) {
        // The shell is up when the holder has limitless, is not heavenly, and InfinityShield does
        // not report it down.
        return d.hasTechnique("limitless") && !d.heavenly() && !InfinityShield.isDown(user);
    }

    private static void infinityTick(LivingEntity user, SorcererData d) {
        // Only runs on the server; client ticks return at once.
        if (!(user.level() instanceof ServerLevel level)) return;
        int t = user.tickCount;
        // InfinityShield.tick runs every tick, even when the shell is down, and its result decides
        // whether the rest of this method applies.
        boolean up = InfinityShield.tick(user, d, level);
        // publish the shell's state: reforming after a shatter, lapsed for lack of energy, or holding
        if (InfinityShield.isShattered(user)) d.setInfinity(InfinityShield.reformProgress(user), 1);
        else if (InfinityShield.isLowCe(user)) d.setInfinity(0f, 2);
        else d.setInfinity(InfinityShield.fraction(user, d), 0);
        // When the shell is down, the knockback modifiers come off at the next 20-tick boundary
        // rather than at once, and the quality-of-life tick still runs.
        if (!up) {
            if (t % 20 == 0) steady(user, false);
            LimitlessQol.tick(user, d, level);
            return;
        }
        // The modifiers are reapplied every 20 ticks, so they can lag the shell's state by up to
        // 19 ticks.
        if (t % 20 == 0) steady(user, true);
        // Burning is cleared on every tick the shell is up.
        if (user.isOnFire()) user.clearFire();
        // Renewed every tick while the shell is up, with the radius InfinityHold.radius gives for
        // this data.
        InfinityHold.mark(user, InfinityHold.radius(d));
        // nothing stays stuck in the body
        if (user.getArrowCount() > 0) user.setArrowCount(0);
        if (user.getStingerCount() > 0) user.setStingerCount(0);
        LimitlessQol.tick(user, d, level);
    }

    // damage sources that have to cross space to reach the user (falls never count)
    private static boolean reachesThroughSpace(DamageSource source) {
        // Falls are excluded first, even when an entity caused them, so a fall never counts as
        // reaching across space.
        if (source.is(DamageTypeTags.IS_FALL)) return false;
        // Anything with a causing or direct entity counts, as do explosions, projectiles, fire,
        // lightning, freezing, soul damage and the listed contact blocks. Other sourceless damage,
        // such as drowning or starvation, does not count and passes untouched.
        return source.is(DamageTypes.CACTUS)
                || source.is(DamageTypes.SWEET_BERRY_BUSH)
                || source.is(DamageTypes.HOT_FLOOR)      // magma blocks
                || source.is(DamageTypes.STALAGMITE)
                || source.getEntity() != null
                || source.getDirectEntity() != null
                || source.is(DamageTypeTags.IS_EXPLOSION)
                || source.is(DamageTypeTags.IS_PROJECTILE)
                || source.is(DamageTypeTags.IS_FIRE)
                || source.is(DamageTypeTags.IS_LIGHTNING)
                || source.is(DamageTypeTags.IS_FREEZING)
                || source.is(ModDamage.SOUL);
    }

    // sourceless environmental damage: fire, cold, lightning, magma, cactus, berry bushes, stalagmites
    static boolean environmental(DamageSource source) {
        // A source with any entity attached is not environmental, even when it carries the fire
        // tag.
        if (source.getEntity() != null || source.getDirectEntity() != null) return false;
        return source.is(DamageTypeTags.IS_FIRE)
                || source.is(DamageTypeTags.IS_FREEZING)
                || source.is(DamageTypeTags.IS_LIGHTNING)
                || source.is(DamageTypes.HOT_FLOOR)
                || source.is(DamageTypes.CACTUS)
                || source.is(DamageTypes.SWEET_BERRY_BUSH)
                || source.is(DamageTypes.STALAGMITE);
    }

    // the user deals no damage while held in their own Unlimited Void
    @Override
    public float modifyOutgoingDamage(LivingEntity user, SorcererData data, LivingEntity target,
                                      DamageSource source, float amount) {
        // Outgoing damage is zero while the user is held in their own Unlimited Void.
        return UnlimitedVoid.ownerHeld(user) ? 0 : amount;
    }

    @Override
    public float modifyIncomingDamage(LivingEntity user, SorcererData data, DamageSource source, float amount) {
        // nothing lands while Hollow Purple is being built
        if (amount > 0 && buildingPurple(data) && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            // Purple-charge immunity is checked first, before any shell state, and lets only
            // BYPASSES_INVULNERABILITY damage through. The ripple shows on at most one tick in
            // four, keyed on the user's tick count.
            if (user.level() instanceof ServerLevel l && user.tickCount % 4 == 0) {
                Entity from = source.getDirectEntity() != null ? source.getDirectEntity() : source.getEntity();
                Vec3 c0 = mid(user);
                // The ripple's normal points from the source toward the user, or along the look
                // when the source has no entity. The ripple sits 0.9 blocks out on the source
                // side.
                Vec3 n0 = from != null ? c0.subtract(mid(from)) : user.getLookAngle();
                if (n0.lengthSqr() > 1.0E-4) {
                    ripple(l, c0.subtract(n0.normalize().scale(0.9)), n0.normalize(), 4.0f);
                }
            }
            Passive.trace(user, String.format("hollow purple charge: untouchable (%s %.1f)", source.getMsgId(), amount));
            return 0;
        }
        // Blows that InfinityShield.braced claims are stopped in full. If the shell is up, their
        // cut share still wears it, at a hit point 0.9 above the body centre with a downward
        // normal.
        if (amount > 0 && InfinityShield.braced(user, source)) {
            if (infinityUp(user, data) && user.level() instanceof ServerLevel bl) {
                Vec3 c0 = mid(user);
                InfinityShield.absorbHit(user, data, source, amount * infinityCut(data),
                        c0.add(0, 0.9, 0), new Vec3(0, -1, 0));
            }
            Passive.trace(user, String.format("infinity: braced burst %s %.1f stopped", source.getMsgId(), amount));
            return 0;
        }
        // From here on, damage passes unchanged unless the shell is up.
        if (amount <= 0 || !infinityUp(user, data)) return amount;
        // A source that InfinityHold.friendly accepts passes in full.
        if (InfinityHold.friendly(source.getEntity(), user)) return amount;
        boolean soul = source.is(ModDamage.SOUL);
        // sources that pass straight through
        if (ModDamage.bypassesInfinity(source) && !soul && !DomainManager.isSureHit(source, user)
                && !CanonBalance.cutBlocked(source, user)
                || CursedWeapons.piercesInfinity(source)
                || CanonBalance.cutsInfinity(source.getEntity(), user)
                || NewShadow.reflex
                || JacobsLadderTechnique.piercing) {
            // The && group binds first: bypassesInfinity lets damage through only when it is not
            // soul, not a domain sure-hit on this user and not blocked by CanonBalance. Cursed
            // weapons that pierce, CanonBalance cuts, and the NewShadow.reflex and
            // JacobsLadderTechnique.piercing static flags each let it through on their own.
            return amount;
        }
        // A sure-hit skips the space and environment tests below and wears the shell 2.5 times
        // harder.
        boolean sure = DomainManager.sureHit(source.getEntity(), user);
        // falls are cushioned completely
        if (source.is(DamageTypeTags.IS_FALL)) {
            // Falls are cushioned completely, ahead of the sure-hit and shell checks and at no
            // shell cost. The ring grows by 0.08 per point of fall damage, up to 1.2 extra.
            if (user.level() instanceof ServerLevel fl) {
                LimitlessFx.ringOut(fl, user.position().add(0, 0.05, 0), UP, WHITE, INF, 0.2f,
                        0.9f + Math.min(1.2f, amount * 0.08f), 12);
                Fx.spawn(fl, ParticleTypes.CLOUD, user.position().add(0, 0.1, 0),
                        4 + Math.min(8, (int) amount / 2), 0.35, 0.01);
            }
            Passive.trace(user, String.format("infinity cushions a fall of %.1f", amount));
            return 0;
        }
        // Without a sure-hit, damage that does not cross space passes in full.
        if (!sure && !reachesThroughSpace(source)) return amount;
        float cut = infinityCut(data);
        // Assumes a server-side user; the level is cast without a check.
        ServerLevel level = (ServerLevel) user.level();
        // environmental damage is cut without wearing the shell
        if (!sure && environmental(source)) {
            // Environmental damage is cut by the same share but returns before absorbHit, so fire
            // or cactus contact does not wear the shell. A ground ring shows every 10 ticks.
            if (user.tickCount % 10 == 0) {
                Vec3 at = user.position().add(0, 0.1, 0);
                LimitlessFx.ringOut(level, at, UP, WHITE, INF, 0.1f, 0.6f + user.getBbWidth() * 0.5f, 8);
            }
            Passive.trace(user, String.format("infinity stops %s (%.1f) - free", source.getMsgId(), amount));
            return amount * (1.0f - cut);
        }
        // a melee attacker held still by Infinity can't reach at all
        Entity attackerE = source.getEntity();
        // A melee or soul hit whose attacker is also the direct entity, and which this user's hold
        // currently freezes, is fully blocked without calling absorbHit.
        if (attackerE != null && source.getDirectEntity() == attackerE
                && (Aim.isMelee(source) || source.is(ModDamage.SOUL)) && InfinityHold.isFrozenBy(attackerE, user)) {
            Vec3 c0 = mid(user);
            Vec3 n0 = c0.subtract(mid(attackerE));
            if (n0.lengthSqr() > 1.0E-4) {
                ripple(level, c0.subtract(n0.normalize().scale(0.9)), n0.normalize(), 3.0f);
            }
            Passive.trace(user, String.format("infinity: held %s can't reach (%.1f blocked, free)",
                    attackerE.getType().toShortString(), amount));
            return 0;
        }
        Entity direct = source.getDirectEntity();
        Vec3 c = mid(user);
        // The hit direction comes from the direct entity, such as an arrow, rather than its
        // shooter. Without one, the blow is treated as coming from straight ahead of the user.
        Vec3 from = direct != null ? mid(direct) : c.add(user.getLookAngle());
        Vec3 toward = c.subtract(from);
        if (toward.lengthSqr() < 1.0E-4) toward = user.getLookAngle();
        Vec3 n = toward.normalize();
        // The hit point is 0.9 blocks from the body centre, toward the source.
        Vec3 hitPoint = c.subtract(n.scale(0.9));
        // sure-hits wear the shell harder
        float wear = sure ? 2.5f : 1.0f;
        // absorbHit receives the cut share, multiplied by 2.5 for a sure-hit; an 8-damage sure-hit
        // at full cut wears the shell by 20. A positive return means the shell gave way for part
        // of the blow.
        float through = InfinityShield.absorbHit(user, data, source, amount * cut * wear, hitPoint, n);
        if (through > 0) {
            // A through value of 1 or more lets the whole blow in. Otherwise the uncut share
            // passes, plus the passed part of the cut share: at cut 0.85, amount 10 and through
            // 0.5, that is 1.5 + 4.25 = 5.75.
            return through >= 1.0f ? amount : amount * (1.0f - cut) + amount * cut * through;
        }
        // Strain rises as the shell's remaining fraction falls, lowering the stop sound's pitch by
        // up to 0.3.
        float strain = 1.0f - InfinityShield.fraction(user, data);
        Sfx.play(level, hitPoint, INF_STOP, 0.5f + 0.3f * cut,
                0.95f + user.getRandom().nextFloat() * 0.15f - strain * 0.3f);
        Passive.trace(user, String.format("infinity blocks %.0f%% of %.1f", cut * 100.0f, amount));
        // a close attacker is slowed by the stop
        if (source.getEntity() instanceof LivingEntity attacker
                && attacker != user && attacker.distanceTo(user) < 4.0f) {
            // Only an attacker within 4 blocks is slowed, for round(4 + 8 cut) ticks at amplifier
            // round(1 + 4 cut). A full cut gives 12 ticks at amplifier 5; a 0.35 cut gives 7 ticks
            // at amplifier 2.
            attacker.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, Math.round(4.0f + 8.0f * cut),
                    Math.round(1.0f + 4.0f * cut), false, false, false));
            if (cut >= 1.0f) Aim.push(attacker, Vec3.ZERO);
            // A player attacker gets a hit-stop only when the cut is full.
            if (attacker instanceof ServerPlayer asp && cut >= 1.0f) Fx.hitStop(asp, 3, 25);
        }
        // When the shell holds, only the uncut share lands, which is 0 from GRADE_1 on.
        return amount * (1.0f - cut);
    }

    @Override
    public boolean stopProjectile(LivingEntity user, SorcererData data, Projectile projectile) {
        // While the shell is up, only projectiles owned by someone else are offered to
        // InfinityHold.capture, and its answer becomes the stop decision.
        if (infinityUp(user, data) && projectile.getOwner() != user) {
            return InfinityHold.capture(user, data, projectile, projectile.position(), true);
        }
        return false;
    }

    @Override
    public void onLost(LivingEntity user, SorcererData data) {
        // Removes the knockback modifiers directly rather than waiting for infinityTick's 20-tick
        // check, and clears the shield's state.
        steady(user, false);
        InfinityShield.clear(user);
    }

    // +++ Blink / Rush
    // where a blink along dir would arrive, nudged up out of blocks; null if there's no room
    @Nullable
    private static Vec3 blinkSpot(LivingEntity caster, Vec3 dir, double range) {
        ServerLevel level = (ServerLevel) caster.level();
        Vec3 eye = caster.getEyePosition();
        // Clips against block colliders from the eyes, ignoring fluids.
        BlockHitResult hit = level.clip(new ClipContext(eye, eye.add(dir.scale(range)), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        // On a block hit, the arrival point backs off 0.8 blocks toward the caster so it sits
        // outside the block.
        Vec3 dest = hit.getType() == HitResult.Type.MISS ? hit.getLocation()
                : hit.getLocation().subtract(dir.scale(0.8));
        // Lowers the eye-level point by 0.6 of the eye height to get the position the caster is
        // moved to; for an eye height of 1.62 that is about 0.97 blocks.
        dest = dest.subtract(0, caster.getEyeHeight() * 0.6, 0);
        Vec3 from = caster.position();
        // Tries up to 8 half-block raises, 4 blocks in all, until the caster's box fits. If it
        // still collides, null is returned.
        for (int i = 0; i < 8 && !level.noCollision(caster, caster.getBoundingBox().move(dest.subtract(from))); i++) {
            dest = dest.add(0, 0.5, 0);
        }
        return level.noCollision(caster, caster.getBoundingBox().move(dest.subtract(from))) ? dest : null;
    }

    private static void blinkFx(ServerLevel level, Vec3 from, Vec3 to, @Nullable ServerPlayer sp) {
        Vec3 a = from.add(0, 1, 0);
        Vec3 b = to.add(0, 1, 0);
        LimitlessFx.ringIn(level, a, null, BLUE_LIGHT, BLUE, 1.1f, 6);
        Fx.glow(level, a, BLUE, 0.6f, 6);
        Fx.streaks(level, a, b, BLUE_LIGHT, 8);
        LimitlessFx.ringOut(level, b, null, WHITE, BLUE_LIGHT, 0.2f, 1.3f, 8);
        LimitlessFx.ringOut(level, to.add(0, 0.05, 0), UP, BLUE_LIGHT, BLUE, 0.2f, 1.4f, 10);
        Sfx.play(level, to, BLINK, 0.9f);
        if (sp != null) {
            Fx.speedLines(sp, 0xDDEBFF, 0.3f, 6);
        }
    }

    private static void blink(MoveContext ctx) {
        LivingEntity caster = ctx.caster();
        // Range is 20 blocks at power 1, plus 6 per extra point of power.
        double range = 20.0f + 6.0f * (ctx.power() - 1.0f);
        // non-player casters blink up to their target
        LivingEntity target = ctx.isPlayer() ? null : ctx.target(range);
        if (target != null) {
            // A non-player stops 1.8 blocks short of its target, with no less than 2 blocks of
            // travel, though it still blinks along its look rather than straight at the target.
            range = Math.max(2.0, caster.distanceTo(target) - 1.8);
        }
        Vec3 dest = blinkSpot(caster, ctx.look(), range);
        if (dest == null) {
            ctx.actionBar("No room to arrive", 11559008);
            return;
        }
        Vec3 from = caster.position();
        // from is captured before the teleport, so the effects and the first ground kick mark the
        // departure point.
        ctx.teleport(dest);
        blinkFx(ctx.level(), from, dest, ctx.player());
        Feel.groundKick(ctx.level(), from.add(0, 0.2, 0), BLUE_LIGHT, 0.6f);
        // One tick later, a smaller ground kick marks the arrival point.
        Scheduler.later(1, () -> Feel.groundKick(ctx.level(), dest.add(0, 0.2, 0), BLUE, 0.4f));
        if (ctx.player() != null) {
            Fx.kick(ctx.player(), 15);
        }
    }

    private static void rush(MoveContext ctx) {
        LivingEntity caster = ctx.caster();
        ServerLevel level = ctx.level();
        ServerPlayer sp = ctx.player();
        // Needs a target within 22 blocks, matching needsTarget(22) on the move.
        LivingEntity target = ctx.target(22.0);
        if (target == null) {
            ctx.actionBar("No target", 11559008);
            return;
        }
        Vec3 dir = target.position().subtract(caster.position());
        // The direction is flattened to the horizontal; for a target straight above or below, the
        // look is used instead.
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        if (flat.lengthSqr() < 1.0E-4) flat = caster.getLookAngle();
        flat = flat.normalize();
        Vec3 from = caster.position();
        // arrive just in front of the target if there's room
        Vec3 dest = target.position().subtract(flat.scale(1.6 + target.getBbWidth() * 0.5));
        // Teleports only if the caster fits there. Otherwise the hits still run from where the
        // caster stands, and each is skipped if the two are more than 8 blocks apart.
        if (level.noCollision(caster, caster.getBoundingBox().move(dest.subtract(from)))) {
            ctx.teleport(dest);
            blinkFx(level, from, dest, sp);
        }
        // flat is reassigned above, so it is copied into push for the lambdas to capture.
        Vec3 push = flat;
        // The Red charge cue plays at tick 8, between the second pull and the finisher at tick 10.
        Scheduler.later(8, () -> {
            if (caster.isAlive() && target.isAlive()) {
                Vec3 tip = Aim.hand(caster, true).add(push.scale(0.3));
                LimitlessFx.glint(level, tip, RED, 0.6f, 6);
                LimitlessFx.ringIn(level, tip, null, RED_LIGHT, RED, 0.8f, 5);
            }
        });
        // two Blue pulls, then a Red launch
        for (int i = 0; i < 3; i++) {
            int hit = i;
            // Hits land at ticks 2, 6 and 10, and each rechecks that both are alive and within 8
            // blocks of each other.
            Scheduler.later(2 + i * 4, () -> {
                if (!caster.isAlive() || !target.isAlive() || caster.distanceTo(target) > 8.0f) return;
                Vec3 at = mid(target);
                Hits.noFrames(target);
                if (hit < 2) {
                    // Pulls toward a point 1.4 blocks in front of the caster, using 30 % of the
                    // horizontal offset and a small lift.
                    Vec3 pull = caster.position().add(push.scale(1.4)).subtract(target.position());
                    Aim.push(target, new Vec3(pull.x * 0.3, 0.05, pull.z * 0.3));
                    ctx.damage(target, 6.8999996F);
                    LimitlessFx.ringIn(level, at, null, BLUE_LIGHT, BLUE, 1.2f, 6);
                    Fx.impact(level, at, push, BLUE, 0.7f);
                    Fx.sound(level, at, SoundEvents.PLAYER_ATTACK_STRONG, 0.9f, 0.9f + hit * 0.15f);
                    Feel.land(caster, target, caster.position(), BLUE, 0.6f + hit * 0.2f, 0.0, 0.0);
                } else {
                    // The finisher deals the +14 of the move listing and launches the target 3
                    // along the rush direction.
                    ctx.damage(target, 14.0f);
                    Aim.push(target, push.scale(3.0).add(0, 0.7, 0));
                    Fx.impact(level, at, push, RED, 1.8f);
                    LimitlessFx.shafts(level, at, RED, 3.0f, 12, false);
                    Oomph.shock3d(level, at, push, RED_LIGHT, 3.5, 12);
                    Fx.sparks(level, at, push, RED, 18, 1.2f, 0.3f);
                    Sfx.play(level, at, RED_BLAST, 1.2f);
                    Feel.land(caster, target, caster.position(), RED, 1.8f, 0.0, 0.0);
                    Feel.settle(level, at, 1.0f, null, 0);
                    Scheduler.later(4, () -> {
                        if (target.isAlive()) Fx.streaks(level, at, mid(target), RED_LIGHT, 8);
                    });
                }
            });
        }
    }

    // +++ Hollow Purple
    public static boolean sixEyes(LivingEntity c) {
        // Reads the attachment without creating it, so an entity with no sorcerer data counts as
        // lacking the Six Eyes.
        SorcererData d = c.getExistingDataOrNull(ModAttachments.SORCERER);
        return d != null && d.hasTechnique("six_eyes");
    }

    public static boolean eyesLocked(SorcererData d, MoveRef ref) {
        // True only for the limitless purple move when the Six Eyes are missing.
        return "limitless".equals(ref.tech()) && "purple".equals(ref.move()) && !d.hasTechnique("six_eyes");
    }

    public static boolean buildingPurple(@Nullable SorcererData d) {
        // Matches the charging key, so it is true for the whole Hollow Purple charge and drives
        // the immunity in modifyIncomingDamage.
        return d != null && "limitless/purple".equals(d.charging());
    }

    // where the mass forms in front of the caster
    private static Vec3 purpleFront(Vec3 eye, Vec3 look) {
        // 1.8 blocks along the look and 0.2 below eye level. The charge effects and the release
        // flash both centre here.
        return eye.add(look.scale(1.8)).add(0, -0.2, 0);
    }

    /**
     * Driven only by the charge tick t compared against the P_ constants, so it expects a call on
     * each successive charging tick.
     */
    private static void purpleCharging(MoveContext ctx) {
        ServerLevel level = ctx.level();
        LivingEntity caster = ctx.caster();
        ServerPlayer sp = ctx.player();
        int t = ctx.ticks();
        Vec3 left = ctx.hand(false);
        Vec3 right = ctx.hand(true);
        Vec3 look = ctx.look();
        Vec3 front = purpleFront(ctx.eye(), look);
        Vec3 feet = caster.position().add(0, 0.05, 0);
        RandomSource r = level.getRandom();
        // An opening ring at the feet on the first tick.
        if (t == 1) {
            LimitlessFx.ringOut(level, feet, UP, PURPLE, 2755146, 0.5f, 3.0f, 30);
        }
        if (t == P_BLUE) {
            ctx.actionBar("Cursed Technique Lapse: Blue", BLUE_LIGHT);
        }
        if (t == P_RED) {
            ctx.actionBar("Cursed Technique Reversal: Red", 16744576);
        }
        // From convergence on, storm runs every tick, through the hush and past the merge.
        if (t >= P_CONVERGE) {
            storm(ctx, level, caster, front, feet, t, r);
        }
        if (t < P_MERGE) {
            // Blue in the left hand, Red in the right, drawn together toward the front
            float merge = Math.max(0f, Math.min(1f, (t - 46) / 32.0f));
            // e is the smoothstep of merge, which runs 0 to 1 over ticks 46 to 78, with e = 3m² -
            // 2m³. At t = 62 both are 0.5, and the orbs start and finish their travel slowly.
            float e = merge * merge * (3.0f - 2.0f * merge);
            double spin = t * 0.5;
            // The swirl amplitude 0.5 sin(πe) is zero before convergence and at the merge, so the
            // orbs start at the hands and end exactly at front. Blue adds the swirl and Red
            // subtracts it, so they circle opposite each other.
            Vec3 swirl = new Vec3(Math.cos(spin), Math.sin(spin) * 0.4, Math.sin(spin))
                    .scale(0.5 * Math.sin(Math.PI * e));
            Vec3 bluePos = left.add(look.scale(0.3)).lerp(front, e).add(swirl);
            Vec3 redPos = right.add(look.scale(0.3)).lerp(front, e).subtract(swirl);
            // Hush covers ticks 70 to 77. It silences the rings, sparks, motes, lightning and foot
            // rings.
            boolean hush = t >= P_HUSH;
            if (t >= P_BLUE && t % 2 == 0) {
                // Blue grows over 14 ticks from P_BLUE, reaching full size at tick 20.
                float g = Math.min(1f, (t - 6) / 14.0f);
                LimitlessFx.core(level, bluePos, BLUE, 0.1f + 0.1f * g, 3);
                LimitlessFx.halo(level, bluePos, BLUE, 0.3f + 0.25f * g, 3);
                if (!hush && t % 4 == 0) {
                    LimitlessFx.ringIn(level, bluePos, null, BLUE_LIGHT, BLUE, 0.7f, 7);
                }
            }
            if (t == P_BLUE) {
                Sfx.play(level, left, PURPLE_BLUE, 1.0f);
                Fx.flash(level, bluePos, BLUE_LIGHT, 0.5f, 6);
                LimitlessFx.shafts(level, bluePos, BLUE, 2.6f, 18, false);
            }
            if (t >= P_RED && t % 2 == 0) {
                // Red grows over 12 ticks from P_RED, reaching full size at tick 38.
                float g = Math.min(1f, (t - 26) / 12.0f);
                LimitlessFx.core(level, redPos, RED, 0.1f + 0.1f * g, 3);
                LimitlessFx.halo(level, redPos, RED, 0.3f + 0.25f * g, 3);
                if (!hush && t % 4 == 2) {
                    LimitlessFx.ringOut(level, redPos, null, RED_LIGHT, RED, 0.1f, 0.6f, 6);
                }
            }
            if (t == P_RED) {
                Sfx.play(level, right, PURPLE_RED, 1.0f);
                Fx.flash(level, redPos, RED_LIGHT, 0.5f, 6);
                LimitlessFx.shafts(level, redPos, RED, 2.6f, 18, false);
            }
            if (!hush) {
                if (t >= P_RED && t % 3 == 0) {
                    Fx.sparks(level, redPos, Vec3.ZERO, RED, 1, 0.15f, 1.0f);
                }
                if (t >= P_BLUE && t % 3 == 1) {
                    Fx.sphere(level, LimitlessFx.lightMote(bluePos, BLUE_LIGHT, 0.04f, 9), bluePos, 1.2, 2, 0);
                }
                if (merge > 0 && t % 3 == 0) {
                    Fx.lightning(level, bluePos, redPos, PURPLE_LIGHT, 0.2f, false);
                }
                if (merge > 0 && t % 4 == 0) {
                    Fx.gather(level, front, PURPLE_LIGHT, 3.2, 5, 10);
                }
                if (t % 10 == 0) {
                    LimitlessFx.ringOut(level, feet, UP, PURPLE, 1705520, 0.8f, 2.4f, 16);
                }
            }
            if (t == P_HUSH) {
                // At the hush the charge is quieted for 8 ticks, the gap from P_HUSH to P_MERGE.
                Casting.quietCharge(caster, 8);
            }
            // Before the merge, nothing below this point runs.
            return;
        }
        // A one-shot burst on the merge tick.
        if (t == P_MERGE) {
            ctx.actionBar("Hollow Purple", 14267391);
            Sfx.play(level, front, PURPLE_MERGE, 2.0f);
            Fx.flash(level, front, PURPLE_LIGHT, 1.4f, 10);
            LimitlessFx.ringOut(level, front, look, WHITE, PURPLE, 0.2f, 2.8f, 12);
            Fx.sparks(level, front, Vec3.ZERO, PURPLE_LIGHT, 16, 0.5f, 1.0f);
            Fx.shakeNear(level, front, 24.0, 8);
            LimitlessFx.shafts(level, front, PURPLE, 8.0f, 32, true);
            Scheduler.later(2, () -> LimitlessFx.shafts(level, front, WHITE, 4.5f, 16, false));
            Fx.shockwave(level, feet, UP, PURPLE, 10.0, 20);
            Fx.dustWave(level, feet, 10.0, 22);
            ctx.rumble(70, 10);
            if (sp != null) {
                Fx.kick(sp, 35);
                Fx.chroma(sp, 8, 40);
            }
        }
        // the merged mass pulses and grows until full charge
        float pulse = 1.0f + 0.12f * (float) Math.sin(t * 0.7);
        // grow reaches 1 at tick 120 (78 + 42), and pulse varies the size by ±12 %.
        float grow = Math.min(1f, (t - 78) / 42.0f);
        if (t % 2 == 0) {
            LimitlessFx.core(level, front, PURPLE_LIGHT, 0.3f * pulse, 3);
            LimitlessFx.halo(level, front, PURPLE, (0.8f + grow * 0.6f) * pulse, 3);
        }
        if (t % 4 == 0) {
            LimitlessFx.ringIn(level, front, null, PURPLE_LIGHT, PURPLE, 1.6f + grow, 8);
        }
        if (t % 3 == 0) {
            Fx.sphere(level, LimitlessFx.voidMote(front, 0.07f, 10), front, 1.5 + grow, 3, 0);
        }
        if (t % 8 == 0) {
            Fx.lightning(level, front, front.add(rand(r, 1.4)), t % 16 == 0 ? WHITE : PURPLE_LIGHT, 0.3f, false);
        }
        if (t % 10 == 0) {
            Fx.sound(level, front, SoundEvents.PORTAL_AMBIENT, 1.2f, 0.5f + grow * 0.4f);
        }
        if (t % 14 == 0) {
            LimitlessFx.shafts(level, front, PURPLE, 3.0f + grow * 4.0f, 12, false);
        }
        // Everything ctx.around finds within 10 blocks of the mass gets 5 ticks of Slowness IV,
        // renewed each tick while the charge lasts.
        for (LivingEntity e : ctx.around(front, 10.0)) {
            e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 5, 3, false, false));
        }
    }

    // lift surface blocks in a ring around the caster
    private static void ringDebris(ServerLevel level, LivingEntity caster, double outer, int n, RandomSource r) {
        // Each of n attempts picks a random angle and a distance from 4.5 to outer (at least 0.5
        // wide), then looks for the surface within 8 blocks of a point 3 above the caster. Failed
        // attempts are skipped, so fewer than n blocks may rise.
        for (int i = 0; i < n; i++) {
            double a = r.nextDouble() * Math.PI * 2.0;
            double d = 4.5 + r.nextDouble() * Math.max(0.5, outer - 4.5);
            BlockPos top = Destruction.surface(level,
                    BlockPos.containing(caster.getX() + Math.cos(a) * d, caster.getY() + 3.0,
                            caster.getZ() + Math.sin(a) * d), 8);
            if (top == null || !Aim.erasable(level, top)
                    || VeilManager.walled(level, caster.position(), Vec3.atCenterOf(top))) continue;
            BlockState state = level.getBlockState(top);
            // Only solid-render blocks and leaves are lifted.
            if (!state.isSolidRender() && !state.is(BlockTags.LEAVES)) continue;
            FallingBlockEntity fb = FallingBlockEntity.fall(level, top, state);
            fb.dropItem = false;
            if (r.nextFloat() < 0.5F) fb.disableDrop();
            // Launched straight up at 0.35 to 0.6; orbitDebris takes over from there.
            fb.setDeltaMovement(0, 0.35 + r.nextDouble() * 0.25, 0);
            fb.needsSync = true;
            // The debris effect shows only when the first attempt succeeds.
            if (i == 0) {
                Fx.debris(level, Vec3.atCenterOf(top).add(0, 0.6, 0), UP, 0, 6, 0.4f);
            }
        }
    }

    // keep lifted blocks circling the caster at a rising height
    private static void orbitDebris(ServerLevel level, LivingEntity caster, float build) {
        // Steers every falling block within 12 of the caster's box, not only those ringDebris
        // lifted.
        for (FallingBlockEntity fb : level.getEntitiesOfClass(FallingBlockEntity.class,
                caster.getBoundingBox().inflate(12.0))) {
            double dx = fb.getX() - caster.getX();
            double dz = fb.getZ() - caster.getZ();
            double d = Math.sqrt(dx * dx + dz * dz);
            if (d < 1.0E-3) continue;
            // The radial term keeps blocks between 4.5 and 9 blocks out. At d = 3 it pushes
            // outward by (4.5 - 3) * 0.15 = 0.225; at d = 10 it pulls inward by 0.15; in between
            // it is zero.
            double ring = Math.max(4.5, Math.min(9.0, d));
            // Tangential spin rises from 0.18 to 0.40 with build.
            double spin = 0.18 + 0.22 * build;
            double inward = (ring - d) * 0.15;
            // A vertical spring toward 1.5 + 3 build above the caster's feet, bobbing by 0.6 with
            // a per-block phase taken from the id. It moves at 8 % of the gap and is clamped to
            // -0.2 to 0.35.
            double vy = (caster.getY() + 1.5 + 3.0f * build + Math.sin((fb.tickCount + fb.getId()) * 0.15) * 0.6
                    - fb.getY()) * 0.08;
            fb.setDeltaMovement(-dz / d * spin + dx / d * inward, Math.max(-0.2, Math.min(0.35, vy)),
                    dx / d * spin + dz / d * inward);
            fb.needsSync = true;
            fb.time = 1;    // keep it from landing
        }
    }

    // the storm around the caster from convergence on: debris, lightning, pull
    private static void storm(MoveContext ctx, ServerLevel level, LivingEntity caster, Vec3 front, Vec3 feet, int t,
                              RandomSource r) {
        // build climbs from 0 at tick 46 to 1 at tick 120.
        float build = Math.max(0f, Math.min(1f, (t - 46) / 74.0f));
        // During the hush, only the debris lift and orbit keep going.
        boolean hush = t >= P_HUSH && t < P_MERGE;
        // The lift interval is max(3, 9 - round(6 build)), from every 9 ticks at convergence down
        // to every 3 at full. Each time there are 2 to 5 attempts, over a ring reaching out to 4.5
        // + 4 build.
        if (Aim.canGrief(level) && t % Math.max(3, 9 - Math.round(build * 6.0f)) == 0) {
            ringDebris(level, caster, 4.5 + build * 4.0f, 2 + Math.round(build * 3.0f), r);
        }
        orbitDebris(level, caster, build);
        if (hush) return;
        if (t % 10 == 0) {
            Fx.dustWave(level, feet, 3.0f + build * 8.0f, 6 + Math.round(build * 8.0f));
            Fx.cracks(level, Fx.dust(PURPLE, 1.0f), feet, 2.5 + build * 5.0f, 6 + Math.round(build * 6.0f));
        }
        // The lightning interval shrinks from every 7 ticks to every 2. Each bolt runs from a
        // point above and slightly further round than the chosen spot down to the ground found
        // near that spot, and one in three is white.
        if (t % Math.max(2, 7 - Math.round(build * 5.0f)) == 0) {
            double a = r.nextDouble() * Math.PI * 2.0;
            double d = 4.5 + r.nextDouble() * (2.0f + build * 5.0f);
            Vec3 g = groundBelow(level, feet.add(Math.cos(a) * d, 2.0, Math.sin(a) * d), 8);
            Vec3 sky = feet.add(Math.cos(a + 0.4) * (d + 1.0), 4.0f + build * 3.0f + r.nextDouble() * 2.0,
                    Math.sin(a + 0.4) * (d + 1.0));
            Fx.lightning(level, sky, g, r.nextInt(3) == 0 ? WHITE : PURPLE_LIGHT, 0.35f, r.nextInt(5) == 0);
        }
        if (t % 2 == 0) {
            dragItems(level, front, 8.0f + build * 6.0f, 0.2 + build * 0.3);
        }
        // Entities within 5 to 12 blocks of the mass drift toward it by 0.03 to 0.10 per tick,
        // except those already within a block.
        for (LivingEntity e : ctx.around(front, 5.0f + build * 7.0f)) {
            Vec3 pull = front.subtract(mid(e));
            if (pull.lengthSqr() > 1.0) {
                Aim.addPush(e, pull.normalize().scale(0.03 + build * 0.07));
            }
        }
        if (t % 10 == 0) {
            Fx.shakeNear(level, front, 20.0f + build * 30.0f, 3 + Math.round(build * 7.0f));
        }
        if (t % 20 == 0) {
            Fx.sound(level, front, SoundEvents.BEACON_AMBIENT, 1.2f + build, 0.5f);
        }
    }

    /**
     * Release effects play now; firePurple fires the actual shot PURPLE_DELAY ticks later.
     */
    private static void purple(MoveContext ctx) {
        ServerLevel level = ctx.level();
        LivingEntity caster = ctx.caster();
        ServerPlayer sp = ctx.player();
        Vec3 look = ctx.look();
        float c = ctx.charge();
        float power = ctx.power();
        // Radius is 2.6 + 1.6c + 0.9(power - 1), clamped to 3 to 6. A full charge at power 1 gives
        // 4.2, and reaching the cap of 6 at full charge needs power 3.
        double radius = Math.max(3.0, Math.min(6.0, 2.6 + 1.6 * c + 0.9 * (power - 1.0f)));
        double range = PURPLE_RANGE;
        float damage = PURPLE_DMG * power;
        Vec3 front = purpleFront(ctx.eye(), look);
        LimitlessFx.ringIn(level, front, null, WHITE, PURPLE, 2.4f, 7);
        Fx.sphere(level, LimitlessFx.lightMote(front, PURPLE_LIGHT, 0.06f, 6), front, 3.5, 16, 0);
        LimitlessFx.core(level, front, WHITE, 0.35f, 7);
        Sfx.play(level, front, PURPLE_HUSH, 1.2f);
        // Heavy Slowness on the caster for 8 ticks, covering the 6-tick pause.
        caster.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 8, 6, false, false, false));
        // a short pause, then fire along the current look
        Scheduler.later(PURPLE_DELAY, () -> {
            // The shot is skipped if the caster died, was removed or changed level during the
            // pause.
            if (caster.isAlive() && !caster.isRemoved() && caster.level() == level) {
                // A player fires where they are looking now; other casters keep the look from
                // release.
                Vec3 dir = sp != null ? caster.getLookAngle() : look;
                firePurple(level, caster, sp, dir, radius, range, damage);
            }
        });
    }

    private static void firePurple(ServerLevel level, LivingEntity caster, @Nullable ServerPlayer sp, Vec3 look,
                                   double radius, double range, float damage) {
        double speed = PURPLE_SPEED;
        // The mass spawns 2 + radius/2 ahead of the eyes, 4.1 blocks at radius 4.2.
        Vec3 from = caster.getEyePosition().add(look.scale(2.0 + radius * 0.5)).add(0, -0.2, 0);
        // Lifetime is round(420 / 1.75) = 240 ticks, which is also given to PurpleMass for its
        // growth ramp. Size is 1.35 times the radius.
        TechniqueProjectile proj = TechniqueProjectile.spawn(caster, TechniqueProjectile.Visual.ORB, PURPLE,
                (float) (radius * 1.35), from, look.scale(speed), (int) Math.round(range / speed),
                new PurpleMass(radius, damage, (int) Math.round(range / speed)));
        // ghost is set on Purple, the Singularity and the Max Red visual orb, and all three have
        // hit handlers that return false.
        proj.style(STYLE_PURPLE_3D).ghost();
        FarSight.flare(level, from, PURPLE, (float) (radius * 2.0), 80);
        Sfx.play(level, from, PURPLE_FIRE, 3.0f);
        Fx.flash(level, from, PURPLE_LIGHT, (float) (radius * 0.9), 14);
        Fx.light(level, from, PURPLE, (float) (8.0 + radius * 2.0), 16);
        LimitlessFx.shafts(level, from, PURPLE, (float) (radius * 3.2), 36, true);
        Scheduler.later(3, () -> LimitlessFx.shafts(level, from.add(look.scale(radius * 2.0)), WHITE,
                (float) (radius * 2.0), 18, false));
        // This glow lasts half the lifetime plus 2, which is 122 ticks. PurpleMass attaches a
        // second glow at life/2 for the rest.
        Fx.attachGlow(proj, 4, Vec3.ZERO, PURPLE, (float) (radius * 0.9), (int) Math.round(range / speed / 2.0) + 2);
        Oomph.shock3d(level, from, look, PURPLE, radius * 2.2, 14);
        Scheduler.later(2, () -> Oomph.shock3d(level, from.add(look.scale(3.0)), look, WHITE, radius * 3.2, 18));
        Fx.sparks(level, from, look, PURPLE_LIGHT, 28, 1.6f, 0.35f);
        Fx.cone(level, LimitlessFx.streak(WHITE, PURPLE_LIGHT, 0.16f, 10), from, look, 0.25f, 22, 2.4f);
        if (caster.onGround()) {
            Fx.dustWave(level, caster.position(), 9.0, 18);
        }
        // shake and rumble for every player within 80 blocks
        for (ServerPlayer near : level.players()) {
            double d = near.position().distanceTo(caster.position());
            if (d >= 80.0) continue;
            // k falls linearly to 0 at 80 blocks. A player 40 blocks away gets 23 ticks of shake
            // at 0.6 and a rumble of 65; the caster's rumble is fixed at 100.
            float k = (float) (1.0 - d / 80.0);
            Fx.shake(near, 10 + Math.round(26.0f * k), 0.3f + 0.6f * k);
            Fx.rumble(near, near == caster ? 100 : Math.round(40.0f + 50.0f * k), 20);
        }
        if (sp != null) {
            Fx.hitStop(sp, 4, 90);
            Fx.speedLines(sp, PURPLE_LIGHT, 0.6f, 18);
            Fx.chroma(sp, 12, 80);
        }
        // Recoil of 0.8 backward and 0.2 up.
        Aim.addPush(caster, look.scale(-0.8).add(0, 0.2, 0));
        // blow the orbiting debris outward
        for (FallingBlockEntity fb : level.getEntitiesOfClass(FallingBlockEntity.class,
                caster.getBoundingBox().inflate(12.0))) {
            // Falling blocks near the caster, such as the storm's orbiting debris, are thrown
            // outward horizontally at 0.9, plus 0.6 along the shot and 0.4 up.
            Vec3 out = fb.position().subtract(caster.position()).multiply(1.0, 0.0, 1.0);
            if (out.lengthSqr() < 1.0E-3) continue;
            fb.setDeltaMovement(out.normalize().scale(0.9).add(look.scale(0.6)).add(0, 0.4, 0));
            fb.needsSync = true;
        }
        Scheduler.later(8, () -> Fx.line(level, LimitlessFx.mote(PURPLE_LIGHT, PURPLE, 0.05f, 40), from,
                from.add(look.scale(24.0)), 1, 0.015f));
    }

    // The fired Hollow Purple: passes through everything, erases along its path and grows
    // by PURPLE_GROWTH over its lifetime.
    static final class PurpleMass implements TechniqueProjectile.Behavior {
        /**
         * The radius at firing; radiusAt scales this value.
         */
        private final double baseRadius;
        private final float damage;
        private final int life;
        /**
         * radius and prevRadius hold this tick's and last tick's size for LimitlessReach.sweep.
         */
        private double radius;
        private double prevRadius;
        /**
         * Last tick's centre. It starts at the zero vector with prevRadius 0, and those are the
         * values the first sweep receives as its previous state.
         */
        private Vec3 prev = Vec3.ZERO;
        /**
         * Set on the first tick; used only for the distance travelled in traces.
         */
        private Vec3 origin;
        /**
         * Running total of what LimitlessReach.sweep returns, reported in traces.
         */
        int queued;
        /**
         * Each mass has its own limiter. spent is tested before pulling, so a target that has used
         * up its hits is no longer dragged.
         */
        final ShotHits struck = ShotHits.hits(PURPLE_MAX_HITS, PURPLE_HIT_GAP);

        PurpleMass(double radius, float damage, int life) {
            baseRadius = radius;
            this.radius = radius;
            this.damage = damage;
            // life is floored at 1, so radiusAt never divides by zero.
            this.life = Math.max(1, life);
        }

        double radiusAt(int t) {
            // Growth is linear and capped at the lifetime. A base of 4.2 over 240 ticks gives 5.25
            // at t = 120 and 6.3 from t = 240.
            return baseRadius * (1.0 + PURPLE_GROWTH * Math.min(1.0, (double) t / life));
        }

        @Override
        public void onTick(TechniqueProjectile p, ServerLevel level) {
            Vec3 c = p.position();
            int t = p.tickCount;
            if (origin == null) origin = c;
            radius = radiusAt(t);
            // The visible size is refreshed every other tick.
            if (t % 2 == 0) p.setSize((float) (radius * 1.35));
            // At the half-life, the first glow from firePurple is running out, so a larger one
            // covers the rest of the flight.
            if (t == life / 2) {
                Fx.attachGlow(p, 4, Vec3.ZERO, PURPLE, (float) (radius * 1.1), life - t + 2);
            }
            // Passes both this tick's and last tick's centre and radius to LimitlessReach.sweep.
            queued += LimitlessReach.sweep(level, c, radius, prev, prevRadius);
            // Seals are torn one block beyond the radius.
            CursedSeals.tearWithin(level, c, radius + 1.0);
            if (LimitlessWater.near(level, c, radius)) {
                LimitlessWater.erase(level, c, radius);
            }
            prev = c;
            prevRadius = radius;
            if (t % 40 == 0 && p.getOwner() instanceof LivingEntity owner) {
                Passive.trace(owner,
                        String.format("purple t=%d travelled %.1f radius %.2f queued %d erased %d pending %d",
                                t, c.distanceTo(origin), radius, queued, LimitlessReach.erasedTotal,
                                LimitlessReach.pending()));
            }
            Entity owner = p.getOwner();
            // Entities within 2.4 radii are pulled, players by 0.12 per tick and others by 0.34.
            for (LivingEntity e : Aim.around(level, c, radius * 2.4, owner)) {
                if (struck.spent(e)) continue;
                Vec3 pull = c.subtract(LimitlessTechnique.mid(e));
                double d = pull.length();
                if (d > 1.0E-3) {
                    Aim.addPush(e, pull.normalize().scale(e instanceof Player ? 0.12 : 0.34));
                }
                // Hits land on even ticks within radius + 1.2, with tryHit keyed on game time. The
                // x3 on the listing is PURPLE_MAX_HITS.
                if (d < radius + 1.2 && t % 2 == 0 && owner != null && struck.tryHit(e, level.getGameTime())) {
                    Hits.noFrames(e);
                    Aim.technique(owner, e, damage);
                    if (owner instanceof LivingEntity lo) {
                        Passive.trace(lo, String.format("purple hits %s (#%d this shot, t=%d)",
                                e.getType().toShortString(), struck.count(e), t));
                    }
                }
            }
            // Loose blocks within twice the radius are drawn in and crushed inside the radius
            // itself.
            LimitlessTechnique.dragDebris(level, c, radius * 2.0, 0.3, radius);
            if (t % 2 == 0) {
                LimitlessFx.ringIn(level, c, p.getDeltaMovement(), PURPLE_LIGHT, PURPLE, (float) (radius * 1.35), 6);
            } else {
                Fx.gather(level, c, PURPLE_LIGHT, radius * 2.0, 4, 8);
            }
            if (t % 3 == 0) {
                Fx.sphere(level, LimitlessFx.voidMote(c, 0.12f, 12), c, radius * 1.6, 3, 0);
            }
            if (t % 8 == 0) {
                Sfx.play(level, c, PURPLE_HUM, 1.6f);
            }
            if (t % 10 == 0) {
                Fx.shakeNear(level, c, 30.0, 6);
            }
            RandomSource rr = level.getRandom();
            if (t % 4 == 0) {
                Fx.lightning(level, c.add(LimitlessFx.randomDir(rr).scale(radius)),
                        c.add(LimitlessFx.randomDir(rr).scale(radius * 2.6)), t % 12 == 0 ? WHITE : PURPLE_LIGHT, 0.4f,
                        t % 16 == 0);
            }
            Vec3 fly = p.getDeltaMovement();
            if (t % 6 == 0 && fly.lengthSqr() > 1.0E-4) {
                // Every 6 ticks, a shockwave trails 1.2 radii behind the mass along its flight.
                Fx.shockwave(level, c.subtract(fly.normalize().scale(radius * 1.2)), fly.normalize(), PURPLE,
                        radius * 1.8, 12);
            }
        }

        @Override
        public boolean onHitEntity(TechniqueProjectile p, ServerLevel level, LivingEntity target) {
            return false;
        }

        @Override
        public boolean onHitBlock(TechniqueProjectile p, ServerLevel level, BlockHitResult hit) {
            return false;
        }

        @Override
        public void onExpire(TechniqueProjectile p, ServerLevel level) {
            Vec3 at = p.position();
            // The end trace is logged only when the owner is living and the mass ticked at least
            // once.
            if (p.getOwner() instanceof LivingEntity owner && origin != null) {
                Passive.trace(owner,
                        String.format("purple ends: travelled %.1f blocks in %d ticks, radius %.2f -> %.2f (x%.2f), queued %d blocks",
                                at.distanceTo(origin), p.tickCount, baseRadius, radius, radius / baseRadius, queued));
            }
            Fx.flash(level, at, PURPLE_LIGHT, (float) (radius * 0.8), 14);
            LimitlessFx.shafts(level, at, PURPLE, (float) (radius * 2.5), 24, true);
            LimitlessFx.ringOut(level, at, null, PURPLE_LIGHT, PURPLE, (float) radius, (float) (radius * 2.4), 16);
            Fx.sparks(level, at, Vec3.ZERO, PURPLE_LIGHT, 18, 0.6f, 1.0f);
            Sfx.play(level, at, PURPLE_FADE, 2.0f);
        }
    }

    // +++ Max Lapse Blue
    // the point MAX_BLUE_REACH blocks along the caster's look
    private static Vec3 singularityPoint(LivingEntity caster) {
        return caster.getEyePosition().add(caster.getLookAngle().scale(MAX_BLUE_REACH));
    }

    private static Vec3 singularityPoint(MoveContext ctx) {
        return singularityPoint(ctx.caster());
    }

    /**
     * The charge effects sit at the singularity point, so the charge shows where the singularity
     * will open.
     */
    private static void maxBlueCharging(MoveContext ctx) {
        ServerLevel level = ctx.level();
        Vec3 at = singularityPoint(ctx);
        float c = ctx.charge();
        int t = ctx.ticks();
        if (t % 3 == 0) {
            // The ring widens from 2.5 to 8.5 with charge.
            LimitlessFx.ringIn(level, at, null, BLUE_LIGHT, BLUE, (float) (2.5 + c * 6.0f), 12);
        }
        if (t % 2 == 0) {
            LimitlessFx.halo(level, at, BLUE, 0.4f + c * 1.4f, 3);
            LimitlessFx.core(level, at, BLUE_LIGHT, 0.12f + c * 0.3f, 3);
        } else {
            Fx.gather(level, at, BLUE_LIGHT, 4.0f + c * 7.0f, 4, 14);
        }
        if (t % 5 == 0) {
            Fx.streaks(level, ctx.hand(true), at, BLUE_LIGHT, 3);
        }
        if (t % 10 == 0) {
            Fx.shakeNear(level, at, 30.0, 4);
        }
        if (t % 10 == 1) {
            Fx.sound(level, at, SoundEvents.BEACON_AMBIENT, 2.0f, 0.5f + c * 0.3f);
        }
    }

    private static void maxBlue(MoveContext ctx) {
        ServerLevel level = ctx.level();
        LivingEntity caster = ctx.caster();
        ServerPlayer sp = ctx.player();
        Vec3 at = singularityPoint(ctx);
        float power = ctx.power();
        // Radius is 12 + 2 power + 3 charge, which is 17 at full charge and power 1.
        double radius = 12.0f + 2.0f * power + 3.0f * ctx.charge();
        LimitlessReach.preload(level, at);
        // Crush damage is 20.7 and collapse damage 63.25, both times power.
        Singularity singularity = new Singularity(radius, 20.699999F * power, 63.25F * power, power);
        // Lifetime is 600 ticks for players and 140 for other casters.
        TechniqueProjectile p = TechniqueProjectile.spawn(caster, TechniqueProjectile.Visual.ORB, BLUE, 3.5f, at,
                Vec3.ZERO, ctx.isPlayer() ? ORB_SAFETY_TICKS : 140, singularity);
        p.style(STYLE_BLUE_3D).ghost();
        // energy drains while it stays open; ending the sustain collapses it
        singularity.sustain = Casting.sustain(caster, ctx.data(), MoveRef.of(ctx.technique(), ctx.move()),
                () -> p.isAlive() && !p.isRemoved(), () -> singularity.collapse(p));
        // The sustain is given an alive check on the projectile and an end action that calls
        // collapse, so ending the sustain starts the collapse.
        FarSight.flare(level, at, BLUE, (float) (radius * 0.4), 140);
        Sfx.play(level, at, MAX_BLUE_OPEN, 3.0f);
        Fx.flash(level, at, BLUE_LIGHT, 3.0f, 12);
        LimitlessFx.shafts(level, at, BLUE, (float) (radius * 0.6), 30, true);
        LimitlessFx.ringIn(level, at, null, WHITE, BLUE, (float) radius, 10);
        Fx.punchNear(level, at, 50.0, 0.7f);
        if (sp != null) {
            Fx.hitStop(sp, 3, 60);
        }
        ctx.rumble(90, 20);
    }

    // The Max Blue singularity: follows the caster's crosshair, drags and crushes everything
    // around it, tears up terrain, and leaves a crater when it collapses.
    static final class Singularity implements TechniqueProjectile.Behavior {
        /**
         * radius bounds the pull and hits; crush is the repeated hit and collapse the final one;
         * power scales debris and crater size.
         */
        private final double radius;
        private final float crush;
        private final float collapse;
        private final float power;
        @Nullable
        Casting.Sustain sustain;
        /**
         * collapsing makes collapse run only once and also starts the inhale; inhaled keeps the
         * inhale to a single play.
         */
        private boolean collapsing;
        private boolean inhaled;

        Singularity(double radius, float crush, float collapse, float power) {
            this.radius = radius;
            this.crush = crush;
            this.collapse = collapse;
            this.power = power;
        }

        /**
         * Up to MAX_BLUE_CRUSHES crushes per entity, keyed on tick count. The second value, 20,
         * matches the crush interval.
         */
        private final ShotHits struck = ShotHits.hits(MAX_BLUE_CRUSHES, 20);

        // start the collapse: expire within 10 ticks
        void collapse(TechniqueProjectile p) {
            if (collapsing) return;
            collapsing = true;
            // Only ever shortens the lifetime: with 10 or fewer ticks left, the natural expiry
            // stands.
            if (p.lifetime() - p.tickCount > 10) {
                p.expireIn(10);
            }
        }

        @Override
        public void onTick(TechniqueProjectile p, ServerLevel level) {
            Entity owner = p.getOwner();
            // The singularity follows while the owner is alive, in this level and within 96 blocks
            // (9216 = 96²).
            if (owner instanceof LivingEntity caster
                    && caster.isAlive() && caster.level() == level && caster.distanceToSqr(p) < 9216.0) {
                // drift toward the caster's crosshair
                Vec3 to = LimitlessTechnique.singularityPoint(caster).subtract(p.position());
                double len = to.length();
                // Speed is 0.45 times the gap, with the gap capped at 2.6 blocks. A point 1 block
                // away is approached at 0.45 per tick and anything past 2.6 blocks at 1.17; within
                // 0.05 it stops.
                p.setDeltaMovement(len < 0.05 ? Vec3.ZERO : to.scale(Math.min(1.0, 2.6 / len) * 0.45));
            } else {
                p.setDeltaMovement(Vec3.ZERO);
                // Out of range, the singularity only stops. It collapses when the owner is gone,
                // dead, removed or in another level.
                if (!(owner instanceof LivingEntity caster)
                        || !caster.isAlive() || caster.isRemoved() || caster.level() != level) {
                    collapse(p);
                }
            }
            Vec3 c = p.position();
            int t = p.tickCount;
            RandomSource r = level.getRandom();
            for (LivingEntity e : Aim.around(level, c, radius, owner)) {
                Vec3 pull = c.subtract(LimitlessTechnique.mid(e));
                double d = pull.length();
                if (d > 1.0E-3) {
                    // The pull is min(1.4, 0.35 + 5/(d + 1)) plus a 0.3 swirl, keeping 30 % of the
                    // current motion. At d = 3 it hits the 1.4 cap; at d = 11 it is about 0.77.
                    Vec3 v = pull.normalize().scale(Math.min(1.4, 0.35 + 5.0 / (d + 1.0)));
                    double h = Math.sqrt(pull.x * pull.x + pull.z * pull.z);
                    if (h > 1.0E-3) {
                        v = v.add(-pull.z / h * 0.3, 0, pull.x / h * 0.3);
                    }
                    Aim.push(e, e.getDeltaMovement().scale(0.3).add(v));
                }
                // Fall distance is reset each tick for everything in range, so being lifted and
                // dropped by the pull builds up no fall distance.
                e.resetFallDistance();
                // A crush lands every 20 ticks, at offset 10, and deals 1.5 times as much within 4
                // blocks of the centre.
                if (t % 20 == 10 && owner != null && struck.tryHit(e, t)) {
                    Hits.noFrames(e);
                    Aim.technique(owner, e, d < 4.0 ? crush * 1.5f : crush);
                }
            }
            LimitlessTechnique.dragItems(level, c, radius, 0.8);
            if (t % 3 == 0 && LimitlessWater.near(level, c, 6.0)) {
                LimitlessWater.pull(level, c, 6.0);
            }
            // tears harder in its first 140 ticks
            boolean early = t <= 140;
            // Early on, debris spawns every 5 ticks with round((5 + 2 power) * 3.5) pieces, 25 at
            // power 1. Later it spawns every 10 ticks with half as many, 12 at power 1.
            if (early ? t % 5 == 0 : t % 10 == 0) {
                Destruction.debris(level, c, radius, Math.round((5.0f + power * 2.0f) * (early ? 3.5f : 1.75f)), -1.1,
                        1.3);
            }
            // The loose-block count returned here goes to tearIn, so the MAX_BLUE_FLYING cap
            // includes blocks already flying.
            int flying = LimitlessTechnique.dragDebris(level, c, radius * 1.4, 0.6, 2.2);
            if (early ? t % 2 == 0 : t % 4 == 0) {
                // 6 + round(2 power) probes, 8 at power 1, every 2 ticks early on and every 4
                // later.
                LimitlessTechnique.tearIn(level, p, c, radius, 6 + Math.round(2.0f * power), flying);
            }
            if (t % 3 == 0) {
                // The core erase radius grows by 0.1 per tick from 4, reaching its cap of 13 at
                // tick 90.
                Destruction.eraseSphere(level, c, Math.min(13.0, 4.0 + t / 10.0));
            }
            if (t % 3 == 0) {
                LimitlessFx.ringIn(level, c, null, BLUE_LIGHT, BLUE, (float) (radius * 0.9), 12);
            }
            if (t % 2 == 0) {
                Fx.gather(level, c, BLUE_LIGHT, radius * 0.8, 6, 16);
            }
            if (t % 6 == 0) {
                Fx.streaks(level, c.add(LimitlessFx.randomDir(r).scale(radius * 0.9)), c, BLUE_LIGHT, 4);
            }
            if (t % 10 == 0) {
                Fx.shakeNear(level, c, radius * 3.0, 8);
            }
            if (t % 16 == 0) {
                LimitlessFx.shafts(level, c, BLUE, (float) (radius * 0.45), 14, false);
            }
            if (t % 20 == 1) {
                Sfx.play(level, c, MAX_BLUE_HUM, 3.0f);
            }
            if (t % 9 == 0) {
                Fx.sound(level, c.add(LimitlessTechnique.rand(r, radius * 0.5)), SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR,
                        1.2f, 0.5f);
            }
            // one inhale right before the collapse
            if (!inhaled && (collapsing || t >= p.lifetime() - 10)) {
                // Setting collapsing here as well means a later collapse call, such as the sustain
                // ending during the last 10 ticks, leaves the expiry alone.
                inhaled = true;
                collapsing = true;
                LimitlessFx.ringIn(level, c, null, WHITE, BLUE, (float) (radius * 1.2), 10);
                Fx.gather(level, c, WHITE, radius, 20, 10);
                Sfx.play(level, c, BLUE_INHALE, 2.0f, 0.7f);
            }
        }

        @Override
        public boolean onHitEntity(TechniqueProjectile p, ServerLevel level, LivingEntity target) {
            return false;
        }

        @Override
        public boolean onHitBlock(TechniqueProjectile p, ServerLevel level, BlockHitResult hit) {
            return false;
        }

        @Override
        public void onExpire(TechniqueProjectile p, ServerLevel level) {
            // The sustain is ended first, whatever ended the projectile.
            if (sustain != null) {
                Casting.endSustain(p.getOwner() instanceof LivingEntity le ? le : null, sustain);
            }
            Vec3 c = p.position();
            Vec3 ground = LimitlessTechnique.groundBelow(level, c, 12);
            // A crater at the ground found within 12 blocks below; its two sizes are 6.2 and 3.3
            // at power 1.
            Destruction.crater(level, ground, 5.0 + 1.2 * power, 2.5 + 0.8 * power);
            Fx.flash(level, c, BLUE_LIGHT, 4.5f, 14);
            LimitlessFx.shafts(level, c, BLUE, (float) (radius * 0.6), 30, true);
            Scheduler.later(3, () -> LimitlessFx.shafts(level, c, WHITE, (float) (radius * 0.4), 16, false));
            Oomph.shock3d(level, ground.add(0, 0.3, 0), UP, BLUE, radius * 0.9, 20);
            Scheduler.later(3, () -> Oomph.shock3d(level, ground.add(0, 0.5, 0), UP, WHITE, radius * 1.2, 24));
            Fx.sparks(level, c, Vec3.ZERO, BLUE_LIGHT, 22, 1.1f, 1.0f);
            Sfx.play(level, c, MAX_BLUE_COLLAPSE, 3.0f);
            Fx.punchNear(level, c, 50.0, 0.8f);
            Scheduler.later(6, () -> Fx.smoke(level, ground, 9079956, 14, radius * 0.5));
            Scheduler.later(10, () -> Fx.glow(level, c, BLUE, 3.0f, 30));
            Entity owner = p.getOwner();
            if (owner == null) return;
            // The final hit reaches 0.75 of the radius, 12.75 blocks at radius 17, and pushes
            // targets down.
            for (LivingEntity e : Aim.around(level, c, radius * 0.75, owner)) {
                Hits.noFrames(e);
                Aim.technique(owner, e, collapse);
                Aim.push(e, new Vec3(0, -1.5, 0));
            }
        }
    }

    // +++ Max Reversal Red
    private static void maxRedCharging(MoveContext ctx) {
        ServerLevel level = ctx.level();
        LivingEntity caster = ctx.caster();
        float c = ctx.charge();
        int t = ctx.ticks();
        Vec3 tip = redTip(ctx);
        // A ring every 4 ticks, sparks every 2, and a ground ring, shake and sound every 8, all
        // scaling with charge.
        if (t % 4 == 0) {
            LimitlessFx.ringOut(level, tip, null, RED_LIGHT, RED, 0.1f, 0.8f + c, 8);
        }
        if (t % 2 == 0) {
            Fx.sparks(level, tip, Vec3.ZERO, RED, 2, 0.25f + c * 0.2f, 1.0f);
        }
        if (t % 8 == 0) {
            LimitlessFx.ringOut(level, caster.position().add(0, 0.05, 0), UP, RED, 4196360, 0.4f,
                    1.5f + c * 2.5f, 14);
        }
        if (t % 8 == 0) {
            Fx.shakeNear(level, tip, 16.0, 3);
        }
        if (t % 8 == 1) {
            Fx.sound(level, tip, SoundEvents.RESPAWN_ANCHOR_CHARGE, 1.2f, 0.5f + c * 0.5f);
        }
    }

    private static void maxRed(MoveContext ctx) {
        // The far-sight flare is sent first, 12 blocks along the look.
        FarSight.flare(ctx.level(), ctx.eye().add(ctx.look().scale(12.0)), RED, 14.0f, 60);
        ServerLevel level = ctx.level();
        LivingEntity caster = ctx.caster();
        ServerPlayer sp = ctx.player();
        Vec3 look = ctx.look();
        float c = ctx.charge();
        float power = ctx.power();
        Vec3 eye = ctx.eye();
        // the line runs to the first wall or aimed target, within 14..MAX_RED_REACH blocks
        BlockHitResult wall = Aim.clip(level, eye.add(look.scale(6.0)), eye.add(look.scale(MAX_RED_REACH)), caster);
        // The wall probe starts 6 blocks out, so blocks nearer the caster do not shorten the line.
        double length = wall.getType() == HitResult.Type.BLOCK ? wall.getLocation().distanceTo(eye) : MAX_RED_REACH;
        LivingEntity aimed = ctx.target(MAX_RED_REACH);
        if (aimed != null) {
            // An aimed target closer than the wall shortens the line to the target's middle.
            length = Math.min(length, mid(aimed).distanceTo(eye));
        }
        // Clamps the line length to 14 blocks at least and MAX_RED_REACH at most.
        length = Math.max(14.0, Math.min(MAX_RED_REACH, length));
        // One blast per 8.75 blocks, from 3 to 18 blasts. The 14-block minimum gives round(1.6) =
        // 2, raised to 3; 70 blocks gives 8, and the full 160 gives 18.
        int count = Math.max(3, Math.min(18, (int) Math.round(length / 8.75)));
        // Ticks between blasts, about 2.33 at full charge.
        double gap = 4.0 * (8.0f + 6.0f * c) / ((8.0f + 8.0f * c) * MAX_RED_SPEEDUP);
        // Blast power is min(10, 5.5 + 2c + 1.2(power - 1)), 7.5 at full charge and power 1. The
        // last blast adds 2, capped at 12.
        float blast = Math.min(10.0f, 5.5f + 2.0f * c + 1.2f * (power - 1.0f));
        // Blasts run from 6 blocks out, where the wall probe starts, to the end of the line.
        Vec3 start = eye.add(look.scale(6.0));
        Vec3 end = eye.add(look.scale(length));
        lastMaxRedEnd = end;
        JJK.devLog("[MaxRed] last blast at {} ({} blocks, {} blasts)", end, Math.round(length), count);
        Vec3 tip = redTip(ctx);
        // a visual orb that reaches the end as the last blast goes off
        int flight = (int) Math.ceil(count * gap);
        // Speed is set so the visual orb covers the distance from hand to end in flight ticks.
        // With 8 blasts at full charge, flight is ceil(18.67) = 19.
        double speed = end.distanceTo(tip) / flight;
        // Lifetime is flight + 1. The anonymous behaviour overrides only the two hit handlers,
        // both returning false.
        TechniqueProjectile orb = TechniqueProjectile.spawn(caster, TechniqueProjectile.Visual.ORB, RED, 2.4f, tip,
                look.scale(speed), flight + 1, new TechniqueProjectile.Behavior() {
                    @Override
                    public boolean onHitEntity(TechniqueProjectile p, ServerLevel l, LivingEntity target) {
                        return false;
                    }

                    @Override
                    public boolean onHitBlock(TechniqueProjectile p, ServerLevel l, BlockHitResult hit) {
                        return false;
                    }
                });
        orb.style(STYLE_RED_3D).ghost();
        float dmg = MAX_RED_DMG * power;
        // One limiter for every blast of this line. tryHit is called with the blast index both
        // inside redExplode and in the loop below, so both draw on the same limiter.
        ShotHits struck = ShotHits.hits(MAX_RED_HITS, 1);
        for (int i = 0; i < count; i++) {
            int blastNo = i;
            // Blasts are spaced evenly; with at least 3 blasts, i / (count - 1) spans 0 to 1.
            Vec3 at = start.lerp(end, count == 1 ? 1.0 : (double) i / (count - 1));
            boolean last = i == count - 1;
            // Even-numbered blasts are loud. The last is passed as quiet to redExplode and plays
            // its own huge boom below.
            boolean loud = i % 2 == 0;
            // LimitlessReach.preload runs for each blast point at cast time, before its blast is
            // scheduled.
            LimitlessReach.preload(level, at);
            // Blast i fires 1 + round(i * gap) ticks after the cast. At full charge the eighth
            // blast (i = 7) fires at tick 1 + round(16.33) = 17.
            Scheduler.later(1 + (int) Math.round(i * gap), () -> {
                redExplode(caster, at, last ? Math.min(12.0f, blast + 2.0f) : blast, loud && !last, struck, blastNo);
                Oomph.shock3d(level, at, look, RED_LIGHT, 3.0 + blast * 0.5, 12);
                for (LivingEntity e : Aim.around(level, at, 6.0 + blast * 0.4, caster)) {
                    if (!struck.tryHit(e, blastNo)) continue;
                    Hits.noFrames(e);
                    // Extra line damage, 1.5 times on the last blast, then knockback from the
                    // blast point and a push along the line.
                    Aim.technique(caster, e, last ? dmg * 1.5f : dmg);
                    Aim.knockFrom(e, at, 3.5, 1.2);
                    Aim.addPush(e, look.scale(1.5));
                }
                if (last) {
                    Sfx.play(level, at, RED_BOOM_HUGE, 4.0f);
                    Fx.punchNear(level, at, 80.0, 1.0f);
                    Scheduler.later(5, () -> Fx.smoke(level, at, 3811880, 14, 3.0));
                }
            });
        }
        Sfx.play(level, tip, MAX_RED_FIRE, 3.0f);
        Fx.flash(level, tip, RED_LIGHT, 2.0f, 10);
        LimitlessFx.shafts(level, tip, RED, 4.5f, 18, true);
        Oomph.shock3d(level, tip, look, RED, 5.0, 12);
        Fx.sparks(level, tip, look, RED, 24, 1.4f, 0.3f);
        Fx.cone(level, LimitlessFx.streak(WHITE, RED, 0.14f, 9), tip, look, 0.2f, 18, 2.2f);
        Fx.shakeNear(level, caster.position(), 40.0, 12);
        if (sp != null) {
            Fx.hitStop(sp, 3, 70);
            Fx.speedLines(sp, RED_LIGHT, 0.45f, 12);
        }
        ctx.rumble(100, 20);
        // Recoil of 1 backward along the look, with a small lift.
        Aim.addPush(caster, look.scale(-1.0).add(0, 0.2, 0));
    }
}
