package com.melberel.jjk.client.curse;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.constant.DataTickets;
import com.geckolib.event.entity.CompileEntityRenderStateEvent;
import com.geckolib.event.entity.GeoEntityPreRenderEvent;
import com.geckolib.renderer.base.GeoRenderState;
import com.melberel.jjk.JJK;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Client side of the morph: hides morphed or berserk players, pairs each morphed player with the
 * nearby entity of their form, and makes that body follow and animate like its wearer.
 */
@EventBusSubscriber(modid = "jjk", value = Dist.CLIENT)
public final class MorphClient {

  /** The form named by a player's {@code jjk:morph/...} scale modifier, or null. */
  @Nullable
  public static String form(Player p) {
    // The first matching modifier wins, so one morph modifier at a time is expected;
    // "jjk:morph/sukuna" yields "sukuna".
    AttributeInstance scale = p.getAttribute(Attributes.SCALE);
    if (scale == null) return null;
    for (AttributeModifier m : scale.getModifiers()) {
      var id = m.id();
      if (id.getNamespace().equals("jjk") && id.getPath().startsWith("morph/")) {
        return id.getPath().substring("morph/".length());
      }
    }
    return null;
  }

  /** True while a morph or berserk scale modifier of ours is in force: the body must not render. */
  public static boolean hidden(Player p) {
    AttributeInstance scale = p.getAttribute(Attributes.SCALE);
    if (scale == null) return false;
    for (AttributeModifier m : scale.getModifiers()) {
      var id = m.id();
      if (id.getNamespace().equals("jjk")
          && (id.getPath().startsWith("morph/") || id.getPath().startsWith("berserk/")))
        return true;
    }
    return false;
  }

  /** The entity of the local player's form standing near them, cached per tick. */
  @Nullable private static Entity localPuppet;

  /**
   * -1 never equals a tick count, so the first call always searches.
   */
  private static int puppetCheckedAt = -1;

  @Nullable
  private static Entity localPuppet() {
    Minecraft mc = Minecraft.getInstance();
    if (!(mc.player instanceof Player me) || mc.level == null) return null;
    // Reuse this tick's result unless the cached puppet has died.
    if (puppetCheckedAt == me.tickCount && (localPuppet == null || localPuppet.isAlive()))
      return localPuppet;
    puppetCheckedAt = me.tickCount;
    // Cleared before the search, so a player with no form or no body nearby gets null for the rest
    // of this tick.
    localPuppet = null;
    String form = form(me);
    if (form == null) return null;
    var type = BuiltInRegistries.ENTITY_TYPE.getValue(JJK.id(form));
    // 36 is 6 squared: the box is a cube, so this drops corner hits beyond 6 blocks, and one at
    // exactly 6 is dropped too.
    double best = 36.0;
    // Nearest entity of the form's type within 6 blocks.
    for (Entity e : mc.level.getEntities(me, me.getBoundingBox().inflate(6.0),
        e -> e.getType() == type && e instanceof GeoEntity)) {
      double d = e.distanceToSqr(me);
      if (d < best) {
        best = d;
        localPuppet = e;
      }
    }
    return localPuppet;
  }

  @SubscribeEvent
  public static void onRenderLiving(RenderLivingEvent.Pre<?, ?, ?> event) {
    // Player bodies are not drawn while morphed or berserk.
    if (event.getRenderState() instanceof AvatarRenderState s) {
      Minecraft mc = Minecraft.getInstance();
      // The render state carries only an id, so the live entity is looked up to read its
      // modifiers.
      if (mc.level != null
          && mc.level.getEntity(s.id) instanceof Player p
          && hidden(p)) event.setCanceled(true);
    }
  }

  @SubscribeEvent
  public static void onRenderHand(RenderHandEvent event) {
    Player me = Minecraft.getInstance().player;
    if (me != null && hidden(me)) event.setCanceled(true);
  }

  // --- Who is wearing the body in this view --------------------------------------------
  //
  // Body entity id -> wearer player id, rebuilt once per game tick.

  private static final java.util.Map<Integer, Integer> BODIES = new java.util.HashMap<>();
  /**
   * Long.MIN_VALUE never equals a game time, so the first call always rebuilds.
   */
  private static long bodiesAt = Long.MIN_VALUE;

  @Nullable
  static Player wearer(Entity e) {
    Minecraft mc = Minecraft.getInstance();
    if (mc.level == null) return null;
    bodies(mc);
    Integer id = BODIES.get(e.getId());
    return id != null && mc.level.getEntity(id) instanceof Player p ? p : null;
  }

  // Each morphed player gets the nearest entity of their form not already claimed.
  private static void bodies(Minecraft mc) {
    // Rebuilt at most once per game time, so render frames between ticks reuse the same pairing.
    if (bodiesAt != mc.level.getGameTime()) {
      bodiesAt = mc.level.getGameTime();
      BODIES.clear();
      // Earlier players in the list claim first, so a later player gets their nearest unclaimed
      // body, not always the nearest one.
      for (Player p : mc.level.players()) {
        String form = form(p);
        if (form == null) continue;
        var type = BuiltInRegistries.ENTITY_TYPE.getValue(JJK.id(form));
        Entity best = null;
        // 9 is 3 squared, matching the 3-block box; an entity at exactly 3 blocks is not taken.
        double bd = 9.0; // 3 blocks
        // Claimed bodies are filtered out here, so one body never maps to two wearers.
        for (Entity c : mc.level.getEntities(p, p.getBoundingBox().inflate(3.0),
            e -> e.getType() == type && e instanceof GeoEntity && !BODIES.containsKey(e.getId()))) {
          double d = c.distanceToSqr(p);
          if (d < bd) {
            bd = d;
            best = c;
          }
        }
        // A player with no body in range gets no entry and their body stays where it is.
        if (best != null) BODIES.put(best.getId(), p.getId());
      }
    }
  }

  @SubscribeEvent
  public static void onClientTick(ClientTickEvent.Post event) {
    Minecraft mc = Minecraft.getInstance();
    if (mc.level == null || mc.isPaused()) return;
    // Each body's walk speed follows how far its wearer moved.
    bodies(mc);
    for (var en : BODIES.entrySet()) {
      // Speed is four times the blocks moved, capped at 1: 0.1 blocks gives 0.4, and 0.25 or more
      // gives 1.0.
      if (mc.level.getEntity(en.getKey()) instanceof LivingEntity body
          && mc.level.getEntity(en.getValue()) instanceof Player p)
        body.walkAnimation.setSpeed(Math.min(1.0F, moved(p) * 4.0F));
    }
  }

  @SubscribeEvent
  public static void onCompileState(CompileEntityRenderStateEvent<?, ?> event) {
    Entity e = event.getAnimatable();
    if (e == null) return;
    Player me = wearer(e);
    if (me == null) return;
    Minecraft mc = Minecraft.getInstance();
    float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(true);
    EntityRenderState rs = event.getRenderState();
    // Draw the body at the wearer's interpolated position.
    rs.x = Mth.lerp(pt, me.xo, me.getX());
    rs.y = Mth.lerp(pt, me.yo, me.getY());
    rs.z = Mth.lerp(pt, me.zo, me.getZ());
    if (rs instanceof LivingEntityRenderState ls) {
      // The body faces where the wearer's head faces.
      ls.bodyRot = Mth.rotLerp(pt, me.yHeadRotO, me.yHeadRot);
      // bodyRot already carries the head's yaw, so no extra head turn is added on top.
      ls.yRot = 0.0F;
      ls.xRot = me.getXRot(pt);
      // Walk animation taken from the wearer.
      ls.walkAnimationPos = me.walkAnimation.position(pt);
      ls.walkAnimationSpeed = me.walkAnimation.speed(pt);
    }
    if (rs instanceof GeoRenderState g) {
      // Moving flag from the wearer's own movement.
      boolean moving = moved(me) > 0.004;
      g.addGeckolibData(DataTickets.IS_MOVING, moving);
      // Records the flag given to each body.
      MOVING_SHOWN.put(e.getId(), moving);
    }
  }

  /** The moving flag last given to each body, by entity id. */
  public static final java.util.Map<Integer, Boolean> MOVING_SHOWN =
      new java.util.concurrent.ConcurrentHashMap<>();

  /** The blocks moved last tick, vertical drift of a falling body included. */
  public static float moved(Player p) {
    // Vertical drift counts only in the air; moving 0.3 on x and 0.4 on z on the ground gives 0.5.
    double dy = p.onGround() ? 0.0 : p.getY() - p.yo;
    return (float) Math.sqrt(
        Mth.square(p.getX() - p.xo) + dy * dy + Mth.square(p.getZ() - p.zo));
  }

  @SubscribeEvent
  public static void onPreRender(GeoEntityPreRenderEvent<?, ?> event) {
    Minecraft mc = Minecraft.getInstance();
    // Only in first person with the local player as camera; other views draw the puppet.
    if (mc.options.getCameraType() != CameraType.FIRST_PERSON || mc.player == null
        || mc.getCameraEntity() != mc.player) return;
    // In first person, skip drawing the local puppet when it stands at the camera.
    EntityRenderState rs = event.getRenderState();
    Entity puppet = localPuppet();
    // Compared by type, so other GeckoLib entities still draw.
    if (puppet == null || puppet.getType() != rs.entityType) return;
    // Only x and z are checked, so height does not matter; 1.5 blocks or more away on either axis
    // still draws.
    if (Math.abs(rs.x - mc.player.getX()) >= 1.5 || Math.abs(rs.z - mc.player.getZ()) >= 1.5)
      return;
    event.setCanceled(true);
  }

  // An attack key plays the local puppet's attack animation.
  @SubscribeEvent
  public static void onInteract(InputEvent.InteractionKeyMappingTriggered event) {
    if (!event.isAttack()) return;
    // The call refreshes the cache, so the field read after it holds the same entity.
    if (localPuppet() instanceof GeoEntity g && localPuppet instanceof LivingEntity) {
      g.triggerAnim("action", "attack");
    }
  }

  private MorphClient() {}
}
