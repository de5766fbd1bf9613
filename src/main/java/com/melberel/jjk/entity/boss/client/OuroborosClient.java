/*
 * Registers the renderers for the Ouroboros head and body-segment entity types when NeoForge fires
 * the renderer-registration event, on the client side only; the class holds no state.
 */
package com.melberel.jjk.entity.boss.client;

import com.melberel.jjk.registry.ModEntities;

import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

// Client-only renderer registration.
@EventBusSubscriber(modid = "jjk", value = Dist.CLIENT)
public final class OuroborosClient {
    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.OUROBOROS.get(), OuroborosRenderer::new);
        event.registerEntityRenderer(ModEntities.OUROBOROS_SEGMENT.get(), SegmentRenderer::new);
    }

    /**
     * The private constructor blocks instantiation, since only the static event handler is used.
     */
    private OuroborosClient() {}
}
