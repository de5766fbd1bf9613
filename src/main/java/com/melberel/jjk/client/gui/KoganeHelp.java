/*
 * Client-side "Ask Kogane" help: it reads kogane/help.json into translated topics, English regex
 * matchers and per-item answers, and rebuilds them whenever the selected language changes.
 * english() maps shown jjk text back to English so those English patterns still match in other
 * languages. item() builds an answer from an item's id, its tooltip or a category default. The one
 * Popup appears after the cursor dwells on an element, and clicking one of its rows opens the one
 * Panel at that question. Both record their clickable rectangles while drawing, so a click is
 * tested against the last draw.
 */
package com.melberel.jjk.client.gui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melberel.jjk.JJK;
import com.melberel.jjk.client.ClientInput;
import com.melberel.jjk.client.gui.menu.Paper;
import com.melberel.jjk.lore.LoreBookItem;
import com.melberel.jjk.util.Tr;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import org.jetbrains.annotations.Nullable;

/**
 * "Ask Kogane": on-demand help. With help mode on, the crosshair becomes a "?", and topics,
 * items and hovered elements can be asked about through a popup and a panel.
 * <p>
 * Content lives in {@code kogane/help.json}; its texts are translated through keys
 * {@code jjk.kogane.<topic>.*} and {@code jjk.kogane.item.<…>}.
 */
public final class KoganeHelp {

    /**
     * Only static members and the two nested singletons are used; the private constructor keeps
     * the class from being instantiated.
     */
    private KoganeHelp() {}

    /** Whether help mode is on. */
    public static boolean on;

    /** Toggles help mode, reports it to the server and plays a sound. */
    public static void toggle() {
        on = !on;
        // Switching help mode counts as Kogane having been clicked, so the attention call stops
        // from then on.
        markSeen();
        ClientInput.send(9, 0, on);
        Paper.sound(on ? SoundEvents.ALLAY_ITEM_GIVEN : SoundEvents.BOOK_PUT,
                on ? 1.4F : 1.0F, 0.6F);
        // Both views close on every switch, so no answer from the previous mode stays on screen.
        PANEL.close();
        POPUP.clear();
    }

    /** Turns help mode off and closes the panel and the popup. */
    public static void reset() {
        // Unlike toggle, this sends nothing to the server, plays no sound and leaves the seen
        // marker alone.
        on = false;
        PANEL.close();
        POPUP.clear();
    }

    // ────────────────────────── content ──────────────────────────

    /** One answer worth reading. {@link #faq} is a (translated question, translated answer) list. */
    public record Topic(String title, String text, List<String[]> faq) {}

    /** regex (English) → topic key. */
    private static final List<Object[]> MATCH = new ArrayList<>();
    /** namespace:path (or "*", "*jjk") → answer. */
    private static final Map<String, String> ITEMS = new LinkedHashMap<>();
    /**
     * Null until db() first runs; after that it holds the topics built for dbLang.
     */
    @Nullable
    private static Map<String, Topic> topics;
    /**
     * The language the cached topics, MATCH and ITEMS were translated for.
     */
    @Nullable
    private static String dbLang;

    /** The translation of {@code key}, with the file's English text as fallback. */
    private static String tr(String key, String english) {
        return Tr.s(key, english);
    }

    /**
     * Lazily loads the help file and caches it per language, because titles, texts and answers are
     * translated while loading. MATCH and ITEMS are cleared and refilled here too, so any code
     * reading them has to call db() first.
     */
    private static Map<String, Topic> db() {
        String lang = Minecraft.getInstance().getLanguageManager().getSelected();
        if (topics != null && lang.equals(dbLang)) return topics;
        // The state is replaced before reading, so if the read fails the empty or partial result
        // is still cached for this language and is not retried until the language changes.
        dbLang = lang;
        topics = new LinkedHashMap<>();
        MATCH.clear();
        ITEMS.clear();
        try {
            var res = Minecraft.getInstance().getResourceManager()
                    .getResource(JJK.id("kogane/help.json"));
            // A missing resource leaves an empty topic map and logs nothing.
            if (res.isPresent()) {
                try (var r = res.get().openAsReader()) {
                    JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
                    for (var e : root.getAsJsonObject("topics").entrySet()) {
                        JsonObject o = e.getValue().getAsJsonObject();
                        List<String[]> faq = new ArrayList<>();
                        // Keys are built from the topic's JSON key, e.g. topic "domain" gives
                        // "jjk.kogane.domain.title" and "jjk.kogane.domain.text".
                        String k = "jjk.kogane." + e.getKey();
                        // Each faq entry must be an array of at least two strings. faq.size() is
                        // read before the add, so the first pair uses ".faq.0.q" and ".faq.0.a",
                        // the second ".faq.1.*", and so on.
                        if (o.has("faq")) for (JsonElement q : o.getAsJsonArray("faq")) {
                            faq.add(new String[] {
                                    tr(k + ".faq." + faq.size() + ".q", q.getAsJsonArray().get(0).getAsString()),
                                    tr(k + ".faq." + faq.size() + ".a", q.getAsJsonArray().get(1).getAsString()) });
                        }
                        // A topic without "title" or "text" throws here. The outer catch then
                        // stops loading, and topics already added stay.
                        topics.put(e.getKey(), new Topic(tr(k + ".title", o.get("title").getAsString()),
                                tr(k + ".text", o.get("text").getAsString()), faq));
                        if (o.has("match")) for (JsonElement m : o.getAsJsonArray("match")) {
                            // Patterns keep file order, and matching() returns the first hit, so
                            // earlier topics take precedence.
                            MATCH.add(new Object[] { Pattern.compile(m.getAsString()), e.getKey() });
                        }
                    }
                    // items are matched by id, which appears as-is in every language:
                    // the pack can name one (jjk.kogane.item.<ns>.<path>), else the file's english
                    for (var e : root.getAsJsonObject("items").entrySet()) {
                        // "*jjk" is replaced before "*", otherwise "*jjk" would turn into
                        // "anyjjk"; e.g. "*jjk" becomes jjk.kogane.item.any_jjk and
                        // "jjk:lore_book" becomes jjk.kogane.item.jjk.lore_book.
                        ITEMS.put(e.getKey(), tr("jjk.kogane.item."
                                        + e.getKey().replace("*jjk", "any_jjk").replace("*", "any").replace(':', '.'),
                                e.getValue().getAsString()));
                    }
                }
            }
        } catch (Exception e) {
            // Bad JSON, a missing field or a bad regex all end up here; whatever was loaded before
            // the failure stays usable.
            JJK.LOGGER.warn("Kogane help unreadable: {}", e.toString());
        }
        return topics;
    }

    /**
     * Null for an unknown key or when the file could not be read.
     */
    @Nullable
    public static Topic topic(String key) {
        return db().get(key);
    }

    /** The first topic whose English pattern matches {@code title}. */
    @Nullable
    public static Topic matching(String title) {
        // Makes sure MATCH is filled for the current language before it is scanned.
        db();
        // The patterns in the file are English, so a localized title is first mapped back to
        // English.
        String en = english(title);
        // Uses find(), so a pattern may match anywhere in the title.
        for (Object[] m : MATCH) if (((Pattern) m[0]).matcher(en).find()) return db().get((String) m[1]);
        return null;
    }

    // ─── back to English, whatever language is selected ───

    private static final Map<String, String> BACK = new HashMap<>();
    /** Translation patterns with %s arguments, matched to rebuild the English text. */
    private static final List<Object[]> BACK_ARGS = new ArrayList<>();
    /**
     * Memo of shown text to English result, misses included; it is cleared together with BACK and
     * BACK_ARGS when the language changes.
     */
    private static final Map<String, String> BACK_CACHE = new HashMap<>();
    /**
     * The language BACK and BACK_ARGS were built for.
     */
    @Nullable
    private static String backLang;

    /** The shown text in English, where a jjk translation maps back to it. */
    static String english(String shown) {
        String lang = Minecraft.getInstance().getLanguageManager().getSelected();
        // In English there is nothing to map, and the tables are never built.
        if (lang.equals("en_us")) return shown;
        if (!lang.equals(backLang)) {
            backLang = lang;
            BACK.clear();
            BACK_ARGS.clear();
            BACK_CACHE.clear();
            Map<String, String> en = new HashMap<>();
            try {
                // Reads every copy of the English lang file in the resource stack; for a key
                // present in several copies, the one read last wins in the map.
                for (Resource res : Minecraft.getInstance().getResourceManager()
                        .getResourceStack(JJK.id("lang/en_us.json"))) {
                    try (var r = res.openAsReader()) {
                        for (var e : JsonParser.parseReader(r).getAsJsonObject().entrySet())
                            en.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            } catch (Exception e) {
                JJK.LOGGER.warn("Kogane: English lang unreadable: {}", e.toString());
            }
            Language language = Language.getInstance();
            for (var e : en.entrySet()) {
                // Only this mod's keys are mapped back.
                if (!e.getKey().startsWith("jjk.")) continue;
                // When the selected language lacks the key, its English text stands in, so it maps
                // to itself.
                String loc = language.getOrDefault(e.getKey(), e.getValue());
                if (!loc.contains("%")) {
                    // If two keys share one localized text, the first one met in HashMap iteration
                    // order keeps the entry.
                    BACK.putIfAbsent(loc, e.getValue());
                } else if (loc.matches("(?s).*%(\\d+\\$)?s.*")) {
                    StringBuilder re = new StringBuilder();
                    List<Integer> order = new ArrayList<>();
                    Matcher m = Pattern.compile("%(?:(\\d+)\\$)?s").matcher(loc);
                    int at = 0, n = 0;
                    while (m.find()) {
                        // Literal pieces are quoted with %% collapsed to the single % that is
                        // displayed, and each placeholder becomes a lazy group. E.g. "%2$s von
                        // %1$s" gives groups around " von " with order [2, 1], and "%s und %s"
                        // gives order [1, 2].
                        re.append(Pattern.quote(loc.substring(at, m.start()).replace("%%", "%"))).append("(.+?)");
                        order.add(m.group(1) != null ? Integer.parseInt(m.group(1)) : ++n);
                        at = m.end();
                    }
                    re.append(Pattern.quote(loc.substring(at).replace("%%", "%")));
                    // Each entry holds the pattern, the English template and the argument number
                    // for each group.
                    BACK_ARGS.add(new Object[] { Pattern.compile(re.toString()), e.getValue(), order });
                }
            }
        }
        return BACK_CACHE.computeIfAbsent(shown, s -> {
            // An exact plain-string match is tried before any pattern.
            String hit = BACK.get(s);
            if (hit != null) return hit;
            for (Object[] t : BACK_ARGS) {
                Matcher m = ((Pattern) t[0]).matcher(s);
                // matches() needs the whole shown text to fit the pattern; the first fitting
                // pattern wins.
                if (!m.matches()) continue;
                @SuppressWarnings("unchecked")
                List<Integer> order = (List<Integer>) t[2];
                // Sized to the highest argument number, with unused slots filled with "" so
                // formatting never sees null.
                Object[] args = new Object[order.stream().mapToInt(i -> i).max().orElse(0)];
                Arrays.fill(args, "");
                // Group i+1 fills argument order[i]. E.g. "Schwert von Gojo" against "%2$s von
                // %1$s" puts "Gojo" in argument 1 and "Schwert" in argument 2.
                for (int i = 0; i < order.size(); i++) args[order.get(i) - 1] = m.group(i + 1);
                // The English template is formatted with the captured pieces, so the frame comes
                // out English while the captured words stay as shown.
                return Component.translatableWithFallback("", (String) t[1], args).getString();
            }
            // Text with no match is returned unchanged, and that result is cached as well.
            return s;
        });
    }

    /** A topic with the given text; {@code faqFrom} reuses another topic's questions. */
    public static Topic made(String title, String text, @Nullable String faqFrom) {
        // An unknown or null faqFrom gives an empty question list.
        Topic base = faqFrom == null ? null : topic(faqFrom);
        return new Topic(title, text, base == null ? List.of() : base.faq());
    }

    /** An item's answer: its own entry if the file has one, else its tooltip, else the
     *  category default. Items are matched by their registry ID. */
    public static Topic item(ItemStack stack) {
        // Fills ITEMS for the current language before the lookups below.
        db();
        var mc = Minecraft.getInstance();
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        String text = ITEMS.get(id);
        // Any LoreBookItem without its own entry shares the jjk:lore_book answer.
        if (text == null && stack.getItem() instanceof LoreBookItem) text = ITEMS.get("jjk:lore_book");
        if (text == null) {
            // no written answer: read what the game itself prints under the name
            var lines = stack.getTooltipLines(Item.TooltipContext.of(mc.level), mc.player,
                    TooltipFlag.NORMAL);
            StringBuilder sb = new StringBuilder();
            // Starts at 1 because the first tooltip line is the item name, which already serves as
            // the title.
            for (int i = 1; i < lines.size(); i++) {
                String s = lines.get(i).getString().strip();
                // Drops blank lines, lines starting with "When ", lines starting with a jjk: or
                // minecraft: prefix, and the attribute-modifier headers.
                if (s.isEmpty() || s.startsWith("When ") || s.startsWith("jjk:") || s.startsWith("minecraft:")
                        || modifierHeader(s)) continue;
                // The remaining lines are joined with single spaces into one paragraph.
                sb.append(sb.isEmpty() ? "" : " ").append(s);
            }
            // With no usable tooltip text, jjk items fall back to "*jjk" and all others to "*"; if
            // that entry is missing too, the text is empty.
            text = !sb.isEmpty() ? sb.toString()
                    : id.startsWith("jjk:") ? ITEMS.getOrDefault("*jjk", "") : ITEMS.getOrDefault("*", "");
        }
        return new Topic(stack.getHoverName().getString(), text, List.of());
    }

    /** Whether {@code s} is one of the localized attribute-modifier headers, in any language. */
    private static boolean modifierHeader(String s) {
        // Compares the already stripped line with the client translation of each
        // item.modifiers.<slot> key, so the check holds in whatever language is selected.
        for (String slot : new String[] {"mainhand", "offhand", "hand", "head", "chest", "legs", "feet",
                "body", "any", "armor", "saddle" }) {
            if (s.equals(I18n.get("item.modifiers." + slot))) return true;
        }
        return false;
    }

    // ────────────────────────── singleton panel ──────────────────────────

    /** The one permanent panel. New answers open it; detail expands inline. */
    public static final Panel PANEL = new Panel();

    /** The one hover popup (near the cursor). */
    public static final Popup POPUP = new Popup();

    // ─── the calling ───
    // Until Kogane has been clicked once she calls for attention; a marker file in the
    // config folder remembers that she was clicked.
    private static final Path SEEN = FMLPaths.CONFIGDIR.get()
            .resolve(".jjk_kogane_seen");
    /**
     * Null until calling() first checks the marker file; after that, the in-memory value is used.
     */
    @Nullable
    private static Boolean seen;

    /** Whether Kogane still calls for attention (she was never clicked). */
    public static boolean calling() {
        // The file is checked only once; later calls use the cached answer.
        if (seen == null) seen = Files.exists(SEEN);
        return !seen;
    }

    public static void markSeen() {
        // Skips the write when the marker is already known to be set.
        if (Boolean.TRUE.equals(seen)) return;
        seen = true;
        try {
            // A failed write is ignored; seen stays true in memory, so the calling stops for this
            // session but returns on the next start.
            Files.writeString(SEEN,
                    "Kogane (jjk) was clicked once in the Sorcerer menu; delete this file to have it call for attention again.\n");
        } catch (IOException ignored) {}
    }

    /** Makes Kogane call for attention again. */
    public static void forgetSeen() {
        // Set to false rather than null, so the file is not checked again this session.
        seen = false;
        try {
            Files.deleteIfExists(SEEN);
        } catch (IOException ignored) {}
    }

    /** Kogane calling: a gold halo breathing behind her and a bob on her float. */
    static void calling(GuiGraphicsExtractor g, int x, int y, int size) {
        double t = Ui.now();
        // pulse swings between 0 and 1, and bob between 0 and -3 pixels; because of abs, the bob
        // only ever lifts her upward.
        float pulse = (float) (0.5 + 0.5 * Math.sin(t * 3.8));
        float bob = (float) Math.abs(Math.sin(t * 1.9)) * -3;
        // The glow's size runs from 1.1 to 1.45 times size (26.4 to 34.8 for size 24), and its
        // alpha from 0.45 to 0.95 with the pulse.
        Gfx.glow(g, x + size / 2f, y + size / 2f + bob, size * (1.1f + 0.35f * pulse),
                Ui.argb(0xFFC93A, 0.45f + 0.5f * pulse));
        // Without the texture only the halo is drawn.
        if (Paper.exists("kogane"))
            Paper.blit(g, "kogane", x, Math.round(y + bob), size, size,
                    Ui.argb(0xFFFFFF, 0.75f + 0.25f * pulse));
    }

    /** Replaces the crosshair in first person. */
    public static void onCrosshair(RenderGuiLayerEvent.Pre e) {
        if (!on || !e.getName().equals(VanillaGuiLayers.CROSSHAIR)) return;
        var mc = Minecraft.getInstance();
        // Outside first person the event is left alone, so the normal crosshair still draws.
        if (mc.player == null || !mc.options.getCameraType().isFirstPerson()) return;
        e.setCanceled(true);
        GuiGraphicsExtractor g = e.getGuiGraphics();
        var f = mc.font;
        int x = g.guiWidth() / 2 - f.width("?") / 2 + 1;
        int y = g.guiHeight() / 2 - 4;
        g.text(f, "?", x, y, 0xFFFFFFFF, true);
    }

    /** A small gold "?" at the cursor. */
    static void cursor(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        var f = Minecraft.getInstance().font;
        // Offset by 7 pixels so the mark sits beside the pointer, not under it.
        g.text(f, "?", mouseX + 7, mouseY + 7, 0xFFFFE27A, true);
    }

    /** Kogane's portrait. She "answers" with two frames and a breath of bob. */
    static void portrait(GuiGraphicsExtractor g, int x, int y, int size, boolean talking) {
        double t = Ui.now();
        // sin * 1.2 rounds to -1, 0 or 1, a one-pixel bob.
        int bob = (int) Math.round(Math.sin(t * 3.2) * 1.2);
        // While talking, the frame flips every ninth of a second between the talk frame and the
        // rest frame.
        String frame = talking && ((int) (t * 9) % 2 == 0) ? "kogane_talk" : "kogane";
        if (Paper.exists(frame)) Paper.blit(g, frame, x, y + bob, size, size);
    }

    // ────────────────────────── the permanent panel ──────────────────────────

    public static final class Panel {
        @Nullable
        private Topic topic;
        /** Which FAQ question is expanded; -1 shows the intro text. */
        private int picked = -1;
        /**
         * When the current answer opened; it drives both the typewriter and the slide-in.
         */
        private double shownAt;
        /**
         * scrollMax is recomputed by every draw and bounds scroll().
         */
        private float scroll, scrollMax;
        /**
         * Parallel to qIndex: the rectangle of each drawn question and the FAQ index it opens.
         * Both are rebuilt each draw, and click() reads the last draw.
         */
        private final List<float[]> qRects = new ArrayList<>();   // x, y, w, h
        private final List<Integer> qIndex = new ArrayList<>();
        /**
         * The bounds from the last draw; inside() and click() test against them.
         */
        private float[] rect = new float[4];
        private float[] closeRect = new float[4];

        public boolean isOpen() {
            return topic != null;
        }

        @Nullable
        public Topic topic() {
            return topic;
        }

        public int picked() {
            return picked;
        }

        /**
         * The page sound plays only when the panel was closed; switching questions in an open
         * panel relies on the caller's own sound. The typewriter and scroll start over every time.
         */
        public void open(Topic t, int pick) {
            boolean fresh = topic == null;
            topic = t;
            picked = pick;
            shownAt = Ui.now();
            scroll = 0;
            if (fresh) Paper.sound(SoundEvents.BOOK_PAGE_TURN, 1.3f, 0.7f);
        }

        public void close() {
            topic = null;
            picked = -1;
            // Clearing the rows keeps a click from reaching questions of the closed topic.
            qRects.clear();
        }

        private String body() {
            if (topic == null) return "";
            // An out-of-range pick falls back to the intro text instead of failing.
            return picked >= 0 && picked < topic.faq().size() ? topic.faq().get(picked)[1] : topic.text();
        }

        private int revealed() {
            // Reveals 110 characters per second, e.g. 55 characters half a second after opening.
            return (int) ((Ui.now() - shownAt) * 110);
        }

        public boolean talking() {
            return topic != null && revealed() < body().length();
        }

        /**
         * Must run each frame before click() or scroll() so they see current rectangles.
         */
        public void draw(GuiGraphicsExtractor g, int x, int y, int w, int h, int mx, int my) {
            qRects.clear();
            qIndex.clear();
            if (topic == null) return;
            // The panel shrinks to its content; content taller than the given height scrolls
            // instead.
            h = Math.min(h, needed(w));
            // Stored before the slide offset, so the hit area is the final position while the card
            // eases into place.
            rect = new float[] { x, y, w, h };
            float open = Ui.easeOutCubic(Ui.clamp01((float) (Ui.now() - shownAt) / 0.18f));
            // The card slides down by up to 6 pixels over the first 0.18 seconds with an ease-out
            // curve.
            if (picked < 0 || open < 1) y += Math.round((1 - open) * 6);

            g.fill(x + 2, y + 2, x + w + 2, y + h + 2, 0x50000000);
            Paper.blit(g, "card", x, y, w, h);
            portrait(g, x + 5, y + 5, 24, talking());
            int tx = x + 34;
            int tw = w - 34 - 16;
            String title = Paper.ellipsize(topic.title(), tw);
            Paper.text(g, title, tx, y + 8, 0xFF241B15);
            Paper.text(g, I18n.get("jjk.kogane.name"), tx, y + 19, 0xFF8C7556);
            // close x top-right
            closeRect = new float[] { x + w - 13, y + 4, 9, 9 };
            // Uses the same 9 by 9 box that closeRect records.
            boolean ch = mx >= x + w - 13 && mx < x + w - 4 && my >= y + 4 && my < y + 13;
            Paper.glyph(g, "close", x + w - 12, y + 5, ch ? 0xFFA3241B : 0xFF5E4A38);

            Paper.blit(g, "line", x + 6, y + 31, w - 12, 1, 0x70FFFFFF);
            int top = y + 35;
            int bottom = y + h - 5;
            // Body, questions and scrolled content are clipped between the rule under the header
            // and the bottom margin.
            g.enableScissor(x + 2, top, x + w - 2, bottom);
            int cy = top - Math.round(scroll);
            int iw = w - 16;
            if (picked >= 0) {
                for (var l : Paper.wrap(topic.faq().get(picked)[0], iw)) {
                    Paper.text(g, l, x + 8, cy, 0xFFA3241B);      // the chosen question, as a heading
                    cy += 10;
                }
                cy += 2;
            }
            // budget loses each line's length plus one for the break. E.g. with 30 revealed and
            // lines of 25 and 20, the first shows whole, 4 remain, and the second shows 4
            // characters.
            int budget = revealed();
            for (FormattedText l : Paper.font().getSplitter().splitLines(body(), iw, Style.EMPTY)) {
                String s = l.getString();
                if (budget <= 0) break;
                Paper.text(g, s.length() > budget ? s.substring(0, budget) : s, x + 8, cy, 0xFF5E4A38);
                budget -= s.length() + 1;
                cy += 10;
            }
            // Questions appear only once the typewriter has finished, so there are no rows to
            // click until then.
            if (!talking()) {
                List<String[]> faq = topic.faq();
                // The list shows only if there is a question other than the one already expanded.
                if (faq.size() > (picked >= 0 ? 1 : 0)) {
                    cy += 6;
                    Paper.text(g, I18n.get(picked >= 0 ? "jjk.kogane.more_questions" : "jjk.kogane.questions"), x + 8, cy, 0xFF241B15);
                    Paper.blit(g, "line", x + 8, cy + 10, Math.min(iw, 90), 1, 0x70FFFFFF);
                    cy += 14;
                    for (int i = 0; i < faq.size(); i++) {
                        if (i == picked) continue;
                        List<FormattedCharSequence> ql = Paper.wrap(faq.get(i)[0], iw - 12);
                        int qh = ql.size() * 10;
                        // Hover also requires the cursor inside the clipped area, so hidden rows
                        // don't highlight.
                        boolean hov = mx >= x + 6 && mx < x + w - 6 && my >= cy - 1 && my < cy + qh && my >= top && my < bottom;
                        if (hov) Paper.blit(g, "brush", x + 5, cy - 3, w - 10, qh + 4, 0x30FFFFFF);
                        Paper.glyph(g, "chevron", x + 7, cy, hov ? 0xFFA3241B : 0xFF8C7556);
                        for (var q : ql) {
                            Paper.text(g, q, x + 18, cy, hov ? 0xFFA3241B : 0xFF241B15);
                            cy += 10;
                        }
                        // Recorded after the lines are drawn, so it spans back up over the qh
                        // pixels just used, plus one pixel above.
                        qRects.add(new float[] { x + 6, cy - qh - 1, w - 12, qh + 1 });
                        qIndex.add(i);
                        cy += 3;
                    }
                }
            }
            g.disableScissor();
            // The unscrolled content height, measured from top.
            int content = cy + Math.round(scroll) - top;
            scrollMax = Math.max(0, content - (bottom - top));
            // knock out question rows that are scrolled out of sight
            for (float[] r : qRects)
                if (r[1] + r[3] <= top || r[1] >= bottom) r[3] = 0;
        }

        /**
         * Mirrors draw()'s vertical layout line for line: the 20 for the question header equals
         * draw's 6 + 14, and each question's lines * 10 + 3 equals draw's. Any change to draw's
         * spacing has to be made here too. It reads topic without a null check, so it is only
         * called once topic is set.
         */
        private int needed(int w) {
            int iw = w - 16;
            int n = 43;
            if (picked >= 0) n += Paper.lines(topic.faq().get(picked)[0], iw) * 10 + 2;
            n += Paper.font().getSplitter().splitLines(body(), iw, Style.EMPTY).size() * 10;
            List<String[]> faq = topic.faq();
            if (faq.size() > (picked >= 0 ? 1 : 0)) {
                n += 20;
                for (int i = 0; i < faq.size(); i++) if (i != picked) n += Paper.lines(faq.get(i)[0], iw - 12) * 10 + 3;
            }
            return n;
        }

        public boolean inside(double mx, double my) {
            return topic != null && mx >= rect[0] && my >= rect[1] && mx < rect[0] + rect[2] && my < rect[1] + rect[3];
        }

        /** @return whether the click was consumed. */
        public boolean click(double mx, double my) {
            // The close box is tested first, and before inside(), so it works even at the card's
            // edge.
            if (topic == null) return false;
            if (mx >= closeRect[0] && my >= closeRect[1] && mx < closeRect[0] + closeRect[2]
                    && my < closeRect[1] + closeRect[3]) {
                close();
                SorcererScreen.click();
                return true;
            }
            if (!inside(mx, my)) return false;
            // Moving shownAt far into the past reveals the whole text at once and also finishes
            // the slide-in.
            if (talking()) { shownAt = -1000; return true; }   // click skips the typewriter
            for (int i = 0; i < qRects.size(); i++) {
                float[] r = qRects.get(i);
                if (mx >= r[0] && my >= r[1] && mx < r[0] + r[2] && my < r[1] + r[3]) {
                    open(topic, qIndex.get(i));
                    Paper.sound(SoundEvents.BOOK_PAGE_TURN, 1.5f, 0.5f);
                    return true;
                }
            }
            return true;     // clicks inside the panel are always consumed
        }

        public boolean scroll(double mx, double my, double dy) {
            if (!inside(mx, my)) return false;
            // One wheel step (dy = 1) moves 20 pixels; the result is kept between 0 and the
            // scrollMax of the last draw.
            scroll = Math.max(0, Math.min(scrollMax, scroll - (float) dy * 20));
            return true;
        }
    }

    // ────────────────────────── the hover popup ──────────────────────────

    public static final class Popup {
        @Nullable
        private Topic topic;
        /**
         * The key of the element last under the cursor; "" when there is none.
         */
        private String hoverKey = "";
        /**
         * When hoverKey last changed, the start of the dwell.
         */
        private double hoverSince;
        /**
         * Cursor position where the popup opened; the card is placed relative to it.
         */
        private int ax, ay;
        /** When the cursor left the popup's area (for a short grace period). */
        private double leftAt = -1;
        private float[] rect = new float[4];
        /**
         * The fifth slot is the FAQ index passed to PANEL.open, with -1 for the "more" row.
         */
        private final List<float[]> rows = new ArrayList<>();   // x, y, w, h, question index (-1 = intro in panel)

        /**
         * Resetting hoverKey means the same element has to be dwelt on again before the popup
         * returns.
         */
        public void clear() {
            topic = null;
            hoverKey = "";
            rows.clear();
        }

        public boolean showing() {
            return topic != null;
        }

        /** Track the hovered element: dwell briefly, then pop up. */
        public void update(@Nullable String key, @Nullable Topic t, int mx, int my) {
            // The card's hit area is widened by 4 pixels on every side, so the cursor can cross
            // the gap from the anchor.
            boolean onCard = topic != null && mx >= rect[0] - 4 && my >= rect[1] - 4
                    && mx < rect[0] + rect[2] + 4 && my < rect[1] + rect[3] + 4;
            boolean nearAnchor = topic != null && Math.abs(mx - ax) <= 8 && Math.abs(my - ay) <= 8;
            if (onCard || nearAnchor) {
                leftAt = -1;
                return;
            }
            if (topic != null) {
                if (leftAt < 0) leftAt = Ui.now();
                // After leaving, the popup stays for 0.25 seconds, then closes, and dwell tracking
                // continues in the same call.
                if (Ui.now() - leftAt < 0.25) return;      // grace before the popup closes
                topic = null;
            }
            String k = key == null ? "" : key;
            // A new element restarts the dwell timer.
            if (!k.equals(hoverKey)) {
                hoverKey = k;
                hoverSince = Ui.now();
            }
            // The popup appears after 0.35 seconds over the same non-empty key, and only if the
            // caller supplied a topic.
            if (t != null && !k.isEmpty() && Ui.now() - hoverSince > 0.35) {
                topic = t;
                ax = mx;
                ay = my;
                leftAt = -1;
            }
        }

        public void draw(GuiGraphicsExtractor g, int screenW, int screenH, int mx, int my) {
            rows.clear();
            if (topic == null) return;
            // At most three questions are offered; the rest are reached through the panel.
            int n = Math.min(3, topic.faq().size());
            int w = 0;
            for (int i = 0; i < n; i++) w = Math.max(w, Math.min(190, Paper.width(topic.faq().get(i)[0]) + 22));
            w = Math.max(w, Math.min(190, Paper.width(topic.title()) + 34));
            // Width is the largest of each question + 22 and the title + 34, each capped at 190,
            // with 110 as the floor. E.g. a title 60 wide (94) and a question 100 wide (122) give
            // 122.
            w = Math.max(w, 110);
            // word-wrapped, so a question never flies off the card
            List<List<FormattedCharSequence>> qs = new ArrayList<>();
            // 22 for the header, lines * 10 + 2 per question, and 12 for the "more" row.
            int h = 22;
            for (int i = 0; i < n; i++) {
                qs.add(Paper.wrap(topic.faq().get(i)[0], w - 22));
                h += qs.get(i).size() * 10 + 2;
            }
            h += 12;
            int x = ax + 8, y = ay + 8;
            // Flips to the left of the anchor when it would overflow the right edge, and moves up
            // when it would overflow the bottom.
            if (x + w > screenW - 4) x = ax - 8 - w;
            if (y + h > screenH - 4) y = screenH - 4 - h;
            // The final clamp keeps the card on screen even when it is wider or taller than the
            // room left.
            x = Math.max(2, x);
            y = Math.max(2, y);
            rect = new float[] { x, y, w, h };
            g.fill(x + 2, y + 2, x + w + 2, y + h + 2, 0x50000000);
            Paper.blit(g, "card", x, y, w, h);
            portrait(g, x + 4, y + 3, 14, false);
            Paper.text(g, Paper.ellipsize(topic.title(), w - 26), x + 21, y + 6, 0xFF241B15);
            int cy = y + 21;
            for (int i = 0; i < n; i++) {
                int qh = qs.get(i).size() * 10;
                boolean hov = mx >= x + 2 && mx < x + w - 2 && my >= cy - 1 && my < cy + qh;
                Paper.glyph(g, "chevron", x + 5, cy, hov ? 0xFFA3241B : 0xFF8C7556);
                for (var l : qs.get(i)) {
                    Paper.text(g, l, x + 16, cy, hov ? 0xFFA3241B : 0xFF241B15);
                    cy += 10;
                }
                rows.add(new float[] { x + 2, cy - qh - 1, w - 4, qh + 1, i });
                cy += 2;
            }
            boolean hov = mx >= x + 2 && mx < x + w - 2 && my >= cy - 1 && my < cy + 10;
            Paper.text(g, I18n.get("jjk.kogane.more"), x + 16, cy, hov ? 0xFFA3241B : 0xFF5E4A38);
            // Index -1 opens the panel on the topic's intro text.
            rows.add(new float[] { x + 2, cy - 1, w - 4, 11, -1 });
        }

        /** @return whether the click was consumed. */
        public boolean click(double mx, double my) {
            if (topic == null) return false;
            for (float[] r : rows) {
                if (mx >= r[0] && my >= r[1] && mx < r[0] + r[2] && my < r[1] + r[3]) {
                    // Opens the panel at the row's question, then clears the popup so it needs a
                    // fresh dwell.
                    PANEL.open(topic, (int) r[4]);
                    SorcererScreen.click();
                    clear();
                    return true;
                }
            }
            // A click on the card but not on a row is still consumed; clicks elsewhere pass
            // through.
            return mx >= rect[0] && my >= rect[1] && mx < rect[0] + rect[2] && my < rect[1] + rect[3];
        }
    }
}
