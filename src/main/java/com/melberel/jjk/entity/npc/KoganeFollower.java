package com.melberel.jjk.entity.npc;

import com.melberel.jjk.util.Guard;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Kogane as a helper that hovers at one player's shoulder: no AI, invulnerable, silent.
 *
 * Followers are per-player and live-only (never persisted), so a single static registry suffices.
 */
@EventBusSubscriber(modid = "jjk")
public final class KoganeFollower {
    public static final String TAG = "jjk_kogane_helper";

    /**
     * Maps a player's UUID to their live helper; the map is held in memory only and is cleared as
     * helpers are discarded.
     */
    private static final Map<UUID, SorcererNpc> LIVE = new HashMap<>();

    public static void set(ServerPlayer p, boolean on) {
        // Any existing helper is removed first, so calling this twice never leaves two helpers for
        // one player.
        SorcererNpc old = LIVE.remove(p.getUUID());
        if (old != null) old.discard();
        // spawn() already puts the helper in the map; this put stores the same value again.
        if (on) LIVE.put(p.getUUID(), spawn(p));
    }

    @Nullable public static SorcererNpc of(ServerPlayer p) { return LIVE.get(p.getUUID()); }

    private static SorcererNpc spawn(ServerPlayer p) {
        SorcererNpc k = NpcSetup.type(NpcKind.KOGANE).create(p.level(), EntitySpawnReason.EVENT);
        Vec3 at = shoulder(p);
        k.snapTo(at.x, at.y, at.z, p.getYRot(), 0f);
        k.addTag(TAG);
        k.setNoAi(true);   // moved by hand every tick in follow()
        k.setPermanentlyInvulnerable(true);
        k.setSilent(true);
        k.noPhysics = true;
        k.setNoGravity(true);
        // Entered into LIVE before addFreshEntity, so the onJoin check sees this helper as live
        // and does not cancel it.
        LIVE.put(p.getUUID(), k);
        p.level().addFreshEntity(k);
        return k;
    }

    /** The right shoulder: off the crosshair line. */
    private static Vec3 shoulder(ServerPlayer p) {
        double yaw = Math.toRadians(p.getYRot());
        // right of the look direction
        double rx = -Math.cos(yaw), rz = -Math.sin(yaw);
        // and a little behind, so it never masks the player's own view
        double bx = Math.sin(yaw), bz = -Math.cos(yaw);
        return p.position().add(
                rx * 0.75 + bx * 0.45,
                p.getBbHeight() * 0.72,
                rz * 0.75 + bz * 0.45);
    }

    @SubscribeEvent
    static void onTick(PlayerTickEvent.Post event) {
        // The isEmpty check makes this a cheap no-op when no helpers exist; the work runs through
        // Guard under a label.
        if (!(event.getEntity() instanceof ServerPlayer p) || LIVE.isEmpty()) return;
        Guard.accept("KoganeFollower.tick", p, KoganeFollower::follow);
    }

    private static void follow(ServerPlayer p) {
        SorcererNpc k = LIVE.get(p.getUUID());
        if (k == null) return;
        // When the helper is lost, has changed dimension, or the player died, it is replaced; a
        // dead player is left without one until set is called again.
        if (k.isRemoved() || k.level() != p.level() || !p.isAlive()) {
            if (!k.isRemoved()) k.discard();
            LIVE.remove(p.getUUID());
            // spawn() registers the new helper in LIVE by itself.
            if (p.isAlive()) spawn(p);
            return;
        }

        Vec3 target = shoulder(p);
        Vec3 now = k.position();
        // Snap when left far behind (e.g. after a teleport), otherwise ease towards the shoulder
        Vec3 next = now.distanceToSqr(target) > 12.0 * 12.0 ? target : now.lerp(target, 0.3);
        // The id offset puts each helper's bob out of phase with the others; the step is 0.004
        // blocks of height.
        double bob = Math.sin((p.tickCount + k.getId()) * 0.12) * 0.004;
        k.setPos(next.x, next.y + bob, next.z);
        k.setDeltaMovement(Vec3.ZERO);
        k.setYRot(p.getYRot());
        k.setYHeadRot(p.getYHeadRot());
        k.yBodyRot = p.getYRot();
        // Pitch is halved so the helper only partly follows the player looking up or down.
        k.setXRot(p.getXRot() * 0.5f);
    }

    /** Removes the helper when its player logs out. */
    @SubscribeEvent
    static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        SorcererNpc k = LIVE.remove(event.getEntity().getUUID());
        if (k != null) k.discard();
    }

    /** Live-only belt and braces: a saved world can still carry a helper from an older session. */
    @SubscribeEvent
    static void onJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel)) return;
        Entity e = event.getEntity();
        // Tagged helpers that are not in LIVE, such as ones loaded from a save, are refused when
        // they join the level.
        if (e.entityTags().contains(TAG) && !LIVE.containsValue(e)) {
            event.setCanceled(true);
        }
    }

    /** Mobs never pick it as a target. */
    @SubscribeEvent
    static void onTarget(LivingChangeTargetEvent event) {
        if (event.getNewAboutToBeSetTarget() != null && event.getNewAboutToBeSetTarget().entityTags().contains(TAG)) {
            event.setCanceled(true);
        }
    }

    private KoganeFollower() {}
}
