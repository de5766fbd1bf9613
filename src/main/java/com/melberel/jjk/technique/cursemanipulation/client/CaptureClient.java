/*
 * Reads the local player's capture book and sends summon, dismiss or release requests to the
 * server as a payload of action code and entry id; changes happen on the server.
 */
package com.melberel.jjk.technique.cursemanipulation.client;

import com.melberel.jjk.technique.cursemanipulation.CaptureBook;
import com.melberel.jjk.technique.cursemanipulation.CapturePayload;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/** Client helpers for the Capture book. */
public final class CaptureClient {
    private CaptureClient() {}

    /** The player's currently caught curses (synced from the server). */
    public static List<CaptureBook.Entry> entries() {
        LocalPlayer p = Minecraft.getInstance().player;
        // With no local player this returns an empty list rather than null, so callers can iterate
        // without checking.
        return p == null ? List.of() : CaptureBook.list(p);
    }

    /** Actions: 0 summon, 1 dismiss, 2 release. */
    public static void send(int action, String id) {
        ClientPacketDistributor.sendToServer(new CapturePayload(action, id));
    }

    /**
     * These wrappers fix the action codes 0, 1 and 2, so callers never pass raw numbers.
     */
    public static void summon(String id) {
        send(0, id);
    }

    public static void dismiss(String id) {
        send(1, id);
    }

    public static void release(String id) {
        send(2, id);
    }
}
