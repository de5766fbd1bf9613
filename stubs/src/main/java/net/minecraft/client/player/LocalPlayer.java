// Stand-in for Minecraft (net.minecraft.client.player.LocalPlayer): only the members this mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.resources.Identifier;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Input;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class LocalPlayer extends AbstractClientPlayer {
	public final ClientPacketListener connection;
	public ClientInput input = new ClientInput();
	private List<Identifier> activePostEffects = new ArrayList<>();
	private PermissionSet permissions = PermissionSet.NO_PERMISSIONS;
	private Input lastSentInput;
	private float yRotLast;
	private float xRotLast;
	private int lastSentSlot = -1;

	public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
		super(level, profile);
		this.connection = connection;
	}

	/**
	 * Its tick: the movement input read and offered to the input event (it walks, strafes and jumps by it), the body's
	 * tick, then what changed goes to the server: the held movement keys (even while another entity is the camera),
	 * and, while it is the camera, where it looks and the hotbar slot it holds.
	 */
	@Override
	public void tick() {
		input.tick();
		NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, input));
		xxa = input.moveVector.x;
		zza = input.moveVector.y;
		setJumping(input.keyPresses.jump());
		super.tick();
		Input keys = input.keyPresses;
		if (!keys.equals(lastSentInput)) {
			lastSentInput = keys;
			NetworkRegistry.sendToServer(p -> p.connection.handlePlayerInput(keys));
		}
		if (!isControlledCamera()) return;
		float yRot = getYRot(), xRot = getXRot();
		if (yRot != yRotLast || xRot != xRotLast) {
			yRotLast = yRot;
			xRotLast = xRot;
			NetworkRegistry.sendToServer(p -> p.connection.handleMovePlayer(yRot, xRot));
		}
		int slot = getInventory().getSelectedSlot();
		if (slot != lastSentSlot) {
			lastSentSlot = slot;
			NetworkRegistry.sendToServer(p -> p.connection.handleSetCarriedItem(slot));
		}
	}

	public PermissionSet permissions() {
		return permissions;
	}

	/**
	 * Always null, so no vehicle jumps; Minecraft returns a jumping mount.
	 */
	public LivingEntity jumpableVehicle() {
		return null;
	}

	/**
	 * Sends nothing, unlike Minecraft's respawn request.
	 */
	public void respawn() {
	}

	/** Its player on the integrated server flies as this one asks, if it may fly there. */
	@Override
	public void onUpdateAbilities() {
		boolean flying = getAbilities().flying;
		NetworkRegistry.sendToServer(p -> p.getAbilities().flying = flying && p.mayFly());
	}

	protected boolean isControlledCamera() {
		return net.minecraft.client.Minecraft.getInstance().getCameraEntity() == this;
	}

	/**
	 * Always 0; Minecraft's grows with the experience level.
	 */
	public int getXpNeededForNextLevel() {
		return 0;
	}

	/** Turned by a mouse movement: a sixth of a degree and a bit per step, looking no further than straight up or down. */
	public void turn(double yRot, double xRot) {
		float dx = (float) xRot * 0.15f, dy = (float) yRot * 0.15f;
		setXRot(Math.clamp(getXRot() + dx, -90.0f, 90.0f));
		setYRot(getYRot() + dy);
		xRotO = Math.clamp(xRotO + dx, -90.0f, 90.0f);
		yRotO += dy;
	}

	/** It swings here, and the server's player swings that hand too (the game's swing packet), seen by the others. */
	@Override
	public void swing(InteractionHand hand) {
		super.swing(hand);
		NetworkRegistry.sendToServer(p -> p.swing(hand));
	}

	/** The server closes its open menu too (the game's close packet, naming this menu's id); here the menu and its screen close. */
	@Override
	public void closeContainer() {
		int id = containerMenu.containerId;
		NetworkRegistry.sendToServer(p -> {
			if (p.containerMenu.containerId == id) p.doCloseContainer();
		});
		clientSideCloseContainer();
	}

	/** The menu closes here, and the open screen with it. */
	public void clientSideCloseContainer() {
		super.closeContainer();
		net.minecraft.client.Minecraft.getInstance().gui.setScreen(null);
	}

	public List<Identifier> getActivePostEffects() {
		return activePostEffects;
	}

	public void setActivePostEffects(List<Identifier> effects) {
		this.activePostEffects = effects;
	}
}
