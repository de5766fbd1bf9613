package com.melberel.jjk.compat;

import com.melberel.jjk.JJK;
import com.melberel.jjk.compat.curios.CuriosCommon;

import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

/**
 * Soft dependency on Curios. Every Curios call checks loaded() first, so
 * without the mod no Curios class is touched.
 */
public final class CuriosCompat {

    public static final String MODID = "curios";

    /**
     * A null Boolean means the mod list has not been checked yet; the answer is then cached for
     * the session.
     */
    private static Boolean loaded;
    /**
     * Once set, this is never cleared, so a single failed Curios call disables the compat until
     * restart.
     */
    private static boolean broken;

    /** False when Curios is absent OR one of its calls has failed once. */
    public static boolean loaded() {
        if (loaded == null) {
            // ModList can be null very early in loading; that check then caches false for the
            // whole session.
            loaded = ModList.get() != null && ModList.get().isLoaded(MODID);
        }
        return loaded && !broken;
    }

    /** Is this item worn? Checks the real helmet slot first, then the
        Curios slots. */
    public static boolean wearing(LivingEntity entity, Item item) {
        // The vanilla helmet slot is checked even when Curios is absent or broken.
        if (entity.getItemBySlot(EquipmentSlot.HEAD).is(item)) {
            return true;
        }
        if (!loaded()) {
            return false;
        }
        try {
            return CuriosCommon.equipped(entity, item);
        } catch (Throwable t) {
            broken = true;
            JJK.LOGGER.warn("Curios compatibility disabled", t);
            return false;
        }
    }

    public static ItemStack find(LivingEntity entity, Item item) {
        if (!loaded()) {
            return ItemStack.EMPTY;
        }
        try {
            return CuriosCommon.find(entity, item);
        } catch (Throwable t) {
            broken = true;
            JJK.LOGGER.warn("Curios compatibility disabled", t);
            return ItemStack.EMPTY;
        }
    }

    public static String slotOf(LivingEntity entity, Item item) {
        // An empty string means the item is not in a Curios slot, or Curios is unavailable.
        return call(() -> CuriosCommon.slotOf(entity, item), "");
    }

    public static boolean equipEmpty(LivingEntity entity, String id, ItemStack stack) {
        // The cast unboxes the generic return, which is Boolean when going through call().
        return (boolean) call(() -> CuriosCommon.equipEmpty(entity, id, stack), false);
    }

    public static List<ItemStack> takeAll(LivingEntity entity, Item item) {
        return call(() -> CuriosCommon.takeAll(entity, item), List.of());
    }

    public static Set<String> slotTypes(LivingEntity entity) {
        return call(() -> CuriosCommon.slotTypes(entity), Set.of());
    }

    /** Guard one Curios call: any fault latches the compat off for the rest of
        the session and hands back the fallback. */
    private static <V> V call(Supplier<V> body, V fallback) {
        if (!loaded()) {
            return fallback;
        }
        try {
            return body.get();
        } catch (Throwable t) {
            broken = true;
            JJK.LOGGER.warn("Curios compatibility disabled", t);
            return fallback;
        }
    }

    private CuriosCompat() {}
}
