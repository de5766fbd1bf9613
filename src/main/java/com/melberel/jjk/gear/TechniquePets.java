/*
 * Registers one entity type, the inventory curse pet, in the "jjk" namespace. init must receive
 * the mod event bus. It attaches the deferred register, supplies the pet's attribute set when
 * attributes are created, and hooks the pet's toss handler onto the game-wide NeoForge bus.
 */
package com.melberel.jjk.gear;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class TechniquePets {
    public static final DeferredRegister.Entities ENTITIES = DeferredRegister.createEntities("jjk");

    /**
     * A 0.9-wide, 0.7-tall hitbox, tracked by clients within 10 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<InventoryCursePet>> INVENTORY_CURSE =
            ENTITIES.registerEntityType("inventory_curse_pet", InventoryCursePet::new, MobCategory.MISC,
                    b -> b.sized(0.9f, 0.7f).clientTrackingRange(10));

    public static void init(IEventBus modBus) {
        ENTITIES.register(modBus);
        // Attributes come from InventoryCursePet.attributes() through this mod-bus event.
        modBus.addListener((EntityAttributeCreationEvent e) ->
                e.put(INVENTORY_CURSE.get(), InventoryCursePet.attributes().build()));
        // This listener goes on NeoForge.EVENT_BUS, not on modBus.
        NeoForge.EVENT_BUS.addListener(InventoryCursePet::onToss);
    }

    private TechniquePets() {
    }
}
