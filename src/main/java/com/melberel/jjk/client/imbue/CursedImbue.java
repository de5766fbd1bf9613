package com.melberel.jjk.client.imbue;

import com.melberel.jjk.ability.CursedWeapons;
import com.melberel.jjk.client.fx.AnimeImbue3D;
import com.melberel.jjk.client.fx.AnimeTechFx;
import com.mojang.blaze3d.vertex.PoseStack;

import it.unimi.dsi.fastutil.floats.FloatArrayList;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * The cursed-flame look of enchanted gear: which stacks wear it, and the anime ribbons a cursed
 * blade trails while it is held.
 */
public final class CursedImbue {

    private CursedImbue() {}

    /** Whether the stack carries a cursed enchantment (one in the {@code jjk:cursed} tag). */
    public static boolean isCursed(ItemStack stack) {
        // An empty stack is answered at once, without reading its enchantments.
        if (stack.isEmpty()) return false;
        for (Holder<Enchantment> h : stack.getEnchantments().keySet()) {
            if (h.is(CursedWeapons.CURSED_TAG)) return true;
        }
        return false;
    }

    /**
     * Submits the ribbons of a cursed stack held in a hand, once per submit, while the anime look
     * is on for techniques. The model's extents, already placed by each layer's display
     * transform, are the body the ribbons run along.
     */
    public static void ribbons(ItemStackRenderState state, PoseStack ps, SubmitNodeCollector out) {
        // Every item render state is expected to also be a CursedRenderState; any other kind
        // throws ClassCastException here.
        CursedRenderState cursed = (CursedRenderState) state;
        if (!cursed.jjk$cursed() || cursed.jjk$wispsDone() || !AnimeTechFx.on()) return;
        // The flag is set before the context check, so a state is tried once per submit even when
        // its context then rules it out.
        cursed.jjk$setWispsDone(true);
        ItemDisplayContext ctx = cursed.jjk$context();
        boolean firstPerson = ctx.firstPerson();
        // Icons, frames and dropped items keep the plain look.
        if (!firstPerson && ctx != ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                && ctx != ItemDisplayContext.THIRD_PERSON_RIGHT_HAND) return;
        // A flat run of x, y, z triples, three floats per extent point.
        FloatArrayList body = new FloatArrayList();
        state.visitExtents(v -> {
            body.add(v.x());
            body.add(v.y());
            body.add(v.z());
        });
        int look = cursed.jjk$look();
        // The look packs the flame colour above the four kind bits; it also seeds the wave so one
        // look always moves the same way.
        AnimeImbue3D.ribbons(out, ps, body.toFloatArray(), look, 0F, 1F, 0F, firstPerson, look >>> 4);
    }
}
