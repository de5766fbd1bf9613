package com.melberel.jjk.games;

import com.melberel.jjk.Config;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.network.CullingActionPayload;
import com.melberel.jjk.network.CullingMapPayload;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server-side handling of Culling action packets and map streaming.
 *
 *  Features outside this package add map markers through {@link #EXTRA_MARKERS} rather than
 *  reaching in here directly. */
public final class CullingNet {
    /** Chunk radius of terrain sent in a map payload. */
    public static final int MAP_RADIUS = 96;

    /** Extra marker sources, each called with the player's level whenever a map payload is built. */
    public static final List<Function<ServerLevel, List<CullingMapPayload.Marker>>> EXTRA_MARKERS = new ArrayList<>();

    /** Routes one Culling action to the games, bounties or factions it names. */
    public static void handle(ServerPlayer player, CullingActionPayload payload) {
        CullingGames g = CullingGames.get(player.level().getServer());
        switch (payload.action()) {
            case 0 -> g.sync(player);
            case 1 -> {
                // Terrain is sent only to players in the games, and only while the map config is
                // on. Otherwise the request is ignored without a reply.
                if (g.in(player.getUUID()) && Config.CULLING_MAP.get()) {
                    // Sampling first means the payload includes the chunks currently loaded around
                    // the player, not only those from earlier ticks.
                    CullingMap.sampleAround(player); // refresh the terrain around the player first
                    PacketDistributor.sendToPlayer(player, map(player, g));
                }
            }
            case 2 -> g.leave(player);
            case 3 -> {
                ServerPlayer to = null;
                // payload.target() comes from the client. A malformed UUID throws
                // IllegalArgumentException, which is caught and treated the same as an offline
                // player.
                try {
                    to = player.level().getServer().getPlayerList()
                            .getPlayer(UUID.fromString(payload.target()));
                } catch (IllegalArgumentException badId) {
                    // not a valid id: treated as offline
                }
                if (to == null) Fx.actionBar(player, "They need to be online to receive XP.", 0xFF6060);
                else if (g.give(player, to, Math.clamp(payload.amount(), 1, 1000))) g.sync(to);
                g.sync(player);
            }
            case 4 -> g.rejoin(player);
            case 5 -> {
                ServerPlayer to = null;
                try {
                    to = player.level().getServer().getPlayerList()
                            .getPlayer(UUID.fromString(payload.target()));
                } catch (IllegalArgumentException badId) {
                    // not a valid id: treated as offline
                }
                // Unlike case 3, the bounty amount is passed through unclamped. An offline or
                // unknown target does nothing except resync the sender.
                if (to != null) Bounties.get(player.level().getServer()).place(player, to, payload.amount());
                g.sync(player);
            }
            case 10 -> Factions.get(player.level().getServer()).sync(player);
            case 11 -> faction(player, fs -> fs.create(player, payload.target()));
            case 12 -> {
                ServerPlayer to = null;
                try {
                    to = player.level().getServer().getPlayerList()
                            .getPlayer(UUID.fromString(payload.target()));
                } catch (IllegalArgumentException badId) {
                    // not a valid id: treated as offline
                }
                // The lambda needs an effectively final capture, and to is reassigned inside the
                // try, hence this copy.
                ServerPlayer target = to;
                if (target != null) faction(player, fs -> fs.invite(player, target));
            }
            case 13 -> faction(player, fs -> fs.accept(player, payload.target()));
            // decline returns nothing, so the lambda returns true only to fit the Predicate.
            case 14 -> faction(player, fs -> {
                fs.decline(player, payload.target());
                return true;
            });
            case 15 -> faction(player, fs -> fs.leave(player));
            case 16 -> faction(player, fs -> fs.rename(player, payload.target()));
            case 17 -> faction(player,
                    fs -> fs.setFriendlyFire(player, payload.amount() != 0));
            case 18 -> faction(player,
                    fs -> fs.setEmblem(player, payload.amount() >> 8, payload.amount() & 0xFF));
            default -> { }
        }
    }

    /** Runs a faction action, then sends the player the current faction state. */
    private static void faction(ServerPlayer player,
                                Predicate<Factions> action) {
        Factions fs = Factions.get(player.level().getServer());
        // The Predicate's result is ignored. The faction state is resent whether or not the action
        // succeeded, so the client always ends up with the server's view.
        action.test(fs);
        fs.sync(player);
    }

    /** Builds the map payload: the sampled terrain within MAP_RADIUS chunks of {@code player}, plus
     *  markers for game entries in this dimension and from {@link #EXTRA_MARKERS}. */
    public static CullingMapPayload map(ServerPlayer player, CullingGames g) {
        ServerLevel level = player.level();
        Long2ObjectMap<byte[]> all = CullingMap.get(level.getServer()).chunks(level.dimension().identifier().toString());
        ChunkPos center = player.chunkPosition();
        List<Long> keys = new ArrayList<>();
        for (Long2ObjectMap.Entry<byte[]> entry : all.long2ObjectEntrySet()) {
            long key = entry.getLongKey();
            // The filter is a square by chunk distance on each axis, not a circle. MAP_RADIUS 96
            // allows up to 193x193 chunks, which is 16 bytes each if all have been sampled.
            if (Math.abs(ChunkPos.getX(key) - center.x()) <= MAP_RADIUS
                    && Math.abs(ChunkPos.getZ(key) - center.z()) <= MAP_RADIUS) keys.add(key);
        }
        long[] chunkKeys = new long[keys.size()];
        byte[] cols = new byte[keys.size() * (CullingMap.CELLS * CullingMap.CELLS)];
        for (int i = 0; i < chunkKeys.length; i++) {
            chunkKeys[i] = keys.get(i);
            // all.get cannot return null here, because the keys were just read from the same map
            // on this thread.
            System.arraycopy(all.get(chunkKeys[i]), 0, cols, i * (CullingMap.CELLS * CullingMap.CELLS),
                    CullingMap.CELLS * CullingMap.CELLS);
        }
        List<CullingMapPayload.Marker> markers = new ArrayList<>();
        Bounties bounties = Bounties.get(level.getServer());
        for (CullingGames.Entry entry : g.entries()) {
            // The kind is computed for every entry, but a marker is added only for entries that
            // have a spot in this dimension.
            int kind = bounties.on(entry.id) != null ? 3 : 0; // 3: a player with a bounty on them
            if (entry.hasSpot && entry.dim == level.dimension())
                markers.add(new CullingMapPayload.Marker(entry.id.toString(), entry.name,
                        entry.areaX, entry.areaZ, kind));
        }
        for (Function<ServerLevel, List<CullingMapPayload.Marker>> extra : EXTRA_MARKERS)
            markers.addAll(extra.apply(level));
        return new CullingMapPayload(
                player.getBlockX(), player.getBlockZ(), chunkKeys, cols, markers);
    }

    private CullingNet() {
    }
}
