package com.melberel.jjk.client.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melberel.jjk.JJK;
import com.melberel.jjk.client.gui.menu.Paper;
import com.melberel.jjk.lore.LoreBooks;
import com.melberel.jjk.util.Tr;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.UnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.PageButton;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

/**
 * A lore book drawn on the vanilla book texture, as a single page or as a two-page
 * spread when the window is wide enough.
 *
 * The text comes from {@code lore/<id>.json}: a title, a list of facts and a body of
 * lightly marked-up lines. Every line is wrapped and split into pages here, so the page
 * count is known before drawing.
 */
public class LoreBookScreen extends Screen {

    /** The vanilla book sprite, 256x256. */
    private static final Identifier BOOK = Identifier.withDefaultNamespace("textures/gui/book.png");

    /** Source offset and size of ONE page on {@link #BOOK}. */
    private static final int PU = 20;
    private static final int PV = 1;
    private static final int PW = 146;
    private static final int PH = 180;

    /** The text block inside one page. */
    private static final int TEXT_W = 110;
    private static final int LINE_H = 10;
    private static final int LINES = 13; // lines per page
    private static final int TOP = 17;

    /* ---- Ink colours. ---- */
    private static final int INK = 0xFF2E2216;
    private static final int INK_SOFT = 0xFF5C4630;
    private static final int INK_FAINT = 0xFF8E7656;
    private static final int RED_INK = 0xFF7E2418;
    /** Tint applied to the page texture. */
    private static final int PAPER_TINT = 0xFFF0E2C4;

    private final LoreBooks.Book book;
    private final ItemStack stack;
    /** Resolved at layout, translated when a translation exists. */
    private String title = "";
    /** The body broken to fit, one entry per page. */
    private final List<List<Line>> pages = new ArrayList<>();

    private int page;
    private boolean spread;
    private int left;
    private int top;

    @Nullable private PageButton back;
    @Nullable private PageButton forward;

    public LoreBookScreen(LoreBooks.Book book, ItemStack stack) {
        super(book.titleComponent());
        this.book = book;
        this.stack = stack.copy();
    }

    /** Opens the book with the given id, if {@link LoreBooks#holding} resolves it. */
    public static void open(String id) {
        LoreBooks.Book b = LoreBooks.holding(id);
        if (b != null) Minecraft.getInstance().gui.setScreen(new LoreBookScreen(b, LoreBooks.book(b.id())));
    }

    /** Total pages. */
    public int pageCount() { return pages.size(); }

    public int page() { return page; }

    @Override
    protected void init() {
        // Two pages side by side only when the window has room for both.
        this.spread = this.width >= 2 * PW + 16;
        int bw = this.spread ? 2 * PW : PW;
        this.left = (this.width - bw) / 2;
        // Centres the page plus the 26 px under it for the Done button, keeping at least 2 px from
        // the top.
        this.top = Math.max(2, (this.height - PH - 26) / 2);
        layout();
        // In a spread the left page must have an even index, so a page kept from before a resize
        // snaps back to the start of its pair.
        if (this.spread) this.page -= this.page % 2;
        // Clamps into range; pages is never empty after layout because the title page is always
        // added.
        this.page = Math.max(0, Math.min(this.page, this.pages.size() - 1));
        int px = this.spread ? this.left + PW : this.left;
        this.back = addRenderableWidget(new PageButton(this.left + PW / 8, this.top + PH - 22, false, b -> turn(-1), true));
        this.forward = addRenderableWidget(new PageButton(px + PW - 41, this.top + PH - 22, true, b -> turn(1), true));
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .pos((this.width - 200) / 2, this.top + PH + 4).width(200).build());
        updateButtons();
    }

    private int step() { return this.spread ? 2 : 1; }

    private void turn(int dir) {
        // A spread turns two pages at a time, so page stays even there.
        int np = this.page + dir * step();
        if (np < 0 || np >= this.pages.size()) return;
        this.page = np;
        updateButtons();
    }

    private void updateButtons() {
        if (this.back != null) this.back.visible = this.page > 0;
        // Forward shows only while a page exists past the ones shown now.
        if (this.forward != null) this.forward.visible = this.page + step() < this.pages.size();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Esc, and every other key, goes to the screen first.
        if (super.keyPressed(event)) return true;
        // Left arrow and Page Up turn back, right arrow and Page Down turn forward.
        return switch (event.key()) {
            case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_PAGE_UP -> flip(-1);
            case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_PAGE_DOWN -> flip(1);
            default -> false;
        };
    }

    @Override
    public boolean mouseScrolled(double x, double y, double sx, double sy) {
        // A wheel notch turns the page.
        return sy == 0 || flip(sy < 0 ? 1 : -1);
    }

    /** Turns the page, with the book sound only when the page actually changed. */
    private boolean flip(int dir) {
        int before = this.page;
        turn(dir);
        if (this.page != before)
            Paper.sound(SoundEvents.BOOK_PAGE_TURN, 1, 1);
        // Always reports the key or wheel as handled, even at the first or last page.
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    // --- pagination -------------------------------------------------------------------

    /** Line kinds. */
    private static final int TEXT = 0, RULE = 1, TITLE = 2, CENTER = 3;

    /** A drawn line. {@code text} is null for a rule or a blank spacer. */
    private record Line(@Nullable FormattedCharSequence text, int color, int indent, int kind) {}

    private void layout() {
        this.pages.clear();
        JsonObject json = load(this.book.id());
        this.title = Tr.s("item.jjk.lore_book." + this.book.id(),
                json != null && json.has("title") ? json.get("title").getAsString() : this.book.title());
        Font f = this.font;
        List<Line> cur = new ArrayList<>();

        // The first page reserves room for the title block drawn by drawTitle.
        List<FormattedCharSequence> tl = f.split(FormattedText.of(this.title), TEXT_W - 4);
        // Title block rows: four for the 36 px emblem, the wrapped title, one for the kind line;
        // drawTitle paints over these blank rows.
        int titleLines = 4 + tl.size() + 1; // emblem, title lines, kind
        cur.add(new Line(null, 0, 0, TITLE));
        // These placeholders carry no text, so add would drop a leading one; they are added
        // straight to cur instead.
        for (int i = 1; i < titleLines; i++) cur.add(new Line(null, 0, 0, TITLE));
        cur.add(new Line(null, 0, 0, RULE));

        // Facts: a red upper-case label, then its value indented below it.
        if (json != null && json.has("facts")) {
            for (JsonElement e : json.getAsJsonArray("facts")) {
                JsonArray a = e.getAsJsonArray();
                String label = tr(a.get(0).getAsString());
                String value = tr(a.get(1).getAsString());
                // A label needs at least one row of value under it; on the page's last row a blank
                // is added to push the label onto the next page.
                if (cur.size() >= LINES - 1) cur = add(cur, new Line(null, 0, 0, TEXT));
                cur = add(cur, new Line(Component.literal(label.toUpperCase(Locale.ROOT)).getVisualOrderText(), RED_INK, 0, TEXT));
                for (FormattedCharSequence s : f.split(FormattedText.of(value), TEXT_W - 6))
                    cur = add(cur, new Line(s, INK, 6, TEXT));
            }
        }
        // The title and facts always make page 0 alone, even with no facts or no json.
        this.pages.add(cur);
        cur = new ArrayList<>();

        if (json != null && json.has("body")) {
            for (JsonElement e : json.getAsJsonArray("body")) {
                // One line of markup; the text after the marker is translated:
                //   ---        a rule
                //   # text     a section opener, centred in red on a new page
                //   ## text    a heading, red
                //   > text     a quotation, centred and italic
                //   ~ text     an aside, centred, italic and fainter
                String s = e.getAsString();
                // Only the text after the marker is translated, so the marker survives for the
                // checks below.
                for (String mark : new String[]{"## ", "# ", "> ", "~ "}) {
                    if (s.startsWith(mark)) { s = mark + tr(s.substring(mark.length())); break; }
                }
                // Any line starting with "#" is left untranslated here; one with no space after it
                // falls to the plain branch and is never translated.
                if (!s.equals("---") && !s.startsWith("#") && !s.startsWith("> ") && !s.startsWith("~ "))
                    s = tr(s);
                if (s.equals("---")) {
                    // A rule at the top of a page is skipped.
                    if (!cur.isEmpty()) cur = add(cur, new Line(null, 0, 0, RULE));
                } else if (s.startsWith("# ")) {
                    // A section always starts on a fresh page.
                    if (!cur.isEmpty()) {
                        this.pages.add(cur);
                        cur = new ArrayList<>();
                    }
                    for (FormattedCharSequence l : f.split(FormattedText.of(s.substring(2)), TEXT_W))
                        cur = add(cur, new Line(l, RED_INK, 0, CENTER));
                    cur = add(cur, new Line(null, 0, 0, RULE));
                } else if (s.startsWith("## ")) {
                    // A heading with fewer than three rows left moves to a new page so it is not
                    // left without body under it.
                    if (cur.size() >= LINES - 2) {
                        this.pages.add(cur);
                        cur = new ArrayList<>();
                    }
                    if (!cur.isEmpty()) cur = add(cur, new Line(null, 0, 0, TEXT));
                    for (FormattedCharSequence l : f.split(FormattedText.of(s.substring(3), Style.EMPTY.withUnderlined(false)), TEXT_W))
                        cur = add(cur, new Line(l, RED_INK, 0, TEXT));
                } else if (s.startsWith("> ") || s.startsWith("~ ")) {
                    int col = s.startsWith("> ") ? INK_SOFT : INK_FAINT;
                    if (!cur.isEmpty()) cur = add(cur, new Line(null, 0, 0, TEXT));
                    for (FormattedCharSequence l : f.split(
                            Component.literal(s.substring(2)).withStyle((UnaryOperator<Style>) st -> st.withItalic(true)),
                            TEXT_W - 12))
                        cur = add(cur, new Line(l, col, 8, CENTER));
                } else {
                    // A blank line between paragraphs, but not right after a heading.
                    if (!cur.isEmpty() && cur.getLast().kind() == TEXT && cur.getLast().text() != null
                            && cur.getLast().color() != RED_INK)
                        cur = add(cur, new Line(null, 0, 0, TEXT));
                    for (FormattedCharSequence l : f.split(FormattedText.of(s), TEXT_W))
                        cur = add(cur, new Line(l, INK, 0, TEXT));
                }
            }
        }
        // A trailing empty page is never added.
        if (!cur.isEmpty()) this.pages.add(cur);
    }

    private List<Line> add(List<Line> cur, Line l) {
        // A full page of 13 rows is closed before the next line is placed.
        if (cur.size() >= LINES) {
            this.pages.add(cur);
            cur = new ArrayList<>();
        }
        // A page never starts with a blank line.
        if (cur.isEmpty() && l.text() == null) return cur;
        cur.add(l);
        return cur;
    }

    /** Translates a line of lore, keyed by a hash of its English text, falling back to the English. */
    private static String tr(String english) {
        // The key comes from a hash of the English, so changing the English text breaks its
        // translation.
        return Tr.s(Tr.hashKey("jjk.lore.", english), english);
    }

    @Nullable
    private static JsonObject load(String id) {
        try {
            Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(JJK.id("lore/" + id + ".json"));
            if (res.isEmpty()) return null;
            try (Reader r = res.get().openAsReader()) {
                return JsonParser.parseReader(r).getAsJsonObject();
            }
        } catch (Exception e) {
            JJK.LOGGER.warn("Lore book {} unreadable: {}", id, e.toString());
            return null;
        }
    }

    // --- drawing ----------------------------------------------------------------------

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
        super.extractBackground(g, mx, my, partialTick);
        if (this.spread) {
            drawPage(g, this.left, true, this.page);
            // In a spread the right page may be one past the last; it is drawn blank, without text
            // or number.
            drawPage(g, this.left + PW, false, this.page + 1);
        } else {
            drawPage(g, this.left, false, this.page);
        }
    }

    /** One page: the tinted book texture, an aging overlay, then the page's lines and number. */
    private void drawPage(GuiGraphicsExtractor g, int x, boolean mirrored, int index) {
        // A left page is the right page flipped horizontally.
        if (mirrored)
            g.blit(RenderPipelines.GUI_TEXTURED, BOOK, x, this.top, 166, PV, PW, PH, -PW, PH, 256, 256, PAPER_TINT);
        else
            g.blit(RenderPipelines.GUI_TEXTURED, BOOK, x, this.top, PU, PV, PW, PH, PW, PH, 256, 256, PAPER_TINT);
        // One of four aging overlays, picked from the book id and page index.
        int variant = Math.floorMod(this.book.id().hashCode() * 31 + index * 7, 4);
        Identifier age = JJK.id("textures/gui/lore/age_" + variant + ".png");
        if (mirrored)
            g.blit(RenderPipelines.GUI_TEXTURED, age, x, this.top, PW, 0, PW, PH, -PW, PH, PW, PH);
        else
            g.blit(RenderPipelines.GUI_TEXTURED, age, x, this.top, 0, 0, PW, PH, PW, PH, PW, PH);
        if (index < 0 || index >= this.pages.size()) return;

        // The text sits further from the spine on a right page.
        int tx = mirrored ? x + 16 : x + 22;
        int ty = this.top + TOP;
        List<Line> lines = this.pages.get(index);
        if (index == 0) drawTitle(g, tx, ty);

        for (int i = 0; i < lines.size(); i++) {
            Line l = lines.get(i);
            int y = ty + i * LINE_H;
            if (l.kind() == RULE) {
                int w = 40;
                // The rule is a 40 px line centred in the text block with a small red tick in its
                // middle.
                g.fill(tx + (TEXT_W - w) / 2, y + 4, tx + (TEXT_W + w) / 2, y + 5, 0x60603A20);
                g.fill(tx + TEXT_W / 2 - 1, y + 3, tx + TEXT_W / 2 + 1, y + 6, 0x907E2418);
            } else if (l.text() != null) {
                int lx = l.kind() == CENTER ? tx + (TEXT_W - this.font.width(l.text())) / 2 : tx + l.indent();
                g.text(this.font, l.text(), lx, y, l.color(), false);
            }
        }

        String num = String.valueOf(index + 1);
        g.text(this.font, num, x + PW / 2 - this.font.width(num) / 2, this.top + PH - 16, INK_FAINT, false);
    }

    /** The emblem (or the book's item, enlarged), then the wrapped title, then the kind. */
    private void drawTitle(GuiGraphicsExtractor g, int tx, int ty) {
        int cx = tx + TEXT_W / 2;
        Identifier emblem = JJK.id("emblem/" + this.book.id());
        if (this.book.kind() == LoreBooks.Kind.TECHNIQUE && Gfx.exists(emblem))
            g.blitSprite(RenderPipelines.GUI_TEXTURED, emblem, cx - 18, ty - 2, 36, 36, 0xFFE8DCC4);
        else {
            // The item stack at double size.
            Matrix3x2fStack pose = g.pose();
            pose.pushMatrix();
            pose.translate(cx - 16, ty);
            pose.scale(2f);
            g.fakeItem(this.stack, 0, 0);
            pose.popMatrix();
        }

        // The title, wrapped and centred below the emblem.
        int y = ty + 36 + 14 - 8;
        // Must wrap at the same width as layout (TEXT_W - 4) or the reserved rows would not match.
        for (FormattedCharSequence s : this.font.split(FormattedText.of(this.title), TEXT_W - 4)) {
            g.text(this.font, s, cx - this.font.width(s) / 2, y, INK, false);
            y += LINE_H;
        }
        String kind = this.book.kind().labelComponent().getString();
        g.text(this.font, kind, cx - this.font.width(kind) / 2, y, INK_FAINT, false);
    }
}
