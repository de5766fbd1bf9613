package com.melberel.jjk.technique;

import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.util.Tr;

import org.jetbrains.annotations.Nullable;

/**
 * A single move of a {@link CursedTechnique}: how it is triggered, what it costs, its cooldown,
 * its animations and the hooks that carry out its behaviour. Built through {@link Builder}.
 */
public final class Move {

    /** How a move is triggered and held. */
    public enum Kind { TAP, CHARGE, CHANNEL, TOGGLE }

    /** Hook fired by a move. */
    @FunctionalInterface
    public interface Action { void run(MoveContext ctx); }

    /** A toggled move's hook; {@code on} says whether it was switched on or off. */
    @FunctionalInterface
    public interface ToggleAction { void run(MoveContext ctx, boolean on); }

    private final String id, name, description;
    private final Kind kind;
    private final Grade unlock;
    private final float cost;
    private final int cooldown, minCharge, maxCharge, interval;
    private final float upkeep, chargeSlow;
    @Nullable private final String anim, chargeAnim;
    @Nullable private final Action onCast, whileCharging, whileActive;
    @Nullable private final ToggleAction onToggle;
    private final int releaseDelay;
    private final int color;
    private final boolean domainExpansion, reverseCursed;
    private final double needsTarget;
    @Nullable private final java.util.function.Predicate<net.minecraft.world.entity.LivingEntity> recallWhen;
    private final boolean latch;
    @Nullable private final java.util.function.BiPredicate<net.minecraft.world.entity.LivingEntity, net.minecraft.world.entity.LivingEntity> requires;
    private final String refusal;
    private final float sustain;
    private final float damage;
    @Nullable private final String damageNote;
    private final boolean damageScales;

    private Move(Builder b) {
        this.id = b.id;
        this.name = b.name;
        this.description = b.description;
        this.kind = b.kind;
        this.unlock = b.unlock;
        this.cost = b.cost;
        this.cooldown = b.cooldown;
        this.minCharge = b.minCharge;
        // Clamped so the charge window is never inverted: min 30 and max 20 builds with both at
        // 30, so a charge hook never sees a range where the upper bound sits below the lower.
        this.maxCharge = Math.max(b.minCharge, b.maxCharge);
        // Clamped to at least 1 tick, so an interval of 0 or a negative value from the builder
        // never reaches code that repeats every interval ticks.
        this.interval = Math.max(1, b.interval);
        this.upkeep = b.upkeep;
        this.chargeSlow = b.chargeSlow;
        this.anim = b.anim;
        this.chargeAnim = b.chargeAnim;
        this.onCast = b.onCast;
        this.whileCharging = b.whileCharging;
        this.whileActive = b.whileActive;
        this.onToggle = b.onToggle;
        this.releaseDelay = b.releaseDelay;
        this.color = b.color;
        this.domainExpansion = b.domainExpansion;
        this.reverseCursed = b.reverseCursed;
        this.needsTarget = b.needsTarget;
        this.recallWhen = b.recallWhen;
        this.latch = b.latch;
        this.requires = b.requires;
        this.refusal = b.refusal;
        this.sustain = b.sustain;
        this.damage = b.damage;
        this.damageNote = b.damageNote;
        this.damageScales = b.damageScales;
    }

    // ---- builders for each behaviour ---------------------------------------------------

    /** A {@link Kind#TAP} move. */
    public static Builder tap(String id, String name) { return new Builder(id, name, Kind.TAP); }
    /** A {@link Kind#CHARGE} move. */
    public static Builder charge(String id, String name) { return new Builder(id, name, Kind.CHARGE); }
    /** A {@link Kind#CHANNEL} move. */
    public static Builder channel(String id, String name) { return new Builder(id, name, Kind.CHANNEL); }
    /** A {@link Kind#TOGGLE} move. */
    public static Builder toggle(String id, String name) { return new Builder(id, name, Kind.TOGGLE); }

    /** Identifier of this move within its technique. */
    public String id() { return id; }
    /** Button label. */
    public String name() { return name; }
    /** Short description. */
    public String description() { return description; }

    // Translation keys are namespaced by the owning technique; owner and domain are set
    // package-internally. A move whose owner is never set keeps "any".
    private String owner = "any";
    /**
     * Null until domainLabel runs; nameComponent and displayDescription test it to pick the domain
     * wording over the per-move key.
     */
    @Nullable private String domainId;
    private String domainName = "";

    /**
     * Package-internal so only the owning technique sets it; it must run before langKey is used,
     * or every key reads jjk.move.any.<id>.
     */
    void owner(String techniqueId) { this.owner = techniqueId; }

    private String domainSubtitle = "";

    /**
     * Supplies the domain id, the fallback domain name and the subtitle that is appended to the
     * shared description; all three are replaced together.
     */
    void domainLabel(String id, String name, String subtitle) { this.domainId = id; this.domainName = name; this.domainSubtitle = subtitle; }

    /** The translation key for this move: {@code jjk.move.<owner>.<id>}. */
    public String langKey() { return "jjk.move." + owner + "." + id; }

    /** The translated button label; a labelled domain expansion reads "Domain Expansion: &lt;domain&gt;". */
    public String displayName() { return nameComponent().getString(); }

    /** {@link #displayName} as a Component. */
    public net.minecraft.network.chat.MutableComponent nameComponent() {
        // Both conditions are needed: a domain expansion whose label was never set falls back to
        // the ordinary per-move key and name, like any other move.
        return domainExpansion && domainId != null
                ? Tr.c("jjk.move.domain_expansion", "Domain Expansion: %s",
                        Tr.c("jjk.domain." + domainId, domainName))
                : Tr.c(langKey(), name);
    }
    /** The translated description; a labelled domain expansion uses the shared domain text plus its subtitle. */
    public String displayDescription() { return domainExpansion && domainId != null
            ? Tr.s("jjk.move.domain.desc", "Open your Domain on the one you're looking at. It opens 3 s after the hand sign - anyone who casts their own in those 3 s clashes with you, and two of the same grade shatter each other. Inside, every technique you use strikes everyone in it, wherever you aim; it stays open longer the higher your level, and each technique used inside wears it down. Needs at least 60% of your cursed energy and takes all of it; once the sign starts nothing can stop it, and you're nearly untouchable until it opens")
                    + (domainSubtitle.isEmpty() ? "" : "  " + domainSubtitle)
            : Tr.s(langKey() + ".desc", description); }

    public Kind kind() { return kind; }
    /** Grade at which this move unlocks. */
    public Grade unlock() { return unlock; }
    /** Cursed-energy cost. */
    public float cost() { return cost; }
    /** Cooldown in ticks (20 = 1 s). */
    public int cooldown() { return cooldown; }
    /** Minimum charge in ticks. */
    public int minCharge() { return minCharge; }
    /** Maximum charge in ticks; never below {@link #minCharge}. */
    public int maxCharge() { return maxCharge; }
    /** Interval in ticks, at least 1. */
    public int interval() { return interval; }
    /** CE per tick drained while active. */
    public float upkeep() { return upkeep; }
    /** How strongly movement is slowed while charging. */
    public float chargeSlow() { return chargeSlow; }
    /** Optional animation played on cast. */
    @Nullable public String anim() { return anim; }
    /** Optional animation held while charging. */
    @Nullable public String chargeAnim() { return chargeAnim; }
    /** Hook fired when the move is cast. */
    @Nullable public Action onCast() { return onCast; }
    /** Hook run while a move is charging. */
    @Nullable public Action whileCharging() { return whileCharging; }
    /** Hook run while a move is active. */
    @Nullable public Action whileActive() { return whileActive; }
    /** A toggled move's on/off hook. */
    @Nullable public ToggleAction onToggle() { return onToggle; }
    /** Delay in ticks before the release fires. */
    public int releaseDelay() { return releaseDelay; }

    /** This move's own colour, or {@code -1} to use the technique's. */
    public int color() { return color; }

    public boolean isDomainExpansion() { return domainExpansion; }
    public boolean isReverseCursed() { return reverseCursed; }

    /** Range within which the move needs a target, or 0 when it needs none. */
    public double needsTarget() { return needsTarget; }
    /** Condition under which an active move turns itself off. */
    @Nullable public java.util.function.Predicate<net.minecraft.world.entity.LivingEntity> recallWhen() { return recallWhen; }
    /** Whether the move stays in force after its key is released. */
    public boolean latch() { return latch; }

    /** Test on caster and aimed entity that must pass for the move to fire; null for none. */
    @Nullable public java.util.function.BiPredicate<net.minecraft.world.entity.LivingEntity, net.minecraft.world.entity.LivingEntity> requires() { return requires; }

    /** Why a cast was refused; empty when the move has no requirement. */
    public String refusal() { return refusal; }

    /** Sustain cost in CE per second; zero for none. */
    public float sustain() { return sustain; }

    /** The translated damage note, or null when there is none. */
    @Nullable public String displayDamageNote() { return damageNote == null ? null : Tr.s(langKey() + ".damage_note", damageNote); }

    /** Base damage of this move. */
    public float damage() { return damage; }
    /** Untranslated note describing the damage, or null. */
    @Nullable public String damageNote() { return damageNote; }
    /** Whether {@link #damage} scales with power; false for {@link Builder#damageFlat}. */
    public boolean damageScales() { return damageScales; }

    /** The colour for this move, falling back to the technique's own. */
    public int color(CursedTechnique t) { return color >= 0 ? color : t.color(); }

    /** Fluent builder for a Move. */
    public static final class Builder {
        /**
         * Defaults below apply to every move unless overridden: cost 10, cooldown 20 ticks, charge
         * 10 to 40 ticks, interval 5, upkeep 0.2 per tick, half slow while charging.
         */
        private final String id, name;
        private final Kind kind;
        private String description = "";
        private Grade unlock = Grade.GRADE_4;
        private float cost = 10f;
        private int cooldown = 20;
        private int minCharge = 10, maxCharge = 40;
        private int interval = 5;
        private float upkeep = 0.2f;
        private float chargeSlow = 0.5f;
        @Nullable private String anim, chargeAnim;
        @Nullable private Action onCast, whileCharging, whileActive;
        @Nullable private ToggleAction onToggle;
        private int releaseDelay = 0;
        /**
         * -1 is the sentinel for "use the technique's colour"; color(int) masks to 24 bits, so a
         * set colour is never negative and never collides with it.
         */
        private int color = -1;
        private boolean domainExpansion = false;
        private boolean reverseCursed = false;
        private double needsTarget = 0;
        @Nullable private java.util.function.Predicate<net.minecraft.world.entity.LivingEntity> recallWhen;
        private boolean latch = false;
        @Nullable private java.util.function.BiPredicate<net.minecraft.world.entity.LivingEntity, net.minecraft.world.entity.LivingEntity> requires;
        private String refusal = "";
        private float sustain = 0f;
        private float damage = 0f;
        @Nullable private String damageNote;
        /**
         * Starts true; only damageFlat clears it, so calling damage afterwards does not turn
         * scaling back on.
         */
        private boolean damageScales = true;

        private Builder(String id, String name, Kind kind) { this.id = id; this.name = name; this.kind = kind; }

        public Builder desc(String description) { this.description = description; return this; }
        public Builder unlock(Grade grade) { this.unlock = grade; return this; }
        public Builder cost(float cost) { this.cost = cost; return this; }
        public Builder cooldown(int ticks) { this.cooldown = ticks; return this; }
        /**
         * Rounded to whole ticks at 20 per second: 1.5 s becomes 30 ticks, 0.33 s becomes 7 ticks.
         */
        public Builder cooldownSeconds(float seconds) { this.cooldown = Math.round(seconds * 20f); return this; }

        /** Charge bounds in ticks. */
        public Builder charge(int minTicks, int maxTicks) { this.minCharge = minTicks; this.maxCharge = maxTicks; return this; }
        /** Interval in ticks. */
        public Builder interval(int ticks) { this.interval = ticks; return this; }
        /** CE per tick drained while active. */
        public Builder upkeep(float perTick) { this.upkeep = perTick; return this; }
        /** How strongly movement is slowed while charging. */
        public Builder slowWhileCharging(float amount) { this.chargeSlow = amount; return this; }

        /** Animation played once when the move is cast. */
        public Builder anim(String animation) { this.anim = animation; return this; }
        /** Animation held while charging. */
        public Builder chargeAnim(String animation) { this.chargeAnim = animation; return this; }
        /** Delay in ticks before the release fires. */
        public Builder releaseDelay(int ticks) { this.releaseDelay = ticks; return this; }
        /** The move's own colour; only the low 24 bits (RGB) are kept. */
        public Builder color(int rgb) { this.color = rgb & 0xffffff; return this; }

        /**
         * Sets only the base amount; an earlier note and the scaling flag are left as they were.
         */
        public Builder damage(float damage) { this.damage = damage; return this; }

        /** Base damage with a note describing it. */
        public Builder damage(float base, String per) {
            this.damage = base;
            // The note is shown through displayDamageNote, which looks up the langKey plus
            // ".damage_note" and falls back to this text.
            this.damageNote = per;
            return this;
        }

        /** Damage that does not scale with power; the note may be null. */
        public Builder damageFlat(float amount, @Nullable String note) {
            this.damage = amount;
            this.damageNote = note;
            // The power multiplier is skipped for this move, so the same amount lands at every
            // level.
            this.damageScales = false;
            return this;
        }

        public Builder onCast(Action action) { this.onCast = action; return this; }
        public Builder whileCharging(Action action) { this.whileCharging = action; return this; }
        public Builder whileActive(Action action) { this.whileActive = action; return this; }
        public Builder onToggle(ToggleAction action) { this.onToggle = action; return this; }

        /**
         * Package-internal, so only code in this package can mark a move as a domain expansion;
         * that flag switches its name and description to the shared domain text.
         */
        Builder domainExpansion() { this.domainExpansion = true; return this; }
        /** Marks the move as reverse cursed technique. */
        public Builder reverseCursed() { this.reverseCursed = true; return this; }
        /** The move needs a target within {@code range}. */
        public Builder needsTarget(double range) { this.needsTarget = range; return this; }
        /** Turns the move off once {@code p} holds for the caster. */
        public Builder recallWhen(java.util.function.Predicate<net.minecraft.world.entity.LivingEntity> p) { this.recallWhen = p; return this; }
        /** Stays in force after the bound key is released. */
        public Builder latch() { this.latch = true; return this; }
        /**
         * The move can only fire when {@code p} holds for the caster; on the client side it always
         * passes. {@code why} is the refusal message.
         */
        public Builder requires(java.util.function.Predicate<net.minecraft.world.entity.LivingEntity> p, String why) {
            // Wrapped to ignore the aimed entity and pass on the client side, so the caster-only
            // test decides only on the server.
            this.requires = (c, aim) -> c.level().isClientSide() || p.test(c);
            // Overwrites any earlier requirement; only the last requires call is kept, along with
            // its message.
            this.refusal = why;
            return this;
        }

        /**
         * The move can only fire when {@code p} holds for the caster and the aimed entity.
         * {@code why} is the refusal message.
         */
        public Builder requires(java.util.function.BiPredicate<net.minecraft.world.entity.LivingEntity,
                net.minecraft.world.entity.LivingEntity> p, String why) {
            // Stored as given, with no client-side bypass, unlike the single-entity overload; the
            // test must cope with a null aimed entity if a move can fire without one.
            this.requires = p;
            this.refusal = why;
            return this;
        }

        /** Sustain cost in CE per second. */
        public Builder sustain(float cePerSecond) { this.sustain = cePerSecond; return this; }

        /**
         * Each call builds a new Move from the builder's current state; later builder changes do
         * not reach moves already built.
         */
        public Move build() { return new Move(this); }
    }
}
