/*
 * Runs a scripted client-side check of combat and domain effects, then of the config screen. Each
 * action is queued through the step consumer with a wait count. Server-side work goes through
 * D10TechAutoTest.server, and check logs each verdict while tallying pass and fail. Shared statics
 * carry state from one step to the next: the camera lock that a client tick listener enforces,
 * counter baselines taken by counts(), and the husk and npc entities that later steps reuse. plan
 * must run first, because it sets SHOT for snap, registers the listeners once and anchors every
 * arena; it ends by calling simpleFire, splices and config, in that order.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.client.fx.HandFlames;
import com.melberel.jjk.client.fx.PenStrokes;
import com.melberel.jjk.client.fx.PunchFx;
import com.melberel.jjk.client.gui.ConfigSection;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.domain.client.CounterDomainFx;
import com.melberel.jjk.domain.client.opening.OpeningSplice;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.sorcerer.TechniqueRoll;
import com.melberel.jjk.speech.Speech;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.HollowWicker;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.projectionsorcery.ProjectionSorceryTechnique;
import com.melberel.jjk.util.Scheduler;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

/**
 * FX, case C: sword and punch FX, impact frames, Black Flash, the 14.45
 * Sonic Boom route, the 14.50 Simple Domain fire, 14.51 opening splices and
 * the 14.49 config section resets. Screenshots are named r13_b14fxc_*; the
 * config values are restored afterwards.
 */
public final class B14FxcAutoTest {
  /**
   * Only static helpers and a static plan; nothing creates an instance.
   */
  private B14FxcAutoTest() {}

  /**
   * Running tallies for the whole run; plan logs both in its last step, so a FAIL is never fatal
   * and later steps still run.
   */
  static int pass = 0, fail = 0;
  /**
   * Counts exactly one of pass or fail per call, and logs detail either way so a failing value is
   * visible in the log.
   */
  static void check(String what, boolean ok, Object detail) {
    if (ok) pass++; else fail++;
    JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
  }

  // --- camera: spectator pins the frame, an ordered tick holds the view ------
  static float yaw, pitch;
  /**
   * lock gates the tick listener that rewrites the player's rotation; hooked makes plan register
   * its listeners once, since a second plan call would otherwise add duplicate listeners.
   */
  static boolean lock = false, hooked = false;

  /**
   * Thin delegates, so the scenario code can name server jobs and arena offsets briefly.
   */
  static void server(Consumer<ServerPlayer> job) { D10TechAutoTest.server(job); }
  static Vec3 at(double dx, double dy, double dz) { return D10TechAutoTest.at(dx, dy, dz); }

  /**
   * Puts the server player in spectator mode, teleports it with absolute coordinates (the empty
   * flag set), then locks the client to the same angles so the shot keeps that framing.
   */
  static void view(CameraType camera, double dx, double dy, double dz, float y, float p) {
    server(sp -> {
      sp.setGameMode(GameType.SPECTATOR);
      Vec3 pos = at(dx, dy, dz);
      sp.teleportTo(sp.level(), pos.x, pos.y, pos.z, Set.of(), y, p, true);
    });
    hold(camera, y, p);
  }

  /**
   * Stores the target angles and turns the lock on; the tick listener applies them each tick until
   * a later step sets lock to false.
   */
  static void hold(CameraType camera, float y, float p) {
    Minecraft.getInstance().options.setCameraType(camera);
    yaw = y; pitch = p; lock = true;
  }

  /**
   * Toggles only when the current state differs, so repeated calls are harmless; hud(true) hides
   * the HUD and hud(false) shows it.
   */
  static void hud(boolean hide) {
    Minecraft mc = Minecraft.getInstance();
    if (mc.gui.hud.isHidden() != hide) {
      mc.gui.hud.toggle();
    }
  }

  /**
   * A client-side main-hand swing with no attack; only the effect counters react to it.
   */
  static void swing() {
    Minecraft.getInstance().player.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
  }

  /**
   * Baselines taken by counts(), so each check compares growth since the action and not running
   * totals.
   */
  static int swings0, hits0, strokes0;

  /**
   * Call just before the action under test; a later check compares the live counters against these
   * values.
   */
  static void counts() {
    strokes0 = PenStrokes.started;
    swings0 = PunchFx.swings;
    hits0 = PunchFx.hits;
  }

  /**
   * Set by plan; snap depends on it, so snap must not run before plan.
   */
  static Consumer<String> SHOT;

  /** Takes a screenshot on the client thread. */
  static void snap(String name) {
    // Used from delayed callbacks inside server jobs, so the shot goes through the client's
    // execute queue; the r13_b14fxc_ prefix is added here, whereas direct shot calls spell it out.
    Minecraft.getInstance().execute(() -> SHOT.accept("r13_b14fxc_" + name));
  }

  // --- scenario step helpers --------------------------------------------------
  static void waitFor(BiConsumer<Integer, Runnable> step, BooleanSupplier cond, int maxTicks) {
    // Queues a zero-wait step that passes the condition and its tick limit to DevAutoTest.gate.
    step.accept(0, () -> DevAutoTest.gate(cond, maxTicks));
  }

  /** Freezes the pen strokes at debug time {@code then}, then takes a shot. */
  static void frame(BiConsumer<Integer, Runnable> step, Consumer<String> shot, float then, String name) {
    // The frozen stroke time stays set after the shot; every caller's sequence ends with a step
    // that sets debugT back to -1.
    step.accept(2, () -> PenStrokes.debugT = then);
    step.accept(1, () -> shot.accept(name));
  }

  /** Stands the player as a projection sorcery caster with infinite CE and no cooldowns. */
  static void caster(ServerPlayer p, double dx, double dz, Vec3 look) {
    // stand runs first; the flags below then go onto that caster's SorcererData.
    D10TechAutoTest.stand(p, "projection_sorcery", dx, 0, dz, look);
    SorcererData d = SorcererManager.data(p);
    d.setHeavenly(false);
    d.setAwakened(true);
    d.setAllUnlocked(true);
    d.setInfiniteCe(true);
    d.clearCooldowns();
    // Clears any active toggles left by an earlier run before the next cast.
    Casting.clearToggles(p, d);
    p.getFoodData().setFoodLevel(20);
    // Sent after every edit, so the client sees the final state at once.
    SorcererManager.sync(p);
  }

  // --- the shape numbers, off the sim's own recorded path --------------------
  /** {max sideways dev, end angle deg to the line, end distance to dummy}. */
  static double[] shape(Vec3 from, Vec3 target) {
    // Reads the route recorded by the last Sonic Boom, so it must run after a press; an empty list
    // would make path.get(size - 1) throw.
    List<Vec3> path = ProjectionSorceryTechnique.lastBoomPath;
    // f is the flat unit direction toward the target, and side is f turned a quarter turn in the
    // horizontal plane; for f = (0, 0, 1), side = (-1, 0, 0).
    Vec3 f = target.subtract(from).horizontal().normalize();
    Vec3 side = new Vec3(-f.z, 0, f.x);

    // Keeps the signed offset with the largest magnitude, so a route bowing to the left keeps its
    // negative sign.
    double dev = 0;
    for (Vec3 q : path) {
      double s = q.subtract(from).horizontal().dot(side);
      if (Math.abs(s) > Math.abs(dev)) dev = s;
    }
    Vec3 last = path.get(path.size() - 1);
    double len = 0;
    // Polyline length of the route; the look-back window is 15% of it, clamped between 1.5 and
    // 2.5, so a 20-block route uses 2.5 and an 8-block route uses 1.5.
    for (int i = 1; i < path.size(); i++) len += path.get(i - 1).distanceTo(path.get(i));
    double window = Math.clamp(len * 0.15, 1.5, 2.5);
    Vec3 back = last;
    // Walks back from the second-to-last point to the first one at least the window away from the
    // end; if none is that far, back stops at the route's first point.
    for (int i = path.size() - 2; i >= 0; i--) {
      back = path.get(i);
      if (back.subtract(last).horizontal().length() >= window) break;
    }
    Vec3 in = last.subtract(back).horizontal();
    // Angle between the final approach and the straight line; the dot product is clamped so
    // rounding cannot push acos past its domain, and a zero-length approach, such as a one-point
    // route, counts as 0 degrees.
    double ang = in.lengthSqr() < 1e-6 ? 0 : Math.toDegrees(Math.acos(
        Math.max(-1, Math.min(1, in.normalize().dot(f)))));
    // Normalises the sign to world axes: with f = (0, 0, 1), side.x = -1, so a point at +x gives s
    // < 0, and multiplying by -1 reports it as positive; when side.x is 0 the sign of side.z is
    // used.
    double sx = side.x != 0 ? Math.signum(side.x) : Math.signum(side.z);
    return new double[] {dev * sx, ang, last.subtract(target).horizontal().length()};
  }

  /**
   * Queues three steps: stage the arena, cast and check the route, then a wait long enough for the
   * watcher and the delayed check. side is 0 to skip the open-side check, or the sign the sideways
   * value must take.
   */
  static void boom(BiConsumer<Integer, Runnable> step, String what, double z0,
      double hx, double hz, int side, Consumer<ServerPlayer> stage) {
    step.accept(10, () -> server(p -> {
      B13FxAutoTest.clear(p);
      if (stage != null) stage.accept(p);
      // Recreated on every run because stage blocks and clear() change the arena between routes.
      husk = TechCAutoTest.dummy(p, hx, hz, 600);
      caster(p, 0, z0, husk.position().add(0, 1, 0));
    }));
    step.accept(10, () -> server(p -> {
      // Reset per run because hp0 and through are static and shared by every boom call.
      hp0 = husk.getHealth();
      through = false;
      // Both positions are captured before the press, so the reference line is the pre-cast
      // layout.
      Vec3 from = p.position();
      Vec3 target = husk.position();
      Casting.press(p, SorcererManager.data(p),
          MoveRef.parse("projection_sorcery/sonic_boom"), husk);
      double[] s = shape(from, target);
      JJK.LOGGER.info("[R13] info {} route ({} pts): sideways {} blocks, comes in at {} deg, ends {} off: {}",
          what, ProjectionSorceryTechnique.lastBoomPath.size(),
          String.format("%.1f", s[0]), String.format("%.0f", s[1]), String.format("%.1f", s[2]),
          ProjectionSorceryTechnique.lastBoomPath);
      // Thresholds: at least 2.5 blocks off the straight line, and an approach at least 50 degrees
      // from it.
      check("14.45 " + what + ": the route bends out wide (no straight line)",
          Math.abs(s[0]) >= 2.5, String.format("%.1f blocks out", s[0]));
      check("14.45 " + what + ": ...and comes in on the target's side",
          s[1] >= 50, String.format("%.0f deg off the line", s[1]));
      if (side != 0) {
        check("14.45 " + what + ": ...on the open side",
            Math.signum(s[0]) == side, String.format("%.1f", s[0]));
      }
      // watch the whole flight, then see what it did
      Scheduler.repeat(40, k -> {
        // Returning true keeps the watcher on for its whole span, so a single tick inside a block
        // marks the run.
        if (TechCAutoTest.blocked(p, p.position())) through = true;
        return true;
      });
      // Runs at 38, inside the 40-long watch, so through already holds the flight's verdict.
      TechCAutoTest.later(38, () -> check("14.45 " + what + ": ...he runs it and slams into the target",
          husk.getHealth() < hp0 && !through,
          String.format("hp %.0f -> %.0f, %.1f from it, through a block: %s",
              hp0, husk.getHealth(), p.position().distanceTo(husk.position()), through)));
    }));
    // Leaves room for the flight and the delayed check before the next boom reuses husk, hp0 and
    // through.
    step.accept(50, () -> {});
  }

  /**
   * six0 and pair0 save the config values that config restores at the end; hp0 is the target's
   * health before a cast.
   */
  static double six0, pair0;
  static float hp0;
  /** Watcher verdict: did he ever stand inside a wall while running it? */
  static boolean through;
  static Mob husk;
  /**
   * Reused by later steps, which discard or replace it; it must be assigned before any step that
   * reads it.
   */
  static SorcererNpc npc;

  // --- 14.50: CE fire off the Simple Domain's circle --------------------------
  static void simpleFire(BiConsumer<Integer, Runnable> step, Consumer<String> shot) {
    // Two Simple Domains (the player's and the NPC's) give the two circles the check counts.
    step.accept(10, () -> server(p -> {
      B13FxAutoTest.clear(p);
      caster(p, 0, 0, at(0, 1, 5));
      D10TechAutoTest.stand(p, "limitless", 0, 0, 0, at(0, 1, 5));
      npc = R5AutoTest.npc(p, NpcKind.MIWA, 6, 3, false);
      // re-show both Simple Domains every 10 ticks so the circles stay up
      int[] t = {0};
      Scheduler.repeat(200, k -> {
        // Shows again only on every tenth call, enough to keep both circles standing.
        if (t[0]++ % 10 == 0) {
          HollowWicker.show(p, HollowWicker.Variant.SIMPLE, true, 2.21);
          // Skipped once the NPC is dead, so a killed NPC's circle is not shown again.
          if (npc.isAlive()) HollowWicker.show(npc, HollowWicker.Variant.SIMPLE, true, 2.21);
        }
        return t[0] < 200;
      });
    }));
    step.accept(30, () -> {
      // The count must exceed 150 cubes with both circles up.
      check("14.50 CE fire rises off the Simple Domain's circle (two circles)",
          CounterDomainFx.fireCubes > 150, CounterDomainFx.fireCubes + " cubes");
      TechCAutoTest.watch(Minecraft.getInstance().player, 150, 6.5, 3.2);
    });
    step.accept(15, () -> shot.accept("r13_b14fxc_simple_fire_3p"));
    step.accept(2, () -> TechCAutoTest.watch(Minecraft.getInstance().player, 30, 4.5, 1.6));
    step.accept(15, () -> shot.accept("r13_b14fxc_simple_fire_low"));
    step.accept(2, TechCAutoTest::unwatch);
    step.accept(5, () -> hold(CameraType.FIRST_PERSON, 0, 45));
    step.accept(15, () -> shot.accept("r13_b14fxc_simple_fire_1p"));
    // The long wait outlasts the re-show repeat, so the circles fall before the check that the
    // fire has gone.
    step.accept(160, () -> lock = false);
    step.accept(1, () -> check("14.50 ...and it goes when the circle falls",
        CounterDomainFx.fireCubes == 0, CounterDomainFx.fireCubes));
  }

  // --- 14.51: an N-domain brawl, slice per opener -----------------------------
  static void splices(BiConsumer<Integer, Runnable> step, Consumer<String> shot) {
    // Parallel arrays: who[i] stands at at[i], and a brawl of n openers uses the first n entries.
    NpcKind[] who = {NpcKind.YUTA, NpcKind.RYU, NpcKind.URO, NpcKind.MEGUMI};
    double[][] at = {{0.5, 0.5}, {-4.5, -2.5}, {4.5, -2.5}, {0.5, -5.5}};
    for (int n = 2; n <= 4; n++) {
      // Effectively final copy of n for the lambdas below.
      int count = n;
      step.accept(10, () -> server(p -> {
        B13DomAutoTest.stage(p);
        p.setGameMode(GameType.SURVIVAL);
        for (int i = 0; i < count; i++) {
          B13DomAutoTest.npc(p.level(), who[i], at[i][0], at[i][1]);
        }
      }));
      step.accept(20, () -> hud(false));
      // the first opens, the rest answer a few ticks later
      step.accept(2, () -> server(p -> {
        List<LivingEntity> c = B13DomAutoTest.CASTERS;
        // The first caster opens against the second; the others answer in the next step.
        DomainManager.forceExpand(c.get(0),
            c.get(0).getData(ModAttachments.SORCERER).domainTechnique().domain(), c.get(1));
      }));
      step.accept(12, () -> server(p -> {
        List<LivingEntity> c = B13DomAutoTest.CASTERS;
        for (int i = 1; i < count; i++) {
          // Only those not yet in a domain expand, so no caster opens twice.
          if (DomainManager.domainOf(c.get(i)) == null) {
            DomainManager.forceExpand(c.get(i),
                c.get(i).getData(ModAttachments.SORCERER).domainTechnique().domain(), c.get(0));
          }
        }
      }));
      step.accept(26, () -> {
        int i = OpeningSplice.firstIndex, k = OpeningSplice.sliceCount;
        float share = OpeningSplice.firstShare;
        // 2: the first opener gets the bigger half. 3+: it sits in a middle slot.
        boolean middle = count == 2 ? share > 0.55f : (count == 3 ? i == 1 : i == 1 || i == 2);
        // share must also beat an even split by 5%: with 3 openers, 1.05 / 3 = 0.35 against an
        // even 0.333.
        check("14.51 " + count + " openers: the first (Yuta) holds the middle, in the bigger panel",
            k == count && middle && share > 1.05f / count,
            "slot " + i + " of " + k + ", " + Math.round(share * 100) + "% wide");
        // At least 95% of the screen covered, with every bubble inside its slice.
        check("14.51 ...the slices still fill the screen, every bubble inside its slice",
            OpeningSplice.coverage > 0.95f && OpeningSplice.bubblesFit, OpeningSplice.coverage);
        shot.accept("r13_b14fxc_splice_" + count);
      });
      // Queues its own steps between this brawl and the next.
      B13DomAutoTest.restore(step);
      step.accept(5, () -> hud(true));
    }
  }

  // --- 14.49: the config GUI's reset buttons + confirmation screen ------------
  static void press(AbstractWidget w) {
    // Anything that is not a Button is ignored, so a lookup that finds no button makes this a
    // no-op; the synthetic click lands one pixel inside the button's corner.
    if (w instanceof Button b) {
      b.onPress(new MouseButtonEvent(b.getX() + 1, b.getY() + 1,
          new MouseButtonInfo(1, 0)));
    }
  }

  static AbstractWidget button(String text) {
    // Searches the screen that is open when called, so the preceding step must already have opened
    // it.
    return RelCfgAutoTest.firstButton(Minecraft.getInstance().gui.screen(), text);
  }

  static void config(BiConsumer<Integer, Runnable> step, Consumer<String> shot) {
    step.accept(5, () -> {
      lock = false;
      hud(false);
      // Saves the originals, then sets non-default values so the reset buttons have something to
      // revert.
      six0 = Config.SIX_EYES_CHANCE.get();
      pair0 = Config.PAIR_CHANCE.get();
      Config.SIX_EYES_CHANCE.set(0.5);
      Config.PAIR_CHANCE.set(0.05);
      // open the real config GUI
      ModContainer container = ModList.get().getModContainerById("jjk").orElseThrow();
      var factory = container.getCustomExtension(IConfigScreenFactory.class).orElseThrow();
      // Opened with no parent screen.
      Minecraft.getInstance().gui.setScreen(factory.createScreen(container, null));
    });
    // into a section: each option row carries its own reset
    step.accept(5, () -> press(button("World Rules")));
    // then the Awakening sub-section
    step.accept(5, () -> press(button("Awakening")));
    step.accept(5, () -> {
      Map<String, Button> b = ConfigSection.RESETS;
      Button six = b.get("sixEyesChance");
      // Counts reset buttons that are inactive, meaning options already at their default.
      long greyed = b.values().stream().filter(x -> !x.active).count();
      check("14.49 every option of a section has its own reset button (sub-sections open with them too)",
          Minecraft.getInstance().gui.screen() instanceof ConfigSection && b.size() >= 3, b.keySet());
      check("14.49 ...live on a changed option, greyed on those at their default",
          six != null && six.active && greyed > 0, (six == null ? "-" : six.active) + ", " + greyed + " greyed");
      shot.accept("r13_b14fxc_config_resets");
      press(six); // one-click revert, no dialog
    });
    step.accept(3, () -> {
      Button six = ConfigSection.RESETS.get("sixEyesChance");
      // Exact == on the double: the reset must land on exactly 0.33.
      check("14.49 the option's reset puts it back to its default (and greys out)",
          Config.SIX_EYES_CHANCE.get() == 0.33 && six != null && !six.active, Config.SIX_EYES_CHANCE.get());
      press(button("Undo")); // Undo brings the old value back
    });
    step.accept(3, () -> {
      check("14.49 ...and Undo brings the change back",
          Config.SIX_EYES_CHANCE.get() == 0.5, Config.SIX_EYES_CHANCE.get());
      press(button("Reset section"));
    });
    step.accept(5, () -> {
      // PAIR_CHANCE still at 0.05 shows the confirm screen came before any change.
      check("14.49 \"Reset section\" asks first",
          Minecraft.getInstance().gui.screen() instanceof ConfirmScreen
              && Config.PAIR_CHANCE.get() == 0.05, Minecraft.getInstance().gui.screen());
      shot.accept("r13_b14fxc_config_reset_confirm");
      press(button("Yes"));
    });
    step.accept(5, () -> {
      // Reads through TechniqueRoll and compares exact floats, so the defaults must reach the roll
      // code and not just the config.
      check("14.49 ...then every option of the section is back to its default",
          Minecraft.getInstance().gui.screen() instanceof ConfigSection
              && TechniqueRoll.pairChance() == 0.005f && TechniqueRoll.sixEyesChance() == 0.2f,
          Config.PAIR_CHANCE.get() + " / " + Config.SIX_EYES_CHANCE.get());
      shot.accept("r13_b14fxc_config_after_reset");
    });
    step.accept(2, () -> {
      // Restores the saved values whatever the checks found, then closes the screen and hides the
      // HUD.
      Config.SIX_EYES_CHANCE.set(six0);
      Config.PAIR_CHANCE.set(pair0);
      Minecraft.getInstance().gui.setScreen(null);
      hud(true);
    });
  }

  // --- the plan ----------------------------------------------------------------
  public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command, Consumer<String> shot) {
    // Set on every call so snap uses the current run's shot consumer.
    SHOT = shot;
    if (!hooked) {
      hooked = true;
      // Registered together with the camera hook, once for the whole session.
      NeoForge.EVENT_BUS.addListener(InventoryCurseAutoTest::tick);
      // while locked, pin the player's view every client tick
      NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
        LocalPlayer p = Minecraft.getInstance().player;
        if (!lock || p == null) return;
        // Sets the current and the previous rotation, so frame interpolation has no old angle to
        // blend from and the view holds still.
        p.setYRot(yaw);
        p.yRotO = yaw;
        p.setXRot(pitch);
        p.xRotO = pitch;
        p.setYHeadRot(yaw);
      });
    }

    step.accept(100, () -> {});
    // anchor the arena at the reset position if there is one, else at the player
    step.accept(30, () -> server(p -> {
      // The arena always sits at height 150, above the reset point or the player.
      BlockPos at = DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition();
      D10TechAutoTest.base = new BlockPos(at.getX(), 150, at.getZ());
      R5AutoTest.base = D10TechAutoTest.base; // R5's arena follows the same anchor
      B13DomAutoTest.base = D10TechAutoTest.base.above(); // ...with the domain stage 1 block up
      B13FxAutoTest.clear(p);
      // Fixed conditions: noon, no time advance, no spawns, clear weather, no command feedback and
      // no mob griefing.
      for (String c : List.of("time set noon", "gamerule advance_time false",
          "gamerule spawn_mobs false", "weather clear",
          "difficulty normal", "gamerule send_command_feedback false",
          "gamerule mob_griefing false")) {
        D10TechAutoTest.run(p, c);
      }
      Speech.chatterOn = false; // no NPC chatter
      p.removeAllEffects();
      SorcererData d = SorcererManager.data(p);
      d.setAwakened(true);
      d.setHeavenly(false);
      // A level 45 limitless user with finite CE, filled to maximum for the opening cases.
      d.setInfiniteCe(false);
      d.setLevel(45);
      d.setFingers(0);
      d.setTechniques(List.of("limitless"));
      d.setCe(d.maxCe());
      SorcererManager.sync(p);
    }));
    // bare-fisted swings draw nothing
    step.accept(1, () -> hud(true));
    step.accept(10, () -> {
      server(p -> {
        p.setGameMode(GameType.SURVIVAL);
        Vec3 v = at(0, 0, -8);
        // Faces yaw 180 and pitch -15, the same angles hold locks below.
        p.teleportTo(p.level(), v.x, v.y, v.z, Set.of(), 180, -15, true);
        // Empty main hand for the bare-fisted case.
        p.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
      });
      hold(CameraType.THIRD_PERSON_FRONT, 180, -15);
    });
    step.accept(10, () -> {
      counts();
      swing();
    });
    // Both the swing and stroke counters must stay flat.
    step.accept(4, () -> check("14.46 a bare-fisted swing still draws nothing",
        PunchFx.swings == swings0 && PenStrokes.started == strokes0,
        (PunchFx.swings - swings0) + " swings, " + (PenStrokes.started - strokes0) + " strokes"));
    // A diamond sword for the armed swing.
    step.accept(25, () -> server(p -> p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.DIAMOND_SWORD))));
    step.accept(5, () -> {
      counts();
      swing();
    });
    // Waits until the sword swing registers before the frozen frames.
    waitFor(step, () -> PunchFx.swings > swings0, 10);
    // 15.3 — a sword swing: third person first, then first person
    step.accept(1, () -> {
      // The swing counter grows while strokes stay flat.
      check("15.3 a sword swing whooshes but draws no swoosh",
          PunchFx.swings > swings0 && PenStrokes.started == strokes0,
          PenStrokes.started - strokes0);
      // Freezes the strokes early for the first third-person frame.
      PenStrokes.debugT = 0.15f;
    });
    step.accept(1, () -> shot.accept("r13_b14fxc_swing_f5_a"));
    frame(step, shot, 0.30f, "r13_b14fxc_swing_f5_b");
    frame(step, shot, 0.60f, "r13_b14fxc_swing_f5_c");
    step.accept(1, () -> PenStrokes.debugT = -1);
    step.accept(25, () -> {
      hold(CameraType.FIRST_PERSON, 180, -15);
      hud(false);
    });
    step.accept(5, () -> {
      counts();
      swing();
    });
    waitFor(step, () -> PunchFx.swings > swings0, 10);
    frame(step, shot, 0.20f, "r13_b14fxc_swing_1p_a");
    frame(step, shot, 0.40f, "r13_b14fxc_swing_1p_b");
    step.accept(1, () -> PenStrokes.debugT = -1);
    // an NPC's sword blow: the whoosh + burst on landing
    step.accept(20, () -> hud(true));
    step.accept(10, () -> server(p -> {
      // The husk target, with the NPC just in front of it.
      husk = D10TechAutoTest.mob(p, EntityTypes.HUSK, 0, -10, 400, false);
      npc = B14FxaAutoTest.facing(p, NpcKind.MIWA, 0, -8.6);
    }));
    // A side view of the NPC's blow.
    step.accept(20, () -> view(CameraType.FIRST_PERSON, 3.4, 0.5, -9.3, 90, 4));
    step.accept(1, () -> {
      counts();
      // A direct server-side melee hit on the husk, skipping any AI targeting.
      server(p -> npc.doHurtTarget(p.level(), husk));
    });
    waitFor(step, () -> PunchFx.hits > hits0, 20);
    step.accept(1, () -> {
      check("14.46 an NPC's sword blow lands with the impact burst (and its whoosh)",
          PunchFx.hits > hits0 && PunchFx.swings > swings0,
          (PunchFx.hits - hits0) + " hits, " + (PunchFx.swings - swings0) + " swings");
      PenStrokes.debugT = 0.15f;
    });
    step.accept(1, () -> shot.accept("r13_b14fxc_npc_sword_a"));
    frame(step, shot, 0.35f, "r13_b14fxc_npc_sword_b");
    step.accept(1, () -> PenStrokes.debugT = -1);
    // 14.46 — a bare-fisted NPC blow burns its fist but shows no burst, no swoosh
    step.accept(20, () -> server(p -> {
      npc.discard();
      npc = B14FxaAutoTest.facing(p, NpcKind.YUJI, 0, -8.6);
    }));
    step.accept(20, () -> {});
    step.accept(1, () -> {
      counts();
      server(p -> npc.doHurtTarget(p.level(), husk));
    });
    // Waits until either hand's flame passes 0.2; the check then needs only 0.05, allowing for
    // fade.
    waitFor(step, () -> Math.max(HandFlames.strength(npc.getId(), true, 1), HandFlames.strength(npc.getId(), false, 1)) > 0.2f, 15);
    step.accept(8, () -> check("14.46 a bare-fisted NPC blow: no burst, no swoosh (the fist still burns)",
        PunchFx.hits == hits0 && PunchFx.swings == swings0
            && Math.max(HandFlames.strength(npc.getId(), true, 1), HandFlames.strength(npc.getId(), false, 1)) > 0.05f,
        (PunchFx.hits - hits0) + " hits"));
    // 15.4 — the impact burst frame by frame, then a plain one
    step.accept(20, () -> {
      npc.discard();
      view(CameraType.FIRST_PERSON, 2.1, 0.6, -7.9, 135, 6);
    });
    step.accept(15, () -> {});
    step.accept(1, () -> {
      counts();
      PenStrokes.debugT = 0.10f;
      // Called straight through Fx so the burst frames show without a fight; the later plain burst
      // passes false instead of true.
      server(p -> Fx.punchHit(p.level(), husk.position().add(0, 1.2, 0), new Vec3(0, 0, -1),
          0x2FE2FF, 1.4f, true));
    });
    waitFor(step, () -> PunchFx.hits > hits0, 20);
    // Six frozen times across the burst, named impact_f1 to impact_f6.
    float[] frames = {0.06f, 0.18f, 0.35f, 0.55f, 0.75f, 0.9f};
    for (int i = 0; i < frames.length; i++) {
      frame(step, shot, frames[i], "r13_b14fxc_impact_f" + (i + 1));
    }
    step.accept(1, () -> PenStrokes.debugT = -1);
    step.accept(20, () -> view(CameraType.FIRST_PERSON, 4.5, 0.6, -5.5, 135, 6));
    step.accept(10, () -> {
      PenStrokes.debugT = 0.25f;
      server(p -> Fx.punchHit(p.level(), husk.position().add(0, 1.2, 0), new Vec3(0, 0, -1),
          0xFFFFFF, 1.0f, false));
    });
    step.accept(3, () -> shot.accept("r13_b14fxc_impact_plain"));
    step.accept(1, () -> PenStrokes.debugT = -1);
    // 15.4 — Black Flash
    step.accept(20, () -> view(CameraType.FIRST_PERSON, 2.1, 0.6, -7.9, 135, 6));
    step.accept(10, () -> {
      PenStrokes.debugT = 0.15f;
      server(p -> Fx.blackFlash(p.level(), husk.position().add(0, 1.2, 0),
          new Vec3(0, 0, -1), 1.0f, husk));
    });
    step.accept(3, () -> shot.accept("r13_b14fxc_black_flash_a"));
    frame(step, shot, 0.40f, "r13_b14fxc_black_flash_b");
    step.accept(1, () -> PenStrokes.debugT = -1);
    // a Jujutsu move with bare fists
    step.accept(30, () -> server(p -> {
      // Limitless again, next to the husk and facing it, for the taijutsu move.
      D10TechAutoTest.stand(p, "limitless", 0, 0, -8, husk.position().add(0, 1, 0));
      p.getFoodData().setFoodLevel(20);
    }));
    step.accept(5, () -> {
      // Unlocks so the move's own motion drives the view.
      lock = false;
      Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON);
    });
    step.accept(1, () -> {
      counts();
      // Cast with bare fists; the burst and whoosh counters are checked next.
      server(p -> Casting.press(p, SorcererManager.data(p), MoveRef.parse("taijutsu/combination"), husk));
    });
    waitFor(step, () -> PunchFx.hits > hits0, 30);
    step.accept(1, () -> {
      check("14.46 a Jujutsu move (bare fists) gets the whoosh and the burst",
          PunchFx.swings > swings0 && PunchFx.hits > hits0,
          (PunchFx.swings - swings0) + " swings, " + (PunchFx.hits - hits0) + " hits");
      PenStrokes.debugT = 0.30f;
    });
    step.accept(2, () -> shot.accept("r13_b14fxc_jujutsu_combo"));
    step.accept(1, () -> PenStrokes.debugT = -1);

    // 14.45 — the wall-adapting Sonic Boom
    step.accept(5, () -> {
      lock = false;
      hud(true);
      Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON);
    });
    // open ground, twice
    boom(step, "open ground", -9, 0, 9, 0, null);
    boom(step, "open ground (again)", -9, 0, 9, 0, null);
    // a short run
    boom(step, "a short run", -3, 0, 4, 0, null);
    // straight wall between them: he skirts the end
    boom(step, "a wall in the way", -8, 0, 8, 0, p -> {
      BlockPos b = D10TechAutoTest.base;
      // A 7-wide, 4-high wall across the line at the base's z, between the caster at -8 and the
      // target at +8.
      D10TechAutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:stone",
          b.getX() - 3, b.getY() + 1, b.getZ(), b.getX() + 3, b.getY() + 4, b.getZ()));
    });
    // a wall down one side: the route takes the open side
    boom(step, "a wall down one side", -9, 0, 9, -1, p -> {
      BlockPos b = D10TechAutoTest.base;
      // A wall along the route at x + 3; with f along +z a positive sideways value means +x, so
      // side -1 expects the route to swing to the open -x side.
      D10TechAutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:stone",
          b.getX() + 3, b.getY() + 1, b.getZ() - 10, b.getX() + 3, b.getY() + 4, b.getZ() + 12));
    });
    // shots of the boom: first person, then a third-person chase
    step.accept(10, () -> server(p -> {
      B13FxAutoTest.clear(p);
      husk = TechCAutoTest.dummy(p, 0, 9, 600);
      caster(p, 0, -9, husk.position().add(0, 1, 0));
    }));
    step.accept(10, () -> server(p -> {
      Casting.press(p, SorcererManager.data(p), MoveRef.parse("projection_sorcery/sonic_boom"), husk);
      // The first-person shot three ticks after the cast, mid-flight.
      TechCAutoTest.later(3, () -> snap("boom_1p"));
    }));
    step.accept(50, () -> server(p -> {
      husk.discard();
      husk = TechCAutoTest.dummy(p, 0, 9, 600);
      caster(p, 0, -9, husk.position().add(0, 1, 0));
    }));
    step.accept(10, () -> {
      // A chase camera for the third-person shots of the same cast.
      TechCAutoTest.watch(Minecraft.getInstance().player, 160, 7, 4.5);
      server(p -> {
        Casting.press(p, SorcererManager.data(p), MoveRef.parse("projection_sorcery/sonic_boom"), husk);
        TechCAutoTest.later(4, () -> snap("boom_3p"));
        TechCAutoTest.later(11, () -> snap("boom_run_3p"));
      });
    });
    step.accept(50, TechCAutoTest::unwatch);

    // 14.45 — Naoya's Sonic Boom, seen from above
    step.accept(10, () -> server(p -> {
      B13FxAutoTest.clear(p);
      husk = TechCAutoTest.dummy(p, 0, 9, 600);
      npc = R5AutoTest.npc(p, NpcKind.NAOYA, 0, -9, false);
      // Turns the NPC to yaw 0 and pitch 0 before its cast.
      npc.snapTo(npc.getX(), npc.getY(), npc.getZ(), 0, 0);
    }));
    // Straight down from 22 blocks up, pitch 90.
    step.accept(20, () -> view(CameraType.FIRST_PERSON, 0, 22, 0, 0, 90));
    step.accept(20, () -> server(p -> {
      LivingEntity n = npc;
      SorcererData nd = n.getData(ModAttachments.SORCERER);
      nd.setAllUnlocked(true);
      nd.setInfiniteCe(true);
      nd.clearCooldowns();
      // Resets the route to a straight two-point line, so the check cannot pass on the player's
      // earlier path; if the NPC's cast records nothing, the sideways value comes out 0 and the
      // check fails.
      ProjectionSorceryTechnique.lastBoomPath = List.of(n.position(), husk.position());
      Casting.press(n, nd, MoveRef.parse("projection_sorcery/sonic_boom"), husk);
      JJK.LOGGER.info("[R13] info Naoya's route: {}", ProjectionSorceryTechnique.lastBoomPath);
      check("14.45 an NPC's Sonic Boom bends too", Math.abs(shape(n.position(), husk.position())[0]) >= 2.5,
          String.format("%.1f", shape(n.position(), husk.position())[0]));
      TechCAutoTest.later(5, () -> snap("boom_above"));
      TechCAutoTest.later(13, () -> snap("boom_above_run"));
    }));
    step.accept(40, () -> {});

    // The remaining sections run in this order after the boom shots.
    simpleFire(step, shot);
    splices(step, shot);
    config(step, shot);

    step.accept(5, () -> {
      lock = false;
      // The final tally for the whole run.
      JJK.LOGGER.info("[R13] b14_fxc DONE pass={} fail={}", pass, fail);
    });
  }
}
