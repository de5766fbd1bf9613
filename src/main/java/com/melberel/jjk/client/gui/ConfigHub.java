package com.melberel.jjk.client.gui;

import com.melberel.jjk.client.gui.menu.Paper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.config.ModConfigs;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.jspecify.annotations.Nullable;

/**
 * Hub screen for the mod's settings: one card per config type plus the HUD
 * editor, each opening its own screen, with a Done button in the footer.
 */
public final class ConfigHub extends Screen {

  /** When set, the hub shows a note that a restart is needed. */
  static boolean restartNeeded;

  private static final int HEADER = 30;
  private static final int CARD_H = 40;
  private static final int GAP = 5;

  private final @Nullable Screen parent;
  /**
   * Left, top, right, bottom of the drawn window; placeholder until init lays it out.
   */
  private int[] win = {0, 0, 1, 1};

  /** The {@link HubCard}s only, without the Done button. */
  public final List<HubCard> cards = new ArrayList<>();

  public ConfigHub(@Nullable Screen parent) {
    super(Component.translatable("jjk.config.hub.title"));
    this.parent = parent;
  }

  private static @Nullable ModConfig config(ModConfig.Type type) {
    for (var cfg : ModConfigs.getConfigSet(type))
      if (cfg.getModId().equals("jjk")) return cfg;
    return null;
  }

  @Override
  protected void init() {
    // init runs again on every resize, so the list is emptied first to avoid holding stale cards
    // twice.
    cards.clear();
    var w = Math.min(340, width - 24);
    // Header, four cards, the optional restart note and the footer in one window.
    var bodyH = CARD_H * 4 + GAP * 3 + 12 + (restartNeeded ? 16 : 0);
    var h = HEADER + bodyH + 12 + 26;
    var x = (width - w) / 2;
    // The window is centred vertically but never starts above 4px, so on short screens it runs off
    // the bottom instead of the top.
    var y = Math.max(4, (height - h) / 2);
    // The background and the Done button both read these edges, so they must be set before either
    // is placed.
    win = new int[] {x, y, x + w, y + h};

    var rowX = x + 10;
    var rowW = w - 20;
    var rowY = y + HEADER + 12;
    card("server", ModConfig.Type.SYNCED, "domain", rowX, rowY, rowW, CARD_H);
    card("client", ModConfig.Type.CLIENT, "eye", rowX, rowY + CARD_H + GAP, rowW, CARD_H);
    card("startup", ModConfig.Type.STARTUP, "repeat", rowX, rowY + (CARD_H + GAP) * 2, rowW, CARD_H);
    var hud = new HubCard("hud", Component.translatable("jjk.config.hud_editor"),
        Component.translatable("jjk.config.hub.hud"), "grip",
        b -> minecraft.gui.setScreen(new HudEditor(this)),
        rowX, rowY + (CARD_H + GAP) * 3, rowW, CARD_H);
    // The HUD editor is only usable inside a world; outside one it stays greyed with an
    // explanatory tooltip.
    hud.active = minecraft.level != null; // layout only means anything in a world
    if (!hud.active) hud.setTooltip(Tooltip.create(
        Component.translatable("jjk.config.hub.need_world")));
    addRenderableWidget(hud);
    cards.add(hud);

    var done = CfgWidgets.done(this::onClose);
    // Pinned 10px from the right edge and 24px above the bottom, inside the footer under the
    // separator.
    done.setPosition(win[2] - 10 - done.getWidth(), win[3] - 24);
    addRenderableWidget(done);
  }

  private void card(String id, ModConfig.Type type, String icon, int x, int y, int w, int h) {
    var mc = config(type);
    // Only the server and client ids have their own file; any other id, including startup, maps to
    // the common file.
    var file = id.equals("server") ? "jjk.server.toml"
        : id.equals("client") ? "jjk.client.toml" : "jjk.common.toml";
    var title = Component.translatable("jjk.configuration.section." + file);
    var card = new HubCard(id, title, Component.translatable("jjk.config.hub." + id), icon,
        b -> {
          var c = (HubCard) b;
          // A locked card stays active so it still receives clicks; the click only starts the
          // shake.
          if (c.locked) { c.rattle = 1f; return; } // locked: shake instead of opening
          if (mc != null) minecraft.gui.setScreen(new ConfigSection(this, type, mc,
              Component.translatable("jjk.configuration.section." + file + ".title",
                  "Kaisen Crafting")));
        }, x, y, w, h);
    // A missing config and one whose spec has not loaded both count as not ready.
    var loaded = mc != null && ((ModConfigSpec) mc.getSpec()).isLoaded(); // grey out when not ready
    if (!loaded) {
      card.active = false;
      card.setTooltip(Tooltip.create(Component.translatable("jjk.config.hub.need_world")));
    } else if (type == ModConfig.Type.SYNCED && ConfigSection.remote() && !ConfigSection.op()) {
      card.locked = true; // shown but locked for non-operators on a remote server
      card.setTooltip(Tooltip.create(Component.translatable("jjk.config.hub.locked")));
    } else if (type == ModConfig.Type.SYNCED && ConfigSection.remote()) {
      card.setTooltip(Tooltip.create(Component.translatable("jjk.config.hub.op_remote")));
    }
    addRenderableWidget(card);
    cards.add(card);
  }

  @Override
  public void onClose() {
    minecraft.gui.setScreen(parent);
  }

  @Override
  public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float pt) {
    // The panorama only appears on the title flow; in a world the game stays visible behind the
    // window.
    if (minecraft.level == null) extractPanorama(g, pt);
    CfgWidgets.window(g, width, height, win, HEADER, 0, title);
    // Separator above the footer.
    g.fill(win[0], win[3] - 30, win[2], win[3] - 29, 0xFF2E2923);
    if (restartNeeded) {
      var note = Component.translatable("jjk.config.hub.restart");
      var nx = win[0] + 12;
      // The note sits 46px above the bottom, just over the separator at 30px, in the room reserved
      // by the extra 16px of body height.
      var ny = win[3] - 46;
      CfgWidgets.text(g, note, nx, ny, 0xFFD5503C);
    }
  }

  /** A clickable card with an icon, a title and a subtitle. */
  public final class HubCard extends Button.Plain {

    public final String id;
    private final Component sub;
    private final String icon;
    public boolean locked;
    /** 0..1: the shake after a refused click, decaying to 0. */
    float rattle;
    /** Frame clock for the rattle decay. */
    private final Ui.Clock clock = new Ui.Clock();

    HubCard(String id, Component title, Component sub, String icon,
            Button.OnPress press, int x, int y, int w, int h) {
      super(x, y, w, h, title, press, DEFAULT_NARRATION);
      this.id = id;
      this.sub = sub;
      this.icon = icon;
    }

    // Ellipsized strings, cached per width and lock state.
    private int shownFor = -1;
    private boolean shownLocked;
    private String shownTitle = "", shownSub = "";

    @Override
    protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float pt) {
      rattle = Ui.approach(rattle, 0f, 5f, clock.tick());
      var hover = (isHovered() || isFocused()) && active;
      var a = active ? 1f : 0.5f;
      // Shake offset is up to 3px each side and shrinks to nothing as rattle decays to 0.
      var dx = getX() + Math.round(rattle * (float) Math.sin(Ui.now() * 60) * 3);
      var y = getY();
      var w = getWidth();
      var h = getHeight();
      // Re-fit when the width or the lock state changes; 56px stay free for icon and padding.
      if (shownFor != w || shownLocked != locked) {
        shownFor = w; shownLocked = locked;
        shownTitle = Paper.ellipsize(getMessage().getString(), w - 56);
        shownSub = Paper.ellipsize((locked ? Component.translatable("jjk.config.hub.locked_short") : sub).getString(), w - 56);
      }
      // Card body, with a 2px accent edge while hovered.
      g.fill(dx, y, dx + w, y + h, CfgWidgets.fade(hover ? 0xFF332D26 : 0xFF27231E, a));
      if (hover) g.fill(dx, y, dx + 2, y + h, 0xFFD5503C);
      var ix = dx + 10;
      var iy = y + (h - 20) / 2;
      g.fill(ix, iy, ix + 20, iy + 20, CfgWidgets.fade(0xFF1B1815, a));
      Paper.glyph(g, locked ? "lock" : icon, ix + 6, iy + 6,
          CfgWidgets.fade(locked ? 0xFFD5503C : 0xFFEFE6D2, a));
      CfgWidgets.text(g, shownTitle, dx + 40, y + h / 2 - 10,
          CfgWidgets.fade(locked ? 0xFFD5503C : 0xFFEFE6D2, a));
      CfgWidgets.text(g, shownSub, dx + 40, y + h / 2 + 2,
          CfgWidgets.fade(0xFFA89C86, a));
      if (!locked)
        Paper.glyph(g, "chevron", dx + w - 16 + (hover ? 1 : 0), y + (h - 8) / 2,
            CfgWidgets.fade(hover ? 0xFFEFE6D2 : 0xFF6F6657, a));
    }
  }
}
