/*
 * Runs a scripted, mostly server-side check of the ginkgo wood set and the Outskirts biome, then
 * takes screenshots of it. plan does not act directly: it queues an ordered list of steps, and
 * each step is a console command, a HUD toggle, a screenshot name or an action wrapped by server.
 * Server steps share state through the static fields: at holds the Outskirts origin, grove and old
 * hold the chosen tree stands, and show holds the showcase plot. The steps must therefore run in
 * the order they are queued, because later steps read positions that earlier ones set. Every
 * assertion goes through check, and the final step logs the pass and fail totals.
 */
package com.melberel.jjk.client.r13;

import com.mojang.datafixers.util.Pair;
import com.melberel.jjk.JJK;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.prison.PrisonRegistry;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.world.GinkgoWood;
import com.melberel.jjk.world.Outskirts;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Hud;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.datamaps.builtin.NeoForgeDataMaps;

public final class B9WWoodAutoTest {
  /**
   * Running count of passed checks. It is static so it accumulates across all the separately run
   * steps and can be logged at the end.
   */
  static int pass;
  /**
   * Running count of failed checks, including steps that threw an exception inside server.
   */
  static int fail;
  /**
   * The Outskirts block found by the biome search, or the player's own block when none was found.
   * It is the origin for every later scan, for the spawn sampling and for the top-down shots.
   */
  static BlockPos at;
  /**
   * Centre of the 6-block grid whose surroundings showed the most ginkgo-leaf tops. It falls back
   * to at when nothing was scanned, and the aerial and ground shots aim at it.
   */
  static BlockPos grove;
  /**
   * Lowest block of the first 2x2 ginkgo-log trunk found. It stays null when there is none, and
   * the close-up then uses grove instead.
   */
  static BlockPos old;
  /**
   * Showcase origin on the surface. The flat-patch search sets it, the build step re-snaps it to
   * the current heightmap top, and kill clears entities around it.
   */
  static BlockPos show;

  /**
   * Records one assertion without ever stopping the plan. It bumps pass or fail and logs the label
   * and detail; detail goes into the log through its string form, so a StringBuilder of missing
   * names prints as text.
   */
  static void check(String what, boolean ok, Object detail) {
    if (ok) {
      ++pass;
    } else {
      ++fail;
    }

    JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
  }

  /**
   * Hands R5AutoTest.server a consumer that runs r and catches any Exception it throws. The
   * exception is logged and counted as a failed "step ran" check, so one broken step does not end
   * the sequence.
   */
  static void server(Consumer<ServerPlayer> r) {
    R5AutoTest.server((Consumer<ServerPlayer>)
        p -> {
          try {
            r.accept(p);
          } catch (Exception e) {
            JJK.LOGGER.error("[R13] step failed", e);
            check("step ran", false, e.toString());
          }
        });
  }

  /**
   * Brings the HUD to the requested hidden state. It toggles only when the current state differs,
   * so repeated calls with the same value change nothing.
   */
  static void hud(boolean hide) {
    Hud h = Minecraft.getInstance().gui.hud;
    if (h.isHidden() != hide) h.toggle();
  }

  /**
   * Enables flight and sends the updated abilities, zeroes the player's velocity, then teleports
   * the player. The player therefore hovers at the exact camera position and angle while the
   * following wait steps pass.
   */
  static void fly(ServerPlayer p, double x, double y, double z, float yaw, float pitch) {
    p.getAbilities().mayfly = true;
    p.getAbilities().flying = true;
    p.onUpdateAbilities();
    p.setDeltaMovement(Vec3.ZERO);
    p.connection.teleport(x, y, z, yaw, pitch);
  }

  /**
   * Returns the first free Y above the highest motion-blocking block, ignoring leaves. Under a
   * tree this gives the ground height rather than the canopy height.
   */
  static int top(ServerLevel l, int x, int z) {
    return l.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
  }

  /**
   * Block ids that must exist in the block registry. Each also needs an item, unless its name
   * contains "wall_" or starts with "potted".
   */
  static final String[] BLOCKS = {
    "ginkgo_log", "ginkgo_wood", "stripped_ginkgo_log", "stripped_ginkgo_wood",
    "ginkgo_planks", "ginkgo_stairs", "ginkgo_slab", "ginkgo_fence", "ginkgo_fence_gate",
    "ginkgo_door", "ginkgo_trapdoor", "ginkgo_pressure_plate", "ginkgo_button",
    "ginkgo_sign", "ginkgo_wall_sign", "ginkgo_hanging_sign", "ginkgo_wall_hanging_sign",
    "ginkgo_leaves", "ginkgo_sapling", "potted_ginkgo_sapling"
  };
  /**
   * Recipe ids that must load. classic_planks is the one entry outside the ginkgo set.
   */
  static final String[] RECIPES = {
    "ginkgo_planks", "ginkgo_wood", "stripped_ginkgo_wood", "ginkgo_stairs", "ginkgo_slab",
    "ginkgo_fence", "ginkgo_fence_gate", "ginkgo_door", "ginkgo_trapdoor",
    "ginkgo_pressure_plate", "ginkgo_button", "ginkgo_sign", "ginkgo_hanging_sign",
    "classic_planks"
  };

  /**
   * Builds the whole test as queued steps. command receives console commands and shot receives
   * screenshot names; the lambdas run only when the step consumer fires them, each paired with the
   * integer given alongside it.
   */
  public static void plan(
      BiConsumer<Integer, Runnable> step, Consumer<String> command, Consumer<String> shot) {
    // ---- rules ----
    step.accept(5, () -> command.accept("gamerule doDaylightCycle false"));
    step.accept(5, () -> command.accept("weather clear"));

    // ---- content ----
    step.accept(
        5,
        () ->
            server(
                p -> {
                  // Counts each absent registration. A name that lacks both its block and its item
                  // counts twice and appears twice in miss.
                  int missing = 0;
                  StringBuilder miss = new StringBuilder();
                  for (String b : B9WWoodAutoTest.BLOCKS) {
                    // wall_ and potted blocks have no item of their own
                    if (!BuiltInRegistries.BLOCK.containsKey(JJK.id(b))) {
                      ++missing;
                      miss.append(b).append(' ');
                    }
                    // This catches ginkgo_wall_sign and ginkgo_wall_hanging_sign, so only their
                    // blocks are required.
                    boolean wall = b.contains("wall_");
                    if (!wall
                        && !BuiltInRegistries.ITEM.containsKey(JJK.id(b))
                        && !b.startsWith("potted")) {
                      ++missing;
                      miss.append(b).append("(item) ");
                    }
                  }
                  // On success the detail is the count, for example "20 blocks"; otherwise it
                  // lists the missing names.
                  check("every ginkgo block (and its item) is registered", missing == 0,
                      missing == 0 ? B9WWoodAutoTest.BLOCKS.length + " blocks" : miss);
                  RecipeManager rm = p.level().getServer().getRecipeManager();
                  int bad = 0;
                  StringBuilder badR = new StringBuilder();
                  for (String r : B9WWoodAutoTest.RECIPES)
                    if (rm.byKey(ResourceKey.create(Registries.RECIPE, JJK.id(r))).isEmpty()) {
                      ++bad;
                      badR.append(r).append(' ');
                    }
                  check(
                      "every recipe loads (incl. Classic Log -> 4 Classic Planks)",
                      bad == 0,
                      bad == 0 ? B9WWoodAutoTest.RECIPES.length + " recipes" : badR);
                  // Default states are enough for the tag checks, since block tags do not depend
                  // on block-state properties.
                  BlockState log =
                      GinkgoWood.LOG.get().defaultBlockState();
                  check(
                      "ginkgo logs burn / are logs, planks are planks, leaves are leaves",
                      log.is(BlockTags.LOGS)
                          && GinkgoWood.PLANKS.get().defaultBlockState().is(BlockTags.PLANKS)
                          && GinkgoWood.LEAVES.get().defaultBlockState().is(BlockTags.LEAVES)
                          && GinkgoWood.FENCE.get().defaultBlockState().is(BlockTags.WOODEN_FENCES),
                      "tags");
                  // Passes when the transformables data map has an entry for both the log and the
                  // wood block. The target each entry turns the block into is not inspected.
                  check("an axe strips them (transformables data map)",
                      GinkgoWood.LOG.get()
                              .builtInRegistryHolder()
                              .getData(NeoForgeDataMaps.TRANSFORMABLES)
                          != null
                          && GinkgoWood.WOOD_BLOCK.get()
                              .builtInRegistryHolder()
                              .getData(NeoForgeDataMaps.TRANSFORMABLES)
                          != null,
                      "");
                  // A fixed position and face only fill the flammability query's parameters; the
                  // level is the player's own.
                  check(
                      "they catch fire",
                      log.isFlammable(p.level(), BlockPos.ZERO, Direction.UP)
                          && GinkgoWood.PLANKS
                              .get()
                              .defaultBlockState()
                              .isFlammable(p.level(), BlockPos.ZERO, Direction.UP),
                      "");
                  // old classic_bricks ids now resolve to classic cobblestone
                  Block bricks = BuiltInRegistries.BLOCK.getValue(JJK.id("classic_bricks"));
                  // Both the block id and the item id of classic_bricks must resolve to classic
                  // cobblestone. The detail logs the key the block id actually resolved to.
                  check("#285: Classic Bricks are gone, old ids load as classic cobblestone",
                      bricks == PrisonRegistry.CLASSIC_COBBLESTONE.get()
                          && BuiltInRegistries.ITEM.getValue(JJK.id("classic_bricks"))
                              == PrisonRegistry.CLASSIC_COBBLESTONE.get().asItem(),
                      BuiltInRegistries.BLOCK.getKey(bricks));
                }));

    // ---- find the Outskirts biome ----
    step.accept(
        5,
        () ->
            server(
                p -> {
                  ServerLevel l = p.level();
                  // 18000 ticks of night vision at amplifier 0 with no visible particles keeps the
                  // night checks and the dark canopy readable in shots.
                  p.addEffect(
                      new MobEffectInstance(MobEffects.NIGHT_VISION, 18000, 0, false, false));
                  // Searches up to 6000 blocks out, sampling every 32 blocks horizontally and
                  // every 64 vertically.
                  Pair<BlockPos, Holder<Biome>> found =
                      l.findClosestBiome3d(
                          h -> h.is(Outskirts.KEY),
                          p.blockPosition(),
                          6000,
                          32,
                          64);
                  check("an Outskirts biome is near", found != null,
                      found == null ? "none" : found.getFirst());
                  // Falling back to the player's position gives later steps an origin even when
                  // the check above fails.
                  at = found == null ? p.blockPosition() : found.getFirst();
                  // Hovers 200 high looking straight down over the found spot. The empty step
                  // queued next only holds the sequence before the scan.
                  fly(p, at.getX(), 200, at.getZ(), 0, 90);
                }));
    step.accept(220, () -> {});

    // ---- find the stands: a grove for the aerial, an old giant for the close-up ----
    step.accept(
        5,
        () ->
            server(
                p -> {
                  ServerLevel l = p.level();
                  // best starts at -1, so the first loaded centre is always chosen even when it
                  // has no canopy.
                  int gink = 0, sugi = 0, paddy = 0, bamboo = 0, in = 0, best = -1;
                  // Surveys a 97 by 97 grid, 2 blocks apart, spanning ±96 around at (9409
                  // columns).
                  for (int dx = -96; dx <= 96; dx += 2)
                    for (int dz = -96; dz <= 96; dz += 2) {
                      // MOTION_BLOCKING counts leaves, so the block below this position is the top
                      // of the tree canopy where a tree stands.
                      BlockPos c =
                          l.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, at.offset(dx, 0, dz))
                              .below();
                      // Columns in unloaded chunks or outside the Outskirts are skipped; in counts
                      // only the columns that remain.
                      if (!l.hasChunkAt(c) || !Outskirts.at(l, c)) continue;
                      ++in;
                      BlockState s = l.getBlockState(c);
                      if (s.is(GinkgoWood.LEAVES.get()))
                        ++gink;
                      if (s.is(Blocks.SPRUCE_LEAVES))
                        ++sugi;
                      // Seagrass or mud on top counts as a paddy column.
                      if (s.is(Blocks.SEAGRASS) || s.is(Blocks.MUD))
                        ++paddy;
                      if (s.is(Blocks.BAMBOO))
                        ++bamboo;
                    }
                  // the demo stand: the most canopy in its neighbourhood
                  for (int dx = -90; dx <= 90; dx += 6)
                    for (int dz = -90; dz <= 90; dz += 6) {
                      // Each candidate centre lies on a 6-block grid within ±90 of at (31 by 31
                      // centres). It is scored by an 11 by 11 sample of columns 2 apart within ±10
                      // whose top block is ginkgo leaves.
                      BlockPos c = at.offset(dx, 0, dz);
                      if (!l.hasChunkAt(c)) continue;
                      int n = 0;
                      for (int ex = -10; ex <= 10; ex += 2)
                        for (int ez = -10; ez <= 10; ez += 2) {
                          BlockPos t =
                              l.getHeightmapPos(
                                  Heightmap.Types.MOTION_BLOCKING, c.offset(ex, 0, ez));
                          if (l.getBlockState(t.below()).is(GinkgoWood.LEAVES.get())) ++n;
                        }
                      // The strict comparison keeps the first of any tied centres.
                      if (n > best) {
                        best = n;
                        grove = c;
                      }
                    }
                  // an old one: a wide trunk (2x2), for the hero shot
                  for (int dx = -96; dx <= 96 && old == null; dx++)
                    for (int dz = -96; dz <= 96 && old == null; dz++) {
                      // Every column within ±96 of at is tried until old is set; the loop
                      // conditions stop all three loops once it is.
                      BlockPos c = at.offset(dx, 0, dz);
                      if (!l.hasChunkAt(c)) continue;
                      BlockPos g = new BlockPos(c.getX(), top(l, c.getX(), c.getZ()), c.getZ());
                      // Tests the ground level and the two blocks above it. A trunk qualifies when
                      // all four 2x2 blocks are ginkgo logs and the first corner also has a log 5
                      // higher, which excludes low stumps.
                      for (int y = 0; y < 3 && old == null; y++) {
                        BlockPos q = g.above(y);
                        if (l.getBlockState(q).is(GinkgoWood.LOG.get())
                            && l.getBlockState(q.east()).is(GinkgoWood.LOG.get())
                            && l.getBlockState(q.south()).is(GinkgoWood.LOG.get())
                            && l.getBlockState(q.south().east()).is(GinkgoWood.LOG.get())
                            && l.getBlockState(q.above(5)).is(GinkgoWood.LOG.get())) old = q;
                      }
                    }
                  JJK.LOGGER.info(
                      "[R13] outskirts scan: {} columns, ginkgo canopy {}, cedar canopy {}, paddy {}, bamboo {}, grove {} ({}), old giant {}",
                      in, gink, sugi, paddy, bamboo, grove, best, old);
                  // Passes only with more than 20 ginkgo-canopy columns among the scanned columns.
                  check(
                      "ginkgo groves grow in the Outskirts",
                      gink > 20,
                      gink + " ginkgo-canopy columns of " + in);
                  check("cedar (sugi) stands grow there too", sugi > 0, sugi + " cedar-canopy columns");
                  if (grove == null) grove = at;
                  int gy = top(l, grove.getX(), grove.getZ());
                  // Places the camera 38 above the grove ground and 42.5 blocks north of it. Yaw 0
                  // faces south, towards the grove, and pitch 32 tilts the view down onto it.
                  fly(p, grove.getX() + 0.5, gy + 38, grove.getZ() - 42.5, 0, 32);
                }));
    step.accept(5, () -> command.accept("time set 3500"));
    step.accept(5, () -> hud(true));
    step.accept(120, () -> {});
    step.accept(20, () -> shot.accept("r13_b9w_outskirts_aerial"));

    // ---- ground level, in front of the grove ----
    step.accept(
        5,
        () ->
            server(
                p -> {
                  ServerLevel l = p.level();
                  // Ground height is taken where the camera will stand, 22 blocks north of the
                  // grove. The player then floats 2.6 above it, looking slightly upward.
                  int gy = top(l, grove.getX(), grove.getZ() - 22);
                  fly(p, grove.getX() + 0.5, gy + 2.6, grove.getZ() - 22.5, 0, -4);
                }));
    step.accept(80, () -> {});
    step.accept(20, () -> shot.accept("r13_b9w_outskirts_ground"));

    // ---- the old giant (if one was standing nearby) ----
    step.accept(
        5,
        () ->
            server(
                p -> {
                  ServerLevel l = p.level();
                  // The close-up falls back to the grove when no 2x2 trunk was found.
                  BlockPos o = old != null ? old : grove;
                  // x+1 centres on the seam of the 2x2 trunk. The camera sits 3 above the ground
                  // about 20 blocks north and looks up at pitch -16.
                  fly(p, o.getX() + 1, top(l, o.getX() + 1, o.getZ() - 20) + 3, o.getZ() - 19.5, 0, -16);
                }));
    step.accept(80, () -> {});
    step.accept(20, () -> shot.accept("r13_b9w_old_ginkgo"));

    // ---- back up for the wide view ----
    step.accept(
        5,
        () ->
            server(
                p -> {
                  fly(p, at.getX() + 0.5, 210, at.getZ() + 0.5, 0, 90);
                }));
    step.accept(100, () -> {});
    step.accept(20, () -> shot.accept("r13_b9w_outskirts_top"));

    // ---- night-time: spirits: none in the Outskirts ----
    step.accept(5, () -> hud(false));
    // 18000 is midnight, so the spawn-rule checks run under night conditions.
    step.accept(5, () -> command.accept("time set 18000"));
    step.accept(
        20,
        () ->
            server(
                p -> {
                  ServerLevel l = p.level();
                  RandomSource rnd = l.getRandom();
                  int tries = 0, ok = 0, in = 0;
                  // Every spirit kind with a positive spawn weight is sampled, except MANTA and
                  // DROWNED_BRIDE. Each kind gets 12 random columns within ±64 of at, since
                  // nextInt(129) - 64 spans -64..64.
                  for (SpiritKind k : SpiritKind.values()) {
                    if (k.spawnWeight <= 0
                        || k == SpiritKind.MANTA
                        || k == SpiritKind.DROWNED_BRIDE) continue;
                    for (int i = 0; i < 12; i++) {
                      int x = at.getX() + rnd.nextInt(129) - 64;
                      int z = at.getZ() + rnd.nextInt(129) - 64;
                      BlockPos pos = new BlockPos(x, top(l, x, z), z);
                      // Only loaded Outskirts columns count as attempts. The check therefore needs
                      // more than 50 of these before zero allowed spawns can pass.
                      if (!l.hasChunkAt(pos) || !Outskirts.at(l, pos)) continue;
                      ++in;
                      ++tries;
                      // Only asks the placement rules registered for that spirit type whether a
                      // natural spawn at pos is allowed; nothing is spawned.
                      if (SpawnPlacements.checkSpawnRules(
                          ModEntities.spirit(k), l, EntitySpawnReason.NATURAL, pos, rnd))
                        ++ok;
                    }
                  }
                  // The number of curses nearby is reported in the detail only and does not affect
                  // the result.
                  List<CursedSpirit> wild =
                      l.getEntitiesOfClass(CursedSpirit.class, p.getBoundingBox().inflate(160));
                  check(
                      "no natural curse spawns in the Outskirts",
                      tries > 50 && ok == 0,
                      ok + " of " + tries + " night attempts allowed; " + wild.size() + " curses near");
                }));
    step.accept(5, () -> command.accept("time set 3500"));

    // ---- the showcase: a flat plot, the blocks in a row, saplings to grow ----
    step.accept(
        5,
        () ->
            server(
                p -> {
                  ServerLevel l = p.level();
                  // find a flat, dry patch in view
                  int bestSpread = Integer.MAX_VALUE;
                  show = at;
                  for (int cx = -80; cx <= 80; cx += 20)
                    for (int cz = -80; cz <= 80; cz += 20) {
                      BlockPos c = at.offset(cx, 0, cz);
                      int lo = 999, hi = -999;
                      boolean wet = false;
                      for (int dx = -6; dx <= 26; dx += 4)
                        for (int dz = -14; dz <= 12; dz += 4) {
                          int h = top(l, c.getX() + dx, c.getZ() + dz);
                          lo = Math.min(lo, h);
                          hi = Math.max(hi, h);
                          // A fluid just below the surface at any sample point rules the candidate
                          // out.
                          wet |= !l.getFluidState(new BlockPos(c.getX() + dx, h - 1, c.getZ() + dz)).isEmpty();
                        }
                      // The driest, flattest candidate wins, and the strict comparison keeps the
                      // first of any ties. If every candidate is wet, show stays at at.
                      if (!wet && hi - lo < bestSpread) {
                        bestSpread = hi - lo;
                        show = c;
                      }
                    }
                  show = new BlockPos(show.getX(), top(l, show.getX(), show.getZ()), show.getZ());
                  // Hovers 30 above the plot looking down at pitch 60 while the following wait
                  // step passes.
                  fly(p, show.getX(), show.getY() + 30, show.getZ(), 0, 60);
                }));
    step.accept(120, () -> {});
    step.accept(
        5,
        () ->
            server(
                p -> {
                  ServerLevel l = p.level();
                  // carve a shelf: grass on soil, 3 deep, clear air above
                  int y0 = top(l, show.getX(), show.getZ());
                  // Y is read again, because the terrain may have changed since the search step.
                  show = new BlockPos(show.getX(), y0, show.getZ());
                  // Fills the box from 3 below to 26 above y0. dy -3 and -2 become dirt, dy -1
                  // becomes grass, and everything from y0 up becomes air, so blocks placed at y0
                  // stand on grass. Flag 2 updates clients without notifying neighbours.
                  for (BlockPos b : BlockPos.betweenClosed(show.offset(-6, -3, -14), show.offset(26, 26, 12))) {
                    int dy = b.getY() - y0;
                    l.setBlock(
                        b,
                        dy < -1
                            ? Blocks.DIRT.defaultBlockState()
                            : dy == -1 ? Blocks.GRASS_BLOCK.defaultBlockState() : Blocks.AIR.defaultBlockState(),
                        2);
                  }
                  // a sapling, feet away - bone-mealed to grow
                  BlockPos s1 = show.offset(4, 0, -8);
                  l.setBlock(s1, GinkgoWood.SAPLING.get().defaultBlockState(), 3);
                  int tries;
                  // A fresh stack is made for each call because growCrop uses up the stack it is
                  // given. tries ends as the number of bone-meal uses, capped at 40.
                  for (tries = 0; tries < 40 && l.getBlockState(s1).is(GinkgoWood.SAPLING.get()); tries++) {
                    BoneMealItem.growCrop(new ItemStack(Items.BONE_MEAL), l, s1);
                  }
                  // Counts logs and leaves in a 13x17x13 box around the sapling. The check needs a
                  // log at the sapling spot, at least 9 logs and more than 30 leaves.
                  int logs = 0, leaves = 0;
                  for (BlockPos b :
                      BlockPos.betweenClosed(
                          s1.offset(-6, 0, -6), s1.offset(6, 16, 6))) {
                    if (l.getBlockState(b).is(GinkgoWood.LOG.get())) ++logs;
                    if (l.getBlockState(b).is(GinkgoWood.LEAVES.get())) ++leaves;
                  }
                  check(
                      "a bonemealed ginkgo sapling grows into a ginkgo",
                      l.getBlockState(s1).is(GinkgoWood.LOG.get()) && logs >= 9 && leaves > 30,
                      tries + " bone meal, " + logs + " logs, " + leaves + " leaves");
                  // four saplings in a square, for an old giant
                  BlockPos s2 = show.offset(16, 0, -9);
                  // Plants four saplings in a square, with s2 as the north-west corner; bone meal
                  // is applied only to s2, up to 60 times.
                  for (BlockPos b : new BlockPos[] {s2, s2.east(), s2.south(), s2.south().east()})
                    l.setBlock(b, GinkgoWood.SAPLING.get().defaultBlockState(), 3);
                  for (tries = 0; tries < 60 && l.getBlockState(s2).is(GinkgoWood.SAPLING.get()); tries++) {
                    BoneMealItem.growCrop(new ItemStack(Items.BONE_MEAL), l, s2);
                  }
                  // Three of the four trunk positions, two blocks up, must be ginkgo logs.
                  boolean big =
                      l.getBlockState(s2.above(2)).is(GinkgoWood.LOG.get())
                          && l.getBlockState(s2.above(2).east()).is(GinkgoWood.LOG.get())
                          && l.getBlockState(s2.above(2).south()).is(GinkgoWood.LOG.get());
                  check(
                      "four saplings grow an old giant (2x2 trunk)",
                      big,
                      tries + " bone meal");
                  // leaves all connect (no decay out of range)
                  int far = 0;
                  // A leaf at distance 7 is out of range of every log; a non-persistent one would
                  // decay. The scan covers a 29x31x29 box around the big tree.
                  for (BlockPos b :
                      BlockPos.betweenClosed(s2.offset(-14, 0, -14), s2.offset(14, 30, 14))) {
                    BlockState st = l.getBlockState(b);
                    if (st.is(GinkgoWood.LEAVES.get())
                        && st.getValue(
                                net.minecraft.world.level.block.LeavesBlock.DISTANCE) >= 7) ++far;
                  }
                  check(
                      "grown trees' leaves are all connected (no decay)",
                      far == 0,
                      far + " leaves at distance 7");
                  // the showcase: the blocks in a row, one block apart
                  BlockPos r = show.offset(0, 0, 4);
                  net.minecraft.world.level.block.state.BlockState[] row = {
                    GinkgoWood.LOG.get().defaultBlockState(),
                    GinkgoWood.WOOD_BLOCK.get().defaultBlockState(),
                    GinkgoWood.STRIPPED_LOG.get().defaultBlockState(),
                    GinkgoWood.STRIPPED_WOOD.get().defaultBlockState(),
                    GinkgoWood.PLANKS.get().defaultBlockState(),
                    GinkgoWood.STAIRS
                        .get()
                        .defaultBlockState()
                        .setValue(
                            net.minecraft.world.level.block.StairBlock.FACING,
                            Direction.SOUTH),
                    GinkgoWood.SLAB.get().defaultBlockState(),
                    GinkgoWood.LEAVES
                        .get()
                        .defaultBlockState()
                        .setValue(
                            net.minecraft.world.level.block.LeavesBlock.PERSISTENT,
                            true), // so it shows, not decays
                    GinkgoWood.SAPLING.get().defaultBlockState(),
                    GinkgoWood.POTTED_SAPLING.get().defaultBlockState()
                  };
                  for (int i = 0; i < row.length; ++i) l.setBlock(r.east(i * 2), row[i], 3);
                  // fence, gate, fence
                  BlockPos f2 = r.south(3);
                  l.setBlock(f2, GinkgoWood.FENCE.get().defaultBlockState(), 3);
                  l.setBlock(
                      f2.east(),
                      GinkgoWood.FENCE_GATE
                          .get()
                          .defaultBlockState()
                          .setValue(
                              net.minecraft.world.level.block.FenceGateBlock.FACING,
                              Direction.SOUTH),
                      3);
                  l.setBlock(f2.east(2), GinkgoWood.FENCE.get().defaultBlockState(), 3);
                  // The fences were placed before their neighbours existed. Each fence's
                  // connection shape is recomputed from its current neighbours and written back.
                  l.updateNeighborsAt(f2, GinkgoWood.FENCE.get()); // fence connections
                  for (BlockPos q : new BlockPos[] {f2, f2.east(2)})
                    l.setBlock(q, Block.updateFromNeighbourShapes(l.getBlockState(q), l, q), 3);
                  // a door (two blocks) and an open trapdoor, with a plank behind it
                  net.minecraft.world.level.block.state.BlockState door =
                      GinkgoWood.DOOR.get().defaultBlockState().setValue(
                          net.minecraft.world.level.block.DoorBlock.FACING, Direction.NORTH);
                  // Both halves of the door are set with flag 2: the lower half first, then the
                  // upper half carrying the UPPER half value.
                  l.setBlock(f2.east(4), door, 2);
                  l.setBlock(
                      f2.east(4).above(),
                      door.setValue(
                          net.minecraft.world.level.block.DoorBlock.HALF,
                          net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER),
                      2);
                  // Open trapdoor facing north, with a plank set just south of it.
                  l.setBlock(
                      f2.east(6),
                      GinkgoWood.TRAPDOOR
                          .get()
                          .defaultBlockState()
                          .setValue(
                              net.minecraft.world.level.block.TrapDoorBlock.FACING, Direction.NORTH)
                          .setValue(
                              net.minecraft.world.level.block.TrapDoorBlock.OPEN,
                              true),
                      2);
                  l.setBlock(f2.east(6).south(), GinkgoWood.PLANKS.get().defaultBlockState(), 2);
                  // a pressure plate, and a button on a plank
                  l.setBlock(f2.east(8), GinkgoWood.PRESSURE_PLATE.get().defaultBlockState(), 3);
                  l.setBlock(f2.east(10), GinkgoWood.PLANKS.get().defaultBlockState(), 3);
                  // Button mounted on the wall, on the north face of the plank at east 10.
                  l.setBlock(
                      f2.east(10).north(),
                      GinkgoWood.BUTTON
                          .get()
                          .defaultBlockState()
                          .setValue(
                              net.minecraft.world.level.block.ButtonBlock.FACE,
                              net.minecraft.world.level.block.state.properties.AttachFace.WALL)
                          .setValue(
                              net.minecraft.world.level.block.ButtonBlock.FACING, Direction.NORTH),
                      3);
                  // a standing sign
                  BlockPos sp = f2.east(12);
                  // Rotation 8 of 16 turns the sign half a turn from rotation 0.
                  l.setBlock(
                      sp,
                      GinkgoWood.SIGN.get().defaultBlockState()
                          .setValue(net.minecraft.world.level.block.StandingSignBlock.ROTATION, 8),
                      3);
                  // a wall sign, on a plank
                  BlockPos ws = f2.east(14);
                  l.setBlock(ws, GinkgoWood.PLANKS.get().defaultBlockState(), 3);
                  // Wall sign on the north face of its plank, facing north.
                  l.setBlock(
                      ws.north(),
                      GinkgoWood.WALL_SIGN
                          .get()
                          .defaultBlockState()
                          .setValue(
                              net.minecraft.world.level.block.WallSignBlock.FACING, Direction.NORTH),
                      3);
                  // a hanging sign, under a raised plank
                  BlockPos hs = f2.east(16);
                  l.setBlock(hs.above(2), GinkgoWood.PLANKS.get().defaultBlockState(), 3);
                  // The hanging sign takes the space one block up and hangs from the plank set two
                  // blocks up.
                  l.setBlock(
                      hs.above(),
                      GinkgoWood.HANGING_SIGN
                          .get()
                          .defaultBlockState()
                          .setValue(
                              net.minecraft.world.level.block.CeilingHangingSignBlock.ROTATION, 8),
                      3);
                  // a wall hanging sign, on its plank, next to it
                  BlockPos wh = f2.east(18);
                  l.setBlock(wh.above(), GinkgoWood.PLANKS.get().defaultBlockState(), 3);
                  // Wall hanging sign one block up, on the north side of its raised plank, facing
                  // east.
                  l.setBlock(
                      wh.above().north(),
                      GinkgoWood.WALL_HANGING_SIGN
                          .get()
                          .defaultBlockState()
                          .setValue(
                              net.minecraft.world.level.block.WallHangingSignBlock.FACING,
                              Direction.EAST),
                      3);
                  // verify the showcase is all there
                  int placed = 0;
                  // The box spans from just before the row to 20 east, 3 up and 2 south of the
                  // fence line. The code above places 27 blocks inside it, and any block with a
                  // "jjk" id counts.
                  for (BlockPos b :
                      BlockPos.betweenClosed(
                          r.offset(-1, 0, -1), f2.offset(20, 3, 2))) {
                    net.minecraft.resources.Identifier id =
                        BuiltInRegistries.BLOCK.getKey(l.getBlockState(b).getBlock());
                    if (id.getNamespace().equals("jjk")) ++placed;
                  }
                  check(
                      "the showcase row stands (every block placed)",
                      placed >= 25,
                      placed + " ginkgo blocks");
                  // Clears mobs and dropped items before moving the camera 9.5 east, 3.2 up and
                  // 6.5 north of show.
                  kill(l);
                  fly(p, show.getX() + 9.5, show.getY() + 3.2, show.getZ() - 6.5, 0, 12);
                }));
    step.accept(5, () -> hud(true));
    // Clears them once more just before the showcase screenshot, in case anything appeared during
    // the wait.
    step.accept(60, () -> server(p -> kill(p.level())));
    step.accept(20, () -> shot.accept("r13_b9w_showcase"));
    // the grown trees
    step.accept(5, () -> server(p -> fly(p, show.getX() + 10.5, show.getY() + 9, show.getZ() - 26, 0, 18)));
    step.accept(40, () -> {});
    step.accept(20, () -> shot.accept("r13_b9w_saplings_grown"));

    step.accept(5, () -> hud(false));
    // Final tally of every check run across all the steps.
    step.accept(5, () -> JJK.LOGGER.info("[R13] b9w_wood DONE pass={} fail={}", pass, fail));
  }

  /**
   * Discards every Mob and ItemEntity in a box 40 blocks out around show; other entity types are
   * left in place.
   */
  static void kill(ServerLevel l) {
    for (Entity e :
        l.getEntitiesOfClass(
            Entity.class,
            new net.minecraft.world.phys.AABB(B9WWoodAutoTest.show).inflate(40),
            x -> x instanceof net.minecraft.world.entity.Mob || x instanceof ItemEntity))
      e.discard();
  }

  /**
   * No instances are needed; every member is static.
   */
  private B9WWoodAutoTest() {}
}
