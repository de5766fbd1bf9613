// Stand-in for Minecraft (net.minecraft.server.level.TicketType): only the members this mod calls.
package net.minecraft.server.level;

public class TicketType {
	public static final TicketType ENDER_PEARL = new TicketType();
}
