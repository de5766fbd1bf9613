package com.melberel.jjk.entity.boss.umibozu;

/**
 * Keyframes of the Umibozu's rest rig. A pose row holds 21 parts as x, y, z shorts in 1/16 block
 * (before {@link Umibozu#SCALE}): the head, then 4 arms of 5 segments. A clip name with no entry
 * here falls back to {@code CLIPS[0]}.
 */
final class UmibozuPoses {

    /** One clip: its length, the time of each keyframe and one pose row per keyframe. */
    record Clip(String name, float seconds, float[] times, short[][] points) {
    }

    /**
     * The only clip is a single static pose: zero length, with one keyframe at time 0.
     */
    static final Clip[] CLIPS = {new Clip("idle", 0, new float[]{0}, new short[][]{rest()})};

    /** The head high over the water; the upper arms reach out to the sides, the lower ones below. */
    private static short[] rest() {
        // 21 parts times 3 axes gives 63 shorts. They all start at zero, so the head's x and z
        // stay 0.
        short[] row = new short[21 * 3];
        row[1] = 64;
        for (int a = 0; a < 4; a++) {
            double side = (a % 2 == 0 ? -1 : 1);
            int y = a < 2 ? 40 : 16;
            for (int i = 0; i < 5; i++) {
                // Part 0 is the head, so arms start at 1. For example, arm 3, segment 4 is part 1
                // + 15 + 4 = 20, the last one.
                int n = 1 + a * 5 + i;
                // Even arms go to -x and odd arms to +x. For example, arm 0, segment 4 sits at x =
                // -(20 + 56) = -76.
                row[n * 3] = (short) (side * (20 + 14 * i));
                row[n * 3 + 1] = (short) (y - 6 * i);
                row[n * 3 + 2] = (short) (8 * i);
            }
        }
        return row;
    }

    private UmibozuPoses() {
    }
}
