// Stand-in for NeoForge (net.neoforged.neoforge.common.CommonHooks): only the members this mod calls.
package net.neoforged.neoforge.common;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class CommonHooks {
	private CommonHooks() {
	}

	/** Posts a LivingKnockBackEvent and gives it back. */
	public static LivingKnockBackEvent onLivingKnockBack(LivingEntity target, float strength, double ratioX, double ratioZ) {
		return NeoForge.EVENT_BUS.post(new LivingKnockBackEvent(target, strength, ratioX, ratioZ));
	}

	/** Posts a LeftClickBlock event for a start-destroy action and gives it back. */
	public static PlayerInteractEvent.LeftClickBlock onLeftClickBlock(Player player, BlockPos pos, Direction face,
			ServerboundPlayerActionPacket.Action action) {
		return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, face,
				PlayerInteractEvent.LeftClickBlock.Action.START));
	}

	/** The player throws the stack (the toss event is posted there): the item entity, or null when cancelled. */
	public static ItemEntity onPlayerTossEvent(Player player, ItemStack item, boolean includeName, Prediction prediction) {
		return player.drop(item, false, prediction);
	}
}
