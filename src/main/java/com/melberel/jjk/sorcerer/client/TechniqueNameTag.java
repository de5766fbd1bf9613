package com.melberel.jjk.sorcerer.client;

import com.melberel.jjk.Config;
import com.melberel.jjk.armor.MaskedIdentity;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.Disclosure;
import com.melberel.jjk.technique.CursedTechnique;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;

/**
 * Nametag technique suffix: " · <technique name>" in the technique's colour,
 * appended to another player's nametag. Shown to everyone when
 * {@link Config#SHOW_TECHNIQUES} is on; otherwise only to viewers who know that
 * player's technique ({@link Disclosure#knows}). Masked players and players
 * without a technique get no suffix.
 */
@EventBusSubscriber(modid = "jjk", value = Dist.CLIENT)
public final class TechniqueNameTag {
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void canRender(RenderNameTagEvent.CanRender e) {
        // Only players get a suffix; other entities with nametags pass through unchanged.
        if (!(e.getEntity() instanceof Player p)) return;
        // A masked player is anonymous.
        if (MaskedIdentity.masked(p)) return;
        // Checking hasData first avoids reading an attachment the player does not carry.
        if (!p.hasData(ModAttachments.SORCERER)) return;
        var me = Minecraft.getInstance().player;
        // No suffix is added while the client has no local player.
        if (me == null || me == p) return; // no suffix on your own tag
        CursedTechnique t = p.getData(ModAttachments.SORCERER).technique();
        if (t == null) return;
        if (!shown()) {
            // With the toggle off, only a viewer who knows the technique sees it.
            if (!Disclosure.knows(me.getData(ModAttachments.SORCERER), p.getUUID())) return;
        }
        // The content is immutable — derive a copy.
        e.setContent(e.getContent().copy()
                .append(Component.literal(" \u00b7 ").withColor(0xA0A0A0))
                .append(t.nameComponent().withColor(t.color())));
    }

    static boolean shown() {
        // If the config is not yet loaded, reading it throws IllegalStateException; treat that as
        // off, so only disclosed techniques show.
        try { return Config.SHOW_TECHNIQUES.get(); } catch (IllegalStateException e) { return false; }
    }

    private TechniqueNameTag() {}
}
