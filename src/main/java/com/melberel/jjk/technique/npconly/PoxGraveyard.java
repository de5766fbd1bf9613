/*
 * Defines the Graveyard of the Pox domain: spec() wires the opening effect, interior builder,
 * per-tick logic and close hook into a DomainSpec builder that it returns unbuilt. interior()
 * snaps the direction toward the target to a cardinal index and stores it in param 0, which axis()
 * reads back, so every placement helper works in a frame of forward a and sideways b. The terrain
 * is collected into one map and handed to placeStaged, and the gravestone and boulder props are
 * animated by scheduled tasks. tick() starts at most one PoxBurial per domain on a fixed schedule,
 * and close() releases the burials still tied to the domain.
 */
package com.melberel.jjk.technique.npconly;

import com.melberel.jjk.JJK;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.domain.DomainOpening;
import com.melberel.jjk.domain.DomainPalettes;
import com.melberel.jjk.domain.DomainSpec;
import com.melberel.jjk.domain.DomainStyle;
import com.melberel.jjk.domain.Metronome;
import com.melberel.jjk.domain.ShellLook;
import com.melberel.jjk.domain.opening.BurstStyle;
import com.melberel.jjk.domain.opening.OpeningScript;
import com.melberel.jjk.domain.prop.DomainProp;
import com.melberel.jjk.domain.prop.PropKind;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.util.Scheduler;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The Graveyard of the Pox (<i>疱瘡神</i>): builds a graveyard interior facing the target, and
 * at a fixed interval starts a burial on the heaviest-weighted entity inside.
 */
public final class PoxGraveyard {

    /**
     * Domain radius, also used to place the pine ring and cap tree heights.
     */
    public static final int RADIUS = 40;
    /**
     * Pale dust colour shared by the opening spiral and the per-tick mist.
     */
    static final int MIST = 0xB8C8E0;
    /** Ticks before the first burial, then ticks between burials. */
    public static final int FIRST = 40;
    /**
     * With FIRST = 40, burials are attempted at active ages 40, 220, 400, and so on.
     */
    public static final int EVERY = 180;

    /** Hand-sign cue: a tolling bell over a warden growl. */
    static final Sfx.Cue SIGN = Sfx.cue("pox_sign",
            Sfx.layer(SoundEvents.BELL_BLOCK, 1.6f, 0.5f),
            Sfx.layer(SoundEvents.BELL_BLOCK, 1.5f, 0.45f, 20),
            Sfx.layer(SoundEvents.BELL_BLOCK, 1.4f, 0.4f, 40),
            Sfx.layer(SoundEvents.WARDEN_AMBIENT, 0.6f, 0.5f, 6));
    static final Sfx.Cue TELL = Sfx.cue("pox_tell", Sfx.layer(SoundEvents.ELYTRA_FLYING, 0.3f, 0.5f));
    /** Earth breaking: the graves surfacing. */
    static final Sfx.Cue BURST = Sfx.cue("pox_burst",
            Sfx.layer(SoundEvents.GRAVEL_BREAK, 1.6f, 0.5f),
            Sfx.layer(SoundEvents.ROOTED_DIRT_BREAK, 1.4f, 0.6f, 4),
            Sfx.layer(SoundEvents.GRAVEL_BREAK, 1.2f, 0.6f, 9),
            Sfx.layer(SoundEvents.BAMBOO_WOOD_PLACE, 1.0f, 0.5f, 16),
            Sfx.layer(SoundEvents.BELL_BLOCK, 1.4f, 0.35f, 26));

    // ------------------------------------------------------------------ spec

    public static DomainSpec.Builder spec() {
        // Returns the builder rather than a built spec; rot serves as both the sign and the surge
        // hook.
        return DomainSpec.builder("graveyard", "Graveyard of the Pox").subtitle("疱瘡神")
                .style(DomainStyle.ABYSS).color(0x8A8A7A)
                .radius(RADIUS).seconds(18.0f).cost(0.6f).damageBonus(1.3f).burnoutSeconds(3.0f)
                .outside(0x5C6670).sky(0x070C18, 0x23324C).fog(0x1E2B42, 120.0f)
                .look(ShellLook.FLAT, ShellLook.NIGHT)
                .floor(DomainPalettes.patches(Blocks.PODZOL.defaultBlockState(),
                        Blocks.COARSE_DIRT.defaultBlockState(), 0.55, 7.0,
                        Blocks.MOSS_BLOCK.defaultBlockState(), 0.04f,
                        Blocks.DIRT.defaultBlockState()))
                .light(8)
                .metronome(Metronome.MOKUGYO).timing(40, 44, 24).anim("hand_sign")
                .opening(OpeningScript.builder()
                        .burst(BurstStyle.RISE).signCue(SIGN).tell(TELL, 0.3f).burstCue(BURST)
                        .sharedGather(false)
                        .onSign(PoxGraveyard::rot).onSurge(PoxGraveyard::rot)
                        .build())
                // Nothing is sure-hit.
                .sureHitFilter((d, owner, victim) -> false)
                .interior(PoxGraveyard::interior).onTick(PoxGraveyard::tick)
                .onClose(PoxGraveyard::close);
    }

    /** Opening effect: cracks spreading from the caster and mist spiralling in. */
    static void rot(DomainManager.Domain d, LivingEntity o, int t) {
        // Cracks come every fourth tick, and their reach grows as 1 + t/8 up to 8: t = 0 gives 1,
        // and t = 56 or later gives 8.
        if (t % 4 == 0) {
            Fx.cracks(d.level, Fx.dust(0x3A3228, 1.3f),
                    o.position().add(0, 0.05, 0), Math.min(8.0, 1.0 + t / 8.0), 6);
        }
        // Mist circling in toward the caster.
        double a = t * 0.4;
        // The start point sweeps a 7-block circle at 0.4 rad per tick, so it makes a full turn
        // about every 16 ticks.
        Vec3 from = o.position().add(Math.cos(a) * 7.0, 0.3, Math.sin(a) * 7.0);
        // Each tick spirals dust from that point to 0.4 above the caster's feet.
        Fx.spiral(d.level, Fx.dust(MIST, 1.4f), from, o.position().add(0, 0.4, 0), 1.2, 6);
    }

    // ----------------------------------------------------------------- axis

    record Axis(int ax, int az) {
        /**
         * The side axis is forward turned a quarter turn: forward (1,0) gives side (0,1), and
         * forward (0,1) gives side (-1,0).
         */
        int bx() { return -az; }
        int bz() { return ax; }
    }

    /**
     * Masking with 3 maps any stored value onto 0..3: +X, +Z, -X, -Z.
     */
    static Axis axis(DomainManager.Domain d) {
        return switch ((int) d.param(0) & 3) {
            case 0 -> new Axis(1, 0);
            case 1 -> new Axis(0, 1);
            case 2 -> new Axis(-1, 0);
            default -> new Axis(0, -1);
        };
    }

    /** World position {@code a} blocks forward, {@code b} to the side, {@code y} above the floor. */
    static BlockPos at(DomainManager.Domain d, Axis x, int a, int b, int y) {
        // Moves a blocks forward and b sideways on the centre block; y is counted from floorY + 1,
        // so y = -1 is the floor layer itself.
        return d.centerBlock()
                .offset(a * x.ax() + b * x.bx(), 0, a * x.az() + b * x.bz())
                .atY(d.floorY + 1 + y);
    }

    static Vec3 pos(DomainManager.Domain d, Axis x, double a, double b, double y) {
        // This is the continuous form of at(), measured from the bottom centre of the centre
        // block.
        Vec3 c = Vec3.atBottomCenterOf(d.centerBlock());
        return new Vec3(c.x + a * x.ax() + b * x.bx(), d.floorY + 1 + y,
                c.z + a * x.az() + b * x.bz());
    }

    /** Yaw that points a prop's face along {@code (fa, fb)} in the graveyard frame. */
    static float yaw(Axis x, double fa, double fb) {
        double fx = x.ax() * fa + x.bx() * fb;
        double fz = x.az() * fa + x.bz() * fb;
        // atan2(-fx, fz) gives yaw 0 for +Z and -90 for +X. For example, forward +X with (fa, fb)
        // = (1, 0) gives fx = 1, fz = 0 and a yaw of -90.
        return (float) Math.toDegrees(Math.atan2(-fx, fz));
    }

    // ------------------------------------------------------------- interior

    static void interior(DomainManager.Domain d, LivingEntity owner) {
        // With no target in range, the owner's look direction sets the orientation.
        LivingEntity t = DomainOpening.findTarget(owner, d.radius);
        Vec3 dir = t != null ? t.position().subtract(owner.position()) : owner.getLookAngle();
        // Snapped to a cardinal direction.
        int idx = Math.abs(dir.x) >= Math.abs(dir.z) ? (dir.x >= 0 ? 0 : 2) : (dir.z >= 0 ? 1 : 3);
        // This must come before axis(d), which reads the frame back from param 0.
        d.syncParam(0, idx);
        Axis x = axis(d);
        RandomSource r = d.random();

        // --- terrain (built whole, then placed in stages) -------------------
        Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();

        // Gravel path down the centre and a cross path behind it.
        for (int a = -30; a <= 30; a++) {
            // The path is 3 wide (b from -1 to 1) and runs 61 blocks at floor level, replacing the
            // floor there; the cross path spans a from -7 to -5.
            for (int b = -1; b <= 1; b++) {
                blocks.put(at(d, x, a, b, -1), Blocks.GRAVEL.defaultBlockState());
            }
        }
        for (int b = -22; b <= 22; b++) {
            for (int a = -7; a <= -5; a++) {
                blocks.put(at(d, x, a, b, -1), Blocks.GRAVEL.defaultBlockState());
            }
        }

        // The embankment: a raised terrace behind the centre.
        embankment(d, x, blocks);

        // A ring of pines near the rim.
        int pines = 16;
        // Pines are spread evenly around the circle, each shifted by up to half its angular slot.
        for (int i = 0; i < pines; i++) {
            double ang = (i + r.nextDouble() * 0.5) * Math.PI * 2 / pines;
            // The distance is 0.74 to 0.91 of the radius, which is 29.6 to 36.4 blocks.
            double dist = RADIUS * (0.74 + r.nextDouble() * 0.17);
            BlockPos base = d.centerBlock()
                    .offset((int) Math.round(Math.cos(ang) * dist), 0, (int) Math.round(Math.sin(ang) * dist))
                    .atY(d.floorY + 1);
            // Every fourth pine is thick. The height cap shrinks toward the rim: at dist 29.6 it
            // is (int) sqrt(1600 - 876) - 6 = 20, and at dist 36.4 it is 10, never below 6.
            pine(blocks, base, r, i % 4 == 0, Math.max(6, (int) Math.sqrt(RADIUS * RADIUS - dist * dist) - 6));
        }

        // Rows of grave markers on both sides of the path.
        int n = 0;
        // There are up to 36 plots. Rows sit at a = -2, 5, 12, with every other marker shifted one
        // block forward, and b = ±(5 + 3k) runs from 5 to 20 on each side.
        for (int row = 0; row < 3; row++) {
            for (int k = 0; k < 6; k++) {
                for (int side = -1; side <= 1; side += 2) {
                    int a = -2 + row * 7 + (k % 2);
                    int b = side * (5 + k * 3);
                    if (r.nextFloat() < 0.22f) continue; // some plots stay empty
                    // n counts only the placed markers, so skipped plots do not shift the marker
                    // variants.
                    haka(blocks, d, x, a, b, r, n++);
                }
            }
        }

        // Stone lantern posts along the path.
        for (int i = 0; i < 4; i++) {
            for (int side = -1; side <= 1; side += 2) {
                // Posts stand at a = -24, -11, 2, 15 and b = ±3, just outside the 3-wide path.
                // Each is two walls, a soul lantern and a slab cap.
                blocks.put(at(d, x, -24 + i * 13, side * 3, 0), Blocks.STONE_BRICK_WALL.defaultBlockState());
                blocks.put(at(d, x, -24 + i * 13, side * 3, 1), Blocks.STONE_BRICK_WALL.defaultBlockState());
                blocks.put(at(d, x, -24 + i * 13, side * 3, 2), Blocks.SOUL_LANTERN.defaultBlockState());
                blocks.put(at(d, x, -24 + i * 13, side * 3, 3), Blocks.STONE_SLAB.defaultBlockState());
            }
        }

        // A freshly dug grave beside the path.
        for (int a = 5; a <= 9; a++) {
            // A five-block heap of coarse dirt along b = -4, beside the pit cleared below at b
            // from -7 to -5.
            blocks.put(at(d, x, a, -4, 0), Blocks.COARSE_DIRT.defaultBlockState());
        }
        // A two-high stripped log at the head of the open grave.
        blocks.put(at(d, x, 4, -6, 0), Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState());
        blocks.put(at(d, x, 4, -6, 1), Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState());

        // The whole map goes in one call, keyed by squared distance from the centre block.
        d.placeStaged(blocks, 0, 24, p -> p.distSqr(d.centerBlock()));

        // Leave the open grave's pit clear.
        for (int a = 5; a <= 9; a++) for (int b = -7; b <= -5; b++) d.clear(at(d, x, a, b, -1));

        // --- props: gravestones first (they rise from the floor), boulder last, biggest -----
        for (int i = 0; i < 16; i++) {
            // The first 6 stones stand on the embankment top (y = 4, above its four layers at y 0
            // to 3) at a = -21.5, with b from -10.5 to 10.5 in steps of 4.2.
            boolean terrace = i < 6;
            // Integer division pairs the rest: i = 6 and 7 sit at a = -1, i = 8 and 9 at 4.5, up
            // to i = 14 and 15 at 21.
            double a = terrace ? -21.5 : -1.0 + ((i - 6) / 2) * 5.5;
            // The sides alternate, and the offset varies with i % 4: i = 6 gives b = -9, i = 7
            // gives 9.5, and i = 8 gives -8.
            double b = terrace ? (i - 2.5) * 4.2 : (i % 2 == 0 ? -1 : 1) * (8.0 + (i % 4) * 0.5);
            Vec3 to = pos(d, x, a, b, terrace ? 4.0 : 0.0);
            // Each stone spawns 3 blocks below its spot, faces forward within ±8 degrees, and has
            // a scale between 1.5 and 1.9.
            DomainProp g = d.prop(PropKind.GRAVESTONE, to.add(0, -3, 0),
                    yaw(x, 1.0, 0.0) + (r.nextFloat() - 0.5f) * 16.0f, 1.5f + r.nextFloat() * 0.4f);
            if (r.nextFloat() < 0.4f) g.setTilt(3.0f + r.nextFloat() * 6.0f); // they settled crooked
            // 0.45 ticks per block from the centre, so a stone 20 blocks out starts rising after 9
            // ticks.
            int delay = (int) (to.distanceTo(d.center) * 0.45);
            // The removal check keeps a stone removed before its delay from being moved.
            Scheduler.later(delay, () -> { if (!g.isRemoved()) g.glideTo(to, 10, DomainProp.Ease.OUT_BACK); });
        }

        // The boulder descends last, then orbits slowly above the centre.
        Vec3 home = pos(d, x, -3.0, 0.0, 15.0);
        // The boulder starts 18 blocks above home, which is itself 15 above the floor at a = -3.
        DomainProp boulder = d.prop(PropKind.GRAVE_BOULDER, home.add(0, 18, 0), yaw(x, 1.0, 0.0), 1.25f);
        // The glide runs from tick 20 to tick 50, so the orbit at tick 52 begins after the boulder
        // has arrived.
        Scheduler.later(20, () -> {
            if (!boulder.isRemoved()) boulder.glideTo(home, 30, DomainProp.Ease.OUT);
        });
        Scheduler.later(52, () -> {
            if (!boulder.isRemoved()) boulder.orbit(home.add(0.3, 0, 0), 0.3, 0.004, 0.25);
        });

        // The home position is kept in the domain's extra map under "pox_home".
        d.extra.put("pox_home", home);
        JJK.devLog("[Pox] graveyard built ({} blocks)", blocks.size());
    }

    /**
     * A raised stone terrace behind the centre, bowed back at the flanks, with a stair ramp
     * up its middle and a packed-earth core.
     */
    static void embankment(DomainManager.Domain d, Axis x, Map<BlockPos, BlockState> blocks) {
        // The terrace spans b from -17 to 17. It is 9 deep from front - 8 to front and 4 layers
        // high.
        for (int b = -17; b <= 17; b++) {
            // The front bows back: b = 0 gives front = -17, and b = ±17 gives -17 - round(3.468) =
            // -20.
            int front = -17 - (int) Math.round(b * b * 0.012); // the line bows out to the flanks
            for (int a = front - 8; a <= front; a++) {
                for (int y = 0; y < 4; y++) {
                    BlockState s;
                    // The ramp is 3 wide and 4 deep at the front edge. The row at step s (s blocks
                    // back) has bricks below y = s and a stair at y = s, so the steps climb away
                    // from the centre.
                    if (Math.abs(b) <= 1 && a >= front - 3) {
                        // The central ramp: solid below each stair so no gap shows underneath.
                        int step = front - a;
                        s = y < step ? Blocks.STONE_BRICKS.defaultBlockState()
                                : y == step ? Blocks.STONE_BRICK_STAIRS.defaultBlockState()
                                        .setValue(StairBlock.FACING, dirOf(x, 1, 0)) : null;
                        // Cells above a stair stay unset, which leaves the ramp open.
                        if (s == null) continue;
                    } else {
                        // A fixed hash of the position, so the same spot always gets the same
                        // block. Values 0 to 3 give mossy bricks (40%), 4 to 7 plain bricks, and 8
                        // to 9 cobblestone.
                        int h = Math.floorMod(a * 31 + b * 17 + y * 7, 10);
                        s = h < 4 ? Blocks.MOSSY_STONE_BRICKS.defaultBlockState()
                                : h < 8 ? Blocks.STONE_BRICKS.defaultBlockState()
                                : Blocks.COBBLESTONE.defaultBlockState();
                        // Only the front face (a == front) keeps the mixed stone; everything
                        // behind it is dirt.
                        if (a < front) s = Blocks.DIRT.defaultBlockState(); // the packed-earth core
                    }
                    // The y = 3 cells set here are overwritten by the cap below wherever the cap
                    // applies.
                    blocks.put(at(d, x, a, b, y), s);
                }
                // Cap the top layer, except over the ramp.
                if (Math.abs(b) > 1 || a < front - 3) blocks.put(at(d, x, a, b, 3),
                        a < front ? Blocks.PODZOL.defaultBlockState() : Blocks.MOSSY_STONE_BRICKS.defaultBlockState());
            }
        }
    }

    /**
     * Maps a frame direction to world X/Z and takes the nearest Direction: forward (1, 0) on
     * Axis(1, 0) gives +X.
     */
    static Direction dirOf(Axis x, int fa, int fb) {
        int fx = x.ax() * fa + x.bx() * fb;
        int fz = x.az() * fa + x.bz() * fb;
        return Direction.getApproximateNearest(fx, 0, fz);
    }

    /** One grave marker: a stone tablet on a slab base, or a lone wall post, with birch fence posts beside some. */
    static void haka(Map<BlockPos, BlockState> blocks, DomainManager.Domain d, Axis x,
                     int a, int b, RandomSource r, int n) {
        // The tablet material cycles with n: 0 gives andesite, 1 tuff, and 2 mossy bricks.
        BlockState tablet = switch (n % 3) {
            case 0 -> Blocks.POLISHED_ANDESITE.defaultBlockState();
            case 1 -> Blocks.POLISHED_TUFF.defaultBlockState();
            default -> Blocks.MOSSY_STONE_BRICKS.defaultBlockState();
        };
        // The slab base is two blocks wide, at b and b + 1.
        blocks.put(at(d, x, a, b, 0), Blocks.STONE_BRICK_SLAB.defaultBlockState());
        blocks.put(at(d, x, a, b + 1, 0), Blocks.STONE_BRICK_SLAB.defaultBlockState());
        // Every fourth marker (n = 3, 7, 11, …) is only a wall post. It returns before the fence
        // check, so n = 3 gets no fence.
        if (n % 4 == 3) {
            blocks.put(at(d, x, a, b, 1), Blocks.MOSSY_STONE_BRICK_WALL.defaultBlockState());
            return;
        }
        blocks.put(at(d, x, a, b, 1), tablet);
        blocks.put(at(d, x, a, b, 2), tablet);
        blocks.put(at(d, x, a, b, 3), Blocks.ANDESITE_WALL.defaultBlockState());
        // Markers with n divisible by 3 get a three-high fence post, and half of them a second,
        // two-high one.
        if (n % 3 == 0) {
            blocks.put(at(d, x, a - 1, b + 1, 0), Blocks.BIRCH_FENCE.defaultBlockState());
            blocks.put(at(d, x, a - 1, b + 1, 1), Blocks.BIRCH_FENCE.defaultBlockState());
            blocks.put(at(d, x, a - 1, b + 1, 2), Blocks.BIRCH_FENCE.defaultBlockState());
            if (r.nextBoolean()) {
                blocks.put(at(d, x, a - 1, b, 0), Blocks.BIRCH_FENCE.defaultBlockState());
                blocks.put(at(d, x, a - 1, b, 1), Blocks.BIRCH_FENCE.defaultBlockState());
            }
        }
    }

    /** A blocky spruce/dark-oak pine with a crown of needles and a few side branches. */
    static void pine(Map<BlockPos, BlockState> blocks, BlockPos base, RandomSource r,
                     boolean thick, int maxH) {
        // A vertical log, either spruce or dark oak.
        BlockState log = (r.nextBoolean() ? Blocks.SPRUCE_LOG : Blocks.DARK_OAK_LOG)
                .defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);
        // Persistent leaves do not decay away from logs.
        BlockState leaves = Blocks.SPRUCE_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true);
        // The height is 9 to 16, cut down to maxH.
        int h = Math.min(maxH, 9 + r.nextInt(8));
        int lx = r.nextInt(3) - 1, lz = r.nextInt(3) - 1; // the trunk leans as it rises
        BlockPos.MutableBlockPos p = base.mutable();
        for (int y = 0; y < h; y++) {
            // The trunk shifts by the lean at y = 4, 8 and 12, before the log at that height is
            // placed.
            if (y > 3 && y % 4 == 0) p.move(lx, 0, lz);
            blocks.put(p.immutable(), log);
            if (thick) { // a thick trunk is two by two
                blocks.put(p.offset(1, 0, 0), log);
                blocks.put(p.offset(0, 0, 1), log);
                blocks.put(p.offset(1, 0, 1), log);
            }
            p.move(0, 1, 0);
        }
        // After the loop p is one above the last log, so top is the highest log.
        BlockPos top = p.below();
        // The crown disc has radius 3 or 4 at the top log's level.
        pad(blocks, top, 3 + r.nextInt(2), leaves);
        int pads = 2 + r.nextInt(3); // branches with their own tufts
        for (int i = 0; i < pads; i++) {
            // Branches start at half height or a little above: for h = 9 that is y from 4 to 6.
            int y = h / 2 + r.nextInt(Math.max(1, h / 2 - 1));
            double a = r.nextDouble() * Math.PI * 2;
            int reach = 2 + r.nextInt(2);
            // The branch offsets add the trunk's lean so far (y / 4 steps) so they line up with
            // the leaning trunk.
            BlockPos at = base.offset((int) Math.round(Math.cos(a) * reach) + lx * (y / 4), y,
                    (int) Math.round(Math.sin(a) * reach) + lz * (y / 4));
            // Logs run outward one layer below the tuft, stopping one short of the pad's centre.
            for (int k = 1; k < reach; k++) {
                blocks.put(base.offset((int) Math.round(Math.cos(a) * k) + lx * (y / 4), y - 1,
                        (int) Math.round(Math.sin(a) * k) + lz * (y / 4)), log);
            }
            pad(blocks, at, 2 + r.nextInt(2), leaves);
        }
    }

    /**
     * Callers pass rad of 2 or more, so rad * rad is never zero.
     */
    static void pad(Map<BlockPos, BlockState> blocks, BlockPos c, int rad, BlockState leaves) {
        for (int dx = -rad; dx <= rad; dx++) {
            for (int dz = -rad; dz <= rad; dz++) {
                // q is the squared distance over rad squared. The lower layer fills the full disc,
                // and the upper layer fills q ≤ 0.45, which for rad = 3 means dx² + dz² ≤ 4.
                double q = (double) (dx * dx + dz * dz) / (rad * rad);
                // putIfAbsent keeps logs and earlier blocks in place, so leaves never overwrite a
                // trunk.
                if (q <= 1.0) blocks.putIfAbsent(c.offset(dx, 0, dz), leaves);
                if (q <= 0.45) blocks.putIfAbsent(c.offset(dx, 1, dz), leaves);
            }
        }
    }

    // ----------------------------------------------------------------- tick

    static void tick(DomainManager.Domain d, LivingEntity owner, List<LivingEntity> inside) {
        RandomSource r = d.random();

        // Mist drifting around players.
        if (d.every(2)) {
            for (LivingEntity e : inside) {
                // Only server players get the mist.
                if (!(e instanceof ServerPlayer)) continue;
                for (int i = 0; i < 2; i++) {
                    // Two puffs per player, with a Gaussian spread of 6 blocks horizontally, near
                    // the ground.
                    Vec3 p = e.position().add(r.nextGaussian() * 6.0, 0.2 + r.nextDouble() * 0.4,
                            r.nextGaussian() * 6.0);
                    d.level.sendParticles(Fx.dust(MIST, 1.6f), p.x, p.y, p.z, 1, 0.3, 0.02, 0.3, 0.005);
                }
            }
        }

        // --- the burial sequence -------------------------------------------
        int age = d.activeAge();
        // Active ages 40, 220 and 400 pass this check; every other age returns here, after the
        // mist.
        if (age < FIRST || (age - FIRST) % EVERY != 0) return;
        for (PoxBurial b : PoxBurial.ACTIVE) {
            // A running burial skips this slot entirely; the next attempt comes 180 ticks later.
            if (b.domain == d) return; // a burial from this domain is still running
        }
        LivingEntity best = null;
        float bw = -1;
        for (LivingEntity e : inside) {
            if (e == owner || DomainManager.immune(e) || !e.isAlive()) continue;
            float w = PoxBurial.weight(e);
            // The strict comparison keeps the earliest of equal weights.
            if (w > bw) {
                bw = w;
                best = e;
            }
        }
        if (best == null) return;

        owner.lookAt(EntityAnchorArgument.Anchor.EYES, best.getEyePosition());
        // The first boulder prop, or null if there is none.
        DomainProp boulder = d.props(PropKind.GRAVE_BOULDER).stream().findFirst().orElse(null);
        // The damage is 60% of the victim's max health times the active damage bonus: 20 max
        // health with a bonus of 1.3 gives 15.6.
        PoxBurial.start(d.level, owner, best, d, boulder, best.getMaxHealth() * 0.6f * d.active.damageBonus);
    }

    static void close(DomainManager.Domain d, @Nullable LivingEntity owner) {
        // Iterates a copy of ACTIVE, so the loop still completes if release removes entries from
        // it.
        for (PoxBurial b : List.copyOf(PoxBurial.ACTIVE)) {
            if (b.domain == d) b.release();
        }
    }

    /**
     * The class holds only static members and is never instantiated.
     */
    private PoxGraveyard() {}
}
