/*
 * Provides the op-only /jjk command tree: config browsing and editing, per-dimension entity stats,
 * and cleanup of mod entities. The config commands flatten the mod's ModConfigSpec into a dot-path
 * map through options() on every call. option() resolves a typed name against that map, parse()
 * turns chat text into the option's own type, and set() writes the value in memory and then saves
 * the spec to disk. Stats and cleanup scan every loaded ServerLevel's entities and sort them by
 * TechniqueProjectile, owner (via Minions) and CursedSpirit. All chat output goes through Feedback
 * helpers, and each handler's int return becomes the Brigadier command result.
 */
package com.melberel.jjk.command;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.melberel.jjk.Config;
import com.melberel.jjk.entity.Minions;
import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.technique.TechniqueRegistry;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.jspecify.annotations.Nullable;

/**
 * OP TOOLS: {@code /jjk cleanup} removes stray technique projectiles, summons, and unowned cursed
 * spirits; {@code /jjk stats} shows where the entity volume is and who owns it; and
 * {@code /jjk config list|get|set|reset} reads and writes every common config value in chat.
 * {@code config set} PARSES and VALIDATES the text to the option's own type and reports the
 * range on failure.
 */
public final class OpCommands {
    /**
     * Only static members live here, so the private constructor keeps the class from being
     * instantiated.
     */
    private OpCommands() {}

    // ---- the CONFIG ----

    /** Every config value: full dot-path key -> its {@link ModConfigSpec.ConfigValue} (name,
     *  current, default, range, comment), in the spec's order. */
    public static java.util.Map<String, ModConfigSpec.ConfigValue<?>> options() {
        // A LinkedHashMap keeps the spec's declaration order, which list() and sections() then
        // print in. The map is rebuilt on every call, so each caller pays for a full walk of the
        // spec tree.
        java.util.Map<String, ModConfigSpec.ConfigValue<?>> out = new java.util.LinkedHashMap<>();
        // getValues() is the root section of the spec tree, whose entries are either leaf values
        // or nested sections.
        collect(Config.SPEC.getValues(), out);
        return out;
    }

    /** Recursively flatten the nested {@code UnmodifiableConfig} sections into full dot-path keys
     *  -- leaves are {@link ModConfigSpec.ConfigValue}s. */
    private static void collect(UnmodifiableConfig c,
                                java.util.Map<String, ModConfigSpec.ConfigValue<?>> out) {
        for (UnmodifiableConfig.Entry e : c.entrySet()) {
            if (e.getRawValue() instanceof ModConfigSpec.ConfigValue<?> cv) {
                // The key comes from the value's own full path rather than the entry key, so
                // nesting depth doesn't matter: a path of ["general","x"] becomes "general.x".
                out.put(String.join(".", cv.getPath()), cv);
            } else if (e.getRawValue() instanceof UnmodifiableConfig sub) {
                // Nested sections are walked depth-first, so their leaves land in the map in spec
                // order; entries that are neither kind are ignored.
                collect(sub, out);
            }
        }
    }

    /** The value by name: an exact full key wins (case-insensitive), else the unique leaf NAME;
     *  null if nothing or more than one leaf matches. */
    public static ModConfigSpec.@Nullable ConfigValue<?> option(String name) {
        java.util.Map<String, ModConfigSpec.ConfigValue<?>> all = options();
        for (java.util.Map.Entry<String, ModConfigSpec.ConfigValue<?>> e : all.entrySet()) {
            // The first pass tries full dot-path keys case-insensitively and returns the first
            // hit, so a full key always works even when its leaf name is shared.
            if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
        }
        ModConfigSpec.ConfigValue<?> found = null;
        // The second pass matches only the last path segment. If "a.x" and "b.x" both exist, "x"
        // returns null while "a.x" still resolves through the first pass.
        for (ModConfigSpec.ConfigValue<?> cv : all.values()) {
            if (cv.getPath().getLast().equalsIgnoreCase(name)) {
                if (found != null) return null;            // ambiguous -- demand the full key
                found = cv;
            }
        }
        // This is still null when no leaf name matched at all; callers report that as an unknown
        // option.
        return found;
    }

    /** The word after {@code Server performance impact:} in a value's comment, lowercased,
     *  else null. */
    private static final java.util.regex.Pattern PERF =
            java.util.regex.Pattern.compile("Server performance impact: (\\w+)");

    /**
     * Only the first occurrence counts, and \w+ stops at the first non-word character. A comment
     * containing "Server performance impact: HIGH." yields "high".
     */
    public static @Nullable String perf(ModConfigSpec.ConfigValue<?> cv) {
        // getComment() may be null for options without a comment, hence the null guard before
        // matching.
        String c = cv.getSpec().getComment();
        java.util.regex.Matcher m = c == null ? null : PERF.matcher(c);
        return m != null && m.find() ? m.group(1).toLowerCase(java.util.Locale.ROOT) : null;
    }

    /** Chat rendering of a value (lists comma-joined, an empty list as "none"). */
    public static String format(@Nullable Object v) {
        // Lists are joined with a bare comma and no space, and an empty list becomes "none". Both
        // are forms parse() accepts, so a formatted value typed back into set round-trips, e.g.
        // [a, b] becomes "a,b".
        if (v instanceof java.util.List<?> l) {
            return l.isEmpty() ? "none" : String.join(",",
                    l.stream().map(String::valueOf).toList());
        }
        // Everything else goes through String.valueOf, so a null value prints as "null".
        return String.valueOf(v);
    }

    /** A parse failure carrying the message of what the option needs. */
    static final class Needs extends IllegalArgumentException {
        /**
         * The field is transient because exceptions are Serializable and the chat component does
         * not need to travel with serialized state.
         */
        private final transient Component text;
        /**
         * No exception message is set; the chat text is read back through text() in set's catch
         * block.
         */
        Needs(Component text) { this.text = text; }
        Component text() { return text; }
    }

    /** Parse + validate a typed string to an option's own type (Int/Long/Double/Boolean/lists/
     *  enums, else the String); the spec's own test is the final validator. */
    static Object parse(ModConfigSpec.ConfigValue<?> cv, String text)
            throws IllegalArgumentException {
        // The runtime type of the default value decides which parser runs, so an option's default
        // must have the type its stored values are meant to have.
        Object def = cv.getDefault();
        // The text is trimmed once here, so surrounding spaces never reach any of the parsers
        // below.
        String t = text.trim();
        Object v;
        if (def instanceof Boolean) {
            // Boolean options accept the synonyms on/off, yes/no and 1/0 case-insensitively;
            // anything else throws Needs with the boolean message.
            v = switch (t.toLowerCase(java.util.Locale.ROOT)) {
                case "true", "on", "yes", "1" -> true;
                case "false", "off", "no", "0" -> false;
                default -> throw new Needs(Component.translatable("jjk.cmd.config.needs.bool"));
            };
        } else if (def instanceof Integer) {
            // parseInt throws NumberFormatException, a subclass of IllegalArgumentException that
            // is not a Needs. set() catches it and falls back to the generic number message.
            v = Integer.parseInt(t);
        } else if (def instanceof Long) {
            v = Long.parseLong(t);
        } else if (def instanceof Double) {
            // parseDouble also accepts forms such as "1e3" or a trailing "d". Whether the result
            // is acceptable is left to the spec test at the end.
            v = Double.parseDouble(t);
        } else if (def instanceof Enum<?> en) {
            Object found = null;
            // The loop has no break, so the last constant whose name matches case-insensitively is
            // the one kept.
            for (Object o : en.getDeclaringClass().getEnumConstants()) {
                if (((Enum<?>) o).name().equalsIgnoreCase(t)) found = o;
            }
            // On failure every constant of the enum is listed in the message so the user can see
            // the accepted names.
            if (found == null) throw new Needs(Component.translatable("jjk.cmd.config.needs.one_of",
                    String.valueOf(java.util.List.of(en.getDeclaringClass().getEnumConstants()))));
            v = found;
        } else if (def instanceof java.util.List) {
            java.util.List<String> l = new java.util.ArrayList<>();
            // "none" or empty text gives an empty list, the inverse of format().
            if (!t.equalsIgnoreCase("none") && !t.isEmpty()) {
                // The text is split on commas, blank pieces are dropped and the rest trimmed: " a,
                // ,b " becomes [a, b].
                for (String s : t.split(",")) if (!s.isBlank()) l.add(s.trim());
            }
            // Each element is tested on its own before the whole-list test, so the error can name
            // the exact entry that is not allowed.
            if (cv.getSpec() instanceof ModConfigSpec.ListValueSpec ls) {
                for (String s : l) if (!ls.testElement(s)) {
                    throw new Needs(Component.translatable("jjk.cmd.config.needs.not_allowed", s));
                }
            }
            v = l;
        } else {
            v = t;                                          // unknown/string option -- store as-is
        }
        // This test runs for every type, including values that parsed cleanly. When the spec has
        // no range, the user gets the generic "valid" message instead of min and max.
        if (!cv.getSpec().test(v)) {                        // the spec's own range/validity check
            @SuppressWarnings({"unchecked", "rawtypes"})
            ModConfigSpec.Range<? extends Comparable<?>> range = cv.getSpec().getRange();
            throw new Needs(range != null
                    ? Component.translatable("jjk.cmd.config.needs.range",
                    String.valueOf(range.getMin()), String.valueOf(range.getMax()))
                    : Component.translatable("jjk.cmd.config.needs.valid"));
        }
        // The returned object already passed the spec test, so set() can store it without checking
        // again.
        return v;
    }

    // Tab completion: option names, toml sections, and value candidates by the option's type
    // (booleans, enum names, known list entries; other options get current + default).
    private static final SuggestionProvider<CommandSourceStack> OPTION = (c, b) ->
            net.minecraft.commands.SharedSuggestionProvider.suggest(
                    options().values().stream().map(cv -> cv.getPath().getLast()), b);
    /** The toml section names, for {@code list <section>}. */
    private static final SuggestionProvider<CommandSourceStack> SECTION = (c, b) ->
            net.minecraft.commands.SharedSuggestionProvider.suggest(
                    options().keySet().stream().filter(k -> k.contains("."))    // keys inside a section
                            .map(k -> k.substring(0, k.indexOf('.'))).distinct(), b);
    /**
     * The option argument has already been typed when the value is being completed. If it resolves
     * to nothing, no suggestions are offered.
     */
    private static final SuggestionProvider<CommandSourceStack> VALUE = (c, b) -> {
        ModConfigSpec.ConfigValue<?> cv = option(StringArgumentType.getString(c, "option"));
        if (cv == null) return b.buildFuture();
        Object def = cv.getDefault();
        java.util.List<String> s = new java.util.ArrayList<>();
        if (def instanceof Boolean) s.addAll(java.util.List.of("true", "false"));
        else if (def instanceof Enum<?> en)
            for (Object o : en.getDeclaringClass().getEnumConstants()) s.add(((Enum<?>) o).name());
        else if (def instanceof java.util.List) {
            // LIST options suggest their known entries (curse grades or technique ids), prefixed
            // by the text typed up to the last comma
            String typed = b.getRemaining();
            // Everything up to and including the last comma is kept as a prefix. Typed "a,b" gives
            // head "a,", so candidates become "a,<entry>" and still prefix-match the remaining
            // input.
            String head = typed.contains(",") ? typed.substring(0, typed.lastIndexOf(',') + 1) : "";
            String key = cv.getPath().getLast();
            // The pool is chosen by leaf name: curseGrades draws from Config.allCurseGrades(), and
            // every other list option draws from registered technique ids. For techniqueOdds each
            // id ends in "=" so a weight can be typed after it.
            java.util.List<String> pool = key.equals("curseGrades") ? Config.allCurseGrades()
                    : TechniqueRegistry.all().stream().map(t -> t.id())
                        .map(id -> key.equals("techniqueOdds") ? id + "=" : id).toList();
            for (String p : pool) s.add(head + p);
            // "none" is added bare, without the typed head, because parse() only treats the whole
            // text "none" as the empty list.
            s.add("none");
        } else {
            s.add(format(cv.getRaw()));                 // current value
            s.add(format(def));                         // and the default
        }
        return net.minecraft.commands.SharedSuggestionProvider.suggest(s, b);
    };

    /**
     * Every branch requires gamemaster permission. A literal missing its argument prints usage
     * through CommandHelp instead of failing to parse. word() accepts dots, so full dot-path keys
     * can be typed, and the greedy value argument takes the rest of the line, commas and spaces
     * included. Brigadier tries the literal "all" before the option argument, so "reset all"
     * always means every option.
     */
    public static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("jjk")
                .then(Commands.literal("config")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(c -> sections(c.getSource()))     // bare `config` = section overview
                        .then(Commands.literal("list")
                                .executes(c -> list(c.getSource(), null))
                                .then(Commands.argument("section", StringArgumentType.word())
                                        .suggests(SECTION)
                                        .executes(c -> list(c.getSource(),
                                                StringArgumentType.getString(c, "section")))))
                        .then(Commands.literal("get")
                                // bare `get` prints its usage
                                .executes(c -> CommandHelp.usage(c.getSource(), "config_get"))
                                .then(Commands.argument("option", StringArgumentType.word())
                                        .suggests(OPTION).executes(OpCommands::get)))
                        .then(Commands.literal("set")
                                .executes(c -> CommandHelp.usage(c.getSource(), "config_set"))
                                .then(Commands.argument("option", StringArgumentType.word())
                                        .suggests(OPTION)
                                        .executes(c -> CommandHelp.usage(c.getSource(), "config_set"))
                                        .then(Commands.argument("value", StringArgumentType.greedyString())
                                                .suggests(VALUE).executes(OpCommands::set))))
                        .then(Commands.literal("reset")
                                .executes(c -> CommandHelp.usage(c.getSource(), "config_reset"))
                                .then(Commands.literal("all").executes(c -> resetAll(c.getSource())))
                                .then(Commands.argument("option", StringArgumentType.word())
                                        .suggests(OPTION).executes(OpCommands::reset))))
                .then(Commands.literal("stats")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(c -> stats(c.getSource())))
                .then(Commands.literal("cleanup")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        // bare `cleanup` prints its usage
                        .executes(c -> CommandHelp.usage(c.getSource(), "cleanup"))
                        .then(cleanup("projectiles"))
                        .then(cleanup("summons"))
                        .then(cleanup("curses"))
                        .then(cleanup("all"))));
    }

    /** The config overview: each section as a click-to-list link with its option count. */
    private static int sections(CommandSourceStack src) {
        Feedback.info(src, Component.translatable("jjk.cmd.config.header")
                .withColor(0xE0B44A));
        java.util.Map<String, Integer> counts = new java.util.LinkedHashMap<>();
        for (String k : options().keySet()) {
            // Keys without a dot count as their own section: "a.x", "a.y" and "b" give a=2 and
            // b=1.
            counts.merge(k.contains(".") ? k.substring(0, k.indexOf('.')) : k, 1, Integer::sum);
        }
        for (java.util.Map.Entry<String, Integer> e : counts.entrySet()) {
            // Each section name is a clickable link that runs the list command for that section.
            Feedback.info(src, Feedback.run(e.getKey(), "/jjk config list " + e.getKey(),
                            Component.translatable("jjk.cmd.config.list_its", e.getValue()))
                    .append(Component.literal("  ")
                            .append(Component.translatable("jjk.cmd.config.n_options", e.getValue()))
                            .withColor(0xAAAAAA)));
        }
        Feedback.info(src, Component.translatable("jjk.cmd.config.also").withColor(0xAAAAAA)
                .append(Feedback.suggest("/jjk config set <option> <value>", null)).append(" ")
                .append(Feedback.suggest("/jjk config reset <option>", null)));
        // The overview always succeeds, so it returns 1 as the command result.
        return 1;
    }

    private static int list(CommandSourceStack src, @Nullable String section) {
        int n = 0;
        for (java.util.Map.Entry<String, ModConfigSpec.ConfigValue<?>> e : options().entrySet()) {
            // The section name is matched case-insensitively, with a dot appended, so "lim" never
            // matches "limits.x". Top-level keys with no dot never match any section.
            if (section != null && !e.getKey().toLowerCase(java.util.Locale.ROOT)
                    .startsWith(section.toLowerCase(java.util.Locale.ROOT) + ".")) continue;
            ModConfigSpec.ConfigValue<?> cv = e.getValue();
            // Values that differ from their default by equals() are drawn in the highlight colour
            // so changed options stand out.
            boolean changed = !java.util.Objects.equals(cv.getRaw(), cv.getDefault());
            // the NAME runs `get` on click
            var line = Feedback.suggest(cv.getPath().getLast(),
                            Component.translatable("jjk.cmd.config.click_get"))
                    .withStyle(s -> s.withClickEvent(new net.minecraft.network.chat.ClickEvent
                            .RunCommand("/jjk config get " + e.getKey())))
                    .append(Component.literal(" = ").withColor(0xAAAAAA))
                    .append(Component.literal(format(cv.getRaw())).withColor(changed ? 0xE0B44A : 0xD8D8D8));
            Feedback.info(src, line);
            n++;
        }
        // The number of printed lines becomes the command result. Zero means the section matched
        // nothing and is reported as a failure; section can be null here only if the spec holds no
        // values.
        return n == 0 ? Feedback.fail(src, "jjk.cmd.config.no_section", section) : n;
    }

    /** Resolve + FEEDBACK an unknown option (parse failures keep their own messages). */
    private static ModConfigSpec.@Nullable ConfigValue<?> optionOrFail(CommandSourceStack src,
                                                                   String name) {
        // This reports the unknown name to the source and still returns null, so each caller just
        // returns 0.
        ModConfigSpec.ConfigValue<?> cv = option(name);
        if (cv == null) Feedback.fail(src, "jjk.cmd.config.no_option", name);
        return cv;
    }

    private static int get(CommandContext<CommandSourceStack> c) {
        CommandSourceStack src = c.getSource();
        ModConfigSpec.ConfigValue<?> cv = optionOrFail(src, StringArgumentType.getString(c, "option"));
        if (cv == null) return 0;
        // The path is rebuilt from the value, so a lookup by bare leaf name still shows the full
        // key.
        String path = String.join(".", cv.getPath());
        Feedback.info(src, Component.literal(path).withColor(0xE0B44A));
        Feedback.info(src, Component.literal("  ").append(Component.translatable("jjk.cmd.config.value"))
                .withColor(0xAAAAAA)
                .append(Component.literal(format(cv.getRaw())).withColor(0xD8D8D8))
                .append(Component.literal("   ")
                        .append(Component.translatable("jjk.cmd.config.default", format(cv.getDefault())))
                        .withColor(0xAAAAAA)));
        @SuppressWarnings({"unchecked", "rawtypes"})
        ModConfigSpec.Range<? extends Comparable<?>> range = cv.getSpec().getRange();
        // A range line is printed only for options whose spec declares one.
        if (range != null) Feedback.info(src, Component.literal("  ")
                .append(Component.translatable("jjk.cmd.config.range", String.valueOf(range.getMin()), String.valueOf(range.getMax())))
                .withColor(0xAAAAAA));
        String comment = cv.getSpec().getComment();
        // Multi-line comments are printed one trimmed line each, and blank lines are skipped.
        if (comment != null) for (String l : comment.split("\n")) {
            if (!l.isBlank()) Feedback.info(src, Component.literal("  " + l.trim()).withColor(0xD8D8D8));
        }
        // The suggested command is pre-filled with the full key and the current value in the same
        // text form parse() reads back.
        Feedback.info(src, Component.literal("  ")
                .append(Feedback.suggest("/jjk config set " + path + " " + format(cv.getRaw()),
                        Component.translatable("jjk.cmd.config.change_it"))));
        return 1;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int set(CommandContext<CommandSourceStack> c) {
        CommandSourceStack src = c.getSource();
        // A raw ConfigValue is used so set(Object) compiles for a value whose type is only known
        // at runtime.
        ModConfigSpec.ConfigValue cv = optionOrFail(src, StringArgumentType.getString(c, "option"));
        if (cv == null) return 0;
        Object v;
        try {
            v = parse(cv, StringArgumentType.getString(c, "value"));
        } catch (IllegalArgumentException e) {
            // A Needs carries its own specific message. Any other IllegalArgumentException, such
            // as a NumberFormatException from the number parsers, is shown as the generic number
            // message.
            return Feedback.fail(src, "jjk.cmd.config.needs",
                    String.join(".", cv.getPath()), e instanceof Needs n ? n.text() : Component.translatable("jjk.cmd.config.needs.number"));
        }
        // The old value is captured before the write so the feedback can show "old -> new".
        Object before = cv.getRaw();
        cv.set(v);                                      // in memory
        Config.SPEC.save();                             // persist to the file
        return Feedback.ok(src, Component.literal(String.join(".", cv.getPath())
                + ": " + format(before) + " -> " + format(v)).withColor(0xD8D8D8), true);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int reset(CommandContext<CommandSourceStack> c) {
        CommandSourceStack src = c.getSource();
        ModConfigSpec.ConfigValue cv = optionOrFail(src, StringArgumentType.getString(c, "option"));
        if (cv == null) return 0;
        // The default is written and saved even if the option already held it, so the command
        // always reports success for a known option.
        cv.set(cv.getDefault());
        Config.SPEC.save();
        return Feedback.ok(src, "jjk.cmd.config.reset", String.join(".", cv.getPath()), format(cv.getDefault()));
    }

    /** Restore EVERY value to its default (in memory, then one save); returns the count actually
     *  changed. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int resetAll(CommandSourceStack src) {
        int n = 0;
        for (ModConfigSpec.ConfigValue cv : options().values()) {
            // Values already at their default are skipped, so n counts only the options that
            // actually changed.
            if (java.util.Objects.equals(cv.getRaw(), cv.getDefault())) continue;
            cv.set(cv.getDefault());
            n++;
        }
        // A single save follows all in-memory writes, and it runs even when n is 0.
        Config.SPEC.save();
        return Feedback.ok(src, "jjk.cmd.config.reset_all", n);
    }

    // ---- STATS + CLEANUP (the /jjk op tools) ----

    /** Our entities by registry namespace. */
    private static boolean ours(Entity e) {
        // An entity counts as the mod's own when its type's registry key uses the "jjk" namespace.
        return "jjk".equals(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getNamespace());
    }

    /** {@code /jjk stats}: where the entity volume is and who owns it, per dimension. */
    private static int stats(CommandSourceStack src) {
        Feedback.info(src, Component.translatable("jjk.cmd.stats.header").withColor(0xE0B44A));
        for (ServerLevel level : src.getServer().getAllLevels()) {
            // Counters and the owner map start fresh for each dimension, so each printed line
            // covers one level only.
            int shots = 0, summons = 0, wild = 0, mobs = 0;
            java.util.Map<java.util.UUID, Integer> byOwner = new java.util.HashMap<>();
            for (Entity e : level.getAllEntities()) {
                // Technique projectiles are counted first and skipped, so they never fall into the
                // living-entity buckets.
                if (e instanceof TechniqueProjectile) { shots++; continue; }
                if (!(e instanceof LivingEntity) || e instanceof net.minecraft.world.entity.player.Player) continue;
                // Ownership is checked before type, so an owned cursed spirit counts as a summon,
                // not a wild curse. mobs is what remains: unowned living entities in the jjk
                // namespace that are not cursed spirits.
                java.util.UUID o = Minions.ownerId(e);
                if (o != null) { summons++; byOwner.merge(o, 1, Integer::sum); }
                else if (e instanceof CursedSpirit) wild++;
                else if (ours(e)) mobs++;
            }
            // Domains are matched to this level by reference identity on their level field.
            long domains = com.melberel.jjk.domain.DomainManager.all().stream()
                    .filter(dm -> dm.level == level).count();
            // Dimensions with nothing to report are left out of the output entirely.
            if (shots + summons + wild + mobs + domains == 0) continue;
            Feedback.info(src, Component.literal(level.dimension().identifier().toString())
                    .withColor(0x7FD8FF));
            Feedback.info(src, Component.literal("  ")
                    .append(Component.translatable("jjk.cmd.stats.line", shots, summons, wild, mobs, domains))
                    .withColor(0xD8D8D8));
            // the top three owners by summon count
            byOwner.entrySet().stream()
                    .sorted(java.util.Map.Entry.<java.util.UUID, Integer>comparingByValue().reversed())
                    .limit(3)
                    .forEach(e -> {
                        // The player list resolves only online players, so an owner UUID that is
                        // not online is shown with the NPC label.
                        ServerPlayer p = src.getServer().getPlayerList().getPlayer(e.getKey());
                        Feedback.info(src, Component.literal("    ")
                                .append(Component.translatable("jjk.cmd.stats.owner",
                                        p != null ? Component.literal(p.getGameProfile().name())
                                                : Component.translatable("jjk.cmd.stats.an_npc"),
                                        e.getValue()))
                                .withColor(0xAAAAAA));
                    });
        }
        // a click-through to the limits section
        Feedback.info(src, Component.translatable("jjk.cmd.stats.caps").withColor(0xAAAAAA)
                .append(Feedback.run("/jjk config list limits", "/jjk config list limits",
                        Component.translatable("jjk.cmd.stats.caps_hover"))));
        // Stats always succeeds, so 1 is the command result.
        return 1;
    }

    /** A cleanup leaf:
     *  bare = the GLOBAL sweep; {@code <radius>} = around the SOURCE, current dimension only. */
    private static LiteralArgumentBuilder<CommandSourceStack> cleanup(String what) {
        // Brigadier enforces the radius range of 1 to 10000. The bare form passes -1, which the
        // worker treats as a sweep of every dimension.
        var node = Commands.literal(what)
                .executes(c -> cleanup(c.getSource(), what, -1))
                .then(Commands.argument("radius", IntegerArgumentType.integer(1, 10000))
                        .executes(c -> cleanup(c.getSource(), what,
                                IntegerArgumentType.getInteger(c, "radius"))));
        return node;
    }

    /** Discard everything (what=="all") or the matching kind, within {@code radius} blocks of the
     *  source's position (positive) or everywhere (non-positive); returns the count removed.
     *  Players are never touched. */
    private static int cleanup(CommandSourceStack src, String what, int radius) {
        // Matches are collected across all levels first and discarded only after scanning ends, so
        // no entity is removed while getAllEntities is being iterated.
        java.util.List<Entity> gone = new java.util.ArrayList<>();
        boolean all = what.equals("all");
        for (ServerLevel level : src.getServer().getAllLevels()) {
            if (radius > 0 && level != src.getLevel()) continue;    // a radius is THIS dimension only
            for (Entity e : level.getAllEntities()) {
                if (e instanceof net.minecraft.world.entity.player.Player) continue;
                if (radius > 0 && e.position().distanceTo(src.getPosition()) > radius) continue;
                // Each kind has its own test, and "all" enables all three: technique projectiles,
                // living entities with a Minions owner, and cursed spirits that report no owner.
                boolean hit = ((all || what.equals("projectiles")) && e instanceof TechniqueProjectile)
                        || ((all || what.equals("summons")) && e instanceof LivingEntity && Minions.hasOwner(e))
                        || ((all || what.equals("curses")) && e instanceof CursedSpirit cs && !cs.isOwned());
                if (hit) gone.add(e);
            }
        }
        gone.forEach(Entity::discard);
        Component where = radius > 0
                ? Component.translatable("jjk.cmd.cleanup.within", radius)
                : Component.translatable("jjk.cmd.cleanup.everywhere");
        // The translation key is picked by the kind name, and the result is the number of entities
        // removed.
        return Feedback.ok(src, "jjk.cmd.cleanup." + what, gone.size(), where);
    }

}
