package com.melberel.jjk;

import com.melberel.jjk.events.EventKind;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.TechniqueRoll;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

/** The mod's config settings. */
public final class Config {

    /**
     * One builder is shared by the whole static block. Each push() opens a section and each pop()
     * closes it, so every define() lands in whichever section is open at that moment. Moving a
     * definition across a push/pop moves its key to another section.
     */
    private static final ModConfigSpec.Builder B = new ModConfigSpec.Builder();

    // -- Awakening -----------------------------------------------------------------------------
    public static final ModConfigSpec.DoubleValue HEAVENLY_CHANCE;
    /** Chance to awaken with two cursed techniques instead of one. */
    public static final ModConfigSpec.DoubleValue PAIR_CHANCE;
    /** Chance that an awakening also comes with the Six Eyes. */
    public static final ModConfigSpec.DoubleValue SIX_EYES_CHANCE;
    /** Techniques a finger gift / reroll never awakens. The NPC-only techniques are never rolled
     *  unless named in allowedTechniques. /jjk technique can still award anything. */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> BLOCKED_TECHNIQUES;
    /** If non-empty, a finger / reroll gift may ONLY give techniques from this list
     *  (blockedTechniques still applies). Empty = everything not blocked. Naming an NPC-only
     *  technique here makes it rollable. */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ALLOWED_TECHNIQUES;
    /** Technique odds: make single techniques rarer or more common for fingers and Reroll
     *  Talismans - "limitless=0.5" is half as often, "shrine=2" twice as often, 0 never.
     *  Techniques not listed keep their normal odds. */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> TECHNIQUE_ODDS;
    /** Most cursed techniques a player can hold at once (the Six Eyes are not counted). */
    public static final ModConfigSpec.IntValue TECHNIQUE_CAP;
    /** Reroll repeat block (%): a technique a player just had has its odds on the next roll cut by
     *  this much (100 = it can't come straight back), and the cut shrinks by rerollBlockStep on
     *  every roll after that. */
    public static final ModConfigSpec.IntValue REROLL_BLOCK_START;
    /** See rerollBlockStart: how much the repeat block weakens with every roll since. */
    public static final ModConfigSpec.IntValue REROLL_BLOCK_STEP;
    /** Sukuna's Vessel: chance a Sukuna's finger makes the eater his vessel (only while nobody else
     *  is the vessel). Lost on death. */
    public static final ModConfigSpec.DoubleValue VESSEL_CHANCE;
    /** The strength of the Sukuna a vessel releases with one finger eaten, as a share of the full
     *  King of Curses (health, blows and technique power); it grows evenly to
     *  {@link #RELEASE_STRENGTH_TWENTY} at 20 fingers. */
    public static final ModConfigSpec.DoubleValue RELEASE_STRENGTH_ONE;
    /** The same share with all 20 fingers eaten (1 = the vessel's Sukuna is the full King). */
    public static final ModConfigSpec.DoubleValue RELEASE_STRENGTH_TWENTY;
    /** Fingers needed before the released Sukuna can open Malevolent Shrine (21 = never). */
    public static final ModConfigSpec.IntValue RELEASE_DOMAIN_FINGERS;
    /** Fingers needed before the released Sukuna can use World Cutting Slash (21 = never). */
    public static final ModConfigSpec.IntValue RELEASE_WORLD_SLASH_FINGERS;

    /** Multiplier on the experience given for using techniques and landing Black Flashes. */
    public static final ModConfigSpec.DoubleValue XP_MULTIPLIER;
    /** Sorcerer-level cost in XP levels (bought in the J menu) as a percentage of the normal price.
     *  80 = a fifth cheaper (the default). */
    public static final ModConfigSpec.IntValue LEVEL_COST_PERCENT;
    /** Grade challenges: before a player's level can cross into the next grade (up to Special
     *  Grade+), they must finish that grade's challenges - exorcise curses, spend cursed energy,
     *  use a move of their technique. Levels inside a grade are never blocked; false = level
     *  freely. */
    public static final ModConfigSpec.BooleanValue GRADE_CHALLENGES;
    /** Challenge size multiplier: how many of everything each grade's challenges ask for (0.5 =
     *  half the kills / CE / uses). */
    public static final ModConfigSpec.DoubleValue GRADE_CHALLENGE_SCALE;
    /** Whether sorcerer levels can be bought in a Culling Games colony. Off by default. */
    public static final ModConfigSpec.BooleanValue LEVEL_IN_COLONIES;
    /** The grade at which players whose technique has Reverse Cursed Technique get it (default
     *  Special Grade). */
    public static final ModConfigSpec.EnumValue<Grade> RCT_GRADE;

    /** Black Flash chance gained for every {@link #BLACK_FLASH_HITS} melee hits on the same
     *  target; the chance starts at 0. */
    public static final ModConfigSpec.DoubleValue BLACK_FLASH_GAIN;
    /** Melee hits on the same target needed to gain {@link #BLACK_FLASH_GAIN}. */
    public static final ModConfigSpec.IntValue BLACK_FLASH_HITS;
    /** Every this many seconds without hitting the target, the built-up chance drops by
     *  {@link #BLACK_FLASH_GAIN}. */
    public static final ModConfigSpec.IntValue BLACK_FLASH_DECAY_SECONDS;

    /** The highest sorcerer level players can train to (500 = no cap). Grades start at: Grade 4 =
     *  5, Grade 3 = 10, Grade 2 = 15, Semi-Grade 1 = 20, Grade 1 = 25, Special Grade = 40, Special
     *  Grade+ = 60. Ops' /jjk level ignores it. */
    public static final ModConfigSpec.IntValue MAX_LEVEL;

    /** Percent of a player's XP that drops when they die in the Culling Games. */
    public static final ModConfigSpec.IntValue CULLING_DEATH_XP;
    /** Percent of a player's XP that drops when any other player dies. -1 keeps vanilla (7 XP per
     *  level, capped at 100). */
    public static final ModConfigSpec.IntValue PLAYER_DEATH_XP;

    /** Killing mobs gives XP (scaled by the mob-type percentages below). */
    public static final ModConfigSpec.BooleanValue XP_FROM_KILLS;
    /** Mining ores and other blocks gives experience. */
    public static final ModConfigSpec.BooleanValue XP_FROM_MINING;
    /** XP handed straight to players (commands, quest mods, other mods' rewards) counts; false =
     *  only XP earned in the world can be spent on sorcerer levels. */
    public static final ModConfigSpec.BooleanValue XP_FROM_DIRECT;

    /** Percentages of the normal XP from killing passive animals, neutral mobs, hostile monsters,
     *  bosses, this mod's curses / sorcerers / shikigami, and other mods' mobs. 0 silences, 200
     *  doubles. */
    public static final ModConfigSpec.IntValue XP_PASSIVE;
    /**
     * Each of these four uses the percentage scale described above: 100 means normal, 0 means
     * none, 200 means double.
     */
    public static final ModConfigSpec.IntValue XP_NEUTRAL;
    public static final ModConfigSpec.IntValue XP_HOSTILE;
    public static final ModConfigSpec.IntValue XP_BOSSES;
    public static final ModConfigSpec.IntValue XP_JJK;
    public static final ModConfigSpec.IntValue XP_MODDED;
    /** Percentage of a killed PLAYER's dropped XP the killer can collect. */
    public static final ModConfigSpec.IntValue XP_PLAYERS;

    /** Multiplier on the cursed energy players' techniques cost (NPCs are unaffected). */
    public static final ModConfigSpec.DoubleValue CE_COST_MULTIPLIER;
    /** Multiplier on a player's technique cooldown (0.5 = half as long; 0 = as short as it gets). */
    public static final ModConfigSpec.DoubleValue COOLDOWN_MULTIPLIER;
    /** Seconds the Angel's Extinguishing Touch switches a target's technique passives off
     *  (Jacob's Ladder: 1.6x this, the Extinguishing Halo: half). 0 = her light never touches
     *  passives. */
    public static final ModConfigSpec.DoubleValue ANGEL_PASSIVE_SEAL;
    /** Whether techniques break blocks. The mobGriefing gamerule is also respected. */
    public static final ModConfigSpec.BooleanValue TERRAIN_DAMAGE;
    /** Multiplier on how far techniques and blows knock bodies back (0 = no extra knockback). */
    public static final ModConfigSpec.DoubleValue KNOCKBACK_MULTIPLIER;
    /** Heavenly Restriction auto-dodge: a body with no cursed energy (a player with the heavenly
     *  roll, and NPCs like Toji or Maki) sidesteps one incoming hit - melee, shot, technique or
     *  blast - by flash-stepping to a safe spot nearby, on a recharge shown by a small pip. A
     *  Domain's sure-hit, falls, burning and the void cannot be dodged. */
    public static final ModConfigSpec.BooleanValue HR_DODGE;
    /** Seconds between two dodges (the recharge time a player sees in the pip). */
    public static final ModConfigSpec.DoubleValue HR_DODGE_SECONDS;
    /** Farthest a dodge flash-steps, in blocks (to the farthest safe spot away from the danger;
     *  closer when there is no room). */
    public static final ModConfigSpec.DoubleValue HR_DODGE_RANGE;
    /** Whether Heavenly Restriction NPCs dodge too, not just players. */
    public static final ModConfigSpec.BooleanValue HR_DODGE_NPCS;
    /** The hardest a block can be for a technique to break (destroy time; stone is 1.5). Beyond
     *  this they stay. */
    public static final ModConfigSpec.DoubleValue MAX_BLOCK_HARDNESS;
    /** Very slight aim assist for players: projectiles / beams / dashes bend a few degrees toward a
     *  target that is almost under the crosshair (never through walls), and melee hitboxes are a
     *  hair larger. */
    public static final ModConfigSpec.BooleanValue AIM_ASSIST;
    /** Whether the aim assist also helps against other PLAYERS (PvP). Off by default. */
    public static final ModConfigSpec.BooleanValue AIM_ASSIST_VS_PLAYERS;
    /** Fight-mode range scale: while two things are REALLY fighting (blows traded recently and
     *  targeting each other), a mob's follow/detection range is multiplied by this (capped at 320
     *  blocks), so a huge technique knockback or a chase doesn't end the fight. 1 = fight mode
     *  off. */
    public static final ModConfigSpec.DoubleValue FIGHT_RANGE_MULTIPLIER;
    /** Multiplier on how fast a player's cursed energy regenerates (2 = twice as fast). */
    public static final ModConfigSpec.DoubleValue CE_REGEN_MULTIPLIER;
    /** Whether techniques set blocks on fire. Mobs and entities can still burn; this is only about
     *  the flames a technique leaves behind in the world. */
    public static final ModConfigSpec.BooleanValue TECHNIQUE_FIRE;

    /** How far cursed spirits roam from their summoner before they follow / are dragged back: this
     *  multiplies the old 6-block follow radius and 32-block catch-up distance (1 = the old leash,
     *  default 3 = three times that). */
    public static final ModConfigSpec.DoubleValue CURSE_ROAM_MULTIPLIER;

    /** Beam clashes: two beams fired at each other (Granite Blast, Piercing Blood, Pure Love) lock
     *  together and push at each other until one breaks through or one runs out. Off = beams keep
     *  passing through each other. */
    public static final ModConfigSpec.BooleanValue BEAM_CLASHES;
    /** Piercing Blood ricochets: a beam that meets a block at a glancing angle (shallower than 45
     *  degrees to the surface) glances off it instead of dying, up to this many times; the next
     *  block after that stops it. 0 = no ricochets (it stops on the first block). */
    public static final ModConfigSpec.IntValue PIERCING_BLOOD_BOUNCES;

    /** Players' techniques, summons, cursed tools and domains may damage other players. Off = no
     *  player-vs-player damage from this mod (plain vanilla PvP rules still decide anything else). */
    public static final ModConfigSpec.BooleanValue TECHNIQUE_PVP;

    /** Factions: whether players can make and join factions (the J menu's Faction tab). Off = the
     *  tab is hidden and existing factions stop counting as allies. */
    public static final ModConfigSpec.BooleanValue PLAYER_FACTIONS;

    /** "Show techniques above heads": every player's cursed technique is drawn under their name
     *  (never while they wear the Nameless Hood). Off = a technique is secret: only players it was
     *  disclosed to see it. */
    public static final ModConfigSpec.BooleanValue SHOW_TECHNIQUES;
    /** Extra technique power for 2 minutes after disclosing your technique to another player
     *  (sneak + use an empty hand on them for 1.5 s). 0.1 = +10%. */
    public static final ModConfigSpec.DoubleValue DISCLOSURE_BOOST;
    // ---- Domain Expansion ----
    /** When anyone starts casting a Domain Expansion, every other sound in that dimension goes
     *  quiet until it opens (~3 s); then a long piercing ring and normal sound returns. */
    public static final ModConfigSpec.BooleanValue DOMAIN_HUSH;
    /** Minimum open time: no Domain that opened (or won its clash) closes by itself before it has
     *  stood this many seconds; its owner can still close it early, and it still ends if the owner
     *  dies or leaves. */
    public static final ModConfigSpec.IntValue DOMAIN_MIN_OPEN_SECONDS;
    /** How long two sealed domains push against each other (the tug-of-war bar) before the
     *  winner's barrier engulfs the loser's. */
    public static final ModConfigSpec.IntValue CLASH_SECONDS;
    /** Multiplier on each Domain's own cooldown (12 min for players, 9 for NPCs and curses). */
    public static final ModConfigSpec.DoubleValue DOMAIN_COOLDOWN_MULT;
    /** Malevolent Shrine's radius (blocks): Sukuna's open domain with NO barrier - everything above
     *  its floor inside this range is cut away (for good, when terrain damage is on). */
    public static final ModConfigSpec.IntValue SHRINE_RADIUS;
    /** Multiplier on Malevolent Shrine's constant Dismantle / Cleave damage. 0 = scenery only. */
    public static final ModConfigSpec.DoubleValue SHRINE_DAMAGE_MULT;
    /** Open domains apply their own sure-hit effect on everyone inside: Jogo's heat, Dagon's fish,
     *  Mahito's transfiguration, Naoya's frame rule. Off = only the owner's own techniques land
     *  their sure hits. */
    public static final ModConfigSpec.BooleanValue DOMAIN_SURE_HITS;
    /** Minutes a guilty defendant's technique stays confiscated by Deadly Sentencing (or until
     *  either of them dies). */
    public static final ModConfigSpec.IntValue CONFISCATION_MINUTES;

    /** Multiplier on creative flight speed for cursed energy flight (it then rises with grade). */
    public static final ModConfigSpec.DoubleValue FLIGHT_SPEED;
    /** Cursed energy drained each tick a player flies around with cursed energy (x2.5 while
     *  sprinting, nothing while hovering still). Cursed energy regeneration pauses while
     *  airborne. */
    public static final ModConfigSpec.DoubleValue FLIGHT_COST;

    /** Scales how often cursed spirits spawn (0 = none). */
    public static final ModConfigSpec.DoubleValue SPIRIT_SPAWN_MULTIPLIER;
    /** True: only cursed energy exorcises curses (sorcerer fists / techniques, this mod's cursed
     *  tools, Exorcism-enchanted weapons) - anything else does nothing to them. False: everything
     *  hurts them, non-cursed damage at half. */
    public static final ModConfigSpec.BooleanValue CURSES_NEED_CE;
    /** Cursed spirits appear on their own in the world. False = only from spawn eggs, commands,
     *  events and rituals. */
    public static final ModConfigSpec.BooleanValue CURSE_SPAWNING;
    /** The grades a naturally spawned curse can be, by name ("grade_4" ... "special"). */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> CURSE_GRADES;
    /** At most this many wild (ownerless) curses per dimension - natural spawning pauses at the cap
     *  (0 = no cap). */
    public static final ModConfigSpec.IntValue MAX_WILD_CURSES;
    /** Announce a naturally spawned Special Grade to nearby players. */
    public static final ModConfigSpec.BooleanValue SPECIAL_GRADE_ANNOUNCE;
    /** Full days of played time (so /time set and sleeping can't skip it) the world must have run
     *  before a Special Grade curse or Uraume spawns on its own, on every difficulty (on Peaceful
     *  they never attack). Default 3 = from the 4th day on. */
    public static final ModConfigSpec.IntValue SPECIAL_GRADE_GRACE_DAYS;
    /** A naturally spawned Special Grade is marked with a harmless lightning strike in its own
     *  colour, seen and heard from far away. */
    public static final ModConfigSpec.BooleanValue SPECIAL_GRADE_SPAWN_LIGHTNING;
    /** Chance a slain Finger Bearer leaves one of Sukuna's fingers. */
    public static final ModConfigSpec.DoubleValue FINGER_BEARER_FINGER;
    /** Chance a slain Special Grade curse leaves a finger (0 = never). */
    public static final ModConfigSpec.DoubleValue SPECIAL_GRADE_FINGER;
    /** The more of Sukuna's fingers a player carries, the more (and stronger) curses are drawn in. */
    public static final ModConfigSpec.BooleanValue FINGER_LURE;

    /** How close (blocks) a player must come to the End's central bedrock exit-portal altar before
     *  the Ouroboros of the Void rises. */
    public static final ModConfigSpec.DoubleValue OUROBOROS_ALTAR_RANGE;
    /** Fraction of its max health at which the Ouroboros first opens its Domain Expansion (then again
     *  at 20%). */
    public static final ModConfigSpec.DoubleValue OUROBOROS_DOMAIN_HEALTH;
    /** Curse Manipulation: a summoned curse with a cursed technique costs no upkeep while out; every
     *  technique it casts is paid from its summoner's cursed energy instead, and it can't cast when
     *  the summoner is empty. False = the old per-second upkeep. */
    public static final ModConfigSpec.BooleanValue CURSE_TECHNIQUES_USE_OWNER_CE;
    /** Mahoraga scales its blows to the victim's toughness (weak sorcerers and mobs take far less,
     *  the strongest its full force). Off = full force on everyone. */
    public static final ModConfigSpec.BooleanValue MAHORAGA_SCALES_TO_TARGET;

    /** How common Reroll Talismans are in loot: each reroll item a loot table would drop is kept
     *  with this chance (1 = unchanged). Crafting and the trader are unaffected. */
    public static final ModConfigSpec.DoubleValue REROLL_TALISMAN_LOOT;
    /** Chance a slain Special Grade curse (Jogo, Hanami, Dagon, Mahito, Sukuna...) drops a
     *  Technique Orb. */
    public static final ModConfigSpec.DoubleValue ORB_SPECIAL_GRADE;
    /** Chance a slain raid boss (a Culling Games outbreak boss) drops a Technique Orb. */
    public static final ModConfigSpec.DoubleValue ORB_RAID_BOSS;
    /** Chance a slain End boss (the Ouroboros of the Void) drops a Technique Orb. */
    public static final ModConfigSpec.DoubleValue ORB_END_BOSS;

    /** Dropped Sukuna's fingers and cursed tools never despawn - they stay until a player picks them
     *  up. (They can't be destroyed either way: explosions, lava, fire and cactus leave them be.) */
    public static final ModConfigSpec.BooleanValue RELICS_NEVER_DESPAWN;

    /** The Stealth Mask and Cap hide who is wearing them: the name tag and faction emblem are
     *  hidden, the name is scrambled in chat, death and kill messages, and the wearer is drawn as
     *  a blank figure instead of their skin. */
    public static final ModConfigSpec.BooleanValue MASKS_HIDE_IDENTITY;

    /** Chance a sorcerer NPC killed by a player drops what it fought with - its cursed tool, Toji's
     *  Inventory Curse, a wild Yuta's Rika Ring. */
    public static final ModConfigSpec.DoubleValue NPC_RELIC_DROP;

    /** Whether Mechamaru radios carry voice between players on the same frequency at all (Simple
     *  Voice Chat / Plasmo Voice). Off = the radios stay silent. */
    public static final ModConfigSpec.BooleanValue RADIO_ENABLED;
    /** How far a Mechamaru radio reaches, in blocks (0 = any distance). */
    public static final ModConfigSpec.IntValue RADIO_RANGE;
    /** A Mechamaru radio also reaches players in other dimensions (the Nether, the End, Culling
     *  Games colonies) when the range above is 0. */
    public static final ModConfigSpec.BooleanValue RADIO_CROSS_DIMENSION;

    /** Give each player a "Window's Report" map on their very first join, circling the box shrine
     *  where a Sukuna finger waits (or buried treasure / the nearest JJK structure if there's no
     *  shrine). */
    public static final ModConfigSpec.BooleanValue GIVE_SPAWN_MAP;

    /** Every new player gets their own finger shrine built 176-320 blocks (11-20 chunks) from where
     *  they first join, so no two players race for the same finger: their Window's Report points
     *  at THEIR shrine. */
    public static final ModConfigSpec.BooleanValue OWN_FINGER_SHRINE;

    /** How many players must be online in the Culling Games for a raid boss (the outbreak bosses)
     *  to come. 1 = any number. */
    public static final ModConfigSpec.IntValue RAID_MIN_PLAYERS;

    /** The minimum gap, in blocks, between the edges of any two of the mod's structures (and
     *  between a structure and a village). Raise it for emptier worlds, lower it for denser ones;
     *  0 keeps them from ever overlapping. Only affects newly generated land. */
    public static final ModConfigSpec.IntValue STRUCTURE_GAP;

    /** Chance a sorcerer NPC that turns up in the world brings a Window (auxiliary manager) along,
     *  who drops a veil over its sorcerers' fights and lifts it after. */
    public static final ModConfigSpec.DoubleValue WINDOW_CHANCE;
    /** All boss raids (the Culling Games outbreaks). */
    public static final ModConfigSpec.BooleanValue RAIDS;
    /** Minecraft days between two Culling Games outbreaks. */
    public static final ModConfigSpec.IntValue RAID_EVERY_DAYS;
    /** The Star Plasma Vessel and her guards come by every few days for Culling Games players to
     *  escort or hunt. */
    public static final ModConfigSpec.BooleanValue STAR_VESSEL;

    /** Players of Grade 2 and up are entered in the Culling Games (points, leaving rules, the
     *  leaderboard, roaming fighters). Off = nobody new is entered (ops can still join anyone by
     *  hand). */
    public static final ModConfigSpec.BooleanValue CULLING_GAMES;
    /** The colony dimension can be entered (through its barrier curtains in the world). */
    public static final ModConfigSpec.BooleanValue COLONIES;
    /** The Culling Games map in the J menu (participants' rough areas, explored terrain). */
    public static final ModConfigSpec.BooleanValue CULLING_MAP;
    /** The Culling Games tab in the J menu (leaderboard, map, rules, leave / rejoin). */
    public static final ModConfigSpec.BooleanValue CULLING_TAB;

    /** Fighters (NPCs and cursed spirits) the colony keeps within 80 blocks of each player inside
     *  it, topped up every 2 seconds. The headline colony performance number - lower it if the
     *  colony lags on your machine/server. */
    public static final ModConfigSpec.IntValue COLONY_FIGHTERS_NEAR;
    /** Hard cap on colony fighters across all players. */
    public static final ModConfigSpec.IntValue COLONY_FIGHTERS_MAX;
    /** Fighters (and any other mob) farther than this from every player tick at half speed, and
     *  those past twice this distance at a quarter. 0 = always full speed. */
    public static final ModConfigSpec.IntValue COLONY_SLOW_TICK_DISTANCE;

    /** At most this many wild Special Grade curses from the colony's own spawns (natural and
     *  spawner) alive near each player in the colony (within 160 blocks). */
    public static final ModConfigSpec.IntValue COLONY_SPECIAL_GRADE_CAP;
    /** How rare the colony barriers are in the overworld: one barrier in this many 544-block
     *  squares (the vanilla village grid, 34 chunks). 4 = about 1.5x as rare as villages; higher =
     *  rarer. Changing it moves an existing world's barriers. */
    public static final ModConfigSpec.IntValue COLONY_RARITY;
    /** How far from the colony's middle (0, 0), at most, a player walking into a barrier is dropped
     *  in - a random spot, a different part of the city each time. Bigger = more of the colony's
     *  world gets generated over time. */
    public static final ModConfigSpec.IntValue COLONY_DROP_RADIUS;
    /** The colony's own barrier inside it, a cylinder round (0, 0) nobody walks past; keep it
     *  bigger than colonyDropRadius. 0 = none: the colony goes on forever like the overworld (the
     *  default). */
    public static final ModConfigSpec.IntValue COLONY_BARRIER_RADIUS;
    /** Only Special Grade cursed spirits appear in the colony (sorcerers and curse users still
     *  do). */
    public static final ModConfigSpec.BooleanValue COLONY_SPECIAL_GRADE_ONLY;
    /** NPCs and curses killed in the colony drop only experience - no items, except a Rika Ring,
     *  cursed weapons and an Inventory Curse. */
    public static final ModConfigSpec.BooleanValue COLONY_XP_ONLY_DROPS;

    /** Caps on technique projectiles and summons, per player and per dimension (0 = no cap). */
    public static final ModConfigSpec.IntValue MAX_PROJECTILES_PER_PLAYER;
    /**
     * These share the cap comment above, and 0 means no cap.
     */
    public static final ModConfigSpec.IntValue MAX_PROJECTILES_TOTAL;
    public static final ModConfigSpec.IntValue MAX_SUMMONS_PER_PLAYER;
    public static final ModConfigSpec.IntValue MAX_SUMMONS_TOTAL;

    /** Random world events around players. */
    public static final ModConfigSpec.BooleanValue EVENTS_ENABLED;
    /**
     * The defaults are a 4 to 9 minute gap between rolls, each starting an event with chance 0.4.
     */
    public static final ModConfigSpec.IntValue EVENTS_MIN_MINUTES;
    public static final ModConfigSpec.IntValue EVENTS_MAX_MINUTES;
    public static final ModConfigSpec.DoubleValue EVENTS_CHANCE;
    /**
     * Checked once at dusk, and independent of the per-player event rolls.
     */
    public static final ModConfigSpec.DoubleValue NIGHT_OF_CURSES_CHANCE;
    /** One on/off switch per event kind. */
    public static final Map<EventKind, ModConfigSpec.BooleanValue> EVENT_TOGGLES;

    /**
     * Returns the live value, or the fallback while the spec has not been loaded yet. get() makes
     * the same check.
     */
    public static <T> T orDefault(ModConfigSpec.ConfigValue<T> v, T fallback) {
        try {
            return v.get();
        } catch (IllegalStateException notLoaded) {
            return fallback;
        }
    }

    /** The curse grade keys the config accepts. */
    public static List<String> allCurseGrades() {
        // Ordered from weakest to strongest grade. List.of returns an immutable list, so callers
        // cannot edit the accepted keys. The same list is both the default for curseGrades and the
        // set its validator checks against.
        return List.of("grade_4", "grade_3", "grade_2", "semi_grade_1", "grade_1", "special");
    }

    /** A techniqueOdds entry "technique=multiplier" with a non-empty name and a multiplier from
     *  0 to 100. */
    static boolean validOdds(Object entry) {
        // Rejects anything that is not a String, so a number or a list in the file fails
        // validation instead of throwing.
        if (!(entry instanceof String s)) return false;
        int eq = s.indexOf('=');
        // An index of -1 means there is no '=' at all. An index of 0 means the name is empty, as
        // in "=2". Both are refused. The name is not checked against real techniques here, and
        // only the part after '=' is trimmed.
        if (eq <= 0) return false;
        try {
            // Only the text after the first '=' is parsed. "shrine=2" gives 2.0, "limitless= 0.5 "
            // gives 0.5, and "shrine=" throws, so it is refused below.
            double v = Double.parseDouble(s.substring(eq + 1).trim());
            // "NaN" parses but fails both comparisons, so it is refused. "Infinity" is above 100
            // and is refused too. 0 is allowed and means the technique is never rolled.
            return v >= 0 && v <= 100;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * Read a config value that may not be loaded yet: raw {@code get()} throws
     * {@link IllegalStateException} before the config is bound, so the fallback is
     * returned instead.
     */
    public static <T> T get(ModConfigSpec.ConfigValue<T> v, T fallback) {
        // get() on a value throws IllegalStateException until the config file has been loaded into
        // SPEC. Code that runs earlier, such as during registration or on a client with no server
        // config, reads the fallback instead of crashing.
        try {
            return v.get();
        } catch (IllegalStateException notLoaded) {
            return fallback;
        }
    }

    static {
        B.comment("Awakening: what eating Sukuna's finger (or a Reroll Talisman) gives a player.")
                .push("awakening");
        HEAVENLY_CHANCE = B.comment(
                        "Chance (0-1) to awaken with Heavenly Restriction (no cursed energy, a"
                                + " superhuman body) instead of a technique.",
                        "Applies to the first awakening and to Reroll Talismans.",
                        "Server performance impact: none.")
                .defineInRange("heavenlyRestrictionChance", 0.1, 0.0, 1.0);
        PAIR_CHANCE = B.comment(
                        "Chance (0-1) to awaken with TWO cursed techniques instead of one (a finger or a"
                                + " Reroll Talisman).",
                        "The second is a related technique when there is one (Shrine + Ten Shadows, Copy +"
                                + " Curse Manipulation...),",
                        "otherwise any other technique. 0.005 = 1 in 200.",
                        "Server performance impact: none.")
                .defineInRange("twoTechniqueChance", 0.005, 0.0, 1.0);
        SIX_EYES_CHANCE = B.comment(
                        "Chance (0-1) that an awakening also comes with the Six Eyes, whatever the technique.",
                        "(The Six Eyes make Limitless far cheaper and are needed for Hollow Purple.)",
                        "Server performance impact: none.")
                .defineInRange("sixEyesChance", 0.2, 0.0, 1.0);
        // defineListAllowEmpty takes a supplier for the default list, a supplier for a newly added
        // element, and a per-element validator. Here any string passes, so an unknown technique id
        // is accepted by the spec and simply matches nothing.
        BLOCKED_TECHNIQUES = B.comment(
                        "Techniques a finger or a Reroll Talisman never gives (technique ids - see /jjk techniques).",
                        "The NPC-only techniques are never rolled unless named in allowedTechniques."
                                + " /jjk technique can still give anything.",
                        "Server performance impact: none.")
                .defineListAllowEmpty("blockedTechniques",
                        TechniqueRoll::defaultBlocked, () -> "", v -> v instanceof String);
        // The default is empty, and empty means no allow-list, not "allow nothing".
        ALLOWED_TECHNIQUES = B.comment(
                        "If not empty, a finger or a Reroll Talisman ONLY gives techniques from this list"
                                + " (blockedTechniques still applies).",
                        "Leave it empty to allow everything that isn't blocked."
                                + " Naming an NPC-only technique here makes it rollable.",
                        "Server performance impact: none.")
                .defineListAllowEmpty("allowedTechniques", List::of, () -> "", v -> v instanceof String);
        // The element supplier "limitless=1" must itself pass validOdds. A multiplier of 1 leaves
        // the odds unchanged.
        TECHNIQUE_ODDS = B.comment(
                        "Make single techniques rarer or more common for fingers and Reroll Talismans:"
                                + " entries technique=multiplier",
                        "(limitless=0.5 = half as often, shrine=2 = twice as often, 0 = never)."
                                + " Techniques not listed keep their normal odds.",
                        "Server performance impact: none.")
                .defineListAllowEmpty("techniqueOdds", List::of, () -> "limitless=1", Config::validOdds);
        // The minimum is 1, so a player can always hold at least one technique.
        TECHNIQUE_CAP = B.comment(
                        "Technique cap: the most cursed techniques one player can hold at once"
                                + " (the Six Eyes don't count - they come on top).",
                        "A Technique Orb or anything else that would go past it is refused.",
                        "Server performance impact: none.")
                .defineInRange("techniqueCap", 3, 1, 10);
        // At 100 the previous technique's odds are cut to zero on the very next roll.
        REROLL_BLOCK_START = B.comment(
                        "Reroll repeat block (%): a technique you just had can't come straight back -"
                                + " its odds on your next roll are cut",
                        "by this much (100 = it can't), then by rerollBlockStep less on each roll after.",
                        "Server performance impact: none.")
                .defineInRange("rerollBlockStart", 100, 0, 100);
        // The minimum is 1, so the block always fades out eventually. With start 100 and step 10,
        // the cut runs 100, 90, 80 and so on, and is gone after 10 rolls. With start 100 and step
        // 30, it reaches 0 on the fourth roll after.
        REROLL_BLOCK_STEP = B.comment(
                        "Reroll block fade (%): how much the repeat block above weakens with every further"
                                + " roll (10 = gone after 10 rolls).",
                        "Server performance impact: none.")
                .defineInRange("rerollBlockStep", 10, 1, 100);
        VESSEL_CHANCE = B.comment(
                        "Vessel chance (0-1): eating a Sukuna's finger makes you Sukuna's Vessel this often"
                                + " - only while nobody else",
                        "on the server is the vessel. The vessel loses it on death.",
                        "Server performance impact: none.")
                .defineInRange("vesselChance", 0.5, 0.0, 1.0);
        // Strength is interpolated from this value to the 20-finger value. With the defaults 0.4
        // and 1.0, each finger adds (1.0 - 0.4) / 19, about 0.0316, so 10 fingers give about
        // 0.684. Both ends allow values up to 2.0. The one-finger value may also be set above the
        // twenty-finger value, and then strength falls as fingers are eaten.
        RELEASE_STRENGTH_ONE = B.comment(
                        "Released Sukuna at 1 finger: how strong the Sukuna a vessel releases is with one"
                                + " finger eaten, as a share of the",
                        "full King of Curses (health, blows and technique power). It grows evenly from"
                                + " here to the 20-finger value.",
                        "Server performance impact: none.")
                .defineInRange("releaseSukunaStrengthOneFinger", 0.4, 0.05, 2.0);
        RELEASE_STRENGTH_TWENTY = B.comment(
                        "Released Sukuna at 20 fingers: the same share with all 20 fingers eaten (1 = the full King).",
                        "Server performance impact: none.")
                .defineInRange("releaseSukunaStrengthTwentyFingers", 1.0, 0.05, 2.0);
        // The range stops at 21 on purpose. No vessel can eat more than 20 fingers, so 21 is the
        // "never" setting.
        RELEASE_DOMAIN_FINGERS = B.comment(
                        "Released Sukuna's Domain: the fingers a vessel must have eaten before the Sukuna"
                                + " they release can open Malevolent",
                        "Shrine (21 = never).",
                        "Server performance impact: low - a Domain while it's open.")
                .defineInRange("releaseSukunaDomainFingers", 15, 1, 21);
        // Uses the same 21 = never convention as the Domain setting above.
        RELEASE_WORLD_SLASH_FINGERS = B.comment(
                        "Released Sukuna's World Cutting Slash: the fingers needed before the Sukuna"
                                + " a vessel releases can use it (21 = never).",
                        "Server performance impact: none.")
                .defineInRange("releaseSukunaWorldSlashFingers", 20, 1, 21);
        B.pop();

        B.comment("Levelling and the Black Flash.").push("progression");
        XP_MULTIPLIER = B.comment(
                        "Multiplier on the experience given for using techniques and landing Black Flashes."
                                + " 2 = twice as fast.",
                        "Server performance impact: none.")
                .defineInRange("xpMultiplier", 1.0, 0.0, 100.0);
        LEVEL_COST_PERCENT = B.comment(
                        "Level cost (%): the XP levels each sorcerer level costs in the J menu, as a share"
                                + " of the normal price",
                        "(80 = a fifth cheaper - the default).",
                        "Server performance impact: none.")
                .defineInRange("levelCostPercent", 80, 10, 500);
        GRADE_CHALLENGES = B.comment(
                        "Grade challenges: before a player's level can cross into the next grade (up to"
                                + " Special Grade+), they finish",
                        "that grade's challenges - exorcise curses, spend cursed energy, use a move of"
                                + " their technique. Levels inside",
                        "a grade are never blocked. false = level freely.",
                        "Server performance impact: none.")
                .define("gradeChallenges", true);
        GRADE_CHALLENGE_SCALE = B.comment(
                        "Grade challenge size: multiplier on every challenge's target (0.5 = half as many"
                                + " kills / CE / uses).",
                        "Server performance impact: none.")
                .defineInRange("gradeChallengeScale", 1.0, 0.1, 10.0);
        LEVEL_IN_COLONIES = B.comment(
                        "Level up in colonies: whether players can spend XP on sorcerer levels while"
                                + " inside a Culling Games colony.",
                        "Server performance impact: none.")
                .define("levelUpInColonies", false);
        // defineEnum stores the constant's name. A value in the file that is not a Grade constant
        // is replaced with SPECIAL.
        RCT_GRADE = B.comment(
                        "Reverse Cursed Technique grade: the grade at which players whose technique has"
                                + " RCT get it (canon: only the",
                        "strongest - Special Grade).",
                        "Server performance impact: none.")
                .defineEnum("rctUnlockGrade", Grade.SPECIAL);
        BLACK_FLASH_GAIN = B.comment(
                        "Black Flash chance (0-1) gained for every blackFlashHits melee hits on the same"
                                + " target. It starts at 0.",
                        "Server performance impact: none.")
                .defineInRange("blackFlashGain", 0.005, 0.0, 1.0);
        BLACK_FLASH_HITS = B.comment(
                        "Melee hits on the same target needed to gain blackFlashGain.",
                        "Server performance impact: none.")
                .defineInRange("blackFlashHits", 4, 1, 100);
        BLACK_FLASH_DECAY_SECONDS = B.comment(
                        "Every this many seconds without hitting that target, the built-up chance drops"
                                + " by blackFlashGain.",
                        "Server performance impact: none.")
                .defineInRange("blackFlashDecaySeconds", 10, 1, 600);
        // The range maximum, 500, doubles as "no cap".
        MAX_LEVEL = B.comment(
                        "The highest sorcerer level players can train to. Grades start at: Grade 4 = 5,"
                                + " Grade 3 = 10, Grade 2 = 15,",
                        "Semi-Grade 1 = 20, Grade 1 = 25, Special Grade = 40, Special Grade+ = 60"
                                + " (500 = no cap). Ops' /jjk level ignores it.",
                        "Server performance impact: none.")
                .defineInRange("maxLevel", 500, 1, 500);
        B.pop();

        B.comment("Experience: where players' XP comes from and what they drop."
                   + " (Sorcerer levels are bought with vanilla XP.)").push("experience");
        CULLING_DEATH_XP = B.comment(
                        "Percent of their XP a Culling Games player drops (as orbs anyone can pick up)"
                                + " when they die. 100 = all of it.",
                        "Server performance impact: none.")
                .defineInRange("cullingDeathXpDrop", 100, 0, 100);
        // The range starts at -1 so that the vanilla sentinel is a legal value. 0 means the player
        // drops nothing.
        PLAYER_DEATH_XP = B.comment(
                        "Percent of their XP any other player drops when they die."
                                + " -1 = vanilla (7 per level, at most 100 points).",
                        "Server performance impact: none.")
                .defineInRange("playerDeathXpDrop", -1, -1, 100);
        XP_FROM_KILLS = B.comment(
                        "Killing mobs gives XP (scaled by the mob types below).",
                        "Server performance impact: none.")
                .define("xpFromMobKills", true);
        XP_FROM_MINING = B.comment(
                        "Mining ores and other blocks gives XP.",
                        "Server performance impact: none.")
                .define("xpFromMining", true);
        XP_FROM_DIRECT = B.comment(
                        "XP handed straight to players counts: commands (/xp), quest mods (FTB Quests"
                                + " rewards...), other mods' rewards.",
                        "false = only XP earned in the world (orbs, techniques) can be spent on sorcerer levels.",
                        "Server performance impact: none.")
                .define("xpFromOtherSources", true);
        XP_PASSIVE = B.comment(
                        "Percent of the normal XP from killing passive animals (cows, sheep, fish...).",
                        "Server performance impact: none.")
                .defineInRange("xpPassiveMobs", 100, 0, 200);
        XP_NEUTRAL = B.comment(
                        "Percent of the normal XP from killing neutral mobs (wolves, endermen, piglins...).",
                        "Server performance impact: none.")
                .defineInRange("xpNeutralMobs", 100, 0, 200);
        XP_HOSTILE = B.comment(
                        "Percent of the normal XP from killing hostile monsters (zombies, creepers...).",
                        "Server performance impact: none.")
                .defineInRange("xpHostileMobs", 100, 0, 200);
        XP_BOSSES = B.comment(
                        "Percent of the normal XP from killing bosses (Ender Dragon, Wither, modded bosses).",
                        "Server performance impact: none.")
                .defineInRange("xpBossMobs", 100, 0, 200);
        XP_JJK = B.comment(
                        "Percent of the normal XP from this mod's curses, sorcerers and shikigami.",
                        "Server performance impact: none.")
                .defineInRange("xpCursesAndSorcerers", 100, 0, 200);
        XP_MODDED = B.comment(
                        "Percent of the normal XP from other mods' mobs.",
                        "Server performance impact: none.")
                .defineInRange("xpModdedMobs", 100, 0, 200);
        // The range goes up to 200, so a killer can collect more than was dropped.
        XP_PLAYERS = B.comment(
                        "Percent of the XP a killed player drops that the killer can collect"
                                + " (applied on top of the death drop above).",
                        "Server performance impact: none.")
                .defineInRange("xpFromPlayers", 100, 0, 200);
        B.pop();

        B.comment("Techniques and combat.").push("techniques");
        CE_COST_MULTIPLIER = B.comment(
                        "Multiplier on the cursed energy players' techniques cost (casts, upkeep, flight)."
                                + " 0.5 = half price. NPCs are unaffected.",
                        "Server performance impact: none.")
                .defineInRange("cursedEnergyCostMultiplier", 1.0, 0.0, 10.0);
        // 0 is allowed. The comment describes it as the shortest possible cooldown, not as zero.
        COOLDOWN_MULTIPLIER = B.comment(
                        "Multiplier on players' technique cooldowns. 0.5 = half as long, 0 = as short as"
                                + " possible. NPCs are unaffected.",
                        "Server performance impact: low - shorter cooldowns mean more techniques (and their effects) at once.")
                .defineInRange("cooldownMultiplier", 1.0, 0.0, 10.0);
        ANGEL_PASSIVE_SEAL = B.comment(
                        "Seconds the Angel's Extinguishing Touch switches off the target's technique"
                                + " passives (Jacob's Ladder: 1.6x this,",
                        "the Extinguishing Halo: half). 0 = her light never touches passives.",
                        "Server performance impact: none.")
                .defineInRange("angelPassiveSealSeconds", 5.0, 0.0, 60.0);
        TERRAIN_DAMAGE = B.comment(
                        "Whether techniques (Blue, Red, Purple, Fuga, World Cutting Slash...) break"
                                + " blocks. The mobGriefing gamerule is respected too.",
                        "Server performance impact: medium - broken blocks send block updates and falling debris; false saves work.")
                .define("terrainDamage", true);
        KNOCKBACK_MULTIPLIER = B.comment(
                        "Multiplier on how far blows and techniques knock bodies back (1 = the mod's"
                                + " default, 0 = no extra knockback).",
                        "Bodies knocked hard enough smash through walls (needs terrainDamage).",
                        "Server performance impact: none.")
                .defineInRange("knockbackMultiplier", 1.0, 0.0, 3.0);
        HR_DODGE = B.comment(
                        "Heavenly auto-dodge: a Heavenly Restriction body (players, and NPCs like Toji"
                                + " and Maki) completely dodges one",
                        "incoming blow, shot, technique or blast by flash-stepping to a safe spot nearby,"
                                + " then needs to recharge (shown",
                        "as a small pip by the crosshair). A domain's sure-hit, falls, burning and the"
                                + " void are never dodged.",
                        "Server performance impact: none.")
                .define("heavenlyAutoDodge", true);
        HR_DODGE_SECONDS = B.comment(
                        "Heavenly auto-dodge recharge (seconds): how long after a dodge the next one is ready.",
                        "Server performance impact: none.")
                .defineInRange("heavenlyAutoDodgeSeconds", 10.0, 1.0, 120.0);
        HR_DODGE_RANGE = B.comment(
                        "Heavenly auto-dodge distance (blocks): the farthest a dodge flash-steps (it"
                                + " picks the farthest safe spot",
                        "away from the danger, closer when there's no room).",
                        "Server performance impact: low - a few block checks each time a dodge fires"
                                + " (at most once per recharge per body).")
                .defineInRange("heavenlyAutoDodgeRange", 10.0, 3.0, 24.0);
        HR_DODGE_NPCS = B.comment(
                        "Heavenly auto-dodge for NPCs: whether Heavenly Restriction NPCs (Toji, Maki...)"
                                + " dodge too, not just players.",
                        "Server performance impact: none.")
                .define("heavenlyAutoDodgeNpcs", true);
        // With the default 30, stone (1.5) breaks and obsidian (50) stays. At 0, only blocks with
        // zero destroy time can break.
        MAX_BLOCK_HARDNESS = B.comment(
                        "The hardest block (destroy time) a technique can break. Stone is 1.5, obsidian 50.",
                        "Server performance impact: low.")
                .defineInRange("maxBlockHardness", 30.0, 0.0, 100.0);
        AIM_ASSIST = B.comment(
                        "A very slight aim assist for players: technique projectiles / beams / dashes"
                                + " bend a few degrees towards a",
                        "target that is almost under the crosshair (never through walls), and melee"
                                + " hitboxes are a hair larger.",
                        "Server performance impact: low.")
                .define("aimAssist", true);
        AIM_ASSIST_VS_PLAYERS = B.comment(
                        "Whether the aim assist also helps against other players (PvP).",
                        "Server performance impact: none.")
                .define("aimAssistVsPlayers", false);
        // The minimum of 1 is the "off" value, so this can never shrink a range.
        FIGHT_RANGE_MULTIPLIER = B.comment(
                        "Fight mode: while two things are really fighting (blows traded in the last 10"
                                + " s, targeting each other), a",
                        "mob's follow / detection range is multiplied by this (at most 320 blocks), so a"
                                + " big knockback or a chase",
                        "doesn't end the fight. It never makes a mob start one. 1 turns fight mode off.",
                        "Server performance impact: medium - mobs keep pathing to targets farther away; 1 is cheapest.")
                .defineInRange("fightRangeMultiplier", 5.0, 1.0, 10.0);
        CE_REGEN_MULTIPLIER = B.comment(
                        "Multiplier on how fast players' cursed energy refills. 2 = twice as fast. NPCs"
                                + " are unaffected.",
                        "Server performance impact: none.")
                .defineInRange("cursedEnergyRegenMultiplier", 1.0, 0.0, 10.0);
        TECHNIQUE_FIRE = B.comment(
                        "Whether techniques (Disaster Flames, Fuga, fiery blasts...) set blocks on fire."
                                + " Burning mobs and flame effects stay.",
                        "Server performance impact: low - spreading fire means block updates; false saves work.")
                .define("techniqueFire", true);
        // The minimum of 1 keeps the original 6-block follow and 32-block catch-up distances. At
        // 3, these become 18 and 96 blocks.
        CURSE_ROAM_MULTIPLIER = B.comment(
                        "How far owned cursed spirits (Curse Manipulation's released curses) may roam"
                                + " from their summoner before",
                        "following / being pulled back: 1 = the old 6-block follow / 32-block catch-up,"
                                + " 3 = three times that.",
                        "Server performance impact: low - higher values let curses chase further (slightly"
                                + " more pathfinding, still capped by the loaded area).")
                .defineInRange("curseRoamMultiplier", 3.0, 1.0, 10.0);
        BEAM_CLASHES = B.comment(
                        "Beam clashes: two beams fired head-on (Granite Blast, Piercing Blood, Pure Love)"
                                + " lock together and push at each",
                        "other until one breaks through or one runs out. Off = beams pass through each other.",
                        "Server performance impact: low.")
                .define("beamClashes", true);
        PIERCING_BLOOD_BOUNCES = B.comment(
                        "Piercing Blood ricochets: a beam that meets a block at a glancing angle (shallower"
                                + " than 45 degrees to the",
                        "surface) glances off it, up to this many times; the next block after that stops it."
                                + " 0 = it never ricochets.",
                        "Server performance impact: low.")
                .defineInRange("piercingBloodBounces", 3, 0, 10);
        B.pop();

        B.comment("Players: fighting each other and banding together.").push("players");
        TECHNIQUE_PVP = B.comment(
                        "Players' techniques, summons, cursed tools and domains can hurt other players."
                                + " false = no player-vs-player damage",
                        "from this mod (vanilla pvp in server.properties still decides plain punches and swords).",
                        "Server performance impact: none.")
                .define("pvp", true);
        PLAYER_FACTIONS = B.comment(
                        "Players can make, join and invite to factions (the J menu's Faction tab)."
                                + " false hides the tab and existing",
                        "factions stop counting as allies.",
                        "Server performance impact: none.")
                .define("playerFactions", true);
        SHOW_TECHNIQUES = B.comment(
                        "Show techniques above heads: every player's cursed technique is shown under"
                                + " their name (never while they",
                        "wear the Nameless Hood). false (default) = a technique is secret: only players"
                                + " it was disclosed to see it.",
                        "Server performance impact: none - client-side drawing only.")
                .define("showTechniquesAboveHeads", false);
        DISCLOSURE_BOOST = B.comment(
                        "Technique disclosure boost: extra technique power for 2 minutes after disclosing"
                                + " your technique to another",
                        "player (sneak + use an empty hand on them for 1.5 s). 0.1 = +10%.",
                        "Server performance impact: none.")
                .defineInRange("disclosureBoost", 0.1, 0.0, 1.0);
        B.pop();

        B.comment("Domain Expansion.").push("domains");
        DOMAIN_HUSH = B.comment(
                        "When anyone starts casting a Domain Expansion, every other sound in that dimension goes"
                                + " quiet until it",
                        "opens (3 s), then a long piercing ring and normal sound returns.",
                        "Server performance impact: none.")
                .define("domainHush", true);
        DOMAIN_MIN_OPEN_SECONDS = B.comment(
                        "Minimum open time: no Domain that opened (or won its clash) closes by itself before"
                                + " it has stood this many",
                        "seconds - whatever its owner's cursed energy or how many techniques are used inside."
                                + " Its owner can still close",
                        "it early, and it still ends if the owner dies or leaves.",
                        "Server performance impact: none.")
                .defineInRange("domainMinOpenSeconds", 15, 3, 120);
        CLASH_SECONDS = B.comment(
                        "Domain clash time: how long two sealed domains push against each other (the"
                                + " tug-of-war bar) before",
                        "the winner's barrier engulfs the loser's. Server performance impact: none.")
                .defineInRange("clashSeconds", 2, 1, 10);
        DOMAIN_COOLDOWN_MULT = B.comment(
                        "Domain cooldown multiplier: each Domain has its own cooldown (12 min for players,"
                                + " 9 for NPCs and curses);",
                        "multiplied by this.",
                        "Server performance impact: none.")
                .defineInRange("domainCooldownMultiplier", 1.0, 0.05, 10.0);
        // The default sits at the range maximum, so this can only be lowered.
        SHRINE_RADIUS = B.comment(
                        "Malevolent Shrine radius (blocks): Sukuna's open domain (no barrier). Everything above"
                                + " its floor in this",
                        "radius is cut away (for good when terrain damage is on).",
                        "Server performance impact: high at large sizes - a bigger radius",
                        "means many more blocks wiped and restored; lower it on weak servers.")
                .defineInRange("malevolentShrineRadius", 160, 40, 160);
        SHRINE_DAMAGE_MULT = B.comment(
                        "Malevolent Shrine damage multiplier: the constant Dismantle / Cleave cuts on"
                                + " everyone inside. 0 = scenery",
                        "only.",
                        "Server performance impact: low.")
                .defineInRange("malevolentShrineDamage", 1.0, 0.0, 5.0);
        DOMAIN_SURE_HITS = B.comment(
                        "Domain sure-hits: each domain's own canon effect on everyone inside (Jogo's heat,"
                                + " Dagon's fish, Mahito's",
                        "transfiguration, Naoya's frame rule...). Off = only the owner's techniques land"
                                + " as sure-hits.",
                        "Server performance impact: low.")
                .define("domainSureHits", true);
        CONFISCATION_MINUTES = B.comment(
                        "Deadly Sentencing confiscation: minutes a guilty defendant's technique stays"
                                + " confiscated (or until either",
                        "of them dies).",
                        "Server performance impact: none.")
                .defineInRange("confiscationMinutes", 5, 1, 60);
        B.pop();

        B.comment("Cursed energy flight (Limitless, Shrine and other techniques that fly).").push("flight");
        FLIGHT_SPEED = B.comment(
                        "Flight speed, as a multiplier on creative flight (it then rises with grade).",
                        "Server performance impact: low - faster flight loads new chunks faster.")
                .defineInRange("flightSpeed", 1.0, 0.1, 5.0);
        FLIGHT_COST = B.comment(
                        "Cursed energy drained per tick while flying around (x2.5 sprinting, nothing"
                                + " hovering still; no regeneration in the air).",
                        "Server performance impact: none.")
                .defineInRange("flightCost", 0.12, 0.0, 10.0);
        B.pop();

        B.comment("Cursed spirits.").push("spirits");
        SPIRIT_SPAWN_MULTIPLIER = B.comment(
                        "Multiplier on how often cursed spirits spawn (0 = no natural spawning).",
                        "Server performance impact: high - more curses alive means more AI to run; lower it on busy servers.")
                .defineInRange("spawnMultiplier", 1.0, 0.0, 10.0);
        CURSES_NEED_CE = B.comment(
                        "Cursed spirits can only be exorcised by cursed energy (a sorcerer's fists and"
                                + " techniques), this mod's cursed",
                        "tools, or a weapon with the Exorcism enchantment - anything else (plain weapons"
                                + " in a non-sorcerer's hands, vanilla",
                        "mobs, fire, falls) does nothing to them. Off = everything hurts them (at half damage).",
                        "Server performance impact: none.")
                .define("cursesNeedCursedEnergy", true);
        CURSE_SPAWNING = B.comment(
                        "Cursed spirits appear in the world on their own. false = only from spawn eggs,"
                                + " commands, events and rituals.",
                        "Server performance impact: high - false removes all wild curses (their AI) from the server.")
                .define("curseSpawning", true);
        // Each entry must be one of the exact keys from allCurseGrades(), compared
        // case-sensitively. The empty list is allowed, and it means no grade may spawn naturally.
        // "grade_4" is the value given to a newly added entry.
        CURSE_GRADES = B.comment(
                        "Which grades of cursed spirit may appear on their own (grade_4, grade_3, grade_2,"
                                + " semi_grade_1, grade_1, special).",
                        "Server performance impact: low - fewer grades, fewer wild curses.")
                .defineListAllowEmpty("curseGrades", Config::allCurseGrades, () -> "grade_4",
                        v -> v instanceof String g && allCurseGrades().contains(g));
        // 0 is the "no cap" value, not "no curses". Use curseSpawning to switch spawning off.
        MAX_WILD_CURSES = B.comment(
                        "At most this many wild (unowned) cursed spirits per dimension; natural"
                                + " spawning pauses at the cap. 0 = no cap.",
                        "Server performance impact: high - a cap keeps curse AI in check on big servers.")
                .defineInRange("maxWildCurses", 0, 0, 2000);
        SPECIAL_GRADE_ANNOUNCE = B.comment(
                        "Tell nearby players when a Special Grade curse appears.",
                        "Server performance impact: none.")
                .define("announceSpecialGrades", true);
        // The key name says "FirstDay" but the value counts grace days. With 3, spawning starts on
        // day 4. With 0, it can happen on the first day.
        SPECIAL_GRADE_GRACE_DAYS = B.comment(
                        "No Special Grade curse (Jogo, Hanami, Dagon, Mahito...) or Uraume appears naturally"
                                + " until the world has run",
                        "this many full days (3 = from the 4th day on; counted in played time, so /time set or"
                                + " sleeping can't skip it),",
                        "on every difficulty - on Peaceful they still arrive but never attack. Spawn eggs,"
                                + " commands and rituals are not",
                        "affected. After that, at most one appears near a player every 2 days.",
                        "Server performance impact: none.")
                .defineInRange("specialGradeFirstDay", 3, 0, 1000);
        SPECIAL_GRADE_SPAWN_LIGHTNING = B.comment(
                        "Mark a naturally spawned Special Grade with a harmless lightning strike in its"
                                + " colour, seen and heard from far away.",
                        "Server performance impact: none.")
                .define("specialGradeSpawnLightning", true);
        FINGER_BEARER_FINGER = B.comment(
                        "Finger Bearer finger chance (0-1): how often a slain Finger Bearer leaves one"
                                + " of Sukuna's fingers.",
                        "Server performance impact: none.")
                .defineInRange("fingerBearerFingerChance", 0.33, 0.0, 1.0);
        SPECIAL_GRADE_FINGER = B.comment(
                        "Special Grade finger chance (0-1): how often a slain Special Grade curse (Jogo,"
                                + " Hanami...) leaves a finger. 0 = never.",
                        "Server performance impact: none.")
                .defineInRange("specialGradeFingerChance", 0.0, 0.0, 1.0);
        FINGER_LURE = B.comment(
                        "Fingers draw curses: carried Sukuna's fingers draw in more curses, and stronger"
                                + " ones, the more you carry.",
                        "Server performance impact: low - one small entity search per finger carrier every 2 s.")
                .define("fingersDrawCurses", true);
        OUROBOROS_ALTAR_RANGE = B.comment(
                        "The End boss (Ouroboros) only starts rising once a player comes within this many"
                                + " blocks of the bedrock",
                        "exit-portal altar at the island's centre.",
                        "Server performance impact: none.")
                .defineInRange("ouroborosAltarRange", 24.0, 4.0, 200.0);
        OUROBOROS_DOMAIN_HEALTH = B.comment(
                        "Share of its health at which the End boss first opens its Domain Expansion (it"
                                + " opens it a second time at 20%).",
                        "0.5 = at half health.",
                        "Server performance impact: none.")
                .defineInRange("ouroborosDomainHealth", 0.5, 0.05, 1.0);
        CURSE_TECHNIQUES_USE_OWNER_CE = B.comment(
                        "Curse Manipulation: a summoned curse that has a cursed technique (Jogo, the"
                                + " Rainbow Dragon, the Hookworm...)",
                        "costs no upkeep while it is out; instead every technique it casts is paid from the"
                                + " summoner's cursed energy",
                        "(it can't cast when the summoner is empty). false = the old per-second upkeep.",
                        "Server performance impact: none.")
                .define("curseTechniquesUseOwnerEnergy", true);
        MAHORAGA_SCALES_TO_TARGET = B.comment(
                        "Mahoraga adapts to the strength of whoever it attacks: its blows are scaled to"
                                + " the victim's toughness",
                        "(weak sorcerers and mobs take far less, the strongest take its full force). false"
                                + " = full force on everyone.",
                        "Server performance impact: none.")
                .define("mahoragaScalesToTarget", true);
        B.pop();

        B.comment("Rare items: where Reroll Talismans and Technique Orbs come from.",
                        "(Whether the Return Talisman can be crafted is in jjk-common.toml: it needs a restart.)")
                .push("items");
        REROLL_TALISMAN_LOOT = B.comment(
                        "How common Reroll Talismans are in loot (chests, curse drops, outbreak rewards):"
                                + " each one a loot table",
                        "rolls is kept with this chance. 1 = as common as the loot tables say, 0.35 = about"
                                + " a third as many, 0 = none.",
                        "Crafting and the Cursed Trader are not affected.",
                        "Server performance impact: none.")
                .defineInRange("rerollTalismanLootChance", 0.35, 0.0, 1.0);
        ORB_SPECIAL_GRADE = B.comment(
                "Chance (0-1) a slain Special Grade curse (Jogo, Hanami, Dagon, Mahito, Sukuna...) leaves a Technique Orb.",
                "Server performance impact: none.")
                .defineInRange("techniqueOrbSpecialGradeChance", 0.15, 0.0, 1.0);
        ORB_RAID_BOSS = B.comment(
                "Chance (0-1) a slain raid boss (the Culling Games outbreak bosses) leaves a Technique Orb.",
                "Server performance impact: none.")
                .defineInRange("techniqueOrbRaidBossChance", 0.15, 0.0, 1.0);
        ORB_END_BOSS = B.comment(
                "Chance (0-1) the End's boss, the Ouroboros of the Void, leaves a Technique Orb.",
                "Server performance impact: none.")
                .defineInRange("techniqueOrbEndBossChance", 1.0, 0.0, 1.0);
        RELICS_NEVER_DESPAWN = B.comment(
                        "Dropped Sukuna's fingers and cursed tools never despawn. (They can't be destroyed either way:",
                        "explosions, lava, fire and cactus leave them be.)",
                        "Server performance impact: low - dropped relics stay as entities until picked up.")
                .define("relicsNeverDespawn", true);
        MASKS_HIDE_IDENTITY = B.comment(
                        "The Stealth Mask and Cap hides who is wearing it: it hides the name tag and faction"
                                + " emblem, scrambles the",
                        "name in chat, death and kill messages and draws the wearer as a blank figure"
                                + " instead of their skin. Turn off if your server needs names always visible.",
                        "Server performance impact: none.")
                .define("masksHideIdentity", true);
        NPC_RELIC_DROP = B.comment(
                        "Chance (0-1) that a sorcerer NPC killed by a player drops what it fights with:"
                                + " its cursed tool, Toji's",
                        "Inventory Curse, a wild Yuta's Rika Ring.",
                        "Server performance impact: none.")
                .defineInRange("npcRelicDropChance", 0.5, 0.0, 1.0);
        RADIO_ENABLED = B.comment(
                        "Mechamaru radios carry voices between players on the same frequency (needs"
                                + " Simple Voice Chat or Plasmo",
                        "Voice installed). Off = the radios stay silent.",
                        "Server performance impact: low - one inventory look per voice packet.")
                .define("radioEnabled", true);
        // 0 means unlimited, and radioCrossDimension only applies at 0.
        RADIO_RANGE = B.comment(
                        "How far a Mechamaru radio reaches, in blocks. 0 = any distance (the default, like"
                                + " a real walkie-talkie",
                        "network).",
                        "Server performance impact: none.")
                .defineInRange("radioRangeBlocks", 0, 0, 1000000);
        RADIO_CROSS_DIMENSION = B.comment(
                        "Mechamaru radios also reach players in other dimensions (the Nether, the End, Culling"
                                + " Games colonies)",
                        "when the range is 0 (any distance).",
                        "Server performance impact: none.")
                .define("radioCrossDimension", true);
        B.pop();

        B.comment("The world: the first map, finger shrines and raids.").push("world");
        GIVE_SPAWN_MAP = B.comment(
                        "Give every player a \"Window's Report\" on their very first join: a map with a"
                                + " circle round the box shrine",
                        "where a Sukuna finger waits (or to buried treasure / the nearest JJK structure"
                                + " if there's no shrine).",
                        "Server performance impact: low - one map search on a player's first join.")
                .define("giveSpawnMap", true);
        OWN_FINGER_SHRINE = B.comment(
                        "Build a finger shrine of their own for every new player (176-320 blocks, 11-20"
                                + " chunks, from where they join), so no",
                        "two players race for the same finger. Their Window's Report can't be dropped or"
                                + " lost - not even on death -",
                        "until they open that shrine's box with it; then it burns away. false = reports"
                                + " lead to shrines in the world.",
                        "Server performance impact: low - one small structure per new player.")
                .define("ownFingerShrine", true);
        RAID_MIN_PLAYERS = B.comment(
                        "How many players in the Culling Games must be online for raid bosses (the"
                                + " outbreak bosses) to come.",
                        "1 = any number; raise it on big servers.",
                        "Server performance impact: none.")
                .defineInRange("raidMinPlayers", 1, 1, 100);
        STRUCTURE_GAP = B.comment(
                        "Structure gap: the least number of blocks between the edges of two of this mod's"
                                + " structures (dojos, estates,",
                        "Jujutsu High, Shibuya...) - and between one and a village. Only affects newly"
                                + " generated land. Higher = emptier,",
                        "more spread out worlds; 0 = they only never overlap.",
                        "Server performance impact: none - worked out from the seed.")
                .defineInRange("structureGap", 24, 0, 512);
        WINDOW_CHANCE = B.comment(
                        "Window chance: how likely (0-1) a sorcerer NPC that turns up in the world brings"
                                + " a Window (auxiliary manager)",
                        "along, who drops a veil over its sorcerers' fights and lifts it after. 0 = never.",
                        "Server performance impact: low (one",
                        "more harmless NPC; it checks for fights twice a second).")
                .defineInRange("windowChance", 0.15, 0.0, 1.0);
        RAIDS = B.comment(
                        "Raid bosses come: the Culling Games outbreaks.",
                        "Server performance impact: medium - a raid spawns a boss, its veil and waves of curses.")
                .define("raids", true);
        RAID_EVERY_DAYS = B.comment(
                        "Days (Minecraft days) between two Culling Games outbreaks. Lower = more often.",
                        "Server performance impact: medium - more raids, more fights to run.")
                .defineInRange("raidEveryDays", 20, 1, 200);
        STAR_VESSEL = B.comment(
                        "The Star Plasma Vessel and her guards come by every few days for Culling Games players to escort or hunt.",
                        "Server performance impact: low - one small group of NPCs every few days.")
                .define("starPlasmaVessel", true);
        B.pop();

        B.comment("The Culling Games: who takes part and which of its features are on.")
                .push("cullingGames");
        CULLING_GAMES = B.comment(
                        "Players of Grade 2 and up are entered in the Culling Games (points, leaving rules,"
                                + " the leaderboard, roaming",
                        "Culling Games fighters). false = nobody new is entered; ops can still use /jjk games join.",
                        "Server performance impact: low - roaming fighters near participants.")
                .define("cullingGamesOn", true);
        COLONIES = B.comment(
                "The colony dimension can be entered (its barrier curtains in the world).",
                "Server performance impact: high - a colony runs many fighters per player inside it.")
                .define("colonies", true);
        CULLING_MAP = B.comment(
                "The Culling Games map in the J menu (participants' rough areas, explored terrain).",
                "Server performance impact: low - samples loaded chunks once a minute.")
                .define("cullingMap", true);
        CULLING_TAB = B.comment(
                "The Culling Games tab in the J menu (leaderboard, map, rules, leaving / rejoining).",
                "Server performance impact: none.")
                .define("cullingTab", true);
        B.pop();

        B.comment("The Culling Games colony dimension (its fighters).").push("colony");
        COLONY_FIGHTERS_NEAR = B.comment(
                "Fighters (NPCs and cursed spirits, their summons counted) the colony keeps within 80"
                        + " blocks of each player",
                "inside it - topped up every 2 seconds in groups on the streets and in the fields"
                        + " 24-56 blocks away",
                "(a quarter of them farther off, 64-120 blocks, where you can see them fight - v1.0.2 b15).",
                "Lower it if the colony lags on your machine / server.",
                "Server performance impact: high - every fighter is a full AI; lower it first if the colony lags.")
                .defineInRange("colonyFightersPerPlayer", 24, 0, 64);
        COLONY_FIGHTERS_MAX = B.comment(
                "At most this many fighters in the whole colony (all players together).",
                "Server performance impact: high - the hard cap on colony fighters; lower = cheaper.")
                .defineInRange("colonyFightersMax", 144, 0, 400);
        COLONY_SLOW_TICK_DISTANCE = B.comment(
                        "Fighters (and any other mob) in the colony farther than this many blocks from every"
                                + " player think and move at",
                        "half speed (every other tick), and at a quarter past twice this distance - far fights"
                                + " cost the server less.",
                        "0 = always full speed.",
                        "Server performance impact: high - lower values tick far fighters less often (saves"
                                + " work); 0 = always full speed.")
                .defineInRange("colonySlowTickDistance", 40, 0, 256);
        COLONY_SPECIAL_GRADE_CAP = B.comment(
                "At most this many wild Special Grade curses from the colony's own spawns (natural and"
                        + " spawner) alive near each",
                "player in the colony (within 160 blocks). Summons, raids and released curses don't count.",
                "Server performance impact: medium - Special Grades are the costliest fighters; lower = cheaper.")
                .defineInRange("colonySpecialGradeCap", 2, 0, 16);
        // The minimum of 1 puts one barrier in every 544-block square. Because placement depends
        // on this value, changing it moves existing barriers.
        COLONY_RARITY = B.comment(
                        "How rare the colony barriers in the overworld are: one barrier in this many 544-block squares"
                                + " (the vanilla",
                        "village grid, 34 chunks). 4 = about 1.5x as rare as villages (default); higher = rarer."
                                + " Changing it moves",
                        "the barriers of an existing world.",
                        "Server performance impact: none - worked out once per square.")
                .defineInRange("colonyRarity", 4, 1, 1000);
        COLONY_DROP_RADIUS = B.comment(
                        "Walking into a barrier drops you in at a random spot this many blocks or less from"
                                + " the colony's middle (0, 0) -",
                        "a different part of the city each time.",
                        "Server performance impact: low - bigger = more of the colony's world gets generated"
                                + " over",
                        "time (each new chunk costs a little to build, and disk space).")
                .defineInRange("colonyDropRadius", 5000, 100, 100000);
        // 0 is the "no barrier" value. Nothing in this class checks this value against
        // colonyDropRadius.
        COLONY_BARRIER_RADIUS = B.comment(
                        "The colony's own barrier inside it (a cylinder round 0, 0 that nobody walks past)."
                                + " 0 = none: the colony goes on",
                        "forever like the overworld (default). If you set one, keep it bigger than colonyDropRadius.",
                        "Server performance impact: low - 0 lets players roam into new chunks; a barrier caps"
                                + " how much world can be generated.")
                .defineInRange("colonyBarrierRadius", 0, 0, 1000000);
        COLONY_SPECIAL_GRADE_ONLY = B.comment(
                        "Only Special Grade cursed spirits appear in the colony (sorcerers and curse users still do)."
                                + " false = curses of",
                        "every grade.",
                        "Server performance impact: none.")
                .define("colonySpecialGradeCursesOnly", true);
        COLONY_XP_ONLY_DROPS = B.comment(
                "NPCs and curses killed in the colony drop only experience - no items, except a Rika Ring, cursed weapons",
                "and an Inventory Curse.",
                "Server performance impact: none.")
                .define("colonyXpOnlyDrops", true);
        B.pop();

        // Every section name becomes part of each key's path in the TOML file, for example
        // limits.maxProjectilesPerPlayer. Renaming a section or a key leaves the old entry unread,
        // and the setting goes back to its default.
        B.comment("Limits: caps on technique projectiles and summons, so no player (or crowd) can lag the server. 0 = no cap.")
                .push("limits");
        // Every setting in this section uses 0 for "no cap", and all of them default to 0.
        MAX_PROJECTILES_PER_PLAYER = B.comment(
                        "At most this many technique projectiles (orbs, slashes, flame arrows...) one player can have flying at once.",
                        "Over the cap, new ones simply don't appear. 0 = no cap.",
                        "Server performance impact: medium - a cap stops projectile spam.")
                .defineInRange("maxProjectilesPerPlayer", 0, 0, 1000);
        MAX_PROJECTILES_TOTAL = B.comment(
                "At most this many technique projectiles in each dimension (players and NPCs together). 0 = no cap.",
                "Server performance impact: medium.")
                .defineInRange("maxProjectilesTotal", 0, 0, 10000);
        MAX_SUMMONS_PER_PLAYER = B.comment(
                        "At most this many summons (shikigami, Rika, tamed curses, transfigured humans...) one player can have out.",
                        "The newest ones over the cap are sent away (checked every 2 seconds). 0 = no cap.",
                        "Server performance impact: high - every summon is a full AI.")
                .defineInRange("maxSummonsPerPlayer", 0, 0, 500);
        MAX_SUMMONS_TOTAL = B.comment(
                "At most this many summons in each dimension (everyone's together). 0 = no cap.",
                "Server performance impact: high.")
                .defineInRange("maxSummonsTotal", 0, 0, 5000);
        B.pop();

        B.comment("Random world events around players (curse outbreaks, nearby fights, veils coming down...).")
                .push("events");
        EVENTS_ENABLED = B.comment("Random world events on or off.",
                "Server performance impact: low.")
                .define("eventsEnabled", true);
        // The minimum and maximum are validated each on their own range, not against each other.
        EVENTS_MIN_MINUTES = B.comment("Shortest time (real minutes) between two event rolls for a player.",
                "Server performance impact: low.")
                .defineInRange("minMinutesBetween", 4, 1, 240);
        EVENTS_MAX_MINUTES = B.comment("Longest time (real minutes) between two event rolls for a player.",
                "Server performance impact: low.")
                .defineInRange("maxMinutesBetween", 9, 1, 480);
        EVENTS_CHANCE = B.comment("Chance (0-1) that a roll actually starts an event.",
                "Server performance impact: low.")
                .defineInRange("eventChance", 0.4, 0.0, 1.0);
        NIGHT_OF_CURSES_CHANCE = B.comment(
                "Chance (0-1) that a night turns into a Night of Curses (checked once at dusk).",
                "Server performance impact: medium - a Night of Curses spawns many extra curses.")
                .defineInRange("nightOfCursesChance", 0.06, 0.0, 1.0);
        // EnumMap keeps the toggles in the order the EventKind constants are declared. It is
        // filled in the loop below, before SPEC is built.
        EVENT_TOGGLES = new EnumMap<>(EventKind.class);
        B.comment("Each event on or off.").push("eventToggles");
        // One boolean per EventKind constant, defined with the kind's id as the key and its
        // description as the comment. Adding a constant adds a key that defaults to true. Two
        // kinds with the same id would collide in this section.
        for (EventKind k : EventKind.values()) {
            EVENT_TOGGLES.put(k, B.comment(k.description, "Server performance impact: low.")
                    .define(k.id, true));
        }
        // Closes both eventToggles and events. One pop() would leave the builder inside events.
        B.pop(2);

        // Must come after every define(). Anything defined after build() would not be part of
        // SPEC.
        SPEC = B.build();
    }

    /**
     * This is the spec that must be registered for the values above to load. Until then, their
     * get() throws, which is what get() and orDefault() catch.
     */
    public static final ModConfigSpec SPEC;

    /**
     * Holds only static settings and is never instantiated.
     */
    private Config() {}
}
