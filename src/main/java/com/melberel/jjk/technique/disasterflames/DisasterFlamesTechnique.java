/*
 * Registers a volcanic fire technique and holds the server-side handlers for all seven of its
 * moves and its passive. The constructor wires each move to a static handler below. Handlers stage
 * their effects over several ticks with Scheduler.later and Scheduler.repeat, so a cast often
 * deals its damage well after the handler returns, and many delayed steps re-check that the caster
 * is still alive. Particle builders such as flame, smoke, ember, warnRing and groundGlow, and the
 * Sfx cues, are shared across moves. Package-private helpers such as eruption, eruptionWarning and
 * ground are also reachable from the rest of the package. Both meteor moves go through meteor(),
 * which plans a slanted flight, drives an invisible projectile tick by tick and hands off to
 * meteorImpact or maximumImpact; the one mutable static, lastMeteorStart, is overwritten by each
 * meteor.
 */
package com.melberel.jjk.technique.disasterflames;

import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.entity.shikigami.ShikigamiKind;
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
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.technique.feel.Feel;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Destruction;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.util.TempBlocks;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Disaster Flames: Ember Insects, Flamethrower, Eruption, Lava Rocks, Heat Wave,
 * Meteor and Maximum: Meteor. The Volcanic Body passive shrugs off fire damage and
 * sets melee targets alight. The domain is {@link IronMountainDomain}.
 */
public class DisasterFlamesTechnique extends CursedTechnique {

    /**
     * Packed 0xRRGGBB colours shared by the particle builders and effects below; ORANGE and GOLD
     * are also handed to colors() in the constructor.
     */
    static final int ORANGE = 0xFF7A14;
    static final int GOLD = 0xFFD04A;
    static final int MAGMA = 0xFF3A0A;
    static final int HOT = 0xFFFBEA;
    static final int SMOKE = 0x2E2624;
    /**
     * Local alias for the world-up vector, used as the axis for flat rings, cones, pillars and
     * shockwaves throughout.
     */
    static final Vec3 UP = Fx.UP;

    // ---- sound cues -------------------------------------------------------

    private static Sfx.Layer soundLayer(java.util.function.Supplier<net.minecraft.sounds.SoundEvent> sound, float volume,
                                        float pitch, int delay) {
        return new Sfx.Layer(sound, volume, pitch, 0.06F, delay);
    }

    /**
     * Each cue stacks vanilla sounds as (sound, volume, pitch). Where a layer has a fourth
     * argument, that layer is offset by that delay, so a cue can build up instead of firing all at
     * once.
     */
    static final Sfx.Cue IGNITE = Sfx.cue("disaster_flames_ignite",
            Sfx.layer(net.minecraft.sounds.SoundEvents.FIRECHARGE_USE, 0.7F, 1.3F),
            Sfx.layer(net.minecraft.sounds.SoundEvents.BLAZE_SHOOT, 0.45F, 1.6F),
            Sfx.layer(net.minecraft.sounds.SoundEvents.FLINTANDSTEEL_USE, 0.4F, 1.2F));
    static final Sfx.Cue EMBER_POP = Sfx.cue("disaster_flames_ember_pop",
            Sfx.layer(net.minecraft.sounds.SoundEvents.FIRECHARGE_USE, 0.45F, 1.7F),
            Sfx.layer(net.minecraft.sounds.SoundEvents.LAVA_POP, 0.5F, 1.4F),
            Sfx.layer(net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_WEAK, 0.3F, 0.8F));
    static final Sfx.Cue BREATH = Sfx.cue("disaster_flames_breath",
            Sfx.layer(net.minecraft.sounds.SoundEvents.BLAZE_SHOOT, 0.8F, 0.55F),
            Sfx.layer(net.minecraft.sounds.SoundEvents.FIRE_AMBIENT, 1.0F, 0.7F),
            Sfx.layer(net.minecraft.sounds.SoundEvents.BLAZE_BURN, 0.45F, 0.6F));
    /**
     * The rumble plays a dig and a lava ambience at once, then an impact at delay 2 and a pop at
     * delay 6, giving the warning a rolling feel before an eruption.
     */
    static final Sfx.Cue RUMBLE = Sfx.cue("disaster_flames_rumble",
            Sfx.layer(net.minecraft.sounds.SoundEvents.WARDEN_DIG, 0.8F, 0.7F),
            Sfx.layer(net.minecraft.sounds.SoundEvents.LAVA_AMBIENT, 1.0F, 0.6F),
            Sfx.layer(net.minecraft.sounds.SoundEvents.WARDEN_ATTACK_IMPACT, 0.4F, 0.5F, 2),
            Sfx.layer(net.minecraft.sounds.SoundEvents.LAVA_POP, 0.6F, 0.6F, 6));
    /**
     * The eruption cue front-loads the explosion and impact layers, then spreads pops and a
     * thunder layer over delays 2, 3 and 7.
     */
    static final Sfx.Cue ERUPTION = Sfx.cue("disaster_flames_eruption",
            Sfx.layer(net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE, 1.2F, 0.8F),
            Sfx.layer(net.minecraft.sounds.SoundEvents.WARDEN_ATTACK_IMPACT, 1.0F, 0.7F),
            Sfx.layer(net.minecraft.sounds.SoundEvents.BUCKET_EMPTY_LAVA, 1.2F, 0.55F),
            Sfx.layer(net.minecraft.sounds.SoundEvents.BLAZE_SHOOT, 0.8F, 0.5F),
            Sfx.layer(net.minecraft.sounds.SoundEvents.LAVA_POP, 1.2F, 0.6F, 2),
            Sfx.layer(net.minecraft.sounds.SoundEvents.LIGHTNING_BOLT_THUNDER, 0.35F, 0.9F, 3),
            Sfx.layer(net.minecraft.sounds.SoundEvents.LAVA_POP, 0.8F, 0.8F, 7));
    static final Sfx.Cue THROW = Sfx.cue("disaster_flames_throw",
            Sfx.layer(net.minecraft.sounds.SoundEvents.BREEZE_WIND_CHARGE_BURST, 0.6F, 0.8F),
            Sfx.layer(net.minecraft.sounds.SoundEvents.GHAST_SHOOT, 0.5F, 0.6F),
            Sfx.layer(net.minecraft.sounds.SoundEvents.FIRECHARGE_USE, 0.7F, 0.8F));
    static final Sfx.Cue MAGMA_BURST = Sfx.cue("disaster_flames_magma_burst",
            Sfx.layer(net.minecraft.sounds.SoundEvents.LAVA_POP, 1.3F, 0.6F),
            Sfx.layer(net.minecraft.sounds.SoundEvents.FIRECHARGE_USE, 1.0F, 0.6F),
            Sfx.layer(net.minecraft.sounds.SoundEvents.BUCKET_EMPTY_LAVA, 0.8F, 0.8F, 1),
            Sfx.layer(net.minecraft.sounds.SoundEvents.FIRE_AMBIENT, 1.0F, 0.6F, 4));
    static final Sfx.Cue HEAT_INHALE = Sfx.cue("disaster_flames_heat_inhale",
            Sfx.layer(net.minecraft.sounds.SoundEvents.BREEZE_INHALE, 0.7F, 0.5F),
            Sfx.layer(net.minecraft.sounds.SoundEvents.FIRE_AMBIENT, 1.0F, 0.5F),
            Sfx.layer(net.minecraft.sounds.SoundEvents.BLAZE_BURN, 0.6F, 0.5F, 2));
    static final Sfx.Cue HEAT_WAVE = Sfx.cue("disaster_flames_heat_wave",
            Sfx.layer(net.minecraft.sounds.SoundEvents.BLAZE_SHOOT, 1.3F, 0.45F),
            Sfx.layer(net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE, 0.7F, 1.1F),
            Sfx.layer(net.minecraft.sounds.SoundEvents.WIND_CHARGE_BURST, 1.0F, 0.6F),
            Sfx.layer(net.minecraft.sounds.SoundEvents.FIRECHARGE_USE, 1.0F, 0.5F),
            Sfx.layer(net.minecraft.sounds.SoundEvents.LIGHTNING_BOLT_THUNDER, 0.3F, 1.1F, 3),
            Sfx.layer(net.minecraft.sounds.SoundEvents.FIRE_AMBIENT, 1.2F, 0.6F, 4));
    static final Sfx.Cue METEOR_CALL = Sfx.cue("disaster_flames_meteor_call",
            Sfx.layer(net.minecraft.sounds.SoundEvents.GHAST_WARN, 0.8F, 0.5F),
            Sfx.layer(net.minecraft.sounds.SoundEvents.BLAZE_AMBIENT, 1.0F, 0.5F),
            Sfx.layer(net.minecraft.sounds.SoundEvents.LIGHTNING_BOLT_THUNDER, 0.45F, 0.6F, 2),
            Sfx.layer(net.minecraft.sounds.SoundEvents.ENDER_DRAGON_FLAP, 0.8F, 0.5F, 6));
    static final Sfx.Cue MAXIMUM_CALL = Sfx.cue("disaster_flames_maximum_call",
            Sfx.layer(net.minecraft.sounds.SoundEvents.ENDER_DRAGON_GROWL, 1.2F, 0.5F),
            Sfx.layer(net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE, 1.0F, 0.7F),
            Sfx.layer(net.minecraft.sounds.SoundEvents.BREEZE_WIND_CHARGE_BURST, 1.2F, 0.5F),
            Sfx.layer(net.minecraft.sounds.SoundEvents.GHAST_WARN, 1.0F, 0.5F, 3),
            Sfx.layer(net.minecraft.sounds.SoundEvents.LIGHTNING_BOLT_THUNDER, 0.6F, 0.55F, 4),
            Sfx.layer(net.minecraft.sounds.SoundEvents.ENDER_DRAGON_FLAP, 1.0F, 0.5F, 8));
    static final Sfx.Cue METEOR_ROAR = Sfx.cue("disaster_flames_meteor_roar",
            Sfx.layer(net.minecraft.sounds.SoundEvents.FIRE_AMBIENT, 1.4F, 0.5F),
            Sfx.layer(net.minecraft.sounds.SoundEvents.BLAZE_BURN, 0.9F, 0.5F),
            Sfx.layer(net.minecraft.sounds.SoundEvents.GHAST_SHOOT, 0.6F, 0.5F),
            Sfx.layer(net.minecraft.sounds.SoundEvents.BLAZE_BURN, 0.8F, 0.5F, 3));
    static final Sfx.Cue FORGE = Sfx.cue("disaster_flames_forge",
            Sfx.layer(net.minecraft.sounds.SoundEvents.LAVA_AMBIENT, 1.2F, 0.5F),
            Sfx.layer(net.minecraft.sounds.SoundEvents.FURNACE_FIRE_CRACKLE, 1.0F, 0.6F),
            Sfx.layer(net.minecraft.sounds.SoundEvents.BLAZE_BURN, 0.7F, 0.5F, 3));
    /**
     * The normal meteor impact stacks five layers at once and staggers four more out to delay 10.
     */
    static final Sfx.Cue METEOR_IMPACT = Sfx.cue("disaster_flames_meteor_impact",
            Sfx.layer(net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE, 2.0F, 0.6F),
            Sfx.layer(net.minecraft.sounds.SoundEvents.WARDEN_ATTACK_IMPACT, 1.6F, 0.6F),
            Sfx.layer(net.minecraft.sounds.SoundEvents.DRAGON_FIREBALL_EXPLODE, 1.4F, 0.6F),
            Sfx.layer(net.minecraft.sounds.SoundEvents.MACE_SMASH_GROUND_HEAVY, 1.4F, 0.6F),
            Sfx.layer(net.minecraft.sounds.SoundEvents.LIGHTNING_BOLT_IMPACT, 0.8F, 0.5F),
            Sfx.layer(net.minecraft.sounds.SoundEvents.DEEPSLATE_BREAK, 1.0F, 0.5F, 1),
            Sfx.layer(net.minecraft.sounds.SoundEvents.LIGHTNING_BOLT_THUNDER, 0.7F, 0.8F, 3),
            Sfx.layer(net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE, 0.8F, 0.5F, 8),
            Sfx.layer(net.minecraft.sounds.SoundEvents.LAVA_POP, 1.2F, 0.5F, 10));
    /**
     * The maximum impact uses lower pitches and longer delays than METEOR_IMPACT, with its last
     * thunder layer at delay 16.
     */
    static final Sfx.Cue MAXIMUM_IMPACT = Sfx.cue("disaster_flames_maximum_impact",
            Sfx.layer(net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE, 2.5F, 0.5F),
            Sfx.layer(net.minecraft.sounds.SoundEvents.WARDEN_ATTACK_IMPACT, 2.0F, 0.5F),
            Sfx.layer(net.minecraft.sounds.SoundEvents.WARDEN_SONIC_BOOM, 1.0F, 0.5F),
            Sfx.layer(net.minecraft.sounds.SoundEvents.DRAGON_FIREBALL_EXPLODE, 1.8F, 0.5F),
            Sfx.layer(net.minecraft.sounds.SoundEvents.MACE_SMASH_GROUND_HEAVY, 1.8F, 0.5F),
            Sfx.layer(net.minecraft.sounds.SoundEvents.LIGHTNING_BOLT_THUNDER, 1.2F, 0.5F, 2),
            Sfx.layer(net.minecraft.sounds.SoundEvents.DEEPSLATE_BREAK, 1.4F, 0.5F, 4),
            Sfx.layer(net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE, 1.2F, 0.5F, 9),
            Sfx.layer(net.minecraft.sounds.SoundEvents.LAVA_POP, 1.4F, 0.5F, 12),
            Sfx.layer(net.minecraft.sounds.SoundEvents.LIGHTNING_BOLT_THUNDER, 0.6F, 0.55F, 16));
    /**
     * Cue for the domain; its final thunder layer sits at delay 20, well after the opening layers.
     */
    static final Sfx.Cue IRON_MOUNTAIN = Sfx.cue("disaster_flames_iron_mountain",
            Sfx.layer(net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE, 1.4F, 0.5F),
            Sfx.layer(net.minecraft.sounds.SoundEvents.WARDEN_EMERGE, 1.4F, 0.6F),
            Sfx.layer(net.minecraft.sounds.SoundEvents.LAVA_AMBIENT, 1.5F, 0.5F),
            Sfx.layer(net.minecraft.sounds.SoundEvents.AMBIENT_BASALT_DELTAS_ADDITIONS, 1.2F, 0.6F, 2),
            Sfx.layer(net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE, 1.3F, 0.5F, 4),
            Sfx.layer(net.minecraft.sounds.SoundEvents.BUCKET_EMPTY_LAVA, 1.4F, 0.5F, 4),
            Sfx.layer(net.minecraft.sounds.SoundEvents.LIGHTNING_BOLT_THUNDER, 0.5F, 0.5F, 20));

    // ---- particle vocabulary ---------------------------------------------

    /** Large flames with an even life become lava particles; the rest are cursed fire. */
    static ParticleOptions flame(float size, int life) {
        // Only sizes of at least 0.7 with an even life become vanilla lava particles. For example,
        // flame(0.7F, 16) gives LAVA, while flame(0.5F, 12) gives cursed fire of size min(0.9,
        // 0.12 + 0.225) = 0.345, and any odd life always falls through to cursed fire.
        if (size >= 0.7F && (life & 1) == 0) return ParticleTypes.LAVA;
        // The cursed-fire size grows linearly with the requested size but is capped at 0.9, which
        // is reached once size is about 1.73.
        return Fx.cursedFire(Math.min(0.9F, 0.12F + size * 0.45F), life);
    }

    /** A streaming jet of plain flame; size and life are not used. */
    static ParticleOptions flameJet(float from, float to, int life) {
        return ParticleTypes.FLAME;
    }

    /** A hot glowing mote that drifts up like a live ember. */
    static FxOptions ember() {
        // Negative gravity makes the mote rise. The colour runs from GOLD to MAGMA as the 0.06
        // size shrinks to zero over 34 ticks, so an ember dims and vanishes as it climbs.
        return Fx.particle(FxKind.MOTE).color(GOLD).to(MAGMA).size(0.06F, 0.0F)
                .life(34).gravity(-0.035F) // heat lift — embers rise, then fade
                .drag(0.95F).glowing().flicker().hot().build();
    }

    /** A lava bead flying in an arc (it cools as it goes). */
    static FxOptions lavaBomb(float size) {
        // Positive gravity of 0.9 with light drag gives the bead a falling arc. Its size halves
        // over its 40-tick life, and collide() lets it stop on blocks.
        return Fx.particle(FxKind.CORE).color(0xFFD27A).to(0x4A0E04).size(size, size * 0.5F)
                .life(40).gravity(0.9F).drag(0.985F).collide().hot().build(); // lava chunks splat on what they hit
    }

    /** Dark smoke. */
    static FxOptions smoke(float from, float to, int life) {
        // Smoke grows from `from` to `to` over `life`. Its small negative gravity and stronger
        // drag make it drift up slowly and then hang.
        return Fx.particle(FxKind.SMOKE).color(0x3A302C).to(0x141010).size(from, to)
                .life(life).gravity(-0.025F) // a little buoyancy: heat lifts the smoke
                .drag(0.94F).easeOut().lit().build();
    }

    /** A cracked-open glowing vein in the crust. */
    static FxOptions crackGlow() {
        // hold() with strong drag keeps these glow motes nearly in place, so Fx.cracks can draw
        // lines of them along the ground.
        return Fx.particle(FxKind.MOTE).color(0xFFB040).to(MAGMA).size(0.11F, 0.05F)
                .life(36).drag(0.8F).glowing().hold().build();
    }

    /** Radiant heat that shimmers upward. */
    static FxOptions shimmer(float size) {
        // The shimmer grows to 1.5 times its starting size while rising slowly; it is used over
        // hot ground after eruptions and meteor impacts.
        return Fx.particle(FxKind.GLOW).color(0x4A1A08).to(0x140402).size(size, size * 1.5F)
                .life(24).gravity(-0.02F).drag(0.95F).build();
    }

    /** A flat body of soft molten glow on the ground. */
    static FxOptions groundGlow(float size, int life) {
        // flat(UP) lays the glow on the ground plane, and hold() keeps it there for its whole
        // life.
        return Fx.particle(FxKind.GLOW).color(MAGMA).to(0x5A0A02).size(size)
                .life(life).flat(UP).hold().build();
    }

    /** The warning ring that tells everyone where something will land. */
    static FxOptions warnRing(int color, double radius, int life) {
        // Ring sizes are used at 0.8 of their stated size, so pre-scale.
        return Fx.particle(FxKind.RING).color(color).size((float) (radius / 0.8))
                .life(life).flat(UP).hold().build();
    }

    /**
     * Registers the technique id and display name, its passive, its seven moves and its domain.
     * The damage() figures given to each move match the base numbers that the handlers multiply by
     * the caster's power.
     */
    public DisasterFlamesTechnique() {
        super("disaster_flames", "Disaster Flames");
        description("Command volcanic cursed fire: burning insects, eruptions, molten rocks and falling meteors.");
        colors(ORANGE, GOLD);
        // The passive has two hooks: volcanicBody runs as its tick, and volcanicTouch runs when
        // the user lands an attack.
        passive(Passive.of("Volcanic Body",
                        "Fire and lava can't burn you, and your melee blows set what they hit alight.")
                .tick(DisasterFlamesTechnique::volcanicBody)
                .onAttack(DisasterFlamesTechnique::volcanicTouch));
        weight(6);
        flightFrom(Grade.GRADE_2);

        // Tap move: embers() runs after the release delay of 5. It spends 25 and has a 5-second
        // cooldown.
        addMove(Move.tap("embers", "Ember Insects")
                .desc("Insect curses crawl out of the vent on your head, dart at the target, "
                        + "scream, and burst into flame")
                .unlock(Grade.GRADE_4).cost(25).cooldownSeconds(5).damage(6, "per insect")
                .anim("df_embers").releaseDelay(5)
                .onCast(DisasterFlamesTechnique::embers));

        // Channel move: flamethrower() is called repeatedly while the key is held, at interval 3,
        // with a cost of 3 for each interval. The handler uses ctx.ticks() to decide which effects
        // play on a given call.
        addMove(Move.channel("flamethrower", "Flamethrower")
                .desc("Hold to breathe a roaring cone of fire that sets everything ahead ablaze")
                .unlock(Grade.GRADE_4).cost(3).interval(3).cooldownSeconds(3).damage(3, "/s")
                .chargeAnim("df_flamethrower")
                .onCast(DisasterFlamesTechnique::flamethrower));

        // The eruption handler adds its own internal delays of 8 and 19 ticks on top of the
        // release delay of 8.
        addMove(Move.tap("eruption", "Eruption")
                .desc("A small volcano bursts out of the ground under the target in a geyser of lava")
                .unlock(Grade.GRADE_3).cost(60).cooldownSeconds(12).damage(10, "AoE")
                .anim("df_eruption").releaseDelay(8)
                .onCast(DisasterFlamesTechnique::eruptionMove));

        // Each of the three rocks hits for 13 times power on its own, which is what "x3" refers
        // to.
        addMove(Move.tap("lava_rocks", "Lava Rocks")
                .desc("Hurl three molten boulders that explode on impact")
                .unlock(Grade.GRADE_2).cost(80).cooldownSeconds(8).damage(13, "x3")
                .anim("df_lava_rocks").releaseDelay(5)
                .onCast(DisasterFlamesTechnique::lavaRocks));

        // Heat Wave gathers for 8 ticks inside its handler, then releases a ring that travels
        // outward.
        addMove(Move.tap("heat_wave", "Heat Wave")
                .desc("Draw the heat in, then release a ring of fire that races outward, "
                        + "burning and scorching everything it passes")
                .unlock(Grade.GRADE_2).cost(90).cooldownSeconds(14).damage(14, "AoE")
                .anim("df_heat_wave").releaseDelay(8)
                .onCast(DisasterFlamesTechnique::heatWave));

        // The plain meteor has no release delay; its handler finds the landing point at once and
        // drops the rock through meteor().
        addMove(Move.tap("meteor", "Meteor")
                .desc("Call down a burning rock from orbit - it streaks in at a slant - that "
                        + "blasts a crater and leaves a field of fire")
                .unlock(Grade.GRADE_1).cost(300).cooldownSeconds(45).damage(30, "AoE")
                .anim("df_meteor")
                .onCast(ctx -> {
                    // The landing point comes from the target's position, or from the loaded end
                    // of the aim ray, and is then snapped to the ground.
                    Vec3 land = landing(ctx, 400.0);
                    ServerLevel level = ctx.level();
                    Vec3 hand = ctx.caster().position()
                            .add(0.0, ctx.caster().getBbHeight() + 0.8, 0.0);
                    Sfx.play(level, ctx.caster().position(), METEOR_CALL, 1.4F);
                    Fx.gather(level, hand, ORANGE, 3.0, 20, 10);
                    Fx.glow(level, hand, ORANGE, 1.2F, 16);
                    // Uses size 4.5 and maximum=false. The charge argument of 1.0 is only read on
                    // the maximum paths, so it has no effect on this cast.
                    meteor(ctx.caster(), land, 4.5F, false, ctx.power(), 1.0F);
                }));

        // Charge move: forgeMeteor runs on each tick while charging, and maximumMeteor runs on
        // release. Both read ctx.charge() to size the meteor.
        addMove(Move.charge("maximum_meteor", "Maximum: Meteor")
                .desc("Charge to forge a colossal meteor over your head, then hurl it into the sky: "
                        + "it comes back down out of orbit at a slant, streaking fire, onto the target "
                        + "and levels everything around it")
                .unlock(Grade.SPECIAL).cost(450).cooldownSeconds(120).damage(90, "max")
                .charge(30, 80).chargeAnim("df_maxmeteor_charge").anim("df_maxmeteor")
                .whileCharging(DisasterFlamesTechnique::forgeMeteor)
                .onCast(DisasterFlamesTechnique::maximumMeteor));

        // The domain is built by IronMountainDomain.spec().
        domain(IronMountainDomain.spec());
    }

    @Override
    public void tick(net.minecraft.world.entity.LivingEntity user, SorcererData data) {
        // The per-tick work of this technique is delegated entirely to FlameDetails.tick.
        FlameDetails.tick(user, data);
    }

    @Override
    public float modifyIncomingDamage(net.minecraft.world.entity.LivingEntity user, SorcererData data,
                                      net.minecraft.world.damagesource.DamageSource source, float amount) {
        // Any incoming damage source tagged as fire is reduced to zero, and every other source
        // passes through unchanged. Together with volcanicBody, this lets the user stand in their
        // own flames.
        return source.is(net.minecraft.tags.DamageTypeTags.IS_FIRE) ? 0.0F : amount;
    }

    // ---- Embers -------------------------------------------------------------

    static final Sfx.Cue SCREAM = Sfx.cue("disaster_flames_insect_scream",
            Sfx.layer(net.minecraft.sounds.SoundEvents.VEX_CHARGE, 1.0F, 1.8F),
            Sfx.layer(net.minecraft.sounds.SoundEvents.PHANTOM_AMBIENT, 0.8F, 2.0F),
            Sfx.layer(net.minecraft.sounds.SoundEvents.GHAST_SCREAM, 0.5F, 1.9F, 1));

    /**
     * Key in the shikigami's state that marks an insect as already burst. burst() can be reached
     * twice, once from the scream timer and once from onGone when the insect leaves, so this key
     * makes the second call return at once.
     */
    private static final String SCREAMED = "screamed";

    public static final float FLAMETHROWER_HIT = 0.45F;

    /** Where the most recent meteor started its fall. */
    @Nullable
    public static Vec3 lastMeteorStart;

    /**
     * Launches the insects one by one. Damage is 6 times power, and the count is min(6, 2 +
     * round(power)). For example, power 1 gives 3 insects of 6 damage each, power 2.4 gives 4
     * insects, and any power of 4 or more gives the cap of 6.
     */
    private static void embers(MoveContext ctx) {
        LivingEntity caster = ctx.caster();
        ServerLevel level = ctx.level();
        // The target can be null. The insects then hunt for the nearest living entity themselves.
        LivingEntity target = ctx.target(400.0);
        float dmg = 6.0F * ctx.power();
        int count = Math.min(6, 2 + Math.round(ctx.power()));
        // Spawn point for the insects, 0.55 above the eye. Each scheduled insect re-reads the eye
        // position, so it spawns from where the caster is at that moment, not from the cast
        // position.
        Vec3 vent = caster.getEyePosition().add(0.0, 0.55, 0.0); // the vent on the head
        Sfx.play(level, vent, IGNITE, 1.0F);
        Fx.spawn(level, ParticleTypes.LAVA, vent, 3, 0.1, 0.0);
        Fx.one(level, Fx.particle(FxKind.GLOW).color(0xFFB050).to(ORANGE)
                .size(0.3F, 0.7F).life(10).easeOut().build(), vent, Vec3.ZERO);
        for (int i = 0; i < count; i++) {
            final int n = i;
            // Insect i appears at tick 3 + 3i, so three insects come out at ticks 3, 6 and 9.
            Scheduler.later(3 + i * 3, () -> { // emerge one after another
                // If the caster dies, any insects not yet spawned are dropped. Insects already out
                // keep going.
                if (!caster.isAlive()) return;
                Vec3 at = caster.getEyePosition().add(0.0, 0.6, 0.0);
                Fx.spawn(level, ParticleTypes.FLAME, at, 6, 0.1, 0.03);
                Fx.spawn(level, ParticleTypes.LARGE_SMOKE, at, 2, 0.1, 0.02);
                Fx.sound(level, at, SoundEvents.LAVA_POP, 0.8F, 1.2F);
                // n is passed to insect() so that each insect gets its own weave phase.
                Shikigami s = Shikigami.summon(ShikigamiKind.EMBER_INSECT, caster, at, 220,
                        insect(caster, target, dmg, n));
                // Burst out of the vent in a little spray before homing.
                double a = caster.getRandom().nextDouble() * Math.PI * 2.0;
                // Picks a random horizontal angle and sets a spray of 0.35 sideways plus 0.45 up.
                // The behaviour ignores homing for the first 6 ticks, so this spray plays out
                // before the insect turns toward its prey.
                s.setDeltaMovement(new Vec3(Math.cos(a) * 0.35, 0.45, Math.sin(a) * 0.35));
            });
        }
        if (ctx.player() != null) {
            Fx.kick(ctx.player(), 12);
        }
    }

    /**
     * Builds the per-insect state machine. The insect waits, then homes on its prey; within 2.4
     * blocks it screams, hovers for 8 ticks and bursts. The phase of n times 1.7 radians
     * desynchronises the weave, so insects launched together don't fly on the same path.
     */
    private static Shikigami.Behavior insect(LivingEntity caster, @Nullable LivingEntity target,
                                             float dmg, int n) {
        double phase = n * 1.7;
        return new Shikigami.Behavior() {
            // Starts as the cast target, which may be null, and is replaced with the nearest
            // entity once it is null or dead.
            @Nullable private LivingEntity prey = target;
            // A value of -1 means the insect has not screamed yet. Otherwise it holds the
            // tickCount at the scream, which is used to time the burst.
            private int screamAt = -1;
            @Override
            public void tick(Shikigami s, ServerLevel level) {
                // A small flame is drawn every third tick, with a velocity of -0.05 times the
                // insect's motion, so it trails behind.
                if (s.tickCount % 3 == 0) {
                    Fx.one(level, DisasterFlamesTechnique.flame(0.18F, 10), s.position().add(0.0, 0.3, 0.0),
                            s.getDeltaMovement().scale(-0.05));
                }
                if (s.tickCount % 5 == 0) {
                    // A little smoke in their wake.
                    Fx.spawn(level, ParticleTypes.SMOKE, s.position().add(0.0, 0.25, 0.0), 1, 0.05, 0.01);
                }
                // Once screaming, the insect's velocity is halved each tick so that it hangs in
                // place. It bursts 8 ticks after the scream, and the early return skips all
                // homing.
                if (screamAt >= 0) {
                    // The scream: it hangs in the air shrieking, then bursts.
                    s.setDeltaMovement(s.getDeltaMovement().scale(0.5));
                    if (s.tickCount - screamAt >= 8) {
                        burst(s, level);
                    }
                    return;
                }
                // Homing is held off for the first 6 ticks so the spawn spray from embers() can
                // play out.
                if (s.tickCount < 6) return; // wait for the vent to let go of it
                // Retargeting is only tried on every fifth tick, to the nearest entity within 24
                // blocks of the insect. The caster is passed to Aim.around, as in every area query
                // here.
                if ((prey == null || !prey.isAlive()) && s.tickCount % 5 == 0) {
                    prey = nearest(level, s.position(), 24.0, caster);
                }
                if (prey == null) return;
                // The insect aims at 60% of the prey's height, roughly the chest, not the feet.
                Vec3 to = prey.position().add(0.0, prey.getBbHeight() * 0.6, 0.0).subtract(s.position());
                double far = to.length();
                // Within 2.4 blocks of the aim point the insect switches to its scream instead of
                // moving any closer.
                if (far < 2.4) { // it's on them — scream
                    scream(s, level);
                    return;
                }
                // Home in with smooth turns and a little sideways weave.
                double speed = Math.max(0.7, Math.min(3.0, far / 16.0)); // crawl nearby, burst far off
                Vec3 dir = to.normalize();
                // dir crossed with UP gives a horizontal vector at right angles to the flight
                // path. It is zero when the flight is straight up or down, which is why its length
                // is checked before it is normalised.
                Vec3 side = dir.cross(UP);
                if (side.lengthSqr() > 1.0e-4) {
                    // The sideways weave has an amplitude of 0.15 and changes with tickCount times
                    // 0.9 plus the phase; the result is normalised again so speed stays the same.
                    dir = dir.add(side.normalize().scale(Math.sin(s.tickCount * 0.9 + phase) * 0.15))
                            .normalize();
                }
                // Keeps 30% of the old velocity and adds 0.7 times the speed along dir. Speed is
                // far/16 clamped to [0.7, 3.0]. For example, prey 40 blocks away gives speed 2.5
                // and adds 1.75 per tick, while prey 8 blocks away is clamped to 0.7 and adds
                // 0.49.
                s.setDeltaMovement(s.getDeltaMovement().scale(0.3).add(dir.scale(speed * 0.7)));
                // Converts the heading into a yaw: atan2(z, x) in degrees, minus 90. Body and head
                // are set to match so the model faces where it flies.
                s.setYRot((float) (Math.atan2(dir.z, dir.x) * 180.0 / Math.PI) - 90.0F);
                s.yBodyRot = s.getYRot();
                s.yHeadRot = s.getYRot();
                // A buzzing sound every 12 ticks while homing.
                if (s.tickCount % 12 == 0) {
                    Fx.sound(level, s.position(), SoundEvents.BEE_LOOP_AGGRESSIVE, 0.4F, 1.6F);
                }
            }

            // Records the tick of the scream and staggers everything within 4 blocks for 6 ticks.
            // Players in that area also get Nausea for 60 ticks. No damage is dealt at this stage.
            private void scream(Shikigami s, ServerLevel level) {
                screamAt = s.tickCount;
                s.playSpecial();
                Sfx.play(level, s.position(), SCREAM, 1.0F);
                Fx.one(level, Fx.particle(FxKind.RING).color(0xFFE0A0).to(ORANGE)
                        .size(0.1F, 1.6F).life(8).easeOut().build(), s.position(), Vec3.ZERO);
                for (LivingEntity e : Aim.around(level, s.position(), 4.0, caster)) {
                    Feel.stagger(e, 6); // stunned, not hurt
                    if (e instanceof net.minecraft.world.entity.player.Player) {
                        e.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                                net.minecraft.world.effect.MobEffects.NAUSEA, 60, 0, false, false));
                    }
                }
            }

            // Deals the insect's damage within 2.6 blocks and sets each entity hit alight for 4
            // seconds with a light knock. It then dismisses the insect. The flag at the top stops
            // a second pass when dismissing leads back here through onGone.
            private void burst(Shikigami s, ServerLevel level) {
                if (s.state.getBooleanOr(SCREAMED, false)) return;
                s.state.putBoolean(SCREAMED, true);
                Vec3 at = s.position().add(0.0, 0.25, 0.0);
                for (LivingEntity e : Aim.around(level, at, 2.6, caster)) {
                    // The insect itself can be in the query, so it is skipped.
                    if (e == s) continue;
                    Hits.noFrames(e);
                    Aim.technique(caster, e, dmg);
                    e.igniteForSeconds(4.0F);
                    Aim.knockFrom(e, at, 0.5, 0.2);
                    Feel.felt(e, 0.6F);
                }
                Fx.explosion(level, at, ORANGE, 0.6F);
                Fx.flash(level, at, 0xFFB050, 1.2F, 6);
                Fx.sparks(level, at, Vec3.ZERO, GOLD, 10, 0.4F, 1.0F);
                Fx.embers(level, at, GOLD, 8, 0.5);
                Sfx.play(level, at, EMBER_POP, 1.0F);
                Fx.sound(level, at, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), 0.7F, 1.4F);
                // Block ignition happens with a 35% chance on each burst, and only when
                // Aim.canGrief allows it.
                if (Aim.canGrief(level) && level.getRandom().nextFloat() < 0.35F) {
                    Destruction.ignite(level, at, 1.0, 0.5F);
                }
                s.dismiss();
            }

            @Override
            public void onGone(Shikigami s, ServerLevel level, @Nullable LivingEntity killer) {
                // An insect that is killed or leaves by any other means still bursts. The SCREAMED
                // flag keeps this from doubling a burst that has already happened.
                burst(s, level);
            }

            // The burst is the insect's exit effect.
            @Override
            public boolean drawsOwnExit() { return true; }
        };
    }

    // ---- Flamethrower -------------------------------------------------------

    private static void flamethrower(MoveContext ctx) {
        // Called on each interval while the move is held. The flame cone and damage run on every
        // call. The ctx.ticks() parity picks embers on even calls and smoke on odd calls. There is
        // a kick every 6 ticks, a stagger every 9, and block ignition and sound every 6.
        ServerLevel level = ctx.level();
        net.minecraft.world.phys.Vec3 look = ctx.look();
        // From the mouth, not the hand: the breath leaves the face.
        Vec3 from = ctx.eye().add(look.scale(0.8)).add(0.0, -0.25, 0.0);
        // Range is 7 + 2.5 times power, and the particle speed is 12% of that. For example, power
        // 1 gives range 9.5 with speed 1.14, and power 2 gives range 12 with speed 1.44.
        double range = 7.0 + 2.5 * ctx.power();
        float speed = (float) (range * 0.12);
        // A client-drawn set piece is sent from the mouth along the look direction with the cone's
        // range and the caster's id, alongside the server-side particles below.
        SetPiece.send(level, 166, from, look, (float) range, ctx.caster().getId(), 0.0F, 7, 0xFFA319, 0xFFF2B0);
        Fx.glow(level, from, 0xFF9A40, 0.45F, 4);
        // Flame at the mouth, embers on the gas, and smoke further down the cone.
        Fx.cone(level, ParticleTypes.FLAME, from, look, 0.16F, 5, speed * 0.9F);
        if (ctx.ticks() % 2 == 0) {
            Fx.cone(level, ember(), from, look, 0.3F, 4, speed * 0.9F); // sparks on the gas
        }
        if (ctx.ticks() % 2 == 1) {
            Fx.cone(level, ParticleTypes.LARGE_SMOKE, from.add(look.scale(2.0)),
                    look.add(0.0, 0.2, 0.0), 0.25F, 2, speed * 0.4F);
        }
        if (ctx.ticks() % 6 == 0 && ctx.player() != null) {
            Fx.kick(ctx.player(), 7);
        }
        // Smoke at the far end of the cone.
        if (ctx.ticks() % 3 == 0) {
            // Smoke is added at 80% of the range, drifting forward and slightly up, so the end of
            // the cone reads as smoke.
            Fx.one(level, smoke(0.5F, 1.4F, 30),
                    from.add(look.scale(range * 0.8)), look.scale(0.1).add(0.0, 0.05, 0.0));
        }
        // Entities along the first 2.5 blocks of the look ray, within 0.6 of it, are collected
        // here. The cone test below accepts them regardless of angle.
        java.util.Set<LivingEntity> close = new java.util.HashSet<>(
                Aim.along(level, ctx.eye(), ctx.eye().add(look.scale(2.5)), 0.6, ctx.caster()));
        // A candidate is hit when it is in the close set, or when it is within range and either
        // within 0.5 blocks or within the cone, where the dot product is at least 0.8, about 37
        // degrees. For example, an entity 5 ahead and 2 to the side scores 5/√29 ≈ 0.93 and is
        // hit, while one 3 ahead and 3 to the side scores 0.71 and is not.
        for (LivingEntity e : ctx.around(from, range + 1.0)) {
            Vec3 to = e.position().add(0.0, e.getBbHeight() * 0.5, 0.0).subtract(from);
            double dist = to.length();
            // Point-blank entities are in the flame whatever the cone direction says.
            if (!close.contains(e) && (dist > range || (dist > 0.5
                    && to.scale(1.0 / dist).dot(look) < 0.8))) continue;
            // The damage is wrapped in Hits.withoutKnockback, so the stream does not push targets
            // out of its own cone.
            Hits.noFrames(e); // a spray, not a wallop
            // Each tick deals its share with no knockback.
            Hits.withoutKnockback(e, () -> ctx.damage(e, 0.45F));
            e.igniteForSeconds(4.0F);
            Fx.spawn(level, ParticleTypes.FLAME, e.position().add(0.0, e.getBbHeight() * 0.5, 0.0),
                    3, e.getBbWidth() * 0.4, 0.03);
            // The stagger is applied only on every ninth tick, not on every call.
            if (ctx.ticks() % 9 == 0) {
                Feel.stagger(e, 6);
            }
        }
        // Every 6 ticks a block ray is cast along the look direction for the full range, ignoring
        // fluids and the caster. If it hits a block, fire is set there with radius 1.5 and the hit
        // point glows.
        if (ctx.ticks() % 6 == 0) {
            Sfx.play(level, from, BREATH, 0.9F);
            // Sets blocks on fire where it cuts into them.
            net.minecraft.world.phys.BlockHitResult hit = level.clip(new ClipContext(
                    from, from.add(look.scale(range)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, ctx.caster()));
            if (hit.getType() != net.minecraft.world.phys.HitResult.Type.MISS) {
                Destruction.ignite(level, hit.getLocation(), 1.5, 0.35F);
                Fx.embers(level, hit.getLocation(), GOLD, 6, 0.8);
                Fx.glow(level, hit.getLocation(), ORANGE, 1.2F, 10);
            }
        }
    }

    // ---- Eruption -----------------------------------------------------------

    private static void eruptionMove(MoveContext ctx) {
        // Runs on a fixed timeline. The gather plays at once. At tick 8 the caster's ground strike
        // plays and an 11-tick warning starts at the target spot. At tick 19, which is 8 + 11, the
        // geyser goes off, just as the warning ends.
        ServerLevel level = ctx.level();
        LivingEntity caster = ctx.caster();
        LivingEntity target = ctx.target(160.0);
        // The base is the target's feet if there is a target, or else the loaded end of a
        // 160-block aim ray, snapped to the surface by ground().
        Vec3 base = ground(level, target != null ? target.position()
                : Aim.loadedEnd(level, ctx.eye(), ctx.aimPoint(160.0)));
        // Radius is 2.5 + 0.5 times power and damage is 10 times power. For example, power 1 gives
        // radius 3 with 10 damage, and power 3 gives radius 4 with 30 damage.
        double radius = 2.5 + 0.5 * ctx.power();
        float dmg = 10.0F * ctx.power();
        Fx.gather(level, ctx.hand(true), ORANGE, 1.2, 8, 6);
        // The strike effects are skipped if the caster has died in the first 8 ticks.
        Scheduler.later(8, () -> {
            if (!caster.isAlive()) return;
            Vec3 feet = caster.position();
            // The caster strikes the ground; streaks run from the feet to the eruption spot.
            Fx.shockwave(level, feet.add(0.0, 0.1, 0.0), UP, ORANGE, 2.5, 8);
            Fx.cracks(level, crackGlow(), feet.add(0.0, 0.05, 0.0), 2.0, 5);
            Feel.groundKick(level, feet.add(0.0, 0.2, 0.0), ORANGE, 1.2F);
            Fx.sound(level, feet, net.minecraft.sounds.SoundEvents.MACE_SMASH_GROUND, 1.0F, 0.7F);
            // Streaks run from the caster's feet to the eruption base, linking the strike to the
            // spot where the geyser will appear.
            Fx.streaks(level, feet.add(0.0, 0.2, 0.0), base.add(0.0, 0.2, 0.0), ORANGE, 6);
            if (ctx.player() != null) {
                Fx.kick(ctx.player(), 30);
            }
            // Passes an 11-tick warning with shake enabled; these 11 ticks, counted from tick 8,
            // fill the gap to the tick-19 eruption.
            eruptionWarning(level, base, radius, 11, true);
        });
        Scheduler.later(19, () ->
                DisasterFlamesTechnique.eruption(caster, level, base, radius, dmg, true, ModDamage.TECHNIQUE));
    }

    /** The spot warning: cracks, a rumble, a widening ground glow and smoke ahead of the blast. */
    static void eruptionWarning(ServerLevel level, Vec3 base, double radius, int ticks, boolean shake) {
        // Draws cracks at radius + 1 and plays the rumble, which is louder when shake is on. With
        // shake on, players within 6 + 3r are shaken with strength 0.25 × (1 − d/(6 + 3r)) + 0.05.
        // For radius 3 that range is 15, and a player 5 blocks away gets about 0.22 for the given
        // ticks.
        RandomSource r = level.getRandom();
        Fx.cracks(level, crackGlow(), base.add(0.0, 0.05, 0.0), radius + 1.0, 7);
        Sfx.play(level, base, RUMBLE, shake ? 1.1F : 0.7F);
        if (shake) {
            for (net.minecraft.server.level.ServerPlayer p : level.players()) {
                double d = p.position().distanceTo(base);
                if (d < 6.0 + radius * 3.0) {
                    Fx.shake(p, ticks, (float) (0.25 * (1.0 - d / (6.0 + radius * 3.0))) + 0.05F);
                }
            }
        }
        Scheduler.repeat(ticks, i -> {
            // t runs from 1/ticks up to 1, so the ground glow grows over the warning. With ticks
            // 11 and radius 3, the glow at i=0 has size 3 × (0.35 + 0.068) ≈ 1.25, and at i=9 it
            // reaches about 3.1.
            float t = (float) (i + 1) / ticks; // grows wider
            // The glow is spawned every third tick with a 5-tick life, so consecutive glows
            // overlap. Smoke puffs and debris use offsets 1 and 2 so they don't fall on the same
            // ticks as the glow.
            if (i % 3 == 0) {
                Fx.one(level, groundGlow((float) (radius * (0.35 + 0.75 * t)), 5),
                        base.add(0.0, 0.06, 0.0), Vec3.ZERO);
            }
            if (i % 4 == 1) {
                Vec3 at = base.add(r.nextGaussian() * radius * 0.4, 0.2, r.nextGaussian() * radius * 0.4);
                Fx.one(level, smoke(0.25F, 0.9F, 26), at, new Vec3(0.0, 0.05, 0.0));
            }
            if (i % 5 == 2) {
                Fx.debris(level, base, UP, 0, 3, 0.25F);
            }
            return true;
        });
    }

    /** The geyser itself; {@code big} adds the blast, the scorch and the volcano cone. */
    static void eruption(LivingEntity caster, ServerLevel level, Vec3 base, double radius, float damage,
            boolean big, net.minecraft.resources.ResourceKey<net.minecraft.world.damagesource.DamageType> type) {
        // The column height is 8 + 2.5r. k is the strength knob, max(0.7, r/3), and scales most
        // particle counts. For example, radius 3 gives height 15.5 with k = 1, radius 1.5 is
        // floored to k = 0.7, and radius 4.5 gives k = 1.5.
        double height = 8.0 + radius * 2.5;
        float k = (float) Math.max(0.7, radius / 3.0); // strength knob
        Fx.flash(level, base.add(0.0, 1.0, 0.0), 0xFFB050, 2.4F * k, 8);
        Fx.shockwave(level, base.add(0.0, 0.15, 0.0), UP, ORANGE, radius * 1.8, 12);
        // The jet: a cone of flame, a pillar of fire and lava beads thrown out of it.
        Fx.cone(level, flameJet(0.35F * k, 0.95F * k, 22), base, UP, 0.16F,
                (int) (40.0F * k), (float) (height * 0.1));
        // The pillar's width is 0.4 times the radius and its height is 0.45 times the column
        // height; its flame size and particle count grow with k.
        Fx.pillar(level, flame(0.45F * k, 16), base, radius * 0.4, height * 0.45, (int) (22.0F * k));
        Fx.cone(level, lavaBomb(0.12F), base.add(0.0, 1.0, 0.0), UP, 0.55F, (int) (16.0F * k), 0.7F);
        Fx.sparks(level, base.add(0.0, 0.5, 0.0), UP, GOLD, (int) (18.0F * k), 1.0F, 0.5F);
        Fx.debris(level, base, UP, 0, (int) (10.0F * k), 0.6F);
        // Flung chunks of magma rising with the lava.
        Fx.fakeBlocks(level, base.add(0.0, 0.6, 0.0), net.minecraft.world.level.block.Blocks.MAGMA_BLOCK
                .defaultBlockState(), (int) (4.0F + 4.0F * k), 0.16F + 0.04F * k, 0.75F, 60, true);
        Fx.chunkBurst(level, base.add(0.0, 0.2, 0.0), UP, (int) (6.0F * k), 0.55F);
        Sfx.play(level, base, ERUPTION, big ? 1.6F : 1.0F);
        // punchNear is only used by small eruptions outside a domain. Big eruptions have their own
        // ground kick below, and domain eruptions leave it out.
        if (!big && type != ModDamage.DOMAIN) {
            Fx.punchNear(level, base, 10.0 + radius * 4.0, 0.3F);
        }
        Scheduler.later(4, () -> Fx.smoke(level, base.add(0.0, height * 0.6, 0.0), SMOKE, (int) (10.0F * k), radius * 0.6));
        Scheduler.later(6, () -> Fx.embers(level, base.add(0.0, 3.0, 0.0), GOLD, (int) (16.0F * k), radius * 1.2));
        Fx.glow(level, base.add(0.0, 0.4, 0.0), MAGMA, (float) radius * 1.2F, 40);

        // A damage of zero or less makes this call visual only, and no entities are touched.
        if (damage > 0.0F) {
            net.minecraft.world.damagesource.DamageSource src = ModDamage.source(level, type, caster, caster);
            // For domain damage, each entity must also pass DomainManager.affects. Those hits skip
            // the stagger and felt effects that ordinary eruptions add.
            boolean domain = type == ModDamage.DOMAIN;
            // Entities are collected around a point 1 block above the base, out to radius + 1.2.
            // Each one takes the damage, burns for 6 seconds and is knocked mostly upward.
            for (LivingEntity e : Aim.around(level, base.add(0.0, 1.0, 0.0), radius + 1.2, caster)) {
                if (domain && !DomainManager.affects(caster, e)) continue;
                Hits.noFrames(e);
                Aim.hurt(e, src, damage);
                e.igniteForSeconds(6.0F);
                Aim.knockFrom(e, base, 0.4, 1.1); // blown up, roughly
                if (!domain) {
                    Feel.stagger(e, 10);
                    Feel.felt(e, 1.3F);
                }
            }
        }
        // Everything below runs only for big eruptions: the ground feel, the block explosion, the
        // scorch and the temporary volcano cone.
        if (!big) return;

        // The feel: the landing does more than make a noise.
        Feel.groundKick(level, base.add(0.0, 0.2, 0.0), ORANGE, 2.0F);
        Feel.settle(level, base, 1.6F, ParticleTypes.LAVA, 4);
        // The caster, if a player within 40 blocks of the base, gets the landing feel too.
        if (caster instanceof net.minecraft.server.level.ServerPlayer sp
                && sp.position().distanceTo(base) < 40.0) {
            Feel.landed(sp, 1.2F); // the caster feels the eruption too
        }
        // The consequences: a blast, scorched ground, and a temporary magma cone over the vent.
        Destruction.explode(caster, base, 2.0F + (float) radius * 0.4F, true);
        Destruction.scorch(level, base, radius + 1.5, 0.5F);
        // The magma cone is only placed when griefing is allowed. Its blocks last 140 to 179
        // ticks.
        if (Aim.canGrief(level)) {
            volcanoCone(level, net.minecraft.core.BlockPos.containing(base),
                    140 + level.getRandom().nextInt(40));
        }
    }

    /** A small temporary cone of magma around a lava vent. */
    private static void volcanoCone(ServerLevel level, net.minecraft.core.BlockPos vent, int lifetime) {
        // The 5 by 5 grid around the vent is split by each cell's distance d from the vent. The
        // centre cell becomes lava. The 8 cells at d = 1 or √2 get magma two blocks high. The 12
        // cells with d of 2 or √5 get one magma block. The 4 corner cells at √8 are left alone.
        var magma = net.minecraft.world.level.block.Blocks.MAGMA_BLOCK.defaultBlockState();
        // The blocks are placed 4 ticks after the call, after the explosion that eruption() sets
        // off just before this method.
        Scheduler.later(4, () -> {
            for (int x = -2; x <= 2; x++) {
                for (int z = -2; z <= 2; z++) {
                    double d = Math.sqrt(x * x + z * z);
                    net.minecraft.core.BlockPos p = vent.offset(x, 0, z);
                    if (d < 0.5) TempBlocks.place(level, p,
                            net.minecraft.world.level.block.Blocks.LAVA.defaultBlockState(), lifetime);
                    else if (d < 1.5) { TempBlocks.place(level, p, magma, lifetime);
                        TempBlocks.place(level, p.above(), magma, lifetime); }
                    else if (d < 2.5) TempBlocks.place(level, p, magma, lifetime);
                }
            }
        });
    }

    // ---- Lava Rocks ---------------------------------------------------------

    private static void lavaRocks(MoveContext ctx) {
        // Shows three rocks over the caster's head, then throws them one by one at ticks 5, 10 and
        // 15. Each preview particle lives for 5 + 5i ticks, so rock i disappears just as it is
        // thrown.
        LivingEntity caster = ctx.caster();
        ServerLevel level = ctx.level();
        float power = ctx.power();
        RandomSource r = caster.getRandom();
        LivingEntity target = ctx.target(400.0);
        Vec3 look = ctx.look();
        // Three rocks form side by side over the head, each lasting until its own throw.
        Vec3 side = look.cross(UP).lengthSqr() > 1.0E-4
                ? look.cross(UP).normalize() : new Vec3(1.0, 0.0, 0.0);
        // Rock positions are 1.1 times (i − 1) along the side vector, giving −1.1, 0 and +1.1. The
        // middle rock sits 0.5 higher than the other two.
        for (int i = 0; i < 3; i++) {
            Vec3 at = caster.position().add(0.0, caster.getBbHeight() + 0.5
                    + (i == 1 ? 0.5 : 0.0), 0.0).add(side.scale((i - 1) * 1.1));
            Fx.one(level, Fx.particle(FxKind.CORE).color(0xFFD27A).to(0xFF4A10)
                    .size(0.1F, 0.45F).life(5 + i * 5).easeOut().hot().build(), at, Vec3.ZERO);
            Fx.glow(level, at, ORANGE, 0.9F, 5 + i * 5);
        }
        Sfx.play(level, caster.position(), FORGE, 0.6F);
        for (int i = 0; i < 3; i++) {
            final int n = i;
            // Each throw reads the target and the caster's hands at throw time, so later rocks
            // follow a target that moves.
            Scheduler.later(5 + i * 5, () -> {
                if (!caster.isAlive()) return;
                // Replay the throw animation for each later rock.
                if (n > 0) ctx.anim("df_lava_rocks");
                if (ctx.player() != null) Fx.kick(ctx.player(), 18 + n * 4);
                // The throw aims at 40% of the target's height while the target lives, or else at
                // Aim.point 400 blocks along the caster's aim.
                Vec3 aim = target != null && target.isAlive()
                        ? target.position().add(0.0, target.getBbHeight() * 0.4, 0.0)
                        : Aim.point(caster, 400.0);
                // The scatter grows with each rock. The first rock goes exactly at the aim, the
                // second has a Gaussian spread of 1.2 and the third of 2.4 on each horizontal
                // axis.
                aim = aim.add(r.nextGaussian() * 1.2 * n, 0.0, r.nextGaussian() * 1.2 * n);
                // Throws alternate hands: rocks 0 and 2 use one hand and rock 1 the other. The
                // pitch rises by 0.1 per rock.
                Vec3 from = Aim.hand(caster, n % 2 == 0).add(0.0, 0.6, 0.0);
                Fx.flash(level, from, 0xFFB050, 1.1F, 5);
                Fx.sparks(level, from, aim.subtract(from).normalize(), GOLD, 8, 0.6F, 0.4F);
                Sfx.play(level, from, THROW, 1.0F, 0.9F + n * 0.1F);
                lavaRock(caster, from, aim, power);
            });
        }
    }

    /**
     * Solves a ballistic arc so the rock reaches `to` after T ticks. T is the horizontal distance
     * divided by 1.5, clamped to [6, 100]. With gravity g taken off before each step, the vertical
     * velocity dy/T + g(T+1)/2 gives the right total drop. For example, a flat 15-block throw has
     * T = 10, horizontal speed 1.5 and vertical speed 0.275.
     */
    private static void lavaRock(LivingEntity caster, Vec3 from, Vec3 to, float power) {
        double g = 0.05;
        Vec3 d = to.subtract(from);
        double ticks = Math.max(6.0, Math.min(100.0, d.horizontalDistance() / 1.5));
        Vec3 v = new Vec3(d.x / ticks, d.y / ticks + g * (ticks + 1.0) / 2.0, d.z / ticks);
        // The lifetime is T + 40. The extra 40 ticks leave room for the rock to keep falling if it
        // overshoots or the target moves.
        TechniqueProjectile.spawn(caster, TechniqueProjectile.Visual.ORB, 0xFF4A10, 1.6F, from, v,
                (int) ticks + 40, new TechniqueProjectile.Behavior() {
                    @Override
                    public void onTick(TechniqueProjectile p, ServerLevel level) {
                        // Gravity by hand, matching the arc computed at launch.
                        Vec3 m = p.getDeltaMovement();
                        // Gravity is applied here, at the g value used for the launch velocity;
                        // changing one without the other throws the arc off its target.
                        p.setDeltaMovement(m.x, m.y - g, m.z);
                        // The velocity is changed on the server, so the projectile is flagged for
                        // sync.
                        p.needsSync = true;
                        // Flame, smoke and embers trailing the rock.
                        Vec3 at = p.position();
                        Fx.one(level, flame(0.5F, 12), at, m.scale(-0.1));
                        if (p.tickCount % 2 == 0) {
                            // Smoke is placed one step of motion behind the rock, so it trails
                            // instead of covering the rock.
                            Fx.one(level, smoke(0.4F, 1.3F, 32), at.subtract(m), Vec3.ZERO);
                        }
                        if (p.tickCount % 4 == 0) {
                            Fx.embers(level, at, GOLD, 2, 0.4);
                        }
                    }

                    @Override
                    public void onExpire(TechniqueProjectile p, ServerLevel level) {
                        // On expiry the rock sets off a block explosion of power 2 + 0.5 times
                        // power. Everything within 3.5 takes 13 times power, burns for 5 seconds
                        // and is staggered, and the area is scorched out to 3 blocks.
                        Vec3 at = p.position();
                        Destruction.explode(caster, at, 2.0F + 0.5F * power, true);
                        net.minecraft.world.damagesource.DamageSource src =
                                ModDamage.source(level, ModDamage.TECHNIQUE, caster, caster);
                        for (LivingEntity e : Aim.around(level, at, 3.5, caster)) {
                            Hits.noFrames(e);
                            Aim.hurt(e, src, 13.0F * power);
                            e.igniteForSeconds(5.0F);
                            Feel.stagger(e, 10);
                            Feel.felt(e, 1.2F);
                        }
                        Feel.groundKick(level, at.add(0.0, 0.3, 0.0), ORANGE, 1.3F);
                        Feel.settle(level, at, 1.2F, ParticleTypes.LAVA, 3);
                        Sfx.play(level, at, MAGMA_BURST, 1.2F);
                        // Beads of magma lobbed up and out.
                        Fx.cone(level, lavaBomb(0.1F), at, UP, 0.75F, 14, 0.6F);
                        // The rock breaks open: magma chunks fly up out of the blast.
                        Fx.fakeBlocks(level, at.add(0.0, 0.4, 0.0), net.minecraft.world.level.block
                                        .Blocks.MAGMA_BLOCK.defaultBlockState(), 7, 0.2F, 0.65F, 70, true);
                        Fx.chunkBurst(level, at.add(0.0, 0.2, 0.0), UP, 6, 0.5F);
                        Fx.embers(level, at, GOLD, 14, 1.5);
                        Fx.glow(level, at, MAGMA, 2.5F, 30);
                        Scheduler.later(3, () -> Fx.smoke(level, at.add(0.0, 1.5, 0.0), SMOKE, 8, 1.2));
                        Destruction.scorch(level, at, 3.0, 0.5F);
                    }
                });
    }

    // ---- Heat Wave ----------------------------------------------------------

    private static void heatWave(MoveContext ctx) {
        // The wave reaches 10 + 4 times power and deals 14 times power. For example, power 1 gives
        // a reach of 14 and 14 damage. Whether griefing is allowed is read at cast time and
        // carried into the release.
        LivingEntity caster = ctx.caster();
        ServerLevel level = ctx.level();
        double max = 10.0F + 4.0F * ctx.power();
        float dmg = 14.0F * ctx.power();
        boolean grief = ctx.canGrief();
        // The heat is drawn in first: a quick inward gather.
        Vec3 mid = caster.position().add(0.0, caster.getBbHeight() * 0.55, 0.0);
        Sfx.play(level, mid, HEAT_INHALE, 1.1F);
        Fx.gather(level, mid, ORANGE, 5.0, 36, 8);
        // Under the 0.8 ring scaling noted at warnRing, a size of 6.25 draws a 5-block ring that
        // shrinks with easeIn toward the caster during the inhale.
        Fx.one(level, Fx.particle(FxKind.RING).color(GOLD).to(ORANGE)
                .size(6.25F, 0.3F).life(8).flat(UP).easeIn().build(),
                caster.position().add(0.0, 0.1, 0.0), Vec3.ZERO);
        // The release happens 8 ticks later, matching the move's release delay, and only if the
        // caster is still alive.
        Scheduler.later(8, () -> {
            if (!caster.isAlive()) return;
            releaseHeatWave(caster, level, max, dmg, grief);
        });
    }

    private static void releaseHeatWave(LivingEntity caster, ServerLevel level,
                                        double max, float dmg, boolean grief) {
        // The wave front moves 1.2 blocks per tick, centred on where the caster stands at release.
        // It runs for ceil(max/1.2) ticks, so a reach of 14 takes 12 ticks and ends at radius
        // 14.4.
        Vec3 c = caster.position().add(0.0, 0.2, 0.0);
        double speed = 1.2; // blocks/tick
        int ticks = (int) Math.ceil(max / speed);
        // Records the ids of entities already hit, so each entity is damaged at most once per wave
        // however many ticks it spends in the front.
        java.util.Set<Integer> hit = new java.util.HashSet<>();
        Fx.flash(level, c.add(0.0, 1.0, 0.0), 0xFFD080, 3.0F, 8);
        Fx.shockwave(level, c, UP, ORANGE, max, ticks + 2);
        Fx.dustWave(level, c, max, 28);
        Sfx.play(level, c, HEAT_WAVE, 1.6F);
        Fx.punchNear(level, c, max * 1.5, 0.5F);
        if (caster instanceof net.minecraft.server.level.ServerPlayer sp) {
            Fx.kick(sp, 40);
        }
        Scheduler.repeat(ticks, i -> {
            double r = (i + 1) * speed; // the front's current radius
            // The flame count grows with the radius as 12 + 3r, capped at 64. For example, radius
            // 1.2 gives 15, radius 14.4 gives 55, and the cap is reached once r is about 17.3.
            int n = (int) Math.min(64, 12 + r * 3);
            Fx.ring(level, flameJet(0.35F, 0.85F, 14), c, UP, r, n, 0.12F);
            if (i % 2 == 0) {
                Fx.ring(level, smoke(0.5F, 1.6F, 34), c.add(0.0, 1.2, 0.0), UP, Math.max(0.5, r - 0.6), n / 3, 0.05F);
            }
            if (i % 3 == 0) {
                Fx.ring(level, ember(), c.add(0.0, 0.6, 0.0), UP, r, n / 4, 0.2F);
            }
            if (i % 4 == 0) {
                Fx.sound(level, c, net.minecraft.sounds.SoundEvents.FIRE_AMBIENT, 1.6F, 0.6F);
            }
            // Only a band about 4 blocks wide burns: entities within r + 1.5 but no closer than r
            // − 2.5. At r = 6 that band runs from 3.5 to 7.5 blocks from the centre.
            for (LivingEntity e : Aim.around(level, c, r + 1.5, caster)) {
                if (e.position().distanceTo(c) < r - 2.5) continue; // only the front burns
                if (!hit.add(e.getId())) continue;
                Hits.noFrames(e);
                Aim.technique(caster, e, dmg);
                e.igniteForSeconds(8.0F);
                Aim.knockFrom(e, c, 1.4, 0.5);
                Feel.stagger(e, 10);
                Feel.groundKick(level, e.position().add(0.0, 0.2, 0.0), ORANGE, 0.8F);
                Fx.aura(e, ORANGE, 40, 0.8F);
            }
            // On odd ticks, when griefing is allowed, about 0.9r points are scorched and set on
            // fire along the ring. The start angle shifts by i radians each time, so successive
            // rings sample different spots. At i = 1 the radius is 2.4, which gives 2 points.
            if (grief && i % 2 == 1) {
                // Scorch and ignite the ground along the ring.
                int points = (int) (r * 0.9);
                for (int k = 0; k < points; k++) {
                    double a = Math.PI * 2 * k / points + i;
                    Vec3 pt = c.add(Math.cos(a) * r, 0.0, Math.sin(a) * r);
                    Destruction.scorch(level, pt, 1.5, 0.5F);
                    Destruction.ignite(level, pt, 1.2, 0.3F);
                }
            }
            return true;
        });
    }

    // ---- Meteor -------------------------------------------------------------

    /** The spot a rock was aimed at, levelled to the surface underneath it. */
    private static Vec3 landing(MoveContext ctx, double range) {
        // Shared by both meteor moves. For Maximum: Meteor it runs at release, so the landing is
        // fixed before the 12-tick delay in maximumMeteor.
        LivingEntity target = ctx.target(range);
        // Without a target, the loaded end of the aim ray.
        Vec3 at = target != null ? target.position()
                : Aim.loadedEnd(ctx.level(), ctx.eye(), ctx.aimPoint(range));
        return ground(ctx.level(), at);
    }

    /** The held rock: a glowing star above the head that the heat feeds into,
     *  growing the longer it's charged. */
    private static void forgeMeteor(MoveContext ctx) {
        ServerLevel level = ctx.level();
        LivingEntity caster = ctx.caster();
        float c = ctx.charge();
        int t = ctx.ticks();
        // The star sits 9 + 4c blocks above the caster. maximumMeteor uses the same formula, so
        // the release effects appear where the forged star was.
        Vec3 above = caster.position().add(0.0, 9.0F + 4.0F * c, 0.0);
        if (t % 2 == 0) {
            // On even ticks a short-lived glow of size 2 + 5c is drawn, along with a flame
            // scattered by c. With c = 0.5 that is a glow of 4.5 and a flame of size 1.2.
            Fx.one(level, Fx.particle(FxKind.GLOW).color(MAGMA)
                    .size(2.0F + 5.0F * c).life(3).hold().build(), above, Vec3.ZERO);
            Fx.one(level, flame(0.6F + 1.2F * c, 14),
                    above.add(caster.getRandom().nextGaussian() * c, 0.0,
                            caster.getRandom().nextGaussian() * c), new Vec3(0.0, 0.08, 0.0));
        }
        if (t % 5 == 0) {
            // Every 5 ticks the heat gathers in from 5 + 5c, and a ring of 6 shards at radius 5 +
            // 4c around the caster's feet is drawn up toward the star.
            Fx.gather(level, above, ORANGE, 5.0F + 5.0F * c, 14, 10);
            // Rock shards drawn up from the ground toward the forming meteor.
            FxOptions rock = Fx.particle(FxKind.SHARD).color(0x3A2E2A)
                    .size(0.14F, 0.1F).life(22).lit().attract(above).build();
            Fx.ring(level, rock, caster.position().add(0.0, 0.2, 0.0), UP, 5.0F + 4.0F * c, 6, 0.0F);
        }
        if (t % 10 == 0) {
            Fx.aura(caster, 0x8A2BE2, 14, 0.6F + 1.2F * c);
        }
        // Every 20 ticks the forge sound plays, louder as the charge grows. Players within 28
        // blocks are shaken with strength 0.08 + 0.25c.
        if (t % 20 == 0) {
            Sfx.play(level, above, FORGE, 1.2F + c);
            for (net.minecraft.server.level.ServerPlayer p : level.players()) {
                if (p.position().distanceTo(caster.position()) < 28.0) {
                    Fx.shake(p, 12, 0.08F + 0.25F * c);
                }
            }
        }
    }

    /**
     * On release, the forged rock is shown flying up with a flash, streaks toward 40 blocks above
     * and a shockwave. The player caster gets a hit stop and speed lines. After 12 ticks, meteor()
     * drops the real rock with size 10 + 4c.
     */
    private static void maximumMeteor(MoveContext ctx) {
        LivingEntity caster = ctx.caster();
        ServerLevel level = ctx.level();
        float charge = ctx.charge();
        float power = ctx.power();
        Vec3 land = landing(ctx, 400.0);
        Vec3 above = caster.position().add(0.0, 9.0F + 4.0F * charge, 0.0);
        Fx.flash(level, above, 0xFFD090, 4.0F, 10);
        Fx.streaks(level, above, above.add(0.0, 40.0, 0.0), ORANGE, 16);
        Fx.shockwave(level, above, UP, ORANGE, 8.0, 12);
        Fx.smoke(level, above, SMOKE, 16, 3.0);
        Sfx.play(level, caster.position(), MAXIMUM_CALL, 3.0F);
        if (ctx.player() != null) {
            Fx.hitStop(ctx.player(), 3, 60);
            Fx.speedLines(ctx.player(), 0xFFB060, 0.4F, 14);
        }
        for (ServerPlayer player : level.players()) {}
        // The charge sets the meteor's size.
        Scheduler.later(12, () -> {
            // If the caster dies during the 12-tick gap, no meteor is spawned.
            if (!caster.isAlive()) return;
            meteor(caster, land, 10.0F + 4.0F * charge, true, power, charge);
        });
    }

    /** Drops a meteor on {@code land}, falling at a slant from high in the sky. */
    private static void meteor(LivingEntity caster, Vec3 land, float size, boolean maximum,
                               float power, float charge) {
        // Plans and launches the falling rock. The path comes in from high above at a fixed slope,
        // turned away from the caster's line. The flight time is simulated in advance. The entity
        // is driven straight along that path while the client draws it from a set piece.
        ServerLevel level = (ServerLevel) caster.level();
        // Horizontal direction from the caster to the landing point.
        Vec3 fwd = land.subtract(caster.position()).horizontal();
        // When the landing point is right under the caster, the look direction is used instead,
        // and +X as a last fallback, so the rotation below always has a unit vector to work with.
        if (fwd.lengthSqr() < 0.001) fwd = caster.getLookAngle().horizontal();
        if (fwd.lengthSqr() < 0.001) fwd = new Vec3(1.0, 0.0, 0.0);
        fwd = fwd.normalize();
        // A rock starting 230 above at a slope of tan 70° ≈ 2.75 begins 230/2.75 ≈ 84 blocks away
        // horizontally. A maximum rock starts 300 above at a slope of tan 74° ≈ 3.49, about 86
        // blocks away.
        double height = maximum ? 300.0 : 230.0; // starting height above the landing point
        // How steeply it falls, as the slope of the flight path.
        double slope = Math.tan(Math.toRadians(maximum ? 74 : 70));
        // Approach from a random side, turned 150° away from the forward direction.
        double side = caster.getRandom().nextBoolean() ? 1.0 : -1.0;
        double ang = Math.toRadians(150.0) * side;
        // travel is fwd rotated by ±150° about the vertical axis, using the standard 2D rotation
        // in the x–z plane. Since the start is land minus travel times the offset, it lies past
        // the landing point on the far side from the caster. For the plain meteor that is about
        // 0.866 × 84 ≈ 72 blocks beyond and 42 to one side, and the rock flies back toward the
        // caster's side.
        Vec3 travel = new Vec3(fwd.x * Math.cos(ang) - fwd.z * Math.sin(ang), 0.0,
                fwd.x * Math.sin(ang) + fwd.z * Math.cos(ang));
        Vec3 start = land.subtract(travel.scale(height / slope)).add(0.0, height, 0.0);
        Vec3 dir = land.subtract(start).normalize();
        // The straight-line flight length is about √(230² + 84²) ≈ 245 for the plain meteor and ≈
        // 312 for the maximum.
        double dist = land.distanceTo(start);
        double v0 = maximum ? 2.2 : 2.8;
        double accel = maximum ? 0.06 : 0.09; // it gets faster as it falls
        double vmax = maximum ? 5.0 : 6.0;
        int flight = 0;
        // Steps the same speed rule as onTick until within 1 block of the landing point, capped at
        // 400 steps. The plain meteor ramps from 2.8 by 0.09 to 6 over 36 ticks, covering about
        // 161 blocks, then needs 14 more, for 50 ticks in all. The maximum comes out at about 76
        // ticks.
        for (double d = 0, s = v0; d < dist - 1.0 && flight < 400; flight++) {
            s = Math.min(vmax, s + accel);
            d += s;
        }

        // Warning radius on the ground, sized to the blast.
        double warn = maximum ? (18.0F + 12.0F * charge) * (0.8 + 0.1 * power)
                : 9.0F + 3.0F * power;
        // The warning radius matches each impact's damage radius: 9 + 3 × power for the plain
        // meteor, which is 12 at power 1, and the maximumImpact formula for the big one, which is
        // 27 at charge 1 and power 1.
        Fx.flash(level, start, 0xFFC070, maximum ? 12.0F : 5.0F, 16);
        Sfx.play(level, start, METEOR_ROAR, maximum ? 6.0F : 3.0F, 0.8F);
        Sfx.play(level, land, METEOR_ROAR, maximum ? 3.0F : 1.5F, 0.7F);
        if (maximum) {
            for (ServerPlayer player : level.players()) {}
        }

        // Keep the start and landing chunks loaded for the flight.
        int total = flight;
        // Chunk tickets of radius 2 are added at both the start and the landing point, so the
        // far-off spawn and the impact area stay loaded while the rock is in flight.
        level.getChunkSource().addTicketWithRadius(net.minecraft.server.level.TicketType.ENDER_PEARL,
                net.minecraft.world.level.ChunkPos.unpack(net.minecraft.world.level.ChunkPos.pack(
                        net.minecraft.core.BlockPos.containing(start))), 2);
        level.getChunkSource().addTicketWithRadius(net.minecraft.server.level.TicketType.ENDER_PEARL,
                net.minecraft.world.level.ChunkPos.unpack(net.minecraft.world.level.ChunkPos.pack(
                        net.minecraft.core.BlockPos.containing(land))), 2);
        // The projectile's lifetime is the simulated flight plus 20 ticks. Its first velocity is
        // v0 along the fixed direction from start to land.
        TechniqueProjectile rock = TechniqueProjectile.spawn(caster, TechniqueProjectile.Visual.NONE,
                0xFF4A10, size, start, dir.scale(v0), flight + 20, new TechniqueProjectile.Behavior() {
                    // Flight speed per tick; starts at v0 and follows the same rule as the
                    // simulation loop, so the real arrival matches `total`.
                    private double speed = v0;
                    @Override
                    public void onTick(TechniqueProjectile p, ServerLevel l) {
                        speed = Math.min(vmax, speed + accel);
                        // The direction never changes after launch, only the speed, so the rock
                        // keeps to the planned straight line.
                        p.setDeltaMovement(dir.scale(speed));
                        p.needsSync = true;
                        // prog is 1 minus the remaining distance over the total, clamped to [0,
                        // 1]. For example, 61 blocks left of 245 gives a prog of about 0.75.
                        Vec3 at = p.position();
                        net.minecraft.util.RandomSource r = l.getRandom();
                        // Flight progress: 0 at the start, 1 at the landing point.
                        float prog = (float) Math.max(0.0, Math.min(1.0, 1.0 - at.distanceTo(land) / dist));
                        // Near the end, carve through any blocks in the way.
                        if (prog > 0.75F && Aim.canGrief(l)
                                && !l.getBlockState(net.minecraft.core.BlockPos.containing(at)).isAir()) {
                            // In the last quarter of the flight, when griefing is allowed and the
                            // rock's block is not air, a sphere of radius 0.45 × size is erased;
                            // for size 4.5 that is about 2. Debris is added on every third tick.
                            Destruction.eraseSphere(l, at, size * 0.45);
                            if (p.tickCount % 3 == 0) {
                                Destruction.debris(l, at, size * 0.6, 4, 0.6, 0.8);
                            }
                        }
                        // Smoke trailing behind the body, more of it at higher speed.
                        int puffs = 1 + (int) (speed / 2.2);
                        // The number of smoke puffs is 1 + speed/2.2, rounded down. That is 2 at
                        // the start speed of 2.8 and 3 at the top speed of 6. The puffs are spaced
                        // back along the path by speed/puffs, so the trail has no gaps at high
                        // speed.
                        for (int k = 0; k < puffs; k++) {
                            Fx.one(l, DisasterFlamesTechnique.smoke(size * 0.25F, size * 0.8F, maximum ? 80 : 45),
                                    at.subtract(dir.scale(size * 0.7 + speed * k / puffs)),
                                    new Vec3(r.nextGaussian() * 0.02, 0.01, r.nextGaussian() * 0.02));
                        }
                        if (p.tickCount % 3 == 0) {
                            Fx.embers(l, at, GOLD, maximum ? 8 : 4, size * 0.4);
                        }
                        // Magma and blackstone chunks thrown off the back of the rock.
                        if (p.tickCount % 2 == 0) {
                            // Chunks fly off the back of the rock on even ticks: magma on ticks
                            // divisible by 4, blackstone on the others. They are thrown backward
                            // and slightly up.
                            Fx.fakeBlocks(l, at.subtract(dir.scale(size * 0.4)),
                                    dir.reverse().add(0.0, 0.3, 0.0),
                                    (p.tickCount % 4 == 0 ? net.minecraft.world.level.block.Blocks.MAGMA_BLOCK
                                            : net.minecraft.world.level.block.Blocks.BLACKSTONE)
                                            .defaultBlockState(),
                                    maximum ? 2 : 1, size * 0.08F, 0.35F, 40, true);
                        }
                        // The ground markers sit 0.15 above the planned landing point.
                        Vec3 g = land.add(0.0, 0.15, 0.0);
                        // Warning rings at the landing point.
                        if (p.tickCount % 4 == 0) {
                            // Two warning rings are drawn every 4 ticks, at the full and at half
                            // the warning radius. Their 5-tick life keeps them showing with no gap
                            // between spawns.
                            Fx.one(l, warnRing(0xFF3010, warn, 5), g, Vec3.ZERO);
                            Fx.one(l, warnRing(0xFF6A1A, warn * 0.5, 5), g, Vec3.ZERO);
                        }
                        // A ring closing in on the landing point.
                        if (p.tickCount % 12 == 0) {
                            // Every 12 ticks a ring starts at the warning radius, pre-scaled by
                            // 0.8 as in warnRing, and shrinks with easeIn toward the landing
                            // point.
                            Fx.one(l, Fx.particle(FxKind.RING).color(GOLD).to(0xFF3010)
                                    .size((float) (warn / 0.8), 0.2F).life(14).flat(UP).easeIn().build(), g, Vec3.ZERO);
                        }
                        // Ground glow growing as it nears.
                        if (p.tickCount % 3 == 0) {
                            // The ground glow grows as 0.9 × warn × prog, with a floor of 0.5. For
                            // a 12-block warning at prog 0.5 it is 5.4.
                            Fx.one(l, groundGlow((float) Math.max(0.5, warn * 0.9 * prog), 4),
                                    g.add(0.0, -0.05, 0.0), Vec3.ZERO);
                        }
                        if (p.tickCount % 10 == 0) {
                            // The roar repeats every 10 ticks, and its pitch rises from 0.8 to 1.2
                            // as prog goes from 0 to 1.
                            Sfx.play(l, at, METEOR_ROAR, maximum ? 4.0F : 2.0F, 0.8F + 0.4F * prog);
                        }
                        if (maximum && p.tickCount % 6 == 0) {
                            for (net.minecraft.server.level.ServerPlayer player : l.players()) {
                                // For the maximum meteor, players within 3 times the warning
                                // radius of the landing point are shaken every 6 ticks, more
                                // strongly as the rock nears.
                                if (player.position().distanceTo(land) < warn * 3) {
                                    Fx.shake(player, 8, 0.08F + 0.4F * prog);
                                }
                            }
                        }
                        // Heat shimmer at the landing point, only for the big cast.
                        if (maximum && p.tickCount % 8 == 0 && prog > 0.3F) {
                            Fx.one(l, shimmer((float) warn * 0.3F),
                                    land.add(r.nextGaussian() * warn * 0.4, 0.5,
                                            r.nextGaussian() * warn * 0.4), new Vec3(0.0, 0.05, 0.0));
                        }
                        // The rock ends when any one of three things is true. It is within 1.5
                        // ticks of travel of the landing point, which is 9 blocks at speed 6. It
                        // has run 4 ticks past the simulated flight. Or a living entity other than
                        // the caster is within 0.5 × size + 1 of it, which is 3.25 for size 4.5.
                        if (at.distanceTo(land) < speed * 1.5 || p.tickCount > total + 4
                                || !Aim.around(l, at, size * 0.5 + 1.0, caster).isEmpty()) {
                            p.end(l);
                        }
                    }

                    @Override
                    public void onExpire(TechniqueProjectile p, ServerLevel l) {
                        // The impact is placed where the rock actually stopped, which may be short
                        // of the landing point if it touched an entity or overshot the timer.
                        if (maximum) {
                            maximumImpact(caster, l, p.position(), power, charge);
                        } else {
                            meteorImpact(caster, l, p.position(), power);
                        }
                    }
                });
        // The entity itself stays invisible; the set piece below draws the rock.
        if (rock != null) rock.ghost().setInvisible(true);
        // One glow attached to the rock for the whole flight.
        if (rock != null) {
            // A single glow is attached to the rock for the simulated flight plus 20 ticks, so it
            // lasts as long as the projectile can.
            com.melberel.jjk.fx.Fx.attachGlow(rock, 4, Vec3.ZERO, 0xFF6A1A, size * 0.9F, total + 20);
        }
        // The client draws the fall; the server entity handles gameplay.
        if (rock != null) {
            // The client set piece gets the start, the landing point, the size, the rock's entity
            // id and the simulated flight time, so the drawn fall can line up with the server
            // entity's arrival.
            SetPiece.send(level, 165, start, land, size, rock.getId(),
                    total, total + 24, 0xFFA319, 0xFFE58A, Math.max(640.0, dist + 96.0));
        }
        // Recorded whether or not spawn returned a rock, and overwritten by every meteor cast.
        lastMeteorStart = start;
    }

    /**
     * The impact radius is 9 + 3 × power, which is 12 at power 1. Nearby InfinityShield holders
     * brace before the explosion so they can react to it. Damage falls off linearly with distance,
     * from full at the centre to half at the edge.
     */
    private static void meteorImpact(LivingEntity caster, ServerLevel level, Vec3 at, float power) {
        double radius = 9.0F + 3.0F * power;
        // Let shields nearby brace before the blast goes off.
        for (LivingEntity e : Aim.around(level, at, radius + 6.0, caster)) {
            com.melberel.jjk.technique.limitless.InfinityShield.braceBurst(e, caster);
        }
        // The explosion power is 10 + 2 × power. The crater's two sizes are 6 + 3 × power and 4 +
        // power, which at power 1 gives 9 and 5.
        Destruction.explode(caster, at, 10.0F + 2.0F * power, true);
        Destruction.crater(level, at, 6.0F + 3.0F * power, 4.0F + power);
        net.minecraft.world.damagesource.DamageSource src =
                ModDamage.source(level, ModDamage.TECHNIQUE, caster, caster);
        for (LivingEntity e : Aim.around(level, at, radius, caster)) {
            // The falloff is f = 1 − 0.5 × d / radius. For example, at power 1 an entity 6 blocks
            // from the centre gets f = 0.75, which means 22.5 damage, 10 seconds of burning and a
            // knock scaled by 0.75.
            double f = 1.0 - 0.5 * e.position().distanceTo(at) / radius;
            Hits.noFrames(e);
            Aim.hurt(e, src, (float) (30.0F * power * f));
            e.igniteForSeconds(10.0F);
            Aim.knockFrom(e, at, 2.2 * f, 1.0 * f);
        }
        // Secondary detonations ringing the epicentre, delayed so they walk around
        // instead of popping in one frame.
        for (int i = 0; i < 6; i++) {
            // Six secondary blasts sit at 0.55 of the radius, 6.6 blocks at power 1, and go off
            // one per tick from tick 2 to tick 7, walking around the crater.
            double a = Math.PI * 2 * i / 6.0;
            Vec3 p = at.add(Math.cos(a) * radius * 0.55, 0.0, Math.sin(a) * radius * 0.55);
            Scheduler.later(2 + i, () -> Destruction.explode(caster, p, 4.5F, true));
        }
        Destruction.debris(level, at, radius, 50, 1.3, 1.4);
        // The fires come after the blast.
        Scheduler.later(8, () -> {
            // The ground is scorched and set alight 8 ticks after impact, after the blast and the
            // secondary explosions.
            Destruction.scorch(level, at, radius + 5.0, 0.6F);
            Destruction.ignite(level, at, radius + 3.0, 0.2F);
        });
        // At tick 14 a rock lump of radius 1.4 is placed, with magma scattered over a floor of
        // radius/4, which is 3 at power 1. The blocks last about 300 ticks.
        Scheduler.later(14, () -> moltenCrater(level, at, 1.4, radius * 0.25, 300));
        impactFx(level, at, radius, 1.0F, false);
    }

    private static void maximumImpact(LivingEntity caster, ServerLevel level, Vec3 at, float power, float charge) {
        // The radius is (18 + 12 × charge) × (0.8 + 0.1 × power). For example, charge 1 with power
        // 1 gives 27, and charge 0 with power 1 gives 16.2. Centre damage is (70 + 20 × charge) ×
        // power, which is 90 at charge 1 and power 1, the move's listed maximum, and half that at
        // the edge.
        double radius = (18.0F + 12.0F * charge) * (0.8 + 0.1 * power);
        // Let shields nearby brace before the blast goes off.
        for (LivingEntity e : Aim.around(level, at, radius + 6.0, caster)) {
            com.melberel.jjk.technique.limitless.InfinityShield.braceBurst(e, caster);
        }
        Destruction.explode(caster, at, 16.0F, true);
        // The crater scales with the radius. At radius 27 its two sizes are 18.9 and 9.45.
        Destruction.crater(level, at, radius * 0.7, radius * 0.35);
        net.minecraft.world.damagesource.DamageSource src =
                ModDamage.source(level, ModDamage.TECHNIQUE, caster, caster);
        for (LivingEntity e : Aim.around(level, at, radius, caster)) {
            double f = 1.0 - 0.5 * e.position().distanceTo(at) / radius;
            Hits.noFrames(e);
            Aim.hurt(e, src, (float) ((70.0F + 20.0F * charge) * power * f));
            e.igniteForSeconds(15.0F);
            Aim.knockFrom(e, at, 3.5 * f, 1.5 * f);
        }
        // Secondary blasts in two rings, delayed so they walk outward.
        for (int i = 0; i < 8; i++) {
            // The inner ring has 8 blasts at 0.35 of the radius, going off from tick 3 to tick 10.
            double a = Math.PI * 2 * i / 8.0;
            Vec3 p = at.add(Math.cos(a) * radius * 0.35, 0.0, Math.sin(a) * radius * 0.35);
            Scheduler.later(3 + i, () -> Destruction.explode(caster, p, 10.0F, true));
        }
        for (int i = 0; i < 12; i++) {
            // The outer ring has 12 blasts at 0.65 of the radius, offset by 0.26 radians from the
            // inner ring. Each is snapped to the surface from 4 blocks up and they go off from
            // tick 9 to tick 20, so the blasts move outward after the inner ring.
            double a = Math.PI * 2 * i / 12.0 + 0.26;
            Vec3 p = ground(level, at.add(Math.cos(a) * radius * 0.65, 4.0, Math.sin(a) * radius * 0.65));
            Scheduler.later(9 + i, () -> Destruction.explode(caster, p, 8.0F, true));
        }
        Destruction.debris(level, at, radius, 150, 1.8, 1.8);
        // A second, wider burst of debris follows at tick 14, reaching 1.2 times the radius.
        Scheduler.later(14, () -> Destruction.debris(level, at, radius * 1.2, 80, 1.2, 1.2));
        // The fires come at tick 24, after both rings of blasts have finished.
        Scheduler.later(24, () -> {
            Destruction.scorch(level, at, radius * 1.25, 0.8F);
            Destruction.ignite(level, at, radius, 0.3F);
        });
        // Molten rock placed down in the crater.
        Scheduler.later(30, () -> moltenCrater(level, at.subtract(0.0, radius * 0.3, 0.0),
                2.5, radius * 0.3, 600));
        // The shared impact effects run at scale 2.2, so particle counts are 2.2 times those of a
        // plain meteor.
        impactFx(level, at, radius, 2.2F, true);
        // A later, wider shockwave at 2.6 times the radius and a dust wave follow 6 ticks after
        // impact.
        Scheduler.later(6, () -> {
            Fx.shockwave(level, at.add(0.0, 0.5, 0.0), UP, 0xFFD080, radius * 2.6, 30);
            Fx.dustWave(level, at, radius * 2.0, 40);
        });
    }

    /** Visuals, sound and screen feel shared by both meteor impacts. */
    private static void impactFx(ServerLevel level, Vec3 at, double radius, float scale, boolean maximum) {
        // Most counts and sizes scale by `scale`. For example, 50 × scale sparks gives 50 for the
        // plain meteor and 110 for the maximum, with spark speed 1.4 × √scale, about 2.08 at 2.2.
        Vec3 up = at.add(0.0, 0.3, 0.0);
        RandomSource r = level.getRandom();
        Fx.flash(level, at.add(0.0, 2.0, 0.0), 0xFFE6B0, 5.0F * scale, 12);
        Fx.shockwave(level, up, UP, 0xFFB050, radius * 1.3, 14);
        // A second, wider shockwave at 2 times the radius follows 3 ticks after the first one at
        // 1.3 times the radius.
        Scheduler.later(3, () -> Fx.shockwave(level, up, UP, ORANGE, radius * 2.0, 24));
        Fx.sparks(level, at.add(0.0, 0.5, 0.0), UP, GOLD, (int) (50.0F * scale), 1.4F * (float) Math.sqrt(scale), 0.85F);
        // Fire and rock leave the crater up and outward.
        Fx.cone(level, lavaBomb(0.16F), at.add(0.0, 1.0, 0.0), UP, 0.85F, (int) (36.0F * scale), 1.0F);
        Fx.cone(level, flameJet(0.8F * scale, 2.2F * scale, 26), at, UP, 0.3F,
                (int) (46.0F * scale), 1.4F + 0.3F * scale);
        Fx.dustWave(level, at, radius * 1.5, (int) (36.0F * scale));
        Fx.debris(level, at, UP, 0, (int) (40.0F * scale), 1.1F);
        // Magma and blackstone chunks thrown out of the crater.
        Fx.fakeBlocks(level, at.add(0.0, 1.0, 0.0), net.minecraft.world.level.block.Blocks.MAGMA_BLOCK
                .defaultBlockState(), (int) (10.0F * scale), maximum ? 0.45F : 0.3F, 1.0F + 0.2F * scale,
                90, true);
        Fx.fakeBlocks(level, at.add(0.0, 1.0, 0.0), net.minecraft.world.level.block.Blocks.BLACKSTONE
                .defaultBlockState(), (int) (8.0F * scale), maximum ? 0.35F : 0.25F, 0.9F,
                80, true);
        Fx.chunkBurst(level, at.add(0.0, 0.3, 0.0), UP, (int) (16.0F * scale), 0.9F);
        Fx.cracks(level, crackGlow(), up, radius * 1.2, (int) (10 + 4 * scale));
        Sfx.play(level, at, maximum ? MAXIMUM_IMPACT : METEOR_IMPACT, maximum ? 6.0F : 3.5F);
        // The smoke column is built in three stages. It is drawn at 3, 8 and 13 × scale blocks up,
        // at ticks 0, 5 and 10, and the top stage adds a ring of smoke, so the column appears to
        // rise.
        Fx.smoke(level, at.add(0.0, 3.0F * scale, 0.0), SMOKE, (int) (24.0F * scale), 2.5 * scale);
        Scheduler.later(5, () -> Fx.smoke(level, at.add(0.0, 8.0F * scale, 0.0), SMOKE, (int) (24.0F * scale), 3.5 * scale));
        Scheduler.later(10, () -> {
            Fx.smoke(level, at.add(0.0, 13.0F * scale, 0.0), 0x3A2E2A, (int) (36.0F * scale), 7.0F * scale);
            Fx.ring(level, smoke(1.2F * scale, 3.5F * scale, 90),
                    at.add(0.0, 13.0F * scale, 0.0), UP, 3.0F * scale, (int) (24.0F * scale), 0.25F);
        });
        Fx.glow(level, at.add(0.0, 1.0, 0.0), MAGMA, (float) radius * 0.6F, 60);
        // Embers keep rising every fifth tick and heat shimmer appears on ticks where i % 6 is 3,
        // for 40 ticks after a plain impact and 80 after a maximum.
        int linger = maximum ? 80 : 40;
        Scheduler.repeat(linger, i -> {
            if (i % 5 == 0) {
                Fx.embers(level, at.add(0.0, 4.0, 0.0), GOLD, maximum ? 30 : 14,
                        radius);
            }
            if (i % 6 == 3) {
                Vec3 h = at.add(r.nextGaussian() * radius * 0.3, 0.5,
                        r.nextGaussian() * radius * 0.3);
                Fx.one(level, shimmer((float) radius * 0.25F), h, new Vec3(0.0, 0.05, 0.0));
            }
            return true;
        });
        // Players within 4 times the radius of a plain impact, or 6 times that of a maximum, get
        // shake and rumble that fade linearly with distance. For example, with radius 12 the reach
        // is 48, and a player 24 away has k = 0.5, which gives 35 ticks of shake at 0.6 and 70
        // ticks of rumble.
        double reach = radius * (maximum ? 6 : 4);
        for (net.minecraft.server.level.ServerPlayer p : level.players()) {
            double d = p.position().distanceTo(at);
            if (d > reach) continue;
            float k = (float) (1.0 - d / reach);
            // Only maximum impacts, and only for players within 3 times the radius, add a hit stop
            // and a chroma effect.
            if (maximum && d < radius * 3.0) {
                Fx.hitStop(p, 5, 100);
                Fx.chroma(p, 14, 70);
            }
            Fx.shake(p, (int) (20 + 30 * k), 0.3F + 0.6F * k);
            Fx.rumble(p, (int) (40 + 60 * k), 20);
        }
    }

    /** Temporary molten rock where the meteor came down: a lump of magma and
     *  blackstone on the surface, with magma scattered over the crater floor. */
    private static void moltenCrater(ServerLevel level, Vec3 at, double rockRadius, double floorRadius,
            int lifetime) {
        // Places nothing when griefing is not allowed, so the impact leaves no temporary blocks.
        if (!Aim.canGrief(level)) return;
        // Find the surface, searching down from above the impact point.
        RandomSource r = level.getRandom();
        // Searches down from 8 blocks above the given point through up to 32 blocks. If no surface
        // is found, the method returns without placing anything.
        net.minecraft.core.BlockPos top = Destruction.surface(level,
                net.minecraft.core.BlockPos.containing(at.x, at.y + 8.0, at.z), 32);
        if (top == null) return;
        // A sphere of rock centred on the block above the surface.
        Vec3 core = Vec3.atBottomCenterOf(top.above());
        // rr is the radius rounded up, so 1.4 gives 2 and a 5 by 5 by 5 cube is tested. Only
        // blocks whose centre is within rockRadius of the core are filled. Each is 35% magma and
        // 65% blackstone and lasts lifetime plus 0 to 59 ticks, so the lump breaks up unevenly.
        int rr = (int) Math.ceil(rockRadius);
        for (int x = -rr; x <= rr; x++) {
            for (int y = -rr; y <= rr; y++) {
                for (int z = -rr; z <= rr; z++) {
                    net.minecraft.core.BlockPos p = net.minecraft.core.BlockPos.containing(
                            core.x + x, core.y + y, core.z + z);
                    if (Vec3.atCenterOf(p).distanceTo(core) > rockRadius) continue;
                    var state = r.nextFloat() < 0.35F
                            ? net.minecraft.world.level.block.Blocks.MAGMA_BLOCK.defaultBlockState()
                            : net.minecraft.world.level.block.Blocks.BLACKSTONE.defaultBlockState();
                    TempBlocks.place(level, p, state, lifetime + r.nextInt(60));
                }
            }
        }
        // Scattered magma over the crater floor.
        int fr = (int) Math.ceil(floorRadius);
        // The floor is scanned over a disc of floorRadius. Each column is kept with a 45% chance,
        // its surface is searched from 6 above the core through up to 16 blocks, and magma is set
        // on top for lifetime plus 0 to 79 ticks.
        for (int x = -fr; x <= fr; x++) {
            for (int z = -fr; z <= fr; z++) {
                if (x * x + z * z > floorRadius * floorRadius || r.nextFloat() > 0.45F) continue;
                net.minecraft.core.BlockPos g = Destruction.surface(level,
                        net.minecraft.core.BlockPos.containing(core.x + x, core.y + 6.0, core.z + z), 16);
                if (g != null) {
                    TempBlocks.place(level, g.above(),
                            net.minecraft.world.level.block.Blocks.MAGMA_BLOCK.defaultBlockState(),
                            lifetime + r.nextInt(80));
                }
            }
        }
        Fx.embers(level, core, GOLD, 20, floorRadius);
        Fx.smoke(level, core.add(0.0, 2.0, 0.0), SMOKE, 12, floorRadius * 0.6);
    }

    // ---- shared helpers ------------------------------------------------------

    static float power(LivingEntity owner) {
        // An owner with no sorcerer attachment counts as power 1.0. Otherwise the value comes from
        // Progression.power applied to that data.
        return owner.hasData(ModAttachments.SORCERER)
                ? Progression.power(owner.getData(ModAttachments.SORCERER)) : 1.0F;
    }

    /** Drops a point onto the surface below it, searching from 4 blocks above. */
    static Vec3 ground(ServerLevel level, Vec3 at) {
        // Leave the point as it is if its chunk isn't loaded.
        if (!level.hasChunkAt(net.minecraft.core.BlockPos.containing(at))) return at;
        // Searches down from 4 above the point through up to 24 blocks and returns the same x and
        // z one block above the surface block found. For example, a point at y 64.3 over a surface
        // block at y 63 gives y 64. If the chunk is not loaded or no surface is found, the point
        // is returned unchanged.
        net.minecraft.core.BlockPos top = Destruction.surface(level,
                net.minecraft.core.BlockPos.containing(at.x, at.y + 4.0, at.z), 24);
        return top == null ? at : new Vec3(at.x, top.getY() + 1, at.z);
    }

    @Nullable
    private static LivingEntity nearest(ServerLevel level, Vec3 at, double radius, LivingEntity caster) {
        // Compares squared distances to pick the closest entity from Aim.around, and returns null
        // when the query is empty.
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (LivingEntity e : Aim.around(level, at, radius, caster)) {
            double d = e.distanceToSqr(at);
            if (d < bestD) {
                bestD = d;
                best = e;
            }
        }
        return best;
    }

    /** Gentle homing: turn the projectile toward the target by {@code turn}. */
    private static void steer(TechniqueProjectile p, @Nullable LivingEntity target, double speed, double turn) {
        if (target == null || !target.isAlive()) return;
        Vec3 to = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0).subtract(p.position());
        Vec3 v = p.getDeltaMovement();
        if (to.lengthSqr() < 1.0e-4 || v.lengthSqr() < 1.0e-6) return;
        p.setDeltaMovement(v.normalize().lerp(to.normalize(), turn).normalize().scale(speed));
        p.needsSync = true;
    }

    static void lavaPop(ServerLevel level, Vec3 at) {
        Fx.spawn(level, ParticleTypes.LAVA, at, 1, 0.2, 0.0); // a single bubbling pop
    }

    // ========================================================================
    // Passive: Volcanic Body
    // ========================================================================

    private static void volcanicBody(LivingEntity user, SorcererData d) {
        // Put out any fire on the user.
        if (user.isOnFire() && user.tickCount % 5 == 0) {
            // The fire is cleared only on every fifth tick, so a burning user can stay lit for a
            // few ticks. The fire damage itself is already zeroed by modifyIncomingDamage.
            user.clearFire();
        }
    }

    private static float volcanicTouch(LivingEntity user, SorcererData d, LivingEntity target,
                                       net.minecraft.world.damagesource.DamageSource source, float amount) {
        // The target is set alight for a length of time given by Passive.grow with the bounds 2.0
        // and 5.0 and the user's sorcerer data.
        target.igniteForSeconds(Passive.grow(d, 2.0F, 5.0F));
        // Particles and sound only play when the user is in a server level; the ignition above
        // happens either way.
        if (user.level() instanceof ServerLevel level) {
            Vec3 at = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
            Fx.embers(level, at, GOLD, 4, 0.3); // a brush of embers
            Fx.sound(level, at, net.minecraft.sounds.SoundEvents.FIRECHARGE_USE, 0.3F, 1.4F);
        }
        Passive.trace(user, "volcanic touch ignites " + target.getName().getString());
        // The attack amount is returned unchanged. The passive adds fire and effects but never
        // changes the damage of the blow.
        return amount;
    }
}
