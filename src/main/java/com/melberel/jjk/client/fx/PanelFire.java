package com.melberel.jjk.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.melberel.jjk.client.anime.AnimeStyle;

import net.minecraft.client.renderer.SubmitNodeCollector;

/**
 * The flame behind a panel: the anime aura when that style is on, otherwise a VoxelAura with
 * its own panel tuning.
 */
public final class PanelFire {

    /** VoxelAura tuning for panels: wide, short and dense. */
    static final float WIDE = 2.6f, TALL = 1.35f, DENSE = 2.2f;

    public static void draw(int key, PoseStack pose, SubmitNodeCollector collector, float width, float height, int color, float power, float level) {
        // The anime path ignores power, and the aura sizes are passed unscaled.
        if (AnimeStyle.on(AnimeStyle.Category.SHOW_OF_FORCE))
            AnimeAura.panel(pose, collector, width, height, color, level, key);
        else
            VoxelAura.panel(
                    key, pose, collector, width * WIDE, height * TALL, color, Math.max(power, 1f), level, DENSE);
    }

    private PanelFire() { }
}
