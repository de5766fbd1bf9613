/*
 * Declares the mod's key mappings in a single category and registers them when the mod-bus
 * registration event fires. Keyboard mappings go through key(), which builds the translation key
 * and sets the in-game conflict context. clashesWithSlot and label are helpers for showing
 * bindings: one detects a shared binding with a slot key, the other shortens a binding's name.
 */
package com.melberel.jjk.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.melberel.jjk.JJK;

import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import org.lwjgl.glfw.GLFW;

/** Client-side key bindings. */
public final class Keys {

    /**
     * The category must be registered before the mappings that use it, which register() does
     * first.
     */
    public static final KeyMapping.Category CATEGORY =
            new KeyMapping.Category(JJK.id("jujutsu"));

    /**
     * Example: key("slot_1", GLFW_KEY_R) yields a keyboard mapping with translation key
     * "key.jjk.slot_1" defaulting to R.
     */
    private static KeyMapping key(String name, int defaultKey) {
        return new KeyMapping("key.jjk." + name, KeyConflictContext.IN_GAME,
                InputConstants.Type.KEYBOARD, defaultKey, CATEGORY);
    }

    /**
     * The array order is the slot order: index 0 is slot 1 on R, index 3 is slot 4 on X.
     */
    public static final KeyMapping[] SLOTS = {
            key("slot_1", GLFW.GLFW_KEY_R),
            key("slot_2", GLFW.GLFW_KEY_G),
            key("slot_3", GLFW.GLFW_KEY_V),
            key("slot_4", GLFW.GLFW_KEY_X),
    };
    public static final KeyMapping PRESET =
            key("preset", GLFW.GLFW_KEY_Z);
    public static final KeyMapping MENU =
            key("menu", GLFW.GLFW_KEY_J);
    /** Flight toggle. */
    public static final KeyMapping FLIGHT =
            key("flight", InputConstants.UNKNOWN.getValue()); // unbound by default
    public static final KeyMapping WHEEL =
            key("wheel", GLFW.GLFW_KEY_LEFT_ALT);

    /**
     * Built directly rather than through key() because that helper only creates keyboard mappings,
     * and this one is a mouse button.
     */
    public static final KeyMapping CAST = new KeyMapping("key.jjk.cast", KeyConflictContext.IN_GAME,
            InputConstants.Type.MOUSE, 4, CATEGORY);

    private Keys() {}

    public static void register(RegisterKeyMappingsEvent event) {
        event.registerCategory(CATEGORY);
        for (KeyMapping k : SLOTS) event.register(k);
        event.register(PRESET);
        event.register(MENU);
        event.register(FLIGHT);
        event.register(WHEEL);
        event.register(CAST);
    }

    /** True when a bound {@code key} is also bound to one of the slots. */
    public static boolean clashesWithSlot(KeyMapping key) {
        // Unbound keys never clash; without this check an unbound key could match an unbound slot.
        if (key.isUnbound()) return false;
        for (KeyMapping s : SLOTS) if (!s.isUnbound() && s.same(key)) return true;
        return false;
    }

    /** Binding name cut to at most three characters. */
    public static String label(KeyMapping key) {
        String s = key.getTranslatedKeyMessage().getString();
        // Example: a binding shown as "Left Alt" is cut to "Lef", while "R" is returned unchanged.
        return s.length() > 3 ? s.substring(0, 3) : s;
    }
}
