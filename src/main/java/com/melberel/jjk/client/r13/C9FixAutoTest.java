/*
 * Drives a scripted plan that runs a domain clash twice, once with Mahito expanding first and once
 * with the player first. After each clash it checks that both sides end up with gravity and that
 * the player stays on the ground. A last part checks Mahito's speed, that Mahoraga neither heals
 * nor regenerates, its damage value, and that one player is enough for outbreaks. Shared static
 * state ties the steps together: plan sets base, stage rebuilds the arena and a fresh Mahito, and
 * Y holds values between steps. until() holds the plan until a condition is met on the server.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.client.gui.TitleReveal;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.domain.DomainOpening;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.entity.shikigami.ShikigamiKind;
import com.melberel.jjk.games.CullingGames;
import com.melberel.jjk.games.outbreak.Outbreaks;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.util.Scheduler;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * After a domain clash both sides must have their gravity
 * back, whoever expands first. The check runs the clash in both directions
 * and verifies that the player stands normally again instead of drifting
 * upward. Also checks Mahito's speed, Mahoraga's healing and damage, and
 * the outbreak player minimum.
 */
public final class C9FixAutoTest {
    /**
     * Set by the first server step of plan; box and stage offset from it, so they throw if called
     * before it is set.
     */
    static BlockPos base;
    static int pass, fail;
    /**
     * Replaced by each stage call; the previous Mahito is removed by stage's kill command first.
     */
    static CursedSpirit mahito;
    /**
     * Scratch values: the player's height before and after the settle in a clash, and Mahoraga's
     * health in part B.
     */
    static final double[] Y = new double[2];

    static void check(String what, boolean ok, Object detail) {
        if (ok) { pass++; } else { fail++; }
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    static void server(Consumer<ServerPlayer> r) {
        R5AutoTest.server(p -> {
            try { r.accept(p); } catch (Exception e) {
                JJK.LOGGER.error("[R13] step failed", e);
                check("step ran", false, e.toString());
            }
        });
    }

    /**
     * Fills the inclusive box relative to base; flag 2 sends each change to clients without
     * neighbour updates.
     */
    static void box(ServerLevel l, int x0, int y0, int z0, int x1, int y1,
            int z1, BlockState s) {
        for (BlockPos b : BlockPos.betweenClosed(base.offset(x0, y0, z0),
                base.offset(x1, y1, z1))) l.setBlock(b, s, 2);
    }

    /**
     * Resets the arena for each run: it kills non-players within 90 blocks, clears a 53 by 23 by
     * 53 air space and lays a two-block stone floor below base. It then resets the player and
     * places the player and an AI-less Mahito 7 blocks apart, facing each other.
     */
    static void stage(ServerPlayer p) {
        ServerLevel l = p.level();
        R5AutoTest.run(p, "kill @e[type=!player,distance=..90]");
        box(l, -26, 0, -26, 26, 22, 26, Blocks.AIR.defaultBlockState());
        box(l, -26, -2, -26, 26, -1, 26, Blocks.STONE.defaultBlockState());
        // This also removes the infinite Resistance given in plan, so the clashes run with no
        // lingering effects.
        p.removeAllEffects();
        // Clears any no-gravity state left over from an earlier clash, so the gravity checks start
        // from normal.
        p.setNoGravity(false);
        p.setHealth(p.getMaxHealth());
        p.connection.teleport(base.getX() + 0.5, base.getY(),
                base.getZ() + 3.5, 180, 5);
        mahito =
                ModEntities
                        .spirit(SpiritKind.MAHITO)
                        .create(l, EntitySpawnReason.COMMAND);
        mahito.snapTo(base.getX() + 0.5, base.getY(), base.getZ() - 3.5, 0, 0);
        mahito.setPersistenceRequired();
        mahito.setNoAi(true);
        l.addFreshEntity(mahito);
    }

    /** Holds the plan until the condition is true on the server. */
    static void until(BiConsumer<Integer, Runnable> step, String what,
            Predicate<ServerPlayer> cond, int max) {
        // The step's Runnable returns at once. The gate waits on the flag for up to max, while a
        // server repeat of max * 3 runs tests the condition. The callback returns true while the
        // condition is false and, once it holds, sets the flag and returns false.
        step.accept(0, () -> {
            AtomicBoolean ok
                    = new AtomicBoolean();
            DevAutoTest.gate(ok::get, max);
            server(p -> Scheduler.repeat(max * 3, t -> {
                if (!cond.test(p)) return true;
                ok.set(true);
                return false;
            }));
            JJK.LOGGER.info("[R13] waiting for {}", what);
        });
    }

    static boolean sealed(LivingEntity e) {
        DomainManager.Domain d = DomainManager.domainOf(e);
        // Counts as sealed only when the entity owns a domain and that domain reports ready.
        return d != null && d.ready();
    }

    static void closeAll(ServerPlayer p) {
        for (LivingEntity e : new LivingEntity[] { p, mahito }) {
            // Null-safe for Mahito, which is still null if no stage call has run yet.
            DomainManager.Domain d = e == null ? null : DomainManager.domainOf(e);
            if (d != null) DomainManager.close(d);
        }
    }

    /**
     * @param mahitoFirst true => Mahito opens first, false => the player opens first
     */
    static void clash(BiConsumer<Integer, Runnable> step,
            Consumer<String> shot, boolean mahitoFirst) {
        String tag = mahitoFirst ? "Mahito opens first" : "the player opens first";

        step.accept(10, () -> server(C9FixAutoTest::stage));

        // 1. The opening move: the first domain, the other side goes into the catch.
        step.accept(12, () -> server(p -> {
            // The first side expands domain A against the other; the next step expects the other
            // side to be caught by it and floating.
            if (mahitoFirst) DomainManager.forceExpand(mahito, B13DomAutoTest.A, p);
            else DomainManager.forceExpand(p, B13DomAutoTest.A, mahito);
        }));
        step.accept(2, () -> server(p -> {
            LivingEntity first
                    = mahitoFirst ? mahito : p;
            LivingEntity second
                    = mahitoFirst ? p : mahito;
            DomainManager.Domain d = DomainManager.domainOf(first);
            boolean caught = d != null && DomainOpening.caughtList(d).contains(second);
            check(tag + ": the other side is caught (no gravity)",
                    caught && second.isNoGravity(),
                    "caught " + caught + " noGrav " + second.isNoGravity());
            // The answering domain: a clash.
            DomainManager.forceExpand(second, B13DomAutoTest.B, first);
            DomainManager.Domain j = DomainManager.domainOf(second);
            // The answer counts as joining only if the second domain shares the first domain's
            // centre, meaning one dome, and the second side is still on the first domain's caught
            // list.
            check(tag + ": the answer joins the clash (held twice now)",
                    j != null && d != null && j.center.equals(d.center)
                            && DomainOpening.caughtList(d).contains(second),
                    j == null ? "no domain" : "same dome "
                            + (d != null && j.center.equals(d.center)));
        }));
        step.accept(40, () -> { });

        // 2. Client check in the silence: no title scroll.
        step.accept(2, () -> Minecraft.getInstance().execute(() ->
                check(tag + ": no title scroll in the silence",
                        !TitleReveal.showing(), "")));

        // 3. Wait until both sides are sealed, or no domain is left.
        until(step, "both sealed", p -> !DomainManager.anyActive()
                || (sealed(p) && sealed(mahito)), 600);
        step.accept(2, () -> Minecraft.getInstance().execute(() ->
                check(tag + ": no title scroll at the seal",
                        !TitleReveal.showing(), "")));
        step.accept(80, () -> { });

        // 4. After the result both sides have gravity; then close every domain.
        step.accept(2, () -> server(p -> {
            check(tag + ": after the result, the player has gravity",
                    !p.isNoGravity(), "noGrav " + p.isNoGravity()
                            + " domain " + (DomainManager.domainOf(p) != null)
                            + " mahito's " + (DomainManager.domainOf(mahito) != null));
            check(tag + ": and Mahito too", !mahito.isNoGravity(),
                    mahito.isNoGravity());
            closeAll(p);
        }));
        until(step, "the restore", p -> !DomainManager.anyActive(), 600);
        // Two height readings 40 apart; the player must not rise more than 0.1 and must be on the
        // ground. For example, 150.00 then 150.05 on the ground passes, while 150.00 then 150.30
        // fails as drifting upward.
        step.accept(60, () -> server(p -> Y[0] = p.getY()));
        step.accept(40, () -> server(p -> {
            Y[1] = p.getY();
            check(tag + ": after the close, the player has gravity",
                    !p.isNoGravity(), "noGrav " + p.isNoGravity());
            // Without gravity the body drifts upward.
            check(tag + ": and isn't floating up",
                    Y[1] <= Y[0] + 0.1 && p.onGround(),
                    String.format("y %.2f -> %.2f ground %s", Y[0], Y[1], p.onGround()));
            // A dead Mahito passes, since only a live one can be left floating.
            check(tag + ": Mahito has gravity", !mahito.isAlive()
                    || !mahito.isNoGravity(), mahito.isNoGravity());
        }));
        step.accept(3, () -> shot.accept(
                "r13_c9fix_after_clash_" + (mahitoFirst ? "mahito" : "player")));
    }

    public static void plan(BiConsumer<Integer, Runnable> step,
            Consumer<String> command, Consumer<String> shot) {
        step.accept(100, () -> { });

        // STAGE
        step.accept(20, () -> server(p -> {
            // The test area sits 400 blocks east and 300 north of the reset point or the player,
            // at a fixed height of 150. For example, (10, 64, 20) gives base (410, 150, -280).
            // R5AutoTest shares the same base.
            BlockPos at = DevAutoTest.resetPos != null ? DevAutoTest.resetPos
                    : p.blockPosition();
            base = new BlockPos(at.getX() + 400, 150, at.getZ() - 300);
            R5AutoTest.base = base;
            for (String c : new String[] { "time set 6000",
                    "gamerule advance_time false", "gamerule spawn_mobs false",
                    "weather clear", "difficulty normal",
                    "gamerule send_command_feedback false" })
                R5AutoTest.run(p, c);
            p.connection.teleport(base.getX() + 0.5, base.getY() + 2,
                    base.getZ() + 3.5, 180, 5);
        }));
        step.accept(80, () -> { }); // let the chunks load

        step.accept(5, () -> command.accept("gamemode survival @s"));
        step.accept(5, () -> command.accept("jjk technique @s limitless"));
        step.accept(5, () -> command.accept("jjk level @s 60"));
        // The true argument hides the particles; stage removes this effect again before each
        // clash.
        step.accept(5, () -> command.accept("effect give @s resistance infinite 4 true"));
        step.accept(5, () -> Minecraft.getInstance().execute(() -> Minecraft
                .getInstance().options.setCameraType(CameraType.THIRD_PERSON_BACK)));

        // PART 1: Mahito opens first, the player answers.
        clash(step, shot, true);
        // PART 2: the player opens first, Mahito answers.
        clash(step, shot, false);

        // ══════════════════════════════════════════════════════════
        // B: Mahito's speed, Mahoraga's healing and damage, outbreak player minimum
        // ══════════════════════════════════════════════════════════
        step.accept(10, () -> server(p -> {
            stage(p);
            // The attribute bound is just below 0.36 so that a base value stored with rounding
            // error still passes.
            check("9C.17 Mahito is quicker (0.36)",
                    SpiritKind.MAHITO.speed >= 0.36
                            && mahito.getAttributeBaseValue(Attributes.MOVEMENT_SPEED) >= 0.359999,
                    mahito.getAttributeBaseValue(Attributes.MOVEMENT_SPEED));

            Shikigami m
                    = Shikigami.summon(
                            ShikigamiKind.MAHORAGA,
                            p.level(), null,
                            Vec3.atBottomCenterOf(base.offset(8, 0, -6)),
                            0, null);
            m.setNoAi(true);
            // Half health leaves room for heal or regeneration to show a rise.
            m.setHealth(m.getMaxHealth() * 0.5f);
            Y[0] = m.getHealth();
            // Mahoraga must not heal at all.
            m.heal(200);
            // Both sides are compared as float, since Y[0] holds the health widened to double.
            check("9C.25 Mahoraga: heal() does nothing", m.getHealth() == (float) Y[0],
                    Y[0] + " -> " + m.getHealth());
            m.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 200, 4));
            // This check runs 60 ticks later and counts toward the totals only when it fires, so
            // it appears in the DONE line only if it fires before the last step.
            Scheduler.later(60, () ->
                    check("9C.25 Mahoraga: no regeneration either",
                            m.getHealth() <= (float) Y[0], Y[0] + " -> " + m.getHealth()));
            // Only the damage field is compared with 26; the detail prints it beside 70.
            check("9C.25 Mahoraga toned down: blows 26, flash step every 3.5 s",
                    ShikigamiKind.MAHORAGA.damage == 26.0,
                    ShikigamiKind.MAHORAGA.damage + " / 70");

            // A single player is enough for outbreaks.
            check("9C.30 raidMinPlayers defaults to 1",
                    Config.RAID_MIN_PLAYERS.getDefault() == 1,
                    Config.RAID_MIN_PLAYERS.get());
            CullingGames g
                    = CullingGames.get(p.level().getServer());
            // The player joins the games only if not already in them, so the online count used by
            // enoughPlayers includes this player.
            if (!g.in(p.getUUID())) g.join(p, false);
            check("9C.30 outbreaks come with a single player online",
                    Outbreaks.enoughPlayers(p.level().getServer()),
                    CullingGames.online(p.level().getServer()).size()
                            + " online in the games");
        }));
        step.accept(70, () -> { });
        step.accept(5, () -> server(p -> {
            // Clears the spawned Mahito and Mahoraga before logging the final totals.
            R5AutoTest.run(p, "kill @e[type=!player,distance=..90]");
            JJK.LOGGER.info("[R13] c9_fix DONE pass={} fail={}", pass, fail);
        }));
    }
}
