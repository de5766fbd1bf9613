/*
 * Schedules a chain of timed server steps through the step callback, which takes a delay in ticks
 * and an action. Setup builds the test lane and spawns NPC Gojo, and a check confirms he has the
 * 0.2 Second Domain unlocked. Five 400 HP curses are then set on him, with a repeating task
 * keeping them engaged. After a wait, a screenshot is taken and a check reads the ZeroTwo state
 * before everything is removed. The static gojo and CROWD fields carry the entities between steps,
 * and planAll wraps this plan with other tests and a final tally.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.client.R6BalAutoTest;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.speech.Speech;
import com.melberel.jjk.util.Scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/**
 * Loose checks: NPC Gojo carries the 0.2 Second Domain, yet does not open it when fighting a
 * crowd of five curses.
 */
public final class F11LooseAutoTest {

  private F11LooseAutoTest() {}

  static int pass;
  static int fail;

  /**
   * Counts the result and logs it without throwing, so later steps still run after a failure.
   */
  static void check(String what, boolean ok, Object detail) {
    if (ok) {
      pass++;
    } else {
      fail++;
    }
    JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
  }

  /** Runs the B5 test, this test, the grades test and the R6 balance test, then reports. */
  public static void planAll(
      BiConsumer<Integer, Runnable> step,
      Consumer<String> command,
      Consumer<String> shot) {
    B5MiscAutoTest.plan(step, command, shot);
    // B5 must leave infinite CE switched off.
    step.accept(20, () -> D10TechAutoTest.server(p -> check("b5_misc leaves /jjk god off",
        !SorcererManager.data(p).infiniteCe(), SorcererManager.data(p).infiniteCe())));
    plan(step, command, shot);
    GradesAutoTest.plan(step, command, shot);
    R6BalAutoTest.plan(step, command, shot);
    // The totals cover only checks made through this class's check method.
    step.accept(40, () -> JJK.LOGGER.info("[R13] f11_loose DONE pass={} fail={}", pass, fail));
  }

  /**
   * Assigned in the setup step of plan; crowd and the repeating task read it, so they are
   * scheduled after that step.
   */
  static SorcererNpc gojo;
  static SorcererNpc toji;
  /**
   * Holds the current batch of curses so that a new batch and the final cleanup can discard them.
   */
  static final List<net.minecraft.world.entity.Mob> CROWD = new ArrayList<>();

  /**
   * Clears the previous batch and spawns {@code n} Horned Curses in a row, each with 400 HP and
   * targeting Gojo.
   */
  static void crowd(ServerPlayer p, int n) {
    // Discarding removes the old curses from the world, while clearing only empties the list; with
    // n of 0 this just removes the old batch.
    CROWD.forEach(net.minecraft.world.entity.Mob::discard);
    CROWD.clear();
    for (int i = 0; i < n; i++) {
      // The first offset runs -6, -3, 0, 3, 6 for n = 5, spacing the curses three blocks apart
      // along the row at 6.
      var z = R5AutoTest.curse(p, com.melberel.jjk.entity.curse.SpiritKind.HORNED_CURSE,
          -6 + i * 3, 6);
      // Max health is raised first because setHealth clamps to the current maximum.
      z.getAttribute(Attributes.MAX_HEALTH).setBaseValue(400);
      z.setHealth(400);
      z.setTarget(gojo);
      CROWD.add(z);
    }
  }

  public static void plan(
      BiConsumer<Integer, Runnable> step,
      Consumer<String> command,
      Consumer<String> shot) {
    step.accept(100, () -> {});
    step.accept(30, () -> D10TechAutoTest.server(p -> {
      // The origin is four blocks above the reset position when one is set, otherwise above the
      // player; R5 shares it so its spawns line up.
      D10TechAutoTest.base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition()).above(4);
      R5AutoTest.base = D10TechAutoTest.base;
      D10TechAutoTest.floor(p);
      for (String c : List.of("time set noon", "gamerule advance_time false",
          "gamerule spawn_mobs false", "weather clear", "difficulty normal",
          "gamerule send_command_feedback false")) {
        D10TechAutoTest.run(p, c);
      }
      Speech.chatterOn = false;
      p.setGameMode(GameType.SPECTATOR);
      Vec3 v = D10TechAutoTest.at(-14, 4, 0);
      p.teleportTo(p.level(), v.x, v.y, v.z, java.util.Set.of(), -90f, 15f, true);
      gojo = R5AutoTest.npc(p, NpcKind.GOJO, 0, -4, false);
    }));
    step.accept(10, () -> D10TechAutoTest.server(p -> {
      SorcererData d = D10TechAutoTest.data(gojo);
      check("NPC Gojo has the 0.2 Second Domain (shown Special Grade+)",
          d.unlocked(D10TechAutoTest.move("limitless/zero_two")), d.displayGrade());
    }));

    // ---- The crowd test. ----
    step.accept(5, () -> D10TechAutoTest.server(p -> {
      // Zeroed here so that any nonzero count seen later comes from this crowd test.
      com.melberel.jjk.technique.limitless.ZeroTwo.lastTargets = 0;
      SorcererData d = D10TechAutoTest.data(gojo);
      // Fresh cooldowns, AI on, and five curses to fight. The repeating task keeps every living
      // curse on Gojo and Gojo on a living curse, until Gojo dies or a 0.2 Second Domain shows up.
      d.clearCooldowns();
      d.setDomainCooldown(0);
      gojo.setNoAi(false);
      crowd(p, 5);
      gojo.setTarget(CROWD.getFirst());
      Scheduler.repeat(800, t -> {
        net.minecraft.world.entity.Mob first = null;
        for (var m : CROWD) {
          if (m.isAlive()) {
            if (m.getTarget() != gojo) {
              m.setTarget(gojo);
            }
            if (first == null) {
              first = m;
            }
          }
        }
        // Gojo is retargeted only when his target is gone or dead, and then to the first living
        // curse in spawn order.
        if (first != null && (gojo.getTarget() == null || !gojo.getTarget().isAlive())) {
          gojo.setTarget(first);
        }
        return gojo.isAlive() && !com.melberel.jjk.technique.limitless.ZeroTwo.running
            && com.melberel.jjk.technique.limitless.ZeroTwo.lastTargets == 0;
      });
    }));
    // 400 ticks, about 20 seconds, of fighting before the screenshot and the check.
    step.accept(400, () -> {});
    step.accept(10, () -> shot.accept("r13_f11_gojo_zero_two"));
    // Reads the ZeroTwo state at this moment and logs lastTargets as the detail.
    step.accept(1, () -> D10TechAutoTest.server(p -> check("b13: NPC Gojo never opens the 0.2 Second Domain,"
        + " even on a crowd of 5 Grade 2 curses",
        !com.melberel.jjk.technique.limitless.ZeroTwo.running
            && com.melberel.jjk.technique.limitless.ZeroTwo.lastTargets == 0,
        com.melberel.jjk.technique.limitless.ZeroTwo.lastTargets)));
    // Runs 240 ticks after the check, removing the curses and Gojo and returning the player to
    // survival.
    step.accept(240, () -> D10TechAutoTest.server(p -> {
      CROWD.forEach(net.minecraft.world.entity.Mob::discard);
      CROWD.clear();
      gojo.discard();
      p.setGameMode(GameType.SURVIVAL);
    }));
  }
}
