/*
 * Decides each frame whether the local player is inside another player's open Unlimited Void, and
 * if so flips their controls. The movement-input handler swaps the key flags and negates the
 * private move vector through a reflected field that is looked up once. The turn handler rewrites
 * mouse sensitivity so the turn is reversed.
 */
package com.melberel.jjk.technique.limitless.client;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.ClientFx;
import com.melberel.jjk.domain.client.DomainClient;
import com.melberel.jjk.registry.ModAttachments;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;
import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Inverts the local player's movement keys, movement vector and mouse turn
 * while they stand inside another player's Unlimited Void.
 */
public final class VoidControls {

    /**
     * Cached on first use. It stays null until onInput first inverts input.
     */
    private static @Nullable Field moveField;
    /**
     * Limits the reflection warning to a single log line.
     */
    private static boolean warned;

    /** True while the local player, not stunned or spectating, is inside someone else's open Unlimited Void. */
    public static boolean inverted() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // Stops early when the void effect level is at or below 0.01, or the player is spectating.
        if (p == null || ClientFx.voidLevel(0f) <= 0.01f || p.isSpectator()) return false;
        if (p.hasData(ModAttachments.SORCERER) && p.getData(ModAttachments.SORCERER).stun() > 0) return false;
        for (var d : DomainClient.domains()) {
            // Counts only domains that are not closing (closing < 0), are not owned by this
            // player, and whose center lies strictly within the radius.
            if ("unlimited_void".equals(d.specId) && d.ownerId != p.getId() && d.closing < 0
                    && d.center.distanceTo(p.position()) < d.radius) return true;
        }
        return false;
    }

    static void onInput(MovementInputUpdateEvent event) {
        if (!inverted()) return;
        ClientInput mi = event.getInput();
        Input k = mi.keyPresses;
        // Forward swaps with backward and left with right, while jump, shift and sprint pass
        // through unchanged.
        mi.keyPresses = new Input(k.backward(), k.forward(), k.right(), k.left(), k.jump(), k.shift(), k.sprint());
        try {
            if (moveField == null) {
                moveField = ClientInput.class.getDeclaredField("moveVector");
                moveField.setAccessible(true);
            }
            // The key swap alone does not change the already computed move vector, so the vector
            // is negated here as well.
            Vec2 v = (Vec2) moveField.get(mi);
            moveField.set(mi, new Vec2(-v.x, -v.y));
        } catch (ReflectiveOperationException | RuntimeException e) {
            if (!warned) JJK.LOGGER.warn("Unlimited Void: can't invert the movement input ({})", e.toString());
            warned = true;
        }
    }

    // s' = -s - 2/3 makes the derived turn factor (0.6 * s + 0.2) exactly negated
    static void onTurn(CalculatePlayerTurnEvent event) {
        // For example, sensitivity 0.5 gives a factor of 0.5. It becomes −1.1667, which gives
        // 0.6·(−1.1667) + 0.2 = −0.5.
        if (inverted()) event.setMouseSensitivity(-event.getMouseSensitivity() - 2.0 / 3.0);
    }

    private VoidControls() {
    }
}
