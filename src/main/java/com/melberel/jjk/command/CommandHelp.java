/*
 * Builds and registers the /jjk help system. A static table of help entries, each tied to a topic
 * and an op flag, drives the topic overview, the per-topic listings, usage errors and the
 * did-you-mean reply for unknown subcommands. register wires bare /jjk and the help, ? and
 * commands aliases to overview or topic, and sends any other unmatched word to unknownCommand.
 * Each listing checks isOp when it runs, so the same table shows ops extra topics and entries.
 * Chat lines go through line, failures through Feedback.fail, and clickable pieces through
 * Feedback.suggest, Feedback.run and commandText.
 */
package com.melberel.jjk.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.melberel.jjk.games.CullingGames;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * In-game guide for {@code /jjk help}. Every entry ships a clickable usage and a translated
 * explanation, grouped into topics that open with clickable links.
 */
public final class CommandHelp {

    /** Help topics in display order. Ops-only topics stay hidden from normal players. */
    public enum Topic {
        /**
         * Constant order is the order of the overview and of the topic links in the no-topic
         * error; the op flag hides a whole topic from non-ops, here the last three.
         */
        SORCERER("sorcerer", "Your sorcerer", false),
        TECHNIQUES("techniques", "Techniques", false),
        GAMES("games", "Culling Games", false),
        WORLD("world", "World & events", true),
        TESTING("testing", "Testing", true),
        SERVER("server", "Server admin", true);

        /**
         * Used to build translation keys and the "/jjk help <id>" link command.
         */
        public final String id;
        /**
         * In this file the title is only matched by byName; the text shown to players comes from
         * the translation key instead.
         */
        public final String title;
        public final boolean op;

        Topic(String id, String title, boolean op) {
            this.id = id;
            this.title = title;
            this.op = op;
        }

        /**
         * For GAMES this builds the key "jjk.cmd.topic.games".
         */
        public Component titleText() {
            return Component.translatable("jjk.cmd.topic." + id);
        }

        /**
         * For GAMES this builds the key "jjk.cmd.topic.games.blurb".
         */
        public Component blurbText() {
            return Component.translatable("jjk.cmd.topic." + id + ".blurb");
        }

        @Nullable
        static Topic byName(String s) {
            // The input matches if its normalized form equals a normalized id or title, so a title
            // typed as "Culling Games" resolves through the title comparison; the aliases below
            // are compared with the normalized input, so each must be spelled the way norm returns
            // it; anything else gives null, which topic reports as an unknown topic.
            String n = CommandArgs.norm(s);
            for (Topic t : values()) if (CommandArgs.norm(t.id).equals(n) || CommandArgs.norm(t.title).equals(n)) return t;
            return switch (n) {
                case "me", "info", "player", "self" -> SORCERER;
                case "technique", "moves", "cursedtechniques" -> TECHNIQUES;
                case "culling", "cullinggames", "game" -> GAMES;
                case "events", "structures", "boss", "endboss", "spawn", "prison" -> WORLD;
                case "test", "op", "cheats", "dev" -> TESTING;
                case "admin", "config", "settings", "rules", "host", "performance", "lag" -> SERVER;
                default -> null;
            };
        }
    }

    /** One help line: usage, translated explanation, example command, and topic. */
    public record Entry(String key, Topic topic, boolean op, String usage, Component what, String example) {}

    /**
     * Insertion order is the order of listing within a topic; adding an existing key again would
     * replace its entry but keep its first position.
     */
    private static final Map<String, Entry> ENTRIES = new LinkedHashMap<>();

    private static void add(String key, Topic topic, boolean op, String usage, String example, Object... whatArgs) {
        // The extra arguments become arguments of the translation "jjk.cmd.help.<key>", so
        // games_leave passes 3 and 150 into its explanation text.
        ENTRIES.put(key, new Entry(key, topic, op, usage, Component.translatable("jjk.cmd.help." + key, whatArgs), example));
    }

    static {
        Topic s = Topic.SORCERER, t = Topic.TECHNIQUES, g = Topic.GAMES, w = Topic.WORLD, x = Topic.TESTING;

        add("info", s, false, "/jjk info", "/jjk info");
        // An entry's op flag is separate from its topic's: info_other is ops-only inside the
        // public Sorcerer topic, so non-ops there see only info and traits.
        add("info_other", s, true, "/jjk info <player>", "/jjk info @p");
        add("traits", s, false, "/jjk traits", "/jjk traits");

        add("techniques", t, false, "/jjk techniques", "/jjk techniques");
        add("technique_info", t, false, "/jjk techniques <technique>", "/jjk techniques limitless");
        add("technique", t, true, "/jjk technique <players> <technique|none|heavenly>", "/jjk technique @s limitless");
        add("addtechnique", t, true, "/jjk addtechnique <players> <technique>", "/jjk addtechnique @s shrine");
        add("reroll", t, true, "/jjk reroll [players]", "/jjk reroll @s");

        add("games_status", g, false, "/jjk games status", "/jjk games status");
        add("games_leave", g, false, "/jjk games leave", "/jjk games leave", 3, 150);
        add("games_rejoin", g, false, "/jjk games rejoin", "/jjk games rejoin", 5);
        add("games_rules", g, false, "/jjk games rules", "/jjk games rules");
        add("games_join", g, true, "/jjk games join <players>", "/jjk games join @s");
        add("games_remove", g, true, "/jjk games remove <players>", "/jjk games remove @s");
        add("games_kills", g, true, "/jjk games kills <players> <kills>", "/jjk games kills @s 3", 3);
        add("games_vessel", g, true, "/jjk games vessel", "/jjk games vessel");
        add("games_outbreak", g, true, "/jjk games outbreak start [curse] [here] | end", "/jjk games outbreak start");

        add("place", w, true, "/jjk place <structure> [north|south|east|west]", "/jjk place dojo");
        add("event", w, true, "/jjk event start <event> | list | stop", "/jjk event list");
        add("endboss", w, true, "/jjk endboss spawn|countdown|skip|phase|hp|kill|capture|status", "/jjk endboss status");
        add("prison", w, true, "/jjk prison seal|enter|release|leave|box|list|portal|thunder", "/jjk prison list");
        add("spawn_character", w, true, "/jjk spawn character <character> [count]", "/jjk spawn character gojo");
        add("spawn_curse", w, true, "/jjk spawn curse <curse> [count]", "/jjk spawn curse finger_bearer");

        add("level", x, true, "/jjk level <players> <1-500>", "/jjk level @s 20");
        add("xp", x, true, "/jjk xp <players> <levels>", "/jjk xp @s 30");
        add("unlock", x, true, "/jjk unlock <players> rct|flight|domain|all", "/jjk unlock @s domain");
        add("trait", x, true, "/jjk trait <players> add|remove <trait>", "/jjk trait @s add heavy_hitter");
        add("refill", x, true, "/jjk refill [players]", "/jjk refill");
        add("cooldowns", x, true, "/jjk cooldowns [players]", "/jjk cooldowns");
        add("god", x, true, "/jjk god [on|off] [players]", "/jjk god off");
        add("max", x, true, "/jjk max [players]", "/jjk max");
        add("unlockall", x, true, "/jjk unlockall [players]", "/jjk unlockall");
        add("alltechniques", x, true, "/jjk alltechniques [players]", "/jjk alltechniques");
        add("reset", x, true, "/jjk reset <players>", "/jjk reset @s");
        add("awaken", x, true, "/jjk awaken now|reset|info [players]", "/jjk awaken info");
        add("morph", x, true, "/jjk morph <form> | off", "/jjk morph off");
        add("domain", x, true, "/jjk domain <domain> [caster|target]", "/jjk domain unlimited_void target");

        Topic v = Topic.SERVER;
        add("config", v, true, "/jjk config [list [section]]", "/jjk config");
        add("config_get", v, true, "/jjk config get <option>", "/jjk config get cooldownMultiplier");
        add("config_set", v, true, "/jjk config set <option> <value>", "/jjk config set pvp false");
        add("config_reset", v, true, "/jjk config reset <option>|all", "/jjk config reset cooldownMultiplier");
        add("stats", v, true, "/jjk stats", "/jjk stats");
        add("cleanup", v, true, "/jjk cleanup projectiles|summons|curses|all [radius]", "/jjk cleanup projectiles 64");
        // Although it is added after the Server block, it belongs to the Testing topic, so it is
        // listed last under Testing.
        add("give", x, true, "/jjk give <item> [count]", "/jjk give sukuna_finger");
    }

    @Nullable
    public static Entry entry(String key) {
        // Returns null for a key that was never added.
        return ENTRIES.get(key);
    }

    /** True for gamemasters (ops). */
    public static boolean isOp(CommandSourceStack src) {
        // Checked again on every call, so each listing reflects the source's permissions at that
        // moment.
        return Commands.LEVEL_GAMEMASTERS.check(src.permissions());
    }

    /** Topic overview with clickable topic links and blurbs. */
    public static int overview(CommandSourceStack src) {
        boolean op = isOp(src);
        line(src, Component.translatable("jjk.cmd.help.overview").withColor(Feedback.HEADING));
        for (Topic t : Topic.values()) {
            // Ops-only topics are skipped for non-ops, and the line below tells those players that
            // more exists.
            if (t.op && !op) continue;
            line(src, Component.literal(" ")
                    .append(Feedback.run(t.titleText(), "/jjk help " + t.id, Component.translatable("jjk.cmd.help.show_topic", t.titleText())))
                    .append(Component.literal("  ").append(t.blurbText()).withColor(Feedback.DIM)));
        }
        if (!op) line(src, Component.literal(" ").append(Component.translatable("jjk.cmd.help.ops_have_more")).withColor(Feedback.DIM));
        line(src, Component.translatable("jjk.cmd.help.overview_tip").withColor(Feedback.DIM));
        // Always reports success, whatever the permissions.
        return 1;
    }

    /** Lists all translated usages in one topic with copyable command signs. */
    public static int topic(CommandSourceStack src, String name) {
        Topic t = Topic.byName(name);
        // An ops-only topic asked for by a non-op gets the same reply as an unknown name, so the
        // error does not reveal it. The reply lists, as run links, only the topics this source may
        // open, and returns 0 through fail.
        if (t == null || (t.op && !isOp(src))) {
            MutableComponent msg = Component.translatable("jjk.cmd.help.no_topic", name);
            boolean first = true;
            for (Topic o : Topic.values()) {
                if (o.op && !isOp(src)) continue;
                if (!first) msg.append(" ");
                msg.append(Feedback.run(o.id, "/jjk help " + o.id, o.titleText()));
                first = false;
            }
            return Feedback.fail(src, msg);
        }
        boolean op = isOp(src);
        line(src, Component.translatable("jjk.cmd.help.topic_header", t.titleText()).withColor(Feedback.HEADING));
        for (Entry e : ENTRIES.values()) {
            // Both filters apply: the entry's topic must be the one requested, and ops-only
            // entries are dropped for non-ops even inside a public topic.
            if (e.topic != t || (e.op && !op)) continue;
            line(src, Component.literal(" ").append(commandText(e))
                    .append(Component.literal("  ").append(e.what).withColor(Feedback.DIM)));
        }
        // Only the games listing adds the personal leave status.
        if (t == Topic.GAMES) gamesTip(src);
        line(src, Feedback.run(Component.translatable("jjk.cmd.help.all_topics"), "/jjk help", Component.translatable("jjk.cmd.help.back"))
                .append(Component.literal("  ").append(Component.translatable("jjk.cmd.help.page_tip")).withColor(Feedback.DIM)));
        return 1;
    }

    /** Tells a player in the Culling Games whether they can leave right now. */
    private static void gamesTip(CommandSourceStack src) {
        // Sources that are not players, such as the console, get no tip.
        if (!(src.getEntity() instanceof ServerPlayer p)) return;
        CullingGames g = CullingGames.get(src.getServer());
        Component why = g.leaveReason(p);
        // Shown only to participants: a null leave reason means they may leave now and shows in
        // the OK colour, otherwise the reason itself is shown dimmed.
        if (g.in(p.getUUID())) line(src, Component.literal(" ").append(why == null
                ? Component.translatable("jjk.cmd.games.can_leave_now")
                : why).withColor(why == null ? Feedback.OK : Feedback.DIM));
    }

    /** A copyable command: click prefills, hover shows explanation + example. */
    static MutableComponent commandText(Entry e) {
        // The label shows the usage but a click prefills the example; for the technique entry the
        // chat box gets "/jjk technique @s limitless", and the hover adds the explanation, the
        // example and an ops note when the entry is ops-only.
        return Component.literal(e.usage).withStyle(s -> {
            MutableComponent tip = e.what.copy().withColor(Feedback.TEXT)
                    .append(Component.literal("\n")
                            .append(Component.translatable("jjk.cmd.help.example", e.example)).withColor(Feedback.COMMAND))
                    .append(Component.literal("\n")
                            .append(Component.translatable(e.op ? "jjk.cmd.click_to_type_op" : "jjk.cmd.click_to_type"))
                            .withColor(Feedback.DIM));
            return s.withColor(Feedback.COMMAND)
                    .withClickEvent(new ClickEvent.SuggestCommand(e.example))
                    .withHoverEvent(new HoverEvent.ShowText(tip));
        });
    }

    /** Shows the usage line of an entry and returns 0. */
    public static int usage(CommandSourceStack src, String key) {
        // Same as the three-argument form with no warning line.
        return usage(src, key, null);
    }

    public static int usage(CommandSourceStack src, String key, @Nullable Component warning) {
        Entry e = ENTRIES.get(key);
        // A key missing from the table still fails, with a generic message instead of a usage
        // line.
        if (e == null) return Feedback.fail(src, "jjk.cmd.incomplete");
        // Sends the usage as a failure header, then a dim explanation line followed by a prefill
        // button for the example; always returns 0 so callers can return it directly as a failed
        // command.
        Feedback.fail(src, "jjk.cmd.usage", e.usage);
        line(src, Component.literal("  ")
                .append(warning != null ? Component.translatable("jjk.cmd.usage.line_warn", e.what, warning) : Component.translatable("jjk.cmd.usage.line", e.what)).withColor(Feedback.DIM)
                .append(Feedback.suggest(e.example, e.what)));
        return 0;
    }

    /** Unknown /jjk subcommand: report it and suggest closer real ones. */
    private static int unknownCommand(CommandSourceStack src, String rest, CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only the first word is the unknown verb: for rest "infoo @p", word is "infoo" and the
        // tail is " @p".
        String word = rest.split(" ", 2)[0];
        CommandNode<CommandSourceStack> jjk = dispatcher.getRoot().getChild("jjk");
        List<String> names = new ArrayList<>();
        // Candidates are literal children of /jjk that this source passes canUse for, so players
        // are not offered commands they cannot run; "?" is left out of the suggestions.
        if (jjk != null) for (CommandNode<CommandSourceStack> n : jjk.getChildren())
            if (n instanceof LiteralCommandNode && n.canUse(src) && !n.getName().equals("?")) names.add(n.getName());
        List<String> near = CommandArgs.closest(word, names, n -> n, n -> n);

        MutableComponent msg = Component.translatable("jjk.cmd.unknown_command", "/jjk " + word);
        if (!near.isEmpty()) {
            // Keeps the user's remaining arguments, so a near match "info" becomes "/jjk info @p".
            String tail = rest.length() > word.length() ? rest.substring(word.length()) : "";
            List<Component> options = new ArrayList<>();
            for (String n : near) {
                String fixed = "/jjk " + n + tail;
                // Keep example click non-executable while hovering the useful command preview.
                Entry e = firstEntry(n);
                // suggest sets the click to "/jjk <name>"; withStyle then replaces it with the
                // full corrected command, so the label stays short while a click prefills
                // everything. The hover uses the matching entry's explanation, or only the click
                // hint when none matches.
                options.add(Feedback.suggest("/jjk " + n, e == null ? null : e.what).withStyle(s -> s.withClickEvent(new ClickEvent.SuggestCommand(fixed))));
            }
            // When closest returns no names, the reply is just the unknown-command message and the
            // help link.
            msg.append(didYouMean(options));
        }
        Feedback.fail(src, msg);
        line(src, Component.literal("  ").append(Component.translatable("jjk.cmd.help.all_commands")).withColor(Feedback.DIM)
                .append(Feedback.run("/jjk help", "/jjk help", Component.translatable("jjk.cmd.help.show_topics"))));
        return 0;
    }

    /** Joins the options as "[a], [b] or [c]" into a did-you-mean line. */
    static Component didYouMean(List<Component> options) {
        MutableComponent list = Component.empty();
        for (int i = 0; i < options.size(); i++) {
            // With three options this yields "a, b" then the translated "or" then c; with two only
            // the "or" separator appears, with one no separator.
            if (i > 0) list.append(i == options.size() - 1 ? Component.translatable("jjk.cmd.or") : Component.literal(", "));
            list.append(options.get(i));
        }
        return Component.translatable("jjk.cmd.did_you_mean", list);
    }

    @Nullable
    private static Entry firstEntry(String literal) {
        // The trailing space stops a prefix from matching a longer word: "technique" does not
        // match "/jjk techniques" but finds "/jjk technique <players> ...", and "info" finds "/jjk
        // info" before info_other.
        for (Entry e : ENTRIES.values()) if (e.usage.startsWith("/jjk " + literal + " ") || e.usage.equals("/jjk " + literal)) return e;
        return null;
    }

    private static void line(CommandSourceStack src, Component c) {
        // Broadcast is false, so these lines reach only the sender and are not echoed to other
        // ops.
        src.sendSuccess(() -> c, false);
    }

    /** Registers /jjk, its help aliases and the catch-all for unknown subcommands. */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Bare /jjk shows the same topic overview as /jjk help.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("jjk").executes(c -> overview(c.getSource()));
        for (String alias : List.of("help", "?", "commands"))
            root.then(Commands.literal(alias)
                    .executes(c -> overview(c.getSource()))
                    .then(Commands.argument("topic", StringArgumentType.greedyString()).suggests(CommandArgs.TOPIC)
                            .executes(c -> topic(c.getSource(), StringArgumentType.getString(c, "topic")))));
        // Keep unknown verbs on the did-you-mean path for every source.
        root.then(Commands.argument("unknown", StringArgumentType.greedyString()).suggests((c, b) -> b.buildFuture())
                .executes(c -> unknownCommand(c.getSource(), StringArgumentType.getString(c, "unknown"), dispatcher)));
        dispatcher.register(root);
    }

    private CommandHelp() {}
}
