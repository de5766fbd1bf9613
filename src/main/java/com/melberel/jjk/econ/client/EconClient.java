package com.melberel.jjk.econ.client;

import com.melberel.jjk.econ.effect.CursedEffects;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.technique.sixeyes.SixEyesTechnique;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;

/**
 * Client-side predicates for the progression layer.
 */
public final class EconClient {

  private EconClient() {}

  /**
   * Whether this entity should glow for the local player: the player needs the
   * Six Eyes clarity effect, the entity must be within 24 blocks plus 8 per
   * amplifier level and must carry cursed energy.
   */
  public static boolean shouldGlow(final Entity entity) {
    final LocalPlayer player = Minecraft.getInstance().player;
    // Returning false when there is no local player, such as before a world loads, or when the
    // entity is the player keeps the player from outlining itself.
    if (player == null || entity == player) {
      return false;
    }
    final MobEffectInstance clarity = player.getEffect(CursedEffects.SIX_EYES_CLARITY);
    if (clarity == null) {
      return false;
    }
    // Amplifier 0 gives 24 blocks, amplifier 2 gives 40; squared to compare with distanceToSqr
    // without a square root.
    final double range = 24 + 8 * clarity.getAmplifier();
    return entity.distanceToSqr(player) < range * range
        && SixEyesTechnique.carriesCursedEnergy(entity);
  }

  /**
   * The colour of an outline. Spirits use their grade's colour; everything else
   * falls back to light blue.
   */
  public static int color(final Entity entity) {
    // Packed RGB without alpha.
    return entity instanceof CursedSpirit spirit
        ? spirit.kind().grade.color
        : 0x9FE6FF;
  }
}
