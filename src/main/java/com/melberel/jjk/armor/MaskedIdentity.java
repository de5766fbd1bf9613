package com.melberel.jjk.armor;

import com.melberel.jjk.Config;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Stealth of the shadow hood: while it is worn on the head and the config
 * allows it, the wearer's identity is hidden.
 */
public final class MaskedIdentity {

    private MaskedIdentity() {
    }

    /** Item id of the stealth hood. */
    public static final String STEALTH = "shadow_hood";

    /** True if the stack is the shadow hood. */
    public static boolean isMask(net.minecraft.world.item.ItemStack stack) {
        DeferredItem<JJKArmorItem> mask = JJKArmor.ITEMS.get(STEALTH);
        // Before the pieces are registered the hood is absent, so nothing counts as a mask.
        return mask != null && stack.is(mask.get());
    }

    /** True when {@code e} is a player wearing the hood and hiding identity is enabled. */
    public static boolean masked(net.minecraft.world.entity.Entity e) {
        // The config check runs last, only after the head slot holds the hood.
        return e instanceof Player p && isMask(p.getItemBySlot(EquipmentSlot.HEAD))
                && enabled();
    }

    /** True when {@code e} is a player whose skin is hidden by the worn hood. */
    public static boolean hidesSkin(net.minecraft.world.entity.Entity e) {
        DeferredItem<JJKArmorItem> stealth = JJKArmor.ITEMS.get(STEALTH);
        return e instanceof Player p && stealth != null
                && p.getItemBySlot(EquipmentSlot.HEAD).is(stealth.get())
                && enabled();
    }

    private static boolean enabled() {
        try {
            return Config.MASKS_HIDE_IDENTITY.get();
        } catch (IllegalStateException unloaded) {
            return true; // config not loaded yet
        }
    }

    /** The replacement nameplate: obfuscated filler as long as the name, clamped to 3-16 characters. */
    public static Component hiddenName(Player p) {
        int n = Math.clamp(p.getGameProfile().name().length(), 3, 16);
        return Component.literal("x".repeat(n)).withStyle(ChatFormatting.OBFUSCATED);
    }
}
