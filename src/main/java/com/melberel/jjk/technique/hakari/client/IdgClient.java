package com.melberel.jjk.technique.hakari.client;

import com.geckolib.renderer.base.BoneSnapshots;
import com.melberel.jjk.domain.ShellLook;
import com.melberel.jjk.domain.client.DomainPropRenderer;
import com.melberel.jjk.domain.client.shell.ShellPainters;
import com.melberel.jjk.domain.prop.PropKind;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.Mth;

/**
 * Client-side bone drivers for the reel screen, ticket gate and train car
 * props, plus registration of the parlour sky painter.
 *
 * <p>Reel screen state bits: three 3-bit reel symbols at bits 0, 3 and 6
 * (0 = spinning), bit 9 reach, bit 10 jackpot, bits 11-12 lamp mode, four
 * 3-bit hold slots from bit 13, a 3-bit multiplier plate at bit 25 and the
 * boot flag in bit 31.
 */
public final class IdgClient {

    public static void init() {
        DomainPropRenderer.registerBoneDriver(PropKind.REEL_SCREEN, IdgClient::reelScreen);
        DomainPropRenderer.registerBoneDriver(PropKind.TICKET_GATE, IdgClient::gate);
        DomainPropRenderer.registerBoneDriver(PropKind.TRAIN_CAR, IdgClient::train);
        ShellPainters.register(ShellLook.PARLOUR, new IdgParlourSky(), true);
    }

    // ---------------------------------------------------------------- reels

    // One symbol band on the reel (2*PI / 7).
    private static final float STEP = 0.8975979f;
    private static final String[] REELS = { "reel_l", "reel_r", "reel_c" };
    private static final String[] BALLS = { "g", "r", "au", "rb" };

    /**
     * Per entity: [0..2] angle, [3..5] stop start angle, [6..8] stop start age,
     * [9] previous age, [10..12] free-spin flag, [13..15] stop end angle.
     */
    private static final Map<Integer, float[]> REEL = new HashMap<>();

    static void reelScreen(final int id, final int s, final float age,
                           final BoneSnapshots bones) {
        // Past 256 tracked entities the whole cache is dropped, so every reel screen restarts from
        // its initial angles rather than the map growing without bound.
        if (REEL.size() > 256) REEL.clear();
        // Reels start at staggered angles, and m[9] starts at age so the first dt is 0. The
        // free-spin flags start at 1, so a screen first seen already stopped still eases in.
        final float[] m = REEL.computeIfAbsent(id, k ->
                new float[] { 0, 2.1f, 4.4f, 0, 0, 0, 0, 0, 0, age, 1, 1, 1, 0, 0, 0 });
        // clamp the step so a gap between frames never jumps the reels
        final float dt = Mth.clamp(age - m[9], 0f, 2f);
        m[9] = age;
        final boolean booting = (s & 0x80000000) != 0;

        for (int k = 0; k < 3; k++) {
            final int sym = booting ? 0 : (s >> (3 * k)) & 7;
            if (sym == 0) {
                // Reels turn at 0.78, 0.82 and 0.86 rad per tick so they drift apart. The
                // remainder keeps the angle in (-2π, 0].
                m[k] = (m[k] - (0.78f + k * 0.04f) * dt) % (Mth.TWO_PI);
                m[10 + k] = 1f;
            } else {
                final float anchor = -(sym - 1) * STEP;
                // The stop is captured only once, on the first frame after spinning or on
                // creation; later frames just play the tween.
                if (m[10 + k] > 0f) {
                    float to = anchor;
                    while (to > m[k] - 1.2f) to -= Mth.TWO_PI; // first anchor at least 1.2 rad ahead
                    m[3 + k] = m[k];
                    m[13 + k] = to;
                    m[6 + k] = age;
                    m[10 + k] = 0f;
                }
                final float dur = 7f;
                final float tt = Mth.clamp((age - m[6 + k]) / dur, 0f, 1f);
                // After 7 ticks the reel snaps to the anchor itself, which matches `to` modulo 2π.
                m[k] = tt >= 1f ? anchor : Mth.lerp(backOut(tt), m[3 + k], m[13 + k]);
            }
            final float ry = m[k];
            bones.ifPresent(REELS[k], b -> b.setRotX(ry));
        }

        // Four hold slots, each showing at most one ball colour; all hidden
        // while booting.
        for (int h = 0; h < 4; h++) {
            final int rh = booting ? 0 : (s >> (13 + h * 3)) & 7;
            for (int i = 0; i < 4; i++) {
                // Hold values 1..4 pick a ball colour; 0 and 5..7 show nothing.
                show(bones, "hold_" + h + "_" + BALLS[i], rh == i + 1);
            }
        }
        show(bones, "banner_reach", !booting && (s & (1 << 9)) != 0);
        final boolean jp = !booting && (s & (1 << 10)) != 0;
        show(bones, "banner_jackpot", jp);
        final int lmp = booting ? 0 : (s >> 11) & 0x3;
        show(bones, "lamp_kakuhen", lmp == 1);
        show(bones, "lamp_jitan", lmp == 2);
        // Multiplier plate: at most one of x2..x4 is shown.
        final int xt = booting ? 0 : (s >> 25) & 0x7;
        for (int x = 2; x <= 4; x++) show(bones, "plate_x" + x, xt == x);
        show(bones, "plate_boot", booting);

        // Lamp ring: alternating strobe on jackpot, otherwise a chasing run of
        // three lamps (faster on reach); booting also lights every third lamp.
        final float speed = (s & (1 << 9)) != 0 ? 24f : 6f;
        // On jackpot the even and odd lamps swap every 3.3 ticks.
        final boolean on = jp && ((int) (age / 3.3f) & 1) == 0;
        for (int i = 0; i < 24; i++) {
            final boolean lit = jp ? ((on ^ (i % 2 == 0))) :
                    (Math.floorMod((int) (i - age / 20f * speed), 24) < 3
                            || (booting && i % 3 == 0));
            show(bones, i < 10 ? "lamp_0" + i : "lamp_" + i, lit);
        }
    }

    /**
     * Ease-out with overshoot. backOut(0)=0 and backOut(1)=1, and backOut(0.8)≈1.03, so the reel
     * passes the symbol and settles back.
     */
    private static float backOut(final float t) {
        final float c1 = 1.2f, c3 = c1 + 1f;
        final float u = t - 1f;
        return 1f + c3 * u * u * u + c1 * u * u;
    }

    /**
     * Hiding is done by zero scale; the bone stays in place.
     */
    private static void show(final BoneSnapshots bones, final String b, final boolean on) {
        final float k = on ? 1f : 0f;
        bones.ifPresent(b, bs -> bs.setScale(k, k, k));
    }

    // ------------------------------------------------------------ gate / car

    private static final Map<Integer, float[]> EASE = new HashMap<>();

    static void gate(final int id, final int s, final float age, final BoneSnapshots bones) {
        // s==1 opens the flaps over about 4 ticks; s==2 shows the refusal mark instead of the
        // arrow.
        final float open = ease(id, s == 1 ? 1f : 0f, age, 0.25f);
        bones.ifPresent("flap_l", b -> b.setRotY(-open * (Mth.HALF_PI)));
        bones.ifPresent("flap_r", b -> b.setRotY(open * (Mth.HALF_PI)));
        show(bones, "ok_arrow", s != 2);
        show(bones, "no_mark", s == 2);
    }

    static void train(final int id, final int s, final float age, final BoneSnapshots bones) {
        // Doors slide up to 12 units each way, more slowly than the gate flaps.
        final float open = ease(id, s == 1 ? 1f : 0f, age, 0.12f) * 12f;
        for (int i = 0; i < 4; i++) {
            for (final String side : new String[] { "w", "e" }) {
                final int fi = i;
                bones.ifPresent("door_" + fi + "_l" + side, b -> b.setTranslateZ(-open));
                bones.ifPresent("door_" + fi + "_r" + side, b -> b.setTranslateZ(open));
            }
        }
    }

    /** Per-entity value easing toward the target, independent of frame rate. */
    private static float ease(final int id, final float target, final float age, final float speed) {
        // Same 256-entry cap as the reel cache; clearing it makes every prop jump to its current
        // target.
        if (EASE.size() > 256) EASE.clear();
        // A new entry starts at the target, so a prop first seen mid-state shows no motion.
        final float[] e = EASE.computeIfAbsent(id, k -> new float[] { target, age });
        final float dt = Mth.clamp(age - e[1], 0f, 2f);
        e[1] = age;
        // The factor is capped at 1 so a large dt lands on the target instead of overshooting it.
        e[0] += (target - e[0]) * Math.min(1f, speed * dt);
        // Snapping ends the asymptotic approach, so the value ends exactly on the target.
        if (Math.abs(target - e[0]) < 0.01f) e[0] = target;
        return e[0];
    }

    private IdgClient() {
    }
}
