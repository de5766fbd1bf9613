// Stand-in for Minecraft (net.minecraft.client.Minecraft): only the members this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.io.File;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.PlayerSkinRenderCache;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.AtlasManager;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.palette.PalettedTextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class Minecraft {
	private static final Minecraft INSTANCE = new Minecraft();

	public LocalPlayer player;
	public ClientLevel level;
	public final Gui gui = new Gui();
	public final Options options = new Options();
	public final GameRenderer gameRenderer = new GameRenderer();
	public final Font font = new Font();
	public final MouseHandler mouseHandler = new MouseHandler();
	public MultiPlayerGameMode gameMode;
	public final ParticleEngine particleEngine = new ParticleEngine();
	public final LevelRenderer levelRenderer = new LevelRenderer();
	public final File gameDirectory = new File(".");
	public HitResult hitResult;
	public Entity crosshairPickEntity;
	private Entity cameraEntity;
	private final DeltaTracker deltaTracker = new DeltaTracker();
	private final Window window = new Window();
	private final SoundManager soundManager = new SoundManager();
	private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
	private final TextureManager textureManager = new TextureManager();
	private final ModelManager modelManager = new ModelManager();
	private final LanguageManager languageManager = new LanguageManager();
	private final AtlasManager atlasManager = new AtlasManager();
	private final PlayerSkinRenderCache playerSkinRenderCache = new PlayerSkinRenderCache();
	private final ItemModelResolver itemModelResolver = new ItemModelResolver();
	private final PalettedTextureManager palettedTextureManager = new PalettedTextureManager();
	private final BlockColors blockColors = new BlockColors();
	private final EntityModelSet entityModels = new EntityModelSet();
	private ClientPacketListener connection;
	private IntegratedServer singleplayerServer;
	private final ResourceManager resourceManager = new net.minecraft.server.packs.resources.MultiPackResourceManager(net.minecraft.server.packs.PackType.CLIENT_RESOURCES);
	private boolean paused;
	private boolean running = true;
	private boolean windowActive = true;
	private int fps;
	private int rightClickDelay;

	public static Minecraft getInstance() {
		return INSTANCE;
	}

	public void execute(Runnable task) {
		task.run();
	}

	/** The client joined to its integrated server through {@code connection}, as single player joins. */
	public void join(IntegratedServer server, ClientPacketListener connection) {
		this.singleplayerServer = server;
		this.connection = connection;
	}

	/**
	 * The client's own tick between its tick events: the open screen ticks; with a player in a level, the crosshair's
	 * target is picked, the held keys act (with no screen open), the view's FOV eases, the level and its entities
	 * tick, then its particles.
	 */
	public void tick() {
		if (rightClickDelay > 0) rightClickDelay--;
		Screen screen = gui.screen();
		if (screen != null) screen.tick();
		if (player == null || level == null) return;
		gameRenderer.pick(1.0f);
		if (gui.screen() == null) handleKeybinds();
		gameRenderer.tick();
		level.tick(() -> true);
		level.tickEntities();
		particleEngine.tick();
	}

	/** One frame as the game draws it, into drawing classes that draw nothing. */
	public void renderFrame() {
		gameRenderer.render(deltaTracker);
	}

	/**
	 * The keys pressed since the last tick: swap hands; while the player uses an item, letting go of use releases it;
	 * else each attack click attacks, attack held mines on, and each use click uses; use held uses again every four
	 * ticks.
	 */
	private void handleKeybinds() {
		while (options.keySwapOffhand.consumeClick())
			if (!player.isSpectator()) NetworkRegistry.sendToServer(p -> p.connection.handlePlayerAction(new ServerboundPlayerActionPacket(
					ServerboundPlayerActionPacket.Action.SWAP_ITEM_WITH_OFFHAND, BlockPos.ZERO, Direction.DOWN)));
		if (player.isUsingItem()) {
			if (!options.keyUse.isDown()) {
				player.releaseUsingItem();
				NetworkRegistry.sendToServer(p -> p.releaseUsingItem());
			}
			while (options.keyAttack.consumeClick()) {
			}
			while (options.keyUse.consumeClick()) {
			}
		} else {
			boolean attacked = false;
			while (options.keyAttack.consumeClick()) {
				startAttack();
				attacked = true;
			}
			if (!attacked) continueAttack(options.keyAttack.isDown());
			while (options.keyUse.consumeClick()) startUseItem();
		}
		if (options.keyUse.isDown() && rightClickDelay == 0 && !player.isUsingItem()) startUseItem();
	}

	/**
	 * The attack key: offered to the interaction event, then the entity in the crosshair is attacked, or the block
	 * there starts to be mined; the hand swings.
	 */
	private void startAttack() {
		if (hitResult == null || player.isSpectator()) return;
		InputEvent.InteractionKeyMappingTriggered event = NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(
				InputEvent.InteractionKeyMappingTriggered.Kind.ATTACK, options.keyAttack, InteractionHand.MAIN_HAND));
		if (!event.isCanceled()) {
			if (hitResult instanceof EntityHitResult hit) gameMode.attack(player, hit.getEntity());
			else if (hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK)
				gameMode.startDestroyBlock(hit.getBlockPos(), hit.getDirection());
			else player.resetAttackStrengthTicker();
		}
		if (event.shouldSwingHand()) player.swing(InteractionHand.MAIN_HAND);
	}

	/** The attack key held on a block mines on; let go, or looking off the block, the mining stops. */
	private void continueAttack(boolean held) {
		if (held && hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK && !player.isSpectator()) {
			if (gameMode.continueDestroyBlock(hit.getBlockPos(), hit.getDirection())) player.swing(InteractionHand.MAIN_HAND);
		} else {
			gameMode.stopDestroyBlock();
		}
	}

	/**
	 * The use key, each hand in turn: offered to the interaction event, then the entity in the crosshair is interacted
	 * with, or the block there used with the hand's item, else the held item used; the first hand whose use takes the
	 * action ends it.
	 */
	private void startUseItem() {
		rightClickDelay = 4;
		for (InteractionHand hand : InteractionHand.values()) {
			InputEvent.InteractionKeyMappingTriggered event = NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(
					InputEvent.InteractionKeyMappingTriggered.Kind.USE_ITEM, options.keyUse, hand));
			if (event.isCanceled()) {
				if (event.shouldSwingHand()) player.swing(hand);
				return;
			}
			if (hitResult instanceof EntityHitResult hit) {
				InteractionResult result = gameMode.interact(player, hit.getEntity(), hit, hand);
				if (result != null && result.consumesAction()) {
					if (event.shouldSwingHand()) player.swing(hand);
					return;
				}
			}
			if (hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
				InteractionResult result = gameMode.useItemOn(player, hand, hit);
				if (result.consumesAction()) {
					if (event.shouldSwingHand()) player.swing(hand);
					return;
				}
			}
			if (player.getItemInHand(hand).isEmpty()) continue;
			InteractionResult result = gameMode.useItem(player, hand);
			if (result != null && result.consumesAction()) {
				if (event.shouldSwingHand()) player.swing(hand);
				return;
			}
		}
	}

	/** The client's level is now {@code level} (the server sent its player to another): its player moves into it. */
	public void setLevel(ClientLevel level) {
		if (this.level != null && player != null) this.level.getAllEntities().remove(player);
		this.level = level;
		if (player != null) {
			player.setLevel(level);
			level.addFreshEntity(player);
		}
	}

	/**
	 * Always true in this stub, while Minecraft checks that the caller runs on its own thread.
	 */
	public boolean isSameThread() {
		return true;
	}

	public void stop() {
		running = false;
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Does nothing in this stub, while Minecraft recomputes the GUI scale and resizes the open
	 * screen.
	 */
	public void resizeGui() {
	}

	public Entity getCameraEntity() {
		return cameraEntity;
	}

	public void setCameraEntity(Entity entity) {
		this.cameraEntity = entity;
	}

	public boolean isPaused() {
		// Never true here, since nothing sets paused, while Minecraft pauses a single-player game
		// behind a pausing screen.
		return paused;
	}

	public boolean isWindowActive() {
		return windowActive;
	}

	public boolean hasShiftDown() {
		// Always false in this stub, while Minecraft reports whether a shift key is held.
		return false;
	}

	public boolean shouldEntityAppearGlowing(Entity entity) {
		// Always false in this stub, while Minecraft returns true for an entity with the glowing
		// effect.
		return false;
	}

	public int getFps() {
		// Always 0 here, since nothing sets fps, while Minecraft gives the frames counted over the
		// last second.
		return fps;
	}

	public DeltaTracker getDeltaTracker() {
		return deltaTracker;
	}

	public Window getWindow() {
		return window;
	}

	public SoundManager getSoundManager() {
		return soundManager;
	}

	public ClientPacketListener getConnection() {
		return connection;
	}

	public IntegratedServer getSingleplayerServer() {
		return singleplayerServer;
	}

	public ResourceManager getResourceManager() {
		return resourceManager;
	}

	public EntityRenderDispatcher getEntityRenderDispatcher() {
		return entityRenderDispatcher;
	}

	public TextureManager getTextureManager() {
		return textureManager;
	}

	public ModelManager getModelManager() {
		return modelManager;
	}

	public LanguageManager getLanguageManager() {
		return languageManager;
	}

	public AtlasManager getAtlasManager() {
		return atlasManager;
	}

	public PlayerSkinRenderCache playerSkinRenderCache() {
		return playerSkinRenderCache;
	}

	public ItemModelResolver getItemModelResolver() {
		return itemModelResolver;
	}

	public PalettedTextureManager getPalettedTextureManager() {
		return palettedTextureManager;
	}

	public BlockColors getBlockColors() {
		return blockColors;
	}

	public EntityModelSet getEntityModels() {
		return entityModels;
	}
}
