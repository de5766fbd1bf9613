/*
 * Registers the operator-only /prison command tree and routes each subcommand to a handler that
 * acts on players or entities and answers with translatable chat messages. Subcommands called
 * without their required argument print the shared usage text. The handlers use PrisonRealm to
 * move players in and out, PrisonSealEntity to start seals, and PrisonData for the saved prisoner
 * roster. Each handler returns a count of players affected or prisoners listed, or 1 for success
 * and 0 for failure, and Brigadier passes that back as the command result.
 */
package com.melberel.jjk.prison;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.melberel.jjk.command.CommandHelp;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * {@code /prison …} — operator commands for the Sealed Prison Realm: sealing, sending in, releasing, listing
 * prisoners, handing out prison boxes, placing a return portal and striking lightning.
 */
public final class PrisonCommands {

    /**
     * Returns an unregistered builder that the caller must attach to a dispatcher; the gamemaster
     * requirement on the root covers every subcommand below it.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.literal("prison")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(ctx -> CommandHelp.usage(ctx.getSource(), "prison"))
                .then(Commands.literal("seal")
                        .executes(ctx -> CommandHelp.usage(ctx.getSource(), "prison"))
                        .then(Commands.argument("target", EntityArgument.entity())
                                .executes(ctx -> seal(ctx.getSource(), EntityArgument.getEntity(ctx, "target")))))
                .then(Commands.literal("enter")
                        .executes(ctx -> enter(ctx.getSource(), List.of(ctx.getSource().getPlayerOrException())))
                        .then(Commands.argument("targets", EntityArgument.players())
                                .executes(ctx -> enter(ctx.getSource(), EntityArgument.getPlayers(ctx, "targets")))))
                .then(Commands.literal("release")
                        .executes(ctx -> CommandHelp.usage(ctx.getSource(), "prison"))
                        .then(Commands.argument("targets", EntityArgument.players())
                                .executes(ctx -> release(ctx.getSource(), EntityArgument.getPlayers(ctx, "targets")))))
                .then(Commands.literal("leave").executes(ctx -> {
                    // Throws a syntax exception when the source is not a player, so the console
                    // cannot use leave; releaseHome is called and success is reported whether or
                    // not the player is a prisoner.
                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                    PrisonRealm.releaseHome(p);
                    ctx.getSource().sendSuccess(() -> Component.translatable("jjk.cmd.prison.left"), false);
                    return 1;
                }))
                .then(Commands.literal("box")
                        .executes(ctx -> CommandHelp.usage(ctx.getSource(), "prison"))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> box(ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))))
                .then(Commands.literal("list").executes(ctx -> {
                    // Reads the saved roster directly; names are joined in HashMap iteration
                    // order, so the listed order is not stable.
                    Map<UUID, String> prisoners = PrisonData.get(ctx.getSource().getServer()).prisoners();
                    ctx.getSource().sendSuccess(() -> prisoners.isEmpty()
                            ? Component.translatable("jjk.cmd.prison.empty")
                            : Component.translatable("jjk.cmd.prison.list", String.join(", ", prisoners.values())),
                            false);
                    // The command result is the prisoner count, so an empty roster yields 0.
                    return prisoners.size();
                }))
                .then(Commands.literal("portal").executes(ctx -> {
                    // places a return portal three blocks ahead of the player, on the horizontal
                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                    // The look vector is flattened to y = 0 and renormalised so that looking up or
                    // down does not shorten the distance; e.g. a player at (10.5, 64, 10.5) facing
                    // due east gets (13.5, 64, 10.5), floored to block (13, 64, 10), and whatever
                    // block was there is replaced.
                    BlockPos at = BlockPos.containing(p.position().add(
                            p.getLookAngle().multiply(1, 0, 1).normalize().scale(3)));
                    p.level().setBlockAndUpdate(at, PrisonRegistry.RETURN_PORTAL.get().defaultBlockState());
                    ctx.getSource().sendSuccess(() -> Component.translatable("jjk.cmd.prison.portal"), false);
                    return 1;
                }))
                .then(Commands.literal("thunder").executes(ctx -> {
                    // strikes lightning around the player
                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                    // The last argument falls between 24 and 43 inclusive, since nextInt(20)
                    // yields 0 to 19.
                    PrisonRealm.strike(p.level(), p, p.getRandom(), 24 + p.getRandom().nextInt(20));
                    return 1;
                }));
    }

    /**
     * Rejects targets that are not living or are dead, and targets already held in a seal, before
     * a new seal starts; returns 1 only when a seal was started.
     */
    private static int seal(CommandSourceStack src, Entity target) {
        if (!(target instanceof LivingEntity le) || !le.isAlive()) {
            src.sendFailure(Component.translatable("jjk.cmd.prison.only_living"));
            return 0;
        }
        if (PrisonSealEntity.isHeld(le)) {
            src.sendFailure(Component.translatable("jjk.cmd.prison.already_sealing"));
            return 0;
        }
        // the seal is held only when another player seals the target
        Player sealer = src.getEntity() instanceof Player p && p != le ? p : null;
        // The sealer is null for console or command-block sources and for a player sealing
        // themself, and the last argument passes that same distinction on.
        PrisonSealEntity.seal((ServerLevel) le.level(), sealer, le, sealer != null);
        src.sendSuccess(() -> Component.translatable("jjk.cmd.prison.sealing", le.getName()), false);
        return 1;
    }

    /**
     * Counts only players for which imprison returned true, so the message and result can be lower
     * than the number of targets.
     */
    private static int enter(CommandSourceStack src, Collection<ServerPlayer> players) {
        int n = 0;
        for (ServerPlayer p : players) if (PrisonRealm.imprison(p)) n++;
        // Copied into an effectively final local so the message lambda can capture it; the true
        // flag also broadcasts the message to other operators.
        int count = n;
        src.sendSuccess(() -> Component.translatable("jjk.cmd.prison.sent", count), true);
        return n;
    }

    private static int release(CommandSourceStack src, Collection<ServerPlayer> players) {
        int n = 0;
        // Null when the command comes from the console or a command block, which sends every
        // release through the home branch.
        ServerPlayer self = src.getPlayer();
        for (ServerPlayer p : players) {
            // frees anyone inside the Realm or recorded as a prisoner
            if (PrisonRealm.inPrison(p) || PrisonData.get(src.getServer()).isPrisoner(p.getUUID())) {
                // another player is released next to the releaser when the releaser is outside the prison;
                // otherwise the prisoner is sent home
                if (self != null && self != p && !PrisonRealm.inPrison(self)) {
                    // The releaser's UUID goes along with the target dimension and position.
                    Vec3 at = SealedPrisonRealmItem.releaseSpot(self.level(), self);
                    PrisonRealm.releaseTo(p, self.level(), at, self.getUUID());
                } else {
                    PrisonRealm.releaseHome(p);
                }
                // Players who are neither inside the Realm nor on the roster are skipped and not
                // counted.
                n++;
            }
        }
        int count = n;
        src.sendSuccess(() -> Component.translatable("jjk.cmd.prison.released", count), true);
        return n;
    }

    /** Gives the source a Sealed Prison Realm item for the named player; the message tells whether that player is
     *  currently a prisoner. */
    private static int box(CommandSourceStack src, ServerPlayer who) throws CommandSyntaxException {
        // Only a player source can receive the box; any other source gets a syntax exception.
        ServerPlayer self = src.getPlayerOrException();
        ItemStack box = SealedPrisonRealmItem.ofPlayer(who.getUUID(), who.getGameProfile().name());
        // add returns false when the inventory cannot take the stack, so the box is dropped into
        // the world from the player instead.
        if (!self.getInventory().add(box)) self.drop(box, false, Prediction.SERVER_ONLY);
        // The message key depends only on whether the named player is on the saved roster; the box
        // is given either way.
        src.sendSuccess(() -> Component.translatable(PrisonData.get(src.getServer()).isPrisoner(who.getUUID())
                ? "jjk.cmd.prison.box" : "jjk.cmd.prison.box_not_locked", who.getGameProfile().name()), false);
        return 1;
    }

    private PrisonCommands() {}
}
