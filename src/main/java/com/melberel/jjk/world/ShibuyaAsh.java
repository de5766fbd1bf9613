package com.melberel.jjk.world;

import com.melberel.jjk.network.ScreenFxPayload;
import com.melberel.jjk.sorcerer.JJKTrigger;
import com.melberel.jjk.util.Guard;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Ambient effect in Shibuya: every couple of seconds, every player standing inside the
 * structure sees ash fall over the screen; players inside a subway piece also fire the
 * {@code shibuya_depths} trigger.
 */
@EventBusSubscriber(modid = "jjk")
public final class ShibuyaAsh {

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // The body runs through Guard so a failure in one tick is handled there instead of
        // escaping into the server tick loop.
        Guard.accept("ShibuyaAsh.onServerTick", event, ev -> onServerTickBody(ev));
    }

    private static void onServerTickBody(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Overworld game time is the shared clock, so all players get the ash on the same tick
        // regardless of their own dimension; the remainder 13 keeps it off the multiples of 40.
        if (server.overworld().getGameTime() % 40L != 13L) return; // every 2 seconds, desynced
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (inside(p)) {
                // ash overlay
                PacketDistributor.sendToPlayer(p, new ScreenFxPayload(ScreenFxPayload.ASH, 50, 0));
                // The subway check only runs for players already inside Shibuya, and both checks
                // look the structure up again.
                if (inSubway(p)) JJKTrigger.fire(p, "shibuya_depths");
            }
        }
    }

    /** True when the player stands inside a valid Shibuya structure start. */
    public static boolean inside(ServerPlayer p) {
        ServerLevel level = p.level();
        // The structure is looked up from the registry on every call; a null value means Shibuya
        // is not registered in this level, and the answer is false.
        Structure structure = level.registryAccess().lookupOrThrow(Registries.STRUCTURE)
                .getValue(WorldSetup.SHIBUYA_KEY);
        if (structure == null) return false;
        return level.structureManager().getStructureAt(p.blockPosition(), structure).isValid();
    }

    /** True when the player is inside the bounding box of one of Shibuya's subway pieces. */
    public static boolean inSubway(ServerPlayer p) {
        ServerLevel level = p.level();
        Structure structure = level.registryAccess().lookupOrThrow(Registries.STRUCTURE)
                .getValue(WorldSetup.SHIBUYA_KEY);
        if (structure == null) return false;
        StructureStart start = level.structureManager().getStructureAt(p.blockPosition(), structure);
        if (!start.isValid()) return false;
        // A valid start alone is not enough: the player must be within the bounding box of a
        // subway piece, not just anywhere in the structure.
        for (StructurePiece piece : start.getPieces()) {
            if (piece instanceof ShibuyaSubwayPiece && piece.getBoundingBox().isInside(p.blockPosition())) return true;
        }
        return false;
    }

    private ShibuyaAsh() {}
}
