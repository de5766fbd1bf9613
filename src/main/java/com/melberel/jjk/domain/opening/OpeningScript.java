package com.melberel.jjk.domain.opening;

import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.fx.Sfx;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * How one domain's opening sounds and looks: burst and collapse styles, stage cues, screen feel
 * and per-stage hooks.
 *
 * <p>Built once and immutable. A script that sets nothing still gets the default stage cues and
 * the classic burst.
 */
public final class OpeningScript {

    /**
     * Work for one stage of the opening. {@code stageTick} is 0 on the stage's first tick.
     */
    @FunctionalInterface
    public interface Hook {
        void run(DomainManager.Domain d, LivingEntity owner, int stageTick);
    }

    // ---- default cues ----

    public static final OpeningScript DEFAULT = builder().build();

    /** Default cue on entering SIGN. */
    public static final Sfx.Cue DEF_SIGN = Sfx.cue("domain_default_sign",
            Sfx.layer(SoundEvents.BELL_BLOCK, 0.9f, 0.5f),
            Sfx.layer(SoundEvents.BELL_RESONATE, 0.8f, 0.6f, 2),
            Sfx.layer(SoundEvents.WARDEN_HEARTBEAT, 0.9f, 0.5f, 6),
            Sfx.layer(SoundEvents.BEACON_POWER_SELECT, 0.6f, 0.5f, 10));
    /** Default cue on entering SURGE. */
    public static final Sfx.Cue DEF_SURGE = Sfx.cue("domain_default_surge",
            Sfx.layer(SoundEvents.BREEZE_INHALE, 1.0f, 0.5f),
            Sfx.layer(SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.9f, 0.6f, 4),
            Sfx.layer(SoundEvents.BEACON_ACTIVATE, 0.7f, 0.5f, 8),
            Sfx.layer(SoundEvents.PORTAL_TRIGGER, 0.4f, 1.4f, 10));
    /** Default boom when no burst cue is authored; layers are delayed a few ticks apart. */
    public static final Sfx.Cue DEF_BURST = Sfx.cue("domain_default_burst",
            Sfx.layer(SoundEvents.BELL_BLOCK, 1.3f, 0.5f),
            Sfx.layer(SoundEvents.WARDEN_SONIC_BOOM, 1.1f, 0.5f),
            Sfx.layer(SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.45f, 1),
            Sfx.layer(SoundEvents.TRIDENT_THUNDER.value(), 0.9f, 0.6f, 2),
            Sfx.layer(SoundEvents.END_PORTAL_SPAWN, 0.6f, 0.6f, 3),
            Sfx.layer(SoundEvents.BELL_RESONATE, 0.9f, 0.45f, 4),
            Sfx.layer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.6f, 0.5f, 6));
    /** Default cue on entering SEAL. */
    public static final Sfx.Cue DEF_SEAL = Sfx.cue("domain_default_seal",
            Sfx.layer(SoundEvents.BELL_BLOCK, 0.8f, 0.4f),
            Sfx.layer(SoundEvents.BELL_RESONATE, 0.7f, 0.4f, 3),
            Sfx.layer(SoundEvents.AMETHYST_BLOCK_RESONATE, 0.6f, 0.5f, 6));

    public static final Sfx.Cue LOVE_SIGN = Sfx.cue("domain_love_sign",
            Sfx.layer(SoundEvents.TRIDENT_RETURN, 0.9f, 0.7f),
            Sfx.layer(SoundEvents.PLAYER_ATTACK_SWEEP, 0.7f, 1.4f, 3),
            Sfx.layer(SoundEvents.AMETHYST_BLOCK_RESONATE, 0.8f, 0.7f, 6),
            Sfx.layer(SoundEvents.WARDEN_HEARTBEAT, 0.8f, 0.6f, 10));
    public static final Sfx.Cue LOVE_BURST = Sfx.cue("domain_love_burst",
            Sfx.layer(SoundEvents.BELL_BLOCK, 1.2f, 0.6f),
            Sfx.layer(SoundEvents.WARDEN_SONIC_BOOM, 0.9f, 0.6f),
            Sfx.layer(SoundEvents.PLAYER_ATTACK_SWEEP, 1.0f, 0.8f, 1),
            Sfx.layer(SoundEvents.PLAYER_ATTACK_SWEEP, 1.0f, 1.2f, 2),
            Sfx.layer(SoundEvents.TRIDENT_RETURN, 1.0f, 1.0f, 3),
            Sfx.layer(SoundEvents.PLAYER_ATTACK_SWEEP, 0.9f, 1.6f, 4),
            Sfx.layer(SoundEvents.AMETHYST_CLUSTER_BREAK, 0.9f, 0.8f, 5),
            Sfx.layer(SoundEvents.BELL_RESONATE, 0.9f, 0.6f, 6));

    public static final Sfx.Cue COURT_SIGN = Sfx.cue("domain_court_sign",
            Sfx.layer(SoundEvents.WOODEN_TRAPDOOR_CLOSE, 1.0f, 0.5f),
            Sfx.layer(SoundEvents.WOODEN_TRAPDOOR_CLOSE, 1.0f, 0.5f, 8),
            Sfx.layer(SoundEvents.WOODEN_TRAPDOOR_CLOSE, 1.1f, 0.45f, 16),
            Sfx.layer(SoundEvents.WARDEN_HEARTBEAT, 0.7f, 0.5f, 18));
    public static final Sfx.Cue COURT_BURST = Sfx.cue("domain_court_burst",
            Sfx.layer(SoundEvents.IRON_DOOR_CLOSE, 1.2f, 0.4f),
            Sfx.layer(SoundEvents.ANVIL_LAND, 0.8f, 0.5f, 1),
            Sfx.layer(SoundEvents.WARDEN_SONIC_BOOM, 0.8f, 0.5f, 2),
            Sfx.layer(SoundEvents.BELL_BLOCK, 1.0f, 0.4f, 3),
            Sfx.layer(SoundEvents.BELL_RESONATE, 0.8f, 0.4f, 6));

    // ---- the script itself ----

    /** How the boom draws itself. */
    public final BurstStyle burst;
    /** Extra parameter for the burst style. */
    public final int burstParam;
    /** How collapse looks. */
    public final ImplodeStyle implode;

    // cues — null for SIGN, SURGE and SEAL means "use the default for that stage"
    @Nullable public final Sfx.Cue signCue, surgeCue, tellCue, burstCue, revealCue, sealCue;
    /** share of the HUSH window at which the tell plays; <0 = not timed */
    public final float tellAt;

    // client feel
    /** screen tint colour; -1 unless set */
    public final int screenColor;
    /** impact colours; -1 unless set */
    public final int impactA, impactB;
    /** camera tilt in degrees, clamped to ±6 */
    public final float tiltDeg;
    /** widescreen bar share of the screen, 0–0.2 */
    public final float bars;
    /** screen shake peak, 0–1 */
    public final float shake;
    /**
     * Both sharedGather and sharedHush default to true, as does previewRing.
     */
    public final boolean sharedGather;
    public final boolean sharedHush;
    public final boolean previewRing;
    /** delay in ticks before the reveal, never negative */
    public final int revealDelay;

    // hooks — null = no per-stage work
    @Nullable public final Hook onSign, onSurge, onHush, onBurst, onReveal, onSeal;

    private OpeningScript(Builder b) {
        this.burst = b.burst;
        this.burstParam = b.burstParam;
        this.implode = b.implode;

        this.signCue = b.signCue;
        this.surgeCue = b.surgeCue;
        this.tellCue = b.tellCue;
        this.burstCue = b.burstCue;
        this.revealCue = b.revealCue;
        this.sealCue = b.sealCue;
        this.tellAt = b.tellAt;

        this.screenColor = b.screenColor;
        this.impactA = b.impactA;
        this.impactB = b.impactB;
        // Clamped here, so builder input of any size is safe to pass through.
        this.tiltDeg = Math.max(-6f, Math.min(6f, b.tiltDeg));
        this.bars = Math.max(0f, Math.min(0.2f, b.bars));
        this.shake = Math.max(0f, Math.min(1f, b.shake));
        this.sharedGather = b.sharedGather;
        this.sharedHush = b.sharedHush;
        this.previewRing = b.previewRing;
        // A negative delay is stored as 0.
        this.revealDelay = Math.max(0, b.revealDelay);

        this.onSign = b.onSign;
        this.onSurge = b.onSurge;
        this.onHush = b.onHush;
        this.onBurst = b.onBurst;
        this.onReveal = b.onReveal;
        this.onSeal = b.onSeal;
    }

    @Nullable
    public Hook hook(OpeningStage stage) {
        return switch (stage) {
            case SIGN -> onSign;
            case SURGE -> onSurge;
            case HUSH -> onHush;
            case BURST -> onBurst;
            case REVEAL -> onReveal;
            case SEAL -> onSeal;
        };
    }

    /** The cue played on entering a stage, or null if that stage has none. */
    @Nullable
    public Sfx.Cue enterCue(OpeningStage stage) {
        return switch (stage) {
            // REVEAL has no default cue, while SIGN, SURGE and SEAL always have one, so enterCue
            // returns null only for HUSH, BURST or an unset reveal.
            case SIGN -> signCue != null ? signCue : DEF_SIGN;
            case SURGE -> surgeCue != null ? surgeCue : DEF_SURGE;
            case HUSH -> null;
            case BURST -> null; // the burst plays its cue from OpeningDirector.burst
            case REVEAL -> revealCue;
            case SEAL -> sealCue != null ? sealCue : DEF_SEAL;
        };
    }

    /** 0 without a tell, the tell cue's id if it is not timed, or -1 if it is timed. */
    public int bellCue() {
        // Used as a three-way code: 0 means no tell, a positive id means play the tell untimed,
        // and -1 means timed, played by OpeningDirector at tellAt. A cue whose id is 0 or -1 would
        // be read as a code.
        return tellCue == null ? 0 : tellAt < 0 ? tellCue.id() : -1;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Fluent assembly; everything has a default so a spec names only what it changes. */
    public static final class Builder {
        private BurstStyle burst = BurstStyle.SHELL_BLAST;
        private int burstParam;
        private ImplodeStyle implode = ImplodeStyle.DEFAULT;

        @Nullable private Sfx.Cue signCue, surgeCue, tellCue, burstCue, revealCue, sealCue;
        /**
         * -1 marks the tell as untimed until tell(cue, share) sets it.
         */
        private float tellAt = -1;

        private int screenColor = -1;
        private int impactA = -1, impactB = -1;
        private float tiltDeg;
        private float bars;
        private float shake;
        private boolean sharedGather = true;
        private boolean sharedHush = true;
        private boolean previewRing = true;
        private int revealDelay;

        @Nullable private Hook onSign, onSurge, onHush, onBurst, onReveal, onSeal;

        private Builder() {}

        public Builder burst(BurstStyle style) {
            this.burst = style;
            return this;
        }

        public Builder burst(BurstStyle style, int param) {
            this.burst = style;
            this.burstParam = param;
            return this;
        }

        public Builder implode(ImplodeStyle style) {
            this.implode = style;
            return this;
        }

        public Builder signCue(Sfx.Cue cue) {
            this.signCue = cue;
            return this;
        }

        public Builder surgeCue(Sfx.Cue cue) {
            this.surgeCue = cue;
            return this;
        }

        /**
         * Resets timing, so calling this after tell(cue, share) makes the tell untimed again.
         */
        public Builder tell(Sfx.Cue cue) {
            this.tellCue = cue;
            this.tellAt = -1;
            return this;
        }

        /** @param atShare where the tell plays, as a share of the quiet window 0..1 */
        public Builder tell(Sfx.Cue cue, float atShare) {
            this.tellCue = cue;
            // Clamped to 0..1, so a timed tell always lands inside the quiet window.
            this.tellAt = Math.max(0f, Math.min(1f, atShare));
            return this;
        }

        public Builder burstCue(Sfx.Cue cue) {
            this.burstCue = cue;
            return this;
        }

        public Builder revealCue(Sfx.Cue cue) {
            this.revealCue = cue;
            return this;
        }

        public Builder sealCue(Sfx.Cue cue) {
            this.sealCue = cue;
            return this;
        }

        public Builder screen(int rgb) {
            // Only the low 24 RGB bits are kept, so a set colour is never -1 and -1 still means
            // unset.
            this.screenColor = rgb & 0xFFFFFF;
            return this;
        }

        public Builder impact(int first, int second) {
            this.impactA = first & 0xFFFFFF;
            this.impactB = second & 0xFFFFFF;
            return this;
        }

        public Builder tilt(float degrees) {
            this.tiltDeg = degrees;
            return this;
        }

        public Builder bars(float share) {
            this.bars = share;
            return this;
        }

        public Builder shake(float peak) {
            this.shake = peak;
            return this;
        }

        /**
         * Each builder setter stores raw input; clamping happens in the constructor.
         */
        public Builder sharedGather(boolean on) {
            this.sharedGather = on;
            return this;
        }

        public Builder sharedHush(boolean on) {
            this.sharedHush = on;
            return this;
        }

        public Builder previewRing(boolean on) {
            this.previewRing = on;
            return this;
        }

        public Builder revealDelay(int ticks) {
            this.revealDelay = ticks;
            return this;
        }

        public Builder onSign(Hook hook) {
            this.onSign = hook;
            return this;
        }

        public Builder onSurge(Hook hook) {
            this.onSurge = hook;
            return this;
        }

        public Builder onHush(Hook hook) {
            this.onHush = hook;
            return this;
        }

        public Builder onBurst(Hook hook) {
            this.onBurst = hook;
            return this;
        }

        public Builder onReveal(Hook hook) {
            this.onReveal = hook;
            return this;
        }

        public Builder onSeal(Hook hook) {
            this.onSeal = hook;
            return this;
        }

        public OpeningScript build() {
            return new OpeningScript(this);
        }
    }
}
