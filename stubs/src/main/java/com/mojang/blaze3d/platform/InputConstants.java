// Stand-in for Minecraft (com.mojang.blaze3d.platform.InputConstants): only the members this mod calls.
package com.mojang.blaze3d.platform;

import net.minecraft.network.chat.Component;

public class InputConstants {
	public static final Key UNKNOWN = new Key("key.keyboard.unknown", Type.KEYBOARD, -1);

	public static boolean isKeyDown(int key) {
		return false;
	}

	public static void releaseMouse(Window window, double x, double y) {
	}

	public static final class Key {
		private final String name;
		private final Type type;
		private final int value;

		public Key(String name, Type type, int value) {
			this.name = name;
			this.type = type;
			this.value = value;
		}

		public Type getType() {
			return type;
		}

		public int getValue() {
			return value;
		}

		public String getName() {
			return name;
		}

		public Component getDisplayName() {
			return Component.translatable(name);
		}
	}

	public enum Type {
		KEYBOARD, MOUSE;

		public Key getOrCreate(int value) {
			return new Key((this == MOUSE ? "key.mouse." : "key.keyboard.") + value, this, value);
		}
	}
}
