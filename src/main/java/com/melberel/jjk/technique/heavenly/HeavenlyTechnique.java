package com.melberel.jjk.technique.heavenly;

import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;

/**
 * Heavenly Restriction: no cursed energy, a body far beyond any sorcerer's. Its moves cost hunger instead of
 * energy. The moves are only declared here; none of them has a cast handler in this class.
 */
public final class HeavenlyTechnique extends CursedTechnique {

    public static final String ID = "heavenly";

    public static final String SHADOW_STEP = "shadow_step";
    public static final String ADRENALINE = "adrenaline";
    public static final String LOCK_ON = "lock_on";
    public static final String FLASH_STEP = "flash_step";
    public static final String HEAVENS_DROP = "heavens_drop";
    public static final String GRAPPLE = "grapple";
    public static final String BLITZ = "blitz";

    public HeavenlyTechnique() {
        super(ID, "Heavenly Restriction");
        description("No cursed energy - a body far beyond any sorcerer's. Its moves burn hunger instead.");
        colors(0xC8B090, 0x3A3530);   // muted gold, bruise grey
        // Weight 0, unlike the 8 of other techniques.
        weight(0);
        noFlaunt();
        hungerMoves();

        // releaseDelay(-1) is set on every move here, alongside hungerMoves(); cost is paid in
        // hunger, not energy.
        addMove(Move.tap(SHADOW_STEP, "Shadow Step").desc("Vanish and reappear behind the one you're looking at (or the nearest enemy) - both of you hang in the air for a moment").unlock(Grade.GRADE_4)
                .cost(2).cooldownSeconds(4).releaseDelay(-1));
        addMove(Move.tap(ADRENALINE, "Adrenaline").desc("A surge of speed for a few seconds, and faster swings").unlock(Grade.GRADE_4)
                .cost(3).cooldownSeconds(20).releaseDelay(-1));
        addMove(Move.toggle(LOCK_ON, "Lock-on").desc("Keep your eyes on the one under your crosshair - the camera follows them while you move and punch. Holds up to 20 s, then rests 5 s").unlock(Grade.GRADE_4)
                .cost(1).cooldownSeconds(1).upkeep(0).releaseDelay(-1));   // no per-tick upkeep
        addMove(Move.tap(FLASH_STEP, "Flash Step").desc("A blink of a dodge the way you're moving - untouchable for an instant").unlock(Grade.GRADE_4)
                .cost(1).cooldownSeconds(1.5f).releaseDelay(-1));
        // Leap at the one you're looking at and come down on them: the ground cracks, those close are knocked up.
        addMove(Move.tap(HEAVENS_DROP, "Heaven's Drop").desc("Leap high at the one you're looking at and come straight down on them: the ground cracks, everyone close is knocked into the air").unlock(Grade.GRADE_3)
                .cost(3).cooldownSeconds(8).releaseDelay(-1));
        // Grab, hoist and throw them where you look — the slammed surface hurts too.
        addMove(Move.tap(GRAPPLE, "Grapple Throw").desc("Grab whoever is right in front of you, hoist them overhead and hurl them where you look - the wall or ground they hit hurts again").unlock(Grade.GRADE_2)
                .cost(2).cooldownSeconds(10).releaseDelay(-1));
        // Five blows in a heartbeat, the last flings them.
        addMove(Move.tap(BLITZ, "Blitz").desc("Close in faster than the eye can follow and land five blows - the last one sends them flying").unlock(Grade.GRADE_1)
                .cost(4).cooldownSeconds(16).releaseDelay(-1));
    }
}
