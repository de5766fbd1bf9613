// Stand-in for Minecraft (net.minecraft.client.Minecraft): only the members this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.io.File;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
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
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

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

	/** The client's level is now {@code level} (the server sent its player to another): its player moves into it. */
	public void setLevel(ClientLevel level) {
		if (this.level != null && player != null) this.level.getAllEntities().remove(player);
		this.level = level;
		if (player != null) {
			player.setLevel(level);
			level.addFreshEntity(player);
		}
	}

	public boolean isSameThread() {
		return true;
	}

	public void stop() {
		running = false;
	}

	public boolean isRunning() {
		return running;
	}

	public void resizeGui() {
	}

	public Entity getCameraEntity() {
		return cameraEntity;
	}

	public void setCameraEntity(Entity entity) {
		this.cameraEntity = entity;
	}

	public boolean isPaused() {
		return paused;
	}

	public boolean isWindowActive() {
		return windowActive;
	}

	public boolean hasShiftDown() {
		return false;
	}

	public boolean shouldEntityAppearGlowing(Entity entity) {
		return false;
	}

	public int getFps() {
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
