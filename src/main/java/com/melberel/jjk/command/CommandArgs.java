package com.melberel.jjk.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.curse.Morph;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.events.EventKind;
import com.melberel.jjk.games.CullingGames;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.sorcerer.Trait;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.TechniqueRegistry;
import com.melberel.jjk.util.Tr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.IntStream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

import org.jetbrains.annotations.Nullable;

/**
 * Argument helpers shared by the {@code /jjk} commands: tab completion, with a tooltip, for every
 * kind of name the commands take, and forgiving resolution of what was typed, by id or display
 * name in any case and spacing, answered with a clickable did-you-mean when nothing matches.
 */
public final class CommandArgs {

    /** Registered techniques, each with its name line. */
    public static final SuggestionProvider<CommandSourceStack> TECHNIQUE = (c, b) ->
            SharedSuggestionProvider.suggest(TechniqueRegistry.all(), b, CursedTechnique::id, CommandArgs::techniqueLine);

    /** The techniques plus the two words {@code /jjk technique} also takes: none and heavenly. */
    public static final SuggestionProvider<CommandSourceStack> TECHNIQUE_OR_NONE = (c, b) -> {
        SharedSuggestionProvider.suggest(List.of("none", "heavenly"), b, s -> s, s -> Component.translatable(
                s.equals("none") ? "jjk.cmd.none" : "jjk.heavenly_restriction"));
        // Both calls add to the same builder, so the future built here also holds none and
        // heavenly. The first call's own result is not needed.
        return TECHNIQUE.getSuggestions(c, b);
    };

    /** The curses that only come in an outbreak. */
    public static final SuggestionProvider<CommandSourceStack> OUTBREAK_CURSE = (c, b) ->
            SharedSuggestionProvider.suggest(outbreakCurses(), b, k -> k.id, SpiritKind::nameComponent);

    /** Kill counts from none up to the count that lets a player leave the games. */
    public static final SuggestionProvider<CommandSourceStack> KILLS = (c, b) ->
            SharedSuggestionProvider.suggest(IntStream.rangeClosed(0, CullingGames.LEAVE_KILLS).mapToObj(String::valueOf), b);

    /** The first level of every grade, with the grade's name. */
    public static final SuggestionProvider<CommandSourceStack> LEVEL = (c, b) ->
            SharedSuggestionProvider.suggest(Arrays.asList(Grade.values()), b, g -> String.valueOf(g.minLevel),
                    Grade::nameComponent);

    /** The XP level amounts the games ask for: the price to come back, the price to leave. */
    public static final SuggestionProvider<CommandSourceStack> XP = (c, b) ->
            SharedSuggestionProvider.suggest(List.of(CullingGames.REJOIN_LEVELS, CullingGames.LEAVE_LEVELS), b,
                    String::valueOf, n -> Component.translatable(n == CullingGames.LEAVE_LEVELS
                            ? "jjk.cmd.games.leave_cost" : "jjk.cmd.games.rejoin_cost", n));

    /** Every trait. */
    public static final SuggestionProvider<CommandSourceStack> TRAIT = (c, b) ->
            SharedSuggestionProvider.suggest(Arrays.asList(Trait.values()), b, t -> t.id, Trait::nameComponent);

    /** The traits the targets hold, for {@code remove}. */
    public static final SuggestionProvider<CommandSourceStack> TRAIT_HELD = (c, b) -> {
        // A set, so a trait held by several targets shows once, in the order it is first met.
        Set<Trait> held = new LinkedHashSet<>();
        for (ServerPlayer p : targets(c)) {
            for (String id : SorcererManager.data(p).traits()) {
                Trait t = Trait.byId(id);
                // Stored ids that no longer name a trait are left out.
                if (t != null) held.add(t);
            }
        }
        return SharedSuggestionProvider.suggest(held, b, t -> t.id, Trait::nameComponent);
    };

    /** Every NPC character and generic sorcerer. */
    public static final SuggestionProvider<CommandSourceStack> CHARACTER = (c, b) ->
            SharedSuggestionProvider.suggest(Arrays.asList(NpcKind.values()), b, k -> k.id, NpcKind::nameComponent);

    /** The curses {@code /jjk spawn curse} makes. */
    public static final SuggestionProvider<CommandSourceStack> CURSE = (c, b) ->
            SharedSuggestionProvider.suggest(spawnableCurses(), b, k -> k.id, SpiritKind::nameComponent);

    /** This mod's items, by path, with their names. */
    public static final SuggestionProvider<CommandSourceStack> JJK_ITEM = (c, b) ->
            SharedSuggestionProvider.suggest(jjkItems(), b, CommandArgs::itemId, i -> i.getDefaultInstance().getHoverName());

    /** The help topics the source may open. */
    public static final SuggestionProvider<CommandSourceStack> TOPIC = (c, b) -> {
        boolean op = CommandHelp.isOp(c.getSource());
        // Non-operators see only the topics not flagged op.
        List<CommandHelp.Topic> open = Arrays.stream(CommandHelp.Topic.values()).filter(t -> op || !t.op).toList();
        return SharedSuggestionProvider.suggest(open, b, t -> t.id, CommandHelp.Topic::titleText);
    };

    /** World events, with what each does. */
    public static final SuggestionProvider<CommandSourceStack> EVENT = (c, b) ->
            SharedSuggestionProvider.suggest(Arrays.asList(EventKind.values()), b, k -> k.id, EventKind::descComponent);

    /** The spirit and shikigami forms {@code /jjk morph} can take. */
    public static final SuggestionProvider<CommandSourceStack> MORPH_FORM = (c, b) ->
            SharedSuggestionProvider.suggest(Morph.forms().toList(), b, f -> f, Morph::formLabel);

    /** The "targets" players of the command being typed; none while the selector doesn't parse. */
    private static Collection<ServerPlayer> targets(CommandContext<CommandSourceStack> c) {
        try {
            // CommandSyntaxException comes while the selector is unfinished or matches no player.
            // IllegalArgumentException comes when this command has no "targets" argument.
            return EntityArgument.getPlayers(c, "targets");
        } catch (CommandSyntaxException | IllegalArgumentException e) {
            return List.of();
        }
    }

    // ---------------------------------------------------------------------- resolving names

    /**
     * The option named by string argument {@code arg}, matched by id or by name (see
     * {@link #find}). When none matches, the source is told the {@code what} is unknown, offered
     * the closest options as click-to-type fixes of the whole command and, with a
     * {@code listCommand}, a link to the full list; the result is then null.
     */
    @Nullable
    public static <T> T resolve(CommandContext<CommandSourceStack> c, String arg, String what, Collection<T> options,
                                Function<T, String> id, Function<T, String> name, @Nullable String listCommand) {
        String input = StringArgumentType.getString(c, arg);
        T found = find(input, options, id, name);
        if (found != null) return found;
        // Keyed like jjk.cmd.unknown_technique: "unknown_" and the word, spaces as underscores.
        MutableComponent msg = Tr.c("jjk.cmd.unknown_" + what.replace(' ', '_'), "Unknown " + what + ": %s", input);
        // Copied because closest takes a List.
        List<T> near = closest(input, new ArrayList<>(options), id, name);
        if (!near.isEmpty()) {
            List<Component> fixes = new ArrayList<>();
            for (T t : near) {
                // The label shows the id; a click types the whole command again with the id in
                // place of what was typed.
                String fixed = "/" + replaced(c, arg, id.apply(t));
                fixes.add(Feedback.suggest(id.apply(t), Component.literal(name.apply(t)))
                        .withStyle(s -> s.withClickEvent(new ClickEvent.SuggestCommand(fixed))));
            }
            msg.append(" ").append(CommandHelp.didYouMean(fixes));
        }
        if (listCommand != null) {
            msg.append(" ").append(Feedback.run(listCommand, listCommand,
                    Tr.c("jjk.cmd.list_all", "List them all")));
        }
        // The source has been answered here, so the null return carries no message of its own.
        Feedback.fail(c.getSource(), msg);
        return null;
    }

    /**
     * The option whose id is exactly {@code input}, else the first whose id, then whose name,
     * matches it once both are {@link #norm normalised}; null when none does.
     */
    @Nullable
    public static <T> T find(String input, Collection<T> options, Function<T, String> id, Function<T, String> name) {
        // The exact id is tried first, case included, so a perfect match wins over a looser one
        // that comes earlier.
        for (T t : options) if (id.apply(t).equals(input)) return t;
        String n = norm(input);
        // Input with no letters or digits matches nothing.
        if (n.isEmpty()) return null;
        // All ids are tried before any name, so an id match wins even when another option's name
        // would match earlier.
        for (T t : options) if (norm(id.apply(t)).equals(n)) return t;
        for (T t : options) if (norm(name.apply(t)).equals(n)) return t;
        return null;
    }

    /**
     * Up to three options closest to {@code word}, nearest first: those whose normalised id or
     * name is within a few edits of it (one per three letters, at least two), or starts with it
     * once three letters are typed. Empty when nothing is that close.
     */
    public static <T> List<T> closest(String word, List<T> options, Function<T, String> id, Function<T, String> name) {
        String w = norm(word);
        if (w.isEmpty()) return List.of();
        // "fire" allows 2 edits, "tenshadows" 3, and a 15-letter word 5.
        int limit = Math.max(2, w.length() / 3);
        List<Map.Entry<T, Integer>> near = new ArrayList<>();
        for (T t : options) {
            // The prefix shortcut starts at three letters: "ten" is 1 from "tenshadows", but "te"
            // is scored by the full edit distance.
            int d = Math.min(distance(w, norm(id.apply(t)), w.length() >= 3),
                    distance(w, norm(name.apply(t)), w.length() >= 3));
            if (d <= limit) near.add(Map.entry(t, d));
        }
        // The sort is stable, so equally close options keep their own order.
        near.sort(Map.Entry.comparingByValue());
        // At most three, closest first.
        return near.stream().limit(3).map(Map.Entry::getKey).toList();
    }

    /** Edit distance from {@code w} to {@code s}, counting a prefix match as one edit when allowed. */
    private static int distance(String w, String s, boolean prefix) {
        // An exact match is left to the full count, which gives 0, so it still sorts before prefix
        // matches.
        if (prefix && s.startsWith(w) && !s.equals(w)) return 1;
        // Levenshtein distance over two rolling rows.
        int[] prev = new int[s.length() + 1], cur = new int[s.length() + 1];
        // Turning an empty w into the first j letters of s takes j insertions.
        for (int j = 0; j <= s.length(); j++) prev[j] = j;
        for (int i = 1; i <= w.length(); i++) {
            cur[0] = i;
            for (int j = 1; j <= s.length(); j++) {
                int sub = prev[j - 1] + (w.charAt(i - 1) == s.charAt(j - 1) ? 0 : 1);
                // The cheapest of substituting, deleting from w and inserting from s. For example,
                // "kitten" to "sitting" comes out as 3.
                cur[j] = Math.min(sub, Math.min(prev[j], cur[j - 1]) + 1);
            }
            // Swapping reuses both arrays; after the loop, prev holds the last row.
            int[] t = prev;
            prev = cur;
            cur = t;
        }
        return prev[s.length()];
    }

    /** Lower case with everything but letters and digits dropped: "Ten Shadows" and "ten_shadows" both give "tenshadows". */
    public static String norm(String s) {
        StringBuilder out = new StringBuilder(s.length());
        // Locale.ROOT keeps lower-casing the same under any server locale. Non-ASCII letters and
        // digits are kept too.
        for (char ch : s.toLowerCase(Locale.ROOT).toCharArray()) if (Character.isLetterOrDigit(ch)) out.append(ch);
        return out.toString();
    }

    /** The command line typed, with the text of argument {@code arg} replaced by {@code with}. */
    private static String replaced(CommandContext<CommandSourceStack> c, String arg, String with) {
        String input = c.getInput();
        for (ParsedCommandNode<CommandSourceStack> n : c.getNodes()) {
            // Only argument nodes: a literal may carry the same name, as in /jjk technique.
            if (n.getNode() instanceof ArgumentCommandNode<?, ?> && n.getNode().getName().equals(arg)) {
                // The node's range indexes the same input string with an exclusive end, so exactly
                // the text typed for the argument is swapped out.
                return input.substring(0, n.getRange().getStart()) + with + input.substring(n.getRange().getEnd());
            }
        }
        // With no argument node of that name, the line comes back unchanged.
        return input;
    }

    /**
     * The technique id named by argument {@code arg}, resolved as {@link #resolve} does;
     * {@code allowNone} also takes "none" and "heavenly" as they are. Null after an unknown name.
     */
    @Nullable
    public static String technique(CommandContext<CommandSourceStack> c, String arg, boolean allowNone) {
        if (allowNone) {
            // The input is normalised, so "None" or "HEAVENLY" also match; the lower-case word is
            // returned.
            String n = norm(StringArgumentType.getString(c, arg));
            if (n.equals("none") || n.equals("heavenly")) return n;
        }
        CursedTechnique t = resolve(c, arg, "technique", TechniqueRegistry.all(), CursedTechnique::id,
                CursedTechnique::name, "/jjk techniques");
        return t == null ? null : t.id();
    }

    /** The trait named by argument {@code arg}, or null after an unknown name. */
    @Nullable
    public static Trait trait(CommandContext<CommandSourceStack> c, String arg) {
        return resolve(c, arg, "trait", Arrays.asList(Trait.values()), t -> t.id, t -> t.displayName, "/jjk traits");
    }

    // ---------------------------------------------------------------------- option sets and labels

    /** A technique's one-line label: its name, and the domain it opens if it has one. */
    public static Component techniqueLine(CursedTechnique t) {
        MutableComponent line = t.nameComponent();
        if (t.domain() != null) line.append(" / ").append(t.domain().nameComponent());
        return line;
    }

    /** The outbreak curses, in declaration order. */
    public static Collection<SpiritKind> outbreakCurses() {
        // This and spawnableCurses split every SpiritKind between them, each in declaration order.
        return Arrays.stream(SpiritKind.values()).filter(SpiritKind::isOutbreak).toList();
    }

    /** Every curse but the outbreak ones, which only come in an outbreak. */
    public static Collection<SpiritKind> spawnableCurses() {
        return Arrays.stream(SpiritKind.values()).filter(k -> !k.isOutbreak()).toList();
    }

    /** Every item registered under this mod's namespace. */
    public static Collection<Item> jjkItems() {
        List<Item> out = new ArrayList<>();
        // The whole item registry is scanned on every call, including each completion request.
        for (Item item : BuiltInRegistries.ITEM) {
            if (JJK.MODID.equals(BuiltInRegistries.ITEM.getKey(item).getNamespace())) out.add(item);
        }
        return out;
    }

    /** An item's registry path, such as "sukuna_finger". */
    public static String itemId(Item item) {
        // Only the path is returned; the namespace is dropped.
        return BuiltInRegistries.ITEM.getKey(item).getPath();
    }

    /** An item's display name. */
    public static String itemName(Item item) {
        return item.getDefaultInstance().getHoverName().getString();
    }

    private CommandArgs() {}
}
