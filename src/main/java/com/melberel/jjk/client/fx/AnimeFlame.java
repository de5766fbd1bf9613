package com.melberel.jjk.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

/**
 * A flat tongue of flame drawn as a ribbon of rows bending quadratically along
 * its direction, with an optional dark outline pushed out from a centre point,
 * plus simple glow fans and ground discs.
 */
final class AnimeFlame {
    private AnimeFlame() {
    }

    /** Position of each row along the tongue (fraction of its length) and its relative width. */
    private static final float[] ROW_T = {-0.08F, 0.08F, 0.34F, 0.66F, 1.0F};
    /**
     * ROW_T and ROW_WIDTH must stay the same length. The first row sits slightly behind the base
     * and the last width is zero, so the tongue closes to a point at t = 1.
     */
    private static final float[] ROW_WIDTH = {0.45F, 0.95F, 0.9F, 0.42F, 0F};
    private static final int ROWS = ROW_T.length;
    /**
     * These are shared scratch rows, rewritten by every tongue call, so tongue is not reentrant
     * and must not run on two threads at once.
     */
    private static final float[] LEFT_X = new float[ROWS];
    private static final float[] LEFT_Y = new float[ROWS];
    private static final float[] LEFT_Z = new float[ROWS];
    private static final float[] RIGHT_X = new float[ROWS];
    private static final float[] RIGHT_Y = new float[ROWS];
    private static final float[] RIGHT_Z = new float[ROWS];
    private static final float[] SPINE_X = new float[ROWS];
    private static final float[] SPINE_Y = new float[ROWS];
    private static final float[] SPINE_Z = new float[ROWS];

    private static final int FULL = 0x00F000F0;
    /**
     * The palette is static state that colours sets and every later tongue reads, so colours must
     * be called before the first tongue.
     */
    private static float hotR, hotG, hotB, midR, midG, midB, tipR, tipG, tipB;
    private static float baseAlpha, tipAlpha, coreK;
    /** Running count of quads emitted. */
    static int quads;

    /** Sets the palette (RGB triples), the tip fade and the core whiten for the next tongue. */
    static void colours(float hotR, float hotG, float hotB, float midR, float midG, float midB,
            float tipR, float tipG, float tipB, float alpha, float tipAlpha, float coreK) {
        AnimeFlame.hotR = hotR;
        AnimeFlame.hotG = hotG;
        AnimeFlame.hotB = hotB;
        AnimeFlame.midR = midR;
        AnimeFlame.midG = midG;
        AnimeFlame.midB = midB;
        AnimeFlame.tipR = tipR;
        AnimeFlame.tipG = tipG;
        AnimeFlame.tipB = tipB;
        AnimeFlame.baseAlpha = alpha;
        AnimeFlame.tipAlpha = tipAlpha;
        AnimeFlame.coreK = coreK;
    }

    /**
     * @param spread sideways bend of the tongue, scaled by its length and the square of the row position
     * @param cx     centre the ribbon faces away from; the outline is pushed out from it
     * @param ink    outline thickness; no outline when not positive
     * @param back   minimum push of the outline away from the centre
     */
    static void tongue(VertexConsumer buf, PoseStack.Pose pose, float gx, float gy, float gz,
            float gdx, float gdy, float gdz, float len, float width, float spread,
            float cx, float cy, float cz, float ink, float inkR, float inkG, float inkB, float back, float fullBlock) {
        // Alpha at or below 0.004 is treated as invisible. Nothing is emitted and quads is left
        // unchanged.
        if (len <= 0F || width <= 0F || baseAlpha <= 0.004F) {
            return;
        }
        float ux = gx - cx, uy = gy - cy, uz = gz - cz;
        float ul = (float) Math.sqrt(ux * ux + uy * uy + uz * uz);
        if (ul < 0.0001F) {
            return; // base at the centre — nothing to orient the ribbon against
        }
        ux /= ul;
        uy /= ul;
        uz /= ul;
        // ribbon side direction: tongue direction × view direction
        float px = gdy * uz - gdz * uy;
        float py = gdz * ux - gdx * uz;
        float pz = gdx * uy - gdy * ux;
        float pl = (float) Math.sqrt(px * px + py * py + pz * pz);
        if (pl < 0.001F) {
            px = 1F;
            py = 0F;
            pz = 0F;
        } else {
            px /= pl;
            py /= pl;
            pz /= pl;
        }
        // spine rows: the bend grows with t², each row spans its width across the side direction
        for (int i = 0; i < ROWS; i++) {
            float t = ROW_T[i];
            // The bend grows quadratically. With spread 0.5 and len 2, the row at t = 0.66 shifts
            // 0.5 * 2 * 0.4356 ≈ 0.44 sideways, and the tip shifts 1.0.
            float lift = spread * len * t * t;
            float half = width * 0.5F * ROW_WIDTH[i];
            float sx = gx + gdx * len * t + px * lift;
            float sy = gy + gdy * len * t + py * lift;
            float sz = gz + gdz * len * t + pz * lift;
            SPINE_X[i] = sx;
            SPINE_Y[i] = sy;
            SPINE_Z[i] = sz;
            LEFT_X[i] = sx - px * half;
            LEFT_Y[i] = sy - py * half;
            LEFT_Z[i] = sz - pz * half;
            RIGHT_X[i] = sx + px * half;
            RIGHT_Y[i] = sy + py * half;
            RIGHT_Z[i] = sz + pz * half;
        }
        // INK OUTLINE: a widened dark quad strip, pushed out from the centre so it sits behind the flame
        if (ink > 0F) {
            // Every outline vertex is scaled away from the centre by this same factor. With ul =
            // 2, width 0.4 and ink 0.05, k = 1 + max(back, 0.15) / 2, so back only matters once it
            // exceeds 0.15.
            float k = 1F + Math.max(back, 0.25F * width + ink) / ul;
            for (int i = 0; i < ROWS - 1; i++) {
                // The first row is pulled back along the tongue and the last row is pushed past
                // the tip, by 1.6 times the ink. This lets the outline enclose both ends and not
                // just the sides.
                float s0 = i == 0 ? -ink : 0F;
                float s1 = i + 1 == ROWS - 1 ? ink * 1.6F : 0F;
                float ai = alpha(ROW_T[i]), aj = alpha(ROW_T[i + 1]);
                vertexAt(buf, pose, LEFT_X[i] - px * ink + gdx * s0, LEFT_Y[i] - py * ink + gdy * s0, LEFT_Z[i] - pz * ink + gdz * s0, cx, cy, cz, k, inkR, inkG, inkB, ai, fullBlock);
                vertexAt(buf, pose, RIGHT_X[i] + px * ink + gdx * s0, RIGHT_Y[i] + py * ink + gdy * s0, RIGHT_Z[i] + pz * ink + gdz * s0, cx, cy, cz, k, inkR, inkG, inkB, ai, fullBlock);
                vertexAt(buf, pose, RIGHT_X[i + 1] + px * ink + gdx * s1, RIGHT_Y[i + 1] + py * ink + gdy * s1, RIGHT_Z[i + 1] + pz * ink + gdz * s1, cx, cy, cz, k, inkR, inkG, inkB, aj, fullBlock);
                vertexAt(buf, pose, LEFT_X[i + 1] - px * ink + gdx * s1, LEFT_Y[i + 1] - py * ink + gdy * s1, LEFT_Z[i + 1] - pz * ink + gdz * s1, cx, cy, cz, k, inkR, inkG, inkB, aj, fullBlock);
                quads++;
            }
        }
        // Each segment is emitted as two four-vertex quads. The left one repeats its first spine
        // vertex as the fourth corner, so it collapses to a triangle, and the right one likewise
        // ends on the spine. Keep four vertices per quad, or every later quad in the buffer
        // misaligns.
        for (int i = 0; i < ROWS - 1; i++) {
            float ti = ROW_T[i], tj = ROW_T[i + 1];
            float ai = alpha(ti), aj = alpha(tj);
            float cri = colorR(ti) * 0.8F, cgi = colorG(ti) * 0.8F, cbi = colorB(ti) * 0.8F;
            float crj = colorR(tj) * 0.8F, cgj = colorG(tj) * 0.8F, cbj = colorB(tj) * 0.8F;
            // Whitening fades from full coreK at the root to zero at the tip. The clamp keeps the
            // row at t = -0.08 from exceeding coreK.
            float ci = coreK * (1F - Mth.clamp(ti, 0F, 1F));
            float cj = coreK * (1F - Mth.clamp(tj, 0F, 1F));
            // left half: darker rim, whitened spine
            vertex(buf, pose, LEFT_X[i], LEFT_Y[i], LEFT_Z[i], cri, cgi, cbi, ai, fullBlock);
            vertex(buf, pose, SPINE_X[i], SPINE_Y[i], SPINE_Z[i], Mth.lerp(ci, colorR(ti), 1F), Mth.lerp(ci, colorG(ti), 1F), Mth.lerp(ci, colorB(ti), 1F), ai, fullBlock);
            vertex(buf, pose, SPINE_X[i + 1], SPINE_Y[i + 1], SPINE_Z[i + 1], Mth.lerp(cj, colorR(tj), 1F), Mth.lerp(cj, colorG(tj), 1F), Mth.lerp(cj, colorB(tj), 1F), aj, fullBlock);
            vertex(buf, pose, LEFT_X[i + 1], LEFT_Y[i + 1], LEFT_Z[i + 1], crj, cgj, cbj, aj, fullBlock);
            vertex(buf, pose, SPINE_X[i], SPINE_Y[i], SPINE_Z[i], Mth.lerp(ci, colorR(ti), 1F), Mth.lerp(ci, colorG(ti), 1F), Mth.lerp(ci, colorB(ti), 1F), ai, fullBlock);
            // right half: darker rim, whitened spine
            vertex(buf, pose, RIGHT_X[i], RIGHT_Y[i], RIGHT_Z[i], cri, cgi, cbi, ai, fullBlock);
            vertex(buf, pose, RIGHT_X[i + 1], RIGHT_Y[i + 1], RIGHT_Z[i + 1], crj, cgj, cbj, aj, fullBlock);
            vertex(buf, pose, SPINE_X[i + 1], SPINE_Y[i + 1], SPINE_Z[i + 1], Mth.lerp(cj, colorR(tj), 1F), Mth.lerp(cj, colorG(tj), 1F), Mth.lerp(cj, colorB(tj), 1F), aj, fullBlock);
            quads += 2;
        }
    }

    /** Emits a vertex pushed away from (cx, cy, cz) by the factor kk. */
    private static void vertexAt(VertexConsumer buf, PoseStack.Pose pose, float px, float py, float pz,
            float cx, float cy, float cz, float kk, float cr, float cg, float cb, float a, float fullBlock) {
        vertex(buf, pose, cx + (px - cx) * kk, cy + (py - cy) * kk, cz + (pz - cz) * kk, cr, cg, cb, a, fullBlock);
    }

    private static float alpha(float t) {
        float ty = Mth.clamp(t, 0F, 1F);
        // Fading by t² keeps most of the length near baseAlpha. At t = 0.5, for example, alpha is
        // only a quarter of the way toward tipAlpha.
        return Mth.lerp(ty * ty, baseAlpha, tipAlpha);
    }

    // colour gradient: hot at the root -> mid at 0.45 -> tip at the end
    private static float colorR(float t) {
        if (t < 0.45F) {
            // Negative t is clamped to 0, so rows before the base take the pure hot colour. There
            // is no upper clamp, so t above 1 would extrapolate past the tip colour.
            return Mth.lerp(Math.max(0F, t) / 0.45F, hotR, midR);
        }
        float s = (t - 0.45F) / 0.55F;
        return Mth.lerp(s, midR, tipR);
    }

    private static float colorG(float t) {
        if (t < 0.45F) {
            return Mth.lerp(Math.max(0F, t) / 0.45F, hotG, midG);
        }
        float s = (t - 0.45F) / 0.55F;
        return Mth.lerp(s, midG, tipG);
    }

    private static float colorB(float t) {
        if (t < 0.45F) {
            return Mth.lerp(Math.max(0F, t) / 0.45F, hotB, midB);
        }
        float s = (t - 0.45F) / 0.55F;
        return Mth.lerp(s, midB, tipB);
    }

    /**
     * A glow facing the viewpoint (cx, cy, cz): a fan with the given colour at the
     * centre fading to black at the rim.
     */
    static void glow(VertexConsumer buf, PoseStack.Pose pose, float gx, float gy, float gz, float size,
            float cr, float cg, float cb, float cx, float cy, float cz, float fullBlock) {
        // Billboard basis from the view direction.
        float rx;
        float rz;
        float vx = gx - cx, vy = gy - cy, vz = gz - cz;
        float vl = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
        if (vl < 0.0001F || size <= 0F) {
            return; // at the viewpoint — a billboard has no sane orientation
        }
        vx /= vl;
        vy /= vl;
        vz /= vl;
        // The side vector is the horizontal perpendicular to the view direction. When looking
        // straight up or down it degenerates, and the fallback picks x.
        rx = -vz;
        rz = vx;
        float rl = (float) Math.sqrt(rx * rx + rz * rz);
        if (rl < 0.001F) {
            rx = 1F;
            rz = 0F;
        } else {
            rx /= rl;
            rz /= rl;
        }
        // This is the cross product of the side and view vectors, worked out for a side vector
        // with no y component.
        float ux = -rz * vy, uy = rz * vx - rx * vz, uz = rx * vy;
        // Four quads, each the centre plus three rim points, covering the full circle.
        for (int seg = 0; seg < 4; seg++) {
            vertex(buf, pose, gx, gy, gz, cr, cg, cb, 1F, fullBlock);
            for (int i = 0; i < 3; i++) {
                // Each segment covers angles 2·seg to 2·seg + 2 in eighths of a turn. Its three
                // rim points are shared with the neighbouring segments, so four segments close the
                // circle.
                double a = (double) (seg * 2 + i) * Math.PI / 4F;
                float off = (float) Math.cos(a) * size;
                float up = (float) Math.sin(a) * size;
                vertex(buf, pose, gx + rx * off + ux * up, gy + uy * up, gz + rz * off + uz * up, 0F, 0F, 0F, 1F, fullBlock);
            }
            quads++;
        }
    }

    /** A flat horizontal disc of eight quads, fading to black at the rim. */
    static void disc(VertexConsumer buf, PoseStack.Pose pose, float gx, float gy, float gz, float size,
            float cr, float cg, float cb) {
        for (int seg = 0; seg < 8; seg++) {
            // The disc ignores fullBlock and passes 1, so its size is never rescaled.
            vertex(buf, pose, gx, gy, gz, cr, cg, cb, 1F, 1F);
            for (int i = 0; i < 3; i++) {
                // Each segment covers angles 2·seg to 2·seg + 2 in sixteenths of a turn, so eight
                // segments span the full circle.
                double a = (double) (seg * 2 + i) * Math.PI / 8F;
                vertex(buf,
                        pose,
                        gx + (float) Math.cos(a) * size,
                        gy,
                        gz + (float) Math.sin(a) * size,
                        0F,
                        0F,
                        0F,
                        1F,
                        1F);
            }
            quads++;
        }
    }

    /**
     * Emits one full-bright vertex, its position scaled by {@code fullBlock}, with a
     * fixed mid-texture UV and clamped colour.
     */
    static void vertex(VertexConsumer buf, PoseStack.Pose pose, float x, float y, float z,
            float r, float g, float b, float a, float fullBlock) {
        // fullBlock scales positions here, after vertexAt has already pushed them from the centre,
        // so the push is scaled along with everything else.
        buf.addVertex(pose, x * fullBlock, y * fullBlock, z * fullBlock)
           .setUv(0.5F, 0.5F)
           .setColor(Mth.clamp(r, 0F, 1F), Mth.clamp(g, 0F, 1F), Mth.clamp(b, 0F, 1F), Mth.clamp(a, 0F, 1F))
           .setLight(FULL);
    }
}
