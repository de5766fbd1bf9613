/*
 * Draws a mind-control gaze around entities, driven by network payloads. `add` records per-target
 * eye state in `LIVE` and per-caster strain or bleed state in `CASTERS`. `tick` locks the local
 * player's view while they are held and counts fresh movement presses. `hud` paints the
 * first-person screen-edge grip and corner veins. `submit` prunes expired entries, schedules blood
 * drips and wisps, then registers `render`, which draws the coat cubes, the eye pairs and the
 * break-free shards. `eye` and `shards` write the static plane basis (`ox`..`nz`, `alphaNow`,
 * `open`), which `quadUV`, `vert`, `top` and `bot` read, so those fields must be set before any
 * geometry is emitted.
 */
package com.melberel.jjk.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.melberel.jjk.client.ClientFx;
import com.melberel.jjk.client.ClientGuard;
import com.melberel.jjk.client.fx.voxel.VoxDraw;
import com.melberel.jjk.client.gui.SpeechBubbles;
import com.melberel.jjk.fx.CePalette;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.FxOptions;
import com.melberel.jjk.network.FxPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.SplittableRandom;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Matrix3x2f;
import org.joml.Vector3fc;

/**
 * Gaze effect: a pair of drawn eyes hovering above a held target, a coat of cubes orbiting
 * its body, shards when the target breaks free, blood and wisps at the caster's eyes, and
 * the first-person HUD grip / vein overlays.
 */
public final class GazeFx {
    private GazeFx() {}

    /**
     * Packed full-brightness light handed to every vertex in `vert`, so the eyes and shards are
     * not darkened by world lighting.
     */
    private static final int FULL = 0xF000F0;
    // sclera, its lower and shaded tones, strain pink, pupil, iris rim, vein, glint
    static final int SCLERA = 0xF4F0E8, SCLERA_LOW = 0xE2DCD2, SCLERA_SHADE = 0xAEB4C6;
    static final int PINK = 0xEDB9B2, PUPIL = 0x0E0806, RIM = 0x24160C, VEIN = 0xB3202C;
    static final int GLINT = 0xE9F1FF, WHITE = 0xFFFFFF;

    /**
     * State of one pair of eyes held on a target. All timestamps are `System.nanoTime` values, and
     * `shatter` and `close` stay -1 until break-free or closing begins. `life` is in seconds and
     * is refreshed by every update. `crack` only ever grows for a given pair. `markedCrack` and
     * `lastMark` throttle the tremble strokes. The `shard*` fields are captured once at break-free
     * so the shards keep flying from where the eyes were.
     */
    static final class Eyes {
        int target, caster, state, ce = 0x5DB4F0, iris = 0xB08454;
        Vec3 at = Vec3.ZERO;
        float crack, strain, life, markedCrack;
        long born, update, shatter = -1, close = -1, lastMark;
        Vec3[] shardFrom; Vec3 shardRight = Vec3.ZERO, shardUp = Vec3.ZERO; float shardW;
    }
    /**
     * Per-caster state. `until` is the nanoTime the strain window ends, or -1 after a close or
     * break-free. `bled` is the last bleed time, or -1 if there has been none. `nextDrip` and
     * `nextWisp` are nanoTime schedules used by `submit`.
     */
    static final class Caster { float strain, bleedK; int ce = 0x5DB4F0; long update = -1, until = -1, bled = -1, nextDrip, nextWisp; }
    /**
     * Keyed by the target entity id carried in the payload count, so a target holds at most one
     * pair of eyes. `CASTERS` is keyed by the caster's entity id.
     */
    private static final Map<Integer, Eyes> LIVE = new HashMap<>();
    private static final Map<Integer, Caster> CASTERS = new HashMap<>();

    // ---- diagnostics -----------------------------------------------------------------
    public static int drawn, opened, coatCubes, shards, focusLines;
    /**
     * Reset to zero at the start of every `hud` call. `hudGrip` becomes the grip depth as a
     * fraction of the shorter screen side, and `hudVeins` the vein strength.
     */
    public static float hudGrip, hudVeins;

    // ---- events ---------------------------------------------------------------------

    static final long BLED_MS = 45_000L;

    /**
     * Decodes a payload: `b.x` is the caster id and `b.y` the state. `b.z` is the strain, or the
     * bleed strength in state 4. `count` is the target id, `a` the target position, `size` the
     * crack and `speed` the life in ticks. Optional particle options carry the coat and iris
     * colours. State 4 touches only the caster. Other states update or open the target's eyes,
     * trigger break-free or close, and refresh the caster's strain window.
     */
    public static void add(FxPayload p) {
        long now = System.nanoTime();
        // The payload carries doubles, so ids and states are rounded back to ints.
        int state = (int) Math.round(p.b().y);
        int caster = (int) Math.round(p.b().x);
        FxOptions o = p.particle() instanceof FxOptions fo ? fo : null;
        // Clearing `until` means the bleed alone drives `eyeState` (2 for 45 s) and the HUD veins.
        if (state == 4) { // the caster's eyes bled: spray blood from them
            Caster c = CASTERS.computeIfAbsent(caster, k -> new Caster());
            c.bled = now; c.bleedK = (float) p.b().z; c.until = -1;
            spray(caster, c.bleedK);
            return;
        }
        Eyes e = LIVE.get(p.count());
        // A fresh pair replaces the entry when none exists, when the old pair is closing and this
        // is not another close, or when the old pair has already shattered.
        if (e == null || (e.close >= 0 && state != 2) || e.shatter >= 0) {
            // a close or break-free update never opens a new pair of eyes
            if (state == 2 || (state == 1 && e != null && e.shatter >= 0)) return;
            // Replacing the map entry discards the old pair's timers and shard data, so its fade
            // or shards stop at once.
            e = new Eyes();
            e.born = now;
            opened++;
            LIVE.put(p.count(), e);
            // focus lines converging on the target as the eyes open
            focus(p.count(), p.a(), o != null ? o.color() : 0x5DB4F0);
        }
        e.target = p.count();
        e.caster = caster;
        e.at = p.a();
        if (o != null) {
            e.ce = o.color();
            if (o.color2() >= 0) e.iris = o.color2();
        }
        // Taking the max keeps the crack from shrinking if an update arrives with a smaller value.
        e.crack = Math.max(e.crack, p.size());
        e.strain = (float) p.b().z;
        e.state = state;
        e.update = now;
        // Ticks to seconds with a floor of 2 ticks. For example, speed 40 gives 2.0 s and speed 0
        // gives 0.1 s.
        e.life = Math.max(2f, p.speed()) / 20f;
        // state 1: the target broke free
        if (state == 1 && e.shatter < 0) breakFree(e, now);
        // state 2: the eyes close
        if (state == 2 && e.close < 0) e.close = now;
        // crack grew since the last mark: tremble strokes beside the target
        if (e.crack - e.markedCrack >= 0.03f && now - e.lastMark > 120_000_000L) tremble(e, now);

        Caster c = CASTERS.computeIfAbsent(caster, k -> new Caster());
        c.ce = e.ce;
        c.strain = e.strain;
        c.update = now;
        // the caster stays active past the eyes' life plus a short margin
        c.until = (state == 2 || state == 1) ? -1 : now + (long) (e.life * 1e9) + 150_000_000L;
    }

    /** 2 while the caster's eyes bled recently, 1 while straining, 0 otherwise. */
    public static int eyeState(int entityId) {
        // With no record the caster is idle. The bleed check compares milliseconds against
        // `BLED_MS`, so state 2 lasts 45 s after the last bleed.
        Caster c = CASTERS.get(entityId);
        if (c == null) return 0;
        long now = System.nanoTime();
        if (c.bled >= 0 && (now - c.bled) / 1_000_000L < BLED_MS) return 2;
        // Straining needs both a live window and a strain of at least 0.35.
        return c.until > now && c.strain >= 0.35f ? 1 : 0;
    }

    /** The coat colour of the eyes held on this entity, or the default colour. */
    public static int coatColour(int entityId) {
        Eyes e = LIVE.get(entityId);
        return e == null ? 0x5DB4F0 : e.ce;
    }

    /** Coat presence 0..1 for an entity held by the eyes. */
    public static float coat(int entityId) {
        // Multiplies several fades. There is a 0.2 s fade-in, a 0.15 s fade after break-free and a
        // 0.30 s fade after closing. An unrefreshed pair fades over 0.25 s once `life` + 0.05 s
        // passes, while a glare (state 3) fades earlier. The result is then scaled by a heartbeat
        // and a crack flicker.
        Eyes e = LIVE.get(entityId);
        if (e == null) return 0;
        long t = System.nanoTime();
        float age = (t - e.born) / 1e9f;
        float since = (t - e.update) / 1e9f;
        float k = smooth(age / 0.20f);
        if (e.shatter >= 0) k *= 1f - smooth((t - e.shatter) / 1e9f / 0.15f);
        if (e.close >= 0) k *= 1f - smooth((t - e.close) / 1e9f / 0.30f);
        // In a glare the fade runs from `life` - 0.1 to `life` + 0.2. For example, with a life of
        // 1 s the factor is 1 at 0.9 s and 0 at 1.2 s.
        if (e.state == 3 && since > e.life - 0.1f) {
            k *= Mth.clamp((e.life + 0.2f - since) / 0.3f, 0f, 1f);
        } else if (since > e.life + 0.05f) {
            k *= Mth.clamp(1f - (since - e.life - 0.05f) / 0.25f, 0f, 1f);
        }
        // heartbeat pulse
        float beat = (float) Math.pow(Math.max(0f, Mth.sin(7.225663f * age)), 6);
        // cracks make the coat flicker
        return k * (0.85f + 0.15f * beat) * (1f - 0.35f * e.crack * hash((int) (t / 60_000_000L), entityId, 3));
    }

    /** The held entity standing at this exact point, or null. */
    public static Entity heldAt(double x, double y, double z, float ptk) {
        // Linear scan over the held targets. It returns the first one whose interpolated position
        // lies within 0.05 blocks of the point on every axis, and null when the level is missing.
        if (LIVE.isEmpty()) return null;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        for (int id : LIVE.keySet()) {
            Entity en = mc.level.getEntity(id);
            if (en == null) continue;
            Vec3 p = en.getPosition(ptk);
            if (Math.abs(p.x - x) < 0.05 && Math.abs(p.y - y) < 0.05 && Math.abs(p.z - z) < 0.05) return en;
        }
        return null;
    }

    /**
     * Drops every pair and caster and forgets the held flag, so the next `tick` treats a new hold
     * as a fresh start.
     */
    static void clear() {
        LIVE.clear(); CASTERS.clear(); held = false;
    }

    /**
     * Draws 14 converging strokes in the camera plane around a point in front of the target's
     * chest. If the entity is not loaded the height defaults to 1.8, and nothing is drawn when the
     * target is the camera entity.
     */
    private static void focus(int targetId, Vec3 feet, int ce) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Entity t = mc.level.getEntity(targetId);
        double h = t != null ? t.getBbHeight() : 1.8;
        if (t == mc.getCameraEntity()) return;
        Vec3 chest = PenStrokes.front(feet.add(0, h * 0.6, 0), 0.4);
        Camera camera = mc.gameRenderer.mainCamera();
        Vector3fc up = camera.upVector();
        Vector3fc left = camera.leftVector();
        // Size follows height relative to 1.8 blocks, clamped to 0.8..2.5. For example, a
        // 3.6-block target gives 2.0.
        float s = (float) Mth.clamp(h / 1.8, 0.8, 2.5);
        for (int i = 0; i < 14; i++) {
            // Even spacing around the circle with up to ±0.15 rad of jitter per stroke.
            float ang = Mth.TWO_PI * i / 14f + (Emit.R.nextFloat() - 0.5f) * 0.3f;
            float c = Mth.cos(ang), sn = Mth.sin(ang);
            Vec3 d = new Vec3(left.x() * c + up.x() * sn, left.y() * c + up.y() * sn, left.z() * c + up.z() * sn);
            Vec3 out = chest.add(d.scale(s * Emit.rf(1.7f, 2.5f)));
            Vec3 in = chest.add(d.scale(s * Emit.rf(0.6f, 0.85f)));
            // With `i % 7 == 3`, strokes 3 and 10 take the coat colour and the rest pass -1.
            PenStrokes.line(out, in, 0.035f * s, i % 7 == 3 ? ce : -1, 0.55f, 0.4f, true);
            focusLines++;
        }
    }

    private static void tremble(Eyes e, long now) {
        // The throttle markers are updated before the early return, so the 120 ms gap and crack
        // threshold apply even when nothing is drawn.
        e.markedCrack = e.crack;
        e.lastMark = now;
        Minecraft mc = Minecraft.getInstance();
        Entity t = mc.level == null ? null : mc.level.getEntity(e.target);
        if (t == null || t == mc.getCameraEntity()) return;
        Vector3fc left = mc.gameRenderer.mainCamera().leftVector();
        Vector3fc up = mc.gameRenderer.mainCamera().upVector();
        // Negating the camera's left vector gives screen right, which places the strokes on either
        // side of the target.
        Vec3 r = new Vec3(-left.x(), -left.y(), -left.z());
        Vec3 u = new Vec3(up.x(), up.y(), up.z());
        double h = t.getBbHeight(), w = t.getBbWidth();
        Vec3 c = PenStrokes.front(t.position().add(0, h * 0.68, 0), 0.3);
        // two short strokes on each side of the target
        for (int side = -1; side <= 1; side += 2) {
            // Each side starts just outside the target's half-width and draws two short, slightly
            // slanted upward strokes offset from each other.
            Vec3 o = c.add(r.scale(side * (w * 0.5 + 0.28)));
            for (int k = 0; k < 2; k++) {
                Vec3 a = o.add(r.scale(side * k * 0.09)).add(u.scale(-0.12 + k * 0.03));
                Vec3 b = a.add(u.scale(0.24)).add(r.scale(side * 0.05));
                PenStrokes.line(a, b, 0.022f, -1, 0.28f, 0.2f, false);
            }
        }
    }

    private static void breakFree(Eyes e, long now) {
        // The shatter time is set first, so fades and expiry run even when no frame can be built.
        // `shardFrom` then stays null and `shards` draws nothing.
        e.shatter = now;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Entity t = mc.level.getEntity(e.target);
        if (t == null) return;
        // Partial tick 0 uses the previous tick's position. A null frame means the camera is
        // within 0.3 blocks horizontally of the target.
        Frame f = frame(e, t, 0f, now);
        if (f == null) return;
        // remember the eye planes so the shards fly from where the eyes were
        e.shardFrom = new Vec3[] {f.left, f.right};
        e.shardRight = f.screenRight;
        e.shardUp = f.up;
        e.shardW = f.w;
        for (Vec3 c : e.shardFrom) {
            // Two bursts per eye, one in the coat colour and a wider one passing -1.
            PenStrokes.burst(c, f.w * 0.35f, f.w * 1.3f, 10, 0.05f, e.ce, 0.45f);
            PenStrokes.burst(c, f.w * 0.45f, f.w * 1.55f, 8, 0.035f, -1, 0.5f);
        }
        if (t != mc.getCameraEntity())
            PenStrokes.star(PenStrokes.front(t.position().add(0, t.getBbHeight() * 0.62, 0), 0.5), 0.55f, 9, WHITE, 0.35f);
    }

    /**
     * Sprays blood from both of the caster's eyes. The count grows with the bleed strength `k`,
     * capped at 18 per eye, and each particle is gated by `FxBudget`. Velocity mixes a forward
     * push scaled by `k` with a small random spread and lift, and 40% of particles use the bead
     * sprite.
     */
    private static void spray(int casterId, float k) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !BloodFx.on() || !(mc.level.getEntity(casterId) instanceof LivingEntity le)) return;
        TextureAtlasSprite bead = BloodFx.sprite("blood_drop_0");
        TextureAtlasSprite fleck = BloodFx.sprite("blood_drop_1");
        TextureAtlasSprite streak = BloodFx.sprite("blood_streak");
        if (bead == null || fleck == null) return;
        Vec3[] eyes = eyePoints(le, 1f);
        Vec3 f = look(le, 1f);
        int n = Math.min(18, Emit.n(5f + 14f * k));
        for (Vec3 at : eyes) {
            for (int i = 0; i < n && FxBudget.allow(); i++) {
                Vec3 v = f.scale(Emit.rf(0.04f, 0.16f) * (0.5f + k))
                    .add(Emit.randomDir().scale(Emit.rf(0.01f, 0.05f))).add(0, Emit.rf(0f, 0.08f), 0);
                BloodParticle d = new BloodParticle(mc.level, at, v, BloodFx.color(1), Emit.rf(0.025f, 0.05f),
                    Emit.R.nextFloat() < 0.4f ? bead : fleck);
                d.streak = streak;
                mc.particleEngine.add(d);
            }
        }
    }

    private static void drip(LivingEntity le) {
        Minecraft mc = Minecraft.getInstance();
        TextureAtlasSprite fleck = BloodFx.sprite("blood_drop_1");
        // A single budget check covers both eyes' drips, which start slightly below each eye and
        // drift forward and down.
        if (fleck == null || !BloodFx.on() || !FxBudget.allow()) return;
        Vec3 f = look(le, 1f);
        for (Vec3 at : eyePoints(le, 1f))
            mc.particleEngine.add(new BloodParticle(mc.level, at.add(0, -0.04, 0),
                f.scale(0.012).add(0, -0.015, 0), BloodFx.color(1), Emit.rf(0.02f, 0.03f), fleck));
    }

    /** Approximate world positions of an entity's two eyes. */
    static Vec3[] eyePoints(LivingEntity le, float pt) {
        // Places the eyes 0.26 × scale ahead of the eye position and ±0.11 × scale sideways, where
        // scale is the entity height over 1.8.
        Vec3 f = look(le, pt);
        Vec3 eye = le.getEyePosition(pt);
        double s = le.getBbHeight() / 1.8;
        // A horizontal perpendicular to the look direction. When looking straight up or down it
        // degenerates, and the x axis is used instead.
        Vec3 r = new Vec3(-f.z, 0, f.x);
        r = r.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : r.normalize();
        Vec3 c = eye.add(f.scale(0.26 * s)).add(0, -0.02 * s, 0);
        return new Vec3[] {c.add(r.scale(0.11 * s)), c.add(r.scale(-0.11 * s))};
    }

    /** Head look direction from the interpolated head yaw and view pitch. */
    static Vec3 look(LivingEntity le, float pt) {
        // Uses the usual yaw convention (yaw 0 faces +z). The result is a unit vector because the
        // cos(pitch) factor scales the horizontal part.
        float yaw = Mth.rotLerp(pt, le.yHeadRotO, le.yHeadRot) * Mth.DEG_TO_RAD;
        float pitch = le.getViewXRot(pt) * Mth.DEG_TO_RAD;
        return new Vec3(-Mth.sin(yaw) * Mth.cos(pitch), -Mth.sin(pitch), Mth.cos(yaw) * Mth.cos(pitch));
    }

    // ---- mechanics --------------------------------------------------------------------
    private static boolean held;         // the player's view is locked by the eyes
    /**
     * The locked angles are captured on the first held tick. `shudder` decays by a factor of 0.55
     * each tick after a struggle sets it to 1.
     */
    private static float heldYaw, heldPitch, shudder;
    /**
     * Previous key states, in the order up, down, left, right, jump, shift, sprint. They are only
     * refreshed while held, so the first held tick compares against the end of the previous hold.
     */
    private static boolean[] keysWas = new boolean[7];
    /** Key presses counted while held. */
    public static int struggles, wisped;

    /**
     * While the player is held, lock the view where it was when the hold began; every
     * fresh movement key press shakes the camera and counts as a struggle.
     */
    public static void tick() {
        // The hold lasts while the local player's eyes are neither shattered nor closing and were
        // refreshed within `life` + 0.10 s.
        Minecraft mc = Minecraft.getInstance();
        shudder *= 0.55f;
        Eyes me = mc.player == null ? null : LIVE.get(mc.player.getId());
        boolean hold = me != null && me.shatter < 0 && me.close < 0
            && (System.nanoTime() - me.update) / 1e9f < me.life + 0.10f;
        if (hold && !held) { // begin: hold exactly where the player was looking
            heldYaw = mc.player.getYRot();
            heldPitch = mc.player.getXRot();
        }
        // The lock is re-applied on every held tick, not only when the hold begins.
        if (hold) LookLock.fixed(heldYaw, heldPitch, 6);
        // WASD / jump / shift / sprint: count fresh presses
        if (hold) {
            Options o = mc.options;
            boolean[] k = {o.keyUp.isDown(), o.keyDown.isDown(), o.keyLeft.isDown(),
                o.keyRight.isDown(), o.keyJump.isDown(), o.keyShift.isDown(), o.keySprint.isDown()};
            int presses = 0;
            // A press counts only on the tick a key goes from up to down, so holding a key counts
            // once.
            for (int i = 0; i < k.length; i++) if (k[i] && !keysWas[i]) presses++;
            keysWas = k;
            if (presses > 0) {
                shudder = 1f;
                // The shake grows with the crack, from 0.10 at no crack to 0.25 at crack 1.
                ClientFx.shake(3, 0.10f + 0.15f * me.crack);
                struggles += presses;
            }
        } else if (held) {
            // The release happens only on the tick the hold ends, because `held` still carries the
            // previous tick's value here.
            LookLock.release();
        }
        held = hold;
    }

    // ---- the HUD: grip around the screen edge + veins in the corners -------------------

    public static void hud(GuiGraphicsExtractor g, DeltaTracker delta) {
        // The diagnostics are zeroed before any early return, so they read 0 whenever nothing is
        // drawn.
        hudGrip = 0;
        hudVeins = 0;
        Minecraft mc = Minecraft.getInstance();
        // HUD overlays are first-person only
        if (mc.player == null || !mc.options.getCameraType().isFirstPerson()
            || mc.getCameraEntity() != mc.player) return;
        long t = System.nanoTime();
        Eyes me = LIVE.get(mc.player.getId());
        if (me != null) grip(g, me, t);
        Caster c = CASTERS.get(mc.player.getId());
        if (c != null) veins(g, c, t);
    }

    /** One quad, corner order possibly CW; flipped so SpeechBubbles.Quad always gets the same winding. */
    private static void quad(GuiGraphicsExtractor g, Matrix3x2f pose, float x0, float y0,
                             float x1, float y1, float x2, float y2, float x3, float y3,
                             int c0, int c1, int c2, int c3) {
        // Twice the signed area of the quad, summed from triangles (0,1,2) and (0,2,3). A positive
        // area reverses the corner and colour order, so every submitted quad has the same winding.
        float area = (x1 - x0) * (y2 - y0) - (x2 - x0) * (y1 - y0)
            + (x2 - x0) * (y3 - y0) - (x3 - x0) * (y2 - y0);
        if (area > 0) g.submitGuiElementRenderState(SpeechBubbles.Quad.of(pose,
            new float[] {x3, y3, x2, y2, x1, y1, x0, y0}, c3, c2, c1, c0));
        else g.submitGuiElementRenderState(SpeechBubbles.Quad.of(pose,
            new float[] {x0, y0, x1, y1, x2, y2, x3, y3}, c0, c1, c2, c3));
    }

    private static int argb(int rgb, float a) {
        // For example, an alpha of 0.55 gives round(140.25) = 140 in the top byte, and alpha is
        // clamped to 0..255.
        return (Mth.clamp(Math.round(a * 255), 0, 255) << 24) | (rgb & 0xFFFFFF);
    }

    // THE GRIP: a band hugging the screen edge in the eyes' colour, its depth shaped by
    // noise plus sixteen finger bumps and a heartbeat pulse, shaken while the player
    // struggles, cracked as the crack grows; on break-free it flashes white and the band
    // breaks into chunks flying off.
    private static void grip(GuiGraphicsExtractor g, Eyes e, long t) {
        // Builds 180 samples around the screen perimeter, each with an outer point on the edge and
        // an inner point pushed inward by a noisy depth. It then draws either the burst chunks or
        // the vignette, band, ink edge and cracks.
        float w = g.guiWidth(), h = g.guiHeight(), m = Math.min(w, h);
        float age = (t - e.born) / 1e9f;
        // Wrapping every 100 s keeps the float time small enough for smooth sine and noise input.
        float time = (t % 100_000_000_000L) / 1e9f;
        // The band slides in over 0.18 s and slides out over 0.25 s after closing, or 0.25 s after
        // `life` + 0.05 s without an update.
        float in = smooth(Mth.clamp(age / 0.18f, 0f, 1f));
        if (e.close >= 0) in *= 1f - smooth((t - e.close) / 1e9f / 0.25f);
        float since = (t - e.update) / 1e9f;
        if (e.shatter < 0 && since > e.life + 0.05f)
            in *= Mth.clamp(1f - (since - e.life - 0.05f) / 0.25f, 0f, 1f);
        // Burst progress runs 0..1 over the 0.45 s after break-free, and is -1 before it.
        float burst = e.shatter >= 0 ? (t - e.shatter) / 1e9f / 0.45f : -1f;
        if (burst >= 1f || (in <= 0.01f && burst < 0)) return;
        Matrix3x2f pose = new Matrix3x2f(g.pose());
        float pulse = (float) Math.pow(Math.max(0f, Mth.sin(7.225663f * age)), 6);
        // The base depth is 4.5% of the shorter side. For example, a 480-pixel side gives 21.6
        // pixels, up to 12% more on a heartbeat peak. During the burst the fade-in is ignored.
        float base = 0.045f * m * (1f + 0.12f * pulse) * (burst >= 0 ? 1f : in);
        hudGrip = base / m;
        int n = 180;
        float[] px = new float[n], py = new float[n], qx = new float[n], qy = new float[n];
        float[] dx = new float[n], dy = new float[n];
        // The perimeter is walked clockwise from the top-left: top, right, bottom, left. Each
        // sample carries the inward normal of its edge. For example, at 800×450 the perimeter is
        // 2500, and sample 90 (d = 1250) lands on the bottom-right corner.
        float per = 2f * (w + h);
        // The struggle shudder offsets the whole inner edge by up to ±3 pixels.
        float shx = shudder * 3f * (Emit.R.nextFloat() - 0.5f) * 2f;
        float shy = shudder * 3f * (Emit.R.nextFloat() - 0.5f) * 2f;
        for (int i = 0; i < n; i++) {
            float sp = (float) i / n;
            float d = sp * per;
            float x, y, nx, ny;
            if (d < w) { x = d; y = 0; nx = 0; ny = 1; }
            else if (d < w + h) { x = w; y = d - w; nx = -1; ny = 0; }
            else if (d < 2 * w + h) { x = w - (d - w - h); y = h; nx = 0; ny = -1; }
            else { x = 0; y = h - (d - 2 * w - h); nx = 1; ny = 0; }
            // depth: two noise octaves around the perimeter
            float dep = base * (0.70f + 0.25f * noise(sp * 13f + time * 0.30f)
                + 0.15f * noise(sp * 31f - time * 0.55f + 3f));
            // sixteen finger bumps
            for (int f = 0; f < 16; f++) {
                // Sixteen finger centres sit evenly around the perimeter with a slow drift. The
                // distance wraps around 1, so a finger near the seam still bulges on both sides.
                float fs = (f + 0.5f) / 16f + 0.008f * Mth.sin(time * 0.4f + f * 2.3f);
                float dd = Math.abs(sp - fs);
                dd = Math.min(dd, 1f - dd);
                // A finger covers ±0.016 of the perimeter. For example, a sample 0.008 away gets a
                // bump of 0.5 before the 1.6 power.
                float bump = Math.max(0f, 1f - dd / 0.016f);
                // The hash depends only on the finger index, so each finger keeps its own depth
                // from frame to frame.
                dep += base * (0.80f + 0.70f * hash(f, 2, 77))
                    * (float) Math.pow(bump, 1.6) * (0.70f + 0.30f * Mth.sin(time * 1.4f + f * 1.7f));
            }
            px[i] = x; py[i] = y; dx[i] = nx; dy[i] = ny;
            qx[i] = x + nx * dep + shx;
            qy[i] = y + ny * dep + shy;
        }
        int ce = e.ce;
        int light = CePalette.mix(ce, WHITE, 0.40f);
        int deep = CePalette.mix(ce, 0x23212A, 0.35f);
        float a = Mth.clamp(burst >= 0 ? 1f : in, 0f, 1f);
        // A white flash fades over the first half of the burst. Each of the 22 chunks spins by a
        // hashed angle of up to ±1.2 rad × progress and slides off-screen against the inward
        // normal by up to 30% of the shorter side. Alpha falls to zero as progress reaches 1.
        if (burst >= 0) { // broken free: white flash, then the band breaks into chunks
            float k = burst;
            g.fill(0, 0, (int) w, (int) h, argb(WHITE, 0.30f * Math.max(0f, 1f - k / 0.5f)));
            int chunks = 22;
            for (int c = 0; c < chunks; c++) {
                // With 180 samples and integer division, chunks are 8 or 9 samples wide. For
                // example, chunk 1 covers 8..15 and chunk 2 covers 16..23.
                int i0 = c * n / chunks, i1 = (c + 1) * n / chunks;
                float mx = (px[i0] + qx[i0]) / 2, my = (py[i0] + qy[i0]) / 2;
                float off = k * m * 0.30f, rot = (hash(c, 3, 9) - 0.5f) * 2.4f * k;
                for (int i = i0; i < i1; i++) {
                    // Wrapping `j` closes the loop between the last sample and the first.
                    int j = (i + 1) % n;
                    float[] p = rot(new float[] {px[i], py[i], px[j], py[j], qx[j], qy[j], qx[i], qy[i]},
                        mx, my, rot, -dx[i0] * off, -dy[i0] * off);
                    float fa = 0.9f * (1f - k);
                    quad(g, pose, p[0], p[1], p[2], p[3], p[4], p[5], p[6], p[7],
                        argb(deep, fa), argb(deep, fa), argb(light, fa), argb(light, fa));
                    line(g, pose, p[6], p[7], p[4], p[5], 2.2f, argb(0x23212A, fa));
                }
            }
            return;
        }
        // 1. vignette shadow inside the band
        float vig = base * 3.2f;
        // Shadow quads reach 3.2 × the base depth inward from the screen edge, dark at the edge
        // and transparent inside.
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            quad(g, pose, px[i], py[i], px[j], py[j],
                px[j] + dx[j] * vig, py[j] + dy[j] * vig,
                px[i] + dx[i] * vig, py[i] + dy[i] * vig,
                argb(0x04050C, 0.55f * a), argb(0x04050C, 0.55f * a), 0, 0);
        }
        // 2. the band itself and its inked inner edge
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            quad(g, pose, px[i], py[i], px[j], py[j], qx[j], qy[j], qx[i], qy[i],
                argb(deep, 0.9f * a), argb(deep, 0.9f * a), argb(light, 0.9f * a), argb(light, 0.9f * a));
            // The ink stroke straddles the band's inner edge, with 35% of its 2.6-pixel width over
            // the band and the rest inward.
            float ink = 2.6f;
            quad(g, pose, qx[i] - dx[i] * ink * 0.35f, qy[i] - dy[i] * ink * 0.35f,
                qx[j] - dx[j] * ink * 0.35f, qy[j] - dy[j] * ink * 0.35f,
                qx[j] + dx[j] * ink, qy[j] + dy[j] * ink, qx[i] + dx[i] * ink, qy[i] + dy[i] * ink,
                argb(0x23212A, a), argb(0x23212A, a), argb(0x23212A, a), argb(0x23212A, a));
        }
        // 3. cracks running from the band toward the screen centre
        if (e.crack > 0.02f) {
            for (int c = 0; c < 9; c++) {
                // Each of the nine cracks starts 0.06 crack later than the one before. For
                // example, at crack 0.3 the first starts at 0.42, and cracks 7 and 8 are skipped.
                float p = Mth.clamp(e.crack * 1.4f - c * 0.06f, 0f, 1f);
                if (p <= 0f) continue;
                // Crack roots sit evenly around the perimeter on the band's inner edge.
                int i0 = Math.floorMod(Math.round((c + 0.5f) / 9f * n), n);
                float x = qx[i0], y = qy[i0];
                float tx = w / 2 - x, ty = h / 2 - y;
                // Unit direction toward the screen centre. The floor of 1 avoids dividing by zero
                // if the root is at the centre.
                float tl = Math.max(1f, Mth.sqrt(tx * tx + ty * ty));
                tx /= tl;
                ty /= tl;
                // Cracks reach up to 34% of the shorter side in seven segments. The sideways
                // jitter is hashed per crack and segment, so the shape is stable across frames.
                float len = p * m * 0.34f, segs = 7;
                float seg = len / segs;
                for (int q = 0; q < segs; q++) {
                    float jx = (hash(c, q, 11) - 0.5f) * 1.3f;
                    float nx0 = x + (tx - ty * jx) * seg, ny0 = y + (ty + tx * jx) * seg;
                    float wq = 2.8f * (1f - q / segs) + 0.8f;
                    line(g, pose, x, y, nx0, ny0, wq, argb(0x23212A, a));
                    line(g, pose, x + 1.2f, y + 1.2f, nx0 + 1.2f, ny0 + 1.2f, 0.9f,
                        argb(GLINT, 0.8f * a));
                    // Roughly 60% of the cracks branch once, at the third segment.
                    if (q == 2 && hash(c, 7, 13) < 0.6f) {
                        float bx = nx0 + (tx + ty) * seg * 0.9f, by = ny0 + (ty - tx) * seg * 0.9f;
                        line(g, pose, nx0, ny0, bx, by, 1.4f, argb(0x23212A, a));
                    }
                    x = nx0;
                    y = ny0;
                }
            }
        }
    }

    /**
     * Rotates each x,y pair of `p` about (cx, cy) by `a` radians, then shifts it by (ox2, oy2),
     * returning a new array.
     */
    private static float[] rot(float[] p, float cx, float cy, float a, float ox2, float oy2) {
        float c = Mth.cos(a), s = Mth.sin(a);
        float[] o = new float[p.length];
        for (int i = 0; i < p.length; i += 2) {
            float x = p[i] - cx, y = p[i + 1] - cy;
            o[i] = cx + x * c - y * s + ox2;
            o[i + 1] = cy + x * s + y * c + oy2;
        }
        return o;
    }

    /**
     * A segment of the given pixel width drawn as one quad. The length floor keeps a zero-length
     * segment from dividing by zero.
     */
    private static void line(GuiGraphicsExtractor g, Matrix3x2f pose,
                             float x0, float y0, float x1, float y1, float width, int argb) {
        float tx = x1 - x0, ty = y1 - y0;
        float l = Math.max(0.001f, Mth.sqrt(tx * tx + ty * ty));
        float mx = -ty / l * width / 2, my = tx / l * width / 2;
        quad(g, pose, x0 - mx, y0 - my, x1 - mx, y1 - my, x1 + mx, y1 + my, x0 + mx, y0 + my,
            argb, argb, argb, argb);
    }

    // THE VEINS: dark fans in the four screen corners with branching red veins, strength
    // from the caster's strain or a recent bleed, pulsing with a heartbeat.
    private static void veins(GuiGraphicsExtractor g, Caster c, long t) {
        // Strain maps 0.3..0.9 onto 0..1 while the window is live, and a bleed fades from 1 to 0
        // over 3 s. The stronger of the two drives everything, so the HUD veins fade long before
        // the 45 s bleed state ends.
        float strainK = c.until > t ? Mth.clamp((c.strain - 0.3f) / 0.6f, 0f, 1f) : 0f;
        float bledK = c.bled >= 0 ? Mth.clamp(1f - (t - c.bled) / 1e9f / 3f, 0f, 1f) : 0f;
        float k = Math.max(strainK, bledK);
        if (k <= 0.01f) return;
        hudVeins = k;
        float w = g.guiWidth(), h = g.guiHeight(), m = Math.min(w, h);
        Matrix3x2f pose = new Matrix3x2f(g.pose());
        // Same spiky heartbeat shape as the grip, using the wrapped time so the float argument
        // stays small.
        float beat = (float) Math.pow(Math.max(0f, Mth.sin(8.16814f * (t % 100_000_000_000L) / 1e9f)), 6);
        int dark = 0x4A0408;
        // A fresh bleed adds extra darkness. For example, `k` = `bledK` = 1 at a beat trough gives
        // alpha 0.55.
        float va = 0.30f * k + 0.25f * bledK + 0.10f * beat * k;
        for (int corner = 0; corner < 4; corner++) {
            // Corners in the order top-left, top-right, bottom-left, bottom-right. The `sx` and
            // `sy` signs point into the screen.
            float cx = corner % 2 == 0 ? 0 : w, cy = corner < 2 ? 0 : h;
            float sx = corner % 2 == 0 ? 1 : -1, sy = corner < 2 ? 1 : -1;
            float r = m * (0.30f + 0.12f * k); // reach grows with strength
            // Six wedges span a quarter circle. Each wedge repeats the corner point to form a
            // triangle, dark at the corner and transparent at the rim.
            for (int q = 0; q < 6; q++) {
                float a0 = (q / 6f) * Mth.HALF_PI, a1 = ((q + 1) / 6f) * Mth.HALF_PI;
                quad(g, pose, cx, cy, cx + sx * Mth.cos(a0) * r, cy + sy * Mth.sin(a0) * r,
                    cx + sx * Mth.cos(a1) * r, cy + sy * Mth.sin(a1) * r, cx, cy,
                    argb(dark, va), 0, 0, argb(dark, va));
            }
            for (int v = 0; v < 4; v++) {
                // Four veins spread across the corner with a small hashed wobble. Their length
                // scales with `k`, so they grow as the strain or bleed strengthens.
                float ang = (0.12f + 0.42f * v / 3f + (hash(corner, v, 23) - 0.5f) * 0.15f) * Mth.PI;
                float dxv = sx * Mth.cos(ang * 0.5f + 0.2f), dyv = sy * Mth.sin(ang * 0.5f + 0.2f);
                float x = cx, y = cy, len = m * (0.14f + 0.12f * hash(corner, v, 21)) * k, segs = 7;
                float seg = len / segs;
                for (int q = 0; q < segs; q++) {
                    float j = (hash(corner * 7 + v, q, 22) - 0.5f) * 0.9f;
                    float nx0 = x + (dxv - dyv * j) * seg, ny0 = y + (dyv + dxv * j) * seg;
                    float wq = 3.4f * (1f - q / segs) + 0.8f;
                    // A wider, darker underlay is drawn first, and the red vein goes on top.
                    line(g, pose, x, y, nx0, ny0, wq + 1.6f, argb(0x1A0204, 0.75f * k));
                    line(g, pose, x, y, nx0, ny0, wq, argb(VEIN, 0.90f * k));
                    // Side branches sprout at segments 2 and 4, on opposite sides of the vein.
                    if (q == 2 || q == 4) {
                        float af = q == 2 ? 1 : -1, two = seg * 0.9f;
                        float bx = nx0 + (dxv + dyv * af) * two, by = ny0 + (dyv - dxv * af) * two;
                        line(g, pose, nx0, ny0, bx, by, 1.6f, argb(VEIN, 0.8f * k));
                    }
                    x = nx0;
                    y = ny0;
                }
            }
        }
    }

    /**
     * 1D value noise: hashed values at the integer lattice, smoothstep-blended between them,
     * giving 0..1.
     */
    private static float noise(float x) {
        int i = Mth.floor(x);
        float f = x - i;
        float a = hash(i, 13, 17), b = hash(i + 1, 13, 17);
        return Mth.lerp(smooth(f), a, b);
    }

    /**
     * Clamped smoothstep. For example, 0.25 gives 0.15625 and 0.5 gives 0.5; inputs outside 0..1
     * give 0 or 1.
     */
    static float smooth(float x) {
        x = Mth.clamp(x, 0f, 1f);
        return x * x * (3 - 2 * x);
    }

    /**
     * Integer mixing with Java's wrapping int arithmetic. The low 16 bits divided by 65535 give a
     * repeatable value in 0..1 for the same three inputs.
     */
    static float hash(int x, int y, int z) {
        int h = x * 374761393 + y * 668265263 + z * 2147483647;
        h = (h ^ (h >>> 13)) * 1274126177;
        return ((h ^ (h >>> 16)) & 0xFFFF) / 65535f;
    }

    // ---- submit: everything above renders through the Ink world pass --------------

    private static Vec3 cam = Vec3.ZERO;
    /**
     * Captured once per `submit`, so every item in a frame shares one time and partial tick.
     */
    private static long now;
    private static float pt;
    /**
     * The current plane: origin relative to the camera (`o`), the scaled u and v axes, and the
     * per-layer step toward the camera (`n`). `eye` and `shards` set these fields before any
     * `quadUV` call.
     */
    private static double ox, oy, oz, ux, uy, uz, vx, vy, vz, nx, ny, nz;
    /**
     * Alpha applied to every vertex, and the lid opening used by `top`, `bot` and `clampV`. Both
     * are set per eye or per shard pass.
     */
    private static float alphaNow = 1f, open;

    public static void submit(SubmitCustomGeometryEvent event) {
        ClientGuard.pose("GazeFx.submit", event.getPoseStack(), event, ev -> {
            // The per-frame counters reset here. `opened` and `focusLines` keep accumulating.
            shards = coatCubes = drawn = 0;
            Minecraft mc = Minecraft.getInstance();
            // Without a level, all state is dropped and nothing renders.
            if (mc.level == null) { LIVE.clear(); CASTERS.clear(); return; }
            now = System.nanoTime();
            pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
            for (var it = LIVE.values().iterator(); it.hasNext(); ) {
                Eyes e = it.next();
                float since = (now - e.update) / 1e9f;
                // Shattered pairs last 1 s, which covers the 0.95 s shards and 0.6 s coat blast.
                // Closing pairs last 0.40 s. Others last until 0.30 s after `life` with no update.
                boolean gone = e.shatter >= 0 ? (now - e.shatter) / 1e9f > 1f
                    : e.close >= 0 ? (now - e.close) / 1e9f > 0.40f
                    : since > e.life + 0.30f;
                if (gone) it.remove();
            }
            // A caster is removed once any bleed is older than 45 s and its strain window ended
            // more than 1 s ago. An `until` of -1 always meets the second test.
            CASTERS.values().removeIf(c -> (c.bled < 0 || (now - c.bled) / 1_000_000L > BLED_MS)
                && c.until < now - 1_000_000_000L);
            for (var ce : CASTERS.entrySet()) {
                Caster c = ce.getValue();
                // blood drips while straining hard and for a few seconds after a bleed
                boolean straining = c.until > now && c.strain > 0.5f;
                boolean after = c.bled >= 0 && now - c.bled < 4_000_000_000L;
                // The drip schedule advances only when a nearby living entity actually drips, so
                // an off-range caster retries every frame.
                if ((straining || after) && now >= c.nextDrip) {
                    var en0 = mc.level.getEntity(ce.getKey());
                    if (en0 instanceof LivingEntity le && Emit.near(le.position())) {
                        drip(le);
                        // higher strain drips faster
                        c.nextDrip = now + (long) ((straining ? 0.5f - 0.32f * Math.min(1f, c.strain) : 0.45f) * 1e9);
                    }
                }
                // wisps of the caster's colour from their eyes, hidden from their own first-person view
                if (c.until > now && now >= c.nextWisp) {
                    var en = mc.level.getEntity(ce.getKey());
                    if (en instanceof LivingEntity le && Emit.near(le.position())
                        && !(le == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson())) {
                        wisps(le, c);
                        // Wisps come every 0.16 s at no strain and every 0.08 s at strain 1 or
                        // above.
                        c.nextWisp = now + (long) ((0.16f - 0.08f * Math.min(1f, c.strain)) * 1e9);
                    }
                }
            }
            // Nothing is registered when both maps are empty after pruning.
            if (LIVE.isEmpty() && CASTERS.isEmpty()) return;
            cam = ev.getLevelRenderState().cameraRenderState.pos;
            // `cam` must be set before this registration, because every vertex is placed relative
            // to it.
            FxRender.afterTerrain(ev.getSubmitNodeCollector(), ev.getPoseStack(), VoxDraw.CUBES, GazeFx::render);
        });
    }

    /**
     * The eye centres in world space, the camera's right and up vectors, the eye width in blocks
     * and a chest point at 55% of the target height.
     */
    private record Frame(Vec3 left, Vec3 right, Vec3 screenRight, Vec3 up, float w, Vec3 chest) {}

    /**
     * Places the pair above the target's head and pushes it past the target, away from the camera
     * on the horizontal plane. The pair is shaken along the screen axes and split ±0.68 × width to
     * either side. It returns null when the camera is within 0.3 blocks horizontally (squared
     * length below 0.09).
     */
    private static Frame frame(Eyes e, Entity t, float ptk, long time) {
        Minecraft mc = Minecraft.getInstance();
        Camera c = mc.gameRenderer.mainCamera();
        Vec3 camPos = c.position();
        Vector3fc upv = c.upVector(), leftv = c.leftVector();
        Vec3 up = new Vec3(upv.x(), upv.y(), upv.z());
        Vec3 right = new Vec3(-leftv.x(), -leftv.y(), -leftv.z());
        Vec3 tp = t.getPosition(ptk);
        double h = t.getBbHeight();
        // horizontal direction from the camera to the target; too close gives no frame
        Vec3 away = tp.subtract(camPos);
        away = new Vec3(away.x, 0, away.z);
        if (away.lengthSqr() < 0.09) return null;
        away = away.normalize();
        // glare shrinks the eyes; a strained glare shrinks them further
        boolean glare = e.state == 3;
        boolean intimate = glare && e.strain > 0.5f;
        // For example, a 1.8-block target gives 1.1 + 1.08 = 2.18. A glare gives 1.853, and a
        // strained glare gives 1.09.
        float w = (float) Mth.clamp(1.1 + 0.6 * h, 1.4, 4.0)
            * (intimate ? 0.5f : glare ? 0.85f : 1f);
        // above the target's head, pushed past it away from the camera
        Vec3 centre = tp.add(0, h + 0.2 * w, 0).add(away.scale(1.2 + 0.25 * w));
        // shake grows with strain and crack
        float age = (time - e.born) / 1e9f;
        // For example, with a width of 2.18, strain 0.5 and no crack, the amplitude is 2.18 ×
        // 0.011 ≈ 0.024 blocks.
        float shake = w * (0.003f + 0.016f * e.strain + 0.03f * e.crack);
        centre = centre.add(right.scale(shake * Mth.sin(age * 53f)))
            .add(up.scale(shake * Mth.cos(age * 47f)));
        return new Frame(centre.add(right.scale(-0.68 * w)), centre.add(right.scale(0.68 * w)),
            right, up, w, tp.add(0, h * 0.55, 0));
    }

    /** Eye shape in plane coordinates: the corner line, the dome profile, and the top and bottom lids. */
    static float corner(float u) { return -0.03f + 0.07f * (u + 0.5f); }
    /**
     * Dome height, 0 at u = ±0.5 and 1 at u = 0. The 0.72 power widens the dome.
     */
    static float base(float u) {
        float t = Mth.clamp(u + 0.5f, 0f, 1f);
        return (float) Math.pow(Math.sin(Math.PI * t), 0.72);
    }
    /**
     * Both lids depend on the static `open`. For example, at u = 0 and `open` = 1, `corner` is
     * 0.005, `top` is 0.24 and `bot` is -0.145.
     */
    static float top(float u) { return corner(u) + open * 0.235f * base(u) * (1f - 0.3f * u); }
    static float bot(float u) { return corner(u) - open * 0.150f * (float) Math.pow(base(u), 1.15) * (1f + 0.25f * u); }
    // clamp v between the lids; outside the corners it collapses onto the corner line
    static float clampV(float u, float v) {
        // At or beyond the corners the lids meet, so v snaps to the corner line.
        if (u <= -0.5f || u >= 0.5f) return corner(Mth.clamp(u, -0.5f, 0.5f));
        return Mth.clamp(v, bot(u), top(u));
    }

    /**
     * For each pair near the camera, draws the coat, then either the shards or both eyes. When the
     * target is the first-person camera entity the coat and eyes are skipped, but shards still
     * draw.
     */
    private static void render(PoseStack.Pose pose, VertexConsumer buf) {
        Minecraft mc = Minecraft.getInstance();
        // in first person the player's own coat and eyes are skipped
        Entity camE = mc.getCameraEntity();
        boolean firstPerson = mc.options.getCameraType().isFirstPerson();
        for (Eyes e : LIVE.values()) {
            Entity t = mc.level.getEntity(e.target);
            if (t == null || !Emit.near(t.position())) continue;
            boolean inside = t == camE && firstPerson;
            if (!inside) coat(buf, pose, e, t);
            if (e.shatter >= 0) { shards(buf, pose, e); continue; }
            if (inside) continue;
            Frame f = frame(e, t, pt, now);
            if (f == null) continue;
            float age = (now - e.born) / 1e9f;
            float since = (now - e.update) / 1e9f;
            // glare opens faster
            boolean glare = e.state == 3;
            // A normal pair waits 0.08 s and opens over 0.22 s, while a glare waits 0.02 s and
            // opens over 0.07 s.
            float x = Mth.clamp((age - (glare ? 0.02f : 0.08f)) / (glare ? 0.07f : 0.22f), 0f, 1f);
            float open = 1f - (1f - x) * (1f - x) * (1f - x); // ease out
            // Cubic ease-out with a bump of up to 12% mid-way. For example, x = 0.5 gives 0.875 ×
            // 1.12 = 0.98.
            open *= 1f + 0.12f * Mth.sin(x * Mth.PI); // slight overshoot
            if (e.close >= 0) open *= 1f - smooth((now - e.close) / 1e9f / 0.25f);
            // A glare's lids start closing 0.18 s before `life` ends and are shut by `life` + 0.07
            // s.
            if (glare && since > e.life - 0.18f) open *= Mth.clamp((e.life + 0.07f - since) / 0.25f, 0f, 1f);
            float alpha = since > e.life + 0.05f ? Mth.clamp(1f - (since - e.life - 0.05f) / 0.25f, 0f, 1f) : 1f;
            // Faded or fully closed pairs are skipped so they draw no stray outline.
            if (alpha <= 0.1f || (open <= 0.003f && e.close >= 0)) continue;
            // flare when the eyes first open, fading quickly
            float flare = 1f + 0.70f * (float) Math.exp(-age * 5f);
            for (int side = -1; side <= 1; side += 2) eye(buf, pose, e, f, side, open, alpha, flare, age);
            // Counts pairs drawn, not individual eyes.
            drawn++;
        }
    }

    /**
     * One eye in plane coordinates u (right) and v (up), roughly [-0.5, 0.5], scaled by the
     * frame width. {@code layer} offsets each quad toward the camera so later layers draw over
     * earlier ones.
     */
    private static void eye(VertexConsumer buf, PoseStack.Pose pose, Eyes e, Frame f, int side, float op, float alpha, float flare, float age) {
        // Sets the shared plane for this eye, then draws it in layers: outline and aura 0–1,
        // sclera 2, veins 3, iris 4, rim 5, pupil 6, glints 7, cracks 8–9, lids 10. The u axis is
        // mirrored by `side`, so positive u points to the outer corner on both eyes.
        Vec3 o = side < 0 ? f.left : f.right;
        double d = o.distanceTo(cam);
        // The layer step grows with distance so the layers stay apart in depth. For example, at 10
        // blocks it is 0.012 per layer, with a floor of 0.004.
        double step = Math.max(0.004, 0.0012 * d);
        Vec3 toCam = cam.subtract(o).normalize();

        // plane: u = eye right (mirrored per side), v = up, n = toward the camera
        ox = o.x - cam.x; oy = o.y - cam.y; oz = o.z - cam.z;
        ux = f.screenRight.x * f.w * side; uy = f.screenRight.y * f.w * side; uz = f.screenRight.z * f.w * side;
        vx = f.up.x * f.w; vy = f.up.y * f.w; vz = f.up.z * f.w;
        nx = toCam.x * step; ny = toCam.y * step; nz = toCam.z * step;
        alphaNow = alpha;
        open = Math.max(0.002f, op);

        int ce = e.ce;
        int ceLight = CePalette.mix(ce, WHITE, 0.45f);
        int iris = e.iris;
        // Seeded by target, side and birth time, so vein layout is stable across frames but
        // differs between the two eyes and between pairs.
        SplittableRandom r = new SplittableRandom(e.target * 7919L + side * 31L + e.born);
        // 72 contour samples: 36 along the top lid and 36 back along the bottom.
        int n = 72;
        float[] cu = new float[n], cv = new float[n], nu = new float[n], nv = new float[n];
        contour(cu, cv);
        normals(cu, cv, nu, nv);

        // aura width around the contour: travelling waves, stronger on the upper side
        float[] db = new float[n];
        for (int i = 0; i < n; i++) {
            float sArc = (float) i / n;
            float wave = Mth.sin(sArc * Mth.TWO_PI * 7 - age * 2.2f) * 0.65f
                + Mth.sin(sArc * Mth.TWO_PI * 11 + age * 1.5f + side) * 0.35f;
            // Cubing the positive half of the wave gives sharp tongues. They reach full height
            // only where the normal points up.
            float fl = (float) Math.pow(Math.max(0f, wave), 3) * (0.35f + 0.65f * Math.max(0f, nv[i]));
            // At rest the aura is 0.055 wide, and a full tongue adds 0.13, all scaled by the
            // flare.
            db[i] = (0.055f + 0.13f * fl) * flare;
        }

        float ink = 0.030f;

        // aura: dark outline, colour band, light inner band
        int ceDark = CePalette.mix(ce, 0x23212A, 0.45f);
        // Each contour segment gets three quads: a dark outline slightly wider than the aura, the
        // coat-coloured band fading to a darker shade, and a light inner band 45% as wide.
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            quadUV(buf, pose, cu[i], cv[i], cu[j], cv[j],
                    cu[j] + nu[j] * (db[j] + ink), cv[j] + nv[j] * (db[j] + ink),
                    cu[i] + nu[i] * (db[i] + ink), cv[i] + nv[i] * (db[i] + ink),
                    0, 0x23212A, 0x23212A, 0x23212A, 0x23212A);
            quadUV(buf, pose, cu[i], cv[i], cu[j], cv[j],
                cu[j] + nu[j] * db[j], cv[j] + nv[j] * db[j],
                cu[i] + nu[i] * db[i], cv[i] + nv[i] * db[i],
                1, ce, ce, ceDark, ceDark);
            float bi = db[i] * 0.45f, bj = db[j] * 0.45f;
            quadUV(buf, pose, cu[i], cv[i], cu[j], cv[j],
                    cu[j] + nu[j] * bj, cv[j] + nv[j] * bj, cu[i] + nu[i] * bi, cv[i] + nv[i] * bi,
                    1, ceLight, ceLight, ce, ce);
        }

        // sclera: strain and crack tint it pink; a shaded band under the upper lid
        float pink = Mth.clamp(0.6f * e.strain + 0.2f * e.crack, 0f, 0.70f);
        int white = CePalette.mix(SCLERA, PINK, pink);
        int low = CePalette.mix(SCLERA_LOW, PINK, pink);
        int shade = CePalette.mix(SCLERA_SHADE, PINK, pink * 0.6f);
        int cols = 22;
        // 22 columns, each split between a shaded strip under the upper lid and the rest of the
        // sclera.
        for (int i = 0; i < cols; i++) {
            float u0 = -0.5f + (float) i / cols, u1 = -0.5f + (float) (i + 1) / cols;
            float t0 = top(u0), t1 = top(u1);
            float b0 = bot(u0), b1 = bot(u1);
            float dm = 0.075f * open;
            // The shaded strip is 0.075 × `open` deep but never extends below the lower lid.
            float m0 = Math.max(b0, t0 - dm), m1 = Math.max(b1, t1 - dm);
            quadUV(buf, pose, u0, t0, u1, t1, u1, m1, u0, m0,
                2, shade, shade, white, white);                       // shaded band under the upper lid
            quadUV(buf, pose, u0, m0, u1, m1, u1, b1, u0, b0,
                2, white, white, low, low);                           // the rest of the sclera
        }

        // veins in the sclera as strain rises
        float vk = Mth.clamp((e.strain - 0.3f) / 0.6f + 0.3f * e.crack, 0f, 1f);
        if (vk > 0f) for (int k = 0; k < 8; k++) {
            // Veins 0–3 start at the outer corner, 4–6 at the inner corner and 7 just above the
            // lower lid.
            boolean outer = k < 4, lower = k >= 7;
            float su = lower ? (float) (r.nextDouble() * 0.4 - 0.1)
                : outer ? 0.46f - (float) r.nextDouble() * 0.08f : -0.46f + (float) r.nextDouble() * 0.08f;
            float sv = lower ? bot(su) + 0.01f : corner(su) + (float) (r.nextDouble() - 0.5) * 0.12f;
            float tu = (float) (r.nextDouble() - 0.5) * 0.15f, tv = (float) (r.nextDouble() - 0.5) * 0.10f;
            float[] pu = new float[4], pv = new float[4];
            for (int q = 0; q < 4; q++) {
                // veins grow longer with vk
                float a = (q / 3f) * (0.35f + 0.65f * vk);
                pu[q] = Mth.lerp(a, su, tu) + (q > 0 && q < 3 ? (float) (r.nextDouble() - 0.5) * 0.06f : 0);
                pv[q] = Mth.lerp(a, sv, tv) + (q > 0 && q < 3 ? (float) (r.nextDouble() - 0.5) * 0.06f : 0);
            }
            ribbon(buf, pose, pu, pv, 4, 0.011f, 0.003f, 3, VEIN, true);
        }

        // the iris looks toward the target's chest, with small saccades
        Vec3 look = f.chest.subtract(side < 0 ? f.left : f.right);
        // The direction to the chest is projected onto the screen axes. The 0.001 floor avoids
        // dividing by zero when the chest is straight behind the eye.
        double lx = look.dot(f.screenRight), ly = look.dot(f.up), ll = Math.max(0.001, Math.hypot(lx, ly));
        // The saccade index changes about every 0.71 s, re-rolling the small hashed offset.
        float sac = Mth.floor(age * 1.4f);
        // Multiplying by `side` converts screen-right into this eye's mirrored u axis.
        float iu = (float) (side * lx / ll * 0.075) + (hash((int) sac, e.target, side) - 0.5f) * 0.02f;
        float iv = 0.045f + (float) (ly / ll * 0.05) + (hash((int) sac, side, e.target) - 0.5f) * 0.015f;
        // iris and pupil; the pupil contracts after opening and with strain
        float ri = 0.175f;
        // The pupil shrinks from 0.085 to 0.050 over 0.3 s, then by up to 25% with strain. For
        // example, strain 1 gives 0.0375.
        float rp = Mth.lerp(Mth.clamp(age / 0.3f, 0f, 1f), 0.085f, 0.050f) * (1f - 0.25f * e.strain);
        int irisD = CePalette.mix(iris, 0x1A0E06, 0.55f);
        int irisL = CePalette.mix(iris, 0xF2D6A8, 0.35f);
        // An inner radius of 0 makes a filled disc, clipped to the lids.
        disc(buf, pose, iu, iv, 0f, ri, 4, irisD, irisL, true);
        ring(buf, pose, iu, iv, ri * 0.86f, ri, 5, RIM);
        // Twelve streaks run from just outside the pupil to 82% of the iris radius.
        for (int k = 0; k < 12; k++) { // radial streaks over the iris
            float a = k * Mth.TWO_PI / 12 + 0.13f;
            float[] pu = {iu + Mth.cos(a) * rp * 1.25f, iu + Mth.cos(a) * ri * 0.82f};
            float[] pv = {iv + Mth.sin(a) * rp * 1.25f, iv + Mth.sin(a) * ri * 0.82f};
            ribbon(buf, pose, pu, pv, 2, 0.012f, 0.004f, 5, irisD, true);
        }
        disc(buf, pose, iu, iv, 0f, rp, 6, PUPIL, PUPIL, true);

        // the glints
        disc(buf, pose, iu - 0.062f * side, iv + 0.060f, 0f, 0.034f, 7, WHITE, WHITE, true);
        // The small glint sits opposite the large one, mirrored per side like the iris.
        disc(buf, pose, iu + 0.050f * side, iv - 0.055f, 0f, 0.014f, 7, WHITE, WHITE, true);

        // cracks from the aura edge inward, longer and more numerous as the crack grows
        if (e.crack > 0.02f) {
            // Seeded by target and side only, so crack paths stay fixed while the crack grows.
            SplittableRandom cr = new SplittableRandom(e.target * 104729L + side * 7L);
            for (int k = 0; k < 6; k++) {
                float p = Mth.clamp(e.crack * 1.5f - k * 0.08f, 0f, 1f);
                // Six crack roots sit roughly evenly around the contour, nudged by up to 3
                // samples, and start just outside it.
                int i0 = Math.floorMod((int) (k * n / 6f + cr.nextInt(4)), n);
                float[] pu = new float[6], pv = new float[6];
                pu[0] = cu[i0] + nu[i0] * 0.06f; pv[0] = cv[i0] + nv[i0] * 0.06f;
                for (int q = 1; q < 6; q++) {
                    // Each step heads toward the point (0.030, 0) near the eye centre, with random
                    // sideways jitter.
                    float tu = 0.030f - pu[q-1], tv = 0 - pv[q-1];
                    float tl = Math.max(0.001f, Mth.sqrt(tu*tu + tv*tv));
                    pu[q] = pu[q-1] + tu/tl*0.085f - tv/tl*(float) (cr.nextDouble() - 0.5) * 0.09f;
                    pv[q] = pv[q-1] + tv/tl*0.085f + tu/tl*(float) (cr.nextDouble() - 0.5) * 0.09f;
                }
                // The point count grows with `p`. For example, `p` = 0.4 gives 3 points. The
                // random draws above happen for every crack, so earlier cracks do not shift later
                // ones.
                int m = 1 + Math.round(p * 5);
                if (p <= 0) continue;
                ribbon(buf, pose, pu, pv, m, 0.018f, 0.005f, 8, 0x23212A, false);
                // a thin glint line along the crack
                float[] gu = new float[m], gv = new float[m];
                for (int q = 0; q < m; q++) { gu[q] = pu[q] + 0.008f; gv[q] = pv[q] + 0.008f; }
                ribbon(buf, pose, gu, gv, m, 0.006f, 0.002f, 9, GLINT, false);
            }
        }

        // upper lid: a tapered stroke along the top, flicked up past the outer corner
        int ln = 20;
        // 21 samples run from -0.52 to 0.50. Sample 20 is then moved and one more point is added
        // past the outer corner, so the stroke flicks upward and tapers to zero width.
        float[] pu = new float[ln + 2], pv = new float[ln + 2], pw = new float[ln + 2];
        for (int i = 0; i <= ln; i++) {
            float u = -0.52f + 1.02f * i / ln;
            pu[i] = u;
            pv[i] = top(Mth.clamp(u, -0.5f, 0.5f));
            // `base` clamps its input, so the ends past ±0.5 keep the minimum width of 0.022.
            pw[i] = 0.022f + 0.065f * (float) Math.pow(base(u), 0.60) * (1f - 0.25f * u);
        }
        pu[ln + 1] = 0.630f;
        pv[ln + 1] = corner(0.5f) + 0.020f + 0.075f * open; pw[ln + 1] = 0f;
        pu[ln] = 0.555f;
        pv[ln] = corner(0.5f) + 0.012f + 0.030f * open;
        pw[ln] = 0.030f;
        // The path runs left to right, so its normal points up. The stroke lies 65% above the lid
        // line and 35% below it.
        lidRibbon(buf, pose, pu, pv, pw, ln + 2, -0.35f, 0.65f, 10);
        // three upper lashes: position, angle, length
        float[][] lash = {{0.30f, 58f, 0.090f}, {0.40f, 40f, 0.120f}, {0.47f, 22f, 0.140f}};
        // Upper lashes are already 40% long when closed and grow with the opening.
        for (float[] l : lash) spike(buf, pose, l[0], top(l[0]), true, l[1], l[2] * (0.4f + 0.6f * Math.min(1f, open)), 0.026f, 10);
        // lower lid
        int ln2 = 16;
        float[] qu = new float[ln2 + 1], qv = new float[ln2 + 1], qw = new float[ln2 + 1];
        // The lower lid starts at u = -0.38, and its width ramps up from zero over the first 0.12
        // in u.
        for (int i = 0; i <= ln2; i++) {
            float u = -0.38f + 0.88f * i / ln2;
            qu[i] = u;
            qv[i] = bot(u);
            qw[i] = (0.008f + 0.016f * base(u)) * Mth.clamp((u + 0.38f) / 0.12f, 0f, 1f);
        }
        // The lower stroke lies mostly below its path, 70% against the upward normal.
        lidRibbon(buf, pose, qu, qv, qw, ln2 + 1, -0.70f, 0.30f, 10);
        // three lower lashes
        float[][] lowLash = {{0.22f, -75f, 0.035f}, {0.34f, -60f, 0.042f}, {0.44f, -45f, 0.045f}};
        // Lower lashes vanish entirely when the eye is closed.
        for (float[] l : lowLash) spike(buf, pose, l[0], bot(l[0]), false, l[1], l[2] * Math.min(1f, open), 0.014f, 10);

        // crease line above the upper lid once the eye is open enough
        if (open > 0.35f) {
            // The crease fades in as `open` goes from 0.35 to 0.75, and each stroke tapers to zero
            // at its ends.
            int cn = 12;
            float[] su = new float[cn + 1], sv = new float[cn + 1], sw = new float[cn + 1];
            for (int i = 0; i <= cn; i++) {
                float u = -0.28f + 0.68f * i / cn;
                float arc = Mth.sin(Mth.PI * i / cn); // 0 at the ends, 1 in the middle
                su[i] = u;
                sv[i] = top(u) + 0.035f + 0.040f * open;
                sw[i] = 0.011f * arc * Mth.clamp((open - 0.35f) / 0.4f, 0f, 1f);
            }
            lidRibbon(buf, pose, su, sv, sw, cn + 1, -0.5f, 0.5f, 10);
        }
    }

    /** Contour points around the eye: the top lid left to right, then the bottom lid back. */
    private static void contour(float[] cu, float[] cv) {
        // The top samples include both corners, with a step of 1/35 for 72 points. The bottom
        // samples run strictly between the corners, at u = 0.5 - (i+1)/37, so no corner point
        // repeats.
        int n = cu.length, half = n / 2;
        for (int i = 0; i < half; i++) {
            float u = -0.5f + (float) i / (half - 1);
            cu[i] = u;
            cv[i] = top(u);
        }
        for (int i = 0; i < n - half; i++) {
            float u = 0.5f - (float) (i + 1) / (n - half + 1);
            cu[half + i] = u;
            cv[half + i] = bot(u);
        }
    }

    /**
     * Central differences with wrap-around. Given the contour order, each normal points outward:
     * up along the top lid and down along the bottom.
     */
    private static void normals(float[] cu, float[] cv, float[] nu, float[] nv) {
        int n = cu.length;
        for (int i = 0; i < n; i++) {
            int a = (i - 1 + n) % n, b = (i + 1) % n;
            float tu = cu[b] - cu[a], tv = cv[b] - cv[a];
            float l = Math.max(1e-5f, Mth.sqrt(tu * tu + tv * tv));
            nu[i] = -tv / l; // tangent rotated 90 degrees
            nv[i] = tu / l;
        }
    }

    /** Filled annulus a..b around the centre, coloured by a vertical gradient, optionally clipped to the lids. */
    private static void disc(VertexConsumer buf, PoseStack.Pose pose,
                             float cu, float cv, float a, float b, int layer, int rim, int centre, boolean clip) {
        // Three rings of 24 segments each. When clipping, every corner is squeezed between the
        // lids, and the colour is taken from each corner's final vertical offset.
        int sides = 24, rings = 3;
        for (int r = 0; r < rings; r++) {
            float r0 = Mth.lerp(r / (float) rings, a, b), r1 = Mth.lerp((r + 1) / (float) rings, a, b);
            for (int k = 0; k < sides; k++) {
                float t0 = k * Mth.TWO_PI / sides, t1 = (k + 1) * Mth.TWO_PI / sides;
                float mu0 = cu + Mth.cos(t0) * r0, mv0 = cv + Mth.sin(t0) * r0;
                float mu1 = cu + Mth.cos(t0) * r1, mv1 = cv + Mth.sin(t0) * r1;
                float mu2 = cu + Mth.cos(t1) * r1, mv2 = cv + Mth.sin(t1) * r1;
                float mu3 = cu + Mth.cos(t1) * r0, mv3 = cv + Mth.sin(t1) * r0;
                if (clip) {
                    mv0 = clampV(mu0, mv0); mv1 = clampV(mu1, mv1);
                    mv2 = clampV(mu2, mv2); mv3 = clampV(mu3, mv3);
                }
                quadUV(buf, pose, mu0, mv0, mu1, mv1, mu2, mv2, mu3, mv3, layer,
                    grad(mv0 - cv, b, rim, centre), grad(mv1 - cv, b, rim, centre),
                    grad(mv2 - cv, b, rim, centre), grad(mv3 - cv, b, rim, centre));
            }
        }
    }

    /** Vertical gradient from the top colour to the bottom one; the anime style quantizes it into three bands. */
    private static int grad(float dv, float spread, int rim, int centre) {
        // Offset +spread gives the `rim` colour and -spread gives the `centre` colour. For
        // example, dv = 0 gives an even mix.
        if (rim == centre) return rim;
        float k = Mth.clamp(0.5f - dv / (2f * spread), 0f, 1f);
        if (AnimeTechFx.on()) {
            k = k < 0.40f ? 0f : (k < 0.72f ? 0.5f : 1f);
        }
        return CePalette.mix(rim, centre, k);
    }

    /** Solid annulus r0..r1 around the centre, clipped to the lids. */
    private static void ring(VertexConsumer buf, PoseStack.Pose pose,
                             float cu, float cv, float r0, float r1, int layer, int rgb) {
        // 28 segments. Corners are always squeezed between the lids, so the ring never spills onto
        // the skin.
        int sides = 28;
        for (int k = 0; k < sides; k++) {
            float t0 = k * Mth.TWO_PI / sides, t1 = (k + 1) * Mth.TWO_PI / sides;
            float mu0 = cu + Mth.cos(t0) * r0, mv0 = cv + Mth.sin(t0) * r0;
            float mu1 = cu + Mth.cos(t0) * r1, mv1 = cv + Mth.sin(t0) * r1;
            float mu2 = cu + Mth.cos(t1) * r1, mv2 = cv + Mth.sin(t1) * r1;
            float mu3 = cu + Mth.cos(t1) * r0, mv3 = cv + Mth.sin(t1) * r0;
            quadUV(buf, pose, mu0, clampV(mu0, mv0), mu1, clampV(mu1, mv1), mu2, clampV(mu2, mv2), mu3, clampV(mu3, mv3),
                layer, rgb, rgb, rgb, rgb);
        }
    }

    /** Quad strip along a polyline, its width interpolated from w0 to w1. */
    private static void ribbon(VertexConsumer buf, PoseStack.Pose pose, float[] pu, float[] pv,
                               int n, float w0, float w1, int layer, int rgb, boolean clip) {
        // Each point's width is halved on each side of the segment's normal, interpolated from
        // `w0` at the first point to `w1` at the last. A path with fewer than two points draws
        // nothing.
        if (n < 2) return;
        for (int i = 0; i < n - 1; i++) {
            float tu = pu[i + 1] - pu[i], tv = pv[i + 1] - pv[i];
            float l = Math.max(1e-5f, Mth.sqrt(tu * tu + tv * tv));
            float mu = -tv / l, mv = tu / l;
            float wa = Mth.lerp(i / (float) (n - 1), w0, w1) * 0.5f;
            float wb = Mth.lerp((i + 1) / (float) (n - 1), w0, w1) * 0.5f;
            float a0u = pu[i] - mu * wa, a0v = pv[i] - mv * wa, a1u = pu[i] + mu * wa, a1v = pv[i] + mv * wa;
            float b0u = pu[i + 1] - mu * wb, b0v = pv[i + 1] - mv * wb, b1u = pu[i + 1] + mu * wb, b1v = pv[i + 1] + mv * wb;
            if (clip) { a0v = clampV(a0u, a0v); a1v = clampV(a1u, a1v); b0v = clampV(b0u, b0v); b1v = clampV(b1u, b1v); }
            quadUV(buf, pose, a0u, a0v, b0u, b0v, b1u, b1v, a1u, a1v, layer, rgb, rgb, rgb, rgb);
        }
    }

    /** Dark lid stroke along a path with per-point width, spanning vLo..vHi times the width across the normal. */
    private static void lidRibbon(VertexConsumer buf, PoseStack.Pose pose, float[] pu, float[] pv, float[] pw,
                                  int n, float vLo, float vHi, int layer) {
        // Each quad spans from `vLo` to `vHi` times the local width along the path normal, so
        // unequal limits push the stroke to one side.
        for (int i = 0; i < n - 1; i++) {
            float[] na = norm(pu, pv, n, i), nb = norm(pu, pv, n, i + 1);
            quadUV(buf, pose,
                pu[i] + na[0] * pw[i] * vLo, pv[i] + na[1] * pw[i] * vLo,
                pu[i+1] + nb[0] * pw[i+1] * vLo, pv[i+1] + nb[1] * pw[i+1] * vLo,
                pu[i+1] + nb[0] * pw[i+1] * vHi, pv[i+1] + nb[1] * pw[i+1] * vHi,
                pu[i] + na[0] * pw[i] * vHi, pv[i] + na[1] * pw[i] * vHi, layer,
                0x23212A, 0x23212A, 0x23212A, 0x23212A);
        }
    }

    /** Normal of the path at sample i. */
    private static float[] norm(float[] pu, float[] pv, int n, int i) {
        // One-sided differences at the ends and central differences elsewhere, rotated 90° so the
        // normal points left of the path's direction.
        int a = Math.max(0, i - 1), b = Math.min(n - 1, i + 1);
        float tu = pu[b] - pu[a], tv = pv[b] - pv[a];
        float l = Math.max(1e-5f, Mth.sqrt(tu * tu + tv * tv));
        return new float[] {-tv / l, tu / l};
    }

    /** One lash: a triangle based on the lid edge, pointing at deg degrees from the lid tangent. */
    private static void spike(VertexConsumer buf, PoseStack.Pose pose, float u, float v,
        boolean upper, float deg, float len, float halfW, int layer) {
        // tangent from a finite difference of the lid curve
        float du = 0.01f, tu = 1f, tv = ((upper ? top(u + du) - top(u - du) : bot(u + du) - bot(u - du)) / (2f * du));
        // The lid tangent is normalised. (`mu`, `mv`) is its upward normal, and the lash direction
        // rotates the tangent by `deg` toward it.
        float l = Mth.sqrt(tu * tu + tv * tv); tu /= l; tv /= l;
        float mu = -tv, mv = tu;
        float a = deg * Mth.DEG_TO_RAD;
        float du2 = tu * Mth.cos(a) + mu * Mth.sin(Math.abs(a)) * Math.signum(a);
        float dv2 = tv * Mth.cos(a) + mv * Mth.sin(Math.abs(a)) * Math.signum(a);
        float hu = tu * halfW * 0.5f, hv = tv * halfW * 0.5f;
        // The last two corners coincide, so the quad becomes a triangle with its base on the lid
        // and its tip at the lash end.
        quadUV(buf, pose, u - hu, v - hv, u + hu, v + hv, u + du2 * len, v + dv2 * len,
            u + du2 * len, v + dv2 * len, layer, 0x23212A, 0x23212A, 0x23212A, 0x23212A);
    }

    /** A quad in plane coordinates; every corner shares the same layer offset. */
    private static void quadUV(VertexConsumer buf, PoseStack.Pose pose, float u0, float v0,
        float u1, float v1, float u2, float v2, float u3, float v3, int layer,
        int c0, int c1, int c2, int c3) {
        vert(buf, pose, u0, v0, layer, c0);
        vert(buf, pose, u1, v1, layer, c1);
        vert(buf, pose, u2, v2, layer, c2);
        vert(buf, pose, u3, v3, layer, c3);
    }

    private static void vert(VertexConsumer buf, PoseStack.Pose pose, float u, float v, int layer, int rgb) {
        // Maps plane coordinates through the shared basis into camera-relative world space. Each
        // layer moves one step toward the camera.
        float x = (float) (ox + ux * u + vx * v + nx * layer);
        float y = (float) (oy + uy * u + vy * v + ny * layer);
        float z = (float) (oz + uz * u + vz * v + nz * layer);
        // Every vertex samples the same texture point, so colour comes from the vertex colour
        // alone.
        buf.addVertex(pose, x, y, z).setUv(0.5f, 0.5f)
            .setColor((rgb >> 16 & 0xFF) / 255f, (rgb >> 8 & 0xFF) / 255f, (rgb & 0xFF) / 255f,
                Mth.clamp(alphaNow, 0f, 1f)).setLight(FULL);
    }

    /** Both eyes broken: each eye splits into spoke wedges that fly apart, spin, fall and fade within 0.95 s. */
    private static void shards(VertexConsumer buf, PoseStack.Pose pose, Eyes e) {
        // Nothing draws when break-free found no frame, or after 0.95 s.
        if (e.shardFrom == null) return;
        float s = (now - e.shatter) / 1e9f;
        if (s > 0.95f) return;
        open = 1f; // shards are cut from the fully open shape
        // Shards stay opaque for 0.65 s, then fade over 0.30 s.
        alphaNow = s < 0.65f ? 1f : 1f - (s - 0.65f) / 0.30f;
        // A coarser 22-point contour: 11 top and 11 bottom samples.
        int n = 22;
        float[] cu = new float[n], cv = new float[n], nu = new float[n], nv = new float[n];
        contour(cu, cv);
        normals(cu, cv, nu, nv);
        int irisD = CePalette.mix(e.iris, 0x1A0E06, 0.45f);
        for (int side = 0; side < 2; side++) {
            Vec3 o = e.shardFrom[side];
            double d = o.distanceTo(cam);
            Vec3 toCam = cam.subtract(o).normalize();
            double step = Math.max(0.004, 0.0012 * d);
            // Side 0 is the left eye, with the same u mirroring as `eye` uses.
            int sgn = side == 0 ? -1 : 1;
            ox = o.x - cam.x; oy = o.y - cam.y; oz = o.z - cam.z;
            ux = e.shardRight.x * e.shardW * sgn; uy = e.shardRight.y * e.shardW * sgn; uz = e.shardRight.z * e.shardW * sgn;
            vx = e.shardUp.x * e.shardW; vy = e.shardUp.y * e.shardW; vz = e.shardUp.z * e.shardW;
            nx = toCam.x * step; ny = toCam.y * step; nz = toCam.z * step;
            // Seeded only by target and side, with the same number of draws each frame. Radii,
            // speeds and spins therefore stay identical from frame to frame.
            SplittableRandom r = new SplittableRandom(e.target * 6151L + side);
            float c0u = 0.020f, c0v = 0.0f; // the point the wedges fan out from
            int spokes = 11;
            int[] at = new int[spokes + 1]; float[] m = new float[spokes + 1];
            for (int k = 0; k <= spokes; k++) {
                // The extra spoke closes the loop. For example, with 22 samples and 11 spokes,
                // spoke k starts at sample 2k and the last wraps to 22, which is 0 modulo n.
                at[k] = k == spokes ? at[0] + n : Math.round(k * n / (float) spokes);
                // The last spoke reuses the first radius, so the final wedge meets the first.
                m[k] = k == spokes ? m[0] : 0.38f + (float) r.nextDouble() * 0.17f; // ragged split radius
            }
            for (int k = 0; k < spokes; k++) {
                int ia = at[k] % n, ib = at[k + 1] % n;
                float au = cu[ia], av = cv[ia], bu = cu[ib], bv = cv[ib];
                // The inner split points lie a ragged 38–55% of the way from the fan point to the
                // contour.
                float mau = c0u + (au - c0u) * m[k], mav = c0v + (av - c0v) * m[k];
                float mbu = c0u + (bu - c0u) * m[k + 1], mbv = c0v + (bv - c0v) * m[k + 1];
                // inner iris piece, outer sclera piece, then a piece of the aura band
                shard(buf, pose, r, new float[] {c0u, c0v, mau, mav, mbu, mbv, mbu, mbv},
                    k % 3 == 0 ? irisD : e.iris, s, 2);
                shard(buf, pose, r, new float[] {mau, mav, au, av, bu, bv, mbu, mbv},
                    SCLERA, s, 4);
                float bw = 0.090f;
                shard(buf, pose, r, new float[] {au, av, au + nu[ia] * bw, av + nv[ia] * bw,
                    bu + nu[ib] * bw, bv + nv[ib] * bw, bu, bv}, e.ce, s, 6);
            }
        }
    }

    /** One shard: moved outward from the fan point, spun, shrunk and dropped, drawn over an enlarged dark outline. */
    private static void shard(VertexConsumer buf, PoseStack.Pose pose, SplittableRandom r,
                              float[] q, int rgb, float s, int layer) {
        // Moves the shard from its centroid, away from the fan point. It flies at 0.8–1.7 plane
        // widths per second with some sideways scatter, and rises then falls, peaking near 0.1 s.
        // It spins by up to ±7 rad/s and shrinks to 55% scale by 0.9 s.
        float gu = (q[0] + q[2] + q[4] + q[6]) / 4, gv = (q[1] + q[3] + q[5] + q[7]) / 4;
        float du = gu - 0.020f, dv = gv;
        // The floor of 0.05 keeps shards centred on the fan point from getting a huge unit
        // direction.
        float dl = Math.max(0.05f, Mth.sqrt(du * du + dv * dv));
        float sp = 0.80f + (float) r.nextDouble() * 0.90f;
        float spin = (float) (r.nextDouble() - 0.5) * 14f;
        float mu = gu + du / dl * sp * s + (float) (r.nextDouble() - 0.5) * 0.30f * s;
        float mv = gv + dv / dl * sp * s + 0.35f * s - 1.7f * s * s; // rises, then falls
        float sc = 1f - 0.5f * s * s / 0.9f;
        float ca = Mth.cos(spin * s), sa = Mth.sin(spin * s);
        // outline = the shard enlarged 22% about its centroid
        float[] out = new float[8], inked = new float[8];
        for (int i = 0; i < 4; i++) {
            float pu = (q[2 * i] - gu) * sc, pv = (q[2 * i + 1] - gv) * sc;
            out[2 * i] = mu + pu * ca - pv * sa;
            out[2 * i + 1] = mv + pu * sa + pv * ca;
            inked[2 * i] = mu + (pu * ca - pv * sa) * 1.22f;
            inked[2 * i + 1] = mv + (pu * sa + pv * ca) * 1.22f;
        }
        quadUV(buf, pose, inked[0], inked[1], inked[2], inked[3], inked[4], inked[5], inked[6], inked[7],
            layer, 0x23212A, 0x23212A, 0x23212A, 0x23212A);
        quadUV(buf, pose, out[0], out[1], out[2], out[3], out[4], out[5], out[6], out[7],
            layer + 1, rgb, rgb, rgb, rgb);
        shards++;
    }

    // ---- COAT: cubes orbiting and chipping off the held entity ---------------------

    /**
     * Three orbiting rings of cubes around the held entity plus surface cubes that chip
     * off and fall, more of them as the crack grows; they snap in on opening, jitter with
     * the crack, and blast outward when the target breaks free.
     */
    private static void coat(VertexConsumer buf, PoseStack.Pose pose, Eyes e, Entity t) {
        // `closeK` fades over 0.30 s after closing, or at the end of a glare. The blast runs 0..1
        // over the 0.6 s after break-free. The first 48 cubes form three rings, and extra surface
        // cubes are added as the crack grows.
        float age = (now - e.born) / 1e9f;
        float closeK = e.close >= 0 ? 1f - smooth((now - e.close) / 1e9f / 0.30f) : 1f;
        float since = (now - e.update) / 1e9f;
        if (e.state == 3 && since > e.life - 0.1f)
            closeK = Math.min(closeK, Mth.clamp((e.life + 0.2f - since) / 0.3f, 0f, 1f));
        float blast = e.shatter >= 0 ? ((now - e.shatter) / 1e9f) / 0.60f : -1f;
        if (closeK <= 0.02f || blast >= 1f) return;
        Vec3 tp = t.getPosition(pt);
        double h = t.getBbHeight(), w = t.getBbWidth();
        // the body as an ellipse: humanoids are flatter front to back
        boolean humanoid = h > w * 2.2 && h < 3.2;
        double rx = Math.max(0.2, w * 0.5) + 0.04;                 // half-width across the body
        double rz = humanoid ? rx * 0.62 : rx;                     // half-depth
        float yaw = (t instanceof LivingEntity le
            ? Mth.rotLerp(pt, le.yBodyRotO, le.yBodyRot) : t.getYRot()) * Mth.DEG_TO_RAD;
        float cy = Mth.cos(yaw), sy = Mth.sin(yaw);
        float scale = (float) Mth.clamp(h / 1.8, 0.7, 2.0);
        // For example, a player gives 40 extra cubes (clamped to 24..90). At crack 0.5 that adds
        // round(40 × 0.7) = 28, for 76 cubes in all.
        int extra = (int) Mth.clamp(Math.round(40 * (h / 1.8) * Math.sqrt(Math.max(1.0, w / 0.6))), 24, 90);
        int n = 48 + Math.round(extra * Math.min(1f, e.crack * 1.4f));
        float pulse = (float) Math.pow(Math.max(0f, Mth.sin(7.225663f * age)), 6);
        // Jitter hashes use this slot index, so jittered positions hold still between re-rolls.
        int jt = (int) (now / 42_000_000L); // jitter re-rolls every 42 ms
        int ce = e.ce;
        int light = CePalette.mix(ce, WHITE, 0.30f);
        for (int i = 0; i < n; i++) {
            // Hashed per cube index and target, so each cube keeps its angle, height and timing
            // across frames.
            float r1 = hash(i, e.target, 1), r2 = hash(i, e.target, 2), r3 = hash(i, e.target, 3);
            float r4 = hash(i, e.target, 4), r5 = hash(i, e.target, 5);
            float th, yf;
            boolean band = i < 48;
            if (band) { // three rings of 16; the middle one turns the other way
                int b = i / 16;
                // The rings sit at 74%, 50% and 26% of the height, each turning at 0.25 rad/s.
                th = Mth.TWO_PI * (i % 16) / 16f + b * 0.3f + age * 0.25f * (b == 1 ? -1 : 1);
                yf = (b == 0 ? 0.74f : b == 1 ? 0.50f : 0.26f) + 0.012f * Mth.sin(age * 2.1f + i);
            } else {               // surface cubes at random angle and height
                th = r1 * Mth.TWO_PI + (r3 - 0.5f) * 0.5f * age;
                yf = 0.04f + 0.92f * r2 + 0.012f * Mth.sin(age * 1.7f + r4 * 6f);
            }
            // narrower around a humanoid's head
            double rad = humanoid && yf > 0.78f ? 0.80 : 1.0;
            // cubes snap in from further out as the eyes open
            float snap = smooth(Mth.clamp(age / 0.25f - r4 * 0.3f, 0f, 1f));
            // Cubes start 2.4× further out before snapping in, pull in 6% on a heartbeat and drift
            // up to 1.5× outward while closing.
            rad *= (1.0 + 1.4 * (1f - snap)) * (1.0 - 0.06 * pulse) * (1.0 + 0.5 * (1f - closeK));
            double lx = Math.cos(th) * rx * rad, lz = Math.sin(th) * rz * rad;
            // Rotates the ellipse offset by the body yaw, so the flatter axis follows the body.
            double wx = lx * cy - lz * sy, wz = lx * sy + lz * cy;
            double px = tp.x + wx, py = tp.y + yf * h, pz = tp.z + wz;
            if (e.crack > 0) { // cracked: cubes jitter
                px += (hash(i, jt, 7) - 0.5f) * e.crack * 0.07;
                py += (hash(i, jt, 8) - 0.5f) * e.crack * 0.07;
                pz += (hash(i, jt, 9) - 0.5f) * e.crack * 0.07;
            }
            float chip = 0f; // surface cubes chip off, fall and shrink
            if (!band) {
                // Each surface cube loops its chip every 1/1.3 s from its own phase, moving
                // outward, hopping up, then dropping.
                chip = (age * 1.3f + r4) % 1f; // staggered per cube
                double lo = 0.12 + 0.35 * chip;
                px += wx * lo / Math.max(0.1, rx); pz += wz * lo / Math.max(0.1, rx);
                py += 0.12 * chip - 0.7 * chip * chip;            // a small hop, then gravity
            }
            // Ring cubes keep a fixed size. Chipping cubes shrink to nothing as their chip
            // completes, and all sizes scale with body height, closing and snap-in.
            float hs = (band ? 0.040f : (0.022f + 0.022f * r5) * (1f - chip)) * scale * closeK * snap;
            if (blast >= 0) { // broken free: cubes blast outward, fall and shrink away
                double out = 2.4 * blast;
                // The blast moves cubes up to 2.4 blocks outward along their offset from the body
                // and arcs them up, then down, while they shrink to zero.
                px += wx / Math.max(0.1, rx) * out; pz += wz / Math.max(0.1, rx) * out;
                py += 1.1 * blast - 2.4 * blast * blast;
                hs *= (1f - blast);
            }
            if (hs <= 0.004f) continue;
            double dx = px - cam.x, dy = py - cam.y, dz = pz - cam.z;
            float d = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (d < 0.7f) continue; // never draw cubes right in front of the camera
            // Ring cubes and 30% of surface cubes use the lighter tint.
            int rgb = band || r2 < 0.3f ? light : ce;
            float flick = 0.88f + 0.12f * Mth.sin(age * 7f + i);
            Ink.cube(buf, pose, (float) dx, (float) dy, (float) dz, hs,
                (rgb >> 16 & 0xFF) / 255f * flick, (rgb >> 8 & 0xFF) / 255f * flick,
                (rgb & 0xFF) / 255f * flick, 1f, Ink.width(hs, d, i), 0, 0, 0, Ink.WORLD_SHADE, 1f);
            coatCubes++;
        }
    }

    /** Two wisps rising from the outer sides of the caster's eyes. */
    private static void wisps(LivingEntity le, Caster c) {
        // Emits two wisps per call, one from each eye. Each starts just ahead of its eye and
        // drifts outward, slightly forward and up. Every wisp is budget-gated, and the lifetime is
        // 9 to 13.
        Vec3[] eyes = eyePoints(le, 1f);
        Vec3 f = look(le, 1f);
        // Points from eye 1 to eye 0, so +side at eye 0 and -side at eye 1 both point away from
        // the face's centre.
        Vec3 side = eyes[0].subtract(eyes[1]).normalize();
        float s = (float) Mth.clamp(le.getBbHeight() / 1.8, 0.7, 2.0);
        for (int k = 0; k < 2; k++) {
            if (!FxBudget.allow()) return;
            Vec3 out = side.scale(k == 0 ? 1.0 : -1.0);
            Vec3 v = out.scale(0.012 * s).add(f.scale(0.006)).add(0, 0.022 * s, 0);
            Emit.spawn(Emit.b(FxKind.WISP).color(CePalette.mix(c.ce, WHITE, 0.35f)).to(c.ce)
                .size(0.055f * s, 0.015f * s).life(9 + Emit.R.nextInt(5)).gravity(-0.01f).drag(0.92f).inked()
                .build(), eyes[k].add(f.scale(0.03 * s)), v);
            wisped++;
        }
    }
}
