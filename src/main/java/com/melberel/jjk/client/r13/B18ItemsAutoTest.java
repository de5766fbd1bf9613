/*
 * Runs a scripted in-game test of food aliasing, loot contents, item textures, names and the
 * Cursed Loom, and takes screenshots along the way. plan only queues actions through the step
 * callback, each with an integer count, and the caller runs them in order. Server-side actions go
 * through server(), so an exception becomes a failed check instead of escaping the step. The
 * static base position is set by the first real step and read by every later one, and the pass and
 * fail counters build up across all checks until the last step logs them.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.econ.AltarMenu;
import com.melberel.jjk.econ.EconRegistry;
import com.melberel.jjk.econ.ProgItems;
import com.melberel.jjk.registry.ModItems;
import com.melberel.jjk.world.WorldBlocks;

import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;

/** Client plan for the b18_items autotest. */
public final class B18ItemsAutoTest {

    /**
     * Has no instances; all state and helpers are static.
     */
    private B18ItemsAutoTest() {}

    /**
     * These are incremented only by check and are never reset in this class, so calling plan twice
     * would add to the earlier totals.
     */
    static int pass, fail;

    /**
     * Counts the result and logs PASS or FAIL with the detail object's string form, which is where
     * a maintainer finds what was actually seen.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++; else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /**
     * Wraps the action handed to R5AutoTest.server so that any Exception is logged with its stack
     * trace and recorded as one failed check.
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
     * Looks the id up in the jjk namespace of the item registry; the alias check below compares
     * these lookups by identity against the kept items.
     */
    static net.minecraft.world.item.Item item(String id) {
        return BuiltInRegistries.ITEM.getValue(JJK.id(id));
    }

    /**
     * Stays null until the flat-patch step runs; later steps dereference it, so they must not run
     * before that step.
     */
    static BlockPos base;

    public static void plan(java.util.function.BiConsumer<Integer, Runnable> step,
                            java.util.function.Consumer<String> command,
                            java.util.function.Consumer<String> shot) {
        // Does nothing; like the later empty 30-count steps, it only spends its count before the
        // next action.
        step.accept(100, () -> {});

        // --- a flat, lit patch to stand in ---------------------------------
        step.accept(20, () -> server(p -> {
            // The base is four blocks above the reset position, or above the player's position if
            // no reset position is set. For example, a reset position at (0, 64, 0) gives a base
            // of (0, 68, 0), so the grass floor covers x and z from -8 to 8 at y 68.
            base = (com.melberel.jjk.client.DevAutoTest.resetPos != null
                    ? com.melberel.jjk.client.DevAutoTest.resetPos : p.blockPosition()).above(4);
            int x = base.getX(), y = base.getY(), z = base.getZ();
            R5AutoTest.run(p, "fill " + (x - 8) + " " + y + " " + (z - 8) + " " + (x + 8) + " " + y + " "
                    + (z + 8) + " minecraft:grass_block");
            // This clears the six layers from y+1 to y+6 above the floor, so the player and the
            // loom have open air.
            R5AutoTest.run(p, "fill " + (x - 8) + " " + (y + 1) + " " + (z - 8) + " " + (x + 8) + " " + (y + 6)
                    + " " + (z + 8) + " minecraft:air");
            // Fixes the time at noon, stops mob spawning, clears effects and removes nearby
            // non-player entities, so every screenshot has the same lighting and scene.
            for (String c : List.of("time set noon", "gamerule advance_time false",
                    "gamerule spawn_mobs false", "effect clear @s",
                    "kill @e[type=!player,distance=..30]", "gamerule send_command_feedback false")) {
                R5AutoTest.run(p, c);
            }
            p.setGameMode(GameType.SURVIVAL);
            // Places the player at the centre of the base block column, standing on the grass,
            // with yaw 180 and a slight downward pitch.
            p.teleportTo(p.level(), x + 0.5, y + 1, z + 0.5, Set.of(), 180f, 10f, true);
        }));

        // --- registry: removed items alias to the kept ones ----------------
        step.accept(10, () -> server(p -> {
            // Each removed id must resolve to exactly the same Item object as its kept
            // replacement; the detail prints three of the lookups.
            check("removed foods alias to kept ones (karaage, bento -> kelp onigiri; melon pan -> "
                            + "kikufuku; green tea -> coffee)",
                    item("karaage") == WorldBlocks.ONIGIRI_KELP.get()
                            && item("makunouchi_bento") == WorldBlocks.ONIGIRI_KELP.get()
                            && item("melon_pan") == EconRegistry.KIKUFUKU.get()
                            && item("bottled_green_tea") == WorldBlocks.CANNED_COFFEE.get(),
                    item("karaage") + " / " + item("melon_pan") + " / " + item("bottled_green_tea"));

            // Loot must now reference only the canonical set: no jjk food outside
            // the kept foods ever rolls out of these loot tables.
            Set<net.minecraft.world.item.Item> kept = Set.of(
                    WorldBlocks.ONIGIRI_KELP.get(), WorldBlocks.CANNED_COFFEE.get(),
                    EconRegistry.KIKUFUKU.get(), EconRegistry.THROAT_MEDICINE.get());
            // Collects the item paths from every roll of every table and is printed as the detail
            // of the loot check.
            java.util.Set<String> seen = new java.util.HashSet<>();
            boolean ok = true;
            for (String t : List.of("konbini_shelf", "konbini_stockroom", "jujutsu_high_dorm")) {
                var table = p.level().getServer().reloadableRegistries().getLootTable(
                        net.minecraft.resources.ResourceKey.create(
                                net.minecraft.core.registries.Registries.LOOT_TABLE,
                                JJK.id("chests/" + t)));
                // Each table is rolled 60 times, 180 rolls in all, from a chest context centred on
                // base.
                for (int i = 0; i < 60; i++) {
                    var params = new net.minecraft.world.level.storage.loot.LootParams.Builder(
                            p.level())
                            .withParameter(
                                    net.minecraft.world.level.storage.loot.parameters.LootContextParams
                                            .ORIGIN,
                                    net.minecraft.world.phys.Vec3.atCenterOf(base))
                            .create(net.minecraft.world.level.storage.loot.parameters
                                    .LootContextParamSets.CHEST);
                    for (ItemStack s : table.getRandomItems(params)) {
                        var id = BuiltInRegistries.ITEM.getKey(s.getItem());
                        seen.add(id.getPath());
                        // Only jjk items that have a food component count against the flag, so jjk
                        // non-food items and items from other namespaces are allowed.
                        if (id.getNamespace().equals("jjk")
                                && s.has(DataComponents.FOOD) && !kept.contains(s.getItem())) {
                            ok = false;
                        }
                    }
                }
            }
            // Also requires kelp onigiri and canned coffee to have appeared at least once, so
            // tables that roll nothing cannot pass.
            check("konbini / dorm loot: only the canon foods", ok
                    && seen.contains("onigiri_kelp") && seen.contains("canned_coffee"), seen);
        }));

        // --- resource pack: new icons, removed ones gone, renames ----------
        step.accept(5, () -> {
            // Runs directly rather than through server(), because it reads the client resource
            // manager and I18n; an exception thrown here is not caught by that wrapper.
            var rm = Minecraft.getInstance().getResourceManager();
            // Both flags are combined with &=, so one missing new texture or one leftover removed
            // texture turns its flag false; the detail prints both flags.
            boolean in = true, out = true;
            for (String n : List.of("onigiri_kelp", "kikufuku", "canned_coffee", "throat_medicine",
                    "soap", "mechamaru_radio", "mechamaru_radio_on")) {
                in &= rm.getResource(JJK.id("textures/item/" + n + ".png")).isPresent();
            }
            for (String n : List.of("karaage", "melon_pan", "makunouchi_bento",
                    "bottled_green_tea", "onigiri_salmon", "onigiri_tuna_mayo", "onigiri_bonito")) {
                out &= rm.getResource(JJK.id("textures/item/" + n + ".png")).isEmpty();
            }
            check("new icons present, removed ones gone", in && out, in + "/" + out);
            // The onigiri name only has to start with Kelp Onigiri, while both loom names must
            // match exactly.
            check("names: Cursed Loom, Kelp Onigiri",
                    I18n.get("block.jjk.cursed_altar").equals("Cursed Loom")
                            && I18n.get("jei.jjk.category.cursed_altar").equals("Cursed Loom")
                            && I18n.get("item.jjk.onigiri_kelp").startsWith("Kelp Onigiri"),
                    I18n.get("block.jjk.cursed_altar"));
        });

        // --- give the goods worth looking at -------------------------------
        step.accept(5, () -> server(p -> {
            p.getInventory().clearContent();
            // Six items go to slots 3 to 8. Onigiri, kikufuku and coffee fill slots 3, 4 and 5
            // with 16 each, while throat medicine, soap and the radio fill slots 6, 7 and 8 with
            // one each.
            int i = 3;
            for (String id : new String[]{"onigiri_kelp", "kikufuku", "canned_coffee",
                    "throat_medicine", "soap", "mechamaru_radio"}) {
                // i is already advanced here, so the first three slots get a stack of 16
                p.getInventory().setItem(i++, new ItemStack(item(id), i < 7 ? 16 : 1));
            }
            // This second radio carries a custom model data component with a single true flag,
            // which sets it apart from the plain radio in slot 8.
            ItemStack on = new ItemStack(ModItems.MECHAMARU_RADIO.get());
            on.set(DataComponents.CUSTOM_MODEL_DATA, new net.minecraft.world.item.component
                    .CustomModelData(List.of(), List.of(true), List.of(), List.of()));
            // Slots 9 and 10 are in the main inventory rather than the hotbar, so they show only
            // in the inventory screenshot.
            p.getInventory().setItem(9, on);
            p.getInventory().setItem(10, new ItemStack(EconRegistry.CURSED_ALTAR_ITEM.get()));
        }));

        // --- inventory showcase, then the radio held -----------------------
        step.accept(5, () -> Minecraft.getInstance().player.getInventory().setSelectedSlot(8));
        // The inventory screen is opened on the client and closed again before the next shot, so
        // the held-radio shot shows no screen.
        step.accept(10, () -> Minecraft.getInstance().gui.setScreen(
                new InventoryScreen(Minecraft.getInstance().player)));
        step.accept(15, () -> shot.accept("b18items_inventory"));
        step.accept(5, () -> Minecraft.getInstance().gui.setScreen(null));
        // Slot 8, selected two steps earlier, holds the plain radio from the give loop, so this
        // shot shows it in hand.
        step.accept(15, () -> shot.accept("b18items_radio_held"));

        // --- the Cursed Loom: placeable, first-person view -----------------
        step.accept(10, () -> server(p -> {
            // Empties the inventory so that nothing is held in the loom shots.
            p.getInventory().clearContent();
            // The loom stands on the floor three blocks toward negative z and faces south. The
            // player, at z - 1.0 with yaw 180, looks at it from two blocks away with a 30-degree
            // downward pitch.
            BlockPos loom = base.offset(0, 1, -3);
            p.level().setBlockAndUpdate(loom, EconRegistry.CURSED_ALTAR.get()
                    .defaultBlockState().setValue(
                            com.melberel.jjk.econ.CursedAltarBlock.FACING,
                            net.minecraft.core.Direction.SOUTH));
            p.teleportTo(p.level(), base.getX() + 0.5, base.getY() + 1, base.getZ() - 1.0,
                    Set.of(), 180f, 30f, true);
        }));
        // Forces first-person view before the loom screenshots, whatever camera type was active
        // before.
        step.accept(30, () -> Minecraft.getInstance().options.setCameraType(
                net.minecraft.client.CameraType.FIRST_PERSON));
        step.accept(10, () -> shot.accept("b18items_loom"));

        // two more angles: the side, then the back
        step.accept(10, () -> server(p -> p.teleportTo(p.level(), base.getX() + 2.1,
                base.getY() + 1.4, base.getZ() - 1.4, java.util.Set.of(), 125f, 28f, true)));
        // This empty step, and the one after the back teleport, gives the new view time to settle
        // before the screenshot.
        step.accept(30, () -> {});
        step.accept(10, () -> shot.accept("b18items_loom_side"));
        step.accept(10, () -> server(p -> p.teleportTo(p.level(), base.getX() - 1.2,
                base.getY() + 1.2, base.getZ() - 4.6, java.util.Set.of(), -30f, 22f, true)));
        step.accept(30, () -> {});
        step.accept(10, () -> shot.accept("b18items_loom_back"));

        // --- the weaving menu does what the recipes say --------------------
        step.accept(10, () -> server(p -> {
            // The side and back shots moved the player, so this puts them back in front of the
            // loom before it is used.
            p.teleportTo(p.level(), base.getX() + 0.5, base.getY() + 1, base.getZ() - 1.0,
                    java.util.Set.of(), 180f, 30f, true);
            BlockPos loom = base.offset(0, 1, -3);
            // Uses the loom as a right-click with no item on its south face would, aiming at the
            // block's centre.
            p.level().getBlockState(loom).useWithoutItem(p.level(), p, new net.minecraft.world
                    .phys.BlockHitResult(net.minecraft.world.phys.Vec3.atCenterOf(loom),
                    net.minecraft.core.Direction.SOUTH, loom, false));
            check("the Cursed Loom opens its weaving menu",
                    p.containerMenu instanceof AltarMenu, p.containerMenu.getClass().getSimpleName());
            var menu = p.containerMenu;
            if (menu instanceof AltarMenu m) {
                // Slot 0 takes the material, slot 1 the cursed essence and slot 2 holds the
                // result; the check expects three paper and three essence to give two Ofuda.
                m.getSlot(0).set(new ItemStack(Items.PAPER, 3));
                m.getSlot(1).set(new ItemStack(EconRegistry.CURSED_ESSENCE.get(), 3));
                ItemStack r = m.getSlot(2).getItem();
                check("paper + essence -> 2 Ofuda talismans",
                        r.is(WorldBlocks.OFUDA.get().asItem()) && r.getCount() == 2, r);
                m.getSlot(0).set(new ItemStack(Items.STRING, 3));
                // After the material is swapped to string, slotsChanged is called on slot 0's
                // container before slot 2 is read again.
                m.slotsChanged(m.getSlot(0).container);
                check("string + essence -> Cursed Cloth",
                        m.getSlot(2).getItem().is(com.melberel.jjk.armor.JJKArmor.FABRIC.get()),
                        m.getSlot(2).getItem());
            }
        }));
        step.accept(25, () -> shot.accept("b18items_loom_menu"));
        // Closes the loom menu on the server side, so the player's menu is no longer the loom
        // menu.
        step.accept(10, () -> server(ServerPlayer::closeContainer));

        // the menu type keeps its old id internally
        step.accept(10, () -> server(p -> check("the menu type is still registered (old id kept)",
                ProgItems.ALTAR_MENU.get() != null, "")));

        // Sets the camera to first person again and logs the final pass and fail totals from all
        // checks.
        step.accept(20, () -> {
            Minecraft.getInstance().options.setCameraType(
                    net.minecraft.client.CameraType.FIRST_PERSON);
            JJK.LOGGER.info("[R13] b18_items DONE pass={} fail={}", pass, fail);
        });
    }
}
