package com.melberel.jjk.compat;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.AnimHandler;
import com.melberel.jjk.compat.bc.BcClient;
import com.melberel.jjk.util.Guard;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Better Combat integration on the client: reports which of Better Combat's animation layers
 * are active on a player ({@link #POSE} for the held-weapon pose layers, {@link #SWING} for the
 * attack layer) and keeps its swings from playing while a technique animation is running.
 * Any failure disables the integration for the session.
 */
@EventBusSubscriber(modid = "jjk", value = Dist.CLIENT)
public final class BetterCombat {
    /**
     * Mod id checked against the mod list; also names the namespace of every Better Combat layer
     * id below, and the server half reuses it.
     */
    public static final String MODID = "bettercombat";

    static final Identifier ATTACK =
            Identifier.fromNamespaceAndPath(MODID, "attack");
    /**
     * Checked in this order, but any one active layer is enough to set POSE, so the order only
     * decides how soon the loop stops.
     */
    private static final Identifier[] POSES = {
            Identifier.fromNamespaceAndPath(MODID, "pose_main_hand_body"),
            Identifier.fromNamespaceAndPath(MODID, "pose_main_hand_item"),
            Identifier.fromNamespaceAndPath(MODID, "pose_off_hand_body"),
            Identifier.fromNamespaceAndPath(MODID, "pose_off_hand_item"),
    };

    /**
     * Bit flags, so a caller can test both layers from one int: 0 = neither, 1 = pose only, 2 =
     * swing only, 3 = both.
     */
    public static final int POSE = 0b01;
    public static final int SWING = 0b10;
    /**
     * Boxed so null means "not asked yet"; the mod list is read once and the answer cached for the
     * session.
     */
    private static Boolean loaded;
    private static boolean broken;

    /**
     * False when Better Combat is absent or after any failure has set broken; broken is never
     * cleared, so one failure lasts until restart.
     */
    public static boolean loaded() {
        if (loaded == null) {
            // The mod list can be null early in loading; that case caches false and is never
            // re-checked.
            loaded = ModList.get() != null && ModList.get().isLoaded(MODID);
        }
        return loaded && !broken;
    }

    /** Which of its layers Better Combat currently has active on this player, as a mask of {@link #POSE} and {@link #SWING}. */
    public static int armsOwned(Entity entity) {
        if (!loaded() || !(entity instanceof Avatar player)) {
            return 0;
        }
        try {
            int mask = 0;
            IAnimation attack = PlayerAnimationAccess.getPlayerAnimationLayer(player, ATTACK);
            if (attack != null && attack.isActive()) {
                // A swing under a technique is stopped here and left out of the mask, so callers
                // never see SWING while a technique plays.
                if (techniqueActive(player)) {
                    // A technique is playing: stop the swing instead of reporting it
                    BcClient.stopSwing(player);
                } else {
                    mask |= SWING;
                }
            }
            // any held-weapon pose layer running
            for (Identifier id : POSES) {
                IAnimation layer = PlayerAnimationAccess.getPlayerAnimationLayer(player, id);
                // One active pose layer is enough, so the loop stops at the first.
                if (layer != null && layer.isActive()) {
                    mask |= POSE;
                    break;
                }
            }
            return mask;
        } catch (Throwable t) {
            broken = true;
            JJK.LOGGER.warn("Better Combat compatibility disabled", t);
            return 0;
        }
    }

    /** Whether the technique animation layer is playing on this avatar. */
    public static boolean techniqueActive(Avatar player) {
        IAnimation tech = PlayerAnimationAccess.getPlayerAnimationLayer(player, AnimHandler.TECHNIQUE_LAYER);
        return tech != null && tech.isActive();
    }

    /** While a technique is playing, the local player's Better Combat swing is cancelled every client tick. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // The event is passed through Guard under this name instead of calling the body directly.
        Guard.accept("BetterCombat.onClientTick", event, BetterCombat::onClientTickBody);
    }

    private static void onClientTickBody(ClientTickEvent.Post event) {
        if (!loaded()) {
            return;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        try {
            // Runs every tick while the technique plays, so a swing started mid-technique is
            // cancelled within one tick.
            if (techniqueActive(player)) {
                BcClient.cancelLocalSwing(player);
            }
        } catch (Throwable t) {
            broken = true;
            JJK.LOGGER.warn("Better Combat compatibility disabled", t);
        }
    }

    private BetterCombat() {
    }
}
