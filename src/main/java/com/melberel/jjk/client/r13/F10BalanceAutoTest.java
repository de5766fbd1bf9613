package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.client.R6BalAutoTest;
import com.melberel.jjk.entity.CanonBalance;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.sorcerer.Progression;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.speech.Speech;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.TechniqueRegistry;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Balance checks: Limitless casting costs against the CE pool at several levels, with and without
 * Six Eyes; the Six Eyes discount on Limitless; Sukuna's World Cutting Slash against Infinity
 * before and after adapting; and a series of Gojo against Sukuna duels at the Gojo burst cap.
 *
 * <p>The 0.2 Second Domain crowd check lives in {@link F11LooseAutoTest}.
 */
public final class F10BalanceAutoTest {

  private F10BalanceAutoTest() {}

  /**
   * Tallies shared by every check in this class; they are never reset, so a second run adds to the
   * first.
   */
  static int pass;
  static int fail;

  /**
   * Each value runs a full set of DUELS bouts with GOJO_BURST_CAP set to it; the original value is
   * restored in the last step.
   */
  static final float[] CAPS = {CanonBalance.GOJO_BURST_CAP};
  static final int STEPS = 7;
  static final int DUELS = 6;

  static int gojoWins;
  static int sukunaWins;

  /**
   * Guards the listener so that planning twice does not register onDeath twice and log each death
   * twice.
   */
  static boolean listening;
  static long duelStart;

  /**
   * Logs how long a duel lasted and how much health the survivor kept. It does not score the duel;
   * scoring is done from health at the last timed step.
   */
  static void onDeath(LivingDeathEvent e) {
    SorcererNpc g = D10TechAutoTest.gojo;
    CursedSpirit k = D10TechAutoTest.sukuna;
    // Deaths are handled only on the server and only while both duelists exist; any other death is
    // ignored.
    if (g == null || k == null || e.getEntity().level().isClientSide()) {
      return;
    }
    // Only the two duelists matter.
    LivingEntity victor =
        e.getEntity() == g ? k : (e.getEntity() == k ? g : null);
    if (victor == null) {
      return;
    }
    // Game time is in ticks, so dividing by 20 gives seconds; for example, 2400 ticks logs as 120
    // s.
    D10TechAutoTest.log("duel end at {} s: {} falls, {} left on {}%",
        (e.getEntity().level().getGameTime() - duelStart) / 20,
        e.getEntity().getName().getString(),
        victor.getName().getString(),
        Math.round(100 * victor.getHealth() / victor.getMaxHealth()));
  }

  static void check(String what, boolean ok, Object detail) {
    if (ok) {
      pass++;
    } else {
      fail++;
    }
    JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
  }

  /** Runs this test, then the R6 balance test and the D10 technique test. */
  public static void planAll(
      BiConsumer<Integer, Runnable> step,
      Consumer<String> command,
      Consumer<String> shot) {
    plan(step, command, shot);
    R6BalAutoTest.plan(step, command, shot);
    // A 40-tick pause between the R6 balance test and the D10 technique test.
    step.accept(40, () -> {});
    D10TechAutoTest.plan(step, command, shot);
  }

  public static void plan(
      BiConsumer<Integer, Runnable> step,
      Consumer<String> command,
      Consumer<String> shot) {
    if (!listening) {
      listening = true;
      NeoForge.EVENT_BUS.addListener(F10BalanceAutoTest::onDeath);
    }
    step.accept(100, () -> {});

    // Sets up the test lane: floor, noon, clear weather, no mob spawns, no chatter.
    step.accept(30, () -> D10TechAutoTest.server(p -> {
      // The lane sits four blocks above the reset position, or above the player if no reset
      // position is set; R5 spawns use the same base.
      D10TechAutoTest.base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition()).above(4);
      R5AutoTest.base = D10TechAutoTest.base;
      D10TechAutoTest.floor(p);
      for (String c : List.of("time set noon", "gamerule advance_time false",
          "gamerule spawn_mobs false", "weather clear", "difficulty normal",
          "gamerule send_command_feedback false")) {
        D10TechAutoTest.run(p, c);
      }
      Speech.chatterOn = false;
    }));

    // ---- Limitless costs at levels 25, 40 and 60, with and without Six Eyes. ----
    step.accept(5, () -> D10TechAutoTest.server(p -> {
      SorcererData d = SorcererManager.data(p);
      d.setAwakened(true);
      d.setHeavenly(false);
      CursedTechnique lim = TechniqueRegistry.get("limitless");
      // Shrine is the baseline the Limitless multiplier is compared against.
      CursedTechnique shrine = TechniqueRegistry.get("shrine");
      for (int lvl : new int[] {25, 40, 60}) {
        d.setLevel(lvl);
        for (boolean six : new boolean[] {false, true}) {
          d.setTechniques(six ? List.of("limitless", "six_eyes") : List.of("limitless"));
          StringBuilder sb = new StringBuilder();
          for (String k : List.of("blue", "red", "max_blue", "purple", "max_red", "zero_two")) {
            Move m = D10TechAutoTest.move("limitless/" + k);
            // The raw cost has no cap: the move's base cost times the technique multiplier for
            // this level and technique set. For example, a cost of 100 with a multiplier of 2.0
            // gives 200, which may be more than the pool.
            float raw = m.cost() * Progression.costMultiplier(d, lim);
            float full = Casting.fullCost(d, lim, m);
            // The full cost is the raw cost, capped at the pool.
            if (Math.abs(full - Math.min(raw, d.maxCe())) > 0.01f) {
              check("cost capped at the pool: " + k, false, full + " raw " + raw);
            }
            // "(cap)" marks moves whose raw cost is larger than the pool, so the logged cost
            // equals the pool.
            sb.append(k).append(' ').append(Math.round(full)).append(raw > d.maxCe() ? "(cap) " : " ");
          }
          D10TechAutoTest.log("level {} {} pool {}: {}", lvl,
              six ? "Six Eyes" : "no Six Eyes", Math.round(d.maxCe()), sb);
          // At level 60 the 0.2 Second Domain must fit in a full pool.
          if (lvl == 60) {
            check("0.2 Second Domain castable on a full pool, "
                    + (six ? "Six Eyes" : "no Six Eyes"),
                Casting.fullCost(d, lim, D10TechAutoTest.move("limitless/zero_two")) <= d.maxCe() + 0.01f,
                Casting.fullCost(d, lim, D10TechAutoTest.move("limitless/zero_two")));
          }
        }
      }
      // Limitless against Shrine: 0.35 / 0.75 with Six Eyes, x2.0 without.
      d.setTechniques(List.of("limitless", "six_eyes"));
      // Dividing by Shrine's multiplier cancels every factor the two techniques share, leaving
      // only the Limitless-specific one. With Six Eyes the expected ratio is 0.35 / 0.75, about
      // 0.467.
      float six = Progression.costMultiplier(d, lim) / Progression.costMultiplier(d, shrine);
      check("Six Eyes: Limitless 0.35 against 0.75 (only the general x1.1)",
          Math.abs(six - 0.35f / 0.75f) < 0.01, six);
      d.setTechniques(List.of("limitless"));
      float blind = Progression.costMultiplier(d, lim) / Progression.costMultiplier(d, shrine);
      check("no Six Eyes: Limitless x2.0", Math.abs(blind - 2.0f) < 0.01, blind);
      // The player is left at level 45 with Limitless only, and the change is synced to the
      // client.
      d.setLevel(45);
      SorcererManager.sync(p);
    }));

    // ---- Gojo against Sukuna: DUELS bouts per burst cap, scored by remaining health. ----
    float before = CanonBalance.GOJO_BURST_CAP;
    for (float cap : CAPS) {
      for (int r = 1; r <= DUELS; r++) {
        // Effectively-final copy of the loop variable, for use in the lambdas.
        int ri = r;
        step.accept(20, () -> D10TechAutoTest.server(p -> {
          // The cap is set inside the server step, so it takes effect when the step runs, not
          // while the steps are being planned.
          CanonBalance.GOJO_BURST_CAP = cap;
          if (ri == 1) {
            gojoWins = 0;
            sukunaWins = 0;
          }
          D10TechAutoTest.floor(p);
          p.setGameMode(GameType.SPECTATOR);
          Vec3 v = D10TechAutoTest.at(-14, 2, 0);
          p.teleportTo(p.level(), v.x, v.y, v.z, java.util.Set.of(), -90f, 10f, true);
          D10TechAutoTest.gojo = R5AutoTest.npc(p, NpcKind.GOJO, 0, -4, true);
          D10TechAutoTest.sukuna = R5AutoTest.curse(p, SpiritKind.SUKUNA, 0, 8);
          // Each targets the other so the fight starts at once.
          D10TechAutoTest.gojo.setTarget(D10TechAutoTest.sukuna);
          D10TechAutoTest.sukuna.setTarget(D10TechAutoTest.gojo);
          duelStart = p.level().getGameTime();
        }));
        // Before the first duel: Infinity stops the World Cutting Slash until Sukuna has adapted,
        // and the slash cuts through it after. The adapt count is restored afterwards.
        if (r == 1 && cap == CAPS[0]) {
          step.accept(1, () -> D10TechAutoTest.server(p -> {
            CursedSpirit k = D10TechAutoTest.sukuna;
            SorcererNpc g = D10TechAutoTest.gojo;
            DamageSource cut = ModDamage.source(p.level(), ModDamage.WORLD_SLASH, k, k);
            // The real adapt count is saved and restored, so forcing it to 0 and then to
            // ADAPT_HITS does not change the adaptation the duel builds up.
            int had = k.getPersistentData().getIntOr("jjk_sukuna_adapt", 0);
            k.getPersistentData().putInt("jjk_sukuna_adapt", 0);
            check("Sukuna keeps the World Cutting Slash before adapting",
                CanonBalance.holdsCut(k, "world_slash", g) && CanonBalance.cutBlocked(cut, g), "");
            k.getPersistentData().putInt("jjk_sukuna_adapt", CanonBalance.ADAPT_HITS);
            check("...and cuts Infinity with it once adapted",
                !CanonBalance.holdsCut(k, "world_slash", g) && !CanonBalance.cutBlocked(cut, g), "");
            k.getPersistentData().putInt("jjk_sukuna_adapt", had);
          }));
        }
        for (int s = 1; s <= STEPS; s++) {
          boolean last = s == STEPS;
          // Each step is 300 ticks, or 15 s, so the seven steps log at 15 s through 105 s.
          int sec = s * 15;
          step.accept(300, () -> D10TechAutoTest.server(p -> {
            SorcererNpc g = D10TechAutoTest.gojo;
            CursedSpirit k = D10TechAutoTest.sukuna;
            D10TechAutoTest.log("duel cap={} #{} {} s: Gojo {}%  Sukuna {}%",
                cap, ri, sec, g.isAlive() ? (int) (100 * g.getHealth() / g.getMaxHealth()) : 0,
                k.isAlive() ? (int) (100 * k.getHealth() / k.getMaxHealth()) : 0);
            if (last) {
              // A dead duelist counts as 0 health.
              float gh = g.isAlive() ? g.getHealth() / g.getMaxHealth() : 0;
              float kh = k.isAlive() ? k.getHealth() / k.getMaxHealth() : 0;
              // A tie goes to Gojo, including when both are dead.
              if (kh > gh) {
                sukunaWins++;
              } else {
                gojoWins++;
              }
            }
          }));
        }
        // Log Sukuna's adaptation, then remove both duelists.
        step.accept(5, () -> D10TechAutoTest.server(p -> {
          D10TechAutoTest.log("duel cap={} #{}: Sukuna adapt hits {}", cap, ri,
              D10TechAutoTest.sukuna.getPersistentData().getIntOr("jjk_sukuna_adapt", 0));
          // Runs after every duel, so each bout spawns fresh NPCs.
          D10TechAutoTest.gojo.discard();
          D10TechAutoTest.sukuna.discard();
          // Reports only after the last bout for this cap.
          if (ri == DUELS) {
            D10TechAutoTest.log("duels cap={}: Sukuna ahead {} / Gojo ahead {}", cap,
                sukunaWins, gojoWins);
          }
        }));
      }
    }
    step.accept(5, () -> D10TechAutoTest.server(p -> {
      CanonBalance.GOJO_BURST_CAP = before;
      p.setGameMode(GameType.SURVIVAL);
    }));

    step.accept(5, () -> JJK.LOGGER.info("[R13] f10_balance DONE pass={} fail={}", pass, fail));
  }

}
