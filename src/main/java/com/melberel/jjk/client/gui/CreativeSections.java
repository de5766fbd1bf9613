package com.melberel.jjk.client.gui;

import com.melberel.jjk.JJK;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SmithingTemplateItem;

/**
 * Sectioned creative tab: items are grouped by section, each group led by a
 * row of empty slots over which a banner with the section's name is drawn.
 */
public final class CreativeSections {

  private CreativeSections() { }

  /**
   * The sections of the tab. TALISMANS is the fallback for items no other
   * rule claims.
   */
  public enum Section {
    OBJECTS(0, 0xD0300608),
    TALISMANS(1, 0xC8401A18),
    TOOLS(2, 0xC8082420),
    FOOD(3, 0xC80C1030),
    MATERIALS(4, 0xC80A0C1C),
    BLOCKS(5, 0xC02A3A18),
    SORCERERS(6, 0xC0183A2A),
    SPIRITS(7, 0xD0140A24),
    LORE(8, 0xC8241830);

    /** The section's name as the banner shows it, translated. */
    public Component title() {
      return Component.translatable(
          "jjk.creative.section." + name().toLowerCase(Locale.ROOT));
    }

    // Row of the banner art in the atlas, and the colour of the label plate.
    final int row;
    final int label;
    Section(int row, int label) { this.row = row; this.label = label; }
  }

  static final Identifier ATLAS =
      JJK.id("textures/gui/creative_banners.png");
  /** 162x18 frames at 2x, stacked in {@link Section} order. */
  private static final int TEX_W = 324;  // textures/gui/creative_banners.png is 2x
  /**
   * Worked example: 9 sections give 18*2*9 = 324 texture pixels of height.
   */
  private static final int TEX_H = 18 * 2 * Section.values().length;

  private static final Set<String> OBJECTS = Set.of("sukuna_finger", "prison_realm",
      "sealed_prison_realm", "rika_ring", "cursed_spirit_orb", "technique_orb",
      "bottle_of_cursed_spirits", "technique_imbuer");
  private static final Set<String> MATERIALS = Set.of("cursed_essence", "raw_curse_chunk",
      "cursed_energy_ingot", "raw_curse_chunk_block", "cursed_energy_block");
  private static final Set<String> TOOLS = Set.of("inventory_curse", "higuruma_gavel");

  /** Banner row index to its section, rebuilt by {@link #layout}. */
  public static final Map<Integer, Section> HEADERS = new LinkedHashMap<>();

  /** A stack's section, decided from its item alone. */
  public static Section of(ItemStack stack) {
    var id = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
    // Spawn eggs: npc_ eggs are sorcerers, the rest spirits.
    if (id.endsWith("_spawn_egg"))
      return id.startsWith("npc_") ? Section.SORCERERS : Section.SPIRITS;
    if (id.equals("lore_book")) return Section.LORE;
    // The rules are tested in this order and the first match wins; a food item listed in MATERIALS
    // would still go to FOOD.
    if (OBJECTS.contains(id) || id.endsWith("_eye")) return Section.OBJECTS;
    if (TOOLS.contains(id) || stack.has(DataComponents.WEAPON))
      return Section.TOOLS;
    if (stack.has(DataComponents.FOOD) || id.equals("throat_medicine"))
      return Section.FOOD;
    if (MATERIALS.contains(id) || id.endsWith("_ore")
        || id.endsWith("cursed_fabric")
        || stack.getItem() instanceof SmithingTemplateItem)
      return Section.MATERIALS;
    if (stack.getItem() instanceof BlockItem) return Section.BLOCKS;
    return Section.TALISMANS;
  }

  /**
   * The sectioned order: stacks bucketed by section in enum order, each group
   * headed by a banner row of 9 empty slots and padded to a full row. Order
   * within a group is kept.
   */
  public static List<ItemStack> layout(Collection<ItemStack> items) {
    // EnumMap iterates in declaration order, which fixes the section order, and sections with no
    // items get no banner.
    var bySection = new EnumMap<Section, List<ItemStack>>(Section.class);
    for (var item : items)
      bySection.computeIfAbsent(of(item), s -> new ArrayList<>()).add(item);
    var out = new ArrayList<ItemStack>();
    // HEADERS is replaced on every layout, so it only describes the most recent list.
    HEADERS.clear();
    for (var group : bySection.entrySet()) {
      // Rows are counted before the 9 blank slots are added; the output length is always a
      // multiple of 9.
      HEADERS.put(out.size() / 9, group.getKey()); // row index of the banner
      for (int i = 0; i < 9; i++) out.add(ItemStack.EMPTY);
      out.addAll(group.getValue());
      while (out.size() % 9 != 0) out.add(ItemStack.EMPTY); // pad to a full row
    }
    return out;
  }

  /** The top visible row for a scroll position, as the creative inventory computes it. */
  static int topRow(int itemSlots, float scroll) {
    // The grid shows 5 rows; worked example: 50 slots give 6 rows, so 1 row of overflow, and
    // scroll 0.5 rounds to top row 1.
    int overflow = (itemSlots + 8) / 9 - 5;
    return Math.max((int) (scroll * overflow + 0.5D), 0);
  }

  /** Paints the banners of the visible rows over the grid and records which rows carry one. */
  public static void render(GuiGraphicsExtractor g, Font font,
      int bx, int by, int itemSlots, float scroll) {
    // Bit r is set when visible row r carries a banner.
    int seen = 0;
    int first = topRow(itemSlots, scroll);
    // Only the 5 visible rows are checked, matching the 45 slots that underBanner accepts.
    for (int r = 0; r < 5; r++) {
      var s = HEADERS.get(first + r);
      if (s == null) continue;
      seen |= 1 << r;
      int x0 = bx + 8, y0 = by + 17 + r * 18;
      // The source region is 324x36 at 2x and is drawn at 162x18; the section's row selects a 36px
      // band.
      g.blit(RenderPipelines.GUI_TEXTURED, ATLAS, x0, y0, 0f, s.row * 36, 162, 18, 324, 36, TEX_W, TEX_H);
      // Recessed frame: dark top/left, light bottom/right.
      g.fill(x0, y0, x0 + 162, y0 + 1, 0xFF373737);
      g.fill(x0, y0 + 1, x0 + 1, y0 + 18, 0xFF373737);
      g.fill(x0 + 1, y0 + 17, x0 + 162, y0 + 18, 0xFFFFFFFF);
      g.fill(x0 + 161, y0 + 1, x0 + 162, y0 + 17, 0xFFFFFFFF);
      var label = s.title();
      // Label plate in the section's colour with a light top line, then the name.
      int tw = font.width(label);
      g.fill(x0 + 3, y0 + 3, x0 + 11 + tw, y0 + 15, s.label);
      g.fill(x0 + 3, y0 + 3, x0 + 11 + tw, y0 + 4, 0x30FFFFFF);
      g.text(font, label, x0 + 7, y0 + 5, 0xFFF4EEE0, true);
    }
    // Recorded only after all visible rows are checked, so underBanner reflects this frame's
    // banners.
    visibleHeaders = seen;
  }

  /** Bit mask of the visible rows covered by a banner in the last {@link #render}. */
  static int visibleHeaders;

  /** Whether the slot at this index of the visible grid lies under a banner. */
  public static boolean underBanner(int index) {
    // Indexes outside the 45 visible slots never count as under a banner.
    return index >= 0 && index < 45 && ((visibleHeaders >> (index / 9)) & 1) != 0;
  }

  /** Forgets which rows carry banners. */
  public static void clear() { visibleHeaders = 0; }
}
