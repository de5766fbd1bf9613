/*
 * Places a cursed seal on the clicked block through CursedSeals, spends one item only when sealing
 * succeeds, and shows a two-line tooltip.
 */
package com.melberel.jjk.econ;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;

/** Cursed seal: right-click a sealable block to seal it to the user. */
public class CursedSealItem extends Item {
    public CursedSealItem(Properties p) {
        super(p);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        // On the client, or with no server player, it returns SUCCESS and seals nothing.
        if (!(ctx.getLevel() instanceof ServerLevel level) || !(ctx.getPlayer() instanceof ServerPlayer p))
            return InteractionResult.SUCCESS;
        // FAIL on unsealable blocks and on blocks already sealed (seal refuses those), leaving the
        // item untouched.
        if (!CursedSeals.sealable(level, ctx.getClickedPos())) return InteractionResult.FAIL;
        if (!CursedSeals.seal(level, ctx.getClickedPos(), p)) return InteractionResult.FAIL;
        // consume leaves the stack alone for players with infinite materials, such as creative
        // mode.
        ctx.getItemInHand().consume(1, p);
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> builder, TooltipFlag flag) {
        // A gray description line, then a darker hint about lifting the seal.
        builder.accept(Component.translatable("item.jjk.cursed_seal.desc").withStyle(ChatFormatting.GRAY));
        builder.accept(Component.translatable("item.jjk.cursed_seal.lift").withStyle(ChatFormatting.DARK_GRAY));
    }
}
