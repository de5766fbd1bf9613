package com.melberel.jjk.domain.opening;

/**
 * A domain's opening as an ordered pipeline of stages.
 *
 * <p>The stage boundaries are shares of the domain's own {@code charge} and {@code expand}
 * budgets, measured against the domain's {@code age}.
 */
public enum OpeningStage {

    /** {@code age < signEnd(charge)}: the gathering begins. */
    SIGN,
    /** {@code signEnd(charge) .. charge}: the gathering climbs. */
    SURGE,
    /** {@code charge .. burst}: the quiet before the burst. */
    HUSH,
    /** {@code burst .. burst + burstLength(expand)}: the boom. */
    BURST,
    /** The remainder of {@code expand}. */
    REVEAL,
    /** Everything after {@code burst + expand}. */
    SEAL;

    /** Where {@code SIGN} ends and {@code SURGE} begins, as a share of the charge budget. */
    public static final float SIGN_SHARE = 0.35f;

    /** How much of {@code expand} the boom gets. */
    public static final float BURST_SHARE = 0.60f;

    /** Map a domain age onto its stage, given the live budgets. */
    public static OpeningStage of(int age, int charge, int burst, int expand) {
        // Checks run in pipeline order, so a zero-length stage is skipped. For example, charge 0
        // gives signEnd 1, so age 0 is SIGN and age 1 goes straight to HUSH when burst > 1.
        if (age < signEnd(charge)) return SIGN;
        if (age < charge) return SURGE;
        if (age < burst) return HUSH;
        if (age < burst + burstLength(expand)) return BURST;
        if (age < burst + expand) return REVEAL;
        return SEAL;
    }

    /** First tick a stage occupies. */
    public static int start(OpeningStage stage, int charge, int burst, int expand) {
        return switch (stage) {
            // SIGN starts at 1, not 0, so age 0 is never its entry tick.
            case SIGN -> 1;
            case SURGE -> signEnd(charge);
            case HUSH -> charge;
            case BURST -> burst;
            case REVEAL -> burst + burstLength(expand);
            case SEAL -> burst + expand;
        };
    }

    /** One past the stage's last tick; {@link Integer#MAX_VALUE} for the terminal seal. */
    public static int end(OpeningStage stage, int charge, int burst, int expand) {
        // Relies on declaration order; the stage after each one must be its successor in the
        // pipeline.
        return stage == SEAL ? Integer.MAX_VALUE
                : start(OpeningStage.values()[stage.ordinal() + 1], charge, burst, expand);
    }

    /** {@code age} at which {@code SIGN} hands over to {@code SURGE}. */
    public static int signEnd(int charge) {
        // With charge 40, SIGN covers ages up to round(14) = 14. It is never below 1, even for
        // charge 0.
        return Math.max(1, Math.round(charge * SIGN_SHARE));
    }

    /** Length of the {@code BURST} stage, at least one tick. */
    public static int burstLength(int expand) {
        // With expand 30, BURST lasts round(18) = 18 ticks. At least one tick, so BURST exists
        // even when expand is 0.
        return Math.max(1, Math.round(expand * BURST_SHARE));
    }
}
