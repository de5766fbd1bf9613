package com.melberel.jjk.technique.ratio;

import com.melberel.jjk.fx.AnimeHint;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.FxOptions;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.technique.divergentfist.Oomph;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Scheduler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Ratio Technique: the target is divided into ten parts and a strike on the 7:3 point is a critical.
 *
 * <p>MARK pins a target so the next ten melee hits on it crit. BLUNT STRIKE and CHAIN are blade
 * strikes scored through the same crit roll. OVERTIME buffs strength, speed, haste and resistance
 * and raises the crit chance, leaving weakness and slowness when it ends. COLLAPSE caves in the
 * ground at the aim point, and OVERTIME: MAX is a single guaranteed critical that blasts the target away.
 */
public class RatioTechnique extends CursedTechnique {

    public static final int GOLD = 0xE8D8A0, BLUE = 0x3A6ABA;
    // Pale colour for the ruler line, and the tie's cloth and spot colours for the Overtime change.
    private static final int LINE = 0xFFF6E0, TIE = 0xD8B860, TIE_SPOT = 0x3A2E1C;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static final String MARK = "ratio/mark", OVERTIME = "ratio/overtime";
    private static final int BLUNT_DELAY = 5;
    // Marked target per caster, and how many hits have landed on it so far — the mark lasts
    // ten hits and then ends on its own.
    private static final Map<UUID, UUID> MARKS = new HashMap<>();
    private static final Map<UUID, Integer> MARK_COUNT = new HashMap<>();
    static final int MARK_HITS = 10;

    static final Sfx.Cue CRUNCH = Sfx.cue("ratio_crunch", Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 1f, 0.7f), Sfx.layer(SoundEvents.PLAYER_ATTACK_CRIT, 0.8f, 0.8f), Sfx.layer(SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR, 0.55f, 1.1f), Sfx.layer(SoundEvents.ANVIL_LAND, 0.2f, 1.7f), Sfx.layer(SoundEvents.SHIELD_BREAK, 0.4f, 1.2f), Sfx.layer(SoundEvents.PLAYER_ATTACK_STRONG, 0.6f, 0.8f));
    static final Sfx.Cue BLUNT = Sfx.cue("ratio_blunt", Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 1f, 0.85f), Sfx.layer(SoundEvents.PLAYER_ATTACK_STRONG, 0.8f, 0.8f), Sfx.layer(SoundEvents.IRON_GOLEM_ATTACK, 0.5f, 0.9f));
    static final Sfx.Cue MEASURE = Sfx.cue("ratio_measure", Sfx.layer(SoundEvents.CROSSBOW_LOADING_MIDDLE, 0.5f, 1.4f), Sfx.layer(SoundEvents.LEVER_CLICK, 0.3f, 1.3f, 2));
    static final Sfx.Cue CLOCK = Sfx.cue("ratio_overtime_clock", Sfx.layer(SoundEvents.ANVIL_LAND, 0.6f, 0.6f), Sfx.layer(SoundEvents.IRON_DOOR_CLOSE, 0.8f, 0.5f, 2), Sfx.layer(SoundEvents.ANVIL_LAND, 0.4f, 0.5f, 9));
    // Watch tick and tock cues
    static final Sfx.Cue WATCH_TICK = Sfx.cue("ratio_watch_tick", Sfx.layer(SoundEvents.LEVER_CLICK, 0.25f, 1.9f), Sfx.layer(SoundEvents.CROSSBOW_LOADING_END, 0.12f, 2f, 1));
    static final Sfx.Cue WATCH_TOCK = Sfx.cue("ratio_watch_tock", Sfx.layer(SoundEvents.LEVER_CLICK, 0.25f, 1.9f), Sfx.layer(SoundEvents.LEVER_CLICK, 0.22f, 1.55f, 10), Sfx.layer(SoundEvents.ARMOR_EQUIP_LEATHER, 0.35f, 1.2f, 18));
    // The surge when Overtime comes on
    static final Sfx.Cue SURGE = Sfx.cue("ratio_overtime_surge", Sfx.layer(SoundEvents.BREEZE_WIND_CHARGE_BURST, 0.9f, 0.8f), Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 0.8f, 1.0f), Sfx.layer(SoundEvents.WIND_CHARGE_THROW, 0.7f, 0.7f), Sfx.layer(SoundEvents.ARMOR_EQUIP_LEATHER, 0.9f, 0.8f));
    // The ground cracking, then the cave-in itself
    static final Sfx.Cue CRACKING = Sfx.cue("ratio_collapse_crack", Sfx.layer(SoundEvents.DEEPSLATE_BREAK, 1f, 0.5f), Sfx.layer(SoundEvents.STONE_BREAK, 0.9f, 0.6f, 1), Sfx.layer(SoundEvents.WARDEN_DIG, 0.6f, 0.9f));
    static final Sfx.Cue CAVE_IN = Sfx.cue("ratio_collapse", Sfx.layer(SoundEvents.GENERIC_EXPLODE, 1f, 0.6f), Sfx.layer(SoundEvents.DEEPSLATE_BREAK, 1.2f, 0.5f), Sfx.layer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.4f, 0.7f, 2), Sfx.layer(SoundEvents.GRAVEL_BREAK, 1f, 0.5f, 4), Sfx.layer(SoundEvents.STONE_BREAK, 1f, 0.6f, 7));
    // Overtime: Max impact
    static final Sfx.Cue MAX = Sfx.cue("ratio_max", Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 1.4f, 0.6f), Sfx.layer(SoundEvents.GENERIC_EXPLODE, 1f, 0.8f), Sfx.layer(SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR, 0.9f, 0.7f), Sfx.layer(SoundEvents.ANVIL_LAND, 0.3f, 1.2f), Sfx.layer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.35f, 0.8f, 3));

    public RatioTechnique() {
        super("ratio", "Ratio Technique");
        description("Divide the target into ten parts: a strike on the 7:3 point is always a critical hit.");
        colors(GOLD, BLUE);
        passive(Passive.of("Overtime", "After dark your blows hit 20% harder (more as you grow): you're working overtime.")
                .onAttack(RatioTechnique::overtimePassive).tick(RatioQuirks::tick));
        weight(8);
        Oomph.init();

        // Mark
        addMove(Move.toggle("mark", "Mark")
                .desc("Mark the weak point of the target you're looking at: your next 10 hits on it are criticals")
                .unlock(Grade.GRADE_4).cost(10).upkeep(0.08f).cooldownSeconds(5)
                .needsTarget(160).anim("ra_mark")
                .onToggle(RatioTechnique::markToggle).whileActive(RatioTechnique::markTick));

        // Blunt Strike
        addMove(Move.tap("blunt_strike", "Blunt Strike")
                .desc("A heavy blow with the wrapped blade that sends the target flying")
                .unlock(Grade.GRADE_4).cost(15).cooldownSeconds(3)
                .needsTarget(5.5).damage(7f).anim("ra_blunt").releaseDelay(BLUNT_DELAY)
                .onCast(RatioTechnique::bluntStrike));

        // Chain
        addMove(Move.channel("chain", "Chain")
                .desc("Hold for a chain of quick strikes; every third one lands on the weak point")
                .unlock(Grade.GRADE_3).cost(6).interval(4).cooldownSeconds(5)
                .damage(17.5f, "/s").chargeAnim("ra_chain").onCast(RatioTechnique::chain));

        // Overtime
        addMove(Move.toggle("overtime", "Overtime")
                .desc("Past working hours the restraint comes off: great strength and speed, and weak points found far more often")
                .unlock(Grade.GRADE_2).cost(30).upkeep(0.35f).cooldownSeconds(10)
                .anim("ra_overtime").onToggle(RatioTechnique::overtimeToggle)
                .whileActive(RatioTechnique::overtimeTick));

        // Collapse
        addMove(Move.charge("collapse", "Collapse")
                .desc("Strike the ground or a building at its weak point: the whole area caves in and buries everything")
                .unlock(Grade.GRADE_1).cost(180).cooldownSeconds(30)
                .damage(26f, "max").charge(15, 50).slowWhileCharging(0.7f)
                .chargeAnim("ra_collapse_charge").anim("ra_collapse")
                .whileCharging(RatioTechnique::collapseCharging).onCast(RatioTechnique::collapse));

        // Overtime: Max
        addMove(Move.tap("overtime_max", "Overtime: Max")
                .desc("One colossal blow on the weak point that craters the ground and blasts the target away")
                .unlock(Grade.SPECIAL).cost(300).cooldownSeconds(60)
                .damage(125f, "crit").anim("ra_overtime_max").releaseDelay(5)
                .onCast(RatioTechnique::overtimeMax));
    }

    // ---- melee crits: a hit on the marked target always crits and counts toward the mark;
    // any other melee hit crits by chance. Crits deal 2.5x, or 3x during Overtime.
    @Override
    public float modifyOutgoingDamage(LivingEntity user, SorcererData data, LivingEntity target, DamageSource source, float amount) {
        if (!Aim.isMelee(source)) return amount;
        boolean overtime = data.toggled(OVERTIME);
        boolean marked = isMarked(user, target);
        // A hit on the marked target skips the roll and always crits; otherwise it crits only when
        // the roll is under critChance, e.g. 0.12 + 50 × 0.004 = 0.32 at stat level 50 without
        // Overtime.
        if (!marked && !(user.getRandom().nextFloat() < critChance(data))) return amount;
        critFx((ServerLevel) user.level(), user, target);
        // Only marked hits count toward the mark; chance crits on other targets leave the count
        // untouched.
        if (marked) markLanded(user, data);
        // Overtime is read before the crit is scored, so a 10-damage melee hit becomes 30 during
        // Overtime and 25 without it.
        return amount * (overtime ? 3.0f : 2.5f);
    }

    @Override
    public void onLost(LivingEntity user, SorcererData data) {
        // Both maps are keyed by the caster, so losing the technique has to drop its mark and its
        // hit count, or a stale mark would still force crits.
        MARKS.remove(user.getUUID());
        MARK_COUNT.remove(user.getUUID());
    }

    /** One hit has landed on the weak point; ten and the mark uses itself up. */
    private static void markLanded(LivingEntity user, SorcererData data) {
        // merge starts a missing count at 1, so the first marked hit after a reset counts as one.
        int n = MARK_COUNT.merge(user.getUUID(), 1, Integer::sum);
        // Nine hits keep the mark alive; the tenth reaches MARK_HITS and ends it.
        if (n < MARK_HITS) return;
        endMark(user, data);
    }

    /** Switch the mark off, looked up by name; does nothing if it isn't toggled on. */
    private static void endMark(LivingEntity user, SorcererData data) {
        MoveRef ref = MoveRef.parse(MARK);
        // If the move name no longer resolves, the mark is left as it is rather than failing.
        if (ref == null || ref.technique() == null || ref.resolve() == null) return;
        if (!data.toggled(MARK)) return;
        // Switching the toggle off goes through Casting, so markToggle runs with on=false and
        // clears both the target and the count.
        Casting.setToggle(user, data, ref.technique(), ref.resolve(), false, null);
    }

    /** Hits landed on the current mark so far. */
    public static int markHits(LivingEntity user) {
        return MARK_COUNT.getOrDefault(user.getUUID(), 0);
    }

    // ---- shared mechanic ----
    private static float critChance(SorcererData data) {
        // Base 12%, plus 0.4% per stat level, plus 25% while Overtime is on; at stat level 100
        // with Overtime that is 0.12 + 0.40 + 0.25 = 0.77.
        return 0.12f + data.statLevel() * 0.004f + (data.toggled(OVERTIME) ? 0.25f : 0.0f);
    }

    private static boolean isMarked(LivingEntity user, LivingEntity target) {
        UUID id = MARKS.get(user.getUUID());
        return id != null && id.equals(target.getUUID());
    }

    @Nullable
    private static LivingEntity marked(MoveContext ctx) {
        UUID id = MARKS.get(ctx.caster().getUUID());
        if (id == null) return null;
        // A target that is unloaded, dead or no longer living counts as not marked, which markTick
        // uses to end the mark.
        return ctx.level().getEntity(id) instanceof LivingEntity le && le.isAlive() ? le : null;
    }

    /** One strike through Ratio: a crit when forced, when the target is marked, or by chance.
     *  Invulnerability frames are cleared first so rapid strikes all land. Returns whether it crit. */
    private static boolean strike(MoveContext ctx, LivingEntity target, float base, boolean forceCrit) {
        boolean marked = isMarked(ctx.caster(), target);
        // The roll happens only when the strike is neither forced nor marked, because || stops at
        // the first true term.
        boolean crit = forceCrit || marked || ctx.caster().getRandom().nextFloat() < critChance(ctx.data());
        // Invulnerability frames are cleared before damage so Chain strikes four ticks apart are
        // not swallowed.
        Hits.noFrames(target);
        // The crit multiplier here must stay equal to the one in modifyOutgoingDamage, so move
        // hits and melee hits crit alike.
        ctx.damage(target, crit ? base * (ctx.data().toggled(OVERTIME) ? 3.0f : 2.5f) : base);
        if (crit) critFx(ctx.level(), ctx.caster(), target);
        // Move strikes on the marked target also use up the mark, the same as melee hits.
        if (marked) markLanded(ctx.caster(), ctx.data());
        return crit;
    }

    /** The horizontal direction from the target toward the other entity. */
    private static Vec3 facing(LivingEntity target, LivingEntity from) {
        Vec3 d = from.position().subtract(target.position()).horizontal();
        // When both entities stand at the same spot, the direction falls back to the reverse of
        // the attacker's look, and after that to +Z, so normalize never gets a zero vector.
        if (d.lengthSqr() < 1e-4) d = from.getLookAngle().scale(-1).horizontal();
        if (d.lengthSqr() < 1e-4) d = new Vec3(0, 0, 1);
        return d.normalize();
    }

    /** Draws the ruler line across the target on the side facing the given direction (2m long
     *  for wide targets, 1m otherwise) and returns the weak point at 7/10 along it. */
    private static Vec3 ratioLine(ServerLevel level, LivingEntity target, Vec3 facing, int life, float glint) {
        // Facing is always horizontal, so its cross product with UP is a horizontal sideways
        // vector.
        Vec3 side = facing.cross(UP).normalize();
        // Wide targets get a 2 m line; with len 2 the weak point sits 1.4 m from end a.
        double len = target.getBbWidth() > 0.9 ? 2.0 : 1.0;
        Vec3 along = side.add(0, 0.25, 0).normalize();                  // tilted a touch upward
        //  normal to the line — the across direction, for the dashes
        Vec3 across = along.cross(facing).normalize();
        Vec3 center = target.position().add(0, target.getBbHeight() * 0.62, 0)
                .add(facing.scale(target.getBbWidth() * 0.5 + 0.12));
        // The small extra on b keeps a and b from being exactly symmetric about the centre.
        Vec3 a = center.subtract(along.scale(len / 2)), b = center.add(along.scale(len / 2 + 0.001));
        AnimeHint.cue(level, 4, a, b, (float) len, GOLD, life + 4, 0.7f);
        //  the weak point sits at 7/10 along the line
        Vec3 weak = a.add(along.scale(len * 0.7));
        AnimeHint.scope(1, () -> {
            //  the line itself
            Fx.line(level, Fx.particle(FxKind.MOTE).color(0xFFFFFF).to(LINE)
                    .size(0.022f, 0.018f).life(life).hold().glowing().build(), a, b, 36, 0f);
            //  short dashes across the line at even steps, like ruler marks
            Fx.line(level, Fx.particle(FxKind.SPARK).color(LINE).to(GOLD).size(0.05f, 0.04f)
                    .life(life).hold().along(across).build(), a, b, (int) Math.round(10 / len), 0f);
            //  …and a larger mark at the weak point
            Fx.one(level, Fx.particle(FxKind.SPARK).color(0xFFFFFF).to(GOLD).size(0.12f, 0.1f)
                    .life(life).hold().along(across).build(), weak, Vec3.ZERO);
            // A glint of 0 draws the line without the flare.
            if (glint > 0) Fx.one(level, Fx.particle(FxKind.FLARE).color(0xFFFFFF).to(GOLD)
                    .size(0.22f * glint, 0.1f * glint).life(life).hold().spin(0.04f).build(),
                    weak, Vec3.ZERO);
        });
        return weak;                                                    // where a cut would be made
    }

    private static void critFx(ServerLevel level, LivingEntity attacker, LivingEntity target) {
        Vec3 f = facing(target, attacker);
        Vec3 weak = ratioLine(level, target, f, 10, 1f);
        AnimeHint.cue(level, 5, weak, f, 1.5f, GOLD, 10);
        AnimeHint.scope(1, () -> {
            Fx.flare(level, weak, 0xFFFFFF, 0.9f, 6);
            Fx.one(level, Fx.particle(FxKind.GLOW).color(0xFFFFFF).to(GOLD)
                    .size(0.05f, 0.65f).life(8).easeOut().flash().build(), weak, Vec3.ZERO);
            Fx.one(level, Fx.particle(FxKind.GLOW).color(GOLD).to(BLUE)
                    .size(0.1f, 0.4f).life(10).easeOut().build(), weak, Vec3.ZERO);
        });
        // Sparks start on the far side of the target and fly back toward the attacker.
        Fx.sparks(level, weak.subtract(f.scale(target.getBbWidth() + 0.2)), f.scale(-1), GOLD, 10, 0.7f, 0.25f);
        Sfx.play(level, weak, CRUNCH, 1.1f);
        if (attacker instanceof ServerPlayer sp) {
            Fx.hitStop(sp, 2, 40);
            Fx.kick(sp, 30);
        }
    }

    /** The held target's line pulses faintly while the mark stands. */
    private static void markFx(ServerLevel level, LivingEntity caster, LivingEntity target) {
        ratioLine(level, target, facing(target, caster), 6, 0.6f);
    }

    /** The measuring-out that opens every mark: ten glows walk up the body one tick apart,
     *  and the seventh is white, a little larger, and holds longer. */
    private static void measure(ServerLevel level, LivingEntity target) {
        // Particle size is scaled by r/0.8, so a target 1 block wide (r 0.8) gets 0.5-sized glows.
        double r = target.getBbWidth() * 0.5 + 0.3;
        for (int i = 1; i <= 10; i++) {
            final int k = i;
            // Glow k appears on tick k at k/10 of the body's height; each glow skips itself if the
            // target has died.
            Scheduler.later(i, () -> {
                if (!target.isAlive()) return;
                Vec3 at = target.position().add(0, target.getBbHeight() * k / 10.0, 0);
                boolean seven = k == 7;
                Fx.one(level, Fx.particle(FxKind.GLOW).color(seven ? 0xFFFFFF : BLUE)
                        .to(seven ? GOLD : BLUE).size(0.5f * (float)(r / 0.8), 0.5f * (float)(r / 0.8) * (seven ? 1.15f : 1f))
                        .life(seven ? 14 : 6).hold().build(), at, Vec3.ZERO);
            });
        }
    }

    // ---- mark ----
    private static void markToggle(MoveContext ctx, boolean on) {
        // Every toggle, on or off, resets the hit count, so a new mark always starts at zero.
        MARK_COUNT.remove(ctx.caster().getUUID());
        if (!on) { MARKS.remove(ctx.caster().getUUID()); return; }
        LivingEntity t = ctx.target(160);
        // With no target in range the toggle stays on with no mark, and the first markTick then
        // ends it.
        if (t != null) setMark(ctx, t);
    }

    private static void setMark(MoveContext ctx, LivingEntity t) {
        MARKS.put(ctx.caster().getUUID(), t.getUUID());
        measure(ctx.level(), t);
        //  once the measuring is done the line sets
        Scheduler.later(10, () -> { if (t.isAlive() && ctx.caster().isAlive()) ratioLine(ctx.level(), t, facing(t, ctx.caster()), 16, 1.2f); });
        Sfx.play(ctx.level(), t.position(), MEASURE, 0.9f);
        ctx.actionBar("Marked: " + t.getName().getString(), GOLD);
    }

    private static void markTick(MoveContext ctx) {
        LivingEntity t = marked(ctx);
        if (t == null) { endMark(ctx.caster(), ctx.data()); return; }
        // The pulse waits until the 16-tick line from setMark has faded, then repeats every 5
        // ticks.
        if (ctx.ticks() > 16 && ctx.ticks() % 5 == 0) markFx(ctx.level(), ctx.caster(), t);
    }

    // ---- Blunt Strike: the wrapped blade — a heavy blunt hit with strong knockback. ----
    private static void bluntStrike(MoveContext ctx) {
        LivingEntity caster = ctx.caster();
        ServerLevel level = ctx.level();
        // wind-up: the blade raised beside the head
        Vec3 look0 = ctx.look();
        Vec3 raised = ctx.eye().add(0, 0.35, 0).add(look0.cross(UP).normalize().scale(0.45));
        Oomph.windup(level, raised, look0, GOLD, 5, 0.9f);
        Fx.flare(level, raised, 0xFFFFFF, 0.35f, 5);
        // the swing sound partway through the wind-up
        Scheduler.later(3, () -> Sfx.play(level, caster.position(), Oomph.SWING, 0.9f, 0.8f));
        // The hit is delayed by the same BLUNT_DELAY the move uses as its release delay, so the
        // arm drops in step with the animation.
        Scheduler.later(BLUNT_DELAY, () -> {
            if (!caster.isAlive()) return;
            // the arm drops: a wide pale arc where the blade passes
            Vec3 look = ctx.look();
            Fx.slash(level, ctx.eye().add(look.scale(1.6)).add(0, -0.2, 0), look, 25f, 0xF0E6C8, 1.2f, 5);
            Sfx.play(level, caster.position(), Sfx.WHOOSH, 0.7f, 0.8f);
            LivingEntity t = ctx.target(5.5);
            if (t == null) return;                            // swung at nothing
            Vec3 at = t.position().add(0, t.getBbHeight() * 0.5, 0);
            Vec3 dir = at.subtract(ctx.eye()).normalize();
            boolean crit = strike(ctx, t, 7.0f, false);
            // The knockback is applied after the damage.
            ctx.knockFrom(t, caster.position(), 1.6, 0.35);
            Fx.impact(level, at, dir.scale(-1), GOLD, crit ? 1.1f : 0.8f);
            Sfx.play(level, at, BLUNT, 1.0f);
            Oomph.hit(caster, t, dir, GOLD, crit ? 1.6f : 1.2f, false);
            Oomph.skid(t, 12);
            Fx.streaks(level, at, at.add(dir.horizontal().normalize().scale(3.5)), 0xFFFFFF, 6);
        });
    }

    // ---- Chain: a quick strike every four ticks, slashes alternating direction; every third
    //  strike is forced onto the weak point. ----
    private static void chain(MoveContext ctx) {
        LivingEntity caster = ctx.caster();
        ServerLevel level = ctx.level();
        LivingEntity t = ctx.target(5.0);
        // Strike index from the channel ticks; with a 4-tick interval, ticks 0, 4 and 8 give n =
        // 0, 1 and 2.
        int n = ctx.ticks() / 4;                              // the four-tick rhythm
        Vec3 look = ctx.look();
        Fx.slash(level, ctx.eye().add(look.scale(1.5)).add(0, -0.2, 0), look, n % 2 == 0 ? 35f : -35f, 0xF0E6C8, 0.9f, 4);
        Sfx.play(level, caster.position(), Sfx.SLASH, 0.45f, 1.2f + caster.getRandom().nextFloat() * 0.2f);  // quick, steady
        if (t == null) return;
        // n % 3 == 2 forces a crit on strikes 2, 5, 8 and so on.
        boolean third = n % 3 == 2;                           // every third strike
        boolean crit = strike(ctx, t, 3.5f, third);
        ctx.knockFrom(t, caster.position(), crit ? 0.35 : 0.12, 0.05);  // a flinch, not a shove
        // crits get the heavy hit; the rest only stagger
        if (crit) Oomph.hit(caster, t, look, GOLD, 1.1f, false);
        else Oomph.stagger(t, 0.45f);
        // Crits already get their effects from critFx inside strike, so only plain hits get the
        // light hit effect here.
        if (!crit) {
            Vec3 at = t.position().add(0, t.getBbHeight() * 0.5, 0);
            Fx.hit(level, at, look.scale(-1), GOLD, 0.45f);
            Sfx.play(level, at, BLUNT, 0.55f, 1.25f);
        }
    }

    // ---- Overtime: strength + speed + haste + resistance while on, a higher crit chance, and
    //  weakness + slowness when it ends. ----
    private static void overtimeToggle(MoveContext ctx, boolean on) {
        LivingEntity c = ctx.caster();
        ServerLevel level = ctx.level();
        if (!on) {
            // Weakness lasts 80 ticks and slowness 60 once Overtime ends.
            c.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 0, false, false, true));
            c.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 0, false, false, true));
            Fx.smoke(level, c.position().add(0, 1.2, 0), 0xB8B0A0, 4, 0.4);                   // it cools
            ctx.sound(SoundEvents.PLAYER_BREATH, 1, 0.8f);
        } else {
            Sfx.play(level, c.position(), CLOCK, 1.3f);
            ctx.actionBar("Overtime", GOLD);
            //  the tie: cloth with dark spots, drawn from the collar down to the hand over seven beats
            FxOptions cloth = Fx.particle(FxKind.MOTE).color(TIE).size(0.05f, 0.04f).life(10).hold().lit().build();
            FxOptions spot = Fx.particle(FxKind.MOTE).color(TIE_SPOT).size(0.03f, 0.025f).life(10).hold().dark().build();
            final int beat = 7;
            // The callback runs up to beat times and stops early once the caster dies.
            Scheduler.repeat(beat, i -> {
                if (!c.isAlive()) return false;
                Vec3 collar = c.position().add(0, c.getBbHeight() * 0.8, 0)
                        .add(c.getLookAngle().horizontal().scale(0.25));
                Vec3 hand = Aim.hand(c, true);
                // each step draws a short piece further toward the hand
                float t = (float)(i + 1) / beat;
                Vec3 end = collar.lerp(hand, t);
                // Each piece trails the front by 35% of the path, clamped at the collar.
                Fx.line(level, cloth, collar.lerp(hand, Math.max(0f, t - 0.35f)), end, 14, 0f);
                Fx.line(level, spot, collar.lerp(hand, Math.max(0f, t - 0.30f)), end, 5, 0f);
                if (i == 1) Fx.sound(level, collar, SoundEvents.ARMOR_EQUIP_LEATHER, 0.9f, 1.2f);
                return true;
            });
            // The surge fires on the same tick the tie finishes.
            Scheduler.later(beat, () -> {
                if (!c.isAlive()) return;
                Vec3 chest = c.position().add(0, c.getBbHeight() * 0.6, 0);
                // the surge once the tie is off: flash, shock ring, a column of light, aura
                Fx.flash(level, chest, GOLD, 1.3f, 7);
                Oomph.shock3d(level, c.position().add(0, 0.1, 0), UP, GOLD, 4.5, 14);
                Fx.one(level, Fx.particle(FxKind.GLOW).color(0xFFFFFF).to(BLUE)
                        .size(0.15f, 1.5f).life(12).easeOut().build(), c.position().add(0, 0.12, 0), Vec3.ZERO);
                Fx.sparks(level, chest, UP, GOLD, 14, 0.6f, 0.6f);
                Fx.glow(level, Aim.hand(c, true), GOLD, 0.6f, 14);
                Fx.aura(c, GOLD, 60, 1.3f);
                Oomph.groundKick(level, c.position(), GOLD, 1.6f);
                Sfx.play(level, chest, SURGE, 1.2f);
                Fx.punchNear(level, chest, 10, 0.35f);
                if (c instanceof ServerPlayer sp) {
                    Fx.speedLines(sp, GOLD, 0.35f, 12);
                    Fx.kick(sp, 40);
                }
            });
        }
    }

    private static void overtimeTick(MoveContext ctx) {
        LivingEntity c = ctx.caster();
        // The effects last 12 ticks and are renewed every tick, so they end within about half a
        // second of Overtime going off; the amplifiers give Strength III, Speed II, Haste II and
        // Resistance I.
        c.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 12, 2, false, false, true));
        c.addEffect(new MobEffectInstance(MobEffects.SPEED, 12, 1, false, false, true));
        c.addEffect(new MobEffectInstance(MobEffects.HASTE, 12, 1, false, false, true));
        c.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 12, 0, false, false, true));
        // periodic hot pulse so the state reads at a glance
        if (ctx.ticks() > 20 && ctx.ticks() % 40 == 0) Fx.aura(c, GOLD, 50, 0.7f);
        if (ctx.ticks() % 10 == 0) Fx.one(ctx.level(), Fx.particle(FxKind.GLOW).color(GOLD).size(0.18f, 0.1f).life(10).build(), Aim.hand(c, true), Vec3.ZERO);
    }

    // ---- Collapse: a ruler line laid over the ground at the aim point; the ground cracks
    //  and then caves in. ----
    private static void collapseCharging(MoveContext ctx) {
        // The marker is refreshed only every 4 ticks, and each particle lives 5 ticks, so there is
        // no gap.
        if (ctx.ticks() % 4 != 0) return;
        ServerLevel level = ctx.level();
        Vec3 at = ctx.aimPoint(160);
        float ch = ctx.charge();
        // The marker radius grows from 2 at no charge to 8 at full charge.
        double r = 2 + 6 * ch;
        //  the marker widens as the charge builds
        Fx.one(level, Fx.particle(FxKind.GLOW).color(LINE).to(BLUE).size(0.5f * (float)(r / 0.8)).life(5).hold().build(), at.add(0, 0.08, 0), Vec3.ZERO);
        Fx.one(level, Fx.particle(FxKind.FLARE).color(0xFFFFFF).to(GOLD).size(0.25f + 0.2f * ch, 0.15f).life(5).hold().build(), at.add(0, 0.2, 0), Vec3.ZERO);
    }

    private static void collapse(MoveContext ctx) {
        ServerLevel level = ctx.level();
        LivingEntity c = ctx.caster();
        float p = ctx.power();
        float ch = ctx.charge();
        Vec3 at = ctx.aimPoint(160);
        // At full charge and power 1 the radius is 12 and the depth 5.5; at zero charge they are 5
        // and 3.
        double radius = 5 + 7 * ch * p;
        double depth = 3 + 2.5 * ch * p;

        // Looking straight up or down gives no horizontal direction, so the ruler falls back to
        // the X axis.
        Vec3 side = ctx.look().horizontal().lengthSqr() < 1e-4 ? new Vec3(1, 0, 0)
                : ctx.look().horizontal().normalize().cross(UP).normalize();   // the blade line

        // Measure out a ten-part ruler over the ground so the aim point sits at its 7 division,
        // with a tick at every other division.
        Vec3 ground = at.add(0, 0.10, 0);
        double len = radius * 2;
        // The ruler runs from 0.7·len behind the aim point to 0.3·len past it, so the aim point
        // sits at the 7/10 division.
        Vec3 a = ground.subtract(side.scale(len * 0.7)), b = ground.add(side.scale(len * 0.3));
        Fx.line(level, Fx.particle(FxKind.MOTE).color(0xFFFFFF).to(LINE).size(0.05f, 0.04f)
                .life(22).hold().glowing().build(), a, b, 6, 0f);
        Vec3 fwd = side.cross(UP).normalize();   // the ticks lie across the ruler
        FxOptions tick = Fx.particle(FxKind.SPARK).color(LINE).to(GOLD)
                .size(0.25f, 0.2f).life(22).hold().along(fwd).build();
        // Division 7 is left without a tick; the impact at the aim point marks it.
        for (int i = 0; i <= 10; i++) { if (i != 7) Fx.one(level, tick, a.lerp(b, i / 10.0), Vec3.ZERO); }
        // The strike lands on the 7 division.
        Fx.impact(level, ground, UP, GOLD, 1.6f);
        Sfx.play(level, ground, CRUNCH, 1.6f, 0.8f);
        if (c instanceof ServerPlayer sp) Fx.hitStop(sp, 3, 60);

        // Cracks spread first, then the ground caves in and hits everything around it.
        FxOptions crack = Fx.particle(FxKind.MOTE).color(0x2A2620).size(0.09f, 0.06f).life(30).hold().dark().build();
        // The steps land on ticks 3, 6 and 9 and the aftershock on tick 23, so cracking always
        // comes before the cave-in.
        Scheduler.later(3, () -> {
            Fx.cracks(level, crack, ground, radius * 0.55, 10);   // first split across part of the area
            Sfx.play(level, ground, CRACKING, 1.4f);
            Fx.shakeNear(level, at, radius * 3, 5);
        });
        Scheduler.later(6, () -> {
            Fx.cracks(level, crack, ground, radius, 14);          // the crack reaches the edge
            Fx.debris(level, ground, UP, 0, 14, 0.3f);            // stone begins to lift
            Fx.smoke(level, ground, 0x8A8070, 6, radius * 0.5);
            Sfx.play(level, ground, CRACKING, 1.6f, 0.8f);        // and a deeper split
        });
        Scheduler.later(9, () -> {
            // the cave-in: crater, blast and flung debris
            Oomph.crater(level, at, radius, depth);
            // The blast strength is capped at 12; with ch·p = 1 it is 7.
            Oomph.explode(c, at, Math.min(12f, 4f + 3f * ch * p), false);
            Oomph.debris(level, at, radius, (int)(30 + 40 * ch), 0.5, 1.2);
            Fx.dustWave(level, at, radius * 1.5, 32);
            Fx.smoke(level, at.add(0, 1, 0), 0x6A5A48, 18, radius * 0.6);
            Sfx.play(level, at, CAVE_IN, 3.0f);
            Fx.punchNear(level, at, radius * 4, 0.85f);
            Oomph.groundKick(level, at, GOLD, 3.0f);
            // The hit area reaches 3 blocks past the crater radius, and the caster is left out.
            for (LivingEntity e : Aim.around(level, at, radius + 3, c)) {
                Hits.noFrames(e);                 // clear invulnerability frames so the hit lands
                // Damage runs from 60% to 100% of 26, so 15.6 at no charge and 26 at full charge.
                ctx.damage(e, 26f * (0.6f + 0.4f * ch));
                ctx.knockFrom(e, at, 0.4, 0.8);
                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 50, 3, false, true, true));
                Oomph.jolt(e);
            }
        });
        // Aftershock: more debris and a second, weaker hit on anyone still inside.
        Scheduler.later(23, () -> {
            Oomph.debris(level, at, radius * 1.3, (int)(20 + 30 * ch), -0.25, 0.9);
            Fx.smoke(level, at.add(0, 2, 0), 0x9A9080, 14, radius * 0.7);
            Sfx.play(level, at, CRACKING, 1.8f, 0.6f);
            // Only entities inside the bare radius take the aftershock, a tighter area than the
            // main hit.
            for (LivingEntity e : Aim.around(level, at, radius, c)) {
                Hits.noFrames(e);
                ctx.damage(e, 8f * (0.6f + 0.4f * ch));
                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 2, false, true, true));
            }
        });
    }

    // ---- Overtime: Max: a gathering wind-up, then one guaranteed critical that launches the
    //  target along an explosion trail, craters the ground and kicks up dust and smoke. ----
    private static void overtimeMax(MoveContext ctx) {
        ServerLevel level = ctx.level();
        LivingEntity c = ctx.caster();
        float p = ctx.power();
        LivingEntity t = ctx.target(7);
        // With no target the blow lands at the aim point 8 blocks out.
        Vec3 at = t != null ? t.position().add(0, t.getBbHeight() * 0.5, 0) : ctx.aimPoint(8);
        Vec3 dir = ctx.look();

        // Wind-up: the clock cue, force gathering at the hand, and the ruler line on the target.
        Sfx.play(level, c.position(), CLOCK, 1.4f, 0.8f);
        Fx.gather(level, Aim.hand(c, true), GOLD, 2.2, 24, 5);
        if (t != null) ratioLine(level, t, facing(t, c), 12, 1.4f);

        Scheduler.later(5, () -> {
            if (!c.isAlive()) return;
            // The hit point is taken again after the delay, since the target may have moved or
            // died.
            Vec3 hit = t != null && t.isAlive() ? t.position().add(0, t.getBbHeight() * 0.5, 0) : at;

            // ---- the strike and launch, only if the target is still there ----
            if (t != null && t.isAlive()) {
                // Forced crit: 50 × 3 = 150 during Overtime and 125 without it, which is the 125
                // shown as the move's damage.
                strike(ctx, t, 50f, true);             // always a critical
                Aim.push(t, new Vec3(dir.x * 6, 1.0, dir.z * 6));
                Oomph.stagger(t, 2.5f);
                Oomph.groundKick(level, t.position(), GOLD, 2.5f);
                Vec3 end = hit.add(dir.horizontal().scale(24));
                // The trail starts 4 blocks past the hit point and runs 24 blocks along the look
                // direction, with its strength capped at 2.5.
                Oomph.explosionTrail(c, hit.add(dir.horizontal().scale(4)), end,
                        Math.min(2.5f, 1.2f * p), 4, 2, false);     // small blasts along the launch path
                Fx.streaks(level, hit, end, GOLD, 14);
            }
            // ---- the impact at the hit point ----
            Fx.impact(level, hit, dir.scale(-1), GOLD, 3.2f);
            Fx.one(level, Fx.particle(FxKind.GLOW).color(0xFFFFFF).to(GOLD)
                    .size(0.2f, 2.5f).life(12).easeOut().flash().build(), hit, Vec3.ZERO);
            Scheduler.later(2, () -> Fx.one(level, Fx.particle(FxKind.GLOW).color(GOLD).to(BLUE)
                    .size(0.2f, 3.5f).life(16).easeOut().build(), hit, Vec3.ZERO));
            Sfx.play(level, hit, MAX, 3.0f);
            Oomph.explode(c, hit, Math.min(5f, 2.5f + p), false);
            // a crater just below the hit point
            Oomph.crater(level, hit.add(0, -1, 0), 2f + p, 1.2 + 0.4 * p);
            Oomph.debris(level, hit, 8f + 3f * p, 50, 1.0, 1.1);

            // ---- screen effects for the caster: hit stop, speed lines, chromatic aberration ----
            if (c instanceof ServerPlayer sp) {
                Fx.hitStop(sp, 5, 100);
                Fx.speedLines(sp, 0xFFFFFF, 0.5f, 16);
                Fx.chroma(sp, 10, 60);
            }
            Scheduler.later(6, () -> {
                // the dust ring and smoke afterwards
                Fx.dustWave(level, hit.add(0, -0.8, 0), 12f * p, 36);
                Fx.smoke(level, hit, 0x8A8070, 16, 3f + p);
            });
        });
    }

    // ---- passive ----
    /** After dark, outgoing hits are multiplied by 1 plus a bonus that grows from 20% toward 35%. */
    private static float overtimePassive(LivingEntity user, SorcererData d, LivingEntity target, DamageSource source, float amount) {
        // Only on a server level, and only when it is dark outside; otherwise the amount passes
        // through unchanged.
        if (!(user.level() instanceof ServerLevel level) || !level.isDarkOutside()) return amount;
        float mult = 1 + Passive.grow(d, 0.20f, 0.35f);
        Vec3 at = target.position().add(0, target.getBbHeight() * 0.55, 0);
        Fx.sparks(level, at, Vec3.ZERO, GOLD, 3, 0.2f, 1.0f);
        Passive.trace(user, String.format("overtime x%.2f", mult));
        return amount * mult;
    }
}
