package com.melberel.jjk.technique.higuruma;

import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.domain.DomainSpec;
import com.melberel.jjk.domain.DomainStyle;
import com.melberel.jjk.domain.Metronome;
import com.melberel.jjk.domain.opening.OpeningScript;
import com.melberel.jjk.domain.prop.DomainProp;
import com.melberel.jjk.domain.prop.PropKind;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.npconly.SetPieces;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Destruction;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.util.Stun;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Deadly Sentencing</b> - Hiromi Higuruma. Outside the domain he fights in close
 * with Judgeman's gavel:
 * <ul>
 *   <li><b>Gavel Strike</b> - a quick, heavy blow with Judgeman's gavel.</li>
 *   <li><b>Enlarged Gavel</b> - the gavel grows with the charge; the slam ahead of you
 *       knocks everything up, and a strong enough charge carves a crater.</li>
 *   <li><b>Gavel Sweep</b> - a wide horizontal swing across the front arc.</li>
 *   <li><b>Judgeman</b> - Judgeman rises behind your target and rings the bell; then the
 *       target is stunned, glows and carries the mark for a time, taking <i>+30%</i>
 *       damage from your gavel.</li>
 * </ul>
 * The domain is a courtroom; its sure hit spares victims the {@link Court} holds frozen.
 * {@link #marked(LivingEntity)} lets other systems read the mark.
 */
public class DeadlySentencingTechnique extends CursedTechnique {

    public static final String ID = "deadly_sentencing";
    public static final int GOLD = 0xD9B44A;
    public static final int DARK = 0x2A2018;

    /** Targets currently carrying Judgeman's mark -> the game time the mark expires. */
    private static final Map<LivingEntity, Long> MARKED = new WeakHashMap<>();
    /** How long the mark lasts: 8 s. */
    static final int MARK_TICKS = 160;
    /** Damage bonus on marked targets. */
    static final float MARK_BONUS = 1.3f;

    /** The gavel's knock: a wooden hit over a light anvil ring. */
    static final Sfx.Cue KNOCK = Sfx.cue("gavel_knock",
            Sfx.layer(SoundEvents.WOOD_HIT, 1.2f, 0.6f),
            Sfx.layer(SoundEvents.ANVIL_LAND, 0.35f, 1.5f),
            Sfx.layer(SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.9f, 0.7f));
    /** The enlarged gavel's slam: anvil, blast and breaking wood and stone. */
    static final Sfx.Cue SLAM = Sfx.cue("gavel_slam",
            Sfx.layer(SoundEvents.ANVIL_LAND, 1.0f, 0.5f),
            Sfx.layer(SoundEvents.GENERIC_EXPLODE.value(), 0.6f, 1.3f),
            Sfx.layer(SoundEvents.WOOD_BREAK, 1.4f, 0.5f),
            Sfx.layer(SoundEvents.STONE_BREAK, 1.2f, 0.6f, 2));

    public DeadlySentencingTechnique() {
        super(ID, "Deadly Sentencing");
        description("A courtroom of your own: in your domain Judgeman tries one defendant"
                + " and confiscates their technique if they're found guilty. Outside it you"
                + " fight in close with Judgeman's gavel, conjured and resized at will.");
        colors(GOLD, DARK);
        weight(1);
        addMove(Move.tap("gavel_strike", "Gavel Strike")
                .desc("Conjure Judgeman's gavel and bring it down on the target in front of you: a heavy close blow that staggers it")
                .unlock(Grade.GRADE_4).cost(12f).cooldownSeconds(2.5f)
                .damage(12f).anim("hg_gavel_strike").releaseDelay(-1)
                .onCast(DeadlySentencingTechnique::strike));
        addMove(Move.charge("enlarged_gavel", "Enlarged Gavel")
                .desc("Hold to make the gavel grow huge, release to slam it down ahead of you: a wide crushing blow that cracks the ground and knocks everyone up")
                .unlock(Grade.GRADE_3).cost(36f).cooldownSeconds(9.0f)
                .damage(34f, "max").charge(10, 40).slowWhileCharging(0.6f)
                .chargeAnim("hg_gavel_raise").anim("hg_gavel_smash").releaseDelay(-1)
                .whileCharging(DeadlySentencingTechnique::grow)
                .onCast(DeadlySentencingTechnique::smash));
        addMove(Move.tap("gavel_sweep", "Gavel Sweep")
                .desc("Lengthen the gavel's handle and sweep it round in one wide horizontal swing: everyone in front of you is struck and knocked aside")
                .unlock(Grade.GRADE_2).cost(26f).cooldownSeconds(6.0f)
                .damage(16f).anim("hg_gavel_sweep").releaseDelay(-1)
                .onCast(DeadlySentencingTechnique::sweep));
        addMove(Move.tap("judgeman", "Judgeman")
                .desc("Judgeman rises behind your target and weighs it: it is held still for a moment and stays under investigation for 8 s - it glows, and your gavel blows hit it 30% harder")
                .unlock(Grade.GRADE_2).cost(32f).cooldownSeconds(18.0f)
                .needsTarget(16.0).anim("hg_judgeman").releaseDelay(-1)
                .onCast(DeadlySentencingTechnique::judgeman));

        domain(DomainSpec.builder(ID, "Deadly Sentencing").subtitle("\u8a85\u4f0f\u8cdc\u6b7b")
                .style(DomainStyle.SANCTUM).color(GOLD).size(16.0).seconds(30f)
                .outside(0x17130F).sky(0x040404, 0x15110D).fog(0x0D0B09, 70f)
                .floor(Blocks.POLISHED_DEEPSLATE.defaultBlockState(), Blocks.DEEPSLATE_TILES.defaultBlockState())
                .light(9).metronome(Metronome.SHRINE).anim("hg_domain")
                .unclashable().spares()
                .opening(OpeningScript.builder()
                        .signCue(OpeningScript.COURT_SIGN).burstCue(OpeningScript.COURT_BURST).build())
                .interior(DeadlySentencingTechnique::courtroom)
                .onTick((d, owner, inside) -> Court.domainTick(d, owner))
                .onClose((d, owner) -> Court.domainClosed(d))
                .sureHitFilter((d, owner, v) -> !Court.frozen(v)));
    }

    /** Damage a target, with the mark bonus if it carries Judgeman's mark. */
    static boolean hit(MoveContext ctx, LivingEntity t, float base) {
        Long until = MARKED.get(t);
        // The mark counts only while game time is strictly before the stored expiry, so a mark set
        // at tick 1000 boosts hits up to tick 1159 and not at 1160; expired entries stay in the
        // map until overwritten or the entity is collected.
        boolean marked = until != null && t.level().getGameTime() < until;
        return ctx.damage(t, base * (marked ? MARK_BONUS : 1f));
    }

    /** Horizontal direction, flattened and normalised; straight +Z if there is none. */
    private static Vec3 flat(Vec3 v) {
        Vec3 h = new Vec3(v.x, 0, v.z);
        // A look straight up or down flattens to almost nothing, and normalising that would give
        // NaN, so a fixed +Z stands in below a squared length of 1e-4.
        return h.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : h.normalize();
    }

    static void strike(MoveContext ctx) {
        LivingEntity me = ctx.caster();
        Fx.punchSwing(me, true, 1.1f);
        // The blow lands 4 ticks after the swing so the hit matches the animation; the caster may
        // die in between, so liveness is checked again.
        Scheduler.later(4, () -> {
            if (!me.isAlive()) return;
            ServerLevel level = ctx.level();
            LivingEntity t = ctx.target(4.5);
            // With no target within 4.5 the effects still play 2.5 ahead of the eye, at half
            // strength, so a miss is visible.
            Vec3 at = t != null ? t.position().add(0, t.getBbHeight() * 0.7, 0) : ctx.eye().add(ctx.look().scale(2.5));
            if (t != null) {
                hit(ctx, t, 12f);
                Aim.knockFrom(t, me.position(), 0.8, 0.2);
                Stun.apply(t, 6);
            }
            Fx.impact(level, at, ctx.look(), GOLD, t != null ? 1.0f : 0.5f);
            Sfx.play(level, at, KNOCK, 1.0f);     // dry wood knock + heavy metal
            ctx.shake(3);
        });
    }

    static void grow(MoveContext ctx) {
        // Charge effects run every 6th tick and the creak every 12th, keeping particle and sound
        // spam bounded over a 10 to 40 tick charge.
        if (ctx.ticks() % 6 != 0) return;
        float c = ctx.charge();
        Vec3 hand = ctx.hand(true).add(0, 0.6 + c, 0);
        Fx.spawn(ctx.level(), Fx.dust(GOLD, 0.6f + c * 0.6f), hand, 3 + (int) (c * 6), 0.2 + c * 0.4, 0.02);
        if (ctx.ticks() % 12 == 0)                // a wooden creak that deepens with the charge
            ctx.soundAt(hand, SoundEvents.WOOD_PLACE, 0.6f + c * 0.4f, 0.6f - c * 0.25f);
    }

    static void smash(MoveContext ctx) {
        LivingEntity me = ctx.caster();
        // Charge is read once, before the delay, so everything in the slam scales from the value
        // at release.
        float c = ctx.charge();
        Fx.punchSwing(me, true, 1.4f + c);
        Scheduler.later(5, () -> {
            if (!me.isAlive()) return;
            ServerLevel level = ctx.level();
            Vec3 fwd = flat(ctx.look());
            // The slam point moves out with charge: 2.6 ahead at no charge, 3.8 at full.
            Vec3 point = me.position().add(fwd.scale(2.6 + c * 1.2));
            // Radius 2.2 to 3.8 and damage 10 to 34 as charge goes 0 to 1; half charge gives
            // radius 3.0 and 22 damage.
            double radius = 2.2 + 1.6 * c;
            float dmg = 10f + 24f * c;
            for (LivingEntity e : Aim.around(level, point.add(0, 0.8, 0), radius, me)) {
                if (Aim.isAlly(e, me)) continue;
                hit(ctx, e, dmg);
                Aim.knockFrom(e, point, 0.5 + c * 0.6, 0.45 + c * 0.35);
            }
            // The crater needs both griefing permission and more than 0.35 charge, so short taps
            // never dig.
            if (ctx.canGrief() && c > 0.35f)
                Destruction.crater(level, point.add(0, -0.5, 0), 1.2 + c * 1.4, 1.0f + c);
            Fx.shockwave(level, point.add(0, 0.1, 0), Fx.UP, GOLD, radius * 1.4, 12);
            Fx.dustWave(level, point, radius, 10 + (int) (c * 10));
            Fx.chunkBurst(level, point.add(0, 0.3, 0), Fx.UP, 8 + (int) (c * 14), 0.4f + c * 0.3f);
            Fx.impact(level, point.add(0, 0.6, 0), Fx.UP.reverse(), GOLD, 1.0f + c);
            Sfx.play(level, point, SLAM, 0.8f + c * 0.6f);
            Fx.shakeNear(level, point, 14, 6 + (int) (c * 8));
        });
    }

    static void sweep(MoveContext ctx) {
        LivingEntity me = ctx.caster();
        Fx.punchSwing(me, false, 1.3f);
        Scheduler.later(5, () -> {
            if (!me.isAlive()) return;
            ServerLevel level = ctx.level();
            Vec3 fwd = flat(ctx.look());
            Vec3 eye = me.position().add(0, me.getBbHeight() * 0.6, 0);
            int n = 0;
            for (LivingEntity e : Aim.around(level, eye, 5.2, me)) {
                if (Aim.isAlly(e, me)) continue;
                // Direction to each victim is flattened too, so height differences do not shrink
                // the arc test.
                Vec3 to = flat(e.position().subtract(me.position()));
                // The dot of two unit vectors against cos 78 degrees keeps anyone within 78
                // degrees either side of facing, a 156 degree arc.
                if (to.dot(fwd) < Math.cos(Math.toRadians(78))) continue;      // a wide front arc
                hit(ctx, e, 16f);
                // The side vector is fwd turned a quarter turn in the horizontal plane, so victims
                // are shoved across the swing with a little forward and upward push.
                Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
                Aim.push(e, side.scale(1.1).add(fwd.scale(0.6)).add(0, 0.35, 0));
                n++;
            }
            Fx.slash(level, eye.add(fwd.scale(1.6)), fwd, 0, GOLD, 4.5f, 8);
            Sfx.play(level, eye, KNOCK, n > 0 ? 1.0f : 0.6f);
            ctx.soundAt(eye, SoundEvents.PLAYER_ATTACK_SWEEP, 1.2f, 0.6f);
        });
    }

    static void judgeman(MoveContext ctx) {
        LivingEntity me = ctx.caster();
        LivingEntity t = ctx.target(16.0);
        // Without a target within 16 nothing is spawned and no mark is set.
        if (t == null) return;
        ServerLevel level = ctx.level();
        Vec3 away = flat(t.position().subtract(me.position()));
        // Judgeman appears 1.6 beyond the target on the far side from the caster, facing back
        // toward it.
        Vec3 at = t.position().add(away.scale(1.6));
        DomainProp jm =
                SetPieces.spawn(level,
                        PropKind.JUDGEMAN, at,
                        SetPieces.yawAlong(away.reverse()), 0.9f, 60);
        Scheduler.later(4, jm::special);
        Fx.spawn(level, Fx.dust(0x16121A, 1.4f), at.add(0, 1.4, 0), 30, 0.5, 0.05);
        Fx.sound(level, at, SoundEvents.SOUL_ESCAPE.value(), 1.2f, 0.5f);
        Fx.sound(level, at, SoundEvents.BELL_BLOCK, 0.9f, 0.5f);     // THE bell

        // The verdict lands 14 ticks after the bell; a target that died meanwhile gets no stun,
        // glow or mark.
        Scheduler.later(14, () -> {
            if (!t.isAlive()) return;
            Stun.apply(t, 20);
            // Glowing lasts 160 ticks to match MARK_TICKS, so the glow ends as the mark expires.
            t.addEffect(new MobEffectInstance(MobEffects.GLOWING, 160, 0, false, false, true));
            // Recasting on a marked target resets the expiry rather than stacking time.
            MARKED.put(t, t.level().getGameTime() + MARK_TICKS);
            Fx.spawn(level, Fx.dust(GOLD, 0.9f), t.position().add(0, t.getBbHeight() * 0.6, 0), 16, 0.4, 0.03);
            Fx.sound(level, t.position(), SoundEvents.ANVIL_LAND, 0.6f, 0.7f);   // an anvil lands
        });
    }

    // ---------- the mark ----------

    /** Is this entity carrying Judgeman's mark right now? */
    public static boolean marked(LivingEntity e) {
        Long until = MARKED.get(e);
        return until != null && e.level().getGameTime() < until;
    }

    // ---------- the courtroom ----------

    /**
     * A dim courtroom: the dark-wood witness stand ahead, the tall panelled wall behind
     * it, the defence and prosecution lecterns, the rail across the floor, a red carpet,
     * and two rows of gallery seats. One Judgeman hovers over the bench.
     */
    static void courtroom(DomainManager.Domain d, LivingEntity owner) {
        Vec3 f = Court.forward(d);                       // toward the wall the bench stands against
        // s is f turned a quarter turn horizontally, so side offsets in at() run across the room.
        Vec3 s = new Vec3(-f.z, 0, f.x);
        Direction toBench = Direction.getApproximateNearest(f.x, 0, f.z);
        Direction toBack = toBench.getOpposite();

        BlockState wood = Blocks.DARK_OAK_PLANKS.defaultBlockState();
        BlockState slab = Blocks.DARK_OAK_SLAB.defaultBlockState()
                .setValue(SlabBlock.TYPE, SlabType.BOTTOM);
        BlockState pilaster = Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState();

        // THE WITNESS STAND: a two-layer partition nine wide, with slab tops and a step
        // in front of it.
        for (int i = -4; i <= 4; i++) {
            // Posts at 2 and 4 out from the centre give five alternating pilasters along the
            // nine-wide front.
            boolean post = Math.abs(i) == 4 || Math.abs(i) == 2;
            for (int h = 0; h <= 2; h++)
                d.place(at(d, f, s, 9, i, h), post ? pilaster : wood);
            for (int h = 0; h <= 3; h++)
                d.place(at(d, f, s, 10, i, h), wood);
            d.place(at(d, f, s, 9, i, 3), slab);
            d.place(at(d, f, s, 10, i, 4), slab);
            d.place(at(d, f, s, 8, i, 0), Blocks.DARK_OAK_STAIRS
                    .defaultBlockState().setValue(StairBlock.FACING, toBench));
        }
        // Placed after the loop so the gold seal replaces the plank at the centre of the stand.
        d.place(at(d, f, s, 9, 0, 1), Blocks.GOLD_BLOCK.defaultBlockState());   // the seal

        // THE BACK WALL behind the stand: seven wide, capped with upside-down stairs.
        for (int i = -3; i <= 3; i++) {
            for (int h = 0; h <= 6; h++)
                d.place(at(d, f, s, 12, i, h), Math.abs(i) == 3 ? pilaster : wood);
            d.place(at(d, f, s, 12, i, 7), Blocks.DARK_OAK_STAIRS
                    .defaultBlockState().setValue(StairBlock.FACING, toBench)
                    .setValue(StairBlock.HALF, Half.TOP));
        }
        // Placed after the wall loop so it overwrites the centre wall plank.
        d.place(at(d, f, s, 12, 0, 5), Blocks.GOLD_BLOCK.defaultBlockState());  // the judge's seal
        for (int i : new int[]{-4, 4})
            d.place(at(d, f, s, 10, i, 5), Blocks.LANTERN.defaultBlockState());

        // THE LECTERNS: defence and prosecution, facing away from the witness stand.
        for (int i : new int[]{-4, 4})
            d.place(at(d, f, s, 4, i, 0), Blocks.LECTERN
                    .defaultBlockState().setValue(LecternBlock.FACING, toBack));

        // THE RAIL: a dark-oak fence across the floor, open in the middle.
        for (int i = -7; i <= 7; i++)
            if (Math.abs(i) > 1)
                d.place(at(d, f, s, 1, i, 0), Blocks.DARK_OAK_FENCE
                        .defaultBlockState());
        // A RED CARPET runs from the gallery to the witness stand.
        for (int k = -6; k <= 7; k++)
            d.place(at(d, f, s, k, 0, 0), Blocks.CARPET.red()
                    .defaultBlockState());
        // THE GALLERY: two rising rows of stair seats, split by the aisle.
        for (int row = 0; row < 2; row++)
            for (int i = -6; i <= 6; i++)
                if (Math.abs(i) > 1) {
                    // Row 0 sits 4 back at ground level, row 1 sits 6 back one block up.
                    d.place(at(d, f, s, -4 - row * 2, i, row), Blocks.DARK_OAK_STAIRS
                            .defaultBlockState().setValue(StairBlock.FACING, toBack));
                    // Row 1 needs a plank under each raised seat; the aisle gap is skipped like
                    // the seats above.
                    if (row == 1) d.place(at(d, f, s, -6, i, 0), wood);
                }

        // JUDGEMAN hovers over the bench.
        Vec3 jm = d.center.add(f.scale(11.2));
        d.prop(PropKind.JUDGEMAN,
                new Vec3(jm.x, d.groundY() + 2.2, jm.z),
                SetPieces.yawAlong(f.reverse()), 1.5f);
    }

    /** The block {@code fwd} metres ahead of centre, {@code side} metres across and {@code h} above the ground. */
    private static BlockPos at(DomainManager.Domain d, Vec3 f, Vec3 s, double fwd, double side, int h) {
        Vec3 p = d.center.add(f.scale(fwd)).add(s.scale(side));
        // Offsets are rounded to blocks only here, so fractional f and s directions from a
        // diagonal facing still land on whole blocks.
        return BlockPos.containing(p.x, d.groundY() + h, p.z);
    }
}
