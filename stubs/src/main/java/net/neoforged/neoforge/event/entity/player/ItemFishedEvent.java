// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.player.ItemFishedEvent): only the members this mod calls.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class ItemFishedEvent extends PlayerEvent {
	private final Entity hook;

	public ItemFishedEvent(Player player, Entity hook) {
		super(player);
		this.hook = hook;
	}

	public Entity getHookEntity() {
		return hook;
	}
}
