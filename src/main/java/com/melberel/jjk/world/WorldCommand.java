/*
 * Builds the /jjk command tree, with place and event branches that each require gamemaster
 * permission. place resolves the site kind and facing, draws a seed and a dojo variant from the
 * level's random, and hands them to SitePlacer next to the player. The event branch starts, lists
 * or stops world events through WorldEvents. Each bare literal prints its usage, and every command
 * returns a count or 1 on success and 0 on failure.
 */
package com.melberel.jjk.world;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.melberel.jjk.command.CommandArgs;
import com.melberel.jjk.command.CommandHelp;
import com.melberel.jjk.events.EventKind;
import com.melberel.jjk.events.RunningEvent;
import com.melberel.jjk.events.WorldEvents;

import java.util.Arrays;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Op commands: place a site next to the player, plus start/list/stop of world events. */
public final class WorldCommand {

    public static void register(RegisterCommandsEvent event) {
        // Suggestions are computed once, when the commands are registered.
        var sites = Arrays.stream(SiteKind.values()).map(k -> k.id).toList();
        var root = Commands.literal("jjk").then(Commands.literal("place")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        // Bare subcommand prints the usage.
                        .executes(ctx -> CommandHelp.usage(ctx.getSource(), "place"))
                        .then(Commands.argument("structure", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(sites, b))
                                .executes(ctx -> place(ctx, null))
                                .then(Commands.argument("facing", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                List.of("north", "south", "east", "west"), b))
                                        .executes(ctx -> place(ctx, StringArgumentType.getString(ctx, "facing"))))))
                .then(Commands.literal("event")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(ctx -> CommandHelp.usage(ctx.getSource(), "event"))
                        .then(Commands.literal("start")
                                .executes(ctx -> CommandHelp.usage(ctx.getSource(), "event"))
                                .then(Commands.argument("event", StringArgumentType.word())
                                        .suggests(CommandArgs.EVENT)
                                        .executes(WorldCommand::startEvent)))
                        .then(Commands.literal("list").executes(ctx -> {
                            // Returns the number of running events as the command result, so an
                            // execute store can read it.
                            var list = WorldEvents.active();
                            ctx.getSource().sendSuccess(() -> Component.translatable(
                                    "jjk.cmd.event.running", list.size()), false);
                            for (var e : list) ctx.getSource().sendSuccess(
                                    () -> Component.literal("  ").append(e.describeComponent()), false);
                            return list.size();
                        }))
                        .then(Commands.literal("stop").executes(ctx -> {
                            // The count is taken before stopAll, so the message reports how many
                            // events were running.
                            int n = WorldEvents.active().size();
                            WorldEvents.stopAll();
                            // Passing true broadcasts the message to other ops, as the place and
                            // start successes do.
                            ctx.getSource().sendSuccess(
                                    () -> Component.translatable("jjk.cmd.event.stopped", n), true);
                            return n;
                        })));
        event.getDispatcher().register(root);
    }

    /**
     * A null facingName means the argument was omitted, and the player's own facing is used.
     */
    private static int place(CommandContext<CommandSourceStack> ctx, String facingName) throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().getPlayerOrException();
        SiteKind kind = CommandArgs.resolve(ctx, "structure", "structure",
                Arrays.asList(SiteKind.values()), k -> k.id, k -> k.id, null);
        // A null result from resolve ends the command with result 0.
        if (kind == null) return 0;
        Direction facing = facingName == null ? p.getDirection() : Direction.byName(facingName);
        // An unknown name, or up or down, falls back to north.
        if (facing == null || facing.getAxis().isVertical()) facing = Direction.NORTH;
        long seed = p.level().getRandom().nextLong();
        // Only a dojo picks a variant, from a roll of 0 to 99. Every other kind uses variant 0.
        int variant = kind == SiteKind.DOJO
                ? DojoStructure.pickVariant(p.level().getRandom().nextInt(100))
                : 0;
        // The placement origin is 2 blocks east and 2 south of the player's block.
        BlockPos at = p.blockPosition().offset(2, 0, 2);
        List<StructurePiece> pieces = SitePlacer.place(p.level(), kind, at, facing, seed, variant, true);
        // A null piece list means placement failed, which is reported with the kind's id.
        if (pieces == null) {
            ctx.getSource().sendFailure(Component.translatable("jjk.cmd.place.failed", kind.id));
            return 0;
        }
        // Reports the center of the box that encloses every placed piece.
        BoundingBox box = StructurePiece.createBoundingBox(pieces.stream());
        ctx.getSource().sendSuccess(() -> Component.translatable("jjk.cmd.place.done",
                kind.id, box.getCenter().toShortString()), true);
        return 1;
    }

    private static int startEvent(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().getPlayerOrException();
        EventKind kind = CommandArgs.resolve(ctx, "event", "event",
                Arrays.asList(EventKind.values()), k -> k.id, k -> k.id, null);
        if (kind == null) return 0;
        RunningEvent e = WorldEvents.start(kind, p);
        // A null result from start is reported with the no_room message.
        if (e == null) {
            ctx.getSource().sendFailure(Component.translatable("jjk.cmd.event.no_room", kind.id));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "jjk.cmd.event.started", e.describeComponent()), true);
        return 1;
    }

    private WorldCommand() {}
}
