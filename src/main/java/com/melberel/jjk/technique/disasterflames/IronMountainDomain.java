/*
 * Builds and runs a volcanic domain. spec() wires the callbacks below into a DomainSpec: charge
 * runs during casting; sign, hush and burst run during the opening; build runs once to lay out the
 * interior; then open, tick on each active tick, and close. build shapes the crater wall, lava
 * falls, pools, crack-seams, slag cone, pillars and floor vents. It stores positions and Fissure
 * records in the domain's extra map under the string keys declared below, and tick, ambience,
 * coneErupts and the debug methods read them back through small accessors. Closed seams are warned
 * WARN ticks before their scheduled tick and then opened, and lid caps the vent disc saved by
 * build at LID_AT of the duration. A nested event subscriber cancels water-bucket use inside a
 * ready domain of this kind.
 */
package com.melberel.jjk.technique.disasterflames;

import com.melberel.jjk.JJK;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.domain.DomainPalettes;
import com.melberel.jjk.domain.DomainSpec;
import com.melberel.jjk.domain.DomainStyle;
import com.melberel.jjk.domain.ShellLook;
import com.melberel.jjk.domain.opening.BurstStyle;
import com.melberel.jjk.domain.opening.OpeningScript;
import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.util.Scheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.jetbrains.annotations.Nullable;

/**
 * "Coffin of the Iron Mountain" (蓋棺鉄囲山): a volcanic domain.
 *
 * <p>The wall rises as a crater of dark rock with lava falls down its inner
 * face and pools at their feet. Crack-seams across the floor open in stages
 * after a warning, a slag cone throws lava bombs, and late in the domain a
 * blackstone lid closes over the vent.
 */
public final class IronMountainDomain {
    /**
     * Matched against d.spec.id by inIronMountain, so it must stay equal to the id passed to
     * DomainSpec.builder in spec().
     */
    static final String ID = "iron_mountain";

    /**
     * Keys into d.extra, the per-domain map that build writes and tick, ambience and the accessors
     * read. Writers and readers must use the same constant, because a missing or mistyped entry
     * makes the accessors fall back to a default without any error.
     */
    private static final String FACING = "facing";
    private static final String CONE = "cone";
    private static final String FISSURES = "fissures";
    private static final String LAVA = "lava";
    private static final String FALLS = "falls";
    private static final String VENT = "vent";
    private static final String SPOKES = "spokes";
    private static final String WALLS = "walls";
    private static final String BOMBS = "bombs";

    /** Rim/vent/lip elevation angles above the horizontal (degrees of arc). */
    static final double VENT_ELEV = 76;
    /**
     * Wall cells whose elevation seen from the center exceeds this become rim magma or gilded
     * blackstone in build. It sits below VENT_ELEV, so the rim is a band just under the open vent.
     */
    static final double RIM_ELEV = 72;
    /**
     * Depth of the wall lining in cells. thickness() returns at most 9, so MAX_T minus keep never
     * goes below zero in the carve test in build.
     */
    private static final double MAX_T = 9.0;
    /**
     * Ticks over which the wall rises through placeStaged. It also gates the late effects in tick
     * and ambience and sets the delay of the floor vents' magma.
     */
    static final int RISE_TICKS = 45;
    /**
     * Fractions of the active duration at which the first five closed seams open, in list order. A
     * closed seam past the fifth keeps opensAt at -1, so tick never opens it.
     */
    private static final float[] OPENINGS = {0.15f, 0.27f, 0.39f, 0.51f, 0.63f};
    /**
     * Fraction of the duration at which tick calls lid. From that tick on, lidded is true and the
     * cone erupts every 40 ticks instead of every 100.
     */
    static final float LID_AT = 0.70f;
    /**
     * Lead in ticks between a seam's warning and its opening. hush also uses it as the tick of its
     * ash puff and shake.
     */
    private static final int WARN = 40;
    // This domain's cues: the opening's sign, tell and burst, the grind of the
    // wall rising, and the lid closing.
    static final Sfx.Cue SIGN = Sfx.cue("iron_mountain_sign",
            Sfx.layer(SoundEvents.FIRE_AMBIENT, 1.2f, 0.6f), Sfx.layer(SoundEvents.LAVA_AMBIENT, 1.0f, 0.5f, 4));
    static final Sfx.Cue TELL = Sfx.cue("iron_mountain_tell",
            Sfx.layer(SoundEvents.WARDEN_SONIC_BOOM, 0.5f, 0.4f), Sfx.layer(SoundEvents.BASALT_BREAK, 0.8f, 0.5f, 2));
    static final Sfx.Cue BURST = Sfx.cue("iron_mountain_burst",
            Sfx.layer(SoundEvents.GENERIC_EXPLODE, 1.2f, 0.5f), Sfx.layer(SoundEvents.LAVA_POP, 1.2f, 0.6f),
            Sfx.layer(SoundEvents.FIRECHARGE_USE, 1.2f, 0.5f, 2),
            Sfx.layer(SoundEvents.WARDEN_SONIC_BOOM, 0.6f, 0.6f, 3),
            Sfx.layer(SoundEvents.DRAGON_FIREBALL_EXPLODE, 0.9f, 0.5f, 6));
    static final Sfx.Cue GRIND = Sfx.cue("iron_mountain_grind",
            Sfx.layer(SoundEvents.BASALT_BREAK, 1.0f, 0.5f), Sfx.layer(SoundEvents.DEEPSLATE_PLACE, 1.0f, 0.5f, 1));
    static final Sfx.Cue LID = Sfx.cue("iron_mountain_lid",
            Sfx.layer(SoundEvents.ANVIL_LAND, 1.0f, 0.5f), Sfx.layer(SoundEvents.DEEPSLATE_PLACE, 1.0f, 0.4f, 1),
            Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 0.8f, 0.5f, 2));

    /**
     * Returns the caster's horizontal facing as a unit vector, worked out from lookYaw once and
     * then cached in d.extra, so later calls return the same vector even if the yaw changes. Yaw 0
     * gives (0, 0, 1); yaw 90 gives (-1, 0, 0).
     */
    static Vec3 facing(DomainManager.Domain d) {
        if (d.extra.get(FACING) instanceof Vec3 v) {
            return v;
        }
        double y = Math.toRadians(d.lookYaw);
        Vec3 f = new Vec3(-Math.sin(y), 0, Math.cos(y));
        d.extra.put(FACING, f);
        return f;
    }

    /**
     * onSign and onSurge both point at sign. sign reads d.age rather than its own t argument, so
     * the crack spokes keep growing across both stages instead of starting over.
     */
    static DomainSpec.Builder spec() {
        return DomainSpec.builder(ID, "Coffin of the Iron Mountain")
                .subtitle("蓋棺鉄囲山")
                .style(DomainStyle.VOLCANO)
                .size(50)
                .seconds(18)
                .damageBonus(1.5f)
                .outside(0xFE5000)
                .insideLook(ShellLook.CRATER)
                .sky(0x1A0604, 0x6A1E08)
                .fog(0x4A1606, 130)
                .floor(DomainPalettes.patches(Blocks.BLACKSTONE.defaultBlockState(), Blocks.BASALT.defaultBlockState(),
                        0.55, 5, Blocks.MAGMA_BLOCK.defaultBlockState(), 0.015f,
                        Blocks.BASALT.defaultBlockState()))
                .light(8)
                .anim("domain_jogo")
                .timing(40, 14, 24)
                .opening(OpeningScript.builder()
                        .burst(BurstStyle.ERUPT)
                        .signCue(SIGN)
                        .tell(TELL, 0.9f)
                        .burstCue(BURST)
                        .sharedGather(false)
                        .sharedHush(false)
                        .shake(0.25f)
                        .onSign(IronMountainDomain::sign)
                        .onSurge(IronMountainDomain::sign)
                        .onHush(IronMountainDomain::hush)
                        .onBurst(IronMountainDomain::burst)
                        .build())
                .onCharge(IronMountainDomain::charge)
                .interior(IronMountainDomain::build)
                .onOpen(IronMountainDomain::open)
                .onTick(IronMountainDomain::tick)
                .onClose(IronMountainDomain::close)
                .sureHitVisual(IronMountainDomain::moltenRock);
    }

    /**
     * Casting effects keyed on the charge tick: cracks at tick 2 and at the halfway tick, a ground
     * glow every third tick that grows as tick nears chargeTicks, a flame ring on even ticks, head
     * smoke on odd ticks, a rumble every 20 ticks, and a gather and aura six ticks before the end.
     */
    private static void charge(DomainManager.Domain d, LivingEntity owner, int tick) {
        ServerLevel level = d.level;
        RandomSource r = level.getRandom();
        Vec3 feet = owner.position().add(0, 0.06, 0);
        int total = d.spec.chargeTicks;
        // With chargeTicks 40, cracks fire at ticks 2 and 20, and the second burst has reach 6
        // instead of 3. If total / 2 is itself 2, only the reach-3 burst plays.
        if (tick == 2 || tick == total / 2) {
            Fx.cracks(level, DisasterFlamesTechnique.crackGlow(), feet, tick == 2 ? 3 : 6, 7);
        }
        if (tick % 3 == 0) {
            // 3.5f * tick is a float before the division, so the size climbs smoothly: at tick 20
            // of 40 it is 1 + 1.75 = 2.75.
            Fx.one(level, DisasterFlamesTechnique.groundGlow(1f + 3.5f * tick / total, 5), feet, Vec3.ZERO);
        }
        if (tick % 2 == 0) {
            double a = r.nextDouble() * Math.PI * 2;
            Fx.one(level, DisasterFlamesTechnique.flame(0.3f, 14),
                    feet.add(Math.cos(a) * 1.3, 0.1, Math.sin(a) * 1.3), new Vec3(0, 0.1, 0));
        }
        if (tick % 2 == 1) {
            Vec3 head = owner.position().add(0, owner.getBbHeight() + 0.1, 0);
            Fx.one(level, DisasterFlamesTechnique.smoke(0.4f, 1.6f + tick * 0.02f, 40), head,
                    new Vec3(r.nextGaussian() * 0.02, 0.12, r.nextGaussian() * 0.02));
        }
        if (tick % 20 == 0) {
            Sfx.play(level, feet, DisasterFlamesTechnique.RUMBLE, 0.8f + (float) tick / total, 0.8f);
        }
        // Tied to the fixed tick 50 rather than to a fraction of total.
        if ((tick) == 50) {
            Sfx.play(level, feet, DisasterFlamesTechnique.HEAT_INHALE, 1.6f);
        }
        // Six ticks before chargeTicks, energy gathers at chest height and the owner gets an aura.
        if (tick == total - 6) {
            Fx.gather(level, owner.position().add(0, 1, 0), 0xFF7A14, 6, 30, 6);
            Fx.aura(owner, 0x8A2BE2, 12, 1.6f);
        }
    }

    // --- the long expansion ---------------------------------------------------

    /** Opening sign: glowing cracks reach out from the center while embers drift to the owner. */
    private static void sign(DomainManager.Domain d, LivingEntity owner, int t) {
        ServerLevel level = d.level;
        Vec3 c = new Vec3(d.center.x, d.groundY() + 0.05, d.center.z);
        int age = d.age;
        if (age % 6 == 0) {
            // The reach grows 0.9 blocks per age tick from a start of 4 and stops at radius - 2.
            // At age 12 it is 4 + 10.8 = 14.8.
            double reach = Math.min(d.radius - 2, 4 + age * 0.9);
            // lookSeed turns the eight spokes by a per-domain angle, the same one hush uses, so
            // its faint spokes line up with these cracks. The sine term adds a wobble of at most
            // 0.05 rad per spoke.
            double spin = d.lookSeed * 0.001;
            for (int k = 0; k < 8; k++) {
                double a = spin + Math.PI * 2 * k / 8 + Math.sin(age * 0.07 + k) * 0.05;
                Vec3 end = c.add(Math.cos(a) * reach, 0, Math.sin(a) * reach);
                // Each crack starts 1.5 blocks out, which keeps the very center clear.
                Fx.line(level, DisasterFlamesTechnique.crackGlow(), c.add(Math.cos(a) * 1.5,
                        0, Math.sin(a) * 1.5), end, 1, 0);
            }
        }
        if (age % 3 == 0) {
            RandomSource r = level.getRandom();
            // Embers spawn 5 to 11 blocks out and 0.5 to 2.5 blocks up. Their velocity is 6% of
            // the offset to the owner's chest, so they drift in toward the caster.
            double a = r.nextDouble() * Math.PI * 2, dist = 5 + r.nextDouble() * 6;
            Vec3 from = owner.position().add(Math.cos(a) * dist, 0.5 + r.nextDouble() * 2, Math.sin(a) * dist);
            Fx.one(level, DisasterFlamesTechnique.ember(), from,
                    owner.position().add(0, 1.2, 0).subtract(from).scale(0.06));
            Fx.one(level, DisasterFlamesTechnique.shimmer(0.9f),
                    c.add(r.nextGaussian() * 2, 0.3, r.nextGaussian() * 2), new Vec3(0, 0.05, 0));
        }
    }

    /** Opening hush: faint spokes out to the wall, then an ash puff and a shake at t=WARN. */
    private static void hush(DomainManager.Domain d, LivingEntity owner, int t) {
        ServerLevel level = d.level;
        Vec3 c = new Vec3(d.center.x, d.groundY() + 0.05, d.center.z);
        // Spokes are redrawn every 10 ticks and stop before WARN - 4 = 36, which leaves a quiet
        // gap before the puff at t = 40. They reach radius - 2, the limit the sign cracks grow
        // toward.
        if (t % 10 == 0 && t < WARN - 4) {
            double spin = d.lookSeed * 0.001;
            for (int k = 0; k < 8; k++) {
                double a = spin + Math.PI * 2 * k / 8;
                Vec3 end = c.add(Math.cos(a) * (d.radius - 2), 0, Math.sin(a) * (d.radius - 2));
                Fx.line(level, Fx.particle(FxKind.MOTE).color(0xA02808).size(0.05f, 0.03f)
                        .life(8).hold().glowing().build(), c, end, 1, 0);
            }
        }
        if (t == WARN) {
            Fx.spawn(level, ParticleTypes.WHITE_ASH, c.add(0, 1, 0), 60, 3, 0.02);
            for (ServerPlayer p : level.players()) {
                // Players up to 1.3 radii from the center feel the shake, so those just outside
                // the wall are included.
                if (p.position().distanceTo(d.center) < d.radius * 1.3) {
                    Fx.shake(p, 8, 0.4f);
                }
            }
        }
    }

    /** Opening burst: a ring of flame jets and lava spurts runs out toward the wall. */
    private static void burst(DomainManager.Domain d, LivingEntity owner, int t) {
        // Draws only on even ticks, which halves the particle count.
        if (t % 2 != 0) {
            return;
        }
        ServerLevel level = d.level;
        // k is progress over the first 60% of expandTicks, capped at 1, and front eases out as 1 -
        // (1 - k)^3. With expandTicks 40 that span is 24 ticks; at t = 10, k = 11/24 ≈ 0.458 and
        // front ≈ 0.84 of radius - 2.
        double k = Math.min(1, (t + 1) / (d.spec.expandTicks * (double) 0.6f));
        double front = (d.radius - 2) * (1 - Math.pow(1 - k, 3));
        // Once k reaches 1, the ring keeps drawing at full reach for up to two ticks past the 60%
        // mark and then stops.
        if (k >= 1 && t > d.spec.expandTicks * 0.6f + 2) {
            return;
        }
        for (int i = 0; i < 16; i++) {
            // Sixteen jets spaced 22.5° apart; the whole ring turns 0.03 rad per tick.
            double a = Math.PI * 2 * i / 16 + t * 0.03;
            Vec3 at = new Vec3(d.center.x + Math.cos(a) * front, d.groundY() + 0.1,
                    d.center.z + Math.sin(a) * front);
            Fx.cone(level, DisasterFlamesTechnique.flameJet(0.5f, 1.4f, 16), at, DisasterFlamesTechnique.UP, 0.2f, 4, 0.9f);
            // On even t, (t % 4) / 2 alternates between 0 and 1. Lava spurts therefore come from
            // the even-indexed jets on one call and the odd-indexed jets on the next.
            if (i % 2 == (t % 4) / 2) {
                Fx.cone(level, DisasterFlamesTechnique.lavaBomb(0.18f), at, DisasterFlamesTechnique.UP, 0.4f, 3, 0.7f);
            }
        }
        if (t % 6 == 0) {
            Fx.sound(level, d.center, SoundEvents.LAVA_POP, 3, 0.6f);
        }
    }

    /**
     * A crack-seam across the floor, traced from a lava-fall foot toward the
     * center and kept clear of the slag cone. Open seams hold lava from the
     * start; closed ones sit under magma until they open in stages.
     */
    private static final class Fissure {
        /**
         * Holds only floor-level cells and no duplicates. openSeam staggers lava along this order,
         * and warnSeam marks the first, middle and last cells.
         */
        final List<BlockPos> cells = new ArrayList<>(); // trace order, foot → interior
        /**
         * True once the seam holds lava. build sets it for the first three kept seams and openSeam
         * sets it for the rest; nothing clears it.
         */
        boolean open;
        /**
         * Tick at which tick() opens the seam. -1 means no OPENINGS slot was left, so only
         * debugOpenNext can open it.
         */
        int opensAt = -1;
    }

    /**
     * Lays out the interior once. It computes block maps and positions, reading the floor through
     * d.groundAt and the level through solid and clearAbove, and hands the blocks to placeStaged
     * and placeLater with delays. It also records in d.extra the lists that the later phases read.
     */
    private static void build(DomainManager.Domain d, LivingEntity owner) {
        // Layout randomness comes from d.random(); the seam subset is chosen with lookSeed, and
        // per-tick effects elsewhere use level.getRandom().
        RandomSource r = d.random();
        ServerLevel level = d.level;
        Vec3 f = facing(d); // caster's horizontal facing inside
        // Start time for the duration printed by devLog at the end.
        long t0 = System.nanoTime();

        // ===== 0. the mountain itself: ONE wall lining, depth-aware palette =========
        Map<BlockPos, BlockState> wall = d.lining(MAX_T, (dx, dy, dz, dir, elev, depth) -> {
            if (elev > VENT_ELEV) {
                return null; // the vent stays open until the lid
            }
            // keep ranges from 1 to 9 cells. A cell survives when its depth is at least MAX_T -
            // keep, so keep 1 leaves only depth 8 and up, while keep 9 leaves every depth.
            double keep = thickness(d, dir, dy, elev);
            if (depth < MAX_T - keep) {
                return null; // carved away beyond the kept thickness
            }
            return rock(dx, dy, dz, dir, elev);
        });
        // the vent disc, kept for the lid
        List<BlockPos> vent = new ArrayList<>(d.lining(1.0, (dx, dy, dz, dir, elev, depth) ->
                elev > VENT_ELEV - 0.5 ? Blocks.BLACKSTONE.defaultBlockState() : null).keySet());
        d.extra.put(VENT, vent);
        // ===== 1. lava-falls on the wall face: each follows the innermost wall
        //     cell of its azimuth bin down from its top to the floor ==============
        Map<Long, BlockPos> innermost = innerFace(d, wall);
        List<List<Vec3>> falls = new ArrayList<>();
        Map<BlockPos, BlockState> lavaFalls = new LinkedHashMap<>();
        List<BlockPos> poolsAt = new ArrayList<>();
        // Eleven falls are spaced evenly from a random starting angle, and each is pushed forward
        // by up to half a spacing.
        int nFalls = 11;
        double spin = r.nextDouble() * Math.PI * 2;
        BlockState magma = Blocks.MAGMA_BLOCK.defaultBlockState();
        // Fall cells use lava at level 8 rather than the default source state.
        BlockState fall = Blocks.LAVA.defaultBlockState().setValue(LiquidBlock.LEVEL, 8);
        for (int i = 0; i < nFalls; i++) {
            double az = spin + Math.PI * 2 * (i + r.nextDouble() * 0.5) / nFalls;
            // Each fall starts at sin(52° to 65°) of radius - 3 blocks above the floor; with a
            // radius of 50 that is about 37 to 42.
            int top = (int) (Math.sin(Math.toRadians(52 + r.nextInt(14))) * (d.radius - 3));
            List<Vec3> strip = new ArrayList<>();
            BlockPos last = null;
            for (int y = top; y >= 1; y--) {
                // The azimuth drifts by up to ±0.025 rad per row so the fall meanders. A row whose
                // bin has no wall cell is skipped rather than ending the fall.
                az += (r.nextDouble() - 0.5) * 0.05; // meander
                BlockPos cell = innermost.get(key(az, y));
                if (cell != null) {
                    lavaFalls.put(cell, fall);
                    strip.add(Vec3.atCenterOf(cell));
                    // widen the fall by one cell along the face; the cells
                    // either side of it turn to magma
                    Vec3 tan = new Vec3(-Math.sin(az), 0, Math.cos(az));
                    // The twin is one block along the tangent, making the fall two cells wide. The
                    // sides at -1 and +2 flank both cells and become magma unless they are already
                    // fall lava.
                    BlockPos twin = BlockPos.containing(Vec3.atCenterOf(cell).add(tan));
                    if (wall.containsKey(twin)) {
                        lavaFalls.put(twin, fall);
                    }
                    for (int s : new int[] {-1, 2}) {
                        BlockPos side = BlockPos.containing(Vec3.atCenterOf(cell).add(tan.scale(s)));
                        if (wall.containsKey(side) && !lavaFalls.containsKey(side)) {
                            wall.put(side, magma);
                        }
                    }
                    // After the loop, last holds the lowest cell found, which becomes this fall's
                    // pool station.
                    last = cell;
                }
            }
            // A fall that found no wall cell at all is dropped. falls and poolsAt grow together,
            // so they can hold fewer than eleven entries but always match in length and order.
            if (last != null) {
                falls.add(strip);
                poolsAt.add(last);
            }
        }
        // ===== 1b. rim: wall above RIM_ELEV turns to magma, speckled with gilded blackstone ===
        for (Map.Entry<BlockPos, BlockState> e : wall.entrySet()) {
            BlockPos p = e.getKey();
            Vec3 rel = Vec3.atCenterOf(p).subtract(d.center);
            // The ratio is clamped to [-1, 1] before asin, guarding against rounding just outside
            // that range.
            double elev = Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, rel.y / rel.length()))));
            if (elev > RIM_ELEV) {
                // A cell whose hash is below 0.15 becomes gilded blackstone; the rest turn to
                // magma.
                e.setValue(DomainPalettes.hash(p.getX(), p.getZ(), p.getY()) < 0.15f
                        ? Blocks.GILDED_BLACKSTONE.defaultBlockState() : magma);
            }
        }
        d.extra.put(FALLS, falls);
        // Read back by debugStats as its wall count.
        d.extra.put(WALLS, wall.size() + lavaFalls.size()); // reported by debugStats

        // The wall rises over RISE_TICKS, ordered by height plus twice a per-column hash, so the
        // rows come up unevenly.
        d.placeStaged(wall, 0, RISE_TICKS, p1 -> p1.getY() + DomainPalettes.hash(p1.getX(), p1.getZ(), 3) * 2);
        // fallTop is the highest fall cell and the reference point for the cascade delays.
        int fallTop = 0;
        for (BlockPos p : lavaFalls.keySet()) {
            fallTop = Math.max(fallTop, p.getY());
        }
        for (Map.Entry<BlockPos, BlockState> e : lavaFalls.entrySet()) {
            // Delay is 39 plus half the drop below fallTop. The top cells land at tick 39 and a
            // cell 20 lower at 49, so lava runs down the face while the wall finishes rising.
            d.placeLater(39 + (fallTop - e.getKey().getY()) / 2, e.getKey(), e.getValue()); // cascades late
        }

        // ===== 2. pools at the foot of every fall =====================================
        // crack-seams: up to eight, traced from the fall feet toward the center;
        // the first three open at once, up to five more open later
        List<Fissure> fissures = new ArrayList<>();
        // Collects pool cells and open-seam cells. sealFluid prunes this set before anything is
        // placed.
        Set<BlockPos> lava = new HashSet<>();
        BlockState lavaSrc = Blocks.LAVA.defaultBlockState();
        for (BlockPos foot : poolsAt) {
            // Unit vector from the fall foot toward the center. Each pool is a 3x3 patch centred
            // two blocks inward of the foot.
            Vec3 in = new Vec3(d.center.x - foot.getX() - 0.5, 0, d.center.z - foot.getZ() - 0.5).normalize();
            Vec3 pc = Vec3.atCenterOf(foot).add(in.scale(2));
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    BlockPos g = d.groundAt(pc.x + x, pc.z + z);
                    // Only cells on the domain's floor level with no wall block directly above are
                    // used, so pools never tuck under the wall.
                    if (g != null && g.getY() == d.floorY && !wall.containsKey(g.above())) {
                        lava.add(g);
                    }
                }
            }
        }
        // The cone stands 0.55 radii behind the caster, opposite to facing.
        Vec3 coneAt = d.center.add(f.scale(-d.radius * 0.55));
        int seams = 8;
        List<BlockPos> starts = new ArrayList<>(poolsAt);
        // seed-shuffle: a deterministic subset of the fall stations (the same
        // domain always opens the same seams, but not always the first eight)
        Collections.shuffle(starts, new Random(d.lookSeed));
        // At most eight seams are attempted, one per shuffled fall station.
        for (int i = 0; i < Math.min(seams, starts.size()); i++) {
            BlockPos s = starts.get(i);
            Fissure fis = new Fissure();
            Vec3 at = new Vec3(s.getX() + 0.5, 0, s.getZ() + 0.5);
            // The heading starts aimed at the center. Each step bends it by a sine of amplitude
            // 0.5 rad with a random phase, plus ±0.15 rad of noise, then moves 0.8 blocks.
            double heading = Math.atan2(d.center.z - at.z, d.center.x - at.x); // start aimed at center
            double phase = r.nextDouble() * 6;
            // The walk runs at most radius * 2 steps and ends early within 6 blocks of the center.
            // Points within 8 blocks of the cone are skipped, but the walk carries on past them.
            for (int step = 0; step < d.radius * 2; step++) {
                double h = heading + Math.sin(step * 0.33 + phase) * 0.5 + (r.nextDouble() - 0.5) * 0.3;
                at = at.add(Math.cos(h) * 0.8, 0, Math.sin(h) * 0.8);
                double dc = horiz(at, d.center);
                if (dc < 6) {
                    break;   // stop short of the center
                }
                if (horiz(at, coneAt) < 8) {
                    continue; // skip cells near the slag cone
                }
                BlockPos g = d.groundAt(at.x, at.z);
                // Uses the same floor-and-no-wall test as the pools, plus a duplicate check, since
                // consecutive 0.8-block steps often land in the same cell.
                if (g != null && g.getY() == d.floorY && !wall.containsKey(g.above())
                        && !fis.cells.contains(g)) {
                    fis.cells.add(g);
                }
            }
            // Traces shorter than six cells are discarded. The first three kept seams are open
            // from the start, so fewer than three are open when few traces survive.
            if (fis.cells.size() >= 6) {
                fis.open = fissures.size() < 3;
                fissures.add(fis);
            }
        }
        // spec.duration is compared against activeAge in tick, both here for seam openings and for
        // the lid.
        int active = d.spec.duration;
        int next = 0;
        for (Fissure fis : fissures) {
            if (fis.open) {
                lava.addAll(fis.cells);
            } else {
                if (next < OPENINGS.length) {
                    // With a duration of 360, the five openings fall at ticks 54, 97, 140, 183 and
                    // 226, each warned 40 ticks earlier.
                    fis.opensAt = (int) (OPENINGS[next++] * active);
                }
                for (BlockPos g : fis.cells) {
                    // A closed seam gets magma caps at delay 49, after any replaceable block above
                    // each cell is cleared. It reads as sealed rock until openSeam swaps in lava.
                    clearAbove(d, g);
                    d.placeLater(49, g, magma); // seal cap rock until it parts
                }
            }
        }
        d.extra.put(FISSURES, fissures);

        // Prunes the set in place; only the surviving cells are placed and recorded under LAVA.
        sealFluid(d, lava);
        List<Vec3> lavaTops = new ArrayList<>();
        for (BlockPos g : lava) {
            clearAbove(d, g);
            // Delay is 45 plus 0.4 per block that the cell lies inside the wall radius. With
            // radius 50, a cell 40 blocks out lands at 49 and one 10 blocks out at 61.
            d.placeLater(45 + (int) Math.max(0, (d.radius - horiz(Vec3.atCenterOf(g), d.center)) * 0.4),
                    g, lavaSrc);
            // Recorded tops sit half a block up, on the lava surface, where ambience and the
            // pocket eruptions use them.
            lavaTops.add(Vec3.atCenterOf(g).add(0, 0.5, 0));
        }
        d.extra.put(LAVA, lavaTops);

        // ===== 3. slag cone behind the caster, lava in its throat =====================
        Map<BlockPos, BlockState> cone = new LinkedHashMap<>();
        // The cone's base layer sits one block above the floor level.
        BlockPos cb = BlockPos.containing(coneAt.x, d.floorY + 1, coneAt.z);
        int H = 10;
        double baseR = 6.5;
        for (int x = -7; x <= 7; x++) {
            for (int z = -7; z <= 7; z++) {
                double rho = Math.sqrt(x * x + z * z);
                if (rho > baseR) {
                    continue;
                }
                // Height falls linearly from H at the axis to 0 at baseR, plus a small hash
                // jitter; at rho 3.25 it is about 5.
                int h = (int) Math.round(H * (1 - rho / baseR) + (DomainPalettes.hash(cb.getX() + x,
                        cb.getZ() + z, 5) - 0.5) * 1.2);
                // Throat cells, within 1.6 of the axis, rise to H - 3 = 7 and carry lava in their
                // top layer. Cells within 2.6 are held to at most H - 1.
                boolean throat = rho < 1.6;
                int top = throat ? H - 3 : Math.min(h, H - (rho < 2.6 ? 1 : 0));
                double a = Math.atan2(z, x);
                for (int y = 0; y < top; y++) {
                    // Magma streaks appear where |sin(3a + 0.35y)| is under 0.18. That gives six
                    // bands around the cone that twist with height, and none on the bottom two
                    // layers.
                    boolean streak = Math.abs(Math.sin(a * 3 + y * 0.35)) < 0.18 && y > 1;
                    // Cells that are neither throat lava nor streak are basalt when the hash is
                    // below 0.55, otherwise blackstone.
                    BlockState st = throat && y == top - 1 ? lavaSrc
                            : streak ? magma : DomainPalettes.hash(cb.getX() + x, cb.getZ() + z, y + 11) < 0.55
                            ? Blocks.BASALT.defaultBlockState() : Blocks.BLACKSTONE.defaultBlockState();
                    cone.put(cb.offset(x, y, z), st);
                }
            }
        }
        // The cone rises from the bottom up, starting 4 ticks in and spread over RISE_TICKS - 8 =
        // 37 ticks.
        d.placeStaged(cone, 4, RISE_TICKS - 8, p1 -> p1.getY());
        // The stored point sits on top of the throat's lava layer. cone() and coneErupts read it.
        d.extra.put(CONE, new Vec3(cb.getX() + 0.5, cb.getY() + H - 3.0, cb.getZ() + 0.5)); // mound lip

        // ===== 4. basalt pillars topped with magma ===================================
        BlockState basalt = Blocks.BASALT.defaultBlockState();
        // A pillar is skipped over lava or within 9 blocks of the cone. Heights run from 4 to 10,
        // and each layer lands three ticks after the one below it, starting at tick 6, so the
        // pillars grow upward.
        d.scatter((int) (d.radius * 0.15), d.radius * 0.62, d.radius - 6, (pos, rand) -> {
            if (lava.contains(pos.below()) || horiz(Vec3.atCenterOf(pos), coneAt) < 9) {
                return;
            }
            int height = 4 + rand.nextInt(7);
            for (int y1 = 0; y1 < height; y1++) {
                d.placeLater(6 + y1 * 3, pos.above(y1), y1 == height - 1 ? magma : basalt);
            }
        });

        // ===== 5. magma vents on the floor (drawn blocks + fx spokes) ==================
        List<Vec3> spokes = new ArrayList<>();
        // Each vent's magma goes one block below the scattered position once the wall has risen.
        // Its position goes to SPOKES for ambience's smoke.
        d.scatter((int) (d.radius * 0.3), 5, d.radius - 4, (pos, rand) -> {
            if (lava.contains(pos.below())) {
                return;
            }
            d.placeLater(RISE_TICKS, pos.below(), magma);
            spokes.add(Vec3.atBottomCenterOf(pos));
        });
        d.extra.put(SPOKES, spokes);

        // Counts are taken from the maps before placement; wall and fall cells are logged
        // separately here, while WALLS stores their sum.
        JJK.devLog("[IronMountain] wall {} + falls {}, vent {}, seams {}, lava {}, cone {} ({} ms)",
                wall.size(), lavaFalls.size(), vent.size(), fissures.size(), lava.size(),
                cone.size(), (System.nanoTime() - t0) / 1_000_000);
    }

    /** How many cells of wall to keep: thin high up, ridged relief near the floor. */
    private static double thickness(DomainManager.Domain d, Vec3 dir, int dy, double elev) {
        // Above 35° the wall keeps one cell; from 15° up, at dy 14 or more, it keeps two.
        if (elev >= 35) {
            return 1;
        }
        if (elev >= 15 && dy >= 14) {
            return 2;
        }
        // ridged noise along the arc length gives broken steps of relief that
        // fade out by dy 14
        double az = Math.atan2(dir.z, dir.x);
        // Measuring along the arc length keeps the noise scale constant in blocks whatever the
        // radius.
        double arc = (az + Math.PI) * d.radius;
        double n = noise3(arc / 11, dy / 8.0, 0, 21);
        // The ridged transform peaks at 1 where n is 0.5, and relief = floor(7 * ridged * (1 - dy
        // / 14)). With ridged 1, dy 0 gives relief 7 and keep 9, while dy 7 gives 3 and keep 5.
        double ridged = 1 - Math.abs(2 * n - 1);
        double relief = Math.floor(7 * ridged * Math.max(0, 1 - dy / 14.0));
        return Math.min(9, 2 + relief);
    }

    /** Wall rock: a magma-rich foot, ridged magma seams, tuff/smooth-basalt strata
     *  bands and a hashed mix of basalt, blackstone and rare obsidian. */
    private static BlockState rock(int dx, int dy, int dz, Vec3 dir, double elev) {
        // One hash per cell drives both the foot mix and the final ladder below.
        float h = DomainPalettes.hash(dx * 31 + dy, dz, dy * 7 + 1);
        // The bottom three rows are magma below 0.30, blackstone below 0.75 and basalt otherwise.
        if (dy <= 2) {
            return h < 0.30f ? Blocks.MAGMA_BLOCK.defaultBlockState()
                    : h < 0.75f ? Blocks.BLACKSTONE.defaultBlockState() : Blocks.BASALT.defaultBlockState();
        }
        // ridged 3-D noise: thin magma seams through the rock
        double v = 1 - Math.abs(2 * noise3(dx / 6.0, dy / 6.0, dz / 6.0, 33) - 1);
        // The seam threshold is 0.955 from dy 20 up and falls linearly to 0.905 at dy 0, so seams
        // widen toward the floor.
        if (v > 0.955 - Math.max(0, 0.05 * (1 - dy / 20.0))) {
            return Blocks.MAGMA_BLOCK.defaultBlockState();   // glowing seams, thicker near the floor
        }
        // wobbling strata bands every 7 blocks
        double wob = noise3(dx / 9.0, 0, dz / 9.0, 5) * 3;
        // Band index of the wobbled height. A cell becomes a band cell when it lies within half a
        // block of a multiple of 7, and the band's parity chooses tuff or smooth basalt.
        int band = (int) Math.floor((dy + wob) / 7.0);
        if (Math.abs(dy + wob - band * 7.0) < 0.5) {
            return band % 2 == 0 ? Blocks.TUFF.defaultBlockState() : Blocks.SMOOTH_BASALT.defaultBlockState();
        }
        // The remaining ladder runs obsidian below 0.02, basalt below 0.50, blackstone below 0.82,
        // smooth basalt below 0.93, and tuff above.
        if (h < 0.02f) {
            return Blocks.OBSIDIAN.defaultBlockState();
        }
        if (h < 0.50f) {
            // Basalt lies on its side (axis X) above 30° of elevation and stands upright lower
            // down.
            return Blocks.BASALT.defaultBlockState().setValue(RotatedPillarBlock.AXIS,
                    elev > 30 ? Direction.Axis.X : Direction.Axis.Y);
        }
        if (h < 0.82f) {
            return Blocks.BLACKSTONE.defaultBlockState();
        }
        if (h < 0.93f) {
            return Blocks.SMOOTH_BASALT.defaultBlockState();
        }
        return Blocks.TUFF.defaultBlockState();
    }

    /** Per (azimuth-bin, height) the kept wall cell nearest the center — the
     *  inner face the falls drape over. */
    private static Map<Long, BlockPos> innerFace(DomainManager.Domain d, Map<BlockPos, BlockState> wall) {
        // For each key, keeps the cell with the smallest squared horizontal distance to the
        // center. On a tie, the first cell met in the wall map's iteration order stays.
        Map<Long, BlockPos> best = new HashMap<>();
        Map<Long, Double> bestD = new HashMap<>();
        for (BlockPos p : wall.keySet()) {
            double dx = p.getX() + 0.5 - d.center.x;
            double dz = p.getZ() + 0.5 - d.center.z;
            int y = p.getY() - d.floorY;
            long k = key(Math.atan2(dz, dx), y); // 240-bin azimuth (1.5°/bin)
            double h = dx * dx + dz * dz;
            Double cur = bestD.get(k);
            if (cur == null || h < cur) {
                bestD.put(k, h);
                best.put(k, p);
            }
        }
        return best;
    }

    /**
     * Packs an azimuth bin and a height into one long: the bin is floor((az + π) / 2π * 240) mod
     * 240, multiplied by 1000, plus y. az = 0 falls in bin 120, so height 5 gives 120005. Heights
     * must stay within 0..999 for keys to stay distinct, and floorMod folds az = π back into bin
     * 0.
     */
    private static long key(double az, int y) {
        long a = Math.floorMod((long) Math.floor((az + Math.PI) / (Math.PI * 2) * 240), 240L);
        return a * 1000 + y;
    }

    /** Unit-lattice trilinear value noise with smoothstep easing. */
    static double noise3(double x, double y, double z, int salt) {
        // Lattice corner of the unit cell that contains the point.
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y), z0 = (int) Math.floor(z);
        double tx = x - x0, ty = y - y0, tz = z - z0;
        // Smoothstep 3t² - 2t³ flattens the blend near lattice points: t = 0.25 becomes 0.15625,
        // while 0.5 stays 0.5.
        tx = tx * tx * (3 - 2 * tx);
        ty = ty * ty * (3 - 2 * ty);
        tz = tz * tz * (3 - 2 * tz);
        double c000 = h3(x0, y0, z0, salt), c100 = h3(x0 + 1, y0, z0, salt);
        double c010 = h3(x0, y0 + 1, z0, salt), c110 = h3(x0 + 1, y0 + 1, z0, salt);
        double c001 = h3(x0, y0, z0 + 1, salt), c101 = h3(x0 + 1, y0, z0 + 1, salt);
        double c011 = h3(x0, y0 + 1, z0 + 1, salt), c111 = h3(x0 + 1, y0 + 1, z0 + 1, salt);
        // Blends along x, then y, then z. The result stays within the range of the eight corner
        // values.
        double a = c000 + (c100 - c000) * tx, b = c010 + (c110 - c010) * tx;
        double c = c001 + (c101 - c001) * tx, e = c011 + (c111 - c011) * tx;
        double lo = a + (b - a) * ty, hi = c + (e - c) * ty;
        return lo + (hi - lo) * tz;
    }

    /**
     * Folds three lattice coordinates into the three inputs of DomainPalettes.hash. The salt
     * separates independent fields: 21 for thickness, 33 for seams and 5 for strata.
     */
    private static double h3(int x, int y, int z, int salt) {
        return DomainPalettes.hash(x * 73 + z * 19, y * 37 - z, salt);
    }

    /**
     * Drops lava cells that lie outside the shell, have nothing solid below,
     * or border an open non-lava side, over up to six passes, so the placed
     * lava has nowhere to flow.
     */
    static void sealFluid(DomainManager.Domain d, Set<BlockPos> cells) {
        // Mutates the given set in place, so callers pass sets they own.
        ServerLevel level = d.level;
        // Each pass collects leaks first and removes them only after the scan, so a removed cell
        // exposes its neighbours on the next pass. The loop ends early once a pass drops nothing,
        // and otherwise stops after six passes.
        for (int pass = 0; pass < 6; pass++) {
            List<BlockPos> leak = new ArrayList<>();
            for (BlockPos g : cells) {
                if (!d.insideShell(g) || !solid(level, g.below())) {
                    leak.add(g); // outside the shell or unsupported
                    continue;
                }
                // Only the four horizontal sides are tested; the block below is covered by the
                // support check above.
                for (Direction dir : Direction.Plane.HORIZONTAL) {
                    BlockPos n = g.relative(dir);
                    if (!cells.contains(n) && !solid(level, n)) { // open side
                        leak.add(g);
                        break;
                    }
                }
            }
            if (leak.isEmpty()) {
                return;
            }
            leak.forEach(cells::remove); // this pass's drains open the next ring
        }
    }

    /** A cell that lava can rest on (solid, non-fluid). */
    static boolean solid(ServerLevel level, BlockPos p) {
        // A cell counts when it holds no fluid and has a collision shape, so lava, water and air
        // all fail.
        BlockState s = level.getBlockState(p);
        return s.getFluidState().isEmpty() && !s.getCollisionShape(level, p).isEmpty();
    }

    /** Clears a replaceable, non-air block sitting on the cell. */
    static void clearAbove(DomainManager.Domain d, BlockPos g) {
        // Removes only blocks that are replaceable and not air, before lava or magma is scheduled
        // on the cell beneath.
        BlockState above = d.level.getBlockState(g.above());
        if (!above.isAir() && above.canBeReplaced()) {
            d.clear(g.above());
        }
    }

    /**
     * Distance in the horizontal plane, ignoring y.
     */
    private static double horiz(Vec3 a, Vec3 b) {
        double dx = a.x - b.x, dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    // --- phases -----------------------------------------------------------------

    private static void open(DomainManager.Domain d, LivingEntity owner) {
        // Runs once when the domain opens: embers, an upward shockwave across the full radius, and
        // a 45-tick shake for players inside.
        ServerLevel level = d.level;
        Fx.embers(level, d.center.add(0, 4, 0), 0xFFD04A, 40, d.radius * 0.8);
        Fx.shockwave(level, d.center.add(0, -0.3, 0), DisasterFlamesTechnique.UP, 0xFF7A14, d.radius, 20);
        for (ServerPlayer p : level.players()) {
            if (d.contains(p.position())) {
                Fx.shake(p, 45, 0.25f);
            }
        }
    }

    /**
     * Plays smoke and extinguish sounds at the center; owner may be null and is not used for any
     * of it.
     */
    private static void close(DomainManager.Domain d, @Nullable LivingEntity owner) {
        Fx.smoke(d.level, d.center.add(0, 1, 0), 0x2E2624, 30, d.radius * 0.5);
        Fx.sound(d.level, d.center, SoundEvents.FIRE_EXTINGUISH, 2, 0.6f);
        Fx.sound(d.level, d.center, SoundEvents.LAVA_EXTINGUISH, 2, 0.5f);
    }

    /** Sure hit: cracks, a magma pillar and a flame jet burst up under the target. */
    private static void moltenRock(DomainManager.Domain d, LivingEntity owner, LivingEntity victim, String key) {
        ServerLevel level = d.level;
        Vec3 feet = victim.position().add(0, 0.05, 0);
        Fx.cracks(level, DisasterFlamesTechnique.crackGlow(), feet, 1.6, 6);
        Fx.pillar(level, Fx.block(Blocks.MAGMA_BLOCK.defaultBlockState()), feet, 0.6, 2.5, 14);
        Fx.cone(level, DisasterFlamesTechnique.flameJet(0.7f, 1.8f, 14), feet, DisasterFlamesTechnique.UP, 0.12f, 10, 1.1f);
        // Fake magma blocks burst from just above the feet. Everything in this method is particles
        // and sound; it deals no damage.
        Fx.fakeBlocks(level, feet.add(0, 0.3, 0), Blocks.MAGMA_BLOCK.defaultBlockState(), 3, 0.2f, 0.5f, 30, true);
        Sfx.play(level, feet, DisasterFlamesTechnique.MAGMA_BURST, 1.2f);
    }

    /**
     * Runs on each active tick. t from activeAge drives every timed event below, with ambience
     * last.
     */
    private static void tick(DomainManager.Domain d, LivingEntity owner, List<LivingEntity> inside) {
        ServerLevel level = d.level;
        RandomSource r = level.getRandom();
        int t = d.activeAge();

        // Fire is cleared every tick, and fire resistance is reapplied every 40 ticks for 60
        // ticks, so the 20-tick overlap keeps it unbroken.
        if (owner.isOnFire()) {
            owner.clearFire();
        }
        if (t % 40 == 0) {
            owner.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 60, 0, false, false, true));
        }

        // --- while the wall rises: grinding from four points around it ------------
        if (t < 45 && t % 4 == 0) {
            // While t < 45, every 4 ticks, grinding plays from four points 90° apart at 0.8
            // radius, turning 0.05 rad per tick.
            for (int k = 0; k < 4; k++) {
                double a = Math.PI * 0.5 * k + t * 0.05;
                Sfx.play(level, d.center.add(Math.cos(a) * d.radius * 0.8, 2,
                        Math.sin(a) * d.radius * 0.8), GRIND, 1.4f, 0.8f + r.nextFloat() * 0.2f);
            }
            if (t % 8 == 0) {
                // The last argument climbs from 0.5 toward about 0.99 as t nears 45.
                Fx.sound(level, d.center, SoundEvents.LAVA_POP, 2.5f, 0.5f + t / 90f);
            }
        }

        // --- t=49: flash at the vent and the cone's first eruption ----------------
        if (t == 49) {
            Vec3 vent = d.center.add(0, d.radius - 3, 0);
            Fx.flash(level, vent, 0xFFE6A0, 9, 16);
            Sfx.play(level, d.center, DisasterFlamesTechnique.IRON_MOUNTAIN, 3);
            coneErupts(d, owner, inside);
        }

        // --- every 2 s: vanilla creatures without cursed energy catch fire --------
        if (t % 40 == 20) {
            // Every 40 ticks, at phase 20, creatures accepted by noCursedEnergy burn for 4
            // seconds. Other non-players only get an aura, and players are left alone.
            for (LivingEntity e : inside) {
                if (noCursedEnergy(e)) {
                    e.igniteForSeconds(4);
                } else if (!(e instanceof ServerPlayer)) {
                    Fx.aura(e, 0xFF7A14, 24, 0.9f); // other non-players only glow
                }
            }
        }

        // --- the seams: warn 40t, then crack open in spectacle --------------------
        int active = d.spec.duration;
        // Each scheduled closed seam warns at opensAt - WARN and opens at opensAt; the equality
        // checks make each fire once. A seam scheduled before tick 40 gets a negative warning tick
        // and opens without its warning.
        for (Fissure fis : fissures(d)) {
            if (fis.open || fis.opensAt < 0) {
                continue;
            }
            if (t == fis.opensAt - WARN) {
                warnSeam(d, fis);
            }
            if (t == fis.opensAt) {
                openSeam(d, fis);
            }
        }

        // --- t=0.70d: the lid closes over the vent --------------------------------
        if (t == (int) (LID_AT * active)) {
            lid(d, inside);
        }
        // lidded turns true on the lid tick and stays true from then on.
        boolean lidded = t >= LID_AT * active;

        // --- lava pockets: a warned eruption half a second later, away from everyone
        if (t % 24 == 0 && t > RISE_TICKS) {
            // Every 24 ticks after the rise, one random lava top may erupt. It is skipped when
            // anyone inside is within 5 blocks; otherwise it is warned and fires 10 ticks later,
            // but only if the owner is alive and the domain is still registered.
            List<Vec3> lava = lava(d);
            if (!lava.isEmpty()) {
                Vec3 base = lava.get(r.nextInt(lava.size()));
                if (clearOf(base, inside, 5)) {
                    DisasterFlamesTechnique.eruptionWarning(level, base, 2.2, 10, false);
                    Scheduler.later(10, () -> {
                        if (owner.isAlive() && DomainManager.byId(d.id) != null) {
                            DisasterFlamesTechnique.eruption(owner, level, base, 2.2, 0, false, ModDamage.DOMAIN);
                        }
                    });
                }
            }
        }

        // --- the cone: eruptions that rain lava bombs (more often after the lid) --
        if (t > 49 && t % (lidded ? 40 : 100) == 50 % (lidded ? 40 : 100)) {
            // The period is 100 before the lid and 40 after, with t matched against 50 mod the
            // period. Before the lid it fires at t = 50, 150, 250; after it at t ≡ 10 mod 40, such
            // as 290 and 330.
            coneErupts(d, owner, inside);
        }

        ambience(d, t, r, lidded);
    }

    /** Vanilla non-player creatures without a technique. */
    static boolean noCursedEnergy(LivingEntity e) {
        // Players never count, and entities whose registry key is outside the "minecraft"
        // namespace are excluded. A remaining entity qualifies when it has no SORCERER data or
        // that data reports no technique.
        if (e instanceof Player) {
            return false;
        }
        if (!"minecraft".equals(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getNamespace())) {
            return false; // only vanilla creatures burn
        }
        return !e.hasData(ModAttachments.SORCERER)
                || !e.getData(ModAttachments.SORCERER).hasTechnique();
    }

    /**
     * Marks both ends of the seam with 40-tick warning rings and a rumble at the middle cell, then
     * runs a WARN-tick repeating task that returns false once the domain is gone. It needs a
     * non-empty cell list, which build's six-cell minimum provides.
     */
    private static void warnSeam(DomainManager.Domain d, Fissure fis) {
        ServerLevel level = d.level;
        List<BlockPos> cells = fis.cells;
        Vec3 mid = Vec3.atCenterOf(cells.get(cells.size() / 2)).add(0, 0.6, 0);
        Sfx.play(level, mid, DisasterFlamesTechnique.RUMBLE, 2, 0.7f);
        Fx.one(level, DisasterFlamesTechnique.warnRing(0xFF3010, 2.2, 40),
                Vec3.atCenterOf(cells.get(0)).add(0, 0.55, 0), Vec3.ZERO);
        Fx.one(level, DisasterFlamesTechnique.warnRing(0xFF3010, 2.2, 40),
                Vec3.atCenterOf(cells.get(cells.size() - 1)).add(0, 0.55, 0), Vec3.ZERO);
        Scheduler.repeat(WARN, tick -> {
            if (DomainManager.byId(d.id) == null) {
                return false;
            }
            // Work happens only on every fourth tick, and i counts these beats.
            if (tick % 4 != 0) {
                return true;
            }
            int i = tick / 4;
            // glow on every third cell, smoke alternating between them each beat
            for (int k = 0; k < cells.size(); k += 3) {
                Vec3 c = Vec3.atCenterOf(cells.get(k)).add(0, 0.55, 0);
                Fx.one(level, DisasterFlamesTechnique.crackGlow(), c, Vec3.ZERO);
                // The parity of k / 3 + i flips each beat, so the marked cells take turns smoking.
                if ((k / 3 + i) % 2 == 0) {
                    Fx.one(level, DisasterFlamesTechnique.smoke(0.4f, 1.4f, 30), c, new Vec3(0, 0.16, 0));
                }
            }
            // Every third beat adds a rumble whose first number grows by 0.1 per beat.
            if (i % 3 == 0) {
                Sfx.play(level, mid, DisasterFlamesTechnique.RUMBLE, 1.2f + i * 0.1f, 0.8f);
            }
            return true;
        });
    }

    private static void openSeam(DomainManager.Domain d, Fissure fis) {
        ServerLevel level = d.level;
        // The seam is marked open first, so tick skips it even when some of its cells are
        // withheld.
        fis.open = true;
        // skip cells under anyone standing on the seam
        List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class,
                new AABB(d.center, d.center).inflate(d.radius), e -> e.isAlive() && !e.isSpectator());
        Set<BlockPos> cells = new HashSet<>();
        for (BlockPos g : fis.cells) {
            boolean underSomeone = false;
            for (LivingEntity e : near) {
                double dx = e.getX() - (g.getX() + 0.5), dz = e.getZ() - (g.getZ() + 0.5);
                // A cell is withheld when a living, non-spectator entity is within 1.5 blocks of
                // its center horizontally and its feet are within 3 blocks of the cell's top face.
                if (dx * dx + dz * dz < 1.5 * 1.5 && Math.abs(e.getY() - (g.getY() + 1)) < 3) {
                    underSomeone = true;
                }
            }
            if (!underSomeone) {
                cells.add(g);
            }
        }
        // sealFluid then drops any remaining cells that could flow.
        sealFluid(d, cells);
        BlockState lavaSrc = Blocks.LAVA.defaultBlockState();
        // lava(d) returns the list stored under LAVA, so tops added here join the pool used by
        // ambience and the pocket eruptions. If nothing is stored, a fresh list comes back and the
        // additions are not kept.
        List<Vec3> lava = lava(d);
        int i = 0;
        for (BlockPos g : fis.cells) {
            i++;
            if (!cells.contains(g)) {
                continue;
            }
            // i counts every traced cell, withheld ones included, so timing follows position along
            // the seam. With 10 cells, the first lands at tick 2 and the last at tick 20.
            int delay = i * 20 / Math.max(1, fis.cells.size()); // the seam peels open over ~1 s
            d.placeLater(delay, g, lavaSrc);
            Vec3 top = Vec3.atCenterOf(g).add(0, 0.5, 0);
            lava.add(top);
            // Every third traced cell gets a flame jet at its landing tick, and cells whose hash
            // is below 0.4 also pop.
            if (i % 3 == 0) {
                Scheduler.later(delay, () -> {
                    Fx.cone(level, DisasterFlamesTechnique.flameJet(0.6f, 1.6f, 18), top,
                            DisasterFlamesTechnique.UP, 0.15f, 5, 0.9f);
                    if (DomainPalettes.hash(g.getX(), g.getZ(), 2) < 0.4f) {
                        Fx.sound(level, top, SoundEvents.LAVA_POP, 1.4f, 0.7f); // a few pops per seam
                    }
                });
            }
        }
        // The burst sound plays at the middle cell of the full traced list.
        Sfx.play(level, Vec3.atCenterOf(fis.cells.get(fis.cells.size() / 2)), DisasterFlamesTechnique.MAGMA_BURST, 2);
    }

    /** Closes the vent with blackstone over 60 ticks, rim first and spiralling in,
     *  with three heavy beats, a shake and falling ash. */
    private static void lid(DomainManager.Domain d, List<LivingEntity> inside) {
        // Uses the vent positions that build stored. If there are none, nothing is placed, but the
        // sounds, shake and ash still play.
        ServerLevel level = d.level;
        List<BlockPos> vent = d.extra.get(VENT) instanceof List<?> l ? (List<BlockPos>) l : List.of();
        // A per-cell hash picks polished blackstone below 0.55, blackstone below 0.85, and
        // polished bricks above.
        Map<BlockPos, BlockState> lid = new LinkedHashMap<>();
        for (BlockPos p : vent) {
            float h = DomainPalettes.hash(p.getX(), p.getZ(), 9);
            lid.put(p, h < 0.55f ? Blocks.POLISHED_BLACKSTONE.defaultBlockState()
                    : h < 0.85f ? Blocks.BLACKSTONE.defaultBlockState()
                    : Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
        }
        // The order key is -(rho - 3a), where a is the azimuth as a fraction from 0 to 1. Cells
        // farther out get lower keys, and the azimuth term raises the key by up to 3 around the
        // circle, which twists the order into a spiral.
        d.placeStaged(lid, 0, 60, p1 -> {
            double dx = p1.getX() + 0.5 - d.center.x, dz = p1.getZ() + 0.5 - d.center.z;
            double rho = Math.sqrt(dx * dx + dz * dz);
            double a = (Math.atan2(dz, dx) + Math.PI) / (Math.PI * 2);
            return -(rho - a * 3); // rim → center, with a spiral twist
        });
        // tell clients the lid is closing
        d.syncParam(0, 1);
        Vec3 top = d.center.add(0, d.radius - 4, 0);
        Sfx.play(level, d.center, LID, 3); // three beats as the slab descends
        // Beats fall at 0, 30 and 58 ticks; the last comes just before the 60-tick placement ends.
        Scheduler.later(30, () -> Sfx.play(level, d.center, LID, 3, 0.8f));
        Scheduler.later(58, () -> {
            Sfx.play(level, d.center, LID, 3.5f, 0.6f);
            Fx.sound(level, d.center, SoundEvents.IRON_DOOR_CLOSE, 3, 0.4f); // the seal
        });
        // Only players inside the domain shake.
        for (ServerPlayer p : level.players()) {
            if (d.contains(p.position())) {
                Fx.shake(p, 60, 0.3f);
            }
        }
        Fx.spawn(level, ParticleTypes.WHITE_ASH, top, 120, d.radius * 0.25, 0.01);
        Fx.smoke(level, top, 0x2E2624, 30, 8);
    }

    /**
     * True when no listed entity is within dist; the check compares squared distances.
     */
    private static boolean clearOf(Vec3 at, List<LivingEntity> inside, double dist) {
        for (LivingEntity e : inside) {
            if (e.position().distanceToSqr(at) < dist * dist) {
                return false;
            }
        }
        return true;
    }

    /**
     * Plays the eruption one block above the stored lip and schedules up to three bombs, never
     * letting the flying count exceed four.
     */
    private static void coneErupts(DomainManager.Domain d, LivingEntity owner, List<LivingEntity> inside) {
        ServerLevel level = d.level;
        RandomSource r = level.getRandom();
        Vec3 throat = cone(d).add(0, 1, 0);
        Sfx.play(level, throat, DisasterFlamesTechnique.ERUPTION, 3, 0.7f);
        Fx.flash(level, throat, 0xFFC060, 4, 10);
        Fx.cone(level, DisasterFlamesTechnique.flameJet(0.9f, 2.4f, 26), throat,
                DisasterFlamesTechnique.UP, 0.12f, 30, 1.5f);
        Fx.cone(level, DisasterFlamesTechnique.lavaBomb(0.3f), throat, DisasterFlamesTechnique.UP, 0.5f, 24, 1.1f);
        Scheduler.later(4, () -> Fx.smoke(level, throat.add(0, 5, 0), 0x2E2624, 18, 3));
        // BOMBS counts bombs in flight across eruptions. It rises here when a bomb is scheduled
        // and falls in onExpire.
        int flying = d.extra.get(BOMBS) instanceof Integer n ? n : 0;
        for (int k = 0; k < 3 && flying < 4; k++) {
            double a = r.nextDouble() * Math.PI * 2;
            // Taking the square root of the random radius spreads landings evenly over the disc
            // out to 0.7 radius.
            double dist = Math.sqrt(r.nextDouble()) * d.radius * 0.7;
            Vec3 land = DisasterFlamesTechnique.ground(level, d.center.add(Math.cos(a) * dist, 0, Math.sin(a) * dist));
            // A landing spot must lie inside the domain and keep 4 blocks from everyone inside; a
            // rejected try still uses up one of the three slots.
            if (d.contains(land.add(0, 0.5, 0)) && clearOf(land, inside, 4)) {
                flying++;
                d.extra.put(BOMBS, flying);
                // Bombs launch 1, 5 and 9 ticks after the eruption, by slot k.
                Scheduler.later(1 + k * 4, () -> bomb(d, owner, throat, land));
            }
        }
    }

    /** A lava bomb lobbed from the cone to the landing spot, bursting in fire where it
     *  lands; the flying count resets if the owner or the domain is gone. */
    private static void bomb(DomainManager.Domain d, LivingEntity owner, Vec3 from, Vec3 land) {
        if (!owner.isAlive() || DomainManager.byId(d.id) == null) {
            d.extra.put(BOMBS, 0);
            return;
        }
        ServerLevel level = d.level;
        double g = 0.06;
        // launch velocity that reaches the landing spot after `ticks` steps under gravity g
        Vec3 delta = land.subtract(from);
        int ticks = 30;
        // The extra g·(ticks+1)/2 on the vertical speed offsets a total drop of
        // g·ticks·(ticks+1)/2 over the 30 steps. With g 0.06, that adds 0.93 blocks per tick.
        Vec3 v = new Vec3(delta.x / ticks, delta.y / ticks + g * (ticks + 1) / 2, delta.z / ticks);
        // The ground ring lasts two ticks longer than the planned flight.
        Fx.one(level, DisasterFlamesTechnique.warnRing(0xFF3010, 2.5, ticks + 2), land.add(0, 0.12, 0), Vec3.ZERO);
        // The projectile's lifetime is ticks + 30 = 60.
        TechniqueProjectile.spawn(owner, TechniqueProjectile.Visual.ORB, 0xFF4A10, 1.1f, from, v, ticks + 30,
                new TechniqueProjectile.Behavior() {
                    @Override
                    public void onTick(TechniqueProjectile p, ServerLevel lvl) {
                        Vec3 m = p.getDeltaMovement();
                        // onTick lowers the vertical speed by g each tick, the same g that the
                        // launch velocity above was solved with.
                        p.setDeltaMovement(m.x, m.y - g, m.z);
                        p.needsSync = true;
                        Fx.one(lvl, DisasterFlamesTechnique.flame(0.4f, 10), p.position(), m.scale(-0.1));
                        if (p.tickCount % 2 == 0) {
                            Fx.one(lvl, DisasterFlamesTechnique.smoke(0.3f, 1.1f, 28), p.position(), Vec3.ZERO);
                        }
                    }

                    @Override
                    public boolean onHitEntity(TechniqueProjectile p, ServerLevel lvl, LivingEntity target) {
                        return false; // the bomb bursts on the ground, not on heads mid-flight
                    }

                    @Override
                    public void onExpire(TechniqueProjectile p, ServerLevel lvl) {
                        // Lowers the flying count, treating a missing entry as one so the count
                        // settles at zero.
                        int n = d.extra.get(BOMBS) instanceof Integer i ? i : 1;
                        d.extra.put(BOMBS, Math.max(0, n - 1));
                        Vec3 at = p.position();
                        Fx.flash(lvl, at, 0xFFB050, 1.6f, 7);
                        Fx.shockwave(lvl, at.add(0, 0.1, 0), DisasterFlamesTechnique.UP, 0xFF7A14, 3, 10);
                        Fx.cone(lvl, DisasterFlamesTechnique.lavaBomb(0.1f), at, DisasterFlamesTechnique.UP, 0.7f, 10, 0.5f);
                        Fx.embers(lvl, at, 0xFFD04A, 10, 1.2);
                        Fx.glow(lvl, at, 0xFF3A0A, 2.0f, 26);
                        Sfx.play(lvl, at, DisasterFlamesTechnique.MAGMA_BURST, 1.2f);
                        Sfx.play(lvl, at, Sfx.IMPACT_SMALL, 1.0f, 0.7f);
                    }
                });
    }

    /** Per-tick ambient fx: lava, falls, floor vents, the cone plume, ash and embers. */
    private static void ambience(DomainManager.Domain d, int t, RandomSource r, boolean lidded) {
        ServerLevel level = d.level;
        List<Vec3> lava = lava(d);

        // (a) shimmer, pops and embers over a random lava cell
        if (!lava.isEmpty()) {
            // One random lava top per tick: shimmer on even ticks, a pop every 5 ticks, and embers
            // every 3 ticks once lidded instead of every 7.
            Vec3 at = lava.get(r.nextInt(lava.size()));
            if (t % 2 == 0) {
                Fx.one(level, DisasterFlamesTechnique.shimmer(0.8f), at.add(0, 0.2, 0), new Vec3(0, 0.04, 0));
            }
            if (t % 5 == 0) {
                DisasterFlamesTechnique.lavaPop(level, at);
            }
            if (t % (lidded ? 3 : 7) == 0) {
                Fx.embers(level, at, 0xFFD04A, 3, 0.6);
            }
        }

        // (b) dripping lava down one fall per tick, in turn
        List<List<Vec3>> falls = falls(d);
        if (!falls.isEmpty() && t > RISE_TICKS) {
            // Falls are visited one per tick in turn by t % falls.size(). Drips sit 0.6 blocks
            // toward the center so they show in front of the face, and once lidded each drip
            // spawns three particles instead of one.
            List<Vec3> strip = falls.get(t % falls.size());
            if (!strip.isEmpty()) {
                Vec3 at = strip.get(r.nextInt(strip.size()));
                Vec3 in = new Vec3(d.center.x - at.x, 0, d.center.z - at.z).normalize().scale(0.6);
                Fx.spawn(level, ParticleTypes.FALLING_LAVA, at.add(in), lidded ? 3 : 1, 0.3, 0);
                if (t % 9 == 0) {
                    Fx.spawn(level, ParticleTypes.LAVA, at.add(in), 1, 0.2, 0);
                }
            }
        }

        // (c) smoke and an ember from a random floor vent
        List<Vec3> spokes = spokes(d);
        // Every 8 ticks, smoke and an ember rise from one random floor vent.
        if (!spokes.isEmpty() && t % 8 == 0) {
            Vec3 v = spokes.get(r.nextInt(spokes.size()));
            Fx.one(level, DisasterFlamesTechnique.smoke(0.5f, 2.2f, 60), v.add(0, 0.2, 0), new Vec3(0, 0.12, 0));
            Fx.one(level, DisasterFlamesTechnique.ember(), v.add(0, 0.3, 0),
                    new Vec3(r.nextGaussian() * 0.03, 0.1, r.nextGaussian() * 0.03));
        }

        // cone summit: heavy volcanic plume + glow — the mountain's heartbeat
        Vec3 cone = cone(d);
        // cone() falls back to 8 blocks above the center when no lip is stored.
        if (t % 3 == 0) {
            Fx.one(level, DisasterFlamesTechnique.smoke(1.0f, 3.2f, 80),
                    cone.add(r.nextGaussian() * 0.6, 1.2, r.nextGaussian() * 0.6), new Vec3(0, 0.16, 0));
        }
        if (t % 5 == 0) {
            Fx.glow(level, cone.add(0, 0.6, 0), 0xFF3A0A, 2.5f, 7);
        }

        // ash falling from high up; embers drifting low
        if (t % 4 == 0) {
            double a = r.nextDouble() * Math.PI * 2;
            // Ash falls within 0.3 radius at 0.8 radius height, and embers spread over 0.8 radius.
            // Both use square-root radii for an even spread over the area.
            double dist = Math.sqrt(r.nextDouble()) * d.radius * 0.3;
            Vec3 high = d.center.add(Math.cos(a) * dist, d.radius * 0.8, Math.sin(a) * dist);
            Fx.spawn(level, ParticleTypes.WHITE_ASH, high, 6, 3, 0);
            double a2 = r.nextDouble() * Math.PI * 2;
            double d2 = Math.sqrt(r.nextDouble()) * d.radius * 0.8;
            Fx.one(level, DisasterFlamesTechnique.ember(),
                    d.center.add(Math.cos(a2) * d2, 1 + r.nextDouble() * 6, Math.sin(a2) * d2),
                    new Vec3(r.nextGaussian() * 0.02, 0.03, r.nextGaussian() * 0.02));
        }

        // A rumble and a lava ambience sound every 60 ticks.
        if (t % 60 == 0) {
            Sfx.play(level, d.center, DisasterFlamesTechnique.RUMBLE, 1.4f, 0.8f);
            Fx.sound(level, d.center, SoundEvents.LAVA_AMBIENT, 2.5f, 0.5f);
        }
    }

    // --- extra accessors --------------------------------------------------------

    private static Vec3 cone(DomainManager.Domain d) {
        // Each accessor returns a default when its key is missing or holds another type.
        return d.extra.get(CONE) instanceof Vec3 v ? v : d.center.add(0, 8, 0);
    }

    /**
     * Unlike the other accessors, lava() falls back to a mutable list, because openSeam appends to
     * whatever it returns.
     */
    private static List<Vec3> lava(DomainManager.Domain d) {
        return d.extra.get(LAVA) instanceof List<?> l ? (List<Vec3>) l : new ArrayList<>();
    }

    private static List<List<Vec3>> falls(DomainManager.Domain d) {
        return d.extra.get(FALLS) instanceof List<?> l ? (List<List<Vec3>>) l : List.of();
    }

    private static List<Vec3> spokes(DomainManager.Domain d) {
        return d.extra.get(SPOKES) instanceof List<?> l ? (List<Vec3>) l : List.of();
    }

    private static List<Fissure> fissures(DomainManager.Domain d) {
        return d.extra.get(FISSURES) instanceof List<?> l ? (List<Fissure>) l : List.of();
    }

    /** Debug stats: wall cells, open seams, closed seams, lava cells. */
    public static int[] debugStats(DomainManager.Domain d) {
        // Returns {WALLS count, open seams, closed seams, lava tops}. The closed count includes
        // seams that were never scheduled.
        int open = 0, closed = 0;
        for (Fissure f : fissures(d)) {
            if (f.open) {
                open++;
            } else {
                closed++;
            }
        }
        return new int[] {
                d.extra.get(WALLS) instanceof Integer n ? n : 0, open, closed, lava(d).size()
        };
    }

    /**
     * Debug: opens the next closed seam at once, skipping its warning.
     * Returns its cells, or an empty list once none is left closed.
     */
    public static List<BlockPos> debugOpenNext(DomainManager.Domain d) {
        // Opens the first closed seam in build order, scheduled or not. openSeam marks it open, so
        // tick later skips its warning and opening.
        for (Fissure f : fissures(d)) {
            if (!f.open) {
                openSeam(d, f);
                return f.cells;
            }
        }
        return List.of();
    }

    /** Debug: closes the lid now. */
    public static void debugLid(DomainManager.Domain d) {
        // Closes the lid at once, whatever the tick; tick still calls lid again when it reaches
        // its own LID_AT tick.
        lid(d, List.of());
    }

    /**
     * The vent positions stored by build, or an empty list before build has run.
     */
    public static List<BlockPos> debugVent(DomainManager.Domain d) {
        return d.extra.get(VENT) instanceof List<?> l ? (List<BlockPos>) l : List.of();
    }

    /** Whether pos lies inside a ready Iron Mountain domain. */
    static boolean inIronMountain(Level level, Vec3 pos) {
        // Only a server level can answer; a client level always gives false. The domain at pos
        // must carry this ID and report ready().
        if (level instanceof ServerLevel sl) {
            DomainManager.Domain d = DomainManager.at(sl, pos);
            return d != null && ID.equals(d.spec.id) && d.ready();
        }
        return false;
    }

    /**
     * Water buckets boil away inside a ready Iron Mountain: the use is
     * cancelled, steam and a hiss play, and outside creative the bucket
     * comes back empty.
     */
    @EventBusSubscriber(modid = "jjk")
    public static final class Events {
        @SubscribeEvent
        public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
            // Tests the block on the clicked face, where the water would go, or the block above
            // when no face is given.
            boil(event.getEntity(), event.getItemStack(), event.getPos().relative(event.getFace() == null
                    ? Direction.UP : event.getFace()), event.getHand(), event);
        }

        @SubscribeEvent
        public static void onUseItem(PlayerInteractEvent.RightClickItem event) {
            // For a plain item use, tests the player's own block position.
            boil(event.getEntity(), event.getItemStack(), event.getEntity().blockPosition(), event.getHand(), event);
        }

        private static void boil(Player p, ItemStack stack, BlockPos at, InteractionHand hand,
                ICancellableEvent event) {
            // Both events end up here. On a client level inIronMountain is false, so only the
            // server-side event is cancelled.
            if (!stack.is(Items.WATER_BUCKET) || !inIronMountain(p.level(), Vec3.atCenterOf(at))) {
                return;
            }
            // Cancelled before any effects, so the water is never placed.
            event.setCanceled(true);
            if (!(p.level() instanceof ServerLevel level)) {
                return;
            }
            Vec3 c = Vec3.atCenterOf(at);
            level.levelEvent(1501, at, 0); // lava fizz
            Fx.spawn(level, ParticleTypes.CLOUD, c, 12, 0.4, 0.04);
            Fx.sound(level, c, SoundEvents.FIRE_EXTINGUISH, 1.0f, 0.8f);
            // Players in creative keep their water bucket.
            if (!p.getAbilities().instabuild) {
                p.setItemInHand(hand, new ItemStack(Items.BUCKET)); // the water boiled off
            }
        }

        private Events() {}
    }

    private IronMountainDomain() {}
}
