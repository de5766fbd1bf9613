package com.melberel.jjk.technique.shrine;

import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.domain.DomainPalettes;
import com.melberel.jjk.domain.DomainSpec;
import com.melberel.jjk.domain.prop.DomainProp;
import com.melberel.jjk.domain.prop.PropKind;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.util.Scheduler;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The Malevolent Shrine domain: a cracked blackstone floor, a blood pool with the shrine prop rising out of it,
 * and bones and skulls scattered across the ground.
 */
final class MalevolentShrine {

    private MalevolentShrine() {}

    /* Palette: blackstone, bone and blood red */

    static final DomainSpec.Palette FLOOR = (dx, dz, dist, top, r) -> {
        if (!top) return Blocks.BASALT.defaultBlockState();
        double blood = DomainPalettes.noise(dx, dz, 9.0, 11);
        if (blood > 0.86) return Blocks.NETHER_WART_BLOCK.defaultBlockState(); // dried blood
        if (blood > 0.72) return Blocks.RED_NETHER_BRICKS.defaultBlockState();
        if (DomainPalettes.hash(dx, dz, 5) < 0.006f) return Blocks.BONE_BLOCK.defaultBlockState();
        double stone = DomainPalettes.noise(dx, dz, 6.0, 4);
        if (stone > 0.62) return Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        if (stone > 0.55) return Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        return Blocks.BLACKSTONE.defaultBlockState();
    };

    static final int SKY_TOP = 0x140003;
    static final int SKY_HORIZON = 0x6E0C16;

    // extra keys
    private static final String SHRINE = "shrine";
    private static final String SHRINE_POS = "shrine_pos";
    private static final String FACING = "facing";

    /** The pool's base radius; the shore wanders around it, see poolEdge(angle, phases). */
    static final double POOL_RADIUS = 20.0;
    /** Ticks the shrine takes to rise into place. */
    private static final int RISE_TICKS = 40;
    /** Radius around the shrine that must be level, and around which its bone field lies. */
    private static final double FOOTPRINT = 13.0;

    private static final BlockState BONE = Blocks.BONE_BLOCK.defaultBlockState();
    private static final BlockState POOL_FLOOR = Blocks.NETHER_WART_BLOCK.defaultBlockState();
    private static final BlockState POOL_RIM = Blocks.RED_NETHER_BRICKS.defaultBlockState();
    private static final BlockState FILL = Blocks.BLACKSTONE.defaultBlockState();

    /* Interior */

    /**
     * Cracks radiating from part way out toward the edge in wandering lines. Some lines open into crevices,
     * and now and then a splinter of stone juts up along a line.
     */
    private static void cracks(DomainManager.Domain d) {
        RandomSource r = d.random();
        BlockState[] crack = {
                Blocks.CRACKED_DEEPSLATE_BRICKS.defaultBlockState(),
                Blocks.COBBLED_DEEPSLATE.defaultBlockState(),
                Blocks.GRAVEL.defaultBlockState(),
                Blocks.COARSE_DIRT.defaultBlockState(),
                Blocks.BLACKSTONE.defaultBlockState()};
        BlockState[] splinter = {
                Blocks.POLISHED_BLACKSTONE.defaultBlockState(),
                Blocks.DEEPSLATE.defaultBlockState(),
                Blocks.BASALT.defaultBlockState(),
                Blocks.TUFF.defaultBlockState()};
        // Line count grows with radius, from 18 up to a cap of 48; a radius of 80 gives 38 lines.
        int lines = (int) Math.min(48.0, 18.0 + d.radius * 0.25);
        double r1 = d.radius * 0.45;

        for (int i = 0; i < lines; i++) {
            // Lines are spaced evenly around the circle, with a small Gaussian jitter so the
            // spokes don't look regular.
            double a = 2.0 * Math.PI * i / lines + r.nextGaussian() * 0.08;
            double start = r1 + r.nextDouble() * d.radius * 0.10;
            double end = d.radius * (0.85 + r.nextDouble() * 0.13);
            double wander = 0.0;
            boolean crevice = r.nextInt(3) == 0; // some lines open into crevices

            for (double dist = start; dist < end; dist += 0.8) {
                wander += r.nextGaussian() * 0.06;
                // The wander is divided by dist/20 (never less than 1), so far out the same drift
                // turns the angle less and the lateral offset stays about the same.
                double aa = a + wander * 0.5 / Math.max(1.0, dist / 20.0);
                double x = d.center.x + Math.cos(aa) * dist;
                double z = d.center.z + Math.sin(aa) * dist;
                BlockPos g = d.groundStrict(x, z);
                if (g == null) continue;
                d.place(g, crack[r.nextInt(crack.length)]);
                // crevice lines dig out most of their blocks, one deeper
                if (crevice && r.nextInt(3) != 0) {
                    d.place(g, Blocks.AIR.defaultBlockState());
                    d.place(g.below(), crack[r.nextInt(crack.length)]);
                }
                // occasional splinter of stone jutting up and leaning along the line
                if (r.nextInt(14) == 0) {
                    BlockState st = splinter[r.nextInt(splinter.length)];
                    int dx = (int) Math.round(Math.cos(aa));
                    int dz = (int) Math.round(Math.sin(aa));
                    int h = 2 + r.nextInt(3);
                    for (int k = 0; k < h; k++) {
                        // The offset grows by one block every two levels (k/2), so the splinter
                        // leans outward along the line's direction.
                        BlockPos p = g.above(k + 1).offset(dx * (k / 2), 0, dz * (k / 2));
                        d.place(p, st);
                        if (k > 0 && k % 2 == 0) d.place(p.below(), st); // fill the step where it leans
                    }
                }
            }
        }
    }

    static void interior(DomainManager.Domain d, LivingEntity owner) {
        if (d.ungrounded) return;
        cracks(d);

        // The shrine faces along the owner's horizontal look
        Vec3 f = owner.getLookAngle().horizontal();
        // When looking straight up or down the horizontal look is near zero, and normalizing it
        // would give no usable direction, so +Z is used instead.
        f = f.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : f.normalize();
        d.extra.put(FACING, f);
        RandomSource r = d.random();

        // Level ground behind the centre for the shrine, trying spots turned to either side if that fails
        double back = Math.max(18.0, d.radius * 0.26);
        BlockPos stage = stage(d, d.center.subtract(f.scale(back)));
        for (int k = 1; stage == null && k <= 8; k++) {
            // Fallback tries alternate sides of the backward direction in 45° steps: k=1 is -45°,
            // k=2 +45°, k=3 -90°, up to ±180° at k=7 and 8.
            double a = Math.atan2(-f.z, -f.x) + (k % 2 == 0 ? 1 : -1) * Math.PI * ((k + 1) / 2) / 4.0;
            stage = stage(d, d.center.add(Math.cos(a) * back, 0.0, Math.sin(a) * back));
        }
        if (stage != null) {
            int base = stage.getY();
            pool(d, stage, base, r);
            // The shrine sits one block below the stage, level with the pool rim at base - 1.
            Vec3 shrinePos = new Vec3(stage.getX() + 0.5, base - 1, stage.getZ() + 0.5); // sunk one block
            d.extra.put(SHRINE_POS, shrinePos);
            // The shrine prop starts below ground and glides up into place
            DomainProp shrine = d.propFacingCenter(PropKind.SHRINE,
                    shrinePos.subtract(0, RISE_TICKS, 0), 3.2f);
            shrine.glideTo(shrinePos, RISE_TICKS);
            d.extra.put(SHRINE, shrine);
            // Bones and skulls around the shrine, on ground near its level
            BlockState wither = Blocks.WITHER_SKELETON_SKULL.defaultBlockState();
            for (int i = 0; i < 46; i++) {
                double angle = r.nextDouble() * Math.PI * 2;
                // Bones land from 0.85 to 1.35 of FOOTPRINT, about 11 to 17.5 blocks, mostly
                // outside the pool floor.
                double dist = FOOTPRINT * (0.85 + r.nextDouble() * 0.5);
                BlockPos s0 = d.surfaceStrict(shrinePos.x + Math.cos(angle) * dist, shrinePos.z + Math.sin(angle) * dist);
                // Spots more than three blocks above or below the shrine's base are skipped, so
                // bones don't end up on cliffs.
                if (s0 == null || Math.abs(s0.getY() - base) > 3) continue;
                if (r.nextInt(3) == 0) d.place(s0, BONE);
                // Where the spot is still air, sometimes set the skull a block higher
                BlockPos top = (d.level.getBlockState(s0).isAir() && r.nextInt(3) == 0) ? s0.above() : s0;
                // A quarter are wither skulls at random rotation; the rest face the centre
                d.place(top, r.nextInt(4) == 0
                        ? wither.setValue(SkullBlock.ROTATION, r.nextInt(16))
                        : skull(d, top));
            }
            // Eight bone posts topped with skulls in a ring around the shrine, at random heights
            for (int i = 0; i < 8; i++) {
                // Posts are offset by 22.5° from the axes and stand 25 blocks out, just past the
                // inPool cut of 26 squared, so not on the pool shore.
                double angle = (Math.PI * 2 * i / 8) + Math.PI / 8;
                BlockPos ps = d.surfaceStrict(shrinePos.x + Math.cos(angle) * 25.0, shrinePos.z + Math.sin(angle) * 25.0);
                if (ps == null) continue;
                int h = 2 + r.nextInt(3); // 2 to 4
                d.pillar(ps, h, BONE);
                d.place(ps.above(h), skull(d, ps));
            }
        }

        // Bone and skull scatter across the rest of the domain in an annulus, kept out of the pool
        int n = (int) (d.radius * 0.9);
        double max = d.radius - 4.0;
        double min = 10.0;
        for (int i = 0; i < n; i++) {
            double angle = r.nextDouble() * Math.PI * 2;
            // The square root of a uniform draw over min² to max² spreads points evenly by area
            // over the annulus, not bunched near the inner edge.
            double dist = Math.sqrt(min * min + r.nextDouble() * (max * max - min * min));
            BlockPos s = d.surfaceStrict(d.center.x + Math.cos(angle) * dist, d.center.z + Math.sin(angle) * dist);
            if (s == null || inPool(d, s)) continue;
            if (r.nextFloat() < 0.45f) {
                d.place(s, skull(d, s));
            } else {
                d.place(s, BONE);
                if (r.nextBoolean()) d.place(s.above(), r.nextFloat() < 0.5f ? skull(d, s) : BONE);
            }
        }
    }

    /**
     * A surface spot near {@code want}, far enough inside the domain to leave room for the pool, whose ground
     * at {@code FOOTPRINT} around it is level enough for the shrine; null if none is found.
     */
    @Nullable
    static BlockPos stage(DomainManager.Domain d, Vec3 want) {
        for (int ring = 0; ring <= 6; ring++) {
            // Sample rings step out four blocks at a time, up to 24 blocks from want, taking more
            // samples on wider rings (10 on ring 1, 20 on ring 6).
            int samples = ring == 0 ? 1 : 8 + ring * 2;
            for (int k = 0; k < samples; k++) {
                double a = Math.PI * 2 * k / samples;
                double x = want.x + Math.cos(a) * ring * 4.0;
                double z = want.z + Math.sin(a) * ring * 4.0;
                double dx = x - d.center.x, dz = z - d.center.z;
                // The stage has to sit at least 26 blocks inside the domain edge: 20 for the pool
                // radius and 6 of margin.
                if (dx * dx + dz * dz > (d.radius - 20 - 6) * (d.radius - 20 - 6)) continue; // pool plus margin
                BlockPos s = d.surfaceStrict(x, z);
                if (s == null) continue;
                int lo = s.getY(), hi = s.getY();
                boolean ok = true;
                for (int j = 0; j < 12 && ok; j++) {
                    double b = Math.PI * 2 * j / 12.0;
                    BlockPos t = d.surfaceStrict(x + Math.cos(b) * FOOTPRINT, z + Math.sin(b) * FOOTPRINT);
                    if (t == null) { ok = false; break; }
                    lo = Math.min(lo, t.getY());
                    hi = Math.max(hi, t.getY());
                }
                // The ground twelve points around the footprint may differ by at most six blocks
                // in height; an unreadable point rejects the spot.
                if (ok && hi - lo <= 6) return s;
            }
        }
        return null;
    }

    /**
     * The pool's shore radius at angle {@code a}: two waves of 3 and 5 cycles, 2.5 and 1.5 blocks deep, about
     * {@code POOL_RADIUS}.
     */
    static double poolEdge(double a, double ph1, double ph2) {
        // The shore lies between POOL_RADIUS - 4 and + 4, so 16 to 24 blocks; pool() reaches out
        // to 24.1 to cover the widest rim.
        return POOL_RADIUS + 2.5 * Math.sin(3 * a + ph1) + 1.5 * Math.sin(5 * a + ph2);
    }

    /** Whether a surface block lies within the pool's area around the shrine. */
    private static boolean inPool(DomainManager.Domain d, BlockPos p) {
        if (!(d.extra.get(SHRINE_POS) instanceof Vec3 c)) return false;
        double dx = p.getX() + 0.5 - c.x, dz = p.getZ() + 0.5 - c.z;
        // 676 is 26 squared, the widest shore plus two blocks, so scatter keeps clear of the rim.
        return dx * dx + dz * dz < 676.0;
    }

    /**
     * Digs a pool around {@code centre}. Ground within reach of {@code base} is filled or cut so the floor sits
     * at {@code base - 2} and the rim at {@code base - 1}, with air above; the shore follows poolEdge.
     */
    private static void pool(DomainManager.Domain d, BlockPos centre, int base, RandomSource r) {
        double ph1 = r.nextDouble() * Math.PI * 2, ph2 = r.nextDouble() * Math.PI * 2;
        // Scan half-width is the widest shore plus the 1.6 rim band: 20 + 2.5 + 1.6 rounds up to
        // 25.
        int R = (int) Math.ceil(POOL_RADIUS + 2.5 + 1.6);
        BlockState air = Blocks.AIR.defaultBlockState();
        for (int x = -R; x <= R; x++) {
            for (int z = -R; z <= R; z++) {
                double dist = Math.sqrt(x * x + z * z);
                double edge = poolEdge(Math.atan2(z, x), ph1, ph2);
                if (dist > edge + 1.6) continue; // beyond the rim
                boolean rim = dist > edge;
                BlockPos g = d.groundStrict(centre.getX() + x + 0.5, centre.getZ() + z + 0.5);
                if (g == null) continue;
                int gy = g.getY();
                int cx = centre.getX() + x, cz = centre.getZ() + z;
                // Columns more than 9 blocks below or 4 above the base are left as they are, so
                // the shore breaks off on steep ground instead of building tall walls.
                if (gy < base - 9 || gy > base + 4) continue; // ground too far from the pool's level
                int top = rim ? base - 1 : base - 2;
                // Raises low ground with blackstone up to the surface block; ground already higher
                // is left for the air pass above.
                for (int y = gy + 1; y < top; y++) d.place(new BlockPos(cx, y, cz), FILL);
                d.place(new BlockPos(cx, top, cz), rim ? POOL_RIM : POOL_FLOOR);
                // Clears up to the old ground or to base - 1, whichever is higher, so cut ground
                // leaves no overhang above the pool.
                for (int y = top + 1; y <= Math.max(gy, base - 1); y++) d.place(new BlockPos(cx, y, cz), air);
            }
        }
        // The pool's position, level, radius and shore phases for the client
        d.syncParam(0, centre.getX() + 0.5f);
        // The client surface sits 0.18 below base, just under the rim top at base - 1 + 1.
        d.syncParam(1, base - 0.18f);
        d.syncParam(2, centre.getZ() + 0.5f);
        d.syncParam(3, (float) POOL_RADIUS);
        d.syncParam(4, (float) ph1);
        d.syncParam(5, (float) ph2);
    }

    /** A skull at {@code at} rotated to face the domain centre. */
    private static BlockState skull(DomainManager.Domain d, BlockPos at) {
        double dx = d.center.x - (at.getX() + 0.5), dz = d.center.z - (at.getZ() + 0.5);
        // Skull rotation 0 faces +Z while atan2 measures from +X, hence the -90°; each of the 16
        // rotation steps is 22.5°.
        double yaw = Math.toDegrees(Math.atan2(dz, dx)) - 90.0;
        // floorMod keeps negative yaw in 0 to 15.
        int rot = Math.floorMod((int) Math.round(yaw / 22.5), 16);
        return Blocks.SKELETON_SKULL.defaultBlockState().setValue(SkullBlock.ROTATION, rot);
    }

    /* Shrine prop */

    /** The live shrine prop, or null if none was placed or it has been removed. */
    @Nullable private static DomainProp shrine(DomainManager.Domain d) {
        return d.extra.get(SHRINE) instanceof DomainProp p && !p.isRemoved() ? p : null;
    }

    /** Where the shrine stands; the domain centre if none was placed. */
    private static Vec3 shrinePos(DomainManager.Domain d) {
        return d.extra.get(SHRINE_POS) instanceof Vec3 v ? v : d.center;
    }

    private static boolean hasShrine(DomainManager.Domain d) {
        return d.extra.get(SHRINE_POS) instanceof Vec3;
    }

    /** The direction the shrine faces, as a horizontal unit vector; +Z if none was recorded. */
    private static Vec3 facing(DomainManager.Domain d) {
        return d.extra.get(FACING) instanceof Vec3 v ? v : new Vec3(0, 0, 1);
    }

    /** The shrine's maw: four blocks out along its facing and 4.5 blocks up. */
    private static Vec3 maw(DomainManager.Domain d) {
        return shrinePos(d).add(facing(d).scale(4)).add(0, 4.5, 0);
    }

    /* Charge, surge, open, tick, close */

    /** Charge-up effects around the owner, ending in a closing ring just before the domain opens. */
    static void charge(DomainManager.Domain d, LivingEntity owner, int tick) {
        ServerLevel level = d.level;
        RandomSource r = level.getRandom();
        int total = d.spec.chargeTicks;
        Vec3 feet = owner.position().add(0, 0.06, 0);
        if (tick == 0) {
            Fx.glyphs(level, feet, 0xD4182B, 2.4, 12, total + 6);
            Fx.aura(owner, 0xD4182B, total + 20, 1.6f);
        }
        if (tick % 3 == 0) {
            Fx.gather(level, owner.position().add(0, owner.getBbHeight() * 0.62, 0), 0xD4182B, 3.0, 6, 8);
        }
        if (tick % 3 == 1) { // small incisions around the owner
            Vec3 p = ShrineTechnique.mid(owner).add(r.nextGaussian() * 2.2, r.nextGaussian() * 1.2, r.nextGaussian() * 2.2);
            ShrineTechnique.incision(level, p, ShrineTechnique.randomAxis(r), 0.6 + r.nextDouble() * 1.2, 4, false);
        }
        // Fires six ticks before charge ends, matching the six-tick life of the ring.
        if (tick == total - 6) {
            Sfx.play(level, d.center, ShrineTechnique.SHRINE_TOLL, 3.0f, 0.8f);
            Fx.one(level, Fx.particle(FxKind.RING).color(0xD4182B).to(0x0A0002).size(7.5f, 0.3f)
                    .life(6).flat(Fx.UP).easeIn().build(), feet, Vec3.ZERO);
        }
    }

    /** Dark shockwave rings on the ground within a radius that grows with the expansion tick. */
    static void surge(DomainManager.Domain d, LivingEntity owner, int t) {
        if (d.ungrounded || t % 2 != 0) return;
        ServerLevel level = d.level;
        RandomSource r = d.random();
        // The radius grows 0.35 per tick, so at tick 40 the ring reaches 15.5 blocks.
        double rad = 1.5 + t * 0.35;
        for (int i = 0; i < 6; i++) {
            // The root of the uniform draw spreads points evenly by area over the disc.
            double a = r.nextDouble() * Math.PI * 2, dist = rad * Math.sqrt(r.nextDouble());
            BlockPos s = d.surfaceStrict(d.center.x + Math.cos(a) * dist, d.center.z + Math.sin(a) * dist);
            if (s == null) continue;
            Vec3 p = Vec3.atBottomCenterOf(s).add(r.nextGaussian() * 0.3, 0.05, r.nextGaussian() * 0.3);
            Fx.one(level, Fx.particle(FxKind.SHOCKWAVE).color(0x6A0610).to(0x0A0002).size(0.2f, 0.9f + r.nextFloat())
                    .life(26).flat(Fx.UP).easeOut().dark().build(), p, Vec3.ZERO);
        }
    }

    /**
     * Opening: the open sound and paced incisions across the domain, then blood and shockwave bursts at the
     * shrine while it rises.
     */
    static void open(DomainManager.Domain d, LivingEntity owner) {
        ServerLevel level = d.level;
        Sfx.play(level, d.center, ShrineTechnique.SHRINE_OPEN, 3.5f);

        RandomSource r = d.random();
        for (int i = 0; i < 18; i++) { // 18 incisions, paced
            // Two incisions per tick, starting one tick after opening, so all 18 land within ticks
            // 1 to 9.
            int delay = 1 + i / 2;
            Scheduler.later(delay, () -> {
                double a = r.nextDouble() * Math.PI * 2;
                double dist = 4 + r.nextDouble() * d.radius * 0.6;
                Vec3 p = d.center.add(Math.cos(a) * dist, 1 + r.nextDouble() * 10, Math.sin(a) * dist);
                ShrineTechnique.incision(level, p, ShrineTechnique.randomAxis(r), 1.5 + r.nextDouble() * 3.0, 8, true);
            });
        }
        // Four bursts of blood, shockwave and smoke at the shrine as it rises
        if (!hasShrine(d)) return;
        Vec3 sp = shrinePos(d);
        for (int k = 0; k < 4; k++) {
            // Copied into an effectively final local so the lambda can capture it; each burst's
            // smoke rises two blocks higher.
            int n = k;
            // Bursts at ticks 4, 12, 20 and 28 fall inside the 40-tick rise.
            Scheduler.later(4 + k * 8, () -> {
                Fx.burst(level, Fx.blood(2.2f), sp.add(0, 0.5, 0), 30, 0.6f);
                Fx.one(level, Fx.particle(FxKind.SHOCKWAVE).color(0x6A0610).to(0x0A0002).size(1.0f, 20f)
                        .life(20).flat(Fx.UP).easeOut().dark().build(), sp.add(0, 0.06, 0), Vec3.ZERO);
                Fx.smoke(level, sp.add(0, 1 + n * 2, 0), 0x2A0A0C, 5, 6.0);
                Fx.shakeNear(level, sp, d.radius, 8);
                Sfx.play(level, sp, Sfx.IMPACT_MEDIUM, 1.6f, 0.6f);
            });
        }
    }

    static void tick(DomainManager.Domain d, LivingEntity owner, List<LivingEntity> inside) {
        ServerLevel level = d.level;
        int act = d.activeAge();
        Vec3 sp = shrinePos(d);

        // The shrine's maw beat: on activation and again 160 ticks in
        if ((act == 0 || act == 160) && hasShrine(d)) {
            DomainProp shrine = shrine(d);
            if (shrine != null) shrine.special();
            Vec3 maw = maw(d);
            Sfx.play(level, maw, ShrineTechnique.SHRINE_MAW, 3.0f);
            Fx.glow(level, maw, 0xD4182B, 5f, 30);
        }
        // Toll and shake every 40 ticks
        if (d.every(40)) {
            Sfx.play(level, sp.add(0, 6, 0), ShrineTechnique.SHRINE_TOLL, 2.5f);
            Fx.shakeNear(level, d.center, d.radius, 6);
        }

        ShrineStorm.tick(d, owner, inside);
    }

    /** If the owner is still alive in the domain's level, a closing burst at the centre. */
    static void close(DomainManager.Domain d, @Nullable LivingEntity owner) {
        // No closing burst when the owner is missing, dead or in another level.
        if (owner == null || !owner.isAlive() || owner.level() != d.level) return;
        Vec3 at = d.center.add(0, 1, 0);
        Sfx.play(d.level, at, ShrineTechnique.FUGA_OPEN, 2.5f);
        Fx.gather(d.level, at, 0xFF8A3A, 6.0, 30, 10);
        Scheduler.later(10, () -> {
            Fx.flash(d.level, at, 0xFFE8C0, 4.0f, 8);
            Fx.embers(d.level, at, 0xFF8A3A, 30, 3.0);
        });
    }
}
