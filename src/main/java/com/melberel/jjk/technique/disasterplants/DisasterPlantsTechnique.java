/*
 * Defines a plant-themed cursed technique: the constructor registers one passive, nine moves and a
 * domain by handing static method references to builder chains, and the overrides pass per-tick
 * work and incoming damage to PlantDetails. Each move handler reads its MoveContext once, fixes
 * damage from ctx.power() at cast time, then unfolds over later ticks through Scheduler.later and
 * Scheduler.repeat closures. Blocks go down through grow, which places them permanently where
 * griefing is allowed and as timed TempBlocks otherwise, or straight through TempBlocks. The
 * domain callbacks share per-domain state in d.extra under the ROOTED and BLOOMED keys, and
 * rootBurst, telegraph, ground and flat are shared helpers.
 */
package com.melberel.jjk.technique.disasterplants;

import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.domain.DomainPalettes;
import com.melberel.jjk.domain.DomainSpec;
import com.melberel.jjk.domain.DomainStyle;
import com.melberel.jjk.domain.ShellLook;
import com.melberel.jjk.domain.opening.BurstStyle;
import com.melberel.jjk.domain.opening.OpeningScript;
import com.melberel.jjk.domain.prop.DomainProp;
import com.melberel.jjk.domain.prop.PropKind;
import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.FxOptions;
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
import com.melberel.jjk.util.Stun;
import com.melberel.jjk.util.TempBlocks;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.FlowerBedBlock;
import net.minecraft.world.level.block.GrassBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * One technique instance carries all behaviour in static methods, so the only per-cast state is
 * what each handler captures in its own lambdas.
 */
public class DisasterPlantsTechnique extends CursedTechnique {

    /**
     * Palette shared by every effect below; the values are packed RGB ints handed to Fx particle
     * builders, shockwaves, beams and glows.
     */
    private static final int GREEN = 0x5FD46A;   // bright new growth
    private static final int PETAL = 0xFFE6F0;
    private static final int PINK = 0xFF9ED0;
    private static final int SUN = 0xFFF6C8;     // the warmth the ceremonial light gathers
    private static final int BARK = 0x4A3220;
    /**
     * World up, used as the normal for flat rings and shockwaves and as the throw direction for
     * debris and root cones.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    // ===== sound ===========================================================================

    static final Sfx.Cue RUMBLE = Sfx.cue("disaster_plants_rumble",
            Sfx.layer(SoundEvents.WARDEN_DIG, 0.6f, 1.2f),
            Sfx.layer(SoundEvents.ROOTED_DIRT_BREAK, 0.7f, 0.5f));
    /** Roots and branches breaking from earth and stone. */
    static final Sfx.Cue ROOTS = Sfx.cue("disaster_plants_roots",
            Sfx.layer(SoundEvents.ROOTS_BREAK, 1.0f, 0.6f),
            Sfx.layer(SoundEvents.MANGROVE_ROOTS_BREAK, 0.9f, 0.5f),
            Sfx.layer(SoundEvents.WOOD_BREAK, 0.8f, 0.5f),
            Sfx.layer(SoundEvents.CREAKING_ATTACK, 0.6f, 0.7f),
            Sfx.layer(SoundEvents.ROOTED_DIRT_BREAK, 0.8f, 0.6f, 1));
    /** The wall climbing up, and the wood settling in place. */
    static final Sfx.Cue WALL = Sfx.cue("disaster_plants_wall",
            Sfx.layer(SoundEvents.WOOD_PLACE, 1.0f, 0.5f),
            Sfx.layer(SoundEvents.ROOTS_BREAK, 0.8f, 0.6f),
            Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 0.7f, 0.8f),
            Sfx.layer(SoundEvents.CREAKING_ACTIVATE, 0.6f, 0.8f, 2));
    /** Cursed buds: a seed thrown. */
    static final Sfx.Cue SEED = Sfx.cue("disaster_plants_seed",
            Sfx.layer(SoundEvents.AZALEA_LEAVES_BREAK, 0.9f, 1.3f),
            Sfx.layer(SoundEvents.WIND_CHARGE_THROW, 0.4f, 1.6f));
    /** A bud latching onto its host. */
    static final Sfx.Cue BUD = Sfx.cue("disaster_plants_bud",
            Sfx.layer(SoundEvents.BIG_DRIPLEAF_TILT_DOWN, 0.8f, 1.4f),
            Sfx.layer(SoundEvents.SPORE_BLOSSOM_PLACE, 0.7f, 1.2f),
            Sfx.layer(SoundEvents.PLAYER_ATTACK_WEAK, 0.4f, 1.3f));
    /** Flower field blooming outward. */
    static final Sfx.Cue BLOOM = Sfx.cue("disaster_plants_bloom",
            Sfx.layer(SoundEvents.CHERRY_LEAVES_BREAK, 1.0f, 0.8f),
            Sfx.layer(SoundEvents.FLOWERING_AZALEA_PLACE, 1.0f, 0.7f),
            Sfx.layer(SoundEvents.BIG_DRIPLEAF_TILT_UP, 0.8f, 1.2f, 2),
            Sfx.layer(SoundEvents.BONE_MEAL_USE, 0.8f, 0.9f));
    /** Root Wave rising, and rolling across the ground. */
    static final Sfx.Cue WAVE_START = Sfx.cue("disaster_plants_wave_start",
            Sfx.layer(SoundEvents.GENERIC_EXPLODE, 0.8f, 0.7f),
            Sfx.layer(SoundEvents.RAVAGER_ROAR, 0.6f, 0.6f),
            Sfx.layer(SoundEvents.ROOTS_BREAK, 1.2f, 0.5f),
            Sfx.layer(SoundEvents.CREAKING_HEART_HURT, 0.8f, 0.6f, 2));
    /**
     * Played on every even step of the moving front in rootWave, so it repeats as the front
     * travels; WAVE_START plays once at the cast.
     */
    static final Sfx.Cue WAVE = Sfx.cue("disaster_plants_wave",
            Sfx.layer(SoundEvents.ROOTS_BREAK, 1.2f, 0.5f),
            Sfx.layer(SoundEvents.WOOD_BREAK, 1.1f, 0.5f),
            Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 0.9f, 0.6f),
            Sfx.layer(SoundEvents.ROOTED_DIRT_BREAK, 0.7f, 0.6f, 1));
    /** Ceremonial Sea of Light: the beam discharging. */
    static final Sfx.Cue SUNBEAM = Sfx.cue("disaster_plants_sunbeam",
            Sfx.layer(SoundEvents.BEACON_ACTIVATE, 1.2f, 1.5f),
            Sfx.layer(SoundEvents.WARDEN_SONIC_BOOM, 1.0f, 1.3f),
            Sfx.layer(SoundEvents.GENERIC_EXPLODE, 1.0f, 0.9f),
            Sfx.layer(SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, 0.8f, 1.3f, 1),
            Sfx.layer(SoundEvents.FIRECHARGE_USE, 0.8f, 0.7f, 1),
            Sfx.layer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.4f, 0.8f, 6));
    /** Garden opening: the field blooming around its owner. */
    static final Sfx.Cue GARDEN = Sfx.cue("disaster_plants_garden",
            Sfx.layer(SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, 1.0f, 0.8f),
            Sfx.layer(SoundEvents.CHERRY_LEAVES_BREAK, 1.2f, 0.6f, 2),
            Sfx.layer(SoundEvents.BONE_MEAL_USE, 1.0f, 0.7f, 3),
            Sfx.layer(SoundEvents.CREAKING_HEART_SPAWN, 0.6f, 0.9f, 4));
    /**
     * d.extra key for the per-domain ledger that gardenFeeds creates lazily: a map from a foe's
     * UUID to int[]{stacks, domain age of the last cast}.
     */
    private static final String ROOTED = "rooted";
    /**
     * d.extra key for how many flowers gardenFeeds has grown so far in one domain; gardenInterior
     * sets it to 0 when the garden is built.
     */
    private static final String BLOOMED = "bloomed";
    /**
     * Stack count at which a foe's roots burst: a foe's fourth cast inside the garden, with no gap
     * of more than 100 ticks between casts, triggers the bind.
     */
    private static final int ROOT_AT = 4;
    /**
     * Cap on flowers gardenFeeds may add across one whole domain, however many foes cast.
     */
    private static final int EXTRA_FLOWERS = 200;

    /**
     * The damage figures given to the builders match the base numbers the handlers multiply by
     * ctx.power(): at power 1 roots deal 6, buds drain 0.8 every 10 ticks (1.6 per second), the
     * field pulses 1.0 every 10 ticks (2.0 per second), and the beam peaks at (45 + 40) = 85.
     */
    public DisasterPlantsTechnique() {
        super("disaster_plants", "Disaster Plants");
        description("Command the cursed energy of plants: binding roots, draining buds, wooden walls and a beam of sunlight.");
        colors(GREEN, PETAL);
        // The passive's tick handler is naturesGrace, which does its own throttling to once every
        // 40 ticks.
        passive(Passive.of("Nature's Grace",
                        "Standing on grass, dirt, leaves or moss slowly heals you, and crops and saplings around you grow faster.")
                .tick(DisasterPlantsTechnique::naturesGrace));
        weight(6);
        flightFrom(Grade.GRADE_2);
        // Each move is tapped, so the handler runs once on release; releaseDelay values on some
        // moves sit alongside the handler's own Scheduler delays.
        addMove(Move.tap("roots", "Roots").desc("Roots burst out of the ground under the target, wounding it and binding it in place")
                .unlock(Grade.GRADE_4).cost(25).cooldownSeconds(5).damage(6).anim("dp_roots").releaseDelay(5)
                .onCast(DisasterPlantsTechnique::roots));
        addMove(Move.tap("wood_wall", "Wood Wall").desc("Raise a wall of thick logs in front of you that blocks attacks for a while")
                .unlock(Grade.GRADE_4).cost(30).cooldownSeconds(10).anim("dp_wood_wall")
                .onCast(DisasterPlantsTechnique::woodWall));
        // The displayed damage is a rate because the bud deals its damage in sips over time rather
        // than on impact.
        addMove(Move.tap("cursed_buds", "Cursed Buds").desc("Shoot seeds that latch onto enemies and sprout, feeding on their cursed energy and draining their health into you")
                .unlock(Grade.GRADE_3).cost(50).cooldownSeconds(10).damage(1.6f, "/s").anim("dp_cursed_buds").releaseDelay(5)
                .onCast(DisasterPlantsTechnique::cursedBuds));
        addMove(Move.tap("flower_field", "Flower Field").desc("Bloom a field of flowers around you that soothes enemies' will to fight, weakening them, and heals you while you stand in it")
                .unlock(Grade.GRADE_3).cost(60).cooldownSeconds(20).damage(2.0f, "/s").anim("dp_flower_field")
                .onCast(DisasterPlantsTechnique::flowerField));
        addMove(Move.tap("wooden_ball", "Wooden Ball").desc("Wooden balls form around you and shoot sharp branches that skewer the target; the branches grow on where they struck and stay")
                .unlock(Grade.GRADE_3).cost(45).cooldownSeconds(8).damage(9, "x3").anim("dp_wooden_ball").releaseDelay(8)
                .onCast(DisasterPlantsTechnique::woodenBall));
        addMove(Move.tap("plant_travel", "Plant Travel").desc("Sink into the plants and the earth and come up again somewhere else - behind your target - with roots bursting up around you")
                .unlock(Grade.GRADE_2).cost(40).cooldownSeconds(10).damage(5.0f).anim("dp_plant_travel")
                .onCast(DisasterPlantsTechnique::plantTravel));
        addMove(Move.tap("cursed_forest", "Cursed Forest").desc("A forest grows out of the ground around the target in moments: trunks spear up through whoever stands there, roots bind them, and the trees stay")
                .unlock(Grade.GRADE_1).cost(200).cooldownSeconds(30).damage(14, "AoE").anim("dp_cursed_forest").releaseDelay(8)
                .onCast(DisasterPlantsTechnique::cursedForest));
        addMove(Move.tap("root_wave", "Root Wave").desc("Send a tidal wave of giant roots rolling out across the land, battering everything in its path; the roots stay where they rose")
                .unlock(Grade.GRADE_1).cost(250).cooldownSeconds(30).damage(26).anim("dp_root_wave").releaseDelay(6)
                .onCast(DisasterPlantsTechnique::rootWave));
        // The only charged move: gatherLight runs while charging and seaOfLight reads ctx.charge()
        // on release to scale radius, damage and explosions.
        addMove(Move.charge("sea_of_light", "Ceremonial Sea of Light").desc("Charge to gather sunlight in a blossom on your shoulder, then release it as a devastating beam")
                .unlock(Grade.SPECIAL).cost(440).cooldownSeconds(90).damage(85, "max").charge(30, 70)
                .chargeAnim("dp_sol_charge").anim("dp_sol").color(SUN)
                .whileCharging(DisasterPlantsTechnique::gatherLight)
                .onCast(DisasterPlantsTechnique::seaOfLight));
        // The domain wires every garden callback: gardenInterior builds the floor, gardenCharge
        // and the opening script play before it opens, flowerGarden runs each tick, gardenFeeds
        // reacts to foes casting inside, and gardenStrike draws sure hits.
        domain(DomainSpec.builder("flower_garden", "Flower Garden").subtitle("\u6736\u9824\u5149\u6d77")
                .unlock(Grade.GRADE_2).style(DomainStyle.VERDANT).size(50).seconds(20).outside(0xA651)
                .insideLook(ShellLook.MEADOW)
                .sky(0xFFFBEA, 0xF6F0D8).fog(0xF4F1DE, 130).floor(DomainSpec.Floor.STYLE).light(15)
                .timing(40, 14, 26).anim("domain_hanami")
                .opening(OpeningScript.builder().burst(BurstStyle.BLOOM).burstCue(GARDEN)
                        .onHush(DisasterPlantsTechnique::gardenHush).onBurst(DisasterPlantsTechnique::gardenBurst).build())
                .onCharge(DisasterPlantsTechnique::gardenCharge)
                .interior(DisasterPlantsTechnique::gardenInterior).onOpen(DisasterPlantsTechnique::gardenOpen)
                .onTick(DisasterPlantsTechnique::flowerGarden).onVictimCast(DisasterPlantsTechnique::gardenFeeds)
                .sureHitVisual(DisasterPlantsTechnique::gardenStrike));
    }

    @Override
    public void tick(LivingEntity user, SorcererData data) {
        // All per-tick work for a holder of this technique is handed to PlantDetails.
        PlantDetails.tick(user, data);
    }

    /** The garden feeds the sea: light gathers inside it faster. */
    @Override
    public int chargeRate(LivingEntity caster, Move move, int rate) {
        // Only the Sea of Light charge is touched; every other move keeps the rate it was given.
        if (!"sea_of_light".equals(move.id())) return rate;
        DomainManager.Domain d = DomainManager.domainOf(caster);
        // Inside the caster's own Flower Garden the rate is raised to at least 3: a base rate of 1
        // becomes 3, while a base rate of 5 stays 5.
        return d != null && "flower_garden".equals(d.spec.id) && d.contains(caster.position())
                ? Math.max(rate, 3) : rate;
    }

    @Override
    public float modifyIncomingDamage(LivingEntity user, SorcererData data, DamageSource source, float amount) {
        // The returned amount replaces the incoming damage, so any reduction is decided entirely
        // by PlantDetails.plantsAreFriends.
        return PlantDetails.plantsAreFriends(source, amount);
    }

    // ===== particle recipes ================================================================

    private static FxOptions petal() {
        // Builds a new petal recipe on every call: a pale-to-pink mote that drifts down slowly,
        // spins and fades over 40 ticks.
        return Fx.particle(FxKind.MOTE).color(PETAL).to(PINK).size(0.06f, 0.04f).life(40).gravity(0.02f).drag(0.95f).randomRoll().spin(0.1f).lit().build();
    }

    private static FxOptions lightMote() {
        // Negative gravity makes these motes rise; the garden and the flower field both use them
        // for light drifting up out of the ground.
        return Fx.particle(FxKind.MOTE).color(0xFFFFFF).to(SUN).size(0.06f, 0).life(60).gravity(-0.006f).drag(0.98f).glowing().build();
    }

    // ===== roots ===========================================================================

    private static void roots(MoveContext ctx) {
        // Picks a spot at cast, warns at once, draws a line from the caster's feet to the spot at
        // tick 5, and erupts at tick 9; damage is fixed from power at cast time.
        LivingEntity caster = ctx.caster();
        ServerLevel level = ctx.level();
        LivingEntity target = ctx.target(160.0);
        // With no target in 160 blocks, the spot is where the aim line ends within loaded chunks,
        // dropped onto the ground below it.
        Vec3 spot = ground(level, target != null ? target.position()
                : Aim.loadedEnd(level, ctx.eye(), ctx.aimPoint(160.0)));
        // Captured by the tick-9 closure, so the damage uses the power the caster had when the
        // move started.
        float dmg = 6 * ctx.power();
        telegraph(level, spot, 2.2);
        // Both scheduled steps bail out if the caster has died in the meantime, so a dead caster
        // leaves only the telegraph behind.
        Scheduler.later(5, () -> {
            if (!caster.isAlive()) return;
            Vec3 feet = caster.position();
            Feel.groundKick(level, feet.add(0, 0.2, 0), GREEN, 0.9f);
            Fx.sound(level, feet, SoundEvents.ROOTED_DIRT_BREAK, 1.2f, 0.6f);
            Fx.line(level, Fx.particle(FxKind.MOTE).color(0xC8FFB0).to(GREEN).size(0.06f, 0.03f).life(8).hold().glowing().build(),
                    feet.add(0, 0.1, 0), spot.add(0, 0.1, 0), 2, 0f);
            Fx.line(level, Fx.block(Blocks.ROOTED_DIRT.defaultBlockState()), feet.add(0, 0.2, 0), spot.add(0, 0.2, 0), 1, 0.1f);
            if (ctx.player() != null) Fx.kick(ctx.player(), 22);
        });
        // The eruption comes 4 ticks after the line, giving the target a short window to leave the
        // spot.
        Scheduler.later(9, () -> {
            if (!caster.isAlive()) return;
            // The burst follows a target that is still alive and within 2.5 blocks of the marked
            // spot onto its current ground; a target that got farther away, or died, leaves the
            // burst at the original spot.
            Vec3 at = target != null && target.isAlive() && target.position().distanceTo(spot) < 2.5
                    ? ground(level, target.position()) : spot;
            // A 1.8-block burst that binds for 60 ticks, charged as ordinary technique damage.
            rootBurst(caster, level, at, 1.8, dmg, 60, ModDamage.TECHNIQUE);
        });
    }

    /** The roots waking under the ground. */
    private static void telegraph(ServerLevel level, Vec3 at, double radius) {
        Fx.cracks(level, Fx.particle(FxKind.MOTE).color(0xC8FFB0).to(GREEN).size(0.05f, 0.03f).life(8).hold().glowing().build(),
                at.add(0, 0.08, 0), radius, 6);
        // The ring size is derived from the radius: 2.2 gives a ring size of 2.75, laid flat
        // against UP just above the ground.
        Fx.one(level, Fx.particle(FxKind.RING).color(GREEN).size((float) (radius / 0.8), 0.20f).life(6).flat(UP).easeIn().build(),
                at.add(0, 0.10, 0), Vec3.ZERO);
        Fx.debris(level, at, UP, 0, 4, 0.15f);
        Sfx.play(level, at, RUMBLE, 0.9f);
    }

    /** Erupting roots: earth and root shards flying, a cage of binding roots, everything struck. */
    private static void rootBurst(LivingEntity caster, ServerLevel level, Vec3 base, double radius,
                                  float damage, int bind, ResourceKey<DamageType> type) {
        // Callers choose the damage (0 binds without hurting), the bind length and the damage
        // type; the DOMAIN type also turns off the hit-feel feedback for victims and caster.
        Fx.impact(level, base.add(0, 0.2, 0), UP, GREEN, 0.9f);
        Fx.pillar(level, Fx.block(Blocks.MANGROVE_ROOTS.defaultBlockState()), base, radius * 0.6, 2.5, 24);
        Fx.debris(level, base, UP, 0, 14, 0.5f);
        Fx.chunkBurst(level, base.add(0, 0.2, 0), UP, 6, 0.5f);
        // loose earth and root chunks thrown out by the roots
        Fx.fakeBlocks(level, base.add(0, 0.3, 0), Blocks.ROOTED_DIRT.defaultBlockState(), 4, 0.18f, 0.55f, 60, false);
        Fx.fakeBlocks(level, base.add(0, 0.3, 0), Blocks.MANGROVE_ROOTS.defaultBlockState(), 3, 0.15f, 0.6f, 50, false);
        Fx.dustWave(level, base, radius + 2.0, 10);
        // strands of root torn up from under the ground
        var tip = Fx.particle(FxKind.MOTE).color(0x6A4A2A).to(BARK).size(0.12f, 0.05f).life(14).gravity(0.12f).lit().build();
        Fx.cone(level, tip, base.add(0, 0.2, 0), UP, 0.35f, 12, 0.5f);
        Sfx.play(level, base, ROOTS, 1.2f);
        DamageSource src = ModDamage.source(level, type, caster, caster);
        // Victims are gathered around a point one block above the base with a reach 0.8 larger
        // than the radius, so a 1.8 burst catches entities within 2.6 of that point.
        List<LivingEntity> caught = Aim.around(level, base.add(0, 1, 0), radius + 0.8, caster);
        // Domain bursts come from gardenFeeds, where the garden rather than a hit of the owner is
        // binding the foe.
        boolean domain = type == ModDamage.DOMAIN;
        for (LivingEntity e : caught) {
            // The zero-damage case from gardenFeeds skips the hurt entirely but still binds and
            // cages the victim.
            if (damage > 0) {
                Hits.noFrames(e);
                Aim.hurt(e, src, damage);
            }
            bind(e, bind);
            // Each victim gets its own cage, centred on its block position, lasting about as long
            // as the bind.
            cage(level, e.blockPosition(), bind);
            Fx.burst(level, Fx.block(Blocks.MANGROVE_ROOTS.defaultBlockState()),
                    e.position().add(0, e.getBbHeight() * 0.4, 0), 10, 0.20f);
            if (!domain) Feel.felt(e, 1.0f);
        }
        if (!caught.isEmpty() && !domain) Feel.landed(caster, 0.9f);
        Feel.settle(level, base, 1.0f, null, 0);
        // When nobody was caught the burst still leaves one cage at its base, so roots always rise
        // somewhere.
        if (caught.isEmpty()) cage(level, BlockPos.containing(base), bind);
    }

    /** Hold a victim in place: crushing slowness and a stripped stride. */
    private static void bind(LivingEntity e, int ticks) {
        // Slowness amplifier 5, which is level VI, for the given number of ticks, with a visible
        // icon.
        e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, ticks, 5, false, true));
        Vec3 v = e.getDeltaMovement();
        // Keeps only a downward vertical speed and zeroes the rest: motion (0.4, 0.3, -0.2)
        // becomes (0, 0, 0), while (0.4, -0.5, 0) becomes (0, -0.5, 0), so a bound victim can
        // still fall.
        Aim.push(e, new Vec3(0, Math.min(0, v.y), 0));   // only downward
    }

    /** Root cage: a loose ring of mangrove roots climbing out of the ground. */
    private static void cage(ServerLevel level, BlockPos center, int lifetime) {
        BlockState roots = Blocks.MANGROVE_ROOTS.defaultBlockState();
        // A 3x3 ring of columns around the centre cell; skipping the centre leaves the victim's
        // own cell free.
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
            // Without this skip the roots would be placed inside the caged entity's own block.
            if (x == 0 && z == 0) continue;
            // Two blocks high per column, so each cage is 8 columns by 2, sixteen blocks in all,
            // each with up to 9 extra ticks of life so they vanish unevenly.
            for (int y = 0; y <= 1; y++)
                TempBlocks.place(level, center.offset(x, y, z), roots, lifetime + level.getRandom().nextInt(10));
        }
    }

    // ===== wood wall =======================================================================

    private static void woodWall(MoveContext ctx) {
        ServerLevel level = ctx.level();
        // Horizontal aim direction; side is that direction turned a quarter turn in the ground
        // plane, giving the line the wall runs along.
        Vec3 dir = flat(ctx.look(), ctx.caster());
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        Vec3 center = ctx.caster().position().add(dir.scale(3));
        // Half-width in columns: power 1 gives half 3, so columns run from -3 to 3, seven in all.
        int half = 2 + Math.round(ctx.power());
        // Height truncates power: power 1.9 still gives 4 logs per column.
        int height = 3 + (int) ctx.power();
        RandomSource r = level.getRandom();
        // the ground parts, then the logs rise in sequence
        Fx.line(level, Fx.particle(FxKind.MOTE).color(0xC8FFB0).to(GREEN).size(0.05f, 0.03f).life(10).hold().glowing().build(),
                center.subtract(side.scale(half)).add(0, 0.1, 0), center.add(side.scale(half)).add(0, 0.1, 0), 6, 0f);
        Sfx.play(level, center, WALL, 1.3f);
        if (ctx.player() != null) Fx.kick(ctx.player(), 20);
        for (int w = -half; w <= half; w++) {
            Vec3 col = center.add(side.scale(w));
            // Each column looks for ground starting 3 blocks above the wall's centre height,
            // searching downward with the limit 6 passed to Destruction.surface; columns with no
            // ground found are skipped.
            BlockPos top = Destruction.surface(level, BlockPos.containing(col.x, center.y + 3, col.z), 6);
            if (top == null) continue;
            BlockPos base = top.above();
            // Alternates oak and dark oak by column parity; the bit test also works for negative
            // offsets, since -1 & 1 is 1.
            BlockState log = (w & 1) == 0 ? Blocks.OAK_LOG.defaultBlockState() : Blocks.DARK_OAK_LOG.defaultBlockState();
            int stagger = Math.abs(w);
            // Columns rise from the middle outward: the centre column starts at tick 2, the
            // outermost at tick 2 + half.
            Scheduler.later(2 + stagger, () -> {
                Fx.debris(level, Vec3.atBottomCenterOf(base), UP, 0, 3, 0.3f);
                Feel.groundKick(level, Vec3.atBottomCenterOf(base).add(0, 0.2, 0), GREEN, 0.5f);
            });
            for (int y = 0; y < height; y++) {
                BlockPos p = base.above(y);
                // Lower logs live longer: the bottom log lives 200 to 219 ticks and each step up
                // takes 2 ticks off, so the wall tends to come down from the top.
                int life = 200 - y * 2 + r.nextInt(20);
                // Each log appears 2 ticks after the one below it, so a 4-high centre column fills
                // at ticks 2, 4, 6 and 8.
                Scheduler.later(2 + stagger + y * 2, () -> {
                    // The wood particles only burst when TempBlocks reports the log was actually
                    // placed.
                    if (TempBlocks.place(level, p, log, life))
                        Fx.spawn(level, Fx.block(log), Vec3.atCenterOf(p), 4, 0.4, 0.05);
                });
            }
        }
        // Entities near the wall line are thrown back, with the caster's position as the origin
        // handed to Feel.land.
        for (LivingEntity e : ctx.around(center, half + 1.5)) {
            Vec3 rel = e.position().subtract(center);
            // Only entities within 1.5 blocks in front of or behind the wall line, measured along
            // the aim direction, are thrown; those off to the side of its ends are left alone.
            if (Math.abs(rel.dot(dir)) < 1.5) Feel.land(null, e, ctx.caster().position(), GREEN, 1.0f, 1.1, 0.45);
        }
        Scheduler.later(4, () -> Fx.dustWave(level, center, half + 2, 12));
    }

    // ===== cursed buds =====================================================================

    /** Three seeds fly from alternating hands and home in on the target. */
    private static void cursedBuds(MoveContext ctx) {
        LivingEntity caster = ctx.caster();
        LivingEntity target = ctx.target(160.0);
        // Health taken per sip by each bud; power 1 gives 0.8, and three buds can each take their
        // own sips.
        float drain = 0.8f * ctx.power();
        RandomSource r = caster.getRandom();
        Vec3 look = ctx.look();
        var trail = Fx.particle(FxKind.MOTE).color(PINK).to(GREEN).size(0.05f, 0f).life(8).glowing().build();
        for (int i = 0; i < 3; i++) {
            // Each seed's spread is drawn at cast time, with slightly less vertical jitter than
            // horizontal.
            Vec3 dir = look.add(r.nextGaussian() * 0.12, r.nextGaussian() * 0.08, r.nextGaussian() * 0.12).normalize();
            // Hands alternate: seeds 0 and 2 leave from the right hand, seed 1 from the left.
            boolean right = i % 2 == 0;
            // Seeds launch at ticks 5, 7 and 9; a dead caster launches none of the remaining
            // seeds.
            Scheduler.later(5 + i * 2, () -> {
                if (!caster.isAlive()) return;
                Vec3 from = Aim.hand(caster, right);
                Fx.spawn((ServerLevel) caster.level(), ParticleTypes.HAPPY_VILLAGER, from, 3, 0.15, 0);
                Sfx.play((ServerLevel) caster.level(), from, SEED, 0.8f, 1.0f + 0.1f * right(right));
                // A green orb at speed 2.0 with a lifetime argument of 90, launched from the hand
                // along its jittered direction.
                TechniqueProjectile bud = TechniqueProjectile.spawn(caster, TechniqueProjectile.Visual.ORB,
                        GREEN, 0.42f, from, dir.scale(2.0), 90,
                        new TechniqueProjectile.Behavior() {
                            @Override
                            public void onTick(TechniqueProjectile p, ServerLevel level) {
                                // Homing turns the velocity 12% toward the target each tick at
                                // constant speed 2.0; the target is the one chosen at cast, and
                                // steering stops once it is gone.
                                steer(p, target, 2.0, 0.12);
                                if (p.tickCount % 2 == 0) Fx.one(level, trail, p.position(), Vec3.ZERO);
                                else Fx.spawn(level, ParticleTypes.COMPOSTER, p.position(), 1, 0.05, 0);
                                if (p.tickCount % 4 == 0)
                                    Fx.fakeBlocks(level, p.position(), p.getDeltaMovement().reverse(),
                                            Blocks.FLOWERING_AZALEA_LEAVES.defaultBlockState(), 1, 0.08f, 0.15f, 14, false);
                            }
                            @Override
                            public boolean onHitEntity(TechniqueProjectile p, ServerLevel level, LivingEntity hit) {
                                // The bud drains whatever living entity it hits, which need not be
                                // the chosen target.
                                attachBud(caster, hit, drain);
                                return true;
                            }
                        });
                // The glow is only attached when spawn returned a projectile.
                if (bud != null) Fx.attachGlow(bud, 4, Vec3.ZERO, 0xB8FF9A, 0.35f, 90);
            });
        }
    }

    /** +1 for the right hand, -1 for the left. */
    private static int right(boolean right) {
        return right ? 1 : -1;
    }

    /** A bud clings to the victim: pierce burst, then it drains them in sips. */
    private static void attachBud(LivingEntity caster, LivingEntity host, float drain) {
        ServerLevel level = (ServerLevel) host.level();
        // A random point on the host: horizontally within half its hitbox width of its centre,
        // vertically 40% to 90% of its height.
        double ox = (host.getRandom().nextDouble() - 0.5) * host.getBbWidth();
        double oz = (host.getRandom().nextDouble() - 0.5) * host.getBbWidth();
        // The offset is kept fixed, so the bud rides the same spot on the host as it moves.
        double oy = host.getBbHeight() * (0.4 + host.getRandom().nextDouble() * 0.5);
        Vec3 at = host.position().add(ox, oy, oz);
        Fx.one(level, Fx.particle(FxKind.FLARE).color(0xFFFFFF).to(PINK).size(0.15f, 0.35f).life(8).easeOut().flash().build(),
                at, Vec3.ZERO);
        Fx.one(level, Fx.particle(FxKind.RING).color(PINK).to(PETAL).size(0.05f, 0.4f).life(8).easeOut().build(),
                at, Vec3.ZERO);
        Fx.burst(level, petal(), at, 5, 0.08f);
        Fx.burst(level, ParticleTypes.COMPOSTER, at, 6, 0.10f);
        Sfx.play(level, at, BUD, 0.9f);
        Fx.sound(level, at, SoundEvents.PLAYER_ATTACK_WEAK, 0.7f, 0.8f);
        Feel.stagger(host, 6);
        Feel.felt(host, 0.5f);
        host.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 0, false, true));
        DamageSource src = ModDamage.source(level, ModDamage.TECHNIQUE, caster, caster);
        var bud = Fx.particle(FxKind.GLOW).color(PINK).to(GREEN).size(0.12f, 0.08f).life(6).build();
        // The drain runs up to 100 ticks and stops early once the host dies or is removed.
        Scheduler.repeat(100, i -> {
            if (!host.isAlive() || host.isRemoved()) return false;
            Vec3 b = host.position().add(ox, oy, oz);
            if (i % 5 == 0) Fx.one(level, bud, b, Vec3.ZERO);   // the bud, living at its sting
            // Sips fall on ticks 9, 19, ... 99, ten in all; at power 1 that is 8 damage per bud,
            // and the caster heals 0.48 per sip, 60% of the drain, only while still alive.
            if (i % 10 == 9) {
                Hits.noFrames(host);
                Aim.hurt(host, src, drain);
                if (caster.isAlive()) {
                    // The heal is tied to each sip, so a bud on a host that dies early heals the
                    // caster less.
                    caster.heal(drain * 0.6f);
                    Fx.streaks(level, b, caster.position().add(0, caster.getBbHeight() * 0.6, 0), GREEN, 3);
                }
                Fx.one(level, petal(), b, new Vec3(0, 0.03, 0));
                Fx.sound(level, b, SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES, 0.4f, 1.6f);
            }
            return true;
        });
    }

    // ===== flower field ====================================================================

    private static BlockState[] fieldFlowers() {
        // A new array on each call; all seven are single-block flowers, so one placement each
        // suffices.
        return new BlockState[]{
                Blocks.POPPY.defaultBlockState(), Blocks.DANDELION.defaultBlockState(), Blocks.CORNFLOWER.defaultBlockState(),
                Blocks.OXEYE_DAISY.defaultBlockState(), Blocks.AZURE_BLUET.defaultBlockState(),
                Blocks.PINK_TULIP.defaultBlockState(), Blocks.ALLIUM.defaultBlockState()};
    }

    /** A meadow blooming around the caster that weakens foes and heals the caster. */
    private static void flowerField(MoveContext ctx) {
        LivingEntity caster = ctx.caster();
        ServerLevel level = ctx.level();
        Vec3 center = caster.position();
        // Field radius grows with power: power 2 gives 6 + 3 = 9 blocks.
        double radius = 6 + ctx.power() * 1.5;
        float power = ctx.power();
        // Field lifetime in ticks; it also bounds how long the flowers last.
        int duration = 160;
        RandomSource r = level.getRandom();
        var flowers = fieldFlowers();
        Fx.shockwave(level, center.add(0, 0.1, 0), UP, PINK, radius, 20);
        Scheduler.later(3, () -> Fx.shockwave(level, center.add(0, 0.12, 0), UP, PETAL, radius * 0.8, 20));
        Fx.burst(level, petal(), center.add(0, 1.0, 0), 24, 0.25f);
        Fx.ring(level, ParticleTypes.CHERRY_LEAVES, center.add(0, 0.4, 0), UP, 1.2, 16, 0.25f);
        Feel.groundKick(level, center.add(0, 0.2, 0), PINK, 1.0f);
        if (ctx.player() != null) Fx.kick(ctx.player(), 18);
        Sfx.play(level, center, BLOOM, 1.4f);
        for (int i = 0; i < 40; i++) {
            // Taking the square root of a uniform draw spreads points evenly over the disc's area
            // instead of bunching them at the centre.
            double a = r.nextDouble() * Math.PI * 2, dist = Math.sqrt(r.nextDouble()) * radius;
            BlockPos top = Destruction.surface(level, BlockPos.containing(center.x + Math.cos(a) * dist,
                    center.y + 3, center.z + Math.sin(a) * dist), 6);
            if (top == null) continue;
            BlockPos p = top.above();
            var f = flowers[r.nextInt(flowers.length)];
            // Flowers appear from the centre outward: a point at the rim waits 1 + 14 = 15 ticks,
            // one at the centre waits 1.
            int delay = 1 + (int) (dist / radius * 14);
            Scheduler.later(delay, () -> {
                // Air and survival are checked when the flower is due, since the cell can change
                // during the delay.
                if (level.getBlockState(p).isAir() && f.canSurvive(level, p))
                    TempBlocks.place(level, p, f, duration - delay + r.nextInt(30));
            });
        }
        var rise = lightMote();
        // The field pulses for 160 ticks around the spot where it was cast and stops early if the
        // caster dies.
        Scheduler.repeat(duration, i -> {
            if (i % 5 == 0) {
                // the meadow breathes: light rising, petals falling
                double a = r.nextDouble() * Math.PI * 2, dist = Math.sqrt(r.nextDouble()) * radius;
                Fx.one(level, rise, center.add(Math.cos(a) * dist, 0.3, Math.sin(a) * dist),
                        new Vec3(0, 0.02, 0));
                Fx.spawn(level, ParticleTypes.CHERRY_LEAVES, center.add(0, 2.5, 0), 1, radius * 0.5, 0);
            }
            // Every 10 ticks each entity in the field except the caster gets Weakness II and
            // Slowness II for 40 ticks, refreshed before they expire, plus technique damage scaled
            // by power.
            if (i % 10 == 0) {
                for (LivingEntity e : Aim.around(level, center.add(0, 1, 0), radius, caster)) {
                    e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 1, false, true));
                    e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1, false, true));
                    Hits.noFrames(e);
                    Aim.technique(caster, e, 1.0f * power);
                    if (caster.isAlive())
                        Fx.streaks(level, e.position().add(0, 0.3, 0), caster.position().add(0, 0.8, 0), GREEN, 2);
                }
                // The heal checks the caster against the field's fixed centre, so walking more
                // than a block past the radius stops it.
                if (caster.isAlive() && caster.position().distanceTo(center) <= radius + 1) {
                    caster.heal(1.0f + 0.5f * power);
                    Fx.one(level, Fx.particle(FxKind.GLOW).color(GREEN).to(SUN)
                                    .size(0.4f, 0.7f).life(10).easeOut().build(),
                            caster.position().add(0, caster.getBbHeight() * 0.5, 0), Vec3.ZERO);
                }
            }
            // Returning the caster's state ends the field as soon as the caster dies.
            return caster.isAlive();
        });
    }

    private static float power(LivingEntity owner) {
        // Progression power from the owner's sorcerer data, or 1 when the owner carries none.
        return owner.hasData(ModAttachments.SORCERER) ? Progression.power(owner.getData(ModAttachments.SORCERER)) : 1;
    }

    // ===== root wave =======================================================================

    private static void rootWave(MoveContext ctx) {
        LivingEntity caster = ctx.caster();
        ServerLevel level = ctx.level();
        Vec3 dir = flat(ctx.look(), caster);
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        float power = ctx.power();
        // At power 1 the wave runs 80 blocks in 1.5-block steps, 53 steps, starting 3 blocks ahead
        // of the caster and 3.5 blocks wide on each side.
        double length = 64 + 16f * power;
        double half = 2.5 + power;
        double height = 5 + power;
        double step = 1.5;
        // The step count is truncated, so the last partial step of the length is dropped.
        int steps = (int) (length / step);
        Vec3 start = caster.position();
        float dmg = 26 * power;
        // Entity ids already struck; each entity takes the wave's damage once, however many steps
        // it stands in.
        Set<Integer> hit = new HashSet<>();
        // A one-element array so the repeating lambda can carry the previous front height forward
        // from step to step.
        double[] lastY = {start.y};
        RandomSource r = level.getRandom();
        DamageSource src = ModDamage.source(level, ModDamage.TECHNIQUE, caster, caster);
        var wood = new BlockState[]{Blocks.DARK_OAK_LOG.defaultBlockState(),
                Blocks.MANGROVE_ROOTS.defaultBlockState(), Blocks.OAK_LOG.defaultBlockState(), Blocks.JUNGLE_LOG.defaultBlockState()};
        int windup = 6;
        telegraph(level, start.add(dir.scale(2.5)), half + 1);
        Fx.line(level, Fx.particle(FxKind.MOTE).color(0xC8FFB0).to(GREEN).size(0.06f, 0.03f).life(windup + 6).hold().glowing().build(),
                start.add(dir.scale(2)).add(0, 0.1, 0), start.add(dir.scale(14)).add(0, 0.1, 0), 3, 0f);
        Sfx.play(level, start, WAVE_START, 2.0f);
        Fx.shakeNear(level, start, 30, 8);
        // After a 6-tick windup one front step runs per repeat; returning false from a step ends
        // the wave.
        Scheduler.later(windup, () -> Scheduler.repeat(steps, i -> {
            Vec3 flatPos = start.add(dir.scale(3 + i * step));
            // The wave stops at the first unloaded chunk instead of loading terrain.
            if (!level.hasChunkAt(BlockPos.containing(flatPos))) return false;
            // Each front drops onto ground searched from 6 above the previous front's height, so
            // the wave follows slopes rather than the cast height.
            Vec3 front = ground(level, new Vec3(flatPos.x, lastY[0] + 6, flatPos.z));
            lastY[0] = front.y;
            // logs and roots rise behind the front and stay
            Scheduler.later(3, () -> {
                // Only even steps leave wood, 3 ticks after the front passes.
                if (i % 2 != 0) return;
                for (int k = 0; k < 2; k++) {
                    Vec3 p = front.add(side.scale((r.nextDouble() * 2 - 1) * half));
                    BlockPos b = BlockPos.containing(p.x, front.y, p.z);
                    // Two stacks per even step, each 2 to 3 logs tall at power 1, living 400 to
                    // 499 ticks where temporary, capped with a mangrove root stepped one block
                    // toward the wave's direction.
                    int h = 2 + r.nextInt(2 + (int) power);
                    var s = wood[r.nextInt(wood.length)];
                    for (int y = 0; y < h; y++)
                        grow(level, b.above(y), s, 400 + r.nextInt(100));
                    // an upstroke lashed with mangrove roots
                    grow(level, b.above(h).relative(Direction.getApproximateNearest(dir.x, 0, dir.z)),
                            Blocks.MANGROVE_ROOTS.defaultBlockState(), 400);
                }
            });
            // root fronts sweeping along the ground
            Fx.line(level, Fx.block(Blocks.ROOTED_DIRT.defaultBlockState()),
                    front.subtract(side.scale(half)), front.add(side.scale(half)), 3, 0.3f);
            Fx.debris(level, front.add(0, 0.5, 0), dir.add(0, 1, 0), 0, 6, 0.5f);
            Fx.chunkBurst(level, front.add(0, 0.3, 0), dir.add(0, 1.2, 0), 6, 0.7f);
            // the wave blasting into the air in chunks
            if (i % 2 == 0) {
                Fx.fakeBlocks(level, front.add(0, 0.6, 0), dir.add(0, 1.4, 0),
                        wood[r.nextInt(wood.length)], 3, 0.22f, 0.65f, 60, false);
                Fx.fakeBlocks(level, front.add(0, 0.4, 0), dir.add(0, 1.0, 0),
                        Blocks.DIRT.defaultBlockState(), 3, 0.20f, 0.6f, 60, false);
            }
            if (i % 2 == 0) {
                Fx.dustWave(level, front, half + 2, 8);
                Sfx.play(level, front, WAVE, 1.8f);
                Fx.shakeNear(level, front, 24, 6);
            }
            for (LivingEntity e : Aim.around(level, front.add(0, 1, 0), half + 1.5, caster)) {
                // Set.add returns false for an id already recorded, which skips anyone the wave
                // has struck before.
                if (!hit.add(e.getId())) continue;
                Hits.noFrames(e);
                Aim.hurt(e, src, dmg);
                // Adds a push forward and upward on top of the entity's motion, then Slowness III
                // for 60 ticks.
                Aim.addPush(e, dir.scale(1.6).add(0, 0.9, 0));   // tossed up the wave's face
                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 2, false, true));
                Fx.hit(level, e.position().add(0, e.getBbHeight() * 0.5, 0), dir, GREEN, 1.0f);
                Feel.felt(e, 1.6f);
            }
            return true;
        }));
    }

    /** Grow a block where the spot is free: for good where griefing is allowed, otherwise
     *  as a temporary block. Never under a player. */
    static boolean grow(ServerLevel level, BlockPos pos, BlockState state, int life) {
        BlockState cur = level.getBlockState(pos);
        // Refuses any cell holding a block that is neither air nor replaceable, and any cell
        // Aim.underPlayer flags; the && binds before the ||.
        if (!cur.isAir() && !cur.canBeReplaced() || Aim.underPlayer(level, pos)) return false;
        // Where griefing is off, the block is timed and the result is whatever TempBlocks reports.
        if (!Aim.canGrief(level)) return TempBlocks.place(level, pos, state, life);
        // Flag 3 notifies neighbours and sends the change to clients; the block stays for good.
        level.setBlock(pos, state, 3);
        return true;
    }

    /** The block a branch leaves behind: a stripped log along the shot's main axis, or
     *  mangrove roots. */
    private static BlockState branch(Vec3 dir, boolean root) {
        if (root) return Blocks.MANGROVE_ROOTS.defaultBlockState();
        // Picks the axis of the direction's largest component; a tie between x and z falls to Z.
        // Direction (0.6, 0.2, -0.77) gives Z, while (0.1, -0.9, 0.3) gives Y.
        Direction.Axis axis = Math.abs(dir.y) > Math.max(Math.abs(dir.x), Math.abs(dir.z))
                ? Direction.Axis.Y
                : (Math.abs(dir.x) > Math.abs(dir.z) ? Direction.Axis.X
                : Direction.Axis.Z);
        return Blocks.STRIPPED_OAK_LOG.defaultBlockState()
                .setValue(RotatedPillarBlock.AXIS, axis);
    }

    // ===== wooden ball =====================================================================

    /** Three wooden balls form around the caster and each fires a branch at the target.
     *  The wood a branch grows along its path stays in the world. */
    private static void woodenBall(MoveContext ctx) {
        LivingEntity caster = ctx.caster();
        ServerLevel level = ctx.level();
        LivingEntity target = ctx.target(160.0);
        float dmg = 9 * ctx.power();
        Vec3 look = ctx.look();
        // Flattened aim, turned a quarter turn on the next line so it points to the caster's side.
        Vec3 side = flat(look, caster);
        side = new Vec3(-side.z, 0, side.x);
        // Ball positions relative to a point at 70% of the caster's height: 1.3 blocks to each
        // side and 0.4 up, and a third 1.4 up over the head.
        Vec3[] offs = {side.scale(1.3).add(0, 0.4, 0), side.scale(-1.3).add(0, 0.4, 0), new Vec3(0, 1.4, 0)};
        var bark = Blocks.OAK_LOG.defaultBlockState();
        var leaf = Blocks.AZALEA_LEAVES.defaultBlockState();
        for (int k = 0; k < 3; k++) {
            Vec3 off = offs[k];
            // Copied into an effectively final local for the lambdas; ball 2, the top one, fires
            // roots instead of logs.
            int n = k;
            // Each ball forms over 8 ticks around the caster's current position, so it moves with
            // them.
            Scheduler.repeat(8, t -> {
                if (!caster.isAlive()) return false;
                Vec3 c = caster.position().add(0, caster.getBbHeight() * 0.7, 0).add(off);
                if (t % 2 == 0) {
                    // The shell grows by 0.02 per tick from 0.35 and alternates bark and leaves:
                    // bark on ticks 0 and 4, leaves on 2 and 6.
                    Fx.sphere(level, Fx.block(t % 4 == 0 ? bark : leaf), c, 0.35 + t * 0.02, 10, 0f);
                    Fx.gather(level, c, GREEN, 0.9, 4, 3);
                }
                if (t == 0) Sfx.play(level, c, WALL, 0.6f, 1.4f);
                return true;
            });
            // Balls fire at ticks 8, 10 and 12, aimed from their position at that moment.
            Scheduler.later(8 + n * 2, () -> {
                if (!caster.isAlive()) return;
                Vec3 c = caster.position().add(0, caster.getBbHeight() * 0.7, 0).add(off);
                // A live target is aimed at its middle; otherwise the branch heads 48 blocks along
                // the cast-time look direction, cut short at unloaded chunks.
                Vec3 aim = target != null && target.isAlive() ? target.position().add(0, target.getBbHeight() * 0.5, 0)
                        : Aim.loadedEnd(level, c, c.add(look.scale(48.0)));
                Fx.burst(level, Fx.block(bark), c, 14, 0.15f);
                // bark chips thrown off as the ball breaks open
                Fx.fakeBlocks(level, c, Fx.UP, bark, 3, 0.18f, 0.3f, 24, false);
                Sfx.play(level, c, ROOTS, 0.9f, 1.3f);
                // Branch direction is the unit vector from the ball to the aim point.
                shootBranch(caster, level, c, aim.subtract(c).normalize(), dmg, n == 2);
            });
        }
    }

    /** A branch grows out along dir, laying wood behind it, until it meets a block, skewers
     *  a foe or runs out of length. */
    private static void shootBranch(LivingEntity caster, ServerLevel level, Vec3 from,
                                    Vec3 dir, float dmg, boolean root) {
        // The branch advances 0.5 blocks three times per tick, 1.5 per tick, so 32 ticks reach at
        // most 48 blocks.
        double[] reach = {0};
        // Cells this branch has grown into, so its own wood never counts as a wall that stops it.
        Set<BlockPos> laid = new HashSet<>();
        DamageSource src = ModDamage.source(level, ModDamage.TECHNIQUE, caster, caster);
        var wood = branch(dir, root);
        // A step that returns false ends the branch; so does the caster's death.
        Scheduler.repeat(32, i -> {
            for (int sub = 0; sub < 3; sub++) {
                reach[0] += 0.5;
                Vec3 p = from.add(dir.scale(reach[0]));
                BlockPos b = BlockPos.containing(p);
                if (!level.hasChunkAt(b)) return false;
                BlockState at = level.getBlockState(b);
                // The first solid cell that this branch did not lay itself stops the growth at
                // that point.
                if (!at.isAir() && !at.canBeReplaced() && !laid.contains(b)) {
                    Fx.burst(level, Fx.block(at), p, 10, 0.15f);   // the tip meets rock
                    Fx.sound(level, p, SoundEvents.WOOD_HIT, 1.0f, 0.7f);
                    return false;
                }
                // No wood within 1.2 blocks of the ball; a cell is recorded as laid even when grow
                // refuses to place there.
                if (reach[0] > 1.2 && laid.add(b)) grow(level, b, wood, 600);
                // The first entity found within 0.9 blocks takes the damage and a 20-tick stun,
                // and the branch ends there, so each branch skewers one foe.
                for (LivingEntity e : Aim.around(level, p, 0.9, caster)) {
                    Hits.noFrames(e);
                    Aim.hurt(e, src, dmg);
                    Stun.apply(e, 20);
                    Fx.spawn(level, Fx.blood(1.0f), e.position().add(0, e.getBbHeight() * 0.5, 0), 8, 0.2, 0.05);
                    Fx.burst(level, Fx.block(wood), p, 12, 0.2f);
                    Fx.sound(level, p, SoundEvents.TRIDENT_HIT, 1.2f, 0.6f);
                    Feel.felt(e, 1.0f);
                    return false;
                }
            }
            Vec3 tip = from.add(dir.scale(reach[0]));
            Fx.spawn(level, Fx.block(wood), tip, 2, 0.1, 0.02);
            if (i % 3 == 0) Fx.sound(level, tip, SoundEvents.WOOD_PLACE, 0.6f, 0.6f + i * 0.02f);
            return caster.isAlive();
        });
    }

    // ===== plant travel ====================================================================

    /** Sink into the turf, surface a moment later on the far side of the target, erupting
     *  roots around the arrival. Behind a foe, when there is a foe. */
    private static void plantTravel(MoveContext ctx) {
        LivingEntity caster = ctx.caster();
        ServerLevel level = ctx.level();
        LivingEntity target = ctx.target(160.0);
        Vec3 dest;
        if (target != null) {
            // Destination lies on the far side of the target, 2.5 blocks past it along the
            // horizontal line from caster through target.
            Vec3 back = target.position().subtract(caster.position()).horizontal();
            // When caster and target are within 0.01 blocks horizontally the line has no
            // direction, so the flattened look stands in.
            back = back.lengthSqr() < 1e-4 ? flat(ctx.look(), caster) : back.normalize();
            dest = ground(level, target.position().add(back.scale(2.5)));
        } else {
            // With no target the caster surfaces 14 blocks ahead along the flattened look, cut
            // short at unloaded chunks.
            dest = ground(level, Aim.loadedEnd(level, caster.position(),
                    caster.position().add(flat(ctx.look(), caster).scale(14))));
        }
        Vec3 from = caster.position();
        bloomPatch(level, from, 2.5);
        Fx.burst(level, petal(), from.add(0, 1, 0), 24, 0.25f);
        Fx.spawn(level, Fx.block(Blocks.ROOTED_DIRT.defaultBlockState()), from, 20, 0.5, 0.1);
        Sfx.play(level, from, RUMBLE, 1.2f);
        // Resistance V for 12 ticks and invisibility for 10 cover the 8 ticks spent sunk in the
        // ground.
        caster.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 12, 4, false, false));
        caster.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 10, 0, false, false));
        telegraph(level, dest, 1.8);
        Vec3 to = dest;
        // Eight ticks later the caster surfaces; a caster who died in between does not move.
        Scheduler.later(8, () -> {
            if (!caster.isAlive()) return;
            // The destination was grounded at cast time; terrain changes in the meantime are not
            // rechecked.
            ctx.relocate(to);
            caster.setDeltaMovement(0, 0.35, 0);
            caster.removeEffect(MobEffects.INVISIBILITY);
            bloomPatch(level, to, 2.5);
            // A 2.2-block arrival burst dealing 5 times power and binding for 30 ticks.
            rootBurst(caster, level, to, 2.2, 5.0f * ctx.power(), 30, ModDamage.TECHNIQUE);
            Fx.burst(level, petal(), to.add(0, 1, 0), 30, 0.3f);
            Sfx.play(level, to, BLOOM, 1.2f);
        });
    }

    /** A small patch of flowers and grass where the caster sinks or surfaces. */
    private static void bloomPatch(ServerLevel level, Vec3 at, double radius) {
        RandomSource r = level.getRandom();
        var flowers = fieldFlowers();
        // Ten random spots in a disc, searched from 2 above the point down to 5 blocks; about one
        // in three becomes short grass instead of a flower.
        for (int i = 0; i < 10; i++) {
            double a = r.nextDouble() * Math.PI * 2, d = Math.sqrt(r.nextDouble()) * radius;
            BlockPos top = Destruction.surface(level, BlockPos.containing(at.x + Math.cos(a) * d,
                    at.y + 2, at.z + Math.sin(a) * d), 5);
            if (top == null) continue;
            var f = r.nextInt(3) == 0 ? Blocks.SHORT_GRASS.defaultBlockState()
                    : flowers[r.nextInt(flowers.length)];
            // Survival is checked before grow, so flowers only land on ground that can hold them;
            // they stay for good where griefing is allowed.
            if (f.canSurvive(level, top.above())) grow(level, top.above(), f, 400);
        }
    }

    // ===== cursed forest ===================================================================

    /** A grove erupting around the foe in a snap: trunks punching up through whoever is
     *  standing there, capped with canopy, lashed with roots. The trees stay. */
    private static void cursedForest(MoveContext ctx) {
        LivingEntity caster = ctx.caster();
        ServerLevel level = ctx.level();
        LivingEntity target = ctx.target(160.0);
        Vec3 center = ground(level, target != null ? target.position()
                : Aim.loadedEnd(level, ctx.eye(), ctx.aimPoint(160.0)));
        float dmg = 14 * ctx.power();
        // Grove radius is 5 + power; at power 1 it holds 7 + 2 = 9 trees.
        double radius = 5 + ctx.power();
        RandomSource r = level.getRandom();
        DamageSource src = ModDamage.source(level, ModDamage.TECHNIQUE, caster, caster);
        telegraph(level, center, radius);
        Fx.shakeNear(level, center, 24, 10);
        var logs = new BlockState[]{
                Blocks.DARK_OAK_LOG.defaultBlockState(), Blocks.OAK_LOG.defaultBlockState(), Blocks.JUNGLE_LOG.defaultBlockState()};
        var leaves = new BlockState[]{
                Blocks.AZALEA_LEAVES.defaultBlockState(), Blocks.FLOWERING_AZALEA_LEAVES.defaultBlockState(), Blocks.OAK_LEAVES.defaultBlockState()};
        int trees = 7 + Math.round(ctx.power() * 2);
        Set<Integer> speared = new HashSet<>();
        for (int k = 0; k < trees; k++) {
            // Trees are spread evenly around the circle, each nudged by Gaussian angle noise.
            double a = Math.PI * 2 * k / trees + r.nextGaussian() * 0.25;
            // Each tree stands between 35% and 100% of the radius from the centre.
            double d = radius * (0.35 + r.nextDouble() * 0.65);
            Vec3 at = ground(level, center.add(Math.cos(a) * d, 2, Math.sin(a) * d));
            BlockPos base = BlockPos.containing(at);
            var log = logs[r.nextInt(logs.length)]
                    .setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);
            var leaf = leaves[r.nextInt(leaves.length)].setValue(LeavesBlock.PERSISTENT, true);
            // Trunks are 4 to 7 logs tall.
            int h = 4 + r.nextInt(4);
            // Trees start 2 ticks apart beginning at tick 6, and each trunk grows one log per
            // tick, so tree 0's logs land at ticks 6, 7, 8 and so on.
            int start = 6 + k * 2;
            for (int y = 0; y < h; y++) {
                int yy = y;
                Scheduler.later(start + y, () -> {
                    BlockPos p = base.above(yy);
                    // A blocked cell skips only that log; the logs above were scheduled separately
                    // and still try.
                    if (!grow(level, p, log, 900)) return;
                    if (yy == 0) {
                        Fx.burst(level, Fx.block(Blocks.ROOTED_DIRT.defaultBlockState()),
                                Vec3.atCenterOf(p), 10, 0.25f);
                        Sfx.play(level, Vec3.atCenterOf(p), ROOTS, 0.8f, 0.9f);
                    }
                    // Every new log spears entities within 1.3 blocks of it; the shared set lets
                    // each entity be speared once across the whole grove.
                    for (LivingEntity e : Aim.around(level, Vec3.atCenterOf(p), 1.3, caster)) {
                        if (!speared.add(e.getId())) continue;
                        Hits.noFrames(e);
                        Aim.hurt(e, src, dmg);
                        // Knockback comes from a point one block below the log, so speared foes
                        // are thrown up and outward.
                        Aim.knockFrom(e, Vec3.atCenterOf(p).add(0, -1, 0), 0.8, 0.9);
                        Fx.spawn(level, Fx.blood(1.2f), e.position().add(0, 1, 0), 10, 0.3, 0.05);
                        Feel.felt(e, 1.4f);
                    }
                });
            }
            // The crown grows one tick after the last log, centred one block above the trunk.
            Scheduler.later(start + h + 1, () -> {
                BlockPos top = base.above(h);
                for (int dx = -2; dx <= 2; dx++) for (int dy = -1; dy <= 2; dy++) for (int dz = -2; dz <= 2; dz++) {
                    // Leaves fill a flattened ellipsoid, dx² + dz² + 1.6·dy² ≤ 5.2, with about one
                    // cell in six left empty: offset (2, 0, 1) scores 5 and is kept, (2, 1, 1)
                    // scores 6.6 and is dropped.
                    if (dx * dx + dz * dz + dy * dy * 1.6 > 5.2 || r.nextInt(6) == 0) continue;
                    grow(level, top.offset(dx, dy, dz), leaf, 900);
                }
                // hanging vines at the crown's rim
                for (int v = 0; v < 4; v++) {
                    // Four vines, each from a random side, so two can share a side.
                    var face = Direction.Plane.HORIZONTAL.getRandomDirection(r);
                    // Vines start three cells out from the crown centre and one below, at the rim
                    // of the leaves.
                    BlockPos rim = top.relative(face, 3).below();
                    // The vine is attached on the face that points back toward the tree.
                    var vine = Blocks.VINE.defaultBlockState().setValue(
                            VineBlock.getPropertyForFace(face.getOpposite()), true);
                    // Each vine hangs 2 to 4 blocks, with the bound drawn again on each pass of
                    // the loop.
                    for (int dy = 0; dy < 2 + r.nextInt(3); dy++) {
                        BlockPos q = rim.below(dy);
                        // Only the top cell needs a surface to cling to; cells below it are grown
                        // regardless.
                        if (vine.canSurvive(level, q) || dy > 0) grow(level, q, vine, 900);
                    }
                }
                Fx.burst(level, petal(), Vec3.atCenterOf(top), 12, 0.2f);
                Fx.spawn(level, ParticleTypes.CHERRY_LEAVES, Vec3.atCenterOf(top), 6, 1.2, 0);
                Sfx.play(level, Vec3.atCenterOf(top), BLOOM, 0.7f, 1.1f);
            });
        }
        // moss spreads along the ground, and the grove settles
        Scheduler.later(6, () -> {
            // At tick 6, as the first trunk starts, moss spreads over 30 random points in the
            // grove.
            for (int i = 0; i < 30; i++) {
                double a = r.nextDouble() * Math.PI * 2, d = Math.sqrt(r.nextDouble()) * radius;
                BlockPos top = Destruction.surface(level, BlockPos.containing(center.x + Math.cos(a) * d,
                        center.y + 3, center.z + Math.sin(a) * d), 6);
                // Moss carpet is only laid on a top face that is sturdy.
                if (top != null && level.getBlockState(top).isFaceSturdy(level, top, Direction.UP))
                    grow(level, top.above(), Blocks.MOSS_CARPET.defaultBlockState(), 900);
            }
            Fx.dustWave(level, center, radius + 2, 16);
            // The grove ends with a central root burst at half damage, 7 at power 1, binding for
            // 60 ticks.
            rootBurst(caster, level, center, 2.2, dmg * 0.5f, 60, ModDamage.TECHNIQUE);
        });
    }

    // ===== ceremonial sea of light =========================================================

    /** Where the light gathers: a little above the caster's hand. */
    private static Vec3 blossom(LivingEntity caster) {
        // Hand false is the left hand, matching right(), raised by 30% of the body height.
        return Aim.hand(caster, false).add(0, caster.getBbHeight() * 0.3, 0);
    }

    /** While it gathers: the blossom glows and grows with the charge, light is drawn in,
     *  rings pulse and petals drift. */
    private static void gatherLight(MoveContext ctx) {
        ServerLevel level = ctx.level();
        Vec3 bloom = blossom(ctx.caster());
        // Charge progress from the context; every size, radius and pitch below grows linearly with
        // it.
        float c = ctx.charge();
        if (ctx.ticks() % 2 == 0)
            Fx.one(level, Fx.particle(FxKind.GLOW).color(SUN).to(PINK).size(0.25f + 0.55f * c, 0.30f + 0.6f * c)
                    .life(3).build(), bloom, Vec3.ZERO);
        if (ctx.ticks() % 6 == 0)
            Fx.gather(level, bloom, SUN, 2.5 + 2.0f * c, 10, 8);
        if (ctx.ticks() % 8 == 0) {
            Fx.one(level, Fx.particle(FxKind.RING).color(PETAL).to(PINK).size(0.30f + 0.5f * c, 0.9f + 0.6f * c)
                    .life(8).flat(ctx.look()).easeOut().build(), bloom, Vec3.ZERO);
            Fx.sound(level, bloom, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.8f, 0.8f + c * 0.6f);
        }
        if (ctx.ticks() % 5 == 0)
            Fx.one(level, petal(), bloom.add(ctx.look().scale(-0.3)), new Vec3(0, 0.02, 0));
    }

    /** The release: a beam of sunlight that carves the land and burns what it touches. */
    private static void seaOfLight(MoveContext ctx) {
        LivingEntity caster = ctx.caster();
        ServerLevel level = ctx.level();
        float charge = ctx.charge();
        float power = ctx.power();
        Vec3 from = blossom(caster);
        Vec3 look = ctx.look();
        // Beam radius grows with charge and power: charge 1 at power 2 gives 4 × 1.0 = 4 blocks.
        double radius = (1.5 + 2.5 * charge) * (0.8 + 0.1 * power);
        // the beam reaches far out; the carving stops at 160 blocks
        Vec3 to = Aim.loadedEnd(level, from, from.add(look.scale(400)));
        double range = from.distanceTo(to);
        // Beyond 160 blocks the carve end is a point 160 blocks along the look; nearer, it is the
        // beam's own end.
        Vec3 carveEnd = range > 160.0 ? from.add(look.scale(160.0)) : to;
        // Half charge at power 1 gives 45 + 20 = 65 damage for a first hit.
        float dmg = (45 + 40 * charge) * power;
        // The carved tube starts radius + 2 blocks out so the ground the caster stands on stays,
        // and is 80% as wide as the beam.
        Destruction.eraseTube(level, from.add(look.scale(radius + 2)), carveEnd, radius * 0.8);
        // Explosions run along the carve from 8 blocks out, with strength (4 + 3 × charge) × 0.8,
        // 5.6 at full charge.
        Destruction.explosionTrail(caster, from.add(look.scale(8)), carveEnd, (4f + 3f * charge) * 0.8f, 6 + (int) (4 * charge), 2, true);
        Set<Integer> hit = new HashSet<>();
        DamageSource src = ModDamage.source(level, ModDamage.TECHNIQUE, caster, caster);
        // the blossom's glow breaks forward
        Fx.flash(level, from, SUN, 2.5f, 10);
        Fx.one(level, Fx.particle(FxKind.SHOCKWAVE).color(0xFFFFFF).to(SUN)
                        .size(0.3f, 4).life(12).flat(look).easeOut().flash().build(),
                from.add(look.scale(1.2)), Vec3.ZERO);
        Fx.burst(level, petal(), from, 30, 0.45f);
        Fx.shakeNear(level, from, 70, 20);
        Sfx.play(level, from, SUNBEAM, 3.0f);
        if (caster instanceof ServerPlayer sp) {
            Fx.hitStop(sp, 3, 60);
            Fx.speedLines(sp, SUN, 0.5f, 22);
            Fx.kick(sp, 60);
        }
        // Visual width is 60% of the radius, never below 0.5.
        float width = (float) Math.max(0.5, radius * 0.6);
        Scheduler.repeat(14, i -> {
            // The beam is full width for ticks 0 to 9 and then narrows: tick 11 draws 75% width,
            // tick 13 draws 25%.
            Fx.beam(level, from, to, SUN, width * (i < 10 ? 1.0f : (14 - i) / 4.0f), 3);
            if (i % 3 == 0) Fx.spiral(level, petal(), from, to, radius, (int) Math.min(range * 1.2, 160.0));
            // every tick the beam is on it burns what stands in it; the first hit takes full damage
            Set<LivingEntity> inBeam = new LinkedHashSet<>();
            // The beam is scanned in 40-block segments; a 95-block beam checks 0 to 40, 40 to 80
            // and 80 to 95, and the s == 0 test makes a zero-length beam still check once.
            for (double s = 0; s < range || s == 0; s += 40)
                inBeam.addAll(Aim.along(level, from.add(look.scale(s)), from.add(look.scale(Math.min(range, s + 40))), radius, caster));
            for (var e : inBeam) {
                Hits.noFrames(e);
                // An entity's first tick in the beam takes full damage; each later tick takes 4%,
                // so a 65 first hit is followed by 2.6 per tick, and every tick sets it on fire
                // for 5 seconds.
                Aim.hurt(e, src, hit.add(e.getId()) ? dmg : dmg * 0.04f);
                e.igniteForSeconds(5);
            }
            if (i % 4 == 0) {
                Fx.impact(level, to, look.scale(-1), SUN, 1.2f + charge);   // the tip reaching the land
            }
            // The 14-tick beam stops early if the caster dies.
            return caster.isAlive();
        });
        Scheduler.later(15, () -> {
            Fx.smoke(level, to, 0x8A8070, 14, radius + 1);
            Fx.embers(level, to, SUN, 20, radius + 1);
            Fx.streaks(level, from, to, PETAL, 10);
        });
    }

    // ===== domain: flower garden ===========================================================

    /** Builds the garden: hidden lights, a sea of flowers in drifts, and the cursed trees. */
    private static void gardenInterior(DomainManager.Domain d, LivingEntity owner) {
        // The domain's own random source drives every choice, alongside the dome centre and radius
        // it provides.
        RandomSource r = d.random();
        Vec3 c = d.center;
        // light blocks above the floor keep the whole garden bright
        var light = Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 15);
        // A grid of light blocks every 6 blocks across the square spanning the dome.
        for (int x = -(int) d.radius; x <= d.radius; x += 6)
            for (int z = -(int) d.radius; z <= d.radius; z += 6) {
                BlockPos s = d.surface(c.x + x, c.z + z);
                if (s != null) {
                    // Each light sits 4 above the surface and only goes into air.
                    BlockPos l = s.above(4);
                    if (d.level.getBlockState(l).isAir()) d.place(l, light);
                }
            }
        var peonies = Blocks.PEONY.defaultBlockState();
        var drifts = new BlockState[][]{
                {Blocks.OXEYE_DAISY.defaultBlockState(), Blocks.LILY_OF_THE_VALLEY.defaultBlockState(),
                        Blocks.WHITE_TULIP.defaultBlockState(), Blocks.AZURE_BLUET.defaultBlockState()},
                {Blocks.PINK_TULIP.defaultBlockState(), Blocks.PINK_PETALS.defaultBlockState().setValue(
                        FlowerBedBlock.AMOUNT, 4), Blocks.PINK_TULIP.defaultBlockState(), peonies},
                {Blocks.CORNFLOWER.defaultBlockState(), Blocks.BLUE_ORCHID.defaultBlockState(),
                        Blocks.CORNFLOWER.defaultBlockState(), Blocks.AZURE_BLUET.defaultBlockState()},
                {Blocks.DANDELION.defaultBlockState(), Blocks.WILDFLOWERS.defaultBlockState().setValue(
                        FlowerBedBlock.AMOUNT, 4), Blocks.DANDELION.defaultBlockState(), Blocks.SUNFLOWER.defaultBlockState()},
                {Blocks.ALLIUM.defaultBlockState(), Blocks.LILAC.defaultBlockState(),
                        Blocks.ALLIUM.defaultBlockState(), Blocks.OXEYE_DAISY.defaultBlockState()}};
        // flowers cover the floor in drifts, colours blending by noise
        Map<BlockPos, BlockState> sea = new LinkedHashMap<>();
        // Flower cells are scanned over the square around the centre; the distance test next trims
        // it to a ring.
        int span = (int) d.radius;
        for (int x = -span; x <= span; x++)
            for (int z = -span; z <= span; z++) {
                double t = Math.sqrt(x * x + z * z);
                // Only cells from 1.5 blocks out to 2 blocks short of the radius get flowers.
                if (t < 1.5 || t > d.radius - 2) continue;   // keep the centre and the edge bare
                BlockPos s = d.surface(c.x + x, c.z + z);
                // A flower needs a surface exactly one above the floor, and the position hash must
                // be at most 0.58, so some cells stay bare.
                if (s == null || s.getY() != d.floorY + 1 || DomainPalettes.hash(s.getX(), s.getZ(), 41) > 0.58f) continue;
                // Low-frequency noise scaled by 5 and capped at 4 picks one of five drifts, so
                // neighbouring cells mostly share colours.
                int drift = Math.min(4, (int) (DomainPalettes.noise(s.getX(), s.getZ(), 14, 7) * 5));
                var f = drifts[drift][r.nextInt(drifts[drift].length)];
                // now and then a firefly bush among the blooms
                if (r.nextInt(120) == 0) f = Blocks.FIREFLY_BUSH.defaultBlockState();
                // Tall flowers get a lower and an upper half on two cells, but only one time in
                // three.
                if (f.hasProperty(DoublePlantBlock.HALF)) {
                    if (r.nextInt(3) == 0) {   // few tall flowers: two cells each
                        sea.put(s, f.setValue(DoublePlantBlock.HALF, DoubleBlockHalf.LOWER));
                        sea.put(s.above(), f.setValue(DoublePlantBlock.HALF, DoubleBlockHalf.UPPER));
                        continue;
                    }
                    // The fallback is the drift's first entry, a single-block flower in every
                    // drift.
                    f = drifts[drift][0];
                }
                // Flower beds get a random horizontal facing.
                if (f.hasProperty(FlowerBedBlock.FACING))
                    f = f.setValue(FlowerBedBlock.FACING,
                            Direction.Plane.HORIZONTAL.getRandomDirection(r));
                sea.put(s, f);
            }
        // flowers appear from the centre outward
        d.placeStaged(sea, 4, 30, p -> Math.hypot(p.getX() + 0.5 - c.x, p.getZ() + 0.5 - c.z));
        // Starting the count at 0 here gives each garden its own EXTRA_FLOWERS budget for
        // gardenFeeds.
        d.extra.put(BLOOMED, 0);   // flowers grown later by gardenFeeds

        // five trees rise in a ring just inside the dome
        double innerRadius = d.radius - 1;
        // A random spin turns the ring of trees; they stand 72 degrees apart at 70% to 76% of the
        // radius.
        double spin = r.nextDouble() * Math.PI;
        for (int i = 0; i < 5; i++) {
            double a = spin + Math.PI * 2 * i / 5, dist = d.radius * (0.7 + r.nextDouble() * 0.06);
            // Ring trees are capped at scale 2 and rise over 26, 29, 32, 35 and 38 ticks.
            tree(d, c.x + Math.cos(a) * dist, c.z + Math.sin(a) * dist, innerRadius, 2.0f, 26 + i * 3);
        }
        // and the biggest of all stands behind the owner
        Vec3 back = Vec3.directionFromRotation(0, owner.getYRot()).scale(-d.radius * 0.45);
        // The big tree stands 45% of the radius behind where the owner faces, is capped at scale 4
        // and rises over 40 ticks.
        tree(d, c.x + back.x, c.z + back.z, innerRadius, 4.0f, 40);
    }

    /** One cursed tree, scaled to fit under the dome: a rooted island with root-knees and
     *  moss, and the tree prop parked below the floor, then gliding up over the given ticks. */
    private static void tree(DomainManager.Domain d, double x, double z, double domeRadius,
                             float max, int ticks) {
        // No surface at the spot means no tree.
        BlockPos s = d.surface(x, z);
        if (s == null) return;
        Vec3 base = Vec3.atBottomCenterOf(s);
        // height left under the dome at this spot
        double dx = x - d.center.x, dz = z - d.center.z;
        // The dome is a sphere, so at horizontal distance t the space above the centre height is
        // sqrt(dome² − t²); at or past the dome's edge there is none.
        double h2 = domeRadius * domeRadius - dx * dx - dz * dz;
        if (h2 <= 0) return;
        // The tree prop is taken as 8 blocks tall per unit of scale, with 0.8 headroom: dome 49 at
        // distance 35 leaves about 34.3 above a floor level with the centre, (34.3 − 0.8) / 8 ≈
        // 4.2, then capped at max.
        float scale = (float) Math.min(max, (d.center.y + Math.sqrt(h2) - base.y - 0.8) / 8);
        // Spots too cramped for a half-scale tree get nothing at all, not even the island.
        if (scale < 0.5f) return;
        var rooted = Blocks.ROOTED_DIRT.defaultBlockState();
        var knees = Blocks.MANGROVE_ROOTS.defaultBlockState();
        // The island is laid one block down, into the floor, with a radius that grows with the
        // tree.
        d.disc(s.below(), 1.6 * scale + 0.5, rooted);          // a rooted island to stand on
        // Root-knees and moss patches ring the island: at scale 2 there are 5 + 4 = 9, moss placed
        // 1.2 blocks beyond the knees.
        for (int k = 0; k < 5 + (int) scale * 2; k++) {        // root-knees and moss
            double a = Math.PI * 2 * k / (5 + (int) scale * 2) + d.random().nextDouble() * 0.5;
            BlockPos kn = d.surface(x + Math.cos(a) * (1.6 * scale + 0.4), z + Math.sin(a) * (1.6 * scale + 0.4));
            if (kn != null) d.place(kn, knees);
            BlockPos moss = d.surface(x + Math.cos(a) * (1.6 * scale + 1.6), z + Math.sin(a) * (1.6 * scale + 1.6));
            if (moss != null) d.place(moss, Blocks.MOSS_CARPET.defaultBlockState());
        }
        // the whole tree parked under the floor and eased up
        DomainProp t = d.prop(PropKind.CURSED_TREE, base.add(0, -8f * scale - 0.5, 0),
                d.random().nextFloat() * 360f, scale);
        // The prop starts 8 × scale + 0.5 below the base, so it rises its full height out of the
        // floor over the given ticks.
        t.glideTo(base, ticks);
    }

    /** While the domain charges: motes stream from the meadow to the owner's shoulder,
     *  the glow there swells, and petals spiral up around her. */
    private static void gardenCharge(DomainManager.Domain d, LivingEntity owner, int tick) {
        ServerLevel level = d.level;
        // Charge length from the spec; effect sizes and pitches below scale with tick / charge.
        int charge = d.spec.chargeTicks;
        Vec3 feet = owner.position();
        RandomSource r = level.getRandom();
        // The shoulder point lies a quarter turn from the owner's facing, 55% of their width out,
        // at 82% of their height.
        Vec3 shoulder = owner.position().add(Vec3.directionFromRotation(0, owner.getYRot() - 90)
                .scale(owner.getBbWidth() * 0.55)).add(0, owner.getBbHeight() * 0.82, 0);
        if (tick == 0) {
            Fx.glyphs(level, feet.add(0, 0.05, 0), GREEN, 2, 10, charge + 6);
            Sfx.play(level, feet, BLOOM, 1.2f, 0.7f);
        }
        if (tick % 2 == 0) {
            double a = r.nextDouble() * Math.PI * 2, dist = 3 + r.nextDouble() * 7;
            Vec3 from = feet.add(Math.cos(a) * dist, 0.1, Math.sin(a) * dist);
            Fx.one(level, Fx.particle(FxKind.MOTE).color(GREEN).to(SUN).size(0.12f, 0.05f).life(20).glowing().build(),
                    from, shoulder.subtract(from).scale(0.05));
        }
        // The shoulder glow swells from 0.4 at the start to 2.0 at the end of the charge.
        if (tick % 3 == 0) Fx.glow(level, shoulder, SUN, 0.4f + 1.6f * tick / charge, 5);
        // A low hum every 10 ticks whose pitch climbs from 0.6 to 1.4.
        if (tick % 10 == 0) Fx.sound(level, feet, SoundEvents.BEACON_AMBIENT, 1.2f, 0.6f + 0.8f * tick / charge);
        if (tick % 2 == 0) {
            // Petals spiral around the owner at 0.9 radians per tick, rising 0.12 blocks each
            // tick.
            double a = tick * 0.9;
            Fx.one(level, petal(), feet.add(Math.cos(a) * 1.4, 0.2 + tick * 0.12, Math.sin(a) * 1.4), new Vec3(0, 0.05, 0));
        }
        // A closing ring and chime mark 4 ticks before the charge ends.
        if (tick == charge - 4) {
            Fx.one(level, Fx.particle(FxKind.RING).color(PETAL).to(PINK).size(0.3f, 3.5f).life(10).flat(UP).easeOut().build(), feet.add(0, 0.1, 0), Vec3.ZERO);
            Fx.sound(level, feet, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.4f, 1.1f);
        }
    }

    /** The hush: a petal and a glow drift down before the eyes of every player inside. */
    private static void gardenHush(DomainManager.Domain d, LivingEntity owner, int t) {
        ServerLevel level = d.level;
        // All of the hush's visuals spawn at the first tick; the chime follows at tick 10.
        if (t == 0) {
            for (ServerPlayer p : level.players()) {
                // Only players within the dome radius of the centre get the petal before their
                // eyes.
                if (p.position().distanceTo(d.center) > d.radius) continue;
                Vec3 at = p.getEyePosition().add(p.getLookAngle().scale(1.2)).add(0, 0.6, 0);
                Fx.one(level, petal(), at, new Vec3(0, -0.012, 0));
                // The glow lasts exactly the hush length from the spec.
                Fx.one(level, Fx.particle(FxKind.GLOW).color(PETAL).to(PINK)
                                .size(0.12f, 0.06f).life(d.spec.hushTicks).build(),
                        at, new Vec3(0, -0.012, 0));
            }
        }
        if (t == 10) Fx.sound(level, d.center, SoundEvents.AMETHYST_BLOCK_CHIME, 1.8f, 1.2f);
    }

    private static void gardenBurst(DomainManager.Domain d, LivingEntity owner, int t) {
        // Acts only on tick 2 of the burst.
        if (t != 2) return;
        // Three note-block chimes at pitches 0.8, 1.0 and 1.26 sound together as one chord.
        float[] chord = {0.8f, 1.0f, 1.26f};
        for (float p : chord) Fx.sound(d.level, d.center, SoundEvents.NOTE_BLOCK_CHIME.value(), 2.0f, p);
    }

    private static void gardenOpen(DomainManager.Domain d, LivingEntity owner) {
        ServerLevel level = d.level;
        Vec3 g = d.center.add(0, -0.4, 0);
        Sfx.play(level, d.center, GARDEN, 2.5f);
        // shockwaves of pink and sunlight across the floor
        Fx.shockwave(level, g, UP, PINK, d.radius, 30);
        Scheduler.later(4, () -> Fx.shockwave(level, g.add(0, 0.02, 0), UP, SUN, d.radius * 0.8, 30));
        Fx.burst(level, petal(), d.center.add(0, 1.5, 0), 40, 0.35f);
        // rings of petals spreading out over the field
        for (int k = 0; k < 6; k++) {
            int ring = k;
            // Six petal rings 5 ticks apart, from tick 4 to tick 29, each with a slightly higher
            // chime.
            Scheduler.later(4 + k * 5, () -> {
                // Ring k has radius (k + 1) / 7 of the dome, so the last ring reaches 6/7 of it,
                // with 24 + 8k petals.
                Fx.ring(level, petal(), g.add(0, 0.8, 0), UP, d.radius * (ring + 1) / 7, 24 + ring * 8, 0.05f);
                Fx.sound(level, d.center, SoundEvents.CHERRY_LEAVES_PLACE, 1.5f, 0.8f + ring * 0.08f);
            });
        }
        Fx.sound(level, d.center, SoundEvents.ROOTS_BREAK, 2.0f, 0.5f);
        Scheduler.later(40, () -> Fx.sound(level, d.center, SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, 1.5f, 0.8f));
    }

    /** A sure hit lands as a column of light from above and a burst of petals; the
     *  Sea of Light lands bigger. */
    private static void gardenStrike(DomainManager.Domain d, LivingEntity owner, LivingEntity victim, String key) {
        ServerLevel level = d.level;
        // The key may be null; any key containing the Sea of Light move id gets the larger column,
        // burst and flash.
        boolean beam = key != null && key.contains("sea_of_light");
        Vec3 feet = victim.position();
        // a column of light from the sky down to the foe
        Fx.beam(level, feet.add(0, 18, 0), feet, SUN, beam ? 1.6f : 0.8f, 14);
        Fx.burst(level, petal(), feet.add(0, 0.3, 0), beam ? 30 : 14, 0.3f);
        if (beam) Fx.flash(level, feet.add(0, 1, 0), SUN, 3.0f, 8);
        Fx.sound(level, feet, SoundEvents.BEACON_ACTIVATE, 1.4f, 1.6f);
    }

    // ===== the garden's roots ==============================================================

    /** Every technique a foe casts inside the garden roots them deeper: flowers spring up
     *  around them, they slow down, and at ROOT_AT stacks the roots burst and bind them.
     *  Part of the move's cost flows to the owner as cursed energy.
     *  The ledger: foe -> {stacks, tick last rooted}; stacks lapse after 100 ticks. */
    @SuppressWarnings("unchecked")
    private static void gardenFeeds(DomainManager.Domain d, LivingEntity owner, LivingEntity caster,
                                    CursedTechnique t, Move m) {
        ServerLevel level = d.level;
        // The ledger is created on first use and replaced if the key holds anything other than a
        // map.
        if (!(d.extra.get(ROOTED) instanceof Map))
            d.extra.put(ROOTED, new HashMap<UUID, int[]>());
        Map<UUID, int[]> rooted = (Map<UUID, int[]>) d.extra.get(ROOTED);
        // A foe's entry starts at zero stacks; index 0 counts stacks, index 1 records the domain
        // age of the last cast.
        int[] st = rooted.computeIfAbsent(caster.getUUID(), u -> new int[]{0, 0});
        // A gap of more than 100 ticks clears the stacks before this cast adds one: casts at ages
        // 200, 260 and 380 give 1, 2, then 1 again.
        if (d.age - st[1] > 100) st[0] = 0;      // the hold lapsed: the roots loosened
        st[0]++;                                 // bind tighter
        st[1] = d.age;
        RandomSource r = level.getRandom();
        // a ring of flowers around the foe, capped at EXTRA_FLOWERS for the whole domain
        int grown = d.extra.get(BLOOMED) instanceof Integer n ? n : 0;
        var ring = new BlockState[]{
                Blocks.PINK_TULIP.defaultBlockState(), Blocks.OXEYE_DAISY.defaultBlockState(),
                Blocks.CORNFLOWER.defaultBlockState(), Blocks.ALLIUM.defaultBlockState(),
                Blocks.DANDELION.defaultBlockState()};
        // Up to eight flowers ring the foe at 1.8 blocks, stopping once the domain's total reaches
        // EXTRA_FLOWERS.
        for (int i = 0; i < 8 && grown < EXTRA_FLOWERS; i++) {
            double a = Math.PI * 2 * i / 8 + r.nextDouble() * 0.3;
            BlockPos s = d.surface(caster.getX() + Math.cos(a) * 1.8, caster.getZ() + Math.sin(a) * 1.8);
            // A flower needs air over a dirt-tagged block, so existing flowers and stone are left
            // as they are.
            if (s != null && level.getBlockState(s).isAir()
                    && level.getBlockState(s.below()).is(BlockTags.DIRT)) {
                // Delays of i / 2 ticks, 0, 0, 1, 1 up to 3, make the ring unfurl in pairs.
                d.placeLater(i / 2, s, ring[r.nextInt(ring.length)]);   // unfurling around the foe
                grown++;
            }
        }
        d.extra.put(BLOOMED, grown);
        // roots climbing the foe, higher the deeper they are rooted
        Fx.ring(level, petal(), caster.position().add(0, 0.3, 0), UP, 1.8, 18, 0.06f);
        // The root column's height tracks the stacks: at 2 of 4 it reaches a quarter of the foe's
        // height.
        Fx.pillar(level, Fx.block(Blocks.MANGROVE_ROOTS.defaultBlockState()), caster.position(),
                0.5, caster.getBbHeight() * 0.5 * st[0] / (double) ROOT_AT, 10);
        Fx.sound(level, caster.position(), SoundEvents.ROOTS_PLACE, 1.2f, 0.8f);
        // At ROOT_AT the foe gets a 1.5-block burst with no damage and a 40-tick bind, charged to
        // the owner as domain damage, and the stacks restart from 0.
        if (st[0] >= ROOT_AT) {
            // the earth takes them at last: a hard bind, and the count resets to grow again
            rootBurst(owner, level, caster.position(), 1.5, 0, 40, ModDamage.DOMAIN);
            st[0] = 0;
        } else {
            caster.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 100, st[0] - 1, false, true));
            caster.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE, 100, 0, false, true));
        }
        // the owner is fed cursed energy, capped at a share of her maximum
        if (owner.hasData(ModAttachments.SORCERER)) {
            SorcererData od = owner.getData(ModAttachments.SORCERER);
            // The owner gains 4% of the move's cost per stack, capped at 5% of the owner's
            // maximum: a 200-cost move at 3 stacks gives 24, cut to 20 for a 400 maximum. After a
            // burst the stacks read 0, so the multiplier is 1.
            float gain = Math.min(od.maxCe() * 0.05f, m.cost() * 0.04f * Math.max(1, st[0]));
            // Cursed energy is clamped so the owner's total never goes past their maximum.
            od.setCe(Math.min(od.maxCe(), od.ce() + gain));
            Fx.streaks(level, caster.position().add(0, 1, 0), owner.position().add(0, 1.2, 0), GREEN, 3);
        }
    }

    /** The current root stacks on a foe in the garden; 0 once the hold has lapsed. */
    public static int rootedStacks(DomainManager.Domain d, LivingEntity victim) {
        // Reads the ledger without changing it, with the same 100-tick lapse rule as gardenFeeds;
        // no ledger or no entry reads as 0.
        if (d.extra.get(ROOTED) instanceof Map<?, ?> m && m.get(victim.getUUID()) instanceof int[] st)
            return d.age - st[1] > 100 ? 0 : st[0];
        return 0;
    }

    // ===== flower garden ===================================================================

    private static void flowerGarden(DomainManager.Domain d, LivingEntity owner, List<LivingEntity> inside) {
        ServerLevel level = d.level;
        RandomSource r = level.getRandom();
        // The owner's power decides the heal: 1.5 × power every 10 ticks of the domain.
        float power = power(owner);
        if (d.every(10)) owner.heal(1.5f * power);
        if (d.every(30))
            Fx.one(level, Fx.particle(FxKind.GLOW).color(GREEN).to(SUN).size(0.5f, 0.9f).life(14).easeOut().build(),
                    owner.position().add(0, owner.getBbHeight() * 0.5, 0), Vec3.ZERO);

        // the field lives: light motes rising through the grass, petals drifting down
        if (d.activeAge() % 3 == 0) {
            // Light motes rise from random points over 90% of the radius on every third active
            // tick; petals fall from 5 to 9 blocks up every sixth.
            double a = r.nextDouble() * Math.PI * 2, dist = Math.sqrt(r.nextDouble()) * d.radius * 0.9;
            Fx.one(level, lightMote(), d.center.add(Math.cos(a) * dist, -0.2 + r.nextDouble(), Math.sin(a) * dist),
                    new Vec3(0, 0.015, 0));
        }
        if (d.activeAge() % 6 == 0) {
            double a = r.nextDouble() * Math.PI * 2, dist = Math.sqrt(r.nextDouble()) * d.radius * 0.8;
            Fx.one(level, petal(), d.center.add(Math.cos(a) * dist, 5 + r.nextDouble() * 4, Math.sin(a) * dist), new Vec3(0.02, -0.01, 0));
        }
        // spores fall from the biggest tree's crown
        List<DomainProp> trees = d.props(PropKind.CURSED_TREE);
        // The last cursed-tree prop in the list is treated as the big tree for spores and its
        // special action.
        if (d.activeAge() % 4 == 0 && !trees.isEmpty()) {
            // Spores fall from a random point around this tree, 6 to 18 blocks above it.
            DomainProp big = trees.get(trees.size() - 1);
            Vec3 at = big.position().add(r.nextGaussian() * 6, 6 + r.nextDouble() * 12, r.nextGaussian() * 6);
            Fx.spawn(level, ParticleTypes.FALLING_SPORE_BLOSSOM, at, 1, 0.5, 0);
        }
        // Every 120 ticks the big tree performs its special action under a burst of petals 10
        // blocks up.
        if (d.every(120) && !trees.isEmpty()) {
            DomainProp big = trees.get(trees.size() - 1);
            big.special();
            Fx.burst(level, petal(), big.position().add(0, 10, 0), 40, 0.4f);
        }
        // now and then a random tree stirs
        if (d.every(80)) {
            // Every 80 ticks a random tree, possibly the big one, performs its special action,
            // with a low chime either way.
            if (!trees.isEmpty()) trees.get(r.nextInt(trees.size())).special();
            Fx.sound(level, d.center, SoundEvents.AMETHYST_BLOCK_CHIME, 1.2f, 0.6f);
        }
    }

    // ===== helpers =========================================================================

    /** The look direction flattened onto the ground plane, or the body's facing if looking straight up or down. */
    private static Vec3 flat(Vec3 look, LivingEntity caster) {
        Vec3 f = new Vec3(look.x, 0, look.z);
        // A look within 0.01 of straight up or down has no usable ground direction, so the body's
        // yaw is used instead.
        if (f.lengthSqr() < 1e-4) f = Vec3.directionFromRotation(0, caster.getYRot());
        return f.normalize();
    }

    /** Put a point on top of the ground below it, if its chunk is loaded. */
    private static Vec3 ground(ServerLevel level, Vec3 at) {
        // In an unloaded chunk the point is returned unchanged.
        if (!level.hasChunkAt(BlockPos.containing(at))) return at;
        // The search starts 4 blocks above the point and goes down with the limit 24 passed to
        // Destruction.surface.
        BlockPos top = Destruction.surface(level, BlockPos.containing(at.x, at.y + 4, at.z), 24);
        // The result sits on top of the found block: a point at y 70.3 over grass at 68 becomes y
        // 69; with no ground found the point is kept as is.
        return top == null ? at : new Vec3(at.x, top.getY() + 1, at.z);
    }

    /** Turn a projectile a little toward the target's middle, keeping its speed. */
    private static void steer(TechniqueProjectile p, @Nullable LivingEntity target, double speed, double turn) {
        if (target == null || !target.isAlive()) return;
        Vec3 to = target.position().add(0, target.getBbHeight() * 0.5, 0).subtract(p.position());
        Vec3 v = p.getDeltaMovement();
        // A projectile sitting on the target's middle, or one barely moving, is left alone, since
        // its direction would be undefined.
        if (to.lengthSqr() < 1e-4 || v.lengthSqr() < 1e-6) return;
        // Blends the current heading with the heading to the target by the turn factor,
        // renormalises and restores the speed; at 0.12 the projectile turns 12% of the way each
        // tick.
        p.setDeltaMovement(v.normalize().lerp(to.normalize(), turn).normalize().scale(speed));
        p.needsSync = true;
    }

    private static boolean natural(BlockState s) {
        // Natural ground means dirt-tagged or overworld substrate blocks, leaves, any grass block,
        // moss and moss carpet, short grass, podzol or mycelium.
        return s.is(BlockTags.DIRT) || s.is(BlockTags.SUBSTRATE_OVERWORLD) || s.is(BlockTags.LEAVES)
                || s.getBlock() instanceof GrassBlock || s.is(Blocks.MOSS_BLOCK) || s.is(Blocks.MOSS_CARPET)
                || s.is(Blocks.SHORT_GRASS) || s.is(Blocks.PODZOL) || s.is(Blocks.MYCELIUM);
    }

    /** Passive: every two seconds, heal while standing on natural ground and speed up crops and saplings nearby. */
    private static void naturesGrace(LivingEntity user, SorcererData d) {
        // Runs once every 40 ticks, on ticks where the count leaves 13, and only on the server.
        if (user.tickCount % 40 == 13 && user.level() instanceof ServerLevel level) {
            BlockPos feet = user.blockPosition();
            boolean onNature = natural(level.getBlockState(feet.below())) || natural(level.getBlockState(feet));
            // Healing needs natural ground under or at the feet and missing health; growth below
            // runs either way.
            if (onNature && user.getHealth() < user.getMaxHealth()) {
                // Heal amount, search radius and attempts all come from Passive.grow with the
                // bounds given.
                float heal = Passive.grow(d, 0.5f, 1.5f);
                user.heal(heal);
                Fx.spawn(level, ParticleTypes.HAPPY_VILLAGER, user.position().add(0, 0.3, 0), 2, 0.3, 0.01);
                Passive.trace(user, String.format("nature's grace +%.1f", heal));
            }
            RandomSource r = level.getRandom();
            // Sample offsets run from −radius to +radius on both horizontal axes and −1 to +1
            // vertically: radius 4 covers a 9 × 3 × 9 box.
            int radius = Math.round(Passive.grow(d, 4.0f, 7.0f));
            int tries = Math.round(Passive.grow(d, 3.0f, 6.0f));
            for (int i = 0; i < tries; i++) {
                // Each try picks one random cell, so the same plant can be hit twice in one pass.
                BlockPos p = feet.offset(r.nextInt(radius * 2 + 1) - radius, r.nextInt(3) - 1,
                        r.nextInt(radius * 2 + 1) - radius);
                BlockState st = level.getBlockState(p);
                // A crop or sapling that takes random ticks gets one extra random tick per hit, an
                // extra growth chance on top of the world's own.
                if ((st.is(BlockTags.CROPS) || st.is(BlockTags.SAPLINGS)) && st.isRandomlyTicking()) {
                    st.randomTick(level, p, r);
                    Fx.spawn(level, ParticleTypes.HAPPY_VILLAGER, Vec3.atCenterOf(p), 2, 0.25, 0.01);
                    Passive.trace(user, "nature's grace grows " + st.getBlock().getName().getString());
                }
            }
        }
    }
}
