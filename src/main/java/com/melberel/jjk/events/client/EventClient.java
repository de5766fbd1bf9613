/*
 * Keeps a client-side dark-red fog tint in step with the server. A SkyPayload sets a clamped
 * target level. Each client tick eases the current strength toward that target. Each fog-colour
 * event blends the fog toward the tint by the eased strength. Logging out resets all state, so the
 * next world does not start tinted.
 */
package com.melberel.jjk.events.client;

import com.melberel.jjk.events.SkyPayload;
import com.melberel.jjk.util.Guard;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;

/*
 * Client-only listeners for the domain sky tint.
 */
public final class EventClient {
    // Domain fog tint (dark red).
    private static final float R = 0.42f, G = 0.05f, B = 0.06f;

    /**
     * target is the server's requested 0..1 level, strength is the eased value, and last is the
     * previous tick's strength, kept for partial-tick smoothing.
     */
    private static float target, strength, last;

    public static void init(IEventBus modBus) {
        modBus.addListener(EventClient::onPayloads);
        NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, ClientTickEvent.Post.class,
                e -> Guard.run("EventClient.tick", EventClient::tick));
        NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, ViewportEvent.ComputeFogColor.class,
                EventClient::fogColor);
        // Clearing last and strength as well as target ends the tint at once instead of letting it
        // fade out.
        NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, ClientPlayerNetworkEvent.LoggingOut.class,
                e -> { last = 0f; strength = 0f; target = 0f; });
    }

    private static void onPayloads(RegisterClientPayloadHandlersEvent e) {
        e.register(SkyPayload.TYPE, (p, ctx) -> target = Mth.clamp(p.strength(), 0f, 1f));
    }

    private static void tick() {
        last = strength;
        // The step is capped at 0.01 per tick, so going from 0 to 1 takes 100 ticks.
        strength += Mth.clamp(target - strength, -0.01f, 0.01f); // ~5s in, ~5s out
    }

    /**
     * Tints the fog colour toward the domain colour.
     */
    private static void fogColor(ViewportEvent.ComputeFogColor e) {
        Guard.accept("EventClient.fogColor", e, EventClient::fogColorBody);
    }

    private static void fogColorBody(ViewportEvent.ComputeFogColor e) {
        float k = Mth.lerp(e.getPartialTick(), last, strength);
        // Below this the tint would be invisible, so the fog colour is left untouched.
        if (k <= 0.001f) return;
        // Half the tint while it is bright outside.
        var mc = Minecraft.getInstance();
        // At k = 1 on a dark level, base is 0.2, so the fog moves 20% of the way toward the tint;
        // in bright daylight it moves 10%.
        float base = 0.20f * k * (mc.level != null && mc.level.isBrightOutside() ? 0.5f : 1.0f);
        e.setRed(Mth.lerp(base, e.getRed(), R));
        e.setGreen(Mth.lerp(base, e.getGreen(), G));
        e.setBlue(Mth.lerp(base, e.getBlue(), B));
    }

    /** Eased 0..1 domain factor. */
    public static float strength() { return strength; }

    private EventClient() {}
}
