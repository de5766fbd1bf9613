package com.melberel.jjk.colony;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /jjk locate colony} — finds the nearest colony gate and reports it as clickable green coordinates
 * (click suggests a {@code /tp}) together with the distance from the searcher, or from the world origin when
 * the command runs outside the overworld. Returns the distance, or {@code 0} when nothing is found within
 * 26112 blocks.
 */
@EventBusSubscriber(modid = "jjk")
public final class ColonyCommand {
    /** Search rings, each 544 blocks wide. */
    static final int MAX_RINGS = 48;

    private ColonyCommand() {}

    @SubscribeEvent
    static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("jjk")
                .then(Commands.literal("locate").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("colony").executes(ctx -> locate(ctx.getSource())))));
    }

    static int locate(CommandSourceStack src) {
        ServerLevel ow = src.getServer().overworld();
        // In the overworld, measure from the searcher; elsewhere from the world origin.
        Vec3 from = src.getLevel() == ow ? src.getPosition() : Vec3.ZERO;
        ColonyVeils.Gate g = nearest(ow, from);
        if (g == null) {
            src.sendFailure(Component.translatable("jjk.colony.locate.none", 26112));
            return 0;
        }
        // floor, not a cast, so negative centres round toward the block the gate is in.
        int x = (int) Math.floor(g.center().x);
        int z = (int) Math.floor(g.center().z);
        int y = (int) g.center().y;
        // The distance is horizontal only and is measured from the floored block, so it can differ
        // from the true centre distance by under a block.
        int dist = (int) Math.round(Math.hypot(x - from.x, z - from.z));
        Component coords = ComponentUtils.wrapInSquareBrackets(
                        Component.translatable("chat.coordinates", x, y, z))
                .withStyle(s -> s.withColor(ChatFormatting.GREEN)
                        .withClickEvent(new ClickEvent.SuggestCommand(
                                "/execute in minecraft:overworld run tp @s " + x + " " + (y + 2) + " " + z))
                        .withHoverEvent(new HoverEvent.ShowText(Component.translatable("chat.coordinates.tooltip"))));
        src.sendSuccess(() -> Component.translatable("jjk.colony.locate.found", coords, dist), false);
        // A gate exactly at the searcher gives 0, the same value as the not-found result.
        return dist;
    }

    /**
     * Scans square rings of cells outward from the searcher's cell. Once a gate is found, scanning goes on until
     * the nearest possible point of the current ring lies beyond the best distance, so a nearer gate in a later
     * ring is not missed.
     */
    @Nullable
    public static ColonyVeils.Gate nearest(ServerLevel ow, Vec3 from) {
        int R = 544;
        int cx = Math.floorDiv((int) Math.floor(from.x), R);
        int cz = Math.floorDiv((int) Math.floor(from.z), R);
        ColonyVeils.Gate best = null;
        double bestD = Double.MAX_VALUE;
        // A point in ring r is at least (r - 1) * R away, because the searcher can sit anywhere in
        // the centre cell. The search stops once the best distance beats that bound or after ring
        // 48, which is 48 * 544 = 26112 blocks.
        for (int ring = 0; ring <= MAX_RINGS && !(best != null && bestD < (ring - 1.0) * R); ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    // Walks the full square and keeps only the perimeter, so each cell is visited
                    // once across all rings.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue; // ring perimeter only
                    ColonyVeils.Gate g = ColonyVeils.at(ow, cx + dx, cz + dz);
                    if (g == null) continue;
                    double d = Math.hypot(g.center().x - from.x, g.center().z - from.z);
                    // A strict less-than means that on equal distances the first gate scanned
                    // wins.
                    if (d < bestD) {
                        bestD = d;
                        best = g;
                    }
                }
            }
        }
        return best;
    }
}
