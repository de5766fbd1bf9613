// Stand-in for Minecraft (net.minecraft.client.Options): only the members this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.server.level.ParticleStatus;

public class Options {
	public final KeyMapping keyUp = key("key.forward", 87);
	public final KeyMapping keyLeft = key("key.left", 65);
	public final KeyMapping keyDown = key("key.back", 83);
	public final KeyMapping keyRight = key("key.right", 68);
	public final KeyMapping keyJump = key("key.jump", 32);
	public final KeyMapping keyShift = key("key.sneak", 340);
	public final KeyMapping keySprint = key("key.sprint", 341);
	public final KeyMapping keySwapOffhand = key("key.swapOffhand", 70);
	public final KeyMapping keyUse = new KeyMapping("key.use", null, InputConstants.Type.MOUSE, 1, null);
	public final KeyMapping keyAttack = new KeyMapping("key.attack", null, InputConstants.Type.MOUSE, 0, null);
	/**
	 * Holds only these ten mappings, while Minecraft's array lists every game mapping and those
	 * registered by mods.
	 */
	public KeyMapping[] keyMappings = {keyAttack, keyUse, keyUp, keyLeft, keyDown, keyRight, keyJump, keyShift, keySprint, keySwapOffhand};
	public boolean pauseOnLostFocus = true;
	private CameraType cameraType = CameraType.FIRST_PERSON;
	private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
	private final OptionInstance<Integer> fov = new OptionInstance<>(70);
	private final OptionInstance<Integer> framerateLimit = new OptionInstance<>(120);
	private final OptionInstance<Integer> guiScale = new OptionInstance<>(0);
	private final OptionInstance<Boolean> enableVsync = new OptionInstance<>(true);
	private final OptionInstance<Boolean> hideLightningFlash = new OptionInstance<>(false);
	private final OptionInstance<Boolean> bobView = new OptionInstance<>(true);
	private final OptionInstance<Double> screenEffectScale = new OptionInstance<>(1.0);
	private final OptionInstance<Double> sensitivity = new OptionInstance<>(0.5);
	private final OptionInstance<CloudStatus> cloudStatus = new OptionInstance<>(CloudStatus.FANCY);
	private final OptionInstance<AttackIndicatorStatus> attackIndicator = new OptionInstance<>(AttackIndicatorStatus.CROSSHAIR);
	private final OptionInstance<InactivityFpsLimit> inactivityFpsLimit = new OptionInstance<>(InactivityFpsLimit.AFK);
	private final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);

	private static KeyMapping key(String name, int code) {
		return new KeyMapping(name, null, InputConstants.Type.KEYBOARD, code, null);
	}

	public CameraType getCameraType() {
		return cameraType;
	}

	public void setCameraType(CameraType cameraType) {
		this.cameraType = cameraType;
	}

	/**
	 * Gives the client's own setting here, while Minecraft also caps it by the view distance a
	 * server sends, when one is set.
	 */
	public int getEffectiveRenderDistance() {
		return renderDistance.get();
	}

	/**
	 * Writes nothing here, unlike Minecraft, which saves the options to the game's options file.
	 */
	public void save() {
	}

	public OptionInstance<Integer> renderDistance() {
		return renderDistance;
	}

	public OptionInstance<Integer> fov() {
		return fov;
	}

	public OptionInstance<Integer> framerateLimit() {
		return framerateLimit;
	}

	public OptionInstance<Integer> guiScale() {
		return guiScale;
	}

	public OptionInstance<Boolean> enableVsync() {
		return enableVsync;
	}

	public OptionInstance<Boolean> hideLightningFlash() {
		return hideLightningFlash;
	}

	public OptionInstance<Boolean> bobView() {
		return bobView;
	}

	public OptionInstance<Double> screenEffectScale() {
		return screenEffectScale;
	}

	public OptionInstance<Double> sensitivity() {
		return sensitivity;
	}

	public OptionInstance<CloudStatus> cloudStatus() {
		return cloudStatus;
	}

	public OptionInstance<AttackIndicatorStatus> attackIndicator() {
		return attackIndicator;
	}

	public OptionInstance<InactivityFpsLimit> inactivityFpsLimit() {
		return inactivityFpsLimit;
	}

	public OptionInstance<ParticleStatus> particles() {
		return particles;
	}
}
