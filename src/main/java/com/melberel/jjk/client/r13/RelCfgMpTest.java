package com.melberel.jjk.client.r13;

import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.client.ClientInput;
import com.melberel.jjk.client.gui.ConfigHub;
import com.melberel.jjk.client.gui.KoganeHelp;
import com.melberel.jjk.client.gui.NpcBossBars;
import com.melberel.jjk.client.gui.SorcererScreen;
import com.melberel.jjk.entity.curse.Morph;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.MoveRef;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * Test à deux vrais clients (-Djjk.mptest=A|B) : chaque client agit sur SON joueur, vérifie ce
 * que le serveur a fait et regarde ce que fait l'autre joueur.
 */
public final class RelCfgMpTest {
  public static final String ROLE = System.getProperty("jjk.mptest");

  static int pass;
  static int fail;

  static void check(String what, boolean ok, Object detail) {
    if (ok) pass++; else fail++;
    JJK.LOGGER.info("[R13] {} mp{} {} ({})", ok ? "PASS" : "FAIL", ROLE, what, detail);
  }

  static boolean isRoleA() {
    return "A".equals(ROLE);
  }

  // --- planification --------------------------------------------------------

  static int tickIndex = -1;
  static int together = 0;
  static final TreeMap<Integer, List<Runnable>> PLAN = new TreeMap<>();

  /**
   * Each step is wrapped so that an exception is recorded as a failed check and later steps in the
   * same tick and later ticks still run. Several steps may share a tick; they run in the order
   * they were added.
   */
  static void at(int tick, Runnable r) {
    PLAN.computeIfAbsent(tick, k -> new ArrayList<>()).add(() -> {
      try {
        r.run();
      } catch (Exception e) {
        JJK.LOGGER.error("[R13] mp step failed", e);
        check("step at " + tick + " ran", false, e.toString());
      }
    });
  }

  static void cmd(String c) {
    Minecraft.getInstance().player.connection.sendCommand(c);
  }

  static void shot(String name) {
    Minecraft mc = Minecraft.getInstance();
    Screenshot.grab(mc.gameDirectory, "jjk_r13_mp" + ROLE + "_" + name
        + ".png", mc.gameRenderer.mainRenderTarget(), 1,
      msg -> JJK.LOGGER.info("[AutoTest] saved mp{} {}", ROLE, name));
  }

  static SorcererData data() {
    return Minecraft.getInstance().player.getData(ModAttachments.SORCERER);
  }

  static Player other() {
    Minecraft mc = Minecraft.getInstance();
    for (Player p : mc.level.players()) {
      if (p != mc.player) return p;
    }
    return null;
  }

  static void face(Entity target) {
    LocalPlayer me = Minecraft.getInstance().player;
    // This returns before any position is read, so a missing other player leaves the view
    // unchanged.
    if (target == null) return;
    double dx = target.getX() - me.getX();
    double dz = target.getZ() - me.getZ();
    // The yaw follows the game's convention, where 0 faces +z. For a target straight ahead along
    // +z, atan2(-0, dz) gives 0 degrees.
    float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
    me.setYRot(yaw);
    me.setYHeadRot(yaw);
    me.setXRot(5F);
  }

  /**
   * Only the four move slots are searched. With no move names given, any slot of that technique
   * matches, and the first match in slot order wins. The result is -1 when nothing matches.
   */
  static int slotOf(String tech, String... moves) {
    SorcererData d = data();
    for (int i = 0; i < 4; i++) {
      MoveRef r = d.slot(i);
      if (r != null && r.tech().equals(tech)
          && (moves.length == 0 || List.of(moves).contains(r.move()))) return i;
    }
    return -1;
  }

  // --- orchestration --------------------------------------------------------

  /** Appelé à chaque tick client : lance le plan puis exécute les étapes du tick courant. */
  public static void tick(Minecraft mc) {
    if (mc.player == null || mc.level == null || mc.getConnection() == null) return;
    // Both clients start their plans only after seeing two or more players online for 100
    // consecutive ticks; any drop below two resets the count, so a brief disconnect delays the
    // start instead of starting early.
    if (tickIndex < 0) {
      // on attend 100 ticks d'affilée avec au moins deux joueurs en ligne
      together = mc.getConnection().getOnlinePlayers().size() >= 2 ? together + 1 : 0;
      if (together < 100) return;
      tickIndex = 0;
      // Without this, a client window losing focus would open the pause menu and cover the
      // screenshots and screen checks.
      mc.options.pauseOnLostFocus = false;
      plan();
      JJK.LOGGER.info("[R13] mp{} start ({} players)", ROLE,
        mc.getConnection().getOnlinePlayers().size());
    }
    // The counter advances every tick even when no step is scheduled, so a step's tick is an
    // offset from the moment both players were seen together for 100 ticks, not an absolute game
    // tick.
    List<Runnable> now = PLAN.remove(tickIndex++);
    if (now != null) now.forEach(Runnable::run);
  }

  static double worst = 0;
  static float ownHp = 0f;

  static void plan() {
    // ---- rôle A : prépare le monde ------------------------------------------
    if (isRoleA()) {
      at(0, () -> {
        for (String c : List.of(
            "gamerule spawn_mobs false", "gamerule advance_time false", "time set noon",
            "weather clear", "gamerule send_command_feedback false", "gamerule keep_inventory false",
            "gamerule mob_griefing false", "gamemode survival @a", "effect give @a resistance infinite 4 true",
            "effect give @a regeneration infinite 2 true", "jjk technique RelA limitless",
            "jjk technique RelB divergent_fist", "jjk unlock @a all", "jjk level @a 120", "jjk god @a",
            "tp RelA 0 -60 0 0 0", "tp RelB 0 -60 8 180 0")) cmd(c);
      });
    }

    // ---- vérifications : données du serveur, règles du monde, l'autre joueur -
    at(70, () -> {
      Minecraft mc = Minecraft.getInstance();
      SorcererData d = data();
      check("the server's record of me arrives (technique, level)",
        d.awakened() && d.techniqueIds().contains(isRoleA() ? "limitless" : "divergent_fist"),
        d.techniqueIds() + " level " + d.level());
      // This passes only if the value 0.5 set on the server has reached the client, so it depends
      // on the server's configuration file holding that value.
      check("the world rules are synced from the server (jjk-server.toml sixEyesChance = 0.5 there)",
        Config.SPEC.isLoaded() && Config.SIX_EYES_CHANCE.get() == 0.5,
        Config.SPEC.isLoaded() ? Config.SIX_EYES_CHANCE.get() : "not loaded");
      check("the other player is in view", other() != null, mc.level.players().size());
      // 13.23 : la Window's Report doit être dans l'inventaire
      net.minecraft.world.item.ItemStack map = net.minecraft.world.item.ItemStack.EMPTY;
      for (net.minecraft.world.item.ItemStack st : mc.player.getInventory()) {
        if (st.is(net.minecraft.world.item.Items.FILLED_MAP)) map = st;
      }
      check("13.23 a Window's Report to my own finger shrine (given on first join)",
        !map.isEmpty() && map.getHoverName().getString().contains("Window's Report"),
        map.getHoverName().getString());
      SorcererScreen.openOn("MOVES", null);
    });
    at(90, () -> shot("menu"));
    at(95, () -> Minecraft.getInstance().gui.setScreen(null));

    // 13.23 : on jette le rapport depuis la barre ; il doit revenir dans l'inventaire.
    at(100, () -> {
      Minecraft mc = Minecraft.getInstance();
      net.minecraft.world.entity.player.Inventory inv = mc.player.getInventory();
      for (int hotbar = 0; hotbar < 9; hotbar++) {
        if (inv.getItem(hotbar).is(net.minecraft.world.item.Items.FILLED_MAP)) {
          inv.setSelectedSlot(hotbar);
        }
      }
    });
    at(106, () -> {
      Minecraft mc = Minecraft.getInstance();
      if (mc.player.getInventory().getSelectedItem().is(net.minecraft.world.item.Items.FILLED_MAP)) {
        // The true argument asks to drop the whole selected stack, not a single item.
        mc.gameMode.dropItem(mc.player, true);
      } else {
        JJK.LOGGER.info("[R13] info mp{} no report in the hotbar to throw", ROLE);
      }
    });
    at(130, () -> {
      Minecraft mc = Minecraft.getInstance();
      boolean has = false;
      for (net.minecraft.world.item.ItemStack st : mc.player.getInventory()) {
        if (st.is(net.minecraft.world.item.Items.FILLED_MAP)) has = true;
      }
      check("13.23 the report can't be thrown away (it comes straight back)", has, "");
      // Selecting slot 8 moves the selection off the returned map before the later casting steps.
      mc.player.getInventory().setSelectedSlot(8);
    });

    // ---- A lance une technique Limitless (red/blue de préférence), B regarde -
    if (isRoleA()) {
      at(140, () -> {
        face(other());
        // A red or blue slot is tried first. If neither exists, the first Limitless slot of any
        // kind is used. If there is none, nothing is cast and only the log line shows it.
        int s = slotOf("limitless", "red", "blue");
        if (s < 0) s = slotOf("limitless");
        JJK.LOGGER.info("[R13] info mpA casting slot {} = {}", s, s < 0 ? "-" : data().slot(s));
        if (s >= 0) {
          ClientInput.send(0, s, true);
          int slot = s;
          // A step may schedule another step while it is running. That works only for a tick later
          // than the current one, because the current tick's list has already been removed from
          // the plan.
          at(170, () -> ClientInput.send(0, slot, false));
        }
      });
    }
    if (!isRoleA()) {
      at(150, () -> {
        face(other());
        // captures à la première personne
        Minecraft.getInstance().options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
      });
      at(172, () -> shot("sees_A_cast"));
      at(185, () -> shot("sees_A_cast2"));
    }
    // A envoie l'entrée 3 puis prend de l'élan vers le haut ; B observe d'en bas.
    if (isRoleA()) {
      at(200, () -> ClientInput.send(3, 0, true));
      at(205, () -> Minecraft.getInstance().player.setDeltaMovement(0, 0.8, 0));
    }
    if (!isRoleA()) {
      at(235, () -> {
        face(other());
        Minecraft.getInstance().player.setXRot(-25F);
        shot("sees_A_fly");
      });
    }
    if (isRoleA()) at(250, () -> ClientInput.send(3, 0, true));

    // ---- A déclenche l'entrée 1 face à B ; les deux écrans photographient le domaine
    if (isRoleA()) {
      at(300, () -> {
        face(other());
        ClientInput.send(1, 0, true);
      });
    }
    if (!isRoleA()) at(300, () -> face(other()));

    at(330, () -> shot("domain_opening"));
    at(400, () -> shot("domain_open"));

    // ---- A meurt ---------------------------------------------------------------
    if (isRoleA()) at(420, () -> cmd("kill RelA"));

    // ---- 13.23 : après la mort, A a de nouveau le rapport ----------------------
    at(520, () -> {
      Minecraft mc = Minecraft.getInstance();
      // Only A is checked here, because only A was killed at 420. B still runs the step and
      // returns at once.
      if (!isRoleA()) return;
      boolean has = false;
      for (net.minecraft.world.item.ItemStack st : mc.player.getInventory()) {
        if (st.is(net.minecraft.world.item.Items.FILLED_MAP)) has = true;
      }
      check("13.23 after dying, the Window's Report is back in my inventory", has
        && mc.player.isAlive(), mc.player.isAlive());
    });

    // ---- 13.29 : on invoque Gojo et Jogo ; les deux joueurs regardent vers eux,
    // les barres de boss en haut.
    if (isRoleA()) at(525, () -> cmd("tp RelA 0 -60 0 0 0"));
    if (isRoleA()) {
      at(540, () -> {
        cmd("summon jjk:npc_gojo 6 -60 22");
        cmd("summon jjk:jogo -6 -60 22");
        cmd("tp RelB 0 -60 8 0 0");
      });
    }
    at(560, () -> {
      LocalPlayer me = Minecraft.getInstance().player;
      me.setYRot(0F);
      me.setXRot(0F);
    });
    at(660, () -> {
      // DRAWN : les couleurs des barres dessinées
      check("13.29 the fighters' boss bars in their own colours",
        !NpcBossBars.DRAWN.isEmpty(),
        NpcBossBars.DRAWN.values().stream()
          .map(Integer::toHexString).toList());
      shot("boss_bars");
    });

    // on retire toutes les entités qui ne sont pas des joueurs
    if (isRoleA()) at(680, () -> cmd("kill @e[type=!player]"));
    if (isRoleA()) at(700, () -> {
      // ailleurs dans le monde, puis A prend la forme de Jogo
      cmd("tp RelA 60 -60 0 0 0");
      cmd("tp RelB 60 -60 8 180 0");
      cmd("jjk morph jogo");
    });
    // A avance par petits pas en tournant
    if (isRoleA()) {
      // Each step moves A 0.25 blocks along x and turns 4 degrees. Over 30 ticks that adds up to
      // 7.5 blocks and 120 degrees.
      for (int i = 0; i < 30; i++) at(740 + i, () -> cmd("tp @s ~0.25 ~ ~ ~4 0"));
    }
    // côté B : le corps de Jogo doit rester sur A pendant qu'il bouge ; on garde
    // le plus grand écart mesuré (99 si aucun corps n'est trouvé).
    if (!isRoleA()) {
      // Sampling runs from 738 to 777, starting two ticks before A's 30 steps at 740 to 769 and
      // continuing after them, so the body is measured while A is still and while A moves and
      // turns.
      for (int i = 0; i < 40; i++) at(738 + i, () -> {
        Player pa = other();
        if (pa == null) return;
        Entity body = null;
        for (Entity e : Minecraft.getInstance().level.getEntities(pa, pa.getBoundingBox().inflate(4),
            e -> BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath().equals("jogo"))) {
          body = e;
        }
        // The largest offset is kept across all 40 samples. One tick with no body found sets it to
        // 99 and fails the check at 780, even if later ticks find the body on A.
        worst = body == null ? 99 : Math.max(worst, body.position().distanceTo(pa.position()));
      });
      at(735, () -> face(other()));
      at(755, () -> shot("morph_watch_walking"));
      at(780, () -> check("13.28 another player's worn body stays on them while they walk and turn (as seen by B)",
        worst < 1.5, String.format("%.2f", worst)));
    }

    // 14.28 en multi : morphé, A a la technique et la santé de Jogo ; après
    // "morph off", sa propre technique revient.
    if (isRoleA()) at(695, () -> ownHp = Minecraft.getInstance().player.getMaxHealth());
    if (isRoleA()) at(730, () -> check("14.28 MP: morphed, A fights with Jogo's record (technique, health)",
      Morph.worn(data()) && data().techniqueIds().equals(List.of("disaster_flames"))
        && Minecraft.getInstance().player.getMaxHealth() != ownHp,
      data().techniqueIds() + " hp " + ownHp + " -> "
        + Minecraft.getInstance().player.getMaxHealth()));
    if (isRoleA()) at(790, () -> cmd("jjk morph off"));
    // This check runs at 810, 20 ticks after the morph is dropped at 790, which leaves time for
    // the server's record to reach the client.
    if (isRoleA()) at(810, () -> check("14.28 MP: morph off - A's own technique back",
      !Morph.worn(data()) && data().techniqueIds().contains("limitless"),
      data().techniqueIds()));

    // ---- 13.25 : A active Kogane ; B doit le voir près de A ------------------
    if (isRoleA()) at(800, () -> {
      // The toggle only runs when the current state differs from the wanted one, so running this
      // step twice cannot switch Kogane back off.
      if (!KoganeHelp.on) KoganeHelp.toggle();
    });
    if (!isRoleA()) at(850, () -> {
      Player pa = other();
      // The search box is A's bounding box grown by 5 blocks. A Kogane farther away than that
      // counts as not seen.
      boolean seen = pa != null && !Minecraft.getInstance().level
        .getEntities(pa, pa.getBoundingBox().inflate(5),
          e -> BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath().equals("npc_kogane"))
        .isEmpty();
      check("13.25 A's Kogane follows A (as seen by B)", seen, "");
      face(pa);
      shot("sees_kogane");
    });
    if (isRoleA()) at(870, () -> {
      if (KoganeHelp.on) KoganeHelp.toggle();
    });

    // ---- 13.4 en multi : dans l'écran de config du mod, les règles du monde ne
    // doivent pas être modifiables par un joueur.
    at(880, () -> {
      Minecraft mc = Minecraft.getInstance();
      var container = ModList.get().getModContainerById("jjk").orElseThrow();
      IConfigScreenFactory f = container
        .getCustomExtension(IConfigScreenFactory.class).orElseThrow();
      mc.gui.setScreen(f.createScreen(container, null));
    });
    at(895, () -> {
      AbstractWidget b = RelCfgAutoTest.firstButton(Minecraft.getInstance().gui.screen(),
        "World Rules");
      // HubCard (locked/active) ou simple bouton (active seul)
      check("13.4 online, the world rules can't be edited from a player's game",
        (b instanceof ConfigHub.HubCard hc && (hc.locked || !hc.active))
          || (b != null && !b.active), b == null ? "no button" : b.active);
      shot("config_online");
    });
    at(900, () -> Minecraft.getInstance().gui.setScreen(null));

    // ---- suite du plan dans B14MpTest -------------------------------------------
    int end = B14MpTest.plan(920);
    at(end, () -> JJK.LOGGER.info("[R13] mp{} DONE pass={} fail={}", ROLE, pass, fail));
    at(end + 20, () -> Minecraft.getInstance().stop());
  }

  private RelCfgMpTest() {
  }
}
