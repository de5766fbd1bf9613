// Stand-in for Minecraft (net.minecraft.client.multiplayer.MultiPlayerGameMode): only the members this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** What the client's player does to the world: done on the client as the server will do it, and sent to the server. */
public class MultiPlayerGameMode {
	/** The item in that hand used: the server uses its own stack; here the client's runs as it will. */
	public InteractionResult useItem(Player player, InteractionHand hand) {
		NetworkRegistry.sendToServer(p -> p.gameMode.useItem(p, p.level(), p.getItemInHand(hand), hand));
		ItemStack stack = player.getItemInHand(hand);
		if (player.getCooldowns().isOnCooldown(stack)) return InteractionResult.PASS;
		return stack.use(player.level(), player, hand);
	}

	/** The player interacts with the entity (the server's entity of that id), with the item in that hand. */
	public InteractionResult interact(Player player, Entity target, EntityHitResult hit, InteractionHand hand) {
		int id = target.getId();
		Vec3 at = hit.getLocation();
		NetworkRegistry.sendToServer(p -> {
			Entity on = p.level().getEntity(id);
			if (on != null) p.interactOn(on, hand, at);
		});
		return player.interactOn(target, hand, at);
	}

	/** The player attacks the entity: here, and on the server's entity of that id. */
	public void attack(Player player, Entity target) {
		int id = target.getId();
		NetworkRegistry.sendToServer(p -> {
			Entity on = p.level().getEntity(id);
			if (on != null) p.attack(on);
		});
		player.attack(target);
		player.resetAttackStrengthTicker();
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
