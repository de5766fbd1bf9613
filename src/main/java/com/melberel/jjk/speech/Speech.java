package com.melberel.jjk.speech;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.network.SpeechPayload;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.util.Guard;
import com.melberel.jjk.util.Tr;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Speech bubbles over talking NPCs, spirits and players, paced per speaker and per listening player.
 */
@EventBusSubscriber(modid = "jjk")
public final class Speech {

    /** Shown duration of a bubble, in ticks. */
    public static final int BUBBLE_TICKS = 70;
    /** Anti-spam: a character waits this long after speaking before chattering again. */
    public static final int MIN_GAP = 900;
    /** Fixed part of the listeners' quiet after a bubble. */
    public static final int BREAK = 300;
    /** Minimum extra quiet for listeners after a bubble. */
    public static final int WAIT_MIN = 300;
    /** Maximum extra quiet for listeners after a bubble (randomised per bubble). */
    public static final int WAIT_MAX = 1200;
    /** One-in-N chance per check to chatter while fighting / while idle. */
    public static final int CHATTER_FIGHT = 12;
    public static final int CHATTER_IDLE = 28;
    /** Triggered lines need only this much quiet since the speaker last spoke. */
    public static final int TRIGGER_GAP = 60;

    /** Per player: game time until which no NPC may chatter near them. */
    private static final Map<UUID, Long> QUIET_UNTIL = new HashMap<>();
    /** Persistent-data keys. */
    static final String LAST = "jjk_say_last", AT = "jjk_say_at", LOW = "jjk_say_low",
            RIVAL = "jjk_say_rival", WORTHLESS = "jjk_say_worthless";

    /** Speaker key -> its line texts (from {@code lines.json}). */
    private static Map<String, List<String>> lines;
    /** Speaker key -> rich entries (same order as {@link #lines}) with their conditions. */
    private static Map<String, List<Line>> rich;

    /** One line plus the conditions that decide WHEN it may be spoken. */
    record Line(String text, @Nullable java.util.Set<String> to, @Nullable java.util.Set<String> not,
                @Nullable Boolean fight, @Nullable java.util.Set<String> near, boolean hurt) {
        /** Reads either a plain string (no conditions) or {@code {"t": ...}} plus tags. */
        static Line of(JsonElement el) {
            // A plain string becomes a line with no conditions; hurt defaults to false and fight
            // to null, meaning either state.
            if (el.isJsonPrimitive()) return new Line(el.getAsString(), null, null, null, null, false);
            JsonObject o = el.getAsJsonObject();
            return new Line(o.get("t").getAsString(), set(o, "to"), set(o, "not"),
                    o.has("fight") ? o.get("fight").getAsBoolean() : null, set(o, "near"),
                    o.has("hurt") && o.get("hurt").getAsBoolean());
        }
        @Nullable private static java.util.Set<String> set(JsonObject o, String key) {
            if (!o.has(key)) return null;
            JsonElement v = o.get(key);
            // A single string tag is accepted as a one-element set; duplicates in an array are
            // collapsed, and Set.copyOf rejects none since getAsString never yields null.
            return v.isJsonArray() ? java.util.Set.copyOf(v.getAsJsonArray().asList().stream()
                    .map(JsonElement::getAsString).toList()) : java.util.Set.of(v.getAsString());
        }
    }

    /** Autotest: the last line said, per entity id. */
    public static final java.util.Map<Integer, String> HEARD = new java.util.concurrent.ConcurrentHashMap<>();
    /** Runtime switches. */
    public static boolean chatterOn = true, alwaysKillLine = false;
    /** The event lines ({@code events}): a per-name map or a shared-pool array. */
    private static JsonObject events;

    static synchronized void load() {
        // Loads once; the maps are assigned before parsing, so a missing or broken file leaves
        // them empty rather than null and later calls never retry.
        if (lines != null) return;
        lines = new HashMap<>();
        rich = new HashMap<>();
        events = new JsonObject();
        try (InputStream in = Speech.class.getResourceAsStream("/data/jjk/speech/lines.json")) {
            // A missing resource leaves empty lines, an empty events object and an empty signature
            // set.
            if (in == null) return;
            JsonObject root = JsonParser.parseReader(new java.io.InputStreamReader(in,
                    java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("lines").entrySet()) {
                // Each line keeps its index; rich and lines share that order, so an index chosen
                // in rich is read back from lines.
                List<Line> ls = e.getValue().getAsJsonArray().asList().stream().map(Line::of).toList();
                rich.put(e.getKey(), ls);
                lines.put(e.getKey(), ls.stream().map(Line::text).toList());
            }
            // If the file has no "events" object this yields null, and every later event() call
            // would fail on events.has.
            events = root.getAsJsonObject("events");
            if (root.has("signature")) signature = java.util.Set.copyOf(root.getAsJsonArray("signature")
                    .asList().stream().map(JsonElement::getAsString).toList());
        } catch (Exception e) { JJK.LOGGER.error("Couldn't load speech lines", e); }
    }

    /** Spirit kinds that talk. */
    public static final java.util.Set<com.melberel.jjk.entity.curse.SpiritKind> TALKERS =
            EnumSet.of(com.melberel.jjk.entity.curse.SpiritKind.SUKUNA,
                    com.melberel.jjk.entity.curse.SpiritKind.MAHITO,
                    com.melberel.jjk.entity.curse.SpiritKind.JOGO,
                    com.melberel.jjk.entity.curse.SpiritKind.HANAMI,
                    com.melberel.jjk.entity.curse.SpiritKind.KUROURUSHI);

    /** Can this spirit say anything at all? */
    public static boolean talks(com.melberel.jjk.entity.curse.SpiritKind k) { return TALKERS.contains(k); }

    /** An entity's speaker key, or null if it doesn't talk. */
    @Nullable
    public static String speaker(net.minecraft.world.entity.LivingEntity e) {
        // Generic NPC kinds have no speaker key and so never use the line pools.
        if (e instanceof SorcererNpc npc && !npc.kind().isGeneric()) return npc.kind().name();
        if (e instanceof com.melberel.jjk.entity.curse.CursedSpirit spirit && talks(spirit.kind())) return spirit.kind().name();
        return null;
    }

    /** The line texts of a speaker key. */
    public static List<String> linesFor(String speaker) {
        load();
        return lines.getOrDefault(speaker, List.of());
    }

    // === The bubble ==================================================================

    /** Say {@code text} where {@code e} stands - nearby players see it. */
    public static void say(net.minecraft.world.entity.LivingEntity e, String text) { say(e, text, ""); }

    /** Say {@code text} and an optional follow-up beat where {@code e} stands. */
    public static void say(net.minecraft.world.entity.LivingEntity e, String text, String second) { say(e, text, second, null); }

    static void say(net.minecraft.world.entity.LivingEntity e, String text, String second, @Nullable net.minecraft.network.chat.Component textC) {
        if (!(e.level() instanceof ServerLevel level) || text.isEmpty()) return;
        if (e instanceof com.melberel.jjk.entity.curse.CursedSpirit s && !talks(s.kind())) return;
        // Checked before the AT stamp, so a helper's silence does not reset its quiet clock.
        if (e.entityTags().contains("jjk_kogane_helper")) return; // helpers never speak
        long now = level.getGameTime();
        // the speaker's own clock, read by quiet()
        e.getPersistentData().putLong(AT, now);
        // Hanami speaks only generated nonsense syllables
        if (e instanceof com.melberel.jjk.entity.curse.CursedSpirit s && s.kind() == com.melberel.jjk.entity.curse.SpiritKind.HANAMI) {
            // The passed text is replaced entirely; the second beat is replaced only when one was
            // given, so an empty follow-up stays empty.
            text = nonsense(s.kind(), e.getRandom());
            textC = net.minecraft.network.chat.Component.literal(text);
            second = second.isEmpty() ? "" : nonsense(s.kind(), e.getRandom());
        }
        if (Boolean.getBoolean("jjk.autotest")) {
            com.melberel.jjk.JJK.LOGGER.info("[Speech] {}: {}{}", e.getName().getString(), text, second.isEmpty() ? "" : " / " + second);
            HEARD.put(e.getId(), text);
        }
        int color = e instanceof SorcererNpc npc ? npc.kind().color
                : e instanceof com.melberel.jjk.entity.curse.CursedSpirit s ? s.kind().color
                : e instanceof net.minecraft.world.entity.player.Player p ? SorcererManager.data(p).color()
                : 0xFFFFFF;
        // An explicit component wins over text; an empty second becomes an empty component so the
        // client shows one beat.
        SpeechPayload p = new SpeechPayload(e.getId(), textC != null ? textC : tr(text), second.isEmpty() ? net.minecraft.network.chat.Component.empty() : tr(second), BUBBLE_TICKS, color);
        // listeners' quiet: a fixed rest plus a random wait
        long until = now + BREAK + WAIT_MIN + e.getRandom().nextInt(WAIT_MAX - WAIT_MIN + 1);
        for (ServerPlayer sp : level.players()) {
            // 1024.0 is 32 blocks squared; the speaker itself is skipped, so a talking player
            // never gets their own bubble packet or quiet.
            if (sp != e && !(sp.distanceToSqr(e) >= 1024.0)) {
                PacketDistributor.sendToPlayer(sp, p);
                // only non-player speech silences NPC chatter for the listener
                if (!(e instanceof net.minecraft.world.entity.player.Player)) QUIET_UNTIL.merge(sp.getUUID(), until, Math::max);
            }
        }
    }

    /** A bubble line as a translatable component; a line that is exactly a technique, move or
     *  domain name (ignoring trailing punctuation) uses that name's component instead. */
    public static net.minecraft.network.chat.MutableComponent tr(String text) {
        String core = text, tail = "";
        // strip trailing punctuation for the name lookup
        while (!core.isEmpty() && "!.?".indexOf(core.charAt(core.length() - 1)) >= 0) {
            tail = core.charAt(core.length() - 1) + tail;
            core = core.substring(0, core.length() - 1);
        }
        var name = names().get(core);
        // copy() keeps the cached component from being mutated by append.
        if (name != null) return name.copy().append(tail);
        // The key hashes the full text including punctuation, with the raw text as the fallback.
        return Tr.c(Tr.hashKey("jjk.speech.", text), text);
    }

    private static synchronized java.util.Map<String, net.minecraft.network.chat.MutableComponent> names() {
        // Built once on first use; techniques registered later are not picked up.
        if (names != null) return names;
        java.util.Map<String, net.minecraft.network.chat.MutableComponent> m = new java.util.HashMap<>();
        for (com.melberel.jjk.technique.CursedTechnique t : com.melberel.jjk.technique.TechniqueRegistry.all()) {
            // putIfAbsent keeps the first registered entry when two techniques share a move,
            // domain or technique name.
            for (com.melberel.jjk.technique.Move mv : t.moves()) m.putIfAbsent(mv.name(), mv.nameComponent());
            if (t.domain() != null) m.putIfAbsent(t.domain().name, t.domain().nameComponent());
            m.putIfAbsent(t.name(), t.nameComponent());
        }
        return names = m;
    }

    private static java.util.Map<String, net.minecraft.network.chat.MutableComponent> names;

    /** May {@code e} chatter now? False while any nearby player is still in their quiet. */
    public static boolean roomFor(net.minecraft.world.entity.LivingEntity e) {
        if (!(e.level() instanceof ServerLevel level)) return false;
        long now = level.getGameTime();
        for (ServerPlayer sp : level.players())
            if (sp != e && sp.distanceToSqr(e) < 1024.0 && now < QUIET_UNTIL.getOrDefault(sp.getUUID(), Long.MIN_VALUE)) return false;
        return true;
    }

    /** Ticks until a player's quiet lifts. */
    public static long quietLeft(ServerPlayer p) {
        // Zero for players with no recorded quiet or whose quiet has passed.
        return Math.max(0, QUIET_UNTIL.getOrDefault(p.getUUID(), 0L) - p.level().getGameTime());
    }

    /** Clears every player's quiet. */
    public static void resetGap() { QUIET_UNTIL.clear(); }

    @net.neoforged.bus.api.SubscribeEvent
    public static void onLogout(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent e) {
        // Dropped on logout so the map holds only online players' entries.
        QUIET_UNTIL.remove(e.getEntity().getUUID());
    }

    // === Nonsense speech ==========================================

    /** Random syllable gibberish in the spirit's own sound. */
    static String nonsense(com.melberel.jjk.entity.curse.SpiritKind k, net.minecraft.util.RandomSource r) {
        String[] syl = k == com.melberel.jjk.entity.curse.SpiritKind.HANAMI
                ? new String[]{"mu", "ra", "hii", "nn", "ko", "sa", "wa", "ru", "ne", "ho", "yu", "shii", "ma", "aa"}
                : new String[]{"blu", "gu", "rrb", "oo", "bub", "glr", "uu", "bo", "hh", "lub", "gw", "aa"};
        StringBuilder b = new StringBuilder();
        // Two to four words of one to three syllables each; about a quarter of word breaks are an
        // ellipsis.
        int words = 2 + r.nextInt(3);
        for (int w = 0; w < words; w++) {
            if (w > 0) b.append(r.nextInt(4) == 0 ? "... " : (k == com.melberel.jjk.entity.curse.SpiritKind.DAGON && r.nextBoolean() ? "-" : " "));
            int n = 1 + r.nextInt(3);
            for (int i = 0; i < n; i++) b.append(syl[r.nextInt(syl.length)]);
        }
        // At least one syllable is always appended, so index 0 exists.
        b.setCharAt(0, Character.toUpperCase(b.charAt(0)));
        b.append(k == com.melberel.jjk.entity.curse.SpiritKind.DAGON ? (r.nextBoolean() ? "!" : "...") : (r.nextInt(3) == 0 ? "?" : "."));
        return b.toString();
    }

    // === Callouts and chatter ==========================================

    /** A player's callout bubble, at most once every 40 ticks. */
    public static void callout(net.minecraft.world.entity.player.Player p, String text) {
        if (!(p.level() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        // A player who never spoke reads -100000, which always clears the 40-tick gap.
        if (now - p.getPersistentData().getLongOr(AT, -100000L) < 40) return;
        say(p, text, "");
    }

    /** Ambient talk: a random fitting line, avoiding an immediate repeat. */
    public static void chatter(net.minecraft.world.entity.LivingEntity e) {
        String who = speaker(e);
        if (who == null) return;
        List<String> ls = linesFor(who);
        if (ls.isEmpty()) return;
        List<Line> rs = rich.getOrDefault(who, List.of());
        List<Integer> ok = new ArrayList<>();
        // Indices into rs are also indices into ls, by the shared load order.
        for (int i = 0; i < rs.size(); i++) if (fits(e, rs.get(i))) ok.add(i);
        if (ok.isEmpty()) return;
        CompoundTag tag = e.getPersistentData();
        int last = tag.getIntOr(LAST, -1);
        // The previous line is dropped only when another fits, so a single fitting line may
        // repeat.
        if (ok.size() > 1) ok.remove(Integer.valueOf(last));
        int i = ok.get(e.getRandom().nextInt(ok.size()));
        tag.putInt(LAST, i); // remembered to avoid an immediate repeat
        String l = ls.get(i);
        // signature lines get a follow-up beat
        if (signature.contains(l)) say(e, l, "Just kidding.");
        else say(e, l);
    }

    /** Can {@code l} be spoken by {@code e} right now? */
    static boolean fits(LivingEntity e, Line l) {
        LivingEntity target = e instanceof net.minecraft.world.entity.Mob mob ? mob.getTarget() : null;
        // fight true needs a current target, fight false needs none; null accepts both.
        if (l.fight() != null && l.fight() != (target != null)) return false;
        // hurt lines need health at or below half of max.
        if (l.hurt() && e.getHealth() > e.getMaxHealth() * 0.5f) return false;
        if (l.to() != null || l.not() != null) {
            // The audience is the current target, else the nearest player within 24 blocks; with
            // nobody, the tag set is empty, so any "to" line fails and any "not" line passes.
            LivingEntity to = target != null ? target : e.level().getNearestPlayer(e, 24);
            java.util.Set<String> t = to == null ? java.util.Set.of() : tags(to);
            if (l.to() != null && java.util.Collections.disjoint(l.to(), t)) return false;
            if (l.not() != null && !java.util.Collections.disjoint(l.not(), t)) return false;
        }
        // near needs another living speaker of a listed key within 24 blocks.
        if (l.near() != null && e.level().getEntitiesOfClass(LivingEntity.class, e.getBoundingBox().inflate(24),
                    x -> x != e && x.isAlive() && speaker(x) instanceof String sk && l.near().contains(sk)).isEmpty())
            return false;
        return true;
    }

    /** NPC kinds tagged {@code @woman}. */
    private static final java.util.Set<String> WOMEN = java.util.Set.of(
            "NOBARA", "MAKI", "MAKI_AWAKENED", "YUKI", "HANA", "MIWA", "MEI_MEI", "URO", "RIKO", "KIRARA",
            "UTAHIME");

    /** The audience tags of an entity that a line's {@code to}/{@code not} can match. */
    public static java.util.Set<String> tags(LivingEntity e) {
        java.util.Set<String> t = new java.util.HashSet<>();
        String key = speaker(e);
        // SorcererNpc always gets its kind name, even generic kinds that speaker() leaves out.
        if (e instanceof SorcererNpc npc) key = npc.kind().name();
        if (key != null) t.add(key);
        var d = e.hasData(ModAttachments.SORCERER) ? e.getData(ModAttachments.SORCERER) : null;
        if (e instanceof net.minecraft.world.entity.player.Player) {
            t.add("@player"); t.add("@human");
            t.add(com.melberel.jjk.sorcerer.Side.isCurse(e) ? "@curse_user" : "@sorcerer");
            // An unawakened player, or one without sorcerer data, is tagged @monkey.
            if (d == null || !d.awakened()) t.add("@monkey");
        }
        if (e instanceof SorcererNpc npc) {
            t.add("@human");
            t.add(switch (npc.kind().faction) {
                case SORCERER -> "@sorcerer"; case CURSE_USER -> "@curse_user";
                case MERCENARY -> "@mercenary"; case ROGUE -> "@rogue";
            });
            if (npc.kind().zenin() || npc.kind() == NpcKind.MAKI_AWAKENED || npc.kind() == NpcKind.TOJI) t.add("@zenin");
            if (WOMEN.contains(npc.kind().name())) t.add("@woman");
            if (npc.kind().isBoss()) t.add("@strong");
        }
        if (e instanceof com.melberel.jjk.entity.curse.CursedSpirit spirit) {
            t.add("@curse");
            if (spirit.isBoss() || spirit.kind().grade.atLeast(com.melberel.jjk.sorcerer.Grade.SPECIAL)) t.add("@strong");
        }
        if (e instanceof net.minecraft.world.entity.npc.villager.AbstractVillager) t.add("@monkey");
        if (d != null && d.awakened()) {
            if (d.heavenly()) t.add("@heavenly");
            if (d.hasTechnique()) t.add("@technique");
            if (d.hasTechnique("limitless")) t.add("@limitless");
            // Only players earn @strong from grade; NPCs and spirits get it from boss or kind
            // above.
            if (e instanceof net.minecraft.world.entity.player.Player && d.grade().atLeast(com.melberel.jjk.sorcerer.Grade.SPECIAL)) t.add("@strong");
        }
        return t;
    }

    /** Does {@code line} currently qualify to be said by {@code e}? */
    public static boolean fitsNow(LivingEntity e, String line) {
        String who = speaker(e);
        if (who == null) return false;
        load();
        for (Line l : rich.getOrDefault(who, List.of()))
            if (l.text().equals(line)) return fits(e, l);
        return false;
    }

    /** An attack was dodged - the speaker's dodge line. */
    public static void dodged(LivingEntity e, LivingEntity hitter) {
        String who = speaker(e);
        // A dodge line needs 60 ticks since the speaker last spoke.
        if (who == null || quiet(e, 60)) return;
        String l = event("dodge", who);
        if (l != null) say(e, l);
    }

    /** Sometimes says the speaker's signature line naming the move being used. */
    public static void signatureMove(LivingEntity e, String moveName) {
        String who = speaker(e);
        // Even when eligible, half the calls say nothing.
        if (who == null || moveName.isEmpty() || quiet(e, 60) || e.getRandom().nextBoolean()) return;
        String m = moveName.toLowerCase(java.util.Locale.ROOT);
        for (String l : linesFor(who))
            if (signature.contains(l) && l.toLowerCase(java.util.Locale.ROOT).contains(m)) { say(e, l); return; }
    }

    /** True for signature lines. */
    public static boolean isSignature(String line) { load(); return signature.contains(line); }
    private static Set<String> signature = Set.of();

    /** Toji or Naoya scorns a nearby user of a given technique, once per target per 6000 ticks. */
    static boolean worthless(net.minecraft.world.entity.Mob mob, String who, ServerLevel level) {
        String tech = "TOJI".equals(who) ? "curse_manipulation" : "NAOYA".equals(who) ? "blood_manipulation" : null;
        if (tech == null) return false;
        String line = event("worthless", who);
        if (line == null) return false;
        long now = level.getGameTime();
        CompoundTag tag = mob.getPersistentData();
        for (net.minecraft.world.entity.LivingEntity o : level.getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class,
                mob.getBoundingBox().inflate(16), x -> x != mob && x.isAlive()))
            if (o.hasData(ModAttachments.SORCERER) && o.getData(ModAttachments.SORCERER).hasTechnique(tech)
                    && (!o.getStringUUID().equals(tag.getStringOr(WORTHLESS, "")) || now >= tag.getLongOr("jjk_say_worthlessat", 0))) {
                tag.putString(WORTHLESS, o.getStringUUID());
                tag.putLong("jjk_say_worthlessat", now + 6000); // 5 minutes before the same target again
                say(mob, line, "Worthless.");
                return true;
            }
        return false;
    }

    /** Did {@code e} speak within the trigger gap? */
    public static boolean busy(LivingEntity e) { return quiet(e, 60); }

    static boolean quiet(LivingEntity e, int gap) {
        // -100000 as the default means a speaker that never spoke is never quiet.
        return e.level().getGameTime() - e.getPersistentData().getLongOr(AT, -100000L) < gap;
    }

    /** An event line ("" when the file has none for this pairing). */
    public static String eventLine(String kind, String who) {
        String l = event(kind, who);
        return l == null ? "" : l;
    }

    /** Pick an event line: a flat array is a shared pool, an object maps speaker keys with a {@code *} fallback. */
    @Nullable
    static String event(String kind, String who) {
        load();
        if (!events.has(kind)) return null;
        JsonElement el = events.get(kind);
        if (el.isJsonArray()) { // flat shared pool
            JsonArray a = el.getAsJsonArray();
            // Empty pools yield null; Math.random picks uniformly in 0 to size-1.
            return a.isEmpty() ? null : a.get((int) (Math.random() * a.size())).getAsString();
        }
        JsonObject o = el.getAsJsonObject();
        // The exact speaker key is preferred; "*" is the fallback, and neither means null.
        JsonElement v = o.has(who) ? o.get(who) : o.get("*");
        if (v == null) return null;
        if (v.isJsonArray()) return v.getAsJsonArray().isEmpty() ? null
                : v.getAsJsonArray().get((int) (Math.random() * v.getAsJsonArray().size())).getAsString();
        return v.getAsString();
    }

    /** The situational server dice: rare low-HP / rival / ambient lines, rate-limited hard. */
    public static void tick(net.minecraft.world.entity.Mob mob) {
        // Runs once a second, on tick 7 of each 20, to stagger it from other per-second work.
        if (mob.tickCount % 20 != 7) return;
        String who = speaker(mob);
        if (who == null || !(mob.level() instanceof ServerLevel level)) return;
        Player near = level.getNearestPlayer(mob, 24);
        if (near == null) return; // nobody around to hear it
        CompoundTag tag = mob.getPersistentData();
        boolean busy = quiet(mob, TRIGGER_GAP);
        // LOW HP (once per dip below 25%, re-armed above 60%)
        if (mob.getHealth() < mob.getMaxHealth() * 0.25f) {
            if (!tag.getBooleanOr(LOW, false)) {
                // While busy the dip is left un-armed, so the low-HP line is retried on a later
                // check.
                if (busy) return;
                tag.putBoolean(LOW, true);
                String l = event("low_hp", who);
                if (l != null) say(mob, l);
                return;
            }
        } else if (mob.getHealth() > mob.getMaxHealth() * 0.6f) tag.putBoolean(LOW, false);
        if (!busy && worthless(mob, who, level)) return;
        // RIVAL: first time targeting a given speaker
        LivingEntity t = mob.getTarget();
        String rv = t == null ? null : speaker(t);
        if (rv != null && !rv.equals(tag.getStringOr(RIVAL, "")) && !busy) {
            String l = event("rival", who + ">" + rv);
            // Stored before speaking, so a missing line still marks this rival as seen.
            tag.putString(RIVAL, rv); // mark seen either way
            // A line is said only for an exact "who>rival" key; a "*" fallback from event() is
            // ignored here.
            if (l != null && !l.isEmpty()) { var o = events.getAsJsonObject("rival"); if (o.has(who + ">" + rv)) { say(mob, l); return; } }
        }
        // AMBIENT chatter, only after the speaker's own rest and when the room is quiet
        if (quiet(mob, MIN_GAP) || !roomFor(mob)) return;
        // Example: one in 12 per second while fighting, one in 28 when idle.
        if (chatterOn && mob.getRandom().nextInt(t != null ? CHATTER_FIGHT : CHATTER_IDLE) == 0) chatter(mob);
    }

    /** Domain declared: the caster shouts the expansion and the domain's name. */
    public static void domain(net.minecraft.world.entity.LivingEntity owner, String domainName) {
        Reactions.trapped(owner);
        // Reactions.trapped runs for any owner; the shout only for speakers and players.
        if (speaker(owner) == null && !(owner instanceof net.minecraft.world.entity.player.Player)) return;
        // A period is added unless the name already ends in "!" or ".".
        say(owner, "DOMAIN EXPANSION!", domainName + (domainName.endsWith("!") || domainName.endsWith(".") ? "" : "."));
        Reactions.domainSeen(owner);
    }

    // === Kills: the speaker quips ===========================================================

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        Guard.accept("Speech.onDeath", event, Speech::onDeathBody);
    }

    private static void onDeathBody(LivingDeathEvent event) {
        if (!(event.getSource().getEntity() instanceof net.minecraft.world.entity.Mob killer)) return;
        if (speaker(killer) == null || event.getEntity() == killer) return;
        // Without alwaysKillLine, one kill in three draws a line, and only 100 ticks after the
        // killer last spoke.
        if (quiet(killer, 100) || (!alwaysKillLine && killer.getRandom().nextInt(3) != 0)) return;
        String l = event("kill", speaker(killer));
        if (l != null) say(killer, l);
    }

    // === Event lines on arrival =======================================================

    /** A freshly spawned Sukuna draws a line from Megumi NPCs nearby, shortly after. */
    @SubscribeEvent
    public static void onJoin(net.neoforged.neoforge.event.entity.EntityJoinLevelEvent event) {
        // Only fresh server-side spawns; Sukuna loaded from disk draws no line.
        if (event.loadedFromDisk() || event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof com.melberel.jjk.entity.curse.CursedSpirit s)) return;
        if (s.kind() != com.melberel.jjk.entity.curse.SpiritKind.SUKUNA) return;
        if (Boolean.getBoolean("jjk.autotest")) com.melberel.jjk.JJK.LOGGER.info("[Speech] sukuna joined at {}", s.blockPosition());
        ServerLevel level = (ServerLevel) event.getLevel();
        // Scheduled 30 ticks later; every Megumi within 64 blocks of Sukuna's box then gets its
        // own line.
        com.melberel.jjk.util.Scheduler.later(30, () -> {
            for (SorcererNpc n : level.getEntitiesOfClass(SorcererNpc.class, s.getBoundingBox().inflate(64),
                    x -> x.kind() == NpcKind.MEGUMI)) { String l = event("megumi_sukuna", "MEGUMI"); if (l != null) say(n, l); }
        });
    }

    private Speech() {}
}
