/*
 * Applies an innate seal to the clicked block on the server through InnateSeals.seal, using up one
 * item only when that call succeeds, and adds two translated tooltip lines.
 */
package com.melberel.jjk.world;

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

/** Used on a block to apply an innate seal; consumed on success. Logic in {@link InnateSeals}. */
public class InnateSealItem extends Item
{
	public InnateSealItem(Properties p)
	{
		super(p);
	}
	
	@Override
	public InteractionResult useOn(UseOnContext ctx)
	{
		// Client-side calls, or uses with no server player, report success without sealing, so
		// only the server path reaches InnateSeals.
		if (!(ctx.getLevel() instanceof ServerLevel level) || !(ctx.getPlayer() instanceof ServerPlayer p))
			return InteractionResult.SUCCESS;
		
		// A refused seal returns FAIL and leaves the stack whole.
		if (!InnateSeals.seal(level, ctx.getClickedPos(), p))
			return InteractionResult.FAIL;
		
		// Consumed only after a successful seal.
		ctx.getItemInHand().consume(1, p);
		return InteractionResult.SUCCESS_SERVER;
	}
	
	@Override
	public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display, Consumer<Component> lines, TooltipFlag flag)
	{
		// Grey description first, then the darker line about sealing from inside.
		lines.accept(Component.translatable("item.jjk.innate_seal.desc").withStyle(ChatFormatting.GRAY));
		lines.accept(Component.translatable("item.jjk.innate_seal.inside").withStyle(ChatFormatting.DARK_GRAY));
	}
}
