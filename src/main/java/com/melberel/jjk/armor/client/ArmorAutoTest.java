/*
 * Drives a scripted, screenshot-per-step walkthrough of the armour set. plan stores the two sinks
 * in static fields, then queues a fixed sequence of delayed steps. Steps that touch entities,
 * blocks or the inventory go through server(), which runs them on the integrated server thread
 * against its first player. Camera, look and key state are set directly on the client. Order
 * matters: each round clears old entities, teleports and dresses before the camera steps and
 * shots, and every key press is later released so the next round starts standing still.
 */
package com.melberel.jjk.armor.client;

import com.melberel.jjk.JJK;
import com.melberel.jjk.armor.JJKArmor;
import com.melberel.jjk.armor.JJKArmorItem;
import com.melberel.jjk.armor.TrimBonuses;

import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Rotations;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.equipment.trim.ArmorTrim;
import net.minecraft.world.level.block.Blocks;

/**
 * Headless verification driver: dresses the player and armour stands in every
 * outfit (standing, posed, walking, sneaking, swimming), shows the trim
 * comparison, flips the player's view perspectives, and opens the inventory,
 * saving a screenshot at each step. Developer harness, not gameplay.
 */
public final class ArmorAutoTest {

    /** Step sink: runs a task after the given delay in ticks. */
    private static BiConsumer<Integer, Runnable> step;
    /**
     * Screenshot sink; receives each name with the "armor_" prefix added by shot(String).
     */
    private static Consumer<String> shot;

    /**
     * Each outfit lists head, chest, legs and feet in the order of SLOTS. OUTFIT_TRIMS is indexed
     * in parallel, so both arrays need the same length. Index 4 is reused for the trim comparison
     * and the set-bonus log.
     */
    private static final List<List<String>> OUTFITS = List.of(
            List.of("sorcerer_blindfold", "jujutsu_high_jacket", "jujutsu_high_trousers", "jujutsu_high_shoes"),
            List.of("temple_kasa", "monk_kasaya", "monk_hakama", "shrine_geta"),
            List.of("round_sunglasses", "gojo_clan_kimono", "gojo_clan_hakama", "zori"),
            List.of("tinted_goggles", "suit_jacket", "suit_trousers", "leather_loafers"),
            List.of("cursed_steel_helmet", "cursed_steel_chestplate", "cursed_steel_leggings", "cursed_steel_boots"));
    /** Per-outfit trim as {@code {pattern, material}}, or null for none. */
    private static final String[][] OUTFIT_TRIMS = {null, null, null, null, {"jjk:seal", "jjk:cursed"}};
    /**
     * Namespaced ids, so stack() resolves them through the built-in item registry rather than
     * JJKArmor.ITEMS.
     */
    private static final List<String> IRON = List.of("minecraft:iron_helmet", "minecraft:iron_chestplate",
            "minecraft:iron_leggings", "minecraft:iron_boots");
    /**
     * dress() pairs SLOTS[i] with outfit.get(i), so this order must match the outfit lists.
     */
    private static final EquipmentSlot[] SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
            EquipmentSlot.FEET};

    /**
     * Reads the sink stored by plan; calling this before plan has run fails because the field is
     * still null.
     */
    private static void step(int delay, Runnable r) { step.accept(delay, r); }
    /**
     * For example, shot("0_stands") hands "armor_0_stands" to the sink.
     */
    private static void shot(String name) { shot.accept("armor_" + name); }

    private static void server(Consumer<ServerPlayer> r) {
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        // Hops onto the server thread with execute, then acts on the first listed player. getFirst
        // throws on an empty list, so a player must already be connected.
        server.execute(() -> r.accept(server.getPlayerList().getPlayers().getFirst()));
    }

    /**
     * Sets both the current and the previous (…O) rotations. Otherwise frame interpolation would
     * blend from the old angle, and the next screenshot would catch a turning model. Does nothing
     * when no client player exists.
     */
    private static void look(float yaw, float pitch) {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null) return;
        p.setYRot(yaw);
        p.setXRot(pitch);
        p.yRotO = yaw;
        p.xRotO = pitch;
        p.setYHeadRot(yaw);
        p.yHeadRotO = yaw;
        p.setYBodyRot(yaw);
        p.yBodyRotO = yaw;
    }

    /**
     * Empty id gives an empty stack; an id with a colon is looked up in the built-in registry
     * (e.g. "minecraft:iron_boots"); a bare name like "zori" is a key into JJKArmor.ITEMS.
     */
    private static net.minecraft.world.item.ItemStack stack(String id) {
        if (id.isEmpty()) return net.minecraft.world.item.ItemStack.EMPTY;
        if (id.contains(":")) {
            return new net.minecraft.world.item.ItemStack(
                    BuiltInRegistries.ITEM.getValue(Identifier.parse(id)));
        }
        return new net.minecraft.world.item.ItemStack(JJKArmor.ITEMS.get(id).get());
    }

    private static void dress(LivingEntity e, List<String> outfit) {
        dress(e, outfit, null);
    }

    /**
     * Equips an outfit, applying the trim to each piece when {@code trim} is
     * {@code [pattern, material]}; a trim that can't be resolved is logged.
     */
    private static void dress(LivingEntity e, List<String> outfit, String[] trim) {
        // Always reads exactly four entries, so every outfit list needs at least four.
        for (int i = 0; i < 4; i++) {
            net.minecraft.world.item.ItemStack st = stack(outfit.get(i));
            // Empty stacks are skipped, so a trim is applied only to real pieces.
            if (trim != null && !st.isEmpty()) {
                // Trim materials and patterns are looked up in the level's registry access, so
                // entries added by data load resolve here. The lookup repeats for each piece.
                var access = e.level().registryAccess();
                var mat = access.lookupOrThrow(Registries.TRIM_MATERIAL)
                        .get(ResourceKey.create(Registries.TRIM_MATERIAL,
                                Identifier.parse(trim[1])));
                var pat = access.lookupOrThrow(Registries.TRIM_PATTERN)
                        .get(ResourceKey.create(Registries.TRIM_PATTERN,
                                Identifier.parse(trim[0])));
                // Both keys must resolve; otherwise the piece is still equipped, just untrimmed.
                if (mat.isPresent() && pat.isPresent()) {
                    st.set(DataComponents.TRIM, new ArmorTrim(mat.get(), pat.get()));
                } else {
                    JJK.LOGGER.warn("[armor] trim {} / {} missing: material {} pattern {}",
                            trim[0], trim[1], mat.isPresent(), pat.isPresent());
                }
            }
            // Runs whether or not a trim applied; an empty stack clears the slot.
            e.setItemSlot(SLOTS[i], st);
        }
    }

    /**
     * Untrimmed overload, used where no trim is wanted.
     */
    private static void stand(ServerPlayer p, double x, double z, float yaw,
            List<String> outfit, Rotations leftLeg, Rotations rightLeg,
            Rotations leftArm, Rotations rightArm) {
        stand(p, x, z, yaw, outfit, null, leftLeg, rightLeg, leftArm, rightArm);
    }

    private static void stand(ServerPlayer p, double x, double z, float yaw,
            List<String> outfit, String[] trim, Rotations leftLeg, Rotations rightLeg,
            Rotations leftArm, Rotations rightArm) {
        // Returns without spawning if the stand can't be created.
        ArmorStand s = EntityTypes.ARMOR_STAND.create(p.level(), EntitySpawnReason.COMMAND);
        if (s == null) return;
        // Height 200 matches the player's teleports so stands share the viewing plane. Head and
        // body yaw are set too, so the model faces the same way as the entity.
        s.snapTo(x, 200, z, yaw, 0);
        s.setYHeadRot(yaw);
        s.setYBodyRot(yaw);
        // Arms are shown so sleeves and arm poses are visible. A null pose argument leaves that
        // limb at its default.
        s.setShowArms(true);
        s.setNoBasePlate(true);
        if (leftLeg != null) s.setLeftLegPose(leftLeg);
        if (rightLeg != null) s.setRightLegPose(rightLeg);
        if (leftArm != null) s.setLeftArmPose(leftArm);
        if (rightArm != null) s.setRightArmPose(rightArm);
        // Dressed before being added, so the stand enters the world already equipped.
        dress(s, outfit, trim);
        p.level().addFreshEntity(s);
    }

    /**
     * Keys stay held until the next call, which is why each pressing step is followed by
     * keys(false, false, false).
     */
    private static void keys(boolean fwd, boolean sneak, boolean sprint) {
        Options o = Minecraft.getInstance().options;
        o.keyUp.setDown(fwd);
        o.keyShift.setDown(sneak);
        o.keySprint.setDown(sprint);
    }

    /**
     * Queues the screenshot steps: every outfit on stands and the player, the
     * trim comparison against iron, swimming, and the inventory.
     */
    public static void plan(
            BiConsumer<Integer, Runnable> stepSink,
            Consumer<String> command,
            Consumer<String> shotSink) {
        // The command sink is not stored; it is captured only by the lambdas below.
        step = stepSink;
        shot = shotSink;
        for (int o = 0; o < OUTFITS.size(); o++) {
            // Effectively final copy for the lambdas, giving names such as "2_player_front".
            int n = o;
            List<String> outfit = OUTFITS.get(o);
            String[] trim = OUTFIT_TRIMS[o];
            // Removes every non-player entity, clearing the previous round's stands before new
            // ones spawn.
            step(5, () -> command.accept("kill @e[type=!player]"));
            step(10, () -> server(p -> {
                // Places the player at the origin, facing yaw 0. The rows at z 5.5 and 8.5 lie in
                // front, and a stand at yaw 180 faces back toward the player.
                p.teleportTo(p.level(), 0.5, 200, 0.5, Set.of(), 0f, 8f, true);
                dress(p, outfit, trim);
                stand(p, -3, 5.5, 180f, outfit, trim, null, null, null, null); // facing us
                stand(p, -1, 5.5, 90f, outfit, trim, null, null, null, null);  // side
                stand(p, 1, 5.5, 0f, outfit, trim, null, null, null, null);    // back
                stand(p, 3, 5.5, 145f, outfit, trim, null, null, null, null);  // angled
                // Posed stands: a stride and a raised-legs pose.
                stand(p, -2, 8.5, 90f, outfit, trim,
                        new Rotations(-35, 0, 0), new Rotations(35, 0, 0),
                        new Rotations(30, 0, 0), new Rotations(-30, 0, 0));
                // Both legs at -80 with a small opposite roll gives the raised-legs pose; arms at
                // -40 lift forward.
                stand(p, 2, 8.5, 90f, outfit, trim,
                        new Rotations(-80, 0, -5), new Rotations(-80, 0, 5),
                        new Rotations(-40, 0, 0), new Rotations(-40, 0, 0));
            }));
            // Comes after the spawn step so the stands exist before the first-person view is
            // fixed.
            step(20, () -> {
                Minecraft.getInstance().options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
                look(0f, 12f);
            });
            step(5, () -> shot(n + "_stands"));
            // Moves to z 12, beyond both rows, facing back at yaw 180 to see the poses from the
            // far side.
            step(3, () -> server(p -> p.teleportTo(p.level(), 0.5, 200, 12, Set.of(), 180f, 14f, true)));
            // Repeats the angles on the client, since the look set in an earlier step no longer
            // matches after the teleport.
            step(12, () -> look(180f, 14f));
            step(5, () -> shot(n + "_stands_poses"));
            // Back at the origin, turned 180 degrees away from the stands, for the third-person
            // shots of the player.
            step(3, () -> server(p -> p.teleportTo(p.level(), 0.5, 200, 0.5, Set.of(), 180f, 10f, true)));
            step(10, () -> {
                Minecraft.getInstance().options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_FRONT);
                look(180f, 10f);
            });
            step(8, () -> shot(n + "_player_front"));
            step(3, () -> {
                Minecraft.getInstance().options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
                // Yaw 200 offsets the back view by 20 degrees so the shot isn't straight on.
                look(200f, 15f);
            });
            step(8, () -> shot(n + "_player_back"));
            // Sneak is held for both sneak shots and released before the walk shot.
            step(2, () -> keys(false, true, false));
            step(8, () -> shot(n + "_sneak_back"));
            step(2, () -> {
                Minecraft.getInstance().options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_FRONT);
                look(160f, 10f);
            });
            step(8, () -> shot(n + "_sneak_front"));
            step(2, () -> keys(false, false, false));
            // Walks forward with the front camera; the keys are released after the shot so the
            // next round begins still.
            step(5, () -> {
                Minecraft.getInstance().options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_FRONT);
                look(215f, 5f);
                keys(true, false, false);
            });
            step(9, () -> shot(n + "_walk_front"));
            step(2, () -> keys(false, false, false));
        }
        // Trim comparison: Cursed Steel side by side with iron at three trims.
        String[][] compare = {
                {"minecraft:wild", "minecraft:amethyst"},
                {"minecraft:sentry", "jjk:cursed"},
                {"jjk:seal", "minecraft:gold"}};
        // Each trim pair is applied to both Cursed Steel and iron: facing rows at z 4.5, back rows
        // turned to yaw 0, and a side pair at z 7.5.
        for (int t = 0; t < compare.length; t++) {
            String[] tr = compare[t];
            int n = t;
            step(5, () -> command.accept("kill @e[type=!player]"));
            step(10, () -> server(p -> {
                p.teleportTo(p.level(), 0.5, 200, 0.5, Set.of(), 0f, 8f, true);
                // Empties only the head slot; the last outfit's other pieces stay on the player.
                p.setItemSlot(EquipmentSlot.HEAD, net.minecraft.world.item.ItemStack.EMPTY);
                stand(p, -3, 4.5, 180f, OUTFITS.get(4), tr, null, null, null, null);
                stand(p, -1, 4.5, 180f, IRON, tr, null, null, null, null);
                stand(p, 1, 4.5, 0f, OUTFITS.get(4), tr, null, null, null, null);
                stand(p, 3, 4.5, 0f, IRON, tr, null, null, null, null);
                stand(p, -1, 7.5, 90f, OUTFITS.get(4), tr, null, null, null, null);
                stand(p, 1, 7.5, 90f, IRON, tr, null, null, null, null);
            }));
            step(20, () -> {
                Minecraft.getInstance().options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
                look(0f, 14f);
            });
            step(5, () -> shot("trim_" + n));
        }
        // Trim set bonuses on the player: logged, not visual.
        step(5, () -> server(p -> {
            // Dresses the player in the seal-patterned, cursed-material set so the logged counts
            // cover all four trimmed pieces.
            dress(p, OUTFITS.get(4), OUTFIT_TRIMS[4]);
            JJK.LOGGER.info("[armor] cursed set {} seal set {} (cursed {} / seal {})",
                    TrimBonuses.cursedSet(p), TrimBonuses.sealSet(p),
                    TrimBonuses.countMaterial(p, JJKArmor.CURSED_TRIM),
                    TrimBonuses.countPattern(p, JJKArmor.SEAL_TRIM));
        }));
        // Swimming: a pool, in the monk outfit.
        step(5, () -> server(p -> {
            // Fills a 13×3×11 box (x -6..6, y 197..199, z -14..-4) with water. Flag 2 sends the
            // change to clients without neighbour updates.
            for (BlockPos b : BlockPos.betweenClosed(new BlockPos(-6, 197, -14), new BlockPos(6, 199, -4))) {
                p.level().setBlock(b, Blocks.WATER.defaultBlockState(), 2);
            }
            // Puts the player inside the pool at y 198.2, near its z -4 edge, facing north into
            // it.
            p.teleportTo(p.level(), 0.5, 198.2, -5.5, Set.of(), 180f, 20f, true);
            dress(p, OUTFITS.get(1));
        }));
        // Swimming needs forward plus sprint held; these are released after the front shot.
        step(10, () -> {
            Minecraft.getInstance().options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
            look(180f, 25f);
            keys(true, false, true); // sprint-swim
        });
        step(25, () -> shot("swim_back"));
        step(2, () -> {
            Minecraft.getInstance().options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_FRONT);
            look(180f, 10f);
        });
        step(6, () -> shot("swim_front"));
        step(2, () -> keys(false, false, false));
        // The inventory holding every armour item.
        step(5, () -> server(p -> {
            p.teleportTo(p.level(), 0.5, 200, 0.5, Set.of(), 0f, 8f, true);
            // Clears the inventory, then fills slots from 0 with each armour item. The seal
            // template follows only when it is registered.
            p.getInventory().clearContent();
            int i = 0;
            for (net.neoforged.neoforge.registries.DeferredItem<JJKArmorItem> item : JJKArmor.ITEMS.values()) {
                p.getInventory().setItem(i++, new net.minecraft.world.item.ItemStack(item.get()));
            }
            if (JJKArmor.SEAL_TEMPLATE != null) {
                p.getInventory().setItem(i++, new net.minecraft.world.item.ItemStack(JJKArmor.SEAL_TEMPLATE.get()));
            }
            dress(p, OUTFITS.get(0));
        }));
        // Opens the screen on the client one step after the server has filled and dressed the
        // player.
        step(10, () -> {
            Minecraft mc = Minecraft.getInstance();
            mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
            mc.gui.setScreen(new InventoryScreen(mc.player));
        });
        step(10, () -> shot("inventory"));
        // Closes the inventory so the final log step runs with no screen open.
        step(2, () -> Minecraft.getInstance().gui.setScreen(null));
        // Logs armour and toughness for the Jujutsu High outfit the player is still wearing.
        step(5, () -> server(p -> JJK.LOGGER.info("[armor] player armour value {} toughness {}",
                p.getArmorValue(), p.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR_TOUGHNESS))));
    }

    /**
     * Static-only class; never instantiated.
     */
    private ArmorAutoTest() {}
}
