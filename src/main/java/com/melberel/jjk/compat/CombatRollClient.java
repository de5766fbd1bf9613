package com.melberel.jjk.compat;

import com.melberel.jjk.JJK;
import com.melberel.jjk.compat.cr.CrClient;
import com.melberel.jjk.util.Guard;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client half of the Combat Roll (dodge-roll mod) integration: tells whether a technique
 * animation is yielding to Combat Roll ({@link AnimYield}) and resolves a clash between the
 * roll key and the move keys once.
 */
@EventBusSubscriber(modid = "jjk", value = Dist.CLIENT)
public final class CombatRollClient {
    /**
     * Per-session flag: set before the check runs, so a failing or returning check is not retried
     * until restart.
     */
    private static boolean keyChecked;

    /** 1 when a technique animation on this avatar is yielding to Combat Roll, otherwise 0. */
    public static int owned(Entity entity) {
        // Unlike the other integrations, a failure here is only logged and does not disable Combat
        // Roll.
        if (!CombatRollCompat.loaded() || !(entity instanceof Avatar player)) {
            return 0;
        }
        try {
            // The yield state is set up first, since yielding is asked right after.
            AnimYield.ensure(player);
            return AnimYield.yielding(player) ? 1 : 0;
        } catch (Throwable t) {
            JJK.LOGGER.warn("Combat Roll animation compatibility failed", t);
            return 0;
        }
    }

    /** Updates the local player's yield state and checks the roll key against the move keys once. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Guard.accept("CombatRollClient.onClientTick", event, CombatRollClient::onClientTickBody);
    }

    private static void onClientTickBody(ClientTickEvent.Post event) {
        if (!CombatRollCompat.loaded()) {
            return;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        // Called for its side effect of updating the local player's yield state; the result is not
        // used.
        owned(player);
        if (!keyChecked) {
            keyChecked = true;
            try {
                // marker file: the key check runs only once, until the file is deleted
                Path marker = FMLPaths.CONFIGDIR.get().resolve("jjk-combat-roll-key.done");
                // Once the marker exists the check is skipped for good, even across restarts.
                if (Files.exists(marker)) {
                    return;
                }
                // The info line is logged only when a clash was actually moved.
                if (CrClient.fixKeyClash()) {
                    JJK.LOGGER.info(
                            "Combat Roll: roll key moved from R (Jujutsu Kaisen move 1) to K - rebind it in Controls");
                }
                // The marker is written whether or not a clash was found; a failure to write it
                // only logs, so the check runs again next session.
                Files.writeString(marker,
                        "Combat Roll's roll key was checked against the JJK move keys once. Delete to re-check.\n");
            } catch (Throwable t) {
                JJK.LOGGER.warn("Combat Roll key check failed", t);
            }
        }
    }

    private CombatRollClient() {
    }
}
