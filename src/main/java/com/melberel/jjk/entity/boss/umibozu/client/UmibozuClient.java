/*
 * Client-only event subscriber that, during renderer registration, binds the Umibozu entity type
 * to UmibozuRenderer so the boss can be drawn.
 */
package com.melberel.jjk.entity.boss.umibozu.client;

import com.melberel.jjk.registry.ModEntities;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "jjk", value = Dist.CLIENT)
public final class UmibozuClient {

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.UMIBOZU.get(), UmibozuRenderer::new);
    }

    /**
     * Static holder with no instances.
     */
    private UmibozuClient() {}
}
