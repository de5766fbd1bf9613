package com.melberel.jjk.compat;

import com.melberel.jjk.JJK;
import com.melberel.jjk.compat.curios.CuriosClient;
import com.melberel.jjk.compat.dh.DhFarSight;
import com.melberel.jjk.network.FarFlarePayload;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Client-side mod wiring for the optional integrations. */
@EventBusSubscriber(modid = "jjk", value = Dist.CLIENT)
public final class CompatClientSetup {
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        if (dhLoaded()) {
            // Registered only when Distant Horizons is present, so the DH classes are never loaded
            // without it.
            NeoForge.EVENT_BUS.addListener(CompatClientSetup::dhTick);
        }
        // Curios: display the worn cursed glasses on the head (client only)
        if (CuriosCompat.loaded()) {
            // Queued as setup work; a failure only logs and leaves the glasses without a head
            // renderer.
            event.enqueueWork(() -> {
                try {
                    CuriosClient.register();
                } catch (Throwable t) {
                    JJK.LOGGER.warn("Curios renderers not registered", t);
                }
            });
        }
    }

    public static boolean dhLoaded() {
        return ModList.get() != null && ModList.get().isLoaded("distanthorizons");
    }

    /** Per-tick update of the Distant Horizons far-sight. */
    private static void dhTick(ClientTickEvent.Post e) {
        // Every Throwable is swallowed each tick and nothing is logged, so a lasting fault repeats
        // silently.
        try {
            DhFarSight.tick();
        } catch (Throwable ignored) {
            // far-sight failures are ignored
        }
    }

    /** Server flare broadcast -> client far-sight. */
    public static void farFlare(FarFlarePayload p) {
        // Ignored without Distant Horizons, so the DH classes are never touched.
        if (!dhLoaded()) {
            return;
        }
        try {
            DhFarSight.flare(p);
        } catch (Throwable ignored) {
            // same as dhTick
        }
    }

    private CompatClientSetup() {
    }
}
