/*
 * Queues a fixed script that builds a stone stage, spawns cursed spirits, poses the player with
 * teleports and camera changes, triggers animations and asks for screenshots by name. plan must
 * run first: it stores the three sinks in static fields that every helper reads, then hands each
 * action with its delay to the step sink, in script order. World changes go through server, which
 * runs them on the integrated server's thread against its first player, while camera changes set
 * the client options directly. The script ends with the morph commands, then forced berserk and a
 * long wait.
 */
package com.melberel.jjk.client.curse;

import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.item.SukunaFingers;
import com.melberel.jjk.registry.ModEntities;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;

/** Scripted art capture: Sukuna and Hanami spirits, the Sukuna morph, and berserk. */
public final class R11ArtAutoTest {
  private static BiConsumer<Integer, Runnable> step;
  private static Consumer<String> command;
  private static Consumer<String> shot;

  public static void plan(
      BiConsumer<Integer, Runnable> stepSink,
      Consumer<String> commandSink,
      Consumer<String> shotSink) {
    // Sinks are stored before any step is queued, because step forwards through the static field.
    step = stepSink;
    command = commandSink;
    shot = shotSink;
    // Setup: technique, noon, and a cleared stone stage.
    step(5, () -> command.accept("jjk technique @s limitless"));
    step(5, () -> command.accept("time set noon"));
    step(5, R11ArtAutoTest::stage);
    // 1) The four Sukuna variants in a row.
    step(3, R11ArtAutoTest::clear);
    // Variants 0 to 3 are spaced 2.2 apart from x -3.3, so they stand at -3.3, -1.1, 1.1 and 3.3,
    // centred on x 0.
    for (int v = 0; v < 4; v++) {
      int vv = v;
      step(1, () -> spawn(SpiritKind.SUKUNA, -3.3 + vv * 2.2, 200, 4.5, vv, EntitySpawnReason.COMMAND, false));
    }
    tp(0.5, 200, 0.5, 0, 12);
    step(30, () -> view(CameraType.FIRST_PERSON));
    step(3, () -> shot.accept("r11_sukuna_variants"));
    // 2) One finalized Sukuna from front, side and back.
    step(3, R11ArtAutoTest::clear);
    // Variant -1 keeps whatever variant create and finalizeSpawn chose; only this spawn is
    // finalized, with the CONVERSION reason.
    step(3, () -> spawn(SpiritKind.SUKUNA, 0.5, 200, 3.0, -1, EntitySpawnReason.CONVERSION, true));
    tp(0.5, 200, 0.5, 0, 14);
    // An empty step only adds a wait before the next shot.
    step(30, () -> { });
    step(3, () -> shot.accept("r11_sukuna_front"));
    tp(3.0, 200, 3.0, 90, 14);
    step(10, () -> shot.accept("r11_sukuna_side"));
    tp(0.5, 200, 5.5, 180, 14);
    step(10, () -> shot.accept("r11_sukuna_back"));
    tp(0.5, 200, 0.5, 0, 14);
    // 3) Its attack, special and domain animations.
    step(5, () -> anim("attack"));
    step(4, () -> shot.accept("r11_sukuna_attack"));
    step(30, () -> anim("special"));
    step(18, () -> shot.accept("r11_sukuna_special"));
    step(40, () -> anim("domain"));
    step(20, () -> shot.accept("r11_sukuna_domain"));
    // 4) The four Hanami variants, then one Hanami from several angles.
    step(3, R11ArtAutoTest::clear);
    // Hanami variants stand 3.0 apart at x -4.5, -1.5, 1.5 and 4.5, further back at z 7.5.
    for (int v = 0; v < 4; v++) {
      int vv = v;
      step(1, () -> spawn(SpiritKind.HANAMI, -4.5 + vv * 3.0, 200, 7.5, vv, EntitySpawnReason.COMMAND, false));
    }
    tp(0.5, 200, 0.5, 0, 0);
    step(30, () -> { });
    step(3, () -> shot.accept("r11_hanami_variants"));
    step(3, R11ArtAutoTest::clear);
    step(3, () -> spawn(SpiritKind.HANAMI, 0.5, 200, 4.0, 0, EntitySpawnReason.COMMAND, false));
    tp(0.5, 201.2, 1.5, 0, -8); // face, close
    step(30, () -> { });
    step(3, () -> shot.accept("r11_hanami_face"));
    tp(0.5, 200, -0.5, 0, -6);       // front
    step(10, () -> shot.accept("r11_hanami_front"));
    tp(2.2, 201.6, 2.2, 45, 2);      // 3/4
    step(10, () -> shot.accept("r11_hanami_34"));
    tp(4.0, 201.2, 4.0, 90, -4);     // side
    step(10, () -> shot.accept("r11_hanami_side"));
    tp(0.5, 201.2, 7.0, 180, -4);    // back
    step(10, () -> shot.accept("r11_hanami_back"));
    // Hanami's special and attack animations.
    tp(0.5, 200, -0.5, 0, -6);
    step(5, () -> anim("special"));
    step(14, () -> shot.accept("r11_hanami_special"));
    step(40, () -> anim("attack"));
    step(9, () -> shot.accept("r11_hanami_attack"));
    // Morph into Sukuna and back.
    step(20, R11ArtAutoTest::clear);
    tp(0.5, 200, 0.5, 0, 10);
    step(10, () -> command.accept("jjk morph sukuna"));
    step(30, () -> view(CameraType.THIRD_PERSON_FRONT));
    step(3, () -> shot.accept("r11_sukuna_morph"));
    step(5, () -> view(CameraType.FIRST_PERSON));
    step(20, () -> command.accept("jjk morph off"));
    // Berserk, seen from front and back.
    step(10, R11ArtAutoTest::clear);
    // Berserk is applied on the server thread, and the log records whether it took hold.
    step(5, () -> server(p -> {
      SukunaFingers.berserk(p);
      log("berserk {}", SukunaFingers.isBerserk(p));
    }));
    step(40, () -> view(CameraType.THIRD_PERSON_FRONT));
    step(3, () -> shot.accept("r11_sukuna_berserk_front"));
    step(3, () -> view(CameraType.THIRD_PERSON_BACK));
    step(20, () -> shot.accept("r11_sukuna_berserk_back"));
    step(5, () -> view(CameraType.FIRST_PERSON));
    // Wait out the berserk.
    step(420, () -> log("berserk over: {}", Minecraft.getInstance().player != null));
  }

  /**
   * The step is only handed to the sink; when it runs and how the delay is counted are up to the
   * sink.
   */
  private static void step(int delay, Runnable r) {
    step.accept(delay, r);
  }

  /**
   * Needs a running integrated server; execute queues the action onto the server thread and passes
   * it the first listed player.
   */
  private static void server(java.util.function.Consumer<net.minecraft.server.level.ServerPlayer> r) {
    var server = Minecraft.getInstance().getSingleplayerServer();
    server.execute(() -> r.accept(server.getPlayerList().getPlayers().getFirst()));
  }

  private static void log(String fmt, Object... args) {
    com.melberel.jjk.JJK.LOGGER.info("[r11art] " + fmt, args);
  }

  private static void view(CameraType type) {
    Minecraft.getInstance().options.setCameraType(type);
  }

  /**
   * Each teleport is its own queued step with delay 2, so it lands between its neighbours in
   * script order. The empty relative set makes x, y and z absolute, and the head yaw is set to
   * match the body yaw.
   */
  private static void tp(double x, double y, double z, float yaw, float pitch) {
    step(2, () -> server(p -> {
      p.teleportTo(p.level(), x, y, z, java.util.Set.of(), yaw, pitch, true);
      p.setYHeadRot(yaw);
    }));
  }

  /**
   * Discards every non-player entity within 80 blocks of the player's box, removing earlier
   * spirits before the next setup.
   */
  private static void clear() {
    server(p -> p.level().getEntities((Entity) null, p.getBoundingBox().inflate(80), e -> !(e instanceof Player))
        .forEach(net.minecraft.world.entity.Entity::discard));
  }

  /**
   * Fills x -12 to 12, y 196 to 206, z -12 to 14: y 199 becomes smooth stone, 196 to 198 stone and
   * 200 upward air. Spawns and teleports at y 200 therefore stand on the floor with open space
   * above. Flag 2 sends the changes to clients.
   */
  private static void stage() {
    server(p -> {
      var level = p.level();
      for (BlockPos b : BlockPos.betweenClosed(new BlockPos(-12, 196, -12), new BlockPos(12, 206, 14))) {
        level.setBlock(b, b.getY() == 199 ? Blocks.SMOOTH_STONE.defaultBlockState()
            : b.getY() < 199 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2);
      }
    });
  }

  /**
   * Picks the spirit with the least squared distance; orElseThrow throws when none is found, so
   * anim needs a spirit near the player.
   */
  private static CursedSpirit nearest(net.minecraft.server.level.ServerPlayer p) {
    // Nearest spirit within 20 blocks.
    return p.level()
        .getEntitiesOfClass(CursedSpirit.class, p.getBoundingBox().inflate(20))
        .stream()
        .min(java.util.Comparator.comparingDouble(e -> e.distanceToSqr(p)))
        .orElseThrow();
  }

  /**
   * Plays the named animation on the nearest spirit's action controller on the server side, then
   * logs its kind, variant and animation.
   */
  private static void anim(String name) {
    server(p -> {
      CursedSpirit s = nearest(p);
      s.triggerAnim("action", name);
      log("{} variant {} anim {}", s.kind().id, s.variant(), name);
    });
  }

  private static void spawn(SpiritKind kind, double x, double y, double z, int variant, EntitySpawnReason why,
                            boolean finalize) {
    server(p -> {
      var level = p.level();
      CursedSpirit s = ModEntities.spirit(kind).create(level, why);
      // A null from create skips the spawn without a log line.
      if (s == null) {
        return;
      }
      // Yaw 180 faces north, toward the camera posed at yaw 0 in front of the spirits.
      s.snapTo(x, y, z, 180, 0);
      s.setYHeadRot(180);
      s.setYBodyRot(180);
      if (finalize) { s.finalizeSpawn(level, level.getCurrentDifficultyAt(s.blockPosition()), why, null); }
      if (variant >= 0) {
        s.setVariant(variant); // after finalize, so the fixed index is kept
      }
      // No AI and required persistence keep each spirit standing where it was placed, and keep it
      // from despawning during the shots.
      s.setNoAi(true);
      s.setPersistenceRequired();
      level.addFreshEntity(s);
      log("spawned {} variant {} at {} {} {}", kind.id, s.variant(), x, y, z);
    });
  }

  private R11ArtAutoTest() {}
}
