/*
 * Builds the /jjk command tree and runs its handlers: player info, the technique list, the culling
 * games, outbreaks and the operator tools that change sorcerer data. Most operator branches end in
 * each(), which runs one PlayerAction per target, syncs that player through SorcererManager and
 * sends one combined success message through Feedback. A branch given no target acts on the caller
 * through getPlayerOrException, so it throws when run from the console or a command block.
 * Branches missing a required argument print their usage through CommandHelp instead of failing.
 * The outbreak branches always use the overworld, so they also work with no player present.
 */
package com.melberel.jjk.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.melberel.jjk.entity.curse.Morph;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.games.CullingGames;
import com.melberel.jjk.games.StarVessel;
import com.melberel.jjk.games.outbreak.Outbreaks;
import com.melberel.jjk.prison.PrisonCommands;
import com.melberel.jjk.sorcerer.Awakening;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.Progression;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.sorcerer.Trait;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.TechniqueRegistry;
import com.melberel.jjk.util.Tr;

import java.util.Collection;
import java.util.Objects;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.jetbrains.annotations.Nullable;

/**
 * &#47;jjk - player info, the technique list, the culling games, outbreaks and the OP tools.
 */
public final class JJKCommand {

    /**
     * Everything hangs off one "jjk" literal. Only info for oneself, techniques and games status,
     * leave and rejoin are open to every player. Each other branch, including info with a player
     * argument and every branch from games join on, is gated by LEVEL_GAMEMASTERS. The games
     * literal stays open until after kills, so join, remove, vessel, outbreak and kills are all
     * reached as /jjk games <sub>. Their usage keys carry the games_ prefix for this reason.
     */
    public static void register(RegisterCommandsEvent event) {
        // When a literal and an argument both define executes, Brigadier runs the deepest node the
        // input reaches. For example, "/jjk level @a" stops at targets and prints the level usage,
        // while "/jjk level @a 40" reaches the level argument and sets the level.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("jjk")

            .then(Commands.literal("info")
                .executes(ctx -> info(ctx.getSource(), ctx.getSource().getPlayerOrException()))
                .then(Commands.argument("player", EntityArgument.player())
                    .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .executes(ctx -> info(ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))))
            .then(Commands.literal("techniques")
                .executes(ctx -> list(ctx.getSource())))

            .then(Commands.literal("games")
                .executes(ctx -> gamesStatus(ctx.getSource()))
                .then(Commands.literal("status")
                    .executes(ctx -> gamesStatus(ctx.getSource())))
                .then(Commands.literal("leave")
                    .executes(ctx -> gamesLeave(ctx.getSource())))
                .then(Commands.literal("rejoin")
                    .executes(ctx -> gamesRejoin(ctx.getSource())))
                .then(Commands.literal("join")
                    .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .executes(ctx -> CommandHelp.usage(ctx.getSource(), "games_join"))
                    .then(Commands.argument("targets", EntityArgument.players())
                        .executes(ctx -> gamesJoin(ctx.getSource(), EntityArgument.getPlayers(ctx, "targets")))))
                .then(Commands.literal("remove")
                    .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .executes(ctx -> CommandHelp.usage(ctx.getSource(), "games_remove"))
                    .then(Commands.argument("targets", EntityArgument.players())
                        .executes(ctx -> each(ctx.getSource(), EntityArgument.getPlayers(ctx, "targets"),
                            p -> { var g = CullingGames.get(p.level().getServer());
                                   // The entry is removed first and the player is synced
                                   // afterwards, so the data sent reflects the removal. each()
                                   // then syncs the sorcerer data as well.
                                   g.remove(p.getUUID());
                                   // The lambda body is the whole PlayerAction. The message key
                                   // goes to each(), which reports every target in one line.
                                   g.sync(p); }, "jjk.cmd.games.removed"))))
                .then(Commands.literal("vessel")
                    .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .executes(ctx -> {
                        // The caller must be a player, because the vessel is placed relative to
                        // them. The two numbers are passed through unchanged.
                        SorcererNpc v = StarVessel.spawn(ctx.getSource().getPlayerOrException(), 20, 40);
                        // A null result is the only failure case here. It is reported as no room,
                        // and nothing is spawned.
                        if (v == null) return Feedback.fail(ctx.getSource(), "jjk.cmd.games.vessel_no_room");
                        // The spawned NPC's block position goes into the message as a short
                        // coordinate string.
                        return Feedback.ok(ctx.getSource(),
                            "jjk.cmd.games.vessel_spawned", v.blockPosition().toShortString());
                    }))

            .then(Commands.literal("outbreak")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(ctx -> CommandHelp.usage(ctx.getSource(), "games_outbreak"))
                .then(Commands.literal("start")
                    .executes(ctx -> outbreak(ctx, false, false))
                    .then(Commands.argument("curse", StringArgumentType.word())
                        .suggests(CommandArgs.OUTBREAK_CURSE)
                        .executes(ctx -> outbreak(ctx, true, false))
                        .then(Commands.literal("here")
                            .executes(ctx -> outbreak(ctx, true, true)))))
                .then(Commands.literal("end")
                    .executes(ctx -> {
                        // The outbreak's level, not any player's - from the console or a command block there is none.
                        ServerLevel level = ctx.getSource().getServer().overworld();
                        // The active() check comes before stop(), so "end" with no outbreak
                        // running reports none instead of calling stop() for nothing.
                        if (!Outbreaks.get(ctx.getSource().getServer()).active())
                            return Feedback.fail(ctx.getSource(), "jjk.cmd.outbreak.none");
                        // stop() takes the overworld picked above, the same level that outbreak()
                        // starts in.
                        Outbreaks.stop(level);
                        // Success is reported only after stop() returns.
                        return Feedback.ok(ctx.getSource(), "jjk.cmd.outbreak.ended");
                    })))

            .then(Commands.literal("kills")            // only OPs - only the arena's score
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(ctx -> CommandHelp.usage(ctx.getSource(), "games_kills"))
                .then(Commands.argument("targets", EntityArgument.players())
                    .executes(ctx -> CommandHelp.usage(ctx.getSource(), "games_kills"))
                .then(Commands.argument("kills", IntegerArgumentType.integer(0)).suggests(CommandArgs.KILLS)
                    .executes(ctx -> gamesKills(ctx.getSource(),
                        EntityArgument.getPlayers(ctx, "targets"),
                        IntegerArgumentType.getInteger(ctx, "kills")))))))

            // /jjk technique replaces the known techniques, /jjk addtechnique adds one.
            .then(Commands.literal("technique")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(ctx -> CommandHelp.usage(ctx.getSource(), "technique"))
                .then(Commands.argument("targets", EntityArgument.players())
                    .executes(ctx -> CommandHelp.usage(ctx.getSource(), "technique"))
                .then(Commands.argument("technique", StringArgumentType.string()).suggests(CommandArgs.TECHNIQUE_OR_NONE)
                    .executes(ctx -> setTechnique(ctx, false)))))
            .then(Commands.literal("addtechnique")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(ctx -> CommandHelp.usage(ctx.getSource(), "addtechnique"))
                .then(Commands.argument("targets", EntityArgument.players())
                    .executes(ctx -> CommandHelp.usage(ctx.getSource(), "addtechnique"))
                .then(Commands.argument("technique", StringArgumentType.string()).suggests(CommandArgs.TECHNIQUE)
                    .executes(ctx -> setTechnique(ctx, true)))))

            .then(Commands.literal("reroll")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(ctx -> each(ctx.getSource(), java.util.List.of(ctx.getSource().getPlayerOrException()),
                    (ServerPlayer p) -> Awakening.awaken(p, true), "jjk.cmd.rerolled"))
                .then(Commands.argument("targets", EntityArgument.players())
                    .executes(ctx -> each(ctx.getSource(), EntityArgument.getPlayers(ctx, "targets"),
                        (ServerPlayer p) -> Awakening.awaken(p, true), "jjk.cmd.rerolled"))))
            .then(Commands.literal("level")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(ctx -> CommandHelp.usage(ctx.getSource(), "level"))
                .then(Commands.argument("targets", EntityArgument.players())
                    .executes(ctx -> CommandHelp.usage(ctx.getSource(), "level"))
                .then(Commands.argument("level", IntegerArgumentType.integer(1, 500))
                    .suggests(CommandArgs.LEVEL)
                    .executes(ctx -> {
                        // The argument type already limits the value to 1..500, so Grade.forLevel
                        // gets an in-range level. Its name is computed once and shared by the
                        // message for every target.
                        int lvl = IntegerArgumentType.getInteger(ctx, "level");
                        // The message arguments are the level and its grade name. For example,
                        // "/jjk level @a 40" sets 40 on each player and reports level 40 with the
                        // grade for 40.
                        return each(ctx.getSource(), EntityArgument.getPlayers(ctx, "targets"),
                            p -> SorcererManager.setLevel(p, lvl),
                            "jjk.cmd.level_set", lvl, Grade.forLevel(lvl).nameComponent());
                    }))))
            .then(Commands.literal("xp")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(ctx -> CommandHelp.usage(ctx.getSource(), "xp"))
                .then(Commands.argument("targets", EntityArgument.players())
                    .executes(ctx -> CommandHelp.usage(ctx.getSource(), "xp"))
                .then(Commands.argument("levels", IntegerArgumentType.integer(0)).suggests(CommandArgs.XP)
                    .executes(ctx -> {
                        // This counts vanilla experience levels, not the sorcerer level set by
                        // /jjk level. The minimum is 0, so a negative amount is rejected by the
                        // parser.
                        int amt = IntegerArgumentType.getInteger(ctx, "levels");
                        // giveExperienceLevels adds to the current vanilla level rather than
                        // setting it.
                        return each(ctx.getSource(), EntityArgument.getPlayers(ctx, "targets"),
                            p -> p.giveExperienceLevels(amt), "jjk.cmd.xp_given", amt);
                    }))))
            .then(Commands.literal("unlock")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(ctx -> CommandHelp.usage(ctx.getSource(), "unlock"))
                .then(Commands.argument("targets", EntityArgument.players())
                    .executes(ctx -> CommandHelp.usage(ctx.getSource(), "unlock"))
                .then(Commands.literal("rct")
                    .executes(ctx -> each(ctx.getSource(), EntityArgument.getPlayers(ctx, "targets"),
                        p -> SorcererManager.data(p).setRct(true), "jjk.cmd.unlocked.rct")))
                .then(Commands.literal("flight")
                    .executes(ctx -> each(ctx.getSource(), EntityArgument.getPlayers(ctx, "targets"),
                        p -> SorcererManager.data(p).setFlightUnlocked(true), "jjk.cmd.unlocked.flight")))
                .then(Commands.literal("domain")
                    .executes(ctx -> each(ctx.getSource(), EntityArgument.getPlayers(ctx, "targets"),
                        JJKCommand::unlockDomain, "jjk.cmd.unlocked.domain")))
                .then(Commands.literal("all")
                    .executes(ctx -> each(ctx.getSource(), EntityArgument.getPlayers(ctx, "targets"),
                        JJKCommand::max, "jjk.cmd.unlocked.all")))))
            // dev shortcuts, for the caller or the given targets
            .then(dev("max", JJKCommand::max, "jjk.cmd.maxed"))                // level 500, everything unlocked, refilled
            .then(dev("unlockall", JJKCommand::unlockAll, "jjk.cmd.unlocked.everything"))
            .then(dev("alltechniques", JJKCommand::allTechniques, "jjk.cmd.all_techniques"))
            .then(dev("cooldowns", JJKCommand::refill, "jjk.cmd.cooldowns_cleared"))
            // /jjk god - CE never depletes. With no on/off it flips the setting; on/off sets it,
            // for the caller or the given targets.
            .then(Commands.literal("god")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(ctx -> god(ctx.getSource(), java.util.List.of(ctx.getSource().getPlayerOrException()), null))
                .then(godSet("on", true))
                .then(godSet("off", false))
                .then(Commands.argument("targets", EntityArgument.players())
                    .executes(ctx -> god(ctx.getSource(), EntityArgument.getPlayers(ctx, "targets"), null))))
            //   /jjk trait <targets> add <trait>     give that trait
            //   /jjk trait <targets> remove <trait>  take it away
            .then(Commands.literal("trait")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(ctx -> CommandHelp.usage(ctx.getSource(), "trait"))
                .then(Commands.argument("targets", EntityArgument.players())
                    .executes(ctx -> CommandHelp.usage(ctx.getSource(), "trait"))
                    .then(Commands.literal("add")
                        .executes(ctx -> CommandHelp.usage(ctx.getSource(), "trait"))
                        .then(traitArg(true)))
                    .then(Commands.literal("remove")
                        .executes(ctx -> CommandHelp.usage(ctx.getSource(), "trait"))
                        .then(traitArg(false)))))
            // /jjk refill          - restore CE and clear every domain / cooldown lock
            // /jjk refill <players>
            .then(Commands.literal("refill")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(ctx -> each(ctx.getSource(),
                    java.util.List.of(ctx.getSource().getPlayerOrException()), JJKCommand::refill, "jjk.cmd.refilled"))
                .then(Commands.argument("targets", EntityArgument.players())
                    .executes(ctx -> each(ctx.getSource(), EntityArgument.getPlayers(ctx, "targets"),
                        JJKCommand::refill, "jjk.cmd.refilled"))))

            // prison subcommands
            .then(PrisonCommands.build())

            // /jjk reset - back to a fresh sorcerer: techniques, traits, level and unlocks. Without targets it
            // only shows the usage and a warning.
            .then(Commands.literal("reset")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(ctx -> CommandHelp.usage(ctx.getSource(), "reset",
                    Component.translatable("jjk.cmd.reset.warning")))
                .then(Commands.argument("targets", EntityArgument.players())
                    .executes(ctx -> each(ctx.getSource(), EntityArgument.getPlayers(ctx, "targets"),
                        JJKCommand::reset, "jjk.cmd.reset.done"))))

            // /jjk awaken now|reset|info [players] - awaken now, back to a human, or the profile.
            .then(Commands.literal("awaken")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(ctx -> CommandHelp.usage(ctx.getSource(), "awaken"))
                .then(dev("now", Awakening::awakenNow, "jjk.cmd.awakened"))
                .then(dev("reset", Awakening::unawaken, "jjk.cmd.unawakened"))
                .then(Commands.literal("info")
                    .executes(ctx -> info(ctx.getSource(), ctx.getSource().getPlayerOrException()))
                    .then(Commands.argument("targets", EntityArgument.players())
                        .executes(ctx -> EntityArgument.getPlayers(ctx, "targets").stream()
                            .mapToInt(p -> info(ctx.getSource(), p)).sum()))));

        // The root is registered first. The other roots below are separate commands on the same
        // dispatcher, while the prison branch is grafted into this tree through
        // PrisonCommands.build().
        event.getDispatcher().register(root);
        // Morph attaches its own commands to the same dispatcher.
        Morph.register(event.getDispatcher());
        // CommandHelp registers its own root here, and its usage() is what the argument-less
        // branches above call.
        CommandHelp.register(event.getDispatcher());
        // Further operator commands are registered as a root of their own.
        OpCommands.register(event.getDispatcher());
        // This is the last registration on the dispatcher.
        JJKExtraCommands.register(event.getDispatcher());
    }

    /** A trait by name: {@code add} suggests any trait, {@code remove} the ones they have. */
    private static RequiredArgumentBuilder<CommandSourceStack, String> traitArg(boolean add) {
        // Quoted strings are allowed, so a trait name with spaces can be typed in quotes.
        return Commands.argument("trait", StringArgumentType.string())
            .suggests(add ? CommandArgs.TRAIT : CommandArgs.TRAIT_HELD)
            .executes(ctx -> {
                // The trait is resolved before any player is touched, and trait.displayName is
                // used in the message below.
                Trait trait = CommandArgs.trait(ctx, "trait");
                // An unresolved name returns 0 and changes no player's traits.
                if (trait == null) return 0;
                // All targets get the same edit, and a single message reports them all.
                return each(ctx.getSource(), EntityArgument.getPlayers(ctx, "targets"), p -> {
                    // The data is fetched per player, since each target keeps their own trait
                    // list.
                    SorcererData d = SorcererManager.data(p);
                    // Rebuild the list: unknown ids are dropped, and the trait is taken out and only put back when adding.
                    java.util.List<Trait> traits = new java.util.ArrayList<>();
                    // The stored traits are string ids, and the list passed to setTraits holds
                    // Trait objects.
                    for (String id : d.traits()) {
                        // An id that Trait.byId cannot resolve gives null and is left out of the
                        // rebuilt list.
                        Trait t = Trait.byId(id);
                        // Skipping the chosen trait here is what makes remove work. It also keeps
                        // add from duplicating a trait. For example, stored [a, b] with add a
                        // becomes [b, a], and remove b becomes [a].
                        if (t != null && t != trait) traits.add(t);
                    }
                    // An added trait always lands at the end of the list.
                    if (add) traits.add(trait);
                    // The whole list is replaced, so an unknown id is dropped even when a
                    // different trait is being edited.
                    d.setTraits(traits);
                    // The player is synced inside the action, and each() syncs again once the
                    // action returns.
                    SorcererManager.sync(p);
                }, add ? "jjk.cmd.trait.added" : "jjk.cmd.trait.removed", trait.displayName);
            });
    }

    /**
     * This is the shared shape of the dev shortcuts. With no argument the action runs on the
     * caller, and with a selector it runs on every match. Awaken uses it for its now and reset
     * subcommands too.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> dev(String name, PlayerAction action, String key) {
        // The OP requirement sits on the literal itself, so the shortcut stays gated even when it
        // is nested under another gated branch.
        return Commands.literal(name)
            .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
            .executes(ctx -> each(ctx.getSource(),
                java.util.List.of(ctx.getSource().getPlayerOrException()), action, key))
            .then(Commands.argument("targets", EntityArgument.players())
                .executes(ctx -> each(ctx.getSource(),
                    EntityArgument.getPlayers(ctx, "targets"), action, key)));
    }

    /** Level 500, everything unlocked, and a refill. */
    private static void max(ServerPlayer p) {
        // The level is set first so the later steps run against level 500.
        SorcererManager.setLevel(p, 500);
        // unlockAll also fills the empty slots.
        unlockAll(p);
        // Refill runs last, so CE is set to whatever maxCe() reports after the level and the
        // unlocks have changed.
        refill(p);
    }

    /** Unlocks everything and fills the empty slots. */
    private static void unlockAll(ServerPlayer p) {
        // Only flags are set here. CE and cooldowns are left alone, which is what the separate
        // cooldowns and refill commands cover.
        SorcererData d = SorcererManager.data(p);
        // The all-unlocked flag is set alongside the individual unlocks below, not instead of
        // them.
        d.setAllUnlocked(true);
        d.setRct(true);
        d.setFlightUnlocked(true);
        // Domain is unlocked here without clearing its cooldown, unlike unlockDomain().
        d.setDomainUnlocked(true);
        // Filling empty slots runs after the unlocks, so newly unlocked entries can take those
        // slots.
        d.fillEmptySlots();
    }

    /** Grants every registered technique, keeping the current traits. */
    private static void allTechniques(ServerPlayer p) {
        // The current data is read to keep traits and known techniques before grant() replaces
        // them.
        SorcererData d = SorcererManager.data(p);
        // existing traits & knowledge first, then fill every technique the registry has
        java.util.List<Trait> traits = new java.util.ArrayList<>();
        // Trait ids that don't resolve are dropped from what is passed to grant().
        for (String tr : d.traits()) { Trait trait = Trait.byId(tr); if (trait != null) traits.add(trait); }
        // A heavenly player starts from an empty list instead of their stored ids.
        java.util.List<String> ids = new java.util.ArrayList<>(d.heavenly() ? java.util.List.of() : d.techniqueIds());
        // Techniques the player already knows stay first in their current order. Each missing one
        // is appended in the order TechniqueRegistry.all() yields them, and ids.contains prevents
        // duplicates.
        for (CursedTechnique t : TechniqueRegistry.all())
            if (!ids.contains(t.id())) ids.add(t.id());
        // The third argument is false, so heavenly restriction is not kept through this grant. It
        // is the same flag setTechnique() passes as true only for "heavenly".
        Awakening.grant(p, ids, false, traits);
    }

    /** Literal {@code on}/{@code off}: sets god mode for the caller or the given targets. */
    private static LiteralArgumentBuilder<CommandSourceStack> godSet(String word, boolean on) {
        // "on" and "off" are both optional subcommands. With no target they use the caller,
        // otherwise every selected player.
        return Commands.literal(word)
            .executes(ctx -> god(ctx.getSource(), java.util.List.of(ctx.getSource().getPlayerOrException()), on))
            .then(Commands.argument("targets", EntityArgument.players())
                .executes(ctx -> god(ctx.getSource(), EntityArgument.getPlayers(ctx, "targets"), on)));
    }

    /** Turns infinite CE on or off for {@code players}; with {@code on} null it flips each player's own.
     *  Turning it on also fills CE. */
    private static int god(CommandSourceStack src, Collection<ServerPlayer> players, @Nullable Boolean on) {
        // Each player is handled and reported on their own, so a mixed selection is fine.
        for (ServerPlayer p : players) {
            SorcererData d = SorcererManager.data(p);
            // When on is null each player flips independently. For example, if A has it on and B
            // off, both flip: A goes off and B goes on.
            d.setInfiniteCe(on == null ? !d.infiniteCe() : on);
            // Checking the new value means CE is only filled when god mode ends up on. Turning it
            // off leaves CE where it was.
            if (d.infiniteCe()) d.setCe(d.maxCe());
            // This handler doesn't go through each(), so it syncs every player itself.
            SorcererManager.sync(p);
            // The feedback says on or off from the value actually stored, which matters for the
            // flip case.
            Feedback.ok(src, d.infiniteCe() ? "jjk.cmd.god.on" : "jjk.cmd.god.off", p.getGameProfile().name());
        }
        // The result is the number of players handled.
        return players.size();
    }

    /**
     * args are passed through to the translation of key, for example the level number and grade
     * name for jjk.cmd.level_set.
     */
    private static int each(CommandSourceStack src, Collection<ServerPlayer> players, PlayerAction action, String key,
                            Object... args) {
        // Actions run in the collection's order, and each player is synced straight after their
        // own action.
        for (ServerPlayer p : players) { action.run(p); SorcererManager.sync(p); }
        // A single success message is sent for all players at once, and its return value becomes
        // the command's result.
        return Feedback.ok(src, players, key, args);
    }

    /**
     * This single-method interface lets void methods such as JJKCommand::max or
     * Awakening::awakenNow be passed to each() and dev().
     */
    private interface PlayerAction { void run(ServerPlayer p); }

    /**
     * {@code /jjk technique} replaces the known techniques, {@code /jjk addtechnique} adds one.
     */
    private static int setTechnique(CommandContext<CommandSourceStack> c, boolean append) throws CommandSyntaxException {
        // The third argument is true only for the replace form, which is the branch whose
        // suggestions also offer a no-technique option.
        String id = CommandArgs.technique(c, "technique", !append);
        // A null id ends the command with 0 before any player is changed.
        if (id == null) return 0;
        // The targets are read here because the public-facing overload below takes a plain
        // collection.
        return setTechnique(c.getSource(), EntityArgument.getPlayers(c, "targets"), id, append);
    }

    /**
     * The id may name a registered technique, or be "none" or "heavenly". Anything else fails
     * before any player is touched.
     */
    private static int setTechnique(CommandSourceStack src, Collection<ServerPlayer> ps, String id, boolean append) {
        // A null result is still valid for the two special ids.
        CursedTechnique t = TechniqueRegistry.get(id);
        // An unknown id fails once for the whole command, not once per player.
        if (t == null && !id.equals("none") && !id.equals("heavenly"))
            return Feedback.fail(src, "jjk.cmd.unknown_technique", id);
        // The display name is built once: the technique's own name, heavenly restriction, or none.
        Component shown = t != null ? t.nameComponent()
            : Component.translatable(id.equals("heavenly") ? "jjk.heavenly_restriction" : "jjk.cmd.none");
        // The feedback key depends on append, and every target gets the same name in the message.
        return each(src, ps, p -> {
            // The data is read per player, because their existing techniques and traits differ.
            SorcererData d = SorcererManager.data(p);
            // keep the current traits
            java.util.List<Trait> traits = new java.util.ArrayList<>();
            // Trait ids that resolve are kept. Unknown ones are dropped from the list passed to
            // grant().
            for (String tr : d.traits()) { Trait trait = Trait.byId(tr); if (trait != null) traits.add(trait); }
            // Replace always starts empty, and add starts from the current ids unless the player
            // is heavenly. For example, a player with [a] adding b gets [a, b], while a heavenly
            // player adding b gets [b].
            java.util.List<String> ids = new java.util.ArrayList<>(append && !d.heavenly() ? d.techniqueIds() : java.util.List.of());
            // An id that is already known is not added twice. For the special ids t is null, so
            // the list stays as it started.
            if (t != null && !ids.contains(t.id())) ids.add(t.id());
            // The heavenly flag comes only from the id, so "none" leaves both the list empty and
            // heavenly off.
            Awakening.grant(p, ids, id.equals("heavenly"), traits);
        }, append ? "jjk.cmd.technique.added" : "jjk.cmd.technique.set", shown);
    }

    /**
     * This is the "unlock domain" action. Unlike unlockAll, it also clears the domain cooldown so
     * the domain can be used at once.
     */
    private static void unlockDomain(ServerPlayer p) {
        SorcererData d = SorcererManager.data(p);
        d.setDomainUnlocked(true);
        // The domain cooldown is reset to zero.
        d.setDomainCooldown(0);
        // Empty slots are filled after the unlock, so the domain can take one.
        d.fillEmptySlots();
    }

    /**
     * This is shared by /jjk refill, the cooldowns shortcut and max.
     */
    private static void refill(ServerPlayer p) {
        SorcererData d = SorcererManager.data(p);
        // CE is set to the current maxCe(), so a level change made beforehand is reflected.
        d.setCe(d.maxCe());
        // The domain cooldown is cleared separately from the per-move cooldowns below.
        d.setDomainCooldown(0);
        // Burnout is reset to zero along with the cooldowns.
        d.setBurnout(0);
        // This call clears the remaining per-move cooldowns.
        d.clearCooldowns();
    }

    /**
     * Every listed field goes back to its fresh value. CE, cooldowns and burnout are not touched
     * here.
     */
    private static void reset(ServerPlayer p) {
        // Toggles are cleared with the data before the techniques they belong to are removed.
        SorcererData d = SorcererManager.data(p);
        // stop any active toggles first
        Casting.clearToggles(p, d);
        // The technique list is emptied and the heavenly flag is cleared, so the player has no
        // technique and no restriction.
        d.setTechniques(java.util.List.of());
        d.setHeavenly(false);
        // Presets are cleared along with the techniques.
        d.clearPresets();
        d.setTraits(java.util.List.of());
        // The level goes back to 1 with zero xp. setLevel is called on the data directly, not
        // through SorcererManager.setLevel as /jjk level does.
        d.setLevel(1);
        d.setXp(0f);
        // Each unlock flag is turned off one by one, including the all-unlocked flag.
        d.setRct(false);
        d.setDomainUnlocked(false);
        d.setFlightUnlocked(false);
        d.setAllUnlocked(false);
        // God mode is switched off as part of the reset.
        d.setInfiniteCe(false);
        d.setMastery(0);
        // The awakened flag is cleared here as well.
        d.setAwakened(false);
        // age is written as a field, not through a setter.
        d.age = 0;
    }

    // ===================================================================== info / techniques

    static int info(CommandSourceStack src, ServerPlayer p) {
        // All lines are sent separately, so the info for each player arrives as several chat
        // lines.
        SorcererData d = SorcererManager.data(p);
        // The primary technique is used only to color the technique line. Null falls back to a
        // fixed tan color.
        CursedTechnique t = d.technique();
        // Lead with the player + grade, in the grade's color.
        var msg = Component.literal("✦ ").append(p.getDisplayName())
            .append(Component.literal(" - ").append(d.grade().nameComponent()).withColor(d.grade().color))
            .append(Component.translatable("jjk.cmd.info.level", d.level()).withColor(0xAAAAAA));
        // Sent with false, so other operators are not notified of the lookup.
        src.sendSuccess(() -> msg, false);
        // Several techniques join with " + ".
        MutableComponent names;
        // Heavenly restriction takes priority over any stored techniques when naming them.
        if (d.heavenly()) {
            names = Component.translatable("jjk.heavenly_restriction");
        } else if (d.techniques().isEmpty()) {
            // The none text is shown when there are no techniques.
            names = Component.translatable("jjk.cmd.none");
        } else {
            // The empty root collects the joined names as siblings.
            names = Component.empty();
            // The separator is chosen from whether anything has been appended yet. For [a, b], the
            // first pass appends an empty part and a, and the second appends " + " and b, giving
            // "a + b".
            for (var ct : d.techniques()) names.append(names.getSiblings().isEmpty() ? Component.empty() : Component.literal(" + ")).append(ct.nameComponent());
        }
        // The color applies to the whole line, including the translated label.
        src.sendSuccess(() -> Component.literal("  ").append(Component.translatable("jjk.cmd.info.technique", names))
            .withColor(t == null ? 0xC8B090 : t.color()), false);
        // CE and max CE are formatted with no decimals and rounded, so 99.6 shows as 100.
        src.sendSuccess(() -> Component.literal("  ")
            .append(Component.translatable("jjk.cmd.info.energy", String.format("%.0f", d.ce()), String.format("%.0f", d.maxCe())))
            .withColor(0x9C6BFF), false);
        // The none text appears only when no trait ids are stored. Otherwise the ids that resolve
        // are joined with ", ".
        var traits = d.traits().isEmpty() ? Component.translatable("jjk.cmd.none")
            : Component.literal(String.join(", ", d.traits().stream().map(Trait::byId).filter(Objects::nonNull)
                .map(t2 -> t2.displayName).toList()));
        // Traits use a separate chat line and color.
        src.sendSuccess(() -> Component.literal("  ")
            .append(Component.translatable("jjk.cmd.info.traits", traits)).withColor(0xFFD34F), false);
        // Flight comes from Progression.canFly(d), not the raw unlock flag, so it shows whether
        // the player can actually fly. The god marker is empty when infinite CE is off.
        src.sendSuccess(() -> Component.literal("  ").append(Component.translatable("jjk.cmd.info.stats",
            yesNo(d.rctUnlocked()), yesNo(Progression.canFly(d)), yesNo(d.domainUnlocked()),
            d.infiniteCe() ? Component.translatable("jjk.cmd.info.god") : Component.empty(),
            d.blackFlashes(), d.exorcised(), d.fingers())).withColor(0xAAAAAA), false);
        // Only the player themself gets the help hint.
        if (src.getEntity() == p) src.sendSuccess(() -> Component.literal("  ").append(
            Component.translatable("jjk.cmd.info.menu_hint",
                Feedback.run("/jjk help", "/jjk help", Component.translatable("jjk.cmd.info.every_command")))
        ).withColor(0xAAAAAA), false);
        // This always returns 1, so /jjk awaken info with targets returns the number of players
        // shown.
        return 1;
    }

    /**
     * This helper turns a boolean into the yes or no translation used in the stats line.
     */
    private static Component yesNo(boolean b) { return Component.translatable(b ? "jjk.cmd.yes" : "jjk.cmd.no"); }

    /**
     * One chat line is sent per registered technique, in registry order.
     */
    private static int list(CommandSourceStack src) {
        // Each technique builds its own hover text.
        for (CursedTechnique t : TechniqueRegistry.all()) {
            // The move names are joined with ", " using the same empty-first pattern as info():
            // [x, y] gives "x, y".
            var moves = Component.empty();
            for (var m : t.moves()) moves.append(
                moves.getSiblings().isEmpty() ? Component.empty() : Component.literal(", ")
            ).append(m.nameComponent());
            // Hovering shows what the technique is, then what it lets you do.
            var hover = t.nameComponent().withColor(t.color())
                .append(Component.literal("\n").append(Tr.c("jjk.technique." + t.id() + ".desc", t.description())).withColor(0xD8D8D8))
                .append(Component.literal("\n").append(moves).withColor(0xAAAAAA))
                .append(Component.literal("\n").append(Component.translatable("jjk.cmd.techniques.click")).withColor(0x7FD8FF));
            // Only the id is clickable and hoverable. Clicking sends "/jjk techniques " followed
            // by the id, and the gray summary from CommandArgs.techniqueLine follows.
            src.sendSuccess(() -> Component.literal(t.id())
                .withStyle(s -> s.withColor(t.color())
                    .withClickEvent(new ClickEvent.RunCommand("/jjk techniques " + t.id()))
                    .withHoverEvent(new HoverEvent.ShowText(hover))
                ).append(Component.literal(" - ").append(CommandArgs.techniqueLine(t)).withColor(0xAAAAAA)), false);
        }
        // This always returns 1, even when the registry is empty.
        return 1;
    }

    // ===================================================================== /jjk games

    private static int gamesStatus(CommandSourceStack src) throws CommandSyntaxException {
        // The caller must be a player, because the games entry is keyed by their UUID.
        ServerPlayer p = src.getPlayerOrException();
        // The games state is looked up through the player's server.
        var g = CullingGames.get(p.level().getServer());
        // A null entry means the player is not currently in the games.
        var e = g.entry(p.getUUID());
        // There are two cases without an entry: a player who left, who is offered a clickable
        // rejoin, or one who was never in.
        if (e == null) {
            // The literal numbers in these messages are only inserted into translated text.
            // Nothing in this method enforces them.
            if (g.hasLeft(p.getUUID())) {
                Feedback.info(src, Component.translatable("jjk.cmd.games.left_back_in").withColor(0xD8D8D8)
                    .append(Feedback.suggest("/jjk games rejoin",
                        Component.translatable("jjk.cmd.games.rejoin_hover", 5)))
                    .append(Component.translatable("jjk.cmd.games.rejoin_cost",
                        5).withColor(0xAAAAAA)));
            } else Feedback.info(src, Component.translatable("jjk.cmd.games.not_in").withColor(0xD8D8D8));
            // Both of the "not in" cases return 1.
            return 1;
        }
        // The status line shows kills, the player's vanilla experience level and the number of
        // entries in the games.
        Feedback.info(src, Component.translatable("jjk.cmd.games.status_label").withColor(0xE0B44A)
            .append(Component.translatable("jjk.cmd.games.status", e.kills, 3,
                p.experienceLevel, 150, g.entries().size()).withColor(0xD8D8D8)));
        // A null reason means the player may leave now. Otherwise the reason is shown as what is
        // still needed.
        var why = g.leaveReason(p);
        // The leave offer is a suggestion the player can click, not a command that runs at once.
        if (why == null) {
            // The can-leave line includes the clickable suggestion to leave.
            Feedback.info(src, Component.translatable("jjk.cmd.games.can_leave").withColor(0x7FE07F)
                .append(Feedback.suggest("/jjk games leave",
                    Component.translatable("jjk.cmd.games.leave_cost", 150))));
        } else Feedback.info(src, Component.translatable("jjk.cmd.games.to_leave", why).withColor(0xAAAAAA));
        // The status view always returns 1.
        return 1;
    }

    /**
     * The reason is checked before leave() is called, so a refused leave shows its reason plus a
     * clickable link to the status view.
     */
    private static int gamesLeave(CommandSourceStack src) throws CommandSyntaxException {
        // The caller must be a player.
        ServerPlayer p = src.getPlayerOrException();
        // The games state comes from the player's server.
        var g = CullingGames.get(p.level().getServer());
        // A null reason means leaving is allowed.
        var why = g.leaveReason(p);
        // copy() gives a mutable component, so appending the status link does not alter the one
        // leaveReason returned.
        if (why != null) return Feedback.fail(src, why.copy().append(" ")
            .append(Feedback.suggest("/jjk games status", Component.translatable("jjk.cmd.games.status_hover"))));
        // The boolean from leave() is still checked, and a false result is reported as a failure.
        if (!g.leave(p)) return Feedback.fail(src, "jjk.cmd.games.cant_leave"); // shouldn't happen after the checks above - belt and braces
        // Success is sent as a plain component rather than a key with player names.
        return Feedback.ok(src, Component.translatable("jjk.cmd.games.left", 150).withColor(0xD8D8D8), false);
    }

    /**
     * This mirrors gamesLeave: the reason check comes first, then the actual rejoin with its own
     * boolean result.
     */
    private static int gamesRejoin(CommandSourceStack src) throws CommandSyntaxException {
        // The caller must be a player.
        ServerPlayer p = src.getPlayerOrException();
        // The games state comes from the player's server.
        var g = CullingGames.get(p.level().getServer());
        // A null reason means rejoining is allowed.
        var why = g.rejoinReason(p);
        // The reason is shown as the failure message without any link.
        if (why != null) return Feedback.fail(src, why);
        // A false result from rejoin() is reported as a failure.
        if (!g.rejoin(p)) return Feedback.fail(src, "jjk.cmd.games.cant_rejoin");
        // The success message goes back to the caller.
        return Feedback.ok(src, Component.translatable("jjk.cmd.games.rejoined", 5).withColor(0xD8D8D8), false);
    }

    /**
     * Targets are split into those who entered and those join() refused.
     */
    private static int gamesJoin(CommandSourceStack src, Collection<ServerPlayer> ps) {
        // Two lists hold the two outcomes.
        java.util.List<ServerPlayer> entered = new java.util.ArrayList<>(), already = new java.util.ArrayList<>();
        // Each player's games state is looked up through their own server. The boolean from join()
        // picks which list the player goes into.
        for (ServerPlayer p : ps) (CullingGames.get(p.level().getServer()).join(p, true) ? entered : already).add(p);
        // Both messages can appear in one run, and each is sent only if its list is non-empty.
        if (!entered.isEmpty()) Feedback.ok(src, entered, "jjk.cmd.games.entered");
        // The refused players are named together in one failure line.
        if (!already.isEmpty()) Feedback.fail(src, "jjk.cmd.games.already_in", Feedback.who(already));
        // The result is how many actually entered. It is 0 when everyone was already in.
        return entered.size();
    }

    /** Sets the kill count of each target in the games; targets not in the games are skipped. */
    private static int gamesKills(CommandSourceStack src, Collection<ServerPlayer> ps, int kills) {
        // As in gamesJoin, targets are split into the players updated and the players skipped.
        java.util.List<ServerPlayer> set = new java.util.ArrayList<>(), skipped = new java.util.ArrayList<>();
        // Each target is checked on their own.
        for (ServerPlayer p : ps) {
            // Only an existing entry can take a kill count. This command never adds anyone to the
            // games.
            var e = CullingGames.get(p.level().getServer()).entry(p.getUUID());
            // A player with no entry is skipped.
            if (e == null) { skipped.add(p); continue; }
            // The count is overwritten, not added to. It is at least 0 because of the argument
            // type.
            e.kills = kills;
            // The player is recorded as updated.
            set.add(p);
        }
        // Success and skipped messages are separate, so a mixed selection gets both.
        if (!set.isEmpty()) Feedback.ok(src, set, "jjk.cmd.games.kills_set", kills);
        // The skipped players are named in one failure line.
        if (!skipped.isEmpty()) Feedback.fail(src, "jjk.cmd.games.kills_skipped", Feedback.who(skipped));
        // The result is the number of entries changed.
        return set.size();
    }

    // ===================================================================== /jjk games outbreak

    private static int outbreak(CommandContext<CommandSourceStack> c, boolean named, boolean here)
            throws CommandSyntaxException {
        // named says whether a curse argument was given, and here says whether the outbreak should
        // be centered near the caller.
        CommandSourceStack src = c.getSource();
        // Always the overworld, so this works with no player around.
        ServerLevel level = src.getServer().overworld();
        // k stays null when no curse is named, and that null is passed on to start().
        SpiritKind k = null;
        // The curse is resolved only for the branches that take a curse argument.
        if (named) {
            // The curse is resolved against the outbreak curse list by id, and displayName is used
            // for naming.
            k = CommandArgs.resolve(c, "curse", "outbreak curse",
                    CommandArgs.outbreakCurses(), x -> x.id, x -> x.displayName, null);
            // An unresolved curse ends the command with 0 before any running outbreak is stopped.
            if (k == null) return 0;
        }
        // The outbreak state is fetched from the server, not from a level.
        Outbreaks o = Outbreaks.get(src.getServer());
        // A running outbreak is stopped before the new start. If the start then fails, no outbreak
        // is left running.
        if (o.active()) Outbreaks.stop(level);
        // "here" needs a player caller and puts the spot 12 blocks toward +Z from them. Without
        // "here", at is null and start() gets no position.
        BlockPos at = here ? src.getPlayerOrException().blockPosition().offset(0, 0, 12) : null;
        // The start uses the overworld, the state object, the optional curse and the optional
        // position.
        boolean ok = Outbreaks.start(level, o, k, at);
        // A false result is reported as no spot.
        if (!ok) return Feedback.fail(src, "jjk.cmd.outbreak.no_spot");
        // The kind is read back from the state after the start, so an unnamed start still reports
        // the curse chosen. "?" is shown if none is set.
        Component name = o.kind() != null ? o.kind().nameComponent() : Component.literal("?");
        // The center's X and Z are reported from the state object after the start.
        return Feedback.ok(src, "jjk.cmd.outbreak.started", name, o.center().getX(), o.center().getZ());
    }

    /**
     * The class only holds static handlers, and the private constructor keeps it from being
     * instantiated.
     */
    private JJKCommand() {}
}
