/*
 * Registers the Shrine cursed technique and implements the server-side handlers behind it: the
 * constructor wires one passive, eight moves and the Malevolent Shrine domain, with move and
 * passive callbacks pointing at static methods here and domain hooks pointing at MalevolentShrine.
 * Most handlers spread their work over later ticks through Scheduler. Many follow a mark-then-cut
 * order, in which an incision is drawn first and the damage and split effects land SPLIT_DELAY
 * ticks afterwards. Flying cuts are TechniqueProjectile instances driven by a Slash behaviour,
 * which cuts or mows terrain each tick and uses the projectile's hitIds set so that its per-tick
 * search hits each entity once. Shared helpers build every cut visual from layered spark
 * particles, and hurt clears invulnerability frames before dealing typed damage.
 */
package com.melberel.jjk.technique.shrine;

import com.melberel.jjk.JJK;
import com.melberel.jjk.domain.DomainSpec;
import com.melberel.jjk.domain.DomainStyle;
import com.melberel.jjk.domain.ShellLook;
import com.melberel.jjk.domain.opening.BurstStyle;
import com.melberel.jjk.domain.opening.OpeningScript;
import com.melberel.jjk.econ.CursedSeals;
import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.fx.AnimeHint;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.FxOptions;
import com.melberel.jjk.fx.SetPiece;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.Progression;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.technique.feel.Feel;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Destruction;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Scheduler;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The technique object itself has no fields; each handler keeps what it needs in locals captured
 * by its scheduled lambdas, such as the hit sets of Lunge and the World Cutting Slash.
 */
public class ShrineTechnique extends CursedTechnique {

    /**
     * Colour values handed to the particle builders: INK is the dark under-stroke of every cut
     * mark, BLOOD is the colour the crimson stroke fades to, and EMBER accents the Fuga draw and
     * release.
     */
    static final int INK = 0x0A0002;
    static final int BLOOD = 0x6A0610;
    static final int EMBER = 0xFFB060;

    /**
     * World up, used by rollAxis to find a sideways axis and as the flat orientation of ground
     * rings and shockwaves.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);
    /**
     * Ticks between a cut mark appearing and the split that follows it, in markAndSplit and in
     * Slash.onExpire; the damage therefore always trails the visible incision by this delay.
     */
    static final int SPLIT_DELAY = 3;

    /**
     * How a Slash treats blocks on each tick: NONE leaves them alone, MOW clears around the
     * current position, and CUT slices a sheet along the stretch flown since the previous tick.
     */
    enum Terrain { NONE, MOW, CUT }

    /**
     * Wraps an already resolved sound so it fits the Supplier slot of Sfx.Layer; WORLD_HUSH uses
     * it to build its layers directly.
     */
    private static Supplier<SoundEvent> constantSound(SoundEvent e) { return () -> e; }

    private static Supplier<SoundEvent> holderSound(Holder<SoundEvent> e) { return e::value; }

    private static Sfx.Layer soundLayer(Supplier<SoundEvent> s, float volume, float pitch, int delay) {
        return new Sfx.Layer(s, volume, pitch, 0.06f, delay);
    }

    /**
     * Cues are built once and played later with Sfx.play at positions the handlers choose; this
     * one serves both the Dismantle release and the Lunge push-off.
     */
    static final Sfx.Cue DISMANTLE_CAST = Sfx.cue("shrine_dismantle_cast",
            Sfx.layer(SoundEvents.WIND_CHARGE_THROW, 0.7f, 1.9f),
            Sfx.layer(SoundEvents.PLAYER_ATTACK_SWEEP, 0.35f, 1.9f),
            Sfx.layer(SoundEvents.TRIDENT_THROW, 0.3f, 1.8f));
    /**
     * Played at the moment of a split, by markAndSplit for each target and by Slash.onExpire for
     * the closing sheet cut.
     */
    static final Sfx.Cue SPLIT = Sfx.cue("shrine_split",
            Sfx.layer(SoundEvents.PLAYER_ATTACK_SWEEP, 0.8f, 1.4f),
            Sfx.layer(SoundEvents.PLAYER_ATTACK_CRIT, 0.7f, 0.7f),
            Sfx.layer(SoundEvents.TRIDENT_HIT, 0.4f, 1.4f),
            Sfx.layer(SoundEvents.PHANTOM_BITE, 0.3f, 0.6f, 1));
    /**
     * Played once when Cleave has found its target and draws the crossed marks; the caller lowers
     * its pitch for tougher targets.
     */
    static final Sfx.Cue CLEAVE_MEASURE = Sfx.cue("shrine_cleave_measure",
            Sfx.layer(SoundEvents.PLAYER_ATTACK_SWEEP, 0.35f, 1.9f),
            Sfx.layer(SoundEvents.GRINDSTONE_USE, 0.35f, 1.6f),
            Sfx.layer(SoundEvents.PLAYER_ATTACK_WEAK, 0.3f, 0.6f, 2));
    /**
     * Played on every Cleave cut and on a whiffed Cleave; on real cuts the caller makes it louder
     * and lower as the target's bite rises.
     */
    static final Sfx.Cue CLEAVE_CHOP = Sfx.cue("shrine_cleave_chop",
            Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 1.1f, 0.85f),
            Sfx.layer(SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR, 0.75f, 0.75f),
            Sfx.layer(SoundEvents.PLAYER_ATTACK_SWEEP, 0.8f, 0.8f),
            Sfx.layer(SoundEvents.PLAYER_ATTACK_CRIT, 0.6f, 0.6f),
            Sfx.layer(SoundEvents.SKELETON_HURT, 0.35f, 0.5f, 1));
    /**
     * The light cut shared by each Barrage pulse, each ring of Spiderweb segment cuts and the
     * Slash Field charge-up.
     */
    static final Sfx.Cue CUT_LIGHT = Sfx.cue("shrine_cut_light",
            Sfx.layer(SoundEvents.PLAYER_ATTACK_SWEEP, 0.5f, 1.6f),
            Sfx.layer(SoundEvents.WIND_CHARGE_THROW, 0.3f, 2.0f));
    /**
     * Played once at the Spiderweb slam, before any segment is cut.
     */
    static final Sfx.Cue SPIDERWEB = Sfx.cue("shrine_spiderweb",
            Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 1.3f, 0.7f),
            Sfx.layer(SoundEvents.SHIELD_BREAK, 0.8f, 0.6f),
            Sfx.layer(SoundEvents.GENERIC_EXPLODE, 0.6f, 1.2f),
            Sfx.layer(SoundEvents.MACE_SMASH_GROUND_HEAVY, 0.9f, 0.7f),
            Sfx.layer(SoundEvents.DEEPSLATE_BREAK, 0.8f, 0.6f, 2),
            Sfx.layer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.3f, 1.1f, 4));
    /**
     * Played once at the second tick of the Fuga draw, together with the ember shockwave.
     */
    static final Sfx.Cue FUGA_OPEN = Sfx.cue("shrine_fuga_open",
            Sfx.layer(SoundEvents.FIRECHARGE_USE, 1.0f, 0.5f),
            Sfx.layer(SoundEvents.BLAZE_BURN, 0.7f, 0.6f),
            Sfx.layer(SoundEvents.BLAZE_SHOOT, 0.6f, 0.5f, 2),
            Sfx.layer(SoundEvents.FIRE_AMBIENT, 1.2f, 0.6f, 4),
            Sfx.layer(SoundEvents.BREEZE_INHALE, 0.5f, 0.5f, 3));
    /**
     * Played as the Fuga arrow leaves; FUGA_BLAST below belongs to blast and is played at the
     * detonation point.
     */
    static final Sfx.Cue FUGA_LOOSE = Sfx.cue("shrine_fuga_loose",
            Sfx.layer(SoundEvents.CROSSBOW_SHOOT, 1.2f, 0.5f),
            Sfx.layer(SoundEvents.BREEZE_WIND_CHARGE_BURST, 1.2f, 0.7f),
            Sfx.layer(SoundEvents.BLAZE_SHOOT, 1.0f, 0.5f),
            Sfx.layer(SoundEvents.GHAST_SHOOT, 0.8f, 0.6f, 1),
            Sfx.layer(SoundEvents.FIRECHARGE_USE, 0.6f, 0.6f));
    static final Sfx.Cue FUGA_BLAST = Sfx.cue("shrine_fuga_blast",
            Sfx.layer(SoundEvents.GENERIC_EXPLODE, 2.2f, 0.55f),
            Sfx.layer(SoundEvents.DRAGON_FIREBALL_EXPLODE, 1.6f, 0.5f),
            Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 1.6f, 0.55f),
            Sfx.layer(SoundEvents.MACE_SMASH_GROUND_HEAVY, 1.2f, 0.6f),
            Sfx.layer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.8f, 0.8f, 3),
            Sfx.layer(SoundEvents.BLAZE_SHOOT, 1.4f, 0.5f, 5),
            Sfx.layer(SoundEvents.FIRE_AMBIENT, 2.0f, 0.5f, 8),
            Sfx.layer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.4f, 0.6f, 18));
    /**
     * Played every tenth tick of the World Cutting Slash charge, louder and higher as the charge
     * grows.
     */
    static final Sfx.Cue WORLD_STRAIN = Sfx.cue("shrine_world_strain",
            Sfx.layer(SoundEvents.SHIELD_BLOCK, 0.4f, 0.5f),
            Sfx.layer(SoundEvents.WARDEN_SONIC_CHARGE, 0.4f, 0.8f));
    /**
     * Built from raw Sfx.Layer values, so the fourth Layer argument, which soundLayer sets to
     * 0.06, is zero here; the second layer carries a delay of 2.
     */
    static final Sfx.Cue WORLD_HUSH = Sfx.cue("shrine_world_hush",
            new Sfx.Layer(constantSound(SoundEvents.PLAYER_ATTACK_SWEEP), 0.4f, 2.0f, 0.0f, 0),
            new Sfx.Layer(constantSound(SoundEvents.WARDEN_HEARTBEAT), 0.5f, 0.5f, 0.0f, 2));
    /**
     * Played twice on release of the World Cutting Slash, once at the origin and once halfway
     * along the cut.
     */
    static final Sfx.Cue WORLD_CUT = Sfx.cue("shrine_world_cut",
            Sfx.layer(SoundEvents.PLAYER_ATTACK_SWEEP, 2.0f, 0.5f),
            Sfx.layer(SoundEvents.WARDEN_SONIC_BOOM, 1.6f, 0.5f),
            Sfx.layer(SoundEvents.GENERIC_EXPLODE, 1.8f, 0.7f),
            Sfx.layer(SoundEvents.SHIELD_BREAK, 1.4f, 0.5f),
            Sfx.layer(SoundEvents.TRIDENT_THROW, 1.2f, 0.5f),
            Sfx.layer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.8f, 0.7f, 3),
            Sfx.layer(SoundEvents.DEEPSLATE_BREAK, 1.0f, 0.5f, 6),
            Sfx.layer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.4f, 0.55f, 16));
    /**
     * Played at the leading edge of every other World Cutting Slash segment.
     */
    static final Sfx.Cue WORLD_TEAR = Sfx.cue("shrine_world_tear",
            Sfx.layer(SoundEvents.PLAYER_ATTACK_SWEEP, 1.0f, 0.55f),
            Sfx.layer(SoundEvents.SHIELD_BREAK, 0.6f, 0.5f),
            Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 0.7f, 0.6f));
    /**
     * Played once per Slash Field wave, with the pitch rising by 0.12 per wave.
     */
    static final Sfx.Cue FIELD_WAVE = Sfx.cue("shrine_field_wave",
            Sfx.layer(SoundEvents.PLAYER_ATTACK_SWEEP, 1.4f, 0.6f),
            Sfx.layer(SoundEvents.TRIDENT_THROW, 1.0f, 0.7f),
            Sfx.layer(SoundEvents.GENERIC_EXPLODE, 0.5f, 1.3f),
            Sfx.layer(SoundEvents.WIND_CHARGE_THROW, 0.9f, 0.6f),
            Sfx.layer(SoundEvents.PLAYER_ATTACK_SWEEP, 0.7f, 1.1f, 2));
    static final Sfx.Cue SHRINE_OPEN = Sfx.cue("shrine_domain_open",
            Sfx.layer(SoundEvents.RAVAGER_ROAR, 1.4f, 0.5f),
            Sfx.layer(SoundEvents.GENERIC_EXPLODE, 1.6f, 0.6f),
            Sfx.layer(SoundEvents.WARDEN_ROAR, 1.2f, 0.5f, 2),
            Sfx.layer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.7f, 0.7f, 4),
            Sfx.layer(SoundEvents.WITHER_SPAWN, 0.7f, 0.5f, 6));
    static final Sfx.Cue SHRINE_MAW = Sfx.cue("shrine_domain_maw",
            Sfx.layer(SoundEvents.RAVAGER_ROAR, 1.8f, 0.5f),
            Sfx.layer(SoundEvents.GENERIC_EXPLODE, 1.0f, 0.6f),
            Sfx.layer(SoundEvents.WARDEN_HEARTBEAT, 1.6f, 0.5f, 3),
            Sfx.layer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.5f, 0.6f, 5));
    /**
     * SHRINE_TOLL, SHRINE_SIGN, SHRINE_SURGE, SHRINE_TELL and SHRINE_BURST go to the domain's
     * opening script in the constructor, as its seal, sign, surge, tell and burst cues
     * respectively.
     */
    static final Sfx.Cue SHRINE_TOLL = Sfx.cue("shrine_domain_toll",
            Sfx.layer(SoundEvents.WARDEN_HEARTBEAT, 1.4f, 0.5f),
            Sfx.layer(SoundEvents.ANVIL_LAND, 0.25f, 0.5f));
    static final Sfx.Cue SHRINE_SIGN = Sfx.cue("shrine_domain_sign",
            Sfx.layer(SoundEvents.BAMBOO_WOOD_HIT, 1.0f, 0.6f),
            Sfx.layer(SoundEvents.BAMBOO_WOOD_HIT, 1.0f, 0.55f, 6),
            Sfx.layer(SoundEvents.RAVAGER_ROAR, 0.5f, 0.4f, 4));
    static final Sfx.Cue SHRINE_SURGE = Sfx.cue("shrine_domain_surge",
            Sfx.layer(SoundEvents.LAVA_POP, 0.8f, 0.5f),
            Sfx.layer(SoundEvents.HONEY_BLOCK_SLIDE, 0.9f, 0.5f, 3),
            Sfx.layer(SoundEvents.PLAYER_ATTACK_SWEEP, 0.3f, 0.6f, 8),
            Sfx.layer(SoundEvents.HONEY_BLOCK_SLIDE, 0.8f, 0.45f, 14),
            Sfx.layer(SoundEvents.PLAYER_ATTACK_SWEEP, 0.3f, 0.7f, 18));
    static final Sfx.Cue SHRINE_TELL = Sfx.cue("shrine_domain_tell",
            Sfx.layer(SoundEvents.BELL_BLOCK, 2.0f, 0.5f),
            Sfx.layer(SoundEvents.PLAYER_ATTACK_SWEEP, 0.4f, 2.0f),
            Sfx.layer(SoundEvents.BELL_RESONATE, 0.8f, 0.5f, 2));
    /**
     * Ten sweep layers whose trailing values step from 1 to 9 with scattered pitches, plus an
     * explosion and thunder among them.
     */
    static final Sfx.Cue SHRINE_BURST = Sfx.cue("shrine_domain_burst",
            Sfx.layer(SoundEvents.SHIELD_BREAK, 1.6f, 0.5f),
            Sfx.layer(SoundEvents.RAVAGER_ROAR, 1.2f, 0.5f),
            Sfx.layer(SoundEvents.PLAYER_ATTACK_SWEEP, 1.4f, 0.6f),
            Sfx.layer(SoundEvents.PLAYER_ATTACK_SWEEP, 1.2f, 0.9f, 1),
            Sfx.layer(SoundEvents.PLAYER_ATTACK_SWEEP, 1.2f, 1.2f, 2),
            Sfx.layer(SoundEvents.PLAYER_ATTACK_SWEEP, 1.0f, 0.7f, 3),
            Sfx.layer(SoundEvents.PLAYER_ATTACK_SWEEP, 1.0f, 1.5f, 4),
            Sfx.layer(SoundEvents.PLAYER_ATTACK_SWEEP, 1.0f, 1.0f, 5),
            Sfx.layer(SoundEvents.PLAYER_ATTACK_SWEEP, 0.9f, 1.8f, 6),
            Sfx.layer(SoundEvents.PLAYER_ATTACK_SWEEP, 0.9f, 0.8f, 7),
            Sfx.layer(SoundEvents.PLAYER_ATTACK_SWEEP, 0.8f, 1.3f, 8),
            Sfx.layer(SoundEvents.PLAYER_ATTACK_SWEEP, 0.8f, 1.6f, 9),
            Sfx.layer(SoundEvents.GENERIC_EXPLODE, 1.0f, 0.5f, 2),
            Sfx.layer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.6f, 0.6f, 5));

    /**
     * CRIMSON and FLAME are registered as the technique's colour pair through colors(), and
     * CRIMSON is the main colour of nearly every cut effect here; WHITE is the bright front edge
     * of crescents and rings.
     */
    public static final int CRIMSON = 0xD4182B;
    public static final int FLAME = 0xFF8A3A;
    public static final int WHITE = 0xFFF2F2;

    /**
     * Share of sure-hit damage the domain keeps: the sureHitScale lambda multiplies the incoming
     * amount by it, so 40 becomes 10.
     */
    static final float SURE_HIT_SHARE = 0.25f;

    public ShrineTechnique() {
        super("shrine", "Shrine");
        description("Invisible slashes that carve through anything, and divine flame once you open the furnace.");
        colors(CRIMSON, FLAME);
        // The passive's onAttack hook is cleaveEdge, which adds a bonus once its hit counter
        // reaches three.
        passive(Passive.of("Cleave Edge",
                "Every third melee hit carries a free slash that cuts a little deeper as you grow.")
                .onAttack(ShrineTechnique::cleaveEdge));
        weight(10);
        flightFrom(Grade.GRADE_3);

        // The handlers compute their own damage from power rather than reading the value set here;
        // dismantle, for one, deals 6 times power.
        addMove(Move.tap("dismantle", "Dismantle")
                .desc("A flying slash that cuts through mobs and plants; from Grade 2 it slices a sheet through whatever it hits")
                .unlock(Grade.GRADE_4).cost(10).cooldownSeconds(0.8f)
                .damage(6f)
                .anim("shr_dismantle").releaseDelay(3)
                .onCast(ShrineTechnique::dismantle));
        // needsTarget(7) matches the 7-block ctx.target(7) lookup in cleave, which still has a
        // whiff branch for a null target; 22 is also the per-cut cap there before power is
        // applied.
        addMove(Move.tap("cleave", "Cleave")
                .desc("A close-range cut that adjusts itself to its target's toughness and cursed energy: the tougher it is, the deeper it cuts")
                .unlock(Grade.GRADE_3).cost(35).cooldownSeconds(5).needsTarget(7)
                .damage(22, "max x3")
                .anim("shr_cleave").releaseDelay(4)
                .onCast(ShrineTechnique::cleave));
        addMove(Move.tap("lunge", "Lunge")
                .desc("Dash forward, cutting everything you pass through")
                .unlock(Grade.GRADE_3).cost(20).cooldownSeconds(4)
                .damage(8f)
                .anim("shr_lunge").releaseDelay(2)
                .onCast(ShrineTechnique::lunge));
        // A channel move; each call to barrage is one pulse that fires three scattered cuts and
        // draws one stray mark.
        addMove(Move.channel("barrage", "Dismantle Barrage")
                .desc("Hold to unleash a storm of slashes in front of you that shreds mobs and terrain alike")
                .unlock(Grade.GRADE_2).cost(7).interval(3).cooldownSeconds(3)
                .damage(5, "x20/s")
                .chargeAnim("shr_barrage")
                .onCast(ShrineTechnique::barrage));
        addMove(Move.tap("spiderweb", "Spiderweb")
                .desc("Press a palm to the ground: a web of cuts races outward, splitting the earth and throwing up debris")
                .unlock(Grade.GRADE_2).cost(60).cooldownSeconds(12)
                .damage(16, "AoE")
                .anim("shr_spiderweb").releaseDelay(3)
                .onCast(ShrineTechnique::spiderweb));
        // The draw runs fireArrowCharging, whose effects begin at FUGA_BOW ticks; the release runs
        // fireArrow, and the charge it reads scales the blast.
        addMove(Move.charge("fire_arrow", "Fuga")
                .desc("Open: your hands become the bow, a ribbon of flame drawn between them like a string, and loose an arrow of fire that flies hundreds of blocks and detonates into a gigantic blast and a sea of fire")
                .unlock(Grade.GRADE_1).cost(240).cooldownSeconds(45)
                .damage(35, "AoE")
                .charge(30, 60).slowWhileCharging(0.85f)
                .chargeAnim("shr_fuga_draw")
                .anim("shr_fuga_fire").color(FLAME).releaseDelay(-1)
                .whileCharging(ShrineTechnique::fireArrowCharging)
                .onCast(ShrineTechnique::fireArrow));
        // Charged through worldSlashCharging, whose mark grows with charge; the release runs
        // worldSlash, whose reach and width also grow with charge.
        addMove(Move.charge("world_slash", "World Cutting Slash")
                .desc("A slash aimed at the world itself: it cuts through space for hundreds of blocks, everything in it - and Infinity")
                .unlock(Grade.SPECIAL).cost(320).cooldownSeconds(90)
                .damage(90f)
                .charge(40, 60).slowWhileCharging(0.9f)
                .chargeAnim("shr_world_slash_charge")
                .anim("shr_world_slash").releaseDelay(-1)
                .whileCharging(ShrineTechnique::worldSlashCharging)
                .onCast(ShrineTechnique::worldSlash));
        // Released through slashField, which fires three waves whose slash count per wave grows
        // with charge.
        addMove(Move.charge("slash_field", "Slash Field")
                .desc("Waves of slashes in every direction at once, levelling everything around you")
                .unlock(Grade.SPECIAL).cost(280).cooldownSeconds(70)
                .damage(22, "x3 waves")
                .charge(20, 40).slowWhileCharging(0.8f)
                .chargeAnim("shr_slash_field_charge")
                .anim("shr_slash_field")
                .whileCharging(ShrineTechnique::slashFieldCharging)
                .onCast(ShrineTechnique::slashField));
        // The charge, interior, open, tick, close and surge callbacks all live in
        // MalevolentShrine, while the sureHitScale lambda ignores every argument but the amount
        // and keeps SURE_HIT_SHARE of it.
        domain(DomainSpec.builder("malevolent_shrine", "Malevolent Shrine")
                .subtitle("伏魔御厨子")
                .unlock(Grade.SPECIAL).style(DomainStyle.SHRINE).color(CRIMSON)
                .radius(160).seconds(15).cost(0.65f).damageBonus(1.5f).burnoutSeconds(25)
                .noWalls().rings().outside(0xC8102E).sky(0x140003, 0x6E0C16).fog(0x6E0C16, 330)
                .floor(MalevolentShrine.FLOOR)
                .look(ShellLook.FLAT, ShellLook.BLOOD_SKY).timing(40, 14, 36)
                .anim("domain_sukuna")
                .opening(OpeningScript.builder()
                        .burst(BurstStyle.PAINT)
                        .signCue(SHRINE_SIGN)
                        .surgeCue(SHRINE_SURGE)
                        .tell(SHRINE_TELL, 0.86f)
                        .burstCue(SHRINE_BURST)
                        .sealCue(SHRINE_TOLL)
                        .screen(0x2A0004)
                        .impact(0, 0x8A0010)
                        .bars(0.1f)
                        .sharedGather(false).sharedHush(false)
                        .onSurge(MalevolentShrine::surge)
                        .build())
                .sureHitScale((d, o, v, key, amount) -> amount * SURE_HIT_SHARE)
                .onCharge(MalevolentShrine::charge)
                .interior(MalevolentShrine::interior)
                .onOpen(MalevolentShrine::open)
                .onTick(MalevolentShrine::tick)
                .onClose(MalevolentShrine::close));
    }

    /**
     * Read-only access to the counter held in ShrineStorm.
     */
    public static int stormCuts() { return ShrineStorm.cuts; }

    /**
     * AIR_STEP and LAND alias the cues kept in ShrineDetails, which also handles this technique's
     * per-tick and fall-damage logic.
     */
    static final Sfx.Cue AIR_STEP = ShrineDetails.AIR_STEP;
    static final Sfx.Cue LAND = ShrineDetails.LAND;
    static final int FIRE_HOT = 0xFFFBEA;
    static final int FIRE = 0xFF7A14;
    /**
     * Tick of the Fuga draw at which charging effects begin; fugaHand's last keyframe also sits at
     * tick 24.
     */
    static final int FUGA_BOW = 24;
    /**
     * Speed per tick and lifetime in ticks of the Fuga arrow; at 5 blocks a tick for 90 ticks it
     * covers up to about 450 blocks, if nothing slows it, before onExpire detonates it.
     */
    static final double FUGA_SPEED = 5.0;
    static final int FUGA_LIFE = 90;
    /**
     * Base reach of the World Cutting Slash; worldSlash scales it by 0.8 + 0.2 × charge, so a full
     * charge at power 1 gives exactly 400 blocks.
     */
    static final double WORLD_SLASH_REACH = 400.0;

    /**
     * Point halfway up the entity's bounding box, the aim and effect point for most hits here.
     */
    static Vec3 mid(Entity e) {
        return e.position().add(0, e.getBbHeight() * 0.5, 0);
    }

    /**
     * Scaling factor from the entity's sorcerer progression; a null entity, or one without the
     * sorcerer attachment, counts as 1, so it hits at base strength.
     */
    static float power(@Nullable LivingEntity e) {
        SorcererData d = e == null ? null : e.getExistingDataOrNull(ModAttachments.SORCERER);
        return d == null ? 1f : Progression.power(d);
    }

    // An axis perpendicular to the travel direction, rotated about it by rollDeg: the cut's plane.
    static Vec3 rollAxis(Vec3 dir, float rollDeg) {
        // The side axis is dir × up and the in-plane up is side × dir: for dir (0,0,1) side is
        // (-1,0,0) and up is (0,1,0), so roll 0 gives the horizontal (-1,0,0) and roll 90 gives
        // (0,1,0).
        Vec3 v = dir.normalize();
        Vec3 side = v.cross(UP);
        // Looking almost straight up or down makes the cross product vanish, so the world x axis
        // stands in and the roll is measured from it.
        if (side.lengthSqr() < 1e-4) side = new Vec3(1, 0, 0);
        side = side.normalize();
        Vec3 up = side.cross(v).normalize();
        double r = Math.toRadians(rollDeg);
        return side.scale(Math.cos(r)).add(up.scale(Math.sin(r)));
    }

    /**
     * Random unit axis for scattered marks; the y component is damped by 0.7 so axes lean
     * horizontal, and a near-zero draw falls back to the x axis instead of normalising a zero
     * vector.
     */
    static Vec3 randomAxis(RandomSource r) {
        Vec3 a = new Vec3(r.nextGaussian(), r.nextGaussian() * 0.7, r.nextGaussian());
        return a.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : a.normalize();
    }

    /**
     * Dark strokes get anime level 1 and the dark flag, flashing strokes level 3 and flash timing,
     * anything else level 2 and hold; dark takes the level when both flags are set.
     */
    private static FxOptions spark(int color, int to, float half, int life, Vec3 along,
                                   boolean dark, boolean flash) {
        FxOptions.Builder b = Fx.particle(FxKind.SPARK).color(color).to(to).size(half)
                .life(life).along(along).anime(dark ? 1 : flash ? 3 : 2);
        if (dark) b.dark();
        return (flash ? b.flash() : b.hold()).build();
    }

    // A cut mark: a dark stroke under a crimson one. A full mark is drawn as two halves on
    // either side of the centre.
    static void incision(ServerLevel level, Vec3 c, Vec3 axis, double half, int life, boolean full) {
        // A half mark is two strokes centred on c, the crimson one 10 percent longer so it frames
        // the ink beneath.
        Vec3 a = axis.normalize();
        if (!full) {
            Fx.one(level, spark(INK, INK, (float) half, life, a, true, false), c, Vec3.ZERO);
            Fx.one(level, spark(CRIMSON, BLOOD, (float) (half * 1.1), life, a, false, false), c, Vec3.ZERO);
            return;
        }
        // Each half has half the size and sits half/2 from c, so a mark of half 2 becomes two
        // strokes of size 1 centred 1 block either side; the + side uses the reversed axis so the
        // pair mirror each other.
        float h = (float) (half * 0.5);
        Vec3 p1 = c.add(a.scale(half * 0.5)), p2 = c.subtract(a.scale(half * 0.5));
        Fx.one(level, spark(INK, INK, h, life, a.reverse(), true, false), p1, Vec3.ZERO);
        Fx.one(level, spark(INK, INK, h, life, a, true, false), p2, Vec3.ZERO);
        Fx.one(level, spark(CRIMSON, BLOOD, h * 1.12f, life, a.reverse(), false, false), p1, Vec3.ZERO);
        Fx.one(level, spark(CRIMSON, BLOOD, h * 1.12f, life, a, false, false), p2, Vec3.ZERO);
    }

    static void hairlines(ServerLevel level, Vec3 c, Vec3 look, int count, double size) {
        // A zero look vector falls back to +z so the roll axes and sideways offsets stay defined.
        Vec3 f = look.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : look.normalize();
        RandomSource r = level.getRandom();
        for (int i = 0; i < count; i++) {
            final int n = i;
            // Integer division schedules two marks per tick, i = 0 and 1 at once, 2 and 3 one tick
            // later; the level random is drawn inside each task, so every mark gets its own roll
            // and offset.
            Scheduler.later(i / 2, () -> {
                float roll = r.nextFloat() * 180f;
                Vec3 axis = rollAxis(f, roll);
                Vec3 side = f.cross(axis);
                // Each mark is shifted sideways by up to ±0.4 × size and along its own axis by up
                // to ±0.2 × size, with a half-length of 0.45 to 0.9 × size; every second mark also
                // gets a flare.
                Vec3 at = c.add(side.lengthSqr() > 1e-6
                        ? side.normalize().scale((r.nextDouble() - 0.5) * size * 0.8) : Vec3.ZERO)
                        .add(axis.scale((r.nextDouble() - 0.5) * size * 0.4));
                double half = size * (0.45 + r.nextDouble() * 0.45);
                incision(level, at, axis, half, 4 + r.nextInt(3), false);
                if (n % 2 == 0) flare(level, at, axis, half * 0.8, 2);
            });
        }
    }

    // The moment a cut lands: a bright flare, a sweep, a ring in the cut's plane, sparks and
    // blood, all scaled by size.
    static void split(ServerLevel level, Vec3 c, Vec3 axis, double half, float size) {
        // Counts grow with size: size 1.2 yields (int) 8.8 = 8 sparks and (int) 17.6 = 17 blood
        // particles, and the ring is oriented by the cut axis.
        flare(level, c, axis, half, 5);
        Fx.spawn(level, ParticleTypes.SWEEP_ATTACK, c, 1, 0.05, 0);
        Fx.one(level, Fx.particle(FxKind.RING).color(WHITE).to(CRIMSON)
                .size(0.1f, (float) (0.5 + 0.35 * size)).life(6)
                .flat(axis.normalize()).easeOut().flash().build(), c, Vec3.ZERO);
        Fx.sparks(level, c, Vec3.ZERO, CRIMSON, (int) (4 + 4 * size), 0.35f + 0.1f * size, 1f);
        Fx.burst(level, Fx.blood(1.1f + 0.2f * size), c, (int) (8 + 8 * size), 0.22f + 0.05f * size);
    }

    // The signature slash: three blade layers that share one plane - a dark edge a little
    // behind, the crimson body, a white edge in front - rolled about the flight line.
    static void crescent(ServerLevel level, Vec3 c, Vec3 look, float roll, double half, int life) {
        // The ink layer sits 0.22 behind c, 5 percent larger and one tick longer-lived; the white
        // edge sits 0.2 ahead at 80 percent size with its life cut by 2 but kept at least 2, so a
        // life of 3 still gets 2 ticks.
        Vec3 f = look.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : look.normalize();
        AnimeHint.scope(1, () -> Fx.slash(level, c.subtract(f.scale(0.22)), f, roll, INK, (float) half * 1.05f, life + 1));
        AnimeHint.scope(4, () -> Fx.slash(level, c, f, roll, CRIMSON, (float) half, life));
        AnimeHint.scope(1, () -> Fx.slash(level, c.add(f.scale(0.2)), f, roll, WHITE, (float) half * 0.8f, Math.max(2, life - 2)));
        // The ground mark uses rollAxis with the same roll, so it follows the plane of the
        // airborne blade.
        groundCut(level, c, rollAxis(f, roll), half);
    }

    // A cut near the ground also leaves a mark on the ground below it.
    static void groundCut(ServerLevel level, Vec3 c, Vec3 axis, double half) {
        // When Feel.groundTop finds no ground it returns null, and then no ground mark is drawn at
        // all.
        Vec3 g = Feel.groundTop(level, c, 4);
        if (g == null) return;
        // The mark lies along the horizontal part of the cut's axis; a near-vertical axis uses
        // the horizontal perpendicular instead.
        Vec3 a = new Vec3(axis.x, 0, axis.z);
        // The 0.05 threshold on squared length rejects a horizontal part shorter than about 0.22:
        // for axis (0.1, 0.99, 0) the perpendicular (0, 0, 0.1) is used and normalised to (0,0,1),
        // and a fully vertical axis drops to (1,0,0).
        if (a.lengthSqr() < 0.05) { a = new Vec3(-axis.z, 0, axis.x);
            if (a.lengthSqr() < 1e-4) a = new Vec3(1, 0, 0); }
        a = a.normalize();
        // Lifted 0.03 above the ground top, with the crimson stroke a further 0.01 up, so the
        // layers stack in order above the block face.
        Vec3 at = g.add(0, 0.03, 0);
        Fx.one(level, spark(INK, INK, (float) half, 40, a, true, false), at, Vec3.ZERO);
        Fx.one(level, spark(CRIMSON, BLOOD, (float) half * 0.9f, 24, a, false, false),
                at.add(0, 0.01, 0), Vec3.ZERO);
        // Particles of the block below, along the mark.
        Fx.line(level, Fx.block(level.getBlockState(BlockPos.containing(g.x, g.y - 0.5, g.z))),
                at.subtract(a.scale(half)), at.add(a.scale(half)), 3, 0.08f);
    }

    // A bright white-to-crimson flash along both halves of a cut.
    static void flare(ServerLevel level, Vec3 c, Vec3 axis, double half, int life) {
        // Two flashing strokes at 55 percent of half, placed like the full incision halves at
        // half/2 either side with mirrored axes.
        Vec3 a = axis.normalize();
        float h = (float) (half * 0.55);
        Fx.one(level, spark(0xFFFFFF, CRIMSON, h, life, a.reverse(), false, true), c.add(a.scale(half * 0.5)), Vec3.ZERO);
        Fx.one(level, spark(0xFFFFFF, CRIMSON, h, life, a, false, true), c.subtract(a.scale(half * 0.5)), Vec3.ZERO);
    }

    static void markAndSplit(ServerLevel level, LivingEntity target, Vec3 axis, Runnable damage) {
        // Without a caster, push or positive feel, the split still hurts and shows, but the
        // feel-based push, stagger and feedback are skipped.
        markAndSplit(level, target, axis, damage, null, null, 0f);
    }

    // The mark shows BEFORE the hurt: a visible incision, a short delay, then the split.
    //
    // With feel above zero the hit also pushes the target along the cut, kicks up the ground,
    // staggers the target and gives feedback to the caster, scaled by feel.
    static void markAndSplit(ServerLevel level, LivingEntity target, Vec3 axis, Runnable damage,
                             @Nullable LivingEntity caster, @Nullable Vec3 push, float feel) {
        // Mark size follows the body: height 1.8 and width 0.6 give 0.55 + 0.81 + 0.15 = 1.51.
        double half = 0.55 + target.getBbHeight() * 0.45 + target.getBbWidth() * 0.25;
        incision(level, mid(target), axis, half, 6, true);
        Scheduler.later(SPLIT_DELAY, () -> {
            // The target may die or change level during the delay; then neither damage nor split
            // effects are produced.
            if (!target.isAlive() || target.level() != level) return;
            // The caller's runnable deals the actual damage, so each move picks its own amount,
            // type and extra push.
            damage.run();
            float size = 0.8f + target.getBbWidth() * 0.5f;
            split(level, mid(target), axis, half, size);
            Sfx.play(level, target.position(), SPLIT, 0.9f,
                    1.05f + level.getRandom().nextFloat() * 0.2f);
            // Zero or negative feel stops here, which is how the overload without feel skips all
            // feedback.
            if (feel <= 0f) return;
            // Only the horizontal part of push is used: feel 1 gives a push of 0.6 outward and
            // 0.22 up, and a push that is missing or purely vertical gives no throw.
            if (push != null && push.lengthSqr() > 1e-4) {
                Vec3 d = new Vec3(push.x, 0, push.z);
                if (d.lengthSqr() > 1e-4)
                    Aim.addPush(target, d.normalize().scale(0.25 + 0.35 * feel)
                            .add(0, 0.12 + 0.1 * feel, 0));
            }
            Feel.groundKick(level, target.position().add(0, 0.2, 0), CRIMSON, feel);
            // Stagger length rounds 3 + 5 × feel, so Dismantle's 0.6 gives 6 and Lunge's 1 gives
            // 8.
            Feel.stagger(target, Math.round(3 + 5 * feel));
            Feel.felt(target, feel);
            // The thresholds grade the hit: Barrage at 0.3 gets no caster feedback, Dismantle at
            // 0.6 gets it but no extra blood, and Lunge at 1 and Spiderweb at 1.2 get both.
            if (feel >= 0.5f) Feel.landed(caster, feel * 0.8f);
            // Extra blood on heavy hits.
            if (feel >= 0.8f)
                Fx.burst(level, Fx.blood(1.4f), target.position().add(0, 0.1, 0), 6, 0.12f);
        });
    }

    // Damage routed around technique invulnerability
    static void hurt(ServerLevel level, LivingEntity target, ResourceKey<DamageType> type,
                     @Nullable Entity direct, Entity owner, float amount) {
        // Frames are cleared through Hits.noFrames before the damage call; the source from
        // ModDamage carries the given type, the direct entity and the owner.
        Hits.noFrames(target);
        Aim.hurt(target, ModDamage.source(level, type, direct, owner), amount);
    }

    // ------------------------------------------------------------------ Cut projectiles

    static final class Slash implements TechniqueProjectile.Behavior {
        /**
         * Set once per projectile at spawn; axis is the cut plane from rollAxis of the launch
         * direction and roll, and it orients terrain cuts, path marks and target splits alike.
         */
        private final float damage;
        private final Vec3 axis;
        private final double halfWidth;
        private final Terrain terrain;
        /**
         * Length of the sheet cut made when the projectile expires; zero or less, as Barrage and
         * Slash Field pass, skips it.
         */
        private final double endCut;
        private final ResourceKey<DamageType> type;
        /**
         * Period in ticks of the marks drawn along the path; 0 disables them, as Slash Field
         * passes.
         */
        private final int drawEvery;
        // Strength of the hit feedback passed on to markAndSplit.
        float feel;
        /**
         * Position at the end of the previous tick, null until the first tick ends, so CUT terrain
         * starts cutting only from the second tick.
         */
        @Nullable private Vec3 last;

        Slash(float damage, Vec3 axis, double halfWidth, Terrain terrain, double endCut,
              ResourceKey<DamageType> type, int drawEvery) {
            this.damage = damage;
            this.axis = axis;
            this.halfWidth = halfWidth;
            this.terrain = terrain;
            this.endCut = endCut;
            this.type = type;
            this.drawEvery = drawEvery;
        }

        @Override
        public void onTick(TechniqueProjectile p, ServerLevel level) {
            // On the first tick a CUT slash has no previous point and falls to the else-if, which
            // only matches MOW, so nothing is cut yet; moves shorter than 0.05 are skipped as
            // well.
            Vec3 c = p.position();
            if (terrain == Terrain.CUT && last != null) {
                Vec3 d = c.subtract(last);
                double len = d.length();
                if (len > 0.05) Destruction.cut(level, last, d, axis, len, halfWidth);
            } else if (terrain == Terrain.MOW) {
                // The mow radius grows with width: halfWidth 1.25 gives 1.625.
                Destruction.mow(level, c, 1.0 + halfWidth * 0.5);
            }
            // Stored after the terrain step so the next tick cuts exactly the stretch between the
            // two positions.
            last = c;
            // A short-lived mark along the path every drawEvery ticks.
            if (drawEvery > 0 && p.tickCount % drawEvery == 1)
                incision(level, c, axis, halfWidth * 0.9, 4, false);

            // Without an owner the slash still shapes terrain but hits nothing.
            Entity owner = p.getOwner();
            if (owner == null) return;
            // The search radius is halfWidth + 0.9; hitIds.add returns false for an id already
            // present, so this search hits each entity once per projectile.
            for (LivingEntity e : Aim.around(level, c, halfWidth + 0.9, owner)) {
                if (p.hitIds.add(e.getId())) hit(p, level, e);
            }
        }

        private void hit(TechniqueProjectile p, ServerLevel level, LivingEntity target) {
            Entity owner = p.getOwner();
            if (owner == null) return;
            // At split time the damage only happens if the owner is still alive, with the
            // projectile as direct source while it exists and the owner otherwise; the
            // projectile's velocity becomes the push direction.
            markAndSplit(level, target, axis, () -> {
                if (owner.isAlive())
                    hurt(level, target, type, p.isAlive() ? p : owner, owner, damage);
            }, owner instanceof LivingEntity le ? le : null, p.getDeltaMovement(), feel);
            // Three hairline marks around the target, sized from its height and oriented along the
            // flight.
            hairlines(level, mid(target), p.getDeltaMovement(), 3, 0.6 + target.getBbHeight() * 0.5);
        }

        @Override
        public boolean onHitEntity(TechniqueProjectile p, ServerLevel level, LivingEntity target) {
            hit(p, level, target);
            return false; // a slash keeps its line
        }

        @Override
        public boolean onHitBlock(TechniqueProjectile p, ServerLevel level, BlockHitResult hit) {
            // Sparks at the block it struck.
            Fx.sparks(level, hit.getLocation(), hit.getDirection().getUnitVec3(), CRIMSON, 5, 0.3f, 0.6f);
            return true;
        }

        @Override
        public void onExpire(TechniqueProjectile p, ServerLevel level) {
            // Only slashes given a positive endCut, here Dismantle from Grade 2 or cast by a mob,
            // make the closing sheet cut.
            if (endCut <= 0) return;
            // A projectile with almost no velocity has no usable direction, so its look angle
            // gives the cut direction.
            Vec3 dir = p.getDeltaMovement().lengthSqr() > 1e-4
                    ? p.getDeltaMovement().normalize() : p.getLookAngle();
            // Starting 0.5 back and widening by 0.5: for Dismantle at power 1, endCut 5 and
            // halfWidth 1.25 give a 5-block sheet of half-width 1.75, with its mark 1.5 past from.
            Vec3 from = p.position().subtract(dir.scale(0.5));
            double half = halfWidth + 0.5;
            incision(level, from.add(dir.scale(endCut * 0.3)), axis, half, 6, true);
            // The terrain cut waits SPLIT_DELAY ticks after the mark, like a split on a target;
            // position and direction are captured now, so later changes to the projectile do not
            // move the cut.
            Scheduler.later(SPLIT_DELAY, () -> {
                Destruction.cut(level, from, dir, axis, endCut, half);
                split(level, from.add(dir.scale(endCut * 0.3)), axis, half, 0.6f);
                Sfx.play(level, from, SPLIT, 1.1f, 0.8f);
            });
        }
    }

    /**
     * Overload for callers that want no hit feedback; feel 0 makes markAndSplit stop right after
     * the split.
     */
    private static TechniqueProjectile slash(LivingEntity caster, Vec3 from, Vec3 dir, double speed,
                                             int lifetime, float roll, float damage, double halfWidth,
                                             Terrain terrain, double endCut, int color,
                                             TechniqueProjectile.Visual visual, int drawEvery) {
        return slash(caster, from, dir, speed, lifetime, roll, damage, halfWidth, terrain, endCut,
                color, visual, drawEvery, 0f);
    }

    private static TechniqueProjectile slash(LivingEntity caster, Vec3 from, Vec3 dir, double speed,
                                             int lifetime, float roll, float damage, double halfWidth,
                                             Terrain terrain, double endCut, int color,
                                             TechniqueProjectile.Visual visual, int drawEvery,
                                             float feel) {
        // Every cut projectile deals ModDamage.TECHNIQUE; the plane axis comes from the launch
        // direction and roll before the direction is normalised for velocity.
        Slash behavior = new Slash(damage, rollAxis(dir, roll), halfWidth, terrain, endCut,
                ModDamage.TECHNIQUE, drawEvery);
        behavior.feel = feel;
        // The SLASH visual's roll is offset by 90 degrees from the cut's roll.
        float visualRoll = visual == TechniqueProjectile.Visual.SLASH ? roll - 90f : roll;
        // Visual size is 1.4 × halfWidth with a floor of 1.2: halfWidth 2.3 gives 3.22 and
        // halfWidth 0.8 gives 1.2; velocity is the normalised direction times speed.
        return TechniqueProjectile.spawn(caster, visual, color,
                        (float) Math.max(1.2, halfWidth * 1.4), from, dir.normalize().scale(speed),
                        lifetime, behavior)
                .roll(visualRoll);
    }

    // Roll for a single flying Dismantle: near 0 or near 90 degrees, with some spread.
    private static float randomRoll(RandomSource r) {
        // A coin flip picks near-flat or near-upright, each with a Gaussian spread of standard
        // deviation 25 degrees.
        return r.nextBoolean() ? (float) (r.nextGaussian() * 25) : 90 + (float) (r.nextGaussian() * 25);
    }

    // ------------------------------------------------------------------ Support

    @Override
    public float modifyOutgoingDamage(LivingEntity user, SorcererData data, LivingEntity target,
                                      DamageSource source, float amount) {
        // Melee hits draw a small cut on the target and deal a bonus that grows with stat level.
        if (Aim.isMelee(source) && user.level() instanceof ServerLevel level) {
            // The melee bonus is 1 + 0.05 × statLevel, so statLevel 20 adds 2; non-melee damage,
            // and hits outside a server level, pass through unchanged.
            incision(level, mid(target), randomAxis(level.getRandom()), 0.5 + target.getBbHeight() * 0.3, 5, false);
            return amount + 1f + data.statLevel() * 0.05f;
        }
        return amount;
    }

    @Override
    public float modifyIncomingDamage(LivingEntity user, SorcererData data, DamageSource source, float amount) {
        // Fall damage is handed to ShrineDetails.fall; every other source passes through
        // unchanged.
        if (source.is(DamageTypeTags.IS_FALL)) return ShrineDetails.fall(user, data, amount);
        return amount;
    }

    @Override
    public void tick(LivingEntity user, SorcererData data) {
        // Per-tick behaviour lives entirely in ShrineDetails.tick.
        ShrineDetails.tick(user, data);
    }

    // ------------------------------------------------------------------ Dismantle

    private static void dismantle(MoveContext ctx) {
        LivingEntity caster = ctx.caster();
        ServerLevel level = ctx.level();
        RandomSource r = caster.getRandom();

        // One roll serves the hand mark, the projectile and the launch crescent, so all three
        // share a plane.
        float roll = randomRoll(r);
        float power = ctx.power();
        // The sheet end cut unlocks at the Grade 2 level threshold, and mob casters always have
        // it.
        boolean sheet = ctx.data().level() >= Grade.GRADE_2.minLevel || ctx.data().mob();
        // Half-width grows with power: 1.25 at power 1 and 1.95 at power 3.
        double half = 0.9 + 0.35 * power;

        // A small mark at the hand before the slash leaves.
        Vec3 look0 = ctx.look();
        incision(level, ctx.hand(true).add(look0.scale(0.4)), rollAxis(look0, roll), 0.5, 4, false);
        Fx.sound(level, caster.position(), SoundEvents.PLAYER_ATTACK_NODAMAGE, 0.5f, 1.6f);

        // The release waits three ticks and re-reads look and eye then, so aiming during the
        // wind-up counts; a caster that died meanwhile fires nothing.
        Scheduler.later(3, () -> {
            if (!caster.isAlive()) return;
            Vec3 look = ctx.look();
            Vec3 from = ctx.eye().add(look.scale(0.8)).add(0, -0.15, 0);
            // The aim gets a Gaussian jitter of 0.02 per axis; the slash flies at 4 per tick for
            // up to 100 ticks, deals 6 × power, mows as it goes, marks its path every 3 ticks,
            // carries feel 0.6, and ends in a 3 + 2 × power sheet only when sheet is set.
            Vec3 dir = look.add(r.nextGaussian() * 0.02, r.nextGaussian() * 0.02, r.nextGaussian() * 0.02);

            // The slash carries no model; from Grade 2 it ends in a sheet cut.
            slash(caster, from, dir, 4.0, 100, roll, 6f * power, half, Terrain.MOW,
                    sheet ? 3f + 2f * power : 0.0, 0x5A0A12,
                    TechniqueProjectile.Visual.NONE, 3, 0.6f);
            Sfx.play(level, caster.position(), DISMANTLE_CAST, 0.9f, 0.95f + r.nextFloat() * 0.15f);
            // The launch is drawn just in front of the hand.
            incision(level, from.add(dir.normalize().scale(1.2)), rollAxis(dir, roll), half * 0.6, 4, true);
            crescent(level, from.add(dir.normalize().scale(1.4)), dir.normalize(), roll, half * 0.9, 4);
            Fx.spawn(level, ParticleTypes.SMALL_GUST, from.add(dir.normalize().scale(0.8)), 1, 0.05, 0);
            Fx.streaks(level, from, from.add(dir.normalize().scale(14)), CRIMSON, 5);
            // The camera kick is only for players; mob casters skip it.
            if (ctx.player() != null) Fx.kick(ctx.player(), 12);
        });
    }

    // ------------------------------------------------------------------ Cleave

    private static void cleave(MoveContext ctx) {
        ServerLevel level = ctx.level();
        LivingEntity caster = ctx.caster();
        // Looks for a target within 7 blocks; null leads to the whiff branch, which waits the same
        // 4 ticks as the first real cut.
        LivingEntity target = ctx.target(7);
        net.minecraft.server.level.ServerPlayer sp = ctx.player();
        if (target == null) {
            // Whiff: a single crescent in front of the caster that still mows and hurts
            // anything close by.
            Scheduler.later(4, () -> {
                if (!caster.isAlive()) return;
                Vec3 look = ctx.look();
                // The whiff lands 2.5 blocks ahead with a fixed roll of 20, and everything within
                // 3.5 of that point takes a flat 8.
                Vec3 c = ctx.eye().add(look.scale(2.5));
                Vec3 axis = rollAxis(look, 20);
                crescent(level, c, look, 20, 2.6, 6);
                incision(level, c, axis, 3.0, 5, true);
                Sfx.play(level, c, CLEAVE_CHOP, 0.9f, 1.1f);
                Destruction.mow(level, c, 2.5);
                Feel.groundKick(level, c, CRIMSON, 0.8f);
                // Tracks whether the whiff touched anyone, since the camera kick is only for a
                // swing that hit nothing.
                boolean any = false;
                for (LivingEntity e : ctx.around(c, 3.5)) {
                    Hits.noFrames(e);
                    ctx.damage(e, 8f);
                    split(level, mid(e), axis, 0.9, 1.0f);
                    Feel.land(caster, e, caster.position(), CRIMSON, 1f, 0.7, 0.25);
                    any = true;
                }
                // Camera kick when the swing hit nothing.
                if (sp != null && !any) Fx.kick(sp, 35);
            });
            return;
        }
        // Damage per cut scales with the target's max health, armour and toughness, capped at
        // 22; two cuts below Grade 2, three from then on.
        double armor = target.getArmorValue();
        // Toughness is read as an attribute value, so modifiers from equipment and effects count.
        double tough = target.getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        // A plain 20-health target gets 6 + 1 = 7 per cut; one with 100 health, 20 armour and 8
        // toughness gets 6 + 5 + 8 + 4.8 = 23.8, capped to 22; power multiplies after the cap, so
        // 22 can be exceeded.
        float perHit = (float) Math.min(22, 6 + target.getMaxHealth() * 0.05 + armor * 0.4 + tough * 0.6)
                * ctx.power();
        // Players below the Grade 2 level get two cuts; mobs always get three.
        int hits = ctx.data().level() < Grade.GRADE_2.minLevel && !ctx.data().mob() ? 2 : 3;
        // How tough the target is, from 0 to 1; scales the visuals and sounds of the cuts.
        float bite = Math.min(1f, (float) (target.getMaxHealth() * 0.05 + armor * 0.4 + tough * 0.6) / 16f);

        // The bite above divides the same sum without the base 6 by 16 and caps at 1: the
        // 20-health target scores 1/16, about 0.06, and the tough one 17.8/16, held at 1.
        RandomSource r0 = level.getRandom();
        // Two crossed marks and a closing ring around the target before the cuts land.
        Vec3 at0 = mid(target); double h0 = 0.5 + target.getBbHeight() * 0.55;
        // Two marks rolled at +35 and -35 degrees cross on the target's centre.
        incision(level, at0, rollAxis(ctx.look(), 35), h0, 6, false);
        incision(level, at0, rollAxis(ctx.look(), -35), h0, 6, false);
        Fx.one(level, Fx.particle(FxKind.RING).color(CRIMSON).to(WHITE)
                .size((target.getBbWidth() + 1.6f) / 0.8f, 0.3f).life(6)
                .flat(UP).easeIn().build(), target.position().add(0, target.getBbHeight() * 0.5, 0), Vec3.ZERO);
        // Tougher targets lower the measuring sound: bite 1 drops its pitch from 1.1 to 0.8.
        Sfx.play(level, at0, CLEAVE_MEASURE, 0.8f, 1.1f - bite * 0.3f);
        // Cuts land three ticks apart; the last one is rolled a further 90 degrees and finishes.
        for (int i = 0; i < hits; i++) {
            final int n = i;
            final boolean last = i == hits - 1;
            // Cuts are scheduled at ticks 4, 7 and 10; each checks that caster and target are both
            // alive, so a death ends the chain silently.
            Scheduler.later(4 + i * 3, () -> {
                if (!target.isAlive() || !caster.isAlive()) return;
                RandomSource r = level.getRandom();
                Vec3 at = mid(target);
                // The direction is recomputed from the caster's eye to the target on each cut, so
                // the cuts follow a moving target; eye and target coinciding falls back to the
                // caster's look.
                Vec3 look = at.subtract(ctx.eye());
                look = look.lengthSqr() < 1e-4 ? ctx.look() : look.normalize();
                // Alternating sides, 40 to 70 degrees each.
                float roll = (n % 2 == 0 ? 1 : -1) * (40 + r.nextFloat() * 30) + (last ? 90 : 0);
                // Rolls alternate sign, for example +55, then -48, then for a final third cut +62
                // + 90 = 152.
                Vec3 axis = rollAxis(look, roll);
                // The target's height gives the reference size; the bite enlarges it.
                float size = (float) (0.9 + target.getBbHeight() * 0.55 + bite * 0.6);
                // Frames are cleared before each cut, as hurt does, since the cuts come only three
                // ticks apart.
                Hits.noFrames(target);
                Aim.technique(caster, target, perHit);
                crescent(level, at.subtract(look.scale(0.4)), look, roll, size, 6);
                split(level, at, axis, size, 1.2f + target.getBbWidth() + bite);
                // The hairline count rises with bite and on the finish: bite 1 on the last cut
                // gives 4 + 4 + 3 = 11.
                hairlines(level, at, look, 4 + (int) (bite * 4) + (last ? 3 : 0), size);
                // The chop pitch climbs 0.05 per cut and drops by up to 0.3 with bite.
                Sfx.play(level, at, CLEAVE_CHOP, 1.0f + bite * 0.4f, 1.15f - bite * 0.3f + n * 0.05f);
                if (sp != null) Fx.kick(sp, (int) (25 + 25 * bite));
                // Ground kick strength rises per cut: 0.5, 0.8, then 1.1.
                Feel.groundKick(level, target.position().add(0, 0.2, 0), CRIMSON, 0.5f + 0.3f * n);
                // Every cut staggers; the last one knocks the target back.
                Feel.stagger(target, 8);
                // Each cut nudges the target 0.12 along the cut direction.
                Aim.addPush(target, look.scale(0.12));
                if (last) {
                    // Weaker targets fly farther: knock strength 0.9 + 0.3 × (1 − bite) is 1.2 at
                    // bite 0 and 0.9 at bite 1.
                    Aim.knockFrom(target, caster.position(), 0.9 + 0.3 * (1 - bite), 0.35);
                    Fx.impact(level, at, look, CRIMSON, 1.1f + bite * 0.8f);
                    Feel.felt(target, 1.2f);
                    Feel.settle(level, target.position(), 1f, Fx.blood(1.2f), 8);
                    // A dark slash crossing the finishing cut.
                    Fx.slash(level, at.add(look.scale(0.3)), look, roll + 90, INK, size * 1.2f, 7);
                    if (sp != null) {
                        Fx.hitStop(sp, 3, (int) (50 + 40 * bite));
                        Fx.rumble(sp, 70, 8);
                    }
                }
            });
        }
    }

    // ------------------------------------------------------------------ Lunge

    private static void lunge(MoveContext ctx) {
        ServerLevel level = ctx.level();
        LivingEntity caster = ctx.caster();
        Vec3 look = ctx.look();
        // Mostly horizontal: the pitch is clamped.
        Vec3 flat = new Vec3(look.x, Math.max(-0.2, Math.min(0.3, look.y)), look.z).normalize();
        Feel.skid(level, caster, flat, 0.6f);
        Fx.sound(level, caster.position(), SoundEvents.PLAYER_ATTACK_NODAMAGE, 0.6f, 0.7f);
        // Shared by every run of the repeat below, so each entity is cut once per Lunge however
        // many ticks it stays in range.
        Set<Integer> hit = new HashSet<>();
        // One fixed plane at roll 30 for every victim's mark and split.
        Vec3 axis = rollAxis(flat, 30);

        Scheduler.later(2, () -> {
            if (!caster.isAlive()) return;
            // The dash is 2.1 along flat plus 0.15 up; the fall distance is reset right after the
            // push.
            Aim.push(caster, flat.scale(2.1).add(0, 0.15, 0));
            caster.resetFallDistance();
            Sfx.play(level, caster.position(), Sfx.BOOST, 0.9f, 1.2f);
            Sfx.play(level, caster.position(), DISMANTLE_CAST, 0.9f, 0.8f);
            // The push-off.
            Feel.groundKick(level, caster.position().add(0, 0.2, 0), CRIMSON, 0.7f);
            Fx.spawn(level, ParticleTypes.GUST, caster.position().add(0, 1, 0), 1, 0.1, 0);

            // Speed lines and a camera kick for the caster.
            if (ctx.player() != null) {
                Fx.speedLines(ctx.player(), CRIMSON, 0.35f, 10);
                Fx.kick(ctx.player(), 30);
            }
            // The cut rides the body for eight ticks, and anything it passes through comes apart.
            Scheduler.repeat(8, t -> {
                // Returning false ends the repeat early if the caster dies; each run clears blocks
                // within 1.8 of the body and catches living things within 2.4.
                if (!caster.isAlive()) return false;
                Vec3 c = mid(caster);
                // Streaks trailing behind the body.
                if (t % 2 == 0) Fx.streaks(level, c.subtract(flat.scale(2.5)), c.add(flat.scale(0.5)), CRIMSON, 4);
                // Streaks are drawn on even runs, and on odd runs a grounded caster leaves skid
                // marks.
                if (t % 2 == 1 && caster.onGround()) Feel.skid(level, caster, flat, 0.5f);
                Destruction.mow(level, c, 1.8);
                for (LivingEntity e : Aim.around(level, c, 2.4, caster)) {
                    if (!hit.add(e.getId())) continue;
                    Fx.slash(level, mid(e), flat, 30f, CRIMSON, 1.2f + e.getBbHeight() * 0.3f, 5);
                    // Feel 1 pushes victims along the dash direction and gives the caster the full
                    // hit feedback.
                    markAndSplit(level, e, axis, () -> {
                        Hits.noFrames(e);
                        ctx.damage(e, 8f);
                    }, caster, flat, 1f);
                }
                // The last of the eight runs marks where the dash settles.
                if (t == 7) {
                    Feel.groundKick(level, caster.position().add(0, 0.2, 0), CRIMSON, 0.5f);
                    Fx.sound(level, caster.position(), SoundEvents.GRAVEL_STEP, 0.9f, 0.7f);
                }
                return true;
            });
        });
    }

    // ------------------------------------------------------------------ Barrage

    private static void barrage(MoveContext ctx) {
        LivingEntity caster = ctx.caster();
        ServerLevel level = ctx.level();
        RandomSource r = caster.getRandom();
        float power = ctx.power();
        Vec3 look = ctx.look();
        // Cuts start 0.8 ahead of the eye and 0.2 below it.
        Vec3 base = ctx.eye().add(look.scale(0.8)).add(0, -0.2, 0);

        // Three scattered cuts per pulse
        for (int i = 0; i < 3; i++) {
            // Directions spread more sideways (0.12) than vertically (0.08), and start points
            // scatter around base by up to about a block.
            Vec3 dir = look.add(r.nextGaussian() * 0.12, r.nextGaussian() * 0.08, r.nextGaussian() * 0.12);
            Vec3 from = base.add(r.nextGaussian() * 0.6, r.nextGaussian() * 0.4, r.nextGaussian() * 0.6);
            // Each cut flies at 3.2 for 30 ticks, about 96 blocks, deals 5 × power, cuts terrain
            // along its path, has no end cut, marks every 4 ticks and carries feel 0.3, too low
            // for caster feedback in markAndSplit.
            slash(caster, from, dir, 3.2, 30, r.nextFloat() * 180f, 5f * power,
                    1.1 + 0.3 * power, Terrain.CUT, 0, 0x5A0A12, TechniqueProjectile.Visual.NONE, 4, 0.3f).ghost();
        }
        // One stray cut drawn a few blocks ahead
        Vec3 p = base.add(look.scale(3 + r.nextDouble() * 6)).add(r.nextGaussian() * 1.2, r.nextGaussian() * 0.8, r.nextGaussian() * 1.2);
        // A stray mark 3 to 9 blocks ahead, with half-length between 1 and 2.5; it has no effect
        // beyond the visual.
        incision(level, p, randomAxis(r), 1 + r.nextDouble() * 1.5, 5, true);
        Sfx.play(level, caster.position(), CUT_LIGHT, 0.9f, 0.85f + r.nextFloat() * 0.4f);
    }

    // ------------------------------------------------------------------ Spiderweb

    private static void spiderweb(MoveContext ctx) {
        ServerLevel level = ctx.level();
        LivingEntity caster = ctx.caster();
        float power = ctx.power();
        int lines = 12;
        // Twelve radial lines; the radius grows with power and is 14 at power 1.
        double radius = 10 + 4f * power;
        // Everything waits three ticks and reads the caster's position then, so moving during the
        // wind-up moves the web.
        Scheduler.later(3, () -> {
            if (!caster.isAlive()) return;
            RandomSource r = level.getRandom();
            Vec3 c = caster.position();
            Vec3 g = c.add(0, 0.08, 0); // draw at ground level, not at torso level

            // The slam: a dark ring, a crimson shockwave, a flash, dust and a screen punch for
            // everyone nearby.
            Fx.one(level, Fx.particle(FxKind.SHOCKWAVE).color(INK)
                    .size(0.3f, 3.2f).life(12).flat(UP).easeOut().dark().build(), g, Vec3.ZERO);
            // The crimson shockwave spans the whole web radius.
            Fx.shockwave(level, g, UP, CRIMSON, radius, 16);
            Fx.flash(level, c.add(0, 0.3, 0), CRIMSON, 1.2f, 6);
            // Black crack lines first, crimson on top.
            Fx.cracks(level, Fx.dust(INK, 1.2f), g, radius, lines);
            Fx.cracks(level, Fx.glowDust(CRIMSON, 0.8f), g, radius * 0.9, lines);
            Fx.dustWave(level, c, radius * 0.6, 14);
            Sfx.play(level, c, SPIDERWEB, 1.6f);
            // The screen punch reaches 2.2 × radius, 30.8 blocks at power 1.
            Fx.punchNear(level, c, radius * 2.2, 0.75f);

            int segments = 4;
            // Lines start 1.5 blocks out and the remaining radius splits into four segments:
            // radius 14 gives segments of 3.125.
            double segLen = (radius - 1.5) / segments;
            // Each line is cut outward segment by segment: first a mark, three ticks later the cut.
            for (int i = 0; i < lines; i++) {
                // Lines are spaced 30 degrees apart, each with a small Gaussian jitter of 0.08
                // radians.
                double a = Math.PI * 2 * i / lines + r.nextGaussian() * 0.08;
                Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
                for (int s = 0; s < segments; s++) {
                    // Cuts start 0.6 below the caster's feet and the mark floats 0.7 higher,
                    // halfway along the segment; for s = 2 at radius 14 the segment starts 7.75
                    // out and its mark sits at 9.31.
                    Vec3 origin = c.add(dir.scale(1.5 + s * segLen)).add(0, -0.6, 0);
                    Vec3 mid = origin.add(dir.scale(segLen * 0.5)).add(0, 0.7, 0);
                    // seg copies the loop variable because the lambda below needs an effectively
                    // final value.
                    int seg = s;
                    // Marks appear at ticks 1, 3, 5 and 7 going outward and each cut follows 3
                    // ticks later, at 4, 6, 8 and 10, so the web spreads from the centre.
                    Scheduler.later(1 + s * 2, () -> incision(level, mid, dir, segLen * 0.55, 5, false));
                    Scheduler.later(1 + s * 2 + 3, () -> {
                        // A vertical sheet along the line, one segment long and 2.2 to either
                        // side.
                        Destruction.cut(level, origin, dir, UP, segLen, 2.2);
                        // Throw up debris from the parted ground.
                        Destruction.debris(level, mid, 1.8, 2, 0.15, 1.0);
                        Fx.chunkBurst(level, mid.add(0, -0.4, 0), UP, 3, 0.45f);
                        // Sparks at the end of each line.
                        if (seg == segments - 1) {
                            Fx.sparks(level, mid, UP, CRIMSON, 4, 0.35f, 0.5f);
                        }
                    });
                }
            }
            // One cut sound per segment, rising in pitch as the web spreads.
            for (int s = 0; s < segments; s++) {
                // Pitches 0.6, 0.7, 0.8 and 0.9, played at the same ticks as each ring of segment
                // cuts.
                float pitch = 0.6f + 0.1f * s;
                Scheduler.later(1 + s * 2 + 3, () -> Sfx.play(level, c, CUT_LIGHT, 1.3f, pitch));
            }

            // Everything caught in the web is split; survivors are thrown up and outward
            for (LivingEntity e : ctx.around(c, radius)) {
                // Only entities within 4 blocks of the caster's height are caught.
                if (Math.abs(e.getY() - c.y) > 4) continue;
                // The split reaches entities as the web spreads: 10 blocks away means 10 / 2.5 + 1
                // = 5 ticks, and markAndSplit then adds its own delay before the damage.
                int delay = (int) (e.position().distanceTo(c) / 2.5) + 1;
                Scheduler.later(delay, () -> {
                    if (!e.isAlive()) return;
                    markAndSplit(level,
                            e, UP,
                            () -> {
                                Hits.noFrames(e);
                                ctx.damage(e, 16f);
                                // The upward throw adds 1.0 to the target's current velocity; the
                                // outward push comes from markAndSplit, using the vector from the
                                // caster to the target with feel 1.2.
                                Aim.push(e, e.getDeltaMovement().add(0, 1.0, 0));
                            },
                            caster, e.position().subtract(c), 1.2f);
                });
            }
        });
    }

    // ------------------------------------------------------------------ Fuga

    private static FxOptions wisp(int from, int to, float size, int life) {
        // WISP options for the Fuga release cone, with flicker and hot always set.
        return Fx.particle(FxKind.WISP).color(from).to(to).size(size, size * 0.3f).life(life).gravity(-0.02f)
                .flicker().hot().build();
    }

    // Position of the drawing hand at tick t of the Fuga draw: the arm swings about the
    // shoulder through keyframed angles, smoothstepped between keys.
    public static Vec3 fugaHand(LivingEntity caster, int t) {
        // Forward and right come from body yaw: yaw 0 gives forward (0,0,1) and right (-1,0,0);
        // the shoulder sits at 78 percent of height and 0.36 to the right.
        double yaw = Math.toRadians(caster.yBodyRot);
        Vec3 fwd = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        Vec3 shoulder = caster.position().add(0, caster.getBbHeight() * 0.78, 0).add(right.scale(0.36));
        // Keyframes as tick and arm angle in degrees: 0 hangs the hand straight down, 90 points it
        // forward and 180 raises it overhead.
        double[][] keys = {{0, 20}, {5, 40}, {10, -30}, {17, 120}, {22, 165}, {24, 150}};
        // Ticks past the last key keep its angle of 150.
        double phi = keys[keys.length - 1][1];
        for (int i = 1; i < keys.length; i++) {
            if (t <= keys[i][0]) {
                double f = (t - keys[i - 1][0]) / (keys[i][0] - keys[i - 1][0]);
                // Smoothstep eases between keys: at tick 7, between keys 5 and 10, f is 0.4 and
                // eases to 0.352, so phi = 40 − 70 × 0.352 ≈ 15.4 degrees.
                f = f * f * (3 - 2 * f);
                phi = keys[i - 1][1] + (keys[i][1] - keys[i - 1][1]) * f;
                break;
            }
        }
        double a = Math.toRadians(phi);
        // The hand is 0.75 from the shoulder, swung in the vertical plane through the body's
        // forward direction.
        return shoulder.add(fwd.scale(Math.sin(a) * 0.75)).add(0, -Math.cos(a) * 0.75, 0);
    }

    /**
     * Runs each charging tick with ctx.ticks(); before FUGA_BOW the only effect is the one-off
     * opening at tick 2.
     */
    private static void fireArrowCharging(MoveContext ctx) {
        ServerLevel level = ctx.level();
        LivingEntity caster = ctx.caster();
        int t = ctx.ticks();
        if (t == 2) {
            Sfx.play(level, caster.position(), FUGA_OPEN, 1.4f);
            Fx.one(level, Fx.particle(FxKind.SHOCKWAVE).color(EMBER).to(FLAME)
                    .size(0.3f, 3.5f).life(16).flat(UP).easeOut().flash().build(),
                    caster.position().add(0, 0.08, 0), Vec3.ZERO);
        }
        // Nothing more until the bow is drawn.
        if (t < FUGA_BOW) return;
        // Draw strength is 0 at tick 24 and reaches 1 at tick 54; tick 39 gives 0.5.
        float draw = Math.min(1f, (t - FUGA_BOW) / 30f);
        if (t % 6 == 0) Fx.embers(level, caster.position().add(0, 0.2, 0), FLAME, 3, 1.2 + draw);
        if (t % 10 == 0) {
            Fx.sound(level, caster.position(), SoundEvents.FIRE_AMBIENT, 1.2f, 0.6f + draw * 0.3f);
            // Every tenth tick the ground around the caster is scorched within 2 to 4 blocks as
            // the draw grows.
            Destruction.scorch(level, caster.position(), 2f + draw * 2f, 0.2f);
        }
    }

    private static void fireArrow(MoveContext ctx) {
        ServerLevel level = ctx.level();
        LivingEntity caster = ctx.caster();
        Vec3 look = ctx.look();
        // The arrow starts 1.5 ahead of the eye and 0.2 below it.
        Vec3 from = ctx.eye().add(look.scale(1.5)).add(0, -0.2, 0);
        // Charge and power are captured now and fed to blast when the arrow expires.
        float charge = ctx.charge();
        float power = ctx.power();
        // 300 ticks of fire resistance, with no particles but with an icon, outlasting the longest
        // 90-tick flight plus the blast's two seconds of lingering fire.
        caster.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 300, 0, false, false, true));
        // The arrow is an invisible projectile with its own behaviour; the look captured at cast,
        // not the arrow's final velocity, later sets the blast's trail direction.
        TechniqueProjectile fuga = TechniqueProjectile.spawn(caster, TechniqueProjectile.Visual.NONE, FIRE, 1.6f,
                from, look.scale(FUGA_SPEED), FUGA_LIFE, new TechniqueProjectile.Behavior() {
                    @Override
                    public void onTick(TechniqueProjectile p, ServerLevel l) {
                        Vec3 v = p.getDeltaMovement();
                        // A flame line from last tick's position to this one keeps the trail
                        // continuous at 5 blocks per tick.
                        Fx.line(l, ParticleTypes.FLAME, p.position().subtract(v), p.position(), 2, 0.04f);
                        if (p.tickCount % 3 == 0) Fx.embers(l, p.position(), FIRE, 3, 0.4);
                        if (p.tickCount % 7 == 0) Fx.sound(l, p.position(), SoundEvents.FIRE_AMBIENT, 1.4f, 0.8f);
                    }

                    @Override
                    public boolean onHitBlock(TechniqueProjectile p, ServerLevel l, BlockHitResult hit) {
                        // Pull back out of the block so the blast goes off in front of it.
                        Vec3 at = hit.getLocation().subtract(p.getDeltaMovement().normalize().scale(0.5));
                        p.setPos(at.x, at.y, at.z);
                        return true;
                    }

                    @Override
                    public void onExpire(TechniqueProjectile p, ServerLevel l) {
                        // With no owner left, expiry ends without any blast.
                        Entity owner = p.getOwner();
                        if (owner == null) return;
                        // With the jjk.autotest system property set, the detonation range from the
                        // owner's eye is logged.
                        if (Boolean.getBoolean("jjk.autotest")) {
                            JJK.LOGGER.info("[Range] Fuga detonated {} blocks from the caster",
                                    String.format("%.1f", p.position().distanceTo(owner.getEyePosition())));
                        }
                        blast(owner, l, p.position(), look, charge, power, true);
                    }
                });
        // spawn can give null here; the set-piece is only sent with a real projectile and its id.
        if (fuga != null) {
            fuga.setInvisible(true);
            SetPiece.send(level, SetPiece.FUGA, from, look, 1.6f, fuga.getId(), 0f, 92, FIRE, FIRE_HOT, 520.0);
        }
        Sfx.play(level, from, FUGA_LOOSE, 1.8f);
        Fx.flash(level, from, EMBER, 1.3f, 6);
        Fx.cone(level, wisp(FIRE_HOT, FIRE, 0.2f, 10), from, look, 0.35f, 16, 0.6f);
        Fx.sparks(level, from, look, EMBER, 14, 0.8f, 0.35f);
        // Nearby players within 24 blocks are shaken; screen, hit-stop and speed lines are only
        // for a player caster.
        Fx.shakeNear(level, from, 24.0, 10);
        if (ctx.player() != null) {
            ServerPlayer sp = ctx.player();
            Fx.screen(sp, 7, 10, 0);
            Fx.hitStop(sp, 2, 45);
            Fx.speedLines(sp, 0xFFB070, 0.35f, 12);
        }
        // Recoil.
        Aim.addPush(caster, look.scale(-0.6).add(0, 0.15, 0));
    }

    /**
     * Detonation used on Fuga's expiry; with shockwave set it also lays an explosion trail along
     * the horizontal part of dir.
     */
    static void blast(Entity owner, ServerLevel level, Vec3 at, Vec3 dir, float charge, float power, boolean shockwave) {
        // Charge 1 at power 1 gives 12, charge 0.5 gives 10, and charge 1 at power 3 would reach
        // 16.4, capped to 16.
        float pw = Math.min(16f, 8f + 4f * charge + 2.2f * (power - 1f));
        Fx.flash(level, at, 0xFFE8C0, 3f + pw * 0.25f, 8);
        Destruction.explode(owner, at, pw, true);
        Sfx.play(level, at, FUGA_BLAST, 4f);
        Fx.one(level, Fx.particle(FxKind.SHOCKWAVE).color(0xFFFFFF).to(FLAME)
                .size(0.5f, pw * 2.2f).life(22).flat(UP).easeOut().flash().build(), at, Vec3.ZERO);
        SetPiece.send(level, SetPiece.FUGA, at, Vec3.ZERO, pw, 0, 1f, 64, FIRE, FIRE_HOT, 320.0);
        Fx.spawn(level, ParticleTypes.FLAME, at, 60, pw * 0.3, 0.12);
        Fx.punchNear(level, at, 60f + pw * 3f, 1f);
        // A ring of secondary explosions around the centre.
        Scheduler.later(3, () -> {
            // Six secondary blasts three ticks later, 60 degrees apart plus up to about 29 degrees
            // of jitter, at 0.6 × pw from the centre with 0.45 × pw strength: pw 12 puts them 7.2
            // out at 5.4.
            RandomSource r = level.getRandom();
            for (int i = 0; i < 6; i++) {
                double a = Math.PI * 2 * i / 6.0 + r.nextDouble() * 0.5;
                Vec3 p = at.add(Math.cos(a) * pw * 0.6, r.nextDouble() * 2 - 1, Math.sin(a) * pw * 0.6);
                Destruction.explode(owner, p, pw * 0.45f, true);
            }
        });
        if (shockwave) {
            // The trail runs horizontally from 0.6 × pw to 2.6 × pw ahead, 7.2 to 31.2 blocks for
            // pw 12; a shot straight up or down has no horizontal part and gets no trail.
            Vec3 flat = new Vec3(dir.x, 0, dir.z);
            if (flat.lengthSqr() > 1e-4) {
                flat = flat.normalize();
                Destruction.explosionTrail(owner, at.add(flat.scale(pw * 0.6)), at.add(flat.scale(pw * 2.6)),
                        pw * 0.45f, 5, 3, true);
            }
        }
        // Lingering fire for two seconds.
        Scheduler.repeat(40, t -> {
            // Only every fifth tick of the two seconds emits, and the spread radius grows from 0.6
            // × pw towards 1.4 × pw.
            if (t % 5 != 0) return true;
            RandomSource r = level.getRandom();
            double rad = pw * (0.6 + t / 40.0 * 0.8);
            Vec3 p = at.add(r.nextGaussian() * rad * 0.4, 0.5, r.nextGaussian() * rad * 0.4);
            Fx.embers(level, p, FLAME, 10, rad * 0.5);
            if (t % 10 == 0) Fx.cone(level, ParticleTypes.FLAME, p, UP, 0.5f, 12, 0.2f);
            return true;
        });
        Scheduler.later(10, () -> {
            // Half a second after the blast the ground is scorched out to 1.7 × pw and set alight
            // out to 1.4 × pw.
            Destruction.scorch(level, at, pw * 1.7, 0.75f);
            Destruction.ignite(level, at, pw * 1.4, 0.3f);
        });
        // Damage falls off with distance, down to 35% at the edge.
        float dmg = 35f * power;
        // Radius 1.2 × pw is 14.4 for pw 12; an entity 7 blocks away takes 35 × (1 − 7/15.4) ≈
        // 19.1 at power 1, and at 12 blocks the factor 0.22 is raised to the 0.35 floor, giving
        // 12.25.
        double radius = pw * 1.2;
        for (LivingEntity e : Aim.around(level, at, radius, owner)) {
            double d = mid(e).distanceTo(at);
            Hits.noFrames(e);
            Aim.technique(owner, e, (float) (dmg * Math.max(0.35, 1 - d / (radius + 1))));
            // Every entity in range also burns for 10 seconds and is knocked away from the centre.
            e.igniteForSeconds(10f);
            Aim.knockFrom(e, at, 2.5, 1.0);
        }
    }

    // ------------------------------------------------------------------ World Cutting Slash

    private static void worldSlashCharging(MoveContext ctx) {
        // Called each charging tick; effects are picked by tick modulus, so their rate is fixed
        // while their size follows the charge c.
        ServerLevel level = ctx.level();
        LivingEntity caster = ctx.caster();
        int t = ctx.ticks();
        float c = ctx.charge();
        Vec3 look = ctx.look();
        Vec3 front = ctx.eye().add(look.scale(1.5));
        ServerPlayer sp = ctx.player();
        if (t == 1) Fx.sound(level, caster.position(), SoundEvents.WARDEN_SONIC_CHARGE, 1.6f, 0.5f);
        // The cut grows in front of the caster as the charge builds.
        Vec3 axis = rollAxis(look, 65);
        // The growing mark's half-length is 0.5 + 3 × c, reaching 3.5 at full charge, redrawn
        // every second tick with a 3-tick life.
        double len = 0.5 + c * 3f;
        if (t % 2 == 0) incision(level, front, axis, len, 3, true);
        if (t % 6 == 3) {
            // Every sixth tick a spark leaps from a randomly chosen end of the mark.
            Vec3 end = front.add(axis.scale((level.getRandom().nextBoolean() ? 1 : -1) * len));
            Fx.lightning(level, end, end.add(randomAxis(level.getRandom()).scale(0.6 + c)), CRIMSON, 0.3f, true);
        }
        if (t % 4 == 0) Fx.gather(level, ctx.hand(true), CRIMSON, 2.5, 6, 10);
        if (t % 5 == 0) {
            Fx.one(level, Fx.particle(FxKind.RING).color(CRIMSON).to(INK)
                    .size((2.5f + c * 3f) / 0.8f, 0.4f).life(12).flat(UP).easeIn().build(),
                    caster.position().add(0, 0.06, 0), Vec3.ZERO);
        }
        if (t % 10 == 0) {
            Sfx.play(level, front, WORLD_STRAIN, 0.8f + c * 0.6f, 0.8f + c * 0.3f);
            Fx.shakeNear(level, front, 20.0, 4);
            // The colour-split screen effect is only for a player caster at full charge.
            if (sp != null && c >= 1f) Fx.chroma(sp, 10, 35);
        }
    }

    /**
     * After a short beat, spawns a pass-through visual plane and a scheduled cut that advances one
     * segment per tick along the look direction.
     */
    private static void worldSlash(MoveContext ctx) {
        ServerLevel level = ctx.level();
        LivingEntity caster = ctx.caster();
        Vec3 dir = ctx.look();
        float c = ctx.charge();
        float power = ctx.power();
        RandomSource r = level.getRandom();
        // The roll is 55 to 80 degrees either way, a steep diagonal plane.
        float roll = (r.nextBoolean() ? 1 : -1) * (55f + r.nextFloat() * 25f);
        Vec3 axis = rollAxis(dir, roll);
        // The plane's normal, perpendicular to both the flight direction and the cut axis; it
        // spaces the three stacked cuts, aims the debris bursts and measures each target's
        // distance from the plane.
        Vec3 normal = dir.cross(axis).normalize();
        Vec3 origin = ctx.eye().add(dir.scale(1.5));
        // A full charge at power 1 gives 400 blocks and no charge 320; each power step above 1
        // adds 8.
        double length = WORLD_SLASH_REACH * (0.8 + 0.2 * c) + 8f * (power - 1f);
        // Half-width is 15 at full charge and power 1, and 11 with no charge.
        double half = 11f + 4f * c + 1.5 * (power - 1f);
        float dmg = 90f * power;
        // A short pause before the release.
        int beat = 8;
        // Charging stays quiet for 10 ticks, two beyond the 8-tick beat, and the mark below lives
        // 12, through the release.
        Casting.quietCharge(caster, beat + 2);
        incision(level, origin, axis, half * 0.6, beat + 4, true);
        // The preview line is capped at 24 blocks however long the cut.
        Fx.lightning(level, origin, origin.add(dir.scale(Math.min(24.0, length))), CRIMSON, 0.12f, true);
        Sfx.play(level, origin, WORLD_HUSH, 1.2f);
        for (ServerPlayer near : level.players()) {
            near.position().distanceTo(caster.position());
        }
        // A player caster gets a hit-stop during the beat.
        if (ctx.player() != null) Fx.hitStop(ctx.player(), 5, 30);

        Scheduler.later(beat, () -> {
            if (!caster.isAlive()) return;
            // At 6 blocks per tick the visual plane lives ceil(length / 6) + 1 ticks, 68 for 400
            // blocks, one more than the cut takes.
            double speed = 6.0;
            if (Boolean.getBoolean("jjk.autotest")) {
                JJK.LOGGER.info("[Range] World Slash released: length {} half-width {}",
                        String.format("%.0f", length), String.format("%.1f", half));
            }
            // The visible plane; it passes through everything and does no work itself.
            TechniqueProjectile.spawn(caster, TechniqueProjectile.Visual.PLANE, CRIMSON, (float) (half * 2), origin,
                    dir.scale(speed), (int) Math.ceil(length / speed) + 1, new TechniqueProjectile.Behavior() {
                        @Override
                        public boolean onHitEntity(TechniqueProjectile p, ServerLevel l, LivingEntity target) {
                            return false;
                        }

                        @Override
                        public boolean onHitBlock(TechniqueProjectile p, ServerLevel l, BlockHitResult hit) {
                            return false;
                        }
                    }).roll(roll).ghost();
            // The cut itself advances one segment per tick.
            int segments = (int) Math.ceil(length / speed);
            // Shared by every segment run, so an entity is cut once even when several segments'
            // windows cover it.
            Set<Integer> hit = new HashSet<>();
            // Run i covers the stretch from 6i to 6i + 6, and the last stretch shrinks to fit, so
            // 400 blocks make 67 runs ending with a 4-block piece.
            Scheduler.repeat(segments, i -> {
                double t0 = i * speed;
                double seg = Math.min(speed, length - t0);
                // An empty stretch ends the repeat.
                if (seg <= 0) return false;
                Vec3 a = origin.add(dir.scale(t0));
                // Every other run past 32 blocks keeps chunks loaded 24 blocks ahead of the cut.
                if (i % 2 == 0 && t0 > 32) TechniqueProjectile.keepLoaded(level, a.add(dir.scale(speed * 4)));
                // Three parallel sheets one block apart along the normal make the cut about three
                // blocks thick.
                for (int k = -1; k <= 1; k++) {
                    Destruction.cut(level, a.add(normal.scale(k)), dir, axis, seg, half);
                }
                // Seals within half a segment plus the half-width plus 1 of the segment centre are
                // torn.
                CursedSeals.tearWithin(level, a.add(dir.scale(seg * 0.5)), seg * 0.5 + half + 1);
                if (i % 2 == 0) Destruction.debris(level, a.add(dir.scale(seg * 0.5)), 3.0, 4, 0.3, 0.9);
                Vec3 gash = a.add(dir.scale(seg * 0.5));
                Fx.chunkBurst(level, gash, normal.add(0, 0.8, 0), 5, 0.7f);
                Fx.chunkBurst(level, gash, normal.reverse().add(0, 0.8, 0), 5, 0.7f);
                Vec3 segMid = a.add(dir.scale(seg * 0.5));
                // The broad search radius sqrt((seg/2)² + half²) + 2 reaches the segment's
                // corners; seg 6 and half 15 give about 17.3.
                for (LivingEntity e : Aim.around(level, segMid, Math.sqrt(seg * seg * 0.25 + half * half) + 2, caster)) {
                    // Only what lies within this segment of the plane is cut, once.
                    Vec3 rel = mid(e).subtract(origin);
                    // The target is placed in plane coordinates: along the flight, across along
                    // the cut axis, and off the plane along the normal.
                    double along = rel.dot(dir);
                    double across = rel.dot(axis);
                    double off = Math.abs(rel.dot(normal));
                    // The first run also catches things up to 2.5 behind the origin; later runs
                    // reach 1 block back so nothing falls between segments.
                    double back = i == 0 ? -2.5 : t0 - 1;
                    // The window allows 1 past each edge, and the thickness tolerance grows with
                    // body size: 2.52 for a body 0.6 wide and 1.8 tall.
                    if (along < back || along > t0 + seg + 1 || Math.abs(across) > half + 1
                            || off > 1.5 + e.getBbWidth() * 0.5 + e.getBbHeight() * 0.4) continue;
                    if (!hit.add(e.getId())) continue;
                    if (Boolean.getBoolean("jjk.autotest")) {
                        JJK.LOGGER.info("[Range] World Slash hit {} at {} blocks", e.getName().getString(),
                                String.format("%.1f", mid(e).distanceTo(origin)));
                    }
                    // Damage is 90 × power of type WORLD_SLASH, with the caster as both the direct
                    // and the owning entity.
                    hurt(level, e, ModDamage.WORLD_SLASH, caster, caster, dmg);
                    split(level, mid(e), axis, 1.2 + e.getBbHeight() * 0.5, 2f + e.getBbWidth());
                    Fx.flash(level, mid(e), 0xFFFFFF, 1.2f, 5);
                    // Players who are hit get their own hit-stop.
                    if (e instanceof ServerPlayer tp) Fx.hitStop(tp, 4, 90);
                }
                // The leading edge gets a full-width mark on every run.
                Vec3 lead = a.add(dir.scale(seg));
                incision(level, lead, axis, half, 5, true);
                // Sparks leap from both ends of the edge and a tearing sound plays every other
                // run.
                if (i % 2 == 0) {
                    Fx.lightning(level, lead.add(axis.scale(half)),
                            lead.add(axis.scale(half + 3)).add(randomAxis(r).scale(2)), CRIMSON, 0.5f, true);
                    Fx.lightning(level, lead.subtract(axis.scale(half)),
                            lead.subtract(axis.scale(half + 3)).add(randomAxis(r).scale(2)), CRIMSON, 0.5f, true);
                    Sfx.play(level, lead, WORLD_TEAR, 2.2f, 0.9f + r.nextFloat() * 0.2f);
                }
                // Embers on runs 1, 4, 7 and so on.
                if (i % 3 == 1) Fx.embers(level, segMid, CRIMSON, 8, 2.5);
                return true;
            });
            // These play at release, before the cut has travelled.
            Sfx.play(level, origin, WORLD_CUT, 4f);
            Sfx.play(level, origin.add(dir.scale(length * 0.5)), WORLD_CUT, 3f, 0.9f);
            flare(level, origin, axis, half, 8);
            Fx.sparks(level, origin, dir, CRIMSON, 24, 1.2f, 0.5f);
            Fx.flash(level, origin, 0xFFFFFF, 3.5f, 8);
            Fx.one(level, Fx.particle(FxKind.SHOCKWAVE).color(0xFFFFFF).to(CRIMSON)
                    .size(0.5f, (float) half).life(14).flat(normal).easeOut().flash().build(), origin, Vec3.ZERO);
            // Screen effects for players nearby, stronger the closer they are.
            for (ServerPlayer near : level.players()) {
                // Players within 110 blocks get screen effects scaled by k, at least 0.3: at 60
                // blocks k is 0.5, giving a shake length of 17 and chroma 70, and the caster gets
                // the stronger rumble.
                double d = near.position().distanceTo(caster.position());
                if (d < 110) {
                    float k = (float) Math.max(0.3, 1 - d / 120);
                    Fx.shake(near, (int) Math.max(8f, 35f * k), 0.4f + 0.5f * k);
                    Fx.chroma(near, 16, (int) (40 + 60 * k));
                    Fx.rumble(near, near == caster ? 100 : 70, 20);
                }
            }
            if (ctx.player() != null) {
                Fx.screen(ctx.player(), 7, 16, 0);
                Fx.speedLines(ctx.player(), 0xFFFFFF, 0.5f, 16);
                Fx.kick(ctx.player(), 80);
            }
            // Dust and smoke along the cut once it has finished.
            Scheduler.later(segments + 4, () -> {
                // Dust and smoke at 1/5 through 4/5 of the length, four ticks after the last
                // segment run is due.
                for (int k = 1; k <= 4; k++) {
                    Vec3 p = origin.add(dir.scale(length * k / 5.0));
                    Fx.dustWave(level, p, 6.0, 10);
                    Fx.smoke(level, p, 0x2C2626, 4, 3.0);
                }
            });
        });
    }

    // ------------------------------------------------------------------ Slash Field

    private static void slashFieldCharging(MoveContext ctx) {
        // Slash Field charge-up, with effects picked by tick modulus like the other charging
        // handlers.
        ServerLevel level = ctx.level();
        LivingEntity caster = ctx.caster();
        float c = ctx.charge();
        Vec3 center = mid(caster);
        RandomSource r = level.getRandom();
        int t = ctx.ticks();
        if (t % 2 == 0) {
            // Random marks around the body spread by 1.5 + 2 × c, up to 3.5 at full charge.
            Vec3 p = center.add(r.nextGaussian() * (1.5 + c * 2f), r.nextGaussian() * 0.8,
                    r.nextGaussian() * (1.5 + c * 2f));
            incision(level, p, randomAxis(r), 0.8 + c * 2f, 4, false);
        }
        if (t % 4 == 0) {
            // Every fourth tick a closing ring and a light cut, both growing with c.
            Fx.one(level, Fx.particle(FxKind.RING).color(CRIMSON).to(INK)
                    .size((2f + c * 6f) / 0.8f, 0.5f).life(10).flat(UP).easeIn().build(),
                    caster.position().add(0, 0.06, 0), Vec3.ZERO);
            Sfx.play(level, center, CUT_LIGHT, 0.5f + c * 0.4f, 0.9f + c * 0.5f);
        }
        // Every tenth tick the area around the caster is mowed within 3 to 7 blocks.
        if (t % 10 == 0) Destruction.mow(level, caster.position(), 3f + c * 4f);
    }

    /**
     * Fires three delayed waves of flying slashes in a full ring around the caster, each with its
     * own ground shockwave and debris.
     */
    private static void slashField(MoveContext ctx) {
        ServerLevel level = ctx.level();
        LivingEntity caster = ctx.caster();
        float c = ctx.charge();
        float power = ctx.power();
        // 14 slashes per wave at no charge and 18 at full charge.
        int perWave = 14 + Math.round(4f * c);
        // Half-width 2.3 and damage 22 at power 1.
        double half = 1.8 + 0.5 * power;
        float dmg = 22f * power;
        // Three waves, five ticks apart, each a full ring of slashes at a random starting angle.
        for (int w = 0; w < 3; w++) {
            int wave = w;
            // Waves fire at ticks 1, 6 and 11, each reading the caster's centre then, so the rings
            // follow a moving caster and a dead caster cancels the waves still pending.
            Scheduler.later(1 + w * 5, () -> {
                if (!caster.isAlive()) return;
                RandomSource r = level.getRandom();
                Vec3 center = mid(caster);
                // A fresh random offset each wave keeps the rings from lining up.
                double offset = r.nextDouble() * Math.PI * 2;
                for (int i = 0; i < perWave; i++) {
                    double a = offset + Math.PI * 2 * i / perWave;
                    // A slight tilt between -0.12 and 0.28 before normalising, so the slashes skim
                    // low.
                    double up = -0.12 + r.nextDouble() * 0.4;
                    Vec3 dir = new Vec3(Math.cos(a), up, Math.sin(a)).normalize();
                    // Each slash starts 1.2 out, flies at 3 for 20 ticks, cuts terrain, alternates
                    // colours by index, uses the SLASH visual, draws no path marks and passes no
                    // feel, so its hits get no push or stagger from markAndSplit.
                    slash(caster, center.add(dir.scale(1.2)), dir, 3.0, 20, r.nextFloat() * 180f, dmg, half,
                            Terrain.CUT, 0, i % 2 == 0 ? CRIMSON : BLOOD, TechniqueProjectile.Visual.SLASH, 0)
                            .ghost();
                }
                Vec3 g = caster.position().add(0, 0.08, 0);
                Fx.one(level, Fx.particle(FxKind.SHOCKWAVE).color(INK)
                        .size(0.4f, 5f + wave * 2).life(12).flat(UP).easeOut().dark().build(), g, Vec3.ZERO);
                // The shockwave radius grows 14, 19, 24 over the waves and the debris radius 10,
                // 14, 18.
                Fx.shockwave(level, g, UP, CRIMSON, 14 + wave * 5, 16);
                Destruction.debris(level, caster.position(), 10 + wave * 4, 10, 0.9, 0.9);
                Sfx.play(level, center, FIELD_WAVE, 2.4f, 1f + wave * 0.12f);
                // The first wave punches harder and also flashes.
                Fx.punchNear(level, center, 40.0, wave == 0 ? 0.8f : 0.5f);
                if (wave == 0) Fx.flash(level, center, 0xFFFFFF, 2.5f, 6);
            });
        }
        // The heavy slash sound and rumble play at once on release, before the first wave at tick
        // 1.
        Sfx.play(level, caster.position(), Sfx.SLASH_HEAVY, 2.2f, 0.7f);
        ctx.rumble(90, 20);
    }

    // ------------------------------------------------------------------ Passive

    private static float cleaveEdge(LivingEntity user, SorcererData d, LivingEntity target, DamageSource source,
                                    float amount) {
        // Below a count of 3 on the shrine_cleave counter the hit is unchanged; at 3 or more the
        // counter resets and the bonus applies.
        if (Passive.count(user, "shrine_cleave") < 3) return amount;
        Passive.resetCount(user, "shrine_cleave");
        // The bonus comes from Passive.grow with the arguments 2 and 7 and is added flat to the
        // hit.
        float bonus = Passive.grow(d, 2f, 7f);
        if (user.level() instanceof ServerLevel level) {
            // The slash visual sits at 55 percent of the target's height, aimed from the caster's
            // eye, with a random roll within ±30 degrees and a size growing 0.02 per stat level.
            Vec3 at = target.position().add(0, target.getBbHeight() * 0.55, 0);
            Vec3 fwd = at.subtract(user.getEyePosition());
            if (fwd.lengthSqr() < 1e-4) fwd = user.getLookAngle();
            Fx.slash(level, at, fwd, -30f + level.getRandom().nextFloat() * 60f, CRIMSON,
                    0.55f + 0.02f * d.statLevel(), 6);
            Sfx.play(level, at, Sfx.SLASH, 0.55f, 1.25f + level.getRandom().nextFloat() * 0.1f);
        }
        // A trace line records the bonus, formatted to one decimal.
        Passive.trace(user, String.format("cleave edge +%.1f", bonus));
        return amount + bonus;
    }
}
