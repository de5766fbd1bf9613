/*
 * Defines the Drowned Sea technique. The constructor registers one damage-filtering passive and
 * thirteen tap moves, and each move points at a private static cast method below. Every cast
 * method first asks boss(ctx) whether the caster is the Umibozu. If it is, the method triggers a
 * body action, waits longer so the hit lines up with that action, and uses much larger radii. Any
 * other caster gets short delays and small areas around its own position. Timing runs through
 * Scheduler.later for one-shot steps and Scheduler.repeat for per-tick loops. Per-cast sets and
 * one-element arrays captured in those lambdas carry state between ticks.
 */
package com.melberel.jjk.technique.umibozu;

import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.entity.boss.umibozu.Umibozu;
import com.melberel.jjk.entity.boss.umibozu.UmibozuFight;
import com.melberel.jjk.entity.boss.umibozu.UmibozuPart;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.SetPiece;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Scheduler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffectUtil;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.zombie.Drowned;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

// ============================================================
// Technique: Drowned Sea — the Umibozu's technique. Cast by the boss, the moves
// run on the whale body at full scale and it acts out each one; cast by anyone
// else, the same moves run small, from the caster's own position.
// ============================================================
public class DrownedSeaTechnique extends CursedTechnique {

    public static final String ID = "drowned_sea";

    public static final int SEA      = 0x2E6E86; // the water body
    public static final int GLOW     = 0x96FFDC; // secondary technique colour
    public static final int INK      = 0x0A0E14; // the deep, the black water
    public static final int CE       = 0x7A1FB0; // technique energy
    /** Foam. */
    static final int FOAM   = 0xCFE8EE;

    /** Hard cap on drowned summoned per caster. */
    static final int MAX_DROWNED = 6;

    /**
     * Registers the passive and the moves in a fixed order. Each Move.tap chain pairs a cost,
     * cooldown and unlock grade with a cast method. The damage a cast actually deals is the
     * literal that method passes to ctx.damage, so change the two together.
     */
    public DrownedSeaTechnique() {
        super(ID, "Drowned Sea");
        description("The sea is its cursed energy: arms that crash down like breakers, "
                + "tidal waves, whirlpools and the drowned.");
        colors(CE, GLOW);
        weight(1);
        noFlaunt();

        // The hurt hook returns 0 for drowning and freezing sources and a quarter for fire: 20
        // fire damage becomes 5. Any other source passes through unchanged. The drowning and
        // freezing tests come first, so a source tagged both freezing and fire still deals
        // nothing.
        passive(Passive.of("Leviathan", "Drowning, the cold and the crush of the deep "
                + "can't touch it; fire does a quarter of its damage.")
                .onHurt((victim, d, src, amount) ->
                        src.is(DamageTypeTags.IS_DROWNING) || src.is(DamageTypeTags.IS_FREEZING) ? 0f
                                : src.is(DamageTypeTags.IS_FIRE) ? amount * 0.25f : amount));

        addMove(Move.tap("tentacle_slam", "Breaker Arm")
                .desc("A shoulder arm rears high over the water, gathering cursed energy, and crashes "
                        + "down on the target like a breaking wave")
                .unlock(Grade.GRADE_4)
                .cost(40f).cooldownSeconds(6f).damage(32f)
                .onCast(DrownedSeaTechnique::slam));

        addMove(Move.tap("tidal_sweep", "Tidal Sweep")
                .desc("A waterline arm scythes across the whole front just over the sea, "
                        + "throwing everything aside")
                .unlock(Grade.GRADE_4)
                .cost(40f).cooldownSeconds(7f).damage(22f)
                .onCast(DrownedSeaTechnique::sweep));

        addMove(Move.tap("drowning_grasp", "Drowning Grasp")
                .desc("An arm coils round the target, lifts it to the mouth and bites, "
                        + "then lets it fall into the sea")
                .unlock(Grade.GRADE_3)
                .cost(60f).cooldownSeconds(14f).damage(36f)
                .onCast(DrownedSeaTechnique::grasp));

        addMove(Move.tap("tsunami", "Tsunami")
                .desc("Rear up and crash both arms into the sea: a wall of water rolls out over "
                        + "everything in front")
                .unlock(Grade.GRADE_2)
                .cost(120f).cooldownSeconds(18f).damage(26f)
                .onCast(DrownedSeaTechnique::tsunami));

        addMove(Move.tap("abyssal_roar", "Abyssal Roar")
                .desc("A roar from the bottom of the sea: rings of cursed energy shake the world, "
                        + "and everyone near is weakened and slowed")
                .unlock(Grade.GRADE_3)
                .cost(50f).cooldownSeconds(25f).damage(6f)
                .onCast(DrownedSeaTechnique::roar));

        addMove(Move.tap("maelstrom", "Maelstrom")
                .desc("Stir the sea into a whirlpool: everything on it is dragged round and down "
                        + "toward the centre")
                .unlock(Grade.GRADE_1)
                .cost(140f).cooldownSeconds(24f).damage(5f, "/s")
                .onCast(DrownedSeaTechnique::maelstrom));

        addMove(Move.tap("black_tide", "Black Tide")
                .desc("A jet of black sea water laced with cursed energy from the mouth: "
                        + "it blinds, drags the breath out of you and knocks you flat")
                .unlock(Grade.GRADE_2)
                .cost(70f).cooldownSeconds(12f).damage(12f, "x4")
                .onCast(DrownedSeaTechnique::blackTide));

        addMove(Move.tap("funayurei", "Funayurei")
                .desc("Slap the sea and call up the drowned it is made of - the funayurei - "
                        + "to drag its enemies under")
                .unlock(Grade.GRADE_1)
                .cost(100f).cooldownSeconds(40f)
                .onCast(DrownedSeaTechnique::funayurei));

        addMove(Move.tap("sea_pillars", "Sea Pillars")
                .desc("Cursed seals ring the target on the water, then pillars of sea burst up "
                        + "under it and round it")
                .unlock(Grade.GRADE_2)
                .cost(90f).cooldownSeconds(15f).damage(18f, "per pillar")
                .onCast(DrownedSeaTechnique::pillars));

        addMove(Move.tap("abyss_dive", "Abyss Dive")
                .desc("Sink under the sea and come up somewhere else - at arm's length in front of "
                        + "the target, a column of water bursting under it")
                .unlock(Grade.SPECIAL)
                .cost(160f).cooldownSeconds(35f).damage(28f)
                .onCast(DrownedSeaTechnique::dive));

        addMove(Move.tap("bottomless_ladle", "Bottomless Ladle")
                .desc("The old tale: an arm curls into a ladle over the target and pours the sea "
                        + "on it - caught under it, you drown on dry land")
                .unlock(Grade.SPECIAL)
                .cost(120f).cooldownSeconds(26f).damage(20f)
                .onCast(DrownedSeaTechnique::ladle));

        addMove(Move.tap("brine_barrage", "Brine Barrage")
                .desc("The arms whip and hurl orbs of black brine charged with cursed energy "
                        + "at everyone out of reach - even high in the air")
                .unlock(Grade.GRADE_1)
                .cost(90f).cooldownSeconds(10f).damage(10f, "per orb")
                .onCast(DrownedSeaTechnique::barrage));

        addMove(Move.tap("breach", "Breach")
                .desc("Plunge, then leap clean out of the sea - anything in the air above is "
                        + "swatted - and crash down on the target")
                .unlock(Grade.SPECIAL)
                .cost(160f).cooldownSeconds(30f).damage(40f)
                .onCast(DrownedSeaTechnique::breach));
    }

    /* ---------- shared helpers ---------- */

    /** The Umibozu behind this cast, if the caster is it — it animates and acts as the boss. */
    @Nullable
    static Umibozu boss(MoveContext ctx) {
        // A non-null result is the scale switch for the whole technique: boss actions, boss delays
        // and boss radii everywhere below.
        return ctx.caster() instanceof Umibozu u ? u : null;
    }

    /** The tip of one of the boss's arms; for anyone else, a point reach blocks ahead on the
     *  flat look, shifted to one side or the other by the arm's parity. */
    static Vec3 tip(MoveContext ctx, int arm, double reach) {
        // For the boss the reach argument is ignored and the fixed point 4 along the given arm is
        // used.
        Umibozu u = boss(ctx);
        if (u != null) {
            return u.armPoint(arm, 4);
        }
        // The offset is horizontal and perpendicular to the look. Even arms shift by -1.2 and odd
        // arms by +1.2, so arms 0 and 1 land on opposite sides of the caster.
        Vec3 side = ctx.look().cross(Fx.UP).normalize().scale(arm % 2 == 0 ? -1.2 : 1.2);
        // The look is flattened before scaling, so reach is measured across the ground even when
        // the caster looks up or down. Reach 4 gives a point 4 blocks ahead at foot height, plus
        // the 1.2 side shift.
        return ctx.caster().position().add(ctx.look().multiply(1, 0, 1).normalize().scale(reach)).add(side);
    }

    /** The sea level, taken as the caster's own height. */
    static double sea(MoveContext ctx) {
        // The "no higher than the sea" clamps in slam, tsunami, roar, pillars and ladle all use
        // this. For the boss, the sea is therefore wherever its body sits, not the world's sea
        // level; dive uses level.getSeaLevel() instead.
        return ctx.caster().getY();
    }

    /** Aim: a living target's position, else the loaded end of a look-ray. */
    static Vec3 aim(MoveContext ctx, double range) {
        // A locked living target wins, and its feet position is returned. Otherwise the point is
        // the look-ray end at range, passed through Aim.loadedEnd.
        LivingEntity t = ctx.target(range);
        return t != null ? t.position()
                : Aim.loadedEnd(ctx.level(), ctx.eye(), ctx.aimPoint(range));
    }

    /** Splash, bubbles, spray and a foam ring spreading across the surface. */
    static void splash(ServerLevel level, Vec3 at, double r) {
        // Particle counts grow with the radius. r = 3 gives 50 splashes, 20 bubble pops and 7
        // clouds; r = 14 gives 160, 64 and 18. The foam ring reaches 1.4·r.
        Fx.spawn(level, ParticleTypes.SPLASH, at.add(0, 0.4, 0), (int) (20 + r * 10), r * 0.6, 0.5);
        Fx.spawn(level, ParticleTypes.BUBBLE_POP, at.add(0, 0.2, 0), (int) (8 + r * 4), r * 0.7, 0.1);
        Fx.spawn(level, ParticleTypes.CLOUD, at.add(0, 0.6, 0), (int) (4 + r), r * 0.4, 0.05);
        Fx.shockwave(level, at.add(0, 0.15, 0), Fx.UP, FOAM, r * 1.4, 14);
    }

    /** Cursed-energy burst where a hit lands. */
    static void burst(ServerLevel level, Vec3 at, double r) {
        // The shockwave reaches 1.1·r, and the sparks and embers scale too: r = 9 gives 28 sparks
        // and 15 embers.
        Fx.shockwave(level, at.add(0, 0.3, 0), Fx.UP, CE, r * 1.1, 18);
        Fx.sparks(level, at.add(0, 0.5, 0), Fx.UP, CE, (int) (10 + r * 2), 0.9f, 0.8f);
        Fx.embers(level, at.add(0, 0.5, 0), CE, (int) (6 + r), r * 0.6);
    }

    /** A breath being drawn: cursed energy gathering over a region. */
    static void gather(ServerLevel level, Vec3 at, double r, int ticks) {
        Fx.gather(level, at, CE, r, (int) (14 + r * 3), ticks);
    }

    /** A warning mark: cursed script over the ground and a ring marking the area. */
    static void mark(ServerLevel level, Vec3 at, double r, int life) {
        // At least six glyphs are drawn. Only above r ≈ 2.73 does r·2.2 (truncated) take over, so
        // r = 5.5 gives 12. The ring uses 12 + 3·r dust points.
        Fx.glyphs(level, at.add(0, 0.15, 0), CE, r, Math.max(6, (int) (r * 2.2)), life);
        Fx.ring(level, Fx.dust(CE, 1.4f), at.add(0, 0.2, 0), Fx.UP, r, (int) (12 + r * 3), 0f);
    }

    /** Is the caster the whale-body boss (scale decisions)? */
    static boolean big(MoveContext ctx) {
        return boss(ctx) != null;
    }

    /** Creative and spectator players, whom these moves leave alone. */
    static boolean skip(LivingEntity e) {
        // Checked by roar, black tide, ladle, barrage, the orb burst and breach before they hit
        // anyone.
        return e instanceof Player pl && (pl.isCreative() || pl.isSpectator());
    }

    /* ---------- moves ---------- */

    /** Breaker Arm — arm 1 rears up while cursed energy gathers at its tip, then crashes
     *  down on the water below it. */
    private static void slam(MoveContext ctx) {
        // The action starts at once. The hit waits 21 ticks for the boss so the arm is already
        // down when damage lands, and 6 ticks for anyone else.
        Umibozu u = boss(ctx);
        if (u != null) {
            u.act(Umibozu.Action.SLAM);
        }
        ctx.sound(SoundEvents.ELDER_GUARDIAN_CURSE, 1.5f, 0.5f);
        if (u != null) {
            // Gathers at ticks 4, 10 and 16, each lasting 10 ticks. The arm point is read inside
            // each lambda, so the charge follows the arm as it rears.
            for (int k = 4; k <= 16; k += 6) {
                int at = k;
                Scheduler.later(at, () -> { if (u.isAlive()) gather(ctx.level(), u.armPoint(1, 4), 5, 10); });
            }
        }
        Scheduler.later(u != null ? 21 : 6, () -> {
            // Checked when the delayed step runs, since the caster can die during the wind-up.
            if (!ctx.caster().isAlive()) return;
            ServerLevel level = ctx.level();
            // Read at impact time, so the arm position at the end of the animation is what counts.
            Vec3 hit = tip(ctx, 1, 4);
            // Strikes no higher than just over the sea, whatever height the tip is at.
            Vec3 at = new Vec3(hit.x, Math.min(hit.y, sea(ctx) + 1), hit.z);
            double r = big(ctx) ? 9 : 3.5;
            for (LivingEntity e : Aim.around(level, at, r, ctx.caster())) {
                // The same r bounds the vertical gap, so the hit zone is a cylinder of radius r
                // and half-height r around the impact point: 9 for the boss, 3.5 otherwise.
                if (Math.abs(e.getY() - at.y) > r) continue;
                ctx.damage(e, 32f);
                Aim.knockFrom(e, at, 1.4, 0.9);
            }
            splash(level, at, r);
            burst(level, at, r);
            Fx.impact(level, at.add(0, 0.5, 0), CE, big(ctx) ? 2.6f : 1.2f);
            Fx.sound(level, at, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 3f, 0.4f);
            Fx.sound(level, at, SoundEvents.GENERIC_EXPLODE.value(), 1.6f, 0.5f);
            // The shake reaches 48 blocks from a boss hit and 16 otherwise.
            Fx.shakeNear(level, at, big(ctx) ? 48 : 16, 10);
        });
    }

    /** Tidal Sweep — arm 3 scythes across the front; everything along it is hit once
     *  and thrown aside. */
    private static void sweep(MoveContext ctx) {
        Umibozu u = boss(ctx);
        if (u != null) {
            u.act(Umibozu.Action.SWEEP);
        }
        Set<LivingEntity> done = new HashSet<>();
        // The boss sweeps from tick 18 to 30 and others from 4 to 10. The repeat runs (to -
        // from)/2 + 1 steps, which is 7 for the boss and 4 otherwise.
        int from = u != null ? 18 : 4, to = u != null ? 30 : 10;
        // One-element array so the per-step lambda can keep the previous tip between steps for the
        // streak.
        Vec3[] last = { null };
        // For a non-boss, the single sample point slides sideways by 3 - i·1.2 blocks across the
        // four steps: 3, 1.8, 0.6, then -0.6. Stopping early with false also stops further streaks
        // and sounds.
        Scheduler.later(from, () -> Scheduler.repeat((to - from) / 2 + 1, i -> {
            if (!ctx.caster().isAlive()) return false;
            ServerLevel level = ctx.level();
            // Three points along the boss's arm; for anyone else, one point swinging
            // across the front.
            List<Vec3> pts = u != null
                    ? List.of(u.armPoint(3, 2), u.armPoint(3, 3), u.armPoint(3, 4))
                    : List.of(tip(ctx, 3, 3).add(ctx.look().cross(Fx.UP).normalize().scale(3 - i * 1.2)));
            double r = u != null ? 6 : 2.5;
            // Recomputed every step from the current facing. Everyone is thrown toward the same
            // side of that facing, not away from the arm.
            Vec3 side = ctx.caster().getLookAngle().cross(Fx.UP).normalize();
            for (Vec3 p : pts) {
                for (LivingEntity e : Aim.around(level, p, r, ctx.caster())) {
                    // done is shared across all points and all steps, so an entity near two
                    // points, or in reach on several steps, is still hit only once.
                    if (!done.add(e)) continue;
                    ctx.damage(e, 22f);
                    // Thrown aside.
                    Aim.push(e, side.scale(-2.2).add(0, 0.6, 0));
                }
                // Splash is placed at sea height under each sample point, whatever the arm's own
                // height.
                Fx.spawn(level, ParticleTypes.SPLASH, new Vec3(p.x, sea(ctx) + 0.3, p.z), 14, r * 0.5, 0.5);
            }
            // Streak the path of the tip since the last step.
            Vec3 tipNow = pts.getLast();
            // Skipped on the first step, when there is no earlier tip to draw from.
            if (last[0] != null) Fx.streaks(level, last[0], tipNow, CE, 10);
            last[0] = tipNow;
            if (i == 1) Fx.sound(level, pts.getFirst(), SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 2.5f, 0.5f);
            return true;
        }));
    }

    /** Drowning Grasp — the arm closes round the target if it is in reach and in front,
     *  holds it at the tip, bites, then lets it go. */
    private static void grasp(MoveContext ctx) {
        Umibozu u = boss(ctx);
        // The target is fixed at cast time, from 48 blocks for the boss and 6 otherwise. The catch
        // later applies a tighter reach.
        LivingEntity t = ctx.target(u != null ? 48 : 6);
        if (u != null) {
            u.act(Umibozu.Action.GRAB);
        }
        // Boss timeline: the catch at 20, holding from 21 for 40 steps, the bite when 21 + i
        // equals 44 (i = 23), release at i = 39. Non-boss: the catch at 4, 20 steps from 5, the
        // bite at i = 9, release at i = 19.
        int close = u != null ? 20 : 4, bite = u != null ? 44 : 14, end = u != null ? 60 : 24;
        // Stays null when the catch fails. The hold loop then stops on its first step, so a missed
        // grasp deals no damage.
        LivingEntity[] held = { null };
        Scheduler.later(close, () -> {
            if (!ctx.caster().isAlive() || t == null || !t.isAlive()) return;
            Vec3 tip = tip(ctx, 0, 3);
            Vec3 rel = t.position().subtract(ctx.caster().position()).multiply(1, 0, 1);
            double reach = u != null ? 34 : 4;
            // The target must be within reach horizontally (34 for the boss, 4 otherwise). Its
            // flat direction must also be within about 69.5° of the caster's flat facing, which is
            // a dot product of at least 0.35.
            if (rel.length() > reach || rel.normalize().dot(ctx.caster().getLookAngle().multiply(1, 0, 1).normalize()) < 0.35) return;
            held[0] = t;
            Fx.sound(ctx.level(), tip, SoundEvents.SLIME_SQUISH, 2f, 0.4f);
            Fx.aura(t, CE, end - close, 1.2f);
        });
        // Starts one tick after the catch, so held[0] is already set or known to be null when the
        // first step runs.
        Scheduler.later(close + 1, () -> Scheduler.repeat(end - close, i -> {
            LivingEntity e = held[0];
            if (e == null || !e.isAlive() || !ctx.caster().isAlive()) return false;
            // Held fast just under the arm's tip.
            Vec3 at = tip(ctx, 0, 3).add(0, -1.2, 0);
            // Players are moved through their connection so the client adopts the new position,
            // keeping their current rotation. Other entities are simply teleported.
            if (e instanceof ServerPlayer sp) sp.connection.teleport(at.x, at.y, at.z, sp.getYRot(), sp.getXRot());
            else e.teleportTo(at.x, at.y, at.z);
            // Velocity and fall distance are cleared every tick so the held entity neither drifts
            // nor builds up fall damage for the drop.
            e.setDeltaMovement(Vec3.ZERO);
            e.fallDistance = 0;
            if (i % 4 == 0) Fx.spawn(ctx.level(), ParticleTypes.FALLING_WATER, at, 6, 0.6, 0);
            // The bite happens on exactly one step, which is why it compares absolute tick offsets
            // rather than using a modulus.
            if (close + 1 + i == bite) {
                Hits.noFrames(e);
                ctx.damage(e, 36f);
                // The bite also drains the air supply.
                e.setAirSupply(Math.max(0, e.getAirSupply() - 120));
                Fx.sound(ctx.level(), at, SoundEvents.EVOKER_FANGS_ATTACK, 2f, 0.5f);
                Fx.flash(ctx.level(), at.add(0, 1, 0), CE, 2.2f, 6);
                Fx.spawn(ctx.level(), ParticleTypes.DAMAGE_INDICATOR, at.add(0, 1, 0), 8, 0.4, 0.1);
            }
            // The last step throws the entity horizontally away from the caster with a small lift.
            // Its fall distance was just reset, so only the drop after release counts.
            if (i == end - close - 1) {
                // Let go, thrown away from the caster.
                Vec3 away = e.position().subtract(ctx.caster().position()).multiply(1, 0, 1).normalize();
                Aim.push(e, away.scale(1.6).add(0, 0.4, 0));
            }
            return true;
        }));
    }

    /** Tsunami — a wall of water rolls out ahead; the moving front hits each thing once,
     *  then keeps pushing it along. */
    private static void tsunami(MoveContext ctx) {
        Umibozu u = boss(ctx);
        if (u != null) {
            u.act(Umibozu.Action.WAVE);
        }
        // The wave launches at tick 32 for the boss and tick 8 otherwise. The boss's aura at tick
        // 6 lasts 30 ticks, covering most of the wind-up.
        int at = u != null ? 32 : 8;
        if (u != null) {
            Scheduler.later(6, () -> { if (u.isAlive()) Fx.aura(u, CE, 30, 1.6f); });
        }
        Scheduler.later(at, () -> {
            if (!ctx.caster().isAlive()) return;
            ServerLevel level = ctx.level();
            Vec3 fwd = ctx.caster().getLookAngle().multiply(1, 0, 1);
            // Falls back to +z when the caster looks straight up or down, which would make the
            // flattened look zero and normalize meaningless.
            if (fwd.lengthSqr() < 0.0001) fwd = new Vec3(0, 0, 1);
            Vec3 dir = fwd.normalize();
            // Horizontal unit vector at right angles to dir. It measures how far to the side of
            // the wave's axis an entity stands.
            Vec3 perp = new Vec3(-dir.z, 0, dir.x);
            double start = big(ctx) ? 14 : 2;
            double travel = big(ctx) ? 50 : 16;
            double width = big(ctx) ? 44 : 10;
            // The wave starts start blocks ahead of the caster at sea height: 14 for the boss, 2
            // otherwise.
            Vec3 origin = new Vec3(ctx.caster().getX(), sea(ctx), ctx.caster().getZ()).add(dir.scale(start));
            int life = big(ctx) ? 50 : 26;
            SetPiece.send(level, SetPiece.TIDAL_WALL, origin, dir, (float) width, 0, (float) travel, life);
            Fx.sound(level, origin, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 3f, 0.3f);
            burst(level, origin, big(ctx) ? 10 : 3);
            Set<LivingEntity> done = new HashSet<>();
            Scheduler.repeat(life, i -> {
                // Smoothstep: the front eases out and slows near the end of its run.
                double tt = (double) (i + 1) / life;
                // Smoothstep gives s = travel·(3t² - 2t³). For the boss (travel 50, life 50) at i
                // = 24, t = 0.5 and the front is 25 blocks out. It reaches the full 50 only on the
                // last step.
                double s = travel * tt * tt * (3 - 2 * tt);
                Vec3 front = origin.add(dir.scale(s));
                // The query radius of 0.6·width covers the front's half-width plus its 3-block
                // depth. The next line cuts this down to the actual band: 6 blocks deep, width
                // wide, up to 9 above the origin.
                for (LivingEntity e : Aim.around(level, front, width * 0.6, ctx.caster())) {
                    Vec3 rel = e.position().subtract(origin);
                    double along = rel.dot(dir);
                    double lateral = Math.abs(rel.dot(perp));
                    if (Math.abs(along - s) > 3 || lateral > width / 2 || e.getY() > origin.y + 9) continue;
                    // Anything already hit is not damaged again. It gets a steady small shove
                    // along dir on each step it is still inside the front.
                    if (!done.add(e)) { Aim.addPush(e, dir.scale(0.12)); continue; }
                    ctx.damage(e, 26f);
                    Aim.push(e, dir.scale(1.6).add(0, 0.5, 0));
                    // The first contact also takes 80 air, clamped at 0.
                    e.setAirSupply(Math.max(0, e.getAirSupply() - 80));
                }
                if (i % 5 == 0) Fx.spawn(level, ParticleTypes.SPLASH, front.add(0, 2, 0), 30, width * 0.25, 0.6);
                if (i % 4 == 0) Fx.streaks(level, front.add(perp.scale(width * 0.4)).add(0, 6, 0),
                        front.subtract(perp.scale(width * 0.4)).add(0, 6, 0), CE, 14);
                return true;
            });
        });
    }

    /** Abyssal Roar — rings of cursed energy from the mouth and across the sea; everyone
     *  near is hurt, slowed, weakened and made dizzy. */
    private static void roar(MoveContext ctx) {
        Umibozu u = boss(ctx);
        if (u != null) {
            u.act(Umibozu.Action.ROAR);
        }
        // The roar fires 18 ticks in for the boss and 2 for others. Damage and effects apply once,
        // at that moment, while the visual pulses continue for another 10 ticks.
        Scheduler.later(u != null ? 18 : 2, () -> {
            if (!ctx.caster().isAlive()) return;
            ServerLevel level = ctx.level();
            // The hit radius is 80 for the boss and 12 otherwise, centred on the caster's feet
            // rather than the mouth.
            double r = big(ctx) ? 80 : 12;
            Vec3 mouth = u != null ? u.mouth() : ctx.eye();
            Vec3 fwd = ctx.caster().getLookAngle();
            // Three pulses, five ticks apart: a ring from the mouth and one across the sea.
            for (int k = 0; k < 3; k++) {
                // Delays 0, 5 and 10. For the boss the mouth ring grows 28, 38, 48 and the sea
                // ring 40, 55, 70; for others the rings stay at 5 and 8.
                int d = k * 5;
                Scheduler.later(d, () -> {
                    Fx.shockwave(level, mouth, fwd, CE, big(ctx) ? 28 + d * 2 : 5.0, 22);
                    Fx.shockwave(level, new Vec3(mouth.x, sea(ctx) + 0.2, mouth.z), Fx.UP,
                            CE, big(ctx) ? 40 + d * 3 : 8.0, 26);
                });
            }
            Fx.flash(level, mouth, CE, big(ctx) ? 6f : 1.5f, 10);
            for (LivingEntity e : ctx.around(ctx.caster().position(), r)) {
                if (skip(e)) continue;
                ctx.damage(e, 6);
                // Amplifier 1 is level II. Slowness lasts 6 s, weakness 8 s and nausea 5 s at 20
                // ticks a second.
                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 120, 1, false, true));
                e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 160, 1, false, true));
                e.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 100, 0, false, true));
            }
            if (u == null) ctx.sound(SoundEvents.RAVAGER_ROAR, 2f, 0.4f);
        });
    }

    /** Maelstrom — a whirlpool toward the aim point, dragging everything on it round and
     *  in, and down near the centre when in water. */
    private static void maelstrom(MoveContext ctx) {
        Umibozu u = boss(ctx);
        if (u != null) {
            u.act(Umibozu.Action.MAELSTROM);
        }
        ServerLevel level = ctx.level();
        // The aim point is taken once, at cast time, so the whirlpool does not follow a target
        // that moves.
        Vec3 t = aim(ctx, 64);
        Vec3 me = ctx.caster().position();
        double R = big(ctx) ? 15 : 5;
        Vec3 flat = new Vec3(t.x - me.x, 0, t.z - me.z);
        // The centre sits toward the aim point but no farther than 30 blocks for the boss and 8
        // otherwise. An aim point 50 blocks away gives a boss centre 30 blocks out.
        double far = Math.min(flat.length(), big(ctx) ? 30 : 8);
        // If the aim point is directly above or below the caster, the flat vector is zero and the
        // centre stays on the caster instead of normalizing a zero vector.
        Vec3 c = new Vec3(me.x, sea(ctx), me.z).add(flat.lengthSqr() < 0.0001 ? Vec3.ZERO : flat.normalize().scale(far));
        int life = 130;
        SetPiece.send(level, SetPiece.MAELSTROM, c, Fx.UP, (float) R, 0, 0, life);
        Fx.sound(level, c, SoundEvents.AMBIENT_UNDERWATER_ENTER, 3f, 0.5f);
        mark(level, c, R * 1.05, 60);
        // Lasts 130 ticks. After the 10-tick forming phase, damage lands when i is 20, 40, 60, 80,
        // 100 and 120, six times in all.
        Scheduler.repeat(life, i -> {
            if (i < 10) return true; // still forming, visuals only
            for (LivingEntity e : Aim.around(level, c, R * 1.2, ctx.caster())) {
                Vec3 rel = e.position().subtract(c).multiply(1, 0, 1);
                // Clamping the distance to 0.5 keeps the divisions finite for an entity at the
                // exact centre. Both in and swirl are unit vectors.
                double d = Math.max(0.5, rel.length());
                Vec3 in = rel.scale(-1 / d), swirl = new Vec3(-rel.z, 0, rel.x).scale(1 / d);
                // Pulled under near the centre when in water.
                boolean wet = e.isInWater();
                // Every tick adds 0.06 inward and 0.09 around. Entities in water within half the
                // radius also sink by 0.05 a tick.
                Aim.addPush(e, in.scale(0.06).add(swirl.scale(0.09)).add(0, wet && d < R * 0.5 ? -0.05 : 0, 0));
                if (i % 20 == 0) {
                    ctx.damage(e, 5);
                    // Air can go down to -20 here, below the 0 floor the other moves use.
                    if (wet) e.setAirSupply(Math.max(-20, e.getAirSupply() - 40));
                }
            }
            if (i % 10 == 0) Fx.spawn(level, ParticleTypes.BUBBLE_COLUMN_UP, c, 20, R * 0.4, 0.2);
            if (i % 12 == 0) Fx.vortex(level, Fx.dust(CE, 2f), c.add(0, 0.4, 0), R, 24);
            if (i % 30 == 0) Fx.sound(level, c, SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, 3f, 0.5f);
            return true;
        });
    }

    /** Black Tide — a jet of black water from the mouth toward the target, hitting
     *  everything along it every four ticks; the first hit blinds. */
    private static void blackTide(MoveContext ctx) {
        Umibozu u = boss(ctx);
        if (u != null) {
            u.act(Umibozu.Action.SPIT);
        }
        // The target is chosen once. Each step re-reads its current position, and a dead or
        // missing target sends the jet straight along the caster's look.
        LivingEntity target = ctx.target(64);
        int from = u != null ? 19 : 3;
        if (u != null) {
            Scheduler.later(4, () -> { if (u.isAlive()) gather(ctx.level(), u.mouth(), 8, 14); });
        }
        // Tracks who has been blinded, so blindness and darkness are applied once per cast while
        // damage repeats.
        Set<LivingEntity> blind = new HashSet<>();
        // Runs 17 steps from tick 19 (boss) or 3. Damage lands on steps where i is a multiple of
        // 4.
        Scheduler.later(from, () -> Scheduler.repeat(17, i -> {
            if (!ctx.caster().isAlive()) return false;
            ServerLevel level = ctx.level();
            // From the mouth toward the target's middle as it is now, else straight ahead.
            Vec3 mouth = u != null ? u.mouth() : ctx.eye().add(ctx.look().scale(0.6));
            Vec3 to = target != null && target.isAlive()
                    ? target.position().add(0, target.getBbHeight() * 0.5, 0)
                    : mouth.add(ctx.caster().getLookAngle().scale(40));
            // The jet ends 6 blocks past the aim point, capped at 64 from the mouth, then passes
            // through Aim.loadedEnd.
            Vec3 end = Aim.loadedEnd(level, mouth, mouth.add(to.subtract(mouth).normalize()
                    .scale(Math.min(64, to.distanceTo(mouth) + 6))));
            // Beams are drawn every second step with a 4-tick life, so consecutive beams overlap
            // and the jet looks continuous.
            if (i % 2 == 0) {
                // The jet: a wide ink beam with a thinner cursed-energy core.
                Fx.beam(level, mouth, end, INK, big(ctx) ? 2.6f : 0.6f, 4);
                Fx.beam(level, mouth, end, CE, big(ctx) ? 0.9f : 0.2f, 4);
                Fx.line(level, ParticleTypes.SQUID_INK, mouth, end, 1, 0.15f);
            }
            Fx.spawn(level, ParticleTypes.SQUID_INK, end, 12, 1.2, 0.15);
            Fx.spawn(level, ParticleTypes.SPLASH, end, 10, 1.2, 0.3);
            if (i % 4 == 0) {
                burst(level, end, 2.5);
                for (LivingEntity e : Aim.along(level, mouth, end, big(ctx) ? 2.2 : 0.8, ctx.caster())) {
                    if (skip(e)) continue;
                    Hits.noFrames(e);
                    ctx.damage(e, 12);
                    Aim.knockFrom(e, mouth, 0.7, 0.1);
                    e.setAirSupply(Math.max(0, e.getAirSupply() - 60));
                    if (blind.add(e)) {
                        e.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 100, 0, false, true));
                        e.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 140, 0, false, true));
                    }
                }
            }
            if (i == 0) {
                Fx.sound(level, mouth, SoundEvents.ELDER_GUARDIAN_AMBIENT, 3f, 0.4f);
            }
            return true;
        }));
    }

    /** Funayurei — up to four drowned rise in a ring round the target, keeping the
     *  caster's total under the cap; after a minute they sink back into the sea. */
    private static void funayurei(MoveContext ctx) {
        Umibozu u = boss(ctx);
        if (u != null) {
            u.act(Umibozu.Action.SUMMON);
        }
        LivingEntity target = ctx.target(64);
        Scheduler.later(u != null ? 29 : 6, () -> {
            if (!ctx.caster().isAlive()) return;
            ServerLevel level = ctx.level();
            Vec3 c = target != null && target.isAlive() ? target.position()
                    : ctx.caster().position().add(ctx.caster().getLookAngle().scale(10));
            // Counts drowned within 96 blocks of the caster whose persistent "jjk_owner" string
            // equals the caster's UUID. Drowned farther away do not count toward the cap.
            int alive = level.getEntitiesOfClass(Drowned.class,
                    ctx.caster().getBoundingBox().inflate(96),
                    d -> d.getPersistentData().getStringOr("jjk_owner", "").equals(ctx.caster().getStringUUID())).size();
            // With 4 owned drowned alive, n = min(4, 2) = 2. With 6 or more, n is zero or negative
            // and nothing spawns.
            int n = Math.min(4, MAX_DROWNED - alive);
            RandomSource r = ctx.caster().getRandom();
            for (int k = 0; k < n; k++) {
                // Spacing is even around a 4-block circle, plus a random offset of up to one
                // radian.
                double ang = Math.PI * 2 * k / Math.max(1, n) + r.nextDouble();
                Vec3 p = c.add(Math.cos(ang) * 4, 0, Math.sin(ang) * 4);
                BlockPos bp = BlockPos.containing(p);
                Drowned d = EntityTypes.DROWNED.create(level, EntitySpawnReason.MOB_SUMMONED);
                if (d == null) continue;
                // Placed at the block's floor in water, or 0.1 above it on anything else.
                d.snapTo(p.x, bp.getY() + (level.getFluidState(bp).is(FluidTags.WATER) ? 0 : 0.1), p.z,
                        r.nextFloat() * 360, 0);
                d.finalizeSpawn(level, level.getCurrentDifficultyAt(bp), EntitySpawnReason.MOB_SUMMONED, null);
                // This tag is what the cap count above reads back, so it must be written for every
                // summon.
                d.getPersistentData().putString("jjk_owner", ctx.caster().getStringUUID());
                d.setCustomName(Component.literal("Funayurei"));
                // Persistence is set so normal despawning does not remove them. The 1200-tick
                // removal below ends their life instead.
                d.setPersistenceRequired();
                if (big(ctx)) {
                    d.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 1200, 2, false, false));
                    d.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 1200, 1, false, false));
                    d.addEffect(new MobEffectInstance(MobEffects.SPEED, 1200, 0, false, false));
                }
                if (target != null) d.setTarget(target);
                level.addFreshEntity(d);
                splash(level, p, 1.2);
                Fx.embers(level, p.add(0, 0.5, 0), CE, 10, 0.8);
                mark(level, p, 1.6, 30);
                // After 1200 ticks (a minute) a still-living summon is splashed away and
                // discarded. The boss's buffs last the same 1200 ticks.
                Scheduler.later(1200, () -> { if (d.isAlive()) { Fx.spawn(level, ParticleTypes.SPLASH, d.position(), 20, 0.5, 0.3); d.discard(); } });
            }
            Fx.sound(level, c, SoundEvents.DROWNED_AMBIENT_WATER, 3f, 0.5f);
        });
    }

    /** Sea Pillars — cursed seals mark spots at and round the target, then pillars of sea
     *  burst up from them one after another. */
    private static void pillars(MoveContext ctx) {
        Umibozu u = boss(ctx);
        if (u != null) {
            u.act(Umibozu.Action.SUMMON);
        }
        ServerLevel level = ctx.level();
        LivingEntity target = ctx.target(64);
        // Centres on the target's position when one is locked, otherwise on the aim point within
        // 32.
        Vec3 c = target != null ? target.position() : aim(ctx, 32);
        RandomSource r = ctx.caster().getRandom();
        int n = big(ctx) ? 5 : 3;
        double spread = big(ctx) ? 7 : 3;
        for (int k = 0; k < n; k++) {
            // The first pillar is always under c. The rest are scattered uniformly in a square of
            // half-side spread around it: 7 for the boss, 3 otherwise.
            Vec3 p = k == 0 ? c : c.add((r.nextDouble() - 0.5) * 2 * spread, 0, (r.nextDouble() - 0.5) * 2 * spread);
            // The boss's pillars start no higher than its sea height. The base is then rounded to
            // a whole block.
            double base = big(ctx) ? Math.min(p.y, sea(ctx)) : p.y;
            Vec3 at = new Vec3(p.x, Math.round(base), p.z);
            double R = big(ctx) ? 2.6 : 1.4;
            mark(level, at, R, 34);
            Scheduler.later(12, () -> Fx.spawn(level, ParticleTypes.BUBBLE_POP, at.add(0, 0.2, 0), 14, R * 0.5, 0.1));
            // Pillars erupt in order, 3 ticks apart: for the boss at 31, 34, 37, 40 and 43.
            Scheduler.later((u != null ? 31 : 20) + k * 3, () -> {
                if (!ctx.caster().isAlive()) return;
                double H = big(ctx) ? 18 : 7;
                SetPiece.send(level, SetPiece.WATER_SPOUT, at, Fx.UP, (float) R, 0, (float) H, 34);
                Fx.shockwave(level, at.add(0, 0.3, 0), Fx.UP, CE, R * 2.2, 14);
                for (LivingEntity e : Aim.around(level, at.add(0, H * 0.5, 0), Math.max(R + 0.8, H * 0.5), ctx.caster())) {
                    Vec3 rel = e.position().subtract(at);
                    // Only entities inside a cylinder of radius R + 0.8 are hit, from 1 block
                    // below the base up to height H (18 for the boss, 7 otherwise).
                    if (rel.horizontalDistance() > R + 0.8 || rel.y < -1 || rel.y > H) continue;
                    ctx.damage(e, 18f);
                    Aim.push(e, new Vec3(0, big(ctx) ? 1.6 : 1.0, 0));
                }
                Fx.sound(level, at, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 2f, 0.7f);
            });
        }
    }

    /** Abyss Dive — anyone else blinks to the aim point with a column of water under it.
     *  The boss submerges, rises near the target, and a column bursts up under the target. */
    private static void dive(MoveContext ctx) {
        Umibozu u = boss(ctx);
        LivingEntity target = ctx.target(96);
        ServerLevel level = ctx.level();
        // A non-boss caster resolves everything at once: it teleports, then hits everything within
        // 3 of the spot for 28 and launches it upward.
        if (u == null) {
            Vec3 to = aim(ctx, 16);
            ctx.teleport(to);
            SetPiece.send(level, SetPiece.WATER_SPOUT, to, Fx.UP, 1.4f, 0, 6, 30);
            for (LivingEntity e : ctx.around(to.add(0, 1, 0), 3)) {
                ctx.damage(e, 28f);
                Aim.push(e, new Vec3(0, 1.1, 0));
            }
            return;
        }
        u.act(Umibozu.Action.SUBMERGE);
        // The boss stays under for 72 ticks, then picks where to rise.
        Scheduler.later(72, () -> {
            if (!u.isAlive()) return;
            Vec3 goal = target != null && target.isAlive() ? target.position() : u.position();
            Vec3 facing = target != null && target.isAlive() ? target.getLookAngle()
                    : goal.subtract(u.position());
            // The rise point comes from UmibozuFight.riseNear using the target's facing. If it
            // returns null, the boss emerges where it is.
            Vec3 spot = UmibozuFight.riseNear(level, goal, facing);
            if (spot != null) u.teleportTo(spot.x, spot.y, spot.z);
            if (target != null) u.faceNow(target.position());
            u.act(Umibozu.Action.EMERGE);
            // The boss still emerges when there is no living target. Only the water column is
            // skipped.
            if (target == null || !target.isAlive()) return;
            // A marked column under the target, no higher than sea level.
            Vec3 at = new Vec3(target.getX(), Math.min(target.getY(), level.getSeaLevel()), target.getZ());
            mark(level, at, 3.2, 30);
            Scheduler.later(30, () -> {
                SetPiece.send(level, SetPiece.WATER_SPOUT, at, Fx.UP, 3f, 0, 22, 40);
                Fx.shockwave(level, at.add(0, 0.3, 0), Fx.UP, CE, 7, 16);
                // The boss itself is excluded from the query. The next line cuts the hit zone to a
                // cylinder of radius 4.5 and height 22 above the marked spot.
                for (LivingEntity e : Aim.around(level, at.add(0, 6, 0), 8, u)) {
                    Vec3 rel = e.position().subtract(at);
                    if (rel.horizontalDistance() > 4.5 || rel.y < -1 || rel.y > 22) continue;
                    ctx.damage(e, 28f);
                    Aim.push(e, new Vec3(0, 2.0, 0));
                }
                Fx.sound(level, at, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 3f, 0.4f);
            });
        });
    }

    /** Bottomless Ladle — the sea pours down over the target for 30 ticks; anyone under it
     *  is hit and slowed, and the first time also left drowning. */
    private static void ladle(MoveContext ctx) {
        Umibozu u = boss(ctx);
        if (u != null) {
            u.act(Umibozu.Action.LADLE);
        }
        ServerLevel level = ctx.level();
        LivingEntity target = ctx.target(64);
        Vec3 t = target != null ? target.position() : aim(ctx, 24);
        double R = big(ctx) ? 5.5 : 2.5;
        // For the boss the pour lands no higher than sea level.
        Vec3 at = new Vec3(t.x, big(ctx) ? Math.min(t.y, sea(ctx)) : t.y, t.z);
        mark(level, at, R, 40);
        Fx.sound(level, at, SoundEvents.ELDER_GUARDIAN_CURSE, 1.2f, 0.6f);
        // The pour starts at tick 32 for the boss and tick 10 otherwise, and runs 30 steps.
        int pour = u != null ? 32 : 10;
        Set<LivingEntity> soaked = new HashSet<>();
        // The target spot is fixed at cast time; only the pour's top follows the arm.
        Scheduler.later(pour, () -> Scheduler.repeat(30, i -> {
            if (!ctx.caster().isAlive()) return false;
            // The pour falls from high over the target, leaning slightly toward the arm's tip.
            Vec3 top = u != null ? u.armPoint(0, 4) : at.add(0, 8, 0);
            // The source leans 15% of the way from the spot toward the arm tip horizontally. It
            // sits at least 6 above the spot, or at the arm's height if higher.
            Vec3 from = new Vec3(at.x + (top.x - at.x) * 0.15, Math.max(at.y + 6, top.y), at.z + (top.z - at.z) * 0.15);
            if (i % 2 == 0) {
                // The pour: sea colour, ink, cursed-energy core.
                Fx.beam(level, from, at, SEA, (float) (R * 0.7), 4);
                Fx.beam(level, from, at, INK, (float) (R * 0.4), 4);
                Fx.beam(level, from, at, CE, (float) (R * 0.15), 4);
                Fx.pillar(level, ParticleTypes.FALLING_WATER, at, R * 0.6, from.y - at.y, 30);
            }
            if (i % 5 == 0) {
                splash(level, at, R);
                Fx.spawn(level, ParticleTypes.SQUID_INK, at.add(0, 1, 0), 16, R * 0.5, 0.1);
            }
            if (i % 10 == 0) {
                // Hits come on steps 0, 10 and 20, three rounds in all. The wide query is cut down
                // to the falling column on the next line.
                for (LivingEntity e : Aim.around(level, at.add(0, 3, 0), R + 3, ctx.caster())) {
                    Vec3 rel = e.position().subtract(at);
                    // Only those inside the falling column.
                    if (rel.horizontalDistance() > R || rel.y > from.y - at.y || rel.y < -2 || skip(e)) continue;
                    Hits.noFrames(e);
                    // The first hit deals 20 and later ones deal 6. The check runs before
                    // soaked.add, so it still sees the entity as not yet soaked on that first hit.
                    ctx.damage(e, soaked.contains(e) ? 6f : 20f);
                    e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 2, false, true));
                    // Waterlogging starts only once per entity per cast, on its first hit.
                    if (soaked.add(e)) waterlog(ctx, e);
                }
            }
            if (i == 0) Fx.sound(level, at, SoundEvents.GENERIC_SPLASH, 4f, 0.4f);
            return true;
        }));
    }

    /** Soaked: for eight seconds the air drains even on dry land, and once it is gone
     *  every second hurts. */
    private static void waterlog(MoveContext ctx, LivingEntity e) {
        // Entities that can breathe underwater, or that have water breathing, are left alone
        // entirely.
        if (e.canBreatheUnderwater() || MobEffectUtil.hasWaterBreathing(e)) return;
        // Runs 160 ticks, eight seconds at 20 a second. It stops early if either the victim or the
        // caster dies.
        Scheduler.repeat(160, i -> {
            if (!e.isAlive() || !ctx.caster().isAlive()) return false;
            // Drains 10 air a tick down to -20. From a full 300, air hits 0 after 30 ticks.
            e.setAirSupply(Math.max(-20, e.getAirSupply() - 10));
            // Once air is at or below 0, damage of 4 lands every 20 ticks: at most eight hits over
            // the whole run.
            if (e.getAirSupply() <= 0 && i % 20 == 0) {
                ctx.damage(e, 4f);
                Fx.spawn(ctx.level(), ParticleTypes.BUBBLE, e.getEyePosition(), 8, 0.3, 0.05);
            }
            if (i % 10 == 0) Fx.spawn(ctx.level(), ParticleTypes.DRIPPING_WATER, e.position().add(0, e.getBbHeight(), 0), 4, 0.3, 0);
            return true;
        });
    }

    /** Brine Barrage — two volleys of homing orbs, one from each arm, spread over everyone
     *  in range, highest first. */
    private static void barrage(MoveContext ctx) {
        Umibozu u = boss(ctx);
        if (u != null) {
            u.act(Umibozu.Action.HURL);
        }
        ServerLevel level = ctx.level();
        for (int volley = 0; volley < 2; volley++) {
            int arm = volley == 0 ? 1 : 0; // the strike side, then the off side
            // Boss volleys fly at ticks 20 and 30. Others fire at 4 and 10.
            Scheduler.later(u != null ? (volley == 0 ? 20 : 30) : 4 + volley * 6, () -> {
                if (!ctx.caster().isAlive()) return;
                Vec3 from = u != null ? u.armPoint(arm, 4) : ctx.eye();
                // Everyone in range, whatever their altitude; shots loop over the list if
                // there are more shots than targets.
                List<LivingEntity> targets = new ArrayList<>(Aim.around(level, ctx.caster().position(),
                        big(ctx) ? 72 : 24, ctx.caster()));
                // The target list is rebuilt for each volley, so the second volley picks up anyone
                // who arrived or rose in the meantime.
                targets.removeIf(DrownedSeaTechnique::skip);
                // Highest first; the locked target goes to the front if it wasn't found.
                targets.sort((a, b) -> Double.compare(b.getY(), a.getY()));
                LivingEntity main = ctx.target(big(ctx) ? 72 : 24);
                // The locked target is put first only if the area query missed it. If it was
                // found, it keeps its height-sorted place.
                if (main != null && !targets.contains(main)) targets.addFirst(main);
                int n = big(ctx) ? 3 : 2;
                for (int k = 0; k < n; k++) {
                    // Shots cycle through the list with k % size. With one target, every shot aims
                    // at it; with none, they fly along the caster's look with no homing.
                    LivingEntity t = targets.isEmpty() ? null : targets.get(k % targets.size());
                    Vec3 to = t != null ? t.position().add(0, t.getBbHeight() * 0.5, 0)
                            : from.add(ctx.caster().getLookAngle().scale(30));
                    // The spread is added to the world x component, not across the aim. For n = 3
                    // it is -0.12, -0.04 and 0.04, with 0.12 lift on every shot. The speed is 1.7
                    // for the boss and 1.2 otherwise.
                    Vec3 v = to.subtract(from).normalize().add((k - n / 2.0) * 0.08, 0.12, 0).normalize().scale(big(ctx) ? 1.7 : 1.2);
                    orb(ctx, from, v, t);
                }
                Fx.sound(level, from, SoundEvents.TRIDENT_RIPTIDE_3.value(), 3f, 0.5f);
                Fx.spawn(level, ParticleTypes.SPLASH, from, 30, 1.5, 0.5);
            });
        }
    }

    /** One cursed brine orb: homes gently on its target and bursts on hitting an enemy
     *  or a block. */
    private static void orb(MoveContext ctx, Vec3 from, Vec3 vel, @Nullable LivingEntity homing) {
        float size = big(ctx) ? 1.6f : 0.6f;
        // The orb's size and impact radius follow the caster's scale, and 70 is passed as its
        // lifetime to TechniqueProjectile.spawn.
        TechniqueProjectile.spawn(ctx.caster(), TechniqueProjectile.Visual.ORB, INK, size, from, vel, 70,
                new TechniqueProjectile.Behavior() {
            @Override
            public void onTick(TechniqueProjectile p, ServerLevel level) {
                if (homing != null && homing.isAlive()) {
                    Vec3 want = homing.position().add(0, homing.getBbHeight() * 0.5, 0)
                            .subtract(p.position()).normalize().scale(p.getDeltaMovement().length());
                    // Each tick keeps 90% of the current velocity and adds 10% of a vector toward
                    // the target's middle at the same speed. This bends the path gradually and
                    // keeps its speed close to what it was.
                    p.setDeltaMovement(p.getDeltaMovement().scale(0.9).add(want.scale(0.1)));
                }
                if (p.tickCount % 2 == 0) {
                    Fx.spawn(level, ParticleTypes.FALLING_WATER, p.position(), 3, 0.3, 0);
                    Fx.one(level, Fx.dust(CE, 2.2f), p.position(), Vec3.ZERO);
                }
            }

            @Override
            public boolean onHitEntity(TechniqueProjectile p, ServerLevel level, LivingEntity target) {
                // Allies and the caster return false before pop, so touching them deals no damage.
                if (Aim.isAlly(target, ctx.caster()) || target == ctx.caster()) return false;
                pop(p, level);
                return true;
            }

            @Override
            public boolean onHitBlock(TechniqueProjectile p, ServerLevel level, BlockHitResult hit) {
                pop(p, level);
                return true;
            }

            // Both hit paths end here. Damage of 10 and 40 air loss go to everyone in the burst
            // radius, not only the entity struck.
            private void pop(TechniqueProjectile p, ServerLevel level) {
                Vec3 at = p.position();
                double r = big(ctx) ? 3.2 : 1.5;
                for (LivingEntity e : Aim.around(level, at, r, ctx.caster())) {
                    if (skip(e)) continue;
                    Hits.noFrames(e);
                    ctx.damage(e, 10f);
                    Aim.knockFrom(e, at, 0.9, 0.3);
                    e.setAirSupply(Math.max(0, e.getAirSupply() - 40));
                }
                splash(level, at, r);
                burst(level, at, r);
                Fx.sound(level, at, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 1.6f, 0.6f);
            }
        });
    }

    /** Breach — anyone else blinks to the aim point and crashes down. The boss leaps out of
     *  the sea, swatting anything its body touches, then crashes down in front with a wave. */
    private static void breach(MoveContext ctx) {
        Umibozu u = boss(ctx);
        ServerLevel level = ctx.level();
        // A non-boss caster resolves at once: it teleports and hits everything within 4 for 40.
        if (u == null) {
            Vec3 to = aim(ctx, 12);
            ctx.teleport(to);
            splash(level, to, 3);
            burst(level, to, 3);
            for (LivingEntity e : ctx.around(to, 4)) {
                ctx.damage(e, 40f);
                Aim.knockFrom(e, to, 1.2, 0.6);
            }
            return;
        }
        u.act(Umibozu.Action.BREACH);
        // Shared by the swatting loop and the landing, so entities hit in the air take reduced
        // landing damage.
        Set<LivingEntity> swatted = new HashSet<>();
        Fx.sound(level, u.position(), SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 6f, 0.3f);
        Scheduler.later(22, () -> { // the leap out of the water
            if (!u.isAlive()) return;
            Fx.sound(level, u.position(), SoundEvents.GENERIC_SPLASH, 8f, 0.3f);
            Fx.pillar(level, ParticleTypes.FALLING_WATER, u.position(), 10, 28, 120);
            burst(level, u.position(), 14);
        });
        // Runs 26 ticks from tick 22, covering the time the body is out of the water. Each body
        // part's box, grown by 1.5, is checked for contact.
        Scheduler.later(22, () -> Scheduler.repeat(26, i -> { // anything the body touches is swatted once
            if (!u.isAlive()) return false;
            for (UmibozuPart part : u.getSubEntities()) {
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                        part.getBoundingBox().inflate(1.5),
                        other -> other != u && other.isAlive() && !Aim.isAlly(other, u) && !skip(other))) {
                    // Membership in swatted limits each entity to one swat of 30, whichever part
                    // touches it first.
                    if (!swatted.add(e)) continue;
                    ctx.damage(e, 30f);
                    Aim.knockFrom(e, u.position(), 2.0, 1.0);
                    Fx.impact(level, e.position().add(0, 1, 0), CE, 1.6f);
                }
            }
            return true;
        }));
        // Lands at tick 52, four ticks after the swatting loop ends at 48.
        Scheduler.later(52, () -> { // the plunge back in: the whole front goes up
            if (!u.isAlive()) return;
            Vec3 fwd = u.getLookAngle().multiply(1, 0, 1);
            // Falls back to +z if the boss faces straight up or down.
            fwd = fwd.lengthSqr() < 0.0001 ? new Vec3(0, 0, 1) : fwd.normalize();
            // Where the head comes down, at the body's height.
            Vec3 head = u.getSubEntities()[0].position();
            Vec3 at = new Vec3(head.x, u.getY(), head.z);
            double r = 14;
            for (LivingEntity e : Aim.around(level, at.add(0, 3, 0), r + 2, u)) {
                if (skip(e) || Math.abs(e.getY() - at.y) > 10) continue;
                Hits.noFrames(e);
                // Swatted entities take 16 here and everyone else 40. Entities more than 10 blocks
                // above or below the body's height are ignored.
                ctx.damage(e, swatted.contains(e) ? 16f : 40f);
                Aim.knockFrom(e, at, 2.2, 1.0);
            }
            splash(level, at, r);
            burst(level, at, r);
            Fx.impact(level, at.add(0, 0.5, 0), CE, 3.5f);
            SetPiece.send(level, SetPiece.TIDAL_WALL, at, fwd, 40, 0, 26, 34);
            Fx.sound(level, at, SoundEvents.GENERIC_EXPLODE.value(), 4f, 0.4f);
            Fx.sound(level, at, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 6f, 0.3f);
            Fx.shakeNear(level, at, 96, 24);
        });
    }
}
