/*
 * Runs a scripted client test that opens four cursed-technique domains in turn, takes screenshots
 * and logs PASS or FAIL checks. plan() queues every step through the given step callback, each
 * paired with a tick count. eye(), cast() and close() queue their own one-tick steps through the
 * saved S, so the order of calls inside each plan method is the order in which things happen in
 * game. Steps share static state (base, caster, the snapshot arrays and the per-domain fields).
 * Each pass snapshots the area, opens and closes a domain, then diffs the area against that
 * snapshot. Server-side work goes through server(), which turns exceptions into failures, and the
 * pass and fail totals are logged in the last step.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.domain.DomainSpec;
import com.melberel.jjk.domain.DomainSureHit;
import com.melberel.jjk.domain.prop.DomainProp;
import com.melberel.jjk.domain.prop.PropKind;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.lore.LoreRules;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.TechniqueRegistry;
import com.melberel.jjk.technique.disasterflames.IronMountainDomain;
import com.melberel.jjk.technique.disasterplants.DisasterPlantsTechnique;
import com.melberel.jjk.technique.idletransfiguration.SoulMark;
import com.melberel.jjk.util.Aim;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Automated check and screenshot run for the domains of Jogo
 * (disaster_flames), Dagon (disaster_tides), Mahito
 * (idle_transfiguration) and Hanami (disaster_plants). Each domain is
 * opened once seen from outside and once from inside, then closed, and
 * the area is compared block for block with a snapshot taken before.
 */
public final class G3DomainsAutoTest {
    /**
     * Keeps whatever follows the fixed "r13b6_g3" prefix as the filter. For example,
     * "r13b6_g3iron" gives "iron". A mode of exactly the prefix length or shorter gives the empty
     * filter.
     */
    public static void only(String mode) {
        only = mode.length() > "r13b6_g3".length() ? mode.substring("r13b6_g3".length()) : "";
    }

    /**
     * Empty means no filter; it is set by only() before plan() reads it through want().
     */
    static String only = "";

    /**
     * Matches by substring, so a filter of "ironsoul" selects both the iron and the soul passes.
     * The empty filter selects every pass.
     */
    static boolean want(String key) {
        return only.isEmpty() || only.contains(key);
    }

    /**
     * Builds the whole run up front: a settle wait, world preparation, client view setup, the
     * selected domain passes and a final summary. Nothing runs here; every lambda runs later, when
     * its step comes due.
     */
    public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command,
            Consumer<String> shot) {
        // S must be set before any sub-plan calls eye(), cast() or close(), because those queue
        // through S and not through the step parameter.
        S = step;
        step.accept(100, () -> {}); // settle in first

        step.accept(20, () -> server(p -> {
            // Uses the dev reset position when one is set; otherwise it uses wherever the player
            // stands when this step runs.
            BlockPos center = DevAutoTest.resetPos != null
                    ? DevAutoTest.resetPos : p.blockPosition();
            // Every later offset (eye, mob, snap, countBlocks, beachSand) is relative to base, so
            // it must be set before any pass step runs.
            base = center;
            p.setGameMode(GameType.SURVIVAL);
            // Noon with time frozen gives every screenshot the same time of day.
            R5AutoTest.run(p, "time set noon");
            R5AutoTest.run(p, "gamerule advance_time false");
            // The two false flags mark the effects as not ambient and hide their particles.
            // Resistance amplifier 4 is level V. Both long effects last 36000 ticks.
            p.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 36000, 0, false, false));
            p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 36000, 4, false, false));
            p.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 1, 0, false, false));

            // Flatten the whole area: grass over dirt with air above,
            // dug deeper and cleared higher within radius 75.
            ServerLevel level = p.level();
            BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
            int flags = 818;
            for (int dx = -110; dx <= 110; dx++) {
                for (int dz = -110; dz <= 110; dz++) {
                    // Uses squared horizontal distance from the centre, so no square root is
                    // needed.
                    int d2 = dx * dx + dz * dz;
                    // Columns inside radius 75 (d2 at most 5625) run from 6 below to 48 above; the
                    // rest run from 1 below to 30 above. For example, dx=60 and dz=45 give
                    // 3600+2025=5625, which counts as inside.
                    int lo = d2 <= 75 * 75 ? -6 : -1;
                    int hi = d2 <= 75 * 75 ? 48 : 30;
                    for (int dy = lo; dy <= hi; dy++) {
                        mp.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                        // The layer just below the centre's Y becomes grass, deeper layers become
                        // dirt, and the centre's level and everything above become air.
                        BlockState want = dy >= 0
                                ? Blocks.AIR.defaultBlockState()
                                : dy == -1
                                ? Blocks.GRASS_BLOCK.defaultBlockState()
                                : Blocks.DIRT.defaultBlockState();
                        // Identity comparison works because default block states are single shared
                        // instances. Blocks that already match are skipped, which avoids needless
                        // block updates over the roughly 221 by 221 column area.
                        if (level.getBlockState(mp) != want) {
                            level.setBlock(mp, want, flags);
                        }
                    }
                }
            }
        }));
        // Runs on the client directly, not through server(), because it changes the local
        // Minecraft instance.
        step.accept(5, () -> {
            // The screenshots show only the world: no open screen, no
            // HUD, first person view.
            Minecraft mc = Minecraft.getInstance();
            mc.gui.setScreen(null);
            // toggle() flips the HUD state, so it is called only when the HUD is visible; calling
            // it unconditionally would show a HUD that is already hidden.
            if (!mc.gui.hud.isHidden()) mc.gui.hud.toggle();
            mc.options.setCameraType(CameraType.FIRST_PERSON);
        });

        // The passes are queued one after another in this fixed order. Each begins with clean(),
        // so no mob or caster carries over from the previous pass.
        if (want("iron")) Iron.plan(step, shot);
        if (want("tides")) Tides.plan(step, shot);
        if (want("soul")) Soul.plan(step, shot);
        if (want("plants")) Plants.plan(step, shot);

        // Clears entities and the caster, then logs the accumulated totals. This is the line to
        // read for the outcome of the whole run.
        step.accept(5, () -> server(p -> {
            clean(p);
            Minecraft.getInstance();
            JJK.LOGGER.info("[R13] b6_g3 DONE pass={} fail={}", pass, fail);
        }));
    }

    // --- shared scaffolding -----------------------------------------------

    static int pass;
    /**
     * Incremented only by check(), together with pass, and read in the final summary step.
     */
    static int fail;
    /**
     * Stays ZERO until the first setup step runs and moves it to the reset or player position.
     */
    static BlockPos base = BlockPos.ZERO;

    /**
     * The step callback saved by plan(); eye(), cast() and close() queue through it, as do the
     * seam steps in Iron.
     */
    static BiConsumer<Integer, Runnable> S;

    /**
     * Any server-side lambda handed here is run through R5AutoTest.server with the acting player.
     */
    static void server(Consumer<ServerPlayer> r) {
        // A step that throws counts as one FAIL instead of ending the run.
        R5AutoTest.server(p -> {
            try {
                r.accept(p);
            } catch (Exception e) {
                JJK.LOGGER.error("[R13] step failed", e);
                // The exception text becomes the detail of a "step ran" FAIL, so later queued
                // steps still run.
                check("step ran", false, e.toString());
            }
        });
    }

    /**
     * Every check both counts and logs, so the log holds one line per assertion along with its
     * detail value for diagnosis.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) {
            pass++;
        } else {
            fail++;
        }
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /**
     * Replaced at the start of each pass by curse() and set back to null by clean(). dom(), cast()
     * and the checks all read it when their step runs.
     */
    static LivingEntity caster;
    // Mobs spawned for the current pass; cleared by clean().
    static final List<LivingEntity> victims = new ArrayList<>();

    @Nullable
    static DomainManager.Domain dom() {
        // Returns null when no caster is set yet or when the caster has no open domain, for
        // example after close() or a shattered domain.
        return caster == null ? null : DomainManager.domainOf(caster);
    }

    /**
     * Looks up the technique by id in TechniqueRegistry and returns its domain spec; cast() calls
     * this for every opening.
     */
    static DomainSpec spec(String technique) {
        return TechniqueRegistry.get(technique).domain();
    }

    /**
     * The 0.5 added to x and z puts the eye over a block centre while y stays on the block
     * boundary. base is read when the step runs, not when it is queued.
     */
    static void eye(double x, double y, double z, float yaw, float pitch) {
        // Each eye() call adds a one-tick step, so the waits that follow in the plans give the
        // client time to render from the new spot.
        S.accept(1, () -> server(p -> p.connection.teleport(
                base.getX() + 0.5 + x, base.getY() + y, base.getZ() + 0.5 + z,
                yaw, pitch)));
    }

    /**
     * Places the mob relative to base and turns off its AI. It also marks the mob persistent, so
     * it is not despawned between steps.
     */
    static <T extends Mob> T mob(ServerLevel level, T m, double x, double y,
            double z, float yaw) {
        m.snapTo(base.getX() + 0.5 + x, base.getY() + y, base.getZ() + 0.5 + z,
                yaw, 0);
        m.setYHeadRot(yaw);
        m.setYBodyRot(yaw);
        m.setNoAi(true);
        m.setPersistenceRequired();
        // The max-health attribute is raised first, because setHealth clamps to the current
        // maximum. A mob without the attribute still gets setHealth(1000), clamped to whatever its
        // maximum is. The "no damage" checks rely on this value by testing health against 1000.
        AttributeInstance hp = m.getAttribute(Attributes.MAX_HEALTH);
        if (hp != null) hp.setBaseValue(1000);
        m.setHealth(1000);
        level.addFreshEntity(m);
        return m;
    }

    /**
     * Each caster stands exactly at base, facing yaw 0.
     */
    static CursedSpirit curse(ServerLevel level, SpiritKind kind) {
        CursedSpirit s = ModEntities.spirit(kind)
                .create(level, EntitySpawnReason.COMMAND);
        return mob(level, s, 0, 0, 0, 0);
    }

    /**
     * caster is read when this step runs, so a caster spawned by an earlier step of the same pass
     * is used. A null result from expand() becomes a FAIL.
     */
    static void cast(String technique) {
        S.accept(1, () -> server(p -> {
            DomainManager.Domain d = DomainManager.expand(caster,
                    caster.getData(ModAttachments.SORCERER), spec(technique));
            check(technique + ": the domain opened", d != null,
                    d == null ? "null" : d.spec.id);
        }));
    }

    /**
     * Does nothing when no domain is open, so it is harmless after a domain has already shattered
     * or closed.
     */
    static void close() {
        S.accept(1, () -> server(p -> {
            DomainManager.Domain d = dom();
            if (d != null) DomainManager.close(d);
        }));
    }

    /** Snapshot of the area around base for the restore checks. */
    static int[] snapshot;
    /**
     * Radius and absolute Y bounds of the current snapshot; diff() must walk exactly the same box.
     */
    static int snapR;
    static int snapY0;
    static int snapY1;

    /**
     * Records block ids for a square of radius r around base, from below to above base's Y. For
     * r=56, below=6 and above=56 that is 113*113*63 = 804447 entries.
     */
    static void snap(ServerLevel level, int r, int below, int above) {
        snapR = r;
        snapY0 = base.getY() - below;
        snapY1 = base.getY() + above;
        int n = (2 * r + 1) * (2 * r + 1) * (snapY1 - snapY0 + 1);
        snapshot = new int[n];
        int i = 0;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Order is Y, then X, then Z; diff() relies on this same order to line up the indexes.
        for (int y = snapY0; y <= snapY1; y++) {
            for (int x = -r; x <= r; x++) {
                for (int z = -r; z <= r; z++) {
                    snapshot[i++] = Block.getId(level.getBlockState(
                            m.set(base.getX() + x, y, base.getZ() + z)));
                }
            }
        }
    }

    /** Number of blocks that differ from the snapshot, plus a sample. */
    static String diff(ServerLevel level, int[] count) {
        // Walks the box in the same order as snap() and compares each position with the stored id.
        int i = 0;
        int n = 0;
        StringBuilder sb = new StringBuilder();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int y = snapY0; y <= snapY1; y++) {
            for (int x = -snapR; x <= snapR; x++) {
                for (int z = -snapR; z <= snapR; z++) {
                    BlockState now = level.getBlockState(
                            m.set(base.getX() + x, y, base.getZ() + z));
                    int was = snapshot[i++];
                    // Leaf decay, dirt/grass swaps, fire and kelp growth
                    // don't count as blocks left unrestored.
                    BlockState then = Block.stateById(was);
                    // Compares blocks only, not full states, so differences in facing or age
                    // properties count as restored. Fire is accepted anywhere, whatever was there
                    // before.
                    if (now.is(then.getBlock())
                            || now.is(Blocks.FIRE)
                            || (now.is(Blocks.DIRT) && then.is(Blocks.GRASS_BLOCK))
                            || (now.is(Blocks.GRASS_BLOCK) && then.is(Blocks.DIRT))
                            || (now.isAir() && then.is(BlockTags.LEAVES))
                            || ((now.is(Blocks.KELP) || now.is(Blocks.KELP_PLANT))
                            && (then.is(Blocks.WATER) || then.is(Blocks.KELP)))) {
                        continue;
                    }
                    // Only the first six mismatches are described, each as x, y relative to base,
                    // z and "now<-was" block names; all of them are still counted.
                    if (n++ < 6) {
                        sb.append(String.format(" [%d %d %d %s<-%s]",
                                x, y - base.getY(), z,
                                now.getBlock().getDescriptionId().replace("block.minecraft.", ""),
                                Block.stateById(was).getBlock().getDescriptionId().replace("block.minecraft.", "")));
                    }
                }
            }
        }
        // The count goes out through the one-element array, and the returned string starts with
        // that same count.
        count[0] = n;
        return n + sb.toString();
    }

    /**
     * Waits for the closed domain to put everything back, then compares
     * the area with the snapshot on the server.
     */
    static void restoreCheck(String what, BiConsumer<Integer, Runnable> step) {
        // Twenty empty waits of 20 ticks each, 400 ticks in all, before the comparison is made.
        for (int k = 0; k < 20; k++) step.accept(20, () -> {});
        // To PASS, no block may differ and no domain may be active anywhere, according to
        // DomainManager.anyActive().
        step.accept(5, () -> server(p -> {
            int[] n = new int[1];
            String d = diff(p.level(), n);
            check(what + ": everything put back block for block",
                    n[0] == 0 && !DomainManager.anyActive(),
                    d + " active=" + DomainManager.anyActive());
        }));
    }

    /**
     * Resets the scene between passes; caster is set to null, so dom() returns null until the next
     * curse().
     */
    static void clean(ServerPlayer p) {
        // Kills every non-player entity within 140 blocks of the player, including casters,
        // victims and any leftover props that are entities.
        R5AutoTest.run(p, "kill @e[type=!player,distance=..140]");
        victims.clear();
        caster = null;
    }

    // --- Iron Mountain ----------------------------------------------------

    static final class Iron {
        /**
         * Set in the inside-run setup and read later by the heat check; it stays static so
         * separate steps can reach it.
         */
        static LivingEntity husk;
        /**
         * Starts empty and is filled when the next seam is opened. If it is still empty when lava
         * is counted, that count is 0 and the lava check fails.
         */
        static java.util.List<BlockPos> seam = java.util.List.of();

        static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> shot) {
            // The snapshot is taken only here, so both the outside run and the later inside run
            // are compared against this one state.
            step.accept(10, () -> server(p -> {
                clean(p);
                snap(p.level(), 56, 6, 56);
                caster = curse(p.level(), SpiritKind.JOGO);
            }));

            // Outside: the domain opening, seen from afar.
            eye(0, 16, 82, 180, 10); // far out, a bit above
            // Three shots follow a 106 wait, spaced 10, 30 and 10 apart, to catch the burst, the
            // rise and the sealed shell.
            step.accept(5, () -> {});
            cast("disaster_flames");
            step.accept(106, () -> {});
            step.accept(10, () -> shot.accept("r13_g3_iron_out_burst"));
            step.accept(30, () -> shot.accept("r13_g3_iron_out_rise"));
            step.accept(10, () -> shot.accept("r13_g3_iron_out_sealed"));
            close();
            // This restoreCheck is queued after close(), so it runs only once the 400 ticks of
            // waiting have passed.
            restoreCheck("iron (outside run)", step);

            // Inside: a husk as the victim, shots of each stage, then
            // the checks.
            step.accept(10, () -> server(p -> {
                clean(p);
                caster = curse(p.level(), SpiritKind.JOGO);
                // The husk's spawn is handed to R5AutoTest.afterBurst together with a supplier of
                // the current caster, so it is not placed in this step.
                R5AutoTest.afterBurst(() -> caster, () -> {
                    // The husk keeps mob()'s settings: no AI, 1000 health, and placed at (9, 5)
                    // from base, facing yaw 200.
                    husk = mob(p.level(), EntityTypes.HUSK.create(p.level(), EntitySpawnReason.COMMAND), 9, 0, 5, 200);
                    G3DomainsAutoTest.victims.add(husk);
                });
            }));
            eye(0, 0, 12, 180, 0);
            step.accept(5, () -> {});
            cast("disaster_flames");
            step.accept(30, () -> {});
            step.accept(60, () -> shot.accept("r13_g3_iron_1_sign"));
            step.accept(18, () -> shot.accept("r13_g3_iron_2_hush"));
            step.accept(10, () -> shot.accept("r13_g3_iron_3_burst"));
            step.accept(32, () -> shot.accept("r13_g3_iron_4_reveal"));
            step.accept(45, () -> shot.accept("r13_g3_iron_5_rising"));
            // The domain is looked up again here because it may have closed or shattered; in that
            // case one FAIL is logged and the other checks are skipped.
            step.accept(2, () -> server(p -> {
                DomainManager.Domain d = dom();
                if (d == null) {
                    check("iron: domain alive", false, "gone");
                    return;
                }
                // debugStats: [0] wall blocks, [1] open seams,
                // [2] closed seams, [3] lava.
                int[] st = IronMountainDomain.debugStats(d);
                // Accepts 15000 to 40000 wall blocks inclusive, as reported by debugStats.
                check("iron: the block-built crater wall is 15k-40k blocks",
                        st[0] >= 15000 && st[0] <= 40000, st[0]);
                // Rays from the centre at 10-60 degrees should meet rock
                // just inside the domain radius.
                ServerLevel level = p.level();
                int hit = 0;
                int tries = 0;
                for (int i = 0; i < 64; i++) {
                    // Gives 64 azimuths, evenly spaced around the full circle.
                    double az = Math.PI * 2 * i / 64;
                    // Spreads elevations from 10 to 59 degrees: i=1 gives 10+37=47, i=2 gives
                    // 10+24=34, i=3 gives 10+11=21.
                    double el = Math.toRadians(10 + (i * 37) % 50);
                    Vec3 dir = new Vec3(Math.cos(el) * Math.cos(az),
                            Math.sin(el), Math.cos(el) * Math.sin(az));
                    tries++;
                    // Samples each ray every half block from radius-9 out to radius-1.2, and stops
                    // at the first non-air block.
                    for (double r = d.radius - 9; r < d.radius - 1.2; r += 0.5) {
                        if (!level.getBlockState(BlockPos.containing(
                                d.center.add(dir.scale(r)))).isAir()) {
                            hit++;
                            break;
                        }
                    }
                }
                // The check tolerates at most four rays that find only air.
                check("iron: walls all round (64 rays at 10-60 degrees hit rock)",
                        hit >= tries - 4, hit + "/" + tries);
                // The column above the centre stays open up to the top.
                boolean ventOpen = true;
                // Checks from 40 above the floor up to radius-3 above it. If the radius is 42 or
                // less, the loop is empty and the vent counts as open.
                for (int y = d.floorY + 40; y < d.floorY + d.radius - 2;
                     y++) {
                    ventOpen &= level.getBlockState(BlockPos.containing(
                            d.center.x, y, d.center.z)).isAir();
                }
                check("iron: the vent is open overhead", ventOpen, "");
                // Passes with three or four open seams and at least three closed ones; the lava
                // count is logged only.
                check("iron: seams - 3 open (4 once the first cracks), " + "the rest closed",
                        st[1] >= 3 && st[1] <= 4 && st[2] >= 3,
                        "open " + st[1] + " closed " + st[2]
                                + " lava " + st[3]);
                // The detail shows the husk's remaining fire ticks, so a near miss can be seen in
                // the log.
                check("iron: the husk (no cursed energy) caught fire in the heat",
                        husk.isOnFire(), husk.getRemainingFireTicks());
                check("iron: Jogo isn't burning and has fire resistance",
                        !caster.isOnFire() && caster.hasEffect(MobEffects.FIRE_RESISTANCE), caster.isOnFire());
            }));
            // The next views use Minecraft yaw: 0 faces +z, -90 faces +x, 90 faces -x and 180
            // faces -z. Negative pitch looks up.
            step.accept(5, () -> shot.accept("r13_g3_iron_6_front"));
            // Look around from beside the centre.
            eye(0, 0, 6, 0, -4);
            step.accept(6, () -> {});
            step.accept(2, () -> shot.accept("r13_g3_iron_7_back"));
            eye(0, 0, 6, -90, -4);
            step.accept(6, () -> {});
            step.accept(2, () -> shot.accept("r13_g3_iron_8_east"));
            eye(0, 0, 6, 90, -12);
            step.accept(6, () -> {});
            step.accept(2, () -> shot.accept("r13_g3_iron_9_west"));
            // Straight up at the vent.
            eye(0, 0, 4, 180, -80);
            step.accept(6, () -> {});
            step.accept(2, () -> shot.accept("r13_g3_iron_10_vent"));
            // A wide view from the side.
            eye(-30, 2, 22, -125, -6);
            step.accept(6, () -> {});
            step.accept(2, () -> shot.accept("r13_g3_iron_11_wide"));

            // Open the next seam and stand facing it.
            S.accept(2, () -> server(p -> {
                DomainManager.Domain d = dom();
                if (d == null) return;
                // debugOpenNext returns the seam's block positions; when it is empty the player
                // stays put and the later lava check fails.
                seam = IronMountainDomain.debugOpenNext(d);
                if (seam.isEmpty()) return;
                // The middle element of the list is used as the spot to aim at.
                BlockPos mid = seam.get(seam.size() / 2);
                // Seven blocks from the seam's middle, towards the centre.
                Vec3 eyeAt = Vec3.atCenterOf(mid).add(new Vec3(
                        d.center.x - mid.getX(), 0, d.center.z - mid.getZ())
                        .normalize().scale(7)).add(0, 1.5, 0);
                Vec3 to = Vec3.atCenterOf(mid).subtract(eyeAt);
                // This is Minecraft's yaw for facing along a direction. For example, to=(0, y, 1)
                // gives atan2(0, 1) = 0, facing +z, and to=(1, y, 0) gives atan2(-1, 0) = -90
                // degrees, facing +x.
                float yaw = (float) Math.toDegrees(Math.atan2(-to.x,
                        to.z));
                // A pitch of 35 looks down at the seam from 1.5 blocks above it.
                p.connection.teleport(eyeAt.x, eyeAt.y, eyeAt.z, yaw,
                        35);
            }));
            step.accept(30, () -> {}); // let the seam crack open
            step.accept(2, () -> shot.accept("r13_g3_iron_12_seam"));

            // Reads the seam list saved by the step before. At least 10 of its blocks must be
            // lava, whatever the seam's length.
            S.accept(2, () -> server(p -> {
                int lava = 0;
                for (BlockPos b : seam) {
                    if (p.level().getBlockState(b)
                            .is(Blocks.LAVA))
                        lava++;
                }
                check("iron: the seam cracked open into lava",
                        lava >= 10, lava + "/" + seam.size());
                // Bring the lid down over the vent.
                DomainManager.Domain d = dom();
                // The lid is brought down only when the domain is still open; otherwise the vent
                // check that follows returns early without logging.
                if (d != null) IronMountainDomain.debugLid(d);
            }));
            // Looks straight up at the vent while the lid comes down over the next 75 ticks.
            eye(0, 0, 4, 180, -80);
            step.accept(75, () -> {});
            step.accept(2, () -> shot.accept("r13_g3_iron_13_lid"));
            eye(-30, 2, 22, -125, -6);
            step.accept(6, () -> {});
            step.accept(2, () -> shot.accept("r13_g3_iron_14_coffin"));
            // The vent column should now be solid.
            step.accept(2, () -> server(p -> {
                DomainManager.Domain d = dom();
                if (d == null) return;
                java.util.List<BlockPos> vent =
                        IronMountainDomain.debugVent(d);
                int solid = 0;
                for (BlockPos b : vent) {
                    if (!p.level().getBlockState(b).isAir()) solid++;
                }
                // Needs more than 20 vent positions and at least 95% of them non-air. For example,
                // 40 positions need 38 solid blocks.
                check("iron: the lid sealed the vent", vent.size() > 20
                        && solid >= vent.size() * 0.95,
                        solid + "/" + vent.size());
                // A water bucket used inside should come back empty.
                p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WATER_BUCKET));
                // Posts the right-click event straight onto the NeoForge bus rather than using the
                // item. The check then reads whatever the handlers left in the main hand.
                NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(p,
                        InteractionHand.MAIN_HAND));
                check("iron: a water bucket just fizzes and comes back empty",
                        p.getMainHandItem().is(Items.BUCKET),
                        p.getMainHandItem());
                // Empties the hand so the bucket does not carry into the following steps.
                p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            }));
            // Closing is queued before restoreCheck, so the 400-tick wait starts with the domain
            // already closed.
            close();
            restoreCheck("iron", step);
        }
    }

    // --- open timing ------------------------------------------------------

    /** True once the domain is revealed and its queued and timed work is done. */
    static boolean settled(DomainManager.Domain d) {
        // Reads the private fields revealed, queue and timed through reflection. queue and timed
        // are cast to Collection.
        try {
            Class<?> c = DomainManager.Domain.class;
            Field rv = c.getDeclaredField("revealed");
            Field q = c.getDeclaredField("queue");
            Field tm = c.getDeclaredField("timed");
            rv.setAccessible(true);
            q.setAccessible(true);
            tm.setAccessible(true);
            return rv.getBoolean(d) && ((Collection<?>) q.get(d))
                    .isEmpty() && ((Collection<?>) tm.get(d)).isEmpty();
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    /**
     * Polls every 5 ticks for the domain age at which it first settled and
     * checks that against the budget.
     */
    static void timeOpen(String what, BiConsumer<Integer, Runnable> step,
            int maxTicks, int budget) {
        // A one-element array, so the lambdas queued below can write to it; -1 means not settled
        // yet.
        int[] at = {-1};
        // maxTicks/5 polls, 5 apart. For example, 300 gives 60 polls, and any remainder of
        // maxTicks below 5 is dropped.
        for (int k = 0; k < maxTicks / 5; k++) {
            step.accept(5, () -> server(p -> {
                DomainManager.Domain d = dom();
                // Fully open means settled, see settled().
                if (at[0] < 0 && d != null && settled(d)) at[0] = d.age;
            }));
        }
        // Called directly rather than through server(). An age of 0 or one above the budget fails,
        // and so does -1, which means it never settled.
        step.accept(1, () -> check(
                what + ": fully open (interior all in) within " + budget + " ticks of the cast",
                at[0] > 0 && at[0] <= budget, "age " + at[0]));
    }

    // --- Disaster Tides ---------------------------------------------------

    static final class Tides {
        static LivingEntity wader; // in the sea: slowed and drawn out
        static LivingEntity dry;   // on the beach: untouched
        static Vec3 waderStart;
        static int beachSand0;     // beach sand before the tide rises

        /**
         * Counts sand at the layer just below base over x -58..58 and z -15..4 relative to base,
         * which is 117*20 = 2340 columns.
         */
        static int beachSand(ServerLevel level) {
            int n = 0;
            BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
            for (int x = -58; x <= 58; x++) {
                for (int z = -15; z <= 4; z++) {
                    if (level.getBlockState(m.set(base.getX() + x,
                            base.getY() - 1, base.getZ() + z)).is(Blocks.SAND)) n++;
                }
            }
            return n;
        }

        /**
         * Used both here and in the Soul pass.
         */
        static <T extends Mob> T still(T m) {
            m.setNoAi(false);
            // AI on so the domain can move it, but with no goals or
            // targets of its own; fire resistance against the heat.
            m.goalSelector.removeAllGoals(g -> true);
            m.targetSelector.removeAllGoals(g -> true);
            m.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 12000, 0, false, false));
            return m;
        }

        static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> shot) {
            // This snapshot, at radius 68, also serves the inside run's final restoreCheck.
            step.accept(10, () -> server(p -> {
                clean(p);
                snap(p.level(), 68, 6, 68);
                caster = curse(p.level(), SpiritKind.DAGON);
            }));

            // Outside: the domain opening, seen from afar.
            eye(0, 20, 100, 180, 8); // high
            step.accept(5, () -> {});
            cast("disaster_tides");
            step.accept(58, () -> {});
            step.accept(8, () -> shot.accept("r13_g3_tides_out_burst"));
            step.accept(20, () -> shot.accept("r13_g3_tides_out_sealed"));
            // Polling starts only after the two shots, so the earliest age it can record is the
            // one the domain has reached by then.
            timeOpen("tides", step, 300, 200);
            close();
            restoreCheck("tides (outside run)", step);

            // Inside: one husk in the shallows, one on dry land.
            step.accept(10, () -> server(p -> {
                clean(p);
                caster = curse(p.level(), SpiritKind.DAGON);
                // Spawning is again left to afterBurst, so wader and dry exist only once that
                // callback has run.
                R5AutoTest.afterBurst(() -> caster, () -> {
                    // The wader stands at (4, 10) facing yaw 180, inside the shallows tested
                    // below; dry stands at (3, -30) facing yaw 0.
                    wader = still(mob(p.level(), EntityTypes.HUSK.create(p.level(), EntitySpawnReason.COMMAND), 4, 0, 10, 180));
                    dry = still(mob(p.level(), EntityTypes.HUSK.create(p.level(), EntitySpawnReason.COMMAND), 3, 0, -30, 0));
                    victims.add(wader);
                    victims.add(dry);
                });
            }));
            eye(0, 0, 14, 180, 0);
            step.accept(5, () -> {});
            cast("disaster_tides");
            step.accept(8, () -> {});
            step.accept(25, () -> shot.accept("r13_g3_tides_1_swell"));
            step.accept(14, () -> shot.accept("r13_g3_tides_2_hush"));
            step.accept(16, () -> shot.accept("r13_g3_tides_3_burst"));
            step.accept(30, () -> shot.accept("r13_g3_tides_4_reveal"));
            eye(7, 1, -6, 0, -2); // the sea
            step.accept(40, () -> {});
            step.accept(2, () -> shot.accept("r13_g3_tides_5_sea"));
            eye(0, 1, 4, 180, -4); // the grove
            step.accept(6, () -> {});
            step.accept(2, () -> shot.accept("r13_g3_tides_6_grove"));
            eye(4, 1, 3, 124, 8); // the resort
            step.accept(6, () -> {});
            step.accept(2, () -> shot.accept("r13_g3_tides_7_resort"));
            // From high up and further back.
            eye(0, 26, 40, 180, 30);
            step.accept(6, () -> {});
            step.accept(2, () -> shot.accept("r13_g3_tides_8_high"));
            // Two views from the air.
            eye(-30, 34, -30, -135, 25);
            step.accept(6, () -> {});
            step.accept(2, () -> shot.accept("r13_g3_tides_8b_fly_down"));
            eye(20, 40, 10, 60, -10);
            step.accept(6, () -> {});
            step.accept(2, () -> shot.accept("r13_g3_tides_8c_fly_out"));
            // The scene checks, the baselines for the tide and the wader, and the setup for the
            // sure-hit all happen in this one step.
            step.accept(2, () -> server(p -> {
                DomainManager.Domain d = dom();
                if (d == null) {
                    check("tides: domain alive", false, "gone");
                    return;
                }
                ServerLevel level = p.level();
                // Count 2x2 jungle trunks, vines and cocoa, plus the
                // resort's red wool and birch stairs.
                int jungle = 0;
                int vines = 0;
                int palms = 0;
                int wool = 0;
                int stairs = 0;
                BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
                // Scans 121*121*22 = 322102 positions from y -1 to 20 relative to base.
                for (int x = -60; x <= 60; x++) {
                    for (int z = -60; z <= 60; z++) {
                        for (int y = -1; y <= 20; y++) {
                            BlockState s = level.getBlockState(m.set(
                                    base.getX() + x, base.getY() + y, base.getZ() + z));
                            if (s.is(Blocks.VINE)) vines++;
                            // a 2x2 jungle trunk: four logs and one above
                            BlockPos at = m.immutable();
                            // Every log that has logs east, south, southeast and above counts
                            // once, so a tall 2x2 trunk adds one for each level of the pattern.
                            if (s.is(Blocks.JUNGLE_LOG)
                                    && level.getBlockState(at.east()).is(Blocks.JUNGLE_LOG)
                                    && level.getBlockState(at.south()).is(Blocks.JUNGLE_LOG)
                                    && level.getBlockState(at.south().east()).is(Blocks.JUNGLE_LOG)
                                    && level.getBlockState(at.above()).is(Blocks.JUNGLE_LOG)) {
                                jungle++;
                            }
                            // The palm count is the number of cocoa blocks found anywhere in the
                            // scan.
                            if (s.is(Blocks.COCOA)) palms++;
                            // the resort pieces are only counted near the
                            // centre (|x|,|z| <= 12)
                            if (Math.abs(x) <= 12 && Math.abs(z) <= 12
                                    && s.is(Blocks.WOOL.red())) wool++;
                            if (Math.abs(x) <= 12 && Math.abs(z) <= 12
                                    && s.is(Blocks.BIRCH_STAIRS)) stairs++;
                        }
                    }
                }
                // Passes only with no 2x2 jungle trunks, no vines and at least 30 cocoa.
                check("tides: palms, not jungle (no 2x2 trunks, no vines; coconuts)",
                        jungle == 0 && vines == 0 && palms >= 30,
                        "2x2 " + jungle + " vines " + vines + " cocoa " + palms);
                // Needs at least 4 red wool and exactly 2 birch stairs within 12 of the centre.
                check("tides: the resort (parasol, lounge chairs) by Dagon",
                        wool >= 4 && stairs == 2,
                        "wool " + wool + " stairs " + stairs);
                // The shallows are one block of water over solid ground.
                boolean shallow = level.getBlockState(
                        base.offset(0, -1, 10)).is(Blocks.WATER)
                        && !level.getBlockState(
                        base.offset(0, -2, 10)).is(Blocks.WATER);
                // The detail logs the block under the water, the one that must not be water.
                check("tides: the shallows are one block deep (you can stand in them)",
                        shallow,
                        level.getBlockState(base.offset(0, -2, 10)));
                // The sand baseline is taken here, after the reveal and before the 280-tick tide
                // wait, and the later tide check divides against it.
                beachSand0 = beachSand(level);
                // Put the wader's feet just under the water surface.
                wader.teleportTo(wader.getX(), base.getY() - 0.95, wader.getZ());
                // The start point is taken after the teleport, so drift is measured from where the
                // wader was placed.
                waderStart = wader.position();
            }));
            step.accept(50, () -> {});
            step.accept(2, () -> server(p -> {
                // Passes only if the wader has Slowness and has moved at least 0.5 toward +z. The
                // long detail string records position, block, water state and
                // DomainManager.affects for diagnosis.
                check("tides: captivated - the wader is slowed and drawn out to sea",
                        wader.hasEffect(MobEffects.SLOWNESS)
                                && wader.getZ() - waderStart.z >= 0.5,
                        "slow " + wader.hasEffect(MobEffects.SLOWNESS)
                                + " moved " + String.format("%.2f", wader.getZ() - waderStart.z)
                                + " inWater " + wader.isInWater()
                                + " at " + wader.blockPosition().subtract(base)
                                + " " + p.level().getBlockState(wader.blockPosition())
                                + " affects " + DomainManager.affects(caster, wader));
                check("tides: nobody on dry land is touched",
                        !dry.hasEffect(MobEffects.SLOWNESS), dry.getActiveEffects());
                // Both husks must still be at 1000 health, the value mob() gave them.
                check("tides: no damage from the domain itself",
                        wader.getHealth() >= 1000 && dry.getHealth() >= 1000,
                        wader.getHealth() + " / " + dry.getHealth());
                // Move Dagon and show the fish swarm sure-hit on the wader.
                caster.teleportTo(base.getX() + 0.5, base.getY() - 1.6,
                        base.getZ() + 16.5);
                // Calls the spec's sureHitVisual directly with the fish swarm id rather than
                // waiting for a natural sure-hit.
                DomainManager.Domain d = dom();
                if (d != null) {
                    d.spec.sureHitVisual.show(d, caster, wader,
                            "disaster_tides:fish_swarm");
                }
            }));
            // Two ticks later, counts FISH props within 3 blocks of the wader. With no domain the
            // count is 0 and the check fails.
            S.accept(2, () -> server(p -> {
                DomainManager.Domain d = dom();
                long fish = d == null ? 0 : d.props(PropKind.FISH)
                        .stream().filter(f -> f.distanceTo(wader) < 3f).count();
                check("tides: the Death Swarm - fish appear all round the victim",
                        fish >= 6, fish);
            }));
            eye(4, 1.5, 6, 0, 10);            // by the wader
            step.accept(2, () -> shot.accept("r13_g3_tides_9_swarm"));
            step.accept(30, () -> {});
            step.accept(2, () -> server(p -> {
                // Checked 30 ticks after the swarm, once the caster has been moved to (0.5, -1.6,
                // 16.5) relative to base.
                check("tides: Dagon in the water has Dolphin's Grace and Speed",
                        caster.hasEffect(MobEffects.DOLPHINS_GRACE)
                                && caster.hasEffect(MobEffects.SPEED),
                        caster.getActiveEffects());
            }));
            step.accept(280, () -> {}); // let the tide rise
            step.accept(2, () -> server(p -> {
                int now = beachSand(p.level());
                // Compares against the baseline from before the wait. For example, 2000 sand at
                // first allows at most 1200 now.
                check("tides: the tide rose - at most 60% of the beach still dry after three steps",
                        now <= beachSand0 * 0.6,
                        now + "/" + beachSand0);
            }));
            eye(0, 1, -12, 0, 6);
            step.accept(6, () -> {});
            step.accept(2, () -> shot.accept("r13_g3_tides_10_tide"));
            close();
            restoreCheck("tides", step);
        }
    }

    // --- Idle Transfiguration (+ Vessel pass) ------------------------------

    /** Spawns an NPC of the given kind at an offset from base, with no AI. */
    static SorcererNpc npc(ServerLevel level, NpcKind k, double x, double z, float yaw) {
        // Offsets are cast to int, so fractions are dropped toward zero; for example 2.7 becomes 2
        // and -2.7 becomes -2.
        SorcererNpc n = NpcSetup.type(k).spawn(level,
                base.offset((int) x, 0, (int) z), EntitySpawnReason.COMMAND);
        n.setNoAi(true);
        n.setYRot(yaw);
        n.yHeadRot = yaw;
        n.yBodyRot = yaw;
        n.setPersistenceRequired();
        return n;
    }

    /** Count of blocks in the area around base matching the predicate. */
    static int countBlocks(ServerLevel level, int r, int y0, int y1,
            Predicate<BlockState> what) {
        // The y0 and y1 bounds are relative to base, unlike snap(), which stores absolute Y
        // values.
        int n = 0;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int y = y0; y <= y1; y++) {
            for (int x = -r; x <= r; x++) {
                for (int z = -r; z <= r; z++) {
                    if (what.test(level.getBlockState(
                            m.set(base.getX() + x, base.getY() + y,
                                    base.getZ() + z)))) {
                        n++;
                    }
                }
            }
        }
        return n;
    }

    static final class Soul {
        static LivingEntity victim;
        /**
         * Average hand distance recorded in the first inside check; the check after the 330-tick
         * wait compares against it.
         */
        static double netMean0;

        /** Mean distance of the raised hand props from the domain centre
         *  (it shrinks as the net closes in). */
        static double netMean(DomainManager.Domain d) {
            double s = 0;
            int n = 0;
            for (DomainProp p : d.props(PropKind.HAND)) {
                if (p.position().y < d.groundY() + 2) continue; // near the ground
                s += p.position().distanceTo(d.center);
                n++;
            }
            // Returns 0 when no hand is raised; a zero baseline would then need the later mean to
            // be 0 or less.
            return n == 0 ? 0 : s / n;
        }

        static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> shot) {
            step.accept(10, () -> server(p -> {
                clean(p);
                // The radius 32 box from 6 below to 32 above also covers the inside run and the
                // vessel pass, since neither takes a new snapshot.
                snap(p.level(), 32, 6, 32);
                caster = curse(p.level(), SpiritKind.MAHITO);
            }));

            // Outside: the domain opening, seen from afar.
            eye(0, 8, 46, 180, 6);
            step.accept(5, () -> {});
            cast("idle_transfiguration");
            step.accept(70, () -> {});
            step.accept(8, () -> shot.accept("r13_g3_soul_out_burst"));
            step.accept(20, () -> shot.accept("r13_g3_soul_out_sealed"));
            // Gives 40 polls, 5 apart, against a budget of 200.
            timeOpen("soul", step, 200, 200);
            close();
            restoreCheck("soul (outside run)", step);

            // Inside: a husk as the victim.
            step.accept(10, () -> server(p -> {
                clean(p);
                caster = curse(p.level(), SpiritKind.MAHITO);
                R5AutoTest.afterBurst(() -> caster, () -> {
                    // The victim has AI switched back on but no goals, at (3, 9) facing yaw 180.
                    victim = Tides.still(mob(p.level(), EntityTypes.HUSK.create(p.level(), EntitySpawnReason.COMMAND), 3, 0, 9, 180));
                    victims.add(victim);
                });
            }));
            eye(0, 0, 12, 180, 0);
            step.accept(5, () -> {});
            cast("idle_transfiguration");
            step.accept(30, () -> shot.accept("r13_g3_soul_1_sign"));
            step.accept(25, () -> shot.accept("r13_g3_soul_2_hush"));
            step.accept(16, () -> shot.accept("r13_g3_soul_3_burst"));
            step.accept(20, () -> shot.accept("r13_g3_soul_4_black"));
            step.accept(40, () -> shot.accept("r13_g3_soul_5_reveal"));
            eye(0, 0, 12, 180, -50);      // up at the
            step.accept(6, () -> {});     // net of arms
            step.accept(2, () -> shot.accept("r13_g3_soul_6_net"));
            eye(4, 1, 10, 160, 4);
            step.accept(6, () -> {});
            step.accept(2, () -> shot.accept("r13_g3_soul_7_lotus"));
            eye(-18, 3, -6, -70, 10);
            step.accept(6, () -> {});
            step.accept(2, () -> shot.accept("r13_g3_soul_8_palm"));
            step.accept(2, () -> server(p -> {
                DomainManager.Domain d = dom();
                if (d == null) {
                    check("soul: domain alive", false, "gone");
                    return;
                }
                ServerLevel level = p.level();
                // Counts every HAND prop, including the low ones that netMean() skips.
                int hands = d.props(PropKind.HAND).size();
                check("soul: the net of arms, the lotus and rising hands (80-90 hand props)",
                        hands >= 80 && hands <= 90, hands);
                // No clay, mud or soul lanterns anywhere; calcite creases
                // in the floor layer.
                int mud = countBlocks(level, 27, -2, 26,
                        s -> s.is(Blocks.CLAY) || s.is(Blocks.MUD)
                                || s.is(Blocks.PACKED_MUD)
                                || s.is(Blocks.SOUL_LANTERN));
                // Calcite is counted only in the layer just below base, and at least 60 are
                // needed.
                int calcite = countBlocks(level, 27, -1, -1,
                        s -> s.is(Blocks.CALCITE));
                check("soul: no clay or mud lumps; the palm creases are laid",
                        mud == 0 && calcite >= 60,
                        "mud " + mud + " calcite " + calcite);
                // Reads the mark through SoulMark.marked for this caster and victim.
                check("soul: in the palm of his hand - the victim's soul is touched",
                        SoulMark.marked(caster, victim), "");
                check("soul: no damage from the domain itself",
                        victim.getHealth() >= 1000,
                        victim.getHealth());
                // Baseline taken after the reveal shots; the check after 330 ticks compares the
                // new mean against it.
                netMean0 = netMean(d);
                // Log every ninth hand prop.
                StringBuilder sb = new StringBuilder();
                int k1 = 0;
                for (DomainProp h : d.props(PropKind.HAND)) {
                    // k1 is checked before it is incremented, so props 0, 9, 18 and so on are
                    // logged.
                    if (k1++ % 9 != 0) continue;
                    sb.append(String.format(" [%.1f %.1f %.1f s%.2f t%.0f y%.0f]",
                            h.getX() - base.getX(), h.getY() - base.getY(),
                            h.getZ() - base.getZ(), h.scale(), h.tilt(),
                            h.getYRot()));
                }
                JJK.LOGGER.info("[R13] info hands:{}", sb);
            }));
            eye(3, 1, 13, 180, 0);
            // The player stands at (3, 1, 13) relative to base during the 330-tick wait.
            step.accept(330, () -> {});      // the net closes in
            step.accept(2, () -> server(p -> {
                DomainManager.Domain d = dom();
                double now = d == null ? 0 : netMean(d);
                // The mean must drop to 92% or less. For example, 20.0 at first allows at most
                // 18.4 now, and a missing domain fails.
                check("soul: the net closed in (mean arm distance down)",
                        d != null && now <= netMean0 * 0.92,
                        String.format("%.1f -> %.1f", netMean0, now));
            }));
            step.accept(2, () -> shot.accept("r13_g3_soul_9_closed"));
            close();
            restoreCheck("soul", step);

            // --- Vessel pass: Mahito's domain on Yuji. ---
            step.accept(10, () -> server(p -> {
                clean(p);
                caster = curse(p.level(), SpiritKind.MAHITO);
                victim = npc(p.level(), NpcKind.YUJI, 0, 8, 180);
                victims.add(victim);
            }));
            eye(6, 0, 12, 150, 0);
            step.accept(5, () -> {});
            cast("idle_transfiguration");
            // A 110-tick wait before the diagnostic log, which records domain age, seal and
            // readiness, vessel status, containment and caster health.
            step.accept(110, () -> {});
            step.accept(2, () -> server(p -> {
                DomainManager.Domain d = dom();
                JJK.LOGGER.info("[R13] info vessel: dom {} age {} sealed {} ready {} settled {} vessel {} contains {} around {} hp {}", d != null, d == null ? -1 : d.age, d == null ? -1 : d.sealedTick(), d != null && d.ready(), d != null && settled(d), LoreRules
                        .isVessel(victim), d != null && d.contains(victim
                        .position().add(0, 0.1, 0)), d != null && Aim
                        .around(p.level(), d.center, d.radius, caster)
                        .contains(victim), caster.getHealth());
            }));
            step.accept(20, () -> shot.accept("r13_g3_soul_10_sukuna"));
            step.accept(30, () -> {});
            // Eight further logs, 10 apart, record the domain's age and the caster's health while
            // the result develops.
            for (int k = 0; k < 8; k++) {
                step.accept(10, () -> server(p -> {
                    DomainManager.Domain d = dom();
                    JJK.LOGGER.info("[R13] info vessel+: dom {} age {} hp {}", d != null, d == null ? -1 : d.age, caster.getHealth());
                }));
            }
            step.accept(2, () -> server(p -> {
                // The 0.76 factor gives a small margin over 75%. For example, a maximum of 200
                // allows at most 152 health.
                check("soul: Sukuna lashed out - Mahito down to 75% or less (v1.0.2 9B.3: 25%)",
                        caster.getHealth() <= caster.getMaxHealth()
                                * 0.76f, caster.getHealth()
                                + "/" + caster.getMaxHealth());
                check("soul: the domain shattered", dom() == null, dom());
                // The victim must be within 0.01 of full health and carry no soul mark from this
                // caster.
                check("soul: the vessel took nothing and wasn't marked",
                        victim.getHealth() >= victim.getMaxHealth() - 0.01f
                        && !SoulMark.marked(caster, victim),
                        victim.getHealth());
            }));
            // close() is not queued here because the domain is expected to have shattered. If it
            // is still open, restoreCheck fails on anyActive().
            restoreCheck("soul (vessel)", step);
        }
    }

    // --- Disaster Plants ---------------------------------------------------

    static final class Plants {
        static LivingEntity victim;
        static float ce0;

        static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> shot) {
            step.accept(10, () -> server(p -> {
                clean(p);
                // Radius 54 from 6 below to 54 above covers both the outside and the inside run.
                snap(p.level(), 54, 6, 54);
                caster = curse(p.level(), SpiritKind.HANAMI);
            }));

            // Outside: the domain opening, seen from afar.
            eye(0, 14, 74, 180, 8);
            step.accept(5, () -> {});
            cast("disaster_plants");
            step.accept(56, () -> {});
            step.accept(8, () -> shot.accept("r13_g3_plants_out_burst"));
            step.accept(24, () -> shot.accept("r13_g3_plants_out_sealed"));
            // Gives 48 polls, 5 apart, against a budget of 220.
            timeOpen("plants", step, 240, 220);
            close();
            restoreCheck("plants (outside run)", step);

            // Inside: Nobara as the victim; the flower offering is checked
            // on the server.
            step.accept(10, () -> server(p -> {
                clean(p);
                caster = curse(p.level(), SpiritKind.HANAMI);
                // The NPC stands at (3, 9) relative to base, facing yaw 180, with no AI.
                victim = npc(p.level(), NpcKind.NOBARA, 3, 9, 180);
                victims.add(victim);
            }));
            eye(0, 0, 12, 180, 0);
            step.accept(5, () -> {});
            cast("disaster_plants");
            step.accept(30, () -> shot.accept("r13_g3_plants_1_sign"));
            step.accept(18, () -> shot.accept("r13_g3_plants_2_hush"));
            step.accept(10, () -> shot.accept("r13_g3_plants_3_burst"));
            step.accept(30, () -> shot.accept("r13_g3_plants_4_reveal"));
            step.accept(40, () -> shot.accept("r13_g3_plants_5_bloomed"));
            eye(4, 1, 8, 180, -14); // the great tree
            step.accept(6, () -> {});
            step.accept(2, () -> shot.accept("r13_g3_plants_6_tree"));
            eye(-20, 2, 20, -135, -10); // up at the sky
            step.accept(6, () -> {});
            step.accept(2, () -> shot.accept("r13_g3_plants_7_sky"));
            // From the air, looking down over the field.
            eye(20, 30, -15, 120, 30);
            step.accept(6, () -> {});
            step.accept(2, () -> shot.accept("r13_g3_plants_7b_fly_down"));
            step.accept(2, () -> server(p -> {
                DomainManager.Domain d = dom();
                if (d == null) {
                    check("plants: domain alive", false, "gone");
                    return;
                }
                ServerLevel level = p.level();
                // Checks 97*97*2 = 18818 positions at base level and one above, and needs at least
                // 3000 flowers.
                int flowers = countBlocks(level, 48, 0, 1, s -> s
                        .is(BlockTags.FLOWERS)
                        || s.is(Blocks.PINK_PETALS) || s.is(Blocks.WILDFLOWERS));
                check("plants: a sea of flowers (3000+)", flowers >= 3000, flowers);
                // Log each tree's position and scale.
                StringBuilder tb = new StringBuilder();
                for (DomainProp t : d.props(PropKind.CURSED_TREE)) {
                    tb.append(String.format(" [%.1f %.1f %.1f s%.2f]",
                            t.getX() - base.getX(), t.getY() - base.getY(),
                            t.getZ() - base.getZ(), t.scale()));
                }
                JJK.LOGGER.info("[R13] info trees:{}", tb);
                // Passes with five or more CURSED_TREE props.
                check("plants: the great tree and five more",
                        d.props(PropKind.CURSED_TREE).size() >= 5,
                        d.props(PropKind.CURSED_TREE).size());
                // Before any cast the idle victim must not be slowed.
                check("plants: no blanket slowness on an idle victim",
                        !victim.hasEffect(MobEffects.SLOWNESS),
                        victim.getActiveEffects());
                // Drop Hanami to at most half CE so the offering has
                // room to show.
                ce0 = caster.getData(ModAttachments.SORCERER).ce();
                // Clamps CE to at most half of the maximum. For example, 800 of 1000 becomes 500,
                // while 300 stays 300.
                caster.getData(ModAttachments.SORCERER).setCe(Math.min(ce0,
                        caster.getData(ModAttachments.SORCERER).maxCe() * 0.5f));
                // Reread after the clamp, so the feeding check compares against the lowered value.
                ce0 = caster.getData(ModAttachments.SORCERER).ce();
                SorcererData vd = victim.getData(ModAttachments.SORCERER);
                CursedTechnique tech = vd.technique();
                // Uses the victim technique's first move; with no technique or no moves the check
                // fails and this step stops early.
                Move move = tech != null
                        && !tech.moves().isEmpty() ? tech.moves().get(0) : null;
                if (move == null) {
                    check("plants: victim has a move", false, "none");
                    return;
                }
                // Fires three sure-hits directly through DomainSureHit.onFire, each with a factor
                // of 1, to build up the root stacks.
                for (int i = 0; i < 3; i++) DomainSureHit.onFire(
                        victim, vd, tech, move, 1f);
                // Stacks are read from DisasterPlantsTechnique for this domain and this victim.
                int stacks = DisasterPlantsTechnique.rootedStacks(d, victim);
                check("plants: each cast roots them deeper (3 stacks, slowed)",
                        stacks == 3 && victim.hasEffect(MobEffects.SLOWNESS),
                        stacks);
                // The fourth cast cages them and resets the stacks.
                DomainSureHit.onFire(victim, vd, tech, move, 1f);
                check("plants: the fourth cast cages them (stacks reset)",
                        DisasterPlantsTechnique.rootedStacks(d, victim) == 0, "");
                // Passes only if CE rose above the clamped baseline after the four sure-hits.
                check("plants: the flower offering fed Hanami",
                        caster.getData(ModAttachments.SORCERER).ce() > ce0,
                        ce0 + " -> " + caster.getData(ModAttachments.SORCERER).ce());
            }));
            eye(3, 1.5, 4, 180, 20);
            step.accept(12, () -> {});
            step.accept(2, () -> shot.accept("r13_g3_plants_8_rooted"));
            // Checked 14 ticks after the rooting step; the victim must be within 0.01 of full
            // health.
            step.accept(2, () -> server(p -> check(
                    "plants: no damage from the domain itself",
                    victim.getHealth() >= victim.getMaxHealth() - 0.01f,
                    victim.getHealth())));
            // Closing first lets restoreCheck's wait start with the domain already closed.
            close();
            restoreCheck("plants", step);
        }
    }

    /**
     * All members are static; the private constructor keeps other classes from creating an
     * instance.
     */
    private G3DomainsAutoTest() {}
}
