package com.melberel.jjk.fx;

/**
 * A far-away sound arrives late, quieter and lower: a time-of-flight delay, distance damping and a
 * Doppler shift.
 */
public final class DistantSound {
    /** Full volume, full pitch, up to here. */
    public static final double NEAR = 24.0;
    /** Blocks per tick. */
    public static final double SPEED = 17.0;

    private DistantSound() {
    }

    /** Ticks before a sound from {@code dist} is heard, at most 31. */
    public static int delay(double dist) {
        // The delay is 0 within NEAR, then 1 plus whole SPEED-block steps, capped at 31; e.g. at
        // 75 blocks, (75 - 24) / 17 = 3, so the delay is 4 ticks.
        return dist <= NEAR ? 0 : (int) Math.min(30, (dist - NEAR) / SPEED) + 1;
    }

    /** Falls off with distance, but never below a quarter of {@code v}. */
    public static float volume(float v, double dist) {
        if (dist <= NEAR) return v;
        // The volume loses 14% per 16 blocks past NEAR; e.g. at 56 blocks it is 0.86^2, about
        // 0.74, of v, and it floors at 0.25 from roughly 168 blocks.
        return v * (float) Math.max(0.25, Math.pow(0.86, (dist - NEAR) / 16.0));
    }

    /** Lower with distance (by up to 22%), Doppler-shifted, and clamped to 0.5-2. */
    public static float pitch(float p, double dist, double receding) {
        float out = p;
        // The distance drop reaches its 22% cap at 24 + 99 = 123 blocks.
        if (dist > NEAR) out *= (float) (1.0 - Math.min(0.22, (dist - NEAR) / 450.0));
        /* Doppler: receding lowers the pitch we hear, approaching raises it. */
        if (receding != 0.0) {
            // receding is clamped to ±4 so the divisor stays between 13 and 21; that gives a
            // factor from about 0.81 to about 1.31.
            out *= (float) (SPEED / (SPEED + Math.max(-4.0, Math.min(4.0, receding))));
        }
        return Math.max(0.5f, Math.min(2.0f, out));
    }
}
