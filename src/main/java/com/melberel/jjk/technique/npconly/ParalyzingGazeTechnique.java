/*
 * Implements a sight-based paralysis technique with three moves: a held toggle gaze, a one-shot
 * glare and a charged cone stare. The toggle keeps one Gaze record per caster in a weak map.
 * toggle creates the record on open. hold then runs each tick to re-check sight, keep the target
 * frozen and grow its crack. off stores an end reason and switches the toggle off, so toggle
 * removes the record and picks a cooldown from that reason. freeze stuns any target; for players
 * it also adds zero-speed and zero-jump modifiers, tracked in FROZEN_UNTIL until a scheduled check
 * or thaw removes them. Visual state reaches nearby clients as FxPayload packets built by payload
 * and sent by send and bleed.
 */
package com.melberel.jjk.technique.npconly;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcRelations;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.fx.Anim;
import com.melberel.jjk.fx.CePalette;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.network.FxPayload;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.speech.Speech;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.util.Stun;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public class ParalyzingGazeTechnique extends CursedTechnique {
    public static final String ID = "paralyzing_gaze";

    /**
     * Both colours go to colors(); EYE is also the fade-to colour of every gaze particle built in
     * payload.
     */
    public static final int BLUE = 0x5DB4F0;
    public static final int EYE = 0xB08454;

    /**
     * Effect id passed first in every FxPayload this class sends, for gaze states and for bleeding
     * alike.
     */
    public static final int P_GAZE = 230;

    /**
     * State codes carried as the y of the payload vector; hold sends OPEN as a literal 0, and
     * bleed sends 4 for BLEED.
     */
    public static final int OPEN = 0, SHATTER = 1, CLOSE = 2, GLARE = 3, BLEED = 4;

    /**
     * Range for picking a target; sees allows RANGE + 4 = 26 blocks, so a held gaze survives the
     * target drifting a little past the opening range.
     */
    public static final double RANGE = 22;
    /**
     * Only hold checks this, and only for players; mobs are instead turned toward the target by
     * their look control.
     */
    static final double VIEW_CONE = 16; // degrees off the eye ray for human casters

    /**
     * Cooldown key the toggle's requires checks and toggle sets on close.
     */
    static final String GAZE_KEY = ParalyzingGazeTechnique.ID + "/" + ParalyzingGazeTechnique.ID;

    /**
     * Fixed ids make a repeated freeze update the same modifier instead of stacking a second one,
     * and let thaw and frozen find it.
     */
    static final Identifier FROZEN_SPEED = JJK.id("gaze_frozen_speed");
    static final Identifier FROZEN_JUMP = JJK.id("gaze_frozen_jump");

    /**
     * Played at the target when the gaze opens, and at the caster, louder, when the stare fires.
     */
    static final Sfx.Cue OPEN_CUE = Sfx.cue("gaze_open",
            Sfx.layer(SoundEvents.ENDER_EYE_DEATH, 1f, 0.5f),
            Sfx.layer(SoundEvents.WARDEN_HEARTBEAT, 1.2f, 0.7f),
            Sfx.layer(SoundEvents.SCULK_CLICKING, 0.8f, 0.6f, 3));
    static final Sfx.Cue SHATTER_CUE = Sfx.cue("gaze_shatter",
            Sfx.layer(SoundEvents.GLASS_BREAK, 1.2f, 0.6f),
            Sfx.layer(SoundEvents.ENDER_EYE_DEATH, 1f, 0.4f),
            Sfx.layer(SoundEvents.AMETHYST_CLUSTER_BREAK, 1f, 0.5f, 1),
            Sfx.layer(SoundEvents.PLAYER_HURT_SWEET_BERRY_BUSH, 1f, 0.6f, 2));

    /**
     * Why a gaze closed; toggle maps it to a cooldown of 40 + held/2, 60, 100, 200 or 300 ticks,
     * in declaration order.
     */
    enum End { CLOSED, LOST, STRUCK, STRAIN, SHATTERED }

    /** Live state of one casting, server-side, keyed by caster. */
    static final class Gaze {
        /**
         * Kept as a UUID and resolved through the level every tick, so a target that is no longer
         * found ends the gaze as LOST.
         */
        final UUID target;
        int held;                 // ticks the gaze has been held
        /**
         * Reaching 1 shatters the gaze; it grows from push each tick plus struggle per key press.
         */
        float crack;              // 0..1
        /**
         * Lowered by at most 0.5 per tick in hold, so only a fast drop in health trips the STRUCK
         * check.
         */
        float hp;                 // caster hp tracked for the hit check
        /**
         * Null while the gaze is open; off and modifyOutgoingDamage set it before turning the
         * toggle off, and toggle reads it on close.
         */
        @Nullable End end;
        /**
         * Counted in held ticks; toggle sets it to 0 right after the opening broadcast.
         */
        int lastSent = -10;
        /**
         * Crack values last broadcast to everyone and last sent to the victim alone, compared
         * against the 0.1 and 0.015 thresholds in hold.
         */
        float sentCrack, toVictim;
        @Nullable Input keys;     // last player input seen, for edge detection
        int presses;              // struggle key presses counted
        Gaze(UUID target, float hp) { this.target = target; this.hp = hp; }
    }

    /**
     * Weak keys let a caster entity be collected without clearing its record by hand; a present
     * record means a gaze is open, which the toggle's requires refuses to open over.
     */
    private static final Map<LivingEntity, Gaze> GAZES = new WeakHashMap<>();

    public ParalyzingGazeTechnique() {
        super(ID, "Paralyzing Gaze");
        this.description("Whoever you look at is coated in your cursed energy and held fast "
                + "while a great pair of eyes opens behind them - as long as you keep looking, "
                + "and as long as your eyes can take it.");
        this.colors(BLUE, EYE);
        this.weight(0);

        // On the server the toggle opens only with no gaze already open, GAZE_KEY cooled down to 0
        // or below, and worth approving the picked target.
        this.addMove(Move.toggle(ID, "Paralyzing Gaze")
                .desc("Lock your eyes on whoever is in front of you (their back is fine): they're "
                        + "frozen where they stand while you keep looking. Walls, smoke or anyone "
                        + "stepping between you break it, so does looking away or a hard hit on "
                        + "you, and you can't strike while you stare. They struggle against it - "
                        + "the stronger they are, the harder - and one that forces its way out "
                        + "shatters the eyes and leaves yours bleeding")
                .unlock(Grade.GRADE_4).cost(12).upkeep(0.35f).cooldown(0).releaseDelay(-1)
                .requires((c, aim) -> c.level().isClientSide() || GAZES.get(c) == null
                        && c.getData(ModAttachments.SORCERER).cooldown(GAZE_KEY) <= 0
                        && worth(c, pick(c, aim)),
                        "No one in your sight - or your eyes still need rest")
                .anim("rz_gaze")
                .onToggle(ParalyzingGazeTechnique::toggle)
                .whileActive(ParalyzingGazeTechnique::hold));

        // Players pass freely; NPCs glare only at an aim that is charging something according to
        // its sorcerer data, or that stands within 5 blocks.
        this.addMove(Move.tap("glare", "Glare")
                .desc("One hard look: the eyes snap open on the target - it locks up for a "
                        + "moment and loses whatever it was charging. Needs a clear line of sight")
                .unlock(Grade.GRADE_3).cost(18).cooldownSeconds(9).needsTarget(RANGE)
                .releaseDelay(-1)
                .requires((c, aim) -> c.level().isClientSide() || c instanceof Player
                        || aim != null && (aim.hasData(ModAttachments.SORCERER)
                            && !aim.getData(ModAttachments.SORCERER).charging().isEmpty()
                            || aim.distanceTo(c) < 5f), "")
                .anim("rz_glare")
                .onCast(ParalyzingGazeTechnique::glare));

        // The charge reached comes through ctx.charge() in stare, where it lengthens the freeze.
        this.addMove(Move.charge("unblinking_stare", "Unblinking Stare")
                .desc("Force your eyes wide open: everyone in front of you that you can see is "
                        + "frozen at once for a moment - and your eyes bleed for it every time")
                .unlock(Grade.GRADE_2).cost(45).cooldownSeconds(28).charge(24, 30)
                .slowWhileCharging(1f).releaseDelay(-1)
                .chargeAnim("rz_stare_charge")
                .anim("rz_stare")
                .onCast(ParalyzingGazeTechnique::stare));
    }

    // --- targeting ------------------------------------------------------

    /** Who the caster is looking at, if that target is alive, valid and in clear sight. */
    @Nullable
    static LivingEntity pick(LivingEntity caster, @Nullable LivingEntity aim) {
        // Rejects no target, the caster itself, dead entities and creative or spectator players,
        // then requires clear sight.
        LivingEntity t = Casting.targetFor(caster, aim, RANGE);
        if (t == null || t == caster || !t.isAlive()) return null;
        if (t instanceof Player p && (p.isCreative() || p.isSpectator())) return null;
        return sees(caster, t) ? t : null;
    }

    /** Whether the gaze is worth opening: always for players and close targets; otherwise an
     * NPC needs a sorcerer or player it protects near the target. */
    static boolean worth(LivingEntity c, @Nullable LivingEntity t) {
        // Example: an NPC whose target is 10 blocks away needs a living sorcerer NPC or player it
        // protects within 8 blocks of the target's box; at under 6 blocks it needs nothing.
        if (t == null) return false;
        if (c instanceof Player) return true;
        if (t.distanceTo(c) < 6f) return true;
        return c instanceof SorcererNpc n && !n.level().getEntitiesOfClass(LivingEntity.class,
                t.getBoundingBox().inflate(8), e -> e != n && e != t && e.isAlive()
                && NpcRelations.protects(n, e) && (e instanceof SorcererNpc || e instanceof Player)).isEmpty();
    }

    /** Clear sight to the target's head or chest, with no block or living entity in between. */
    static boolean sees(LivingEntity caster, LivingEntity t) {
        // Tries the head line (88% of height) first, then the chest line (55%); either one clear
        // is enough.
        if (caster.level() != t.level() || caster.distanceTo(t) > RANGE + 4) return false;
        return clear(caster, t, 0.88) || clear(caster, t, 0.55);
    }

    private static boolean clear(LivingEntity caster, LivingEntity t, double at) {
        // Ray from the caster's eyes to a point at the given fraction of the target's height.
        Vec3 from = caster.getEyePosition(), to = t.position().add(0, t.getBbHeight() * at, 0);
        var b = caster.level().clip(new ClipContext(from, to, ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE, caster));
        // A block hit counts only when its squared distance from the eyes is more than 0.25 short
        // of the target point's, so a block right at the target does not hide it.
        if (b.getType() != HitResult.Type.MISS && b.getLocation().distanceToSqr(from)
                < to.distanceToSqr(from) - 0.25) return false;
        // A living entity standing in between also blocks the sight.
        AABB box = new AABB(from, to).inflate(0.5);
        // Bodies narrower than 0.4 never block, and the caster is left out by passing it as the
        // excluded entity.
        for (var e : caster.level().getEntities(caster, box, x -> x != t && x instanceof LivingEntity le
                && le.isAlive() && !x.isSpectator() && !(x instanceof Player p && p.isCreative())
                && x.getBbWidth() >= 0.4f))
            if (e.getBoundingBox().inflate(0.05).clip(from, to).isPresent()) return false;
        return true;
    }

    // --- the gaze (toggle) ----------------------------------------------

    private static void toggle(MoveContext ctx, boolean on) {
        LivingEntity me = ctx.caster();
        if (on) {
            // If nothing valid is in sight, the toggle is switched straight back off without
            // creating a record.
            LivingEntity t = pick(me, ctx.target(RANGE));
            if (t == null) { Casting.setToggle(me, ctx.data(), ctx.technique(), ctx.move(), false, null); return; }
            Gaze g = new Gaze(t.getUUID(), me.getHealth());
            // Seeds the input snapshot so the first held tick compares against the keys held at
            // open time; without it keysDown returns 0 on that tick.
            if (t instanceof ServerPlayer sp) g.keys = sp.getLastClientInput();
            GAZES.put(me, g);
            Casting.interrupt(t, true);
            // Only three ticks: hold refreshes the freeze every tick, so it lapses soon after the
            // gaze stops being held.
            freeze(t, 3);
            ServerLevel level = ctx.level();
            Sfx.play(level, t.position(), OPEN_CUE, 1f);
            send(level, me, ctx.data(), t, 0, 0, 0, 8);
            // Marks the opening broadcast so the next full broadcast waits for five held ticks.
            g.lastSent = 0;
            if (me instanceof SorcererNpc n) {
                n.gesture("ranta_gaze");
                n.getNavigation().stop();
                if (!Speech.busy(n)) Speech.say(n, allyNear(n, t) ? "Now! Strike!" : "Don't move.");
            }
            log("opens on {}", t.getName().getString());
            return;
        }

        // Closes. The end reason decides the cooldown.
        Gaze g = GAZES.remove(me);
        End end = g == null || g.end == null ? End.CLOSED : g.end;
        int rest = switch (end) {
            // Example: closing on purpose after 60 held ticks gives 40 + 30 = 70 ticks of rest.
            case CLOSED -> 40 + (g == null ? 0 : g.held / 2);
            case LOST -> 60;
            case STRUCK -> 100;
            case STRAIN -> 200;
            case SHATTERED -> 300;
        };
        ctx.data().setCooldown(GAZE_KEY, rest);
        lastEnd = end;
        // The target is thawed only if it can still be resolved in a server level.
        LivingEntity t = g == null || !(me.level() instanceof ServerLevel level)
                || !(level.getEntity(g.target) instanceof LivingEntity le) ? null : le;
        if (t != null) {
            thaw(t);
            // A shattered gaze skips CLOSE because shatter already sent the SHATTER state.
            if (end != End.SHATTERED) send((ServerLevel) me.level(), me, ctx.data(), t, CLOSE,
                    g.crack, strain(me, g), 10);
        }
        // A strained or shattered gaze already played its own bleeding reaction.
        if (end != End.SHATTERED && end != End.STRAIN) {
            if (me instanceof ServerPlayer sp) Anim.stop(sp);
            else if (me instanceof SorcererNpc n && n.isAlive()) n.gesture("ranta_blink");
        }
        log("closes ({})", end);
    }

    /** Per-tick while the caster holds it: keep the target pinned, build cracks, send
     * updates, and end it on the right trigger. */
    private static void hold(MoveContext ctx) {
        LivingEntity me = ctx.caster();
        Gaze g = GAZES.get(me);
        // Without a record off cannot store a reason, so toggle will see End.CLOSED.
        if (g == null) { off(ctx, End.LOST); return; }
        ServerLevel level = ctx.level();

        // Only a hard hit taken while the eyes are open counts; older damage is
        // slowly forgiven below.
        float hp = me.getHealth();
        // Threshold is 2 health or 8% of max, whichever is larger: 2 for 20 max health, 8 for 100.
        if (g.hp - hp >= Math.max(2, me.getMaxHealth() * 0.08f)) { off(ctx, End.STRUCK); return; }
        // Healing raises the tracked value at once, while a steady loss of 0.5 or less per tick is
        // absorbed and never builds up to the threshold.
        g.hp = Math.max(hp, g.hp - 0.5f);
        LivingEntity t = level.getEntity(g.target) instanceof LivingEntity le && le.isAlive() ? le : null;
        // Losing the target, losing sight, being blinded or darkened, or being stunned all end the
        // gaze as LOST.
        if (t == null || !sees(me, t) || me.hasEffect(MobEffects.BLINDNESS) || me.hasEffect(MobEffects.DARKNESS)
                || Stun.isStunned(me)) { off(ctx, End.LOST); return; }

        if (me instanceof Player) {
            // A player has to keep looking at the target.
            Vec3 l = t.position().add(0, t.getBbHeight() * 0.5, 0).subtract(me.getEyePosition()).normalize();
            if (Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, l.dot(me.getLookAngle()))))) > VIEW_CONE) { off(ctx, End.LOST); return; }
            // Slowness for 4 ticks, renewed every tick, keeps a staring player nearly still.
            me.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 4, 2, false, false, false));
        } else if (me instanceof Mob mob) {
            mob.getLookControl().setLookAt(t, 90f, 90f);
            mob.getNavigation().stop();
            if (me instanceof SorcererNpc n) n.personality().hold(3);
        }

        freeze(t, 3);
        // held is incremented here as a side effect; multiplying it by zero keeps it out of the
        // sum, so pushed starts as the target's own crack per tick.
        float pushed = g.held++ * 0 + push(me, ctx.data(), t);
        // Only server players struggle with keys; everything else cracks the gaze through push
        // alone.
        int pressed = t instanceof ServerPlayer sp ? keysDown(g, sp) : 0;
        if (pressed > 0) {
            // Each freshly pressed key adds to the struggle.
            pushed += pressed * struggle(me, ctx.data(), t);
            g.presses += pressed;
        }
        g.crack += pushed;
        float strain = strain(me, g);
        // Crack is tested before strain, so when both reach 1 on the same tick the gaze shatters.
        if (g.crack >= 1f) { shatter(level, me, ctx.data(), t, g); off(ctx, End.SHATTERED); return; }
        if (strain >= 1f) { bleed(level, me, 0.06f, 50); off(ctx, End.STRAIN); return; }

        // Broadcast every 5 ticks or on a big crack change; in between only the victim
        // gets the small crack updates.
        if (g.held - g.lastSent >= 5 || g.crack - g.sentCrack > 0.1f) {
            send(level, me, ctx.data(), t, 0, g.crack, strain, 8);
            g.lastSent = g.held;
            g.sentCrack = g.toVictim = g.crack;
        } else if (t instanceof ServerPlayer victim && g.crack - g.toVictim > 0.015f) {
            PacketDistributor.sendToPlayer(victim, payload(me, ctx.data(), t, 0, g.crack, strain, 8));
            g.toVictim = g.crack;
        }
        // Heartbeat every 20 held ticks, its pitch rising from 0.6 toward 1.1 as strain grows.
        if (g.held % 20 == 0) Fx.sound(level, t.position(), SoundEvents.WARDEN_HEARTBEAT, 0.7f, 0.6f + strain * 0.5f);
        // The NPC speaks once at 70% of its hold: with maxHold 70 that is held tick 49.
        if (me instanceof SorcererNpc n && g.held == Math.round(maxHold(me, t) * 0.7f)
                && !Speech.busy(n))
            Speech.say(n, g.crack > 0.4f ? "Stay... down...!" : "Just a little longer...");
        // Once crack passes 0.3, a glass hit plays every 7 held ticks, louder and higher as crack
        // grows.
        if (g.crack > 0.3f && g.held % 7 == 0)
            Fx.sound(level, t.position(), SoundEvents.GLASS_HIT,
                    0.6f + g.crack * 0.6f, 0.6f + g.crack * 0.6f);
        // Audible struggle on every third press.
        if (pressed > 0 && g.presses % 3 == 0)
            Fx.sound(level, t.position(), SoundEvents.AMETHYST_BLOCK_HIT,
                    0.5f + g.crack * 0.5f, 0.5f + g.crack * 0.4f);
    }

    private static void off(MoveContext ctx, End end) {
        // The reason is stored before the toggle goes off because toggle reads it to choose the
        // cooldown.
        Gaze g = GAZES.get(ctx.caster());
        if (g != null) g.end = end;
        Casting.setToggle(ctx.caster(), ctx.data(), ctx.technique(), ctx.move(), false, null);
    }

    // --- the numbers -----------------------------------------------------
    //
    // Crack builds with the ratio of the target's power to the caster's level, and the
    // struggle hangs off the same ratio.

    /** Crack per tick the target builds on its own: the squared power ratio over 140,
     * more for heavenly or very large targets. */
    static float push(LivingEntity me, SorcererData d, LivingEntity t) {
        // Example: a ratio of 2 gives 4/140 ≈ 0.029 per tick and shatters in about 35 ticks; at
        // ratio 1 it is about 0.0071, or 140 ticks. A heavenly target multiplies it by 6, and a
        // large body doubles it.
        double ratio = ratio(me, d, t);
        float k = (float)(ratio * ratio) / 140f;
        if (heavenly(t)) k *= 6f;
        if (t.getBbHeight() > 3 || t.getBbWidth() > 2) k *= 2f; // large bodies break it faster
        return k;
    }

    /** Crack added per freshly pressed struggle key. */
    static float struggle(LivingEntity me, SorcererData d, LivingEntity t) {
        // 0.05 × ratio^1.2, kept within 0.015..0.2: ratio 1 gives 0.05 per press, ratio 4 (≈0.26)
        // is held to 0.2, and ratio 0.25 (≈0.009) is raised to 0.015. Heavenly targets triple it.
        float k = (float) Math.max(0.015, Math.min(0.2, 0.05 * Math.pow(ratio(me, d, t), 1.2)));
        return heavenly(t) ? k * 3f : k;
    }

    static double ratio(LivingEntity me, SorcererData d, LivingEntity t) {
        // Target power over caster level (at least 1), kept within 0.25..4; example: power 30
        // against level 10 gives 3.
        return Math.max(0.25, Math.min(4.0, power(t) / Math.max(1f, d.statLevel())));
    }

    /** Awakened heavenly sorcerers and heavenly NPC kinds. */
    static boolean heavenly(LivingEntity t) {
        // Either an awakened heavenly sorcerer or a sorcerer NPC whose kind is heavenly or
        // tojiLike.
        return t.hasData(ModAttachments.SORCERER) && t.getData(ModAttachments.SORCERER).awakened()
                && t.getData(ModAttachments.SORCERER).heavenly()
                || t instanceof SorcererNpc n && (n.kind().heavenly || n.kind().tojiLike());
    }

    /** Keys newly pressed since the last seen input, at most two. Nothing counts without
     * both snapshots. */
    static int keysDown(Gaze g, ServerPlayer sp) {
        // The snapshot is replaced on every call, so each press counts only on the tick it first
        // shows up.
        Input was = g.keys;
        Input now = sp.getLastClientInput();
        g.keys = now;
        if (was == null || now == null) return 0;
        int n = (now.forward() && !was.forward() ? 1 : 0) + (now.backward() && !was.backward() ? 1 : 0)
                + (now.left() && !was.left() ? 1 : 0) + (now.right() && !was.right() ? 1 : 0)
                + (now.jump() && !was.jump() ? 1 : 0) + (now.shift() && !was.shift() ? 1 : 0)
                + (now.sprint() && !was.sprint() ? 1 : 0);
        // Example: forward, jump and sprint all pressed on the same tick count as 3, capped to 2.
        return Math.min(2, n);
    }

    /** Comparable cursed power, from whatever the data exposes. */
    static double power(LivingEntity t) {
        // Cursed spirits use their grade's minimum level, plus 15 for bosses; awakened sorcerers
        // use their stat level.
        if (t instanceof CursedSpirit cs) return cs.kind().grade.minLevel + (cs.isBoss() ? 15 : 0);
        if (t.hasData(ModAttachments.SORCERER) && t.getData(ModAttachments.SORCERER).awakened())
            return t.getData(ModAttachments.SORCERER).statLevel();
        // Example: 20 max health counts as power 5.
        return t.getMaxHealth() / 4.0; // the unawakened: judged by max health
    }

    /** How long the caster's eyes last before the strain shuts them, in ticks. Players
     * hold 70% of it. */
    public static int maxHold(LivingEntity me, @Nullable LivingEntity t) {
        // Casters without sorcerer data count as level 20.
        float lvl = me.hasData(ModAttachments.SORCERER) ? me.getData(ModAttachments.SORCERER).statLevel() : 20f;
        // 40 ticks plus 1.5 per level, levels capped at 40.
        int ticks = Math.round(40f + 1.5f * Math.min(40f, lvl));
        // Example: level 20 gives 40 + 30 = 70 ticks; against a player target, round(49.0) = 49.
        // Level 40 or more gives 100, or 70 against a player.
        return t instanceof Player ? Math.round(ticks * 0.7f) : ticks;
    }

    /** 0..1 where 1 is the point the eyes give out. */
    static float strain(LivingEntity me, Gaze g) {
        // Resolves the target again only so maxHold can apply the player-target scaling.
        LivingEntity t = me.level() instanceof ServerLevel level && level.getEntity(g.target) instanceof LivingEntity le ? le : null;
        return (float) g.held / maxHold(me, t);
    }

    // --- holds -------------------------------------------------------------

    /** Server-side record of which players are frozen and until which game time. */
    private static final Map<UUID, Long> FROZEN_UNTIL = new HashMap<>();
    /** How the most recent gaze ended. */
    @Nullable
    static End lastEnd;
    /** How many gazes were shattered. */
    public static int shattered;
    /** How many the last stare caught. */
    public static int stareCaught;

    /**
     * The put returns the earlier end time; when one exists, the modifiers and watcher are already
     * in place and only the end time moves.
     */
    static void freeze(LivingEntity t, int ticks) {
        Stun.apply(t, ticks);
        if (t instanceof ServerPlayer sp) {
            long until = sp.level().getGameTime() + ticks;
            Long was = FROZEN_UNTIL.put(sp.getUUID(), until);
            if (was != null) return;
            // Freeze the body: no walking, no jumping
            var speed = sp.getAttribute(Attributes.MOVEMENT_SPEED);
            var jump = sp.getAttribute(Attributes.JUMP_STRENGTH);
            // A -1 ADD_MULTIPLIED_TOTAL modifier multiplies the final value by zero, so the player
            // can neither walk nor jump.
            if (speed != null) speed.addOrUpdateTransientModifier(new AttributeModifier(FROZEN_SPEED, -1,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            if (jump != null) jump.addOrUpdateTransientModifier(new AttributeModifier(FROZEN_JUMP, -1,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            watchFrozen(sp, ticks);
        }
    }

    private static void watchFrozen(ServerPlayer sp, int delay) {
        // The watcher re-checks the stored end time and reschedules itself for whatever is left.
        // Example: frozen at tick 100 until 103 and refreshed at 102 until 105, the check at 103
        // sees 2 left and waits 2 more.
        Scheduler.later(delay, () -> {
            Long until = FROZEN_UNTIL.get(sp.getUUID());
            if (until == null) return; // already thawed
            long left = until - sp.level().getGameTime();
            // A removed or dead player is thawed at once instead of waited on.
            if (left > 0 && !sp.isRemoved() && sp.isAlive()) watchFrozen(sp, (int) left);
            else thaw(sp);
        });
    }

    /** Removes the freeze modifiers from a frozen player. */
    static void thaw(LivingEntity t) {
        // Only entries in FROZEN_UNTIL are touched, so calling this on a mob or an unfrozen player
        // does nothing; removing the entry also makes any pending watcher return early.
        if (FROZEN_UNTIL.remove(t.getUUID()) == null) return;
        var speed = t.getAttribute(Attributes.MOVEMENT_SPEED);
        var jump = t.getAttribute(Attributes.JUMP_STRENGTH);
        if (speed != null) speed.removeModifier(FROZEN_SPEED);
        if (jump != null) jump.removeModifier(FROZEN_JUMP);
    }

    /**
     * Tests the speed modifier itself, not the FROZEN_UNTIL map.
     */
    public static boolean frozen(LivingEntity t) {
        var speed = t.getAttribute(Attributes.MOVEMENT_SPEED);
        return speed != null && speed.getModifier(FROZEN_SPEED) != null;
    }

    // --- glare -------------------------------------------------------------

    private static void glare(MoveContext ctx) {
        LivingEntity me = ctx.caster();
        LivingEntity t = pick(me, ctx.target(RANGE));
        if (t == null) return;
        ServerLevel level = ctx.level();
        Casting.interrupt(t, true);
        // A 14-tick freeze plus an interrupt, which the glare move's description says drops any
        // charge in progress.
        freeze(t, 14);
        send(level, me, ctx.data(), t, GLARE, 0, 0, 16);
        Fx.sound(level, t.position(), SoundEvents.ENDER_EYE_DEATH, 0.9f, 0.7f);
        Fx.sound(level, t.position(), SoundEvents.WARDEN_HEARTBEAT, 0.8f, 0.9f);
        if (me instanceof SorcererNpc n) n.gesture("ranta_gaze");
    }

    // --- stare -------------------------------------------------------------

    private static void stare(MoveContext ctx) {
        LivingEntity me = ctx.caster();
        ServerLevel level = ctx.level();
        Vec3 eye = me.getEyePosition(), look = me.getLookAngle();
        // Example: half charge gives 20 + 5 = 25 ticks, and players then get 25 × 2 / 3 = 16.
        int ticks = 20 + Math.round(10 * ctx.charge());

        List<LivingEntity> caught = new ArrayList<>();
        // Candidates exclude allies, and for NPC casters anyone they protect, as well as
        // spectators and creative players.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                me.getBoundingBox().inflate(16),
                other -> other != me && other.isAlive() && !other.isSpectator()
                        && !(other instanceof Player p && p.isCreative())
                        && !Aim.isAlly(other, me)
                        && !(me instanceof SorcererNpc npc && NpcRelations.protects(npc, other)))) {
            Vec3 to = e.position().add(0, e.getBbHeight() * 0.5, 0).subtract(eye);
            // The search box reaches its corners past 16 blocks, so distance is checked again as a
            // sphere around the eyes.
            if (to.length() > 16) continue;
            // Cone with a half-angle of 35 degrees (cosine ≈ 0.819) around the look direction.
            if (to.normalize().dot(look) < Math.cos(Math.toRadians(35))) continue;
            if (!sees(me, e)) continue;
            caught.add(e);
        }
        for (LivingEntity e : caught) {
            Casting.interrupt(e, true);
            freeze(e, e instanceof Player ? ticks * 2 / 3 : ticks);
            send(level, me, ctx.data(), e, GLARE, 0.2f, 0.8f,
                    e instanceof Player ? ticks * 2 / 3 : ticks);
        }
        Sfx.play(level, me.position(), OPEN_CUE, 1.2f);
        // Public record of how many this stare caught.
        stareCaught = caught.size();
        // The caster's eyes bleed once the stare ends.
        Scheduler.later(ticks, () -> {
            // The bleed waits for the freeze to run out and is skipped if the caster has died.
            if (me.isAlive()) bleed(level, me, 0.05f, 40);
        });
        if (me instanceof SorcererNpc n && !caught.isEmpty() && !Speech.busy(n)) Speech.say(n, "None of you move!");
    }

    // --- effects -------------------------------------------------------------

    private static void shatter(ServerLevel level, LivingEntity me, SorcererData d, LivingEntity t, Gaze g) {
        // State SHATTER with crack 1 and a 16-tick life; the heavier bleed (15% of max health, 90
        // ticks blind) follows.
        send(level, me, d, t, SHATTER, 1, strain(me, g), 16);
        Sfx.play(level, t.position(), SHATTER_CUE, 1.2f);
        shattered++;
        bleed(level, me, 0.15f, 90);
        if (me instanceof SorcererNpc n) Speech.say(n, "My eyes...!");
        log("{} broke free", t.getName().getString());
    }

    /** Real damage for the strain, blindness for the blood. */
    static void bleed(ServerLevel level, LivingEntity me, float frac, int blind) {
        Hits.noFrames(me);
        // Example: 20 max health takes 1 + 1.2 = 2.2 at the strain fraction of 0.06, and 1 + 3 = 4
        // on a shatter.
        me.hurtServer(level, level.damageSources().magic(), 1f + me.getMaxHealth() * frac);
        // Blindness also makes hold end any gaze the caster opens before it wears off, as LOST, on
        // its first held tick.
        me.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, blind, 0, false, false, true));
        // Bleeding effect for nearby clients (state 4).
        var o = Fx.particle(FxKind.GLOW).color(0x8A0C0C).to(0x4A0505).life(20).build();
        PacketDistributor.sendToPlayersNear(level, null, me.getX(), me.getY(), me.getZ(), 64,
                new FxPayload(P_GAZE, o, me.getEyePosition(), new Vec3(me.getId(), 4, frac * 6), 0, me.getId(), 20));
        Fx.sound(level, me.position(), SoundEvents.PLAYER_HURT_SWEET_BERRY_BUSH, 1f, 0.7f);
        // Only the shatter fraction (0.15) reaches 0.1, so strain and stare bleeds play the
        // lighter gesture.
        if (me instanceof SorcererNpc n) n.gesture(frac >= 0.1f ? "ranta_collapse" : "ranta_bleed");
        if (me instanceof ServerPlayer sp) { Anim.play(sp, "rz_recoil"); Fx.shake(sp, 8, 0.5f); }
    }

    static void send(ServerLevel level, LivingEntity me, SorcererData d, LivingEntity t,
                     int state, float crack, float strain, int life) {
        // Sent to players within 96 blocks of the target, not of the caster.
        PacketDistributor.sendToPlayersNear(level, null, t.getX(), t.getY(), t.getZ(), 96,
                payload(me, d, t, state, crack, strain, life));
    }

    static FxPayload payload(LivingEntity me, SorcererData d, LivingEntity t,
                             int state, float crack, float strain, int life) {
        var o = Fx.particle(FxKind.GLOW).color(CePalette.of(d, me)).to(EYE).life(life).build();
        // The vector carries caster id, state and strain; crack, target id and life ride alongside
        // it.
        return new FxPayload(P_GAZE, o, t.position(),
                new Vec3(me.getId(), state, strain), crack, t.getId(), life);
    }

    // --- helpers ---------------------------------------------------------------

    /** Whether a sorcerer NPC or a player is near the target to follow up. */
    static boolean allyNear(SorcererNpc n, LivingEntity t) {
        // Unlike worth, this ignores relations: any player or sorcerer-kind NPC within 10 blocks
        // of the target counts.
        return !n.level().getEntitiesOfClass(LivingEntity.class,
                t.getBoundingBox().inflate(10),
                e -> e != n && e != t && e.isAlive()
                        && (e instanceof SorcererNpc s && s.kind().isSorcerer() || e instanceof Player)).isEmpty();
    }

    // --- CursedTechnique hooks ---------------------------------------------------------

    @Override
    public float modifyOutgoingDamage(LivingEntity user, SorcererData data, LivingEntity target,
                                      DamageSource source, float amount) {
        // Striking anything while staring ends the gaze, one tick later.
        Gaze g = GAZES.get(user);
        // Only the first strike marks LOST; the damage amount itself is returned unchanged.
        if (g != null && g.end == null) {
            g.end = End.LOST;
            Scheduler.later(1, () -> {
                // The identity check keeps a newer gaze, opened before the deferred call runs,
                // from being closed by it.
                if (GAZES.get(user) == g) Casting.setToggle(user, data, this, move(ID), false, null);
            });
        }
        return amount;
    }

    @Override
    public void onLost(LivingEntity user, SorcererData data) {
        // Drops the record and thaws the target without setting a cooldown or sending a CLOSE
        // effect.
        Gaze g = GAZES.remove(user);
        if (g != null && user.level() instanceof ServerLevel level
                && level.getEntity(g.target) instanceof LivingEntity t) thaw(t);
    }


    /** Who is currently being stared down. */
    @Nullable
    public static java.util.UUID gazing(LivingEntity e) {
        Gaze g = GAZES.get(e);
        return g == null ? null : g.target;
    }

    public static float crack(LivingEntity e) { Gaze g = GAZES.get(e); return g == null ? 0 : g.crack; }

    /** Struggle key presses counted so far. */
    public static int presses(LivingEntity e) { Gaze g = GAZES.get(e); return g == null ? 0 : g.presses; }

    /** How the most recent gaze ended. */
    @Nullable
    public static String lastEnd() { return lastEnd == null ? null : lastEnd.name(); }

    private static void log(String msg, Object... args) {
        // Logs only when the jjk.autotest system property is true.
        if (Boolean.getBoolean("jjk.autotest")) com.melberel.jjk.JJK.LOGGER.info("[Gaze] " + msg, args);
    }

    /** Is this mob Ranta? */
    public static boolean isRanta(LivingEntity e) {
        // Compares the NPC kind with NpcKind.RANTA; any other entity gives false.
        return e instanceof SorcererNpc n && n.kind() == NpcKind.RANTA;
    }
}
