/*
 * Registers the client renderers for the technique prop entities and the inventory curse pet when
 * given a NeoForge renderer registration event. register builds a GeckoLib renderer for each prop
 * type, resolving its model from the entity's registry path and adding an auto-glowing layer.
 * registerPets installs a renderer subclass that copies the pet's dye string into the render state
 * while render data is gathered, then reads it back when the texture is chosen. That second step
 * sees only the state, so the dye has to travel through the PET_DYE ticket.
 */
package com.melberel.jjk.technique.prop.client;

import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;
import com.melberel.jjk.JJK;
import com.melberel.jjk.gear.InventoryCursePet;
import com.melberel.jjk.gear.TechniquePets;
import com.melberel.jjk.technique.prop.TechniqueProp;
import com.melberel.jjk.technique.prop.TechniqueProps;

import java.util.List;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Registers GeckoLib renderers for technique prop/pet entities. Single-model props use a model named after
 * their entity id.
 */
public final class TechniquePropRenderer {

    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        for (DeferredHolder<EntityType<?>, EntityType<TechniqueProp>> type :
                List.of(TechniqueProps.SHUTTER_DOOR, TechniqueProps.WICKER_BASKET)) {
            // Only the path part of the registry id is kept and passed to JJK.id when building the
            // model, so the model is looked up by the entity's path.
            String id = type.getId().getPath();
            // The factory lambda builds a new renderer from each context it is handed, and each
            // loop pass captures its own id.
            event.registerEntityRenderer(type.get(), ctx -> {
                GeoEntityRenderer<TechniqueProp, EntityRenderState> r =
                        new GeoEntityRenderer<>(ctx, new DefaultedEntityGeoModel<>(JJK.id(id)));
                // Each prop renderer also gets an AutoGlowingGeoLayer, built from the layer
                // argument the factory receives.
                r.withRenderLayer(layer -> new AutoGlowingGeoLayer<>(layer));
                return r;
            });
        }
    }

    /** Data ticket carrying the pet's dye name (e.g. "red") during rendering. */
    private static final com.geckolib.constant.dataticket.DataTicket<String> PET_DYE =
            com.geckolib.constant.dataticket.DataTicket.create("jjk_pet_dye", String.class);

    /** Registers the inventory curse pet renderer with its dye-tinted textures. */
    public static void registerPets(EntityRenderersEvent.RegisterRenderers event) {
        // An anonymous subclass is needed so that render-data gathering and texture lookup can
        // both be overridden for this one entity type.
        event.registerEntityRenderer(TechniquePets.INVENTORY_CURSE.get(),
                ctx -> new GeoEntityRenderer<InventoryCursePet, net.minecraft.client.renderer.entity.state.LivingEntityRenderState>(
                        ctx, new DefaultedEntityGeoModel<>(JJK.id("inventory_curse"))) {
                    @Override
                    public void addRenderData(InventoryCursePet pet, @org.jspecify.annotations.Nullable Void related,
                            net.minecraft.client.renderer.entity.state.LivingEntityRenderState state, float partialTick) {
                        // The superclass runs first so the default GeckoLib data is already in the
                        // state before the dye is added.
                        super.addRenderData(pet, related, state, partialTick);
                        // The dye is stored per render state, so each pet rendered in a frame
                        // carries its own value.
                        state.addGeckolibData(PET_DYE, pet.dye());
                    }

                    @Override
                    public net.minecraft.resources.Identifier getTextureLocation(
                            net.minecraft.client.renderer.entity.state.LivingEntityRenderState state) {
                        // When the ticket is absent, the empty default sends the lookup to the
                        // fallback branch below.
                        String dye = state.getOrDefaultGeckolibData(PET_DYE, "");
                        // An empty dye keeps the model's default texture; a dye of "red" resolves
                        // to JJK.id("textures/entity/inventory_curse_red.png").
                        return dye.isEmpty() ? super.getTextureLocation(state)
                                : JJK.id("textures/entity/inventory_curse_" + dye + ".png");
                    }
                });
    }

    /**
     * Only static methods are used, so no instance is ever created.
     */
    private TechniquePropRenderer() {}
}
