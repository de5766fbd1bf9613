package com.melberel.jjk.client.fx;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Client sound filter. Lets {@link DomainHush} silence sounds, and caps how
 *  many positional world sounds may start per ten game ticks, both per sound
 *  id and in total, so repeated effects don't pile up. */
public final class SoundGuard {
    private static final int PER_SOUND = 6;
    private static final int TOTAL = 50;
    private static final Map<Identifier, Integer> COUNTS = new HashMap<>();
    private static long tick = Long.MIN_VALUE;
    private static int total;

    public static void init() {
        NeoForge.EVENT_BUS.addListener(SoundGuard::onPlay);
        DomainHush.init();
    }

    private static void onPlay(PlaySoundEvent e) {
        SoundInstance s = e.getSound();
        if (s == null) return;
        // Sounds started by DomainHush itself pass unfiltered, so they are neither silenced nor
        // counted.
        if (DomainHush.own()) return;
        if (DomainHush.silence(s)) {
            e.setSound(null);
            return;
        }
        // Sounds relative to the listener, such as UI sounds, are never counted against the
        // budget.
        if (s.isRelative()) return;
        SoundSource src = s.getSource();
        // music, records, master and ambient sounds pass untouched
        if (src == SoundSource.MUSIC || src == SoundSource.RECORDS
                || src == SoundSource.MASTER || src == SoundSource.AMBIENT) return;

        // budgets reset every ten game ticks
        ClientLevel level = Minecraft.getInstance().level;
        // Game time divided by ten gives a window id; ticks 0..9 share window 0. With no level
        // every sound falls in window 0.
        long now = level == null ? 0 : level.getGameTime() / 10;
        if (now != tick) {
            tick = now;
            total = 0;
            COUNTS.clear();
        }
        int n = COUNTS.merge(s.getIdentifier(), 1, Integer::sum);
        // The total is only raised when the per-sound cap is not already hit, so a blocked repeat
        // costs no share of the total.
        if (n > PER_SOUND || ++total > TOTAL) e.setSound(null);
    }

    private SoundGuard() {
    }
}
