/*
 * On each client tick, decides whether the local player should carry the rage blur post effect:
 * sorcerer data present, alive, and enraged at the current game time. The active post effect list
 * is rewritten only when that wish differs from what the list holds.
 */
package com.melberel.jjk.client.fx;

import com.melberel.jjk.JJK;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.TraitEffects;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Adds the rage blur post effect to the local player while they are alive and enraged, and
 * removes it otherwise.
 */
@EventBusSubscriber(modid = "jjk", value = Dist.CLIENT)
public final class RageBlur {
    /**
     * The same key is added to, removed from and looked up in the player's post effect list by
     * both methods.
     */
    public static final Identifier ID = JJK.id("rage_blur");

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null || p.level() == null) return;
        SorcererData d = p.getExistingDataOrNull(ModAttachments.SORCERER);
        boolean want = d != null && p.isAlive() && TraitEffects.enraged(d, p.level().getGameTime());
        List<Identifier> now = p.getActivePostEffects();
        // Nothing changes when the list already matches; for example, an enraged player whose list
        // already has ID returns here.
        if (want == now.contains(ID)) return;
        // Edits go to a copy, and a new list is handed to setActivePostEffects.
        List<Identifier> next = new ArrayList<>(now);
        if (want) next.add(ID);
        else next.remove(ID);
        p.setActivePostEffects(next);
    }

    /** Whether the rage blur is currently among the local player's post effects. */
    public static boolean active() {
        LocalPlayer p = Minecraft.getInstance().player;
        return p != null && p.getActivePostEffects().contains(ID);
    }

    private RageBlur() {
    }
}
