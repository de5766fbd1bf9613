/*
 * Every method body here is empty, so each call returns at once without sending text, subtitle,
 * icon or move data to the player.
 */
package com.melberel.jjk.fx;

import com.melberel.jjk.technique.MoveRef;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/** Deprecated no-op notices. */
@Deprecated
public final class Notice {
    /**
     * Private, so the class is only used through its static methods.
     */
    private Notice() {
    }

    public static void show(ServerPlayer player, String text, int color) {
    }

    public static void show(ServerPlayer player, String text, int color, String subtitle) {
    }

    /**
     * The move may be null.
     */
    public static void show(ServerPlayer player, String text, int color, String subtitle,
                            @Nullable MoveRef move) {
    }

    public static void icon(ServerPlayer player, String text, int color, String subtitle, String glyph) {
    }
}
