// Stand-in for Minecraft (net.minecraft.client.multiplayer.MultiPlayerGameMode): only the members this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;

public class MultiPlayerGameMode {
	public InteractionResult useItem(Player player, InteractionHand hand) {
		return null;
	}

	public InteractionResult interact(Player player, Entity target, EntityHitResult hit, InteractionHand hand) {
		return null;
	}

	public void attack(Player player, Entity target) {
	}

	public boolean startDestroyBlock(BlockPos pos, Direction face) {
		return false;
	}

	public void stopDestroyBlock() {
	}

	public boolean hasExperience() {
		return true;
	}

	public void dropItem(Player player, boolean fullStack) {
	}
}
