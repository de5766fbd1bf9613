/*
 * Runs a scripted in-game test: plan queues actions with delays through the caller's step sink,
 * sends chat commands through command, and runs server-side work through server(), which hands the
 * single-player server's first player to a lambda on the server thread. Results are only logged as
 * PASS or FAIL by check, so a failed check does not stop later steps. Static fields carry state
 * between steps: the sinks set by plan, the FOV baseline, the nail count and the dummy zombie.
 * Steps depend on what earlier ones set up (technique, level, dummy, nails), so their queued order
 * matters.
 */
package com.melberel.jjk.client;

import java.util.Set;

/** Checks under autotest: the FOV ignores Slowness and Speed, Show of Force
 *  survives hits and ends at 30 s, the hairpin plays its sign and detonates stray nails,
 *  domains block nausea and blindness, the technique roll reaches every kit, and
 *  /jjk side is gone. */
public final class B1AutoTest {

    /**
     * Set by plan before any step is queued; the step helper and every queued lambda go through
     * these sinks.
     */
    private static java.util.function.BiConsumer<Integer, Runnable> step;
    private static java.util.function.Consumer<String> command;
    /** a dummy zombie for technique targets */
    private static net.minecraft.world.entity.monster.zombie.Zombie dummy;

    private B1AutoTest() {}

    /**
     * Delegates to the stored sink, so it only works after plan has assigned step.
     */
    private static void step(int delay, Runnable r) { step.accept(delay, r); }

    /**
     * Queues the work on the integrated server thread and passes the first listed player.
     * Exceptions, including an empty player list or a missing move, are logged as a failed step
     * and not rethrown, so the remaining steps still run.
     */
    private static void server(java.util.function.Consumer<net.minecraft.server.level.ServerPlayer> r) {
        net.minecraft.client.server.IntegratedServer server =
                net.minecraft.client.Minecraft.getInstance().getSingleplayerServer();
        server.execute(() -> {
            try {
                r.accept(server.getPlayerList().getPlayers().getFirst());
            } catch (Exception e) {
                com.melberel.jjk.JJK.LOGGER.error("[B1] step failed", e);
            }
        });
    }

    /**
     * Records a result in the log only; nothing is thrown or counted, so a FAIL has to be found in
     * the log.
     */
    private static void check(String what, boolean ok, Object detail) {
        com.melberel.jjk.JJK.LOGGER.info("[B1] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /**
     * Linear search of the player's moves by move id, returning the first match; an unknown id
     * throws, and inside server() that surfaces as a logged step failure.
     */
    private static com.melberel.jjk.technique.MoveRef move(
            com.melberel.jjk.sorcerer.SorcererData d, String id) {
        for (var r : d.allMoves()) {
            if (r.move().equals(id)) return r;
        }
        throw new IllegalStateException("no move " + id);
    }

    public static void plan(java.util.function.BiConsumer<Integer, Runnable> stepSink,
            java.util.function.Consumer<String> cmd, java.util.function.Consumer<String> shot) {
        // Stored in statics so the step helper and the lambdas queued below can reach them.
        step = stepSink;
        command = cmd;
        step(5, () -> command.accept("gamemode survival"));
        step(5, () -> command.accept("time set day"));
        step(5, () -> command.accept("jjk technique @s limitless"));
        step(5, () -> command.accept("jjk level @s 40"));

        // Slowness and Speed must not change the FOV
        step(15, () -> command.accept("effect clear @s"));
        // Baseline FOV taken with no effects active; both effect checks compare against it.
        step(5, () -> base = com.melberel.jjk.client.ClientFx.lastFovOut);
        step(15, () -> command.accept("effect give @s slowness 5 4"));
        // Passes only if the vanilla value really moved (below base by more than 0.05) while the
        // output stayed within 0.02 of base, so a Slowness effect that never applied cannot pass.
        step(5, () -> check("fov ignores slowness",
                Math.abs(com.melberel.jjk.client.ClientFx.lastFovOut - base) < 0.02f
                        && com.melberel.jjk.client.ClientFx.lastFovIn < base - 0.05f,
                "base=" + base + " vanilla=" + com.melberel.jjk.client.ClientFx.lastFovIn
                        + " ours=" + com.melberel.jjk.client.ClientFx.lastFovOut));
        step(5, () -> command.accept("effect clear @s"));
        step(15, () -> command.accept("effect give @s speed 5 3"));
        // Same test mirrored: Speed must raise the vanilla FOV above base by more than 0.05 while
        // the output holds.
        step(5, () -> check("fov ignores speed",
                Math.abs(com.melberel.jjk.client.ClientFx.lastFovOut - base) < 0.02f
                        && com.melberel.jjk.client.ClientFx.lastFovIn > base + 0.05f,
                "base=" + base + " vanilla=" + com.melberel.jjk.client.ClientFx.lastFovIn
                        + " ours=" + com.melberel.jjk.client.ClientFx.lastFovOut));
        step(5, () -> command.accept("effect clear @s"));

        // spawn a dummy + open Show of Force
        step(5, () -> server(p -> {
            var lvl = p.level();
            // The dummy stands 3 blocks along +X, has no AI so it stays put, and is kept from
            // despawning so it survives until the final step discards it.
            dummy = net.minecraft.world.entity.EntityTypes.ZOMBIE.create(lvl,
                    net.minecraft.world.entity.EntitySpawnReason.COMMAND);
            dummy.setPos(p.getX() + 3, p.getY(), p.getZ());
            dummy.setNoAi(true);
            dummy.setPersistenceRequired();
            lvl.addFreshEntity(dummy);
            var d = com.melberel.jjk.sorcerer.SorcererManager.data(p);
            com.melberel.jjk.technique.Casting.press(p, d, move(d, "flaunt"), null);
        }));
        step(10, () -> server(p -> {
            var d = com.melberel.jjk.sorcerer.SorcererManager.data(p);
            p.attack(dummy); // hit it once
            // Cooldown and CE are reset first so Blue is not refused, which makes the hit and Blue
            // the only things under test.
            d.setCooldown(move(d, "blue").key(), 0);
            d.setCe(d.maxCe());
            com.melberel.jjk.technique.Casting.press(p, d, move(d, "blue"), dummy); // Blue too
            com.melberel.jjk.technique.Casting.release(p, d, move(d, "blue"), dummy);
        }));
        step(80, () -> {}); // ~4 s
        // A step's delay runs after its action: this check comes about 5 s after opening (after
        // the hit and Blue), and the next one 560 ticks later, about 33 s after opening.
        step(560, () -> server(p -> {
            var d = com.melberel.jjk.sorcerer.SorcererManager.data(p);
            check("show of force survives attacks/moves",
                    d.toggled(move(d, "flaunt").key()), "after hit + Blue");
        }));
        // Past the 30 s, the toggle must be off.
        step(5, () -> server(p -> {
            var d = com.melberel.jjk.sorcerer.SorcererManager.data(p);
            check("show of force ends at 30 s",
                    !d.toggled(move(d, "flaunt").key()), "~31 s");
        }));

        // nails: switch to straw doll
        step(5, () -> command.accept("jjk technique @s straw_doll"));
        // look down so the nails land in the ground
        step(5, () -> command.accept("tp @s ~ ~ ~ 0 70"));
        // Three casts, one step apart, each with cooldown and CE reset so none is blocked; the
        // lambda does not use i.
        for (int i = 0; i < 3; i++) {
            step(30, () -> server(p -> {
                var d = com.melberel.jjk.sorcerer.SorcererManager.data(p);
                var nails = move(d, "nails");
                d.setCooldown(nails.key(), 0);
                d.setCe(d.maxCe());
                com.melberel.jjk.technique.Casting.press(p, d, nails, null);
                com.melberel.jjk.technique.Casting.release(p, d, nails, null);
            }));
        }
        step(5, () -> server(p -> {
            // Count taken just before the hairpin cast, so the later check compares the same area
            // before and after.
            nailsBefore = strayNails(p);
            var d = com.melberel.jjk.sorcerer.SorcererManager.data(p);
            var hp = move(d, "hairpin");
            d.setCooldown(hp.key(), 0);
            d.setCe(d.maxCe());
            com.melberel.jjk.technique.Casting.press(p, d, hp, null);
            com.melberel.jjk.technique.Casting.release(p, d, hp, null);
        }));
        // Following the step timing above, this runs about 5 ticks after the hairpin cast, and the
        // let-go check about 45 ticks after it.
        step(40, () -> check("hairpin sign plays",
                "hand_sign".equals(AnimHandler
                        .current(net.minecraft.client.Minecraft.getInstance().player)),
                AnimHandler
                        .current(net.minecraft.client.Minecraft.getInstance().player)));
        step(5, () -> server(p -> {
            // Requiring a nonzero before-count keeps the check from passing when no nails landed
            // at all.
            check("hairpin detonates ground nails",
                    nailsBefore > 0 && strayNails(p) == 0,
                    "before=" + nailsBefore + " after=" + strayNails(p));
        }));
        step(5, () -> check("hairpin sign lets go",
                AnimHandler
                        .current(net.minecraft.client.Minecraft.getInstance().player).isEmpty(),
                "'" + AnimHandler
                        .current(net.minecraft.client.Minecraft.getInstance().player) + "'"));



        // domain: full CE, spawn a zombie, open
        step(5, () -> command.accept("jjk technique @s limitless"));
        step(5, () -> command.accept("tp @s ~ ~ ~ 0 0"));
        // CE, move cooldowns and the domain cooldown are all cleared so tryExpand is not refused;
        // the zombie 5 blocks along +Z gives the domain a target.
        step(5, () -> server(p -> {
            var d = com.melberel.jjk.sorcerer.SorcererManager.data(p);
            d.setCe(d.maxCe());
            d.clearCooldowns();
            d.setDomainCooldown(0);
            var lvl = p.level();
            var t = net.minecraft.world.entity.EntityTypes.ZOMBIE.create(lvl,
                    net.minecraft.world.entity.EntitySpawnReason.COMMAND);
            t.setPos(p.getX(), p.getY(), p.getZ() + 5);
            t.setNoAi(true);
            lvl.addFreshEntity(t);
            com.melberel.jjk.domain.DomainManager.tryExpand(p, d.technique());
        }));
        step(240, () -> {}); // then, inside: check it blocks nausea and blindness



        step(5, () -> server(p -> {
            boolean inside = com.melberel.jjk.domain.DomainManager.at(p.level(), p.position()) != null;
            // The effects are checked in the same call that adds them, so the check passes only if
            // the domain refuses them or removes them at once.
            p.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.NAUSEA, 200));
            p.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.BLINDNESS, 200));
            check("no nausea/blindness in a domain",
                    inside
                            && !p.hasEffect(net.minecraft.world.effect.MobEffects.NAUSEA)
                            && !p.hasEffect(net.minecraft.world.effect.MobEffects.BLINDNESS),
                    "inside=" + inside
                            + " nausea=" + p.hasEffect(net.minecraft.world.effect.MobEffects.NAUSEA)
                            + " blind=" + p.hasEffect(net.minecraft.world.effect.MobEffects.BLINDNESS));
        }));



        // technique roll reaches shrine, disaster flames and limitless
        step(5, () -> server(p -> {
            // A fixed seed makes the 5000 rolls repeatable, so a missing technique fails the same
            // way on every run.
            var r = net.minecraft.util.RandomSource.create(3);
            Set<String> seen = new java.util.HashSet<>();
            for (int i = 0; i < 5000; i++) {
                seen.addAll(com.melberel.jjk.sorcerer.TechniqueRoll
                        .rollTechniques(r, 0f, null));
            }
            check("rolls include all techniques",
                    seen.contains("shrine") && seen.contains("disaster_flames")
                            && seen.contains("limitless"), seen);
        }));

        step(5, () -> server(p -> {
            // Removes the dummy from the Show of Force step; null means its spawn step failed.
            if (dummy != null) dummy.discard();
            var cmds = p.level().getServer().getCommands();
            // If the jjk node itself were absent, getChild would return null and the second call
            // would throw, which server() logs as a step failure.
            boolean noSideCmd = cmds.getDispatcher().getRoot()
                    .getChild("jjk").getChild("side") == null;
            check("no /jjk side", noSideCmd, "");
        }));
        step(5, () -> shot.accept("b1_done"));
    }

    /**
     * Shared between steps: base is written by the FOV baseline step, and nailsBefore by the
     * hairpin step and read by the detonation check.
     */
    private static float base;
    private static int nailsBefore;

    /**
     * Counts item-display entities tagged jjk_stray_nail within 40 blocks of the player's bounding
     * box.
     */
    private static int strayNails(net.minecraft.server.level.ServerPlayer p) {
        return p.level().getEntitiesOfClass(net.minecraft.world.entity.Display.ItemDisplay.class,
                p.getBoundingBox().inflate(40),
                e -> e.entityTags().contains("jjk_stray_nail")).size();
    }
}
