/*
 * Scripted in-game run that checks curse behaviour: finger counting and the finger lure, what
 * Peaceful removes or blocks, the Inventory Curse pet, natural spawns far from base, and a Special
 * Grade on Peaceful. plan hands the runner an ordered list of steps through the step callback,
 * each paired with an integer, and the empty steps only let time pass. Each step that touches the
 * world runs inside server(), and every result goes through check(), which counts passes and
 * failures. Static fields carry entities, positions and saved player state from one step to the
 * next, so the steps only work in the order they are registered. The first step snapshots the
 * player's techniques and level and the last one puts them back.
 */
package com.melberel.jjk.client.r10;

import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.entity.ai.Stalk;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.FingerLure;
import com.melberel.jjk.entity.curse.Matchmaking;
import com.melberel.jjk.entity.curse.MimicChests;
import com.melberel.jjk.entity.curse.SpecialGradeArrivals;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.curse.WildInventoryCurse;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.entity.shikigami.ShikigamiKind;
import com.melberel.jjk.gear.Gear;
import com.melberel.jjk.gear.InventoryCursePet;
import com.melberel.jjk.gear.TechniquePets;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.registry.ModItems;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.speech.Speech;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.world.Outskirts;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Holds no instance state: every step reads and writes the static fields below, and the private
 * constructor keeps it from being created.
 */
public final class CursesAutoTest {

    /**
     * Anchor block for the whole run, set in the first step. Every spawn offset, the corridor and
     * the chest position are measured from it, and it is copied into R5AutoTest.base so the
     * helpers there use the same origin.
     */
    static BlockPos base;
    /**
     * Spot found by the wild search, far from base. It stays null when no candidate fits, and each
     * later wild or Special Grade step then returns at once.
     */
    static BlockPos far;
    /**
     * Tallies bumped by check, including the failure that server() records for a step that throws;
     * the restore step logs both.
     */
    static int pass, fail;

    /**
     * Reused across sections: cs is the curse under test, control is the one compared against it
     * (an owned Grub, or the wild curse inside the veil), and jogo is the Special Grade.
     */
    static CursedSpirit cs, control, jogo;
    static CursedSpirit mimic;
    static Mob husk;
    static net.minecraft.world.entity.npc.villager.Villager villager;
    static net.minecraft.world.entity.animal.golem.IronGolem golem;
    static Shikigami dog;

    /**
     * Distances to the player taken right after the lure, which the later step uses to require
     * each mob to have closed at least 5 blocks.
     */
    static double d0Curse, d0Husk;
    /**
     * Game time at the start. The grace-day step restores it exactly, and the restore step sets it
     * to this value plus 6000.
     */
    static long gameTime0;
    /**
     * Set by the scheduled per-tick callbacks once Jogo is seen with a target on Normal.
     */
    static boolean seenFight;

    /**
     * Every entity spawned through put, curse or added by hand, so clear can discard them. The
     * herd count and the fighting scan also walk this list.
     */
    static final List<LivingEntity> MOBS = new ArrayList<>();
    /**
     * Technique ids and level captured before the first step overwrites them; the restore step
     * writes both back.
     */
    static final List<String> SAVED = new ArrayList<>();
    static int savedLevel;

    /**
     * Wraps R5AutoTest.server so that an Exception thrown inside a step is logged and counted as a
     * failed "step ran" check instead of ending the rest of the run. Errors are not caught here.
     */
    static void server(Consumer<ServerPlayer> r) {
        R5AutoTest.server(p -> {
            try {
                r.accept(p);
            } catch (Exception e) {
                JJK.LOGGER.error("[R10] curses step failed", e);
                check("step ran", false, e.toString());
            }
        });
    }

    /**
     * Records one result. The detail object is only logged, so any value shown next to the verdict
     * helps read a failure, and it has no effect on pass or fail.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++;
        else fail++;
        JJK.LOGGER.info("[R10] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    static void run(ServerPlayer p, String cmd) {
        R5AutoTest.run(p, cmd);
    }

    static com.melberel.jjk.sorcerer.SorcererData data(ServerPlayer p) {
        return com.melberel.jjk.sorcerer.SorcererManager.data(p);
    }

    /**
     * Goes through the difficulty command with the serialized name, for example "peaceful", so the
     * change takes the same path as a player typing it.
     */
    static void difficulty(ServerPlayer p, net.minecraft.world.Difficulty d) {
        run(p, "difficulty " + d.getSerializedName());
    }

    /**
     * A stack of n Sukuna fingers; n is used as given, for example 6 for the largest lure reach
     * tested.
     */
    static net.minecraft.world.item.ItemStack fingers(int n) {
        return new net.minecraft.world.item.ItemStack(com.melberel.jjk.registry.ModItems.SUKUNA_FINGER.get(), n);
    }

    static void clearInv(ServerPlayer p) {
        p.getInventory().clearContent();
    }

    /**
     * Adds up the counts of every inventory stack that is the Inventory Curse gear item. One
     * picked-up pet gives 1, which is the value the pet checks expect.
     */
    static int curseItems(ServerPlayer p) {
        int n = 0;
        for (net.minecraft.world.item.ItemStack s : p.getInventory())
            if (s.is(com.melberel.jjk.gear.Gear.INVENTORY_CURSE.get())) n += s.getCount();
        return n;
    }

    /**
     * Spawns a vanilla mob centred on the base block plus (dx, dz), one block up and facing yaw
     * 180. It is made persistent so it cannot despawn between steps, and it is tracked in MOBS.
     */
    static <T extends Mob> T put(ServerPlayer p, EntityType<T> type, double dx, double dz) {
        T m = type.create(p.level(), EntitySpawnReason.COMMAND);
        m.snapTo(base.getX() + 0.5 + dx, base.getY() + 1, base.getZ() + 0.5 + dz, 180f, 0f);
        m.setPersistenceRequired();
        p.level().addFreshEntity(m);
        MOBS.add(m);
        return m;
    }

    /**
     * Same as R5AutoTest.curse, but also tracks the spirit in MOBS so clear and the scans see it.
     */
    static CursedSpirit curse(ServerPlayer p, com.melberel.jjk.entity.curse.SpiritKind kind, double dx, double dz) {
        CursedSpirit c = R5AutoTest.curse(p, kind, dx, dz);
        MOBS.add(c);
        return c;
    }

    /**
     * Teleports the player to the centre of the block above base with zero yaw and pitch.
     */
    static void home(ServerPlayer p) {
        p.connection.teleport(base.getX() + 0.5, base.getY() + 1, base.getZ() + 0.5, 0, 0);
    }

    /** Removes every tracked mob and everything else nearby, then brings the player back to base. */
    static void clear(ServerPlayer p) {
        // Tracked mobs go first, and only those still alive, so an entity that is already removed
        // is not discarded twice.
        for (LivingEntity e : MOBS)
            if (e.isAlive()) e.discard();
        MOBS.clear();
        // The command also reaches entities this class never tracked, such as summons, drops or
        // parade members, within 100 blocks.
        run(p, "kill @e[type=!player,distance=..100]");
        home(p);
    }

    /** A walled bedrock corridor running 66 blocks ahead of the base. */
    static void corridor(ServerPlayer p) {
        // Bedrock floor at base height, air for seven blocks above it, and stone side walls three
        // high at x-4 and x+4. It spans z-4 to z+66, which is 71 blocks.
        int x = base.getX(), y = base.getY(), z = base.getZ();
        run(p, String.format("fill %d %d %d %d %d %d minecraft:bedrock",
                x - 4, y, z - 4, x + 4, y, z + 66));
        run(p, String.format("fill %d %d %d %d %d %d minecraft:air",
                x - 4, y + 1, z - 4, x + 4, y + 7, z + 66));
        run(p, String.format("fill %d %d %d %d %d %d minecraft:stone",
                x - 4, y + 1, z - 4, x - 4, y + 3, z + 66));
        run(p, String.format("fill %d %d %d %d %d %d minecraft:stone",
                x + 4, y + 1, z - 4, x + 4, y + 3, z + 66));
        // A low wall across part of the corridor.
        run(p, String.format("fill %d %d %d %d %d %d minecraft:stone",
                x - 2, y + 1, z + 40, x + 2, y + 3, z + 40));
    }

    static void setDay(ServerPlayer p, long day) {
        // Sets world game time to the start of the given day plus 100 ticks, with day counted from
        // 0. Day 3, for example, gives 3 * 24000 + 100 = 72100.
        p.level().getServer().getWorldData().overworldData().setGameTime(day * 24000L + 100L);
    }

    // ------------------------------------------------------------------------

    public static void plan(java.util.function.BiConsumer<Integer, Runnable> step,
                            Consumer<String> command, Consumer<String> shot) {
        step.accept(20, () -> server(p -> {
            // Starts from DevAutoTest.resetPos when one is set and otherwise from the player's
            // current block, then moves four blocks up to build the floor on.
            base = (com.melberel.jjk.client.DevAutoTest.resetPos != null
                    ? com.melberel.jjk.client.DevAutoTest.resetPos : p.blockPosition()).above(4);
            R5AutoTest.base = base;
            R5AutoTest.floor(p);
            com.melberel.jjk.sorcerer.SorcererData d = data(p);
            // The snapshot is taken before any setter below so the restore step can write back the
            // player's real techniques and level.
            SAVED.clear();
            SAVED.addAll(d.techniqueIds());
            savedLevel = d.level();
            gameTime0 = p.level().getGameTime();
            // Puts the player into a fixed state: awakened, not heavenly, only divergent_fist, no
            // fingers, level 1. It is then synced so the client matches.
            d.setAwakened(true);
            d.setHeavenly(false);
            d.setTechniques(java.util.List.of("divergent_fist"));
            d.setFingers(0);
            d.setLevel(1);
            com.melberel.jjk.sorcerer.SorcererManager.sync(p);
            // Chatter and stalking are turned off so they cannot add targets or noise. Stalking is
            // switched on again only for the neutral-hand section.
            Speech.chatterOn = false;
            Stalk.enabled = false;
            p.setGameMode(GameType.SURVIVAL);
            difficulty(p, Difficulty.NORMAL);
            run(p, "time set noon");
            clearInv(p);
            clear(p);
        }));

        // ===== the curse list ================================================
        step.accept(5, () -> server(p -> {
            // These read each entity type's own Peaceful flag, so the checks hold without spawning
            // anything.
            check("below Special Grade: not allowed on Peaceful",
                    !ModEntities.spirit(SpiritKind.GRUB).isAllowedInPeaceful()
                            && !ModEntities.spirit(SpiritKind.HORNED_CURSE).isAllowedInPeaceful()
                            && !ModEntities.spirit(SpiritKind.CHEST_MIMIC).isAllowedInPeaceful(), "");
            check("Special Grades (and Sukuna) are",
                    ModEntities.spirit(SpiritKind.JOGO).isAllowedInPeaceful()
                            && ModEntities.spirit(SpiritKind.SUKUNA).isAllowedInPeaceful(), "");
            check("grace config is 3 days (new key specialGradeFirstDay)",
                    Config.SPECIAL_GRADE_GRACE_DAYS.get().intValue() == 3,
                    Config.SPECIAL_GRADE_GRACE_DAYS.get());
            // Day 2 is the third day and still inside the grace; day 3 is allowed, on every difficulty.
            net.minecraft.server.level.ServerLevel level = p.level();
            StringBuilder why = new StringBuilder();
            boolean ok = true;
            // Each difficulty gets the same pair of probes. Cooldowns are cleared first so a
            // leftover cooldown cannot become the deny reason, and a pass needs exactly "grace" on
            // day 2 and null, meaning allowed, on day 3.
            for (net.minecraft.world.Difficulty d : new net.minecraft.world.Difficulty[] {
                    net.minecraft.world.Difficulty.PEACEFUL, net.minecraft.world.Difficulty.EASY,
                    net.minecraft.world.Difficulty.NORMAL, net.minecraft.world.Difficulty.HARD }) {
                difficulty(p, d);
                SpecialGradeArrivals.clearCooldowns(level);
                setDay(p, 2);
                String d2 = SpecialGradeArrivals.denyReason(level, base);
                setDay(p, 3);
                String d3 = SpecialGradeArrivals.denyReason(level, base);
                // ok only stays true if all four difficulties pass, while why keeps every reason
                // for the log.
                ok &= "grace".equals(d2) && d3 == null;
                why.append(d.getSerializedName()).append(": day2=").append(d2).append(" day3=")
                        .append(d3).append("; ");
            }
            check("still grace on day 2 (the third day), allowed from day 3 - on every difficulty",
                    ok, why);
            // Undoes setDay before later steps depend on game time, and brings the difficulty back
            // to Normal after the loop left it on Hard.
            p.level().getServer().getWorldData().overworldData().setGameTime(gameTime0);
            difficulty(p, Difficulty.NORMAL);
        }));

        step.accept(5, () -> server(p -> {
            clearInv(p);
            check("no fingers: nothing", FingerLure.count(p) == 0, FingerLure.count(p));
            // The counting layout: 3 in hotbar slot 0, 1 in the offhand, 2 inside a bundle and 4
            // inside a shulker box. The expected total of 4 is 3 + 1, so both containers must be
            // skipped.
            p.getInventory().setItem(0, fingers(3));
            p.setItemSlot(EquipmentSlot.OFFHAND, fingers(1));
            net.minecraft.world.item.ItemStack bundle = new net.minecraft.world.item.ItemStack(Items.BUNDLE);
            bundle.set(net.minecraft.core.component.DataComponents.BUNDLE_CONTENTS,
                    new net.minecraft.world.item.component.BundleContents(java.util.List.of(
                            new net.minecraft.world.item.ItemStackTemplate(
                                    com.melberel.jjk.registry.ModItems.SUKUNA_FINGER.get(), 2))));
            p.getInventory().setItem(1, bundle);
            net.minecraft.world.item.ItemStack box = new net.minecraft.world.item.ItemStack(Items.SHULKER_BOX);
            box.set(net.minecraft.core.component.DataComponents.CONTAINER,
                    net.minecraft.world.item.component.ItemContainerContents.fromItems(java.util.List.of(fingers(4))));
            p.getInventory().setItem(2, box);
            check("hotbar + offhand count; a bundle and a shulker box hide theirs",
                    FingerLure.count(p) == 4, FingerLure.count(p));
            p.setItemSlot(EquipmentSlot.CHEST, new net.minecraft.world.item.ItemStack(
                    com.melberel.jjk.gear.Gear.INVENTORY_CURSE.get()));
            // Five more fingers go into the storage of the Inventory Curse worn in the chest slot,
            // and the expected count must stay 4.
            new com.melberel.jjk.gear.CurseStorage(p).setItem(0, fingers(5));
            check("fingers inside the worn Inventory Curse are hidden",
                    FingerLure.count(p) == 4, FingerLure.count(p));
            // Slot 20 is in the main inventory, not the hotbar, and adds 2 for a total of 6.
            p.getInventory().setItem(20, fingers(2));
            check("the main inventory counts", FingerLure.count(p) == 6, FingerLure.count(p));
            // Reach by finger count: 0 for none, 36 for one, 84 for five, and 88 for six, which
            // still holds at twenty.
            check("reach: none / 36 for one / 88 from six on",
                    FingerLure.radius(0) == 0 && FingerLure.radius(1) == 6 * 6
                            && FingerLure.radius(5) == 7 * 12 && FingerLure.radius(6) == 8 * 11
                            && FingerLure.radius(20) == 8 * 11,
                    FingerLure.radius(1) + " " + FingerLure.radius(6));
            // The pull climbs with the pile and caps at 8.
            check("pulls per scan: 2 for one, at most 8",
                    FingerLure.pulls(1) == 2 && FingerLure.pulls(20) == 8,
                    FingerLure.pulls(1) + " " + FingerLure.pulls(20));
            // carried() returns what the last scan saw, not the live inventory, so a second scan
            // is needed after clearing before it reads 0.
            FingerLure.scan(p);
            check("carried() remembers the last scan", FingerLure.carried(p) == 6, FingerLure.carried(p));
            clearInv(p);
            FingerLure.scan(p);
            check("...and forgets once they're gone", FingerLure.carried(p) == 0, FingerLure.carried(p));
        }));

        // ===== the lure ======================================================
        step.accept(5, () -> server(p -> {
            clear(p);
            corridor(p);
        }));
        // A curse and a husk, both 60 blocks down the corridor.
        step.accept(10, () -> server(p -> {
            // Both mobs are 60 blocks down the corridor, past the reach of one finger (36) but
            // inside the reach of five (84).
            cs = curse(p, com.melberel.jjk.entity.curse.SpiritKind.GRASSHOPPER, 0, 60);
            husk = put(p, EntityTypes.HUSK, 2, 60);
        }));
        step.accept(20, () -> server(p -> {
            // The return value of scan is the number of mobs drawn in that call. It is read three
            // times as the stack in slot 0 goes from none to one to five fingers.
            int n = FingerLure.scan(p);
            check("no fingers: nothing is drawn", n == 0
                    && cs.getTarget() == null && husk.getTarget() == null, n);
            p.getInventory().setItem(0, fingers(1));
            n = FingerLure.scan(p);
            check("one finger doesn't reach 60 blocks (36)", n == 0
                    && cs.getTarget() == null && husk.getTarget() == null, n);
            p.getInventory().setItem(0, fingers(5));
            n = FingerLure.scan(p);
            // Distances are taken right after the pull, before the mobs move, to serve as the
            // baseline for the later step.
            d0Curse = cs.distanceTo(p);
            d0Husk = husk.distanceTo(p);
            check("five fingers (84) draw both", n >= 2
                            && cs.getTarget() == p && husk.getTarget() == p,
                    n + " curse " + cs.getTarget() + " husk " + husk.getTarget());
            // The husk's own follow range has to be at least as long as its distance to the
            // player, or it would not keep the target it was given.
            var range = husk.getAttribute(Attributes.FOLLOW_RANGE);
            check("the husk gets the reach to follow (jjk:finger_lure_range)",
                    range.hasModifier(FingerLure.RANGE) && range.getValue() >= d0Husk,
                    String.format("%.1f >= %.1f", range.getValue(), d0Husk));
        }));
        // Empty step that only gives both mobs time to walk toward the carrier.
        step.accept(100, () -> { });
        step.accept(2, () -> server(p -> {
            // Each mob has to have come at least 5 blocks closer. With d0Curse at 60, for example,
            // the curse must now be under 55 blocks away.
            check("the curse comes for the carrier", cs.distanceTo(p) < d0Curse - 5,
                    String.format("%.1f -> %.1f", d0Curse, cs.distanceTo(p)));
            check("...and so does the husk", husk.distanceTo(p) < d0Husk - 5,
                    String.format("%.1f -> %.1f", d0Husk, husk.distanceTo(p)));
        }));
        step.accept(2, () -> shot.accept("r10_curses_lure"));

        // The fingers are removed, the curse is discarded, and the husk loses its AI and target.
        // Its lure range modifier should then be dropped within the following 45 ticks.
        step.accept(5, () -> server(p -> {
            clearInv(p);
            cs.discard();
            husk.setNoAi(true);
            husk.setTarget(null);
        }));
        step.accept(45, () -> { });
        step.accept(2, () -> server(p -> check("lost its target: the reach is given back",
                !husk.getAttribute(Attributes.FOLLOW_RANGE).hasModifier(FingerLure.RANGE), "")));

        // One finger against a herd of twelve: two come per scan.
        step.accept(5, () -> server(p -> {
            clear(p);
            // dx takes -3, -1, 1, 3 and dz takes 28, 30, 32, which gives 4 × 3 = 12 husks about 30
            // blocks out.
            for (int dx = -3; dx <= 3; dx += 2)
                for (int dz = 28; dz <= 32; dz += 2) put(p, EntityTypes.HUSK, dx, dz);
            p.getInventory().setItem(0, fingers(1));
            int n = FingerLure.scan(p);
            // Counts tracked mobs that now target the player, as a cross-check on what scan
            // reported; both must be exactly 2.
            long after = MOBS.stream().filter(m -> m instanceof Mob mob && mob.getTarget() == p).count();
            check("one finger: two of twelve drawn per scan", n == 2 && after == 2, n + " / " + after);
        }));

        // What the lure never draws: owned curses, ambushers, endermen and anything across a veil;
        // and in creative it draws nothing at all.
        step.accept(5, () -> server(p -> {
            clear(p);
            clearInv(p);
            // Six fingers give the largest reach (88), so distance cannot be why any of these
            // stays untargeted.
            p.getInventory().setItem(0, fingers(6));
            CursedSpirit owned = curse(p, com.melberel.jjk.entity.curse.SpiritKind.HORNED_CURSE, -2, 6);
            owned.setOwner(p);
            CursedSpirit wall = curse(p, com.melberel.jjk.entity.curse.SpiritKind.WALL_MOUTH, -3, 9);
            Mob ender = put(p, EntityTypes.ENDERMAN, 3, 8);
            // A veil of radius 14 around the player that lasts 20 * 120 = 2400 ticks. The
            // grasshopper at z+30 is outside it and the rest are inside.
            com.melberel.jjk.veil.Veil veil =
                    com.melberel.jjk.veil.VeilManager.drop(p.level(), p.position(), null, 14f, 20 * 120);
            CursedSpirit outside = curse(p, com.melberel.jjk.entity.curse.SpiritKind.GRASSHOPPER, 0, 30);
            // The wild grasshopper at (2, 4) sits inside the veil and is the one mob the scan
            // should draw, so n must be exactly 1.
            control = curse(p, com.melberel.jjk.entity.curse.SpiritKind.GRASSHOPPER, 2, 4);
            check("(the veil holds all but one)",
                    com.melberel.jjk.veil.VeilManager.containing(p.level(), owned.position()) == veil
                            && com.melberel.jjk.veil.VeilManager.containing(p.level(), wall.position()) == veil
                            && com.melberel.jjk.veil.VeilManager.containing(p.level(), ender.position()) == veil
                            && com.melberel.jjk.veil.VeilManager.containing(p.level(), outside.position()) == null, "");
            int n = FingerLure.scan(p);
            check("never drawn: owned curses, ambushers, endermen, curses across a veil",
                    owned.getTarget() == null && wall.getTarget() == null
                            && ender.getTarget() == null && outside.getTarget() == null,
                    owned.getTarget() + " " + wall.getTarget() + " " + ender.getTarget()
                            + " " + outside.getTarget());
            check("(but a wild curse inside the same veil is)", n == 1 && control.getTarget() == p, n);
            // The control is reset and frozen so it does not keep chasing through the creative
            // check and the cleanup.
            control.setTarget(null);
            control.setNoAi(true);
            p.setGameMode(GameType.CREATIVE);
            check("in creative: nothing", FingerLure.scan(p) == 0, "");
            p.setGameMode(GameType.SURVIVAL);
            com.melberel.jjk.veil.VeilManager.lift(p.level(), veil);
            // Clearing the inventory and scanning again resets the carried count to 0, so later
            // steps do not start with an old value.
            clearInv(p);
            FingerLure.scan(p);
        }));

        // A wild and an owned curse, a chest mimic on a loot chest, a Night Parade and an outbreak,
        // all set up on Normal before switching to Peaceful.
        step.accept(5, () -> server(p -> {
            clear(p);
            R5AutoTest.floor(p);
            cs = curse(p, com.melberel.jjk.entity.curse.SpiritKind.GRUB, 4, 6);
            control = curse(p, com.melberel.jjk.entity.curse.SpiritKind.GRUB, -4, 6);
            control.setOwner(p);
            // A real chest with the simple-dungeon loot table is placed first, because the check
            // expects MimicChests.replace to swap that chest block for a mimic.
            net.minecraft.core.BlockPos chest = base.offset(6, 1, 10);
            p.level().setBlock(chest, Blocks.CHEST.defaultBlockState(), 3);
            var be = p.level().getBlockEntity(chest);
            if (be instanceof net.minecraft.world.level.block.entity.ChestBlockEntity c)
                c.setLootTable(net.minecraft.world.level.storage.loot.BuiltInLootTables.SIMPLE_DUNGEON);
            mimic = MimicChests.replace(p.level(), chest);
            check("(a chest mimic took the loot chest's place)",
                    mimic != null && !p.level().getBlockState(chest).is(Blocks.CHEST), mimic);
            com.melberel.jjk.world.parade.NightParade.start(p.level(), base.offset(0, 0, -30), p);
            check("(a Night Parade is under way on Normal)",
                    com.melberel.jjk.world.parade.NightParade.active(p.level(), base.offset(0, 0, -30)), "");
            com.melberel.jjk.games.outbreak.Outbreaks ob =
                    com.melberel.jjk.games.outbreak.Outbreaks.get(p.level().getServer());
            // Any outbreak that is already running is stopped, so the active check below is about
            // the one started here, 60 blocks east of base.
            if (ob.active()) com.melberel.jjk.games.outbreak.Outbreaks.stop(p.level());
            com.melberel.jjk.games.outbreak.Outbreaks.start(p.level(), ob,
                    com.melberel.jjk.entity.curse.SpiritKind.TEKE_TEKE, base.offset(60, 0, 0));
            check("(an outbreak is running on Normal)", ob.active(), "");
        }));
        // Switches to Peaceful only after all four setups are confirmed on Normal; the next step
        // waits 45 ticks for the effects.
        step.accept(10, () -> server(p -> difficulty(p, Difficulty.PEACEFUL)));
        step.accept(45, () -> server(p -> {
            check("a wild Grade 4 curse vanishes on Peaceful", cs.isRemoved(), cs.isRemoved());
            check("an owned one stays (Curse Manipulation)", control.isAlive() && !control.isRemoved(), "");

            net.minecraft.core.BlockPos live = base.offset(6, 1, 10);
            // The chest counts as restored only if the block, its chest block entity and a
            // non-null loot table are all present.
            boolean back = p.level().getBlockState(live).is(Blocks.CHEST)
                    && p.level().getBlockEntity(live)
                            instanceof net.minecraft.world.level.block.entity.ChestBlockEntity c
                    && c.getLootTable() != null;
            check("the Chest Mimic is gone and its chest is back with the loot",
                    mimic != null && mimic.isRemoved() && back, p.level().getBlockState(live));

            // The missing Hero of the Village effect is what shows that ending the parade gave no
            // reward.
            check("switching to Peaceful ends the Night Parade - with no rewards",
                    !com.melberel.jjk.world.parade.NightParade.active(p.level(), base.offset(0, 0, -30))
                            && !p.hasEffect(net.minecraft.world.effect.MobEffects.HERO_OF_THE_VILLAGE), "");
            check("...and the running outbreak",
                    !com.melberel.jjk.games.outbreak.Outbreaks.get(p.level().getServer()).active(), "");
            // Another start attempt on Peaceful must leave no active parade at the same spot.
            com.melberel.jjk.world.parade.NightParade.start(p.level(), base.offset(0, 0, -30), p);
            check("no new Night Parade on Peaceful",
                    !com.melberel.jjk.world.parade.NightParade.active(p.level(), base.offset(0, 0, -30)), "");

            // The restored chest is removed so it cannot affect the later sections.
            p.level().setBlock(live, Blocks.AIR.defaultBlockState(), 3);
        }));

        // ===== a neutral hand ================================================
        step.accept(5, () -> server(p -> {
            // The difficulty is still Peaceful from the earlier switch, and stalking is enabled so
            // the check can show that Peaceful also suppresses it.
            clear(p);
            Stalk.enabled = true;
            villager = put(p, EntityTypes.VILLAGER, 0, 8);
            golem = put(p, EntityTypes.IRON_GOLEM, 3, 8);
            jogo = curse(p, com.melberel.jjk.entity.curse.SpiritKind.JOGO, -4, 5);
            com.melberel.jjk.entity.npc.SorcererNpc uraume =
                    R5AutoTest.npc(p, com.melberel.jjk.entity.npc.NpcKind.URAUME, 4, 4, true);
            com.melberel.jjk.entity.npc.SorcererNpc geto =
                    R5AutoTest.npc(p, com.melberel.jjk.entity.npc.NpcKind.GETO, -4, 11, true);
            com.melberel.jjk.entity.npc.SorcererNpc yuji =
                    R5AutoTest.npc(p, com.melberel.jjk.entity.npc.NpcKind.YUJI, 4, 11, true);
            // The NPCs are added by hand so that both clear and the fighting scan below include
            // them.
            MOBS.add(uraume);
            MOBS.add(geto);
            MOBS.add(yuji);
            // The white Divine Dog is summoned three blocks in front of base for the player, so it
            // is a mod mob on the player's side.
            dog = Shikigami.summon(ShikigamiKind.DIVINE_DOG_WHITE, p,
                    new net.minecraft.world.phys.Vec3(base.getX() + 0.5, base.getY() + 1, base.getZ() + 3.5), 0, null);
            MOBS.add(dog);
        }));
        step.accept(100, () -> { });
        step.accept(2, () -> server(p -> {
            List<String> fighting = new ArrayList<>();
            // Villagers and iron golems are skipped because the golem is vanilla and may still
            // act. Any other tracked mob that has a target or a stalk target fails the check.
            for (LivingEntity e : MOBS)
                if (e instanceof Mob m && !(e instanceof Villager) && !(e instanceof IronGolem)
                        && (m.getTarget() != null || Stalk.stalking(m) != null))
                    fighting.add(e.getName().getString() + "->" + m.getTarget());
            check("on Peaceful no mod mob targets or stalks anyone", fighting.isEmpty(), fighting);
            LivingEntity jogoHitBy = jogo.getLastHurtByMob();
            // Jogo may only be hurt if the last attacker was the golem.
            check("the villager, the golem and Jogo are unhurt (Jogo at most by the vanilla golem)",
                    villager.getHealth() == villager.getMaxHealth() && golem.getHealth() == golem.getMaxHealth()
                            && (jogo.getHealth() == jogo.getMaxHealth() || jogoHitBy == golem),
                    villager.getHealth() + " " + golem.getHealth() + " " + jogo.getHealth() + " by " + jogoHitBy);
            // Targets are set by hand and read back straight away, so a pass means the setter
            // itself refused them on Peaceful.
            jogo.setTarget(villager);
            dog.setTarget(jogo);
            check("told to attack: Jogo and the player's own Divine Dog still won't",
                    jogo.getTarget() == null && dog.getTarget() == null, "");
            float h = villager.getHealth();
            // A 10-point technique hit with Jogo as source must leave health unchanged, while a
            // 4-point hit from the player right after must lower it.
            villager.hurtServer(p.level(), ModDamage.source(p.level(), ModDamage.TECHNIQUE, jogo, jogo), 10f);
            check("the damage backstop: a technique hit from Jogo lands nothing", villager.getHealth() == h,
                    h + " -> " + villager.getHealth());
            villager.hurtServer(p.level(), ModDamage.source(p.level(), ModDamage.TECHNIQUE, p, p), 4f);
            check("...while the player's own hits still land", villager.getHealth() < h,
                    h + " -> " + villager.getHealth());
        }));
        step.accept(2, () -> shot.accept("r10_curses_peaceful_crowd"));

        // ===== spawning on Peaceful ==========================================
        step.accept(5, () -> server(p -> {
            Stalk.enabled = false;
            clear(p);
            BlockPos at = base.offset(2, 1, 2);
            // Both eggs are used on the top face of the base block on Peaceful. A pass needs a
            // FAIL result, and the grade egg must still be a single item in hand.
            ItemStack egg = new ItemStack(ModItems.GRADE_EGGS.get(Grade.GRADE_4).get());
            p.setItemInHand(InteractionHand.MAIN_HAND, egg);
            InteractionResult r = egg.getItem().useOn(new UseOnContext(p, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(base), Direction.UP, base, false)));
            check("a curse grade egg fails on Peaceful (and isn't used up)",
                    r == InteractionResult.FAIL && p.getMainHandItem().getCount() == 1, r);
            ItemStack teke = new ItemStack(ModItems.SPAWN_EGGS.get(SpiritKind.TEKE_TEKE).get());
            p.setItemInHand(InteractionHand.MAIN_HAND, teke);
            r = teke.getItem().useOn(new UseOnContext(p, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(base), Direction.UP, base, false)));
            check("...and so does a sub-special curse's own egg (vanilla's rule)", r == InteractionResult.FAIL, r);
            p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            int ok = 0;
            // 600 natural spawn-rule checks for a Grub at one spot; a single success fails the
            // check.
            for (int i = 0; i < 600; i++)
                if (SpawnPlacements.checkSpawnRules(ModEntities.spirit(SpiritKind.GRUB), p.level(),
                        EntitySpawnReason.NATURAL, at, p.getRandom())) ok++;
            check("no natural Grade 4 spawn on Peaceful", ok == 0, ok);
            check("no matchmaking replacement on Peaceful", Matchmaking.spawnMatched(p) == null, "");
            check("no curses around",
                    p.level().getEntitiesOfClass(CursedSpirit.class, p.getBoundingBox().inflate(40)).isEmpty(), "");
            // Normal again for the pet and wild sections.
            difficulty(p, Difficulty.NORMAL);
        }));

        // ===== the Inventory Curse pet =======================================
        step.accept(5, () -> server(p -> {
            clear(p);
            clearInv(p);
            InventoryCursePet wild = TechniquePets.INVENTORY_CURSE.get()
                    .create(p.level(), EntitySpawnReason.NATURAL);
            wild.snapTo(base.getX() + 0.5, base.getY() + 1, base.getZ() + 2.5, 0f, 0f);
            p.level().addFreshEntity(wild);
            // Squared distance 40000 is 200 blocks, so a true result means the wild pet may
            // despawn when no player is near.
            check("a wild one is nobody's and may despawn",
                    wild.isWild() && !wild.isPersistenceRequired() && wild.removeWhenFarAway(40000), "");
            wild.tame(p);
            // The shift key is held so the interaction is a pickup; the tamed pet must vanish and
            // leave exactly one Inventory Curse item.
            p.setShiftKeyDown(true);
            wild.interact(p, InteractionHand.MAIN_HAND, wild.position());
            check("once tamed it's yours to pick up (shift + right-click): an empty Inventory Curse",
                    wild.isRemoved() && curseItems(p) == 1, curseItems(p));
            InventoryCursePet other = TechniquePets.INVENTORY_CURSE.get()
                    .create(p.level(), EntitySpawnReason.NATURAL);
            other.snapTo(base.getX() + 2.5, base.getY() + 1, base.getZ() + 2.5, 0f, 0f);
            // Give it a stranger as owner.
            try {
                // The private field owner is set by reflection to a random UUID, giving the pet an
                // owner who is not this player. If that fails it is recorded as a failure and the
                // step goes on.
                Field f = InventoryCursePet.class.getDeclaredField("owner");
                f.setAccessible(true);
                f.set(other, UUID.randomUUID());
            } catch (ReflectiveOperationException e) {
                check("(owner field)", false, e);
            }
            p.level().addFreshEntity(other);
            other.interact(p, InteractionHand.MAIN_HAND, other.position());
            // The count must still be the single item from the first pet, which shows the
            // stranger's pet was not picked up.
            check("someone else's stays theirs", !other.isRemoved() && curseItems(p) == 1, curseItems(p));
            p.setShiftKeyDown(false);
            other.discard();
            clearInv(p);
            // Dropping the gear item as the player should leave one non-wild pet within 4 blocks
            // that is persistent and owned by this player.
            p.drop(new ItemStack(Gear.INVENTORY_CURSE.get()), false, Prediction.SERVER_ONLY);
            List<InventoryCursePet> mine = p.level().getEntitiesOfClass(InventoryCursePet.class,
                    p.getBoundingBox().inflate(4), pet -> !pet.isWild());
            check("a tossed one is owned and kept for good",
                    mine.size() == 1 && mine.getFirst().isPersistenceRequired() && mine.getFirst().ownerPlayer() == p,
                    mine.size());
            mine.forEach(Entity::discard);
        }));

        // ===== out in the wild ===============================================
        // Look for a spot away from the outskirts where a Grade 2 curse can spawn.
        step.accept(5, () -> server(p -> {
            clear(p);
            // Level 10 is set before the search, because Matchmaking.pick is then asked for a
            // Grade 2 curse.
            data(p).setLevel(10);
            SorcererManager.sync(p);
            ServerLevel level = p.level();
            far = null;
            // Up to 16 candidates, each 640 * i blocks east and 320 * (i % 3) blocks north. For
            // example, i = 1 gives +640, -320 and i = 3 gives +1920, 0. The loop stops at the
            // first fit.
            for (int i = 1; i <= 16 && far == null; i++) {
                BlockPos at = new BlockPos(base.getX() + 640 * i, 200, base.getZ() - 320 * (i % 3));
                // Loads the chunk first so the outskirts test and the biome-based pick have
                // terrain to read.
                level.getChunk(at.getX() >> 4, at.getZ() >> 4);
                if (!Outskirts.at(level, at) && Matchmaking.pick(level, at, Grade.GRADE_2, p.getRandom()) != null)
                    far = at;
            }
            check("(found a biome with curses)", far != null, far);
            if (far == null) return;
            // The player hangs five blocks up with no gravity while the far chunks load, until the
            // platform step lowers them.
            p.connection.teleport(far.getX() + 0.5, 205, far.getZ() + 0.5, 0, 0);
            p.setNoGravity(true);
        }));
        step.accept(80, () -> { });
        step.accept(5, () -> server(p -> {
            if (far == null) return;
            // A 91 by 91 stone floor at y 199 with four blocks of air above it, so the spawn
            // checks below use the same flat, open ground.
            run(p, String.format("fill %d 199 %d %d 199 %d minecraft:stone",
                    far.getX() - 45, far.getZ() - 45, far.getX() + 45, far.getZ() + 45));
            run(p, String.format("fill %d 200 %d %d 203 %d minecraft:air",
                    far.getX() - 45, far.getZ() - 45, far.getX() + 45, far.getZ() + 45));
            p.setNoGravity(false);
            p.connection.teleport(far.getX() + 0.5, 200, far.getZ() + 0.5, 0, 0);
            run(p, "time set midnight");
            run(p, "kill @e[type=!player,distance=..120]");
        }));
        step.accept(40, () -> { });
        step.accept(5, () -> server(p -> {
            if (far == null) return;
            BlockPos at = far.offset(6, 0, 6);
            EntityType<CursedSpirit> type = ModEntities.spirit(SpiritKind.HORNED_CURSE);
            clearInv(p);
            FingerLure.scan(p);
            int without = 0, with = 0;
            // 2000 Horned Curse spawn-rule checks at one spot, before and after giving six
            // fingers. The scan before each batch makes sure the lure state matches the inventory.
            for (int i = 0; i < 2000; i++)
                if (SpawnPlacements.checkSpawnRules(type, p.level(), EntitySpawnReason.NATURAL, at, p.getRandom()))
                    without++;
            p.getInventory().setItem(0, fingers(6));
            FingerLure.scan(p);
            for (int i = 0; i < 2000; i++)
                if (SpawnPlacements.checkSpawnRules(type, p.level(), EntitySpawnReason.NATURAL, at, p.getRandom()))
                    with++;
            // Both conditions must hold. With 100 successes without fingers, for example, at least
            // 116 are needed with them.
            check("carrying six fingers, more natural curses get through", with > 30 && with > without * 1.15,
                    without + " -> " + with);
            clearInv(p);
            FingerLure.scan(p);
        }));
        step.accept(5, () -> server(p -> {
            if (far == null) return;
            // Existing pets are killed so a nearby one cannot block the spawn attempts in the next
            // step.
            run(p, "kill @e[type=jjk:inventory_curse_pet]");
        }));
        step.accept(5, () -> server(p -> {
            if (far == null) return;
            InventoryCursePet pet = null;
            // Up to ten attempts, because one attempt may legitimately return null.
            for (int i = 0; i < 10 && pet == null; i++)
                pet = WildInventoryCurse.trySpawn(p.level(), p, p.getRandom());
            // The check accepts 20 to 50 blocks, a little wider than the 24 to 44 in its label.
            check("one turns up in the dark, 24-44 blocks off",
                    pet != null && pet.distanceTo(p) > 20 && pet.distanceTo(p) < 50,
                    pet == null ? null : pet.blockPosition());
            check("...wild, and free to wander off",
                    pet != null && pet.isWild() && !pet.isPersistenceRequired() && pet.removeWhenFarAway(40000), "");
            // An attempt made right after a success must return null while the first pet is still
            // close.
            check("never two close together", WildInventoryCurse.trySpawn(p.level(), p, p.getRandom()) == null, "");
            if (pet != null) pet.discard();
        }));

        // ===== a Special Grade on Peaceful ===================================
        step.accept(5, () -> server(p -> {
            if (far == null) return;
            ServerLevel level = p.level();
            // Level 30 and day 4 put the player past the three-day grace, and with cooldowns
            // cleared no earlier arrival blocks a Special Grade.
            data(p).setLevel(30);
            SorcererManager.sync(p);
            setDay(p, 4);
            SpecialGradeArrivals.clearCooldowns(level);
            difficulty(p, Difficulty.PEACEFUL);
            check("no wild Inventory Curse on Peaceful", WildInventoryCurse.trySpawn(level, p, p.getRandom()) == null,
                    "");
            BlockPos at = far.offset(6, 0, 6);
            int sg = 0, low = 0;
            // 2000 checks for Jogo need at least one success, while 600 checks for a Horned Curse
            // must have none.
            for (int i = 0; i < 2000; i++)
                if (SpawnPlacements.checkSpawnRules(ModEntities.spirit(SpiritKind.JOGO), level,
                        EntitySpawnReason.NATURAL, at, p.getRandom())) sg++;
            for (int i = 0; i < 600; i++)
                if (SpawnPlacements.checkSpawnRules(ModEntities.spirit(SpiritKind.HORNED_CURSE), level,
                        EntitySpawnReason.NATURAL, at, p.getRandom())) low++;
            check("on Peaceful a Special Grade can still spawn naturally (day 4)", sg > 0, sg + " / 2000");
            check("...a Grade 2 can't", low == 0, low);
            jogo = ModEntities.spirit(SpiritKind.JOGO).create(level, EntitySpawnReason.NATURAL);
            jogo.snapTo(far.getX() + 0.5, 200, far.getZ() + 6.5, 180f, 0f);
            // finalizeSpawn with NATURAL is what sets the jjk_arrived flag that the check below
            // reads.
            jogo.finalizeSpawn(level, level.getCurrentDifficultyAt(jogo.blockPosition()), EntitySpawnReason.NATURAL,
                    null);
            level.addFreshEntity(jogo);
            // The villager is made persistent and placed about three blocks from Jogo, in his
            // reach if he were hostile.
            villager = EntityTypes.VILLAGER.create(level, EntitySpawnReason.COMMAND);
            villager.snapTo(far.getX() + 3.5, 200, far.getZ() + 4.5, 0f, 0f);
            villager.setPersistenceRequired();
            level.addFreshEntity(villager);
            check("Jogo arrives (with his bolt)",
                    jogo.isAlive() && jogo.getPersistentData().getBooleanOr("jjk_arrived", false), "");
            // Night vision is only there to make the screenshot readable at midnight.
            run(p, "effect give @s night_vision 30 0 true");
        }));
        step.accept(60, () -> { });
        step.accept(2, () -> server(p -> {
            if (far == null) return;
            check("on Peaceful Jogo leaves the player and a villager alone",
                    jogo.isAlive() && jogo.getTarget() == null && villager.getHealth() == villager.getMaxHealth(),
                    jogo.getTarget());
        }));
        step.accept(2, () -> shot.accept("r10_curses_peaceful_jogo"));
        // Back on Normal, watch for Jogo picking a target over the next 200 ticks.
        step.accept(5, () -> server(p -> {
            if (far == null) return;
            seenFight = false;
            difficulty(p, Difficulty.NORMAL);
            // One callback is queued for each of the next 200 ticks. seenFight makes the first one
            // that sees a target log it and remove both entities, and every later callback does
            // nothing.
            for (int t = 1; t <= 200; t++) {
                Scheduler.later(t, () -> {
                    if (!seenFight && jogo.isAlive() && jogo.getTarget() != null) {
                        seenFight = true;
                        JJK.LOGGER.info("[R10] curses: back on Normal, Jogo goes for {}",
                                jogo.getTarget().getName().getString());
                        jogo.discard();
                        villager.discard();
                    }
                });
            }
        }));
        // 210 ticks covers all 200 queued callbacks before the result is read.
        step.accept(210, () -> { });
        step.accept(2, () -> server(p -> {
            if (far == null) return;
            check("back on Normal, Jogo fights again", seenFight, "");
            // Whatever is still alive when no fight was seen is removed here.
            if (jogo.isAlive()) jogo.discard();
            if (villager.isAlive()) villager.discard();
        }));

        // ===== restore =======================================================
        step.accept(5, () -> server(p -> {
            difficulty(p, Difficulty.NORMAL);
            run(p, "kill @e[type=!player,distance=..120]");
            p.removeEffect(MobEffects.NIGHT_VISION);
            // Game time is moved forward from the start, and cooldowns are cleared so arrivals
            // triggered during the run do not carry over.
            p.level().getServer().getWorldData().overworldData().setGameTime(gameTime0 + 6000L);
            SpecialGradeArrivals.clearCooldowns(p.level());
            run(p, "time set noon");
            clearInv(p);
            // Scanning with an empty inventory resets the lure's carried count before the player
            // data is restored.
            FingerLure.scan(p);
            SorcererData d = data(p);
            // Only the saved technique list and level are written back from the first step's
            // snapshot.
            d.setTechniques(SAVED);
            d.setLevel(savedLevel);
            SorcererManager.sync(p);
            p.setGameMode(GameType.SURVIVAL);
            home(p);
            run(p, "kill @e[type=!player,distance=..100]");
            Stalk.enabled = false;
            // Chatter is switched back on and stalking off, and the totals are logged as the last
            // action of the run.
            Speech.chatterOn = true;
            JJK.LOGGER.info("[R10] curses DONE pass={} fail={}", pass, fail);
        }));
    }

    private CursesAutoTest() {}
}
