/*
 * Holds the layered sound cues that the Veil code plays, and wires the Veil system into the game.
 * Payload registration goes on the mod bus; game-bus listeners drive VeilManager from each server
 * level's tick and from explosion, damage, teleport and travel events. Logins, logouts and
 * respawns each send the player a fresh sync, and logout and respawn first tell VeilManager to
 * forget that player. Stopping the server resets VeilManager. init takes the mod bus and must run
 * during mod setup, before payload registration fires.
 */
package com.melberel.jjk.veil;

import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.util.Guard;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Sound cues for the Veil and its event and payload registration on the mod and game buses.
 */
public final class VeilSetup {

    /**
     * Played when a talisman is lit, and again at 0.7 when the player lifts their own Veil.
     */
    public static final Sfx.Cue BURN = Sfx.cue("veil_burn",
        Sfx.layer(SoundEvents.FIRECHARGE_USE, 0.55f, 1.35f),
        Sfx.layer(SoundEvents.BOOK_PAGE_TURN, 0.90f, 0.70f),
        Sfx.layer(SoundEvents.SOUL_ESCAPE, 1.00f, 0.75f, 2));

    /**
     * Five layers are stacked into one cue, with the later ones given increasing int arguments.
     */
    public static final Sfx.Cue DROP = Sfx.cue("veil_drop",
        Sfx.layer(SoundEvents.BEACON_ACTIVATE, 0.80f, 0.50f),
        Sfx.layer(SoundEvents.SCULK_CATALYST_BLOOM, 1.30f, 0.55f, 2),
        Sfx.layer(SoundEvents.BUCKET_EMPTY, 0.90f, 0.50f, 5),
        Sfx.layer(SoundEvents.SOUL_ESCAPE, 0.90f, 0.50f, 9),
        Sfx.layer(SoundEvents.BUCKET_EMPTY, 0.70f, 0.42f, 14));

    public static final Sfx.Cue LAND = Sfx.cue("veil_land",
        Sfx.layer(SoundEvents.SCULK_BLOCK_SPREAD, 1.20f, 0.50f),
        Sfx.layer(SoundEvents.WARDEN_HEARTBEAT, 0.70f, 0.60f, 1),
        Sfx.layer(SoundEvents.SCULK_CATALYST_BLOOM, 0.80f, 0.45f, 3));

    public static final Sfx.Cue LIFT = Sfx.cue("veil_lift",
        Sfx.layer(SoundEvents.BEACON_DEACTIVATE, 0.80f, 0.60f),
        Sfx.layer(SoundEvents.SOUL_ESCAPE, 0.90f, 1.00f, 4),
        Sfx.layer(SoundEvents.BUCKET_FILL, 0.60f, 0.50f, 8));

    public static final Sfx.Cue BLOCK = Sfx.cue("veil_block",
        Sfx.layer(SoundEvents.HONEY_BLOCK_SLIDE, 0.90f, 0.50f),
        Sfx.layer(SoundEvents.SLIME_BLOCK_FALL, 0.70f, 0.45f, 1),
        Sfx.layer(SoundEvents.BUCKET_EMPTY, 0.40f, 0.50f, 2));

    /**
     * Adds one listener to the mod bus and ten to the game bus, so calling this twice would
     * register every handler twice.
     */
    public static void init(IEventBus modBus) {
        modBus.addListener(VeilSetup::onPayloads);

        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post e) -> {
            // Only server levels tick Veils, so client levels are skipped; the tick runs through
            // Guard under the label "VeilManager.tick".
            if (e.getLevel() instanceof ServerLevel sl) Guard.accept("VeilManager.tick", sl, VeilManager::tick);
        });

        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> sync(e));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            // forget runs before sync both here and on respawn, so the player's VeilManager entry
            // is already cleared when the sync is sent.
            VeilManager.forget(e.getEntity().getUUID());
            sync(e);
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent e) -> { VeilManager.forget(e.getEntity().getUUID()); sync(e); });
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> VeilManager.reset());

        NeoForge.EVENT_BUS.addListener(VeilManager::onExplosion);
        NeoForge.EVENT_BUS.addListener(VeilManager::onDamage);
        NeoForge.EVENT_BUS.addListener(VeilManager::onTeleport);
        NeoForge.EVENT_BUS.addListener(VeilManager::onTravel);
    }

    private static void onPayloads(RegisterPayloadHandlersEvent event) {
        // Both Veil payloads share this version string, so a change to either codec's wire layout
        // has to be matched on both sides.
        PayloadRegistrar r = event.registrar("jjk-veil-1");
        r.playToClient(VeilSyncPayload.TYPE, VeilSyncPayload.CODEC);
        // Rule edits from the client are applied only when the context carries a ServerPlayer; any
        // other sender is ignored.
        r.playToServer(VeilRulesPayload.TYPE, VeilRulesPayload.CODEC,
            (p, ctx) -> { if (ctx.player() instanceof ServerPlayer sp) VeilRulesPayload.handle(p, sp); });
    }

    /**
     * Non-server players are skipped, so nothing is sent from the client side.
     */
    private static void sync(PlayerEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) VeilManager.sync(sp);
    }

    private VeilSetup() {}
}
