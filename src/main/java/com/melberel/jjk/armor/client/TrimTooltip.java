/*
 * Appends set-bonus lines to the tooltip of any trimmed item: one for the cursed trim material and
 * one for the seal trim pattern, each showing how many matching pieces the viewing player wears.
 * The two checks are independent, so an item with both gets both lines.
 */
package com.melberel.jjk.armor.client;

import com.melberel.jjk.armor.JJKArmor;
import com.melberel.jjk.armor.TrimBonuses;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.equipment.trim.ArmorTrim;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/** Trim tooltips show how many matching trimmed pieces the player wears, highlighted at four or more. */
@EventBusSubscriber(modid = "jjk", value = Dist.CLIENT)
public final class TrimTooltip {
    private TrimTooltip() {}

    @SubscribeEvent
    public static void tooltip(ItemTooltipEvent event) {
        ArmorTrim trim = event.getItemStack().get(DataComponents.TRIM);
        if (trim == null) {
            return;
        }
        Player player = event.getEntity();
        if (trim.material().is(JJKArmor.CURSED_TRIM)) {
            // Tooltips built without a player show a count of zero.
            int count = player == null ? 0 : TrimBonuses.countMaterial(player, JJKArmor.CURSED_TRIM);
            // The count fills the translation's argument; at four or more worn pieces the line
            // turns light purple, so a count of three shows dark purple.
            event.getToolTip().add(Component.translatable("tooltip.jjk.trim.cursed", count)
                    .withStyle(count >= 4 ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.DARK_PURPLE));
        }
        if (trim.pattern().is(JJKArmor.SEAL_TRIM)) {
            int count = player == null ? 0 : TrimBonuses.countPattern(player, JJKArmor.SEAL_TRIM);
            event.getToolTip().add(Component.translatable("tooltip.jjk.trim.seal", count)
                    .withStyle(count >= 4 ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        }
    }
}
