package com.melberel.jjk.domain;

import com.melberel.jjk.JJK;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.sorcerer.Progression;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.HollowWicker;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Hits;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

/**
 * Technique sure-hit.
 *
 * <p>An attack move cast inside the caster's own domain becomes an echo. A few
 * ticks later the echo resolves: every eligible target in the field that the
 * cast did not really hit is struck for the best real hit the cast landed (or a
 * learned / estimated amount when it landed none), and the harmful timed effects
 * the cast applied are replayed on them.
 */
public final class DomainSureHit {

    /** Ticks added after the move's release delay before the strike resolves. */
    private static final int RESOLVE_DELAY = 4;
    /** Ticks an echo may linger after its strike, so one attack never hits twice. */
    private static final int WINDOW = 40;
    /** Minimum ticks between echoes of one channelled move per caster. */
    private static final int CHANNEL_GAP = 10;
    /** Per-strike target cap. */
    private static final int MAX_TARGETS = 24;

    /** Move ids that never produce an echo. */
    private static final Set<String> NOT_ATTACKS = Set.of(
        "flaunt", "rct", "domain", "blink", "read", "weak_spot", "overdrive",
        "swap", "switch", "shuffle", "feint", "copy", "release", "recall",
        "swarm", "absorb", "capture", "wood_wall", "ice_wall", "leap",
        "frame_dash", "frame_drop", "transfigured_horde", "divine_dogs",
        "shadow_sink", "nue", "toad", "rabbit_escape", "great_serpent",
        "max_elephant", "totality", "mahoraga");

    /**
     * One pending or recently resolved strike, tied to the domain it was cast in and the caster's
     * power and charge at cast time.
     */
    static final class Echo {
        final UUID caster;
        final int domainId;
        final String key;
        final Move move;
        final float charge;
        final float power;
        final long cast;
        final long resolveAt;
        boolean resolved;
        /** entity -> largest real hit the cast landed on it. */
        final Map<UUID, Float> hit = new HashMap<>();
        /** Targets this echo's strike has hit. */
        final Set<UUID> struck = new HashSet<>();
        /** Harmful timed effects the cast applied, copied for replay. */
        final List<MobEffectInstance> effects = new ArrayList<>();

        Echo(UUID caster, int domainId, String key, Move move, float charge, float power, long cast, long resolveAt) {
            this.caster = caster;
            this.domainId = domainId;
            this.key = key;
            this.move = move;
            this.charge = charge;
            this.power = power;
            this.cast = cast;
            this.resolveAt = resolveAt;
        }
    }

    /**
     * Every echo, pending or resolved; resolved ones stay until WINDOW ticks past resolveAt so
     * repeat damage can still be cancelled.
     */
    private static final List<Echo> ECHOES = new ArrayList<>();
    /** The caster's newest echo. */
    private static final Map<UUID, Echo> LATEST = new HashMap<>();
    /**
     * Caster UUID, "|" and the technique:move key, mapped to the game time of the last channel
     * beat that echoed.
     */
    private static final Map<String, Long> LAST = new HashMap<>();
    /** key -> learned output-per-power, for an attack that landed no real hit. */
    private static final Map<String, Float> LEARNED = new HashMap<>();

    /** While set, our own strike and the effects it causes are not re-captured. */
    private static boolean striking;

    private DomainSureHit() {}

    // ---------------------------------------------------------------- capture

    /**
     * A move was fired. Runs the owner-cast hook of the caster's own domain and
     * the victim-cast hooks of other domains the caster stands in, then records
     * an echo for an attack move cast inside the caster's own ready, complete
     * domain.
     */
    public static void onFire(LivingEntity caster, SorcererData data, CursedTechnique t, Move m, float charge) {
        // Strike damage and its effects re-enter this path, so the flag stops a strike from
        // echoing itself; client levels never echo.
        if (striking || caster.level().isClientSide() || !(caster.level() instanceof ServerLevel level)) return;

        // Owner-cast hook of the caster's own domain.
        DomainManager.Domain own = DomainManager.domainOf(caster);
        if (own != null && own.spec.onOwnerCast != null && own.ready()
            && own.level == level && own.contains(caster.position())
            && !m.isDomainExpansion()) {
            try {
                own.spec.onOwnerCast.cast(own, caster, t, m, charge);
            } catch (Exception ex) {
                JJK.LOGGER.error("Domain owner-cast hook failed ({})", own.spec.id, ex);
            }
        }

        // Victim-cast hooks of other domains the caster stands in.
        if (!m.isDomainExpansion()) {
            for (DomainManager.Domain v : DomainManager.all()) {
                if (v.spec.onVictimCast == null || v == own) continue;
                if (v.level != level || !v.ready() || !v.contains(caster.position())) continue;
                LivingEntity vo = v.owner();
                if (vo == null || vo == caster) continue;
                try {
                    v.spec.onVictimCast.cast(v, vo, caster, t, m);
                } catch (Exception ex) {
                    JJK.LOGGER.error("Domain victim-cast hook failed ({})", v.spec.id, ex);
                }
            }
        }

        // Domain expansions, reverse cursed moves and toggles never echo, even when their id is
        // absent from NOT_ATTACKS.
        if (m.isDomainExpansion() || m.isReverseCursed() || m.kind() == Move.Kind.TOGGLE) return;
        if (NOT_ATTACKS.contains(m.id())) return; // an attack only exists if it could have hurt

        // A caster standing in someone else's domain never echoes; only their own domain counts.
        DomainManager.Domain d = DomainManager.domainOf(caster);
        // Only a ready, complete domain of the caster's that contains them echoes.
        if (d == null || !d.ready() || d.active.incomplete
            || d.level != level || !d.contains(caster.position())) return;

        long now = level.getGameTime();
        String key = t.id() + ":" + m.id();
        // A channel re-fires every few ticks; an echo every beat would strike the
        // same targets over and over. Only the first of a fresh stream counts.
        if (m.kind() == Move.Kind.CHANNEL) {
            // Debounce is per caster and per move, so two casters or two channels of one caster
            // never block each other.
            String k = caster.getStringUUID() + "|" + key;
            Long last = LAST.get(k);
            // A beat within CHANNEL_GAP ticks of the previous one is dropped and does not refresh
            // the time, so a steady stream echoes about once every CHANNEL_GAP ticks.
            if (last != null && now - last < CHANNEL_GAP) return;
            LAST.put(k, now);
        }
        // Only charge moves keep their charge, clamped to [0, 1]; every other kind counts as fully
        // charged.
        float c = m.kind() == Move.Kind.CHARGE ? Math.max(0f, Math.min(1f, charge)) : 1f;
        Echo e = new Echo(caster.getUUID(), d.id, key, m, c, Progression.power(data), now,
            now + Math.max(0, m.releaseDelay()) + RESOLVE_DELAY);
        ECHOES.add(e);
        LATEST.put(e.caster, e);
    }

    // ------------------------------------------------------------------ hooks

    /**
     * Records real hits from casters with pending echoes, and cancels repeat
     * damage to a target the caster's latest echo has just struck.
     */
    static float onDamage(LivingEntity target, DamageSource source, float amount) {
        // Zero and negative damage is ignored, so a blocked hit never counts as a real hit.
        if (striking || amount <= 0f || ECHOES.isEmpty()) return amount;

        // The strike's own damage is never captured.
        if (source.is(ModDamage.DOMAIN)) return amount;
        Entity attacker = source.getEntity();
        if (attacker == null || attacker == target) return amount;
        // Direct melee hits are neither captured nor cancelled.
        if (com.melberel.jjk.util.Aim.isMelee(source) && source.getDirectEntity() == attacker) return amount;
        UUID id = attacker.getUUID();

        // Only the caster's newest echo cancels repeat damage; older resolved echoes of the same
        // caster do not.
        Echo dead = LATEST.get(id);
        if (dead != null && dead.resolved && dead.struck.contains(target.getUUID())
            && target.level().getGameTime() <= dead.resolveAt + WINDOW) {
            // Already struck by this caster's latest echo within the window.
            return 0f;
        }

        for (Echo e : ECHOES) {
            // A hit is recorded on every unresolved echo of this attacker, so overlapping casts
            // all learn from it.
            if (e.resolved || !e.caster.equals(id)) continue;
            // Just the arithmetic: read the number, replay it later.
            e.hit.merge(target.getUUID(), amount, Math::max);
        }

        return amount;
    }

    /**
     * Copies harmful timed effects applied by the caster, or to a target the
     * cast really hit, so the strike can replay them.
     */
    static void onEffect(MobEffectEvent.Added event) {
        if (striking || ECHOES.isEmpty()) return;
        if (event.getEntity().level().isClientSide()) return;
        LivingEntity victim = event.getEntity();
        Entity source = event.getEffectSource();
        MobEffectInstance inst = event.getEffectInstance();
        if (inst == null) return;
        // Instant and zero-duration effects are not replayed.
        if (inst.getEffect().value().isInstantaneous() || inst.getDuration() <= 0) return;

        for (Echo e : ECHOES) {
            // Effects the caster puts on themselves are never copied.
            if (e.resolved || e.caster.equals(victim.getUUID())) continue;
            boolean fromCaster = source != null && source.getUUID().equals(e.caster);
            if (!fromCaster && !e.hit.containsKey(victim.getUUID())) continue;
            // At most 6 effects are kept per echo; later ones are dropped.
            if (inst.getEffect().value().isBeneficial() || e.effects.size() >= 6) continue;
            // Copy, since the live instance may still change.
            e.effects.add(new MobEffectInstance(inst));
        }
    }

    // ---------------------------------------------------------------- resolve

    static void tick(MinecraftServer server) {
        if (ECHOES.isEmpty()) return;

        // Due echoes are copied first, because a strike can add to ECHOES through hooks and would
        // break iteration.
        List<Echo> due = new ArrayList<>();
        for (Echo e : ECHOES) {
            if (!e.resolved) due.add(e);
        }
        for (Echo e : due) {
            DomainManager.Domain d = DomainManager.byId(e.domainId);
            // An echo whose domain is gone resolves without striking.
            if (d == null) { e.resolved = true; continue; }
            if (d.level.getGameTime() < e.resolveAt) continue;
            // Marked resolved before striking, so a thrown exception cannot make it strike again
            // next tick.
            e.resolved = true;
            try {
                strike(d, e);
            } catch (Exception ex) {
                JJK.LOGGER.error("Domain sure-hit failed ({})", e.key, ex);
            }
        }

        Iterator<Echo> it = ECHOES.iterator();
        while (it.hasNext()) {
            Echo e = it.next();
            DomainManager.Domain d = DomainManager.byId(e.domainId);
            // With the domain gone, the time counts as infinite and the echo is removed at once.
            long now = d != null ? d.level.getGameTime() : Long.MAX_VALUE;
            if (e.resolved && (d == null || now > e.resolveAt + WINDOW)) {
                it.remove();
                // LATEST is cleared only when it still points at this echo, so a newer echo of the
                // caster survives.
                if (LATEST.get(e.caster) == e) LATEST.remove(e.caster);
            }
        }
        // The whole map is dropped rather than pruned, which can let a channel echo again early
        // once.
        if (LAST.size() > 256) LAST.clear(); // bound the channel debounce map
    }

    private static void strike(DomainManager.Domain d, Echo e) {
        LivingEntity owner = d.owner();
        // The strike is cancelled if the domain has since changed hands or its owner has died.
        if (owner == null || !owner.isAlive() || !owner.getUUID().equals(e.caster)) return;

        float amount = amount(e);

        List<LivingEntity> targets = new ArrayList<>();
        for (LivingEntity v : com.melberel.jjk.util.Aim.around(d.level, d.center, d.radius, owner)) {
            // Targets the cast really hit are skipped.
            if (e.hit.containsKey(v.getUUID()) || com.melberel.jjk.util.Aim.isAlly(v, owner)) continue;
            // The point is lifted 0.1 blocks so an entity standing on the domain floor still
            // counts as inside.
            if (!d.contains(v.position().add(0, 0.1, 0))) continue;
            // Entities the domain does not affect are turned away.
            if (!d.affects(v)) { HollowWicker.blocked(v); continue; }
            if (v instanceof ServerPlayer sp && (sp.isCreative() || sp.isSpectator())) continue;
            if (d.active.sureHitFilter != null && !d.active.sureHitFilter.allow(d, owner, v)) continue;
            targets.add(v);
        }
        // Only the nearest MAX_TARGETS are struck.
        targets.sort(Comparator.comparingDouble(v -> v.distanceToSqr(owner)));
        // subList is a view; this is fine because the list is only read afterwards.
        if (targets.size() > MAX_TARGETS) targets = targets.subList(0, MAX_TARGETS);
        if (targets.isEmpty()) return;

        // Domain damage, attributed to the owner.
        var src = ModDamage.source(d.level, ModDamage.DOMAIN, owner, owner);
        int n = 0;
        // Set until the finally block, so the damage and effects below are not captured as new
        // hits or echoes.
        striking = true;
        try {
            for (LivingEntity v : targets) {
                // Recorded before the damage, so the target counts as struck even when a scale of
                // zero or a cancelled hurt leaves it unharmed.
                e.struck.add(v.getUUID());
                // A domain may rescale the amount per target.
                float dealt = d.active.sureHitScale != null ? d.active.sureHitScale.amount(d, owner, v, e.key, amount) : amount;
                if (dealt > 0f) {
                // Clear invulnerability frames so the strike is not swallowed.
                Hits.noFrames(v);
                if (com.melberel.jjk.util.Aim.hurt(v, src, dealt)) n++;
                }
                for (MobEffectInstance fx : e.effects) {
                    // Each target gets its own copy, so the stored effects can be replayed again
                    // unchanged.
                    v.addEffect(new MobEffectInstance(fx), owner);
                }
                if (d.active.sureHitVisual != null) d.active.sureHitVisual.show(d, owner, v, e.key);
                else visual(d, v);
            }
        } finally {
            striking = false;
        }

        if (Boolean.getBoolean("jjk.autotest") || JJK.LOGGER.isDebugEnabled()) {
            JJK.devLog("[SureHit] {} in {}: {} target(s) struck for {} ({} real hit(s), {} effect(s))",
                e.key, d.spec.id, n, String.format("%.1f", amount), e.hit.size(), e.effects.size());
        }
    }

    /**
     * What the strike deals. With real hits it is the best of them, and the
     * learned output-per-power for the move is updated. Without, the learned
     * value or else {@link #estimate} is scaled by power and charge.
     */
    private static float amount(Echo e) {
        // Charge scales output from 0.4 at no charge to 1.0 at full; e.g. charge 0.5 gives 0.7.
        float factor = e.move.kind() == Move.Kind.CHARGE ? 0.4f + 0.6f * e.charge : 1f;
        // Power is floored at 0.5 so a weak caster never drives the divisor toward zero.
        float per = Math.max(0.5f, e.power) * factor;

        if (!e.hit.isEmpty()) {
            // The best real hit.
            float best = 0f;
            for (float f : e.hit.values()) best = Math.max(best, f);
            // Blend this cast into the learned factor for later casts without real hits.
            float was = LEARNED.getOrDefault(e.key, best / per);
            LEARNED.put(e.key, was * 0.5f + (best / per) * 0.5f);
            return best;
        }

        Float learned = LEARNED.get(e.key);
        if (learned != null) return learned * per;
        return estimate(e.move) * per;
    }

    /**
     * Output-per-power estimate from the move's cost (or sustain), used before
     * anything has been learned for it.
     */
    static float estimate(Move m) {
        // Sustain-only moves count 3.5 times their sustain as cost; with no cost or sustain the
        // estimate is 0 and the strike deals no damage.
        float cost = m.cost() > 0f ? m.cost() : m.sustain() * 3.5f;
        if (cost <= 0f) return 0f;
        // 1.2 * cost^0.72, clamped to [2, 90].
        return Math.max(2f, Math.min(90f, 1.2f * (float) Math.pow(cost, 0.72)));
    }

    /**
     * Default per-target strike effect: a white flash on non-players, a dust
     * burst and ring in the domain's colour, and an impact sound.
     */
    private static void visual(DomainManager.Domain d, LivingEntity v) {
        ServerLevel level = d.level;
        boolean player = v instanceof ServerPlayer;
        // Players get the effect near their feet, other entities at mid-height.
        Vec3 at = player ? v.position().add(0, 0.3, 0) : v.position().add(0, v.getBbHeight() * 0.5, 0);
        int col = d.color();
        if (!player) Fx.flash(level, at, 0xFFFFFF, 0.9f + v.getBbWidth() * 0.6f, 4);
        Fx.burst(level, Fx.dust(col, 1.3f), at, player ? 6 : 12, 0.22f);
        Fx.ring(level, Fx.dust(col, 1.1f), v.position().add(0, 0.08, 0), Fx.UP, 0.5 + v.getBbWidth() * 0.6, 14, 0.04f);
        Sfx.play(level, at, Sfx.IMPACT_SMALL, 0.8f, 1.1f + level.getRandom().nextFloat() * 0.2f);
    }

    // ------------------------------------------------------------------ admin

    /** Echoes still waiting on their strike. */
    public static int pending() {
        int n = 0;
        for (Echo e : ECHOES) if (!e.resolved) n++;
        return n;
    }

    /** Wipes every live echo and the channel debounce. */
    static void clear() {
        ECHOES.clear();
        LATEST.clear();
        LAST.clear();
    }
}
