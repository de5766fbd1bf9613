package com.melberel.jjk.client.gui;

import com.melberel.jjk.client.ClientConfig;
import com.melberel.jjk.client.gui.menu.Paper;
import com.melberel.jjk.network.SpeechPayload;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.joml.Vector3fc;

/**
 * Paper speech bubbles over speakers: what {@link SpeechPayload} says, drawn on the HUD over the
 * speaker's head for the payload's time, and the domain clash calls that the opening splice
 * places itself.
 *
 * <p>Each bubble has a shape that tells its tone: the stubby chatter, the louder shout and the
 * long quote, plus the clash call's jagged shout and calm egg.
 */
public final class SpeechBubbles {

    /**
     * Clash shapes must stay last: the layout tests shape >= JAGGED to single out clash calls.
     */
    public static final int STUBBY = 0;
    public static final int SHOUT = 1;
    public static final int LONG = 2;
    public static final int JAGGED = 3;
    public static final int EGG = 4;

    /** Height of the tail from the bubble's foot to the speaker. */
    private static final float TAIL = 9f;
    /** A line this long (both beats together) makes a long quote. */
    private static final int LONG_CHARS = 48;
    /** Seconds from the first beat to the second. */
    private static final double BEAT = 0.45;
    /** How far away a speaker's bubble still shows, in blocks. */
    private static final double RANGE = 32;

    /** One bubble: its lines laid out once, with its shape and timing. */
    private static final class Bubble {
        final String text, second;
        final int color, shape, seed;
        final List<FormattedCharSequence> lines, lines2;
        /** Text block size, then the body's half extents around its centre. */
        final float tw, th, rx, ry;
        final double start, seconds;
        /** Ticks the mouth moves for, from the length of what is said. */
        final int talk;

        Bubble(String text, String second, int color, int shape, int seed, double start, double seconds) {
            this.text = text;
            this.second = second;
            this.color = color;
            this.shape = shape;
            this.seed = seed;
            this.start = start;
            this.seconds = seconds;
            // Clash calls keep each beat on one line: the splice shrinks the whole bubble instead.
            int wrap = shape == LONG ? 170 : shape >= JAGGED ? 4096 : 120;
            this.lines = Paper.wrap(text, wrap);
            this.lines2 = second.isEmpty() ? List.of() : Paper.wrap(second, wrap);
            float w = 0;
            for (FormattedCharSequence l : lines) w = Math.max(w, Paper.font().width(l));
            for (FormattedCharSequence l : lines2) w = Math.max(w, Paper.font().width(l));
            this.tw = w;
            // Ten pixels a line, less the last line's 2-pixel gap, plus 3 between the beats. Two
            // lines and one line give 30 - 2 + 3 = 31.
            this.th = (lines.size() + lines2.size()) * 10 - 2 + (lines2.isEmpty() ? 0 : 3);
            // Rounded boxes hug the text; the egg and the bursts round it out so the corners of
            // the text stay inside.
            float hx = tw / 2 + 7, hy = th / 2 + 5;
            this.rx = switch (shape) {
                case EGG -> hx * 1.22f;
                case JAGGED -> hx * 1.2f + 6;
                case SHOUT -> hx * 1.12f + 4;
                default -> hx;
            };
            this.ry = switch (shape) {
                case EGG -> hy * 1.38f;
                case JAGGED -> hy * 1.35f + 6;
                case SHOUT -> hy * 1.3f + 4;
                default -> hy;
            };
            // Half a tick per character, capped at the bubble's lifetime in ticks and never under
            // 6. So 40 characters over 3 s talk for 20 ticks.
            this.talk = Math.max(6, Math.min((text.length() + second.length()) / 2, (int) (seconds * 20)));
        }

        double age() {
            return Ui.now() - start;
        }
    }

    /**
     * One bubble per speaker id; a new line replaces the old one.
     */
    private static final Map<Integer, Bubble> LIVE = new HashMap<>();

    /** The bubbles drawn in the last frame: speaker id to the screen point of its tail. */
    public static final Map<Integer, float[]> LAST_AT = new HashMap<>();

    private SpeechBubbles() {
    }

    // ---- what is said ----

    /** Shows the payload's bubble over its speaker; an empty text takes it down. */
    public static void show(SpeechPayload p) {
        String text = p.text().getString();
        // Runs before the self check, so an empty text clears a bubble even under the viewer's own
        // id.
        if (text.isEmpty()) {
            LIVE.remove(p.entity());
            return;
        }
        // Your own words are never drawn over your own head.
        if (self(p.entity())) return;
        String second = p.second().getString();
        LIVE.put(p.entity(), new Bubble(text, second, p.color(), shapeOf(text, second), p.entity(),
                Ui.now(), p.ticks() / 20.0));
    }

    /**
     * A domain clash call: the call, then the domain's name under it. A call that ends in "!"
     * is a jagged shout, any other a calm egg. A name arriving for the same call keeps the
     * bubble's start, so it does not pop in again.
     */
    public static void showClash(int id, String call, String name, int duration, int accent) {
        Bubble old = LIVE.get(id);
        // A different call, or no bubble, starts the timing over from now.
        double start = old != null && old.text.equals(call) ? old.start : Ui.now();
        LIVE.put(id, new Bubble(call, name, accent, call.endsWith("!") ? JAGGED : EGG, id, start,
                duration / 20.0));
    }

    /** Chatter is stubby, a line ending in "!" is a shout, and a long line is a quote. */
    private static int shapeOf(String text, String second) {
        // Length wins over "!", so a long line ending in "!" is still a quote.
        if (text.length() + second.length() >= LONG_CHARS) return LONG;
        if (text.endsWith("!") || second.endsWith("!")) return SHOUT;
        return STUBBY;
    }

    private static boolean self(int id) {
        var player = Minecraft.getInstance().player;
        return player != null && player.getId() == id;
    }

    /** The speaker's bubble while it lasts; an expired one is dropped. */
    private static @Nullable Bubble live(int id) {
        Bubble b = LIVE.get(id);
        // A bubble lives through age == seconds and goes just after. render and active use the
        // same test.
        if (b != null && b.age() > b.seconds) {
            LIVE.remove(id);
            return null;
        }
        return b;
    }

    /** The two beats of the speaker's bubble, or null when none shows (never for yourself). */
    public static String @Nullable [] peek(int entityId) {
        if (self(entityId)) return null;
        Bubble b = live(entityId);
        return b == null ? null : new String[]{b.text, b.second};
    }

    /** The speaker's bubble shape ({@link #STUBBY} to {@link #EGG}), or -1 without one. */
    public static int shape(int entityId) {
        Bubble b = live(entityId);
        return b == null ? -1 : b.shape;
    }

    /** How many bubbles are up. */
    public static int active() {
        double now = Ui.now();
        // Prunes expired bubbles first, so the count never includes them.
        LIVE.values().removeIf(b -> now - b.start > b.seconds);
        return LIVE.size();
    }

    /**
     * The face a talking NPC wears: the mouth flaps between "_talk1" and "_talk2" while the line
     * is being said, then the speaker holds its signature face, "_sig", until the bubble goes.
     * Without a bubble, no face (""). The kind offsets the flap so speakers don't move in step.
     */
    public static String face(int entityId, String npcKindName) {
        Bubble b = live(entityId);
        if (b == null) return "";
        int tick = (int) (b.age() * 20);
        if (tick >= b.talk) return "_sig";
        // floorMod keeps the offset at 0..2 even for negative hash codes. The mouth changes every
        // 3 ticks: with offset 0, ticks 0-2 show _talk1 and ticks 3-5 show _talk2.
        return (tick + Math.floorMod(npcKindName.hashCode(), 3)) / 3 % 2 == 0 ? "_talk1" : "_talk2";
    }

    // ---- geometry ----

    /** Left and right of the tail, and the height above it, unscaled. */
    private static float[] reach(Bubble b) {
        // The body is 2 * rx wide, with the tail 0.55 rx from its left edge. Its centre therefore
        // sits 0.45 rx right of the tail.
        return new float[]{b.rx * 0.55f, b.rx * 1.45f, TAIL + b.ry * 2};
    }

    /** How far a clash bubble for these words reaches from its tail: {left, right, up}. */
    public static float[] clashReach(String call, String name) {
        // A throwaway bubble made only for its layout; colour, seed and times don't change the
        // reach.
        return reach(new Bubble(call, name, 0, call.endsWith("!") ? JAGGED : EGG, 0, 0, 0));
    }

    // ---- drawing ----

    /** The HUD layer: every speaker's bubble over its head, far ones first. */
    public static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        LAST_AT.clear();
        Minecraft mc = Minecraft.getInstance();
        // LAST_AT is cleared before any early return, so it stays empty when bubbles are off or
        // the HUD is hidden.
        if (!ClientConfig.get(ClientConfig.SPEECH_BUBBLES) || mc.level == null || mc.player == null
                || mc.gui.hud.isHidden() || LIVE.isEmpty()) return;
        float pt = delta.getGameTimeDeltaPartialTick(false);
        Camera cam = mc.gameRenderer.mainCamera();
        Vec3 eye = cam.position();
        // Pixels per unit of depth for the vertical field of view.
        double scale = (g.guiHeight() / 2.0) / Math.tan(Math.toRadians(mc.options.fov().get()) / 2.0);
        // With a GUI height of 240 at a 70° field of view, scale is 120 / tan 35° ≈ 171 pixels per
        // block at depth 1.
        List<float[]> shown = new ArrayList<>();
        for (Iterator<Map.Entry<Integer, Bubble>> it = LIVE.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, Bubble> e = it.next();
            Bubble b = e.getValue();
            if (b.age() > b.seconds) {
                it.remove();
                continue;
            }
            Entity who = mc.level.getEntity(e.getKey());
            if (who == null || who == mc.player) continue;
            // Aims 0.3 blocks above the top of the speaker's bounding box.
            Vec3 rel = who.getPosition(pt).add(0, who.getBbHeight() + 0.3, 0).subtract(eye);
            double dist = rel.length();
            if (dist > RANGE) continue;
            double z = dot(rel, cam.forwardVector());
            // Behind or right at the camera: nothing to point at.
            if (z < 0.3) continue;
            // Screen x grows rightward and y downward, hence the minus against the left and up
            // axes.
            float sx = (float) (g.guiWidth() / 2.0 - dot(rel, cam.leftVector()) / z * scale);
            float sy = (float) (g.guiHeight() / 2.0 - dot(rel, cam.upVector()) / z * scale);
            // Full size within 5 blocks (7 / 7), and half size from 12 blocks on (7 / 14).
            float sc = (float) Mth.clamp(7.0 / (dist + 2.0), 0.5, 1.0);
            // Packed as {id, x, y, scale, distance}.
            shown.add(new float[]{e.getKey(), sx, sy, sc, (float) dist});
        }
        // Farthest first, so nearer bubbles are drawn over farther ones.
        shown.sort((a, c) -> Float.compare(c[4], a[4]));
        for (float[] s : shown) {
            int id = (int) s[0];
            draw(g, LIVE.get(id), s[1], s[2], s[3]);
            LAST_AT.put(id, new float[]{s[1], s[2]});
        }
    }

    private static double dot(Vec3 v, Vector3fc axis) {
        return v.x * axis.x() + v.y * axis.y() + v.z * axis.z();
    }

    /** Draws bubble {@code id} with its tail at (x, y), at {@code scale}; nothing if it is gone. */
    public static void drawAt(GuiGraphicsExtractor g, int id, float x, float y, float scale) {
        Bubble b = live(id);
        if (b != null) draw(g, b, x, y, scale);
    }

    private static void draw(GuiGraphicsExtractor g, Bubble b, float x, float y, float scale) {
        float age = (float) b.age();
        // Pops in with a little overshoot, fades over its last 0.4 s.
        float pop = 0.6f + 0.4f * Ui.easeOutBack(age / 0.18f);
        // pop rises from 0.6 to about 1 over the first 0.18 s. The alpha factors multiply, so a
        // bubble shorter than 0.48 s never reaches full alpha.
        float a = Ui.clamp01(age / 0.08f) * Ui.clamp01((float) (b.seconds - age) / 0.4f);
        if (a <= 0.01f) return;
        int ink = Ui.fade(Paper.INK, a), paper = Ui.fade(Paper.PAPER, a);
        float[] r = reach(b);
        // Body centre relative to the tail at the origin: 0.45 rx to the right and TAIL + ry up.
        float cx = r[1] - b.rx, cy = -TAIL - b.ry;

        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(x, y);
        pose.scale(scale * pop);
        // Ink first, one and a half pixels proud of the paper, so the paper leaves an outline.
        float grow = b.shape == SHOUT || b.shape == JAGGED ? 2f : 1.5f;
        // The spiked shapes grow the ink by 2. The paper then covers the ink, so the ink shows
        // only round the rim.
        tail(g, b, cx, cy, grow, ink);
        fan(g, outline(b, cx, cy, grow), cx, cy, ink);
        tail(g, b, cx, cy, 0, paper);
        fan(g, outline(b, cx, cy, 0), cx, cy, paper);

        float ty = cy - b.th / 2f;
        for (FormattedCharSequence l : b.lines) {
            Paper.text(g, l, Math.round(cx - Paper.font().width(l) / 2f), Math.round(ty), ink);
            ty += 10;
        }
        // The second beat follows the first, in the speaker's own ink.
        float a2 = Ui.clamp01((float) ((age - BEAT) / 0.2));
        // The second beat fades in over 0.2 s, starting BEAT seconds after the first.
        if (!b.lines2.isEmpty() && a2 > 0) {
            int col = Ui.fade(Paper.ink(b.color), a * a2);
            // The same 3-pixel gap that th leaves between the beats.
            ty += 3;
            for (FormattedCharSequence l : b.lines2) {
                Paper.text(g, l, Math.round(cx - Paper.font().width(l) / 2f), Math.round(ty), col);
                ty += 10;
            }
        }
        pose.popMatrix();
    }

    /** The tail: from under the body's left half down to the speaker at (0, 0). */
    private static void tail(GuiGraphicsExtractor g, Bubble b, float cx, float cy, float grow, int col) {
        // The foot sits 3 pixels inside the rim so the tail joins the body. Egg and spiked bodies
        // use 0.8 ry so the foot stays inside their narrower lower rim.
        float foot = cy + b.ry * (b.shape == STUBBY || b.shape == LONG ? 1f : 0.8f) - 3;
        float l = cx - b.rx * 0.5f - grow, rgt = cx - b.rx * 0.15f + grow;
        Gfx.quad4(g, l, foot, rgt, foot, grow * 0.6f, grow, -grow * 0.6f, grow, col, col, col, col);
    }

    /** Fills a polygon that is star-shaped around (cx, cy), two triangles per quad. */
    private static void fan(GuiGraphicsExtractor g, float[] p, float cx, float cy, int col) {
        int n = p.length / 2;
        // Each step joins the centre to points i, i+1 and i+2, wrapping at n, so every
        // neighbouring pair is covered. The fill is right only while every rim point sees the
        // centre.
        for (int i = 0; i < n; i += 2) {
            int j = (i + 1) % n, k = (i + 2) % n;
            Gfx.quad4(g, cx, cy, p[i * 2], p[i * 2 + 1], p[j * 2], p[j * 2 + 1], p[k * 2], p[k * 2 + 1],
                    col, col, col, col);
        }
    }

    /** The body's rim, grown outward by {@code grow}, as x, y pairs going round. */
    private static float[] outline(Bubble b, float cx, float cy, float grow) {
        float rx = b.rx + grow, ry = b.ry + grow;
        return switch (b.shape) {
            case EGG -> {
                float[] p = new float[72];
                for (int i = 0; i < 36; i++) {
                    double t = i * Math.PI * 2 / 36;
                    // A touch wider at the top, so it reads as an egg rather than a plain oval.
                    float w = (float) (1 + 0.06 * -Math.sin(t));
                    // At t = 3π/2, the top of the screen, the width reaches 1.06 rx.
                    p[i * 2] = cx + (float) Math.cos(t) * rx * w;
                    p[i * 2 + 1] = cy + (float) Math.sin(t) * ry;
                }
                yield p;
            }
            case SHOUT, JAGGED -> {
                // n spikes give 2n rim points, alternating tip and valley.
                int n = b.shape == SHOUT ? 16 : 11;
                float[] p = new float[n * 4];
                for (int i = 0; i < n * 2; i++) {
                    double t = i * Math.PI / n;
                    float k = 1;
                    // A valley's depth depends only on seed and i, so the spikes stay put from
                    // frame to frame. The jagged k lies in 0.68..0.80.
                    if (i % 2 == 1) {
                        // Valleys between the spikes; the jagged shout's are deep and uneven.
                        k = b.shape == SHOUT ? 0.88f
                                : 0.68f + 0.12f * (float) Math.floorMod((b.seed * 31 + i) * 2654435761L, 1000L) / 1000f;
                    }
                    // grow is added after scaling by k, so the ink rim is equally thick at tips
                    // and valleys.
                    p[i * 2] = cx + (float) Math.cos(t) * (b.rx * k + grow);
                    p[i * 2 + 1] = cy + (float) Math.sin(t) * (b.ry * k + grow);
                }
                yield p;
            }
            default -> {
                // Rounded box: the chatter is soft, the long quote nearly square.
                float rad = (b.shape == LONG ? 3 : 5) + grow;
                // The radius includes grow, so the ink's corners stay concentric with the paper's.
                float[] p = new float[40];
                float[][] corners = {{rx - rad, ry - rad}, {-(rx - rad), ry - rad},
                        {-(rx - rad), -(ry - rad)}, {rx - rad, -(ry - rad)}};
                for (int c = 0; c < 4; c++) {
                    for (int i = 0; i < 5; i++) {
                        // Corner c sweeps c·90° to (c+1)·90°, the quadrant it sits in, in five
                        // points: 20 points, 40 floats in all.
                        double t = (c + i / 4.0) * Math.PI / 2;
                        p[(c * 5 + i) * 2] = cx + corners[c][0] + (float) Math.cos(t) * rad;
                        p[(c * 5 + i) * 2 + 1] = cy + corners[c][1] + (float) Math.sin(t) * rad;
                    }
                }
                yield p;
            }
        };
    }

    /**
     * One untextured quad with a colour per corner, drawn through {@code pose}. The corners go
     * to the GUI in the order given, so callers keep one winding.
     */
    public record Quad(Matrix3x2f pose, float[] xy, int c0, int c1, int c2, int c3,
                       @Nullable ScreenRectangle bounds) implements GuiElementRenderState {

        public static Quad of(Matrix3x2f pose, float[] xy8, int c0, int c1, int c2, int c3) {
            float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
            for (int i = 0; i < 4; i++) {
                minX = Math.min(minX, xy8[i * 2]);
                maxX = Math.max(maxX, xy8[i * 2]);
                minY = Math.min(minY, xy8[i * 2 + 1]);
                maxY = Math.max(maxY, xy8[i * 2 + 1]);
            }
            // floor and ceil widen the box to whole pixels round the corners. transformMaxBounds
            // then takes it through pose into screen space.
            int bx = (int) Math.floor(minX), by = (int) Math.floor(minY);
            // At least one pixel each way, so a sliver still has bounds to be drawn in.
            ScreenRectangle bounds = new ScreenRectangle(bx, by,
                    Math.max(1, (int) Math.ceil(maxX) - bx), Math.max(1, (int) Math.ceil(maxY) - by))
                    .transformMaxBounds(pose);
            return new Quad(pose, xy8, c0, c1, c2, c3, bounds);
        }

        @Override
        public void buildVertices(VertexConsumer vc) {
            int[] c = {c0, c1, c2, c3};
            for (int i = 0; i < 4; i++) {
                vc.addVertexWith2DPose(pose, xy[i * 2], xy[i * 2 + 1]).setColor(c[i]);
            }
        }

        @Override
        public RenderPipeline pipeline() {
            return RenderPipelines.GUI;
        }

        @Override
        public TextureSetup textureSetup() {
            return TextureSetup.noTexture();
        }

        @Override
        public @Nullable ScreenRectangle scissorArea() {
            // No scissor, so a quad is never clipped.
            return null;
        }
    }
}
