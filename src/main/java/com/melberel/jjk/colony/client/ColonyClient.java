package com.melberel.jjk.colony.client;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.ClientGuard;
import com.melberel.jjk.colony.Colony;
import com.melberel.jjk.colony.ColonyNet;
import com.melberel.jjk.colony.ColonyVeils;
import com.melberel.jjk.veil.client.VeilClient;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

/**
 * The colony's client side: the payload handlers, the kill counter layer and the curtain drawn when
 * standing at a gate's wall.
 */
@EventBusSubscriber(modid = "jjk", value = Dist.CLIENT)
public final class ColonyClient {
    private ColonyClient() {
    }

    /** Kill tally last received from the server. */
    public static volatile int kills;
    /**
     * Kills needed to leave, until a State payload from the server replaces it.
     */
    public static volatile int need = 5;

    /** Whether the counter was drawn this frame. */
    public static volatile boolean drawn;
    /** Title and count of the counter last drawn, joined by a space. */
    public static volatile String shown = "";
    /** How many times the boss bar layer has been suppressed inside the colony. */
    public static volatile int bossBarsHidden;

    /** Whether the curtain covered the screen this frame. */
    public static volatile boolean inked;

    /** How far inside a gate's wall the curtain still covers the screen. */
    static final double CURTAIN_BAND = 6.0D;

    public static boolean inside() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level != null && mc.level.dimension() == Colony.DIMENSION;
    }

    public static boolean canLeave() {
        return inside() && kills >= need;
    }

    /** Asks the server to leave the colony. */
    public static void leave() {
        ClientPacketDistributor.sendToServer(ColonyNet.Leave.INSTANCE);
    }

    @SubscribeEvent
    static void onPayloads(RegisterClientPayloadHandlersEvent event) {
        // The payload updates the volatile fields that canLeave and render read.
        event.register(ColonyNet.State.TYPE, (p, ctx) -> {
            kills = p.kills();
            need = p.need();
        });
        event.register(ColonyNet.Prompt.TYPE, (p, ctx) -> {
            Minecraft mc = Minecraft.getInstance();
            Screen open = mc.gui.screen();
            // Don't reopen the prompt for the gate that is already asking.
            if (open instanceof ColonyEntryScreen same && same.gate == p.gate()) return;
            mc.gui.setScreen(new ColonyEntryScreen(p.gate()));
        });
    }

    @SubscribeEvent
    static void layers(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.BOSS_OVERLAY, JJK.id("colony_kills"),
                ClientGuard.layer("ColonyClient.render", ColonyClient::render));
        event.registerBelowAll(JJK.id("colony_curtain"),
                ClientGuard.layer("ColonyClient.curtain", ColonyClient::curtain));
    }

    /** Size of one kill pip. */
    private static final int PIP = 7;
    /** Space between kill pips. */
    private static final int GAP = 3;

    static void curtain(GuiGraphicsExtractor g, DeltaTracker delta) {
        // Reset every frame, so an early return never leaves a stale true.
        inked = false;
        Minecraft mc = Minecraft.getInstance();
        // The curtain is drawn only outside the colony.
        if (mc.level == null || mc.player == null || mc.player.isSpectator() || inside()) return;
        if (!ColonyVeilRenderer.sees(mc)) return;

        Vec3 cam = mc.gameRenderer.mainCamera().position();
        for (VeilClient.ClientVeil v : VeilClient.veils()) {
            // Only negative ids belong to the colony.
            if (!ColonyVeils.isColony(v.id)) continue;
            // Only gates draw the curtain, not the colony's bound.
            if (v.id == ColonyVeils.BOUND_ID) continue;
            if (!v.contains(cam)) continue;

            // Only within the band just inside the wall.
            double toEdge = v.radius - Math.hypot(cam.x - v.center.x, cam.z - v.center.z);
            if (toEdge > CURTAIN_BAND) continue;

            // Not when the camera is well below the ground.
            int ground = mc.level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    Mth.floor(cam.x), Mth.floor(cam.z));
            if (cam.y < ground - CURTAIN_BAND) continue;

            // Opaque full-screen fill; the layer is registered below all others.
            g.fill(0, 0, g.guiWidth(), g.guiHeight(), 0xFF09080D);
            inked = true;
            return;
        }
    }

    /** Hides the boss bars inside the colony; the kill counter takes their place. */
    @SubscribeEvent
    static void onLayer(RenderGuiLayerEvent.Pre event) {
        if (!event.getName().equals(VanillaGuiLayers.BOSS_OVERLAY)) return;
        if (!inside()) return;
        event.setCanceled(true);
        bossBarsHidden++;
    }

    static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        // Reset every frame, like inked in curtain.
        drawn = false;
        Minecraft mc = Minecraft.getInstance();
        if (!inside() || mc.gui.hud.isHidden() || mc.player == null || mc.player.isSpectator()) return;

        Font font = mc.font;
        boolean done = kills >= need;
        String title = I18n.get("jjk.colony_ui.title");
        String count = I18n.get(done ? "jjk.colony_ui.leave" : "jjk.colony_ui.count", kills, need);

        // These mirror PIP and GAP.
        int dot = 7;
        int gap = 3;
        // Counts need pips with a gap between each pair. For need = 5: 5*7 + 4*3 = 47 pixels.
        int pipsW = need * dot + (need - 1) * gap;
        // 6 separates the pips from the count, and 14 is the panel's horizontal padding.
        int w = Math.max(font.width(title), pipsW + 6 + font.width(count)) + 14;
        int h = 26;
        int x = g.guiWidth() / 2 - w / 2;
        int y = 4;

        // Panel with a border and a divider under the title.
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0xC00B0709);
        g.fill(x, y, x + w, y + h, 0xA0141218);
        g.fill(x, y + 11, x + w, y + 12, 0x40FFFFFF);

        g.centeredText(font, title, x + w / 2, y + 2, 0xFFB9B6C2);

        // Pips and count are centred together as one line.
        int full = pipsW + 6 + font.width(count);
        int px = x + (w - full) / 2;
        int py = y + 15;
        for (int i = 0; i < need; i++) {
            int cx = px + i * (dot + gap);
            // Pips up to the kill count are lit. Once done, every pip turns gold.
            boolean on = i < kills;
            int fill = done ? 0xFFE0B44A : on ? 0xFFD8343A : 0xFF2A2830;
            g.fill(cx - 1, py - 1, cx + dot + 1, py + dot + 1, 0xFF0B0709);
            g.fill(cx, py, cx + dot, py + dot, fill);
            // Highlight along the top of lit pips.
            if (on || done) g.fill(cx + 1, py + 1, cx + dot - 1, py + 2, 0x50FFFFFF);
        }
        g.text(font, count, px + pipsW + 6, py, done ? 0xFFE0B44A : 0xFFE8E4EE, true);
        drawn = true;
        shown = title + " " + count;
    }
}
