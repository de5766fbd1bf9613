package com.melberel.jjk.technique.hakari;

import java.util.Random;

/**
 * The machine's odds and rolls, plus a simulator of a whole domain. Pure logic; all
 * randomness comes from the given {@link Random}.
 */
public final class IdgOdds {
    // Colour ids.
    public static final int GREEN = 1, RED = 2, GOLD = 3, RAINBOW = 4;

    // Scenario ids.
    public static final int TRANSIT = 0, SEAT = 1, POTTY = 2, FINAL = 3;

    /**
     * Kakuhen and hidden share the boosted colour, riichi and success odds; jitan and hidden share
     * the shorter reel stops.
     */
    public enum Mode { NORMAL, KAKUHEN, JITAN, HIDDEN }

    /** Scenario lengths in ticks: transit / seat / potty / final. */
    public static final int[] SCENARIO_TICKS = {100, 110, 110, 150};
    /** Ticks of riichi intro before the scenario plays. */
    public static final int RIICHI_INTRO = 20;
    /**
     * Ticks, like the other durations here.
     */
    public static final int FREE_INDICATOR = 100;
    /** Simulator only: mean ticks before each spin. */
    public static final int SIM_ATTACK_GAP = 45;

    /** Colour weights [green, red, gold, rainbow]; fortunate boosts gold and rainbow. */
    public static double[] colourWeights(Mode mode, boolean fortunate) {
        double[] w = (mode == Mode.KAKUHEN || mode == Mode.HIDDEN)
                ? new double[]{35, 38, 24, 3} : new double[]{62, 28, 9, 1};
        // Fortunate on normal odds gives 62, 28, 13.5, 2 out of 105.5; weights need not sum to 100
        // because pick normalises.
        if (fortunate) { w[2] *= 1.5; w[3] *= 2.0; }
        return w;
    }

    /** Rolls a colour id (1..4). */
    public static int rollColour(Mode mode, boolean fortunate, Random r) {
        int i = pick(colourWeights(mode, fortunate), r);
        return i + 1;
    }

    /** Chance that a spin reaches riichi; rises with colour and in kakuhen or hidden mode. */
    public static double pRiichi(int colour, Mode mode) {
        // Gold and rainbow always reach riichi; the cap at 1 stops the kakuhen bonus going past
        // certainty.
        double p = switch (colour) { case GREEN -> 0.30; case RED -> 0.45; default -> 1.0; };
        if (mode == Mode.KAKUHEN || mode == Mode.HIDDEN) p += 0.10;
        return Math.min(1, p);
    }

    /** Scenario weights [transit, seat, potty, final] by colour; rainbow always runs the final. */
    public static double[] scenarioWeights(int colour) {
        return switch (colour) {
            case GREEN -> new double[]{60, 22, 15, 3};
            case RED   -> new double[]{30, 33, 30, 7};
            case GOLD  -> new double[]{5, 20, 25, 50};
            default    -> new double[]{0, 0, 0, 1};
        };
    }

    public static int rollScenario(int colour, Random r) {
        return pick(scenarioWeights(colour), r);
    }

    /**
     * Chance that a riichi pays out. Rainbow always wins; the background and cut-in add to the
     * scenario's base, kakuhen and hidden mode scale it, and the result is capped at 95%.
     */
    public static double pSuccess(int scenario, int colour, Mode mode,
                                  boolean yumeBackground, boolean amanoCutIn) {
        if (colour == RAINBOW) return 1.0;
        double p = switch (scenario) {
            case TRANSIT -> 0.08;
            case SEAT -> 0.30;
            case POTTY -> 0.35;
            default -> 0.82;
        };
        if (yumeBackground) p += 0.15;
        if (amanoCutIn) p += 0.20;
        // Bonuses are added before the mode scales them: a seat riichi with the cut-in is 0.50,
        // 0.625 in kakuhen.
        if (mode == Mode.KAKUHEN || mode == Mode.HIDDEN) p *= 1.25;
        return Math.min(0.95, p);
    }

    /** An odd number 1-7 three times in four, otherwise an even number 2-6. */
    public static int jackpotNumber(Random r) {
        // Odd: 1, 3, 5 or 7; even: 2, 4 or 6.
        return r.nextDouble() < 0.75 ? (1 + 2 * r.nextInt(4)) : (2 + 2 * r.nextInt(3));
    }

    /** Odd numbers lead to kakuhen; even ones to jitan, or to hidden mode one time in five. */
    public static Mode modeAfter(int number, Random r) {
        if (number % 2 == 1) return Mode.KAKUHEN;
        return r.nextDouble() < 0.2 ? Mode.HIDDEN : Mode.JITAN;
    }

    /** Reel stop times in ticks; shorter in jitan and hidden mode. */
    public static int[] stops(Mode mode) {
        return (mode == Mode.JITAN || mode == Mode.HIDDEN)
                ? new int[]{18, 24, 30} : new int[]{30, 40, 50};
    }

    /**
     * Plays spins until the given number of ticks runs out.
     * Returns true when a jackpot lands before the end.
     */
    public static boolean simulateDomain(Mode mode, int ticks, Random r) {
        int t = 0;
        while (t < ticks) {
            // Exponential wait with mean SIM_ATTACK_GAP, capped at 100 ticks; 1 - nextDouble()
            // lies in (0, 1], so the log is finite.
            t += Math.min(100, (int) (-Math.log(1 - r.nextDouble()) * SIM_ATTACK_GAP));
            if (t >= ticks) break;
            int colour = rollColour(mode, false, r);
            // Forced final about once in 200 spins (0.08 × 1/16); it skips the riichi roll and
            // always wins.
            boolean forced = r.nextDouble() < 0.08 && r.nextInt(16) == 0;
            int[] st = stops(mode);
            if (!forced && colour != RAINBOW && !(r.nextDouble() < pRiichi(colour, mode))) {
                t += st[2] + 10;                       // no riichi: the reels just stop
                continue;
            }
            int sc = forced ? FINAL : rollScenario(colour, r);
            boolean yume = (colour == GOLD || colour == RAINBOW) && r.nextDouble() < 0.5;
            boolean amano = r.nextDouble() < 0.15;
            // A riichi spends the second reel stop, the intro and the scenario; a jackpot landing
            // past the end does not count.
            t += st[1] + RIICHI_INTRO + SCENARIO_TICKS[sc];
            if (t >= ticks) break;
            if (forced || r.nextDouble() < pSuccess(sc, colour, mode, yume, amano)) return true;
            // Pause between a failed riichi and the next spin.
            t += 10;
        }
        return false;
    }

    /** Picks an index with probability proportional to its weight. */
    static int pick(double[] w, Random r) {
        double sum = 0;
        for (double v : w) sum += v;
        // x lies in [0, sum); a zero weight is never picked because subtracting it cannot move x
        // below 0.
        double x = r.nextDouble() * sum;
        for (int i = 0; i < w.length; i++) {
            x -= w[i];
            if (x < 0) return i;
        }
        // Reached only through rounding when x lands on the total.
        return w.length - 1;
    }

    private IdgOdds() {}
}
