package com.melberel.jjk.command;

import java.util.Arrays;
import java.util.Collection;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Shared chat feedback helpers for JJK commands.
 */
public final class Feedback {

    // Chat component colours as RGB ints.
    public static final int HEADING = 0xE0B44A;   // gold heading
    /**
     * Colours are plain 0xRRGGBB values passed to withColor.
     */
    public static final int COMMAND = 0x7FD8FF;   // copyable command signs
    public static final int TEXT = 0xD8D8D8;      // body text
    public static final int DIM = 0xAAAAAA;       // supporting line
    public static final int OK = 0x7FE07F;        // success tick
    public static final int ERROR = 0xFF6060;     // failure cross

    /** Positive result with a check mark. */
    public static int ok(CommandSourceStack src, Component msg, boolean broadcast) {
        // Callers decide whether a success is broadcast to ops; this overload passes that choice
        // through.
        src.sendSuccess(() -> Component.literal("\u2714 ").withColor(OK).append(msg), broadcast);
        return 1;
    }

    /** Positive result from a translation key. */
    public static int ok(CommandSourceStack src, String key, Object... args) {
        // Translated successes are always broadcast.
        return ok(src, Component.translatable(key, args).withColor(TEXT), true);
    }

    /** Appends who(players) as the last translation argument and returns the player count. */
    public static int ok(CommandSourceStack src, Collection<ServerPlayer> players, String key, Object... args) {
        // Copying one slot larger leaves the caller's array untouched and puts the player names
        // last, so translations must place that placeholder last.
        Object[] all = Arrays.copyOf(args, args.length + 1);
        all[args.length] = who(players);
        ok(src, Component.translatable(key, all).withColor(TEXT), true);
        // The count of players affected becomes the command result, so an empty selection returns
        // 0.
        return players.size();
    }

    /** Return value follows the command-block convention: 0 means failure. */
    public static int fail(CommandSourceStack src, String key, Object... args) {
        return fail(src, Component.translatable(key, args));
    }

    public static int fail(CommandSourceStack src, Component msg) {
        // The cross is added here, so callers must not add their own prefix.
        src.sendFailure(Component.literal("\u2716 ").append(msg));
        return 0;
    }

    /** Neutral informational line (status reports, progress, previews). */
    public static void info(CommandSourceStack src, Component line) {
        src.sendSuccess(() -> line, false);
    }

    /** Player names, or a translated count for more than three players. */
    public static Component who(Collection<ServerPlayer> players) {
        if (players.isEmpty()) return Component.translatable("jjk.cmd.nobody");
        // More than three players collapse to a count so chat stays short: four players show as a
        // count, three as names.
        if (players.size() > 3) return Component.translatable("jjk.cmd.n_players", players.size());
        return Component.literal(String.join(", ", players.stream().map(p -> p.getGameProfile().name()).toList()));
    }

    /**
     * A copyable command sign inside body text: hover explains, click PREFILLS the chat box so
     * the player can read/edit then press Enter. Never runs it.
     *
     * @param hover one short line: what the command does (may be null)
     */
    public static MutableComponent suggest(String command, @Nullable Component hover) {
        // Without hover text, the tooltip shows only the click hint.
        Component tip = hover == null
                ? Component.translatable("jjk.cmd.click_to_type")
                : Component.empty().append(hover).append("\n").append(Component.translatable("jjk.cmd.click_to_type"));
        // Brackets mark text as clickable; SuggestCommand only fills the chat box.
        return Component.literal("[" + command + "]")
                .withStyle(s -> s.withColor(COMMAND)
                        .withClickEvent(new ClickEvent.SuggestCommand(command))
                        .withHoverEvent(new HoverEvent.ShowText(tip)));
    }

    /**
     * A clickable label that runs the command immediately on click, such as the help topic and
     * back links.
     *
     * @param hover one short line saying what it opens
     */
    public static MutableComponent run(Component label, String command, Component hover) {
        // RunCommand executes at once, so use it only for harmless navigation such as help pages.
        return Component.literal("[").append(label).append("]")
                .withStyle(s -> s.withColor(COMMAND)
                        .withClickEvent(new ClickEvent.RunCommand(command))
                        .withHoverEvent(new HoverEvent.ShowText(hover)));
    }

    /** Convenience overload with a plain-text label. */
    public static MutableComponent run(String label, String command, Component hover) {
        return run(Component.literal(label), command, hover);
    }

    private Feedback() {
    }
}
