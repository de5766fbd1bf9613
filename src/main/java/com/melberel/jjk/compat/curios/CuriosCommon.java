package com.melberel.jjk.compat.curios;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Optional Curios contact, common code.
 */
public final class CuriosCommon {

    private CuriosCommon() {
    }

    public static boolean equipped(LivingEntity entity, Item item) {
        ICuriosItemHandler inv = CuriosApi.getCuriosInventoryOrNull(entity);

        if (inv == null) {
            return false;
        }

        // If the quick check says no, the slots are still scanned one by one before giving up.
        if (inv.isEquipped(item)) {
            return true;
        }

        // Fall back to scanning every curio slot directly.
        for (ICurioStacksHandler e : inv.getCurios().values()) {
            IDynamicStackHandler stacks = e.getStacks();

            for (int i = 0; i < stacks.getSlots(); i++) {
                // Matches by item only; a stack of any count or components counts as equipped.
                if (stacks.getStackInSlot(i).is(item)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static ItemStack find(LivingEntity entity, Item item) {
        ICuriosItemHandler inv = CuriosApi.getCuriosInventoryOrNull(entity);

        return inv == null
                ? ItemStack.EMPTY
                : inv.findFirstCurio(item).map(r -> r.stack()).orElse(ItemStack.EMPTY);
    }

    public static String slotOf(LivingEntity entity, Item item) {
        ICuriosItemHandler inv = CuriosApi.getCuriosInventoryOrNull(entity);

        // An empty string means no curio inventory or no such item, never a slot named "".
        return inv == null ? "" : inv.findFirstCurio(item).map(r -> r.slotContext().identifier()).orElse("");
    }

    /**
     * Puts a stack into the first empty curio slot of the given type. The id may be the bare slot
     * type or match the end of a namespaced one (":" + id); returns false when no such slot is
     * present or all are full.
     */
    public static boolean equipEmpty(LivingEntity entity, String id, ItemStack stack) {
        ICuriosItemHandler inv = CuriosApi.getCuriosInventoryOrNull(entity);

        if (inv == null) {
            return false;
        }

        for (Map.Entry<String, ICurioStacksHandler> e : inv.getCurios().entrySet()) {
            // The suffix match means an id like "head" also matches any namespaced "x:head", and
            // the first map entry with a free slot wins.
            if (e.getKey().equals(id) || e.getKey().endsWith(":" + id)) {
                IDynamicStackHandler stacks = e.getValue().getStacks();

                for (int i = 0; i < stacks.getSlots(); i++) {
                    if (stacks.getStackInSlot(i).isEmpty()) {
                        inv.setEquippedCurio(e.getKey(), i, stack);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Removes every curio stack of the given item, returning copies of what was removed.
     */
    public static List<ItemStack> takeAll(LivingEntity entity, Item item) {
        List<ItemStack> out = new ArrayList<>();

        ICuriosItemHandler inv = CuriosApi.getCuriosInventoryOrNull(entity);

        if (inv == null) {
            return out;
        }

        for (Map.Entry<String, ICurioStacksHandler> e : inv.getCurios().entrySet()) {
            IDynamicStackHandler stacks = e.getValue().getStacks();

            for (int i = 0; i < stacks.getSlots(); i++) {
                if (stacks.getStackInSlot(i).is(item)) {
                    // The copy is taken before the slot is cleared, so the returned stack survives
                    // the slot being emptied.
                    out.add(stacks.getStackInSlot(i).copy());
                    inv.setEquippedCurio(e.getKey(), i, ItemStack.EMPTY);
                }
            }
        }

        return out;
    }

    /** Curio slot types of the entity, plus "type=slots/stacks" entries for each. */
    public static Set<String> slotTypes(LivingEntity entity) {
        ICuriosItemHandler inv = CuriosApi.getCuriosInventoryOrNull(entity);

        if (inv == null) {
            return Set.of();
        }

        // Bare slot names come first, then the "type=slots/stacks" entries, in map order; e.g.
        // "head=1/1".
        Set<String> out = new LinkedHashSet<>(inv.getCurios().keySet());
        inv.getCurios().forEach((k, v) ->
                out.add(k + "=" + v.getSlots() + "/" + v.getStacks().getSlots()));

        return out;
    }
}
