/*
 * Embeds nails in targets and later turns them into explosions or soul damage through a set of
 * cursed-technique moves. A static per-caster book maps each target's UUID to a nail count and an
 * expiry game time: addNails writes it, nailCount and nailed read it, pull clears single entries,
 * and tick prunes it. Nails still in flight are tracked per caster in a second static map so the
 * hairpin moves can blow them up mid-air, while nails stopped by blocks go to StrawQuirks and are
 * queried back from it by caster UUID. Each move does its damage through Scheduler.later
 * callbacks, so effects land several ticks after the cast.
 */
package com.melberel.jjk.technique.strawdoll;

import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.fx.AnimeHint;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.technique.divergentfist.Oomph;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.util.Stun;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Straw Doll - nails driven into enemies stay embedded for a while. Detonate them
 * (Hairpin), or strike the straw doll so every nailed enemy is hurt through the soul
 * (Resonance).
 */
public class StrawDollTechnique extends CursedTechnique {

    public static final int STRAW = 0xC89A5A;
    public static final int RUST = 0x8A2A2A;
    private static final int STEEL = 0xA0A0A8;
    private static final int BLOOD = 0xC0122A;
    private static final int HOT = 0xFF6A3A;

    /**
     * Ticks from cast to the hammer's release frame; the same constant feeds Move.releaseDelay and
     * the Scheduler delays in nails, resonance and fullResonance, so the two stay equal.
     */
    private static final int HAMMER_DELAY = 7;
    /**
     * The same pairing for Hammer: its releaseDelay and the windup, flare and swing delay all use
     * this value.
     */
    private static final int SWEEP_DELAY = 5;
    /**
     * How long a target's stack stays valid after its latest nail, in game ticks; every addNails
     * call refreshes it.
     */
    private static final long NAIL_TICKS = 1200;
    /**
     * Cap on one target's stack; addNails clamps to it, so 11 nails plus 3 stores 12.
     */
    private static final int MAX_NAILS = 12;

    // ---- state ----
    private static final class Nails {
        /**
         * Nails currently counted on this target; only meaningful while until has not passed.
         */
        int count;
        /**
         * Game time after which the entry reads as empty; nailCount returns 0 and tick deletes it.
         */
        long until;
    }

    /**
     * Caster UUID to (target UUID to Nails). Static, so it is shared by every caster; entries are
     * keyed by UUID and resolved back to entities through ServerLevel.getEntity. Only tick (when a
     * book empties) and onLost remove a whole caster book.
     */
    private static final Map<UUID, Map<UUID, Nails>> NAILS = new HashMap<>();

    /**
     * Snapshot of a target and its count at the moment nailed ran; the moves keep using this count
     * even after pull has cleared the book entry.
     */
    private record Nailed(LivingEntity target, int nails) {
    }

    // Nails currently in flight, per caster (so they can be detonated before they land)
    private static final Map<UUID, Set<TechniqueProjectile>> FLYING = new HashMap<>();

    /**
     * Downward speed added to each flying nail's velocity every tick in onTick, so the fall speeds
     * up by 0.05 blocks per tick each tick.
     */
    private static final double NAIL_GRAVITY = 0.05;

    /**
     * Wraps a plain SoundEvent in a supplier that always returns it.
     */
    private static Supplier<SoundEvent> v(SoundEvent e) {
        return () -> e;
    }

    /**
     * Wraps a registry holder; the supplier resolves it with value() each time it is called, not
     * when it is wrapped.
     */
    private static Supplier<SoundEvent> v(Holder<SoundEvent> e) {
        return e::value;
    }

    /**
     * Builds an Sfx.Layer with the given delay and a fixed 0.04f as its fourth argument.
     */
    private static Sfx.Layer l(Supplier<SoundEvent> s, float volume, float pitch, int delay) {
        return new Sfx.Layer(s, volume, pitch, 0.04f, delay);
    }

    /**
     * Sound cues built once as static fields and reused by every cast; each stacks several vanilla
     * sounds at their own volume and pitch.
     */
    static final Sfx.Cue NAIL_TOSS = Sfx.cue("straw_nail_toss",
            Sfx.layer(SoundEvents.CHAIN_PLACE, 0.6f, 1.9f),
            Sfx.layer(SoundEvents.CHAIN_HIT, 0.3f, 1.8f, 1),
            Sfx.layer(SoundEvents.WIND_CHARGE_THROW, 0.25f, 2.0f));
    static final Sfx.Cue HAMMER_STRIKE = Sfx.cue("straw_hammer",
            Sfx.layer(SoundEvents.ANVIL_PLACE, 0.5f, 1.8f),
            Sfx.layer(SoundEvents.PLAYER_ATTACK_STRONG, 1.0f, 1.2f),
            Sfx.layer(SoundEvents.IRON_GOLEM_ATTACK, 0.4f, 1.6f),
            Sfx.layer(SoundEvents.CHAIN_HIT, 0.5f, 1.4f, 1));
    static final Sfx.Cue HAMMER_SWING = Sfx.cue("straw_hammer_swing",
            Sfx.layer(SoundEvents.PLAYER_ATTACK_SWEEP, 0.8f, 0.7f),
            Sfx.layer(SoundEvents.ENDER_DRAGON_FLAP, 0.5f, 1.4f));
    static final Sfx.Cue NAIL_THUNK = Sfx.cue("straw_nail_hit",
            Sfx.layer(SoundEvents.PLAYER_ATTACK_STRONG, 0.9f, 1.3f),
            Sfx.layer(SoundEvents.TRIDENT_HIT, 0.6f, 1.6f),
            Sfx.layer(SoundEvents.ANVIL_PLACE, 0.2f, 2.0f));
    static final Sfx.Cue RESONANCE_RING = Sfx.cue("straw_resonance",
            Sfx.layer(SoundEvents.ANVIL_LAND, 0.6f, 1.5f),
            Sfx.layer(SoundEvents.WARDEN_HEARTBEAT, 1.2f, 0.9f),
            Sfx.layer(SoundEvents.SCULK_CATALYST_BLOOM, 1.0f, 1.2f),
            Sfx.layer(SoundEvents.SHIELD_BREAK, 0.4f, 1.8f),
            Sfx.layer(SoundEvents.RESPAWN_ANCHOR_DEPLETE, 0.7f, 1.4f, 2));
    static final Sfx.Cue RESONANCE_HIT = Sfx.cue("straw_resonance_hit",
            Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 1.0f, 0.9f),
            Sfx.layer(SoundEvents.WARDEN_HEARTBEAT, 1.4f, 0.8f),
            Sfx.layer(SoundEvents.GENERIC_EXPLODE, 0.5f, 1.4f),
            Sfx.layer(SoundEvents.SOUL_ESCAPE, 0.8f, 0.8f),
            Sfx.layer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.2f, 1.4f, 3));
    static final Sfx.Cue HAIRPIN_ARM = Sfx.cue("straw_hairpin_arm",
            Sfx.layer(SoundEvents.FLINTANDSTEEL_USE, 1.0f, 1.3f),
            Sfx.layer(SoundEvents.CHAIN_HIT, 0.4f, 1.8f, 1));
    static final Sfx.Cue HAIRPIN_POP = Sfx.cue("straw_hairpin",
            Sfx.layer(SoundEvents.FIREWORK_ROCKET_BLAST, 1.0f, 0.9f),
            Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 0.7f, 1.3f),
            Sfx.layer(SoundEvents.PLAYER_ATTACK_STRONG, 0.7f, 0.9f));

    public StrawDollTechnique() {
        super("straw_doll", "Straw Doll");
        description("Drive cursed nails into your enemies, then detonate them or strike "
                + "your straw doll to hurt them from afar.");
        colors(STRAW, RUST);
        passive(Passive.of("Nail Marks",
                "Your melee hits leave nail marks; the third mark on the same target "
                        + "resonates for extra damage.")
                .onAttack(StrawDollTechnique::nailMarks));
        weight(8);
        Oomph.init();

        // Six tap moves are registered in unlock order from GRADE_4 to SPECIAL; each onCast points
        // at one of the static move methods below.
        addMove(Move.tap("nails", "Nails")
                .desc("Hammer three nails at your target; each one that hits stays "
                        + "embedded")
                .unlock(Grade.GRADE_4).cost(15f).cooldownSeconds(0.25f)
                .damage(3, "x3").anim("sd_nails").releaseDelay(HAMMER_DELAY)
                .onCast(StrawDollTechnique::nails));

        // The requires radius here and in the later moves equals the radius the cast method
        // searches (96 here, 160 for Resonance and Big Hairpin, 400 for Full Resonance); keep them
        // equal when tuning range.
        addMove(Move.tap("hairpin", "Hairpin")
                .desc("Detonate every nail nearby - in enemies, in the ground, even "
                        + "in mid-air")
                .unlock(Grade.GRADE_3).cost(40f).cooldown(0)
                .requires(c -> hasNails(c, 96), "No nails to detonate")
                .damage(5, "per nail").anim("sd_hairpin").color(HOT)
                .onCast(StrawDollTechnique::hairpin));

        addMove(Move.tap("hammer", "Hammer")
                .desc("A wide hammer swing that drives a nail into everything it hits")
                .unlock(Grade.GRADE_3).cost(25f).cooldownSeconds(3f)
                .damage(9, "AoE").anim("sd_hammer").releaseDelay(SWEEP_DELAY)
                .onCast(StrawDollTechnique::hammer));

        addMove(Move.tap("resonance", "Resonance")
                .desc("Nail the straw doll: every nailed enemy nearby is struck "
                        + "through the soul")
                .unlock(Grade.GRADE_2).cost(80f).cooldownSeconds(11f)
                .requires(c -> hasNails(c, 160), "No nails to resonate with")
                .damage(10, "+4 per nail").anim("sd_resonance").releaseDelay(HAMMER_DELAY)
                .color(BLOOD).onCast(StrawDollTechnique::resonance));

        addMove(Move.tap("big_hairpin", "Big Hairpin")
                .desc("Detonate every embedded nail at once in huge explosions")
                .unlock(Grade.GRADE_1).cost(170f).cooldownSeconds(21f)
                .requires(c -> hasNails(c, 160), "No nails to detonate")
                .damage(20, "+5 per nail").anim("sd_big_hairpin").color(HOT)
                .onCast(StrawDollTechnique::bigHairpin));

        addMove(Move.tap("full_resonance", "Full Resonance")
                .desc("Everything you have into the doll: massive soul damage to "
                        + "every nailed enemy, and it hurts you too")
                .unlock(Grade.SPECIAL).cost(320f).cooldownSeconds(48f)
                .requires(c -> hasNails(c, 400), "No nails to resonate with")
                .damage(45, "+10 per nail").anim("sd_full_resonance")
                .releaseDelay(HAMMER_DELAY).color(BLOOD).onCast(StrawDollTechnique::fullResonance));
    }

    // ===== Nail book =====

    private static void addNails(LivingEntity caster, LivingEntity target, int n) {
        // Creates both map levels on first use, so any hit can be recorded without setup.
        Nails nails = NAILS.computeIfAbsent(caster.getUUID(), k -> new HashMap<>())
                .computeIfAbsent(target.getUUID(), k -> new Nails());
        long now = caster.level().getGameTime();
        // Expired stacks are zeroed before adding, so stale nails never stack with new ones: 5
        // nails that expired at tick 1000, hit again at tick 1100, store 1 with until 2300.
        if (nails.until < now) nails.count = 0;
        nails.count = Math.min(MAX_NAILS, nails.count + n);
        // Every addition pushes back the expiry of the whole stack, not only of the new nail.
        nails.until = now + NAIL_TICKS;
    }

    /**
     * Read-only lookup: returns 0 when the caster has no book, the target has no entry, or the
     * entry's until has passed; it never creates entries.
     */
    private static int nailCount(LivingEntity caster, LivingEntity target) {
        Map<UUID, Nails> book = NAILS.get(caster.getUUID());
        Nails n = book == null ? null : book.get(target.getUUID());
        return n == null || n.until < caster.level().getGameTime() ? 0 : n.count;
    }

    /**
     * Spends one target's nails by deleting its entry; the caster's book map stays, even when
     * empty, until tick removes it.
     */
    private static void pull(LivingEntity caster, LivingEntity target) {
        Map<UUID, Nails> book = NAILS.get(caster.getUUID());
        if (book != null) book.remove(target.getUUID());
    }

    /**
     * Overload that searches around the move's caster.
     */
    private static List<Nailed> nailed(MoveContext ctx, double radius) {
        return nailed(ctx.caster(), radius);
    }

    /** Living nailed targets near a caster (purely the nail book; no per-tick recompute). */
    private static List<Nailed> nailed(LivingEntity c, double radius) {
        List<Nailed> out = new ArrayList<>();
        Map<UUID, Nails> book = NAILS.get(c.getUUID());
        // Outside a ServerLevel the list is empty, since targets are found by UUID through
        // ServerLevel.getEntity.
        if (book == null || !(c.level() instanceof ServerLevel level)) return out;
        // Iterates a copy of the keys, which keeps the loop independent of later changes to the
        // book.
        for (UUID id : new ArrayList<>(book.keySet())) {
            // Skips ids that no longer resolve to a living entity in this level, dead or
            // spectating entities, the caster itself, allies per Aim.isAlly, and anything beyond
            // radius (compared squared). Entries skipped here stay in the book.
            if (!(level.getEntity(id) instanceof LivingEntity e) || !e.isAlive()
                    || e.isSpectator() || e == c || Aim.isAlly(e, c)
                    || e.distanceToSqr(c) > radius * radius) continue;
            // Expiry is checked after the distance filter: an expired entry within range yields 0
            // here and is left out.
            int n = nailCount(c, e);
            if (n > 0) out.add(new Nailed(e, n));
        }
        return out;
    }

    /**
     * Backs the moves' requires checks: true if a nailed target, a flying nail that is not
     * removed, or a ground nail spot from StrawQuirks lies within radius, checked in that order
     * with an early return; false outside a ServerLevel.
     */
    public static boolean hasNails(LivingEntity c, double radius) {
        if (!(c.level() instanceof ServerLevel level)) return false;
        if (!nailed(c, radius).isEmpty()) return true;
        Set<TechniqueProjectile> air = FLYING.get(c.getUUID());
        if (air != null && air.stream().anyMatch(p -> !p.isRemoved()
                && p.distanceToSqr(c) <= radius * radius)) return true;
        return !StrawQuirks.groundNailSpots(level, c.getUUID(), c.position(), radius).isEmpty();
    }

    @Override
    public void tick(LivingEntity user, SorcererData data) {
        // Bookkeeping runs once every 10 ticks of the user's tickCount.
        if (user.tickCount % 10 != 0) return;
        Map<UUID, Nails> book = NAILS.get(user.getUUID());
        if (book == null) return;
        ServerLevel level = (ServerLevel) user.level();
        long now = level.getGameTime();
        // Glint flares show on every second pass (every 20 ticks), while pruning runs on each
        // pass.
        boolean glint = user.tickCount % 20 == 0;
        Iterator<Map.Entry<UUID, Nails>> it = book.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Nails> en = it.next();
            // Stacks past their until are deleted on any pass.
            if (en.getValue().until < now) {
                it.remove(); // expired
                continue;
            }
            // Entries whose entity cannot be found in this level or is dead are kept and only
            // deleted on passes where tickCount is a multiple of 200, so an entity that turns up
            // again within that window keeps its nails.
            if (!(level.getEntity(en.getKey()) instanceof LivingEntity e) || !e.isAlive()) {
                if (user.tickCount % 200 == 0) it.remove();
                continue;
            }
            // Glints only for targets within 64 blocks; the flare grows 0.02 per nail up to 8
            // nails, so 1 nail gives 0.20 and 8 or more give 0.34.
            if (glint && e.distanceTo(user) < 64) {
                RandomSource r = level.getRandom();
                Vec3 at = heart(e).add((r.nextDouble() - 0.5) * e.getBbWidth() * 0.6, (r.nextDouble() - 0.5) * 0.4,
                        (r.nextDouble() - 0.5) * e.getBbWidth() * 0.6);
                Fx.flare(level, at, 0xE8E8F0, 0.18f + 0.02f * Math.min(8, en.getValue().count), 10);
            }
        }
        // Removes the caster's emptied book so NAILS keeps no empty inner maps after a pass.
        if (book.isEmpty()) NAILS.remove(user.getUUID());
    }

    @Override
    public void onLost(LivingEntity user, SorcererData data) {
        // Drops the nail book and in-flight tracking for this user; projectiles already flying are
        // not discarded here, and their onExpire then finds no set to update.
        NAILS.remove(user.getUUID());
        FLYING.remove(user.getUUID());
    }

    /**
     * Aim point at 65% of bounding-box height; glints, flares, pops and blasts on targets are
     * centered here.
     */
    private static Vec3 heart(LivingEntity e) {
        return e.position().add(0, e.getBbHeight() * 0.65, 0);
    }

    /**
     * Doll point: the hand returned by ctx.hand(false), pushed 0.3 blocks along the look.
     */
    private static Vec3 dollPos(MoveContext ctx) {
        return ctx.hand(false).add(ctx.look().scale(0.3));
    }

    /** The doll comes out: straw and a glow at the doll's hand, a small flare above it. */
    private static void dollReady(MoveContext ctx, float scale) {
        ServerLevel level = ctx.level();
        Vec3 doll = dollPos(ctx);
        // Hay particle count scales with scale: 6 at 1.0 (Resonance), 12 at 2.0 (Full Resonance).
        Fx.spawn(level, Fx.block(Blocks.HAY_BLOCK.defaultBlockState()), doll,
                (int) (6 * scale), 0.12, 0.05);
        Fx.glow(level, doll, STRAW, 0.5f * scale, 9);
        Fx.flare(level, doll.add(0, 0.35, 0), 0xE8E8F0, 0.3f, 7);
        ctx.soundAt(doll, SoundEvents.GRASS_BREAK, 0.8f, 0.7f);
    }

    /** The strike: the hammer lands on the doll - the camera says so. */
    private static void dollStrike(MoveContext ctx, float scale) {
        ServerLevel level = ctx.level();
        Vec3 doll = dollPos(ctx);
        Sfx.play(level, doll, RESONANCE_RING, 1.1f * scale);
        Fx.flare(level, doll, 0xFFFFFF, 0.7f * scale, 6);
        // The glow's final size works out to 0.5 * 1.4 * scale / 0.8: 0.875 at scale 1, 1.75 at
        // scale 2.
        Fx.one(level, Fx.particle(FxKind.GLOW).color(0xFFFFFF).to(BLOOD).size(0.05f, 0.5f * (1.4f * scale / 0.8f)).life(10)
                .easeOut().flash().build(), doll, Vec3.ZERO);
        Fx.sparks(level, doll, Vec3.ZERO, 0xFFE8C8, (int) (6 * scale), 0.35f, 1.0f);
        Fx.spawn(level, Fx.block(Blocks.HAY_BLOCK.defaultBlockState()), doll,
                (int) (8 * scale), 0.12, 0.12);
        // Only player casters get the camera kick: 25 at scale 1, 50 at scale 2.
        if (ctx.caster() instanceof ServerPlayer sp) {
            Fx.kick(sp, (int) (25 * scale));
        }
    }

    /** The hammer face arrives: a nailed enemy takes an anime-grade soul impact. */
    private static void resonanceBurst(ServerLevel level, LivingEntity e, float strength) {
        Vec3 h = heart(e);
        // The streak starts 1.4 blocks behind the target along its horizontal facing and 1.6 *
        // strength above the heart, so the blow comes down from behind; dir points from there into
        // the heart.
        Vec3 from = h.add(e.getLookAngle().horizontal().scale(-1.4)).add(0, 1.6 * strength, 0);
        Vec3 dir = h.subtract(from).normalize();
        // The cue's size grows with strength: 1.5 at 1.0, 2.1 at 2.0.
        AnimeHint.cue(level, 6, h, dir, 0.9f + 0.6f * strength, BLOOD, 16);
        AnimeHint.scope(1, () -> {
            Fx.streaks(level, from, h, BLOOD, (int) (3 * strength));
            Fx.flash(level, h, BLOOD, 1.1f * strength, 7);
            Oomph.shock3d(level, h, dir, BLOOD, 1.6 * strength, 9);
        });
        Fx.sparks(level, h, Vec3.ZERO, BLOOD, (int) (10 * strength), 0.45f, 1.0f);
        Fx.burst(level, Fx.blood(1.2f), h, (int) (8 * strength), 0.25f);
        Sfx.play(level, h, RESONANCE_HIT, 1.1f * strength);
        Oomph.jolt(e);
        Oomph.groundKick(level, e.position(), BLOOD, 0.8f * strength);
        // Player victims get a kick of 40 * strength capped at 100: 28 at 0.7 (ground ripple), 40
        // at 1.0, 80 at 2.0.
        if (e instanceof ServerPlayer tp) Fx.kick(tp, (int) Math.min(100, 40 * strength));
    }

    /**
     * Small explosion effect for one detonation; pitch rises 0.06 per order up to order 8, so the
     * first pop sounds at 0.9 and the ninth or later at 1.38, making a chain climb in pitch.
     */
    private static void pop(ServerLevel level, Vec3 at, float strength, int order) {
        Fx.flash(level, at, HOT, 0.8f * strength, 5);
        Fx.sparks(level, at, Vec3.ZERO, HOT, (int) (8 * strength), 0.4f, 1.0f);
        Sfx.play(level, at, HAIRPIN_POP, strength, 0.9f + 0.06f * Math.min(8, order));
    }

    // ===== Moves =====

    /** Nails: a toss, then at the release frame three hammer-driven nails fly out;
     *  each one that hits stays embedded. */
    private static void nails(MoveContext ctx) {
        LivingEntity c = ctx.caster();
        ServerLevel level = ctx.level();
        // 1) the toss: three flares side by side and the toss cue
        Vec3 look0 = ctx.look();
        // Horizontal vector perpendicular to the look, used to space the three toss flares 0.18
        // apart; looking straight up or down makes it nearly zero, so it falls back to the x axis
        // before normalizing.
        Vec3 side0 = new Vec3(-look0.z, 0, look0.x);
        if (side0.lengthSqr() < 1.0E-4) side0 = new Vec3(1, 0, 0);
        side0 = side0.normalize();
        Vec3 toss = ctx.eye().add(look0.scale(0.9)).add(0, -0.15, 0);
        Sfx.play(level, toss, NAIL_TOSS, 0.8f);
        for (int i = -1; i <= 1; i++) {
            Fx.flare(level, toss.add(side0.scale(i * 0.18)), 0xE8E8F0, 0.22f, 7);
        }
        // 2) release frame: the nails leave the hammer
        Scheduler.later(HAMMER_DELAY, () -> {
            // A caster that died during the delay fires nothing.
            if (!c.isAlive()) return;
            Vec3 look = ctx.look();
            Vec3 strike = ctx.eye().add(look.scale(0.9)).add(0, -0.1, 0);
            Sfx.play(level, strike, HAMMER_STRIKE, 1.0f);
            Fx.flare(level, strike, 0xFFFFFF, 0.6f, 4);
            Fx.sparks(level, strike, look, 0xFFE0B0, 8, 0.5f, 0.5f);
            if (c instanceof ServerPlayer sp) Fx.kick(sp, 18);
            for (int j = -1; j <= 1; j++) {
                // Fans the three nails 4 degrees apart in yaw (-4, 0, +4); only the center one
                // gets a 0.03 lift before renormalizing.
                Vec3 dir = look.yRot((float) Math.toRadians(j * 4)).add(0, j == 0 ? 0.03 : 0, 0).normalize();
                spawnNail(c, ctx, dir);
            }
        });
    }

    /** One of the Nails move's nails: a fast projectile with slight gravity and a steel trail. */
    private static void spawnNail(LivingEntity c, MoveContext ctx, Vec3 dir) {
        // Each nail starts 0.8 blocks out along its direction from the eye, 0.1 lower, moving at
        // 3.2 blocks per tick.
        TechniqueProjectile nail = TechniqueProjectile.spawn(c, TechniqueProjectile.Visual.NONE,
                STEEL, 0.3f, ctx.eye().add(dir.scale(0.8)).add(0, -0.1, 0), dir.scale(3.2), 50,
                new TechniqueProjectile.Behavior() {
                    @Override
                    public void onExpire(TechniqueProjectile p, ServerLevel lvl) {
                        // No longer in flight: stop tracking it.
                        Set<TechniqueProjectile> air = FLYING.get(c.getUUID());
                        if (air != null) air.remove(p);
                    }
                    @Override
                    public void onTick(TechniqueProjectile p, ServerLevel lvl) {
                        // Gravity accumulates on the stored velocity each tick, and the trail
                        // particles are spawned from the updated velocity.
                        p.setDeltaMovement(p.getDeltaMovement().add(0, -NAIL_GRAVITY, 0));
                        p.needsSync = true;
                        Fx.one(lvl, Fx.particle(FxKind.SPARK).color(0xFFFFFF).to(STEEL)
                                .size(0.05f, 0.02f).life(4).streak().build(), p.position(),
                                p.getDeltaMovement().scale(0.35));
                        Fx.one(lvl, Fx.particle(FxKind.FLARE).color(0xFFFFFF).to(STEEL)
                                .size(0.12f, 0.04f).life(2).build(), p.position(), p.getDeltaMovement());
                    }
                    @Override
                    public boolean onHitEntity(TechniqueProjectile p, ServerLevel lvl, LivingEntity target) {
                        // Each nail hit deals 3 and adds exactly one nail to the book, so all
                        // three hitting one target add 3.
                        Hits.noFrames(target);
                        ctx.damage(target, 3);
                        addNails(c, target, 1);
                        Sfx.play(lvl, p.position(), NAIL_THUNK, 1.0f);
                        Aim.addPush(target, p.getDeltaMovement().normalize().scale(0.18).add(0, 0.05, 0));
                        Fx.cone(lvl, ParticleTypes.CRIT, p.position(), p.getDeltaMovement(), 0.4f, 4, 0.4f);
                        Oomph.stagger(target, 0.45f);
                        if (target instanceof ServerPlayer tp) Fx.kick(tp, 14);
                        // The nail sticks: a flare and blood where it bit.
                        Fx.flare(lvl, p.position(), 0xE8E8F0, 0.35f, 6);
                        Fx.burst(lvl, Fx.blood(0.9f), p.position(), 4, 0.1f);
                        return true;
                    }
                    @Override
                    public boolean onHitBlock(TechniqueProjectile p, ServerLevel lvl, BlockHitResult hit) {
                        Vec3 n = new Vec3(hit.getDirection().getStepX(), hit.getDirection().getStepY(), hit.getDirection().getStepZ());
                        Fx.sparks(lvl, hit.getLocation(), n, 0xFFE0B0, 4, 0.2f, 0.4f);
                        Sfx.play(lvl, hit.getLocation(), NAIL_THUNK, 0.6f, 0.9f);
                        // A nail stopped by a block goes to StrawQuirks.strayNail with the
                        // caster's UUID; the ground-nail lookups in this class query StrawQuirks
                        // by the same UUID.
                        StrawQuirks.strayNail(lvl, hit, c.getUUID());
                        return true;
                    }
                });
        nail.style(40);
        // Tracking starts right after spawn; onExpire removes the nail again, and
        // detonateFlyingNails takes the whole set.
        FLYING.computeIfAbsent(c.getUUID(), k -> new HashSet<>()).add(nail);
    }

    /** Hairpin: small explosions on every nail nearby - in enemies, in the ground,
     *  in mid-air. */
    private static void hairpin(MoveContext ctx) {
        ServerLevel level = ctx.level();
        LivingEntity c = ctx.caster();
        float p = ctx.power();
        // Nailed targets are captured before anything detonates, and ground and flying nails
        // detonate even when no enemy is nailed.
        List<Nailed> list = nailed(ctx, 96);
        Sfx.play(level, c.position(), HAIRPIN_ARM, 1.0f);
        detonateGroundNails(ctx, 96, false);
        detonateFlyingNails(ctx, 96);
        if (list.isEmpty()) return;
        int lead = 3;
        int k = 0;
        for (Nailed n : list) {
            LivingEntity e = n.target();
            // pull clears the book at cast, so another Hairpin before these pops land finds no
            // nails on this target.
            pull(c, e);
            // At most 6 pops per target, though the book may hold up to 12.
            int count = Math.min(6, n.nails());
            Fx.flare(level, heart(e), HOT, 0.45f, lead + 2);
            for (int i = 0; i < count; i++) {
                final int order = i;
                // Pops are 3 ticks apart and each target starts one tick after the previous:
                // target 0 pops at ticks 3, 6, 9..., target 1 at 4, 7, 10...
                Scheduler.later(lead + k + i * 3, () -> {
                    if (!e.isAlive()) return;
                    RandomSource r = level.getRandom();
                    Vec3 at = heart(e).add((r.nextDouble() - 0.5) * e.getBbWidth(),
                            (r.nextDouble() - 0.5) * e.getBbHeight() * 0.5,
                            (r.nextDouble() - 0.5) * e.getBbWidth());
                    Hits.noFrames(e);
                    // Each pop deals 5 and explodes with size 1 + 0.4 * power capped at 3 (power 2
                    // gives 1.8, power 5 or more gives 3); only the first pop per target kicks the
                    // ground.
                    ctx.damage(e, 5);
                    Oomph.explode(c, at, Math.min(3f, 1f + 0.4f * p), false);
                    pop(level, at, 1f, order);
                    Oomph.stagger(e, 0.8f);
                    if (order == 0) Oomph.groundKick(level, e.position(), HOT, 1f);
                });
            }
            k++;
        }
    }

    /** Hammer: a wide melee swing in front of the caster; every target in the arc
     *  takes a nail. */
    private static void hammer(MoveContext ctx) {
        ServerLevel level = ctx.level();
        LivingEntity c = ctx.caster();
        // The windup plays at the hand from ctx.hand(true) for the whole SWEEP_DELAY before the
        // swing resolves.
        Oomph.windup(level, ctx.hand(true), ctx.look(), STRAW, SWEEP_DELAY, 0.9f);
        Fx.flare(level, ctx.hand(true), 0xE8E8F0, 0.3f, SWEEP_DELAY);
        Scheduler.later(SWEEP_DELAY, () -> {
            if (!c.isAlive()) return;
            // The swing direction is flattened to horizontal; a look straight up or down falls
            // back to the x axis.
            Vec3 look = ctx.look().horizontal();
            if (look.lengthSqr() < 1.0E-4) look = new Vec3(1, 0, 0);
            look = look.normalize();
            Vec3 mid = c.position().add(0, c.getBbHeight() * 0.5, 0);
            Fx.slash(level, mid.add(look.scale(1.6)), look, 8f, STEEL, 2.2f, 6);
            Sfx.play(level, mid, HAMMER_SWING, 1.0f);
            boolean any = false;
            for (LivingEntity e : ctx.around(mid, 4.0)) {
                Vec3 d = e.position().subtract(c.position()).horizontal();
                // Targets within 1 block horizontally of the caster are always hit; farther ones
                // must lie in the front arc, where the cosine to the look is at least 0.2 (about
                // 78 degrees either side). Offsets are measured from the caster's feet, while the
                // search is centered at mid-body.
                if (d.lengthSqr() > 1 && d.normalize().dot(look) < 0.2) continue;
                Hits.noFrames(e);
                ctx.damage(e, 9);
                ctx.knockFrom(e, c.position(), 1.2, 0.3);
                addNails(c, e, 1);
                Fx.impact(level, heart(e), look, STRAW, 0.6f);
                Fx.flare(level, heart(e), 0xE8E8F0, 0.35f, 6);
                // The hit direction is the offset to the target, or the look when the target
                // stands on the caster's position; the last flag is true only for the first target
                // hit in this swing.
                Oomph.hit(c, e, d.lengthSqr() < 1e-4 ? look : d, STRAW, 1.3f, !any);
                Oomph.skid(e, 10);
                any = true;
            }
            // The strike sound plays once per swing, and only if something was hit.
            if (any) Sfx.play(level, mid.add(look.scale(1.5)), HAMMER_STRIKE, 1.0f, 0.85f);
        });
    }

    /** Resonance: the straw doll comes out and is struck - every nailed enemy
     *  nearby takes a soul hit. */
    private static void resonance(MoveContext ctx) {
        ServerLevel level = ctx.level();
        LivingEntity c = ctx.caster();
        dollReady(ctx, 1.0f); // doll comes out; hammer comes down at the release frame
        // Targets and counts are captured at cast; Resonance does not pull, so these nails stay
        // for later moves.
        List<Nailed> list = nailed(ctx, 160);
        for (Nailed n : list) {
            Fx.flare(level, heart(n.target()), BLOOD, 0.35f, HAMMER_DELAY + 2);
        }
        // Power is read at cast time for the nailed damage, while resonateGround calls ctx.power()
        // when the ripple runs.
        float power = ctx.power();
        Scheduler.later(HAMMER_DELAY, () -> {
            if (!c.isAlive()) return;
            dollStrike(ctx, 1.0f);
            if (c instanceof ServerPlayer sp) Fx.hitStop(sp, 2, 50);
            Scheduler.later(2, () -> { // the ripple reaches the nailed
            // Ground nail spots within 160 ripple with reach 2.5 and base damage 10.
            resonateGround(ctx, 160, 2.5, 10f, 1.0f);
            for (Nailed nailedTarget : list) {
                LivingEntity e = nailedTarget.target();
                if (!e.isAlive()) continue;
                Hits.noFrames(e);
                // Soul damage is (10 + 4 per nail) times power, using the cast-time count: 5 nails
                // at power 1.5 deal 30 * 1.5 = 45.
                Aim.hurt(e, ModDamage.source(level, ModDamage.SOUL, c, c), (10 + 4 * nailedTarget.nails()) * power);
                // Stun 10 ticks on every surviving nailed target.
                Stun.apply(e, 10);
                resonanceBurst(level, e, 1.0f);
            }
            });
        });
    }

    /** Big Hairpin: very big explosions on every nailed enemy, plus every nail in the
     *  ground and in the air. */
    private static void bigHairpin(MoveContext ctx) {
        ServerLevel level = ctx.level();
        LivingEntity c = ctx.caster();
        float p = ctx.power();
        // As in Hairpin, targets are captured before any detonation, and ground and air nails go
        // off even with no nailed enemy; the radius here is 160.
        List<Nailed> list = nailed(ctx, 160);
        Sfx.play(level, c.position(), HAIRPIN_ARM, 1.4f, 0.8f);
        ctx.sound(SoundEvents.TNT_PRIMED, 1.5f, 1.2f);
        detonateGroundNails(ctx, 160, true);
        detonateFlyingNails(ctx, 160);
        if (list.isEmpty()) return;
        // The first target blows at tick 6, each next one 3 ticks later (6, 9, 12...).
        int delay = 6;
        for (Nailed n : list) {
            LivingEntity e = n.target();
            // The count is not capped here, so up to MAX_NAILS feed the damage and size formulas.
            int count = n.nails();
            // Nails are spent at cast, before the blast lands.
            pull(c, e);
            Fx.gather(level, heart(e), HOT, e.getBbWidth() + 1.2, 14, delay);
            Fx.aura(e, RUST, delay + 4, 1.2f);
            // order keeps this target's delay, and (order - 6) / 3 turns it back into the target
            // index for pop's pitch: delay 12 gives index 2.
            final int order = delay;
            Scheduler.later(delay, () -> {
                // A target that died before its turn still explodes at its last position but takes
                // no direct damage.
                Vec3 at = e.isAlive() ? heart(e) : e.position();
                if (e.isAlive()) {
                    Hits.noFrames(e);
                    ctx.damage(e, 20 + 5 * count);
                }
                // Explosion size is 3 + 1.2 * count * power capped at 12: 4 nails at power 1 give
                // 7.8, 7 nails give 11.4, and 8 nails reach the cap.
                Oomph.explode(c, at, Math.min(12f, 3f + 1.2f * count * p), true);
                // Both crater arguments grow with count and the first also with power; the crater
                // is centered one block below the blast.
                Oomph.crater(level, at.add(0, -1, 0), 2.0 + count * 0.5 * p, 1.5 + count * 0.3);
                Fx.flash(level, at, HOT, 2.5f, 8);
                Oomph.shock3d(level, at, Fx.UP, RUST, 4.0 + count * 0.5, 14);
                pop(level, at, 1.6f, (order - 6) / 3);
                // Embers follow 4 ticks after the blast, at the same point.
                Scheduler.later(4, () -> Fx.embers(level, at, HOT, 12, 1.5));
            });
            delay += 3;
        }
    }

    /** Ground phase of Hairpin: blasts on every nail stuck in the ground nearby. */
    private static boolean detonateGroundNails(MoveContext ctx, double radius, boolean big) {
        ServerLevel level = ctx.level();
        LivingEntity c = ctx.caster();
        // Detonation reads StrawQuirks.groundNails, whereas hasNails and resonateGround read
        // StrawQuirks.groundNailSpots.
        List<Vec3> spots = StrawQuirks.groundNails(level, c.getUUID(), c.position(), radius);
        float p = ctx.power();
        int i = 0;
        for (Vec3 at : spots) {
            // Spot i flares for 4 + 2i ticks and blows on the same tick, so ground nails go off 2
            // ticks apart starting at tick 4.
            Fx.flare(level, at, HOT, big ? 0.6f : 0.4f, 4 + i * 2);
            Fx.spawn(level, Fx.dust(HOT, 0.6f), at, 4, 0.08, 0.02);
            final int order = i++;
            Scheduler.later(4 + order * 2, () -> {
                // Big mode uses explosion size 2.2 + 0.8 * power capped at 5 and 12 damage within
                // 3.5; small mode uses 1 + 0.4 * power capped at 2.5 and 5 damage within 2.2.
                if (big) {
                    Oomph.explode(c, at, Math.min(5f, 2.2f + 0.8f * p), true);
                    Fx.flash(level, at, HOT, 1.4f, 6);
                    pop(level, at, 1.3f, order);
                } else {
                    Oomph.explode(c, at, Math.min(2.5f, 1f + 0.4f * p), false);
                    pop(level, at, 0.9f, order);
                }
                // Every entity that ctx.around returns near this spot is damaged, so one standing
                // near two spots is hit twice.
                for (LivingEntity e : ctx.around(at, big ? 3.5 : 2.2)) {
                    Hits.noFrames(e);
                    ctx.damage(e, big ? 12 : 5);
                }
            });
        }
        // True when StrawQuirks reported at least one ground nail in range.
        return !spots.isEmpty();
    }

    /** Air phase of Hairpin: every nail still in flight nearby is removed and explodes
     *  where it was. */
    private static void detonateFlyingNails(MoveContext ctx, double radius) {
        // Takes the caster's whole flying set out of FLYING at once; nails already removed or
        // beyond radius are skipped below.
        Set<TechniqueProjectile> air = FLYING.remove(ctx.caster().getUUID());
        if (air == null) return;
        ServerLevel level = ctx.level();
        LivingEntity c = ctx.caster();
        float p = ctx.power();
        int i = 0;
        for (TechniqueProjectile nail : air) {
            if (nail.isRemoved() || nail.distanceToSqr(c) > radius * radius) continue;
            Vec3 at = nail.position();
            // The projectile is discarded now, so it cannot hit anything more; its blast follows 1
            // + order ticks later at the position recorded just above.
            nail.discard();
            final int order = i++;
            Fx.flare(level, at, HOT, 0.4f, 2);
            Scheduler.later(1 + order, () -> {
                Oomph.explode(c, at, Math.min(2.5f, 1f + 0.4f * p), false);
                pop(level, at, 0.9f, order);
                for (LivingEntity e : ctx.around(at, 2.2)) {
                    Hits.noFrames(e);
                    ctx.damage(e, 5);
                }
            });
        }
    }

    /** Resonance phase on the ground: every nail in the ground is a spot - the soul ripple
     *  runs through them, and any enemy standing near a spot feels it. */
    private static void resonateGround(MoveContext ctx, double radius, double reach, float base, float strength) {
        ServerLevel level = ctx.level();
        LivingEntity c = ctx.caster();
        // All spots ripple at once, without stagger; each spot hurts everyone within reach for
        // base * ctx.power(), so an entity near several spots is hurt once per spot, with a burst
        // at 0.7 * strength.
        for (Vec3 at : StrawQuirks.groundNailSpots(level, c.getUUID(), c.position(), radius)) {
            Fx.flash(level, at, BLOOD, 0.7f * strength, 6);
            Oomph.shock3d(level, at, Fx.UP, BLOOD, reach, 9);
            Sfx.play(level, at, RESONANCE_HIT, 0.6f * strength);
            // For Resonance reach is 2.5 and base 10; for Full Resonance reach is 3.5 and base 25.
            for (LivingEntity e : ctx.around(at, reach)) {
                Hits.noFrames(e);
                Aim.hurt(e, ModDamage.source(level, ModDamage.SOUL, c, c),
                        base * ctx.power());
                resonanceBurst(level, e, 0.7f * strength);
            }
        }
    }

    /** Full Resonance: the aimed target takes three nails, then the doll is struck hard.
     *  Every nailed enemy takes massive soul damage, and the caster loses a quarter of
     *  their max health. */
    private static void fullResonance(MoveContext ctx) {
        ServerLevel level = ctx.level();
        LivingEntity c = ctx.caster();
        float p = ctx.power();
        // The aimed target within 400 gets 3 nails before the list is built, so it is included
        // even if it was unnailed: 2 existing nails become 5.
        LivingEntity aimed = ctx.target(400);
        if (aimed != null) addNails(c, aimed, 3);
        dollReady(ctx, 2.0f);
        ctx.sound(SoundEvents.WARDEN_HEARTBEAT, 2.0f, 0.5f);
        List<Nailed> list = nailed(ctx, 400);
        for (Nailed n : list) {
            LivingEntity e = n.target();
            // All nails are pulled at cast, and each target is stunned for HAMMER_DELAY + 23 = 30
            // ticks, which covers the 7-tick wait and the 3-tick hit delay.
            pull(c, e);
            Stun.apply(e, HAMMER_DELAY + 23);
            // A visual nail hangs 5 blocks above each heart, with a beam drawn from 10 blocks
            // above down to its tip.
            Vec3 tip = heart(e).add(0, 5, 0);
            Fx.beam(level, tip.add(0, 5, 0), tip, 0xD8D8E0, 0.3f, HAMMER_DELAY + 4);
            Fx.glow(level, tip, BLOOD, 0.8f, HAMMER_DELAY + 4);
        }
        Scheduler.later(HAMMER_DELAY, () -> {
            if (!c.isAlive()) return;
            dollStrike(ctx, 2.0f);
            // The caster loses a quarter of max health but never drops below 1, and only creative
            // players are spared; non-player casters always pay. At 20 max health, 12 becomes 7
            // and 4 becomes 1.
            float self = c.getMaxHealth() * 0.25f;
            if (!(c instanceof ServerPlayer sp) || !sp.isCreative()) {
                c.setHealth(Math.max(1f, c.getHealth() - self));
            }
            Fx.burst(level, Fx.blood(1.4f), heart(c), 14, 0.2f);
            ctx.sound(SoundEvents.PLAYER_HURT, 1.2f, 0.7f);
            if (c instanceof ServerPlayer player) {
                Fx.hitStop(player, 3, 80);
                Fx.chroma(player, 10, 50); // the soul shears
            }
            // The ground ripple runs right at the strike, 3 ticks before the nailed targets are
            // hit.
            resonateGround(ctx, 400, 3.5, 25f, 2.0f);
            for (Nailed nailedTarget : list) {
                LivingEntity nailedEntity = nailedTarget.target();
                Vec3 nailTip = heart(nailedEntity).add(0, 5, 0);
                Fx.streaks(level, nailTip.add(0, 5, 0), heart(nailedEntity), BLOOD, 6);
                // Each nailed target is hit 3 ticks after the strike, and the hit is cancelled if
                // the caster has died by then.
                Scheduler.later(3, () -> {
                if (!c.isAlive()) return;
                Vec3 at = nailedEntity.isAlive() ? heart(nailedEntity) : nailedEntity.position();
                if (nailedEntity.isAlive()) {
                    Hits.noFrames(nailedEntity);
                    // Soul damage is (45 + 10 per snapshot nail) times power, with the count
                    // including the 3 added at cast: 5 nails at power 1 deal 95.
                    Aim.hurt(nailedEntity, ModDamage.source(level, ModDamage.SOUL, c, c), (45 + 10 * nailedTarget.nails()) * p);
                    resonanceBurst(level, nailedEntity, 2.0f);
                }
                // Explosion size is 3 + power capped at 8; it also goes off at the last position
                // of a target that has died.
                Oomph.explode(c, at, Math.min(8f, 3f + p), false);
                Oomph.shock3d(level, nailedEntity.position().add(0, 0.1, 0), Fx.UP, BLOOD, 5.0, 16);
                Fx.punchNear(level, at, 40, 0.7f);
                });
            }
        });
    }

    /**
     * NAIL MARKS - your melee attacks leave a nail mark on the target. The THIRD mark on
     * the same body resonates for bonus damage. The marks reset once 200 ticks pass without
     * a hit on that target.
     */
    private static float nailMarks(LivingEntity user, SorcererData d, LivingEntity target,
                                   DamageSource source, float amount) {
        // Keys use the target's runtime entity id, not its UUID; the ":t" suffix names the
        // 200-tick timer for the same target.
        final String key = "nail:" + target.getId();
        // If the timer has lapsed the count resets; the timer then restarts, so marks build up
        // only while hits on this target come less than 200 ticks apart.
        if (Passive.ready(user, key + ":t")) Passive.resetCount(user, key);
        Passive.cooldown(user, key + ":t", 200);
        int marks = Passive.count(user, key);
        // The timer and count are handled before this side check, so a call outside a ServerLevel
        // still updates them but returns amount unchanged.
        if (!(user.level() instanceof ServerLevel level)) return amount;
        Vec3 at = target.position().add(0, target.getBbHeight() * 0.55, 0);
        if (marks < 3) {
            // Dust count is 3 times the current count, so none when the count is 0 and 6 when it
            // is 2.
            Fx.spawn(level, Fx.dust(STRAW, 0.45f), at, 3 * marks, 0.2, 0.01);
            Sfx.play(level, at, NAIL_THUNK, 0.3f, 1.3f);
            Passive.trace(user, "nail mark " + marks);
            return amount;
        }
        // At a count of 3 or more the count resets, and the value from Passive.grow(d, 2.0f, 6.0f)
        // is added on top of the original damage.
        Passive.resetCount(user, key);
        float bonus = Passive.grow(d, 2.0f, 6.0f); // third mark resonates
        Fx.one(level, Fx.particle(FxKind.RING).color(STRAW).to(RUST).size(0.1f, 1.3f).life(8)
                .easeOut().build(), at, Vec3.ZERO);
        Fx.sparks(level, at, Vec3.ZERO, RUST, 5, 0.3f, 1.0f);
        Sfx.play(level, at, RESONANCE_HIT, 0.5f, 1.2f);
        Passive.trace(user, String.format("nail marks resonate +%.1f", bonus));
        return amount + bonus;
    }

}
