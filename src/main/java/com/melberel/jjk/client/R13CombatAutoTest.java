/*
 * Runs a scripted in-game combat check and logs each result with a PASS or FAIL marker. The caller
 * passes in a step sink and a command sink. plan hands every action, with its delay, to the step
 * sink, in a fixed order: arena setup, Toji's gear, Nullify hits against Gojo, forced severs
 * against charging casts, and Purple against a zombie dummy. Server-side steps run on the
 * integrated server thread through server(), and steps share state only through the static fields.
 * Later steps rely on earlier ones in that order: the Nullify summary reads the counters filled by
 * the hit loop and the observer, and the sever steps reuse the Gojo spawned just before them.
 */
package com.melberel.jjk.client;

import com.melberel.jjk.JJK;
import com.melberel.jjk.ability.CursedWeapons;
import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.gear.Gear;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.limitless.InfinityShield;
import com.melberel.jjk.technique.limitless.LimitlessTechnique;
import com.melberel.jjk.util.Scheduler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * Scripted combat checks: Toji's re-arming, Nullify severs against Gojo, forced severs
 * cancelling charges, and Purple's damage events on a target dummy. Results are logged
 * with PASS/FAIL markers.
 */
public final class R13CombatAutoTest {
  /**
   * Step sink stored by plan; step(int, Runnable) forwards to it, so plan must run before any step
   * is queued.
   */
  private static BiConsumer<Integer, Runnable> step;
  /**
   * Command sink stored by plan; each string is handed over as a chat-style command without the
   * slash.
   */
  private static Consumer<String> command;
  /**
   * Gojo NPC shared across steps; nulled after each phase so the observer and the delayed sever
   * log stop touching a discarded entity.
   */
  private static SorcererNpc gojo;
  /**
   * Purple target; the damage listener compares against it by identity and ignores every event
   * while it is null.
   */
  private static Zombie dummy;
  /**
   * Counters for the Nullify phase, by index: 0 hits, 1 hits that dealt damage, 2 hits with
   * Infinity up, 3 hits that left the meter unchanged, 4 eligible hits, 5 severs triggered, 6
   * ticks severed, 7 casts while severed, 8 charging or channel ticks while severed, 9 casts
   * outside a sever, 12 game time from which a hit counts as eligible.
   */
  private static final int[] counts = new int[16];
  /**
   * Per-hit scratch space: 0 is Gojo's health and 1 is the Infinity meter, both read before the
   * attack.
   */
  private static final float[] values = new float[8];
  /**
   * One formatted line per damage event on the dummy; cleared when the dummy spawns so that only
   * the Purple phase is counted.
   */
  private static final List<String> EVENTS = new ArrayList<>();
  /**
   * Guards the damage listener so that repeated plan calls register it only once.
   */
  private static boolean listening;

  /**
   * Delay and body go unchanged to the stored sink.
   */
  private static void step(int delay, Runnable body) {
    step.accept(delay, body);
  }

  /**
   * Needs a running singleplayer server; the body runs later on the server thread, against the
   * first player in the list. Exceptions are caught and logged, including the one getFirst throws
   * when no player is online, so a failed step does not stop later steps.
   */
  private static void server(Consumer<ServerPlayer> body) {
    IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
    server.execute(() -> {
      try {
        body.accept(server.getPlayerList().getPlayers().getFirst());
      } catch (Exception e) {
        JJK.LOGGER.error("[R13C] step failed", e);
      }
    });
  }

  private static void log(String msg, Object... args) {
    JJK.LOGGER.info("[R13C] " + msg, args);
  }

  private static String pass(boolean cond) {
    return cond ? "PASS" : "FAIL";
  }

  /**
   * Client-side camera control; it sets the previous rotations too so that render interpolation
   * does not swing from the old angle. Pitch 60 means looking down.
   */
  private static void look(float yaw, float pitch) {
    Minecraft mc = Minecraft.getInstance();
    mc.player.setYRot(yaw);
    mc.player.setXRot(pitch);
    mc.player.yRotO = yaw;
    mc.player.xRotO = pitch;
    mc.player.setYHeadRot(yaw);
  }

  /**
   * Resolves an enchantment holder from the level's registry and throws if the key is not
   * registered.
   */
  private static Holder<Enchantment> ench(ServerLevel level, ResourceKey<Enchantment> key) {
    return level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(key);
  }

  /**
   * Builds a text like "item {name level, name level, }"; the trailing separator before the brace
   * is kept, and an empty stack gives "(empty)".
   */
  private static String enchants(ItemStack stack) {
    if (stack.isEmpty()) {
      return "(empty)";
    }
    StringBuilder sb = new StringBuilder(stack.getItem().toString()).append(" {");
    ItemEnchantments ench = stack.getEnchantments();
    for (Holder<Enchantment> e : ench.keySet()) {
      sb.append(e.getRegisteredName()).append(' ').append(ench.getLevel(e)).append(", ");
    }
    return sb.append('}').toString();
  }

  /**
   * Spawns an NPC of the given kind at height 200, the air layer just above the grass floor. It
   * calls finalizeSpawn before addFreshEntity, so the spawn-time setup such as starting gear is
   * applied before the NPC enters the world. Persistence keeps it from despawning during long
   * phases.
   */
  private static SorcererNpc spawnNpc(ServerLevel level, NpcKind kind, double x, double z) {
    SorcererNpc npc = NpcSetup.type(kind).create(level, EntitySpawnReason.COMMAND);
    npc.snapTo(x, 200, z, 0, 0);
    npc.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(x, 200, z)),
      EntitySpawnReason.COMMAND, null);
    npc.setPersistenceRequired();
    level.addFreshEntity(npc);
    return npc;
  }

  /** Snapshot of every move's cooldown (any increase between snapshots counts as a cast). */
  private static Map<String, Integer> cooldowns(SorcererData data) {
    Map<String, Integer> snap = new HashMap<>();
    for (CursedTechnique t : data.techniques()) {
      for (Move m : t.moves()) {
        snap.put(MoveRef.of(t, m).key(), data.cooldown(MoveRef.of(t, m).key()));
      }
    }
    return snap;
  }

  /**
   * The third sink is not used. Calling plan again replaces both sinks but keeps the counters and
   * the listener.
   */
  public static void plan(BiConsumer<Integer, Runnable> stepSink, Consumer<String> commandSink,
      Consumer<String> ignored) {
    step = stepSink;
    command = commandSink;

    if (!listening) {
      listening = true;
      // Records only server-side pre-damage events on the current dummy. A line reads, for
      // example, "t=5120 37.5 explosion byPlayer"; the suffix appears only when the source entity
      // is a player.
      NeoForge.EVENT_BUS.addListener((LivingDamageEvent.Pre event) -> {
        if (dummy == null
            || event.getEntity() != dummy
            || event.getEntity().level().isClientSide()) {
          return;
        }
        EVENTS.add(String.format("t=%d %.1f %s%s",
          event.getEntity().level().getGameTime(), event.getHealthDamage(),
          event.getSource().getMsgId(),
          event.getSource().getEntity() instanceof Player ? " byPlayer" : ""));
      });
    }

    // ---- arena ----
    step(5, () -> command.accept("gamerule send_command_feedback false"));
    // Griefing stays off through the melee phases so the arena stays intact; the Purple phase
    // turns it back on.
    step(5, () -> command.accept("gamerule mob_griefing false"));
    step(5, () -> command.accept("difficulty normal"));
    step(5, () -> command.accept("time set noon"));
    step(5, () -> command.accept("weather clear"));
    step(5, () -> command.accept("gamemode survival @s"));
    // These three fills build a 61 by 61 arena: stone from y 190 to 198, a grass floor at 199, and
    // clear air from 200 to 230.
    step(5, () -> command.accept("fill -30 190 -30 30 198 30 stone"));
    step(5, () -> command.accept("fill -30 199 -30 30 199 30 grass_block"));
    step(5, () -> command.accept("fill -30 200 -30 30 230 30 air"));
    // Removes leftover NPCs and mobs so the later entity searches see only this run's spawns.
    step(5, () -> command.accept("kill @e[type=!player]"));
    step(5, () -> command.accept("effect give @s saturation infinite 1 true"));

    // ============================== 1) COMPAT ==============================
    step(5, () -> command.accept("jjk technique @s limitless"));
    step(5, () -> command.accept("jjk level @s 40"));
    step(5, () -> command.accept("jjk unlock @s all"));
    step(5, () -> command.accept("jjk refill @s"));
    // Invulnerability keeps the player alive through Gojo's attacks; the player is then placed on
    // the arena floor at the center.
    step(5, () -> server(player -> {
      player.getAbilities().invulnerable = true;
      player.onUpdateAbilities();
      player.teleportTo(player.level(), 0.5, 200.0, 0.5, Set.of(), 0f, 0f, true);
    }));
    step(10, () -> server(player -> {
      ServerLevel level = player.level();
      // A) fresh spawn: should hold the spear and the Playful Cloud
      SorcererNpc fresh = spawnNpc(level, NpcKind.TOJI, 20.5, 20.5);
      // A fresh Toji should hold the inverted spear in the main hand and the Playful Cloud in the
      // off hand.
      boolean freshPure = fresh.getMainHandItem().is(Gear.INVERTED_SPEAR.get())
        && fresh.getOffhandItem().is(Gear.PLAYFUL_CLOUD.get());
      log("toji fresh: main {} | off {} -> spear + Playful Cloud {}",
        fresh.getMainHandItem(), fresh.getOffhandItem(), pass(freshPure));
      // B) old save: vanilla swords in both hands, re-armed through the private equipWeapon
      fresh.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.NETHERITE_SWORD));
      fresh.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.IRON_SWORD));
      try {
        Method equipWeapon = SorcererNpc.class.getDeclaredMethod("equipWeapon");
        equipWeapon.setAccessible(true);
        equipWeapon.invoke(fresh);
      } catch (Exception e) {
        log("reflection failed {}", e.toString());
      }
      boolean moved = fresh.getMainHandItem().is(Gear.INVERTED_SPEAR.get())
        && fresh.getOffhandItem().is(Gear.PLAYFUL_CLOUD.get());
      log("toji old save re-armed: main {} | off {} -> {}",
        fresh.getMainHandItem(), fresh.getOffhandItem(), pass(moved));
      fresh.discard();
    }));

    // ============================ 2) NULLIFY ============================
    step(10, () -> server(player -> {
      ServerLevel level = player.level();
      // The player attacks with the inverted spear for every Nullify hit.
      ItemStack viaSword = new ItemStack(Gear.INVERTED_SPEAR.get());
      player.setItemSlot(EquipmentSlot.MAINHAND, viaSword);
      gojo = spawnNpc(level, NpcKind.GOJO, 6.5, 0.5);
      AttributeInstance hp = gojo.getAttribute(Attributes.MAX_HEALTH);
      if (hp != null) {
        // A transient +5000 max-health modifier, together with the refill after each hit, keeps
        // Gojo alive through all 60 hits.
        hp.addOrUpdateTransientModifier(new AttributeModifier(JJK.id("r13c_hp"),
          5000.0, AttributeModifier.Operation.ADD_VALUE));
      }
      gojo.setHealth(gojo.getMaxHealth());
      gojo.setTarget(player);
      SorcererData gd = gojo.getData(ModAttachments.SORCERER);
      log("gojo: techniques {} infinity up {} meter {}",
        gd.techniques().stream().map(CursedTechnique::id).toList(),
        LimitlessTechnique.infinityUp(gojo, gd),
        String.format("%.1f", InfinityShield.meter(gojo, gd)));

      // Observer for up to 1400 ticks: counts Gojo's casts (cooldown starts and new
      // projectiles he owns) and charging/channel ticks, split by severed or not.
      Map<String, Integer>[] prev = new Map[]{cooldowns(gd)};
      Set<Integer> seenVoids = new HashSet<>();
      // Each call checks Gojo, tallies that tick, and returns true; it returns false once Gojo is
      // null or dead.
      Scheduler.repeat(1400, n -> {
        if (gojo == null || !gojo.isAlive()) {
          return false;
        }
        SorcererData data = gojo.getData(ModAttachments.SORCERER);
        boolean severed = CursedWeapons.isSevered(gojo);
        if (severed) {
          counts[6]++;
        }
        Map<String, Integer> cd = cooldowns(data);
        int starts = 0;
        // A cast starts when any move's cooldown rises above the last snapshot, and a move missing
        // from that snapshot counts as 0. For example, if blue goes from 0 to 40 while red falls
        // from 12 to 11, that is one start.
        for (var entry : cd.entrySet()) {
          if (entry.getValue() > prev[0].getOrDefault(entry.getKey(), 0)) {
            starts++;
          }
        }
        prev[0] = cd;
        int created = 0;
        // Projectiles within 40 blocks owned by Gojo are counted once each; the id set remembers
        // every projectile already seen.
        for (TechniqueProjectile x : gojo.level().getEntitiesOfClass(TechniqueProjectile.class,
            gojo.getBoundingBox().inflate(40), p -> p.getOwner() == gojo)) {
          if (seenVoids.add(x.getId())) {
            created++;
          }
        }
        // Gojo counts as acting while a charge is in progress or a held move is set, even if no
        // new cooldown or projectile shows up.
        boolean acting = !data.charging().isEmpty() || data.held != null;
        int evidence = starts + created;
        if (severed) {
          counts[7] += evidence;
          if (acting) {
            counts[8]++;
          }
        } else {
          counts[9] += evidence;
        }
        return true;
      });
    }));

    // 60 hits on Gojo from right beside him, one every 18 ticks; his health is refilled after each.
    for (int iter = 0; iter < 60; iter++) {
      // The first hit waits 20, then each hit follows after 18.
      step(iter == 0 ? 20 : 18, () -> server(player -> {
        if (gojo == null || !gojo.isAlive()) {
          return;
        }
        SorcererData data = gojo.getData(ModAttachments.SORCERER);
        // Yaw -90 faces +X, so placing the player 1.6 blocks on Gojo's -X side points the player
        // straight at him.
        double bodyX = gojo.getX() - 1.6;
        double bodyZ = gojo.getZ();
        player.teleportTo(player.level(), bodyX, gojo.getY(), bodyZ,
          Set.of(), -90f, 0f, true);
        gojo.setTarget(player);
        // A hit is eligible only when Gojo is not severed and the cooldown window in counts[12]
        // has passed. The window starts at 0, so the first unsevered hit is eligible.
        boolean eligible = !CursedWeapons.isSevered(gojo)
          && counts[12] <= gojo.level().getGameTime();
        values[0] = gojo.getHealth();
        values[1] = InfinityShield.meter(gojo, data);
        boolean up = LimitlessTechnique.infinityUp(gojo, data);
        boolean sevBefore = CursedWeapons.isSevered(gojo);

        // Health, meter and sever state are read on both sides of this single attack, so every
        // difference comes from this hit.
        player.attack(gojo);

        float dealt = values[0] - gojo.getHealth();
        float meterAfter = InfinityShield.meter(gojo, data);
        boolean sevAfter = CursedWeapons.isSevered(gojo);
        boolean severeTriggered = sevAfter && !sevBefore;
        counts[0]++;
        if (dealt > 0) counts[1]++;
        if (up) counts[2]++;
        // A tolerance of 0.001 treats floating-point noise as no change.
        if (Math.abs(meterAfter - values[1]) < 0.001) counts[3]++;
        if (eligible) {
          counts[4]++;
        }
        if (severeTriggered) {
          counts[5]++;
          // Opens a 100-tick window with no eligible hits. For example, a sever at game time 5000
          // sets 5100, so with hits 18 apart about five follow before one counts again.
          counts[12] = (int) gojo.level().getGameTime() + 100;
          // Logs 42 later whether the sever has worn off and what burnout remains.
          Scheduler.later(42, () -> {
            if (gojo != null) {
              log("  sever ended: severed now {} burnout {}",
                CursedWeapons.isSevered(gojo),
                gojo.getData(ModAttachments.SORCERER).burnout());
            }
          });
        }
        log("hit {}: infinity up {} dealt {} (HP {} -> {}) meter {} -> {} | eligible {} severed {} burnout {}",
          counts[0], up, String.format("%.1f", dealt),
          String.format("%.0f", values[0]), String.format("%.0f", gojo.getHealth()),
          String.format("%.1f", values[1]), String.format("%.1f", meterAfter),
          eligible, severeTriggered, data.burnout());
        // Refills Gojo so that the next hit's damage is measured from full health.
        gojo.setHealth(gojo.getMaxHealth());
      }));
    }

    step(40, () -> server(player -> {
      // Passes only if every hit dealt damage while Infinity was up and none changed the meter.
      log("NULLIFY vs GOJO: hits {} | landed {} (with infinity up on {}) {} | meter untouched on {} {} ",
        counts[0], counts[1], counts[2],
        pass(counts[1] == counts[0] && counts[2] == counts[0]),
        counts[3], pass(counts[3] == counts[0]));
      // The rate is rounded; for example, 6 severs in 20 eligible hits prints 30, and 0 eligible
      // hits prints 0. It passes only with at least one sever and no casts or charging ticks while
      // severed.
      log("NULLIFY severs: {} of {} eligible hits ({}%, target ~30%) | ticks severed {} | Gojo casts while severed {} (charging/channel ticks {}) {} | casts outside {}",
        counts[5], counts[4],
        counts[4] == 0 ? 0 : Math.round(100f * counts[5] / counts[4]),
        counts[6],
        counts[7], counts[8],
        pass(counts[7] == 0 && counts[8] == 0 && counts[5] > 0), counts[9]);
      if (gojo != null) {
        gojo.discard();
      }
      gojo = null;
      player.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
    }));

    // =========================== 3+4) CLASH + SEVER ===========================
    step(10, () -> server(player -> {
      ServerLevel level = player.level();
      gojo = spawnNpc(level, NpcKind.GOJO, 6.5, 6.5);
      SorcererData g = gojo.getData(ModAttachments.SORCERER);
      SorcererData p = SorcererManager.data(player);
      // Clearing cooldowns and filling cursed energy on both sides means any refused cast below is
      // due to the sever.
      p.clearCooldowns();
      p.setCe(p.maxCe());
      g.clearCooldowns();
      g.setCe(g.maxCe());

      // both start charging, then both are severed
      Casting.press(player, p, new MoveRef("limitless", "blue"), null);
      Casting.press(gojo, g, new MoveRef("limitless", "red"), player);
      // Charge names are read before severing, so the check can show a non-empty charge becoming
      // empty.
      String prevCharge = p.charging();
      String gojoCharge = g.charging();
      boolean clashP = CursedWeapons.sever(player, 40);
      boolean clashG = CursedWeapons.sever(gojo, 40);
      log("forced sever: player charging '{}' -> '{}' , gojo charging '{}' -> '{}' | charges cancelled {}",
        prevCharge, p.charging(), gojoCharge, g.charging(),
        pass(!prevCharge.isEmpty() && p.charging().isEmpty()
          && !gojoCharge.isEmpty() && g.charging().isEmpty() && clashP && clashG));
      // Asks for a second sever on the player right away; passing needs it to return false.
      boolean again = CursedWeapons.sever(player, 40);
      log("internal cooldown: an immediate second sever is refused {}", pass(!again));
    }));

    step(5, () -> server(player -> {
      SorcererData p = SorcererManager.data(player);
      SorcererData g = gojo.getData(ModAttachments.SORCERER);
      // The sum of all the player's cooldowns works as a single marker: any cast that starts a
      // cooldown raises it.
      int cdBefore = cooldowns(p).values().stream().mapToInt(Integer::intValue).sum();
      Casting.press(player, p, new MoveRef("limitless", "blink"), null);
      Casting.press(player, p, new MoveRef("limitless", "blue"), null);
      Casting.press(gojo, g, new MoveRef("limitless", "blink"), player);
      Casting.press(gojo, g, new MoveRef("limitless", "red"), player);
      int cdAfter = cooldowns(p).values().stream().mapToInt(Integer::intValue).sum();
      log("while severed (burnout p {} g {}): player blink/blue -> cooldowns {} -> {} charging '{}' | gojo blink/red -> charging '{}' blink cd {} | refused {}",
        p.burnout(), g.burnout(), cdBefore, cdAfter, p.charging(), g.charging(),
        g.cooldown("limitless/blink"),
        pass(cdAfter <= cdBefore && p.charging().isEmpty()
          && g.charging().isEmpty() && g.cooldown("limitless/blink") == 0));
    }));

    step(45, () -> server(player -> {
      SorcererData p = SorcererManager.data(player);
      SorcererData g = gojo.getData(ModAttachments.SORCERER);
      // Presses the same charges again after the sever should have expired; both must show a
      // charge to pass.
      Casting.press(player, p, new MoveRef("limitless", "blue"), null);
      Casting.press(gojo, g, new MoveRef("limitless", "red"), player);
      log("after 2 s: severed p {} g {} | player charging '{}' gojo charging '{}' | casting works again {}",
        CursedWeapons.isSevered(player), CursedWeapons.isSevered(gojo),
        p.charging(), g.charging(),
        pass(!p.charging().isEmpty() && !g.charging().isEmpty()));
      // Cancels the player's charge so it does not carry into the Purple phase.
      Casting.stopAll(player, p);
      gojo.discard();
      gojo = null;
    }));

    // ============================ 5) PURPLE ============================
    step(10, () -> command.accept("kill @e[type=!player]"));
    step(5, () -> command.accept("fill -30 200 -30 30 230 30 air"));
    // Turned back on before Purple, whose effects may depend on mob griefing.
    step(5, () -> command.accept("gamerule mob_griefing true"));
    step(10, () -> server(player -> {
      ServerLevel level = player.level();
      // A zombie with +20000 max health stays alive to record every Purple hit.
      dummy = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
      dummy.snapTo(0.5, 200.0, 3.5, 0f, 0f);
      dummy.setPersistenceRequired();
      AttributeInstance hp = dummy.getAttribute(Attributes.MAX_HEALTH);
      if (hp != null) {
        hp.addOrUpdateTransientModifier(new AttributeModifier(JJK.id("r13c_hp"),
          20000.0, AttributeModifier.Operation.ADD_VALUE));
      }
      level.addFreshEntity(dummy);
      dummy.setHealth(dummy.getMaxHealth());
      // keep the dummy from walking away
      dummy.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 1200, 10, false, false));
      // The player hovers five blocks up, looking down at the dummy; flying keeps the player from
      // falling while Purple charges.
      player.teleportTo(level, 0.5, 205.0, 0.5, Set.of(), 0f, 60f, true);
      // hover above the dummy, looking down at it
      player.getAbilities().flying = true;
      player.getAbilities().mayfly = true;
      player.onUpdateAbilities();
      // Cleared after the arena reset and the dummy spawn, so only hits from this phase are kept.
      EVENTS.clear();
    }));
    step(5, () -> look(0f, 60f));
    step(2, () -> server(player -> {
      SorcererData data = SorcererManager.data(player);
      CursedTechnique technique = data.technique();
      // Without a technique or a purple move, the phase logs and ends; the final step then reports
      // zero events.
      Move move = technique == null ? null : technique.move("purple");
      if (move == null) {
        log("purple: no move");
        return;
      }
      data.clearCooldowns();
      data.setCe(data.maxCe());
      // Sets the server-side pitch too, since the client-side look() does not change the server
      // copy.
      player.setXRot(60f);
      Casting.press(player, data, MoveRef.of(technique, move), null);
    }));
    // keep the client camera pitched down while Purple charges
    for (int i = 0; i < 12; i++) {
      step(10, () -> look(0f, 60f));
    }
    // hold the player in place and sample the dummy once a second
    for (int i = 0; i < 14; i++) {
      step(20, () -> server(player -> {
        // Teleporting again each second cancels any push from the blast.
        player.teleportTo(player.level(), 0.5, 205.0, 0.5, Set.of(), 0f, 60f, true);
        if (dummy != null) {
          log("  dummy at y {} HP {} | damage events so far {}",
            String.format("%.1f", dummy.getY()), String.format("%.0f", dummy.getHealth()),
            EVENTS.size());
        }
      }));
    }
    step(5, () -> server(player -> {
      // Passes when one or two recorded hits came from the player; any other number, including
      // zero, fails.
      long byPlayer = EVENTS.stream().filter(l -> l.endsWith("byPlayer")).count();
      log("PURPLE DOWN: damage events to the target from the Purple {} (all events {}) {} : {}",
        byPlayer, EVENTS.size(), pass(byPlayer >= 1 && byPlayer <= 2), EVENTS);
      if (dummy != null) {
        dummy.discard();
      }
      dummy = null;
      // Restores normal vulnerability; flying is not turned off here.
      player.getAbilities().invulnerable = false;
      player.onUpdateAbilities();
    }));
  }

  /**
   * Private so the class is used only through its static plan method.
   */
  private R13CombatAutoTest() {
  }
}
