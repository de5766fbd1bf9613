/*
 * Client setup for the cursed trader overlay. One handler registers two model layer definitions
 * built by CursedTraderLayer. A second handler bakes those same locations into a villager and a
 * zombie villager model and attaches a CursedTraderLayer, with its matching texture, to each
 * renderer. bakeLayer in addLayers depends on the definitions that layerDefinitions registered
 * under VILLAGER_LAYER and ZOMBIE_LAYER.
 */
package com.melberel.jjk.econ.client;

import com.melberel.jjk.JJK;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.monster.zombie.ZombieVillagerModel;
import net.minecraft.client.model.npc.VillagerModel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.VillagerRenderer;
import net.minecraft.client.renderer.entity.ZombieVillagerRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityTypes;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Client wiring for {@link CursedTraderLayer}: registers both layer definitions
 * and adds the layer to the villager and zombie villager renderers.
 */
@EventBusSubscriber(modid = "jjk", value = Dist.CLIENT)
public final class CursedTraderClient {

  /** Model layer for the villager form. */
  static final ModelLayerLocation VILLAGER_LAYER =
      new ModelLayerLocation(JJK.id("cursed_trader"), "villager");
  /** Model layer for the zombie villager form. */
  static final ModelLayerLocation ZOMBIE_LAYER =
      new ModelLayerLocation(JJK.id("cursed_trader"), "zombie_villager");

  /**
   * Each texture is paired with one layer location and handed to the CursedTraderLayer built for
   * the matching renderer.
   */
  static final Identifier VILLAGER_TEXTURE =
      JJK.id("textures/entity/villager/cursed_trader_3d.png");
  static final Identifier ZOMBIE_TEXTURE =
      JJK.id("textures/entity/zombie_villager/cursed_trader_3d.png");

  private CursedTraderClient() {}

  @SubscribeEvent
  public static void layerDefinitions(
      final EntityRenderersEvent.RegisterLayerDefinitions event) {
    // Each location is backed by its own CursedTraderLayer factory, so the villager and zombie
    // meshes stay separate.
    event.registerLayerDefinition(VILLAGER_LAYER, CursedTraderLayer::villagerLayer);
    event.registerLayerDefinition(ZOMBIE_LAYER, CursedTraderLayer::zombieLayer);
  }

  @SubscribeEvent
  public static void addLayers(final EntityRenderersEvent.AddLayers event) {
    final EntityRenderer<?, ?> villager = event.getRenderer(EntityTypes.VILLAGER);
    // The Object cast widens the static type for the pattern match. If the renderer found for the
    // villager type is not a VillagerRenderer, no layer is added.
    if ((Object) villager instanceof VillagerRenderer villagerRenderer) {
      // Raw casts drop the generic arguments of the renderer and the baked model so both can be
      // passed to the CursedTraderLayer constructor.
      villagerRenderer.addLayer(new CursedTraderLayer<>(
          (RenderLayerParent) villagerRenderer,
          (EntityModel) new VillagerModel(event.getEntityModels().bakeLayer(VILLAGER_LAYER)),
          VILLAGER_TEXTURE));
    }

    final EntityRenderer<?, ?> zombie = event.getRenderer(EntityTypes.ZOMBIE_VILLAGER);
    // Same steps for the zombie villager, baking ZOMBIE_LAYER into a ZombieVillagerModel with the
    // zombie texture.
    if ((Object) zombie instanceof ZombieVillagerRenderer zombieRenderer) {
      zombieRenderer.addLayer(new CursedTraderLayer<>(
          (RenderLayerParent) zombieRenderer,
          (EntityModel) new ZombieVillagerModel(event.getEntityModels().bakeLayer(ZOMBIE_LAYER)),
          ZOMBIE_TEXTURE));
    }
  }
}
