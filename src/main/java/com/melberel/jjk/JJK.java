/*
 * Entry point of the "jjk" mod. NeoForge constructs the annotated class once and passes the mod
 * event bus and the container. The constructor registers the two config specs, then hands the mod
 * bus to each setup module and registry. Next it attaches listeners to the mod bus and the global
 * game bus, and last it loads the voice addon when that mod is present. The static members give
 * the rest of the code a shared logger, a test-gated log call and identifiers in the mod's
 * namespace.
 */
package com.melberel.jjk;

import com.mojang.logging.LogUtils;
import com.melberel.jjk.command.JJKCommand;
import com.melberel.jjk.compat.voice.PlasmoRadioAddon;
import com.melberel.jjk.compat.voice.RadioRelay;
import com.melberel.jjk.econ.EconSetup;
import com.melberel.jjk.econ.RareLoot;
import com.melberel.jjk.entity.ai.FightMode;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.fx.Blood;
import com.melberel.jjk.fx.FxSetup;
import com.melberel.jjk.maps.MapSetup;
import com.melberel.jjk.network.ModNetwork;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModBlocks;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.registry.ModItems;
import com.melberel.jjk.registry.ModStats;
import com.melberel.jjk.sorcerer.ProgSetup;
import com.melberel.jjk.sorcerer.Scars;
import com.melberel.jjk.technique.ModTechniques;
import com.melberel.jjk.technique.projectionsorcery.FrameTrap;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.veil.VeilSetup;
import com.melberel.jjk.vow.Vows;
import com.melberel.jjk.world.WorldSetup;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

/**
 * The string must match MODID, because NeoForge uses it to pick this class as the mod's entry
 * point.
 */
@Mod("jjk")
public class JJK {
	public static final String MODID = "jjk";
	public static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * True only when the JVM is started with -Djjk.autotest=true. Gates devLog() output.
	 */
	public static final boolean AUTOTEST = Boolean.getBoolean("jjk.autotest");

	/**
	 * Callers still build the varargs array even when AUTOTEST is false, so arguments should be
	 * cheap to compute; nothing is logged in that case.
	 */
	public static void devLog(String format, Object... args) {
		if (AUTOTEST) LOGGER.info(format, args);
	}

	public JJK(IEventBus modBus, ModContainer container) {
		// Register all techniques before the rest of the setup.
		ModTechniques.init();
		// The two specs are kept in separate files: the synced spec in jjk-server.toml and the
		// startup spec in jjk-common.toml.
		container.registerConfig(ModConfig.Type.SYNCED, Config.SPEC, "jjk-server.toml");
		container.registerConfig(ModConfig.Type.STARTUP, StartupConfig.SPEC, "jjk-common.toml");

		RareLoot.init(modBus);
		ModBlocks.BLOCKS.register(modBus);
		ModBlocks.BLOCK_ENTITIES.register(modBus);
		ModEntities.ENTITIES.register(modBus);
		com.melberel.jjk.technique.prop.TechniqueProps.init(modBus);
		com.melberel.jjk.gear.TechniquePets.init(modBus);
		ModItems.COMPONENTS.register(modBus);
		ModItems.ITEMS.register(modBus);
		ModItems.TABS.register(modBus);
		ModAttachments.ATTACHMENTS.register(modBus);
		ModStats.STATS.register(modBus);
		FxSetup.init(modBus);
		Scars.init();
		Blood.init();
		Vows.init(modBus);
		com.melberel.jjk.domain.DomainSetup.init(modBus);
		NpcSetup.init(modBus);
		WorldSetup.init(modBus);
		VeilSetup.init(modBus);
		ProgSetup.init(modBus);
		EconSetup.init(modBus);
		MapSetup.init(modBus);
		com.melberel.jjk.technique.higuruma.Court.init(modBus);
		com.melberel.jjk.technique.NewTech.init(modBus);
		modBus.addListener(ModNetwork::register);
		// enqueueWork defers ModStats.init to the main thread once common setup runs, instead of
		// running it on the parallel setup worker.
		modBus.addListener((FMLCommonSetupEvent e) -> e.enqueueWork(ModStats::init));
		modBus.addListener(com.melberel.jjk.registry.ModEntities::attributes);
		modBus.addListener(com.melberel.jjk.entity.curse.SpiritSpawning::register);
		// Registering a class rather than an instance subscribes only its static handler methods.
		NeoForge.EVENT_BUS.register(JJKEvents.class);
		NeoForge.EVENT_BUS.register(FightMode.class);
		// The parameter type of each method reference decides which game event the listener
		// receives.
		NeoForge.EVENT_BUS.addListener(JJKCommand::register);
		NeoForge.EVENT_BUS.addListener(Hits::onKnockBack);
		NeoForge.EVENT_BUS.addListener(FrameTrap::onServerTick);
		NeoForge.EVENT_BUS.addListener(FrameTrap::onDamage);
		NeoForge.EVENT_BUS.addListener(FrameTrap::onStartTracking);
		NeoForge.EVENT_BUS.addListener(FrameTrap::onKnockBack);
		NeoForge.EVENT_BUS.addListener(FrameTrap::onServerStopping);
		NeoForge.EVENT_BUS.addListener(RadioRelay::onServerTick);
		// Optional Plasmo Voice integration - guarded so the mod runs unchanged without it.
		if (ModList.get().isLoaded("plasmovoice")) {
			PlasmoRadioAddon.load();
		}
	}

	/**
	 * Builds identifiers in the mod's namespace, so id("blood") gives jjk:blood.
	 */
	public static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath(MODID, path);
	}
}
