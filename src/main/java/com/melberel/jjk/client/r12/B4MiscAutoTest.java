/*
 * Runs a scripted in-game check of the honour value and its HUD bar, then captures the cursed
 * altar models, the shutter door prop's animations and the broom held and ridden. plan queues each
 * action with a delay through the supplied step callback; server-side actions go through server(),
 * which turns any exception into a failed check, and client-side actions run directly. check
 * tallies results into the static pass and fail counters, which the final step logs. Steps share
 * static state: base is set in the first step, and every later spawn, teleport and camera offset
 * is measured from it; before holds the honour reading taken ahead of each kill.
 */
package com.melberel.jjk.client.r12;

import com.melberel.jjk.JJK;
import com.melberel.jjk.ability.CursedFlight;
import com.melberel.jjk.client.ClientFlight;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.client.gui.HonourBar;
import com.melberel.jjk.econ.EconRegistry;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.registry.ModStats;
import com.melberel.jjk.sorcerer.Honour;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.technique.prop.TechniqueProp;
import com.melberel.jjk.technique.prop.TechniqueProps;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * In-game gate: honour presentation + altar rendering + shutter appearances + broom render.
 *
 * Deterministic actor spawns, since the honour delta depends on what you kill. The before/after is taken
 * around each spawned actor.
 */
public final class B4MiscAutoTest {

    private B4MiscAutoTest() {
    }

    /**
     * Entity id of the shutter door, kept so later steps can find the door again by id; stays -1
     * until the door step runs.
     */
    static int doorId = -1;

    /**
     * Each step.accept pairs a delay with an action, and the actions run in the order they are
     * queued. shot receives the name of each capture.
     */
    public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command, Consumer<String> shot) {
        step.accept(20, () -> server(p -> {
            // The floor sits four blocks above the reset position, or above the player when
            // DevAutoTest.resetPos is null. For example, a reset position of (0,64,0) gives base
            // (0,68,0), a deepslate floor from (-16,68,-16) to (16,68,16), and air cleared from y
            // 69 to 82.
            base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition()).above(4);
            int x = base.getX();
            int y = base.getY();
            int z = base.getZ();
            R5AutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:polished_deepslate",
                    x - 16, y, z - 16, x + 16, y, z + 16));
            R5AutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:air",
                    x - 16, y + 1, z - 16, x + 16, y + 14, z + 16));
            // Removes leftover mobs and items within 60 blocks, so none of them are killed by
            // accident or show up in captures.
            R5AutoTest.run(p, "kill @e[type=!player,distance=..60]");
            R5AutoTest.run(p, "time set noon");
            R5AutoTest.run(p, "weather clear");

            p.setGameMode(GameType.SURVIVAL);
            // Stands the player on the floor 4.5 blocks north of base centre with yaw 0, which
            // faces south toward the spot three blocks south where victims are spawned.
            p.connection.teleport(x + 0.5, y + 1, z - 4.5, 0, 10);
            SorcererData d = SorcererManager.data(p);
            d.setAwakened(true);
            d.setHeavenly(false);
            d.setLevel(20);
            d.setTechniques(List.of("divergent_fist"));
            d.setCe(d.maxCe());
            // The key is removed rather than set to 50, so Honour.get falls back to its default;
            // the next step checks that this default is 50. syncStat then copies it to the
            // statistic.
            d.extra().remove("honour"); // everyone starts in the middle
            Honour.syncStat(p, d);
            SorcererManager.sync(p);
        }));

        // --- 0. starting honour + statistics ---
        step.accept(70, () -> server(p -> {
            // An exact float comparison works here because no shift has happened yet.
            check("everyone starts at 50", honour(p) == 50, honour(p));
            // The statistic stores tenths, so an honour of 50 must read 500.
            check("Statistics shows it (tenths)", p.getStats()
                    .getValue(Stats.CUSTOM.get(ModStats.HONOUR.get())) == 500,
                    p.getStats().getValue(Stats.CUSTOM.get(ModStats.HONOUR.get())));
            // ---- grade 4 curse: no change. ----
            before = honour(p);
            Mob flyHead = spawn(p, ModEntities.spirit(SpiritKind.FLY_HEAD), 0, 3);
            kill(p, flyHead);
        }));

        step.accept(5, () -> server(p -> {
            check("a grade 4 curse doesn't count", honour(p) == before, honour(p));
            // ---- grade 2 curse: +2 tenths. ----
            Mob horned = spawn(p, ModEntities.spirit(SpiritKind.HORNED_CURSE), 0, 3);
            kill(p, horned);
        }));

        step.accept(12, () -> server(p -> {
            // A grade 2 kill should add exactly 0.2, for example 50 to 50.2. The small tolerance
            // absorbs float rounding.
            check("a grade 2 curse: a hair towards sorcerer",
                    Math.abs(honour(p) - (before + 0.2f)) < 0.0001, honour(p));
            // The statistic must equal the honour times ten, rounded; 50.2 gives 502.
            check("the statistic follows", p.getStats().getValue(Stats.CUSTOM.get(ModStats.HONOUR.get()))
                    == Math.round(honour(p) * 10), p.getStats().getValue(Stats.CUSTOM.get(ModStats.HONOUR.get())));
        }));

        // ---- THE HUD bar pops up, the client has the value, and it goes away on its own. ----
        step.accept(4, () -> {
            // Runs on the client, not through server(). The expected 50.2 assumes the start at 50
            // and the single grade 2 kill were the only changes so far.
            check("the HUD bar pops up on the change", HonourBar.showing(), "");
            LocalPlayer me = Minecraft.getInstance().player;
            check("the client got the new value", me != null
                            && Math.abs(Honour.get(me.getData(ModAttachments.SORCERER)) - 50.2f) < 0.001,
                    me == null ? "" : Honour.get(me.getData(ModAttachments.SORCERER)));
            shot.accept("r12_b4_misc_honour_up");
        });

        // --- a sorcerer: towards curse. ---
        step.accept(10, () -> server(p -> {
            before = honour(p);
            // A grade 2 sorcerer NPC should subtract 0.4, so 50.2 becomes 49.8.
            Mob sorcerer = spawn(p, NpcSetup.type(NpcKind.GRADE_2), 0, 3);
            kill(p, sorcerer);
        }));

        step.accept(12, () -> server(p -> {
            check("killing a sorcerer: towards curse",
                    Math.abs(honour(p) - (before - 0.4f)) < 0.0001, honour(p));
            // --- a curse user: towards sorcerer. ---
            before = honour(p);
            // For the curse user only the direction of the change is checked, not its size.
            Mob cu = spawn(p, NpcSetup.type(NpcKind.CURSE_USER), 0, 3);
            kill(p, cu);
        }));

        step.accept(12, () -> server(p -> check("killing a curse user: towards sorcerer",
                honour(p) > before, before + " -> " + honour(p))));
        step.accept(6, () -> shot.accept("r12_b4_misc_honour_down"));

        // Wait so the bar goes away on its own, then a big shift to watch the bar slide.
        step.accept(130, () -> {
        });
        // A shift of 20 in one step is large enough for the bar to visibly slide. The two captures
        // that follow catch it moving and then at rest.
        step.accept(14, () -> server(p -> Honour.shift(p, -20f)));
        step.accept(30, () -> shot.accept("r12_b4_misc_honour_slide"));
        step.accept(110, () -> shot.accept("r12_b4_misc_honour_settled"));
        step.accept(5, () -> {
            // After the two long waits, the bar must have hidden itself without any further
            // change.
            check("the bar goes away again", !HonourBar.showing(), "");
            shot.accept("r12_b4_misc_honour_gone");
        });

        // --- clamped: a huge shift must stop at 0. ---
        step.accept(5, () -> server(p -> {
            check("clamped to 0..100", Honour.get(SorcererManager.data(p)) >= 0, "");
            // A shift of 1000 downward must stop at exactly 0, not go negative.
            Honour.shift(p, -1000f);
            check("never below 0", honour(p) == 0, honour(p));
            // back to the middle, written exactly
            SorcererManager.data(p).extra().remove("honour");
            Honour.syncStat(p, SorcererManager.data(p));
            SorcererManager.data(p).markDirty();
        }));

        // =================== CURSED ALTAR: shapes, orientation ===================
        step.accept(80, () -> server(p -> {
            // Clears everything left over from the honour section before the altars are placed.
            R5AutoTest.run(p, "kill @e[type=!player,distance=..60]");
            // Two altars, one facing north and one facing west.
            BlockState one = EconRegistry.CURSED_ALTAR.get().defaultBlockState()
                    .setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH);
            // The floor block is at base, so base.above() sets the altar on top of the floor. The
            // second altar, three blocks east and facing west, shows the other orientation in the
            // pair capture.
            p.level().setBlockAndUpdate(base.above(), one);
            p.level().setBlockAndUpdate(base.above().east(3),
                    one.setValue(HorizontalDirectionalBlock.FACING, Direction.WEST));
            check("altar placed", p.level().getBlockState(base.above())
                    .is(EconRegistry.CURSED_ALTAR.get()), "");
            // Moves the player 8.5 blocks south with yaw 180, facing north toward the altars and
            // out of the free camera's views.
            p.connection.teleport(base.getX() + 0.5, base.getY() + 1, base.getZ() + 8.5, 180, 0);
        }));
        // Offsets are measured from base centre, one block up. A y of 1.1 puts the camera eye 1.1
        // above the floor surface (see place).
        step.accept(30, () -> look(-1.3, 1.1, -1.4, -43, 28)); //  three-quarter
        step.accept(5, () -> shot.accept("r12_b4_misc_altar_34"));
        step.accept(30, () -> look(0.0, 0.9, -1.7, 0, 20)); //     front
        step.accept(5, () -> shot.accept("r12_b4_misc_altar_front"));
        step.accept(30, () -> look(0.0, 2.0, -0.9, 0, 62)); //     top
        step.accept(5, () -> shot.accept("r12_b4_misc_altar_top"));
        step.accept(30, () -> look(1.5, 1.4, -3.5, -20, 18)); //   both altars
        step.accept(5, () -> shot.accept("r12_b4_misc_altar_pair"));

        // =================== SHUTTER APPEARANCES ===================
        // A zombie with a helmet next to the door, for the armour layer.
        step.accept(10, () -> server(p -> {
            // Removes both altars so the door and zombie have a clear spot.
            p.level().setBlockAndUpdate(base.above(), Blocks.AIR.defaultBlockState());
            p.level().setBlockAndUpdate(base.above().east(3), Blocks.AIR.defaultBlockState());
            // The zombie stands on the door's own cell, so the door appears around it.
            Mob z = spawn(p, EntityTypes.ZOMBIE, 0, 0);
            z.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.LEATHER_HELMET));
            TechniqueProp door = TechniqueProps.SHUTTER_DOOR.get().create(p.level(), EntitySpawnReason.TRIGGERED);
            // The door goes in the same cell as the zombie, standing on the floor.
            door.snapTo(base.getX() + 0.5, base.getY() + 1, base.getZ() + 0.5, 0, 0);
            door.lifetime(400);
            p.level().addFreshEntity(door);
            // play is called after addFreshEntity, so the animation starts on an entity that is
            // already in the level.
            door.play("appear");
            doorId = door.getId();
        }));
        step.accept(3, () -> look(-2.2, 2.0, -2.6, -40, 30));
        step.accept(1, () -> shot.accept("r12_b4_misc_doors_open"));
        step.accept(4, () -> server(p -> {
            Entity e = p.level().getEntity(doorId);
            // A missing door is recorded as a failure, and slam is only played if the door is
            // still found.
            check("door prop alive", e instanceof TechniqueProp, e);
            if (e instanceof TechniqueProp t) {
                t.play("slam");
            }
        }));
        step.accept(8, () -> server(p -> {
            Entity e = p.level().getEntity(doorId);
            if (e instanceof TechniqueProp t) {
                // Switches to hold so the door stays shut through the following captures.
                t.play("hold");
            }
        }));
        step.accept(10, () -> shot.accept("r12_b4_misc_doors_shut"));
        // Front and top views.
        step.accept(20, () -> look(0.0, 1.6, -3.0, 0, 25));
        step.accept(3, () -> shot.accept("r12_b4_misc_doors_front"));
        step.accept(20, () -> look(0.3, 3.2, -0.6, 0, 80));
        step.accept(3, () -> shot.accept("r12_b4_misc_doors_top"));

        // =================== MOMO'S BROOM: hand + self (1P/3P) and sitting (all angles) ===================
        step.accept(10, () -> server(p -> {
            // This also removes the zombie and the door left from the shutter section.
            R5AutoTest.run(p, "kill @e[type=!player,distance=..60]");
            p.connection.teleport(base.getX() + 0.5, base.getY() + 1, base.getZ() + 0.5, 0, 0);
            // The broom item is looked up in the item registry by its mod id.
            p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(
                    BuiltInRegistries.ITEM.getValue(com.melberel.jjk.JJK.id("momo_broom"))));
            p.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        }));
        step.accept(20, () -> look(1.4, 0.9, 2.4, 150, 8));
        step.accept(3, () -> shot.accept("r12_b4_misc_broom_hand_3p"));
        step.accept(20, () -> look(-2.6, 0.9, 0.8, -110, 8)); // from the side
        step.accept(3, () -> shot.accept("r12_b4_misc_broom_hand_side"));
        // Hands the view back to the player in first person, showing the held broom; ownView also
        // brings the HUD back.
        step.accept(20, () -> ownView(CameraType.FIRST_PERSON));
        step.accept(3, () -> shot.accept("r12_b4_misc_broom_hand_1p"));

        // ---- sitting: toggle cursed flight while holding the broom. ----
        step.accept(5, () -> server(p -> {
            // Flight is toggled while the broom is in the main hand, which is what produces the
            // ridden pose.
            CursedFlight.toggle(p, SorcererManager.data(p));
        }));
        // Lifts the player three blocks above the floor so the riding pose is shot in the air.
        step.accept(10, () -> server(p -> p.connection.teleport(
                base.getX() + 0.5, base.getY() + 3, base.getZ() + 0.5, 0, 0)));
        // Let it settle before shooting.
        step.accept(20, () -> {
            LocalPlayer me = Minecraft.getInstance().player;
            // Both checks read the client's copy of the player, confirming that flight and the
            // fly_broom pose have reached the client.
            check("riding the broom: flying", me != null && me.getAbilities().flying, "");
            check("riding pose fly_broom", me != null && "fly_broom".equals(ClientFlight.pose(me)),
                    me == null ? "" : ClientFlight.pose(me));
            look(-3.2, 2.6, 0, -90, 6); //   from the side, a touch above
        });
        step.accept(3, () -> shot.accept("r12_b4_misc_broom_ride_side"));
        step.accept(15, () -> look(-2.3, 3.0, 2.3, -135, 12)); // three-quarter
        step.accept(3, () -> shot.accept("r12_b4_misc_broom_ride_34front"));
        step.accept(15, () -> look(2.0, 3.4, -2.6, 37, 18)); //   three-quarter, other side
        step.accept(3, () -> shot.accept("r12_b4_misc_broom_ride_34back"));
        step.accept(15, () -> look(0.0, 2.4, 3.4, 180, 6)); //    looking straight at it
        step.accept(3, () -> shot.accept("r12_b4_misc_broom_ride_front"));
        step.accept(10, () -> ownView(CameraType.FIRST_PERSON));
        step.accept(10, () -> shot.accept("r12_b4_misc_broom_ride_1p"));

        step.accept(10, () -> server(p -> {
            p.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            // Empties the hand and logs the totals gathered by check.
            JJK.LOGGER.info("[R12] b4_misc DONE pass={} fail={}", pass, fail);
        }));
    }

    /**
     * Anchor block of the test floor. It stays null until the first step runs, so spawn and place
     * depend on that step running first.
     */
    static BlockPos base;
    static int pass;
    static int fail;
    /**
     * Honour reading taken just before each kill; the following step compares against it.
     */
    static float before;

    /**
     * Runs the action through R5AutoTest.server and catches any exception, logging it and counting
     * it as a failed "step ran" check so the remaining steps still run.
     */
    static void server(Consumer<ServerPlayer> r) {
        R5AutoTest.server(p -> {
            try {
                r.accept(p);
            } catch (Exception e) {
                JJK.LOGGER.error("[R12] step failed", e);
                check("step ran", false, e.toString());
            }
        });
    }

    /**
     * Every call adds one to either pass or fail and logs the outcome with its detail value.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) {
            pass++;
        } else {
            fail++;
        }
        JJK.LOGGER.info("[R12] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    static float honour(ServerPlayer p) {
        return Honour.get(SorcererManager.data(p));
    }

    /**
     * The damage is dealt through the player's attack source, so the death is credited to p. If
     * the target is still alive afterwards, kill forces the death.
     */
    static void kill(ServerPlayer p, LivingEntity e) {
        e.hurtServer(p.level(), p.damageSources().playerAttack(p), 100000f);
        if (e.isAlive()) {
            e.kill(p.level());
        }
    }

    /**
     * Places the mob at base centre plus the given offset, standing on the floor with yaw 180. AI
     * is turned off so it stays where it was put until it is killed.
     */
    static <T extends Mob> T spawn(ServerPlayer p, EntityType<T> t, double dx, double dz) {
        T m = t.create(p.level(), EntitySpawnReason.COMMAND);
        m.snapTo(base.getX() + 0.5 + dx, base.getY() + 1, base.getZ() + 0.5 + dz, 180, 0);
        m.setNoAi(true);
        p.level().addFreshEntity(m);
        return m;
    }

    // A free camera: an armour stand that is re-placed every client tick so it holds still.
    static ArmorStand cam;
    /**
     * Holds {x, y, z offset from base centre, yaw, pitch}; place re-reads it on every tick.
     */
    static double[] camAt;

    /**
     * The first call creates the armour stand on the client only, without adding it to the level,
     * and registers the tick listener once; later calls only move it. Forcing first person makes
     * the view come from the stand's eye, and the HUD is hidden so it stays out of captures.
     */
    static void look(double x, double y, double z, float yaw, float pitch) {
        Minecraft mc = Minecraft.getInstance();
        if (cam == null) {
            cam = EntityTypes.ARMOR_STAND.create(mc.level, EntitySpawnReason.COMMAND);
            NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> place());
        }
        camAt = new double[]{x, y, z, yaw, pitch};
        place();
        mc.setCameraEntity(cam);
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        if (!mc.gui.hud.isHidden()) {
            mc.gui.hud.toggle();
        }
    }

    /**
     * Does nothing unless the stand is the current camera, so after ownView the tick listener has
     * no effect.
     */
    static void place() {
        Minecraft mc = Minecraft.getInstance();
        if (cam == null || camAt == null || mc.getCameraEntity() != cam) {
            return;
        }
        // Subtracting the eye height puts the eye, not the feet, at the requested height. With
        // base y 68 and an offset of 2.0, the eye ends up at 71.
        double y = base.getY() + 1 + camAt[1] - cam.getEyeHeight();
        float yaw = (float) camAt[3];
        float pitch = (float) camAt[4];
        cam.setPos(base.getX() + 0.5 + camAt[0], y, base.getZ() + 0.5 + camAt[2]);
        // The previous position and rotation are set equal to the current ones so render
        // interpolation has nothing to blend, and the view does not drift from where the stand was
        // the tick before.
        cam.xOld = cam.xo = base.getX() + 0.5 + camAt[0];
        cam.yOld = cam.yo = y;
        cam.zOld = cam.zo = base.getZ() + 0.5 + camAt[2];
        cam.setYRot(yaw);
        cam.yRotO = yaw;
        cam.setXRot(pitch);
        cam.xRotO = pitch;
        cam.setYHeadRot(yaw);
        cam.yHeadRotO = yaw;
    }

    /**
     * Undoes look: the player becomes the camera again in the given view, and the HUD is shown
     * again if it was hidden.
     */
    static void ownView(CameraType t) {
        Minecraft mc = Minecraft.getInstance();
        mc.setCameraEntity(mc.player);
        mc.options.setCameraType(t);
        if (mc.gui.hud.isHidden()) {
            mc.gui.hud.toggle();
        }
    }
}
