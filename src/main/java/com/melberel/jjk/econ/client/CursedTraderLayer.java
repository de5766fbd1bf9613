package com.melberel.jjk.econ.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.melberel.jjk.econ.EconRegistry;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.model.monster.zombie.ZombieVillagerModel;
import net.minecraft.client.model.npc.VillagerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.entity.state.VillagerDataHolderRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.npc.villager.VillagerData;

/**
 * The cursed trader's growths: a second villager (or zombie villager) model drawn over the
 * first and posed from the same render state, showing only the {@link CursedTraderMesh} cubes
 * on its head, body, arms and right leg. Drawn only for the {@code jjk:cursed_trader}
 * profession.
 */
public class CursedTraderLayer<S extends LivingEntityRenderState & VillagerDataHolderRenderState,
    M extends EntityModel<? super S>> extends RenderLayer<S, M> {

  /** The part CursedTraderMesh adds under each model part it grows on. */
  private static final String GROWTHS = "jjk_growths";

  /**
   * This model's skipDraw flags are changed below, so it must be its own instance, not the
   * parent's model.
   */
  private final EntityModel<? super S> model;
  private final Identifier texture;

  public CursedTraderLayer(final RenderLayerParent<S, M> parent, final EntityModel<? super S> model,
      final Identifier texture) {
    super(parent);
    this.model = model;
    this.texture = texture;
    // The texture is laid out for the growths alone, so every other part keeps its pose (which
    // the growths hang from) but skips its own cubes.
    final Set<ModelPart> growths = new HashSet<>();
    for (final ModelPart part : model.allParts()) {
      if (part.hasChild(GROWTHS)) {
        growths.add(part.getChild(GROWTHS));
      }
    }
    for (final ModelPart part : model.allParts()) {
      // Only the jjk_growths parts themselves keep their cubes; any children under them are hidden
      // too.
      part.skipDraw = !growths.contains(part);
    }
  }

  /** The villager model with growths on its head, body, crossed arms and right leg. */
  public static LayerDefinition villagerLayer() {
    final MeshDefinition mesh = VillagerModel.createBodyModel();
    final PartDefinition root = mesh.getRoot();
    CursedTraderMesh.head(root.getChild("head"));
    CursedTraderMesh.body(root.getChild("body"));
    // The villager model has one crossed "arms" part, while the zombie villager has a separate
    // "right_arm".
    CursedTraderMesh.crossedArms(root.getChild("arms"));
    CursedTraderMesh.rightLeg(root.getChild("right_leg"));
    return LayerDefinition.create(mesh, CursedTraderMesh.TEX_W, CursedTraderMesh.TEX_H);
  }

  /** The zombie villager model with growths on its head, body, right arm and right leg. */
  public static LayerDefinition zombieLayer() {
    return ZombieVillagerModel.createBodyLayer().apply(mesh -> {
      final PartDefinition root = mesh.getRoot();
      CursedTraderMesh.head(root.getChild("head"));
      CursedTraderMesh.body(root.getChild("body"));
      CursedTraderMesh.zombieRightArm(root.getChild("right_arm"));
      CursedTraderMesh.rightLeg(root.getChild("right_leg"));
      return mesh;
    });
  }

  @Override
  public void submit(final PoseStack poseStack, final SubmitNodeCollector collector, final int lightCoords,
      final S state, final float yRot, final float xRot) {
    // Invisible traders and villagers of any other profession show no growths.
    if (state.isInvisible || !trader(state.getVillagerData())) {
      return;
    }
    // Order 1 lands the growths over the base model.
    collector.order(1).submitModel(model, state, poseStack, RenderTypes.entityCutoutNoCull(texture),
        lightCoords, OverlayTexture.NO_OVERLAY, -1, null, state.outlineColor);
  }

  /** Whether the villager data (null for none) names the cursed trader profession. */
  static boolean trader(final VillagerData data) {
    // A null VillagerData counts as not a trader.
    return data != null && data.profession().is(EconRegistry.CURSED_TRADER.getKey());
  }
}
