package com.melberel.jjk.client.fx;

import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.sixeyes.SixEyesTechnique;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Six Eyes gaze marks: for an awakened player with Six Eyes, nearby entities carrying cursed energy
 * that look at the player get a fading mark at the screen edge in their direction. Computed purely
 * on the client.
 */
public final class SixEyesGaze {

    static final double RANGE = 40;
    /**
     * A mark is kept only while the gaze direction is within this many degrees of the line to the
     * player's eyes.
     */
    static final double CONE = 9; // degrees — how tight the stare must be
    private static final Map<Integer, float[]> GAZES = new HashMap<>(); // id → [alpha, bearingDeg]

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null || !p.hasData(ModAttachments.SORCERER)) {
            GAZES.clear();
            return;
        }
        SorcererData d = p.getData(ModAttachments.SORCERER);
        if (!d.awakened() || !d.hasTechnique("six_eyes")) {
            GAZES.clear();
            return;
        }
        // Every mark fades by 0.08 a tick and a stare adds 0.2, so a held stare rises by 0.12 a
        // tick net and reaches full in about 9 ticks.
        for (float[] g : GAZES.values()) g[0] = Math.max(0, g[0] - 0.08f);
        Vec3 me = p.getEyePosition();
        for (LivingEntity e : mc.level.getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(RANGE), x -> x != p)) {
            if (!SixEyesTechnique.carriesCursedEnergy(e)) continue;
            Vec3 to = me.subtract(e.getEyePosition());
            // Entities closer than 1 block are skipped, since the direction to them is unreliable.
            if (to.lengthSqr() > RANGE * RANGE || to.lengthSqr() < 1) continue;
            double cos = e.getViewVector(1f).dot(to.normalize());
            if (cos < Math.cos(Math.toRadians(CONE))) continue; // not actually looking at you
            float[] g = GAZES.computeIfAbsent(e.getId(), k -> new float[2]);
            g[0] = Math.min(1, g[0] + 0.2f);
            Vec3 rel = e.position().subtract(p.position());
            // Bearing relative to the player's facing: 0 is straight ahead, positive turns
            // clockwise, wrapped to -180..180.
            double bearing = Math.atan2(rel.z, rel.x) - Math.toRadians(p.getYRot() + 90);
            g[1] = (float) Mth.wrapDegrees(Math.toDegrees(bearing));
        }
        // Marks that have faded to zero are removed, so the map only holds entities seen recently.
        GAZES.values().removeIf(g -> g[0] <= 0);
    }

    public static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        if (GAZES.isEmpty()) return;
        int w = g.guiWidth(), h = g.guiHeight();
        for (float[] gz : GAZES.values()) {
            double a = Math.toRadians(gz[1]);
            double sx = Math.sin(a), sy = -Math.cos(a);
            // clamp onto the screen rectangle inset 3px
            double k = Math.min(Math.abs((w / 2.0 - 3) / (Math.abs(sx) < 1e-4 ? 1e-4 : sx)),
                    Math.abs((h / 2.0 - 3) / (Math.abs(sy) < 1e-4 ? 1e-4 : sy)));
            int cx = (int) (w / 2.0 + sx * k), cy = (int) (h / 2.0 + sy * k);
            int alpha = (int) (gz[0] * 70);
            // Full strength gives alpha 70; marks below 3 are skipped.
            if (alpha <= 2) continue;
            int col = (alpha << 24) | 0x9FD8FF;
            // a bar along the screen edge it sits on, plus a fainter, slightly wider halo
            boolean vertical = Math.abs(sx) * h > Math.abs(sy) * w;
            int lw = vertical ? 2 : 22, lh = vertical ? 22 : 2;
            g.fill(cx - lw / 2, cy - lh / 2, cx + lw / 2, cy + lh / 2, col);
            g.fill(cx - lw / 2 - (vertical ? 1 : 0), cy - lh / 2 - (vertical ? 0 : 1),
                    cx + lw / 2 + (vertical ? 1 : 0), cy + lh / 2 + (vertical ? 0 : 1), (alpha / 3) << 24 | 0x9FD8FF);
        }
    }

    /**
     * Number of entities currently marked, including ones still fading.
     */
    public static int felt() {
        return GAZES.size();
    }

    private SixEyesGaze() {
    }
}
