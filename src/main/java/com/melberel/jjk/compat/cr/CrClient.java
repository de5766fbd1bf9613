package com.melberel.jjk.compat.cr;

import com.mojang.blaze3d.platform.InputConstants;
import com.melberel.jjk.client.Keys;

import net.combat_roll.client.Keybindings;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import org.lwjgl.glfw.GLFW;

/** Combat Roll keybinding contact. */
public final class CrClient {

    private CrClient() {
    }

    /**
     * Moves Combat Roll's roll key off the first slot key when the two share the same binding.
     * Returns true when the binding was changed and the options saved.
     */
    public static boolean fixKeyClash() {
        KeyMapping roll = Keybindings.roll;

        // Combat Roll's keybinding may not be registered yet, so nothing can be moved.
        if (roll == null) {
            return false;
        }

        // Acts only when the roll key shares the first slot key's binding and that binding is key
        // R; any other roll binding is left as the player set it.
        if (roll.same(Keys.SLOTS[0]) && roll.getKey().getValue() == GLFW.GLFW_KEY_R) {
            roll.setKey(InputConstants.Type.KEYBOARD.getOrCreate(GLFW.GLFW_KEY_K));
            // Rebuilds the key lookup so the new binding takes effect before the options are
            // saved.
            KeyMapping.resetMapping();
            Minecraft.getInstance().options.save();
            return true;
        }

        return false;
    }

    public static void pressRoll(boolean down) {
        if (Keybindings.roll != null) {
            Keybindings.roll.setDown(down);
        }
    }

    public static String rollKey() {
        return Keybindings.roll == null ? "none" : Keybindings.roll.getKey().getName();
    }
}
