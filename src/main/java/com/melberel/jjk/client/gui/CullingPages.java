package com.melberel.jjk.client.gui;

import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.client.gui.menu.Paper;
import com.melberel.jjk.colony.client.ColonyClient;
import com.melberel.jjk.network.CullingBoardPayload;
import com.melberel.jjk.network.CullingMapPayload;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.util.Tr;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * The Culling tab: standings board, rules and the live map.
 */
final class CullingPages {

    /**
     * The page's sub-tabs: the translation key of each label and the glyph drawn before it.
     */
    enum Sub {
        BOARD("jjk.culling_ui.tab.board", "up"),
        RULES("jjk.culling_ui.tab.rules", "check"),
        MAP("jjk.culling_ui.tab.map", "eye");

        String label() {
            return net.minecraft.client.resources.language.I18n.get(key);
        }

        /* Glyph shown before the label. */
        final String glyph;

        final String key;

        Sub(String key, String glyph) {
            this.key = key;
            this.glyph = glyph;
        }
    }

    /** The open sub-tab. Static so it is kept when the screen is reopened. */
    static Sub sub = Sub.BOARD;

    static final int ROW_H = 16;

    /* Most board rows on one page; the actual count is fitted to the space above
     * the controls and clamped to 3..9. */
    static final int PER_PAGE = 9;

    private final SorcererScreen screen;
    private int page;
    /** Id of the board row whose give slip is open, if any. */
    @Nullable private String giveTo;
    /** Times the leave and rejoin buttons were armed; a second press within four seconds confirms. */
    private double leaveArmedAt = -10;
    private double rejoinArmedAt = -10;

    /* Map view centre in world coordinates (NaN until first shown) and zoom in
     * pixels per block. */
    private double viewX = Double.NaN;
    private double viewZ;
    private float zoom = 0.5f;
    static final float MIN_ZOOM = 0.08f;
    static final float MAX_ZOOM = 1.0f;
    /** The map's panel last painted, so the wheel knows where the chart sits. */
    private int[] mapRect;
    private boolean draggingMap;

    CullingPages(SorcererScreen screen) {
        this.screen = screen;
    }

    void draw() {
        int x = screen.cx;
        int w = screen.cw;
        int top = screen.ctop;
        Paper.blit(screen.g, "tab_culling", x, top, 12, 12, 0xFFA3241B);
        String title = net.minecraft.client.resources.language.I18n.get("jjk.culling_ui.heading");
        Paper.text(screen.g, title, x + 16, top + 2, 0xFFA3241B);
        /* A rule from the end of the heading to the right edge. */
        int line = x + 22 + Paper.width(title);
        // The heading rule is drawn only when more than 12 px remain, so a long title gets no stub
        // of a line.
        if (x + w - line > 12) {
            Paper.blit(screen.g, "line", line, top + 6, x + w - line, 1, 0x70FFFFFF);
        }

        int by = top + 14;
        int bh = 17;
        /* The map sub-tab only exists while the config enables it. */
        List<Sub> subs = Config.get(Config.CULLING_MAP, true) ? List.of(Sub.values()) : List.of(Sub.BOARD, Sub.RULES);
        // If the map sub-tab was open when the config disabled the map, the page falls back to the
        // board.
        if (!subs.contains(sub)) sub = Sub.BOARD;
        /* One button per sub-tab, the open one red. */
        int gap = 4;
        // The width is shared evenly among the two or three visible sub-tabs, with 4 px gaps.
        // Integer division may leave a pixel or two free at the right.
        int tw = (w - gap * (subs.size() - 1)) / subs.size();
        for (int i = 0; i < subs.size(); i++) {
            Sub t = subs.get(i);
            int tx = x + i * (tw + gap);
            boolean sel = t == sub;
            boolean hov = screen.over(tx, by, tw, bh);
            Paper.blit(screen.g, sel ? (hov ? "button_red_hover" : "button_red") : (hov ? "button_hover" : "button"),
                    tx, by, tw, bh);
            /* Centre glyph and label together. */
            int lw = Paper.width(t.label()) + 11;
            int lx = tx + (tw - lw) / 2;
            int ly = by + (bh - 8) / 2;
            Paper.glyph(screen.g, t.glyph, lx, ly, sel ? 0xFFF3D98A : 0xFFD9C6A0);
            Paper.text(screen.g, t.label(), lx + 11, ly, 0xFFF6ECD0);
            screen.hit(tx, by, tw, bh, b -> {
                if (b != 1 || sub == t) return;
                sub = t;
                SorcererScreen.pageSound();
                // Switching to the map forces a fresh map request. Each map frame still makes an
                // unforced request.
                if (t == Sub.MAP) CullingClient.requestMap(true);
            });
        }
        int v = by + bh + 5;
        /* The colony strip only while inside a colony. */
        if (ColonyClient.inside()) v = colony(x, v, w);

        switch (sub) {
            case BOARD -> board(x, v, w);
            case RULES -> rules(x, v, w);
            case MAP -> map(x, v, w);
        }
    }

    /** Time the colony leave button was armed, set on the first press. */
    private double colonyArmedAt = -10;

    /** Strip with the colony kills against the requirement and the leave button; returns the next y. */
    private int colony(int x, int v, int w) {
        int kills = ColonyClient.kills;
        int need = ColonyClient.need;
        boolean can = kills >= need;
        int h = 16;
        int btnW = 110;
        screen.g.fill(x, v, x + w, v + h + 2, can ? 0x30E0B44A : 0x26A3241B);
        Paper.glyph(screen.g, "eye", x + 4, v + 5, can ? 0xFFB8862A : 0xFFA3241B);
        String body = net.minecraft.client.resources.language.I18n.get("jjk.culling_ui.colony.strip", kills, need);
        String bodyClip = Paper.ellipsize(body, w - btnW - 24);
        Paper.text(screen.g, bodyClip, x + 16, v + 5, can ? 0xFF3E6B1C : 0xFF241B15);

        /* A second press within four seconds confirms. */
        boolean armed = Ui.now() - colonyArmedAt < 4.0;
        screen.button(x + w - btnW, v + 1, btnW, h,
                armed ? net.minecraft.client.resources.language.I18n.get("jjk.culling_ui.confirm")
                        : net.minecraft.client.resources.language.I18n.get("jjk.culling_ui.colony.leave"),
                null, SorcererScreen.Btn.RED, can, () -> {
            // The confirm window is checked again at the press for the same reason as the games'
            // leave button.
            if (Ui.now() - colonyArmedAt < 4.0) {
                ColonyClient.leave();
                colonyArmedAt = -10;
            } else {
                colonyArmedAt = Ui.now();
            }
        });
        /* What leaving needs and what it costs. */
        if (screen.over(x + w - btnW, v + 1, btnW, h)) screen.tip(
                new SorcererScreen.TipLine(net.minecraft.client.resources.language
                        .I18n.get("jjk.culling_ui.colony.leave_tip"), 0xFF241B15),
                new SorcererScreen.TipLine(can
                        ? net.minecraft.client.resources.language.I18n.get("jjk.culling_ui.colony.leave_ok")
                        : net.minecraft.client.resources.language.I18n.get("jjk.culling_ui.colony.leave_need", need, kills),
                        0xFF5E4A38),
                new SorcererScreen.TipLine(net.minecraft.client.resources.language
                        .I18n.get("jjk.culling_ui.colony.leave_death"), 0xFF8C7556));
        return v + h + 6;
    }

    private void board(int x, int v, int w) {
        CullingClient.requestBoard(false);
        List<CullingBoardPayload.Row> rows = CullingClient.rows;
        /* Fit the rows to the space left above the controls. */
        int perPage = Mth.clamp((screen.cbot - v - 13 - 3 - (giveTo != null ? 54 : 31)) / ROW_H, 3, PER_PAGE);
        // This is a ceiling division with at least one page, so an empty board still shows "1 of
        // 1" and page stays 0.
        int pages = Math.max(1, (rows.size() + perPage - 1) / perPage);
        // This re-clamps the page every frame, since the board can shrink or perPage change
        // between frames.
        page = Mth.clamp(page, 0, pages - 1);
        String me = Minecraft.getInstance().player.getStringUUID();

        /* Header: column titles above a dim rule. */
        Paper.text(screen.g, "#", x + 3, v, 0xFF8C7556);
        Paper.text(screen.g, net.minecraft.client.resources.language.I18n.get("jjk.culling_ui.col.sorcerer"), x + 34, v, 0xFF8C7556);
        Paper.right(screen.g, net.minecraft.client.resources.language.I18n.get("jjk.culling_ui.col.xp"), x + w - 4, v, 0xFF8C7556);
        Paper.text(screen.g, net.minecraft.client.resources.language.I18n.get("jjk.culling_ui.col.grade"), x + w - 104, v, 0xFF8C7556);
        Paper.blit(screen.g, "line", x, v + 10, w, 1, 0x70FFFFFF);

        int ry = v + 13;
        // This loop covers only this page's slice. The Math.min bound keeps the last page from
        // indexing past the list.
        for (int i = page * perPage; i < Math.min(rows.size(), (page + 1) * perPage); i++) {
            CullingBoardPayload.Row r = rows.get(i);
            boolean mine = r.id().equals(me);
            boolean picked = r.id().equals(giveTo);
            /* Own row, the picked row, then alternating stripes. */
            int stripe = mine ? 0x3A3E6B1C : picked ? 0x40A3241B : (i % 2 == 0 ? 0x1E241B15 : 0x0A241B15);
            screen.g.fill(x, ry, x + w, ry + ROW_H, stripe);
            boolean hov = screen.over(x, ry, w, ROW_H);
            if (hov) screen.g.fill(x, ry, x + w, ry + ROW_H, 0x14FFFFFF);

            /* The top three ranks in red. */
            Paper.text(screen.g, String.valueOf(i + 1), x + 3, ry + 4, i < 3 ? 0xFFA3241B : 0xFF5E4A38);

            /* Face, greyed while the player is offline. */
            face(r.id(), x + 17, ry + 2, 12, r.online() ? 0xFFFFFFFF : 0xFF9A9A9A);
            Paper.text(screen.g, Paper.ellipsize(r.name(), w - 150), x + 34, ry + 4, r.online() ? 0xFF241B15 : 0xFF8C7556);
            // The bounty mark sits after the name, capped at the same width the name is ellipsized
            // to, so it never overruns the grade column.
            if (r.bounty() > 0) bountyIcon(x + 36 + Math.min(Paper.width(r.name()), w - 150), ry + 3);

            // The grade index comes from the server and is clamped, so an out-of-range value shows
            // the nearest grade instead of throwing.
            Grade g = Grade.values()[Mth.clamp(r.grade(), 0, Grade.values().length - 1)];
            /* A seal icon where the texture exists, then the grade name. */
            String seal = "seal_" + g.name().toLowerCase(java.util.Locale.ROOT);
            if (Paper.exists(seal)) Paper.blit(screen.g, seal, x + w - 104, ry + 2, 12, 12);
            String gname = gradeName(g);
            Paper.text(screen.g, Paper.ellipsize(gname, 52), x + w - 89, ry + 4, Paper.ink(g.color));
            Paper.right(screen.g, net.minecraft.client.resources.language.I18n.get("jjk.culling_ui.lv", r.level()),
                    x + w - 4, ry + 4, 0xFF3E6B1C);

            /* Tooltip for the hovered row, with the bounty when one is set. */
            if (hov && r.bounty() > 0) {
                screen.tip(
                        new SorcererScreen.TipLine(r.online() ? r.name()
                                : net.minecraft.client.resources.language.I18n.get("jjk.culling_ui.offline", r.name()), 0xFF241B15),
                        new SorcererScreen.TipLine(net.minecraft.client.resources.language
                                .I18n.get("jjk.culling_ui.row_info", gname, r.level(), r.points()), 0xFF5E4A38),
                        new SorcererScreen.TipLine(net.minecraft.client.resources.language
                                .I18n.get("jjk.culling_ui.bounty_row", r.bounty(), r.bountyMinutes()), 0xFFA3241B),
                        new SorcererScreen.TipLine(mine
                                ? net.minecraft.client.resources.language.I18n.get("jjk.culling_ui.bounty_mine")
                                : net.minecraft.client.resources.language.I18n.get("jjk.culling_ui.bounty_claim"), 0xFF8C7556));
            } else if (hov) {
                screen.tip(
                        new SorcererScreen.TipLine(r.online() ? r.name()
                                : net.minecraft.client.resources.language.I18n.get("jjk.culling_ui.offline", r.name()), 0xFF241B15),
                        new SorcererScreen.TipLine(net.minecraft.client.resources.language
                                .I18n.get("jjk.culling_ui.row_info", gname, r.level(), r.points()), 0xFF5E4A38),
                        new SorcererScreen.TipLine(mine ? net.minecraft.client.resources.language.I18n.get("jjk.culling_ui.you")
                                : !CullingClient.inGames() ? net.minecraft.client.resources.language.I18n.get("jjk.culling_ui.send_leaver")
                                : r.online() ? net.minecraft.client.resources.language.I18n.get("jjk.culling_ui.send_click")
                                : net.minecraft.client.resources.language.I18n.get("jjk.culling_ui.send_offline"), 0xFF8C7556));
            }
            /* Only other online players can be picked, and only while in the games. */
            if (!mine && r.online() && CullingClient.inGames()) {
                screen.hit(x, ry, w, ROW_H, b -> {
                    if (b != 1) return;
                    SorcererScreen.click();
                    // A second click on the picked row closes the slip.
                    giveTo = r.id().equals(giveTo) ? null : r.id();
                });
            }
            ry += ROW_H;
        }
        if (rows.isEmpty()) Paper.centered(screen.g, net.minecraft.client.resources.language.I18n.get("jjk.culling_ui.empty"),
                x + w / 2, ry + 6, 0xFF8C7556);

        // The pager row sits below a full page of rows even when the last page is short, so the
        // controls don't jump between pages.
        int py = v + 13 + perPage * ROW_H + 3;
        /* An open slip takes the place of the pager and the leave button. */
        CullingBoardPayload.Row target = giveTo == null ? null : rows.stream()
                .filter(r -> r.id().equals(giveTo)).findFirst().orElse(null);
        if (target != null) {
            giveSlip(target, x, py - 1, w);
            return;
        }
        // giveTo is cleared here so a stale pick does not keep the smaller row count reserved for
        // the slip.
        giveTo = null;

        screen.button(x, py, 18, 14, "<", null, SorcererScreen.Btn.WOOD, page > 0, () -> page--);
        Paper.centered(screen.g, net.minecraft.client.resources.language.I18n.get("jjk.culling_ui.page", page + 1, pages),
                x + 50, py + 3, 0xFF5E4A38);
        screen.button(x + 82, py, 18, 14, ">", null, SorcererScreen.Btn.WOOD, page < pages - 1, () -> page++);

        /* Players who left the games get the rejoin button instead. */
        if (!CullingClient.inGames()) {
            rejoin(x, w, py);
            return;
        }
        int kills = CullingClient.kills;
        int lvls = Minecraft.getInstance().player.experienceLevel;
        // Leaving the games needs at least 3 kills and 150 levels. The shown kill count is capped
        // at 3 so the text never reads past the requirement.
        boolean can = kills >= 3 && lvls >= 150;
        /* A second press within four seconds confirms. */
        boolean armed = Ui.now() - leaveArmedAt < 4.0;
        int lw = 96;
        screen.button(x + w - lw, py, lw, 14,
                armed ? net.minecraft.client.resources.language.I18n.get("jjk.culling_ui.confirm")
                        : net.minecraft.client.resources.language.I18n.get("jjk.culling_ui.leave"),
                null, SorcererScreen.Btn.RED, can, () -> {
            // The time is checked again on click rather than using the armed flag from drawing, so
            // the four-second window is measured at the press. A confirmed press disarms by moving
            // the arm time far into the past.
            if (Ui.now() - leaveArmedAt < 4.0) {
                CullingClient.send(2, "", 0);
                leaveArmedAt = -10;
            } else {
                leaveArmedAt = Ui.now();
            }
        });
        /* The requirements, right-aligned under the button. */
        String need = net.minecraft.client.resources.language.I18n.get("jjk.culling_ui.leave_need",
                Math.min(kills, 3), 3, 150);
        Paper.right(screen.g, need, x + w, py + 17, can ? 0xFF3E6B1C : 0xFF8C7556);
        if (screen.over(x + w - lw, py, lw, 14) && !can) {
            screen.tip(new SorcererScreen.TipLine(net.minecraft.client.resources.language
                            .I18n.get("jjk.culling_ui.leave_tip"),
                                    0xFF241B15),
                    new SorcererScreen.TipLine(net.minecraft.client.resources.language
                            .I18n.get("jjk.culling_ui.leave_tip2", 3, 150),
                            0xFF5E4A38));
        }
    }

    /**
     * The give slip for the picked player: buttons to send levels or to put a
     * bounty on them. {@code y} is the slip's top.
     */
    private void giveSlip(CullingBoardPayload.Row target, int x, int y, int w) {
        int h = 56;
        Paper.blit(screen.g, "card_selected", x, y, w, h);
        /* The recipient's face in a well. */
        Paper.blit(screen.g, "well", x + 5, y + 5, 24, 24);
        face(target.id(), x + 9, y + 9, 16, 0xFFFFFFFF);

        int have = Minecraft.getInstance().player.experienceLevel;
        int bw = 26;
        int gap = 3;
        int cw = 12;
        /* The amount buttons end left of the close button. */
        int bx = x + w - 6 - cw - 5 - 4 * bw - 3 * gap;

        /* First line: the recipient, ellipsized to stop short of the amount buttons. */
        Paper.text(screen.g, Paper.ellipsize(net.minecraft.client.resources.language
                .I18n.get("jjk.culling_ui.send_to", target.name()), bx - x - 40), x + 34, y + 7, 0xFF241B15);
        /* The player's own levels, which the buttons spend. */
        Paper.glyph(screen.g, "orb", x + 34, y + 19, 0xFF4E8A22);
        Paper.text(screen.g, net.minecraft.client.resources.language
                .I18n.get(have == 1 ? "jjk.culling_ui.have_one" : "jjk.culling_ui.have", have),
                x + 45, y + 19, 0xFF3E6B1C);
        for (int n : new int[]{1, 5, 10, 30}) {
            final int amount = n;
            screen.button(bx, y + 9, bw, 16, "+" + n, null, SorcererScreen.Btn.RED, have >= n,
                    () -> CullingClient.send(3, target.id(), amount));
            if (screen.over(bx, y + 9, bw, 16)) screen.tip(
                    new SorcererScreen.TipLine(net.minecraft.client.resources.language
                            .I18n.get(n == 1 ? "jjk.culling_ui.send_n_one" : "jjk.culling_ui.send_n",
                                    n, target.name()), 0xFF241B15),
                    new SorcererScreen.TipLine(have >= n
                            ? net.minecraft.client.resources.language.I18n.get("jjk.culling_ui.send_final")
                            : net.minecraft.client.resources.language.I18n.get("jjk.culling_ui.send_poor"), 0xFF5E4A38));
            bx += bw + gap;
        }

        /* Second line: the bounty on this player, or buttons to put one. */
        int by = y + 33;
        bountyIcon(x + 34, by + 3);
        // An empty myBounty means the player has no bounty out.
        boolean mineOut = !CullingClient.myBounty.isEmpty();
        boolean onThem = target.bounty() > 0;
        String state = onThem
                ? net.minecraft.client.resources.language.I18n.get("jjk.culling_ui.bounty_on", target.bounty(), target.bountyMinutes())
                : mineOut
                        ? net.minecraft.client.resources.language.I18n.get("jjk.culling_ui.bounty_out")
                        : net.minecraft.client.resources.language.I18n.get("jjk.culling_ui.bounty_put");
        /* The state text stops short of the bounty buttons. */
        int bbx = x + w - 6 - 4 * bw - 3 * gap;
        Paper.text(screen.g, Paper.ellipsize(state, bbx - x - 50), x + 45, by + 4, onThem ? 0xFFA3241B : 0xFF5E4A38);
        for (int n : new int[]{5, 15, 30, 50}) {
            final int amount = n;
            /* Disabled while a bounty is out on either side or the player can't afford it. */
            boolean ok = !onThem && !mineOut && have >= n;
            screen.button(bbx, by, bw, 16, String.valueOf(n), null, SorcererScreen.Btn.WOOD, ok,
                    () -> CullingClient.send(5, target.id(), amount));
            if (screen.over(bbx, by, bw, 16)) screen.tip(
                    new SorcererScreen.TipLine(net.minecraft.client.resources.language
                            .I18n.get("jjk.culling_ui.bounty_of", n, target.name()), 0xFF241B15),
                    new SorcererScreen.TipLine(net.minecraft.client.resources.language
                            .I18n.get("jjk.culling_ui.bounty_tip"), 0xFF5E4A38));
            bbx += bw + gap;
        }

        /* Close button. */
        int cx = x + w - 6 - cw;
        boolean hov = screen.over(cx, y + 11, cw, cw);
        Paper.blit(screen.g, hov ? "button_hover" : "button", cx, y + 11, cw, cw);
        Paper.glyph(screen.g, "close", cx + 2, y + 13, 0xFFF6ECD0);
        if (hov) screen.tip(new SorcererScreen.TipLine(net.minecraft.client.resources.language
                .I18n.get("jjk.culling_ui.close"), 0xFF241B15));
        screen.hit(cx, y + 11, cw, cw, b -> { if (b == 1) { SorcererScreen.click(); giveTo = null; } });
    }

    /** The rejoin button for players who left the games; it costs five levels. */
    private void rejoin(int x, int w, int py) {
        int lvls = Minecraft.getInstance().player.experienceLevel;
        boolean can = lvls >= 5;
        boolean armed = Ui.now() - rejoinArmedAt < 4.0;
        int lw = 96;
        screen.button(x + w - lw, py, lw, 14,
                armed ? net.minecraft.client.resources.language.I18n.get("jjk.culling_ui.confirm")
                        : net.minecraft.client.resources.language.I18n.get("jjk.culling_ui.rejoin"),
                null, SorcererScreen.Btn.RED, can, () -> {
            if (Ui.now() - rejoinArmedAt < 4.0) {
                CullingClient.send(4, "", 0);
                rejoinArmedAt = -10;
            } else {
                rejoinArmedAt = Ui.now();
            }
        });
        String need = can
                ? net.minecraft.client.resources.language.I18n.get("jjk.culling_ui.rejoin_cost", 5)
                : net.minecraft.client.resources.language.I18n.get(5 - lvls == 1
                        ? "jjk.culling_ui.rejoin_need_one" : "jjk.culling_ui.rejoin_need", 5 - lvls);
        Paper.right(screen.g, need, x + w, py + 17, can ? 0xFF3E6B1C : 0xFF8C7556);
        if (screen.over(x + w - lw, py, lw, 14)) screen.tip(
                new SorcererScreen.TipLine(net.minecraft.client.resources.language
                        .I18n.get("jjk.culling_ui.rejoin_tip"), 0xFF241B15),
                new SorcererScreen.TipLine(net.minecraft.client.resources.language
                        .I18n.get("jjk.culling_ui.rejoin_tip2", 5), 0xFF5E4A38));
    }

    /** The grade's name in the game's language. */
    static String gradeName(Grade g) {
        return Tr.s("jjk.grade." + g.name().toLowerCase(java.util.Locale.ROOT), g.displayName);
    }

    /**
     * An outbreak names its grade by display name; known grades become their
     * translated name, any other name passes through untouched.
     */
    private static String outbreakGrade(String en) {
        // Matching goes by English display name. An unmatched name is shown as received.
        for (Grade g : Grade.values()) if (g.displayName.equals(en)) return gradeName(g);
        return en;
    }

    /**
     * Draws a player's face from the skin cache by UUID, tinted; an id that is
     * not a UUID draws nothing.
     */
    private void face(String id, int x, int y, int size, int tint) {
        // UUID.fromString throws IllegalArgumentException on a malformed id, which is caught so a
        // bad id skips the face instead of breaking the frame.
        try {
            net.minecraft.world.item.component.ResolvableProfile profile =
                    net.minecraft.world.item.component.ResolvableProfile
                            .createUnresolved(java.util.UUID.fromString(id));
            var info = Minecraft.getInstance().playerSkinRenderCache().getOrDefault(profile);
            net.minecraft.client.gui.components.PlayerFaceExtractor
                    .extractRenderState(screen.g, info.playerSkin(), x, y, size, tint);
        } catch (IllegalArgumentException ignored) { /* not a uuid; nothing to draw */ }
    }

    /* The rule sections in order; each has a title key and a ".text" key. */
    private static final String[] RULES = {
            "entry", "points", "death", "sharing", "map", "bounties", "leaving", "coming_back"};

    /** The rules, in a scrolled panel. */
    private void rules(int x, int v, int w) {
        int off = screen.beginScroll(SorcererScreen.Tab.CULLING, x - 2, v, w + 4, screen.cbot - v);
        int y = v + 2 - off;
        int start = y;
        for (String s : RULES) {
            String k = "jjk.culling_ui.rule." + s;
            y += screen.section(x, y, w - 6, net.minecraft.client.resources.language.I18n.get(k), 0xFFA3241B);
            // Every rule text gets the same arguments (3 kills, 150 levels, 5 levels), in line
            // with the leave and rejoin requirements used in this class.
            y = Paper.paragraph(screen.g, net.minecraft.client.resources.language
                    .I18n.get(k + ".text", 3, 150, 5),
                    x + 10, y, w - 18, 0xFF5E4A38, 6) + 6;
        }
        // The scroll height is measured from the unscrolled start, so the offset doesn't change
        // the content size.
        screen.endScroll(SorcererScreen.Tab.CULLING, y - start + 4);
    }

    private void map(int x, int v, int w) {
        Minecraft mc = Minecraft.getInstance();
        /* The map fills the page down to the footer line. */
        int h = screen.cbot - v - 12;
        /* Only players in the games see the map. */
        if (!CullingClient.inGames()) {
            Paper.centered(screen.g, net.minecraft.client.resources.language.I18n.get("jjk.culling_ui.map_leaver"),
                    x + w / 2, v + h / 2 - 4, 0xFF8C7556);
            return;
        }
        CullingClient.requestMap(false);
        /* Bounds, for the wheel: a scroll outside this rectangle is not the map's. */
        mapRect = new int[]{x, v, w, h};
        /* A one-pixel frame and the paper behind the chart. */
        screen.g.fill(x - 1, v - 1, x + w + 1, v + h + 1, 0xFF4A3A28);
        screen.g.fill(x, v, x + w, v + h, 0xFFE3D3B0);
        /* Until the map has arrived, say it is loading. */
        if (!CullingClient.hasMap()) {
            Paper.centered(screen.g, net.minecraft.client.resources.language
                    .I18n.get("jjk.culling_ui.map_loading"), x + w / 2, v + h / 2 - 4, 0xFF8C7556);
            return;
        }
        /* The first view is centred on the player. */
        if (Double.isNaN(viewX)) {
            viewX = mc.player.getX();
            viewZ = mc.player.getZ();
        }
        /* The chart and everything on it, clipped to the panel. Markers go through
         * the same world-to-screen mapping, so they stay in place when panning or
         * zooming. */
        screen.g.enableScissor(x, v, x + w, v + h);
        // wx0/wz0 is the world point at the panel's top-left corner: the centre less half the
        // panel in blocks. Every marker, the player arrow and the footer coordinates map through
        // this same corner and zoom.
        double wx0 = viewX - w / 2.0 / zoom;
        double wz0 = viewZ - h / 2.0 / zoom;
        // The map texture covers this many blocks on each side from the map origin. It is drawn
        // scaled by zoom and offset from the same corner, so it lines up with the markers.
        int span = 3088;
        int tx0 = (int) Math.round(x + (CullingClient.mapOriginX - wx0) * zoom);
        int tz0 = (int) Math.round(v + (CullingClient.mapOriginZ - wz0) * zoom);
        screen.g.blit(CullingClient.MAP_TEXTURE, tx0, tz0, tx0 + Math.round(span * zoom),
                tz0 + Math.round(span * zoom), 0f, 1f, 0f, 1f);

        CullingMapPayload m = CullingClient.map;
        String me = mc.player.getStringUUID();
        String hovered = null;
        String hoveredSub = null;
        for (CullingMapPayload.Marker mk : m.markers()) {
            /* Outbreaks (kind 2) are drawn as an area labelled with their grade. */
            if (mk.kind() == 2) {
                // Outbreak circles are 64 blocks in radius but never shrink below 10 px, so they
                // stay visible and hoverable when zoomed out.
                int r = Math.max(10, Math.round(64f * zoom));
                int px = (int) Math.round(x + (mk.x() - wx0) * zoom);
                int pz = (int) Math.round(v + (mk.z() - wz0) * zoom);
                Paper.blit(screen.g, "map_area", px - r, pz - r, r * 2, r * 2, 0xFFC0282A);
                String gn = outbreakGrade(mk.name());
                int tw = Paper.font().width(gn);
                screen.g.fill(px - tw / 2 - 2, pz - 5, px + tw / 2 + 2, pz + 5, 0xFF241B15);
                Paper.text(screen.g, gn, px - tw / 2, pz - 4, 0xFFFF5A4A);
                if (Math.hypot(screen.mouseX - px, screen.mouseY - pz) <= r) {
                    hovered = gn;
                    // Only the last hovered marker in list order wins, so when markers overlap, a
                    // later one replaces the tooltip text of an earlier one.
                    hoveredSub = outbreakLeft(mk.id());
                }
                continue;
            }
            boolean vessel = mk.kind() == 1;
            // Vessel circles are 16 blocks and player circles 48 blocks in radius. Each has a
            // minimum pixel radius (5 and 8 px) so it stays visible at low zoom.
            int r = Math.max(vessel ? 5 : 8, Math.round((vessel ? 16 : 48) * zoom));
            int px = (int) Math.round(x + (mk.x() - wx0) * zoom);
            int pz = (int) Math.round(v + (mk.z() - wz0) * zoom);
            /* The vessel, hunted players (kind 3), yourself and the others each get their own tint. */
            int tint = vessel ? 0xFFFFA62B : mk.kind() == 3 ? 0xFFC42822 : mk.id().equals(me) ? 0xFF4FB06A : 0xFF3D7BFF;
            Paper.blit(screen.g, "map_area", px - r, pz - r, r * 2, r * 2, tint);
            /* Face size follows the marker size. */
            int fs = Mth.clamp(Math.round(r * 0.6f), 6, 12);
            if (vessel) {
                screen.g.fill(px - 5, pz - 5, px + 5, pz + 5, 0xFF8A4A10);
                Paper.blit(screen.g, "vessel_face", px - 4, pz - 4, 8, 8);
            } else {
                // The fs % 2 term widens the backing square by one pixel for odd sizes, so it
                // still frames the face evenly on the right and bottom.
                screen.g.fill(px - fs / 2 - 1, pz - fs / 2 - 1, px + fs / 2 + 1 + fs % 2,
                        pz + fs / 2 + 1 + fs % 2, 0xFF241B15);
                face(mk.id(), px - fs / 2, pz - fs / 2, fs, 0xFFFFFFFF);
            }
            // The hover radius is at least 6 px, so the smallest markers can still be pointed at.
            if (Math.hypot(screen.mouseX - px, screen.mouseY - pz) <= Math.max(r, 6)) {
                hovered = vessel ? net.minecraft.client.resources.language.I18n.get("jjk.culling_ui.vessel") : mk.name();
                /* Hunted players are labelled as such. */
                if (mk.kind() == 3) {
                    hoveredSub = net.minecraft.client.resources.language.I18n.get("jjk.culling_ui.hunted");
                }
            }
        }

        /* The player's own arrow, turned to where they face. */
        int yx = (int) Math.round(x + (mc.player.getX() - wx0) * zoom);
        int yz = (int) Math.round(v + (mc.player.getZ() - wz0) * zoom);
        org.joml.Matrix3x2fStack pose = screen.g.pose();
        pose.pushMatrix();
        pose.translate(yx, yz);
        // The 180 degree offset turns the arrow to match the player's yaw, with north up and the
        // texture drawn around its own centre.
        pose.rotate((float) Math.toRadians(mc.player.getYRot() + 180));
        screen.g.blit(PLAYER_POINTER, -4, -4, 4, 4, 0f, 1f, 0f, 1f);
        pose.popMatrix();
        screen.g.disableScissor();

        /* The compass is anchored to the map panel. */
        compass(x, v, w, h);
        /* Footer: the world coordinates under the cursor, or help when it is off the map. */
        boolean inMap = screen.mouseX >= x && screen.mouseY >= v
                && screen.mouseX < x + w && screen.mouseY < v + h;
        // Math.floor rather than a cast, so negative world coordinates round toward minus
        // infinity. A cursor half a block west of 0 reads -1, not 0.
        int wx = (int) Math.floor(wx0 + (screen.mouseX - x) / zoom);
        int wz = (int) Math.floor(wz0 + (screen.mouseY - v) / zoom);
        String foot = inMap
                ? net.minecraft.client.resources.language.I18n.get("jjk.culling_ui.coords", wx, wz)
                : net.minecraft.client.resources.language.I18n.get("jjk.culling_ui.map_help");
        Paper.text(screen.g, foot, x, v + h + 3, 0xFF5E4A38);
        Paper.right(screen.g, net.minecraft.client.resources.language
                .I18n.get("jjk.culling_ui.map_update"), x + w, v + h + 3, 0xFF8C7556);

        // Marker tooltips only show when the cursor is inside the panel, since markers clipped by
        // the scissor can still pass the hover test.
        if (hovered != null && inMap) {
            screen.tip(new SorcererScreen.TipLine(hovered, 0xFF241B15),
                    new SorcererScreen.TipLine(hoveredSub != null ? hoveredSub
                            : net.minecraft.client.resources.language.I18n.get("jjk.culling_ui.map_circle"), 0xFF5E4A38));
        }
        /* Only a press on the map starts a drag. */
        screen.hit(x, v, w, h, b -> { if (b == 1) draggingMap = true; });
    }

    /** Time left on an outbreak, from the tick after the colon in its id; empty if that is not a number. */
    private static String outbreakLeft(String id) {
        long ticks;
        try {
            // The id is read as a text prefix, a colon, then the outbreak's end tick. Without a
            // colon, indexOf gives -1 and the whole id is parsed.
            ticks = Long.parseLong(id.substring(id.indexOf(':') + 1)) - CullingClient.mapAge();
        } catch (NumberFormatException e) {
            // A non-numeric tick yields an empty subtitle instead of throwing mid-frame.
            return "";
        }
        // Negative time left is floored to zero, so an expired outbreak reads zero hours rather
        // than a negative value. For example 30500 ticks is 30 hours, which shows as 1 day 6
        // hours.
        long hours = Math.max(0, ticks) / 1000; // 1000 ticks to an in-game hour
        long days = hours / 24;
        hours %= 24;
        String h = net.minecraft.client.resources.language.I18n.get(hours == 1 ? "jjk.culling_ui.hour" : "jjk.culling_ui.hours", hours);
        return days > 0 ? net.minecraft.client.resources.language.I18n.get("jjk.culling_ui.left_dh", net.minecraft.client.resources.language
                .I18n.get(days == 1 ? "jjk.culling_ui.day" : "jjk.culling_ui.days", days), h) :
                net.minecraft.client.resources.language.I18n.get("jjk.culling_ui.left", h);
    }

    private static final Identifier BOUNTY_ICON = JJK.id("textures/mob_effect/hunted.png");

    /** Draws the hunted effect's icon as the bounty mark. */
    private void bountyIcon(int x, int y) {
        screen.g.blit(BOUNTY_ICON, x, y, x + 9, y + 9, 0f, 1f, 0f, 1f);
    }

    private static final Identifier PLAYER_POINTER = Identifier.withDefaultNamespace("textures/map/decorations/player.png");

    private void compass(int x, int top, int w, int h) {
        int ink = 0xFF5E4A38;
        Paper.centered(screen.g, net.minecraft.client.resources.language.I18n.get("jjk.culling_ui.north"), x + w / 2, top + 2, 0xFFA3241B);
        Paper.centered(screen.g, net.minecraft.client.resources.language.I18n.get("jjk.culling_ui.south"), x + w / 2, top + h - 10, ink);
        Paper.text(screen.g, net.minecraft.client.resources.language.I18n.get("jjk.culling_ui.west"), x + 3, top + h / 2 - 4, ink);
        Paper.right(screen.g, net.minecraft.client.resources.language.I18n.get("jjk.culling_ui.east"), x + w - 3, top + h / 2 - 4, ink);
        /* A small cross in the corner with a red spike pointing north. */
        int cx = x + w - 16;
        int cy = top + 16;
        screen.g.fill(cx, cy - 9, cx + 1, cy + 10, 0xFF4A3A28);
        screen.g.fill(cx - 9, cy, cx + 10, cy + 1, 0xFF4A3A28);
        screen.g.fill(cx - 1, cy - 9, cx + 2, cy - 4, 0xFFA3241B);
        screen.g.fill(cx - 2, cy - 2, cx + 3, cy + 3, 0xFF4A3A28);
    }

    /** Pans the map while it is being dragged: the ground follows the cursor. */
    boolean drag(double dx, double dy) {
        // A drag started on the map stops panning once another sub-tab opens, though the flag
        // stays set until release.
        if (sub != Sub.MAP || !draggingMap) return false;
        // Dividing by zoom turns the pixel delta into blocks, and subtracting moves the centre
        // against the drag so the ground follows the cursor. At zoom 0.5 a 10 px drag moves the
        // view 20 blocks.
        viewX -= dx / zoom;
        viewZ -= dy / zoom;
        return true;
    }

    /** The drag is over, wherever the cursor let go. */
    void release() {
        draggingMap = false;
    }

    /**
     * Zooms the chart about the point under the pointer, so that point stays
     * under the cursor. True when the wheel was used over the map.
     */
    boolean scroll(double mx, double my, double amount) {
        // mapRect stays null until the map page has painted once with the map available. Until
        // then the wheel goes to the screen.
        if (sub != Sub.MAP || mapRect == null) return false;
        int x = mapRect[0];
        int top = mapRect[1];
        int w = mapRect[2];
        int h = mapRect[3];
        // The half-open test matches the painted panel, so a scroll on the right or bottom edge
        // pixel belongs to whatever lies beyond it.
        if (mx < x || my < top || mx >= x + w || my >= top + h) return false;
        // The old scale must be kept because the anchor step below needs both the old and the new
        // zoom.
        float old = zoom;
        // Each wheel notch multiplies or divides the zoom by 1.25 (0.8 = 1/1.25), so in and out
        // steps cancel when clamping doesn't interfere. A zero amount counts as zooming out.
        zoom = Mth.clamp(zoom * (amount > 0 ? 1.25f : 0.8f), MIN_ZOOM, MAX_ZOOM);
        /* Anchor the world point under the pointer: solve for the centre that
         * keeps it still at the new scale. */
        double ox = mx - (x + w / 2.0);
        double oz = my - (top + h / 2.0);
        // Zoom is pixels per block, so a pointer offset of ox pixels from the centre is ox/zoom
        // blocks away. Shifting the centre by ox/old - ox/zoom keeps that world point under the
        // cursor. At 100 px off-centre, zooming from 0.5 to 0.625 moves the centre 200 - 160 = 40
        // blocks toward the pointer.
        viewX += ox / old - ox / zoom;
        viewZ += oz / old - oz / zoom;
        return true;
    }
}
