package com.melberel.jjk.compat;

import com.melberel.jjk.entity.npc.NpcKind;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.ModList;

/**
 * Soft dependency on Simply Swords: without the mod every pick returns null
 * or empty and vanilla carries on untouched.
 */
public final class SimplySwords {

    public static final String MODID = "simplyswords";

    public static boolean loaded() {
        return ModList.get() != null && ModList.get().isLoaded(MODID);
    }

    /** A Simply Swords item by path, looked up in the registry; empty when the
        mod is absent or the item doesn't exist. */
    public static Optional<Item> item(String id) {
        if (!loaded()) {
            return Optional.empty();
        }
        return BuiltInRegistries.ITEM.getOptional(Identifier.fromNamespaceAndPath(MODID, id))
            .filter(i -> i != Items.AIR);
    }

    /** The first of several ids that resolves, or null. */
    @Nullable
    public static Item first(String... ids) {
        for (String id : ids) {
            var i = item(id);
            if (i.isPresent()) {
                return i.get();
            }
        }
        return null;
    }

    /** A weapon for a named NPC; other kinds get a generic upgrade of what
        they hold. Maki holding a trident gets no upgrade. */
    @Nullable
    public static Item forNpc(NpcKind kind, ItemStack vanilla, RandomSource random) {
        if (!loaded()) {
            return null;
        }
        return switch (kind.name()) {
            // The random pick comes first; the rest is the fallback order when it is missing.
            case "TOJI" -> first(random.nextBoolean() ? "stormbringer" : "soulstealer",
                "stormbringer", "soulstealer", "netherite_katana");
            case "MAKI_AWAKENED" -> first("netherite_katana", "diamond_katana", "netherite_longsword");
            case "YUTA" -> first("whisperwind", "netherite_katana", "diamond_katana");
            case "NANAMI" -> first("ribboncleaver", "netherite_greataxe", "diamond_greataxe");
            // A trident wielder keeps the trident rather than getting a polearm.
            case "MAKI" -> vanilla.is(Items.TRIDENT) ? null
                : first("netherite_glaive", "netherite_halberd", "netherite_spear", "diamond_glaive");
            case "HARUTA" -> first("netherite_cutlass", "diamond_cutlass", "iron_cutlass");
            default -> generic(vanilla, random);
        };
    }

    /** Maps a vanilla sword, axe or spear to a Simply Swords weapon of the
        same tier and family, falling back to the iron one. */
    @Nullable
    public static Item generic(ItemStack vanilla, RandomSource random) {
        if (vanilla.isEmpty()) {
            return null;
        }
        // Only the sword and axe tiers are matched; a spear or any other item counts as iron.
        String tier = vanilla.is(Items.NETHERITE_SWORD) || vanilla.is(Items.NETHERITE_AXE) ? "netherite"
            : vanilla.is(Items.DIAMOND_SWORD) || vanilla.is(Items.DIAMOND_AXE) ? "diamond"
            : vanilla.is(Items.GOLDEN_SWORD) || vanilla.is(Items.GOLDEN_AXE) ? "gold"
            : "iron";
        // Axes are checked before spears and swords, so an item in several tags takes the first
        // family matched.
        List<String> family = vanilla.is(ItemTags.AXES) ? List.of("greataxe", "halberd")
            : vanilla.is(ItemTags.SPEARS) ? List.of("spear", "glaive")
            : vanilla.is(ItemTags.SWORDS) ? List.of("longsword", "katana", "rapier", "cutlass", "twinblade", "sai")
            : List.of();
        if (family.isEmpty()) {
            return null; // not a sword, axe or spear
        }
        String pick = family.get(random.nextInt(family.size()));
        // For example, a diamond axe may become diamond_halberd. If no such item exists,
        // iron_halberd is tried.
        return first(tier + "_" + pick, "iron_" + pick);
    }

    /** A loot drop: half the time a unique blade is tried first, otherwise a
        netherite or diamond one. */
    @Nullable
    public static Item loot(RandomSource random) {
        if (!loaded()) {
            return null;
        }
        if (random.nextBoolean()) {
            Item unique = first(List.of(
                "stormbringer", "soulstealer", "whisperwind", "ribboncleaver", "soulrender",
                "frostfall", "thunderbrand", "shadowsting", "emberblade", "storms_edge")
                .get(random.nextInt(10)));
            if (unique != null) {
                return unique;
            }
        }
        List<String> themed = List.of("netherite_katana", "netherite_longsword", "netherite_claymore",
            "netherite_greataxe", "netherite_glaive", "diamond_katana", "diamond_longsword", "diamond_rapier");
        // If the chosen themed id is missing, null is returned with no further fallback.
        return first(themed.get(random.nextInt(themed.size())));
    }

    private SimplySwords() {
    }
}
