/*
 * Holds fixed English descriptions of technique moves and passives in two static maps and returns
 * them through Tr.s under keys derived from the map keys. The static initializer fills both maps
 * once, when the class is initialised. After that, move() and passive() only read them. move()
 * picks a key from the move's kind and the technique, preferring a technique-specific line and
 * falling back to a shared "*" line. translateMove() and passive() then turn that map key into a
 * "jjk.brief..." key and hand it to Tr.s along with the English text. Either method returns null
 * when no line is stored for the chosen key.
 */
package com.melberel.jjk.technique;

import com.melberel.jjk.util.Tr;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Short descriptions of each technique's moves and of its passive, handed out
 * translated, with the English line as the fallback.
 * <p>
 * Move keys are "technique/move"; a "*" technique marks a line shared by all.
 */
public final class Briefs {

    /** Move key ("technique/move") to the line it describes. */
    private static final Map<String, String> MOVES = new HashMap<>();

    /** Technique id to what its passive does. */
    private static final Map<String, String> PASSIVES = new HashMap<>();

    /**
     * The line describing this move, or null if none is written.
     * <p>
     * A Domain Expansion uses the technique's own "domain" line if it has one,
     * else the shared one; Reverse Cursed Technique always uses the shared line.
     * Any other move uses the technique's own line, falling back to the shared one.
     */
    @Nullable
    public static String move(@Nullable final CursedTechnique technique, final Move move) {
        if (move.isDomainExpansion()) {
            return technique != null && MOVES.containsKey(technique.id() + "/domain")
                    ? translateMove(technique.id() + "/domain") : translateMove("*/domain");
        }
        // Reverse Cursed Technique ignores the technique entirely. A "<technique>/rct" line would
        // never be read, because this branch returns before the technique-specific lookup below.
        if (move.isReverseCursed()) {
            return translateMove("*/rct");
        }
        // containsKey is tested before calling translateMove, so a technique without its own line
        // drops to the shared one instead of returning null early. A null technique skips straight
        // to the shared lookup.
        if (technique != null && MOVES.containsKey(technique.id() + "/" + move.id())) {
            // Example: technique "shrine" with move id "cleave" builds "shrine/cleave", which is
            // stored, and the Tr.s key becomes jjk.brief.shrine.cleave.
            return translateMove(technique.id() + "/" + move.id());
        }
        return translateMove("*/" + move.id());
    }

    /**
     * What this technique's passive does, or null for a technique with none.
     */
    @Nullable
    public static String passive(final CursedTechnique technique) {
        // Unlike move(), there is no null guard here: a null technique throws when id() is called.
        // A technique id with no putPassive call gives null. In the static block below, that
        // covers copy, heavenly, taijutsu, paralyzing_gaze and deadly_sentencing.
        final String text = PASSIVES.get(technique.id());
        // The Tr.s key is "jjk.brief.passive." followed by the raw technique id, with no character
        // replacement. For example, "ice_formation" gives jjk.brief.passive.ice_formation, and the
        // stored English text goes along with it.
        return text == null ? null
                : Tr.s("jjk.brief.passive." + technique.id(), text);
    }

    /**
     * The move's line translated, or null for a key with no line.
     */
    @Nullable
    private static String translateMove(final String key) {
        // A key with no stored line returns null without calling Tr.s, so callers of move() must
        // handle null.
        final String text = MOVES.get(key);
        return text == null ? null
                : Tr.s("jjk.brief." + key.replace("*", "any").replace('/', '.'), text);
    }

    /**
     * HashMap.put replaces any earlier value, so a second putMove with the same key would silently
     * overwrite the first line.
     */
    private static void putMove(final String key, final String text) {
        // MOVES is declared above the static block, and Java runs static initialisers in textual
        // order, so the map already exists when these calls run.
        MOVES.put(key, text);
    }

    /**
     * As with putMove, a repeated technique id keeps only the last text written.
     */
    private static void putPassive(final String tech, final String text) {
        // Each technique has at most one passive, since the map key is the bare technique id.
        PASSIVES.put(tech, text);
    }

    static {
        // The "*" lines are the shared fallbacks used by move(). Writes made during class
        // initialisation are visible to every thread once the class is initialised, and after this
        // block nothing in the class writes to the maps again.
        putMove("*/domain", "Open your Domain on your target: it opens 3 s after the sign, and every technique you use inside hits everyone in it. Lasts longer as you level; techniques used inside wear it down.");
        // Read for every Reverse Cursed Technique, whatever the technique. Its Tr.s key is
        // jjk.brief.any.rct.
        putMove("*/rct", "Multiply negative cursed energy by itself to make positive energy and heal (about 28 CE per heart) until full, dry or switched off.");
        // Any technique without its own "flaunt" line gets this one. None below defines one, so
        // every technique resolves to this line, including a null technique.
        putMove("*/flaunt", "Let your cursed energy blaze: a full-body aura that grows with your power, and every punch burns at full strength. Stays on until you switch it off (30 s max).");

        // Each key here is "limitless/<move id>". It only matches when move() receives the
        // limitless technique and a move whose id is the part after the slash.
        putMove("limitless/blue", "Charge, then throw a point of attraction that drags everything in and crushes it.");
        putMove("limitless/red", "Charge, then fire an orb of repulsion that explodes and sends everything flying.");
        putMove("limitless/blink", "Teleport to where you're looking - instantly.");
        // "limitless/rush" and "divergent_fist/rush" share a move id but stay distinct, because
        // the technique prefix is part of the key.
        putMove("limitless/rush", "Blink to your target, pin it with Blue, then launch it away with Red.");
        putMove("limitless/purple", "Collide Blue and Red into an imaginary mass that erases everything in its path. A long charge you can't be hurt through. Needs the Six Eyes.");
        putMove("limitless/max_blue", "A land-tearing singularity on your crosshair. Free to open, but drains lots of cursed energy every second it's up (less with the Six Eyes). Tap again to collapse it.");
        putMove("limitless/max_red", "Red at full output: a chain of huge explosions tears down a line in front of you.");
        // Stored under the bare id "limitless", so passive() builds jjk.brief.passive.limitless.
        putPassive("limitless", "Everything slows the closer it gets and never arrives; hostiles are held back. Needs 40 CE; each hit costs a little, and it breaks if worn down (sturdier every grade).");

        // Shrine has eight move lines and one passive. Example: "shrine/world_slash" becomes
        // jjk.brief.shrine.world_slash.
        putMove("shrine/dismantle", "A fast flying slash that cuts through mobs and plants; from Grade 2 it slices blocks too.");
        putMove("shrine/cleave", "A close-range cut that adjusts to the target's toughness and cursed energy: the tougher it is, the deeper it cuts.");
        putMove("shrine/lunge", "Dash forward, cutting everything you pass through.");
        putMove("shrine/barrage", "Hold to unleash a storm of slashes ahead that shreds mobs and terrain.");
        putMove("shrine/spiderweb", "Palm to the ground: a web of cuts races outward and splits the earth.");
        putMove("shrine/fire_arrow", "Divine Flame: Open - your hands are the bow; the arrow of fire flies hundreds of blocks and detonates into a sea of flame.");
        putMove("shrine/world_slash", "A slash through space itself: hundreds of blocks long, and it cuts through Infinity.");
        putMove("shrine/slash_field", "Waves of slashes in every direction, levelling everything around you.");
        putPassive("shrine", "Every third melee hit carries a free slash, cutting deeper as you level.");

        // Ten Shadows keys use underscores in both parts. For example, "ten_shadows/max_elephant"
        // becomes jjk.brief.ten_shadows.max_elephant, because only "/" and "*" are replaced.
        putMove("ten_shadows/divine_dogs", "Summon the Divine Dogs; their bites slow prey. Use again to call them back. Rests as long as they were out.");
        putMove("ten_shadows/nue", "Summon Nue: it climbs above your target and dives with lightning. Use again to call it back. Rests as long as it was out.");
        putMove("ten_shadows/toad", "Summon Toad: its tongue grabs your target, yanks it to you and pins it. Use again to call it back. Rests as long as it was out.");
        putMove("ten_shadows/shadow_storage", "Sink what's in your hand into your shadow or draw it back out - one item or stack; holding something else swaps them.");
        putMove("ten_shadows/rabbit_escape", "A swarm of shadow rabbits blinds and distracts enemies while you slip away. Use again to call them back. Rests as long as they were out.");
        putMove("ten_shadows/great_serpent", "Only on a target: the Great Serpent erupts beside you, dives jaws-first onto it (catching it in mid-air) and coils round it, crushing it still for a few seconds.");
        putMove("ten_shadows/max_elephant", "Drop Max Elephant from the sky: a crushing crater and a wave of spray. Use again to call it back. Rests as long as it was out.");
        putMove("ten_shadows/totality", "The Divine Dogs merge into Divine Dog: Totality, one huge shadow wolf that tears through anything. Use again to call it back. Rests as long as it was out.");
        putMove("ten_shadows/mahoraga", "All your cursed energy calls Mahoraga on your target: it hunts it until one falls. If it kills it, you die too.");
        putPassive("ten_shadows", "In low light you get Speed I, and mobs lose track of you sooner.");

        // Copy stores a single move and no passive, so passive() returns null for it, and other
        // moves used with this technique fall back to "*" lines.
        putMove("copy/copy", "Take one technique from the one you're looking at; press again to use it once (a lasting one stays until it's over). Rests 3 s.");

        // The move id "rika" repeats the technique id, giving the key "rika/rika" and the Tr.s key
        // jjk.brief.rika.rika.
        putMove("rika/rika", "Call Rika out (5 minutes at most) or send her back; she rests as long as she was out.");
        putMove("rika/rikas_arm", "Rika's arm stretches out and smashes whatever is in front of you.");
        putMove("rika/embrace", "Rika rises out of your target's shadow behind it and holds it crushed for a few seconds.");
        putMove("rika/rika_grab", "Rika's arm seizes your target, hauls it high and slams it down.");
        putMove("rika/overflow", "Rika's energy floods into you: stronger, faster and healing as you fight.");
        putMove("rika/pure_love", "Rika turns where you aim and pours your love out as one colossal beam that erases everything in its path.");
        putPassive("rika", "While Rika is out, a blow that would drop you below a quarter health is caught by her hand.");

        putMove("curse_manipulation/release", "Release the top curse of your list to fight for you; press again for the next. Costs CE by grade, plus a little each second it's out.");
        putMove("curse_manipulation/recall", "Take back every curse you have out; they mend in the book (1 health / 2 s).");
        putMove("curse_manipulation/capture", "Seal a curse in a talisman (hurt it first for better odds). Held, it becomes an orb: swallow it to keep the curse.");
        putMove("curse_manipulation/uzumaki", "Compress up to 10 captured curses (Grade 2 and weaker) into one devastating beam.");
        putPassive("curse_manipulation", "Wild Grade 4 and 3 curses (Grade 2 too, from Grade 1) leave you alone unless you strike first.");

        // Divergent Fist defines eight moves and a passive. Its "rush" is looked up as
        // "divergent_fist/rush", separate from the limitless entry.
        putMove("divergent_fist/divergent_punch", "A heavy punch followed by a second, delayed impact.");
        putMove("divergent_fist/rush", "Hold for a flurry of blows, each one echoed.");
        putMove("divergent_fist/manji_kick", "A spinning kick that launches everything around you.");
        putMove("divergent_fist/leap", "A huge jump where you're looking; land with a shockwave, no fall damage.");
        putMove("divergent_fist/ground_slam", "Punch the ground: a crater and two shockwaves.");
        putMove("divergent_fist/black_flash_rush", "Dash to the target and land a guaranteed Black Flash.");
        putMove("divergent_fist/divergent_frenzy", "For 4 s, every enemy within 5 blocks is struck 10 times a second.");
        putMove("divergent_fist/soul_strike", "A blow to the soul itself: massive damage that ignores armour.");
        putPassive("divergent_fist", "Every punch lands a second, delayed hit that grows stronger as you level.");

        // Boogie Woogie entries map to keys such as jjk.brief.boogie_woogie.brother_strike.
        putMove("boogie_woogie/swap", "Clap to swap places with whatever you're looking at.");
        putMove("boogie_woogie/feint", "Clap without swapping: nearby enemies flinch, cancelling their charges.");
        putMove("boogie_woogie/switch", "Swap the enemy you're looking at with the enemy closest to it.");
        putMove("boogie_woogie/shuffle", "Keep clapping: you and nearby enemies swap at random, and you strike whoever you land by.");
        putMove("boogie_woogie/brother_strike", "Swap in behind the target and land a guaranteed Black Flash.");
        putMove("boogie_woogie/big_clap", "Swap every nearby enemy high into the air; the next clap slams them down.");
        putPassive("boogie_woogie", "When hit, your hands sometimes clap on their own and swap you with the attacker.");

        // The quoted words are escaped double quotes inside the Java strings, so they are part of
        // the stored English text.
        putMove("cursed_speech/dont_move", "\"Don't move\": everything in front of you freezes in place.");
        putMove("cursed_speech/run_away", "\"Run away\": everything in front of you is thrown back and flees.");
        putMove("cursed_speech/sleep", "\"Sleep\": everything in front of you drops asleep, drowsy and sluggish.");
        putMove("cursed_speech/get_crushed", "\"Get crushed\": everything in front of you is slammed into the ground.");
        putMove("cursed_speech/blast_away", "\"Blast away\": everything in front of you is launched and explodes where it lands.");
        putMove("cursed_speech/twist", "\"Twist\": everything in front of you is wrung like a rag.");
        putMove("cursed_speech/explode", "\"Explode\": everything in front of you blows apart - with brutal backlash.");
        putPassive("cursed_speech", "Every few seconds your next melee hit carries a quiet \"Stop\" that freezes the target.");

        // Disaster Flames has seven move lines and a passive stored under "disaster_flames".
        putMove("disaster_flames/embers", "Insect curses crawl out of your head vent, dart at the target, scream, then burst into flame.");
        putMove("disaster_flames/flamethrower", "Hold to breathe a roaring cone of fire.");
        putMove("disaster_flames/eruption", "A small volcano bursts up under the target in a geyser of lava.");
        putMove("disaster_flames/lava_rocks", "Hurl three molten boulders that explode on impact.");
        putMove("disaster_flames/heat_wave", "Release a ring of fire that races outward, burning everything it passes.");
        putMove("disaster_flames/meteor", "Call down a burning rock from orbit, streaking in at a slant: a crater and a field of fire.");
        putMove("disaster_flames/maximum_meteor", "Forge a colossal meteor and hurl it into orbit: it streaks back down at a slant on the target, levelling everything around.");
        putPassive("disaster_flames", "Fire and lava can't burn you, and your blows set targets alight.");

        // Disaster Plants has nine move lines, from roots through sea_of_light, each looked up as
        // "disaster_plants/<move id>".
        putMove("disaster_plants/roots", "Roots burst up under the target, wounding and binding it.");
        putMove("disaster_plants/wood_wall", "Raise a wall of thick logs that blocks attacks for a while.");
        putMove("disaster_plants/cursed_buds", "Seeds latch onto enemies and sprout, feeding on their cursed energy and draining their health into you.");
        putMove("disaster_plants/flower_field", "Bloom flowers that soothe enemies' will to fight, weakening them; you heal while standing in it.");
        putMove("disaster_plants/wooden_ball", "Wooden balls shoot sharp branches that skewer the target; the branches stay where they grew.");
        putMove("disaster_plants/plant_travel", "Sink into the earth and come up behind your target, roots bursting round you.");
        putMove("disaster_plants/cursed_forest", "A forest grows around the target: trunks spear up through it, roots bind it, the trees stay.");
        putMove("disaster_plants/root_wave", "A wave of giant roots rolls across the land, battering everything; the roots stay where they rose.");
        putMove("disaster_plants/sea_of_light", "Gather sunlight in a blossom, then release it as a devastating beam.");
        putPassive("disaster_plants", "Standing on grass, dirt, leaves or moss slowly heals you; crops nearby grow faster.");

        // Disaster Tides has six move lines plus a passive.
        putMove("disaster_tides/water_jet", "Hold to blast a high-pressure stream that hurts and pushes back.");
        putMove("disaster_tides/fish_swarm", "Shikigami fish hunt down enemies and bite them.");
        putMove("disaster_tides/bubble_shield", "A sphere of water that softens hits, stops fire and catches projectiles.");
        putMove("disaster_tides/tidal_wave", "Send a travelling wall of water that sweeps away everything in its path.");
        putMove("disaster_tides/whirlpool", "A raging whirlpool drags everything into its centre and drowns it.");
        putMove("disaster_tides/deluge", "Call up the sea: a colossal flood crushes and drowns a huge area.");
        putPassive("disaster_tides", "Breathe water and swim fast; rain or water refills your cursed energy quicker.");

        // Blood Manipulation keys follow the same "technique/move" pattern.
        // "blood_manipulation/blood_rain" becomes jjk.brief.blood_manipulation.blood_rain.
        putMove("blood_manipulation/piercing_blood", "Press: compress blood, then a supersonic beam that pierces everything in a line until you press again or your cursed energy runs out.");
        putMove("blood_manipulation/blood_discs", "Throw a fan of spinning blood discs that slice what they hit.");
        putMove("blood_manipulation/scales", "Speed up your blood: more strength, speed and toughness while on.");
        putMove("blood_manipulation/supernova", "Blood spheres orbit you, then burst outward, exploding where they land.");
        putMove("blood_manipulation/blood_meteor", "Hurl a huge mass of hardened blood down for a massive explosion.");
        putMove("blood_manipulation/blood_rain", "A storm of blood spears falls over a wide area, exploding on impact.");
        putPassive("blood_manipulation", "Immune to poison and wither; at low health a clot seals your wounds (20 s cooldown).");

        // Idle Transfiguration has six move lines and a passive.
        putMove("idle_transfiguration/blade_arm", "Your arm becomes a blade for a wide sweep (sneak: a hammer on one target).");
        putMove("idle_transfiguration/reshape_self", "Keep reshaping your soul to mend wounds and shake off ailments.");
        putMove("idle_transfiguration/transfigure", "Palm on a weak creature (or one you've hit): it becomes a transfigured human that fights for you.");
        putMove("idle_transfiguration/body_shrink", "Squeeze down to a fraction of your size for 4 s: hard to hit, quick.");
        putMove("idle_transfiguration/transfigured_horde", "Release the transfigured humans kept in your body to fight for you.");
        putMove("idle_transfiguration/true_form", "Your true form: bigger, tougher, faster, longer reach and stronger soul attacks.");
        putPassive("idle_transfiguration", "Your fists and Jujutsu blows hit the soul: armour does nothing and they leave your touch on it. Blows that don't reach your own soul lose a quarter; hurt, you slowly reshape yourself whole.");

        // Projection Sorcery has seven move lines. The passive stored under "projection_sorcery"
        // is the one passive() returns for it.
        putMove("projection_sorcery/frame_dash", "Dash instantly forward; anyone you pass through is frozen in a frame.");
        putMove("projection_sorcery/freeze_frame", "Step in on a target up to 12 blocks away and trap it flat in a frame for a few seconds.");
        putMove("projection_sorcery/accelerate", "Speed stacks up every second while on, and your dashes get longer. Your afterimages follow you and you run across water. Drains cursed energy like flight.");
        putMove("projection_sorcery/frame_strikes", "Dash between up to 5 enemies, striking and freezing each one.");
        putMove("projection_sorcery/mach_punch", "Close the distance at Mach speed: an explosive punch with huge knockback.");
        putMove("projection_sorcery/sonic_boom", "Only at a target within 30 blocks: your run is laid out ahead in afterimages, round anything in the way, then you run it at Mach speed and slam into them.");
        putMove("projection_sorcery/frame_drop", "Up to 45 s (press again to cancel): everything within 45 blocks of you (but Projection users) moves, swings, turns and charges at half speed.");
        putPassive("projection_sorcery", "Sprinting gives Speed I, and you step up whole blocks without jumping.");

        // "ratio/overtime" and "ratio/overtime_max" are separate keys. A lookup needs the exact
        // move id, and there is no prefix matching.
        putMove("ratio/mark", "Mark the weak point of what you're looking at: every hit on it is a critical.");
        putMove("ratio/blunt_strike", "A heavy blow with the wrapped blade that sends the target flying.");
        putMove("ratio/chain", "Hold for a chain of quick strikes; every third lands on the weak point.");
        putMove("ratio/overtime", "The restraint comes off: great strength and speed, and weak points found far more often.");
        putMove("ratio/collapse", "Strike the ground or a building at its weak point: the area caves in.");
        putMove("ratio/overtime_max", "One colossal blow on the weak point that craters the ground.");
        putPassive("ratio", "After dark your blows hit 20% harder (more as you level).");

        // Straw Doll has six move lines and a passive. "straw_doll/big_hairpin" and
        // "straw_doll/hairpin" are distinct entries.
        putMove("straw_doll/nails", "Hammer three nails at your target; each one that hits stays in.");
        putMove("straw_doll/hairpin", "Detonate every nail embedded in anything nearby.");
        putMove("straw_doll/hammer", "A wide hammer swing that drives a nail into everything it hits.");
        putMove("straw_doll/resonance", "Nail the straw doll: every nailed enemy nearby is struck through the soul.");
        putMove("straw_doll/big_hairpin", "Detonate every embedded nail at once in huge explosions.");
        putMove("straw_doll/full_resonance", "Everything into the doll: massive soul damage to every nailed enemy - and to you.");
        putPassive("straw_doll", "Melee hits leave nail marks; the third on the same target resonates for extra damage.");

        // Six Eyes has five move lines and a passive.
        putMove("six_eyes/read", "Learn your target's health, armour, grade and techniques.");
        putMove("six_eyes/foresight", "A good chance to sidestep melee hits entirely (each dodge costs energy).");
        putMove("six_eyes/weak_spot", "Your target glows and takes 30% more damage from you for 10 s.");
        putMove("six_eyes/precision", "Every attack hits the exact point where it hurts most: +25% damage.");
        putMove("six_eyes/overdrive", "Recover over half your cursed energy in 10 s and move faster.");
        putPassive("six_eyes", "Techniques cost far less, cursed energy nearby shows through walls, and nothing can blind you.");

        // Ice Formation has eight move lines and a passive.
        putMove("ice_formation/frost_breath", "Hold to breathe freezing mist that chills and cuts; linger in it and you freeze solid.");
        putMove("ice_formation/frost_lance", "Hurl three fast, piercing spears of ice that chill what they hit.");
        putMove("ice_formation/frozen_ground", "A wave of ice spikes runs at your target, launching and freezing what it hits.");
        putMove("ice_formation/ice_wall", "Raise a thick curved wall of ice in front of you that blocks attacks and stays.");
        putMove("ice_formation/ice_dome", "Seal your target in a dome of ice: frozen, slowed and hurt until it breaks out.");
        putMove("ice_formation/hailfall", "A titanic icicle drops on your target: enormous damage, but slow - get out of its shadow.");
        putMove("ice_formation/icicle_barrage", "Giant icicles rain down around your target and stay planted as pillars.");
        putMove("ice_formation/glacial_spire", "A jagged mountain of ice erupts over a huge area, freezing everyone caught in it.");
        putPassive("ice_formation", "Immune to cold, fire burns you far less, your blows chill and slow, and a shell of ice catches a heavy hit (every 10 s). Stronger in the cold.");

        // Black Bird Manipulation has five move lines. "crows" and "crows_eye" are separate exact
        // keys.
        putMove("black_bird_manipulation/crows", "Call your crows (3-6): they circle over you and peck whatever you fight or look at. 45 s; again to top up.");
        putMove("black_bird_manipulation/bird_strike", "A crow dives into your target under a vow on its life: a huge, homing blow it doesn't survive.");
        putMove("black_bird_manipulation/crow_watch", "Scouts fly out: everything alive within 32-64 blocks glows for you through walls for 10-30 s.");
        putMove("black_bird_manipulation/crows_eye", "See through a crow and fly it (Space up, Sneak down, Sprint fast). Your body stands defenceless: a hit snaps you back, 50% harder.");
        putMove("black_bird_manipulation/murder_of_crows", "Hold, then loose a swarm onto a spot: pecking, blinding and slowing all inside for ~3 s.");
        putPassive("black_bird_manipulation", "When something hurts you, a crow dives out of the sky to peck at it (every 12 s, down to 6 s as you grow).");

        // Heavenly defines seven move lines and no passive, so passive() returns null for the
        // "heavenly" id.
        putMove("heavenly/shadow_step", "Reappear behind the one you're looking at (16 blocks), facing them; both of you hang in the air 0.5 s.");
        putMove("heavenly/adrenaline", "6 s of extra speed and faster swings.");
        putMove("heavenly/lock_on", "The camera follows the one under your crosshair (up to 24 blocks) while you move and punch.");
        putMove("heavenly/flash_step", "Blink 6 blocks the way you're moving, untouchable for an instant.");
        putMove("heavenly/heavens_drop", "Leap at the one you're looking at (14 blocks) and dive onto them: the ground cracks, everyone close is knocked up.");
        putMove("heavenly/grapple", "Grab whoever is right in front of you, hoist them overhead and hurl them - a wall or the ground hurts again.");
        putMove("heavenly/blitz", "Run to their face faster than the eye and land five blows - the last sends them flying.");

        // Taijutsu has four move lines and no passive entry.
        putMove("taijutsu/combination", "Jab, cross, hook at everyone in front of you. Twice in a row: Rush. After a Spin Kick on someone in the air: Hammer Down.");
        putMove("taijutsu/counter", "A split-second guard: the next close-range blow is turned aside and its attacker thrown (bigger swings come back harder). A whiff only rests 1.2 s.");
        putMove("taijutsu/spin_kick", "A spinning heel kick that sweeps everyone around away. Right after a Combination: Rising Heel, kicking the one in front into the air.");
        putMove("taijutsu/block", "A toggle: your guard stays up until you lower it - physical blows stop on your arms, but you can't punch, use items or cast, and you move slower.");

        // The first move id matches the technique id, giving "paralyzing_gaze/paralyzing_gaze". No
        // passive is stored for this technique.
        putMove("paralyzing_gaze/paralyzing_gaze", "A toggle: whoever you look at (even their back) is frozen solid while you keep looking - broken by a wall or anyone between, looking away or a hard hit. They struggle; one that forces its way out shatters it and your eyes bleed.");
        putMove("paralyzing_gaze/glare", "One hard look: the target locks up for a moment and loses whatever it was charging.");
        putMove("paralyzing_gaze/unblinking_stare", "Eyes forced wide: everyone in front of you that you can see freezes at once - and your eyes bleed for it.");

        // "solo_forbidden_area/solo_forbidden_area" repeats the id the same way. This technique
        // does have a passive line below.
        putMove("solo_forbidden_area/solo_forbidden_area", "A toggle: willing sorcerers around you (you too) hit 25% harder with cursed energy, recover it faster and get techniques back sooner.");
        putMove("solo_forbidden_area/kagura", "Dance the ritual (rooted): the area stays where you danced, everything at 120%, and everyone in it gets cursed energy back.");
        putMove("solo_forbidden_area/dedication", "Pour it into the one you look at (or yourself): 8 s of +50% output and a quarter of their cursed energy back.");
        putPassive("solo_forbidden_area", "While amplified, the blow that would drop you under a quarter of your health is halved (every 20 s).");

        // Deadly Sentencing has no passive entry, but it is the one technique here with its own
        // "domain" line.
        putMove("deadly_sentencing/gavel_strike", "Conjure the gavel and bring it down on the one in front of you (4.5 blocks): a heavy blow that staggers.");
        putMove("deadly_sentencing/enlarged_gavel", "Hold: the gavel grows huge. Release: slam it down ahead - everyone within 2-4 blocks is crushed and knocked up; cracks the ground.");
        putMove("deadly_sentencing/gavel_sweep", "One wide swing of the lengthened gavel: everyone in front of you (5 blocks) is struck and knocked aside.");
        putMove("deadly_sentencing/judgeman", "Judgeman rises behind your target (16 blocks): held still for 1 s, then glowing and under investigation for 8 s - your gavel hits it 30% harder.");
        putMove("deadly_sentencing/domain", "Deadly Sentencing: a court for ONE defendant (everyone else is put outside), frozen while Judgeman asks 5 questions. One wrong answer: their technique (and its passives) is confiscated for 10 min. Can't be clashed down.");

        // The last move key in the block, "jacobs_ladder/jacobs_ladder", again repeats the
        // technique id.
        putMove("jacobs_ladder/extinguishing_touch", "A hand of light on the foe in front of you (4 blocks): their toggles go out, their technique is sealed for 3 s and its passives for 5 s. Erases a Grade 3 or weaker curse outright.");
        putMove("jacobs_ladder/purifying_light", "A cross-shaped beam that pierces everything in a line (28 blocks): breaks charges, snuffs out enemy projectiles. Curses take 2.2x.");
        putMove("jacobs_ladder/dispel", "A ring of light round you (8+ blocks): enemy projectiles vanish, others' shikigami fade, enemies' toggles go out.");
        putMove("jacobs_ladder/angel_wings", "A toggle: white wings - slow fall and speed; from Semi-Grade 1 real flight (double-tap jump).");
        putMove("jacobs_ladder/jacobs_ladder", "Charge, then sound the trumpet: a pillar of light on your target (4-8 blocks wide, 2 s). Seals every technique inside for 4 s (passives 8 s), erases shikigami and projectiles, may collapse a Domain, opens a sealed Prison Realm. Curses 2.2x, Sukuna 3x, incarnated 1.6x, no-technique bodies 0.5x.");
        // Last passive stored, under "jacobs_ladder", read through
        // jjk.brief.passive.jacobs_ladder.
        putPassive("jacobs_ladder", "Techniques and Domains hurt you 25% less; your light goes straight through Infinity.");
    }

    /**
     * The private constructor means Briefs is never instantiated, and all access goes through its
     * static methods.
     */
    private Briefs() {
    }
}
