/*
 * Draws the faction screen each frame inside the owning screen's scroll area and turns clicks,
 * held presses and typed text into faction requests sent through CullingClient.send with a numeric
 * code, a string and an int; CullingClient.lastFaction is set to -100 after every such request.
 * draw asks for the latest FactionPayload, then either noFaction or inFaction lays out rows top to
 * bottom, each returning the y below what it drew so endScroll learns the content height. Input
 * reaches the two text boxes through key and chr, which act only on whichever box has focus. State
 * kept between frames: the lazily built boxes, the pending emblem pick, the leave-hold timer with
 * its spent flag, and per-player springs and invite ticks.
 */
package com.melberel.jjk.client.gui;

import com.melberel.jjk.client.gui.menu.Paper;
import com.melberel.jjk.games.Factions;
import com.melberel.jjk.network.FactionPayload;
import com.melberel.jjk.util.Tr;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.PlayerSkinRenderCache;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.component.ResolvableProfile;

/**
 * The factions page: found one or accept an invitation, invite players, pick the emblem,
 * rename the faction, and leave it.
 */
final class FactionPage {

    /**
     * The seconds of hold it takes to leave your own faction.
     */
    static final double LEAVE_HOLD = 3.0;

    /**
     * The owning screen: it supplies the graphics, mouse position and state, frame time, layout
     * bounds and the hit, button, tip and scroll helpers that every draw step uses.
     */
    private final SorcererScreen s;

    FactionPage(SorcererScreen s) {
        this.s = s;
    }

    /**
     * Built on the first no-faction draw and kept afterwards so typed text survives between
     * frames; it stays null until then, which is why every use checks for null.
     */
    @Nullable
    private EditBox name;
    /**
     * Built only inside founder, so it stays null for players who are not the leader.
     */
    @Nullable
    private EditBox rename;

    // The emblem being picked: an (icon, colour) pair, -1 until one is chosen.
    private int pickIcon = -1;

    /**
     * Paired with pickIcon: choosing either one fills in the other from the value on show, so both
     * become set together, and bearing the emblem resets both to -1.
     */
    private int pickColour = -1;

    /**
     * When the leave button started being held, or -1 when it isn't.
     */
    private double holdStart = -1.0;

    private static final int HEAD = 16;

    /**
     * The invite heads' springs, for the pop.
     */
    private final Map<String, Ui.Spring> bobs = new HashMap<>();

    /**
     * The players you've already asked, for their tick.
     */
    private final Set<String> invited = new HashSet<>();

    /**
     * Set once a hold has fired, until the mouse is released.
     */
    private boolean spent;

    /**
     * The text box that has focus, if any.
     */
    @Nullable
    private EditBox focused() {
        // If both boxes report focus, the found box wins.
        if (name != null && name.isFocused())
            return name;
        if (rename != null && rename.isFocused())
            return rename;
        return null;
    }

    boolean typing() {
        return focused() != null;
    }

    void unfocus() {
        if (name != null)
            name.setFocused(false);
        if (rename != null)
            rename.setFocused(false);
    }

    /**
     * Returns true when the key was used. Escape only drops focus, Enter submits the focused box,
     * and any other key edits it; with no focused box it returns false so the screen handles the
     * key.
     */
    boolean key(KeyEvent e) {
        EditBox box = focused();
        if (box == null)
            return false;
        if (e.isEscape()) {
            box.setFocused(false);
            return true;
        }
        // The inner if/else pairs up, so Enter calls found for the name box and doRename for the
        // rename box, while the outer else handles every other key.
        if (e.isConfirmation())
            if (box == name)
                found();
            else
                doRename();
        else
            box.keyPressed(e);
        return true;
    }

    /**
     * False when nothing has focus, so typed characters fall through to the screen.
     */
    boolean chr(CharacterEvent e) {
        EditBox box = focused();
        return box != null && box.charTyped(e);
    }

    private void doRename() {
        // Blank or whitespace-only text sends nothing; otherwise the text goes out trimmed, so "
        // Crows " is sent as "Crows".
        if (rename == null || rename.getValue().isBlank())
            return;
        CullingClient.send(16, rename.getValue().trim(), 0);
        // Unlike found, the rename box is emptied after sending.
        rename.setValue("");
        rename.setFocused(false);
        CullingClient.lastFaction = -100;
    }

    private void found() {
        if (name == null || name.getValue().isBlank())
            return;
        // Code 11 carries the trimmed name; the box keeps its text and only loses focus.
        CullingClient.send(11, name.getValue().trim(), 0);
        name.setFocused(false);
        CullingClient.lastFaction = -100;
    }

    void draw() {
        CullingClient.requestFaction(false);
        FactionPayload f = CullingClient.faction;

        int x = s.cx, w = s.cw;
        // The scroll area is widened by 2 on each side; the returned offset is subtracted from
        // every y below so the content moves as it scrolls.
        int off = s.beginScroll(SorcererScreen.Tab.FACTION, x - 2, s.ctop, w + 4, s.cbot - s.ctop);
        // Some padding inside the scroll area.
        int iw = w - 6;
        int cy = s.ctop + 2 - off;
        // The unscrolled top, so cy - start gives the content height handed to endScroll.
        int start = cy;

        // Until the first payload arrives only a loading line shows, with a fixed height of 20.
        if (f == null) { // nothing received yet
            Paper.text(s.g, I18n.get("jjk.faction_page.loading"), x, cy, 0xFF8C7556);
            s.endScroll(SorcererScreen.Tab.FACTION, 20);
            return;
        }

        // An empty faction name means the player belongs to no faction.
        if (f.faction().isEmpty())
            cy = noFaction(f, x, cy, iw);
        else
            cy = inFaction(f, x, cy, iw);

        s.endScroll(SorcererScreen.Tab.FACTION, cy - start + 4);
    }

    // ---- no faction yet: found one; any invitations waiting for you ------------------------

    private int noFaction(FactionPayload f, int x, int cy, int iw) {
        s.heading(x, cy, I18n.get("jjk.faction_page.heading"), iw);
        cy += 15;
        // paragraph returns the y below its wrapped text; 8 more gives the gap before the next
        // section.
        cy = Paper.paragraph(s.g, I18n.get("jjk.faction_page.intro"), x, cy, iw, 0xFF5E4A38, 3) + 8;

        // -- found one --
        cy += s.section(x, cy, iw, I18n.get("jjk.faction_page.found_section"), 0xFFA3241B);
        int bw = 56;
        // The box takes the row width left after the 56-wide button and a 6 gap.
        int boxW = iw - bw - 6;
        if (name == null) {
            name = new EditBox(Paper.font(), x + 3, cy + 3, boxW - 6, 10, Component.translatable("jjk.faction_page.name_box"));
            name.setBordered(false);
            name.setMaxLength(24);
            name.setTextColor(0xFF241B15);
            name.setHint(Component.translatable("jjk.faction_page.name_hint").withColor(0xFF8C7556));
        }
        Paper.blit(s.g, "well", x, cy, boxW, 16);
        // Position and width are set again every frame because scrolling and layout move the well;
        // the text sits 4 px inside the 16-high well.
        name.setX(x + 4);
        name.setY(cy + 4);
        name.setWidth(boxW - 8);
        name.extractRenderState(s.g, s.mouseX, s.mouseY, s.dt);
        // Only button code 1 focuses the box.
        s.hit(x, cy, boxW, 16, b -> {
            if (b == 1 && name != null)
                name.setFocused(true);
        });
        // Found stays disabled while the name is blank.
        s.button(x + boxW + 6, cy + 1, bw, 14, I18n.get("jjk.faction_page.found"), null, SorcererScreen.Btn.WOOD, !name.getValue().isBlank(), this::found);
        cy += 24;

        // -- invitations --
        cy += s.section(x, cy, iw, I18n.get("jjk.faction_page.invitations"), 0xFFA3241B);
        if (f.invites().isEmpty()) {
            Paper.text(s.g, I18n.get("jjk.faction_page.no_invites"), x + 10, cy, 0xFF8C7556);
            cy += 12;
        }
        for (String inv : f.invites()) {
            // Names are cut to iw - 130 to leave room for the two 58-wide buttons at iw - 118 and
            // iw - 58.
            Paper.text(s.g, Paper.ellipsize(inv, iw - 130), x + 10, cy + 3, 0xFF241B15);
            s.button(x + iw - 118, cy, 58, 14, I18n.get("jjk.faction_page.accept"), null, SorcererScreen.Btn.WOOD, true, () -> {
                // Accept sends code 13 and Decline code 14, each with the invitation string
                // exactly as received.
                CullingClient.send(13, inv, 0);
                CullingClient.lastFaction = -100;
            });
            s.button(x + iw - 58, cy, 58, 14, I18n.get("jjk.faction_page.decline"), null, SorcererScreen.Btn.RED, true, () -> {
                CullingClient.send(14, inv, 0);
                CullingClient.lastFaction = -100;
            });
            cy += 18;
        }
        return cy;
    }

    // ---- in one: who's here, who's around, and the leader's tools --------------------------

    private int inFaction(FactionPayload f, int x, int cy, int iw) {
        // The emblem packs the icon above the low 8 bits and the colour in them; floorMod keeps
        // both indexes in range even for negative values. For 0x0305, icon 3 and colour 5.
        int icon = Math.floorMod(f.emblem() >> 8, Factions.ICONS.length);
        int colour = Math.floorMod(f.emblem() & 255, Factions.COLOURS.length);
        badge(x, cy - 1, icon, colour);
        s.heading(x + 13, cy, f.faction(), iw - 93);
        // Members are counted against a cap of 12, the same cap that greys out the invite heads
        // below.
        Paper.right(s.g, I18n.get("jjk.faction_page.count", f.members().size(), 12), x + iw, cy, 0xFF5E4A38);
        cy += 17;

        // -- friendly fire and, for the leader, the emblem and rename tools --
        cy = founder(f, x, cy, iw, icon, colour);
        // -- who's in it, and whether they're online --------------------------
        cy += s.section(x, cy, iw, I18n.get("jjk.faction_page.members"), 0xFFA3241B);
        int i = 0;
        for (FactionPayload.Member m : f.members()) {
            // i++ % 2 shades every other row, starting with the first.
            if (i++ % 2 == 0)
                s.g.fill(x, cy - 1, x + iw, cy + 13, 0x14241B15);
            // A tint of -1 draws the face as is; offline members are drawn grey.
            face(m.id(), x + 4, cy, 12, m.online() ? -1 : 0xFF9A9A9A);
            Paper.text(s.g, Paper.ellipsize(m.name(), iw - 110), x + 21, cy + 2, m.online() ? 0xFF241B15 : 0xFF8C7556);
            if (m.owner()) // mark the founder
                Paper.glyph(s.g, "sparkle", x + 23 + Math.min(Paper.width(m.name()), iw - 110), cy + 2, 0xFFA3241B);
            // The right-hand label prefers founder, then online, then offline.
            Paper.right(s.g, m.owner() ? I18n.get("jjk.faction_page.founder") : m.online() ? I18n.get("jjk.faction_page.online") : I18n.get("jjk.faction_page.offline"), x + iw - 3, cy + 2, m.online() ? 0xFF3E6B1C : 0xFF8C7556);
            cy += 14;
        }
        cy += 6;

        // -- online players: tap a head to invite -----------------------------------
        cy += s.section(x, cy, iw, I18n.get("jjk.faction_page.invite"), 0xFFA3241B);
        if (f.online().isEmpty()) {
            Paper.text(s.g, I18n.get("jjk.faction_page.nobody_online"), x + 10, cy, 0xFF8C7556);
            cy += 12;
        }
        // A grid of heads that lift on hover; clicking one sends an invite unless the faction is full.
        boolean full = f.members().size() >= 12;
        int cell = 22;
        // At least one per row so a narrow page still lays out; for iw 200, 190 / 22 gives 8 heads
        // per row.
        int perRow = Math.max(1, (iw - 10) / cell);
        for (int q = 0; q < f.online().size(); q++) {
            FactionPayload.Member m = f.online().get(q);
            // With 8 per row, head q = 9 lands in column 1 of row 1, at x + 32 and cy + 24.
            int hx = x + 10 + q % perRow * cell;
            int hy = cy + q / perRow * (cell + 2);
            // One spring per player id, so a hop keeps bouncing across frames; entries are never
            // removed.
            Ui.Spring bob = bobs.computeIfAbsent(m.id(), k -> Ui.Spring.bouncy(0));
            bob.update(s.dt);
            boolean hov = s.over(hx - 1, hy - 1, 18, 18);
            // A hovered head lifts 1 px above its spring value unless the faction is full.
            float lift = bob.value - (hov && !full ? 1 : 0);
            if (hov && !full) // the hover frame, lifted with the head
                s.g.fill(hx - 2, hy - 2 + Math.round(lift), hx + 16 + 2, hy + 16 + 2 + Math.round(lift), 0x50241B15);
            face(m.id(), hx, hy + Math.round(lift), 16, full ? 0xFF9A9A9A : -1);
            if (invited.contains(m.id()))
                Paper.glyph(s.g, "check", hx + 16 - 5, hy + 16 - 5, 0xFF3E6B1C);
            if (hov)
                s.tip(new SorcererScreen.TipLine(m.name(), 0xFF241B15), new SorcererScreen.TipLine(
                        Component.translatable(full ? "jjk.faction.invite.full" : invited.contains(m.id()) ? "jjk.faction.invite.again" : "jjk.faction.invite.click").getString(), 0xFF5E4A38));
            // When full no click region is added, so greyed heads do nothing.
            if (!full)
                s.hit(hx - 1, hy - 1, 18, 18, b -> {
                    if (b != 1)
                        return;
                    // A negative velocity kicks the head up and the spring pulls it back.
                    bob.velocity = -90; // make the head hop
                    Paper.sound(SoundEvents.VILLAGER_WORK_CARTOGRAPHER, 1.3F, 0.6F);
                    Paper.sound(SoundEvents.ITEM_PICKUP, 1.6F, 0.5F);
                    // The tick is local only; a ticked head can be clicked again and each click
                    // sends code 12.
                    invited.add(m.id());
                    CullingClient.send(12, m.id(), 0);
                });
        }
        if (!f.online().isEmpty())
            cy += ((f.online().size() + perRow - 1) / perRow) * (cell + 2);
        cy += 8;

        // -- leave: held against its own plate for three seconds. ------------------------
        int bw = 110;
        int bx = x + iw - bw;
        boolean over = s.over(bx, cy, bw, 16);
        // Letting go anywhere clears spent so a new hold can begin.
        if (!s.isMouseDown)
            spent = false;
        // The hold keeps counting only while the mouse is down over the button and not spent;
        // moving off or releasing resets holdStart, so progress starts over.
        if (over && s.isMouseDown && !spent) {
            if (holdStart < 0)
                holdStart = Ui.now();
        } else
            holdStart = -1;
        // Fraction of LEAVE_HOLD elapsed: 1.5 s held gives 0.5.
        float p = holdStart < 0 ? 0 : (float) Math.min(1.0, (Ui.now() - holdStart) / LEAVE_HOLD);
        Paper.blit(s.g, over ? "button_red_hover" : "button_red", bx, cy, bw, 16);
        if (p > 0)
            s.g.fill(bx + 2, cy + 2, bx + 2 + Math.round((bw - 4) * p), cy + 14, 0xC0241B15);
        // The countdown rounds up: at p = 0.5, ceil(1.5) shows 2, and just after starting it shows
        // 3.
        String label = p > 0 ? I18n.get("jjk.faction_page.leaving_in", (int) Math.ceil(LEAVE_HOLD * (1 - p))) : I18n.get("jjk.faction_page.hold_leave");
        Paper.centered(s.g, label, bx + bw / 2, cy + 4, 0xFFF6ECD0);
        if (over)
            s.tip(new SorcererScreen.TipLine(I18n.get("jjk.faction_page.leave", f.faction()), 0xFF241B15), new SorcererScreen.TipLine(I18n.get("jjk.faction_page.hold_tip"), 0xFF5E4A38));
        // Swallow clicks on the button so they don't fall through to whatever is behind it.
        s.hit(bx, cy, bw, 16, b -> {
        });
        // At a full hold, leave (code 15) goes out once; spent stops a still-held button from
        // sending it again.
        if (p >= 1) {
            holdStart = -1;
            spent = true; // and spent: holding still can't go a second time
            CullingClient.send(15, "", 0);
            CullingClient.lastFaction = -100;
            Paper.sound(SoundEvents.BOOK_PAGE_TURN, 0.7F, 1.0F);
        }
        return cy + 20;
    }

    /**
     * The friendly-fire toggle, then, for the leader only, the emblem picker and the rename box.
     */
    private int founder(FactionPayload f, int x, int cy, int iw, int icon, int colour) {
        // -- friendly fire: only the leader can toggle it --
        cy += s.section(x, cy, iw, I18n.get("jjk.faction_page.ff"), 0xFFA3241B);
        int tw = 34, th = 12, tx = x + 10;
        boolean on = f.friendlyFire();
        // Hover is only shown to the leader, so other members get no highlight or tooltip.
        boolean hov = f.leader() && s.over(tx, cy, tw, th);
        Paper.blit(s.g, "well", tx, cy, tw, th);
        // The knob sits on the right in red when it's on, on the left when it's off.
        int knob = on ? tx + tw - 14 : tx + 2;
        Paper.blit(s.g, on ? hov ? "button_red_hover" : "button_red" : hov ? "button_hover" : "button", knob, cy + 1, 12, th - 2);
        Paper.text(s.g, on ? I18n.get("jjk.faction_page.ff_on") : I18n.get("jjk.faction_page.ff_off"), tx + tw + 6, cy + 2, on ? 0xFFA3241B : 0xFF3E6B1C);
        if (hov)
            s.tip(new SorcererScreen.TipLine(on ? I18n.get("jjk.faction_page.ff_turn_off") : I18n.get("jjk.faction_page.ff_turn_on"), 0xFF241B15), new SorcererScreen.TipLine(I18n.get("jjk.faction_page.ff_tip"), 0xFF5E4A38));
        // Other members stop here, after the read-only toggle and with no click region.
        if (!f.leader())
            return cy + th + 8;
        s.hit(tx, cy, tw, th, b -> {
            if (b != 1)
                return;
            SorcererScreen.click();
            // Code 17 sends the opposite of the current setting: 1 to turn it on, 0 to turn it
            // off.
            CullingClient.send(17, "", on ? 0 : 1);
            CullingClient.lastFaction = -100;
        });
        cy += th + 8;

        // -- emblem: icons then colours; combinations held by others are struck through --
        cy += s.section(x, cy, iw, I18n.get("jjk.faction_page.emblem"), 0xFFA3241B);
        // A pending pick takes precedence; otherwise the faction's current icon and colour are
        // shown.
        int pi = pickIcon < 0 ? icon : pickIcon, pc = pickColour < 0 ? colour : pickColour;
        // Cells fit the icons across the width but stay between 10 and 14 px; a share of 15
        // becomes 14 and one of 7 becomes 10.
        int cell = Math.max(10, Math.min(14, (iw - 10) / Factions.ICONS.length));
        for (int i = 0; i < Factions.ICONS.length; i++) {
            int cx = x + 10 + i * cell;
            boolean sel = i == pi, over = s.over(cx, cy, cell - 1, cell - 1);
            if (sel)
                s.g.fill(cx - 1, cy - 1, cx + cell, cy + cell, 0xFFA3241B);
            s.g.fill(cx, cy, cx + cell - 1, cy + cell - 1, over && !sel ? 0xFF4A3A2C : 0xFF2E241C);
            // Each icon is drawn centred, in the colour currently picked, forced fully opaque.
            Paper.text(s.g, Factions.ICONS[i], cx + (cell - 1 - Paper.width(Factions.ICONS[i])) / 2, cy + (cell - 9) / 2 + 1, 0xFF000000 | Factions.COLOURS[pc]);
            int ii = i;
            s.hit(cx, cy, cell - 1, cell - 1, b -> {
                if (b != 1)
                    return;
                SorcererScreen.click();
                // Choosing an icon also pins the colour on show, so both halves of the pick are
                // set.
                pickIcon = ii;
                if (pickColour < 0)
                    pickColour = pc;
            });
        }
        cy += cell + 2;
        for (int c = 0; c < Factions.COLOURS.length; c++) {
            int cx = x + 10 + c * cell;
            // A colour is struck when the picked icon with it is another faction's emblem; the
            // faction's own current emblem never counts as taken.
            boolean sel = c == pc, taken = f.taken().contains((pi << 8) | c) && !(pi == icon && c == colour);
            s.g.fill(cx + 1, cy + 1, cx + cell - 2, cy + cell - 2, 0xFF000000 | Factions.COLOURS[c]);
            if (sel) {
                s.g.fill(cx, cy, cx + cell - 1, cy + 1, 0xFF241B15);
                s.g.fill(cx, cy + cell - 2, cx + cell - 1, cy + cell - 1, 0xFF241B15);
            }
            if (taken)
                s.g.fill(cx + 1, cy + cell / 2 - 1, cx + cell - 2, cy + cell / 2, 0xFF241B15);
            if (s.over(cx, cy, cell - 1, cell - 1))
                s.tip(new SorcererScreen.TipLine(colourName(c), 0xFF241B15), new SorcererScreen.TipLine(taken ? I18n.get("jjk.faction_page.taken_tip") : I18n.get("jjk.faction_page.pick"), 0xFF5E4A38));
            int cc = c;
            s.hit(cx, cy, cell - 1, cell - 1, b -> {
                if (b != 1)
                    return;
                SorcererScreen.click();
                pickColour = cc;
                if (pickIcon < 0)
                    pickIcon = pi;
            });
        }
        cy += cell + 3;
        boolean changed = pi != icon || pc != colour;
        // Free when the combination is not taken, or when it is unchanged and so already the
        // faction's own.
        boolean free = !f.taken().contains((pi << 8) | pc) || !changed;
        badge(x + 10, cy + 2, pi, pc);
        Paper.text(s.g, free ? colourName(pc) : I18n.get("jjk.faction_page.taken", colourName(pc)), x + 24, cy + 3, free ? 0xFF5E4A38 : 0xFFA3241B);
        // Bear is enabled only for a changed, free pick; it sends code 18 with the packed value,
        // so icon 3 and colour 5 send 773.
        s.button(x + iw - 70, cy, 70, 14, I18n.get("jjk.faction_page.bear"), null, SorcererScreen.Btn.WOOD, changed && free, () -> {
            CullingClient.send(18, "", (pi << 8) | pc);
            // Clearing both picks makes the display fall back to the emblem in the payload.
            pickIcon = pickColour = -1;
            CullingClient.lastFaction = -100;
        });
        cy += 20;

        // -- rename: needs five levels outside creative --------
        cy += s.section(x, cy, iw, I18n.get("jjk.faction_page.rename_section", 5), 0xFFA3241B);
        int bw = 56;
        int boxW = iw - bw - 6;
        if (rename == null) {
            rename = new EditBox(Paper.font(), x + 3, cy + 3, boxW - 6, 10, Component.translatable("jjk.faction_page.rename_box"));
            rename.setBordered(false);
            rename.setMaxLength(24);
            rename.setTextColor(0xFF241B15);
            rename.setHint(Component.translatable("jjk.faction_page.rename_hint").withColor(0xFF8C7556));
        }
        Paper.blit(s.g, "well", x, cy, boxW, 16);
        rename.setX(x + 4);
        rename.setY(cy + 4);
        rename.setWidth(boxW - 8);
        rename.extractRenderState(s.g, s.mouseX, s.mouseY, s.dt);
        // Focusing the rename box unfocuses the name box, so keys go to only one of them.
        s.hit(x, cy, boxW, 16, b -> {
            if (b == 1 && rename != null) {
                if (name != null)
                    name.setFocused(false);
                rename.setFocused(true);
            }
        });
        Minecraft mc = Minecraft.getInstance();
        // The button needs creative mode or at least 5 levels, the same 5 shown in the section
        // heading; with no player it stays disabled.
        boolean afford = mc.player != null && (mc.player.isCreative() || mc.player.experienceLevel >= 5);
        s.button(x + boxW + 6, cy + 1, bw, 14, I18n.get("jjk.faction_page.rename"), null, SorcererScreen.Btn.WOOD, afford && !rename.getValue().isBlank(), this::doRename);
        return cy + 24;
    }

    /**
     * Translate an English colour name from {@link Factions#COLOUR_NAMES} to the current locale.
     */
    private static String colourName(int c) {
        // COLOUR_NAMES uses the same index as COLOURS.
        String en = Factions.COLOUR_NAMES[c];
        // Lowercasing with Locale.ROOT keeps the key the same in every locale; the English name is
        // passed as the second argument.
        return Tr.s("jjk.faction.colour." + en.toLowerCase(Locale.ROOT), en);
    }

    /**
     * Paint the heraldry badge at (x,y): the icon on its colour.
     */
    private void badge(int x, int y, int icon, int colour) {
        // An 11 by 11 dark plate with the icon centred on it in the chosen colour.
        s.g.fill(x, y, x + 11, y + 11, 0xFF2E241C);
        Paper.text(s.g, Factions.ICONS[icon], x + (11 - Paper.width(Factions.ICONS[icon])) / 2, y + 2, 0xFF000000 | Factions.COLOURS[colour]);
    }

    /**
     * A player's face, from their skin; ids that aren't UUIDs draw nothing.
     */
    private void face(String id, int x, int y, int size, int color) {
        try {
            PlayerSkinRenderCache.RenderInfo info = Minecraft.getInstance().playerSkinRenderCache()
                    .getOrDefault(ResolvableProfile.createUnresolved(UUID.fromString(id)));
            PlayerFaceExtractor.extractRenderState(s.g, info.playerSkin(), x, y, size, color);
        } catch (IllegalArgumentException ignored) {
        }
    }
}
