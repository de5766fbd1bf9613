// Stand-in for NeoForge (net.neoforged.neoforge.common.ModConfigSpec): only the members this mod calls.
package net.neoforged.neoforge.common;

public class ModConfigSpec {
	public static class BooleanValue {
	}
	public static class Builder {
	}
	public static class ConfigValue<T> {
	}
	public static class DoubleValue {
	}
	public static class EnumValue<T> {
	}
	public static class IntValue {
	}
	public static class ListValueSpec {
	}
	public static class Range<T> {
	}
}
