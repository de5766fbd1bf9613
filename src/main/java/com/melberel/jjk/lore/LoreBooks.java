/*
 * Builds a fixed catalogue of lore books once, when the class initialises, keyed by subject id in
 * registration order, plus an alias table that sends older subject ids to the book that now covers
 * them. A book item stores its subject as the first string of its custom model data. `book` and
 * `roll` write that string; `of` reads it back and resolves it through the aliases before looking
 * it up in the catalogue. `holding` does the same resolution for a bare id, and `roll` stamps only
 * a stack whose stored id resolves to no book.
 */
package com.melberel.jjk.lore;

import com.melberel.jjk.registry.ModItems;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.Nullable;

/** The lore books, one book per subject.
 *
 *  Each book item carries its subject id as a custom-model-data string. */
public final class LoreBooks {

    /** The subject groups the library is organised into. */
    public enum Kind {
        TECHNIQUE("Cursed Technique"),
        CLAN("Clan"),
        FACTION("Factions"),
        CURSE("Special Grade Curses"),
        CULLING("The Culling Game"),
        RAID("Raid Curses"),
        CALAMITY("Calamities");

        public final String label;

        Kind(String label) {
            this.label = label;
        }

        /**
         * The key is built from the lower-cased constant name, so CULLING gives
         * "jjk.lore.kind.culling", and `label` ("The Culling Game") is shown when no translation
         * exists.
         */
        public MutableComponent labelComponent() {
            return Component.translatableWithFallback("jjk.lore.kind." + name().toLowerCase(Locale.ROOT),
                    label);
        }
    }

    /** One book on a subject. */
    public record Book(String id, String title, Kind kind) {

        /**
         * The key is the subject id under a fixed prefix, so "limitless" gives
         * "item.jjk.lore_book.limitless", and the English title is the fallback.
         */
        public MutableComponent titleComponent() {
            return Component.translatableWithFallback("item.jjk.lore_book." + id, title);
        }
    }

    /**
     * Insertion order matters because `ids()` lists these keys in that order and `roll` picks by
     * index into that list, so index 0 is "limitless" and index 13 is "calamities".
     */
    public static final Map<String, Book> ALL = new LinkedHashMap<>();

    /** Old subject ids mapped to the broader book that now covers them. */
    public static final Map<String, String> ALIASES = new HashMap<>();

    static {
        // The order of these calls fixes the order of `ids()`.
        register("limitless", "Limitless and the Six Eyes", Kind.TECHNIQUE);
        register("curse_sukuna", "Ryomen Sukuna", Kind.CURSE);
        register("ten_shadows", "Ten Shadows Technique", Kind.TECHNIQUE);
        register("clan_zenin", "The Zen'in Clan", Kind.CLAN);
        register("clan_kamo", "The Kamo Clan", Kind.CLAN);
        register("clan_inumaki", "The Inumaki Clan", Kind.CLAN);
        register("copy", "Copy and Rika", Kind.TECHNIQUE);
        register("curse_manipulation", "Cursed Spirit Manipulation", Kind.TECHNIQUE);
        register("disaster_curses", "The Disaster Curses", Kind.CURSE);
        register("jujutsu_society", "Jujutsu Society", Kind.FACTION);
        register("sorcerer_techniques", "The Sorcerers' Techniques", Kind.TECHNIQUE);
        register("culling_game", "The Culling Game", Kind.CULLING);
        register("culling_outbreaks", "The Culling Game Outbreaks", Kind.RAID);
        register("calamities", "The Great Calamities", Kind.CALAMITY);

        // Aliases resolve in a single step, because `getOrDefault` is applied once, so every
        // target must be a key in ALL and not another alias. Each target listed here is a
        // registered id.
        ALIASES.put("six_eyes", "limitless");
        ALIASES.put("clan_gojo", "limitless");
        ALIASES.put("shrine", "curse_sukuna");
        ALIASES.put("ice_formation", "curse_sukuna");
        ALIASES.put("projection_sorcery", "clan_zenin");
        ALIASES.put("heavenly", "clan_zenin");
        ALIASES.put("curse_naoya", "clan_zenin");
        ALIASES.put("blood_manipulation", "clan_kamo");
        ALIASES.put("cursed_speech", "clan_inumaki");
        ALIASES.put("curse_rika", "copy");
        ALIASES.put("curse_smallpox_deity", "curse_manipulation");
        ALIASES.put("smallpox_deity", "curse_manipulation");
        ALIASES.put("faction_curses", "disaster_curses");
        ALIASES.put("curse_jogo", "disaster_curses");
        ALIASES.put("disaster_flames", "disaster_curses");
        ALIASES.put("curse_hanami", "disaster_curses");
        ALIASES.put("disaster_plants", "disaster_curses");
        ALIASES.put("curse_dagon", "disaster_curses");
        ALIASES.put("disaster_tides", "disaster_curses");
        ALIASES.put("curse_mahito", "disaster_curses");
        ALIASES.put("idle_transfiguration", "disaster_curses");
        ALIASES.put("faction_sorcerers", "jujutsu_society");
        ALIASES.put("faction_curse_users", "jujutsu_society");
        ALIASES.put("faction_killers", "jujutsu_society");
        ALIASES.put("divergent_fist", "sorcerer_techniques");
        ALIASES.put("straw_doll", "sorcerer_techniques");
        ALIASES.put("boogie_woogie", "sorcerer_techniques");
        ALIASES.put("ratio", "sorcerer_techniques");
        ALIASES.put("puppet_manipulation", "sorcerer_techniques");
        ALIASES.put("love_rendezvous", "sorcerer_techniques");
        ALIASES.put("star_rage", "sorcerer_techniques");
        ALIASES.put("paralyzing_gaze", "sorcerer_techniques");
        ALIASES.put("solo_forbidden_area", "sorcerer_techniques");
        ALIASES.put("idle_death_gamble", "culling_game");
        ALIASES.put("granite_blast", "culling_game");
        ALIASES.put("sky_manipulation", "culling_game");
        ALIASES.put("jacobs_ladder", "culling_game");
        ALIASES.put("comedian", "culling_game");
        ALIASES.put("g_warstaff", "culling_game");
        ALIASES.put("contract_repossession", "culling_game");
        ALIASES.put("daido_sword", "culling_game");
        ALIASES.put("miracles", "culling_game");
        ALIASES.put("curse_kurourushi", "culling_game");
        ALIASES.put("raid_teke_teke", "culling_outbreaks");
        ALIASES.put("raid_rat_king", "culling_outbreaks");
        ALIASES.put("raid_chochin_choir", "culling_outbreaks");
        ALIASES.put("raid_kasha", "culling_outbreaks");
        ALIASES.put("raid_nure_onna", "culling_outbreaks");
        ALIASES.put("raid_rush_hour", "culling_outbreaks");
        ALIASES.put("raid_gashadokuro", "culling_outbreaks");
        ALIASES.put("raid_omukade", "culling_outbreaks");
        ALIASES.put("raid_okubi", "culling_outbreaks");
        ALIASES.put("raid_onamazu", "culling_outbreaks");
        ALIASES.put("raid_yamata_no_orochi", "culling_outbreaks");
        ALIASES.put("raid_gaki_o", "culling_outbreaks");
        ALIASES.put("end_ouroboros", "calamities");
        ALIASES.put("sea_umibozu", "calamities");
    }

    /**
     * A repeated id replaces the earlier Book but keeps its original position in the
     * LinkedHashMap.
     */
    private static void register(String id, String title, Kind kind) {
        ALL.put(id, new Book(id, title, kind));
    }

    /**
     * Returns a new unmodifiable copy on each call, in registration order, so callers cannot alter
     * ALL through it.
     */
    public static List<String> ids() {
        return List.copyOf(ALL.keySet());
    }

    @Nullable
    public static Book of(ItemStack stack) {
        // A stack without the component gives null, which becomes "no book" below.
        CustomModelData cmd = stack.get(DataComponents.CUSTOM_MODEL_DATA);
        // Only the first string entry is read. Floats, flags and colours in the component play no
        // part in choosing the book.
        String id = cmd == null ? null : cmd.getString(0);
        // A stack stamped "shrine" resolves through its alias to "curse_sukuna" and returns that
        // book, "limitless" has no alias and maps to itself, and an id in neither map returns
        // null.
        return id == null ? null : ALL.get(ALIASES.getOrDefault(id, id));
    }

    /** A book by subject id, following old ids to their current book. Null for a
     *  non-book id. */
    @Nullable
    public static Book holding(String id) {
        // Uses the same two-map resolution as `of`, so "raid_kasha" gives the "culling_outbreaks"
        // book.
        return ALL.get(ALIASES.getOrDefault(id, id));
    }

    /** A lore book item stamped with the given subject. */
    public static ItemStack book(String id) {
        // The id is not checked. A stack stamped with an unknown id reads as no book in `of`, and
        // a later `roll` would restamp it.
        ItemStack stack = new ItemStack(ModItems.LORE_BOOK.get());
        write(stack, id);
        return stack;
    }

    /**
     * Replaces the whole component with a single string, so any other custom model data already on
     * the stack is lost. An alias id is stored as given and resolved only when read.
     */
    private static void write(ItemStack stack, String id) {
        stack.set(DataComponents.CUSTOM_MODEL_DATA,
                new CustomModelData(List.of(), List.of(), List.of(id), List.of()));
    }

    /** Give a blank book a random subject. Keeps any subject already stamped. */
    public static void roll(ItemStack stack, RandomSource random) {
        // `of` returns null both for an unstamped stack and for an id matching neither map, so
        // both get a new subject, while an alias id counts as already stamped.
        if (of(stack) == null) {
            // `nextInt(ALL.size())` gives 0 to 13 for the fourteen registered books, and that is a
            // valid index into `ids()` because both come from the same key set. For example, 2
            // selects "ten_shadows".
            write(stack, ids().get(random.nextInt(ALL.size())));
        }
    }

    private LoreBooks() {
    }
}
