/*
 * Lists every term a binding vow can carry, each with a stable id, an English name and
 * description, a good flag, a weight and an axis string. The id builds the translation keys that
 * nameComponent and descComponent return, with the English text passed along as the fallback. It
 * is also the key that byId searches for. The scroll's reveal code counts boons with good,
 * prefixes each line with + or -, and colours it with color. bit turns a term's ordinal into a
 * single-bit long, so a set of terms can be held as a mask.
 */
package com.melberel.jjk.vow;

import com.melberel.jjk.util.Tr;

import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.Nullable;

/**
 * One term of a binding vow: either a boon (good) or a price (bad).
 */
public enum VowTerm {
    /**
     * Constructor arguments in order are the id, the English name, the good flag, the weight, the
     * axis and the English description. UNBOUND_TECHNIQUE carries the smallest weight in the enum
     * (2), and the largest used is 10.
     */
    UNBOUND_TECHNIQUE("unbound_technique", "Unbound Technique", true, 2, "cooldown",
            "Your techniques have no cooldown."),
    BRIMMING_RESERVES("brimming_reserves", "Brimming Reserves", true, 10, "max_ce",
            "+40% maximum cursed energy."),
    SWIFT_FLOW("swift_flow", "Swift Flow", true, 10, "regen",
            "Cursed energy flows back 50% faster."),
    FRUGAL_OUTPUT("frugal_output", "Frugal Output", true, 10, "cost",
            "Techniques cost 25% less cursed energy."),
    QUICK_RHYTHM("quick_rhythm", "Quick Rhythm", true, 8, "cooldown",
            "Technique cooldowns are 30% shorter."),
    IRON_BODY("iron_body", "Iron Body", true, 10, "health",
            "+4 hearts."),
    TEMPERED_FLESH("tempered_flesh", "Tempered Flesh", true, 10, "armor",
            "+4 armour and +2 toughness."),
    HEAVY_HANDS("heavy_hands", "Heavy Hands", true, 10, "melee",
            "+3 melee damage."),
    FLEET_STEP("fleet_step", "Fleet Step", true, 10, "speed",
            "+15% movement speed."),
    FIRE_FORGED("fire_forged", "Fire-Forged", true, 6, "fire",
            "Fire and lava can't burn you."),
    NIGHT_EYES("night_eyes", "Night Eyes", true, 8, "sight",
            "You see in the dark."),
    DEEP_LUNGS("deep_lungs", "Deep Lungs", true, 8, "air",
            "You breathe underwater."),
    FULL_STOMACH("full_stomach", "Full Stomach", true, 8, "hunger",
            "Your hunger never drains."),
    QUICK_MENDING("quick_mending", "Quick Mending", true, 8, "heal",
            "Your wounds close on their own: 1 health every 3 s."),
    PRODIGYS_INSIGHT("prodigys_insight", "Prodigy's Insight", true, 8, "xp",
            "Double experience."),
    BORROWED_SPARK("borrowed_spark", "Borrowed Spark", true, 5, "trait",
            "You gain the Black Flash Talent trait."),
    BORROWED_MERCY("borrowed_mercy", "Borrowed Mercy", true, 5, "trait",
            "You gain the Healing Talent trait."),
    BORROWED_DEPTHS("borrowed_depths", "Borrowed Depths", true, 4, "trait",
            "You gain the Huge Cursed Energy trait."),
    FORTUNES_FAVOUR("fortunes_favour", "Fortune's Favour", true, 8, "luck",
            "+3 luck: better loot and fishing."),
    LONG_ARM("long_arm", "Long Arm", true, 8, "reach",
            "+1.5 blocks of reach."),
    THICK_HIDE("thick_hide", "Thick Hide", true, 8, "taken",
            "You take 20% less damage."),
    KILLING_INTENT("killing_intent", "Killing Intent", true, 8, "dealt",
            "You deal 25% more damage."),
    ROOTED("rooted", "Rooted", true, 8, "knockback",
            "Nothing can knock you back."),
    BATTLE_HUNGER("battle_hunger", "Battle Hunger", true, 6, "drain",
            "Every blow you land draws cursed energy back into you (1.5 per damage dealt)."),
    /**
     * TOLL_OF_HUNGER is the first price (good is false), and the prices run from here through
     * ECHOING_PAIN. Its axis "hunger" is shared with FULL_STOMACH and GNAWING_HUNGER, so one axis
     * can hold both boons and prices.
     */
    TOLL_OF_HUNGER("toll_of_hunger", "Toll of Hunger", false, 4, "hunger",
            "Techniques are paid from your stomach, not your cursed energy (1 food per 4 cursed energy), and your cursed energy stays full."),
    SHALLOW_WELL("shallow_well", "Shallow Well", false, 10, "max_ce",
            "-35% maximum cursed energy."),
    STAGNANT_FLOW("stagnant_flow", "Stagnant Flow", false, 10, "regen",
            "Cursed energy flows back 50% slower."),
    WASTEFUL_OUTPUT("wasteful_output", "Wasteful Output", false, 10, "cost",
            "Techniques cost 40% more cursed energy."),
    HEAVY_RHYTHM("heavy_rhythm", "Heavy Rhythm", false, 10, "cooldown",
            "Technique cooldowns are 50% longer."),
    FRAIL_BODY("frail_body", "Frail Body", false, 10, "health",
            "-4 hearts."),
    THIN_SKIN("thin_skin", "Thin Skin", false, 10, "armor",
            "-4 armour."),
    WEAK_HANDS("weak_hands", "Weak Hands", false, 10, "melee",
            "-2 melee damage."),
    LEADEN_STEP("leaden_step", "Leaden Step", false, 10, "speed",
            "-15% movement speed."),
    GLASS_BONES("glass_bones", "Glass Bones", false, 8, "fall",
            "Fall damage is doubled."),
    KINDLING("kindling", "Kindling", false, 8, "fire",
            "Fire burns you twice as hard."),
    GNAWING_HUNGER("gnawing_hunger", "Gnawing Hunger", false, 8, "hunger",
            "You grow hungry much faster."),
    OPEN_WOUNDS("open_wounds", "Open Wounds", false, 8, "heal",
            "All healing is halved."),
    DULLED_MIND("dulled_mind", "Dulled Mind", false, 8, "xp",
            "Half experience."),
    SEALED_GIFTS("sealed_gifts", "Sealed Gifts", false, 6, "trait",
            "Your innate traits fall silent (borrowed ones still work)."),
    MARKED("marked", "Marked", false, 8, "sight",
            "You glow: everyone sees you through walls, and hostile mobs nearby come for you."),
    BRITTLE_GUARD("brittle_guard", "Brittle Guard", false, 8, "taken",
            "You take 25% more damage."),
    FALTERING_BLOWS("faltering_blows", "Faltering Blows", false, 8, "dealt",
            "You deal 20% less damage."),
    ILL_OMEN("ill_omen", "Ill Omen", false, 8, "luck",
            "-3 luck."),
    SHORT_REACH("short_reach", "Short Reach", false, 8, "reach",
            "-1 block of reach."),
    SLUGGISH_ARM("sluggish_arm", "Sluggish Arm", false, 8, "swing",
            "Your swings are 25% slower."),
    GROUNDED("grounded", "Grounded", false, 8, "jump",
            "You can barely jump."),
    TIRED_HANDS("tired_hands", "Tired Hands", false, 8, "dig",
            "You mine slowly (Mining Fatigue)."),
    CLOUDED_SIGHT("clouded_sight", "Clouded Sight", false, 6, "dark",
            "Every minute, darkness closes in for a few seconds."),
    ECHOING_PAIN("echoing_pain", "Echoing Pain", false, 6, "drain",
            "Every wound you take bleeds cursed energy too (2 per health lost)."),
    /**
     * Boons resume here and run through CURSED_SHELL, then prices run to the end of the enum. Good
     * and bad terms are therefore not grouped by position, and callers must test the good flag
     * rather than rely on ordinal ranges.
     */
    OVERTIME("overtime", "Overtime", true, 8, "time",
            "After dark you deal 20% more damage."),
    SPOKEN_INCANTATION("spoken_incantation", "Spoken Incantation", true, 8, "technique",
            "Your techniques deal 15% more damage."),
    WILL_TO_LIVE("will_to_live", "Will to Live", true, 8, "low_health",
            "Below a quarter of your health, you take 30% less damage."),
    EXORCISTS_OATH("exorcists_oath", "Exorcist's Oath", true, 8, "curse",
            "You deal 30% more damage to cursed spirits."),
    CURSED_SHELL("cursed_shell", "Cursed Shell", true, 8, "projectile",
            "Arrows and other projectiles deal 40% less damage to you."),
    DAYLIGHT_DEBT("daylight_debt", "Daylight Debt", false, 8, "time",
            "In daylight you deal 15% less damage."),
    TONGUE_TIED("tongue_tied", "Tongue-Tied", false, 8, "technique",
            "Your techniques deal 15% less damage."),
    BACKLASH("backlash", "Backlash", false, 6, "backlash",
            "Using techniques hurts you: 1 health per 25 cursed energy spent (it never kills)."),
    FORSWORN_BLADE("forsworn_blade", "Forsworn Blade", false, 8, "weapon",
            "Blows struck with a weapon in hand deal half damage."),
    CURSED_PREY("cursed_prey", "Cursed Prey", false, 8, "curse",
            "Cursed spirits deal 30% more damage to you."),
    DEATHS_DOOR("deaths_door", "Death's Door", false, 8, "low_health",
            "Below a quarter of your health, you take 30% more damage.");

    /**
     * Must stay unique: byId returns the first constant whose id matches, and the id is the suffix
     * of both translation keys.
     */
    public final String id;
    public final String displayName;
    /**
     * Decides the + or - prefix and the boon/price tally when a scroll is revealed, as well as the
     * colour returned by color.
     */
    public final boolean good;
    /**
     * Ranges from 2 to 10 across the constants shown here.
     */
    public final int weight;
    /** Which stat this term bears on. */
    public final String axis;
    public final String description;

    VowTerm(String id, String displayName, boolean good, int weight, String axis, String description) {
        this.id = id;
        this.displayName = displayName;
        this.good = good;
        this.weight = weight;
        this.axis = axis;
        this.description = description;
    }

    /** Translated name, with the English {@link #displayName} passed along as the fallback. */
    public MutableComponent nameComponent() {
        // For HEAVY_HANDS the key is "jjk.vow.term.heavy_hands", with "Heavy Hands" passed as the
        // fallback.
        return Tr.c("jjk.vow.term." + id, displayName);
    }

    public MutableComponent descComponent() {
        // Appends ".desc" to the name key, so HEAVY_HANDS looks up
        // "jjk.vow.term.heavy_hands.desc", with "+3 melee damage." as the fallback.
        return Tr.c("jjk.vow.term." + id + ".desc", description);
    }

    /** Good terms read green, bad ones red. */
    public int color() {
        return good ? 0x5FD35F : 0xE05050;
    }

    public long bit() {
        // The mask depends on declaration order: UNBOUND_TECHNIQUE (ordinal 0) gives 1, SWIFT_FLOW
        // (ordinal 2) gives 4, and OVERTIME (ordinal 49) gives 1L << 49. Inserting or reordering
        // constants shifts the bit of every later constant. Java masks a long shift distance to
        // six bits, so the 60 constants fit, but an ordinal of 64 or more would reuse a lower bit.
        return 1L << ordinal();
    }

    @Nullable
    public static VowTerm byId(String id) {
        // A linear scan over all constants on each call. A null or unknown id matches nothing,
        // because the call is t.id.equals(id) and equals on a null argument returns false.
        for (VowTerm t : values()) {
            if (t.id.equals(id)) return t;
        }
        // Callers get null for an id that no constant declares, so they must check for it.
        return null;
    }
}
