package com.melberel.jjk.technique.vessel;

import com.melberel.jjk.item.SukunaFingers;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.Trait;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.TechniqueRegistry;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Hidden technique for sorcerers with the Sukuna's Vessel trait. Its only move,
 * Release Sukuna, hands the body over to Sukuna via {@link SukunaFingers}.
 */
public final class VesselTechnique extends CursedTechnique {
    public static final String ID = "sukuna_vessel";
    public static final String ID_PLAIN = "sukuna_vessel_plain";
    public static final String RELEASE = "release_sukuna";

    public VesselTechnique(String id) {
        super(id, "Sukuna's Vessel");
        description("Ryomen Sukuna sleeps in your body. Let him out - if you dare.");
        colors(0xD4182B, 0x1A0508);
        weight(0);
        noFlaunt();
        // releaseDelay(-1) and cost(0) leave the 600 s cooldown as the only limit on use.
        addMove(Move.tap(RELEASE, "Release Sukuna")
                .desc("Sukuna takes your body for 15 s and kills everything with cursed energy around you. You have no say in it. The more fingers you've eaten, the more of the King comes out")
                .unlock(Grade.UNGRADED).cost(0).cooldownSeconds(600).releaseDelay(-1)
                .onCast(VesselTechnique::release));
    }

    // ---- acquisition ----

    /** True unless the sorcerer already holds another technique that brings RCT. */
    public static boolean needsRct(SorcererData data) {
        // RCT_TECHNIQUES is not declared in this class; the vessel's own ID is skipped so that
        // holding the vessel technique alone still counts as needing RCT.
        for (String id : data.techniqueIds())
            if (RCT_TECHNIQUES.contains(id) && !id.equals(ID)) return false;
        return true;
    }

    /** The hidden vessel technique for a non-mob with the trait, otherwise null. */
    @Nullable
    public static CursedTechnique of(SorcererData data) {
        // Mobs never get the vessel technique, even with the trait.
        if (data.mob() || !data.has(Trait.SUKUNAS_VESSEL)) return null;
        // Picks ID when no other held technique gives RCT, ID_PLAIN otherwise, so RCT is never
        // granted twice.
        return TechniqueRegistry.hidden(needsRct(data) ? ID : ID_PLAIN);
    }

    static void release(MoveContext ctx) {
        // Only players can be taken over; any other caster makes the move do nothing.
        if (ctx.caster() instanceof ServerPlayer player)
            SukunaFingers.release(player);
    }
}
