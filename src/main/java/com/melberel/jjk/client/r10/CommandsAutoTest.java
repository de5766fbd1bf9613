/*
 * Runs an in-world script against the live server's /jjk command tree and logs a PASS or FAIL line
 * for every check. plan queues steps through the caller's step callback, each paired with a
 * number, and every step body goes through server(), which turns a thrown exception into one
 * failed check. run executes one command through a Capture source and leaves its feedback in the
 * shared statics lines and out, so each check reads only the most recent run. The first real step
 * backs up the player's sorcerer state into static fields and the last restores it and logs the
 * totals, so the steps depend on running in the order they are queued; NOTES carries outputs from
 * one step to the next.
 */
package com.melberel.jjk.client.r10;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.R5AutoTest;

/**
 * In-world checks of the /jjk command tree: the old syntax still parses, {@code /jjk help}'s
 * command lists click and hover, tab completion offers techniques, curses, levels and items
 * with tooltips, and each command answers with feedback.
 */
public final class CommandsAutoTest {
    /**
     * Only static members are used; the class is never instantiated.
     */
    private CommandsAutoTest() {}

    /**
     * Running totals for every check made by any step; nothing in this class resets them, so they
     * are what the final step logs.
     */
    static int pass, fail;
    /**
     * Hands the step to R5AutoTest.server, wrapped so an exception from the step is logged and
     * counted as one failed "step ran" check instead of escaping; checks made before the throw
     * keep their results.
     */
    static void server(java.util.function.Consumer<net.minecraft.server.level.ServerPlayer> r) {
        R5AutoTest.server(p -> { try { r.accept(p); } catch (Exception e) {
            JJK.LOGGER.error("[R10] commands step failed", e); check("step ran", false, e.toString());
        } });
    }
    /**
     * Counts exactly one pass or one fail and logs the label with its detail; detail may be any
     * object and is printed through its string form, so a list of broken commands prints its
     * elements.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++; else fail++;
        JJK.LOGGER.info("[R10] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /** A player source that records every feedback line, so tests read what the player gets. */
    static final class Capture implements net.minecraft.commands.CommandSource {
        /**
         * Every message sent to this source, kept in arrival order.
         */
        final java.util.List<net.minecraft.network.chat.Component> lines = new java.util.ArrayList<>();
        @Override public void sendSystemMessage(net.minecraft.network.chat.Component message) { lines.add(message); }
        /**
         * Both success and failure feedback are accepted, so error replies such as usage or
         * did-you-mean lines are captured alongside normal output.
         */
        @Override public boolean acceptsSuccess() { return true; }
        @Override public boolean acceptsFailure() { return true; }
        /**
         * Keeps command feedback from being echoed to other operators.
         */
        @Override public boolean shouldInformAdmins() { return false; }
    }
    static net.minecraft.commands.CommandSourceStack source(net.minecraft.server.level.ServerPlayer p, Capture cap, boolean op) {
        var s = p.level().getServer().createCommandSourceStack().withSource(cap).withEntity(p)
                .withPosition(p.position()).withLevel(p.level());
        return op ? s : s.withPermission(net.minecraft.server.permissions.PermissionSet.NO_PERMISSIONS);
    }
    /**
     * Feedback of the latest run only; every run overwrites it, so a check must come straight
     * after the run it is about.
     */
    static java.util.List<net.minecraft.network.chat.Component> lines = java.util.List.of();
    /**
     * Plain text of lines joined with newlines, e.g. messages "A" and "B" give "A\nB"; checks swap
     * the newlines for '|' to keep their log detail on one line.
     */
    static String out = "";
    static String run(net.minecraft.server.level.ServerPlayer p, String cmd) { return run(p, cmd, true); }
    static String run(net.minecraft.server.level.ServerPlayer p, String cmd, boolean op) {
        Capture cap = new Capture();
        // performPrefixedCommand accepts the command with or without a leading slash, so the
        // strings here omit it.
        p.level().getServer().getCommands().performPrefixedCommand(source(p, cap, op), cmd);
        // An immutable snapshot of this run's messages, detached from the Capture.
        lines = java.util.List.copyOf(cap.lines);
        out = String.join("\n", lines.stream().map(net.minecraft.network.chat.Component::getString).toList());
        return out;
    }
    static com.mojang.brigadier.CommandDispatcher<net.minecraft.commands.CommandSourceStack> dispatcher(
            net.minecraft.server.level.ServerPlayer p) {
        return p.level().getServer().getCommands().getDispatcher();
    }
    /** Parses against the real dispatcher with an op source. */
    static boolean parses(net.minecraft.server.level.ServerPlayer p, String cmd) {
        // Uses an op source so permission-gated branches are visible to the parser.
        var r = dispatcher(p).parse(cmd, source(p, new Capture(), true));
        // Counts as parsed only if all input was consumed, no node reported an exception, the
        // final context has an executable command, and no matched node is named "unknown", so a
        // path through such a node fails even though it would run.
        return !r.getReader().canRead() && r.getExceptions().isEmpty() && r.getContext().getCommand() != null
                && r.getContext().getNodes().stream().noneMatch(n -> n.getNode().getName().equals("unknown"));
    }
    static boolean hasClick(java.util.List<net.minecraft.network.chat.Component> cs,
            Class<? extends net.minecraft.network.chat.ClickEvent> type) {
        // True if any message, or any nested sibling of one, carries a click event of the given
        // type.
        return cs.stream().anyMatch(c -> hasClick(c, type));
    }
    static boolean hasClick(net.minecraft.network.chat.Component c,
            Class<? extends net.minecraft.network.chat.ClickEvent> type) {
        // isInstance is false for a null click event, so unstyled components simply fall through
        // to their siblings.
        if (type.isInstance(c.getStyle().getClickEvent())) return true;
        // Depth-first through siblings, so a click on a nested span counts.
        for (var s : c.getSiblings()) if (hasClick(s, type)) return true;
        return false;
    }
    static boolean hasHover(java.util.List<net.minecraft.network.chat.Component> cs) {
        return cs.stream().anyMatch(CommandsAutoTest::hasHover);
    }
    static boolean hasHover(net.minecraft.network.chat.Component c) {
        // Only a text hover counts; other hover kinds are ignored.
        if (c.getStyle().getHoverEvent() instanceof net.minecraft.network.chat.HoverEvent.ShowText) return true;
        for (var s : c.getSiblings()) if (hasHover(s)) return true;
        return false;
    }
    /** Tab completion for {@code partial}: "text|tooltip" per suggestion. */
    static java.util.List<String> suggest(net.minecraft.server.level.ServerPlayer p, String partial) {
        // Any failure in parsing or completion turns into a single "error ..." entry, which
        // matches no expected text, so the dependent checks fail and show the error as detail.
        try {
            var d = dispatcher(p);
            // Parsed with an op source, so completions include permission-gated arguments.
            var parsed = d.parse(partial, source(p, new Capture(), true));
            var res = new java.util.ArrayList<String>();
            // get() blocks until the completion future finishes, so the suggestions are ready
            // before this returns.
            for (var s : d.getCompletionSuggestions(parsed).get().getList())
                res.add(s.getText() + "|" + (s.getTooltip() == null ? "" : s.getTooltip().getString()));
            return res;
        } catch (Exception e) { return java.util.List.of("error " + e); }
    }
    static boolean suggests(java.util.List<String> res, String text, boolean tooltip) {
        // Splits on the first '|' only, so a tooltip containing '|' stays whole; the text must
        // match exactly, and when tooltip is requested the part after the separator must be
        // non-empty, e.g. "limitless|x" passes but "limitless|" does not.
        return res.stream().anyMatch(s -> s.split("\\|", 2)[0].equals(text)
                && (!tooltip || s.split("\\|", 2).length > 1 && !s.split("\\|", 2)[1].isEmpty()));
    }
    /** A branch with children but no command of its own is a dead end. */
    static void deadEnds(com.mojang.brigadier.tree.CommandNode<net.minecraft.commands.CommandSourceStack> node,
            String path, java.util.List<String> bad) {
        // Only a node with children and no command is flagged; a childless node is not, and the
        // path grows by name, e.g. "jjk games outbreak".
        if (!node.getChildren().isEmpty() && node.getCommand() == null) bad.add(path);
        for (var c : node.getChildren()) deadEnds(c, path + " " + c.getName(), bad);
    }

    /** The old /jjk syntaxes that must keep parsing. */
    static final String[] OLD_SYNTAX = {
            "jjk info", "jjk info @s", "jjk techniques", "jjk games status", "jjk games leave",
            "jjk games rejoin", "jjk games join @s", "jjk games remove @s", "jjk games vessel",
            "jjk games outbreak start", "jjk games outbreak start teke_teke", "jjk games outbreak start teke_teke here",
            "jjk games outbreak end", "jjk games kills @s 2", "jjk technique @s limitless", "jjk technique @s none",
            "jjk technique @s heavenly", "jjk addtechnique @s shrine", "jjk reroll @s", "jjk level @s 40",
            "jjk xp @s 5", "jjk unlock @s rct", "jjk unlock @s flight", "jjk unlock @s domain", "jjk unlock @s all",
            "jjk max", "jjk max @s", "jjk unlockall", "jjk unlockall @s", "jjk alltechniques", "jjk alltechniques @s",
            "jjk cooldowns", "jjk cooldowns @s", "jjk god", "jjk god @s", "jjk trait @s add heavy_hitter",
            "jjk trait @s remove heavy_hitter", "jjk refill", "jjk refill @s", "jjk reset @s", "jjk prison seal @s",
            "jjk prison enter", "jjk prison enter @s", "jjk prison release @s", "jjk prison leave", "jjk prison box @s",
            "jjk prison list", "jjk prison portal", "jjk prison thunder", "jjk morph off", "jjk morph jogo",
            "jjk awaken now", "jjk awaken now @s", "jjk awaken reset", "jjk awaken reset @s", "jjk awaken info",
            "jjk awaken info @s", "jjk endboss spawn", "jjk endboss countdown", "jjk endboss skip",
            "jjk endboss skip 20", "jjk endboss phase hold", "jjk endboss hp 100", "jjk endboss kill",
            "jjk endboss capture", "jjk endboss status", "jjk place dojo", "jjk place dojo north",
            "jjk event start night_of_curses", "jjk event list", "jjk event stop"};
    /** The new syntaxes, which must parse too. */
    static final String[] NEW_SYNTAX = {
            "jjk", "jjk help", "jjk help games", "jjk help Culling Games", "jjk ?", "jjk commands",
            "jjk me", "jjk traits", "jjk techniques limitless", "jjk games", "jjk games rules",
            "jjk reroll", "jjk spawn character gojo", "jjk spawn character gojo 2", "jjk spawn curse grub",
            "jjk spawn curse grub 2", "jjk give sukuna_finger", "jjk give sukuna_finger 3",
            "jjk technique @s \"Ten Shadows\""};

    /**
     * Technique ids held before the tests, restored by the last step.
     */
    static final java.util.List<String> SAVED = new java.util.ArrayList<>();
    /**
     * Traits resolved from the saved ids; an id that Trait.byId cannot resolve is dropped here and
     * so is not restored later.
     */
    static final java.util.List<com.melberel.jjk.sorcerer.Trait> SAVED_TRAITS = new java.util.ArrayList<>();
    /**
     * Heavenly flag, RCT unlock and infinite cursed energy as they were before the tests.
     */
    static boolean savedHeavenly, savedRct, savedGod;
    /**
     * savedLevel is the sorcerer level; savedXp is the player's vanilla experience level.
     */
    static int savedLevel, savedXp;
    /**
     * Command outputs and state snapshots passed from one step to the next, read back by index.
     */
    static final java.util.List<String> NOTES = new java.util.ArrayList<>();

    public static void plan(java.util.function.BiConsumer<Integer, Runnable> step,
                            java.util.function.Consumer<String> command, java.util.function.Consumer<String> shot) {
        // An empty step that only takes the first slot, paired with 60, before any test runs.
        step.accept(60, () -> {});

        /* Back up the player's state before any command test changes it. */
        step.accept(5, () -> server(p -> {
            var d = com.melberel.jjk.sorcerer.SorcererManager.data(p);
            SAVED.clear(); SAVED.addAll(d.techniqueIds());
            SAVED_TRAITS.clear();
            for (String id : d.traits()) { var t = com.melberel.jjk.sorcerer.Trait.byId(id); if (t != null) SAVED_TRAITS.add(t); }
            savedHeavenly = d.heavenly(); savedRct = d.rctUnlocked(); savedGod = d.infiniteCe();
            // Read before any command below changes the level or grants XP.
            savedLevel = d.level(); savedXp = p.experienceLevel;
            // Set before the technique command so the later checks see an awakened player.
            d.setAwakened(true);
            // R5AutoTest.run is used, not this class's run, so this output does not land in lines
            // or out.
            R5AutoTest.run(p, "jjk technique @s limitless");   // the tests below run on an awakened sorcerer
        }));

        /* The old syntaxes parse against the real dispatcher, the new ones too,
           and no /jjk branch is a dead end. */
        step.accept(2, () -> server(p -> {
            java.util.List<String> broken = new java.util.ArrayList<>();
            for (String c : OLD_SYNTAX) if (!parses(p, c)) broken.add(c);
            check("#250 every old /jjk syntax still parses to its command", broken.isEmpty(),
                    broken.isEmpty() ? OLD_SYNTAX.length + " syntaxes" : broken);
            java.util.List<String> brokenNew = new java.util.ArrayList<>();
            for (String c : NEW_SYNTAX) if (!parses(p, c)) brokenNew.add(c);
            check("the new syntaxes parse", brokenNew.isEmpty(),
                    brokenNew.isEmpty() ? NEW_SYNTAX.length + " syntaxes" : brokenNew);
            java.util.List<String> bad = new java.util.ArrayList<>();
            // getChild gives null when no /jjk literal is registered, which is recorded as a
            // single bad entry.
            var root = dispatcher(p).getRoot().getChild("jjk");
            if (root == null) bad.add("no /jjk"); else deadEnds(root, "jjk", bad);
            check("no /jjk node is a dead end (each answers with something)", bad.isEmpty(),
                    bad.isEmpty() ? "all nodes run" : bad);
        }));

        /* /jjk help: the overview, a topic page with clickable lines, and filtering for non-ops. */
        step.accept(2, () -> server(p -> {
            run(p, "jjk");
            // The op overview must have at least five lines, a run-on-click somewhere, and name
            // both the "Testing" and "Culling Games" topics.
            check("/jjk shows the overview (>= 5 lines, clickable topics)",
                    lines.size() >= 5 && hasClick(lines, net.minecraft.network.chat.ClickEvent.RunCommand.class)
                            && out.contains("Testing") && out.contains("Culling Games"), lines.size() + " lines: " + out.replace('\n', '|'));
            run(p, "jjk help testing");
            // Topic pages use suggest-on-click, which puts a command into the chat box, plus a
            // text hover, unlike the overview's run-on-click.
            check("a topic page: commands click-to-type with a hover",
                    lines.size() >= 5 && hasClick(lines, net.minecraft.network.chat.ClickEvent.SuggestCommand.class) && hasHover(lines)
                            && out.contains("/jjk level <players> <1-40>"), lines.size() + " lines");
            run(p, "jjk help games");
            check("the Culling Games page lists leave and rejoin",
                    out.contains("/jjk games leave") && out.contains("/jjk games rejoin"), out.replace('\n', '|'));
            run(p, "jjk help nonsense");
            // An unknown topic must both say so and offer the topics as run-on-click lines.
            check("an unknown topic lists the topics",
                    out.contains("No help topic") && hasClick(lines, net.minecraft.network.chat.ClickEvent.RunCommand.class), out);
        }));
        step.accept(2, () -> server(p -> {
            // Same overview run with no permissions; op-only topics must vanish and a pointer to
            // operators must appear.
            run(p, "jjk", false);
            check("a non-op's overview hides the op topics",
                    lines.size() >= 5 && !out.contains("Testing") && !out.contains("World & events")
                            && out.contains("Server operators have more"), out.replace('\n', '|'));
            run(p, "jjk help testing", false);
            check("a non-op can't open an op topic", out.contains("No help topic") && !out.contains("/jjk level"), out);
            run(p, "jjk help sorcerer", false);
            // "/jjk info <player>" starts with "/jjk info", so this tells the plain self form from
            // the targeted op form.
            check("a non-op's page hides op commands", out.contains("/jjk info") && !out.contains("/jjk info <player>"),
                    out.replace('\n', '|'));
        }));

        /* A missing argument answers with usage and a clickable example. */
        step.accept(2, () -> server(p -> {
            run(p, "jjk technique");
            check("/jjk technique alone shows its usage + example",
                    out.contains("Usage: /jjk technique <players>") && out.contains("Example")
                            && hasClick(lines, net.minecraft.network.chat.ClickEvent.SuggestCommand.class), out.replace('\n', '|'));
            run(p, "jjk trait @s add");
            check("/jjk trait @s add shows the trait usage", out.contains("Usage: /jjk trait"), out.replace('\n', '|'));
            run(p, "jjk games outbreak");
            check("/jjk games outbreak shows its usage", out.contains("Usage: /jjk games outbreak"), out.replace('\n', '|'));
            /* /jjk reset alone wipes nothing: it answers with usage and a warning */
            boolean before = com.melberel.jjk.sorcerer.SorcererManager.data(p).awakened();
            run(p, "jjk reset");
            // Besides the wording, the awakened flag must be unchanged and limitless must still be
            // held.
            check("/jjk reset alone wipes nothing (usage + warning)",
                    out.contains("Usage: /jjk reset") && out.contains("wipes everything")
                            && com.melberel.jjk.sorcerer.SorcererManager.data(p).awakened() == before
                            && com.melberel.jjk.sorcerer.SorcererManager.data(p).techniqueIds().contains("limitless"), out.replace('\n', '|'));
        }));

        /* Misspellings get a did-you-mean with a click-to-type fix. NOTES carries the
           command outputs into the step that checks them. */
        step.accept(2, () -> server(p -> {
            // NOTES here: 0 typo output, 1 whether it had a suggest click, 2 techniques after it,
            // 3 TenShadows output, 4 techniques after that.
            NOTES.clear();
            NOTES.add(run(p, "jjk technique @s limitles"));                                    // typo → did you mean
            NOTES.add(String.valueOf(hasClick(lines, net.minecraft.network.chat.ClickEvent.SuggestCommand.class)));
            // Comma-joined ids; the next step expects exactly "limitless", i.e. the failed command
            // left the technique alone.
            NOTES.add(String.join(",", com.melberel.jjk.sorcerer.SorcererManager.data(p).techniqueIds()));
            /* a display name written without its space resolves too */
            NOTES.add(run(p, "jjk technique @s TenShadows"));
            NOTES.add(String.join(",", com.melberel.jjk.sorcerer.SorcererManager.data(p).techniqueIds()));
        }));
        step.accept(5, () -> server(p -> {
            // Reads the NOTES written in the previous step, so that step must run first.
            check("a misspelt technique fails with 'did you mean limitless' (click-to-type)",
                    NOTES.get(0).contains("Did you mean") && NOTES.get(0).contains("limitless") && NOTES.get(1).equals("true")
                            && NOTES.get(2).equals("limitless"), NOTES.get(0) + " / techniques " + NOTES.get(2));
            // NOTES 4 must be exactly ten_shadows, so /jjk technique replaces the held technique
            // rather than adding one.
            check("TenShadows resolves to ten_shadows", NOTES.get(3).contains("✔") && NOTES.get(3).contains("Ten Shadows")
                    && NOTES.get(4).equals("ten_shadows"), NOTES.get(3) + " / " + NOTES.get(4));
            /* quoted names, traits, an unknown subcommand and a misspelt outbreak curse */
            NOTES.clear();
            NOTES.add(run(p, "jjk addtechnique @s \"Boogie Woogie\""));                         // a quoted display name → boogie_woogie
            NOTES.add(String.join(",", com.melberel.jjk.sorcerer.SorcererManager.data(p).techniqueIds())); // re-read right after the run
            NOTES.add(run(p, "jjk trait @s add HeavyHitter"));
            NOTES.add(String.join(",", com.melberel.jjk.sorcerer.SorcererManager.data(p).traits()));
            NOTES.add(run(p, "jjk trait @s add heavy_hiter"));                          // misspelt → did you mean
            /* an unknown subcommand gets a did-you-mean */
            int lvlBefore = com.melberel.jjk.sorcerer.SorcererManager.data(p).level();
            NOTES.add(run(p, "jjk lvl @s 20"));                                  // misspelt /jjk level
            // Stored as "before -> after" so a later step can compare the halves, e.g. "40 -> 40"
            // means unchanged.
            NOTES.add(lvlBefore + " -> " + com.melberel.jjk.sorcerer.SorcererManager.data(p).level());
            boolean activeBefore = com.melberel.jjk.games.outbreak.Outbreaks.get(p.level().getServer()).active();
            NOTES.add(run(p, "jjk games outbreak start tekteke"));               // misspelt curse
            // The outbreak active flag before and after, in the same "before -> after" form.
            NOTES.add(activeBefore + " -> " + com.melberel.jjk.games.outbreak.Outbreaks.get(p.level().getServer()).active());
        }));
        step.accept(5, () -> server(p -> {
            check("a quoted display name works (\"Boogie Woogie\")",
                    NOTES.get(1).contains("boogie_woogie") && NOTES.get(1).contains("ten_shadows"), NOTES.get(0) + " / " + NOTES.get(1));
            check("trait by display name (HeavyHitter)", NOTES.get(3).contains("heavy_hitter"), NOTES.get(2) + " / " + NOTES.get(3));
            check("a misspelt trait gets a did-you-mean", NOTES.get(4).contains("Did you mean") && NOTES.get(4).contains("heavy_hitter"), NOTES.get(4));
            /* unknown subcommand: did-you-mean, and the level stayed where it was */
            check("an unknown subcommand gets 'did you mean /jjk level' (and changes nothing)",
                    NOTES.get(5).contains("Unknown command") && NOTES.get(5).contains("/jjk level")
                            && NOTES.get(6).split(" -> ")[0].equals(NOTES.get(6).split(" -> ")[1]), NOTES.get(5) + " / level " + NOTES.get(6));
            /* a misspelt curse: a did-you-mean, and no outbreak started */
            check("a misspelt outbreak curse gets a did-you-mean and starts nothing",
                    NOTES.get(7).contains("teke_teke") && NOTES.get(7).contains("Did you mean")
                            && NOTES.get(8).split(" -> ")[0].equals(NOTES.get(8).split(" -> ")[1]), NOTES.get(7) + " / active " + NOTES.get(8));
        }));

        /* Tab completion: techniques, traits, curses, levels, characters, items and help
           topics, each with a tooltip. */
        step.accept(2, () -> server(p -> {
            var s = suggest(p, "jjk technique @s lim");
            check("Tab: techniques with a tooltip", suggests(s, "limitless", true), s);
            // A trailing space asks for the next argument, here the technique slot.
            s = suggest(p, "jjk technique @s ");
            check("Tab: none / heavenly offered for /jjk technique",
                    suggests(s, "none", true) && suggests(s, "heavenly", true), s.size() + " suggestions");
            s = suggest(p, "jjk trait @s add hea");
            check("Tab: traits with a tooltip", suggests(s, "heavy_hitter", true), s);
            s = suggest(p, "jjk games outbreak start ");
            java.util.List<String> missing = new java.util.ArrayList<>();
            // Every SpiritKind with isOutbreak must appear with a tooltip; the ids that do not are
            // listed as detail.
            for (var k : com.melberel.jjk.entity.curse.SpiritKind.values())
                if (k.isOutbreak() && !suggests(s, k.id, true)) missing.add(k.id);
            check("Tab: every outbreak curse, with names", missing.isEmpty(),
                    missing.isEmpty() ? s.size() + " curses" : missing);
            s = suggest(p, "jjk level @s ");
            boolean levels = true;
            // &= keeps any miss, so one grade whose minLevel is not offered with a tooltip fails
            // the whole check.
            for (var g : com.melberel.jjk.sorcerer.Grade.values())
                levels &= suggests(s, String.valueOf(g.minLevel), true);
            check("Tab: level presets with their grade", levels, s);
            /* spawn and give complete ids with a description */
            s = suggest(p, "jjk spawn character go");
            check("Tab: characters by id with a name (gojo)", suggests(s, "gojo", true), s);
            s = suggest(p, "jjk give sukuna");
            check("Tab: this mod's items (sukuna_finger)", suggests(s, "sukuna_finger", true), s);
            s = suggest(p, "jjk help ");
            check("Tab: help topics", suggests(s, "games", true) && suggests(s, "testing", true), s);
            s = suggest(p, "jjk ");
            // The "|" in the prefix makes these match only suggestions whose text is exactly help
            // or games.
            check("Tab: /jjk lists its subcommands", s.stream().anyMatch(x -> x.startsWith("help|"))
                    && s.stream().anyMatch(x -> x.startsWith("games|")), s.size() + " suggestions");
        }));

        /* The games commands answer in chat. */
        step.accept(2, () -> server(p -> {
            var g = com.melberel.jjk.games.CullingGames.get(p.level().getServer());
            // Membership picks which reply leave and status are expected to give.
            boolean in = g.in(p.getUUID());
            String leave = run(p, "jjk games leave");
            if (in) check("games leave (blocked) says why in chat",
                    leave.contains("✖") && (leave.contains("kills") || leave.contains("XP levels")), leave);
            else check("games leave when not in says so in chat", leave.contains("✖") && leave.contains("not in the Culling Games"), leave);
            String status = run(p, "jjk games status");
            check("games status answers", in ? status.contains("kills") && status.contains("XP levels") : status.contains("Culling Games"), status.replace('\n', '|'));
            /* bare /jjk games shows the status */
            String bare = run(p, "jjk games");
            // The bare command must give the same text, line for line, as the explicit status
            // command.
            check("bare /jjk games = status", bare.equals(status), bare.replace('\n', '|'));
            String rejoin = run(p, "jjk games rejoin");   // not possible here
            check("games rejoin (not possible here) says why in chat", rejoin.contains("✖"), rejoin);
            /* ending an outbreak with none running says so */
            if (!com.melberel.jjk.games.outbreak.Outbreaks.get(p.level().getServer()).active()) {
                String end = run(p, "jjk games outbreak end");
                check("outbreak end with none running says so", end.contains("No outbreak running"), end);
            }
            String rules = run(p, "jjk games rules");
            check("games rules", rules.contains("Leaving") && rules.contains("3 kills"), rules.replace('\n', '|'));
        }));

        /* The state commands say what changed in chat. */
        step.accept(2, () -> server(p -> {
            var d = com.melberel.jjk.sorcerer.SorcererManager.data(p);
            String lvl = run(p, "jjk level @s 20");
            check("/jjk level @s 20: ✔ with the player's name, level set",
                    lvl.contains("✔") && lvl.contains(p.getGameProfile().name()) && d.level() == 20, lvl + " / " + d.level());
            boolean god0 = d.infiniteCe();
            String g1 = run(p, "jjk god @s");
            boolean god1 = d.infiniteCe();
            String g2 = run(p, "jjk god @s");   // toggles back
            // Two toggles: the first must flip the flag, the second must bring it back to god0,
            // and ON and OFF must each appear in one of the two replies.
            check("/jjk god toggles on and off with ✔ lines", god1 != god0 && d.infiniteCe() == god0
                    && g1.contains("✔") && g2.contains("✔") && (g1.contains("ON") || g2.contains("ON")) && (g1.contains("OFF") || g2.contains("OFF")), g1 + " / " + g2);
            run(p, "jjk technique @s limitless");   // restore limitless
            // Fetched again after the technique change, so the reads below use whatever
            // SorcererManager.data now returns.
            d = com.melberel.jjk.sorcerer.SorcererManager.data(p);
            // RCT is cleared first, so the check can only pass if the unlock command itself set
            // it.
            d.setRct(false);
            String rct = run(p, "jjk unlock @s rct");
            check("/jjk unlock @s rct still unlocks", d.rctUnlocked() && rct.contains("✔"), rct);
            int xp = p.experienceLevel;
            run(p, "jjk xp @s 5");
            // Vanilla experience levels, e.g. 3 before must become 8.
            check("/jjk xp @s 5 still gives 5 levels", p.experienceLevel == xp + 5, xp + " -> " + p.experienceLevel);
            /* the player's views point at the J menu and /jjk help */
            String info = run(p, "jjk info");
            check("/jjk info points to the J menu and /jjk help", info.contains("Press J") && info.contains("/jjk help"), info.replace('\n', '|'));
            String me = run(p, "jjk me");   // same as /jjk info
            check("/jjk me = /jjk info", me.equals(info), me.replace('\n', '|'));
            /* /jjk traits and /jjk techniques list the real data, click to examine */
            String traits = run(p, "jjk traits");
            // Expects one line per Trait value plus one more, and the heavy_hitter added earlier
            // shown with a star.
            check("/jjk traits lists every trait, yours marked", lines.size() == com.melberel.jjk.sorcerer.Trait.values().length + 1
                    && traits.contains("★ Heavy Hitter"), lines.size() + " lines");
            String tech = run(p, "jjk techniques limitless");
            // At least four lines, with a cursed energy cost and a grade shown.
            check("/jjk techniques limitless lists its moves with cost and grade", lines.size() >= 4
                    && tech.contains("CE") && tech.contains("Grade"), tech.replace('\n', '|'));
            String list = run(p, "jjk techniques");
            check("/jjk techniques rows click through to the details", hasClick(lines, net.minecraft.network.chat.ClickEvent.RunCommand.class)
                    && hasHover(lines) && list.contains("limitless"), lines.size() + " rows");
        }));

        /* Restore the state backed up at the start. */
        step.accept(5, () -> server(p -> {
            var d = com.melberel.jjk.sorcerer.SorcererManager.data(p);
            // Fresh copies of the saved lists are passed, so the backups themselves are not handed
            // to grant.
            com.melberel.jjk.sorcerer.Awakening.grant(p, new java.util.ArrayList<>(SAVED), savedHeavenly, new java.util.ArrayList<>(SAVED_TRAITS));
            com.melberel.jjk.sorcerer.SorcererManager.setLevel(p, savedLevel);
            d.setRct(savedRct);
            d.setInfiniteCe(savedGod);
            p.setExperienceLevels(savedXp);
            // Synced once, after every restored field is set.
            com.melberel.jjk.sorcerer.SorcererManager.sync(p);
            // Logs the totals accumulated across all steps.
            JJK.LOGGER.info("[R10] commands DONE pass={} fail={}", pass, fail);
        }));
    }
}
