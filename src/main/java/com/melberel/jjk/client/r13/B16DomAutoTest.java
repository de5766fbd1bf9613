/*
 * Registers the domain checks as a sequence of steps, each handed to the `step` callback with a
 * number and an action, and empty actions only spend that number as a wait. Server-side actions
 * run through `B13DomAutoTest.server`, and staging, opening, restoring and polling reuse that
 * class's helpers. The actions run later than `plan` itself, so entities created in one step are
 * passed to later steps through the shared map `V`. Every `check` adds to the `pass` or `fail`
 * totals, and the last step logs both.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;

/**
 * The {@code b16_domain} checks.
 *
 * <p>A domain whose clock has run out still stays open for its minimum time, two openers
 * of the same grade both shatter, an enemy's domain takes a Limitless player's Infinity
 * away, and Coffin of the Iron Mountain burns whoever is inside.
 */
public final class B16DomAutoTest {
    private B16DomAutoTest() {
    }

    static int pass;
    static int fail;

    /**
     * Adds one to `pass` or to `fail`, then logs one line with PASS or FAIL, the label and the
     * detail. The final step logs the totals.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++;
        else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /**
     * Delegates to `B13DomAutoTest.server`, so these steps behave the same as that class's steps.
     */
    static void server(java.util.function.Consumer<net.minecraft.server.level.ServerPlayer> r) {
        B13DomAutoTest.server(r);
    }

    /**
     * Carries values between steps, because each lambda runs after `plan` has returned. The keys
     * are "h", "a", "b", "j", "v", "hp" and "sealedAge". Later sections overwrite "h".
     */
    static final java.util.Map<String, Object> V = new java.util.HashMap<>();

    /**
     * Unchecked cast. A missing key gives null, and a wrong type only fails where the caller uses
     * the value.
     */
    @SuppressWarnings("unchecked")
    static <T> T get(String k) {
        return (T) V.get(k);
    }

    /** A domain this short, so the proof does not sit on the ground for a minute. */
    static final com.melberel.jjk.domain.DomainSpec SHORT = com.melberel.jjk.domain.DomainSpec.builder(
                    "r16_short", "Short Test")
            .subtitle("短").style(com.melberel.jjk.domain.DomainStyle.TIDE).color(0x3080FF)
            .radius(14).seconds(1f).timing(40, 14, 22).build();
    /**
     * The two clash domains share the same radius, seconds and timing and differ only in id,
     * subtitle, style and colour. Their 60 seconds keep the clock from closing them during the
     * clash, so the clash result decides what happens.
     */
    static final com.melberel.jjk.domain.DomainSpec CA = com.melberel.jjk.domain.DomainSpec.builder(
                    "r16_ca", "Clash A")
            .subtitle("甲").style(com.melberel.jjk.domain.DomainStyle.SHRINE).color(0xE03030)
            .radius(14).seconds(60f).timing(40, 14, 22).build();
    static final com.melberel.jjk.domain.DomainSpec CB = com.melberel.jjk.domain.DomainSpec.builder(
                    "r16_cb", "Clash B")
            .subtitle("乙").style(com.melberel.jjk.domain.DomainStyle.VERDANT).color(0x30E060)
            .radius(14).seconds(60f).timing(40, 14, 22).build();

    /** Builds the test plan. */
    public static void plan(java.util.function.BiConsumer<Integer, Runnable> step,
                            java.util.function.Consumer<String> command,
                            java.util.function.Consumer<String> shot) {
        // Level the player up and set up the test spot.
        step.accept(40, () -> server(p -> com.melberel.jjk.client.R5AutoTest.run(p, "jjk level @s 30")));
        // Only a wait after the level-up command.
        step.accept(100, () -> {
        });
        step.accept(20, () -> server(p -> {
            // Stages at `resetPos` when one is set, otherwise at the player's block. The Y is
            // fixed at 150, and the same base is given to `R5AutoTest` so both helpers work at one
            // spot.
            net.minecraft.core.BlockPos at = com.melberel.jjk.client.DevAutoTest.resetPos != null
                    ? com.melberel.jjk.client.DevAutoTest.resetPos : p.blockPosition();
            B13DomAutoTest.base = new net.minecraft.core.BlockPos(at.getX(), 150, at.getZ());
            com.melberel.jjk.client.R5AutoTest.base = B13DomAutoTest.base;
            p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
            com.melberel.jjk.client.R5AutoTest.run(p, "time set noon");
            com.melberel.jjk.client.R5AutoTest.run(p, "effect clear @s");
        }));
        step.accept(5, () -> {
            // Runs on the client without `server`. It passes only if no key mapping at all is
            // named "key.jjk.domain".
            boolean gone = true;
            for (net.minecraft.client.KeyMapping k : net.minecraft.client.Minecraft.getInstance().options.keyMappings) {
                if (k.getName().equals("key.jjk.domain")) {
                    gone = false;
                }
            }
            check("16.21 no Domain key (Y) any more", gone, "");
            server(p -> {
                SorcererData d = SorcererManager.data(p);
                // The int-only overload clears the cooldowns first. Only then does setting
                // "unlimited_void" to 400 show that "malevolent_shrine" stays at 0.
                d.setDomainCooldown(0);
                d.setDomainCooldown("unlimited_void", 400);
                check("16.21 domain cooldowns are per domain",
                        d.domainCooldown("unlimited_void") == 400
                                && d.domainCooldown("malevolent_shrine") == 0,
                        d.domainCooldown("unlimited_void") + " / "
                                + d.domainCooldown("malevolent_shrine"));
                // Clears the cooldowns again so the 400 does not carry into the domains opened
                // later in this plan.
                d.setDomainCooldown(0);
                // 6000 ticks at 20 ticks a second is 300 s, which is the 5 minutes in the label.
                check("16.24 confiscation lasts 5 minutes",
                        com.melberel.jjk.technique.higuruma.Confiscation.ticks() == 6000,
                        com.melberel.jjk.technique.higuruma.Confiscation.ticks());
                // The fallback of 0 makes an unset config value fail the 160 test. The registry
                // radius only has to reach 150.
                check("16.21 Malevolent Shrine is huge (160 by default)",
                        com.melberel.jjk.Config.orDefault(com.melberel.jjk.Config.SHRINE_RADIUS, 0) == 160
                                && com.melberel.jjk.technique.TechniqueRegistry.get("shrine")
                                .domain().radius >= 150,
                        com.melberel.jjk.technique.TechniqueRegistry.get("shrine").domain().radius);
            });
        });

        // Minimum residence: a short domain's clock runs out, but nothing lets go until 15 s.
        step.accept(10, () -> server(p -> {
            // One husk opens the short domain 4.5 blocks along -Z from the staged spot. "h" keeps
            // it for the later checks.
            B13DomAutoTest.stage(p);
            net.minecraft.world.entity.LivingEntity h = B13DomAutoTest.husk(p.level(), 0.5, -4.5);
            V.put("h", h);
            B13DomAutoTest.open(h, SHORT);
        }));
        // Polls for the seal for up to 200.
        B13DomAutoTest.until(step, "the short domain sealed",
                p -> B13DomAutoTest.sealed(get("h")), 200);
        step.accept(5, () -> server(p -> {
            // Run its clock out at once.
            com.melberel.jjk.domain.DomainManager.Domain d = com.melberel.jjk.domain.DomainManager
                    .domainOf(get("h"));
            // Setting duration equal to age makes the domain's clock expire at once. Any time it
            // stays open after this comes from the minimum residence.
            d.duration = d.age; // its time is up
            V.put("sealedAge", d.age);
        }));
        step.accept(200, () -> {
        });
        // The detail shows "closed" if the domain is already gone, otherwise its current age.
        step.accept(2, () -> server(p -> check(
                "16.21 still open 10 s after its clock ran out (minimum 15 s)",
                com.melberel.jjk.domain.DomainManager.domainOf(get("h")) != null,
                com.melberel.jjk.domain.DomainManager.domainOf(get("h")) == null
                        ? "closed" : "age " + com.melberel.jjk.domain.DomainManager
                        .domainOf(get("h")).age)));
        // Waits up to 200 for the domain to close on its own after the minimum has passed.
        B13DomAutoTest.until(step, "the minimum to run out",
                p -> com.melberel.jjk.domain.DomainManager.domainOf(get("h")) == null, 200);
        step.accept(2, () -> server(p -> check(
                "16.21 ...and it closes once the 15 s are up",
                com.melberel.jjk.domain.DomainManager.domainOf(get("h")) == null, "")));
        // Restores the area before the next section reuses it.
        B13DomAutoTest.restore(step);

        // Clash: two openers meet.
        step.accept(10, () -> server(p -> {
            B13DomAutoTest.stage(p);
            net.minecraft.world.entity.LivingEntity a = B13DomAutoTest.husk(p.level(), -3.5, -2.5);
            // The husks stand at x -3.5 and 3.5, so the seam the clash check expects lies between
            // them.
            net.minecraft.world.entity.LivingEntity b = B13DomAutoTest.husk(p.level(), 3.5, -2.5);
            V.put("a", a);
            V.put("b", b);
            B13DomAutoTest.open(a, CA);
        }));
        // B opens 15 after A, so the second opening overlaps the first.
        step.accept(15, () -> server(p -> B13DomAutoTest.open(get("b"), CB)));
        // Reads a client-side counter directly, without `server`.
        step.accept(10, () -> check("16.21 the clash screen: an impact at the seam between the two openers",
                com.melberel.jjk.domain.client.opening.OpeningSplice.clashes >= 1,
                com.melberel.jjk.domain.client.opening.OpeningSplice.clashes));
        step.accept(1, () -> check("16.21 an opener pulls their Domain face (client)",
                com.melberel.jjk.domain.client.DomainClient.domainFace(((net.minecraft.world.entity.LivingEntity) get("a")).getId()), ""));
        // Both must seal within 300 before the tug-of-war HUD is checked.
        B13DomAutoTest.until(step, "both sealed",
                p -> B13DomAutoTest.sealed(get("a")) && B13DomAutoTest.sealed(get("b")), 300);
        step.accept(20, () -> {
        });
        // `ClashSplitHud.shown` must read "tug" while both barriers stand.
        step.accept(5, () -> {
            check("16.21 the tug-of-war bar is up while the barriers push (b18)",
                    "tug".equals(com.melberel.jjk.domain.client.ClashSplitHud.shown),
                    com.melberel.jjk.domain.client.ClashSplitHud.shown);
            shot.accept("r16dom_split");
        });
        // Equal grade: both shatter.
        B13DomAutoTest.until(step, "the shatter",
                p -> com.melberel.jjk.domain.DomainManager.domainOf(get("a")) == null
                        && com.melberel.jjk.domain.DomainManager.domainOf(get("b")) == null, 80);
        // This runs only once both domains are gone, or once the 80 limit ends the poll. The HUD
        // must then read "break".
        step.accept(3, () -> {
            check("16.21 the same grade: everything shatters (b18: \"both domains shatter\" on screen)",
                    "break".equals(com.melberel.jjk.domain.client.ClashSplitHud.shown),
                    com.melberel.jjk.domain.client.ClashSplitHud.shown);
            shot.accept("r16dom_shatter");
        });
        B13DomAutoTest.restore(step);

        // Infinity inside an enemy's domain.
        step.accept(10, () -> server(p -> {
            B13DomAutoTest.stage(p);
            // Switches the player to Limitless before the husk opens its domain. The 60 wait below
            // lets Infinity come up.
            com.melberel.jjk.client.R5AutoTest.run(p, "jjk technique @s limitless");
            net.minecraft.world.entity.LivingEntity h = B13DomAutoTest.husk(p.level(), 0.5, -4.5);
            V.put("h", h);
        }));
        step.accept(60, () -> {
        }); // Infinity comes up
        step.accept(2, () -> server(p -> {
            // Checking Infinity before the domain opens ties its later loss to the domain.
            check("16.17 Infinity is up outside", !com.melberel.jjk.technique.limitless.InfinityShield.isDown(p), "");
            B13DomAutoTest.open(get("h"), CA);
        }));
        B13DomAutoTest.until(step, "sealed", p -> B13DomAutoTest.sealed(get("h")), 200);
        // Both conditions must hold: the domain reports it nullifies the player's Infinity, and
        // the shield is actually down.
        step.accept(20, () -> server(p -> check(
                "16.17 inside an enemy's domain the Limitless player's Infinity is gone",
                com.melberel.jjk.domain.DomainManager.nullifiesInfinity(p)
                        && com.melberel.jjk.technique.limitless.InfinityShield.isDown(p),
                com.melberel.jjk.domain.DomainManager.nullifiesInfinity(p) + " "
                        + com.melberel.jjk.technique.limitless.InfinityShield.isDown(p))));
        B13DomAutoTest.restore(step);
        // After the restore, the shield must be up again.
        step.accept(20, () -> server(p -> check(
                "16.17 ...and back once it is gone",
                !com.melberel.jjk.technique.limitless.InfinityShield.isDown(p), "")));

        // Coffin of the Iron Mountain: its sure-hit heat burns whoever is inside.
        step.accept(10, () -> server(p -> {
            B13DomAutoTest.stage(p);
            com.melberel.jjk.client.R5AutoTest.run(p, "jjk technique @s ten_shadows");
            p.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
            net.minecraft.world.entity.LivingEntity jogo = B13DomAutoTest.husk(p.level(), 0.5, -2.5);
            V.put("j", jogo);
            // Opens the domain that the registry holds for "disaster_flames", not a test spec.
            B13DomAutoTest.open(jogo, com.melberel.jjk.technique.TechniqueRegistry
                    .get("disaster_flames").domain());
        }));
        B13DomAutoTest.until(step, "Coffin sealed", p -> B13DomAutoTest.sealed(get("j")), 300);
        step.accept(5, () -> server(p -> {
            com.melberel.jjk.domain.DomainManager.Domain d = com.melberel.jjk.domain.DomainManager
                    .domainOf(get("j"));
            net.minecraft.world.entity.LivingEntity v = B13DomAutoTest.husk(p.level(), 4.5, -6.5);
            // Places the victim 4 blocks along +X and 4 along -Z from the centre, about 5.7 blocks
            // away horizontally, and 0.1 above the domain's ground.
            v.snapTo(d.center.x + 4, d.groundY() + 0.1, d.center.z - 4, 0f, 0f);
            V.put("v", v);
            // The health before the heat ticks, for the comparison below.
            V.put("hp", v.getHealth());
        }));
        step.accept(90, () -> {
        }); // let its heat tick
        step.accept(2, () -> server(p -> {
            net.minecraft.world.entity.LivingEntity v = get("v");
            // Either lost health or burning is enough to pass.
            check("16.21 Coffin of the Iron Mountain: its heat burns whoever is inside (sure-hit)",
                    v.getHealth() < (float) V.get("hp") || v.isOnFire(),
                    V.get("hp") + " -> " + v.getHealth() + " fire " + v.isOnFire());
        }));
        step.accept(2, () -> shot.accept("r16dom_coffin"));
        B13DomAutoTest.restore(step);

        // Logs the totals for the whole plan.
        step.accept(5, () -> JJK.LOGGER.info("[R13] b16_domain DONE pass={} fail={}", pass, fail));
    }
}
