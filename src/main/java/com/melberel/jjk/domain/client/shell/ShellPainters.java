package com.melberel.jjk.domain.client.shell;

import com.melberel.jjk.JJK;
import com.melberel.jjk.domain.ShellLook;
import com.melberel.jjk.domain.client.DomainClient;

import java.util.EnumMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The painter registry: maps each {@link ShellLook} to its painter.
 */
public final class ShellPainters {
    /**
     * A registered painter and whether its look uses the flat base.
     */
    public record Entry(ShellPainter painter, boolean flatBase) {
    }

    /**
     * EnumMap holds at most one entry per look, and its iteration order follows the enum's
     * declaration order.
     */
    private static final Map<ShellLook, Entry> PAINTERS = new EnumMap<>(ShellLook.class);

    /**
     * Re-registering a look replaces its entry.
     */
    public static void register(ShellLook look, ShellPainter painter, boolean flatBase) {
        PAINTERS.put(look, new Entry(painter, flatBase));
    }

    /** The entry for a look, or null when none is registered. */
    @Nullable
    public static Entry get(ShellLook look) {
        return PAINTERS.get(look);
    }

    /**
     * Ticks the painters of the domain's inside and outside looks (once when both are the
     * same). Unregistered looks are skipped; a runtime failure is logged.
     */
    public static void tick(DomainClient.ClientDomain d, boolean cameraInside) {
        Entry inside = PAINTERS.get(d.insideLook);
        // Ticking the same look twice would advance its state twice in one tick, so a shared look
        // is ticked once.
        Entry outside = d.outsideLook == d.insideLook ? null : PAINTERS.get(d.outsideLook);
        // Both ticks are in one try block, so a failure in the inside painter also skips the
        // outside one for this tick.
        try {
            if (inside != null) {
                inside.painter().tick(d, cameraInside);
            }
            if (outside != null) {
                outside.painter().tick(d, cameraInside);
            }
        } catch (RuntimeException e) {
            // Catching the failure keeps one broken painter from taking down the client tick; the
            // domain's specId identifies it in the log.
            JJK.LOGGER.error("Domain look tick failed ({})", d.specId, e);
        }
    }

    private ShellPainters() {
    }
}
