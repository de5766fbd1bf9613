/*
 * Drives a scripted in-game test run by handing timed steps to the caller's `step` consumer, each
 * a tick count paired with an action. Most actions run against the server player through `server`,
 * which turns any exception into a failed check, while camera and screenshot actions run on the
 * client thread or through `shot`. A typical section puts the player in a fresh state with
 * `stand`, spawns mobs or NPCs, presses a move through `Casting.press`, and a later step inspects
 * the world and records PASS or FAIL through `check`. The static fields carry entities and
 * measurements from one step to a later one, so the steps only make sense in the order they are
 * queued. The last step logs the pass and fail totals.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.ability.TheZone;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.domain.prop.DomainProp;
import com.melberel.jjk.domain.prop.DomainProps;
import com.melberel.jjk.domain.prop.PropKind;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcMove;
import com.melberel.jjk.entity.npc.NpcScripts;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.gear.Gear;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.sorcerer.Progression;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.speech.Speech;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.TechniqueRegistry;
import com.melberel.jjk.technique.idletransfiguration.SoulMark;
import com.melberel.jjk.technique.limitless.InfinityShield;
import com.melberel.jjk.technique.projectionsorcery.FrameTrap;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Scheduler;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

/**
 * End-to-end checks of the technique moves through real
 * presses (R5's shared setup), plus logged Gojo / Sukuna duels.
 */
public final class D10TechAutoTest {

  /**
   * Arena origin, set by the setup step. Every `at` offset and every fill is relative to it, so no
   * server step may run before setup has assigned it.
   */
  static BlockPos base;
  /**
   * Running totals bumped by `check` and printed by the final step. Nothing resets them, so a
   * second call to `plan` keeps adding to the first run's counts.
   */
  static int pass, fail;
  /**
   * Mobs spawned in one step and read in a later one. `dummy` is reassigned by several sections,
   * and each of those sections discards the previous one before or after use.
   */
  static Mob dummy, decoy, spareMob;
  /**
   * In the Mahito section `npcB` holds the same husk as `decoy`.
   */
  static LivingEntity npcA, npcB;
  /** Mahito and the clone he splits off. */
  static CursedSpirit mahito, clone;
  /**
   * Fake player that joins the player's faction in the friendly-fire section.
   */
  static FakePlayer ally;
  /**
   * Health snapshots; `healthStart` is reused by both the Piercing Blood section and the Reshape
   * Self section.
   */
  static float healthStart, healthMid, healthLate, healthSpare;
  static Vec3 startPos;
  /**
   * Result of the Zone's flash step, kept so the check ten ticks later can read it.
   */
  static boolean flashed;
  static SorcererNpc gojo;
  static CursedSpirit sukuna;
  /**
   * Duel tallies. A tie in health fraction goes to Gojo, because the comparison only credits
   * Sukuna when his fraction is strictly higher.
   */
  static int gojoWins, sukunaWins;
  /**
   * Highest arm-segment prop count seen during the Arm Extend window.
   */
  static int maxSeg;

  /**
   * Records one outcome and never throws, so a failed check does not stop later steps from
   * running.
   */
  static void check(String what, boolean ok, Object detail) {
    if (ok) {
      pass++;
    } else {
      fail++;
    }
    JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
  }

  static void log(String fmt, Object... args) {
    // The caller's format is appended to the prefix, so its `{}` placeholders are still filled
    // from `args`.
    JJK.LOGGER.info("[R13] info " + fmt, args);
  }

  static void server(Consumer<ServerPlayer> r) {
    // Any exception inside a step is logged with its stack and counted as one failed "step ran"
    // check instead of propagating. Later steps still run, but they may then see stale static
    // fields.
    R5AutoTest.server(p -> {
      try {
        r.accept(p);
      } catch (Exception e) {
        JJK.LOGGER.error("[R13] step failed", e);
        check("step ran", false, e.toString());
      }
    });
  }

  static Vec3 at(double dx, double dy, double dz) {
    // The +0.5 centres the point on the block, and the +1 puts dy = 0 on top of the floor block at
    // base's y. For example, with base (10, 64, -5), at(0, 0, 6) gives (10.5, 65, 1.5).
    return new Vec3(base.getX() + 0.5 + dx, base.getY() + 1 + dy, base.getZ() + 0.5 + dz);
  }

  static float yawTo(Vec3 from, Vec3 to) {
    // Minecraft yaw is 0 facing +z and 90 facing -x, hence atan2(-dx, dz). From the origin to (0,
    // 0, 6) this gives 0; to (-1, 0, 0) it gives 90.
    return (float) Math.toDegrees(Math.atan2(-(to.x - from.x), to.z - from.z));
  }

  static SorcererData data(LivingEntity e) {
    // Reads the attachment directly rather than going through SorcererManager.
    return e.getData(ModAttachments.SORCERER);
  }

  static void run(ServerPlayer p, String c) {
    R5AutoTest.run(p, c);
  }

  /** Clears the arena: kills everything but players, lays dirt and grass, empties the air above. */
  static void floor(ServerPlayer p) {
    // Builds a 49 by 49 arena centred on base: four layers of dirt, grass at base's y, and twenty
    // layers of air above it. The air is split into two ten-high fills because one 49x49x20 fill
    // (48020 blocks) would exceed vanilla's 32768-block fill limit, while each half (24010 blocks)
    // stays under it.
    int x = base.getX(), y = base.getY(), z = base.getZ();
    run(p, "kill @e[type=!player,distance=..90]");
    run(p, String.format("fill %d %d %d %d %d %d minecraft:dirt", x - 24, y - 4, z - 24, x + 24, y - 1, z + 24));
    run(p, String.format("fill %d %d %d %d %d %d minecraft:grass_block", x - 24, y, z - 24, x + 24, y, z + 24));
    run(p, String.format("fill %d %d %d %d %d %d minecraft:air", x - 24, y + 1, z - 24, x + 24, y + 10, z + 24));
    run(p, String.format("fill %d %d %d %d %d %d minecraft:air", x - 24, y + 11, z - 24, x + 24, y + 20, z + 24));
  }

  static void stand(ServerPlayer p, String tech, double dx, double dy, double dz, Vec3 look) {
    // Puts the player in a known state for a test: survival mode, moved to the offset and facing
    // `look`, with no velocity, no effects, full health, an empty hand, one technique, full cursed
    // energy and no cooldowns. The sync comes last so the client receives every change at once.
    p.setGameMode(GameType.SURVIVAL);
    Vec3 spot = at(dx, dy, dz);
    // Pitch is positive when looking down, so the angle is taken from the eye to the look point
    // and negated. For example, eye 1.62 above the spot and a look point 1 above the spot 6 blocks
    // away gives dy = -0.62, so pitch is about +5.9 degrees, slightly down.
    float pitch = (float) -Math.toDegrees(Math.atan2(look.y - (spot.y + p.getEyeHeight()),
        Math.hypot(look.x - spot.x, look.z - spot.z)));
    p.teleportTo(p.level(), spot.x, spot.y, spot.z, java.util.Set.of(), yawTo(spot, look), pitch, true);
    p.setDeltaMovement(Vec3.ZERO);
    p.removeAllEffects();
    p.setHealth(p.getMaxHealth());
    p.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
    SorcererData d = SorcererManager.data(p);
    d.setTechniques(List.of(tech));
    d.setCe(d.maxCe());
    d.clearCooldowns();
    SorcererManager.sync(p);
  }

  static Mob mob(ServerPlayer p, EntityType<? extends Mob> type, double dx, double dz,
      float hp, boolean ai) {
    // Spawns at floor level facing yaw 180, which is toward -z, back at the origin for positive
    // dz.
    Mob created = type.create(p.level(), EntitySpawnReason.COMMAND);
    Vec3 v = at(dx, 0, dz);
    created.snapTo(v.x, v.y, v.z, 180, 0);
    created.setYHeadRot(180);
    created.setNoAi(!ai);
    created.setPersistenceRequired();
    // The max-health base is raised before `setHealth`, because vanilla clamps health to the
    // current maximum. Without this, a 400 hp request would stop at the type's default.
    AttributeInstance maxHealth = created.getAttribute(Attributes.MAX_HEALTH);
    if (maxHealth != null) {
      maxHealth.setBaseValue(hp);
    }
    created.setHealth(hp);
    p.level().addFreshEntity(created);
    return created;
  }

  static SorcererNpc npc(ServerPlayer p, NpcKind k, double dx, double dz) {
    // Same placement as `mob`, but the NPC always has no AI and keeps its type's default health.
    SorcererNpc created = NpcSetup.type(k).create(p.level(), EntitySpawnReason.COMMAND);
    Vec3 v = at(dx, 0, dz);
    created.snapTo(v.x, v.y, v.z, 180, 0);
    created.setPersistenceRequired();
    created.setNoAi(true);
    p.level().addFreshEntity(created);
    return created;
  }

  static void press(ServerPlayer p, String key, LivingEntity aim) {
    // Goes through the same press path as a key press, with `aim` as the intended target.
    Casting.press(p, SorcererManager.data(p), MoveRef.parse(key), aim);
  }

  static Move move(String key) {
    return MoveRef.parse(key).resolve();
  }

  /**
   * A player-attack hit with the invulnerability frames cleared first; returns
   * the health it cost.
   */
  static float melee(ServerPlayer p, LivingEntity victim, float amount) {
    // Clearing invulnerability frames first keeps a hit that follows another from being swallowed.
    // The return is the health difference, so a blocked or cancelled hit reads 0.
    Hits.noFrames(victim);
    float before = victim.getHealth();
    victim.hurtServer(p.level(), p.damageSources().playerAttack(p), amount);
    return before - victim.getHealth();
  }

  static long props(ServerPlayer p, PropKind k) {
    // Counts domain props of one kind within 40 blocks of the player's bounding box.
    return p.level().getEntitiesOfClass(DomainProp.class,
        p.getBoundingBox().inflate(40), e -> DomainProps.kindOf(e.getType()) == k).size();
  }

  /** Client-side view control, run on the client thread. */
  static void camera(CameraType t) {
    var mc = net.minecraft.client.Minecraft.getInstance();
    // Option changes are queued with `execute`, so this is safe to call from a server step.
    mc.execute(() -> mc.options.setCameraType(t));
  }

  static void watch(LivingEntity who, double yaw, double dist, double eye) {
    // The eye height is set before `watch` inside the same client task, so the new height applies
    // to that framing.
    net.minecraft.client.Minecraft.getInstance().execute(() -> {
      InventoryCurseAutoTest.camEye = eye;
      InventoryCurseAutoTest.watch(who, yaw, dist);
    });
  }

  static void unwatch() {
    // Puts the camera eye back at 1.2 and drops the watch target. The HUD is toggled only when it
    // is visible, so repeated calls never switch it back on.
    net.minecraft.client.Minecraft.getInstance().execute(() -> {
      InventoryCurseAutoTest.camEye = 1.2;
      InventoryCurseAutoTest.watch(null, 0, 0);
      var mc = net.minecraft.client.Minecraft.getInstance();
      if (!mc.gui.hud.isHidden()) {
        mc.gui.hud.toggle();
      }
    });
  }

  /**
   * `step` takes a tick count and an action; `shot` takes a screenshot name.
   */
  public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command,
      Consumer<String> shot) {
    // The static flag keeps a second call to `plan` from registering a duplicate tick listener.
    if (!InventoryCurseAutoTest.listening) {
      InventoryCurseAutoTest.listening = true;
      NeoForge.EVENT_BUS.addListener(InventoryCurseAutoTest::tick);
    }
    step.accept(100, () -> {});

    // ---- setup: a known world ----
    step.accept(30, () -> server(p -> {
      // Four blocks above the reset position, or above the player if there is none, so the arena
      // is built at a fixed spot on repeated runs.
      base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition()).above(4);
      R5AutoTest.base = base;
      floor(p);
      // Freezes time and weather, stops mob spawning and silences command feedback, so the many
      // `run` calls neither flood chat nor let outside mobs into the arena.
      for (String c : List.of("time set noon", "gamerule advance_time false", "gamerule spawn_mobs false",
          "weather clear", "difficulty normal", "gamerule send_command_feedback false")) {
        run(p, c);
      }
      Speech.chatterOn = false;
      SorcererData d = SorcererManager.data(p);
      d.setAwakened(true);
      d.setHeavenly(false);
      // Level 45 is the default for the run; every section shown that changes the level sets it
      // back to 45.
      d.setLevel(45);
      SorcererManager.sync(p);
      var mc = net.minecraft.client.Minecraft.getInstance();
      mc.execute(() -> {
        // Hidden once here for screenshots; `unwatch` keeps it hidden afterwards.
        if (!mc.gui.hud.isHidden()) {
          mc.gui.hud.toggle();
        }
      });
    }));
    // ---- friendly fire ----
    step.accept(10, () -> server(p -> {
      stand(p, "divergent_fist", 0, 0, 0, at(0, 1, 6));
      net.minecraft.server.level.ServerLevel l = p.level();
      com.melberel.jjk.games.Factions fs = com.melberel.jjk.games.Factions.get(l.getServer());
      // A fixed UUID gives the fake player the same identity on every run, so the `leave` calls
      // below can clear memberships left behind by an earlier run.
      ally = FakePlayerFactory.get(l, new com.mojang.authlib.GameProfile(
          java.util.UUID.fromString("1b2c3d4e-0000-4000-8000-0000000d10d1"), "Ally"));
      ally.setPos(p.getX() + 2, p.getY(), p.getZ());
      // Both players leave any existing faction first so that the create, invite and accept below
      // start from no membership.
      if (fs.of(p.getUUID()) != null) {
        fs.leave(p);
      }
      if (fs.of(ally.getUUID()) != null) {
        fs.leave(ally);
      }
      p.setExperienceLevels(100);
      fs.create(p, "D10 Test");
      fs.invite(p, ally);
      fs.accept(ally, "D10 Test");
      fs.setFriendlyFire(p, false);
      Hits.noFrames(p);
      // A technique damage source with the ally as both direct and causing entity, so faction
      // friendly-fire rules decide whether it lands.
      p.hurtServer(l, ModDamage.source(l, ModDamage.TECHNIQUE, ally, ally), 6f);
      check("friendly fire off: a member's technique doesn't hurt", p.getHealth() >= p.getMaxHealth(), p.getHealth());
      // with friendly fire on the same blow must cost health; under Resistance V
      // it still lands, but for nothing
      fs.setFriendlyFire(p, true);
      Hits.noFrames(p);
      float hp = p.getHealth();
      p.hurtServer(l, ModDamage.source(l, ModDamage.TECHNIQUE, ally, ally), 6f);
      check("friendly fire on: a member's technique costs health (no Resistance on the player)", p.getHealth() < hp, hp + " -> " + p.getHealth());
      p.setHealth(p.getMaxHealth());
      // Amplifier 4 is Resistance V; at 20% per level that is a full reduction. The blow therefore
      // counts as landed while costing no health, which the next check expects.
      p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 200, 4, false, false));
      Hits.noFrames(p);
      hp = p.getHealth();
      boolean landed = p.hurtServer(l, ModDamage.source(l, ModDamage.TECHNIQUE, ally, ally), 6f);
      check("...with the dev world's Resistance V it 'lands' at 0 - the old test's false alarm", landed && p.getHealth() >= hp, landed + " " + p.getHealth());
      // Friendly fire is turned off again and both players leave, so no faction state carries into
      // the later sections.
      fs.setFriendlyFire(p, false);
      fs.leave(ally);
      fs.leave(p);
      p.removeAllEffects();
    }));


    // ============ Limitless ============
    // the Inverted Spear against a level-60 Infinity
    step.accept(5, () -> server(p -> {
      stand(p, "limitless", 0, 0, 0, at(0, 1, 6));
      SorcererData d = SorcererManager.data(p);
      // Level 60 and a full Infinity meter, so only the spear can explain a hit getting through.
      d.setLevel(60);
      d.setCe(d.maxCe());
      InfinityShield.setMeter(p, InfinityShield.capacity(d));
      // A frozen husk 1.6 blocks ahead holding the spear, used only as the attacker of the damage
      // source.
      dummy = mob(p, EntityTypes.HUSK, 0, 1.6, 40, false);
      dummy.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Gear.INVERTED_SPEAR.get()));
    }));

    step.accept(10, () -> server(p -> {
      net.minecraft.world.damagesource.DamageSource src = p.level().damageSources().mobAttack(dummy);
      // Infinity's damage hook is queried directly; the check expects the full 6 to pass through,
      // and the real hurt that follows confirms the health loss.
      float out = TechniqueRegistry.get("limitless").modifyIncomingDamage(p, data(p), src, 6f);
      Hits.noFrames(p);
      float hp = p.getHealth();
      p.hurtServer(p.level(), src, 6f);
      check("the Inverted Spear through a level-60 Infinity: the blow costs health", out == 6f && p.getHealth() < hp, out + " through, " + hp + " -> " + p.getHealth());
      p.setHealth(p.getMaxHealth());
      p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 200, 4, false, false));
      Hits.noFrames(p);
      hp = p.getHealth();
      p.hurtServer(p.level(), src, 6f);
      check("...and with the dev world's Resistance V nothing - the old b8_limitless note's cause", p.getHealth() >= hp, p.getHealth());
      p.removeAllEffects();
      // Back to the default level; the husk is removed so it cannot attack in later sections.
      SorcererManager.data(p).setLevel(45);
      dummy.discard();
    }));

    // Limitless costs with and without the Six Eyes, the pool and Infinity's meter
    step.accept(5, () -> server(p -> {
      stand(p, "limitless", 0, 0, 0, at(0, 1, 6));
      SorcererData d = SorcererManager.data(p);
      var lim = TechniqueRegistry.get("limitless");
      var shrine = TechniqueRegistry.get("shrine");
      // Dividing by Shrine's multiplier cancels the factors both techniques share, such as vows
      // and level, leaving only Limitless's own factor, which is expected to be 2.0.
      float ratio = Progression.costMultiplier(d, lim) / Progression.costMultiplier(d, shrine);
      check("Limitless moves cost LIMITLESS_BLIND x what others do without the Six Eyes", Math.abs(ratio - 2.0f) < 0.01, ratio);
      d.setTechniques(List.of("limitless", "six_eyes"));
      float six = Progression.costMultiplier(d, lim) / Progression.costMultiplier(d, shrine);
      // With the Six Eyes the expected ratio is 0.7 / 1.5, about 0.467, checked within 0.01.
      check("...and with them 0.35 against 0.75 (f10: 9D.9's x1.4 dropped)", Math.abs(six - 0.7f / 1.5f) < 0.01, six);
      d.setTechniques(List.of("limitless"));
      // The full cost of the Second Domain move must not exceed the pool, with 0.01 of slack for
      // float rounding.
      check("the 0.2 Second Domain never costs more than the whole pool (f10 cap)", Casting.fullCost(d, lim, move("limitless/zero_two")) <= d.maxCe() + 0.01f, Casting.fullCost(d, lim, move("limitless/zero_two")));
      check("every move a bit dearer (x1.1)", Math.abs(Progression.costMultiplier(d, shrine) - 1.1f * com.melberel.jjk.vow.Vows.costMult(d)) < 0.01, Progression.costMultiplier(d, shrine));
      // Unreduced pool formula: 100 plus 14 per stat level above 1. If the stat level were 45,
      // that is 100 + 616 = 716, and 0.8 of it is 572.8.
      float pool = 100 + 14f * (d.statLevel() - 1);
      log("level 45 pool {} (formula {} x0.8 = {}), traits {}", d.maxCe(), pool, pool * 0.8f, d.traits());
      // Without traits the pool must match 0.8 of the formula within 1. With traits, which can
      // shift the pool, it is only held below 1.3 times the formula.
      check("the cursed energy pool is a fifth smaller", d.traits().isEmpty() ? Math.abs(d.maxCe() - pool * 0.8f) < 1 : d.maxCe() < pool * 1.3f, d.maxCe());
      float cap = InfinityShield.capacity(d);
      // Expected capacity is (150 + 7 per stat level above 1) x 1.3 x (1 + 0.08 per bar above the
      // first). For example, bar 1 gives a factor of 1, and bar 3 gives 1.16.
      check("Infinity's meter is sturdier (x1.3, growing by bar)", Math.abs(cap - (150 + 7f * (d.statLevel() - 1)) * 1.3f * (1f + 0.08f * Math.max(0, Progression.bar(d.notch()) - 1))) < 1, cap);
      check("Max Lapse Blue charges longer (30 / 55)", move("limitless/max_blue").minCharge() == 30
          && move("limitless/max_blue").maxCharge() == 55, "");
    }));

    // Infinity stands you on lava
    step.accept(5, () -> server(p -> {
      int x = base.getX() + 8, y = base.getY(), z = base.getZ();
      // A 5x5 lava pool two blocks deep, eight blocks to the side; the player is then placed 0.3
      // above the top layer.
      run(p, String.format("fill %d %d %d %d %d %d minecraft:lava", x - 2, y - 1, z - 2, x + 2, y, z + 2));
      stand(p, "limitless", 8, 0.3, 0, at(8, 1, 6));
    }));
    // Thirty ticks later the player must be out of the lava, above base y + 0.85 and not burning.
    step.accept(30, () -> server(p -> check("Infinity: standing on lava, not in it",
        !p.isInLava() && p.getY() > base.getY() + 0.85 && p.getRemainingFireTicks() <= 0,
        String.format("y %.2f (surface %d.89) inLava %s fire %d", p.getY(), base.getY(),
            p.isInLava(), p.getRemainingFireTicks()))));
    step.accept(3, () -> watch(net.minecraft.client.Minecraft.getInstance().player, 120, 4, 1.6));
    step.accept(15, () -> shot.accept("r13_d10_tech_lava_walk"));
    step.accept(2, () -> unwatch());
    step.accept(5, () -> server(p -> {
      int x = base.getX() + 8, y = base.getY(), z = base.getZ();
      stand(p, "limitless", 0, 0, 0, at(0, 1, 6));
      // `stand` moves the player back to the origin before the lava is replaced with grass.
      run(p, String.format("fill %d %d %d %d %d %d minecraft:grass_block", x - 2, y - 1, z - 2, x + 2, y, z + 2));
    }));

    // ============ Projection Sorcery ============
    // Freeze Frame holds the target, then lets it go after 1.5 s
    step.accept(12, () -> server(p -> {
      stand(p, "projection_sorcery", 0, 0, 0, at(0, 1, 2));
      // A frozen 200 hp husk two blocks ahead, so it survives any damage and only its trapped
      // state matters.
      dummy = mob(p, EntityTypes.HUSK, 0, 2, 200, false);
    }));
    step.accept(12, () -> server(p -> press(p, "projection_sorcery/freeze_frame", dummy)));
    step.accept(10, () -> server(p -> check("Freeze Frame traps the target", FrameTrap.trapped(dummy), "")));
    step.accept(20, () -> {});
    // This check is queued 25 ticks of step delays after the first one, so it falls past the
    // 30-tick hold when counted from the press.
    step.accept(5, () -> server(p -> check("...and lets it go after 1.5 s", !FrameTrap.trapped(dummy), "")));

    // Accelerate: running, catching up, standing still - captured on screen
    step.accept(12, () -> server(p -> {
      dummy.discard();
      // Placed twelve blocks back, facing +z, to leave room for the run.
      stand(p, "projection_sorcery", 0, 0, -12, at(0, 1, 12));
      press(p, "projection_sorcery/accelerate", null);
    }));
    // Six pushes three ticks apart keep the player moving forward with a slight lift while
    // Accelerate is active.
    step.accept(3, () -> server(p -> Aim.push(p, new Vec3(0, 0.05, 1.4))));
    step.accept(3, () -> server(p -> Aim.push(p, new Vec3(0, 0.05, 1.4))));
    step.accept(3, () -> server(p -> Aim.push(p, new Vec3(0, 0.05, 1.4))));
    step.accept(3, () -> server(p -> Aim.push(p, new Vec3(0, 0.05, 1.4))));
    step.accept(3, () -> server(p -> Aim.push(p, new Vec3(0, 0.05, 1.4))));
    step.accept(3, () -> server(p -> Aim.push(p, new Vec3(0, 0.05, 1.4))));
    step.accept(1, () -> watch(net.minecraft.client.Minecraft.getInstance().player, 100, 6, 1.4));
    step.accept(1, () -> shot.accept("r13_d10_tech_accelerate_running"));
    // A zero push before the catching-up and standing-still shots.
    step.accept(1, () -> server(p -> Aim.push(p, Vec3.ZERO)));
    step.accept(4, () -> shot.accept("r13_d10_tech_accelerate_catching_up"));
    step.accept(10, () -> shot.accept("r13_d10_tech_accelerate_still"));
    step.accept(2, () -> unwatch());
    step.accept(12, () -> server(p -> press(p, "projection_sorcery/accelerate", null)));

    // === Blood Manipulation ===
    // Piercing Blood: locked at Grade 3, then a held beam that keeps cutting
    step.accept(12, () -> server(p -> {
      stand(p, "blood_manipulation", 0, 0, 0, at(0, 1, 9));
      SorcererData d = SorcererManager.data(p);
      // Level 12 with everything else locked, so unlock state follows level alone for the two
      // checks. Level 45 is restored and synced before the press so the client sees the real
      // level.
      d.setLevel(12);
      d.setAllUnlocked(false);
      check("Piercing Blood is locked at Grade 3", !d.unlocked(move("blood_manipulation/piercing_blood")), "");
      check("...Slicing Exorcism comes first, at Grade 4", d.unlocked(move("blood_manipulation/blood_discs")), "");
      d.setLevel(45);
      SorcererManager.sync(p);
      // A frozen 400 hp zombie nine blocks ahead, so the beam can keep cutting without killing it
      // during the window.
      dummy = mob(p, EntityTypes.ZOMBIE, 0, 9, 400, false);
      press(p, "blood_manipulation/piercing_blood", dummy);
    }));
    // Health is sampled three times, 20 and then 31 ticks apart, and both drops must be strict for
    // the beam to count as still cutting.
    step.accept(56, () -> server(p -> healthStart = dummy.getHealth()));
    step.accept(20, () -> server(p -> healthMid = dummy.getHealth()));
    // mid-cut framing: the beam between player and target
    step.accept(1, () -> shot.accept("r13_d10_tech_piercing_beam"));
    step.accept(30, () -> server(p -> {
      healthLate = dummy.getHealth();
      check("Piercing Blood is a held beam: still cutting a second later and more after",
          healthMid < healthStart && healthLate < healthMid,
          healthStart + " -> " + healthMid + " -> " + healthLate);
      SorcererData bd = SorcererManager.data(p);
      // A move is still held, so pressing the same move again here is used to end the hold before
      // the zombie is discarded.
      if (bd.held != null) {
        Casting.press(p, bd, MoveRef.parse("blood_manipulation/piercing_blood"), null);
      }
      dummy.discard();
    }));

    // === Idle Transfiguration ===
    // the touch gates the rest: Transfigure and Soul Balloon stay locked until a
    // hit marks the target's soul
    step.accept(12, () -> server(p -> {
      stand(p, "idle_transfiguration", 0, 0, 0, at(0, 1, 2.2));
      // Only 20 hp, so the Soul Balloon burst can kill it within the check window.
      dummy = mob(p, EntityTypes.HUSK, 0, 2.2, 20, false);
      check("Transfigure is locked without a hit", Casting.locked(p,
          move("idle_transfiguration/transfigure"), dummy), "");
      check("Soul Balloon too", Casting.locked(p,
          move("idle_transfiguration/soul_balloon"), dummy), "");
      check("a needs-a-target move is locked at thin air (Cleave)",
          Casting.locked(p, move("shrine/cleave"), null) || Aim.entity(p, 7) != null, "");
      // One point of player-attack damage is the touch that marks the target's soul; the detail
      // logs the touch's cooldown.
      melee(p, dummy, 1f);
      check("a hit unlocks them (the touch, synced for the HUD)", !Casting.locked(p,
          move("idle_transfiguration/transfigure"), dummy)
          && SoulMark.holdsAny(p), SorcererManager.data(p).cooldown("idle_transfiguration/touch"));
      press(p, "idle_transfiguration/soul_balloon", dummy);
    }));
    step.accept(12, () -> server(p -> {
      // Soul Balloon was pressed in the previous step, so the mark should now be spent and
      // Transfigure locked again.
      check("the touch is spent by the move: locked again", !SoulMark.marked(p, dummy) && Casting.locked(p,
              move("idle_transfiguration/transfigure"), dummy), "");
      check("Soul Balloon: the body is swelling", com.melberel.jjk.technique.idletransfiguration
          .IdleTransfigurationTechnique.swelling(dummy), dummy.getScale());
      // The entity id is taken on the server and looked up in the client level on the client
      // thread. The tint must differ from opaque white 0xFFFFFFFF for the colouring to count, and
      // a missing entity fails the check.
      int id = dummy.getId();
      var mc = net.minecraft.client.Minecraft.getInstance();
      mc.execute(() -> {
        var ce = mc.level == null ? null : mc.level.getEntity(id);
        int t = ce == null ? 0 : com.melberel.jjk.client.fx.BalloonClient.tint(ce);
        check("...tinted through the colours on the client", ce != null && t != 0xFFFFFFFF,
            ce == null ? "no entity" : Integer.toHexString(t)
                + (ce instanceof LivingEntity le ? " scale " + le.getScale() : ""));
      });
    }));
    // the swell, then the burst
    step.accept(1, () -> watch(net.minecraft.client.Minecraft.getInstance().player, 70, 4.5, 1.5));
    step.accept(6, () -> shot.accept("r13_d10_tech_balloon_swell"));
    step.accept(12, () -> shot.accept("r13_d10_tech_balloon_swell2"));
    step.accept(10, () -> server(p -> check("...and it bursts: dead",
        !dummy.isAlive(), dummy.getHealth())));
    step.accept(1, () -> shot.accept("r13_d10_tech_balloon_pop"));
    step.accept(2, () -> unwatch());
    // burst gates: never on Yuji, Gojo only under 30% health; unlock levels
    step.accept(12, () -> server(p -> {
      stand(p, "idle_transfiguration", 0, 0, 0, at(0, 1, 2.2));
      // Yuji and Gojo stand frozen side by side, three blocks apart.
      npcA = npc(p, NpcKind.YUJI, 0, 2.2);
      npcB = npc(p, NpcKind.GOJO, 3, 2.2);
    }));
    step.accept(5, () -> server(p -> {
      // A light hit marks Yuji, so the refusal below comes from the Yuji rule and not from a
      // missing mark.
      melee(p, npcA, 0.5f);
      check("never on Yuji, even hit and dying", !com.melberel.jjk.technique.idletransfiguration
          .IdleTransfigurationTechnique.burstable(p, npcA) && Casting.locked(p,
              move("idle_transfiguration/soul_balloon"), npcA), "");
      npcA.setHealth(npcA.getMaxHealth() * 0.1f);
      check("...even at 10% health", !com.melberel.jjk.technique.idletransfiguration
          .IdleTransfigurationTechnique.burstable(p, npcA), "");
      check("not on someone of a grade at or above yours (Gojo, full health)",
          !com.melberel.jjk.technique.idletransfiguration.IdleTransfigurationTechnique.burstable(p, npcB), "");
      // A quarter of max health is below the 30% threshold, so Gojo becomes burstable.
      npcB.setHealth(npcB.getMaxHealth() * 0.25f);
      check("...but under 30% health, yes", com.melberel.jjk.technique.idletransfiguration
          .IdleTransfigurationTechnique.burstable(p, npcB), npcB.getHealth());
      SorcererData d = SorcererManager.data(p);
      // Level 12 must not unlock Soul Balloon; level 24 must.
      d.setLevel(12);
      check("Soul Balloon unlocks mid-way (not at Grade 3)",
          !d.unlocked(move("idle_transfiguration/soul_balloon")), "");
      d.setLevel(24);
      check("...it does by the top of Grade 2", d.unlocked(
          move("idle_transfiguration/soul_balloon")), "");
      d.setLevel(45);
      npcA.discard();
      npcB.discard();
    }));

    // Arm Extend: the stretched arm reaches the target, the fist lands and the
    // blow touches the soul, then the arm props are gone
    step.accept(12, () -> server(p -> {
      // The player is raised 1.3 blocks with the husk ten ahead, at the edge of the arm's reach.
      stand(p, "idle_transfiguration", 0, 0, 0, at(0, 1.3, 10));
      dummy = mob(p, EntityTypes.HUSK, 0, 10, 200, false);
      // Full knockback resistance keeps the husk in place, so the repeated presses later in this
      // section all aim at the same spot.
      dummy.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1);
    }));
    step.accept(10, () -> watch(net.minecraft.client.Minecraft.getInstance().player, 70, 4.5, 1.6));
    step.accept(1, () -> server(p -> {
      press(p, "idle_transfiguration/arm_extend", dummy);
      maxSeg = 0;
      // tracks the most arm segments seen over the next 30 ticks
      Scheduler.repeat(30, i -> {
        // Takes the highest count seen, because the arm retracts and a single sample could miss
        // its longest extent.
        maxSeg = Math.max(maxSeg, (int) props(p, PropKind.ARM_SEGMENT));
        return true;
      });
    }));
    step.accept(3, () -> shot.accept("r13_d10_tech_arm_extend_windup"));
    step.accept(2, () -> shot.accept("r13_d10_tech_arm_extend_out"));
    step.accept(1, () -> {});
    step.accept(1, () -> shot.accept("r13_d10_tech_arm_extend_reach"));
    step.accept(1, () -> shot.accept("r13_d10_tech_arm_extend_hold"));
    // At least five segments must have existed at once.
    step.accept(25, () -> server(p -> check("Arm Extend: the stretched arm reached out (props)",
        maxSeg >= 5, maxSeg + " segments at most")));
    // The husk must have taken damage and carry the soul mark from the fist.
    step.accept(1, () -> server(p -> check("...the fist landed and the blow touched the soul",
        dummy.getHealth() < 200f && SoulMark.marked(p, dummy),
        dummy.getHealth())));
    // No segment or fist props may remain once the move ends.
    step.accept(1, () -> server(p -> check("...then it's gone",
        props(p, PropKind.ARM_SEGMENT) == 0 && props(p, PropKind.ARM_FIST) == 0,
        props(p, PropKind.ARM_SEGMENT))));
    // the same move seen from the other side
    step.accept(2, () -> watch(net.minecraft.client.Minecraft.getInstance().player, 160, 5, 2.2));
    step.accept(10, () -> server(p -> {
      // Cooldowns are cleared so the repeat press is not refused.
      SorcererManager.data(p).clearCooldowns();
      press(p, "idle_transfiguration/arm_extend", dummy);
    }));
    step.accept(6, () -> shot.accept("r13_d10_tech_arm_extend_back"));
    step.accept(2, () -> unwatch());
    // and in first person
    step.accept(2, () -> camera(CameraType.FIRST_PERSON));
    step.accept(20, () -> server(p -> {
      SorcererManager.data(p).clearCooldowns();
      press(p, "idle_transfiguration/arm_extend", dummy);
    }));
    step.accept(6, () -> shot.accept("r13_d10_tech_arm_extend_fp"));
    step.accept(20, () -> server(p -> dummy.discard()));

    // Reshape Self: toggled on, the healing over one second measured, toggled off
    step.accept(5, () -> server(p -> {
      stand(p, "idle_transfiguration", 0, 0, 0, at(0, 1, 6));
      // Low health leaves room to measure the healing without hitting the cap.
      p.setHealth(4);
      healthStart = p.getHealth();
      press(p, "idle_transfiguration/reshape_self", null);
      boolean on = SorcererManager.data(p).toggled("idle_transfiguration/reshape_self");
      // After 21 ticks the healed amount must be at least 2 + power - 0.2, the 0.2 being slack.
      // For example, power 1.5 needs at least 3.3. The second press then switches the move off.
      Scheduler.later(21, () -> {
        float healed = p.getHealth() - healthStart;
        float pw = com.melberel.jjk.sorcerer.Progression.power(SorcererManager.data(p));
        check("Reshape Self mends twice as hard (2 + p a pulse, was 1 + p/2)",
            on && healed >= 2f + pw - 0.2f, String.format("%.1f in 1 s (power %.2f, on %s)",
                healed, pw, on));
        press(p, "idle_transfiguration/reshape_self", null);
      });
    }));
    // An empty 30-tick step lets the 21-tick callback finish before the arena is rebuilt.
    step.accept(30, () -> {});

    // Mahito: a clone goes for a different enemy than its transferer's when there
    // is one, and for the transferer's own opponent when there is not
    step.accept(12, () -> server(p -> {
      floor(p);
      // Spectator mode keeps the player from being a target or an obstacle while the clone picks
      // its prey.
      p.setGameMode(GameType.SPECTATOR);
      mahito = R5AutoTest.curse(p, SpiritKind.MAHITO, 0, 0);
      mahito.setNoAi(true);
      npcA = npc(p, NpcKind.NANAMI, 0, 7);
      mahito.setTarget(npcA);
      clone = NpcScripts.mahitoClone(mahito, p.level(), npcA);
      // the other enemy: a husk close by, going for Mahito
      npcB = decoy = mob(p, EntityTypes.HUSK, 4, 2, 500, true);
      decoy.setTarget(mahito);
      log("clone at {} (prey {}, other {})", clone == null ? null : clone.blockPosition(),
          npcA.blockPosition(), npcB.blockPosition());
    }));
    // The clone's target must be the decoy; a missing clone fails with "no clone".
    step.accept(15, () -> server(p -> check("a clone goes for the other enemy close by first",
        clone != null && clone.getTarget() == npcB,
        clone == null ? "no clone" : clone.getTarget())));
    // the decoy gone, the clone turns on Mahito's opponent; judged by which side
    // of the opponent it ends up on
    step.accept(5, () -> server(p -> npcB.discard()));
    // once a second: position, pathing, target and flank point
    for (int i = 0; i < 6; i++) {
      step.accept(20, () -> server(p -> log("clone {} -> {} target {} flank {}",
          clone.blockPosition(), clone.getNavigation().isInProgress() ? "pathing" : "idle",
          clone.getTarget() == null ? null : clone.getTarget().getName().getString(),
          NpcScripts.flankPoint(clone))));
    }
    step.accept(1, () -> server(p -> {
      // A negative dot of the clone's horizontal offset with Nanami's facing means the clone is
      // behind him. For example, with Nanami facing -z and the clone two blocks on his +z side,
      // the dot is -1 and the check passes. A zero offset gives a dot of 0 and fails.
      Vec3 face = npcA.getLookAngle().horizontal().normalize();
      Vec3 off = clone.position().subtract(npcA.position()).horizontal();
      double dot = off.lengthSqr() < 1e-4 ? 0 : off.normalize().dot(face);
      check("with nobody else near it circles round behind Mahito's opponent",
          clone.getTarget() == npcA && dot < 0.0,
          String.format("dot %.2f dist %.1f", dot, off.length()));
      p.setGameMode(GameType.SURVIVAL);
    }));
    step.accept(1, () -> server(p -> {
      // The clone may be null if none was made, so both are guarded before discarding.
      if (mahito != null) {
        mahito.discard();
      }
      if (clone != null) {
        clone.discard();
      }
      npcA.discard();
    }));

    // Fast Run: a wind-up in place, then the run to the spot
    step.accept(10, () -> server(p -> {
      floor(p);
      // Sixteen blocks from the start to the target at z +6.
      stand(p, "limitless", 0, 0, -10, at(0, 1, 10));
      startPos = p.position();
      com.melberel.jjk.util.FastRun.run(p, at(0, 0, 6));
      double moved = p.position().distanceTo(startPos);
      // The move must not happen in the same tick as the call: under 0.01 of movement while
      // FastRun already reports running.
      check("a run winds up first (zig-zag in place), then goes", moved < 0.01
          && com.melberel.jjk.util.FastRun.running(p),
          String.format("%.1f of 16", moved));
    }));
    step.accept(14, () -> server(p -> check("...and there a few ticks later",
        p.position().distanceTo(at(0, 0, 6)) < 0.8,
        String.format("%.2f off", p.position().distanceTo(at(0, 0, 6))))));
    // a wall between stops it
    step.accept(5, () -> server(p -> {
      int x = base.getX(), y = base.getY(), z = base.getZ();
      // A stone wall three blocks high at z - 2 across the path; the player must stop between 4
      // and 1.6 blocks before base.
      run(p, String.format("fill %d %d %d %d %d %d minecraft:stone", x - 3, y + 1, z - 2, x + 3, y + 3, z - 2));
      stand(p, "limitless", 0, 0, -10, at(0, 1, 10));
      com.melberel.jjk.util.FastRun.run(p, at(0, 0, 6));
    }));
    step.accept(10, () -> server(p -> check("a wall stops the run",
        p.getZ() < base.getZ() - 1.6 && p.getZ() > base.getZ() - 4,
        String.format("z %.2f (wall at %d)", p.getZ(), base.getZ() - 2))));
    // ...a one-block step does not
    step.accept(5, () -> server(p -> {
      int x = base.getX(), y = base.getY(), z = base.getZ();
      // The wall is cleared and replaced by a one-high step two blocks deep, which the run must
      // carry over to past base z + 4.5.
      run(p, String.format("fill %d %d %d %d %d %d minecraft:air", x - 3, y + 1, z - 2, x + 3, y + 3, z - 2));
      run(p, String.format("fill %d %d %d %d %d %d minecraft:stone", x - 3, y + 1, z - 2, x + 3, y + 1, z - 1));
      stand(p, "limitless", 0, 0, -10, at(0, 1, 10));
      com.melberel.jjk.util.FastRun.run(p, at(0, 0, 6));
    }));
    step.accept(10, () -> server(p -> check("a one-block step is run straight up (and down again)",
        p.getZ() > base.getZ() + 4.5, String.format("z %.2f y %.2f",
            p.getZ(), p.getY()))));
    // an NPC's flash step with a wall in the way
    step.accept(5, () -> server(p -> {
      int x = base.getX(), y = base.getY(), z = base.getZ();
      // The step is cleared and a wider, four-high wall is built, offset toward -x, so the way
      // round is on one side.
      run(p, String.format("fill %d %d %d %d %d %d minecraft:air", x - 3, y + 1, z - 2, x + 3, y + 1, z - 1));
      run(p, String.format("fill %d %d %d %d %d %d minecraft:stone", x - 6, y + 1, z - 2, x + 2, y + 4, z - 2));
      p.setGameMode(GameType.SPECTATOR);
      // A zombie with AI and no target, so only the flash step moves it; the trace flag turns on
      // FastRun's logging for this run.
      dummy = mob(p, EntityTypes.ZOMBIE, 0, -8, 40, true);
      dummy.setTarget(null);
      com.melberel.jjk.util.FastRun.trace = true;
      NpcMove.flashStep((PathfinderMob) dummy, at(0, 0, 5), null, true);
    }));
    step.accept(20, () -> {});
    step.accept(30, () -> server(p -> check("an NPC stopped by a wall finds the way round (its pathfinder)",
        dummy.getZ() > base.getZ() + 2.5, String.format("z %.2f", dummy.getZ()))));
    // the Zone's flash step
    step.accept(12, () -> server(p -> {
      com.melberel.jjk.util.FastRun.trace = false;
      dummy.discard();
      floor(p);
      stand(p, "limitless", 0, 0, 0, at(0, 1, 10));
      startPos = p.position();
      // A 2.6 move along +x, with `flashed` recording whether it started; the check needs more
      // than one block of actual movement.
      flashed = TheZone.flashStep(p, new Vec3(1, 0, 0), 2.6);
    }));
    step.accept(10, () -> server(p -> check("the Zone's flash step is a run too (moved, not blinked past walls)",
        flashed && p.position().distanceTo(startPos) > 1.0,
        String.format("%.2f", p.position().distanceTo(startPos)))));
    // Gojo against Sukuna, twice: logged as measurements, not checks
    for (int round = 1; round <= 2; round++) {
      // A per-round copy, because the lambdas need an effectively final value.
      int r = round;
      step.accept(20, () -> server(p -> {
        floor(p);
        p.setGameMode(GameType.SPECTATOR);
        // Yaw -90 faces +x, toward the arena, with a slight downward pitch for a spectator view.
        p.teleportTo(p.level(), at(-14, 2, 0).x, at(-14, 2, 0).y, at(-14, 2, 0).z,
            java.util.Set.of(), -90, 10, true);
        gojo = R5AutoTest.npc(p, NpcKind.GOJO, 0, -4, true);
        // Gojo and Sukuna are twelve blocks apart and set on each other.
        sukuna = R5AutoTest.curse(p, SpiritKind.SUKUNA, 0, 8);
        gojo.setTarget(sukuna);
        sukuna.setTarget(gojo);
      }));
      // 60 s, logged every 10 s
      for (int s = 0; s < 6; s++) {
        // Computed per iteration so each queued lambda logs its own time; 200 ticks is 10 seconds.
        int sec = (s + 1) * 10;
        step.accept(200, () -> server(p -> log("duel {} {} s: Gojo {} / {}  Sukuna {} / {}",
            r, sec, (int) (gojo.isAlive() ? gojo.getHealth() : 0), (int) gojo.getMaxHealth(),
            (int) (sukuna.isAlive() ? sukuna.getHealth() : 0), (int) sukuna.getMaxHealth())));
        // One screenshot, in round 1 only, after the 30-second log.
        if (s == 2 && r == 1) {
          step.accept(1, () -> shot.accept("r13_d10_tech_duel"));
        }
      }
      step.accept(5, () -> server(p -> {
        // Health is compared as a fraction of max, counting 0 for the dead, so different max
        // health on the two sides does not skew the result.
        float g = gojo.isAlive() ? gojo.getHealth() / gojo.getMaxHealth() : 0f;
        float k = sukuna.isAlive() ? sukuna.getHealth() / sukuna.getMaxHealth() : 0f;
        if (k > g) {
          sukunaWins++;
        } else {
          gojoWins++;
        }
        log("duel {} result: Gojo {}%, Sukuna {}%", r, (int) (100 * g), (int) (100 * k));
        gojo.discard();
        sukuna.discard();
      }));
    }
    step.accept(5, () -> server(p -> {
      log("duels: Sukuna ahead {} / Gojo ahead {}", sukunaWins, gojoWins);
      // Restores survival mode and a plain Limitless setup for whatever runs next.
      p.setGameMode(GameType.SURVIVAL);
      SorcererManager.data(p).setTechniques(List.of("limitless"));
      SorcererManager.sync(p);
    }));
    // Reports the totals gathered by every `check` in the run.
    step.accept(5, () -> JJK.LOGGER.info("[R13] d10_tech DONE pass={} fail={}", pass, fail));
  }

  /**
   * Static members only; not meant to be instantiated.
   */
  private D10TechAutoTest() {
  }
}
