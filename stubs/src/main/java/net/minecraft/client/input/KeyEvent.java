// Stand-in for Minecraft (net.minecraft.client.input.KeyEvent): only the members this mod calls.
package net.minecraft.client.input;

import org.lwjgl.glfw.GLFW;

public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
	public boolean isEscape() {
		return key == GLFW.GLFW_KEY_ESCAPE;
	}

	public boolean isConfirmation() {
		return key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_SPACE || key == GLFW.GLFW_KEY_KP_ENTER;
	}

	public boolean isCycleFocus() {
		return key == GLFW.GLFW_KEY_TAB;
	}

	public boolean isLeft() {
		return key == GLFW.GLFW_KEY_LEFT;
	}

	public boolean isRight() {
		return key == GLFW.GLFW_KEY_RIGHT;
	}

	public boolean isUp() {
		return key == GLFW.GLFW_KEY_UP;
	}

	public boolean isDown() {
		return key == GLFW.GLFW_KEY_DOWN;
	}

	public boolean hasShiftDown() {
		return (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
	}
}
