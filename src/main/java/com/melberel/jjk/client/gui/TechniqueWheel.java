package com.melberel.jjk.client.gui;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.ClientInput;
import com.melberel.jjk.client.Keys;
import com.melberel.jjk.client.gui.menu.Paper;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.Progression;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.copy.CopyTechnique;
import com.melberel.jjk.technique.copy.RikaTechnique;
import com.melberel.jjk.technique.limitless.LimitlessTechnique;
import com.melberel.jjk.technique.taijutsu.TaijutsuTechnique;
import com.melberel.jjk.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2fStack;

/**
 * The technique wheel: a disc in the centre of the view with up to four unlocked
 * moves per page. While it is open the view is held still and mouse turning moves
 * a virtual stick; the quarter the stick points at is hovered, and releasing the
 * key (or attacking) binds the hovered move.
 */
public final class TechniqueWheel {

    private static final int DISC = 176;          // disc size in px
    private static final float ICON_R = 54f;      // radius of the icon ring
    private static final float ICON = 26f;        // draw size of a move badge
    private static final float INNER_R = 36f;     // inner edge of the selector wedge
    private static final float PER_PAGE = 4f;

    private static final float SENS = 2.4f;       // stick px per degree of turn
    private static final float DEAD = 7f;         // px of stick before any quarter registers

    // ---- state ------------------------------------------------------------

    private static boolean open;
    private static boolean keyWasDown;

    private static float stickX, stickY; // px — the decoupled selector position
    private static float lockYaw, lockPitch;

    @Nullable
    private static CursedTechnique pageTech; // set each layout()

    // ---- entry points -----------------------------------------------------

    public static boolean isOpen() {
        return open;
    }

    // ---- input: stick + frame lock ----------------------------------------

    public static void onFrame(RenderFrameEvent.Pre event) {
        Guard.accept("TechniqueWheel.onFrame", event, ev -> onFrameBody(ev));
    }

    private static void onFrameBody(RenderFrameEvent.Pre event) {
        var mc = Minecraft.getInstance();
        var p = mc.player;
        boolean can = p != null && mc.gui.screen() == null && !p.isSpectator();
        var d = p == null ? null : p.getData(ModAttachments.SORCERER);
        if (d != null && !d.awakened()) can = false;
        // the held key only counts while its bind does not clash with a slot key
        boolean key = can && Keys.WHEEL.isDown() && !Keys.clashesWithSlot(Keys.WHEEL);
        boolean clicks = false;
        while (Keys.WHEEL.consumeClick()) clicks = true;
        // a queued click also opens the wheel, even when the key is no longer down
        boolean clickOpens = can && clicks && !open;
        // Opens on the rising edge of the held key, or on a queued click while closed, so holding
        // the key does not reopen the wheel every frame after it closes.
        boolean pressed = (key && !keyWasDown) || clickOpens;
        keyWasDown = key;

        // Closing order matters: losing eligibility closes without picking; a held key keeps the
        // wheel up unless a use click asked to close; releasing the key or an attack click closes
        // and binds the hover.
        if (!can) {
            if (open) close(false, false);
        } else if (!open) {
            if (pressed && !unlocked(d).isEmpty()) openWheel(mc, p, d);
        } else if (key && !clickPick) {
            if (clickClose) close(false, false);
        } else {
            close(true, can);
        }
        // click flags only last for one frame
        clickClose = false;
        clickPick = false;
        if (!open || p == null) return;

        // hold the view still; the turn moves the stick instead
        float dy = Mth.wrapDegrees(p.getYRot() - lockYaw);
        float dp = p.getXRot() - lockPitch;
        p.setYRot(lockYaw);
        p.setXRot(lockPitch);
        p.yRotO = lockYaw;
        p.xRotO = lockPitch;
        // At 2.4 px per degree, a 10 degree turn to the right pushes the stick 24 px right, well
        // past the 7 px dead zone.
        stickX += dy * SENS;
        stickY += dp * SENS;
        var win = mc.getWindow();
        // The cursor is the freed mouse offset from screen centre plus the stick, so either input
        // can steer the hover.
        cursorX = (float) (mc.mouseHandler.getScaledXPos(win) - win.getGuiScaledWidth() / 2.0) + stickX;
        cursorY = (float) (mc.mouseHandler.getScaledYPos(win) - win.getGuiScaledHeight() / 2.0) + stickY;
        // test hook
        if (testCursor != null) {
            cursorX = testCursor[0];
            cursorY = testCursor[1];
        }
    }

    private static void openWheel(Minecraft mc, LocalPlayer p, SorcererData d) {
        open = true;
        openedAt = Ui.now();
        lockYaw = p.getYRot();
        lockPitch = p.getXRot();
        stickY = 0f;
        stickX = 0f; // reset stick and cursor
        cursorY = 0f;
        cursorX = 0f;
        // Releasing shows the cursor; turn deltas still reach the player rotation and are turned
        // into stick movement above.
        mc.mouseHandler.releaseMouse(); // frees the cursor, diffs still flow
        hovered = -1;
        page = 0;
        // open on the page that holds the binding
        var pick = ClientInput.wheelMove(d);
        if (pick != null) {
            var ps = pagesOf(d);
            for (int i = 0; i < ps.size(); i++)
                if (ps.get(i).contains(pick)) page = i;
        }
        Paper.sound(SoundEvents.BOOK_PAGE_TURN, 1.3f, 0.5f);
    }

    private static void close(boolean pick, boolean can) {
        open = false;
        closedAt = Ui.now();
        var mc = Minecraft.getInstance();
        // Only regrab when no screen is open and the mouse is free, so a screen opened meanwhile
        // keeps its cursor.
        if (mc.gui.screen() == null && !mc.mouseHandler.isMouseGrabbed()) mc.mouseHandler.grabMouse();
        // The bound check guards against the hover outliving a relayout that shrank the entry
        // list.
        if (pick && can && hovered >= 0 && hovered < ENTRIES.size()) {
            var en = ENTRIES.get(hovered);
            // A repeat pick of the same move plays a higher pitch than a change.
            boolean changed = !en.ref().equals(ClientInput.wheelPick());
            ClientInput.setWheelMove(en.ref());
            Hud.wheelPicked();
            Paper.sound(SoundEvents.VILLAGER_WORK_CARTOGRAPHER, changed ? 1.25f : 1.4f, 0.45f);
            JJK.LOGGER.debug("Technique wheel: picked {}", en.ref().key());
        }
    }

    private static void flip(int dir) {
        if (pages <= 1) return;
        // floorMod wraps both ways: on 3 pages, flipping back from page 0 lands on page 2.
        page = Math.floorMod(page + dir, pages);
        hovered = -1;
        // Clearing the hover and wedge stops the wedge sliding from a quarter on the old page.
        wedgeAngle = -1f;
        Paper.sound(SoundEvents.BOOK_PAGE_TURN, 1.1f, 0.6f);
    }

    // the wheel claims the whole mouse while it is up: the scroll wheel turns
    // the page, attack picks the hovered move and use closes without picking;
    // neither click swings or uses the item behind the wheel.
    public static void onScroll(InputEvent.MouseScrollingEvent e) {
        if (!open) return;
        e.setCanceled(true);
        // Scrolling up goes to the previous page, down to the next.
        flip(e.getScrollDeltaY() > 0 ? -1 : 1);
    }

    private static boolean clickPick, clickClose;

    public static void onInteract(InputEvent.InteractionKeyMappingTriggered e) {
        if (!open) return;
        e.setCanceled(true);
        // Cancelling alone still allows a swing animation; this suppresses it too.
        e.setSwingHand(false);
        if (e.isAttack()) clickPick = true;
        else if (e.isUseItem()) clickClose = true;
    }

    // ---- layout -----------------------------------------------------------

    // one icon on the current page; quarter is its slot on the ring

    private record Entry(MoveRef ref, CursedTechnique tech, Move move, int quarter) {
    }

    // hover follows the cursor's direction; icons sit at their quarter's base angle
    private static final List<Entry> ENTRIES = new ArrayList<>();
    private static int page, hovered = -1, pages = 1;

    private static float cursorX, cursorY; // px from disc centre; cursorX = stickX + mousePx - cx

    // test hook — when set, it overrides the cursor
    public static float @Nullable [] testCursor;

    private static List<MoveRef> unlocked(SorcererData d) {
        var out = new ArrayList<MoveRef>();
        for (var t : d.moveTechniques())
            for (var m : t.moves())
                if (d.unlocked(m)) out.add(MoveRef.of(t, m));
        return out;
    }

    /**
     * Unlocked moves paged by technique, never mixed, at most four per page.
     */
    private static List<List<MoveRef>> pagesOf(SorcererData d) {
        var out = new ArrayList<List<MoveRef>>();
        for (var t : d.moveTechniques()) {
            var g = new ArrayList<MoveRef>();
            for (var m : t.moves()) if (d.unlocked(m)) g.add(MoveRef.of(t, m));
            // Each technique is cut into chunks of four, so 6 moves give pages of 4 and 2 and a
            // page never mixes techniques.
            for (int s = 0; s < g.size(); s += Math.round(PER_PAGE))
                out.add(g.subList(s, Math.min(g.size(), s + Math.round(PER_PAGE))));
        }
        return out;
    }

    private static void layout(SorcererData d) {
        ENTRIES.clear();
        var ps = pagesOf(d);
        // pages stays at least 1 so floorMod and flip never divide by zero.
        pages = Math.max(1, ps.size());
        if (ps.isEmpty()) return;
        // Re-clamp the page since the unlocked set can shrink between frames.
        page = Math.floorMod(page, pages);
        var cur = ps.get(page);
        // Every page is non-empty, so the first move names the page's technique.
        pageTech = cur.getFirst().technique();
        for (int i = 0; i < cur.size(); i++) {
            var ref = cur.get(i);
            ENTRIES.add(new Entry(ref, ref.technique(), ref.resolve(), i));
        }
    }

    // ---- render -----------------------------------------------------------

    /** Frame timer for the icon springs and the selector wedge. */
    private static final Ui.Clock CLOCK = new Ui.Clock();

    private static final Map<String, Ui.Spring> POP = new HashMap<>();

    private static float wedgeAngle = -1f;

    private static double openedAt = -10, closedAt = -10;

    private static float angDist(float a, float b) {
        // Distance in turns on a ring of length 1: 0.9 and 0.1 are 0.2 apart, not 0.8.
        float d = Math.abs(a - b) % 1f;
        return Math.min(d, 1f - d);
    }

    public static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        var mc = Minecraft.getInstance();
        float dt = CLOCK.tick();
        var p = mc.player;
        if (p == null || Hud.hidden(mc)) return;
        double now = Ui.now();
        // Fades in over 0.14 s when open and out over 0.1 s after closing, so the closed wheel
        // still draws briefly.
        float in = open ? Ui.clamp01((float) (now - openedAt) / 0.14f) : 1f - Ui.clamp01((float) (now - closedAt) / 0.1f);
        if (in <= 0f) return;
        var d = p.getData(ModAttachments.SORCERER);
        // Layout is rebuilt every open frame so unlocks and page flips show at once; while fading
        // out the last layout is kept.
        if (open) layout(d);
        if (ENTRIES.isEmpty()) return;

        if (open) {
            // Beyond the dead zone the quarter the cursor points at owns the hover;
            // inside it the last hover stays.
            float len = (float) Math.hypot(cursorX, cursorY);
            if (len > 7f) {
                // atan2(x, -y) measures clockwise from straight up in turns: right is 0.25, down
                // 0.5, left 0.75.
                float ang = (float) (Math.atan2(cursorX, -cursorY) / (2 * Math.PI));
                if (ang < 0) ang += 1f;
                // Rounding centres each quarter on its icon; an angle of 0.9 rounds to 4 and wraps
                // to quarter 0 at the top.
                int q = Math.round(ang * PER_PAGE) % Math.round(PER_PAGE);
                int best = -1;
                // A quarter with no move on a short page leaves hovered at -1.
                for (int i = 0; i < ENTRIES.size(); i++)
                    if (ENTRIES.get(i).quarter() == q) best = i;
                // click when the hover moves to another icon
                if (best != hovered && best >= 0)
                    Paper.sound(SoundEvents.UI_BUTTON_CLICK.value(), 1.9f, 0.12f);
                hovered = best;
            }
            // The last hover can point past a page that shrank.
            if (hovered >= ENTRIES.size()) hovered = -1;
        }

        int cx = g.guiWidth() / 2, cy = g.guiHeight() / 2;
        float ease = open ? Ui.easeOutBack(in) : in;
        float scale = 0.86f + 0.14f * ease;
        float alpha = Ui.clamp01(in * 1.4f);
        // scale about the disc centre
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        // Translate, scale, translate back so the pop scales around the disc centre rather than
        // the screen corner.
        pose.translate(cx, cy);
        pose.scale(scale);
        pose.translate(-cx, -cy);

        int argbA = Ui.argb(0xFFFFFF, alpha);
        Paper.blit(g, "wheel_disc", cx - DISC / 2, cy - DISC / 2, DISC, DISC, argbA);

        // selector wedge eases toward the hovered quarter
        if (hovered >= 0) {
            float target = ENTRIES.get(hovered).quarter() / PER_PAGE;
            if (wedgeAngle < 0) wedgeAngle = target;
            float diff = target - wedgeAngle;
            // Subtracting the rounded difference keeps it in [-0.5, 0.5]: from 0.75 to 0 the wedge
            // moves +0.25, not -0.75.
            diff -= Math.round(diff); // shortest way round the ring, any distance
            // Frame-rate independent easing; adding 1 before the modulo keeps the angle
            // non-negative.
            wedgeAngle = (wedgeAngle + diff * (1f - (float) Math.exp(-30f * dt)) + 1f) % 1f;
            float wedge = 0.25f / 2f, r1 = INNER_R + 1f, r2 = DISC / 2f - 4f;
            Gfx.annulus(g, cx, cy, r1, r2, wedgeAngle - wedge, wedgeAngle + wedge,
                    Ui.fade(RING_TINT, 0.10f * alpha), Ui.fade(RING_TINT, 0.30f * alpha));
            float[] t0 = polar(cx, cy, r1, wedgeAngle), l = polar(cx, cy, r1 - 5f, wedgeAngle - 0.018f),
                    r = polar(cx, cy, r1 - 5f, wedgeAngle + 0.018f);
            int red = Ui.fade(RING_TINT, alpha);
            Gfx.quad4(g, t0[0], t0[1], l[0], l[1], r[0], r[1], r[0], r[1], red, red, red, red);
        } else wedgeAngle = -1f;
        // dividers between the four quarters
        int ink = Ui.fade(0xFF241B15, 0.75f * alpha);
        for (int k = 0; k < 4; k++) {
            // Dividers sit halfway between icons, at 0.125, 0.375, 0.625 and 0.875 turns.
            float a = k / PER_PAGE + 0.125f;
            float[] base = polar(cx, cy, INNER_R, a), tipC = polar(cx, cy, DISC / 2f - 3f, a);
            // The perpendicular of the spoke, scaled to 0.8 length so each divider is about 1.6 px
            // wide.
            float nx = tipC[1] - base[1], ny = -(tipC[0] - base[0]);
            float nl = (float) Math.hypot(nx, ny) * 1.25f;
            nx /= nl;
            ny /= nl;
            Gfx.quad4(g, base[0] - nx, base[1] - ny, tipC[0] - nx, tipC[1] - ny, tipC[0] + nx, tipC[1] + ny,
                    base[0] + nx, base[1] + ny, ink, ink, ink, ink);
        }

        // icons; the bound move gets a seal
        var pick = ClientInput.wheelMove(d);
        for (int i = 0; i < ENTRIES.size(); i++) {
            var en = ENTRIES.get(i);
            // Springs are keyed by move so each keeps its bounce across frames and pages.
            var sp = POP.computeIfAbsent(en.ref().key(), k -> Ui.Spring.bouncy(1f));
            sp.target = i == hovered ? 1.22f : 1f;
            float s = sp.update(dt);
            float[] pt = polar(cx, cy, ICON_R + (i == hovered ? 2f : 0f), en.quarter() / PER_PAGE);
            float size = ICON * s;
            drawMove(g, d, p, en, pt[0] - size / 2f, pt[1] - size / 2f, size, alpha, delta.getGameTimeDeltaPartialTick(false));
            if (en.ref().equals(pick))
                Paper.blit(g, "seal", Math.round(pt[0] + size / 2 - 5), Math.round(pt[1] - size / 2 - 1), 6, 6, argbA);
        }

        // the hovered move, or else the bound one, gets the centre art and the slip
        Entry focus = hovered >= 0 ? ENTRIES.get(hovered) : null;
        // With no hover, fall back to the bound move only if it is on the current page.
        if (focus == null && pick != null)
            for (var en : ENTRIES) if (en.ref().equals(pick)) focus = en;
        if (focus != null) {
            var id = MoveIcons.sprite(focus.ref());
            if (Gfx.exists(id)) Paper.blit(g, id, cx - 16, cy - 16, 32, 32, argbA);
            else MoveIcons.draw(g, focus.ref(), focus.tech(), focus.move(), cx - 16, cy - 16, 32f, 1f, alpha);
        } else if (pageTech != null) {
            var em = JJK.id("emblem/" + pageTech.id());
            if (Gfx.exists(em)) Paper.blit(g, em, cx - 16, cy - 16, 32, 32, Ui.argb(0xFFFFFF, 0.55f * alpha));
        }

        if (pageTech != null) {
            // header slip with the technique's name and emblem
            var title = pageTech.displayName();
            int tw = Paper.width(title) + 18, hx = cx - tw / 2, hy = cy - DISC / 2 - 17;
            Paper.blit(g, "slip", hx - 4, hy - 3, tw + 8, 15, argbA);
            var em = JJK.id("emblem/" + pageTech.id());
            if (Gfx.exists(em)) Paper.blit(g, em, hx, hy - 1, 12, 12, argbA);
            Paper.text(g, title, hx + 16, hy + 1, Ui.fade(0xFF241B15, alpha));
        }

        // page dots
        if (pages > 1) {
            int dotW = 5, gap = 3, total = pages * dotW + (pages - 1) * gap, dx = cx - total / 2, dy = cy + DISC / 2 - 14;
            for (int i = 0; i < pages; i++) {
                boolean on = i == page;
                Paper.blit(g, "dot", dx + i * (dotW + gap), dy, dotW, dotW,
                        Ui.fade(on ? RING_TINT : 0xFF8C7556, alpha));
            }
        }

        pose.popMatrix();
        // Drawn after popping the matrix so the slip is not scaled; its y is offset by the scaled
        // disc radius to stay just below the disc.
        if (focus != null) drawSlip(g, d, focus, cx, cy + Math.round(DISC * 0.5f * scale) + 4, alpha, false);
    }

    // accent red of the selector and the current page dot
    private static final int RING_TINT = 0xFFA3241B;
    private static float[] polar(float cx, float cy, float r, float turn) {
        double a = turn * Math.PI * 2;
        // Turn 0 is straight up and grows clockwise, matching the hover angle.
        return new float[]{cx + (float) Math.sin(a) * r, cy - (float) Math.cos(a) * r};
    }

    private static void drawMove(GuiGraphicsExtractor g, SorcererData d, LocalPlayer p, Entry en, float x, float y, float size, float alpha, float partial) {
        var m = en.move();
        String key = en.ref().key();
        boolean burnt = d.burnout() > 0 && !en.tech().paysHunger();
        boolean rika = RikaTechnique.rikaLocked(d, en.ref()) || LimitlessTechnique.eyesLocked(d, en.ref());
        // a copied move may be shown as another move's icon
        var shown = CopyTechnique.shownRef(d, en.ref());
        // Only use the shown move when it differs and resolves; otherwise draw the move itself.
        if (shown != en.ref() && shown.technique() != null && shown.resolve() != null) {
            MoveIcons.draw(g, shown, shown.technique(), shown.resolve(), x, y, size,
                    burnt || rika ? 0.45f : 1f, alpha);
        } else {
            MoveIcons.draw(g, en.ref(), en.tech(), m, x, y, size, burnt || rika ? 0.45f : 1f, alpha);
        }
        if (rika) // locked behind Rika or the eyes
            Gfx.icon(g, "lock", x + size * 0.5f, y + size * 0.5f, size * 0.45f, Ui.argb(0xFFFFFF, 0.85f * alpha));
        // cooldown: vertical sweep by fraction
        float cd;
        if (m.isDomainExpansion()) {
            String id = en.tech().domain() == null ? "" : en.tech().domain().id;
            // A running domain shows no cooldown; the max is floored at 1 to avoid dividing by
            // zero.
            cd = d.domainActive() ? 0f : Hud.predicted("domain_cd:" + id, d.domainCooldown(id), p, partial)
                    / Math.max(1, d.domainCooldownMax(id));
        } else cd = d.cooldownFraction(key);
        cd = Mth.clamp(cd, 0f, 1f);
        if (cd > 0f) {
            // The overlay covers the bottom cd of the icon: at cd 0.25 on a 26 px icon it is 6.5
            // px tall.
            float top = y + size * (1f - cd);
            Gfx.rect(g, x, top, size, y + size - top, Ui.argb(0xFFFFFF, 0.5f * alpha));
        }
        // active
        boolean on = m.isDomainExpansion() ? d.domainActive() : d.toggled(key) || key.equals(d.charging()) || key.equals(d.sustaining());
        if (on)
            Gfx.stroke(g, x - 1f, y - 1f, size + 2f, size + 2f, 3f,
                    Ui.argb(Ui.accent(en.tech().color()), alpha), Ui.argb(Ui.accent(en.tech().color()), alpha));
    }

    private static void drawSlip(GuiGraphicsExtractor g, SorcererData d, Entry en, int cx, int y, float alpha, boolean paged) {
        var m = en.move();
        var t = en.tech();
        String name = m.displayName();
        String sub = SorcererScreen.tr("jjk.gui.dash", t.displayName(), kindText(m));
        int cost = Math.round(Casting.fullCost(d, t, m));
        // Cost label precedence: domain label, then per-second sustain, then toggle upkeep per
        // second (20 ticks), then the flat cost.
        String costS = m.isDomainExpansion() && t.domain() != null
                ? SorcererScreen.domainCostLabel()
                : m.sustain() > 0f
                ? SorcererScreen.perSecond(Math.round(Casting.sustainPerSecond(d, t, m)))
                : m.kind() == Move.Kind.TOGGLE
                ? SorcererScreen.perSecond(Math.round(m.upkeep() * 20f * Progression.costMultiplier(d, t)))
                : String.valueOf(cost);
        // the cooldown sits beside the cost, marked with a clock
        String cdS = m.isDomainExpansion() ? SorcererScreen.tr("jjk.wheel.minutes", 12)
                : m.cooldown() > 0 ? seconds(m.cooldown()) : null;
        // a hunger technique's cost is shown as food
        boolean hunger = t.paysHunger();
        // Replaces whatever cost label was chosen above.
        if (hunger) costS = TaijutsuTechnique.foodText(m.cost());
        int statsW = 10 + Paper.width(costS) + (cdS != null ? 14 + Paper.width(cdS) : 0);
        int w = Math.max(Paper.width(name), Paper.width(sub) + 8 + statsW) + 14;
        int x = cx - w / 2;
        Paper.blit(g, "slip", x, y, w, 26, Ui.argb(0xFFFFFF, alpha));
        int ink = Ui.fade(Paper.ink(t.color()), alpha);
        Paper.centered(g, name, cx, y + 4, Ui.fade(0xFF241B15, alpha));
        int ly = y + 15;
        Paper.text(g, sub, x + 7, ly, Ui.fade(0xFF5E4A38, alpha));
        // Stats are laid out right to left from the slip's right edge, so rx moves left after each
        // part.
        int rx = x + w - 7;
        if (cdS != null) {
            Paper.right(g, cdS, rx, ly, Ui.fade(0xFF5E4A38, alpha));
            rx -= Paper.width(cdS) + 1;
            Paper.glyph(g, "clock", rx - 8, ly, Ui.fade(0xFF8C7556, alpha));
            rx -= 13;
        }
        Paper.right(g, costS, rx, ly, Ui.fade(0xFF5E4A38, alpha));
        rx -= Paper.width(costS) + 1;
        if (hunger) // food costs show the vanilla food icon
            g.blitSprite(RenderPipelines.GUI_TEXTURED,
                    Identifier.withDefaultNamespace("hud/food_full"),
                    rx - 9, ly - 1, 9, 9, Ui.argb(0xFFFFFF, alpha));
        else Paper.glyph(g, "drop", rx - 8, ly, ink);
        String hint = SorcererScreen.tr("jjk.wheel.hint", Paper.keyText(Keys.CAST)); // names the bound cast key
        g.text(Paper.font(), hint, cx - Paper.width(hint) / 2, y + 29, Ui.argb(0xFFFFFF, 0.8f * alpha), true);
    }

    private static String kindText(Move m) {
        if (m.isDomainExpansion()) return SorcererScreen.tr("jjk.gui.kind.domain");
        return SorcererScreen.tr(switch (m.kind()) {
            case TAP -> "jjk.gui.kind.tap";
            case CHARGE -> "jjk.gui.kind.charge";
            case CHANNEL -> "jjk.gui.kind.hold";
            case TOGGLE -> "jjk.gui.kind.toggle";
        });
    }

    private static String seconds(int ticks) {
        float s = ticks / 20f;
        // Whole seconds print without a decimal: 40 ticks gives 2, 30 ticks gives 1.5.
        return SorcererScreen.tr("jjk.gui.seconds", s == Math.floor(s) ? String.valueOf((int) s) : String.format("%.1f", s));
    }

    private TechniqueWheel() {
    }
}
