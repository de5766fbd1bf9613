package com.melberel.jjk.client.gui;

import com.melberel.jjk.network.ToastPayload;

/**
 * Receiver for toast payloads; currently draws nothing.
 */
public final class IconToast {

    /**
     * The payload is accepted and ignored.
     */
    public static void show(ToastPayload p) {
        // Intentionally empty.
    }

    private IconToast() {
    }
}
