/*
 * Draws the opening burst for one domain shell style, with no dome mask and no white-hot flash.
 * radius() grows the shell from the burst tick. Once the shell has a radius, front() draws a
 * translucent ring around its outline as seen from the camera. That ring is queued as custom
 * geometry on the collector, and its vertices are placed relative to the domain's visual center.
 */
package com.melberel.jjk.technique.limitless.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.melberel.jjk.domain.client.DomainClient;
import com.melberel.jjk.domain.client.DomainShellRenderer;
import com.melberel.jjk.domain.client.opening.BurstRenderer;
import com.melberel.jjk.domain.client.shell.ShellMath;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

final class InkSwallow implements BurstRenderer {

    /**
     * Elapsed time e counts ticks since burstTick, including the partial tick. The radius reaches
     * full size at 60% of expandTicks and follows a cubic ease-out. For example, with expandTicks
     * 20 and e 6, s is 0.5 and ease is 0.875, so a radius of 10 gives 8.75. Before the burst it is
     * 0, and once started it never drops below 0.35.
     */
    @Override
    public float radius(DomainClient.ClientDomain dom, float pt) {
        float e = dom.age + pt - dom.burstTick;
        if (e <= 0f) return 0f;
        float s = Math.min(1f, e / dom.expandTicks / 0.60f);
        float ease = 1f - (1f - s) * (1f - s) * (1f - s);
        return Math.max(0.35f, dom.radius * ease);
    }

    /** No dark dome mask. */
    @Override
    public @Nullable DomeMask mask(DomainClient.ClientDomain d, float pt, float expandT) {
        return null;
    }

    /** No white-hot flash. */
    @Override
    public float whiteHot(DomainClient.ClientDomain d, float expandT) {
        return 0f;
    }

    /**
     * Seen from outside the dome, draws a pale ring around its silhouette that fades
     * as the expansion progresses; segments that would dip below the floor are skipped.
     */
    @Override
    public void front(DomainClient.ClientDomain d, float pt, float expandT, float radius,
                      int seg, float floorRel, boolean wall, PoseStack pose, SubmitNodeCollector q) {
        if (!wall || radius <= 0.5f) return;
        // Camera offset from the domain's visual center, so all geometry below is built in
        // center-relative space.
        Vec3 cam = Minecraft.getInstance().gameRenderer.mainCamera().position().subtract(d.visualCenter(pt));
        double gap = cam.length();
        if (gap <= radius * 1.02) return; // camera inside or on the shell: no silhouette ring
        // f is the unit direction from the center toward the camera.
        Vector3f f = new Vector3f((float) (cam.x / gap), (float) (cam.y / gap), (float) (cam.z / gap));
        // For a sphere of radius r seen from distance g, the tangent points lie on a circle in a
        // plane r²/g from the center, with radius r·sqrt(1 − (r/g)²). For example, r 10 and g 20
        // give a plane at 5 and a circle radius of about 8.66.
        float camDist = (float) (radius * radius / gap);
        float R = (float) (radius * Math.sqrt(Math.max(0, 1f - (radius / gap) * (radius / gap))));
        Vector3f u = new Vector3f();
        Vector3f w = new Vector3f();
        // u and w are filled by ShellMath.basis from f and serve as the ring's in-plane axes.
        ShellMath.basis(f, u, w);
        // Fades with expansion, from alpha 0.55 at expandT 0 down to about 0.165 at expandT 1.
        float reveal = 1f - expandT * 0.7f;
        int hot = 0xEAF2FF;
        int cold = 0x9FB8FF;
        int innerCol = argb(hot, 0.55f * reveal);
        int outerCol = argb(cold, 0f);
        float ringIn = R * 0.992f;
        float ringOut = R * 1.035f + 0.08f;
        // Segment count scales with the outline size. At R 8.66 this rounds to 26, which clamps up
        // to 32.
        int segs = Mth.clamp(Math.round(R * 3f), 32, 160);
        float floorY = (float) (d.floorTop() - d.visualCenter(pt).y);
        q.order(1).submitCustomGeometry(pose, DomainShellRenderer.GLOW_DEPTH, (m, vc) -> {
            for (int i = 0; i < segs; i++) {
                double a0 = 2 * Math.PI * i / segs;
                double a1 = 2 * Math.PI * (i + 1) / segs;
                float c0 = (float) Math.cos(a0);
                float s0 = (float) Math.sin(a0);
                float c1 = (float) Math.cos(a1);
                float s1 = (float) Math.sin(a1);
                float x0 = camDist * f.x + c0 * u.x + s0 * w.x, y0 = camDist * f.y + c0 * u.y + s0 * w.y, z0 = camDist * f.z + c0 * u.z + s0 * w.z;
                float x1 = camDist * f.x + c1 * u.x + s1 * w.x, y1 = camDist * f.y + c1 * u.y + s1 * w.y, z1 = camDist * f.z + c1 * u.z + s1 * w.z;
                // Skips a segment when its outer start point lies more than 0.2 below the floor
                // top, measured relative to the center.
                if (camDist * f.y + ringOut * (c0 * u.y + s0 * w.y) < floorY - 0.2f) continue;
                // Each quad runs from the inner edge at innerCol to the outer edge at fully
                // transparent outerCol, so the ring fades outward.
                vc.addVertex(m, camDist * f.x + ringIn * (c0 * u.x + s0 * w.x), camDist * f.y + ringIn * (c0 * u.y + s0 * w.y), camDist * f.z + ringIn * (c0 * u.z + s0 * w.z)).setColor(innerCol);
                vc.addVertex(m, camDist * f.x + ringOut * (c0 * u.x + s0 * w.x), camDist * f.y + ringOut * (c0 * u.y + s0 * w.y), camDist * f.z + ringOut * (c0 * u.z + s0 * w.z)).setColor(outerCol);
                vc.addVertex(m, camDist * f.x + ringOut * (c1 * u.x + s1 * w.x), camDist * f.y + ringOut * (c1 * u.y + s1 * w.y), camDist * f.z + ringOut * (c1 * u.z + s1 * w.z)).setColor(outerCol);
                vc.addVertex(m, camDist * f.x + ringIn * (c1 * u.x + s1 * w.x), camDist * f.y + ringIn * (c1 * u.y + s1 * w.y), camDist * f.z + ringIn * (c1 * u.z + s1 * w.z)).setColor(innerCol);
            }
        });
    }

    /**
     * Packs alpha into the top byte, clamped to 0–255. For example, a 0.55 gives 140.
     */
    private static int argb(int rgb, float a) {
        return (Mth.clamp((int) (a * 255), 0, 255) << 24) | (rgb & 0xFFFFFF);
    }
}
