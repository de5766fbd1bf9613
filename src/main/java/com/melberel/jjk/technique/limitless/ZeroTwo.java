package com.melberel.jjk.technique.limitless;

import com.melberel.jjk.JJK;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.entity.Minions;
import com.melberel.jjk.fx.Anim;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.games.Factions;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.Progression;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.FastRun;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.util.Stun;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * <b>Zero Two</b> — the caster opens Unlimited Void and marks it; when the
 * Void's instant trigger fires, the owner runs at every worthy target inside
 * and strikes each a few times, then the Void closes shortly after sealing.
 */
public final class ZeroTwo {

    private ZeroTwo() {
    }

    /** The Void is closed this many ticks after it seals (0.2 s). */
    static final int SEALED_FOR = 4;
    /** Length of the blitz window, in ticks (10 s). */
    static final int BLITZ_TICKS = 200;
    /** Strikes per target, capped so many targets still fit the window. */
    static final int MAX_HITS = 6;
    static final int MIN_HITS = 2;
    /** Damage each target takes over its strikes, before power scaling. */
    static final float TOTAL = 110f;
    /** Horizontal gap at which a strike lands. */
    static final double REACH = 1.9;
    /** Ticks without progress before the current target is skipped. */
    static final int STUCK_TICKS = 4;

    // Step-height boost on the owner while the blitz runs, so the run clears
    // one-block rises.
    private static final Identifier RUN_STEP = JJK.id("zero_two_step");

    /**
     * Trail colours cycle by strike index.
     */
    private static final int[] TRAIL = {0xBFD8FF, 0x9FE3FF, 0xE8D8FF};

    /**
     * Weak keys let a marked domain that is discarded without a blitz be dropped from the set.
     */
    private static final Set<DomainManager.Domain> MARKED =
            Collections.newSetFromMap(new WeakHashMap<>());

    public static int lastTargets;
    public static int lastStrikes;
    public static final Set<Integer> lastIds = new HashSet<>();

    static boolean marked(DomainManager.Domain d) {
        return MARKED.contains(d);
    }

    /**
     * Marks the caster's Unlimited Void (force-expanding it if none is open) so
     * its instant trigger starts the blitz, sets the Zero Two cooldown once the
     * burst has passed, and closes the Void SEALED_FOR ticks after it seals.
     */
    static void cast(MoveContext ctx) {
        LivingEntity caster = ctx.caster();
        DomainManager.Domain d = DomainManager.domainOf(caster);
        if (d == null && ctx.technique().domain() != null) {
            d = DomainManager.forceExpand(caster, ctx.technique().domain(), ctx.target(48.0));
        }
        if (d == null || !UnlimitedVoid.ID.equals(d.spec.id)) return;

        MARKED.add(d);
        final DomainManager.Domain dom = d;
        SorcererData sd = caster.getData(ModAttachments.SORCERER);
        // The wait runs until one tick past the burst, and is at least 1. The cooldown set then is
        // 7200 minus the wait, so the full 7200 counts from the cast, and a longer existing
        // cooldown is kept.
        int wait = Math.max(1, dom.burstTick() - dom.age + 1);
        int full = 7200;
        Scheduler.later(wait, () -> sd.setCooldown(COOLDOWN_KEY,
                Math.max(sd.cooldown(COOLDOWN_KEY), full - wait)));
        JJK.devLog("[ZeroTwo] {} opens Unlimited Void for 0.2 s", caster.getName().getString());

        // Close the Void SEALED_FOR ticks after sealing, leaving the domain
        // cooldown as it was.
        Scheduler.repeat(dom.sealedTick() + BLITZ_TICKS, i -> {
            if (!DomainManager.all().contains(dom) || !caster.isAlive()) return false;
            if (dom.age < dom.sealedTick() + SEALED_FOR) return true;
            SorcererData data = caster.getData(ModAttachments.SORCERER);
            // Toggling the domain off would change the domain cooldown, so the old value is saved
            // and put back.
            int cd = data.domainCooldown();
            DomainManager.toggle(caster, ctx.technique());
            data.setDomainCooldown(cd);
            return false;
        });
    }

    static boolean worthy(LivingEntity owner, LivingEntity e) {
        return e != owner
                && e.isAlive()
                && !e.isSpectator()
                && !(e instanceof Player p && p.isCreative())
                && !UnlimitedVoid.spared(owner, e)
                && !faction(owner, e)
                && !(e instanceof ArmorStand);
    }

    /** Same-faction or an owned minion (incl. your summons) — spared in the Void. */
    public static boolean faction(LivingEntity owner, LivingEntity e) {
        // Only player owners have factions; without a server nothing counts as faction.
        if (!(owner instanceof Player) || owner.level().getServer() == null) return false;
        if (Factions.allies(owner, e)) return true;
        UUID o = Minions.ownerId(e);
        // Mod minions take priority; a vanilla pet's owner is the fallback.
        if (o == null && e instanceof OwnableEntity pet && pet.getOwner() != null) {
            o = pet.getOwner().getUUID();
        }
        var f = Factions.get(owner.level().getServer()).of(owner.getUUID());
        return f != null && o != null && f.members.containsKey(o);
    }

    /**
     * Collects every worthy target inside the domain (plus a small margin),
     * records them for inspection, and starts the blitz 0.5 s later.
     */
    static void begin(DomainManager.Domain d, LivingEntity owner) {
        // Cleared first so the instant trigger cannot start a second blitz for this domain.
        MARKED.remove(d);                          // spent
        double r = d.radius + 2.0;
        List<LivingEntity> targets = new ArrayList<>(d.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(d.center, d.center).inflate(r),
                near -> near.position().distanceToSqr(d.center) < r * r && worthy(owner, near)));
        lastTargets = targets.size();
        lastIds.clear();
        for (LivingEntity e : targets) lastIds.add(e.getId());
        lastStrikes = 0;
        JJK.devLog("[ZeroTwo] {} targets", targets.size());
        if (targets.isEmpty()) return;
        float power = owner.hasData(ModAttachments.SORCERER)
                ? Progression.power(owner.getData(ModAttachments.SORCERER))
                : 1f;
        // Start the blitz after 0.5 s.
        Scheduler.later(10, () -> blitz(owner, targets, power));
    }

    /** Stuns all targets, then runs the owner at each in turn, striking when in
     * reach, until the strikes are spent, no target is left, or the window ends. */
    private static void blitz(LivingEntity owner, List<LivingEntity> targets, float power) {
        if (!owner.isAlive() || !(owner.level() instanceof ServerLevel level)) return;
        int n = targets.size();
        // Strikes per target fit five ticks each into the window, clamped to 2 to 6. E.g. 4
        // targets give 200/20 = 10, clamped to 6; 30 targets give 1, raised to 2.
        int each = Math.max(MIN_HITS, Math.min(MAX_HITS, BLITZ_TICKS / (5 * n)));
        int total = each * n;
        // Damage per strike: TOTAL spread over each target's strikes, scaled by power.
        float dmg = TOTAL * power / each;
        // Stun every target for the whole blitz.
        for (LivingEntity e : targets) Stun.apply(e, BLITZ_TICKS + 20);
        if (owner instanceof ServerPlayer sp) {
            Anim.playFor(sp, "lim_zero_two", 6 + BLITZ_TICKS);
        }
        stepUp(owner, true);                                  // stride over single-block rise mid-run
        running = true;
        final int[] done = {0};
        final int[] stuck = {0};
        final Vec3[] from = {LimitlessTechnique.mid(owner)};
        final Vec3[] last = {owner.position()};
        // One extra run lets the tick where t reaches BLITZ_TICKS run the finish branch.
        Scheduler.repeat(BLITZ_TICKS + 1, t -> {
            // If the owner dies or changes level, only the step boost and flag are reset; the
            // animation and closing effects are skipped.
            if (!owner.isAlive() || owner.isRemoved() || owner.level() != level) {
                stepUp(owner, false);
                running = false;
                return false;
            }
            // No fall damage off any ledge along the run.
            owner.resetFallDistance();
            // Targets are cycled by strike count, so strikes rotate through the living targets;
            // dead or removed ones are passed over.
            LivingEntity target = done[0] < total ? next(targets, done[0], level) : null;
            if (target == null || t >= BLITZ_TICKS) {     // window over or no targets left
                owner.setDeltaMovement(Vec3.ZERO);
                hurtMark(owner);
                finish(owner, level);
                return false;
            }
            Vec3 to = target.position().subtract(owner.position()).multiply(1, 0, 1);
            // Distance is between the bounding-box edges, horizontally: half of each width is
            // taken off the centre gap.
            double dist = to.length() - (target.getBbWidth() + owner.getBbWidth()) * 0.5;
            if (dist <= REACH) {
                strike(owner, target, dmg, done[0]++, level, from[0]);
                from[0] = LimitlessTechnique.mid(owner);     // the next run starts at the blade, not the trail start
                last[0] = owner.position();
                stuck[0] = 0;
                owner.setDeltaMovement(Vec3.ZERO);
                hurtMark(owner);
                return true;
            }
            Vec3 before = last[0];
            // A new run is only issued once the previous one finishes, so the heading is refreshed
            // per run, not per tick.
            if (!FastRun.running(owner)) {
                face(owner, target);
                // run to a point just short of the target
                FastRun.run(owner, owner.position().add(to.normalize().scale(dist - 1.14 + 0.4)));
            }
            last[0] = owner.position();
            if (t % 2 == 0)
                Fx.line(level, LimitlessFx.streak(0xFFFFFF, TRAIL[done[0] % TRAIL.length], 0.16f, 14),
                        before.add(0, 1, 0), last[0].add(0, 1, 0), 3, 0f);
            // Moving less than 0.2 blocks in a tick counts as no progress. Past STUCK_TICKS such
            // ticks the strike slot is spent, so the target rotates.
            if (last[0].distanceToSqr(before) > 0.04) {
                stuck[0] = 0;
            } else if (++stuck[0] > STUCK_TICKS) {
                done[0]++;                               // stuck: skip this strike
                stuck[0] = 0;
            }
            return true;
        });
    }

    /** Turns the owner to face the target. */
    private static void face(LivingEntity owner, LivingEntity e) {
        Vec3 look = LimitlessTechnique.mid(e).subtract(owner.getEyePosition());
        // Minecraft yaw is measured from +Z, with positive angles turning toward -X, hence
        // atan2(-x, z).
        float yaw = (float) Math.toDegrees(Math.atan2(-look.x, look.z));
        owner.setYRot(yaw);
        owner.setYHeadRot(yaw);
        owner.setYBodyRot(yaw);
    }

    /** Sends the owner's current motion to its client. */
    private static void hurtMark(LivingEntity e) {
        if (e instanceof ServerPlayer sp) {
            sp.connection.send(new ClientboundSetEntityMotionPacket(sp));
        }
    }

    /** Adds or removes the keyed step-height modifier. Idempotent by key. */
    private static void stepUp(LivingEntity owner, boolean on) {
        AttributeInstance a = owner.getAttribute(Attributes.STEP_HEIGHT);
        if (a == null) return;
        if (on) {
            a.addOrUpdateTransientModifier(new AttributeModifier(RUN_STEP,
                    0.5, AttributeModifier.Operation.ADD_VALUE));
        } else {
            a.removeModifier(RUN_STEP);
        }
    }

    @Nullable
    private static LivingEntity next(List<LivingEntity> targets, int k, ServerLevel level) {
        for (int i = 0; i < targets.size(); i++) {
            // Starts at index k modulo the list size and wraps, returning the first valid target,
            // or null if none is left.
            LivingEntity e = targets.get((k + i) % targets.size());
            if (e.isAlive() && !e.isRemoved() && e.level() == level) return e;
        }
        return null;
    }

    private static void strike(LivingEntity owner, LivingEntity e, float dmg, int k,
                               ServerLevel level, Vec3 from) {
        Vec3 to = LimitlessTechnique.mid(owner);
        // A streak is drawn only when the owner moved more than 0.5 blocks since the last strike.
        if (from.distanceToSqr(to) > 0.25) Fx.streaks(level, from, to, TRAIL[k % TRAIL.length], 5);
        Vec3 at = LimitlessTechnique.mid(e);
        Vec3 dir = at.subtract(to);
        // Clear invulnerability frames so every strike lands.
        Hits.noFrames(e);
        Aim.technique(owner, e, dmg);
        Stun.apply(e, 30);
        // impact burst at the target
        Fx.impact(level, at, dir.lengthSqr() > 1.0E-4 ? dir.normalize() : Vec3.ZERO, 0x2D6BFF, 0.6f);
        // sound on every other strike
        if (k % 2 == 0) {
            Sfx.play(level, to, FLASH, 0.6f, 0.9f + level.getRandom().nextFloat() * 0.3f);
        }
        lastStrikes++;
    }

    /** Ends the blitz: removes the step boost, plays the closing ring and
     * sound, and stops the owner's animation. */
    private static void finish(LivingEntity owner, ServerLevel level) {
        stepUp(owner, false);
        running = false;
        LimitlessFx.ringOut(level, owner.position().add(0, 0.05, 0), Fx.UP,
                0xFFFFFF, 0x9FE3FF, 0.3f, 2.2f, 14);
        Sfx.play(level, owner.position(), LimitlessTechnique.BLINK, 0.8f, 0.7f);
        if (owner instanceof ServerPlayer sp) {
            Anim.stop(sp);
        }
        JJK.devLog("[ZeroTwo] blitz over: {} strikes on {} targets", lastStrikes, lastTargets);
    }

    /** True while a blitz is running. */
    public static volatile boolean running;

    static final String COOLDOWN_KEY = "limitless/zero_two";

    /** Strike sound. */
    static final Sfx.Cue FLASH = Sfx.cue("limitless_zero_two_flash",
            Sfx.layer(SoundEvents.PLAYER_ATTACK_SWEEP, 0.35f, 1.6f),
            Sfx.layer(SoundEvents.WIND_CHARGE_THROW, 0.3f, 2.0f));
}
