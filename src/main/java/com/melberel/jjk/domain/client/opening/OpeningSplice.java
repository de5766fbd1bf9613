package com.melberel.jjk.domain.client.opening;

import com.melberel.jjk.client.fx.SfxPlayer;
import com.melberel.jjk.client.gui.SpeechBubbles;
import com.melberel.jjk.domain.client.DomainClient;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.network.SpeechPayload;
import com.melberel.jjk.speech.Speech;
import com.melberel.jjk.util.Guard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2fStack;

public final class OpeningSplice {

    private OpeningSplice() {
    }

    /** Ticks for the newest slice to slide in. */
    private static final float ENTER = 7f;
    /** Ticks for the slices to leave after the burst. */
    private static final float LEAVE = 6f;

    /** Where a slice slides in from. */
    enum Side { LEFT, RIGHT, TOP, BOTTOM, MIDDLE }

    static final Sfx.Cue UNSHEATHE = Sfx.cue("domain_splice_unsheathe",
            Sfx.layer(SoundEvents.GRINDSTONE_USE, 0.35f, 1.9f),
            Sfx.layer(SoundEvents.PLAYER_ATTACK_SWEEP, 0.45f, 1.7f),
            Sfx.layer(SoundEvents.TRIDENT_RETURN, 0.55f, 1.85f, 2),
            Sfx.layer(SoundEvents.CHAIN_PLACE, 0.4f, 2.0f, 1));

    private record Slice(DomainClient.ClientDomain d, Side side, float key) {}
    private static final Set<Integer> HEARD = new HashSet<>();

    private static final Map<Integer, String> BUBBLES = new HashMap<>();
    private static boolean leavingNow;

    /** Last frame's shape. */
    public static int shownPanels;
    public static int shownOpeners;
    public static int shownSlices;
    public static String lastBubble = "";
    public static boolean bubblesFit = true;
    public static float coverage;
    /** Seconds still on the clock, else 0. */
    public static int countdown;
    public static String sides = "";
    public static int firstIndex = -1;
    public static int sliceCount;
    public static float firstShare;
    public static int rained;
    public static int clashes;

    /** The domains that share the screen this instant. */
    private static List<DomainClient.ClientDomain> current(boolean[] leaving) {
        List<DomainClient.ClientDomain> out = new ArrayList<>();
        // The first caught domain picks the group; only that group is shown.
        int group = Integer.MIN_VALUE;
        DomainClient.ClientDomain first = null;
        for (DomainClient.ClientDomain d : DomainClient.domains()) {
            // Closing or popping domains never start a group, and a domain that has not been
            // caught by the cinema is skipped as the starter.
            if (d.closing >= 0 || d.pop >= 0 || !OpeningCinema.caught(d.id)) continue;
            // Past the burst, only a held domain keeps the slicing going.
            if (d.age > d.burstTick + LEAVE + 2f && !d.held) continue;
            first = d;
            group = d.group;
            break;
        }
        if (first == null) return out;
        for (DomainClient.ClientDomain d : DomainClient.domains()) {
            if (d.closing >= 0 || d.pop >= 0) continue;
            // A negative group means the domain stands alone, so only the starter itself is added.
            // Otherwise every live domain in the same group is added, whether caught or not.
            if (d == first || (group >= 0 && d.group == group)) out.add(d);
        }
        out.sort(Comparator.comparingInt(d -> d.joinOrder));
        // At most four domains share the screen.
        while (out.size() > 4) out.removeLast();
        boolean anyHeld = false, burst = false;
        for (DomainClient.ClientDomain d : out) {
            anyHeld |= d.held;
            burst |= d.age >= d.burstTick;
        }
        // Slices leave only once any domain has burst and none is held. A single held domain keeps
        // the whole group on screen.
        leaving[0] = burst && !anyHeld;
        return out;
    }

    /** Where a domain comes from, by look seed and id. Stable, so it never jumps. */
    static Side side(DomainClient.ClientDomain d) {
        // Mixes look seed and id into one hash, then folds the high bits down so the low bits used
        // by floorMod also depend on them. The side depends only on these two fields, so it stays
        // fixed for the domain's whole life.
        long h = d.lookSeed * -7046029254386353131L + d.id * -4658895280553007687L;
        h ^= h >>> 31;
        // floorMod keeps the index in 0..4 even when h is negative, where a plain % would give a
        // negative index.
        return Side.values()[Math.floorMod(h, Side.values().length)];
    }

    /**
     * Arrange who stands where: the first slice sits at ordinate 0, each later one
     * joins the left or right end of the row with the next ordinate on that side.
     */
    private static List<Slice> order(List<DomainClient.ClientDomain> show) {
        List<Slice> placed = new ArrayList<>();
        int lo = 0, hi = 0;
        for (DomainClient.ClientDomain d : show) {
            Side s = side(d);
            if (placed.isEmpty()) {
                placed.add(new Slice(d, s, 0f));
                continue;
            }
            // Ties between the two ends go LEFT for a LEFT slice and RIGHT for a RIGHT slice.
            // Vertical and middle slices fill the shorter end first, and when both ends are equal
            // the low bit of the look seed picks one.
            boolean toLeft = switch (s) {
                case LEFT -> (-lo) <= hi;
                case RIGHT -> (-lo) < hi;
                default -> (-lo) != hi ? (-lo) < hi : (d.lookSeed & 1) == 0;
            };
            // A sideways slice takes the side it actually joins on. Vertical slices
            // keep their side.
            if ((s == Side.LEFT || s == Side.RIGHT) && toLeft != (s == Side.LEFT))
                s = toLeft ? Side.LEFT : Side.RIGHT;
            float f;
            // lo only falls and hi only rises, so every ordinate is unique. Two LEFT joiners after
            // the first get -1 then -2, so the row sorted by key keeps its join order outward from
            // 0.
            if (toLeft) { lo--; f = lo; } else { hi++; f = hi; }
            placed.add(new Slice(d, s, f));
        }
        return placed;
    }

    /** Relative screen width of a slice in its row. */
    private static float weight(List<Slice> row, Slice s) {
        // Only the first slice, at key 0, is widened, and only when it has company. A lone slice
        // has nothing to be wider than.
        if (s.key != 0f || row.size() < 2) return 1f;
        // The first slice (ordinate 0) gets a wider share.
        return row.size() == 2 ? 1.5f : 1.35f;
    }

    public static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        Guard.accept("OpeningSplice.render", g, gg -> renderBody(gg, delta));
    }

    private static void renderBody(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // The frame stats are reset first so an early return never leaves last frame's values
        // behind.
        shownSlices = 0; shownOpeners = 0; shownPanels = 0; clashes = 0;
        countdown = 0;
        // With no level, the sounds heard and the bubbles are both reset, so the next world starts
        // fresh.
        if (mc.level == null) { HEARD.clear(); clearBubbles(); return; }
        if (mc.gui.hud.isHidden()) return;
        int w = g.guiWidth(), h = g.guiHeight();
        boolean[] leaving = {false};
        List<DomainClient.ClientDomain> show = current(leaving);
        leavingNow = leaving[0];
        // An empty screen clears HEARD, so the same domain ids can play their klang again in a
        // later opening.
        if (show.isEmpty()) { HEARD.clear(); clearBubbles(); return; }
        float pt = delta.getGameTimeDeltaPartialTick(false);
        float time = (mc.level.getGameTime() % 24000L) + pt;
        List<Slice> all = order(show);
        // order() appends in join order, so the last placed slice is the newest joiner.
        Slice newest = all.getLast(); // the one that just opened
        // The newest slice's entry runs from 0 to 1 over ENTER ticks. At age 3.5 of 7 that is t =
        // 0.5, and the cubic ease-out gives 1 - 0.5³ = 0.875.
        float enter = ease(Mth.clamp((newest.d.age + pt) / ENTER, 0f, 1f));
        // Screen order is by ordinate, so a slice that grows can never pass another.
        List<Slice> now = new ArrayList<>(all);
        now.sort(Comparator.comparingDouble(s -> s.key));
        // The row as it was before the newest slice joined.
        List<Slice> before = new ArrayList<>(now);
        // Takes out only the newest slice. The others keep their keys, so their old cuts can be
        // computed without it.
        before.remove(newest);
        // A grouped row shares its group seed, so every slice gets the same cut layout and lean. A
        // lone domain uses its own look seed.
        int seed = show.getFirst().group >= 0
                ? show.getFirst().groupSeed : show.getFirst().lookSeed;
        // Leaving eases in from the first domain's burst.
        DomainClient.ClientDomain first = show.getFirst();
        float leave = leavingNow
                ? ease(Mth.clamp((first.age - first.burstTick + pt) / LEAVE, 0f, 1f)) : 0f;
        sliceCount = now.size();
        firstIndex = now.indexOf(all.getFirst());
        // Share of the screen width held by the first joiner.
        float[] fe = edges(now, all.getFirst(), w, h, seed, time);
        // Takes the middle x of the first slice's left and right edges, clamped to the screen, as
        // a fraction of the width.
        firstShare = (Mth.clamp((fe[2] + fe[3]) / 2f, 0f, w) - Mth.clamp((fe[0] + fe[1]) / 2f, 0f, w)) / w;
        StringBuilder sb = new StringBuilder();
        for (Slice s : all) sb.append(sb.isEmpty() ? "" : ",").append(s.side.name().toLowerCase());
        sides = sb.toString();
        // The klang lands as each slice slices in, its pitch varying with each one.
        for (Slice s : all) {
            // HEARD.add is true only on first sight of an id, so each domain plays the klang once
            // while the splice lasts and only within its first 11 ticks. The pitch cycles through
            // 0.95, 1.05 and 1.15 with the count heard.
            if (s.d.age < 11f && HEARD.add(s.d.id) && mc.player != null)
                SfxPlayer.play(UNSHEATHE,
                        mc.player.getEyePosition(), 0.9f, 0.95f + 0.1f * (HEARD.size() % 3),
                        true, true);
        }
        float covered = 0f;
        Set<Integer> domainsShown = new HashSet<>();
        for (Slice s : all) {
            float[] edges = edges(now, s, w, h, seed, time);
            // While the newest slice enters, every edge slides from where it stood in the old row
            // to its new place.
            if (enter < 1f) {
                float[] old = s == newest
                        ? insertion(before, now, s, w, h, seed, time)
                        : edges(before, s, w, h, seed, time);
                for (int i = 0; i < 4; i++) edges[i] = Mth.lerp(enter, old[i], edges[i]);
            }
            // The quad runs past the screen by one pixel above and below. Its points are left-top,
            // left-bottom, right-bottom, right-top, in that order.
            float[] quad = {edges[0], -1, edges[1], h + 1, edges[3], h + 1, edges[2], -1};
            float in = s == newest ? enter : 1f;
            // The entering slice's picture slides in from its side.
            float sx = 0f, sy = 0f;
            if (in < 1f) {
                switch (s.side) {
                    case LEFT -> sx = -(1f - in) * w * 0.5f;
                    case RIGHT -> sx = (1f - in) * w * 0.5f;
                    case TOP -> sy = -(1f - in) * h;
                    case BOTTOM -> sy = (1f - in) * h;
                    default -> {}
                }
                // A lone top or bottom slice also grows from its own edge.
                if (all.size() == 1 && s.side == Side.TOP) quad[3] = quad[5] = Mth.lerp(in, -1, h + 1);
                if (all.size() == 1 && s.side == Side.BOTTOM) quad[1] = quad[7] = Mth.lerp(in, h + 1, -1);
            }
            if (leave > 0f) move(quad, s.side, leave, w, h);
            List<float[]> polys = region(quad, w, h);
            if (polys.isEmpty()) continue;
            // Coverage counts only slices that are settled, neither entering nor leaving.
            if (in >= 1f && leave <= 0f)
                for (float[] p : polys) covered += area(p);
            slice(g, mc, s, polys, quad, w, h, pt, time, all.size(), sx, sy, in);
            shownSlices++;
            if (domainsShown.add(s.d.id)) shownPanels++;
        }
        coverage = covered / ((float) w * h);
        // The crackling join, wherever the line runs.
        for (int i = 0; i + 1 < now.size(); i++) {
            float[] e = edges(now, now.get(i), w, h, seed, time);
            // The seam between two old slices also slides from its old row position.
            if (enter < 1f && now.get(i) != newest && now.get(i + 1) != newest) {
                float[] old = edges(before, now.get(i), w, h, seed, time);
                for (int k = 0; k < 4; k++) e[k] = Mth.lerp(enter, old[k], e[k]);
            }
            // No seam effects are drawn beside the entering slice or while the slices leave, since
            // those edges are still moving.
            if ((now.get(i + 1) == newest && enter < 1f)
                    || (now.get(i) == newest && enter < 1f)
                    || (leave > 0f)) continue;
            crackle(g, e[2], e[3], w, h, seed * 17 + i, now.get(i + 1).d.accent);
            clashImpact(g, (e[2] + e[3]) / 2f, h * 0.42f, w, h, time,
                    now.get(i).d.accent, now.get(i + 1).d.accent, seed * 31 + i);
        }
        // The row always has one fewer seam than slices, and 0 when it is empty or holds one
        // slice.
        clashes = Math.max(0, now.size() - 1);
        if (!leavingNow) countdown(g, mc, show, w, h, pt);
    }

    /**
     * Speech ids run downward from -1000, so they stay apart from ids of 0 and up.
     */
    private static int bubbleId(DomainClient.ClientDomain d) { return -1000 - d.id; }

    private static void clearBubbles() {
        // Each bubble is replaced by an empty payload so it is hidden before the map forgets it.
        for (int id : BUBBLES.keySet()) SpeechBubbles.show(
                new SpeechPayload(id, "", "", 0, 0));
        BUBBLES.clear();
    }

    /**
     * Cubic ease-out: fast at the start, settling as it nears 1. It maps 0 to 0 and 1 to 1.
     */
    private static float ease(float t) { return 1f - (1f - t) * (1f - t) * (1f - t); }

    /**
     * Edges of slice [i..i+1] of [row]: top x and bottom x of the left edge, then
     * of the right edge. Cut positions are weighted by {@link #weight} and drift
     * and lean slowly over time.
     */
    private static float[] edges(List<Slice> row, Slice s, int w, int h, int seed, float time) {
        int n = row.size();
        // A slice not in the row is treated as index 0.
        int i = Math.max(0, row.indexOf(s));
        Random base = new Random(seed);
        // The base lean is 12 to 20 degrees and the seed fixes its sign, so all seams in a group
        // lean the same way.
        float lean0 = (12f + base.nextFloat() * 8f) * (base.nextBoolean() ? 1 : -1);
        float[] out = new float[4];
        for (int side = 0; side < 2; side++) {
            int cut = i + side;
            float x;
            // The outer cuts sit 60 pixels past the screen edge, so the end slices reach past it
            // and never show a border.
            if (cut == 0) x = -60; else if (cut == n) x = w + 60;
            else {
                float before = 0f, total = 0f;
                for (int k = 0; k < n; k++) {
                    float wk = weight(row, row.get(k));
                    total += wk;
                    if (k < cut) before += wk;
                }
                // The cut sits at the weighted share of the width, plus a fixed jitter of up to
                // ±2% of the width. The jitter is seeded by cut and count, so it never changes
                // frame to frame.
                x = w * before / total
                        + w * 0.04f * (new Random(seed * 131L + cut * 7 + n).nextFloat() - .5f);
                // The cut itself drifts, slowly.
                x += w * 0.022f * Mth.sin(time * 0.05f * (0.8f + 0.13f * cut) + cut * 1.7f + seed);
                float lean = lean0 + (new Random(seed * 31L + cut)
                        .nextFloat() * 8f - 4f) + 3f * Mth.sin(time * 0.025f + cut);
                // Half of the horizontal offset over the full height. A 15 degree lean on h = 240
                // gives 120 × tan 15° ≈ 32 pixels each way.
                float half = h / 2f * (float) Math.tan(Math.toRadians(lean));
                out[side * 2] = x - half;
                out[side * 2 + 1] = x + half;
                continue;
            }
            out[side * 2] = out[side * 2 + 1] = x;
        }
        return out;
    }

    /** Where the newest slice opens FROM. */
    private static float[] insertion(List<Slice> before, List<Slice> now, Slice s, int w, int h,
                                     int seed, float time) {
        int i = now.indexOf(s);
        // An end slice slides in from off-screen; an inner one grows from its
        // neighbour's old seam.
        float x;
        // The first slice has no row to come from, so a sideways slice starts off-screen on its
        // side and any other slice starts at the centre.
        if (before.isEmpty()) {
            x = s.side == Side.LEFT ? -60 : s.side == Side.RIGHT ? w + 60 : w / 2f;
        } else if (i <= 0) {
            x = -60;
        } else if (i >= now.size() - 1) {
            x = w + 60;
        } else {
            // An inner slice starts with zero width on the seam it splits, so its neighbours
            // appear to part.
            float[] e = edges(before, now.get(i - 1), w, h, seed, time);
            // Both edges start on the left neighbour's right edge.
            return new float[]{e[2], e[3], e[2], e[3]};
        }
        return new float[]{x, x, x, x};
    }

    /** Slide a leaving slice off toward its side; a middle slice narrows to its centre. */
    private static void move(float[] quad, Side side, float away, int w, int h) {
        // `away` is clamped to 1, so a slice never moves further than fully off-screen.
        if (away <= 0f) return;
        away = Math.min(1f, away);
        float dx = 0, dy = 0;
        switch (side) {
            case LEFT -> dx = -w * 1.15f * away;
            case RIGHT -> dx = w * 1.15f * away;
            case TOP -> dy = -h * 1.05f * away;
            case BOTTOM -> dy = h * 1.05f * away;
            case MIDDLE -> {
                // Collapse to the centre line.
                float cx = (quad[0] + quad[2] + quad[4] + quad[6]) / 4f;
                // Only the x values are pulled in, so a middle slice narrows to a line and keeps
                // its full height.
                for (int k = 0; k < 4; k++) quad[k * 2] = Mth.lerp(away, quad[k * 2], cx);
                return;
            }
        }
        for (int k = 0; k < 4; k++) { quad[k * 2] += dx; quad[k * 2 + 1] += dy; }
    }

    /** The notch at the bottom centre: {left x, top y, right x}. */
    static float[] notch(int w, int h) {
        return new float[]{w / 2f - 94, h - 24, w / 2f + 94};
    }

    /**
     * The visible part of a slice: the quad clipped to the screen, minus the notch,
     * as up to three polygons.
     */
    private static List<float[]> region(float[] quad, int w, int h) {
        float[] n = notch(w, h);
        List<float[]> out = new ArrayList<>();
        // Four half-planes: x <= w+1, x >= -1, y <= h+1 and y >= -1. Each is written as a*x + b*y
        // <= c, so ">=" uses negated a, b and c.
        float[] onScreen = clip(clip(clip(clip(quad, 1, 0, w + 1), -1, 0, 1), 0, 1, h + 1), 0, -1, 1);
        add(out, clip(onScreen, 0, 1, n[1])); // above the notch
        // The lower band is then split into the parts left and right of the notch, so the notch
        // itself stays uncovered.
        float[] low = clip(onScreen, 0, -1, -n[1]); // and below its top
        add(out, clip(low, 1, 0, n[0]));  // left of the notch
        add(out, clip(low, -1, 0, -n[2])); // right of it
        return out;
    }

    private static void add(List<float[]> out, float[] p) {
        // Fewer than three points, or a sliver under half a pixel, is dropped.
        if (p.length >= 6 && area(p) > .5f) out.add(p);
    }

    /** Sutherland-Hodgman: keep the side where a*x + b*y <= c. */
    private static float[] clip(float[] p, float a, float b, float c) {
        int n = p.length / 2;
        if (n == 0) return p;
        // Each edge adds at most two points, so twice the input plus slack is always enough room.
        float[] out = new float[p.length * 2 + 4];
        int m = 0;
        for (int i = 0; i < n; i++) {
            float x0 = p[i * 2], y0 = p[i * 2 + 1];
            float x1 = p[((i + 1) % n) * 2], y1 = p[((i + 1) % n) * 2 + 1];
            float d0 = a * x0 + b * y0 - c, d1 = a * x1 + b * y1 - c;
            // Points on the line count as inside, and no crossing is added for them, so no point
            // is added twice.
            if (d0 <= 0) { out[m++] = x0; out[m++] = y0; }
            if ((d0 < 0 && d1 > 0) || (d0 > 0 && d1 < 0)) {
                // d0 and d1 have opposite signs here, so d0 - d1 is never zero.
                float t = d0 / (d0 - d1);
                out[m++] = x0 + (x1 - x0) * t;
                out[m++] = y0 + (y1 - y0) * t;
            }
        }
        // Can return fewer than three points, or none, when the polygon lies fully outside.
        return Arrays.copyOf(out, m);
    }

    private static float area(float[] p) {
        float s = 0;
        int n = p.length / 2;
        for (int i = 0; i < n; i++) {
            // Shoelace sum. Its absolute value is taken, so the point order does not matter.
            s += p[i * 2] * p[((i + 1) % n) * 2 + 1] - p[((i + 1) % n) * 2] * p[i * 2 + 1];
        }
        return Math.abs(s) / 2f;
    }

    private static float at(float[] quad, int edge, float y, int h) {
        // Gives the x of one quad edge at height y. The divisor is at least 1, so a flat quad
        // never divides by zero.
        float t = (y - quad[1]) / Math.max(1, quad[3] - quad[1]);
        return edge == 0 ? Mth.lerp(t, quad[0], quad[2]) : Mth.lerp(t, quad[6], quad[4]);
    }

    private static void slice(GuiGraphicsExtractor g, Minecraft mc, Slice s,
                              List<float[]> polys, float[] quad, int w, int h, float pt,
                              float time, int count, float sx, float sy, float in) {
        DomainClient.ClientDomain d = s.d;
        // age is in seconds here: 20 ticks make 1.
        float age = (d.age + pt) / 20f;
        // A gradient in the accent, with a white flash on the cut.
        int c0 = SpliceRenderer.lerp(d.accent, 0, 0.18f);
        int c1 = SpliceRenderer.lerp(d.accent, 0x050508, 0.72f);
        // The white flash fades out over the first 0.2 seconds.
        float flash = Mth.clamp(1f - age / 0.2f, 0f, 1f);
        if (flash > 0f) { c0 = SpliceRenderer.lerp(c0, 0xFFFFFF, flash); c1 = SpliceRenderer.lerp(c1, 0xFFFFFF, flash); }
        for (float[] p : polys) fill(g, p, quad[1], quad[3], 0xF8000000 | c0, 0xFA000000 | c1);
        float mid = (at(quad, 0, h / 2f, h) + at(quad, 1, h / 2f, h)) / 2f;
        // The opener is drawn only inside this slice's region.
        Entity e = d.ownerId >= 0 ? mc.level.getEntity(d.ownerId) : null;
        float eye = e != null ? e.getEyeHeight() : 1.62f;
        float bb = e != null ? e.getBbHeight() : 1.8f;
        float bw = e != null ? e.getBbWidth() : 0.6f;
        // An eased push over the time up to the burst.
        float progress = Mth.clamp((d.age + pt) / Math.max(1f, d.burstTick), 0f, 1f);
        float u = progress * progress * (3f - 2f * progress); // smoothstep
        // The frame moves from the shot's start to its end values.
        Shot sh = shot(d.specId);
        // The frame height in blocks is clamped to 1.2..9, so tiny or huge openers still fit.
        // scale is then pixels per block.
        float span = Mth.clamp(bb * Mth.lerp(u, sh.span0, sh.span1), 1.2f, 9f);
        float scale = (h + 2f) / span;
        float focus = eye - 0.08f * span;
        // Mirror the turn for a slice left of the first one.
        float yaw = Mth.lerp(u, sh.yaw0, sh.yaw1) * (s.key < 0 ? -1f : 1f);
        float pitch = Mth.lerp(u, sh.pitch0, sh.pitch1);
        // Rain and speech read the visible geometry.
        float x0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE;
        float y0 = Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
        for (float[] p : polys)
            for (int k = 0; k < p.length / 2; k++) {
                x0 = Math.min(x0, p[k * 2]); x1 = Math.max(x1, p[k * 2]);
                y0 = Math.min(y0, p[k * 2 + 1]); y1 = Math.max(y1, p[k * 2 + 1]);
            }
        // Cover the FULL quad, not just what is visible.
        float half = 0f;
        // half is the largest offset of any quad corner from the middle, so the picture box covers
        // the whole quad, even the clipped parts.
        for (int k = 0; k < 4; k++) half = Math.max(half, Math.abs(quad[k * 2] - mid));
        mid += sx;
        int px0 = Mth.floor(mid - half) - 1, px1 = Mth.ceil(mid + half) + 1;
        int py0 = Mth.floor(-1 + sy), py1 = Mth.ceil(h + 1 + sy);
        // Offset of the slice's middle from the box centre, in blocks.
        float camMid = (px0 + px1) / 2f;
        float shiftBlocks = (mid - camMid) / scale;
        // Their real look, without shadow, outline or name tag.
        EntityRenderState st = e instanceof LivingEntity le && le.isAlive()
                ? extract(mc, le, pt, yaw) : null;
        if (st != null) shownOpeners++;
        float fire = Mth.clamp(age * 3f, 0f, 1f) * 0.75f;
        float[][] arr = polys.toArray(new float[0][]);
        g.submitPictureInPictureRenderState(new SpliceRenderer.State(
                st, focus, span, d.accent, time, d.id * 7, px0, py0, px1, py1,
                scale, arr, bw, bb, fire, shiftBlocks, pitch));
        pencilRain(g, polys, x0, x1, h, d.accent, d.lookSeed, time);
        // Speech only once the slice has fully entered.
        float headTop = h / 2f - (eye + 0.32f - focus) * scale * Mth.cos(pitch * 0.017453292f);
        if (!leavingNow && in >= 1f) bubble(g, mc, d, quad, mid, headTop, w, h, age, x0, x1);
    }

    private static void fill(GuiGraphicsExtractor g, float[] p, float ya, float yb,
                             int top, int bottom) {
        for (float[] q : SpliceRenderer.fan(p)) {
            int[] col = new int[4];
            for (int k = 0; k < 4; k++) {
                float t = Mth.clamp((q[k * 2 + 1] - ya) / Math.max(1, yb - ya), 0f, 1f);
                col[k] = ((int) Mth.lerp(t, top >>> 24, bottom >>> 24)) << 24
                        | SpliceRenderer.lerp(top & 0xFFFFFF, bottom & 0xFFFFFF, t);
            }
            g.submitGuiElementRenderState(SpliceRenderer.Poly.flat(q, col[0], col[1], col[2], col[3]));
        }
    }

    /** The scripted part of each shot. */
    private record Shot(float span0, float span1, float yaw0, float yaw1,
                        float pitch0, float pitch1) {}

    /** The frame per domain: span, yaw and pitch, eased from start to end. */
    private static Shot shot(String spec) {
        return switch (spec) {
            case "unlimited_void" -> new Shot(1.30f, 0.95f, 30f, -4f, -6f, 0f);
            case "malevolent_shrine" -> new Shot(1.40f, 1.00f, -22f, 4f, -18f, -10f);
            case "self_embodiment_of_perfection" -> new Shot(1.35f, 0.95f, 50f, -14f, 4f, 2f);
            case "iron_mountain" -> new Shot(1.45f, 1.05f, 24f, 0f, -14f, -8f);
            case "flower_garden" -> new Shot(1.35f, 1.00f, -20f, 8f, 0f, 0f);
            case "endless_shore" -> new Shot(1.50f, 1.05f, 12f, 0f, -8f, -3f);
            case "chimera_shadow_garden" -> new Shot(1.35f, 0.95f, -38f, 2f, 4f, 0f);
            case "true_love" -> new Shot(1.30f, 0.95f, 22f, -2f, -4f, 0f);
            case "idle_death_gamble" -> new Shot(1.25f, 0.92f, 56f, -6f, -4f, 0f);
            case "time_cell_moon_palace" -> new Shot(1.35f, 0.95f, -42f, 18f, -2f, 0f);
            default -> new Shot(1.35f, 1.00f, 26f, 0f, -6f, -2f);
        };
    }

    /** A full render state, snapshotted now; null if the renderer fails. */
    @Nullable
    private static EntityRenderState extract(Minecraft mc, LivingEntity e, float pt, float yaw) {
        try {
            EntityRenderer<? super LivingEntity, ?> r = mc.getEntityRenderDispatcher().getRenderer(e);
            EntityRenderState s2 = r.createRenderState(e, pt);
            // A shadow would paint across the seam, so it is cleared.
            s2.shadowPieces.clear();      // a shadow would paint across the seam
            s2.outlineColor = 0;          // and so would a team/effect outline
            s2.nameTag = null;
            // Full brightness, whatever the local light.
            s2.lightCoords = 0xF000F0;
            if (s2 instanceof LivingEntityRenderState ls) {
                ls.bodyRot = 180f + yaw;          // face the viewer + the moment's turn
                ls.yRot = -yaw * 0.6f;            // the head turns back part of the way
                // The head pitch is kept within ±8 degrees.
                ls.xRot = Mth.clamp(ls.xRot, -8f, 8f);
            }
            return s2;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private static void bubble(GuiGraphicsExtractor g, Minecraft mc,
                               DomainClient.ClientDomain d, float[] quad, float cx, float headTop,
                               int w, int h, float age, float minX, float maxX) {
        // No bubble shows until 0.2 seconds into the slice.
        if (age < 0.2f) return;
        // A cursed spirit that cannot talk gets no bubble.
        if (mc.level != null
                && mc.level.getEntity(d.ownerId) instanceof CursedSpirit cs
                && !Speech.talks(cs.kind())) return;
        String call = call(d.specId);
        boolean named = age >= 0.9f && !d.name.isEmpty();
        String end = call.endsWith("!") ? "!" : ".";
        // One trailing '.' or '!' on the name is replaced with the call's own ending, so the two
        // never double up.
        String name = named ? (d.name.endsWith(".") || d.name.endsWith("!")
                ? d.name.substring(0, d.name.length() - 1) : d.name) + end : "";
        // Size to the actual words, then shrink whole if still too wide.
        float[] reach = SpeechBubbles.clashReach(call, name);
        float reachL = reach[0], reachR = reach[1], up = reach[2];
        float sc = Mth.clamp(h / 360f, 0.8f, 1.4f);
        // The scale is capped so the bubble is never taller than 45% of the screen.
        sc = Math.min(sc, h * 0.45f / up); // a bubble must not eat the screen
        float y = headTop - 12 * sc;
        // Room is measured between the slice's edges at both the bubble's top and
        // its foot, inside the visible span.
        float left = Math.max(Math.max(4, minX), Math.max(at(quad, 0, y - up * sc, h), at(quad, 0, y, h)));
        float right = Math.min(Math.min(w - 4, maxX), Math.min(at(quad, 1, y - up * sc, h), at(quad, 1, y, h)));
        float room = right - left;
        // Shrink to fit; too small and no bubble is drawn.
        if ((reachL + reachR) * sc > room) sc = room / (reachL + reachR);
        boolean fits = sc >= 0.45f;
        // bubblesFit only ever turns false. It ignores the first 1.2 seconds, while the slice is
        // still sliding.
        if (age > 1.2f) bubblesFit &= fits;
        if (!fits) return;
        // And it must not rise off the top.
        y = Math.max(headTop - 12 * sc, up * sc + 2);
        float bx = Mth.clamp(cx - 20 * sc, left + reachL * sc, right - reachR * sc);
        lastBubble = named ? call + " / " + name : call;
        int id = bubbleId(d);
        String key = call + "|" + name;
        // showClash runs only when the text changes, so the bubble is not restarted every frame.
        if (!key.equals(BUBBLES.get(id))) {
            BUBBLES.put(id, key);
            SpeechBubbles.showClash(id, call, name, 12000, d.accent);
        }
        SpeechBubbles.drawAt(g, id, bx, y, sc);
    }

    // The spoken call for a domain's opening.
    static String call(String spec) {
        return switch (spec) {
            case "ryu_counter" -> I18n.get("jjk.fx.domain_call.ryu");
            case "uro_counter", "iron_mountain" -> I18n.get("jjk.fx.domain_call.shout");
            default -> I18n.get("jjk.fx.domain_call.calm");
        };
    }

    /**
     * Falling pencil strokes across the slice, with a crisp head and a fading tail.
     * Seeded by the domain's look, so the picture does not jump.
     */
    private static void pencilRain(GuiGraphicsExtractor g, List<float[]> polys, float x0, float x1,
                                   int h, int accent, int seed, float time) {
        if (x1 <= x0) return;
        // The seed is fixed, so each stroke keeps its x, width, speed and phase every frame. Only
        // time moves them.
        Random r = new Random(seed * 977L + 13);
        float sec = time / 20f;
        // Stroke count follows the slice's width.
        int n = Mth.clamp((int) ((x1 - x0) / 3.2f), 8, 240);
        // Pale strokes tinted by the accent, and dark ones.
        int pale = SpliceRenderer.lerp(0xFFFFFF, accent, 0.3f);
        rained = 0;
        for (int i = 0; i < n; i++) {
            float x = x0 + r.nextFloat() * (x1 - x0);
            float wdt = 0.45f + r.nextFloat() * (r.nextInt(5) == 0 ? 1.3f : 0.6f);
            float len = h * (0.12f + r.nextFloat() * 0.5f);
            float speed = h * (0.7f + r.nextFloat() * 1.1f);
            float phase = r.nextFloat() * (h + len);
            boolean dark = r.nextInt(100) < 45;
            int a = dark ? 90 + r.nextInt(90) : 70 + r.nextInt(90);
            int col = dark ? 0x0A0A10 : pale;
            // Wraps over h + len, so a stroke falls fully out at the bottom before it comes back
            // above the top.
            float top = (phase + sec * speed) % (h + len) - len;
            float bottom = top + len;
            // Clip each stroke to this polygon's vertical span, so it cannot spill
            // onto the neighbouring polygon.
            for (float[] p : polys) {
                float[] span = spanAt(p, x);
                if (span == null) continue;
                float y0 = Math.max(top, span[0]), y1 = Math.min(bottom, span[1]);
                if (y1 - y0 < 1f) continue;
                // The alpha rises from the tail to the head, so the stroke stays faint where it is
                // clipped near its tail.
                int ct = (int) (a * Mth.clamp((y0 - top) / len, 0f, 1f)) << 24 | col;
                int cb = (int) (a * Mth.clamp((y1 - top) / len, 0f, 1f)) << 24 | col;
                g.submitGuiElementRenderState(SpliceRenderer.Poly.flat(new float[]{
                        x - wdt, y0, x - wdt, y1, x + wdt, y1, x + wdt, y0},
                        ct, cb, cb, ct));
                rained++;
            }
        }
    }

    /** The vertical extent of a convex polygon at {@code x}, or null if x misses it. */
    private static float @Nullable [] spanAt(float[] p, float x) {
        int n = p.length / 2;
        float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            float ax = p[i * 2], ay = p[i * 2 + 1];
            float bx = p[(((i + 1) % n)) * 2], by = p[(((i + 1) % n)) * 2 + 1];
            if (x < Math.min(ax, bx) || x > Math.max(ax, bx)) continue;
            // For a vertical edge, both of its ends count, and they set the low and high y.
            float y = Math.abs(bx - ax) < 1e-4f ? Math.min(ay, by)
                    : Mth.lerp((x - ax) / (bx - ax), ay, by);
            float y2 = Math.abs(bx - ax) < 1e-4f ? Math.max(ay, by) : y;
            lo = Math.min(lo, y); hi = Math.max(hi, y2);
        }
        // A single touching point gives lo == hi, which counts as a miss.
        return lo < hi ? new float[]{lo, hi} : null;
    }

    /**
     * The countdown above the notch, with a draining bar under it. Only the domain
     * with the most time left counts.
     */
    private static void countdown(GuiGraphicsExtractor g, Minecraft mc,
                                  List<DomainClient.ClientDomain> show, int w, int h, float pt) {
        int left = 0, youngest = Integer.MAX_VALUE, accent = 0xFFFFFF;
        for (var d : show) {
            // The accent follows the domain with the most time left. youngest tracks the newest
            // domain for the pop.
            if (d.windowLeft > left) { left = d.windowLeft; accent = d.accent; }
            youngest = Math.min(youngest, d.age);
        }
        countdownLeft = left;
        if (left <= 0) return;
        float secs = Math.max(0f, (left - pt) / 20f);
        // Rounds up and never shows below 1, so the number reads 1 until the time runs out.
        int shown = Math.max(1, (int) Math.ceil(secs));
        countdown = shown;
        String num = String.valueOf(shown);
        Font font = mc.font;
        // Pops in larger, settling over six ticks.
        float pop = 1f + 0.35f * Mth.clamp(1f - (youngest + pt) / 6f, 0f, 1f);
        // Each whole second (in game seconds) hits with a pulse.
        float tick = secs - (float) Math.floor(secs);
        // The pulse swells over the last 18% of each second.
        float land = 1f + 0.18f * Mth.clamp((tick - 0.82f) / 0.18f, 0f, 1f);
        float size = Math.max(2.5f, h / 95f) * pop * land;
        // Sit just above the notch.
        float cx = w / 2f, cy = notch(w, h)[1] - 14 - 4 * Math.max(2.5f, h / 95f);
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(cx, cy);
        pose.scale(size, size);
        // A slight tilt.
        pose.rotate((float) Math.toRadians(-6));
        // Dark outline, white number.
        int tw = font.width(num);
        // Eight offset copies make the one-pixel dark outline.
        for (int ox = -1; ox <= 1; ox++)
            for (int oy = -1; oy <= 1; oy++) {
                if (ox == 0 && oy == 0) continue;
                g.text(font, num, -tw / 2 + ox, -4 + oy, 0xFF0A0A0E, false);
            }
        g.text(font, num, -tw / 2, -4, 0xFFFFFFFF, false);
        pose.popMatrix();
        // Time bar under the number, draining over the last three seconds.
        float full = Math.min(w * 0.3f, 150f), len = full * Mth.clamp(secs / 3f, 0f, 1f);
        float y = notch(w, h)[1] - 6f;
        g.fill(Mth.floor(cx - full / 2f - 1f), Mth.floor(y - 1f),
                Mth.ceil(cx + full / 2f + 1f), Mth.ceil(y + 3f), 0xC00A0A0E);
        g.fill(Mth.floor(cx - len / 2f), Mth.floor(y),
                Mth.ceil(cx + len / 2f), Mth.ceil(y + 2f),
                0xFF000000 | SpliceRenderer.lerp(accent, 0xFFFFFF, 0.35f));
    }

    /**
     * Crackling lightning along a seam: a coloured glow, a dark band and a bright
     * core, with a few short forks thrown off it.
     */
    private static void crackle(GuiGraphicsExtractor g, float xTop, float xBottom, int w, int h,
                                int seed, int color) {
        // Reshaped about twenty times a second, like real arcing.
        long frame = System.nanoTime() / 50_000_000L;
        Random r = new Random(seed * 7919L + frame);
        float[] notch = notch(w, h);
        int n = Math.max(8, h / 9);
        float dx = xBottom - xTop, len = Mth.sqrt(dx * dx + h * h);
        // Perpendicular unit to the seam.
        float nx = h / len, ny = -dx / len;
        float[] lo = new float[n + 1], hi = new float[n + 1],
                clo = new float[n + 1], chi = new float[n + 1];
        for (int i = 0; i <= n; i++) {
            lo[i] = 1.6f + r.nextFloat() * (r.nextInt(5) == 0 ? 5.5f : 2.4f);
            hi[i] = 1.6f + r.nextFloat() * (r.nextInt(5) == 0 ? 5.5f : 2.4f);
            // The core is at most lo - 0.6 wide, so the dark band always shows around it.
            clo[i] = 0.3f + r.nextFloat() * Math.min(1.4f, lo[i] - 0.9f);
            chi[i] = 0.3f + r.nextFloat() * Math.min(1.4f, hi[i] - 0.9f);
        }
        int glow = 0x90000000 | (color & 0xFFFFFF);
        int ink = 0xFF0C0C10, core = 0xFFF8F6F0;
        for (int i = 0; i < n; i++) {
            float t0 = i / (float) n, t1 = (i + 1) / (float) n;
            float ax = Mth.lerp(t0, xTop, xBottom), ay = -3 + t0 * (h + 6);
            float bx = Mth.lerp(t1, xTop, xBottom), by = -3 + t1 * (h + 6);
            // Segments over the notch are skipped, but their rows of random draws were already
            // taken, so the remaining segments keep the same shape.
            if (by > notch[1] && (ax + bx) / 2f > notch[0] - 6 && (ax + bx) / 2f < notch[2] + 6)
                continue; // no lightning over the notch
            strip(g, ax, ay, bx, by, nx, ny, lo[i] + 1.4f, lo[i + 1] + 1.4f,
                    hi[i] + 1.4f, hi[i + 1] + 1.4f, glow);
            strip(g, ax, ay, bx, by, nx, ny, lo[i], lo[i + 1], hi[i], hi[i + 1], ink);
            strip(g, ax, ay, bx, by, nx, ny, clo[i], clo[i + 1], chi[i], chi[i + 1], core);
        }
        // Short fork branches thrown off the main seam.
        for (int s = 0; s < 3; s++) {
            // Each of three forks appears with chance 1 in 3.
            if (r.nextInt(3) != 0) continue;
            float t = r.nextFloat();
            float side = r.nextBoolean() ? 1f : -1f;
            float x = Mth.lerp(t, xTop, xBottom), y = -3 + t * (h + 6);
            if (y > notch[1] - 8) continue;
            float l1 = 3 + r.nextFloat() * 6, l2 = 2 + r.nextFloat() * 4;
            float x1 = x + side * nx * l1 + (r.nextFloat() - .5f) * 3;
            float y1 = y + side * ny * l1 + (r.nextFloat() - .5f) * 5;
            float x2 = x1 + side * nx * l2 + (r.nextFloat() - .5f) * 3;
            float y2 = y1 + side * ny * l2 + (r.nextFloat() - .5f) * 4;
            int c = r.nextBoolean() ? 0xFFFFFFFF
                    : 0xFF000000 | SpliceRenderer.lerp(color, 0xFFFFFF, 0.5f);
            seg(g, x, y, x1, y1, 0.7f, c);
            seg(g, x1, y1, x2, y2, 0.55f, c);
        }
    }

    /** A thick strip along the seam: widths la/lb/ha/hb at each end. */
    private static void strip(GuiGraphicsExtractor g, float ax, float ay, float bx, float by,
                              float nx, float ny, float la, float lb, float ha, float hb, int col) {
        g.submitGuiElementRenderState(SpliceRenderer.Poly.flat(new float[]{
                ax - nx * la, ay - ny * la,
                bx - nx * lb, by - ny * lb,
                bx + nx * hb, by + ny * hb,
                ax + nx * ha, ay + ny * ha}, col, col, col, col));
    }

    /** A line segment as a thin quad. */
    private static void seg(GuiGraphicsExtractor g, float ax, float ay, float bx, float by,
                            float half, int col) {
        float dx = bx - ax, dy = by - ay;
        // The length is at least 0.01, so a zero-length segment never divides by zero.
        float l = Math.max(0.01f, Mth.sqrt(dx * dx + dy * dy));
        float nx = -dy / l * half, ny = dx / l * half;
        g.submitGuiElementRenderState(SpliceRenderer.Poly.flat(new float[]{
                ax - nx, ay - ny, bx - nx, by - ny, bx + nx, by + ny, ax + nx, ay + ny},
                col, col, col, col));
    }

    /** Ticks left on the clock as of the last countdown; drives the clash urgency. */
    private static int countdownLeft = 60;

    private static void clashImpact(GuiGraphicsExtractor g, float cx, float cy, int w, int h,
                                    float time, int left, int right, int seed) {
        // As time runs out, the burst grows and pulses faster.
        float urge = 1f - Mth.clamp(countdownLeft / 60f, 0f, 1f);
        // The shape is reshuffled 1.5 times per game tick.
        long frame = (long) (time * 1.5f);
        Random r = new Random(seed * 1031L + frame);
        for (int i = 0; i < 18; i++) {
            // Even rays come from the left accent and odd rays from the right.
            boolean lft = (i & 1) == 0;
            float ang = (r.nextFloat() - 0.5f) * 1.6f;
            float far = w * (0.35f + r.nextFloat() * 0.3f);
            float near = 18f + r.nextFloat() * 30f;
            float dx = (float) Math.cos(ang) * (lft ? -1 : 1), dy = (float) Math.sin(ang);
            int col = 0x60000000 | ((lft ? left : right) & 0xFFFFFF);
            seg(g, cx + dx * far, cy + dy * far, cx + dx * near, cy + dy * near,
                    0.6f + r.nextFloat() * .8f, col);
        }
        float size = (16f + 18f * urge) * (1f + 0.12f * Mth.sin(time * (1.2f + urge * 2.5f)));
        // A jagged star, with short sparks around its rim.
        int spikes = 11;
        float[] rad = new float[spikes * 2];
        for (int k = 0; k < rad.length; k++) {
            rad[k] = (k & 1) == 0
                    ? size * (0.8f + r.nextFloat() * 0.6f)
                    : size * (0.32f + r.nextFloat() * 0.15f);
        }
        // Three layers: a dark outline, the two accents, a white core.
        for (int layer = 0; layer < 3; layer++) {
            float f = layer == 0 ? 1.18f : layer == 1 ? 1.0f : 0.55f;
            for (int k = 0; k < rad.length; k++) {
                // 22 steps of π/11 go round the full circle once, alternating tip and notch radii.
                float a0 = (float) (k * Math.PI / spikes),
                        a1 = (float) ((k + 1) * Math.PI / spikes);
                float r0 = rad[k] * f, r1 = rad[(k + 1) % rad.length] * f;
                // Two tones: whichever side the spike's direction falls on.
                boolean lh = Math.cos((a0 + a1) / 2f) < 0;
                int col = layer == 0 ? 0xFF0C0C10
                        : layer == 2 ? 0xFFFFFFFF
                        : 0xFF000000 | SpliceRenderer.lerp(lh ? left : right, 0xFFFFFF, .25f);
                g.submitGuiElementRenderState(SpliceRenderer.Poly.flat(new float[]{
                        cx, cy, cx + Mth.cos(a0) * r0, cy + Mth.sin(a0) * r0,
                        cx + Mth.cos(a1) * r1, cy + Mth.sin(a1) * r1, cx, cy},
                        col, col, col, col));
            }
        }
        for (int s = 0; s < 4 + (int) (urge * 6f); s++) {
            float a = r.nextFloat() * 6.283f;
            float l0 = size * 0.9f, l1 = size * (1.3f + r.nextFloat() * 0.9f);
            seg(g, cx + Mth.cos(a) * l0, cy + Mth.sin(a) * l0,
                    cx + Mth.cos(a) * l1, cy + Mth.sin(a) * l1, 0.7f,
                    r.nextBoolean() ? 0xFFFFFFFF : 0xFF0C0C10);
        }
    }

    /** True while the slices are leaving. */
    public static boolean leaving() { return leavingNow; }
}
