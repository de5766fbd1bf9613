// Stand-in for Minecraft (net.minecraft.client.KeyMapping): only the members this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

/** Every mapping made is kept; a key set or clicked reaches each mapping bound to it. */
public class KeyMapping {
	private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();
	private final String name;
	private final InputConstants.Key defaultKey;
	private final Category category;
	private InputConstants.Key key;
	private boolean isDown;
	private int clickCount;

	/**
	 * The conflict context argument is ignored here, while NeoForge's key mapping keeps it to
	 * decide when the mapping is active or conflicts.
	 */
	public KeyMapping(String name, KeyConflictContext context, InputConstants.Type type, int keyCode, Category category) {
		this.name = name;
		this.defaultKey = type.getOrCreate(keyCode);
		this.key = this.defaultKey;
		this.category = category;
		ALL.add(this);
	}

	public static void click(InputConstants.Key key) {
		for (KeyMapping m : ALL) if (m.bound(key)) m.clickCount++;
	}

	public static void set(InputConstants.Key key, boolean down) {
		if (key.getType() == InputConstants.Type.KEYBOARD) InputConstants.setKeyDown(key.getValue(), down);
		for (KeyMapping m : ALL) if (m.bound(key)) m.setDown(down);
	}

	private boolean bound(InputConstants.Key key) {
		return this.key.getType() == key.getType() && this.key.getValue() == key.getValue() && key.getValue() != -1;
	}

	/**
	 * Does nothing here, unlike Minecraft, which rebuilds its lookup from keys to mappings; click
	 * and set here check each mapping's current key instead.
	 */
	public static void resetMapping() {
	}

	public String getName() {
		return name;
	}

	public InputConstants.Key getKey() {
		return key;
	}

	public InputConstants.Key getDefaultKey() {
		return defaultKey;
	}

	public void setKey(InputConstants.Key key) {
		this.key = key;
	}

	public boolean isUnbound() {
		return key.getValue() == -1;
	}

	public boolean same(KeyMapping other) {
		return key.getType() == other.key.getType() && key.getValue() == other.key.getValue();
	}

	public boolean matches(KeyEvent event) {
		return key.getType() == InputConstants.Type.KEYBOARD && key.getValue() == event.key();
	}

	public boolean isDown() {
		return isDown;
	}

	public void setDown(boolean down) {
		this.isDown = down;
	}

	public boolean consumeClick() {
		if (clickCount == 0) return false;
		clickCount--;
		return true;
	}

	public Component getTranslatedKeyMessage() {
		return Component.translatable(key.getName());
	}

	public record Category(Identifier id) {
	}
}
