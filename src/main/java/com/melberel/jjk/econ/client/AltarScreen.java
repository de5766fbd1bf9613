/*
 * Draws the client screen for the altar container menu: a background cut from one 256×256 sheet,
 * an animated overlay and a moving rune while the menu's slot 2 holds an item, and both labels in
 * a parchment colour. The static register handler binds the altar menu type to this screen's
 * constructor.
 */
package com.melberel.jjk.econ.client;

import com.melberel.jjk.JJK;
import com.melberel.jjk.econ.AltarMenu;
import com.melberel.jjk.econ.ProgItems;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * Screen for the cursed altar menu.
 */
@EventBusSubscriber(modid = "jjk", value = Dist.CLIENT)
public class AltarScreen extends AbstractContainerScreen<AltarMenu> {

  /**
   * The panel is read from the sheet's top-left corner, and the overlay and rune sprites come from
   * columns 190 and 180 of row 0.
   */
  private static final Identifier BG = JJK.id("textures/gui/cursed_loom.png");
  /** Parchment text colour. */
  private static final int PAPER = 0xFFE2D6B6;

  public AltarScreen(final AltarMenu menu, final Inventory inv, final Component title) {
    super(menu, inv, title);
    // The title and inventory labels both start 14 px in; the inventory label keeps the
    // superclass's default y.
    this.titleLabelX = 14;
    this.titleLabelY = 5;
    this.inventoryLabelX = 14;
  }

  @Override
  public void extractBackground(final GuiGraphicsExtractor g, final int mx, final int my,
      final float pt) {
    super.extractBackground(g, mx, my, pt);
    g.blit(RenderPipelines.GUI_TEXTURED, BG, this.leftPos, this.topPos,
        0, 0, this.imageWidth, this.imageHeight, 256, 256);

    // Animate while slot 2 holds an item.
    if (menu.getSlot(2).hasItem()) {
      final long ms = System.currentTimeMillis();
      if (ms / 450 % 2 == 0) { // blinks every 450 ms
        g.blit(RenderPipelines.GUI_TEXTURED, BG, this.leftPos + 46, this.topPos + 20,
            190, 0, 49, 46, 256, 256);
      }
      final double t = (ms % 1600) / 1600.0;
      // Eases the rune between y offsets 20 and 52 over a 1600 ms cycle: t = 0 gives 20, t = 0.25
      // gives 36, t = 0.5 gives 52, and then it returns.
      final int rune = 20 + (int) Math.round((1.0 - Math.cos(t * Math.PI * 2)) * 0.5 * 32);
      g.blit(RenderPipelines.GUI_TEXTURED, BG, this.leftPos + 72, this.topPos + rune,
          180, 0, 5, 14, 256, 256);
    }
  }

  @Override
  protected void extractLabels(final GuiGraphicsExtractor g, final int mx, final int my) {
    // The trailing false turns the text shadow off for both labels.
    g.text(this.font, this.title.getVisualOrderText(), this.titleLabelX, this.titleLabelY, PAPER,
        false);
    g.text(this.font, this.playerInventoryTitle.getVisualOrderText(), this.inventoryLabelX,
        this.inventoryLabelY, PAPER, false);
  }

  /** Registers {@link AltarScreen} for the altar menu. */
  @SubscribeEvent
  static void register(final RegisterMenuScreensEvent e) {
    e.register(ProgItems.ALTAR_MENU.get(),
        (menu, inv, title) -> new AltarScreen(menu, inv, title));
  }
}
