/*
 * Runs a scripted in-game check of the inventory curse item, its Curios slots, its Quick Draw
 * move, its owner binding, its creature form and Toji's tool choice, logging a PASS or FAIL per
 * assertion. `plan` queues every action through the `step` callback, paired with a count that the
 * empty "let it wander off" step uses as a wait; actions go to the server player through `server`
 * or run directly on the client. Client steps steer a detached armor-stand camera through `watch`,
 * which `tick` then repositions each client tick, and ask `shot` for named screenshots. Static
 * fields carry values from one step to a later one (`base`, `petId`, `rival`, `tojiId`, `foeId`,
 * the tallies), so the steps depend on the order `plan` queues them in.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.AnimHandler;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.compat.CuriosCompat;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.gear.CurseBond;
import com.melberel.jjk.gear.CurseStorage;
import com.melberel.jjk.gear.Gear;
import com.melberel.jjk.gear.InventoryCurseItem;
import com.melberel.jjk.gear.InventoryCursePet;
import com.melberel.jjk.gear.TechniquePets;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.MoveRef;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Scripted in-game run of the Inventory Curse: the Curios slot, binding, storage,
 * the worn poses, Quick Draw, the owner rule, the creature and Toji's tools.
 */
public final class InventoryCurseAutoTest {

    /**
     * Holds only static members; it is never instantiated.
     */
    private InventoryCurseAutoTest() {}

    // --- plumbing ------------------------------------------------------------------

    static BlockPos base;
    /**
     * Running tallies bumped by `check` and printed by the last step; nothing resets them, so a
     * second `plan` run adds onto the first run's totals.
     */
    static int pass, fail;

    /**
     * Wraps a server-side step so any `Exception` it throws is logged and counted as one failed
     * "step ran" check instead of leaving the step unrecorded.
     */
    static void server(Consumer<ServerPlayer> r) {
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
     * Each call bumps exactly one counter; `detail` only goes into the log line and never affects
     * the outcome.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++; else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /**
     * Builds a fresh, unbound curse stack. A negative pose (the tests pass -1) writes no
     * `jjk_curse_pose` key at all, and with no `inside` items no `CONTAINER` component is set;
     * e.g. `curse(0, dirt, sword)` gives pose 0 with dirt in slot 0 and the sword in slot 1.
     */
    static ItemStack curse(int pose, ItemStack... inside) {
        ItemStack c = new ItemStack(Gear.INVENTORY_CURSE.get());
        if (pose >= 0) CustomData.update(DataComponents.CUSTOM_DATA, c, t -> t.putInt("jjk_curse_pose", pose));
        if (inside.length > 0) c.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(inside)));
        return c;
    }

    /**
     * Clears the vanilla inventory, pulls every curse out of the Curios slots, which
     * `clearContent` does not reach, then empties each equipment slot, hands and armour included.
     */
    static void strip(ServerPlayer p) {
        p.getInventory().clearContent();
        CuriosCompat.takeAll(p, Gear.INVENTORY_CURSE.get());
        for (EquipmentSlot s : EquipmentSlot.values()) p.setItemSlot(s, ItemStack.EMPTY);
    }

    /**
     * Copies the worn curse's container into a fixed list of nine; a curse with no `CONTAINER`
     * component yields nine empty stacks.
     */
    static List<ItemStack> contents(ServerPlayer p) {
        ItemStack c = CurseStorage.worn(p);
        NonNullList<ItemStack> l = NonNullList.withSize(9, ItemStack.EMPTY);
        c.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).copyInto(l);
        return l;
    }

    /**
     * Joins the registry paths of the non-empty stacks in slot order, without counts; e.g. [8
     * dirt, empty, apple] gives "dirt apple", and an all-empty list gives "".
     */
    static String names(List<ItemStack> l) {
        StringBuilder b = new StringBuilder();
        for (ItemStack s : l) if (!s.isEmpty())
            b.append(BuiltInRegistries.ITEM.getKey(s.getItem()).getPath()).append(' ');
        return b.toString().trim();
    }

    // --- the camera: a detached armor stand circling the target --------------------

    static Entity cam;
    /** What the camera circles (null = back to the player's own view), the yaw offset
     *  from the target's own, and the distance. */
    static Entity follow;
    /**
     * `camYaw` is added in degrees to the target's own yaw, `camDist` is the horizontal radius,
     * and `camEye` is the camera eye's height above the target's feet.
     */
    static double camYaw, camDist = 2.6, camEye = 1.2;
    /**
     * Ensures `tick` is put on the event bus only once, even if `plan` is called again.
     */
    static boolean listening;

    /**
     * Points the view at `who` from the stored yaw offset and distance, or restores the player's
     * own view when `who` is null. First person is forced so the picture comes from the camera
     * entity's eyes. The HUD is toggled only when its state differs from what is wanted, so
     * repeated calls do not flip it back.
     */
    static void watch(Entity who, double yaw, double dist) {
        Minecraft mc = Minecraft.getInstance();
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        // the HUD is hidden while the camera watches someone, shown again otherwise
        if (mc.gui.hud.isHidden() != (who != null)) mc.gui.hud.toggle();
        if (who == null) {
            follow = null;
            mc.setCameraEntity(mc.player);
            return;
        }
        // Created once and reused; `create` only constructs the armor stand without adding it to
        // the level, so `tick` has to place it by hand every tick.
        if (cam == null) cam = EntityTypes.ARMOR_STAND.create(mc.level, EntitySpawnReason.COMMAND);
        follow = who;
        camYaw = yaw;
        camDist = dist;
        mc.setCameraEntity(cam);
    }

    /**
     * Puts the camera on a circle around `follow` and aims it back at the target. Minecraft yaw 0
     * faces +Z, so camYaw 0 is a front view; with camYaw -35, target yaw 0 and distance 2.6, the
     * camera sits at x+1.49, z+2.13. A camYaw of 150 puts it mostly behind.
     */
    static void tick(ClientTickEvent.Post e) {
        // Does nothing with no target, or once the view has been handed back to another entity,
        // e.g. after `watch(null, ...)`.
        if (cam == null || follow == null) return;
        if (Minecraft.getInstance().getCameraEntity() != cam) return;
        double a = Math.toRadians(camYaw + follow.getYRot());
        double x = follow.getX() - Math.sin(a) * camDist;
        double z = follow.getZ() + Math.cos(a) * camDist;
        // `setPos` places the feet, so the stand's own eye height is subtracted so that its eye
        // ends at `camEye` above the target's feet.
        double y = follow.getY() + camEye - cam.getEyeHeight();
        cam.setPos(x, y, z);
        // Setting every previous-position field to the new position leaves nothing to interpolate
        // between frames, so the camera does not slide in from where it was last tick.
        cam.xOld = x; cam.xo = x; cam.yOld = y; cam.yo = y; cam.zOld = z; cam.zo = z;
        // `atan2(-dx, dz)` converts the offset to Minecraft's yaw convention; a target straight
        // along +Z from the camera gives dx 0, dz > 0 and so 0°.
        float yaw = (float) Math.toDegrees(Math.atan2(-(follow.getX() - x), follow.getZ() - z));
        // Aims at the point 1.0 above the target's feet; with camEye 1.2 and camDist 2.6 this is
        // atan2(0.2, 2.6) ≈ 4.4°, a slight downward tilt.
        float pitch = (float) Math.toDegrees(Math.atan2(camEye - 1.0, camDist));
        cam.setYRot(yaw);
        cam.yRotO = yaw;
        // The armor stand is a `LivingEntity`, so its head yaw and previous head yaw are kept
        // equal to the body yaw as well.
        if (cam instanceof LivingEntity l) {
            l.setYHeadRot(yaw);
            l.yHeadRotO = yaw;
        }
        cam.setXRot(pitch);
        cam.xRotO = pitch;
    }

    /** The curse creature under test. */
    static int petId = -1;

    /** The other player of the owner test (a fake player standing near us). */
    static net.minecraft.server.level.ServerPlayer rival;
    /** The Toji NPC of the tool checks. */
    static int tojiId = -1;
    /** Toji's current foe. */
    static int foeId = -1;

    /**
     * The client-side local player, used only as a camera target, unlike the `ServerPlayer` that
     * `server` steps receive.
     */
    static Entity me() {
        return Minecraft.getInstance().player;
    }

    // ================================================================================

    public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command,
            Consumer<String> shot) {
        if (!listening) {
            listening = true;
            NeoForge.EVENT_BUS.addListener(InventoryCurseAutoTest::tick);
        }

        // --- Setup: flat ground, no other entities, no mob spawns, a clean sorcerer
        //     with Limitless ----------------------------------------------------------
        step.accept(20, () -> server(p -> {
            // Four blocks above the dev reset point if one is set, else above where the player
            // stands; the value is also copied into `R5AutoTest.base`.
            base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition()).above(4);
            R5AutoTest.base = base;
            int x = base.getX(), y = base.getY(), z = base.getZ();
            // A 29 by 29 grass floor at base height (x and z from -14 to +14), then ten layers of
            // air above it, so the player, teleported onto its centre block at y+1, stands on open
            // flat ground.
            R5AutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:grass_block",
                    x - 14, y, z - 14, x + 14, y, z + 14));
            R5AutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:air",
                    x - 14, y + 1, z - 14, x + 14, y + 10, z + 14));
            R5AutoTest.run(p, "kill @e[type=!player,distance=..60]");
            R5AutoTest.run(p, "time set noon");
            R5AutoTest.run(p, "weather clear");
            R5AutoTest.run(p, "gamerule spawn_mobs false");
            p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
            // Resets the sorcerer to a known state: awakened, not heavenly, Limitless only, level
            // 20, and CE set to `maxCe()` after the level change; `sync` pushes it all to the
            // client.
            SorcererData d = SorcererManager.data(p);
            d.setAwakened(true);
            d.setHeavenly(false);
            d.setTechniques(List.of("limitless"));
            d.setLevel(20);
            d.setCe(d.maxCe());
            SorcererManager.sync(p);
            p.getFoodData().setFoodLevel(20);
            strip(p);
            p.connection.teleport(x + 0.5, y + 1, z + 0.5, 0f, 0f);
        }));

        // --- 1: Curios has the curse slot, and the body and belt slots ----------------
        step.accept(15, () -> server(p -> {
            check("Curios is loaded", CuriosCompat.loaded(), "");
            check("players have an inventory_curse slot (and body, belt)",
                    CuriosCompat.slotTypes(p).containsAll(List.of("inventory_curse", "body", "belt")),
                    CuriosCompat.slotTypes(p));
            // an unbound curse in the selected hotbar slot
            p.getInventory().setSelectedSlot(0);
            // Nothing here binds this unposed curse; the next step expects its owner UUID and
            // owner name to have been set while it sat in the selected slot.
            p.getInventory().setItem(0, curse(-1));
        }));

        // --- 2: collect it in hand, then use it ----------------------------------------
        step.accept(15, () -> server(p -> {
            ItemStack held = p.getMainHandItem();
            // The owner must match by UUID and by profile name; the logged detail is the stored
            // name.
            check("collected: it binds to whoever holds it",
                    p.getUUID().equals(CurseBond.owner(held))
                            && p.getGameProfile().name().equals(CurseBond.ownerName(held)),
                    CurseBond.ownerName(held));
            // The returned result is ignored; the step after the wait reads the outcome from the
            // hand and the Curios slot.
            held.use(p.level(), p, InteractionHand.MAIN_HAND);
        }));

        step.accept(3, () -> server(p -> {
            // Both must hold: the main hand is empty and Curios reports the curse in the
            // `inventory_curse` slot type, not merely somewhere on the player.
            check("used from the hand it snaps into its own slot", p.getMainHandItem().isEmpty()
                    && "inventory_curse".equals(CuriosCompat.slotOf(p, Gear.INVENTORY_CURSE.get())),
                    CuriosCompat.slotOf(p, Gear.INVENTORY_CURSE.get()));
            check("...and it's the worn curse (storage)", !CurseStorage.worn(p).isEmpty(), "");
        }));

        // --- 3: the worn curse becomes a move set -------------------------------------
        step.accept(15, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            // Needs the worn flag and a technique with id `inventory_curse`; the detail logs every
            // listed id to show what was there instead.
            check("worn: the 'Inventory Curse' move set is listed",
                    d.curseWorn() && d.moveTechniques().stream()
                            .anyMatch(t -> t.id().equals("inventory_curse")),
                    d.moveTechniques().stream().map(CursedTechnique::id).toList());
        }));
        step.accept(3, () -> {
            // Reads the client's own attachment copy, so this passes only if the earlier `sync`
            // carried the worn flag across.
            SorcererData d = Minecraft.getInstance().player.getData(ModAttachments.SORCERER);
            check("...the client knows too", d.curseWorn(), "");
        });

        // --- 4: what the curse's storage slots accept ----------------------------------
        step.accept(3, () -> server(p -> {
            // A standalone slot attached to no menu, used only to query `mayPlace`.
            CurseStorage.CurseSlot slot = new CurseStorage.CurseSlot(p, new CurseStorage(p), 0, 0, 0);
            check("a cursed tool may go in a curse slot",
                    slot.mayPlace(new ItemStack(Gear.INVERTED_SPEAR.get()))
                            && slot.mayPlace(new ItemStack(Gear.PLAYFUL_CLOUD.get())), "");
            check("...a sword too, but never another curse",
                    slot.mayPlace(new ItemStack(Items.IRON_SWORD))
                            && !slot.mayPlace(new ItemStack(Gear.INVENTORY_CURSE.get())), "");
            // and it is a real slot of the inventory screen
            boolean menu = false;
            // `menu` becomes true if at least one slot of the player's inventory menu is a
            // `CurseSlot` that accepts the katana.
            for (net.minecraft.world.inventory.Slot s : p.inventoryMenu.slots)
                if (s instanceof CurseStorage.CurseSlot cs
                        && cs.mayPlace(new ItemStack(Gear.SPLIT_SOUL_KATANA.get()))) menu = true;
            check("...in the inventory screen's curse column", menu, "");
            // put one in for real and read it back
            new CurseStorage(p).setItem(0, new ItemStack(Gear.INVERTED_SPEAR.get()));
            // Written through one `CurseStorage` and read through a new one, so this passes only
            // if the item lands in the worn curse's data rather than staying in the first
            // instance.
            check("...and it stays there", new CurseStorage(p).getItem(0)
                    .is(Gear.INVERTED_SPEAR.get()), names(contents(p)));
        }));

        // --- 5: the worn curse in every pose, front and back, then in the other slots --
        for (int pose = 0; pose < 6; pose++) {
            // Copied to a final local so the lambdas below can capture this pose.
            final int ps = pose;
            // Each pose starts bare: a curse in that pose goes into the empty `inventory_curse`
            // slot and an iron sword into the hand.
            step.accept(4, () -> server(p -> {
                strip(p);
                CuriosCompat.equipEmpty(p, "inventory_curse", curse(ps));
                p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
            }));
            // The camera is attached only on pose 0 and stays on the player; later front and back
            // shots just change `camYaw`, which `tick` reads every tick.
            if (pose == 0) step.accept(10, () -> watch(me(), -35, 2.6));
            step.accept(12, () -> shot.accept("r13_b5_ic_pose" + ps + "_front"));
            step.accept(2, () -> camYaw = 150);   // around to the back
            step.accept(10, () -> shot.accept("r13_b5_ic_pose" + ps + "_back"));
            // Swings back to the front angle so the next pose's front shot matches this one.
            step.accept(2, () -> camYaw = -35);
        }

        // the Curios body and belt slots:
        step.accept(4, () -> server(p -> {
            strip(p);
            // Pose 2 in the Curios body slot, then pose 1 and pose 0 on the belt.
            CuriosCompat.equipEmpty(p, "body", curse(2));
        }));
        step.accept(12, () -> shot.accept("r13_b5_ic_curios_body"));
        step.accept(4, () -> server(p -> {
            strip(p);
            CuriosCompat.equipEmpty(p, "belt", curse(1));
        }));
        step.accept(12, () -> shot.accept("r13_b5_ic_curios_belt"));
        step.accept(4, () -> server(p -> {        // on the belt, with a chestplate
            strip(p);
            CuriosCompat.equipEmpty(p, "belt", curse(0));
            p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.IRON_CHESTPLATE));
        }));
        step.accept(12, () -> shot.accept("r13_b5_ic_curios_belt_armour"));
        // and worn in the legs armour slot
        step.accept(4, () -> server(p -> {
            // `snap` is given a posed curse, and whatever it puts in Curios is then removed by
            // `takeAll`. The stack worn on the legs is a new, unbound `curse(4)` made equippable
            // on `LEGS` and set there directly.
            strip(p);
            ItemStack c = curse(4);
            CurseBond.snap(p, c);
            CuriosCompat.takeAll(p, Gear.INVENTORY_CURSE.get());
            c = curse(4);
            c.set(DataComponents.EQUIPPABLE, InventoryCurseItem.equippable(EquipmentSlot.LEGS));
            p.setItemSlot(EquipmentSlot.LEGS, c);
        }));
        step.accept(12, () -> shot.accept("r13_b5_ic_legs_slot"));

        // --- 6: Quick Draw ---------------------------------------------------------------
        step.accept(4, () -> server(p -> {
            // worn via Curios, holding dirt, two weapons and an apple
            strip(p);
            // Container order: dirt in slot 0, netherite sword in 1, inverted spear in 2 and apple
            // in 3; the selected hotbar slot is emptied by `strip`.
            CuriosCompat.equipEmpty(p, "inventory_curse", curse(0,
                    new ItemStack(Items.DIRT, 8), new ItemStack(Items.NETHERITE_SWORD),
                    new ItemStack(Gear.INVERTED_SPEAR.get()),
                    new ItemStack(Items.APPLE)));
            p.getInventory().setSelectedSlot(0);
        }));
        step.accept(15, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            // Presses Quick Draw through the same path as a keyed move. From the order above, the
            // first weapon is the sword, which leaves "dirt inverted_spear_of_heaven apple".
            Casting.press(p, d, com.melberel.jjk.technique.MoveRef.parse("inventory_curse/quick_draw"),
                    null);
            check("Quick Draw, empty hand: the top-most weapon comes out",
                    p.getMainHandItem().is(Items.NETHERITE_SWORD)
                            && "dirt inverted_spear_of_heaven apple".equals(names(contents(p))),
                    names(contents(p)));
        }));
        // The animation is read on the client two counts later, while the draw should still be
        // playing.
        step.accept(2, () -> check("...playing inv_draw", "inv_draw".equals(
                AnimHandler.current(Minecraft.getInstance().player)),
                AnimHandler.current(Minecraft.getInstance().player)));
        step.accept(4, () -> shot.accept("r13_b5_ic_draw_3p_6"));
        step.accept(10, () -> shot.accept("r13_b5_ic_draw_3p_10"));

        // drawing over an occupied hand swaps it for the next weapon; drawing again
        // while holding a cursed tool stows it
        step.accept(3, () -> server(p -> {
            // `draw` reports its outcome as a string. Holding the sword with "dirt
            // inverted_spear_of_heaven apple" inside, "swapped" puts the spear in hand and appends
            // the sword at the back, giving "dirt apple netherite_sword". A second draw while
            // holding the spear returns "stowed" and empties the hand.
            String r = com.melberel.jjk.technique.inventorycurse.InventoryCurseTechnique.draw(p);
            check("holding something else: swapped for the next weapon (it goes in at the back)",
                    "swapped".equals(r) && p.getMainHandItem().is(Gear.INVERTED_SPEAR.get())
                            && "dirt apple netherite_sword".equals(names(contents(p))),
                    r + ": " + names(contents(p)));
            r = com.melberel.jjk.technique.inventorycurse.InventoryCurseTechnique.draw(p);
            check("holding a cursed tool: it goes back in", "stowed".equals(r)
                    && p.getMainHandItem().isEmpty()
                    && names(contents(p)).contains("inverted_spear_of_heaven"),
                    r + ": " + names(contents(p)));
            // Removed so the next step can equip a curse holding only dirt.
            CuriosCompat.takeAll(p, Gear.INVENTORY_CURSE.get());
        }));

        // a curse with no weapon in it: a fizzle, and no weapon is invented
        step.accept(2, () -> server(p -> CuriosCompat.equipEmpty(p, "inventory_curse",
                curse(0, new ItemStack(Items.DIRT)))));
        step.accept(2, () -> server(p -> {
            // With only dirt inside, "empty" must leave the hand empty and the dirt where it was;
            // the torch case then shows the held item is not stowed either.
            String r = com.melberel.jjk.technique.inventorycurse.InventoryCurseTechnique.draw(p);
            check("nothing to draw: a fizzle, nothing else",
                    "empty".equals(r) && p.getMainHandItem().isEmpty()
                            && "dirt".equals(names(contents(p))), r);
            // holding something, and still no weapon inside: the held item stays put
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.TORCH));
            r = com.melberel.jjk.technique.inventorycurse.InventoryCurseTechnique.draw(p);
            check("...holding something with no weapon inside: still nothing",
                    "empty".equals(r) && p.getMainHandItem().is(Items.TORCH), r);
            // Clears the torch so the following draw starts from an empty hand.
            p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }));

        // --- 7: the draw in first person -----------------------------------------------
        step.accept(3, () -> {
            // Hands the view back to the player, with the HUD shown again, for first-person shots.
            watch(null, 0, 2.6);
            Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON);
        });
        step.accept(3, () -> server(p -> {
            // one weapon inside
            CuriosCompat.takeAll(p, Gear.INVENTORY_CURSE.get());
            CuriosCompat.equipEmpty(p, "inventory_curse",
                    curse(0, new ItemStack(Gear.PLAYFUL_CLOUD.get())));
        }));
        // The draw's result is ignored; the two shots catch the first-person animation at two
        // points.
        step.accept(5, () -> server(p -> com.melberel.jjk.technique.inventorycurse
                .InventoryCurseTechnique.draw(p)));
        step.accept(5, () -> shot.accept("r13_b5_ic_draw_1p_5"));
        step.accept(10, () -> shot.accept("r13_b5_ic_draw_1p_15"));

        // --- 8: locked out: the move set is gone, the key is not ----------------------
        step.accept(20, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            // Keys Quick Draw into slot 0 while the curse is worn, then strips it, so the next
            // step can check that the key outlives the move set.
            d.setSlot(0, com.melberel.jjk.technique.MoveRef.parse("inventory_curse/quick_draw"));
            strip(p);
        }));
        step.accept(15, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            MoveRef ref = d.slot(0);
            // The detail prints the worn stack, its slot and the flag, to show which part still
            // thinks a curse is worn.
            check("no curse worn: the move set is gone from the list...",
                    !d.curseWorn() && d.moveTechniques().stream()
                            .noneMatch(t -> t.id().equals("inventory_curse")),
                    "worn " + CurseStorage.worn(p) + " in "
                            + CuriosCompat.slotOf(p, Gear.INVENTORY_CURSE.get())
                            + " flag " + d.curseWorn());
            check("...but the key keeps it, locked", ref != null
                    && ref.tech().equals("inventory_curse")
                    && com.melberel.jjk.technique.inventorycurse.InventoryCurseTechnique.locked(d, ref),
                    ref);
            // "none" is the result with no curse worn, distinct from the "empty" of a worn curse
            // with no weapon inside.
            check("...and a press only fizzles", "none".equals(
                    com.melberel.jjk.technique.inventorycurse.InventoryCurseTechnique.draw(p))
                    && p.getMainHandItem().isEmpty(), "");
            // Synced so the locked key is what the client HUD shows in the next shot.
            SorcererManager.sync(p);
        }));
        step.accept(10, () -> shot.accept("r13_b5_ic_hud_locked"));

        // --- 9: the owner rule ------------------------------------------------------------
        step.accept(3, () -> server(p -> {
            // a second player close by
            rival = net.neoforged.neoforge.common.util.FakePlayerFactory
                    .get(p.level(), new com.mojang.authlib.GameProfile(
                            java.util.UUID.fromString("1b2c3d4e-0000-4000-8000-0000000c0e5e"), "Rival"));
            // The fake player stands 2 blocks along +X with an emptied inventory before our curse
            // goes in.
            rival.setPos(p.getX() + 2, p.getY(), p.getZ());
            rival.getInventory().clearContent();
            // The curse is bound to us and placed in the rival's inventory slot 3, and
            // `CurseBond.tick` is run on the rival directly. The next step expects it gone from
            // him and worn by us.
            ItemStack mine = curse(-1);
            CurseBond.bind(mine, p);
            rival.getInventory().setItem(3, mine); // our curse in his inventory
            CurseBond.tick(rival);
        }));
        step.accept(2, () -> server(p -> {
            // it got back to us, and it's already on us
            check("in someone else's inventory it flies back to its owner and snaps on",
                    rival.getInventory().countItem(Gear.INVENTORY_CURSE.get()) == 0
                            && "inventory_curse".equals(CuriosCompat.slotOf(p, Gear.INVENTORY_CURSE.get())),
                    CuriosCompat.slotOf(p, Gear.INVENTORY_CURSE.get()));
            // an armour-slot equip from another player is refused
            check("someone else can't put it on", !Gear.INVENTORY_CURSE.get()
                    .canEquip(CurseStorage.worn(p), EquipmentSlot.CHEST, rival), "");
            // the owner may pass it on: shift + right-click a player and it becomes
            // theirs, worn at once
            List<ItemStack> taken = CuriosCompat.takeAll(p, Gear.INVENTORY_CURSE.get());
            // Takes back whatever curse we wear, or makes a fresh one if none was found, and binds
            // it to us so the owner may pass it on.
            ItemStack give = taken.isEmpty() ? curse(-1) : taken.getFirst();
            CurseBond.bind(give, p);
            p.setItemInHand(InteractionHand.MAIN_HAND, give);
            // Sneak is on only around the interaction and turned off straight after, so later
            // steps see an upright player.
            p.setShiftKeyDown(true);
            InteractionResult r = give.getItem()
                    .interactLivingEntity(give, p, rival, InteractionHand.MAIN_HAND);
            p.setShiftKeyDown(false);
            // The handed-over curse is looked for in the rival's chest slot first, then in his
            // Curios slots; either counts.
            ItemStack theirs = rival.getItemBySlot(EquipmentSlot.CHEST).is(Gear.INVENTORY_CURSE.get())
                    ? rival.getItemBySlot(EquipmentSlot.CHEST)
                    : CuriosCompat.find(rival, Gear.INVENTORY_CURSE.get());
            check("its owner passes it on (shift + right-click a player): theirs now, worn at once",
                    r.consumesAction() && p.getMainHandItem().isEmpty()
                            && !theirs.isEmpty()
                            && rival.getUUID().equals(CurseBond.owner(theirs)),
                    r + " " + CurseBond.ownerName(theirs));
            // Strips the rival completely before discarding him, so no curse stays on the fake
            // player.
            rival.getInventory().clearContent();
            for (EquipmentSlot s : EquipmentSlot.values()) rival.setItemSlot(s, ItemStack.EMPTY);
            rival.discard();
        }));

        // --- 10: the creature: dropped it is let loose, still its owner's; dyed, hurt,
        //         then a wild one tamed ------------------------------------------------
        step.accept(3, () -> server(p -> {
            strip(p);
            // A curse holding 3 diamonds, bound to us, is dropped; only non-wild creatures within
            // 4 blocks are counted, and exactly one owned by us must appear.
            ItemStack c = curse(0, new ItemStack(Items.DIAMOND, 3));
            CurseBond.bind(c, p);
            p.setYRot(0);
            p.drop(c, false, net.minecraft.util.Prediction.SERVER_ONLY);
            var pets = p.level().getEntitiesOfClass(InventoryCursePet.class,
                    p.getBoundingBox().inflate(4), pt -> !pt.isWild()); // ignore any wild one
            check("let loose: the creature, still its owner's",
                    pets.size() == 1 && pets.getFirst().ownerPlayer() == p, pets.size());
            // Without a creature the dye part is skipped and `petId` keeps its previous value.
            if (pets.isEmpty()) return;
            InventoryCursePet pet = pets.getFirst();
            // Moved 2 blocks along +Z from the base centre and turned to yaw 180, facing -Z back
            // toward the player's spawn spot; no AI keeps it still for the shots.
            pet.snapTo(base.getX() + 0.5, base.getY() + 1, base.getZ() + 2.5, 180, 0);
            pet.setNoAi(true);
            petId = pet.getId();
            // paint it red
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DYE.pick(DyeColor.RED)));
            // A held dye on the creature must set its colour to "red" and use up the dye.
            pet.interact(p, InteractionHand.MAIN_HAND, pet.position());
            check("a dye turns it that colour (the dye is used)",
                    "red".equals(pet.dye()) && p.getMainHandItem().isEmpty(), pet.dye());
        }));
        step.accept(3, () -> {
            // Looked up on the client by the same id the server stored.
            var pet = Minecraft.getInstance().level.getEntity(petId);
            check("...the client sees the red one", pet instanceof InventoryCursePet ip
                    && "red".equals(ip.dye()), "");
            if (pet != null) watch(pet, 30, 3.0);
        });
        step.accept(15, () -> shot.accept("r13_b5_ic_pet_red"));
        // then light blue
        step.accept(3, () -> server(p -> {
            var e = p.level().getEntity(petId);
            if (e instanceof InventoryCursePet pet) {
                p.setItemInHand(InteractionHand.MAIN_HAND,
                        new ItemStack(Items.DYE.pick(DyeColor.LIGHT_BLUE)));
                pet.interact(p, InteractionHand.MAIN_HAND, pet.position());
            }
        }));
        step.accept(12, () -> shot.accept("r13_b5_ic_pet_light_blue"));
        // a hit with its owner near
        step.accept(3, () -> server(p -> {
            var e = p.level().getEntity(petId);
            if (e instanceof InventoryCursePet pet) {
                float hp = pet.getHealth();
                check("very tough", pet.getMaxHealth() >= 200 && pet.getArmorValue() >= 10,
                        pet.getMaxHealth() + " / " + pet.getArmorValue());
                // Deals 8 generic damage and logs health before and after plus removal; the
                // outcome is checked after the wait.
                pet.hurtServer(p.level(), p.level().damageSources().generic(), 8);
                JJK.LOGGER.info("[R13] (pet hp {} -> {}, removed {})",
                        hp, pet.getHealth(), pet.isRemoved());
            }
        }));
        step.accept(2, () -> server(p -> {
            // Expects the creature gone and the curse back in our slot with the latest dye,
            // light_blue, and its contents kept; `names` drops counts, so the 3 diamonds show as
            // "diamond".
            check("hurt with its owner near: it flies back and snaps into its slot, contents and colour kept",
                    !(p.level().getEntity(petId) instanceof InventoryCursePet)
                            && "inventory_curse".equals(CuriosCompat.slotOf(p, Gear.INVENTORY_CURSE.get()))
                            && "light_blue".equals(CurseBond.dye(CurseStorage.worn(p)))
                            && names(contents(p)).equals("diamond"),
                    CuriosCompat.slotOf(p, Gear.INVENTORY_CURSE.get()) + " "
                    + CurseBond.dye(CurseStorage.worn(p)) + " " + names(contents(p)));
            // reset the worn pose, and hold a light blue copy for the first-person shot
            ItemStack w = CurseStorage.worn(p);
            // The worn curse is set back to pose 0; a dyed copy of it goes in the hand for the
            // first-person shot.
            CustomData.update(DataComponents.CUSTOM_DATA, w, t -> t.putInt("jjk_curse_pose", 0));
            p.setItemInHand(InteractionHand.MAIN_HAND, w.copy());
            com.melberel.jjk.gear.CurseBond.setDye(p.getMainHandItem(), "light_blue");
            p.getMainHandItem().remove(DataComponents.CUSTOM_DATA);
        }));
        step.accept(3, () -> watch(me(), -35, 2.6));
        step.accept(12, () -> shot.accept("r13_b5_ic_worn_light_blue"));

        // the dyed item in first person
        step.accept(3, () -> { watch(null, 0, 2.6); Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON); });
        step.accept(10, () -> shot.accept("r13_b5_ic_item_light_blue_1p"));
        // and the inventory screen
        step.accept(3, () -> {
            Minecraft mc = Minecraft.getInstance();
            // Opens the client inventory screen for one shot and closes it afterwards.
            mc.gui.setScreen(new InventoryScreen(mc.player));
        });
        step.accept(10, () -> shot.accept("r13_b5_ic_inventory"));
        step.accept(3, () -> Minecraft.getInstance().gui.setScreen(null));
        step.accept(3, () -> server(p -> {
            ItemStack w = CurseStorage.worn(p);
            // Dyeing purple must leave `dye()` returning null, the uncoloured state.
            com.melberel.jjk.gear.CurseBond.setDye(w, "purple");
            check("purple washes it back to mauve", com.melberel.jjk.gear.CurseBond.dye(w) == null,
                    com.melberel.jjk.gear.CurseBond.dye(w));
            p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }));

        // a wild one: not claimed by a shift-click, but tamed with Sukuna's fingers
        step.accept(3, () -> server(p -> {
            strip(p);
            // Spawned through the raw `EntityType` so the created entity can be cast to
            // `InventoryCursePet`; the spawn reason is NATURAL, and the check below expects it
            // wild.
            InventoryCursePet wild = (InventoryCursePet) ((EntityType) TechniquePets
                    .INVENTORY_CURSE.get()).create(p.level(), EntitySpawnReason.NATURAL);
            wild.snapTo(base.getX() + 0.5, base.getY() + 1, base.getZ() + 3.5, 0, 0);
            p.level().addFreshEntity(wild);
            petId = wild.getId();
            // a stick and a shift-click: not enough to claim it
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
            p.setShiftKeyDown(true);
            wild.interact(p, InteractionHand.MAIN_HAND, wild.position());
            p.setShiftKeyDown(false);
            check("a wild one can't be claimed bare-handed any more",
                    wild.isWild() && !wild.isRemoved(), "");
        }));
        // An empty action whose count gives the wild creature time to move away.
        step.accept(80, () -> {});   // let it wander off
        step.accept(3, () -> server(p -> {
            var e = p.level().getEntity(petId);
            if (e instanceof InventoryCursePet wild) {
                // It must be more than 5 blocks from the player.
                check("it keeps away from people (ocelot-shy)", wild.distanceTo(p) > 5,
                        String.format("%.1f", wild.distanceTo(p)));
                // Sukuna's fingers until it takes to you (at most 40)
                int tries = 0;
                // A fresh finger each pass, at most 40. Once tamed, `isWild()` fails first and
                // `tries` is not bumped, so it equals the fingers fed. If it never tames, `tries`
                // ends at 41 after 40 fingers.
                while (wild.isWild() && tries++ < 40) {
                    p.setItemInHand(InteractionHand.MAIN_HAND,
                            new ItemStack(com.melberel.jjk.registry.ModItems.SUKUNA_FINGER.get()));
                    wild.interact(p, InteractionHand.MAIN_HAND, wild.position());
                }
                check("fed Sukuna's fingers, it takes to you (1 in 3 a finger)",
                        !wild.isWild() && wild.ownerPlayer() == p && wild.isPersistenceRequired(),
                        tries + " fingers");
                // now a bare-handed shift-click picks it up into the inventory
                p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                // A bare-handed sneak interaction must remove the creature and leave exactly one
                // curse item in the inventory.
                p.setShiftKeyDown(true);
                wild.interact(p, InteractionHand.MAIN_HAND, wild.position());
                p.setShiftKeyDown(false);
                check("...then it's yours to pick up (bound to you)",
                        wild.isRemoved() && p.getInventory().countItem(
                                Gear.INVENTORY_CURSE.get()) == 1, "");
                // Clears what was picked up before the Toji part.
                strip(p);
            }
        }));

        // --- 11: Toji: hands empty out of a fight, and the tool he picks per foe -------
        step.accept(3, () -> server(p -> {
            p.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
            SorcererNpc t = R5AutoTest.npc(p, com.melberel.jjk.entity.npc.NpcKind.TOJI, 0, 4, true);
            t.setYRot(180f);
            // Toji's id is stored so later steps can find him again.
            tojiId = t.getId();
        }));
        step.accept(10, () -> server(p -> {
            var e = p.level().getEntity(tojiId);
            if (e instanceof SorcererNpc t) {
                // Out of a fight both hands must be empty, and `Gear.showsTool` must report no
                // tool.
                check("Toji out of a fight: hands empty (tools in his curse)",
                        t.getMainHandItem().isEmpty() && t.getOffhandItem().isEmpty(),
                        t.getMainHandItem());
                check("...so the Six Eyes sees no tool on him", !Gear.showsTool(t), "");
                // a Gojo as his target
                SorcererNpc gojo = R5AutoTest.npc(p,
                        com.melberel.jjk.entity.npc.NpcKind.GOJO, 0, 8, false);
                foeId = gojo.getId();
                // A Gojo NPC becomes his target; the client then films him at two moments of the
                // draw.
                t.setTarget(gojo);
            }
        }));
        step.accept(2, () -> {
            var e = Minecraft.getInstance().level.getEntity(tojiId);
            // Films Toji from 40° to one side of his facing, at 3.2 blocks.
            if (e != null) watch(e, -40, 3.2);
        });
        step.accept(4, () -> shot.accept("r13_b5_ic_toji_draw_4"));
        step.accept(6, () -> shot.accept("r13_b5_ic_toji_draw_10"));
        step.accept(3, () -> server(p -> {
            var e = p.level().getEntity(tojiId);
            if (e instanceof SorcererNpc t) {
                // The Ravager and the Zombie are only constructed, never added to the level, and
                // are used solely to ask `tojiPick` which tool each would get.
                check("vs Gojo: the Inverted Spear, alone (off hand empty)",
                        t.getMainHandItem().is(Gear.INVERTED_SPEAR.get())
                                && t.getOffhandItem().isEmpty(),
                        t.getMainHandItem() + " / " + t.getOffhandItem());
                // the choice itself, read straight off him
                var golem = net.minecraft.world.entity.EntityTypes.RAVAGER
                        .create(p.level(), EntitySpawnReason.COMMAND);
                check("vs something big and tough: Playful Cloud",
                        golem != null && t.tojiPick(golem).is(Gear.PLAYFUL_CLOUD.get()),
                        golem == null ? "-" : t.tojiPick(golem));
                var zombie = net.minecraft.world.entity.EntityTypes.ZOMBIE
                        .create(p.level(), EntitySpawnReason.COMMAND);
                check("vs an ordinary foe: the Split Soul Katana",
                        zombie != null && t.tojiPick(zombie).is(Gear.SPLIT_SOUL_KATANA.get()),
                        zombie == null ? "-" : t.tojiPick(zombie));
                // a tough, still curse as his new target; the Gojo goes
                var big = R5AutoTest.curse(p, SpiritKind.GRUB, 3, 7);
                var hp = big.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
                if (hp != null) hp.setBaseValue(160);
                big.setHealth(160);
                big.setNoAi(true);
                big.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.RESISTANCE, 2400, 4));
                var e0 = p.level().getEntity(foeId);
                // The Gojo is discarded and `foeId` now holds the grub, so the next step finds the
                // new target.
                if (e0 instanceof com.melberel.jjk.entity.npc.SorcererNpc g) g.discard();
                t.setTarget(big);
                foeId = big.getId();
            }
        }));
        // mid-fight, the new target: he swaps to the tool that suits it
        step.accept(3, () -> server(p -> {
            var e = p.level().getEntity(tojiId);
            if (e instanceof SorcererNpc t) {
                var foeE = p.level().getEntity(foeId);
                if (foeE instanceof net.minecraft.world.entity.LivingEntity big) {
                    try {
                        // move his last switch 200 ticks back, then stow once
                        var sw = com.melberel.jjk.entity.npc.SorcererNpc.class
                                .getDeclaredField("tojiSwitched");
                        sw.setAccessible(true);
                        sw.setInt(t, t.tickCount - 200);
                        var stow = com.melberel.jjk.entity.npc.SorcererNpc.class
                                .getDeclaredMethod("tojiStow", net.minecraft.world.entity.LivingEntity.class);
                        stow.setAccessible(true);
                        stow.invoke(t, big);
                    } catch (ReflectiveOperationException x) {
                        check("(toji fields)", false, x);
                    }
                    // Against the tough grub he must now hold Playful Cloud with his off hand
                    // empty.
                    check("mid-fight, a new target: he swaps to the tool that suits it",
                            t.getMainHandItem().is(Gear.PLAYFUL_CLOUD.get())
                                    && t.getOffhandItem().isEmpty(),
                            t.getMainHandItem() + " / " + t.getOffhandItem());
                }
            }
        }));
        step.accept(5, () -> shot.accept("r13_b5_ic_toji_cloud"));
        // restore for the rest of the pass
        step.accept(5, () -> {
            // Restores the player's view, clears the player, switches back to survival, removes
            // the spawned entities and turns mob spawning back on, then logs the run's totals.
            watch(null, 0, 2.6);
            server(p -> {
                strip(p);
                p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
                R5AutoTest.run(p, "kill @e[type=!player,distance=..60]");
                R5AutoTest.run(p, "gamerule spawn_mobs true");
            });
            JJK.LOGGER.info("[R13] b5_ic DONE pass={} fail={}", pass, fail);
        });
    }
}
