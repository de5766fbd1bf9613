/*
 * Adds lines to a Vow Scroll's item tooltip on the client. The handler inserts a boon and price
 * count, then one coloured line per term, either with a shift hint or with each term's wrapped
 * grey description and a use hint. An insertion index is threaded through every add so the lines
 * keep their order. The wrapping helper returns the next free index.
 */
package com.melberel.jjk.vow.client;

import com.melberel.jjk.client.gui.SorcererScreen;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.vow.VowScrollItem;
import com.melberel.jjk.vow.VowTerm;
import com.melberel.jjk.vow.Vows;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * Expands the tooltip of any Vow Scroll: with shift held or in debug-details
 * mode every term's description is shown in full, otherwise each term is a
 * single coloured line so the scroll stays compact.
 */
@EventBusSubscriber(modid = "jjk", value = Dist.CLIENT)
public final class VowTooltip {

    @SubscribeEvent
    public static void tooltip(ItemTooltipEvent event) {
        if (!(event.getItemStack().getItem() instanceof VowScrollItem)) return;
        List<Component> tip = event.getToolTip();
        // Inserts just below the first line, usually the item name, or at index 0 if the tooltip
        // is empty.
        int at = Math.min(1, tip.size());
        CompoundTag contract = VowScrollItem.contract(event.getItemStack());
        // A scroll with no contract shows only the blank note.
        if (contract == null) {
            tip.add(at, Component.translatable("jjk.vow_ui.blank")
                    .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
            return;
        }
        var terms = Vows.terms(contract);
        // For example, 3 terms with 2 good give "2 boons, 1 price"; the singular key is used only
        // when a count is exactly 1.
        long boons = terms.stream().filter(t -> t.good).count();
        long prices = terms.size() - boons;
        tip.add(at++, Component.translatable("jjk.vow_ui.count",
                Component.translatable(boons == 1 ? "jjk.vow_ui.boon" : "jjk.vow_ui.boons", boons),
                Component.translatable(prices == 1 ? "jjk.vow_ui.price" : "jjk.vow_ui.prices", prices))
                .withStyle(ChatFormatting.GRAY));

        // Debug-details mode acts as if shift were held.
        boolean shift = Minecraft.getInstance().hasShiftDown() || SorcererScreen.debugDetails;
        if (!shift) {
            for (VowTerm v : terms) tip.add(at++, line(v));
            tip.add(at, Component.translatable("jjk.vow_ui.shift").withStyle(ChatFormatting.DARK_GRAY));
            return;
        }
        for (VowTerm v : terms) {
            tip.add(at++, line(v));
            // Uses the returned index so the next term follows this term's description lines.
            at = wrap(tip, at, v.descComponent().getString(), 0xA8A8A8, "  ");
        }
        tip.add(at, Component.translatable("jjk.vow_ui.use")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }

    /** One term as it renders: marker, coloured name, re-pledge stack. */
    private static Component line(VowTerm v) {
        MutableComponent line = Component.literal(v.good ? "+ " : "- ").append(v.nameComponent());
        LocalPlayer player = Minecraft.getInstance().player;
        // With no local player the count is zero, so no stack label is shown.
        int had = player == null ? 0 :
                Vows.count(player.getData(ModAttachments.SORCERER), v);
        if (had > 0) {
            // Shows the next pledge number capped at 3: had 1 gives "again" 2, had 2 gives "again"
            // 3, and had 3 or more gives "full" 3.
            line.append(Component.literal(" "))
                    .append(Component.translatable(had >= 3
                            ? "jjk.vow.stack.full" : "jjk.vow.stack.again",
                            Math.min(had + 1, 3)));
        }
        return line.withColor(v.color());
    }

    /**
     * Line width passed to the font splitter.
     */
    private static final int WRAP = 210;

    private static int wrap(List<Component> tip, int at, String text, int color, String indent) {
        // The indent is added after splitting, so it does not count toward the width.
        for (var chunk : Minecraft.getInstance().font.getSplitter().splitLines(text, WRAP, Style.EMPTY))
            tip.add(at++, Component.literal(indent + chunk.getString()).withColor(color));
        return at;
    }

    private VowTooltip() {}
}
