package com.melberel.jjk.technique.shrine.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.melberel.jjk.domain.client.DomainClient;
import com.melberel.jjk.domain.client.DomainShellRenderer;
import com.melberel.jjk.domain.client.opening.BurstRenderer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * The red opening: with walls, the default front is drawn; otherwise a flat red disc on the
 * ground plane, fading toward its center, plus a ground ring, both fading out as the burst expands.
 * No dome mask and no white-hot phase.
 */
final class PaintBurst implements BurstRenderer {
    @Override
    public float radius(DomainClient.ClientDomain d, float pt) {
        float t = d.age + pt - d.burstTick;
        if (t <= 0) return 0;
        // Example: with expandTicks 20, k reaches 1 at t = 12, and the disc is full size from then
        // on.
        float k = Math.min(1, t / d.expandTicks / 0.6f);     // full radius after 60% of the expansion
        // The radius eases out: fast at first, then slowing into the full radius. It never drops
        // below 0.5 once the burst has begun.
        return Math.max(0.5f, d.radius * (1 - (1 - k) * (1 - k)));
    }

    @Override
    @Nullable
    public DomeMask mask(DomainClient.ClientDomain d, float pt, float exp) {
        return null;
    }

    @Override
    public float whiteHot(DomainClient.ClientDomain d, float exp) {
        return 0;
    }

    @Override
    public void front(DomainClient.ClientDomain d, float pt, float exp, float r, int lon, float yClip,
                      boolean walls, PoseStack ps, SubmitNodeCollector c) {
        if (walls) { BurstRenderer.super.front(d, pt, exp, r, lon, yClip, walls, ps, c); return; }
        // Alpha fades quadratically with expansion: 1 at the start, 0.75 at half, 0 at full.
        float alpha = 1 - exp * exp;
        if (alpha <= 0.01f || r <= 0.5f) return;
        // A ring band from 9 blocks inside the edge to the edge, transparent inside and
        // tinted at the edge, drawn just above the clip plane.
        float y = yClip + 0.08f;
        float in = Math.max(0, r - 9), out = r;
        // Segment count is about two per block of radius, clamped to 32..200. Example: r = 50
        // gives 100.
        int seg = Mth.clamp(Math.round(r * 2), 32, 200);
        int ci = argb(1310723, 0f), co = argb(2752516, 0.75f * alpha);
        c.order(2).submitCustomGeometry(ps, DomainShellRenderer.TRANSLUCENT, (pose, buf) -> {
            for (int j = 0; j < seg; j++) {
                double a0 = 2 * Math.PI * j / seg, a1 = 2 * Math.PI * (j + 1) / seg;
                float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
                float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
                buf.addVertex(pose, c0 * in, y, s0 * in).setColor(ci);
                buf.addVertex(pose, c0 * out, y, s0 * out).setColor(co);
                buf.addVertex(pose, c1 * out, y, s1 * out).setColor(co);
                buf.addVertex(pose, c1 * in, y, s1 * in).setColor(ci);
            }
        });
        // The ring radius is the distance from the center to the edge of the disc drawn at the
        // clip height, that is, the hypotenuse of r and yClip.
        DomainShellRenderer.groundRing(ps, c, (float) Math.sqrt(r * r + yClip * yClip), yClip, 13899819, alpha);
    }

    private static int argb(int rgb, float alpha) {
        // Alpha is clamped to 0..255 before shifting, so values outside 0..1 cannot spill into the
        // color bits.
        return Mth.clamp((int) (alpha * 255), 0, 255) << 24 | (rgb & 0xFFFFFF);
    }
}
