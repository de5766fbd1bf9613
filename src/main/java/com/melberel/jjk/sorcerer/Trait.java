/*
 * Defines every trait a sorcerer can carry as an enum constant holding an id, display name, rarity
 * tier, colour and description, with each Rarity carrying a draw weight. The id builds translation
 * keys and is the lookup key for byId. New sorcerers get their traits from roll, which decides
 * whether to draw one trait or two and calls rollOne for each. rollOne picks a tier by cumulative
 * weight and then a trait of that tier uniformly, passing the list built so far so the second draw
 * cannot repeat the first.
 */
package com.melberel.jjk.sorcerer;

import com.melberel.jjk.util.Tr;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.RandomSource;

import org.jetbrains.annotations.Nullable;

/** A permanent gift rolled onto a sorcerer. Rarer tiers are rolled less often; Special traits are never
 *  rolled by weight and are granted some other way. */
public enum Trait {
    // ───────────────────────────── Common (weight 60) — a small gift ──────────────────────────────
    HEAVY_HITTER       ("heavy_hitter",      "Heavy Hitter",        Rarity.COMMON,    0xD9824A, "+1.5 melee damage."),
    THICK_SKIN         ("thick_skin",        "Thick Skin",          Rarity.COMMON,    0x9A8F7A, "+2 armour."),
    LIGHT_FEET         ("light_feet",        "Light Feet",          Rarity.COMMON,    0x8FE0C8, "+6% movement speed and a softer landing (+2 blocks before fall damage)."),
    DEEP_BREATH        ("deep_breath",       "Deep Breath",         Rarity.COMMON,    0x6FB6FF, "Hold your breath much longer underwater."),
    SURE_FOOTED        ("sure_footed",       "Sure-Footed",         Rarity.COMMON,    0xB8A27A, "Step straight up full blocks without jumping."),
    IRON_STOMACH       ("iron_stomach",      "Iron Stomach",        Rarity.COMMON,    0x9FB86A, "Bad food can't upset you: Hunger and Nausea wear off at once."),
    // ─────────────────────────── Uncommon (weight 28) — a notable gift ────────────────────────────
    QUICK_RECOVERY     ("quick_recovery",    "Quick Recovery",      Rarity.UNCOMMON,  0x6FE0FF, "Cursed energy regenerates 25% faster."),
    STURDY_FRAME       ("sturdy_frame",      "Sturdy Frame",        Rarity.UNCOMMON,  0xE06A6A, "+2 hearts."),
    LONG_REACH         ("long_reach",        "Long Reach",          Rarity.UNCOMMON,  0xC9A6FF, "+0.5 blocks of reach for attacks and blocks."),
    FORTUNATE          ("fortunate",         "Fortunate",           Rarity.UNCOMMON,  0x7FE07F, "+1 luck: better loot and fishing."),
    /**
     * The id is heavenly_talent while the shown name is Fast Learner; translation keys and byId go
     * only by the id.
     */
    HEAVENLY_TALENT    ("heavenly_talent",   "Fast Learner",        Rarity.UNCOMMON,  0xFFD34F, "+50% experience."),
    SPRING_LEGS        ("spring_legs",       "Spring Legs",         Rarity.UNCOMMON,  0x7FD0A0, "Jump about half a block higher."),
    SECOND_WIND        ("second_wind",       "Second Wind",         Rarity.UNCOMMON,  0xF2C46A, "Dropping under a quarter of your health brings a burst of regeneration (once every 2 minutes)."),
    // ───────────────────────────── Rare (weight 10) — a significant gift ──────────────────────────
    BLACK_FLASH_PRODIGY("black_flash_prodigy","Black Flash Talent",  Rarity.RARE,      0xFF2A4A, "Black Flash chance builds twice as fast."),
    REVERSE_PRODIGY    ("reverse_prodigy",   "Healing Talent",      Rarity.RARE,      0x9DFFB0, "Reverse Cursed Technique heals twice as fast."),
    PRECISE_CONTROL    ("precise_control",   "Precise Control",     Rarity.RARE,      0x9CC8FF, "Technique cooldowns are 10% shorter."),
    ANGER              ("anger",             "Anger",               Rarity.RARE,      0xE0302A, "Under 30% health you're blinded by rage: faster, stronger and harder to hurt for 10 s - but your vision blurs. Once a minute."),
    BLOODTHIRST        ("bloodthirst",       "Bloodthirst",         Rarity.RARE,      0xA0102A, "Every kill heals you for 2 hearts."),
    STEADFAST          ("steadfast",         "Steadfast",           Rarity.RARE,      0x8FA8D8, "Your techniques can't be interrupted: hits, stuns and feints never break a charge or a channel."),
    // ──────────────────────────── Legendary (weight 2) — a rare, epic gift ────────────────────────
    VAST_CURSED_ENERGY ("vast_cursed_energy","Huge Cursed Energy",  Rarity.LEGENDARY, 0x9C6BFF, "+50% cursed energy and faster regeneration."),
    INDOMITABLE        ("indomitable",       "Indomitable",         Rarity.LEGENDARY, 0xFFE08A, "A blow that would kill you leaves you standing on half a heart instead - once every 10 minutes."),
    LIGHTNING_REFLEXES ("lightning_reflexes","Lightning Reflexes",  Rarity.LEGENDARY, 0xE8F4FF, "One close-range blow in seven simply misses you."),
    // ─────────────────────────────────── Special — the cursed vessel ──────────────────────────────
    SUKUNAS_VESSEL     ("sukunas_vessel",    "Sukuna's Vessel",     Rarity.SPECIAL,   0xE0202E, "Sukuna's Fingers don't hurt you and give triple experience. A vessel's body: harder blows (more with every finger), more health and speed, 15% more cursed energy, and poison can't touch you.");

    /**
     * Declaration order matters: rollOne walks values() in this order, so each tier owns the next
     * slice of the 0..99 draw range.
     */
    public enum Rarity {
        /**
         * The weights sum to 100, so each weight reads directly as a percent chance per draw
         * (Common 60%, Uncommon 28%, Rare 10%, Legendary 2%).
         */
        COMMON("Common", 60, 0xB8B8B8),
        UNCOMMON("Uncommon", 28, 0x5FD35F),
        RARE("Rare", 10, 0x4FA6FF),
        LEGENDARY("Legendary", 2, 0xFFB01F),
        /**
         * With weight 0 this tier never wins a draw, and the fallback pool in rollOne skips it
         * too, so Special traits never come from roll.
         */
        SPECIAL("Special", 0, 0xE0202E);

        public final String displayName;
        public final int weight;
        public final int color;

        Rarity(String displayName, int weight, int color) {
            this.displayName = displayName;
            this.weight = weight;
            this.color = color;
        }

        public MutableComponent nameComponent() {
            // Locale.ROOT keeps the lower-casing independent of the server's default locale, so
            // the key is always jjk.trait.rarity.common and so on.
            return Tr.c("jjk.trait.rarity." + this.name().toLowerCase(Locale.ROOT), this.displayName);
        }
    }

    /** Chance that an awakening rolls a second trait on top of the first. */
    public static final float SECOND_TRAIT_CHANCE = 0.35f;

    /**
     * byId returns the first constant whose id matches, so ids must be unique for lookups to be
     * unambiguous.
     */
    public final String id;
    public final String displayName;
    public final Rarity rarity;
    public final int color;
    public final String description;

    Trait(String id, String displayName, Rarity rarity, int color, String description) {
        this.id = id;
        this.displayName = displayName;
        this.rarity = rarity;
        this.color = color;
        this.description = description;
    }

    /** The gift's name, localized. */
    public MutableComponent nameComponent() {
        // Builds the key jjk.trait.<id>; descComponent below appends .desc to the same key.
        return Tr.c("jjk.trait." + this.id, this.displayName);
    }

    /** The gift's description, localized. */
    public MutableComponent descComponent() {
        return Tr.c("jjk.trait." + this.id + ".desc", this.description);
    }

    @Nullable
    public static Trait byId(String id) {
        // A linear scan over all constants; an unknown or null id matches nothing and yields null.
        for (Trait t : values()) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return null;
    }

    /** Rolls a new sorcerer's gift(s) by rarity. Most awakenings are a single gift; a minority (35%) bless the
     *  sorcerer with a second on top. Deterministic on the given rng. Never empty. */
    public static List<Trait> roll(RandomSource random) {
        List<Trait> out = new ArrayList<>();
        // nextFloat is in [0, 1), so values below 0.35 give two draws: about 35% of rolls.
        int count = random.nextFloat() < SECOND_TRAIT_CHANCE ? 2 : 1;
        for (int n = 0; n < count; n++) {
            // Passing out as the excluded list keeps the second draw from repeating the first.
            Trait t = rollOne(random, out);
            // rollOne returns null only when every non-Special trait is already taken.
            if (t != null) {
                out.add(t);
            }
        }
        return out;
    }

    /** One weighted draw excluding anything already rolled. */
    @Nullable
    private static Trait rollOne(RandomSource random, List<Trait> taken) {
        // Sums all tier weights; currently 100.
        int total = 0;
        for (Rarity r : Rarity.values()) {
            total += r.weight;
        }
        // pick falls in 0..total-1.
        int pick = random.nextInt(total);
        // This default is never kept: the walk below always breaks, because pick stays below the
        // sum of the weights left.
        Rarity tier = Rarity.COMMON;
        for (Rarity r : Rarity.values()) {
            // Subtracts each tier's weight until pick fits inside one. For example, pick 93 gives
            // 93-60=33, then 33-28=5, and 5<10 selects RARE.
            if (pick < r.weight) {
                tier = r;
                break;
            }
            pick -= r.weight;
        }
        List<Trait> pool = new ArrayList<>();
        for (Trait t : values()) {
            // Only traits of the chosen tier that have not already been drawn.
            if (t.rarity == tier && !taken.contains(t)) {
                pool.add(t);
            }
        }
        // This fallback only runs if every trait of the drawn tier is already taken. roll passes
        // at most one taken trait, and each weighted tier has at least three, so roll never
        // reaches it.
        if (pool.isEmpty()) { // tier exhausted
            for (Trait t : values()) {
                if (t.rarity != Rarity.SPECIAL && !taken.contains(t)) {
                    pool.add(t);
                }
            }
        }
        // A uniform pick within the pool, so traits in the same tier are equally likely.
        return pool.isEmpty() ? null : pool.get(random.nextInt(pool.size()));
    }
}
