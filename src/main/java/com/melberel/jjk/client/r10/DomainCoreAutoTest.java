/*
 * Drives an in-game check of domain expansion as a fixed sequence of steps that plan hands to the
 * step consumer, most of them run on the server through server(), which turns an exception into a
 * logged FAIL. Static fields carry state between steps: base anchors every block offset, the
 * spawned entities and the armour stand are kept for later checks, and pass and fail tally the
 * results of check. The first half digs pockets under a stone arena, casts CAPTURE from a husk and
 * checks lifting, admission, fluids, the placement guard and restoration on close. The second half
 * casts DEMO and checks client sync, the stage hooks, the inner wall and the staged placements.
 * The steps must run in this order because later steps read fields that earlier ones set.
 */
package com.melberel.jjk.client.r10;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.domain.DomainSpec;
import com.melberel.jjk.domain.DomainStyle;
import com.melberel.jjk.domain.client.DomainClient;
import com.melberel.jjk.domain.client.opening.OpeningCinema;
import com.melberel.jjk.domain.opening.BurstStyle;
import com.melberel.jjk.domain.opening.OpeningScript;
import com.melberel.jjk.domain.opening.OpeningStage;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.registry.ModAttachments;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Dev auto-test for the domain core: entities caught below the cast height are
 * lifted onto the domain floor, fluids and the placement guard inside a
 * domain, and a demo opening that runs every {@link OpeningStage} hook.
 */
public final class DomainCoreAutoTest {

    private DomainCoreAutoTest() {
    }

    /**
     * Arena anchor, fixed at y 150 by the setup step; every offset in set, box, mob and the checks
     * is taken from it.
     */
    static BlockPos base;
    /**
     * Running totals bumped by check and logged in the final step; nothing here resets them, so a
     * second run in the same session keeps counting.
     */
    static int pass;
    static int fail;

    /**
     * The husk that casts both domains; DomainManager.domainOf(caster) is how every later step
     * finds the active domain.
     */
    static LivingEntity caster;
    static LivingEntity tunnelHusk;
    static LivingEntity overhangHusk;
    static LivingEntity npc;
    static ArmorStand stand;
    /**
     * The stand's position right after it is spawned, compared against its position after the
     * capture to prove it was not moved.
     */
    static Vec3 standAt;

    // how many times each opening stage's hook ran during the demo
    static final Map<OpeningStage, Integer> HOOKS = new EnumMap<>(OpeningStage.class);

    static final Sfx.Cue DEMO_TELL = Sfx.cue("r10_domcore_tell",
        Sfx.layer(SoundEvents.AMETHYST_CLUSTER_BREAK, 0.8f, 0.5f),
        Sfx.layer(SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, 0.6f, 0.6f, 4));
    static final Sfx.Cue DEMO_BURST = Sfx.cue("r10_domcore_burst",
        Sfx.layer(SoundEvents.WARDEN_SONIC_BOOM, 1.0f, 0.6f),
        Sfx.layer(SoundEvents.GENERIC_EXPLODE, 0.8f, 0.5f),
        Sfx.layer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.5f, 0.6f, 8));

    /** The capture opening: default opening, no script of its own. */
    static final DomainSpec CAPTURE = DomainSpec.builder("r10_domcore_capture", "Capture Test")
        .style(DomainStyle.ABYSS).radius(16).seconds(60).timing(40, 14, 22).build();

    static void hook(final OpeningStage stage) {
        // The first call for a stage stores 1 and later calls add 1, so after the demo each entry
        // is the number of times that stage's hook fired.
        HOOKS.merge(stage, 1, Integer::sum);
    }

    /**
     * The demo opening: a scripted RISE burst with its own cues, screen and
     * lens effects, a hook on every stage, an inner wall and staged interior
     * placements.
     */
    static final DomainSpec DEMO = DomainSpec.builder("r10_domcore_demo", "Opening Demo")
        .style(DomainStyle.ABYSS).radius(16).seconds(60).timing(40, 14, 22)
        .opening(OpeningScript.builder()
            .burst(BurstStyle.RISE)
            .tell(DEMO_TELL, 0.6f)
            .burstCue(DEMO_BURST)
            .screen(0x200030)
            .impact(0, 0xF0E8FF)
            .tilt(3.0f)
            .bars(0.08f)
            .shake(0.2f)
            .sharedGather(false)
            .onSign((d, s, t) -> hook(OpeningStage.SIGN))
            .onSurge((d, s, t) -> hook(OpeningStage.SURGE))
            .onHush((d, s, t) -> hook(OpeningStage.HUSH))
            .onBurst((d, s, t) -> {
                // This counts every burst tick, while only tick 0 syncs the param.
                hook(OpeningStage.BURST);
                // a param set server-side on the burst's first tick; the client check reads it back
                if (t == 0) {
                    d.syncParam(0, 42.5f);
                }
            })
            .onReveal((d, s, t) -> hook(OpeningStage.REVEAL))
            .onSeal((d, s, t) -> hook(OpeningStage.SEAL))
            .build())
        // two blocks thick, open above 50 degrees of elevation, polished on the inner face
        .innerWall(2.0, (dx, dy, dz, dir, elev, depth) -> {
            // Worked example: a block at elevation 60 is left open, one at depth 0.5 is polished
            // blackstone and one at depth 1.5 is plain blackstone.
            if (elev > 50.0) {
                return null;
            }
            return depth < 1.0 ? Blocks.POLISHED_BLACKSTONE.defaultBlockState()
                : Blocks.BLACKSTONE.defaultBlockState();
        })
        .interior((d, s) -> {
            // five three-high columns, three blocks apart, laid over time
            for (int i = 0; i < 5; i++) {
                // Worked example: i runs 0..4, giving x offsets -6, -3, 0, 3 and 6 at z -6 from
                // the domain's center block.
                final BlockPos p = d.centerBlock().offset(-6 + i * 3, 0, -6);
                for (int k = 0; k < 3; k++) {
                    // Each column starts 8 later than the one before, and its three blocks are 2
                    // apart, so the last block (i 4, k 2) is queued at 4*8 + 2*2 = 36.
                    d.placeLater(i * 8 + k * 2, p.above(k), Blocks.CRYING_OBSIDIAN.defaultBlockState());
                }
            }
        })
        .build();

    /** run a test step on the server thread; converts an exception into FAIL, not a dead run */
    static void server(final Consumer<ServerPlayer> body) {
        R5AutoTest.server(p -> {
            try {
                body.accept(p);
            } catch (final Exception e) {
                JJK.LOGGER.error("[R10] step failed", e);
                // Records a FAIL with the exception text so that the final pass and fail totals
                // still count a step that threw.
                check("step ran", false, e.toString());
            }
        });
    }

    static void check(final String what, final boolean ok, final Object detail) {
        if (ok) {
            pass++;
        } else {
            fail++;
        }
        // Every result is logged with a PASS or FAIL tag, the label and the detail object, so a
        // run can be read from the log alone.
        JJK.LOGGER.info("[R10] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    static void set(final ServerLevel level, final int x, final int y, final int z, final BlockState state) {
        // Flag 2 sends the change to clients without neighbour updates, so the arena can be built
        // without blocks reacting to each other.
        level.setBlock(base.offset(x, y, z), state, 2);
    }

    static void box(final ServerLevel level, final int x0, final int y0, final int z0, final int x1, final int y1,
        final int z1, final BlockState state) {
        for (final BlockPos pos : BlockPos.betweenClosed(base.offset(x0, y0, z0), base.offset(x1, y1, z1))) {
            level.setBlock(pos, state, 2);
        }
    }

    /** clears the arena: kills non-player entities, clear air above the base, solid stone below it */
    static void stage(final ServerPlayer p) {
        final ServerLevel level = p.level();
        // The kill radius of 80 covers the whole 45-wide arena, so entities left by an earlier run
        // are removed.
        R5AutoTest.run(p, "kill @e[type=!player,distance=..80]");
        // The air box clears y 1 to 20 above base and the stone box fills y -18 to -1; base's own
        // layer is left as it is.
        box(level, -22, 1, -22, 22, 20, 22, Blocks.AIR.defaultBlockState());
        box(level, -22, -18, -22, 22, -1, 22, Blocks.STONE.defaultBlockState());
    }

    static <T extends Mob> T mob(final ServerLevel level, final T entity, final double x, final double y, final double z) {
        // Positions are given relative to base, so (0.5, 0, 0.5) puts the entity in the middle of
        // the base block.
        entity.snapTo(base.getX() + x, base.getY() + y, base.getZ() + z, 0, 0);
        // With AI off the mob cannot walk away from the pocket it was placed in before the domain
        // catches it.
        entity.setNoAi(true);
        entity.setPersistenceRequired();
        final AttributeInstance hp = entity.getAttribute(Attributes.MAX_HEALTH);
        if (hp != null) {
            // Max health is raised before setHealth, since the health set is limited by the max;
            // 1000 keeps the mobs alive through the opening.
            hp.setBaseValue(1000);
        }
        entity.setHealth(1000);
        level.addFreshEntity(entity);
        return entity;
    }

    static void cast(final ServerLevel level, final DomainSpec spec) {
        caster = mob(level, EntityTypes.HUSK.create(level, EntitySpawnReason.COMMAND), 0.5, 0, 0.5);
        // The husk expands the domain with its own sorcerer attachment, so the domain is centred
        // on the base block where the husk stands.
        DomainManager.expand(caster, caster.getData(ModAttachments.SORCERER), spec);
    }

    /**
     * the lift check: the entity is alive, standing on the domain floor,
     * inside the domain and in no block
     */
    static void landed(final String who, final LivingEntity e) {
        final DomainManager.Domain d = DomainManager.domainOf(caster);
        // Tolerance is 0.05 above floorY + 1, the top of the floor block; with d null the chain
        // stops here, so later calls never touch a null domain.
        final boolean heightOk = d != null && e.isAlive() && Math.abs(e.getY() - (d.floorY + 1)) < 0.05;
        final boolean insideOk = heightOk && d.contains(e.getBoundingBox().getCenter());
        // The box is shrunk by 0.01 so that standing flush on the floor does not count as a
        // collision.
        final boolean clearOk = insideOk && e.level().noCollision(e, e.getBoundingBox().deflate(0.01));
        // The detail shows the floor as -1 when no domain is found.
        check("#249 " + who + " lifted onto the floor, inside, in no block", clearOk,
            String.format("at %.1f %.1f %.1f, floor %d", e.getX(), e.getY(), e.getZ(), d == null ? -1 : d.floorY + 1));
    }

    public static void plan(final BiConsumer<Integer, Runnable> step, final Consumer<String> command, final Consumer<String> shot) {
        // An empty step: it runs no code, and only the number handed to the step consumer goes
        // with it.
        step.accept(100, () -> {
        });

        step.accept(20, () -> server(p -> {
            // Uses the dev reset position when there is one, otherwise the player's own column;
            // the height is always replaced by 150.
            final BlockPos at = DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition();
            base = new BlockPos(at.getX(), 150, at.getZ());
            R5AutoTest.base = base;
            p.setGameMode(GameType.SURVIVAL);
            R5AutoTest.run(p, "time set noon");
            // Puts the player eight blocks south of base on base's top surface, facing yaw 180.
            p.teleportTo(p.level(), base.getX() + 0.5, base.getY() + 1, base.getZ() + 8.5, Set.of(), 180, 0, true);
        }));

        // arena: tunnels and a room dug into the stone below the base, with
        // bedrock over one spot so its own column is blocked
        step.accept(10, () -> server(p -> {
            final ServerLevel level = p.level();
            stage(p);
            final BlockState air = Blocks.AIR.defaultBlockState();
            final BlockState bedrock = Blocks.BEDROCK.defaultBlockState();
            // Three-wide pockets, 3x3x3 each: a tunnel at x 5..7, one at z 6..8 for the player,
            // and a room at -7..-5 for the NPC, all at y -11..-9.
            box(level, 5, -11, -1, 7, -9, 1, air);
            box(level, -1, -11, 6, 1, -9, 8, air);
            box(level, -7, -11, -7, -5, -9, -5, air);
            // A shallower pocket at y -5..-3; the bedrock at x -6 z 4 above it blocks the straight
            // column up from the villager placed inside.
            box(level, -7, -5, 3, -5, -3, 5, air);
            set(level, -6, 0, 4, bedrock);
            set(level, -6, 1, 4, bedrock);
            set(level, -6, -2, 4, bedrock);
            // A one-wide, two-high pocket that holds the armour stand.
            box(level, 5, -6, 6, 5, -5, 6, air);
            // Each mob is placed at y -11 or -5 inside one of the pockets, standing on the stone
            // floor, so it is buried about 10 blocks below the base surface.
            tunnelHusk = mob(level, EntityTypes.VILLAGER.create(level, EntitySpawnReason.COMMAND), 6.5, -11, 0.5);
            overhangHusk = mob(level, EntityTypes.VILLAGER.create(level, EntitySpawnReason.COMMAND), -5.5, -5, 4.5);
            npc = mob(level, NpcSetup.type(NpcKind.YUJI).create(level, EntitySpawnReason.COMMAND), -5.5, -11, -5.5);
            // an armour stand that must not be moved
            stand = new ArmorStand(level, base.getX() + 5.5, base.getY() - 6, base.getZ() + 6.5);
            level.addFreshEntity(stand);
            standAt = stand.position();
            p.setHealth(p.getMaxHealth());
            // Drops the player into the z 6..8 pocket, ten blocks under the surface, so the player
            // is also one of the buried entities.
            p.connection.teleport(base.getX() + 0.5, base.getY() - 11, base.getZ() + 7.5, 180, 0);
        }));

        step.accept(10, () -> server(p -> cast(p.level(), CAPTURE)));

        step.accept(112, () -> {
        });

        step.accept(2, () -> server(p -> {
            landed("villager in a tunnel 10 under", tunnelHusk);
            landed("the player 10 under", p);
            landed("NPC 10 under", npc);
            landed("villager under an overhang", overhangHusk);
            // The overhang villager starts in block column (-6, 4) with bedrock above it; landing
            // at any other x or z column means it was moved aside instead.
            check("#249 the overhang's own column was blocked: it landed elsewhere",
                Math.floor(overhangHusk.getX()) != base.getX() - 6
                    || Math.floor(overhangHusk.getZ()) != base.getZ() + 4,
                String.format("at %.1f %.1f (col %d %d)", overhangHusk.getX(), overhangHusk.getZ(), base.getX() - 6, base.getZ() + 4));
            check("#249 the armour stand was not moved", stand.position().distanceTo(standAt) < 0.01, stand.position());
            // An empty detail string, since the roster check yields only true or false.
            check("#249 the tunnel villager is on the burst roster (the seal sweep's list)",
                DomainManager.debugRoster(caster, tunnelHusk), "");
            JJK.LOGGER.info("[R10] capture stats {}", DomainManager.debugCapture(caster));
        }));
        step.accept(30, () -> shot.accept("r10_domcore_capture_burst"));

        // at the seal: everyone caught is admitted and in no block; then a
        // fluid source and a block placed on the player inside the domain
        step.accept(2, () -> server(p -> {
            // The player is checked alongside the three mobs.
            for (final LivingEntity e : new LivingEntity[]{tunnelHusk, overhangHusk, npc, p}) {
                check("#249 " + e.getName().getString() + " is inside for the barrier at the seal",
                    DomainManager.debugAdmitted(caster, e), e.blockPosition().toShortString());
                check("#249 " + e.getName().getString() + " is in no block",
                    e.level().noCollision(e, e.getBoundingBox().deflate(0.01)), e.blockPosition().toShortString());
            }
            final ServerLevel level = p.level();
            // Flag 3 adds neighbour updates to the client send, so the water source is given the
            // chance to spread.
            level.setBlock(base.offset(3, 0, -3), Blocks.WATER.defaultBlockState(), 3);
            final DomainManager.Domain d = DomainManager.domainOf(caster);
            if (d != null) {
                // Tries to place stone inside the player's own block, which is what the placement
                // guard should refuse.
                d.place(p.blockPosition(), Blocks.STONE.defaultBlockState());
            }
        }));
        step.accept(30, () -> server(p -> {
            final ServerLevel level = p.level();
            // Samples the two neighbours at +x and +z of the source; fluid in either means the
            // water flowed.
            check("fluids don't flow inside a domain", level.getBlockState(base.offset(4, 0, -3)).getFluidState().isEmpty()
                && level.getBlockState(base.offset(3, 0, -2)).getFluidState().isEmpty(), level.getBlockState(base.offset(4, 0, -3)));
            final DomainManager.Domain d = DomainManager.domainOf(caster);
            // Passes only when at least one block was held back and the player's box, shrunk by
            // 0.01, still collides with nothing.
            check("the placement guard held a block back from the player",
                d != null && d.guardedBlocks() > 0 && level.noCollision(p, p.getBoundingBox().deflate(0.01)),
                d == null ? "no domain" : d.guardedBlocks() + " held");
            // remove the water source placed in the previous step
            level.setBlock(base.offset(3, 0, -3), Blocks.AIR.defaultBlockState(), 2);
        }));
        step.accept(5, () -> shot.accept("r10_domcore_capture_inside"));

        step.accept(180, () -> server(p -> {
            final DomainManager.Domain d = DomainManager.domainOf(caster);
            if (d != null) {
                DomainManager.close(d);
            }
        }));
        step.accept(2, () -> server(p -> {
            // Passes only when no domain of any kind is still active, so a leftover domain from
            // anything else also fails it.
            check("default opening: opened and closed cleanly (nothing left restoring)", !DomainManager.anyActive(),
                DomainManager.debugStats());
            // The spot at x 6 z 0, one block below base, is the stone top above the tunnel pocket,
            // laid by stage() before the cast.
            check("the landing pads were put back (stone under the tunnel villager's spot)",
                p.level().getBlockState(base.offset(6, -1, 0)).is(Blocks.STONE),
                p.level().getBlockState(base.offset(6, -1, 0)));
        }));

        // ---- the demo opening ----
        step.accept(10, () -> server(p -> {
            // Cleared so the seal count starts from zero for the demo alone.
            HOOKS.clear();
            stage(p);
            p.connection.teleport(base.getX() + 0.5, base.getY(), base.getZ() + 7.5, 180, 10);
        }));
        step.accept(5, () -> server(p -> cast(p.level(), DEMO)));
        step.accept(60, () -> shot.accept("r10_domcore_demo_surge"));
        step.accept(56, () -> shot.accept("r10_domcore_demo_rise"));
        // Runs straight from the step consumer instead of through server(), because it reads the
        // client-side DomainClient state; an exception here is not caught and counted.
        step.accept(1, () -> {
            DomainClient.ClientDomain d = null;
            // No early exit: when several domains have the demo id, the last one listed wins.
            for (final DomainClient.ClientDomain c : DomainClient.domains()) {
                if (c.specId.equals("r10_domcore_demo")) {
                    d = c;
                }
            }
            check("client: the demo domain's id and RISE style are synced",
                d != null && d.burstStyle == BurstStyle.RISE,
                d == null ? "missing" : d.specId + " " + d.burstStyle);
            check("client: the param set in onBurst arrived", d != null && Math.abs(d.param(0) - 42.5f) < 0.001,
                d == null ? "-" : d.param(0));
            check("client: the player is in the demo's opening (screen beats)",
                d != null && OpeningCinema.caught(d.id), d == null ? "-" : d.id);
        });
        step.accept(80, () -> {
        });
        step.accept(2, () -> server(p -> {
            // All hooks before the seal need at least one call, but the seal must fire exactly
            // once.
            check("every stage's hook ran, the seal's once", HOOKS.getOrDefault(OpeningStage.SIGN, 0) > 0
                && HOOKS.getOrDefault(OpeningStage.SURGE, 0) > 0
                && HOOKS.getOrDefault(OpeningStage.HUSH, 0) > 0
                && HOOKS.getOrDefault(OpeningStage.BURST, 0) > 0
                && HOOKS.getOrDefault(OpeningStage.REVEAL, 0) > 0
                && HOOKS.getOrDefault(OpeningStage.SEAL, 0) == 1, HOOKS);
            final String stats = DomainManager.debugCapture(caster);
            // Worked example: "inner=0 " fails because the wall had no blocks, while "inner=10 "
            // passes since it does not contain that substring.
            check("the inner wall was built with the swap", stats.contains("inner=") && !stats.contains("inner=0 "), stats);
            // top block of the last staged column
            final BlockPos staged = base.offset(6, 2, -6);
            check("staged placements went in", p.level().getBlockState(staged).is(Blocks.CRYING_OBSIDIAN),
                p.level().getBlockState(staged));
        }));
        step.accept(10, () -> shot.accept("r10_domcore_demo_inside"));
        step.accept(160, () -> server(p -> {
            final DomainManager.Domain d = DomainManager.domainOf(caster);
            if (d != null) {
                DomainManager.close(d);
            }
        }));
        step.accept(5, () -> server(p -> {
            check("demo opening closed cleanly", !DomainManager.anyActive(), DomainManager.debugStats());
            // Removes the caster and the demo's entities so the next run starts from an empty
            // arena.
            R5AutoTest.run(p, "kill @e[type=!player,distance=..80]");
            JJK.LOGGER.info("[R10] DONE domcore pass={} fail={}", pass, fail);
        }));
    }
}
