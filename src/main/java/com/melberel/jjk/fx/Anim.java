package com.melberel.jjk.fx;

import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.network.AnimPayload;
import com.melberel.jjk.util.Scheduler;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side animation broadcast to the player and everyone tracking them.
 * {@link #playFor} stops the animation after its length; a later animation of the same
 * player overrides it.
 */
public final class Anim {

    private static final Map<UUID, Integer> SEQ = new ConcurrentHashMap<>();

    /** Spielt {@code animation} und stoppt sie nach {@code lengthTicks} automatisch. */
    public static void playFor(ServerPlayer caster, String animation, int lengthTicks) {
        // play bumps the sequence before it is read below, so seq is this play's own number.
        play(caster, animation);
        // Every play bumps the per-player sequence, so only the newest play owns the stop.
        int seq = SEQ.getOrDefault(caster.getUUID(), 0);
        // If another animation bumps the sequence before the delay ends, this stop is skipped and
        // the newer animation keeps running.
        Scheduler.later(lengthTicks, () -> {
            // A removed player gets no stop packet.
            if (!caster.isRemoved() && SEQ.getOrDefault(caster.getUUID(), 0) == seq) stop(caster);
        });
    }

    /** Plays {@code animation} unless the player's hand-sign lock holds it. */
    public static void play(ServerPlayer caster, String animation) {
        if (DomainManager.holdsSign(caster, animation)) return;
        force(caster, animation);
    }

    /** Stops the running animation (sent as an empty animation name). */
    public static void stop(ServerPlayer caster) {
        // This goes through play, so a held hand sign also blocks the stop.
        play(caster, "");
    }

    /** Plays regardless of the hand-sign lock. */
    public static void force(ServerPlayer caster, String animation) {
        // Bumps even on stop, so a stop also cancels any pending automatic stop.
        SEQ.merge(caster.getUUID(), 1, Integer::sum);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
                new AnimPayload(caster.getId(), animation));
    }

    private Anim() {}
}
