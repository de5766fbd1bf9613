// Stand-in for NeoForge (net.neoforged.neoforge.network.handling.IPayloadContext): only the members this mod calls.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

/** Where a received payload came from. */
public interface IPayloadContext {
	Player player();

	CompletableFuture<Void> enqueueWork(Runnable task);
}
