/*
 * Implements an electricity-themed cursed technique. The constructor registers one melee passive
 * and six moves, and most moves run through a wrapper that adds heat after the move has acted.
 * Entities share one piece of state, a "charged" expiry tick kept in their persistent data:
 * charge() writes it, and charged() is read by the moves, the ambient tick and the AI weighting to
 * pick or boost targets. Heat, colours, damage delivery and invulnerability are all delegated to
 * AmberHeat. Thunderclap first runs thunderCharge each charging tick, then on release schedules
 * staggered strike() calls.
 */
package com.melberel.jjk.technique.kashimo;

import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.SetPiece;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.EnvBuffs;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Hits;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class MythicalBeastAmberTechnique extends CursedTechnique {

    /**
     * Serves as the technique's registry key, as the prefix of the STATIC toggle key, and as the
     * key has() looks up in sorcerer data.
     */
    public static final String ID = "mythical_beast_amber";

    /**
     * VOLT and DEEP are the technique's registered colours and the default primary and secondary
     * bolt tints.
     */
    public static final int VOLT = 0x9FE8FF;
    public static final int DEEP = 0x3C7BFF;
    public static final int AMBER = 0xFFC861;

    /** "Charged" marker: while charged, lightning seeks the entity. */
    static final String CHARGE_TAG = "jjk_kashimo_charge";

    /** Toggle: Static Field - a sparking sheath that shocks all nearby and arcs blows. */
    static final String STATIC = ID + "/static_field";

    /**
     * Lightning Step's maximum reach in blocks, measured from the eye along the look vector.
     */
    static final double STEP = 14;

    public MythicalBeastAmberTechnique() {
        super(ID, "Mythical Beast Amber");
        description("Cursed energy with the properties of electricity: it charges what it touches "
                + "and its lightning never misses a charged body. Everything you put out heats your "
                + "body - the hotter, the harder (and through armour) you hit; at full heat your "
                + "body gives out.");
        colors(VOLT, DEEP);
        weight(1);

        // Called in the constructor before any move or passive is registered.
        AmberHeat.init();

        // ---- Passive ---------------------------------------------------------------------
        passive(Passive.of("Electric Cursed Energy",
                        "Blows charge what they hit; your lightning seeks charged bodies. Moves "
                                + "heat you (HEAT bar): hotter hits harder, through armour. Hold "
                                + "back to cool. Full heat is fatal.")
                .onAttack((user, d, target, source, amount) -> {
                    // Ranged and other non-melee sources pass through with no charge, arc or
                    // bonus.
                    if (!Aim.isMelee(source)) return amount;
                    // At 20 ticks per second, 160 ticks keeps the target charged for 8 seconds.
                    charge(target, 160);
                    if (user.level() instanceof ServerLevel level) {
                        Vec3 at = target.position().add(0, target.getBbHeight() * 0.6, 0);
                        Fx.sparks(level, at, Vec3.ZERO, colorOf(user), 6, 0.4f, 1f);
                    }
                    // arcOn returns at once unless Static Field is toggled on, so a plain blow
                    // only charges.
                    arcOn(user, target);
                    // A flat 8% melee bonus; for example a 10-damage blow becomes 10.8.
                    return amount * 1.08f;
                }));

        // ---- Moves -----------------------------------------------------------------------
        addMove(Move.tap("discharge", "Discharge")
                .desc("Lightning leaps from your hand to the target and forks to two more nearby - "
                        + "charged bodies draw it from anywhere in range")
                .unlock(Grade.GRADE_4).cost(16).cooldownSeconds(2.5f)
                .damage(14).anim("ka_discharge").releaseDelay(-1).onCast(hot(MythicalBeastAmberTechnique::discharge)));

        // The tap moves below pass their handler through hot(), so each cast adds heat after its
        // hits are dealt.
        addMove(Move.tap("nyoi_strike", "Nyoi Strike")
                .desc("A close strike with the Nyoi staff, cursed energy pouring through it: a bolt "
                        + "bursts out of the blow and charges the target")
                .unlock(Grade.GRADE_3).cost(22).cooldownSeconds(4)
                .damage(20).anim("ka_nyoi_strike").releaseDelay(-1).onCast(hot(MythicalBeastAmberTechnique::nyoiStrike)));

        addMove(Move.tap("lightning_step", "Lightning Step")
                .desc("Move like a current: a flash of lightning and you are where you're looking, "
                        + "shocking everyone on the way")
                .unlock(Grade.GRADE_3).cost(20).cooldownSeconds(3)
                .damage(10).anim("ka_step").releaseDelay(-1).onCast(hot(MythicalBeastAmberTechnique::lightningStep)));

        // needsTarget(16) matches the 16-block fallback target polarity() uses when nothing nearby
        // is charged.
        addMove(Move.tap("polarity", "Polarity")
                .desc("Reverse the charge: every charged body near you is dragged to you at once - "
                        + "and a shock meets them when they arrive")
                .unlock(Grade.GRADE_2).cost(40).cooldownSeconds(10).needsTarget(16)
                .damage(12).anim("ka_polarity").releaseDelay(-1).onCast(hot(MythicalBeastAmberTechnique::polarity)));

        // Static Field: storm sheath that keeps heating while on.
        addMove(Move.toggle("static_field", "Static Field")
                .desc("Sheath your body in crackling cursed energy: anything close is shocked twice "
                        + "a second, and your blows arc to two more enemies - it keeps heating you "
                        + "while it's on")
                .unlock(Grade.GRADE_2).cost(30).upkeep(0.35f).cooldownSeconds(8)
                .damage(8, "per arc")
                .anim("ka_static")
                .onToggle((ctx, on) -> { if (on) com.melberel.jjk.technique.kashimo.AmberHeat.gain(ctx); })
                .whileActive(ctx -> { com.melberel.jjk.technique.kashimo.AmberHeat.gainUpkeep(ctx); staticField(ctx); }));

        // Unlike the tap moves, thunderCharge runs every charging tick without adding heat; heat
        // is added only when the cast releases.
        addMove(Move.charge("thunderclap", "Thunderclap")
                .desc("Gather a storm of cursed energy overhead, then bring it down: a pillar of "
                        + "lightning on the target and on every charged body near it")
                .unlock(Grade.GRADE_1).cost(150).cooldownSeconds(28)
                .damage(80, "max").charge(20, 50).slowWhileCharging(0.7f)
                .chargeAnim("ka_thunder_charge").anim("ka_thunderclap").releaseDelay(-1)
                .whileCharging(MythicalBeastAmberTechnique::thunderCharge)
                .onCast(hot(MythicalBeastAmberTechnique::thunderclap)));
    }

    /**
     * Runs the move body first and adds heat second, so any heat reading during the move's own
     * hits is the value from before this cast.
     */
    private static Move.Action hot(Move.Action a) {
        return ctx -> { a.run(ctx); com.melberel.jjk.technique.kashimo.AmberHeat.gain(ctx); };
    }

    /**
     * Scales the move's base damage by the context power before AmberHeat applies it; a base of 14
     * at power 1.5 sends 21. The result is whatever AmberHeat.zap reports.
     */
    static boolean zap(MoveContext ctx, LivingEntity e, float base) {
        return com.melberel.jjk.technique.kashimo.AmberHeat.zap(ctx.caster(), e, base * ctx.power());
    }

    /**
     * Colours are read from AmberHeat per entity each time, so bolts follow the caster's current
     * state rather than the fixed VOLT and DEEP.
     */
    static int colorOf(LivingEntity e) { return com.melberel.jjk.technique.kashimo.AmberHeat.color(e); }

    static int deepColorOf(LivingEntity e) { return com.melberel.jjk.technique.kashimo.AmberHeat.deep(e); }

    /** Marks {@code e} charged for {@code ticks}. */
    public static void charge(LivingEntity e, int ticks) {
        // Stores an absolute expiry tick rather than a duration: at game time 1000 with 160 ticks
        // the tag holds 1160. A later call always overwrites it, so a short charge can cut a
        // longer one short.
        e.getPersistentData().putLong(CHARGE_TAG, e.level().getGameTime() + ticks);
    }

    /** Is {@code e} currently charged (lightning knows it's there)? */
    public static boolean charged(Entity e) {
        // A missing tag reads as 0, which is never greater than the game time, so untouched
        // entities count as uncharged. A body charged until 1160 stops counting at tick 1160
        // itself.
        return e.getPersistentData().getLongOr(CHARGE_TAG, 0L) > e.level().getGameTime();
    }

    /** A bolt in the default colours: the broadcast SetPiece plus sparks and a light at the struck end. */
    public static void bolt(ServerLevel level, Vec3 a, Vec3 b, float thickness, int life) {
        bolt(level, a, b, thickness, life, VOLT, DEEP);
    }

    /** A bolt in the given colours, {@code deep} its secondary tinge. */
    public static void bolt(ServerLevel level, Vec3 a, Vec3 b, float thickness, int life,
                            int col, int deep) {
        // The SetPiece draws the bolt body; sparks are aimed from b back toward a, so they spray
        // against the bolt's travel.
        SetPiece.send(level, SetPiece.VOLT, a, b, thickness, 0, 0.6f, life, col, deep);
        Fx.sparks(level, b, a.subtract(b).normalize(), col, 10, 0.5f, 0.8f);
        Fx.light(level, b, col, 6, 6);
    }

    /** Bolt in {@code who}'s own current colours. */
    static void bolt(LivingEntity who, Vec3 a, Vec3 b, float thickness, int life) {
        // On the client side this does nothing, because drawing requires a ServerLevel.
        if (who.level() instanceof ServerLevel level)
            bolt(level, a, b, thickness, life, colorOf(who), deepColorOf(who));
    }

    /** Lightning strikes its target at chest height. */
    static Vec3 mid(LivingEntity e) {
        // 0.55 of the bounding-box height; every bolt, spark and chain hop in this class aims at
        // this point.
        return e.position().add(0, e.getBbHeight() * 0.55, 0);
    }

    private static void discharge(MoveContext ctx) {
        ServerLevel level = ctx.level();
        LivingEntity me = ctx.caster();
        Vec3 hand = ctx.hand(true);
        // An 18-block look target takes priority over any charged body.
        LivingEntity first = ctx.target(18);
        // The fallback keeps the charged body closest to the caster within 22 blocks, so a charged
        // body can be hit without being looked at.
        if (first == null) // no look-target: the nearest charged body in range draws it
            for (LivingEntity e : ctx.around(me.position(), 22))
                if (charged(e) && (first == null || me.distanceTo(e) < me.distanceTo(first)))
                    first = e;
        // With no body found, the move still draws a bolt up to 14 blocks ahead, cut short at
        // unloaded terrain, and plays a sound, but deals no damage.
        if (first == null) { // nothing to take: a bolt into the air ahead
            Vec3 end = Aim.loadedEnd(level, ctx.eye(), ctx.eye().add(ctx.look().scale(14)));
            bolt(me, hand, end, 0.2f, 8);
            ctx.sound(SoundEvents.LIGHTNING_BOLT_IMPACT, 0.8f, 1.6f);
            return;
        }
        // The chain holds the first body plus up to 2 further hops, or up to 4 when the first body
        // is wet, so at most 3 or 5 bodies.
        List<LivingEntity> chain = new ArrayList<>();
        chain.add(first);
        LivingEntity last = first;
        // On a wet body the jump leaps farther (water carries the current) — both in
        // how long the chain runs and how far it reaches.
        for (int k = 0; k < (EnvBuffs.wet(first) ? 4 : 2); k++) {
            LivingEntity next = null;
            // The search radius depends on whether the previous link is wet (10 blocks, otherwise
            // 7), so a wet body mid-chain extends the next jump.
            for (LivingEntity e : ctx.around(mid(last), EnvBuffs.wet(last) ? 10 : 7))
                if (!chain.contains(e) && (next == null || e.distanceTo(last) < next.distanceTo(last)))
                    next = e;
            // The chain ends early when no unchained body is in reach.
            if (next == null) break;
            chain.add(next);
            last = next;
        }
        Vec3 from = hand;
        // Bolts are drawn hop by hop: the first starts at the hand, and each later one starts at
        // the previous body's chest.
        for (int i = 0; i < chain.size(); i++) {
            LivingEntity e = chain.get(i);
            Vec3 to = mid(e);
            bolt(me, from, to, i == 0 ? 0.22f : 0.15f, 8);
            // The first body takes base 14 and each fork base 9, both multiplied by power inside
            // zap().
            zap(ctx, e, i == 0 ? 14 : 9);
            charge(e, 160);
            // Slowness at amplifier 1 (Slowness II) for 20 ticks, with ambient false and particles
            // hidden.
            e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 20, 1, false, false));
            from = to;
        }
        ctx.sound(SoundEvents.LIGHTNING_BOLT_IMPACT, 1f, 1.5f);
        ctx.sound(SoundEvents.BEACON_DEACTIVATE, 0.6f, 2f);
        // Strength 3 gives a hit-stop of 2 with 50, and a shake of 6.
        jolt(ctx, 3);
    }

    /** Hit feedback for a player caster: frame-freeze + screen-shake. */
    static void jolt(MoveContext ctx, int strength) {
        // Only a ServerPlayer caster receives hit-stop and shake; mob casters get nothing.
        if (ctx.caster() instanceof net.minecraft.server.level.ServerPlayer sp) {
            Fx.hitStop(sp, 2, 20 + strength * 10);
            Fx.shake(sp, 3 + strength);
        }
    }

    /** A visual-only vanilla lightning bolt at {@code at}; the strike itself is
     *  painted separately by the caller. */
    static void skyBolt(ServerLevel level, Vec3 at) {
        net.minecraft.world.entity.LightningBolt b =
                net.minecraft.world.entity.EntityTypes.LIGHTNING_BOLT.create(
                        level, net.minecraft.world.entity.EntitySpawnReason.TRIGGERED);
        // Entity creation can return null, in which case there is simply no visual bolt.
        if (b == null) return;
        b.snapTo(at);
        b.setVisualOnly(true); // no damage or fire from the vanilla bolt
        level.addFreshEntity(b);
    }

    private static void polarity(MoveContext ctx) {
        ServerLevel level = ctx.level();
        LivingEntity me = ctx.caster();
        List<LivingEntity> pulled = new ArrayList<>();
        // Gathers every charged body within 24 blocks of the caster.
        for (LivingEntity e : ctx.around(me.position(), 24))
            if (charged(e)) pulled.add(e);
        // The fallback charges the look target first, so the delayed shock still finds it marked
        // as charged.
        if (pulled.isEmpty()) { // not yet charged: drag your target and charge them on the way
            LivingEntity t = ctx.target(16);
            if (t != null) { charge(t, 160); pulled.add(t); }
        }
        Vec3 hand = ctx.hand(true);
        for (LivingEntity e : pulled) {
            // Pulled to stand before me, not slammed into the body.
            Vec3 to = me.position().add(ctx.look().multiply(1, 0, 1).normalize().scale(1.8));
            // Each body aims for a spot 1.8 blocks ahead of the caster on the horizontal look
            // direction, using the caster's position at the moment of casting.
            Vec3 d = to.subtract(e.position());
            // Clamping the length to at least 1 keeps the unit vector and the speed from blowing
            // up when a body is already at the spot.
            double len = Math.max(1, d.length());
            // Speed is 0.4 + 0.1 × distance, capped at 2.6, plus 0.45 upward. At 10 blocks the
            // speed is 1.4; from 22 blocks on it hits the cap.
            Aim.push(e, d.scale(1 / len).scale(Math.min(2.6, 0.4 + len * 0.1)).add(0, 0.45, 0));
            // Clearing fall distance stops the launch from ending in fall damage.
            e.fallDistance = 0;
            bolt(me, hand, mid(e), 0.2f, 8);
        }
        ctx.sound(SoundEvents.BEACON_DEACTIVATE, 1.2f, 1.6f);
        ctx.sound(SoundEvents.LIGHTNING_BOLT_IMPACT, 0.9f, 1.8f);
        // The shock lands 7 ticks later on the same captured list, giving pulled bodies time to
        // arrive. Bodies that died in the meantime are skipped.
        com.melberel.jjk.util.Scheduler.later(7, () -> {
            for (LivingEntity e : pulled) {
                if (!e.isAlive()) continue;
                Hits.noFrames(e);
                zap(ctx, e, 12);
                // Each arriving body takes base 12 damage, a 12-tick stun and 30 ticks of Slowness
                // III.
                com.melberel.jjk.util.Stun.apply(e, 12);
                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 2, false, true));
                Fx.sparks(level, mid(e), Vec3.ZERO, colorOf(me), 14, 0.6f, 1f);
                Fx.impact(level, mid(e), colorOf(me), 0.9f);
            }
            // Feedback plays only if at least one body was pulled; it fires even if all of them
            // have since died.
            if (!pulled.isEmpty()) jolt(ctx, 4);
        });
    }

    private static void nyoiStrike(MoveContext ctx) {
        ServerLevel level = ctx.level();
        LivingEntity me = ctx.caster();
        Vec3 look = ctx.look();
        // Only a target within 5 blocks is struck directly. Otherwise the tip sits 3.2 blocks
        // ahead of the eye and only the bolt beyond it can hit.
        LivingEntity t = ctx.target(5);
        Vec3 tip = t != null ? mid(t) : ctx.eye().add(look.scale(3.2));
        if (t != null) {
            zap(ctx, t, 15);
            // 200 ticks is longer than the 160 the other moves give, so the struck body stays
            // charged for 10 seconds.
            charge(t, 200);
            Aim.knockFrom(t, me.position(), 1.6, 0.35);
        }
        // The bolt carries on 6 blocks past the tip along the look direction and is cut off at
        // unloaded terrain.
        Vec3 out = tip.add(look.scale(6));
        bolt(me, ctx.hand(true), tip, 0.16f, 6); // visible arm of the staff
        bolt(me, tip, Aim.loadedEnd(level, tip, out), 0.26f, 9);
        for (LivingEntity e : Aim.along(level, tip, out, 0.8, me)) {
            // The direct target is skipped here because it already took the 15-damage hit above.
            if (e == t) continue;
            zap(ctx, e, 11);
            charge(e, 160);
        }
        Fx.impact(level, tip, look, colorOf(me), 1f);
        // Jolt strength 5 plays only when a body was actually struck; the camera shake below plays
        // on every cast.
        if (t != null) jolt(ctx, 5);
        ctx.sound(SoundEvents.TRIDENT_HIT, 1f, 0.8f);
        ctx.sound(SoundEvents.LIGHTNING_BOLT_IMPACT, 0.9f, 1.3f);
        ctx.shake(4);
    }

    private static void lightningStep(MoveContext ctx) {
        ServerLevel level = ctx.level();
        LivingEntity me = ctx.caster();
        Vec3 from = me.position();
        Vec3 eye = ctx.eye();
        Vec3 aim = eye.add(ctx.look().scale(STEP));
        // The ray runs from the eye up to STEP blocks and ignores the caster.
        BlockHitResult hit = Aim.clip(level, eye, aim, me);
        Vec3 end = hit.getType() == HitResult.Type.MISS
                ? aim : hit.getLocation().subtract(ctx.look().scale(0.6));
        // Subtracting eye height puts the feet where the eyes were aimed; for example, looking at
        // open air 14 blocks ahead keeps the eye line level after the step.
        Vec3 to = end.subtract(0, me.getEyeHeight(), 0); // feet where you looked
        // Striking a block's top face instead lands the feet on that surface.
        if (hit.getType() != HitResult.Type.MISS && hit.getDirection() == Direction.UP)
            to = hit.getLocation(); // step onto the ledge you struck
        ctx.teleport(to);
        // Fall distance is reset after the teleport, so stepping off a height does not carry the
        // old fall into the landing.
        me.fallDistance = 0;
        bolt(me, from.add(0, 1, 0), to.add(0, 1, 0), 0.24f, 7);
        // The hit lane runs between the old and new positions at 1 block above the feet, with
        // width 0.9. Each body on it takes base 10 and a 6-second charge.
        for (LivingEntity e : Aim.along(level, from.add(0, 1, 0), to.add(0, 1, 0), 0.9, me)) {
            zap(ctx, e, 10);
            charge(e, 120);
        }
        Fx.sparks(level, to.add(0, 1, 0), Vec3.ZERO, colorOf(me), 14, 0.6f, 1f);
        ctx.sound(SoundEvents.LIGHTNING_BOLT_IMPACT, 0.7f, 1.9f);
    }

    /**
     * Called every tick while the toggle is on, after the upkeep heat is added.
     */
    private static void staticField(MoveContext ctx) {
        LivingEntity me = ctx.caster();
        ServerLevel level = ctx.level();
        float heat = com.melberel.jjk.technique.kashimo.AmberHeat.heat(me);
        int color = colorOf(me), deep = deepColorOf(me);
        RandomSource r = me.getRandom();
        // The body sparks itself - fine crackling erupting along the body.
        Vec3 c = me.position().add(0, me.getBbHeight() * 0.5, 0);
        // One self-arc per tick, two once heat exceeds 0.5; each arc has a 50% chance of a short
        // branch off its far end.
        for (int k = 0; k < 1 + (heat > 0.5f ? 1 : 0); k++) {
            Vec3 a = c.add(r.nextGaussian() * 0.4, r.nextGaussian() * 0.55, r.nextGaussian() * 0.4);
            Vec3 b = c.add(r.nextGaussian() * 0.8, r.nextGaussian() * 0.8, r.nextGaussian() * 0.8);
            // Thickness grows with heat: at heat 0.6 it is 0.08 + 0.03 = 0.11.
            SetPiece.send(level, SetPiece.VOLT, a, b, 0.08f + 0.05f * heat, 0, 1f, 4, color, deep);
            if (r.nextFloat() < 0.5f)
                SetPiece.send(level, SetPiece.VOLT, b, b.add(r.nextGaussian() * 0.7, r.nextGaussian() * 0.7, r.nextGaussian() * 0.7), 0.06f, 0, 1f, 3, color, deep);
        }
        // Now and then a stab at the ground.
        if (me.tickCount % 7 == 0) {
            Vec3 g = Aim.loadedEnd(level, c, c.add(r.nextGaussian() * 2.5, -3, r.nextGaussian() * 2.5));
            SetPiece.send(level, SetPiece.VOLT, c, g, 0.07f, 0, 1.1f, 4, color, deep);
            Fx.sparks(level, g, Fx.UP, color, 4, 0.3f, 1f);
        }
        // A hum every 20 ticks whose pitch rises with heat; at heat 0.5 the pitch is 1.9.
        if (me.tickCount % 20 == 0) Fx.sound(level, c, SoundEvents.BEACON_AMBIENT, 0.5f, 1.8f + 0.2f * heat);
        // Every 10 ticks, which is twice a second at 20 ticks per second, each body within 3.5
        // blocks takes base 5 and a 5-second charge.
        if (me.tickCount % 10 == 0)
            for (LivingEntity e : ctx.around(me.position().add(0, 1, 0), 3.5)) {
                bolt(me, me.position().add(0, 1.1, 0), mid(e), 0.13f, 5);
                zap(ctx, e, 5);
                charge(e, 100);
            }
    }

    /**
     * On-blow side of Static Field: while you hold the sheath
     * ("mythical_beast_amber/static_field" toggled), arc from the struck body to two more
     * enemies near it (four if it is wet).
     */
    public static void arcOn(LivingEntity user, LivingEntity hit) {
        // Runs only server-side, and only for an entity carrying sorcerer data with the STATIC
        // toggle on.
        if (!(user.level() instanceof ServerLevel level)) return;
        if (!user.hasData(ModAttachments.SORCERER)) return;
        if (!user.getData(ModAttachments.SORCERER).toggled(STATIC)) return;
        // On a wet body the arc leaps farther.
        boolean wet = EnvBuffs.wet(hit);
        // The radius is 9 around a wet struck body and 6 otherwise. The result is copied into an
        // ArrayList so the struck body can be removed and the rest sorted.
        List<LivingEntity> near = new ArrayList<>(Aim.around(level, mid(hit), wet ? 9 : 6, user));
        near.remove(hit);
        // Sorting by distance to the struck body, not to the previous link, means the arcs visit
        // nearest-first from the first impact.
        near.sort(java.util.Comparator.comparingDouble(e -> e.distanceToSqr(hit)));
        LivingEntity from = hit;
        // There is no MoveContext here, so damage is scaled by the progression power of the user's
        // sorcerer data: 8 × p per arc.
        float p = com.melberel.jjk.sorcerer.Progression.power(user.getData(ModAttachments.SORCERER));
        // Up to 2 arcs, or 4 when the struck body is wet, limited by how many bodies were found.
        for (int i = 0; i < Math.min(wet ? 4 : 2, near.size()); i++) {
            LivingEntity next = near.get(i);
            bolt(user, mid(from), mid(next), 0.13f, 6);
            com.melberel.jjk.technique.kashimo.AmberHeat.zap(user, next, 8 * p);
            charge(next, 120);
            from = next;
        }
    }

    // --- Thunderclap ----------------------------------------------------------------------

    private static void thunderCharge(MoveContext ctx) {
        ServerLevel level = ctx.level();
        LivingEntity me = ctx.caster();
        int col = colorOf(me), deep = deepColorOf(me);
        // The storm point sits 1.6 blocks above the head and rises further with ctx.charge(); a
        // charge of 1 puts it 2.6 blocks above the head.
        Vec3 above = me.position().add(0, me.getBbHeight() + 1.6 + ctx.charge(), 0);
        // Every 4 ticks one storm arc and one hand-to-storm arc are drawn. The arc spread (1 + 2 ×
        // charge) and thickness both grow with charge.
        if (ctx.ticks() % 4 == 0) { // jagged arcs in the storm above, and from the hand up to it
            RandomSource r = me.getRandom();
            Vec3 a = above.add(r.nextGaussian() * (1 + 2 * ctx.charge()), r.nextGaussian() * 0.6,
                    r.nextGaussian() * (1 + 2 * ctx.charge()));
            SetPiece.send(level, SetPiece.VOLT, above, a, 0.12f + 0.15f * ctx.charge(), 0, 1f, 5, col, deep);
            SetPiece.send(level, SetPiece.VOLT, ctx.hand(true), above, 0.1f, 0, 0.8f, 4, col, deep);
        }
        // The gather effect every 6 ticks and the hum every 15 ticks mark the build-up.
        if (ctx.ticks() % 6 == 0)
            Fx.gather(level, above, col, 2 + 2 * ctx.charge(), 6, 6);
        if (ctx.ticks() % 15 == 0) ctx.sound(SoundEvents.BEACON_AMBIENT, 1f, 1.8f);
    }

    private static void thunderclap(MoveContext ctx) {
        ServerLevel level = ctx.level();
        // The charge is read once at release and shared by every scheduled strike.
        float c = ctx.charge();
        // With no target within 40 blocks, the first strike lands at the aim point, clipped to
        // loaded terrain.
        LivingEntity t = ctx.target(40);
        Vec3 at = t != null ? t.position() : Aim.loadedEnd(level, ctx.eye(), ctx.aimPoint(40));
        List<Vec3> strikes = new ArrayList<>();
        strikes.add(at);
        // With a wet target the sky also finds every wet body, reaches farther and strikes more often.
        boolean wet = EnvBuffs.wet(t);
        // Extra strike points are charged bodies, plus wet bodies when the target is wet. The
        // target itself is excluded, and the total is capped at 5, or 7 when wet.
        for (LivingEntity e : ctx.around(at, wet ? 20 : 14))
            if ((charged(e) || (wet && EnvBuffs.wet(e))) && e != t && strikes.size() < (wet ? 7 : 5)) strikes.add(e.position());
        int n = 0;
        for (Vec3 p : strikes) {
            Vec3 ground = p;
            // Strikes go off 3 ticks apart (0, 3, 6 …) at positions saved at cast time, so bodies
            // that move away after the cast are not followed.
            com.melberel.jjk.util.Scheduler.later(n * 3, () -> strike(ctx, level, ground, c));
            n++;
        }
        ctx.sound(SoundEvents.LIGHTNING_BOLT_THUNDER, 2f, 0.9f);
    }

    private static void strike(MoveContext ctx, ServerLevel level, Vec3 ground, float c) {
        LivingEntity me = ctx.caster();
        int col = colorOf(me), deep = deepColorOf(me);
        // Both bolts fall from 28 blocks overhead; the second is offset to give a forked look.
        Vec3 sky = ground.add(0, 28, 0);
        SetPiece.send(level, SetPiece.VOLT, sky, ground, 0.5f + 0.35f * c, 0, 1.2f, 14, col, deep);
        SetPiece.send(level, SetPiece.VOLT, sky.add(2, -6, 1), ground.add(1, 2, 0), 0.2f, 0, 1.4f, 10, col, deep);
        // The hit radius grows with charge: 3.5 at no charge, 5.5 at a charge of 1.
        double r = 3.5 + 2 * c;
        for (LivingEntity e : Aim.around(level, ground.add(0, 1, 0), r, me)) {
            // Charge is tested before it is refreshed on the next line. At c = 0.5 a charged body
            // gets base 75 and an uncharged one 60, then power is applied inside zap().
            zap(ctx, e, (charged(e) ? 50f : 40f) * (1 + c));
            charge(e, 200);
            e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 2, false, true));
            Aim.knockFrom(e, ground, 1.2, 0.5);
        }
        Fx.flash(level, ground.add(0, 1, 0), 0xFFFFFF, 2.2f, 6);
        skyBolt(level, ground);
        Fx.chunkBurst(level, ground, Fx.UP, 10, 0.6f);
        Fx.light(level, ground.add(0, 2, 0), col, 18, 14);
        Fx.shockwave(level, ground.add(0, 0.1, 0), Fx.UP, col, r * 1.6, 14);
        Fx.sparks(level, ground.add(0, 0.5, 0), Fx.UP, col, 30, 0.9f, 1f);
        // Terrain is cratered only when the context allows griefing; the crater grows by c.
        if (ctx.canGrief())
            com.melberel.jjk.util.Destruction.crater(level, ground, 1.6 + c, 1.0);
        Fx.sound(level, ground, SoundEvents.LIGHTNING_BOLT_IMPACT, 2.5f, 0.8f);
        // The real rumble lives where the strike lands, not on the striker.
        Fx.sound(level, ground, SoundEvents.GENERIC_EXPLODE.value(), 1.4f, 1.2f);
        // Screen shake reaches players near the landing point rather than only the caster.
        Fx.shakeNear(level, ground, 24, 10);
    }

    // --- Ambient ----------------------------------------------------------------------------

    @Override
    public void tick(LivingEntity user, SorcererData data) {
        // Heat upkeep runs every tick; the rest is visuals that run only every 8th tick and only
        // server-side.
        com.melberel.jjk.technique.kashimo.AmberHeat.tick(user, data);
        if (user.tickCount % 8 != 0 || !(user.level() instanceof ServerLevel level)) return;
        int col = colorOf(user), deep = deepColorOf(user);
        // Each charged body within 32 blocks of the user crackles in the user's colours, broadcast
        // through SetPiece.
        for (LivingEntity e : Aim.around(level, user.position(), 32, user)) {
            if (!charged(e)) continue;
            RandomSource r = e.getRandom();
            Vec3 c = mid(e);
            Vec3 a = c.add(r.nextGaussian() * 0.35, r.nextGaussian() * 0.5, r.nextGaussian() * 0.35);
            SetPiece.send(level, SetPiece.VOLT, a, a.add(r.nextGaussian() * 0.6,
                    r.nextGaussian() * 0.6, r.nextGaussian() * 0.6), 0.05f, 0, 1.2f, 4, col, deep);
        }
    }

    @Override
    public float modifyIncomingDamage(LivingEntity user, SorcererData data, DamageSource source, float amount) {
        // Incoming damage is either fully cancelled or left unchanged, depending only on
        // AmberHeat.untouchable.
        return com.melberel.jjk.technique.kashimo.AmberHeat.untouchable(user, source) ? 0 : amount;
    }

    @Override
    public void onLost(LivingEntity user, SorcererData data) {
        // Removes the heat-related entries from extra data and marks it dirty, so losing the
        // technique leaves no heat behind.
        data.extra().remove("ka_heat");
        data.extra().remove("ka_over");
        data.markDirty();
    }

    /** AI weighting for this technique's moves: heat vetoes moves, a charged target and the
     *  distance reshape the rest, and a desperate user leans on Thunderclap and Static Field. */
    public static int weigh(LivingEntity mob, Move m, int w, double dist, LivingEntity target) {
        // Non-positive weights are passed through untouched.
        if (w <= 0) return w;
        boolean marked = charged(target);
        float heat = com.melberel.jjk.technique.kashimo.AmberHeat.heat(mob);
        boolean burn = com.melberel.jjk.technique.kashimo.AmberHeat.desperate(mob);
        // discipline: a body near full heat holds back; a hot body skips the heavy moves.
        if (!burn && heat > 0.85f) return 0;
        // When not desperate, heat above 0.85 vetoes every move, and heat above 0.65 vetoes the
        // three heavy ones. Any move whose projected heat share would push the total past 0.92 is
        // also vetoed.
        if (!burn && heat > 0.65f
                && (m.id().equals("thunderclap") || m.id().equals("polarity") || m.id().equals("static_field")))
            return 0;
        // skip any move whose heat would push past the limit.
        if (!burn && heat + com.melberel.jjk.technique.kashimo.AmberHeat.share(mob,
                com.melberel.jjk.technique.TechniqueRegistry.get(ID), m) > 0.92f) return 0;
        int out;
        // For example, with w = 10: Thunderclap on a charged target gets 40, on an uncharged one 3
        // (integer division). Nyoi Strike is only chosen under 5 blocks. A desperate user then
        // raises Thunderclap or Static Field to max(out, w) × 3, so an unmarked Thunderclap gets
        // 30.
        out = switch (m.id()) {
            case "thunderclap"    -> marked ? w * 4 : w / 3;
            case "discharge"      -> marked ? w : w * 3;
            case "nyoi_strike"    -> dist < 5 ? w * 4 : 0;
            case "polarity"       -> (marked && dist > 6) ? w * 3 : 0;
            case "lightning_step" -> dist > 8 ? w * 2 : 0;
            default               -> w;
        };
        // When desperate, lean hard on the heavy moves.
        if (burn && (m.id().equals("thunderclap") || m.id().equals("static_field")))
            out = Math.max(out, w) * 3;
        return out;
    }

    /**
     * Null-safe: a null entity, or one without sorcerer data, never counts as holding the
     * technique.
     */
    public static boolean has(@Nullable LivingEntity e) {
        return e != null && e.hasData(ModAttachments.SORCERER)
                && e.getData(ModAttachments.SORCERER).hasTechnique(ID);
    }
}
