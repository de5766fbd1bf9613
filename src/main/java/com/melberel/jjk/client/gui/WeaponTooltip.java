/*
 * Adds a shift-toggled description to tooltips of items registered under the jjk namespace, other
 * than vow scrolls. It re-runs the item's own appendHoverText into a side list: without shift (and
 * with SorcererScreen.debugDetails off) those lines are removed from the tooltip and a dark grey
 * hold-shift hint goes under the name; with shift, the translation under item.jjk.<path>.desc is
 * wrapped and inserted right after the name.
 */
package com.melberel.jjk.client.gui;

import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/** Adds the lang-file description to this mod's item tooltips while shift is held. */
@EventBusSubscriber(modid = "jjk", value = Dist.CLIENT)
public final class WeaponTooltip {

    /**
     * Maximum line width, in font width units, passed to StringSplitter.splitLines when wrapping
     * the description.
     */
    private static final int WRAP = 220;

    @SubscribeEvent
    public static void tooltip(net.neoforged.neoforge.event.entity.player.ItemTooltipEvent event) {
        net.minecraft.resources.Identifier id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(event.getItemStack().getItem());
        // Items from other namespaces return before any work is done.
        if (!id.getNamespace().equals("jjk")) return;
        ItemStack stack = event.getItemStack();
        if (stack.getItem() instanceof com.melberel.jjk.vow.VowScrollItem) return;
        // For an item with registry path x the key is item.jjk.x.desc.
        String key = "item.jjk." + id.getPath() + ".desc";
        boolean desc = net.minecraft.locale.Language.getInstance().has(key);
        java.util.List<net.minecraft.network.chat.Component> tip = event.getToolTip();
        // The lines the item adds itself, captured into a side list so the default view can hide them.
        java.util.List<net.minecraft.network.chat.Component> own = new java.util.ArrayList<>();
        try {
            stack.getItem().appendHoverText(stack, event.getContext(),
                    stack.getOrDefault(net.minecraft.core.component.DataComponents.TOOLTIP_DISPLAY,
                            net.minecraft.world.item.component.TooltipDisplay.DEFAULT),
                    own::add, event.getFlags());
        } catch (RuntimeException ignored) {
            // A failed call hides nothing: with an empty side list the default view only adds the
            // hint.
            own.clear();
        }
        // An item with neither a description nor lines of its own keeps its tooltip untouched.
        if (!desc && own.isEmpty()) return;
        // Insertion point just below the item name, or 0 if the tooltip is empty.
        int at = Math.min(1, tip.size());
        if (!net.minecraft.client.Minecraft.getInstance().hasShiftDown() && !SorcererScreen.debugDetails) {
            // Default view: drop the item's own lines below the name and show the hold-shift hint.
            for (net.minecraft.network.chat.Component c : own) {
                // Searching from index 1 keeps the name line from being matched; i + 1 maps back
                // to the full list, and only the first equal line is removed for each captured
                // line.
                int i = tip.subList(1, tip.size()).indexOf(c);
                if (i >= 0) tip.remove(i + 1);
            }
            tip.add(at, net.minecraft.network.chat.Component.translatable("tooltip.jjk.hold_shift")
                    .withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
            return;
        }
        // With shift held but no description key, the item's own lines stay and nothing is added.
        if (!desc) return;
        net.minecraft.client.StringSplitter splitter =
                net.minecraft.client.Minecraft.getInstance().font.getSplitter();
        // Each newline in the translation starts a new paragraph, wrapped separately.
        for (String para : net.minecraft.locale.Language.getInstance().getOrDefault(key).split("\n")) {
            for (net.minecraft.network.chat.FormattedText line : splitter.splitLines(para, WRAP,
                    net.minecraft.network.chat.Style.EMPTY)) {
                net.minecraft.network.chat.Component c =
                        net.minecraft.network.chat.Component.literal(line.getString())
                                .withStyle(net.minecraft.ChatFormatting.GRAY);
                // Lines whose text already appears anywhere in the tooltip are skipped; at
                // advances only on insert, so a tooltip [name, A] with description X\nY becomes
                // [name, X, Y, A].
                if (tip.stream().noneMatch(t -> t.getString().equals(line.getString())))
                    tip.add(at++, c);
            }
        }
    }

    private WeaponTooltip() {
    }
}
