/*
 * Defines extra cubes for the cursed trader model. Each static method adds a child named
 * jjk_growths at zero pose to the part it is given, so the cubes follow that head, body, arm or
 * leg. texOffs sets each cube's top-left UV on the texture sized by TEX_W and TEX_H. addBox takes
 * the origin x, y, z and then the width, height and depth in model pixels.
 */
package com.melberel.jjk.econ.client;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Extra growth cubes added to the villager and zombie villager model parts,
 * laid out on a {@code 64×64} texture.
 */
final class CursedTraderMesh {

  private CursedTraderMesh() {}

  /**
   * The first three cubes narrow upward from y = -11 to -13 (4, 3, then 2 wide). The last three
   * are 1×1×1 cubes placed side by side at z = -4.45.
   */
  static void head(final PartDefinition head) {
    // Because the child name is fixed, calling a method twice on the same part replaces the
    // earlier growths instead of adding a second set.
    head.addOrReplaceChild("jjk_growths", CubeListBuilder.create()
        .texOffs(0, 13).addBox(-4.5f, -11f, -3f, 4f, 1f, 6f)
        .texOffs(20, 20).addBox(-4f, -12f, -2.5f, 3f, 1f, 5f)
        .texOffs(16, 33).addBox(-3.5f, -13f, -1.5f, 2f, 1f, 3f)
        .texOffs(0, 0).addBox(-5f, -9f, -3f, 1f, 7f, 6f)
        .texOffs(54, 0).addBox(-6f, -7.5f, -2f, 1f, 4f, 4f)
        .texOffs(38, 27).addBox(-3.6f, -9.6f, -5.5f, 3f, 3f, 2f)
        .texOffs(0, 38).addBox(-4.1f, -10.4f, -5.1f, 4f, 1f, 2f)
        .texOffs(24, 27).addBox(-4.2f, 0f, -4.6f, 4f, 2f, 3f)
        .texOffs(12, 38).addBox(-3.7f, 2f, -4.3f, 3f, 1f, 2f)
        .texOffs(28, 38).addBox(-3.9f, -1f, -4.45f, 1f, 1f, 1f)
        .texOffs(32, 38).addBox(-2.5f, -1f, -4.45f, 1f, 1f, 1f)
        .texOffs(36, 38).addBox(-1.1f, -1f, -4.45f, 1f, 1f, 1f),
        PartPose.ZERO);
  }

  static void body(final PartDefinition body) {
    body.addOrReplaceChild("jjk_growths", CubeListBuilder.create()
        .texOffs(42, 0).addBox(-5f, 11f, -4.5f, 4f, 6f, 2f)
        .texOffs(0, 33).addBox(-4.5f, 12f, -5.5f, 3f, 4f, 1f)
        .texOffs(38, 13).addBox(-5.5f, -1.5f, -2.5f, 3f, 2f, 5f)
        .texOffs(26, 33).addBox(-5f, -2.5f, -1.5f, 2f, 1f, 3f)
        .texOffs(0, 20).addBox(-4.5f, 1f, 3f, 4f, 5f, 2f)
        .texOffs(36, 33).addBox(-4f, 2f, 5f, 3f, 3f, 1f)
        .texOffs(36, 20).addBox(-5.2f, 9f, -2.5f, 1f, 1f, 5f)
        .texOffs(48, 20).addBox(-5.2f, 11f, -2.5f, 1f, 1f, 5f)
        .texOffs(48, 27).addBox(-5.2f, 13f, -2f, 1f, 1f, 4f),
        PartPose.ZERO);
  }

  static void crossedArms(final PartDefinition crossedArms) {
    crossedArms.addOrReplaceChild("jjk_growths", CubeListBuilder.create()
        .texOffs(14, 0).addBox(-9f, -1f, -2.5f, 2f, 6f, 5f)
        .texOffs(0, 27).addBox(-9.8f, 0.5f, -1.5f, 1f, 3f, 3f)
        .texOffs(16, 27).addBox(-3.9f, 5.5f, -1.7f, 1f, 5f, 1f)
        .texOffs(12, 20).addBox(-2.6f, 5.5f, -1.1f, 1f, 6f, 1f)
        .texOffs(8, 33).addBox(-1.3f, 5.5f, -1.7f, 1f, 4f, 1f),
        PartPose.ZERO);
  }

  /**
   * The cube sizes match crossedArms, but the offsets differ and are not one uniform shift.
   */
  static void zombieRightArm(final PartDefinition rightArm) {
    rightArm.addOrReplaceChild("jjk_growths", CubeListBuilder.create()
        .texOffs(28, 0).addBox(-4f, 0f, -2.5f, 2f, 6f, 5f)
        .texOffs(8, 27).addBox(-4.8f, 1.5f, -1.5f, 1f, 3f, 3f)
        .texOffs(20, 27).addBox(-2.6f, 9.5f, -1.7f, 1f, 5f, 1f)
        .texOffs(16, 20).addBox(-1.3f, 9.5f, -1.1f, 1f, 6f, 1f)
        .texOffs(12, 33).addBox(0f, 9.5f, -1.7f, 1f, 4f, 1f),
        PartPose.ZERO);
  }

  static void rightLeg(final PartDefinition rightLeg) {
    rightLeg.addOrReplaceChild("jjk_growths", CubeListBuilder.create()
        .texOffs(20, 13).addBox(-2.5f, 9f, -3.5f, 5f, 3f, 4f)
        .texOffs(44, 33).addBox(-2.3f, 11f, -6f, 1f, 1f, 3f)
        .texOffs(52, 33).addBox(-0.8f, 11f, -6.5f, 1f, 1f, 3f)
        .texOffs(22, 38).addBox(0.7f, 11f, -5.5f, 1f, 1f, 2f),
        PartPose.ZERO);
  }

  /**
   * Every texOffs must fit this sheet, given a UV footprint of 2×(depth+width) by depth+height.
   * Along row 0, offsets 0, 14, 28, 42 and 54 take 14, 14, 14, 12 and 10 pixels, ending exactly at
   * 64.
   */
  static final int TEX_W = 64;
  static final int TEX_H = 64;
}
