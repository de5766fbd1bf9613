package com.melberel.jjk.entity.boss.umibozu;

import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.util.Aim;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The Drowned Sea's hunt - how Umibozu picks a target, wades through the water and
 * chooses his moves.
 */
public final class UmibozuFight {

    /** closer than this => spacing back off. */
    static final double NEAR = 16;
    /** further than this => wade in. */
    static final double FAR = 26;
    /** Ticks breathing room between his techniques. */
    static final int THINK_GAP = 24;
    /** The sorcerer level his attachment is stamped with. */
    public static final int LEVEL = 62;

    /** Give every new one his fixed identity. */
    public static void awaken(Umibozu umi) {
        var data = umi.getData(ModAttachments.SORCERER);
        // Returns early only when all three already match. Otherwise it rewrites every field, so a
        // changed level or technique list is reset to the fixed identity.
        if (data.awakened() && data.hasTechnique("drowned_sea") && data.level() == LEVEL) {
            return;
        }
        data.setMob(true);
        data.setAwakened(true);
        data.setTechniques(List.of("drowned_sea"));
        data.setLevel(LEVEL);
    }

    static void tick(Umibozu umi, ServerLevel level) {
        // Runs every tick, so his identity is restored even after something else changes his data.
        awaken(umi);

        var action = umi.action();
        if (action == Umibozu.Action.DEATH) {
            return;//the dying
        }

        var foe = target(umi, level);

        // Set before the null check, so a missing foe also clears his target.
        umi.setTarget(foe);

        if (foe == null) {
            return;//the sea is calm
        }

        // only face and wade while no action is playing out.
        boolean acting = action != Umibozu.Action.NONE;
        if (!acting) {
            turn(umi, foe.position(), 2.4f);
            wade(umi, level, foe);
        }

        // He still faces and wades while his move is cooling down, but picks no new move during an
        // action or before nextThink.
        if (acting || umi.tickCount < umi.nextThink) {
            return;
        }

        var data = umi.getData(ModAttachments.SORCERER);


        var pick = choose(umi, data, foe);
        if (pick == null) {
            return;
        }
        // He waits 24 to 43 ticks before the next choice. When no move fits, nextThink is not
        // pushed back and he tries again next tick.
        umi.nextThink = umi.tickCount + THINK_GAP + umi.getRandom().nextInt(20);
        umi.lastMove = pick.move();
        Casting.press(umi, data, pick, foe);
    }

    @Nullable
    static LivingEntity target(Umibozu umi, ServerLevel level) {

        var hurt = umi.getLastHurtByMob();
        // His attacker is preferred over the current target, within 96 blocks. The current target
        // keeps a wider 112-block leash, so a chase does not drop right at the pickup range.
        if (valid(umi, hurt) && hurt.distanceTo(umi) < 96) {
            return hurt;
        }

        // otherwise his current one, if still in range.
        var cur = umi.getTarget();
        if (valid(umi, cur) && cur.distanceTo(umi) < 112) {
            return cur;
        }

        // the nearest valid player.
        Player near = null;
        for (var p : level.players()) {
            if (!valid(umi, p) || p.distanceTo(umi) > 96) {
                continue;
            }
            if (near == null || p.distanceTo(umi) < near.distanceTo(umi)) {
                near = p;
            }
        }

        return near;
    }

    static boolean valid(Umibozu umi, @Nullable LivingEntity e) {

        return e != null
                && e.isAlive()
                && e.level() == umi.level()
                && !Aim.isAlly(e, umi)
                && !(e instanceof Umibozu)
                && !(e instanceof Player p && (p.isCreative() || p.isSpectator()));
    }

    /**
     * Turn him to face something - yaw, head and {@code body} together.
     */
    static void turn(Umibozu umi, Vec3 at, float rate) {

        // atan2 gives the angle from +X. Minus 90 degrees converts it to Minecraft yaw, where 0
        // faces +Z. The constant is 180/π as a float.
        float want = (float) (Mth.atan2(at.z - umi.getZ(), at.x - umi.getX()) * 57.2957763671875) - 90;
        // Turns at most rate degrees per tick along the shorter way round.
        float now = Mth.approachDegrees(umi.getYRot(), want, rate);
        umi.setYRot(now);
        umi.yHeadRot = now;
        umi.yBodyRot = now;
    }

    /**
     * Wade toward a far foe or back off from a close one, a small step per tick, and only
     * where the ground ahead is deep water - he never steps onto land.
     */
    static void wade(Umibozu umi, ServerLevel level, LivingEntity foe) {


        Vec3 delta = new Vec3(foe.getX() - umi.getX(), 0, foe.getZ() - umi.getZ());
        double dist = delta.length();
        // Also guards the division by dist below when he and the foe share a column.
        if (dist < 0.001) {
            return;
        }

        // Between NEAR and FAR the step is 0 and he holds position. Backing off (0.14) is slower
        // than wading in (0.22).
        double step = (dist > FAR) ? 0.22 : (dist < NEAR ? -0.14 : 0);
        if (step == 0) {
            return;
        }

        // The step is scaled by the unit direction, so he moves a fixed 0.22 or 0.14 blocks per
        // tick whatever the distance.
        Vec3 next = umi.position().add(delta.scale(step / dist));

        // The test uses his current Y, so he only moves sideways. If the water under the next spot
        // is too shallow he stays where he is for this tick.
        if (!deep(level, next, umi.getY())) {
            return;//land or shallows - he will not stand on a beach.
        }

        umi.setPos(next.x, umi.getY(), next.z);
    }

    /** Whether the 3 blocks below {@code y} at this spot are all water. */
    static boolean deep(Level level, Vec3 at, double y) {
        for (int i = 1; i <= 3; i++) {
            // Samples y-1, y-2 and y-3. A spot one block below sea level still needs three water
            // blocks beneath it.
            if (!level.getFluidState(BlockPos.containing(at.x, y - i, at.z)).is(FluidTags.WATER)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A deep water spot at sea level about {@code dist} out from {@code goal}, trying the
     * direction from {@code from} toward {@code goal} first and widening the ring if none
     * is found. {@code null} if no such spot exists.
     */
    public static @Nullable Vec3 waterNear(ServerLevel level, Vec3 goal, Vec3 from, double dist) {

        // spots are taken on the sea's surface.
        double y = level.getSeaLevel();
        Vec3 toward = new Vec3(goal.x - from.x, 0, goal.z - from.z);
        // When from and goal share a column there is no direction to prefer, so the search starts
        // at angle 0 (+X).
        double base = toward.lengthSqr() < 1e-4 ? 0 : Math.atan2(toward.z, toward.x);

        for (int ring = 0; ring < 3; ring++) {
            // Three rings, at dist, dist+8 and dist+16.
            double r = dist + ring * 8;
            for (int i = 0; i < 16; i++) {
                // The angles go base, base, base-π/8, base+π/8, base-2π/8 and so on, alternating
                // sides outward from the preferred direction. i=0 and i=1 both give base, so it is
                // tested twice and the ring only reaches 7π/8 each way, never straight behind.
                double a = base + ((i % 2 == 0 ? 1 : -1) * (i / 2)) * Math.PI / 8;
                Vec3 at = new Vec3(goal.x + Math.cos(a) * r, y, goal.z + Math.sin(a) * r);
                if (deep(level, at, y)) {
                    return at;
                }
            }
        }
        return null;
    }

    /**
     * A deep water spot at sea level 30 or more blocks out from {@code goal}, trying the
     * {@code facing} direction first, that is more than 26 blocks from every non-spectator
     * player. {@code null} if no such spot exists.
     */
    public static @Nullable Vec3 riseNear(ServerLevel level, Vec3 goal, Vec3 facing) {

        double y = level.getSeaLevel();//ON the surface
        double base = facing.horizontalDistanceSqr() < 1e-4 ? 0 : Math.atan2(facing.z, facing.x);

        for (int ring = 0; ring < 3; ring++) {
            // Rings at 30, 38 and 46 blocks out from goal.
            double r = 30 + ring * 8;
            for (int i = 0; i < 16; i++) {
                double a = base + ((i % 2 == 0 ? 1 : -1) * (i / 2)) * Math.PI / 8;
                Vec3 at = new Vec3(goal.x + Math.cos(a) * r, y, goal.z + Math.sin(a) * r);
                if (!deep(level, at, y)) {
                    continue;
                }
                boolean hidden = true;
                for (var p : level.players()) {
                    // Only horizontal distance counts, so a player far above or below the spot
                    // still rules it out when within 26 blocks sideways.
                    hidden &= p.isSpectator() || Math.hypot(p.getX() - at.x, p.getZ() - at.z) > 26;
                }
                if (hidden) {
                    return at;
                }
            }
        }
        return null;
    }

    /**
     * Picks a ready Drowned Sea move at random, weighted by the foe's distance, height and
     * whether he is in the water. {@code null} if no move fits.
     */
    static @Nullable MoveRef choose(Umibozu umi, SorcererData data, LivingEntity foe) {

        double dist = Math.hypot(foe.getX() - umi.getX(), foe.getZ() - umi.getZ());

        // the foe counts as in the sea when he is in water or stands over deep water.
        boolean swam = foe.isInWater() || deep(umi.level(), foe.position(), umi.level().getSeaLevel());
        double dy = foe.getY() - umi.getY();
        // Height is measured from his feet; more than 8 blocks above counts as high.
        boolean high = dy > 8;

        var options = new ArrayList<MoveRef>();
        var weights = new ArrayList<Integer>();

        for (MoveRef ref : data.allMoves()) {

            Move move = ref.resolve();

            if (move == null || !ref.tech().equals("drowned_sea") || !data.unlocked(move)) {
                continue;
            }
            if (data.cooldown(ref.key()) > 0) {
                continue;
            }

            int w = switch (move.id()) {
                case "tentacle_slam" -> (dist < 30 && !high) ? 5 : 0;
                case "drowning_grasp" -> (dist < 26 && dy < 22) ? 3 : 0;
                case "tidal_sweep" -> (dist < 28 && !high) ? 4 : 0;
                case "tsunami" -> (dist < 60 && !high) ? 3 : 0;
                case "maelstrom" -> (dist < 44 && swam && !high) ? 2 : 0;
                case "brine_barrage" -> dist < 72 ? (dist > 34 || high ? 7 : 2) : 0;
                case "sea_pillars" -> (dist < 60 && dy < 16) ? (dist > 24 ? 4 : 2) : 0;
                case "abyssal_roar" -> dist < 60 ? (high ? 2 : 1) : 0;
                case "funayurei" -> (dist < 64 && !high) ? 1 : 0;
                case "bottomless_ladle" -> (dist < 40 && dy < 14) ? 3 : 0;
                case "breach" -> dist < 40 ? (high && dy < 34 ? 6 : 2) : 0;
                case "black_tide" -> dist < 64 ? (dist > 24 || high ? 4 : 2) : 0;
                case "abyss_dive" -> dist > 46 ? 9 : (dist > 30 && !high ? 2 : 0);
                default -> 0;
            };

            // the last move is less likely to repeat, and below 40% health the big moves
            // weigh double.
            if (move.id().equals(umi.lastMove)) {
                // Integer division, so a weight of 1 or 2 drops to 0 and that move is left out
                // when it was the last one used; 7 becomes 2.
                w /= 3;
            }
            if (umi.getHealth() < umi.getMaxHealth() * 0.4f
                    && (move.id().equals("tsunami") || move.id().equals("maelstrom") || move.id().equals("breach"))) {
                w *= 2;
            }

            // The health boost runs before this check, so a weight already at 0 stays 0 and a move
            // out of range is never revived by doubling.
            if (w <= 0) {
                continue;
            }

            options.add(ref);
            weights.add(w);
        }

        if (options.isEmpty()) {
            return null;
        }

        int sum = weights.stream().mapToInt(Integer::intValue).sum();
        // Picking a number in [0, sum) and subtracting each weight in turn lands on an option with
        // chance weight/sum. With weights 5, 2 and 3 (sum 10), picks 0-4 give the first, 5-6 the
        // second and 7-9 the third.
        int pick = umi.getRandom().nextInt(sum);

        for (int i = 0; i < options.size(); i++) {
            if ((pick -= weights.get(i)) < 0) {
                return options.get(i);
            }
        }

        // Not reached while every weight is positive, since pick is below sum; the loop always
        // returns first.
        return options.getLast();
    }

    private UmibozuFight() {
    }
}
