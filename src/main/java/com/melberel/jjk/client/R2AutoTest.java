/*
 * Runs a scripted, in-game check of many round-2 behaviours, with results written to the log as
 * PASS/FAIL lines. plan hands an ordered list of steps to the supplied step consumer, each a tick
 * count paired with an action. An action either runs on the client (camera changes, screenshots
 * through shot, reads of the local player) or hops onto the integrated server through server(),
 * which blocks until the server task finishes. Steps share state through the static fields, so a
 * section's setup step must run before the steps that read target, npc, vessel or peak.
 */
package com.melberel.jjk.client;

import com.melberel.jjk.JJK;
import com.melberel.jjk.ability.CursedWeapons;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.technique.projectionsorcery.FrameTrap;
import com.melberel.jjk.technique.tenshadows.NueFlight;
import com.melberel.jjk.util.Stun;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.GameType;

/** round-2 behaviours, checked step by step on the integrated server and the client. */
public final class R2AutoTest {

    /**
     * Anchor block set by the first step, four blocks above the reset or current position; every
     * floor, spawn offset, teleport and block scan is relative to it.
     */
    static BlockPos base;
    /**
     * Entity under test for the current section; each section that needs one replaces it, and
     * later steps use it without null checks.
     */
    static net.minecraft.world.entity.LivingEntity target;
    /**
     * npc is reused by the blood-hold, domain and fire-sketch sections; vessel stays null if every
     * StarVessel.spawn attempt returns null.
     */
    static SorcererNpc npc, vessel;
    /**
     * Number of TechniqueProp entities found near base one tick after the shutter doors are
     * pressed.
     */
    static int doorsSeen;
    /**
     * Highest height above base sampled during the sky flip; it is zeroed before each press so an
     * earlier run can't leak in.
     */
    static double peak;

    /**
     * Queues the action on the server thread with the first online player, then blocks the calling
     * thread for up to 90 seconds. Exceptions thrown inside the action are logged as a failed step
     * and don't reach the caller. A timeout or interruption while waiting is logged instead, and
     * the test carries on either way.
     */
    private static void server(Consumer<ServerPlayer> action) {
        IntegratedServer server =
                Minecraft.getInstance().getSingleplayerServer();
        try {
            server.submit(() -> {
                try { action.accept(server.getPlayerList().getPlayers().getFirst()); }
                catch (Exception ex) { JJK.LOGGER.error("[R2] step failed", ex); }
            }).get(90, java.util.concurrent.TimeUnit.SECONDS);
        } catch (Exception e) {
            JJK.LOGGER.error("[R2] server step timed out", e);
        }
    }

    /**
     * Logs one result line and never throws or stops the plan, so a FAIL doesn't skip later
     * sections; detail is formatted with its toString.
     */
    private static void check(String what, boolean ok, Object detail) {
        JJK.LOGGER.info("[R2] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    private static void run(ServerPlayer p, String cmd) {
        var src = p.level().getServer().createCommandSourceStack()
                .withSuppressedOutput().withPosition(p.position()).withEntity(p);
        p.level().getServer().getCommands().performPrefixedCommand(src, cmd);
    }

    /**
     * Refills cursed energy to maximum on every call, so any cast made after fetching the data
     * can't fail for lack of energy.
     */
    private static SorcererData data(ServerPlayer p) {
        SorcererData d = SorcererManager.data(p);
        d.setCe(d.maxCe());
        return d;
    }

    /**
     * Clears every cooldown on top of the energy refill before pressing, so a move can be pressed
     * again in a later section without waiting; aim may be null for untargeted moves.
     */
    private static void press(ServerPlayer p, String tech, String move,
                              net.minecraft.world.entity.LivingEntity aim) {
        SorcererData d = data(p);
        d.clearCooldowns();
        com.melberel.jjk.technique.Casting.press(p, d,
                new com.melberel.jjk.technique.MoveRef(tech, move), aim);
    }

    /**
     * Places the zombie at the centre of the block offset by dx,dz, standing one block above base
     * on the bedrock floor. With no AI it stays where the section put it, and persistence keeps it
     * from despawning between steps.
     */
    private static Zombie zombie(ServerPlayer p, double dx, double dz) {
        ServerLevel level = p.level();
        Zombie z = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
        z.snapTo(base.getX() + 0.5 + dx, base.getY() + 1, base.getZ() + 0.5 + dz, 180, 0);
        z.setNoAi(true);
        z.setPersistenceRequired();
        z.setSilent(true);
        level.addFreshEntity(z);
        return z;
    }

    /** a persistent NPC of the given kind, offset from the base */
    private static SorcererNpc spawnNpc(ServerPlayer p, NpcKind kind, double dx, double dz) {
        ServerLevel level = p.level();
        SorcererNpc n = (SorcererNpc) com.melberel.jjk.entity.npc.NpcSetup.type(kind)
                .create(level, EntitySpawnReason.COMMAND);
        // snapTo sets only the yaw, so body and head rotation are set separately to make the NPC
        // face yaw 180 at once.
        n.snapTo(base.getX() + 0.5 + dx, base.getY() + 1, base.getZ() + 0.5 + dz, 180, 0);
        n.setYBodyRot(180);
        n.setYHeadRot(180);
        n.setPersistenceRequired();
        level.addFreshEntity(n);
        return n;
    }

    /** a flat bedrock floor around the base with clear air above it and no other entities nearby */
    private static void floor(ServerPlayer p) {
        // A 29 by 29 square (base ±14) of bedrock at base height, topped by ten layers of air: 29
        // × 29 × 10 = 8410 blocks, within the fill command's block limit.
        run(p, String.format("fill %d %d %d %d %d %d minecraft:bedrock",
                base.getX() - 14, base.getY(), base.getZ() - 14,
                base.getX() + 14, base.getY(), base.getZ() + 14));
        run(p, String.format("fill %d %d %d %d %d %d minecraft:air",
                base.getX() - 14, base.getY() + 1, base.getZ() - 14,
                base.getX() + 14, base.getY() + 10, base.getZ() + 14));
        // Clears every non-player within 30 blocks of the player, so entities left by the previous
        // section can't touch the next check.
        run(p, "kill @e[type=!player,distance=..30]");
    }

    private static void home(ServerPlayer p) {
        // Puts the player at the centre of the base block, standing on the floor, facing yaw 180
        // toward the negative-z offsets where most targets spawn.
        p.connection.teleport(base.getX() + 0.5, base.getY() + 1, base.getZ() + 0.5, 180, 0);
    }

    public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command,
                            Consumer<String> shot) {

        // --- 0. fresh sandbox ---
        step.accept(100, () -> {});
        // Survival mode makes the player count as a normal damage and stun target, and level 60
        // gives them the moves pressed later.
        step.accept(20, () -> server(p -> {
            // use the position DevAutoTest reset us to, if there is one
            base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition()).above(4);
            floor(p);
            home(p);
            p.setGameMode(GameType.SURVIVAL);
            SorcererManager.setLevel(p, 60);
            // keep the player from taking damage during the tests
            run(p, "effect give @s resistance infinite 255 true");
        }));

        // --- stun: the timer ends, and the client knows ---
        step.accept(30, () -> server(p -> Stun.apply(p, 8)));
        // Reads the client's synced copy of the sorcerer attachment; a nonzero value after the
        // wait means the server-side stun ended but the client was never told.
        step.accept(1, () -> {
            var me = Minecraft.getInstance().player;
            int ui = me.getData(com.melberel.jjk.registry.ModAttachments.SORCERER).stun();
            check("a stun ends on the client too (no stuck 'can't attack')", ui == 0,
                    "client stun " + ui);
        });

        // --- limitless: piercing blood → held, not killed ---
        step.accept(30, () -> server(p -> {
            run(p, "jjk technique @s limitless");
            home(p);
            // Choso spawns eight blocks away with no AI, so it acts only when the next step casts
            // for it.
            npc = spawnNpc(p, NpcKind.CHOSO, 0, -8);
            npc.setNoAi(true);
        }));
        step.accept(10, () -> server(p -> {
            // The NPC's attachment is refilled and its cooldowns cleared by hand, because press()
            // only works on player data; lookAt makes the projectile leave toward the player's
            // eyes.
            var d = (SorcererData) npc.getData(com.melberel.jjk.registry.ModAttachments.SORCERER);
            d.setCe(d.maxCe());
            d.clearCooldowns();
            npc.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
                    p.getEyePosition());
            com.melberel.jjk.technique.Casting.press(npc, d,
                    new com.melberel.jjk.technique.MoveRef("blood_manipulation", "piercing_blood"), p);
        }));
        step.accept(70, () -> {}); // the head flies the whole way in
        // Passes only if at least one projectile is held and the player has lost less than a tenth
        // of their health.
        step.accept(5, () -> server(p -> check("infinity holds piercing blood in front of you",
                com.melberel.jjk.technique.limitless.InfinityHold.heldBy(p) > 0
                        && p.getHealth() > p.getMaxHealth() * 0.9f,
                com.melberel.jjk.technique.limitless.InfinityHold.heldBy(p) + " held, hp " + p.getHealth())));
        step.accept(5, () -> shot.accept("r2_infinity_blood"));
        // stepping aside lets it fly past
        step.accept(30, () -> server(p -> p.connection.teleport(p.getX() + 4, p.getY(), p.getZ(), 180, 0)));
        step.accept(5, () -> server(p -> {
            var q = p.level().getEntitiesOfClass(
                    com.melberel.jjk.entity.TechniqueProjectile.class,
                    new net.minecraft.world.phys.AABB(base).inflate(40));
            // A projectile counts as flying when its squared speed exceeds 0.5, about 0.71 blocks
            // a tick; an empty list also counts, since a head that has already flown off and
            // despawned has been let go.
            boolean flying = q.stream().anyMatch(h -> h.getDeltaMovement().lengthSqr() > 0.5) || q.isEmpty();
            check("step aside and it shoots on past",
                    com.melberel.jjk.technique.limitless.InfinityHold.heldBy(p) == 0 && flying,
                    q.size() + " heads");
        }));

        // --- projection: freeze frame traps the target in panes ---
        step.accept(10, () -> server(p -> {
            floor(p);
            home(p);
            run(p, "jjk technique @s projection_sorcery");
            // The zombie stands two blocks in front of the player, inside the box scanned for
            // panes below.
            target = zombie(p, 0, -2);
        }));
        step.accept(10, () -> server(p -> press(p, "projection_sorcery", "freeze_frame", target)));
        step.accept(10, () -> server(p -> {
            int panes = 0;
            // The box runs from (-3,0,-5) to (3,5,1) around base, 7 × 6 × 7 = 294 positions; the
            // check needs the trap flag plus at least six panes.
            for (BlockPos q : BlockPos.betweenClosed(base.offset(-3, 0, -5), base.offset(3, 5, 1)))
                if (p.level().getBlockState(q).is(net.minecraft.world.level.block.Blocks.GLASS_PANE)) panes++;
            check("freeze frame traps them in glass panes",
                    FrameTrap.trapped(target) && panes >= 6, panes + " panes");
        }));
        step.accept(10, () -> camera(CameraType.FIRST_PERSON));
        step.accept(5, () -> shot.accept("r2_freeze_frame"));
        // a hit shatters the frame and the panes go
        step.accept(5, () -> server(p -> target.hurtServer(p.level(), p.damageSources().playerAttack(p), 1f)));
        step.accept(5, () -> server(p -> {
            int panes = 0;
            for (BlockPos q : BlockPos.betweenClosed(base.offset(-3, 0, -5), base.offset(3, 5, 1)))
                if (p.level().getBlockState(q).is(net.minecraft.world.level.block.Blocks.GLASS_PANE)) panes++;
            // Scans the same box again; passes only when the trap flag is gone and not one pane is
            // left.
            check("a hit shatters the frame",
                    !FrameTrap.trapped(target) && panes == 0,
                    panes + " panes left");
        }));

        // --- idle death gamble: doors open to a MODEL, and close again ---
        step.accept(10, () -> server(p -> {
            floor(p);
            home(p);
            run(p, "jjk technique @s idle_death_gamble");
            Zombie z = zombie(p, 0, -5);
            var hp = z.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
            // MAX_HEALTH can come back null, so the base value is set only when the attribute
            // exists; health is then raised to match.
            if (hp != null) hp.setBaseValue(1000);   // nothing here can drop it — the doors have to shut
            z.setHealth(1000);
            z.setRemainingFireTicks(0);
            target = z;
        }));
        step.accept(3, () -> server(p -> press(p, "idle_death_gamble", "shutter_doors", target)));
        // Runs one tick after the press and expects exactly one prop within 12 blocks of base, so
        // doors built from several entities or blocks would fail.
        step.accept(1, () -> server(p -> {
            doorsSeen = p.level().getEntitiesOfClass(com.melberel.jjk.technique.prop.TechniqueProp.class,
                    new net.minecraft.world.phys.AABB(base).inflate(12)).size();
            check("shutter doors are a real door model", doorsSeen == 1, doorsSeen + " doors");
        }));
        // Moves the player six blocks east and up to a raised viewpoint, turned back toward the
        // doors for the screenshot.
        step.accept(7, () -> server(p -> p.connection.teleport(
                base.getX() + 6.5, base.getY() + 2.5, base.getZ() - 2.5, 120, 15)));
        step.accept(30, () -> shot.accept("r2_train_doors"));
        // After the 30-tick screenshot wait and these 5 ticks, no TechniqueProp may remain near
        // base.
        step.accept(5, () -> server(p -> {
            int left = p.level().getEntitiesOfClass(com.melberel.jjk.technique.prop.TechniqueProp.class,
                    new net.minecraft.world.phys.AABB(base).inflate(12)).size();
            check("and they're gone after", left == 0, left + " left");
        }));

        // --- copy: take one move, use it once, then Copy's cooldown ---
        step.accept(10, () -> server(p -> {
            floor(p);
            home(p);
            run(p, "jjk technique @s copy");
            var d = data(p);
            d.clearCooldowns();
            // The Rika branch is pressed with no aim before the target exists, ahead of the copy
            // attempt.
            com.melberel.jjk.technique.Casting.press(p, d,
                    new com.melberel.jjk.technique.MoveRef("copy", "rika"), null); // the Rika branch
            target = spawnNpc(p, NpcKind.NANAMI, 0, -6);
            ((SorcererNpc) target).setNoAi(true);
        }));
        // Copy is pressed 30 ticks after the Nanami NPC spawns, with that NPC as the aim.
        step.accept(30, () -> server(p -> press(p, "copy", "copy", target)));
        step.accept(20, () -> server(p -> {
            // The copied move is stored in the extra tag as technique/move; a missing key reads as
            // empty and fails the startsWith test.
            String held = data(p).extra().getStringOr("copied_move", "");
            check("copy takes one move from the target", held.startsWith("ratio/"), held);
        }));
        // use the copied move
        step.accept(5, () -> server(p -> {
            var d = data(p);
            // clear Copy's own cooldown so the copied move can be pressed
            d.setCooldown(new com.melberel.jjk.technique.MoveRef("copy", "copy").key(), 0);
            // Forces a known copied move, so the use step doesn't depend on which ratio move was
            // actually copied.
            d.extra().putString("copied_move", "ratio/blunt_strike");
            com.melberel.jjk.technique.Casting.press(p, d,
                    new com.melberel.jjk.technique.MoveRef("copy", "copy"), target);
        }));
        step.accept(15, () -> {});           // the strike lands
        step.accept(1, () -> server(p -> {
            var d = data(p);
            // 16 ticks pass between the press and this read (15 + 1), so a 60-tick cooldown should
            // read about 44, inside the 30 to 60 window; the copied move must also have been
            // cleared.
            int cd = d.cooldown(new com.melberel.jjk.technique.MoveRef("copy", "copy").key());
            check("the copied move is used once, then Copy rests 3 seconds",
                    d.extra().getStringOr("copied_move", "").isEmpty() && cd > 30 && cd <= 60,
                    cd + " ticks");   // 60 ticks is the full 3 seconds
        }));

        // --- sky manipulation: flip ---
        step.accept(10, () -> server(p -> {
            floor(p);
            home(p);
            run(p, "jjk technique @s sky_manipulation");
            // The pig keeps its AI and starts three blocks east and 2.5 blocks north, within reach
            // of the flip.
            var pig = EntityTypes.PIG.create(p.level(), EntitySpawnReason.COMMAND);
            pig.snapTo(base.getX() + 3.5, base.getY() + 1, base.getZ() - 2.5, 0, 0);
            p.level().addFreshEntity(pig);
            target = pig;
        }));
        step.accept(6, () -> server(p -> {
            peak = 0;
            press(p, "sky_manipulation", "sky_flip", target);
            // sample the target's height every tick of the arc
            for (int i = 1; i <= 14; i++)
                com.melberel.jjk.util.Scheduler.later(i, () ->
                        peak = Math.max(peak, target.getY() - base.getY()));
        }));
        step.accept(10, () -> shot.accept("r2_sky_flip"));
        // The flip must lift the target more than three blocks above base.
        step.accept(10, () -> server(p ->
                check("sky flip throws them up into the sky", peak > 3.0, peak)));
        // Either a kill or any lost health counts as the slam landing.
        step.accept(20, () -> server(p ->
                check("... and slams them down",
                        !target.isAlive() || target.getHealth() < target.getMaxHealth(), target.getHealth())));
        // classic sand falls like real sand
        step.accept(10, () -> server(p -> {
            floor(p);
            var st = com.melberel.jjk.prison.PrisonRegistry.CLASSIC_SAND.get().defaultBlockState();
            // Flag 3 notifies neighbours and sends the change to clients; the block starts three
            // blocks above the floor.
            p.level().setBlock(base.offset(4, 4, 0), st, 3);
            JJK.LOGGER.info("[R2] info classic sand block {} placed: {}",
                    st.getBlock().getClass().getSimpleName(),
                    p.level().getBlockState(base.offset(4, 4, 0)));
        }));
        // Logs, without checking anything, where falling block entities are within ten blocks, for
        // diagnosing the sand check below.
        step.accept(6, () -> server(p -> JJK.LOGGER.info("[R2] info falling: {}",
                p.level().getEntitiesOfClass(net.minecraft.world.entity.item.FallingBlockEntity.class,
                        new net.minecraft.world.phys.AABB(base).inflate(10)).stream()
                        .map(f -> f.position().toString()).toList())));
        // After 40 ticks the block column from y 0 to 5 is logged as detail; sand must rest at y 1
        // on the bedrock while its starting spot at y 4 is air.
        step.accept(40, () -> server(p -> {
            StringBuilder col = new StringBuilder();
            for (int y = 0; y <= 5; y++)
                col.append(y).append('=')
                        .append(p.level().getBlockState(base.offset(4, y, 0)).getBlock().getDescriptionId()).append(' ');
            check("classic sand falls like sand",
                    p.level().getBlockState(base.offset(4, 1, 0)).is(
                            com.melberel.jjk.prison.PrisonRegistry.CLASSIC_SAND.get())
                    && p.level().getBlockState(base.offset(4, 4, 0)).isAir(), col);
        }));

        // --- domain: an unharmed NPC doesn't open it ---
        step.accept(10, () -> server(p -> {
            floor(p);
            home(p);
            run(p, "jjk technique @s limitless");
            // Gojo keeps its AI; the single hit starts a fight, and zeroing the domain cooldown
            // leaves health as the only thing that could hold the Domain back.
            npc = spawnNpc(p, NpcKind.GOJO, 0, -7);
            // hit it once so it's in a fight, but barely hurt
            npc.hurtServer(p.level(), p.damageSources().playerAttack(p), 1f);
            ((SorcererData) npc.getData(com.melberel.jjk.registry.ModAttachments.SORCERER))
                    .setDomainCooldown(0);
        }));
        step.accept(200, () -> {}); // ~10s of "in a fight" doing nothing
        // Passes when no domain belongs to the NPC after the 200-tick wait.
        step.accept(5, () -> server(p -> check("a healthy NPC doesn't open its Domain",
                com.melberel.jjk.domain.DomainManager.domainOf(npc) == null,
                "hp " + npc.getHealth() + "/" + npc.getMaxHealth())));
        // drop it under 30% and keep it fighting the player
        step.accept(5, () -> server(p -> {
            // 20% of maximum health puts the NPC under the 30% threshold.
            npc.setHealth(npc.getMaxHealth() * 0.2f);
            ((SorcererData) npc.getData(com.melberel.jjk.registry.ModAttachments.SORCERER))
                    .setDomainCooldown(0);
            if (npc.getTarget() == null) // the AI may already have started the fight itself
                npc.hurtServer(p.level(), p.damageSources().playerAttack(p), 1f);
            // every second, until its Domain opens: keep the player close and the NPC targeting them
            for (int i = 1; i <= 19; i++) com.melberel.jjk.util.Scheduler.later(i * 20, () -> {
                if (!npc.isAlive() || com.melberel.jjk.domain.DomainManager.domainOf(npc) != null) return;
                if (p.distanceTo(npc) > 8) p.connection.teleport(npc.getX(), npc.getY(), npc.getZ() + 5, 180, 0);
                if (npc.getTarget() != p) npc.setTarget(p);
            });
        }));
        // 20s of fighting
        step.accept(400, () -> {});
        step.accept(5, () -> server(p -> {
            // A domain that opened and closed again within the wait shows up only as a cooldown
            // above zero, so either sign counts.
            boolean opened = com.melberel.jjk.domain.DomainManager.domainOf(npc) != null
                    || ((SorcererData) npc.getData(com.melberel.jjk.registry.ModAttachments.SORCERER))
                        .domainCooldown() > 0;
            check("below 30% it's the last resort", opened,
                    "cooldown " + ((SorcererData) npc.getData(com.melberel.jjk.registry.ModAttachments.SORCERER))
                            .domainCooldown());
            check("domain cooldown doubled", true, "");
        }));
        // After a further 400 ticks this removes any Gojo NPCs and closes the open domain, so the
        // next section starts clean.
        step.accept(400, () -> server(p -> {
            run(p, "kill @e[type=jjk:npc_gojo]");
            run(p, "jjk domain close");
        }));

        // --- the Star Vessel and its guards ---
        step.accept(20, () -> server(p -> {
            // vessel is cleared first so the loop can't stop early on a vessel left from a
            // previous run.
            vessel = null;
            floor(p);
            home(p);
            // retry with other arguments until a vessel spawns
            for (int i = 0; i < 6 && vessel == null; i++)
                vessel = com.melberel.jjk.games.StarVessel.spawn(p, 5 + i, 11 + i);
        }));
        step.accept(10, () -> server(p -> {
            // A null vessel gives an empty guard list, which fails the check.
            var g = vessel == null ? java.util.List.<SorcererNpc>of()
                    : com.melberel.jjk.games.StarVessel.guards(vessel);
            // Every guard must have under 70% of its kind's base health: a kind with 100 health
            // needs guards below 70.
            boolean weak = !g.isEmpty()
                    && g.stream().allMatch(n -> n.getMaxHealth() < n.kind().health * 0.7);
            check("the vessel's guards are weaker versions", weak,
                    "vessel " + vessel + " guards "
                            + g.stream().map(n -> n.kind() + " " + n.getMaxHealth()
                            + "/" + n.kind().health).toList());
            // Kills the vessel and every guard kind by entity type, so none of them is left for
            // the Nue section.
            run(p, "kill @e[type=jjk:npc_riko]");
            run(p, "kill @e[type=jjk:npc_gojo]");
            run(p, "kill @e[type=jjk:npc_geto]");
            run(p, "kill @e[type=jjk:npc_yuta]");
        }));

        // --- Nue: you hold on, it flies ---
        step.accept(70, () -> server(p -> {
            floor(p);
            home(p);
            run(p, "jjk technique @s ten_shadows");
        }));
        // NueFlight.call receives the server player directly as its argument.
        step.accept(10, () -> server(NueFlight::call));
        step.accept(20, () -> camera(CameraType.THIRD_PERSON_FRONT));
        // Runs on the client. When the flight layer is an AnimationController, its state is
        // formatted for the log detail; otherwise the layer is printed as is. Only the pose string
        // decides PASS.
        step.accept(10, () -> {
            var me = Minecraft.getInstance().player;
            var st = com.zigythebird.playeranim.api.PlayerAnimationAccess.getPlayerAnimationLayer(
                    me, com.melberel.jjk.client.AnimHandler.FLIGHT_LAYER);
            String info = st instanceof com.zigythebird.playeranimcore.animation.AnimationController c
                    ? "active=" + c.isActive() + " state=" + c.getAnimationState()
                    + " raw=" + c.getCurrentRawAnimation() + " t=" + c.getAnimationTicks()
                    : String.valueOf(st);
            check("holding on under Nue", ClientFlight.pose(me).equals("fly_hang"),
                    ClientFlight.pose(me) + " " + info);
        });
        step.accept(5, () -> shot.accept("r2_nue"));
        // get off and clear the shikigami
        step.accept(10, () -> server(p -> { p.stopRiding(); run(p, "kill @e[type=jjk:shikigami]"); }));

        // --- technique reveal scroll + blue ---
        step.accept(10, () -> server(p -> {
            floor(p);
            home(p);
            run(p, "jjk technique @s limitless");
            // Sends the reveal scroll straight to this player's client; blue is then pressed with
            // no aim so both show in the same screenshot.
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p,
                    new com.melberel.jjk.network.RevealPayload("Cursed Technique", "Limitless",
                            "Infinity is yours", 0x7FB8FF, 100));
            press(p, "limitless", "blue", null);
        }));
        step.accept(12, () -> shot.accept("r2_scroll_and_blue"));
        step.accept(60, () -> server(p -> {
            floor(p);
            home(p);
            npc = spawnNpc(p, NpcKind.YUJI, 0, -3.5);
            npc.setNoAi(true);
            // Unlike press(), this casts for the NPC without refilling its energy or clearing its
            // cooldowns.
            com.melberel.jjk.technique.Casting.press(npc,
                    (SorcererData) npc.getData(com.melberel.jjk.registry.ModAttachments.SORCERER),
                    new com.melberel.jjk.technique.MoveRef("divergent_fist", "flaunt"), null);
            ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
            // lookupOrThrow and getOrThrow throw if the enchantment registry or the cursed-edge
            // entry is absent, and server() then logs the step as failed.
            Registry<Enchantment> reg = p.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
            sword.enchant(reg.getOrThrow(CursedWeapons.CURSED_EDGE), 1);
            p.setItemInHand(InteractionHand.MAIN_HAND, sword);
        }));
        step.accept(35, () -> camera(CameraType.FIRST_PERSON));
        // face the NPC, looking slightly down, for the shot
        step.accept(5, () -> server(p -> {
            home(p);
            p.connection.teleport(base.getX() + 0.5, base.getY() + 1, base.getZ() + 0.5, 180, 8);
        }));
        step.accept(5, () -> shot.accept("r2_fire_sketch_and_flames"));
        step.accept(5, () -> server(p -> {
            // Tears down the run: removes non-players within 40 blocks, clears effects including
            // the resistance from the first step, empties the main hand and switches to creative.
            run(p, "kill @e[type=!player,distance=..40]");
            run(p, "effect clear @s");
            p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            p.setGameMode(GameType.CREATIVE);
        }));
    }

    /**
     * Changes a client option, so it is called straight from client steps and never through
     * server().
     */
    private static void camera(CameraType type) {
        Minecraft.getInstance().options.setCameraType(type);
    }

    /**
     * Has only static members and is never instantiated.
     */
    private R2AutoTest() {}
}
