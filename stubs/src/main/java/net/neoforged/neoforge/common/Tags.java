// Stand-in for NeoForge (net.neoforged.neoforge.common.Tags): only the members this mod calls.
package net.neoforged.neoforge.common;

public class Tags {
	public static class Blocks {
	}
	public static class EntityTypes {
	}
}
