// Stand-in for Minecraft (net.minecraft.client.server.IntegratedServer): only the members this mod calls.
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
	/**
	 * Holds the constructing thread, not the server's own thread as in Minecraft.
	 */
	private final Thread runningThread = Thread.currentThread();

	public Thread getRunningThread() {
		return runningThread;
	}
}
