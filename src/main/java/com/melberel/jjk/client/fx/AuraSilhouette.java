package com.melberel.jjk.client.fx;

import com.melberel.jjk.fx.Flaunt;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Decides which sorcerers are outlined: living, visible entities in range with an active flaunt
 * toggle. Computed once per client tick.
 *
 * <p>An entity other than the camera is only outlined when a ray from the camera's eye reaches
 * its eye or the middle of its body without hitting a block.
 */
public final class AuraSilhouette {

    /** Outline range in blocks. */
    private static final double RANGE = 48;

    /**
     * Entity id to the darkened outline color; rebuilt from empty on every tick, so entities that
     * leave range, die or drop their flaunt stop glowing the next tick.
     */
    private static final Int2IntOpenHashMap OUTLINED = new Int2IntOpenHashMap();

    public static void tick() {
        // Cleared before the null checks so nothing stays outlined while no level, player or
        // camera exists.
        OUTLINED.clear();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        Entity cam = mc.getCameraEntity();
        if (cam == null) return;
        Vec3 eye = cam.getEyePosition();
        boolean firstPerson = mc.options.getCameraType().isFirstPerson();
        for (Entity e : mc.level.entitiesForRendering()) {
            if (!(e instanceof LivingEntity le) || !le.isAlive() || le.isInvisible()) continue;
            // Squared distance against RANGE squared: 48 blocks gives 2304, with no square root
            // per entity.
            if (le.distanceToSqr(eye) > RANGE * RANGE) continue;
            // The camera entity is not outlined in first person.
            if (le == cam && firstPerson) continue;
            SorcererData d = le.getExistingDataOrNull(ModAttachments.SORCERER);
            if (d == null || !showing(d)) continue;
            // The camera entity skips the ray test, since a ray from its own eye would say nothing
            // about it.
            if (le != cam && !visible(mc, cam, eye, le)) continue;
            OUTLINED.put(le.getId(), shadow(Flaunt.color(d)));
        }
    }

    /** Whether any active toggle is a flaunt. */
    private static boolean showing(SorcererData d) {
        for (String key : d.toggles()) {
            if (key.endsWith("/flaunt")) return true;
        }
        return false;
    }

    /**
     * True when the straight line from that eye reaches either the target's eye or the middle of
     * its body without hitting a block.
     */
    private static boolean visible(Minecraft mc, Entity cam, Vec3 eye, LivingEntity e) {
        // Two targets so an entity whose head is behind a block edge still shows when its body is
        // in view.
        for (Vec3 to : new Vec3[]{e.getEyePosition(), e.position().add(0, e.getBbHeight() * 0.5, 0)}) {
            if (mc.level.clip(new ClipContext(eye, to,
                    ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, cam)).getType() == HitResult.Type.MISS) {
                return true;
            }
        }
        return false;
    }

    /** Darkens a packed RGB color by scaling every channel to 35 %. */
    private static int shadow(int rgb) {
        int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
        // Each channel is truncated, not rounded: 0xFF becomes 89 (255 * 0.35 = 89.25), so white
        // turns to 0x595959.
        return ((int) (r * .35f) << 16) | ((int) (g * .35f) << 8) | (int) (b * .35f);
    }

    public static boolean shouldGlow(Entity e) {
        return OUTLINED.containsKey(e.getId());
    }

    /** Do not call without {@link #shouldGlow} first; the miss result would read as black. */
    public static int color(Entity e) {
        return OUTLINED.get(e.getId());
    }

    private AuraSilhouette() {
    }
}
