package com.melberel.jjk.armor;

import com.melberel.jjk.JJK;
import com.melberel.jjk.registry.ModItems;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SmithingTemplateItem;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.item.equipment.EquipmentAssets;
import net.minecraft.world.item.equipment.trim.TrimMaterial;
import net.minecraft.world.item.equipment.trim.TrimPattern;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * The addon's cursed armor: the table-driven fabric pieces, the cursed-steel
 * set, the cursed fabric and its dyed variants, the seal trim smithing
 * template, and the cursed-energy bonus that worn pieces add to the
 * wearer's maximum.
 */
@EventBusSubscriber(modid = "jjk")
public final class JJKArmor {

    private JJKArmor() {
    }

    /** One table-driven armor piece. */
    public record Piece(String id, ArmorType type, JJKArmorItem.Extra extra, int tier, int look, int durability,
                        boolean accessory) {
    }

    private static TagKey<Item> tag(String path) {
        return TagKey.create(Registries.ITEM, JJK.id(path));
    }

    /** True for pieces listed in {@code ArmorTable.HIDE_HAT}. */
    public static boolean hidesHat(String id) {
        return ArmorTable.HIDE_HAT.contains(id);
    }

    // --- per-tier stats, indexed by tier 0-4 ---
    /** Cursed-energy bonus per worn piece, by tier. */
    public static final float[] TIER_CE = {0f, 0.02f, 0.03f, 0.05f, 0.07f};
    /** Durability factor per tier (scaled by {@link #DURABILITY_SCALE}). */
    public static final int[] TIER_DURABILITY = {0, 15, 22, 30, 37};
    /**
     * Defense per slot in helmet, chestplate, leggings, boots order (see slotIndex); tier 0 is
     * empty, so a non-accessory tier-0 piece would throw ArrayIndexOutOfBoundsException.
     */
    private static final int[][] TIER_DEFENSE = {{}, {1, 3, 2, 1}, {2, 5, 4, 1}, {2, 6, 5, 2}, {3, 8, 6, 3}};
    private static final float[] TIER_TOUGHNESS = {0f, 0f, 0f, 1f, 3f};

    /**
     * Maps an armor type to its column in TIER_DEFENSE; every type other than helmet, chestplate
     * and leggings falls to the boots column.
     */
    public static int slotIndex(ArmorType t) {
        return switch (t) {
            case HELMET -> 0;
            case CHESTPLATE -> 1;
            case LEGGINGS -> 2;
            default -> 3;
        };
    }

    /** Accessories always give 1 defense; other pieces take their tier's value for the slot. */
    public static int defense(int tier, ArmorType type, boolean accessory) {
        return accessory ? 1 : TIER_DEFENSE[tier][slotIndex(type)];
    }

    /** Key in the sorcerer's extra data holding the summed cursed-energy bonus of the worn armor. */
    public static final String CE_KEY = "jjk_armor_ce_bonus";

    public static final int DURABILITY_SCALE = 3;
    /** All registered armor pieces keyed by id. */
    public static final Map<String, DeferredItem<JJKArmorItem>> ITEMS = new LinkedHashMap<>();
    /**
     * Look-group index for creative-tab row placement: pieces sharing a look
     * share an index so the tab lays them out side by side.
     */
    public static final Map<String, Integer> LOOK = new LinkedHashMap<>();
    /** Count of distinct look groups ({@code LOOK} indices are 0-based). */
    public static int LOOKS;

    /**
     * Registers all pieces, their aliases, the cursed fabrics and the seal
     * smithing template; does nothing once the pieces exist.
     */
    public static void items() {
        // Guards against a second registration pass, which would register the same ids twice.
        if (!ITEMS.isEmpty()) return;

        int looks = 0;
        for (Piece piece : ArmorTable.PIECES) {
            // A positive durability in the table overrides the tier default; zero or less falls
            // back to TIER_DURABILITY.
            int dur = piece.durability() > 0 ? piece.durability() : TIER_DURABILITY[piece.tier()];
            piece(piece.id(), piece.type(), defense(piece.tier(), piece.type(), piece.accessory()),
                    TIER_TOUGHNESS[piece.tier()], piece.tier() == 4 ? 0.1f : 0f,
                    dur, REPAIRS_FABRIC, piece.extra(), false, piece.tier());
            LOOK.put(piece.id(), piece.look());
            // LOOKS must exceed the largest look index, so the running max is index plus one; e.g.
            // looks 0..5 give 6.
            looks = Math.max(looks, piece.look() + 1);
        }
        // the cursed-steel set shares one look; the glasses take the next one
        int steel = looks;
        piece("cursed_steel_helmet", ArmorType.HELMET, 3, 1f, 0f, 25, REPAIRS_CURSED_STEEL, JJKArmorItem.Extra.NONE, true, 2);
        piece("cursed_steel_chestplate", ArmorType.CHESTPLATE, 7, 1f, 0f, 25, REPAIRS_CURSED_STEEL, JJKArmorItem.Extra.NONE, true, 2);
        piece("cursed_steel_leggings", ArmorType.LEGGINGS, 5, 1f, 0f, 25, REPAIRS_CURSED_STEEL, JJKArmorItem.Extra.WAIST, true, 2);
        piece("cursed_steel_boots", ArmorType.BOOTS, 2, 1f, 0f, 25, REPAIRS_CURSED_STEEL, JJKArmorItem.Extra.NONE, true, 2);
        for (String id : List.of("cursed_steel_helmet", "cursed_steel_chestplate", "cursed_steel_leggings", "cursed_steel_boots")) {
            LOOK.put(id, steel);
        }
        LOOK.put("cursed_glasses", steel + 1);
        // Covers the steel look and the glasses look, keeping looks() able to index every LOOK
        // value.
        LOOKS = steel + 2;

        for (String[] alias : ArmorTable.ALIASES) {
            ModItems.ITEMS.addAlias(JJK.id(alias[0]), JJK.id(alias[1]));
        }
        FABRIC = ModItems.ITEMS.registerItem("cursed_fabric", CursedFabricItem::new,
                props -> props.rarity(Rarity.UNCOMMON));
        // One fabric per dye color, keyed by the enum so iteration follows DyeColor order.
        for (DyeColor color : DyeColor.values()) {
            DYED_FABRIC.put(color, ModItems.ITEMS.registerItem(color.getName() + "_cursed_fabric",
                    CursedFabricItem::new, props -> props));
        }
        SEAL_TEMPLATE = ModItems.ITEMS.registerItem("seal_armor_trim_smithing_template",
                SmithingTemplateItem::createArmorTrimTemplate, props -> props.rarity(Rarity.UNCOMMON));
    }

    private static void piece(String id, ArmorType type, int defense, float toughness, float kbResist,
                              int durabilityFactor, TagKey<Item> repair, JJKArmorItem.Extra extra, boolean trimmable, int tier) {
        // Each piece gets its own material holding only its own slot's defense; durability is the
        // factor times 3, e.g. tier 4 gives 37 * 3 = 111.
        ArmorMaterial material = new ArmorMaterial(DURABILITY_SCALE * durabilityFactor,
                Map.of(type, defense), trimmable ? 15 : 14,
                trimmable ? SoundEvents.ARMOR_EQUIP_IRON : SoundEvents.ARMOR_EQUIP_LEATHER,
                toughness, kbResist, repair,
                ResourceKey.create(EquipmentAssets.ROOT_ID, JJK.id(id)));
        // Tier 4 and above is epic; tier 3 or any trimmable piece is uncommon; the rest are
        // common.
        Rarity rarity = tier >= 4 ? Rarity.EPIC : tier == 3 || trimmable ? Rarity.UNCOMMON : Rarity.COMMON;
        ITEMS.put(id, ModItems.ITEMS.registerItem(id,
                props -> new JJKArmorItem(props, extra, trimmable, tier),
                props -> {
                    var p = props.humanoidArmor(material, type).rarity(rarity);
                    // top-tier gear is fire resistant
                    return tier >= 4 ? p.fireResistant() : p;
                }));
    }

    public static void creativeTab(CreativeModeTab.Output output) {
        ITEMS.values().forEach(output::accept);
        output.accept(ModItems.CURSED_GLASSES);
    }

    /** The cursed fabrics and the seal template, for the main tab. */
    public static void mainTab(CreativeModeTab.Output output) {
        output.accept(FABRIC);
        DYED_FABRIC.values().forEach(output::accept);
        if (SEAL_TEMPLATE != null) output.accept(SEAL_TEMPLATE);
    }

    /** The armor-tab look index of a jjk piece stack, or null for non-gear. */
    public static Integer lookOf(net.minecraft.world.item.ItemStack stack) {
        net.minecraft.resources.Identifier key = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Only jjk items map to a look; a jjk id absent from LOOK also yields null and lands with
        // the other stacks.
        return key.getNamespace().equals("jjk") ? LOOK.get(key.getPath()) : null;
    }

    /** Lay gear out by look group: two looks per 9-wide row, at most four items each; all other stacks follow after the last row. */
    public static List<net.minecraft.world.item.ItemStack> tabLayout(java.util.Collection<net.minecraft.world.item.ItemStack> items) {
        java.util.TreeMap<Integer, List<net.minecraft.world.item.ItemStack>> byLook = new java.util.TreeMap<>();
        List<net.minecraft.world.item.ItemStack> rest = new ArrayList<>();
        for (net.minecraft.world.item.ItemStack st : items) {
            Integer look = lookOf(st);
            if (look == null) rest.add(st);
            else byLook.computeIfAbsent(look, k -> new ArrayList<>()).add(st);
        }
        List<net.minecraft.world.item.ItemStack> out = new ArrayList<>();
        for (var e : byLook.entrySet()) {
            // Only the first four pieces of a look are placed; any beyond four are dropped from
            // the layout.
            List<net.minecraft.world.item.ItemStack> row = e.getValue().subList(0, Math.min(4, e.getValue().size()));
            // even looks fill from the left edge, odd looks end at the right edge of the same row
            int start = (e.getKey() / 2) * 9 + (e.getKey() % 2 == 0 ? 0 : 9 - row.size());
            for (int i = 0; i < row.size(); i++) {
                while (out.size() <= start + i) out.add(net.minecraft.world.item.ItemStack.EMPTY);
                out.set(start + i, row.get(i));
            }
        }
        while (out.size() % 9 != 0) out.add(net.minecraft.world.item.ItemStack.EMPTY);
        out.addAll(rest);
        return out;
    }

    /** The cursed-energy bonus one worn piece grants: its tier's share, or the tier-1 share for the cursed glasses. */
    public static float ceBonus(net.minecraft.world.item.ItemStack stack) {
        if (stack.getItem() instanceof JJKArmorItem armor) return TIER_CE[armor.tier()];
        return stack.is(ModItems.CURSED_GLASSES) ? TIER_CE[1] : 0f;
    }

    /** The summed cursed-energy bonus of the four armor slots. */
    public static float wornCeBonus(net.minecraft.world.entity.LivingEntity e) {
        float sum = 0f;
        for (EquipmentSlot s : ARMOR) sum += ceBonus(e.getItemBySlot(s));
        return sum;
    }

    /** The armor bonus currently stored in the sorcerer's data. */
    public static float maxCeBonus(SorcererData d) {
        return d.extra().getFloatOr(CE_KEY, 0f);
    }

    /** Every 10 ticks, syncs the stored armor bonus with the worn pieces and clamps cursed energy to the new maximum. */
    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || p.tickCount % 10 != 0) return;
        SorcererData d = SorcererManager.data(p);
        // Rounding to three decimals keeps float summation noise from counting as a change, e.g.
        // 0.05 + 0.02 stored as 0.07.
        float bonus = Math.round(wornCeBonus(p) * 1000f) / 1000f;
        if (bonus == maxCeBonus(d)) return;
        // A zero bonus removes the key instead of storing 0, so maxCeBonus falls back to its
        // default.
        if (bonus <= 0f) d.extra().remove(CE_KEY);
        else d.extra().putFloat(CE_KEY, bonus);
        d.markExtraChanged();
        float max = d.maxCe();
        // After the bonus drops, current energy may exceed the lowered maximum, so it is clamped.
        if (d.ce() > max) d.setCe(max);
    }

    /** Item ids grouped by look index. */
    public static List<String[]> looks() {
        List<List<String>> ids = new ArrayList<>();
        for (int i = 0; i < LOOKS; i++) ids.add(new ArrayList<>());
        // Assumes every LOOK value is below LOOKS; a larger one throws IndexOutOfBoundsException.
        for (Map.Entry<String, Integer> e : LOOK.entrySet()) ids.get(e.getValue()).add(e.getKey());
        List<String[]> out = new ArrayList<>();
        for (List<String> l : ids) out.add(l.toArray(new String[0]));
        return out;
    }

    /** The cursed trim material and the seal trim pattern. */
    public static final ResourceKey<TrimMaterial> CURSED_TRIM =
            ResourceKey.create(Registries.TRIM_MATERIAL, JJK.id("cursed"));
    public static final ResourceKey<TrimPattern> SEAL_TRIM =
            ResourceKey.create(Registries.TRIM_PATTERN, JJK.id("seal"));

    /** Repair ingredients for the fabric pieces and the cursed-steel set. */
    public static final TagKey<Item> REPAIRS_FABRIC = tag("repairs_cursed_fabric_armor");
    public static final TagKey<Item> REPAIRS_CURSED_STEEL = tag("repairs_cursed_steel_armor");
    public static DeferredItem<SmithingTemplateItem> SEAL_TEMPLATE;
    /** Undyed cursed fabric. */
    public static DeferredItem<Item> FABRIC;
    public static final java.util.Map<DyeColor, DeferredItem<Item>> DYED_FABRIC = new java.util.EnumMap<>(DyeColor.class);

    private static final EquipmentSlot[] ARMOR = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

}
