/*
 * Writes a stack straight into slot 0 of the "head" curio type, and does nothing when the entity
 * has no curios inventory.
 */
package com.melberel.jjk.compat.curios;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/** Test helper: puts a stack into the first head curio slot. */
public final class CuriosTest {

    public static void equipHead(LivingEntity entity, ItemStack stack) {
        ICuriosItemHandler inv = CuriosApi.getCuriosInventoryOrNull(entity);

        if (inv != null) {
            // Replaces whatever already sits in that slot, without checking that it is empty.
            inv.setEquippedCurio("head", 0, stack);
        }
    }

    private CuriosTest() {
    }
}
