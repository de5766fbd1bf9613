/*
 * Scripts a long in-game test run of the cursed-spirit features in a single-player world. plan
 * stores three sinks in static fields: a delayed-step scheduler, a command runner and a screenshot
 * taker. Each section method then appends its steps in a fixed order. Later sections rely on the
 * blocks, effects, technique and time of day that earlier ones leave behind. World work goes
 * through server(), which queues it on the integrated server thread against the first player,
 * while camera switches run directly on the calling thread. Results come out as log lines tagged
 * [curse5] and as screenshots whose names start with c5_.
 */
package com.melberel.jjk.client.curse;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.GradeEggItem;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.registry.ModItems;
import com.melberel.jjk.sorcerer.Grade;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

/**
 * Auto-test for the curse features. Plans a run of scheduled steps:
 *
 *   1. stats dump of every spirit kind and the grade egg pools
 *   2. "item wall" - the eggs, fingers, talismans and other items in a
 *      frame wall, screenshot
 *   3. grade eggs: two of each grade hatching in a row, screenshot
 *   4. variants grid: the 4 model variants of one kind, screenshot per kind
 *   5. drops: kill a set of spirit kinds, dump xp + the drop items
 *   6. disguised spirits: flower, wall mouth, chest mimic and well hand,
 *      disguised and grab screenshots
 *   7. a Jogo's domain against a Limitless player
 *   8. morphs: mahoraga, jogo, grasshopper, then morph off
 *   9. Sukuna fingers and the berserk
 *
 * Spirits are spawned and driven server-side through the integrated server.
 */
public final class CurseAutoTest {
    /**
     * Scheduler sink that takes a delay and an action. Delays behave as game ticks: the mimic's "1
     * s next to it" step waits 20, and the domain check said to come after 7 seconds waits 140.
     */
    private static BiConsumer<Integer, Runnable> step;
    private static Consumer<String> command;
    /**
     * Takes a screenshot name, and every name passed here starts with c5_.
     */
    private static Consumer<String> shot;

    /**
     * Must run before any step fires, because every helper reads the static sinks set here. It
     * only schedules work; nothing touches the world until the step sink runs the Runnables. The
     * player starts with Limitless in survival mode; ambush later sets the technique to none, and
     * domainVsLimitless sets Limitless back.
     */
    public static void plan(BiConsumer<Integer, Runnable> stepSink,
                            Consumer<String> commandSink, Consumer<String> shotSink) {
        step = stepSink;
        command = commandSink;
        shot = shotSink;

        step(5, () -> command.accept("jjk technique @s limitless"));
        step(5, () -> command.accept("gamemode survival @s"));

        // Order matters. gradeEggs takes down the plate that wall builds. ambush builds a room and
        // then buries it under a lake that morph resurfaces. fingers stands on the grass that
        // morph lays.
        stats();
        wall();
        gradeEggs();
        variants();
        drops();
        ambush();
        domainVsLimitless();
        morph();
        fingers();
    }

    /**
     * Thin wrapper, so sections read as step(delay, action) with the sink chosen in plan.
     */
    private static void step(int delay, Runnable r) {
        step.accept(delay, r);
    }

    /**
     * Queues the action on the integrated server thread instead of running it inline, so entity
     * and block changes happen on the thread that owns the world. A single-player world must be
     * open. With no player in the list, getFirst throws NoSuchElementException when the task runs.
     */
    private static void server(Consumer<ServerPlayer> r) {
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        server.execute(() -> r.accept(server.getPlayerList().getPlayers().getFirst()));
    }

    /**
     * The {} placeholders are filled from args by the logger. The fixed prefix lets one run's
     * lines be picked out of the log.
     */
    private static void log(String fmt, Object... args) {
        JJK.LOGGER.info("[curse5] " + fmt, args);
    }

    /**
     * Client-side camera switch. It runs on the calling thread, not through server().
     */
    private static void view(CameraType type) {
        Minecraft.getInstance().options.setCameraType(type);
    }

    /**
     * The empty relative set makes every coordinate and angle absolute. The head yaw is set
     * separately so the head points the same way as the body.
     */
    private static void tp(double x, double y, double z, float yaw, float pitch) {
        server(player -> {
            player.teleportTo(player.level(), x, y, z, Set.of(), yaw, pitch, true);
            player.setYHeadRot(yaw);
        });
    }

    /** Removes every non-player entity near the test patch. */
    private static void clear() {
        // Inflates the player's box by 80 in every direction and discards every entity that is not
        // a player: frames, drops and spirits alike. Blocks are left alone.
        server(player -> player.level()
            .getEntities((Entity) null, player.getBoundingBox().inflate(80),
                e -> !(e instanceof net.minecraft.world.entity.player.Player))
            .forEach(net.minecraft.world.entity.Entity::discard));
    }

    /** Spirit stats and the grade egg pools. */
    private static void stats() {
        // Runs outside server(), since it only reads SpiritKind constants and the egg pools and
        // touches no world state.
        step(2, () -> {
            log("stats: id grade hp dmg armor tough speed xp stationary");
            for (SpiritKind k : SpiritKind.values()) {
                // The trailing {} receives " STATIONARY" or an empty string, so lines for moving
                // kinds end at the xp value.
                log("stats {} {} hp={} dmg={} armor={} tough={} speed={} xp={}{}",
                    k.id, k.grade.shortName(), k.health, k.damage, k.armor, k.toughness(),
                    k.speed, k.xp(), k.isStationary() ? " STATIONARY" : "");
            }
            // Grades are listed from 4 up to 1 explicitly rather than taken from an enum listing,
            // so only these four pools are dumped.
            for (Grade g : new Grade[]{Grade.GRADE_4, Grade.GRADE_3, Grade.GRADE_2, Grade.GRADE_1}) {
                log("grade egg {} pool: {}", g.shortName(),
                    GradeEggItem.pool(g).stream().map(k -> k.id).toList());
            }
        });
    }

    /** The mod's items, framed on a smooth-stone plate. */
    private static void wall() {
        // Clears entities first, so frames or mobs from an earlier section do not end up in the
        // shot.
        step(3, CurseAutoTest::clear);
        // lay a smooth-stone plate facing the player in the sky; frames on it
        step(5, () -> server(player -> {
            ServerLevel level = player.level();
            // The plate spans x -8..8, y 199..205 at z 7. gradeEggs clears exactly this box later,
            // so the two ranges must change together.
            int x0 = -8, z0 = 7, y0 = 199;
            for (BlockPos b : BlockPos.betweenClosed(new BlockPos(x0, y0, z0),
                new BlockPos(x0 + 16, y0 + 6, z0))) {
                // Flag 2 sends the change to clients without neighbour updates, so nothing around
                // the plate reacts while it is built.
                level.setBlock(b, Blocks.SMOOTH_STONE.defaultBlockState(), 2);
            }
            List<Item> items = new ArrayList<>();
            ModItems.GRADE_EGGS.values().forEach(d -> items.add(d.get()));
            ModItems.SPAWN_EGGS.values().forEach(d -> items.add(d.get()));
            // the other mod items
            for (String id : new String[]{"sukuna_finger", "cursed_glasses", "veil_talisman", "reroll_talisman", "technique_imbuer", "rivalry_stick"}) {
                // Looked up by id in the jjk namespace. These six follow the two egg lists in
                // frame order.
                items.add(BuiltInRegistries.ITEM.getValue(JJK.id(id)));
            }
            // discover npc_* spawn eggs by key
            for (var e : BuiltInRegistries.ITEM.entrySet()) {
                var key = e.getKey().identifier();
                // Scans the whole item registry for ids of the form jjk:npc_..._spawn_egg, so NPC
                // eggs appear on the wall without being listed here.
                if (key.getNamespace().equals("jjk") && key.getPath().startsWith("npc_")
                    && key.getPath().endsWith("_spawn_egg")) {
                    items.add(e.getValue());
                }
            }
            int i = 0;
            for (Item it : items) {
                // Thirteen frames per row, filled from x 6 toward x -6, with the top row at y 204
                // working downward. For example, item 14 gets col 1 and row 1 and hangs at x 5, y
                // 203.
                int col = i % 13;
                int row = i / 13;
                // z0 - 1 places the frame in the air block at z 6, in front of the plate, facing
                // north toward a player looking along +z.
                BlockPos at = new BlockPos(6 - col, y0 + 5 - row, z0 - 1);
                ItemFrame frame = new ItemFrame(level, at, Direction.NORTH);
                frame.setItem(new ItemStack(it), false);
                level.addFreshEntity(frame);
                i++;
            }
            // Logs the count and each item's path, so the wall's contents can be matched against
            // the screenshot.
            log("item wall: {} items: {}", items.size(),
                items.stream().map(BuiltInRegistries.ITEM::getKey)
                    .map(id -> id.getPath()).toList());
        }));
        step(3, () -> view(CameraType.FIRST_PERSON));
        // Yaw 0 faces +z toward the wall. Pitch -18 tilts the view up, because the frames reach y
        // 204, well above the player's feet at y 200.
        step(30, () -> tp(0.5, 200, 1.5, 0, -18));
        step(3, () -> shot.accept("c5_item_wall"));
        // Second view, 2.7 blocks nearer the plate and one block higher.
        step(3, () -> tp(0.5, 201, 4.2, 0, -10));
        step(20, () -> shot.accept("c5_item_wall_close"));
    }

    /** Two eggs per grade hatched in a row. */
    private static void gradeEggs() {
        // Removes the frames; the plate blocks go in the next step.
        step(3, CurseAutoTest::clear);
        step(5, () -> server(player -> {
            ServerLevel level = player.level();
            // take the item wall down again
            for (BlockPos b : BlockPos.betweenClosed(new BlockPos(-8, 199, 7),
                new BlockPos(8, 205, 7))) {
                level.setBlock(b, Blocks.AIR.defaultBlockState(), 2);
            }
            // Stands at the origin facing +z with pitch 12, looking down at the hatch row at z 9.
            player.teleportTo(level, 0.5, 200, 0.5, Set.of(), 0, 12, true);
            // Eggs go on the ground blocks at y 199, z 9, two per grade and 2 blocks apart
            // starting at x -6. The first grade the map yields lands on x -6 and -4, the next on
            // -2 and 0, and so on.
            int x = -6;
            for (var entry : ModItems.GRADE_EGGS.entrySet()) {
                for (int n = 0; n < 2; n++) {
                    ItemStack stack = new ItemStack(entry.getValue().get());
                    // The stack must be in the main hand, because the use context names that hand
                    // and this player.
                    player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, stack);
                    BlockPos ground = new BlockPos(x, 199, 9);
                    // The hit point is the block centre lifted 0.5, which is the top face at y
                    // 200, clicked on its UP side, as a right-click on the block top would be.
                    stack.useOn(new net.minecraft.world.item.context.UseOnContext(player,
                        net.minecraft.world.InteractionHand.MAIN_HAND,
                        new net.minecraft.world.phys.BlockHitResult(
                            net.minecraft.world.phys.Vec3.atCenterOf(ground).add(0, 0.5, 0),
                            net.minecraft.core.Direction.UP, ground, false)));
                    x += 2;
                }
            }
            // Empties the hand so the last egg is not left held for later sections.
            player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // freeze the hatched spirits, facing the player
            for (CursedSpirit m : level
                .getEntitiesOfClass(CursedSpirit.class,
                    player.getBoundingBox().inflate(30))) {
                // With no AI they stay in place for the shot. Yaw 180 faces -z, back toward the
                // player at z 0.5.
                m.setNoAi(true);
                m.setYRot(180);
                m.setYBodyRot(180);
                m.setYHeadRot(180);
                // Every spirit within 30 blocks is frozen and logged. The clear step just before
                // keeps this to the freshly hatched ones.
                log("grade egg hatched {} ({}) variant {}", m.kind().id,
                    m.kind().grade.shortName(), m.variant());
            }
        }));
        step(40, () -> shot.accept("c5_grade_eggs"));
    }

    /** 4 spawns of every variant-having kind. */
    private static void variants() {
        // Four kinds, each spawned as variants 0 to 3.
        SpiritKind[] kinds = {SpiritKind.GRASSHOPPER, SpiritKind.HORNED_CURSE,
            SpiritKind.HANNYA, SpiritKind.MIMIC_FLOWER};
        // The loop only schedules steps. Each lambda captures the k of its own iteration, so every
        // clear, spawn and shot trio uses the right kind.
        for (SpiritKind k : kinds) {
            step(3, CurseAutoTest::clear);
            step(5, () -> server(player -> {
                ServerLevel level = player.level();
                // Kinds taller than 2.5 blocks get pitch 0 so their tops stay in frame; shorter
                // ones are viewed tilted down at 12.
                player.teleportTo(level, 0.5, 200, 0.5, Set.of(), 0,
                    k.height > 2.5 ? 0 : 12, true);
                // Spacing grows with the kind's width but never drops below 1.6. Width 1.0 gives
                // 1.0 * 1.4 + 0.4 = 1.8, while width 0.5 gives 1.1, which is raised to 1.6.
                double gap = Math.max(1.6, k.width * 1.4 + 0.4);
                for (int v = 0; v < 4; v++) {
                    var cs = ModEntities.spirit(k).create(level,
                        net.minecraft.world.entity.EntitySpawnReason.COMMAND);
                    // A null create returns from the whole step, so the remaining variants of that
                    // kind are not spawned either.
                    if (cs == null) return;
                    // x = 0.5 + (1.5 - v) * gap centres the row on x 0.5; with gap 1.8 the four
                    // land at 3.2, 1.4, -0.4 and -2.2. The row stands 4.5 plus the kind's height
                    // away, so taller kinds stand further back.
                    cs.snapTo(0.5 + (1.5 - v) * gap, 200, 4.5 + k.height, 180, 0);
                    cs.setYHeadRot(180);
                    cs.setYBodyRot(180);
                    cs.setNoAi(true);
                    // Variant and rotation are set before addFreshEntity, so the spirit enters the
                    // level already posed.
                    cs.setVariant(v);
                    level.addFreshEntity(cs);
                }
            }));
            step(35, () -> shot.accept("c5_variants_" + k.id));
        }
    }

    /** For each kind: kill two and dump the drop contents + xp. */
    private static void drops() {
        // Seven kinds, each spawned and killed twice so drops can be compared between kills.
        SpiritKind[] kinds = {SpiritKind.FLY_HEAD, SpiritKind.GRASSHOPPER,
            SpiritKind.HORNED_CURSE, SpiritKind.HOLLOW_MONK, SpiritKind.HANNYA,
            SpiritKind.JOGO, SpiritKind.CHEST_MIMIC};
        step(3, CurseAutoTest::clear);
        for (SpiritKind k : kinds) {
            // each kind killed twice - schedule two passes
            for (int n = 0; n < 2; n++) {
                // Kill step. The 25-tick step after it gathers what this kill left, so the two
                // must stay paired in this order.
                step(4, () -> server(player -> {
                    ServerLevel level = player.level();
                    // clear leftover drops from the previous kill
                    level.getEntities((Entity) null, player.getBoundingBox().inflate(40),
                        e -> e instanceof ItemEntity || e instanceof net.minecraft.world.entity.ExperienceOrb)
                        .forEach(net.minecraft.world.entity.Entity::discard);
                    // spawn the spirit well ahead and kill it
                    var cs = ModEntities.spirit(k).create(level,
                        net.minecraft.world.entity.EntitySpawnReason.COMMAND);
                    if (cs == null) return;
                    // Spawned 6 blocks ahead, at the point the collect step's box is centred on.
                    cs.snapTo(0.5, 200, 6.5, 180, 0);
                    cs.setNoAi(true);
                    level.addFreshEntity(cs);
                    // Logs the spirit's live attribute values next to the kind's hiddenToughness
                    // factor.
                    log("drops {} armor={} toughness={} maxHp={} hidden x{}", k.id,
                        cs.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR),
                        cs.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR_TOUGHNESS),
                        cs.getMaxHealth(),
                        k.hiddenToughness());
                    // The damage is far above any max health. A player-attack source makes the
                    // death count as a player kill, which vanilla requires before a mob drops xp.
                    cs.hurtServer(level, player.damageSources().playerAttack(player), 100000f);
                }));
                step(25, () -> server(player -> {
                    ServerLevel level = player.level();
                    // A zero-size box at the spawn point, inflated by 8, gives a 16-block cube
                    // wide enough for scattered drops.
                    AABB box = new AABB(0.5, 200, 6.5, 0.5, 200, 6.5).inflate(8);
                    // Each stack reads as "count x path", with * for enchanted items or stored
                    // enchantments; an enchanted book would show as "1x enchanted_book*".
                    List<String> items = level.getEntitiesOfClass(ItemEntity.class, box).stream()
                        .map(e -> e.getItem().getCount() + "x " + BuiltInRegistries.ITEM.getKey(e.getItem().getItem()).getPath()
                            + (e.getItem().isEnchanted() || e.getItem().has(DataComponents.STORED_ENCHANTMENTS) ? "*" : ""))
                        .toList();
                    // Xp is summed over the orbs, since one kill can split its xp across several
                    // orbs.
                    int xp = level.getEntitiesOfClass(net.minecraft.world.entity.ExperienceOrb.class, box)
                        .stream().mapToInt(net.minecraft.world.entity.ExperienceOrb::getValue).sum();
                    log("drops {} -> xp {} items {}", k.id, xp, items);
                }));
            }
        }
    }

    /**
     * Disguised spirits: spawn the flower, wall mouth and well hand through
     * Ambush at night, plus a chest mimic in place of a chest; look at each
     * (screenshot), then walk up and watch the grab + damage (screenshots).
     */
    private static void ambush() {
        step(3, CurseAutoTest::clear);
        // night, and no technique on the player
        step(3, () -> command.accept("time set midnight"));
        // The technique stays none until domainVsLimitless sets Limitless again.
        step(3, () -> command.accept("jjk technique @s none"));
        // Three spawn attempts, each made from the origin, because one attempt may return null.
        // Each result, or "none", is logged.
        for (int n = 0; n < 3; n++) {
            step(4, () -> server(player -> {
                player.teleportTo(player.level(), 0.5, 200, 0.5, Set.of(), 0, 10, true);
                var cs = com.melberel.jjk.entity.curse.Ambush.trySpawn(
                    player.level(), player, player.getRandom(),
                    com.melberel.jjk.entity.curse.SpiritKind.MIMIC_FLOWER);
                log("flower spawn attempt -> {}", cs == null ? "none"
                    : cs.blockPosition() + " disguised " + cs.isDisguised());
            }));
        }
        // screenshot what is in view, then face the flower and screenshot
        step(20, () -> shot.accept("c5_ambush_behind_you"));
        // Turns toward the nearest flower, and does nothing if no attempt spawned one.
        step(3, () -> server(player -> {
            var cs = nearest(player, com.melberel.jjk.entity.curse.SpiritKind.MIMIC_FLOWER);
            if (cs == null) return;
            var to = cs.position().subtract(player.position());
            // Yaw follows Minecraft's convention, where 0 faces +z and -90 faces +x. A flower 5
            // blocks along +x gives atan2(-5, 0) = -90 degrees. Later steps use the same formula.
            float yaw = (float) (Math.atan2(-to.x, to.z) * 180 / Math.PI);
            // Keeps the player's x and z and only turns them.
            player.teleportTo(player.level(), player.getX(), 200, player.getZ(), Set.of(), yaw, 8, true);
            log("turned round to face the flower at {} (dist {})", cs.blockPosition(), String.format("%.1f", cs.distanceTo(player)));
        }));
        step(15, () -> shot.accept("c5_flower_disguised"));
        // walk up to it and catch the grab frame
        step(3, () -> server(player -> {
            var cs = nearest(player, com.melberel.jjk.entity.curse.SpiritKind.MIMIC_FLOWER);
            if (cs == null) return;
            // stand 2 blocks in front of it, facing straight at its face
            net.minecraft.world.phys.Vec3 fwd = net.minecraft.world.phys.Vec3.directionFromRotation(0, cs.getYRot());
            net.minecraft.world.phys.Vec3 at = cs.position().add(fwd.scale(2));
            var to = cs.position().subtract(at);
            float yaw = (float) (Math.atan2(-to.x, to.z) * 180 / Math.PI);
            // Effects are cleared and health refilled, so the hp logged after the grab shows only
            // the flower's damage.
            player.removeAllEffects();
            player.setHealth(player.getMaxHealth());
            player.teleportTo(player.level(), at.x, 200, at.z, Set.of(), yaw, 20, true);
            log("walked up to the flower: player hp {}", player.getHealth());
        }));
        // Two shots, delayed 14 and then 24, to catch the grab and then the bite.
        step(14, () -> shot.accept("c5_flower_grab"));
        step(24, () -> shot.accept("c5_flower_bite"));
        step(3, () -> server(player -> {
            var cs = nearest(player, com.melberel.jjk.entity.curse.SpiritKind.MIMIC_FLOWER);
            log("after the flower: player hp {} / {} poison {} | flower disguised {} hp {}",
                player.getHealth(), player.getMaxHealth(),
                player.hasEffect(net.minecraft.world.effect.MobEffects.POISON),
                cs == null ? "-" : cs.isDisguised(),
                cs == null ? "-" : cs.getHealth());
            // Duration -1 is infinite. Resistance at amplifier 4 (level V) blocks all damage and
            // Regeneration III heals, carrying the player through the next setup. The false flags
            // hide the effect particles.
            player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.RESISTANCE, -1, 4, false, false));
            player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.REGENERATION, -1, 2, false, false));
        }));
        step(3, CurseAutoTest::clear);

        step(5, () -> server(player -> {
            // a closed room at y 188..191 with pillars every 4 blocks,
            // walled, floored and roofed in
            ServerLevel level = player.level();
            // Box x and z -34..34, y 186..194. The only air is the room interior at y 188..191
            // with |x| and |z| up to 32, minus the pillar columns where x and z are both multiples
            // of 4. Every other block is solid, forming the floor at 186..187, the walls, and the
            // roof at 192..194.
            for (BlockPos b : BlockPos.betweenClosed(new BlockPos(-34, 186, -34), new BlockPos(34, 194, 34))) {
                boolean room = b.getY() >= 188 && b.getY() <= 191
                    && Math.abs(b.getX()) < 33 && Math.abs(b.getZ()) < 33;
                boolean pillar = Math.floorMod(b.getX(), 4) == 0
                    && Math.floorMod(b.getZ(), 4) == 0;
                if (room && !pillar) {
                    level.setBlock(b, Blocks.AIR.defaultBlockState(), 2);
                } else {
                    // Stone where x < 0; elsewhere cobblestone on even y and oak planks on odd y.
                    level.setBlock(b, (b.getX() < 0 ? Blocks.STONE : b.getY() % 2 == 0 ? Blocks.COBBLESTONE : Blocks.OAK_PLANKS).defaultBlockState(), 2);
                }
            }
            // (2, 2) is off the pillar grid, and y 188 is the first air layer above the floor.
            player.teleportTo(level, 2.5, 188, 2.5, Set.of(), 0, 0, true);
        }));
        // curse in the room: real spawn attempt, then engage + disguised shot
        for (SpiritKind k : new SpiritKind[]{SpiritKind.WALL_MOUTH}) {
            // Removes spirits up to 60 blocks away, so nearest finds only the ones the attempts
            // below spawn.
            step(2, () -> server(player -> player.level()
                .getEntitiesOfClass(CursedSpirit.class, player.getBoundingBox().inflate(60))
                .forEach(net.minecraft.world.entity.Entity::discard)));
            for (int n = 0; n < 4; n++) {
                step(3, () -> server(player -> {
                    CursedSpirit cs = com.melberel.jjk.entity.curse.Ambush.trySpawn(
                        player.level(), player, player.getRandom(), k);
                    log("{} spawn attempt -> {}", k.id, cs == null ? "none" : cs.blockPosition());
                }));
            }
            step(3, () -> server(player -> {
                CursedSpirit cs = nearest(player, k);
                if (cs == null) return;
                // Tags the spirit's persistent data with jjk_test before the player approaches.
                cs.getPersistentData().putBoolean("jjk_test", true);
                // stand 3.2 blocks in front of it, facing it
                net.minecraft.world.phys.Vec3 fwd = net.minecraft.world.phys.Vec3.directionFromRotation(0, cs.getYRot());
                net.minecraft.world.phys.Vec3 at = cs.position().add(fwd.scale(3.2));
                var to = cs.position().subtract(at);
                float yaw = (float) (Math.atan2(-to.x, to.z) * 180 / Math.PI);
                // Stands at the floor of the spirit's y, 3.2 blocks along its facing, turned
                // toward it.
                player.teleportTo(player.level(), at.x, Math.floor(cs.getY()), at.z, Set.of(), yaw, 12, true);
                // Infinite night vision, because the room is sealed and this code places no light.
                // It lasts until morph removes it.
                player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.NIGHT_VISION, -1, 0, false, false));
                log("looking at the {} at {} disguised {}", k.id, cs.blockPosition(), cs.isDisguised());
            }));
            step(15, () -> shot.accept("c5_" + k.id + "_disguised"));
            step(3, () -> server(player -> {
                CursedSpirit cs = nearest(player, k);
                if (cs == null) return;
                // step in to 1.6 blocks in front of it
                net.minecraft.world.phys.Vec3 fwd = net.minecraft.world.phys.Vec3.directionFromRotation(0, cs.getYRot());
                net.minecraft.world.phys.Vec3 at = cs.position().add(fwd.scale(1.6));
                var to = cs.position().subtract(at);
                float yaw = (float) (Math.atan2(-to.x, to.z) * 180 / Math.PI);
                // Resistance and Regeneration come off and health is refilled, so the grab's
                // damage shows in the next log.
                player.removeEffect(net.minecraft.world.effect.MobEffects.RESISTANCE);
                player.removeEffect(net.minecraft.world.effect.MobEffects.REGENERATION);
                player.setHealth(player.getMaxHealth());
                player.teleportTo(player.level(), at.x, Math.floor(cs.getY()), at.z, Set.of(), yaw, 15, true);
            }));
            step(12, () -> shot.accept("c5_" + k.id + "_grab"));
            // Logs 20 ticks after the grab shot, then heals and restores Resistance. Regeneration
            // stays off from here on.
            step(20, () -> server(player -> {
                CursedSpirit cs = nearest(player, k);
                log("after the {}: player hp {} / {} | curse disguised {}", k.id,
                    player.getHealth(), player.getMaxHealth(),
                    cs == null ? "-" : cs.isDisguised());
                player.setHealth(player.getMaxHealth());
                player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.RESISTANCE, -1, 4, false, false));
            }));
        }

        step(3, () -> server(player -> {
            ServerLevel level = player.level();
            // drop the spirits left in the room
            player.level().getEntitiesOfClass(CursedSpirit.class,
                player.getBoundingBox().inflate(60)).forEach(net.minecraft.world.entity.Entity::discard);
            // chest mimic in place of a fresh chest, filled like a dungeon
            BlockPos at = new BlockPos(6, 188, 2);
            // Flag 3 also updates neighbours, unlike the flag 2 used for bulk blocks. Facing west
            // turns the chest's front toward the player, who stands at x 3.8.
            level.setBlock(at, Blocks.CHEST.defaultBlockState()
                .setValue(net.minecraft.world.level.block.ChestBlock.FACING, Direction.WEST), 3);
            var be = level.getBlockEntity(at);
            if (be instanceof net.minecraft.world.level.block.entity.ChestBlockEntity c) {
                // A fixed seed, so the dungeon loot rolls the same on every run.
                c.setLootTable(net.minecraft.world.level.storage.loot.BuiltInLootTables.SIMPLE_DUNGEON, 12345L);
            }
            // A null result from MimicChests.replace is logged as none.
            CursedSpirit spirit = com.melberel.jjk.entity.curse.MimicChests.replace(level, at);
            log("chest mimic replaced a chest: {} disguised {}", spirit == null ? "none" : spirit.blockPosition(),
                spirit != null && spirit.isDisguised());
            // 2.2 blocks west of the chest, at yaw -90 facing +x toward it, pitched down 25.
            player.teleportTo(level, 3.8, 188, 2.5, Set.of(), -90, 25, true);
        }));
        step(15, () -> shot.accept("c5_chest_mimic_disguised"));
        // 1 s next to it, then open it
        step(20, () -> server(player -> {
            var cs = nearest(player, com.melberel.jjk.entity.curse.SpiritKind.CHEST_MIMIC);
            // Waits 20 ticks beside the mimic without touching it. The log shows whether it stayed
            // disguised.
            log("chest mimic after 1 s next to it (should still wait): disguised {}",
                cs == null ? "-" : cs.isDisguised());
            player.removeEffect(net.minecraft.world.effect.MobEffects.RESISTANCE);
            player.setHealth(player.getMaxHealth());
            // open it like a chest
            if (cs != null) {
                // Right-clicks the mimic entity at a point half a block above its origin, the way
                // opening a chest would.
                player.interactOn(cs, net.minecraft.world.InteractionHand.MAIN_HAND, cs.position().add(0, 0.5, 0));
            }
        }));
        step(8, () -> shot.accept("c5_chest_mimic_grab"));
        step(25, () -> server(player -> {
            var cs = nearest(player, com.melberel.jjk.entity.curse.SpiritKind.CHEST_MIMIC);
            log("after opening the chest mimic: player hp {} | mimic disguised {}",
                player.getHealth(), cs == null ? "-" : cs.isDisguised());
            // Heals and restores Resistance, then kills the mimic with 1000 player-attack damage.
            player.setHealth(player.getMaxHealth());
            player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.RESISTANCE, -1, 4, false, false));
            // kill it and check what is left in its place
            if (cs != null) cs.hurtServer(player.level(), player.damageSources().playerAttack(player), 1000f);
        }));
        step(10, () -> server(player -> {
            BlockPos at = new BlockPos(6, 188, 2);
            // Reads back the block and any chest loot table at the mimic's old spot, or "-" when
            // no chest block entity is there.
            var be = player.level().getBlockEntity(at);
            log("chest mimic killed -> block {} loot table {}",
                player.level().getBlockState(at).getBlock(),
                be instanceof net.minecraft.world.level.block.entity.ChestBlockEntity c
                    ? c.getLootTable() : "-");
        }));
        step(5, () -> shot.accept("c5_chest_mimic_dead"));

        step(3, CurseAutoTest::clear);
        step(5, () -> server(player -> {
            ServerLevel level = player.level();
            // fill in the room: stone below, dirt on top, then a grass islet
            // in the middle of a lake
            for (BlockPos b : BlockPos.betweenClosed(new BlockPos(-34, 186, -34), new BlockPos(34, 199, 34))) {
                // Solid fill of the whole box: stone up to y 195 and dirt at 196..199, burying the
                // room beneath.
                level.setBlock(b, b.getY() < 196
                    ? Blocks.STONE.defaultBlockState()
                    : Blocks.DIRT.defaultBlockState(), 2);
            }
            // The lake stops at |x| and |z| = 32, leaving the outer two blocks of the fill as a
            // dirt rim.
            for (BlockPos b : BlockPos.betweenClosed(new BlockPos(-32, 196, -32), new BlockPos(32, 199, 32))) {
                // Horizontal distance from the origin decides water or land. Columns further than
                // 9 become water at y 196..199, a lake 4 deep; the rest keep dirt with grass on
                // top. (9, 0) gives 9 and stays land, while (7, 7) gives about 9.9 and turns to
                // water.
                double d = Math.hypot(b.getX(), b.getZ());
                if (d > 9) {
                    level.setBlock(b, Blocks.WATER.defaultBlockState(), 2);
                } else if (b.getY() == 199) {
                    level.setBlock(b, Blocks.GRASS_BLOCK.defaultBlockState(), 2);
                }
            }
            // On the islet's grass top at y 199, standing at y 200.
            player.teleportTo(level, 0.5, 200, 0.5, Set.of(), 0, 10, true);
        }));
        for (int n = 0; n < 3; n++) {
            step(3, () -> server(player -> {
                CursedSpirit cs = com.melberel.jjk.entity.curse.Ambush.trySpawn(
                    player.level(), player, player.getRandom(),
                    com.melberel.jjk.entity.curse.SpiritKind.WELL_HAND);
                log("well_hand spawn attempt -> {}", cs == null ? "none" : cs.blockPosition());
            }));
        }
        step(3, () -> server(player -> {
            CursedSpirit cs = nearest(player, com.melberel.jjk.entity.curse.SpiritKind.WELL_HAND);
            if (cs == null) return;
            // swim 1.2 blocks out from the hand, facing it
            net.minecraft.world.phys.Vec3 at = new net.minecraft.world.phys.Vec3(cs.getX() + 1.2, 197.2, cs.getZ());
            player.teleportTo(player.level(), at.x, at.y, at.z, Set.of(), 90, 30, true);
            log("swimming next to the hand at {}", cs.blockPosition());
        }));
        step(12, () -> shot.accept("c5_well_hand_grab"));
        // Logs health, remaining air and height after the grab.
        step(20, () -> server(player -> log(
            "after the hand: player hp {} air {} y {}", player.getHealth(),
            player.getAirSupply(), String.format("%.1f", player.getY()))));
        step(3, CurseAutoTest::clear);
    }

    /** Nearest spirit of a kind to the player, or null. */
    private static CursedSpirit nearest(ServerPlayer player, SpiritKind k) {
        // Searches 48 blocks around the player for spirits of the given kind and takes the one at
        // the smallest distance. Returns null when there are none, and every caller checks for
        // that.
        return player.level()
            .getEntitiesOfClass(CursedSpirit.class, player.getBoundingBox().inflate(48), cs -> cs.kind() == k)
            .stream().min(java.util.Comparator.comparingDouble(cs -> cs.distanceTo(player)))
            .orElse(null);
    }

    /**
     * A Jogo targeting a Limitless player; logs whether its domain is open
     * after 7 seconds.
     */
    private static void domainVsLimitless() {
        step(3, CurseAutoTest::clear);
        // Restores Limitless after ambush set the technique to none.
        step(3, () -> command.accept("jjk technique @s limitless"));
        step(5, () -> server(player -> {
            player.teleportTo(player.level(), 0.5, 200, 0.5, Set.of(), 0, 5, true);
            // Spawned 10 blocks ahead facing the player, and given the player as its target once
            // it is in the level.
            CursedSpirit cs = ModEntities.spirit(SpiritKind.JOGO)
                .create(player.level(), net.minecraft.world.entity.EntitySpawnReason.COMMAND);
            cs.snapTo(0.5, 200, 10.5, 180, 0);
            player.level().addFreshEntity(cs);
            cs.setTarget(player);
        }));
        // 140 ticks is the 7-second wait. The domain counts as open when DomainManager returns one
        // for this Jogo.
        step(140, () -> server(player -> {
            CursedSpirit cs = nearest(player, SpiritKind.JOGO);
            log("domain vs limitless: jogo domain open {}",
                cs != null && com.melberel.jjk.domain.DomainManager.domainOf(cs) != null);
        }));
        step(3, () -> shot.accept("c5_domain_vs_limitless"));
        // Kills every non-player entity by command, without clear's 80-block limit.
        step(3, () -> command.accept("kill @e[type=!player]"));
        // An empty step, only a 100-tick pause before the morphs.
        step(100, () -> {
        });
    }

    /**
     * Morphs on the player: mahoraga (stats, a hit, 9 magic hits), jogo
     * (one move cast), grasshopper leap, then back to no morph.
     */
    private static void morph() {
        step(5, () -> server(player -> {
            ServerLevel level = player.level();
            // Resurfaces the top four layers with grass at y 199 and dirt below, replacing the
            // lake water with flat ground.
            for (BlockPos b : BlockPos.betweenClosed(new BlockPos(-34, 196, -34), new BlockPos(34, 199, 34))) {
                level.setBlock(b, (b.getY() == 199 ? Blocks.GRASS_BLOCK : Blocks.DIRT).defaultBlockState(), 2);
            }
            player.teleportTo(level, 0.5, 200, 0.5, Set.of(), 0, 10, true);
            // Night vision from the room section ends here; the time is set to noon next.
            player.removeEffect(net.minecraft.world.effect.MobEffects.NIGHT_VISION);
        }));
        step(3, () -> command.accept("time set noon"));
        step(10, () -> command.accept("jjk morph mahoraga"));
        // Logs health, scale, speed, damage and armor once the mahoraga morph command has run.
        step(3, () -> server(player -> log("morphed mahoraga: hp {} / {} scale {} speed {} dmg {} armor {}",
            player.getHealth(), player.getMaxHealth(),
            player.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.SCALE),
            player.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED),
            player.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE),
            player.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR))));
        step(3, () -> view(CameraType.THIRD_PERSON_FRONT));
        step(25, () -> shot.accept("c5_morph_mahoraga_front"));
        step(3, () -> view(CameraType.THIRD_PERSON_BACK));
        // a frozen zombie to hit
        step(3, () -> server(player -> {
            // A zombie 2.5 blocks ahead of the player, with no AI so it stays put for the hit.
            net.minecraft.world.entity.monster.zombie.Zombie z = net.minecraft.world.entity.EntityTypes.ZOMBIE
                .create(player.level(), net.minecraft.world.entity.EntitySpawnReason.COMMAND);
            z.snapTo(0.5, 200, 3, 180, 0);
            z.setNoAi(true);
            player.level().addFreshEntity(z);
        }));
        step(5, () -> server(player -> {
            // Takes any zombie within 8 blocks; the hit is skipped when none is found.
            net.minecraft.world.entity.LivingEntity z = player.level()
                .getEntitiesOfClass(net.minecraft.world.entity.monster.zombie.Zombie.class, player.getBoundingBox().inflate(8))
                .stream().findFirst().orElse(null);
            if (z != null) {
                player.attack(z);
                log("morph mahoraga hit zombie: zombie hp {}", z.getHealth());
            }
        }));
        step(6, () -> shot.accept("c5_morph_mahoraga_attack"));
        // 9 magic hits through the real damage path, clearing the hurt
        // frames before each
        step(3, () -> server(player -> {
            // Clearing all effects drops the infinite Resistance, which would otherwise block
            // every magic hit.
            player.removeAllEffects();
            float before = player.getHealth();
            for (int i = 0; i < 9; i++) {
                // Without this, the hurt frames from the first hit would stop the next eight,
                // since all nine land in the same tick.
                com.melberel.jjk.util.Hits.noFrames(player);
                player.hurtServer(player.level(), player.damageSources().magic(), 10);
            }
            // Before and after hp show how much of the 9 x 10 = 90 damage got through.
            log("mahoraga toughness+adaptation: 9 x 10 magic -> hp {} -> {} (max {})",
                before, player.getHealth(), player.getMaxHealth());
            // Healed and given Resistance again before the next morph.
            player.setHealth(player.getMaxHealth());
            player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.RESISTANCE, -1, 4, false, false));
        }));
        step(20, () -> shot.accept("c5_morph_mahoraga_adapted"));
        step(3, () -> view(CameraType.FIRST_PERSON));
        step(10, () -> shot.accept("c5_morph_mahoraga_firstperson"));

        // technique morph: jogo
        step(5, () -> command.accept("jjk morph jogo"));
        step(3, () -> view(CameraType.THIRD_PERSON_FRONT));
        step(20, () -> shot.accept("c5_morph_jogo_front"));
        step(3, () -> server(player -> {
            // Lists the techniques after the jogo morph, then runs Morph.special once.
            var data = com.melberel.jjk.sorcerer.SorcererManager.data(player);
            log("morph jogo: techniques {} hp {}", data.techniqueIds(), player.getMaxHealth());
            // the morph's special
            com.melberel.jjk.entity.curse.Morph.special(player);
        }));
        step(3, () -> view(CameraType.THIRD_PERSON_BACK));
        step(3, () -> server(player -> {
            var data = com.melberel.jjk.sorcerer.SorcererManager.data(player);
            // Casts the technique's move 0 by pressing and releasing in the same tick. Skipped if
            // there is no technique or move 0 is null.
            var t = data.technique();
            var m = t == null ? null : t.move(0);
            if (m != null) {
                var ref = com.melberel.jjk.technique.MoveRef.of(t, m);
                com.melberel.jjk.technique.Casting.press(player, data, ref, null);
                com.melberel.jjk.technique.Casting.release(player, data, ref, null);
                log("morph jogo cast {}", ref.key());
            }
        }));
        step(12, () -> shot.accept("c5_morph_jogo_cast"));

        // grasshopper leap
        step(5, () -> command.accept("jjk morph grasshopper"));
        // server passes the player straight to Morph.special.
        step(3, () -> server(com.melberel.jjk.entity.curse.Morph::special));
        step(8, () -> shot.accept("c5_morph_grasshopper_leap"));

        // back to no morph
        step(20, () -> command.accept("jjk morph off"));
        step(5, () -> server(player -> {
            var data = com.melberel.jjk.sorcerer.SorcererManager.data(player);
            // Techniques, max health, scale and invisibility after morph off, to compare with the
            // state before any morph.
            log("morph off: techniques {} hp {} scale {} invisible {}", data.techniqueIds(), player.getMaxHealth(),
                player.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.SCALE),
                player.isInvisible());
        }));
        step(3, () -> view(CameraType.THIRD_PERSON_FRONT));
        step(15, () -> shot.accept("c5_morph_off"));
        step(3, () -> view(CameraType.FIRST_PERSON));
    }

    /**
     * Sukuna fingers: eat 20, log the buffs, then eat the 21st with 6 zombies
     * around -> berserk, and log the state during and after it.
     */
    private static void fingers() {
        step(3, CurseAutoTest::clear);
        step(5, () -> server(player -> {
            player.teleportTo(player.level(), 0.5, 200, 0.5, Set.of(), 0, 10, true);
            // Baselines read before eating, so the log can show before and after values.
            double dmg0 = player.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE);
            double spd0 = player.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED);
            // finishUsingItem applies each finger at once, without the use delay. Twenty are eaten
            // here, and the 21st comes later.
            for (int i = 0; i < 20; i++) {
                new ItemStack(com.melberel.jjk.registry.ModItems.SUKUNA_FINGER.get())
                    .finishUsingItem(player.level(), player);
            }
            log("fingers: {} eaten -> attack {} -> {}, speed {} -> {}, cooldown x{}",
                com.melberel.jjk.sorcerer.SorcererManager.data(player).fingers(),
                String.format("%.2f", dmg0), String.format("%.2f", player.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE)),
                String.format("%.4f", spd0), String.format("%.4f", player.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED)),
                com.melberel.jjk.item.SukunaFingers.cooldownMult(player));
            // 6 zombies in a row for the berserk
            ServerLevel level = player.level();
            for (int i = 0; i < 6; i++) {
                var v = net.minecraft.world.entity.EntityTypes.ZOMBIE.create(level,
                    net.minecraft.world.entity.EntitySpawnReason.COMMAND);
                // Zombies with AI, in a row at z 7 every 2.4 blocks from x -6 to 6: -6, -3.6,
                // -1.2, 1.2, 3.6 and 6.
                v.snapTo(-6.0 + i * 2.4, 200, 7, 180, 0);
                level.addFreshEntity(v);
            }
            // clear the effects before the 21st finger
            player.removeAllEffects();
            new ItemStack(com.melberel.jjk.registry.ModItems.SUKUNA_FINGER.get())
                .finishUsingItem(level, player);
            log("21st finger: berserk ticks {}", com.melberel.jjk.item.SukunaFingers.berserkTicks(player));
        }));
        step(3, () -> view(CameraType.THIRD_PERSON_BACK));
        step(40, () -> shot.accept("c5_berserk_a"));
        step(100, () -> shot.accept("c5_berserk_b"));
        step(3, () -> server(player -> {
            // Counts the zombies still within 40 blocks after the two berserk shots.
            int left = player.level().getEntitiesOfClass(
                net.minecraft.world.entity.monster.zombie.Zombie.class,
                player.getBoundingBox().inflate(40)).size();
            log("berserk: zombies left {} player hp {} ticks left {}",
                left, player.getHealth(), com.melberel.jjk.item.SukunaFingers.berserkTicks(player));
        }));
        // berserk ends
        step(280, () -> server(player -> log("after berserk: fingers {} ticks {} attack {} speed {} camera-self {} invisible {}",
            com.melberel.jjk.sorcerer.SorcererManager.data(player).fingers(),
            com.melberel.jjk.item.SukunaFingers.berserkTicks(player),
            String.format("%.2f", player.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE)),
            String.format("%.4f", player.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED)),
            player.getCamera() == player, player.isInvisible())));
        step(3, () -> view(CameraType.THIRD_PERSON_FRONT));
        step(15, () -> shot.accept("c5_berserk_after"));
        step(3, () -> view(CameraType.FIRST_PERSON));
    }

    /**
     * No instances; everything is static and driven from plan.
     */
    private CurseAutoTest() {}
}
