// Stand-in for Minecraft (net.minecraft.client.player.LocalPlayer): only the members this mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.LivingEntity;

public class LocalPlayer extends AbstractClientPlayer {
	public final ClientPacketListener connection;
	public ClientInput input = new ClientInput();
	private List<Identifier> activePostEffects = new ArrayList<>();
	private PermissionSet permissions = PermissionSet.NO_PERMISSIONS;

	public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
		super(level, profile);
		this.connection = connection;
	}

	public PermissionSet permissions() {
		return permissions;
	}

	public LivingEntity jumpableVehicle() {
		return null;
	}

	public void respawn() {
	}

	/** Its player on the integrated server flies as this one asks, if it may fly there. */
	@Override
	public void onUpdateAbilities() {
		Minecraft mc = Minecraft.getInstance();
		ServerPlayer server = mc.getSingleplayerServer() == null ? null : mc.getSingleplayerServer().getPlayerList().getPlayer(getUUID());
		if (server != null) server.getAbilities().flying = getAbilities().flying && server.mayFly();
	}

	protected boolean isControlledCamera() {
		return net.minecraft.client.Minecraft.getInstance().getCameraEntity() == this;
	}

	public int getXpNeededForNextLevel() {
		return 0;
	}

	public void turn(double yRot, double xRot) {
	}

	public List<Identifier> getActivePostEffects() {
		return activePostEffects;
	}

	public void setActivePostEffects(List<Identifier> effects) {
		this.activePostEffects = effects;
	}
}
