package com.melberel.jjk.client.imbue;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * Which look a cursed stack wears: one per weapon kind, so a cursed blade reads as a sword and a
 * cursed axe does not wear a sword's script.
 */
public final class ImbueLooks {

    private ImbueLooks() {}

    /**
     * Fallback kind for anything kindOf does not recognise.
     */
    public static final int OTHER = 0;

    public static final int BLADE = 1;
    public static final int HEAD = 2;
    public static final int TIP = 3;
    public static final int BOW = 4;

    /**
     * The order of checks decides ties: a stack in both the sword and axe tags counts as a BLADE.
     */
    public static int kindOf(ItemStack s) {
        if (s.is(ItemTags.SWORDS)) return BLADE;
        if (s.is(ItemTags.SPEARS) || s.is(Items.TRIDENT)) return TIP;
        if (s.is(ItemTags.AXES) || s.is(ItemTags.PICKAXES) || s.is(ItemTags.SHOVELS)
                || s.is(ItemTags.HOES) || s.is(Items.MACE)) return HEAD;
        if (s.is(Items.BOW) || s.is(Items.CROSSBOW)) return BOW;
        return OTHER;
    }

    /**
     * Each jjk enchantment's script colour. Stacks with none of them keep the cursed_edge colour.
     */
    private static final Map<String, Integer> COLORS = Map.ofEntries(
            entry("cursed_edge", 0x8A3BFF),
            entry("cursed_flow", 0x3FB0FF),
            entry("cursed_harvest", 0x6FD24A),
            entry("black_flash_resonance", 0xE01A2E),
            entry("domain_resistance", 0xC9A6FF),
            entry("dragon_bone", 0xF0E6C8),      // bone
            entry("exorcism", 0xFFE680),         // gold
            entry("infinity_weave", 0x9FE6FF),
            entry("nullify", 0xD8D8D8),
            entry("overwhelm", 0xFF7A1A),
            entry("ratio", 0xF5D400),
            entry("reverse_flow", 0x9DFFB0),
            entry("shred", 0xB0B6C0),
            entry("siphon", 0xB01040),
            entry("soul_split", 0x7A3AD0),
            entry("talisman_wrap", 0xE8D8A8),
            entry("thousand_miles", 0x4FE0D0),
            entry("veil_lining", 0x5A5A90)
    );

    /** The colour of the highest-level jjk enchantment on {@code s}. */
    public static int colorOf(ItemStack s) {
        ItemEnchantments ench = s.get(DataComponents.ENCHANTMENTS);
        // Without a matching jjk enchantment, the cursed_edge colour is returned.
        int best = 0x8A3BFF;
        // Starting at -1 lets a level-0 entry still win.
        int lvl = -1;
        if (ench == null) return best;
        for (Object2IntMap.Entry<Holder<Enchantment>> e : ench.entrySet()) {
            Optional<ResourceKey<Enchantment>> key = e.getKey().unwrapKey();
            // Only the jjk namespace counts, so a vanilla enchantment with a matching path is
            // ignored.
            if (key.isEmpty() || !"jjk".equals(key.get().identifier().getNamespace())) continue;
            Integer c = COLORS.get(key.get().identifier().getPath());
            // Strictly greater keeps the first one seen on a level tie, so the colour then follows
            // map iteration order.
            if (c != null && e.getIntValue() > lvl) {
                lvl = e.getIntValue();
                best = c;
            }
        }
        return best;
    }

    /**
     * How hard the script itself moves for each weapon kind.
     */
    public static float workFrom(int kind) {
        // BOW and OTHER get 0, so their script stays still.
        return switch (kind) {
            case BLADE -> 0.36f;
            case HEAD  -> 0.55f;
            case TIP   -> 0.62f;
            default    -> 0.0f;
        };
    }

    private static Map.Entry<String, Integer> entry(String id, int rgb) {
        return Map.entry(id, rgb);
    }
}
