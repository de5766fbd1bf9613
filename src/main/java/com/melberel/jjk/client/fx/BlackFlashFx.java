package com.melberel.jjk.client.fx;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.anime.AnimeStyle;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;

/**
 * Black Flash screen effect: a short sequence of full-screen cuts (screen
 * inversion, dark panel) and burst/ray stamps anchored on the impact point,
 * scaled by the hit's strength and the player's screen-effect settings.
 */
public final class BlackFlashFx {

    private static final Identifier BURST = JJK.id("textures/fx/black_flash_burst.png");
    private static final Identifier RAYS = JJK.id("textures/fx/black_flash_rays.png");
    private static final Identifier SOLID = JJK.id("textures/fx/solid_white.png");

    /** Red tint of the bursts and of the struck entity's glow outline. */
    private static final int RED = 0xE0102A;

    // -------------------------------------------------------------- timing --
    // Phase boundaries, in ticks since the flash started.
    private static final float NEGATIVE = 1.5f;
    private static final float PANEL = 3f;
    private static final float WHITE = 3.8f;
    private static final float PANEL2 = 5f;

    /** How long the struck entity glows after the impact. */
    private static final long SILHOUETTE_NS = 350_000_000L;
    /** How long the impact point is tracked for anchoring the flash on screen. */
    private static final long AIM_NS = 1_000_000_000L;

    private static boolean started;
    private static long startNs;
    private static float ticks;
    private static float strength;
    /** Per-flash rotation: the same art reads differently each time. */
    private static float spin;

    private static Vec3 impact;
    private static long impactNs;
    private static int silhouette = -1;

    public static void frames(int duration, float k) {
        started = true;
        startNs = System.nanoTime();
        // Durations are held to at least two ticks, so a zero or negative value still shows a
        // flash.
        ticks = Math.max(2, duration);
        // Strength outside 0..1 is clamped, and every phase threshold compares against the clamped
        // value.
        strength = Mth.clamp(k, 0f, 1f);
        spin = (Emit.R.nextFloat() - 0.5f) * 0.9f;
    }

    public static void impact(Vec3 at, int targetId) {
        impact = at;
        impactNs = System.nanoTime();
        silhouette = targetId;
    }

    /**
     * Ticks derive from wall-clock nanoseconds at 50 ms per tick, so the flash runs on real time
     * and keeps going while the game is paused or lagging.
     */
    private static float elapsed() {
        return (System.nanoTime() - startNs) / 50_000_000f;
    }

    public static boolean active() {
        return started && elapsed() < ticks;
    }

    /** Whether the struck entity should glow; {@link #color(Entity)} gives the
     * outline colour. */
    public static boolean shouldGlow(Entity e) {
        // A negative silhouette means no target, so entity id 0 can still glow.
        return silhouette >= 0 && e.getId() == silhouette
                && System.nanoTime() - impactNs < SILHOUETTE_NS;
    }

    public static int color(Entity e) {
        return RED;
    }

    /** Whether full-screen cuts are allowed: lightning flashes not hidden and
     * screen effect scale at least 0.25. */
    private static boolean cuts() {
        Options o = Minecraft.getInstance().options;
        return !o.hideLightningFlash().get() && o.screenEffectScale().get() >= 0.25;
    }

    /** Phase for the current frame: 0 inactive, 1 inverted cut, 2 dark panel,
     * 3 fading burst, 4 small burst, 5 second inverted cut, 6 second dark
     * panel. */
    public static int phase() {
        if (!active()) return 0;
        float e = elapsed();
        // Weaker hits still get a short inverted cut when anime impacts are on.
        if (strength < 0.75f && cuts() && e < NEGATIVE && AnimeStyle.on(AnimeStyle.Category.IMPACTS)) {
            return 1;
        }
        // Very weak hits only get the small burst.
        if (strength < 0.4f) return 4;
        boolean full = strength >= 0.75f;
        // Medium hits, between 0.4 and 0.75 strength, get the inverted cut for one tick (PANEL -
        // 2); full hits get it until NEGATIVE.
        if (cuts() && e < (full ? NEGATIVE : PANEL - 2f)) return 1;
        if (cuts() && full) {
            // Full hits step through panel, second inversion and second panel in order; past
            // PANEL2, or without cuts, they fall through to the fading burst.
            if (e < PANEL) return 2;
            if (e < WHITE) return 5;
            if (e < PANEL2) return 6;
        }
        return 3;
    }

    /** Time at which the given cut phase began, 0 for the others. The cuts
     * punch in and jolt relative to their own start. */
    private static float cutStart(int phase) {
        return switch (phase) {
            case 2 -> NEGATIVE;
            case 5 -> PANEL;
            case 6 -> WHITE;
            default -> 0f;
        };
    }

    // -------------------------------------------------------------- render --

    public static void render(GuiGraphicsExtractor g, int w, int h) {
        int phase = phase();
        if (phase == 0) return;
        float e = elapsed();
        float fx = (float) Minecraft.getInstance().options.screenEffectScale().get().doubleValue();

        // Anchored at the impact, not the crosshair: the flash lands on the hit.
        float[] center = onScreen(w, h);
        // Strong hits still draw with no visible anchor, at the screen centre or the clamped edge
        // point.
        if (center[2] == 0f && strength < 0.75f) return; // small hit, out of frame: nothing to read on

        // Cut phases punch in (scale eases back over half a tick) and jolt the
        // centre by a few pixels.
        float scale = 1f;
        if (phase == 1 || phase == 2 || phase == 5 || phase == 6) {
            // Example: half a tick after the cut starts, u is 1 and the scale is back to 1; at the
            // cut start it is 1.35.
            float u = Mth.clamp((e - cutStart(phase)) / 0.50f, 0f, 1f);
            scale = 1f + 0.35f * (1f - u) * (1f - u);
            float jolt = Math.max(w, h) * 0.006f;
            // The seed changes three times per tick and the modulo spans -2 to 2 jolt steps; a
            // negative seed could only come from a negative elapsed time.
            int seed = phase * 7 + (int) (e * 3f);
            center = new float[]{center[0] + ((seed * 37) % 5 - 2) * jolt,
                    center[1] + ((seed * 53) % 5 - 2) * jolt, center[2]};
        }

        float burstSize = Math.max(w, h) * 0.80f;

        // Large enough for the rays to reach every screen edge from the centre.
        float reach = 2.1f * (float) Math.hypot(Math.max(center[0], w - center[0]), Math.max(center[1], h - center[1]));

        switch (phase) {
            // Phase 1 — the world inverts.
            case 1 -> {
                if (fx >= 0.75f) {
                    g.fill(RenderPipelines.GUI_INVERT, 0, 0, w, h, 0xFFFFFFFF);
                    // Tinted vignette over the inverted screen.
                    g.blit(RenderPipelines.VIGNETTE, SOLID, 0, 0, 0f, 0f, w, h, w, h, 0xFF00E6DC);
                } else {
                    // Reduced: a cut to red, not an inversion (light sensitivity).
                    int a = (int) (170 * fx);
                    // Alpha scales with the effect setting; at the 0.25 minimum that cuts allow it
                    // is 42 of 255.
                    g.fill(0, 0, w, h, (a << 24) | 0x8A0010);
                }
                stamp(g, RAYS, center, reach, 0, 0.9f * fx);
                stamp(g, BURST, center, burstSize * 1.5f * scale, 0, 0.95f);
            }

            // Phase 2 — dark panel with red rays and a red/white burst.
            case 2 -> {
                panel(g, w, h, fx);
                stamp(g, RAYS, center, reach, 0x7A0014, 0.85f * fx);
                stamp(g, BURST, center, burstSize * 1.5f * scale, RED, 1f);
                stamp(g, BURST, center, burstSize * 0.72f * scale, 0xFFFFFF, 0.9f);
            }

            // Phase 3 — a fading burst after the cuts are over.
            case 3 -> {
                // The fade starts where the last cut phase ended: PANEL + 2 (PANEL2) for full
                // hits, 1 for medium ones, and 0 when cuts are off.
                float from = !cuts() ? 0f : (strength >= 0.75f ? PANEL + 2f : 1f);
                // The divisor is kept at least one tick so short flashes cannot divide by zero or
                // a negative span.
                float t = Mth.clamp((e - from) / Math.max(1f, ticks - from), 0f, 1f);
                float a = (1f - t) * (1f - t) * (0.55f + 0.45f * strength) * (0.4f + 0.6f * fx);
                float s = burstSize * (0.90f + 0.6f * strength) * (1f + 0.15f * t);
                stamp(g, BURST, center, s, RED, 0.85f * a);
                stamp(g, BURST, center, s * 0.48f, 0, 0.6f * a);
            }

            // Phase 5 — a second inversion with rays and a dark burst.
            case 5 -> {
                if (fx >= 0.75f) {
                    g.fill(RenderPipelines.GUI_INVERT, 0, 0, w, h, 0xFFFFFFFF);
                } else {
                    g.fill(0, 0, w, h, ((int) (200 * fx) << 24) | 0xF0E8E8);
                }
                stamp(g, RAYS, center, reach, 0, 0.9f * fx);
                stamp(g, BURST, center, burstSize * 1.7f * scale, 0, 1f, -0.7f);
                stamp(g, BURST, center, burstSize * 0.8f * scale, RED, 0.9f, -0.7f);
            }

            // Phase 6 — the dark panel again, bursts turned the other way.
            case 6 -> {
                panel(g, w, h, fx);
                stamp(g, RAYS, center, reach, RED, 0.9f * fx, 0.5f);
                stamp(g, BURST, center, burstSize * 1.8f * scale, RED, 1f, 1.3f);
                stamp(g, BURST, center, burstSize * 0.9f * scale, 0xFFFFFF, 0.95f, 1.3f);
            }

            // Small hits: a fading burst on the impact.
            default -> {
                float t = Mth.clamp(e / ticks, 0f, 1f);
                float a = (1f - t) * (1f - t) * (0.4f + 0.6f * fx);
                float s = burstSize * (0.22f + 0.6f * strength) * (1f + 0.3f * t);
                stamp(g, BURST, center, s, RED, 0.85f * a);
                stamp(g, BURST, center, s * 0.5f, 0, 0.7f * a);
            }
        }
    }

    /** Dark translucent panel: a denser core, gradient bands at top and bottom
     * and lighter side bars. */
    private static void panel(GuiGraphicsExtractor g, int w, int h, float fx) {
        // Alpha values are built from fx, which stays within 0..1, so the shift never overflows
        // past the alpha byte.
        int core = ((int) (235 * fx)) << 24;
        int edge = ((int) (180 * fx)) << 24;
        int ex = w / 6, ey = h / 6;
        g.fill(ex, ey, w - ex, h - ey, core);
        g.fillGradient(0, 0, w, ey, edge, core); // top band
        g.fillGradient(0, h - ey, w, h, core, edge); // bottom band
        g.fill(0, ey, ex, h - ey, ((int) (205 * fx)) << 24); // left band
        g.fill(w - ex, ey, w, h - ey, ((int) (205 * fx)) << 24);
    }

    /** One art stamp: a square texture centred on the hit, tinted and rotated
     * by the flash's spin. */
    private static void stamp(GuiGraphicsExtractor g, Identifier tex, float[] c, float size, int rgb, float alpha) {
        stamp(g, tex, c, size, rgb, alpha, 0f);
    }

    /** {@code turn} is an extra rotation in radians on top of the spin. */
    private static void stamp(GuiGraphicsExtractor g, Identifier tex, float[] c, float size, int rgb, float alpha, float turn) {
        // Alpha at or below 0.01 is skipped, which lets faded bursts and a zero effect scale draw
        // nothing.
        if (alpha <= 0.01f) return;
        // Sizes are rounded and held to at least two pixels so the halved offset stays centred and
        // the quad is never empty.
        int s = Math.max(2, Math.round(size));
        // Push and pop must pair so the translation and rotation do not leak into later GUI
        // drawing.
        g.pose().pushMatrix();
        g.pose().translate(c[0], c[1]);
        g.pose().rotate(spin + turn);
        // Alpha goes in the top byte and the tint in the low 24 bits; a tint of 0 gives black art.
        g.blit(RenderPipelines.GUI_TEXTURED, tex, -s / 2, -s / 2, 0f, 0f, s, s, s, s,
                (int) (Mth.clamp(alpha, 0f, 1f) * 255) << 24 | (rgb & 0xFFFFFF));
        g.pose().popMatrix();
    }

    /** Impact → screen while the point is still tracked. Returns
     * {x, y, visible}; falls back to the screen centre. */
    private static float[] onScreen(int w, int h) {
        float[] mid = {w / 2f, h / 2f, 0f};
        // The impact is tracked for only one second after it lands; a later flash falls back to
        // the screen centre.
        if (impact == null || System.nanoTime() - impactNs > AIM_NS) return mid;
        Camera cam = Minecraft.getInstance().gameRenderer.mainCamera();
        Vec3 rel = impact.subtract(cam.position());
        Vector3fc f = cam.forwardVector();
        Vector3fc u = cam.upVector();
        Vector3fc l = cam.leftVector();
        double z = rel.x * f.x() + rel.y * f.y() + rel.z * f.z();
        // Points behind the camera or closer than half a block would project with a flipped or
        // exploding divisor, so they fall back to the centre.
        if (z < 0.5) return mid;
        double tan = Math.tan(Math.toRadians(cam.getFov() * 0.5));
        // The horizontal offset is divided by the aspect ratio because the field of view is
        // vertical; for example, at 854x480 with the point one unit left at depth one, nx is
        // -1/(tan*1.78).
        double nx = -(rel.x * l.x() + rel.y * l.y() + rel.z * l.z()) / (z * tan * w / h);
        double ny = (rel.x * u.x() + rel.y * u.y() + rel.z * u.z()) / (z * tan);
        // Visibility allows 10% beyond the frame edge, so a hit just off screen still counts as
        // seen even though the anchor gets clamped.
        boolean visible = Math.abs(nx) < 1.1 && Math.abs(ny) < 1.1;
        // Keep the anchor inside the frame.
        float sx = (float) Mth.clamp(w / 2.0 * (1.0 + nx), w * 0.10, w * 0.90);
        float sy = (float) Mth.clamp(h / 2.0 * (1.0 - ny), h * 0.10, h * 0.90);
        return new float[]{sx, sy, visible ? 1f : 0f};
    }

    private BlackFlashFx() {
    }
}
