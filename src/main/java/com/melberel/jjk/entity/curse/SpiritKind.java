/*
 * Holds a fixed table of cursed spirit kinds, each constant passing its hand-set stats to one
 * positional constructor, plus queries that classify a kind or derive values from its grade. The
 * classifiers build on each other: isPrized combines isHuge and hasBossBar, and hasBossBar uses
 * isBoss and isOutbreak. xp and inGradeEgg then use those results. isOutbreak compares ordinals,
 * so the declaration order of the constants decides which kinds count as outbreaks. Grade values
 * come from the Grade enum, and boss status uses its atLeast comparison.
 */
package com.melberel.jjk.entity.curse;

import com.melberel.jjk.sorcerer.Grade;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.Nullable;

/**
 * The cursed spirit kinds. Stats are hand-tuned per kind — no procedural ramps.
 */
public enum SpiritKind {
	// ---- weak ----
	FLY_HEAD("fly_head", "Fly Head", Grade.GRADE_4, 10, 2, 0.30, 0, 0.7f, 0.7f, true, Special.NONE, 0x9AA84A, 30,
			2, 5, null),
	/**
	 * Arguments follow the constructor order: id, display name, grade, health, damage, speed,
	 * armor, width, height, flying, special, color, spawn weight, minimum group, maximum group,
	 * technique id.
	 */
	GRUB("grub", "Crawling Grub", Grade.GRADE_4, 14, 3, 0.24, 1, 0.9f, 0.55f, false, Special.POISON, 0xC9B79C, 30, 1, 3,
			null),
	GAZER("gazer", "Gazer", Grade.GRADE_4, 12, 2, 0.22, 0, 0.8f, 0.8f, true, Special.BOLT, 0xE8E0D0, 25, 1, 2, null),
	CROW("crow", "Carrion Crow", Grade.GRADE_4, 12, 3, 0.32, 0, 0.8f, 0.8f, true, Special.NONE, 0x2A2230, 20, 2, 4,
			null),
	ROPPONGI("roppongi", "Roppongi Blob", Grade.GRADE_4, 22, 3, 0.20, 2, 1.4f, 1.2f, false, Special.POISON, 0x8A6A9A, 18,
			1, 2, null),
	// ---- lesser ----
	TRANSFIGURED("transfigured_curse", "Transfigured Human", Grade.GRADE_4, 20, 4, 0.30, 1, 0.8f, 1.9f, false,
			Special.NONE, 0x8A7A70, 0, 1, 1, null),
	GRINNING_DOLL("grinning_doll", "Grinning Doll", Grade.GRADE_4, 16, 3, 0.30, 2, 0.6f, 0.9f, false,
			Special.SCUTTLE, 0xE8DCD0, 22, 1, 3, null),
	WINDOW_PEEPER("window_peeper", "Window Peeper", Grade.GRADE_4, 16, 3, 0.30, 0, 0.6f, 1.2f, false,
			Special.PEEP, 0xD8C8B0, 6, 1, 1, null),
	GRASSHOPPER("grasshopper", "Grasshopper Curse", Grade.GRADE_3, 34, 5, 0.30, 4, 0.9f, 2.1f, false,
			Special.LEAP, 0x6E8B3D, 14, 1, 2, null),
	BIG_MOUTH("big_mouth", "Big Mouth", Grade.GRADE_3, 42, 6, 0.23, 4, 1.3f, 1.4f, false,
			Special.LIFESTEAL, 0xB05A6A, 12, 1, 1, null),
	LURKER("lurker", "Long-Arm Lurker", Grade.GRADE_3, 32, 6, 0.28, 3, 0.8f, 2.8f, false,
			Special.GRAB, 0x5B5F6E, 12, 1, 1, null),
	TONGUE_FROG("tongue_frog", "Tongue Frog", Grade.GRADE_3, 38, 5, 0.26, 4, 1.3f, 1.4f, false,
			Special.GRAB, 0x5E7A4A, 10, 1, 1, null),
	MOTH("moth", "Ash Moth", Grade.GRADE_3, 30, 5, 0.30, 3, 1.6f, 1.0f, true,
			Special.POISON, 0xA89A7A, 10, 1, 2, null),
	HANGING_CURSE("hanging_curse", "Hanged Curse", Grade.GRADE_3, 36, 5, 0.22, 3, 0.7f, 2.6f, true,
			Special.STRANGLE, 0x8C8A86, 10, 1, 1, null),
	CENTIPEDE("centipede", "Centipede Curse", Grade.GRADE_3, 34, 6, 0.36, 6, 1.2f, 0.7f, false,
			Special.VENOM, 0x7A3A2A, 12, 1, 2, null),
	BOG_MOTHER("bog_mother", "Bog Mother", Grade.GRADE_3, 46, 6, 0.19, 4, 1.6f, 1.8f, false,
			Special.MUD, 0x4E4A2E, 1, 1, 1, null),
	SAND_HUSK("sand_husk", "Sand Husk", Grade.GRADE_3, 34, 6, 0.27, 4, 0.8f, 2.0f, false,
			Special.SANDSTORM, 0xC8B078, 1, 1, 2, null),
	HORNED_CURSE("horned_curse", "Horned Curse", Grade.GRADE_2, 75, 10, 0.27, 9, 1.4f, 1.6f, false,
			Special.CHARGE, 0x6A3A2A, 6, 1, 1, null),
	HAND_SPIDER("hand_spider", "Hand Spider", Grade.GRADE_2, 65, 9, 0.33, 7, 1.4f, 0.9f, false,
			Special.CLIMB, 0xD8B8A0, 6, 1, 2, null),
	NEST_CURSE("nest_curse", "Nest Curse", Grade.GRADE_2, 85, 8, 0.17, 8, 1.5f, 2.0f, false,
			Special.SPAWNER, 0x7C5A8C, 5, 1, 1, null),
	WORM("worm", "Burrowing Worm", Grade.GRADE_2, 95, 10, 0.25, 8, 1.4f, 2.4f, false,
			Special.LUNGE, 0xB8866A, 5, 1, 1, null),
	CYCLOPS("cyclops", "Cyclops", Grade.GRADE_2, 140, 12, 0.22, 10, 1.8f, 3.8f, false,
			Special.SLAM, 0x6A5A7A, 4, 1, 1, null),
	/**
	 * Width 5.0 makes MANTA huge and so prized, so this GRADE_2 kind earns 25 * 3 / 2 = 37 XP,
	 * because integer division drops the half.
	 */
	MANTA("manta", "Cursed Manta", Grade.GRADE_2, 150, 10, 0.30, 8, 5.0f, 1.5f, true,
			Special.SWOOP, 0x3A4A6A, 1, 1, 1, null),
	CINDER_WRAITH("cinder_wraith", "Cinder Wraith", Grade.GRADE_2, 70, 9, 0.26, 7, 0.8f, 2.2f, true,
			Special.EMBERS, 0xFF7A2A, 1, 1, 2, null),
	VOIDMAW("voidmaw", "Voidmaw", Grade.GRADE_2, 75, 10, 0.30, 7, 1.4f, 1.0f, true,
			Special.MAW, 0xB070E0, 1, 1, 2, null),
	DROWNED_BRIDE("drowned_bride", "Drowned Bride", Grade.GRADE_2, 85, 10, 0.25, 7, 0.7f, 2.3f, false,
			Special.DROWN, 0xC8D4DC, 1, 1, 1, null),
	HOLLOW_MONK("hollow_monk", "Hollow Monk", Grade.SEMI_GRADE_1, 120, 11, 0.24, 10, 0.8f, 2.3f, true,
			Special.CHANT, 0xC9A45A, 3, 1, 1, null),
	/**
	 * Width 2.2 is below the 3.0 huge threshold, so this semi-grade-1 kind is not prized and keeps
	 * the base 50 XP.
	 */
	MAGMA_GLUTTON("magma_glutton", "Magma Glutton", Grade.SEMI_GRADE_1, 145, 12, 0.21, 12, 2.2f, 2.0f, false,
			Special.GLUTTON, 0xFF5A10, 1, 1, 1, null),
	// ---- grade 1 ----
	FINGER_BEARER("finger_bearer", "Finger Bearer", Grade.GRADE_1, 450, 15, 0.26, 14, 1.2f, 2.8f, false,
			Special.SLAM, 0xB8C6D8, 2, 1, 1, "raw_cursed_energy"),
	SERPENT("serpent", "Cursed Serpent", Grade.GRADE_1, 190, 14, 0.30, 13, 1.2f, 1.2f, false, Special.LUNGE, 0x2E5A4A,
			2, 1, 1, "projection_sorcery"),
	STONE_ONI("stone_oni", "Stone Oni", Grade.GRADE_1, 260, 17, 0.22, 18, 1.5f, 3.3f, false, Special.THROW, 0x7A7A80,
			2, 1, 1, "divergent_fist"),
	SLIT_MOUTH("slit_mouth", "Slit-Mouth Woman", Grade.GRADE_1, 190, 15, 0.30, 12, 0.8f, 2.4f, false, Special.NONE,
			0xD8C8C0, 2, 1, 1, "cursed_speech"),
	CURSED_WOMB("cursed_womb", "Cursed Womb", Grade.GRADE_1, 210, 14, 0.24, 13, 1.6f, 2.2f, false, Special.NONE,
			0x9A2A3A, 2, 1, 1, "rot_technique"),
	/**
	 * The only SPECIAL kind with a null technique, yet hasTechnique still returns true because it
	 * names this constant explicitly.
	 */
	RAINBOW_DRAGON("rainbow_dragon", "Rainbow Dragon", Grade.SPECIAL, 480, 13, 0.28, 18, 1.3f, 1.3f, true,
			Special.CHARGE, 0x8AD0C8, 1, 1, 1, null),
	/**
	 * A GRADE_1 kind with width exactly 3.0, so isHuge is true (>=) and its XP rises from 100 to
	 * 150.
	 */
	COLOSSUS("colossus", "Colossus", Grade.GRADE_1, 400, 20, 0.20, 18, 3.0f, 7.0f, false, Special.SLAM, 0x5A5048, 1, 1,
			1, null),
	HANNYA("hannya", "Hannya", Grade.GRADE_1, 260, 18, 0.25, 15, 1.2f, 3.0f, false, Special.CLEAVE, 0xB0302A, 2, 1,
			1, null),
	/**
	 * GRADE_1 and only 0.8 wide, so it gets a boss bar only because hasBossBar lists it by name.
	 */
	TAMAMO("tamamo", "Tamamo-no-Mae", Grade.GRADE_1, 300, 16, 0.30, 13, 0.8f, 2.4f, false, Special.FOXFIRE, 0x5AB4FF, 1,
			1, 1, null),
	/**
	 * Listed by name in hasBossBar, but its 3.5 width would make it prized anyway.
	 */
	GIANT_INFANT("giant_infant", "Giant Infant", Grade.GRADE_1, 420, 18, 0.20, 14, 3.5f, 4.0f, false, Special.TANTRUM, 0x9A9AA0,
			1, 1, 1, null),
	VOID_WATCHER("void_watcher", "Void Watcher", Grade.GRADE_1, 220, 15, 0.28, 13, 0.9f, 3.2f, true, Special.STARE, 0x8A4AD0,
			1, 1, 1, null),
	YUKI_ONNA("yuki_onna", "Yuki-onna", Grade.GRADE_1, 210, 15, 0.28, 13, 0.7f, 2.5f, true, Special.FROST, 0xBFE8FF,
			1, 1, 1, null),
	// ---- stationary ambushers ----
	MIMIC_FLOWER("mimic_flower", "Mimic Flower", Grade.GRADE_4, 12, 4, 0.0, 0, 0.8f, 1.3f, false,
			Special.AMBUSH, 0xC84A6A, 0, 1, 1, null),
	/**
	 * The AMBUSH special makes this kind stationary, so hiddenHealth returns 0 despite GRADE_3. It
	 * is also kept out of grade eggs.
	 */
	WALL_MOUTH("wall_mouth", "Wall Mouth", Grade.GRADE_3, 30, 7, 0.0, 6, 0.9f, 0.9f, false,
			Special.AMBUSH, 0x7A7A7A, 0, 1, 1, null),
	CHEST_MIMIC("chest_mimic", "Chest Mimic", Grade.GRADE_3, 36, 7, 0.0, 6, 0.875f, 0.875f, false,
			Special.AMBUSH, 0x9A6A34, 0, 1, 1, null),
	WELL_HAND("well_hand", "Drowning Hand", Grade.GRADE_3, 26, 5, 0.0, 2, 0.7f, 1.5f, false,
			Special.AMBUSH, 0xB8C4B8, 0, 1, 1, null),
	/**
	 * Declared among the ambushers, but its special is NONE, so isStationary is false and it
	 * moves, has group sizes 2 to 4, and can appear in grade eggs.
	 */
	MASK_CURSE("mask_curse", "Mask Curse", Grade.GRADE_4, 12, 2, 0.28, 0, 0.7f, 0.9f, true,
			Special.NONE, 0xD6DAE4, 16, 2, 4, null),
	KUROURUSHI_ROACH("kurourushi_roach", "Kurourushi Roach", Grade.GRADE_4, 8, 2, 0.34, 1, 0.6f, 0.4f, false,
			Special.POISON, 0x3A2416, 8, 3, 6, null),
	SUGISAWA_CURSE("sugisawa_curse", "Sugisawa Curse", Grade.GRADE_3, 40, 6, 0.26, 4, 1.4f, 2.4f, false,
			Special.GRAB, 0x54687A, 10, 1, 1, null),
	KID_EATER("kid_eater", "Kid-Eating Curse", Grade.GRADE_2, 90, 10, 0.24, 8, 2.0f, 2.0f, false,
			Special.LIFESTEAL, 0x466C7C, 4, 1, 1, null),
	HAPINA_CURSE("hapina_curse", "Hapina Curse", Grade.SEMI_GRADE_1, 130, 12, 0.24, 10, 1.0f, 2.2f, true,
			Special.CHANT, 0x709692, 2, 1, 1, null),
	YASOHACHI_CURSE("yasohachi_curse", "Yasohachi Bridge Curse", Grade.GRADE_1, 230, 15, 0.24, 14, 1.2f, 2.6f, false,
			Special.BURROW, 0xB2623A, 1, 1, 1, null),
	JOGO("jogo", "Jogo", Grade.SPECIAL, 600, 18, 0.30, 17, 0.9f, 2.1f, false,
			Special.NONE, 0xFF6A1A, 1, 1, 1, "disaster_flames"),
	HANAMI("hanami", "Hanami", Grade.SPECIAL, 720, 17, 0.27, 20, 1.2f, 3.0f, false,
			Special.NONE, 0x5FD46A, 1, 1, 1, "disaster_plants"),
	MAHITO("mahito", "Mahito", Grade.SPECIAL, 125, 17, 0.36, 16, 0.8f, 2.0f, false,
			Special.NONE, 0x7FB0D8, 1, 1, 1, "idle_transfiguration"),
	DAGON("dagon", "Dagon", Grade.SPECIAL, 680, 17, 0.26, 18, 1.6f, 3.2f, false,
			Special.NONE, 0x9A3A2A, 1, 1, 1, "disaster_tides"),
	KUROURUSHI("kurourushi", "Kurourushi", Grade.SPECIAL, 580, 16, 0.30, 17, 1.2f, 2.8f, false,
			Special.SPAWNER, 0x3A2A1A, 1, 1, 1, "cursed_cockroaches"),
	SMALLPOX_DEITY("smallpox_deity", "Smallpox Deity", Grade.SPECIAL, 640, 16, 0.24, 18, 1.4f, 3.4f, false,
			Special.SLAM, 0x8A8A7A, 1, 1, 1, "smallpox_deity"),
	/**
	 * SPECIAL_PLUS, which toughness singles out for 8.0 instead of the 5.0 other specials get.
	 */
	SUKUNA("sukuna", "Ryomen Sukuna", Grade.SPECIAL_PLUS, 1200, 28, 0.34, 20, 0.6f, 1.8f, false,
			Special.NONE, 0xD4182B, 0, 1, 1, "shrine"),
	// ---- outbreaks ----
	TEKE_TEKE("teke_teke", "Teke Teke", Grade.GRADE_3, 300, 12, 0.36, 10, 2.0f, 3.0f, false,
			Special.NONE, 0xC8C0B8, 0, 1, 1, "severed_rails"),
	/**
	 * Like every kind from TEKE_TEKE to GAKI_O, this GRADE_3 kind gets a boss bar and counts as
	 * prized through isOutbreak. Its non-boss XP is 12 * 3 / 2 = 18.
	 */
	RAT_KING("rat_king", "Rat King", Grade.GRADE_3, 300, 12, 0.27, 10, 3.0f, 3.2f, false,
			Special.NONE, 0x7A6A5A, 0, 1, 1, "plague_knot"),
	CHOCHIN_CHOIR("chochin_choir", "Chochin Choir", Grade.GRADE_3, 300, 12, 0.26, 10, 2.2f, 5.0f, true,
			Special.NONE, 0xFFB04A, 0, 1, 1, "lantern_chorus"),
	KASHA("kasha", "Kasha", Grade.GRADE_2, 600, 16, 0.34, 14, 3.0f, 3.6f, false,
			Special.NONE, 0xFF6A1A, 0, 1, 1, "fire_cart"),
	NURE_ONNA("nure_onna", "Nure-onna", Grade.GRADE_2, 600, 16, 0.30, 14, 2.2f, 4.5f, false,
			Special.NONE, 0x2E4A3A, 0, 1, 1, "wet_shore"),
	RUSH_HOUR("rush_hour", "Rush Hour", Grade.SPECIAL, 1024, 24, 0.32, 20, 3.0f, 3.6f, false,
			Special.NONE, 0xB8C0A0, 0, 1, 1, "last_train"),
	GASHADOKURO("gashadokuro", "Gashadokuro", Grade.GRADE_1, 1000, 20, 0.26, 18, 3.4f, 8.5f, false,
			Special.NONE, 0xE8E0C8, 0, 1, 1, "starved_bones"),
	OMUKADE("omukade", "Omukade", Grade.GRADE_1, 1000, 20, 0.32, 18, 3.0f, 3.0f, false,
			Special.NONE, 0xB0402A, 0, 1, 1, "seven_coils"),
	OKUBI("okubi", "Okubi", Grade.GRADE_1, 1000, 20, 0.30, 18, 4.0f, 4.0f, true,
			Special.NONE, 0xF0E8E0, 0, 1, 1, "night_sky_face"),
	ONAMAZU("onamazu", "Onamazu", Grade.SPECIAL, 1024, 26, 0.26, 22, 3.5f, 4.0f, false,
			Special.NONE, 0x6A5A4A, 0, 1, 1, "earthquake_catfish"),
	YAMATA_NO_OROCHI("yamata_no_orochi", "Yamata-no-Orochi", Grade.SPECIAL, 1024, 26, 0.27, 22, 3.5f, 7.0f, false,
			Special.NONE, 0x8A1A1A, 0, 1, 1, "eight_heads"),
	/**
	 * Last constant of the ordinal range that isOutbreak checks. A kind added just after it would
	 * not count as an outbreak.
	 */
	GAKI_O("gaki_o", "Gaki-O", Grade.SPECIAL, 1024, 26, 0.24, 22, 3.0f, 9.0f, false,
			Special.NONE, 0x9A9080, 0, 1, 1, "endless_hunger"),
	// ---- technique bearers ----
	HOOKWORM_CURSE("hookworm_curse", "Hookworm Curse", Grade.GRADE_1, 230, 15, 0.27, 13, 1.4f, 1.6f,
			false, Special.SWALLOW, 0xC4A89C, 1, 1, 1, null),
	/**
	 * Technique id is null, but the BAND special makes hasTechnique true. SWALLOW and BIND work
	 * the same way for its neighbours.
	 */
	ELASTIC_CURSE("elastic_curse", "Elastic Curse", Grade.GRADE_2, 90, 8, 0.28, 8, 1.0f, 2.0f,
			true, Special.BAND, 0xB88C5C, 2, 1, 1, null),
	BINDING_CENTIPEDE("binding_centipede", "Binding Centipedes", Grade.GRADE_1, 240, 14, 0.24, 14, 1.6f, 2.4f,
			false, Special.BIND, 0x3A2A4A, 1, 1, 1, null),
	KANGITEN("kangiten", "Kangiten", Grade.SPECIAL, 700, 17, 0.26, 18, 1.6f, 3.6f,
			false, Special.NONE, 0xE8B040, 1, 1, 1, "obstacle_removal"),
	AKURO_O_OTAKE("akuro_o_otake", "Akuro-o Otake", Grade.SPECIAL, 720, 19, 0.27, 19, 1.6f, 3.8f,
			false, Special.NONE, 0xB8301E, 1, 1, 1, "rebel_king"),
	BLUE_DARUMA("blue_daruma", "Blue Daruma", Grade.SPECIAL, 760, 16, 0.24, 20, 2.4f, 2.8f,
			false, Special.NONE, 0x2C46A0, 1, 1, 1, "daruma_fall"),
	HASSHAKU_SAMA("hasshaku_sama", "Hasshaku-sama", Grade.SPECIAL, 560, 16, 0.30, 15, 0.8f, 3.0f,
			false, Special.NONE, 0xE8E6E0, 1, 1, 1, "eight_feet"),
	/**
	 * Width 3.0 makes it huge, though as a SPECIAL boss it is prized regardless.
	 */
	TSUCHIGUMO("tsuchigumo", "Tsuchigumo", Grade.SPECIAL, 640, 17, 0.32, 18, 3.0f, 2.0f,
			false, Special.CLIMB, 0x6A4A2A, 1, 1, 1, "earth_spider"),
	AKA_MANTO("aka_manto", "Aka Manto", Grade.SPECIAL, 540, 18, 0.31, 14, 0.8f, 2.4f,
			false, Special.NONE, 0xB01822, 1, 1, 1, "red_or_blue");

	/** Stationary ambushers: kinds with the AMBUSH special. */
	public boolean isStationary() { return special == Special.AMBUSH; }

	/**
	 * Specials only select behaviour by identity here; AMBUSH, SWALLOW, BAND and BIND are the ones
	 * the shown methods test.
	 */
	public enum Special { NONE, POISON, BOLT, LEAP, LIFESTEAL, GRAB, CHARGE, CLIMB, SPAWNER,
		SLAM, LUNGE, THROW, SCUTTLE, STRANGLE, VENOM, CHANT, CLEAVE, FOXFIRE, SWOOP, TANTRUM, BURROW, PEEP, MUD, SANDSTORM, EMBERS, MAW, DROWN, GLUTTON, STARE, FROST, AMBUSH, SWALLOW, BAND, BIND }

	public final String id;
	public final String displayName;
	public final Grade grade;
	/**
	 * Visible health, and the divisor in hiddenToughness. Every constant sets it above zero, so
	 * that ratio stays finite.
	 */
	public final double health;
	public final double damage;
	/**
	 * Zero for the four AMBUSH kinds; every other kind moves.
	 */
	public final double speed;
	public final double armor;
	/**
	 * Compared against 3.0 by isHuge.
	 */
	public final float width;
	public final float height;
	public final boolean flying;
	public final Special special;
	/**
	 * Colour as a 24-bit hex integer.
	 */
	public final int color;
	public final int spawnWeight;
	/**
	 * In every constant minGroup is at most maxGroup, and most solitary kinds use 1 and 1.
	 */
	public final int minGroup;
	public final int maxGroup;
	/** Signature technique id; null if the kind has none. */
	@Nullable
	public final String technique;

	/**
	 * True when a technique id is set, or for three specials and one named kind that carry a
	 * technique without an id.
	 */
	public boolean hasTechnique() {
		return technique != null || special == Special.SWALLOW || special == Special.BAND || special == Special.BIND
				|| this == RAINBOW_DRAGON;
	}

	/**
	 * Stores each argument unchanged, with no range checks, so the constants themselves must keep
	 * the rules above.
	 */
	SpiritKind(String id, String displayName, Grade grade, double health, double damage, double speed,
			double armor, float width, float height, boolean flying, Special special, int color,
			int spawnWeight, int minGroup, int maxGroup, @Nullable String technique) {
		this.id = id;
		this.displayName = displayName;
		this.grade = grade;
		this.health = health;
		this.damage = damage;
		this.speed = speed;
		this.armor = armor;
		this.width = width;
		this.height = height;
		this.flying = flying;
		this.special = special;
		this.color = color;
		this.spawnWeight = spawnWeight;
		this.minGroup = minGroup;
		this.maxGroup = maxGroup;
		this.technique = technique;
	}

	/**
	 * The translation key is "entity.jjk." plus the id, so FLY_HEAD looks up entity.jjk.fly_head
	 * and shows "Fly Head" when that key has no translation.
	 */
	public MutableComponent nameComponent() {
		return Component.translatableWithFallback("entity.jjk." + id, displayName);
	}

	/**
	 * True for SPECIAL and SPECIAL_PLUS kinds, judging by the SPECIAL threshold passed to atLeast.
	 */
	public boolean isBoss() {
		return grade.atLeast(Grade.SPECIAL);
	}

	/**
	 * Beyond bosses and outbreaks, only TAMAMO and GIANT_INFANT are added by name.
	 */
	public boolean hasBossBar() {
		return isBoss() || this == TAMAMO || this == GIANT_INFANT || isOutbreak();
	}

	/** The 12 outbreak kinds, TEKE_TEKE through GAKI_O in declaration order. */
	public boolean isOutbreak() { return this.ordinal() >= TEKE_TEKE.ordinal() && this.ordinal() <= GAKI_O.ordinal(); }

	/** Huge bodies: 3+ blocks wide. */
	public boolean isHuge() { return width >= 3.0f; }

	/** Prized kinds: every huge body and every creature with a boss bar. */
	public boolean isPrized() {
		// Any kind with a boss bar qualifies, so all bosses and outbreaks are prized whatever
		// their width.
		return isHuge() || hasBossBar();
	}

	/** Kill XP by rank. */
	public int xp() {
		// An arrow switch over an enum with no default must cover every Grade constant, so adding
		// a Grade breaks compilation here until a case is added.
		int base = switch (grade) {
			case GRADE_4, UNGRADED -> 5;
			case GRADE_3 -> 12;
			case GRADE_2 -> 25;
			case SEMI_GRADE_1 -> 50;
			case GRADE_1 -> 100;
			case SPECIAL, SPECIAL_PLUS -> 300;
		};
		// prized non-bosses reward half again as much
		if (!isBoss() && isPrized()) base = base * 3 / 2;
		// Bosses keep the flat 300. For example, COLOSSUS gives 150 and the GRADE_2 outbreaks
		// KASHA and NURE_ONNA give 37.
		return base;
	}

	/** Armor toughness by rank. */
	public double toughness() {
		// GRADE_4, GRADE_3 and UNGRADED fall to the default of 0.0.
		return switch (grade) {
			case GRADE_2 -> 1.0;
			case SEMI_GRADE_1 -> 2.0;
			case GRADE_1 -> 3.0;
			case SPECIAL, SPECIAL_PLUS -> this == SUKUNA ? 8.0 : 5.0;
			default -> 0.0;
		};
	}

	/** Hidden health beyond the visible bar by rank. Grade 4 and stationary ambushers have none. */
	public double hiddenHealth() {
		// Tested before the grade switch so that GRADE_3 ambushers such as WALL_MOUTH get 0
		// instead of 20.
		if (isStationary()) return 0.0;
		// GRADE_4 and UNGRADED reach the default of 0. For example, a GRADE_3 kind with 34 health
		// gets 20 hidden, so hiddenToughness is 54 / 34, about 1.59.
		return switch (grade) {
			case GRADE_3 -> 20;
			case GRADE_2 -> 60;
			case SEMI_GRADE_1 -> 100;
			case GRADE_1 -> 140;
			case SPECIAL, SPECIAL_PLUS -> 200;
			default -> 0.0;
		};
	}

	/** Ratio of total (visible plus hidden) health to visible health. */
	public float hiddenToughness() { return (float) ((health + hiddenHealth()) / health); }

	/** Grade-eggs show the grade's own mobs: grade-1 covers semi-grade-1 too; stationary ambushers,
	 * TRANSFIGURED, bosses and outbreaks never. */
	public boolean inGradeEgg(Grade g) {
		// Exclusions come first, so a SPECIAL outbreak or any boss never matches any egg grade.
		if (isStationary() || this == TRANSFIGURED || isBoss() || isOutbreak()) return false;
		// Semi-grade-1 kinds such as HOLLOW_MONK fold into GRADE_1. An egg asking for SEMI_GRADE_1
		// therefore matches nothing, since kindGrade never equals it.
		Grade kindGrade = this.grade == Grade.SEMI_GRADE_1 ? Grade.GRADE_1 : this.grade;
		// Exact match, so a GRADE_3 kind is never shown in a GRADE_2 or GRADE_4 egg.
		return kindGrade == g;
	}

	/** Sorcerer level matching this kind's grade. */
	public int sorcererLevel() {
		// Every grade below GRADE_1 shares level 12. The default catches UNGRADED with the same
		// value.
		return switch (grade) {
			case GRADE_4, GRADE_3, GRADE_2, SEMI_GRADE_1 -> 12;
			case GRADE_1 -> 24;
			case SPECIAL, SPECIAL_PLUS -> 36;
			default -> 12;
		};
	}
}
