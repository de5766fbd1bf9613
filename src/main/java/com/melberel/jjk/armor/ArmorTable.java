/*
 * Static lookup data for the wearable pieces, kept apart from the code that reads it. PIECES
 * builds each piece as a JJKArmor.Piece from an id string, an ArmorType slot, a JJKArmorItem.Extra
 * and four further values. HIDE_HAT names piece ids as strings, and ALIASES pairs alternate ids
 * with piece ids, so the three tables connect only through matching id strings. HIDE_HAT is built
 * with Set.of, so listing an id twice throws IllegalArgumentException while the class initializes.
 * Each ALIASES row is a two-element array with the alternate id first, and several alternates
 * share one target; four rows end in baggy_trousers, for example.
 */
package com.melberel.jjk.armor;

import java.util.Set;

import net.minecraft.world.item.equipment.ArmorType;

/**
 * The wearable set. The {@link #ALIASES} (jjk id -> canonical piece) and
 * {@link #HIDE_HAT} tables sit beside the piece list; non-listed pieces are
 * their own silhouettes.
 */
final class ArmorTable {

    /**
     * Rows follow a fixed pattern. The fifth argument never decreases down the array and runs from
     * 0 to 29. Pieces that share it form groups: the 7 group holds tinted_goggles, suit_jacket,
     * suit_trousers and leather_loafers, one per slot. SKIRT and HOOD appear only on CHESTPLATE
     * rows, and WAIST only on LEGGINGS rows. The sixth argument is nonzero only for the two
     * blindfolds (12), the jujutsu_high set (22) and the temple, monk and shrine set (20, 22, 20,
     * 18). The final true marks only the two blindfolds, tinted_goggles and round_sunglasses.
     */
    static final JJKArmor.Piece[] PIECES = {
            new JJKArmor.Piece("sorcerer_blindfold", ArmorType.HELMET, JJKArmorItem.Extra.NONE, 4, 0, 12, true),
            new JJKArmor.Piece("jujutsu_high_jacket", ArmorType.CHESTPLATE, JJKArmorItem.Extra.SKIRT, 2, 0, 22, false),
            new JJKArmor.Piece("jujutsu_high_trousers", ArmorType.LEGGINGS, JJKArmorItem.Extra.NONE, 2, 0, 22, false),
            new JJKArmor.Piece("jujutsu_high_shoes", ArmorType.BOOTS, JJKArmorItem.Extra.NONE, 2, 0, 22, false),
            new JJKArmor.Piece("hooded_uniform_jacket", ArmorType.CHESTPLATE, JJKArmorItem.Extra.SKIRT, 2, 1, 0, false),
            new JJKArmor.Piece("sneakers", ArmorType.BOOTS, JJKArmorItem.Extra.NONE, 1, 1, 0, false),
            new JJKArmor.Piece("high_collar", ArmorType.HELMET, JJKArmorItem.Extra.NONE, 2, 2, 0, false),
            new JJKArmor.Piece("uniform_skirt", ArmorType.LEGGINGS, JJKArmorItem.Extra.NONE, 2, 2, 0, false),
            new JJKArmor.Piece("combat_boots", ArmorType.BOOTS, JJKArmorItem.Extra.NONE, 2, 2, 0, false),
            new JJKArmor.Piece("white_blindfold", ArmorType.HELMET, JJKArmorItem.Extra.NONE, 4, 3, 12, true),
            new JJKArmor.Piece("white_uniform_jacket", ArmorType.CHESTPLATE, JJKArmorItem.Extra.SKIRT, 3, 3, 0, false),
            new JJKArmor.Piece("kyoto_uniform", ArmorType.CHESTPLATE, JJKArmorItem.Extra.NONE, 2, 4, 0, false),
            new JJKArmor.Piece("open_gakuran", ArmorType.CHESTPLATE, JJKArmorItem.Extra.NONE, 3, 5, 0, false),
            new JJKArmor.Piece("track_jacket", ArmorType.CHESTPLATE, JJKArmorItem.Extra.NONE, 1, 6, 0, false),
            new JJKArmor.Piece("tinted_goggles", ArmorType.HELMET, JJKArmorItem.Extra.NONE, 3, 7, 0, true),
            new JJKArmor.Piece("suit_jacket", ArmorType.CHESTPLATE, JJKArmorItem.Extra.SKIRT, 3, 7, 0, false),
            new JJKArmor.Piece("suit_trousers", ArmorType.LEGGINGS, JJKArmorItem.Extra.NONE, 3, 7, 0, false),
            new JJKArmor.Piece("leather_loafers", ArmorType.BOOTS, JJKArmorItem.Extra.NONE, 3, 7, 0, false),
            new JJKArmor.Piece("black_tight_shirt", ArmorType.CHESTPLATE, JJKArmorItem.Extra.NONE, 3, 8, 0, false),
            new JJKArmor.Piece("baggy_trousers", ArmorType.LEGGINGS, JJKArmorItem.Extra.NONE, 3, 8, 0, false),
            new JJKArmor.Piece("patchwork_tunic", ArmorType.CHESTPLATE, JJKArmorItem.Extra.SKIRT, 3, 9, 0, false),
            new JJKArmor.Piece("stitched_trousers", ArmorType.LEGGINGS, JJKArmorItem.Extra.NONE, 3, 9, 0, false),
            new JJKArmor.Piece("hooded_coat", ArmorType.CHESTPLATE, JJKArmorItem.Extra.SKIRT, 3, 10, 0, false),
            new JJKArmor.Piece("fur_trimmed_coat", ArmorType.CHESTPLATE, JJKArmorItem.Extra.SKIRT, 3, 11, 0, false),
            new JJKArmor.Piece("vest_robe", ArmorType.CHESTPLATE, JJKArmorItem.Extra.SKIRT, 3, 12, 0, false),
            new JJKArmor.Piece("training_gi", ArmorType.CHESTPLATE, JJKArmorItem.Extra.NONE, 1, 13, 0, false),
            new JJKArmor.Piece("temple_kasa", ArmorType.HELMET, JJKArmorItem.Extra.NONE, 1, 14, 20, false),
            new JJKArmor.Piece("monk_kasaya", ArmorType.CHESTPLATE, JJKArmorItem.Extra.SKIRT, 4, 14, 22, false),
            new JJKArmor.Piece("monk_hakama", ArmorType.LEGGINGS, JJKArmorItem.Extra.NONE, 3, 14, 20, false),
            new JJKArmor.Piece("shrine_geta", ArmorType.BOOTS, JJKArmorItem.Extra.NONE, 1, 14, 18, false),
            new JJKArmor.Piece("shadow_hood", ArmorType.HELMET, JJKArmorItem.Extra.NONE, 2, 15, 0, false),
            new JJKArmor.Piece("curse_user_cloak", ArmorType.CHESTPLATE, JJKArmorItem.Extra.HOOD, 2, 15, 0, false),
            new JJKArmor.Piece("round_sunglasses", ArmorType.HELMET, JJKArmorItem.Extra.NONE, 4, 16, 0, true),
            new JJKArmor.Piece("gojo_clan_kimono", ArmorType.CHESTPLATE, JJKArmorItem.Extra.NONE, 4, 16, 0, false),
            new JJKArmor.Piece("gojo_clan_hakama", ArmorType.LEGGINGS, JJKArmorItem.Extra.WAIST, 4, 16, 0, false),
            new JJKArmor.Piece("zori", ArmorType.BOOTS, JJKArmorItem.Extra.NONE, 1, 16, 0, false),
            new JJKArmor.Piece("zenin_clan_kimono", ArmorType.CHESTPLATE, JJKArmorItem.Extra.NONE, 4, 17, 0, false),
            new JJKArmor.Piece("zenin_clan_hakama", ArmorType.LEGGINGS, JJKArmorItem.Extra.WAIST, 4, 17, 0, false),
            new JJKArmor.Piece("kamo_clan_robe", ArmorType.CHESTPLATE, JJKArmorItem.Extra.NONE, 4, 18, 0, false),
            new JJKArmor.Piece("kamo_clan_hakama", ArmorType.LEGGINGS, JJKArmorItem.Extra.WAIST, 4, 18, 0, false),
            new JJKArmor.Piece("heian_kimono", ArmorType.CHESTPLATE, JJKArmorItem.Extra.SKIRT, 4, 19, 0, false),
            // --- wigs ---
            new JJKArmor.Piece("white_wig", ArmorType.HELMET, JJKArmorItem.Extra.NONE, 1, 20, 0, false),
            new JJKArmor.Piece("pink_wig", ArmorType.HELMET, JJKArmorItem.Extra.NONE, 1, 20, 0, false),
            new JJKArmor.Piece("black_wig", ArmorType.HELMET, JJKArmorItem.Extra.NONE, 1, 20, 0, false),
            new JJKArmor.Piece("orange_wig", ArmorType.HELMET, JJKArmorItem.Extra.NONE, 1, 20, 0, false),
            new JJKArmor.Piece("blonde_wig", ArmorType.HELMET, JJKArmorItem.Extra.NONE, 1, 21, 0, false),
            new JJKArmor.Piece("green_wig", ArmorType.HELMET, JJKArmorItem.Extra.NONE, 1, 21, 0, false),
            new JJKArmor.Piece("blue_wig", ArmorType.HELMET, JJKArmorItem.Extra.NONE, 1, 21, 0, false),
            new JJKArmor.Piece("cyan_wig", ArmorType.HELMET, JJKArmorItem.Extra.NONE, 1, 21, 0, false),
            new JJKArmor.Piece("fox_mask", ArmorType.HELMET, JJKArmorItem.Extra.NONE, 2, 22, 0, false),
            new JJKArmor.Piece("paper_bag", ArmorType.HELMET, JJKArmorItem.Extra.NONE, 1, 22, 0, false),
            new JJKArmor.Piece("ushanka", ArmorType.HELMET, JJKArmorItem.Extra.NONE, 1, 22, 0, false),
            new JJKArmor.Piece("yellow_raincoat", ArmorType.CHESTPLATE, JJKArmorItem.Extra.SKIRT, 2, 23, 0, false),
            new JJKArmor.Piece("red_raincoat", ArmorType.CHESTPLATE, JJKArmorItem.Extra.SKIRT, 2, 23, 0, false),
            new JJKArmor.Piece("shrine_maiden_robe", ArmorType.CHESTPLATE, JJKArmorItem.Extra.NONE, 3, 24, 0, false),
            new JJKArmor.Piece("red_hakama", ArmorType.LEGGINGS, JJKArmorItem.Extra.WAIST, 3, 24, 0, false),
            new JJKArmor.Piece("hachimaki", ArmorType.HELMET, JJKArmorItem.Extra.NONE, 1, 25, 0, false),
            new JJKArmor.Piece("happi_coat", ArmorType.CHESTPLATE, JJKArmorItem.Extra.SKIRT, 1, 25, 0, false),
            new JJKArmor.Piece("yukata", ArmorType.CHESTPLATE, JJKArmorItem.Extra.SKIRT, 2, 25, 0, false),
            new JJKArmor.Piece("waraji", ArmorType.BOOTS, JJKArmorItem.Extra.NONE, 1, 25, 0, false),
            new JJKArmor.Piece("fur_coat", ArmorType.CHESTPLATE, JJKArmorItem.Extra.SKIRT, 3, 26, 0, false),
            new JJKArmor.Piece("long_jacket", ArmorType.CHESTPLATE, JJKArmorItem.Extra.SKIRT, 3, 26, 0, false),
            new JJKArmor.Piece("doctors_coat", ArmorType.CHESTPLATE, JJKArmorItem.Extra.SKIRT, 2, 26, 0, false),
            new JJKArmor.Piece("belted_school_jacket", ArmorType.CHESTPLATE, JJKArmorItem.Extra.SKIRT, 2, 26, 0, false),
            new JJKArmor.Piece("black_suit_jacket", ArmorType.CHESTPLATE, JJKArmorItem.Extra.SKIRT, 3, 27, 0, false),
            new JJKArmor.Piece("black_suit_trousers", ArmorType.LEGGINGS, JJKArmorItem.Extra.NONE, 3, 27, 0, false),
            new JJKArmor.Piece("purple_uniform_jacket", ArmorType.CHESTPLATE, JJKArmorItem.Extra.HOOD, 4, 28, 0, false),
            new JJKArmor.Piece("purple_uniform_trousers", ArmorType.LEGGINGS, JJKArmorItem.Extra.NONE, 4, 28, 0, false),
            new JJKArmor.Piece("high_neck_jacket", ArmorType.CHESTPLATE, JJKArmorItem.Extra.HOOD, 2, 29, 0, false),
    };

    /** Piece ids for which the wearer's hat is hidden. */
    static final Set<String> HIDE_HAT = Set.of(
            "curse_user_cloak",
            "fox_mask", "paper_bag", "shadow_hood", "temple_kasa", "ushanka");

    /** Analogue jjk piece id -> canonical piece id. */
    static final String[][] ALIASES = {
            {"gojo_sunglasses",         "round_sunglasses"},
            {"nanami_goggles",          "tinted_goggles"},
            {"inumaki_collar",          "high_neck_jacket"},
            {"todo_jacket",             "open_gakuran"},
            {"yuji_hoodie",             "hooded_uniform_jacket"},
            {"yuji_jacket",             "track_jacket"},
            {"yuta_coat",               "white_uniform_jacket"},
            {"choso_robe",              "vest_robe"},
            {"choso_trousers",          "baggy_trousers"},
            {"choso_boots",             "combat_boots"},
            {"geto_kasaya",             "monk_kasaya"},
            {"geto_hakama",             "monk_hakama"},
            {"geto_zori",               "zori"},
            {"gojo_blindfold",          "sorcerer_blindfold"},
            {"gojo_jacket",             "jujutsu_high_jacket"},
            {"gojo_trousers",           "jujutsu_high_trousers"},
            {"gojo_boots",              "jujutsu_high_shoes"},
            {"hakari_jacket",           "hooded_coat"},
            {"hakari_trousers",         "baggy_trousers"},
            {"hakari_boots",            "combat_boots"},
            {"mahito_tunic",            "patchwork_tunic"},
            {"mahito_jeans",            "stitched_trousers"},
            {"mahito_sneakers",         "sneakers"},
            {"maki_glasses",            "cursed_glasses"},
            {"maki_jacket",             "jujutsu_high_jacket"},
            {"maki_skirt",              "uniform_skirt"},
            {"maki_boots",              "combat_boots"},
            {"maki_awakened_top",       "black_tight_shirt"},
            {"maki_awakened_trousers",  "baggy_trousers"},
            {"maki_awakened_boots",     "combat_boots"},
            {"megumi_jacket",           "jujutsu_high_jacket"},
            {"megumi_trousers",         "jujutsu_high_trousers"},
            {"megumi_boots",            "jujutsu_high_shoes"},
            {"nanami_glasses",          "tinted_goggles"},
            {"nanami_jacket",           "suit_jacket"},
            {"nanami_trousers",         "suit_trousers"},
            {"nanami_shoes",            "leather_loafers"},
            {"nobara_uniform",          "jujutsu_high_jacket"},
            {"nobara_skirt",            "uniform_skirt"},
            {"nobara_loafers",          "leather_loafers"},
            {"sukuna_kimono",           "heian_kimono"},
            {"sukuna_kimono_skirt",     "monk_hakama"},
            {"sukuna_zori",             "zori"},
            {"todo_gakuran",            "open_gakuran"},
            {"todo_trousers",           "jujutsu_high_trousers"},
            {"todo_slippers",           "sneakers"},
            {"toji_shirt",              "black_tight_shirt"},
            {"toji_trousers",           "baggy_trousers"},
            {"toji_slippers",           "sneakers"},
            {"uraume_robe",             "heian_kimono"},
            {"uraume_skirt",            "monk_hakama"},
            {"uraume_tabi",             "zori"},
            {"yuji_uniform_jacket",     "hooded_uniform_jacket"},
            {"yuji_trousers",           "jujutsu_high_trousers"},
            {"yuji_sneakers",           "sneakers"},
            {"yuta_jacket",             "white_uniform_jacket"},
            {"yuta_trousers",           "jujutsu_high_trousers"},
            {"yuta_sneakers",           "sneakers"},
    };

    /**
     * Private and empty, so the class is never instantiated; it only carries the static tables
     * above, which callers read directly.
     */
    private ArmorTable() {}
}
