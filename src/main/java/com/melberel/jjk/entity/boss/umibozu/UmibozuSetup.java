/*
 * Hands the Umibozu entity type the attribute set built by Umibozu.createAttributes when the
 * attribute creation event fires; the private constructor keeps the class from being instantiated.
 */
package com.melberel.jjk.entity.boss.umibozu;

import com.melberel.jjk.registry.ModEntities;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;

/**
 * Registers the Umibozu's attributes.
 */
@EventBusSubscriber(modid = "jjk")
public final class UmibozuSetup {
    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent event) {
        event.put(ModEntities.UMIBOZU.get(), Umibozu.createAttributes().build());
    }

    private UmibozuSetup() {
    }
}
