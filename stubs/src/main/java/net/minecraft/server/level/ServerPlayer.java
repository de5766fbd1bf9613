// Stand-in for Minecraft (net.minecraft.server.level.ServerPlayer): only the members this mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ServerPlayer extends Player {
	public ServerGamePacketListenerImpl connection;
	public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
	public boolean syncVelocity;
	private final ServerStatsCounter stats;
	private final PlayerAdvancements advancements = new PlayerAdvancements();
	private Entity camera = this;
	private RespawnConfig respawnConfig;
	private Input lastClientInput = new Input(false, false, false, false, false, false, false);

	public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile) {
		super(level, gameProfile);
		stats = server.getPlayerList().getPlayerStats(gameProfile);
	}

	@Override
	public ServerLevel level() {
		return (ServerLevel) super.level();
	}

	/** Into another level it leaves the old level's players, and the changed-dimension event follows. */
	@Override
	public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yRot, float xRot, boolean resetCamera) {
		ServerLevel from = level();
		if (!super.teleportTo(level, x, y, z, relatives, yRot, xRot, resetCamera)) return false;
		if (from != level) {
			from.players().remove(this);
			NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.dimension(), level.dimension()));
		}
		return true;
	}

	/** The menu opens on the player's client too: a client menu of its type, shown by the screen registered for it. */
	@Override
	public OptionalInt openMenu(MenuProvider provider) {
		OptionalInt id = super.openMenu(provider);
		MenuType<?> type = containerMenu.getType();
		if (id.isPresent() && type != null) {
			Component title = provider.getDisplayName();
			NetworkRegistry.sendToPlayer(this, () -> MenuScreens.create(type, Minecraft.getInstance(), id.getAsInt(), title));
		}
		return id;
	}

	/** Its client closes the menu and its screen too (the game's close packet); here the menu closes. */
	@Override
	public void closeContainer() {
		NetworkRegistry.sendToPlayer(this, () -> {
			if (Minecraft.getInstance().player != null) Minecraft.getInstance().player.clientSideCloseContainer();
		});
		doCloseContainer();
	}

	/** The menu closes here only: its removal runs and the inventory menu is open again. */
	public void doCloseContainer() {
		super.closeContainer();
	}

	/**
	 * Printed to standard output here; the game sends it to the player's client.
	 */
	public void sendSystemMessage(Component component) {
		System.out.println(component.getString());
	}

	/**
	 * The overlay flag is ignored and the message is printed like any other; the game shows an
	 * overlay message above the hotbar.
	 */
	public void sendSystemMessage(Component component, boolean overlay) {
		System.out.println(component.getString());
	}

	public void sendOverlayMessage(Component component) {
	}

	public GameType gameMode() {
		return gameMode == null ? GameType.SURVIVAL : gameMode.getGameModeForPlayer();
	}

	/**
	 * Into another mode (false if it is in it already): the change event first, then the abilities of that mode
	 * (creative: may fly, builds instantly, invulnerable; spectator: flies, invulnerable; else none of these), sent
	 * to its client.
	 */
	public boolean setGameMode(GameType gameMode) {
		if (gameMode == gameMode()) return false;
		NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangeGameModeEvent(this, gameMode));
		this.gameMode.changeGameModeForPlayer(gameMode);
		Abilities abilities = getAbilities();
		boolean creative = gameMode == GameType.CREATIVE, spectator = gameMode == GameType.SPECTATOR;
		abilities.mayfly = abilities.invulnerable = creative || spectator;
		abilities.instabuild = creative;
		abilities.flying = spectator || creative && abilities.flying;
		onUpdateAbilities();
		return true;
	}

	/** Its client's player takes these abilities (may fly reading the creative-flight attribute too). */
	@Override
	public void onUpdateAbilities() {
		if (!NetworkRegistry.joined(this)) return;
		Abilities mine = getAbilities(), theirs = Minecraft.getInstance().player.getAbilities();
		theirs.flying = mine.flying;
		theirs.mayfly = mayFly();
		theirs.instabuild = mine.instabuild;
		theirs.invulnerable = mine.invulnerable;
		theirs.setFlyingSpeed(mine.getFlyingSpeed());
	}

	@Override
	public boolean isCreative() {
		return gameMode() == GameType.CREATIVE;
	}

	@Override
	public boolean isSpectator() {
		return gameMode() == GameType.SPECTATOR;
	}

	public void setExperienceLevels(int levels) {
		experienceLevel = levels;
	}

	/**
	 * This stub sets the total. The game's setExperiencePoints sets the points within the current
	 * level and works out the progress bar from them.
	 */
	public void setExperiencePoints(int points) {
		totalExperience = points;
	}

	public ServerStatsCounter getStats() {
		return stats;
	}

	@Override
	public void awardStat(net.minecraft.stats.Stat<?> stat, int amount) {
		stats.setValue(this, stat, stats.getValue(stat) + amount);
	}

	public PlayerAdvancements getAdvancements() {
		return advancements;
	}

	public Entity getCamera() {
		return camera;
	}

	public void setCamera(Entity camera) {
		this.camera = camera == null ? this : camera;
	}

	public RespawnConfig getRespawnConfig() {
		return respawnConfig;
	}

	/** Where it comes back: its own respawn point where it has one, else the overworld's spawn (not where it died). */
	public TeleportTransition findRespawnPositionAndUseSpawnBlock(boolean useCharge,
			TeleportTransition.PostTeleportTransition postTransition) {
		MinecraftServer server = level().getServer();
		LevelData.RespawnData at = respawnConfig != null ? respawnConfig.respawnData() : server.overworld().getRespawnData();
		ServerLevel to = server.getLevel(at.dimension());
		if (to == null) to = server.overworld();
		return new TeleportTransition(to, Vec3.atBottomCenterOf(at.pos()), Vec3.ZERO, getYRot(), getXRot(), postTransition);
	}

	/**
	 * Always false here; the game reports whether the player's connection has gone.
	 */
	public boolean hasDisconnected() {
		return false;
	}

	public Input getLastClientInput() {
		return lastClientInput;
	}

	public void setLastClientInput(Input input) {
		this.lastClientInput = input;
	}

	/** The server moving the player here, each step it walks, strafes and jumps by the keys its client holds. */
	@Override
	protected void serverAiStep() {
		zza = (lastClientInput.forward() ? 1 : 0) - (lastClientInput.backward() ? 1 : 0);
		xxa = (lastClientInput.left() ? 1 : 0) - (lastClientInput.right() ? 1 : 0);
		setJumping(lastClientInput.jump());
	}

	public Vec3 getKnownMovement() {
		return getDeltaMovement();
	}

	public record RespawnConfig(LevelData.RespawnData respawnData) {
	}
}
