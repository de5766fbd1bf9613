// Stand-in for Minecraft (net.minecraft.world.level.gameevent.GameEvent): only the members this mod calls.
package net.minecraft.world.level.gameevent;

public class GameEvent {
	public static final GameEvent ENTITY_PLACE = new GameEvent();
}
