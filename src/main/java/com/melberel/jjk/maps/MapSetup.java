/*
 * Registers seven marker map decoration types in one deferred register under the jjk namespace. In
 * init, it attaches that register to the mod bus and adds the window report and finger seal
 * handlers to the game event bus. The holders resolve only after the register has been attached
 * and registration has run, so init must receive the mod bus during startup.
 */
package com.melberel.jjk.maps;

import com.melberel.jjk.JJK;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.saveddata.maps.MapDecorationType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the map decoration types and the map-related event listeners.
 */
public final class MapSetup {

    public static final DeferredRegister<MapDecorationType> DECORATIONS =
            DeferredRegister.create(Registries.MAP_DECORATION_TYPE, "jjk");

    public static final DeferredHolder<MapDecorationType, MapDecorationType> WINDOW_REPORT =
            marker("window_report");

    public static final DeferredHolder<MapDecorationType, MapDecorationType> DOJO =
            marker("dojo");

    public static final DeferredHolder<MapDecorationType, MapDecorationType> SHIBUYA_AFTERMATH =
            marker("shibuya_aftermath");

    public static final DeferredHolder<MapDecorationType, MapDecorationType> CURSED_SCHOOL =
            marker("cursed_school");

    public static final DeferredHolder<MapDecorationType, MapDecorationType> ROADSIDE_SHRINE =
            marker("roadside_shrine");

    public static final DeferredHolder<MapDecorationType, MapDecorationType> CURSE_NEST =
            marker("curse_nest");

    public static final DeferredHolder<MapDecorationType, MapDecorationType> SEALED_GRAVE =
            marker("sealed_grave");

    /**
     * Each marker uses the jjk id of its own name as its asset id, and each name may be registered
     * only once in this register.
     */
    private static DeferredHolder<MapDecorationType, MapDecorationType> marker(String name) {
        return DECORATIONS.register(name,
                () -> new MapDecorationType(JJK.id(name), true, false));
    }

    public static void init(IEventBus modBus) {
        DECORATIONS.register(modBus);
        // Game events such as login, ticks, block use and breaking, drops and respawn go to
        // NeoForge.EVENT_BUS rather than the mod bus, and each listener's event type is taken from
        // its parameter.
        NeoForge.EVENT_BUS.addListener(WindowReports::onLogin);
        NeoForge.EVENT_BUS.addListener(WindowReports::onServerTick);
        NeoForge.EVENT_BUS.addListener(WindowReports::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(WindowReports::onLogout);
        NeoForge.EVENT_BUS.addListener(FingerSeal::onUse);
        NeoForge.EVENT_BUS.addListener(FingerSeal::onBreak);
        NeoForge.EVENT_BUS.addListener(FingerSeal::onEntityBreak);
        NeoForge.EVENT_BUS.addListener(FingerSeal::onLeftClick);
        NeoForge.EVENT_BUS.addListener(FingerSeal::onExplosion);
        NeoForge.EVENT_BUS.addListener(FingerSeal::onToss);
        NeoForge.EVENT_BUS.addListener(FingerSeal::onDrops);
        NeoForge.EVENT_BUS.addListener(FingerSeal::onRespawn);
    }

    private MapSetup() {}
}
