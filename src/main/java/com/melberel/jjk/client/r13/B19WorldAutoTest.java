/*
 * Runs a scripted in-game check and screenshot pass over foods, loot, weapons, wood blocks, a
 * placed konbini and the colony barrier renderer. plan only queues work: each piece of work is
 * handed to the step callback with an integer, server commands go through command, and screenshots
 * through shot. Steps share static state: base is set by the first weapons step and then anchors
 * the weapon pads, the woods yard and the konbini, so weapons must be planned before woods and
 * konbini. konbini and gate hold results for later steps to reuse, and the per-pass arrays collect
 * renderer samples that the barrier checks average. Every check adds to pass or fail, and the
 * final step logs both totals.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.colony.ColonyVeils;
import com.melberel.jjk.colony.client.ColonyVeilRenderer;
import com.melberel.jjk.gear.Gear;
import com.melberel.jjk.world.SiteKind;
import com.melberel.jjk.world.WorldBlocks;

import java.util.List;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Automated checks and screenshots for the world changes: the foods and their loot, the weapons,
 * the woods, the konbini and the colony barrier's rendering.
 */
public final class B19WorldAutoTest {

    /**
     * Counters raised by check and read only by the closing log line; nothing resets them, so
     * planning twice in one session adds to the same totals.
     */
    static int pass, fail;
    /**
     * Anchor column chosen in weapons(); volatile so a value written inside a server callback is
     * visible to later steps, which may run on another thread.
     */
    static volatile BlockPos base;
    /**
     * Pieces of the placed konbini, or null when placement gave nothing; every konbini step and
     * view() tests for null before using it.
     */
    static volatile List<net.minecraft.world.level.levelgen.structure.StructurePiece> konbini;
    /**
     * Nearest colony barrier found by barrier(), or null when none lies within range; the far-view
     * step returns early on null.
     */
    static volatile ColonyVeils.Gate gate;
    /**
     * Indexed by barrier sampling pass (0 culled, 1 full tube, 2 survival); sample() adds one
     * reading per call and SAMPLES counts the calls, so each sum divided by its count gives a pass
     * average.
     */
    static final long[] NANOS = new long[3];
    static final int[] QUADS = new int[3];
    static final int[] SAMPLES = new int[3];
    static final int[] FPS = new int[3];

    /**
     * Any Exception thrown by the step becomes a logged failed check instead of propagating, so a
     * broken step is counted in fail; Errors are not caught here.
     */
    static void server(java.util.function.Consumer<ServerPlayer> r) {
        R5AutoTest.server(p -> {
            try {
                r.accept(p);
            } catch (Exception e) {
                JJK.LOGGER.error("[R13] step failed", e);
                check("step ran", false, e.toString());
            }
        });
    }

    /**
     * Records one result: bumps pass or fail and logs PASS/FAIL with the label and the detail
     * object's string form.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++;
        else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /**
     * Toggles the HUD only when its state differs from the request, so hud(true) twice still
     * leaves it hidden.
     */
    static void hud(boolean hide) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.gui.hud.isHidden() != hide) mc.gui.hud.toggle();
    }

    static net.minecraft.world.item.Item item(String id) {
        // Looks the id up in the mod's namespace; returns the registry entry itself, so callers
        // can compare with == against a registered item.
        return net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(JJK.id(id));
    }

    static net.minecraft.world.level.block.Block block(String id) {
        // The woods check compares the result with Blocks.AIR, the block registry's default for an
        // unknown id.
        return net.minecraft.core.registries.BuiltInRegistries.BLOCK.getValue(JJK.id(id));
    }

    static void look(ServerPlayer p, Vec3 eye, Vec3 target) {
        B16WorldAutoTest.look(p, eye, target);
    }

    public static void plan(
            java.util.function.BiConsumer<Integer, Runnable> step,
            java.util.function.Consumer<String> command,
            java.util.function.Consumer<String> shot) {
        // Clouds are switched off through the client options directly; the commands that follow
        // clear effects, set creative, fix the time at 6000 and clear the weather, so every
        // screenshot is taken under the same conditions.
        step.accept(5, () -> Minecraft.getInstance().options.cloudStatus().set(CloudStatus.OFF));
        step.accept(5, () -> command.accept("effect clear @s"));
        step.accept(5, () -> command.accept("gamemode creative @s"));
        step.accept(5, () -> command.accept("time set 6000"));
        step.accept(5, () -> command.accept("weather clear"));

        // Order matters: weapons sets base, which woods and konbini read, and barrier needs no
        // base.
        foods(step);
        weapons(step, command, shot);
        woods(step, command, shot);
        konbini(step, command, shot);
        barrier(step, command, shot);

        step.accept(20, () -> JJK.LOGGER.info("[R13] b19_world DONE pass={} fail={}", pass, fail));
    }

    /**
     * Checks the onigiri aliases and rolls three chest loot tables.
     */
    static void foods(java.util.function.BiConsumer<Integer, Runnable> step) {
        step.accept(5, () -> server(p -> {
            var kelp = WorldBlocks.ONIGIRI_KELP.get();
            boolean alias = true;
            // Each of the five ids must resolve to the very same Item object as the kelp onigiri;
            // one mismatch turns alias false for good, since &= never sets it back.
            for (String n : List.of("onigiri_salmon", "onigiri_tuna_mayo", "onigiri_bonito", "karaage", "makunouchi_bento")) {
                alias &= item(n) == kelp;
            }
            check("19.28 the removed onigiri (and the foods that used to load as salmon) load as kelp onigiri",
                    alias, item("onigiri_salmon") + " / " + item("onigiri_bonito") + " / " + item("karaage"));

            // roll each loot table: any onigiri that drops must be kelp, and kelp must turn up at least once
            boolean ok = true;
            boolean sawKelp = false;
            // Three tables rolled 40 times each gives 120 rolls in all.
            for (String t : List.of("konbini_shelf", "konbini_stockroom", "jujutsu_high_dorm")) {
                var table = p.level().getServer().reloadableRegistries()
                        .getLootTable(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.LOOT_TABLE, JJK.id("chests/" + t)));
                for (int i = 0; i < 40; i++) {
                    // Fresh chest parameters with the player's position as ORIGIN are built for
                    // every roll.
                    var params = new net.minecraft.world.level.storage.loot.LootParams.Builder(p.level())
                            .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN, p.position())
                            .create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.CHEST);
                    for (var s : table.getRandomItems(params)) {
                        String path = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(s.getItem()).getPath();
                        // Only items whose id path starts with "onigiri_" are judged; any such
                        // item that is not the kelp one fails the whole check.
                        if (path.startsWith("onigiri_") && !s.is(kelp)) ok = false;
                        sawKelp |= s.is(kelp);
                    }
                }
            }
            // Both parts are needed: if 120 rolls never produce kelp, the check fails even though
            // no other onigiri appeared.
            check("19.28 konbini / dorm loot: konbu is the only onigiri", ok && sawKelp, "kelp seen " + sawKelp);
        }));
    }

    /** Top row of the weapon gallery. */
    static final String[] KATANAS = {
        "yuta_katana", "split_soul_katana", "miwa_katana", "kusakabe_katana",
        "haruta_sword", "slaughter_demon", "nanami_blade", "dragon_bone",
    };

    /** Bottom row of the weapon gallery. */
    static final String[] OTHERS = {
        "inverted_spear_of_heaven", "playful_cloud", "chain_of_a_thousand_miles", "black_rope",
        "nyoi_staff", "festering_life_sword", "mei_mei_axe", "momo_broom",
    };

    static void weapons(java.util.function.BiConsumer<Integer, Runnable> step,
                        java.util.function.Consumer<String> command,
                        java.util.function.Consumer<String> shot) {
        // find a dry spot far out and move above it
        step.accept(30, () -> server(p -> {
            var level = p.level();
            // The dry column near (3400, 3400) stays fixed for the rest of the run; later layouts
            // hang off it at 40, 60 and 80 blocks up, and the konbini sits 40 blocks along x.
            base = B9WShibuyaAutoTest.dry(level, 3400, 3400);
            // An empty relative-flag set makes all coordinates absolute; the player waits 40
            // blocks above the column.
            p.teleportTo(level, base.getX() + 0.5, base.getY() + 40, base.getZ() + 0.5, java.util.Set.of(), 0, 0, true);
        }));
        step.accept(40, () -> server(p -> {
            var level = p.level();
            var pad = base.above(40);
            // a stone pad in the air, with a no-AI zombie of 500 health standing in front of it
            var z = net.minecraft.world.entity.EntityTypes.ZOMBIE
                    .create(level, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
            // The zombie stands 2.7 blocks along +z from the pad centre and is turned with yaw
            // 180.
            z.snapTo(pad.getX() + 0.5, pad.getY(), pad.getZ() + 2.7, 180f, 0f);
            z.setNoAi(true);
            // The max-health attribute must be raised before setHealth, because setHealth clamps
            // to the current maximum; 500 keeps the target alive through all 63 test hits.
            z.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH).setBaseValue(500);
            z.setHealth(500f);
            level.addFreshEntity(z);
            // A 3 by 5 slab from dz -1 to 3, one block under the pad, covers both the player's and
            // the zombie's feet.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 3; dz++) {
                    // Flag 2 sends the change to clients without causing neighbour block updates.
                    level.setBlock(pad.offset(dx, -1, dz), Blocks.SMOOTH_STONE.defaultBlockState(), 2);
                }
            }
            p.teleportTo(level, pad.getX() + 0.5, pad.getY(), pad.getZ() + 0.5, java.util.Set.of(), 0, 0, true);
            // Aims the player's eyes at 70% of the zombie's height.
            p.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
                    z.position().add(0, z.getBbHeight() * 0.7, 0));
            var src = p.damageSources().playerAttack(p);

            // Nanami's blade: three hits must all leave the damage unchanged
            p.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                    new ItemStack(Gear.NANAMI_BLADE.get()));
            // Three calls with a base of 10 must each return exactly 10f; a changed value on any
            // hit fails the check.
            float a = com.melberel.jjk.ability.CursedWeapons.onHit(p, z, src, 10f);
            float b = com.melberel.jjk.ability.CursedWeapons.onHit(p, z, src, 10f);
            float c = com.melberel.jjk.ability.CursedWeapons.onHit(p, z, src, 10f);
            check("19.31 Nanami's blade: no Ratio mark / crit of its own", a == 10f && b == 10f && c == 10f,
                    a + " / " + b + " / " + c);

            // Haruta's sword: none of 60 hits may come out changed
            p.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                    new ItemStack(Gear.HARUTA_SWORD.get()));
            boolean plain = true;
            // Sixty calls; plain stays true only if every one returns 10f unchanged.
            for (int i = 0; i < 60; i++) plain &= com.melberel.jjk.ability.CursedWeapons.onHit(p, z, src, 10f) == 10f;
            check("19.31 Haruta's sword: no \"miracle\" double blows in 60 hits (was 12% each)", plain, "");

            // Yuta's katana: a right-click must do nothing
            p.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                    new ItemStack(Gear.YUTA_KATANA.get()));
            // WeaponSpecials.use is called directly as a right-click; the check expects PASS for
            // YUTA_KATANA.
            var r = com.melberel.jjk.ability.WeaponSpecials.use(level, p,
                    net.minecraft.world.InteractionHand.MAIN_HAND);
            check("19.31 Yuta's katana: no right-click slash any more", r == net.minecraft.world.InteractionResult.PASS, r);

            // …while the Split Soul Katana keeps its right-click
            p.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                    new ItemStack(Gear.SPLIT_SOUL_KATANA.get()));
            var r2 = com.melberel.jjk.ability.WeaponSpecials.use(level, p,
                    net.minecraft.world.InteractionHand.MAIN_HAND);
            // For SPLIT_SOUL_KATANA, any result other than PASS counts as success.
            check("...the canon tools keep theirs (Split Soul Katana's soul cut)",
                    r2 != net.minecraft.world.InteractionResult.PASS, r2);
            // The target and the test items are removed before the gallery is built.
            z.discard();
            p.getInventory().clearContent();
        }));

        // a two-row gallery of item displays on a stone floor, viewed from the front
        step.accept(10, () -> server(p -> {
            var level = p.level();
            // The gallery floor, 60 blocks above base, spans 16 by 13 blocks.
            var g = base.above(60);
            for (int dx = -2; dx <= 13; dx++) {
                for (int dz = -9; dz <= 3; dz++) {
                    level.setBlock(g.offset(dx, -1, dz), Blocks.SMOOTH_STONE.defaultBlockState(), 2);
                }
            }
            // Row 0 (KATANAS) floats at y+3.6 and row 1 (OTHERS) at y+1.4; with a 1.5 spacing,
            // eight items run from x+0.5 to x+11.0, whose midpoint 5.75 is where the camera is
            // centred.
            for (int row = 0; row < 2; row++) {
                String[] ids = row == 0 ? KATANAS : OTHERS;
                for (int i = 0; i < ids.length; i++) {
                    double x = g.getX() + 0.5 + i * 1.5;
                    double y = g.getY() + 1.4 + (1 - row) * 2.2;
                    double z = g.getZ() + 0.5;
                    // Locale.ROOT keeps the decimal point a dot whatever the system locale; the
                    // b19gal tag lets one kill command remove the gallery, and the [0,1,0,0] left
                    // rotation turns each item half a turn about the vertical axis.
                    command.accept(String.format(java.util.Locale.ROOT,
                            "summon item_display %.2f %.2f %.2f {Tags:[\"b19gal\"],item_display:\"fixed\",item:{id:\"jjk:%s\",count:1},transformation:{left_rotation:[0f,1f,0f,0f],right_rotation:[0f,0f,0f,1f],translation:[0f,0f,0f],scale:[1.4f,1.4f,1.4f]}}",
                            x, y, z, ids[i]));
                }
            }
            // Spectator mode lets the camera be placed in mid-air without colliding with the
            // displays.
            command.accept("gamemode spectator @s");
            // The camera stands 9 blocks in front of the row line at z-8.5 and looks along +z at
            // the gallery's centre.
            look(p, new Vec3(g.getX() + 5.75, g.getY() + 2.6, g.getZ() - 8.5),
                    new Vec3(g.getX() + 5.75, g.getY() + 2.4, g.getZ() + 0.5));
        }));
        step.accept(5, () -> hud(true));
        step.accept(40, () -> shot.accept("r13_b19w_weapons_gallery"));
        // …and a close-up of part of the gallery
        step.accept(10, () -> server(p -> {
            var g = base.above(60);
            // The close-up sits at the top row's height, y+3.6, 2.8 blocks in front of it.
            look(p, new Vec3(g.getX() + 3.2, g.getY() + 3.6, g.getZ() - 2.3),
                    new Vec3(g.getX() + 3.2, g.getY() + 3.6, g.getZ() + 0.5));
        }));
        step.accept(30, () -> shot.accept("r13_b19w_weapons_close"));
        step.accept(5, () -> hud(false));
        step.accept(10, () -> {
            command.accept("gamemode creative @s");
            // Removes every display summoned with the b19gal tag.
            command.accept("kill @e[tag=b19gal]");
        });

        // …and a few weapons held in the hand, one shot each
        for (String w : new String[] {"split_soul_katana", "dragon_bone", "inverted_spear_of_heaven"}) {
            step.accept(10, () -> server(p -> {
                // Puts the weapon in hotbar slot 0 on the server-side inventory.
                p.getInventory().setItem(0, new ItemStack(item(w)));
                p.getInventory().setSelectedSlot(0);
                var g = base.above(60);
                // The camera is at standing eye height, 1.62, and tilts slightly down along +z.
                look(p, new Vec3(g.getX() + 5.5, g.getY() + 1.62, g.getZ() - 6),
                        new Vec3(g.getX() + 5.5, g.getY() + 1.0, g.getZ() + 8));
            }));
            // Selects slot 0 on the client's player as well, before the first-person screenshot.
            step.accept(5, () -> net.minecraft.client.Minecraft.getInstance().player.getInventory().setSelectedSlot(0));
            step.accept(30, () -> shot.accept("r13_b19w_fp_" + w));
        }
        step.accept(5, () -> hud(false));
    }

    /** The wood species laid out in the yard, one every ten blocks. */
    static final String[] WOODS = {"ginkgo", "momiji", "hinoki"};

    static void woods(java.util.function.BiConsumer<Integer, Runnable> step,
                      java.util.function.Consumer<String> command,
                      java.util.function.Consumer<String> shot) {
        step.accept(10, () -> server(p -> {
            var level = p.level();
            // The yard sits 80 blocks above base on a grass floor 34 by 17 blocks.
            var o = base.above(80);
            // a grass-floored yard
            for (int dx = -3; dx <= 30; dx++) {
                for (int dz = -12; dz <= 4; dz++) {
                    level.setBlock(o.offset(dx, -1, dz), Blocks.GRASS_BLOCK.defaultBlockState(), 2);
                }
            }
            boolean all = true;
            for (int w = 0; w < WOODS.length; w++) {
                String n = WOODS[w];
                // Each species gets its own strip, 10 blocks further along x: ginkgo at 0, momiji
                // at 10, hinoki at 20.
                var s = o.offset(w * 10, 0, 0);
                var log = block(n + "_log");
                var stripped = block("stripped_" + n + "_log");
                var planks = block(n + "_planks");
                var leaves = block(n + "_leaves");
                var door = block(n + "_door");
                var trap = block(n + "_trapdoor");
                var sapling = block(n + "_sapling");
                // Six blocks are checked against air; the sapling is placed but not checked.
                all &= log != Blocks.AIR && stripped != Blocks.AIR && planks != Blocks.AIR
                        && leaves != Blocks.AIR && door != Blocks.AIR && trap != Blocks.AIR;
                // Three layers: log at x0, stripped log at x1, and planks over x2 to x4, with x3
                // left open in the lowest two layers for the door.
                for (int y = 0; y < 3; y++) {
                    level.setBlock(s.offset(0, y, 0), log.defaultBlockState(), 2);
                    level.setBlock(s.offset(1, y, 0), stripped.defaultBlockState(), 2);
                    for (int x = 2; x <= 4; x++) {
                        if (x == 3 && y < 2) continue; // doorway
                        level.setBlock(s.offset(x, y, 0), planks.defaultBlockState(), 2);
                    }
                }
                // Both door halves are set explicitly, facing north, because setBlock places only
                // the one state it is given.
                var d = door.defaultBlockState().setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING,
                        net.minecraft.core.Direction.NORTH);
                level.setBlock(s.offset(3, 0, 0), d.setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.DOUBLE_BLOCK_HALF,
                        net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER), 2);
                level.setBlock(s.offset(3, 1, 0), d.setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.DOUBLE_BLOCK_HALF,
                        net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER), 2);
                // PERSISTENT keeps the 2 by 2 by 2 leaf cube from being removed by leaf decay.
                var lf = leaves.defaultBlockState().setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.PERSISTENT, true);
                for (int x = 5; x <= 6; x++) {
                    for (int y = 0; y < 2; y++) {
                        for (int z = 0; z < 2; z++) {
                            level.setBlock(s.offset(x, y, z), lf, 2);
                        }
                    }
                }
                // A plank block at x7, z-1 carries the trapdoor on top of it, facing south.
                level.setBlock(s.offset(7, 0, -1), planks.defaultBlockState(), 2);
                level.setBlock(s.offset(7, 1, -1), trap.defaultBlockState().setValue(
                        net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING,
                        net.minecraft.core.Direction.SOUTH), 2);
                // the sapling, on a block of dirt
                level.setBlock(s.offset(8, -1, -1), Blocks.DIRT.defaultBlockState(), 2);
                level.setBlock(s.offset(8, 0, -1), sapling.defaultBlockState(), 2);
            }
            check("19.27 every wood's log / stripped / planks / leaves / door / trapdoor exist", all, "");
            command.accept("gamemode spectator @s");
            // Overview shot from 14 blocks in front and 12 along x, looking down slightly at the
            // rows.
            look(p, net.minecraft.world.phys.Vec3.atCenterOf(o).add(12, 3.2, -14), net.minecraft.world.phys.Vec3.atCenterOf(o).add(12, 0.8, 0));
        }));
        step.accept(5, () -> hud(true));
        step.accept(40, () -> shot.accept("r13_b19w_woods_all"));
        for (int w = 0; w < WOODS.length; w++) {
            // A final copy of w for the lambdas below.
            int k = w;
            step.accept(10, () -> server(p -> {
                // a close-up of each wood's row
                var s = base.above(80).offset(k * 10, 0, 0);
                // Close-up of one strip, 5.2 blocks in front and centred 3.6 along it, over the
                // log, planks and door.
                look(p, net.minecraft.world.phys.Vec3.atCenterOf(s).add(3.6, 1.9, -5.2),
                        net.minecraft.world.phys.Vec3.atCenterOf(s).add(3.6, 0.8, 0));
            }));
            step.accept(30, () -> shot.accept("r13_b19w_woods_" + WOODS[k]));
        }
        step.accept(5, () -> hud(false));
    }

    static void konbini(java.util.function.BiConsumer<Integer, Runnable> step,
                        java.util.function.Consumer<String> command,
                        java.util.function.Consumer<String> shot) {
        step.accept(80, () -> server(p -> {
            var level = p.level();
            // Places the structure 40 blocks along x from base, with the fixed seed given; a null
            // result makes the remaining konbini checks skip.
            konbini = B16WorldAutoTest.place(level, SiteKind.KONBINI, base.offset(40, 0, 0), 49329L);
            check("19.29 a konbini is placed", konbini != null, "");
        }));
        step.accept(60, () -> server(p -> {
            if (konbini == null) return;
            var level = p.level();
            // From the message below, k[0] is the loot count and k[1] the item-frame count found
            // in the pieces.
            int[] k = B16WorldAutoTest.census(level, konbini,
                    com.melberel.jjk.entity.curse.CursedSpirit.class);
            // Needs at least four loot holders and no item frames at all.
            check("19.29 konbini: shelves and stockroom hold loot, no item frames", k[0] >= 4 && k[1] == 0,
                    "loot=" + k[0] + " frames=" + k[1]);

            // the fascia colours are where they belong
            var b = (com.melberel.jjk.world.JPiece) konbini.get(1);
            var band = level.getBlockState(b.worldPos(3, 6, 9));
            var panel = level.getBlockState(b.worldPos(9, 6, 9));
            check("19.29 the fascia band is orange on top, the middle panel white",
                    band.is(net.minecraft.world.level.block.Blocks.CONCRETE.orange())
                            && panel.is(net.minecraft.world.level.block.Blocks.CONCRETE.white()),
                    band + " / " + panel);

            // the walkways are free of blocks
            boolean walk = true;
            // The back aisle is the strips z 17 and 18 for x 3 to 13 at y 1; then z 12 to 17
            // between the gondolas at x 6, 7, 9, 10 and 12 must also be air.
            for (int x = 3; x <= 13; x++) {
                walk &= level.getBlockState(b.worldPos(x, 1, 17)).isAir()
                        && level.getBlockState(b.worldPos(x, 1, 18)).isAir();
            }
            for (int x : new int[] {6, 7, 9, 10, 12}) {
                for (int z = 12; z <= 17; z++) {
                    walk &= level.getBlockState(b.worldPos(x, 1, z)).isAir();
                }
            }
            check("19.29 clear walkways: the back aisle and between the gondolas are free", walk, "");
            command.accept("gamemode spectator @s");
        }));

        // outside views of the konbini by day
        step.accept(5, () -> hud(true));
        // The supplier is called only when the step runs, so it sees the konbini placed by the
        // earlier step.
        view(step, shot, "konbini_day", () -> B16WorldAutoTest.at(konbini, new int[] {9, 5, -13}, new int[] {9, 3, 10}));
        view(step, shot, "konbini_side",  () -> B16WorldAutoTest.at(konbini, new int[] {27, 13, -9}, new int[] {12, 3, 9}));
        // …and inside, looking down the aisles
        view(step, shot, "konbini_in",    () -> B16WorldAutoTest.at(konbini, new int[] {14, 2, 10}, new int[] {5, 1, 19}));
        view(step, shot, "konbini_in_back", () -> B16WorldAutoTest.at(konbini, new int[] {4, 3, 18}, new int[] {15, 1, 11}));
        // 18000 gives the night view, and 6000 restores midday afterwards.
        step.accept(5, () -> command.accept("time set 18000"));
        view(step, shot, "konbini_night", () -> B16WorldAutoTest.at(konbini, new int[] {-3, 4, -11}, new int[] {10, 3, 10}));
        step.accept(5, () -> command.accept("time set 6000"));
        step.accept(5, () -> hud(false));
    }

    /**
     * Queues a camera move followed by a screenshot; with no konbini the move is skipped, but the
     * screenshot is still taken from wherever the camera is.
     */
    static void view(java.util.function.BiConsumer<Integer, Runnable> step,
                     java.util.function.Consumer<String> shot, String name, java.util.function.Supplier<Vec3[]> where) {
        step.accept(40, () -> server(p -> {
            var v = konbini == null ? null : where.get();
            if (v != null) look(p, v[0], v[1]);
        }));
        step.accept(5, () -> shot.accept("r13_b19w_" + name));
    }

    static void barrier(java.util.function.BiConsumer<Integer, Runnable> step,
                        java.util.function.Consumer<String> command,
                        java.util.function.Consumer<String> shot) {
        step.accept(10, () -> server(p -> {
            command.accept("gamemode spectator @s");
            var ow = p.level().getServer().overworld();
            ColonyVeils.Gate best = null;
            // Keeps the gate whose centre is closest to the player among those returned for a
            // 3000-block radius.
            for (var g : ColonyVeils.near(ow, p.position(), 3000)) {
                if (best == null || g.center().distanceTo(p.position())
                        < best.center().distanceTo(p.position())) {
                    best = g;
                }
            }
            gate = best;
            check("19.26 a colony barrier within 3000 blocks", best != null, best == null ? "none" : best.center());
            // With no gate nothing is moved, though the sampling passes below are still queued.
            if (best == null) return;
            // stand close to the nearest barrier and load the chunks around that spot
            var at = B14Colony2AutoTest.gatePoint(ow, best, 6, Math.PI / 4);
            for (int dx = -4; dx <= 4; dx++) {
                for (int dz = -4; dz <= 4; dz++) {
                    // Shifting right by 4 turns block coordinates into chunk coordinates; a 9 by 9
                    // block of chunks is loaded around the point.
                    ow.getChunk(((int) at.x >> 4) + dx, ((int) at.z >> 4) + dz);
                }
            }
            // The camera rises 12 blocks and looks toward the centre, aiming 4 blocks above its
            // own height.
            var eye = at.add(0, 12, 0);
            look(p, eye, new Vec3(best.center().x, eye.y + 4, best.center().z));
        }));
        // An empty runnable; the integer passed with it is all this step contributes.
        step.accept(120, () -> {});

        // three sampling passes of eight samples each: culled (0), full tube (1), in survival mode (2)
        for (int k = 0; k < 3; k++) {
            int m = k;
            step.accept(3, () -> {
                // The flag is set before the 30-tick settle step and the eight samples, so every
                // reading in a pass comes from one mode.
                ColonyVeilRenderer.full = m == 1;      // the full tube is the old behaviour, kept reachable
                if (m == 2) server(p -> p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL));
            });
            step.accept(30, () -> {});
            for (int i = 0; i < 8; i++) {
                // Eight snapshots per pass, 24 in all.
                step.accept(10, () -> sample(m));
            }
            // Only the culled pass is photographed.
            if (k == 0) step.accept(5, () -> shot.accept("r13_b19w_barrier_near"));
        }
        step.accept(3, () -> {
            // Restores the renderer flag and spectator mode before the averages are judged.
            ColonyVeilRenderer.full = false;
            server(p -> p.setGameMode(net.minecraft.world.level.GameType.SPECTATOR));
            // Math.max(1, ...) guards against dividing by zero when a pass took no samples; for
            // example, 8,000,000 ns over 8 samples averages 1,000,000 ns, logged as 1.000 ms.
            long now = NANOS[0] / Math.max(1, SAMPLES[0]);
            long old = NANOS[1] / Math.max(1, SAMPLES[1]);
            int qn = QUADS[0] / Math.max(1, SAMPLES[0]);
            int qo = QUADS[1] / Math.max(1, SAMPLES[1]);
            check("19.26 the barrier is still drawn next to it", qn > 0, "quads " + qn);
            // Culled quads must be under half the full-tube count: 400 against 1000 passes (800 <
            // 1000), while 600 against 1000 fails.
            check("19.26 next to the wall it builds a fraction of the quads (was the whole tube every frame)",
                    qn * 2 < qo, qn + " vs " + qo);
            check("19.26 ...and its CPU time per frame drops", now < old,
                    String.format(java.util.Locale.ROOT, "%.3f ms vs %.3f ms", now / 1e6, old / 1e6));
            // Pass 2's frame rate only appears in this info line; no check reads FPS.
            JJK.LOGGER.info("[R13] info 19.26 fps next to the barrier: new {} / old {} / barrier hidden {}",
                    FPS[0] / Math.max(1, SAMPLES[0]), FPS[1] / Math.max(1, SAMPLES[1]), FPS[2] / Math.max(1, SAMPLES[2]));
        });

        // from afar the barrier must still be drawn
        step.accept(10, () -> server(p -> {
            var g = gate;
            if (g == null) return;
            p.level().getServer().overworld();
            var c = g.center();
            // The far camera sits 260 blocks west, 40 up and 30 south of the centre, aimed 60
            // blocks above it.
            look(p, new Vec3(c.x - 260, c.y + 40, c.z + 30), c.add(0, 60, 0));
        }));
        step.accept(80, () -> {});
        step.accept(5, () -> {
            // Reads the renderer's static counters as the last frame left them, after the 80-tick
            // wait; this needs at least one barrier drawn and more than 300 quads.
            check("19.26 from afar it is drawn too (the camera's half of the tube)",
                    ColonyVeilRenderer.drawn >= 1 && ColonyVeilRenderer.quads > 300,
                    "drawn " + ColonyVeilRenderer.drawn + " quads " + ColonyVeilRenderer.quads);
            shot.accept("r13_b19w_barrier_far");
        });
        step.accept(5, () -> command.accept("gamemode creative @s"));
    }

    /**
     * Adds the renderer's current counters and the client frame rate to pass k; each call is one
     * snapshot, not a sum over the wait before it.
     */
    static void sample(int k) {
        NANOS[k] += ColonyVeilRenderer.nanos;
        QUADS[k] += ColonyVeilRenderer.quads;
        FPS[k] += net.minecraft.client.Minecraft.getInstance().getFps();
        SAMPLES[k]++;
    }

    /**
     * A private constructor, since every member is static.
     */
    private B19WorldAutoTest() {}
}
