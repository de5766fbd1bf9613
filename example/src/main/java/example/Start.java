package example;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.JJKClient;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.config.ModConfigs;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Does the loader's part, and no more: constructs the mod on the stand-in buses, registers its
 * {@code @EventBusSubscriber} classes, posts the registration, setup, server and command events,
 * logs one operator player in, and runs the command lines given as arguments as that player
 * would type them. {@code client} as the first argument also starts the client side.
 */
public final class Start {

    /** Registries in the order the loader fills them: a block must exist before its item. */
    static final List<ResourceKey<? extends Registry<?>>> REGISTRIES = List.of(
            Registries.SOUND_EVENT, Registries.DATA_COMPONENT_TYPE, Registries.MOB_EFFECT,
            Registries.PARTICLE_TYPE, Registries.POTION, Registries.BLOCK, Registries.ENTITY_TYPE,
            Registries.ITEM, Registries.BLOCK_ENTITY_TYPE, Registries.CREATIVE_MODE_TAB, Registries.MENU,
            Registries.CUSTOM_STAT, Registries.TRIGGER_TYPE, Registries.STRUCTURE_TYPE,
            Registries.STRUCTURE_PIECE, Registries.FEATURE_TYPE, Registries.POINT_OF_INTEREST_TYPE,
            Registries.VILLAGER_PROFESSION, Registries.MAP_DECORATION_TYPE,
            NeoForgeRegistries.Keys.ATTACHMENT_TYPES, NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS,
            NeoForgeRegistries.Keys.CONDITION_CODECS);

    /**
     * The one bus every mod event goes through; postAwaited casts it to EventBus to list its event
     * types, so it has to stay one.
     */
    public final IEventBus modBus = new EventBus(true);
    public final MinecraftServer server;
    public final ServerLevel level;
    /**
     * Fixed at construction; decides whether tick() and stop() also post the client's events and
     * handle clientbound payloads.
     */
    private final boolean client;
    /**
     * Not final: tick() puts the respawned player here once the old body is removed.
     */
    public ServerPlayer player;
    /** The events posted on the mod bus, in order. */
    public final List<Event> posted = new ArrayList<>();
    /** Entries of the mod each registry received, by registry id. */
    public final LinkedHashMap<String, Integer> registered = new LinkedHashMap<>();

    /** Constructs the mod and brings the stand-in server up with {@code playerName} logged in. */
    public Start(boolean client, String playerName) throws IOException, URISyntaxException {
        this.client = client;
        // The game's built-in content has to be set up before any level, registry lookup or mod
        // class touches it.
        Bootstrap.bootStrap();
        // join() casts the server to IntegratedServer, so client mode must get one.
        server = client ? new IntegratedServer() : new MinecraftServer();
        level = new ServerLevel(server, Level.OVERWORLD);
        ModContainer container = new ModContainer(JJK.MODID, modBus);
        // The common part of the mod is built before the client part, both on the same container
        // and bus.
        new JJK(modBus, container);
        if (client) new JJKClient(modBus, container);
        // Subscriber classes go on both buses, since the annotation does not say which one a
        // listener's event is posted on; this happens before the registration events so that their
        // listeners hear them.
        for (Class<?> c : subscribers(client)) {
            modBus.register(c);
            NeoForge.EVENT_BUS.register(c);
        }
        // Follows the order of REGISTRIES, so a registry's entries can look up those already
        // filled.
        for (ResourceKey<? extends Registry<?>> key : REGISTRIES) {
            Registry<?> registry = registry(key);
            post(new RegisterEvent(key, registry));
            // Counts only the ids of the mod's namespace, after the event, as the entry shown for
            // that registry.
            registered.put(key.identifier().toString(), (int) registry.keySet().stream()
                    .filter(id -> id.getNamespace().equals(JJK.MODID)).count());
        }
        // Listeners fill this map; it goes into DefaultAttributes before any of the mod's living
        // entities can be made.
        Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes = new HashMap<>();
        post(new EntityAttributeCreationEvent(attributes));
        DefaultAttributes.putAll(attributes);
        // One contents event per tab, after the items and tabs are registered.
        BuiltInRegistries.CREATIVE_MODE_TAB.listElements().forEach(tab -> post(new BuildCreativeModeTabContentsEvent(tab.key())));
        // Runs after the events above are kept in posted, so postAwaited skips them, and before
        // config loading and common setup.
        postAwaited(false);
        // Configs are loaded before common setup, so setup code sees their values.
        ModConfigs.getModConfigs(JJK.MODID).forEach(c -> post(new ModConfigEvent.Loading(c)));
        post(new FMLCommonSetupEvent());
        if (client) {
            // The client's own plain events come only after common setup.
            postAwaited(true);
            // The game makes its entity and player renderers first, then hands them out for the layers.
            EntityRenderDispatcher renderers = Minecraft.getInstance().getEntityRenderDispatcher();
            // The renderers must exist before AddLayers hands their maps out, or the layer
            // listeners get empty maps.
            renderers.createRenderers();
            post(new EntityRenderersEvent.AddLayers(renderers.renderers(), renderers.playerRenderers(), new EntityModelSet()));
            post(new FMLClientSetupEvent());
        }

        // The overworld comes first, then the other two vanilla dimensions.
        server.addLevel(level);
        server.addLevel(new ServerLevel(server, Level.NETHER));
        server.addLevel(new ServerLevel(server, Level.END));
        // Each dimension file becomes a level: "jjk:dimension/void.json" gives the level key
        // "jjk:void", cut after "dimension/" (10 characters) and before ".json" (5).
        for (Identifier file : server.getResourceManager().listResources("dimension", f -> f.getPath().endsWith(".json")).keySet())
            server.addLevel(new ServerLevel(server, ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath(
                    file.getNamespace(), file.getPath().substring("dimension/".length(), file.getPath().length() - ".json".length())))));
        // Commands are registered once the levels exist and before run() is called.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        // Listeners of ServerStartedEvent see every level added above.
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        // No terrain is generated: the spawn gets a stone platform 33 blocks across for the player logged in there,
        // and what it calls up around it, to stand on.
        for (int x = -16; x <= 16; x++)
            for (int z = -16; z <= 16; z++)
                level.setBlock(level.getRespawnData().pos().offset(x, -1, z), Blocks.STONE.defaultBlockState(), 3);
        // nameUUIDFromBytes gives the same UUID for the same name on every run, so saved data
        // keyed by the player matches.
        player = new ServerPlayer(server, level, new GameProfile(UUID.nameUUIDFromBytes(playerName.getBytes()), playerName));
        // The player joins the player list, then the level, and only then is the login event
        // posted, so its listeners find the player in both.
        server.getPlayerList().add(player);
        level.addFreshEntity(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        // The client joins last, when the server player already exists and is logged in.
        if (client) join();
    }

    /**
     * The client joins its integrated server as single player does: a local player of the same profile in a client
     * level, moved by the keyboard, seen through and acting on the world through its game mode.
     */
    private void join() {
        Minecraft mc = Minecraft.getInstance();
        // The client level has the same dimension as the server player's level.
        mc.level = new ClientLevel(level.dimension());
        mc.player = new LocalPlayer(mc.level, player.getGameProfile(), new ClientPacketListener());
        // Id and UUID are copied from the server player, so anything addressed to that entity
        // finds the local player.
        mc.player.setId(player.getId());
        mc.player.setUUID(player.getUUID());
        mc.player.input = new KeyboardInput(mc.options);
        // Added to the client level after its id is set, so it goes in under the server's id.
        mc.level.addFreshEntity(mc.player);
        mc.gameMode = new MultiPlayerGameMode();
        mc.setCameraEntity(mc.player);
        // Only valid in client mode, where the server is an IntegratedServer.
        mc.join((IntegratedServer) server, mc.player.connection);
    }

    /** Posts an event on the mod bus, and keeps it in {@link #posted}. */
    private <T extends Event> void post(T event) {
        // Keeps what post returns, in posting order.
        posted.add(modBus.post(event));
    }

    /**
     * Posts once, in the order its listeners are called, each plain event type of that side that a listener on
     * the mod bus waits for; those that need arguments, those posted already and the setup events are left to
     * the constructor.
     */
    private void postAwaited(boolean clientSide) {
        // Goes through the event types in the order the bus gives them.
        for (Class<?> type : ((EventBus) modBus).eventTypes()) {
            // Skipped: types of the other side, the lifecycle package that holds the setup events,
            // abstract types, types already posted (subtypes included), and types without a
            // no-argument constructor.
            if (type.getName().startsWith("net.neoforged.neoforge.client.") != clientSide
                    || type.getPackageName().equals(FMLCommonSetupEvent.class.getPackageName())
                    || Modifier.isAbstract(type.getModifiers()) || posted.stream().anyMatch(type::isInstance)
                    || Stream.of(type.getConstructors()).noneMatch(c -> c.getParameterCount() == 0)) continue;
            try {
                post((Event) type.getConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                // A type that passes the checks and still cannot be built stops the start.
                throw new IllegalStateException("cannot make " + type.getName(), e);
            }
        }
    }

    /** The built-in registry of that key, or a fresh one for the loader's own registries. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Registry<?> registry(ResourceKey<? extends Registry<?>> key) {
        // A key outside the built-in registries, such as the NeoForge ones, gets a fresh empty
        // registry.
        Registry<?> r = BuiltInRegistries.REGISTRY.getValue(key.identifier());
        return r != null ? r : new Registry((ResourceKey) key);
    }

    /** The mod's classes annotated {@code @EventBusSubscriber}, found in the built classes as the loader finds them. */
    static List<Class<?>> subscribers(boolean client) throws IOException, URISyntaxException {
        // The root of the built classes, where JJK was loaded from.
        Path root = Path.of(JJK.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<Class<?>> out = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                // Path to class name: "com/melberel/jjk/Foo.class" gives "com.melberel.jjk.Foo";
                // nested classes keep their "$".
                String name = root.relativize(p).toString().replace(root.getFileSystem().getSeparator(), ".").replace(".class", "");
                if (!name.startsWith("com.melberel.jjk.")) continue;
                Class<?> c;
                try {
                    // Loaded without being initialized, so no static code of the class runs here.
                    c = Class.forName(name, false, Start.class.getClassLoader());
                } catch (ClassNotFoundException | LinkageError e) {
                    // A class that cannot be found or linked is passed over.
                    continue;
                }
                EventBusSubscriber s = c.getAnnotation(EventBusSubscriber.class);
                // On the client every annotated class is taken; otherwise only those whose value
                // lists DEDICATED_SERVER.
                if (s != null && (client || List.of(s.value()).contains(Dist.DEDICATED_SERVER))) out.add(c);
            }
        }
        return out;
    }

    /**
     * One tick: the client's tick events (in client mode) around the server's, and the events the game posts
     * around its levels and players; each side first handles the payloads the other sent it, and the client
     * handles those the server sent in its tick before its own tick. The client then draws its frame.
     */
    public void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (client) {
            // Handles what the server sent before this tick's client events.
            NetworkRegistry.handleClientbound();
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        }
        NetworkRegistry.handleServerbound();
        // Once its body is gone, a dead player clicks Respawn on the death screen.
        if (player.isRemoved() && player.isDeadOrDying())
            player = server.getPlayerList().respawn(player, false, Entity.RemovalReason.KILLED);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
        // Copied, so listeners may add or remove players while the loop runs.
        for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) {
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(p));
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(p));
        }
        // Level tick events are posted after the server's own tick.
        server.tickServer(() -> false);
        for (ServerLevel l : server.getAllLevels()) NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(l));
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        if (client) {
            // Handles what the server sent during this tick, before the client's own tick.
            NetworkRegistry.handleClientbound();
            mc.tick();
            // The client's tick may leave it without a player; the player and level events are
            // then skipped.
            if (mc.player != null) {
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(mc.player));
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(mc.player));
                NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(mc.level));
            }
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            mc.renderFrame();
        }
    }

    /** The game's stop when the player quits: the client logs out, the players leave, the levels are saved, the server stops. */
    public void stop() {
        if (client) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        // Copied, so a listener removing a player cannot break the loop.
        for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        // One save event per level, after stopping and before stopped.
        for (ServerLevel l : server.getAllLevels()) NeoForge.EVENT_BUS.post(new LevelEvent.Save(l));
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }

    /** Runs a command line as the player, an operator; the mod's answers are printed. */
    public void run(String line) {
        // Permission level 4, the highest operator level.
        CommandSourceStack source = new CommandSourceStack(player, level, server, player.position(), 4);
        server.getCommands().performPrefixedCommand(source, line);
    }

    public static void main(String[] args) {
        // "client" counts only as the first argument, and is not run as a command.
        boolean client = args.length > 0 && args[0].equals("client");
        try {
            Start start = new Start(client, "Dev");
            // One line per registry of REGISTRIES, in that order.
            start.registered.forEach((id, n) -> System.out.println("registered " + n + " in " + id));
            // In client mode the commands start at the second argument.
            for (int i = client ? 1 : 0; i < args.length; i++) {
                System.out.println("> " + args[i]);
                start.run(args[i]);
                // Five ticks after each command, so its effects and payloads are handled before
                // the next line runs.
                for (int t = 0; t < 5; t++) start.tick();
            }
            // The game runs on until it is stopped: with the self-test driver on, for up to ten minutes of ticks.
            if (client && JJK.AUTOTEST)
                for (int t = 0; t < 12_000 && Minecraft.getInstance().isRunning(); t++) start.tick();
            start.stop();
        } catch (Exception | LinkageError e) {
            e.printStackTrace();
            // Exit code 1 tells a caller that the start or a command failed.
            System.exit(1);
        }
    }
}
