package com.melberel.jjk.technique;

import com.melberel.jjk.ability.ReverseCursedTechnique;
import com.melberel.jjk.fx.Flaunt;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.util.Tr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;

import org.jetbrains.annotations.Nullable;

/**
 * A sorcerer's technique: its moves, each with its unlock grade, name and description,
 * plus an optional domain and passive.
 *
 * <p>Implement a technique to add one: extend this, call {@link #addMove} for each
 * {@link Move}, optionally {@link #passive} and an override of {@link #tick} or the
 * hit hooks.
 */
public abstract class CursedTechnique {

    private final String id;
    private final String name;
    private String description = "";
    private int color = 0xFFFFFF;
    private int secondaryColor = 0xFFFFFF;
    private int weight = 10;
    private Grade flightGrade = Grade.GRADE_3;

    private final List<Move> moves = new ArrayList<>();
    private @Nullable Move domainMove;
    private final @Nullable Move rctMove;
    /** The flaunt move, built for each technique. */
    private final Move flauntMove;
    private @Nullable List<Move> allMoves;
    private boolean noFlaunt;
    /** Whether this technique's moves pay in hunger. */
    private boolean hunger;
    private @Nullable com.melberel.jjk.domain.DomainSpec domain;
    private @Nullable Passive passive;

    protected CursedTechnique(String id, String name) {
        this.id = id;
        this.name = name;
        // Built here rather than in moves(), so the kit only gains the RCT move when this id is in
        // RCT_TECHNIQUES; that set must therefore be filled before any subclass constructor runs,
        // which the static block ensures.
        this.rctMove = RCT_TECHNIQUES.contains(id) ? ReverseCursedTechnique.buildMove() : null;
        // Every technique gets its own flaunt move instance, even one that later calls noFlaunt();
        // moves() only decides whether it is listed.
        this.flauntMove = Flaunt.buildMove();
    }

    // region builder api

    protected final void description(String desc) {
        this.description = desc;
    }

    protected final void colors(int color, int secondary) {
        this.color = color;
        this.secondaryColor = secondary;
    }

    protected final void weight(int weight) {
        this.weight = weight;
    }

    /** The grade this sorcerer's flight comes from; defaults to grade 3. */
    protected final void flightFrom(Grade grade) {
        this.flightGrade = grade;
    }

    protected final void passive(Passive.Builder builder) {
        this.passive = builder.build();
        // Owner is set after build so the passive reports this technique's id; calling passive()
        // again replaces the earlier one.
        this.passive.owner(id);
    }

    /** Leaves the flaunt move out of this technique's kit. */
    protected final void noFlaunt() {
        this.noFlaunt = true;
        // Clearing the cached list makes the next moves() rebuild without the flaunt move; without
        // it an earlier call would keep showing flaunt.
        this.allMoves = null;
    }

    /** Makes this technique's moves pay in hunger. */
    protected final void hungerMoves() {
        this.hunger = true;
    }

    protected final Move addMove(Move.Builder builder) {
        return addMove(builder.build());
    }

    protected final Move addMove(Move move) {
        // The move is tagged with this technique's id before it joins the kit, so lookups by owner
        // work from the first call.
        move.owner(id);
        this.moves.add(move);
        // Any builder call that changes the kit drops the cache; moves() rebuilds it lazily.
        this.allMoves = null;
        return move;
    }

    /**
     * Give this technique a Domain Expansion; unless it is counter-only, a move to open it
     * is added to the kit.
     */
    protected final void domain(com.melberel.jjk.domain.DomainSpec.Builder builder) {
        this.domain = builder.build();
        // A counter-only domain still sets domain(), so domain() can be non-null while
        // domainMove() stays null.
        if (this.domain.counterOnly) {
            // a counter-only domain gets no kit move
            return;
        }
        // a technique that already has a move with the id "domain" uses "domain_expansion"
        var kitId = DOMAIN_MOVE;
        for (var owned : moves) {
            // The fallback id is not itself checked against the kit.
            if (owned.id().equals(kitId)) kitId = "domain_expansion";
        }
        // The subtitle is appended after two spaces only when it is non-empty, e.g. DOMAIN_DESC +
        // "  " + subtitle.
        var desc = DOMAIN_DESC
                + (domain.subtitle == null || domain.subtitle.isEmpty()
                ? "" : "  " + domain.subtitle);
        // Unlocked at grade 1, free and with no cooldown; the cost is taken by the domain itself,
        // as DOMAIN_DESC says it takes all cursed energy.
        this.domainMove = Move.tap(kitId, "Domain Expansion: " + domain.name)
                .desc(desc)
                .unlock(Grade.GRADE_1)
                .cost(0f).cooldown(0).releaseDelay(-1)
                .color(domain.color)
                .domainExpansion()
                .build();
        this.domainMove.owner(this.id);
        // A null subtitle is passed as "" so the label never holds null.
        this.domainMove.domainLabel(domain.id, domain.name, domain.subtitle == null ? "" : domain.subtitle);
        this.allMoves = null;
    }

    // endregion

    // region hooks

    public void tick(LivingEntity user, SorcererData data) {}

    /** Lets the technique change the rate a move charges at. */
    public int chargeRate(LivingEntity caster, Move move, int rate) {
        // Default leaves the rate unchanged; overrides get the already-computed rate and return
        // the new one.
        return rate;
    }

    public void onGained(LivingEntity user, SorcererData data) {}

    public void onLost(LivingEntity user, SorcererData data) {}

    /** Damage about to land on the user; returns the amount to apply. */
    public float modifyIncomingDamage(LivingEntity user, SorcererData data, DamageSource source, float amount) {
        return amount;
    }

    /** Damage the user is about to deal to the target; returns the amount to apply. */
    public float modifyOutgoingDamage(LivingEntity user, SorcererData data, LivingEntity target, DamageSource source,
            float amount) {
        return amount;
    }

    /** Incoming projectile; return true to stop it. */
    public boolean stopProjectile(LivingEntity user, SorcererData data, Projectile projectile) {
        return false;
    }

    public void onKill(LivingEntity user, SorcererData data, LivingEntity victim) {}

    // endregion

    // region identity

    public final String id() {
        return id;
    }

    public final String name() {
        return name;
    }

    public final String description() {
        return description;
    }

    /** The translated name, keyed by id, falling back to the plain name. */
    public final String displayName() {
        // The key is "jjk.technique." plus the id, e.g. "jjk.technique.shrine".
        return Tr.s("jjk.technique." + id, name);
    }

    /** {@link #displayName} as a component, for names built into sentences. */
    public final net.minecraft.network.chat.MutableComponent nameComponent() {
        return Tr.c("jjk.technique." + id, name);
    }

    /** The translated description, falling back to the plain one. */
    public final String displayDescription() {
        return Tr.s(
                "jjk.technique." + id + ".desc", description == null ? "" : description);
    }

    public final int color() {
        return color;
    }

    public final int secondaryColor() {
        return secondaryColor;
    }

    public final int weight() {
        return weight;
    }

    public final Grade flightGrade() {
        return flightGrade;
    }

    public final boolean paysHunger() {
        return hunger;
    }

    /**
     * Order is fixed: own moves in add order, then flaunt, then RCT, then domain, so indexes from
     * indexOf() stay stable for one kit.
     */
    public final List<Move> moves() {
        var all = allMoves;
        if (all == null) {
            var list = new ArrayList<>(moves);
            // A technique that adds its own "flaunt" move keeps that one instead of the shared
            // flaunt move.
            if (!noFlaunt && list.stream().noneMatch(m -> m.id().equals("flaunt"))) {
                list.add(flauntMove);
            }
            // Likewise an own "rct" move replaces the built-in RCT move.
            if (rctMove != null && list.stream().noneMatch(m -> m.id().equals(RCT_MOVE))) {
                list.add(rctMove);
            }
            if (domainMove != null) list.add(domainMove);
            // The cached list is unmodifiable, so callers cannot change the kit through it.
            allMoves = all = Collections.unmodifiableList(list);
        }
        return all;
    }

    public final @Nullable com.melberel.jjk.domain.DomainSpec domain() {
        return domain;
    }

    public final @Nullable Passive passive() {
        return passive;
    }

    public final @Nullable Move rctMove() {
        return rctMove;
    }

    public final Move flauntMove() {
        return flauntMove;
    }

    public final @Nullable Move domainMove() {
        return domainMove;
    }

    public final @Nullable Move move(int index) {
        var all = moves();
        // Out-of-range or negative indexes give null instead of throwing.
        return index >= 0 && index < all.size() ? all.get(index) : null;
    }

    public final @Nullable Move move(String id) {
        for (var move : moves()) {
            if (move.id().equals(id)) return move;
        }
        return null;
    }

    public final int indexOf(String id) {
        var all = moves();
        // Returns the first match; -1 when no move has the id.
        for (var i = 0; i < all.size(); i++) {
            if (all.get(i).id().equals(id)) return i;
        }
        return -1;
    }

    // endregion

    static final String DOMAIN_DESC = "Open your Domain on the one you're looking at. It opens 3 s after the hand sign - "
            + "anyone who casts their own in those 3 s clashes with you, and two of the same grade shatter each other. "
            + "Inside, every technique you use strikes everyone in it, wherever you aim; it stays "
            + "open longer the higher your level, and each technique used inside wears it down. "
            + "Needs at least 60% of your cursed energy and takes all of it; once the sign "
            + "starts nothing can stop it, and you're nearly untouchable until it opens";

    /** Move id of the reverse cursed technique move. */
    public static final String RCT_MOVE = "rct";

    /** Move id of the domain expansion move. */
    public static final String DOMAIN_MOVE = "domain";

    /** Techniques whose kit includes reverse cursed technique. */
    public static final Set<String> RCT_TECHNIQUES;

    static {
        // Runs once when the class is first loaded, before any technique constructor reads
        // RCT_TECHNIQUES.
        Casting.loadCues();
        RCT_TECHNIQUES = Set.of(
                "limitless", "shrine", "copy", "curse_manipulation", "ice_formation", "sukuna_vessel"
        );
    }
}
