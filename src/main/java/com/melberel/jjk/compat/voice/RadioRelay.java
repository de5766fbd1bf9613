package com.melberel.jjk.compat.voice;

import com.melberel.jjk.Config;
import com.melberel.jjk.item.RadioItem;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Server-side core of the radio, shared by both voice-chat runtimes (Simple Voice Chat via
 * {@link SvcRadioPlugin}, PlasmoVoice via {@link PlasmoRadioAddon}); only the audio sink differs.
 *
 * <p>Each voice packet records its talker. The first packet of a talkspurt keys the talker on the
 * main thread if they have an active radio frequency and the radio is enabled in the config; the
 * listeners are then resolved from {@link RadioItem#listeners}. A talker counts as talking until
 * {@link #RELEASE_MS} pass without voice; the release plays the end beep.
 */
public final class RadioRelay {

    /** Time without voice packets after which a talker counts as released (ms). */
    static final long RELEASE_MS = 300L;

    /** Time of the talker's last packet and the proximity distance it reported. */
    private record Talk(long at, double proximity) {}

    /** sender uuid → talkspurt state (absent = silent). */
    private static final Map<UUID, Talk> TALKING = new ConcurrentHashMap<>();
    /** sender uuid → resolved relay targets. */
    private static final Map<UUID, List<UUID>> TARGETS = new ConcurrentHashMap<>();
    /** senders currently on air. */
    private static final Set<UUID> KEYED = ConcurrentHashMap.newKeySet();
    /** Latest server seen by the tick listener. */
    private static volatile MinecraftServer server;

    private RadioRelay() {}

    /**
     * Per-packet entry (both runtimes call this on their voice thread): record the talker and
     * hand back the current targets. Keying and beeps run on the main thread (see {@link #start}
     * and the release in {@link #onServerTick}).
     */
    public static java.util.List<UUID> onVoice(UUID sender, double proximity) {
        // put returns null only for the first packet after silence, so start is queued once per
        // talkspurt.
        if (TALKING.put(sender, new Talk(System.currentTimeMillis(), proximity)) == null) {
            // Key-down: start on the main thread.
            MinecraftServer s = server;
            // No server until the first tick; packets before then record the talker but never key
            // them.
            if (s != null) {
                s.execute(() -> start(s, sender));
            }
        }
        // On the first packet this is usually empty, because targets are resolved later on the
        // main thread.
        return TARGETS.getOrDefault(sender, java.util.List.of());
    }

    /** Talkspurt start (main thread): if the talker has an active frequency and the radio is
        enabled, key them, play the key-down beep and resolve the targets. Otherwise the talker
        stays unkeyed and gets no targets. */
    private static void start(net.minecraft.server.MinecraftServer s, UUID id) {
        net.minecraft.server.level.ServerPlayer p = s.getPlayerList().getPlayer(id);
        // Any failed check leaves the talker out of KEYED, so onServerTick releases them silently
        // with no end beep.
        if (p == null || RadioItem.activeFrequency(p) < 0 || !Config.RADIO_ENABLED.get()) {
            return;
        }
        KEYED.add(id);
        RadioItem.beep(p, true);
        refresh(p);
    }

    /** Main thread: (re-)resolve the talker's relay targets. */
    private static void refresh(net.minecraft.server.level.ServerPlayer sender) {
        Talk talk = TALKING.get(sender.getUUID());
        // Listeners within the talker's proximity range in the same dimension already hear them
        // directly; only those farther away or elsewhere get the relay.
        double near = talk == null ? 0.0 : talk.proximity() * talk.proximity();
        java.util.List<UUID> out = new java.util.ArrayList<>();
        for (net.minecraft.server.level.ServerPlayer listener : RadioItem.listeners(sender)) {
            if (near <= 0.0 || listener.level() != sender.level()
                    || listener.distanceToSqr(sender) > near) {
                out.add(listener.getUUID());
            }
        }
        TARGETS.put(sender.getUUID(), java.util.List.copyOf(out));
    }

    /** Release watchdog: re-resolves the targets of keyed talkers and ends talkspurts that went
        silent, playing the end beep for keyed ones. */
    public static void onServerTick(ServerTickEvent.Post e) {
        server = e.getServer();
        if (TALKING.isEmpty()) return;
        long now = System.currentTimeMillis();
        for (var entry : TALKING.entrySet()) {
            UUID id = entry.getKey();
            net.minecraft.server.level.ServerPlayer p = e.getServer().getPlayerList().getPlayer(id);
            // Still talking: a packet seen within 300 ms and the player still online. Only keyed
            // talkers have their targets refreshed.
            if (p != null && now - entry.getValue().at() <= RELEASE_MS) {
                if (KEYED.contains(id)) refresh(p);
                continue;
            }
            // The two-argument remove fails if a newer packet replaced the entry during this pass,
            // so a new talkspurt is not ended by mistake.
            TALKING.remove(id, entry.getValue());
            TARGETS.remove(id);
            // The end beep plays only for keyed talkers who are still online.
            if (KEYED.remove(id) && p != null) {
                RadioItem.beep(p, false); // end beep
            }
        }
    }

    /** Whether this sender is currently on air. */
    public static boolean keyed(UUID id) {
        return KEYED.contains(id);
    }
}
