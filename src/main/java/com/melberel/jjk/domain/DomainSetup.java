package com.melberel.jjk.domain;

import com.melberel.jjk.domain.opening.OpeningPayload;
import com.melberel.jjk.domain.prop.DomainProps;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Network + entity-type registration and the event wiring that protects the
 *  pocket. Containment is interception-based: edits to domain blocks are
 *  cancelled rather than guarded by special blocks. */
public final class DomainSetup {

    public static void init(IEventBus modBus) {
        DomainProps.ENTITIES.register(modBus);
        modBus.addListener(DomainSetup::onPayloads);

        // ---- containment: teleporting into or out of a domain ---------------
        NeoForge.EVENT_BUS.addListener(DomainContainment::onTeleport);

        // ---- containment: nothing gets broken, built or blown up ------------
        NeoForge.EVENT_BUS.addListener(DomainSetup::onBreak);
        NeoForge.EVENT_BUS.addListener(DomainSetup::onPlace);
        NeoForge.EVENT_BUS.addListener(DomainSetup::onExplosion);

        // ---- restore journals survive saves and restarts --------------------
        NeoForge.EVENT_BUS.addListener(DomainSetup::onSave);
        NeoForge.EVENT_BUS.addListener(DomainSetup::onStarted);

        // ---- no natural mob spawns inside a domain --------------------------
        NeoForge.EVENT_BUS.addListener(DomainSetup::onSpawnCheck);

        // ---- sure-hit effect handling ---------------------------------------
        NeoForge.EVENT_BUS.addListener(DomainSureHit::onEffect);

        // ---- a caster mid-cast cannot be knocked back -----------------------
        NeoForge.EVENT_BUS.addListener((LivingKnockBackEvent e) -> {
            if (DomainManager.isCasting(e.getEntity())) e.setCanceled(true);
        });

        // The same sync runs on login, respawn and change of dimension, because each of these can
        // leave the client without current domain state.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> syncPlayer(e));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent e) -> syncPlayer(e));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent e) -> syncPlayer(e));
    }

    private static void onPayloads(RegisterPayloadHandlersEvent event) {
        // The client must register the same channel name, so changing this string splits client
        // and server apart.
        PayloadRegistrar r = event.registrar("jjk-domain-3");
        r.playToClient(DomainSyncPayload.TYPE, DomainSyncPayload.CODEC);
        r.playToClient(OpeningPayload.TYPE, OpeningPayload.CODEC);
    }

    private static void syncPlayer(PlayerEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) DomainManager.sync(sp);
        // A player who logged out while held without gravity would otherwise
        // rejoin still floating.
        if (e instanceof PlayerEvent.PlayerLoggedInEvent) {
            if (e.getEntity().isNoGravity()) e.getEntity().setNoGravity(false);
        }
    }

    // ---- containment --------------------------------------------------------

    /** Domain blocks cannot be broken. If the domain is already ending, the
     *  block is restored right away; the break itself is always cancelled. */
    private static void onBreak(BreakBlockEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Only blocks owned by a domain are affected; every other break goes through as usual.
        if (!DomainManager.ownsBlock(level, event.getPos())) return;
        // The block is restored before the event is cancelled, so a break during the ending puts
        // the original block back rather than leaving the domain block.
        DomainManager.restoreNowIfEnding(level, event.getPos());
        event.setCanceled(true);
    }

    private static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof Player)) return;
        // This check stops placements from being passed to the manager when no domain is active.
        if (!DomainManager.anyActive()) return;
        DomainManager.onPlaced(level, event.getPos());
        // For multi-block placements such as beds or doors, every replaced position is reported as
        // well as the main one.
        if (!(event instanceof BlockEvent.EntityMultiPlaceEvent multi)) return;
        for (BlockSnapshot snap : multi.getReplacedBlockSnapshots()) {
            DomainManager.onPlaced(level, snap.getPos());
        }
    }

    /** Explosions never destroy domain blocks, whatever caused them. */
    private static void onExplosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level) || DomainManager.all().isEmpty()) return;
        // Owned positions are removed from the affected list, so the rest of the explosion still
        // happens as usual.
        event.getAffectedBlocks().removeIf(p -> DomainManager.ownsBlock(level, p));
    }

    private static void onSpawnCheck(MobSpawnEvent.SpawnPlacementCheck event) {
        EntitySpawnReason reason = event.getSpawnType();
        // Only natural and chunk-generation spawns are blocked; spawners, eggs, commands and
        // summons still work inside a domain.
        if (reason != EntitySpawnReason.NATURAL
                && reason != EntitySpawnReason.CHUNK_GENERATION) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (DomainManager.blocksSpawn(level, event.getPos())) {
            event.setResult(MobSpawnEvent.SpawnPlacementCheck.Result.FAIL);
        }
    }

    // ---- durability ---------------------------------------------------------

    private static void onSave(LevelEvent.Save event) {
        if (event.getLevel() instanceof ServerLevel level) DomainManager.saveJournals(level);
    }

    private static void onStarted(ServerStartedEvent event) {
        // Journals are restored only after every level has loaded, so domains left mid-shatter are
        // undone before play resumes.
        for (ServerLevel level : event.getServer().getAllLevels()) DomainManager.restoreJournals(level);
    }

    private DomainSetup() {}
}
