package com.melberel.jjk.domain.client.shell;

import com.melberel.jjk.domain.client.DomainClient;

/**
 * Paints what a domain shell shows. Geometry is appended to the {@link ShellCtx}
 * passed to {@link #paint}.
 */
@FunctionalInterface
public interface ShellPainter {
    /** Append this frame's geometry to {@code ctx}. */
    void paint(ShellCtx ctx);

    /**
     * Advances the painter's per-domain state; called from
     * {@link ShellPainters#tick}. Default no-op.
     */
    default void tick(DomainClient.ClientDomain d, boolean cameraInside) {
    }
}
