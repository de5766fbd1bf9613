package com.melberel.jjk.client.fx;

import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.util.Aim;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Effects that track an ENTITY continuously (follow it, not just start there): a pair of sustained
 * particles anchored to the entity that ride along until {@code ticks} expire or the anchor disappears.
 */
public final class Attached {

    /** Where on the entity the glow sits. */
    public static final int FEET = 0, EYES = 1, RIGHT_HAND = 2, LEFT_HAND = 3, CENTER = 4;

    /**
     * One tracked glow: two sustained particles plus the anchor data used to reposition them each
     * tick.
     */
    private static final class Glow {
        int entityId, anchor, ticks, age;
        net.minecraft.world.phys.Vec3 offset;
        float size, bright;
        FxParticle halo, core;
    }

    private static final List<Glow> GLOWS = new ArrayList<>();

    private Attached() {}

    /** Current world position for an entity anchor, or null if the entity is gone. */
    static @Nullable Vec3 anchor(int entityId, int anchor, Vec3 offset) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return null;
        Entity e = level.getEntity(entityId);
        // A removed entity may still resolve by id, so it is checked explicitly to end the glow at
        // once.
        if (e == null || e.isRemoved()) return null;
        Vec3 base = switch (anchor) {
            case EYES -> e.getEyePosition();
            // Non-living entities have no hands, so hand anchors fall back to the feet position.
            case RIGHT_HAND -> e instanceof LivingEntity le ? Aim.hand(le, true) : e.position();
            case LEFT_HAND -> e instanceof LivingEntity le ? Aim.hand(le, false) : e.position();
            case CENTER -> e.position().add(0, e.getBbHeight() * 0.5, 0);
            default -> e.position(); // FEET
        };
        return base.add(offset);
    }

    /** Attach a pulsing glow of {@code color} to an entity's anchor for {@code ticks} (stops early if its anchor dies). */
    public static void add(int entityId, int anchor, Vec3 offset, int color, float size, int ticks) {
        Glow g = new Glow();
        g.entityId = entityId; g.anchor = anchor; g.offset = offset;
        // At least one tick, so a zero or negative duration still creates a glow that ends on the
        // next tick.
        g.ticks = Math.max(1, ticks); g.size = size;
        g.halo = Emit.spawn(Emit.b(FxKind.GLOW).color(color).size(size).life(1).build(), Vec3.ZERO);
        g.core = Emit.spawn(Emit.b(FxKind.CORE).color(0xFFFFFF).to(color).size(size * 0.35f).life(1).build(), Vec3.ZERO);
        // If either spawn fails the glow is never tracked, and a particle that did spawn is left
        // as its own life(1) makes it.
        if (g.halo == null || g.core == null) return;
        // Both particles start invisible, and tick() fades them in; the supplier re-resolves the
        // anchor every frame so they follow the entity.
        g.halo.sustain().follow(() -> anchor(g.entityId, g.anchor, g.offset)).sustainTo(0f, 0.6f);
        g.core.sustain().follow(() -> anchor(g.entityId, g.anchor, g.offset)).sustainTo(0f, 0.6f);
        GLOWS.add(g);
    }

    static void tick() {
        if (GLOWS.isEmpty()) return;
        GLOWS.removeIf(g -> {
            g.age++;
            // Only the halo's liveness is checked; losing either the time budget or the anchor
            // kills both particles together.
            boolean gone = !g.halo.isAlive() || g.age > g.ticks
                    || anchor(g.entityId, g.anchor, g.offset) == null;
            if (gone) { g.halo.kill(); g.core.kill(); return true; }
            // Fade in for the first 2 ticks, out for the last 5, with a slow pulse.
            float in = Math.min(1f, g.age / 2f);
            // Example with ticks=20: k rises 0.5, 1 over ages 1 and 2, stays 1 until age 15, then
            // drops to 0 at age 20.
            float out = Math.min(1f, (g.ticks - g.age) / 5f);
            float k = Math.min(in, out);
            // Pulse ranges from 0.84 to 1.0, multiplying both the halo's alpha and its size.
            float pulse = 0.92f + 0.08f * (float) Math.sin(g.age * 0.8);
            g.halo.sustainTo(0.35f * k * pulse, (0.6f + 0.4f * k) * pulse);
            g.core.sustainTo(0.85f * k, 0.6f + 0.4f * k);
            return false;
        });
    }

    static void clear() {
        for (Glow g : GLOWS) { g.halo.kill(); g.core.kill(); }
        GLOWS.clear();
    }
}
