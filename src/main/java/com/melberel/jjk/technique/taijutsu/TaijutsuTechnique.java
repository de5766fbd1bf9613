/*
 * Builds the taijutsu technique: the constructor sets its description, colours and weight, marks
 * it with noFlaunt() and hungerMoves(), runs Taijutsu.init() and then registers four moves. Three
 * of them are taps and one is a toggle, each with its own unlock grade, cost, cooldown and
 * animation, and each hands its real work to a handler in Taijutsu. foodText formats food amounts
 * for display.
 */
package com.melberel.jjk.technique.taijutsu;

import com.melberel.jjk.ability.Taijutsu;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;

import java.util.Locale;

/** Le corps à corps que tout sorcier a dès le début, payé en faim plutôt
 * qu'en énergie occulte. */
public final class TaijutsuTechnique extends CursedTechnique {

    // Identifiants des gestes.
    public static final String ID = "taijutsu";
    /**
     * Move ids passed to Move.tap below; the matching *_KEY constants are this technique's ID and
     * the move id joined by a slash.
     */
    public static final String COMBINATION = "combination", COUNTER = "counter";
    // Noms des enchaînements.
    public static final String RUSH = "Rush", RISING_HEEL = "Rising Heel",
            HAMMER_DOWN = "Hammer Down", SUPLEX = "Suplex", WHIRLWIND = "Whirlwind",
            ROUNDHOUSE = "Roundhouse", GROUND_POUND = "Ground Pound";
    public static final String COMBINATION_KEY = "taijutsu/combination";
    public static final String COUNTER_KEY = "taijutsu/counter";
    public static final String NAME = "Jujutsu";
    public static final String SPIN_KICK = "spin_kick", BLOCK = "block", PARRY = "parry";
    public static final String SPIN_KICK_KEY = "taijutsu/spin_kick";
    public static final String BLOCK_KEY = "taijutsu/block";

    public TaijutsuTechnique() {
        super(ID, NAME);
        description("Martial arts - your body, not your cursed energy. Every sorcerer has them from the start; they cost a little hunger.");
        colors(0xD0C4B0, 0x8A2A1E);
        weight(0);
        noFlaunt();
        hungerMoves();
        Taijutsu.init();
        // Needs grade 4, costs 0.3 and has a 0.6 s cooldown; the chained variants named in the
        // text are not chosen here, since the cast goes straight to Taijutsu.combination.
        addMove(Move.tap(COMBINATION, "Combination")
                .desc("Jab, cross, hook: three fast punches at whoever is in front of you - each rocks them back a step, so they stay in reach of what you chain on (a chained move lunges in after them). Twice in a row is a Rush; on someone a Spin Kick put in the air, a Hammer Down; on someone you just threw, a Ground Pound. Every move you chain on hits harder")
                .unlock(Grade.GRADE_4).cost(0.3f).cooldownSeconds(0.6f)
                .damage(6, "3 hits").anim("jj_combination")
                .releaseDelay(-1).onCast(Taijutsu::combination));
        // Registered under the COUNTER id but shown to players as "Shoulder Throw".
        addMove(Move.tap(COUNTER, "Shoulder Throw")
                .desc("Grab whoever is in front of you and heave them over your shoulder into the ground - they lie stunned. Right after a Combination it's a Suplex")
                .unlock(Grade.GRADE_4).cost(0.4f).cooldownSeconds(2f)
                .damage(4, "").anim("tj_throw")
                .releaseDelay(-1).onCast(Taijutsu::counter));
        // The first move that needs grade 3; its damage note says it hits everyone around rather
        // than a single target.
        addMove(Move.tap(SPIN_KICK, "Spin Kick")
                .desc("A full turn on one foot: the heel sweeps everyone around you and sends them flying. "
                        + "Right after a Combination it's a Rising Heel (the one in front kicked into the air), "
                        + "after a Rush a Roundhouse (sent through a wall), twice in a row a Whirlwind")
                .unlock(Grade.GRADE_3).cost(0.5f).cooldownSeconds(0.8f)
                .damage(4.5f, "everyone around").anim("jj_spin_kick")
                .releaseDelay(-1).onCast(Taijutsu::spinKick));
        // A toggle, not a tap: onToggle runs when the guard is raised or lowered, whileActive runs
        // while it stays up, and upkeep is set to zero.
        addMove(Move.toggle(BLOCK, "Block")
                .desc("Raise your guard and keep it up until you lower it: fists, blades and arrows stop on your "
                        + "arms - not pure cursed energy, not a blow too heavy to take. While it's up you move slower "
                        + "and can't punch, use items or cast. With a weapon or tool in hand, the moment you raise it "
                        + "is a Parry: the blow turned aside, the attacker staggered")
                .unlock(Grade.GRADE_2).cost(0.2f).upkeep(0f)
                .cooldownSeconds(0.25f).releaseDelay(-1)
                .onToggle(Taijutsu::blockToggle).whileActive(Taijutsu::blockTick));
    }

    /** Un chiffre de nourriture propre : "14" plutôt que "14.0". */
    public static String foodText(float food) {
        // Whole values lose their decimals, so 14.0f becomes "14", while 13.5f becomes "13.5".
        // Locale.ROOT keeps the decimal point a dot in every locale.
        return food == Math.round(food) ? String.valueOf(Math.round(food))
                : String.format(Locale.ROOT, "%.1f", food);
    }
}
