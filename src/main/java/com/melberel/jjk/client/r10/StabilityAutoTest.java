/*
 * Runs a set of stability checks in one scripted plan. It lays a bedrock floor with cleared air
 * above it, then swaps a spawner between a vanilla zombie, a jjk curse and the Maki NPC and checks
 * what the client draws in the cage. After that it checks the vanish animation in three animation
 * files, spawns Maki and plays it, and checks that Guard rethrows and that EntityGuard does not
 * run a jjk entity's tick. It then checks that the frame trap release and the night parade stop
 * both clear what they left behind. The fields base, spawner, makiId and victimId are set in one
 * server step and read by later ones, so the steps depend on the order they are queued in.
 */
package com.melberel.jjk.client.r10;

import com.google.gson.JsonParser;
import com.melberel.jjk.JJK;
import com.melberel.jjk.ability.BlackFlash;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.entity.boss.OuroborosDomain;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.technique.HollowWicker;
import com.melberel.jjk.technique.projectionsorcery.FrameTrap;
import com.melberel.jjk.util.EntityGuard;
import com.melberel.jjk.util.Guard;
import com.melberel.jjk.veil.Veil;
import com.melberel.jjk.veil.VeilManager;
import com.melberel.jjk.world.parade.NightParade;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Stability checks. Covered:
 *
 * <ol>
 *   <li>spawner cages showing a vanilla zombie, a jjk curse and a jjk NPC (Maki);</li>
 *   <li>the vanish animation in the Maki and Toji animation files, and Maki playing it;</li>
 *   <li>{@code Guard} rethrowing in autotest, and {@code EntityGuard} leaving jjk entity
 *       ticks to vanilla in autotest;</li>
 *   <li>the frame-trap release-all: no victim still held and no glass left standing;</li>
 *   <li>the night parade stop-all lifting its veil, and the other stop hooks.</li>
 * </ol>
 */
public final class StabilityAutoTest {
    private StabilityAutoTest() {}

    /**
     * The floor block; the spawner, the NPC and the trap victim are all placed relative to it.
     */
    static BlockPos base;
    /**
     * The spawner sits one block up and three blocks along +z from base; cage writes it on the
     * server and display reads the same position on the client.
     */
    static BlockPos spawner;
    static int pass;
    static int fail;

    /**
     * An exception in a server step is logged and counted as one failure, so a null entity lookup
     * in a later step shows up as a failed "step ran" check.
     */
    static void server(Consumer<ServerPlayer> r) {
        R5AutoTest.server(p -> {
            try { r.accept(p); } catch (Exception e) {
                JJK.LOGGER.error("[R10] step failed", e);
                check("step ran", false, e.toString());
            }
        });
    }

    /**
     * Counts the result and logs PASS or FAIL together with the detail.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++; else fail++;
        JJK.LOGGER.info("[R10] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /** Server side: place the cage spawner set to the given type. */
    static void cage(ServerPlayer p, EntityType<?> type) {
        ServerLevel level = p.level();
        BlockState state = Blocks.SPAWNER.defaultBlockState();
        // Flag 3 updates neighbours and sends the change to clients; the type is only set after
        // this, once the new block entity exists.
        level.setBlock(spawner, state, 3);
        if (level.getBlockEntity(spawner) instanceof SpawnerBlockEntity sb) {
            sb.setEntityId(type, level.getRandom());
            sb.setChanged();
            // Resends the block so the client's copy of the spawner gets the new entity type to
            // show.
            level.sendBlockUpdated(spawner, state, state, 3);
        }
        // look at the cage
        p.connection.teleport(base.getX() + 0.5, base.getY() + 1, base.getZ() + 0.5, 0f, 20f);
    }

    /** Client side: the display entity the client's spawner shows in its cage, or null. */
    static Entity display() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null && level.getBlockEntity(spawner) instanceof SpawnerBlockEntity sb) {
            // Asks the client's spawner for the entity it renders in the cage, making it if
            // needed; the check handles a null result.
            return sb.getSpawner().getOrCreateDisplayEntity(
                    level, spawner);
        }
        return null;
    }

    static void cageCheck(BiConsumer<Integer, Runnable> step, Consumer<String> shot,
                                  String what, EntityType<?> type, String name) {
        // set the cage, give the client time to get it, then check its display entity and shoot
        step.accept(40, () -> server(p -> cage(p, type)));
        step.accept(5, () -> {
            var e = display();
            // Passes only when the display entity exists and has exactly the requested type, such
            // as ZOMBIE for the first cage.
            check("spawner cage shows " + what, e != null && e.getType() == type,
                    e == null ? "no display entity" : e.getType() + " id " + e.getId());
            shot.accept("r10_crash_spawner_" + name);
        });
    }

    // ---- reads an animation file from the jar and checks it has the named animation ----

    static boolean hasAnim(String file, String anim) {
        // Loads from the classpath, not the resource manager. A missing file, bad JSON or a file
        // without an animations object all end up as false, the last one through the catch.
        try (InputStream in = StabilityAutoTest.class.getResourceAsStream(
                "/assets/jjk/geckolib/animations/entity/" + file + ".animation.json")) {
            if (in == null) return false;
            return JsonParser.parseReader(
                            new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("animations").has(anim);
        } catch (Exception e) {
            return false;
        }
    }

    // ---- the plan ----

    public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command,
                            Consumer<String> shot) {
        step.accept(100, () -> {});

        step.accept(20, () -> server(p -> {
            // Fills a 25 by 25 bedrock floor at base.y, covering 12 blocks each side, and clears
            // eight layers of air above it for every later step.
            base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition()).above(4);
            spawner = base.offset(0, 1, 3);
            R5AutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:bedrock",
                    base.getX() - 12, base.getY(), base.getZ() - 12,
                    base.getX() + 12, base.getY(), base.getZ() + 12));
            R5AutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:air",
                    base.getX() - 12, base.getY() + 1, base.getZ() - 12,
                    base.getX() + 12, base.getY() + 8, base.getZ() + 12));
            R5AutoTest.run(p, "time set noon");
            // Creative mode keeps the player out of harm during the cage and parade steps; it is
            // set back to survival in the last hook step.
            p.setGameMode(GameType.CREATIVE);
        }));
        // spawner cages: a vanilla zombie, a jjk curse and a jjk NPC
        cageCheck(step, shot, "a vanilla zombie", EntityTypes.ZOMBIE, "zombie");
        cageCheck(step, shot, "a jjk curse", ModEntities.spirit(SpiritKind.HORNED_CURSE), "curse");
        cageCheck(step, shot, "a jjk NPC (Maki)", NpcSetup.type(NpcKind.MAKI), "maki");

        // take the cage down and clear the mobs
        step.accept(5, () -> server(p -> {
            // Removes the spawner before the NPC steps so it cannot spawn anything into them.
            p.level().setBlock(spawner, Blocks.AIR.defaultBlockState(), 3);
            R5AutoTest.run(p, "kill @e[type=!player,distance=..32]");
        }));

        // ---- the vanish animation is in the NPC animation files ----
        step.accept(5, () -> {
            check("Maki has the vanish animation", hasAnim("npc_maki", "vanish"), "");
            check("Toji still has it", hasAnim("npc_toji", "vanish"), "");
            check("awakened Maki still has it", hasAnim("npc_maki_awakened", "vanish"), "");
        });

        // ---- spawn Maki, trigger the vanish, then take a shot ----
        step.accept(5, () -> server(p -> {
            // The type is cast to SorcererNpc; if it were not one, the ClassCastException would
            // count as a failed step.
            var n = (SorcererNpc)
                    NpcSetup.type(NpcKind.MAKI).create(p.level(), EntitySpawnReason.COMMAND);
            n.snapTo(base.getX() + 0.5, base.getY() + 1, base.getZ() + 3.5, 180f, 0f);
            n.setPersistenceRequired();
            n.setNoAi(true);
            p.level().addFreshEntity(n);
            // Later steps find Maki again by this id, because the entity object does not outlive
            // the lambda that made it.
            makiId = n.getId();
        }));
        step.accept(20, () -> server(p -> {
            var n = (SorcererNpc) p.level().getEntity(makiId);
            // Plays vanish on the "action" controller; if Maki is gone, the null here fails
            // through the server wrapper.
            n.triggerAnim("action", "vanish");
        }));
        step.accept(4, () -> shot.accept("r10_crash_maki_vanish"));
        // -- Guard rethrows in autotest --
        step.accept(5, () -> {
            // Runs on the client thread, outside server(...), and catches only
            // IllegalStateException, which is the type the guarded body throws.
            boolean threw = false;
            try {
                Guard.run("r10 guard test", () -> {
                    throw new IllegalStateException("r10 guard test");
                });
            } catch (IllegalStateException e) {
                threw = true;
            }
            check("Guard rethrows in autotest (suites still see every bug)", threw, "");
        });
        // -- EntityGuard doesn't take over jjk entity ticks in autotest --
        step.accept(5, () -> server(p -> {
            var maki = p.level().getEntity(makiId);
            // A one-element array lets the lambda record whether it ran. The check passes only if
            // Maki exists, tick returns false and the body never ran.
            boolean ran[] = {false};
            check("EntityGuard leaves jjk entity ticks to vanilla in autotest",
                    maki != null
                            && !EntityGuard.tick(e -> ran[0] = true, maki)
                            && !ran[0], "");
            if (maki != null) maki.discard();
        }));

        // -- frame trap release-all --
        step.accept(10, () -> server(p -> {
            Mob z = EntityTypes.ZOMBIE.create(p.level(), EntitySpawnReason.COMMAND);
            z.snapTo(base.getX() + 4.5, base.getY() + 1, base.getZ() + 4.5, 0f, 0f);
            z.setNoAi(true);
            z.setPersistenceRequired();
            p.level().addFreshEntity(z);
            victimId = z.getId();
            // Traps the zombie with the direction (0, 0, 1); the check then wants the zombie
            // marked as trapped and a glass pane in its own block.
            FrameTrap.trap(p.level(), z, new Vec3(0, 0, 1));
            check("frame trap set (glass up)",
                    FrameTrap.trapped(z) && p.level().getBlockState(z.blockPosition())
                            .is(Blocks.GLASS_PANE), "");
        }));
        step.accept(5, () -> server(p -> {
            var z = p.level().getEntity(victimId);
            FrameTrap.releaseAll();
            boolean glass = false;
            // Scans a 5 by 4 by 5 box around the victim, x and z from -2 to +2 and y from 0 to 3,
            // and any glass pane left in it fails the check.
            for (BlockPos q : BlockPos.betweenClosed(
                    z.blockPosition().offset(-2, 0, -2), z.blockPosition().offset(2, 3, 2)))
                glass |= p.level().getBlockState(q).is(Blocks.GLASS_PANE);
            check("releaseAll frees the victim and takes the glass down",
                    !FrameTrap.trapped((LivingEntity) z) && !glass,
                    "glass left " + glass);
            z.discard();
        }));

        // -- parade stopAll --
        step.accept(20, () -> server(p -> {
            // Starts the parade centred on base and checks at once that it counts as active there.
            NightParade.start(p.level(), base, p);
            check("night parade running", NightParade.active(p.level(), base), "");
        }));
        step.accept(40, () -> server(p -> {
            // The veil is looked up before stopAll, so the same object can be checked afterwards
            // for lifting and its age shown.
            Veil veil = VeilManager.containing(
                    p.level(), Vec3.atCenterOf(base));
            NightParade.stopAll();
            check("stopAll ends the parade", !NightParade.active(p.level(), base), "");
            check("...and starts lifting its veil", veil != null && veil.lifting(),
                    veil == null ? "no veil" : "age " + veil.age);
            // The wider 128-block kill also reaches parade mobs that have moved away from base.
            R5AutoTest.run(p, "kill @e[type=!player,distance=..128]");
        }));
        // Runs in a later step so the lift has time to finish; passes when no veil contains the
        // centre of base any more.
        step.accept(5, () -> server(p ->
                check("...which is gone after the lift", VeilManager
                        .containing(p.level(), Vec3.atCenterOf(base)) == null, "")));

        // -- the other stop hooks --
        step.accept(5, () -> server(p -> {
            // getting through the resets without a throw counts as a pass
            OuroborosDomain.reset();
            HollowWicker.reset();
            BlackFlash.reset();
            check("other stop hooks run", true, "");
            p.setGameMode(GameType.SURVIVAL);
        }));

        // Logs the final tally on the client side.
        step.accept(5, () -> JJK.LOGGER.info("[R10] stability: {} passed, {} failed", pass, fail));
    }

    /**
     * -1 until the spawn step stores a real id.
     */
    static int makiId = -1;
    static int victimId = -1;
}
