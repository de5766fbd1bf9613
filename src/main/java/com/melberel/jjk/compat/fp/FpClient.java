package com.melberel.jjk.compat.fp;

import com.melberel.jjk.client.AnimHandler;

import dev.tr7zw.firstperson.api.ActivationHandler;
import dev.tr7zw.firstperson.api.FirstPersonAPI;

/** First Person Model client integration: registers a player handler through
 *  FirstPersonAPI.registerPlayerHandler, backed by AnimHandler.fpArmsShowing. */
public final class FpClient {

    public static boolean enabled() {
        return FirstPersonAPI.isEnabled();
    }

    public static void register() {
        // The cast picks the ActivationHandler overload for the method reference.
        FirstPersonAPI.registerPlayerHandler((ActivationHandler) AnimHandler::fpArmsShowing);
    }

    private FpClient() {
    }
}
