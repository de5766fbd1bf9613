/*
 * Holds a fixed table of story and generic NPC kinds. Each constant passes its identity, faction,
 * technique ids, combat stats, held-item tag, caster flag, optional boss-bar colour, hitbox size
 * and accent colour through one constructor. The instance methods derive the rest, either from
 * those fields or from switches on the constant itself. Translation keys and registry ids come
 * from the id. Damage scaling comes from health plus a per-kind hidden pool, and armour bonus and
 * boss status come from the weapon and boss-bar fields. Every field is final and set when the
 * class loads, and no method here assigns state, so callers need no particular call order.
 */
package com.melberel.jjk.entity.npc;

import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.Progression;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.BossEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The shared catalogue entry behind each story NPC: who they are, what they fight with,
 * what they're worth and how hard they hit.
 */
public enum NpcKind {
    //        id                   name              faction               techs/moves                                         level health dmg  spd  armor heavenly  weapon  caster? boss        size            color
    GOJO       ("gojo",            "Satoru Gojo",    Faction.SORCERER,     List.of("limitless", "six_eyes"),                    40, 600,   13, 0.34, 14, false, Weapon.NONE,          true,  BossEvent.BossBarColor.BLUE,   0.6f, 2.0f, 0x7FD8FF),
    /**
     * Each row passes its values in the constructor's parameter order, so a column inserted or
     * moved in one row must change in every row and in the constructor together. A null in the
     * boss-bar column makes the row a non-boss for isBoss and armorBonus.
     */
    YUJI       ("yuji",             "Yuji Itadori",   Faction.SORCERER,     List.of("divergent_fist"),                           26, 260,   11, 0.35,  8, false, Weapon.NONE,          false, null,                                0.6f, 1.8f, 0xFF8A7A),
    MEGUMI     ("megumi",           "Megumi Fushiguro", Faction.SORCERER,   List.of("ten_shadows"),                              22, 190,    7, 0.32,  6, false, Weapon.NONE,          true,  null,                                0.6f, 1.8f, 0x4A5A8A),
    NOBARA     ("nobara",           "Nobara Kugisaki",Faction.SORCERER,     List.of("straw_doll"),                               20, 160,    7, 0.32,  5, false, Weapon.MACE,          true,  null,                                0.6f, 1.65f,0xE07A4A),
    NANAMI     ("nanami",           "Kento Nanami",   Faction.SORCERER,     List.of("ratio"),                                    30, 300,   12, 0.32, 10, false, Weapon.IRON_AXE,      false, null,                                0.6f, 1.95f,0xE8D27A),
    TODO       ("todo",             "Aoi Todo",       Faction.SORCERER,     List.of("boogie_woogie"),                            30, 320,   13, 0.33, 10, false, Weapon.NONE,          false, null,                                0.8f, 2.15f,0x8A5A3A),
    /**
     * Empty technique list, so hasTechnique is false. The heavenly flag is set here. The row has
     * no boss bar, so armorBonus gives 2, while animeGrade maps this constant to GRADE_4
     * regardless of its level of 28.
     */
    MAKI       ("maki",             "Maki Zen'in",    Faction.SORCERER,     List.of(),                                           28, 260,   11, 0.44, 10, true,  Weapon.IRON_SPEAR,    false, null,                                0.6f, 1.78f,0x5A8A5A),
    /**
     * The only row with the MERCENARY faction. Its WHITE bar is explicit, so barColor returns it
     * without reading the accent colour.
     */
    TOJI       ("toji",             "Toji Fushiguro", Faction.MERCENARY,    List.of(),                                           38, 480,   17, 0.56, 14, true,  Weapon.NETHERITE_SWORD,false, BossEvent.BossBarColor.WHITE,          0.65f,1.95f,0x9A9A8A),
    /**
     * Shares its display name with MAKI. The distinct id is what keeps entityId and the
     * translation key separate, since both are built from the id and not from the name.
     */
    MAKI_AWAKENED("maki_awakened",  "Maki Zen'in",   Faction.SORCERER,     List.of(),                                           38, 480,   17, 0.52, 14, true,  Weapon.NONE,          false, BossEvent.BossBarColor.GREEN,       0.6f, 1.78f,0x3F6A3F),
    YUTA       ("yuta",             "Yuta Okkotsu",   Faction.SORCERER,     List.of("copy"),                                    40, 580,   13, 0.35, 13, false, Weapon.IRON_SWORD,    true,  BossEvent.BossBarColor.PINK,   0.6f, 1.8f, 0xFF7AC8),
    INUMAKI    ("inumaki",          "Toge Inumaki",   Faction.SORCERER,     List.of("cursed_speech"),                            20, 150,    6, 0.33,  5, false, Weapon.NONE,          true,  null,                                0.6f, 1.72f,0xD8D8E8),
    /**
     * Uses the same technique id as KENJAKU, and NAOYA/NAOBITO and CHOSO/NORITOSHI also repeat
     * ids, so technique ids are not unique per kind.
     */
    GETO       ("geto",             "Suguru Geto",    Faction.CURSE_USER,   List.of("curse_manipulation"),                       36, 460,   10, 0.32, 10, false, Weapon.NONE,          true,  BossEvent.BossBarColor.PURPLE, 0.6f, 1.98f,0x6A4A8A),
    CHOSO      ("choso",            "Choso",          Faction.SORCERER,     List.of("blood_manipulation"),                       30, 300,   10, 0.32,  8, false, Weapon.NONE,          true,  null,                                0.6f, 1.9f, 0xB02A3A),
    NAOYA      ("naoya",            "Naoya Zen'in",   Faction.SORCERER,     List.of("projection_sorcery"),                       28, 375,   10, 0.38,  8, false, Weapon.NONE,          false, null,                                0.6f, 1.85f,0xC8A85A),
    /**
     * The widest hitbox in the table, at 1.3. playerShaped returns false for this constant.
     */
    PANDA      ("panda",            "Panda",          Faction.SORCERER,     List.of(),                                           24, 300,   12, 0.30, 12, false, Weapon.NONE,          false, null,                                1.3f, 2.2f, 0xF0F0F0),
    URAUME     ("uraume",           "Uraume",         Faction.ROGUE,        List.of("ice_formation"),                            40, 560,   13, 0.34, 14, false, Weapon.NONE,          true,  BossEvent.BossBarColor.WHITE,  0.6f, 1.85f,0xCFEFFF),
    HAKARI     ("hakari",           "Kinji Hakari",   Faction.SORCERER,     List.of("idle_death_gamble"),                        40, 520,   15, 0.36, 12, false, Weapon.NONE,          false, BossEvent.BossBarColor.GREEN,  0.6f, 1.9f, 0x7CE85A),
    YUKI       ("yuki",             "Yuki Tsukumo",   Faction.SORCERER,     List.of("star_rage"),                                40, 560,   16, 0.35, 12, false, Weapon.NONE,          false, BossEvent.BossBarColor.YELLOW, 0.6f, 1.95f,0xFFC84A),
    HANA       ("hana",             "Angel",          Faction.SORCERER,     List.of("jacobs_ladder"),                            32, 340,    8, 0.34,  8, false, Weapon.NONE,          true,  BossEvent.BossBarColor.WHITE,  0.6f, 1.8f, 0xFFF6C8),
    MECHAMARU  ("mechamaru",        "Ultimate Mechamaru", Faction.SORCERER, List.of("puppet_manipulation"),                      28, 340,   11, 0.30, 16, false, Weapon.NONE,          true,  null,                                0.75f,2.0f, 0x8A9AA8),
    /**
     * The highest base health in the table, and hiddenHp adds 400 more. damageTaken is therefore
     * 950 / 1350, about 0.70 of each incoming hit.
     */
    RYU        ("ryu",              "Ryu Ishigori",   Faction.SORCERER,     List.of("granite_blast"),                            36, 950,   14, 0.33, 14, false, Weapon.NONE,          true,  BossEvent.BossBarColor.BLUE,   0.65f,1.9f, 0x7AD0FF),
    HARUTA     ("haruta",           "Haruta Shigemo", Faction.CURSE_USER,   List.of("miracles"),                                 20, 170,    9, 0.34,  6, false, Weapon.IRON_SWORD,    false, null,                                0.6f, 1.7f, 0x78C878),
    REGGIE     ("reggie",           "Reggie Star",    Faction.CURSE_USER,   List.of("contract_repossession"),                    26, 220,    9, 0.34,  7, false, Weapon.NONE,          true,  null,                                0.6f, 1.85f,0xF2EEDC),
    TAKABA     ("takaba",           "Fumihiko Takaba",Faction.SORCERER,     List.of("comedian"),                                 30, 260,    7, 0.34,  6, false, Weapon.NONE,          false, null,                                0.6f, 1.9f, 0xFFD84A),
    CHARLES    ("charles",          "Charles Bernard",Faction.ROGUE,        List.of("g_warstaff"),                               24, 200,    9, 0.35,  6, false, Weapon.IRON_SPEAR,    false, null,                                0.6f, 1.85f,0x1A1A24),
    DAIDO      ("daido",            "Hagane Daido",   Faction.ROGUE,        List.of("daido_sword"),                              28, 240,   11, 0.36,  8, false, Weapon.IRON_SWORD,    false, null,                                0.6f, 1.85f,0xC8D0D8),
    URO        ("uro",              "Takako Uro",     Faction.SORCERER,     List.of("sky_manipulation"),                         38, 900,   13, 0.34, 13, false, Weapon.NONE,          true,  BossEvent.BossBarColor.BLUE,   0.6f, 1.75f,0x8AD0FF),
    KIRARA     ("kirara",           "Kirara Hoshi",   Faction.SORCERER,     List.of("love_rendezvous"),                          22, 180,    7, 0.35,  5, false, Weapon.NONE,          true,  null,                                0.6f, 1.8f, 0xFF8AD0),
    KENJAKU    ("kenjaku",          "Kenjaku",        Faction.CURSE_USER,   List.of("curse_manipulation"),                       40, 600,   13, 0.33, 14, false, Weapon.NONE,          true,  BossEvent.BossBarColor.PURPLE, 0.6f, 1.98f,0x4A3A5A),
    MIWA       ("miwa",             "Kasumi Miwa",    Faction.SORCERER,     List.of(),                                           14, 120,    7, 0.34,  5, false, Weapon.IRON_SWORD,    false, null,                                0.6f, 1.65f,0x74AFC4),
    MEI_MEI    ("mei_mei",          "Mei Mei",        Faction.SORCERER,     List.of("black_bird_manipulation"),                  32, 340,   13, 0.33, 10, false, Weapon.IRON_AXE,      false, null,                                0.6f, 1.85f,0xBCC8D2),
    UI_UI      ("ui_ui",            "Ui Ui",          Faction.SORCERER,     List.of(),                                           10,  90,    4, 0.34,  3, false, Weapon.NONE,          false, null,                                0.5f, 1.35f,0x8CBCBA),
    /**
     * Level 1 and zero damage. animeGrade still names a grade for it explicitly, UNGRADED, rather
     * than deriving one from the level.
     */
    KOGANE     ("kogane",           "Kogane",         Faction.SORCERER,     List.of(),                                            1,  40,    0, 0.30,  4, false, Weapon.NONE,          false, null,                                0.5f, 0.8f, 0xDAD6CA),
    NORITOSHI  ("noritoshi",        "Noritoshi Kamo", Faction.SORCERER,     List.of("blood_manipulation"),                       22, 200,    8, 0.33,  7, false, Weapon.NONE,          true,  null,                                0.6f, 1.9f, 0x3A3C6A),
    NAOBITO    ("naobito",          "Naobito Zen'in", Faction.SORCERER,     List.of("projection_sorcery"),                      34, 420,   13, 0.40, 11, false, Weapon.NONE,          false, null,                                0.6f, 1.92f,0x8E948C),
    MIGUEL     ("miguel",           "Miguel",         Faction.CURSE_USER,   List.of(),                                           32, 380,   12, 0.36, 10, false, Weapon.NONE,          false, null,                                0.65f,2.0f, 0xD8D8D2),
    KASHIMO    ("kashimo",          "Hajime Kashimo", Faction.SORCERER,     List.of("mythical_beast_amber"),                     40, 520,   15, 0.38, 12, false, Weapon.NONE,          false, BossEvent.BossBarColor.BLUE,   0.6f, 1.85f,0x4EB8C4),
    HIGURUMA   ("higuruma",         "Hiromi Higuruma",Faction.SORCERER,     List.of("deadly_sentencing"),                        34, 420,   13, 0.34, 10, false, Weapon.NONE,          false, BossEvent.BossBarColor.YELLOW, 0.6f, 1.8f, 0xD9B44A),
    HAZENOKI   ("hazenoki",         "Iori Hazenoki",  Faction.ROGUE,        List.of("explosive_flesh"),                          24, 220,    9, 0.35,  6, false, Weapon.NONE,          true,  null,                                0.6f, 1.8f, 0xE8C860),
    DHRUV      ("dhruv",            "Dhruv Lakdawalla",Faction.CURSE_USER,  List.of("trail_shikigami"),                         34, 420,   10, 0.32, 10, false, Weapon.NONE,          true,  BossEvent.BossBarColor.RED,    0.6f, 1.85f,0xE0242C),
    HAIBARA    ("haibara",          "Yu Haibara",     Faction.SORCERER,     List.of("steam_sorcery"),                            16, 150,    8, 0.36,  5, false, Weapon.NONE,          false, null,                                0.6f, 1.75f,0xEEF2F6),
    RIKO       ("riko",             "Riko Amanai",    Faction.SORCERER,     List.of(),                                            6,  80,    1, 0.36,  2, false, Weapon.NONE,          false, null,                                0.6f, 1.6f, 0xE8E6E0),
    RANTA      ("ranta",            "Ranta Zen'in",   Faction.SORCERER,     List.of("paralyzing_gaze"),                         22, 200,    8, 0.33,  7, false, Weapon.NONE,          true,  null,                                0.6f, 1.72f,0x3C4E7A),
    UTAHIME    ("utahime",          "Utahime Iori",   Faction.SORCERER,     List.of("solo_forbidden_area"),                     24, 210,    7, 0.34,  6, false, Weapon.NONE,          true,  null,                                0.6f, 1.68f,0xD8343C),
    HABA       ("haba",             "Haba",           Faction.ROGUE,        List.of("helicopter_hair"),                         16, 130,    8, 0.33,  5, false, Weapon.NONE,          false, null,                                0.6f, 1.8f, 0xE07A2E),
    HANYU      ("hanyu",            "Hanyu",          Faction.ROGUE,        List.of("airplane_hair"),                           16, 120,    8, 0.35,  4, false, Weapon.NONE,          false, null,                                0.6f, 1.8f, 0xE8A04A),
    WINDOW     ("window",           "Window",         Faction.SORCERER,     List.of(),                                            4,  40,    1, 0.33,  2, false, Weapon.NONE,          false, null,                                0.6f, 1.8f, 0x2A2C36),
    // Generic placeholders: rolled kit, shared model.
    STUDENT    ("student",          "Jujutsu Student", Faction.SORCERER,    List.of(),                                            3,  30,    4, 0.32,  2, false, Weapon.ROLLED,        false, null,                                0.6f, 1.8f, 0x8A9AB8),
    /**
     * Rows with Weapon.ROLLED are the generic kinds. isGeneric keys on this column alone, which
     * makes armorBonus 0 and barColor null for these rows.
     */
    GRADE_3    ("grade3",           "Grade 3 Sorcerer", Faction.SORCERER,   List.of(),                                            7,  50,    5, 0.32,  4, false, Weapon.ROLLED,        false, null,                                0.6f, 1.8f, 0x6BD36B),
    GRADE_2    ("grade2",           "Grade 2 Sorcerer", Faction.SORCERER,   List.of(),                                           12,  80,    7, 0.33,  6, false, Weapon.ROLLED,        false, null,                                0.6f, 1.8f, 0x4FA3FF),
    GRADE_1    ("grade1",           "Grade 1 Sorcerer", Faction.SORCERER,   List.of(),                                           22, 140,   9, 0.34,  8, false, Weapon.ROLLED,        false, null,                                0.6f, 1.8f, 0xFFB23F),
    /**
     * sharedModel compares against this constant, not the faction field. Only this row maps to
     * npc_curse_user, and the other CURSE_USER-faction kinds such as GETO get npc_sorcerer.
     */
    CURSE_USER ("curse_user",       "Curse User",     Faction.CURSE_USER,   List.of(),                                           14,  90,    7, 0.33,  5, false, Weapon.ROLLED,        false, null,                                0.6f, 1.8f, 0x6A3A8A);

    /**
     * Faction only changes behaviour here through isSorcerer. Everything else keys on individual
     * constants.
     */
    public enum Faction { SORCERER, CURSE_USER, MERCENARY, ROGUE }

    /** Representative held item. */
    public enum Weapon { NONE, NETHERITE_SWORD, IRON_SPEAR, IRON_SWORD, IRON_AXE, MACE,
        /** Not a fixed gear set; marks the kind as generic (see {@link NpcKind#isGeneric}). */
        ROLLED }

    /**
     * Lowercase key that entityId prefixes with npc_, which in turn builds the translation key in
     * nameComponent.
     */
    public final String id;
    /**
     * English fallback text only. nameComponent sends it as the fallback of a translatable
     * component, so a resource pack can override it.
     */
    public final String displayName;
    public final Faction faction;
    /** Technique ids. */
    public final List<String> techniques;
    /**
     * Fed into Grade.forLevel via Progression.fromLegacy, but only for the generic kinds that
     * reach animeGrade's default branch.
     */
    public final int level;
    /**
     * Base health, and also the numerator and part of the denominator in damageTaken.
     */
    public final double health;
    public final double damage;
    public final double speed;
    public final double armor;
    /** Heavenly-Restriction body (Maki/Toji). */
    public final boolean heavenly;
    /** Held item. */
    public final Weapon weapon;
    /** A caster (casts instead of closing to melee). */
    public final boolean caster;
    /** Explicit boss-bar colour, or null. */
    @Nullable
    public final BossEvent.BossBarColor bossBar;
    /**
     * Hitbox width in blocks, paired with height below.
     */
    public final float width;
    public final float height;
    /** Accent colour. */
    public final int color;

    /**
     * Stores each argument as given, with no validation or defensive copying. The nullable bossBar
     * alone decides isBoss.
     */
    NpcKind(String id, String displayName, Faction faction, List<String> techniques,
            int level, double health, double damage, double speed, double armor,
            boolean heavenly, Weapon weapon, boolean caster, @Nullable BossEvent.BossBarColor bossBar,
            float width, float height, int color) {
        this.id = id;
        this.displayName = displayName;
        this.faction = faction;
        // Every row passes a List.of result, which is immutable, so this shared list cannot be
        // altered through the field.
        this.techniques = techniques;
        this.level = level;
        this.health = health;
        this.damage = damage;
        this.speed = speed;
        this.armor = armor;
        this.heavenly = heavenly;
        this.weapon = weapon;
        this.caster = caster;
        this.bossBar = bossBar;
        this.width = width;
        this.height = height;
        this.color = color;
    }

    /**
     * The English display name wrapped in a translatable key ({@code entity.jjk.<entity id>})
     * with the English string as the fallback, so a resource pack can rename a character.
     */
    public MutableComponent nameComponent() {
        // Builds the key from entityId and not from id. GOJO, for example, becomes
        // entity.jjk.npc_gojo, with Satoru Gojo shown when no translation exists.
        return Component.translatableWithFallback(
                "entity.jjk." + entityId(), displayName);
    }

    /** Generic human NPCs (rolled kit). */
    public boolean isGeneric() { return weapon == Weapon.ROLLED; }

    /** Shared model id: one for curse users, one for sorcerers. */
    public String sharedModel() { return this == CURSE_USER ? "npc_curse_user" : "npc_sorcerer"; }

    /** Registry id of this kind's entity (e.g. {@code npc_gojo}). */
    public String entityId() { return "npc_" + id; }

    /**
     * Extra hidden health for this kind; {@link #damageTaken} scales incoming damage by
     * {@code health / (health + hiddenHp)}.
     */
    public double hiddenHp() {
        // Every case label names different constants, so arm order does not matter. Constants left
        // unlisted, such as HAKARI, YUKI or MIGUEL, fall to the 120 default, which is also
        // MEGUMI's explicit value. A larger pool means a smaller damageTaken. Worked example:
        // GOJO's 600 health with 200 hidden gives 600 / 800 = 0.75, and KOGANE's 40 with 20 gives
        // about 0.67.
        return switch (this) {
            case GOJO                                                         -> 200;
            case KENJAKU, YUTA                                                -> 200;
            case URO                                                          -> 450;
            case RYU                                                          -> 400;
            case URAUME                                                       -> 210;
            case TOJI, MAKI_AWAKENED                                          -> 190;
            case GETO                                                         -> 175;
            case DHRUV                                                        -> 160;
            case NANAMI, TODO, CHOSO                                          -> 150;
            case NOBARA, INUMAKI                                              -> 100;
            case MEGUMI                                                       -> 120;
            case MEI_MEI, NAOYA, MAKI, PANDA, YUJI                            -> 135;
            case MIWA                                                         -> 50;
            case HAZENOKI, HAIBARA                                            -> 70;
            case STUDENT                                                      -> 8;
            case GRADE_2                                                      -> 35;
            case RANTA, UTAHIME                                               -> 80;
            case CURSE_USER, UI_UI, HANYU, HABA                               -> 30;
            case GRADE_3                                                      -> 20;
            case RIKO                                                         -> 40;
            case GRADE_1                                                      -> 60;
            case WINDOW                                                       -> 10;
            case KOGANE                                                       -> 20;
            default                                                           -> 120;
        };
    }

    /**
     * The canon grade of this character, independent of {@link #level}.
     */
    public Grade animeGrade() {
        // Every named story constant appears in exactly one arm, so the default branch is reached
        // only by STUDENT, GRADE_3, GRADE_2, GRADE_1 and CURSE_USER. For those five, the grade
        // comes from their level column passed through Progression.fromLegacy and Grade.forLevel.
        return switch (this) {
            case GOJO, TOJI, YUTA, KENJAKU                                    -> Grade.SPECIAL_PLUS;
            case RYU, HAKARI, YUKI, GETO, CHOSO, URAUME,
                 MAKI_AWAKENED                                                -> Grade.SPECIAL;
            case NANAMI, TODO, NAOYA, NAOBITO, MEI_MEI, MIGUEL, KASHIMO,
                 HIGURUMA, TAKABA, DAIDO, HANA, YUJI, URO, DHRUV              -> Grade.GRADE_1;
            case CHARLES, REGGIE, HARUTA, PANDA, MEGUMI, KIRARA, UI_UI,
                 HAZENOKI                                                     -> Grade.GRADE_2;
            // An explicit override, so MAKI reports GRADE_4 even though her level of 28 is close
            // to rows graded higher.
            case MAKI                                                          -> Grade.GRADE_4;
            case MIWA, HANYU, HABA, NOBARA                                     -> Grade.GRADE_3;
            // Kept as a separate arm, though it returns the same grade as the line above.
            case HAIBARA                                                       -> Grade.GRADE_3;
            case INUMAKI, RANTA, UTAHIME, NORITOSHI, MECHAMARU                 -> Grade.SEMI_GRADE_1;
            case KOGANE, RIKO, WINDOW                                         -> Grade.UNGRADED;
            // Generics fall back to the grade of their level.
            default -> Grade.forLevel(Progression.fromLegacy(level));
        };
    }

    /** Damage multiplier: health / (health + hiddenHp). */
    public float damageTaken() { return (float) (health / (health + hiddenHp())); }

    /** Extra armour: none for generics, 4 for bosses, 2 otherwise. */
    public double armorBonus() {
        // Checked before isBoss, so a ROLLED row would get no bonus even if it carried a boss bar.
        // None of the five generic rows do.
        if (isGeneric()) return 0;
        // Boss status comes solely from a non-null bossBar, so rows such as GOJO or HAKARI get 4
        // and rows such as YUJI or NANAMI get 2.
        return isBoss() ? 4.0 : 2.0;
    }

    /** Flying variants. */
    public boolean flies() { return this == GOJO || this == HANA; }

    /** Rides a summoned curse. */
    public boolean ridesCurse() { return this == GETO; }

    /** False for non-humanoid bodies (Panda, Kogane). */
    public boolean playerShaped() {
        // Only PANDA and KOGANE are excluded. Every other constant, generics included, counts as
        // player-shaped.
        return this != PANDA && this != KOGANE;
    }

    /**
     * True exactly when the row supplied a boss-bar colour. Health, level and grade play no part.
     */
    public boolean isBoss() { return bossBar != null; }

    /**
     * Colour for the boss bar: the explicit {@link #bossBar}, else the nearest named
     * boss-bar colour derived from {@link #color}. Null for generics.
     */
    @Nullable
    public BossEvent.BossBarColor barColor() {
        // Generics return null before the explicit colour is checked, so no generic ever gets a
        // bar colour from here.
        if (isGeneric()) return null;
        // Rows with an explicit colour, such as GOJO's BLUE, skip the derivation below entirely.
        if (bossBar != null) return bossBar;
        // Splits the packed 0xRRGGBB accent into three 0-255 channels. YUJI's 0xFF8A7A, for
        // example, gives r=255, g=138, b=122.
        int r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, b = color & 0xFF;
        // The gap between the largest and smallest channel measures saturation. The next line uses
        // it to send near-grey accents to WHITE.
        int mx = Math.max(r, Math.max(g, b)), mn = Math.min(r, Math.min(g, b));
        // Low-spread accents count as grey. PANDA's 0xF0F0F0 has a spread of 0, so it would map to
        // WHITE.
        if (mx - mn < 40) return BossEvent.BossBarColor.WHITE;
        // Red-dominant accents become YELLOW when green leads blue by more than 60, PINK when blue
        // leads green by more than 40, and RED otherwise. YUJI's 138 is not above 122 + 60, and
        // 122 is not above 138 + 40, so YUJI maps to RED.
        if (r >= g && r >= b) return g > b + 60 ? BossEvent.BossBarColor.YELLOW
                : (b > g + 40 ? BossEvent.BossBarColor.PINK : BossEvent.BossBarColor.RED);
        // Green-dominant accents become YELLOW when red leads blue by more than 40, otherwise
        // GREEN.
        if (g >= r && g >= b) return r > b + 40 ? BossEvent.BossBarColor.YELLOW : BossEvent.BossBarColor.GREEN;
        // Only blue-dominant accents reach this line. They become PURPLE when red exceeds green,
        // otherwise BLUE.
        return r > g ? BossEvent.BossBarColor.PURPLE : BossEvent.BossBarColor.BLUE;
    }

    // --- Faction/persona flags. ---
    public boolean isSorcerer()          { return faction == Faction.SORCERER; }
    /**
     * Depends only on the technique list being non-empty. MAKI, TOJI, PANDA and the generics all
     * return false.
     */
    public boolean hasTechnique()        { return !techniques.isEmpty(); }
    /**
     * Lists constants explicitly instead of matching the shared Zen'in in display names, so
     * MAKI_AWAKENED is not included.
     */
    public boolean zenin()               { return this == MAKI || this == NAOYA || this == NAOBITO || this == RANTA; }
    /**
     * Identity check on a single constant, kept alongside the other persona flags.
     */
    public boolean gojo()                { return this == GOJO; }
    /**
     * NORITOSHI is the only constant that returns true.
     */
    public boolean kamo()                { return this == NORITOSHI; }
    // Awakened Maki shares Toji's physique.
    public boolean tojiLike()            { return this == TOJI || this == MAKI_AWAKENED; }
    /** Fearless bodies. */
    public boolean fearless()            { return this == TOJI || this == MAKI_AWAKENED || this == YUJI || this == TODO; }

    /**
     * Technique ids this NPC holds back when civilians are near. Defaults to {@code List.of()}.
     */
    public List<String> restrainedNearCivilians() {
        // Entries are path-style ids made of a technique id from the row's list plus a sub-move,
        // for example limitless/purple under GOJO's limitless. YUTA's entry starts with rika,
        // which is not in its technique list of copy. The default returns an empty immutable list,
        // never null, so callers can iterate the result without a check.
        return switch (this) {
            case GOJO      -> List.of("limitless/purple", "limitless/max_blue", "limitless/max_red");
            case MEGUMI    -> List.of("ten_shadows/max_elephant");
            case YUTA      -> List.of("rika/pure_love");
            default        -> List.of();
        };
    }
}
