// Stand-in for Minecraft (net.minecraft.server.packs.PackType): the two kinds of pack and the folder each keeps its files in.
package net.minecraft.server.packs;

/** Data packs (read by the server) and resource packs (read by the client). */
public enum PackType {
	CLIENT_RESOURCES("assets"),
	SERVER_DATA("data");

	private final String directory;

	PackType(String directory) {
		this.directory = directory;
	}

	public String getDirectory() {
		return directory;
	}
}
