// Stand-in for Minecraft (com.mojang.blaze3d.platform.InputConstants): only the members this mod calls.
package com.mojang.blaze3d.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.chat.Component;

public class InputConstants {
	public static final int KEY_0 = 48;
	public static final int KEY_1 = 49;
	public static final int KEY_A = 65;
	public static final Key UNKNOWN = new Key("key.keyboard.unknown", Type.KEYBOARD, -1);

	/** The keyboard keys held down now. */
	private static final Set<Integer> HELD = ConcurrentHashMap.newKeySet();

	public static boolean isKeyDown(int key) {
		return HELD.contains(key);
	}

	/** A keyboard key pressed or let go. */
	public static void setKeyDown(int key, boolean down) {
		// Key state comes only from setKeyDown in this stub, unlike Minecraft, which asks GLFW
		// about the window's keys.
		if (down) HELD.add(key);
		else HELD.remove(key);
	}

	/**
	 * Does nothing in this stub, unlike Minecraft, which puts the cursor back in normal mode at x,
	 * y.
	 */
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
