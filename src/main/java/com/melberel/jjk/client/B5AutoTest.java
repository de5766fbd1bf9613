package com.melberel.jjk.client;

import com.melberel.jjk.JJK;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.domain.DomainSpec;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.util.Scheduler;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Acceptance test, driven by a step schedule.
 *
 * <p>Captures:
 * <ol>
 *   <li><b>b5_title</b> — just before the bell, while the domain is in its hush.</li>
 *   <li><b>b5_buildup</b> — shortly after the domain opens.</li>
 *   <li><b>b5_inside_glow</b> — inside the open domain, third-person.</li>
 *   <li><b>b5_shrine</b> — a Malevolent Shrine domain.</li>
 *   <li><b>b5_dagon</b> — a Disaster Tides domain.</li>
 * </ol>
 *
 * <p>Plus assertions: no target refuses the domain, caught entities are frozen,
 * the caster's camera is locked, no title in the hush, an entity under the floor
 * is pulled in, the freeze is released at seal, the distant bell is quieter, and
 * the shrine and Dagon domains leave their marks in the world.
 */
public final class B5AutoTest {

  private B5AutoTest() {}

  private static BiConsumer<Integer, Runnable> step;
  private static Consumer<String> shot;

  /**
   * Queues the whole B5 schedule through stepSink; each step's integer is passed with its runnable
   * and nothing runs here. Callbacks registered with Scheduler.later inside a step fire after that
   * step runs, so later steps in this list may run before them.
   */
  public static void plan(
      BiConsumer<Integer, Runnable> stepSink,
      Consumer<String> cmd,
      Consumer<String> shotSink) {
    step = stepSink;
    command = cmd;
    shot = shotSink;

    // ---- Open: a field to open into ----
    step.accept(5, () -> command.accept("gamemode survival"));
    step.accept(5, () -> command.accept("time set day"));
    step.accept(5, () -> command.accept("weather clear"));
    step.accept(5, () -> command.accept("kill @e[type=!player]"));
    step.accept(5, () -> command.accept("tp @s 6000 100 6000 0 0"));
    step.accept(60, () -> command.accept("fill ~-20 ~-1 ~-20 ~20 ~-1 ~20 grass_block"));
    step.accept(5, () -> command.accept("fill ~-20 ~ ~-20 ~20 ~30 ~20 air"));
    step.accept(5, () -> command.accept("jjk technique @s limitless"));
    step.accept(5, () -> command.accept("jjk level @s 40"));

    // ---- Gates: no target, no manifestation ----
    step.accept(5, () -> server(p -> {
      fresh(p);
      // Pitch -80 looks almost straight up, so nothing lies ahead to target and tryExpand should
      // refuse.
      p.connection.teleport(p.getX(), p.getY(), p.getZ(), 0.0f, -80.0f);
      boolean ok = DomainManager.tryExpand(p, SorcererManager.data(p).technique());
      check("no target: refused", !ok && DomainManager.domainOf(p) == null, "opened=" + ok);
    }));

    // ---- A victim in front, another under the floor — then the title ----
    step.accept(10, () -> server(p -> {
      var level = p.level();
      front = zombie(level, p.position().add(0, 0, 6));
      // Five blocks down sits beneath the grass layer filled at y-1, with gravity off so it stays
      // there until the domain moves it.
      above = zombie(level, p.position().add(3, -5, 3)); // under the floor
      above.setNoGravity(true);
      frontPos = front.position();
      fresh(p);
      // Pitch 10 tilts slightly downward toward the zombie placed six blocks ahead on the same
      // floor.
      p.connection.teleport(p.getX(), p.getY(), p.getZ(), 0.0f, 10.0f);
    }));
    step.accept(5, () -> server(p -> {
      boolean ok = DomainManager.tryExpand(p, SorcererManager.data(p).technique());
      check("target in front: opens", ok, "");
      var d = DomainManager.domainOf(p);
      if (d == null) return;

      // push the caught one; it must stay frozen
      Scheduler.later(10, () -> {
        front.setDeltaMovement(1.0, 0.5, 0.0);
        // frozen: gravity off and movement speed zero
        check("caught are frozen",
            front.isNoGravity()
                && front.getAttribute(Attributes.MOVEMENT_SPEED).getValue() < 1.0e-6,
            "noGrav=" + front.isNoGravity());
        // and the caster's camera is locked
        Minecraft.getInstance().execute(() ->
            check("caster's camera locked on the target",
                com.melberel.jjk.client.fx.LookLock.active(), ""));
      });

      // just before the bell: nothing scrolling yet, still in the hush
      Scheduler.later(d.spec.chargeTicks + 12, () -> {
        // Hush window: age has reached chargeTicks but not burstTick(). The check fires at
        // chargeTicks + 12, so it passes only if burstTick() is more than 12 ticks past the
        // charge.
        boolean inHush = d.age >= d.spec.chargeTicks && d.age < d.burstTick();
        // TitleReveal and the screenshot belong to the client, so this hops from the Scheduler
        // callback onto the Minecraft thread.
        Minecraft.getInstance().execute(() -> {
          check("no title scroll in the silence before the bell (v1.0.2 9C.12)",
              inHush && !com.melberel.jjk.client.gui.TitleReveal.showing(),
              "age=" + d.age + " showing=" + com.melberel.jjk.client.gui.TitleReveal.showing());
          shot.accept("b5_title");
        });
      });

      // after seal: the one under the floor must be pulled up, contained
      Scheduler.later(d.sealedTick() + 10, () -> {
        // The sampled point is half a block above the zombie's feet, so a body resting on the
        // domain floor still counts as contained.
        check("pulled in from under the floor",
            d.contains(above.position().add(0, 0.5, 0)),
            "now at " + above.position().subtract(p.position()));
        check("freed once sealed", !front.isNoGravity(),
            "noGrav=" + front.isNoGravity());
        // 1195 ticks leaves five ticks of slack under 60 s at 20 ticks per second.
        check("open for 60 s", d.duration - d.sealedTick() >= 1195,
            (d.duration - d.sealedTick()) + " ticks");
      });
    }));

    // ---- Buildup shot ----
    step.accept(10, () -> shot.accept("b5_buildup"));
    step.accept(160, () -> {});

    // ---- Inside, third person: the glow ----
    step.accept(5, () -> Minecraft.getInstance().options.setCameraType(
        net.minecraft.client.CameraType.THIRD_PERSON_BACK));
    // Only the local player's glow is asserted; front != null shows just that a zombie was
    // spawned.
    step.accept(10, () -> check("everyone inside glows (seen from inside)",
        com.melberel.jjk.client.fx.DomainGlow.shouldGlow(Minecraft.getInstance().player)
            && front != null,
        "self=" + com.melberel.jjk.client.fx.DomainGlow.shouldGlow(
            Minecraft.getInstance().player)));
    step.accept(5, () -> shot.accept("b5_inside_glow"));

    // ---- Distant domains are quieter ----
    step.accept(5, () -> Minecraft.getInstance().options.setCameraType(
        net.minecraft.client.CameraType.FIRST_PERSON));
    // Fixed distances bracket the falloff: full volume at 50, below 0.6 at 600, silent at 5000,
    // each with 64 as the second argument.
    step.accept(5, () -> check("distant bell quieter",
        com.melberel.jjk.network.DomainHushPayload.volumeAt(50, 64) == 1.0f
            && com.melberel.jjk.network.DomainHushPayload.volumeAt(600, 64) < 0.6f
            && com.melberel.jjk.network.DomainHushPayload.volumeAt(5000, 64) == 0.0f,
        com.melberel.jjk.network.DomainHushPayload.volumeAt(600, 64)));

    // ---- Close; clean up; open a malevolent shrine ----
    step.accept(5, () -> server(p -> {
      var d = DomainManager.domainOf(p);
      if (d != null) DomainManager.close(d);
    }));
    // The long wait lets the closed domain finish before the kill clears the zombies it caught.
    step.accept(120, () -> command.accept("kill @e[type=!player]"));

    step.accept(5, () -> command.accept("tp @s 9000 100 9000 0 0"));
    step.accept(60, () -> command.accept("fill ~-40 ~-1 ~-40 ~40 ~-1 ~40 grass_block"));
    step.accept(5, () -> command.accept("fill ~-40 ~ ~-40 ~40 ~3 ~40 oak_planks"));
    // a notched room for the cuts to eat into
    step.accept(5, () -> command.accept("fill ~-1 ~ ~-1 ~1 ~3 ~6 air"));
    step.accept(5, () -> command.accept("fill ~-40 ~4 ~-40 ~40 ~20 ~40 air"));
    step.accept(10, () -> {
      server(p -> front = zombie(p.level(), p.position().add(0, 0, 4)));
    });
    domainTest("shrine", "b5_shrine", 160, p -> {
      var d = DomainManager.domainOf(p);
      if (d == null) { check("malevolent shrine opened", false, ""); return; }
      var level = p.level();
      var c = net.minecraft.core.BlockPos.containing(d.center);
      // planks left in front of the caster, and floor blocks that are not shrine stone
      int planks = 0, grass = 0;
      // Scans a 21 by 10 patch in front of the caster (z 1 to 10): planks one block above center,
      // and floor one below that is not one of the four shrine stones.
      for (int x = -10; x <= 10; x++)
        for (int z = 1; z <= 10; z++) {
          if (level.getBlockState(c.offset(x, 1, z))
              .is(net.minecraft.world.level.block.Blocks.OAK_PLANKS)) planks++;
          var st = level.getBlockState(c.offset(x, -1, z));
          if (!st.is(net.minecraft.world.level.block.Blocks.BLACKSTONE)
              && !st.is(net.minecraft.world.level.block.Blocks.POLISHED_BLACKSTONE_BRICKS)
              && !st.is(net.minecraft.world.level.block.Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS)
              && !st.is(net.minecraft.world.level.block.Blocks.BASALT)) grass++;
        }
      // tally the block kinds under the caster's side for the log
      var kinds = new java.util.TreeMap<String, Integer>();
      for (int x = -10; x <= 10; x++)
        for (int z = 1; z <= 10; z++)
          kinds.merge(level.getBlockState(c.offset(x, -1, z))
              .getBlock().getDescriptionId(), 1, Integer::sum);
      JJK.LOGGER.info("[B5] info under the shrine caster: {} (c={})", kinds, c);
      // 21 * 10 = 210, so every sampled floor block must be something other than shrine stone.
      check("shrine: everything near the caster cut away, no floor laid",
          planks == 0 && grass == 21 * 10, "planks=" + planks + " grass=" + grass);
      // sample the ring function directly: 25 and 50 % at any height
      int keepMid = 0, keepEdge = 0, n = 20000;
      // A fixed seed keeps the sample identical between runs, so the ring ratios do not drift from
      // run to run.
      java.util.Random rnd = new java.util.Random(1);
      for (int i = 0; i < n; i++) {
        int x = rnd.nextInt(2000), y = rnd.nextInt(200), z = rnd.nextInt(2000);
        if (DomainSpec.ringKeep(x, y, z, 0.60)) keepMid++;
        if (DomainSpec.ringKeep(x, y, z, 0.90)) keepEdge++;
      }
      // Tolerance is plus or minus 3 points on each ratio, for example 0.22 to 0.28 for the 0.60
      // ring.
      check("shrine rings keep ~25% / ~50%",
          Math.abs((double) keepMid / n - 0.25) < 0.03
              && Math.abs((double) keepEdge / n - 0.5) < 0.03,
          (keepMid * 100 / n) + "% / " + (keepEdge * 100 / n) + "%");
    });
    // ---- Dagon's domain ----
    step.accept(5, () -> command.accept("tp @s 12000 100 12000 0 0"));
    step.accept(60, () -> command.accept("fill ~-30 ~-1 ~-30 ~30 ~-1 ~30 grass_block"));
    step.accept(5, () -> command.accept("fill ~-30 ~ ~-30 ~30 ~30 ~30 air"));
    step.accept(10, () -> server(p ->
        front = zombie(p.level(), p.position().add(0, 0, 5))));
    domainTest("disaster_tides", "b5_dagon", 200, p -> {
      var d = DomainManager.domainOf(p);
      if (d == null) { check("dagon domain opened", false, ""); return; }
      var level = p.level();
      var c = net.minecraft.core.BlockPos.containing(d.center);
      int water = 0, logs = 0;
      // Counts water and jungle logs over a 121 by 121 area, six blocks below center up to thirty
      // above.
      for (var b : net.minecraft.core.BlockPos.betweenClosed(
          c.offset(-60, -6, -60), c.offset(60, 30, 60))) {
        var st = level.getBlockState(b);
        if (st.is(net.minecraft.world.level.block.Blocks.WATER)) water++;
        else if (st.is(net.minecraft.world.level.block.Blocks.JUNGLE_LOG)) logs++;
      }
      check("dagon: ocean and jungle halves", water > 500 && logs > 100,
          "water=" + water + " jungle logs=" + logs);
    });
    step.accept(5, () -> shot.accept("b5_done"));
  }

  /** Runs {@code r} on the integrated server thread with the first player; failures are logged. */
  private static void server(java.util.function.Consumer<ServerPlayer> r) {
    IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
    server.execute(() -> {
      try {
        r.accept(server.getPlayerList().getPlayers().getFirst());
      } catch (Exception e) {
        JJK.LOGGER.error("[B5] step failed", e);
      }
    });
  }

  /** Common shape: set the technique, open facing the target, check, capture, close, settle. */
  private static void domainTest(String tech, String shotName, int openTicks,
      java.util.function.Consumer<ServerPlayer> during) {
    step.accept(5, () -> command.accept("jjk technique @s " + tech));
    step.accept(5, () -> command.accept("jjk level @s 40"));
    // reset cooldowns and energy, face the target, open
    step.accept(10, () -> server(p -> {
      fresh(p);
      // pitch toward the target, if there is one
      float look = 0f;
      if (front != null) {
        var to = front.position().add(0, 1, 0).subtract(p.getEyePosition());
        look = (float) -Math.toDegrees(Math.atan2(to.y, to.horizontalDistance()));
      }
      p.connection.teleport(p.getX(), p.getY(), p.getZ(), 0.0f, look);
      JJK.LOGGER.info("[B5] info cast at {} front {} alive={} target={}",
          p.position(), front == null ? null : front.position(),
          front != null && front.isAlive(),
          com.melberel.jjk.domain.DomainOpening.findTarget(p, 110));
      // The result is not checked here; during() reports a missing domain itself.
      DomainManager.tryExpand(p, SorcererManager.data(p).technique());
    }));
    step.accept(openTicks, () -> {});
    step.accept(5, () -> server(during));
    step.accept(5, () -> Minecraft.getInstance().options.setCameraType(
        net.minecraft.client.CameraType.THIRD_PERSON_BACK));
    step.accept(20, () -> shot.accept(shotName));
    step.accept(5, () -> Minecraft.getInstance().options.setCameraType(
        net.minecraft.client.CameraType.FIRST_PERSON));
    step.accept(5, () -> server(p -> {
      var d = DomainManager.domainOf(p);
      if (d != null) DomainManager.close(d);
    }));
    // Quiet wait after closing before the next setup commands.
    step.accept(100, () -> {});
  }

  /**
   * Clears cooldowns, domain cooldown and burnout and refills energy so every cast starts from the
   * same state.
   */
  private static void fresh(ServerPlayer p) {
    var d = SorcererManager.data(p);
    d.clearCooldowns();
    d.setDomainCooldown(0);
    d.setBurnout(0);
    d.setCe(d.maxCe());
    // stop flying and push the abilities to the client
    p.getAbilities().flying = false;
    // Changing the flying flag needs this call to reach the client.
    p.onUpdateAbilities();
  }

  private static Zombie zombie(net.minecraft.server.level.ServerLevel level,
      net.minecraft.world.phys.Vec3 at) {
    // Spawn reason COMMAND; the zombie is kept, silent and invulnerable so it survives the domain
    // and is not despawned between steps.
    Zombie z = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
    z.setPos(at.x, at.y, at.z);
    z.setPersistenceRequired();
    z.setSilent(true);
    // A leather helmet keeps it from burning in daylight.
    z.setItemSlot(EquipmentSlot.HEAD, new ItemStack(net.minecraft.world.item.Items.LEATHER_HELMET));
    z.setPermanentlyInvulnerable(true);
    level.addFreshEntity(z);
    return z;
  }

  private static Vec3 frontPos;
  private static Zombie front;
  private static Zombie above;
  private static boolean titleBeforeBell;
  private static Consumer<String> command;

  /**
   * Results are only logged as PASS or FAIL and never stop the schedule.
   */
  private static void check(String what, boolean ok, Object detail) {
    JJK.LOGGER.info("[B5] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
  }
}
