// Stand-in for Minecraft (net.minecraft.client.multiplayer.ClientChunkCache): only the members this mod calls.
package net.minecraft.client.multiplayer;

public class ClientChunkCache {
	private int loadedChunksCount;

	/**
	 * Always zero here.
	 */
	public int getLoadedChunksCount() {
		return loadedChunksCount;
	}
}
