/*
 * Runs a scripted in-game test of three domains by queueing timed steps through the supplied step
 * consumer. plan anchors everything at one base block, then queues the Idle Death Gamble, Smallpox
 * Deity and Ouroboros sequences in that order, and ends by logging the totals. Each sequence puts
 * its caster into the shared static owner field, raises that caster's domain, and waits for domain
 * stages or machine phases with when and whenShot. It then records assertions through check and
 * takes named screenshots. dom(), props() and machine() read through owner, so they follow
 * whichever phase set it last.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.domain.prop.DomainProp;
import com.melberel.jjk.domain.prop.PropKind;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.TechniqueRegistry;
import com.melberel.jjk.technique.npconly.PoxBurial;

import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * r13_g4: Idle Death Gamble, Smallpox Deity and Ouroboros domains - checks on
 * their props and mechanics, plus screenshots from outside and inside.
 */
public final class G4DomainsAutoTest {

    /**
     * Anchor block that every offset in look, husk and the fill commands is measured from. It
     * stays null until the first setup step runs, so the helpers that read it only work from steps
     * queued after that one.
     */
    static BlockPos base;
    /**
     * Counters shared by all three phases. They are never reset, and they are reported only in the
     * last queued step.
     */
    static int pass;
    static int fail;

    // the domain owner of the current phase and its test subjects
    static net.minecraft.world.entity.LivingEntity owner;
    /**
     * The target's health just before the express train is fired, used to detect the first hit.
     */
    static float trainHp;
    static net.minecraft.world.entity.Mob target;
    static net.minecraft.world.entity.Mob highCe;  // the one expected to be buried first
    static net.minecraft.world.entity.Mob lowCe;   // boulder and break-out
    static PoxBurial seen;                         // the high-CE burial, kept for the checks after it ends
    static float hpAtSmash;                        // lowCe's health at the smash tick
    /**
     * Spawned only by the afterBurst callback of the Ouroboros phase, so it stays null until that
     * domain has burst.
     */
    static net.minecraft.world.entity.Mob pig;
    /**
     * The pig's position just before the return pulse, used to measure how far the pulse moved it.
     */
    static net.minecraft.world.phys.Vec3 pigStart;

    // ---------- helpers ----------

    /** Runs on the server; a throwing step is logged as a FAIL instead of stopping the plan. */
    static void server(java.util.function.Consumer<net.minecraft.server.level.ServerPlayer> r) {
        // The try sits inside the lambda handed to R5AutoTest.server, so an Exception from the
        // step is caught where the step actually runs. Errors are not caught.
        R5AutoTest.server(p -> {
            try {
                r.accept(p);
            } catch (Exception e) {
                com.melberel.jjk.JJK.LOGGER.error("[R13] step failed", e);
                check("step ran", false, e.toString());
            }
        });
    }

    /**
     * One assertion: it bumps pass or fail and logs the detail's string form, for example a prop
     * count or "none".
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++;
        else fail++;
        com.melberel.jjk.JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    static void camera(net.minecraft.client.CameraType type) {
        net.minecraft.client.Minecraft.getInstance().options.setCameraType(type);
        // Clearing the screen keeps menus and overlays out of the next screenshot.
        net.minecraft.client.Minecraft.getInstance().gui.setScreen(null);
    }

    /** Teleport to base+(dx,dy,dz) facing (yaw, pitch); a non-spectator landing inside
     *  the domain is admitted to it first. */
    static void look(net.minecraft.server.level.ServerPlayer p, double dx, double dy, double dz,
                     float yaw, float pitch) {
        // The target is the centre of the block at the given offset, one block above base, so the
        // player stands on the floor. For example, base (0, 64, 0) with dx 4 and dz -5 gives (4.5,
        // 65, -5.5).
        net.minecraft.world.phys.Vec3 at = new net.minecraft.world.phys.Vec3(
            base.getX() + 0.5 + dx, base.getY() + 1 + dy, base.getZ() + 0.5 + dz);
        com.melberel.jjk.domain.DomainManager.Domain d = dom();
        // Admission happens only when a domain exists, the player is not a spectator and the
        // destination is inside it, and it happens before the teleport. A spectator therefore
        // passes the barrier without joining.
        if (d != null && !p.isSpectator() && d.contains(at)) {
            com.melberel.jjk.domain.DomainManager.admit(d, p, at);
        }
        p.connection.teleport(at.x, at.y, at.z, yaw, pitch);
    }

    /** A husk at base+(dx, dz) with 1000 HP, AI off, persistent. */
    static net.minecraft.world.entity.Mob husk(net.minecraft.server.level.ServerPlayer p,
                                               double dx, double dz) {
        // The husk's max health is raised to 1000 before setHealth, because Minecraft clamps
        // health to the current maximum. Repeated domain hits over a long sequence then do not
        // kill it.
        net.minecraft.world.entity.monster.zombie.Husk z =
                net.minecraft.world.entity.EntityTypes.HUSK.create(
                        p.level(), net.minecraft.world.entity.EntitySpawnReason.COMMAND);
        z.setNoAi(true);
        net.minecraft.world.entity.ai.attributes.AttributeInstance hp =
                z.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
        if (hp != null) hp.setBaseValue(1000.0);
        z.setHealth(1000);
        z.snapTo(base.getX() + 0.5 + dx, base.getY() + 1, base.getZ() + 0.5 + dz, 0, 0);
        // Persistence keeps the husk from despawning while the long waits run.
        z.setPersistenceRequired();
        p.level().addFreshEntity(z);
        return z;
    }

    static com.melberel.jjk.domain.DomainManager.Domain dom() {
        // Returns null when no owner has been set yet or when the owner has no domain, for example
        // after it closes. Callers therefore re-check on every poll.
        return owner == null ? null : com.melberel.jjk.domain.DomainManager.domainOf(owner);
    }

    static int props(PropKind kind) {
        com.melberel.jjk.domain.DomainManager.Domain d = dom();
        // Returns -1 when there is no domain, so an exact-count check fails and logs -1 instead of
        // throwing.
        return d == null ? -1 : d.props(kind).size();
    }

    static com.melberel.jjk.technique.hakari.IdgMachine machine() {
        com.melberel.jjk.domain.DomainManager.Domain d = dom();
        return d == null ? null : com.melberel.jjk.technique.hakari.IdgMachine.of(d);
    }

    /**
     * True only when a machine exists and its current phase equals one of the arguments; with no
     * arguments it is false.
     */
    static boolean phase(com.melberel.jjk.technique.hakari.IdgMachine.Phase... ps) {
        com.melberel.jjk.technique.hakari.IdgMachine m = machine();
        if (m == null) return false;
        for (com.melberel.jjk.technique.hakari.IdgMachine.Phase p : ps) if (m.phase() == p) return true;
        return false;
    }

    /**
     * Polls cond every 2 ticks for up to maxTicks and runs action once it holds
     * (or at the last poll anyway), then drops this call's remaining polls from
     * the step queue.
     */
    static void when(java.util.function.BiConsumer<Integer, Runnable> step, int maxTicks,
                     java.util.function.BooleanSupplier cond, Runnable action) {
        // A one-element array, so the queued lambdas can share and set the flag.
        boolean[] done = {false};
        // only the polls this call queued, by identity
        java.util.Set<Runnable> mine =
                java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        // Queues maxTicks / 2 polls, for example 150 polls for 300 ticks. An odd count rounds
        // down, and a maxTicks below 2 queues no poll, so action never runs.
        for (int i = 0; i < maxTicks / 2; i++) {
            boolean last = i == maxTicks / 2 - 1;
            Runnable r = () -> {
                if (done[0]) return;
                boolean ok;
                // A condition that throws a RuntimeException, such as a null field read before its
                // entity spawns, counts as not met yet.
                try { ok = cond.getAsBoolean(); } catch (RuntimeException e) { ok = false; }
                // On the final poll the action runs even though the condition is false, so the
                // plan keeps moving. The log line marks that case.
                if (ok || last) {
                    done[0] = true;
                    if (!ok) com.melberel.jjk.JJK.LOGGER.info(
                            "[R13] (waited {} ticks, condition never held - running anyway)", maxTicks);
                    action.run();
                    // Removes the polls still waiting, so the caller's next steps follow without
                    // sitting through them. If the removal fails, the done flag still turns those
                    // polls into no-ops.
                    dropRest(mine);
                }
            };
            mine.add(r);
            step.accept(2, r);
        }
    }

    /**
     * The outside frames for one domain: as a spectator, one shot after the burst
     * and one once it is sealed, then back to survival.
     */
    static void outside(java.util.function.BiConsumer<Integer, Runnable> step,
            java.util.function.Consumer<String> shot, String prefix, double up) {
        // Switching to spectator before calling look makes look skip admission, so the camera
        // stays outside the barrier. The view is 74 blocks south of the centre, facing north at
        // yaw 180.
        step.accept(2, () -> server(p -> {
            p.setGameMode(net.minecraft.world.level.GameType.SPECTATOR);
            look(p, 0, up, 74, 180f, 3f);
        }));
        // The burst frame waits until the domain is open and at least 16 ticks past its burst
        // tick. The sealed frame waits until it is ready and has been active for 30 ticks.
        whenShot(step, shot, 300, () -> dom() != null
                && dom().opened() && dom().age >= dom().burstTick() + 16, prefix + "_burst_outside");
        whenShot(step, shot, 300, () -> dom() != null && dom().ready()
                && dom().activeAge() >= 30, prefix + "_sealed_outside");
        step.accept(2, () -> server(p -> {
            // Back in survival with the ward applied, because the inside checks that follow put
            // the player in the domain.
            p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
            ward(p);
        }));
    }

    static void closeScreen() { net.minecraft.client.Minecraft.getInstance().gui.setScreen(null); }

    /** Wait for the condition and close any screen, then take the shot one step later. */
    static void whenShot(java.util.function.BiConsumer<Integer, Runnable> step,
            java.util.function.Consumer<String> shot, int maxTicks,
            java.util.function.BooleanSupplier cond, String name) {
        // The wait only closes the screen. The shot is queued as a separate step 2 ticks after it,
        // so it is taken after the remaining polls have been dropped.
        when(step, maxTicks, cond, G4DomainsAutoTest::closeScreen);
        step.accept(2, () -> shot.accept(name));
    }

    /** Removes queued DevAutoTest steps whose action is one of these runnables,
     *  by reflection into its STEPS queue. */
    static void dropRest(java.util.Set<Runnable> ours) {
        try {
            // Reads the private static STEPS deque of DevAutoTest and unwraps each queued entry
            // through its no-argument action method to compare the runnable it holds.
            java.lang.reflect.Field f = com.melberel.jjk.client.DevAutoTest.class.getDeclaredField("STEPS");
            f.setAccessible(true);
            java.util.Deque<?> q = (java.util.Deque<?>) f.get(null);
            q.removeIf(st -> {
                try {
                    java.lang.reflect.Method m = st.getClass().getDeclaredMethod("action");
                    m.setAccessible(true);
                    return ours.contains(m.invoke(st));
                } catch (ReflectiveOperationException e) {
                    // Entries that have no such method, or that cannot be invoked, are kept.
                    return false;
                }
            });
        } catch (ReflectiveOperationException e) {
            // A failure here is only logged; the leftover polls stay queued but return at once
            // because of the done flag.
            com.melberel.jjk.JJK.LOGGER.warn("[R13] couldn't trim the step queue", e);
        }
    }

    /** Full heal plus resistance and night vision. */
    static void ward(net.minecraft.server.level.ServerPlayer p) {
        p.setHealth(p.getMaxHealth());
        // Both effects last 2400 ticks and show no particles. In vanilla, Resistance at amplifier
        // 4 cancels ordinary damage, so the player survives the domains' sure-hit effects.
        p.addEffect(new net.minecraft.world.effect.MobEffectInstance(
            net.minecraft.world.effect.MobEffects.RESISTANCE, 2400, 4, false, false));
        p.addEffect(new net.minecraft.world.effect.MobEffectInstance(
            net.minecraft.world.effect.MobEffects.NIGHT_VISION, 2400, 0, false, false));
    }

    // ---------- the plan ----------

    public static void plan(java.util.function.BiConsumer<Integer, Runnable> step,
                            java.util.function.Consumer<String> command,
                            java.util.function.Consumer<String> shot) {
        // An empty step whose only effect is to delay the first setup by 100 ticks.
        step.accept(100, () -> {});
        step.accept(20, () -> server(p -> {
            // Uses the DevAutoTest reset position when one is set and the player's block
            // otherwise. The same base is copied to R5AutoTest.
            base = com.melberel.jjk.client.DevAutoTest.resetPos != null
                    ? com.melberel.jjk.client.DevAutoTest.resetPos : p.blockPosition();
            R5AutoTest.base = base;
            p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
            // Noon with the daylight cycle off keeps the lighting the same across screenshots. The
            // kill command clears every non-player entity within 400 blocks.
            R5AutoTest.run(p, "time set noon");
            R5AutoTest.run(p, "gamerule doDaylightCycle false");
            R5AutoTest.run(p, "difficulty normal");
            R5AutoTest.run(p, "kill @e[type=!player,distance=..400]");
            ward(p);
        }));

        // These calls only queue steps; the phases run later, one after another, in this order.
        idg(step, shot);
        pox(step, shot);
        abyss(step, shot);

        // Restores the daylight cycle and reports the pass and fail totals for all three phases.
        step.accept(5, () -> server(p -> {
            R5AutoTest.run(p, "gamerule doDaylightCycle true");
            com.melberel.jjk.JJK.LOGGER.info("[R13] b6_g4 DONE pass={} fail={}", pass, fail);
        }));
    }

    // ---------- Idle Death Gamble ----------

    static void odds() {
        // A fixed seed makes the Monte Carlo counts reproducible from run to run. lo and hi are
        // indexed by the mode's ordinal, so they need one entry per Mode in declaration order.
        java.util.Random r = new java.util.Random(239L);
        int n = 20000;
        double[] lo = {0.55, 0.8, 0.6, 0.8};
        double[] hi = {0.7, 0.92, 0.78, 0.92};
        for (com.melberel.jjk.technique.hakari.IdgOdds.Mode m :
                com.melberel.jjk.technique.hakari.IdgOdds.Mode.values()) {
            int hits = 0;
            for (int i = 0; i < n; i++) {
                if (com.melberel.jjk.technique.hakari.IdgOdds.simulateDomain(m, 960, r)) hits++;
            }
            // For example, 13000 hits out of 20000 gives 0.65, which lies inside the first mode's
            // band of 0.55 to 0.70.
            double rate = hits / (double) n;
            check("IDG odds Monte Carlo " + m + " in [" + lo[m.ordinal()] + ", " + hi[m.ordinal()] + "]",
                rate >= lo[m.ordinal()] && rate <= hi[m.ordinal()], String.format("%.3f", rate));
        }
        int odd = 0;
        // Counts odd results from jackpotNumber on the same Random. For example, 15000 odd results
        // out of 20000 is 0.75, inside the 0.72 to 0.78 band.
        for (int i = 0; i < n; i++) if (com.melberel.jjk.technique.hakari.IdgOdds.jackpotNumber(r) % 2 == 1) odd++;
        check("IDG odd jackpots (probability change) about 75%", odd / (double) n >= 0.72 && odd / (double) n <= 0.78, odd / (double) n);
    }

    static void idg(java.util.function.BiConsumer<Integer, Runnable> step,
                    java.util.function.Consumer<String> shot) {
        // Runs directly rather than through server(), so an exception here is not turned into a
        // FAIL by that wrapper.
        step.accept(2, G4DomainsAutoTest::odds);

        // a stone floor with cleared air above, Hakari and a target husk
        step.accept(20, () -> server(p -> {
            // Lays a 49 by 49 stone floor at base height and clears 12 layers of air above it, so
            // the domain and its props get flat, empty ground.
            R5AutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:stone",
                base.getX() - 24, base.getY(), base.getZ() - 24,
                base.getX() + 24, base.getY(), base.getZ() + 24));
            R5AutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:air",
                base.getX() - 24, base.getY() + 1, base.getZ() - 24,
                base.getX() + 24, base.getY() + 12, base.getZ() + 24));
            R5AutoTest.run(p, "kill @e[type=!player,distance=..400]");
            // The caster stands at base and faces north at yaw 180, toward the target husk 10
            // blocks north.
            com.melberel.jjk.entity.npc.SorcererNpc hakari =
                R5AutoTest.npc(p, com.melberel.jjk.entity.npc.NpcKind.HAKARI, 0, 0, false);
            hakari.setYRot(180f);
            hakari.setYHeadRot(180f);
            owner = hakari;
            target = husk(p, 0, -10);
            // The jjk_reels_busy flag set here is cleared after each forced riichi and set again
            // once a losing one resolves.
            owner.getPersistentData().putBoolean("jjk_reels_busy", true);

            look(p, 4, 0, -5, 39f, 2f);
        }));
        step.accept(2, () -> camera(net.minecraft.client.CameraType.FIRST_PERSON));
        step.accept(8, () -> server(p -> {
            com.melberel.jjk.domain.DomainSpec spec =
                com.melberel.jjk.technique.TechniqueRegistry.get("idle_death_gamble").domain();
            // Expands with the registry's domain spec and the owner's SORCERER attachment. The
            // 6000-tick extension is added only if a domain actually came up.
            com.melberel.jjk.domain.DomainManager.expand(owner,
                owner.getData(com.melberel.jjk.registry.ModAttachments.SORCERER), spec);
            // keep the domain up for the whole sequence
            if (dom() != null) dom().duration += 6000;
        }));

        step.accept(12, () -> closeScreen());
        step.accept(2, () -> shot.accept("r13_g4_idg_charge"));

        outside(step, shot, "r13_g4_idg", 6.0);

        step.accept(2, () -> server(p -> {
            com.melberel.jjk.domain.DomainManager.Domain d = dom();
            // Exact counts are expected for the reel screens, pachinko banks and ticket gates, and
            // the total prop count must not exceed 60.
            check("IDG open", d != null && d.ready(), d == null ? "none" : d.stage());
            check("IDG 2 reel screens", props(PropKind.REEL_SCREEN) == 2, props(PropKind.REEL_SCREEN));
            check("IDG 24 pachinko banks", props(PropKind.PACHINKO_BANK) == 24, props(PropKind.PACHINKO_BANK));
            check("IDG 9 ticket gates (decluttered)", props(PropKind.TICKET_GATE) == 9, props(PropKind.TICKET_GATE));
            check("IDG props within the cap", d != null && d.props().size() <= 60,
                  d == null ? -1 : d.props().size());
            look(p, 0, 0, 6, 180f, -6f);
        }));
        step.accept(50, () -> closeScreen());
        step.accept(2, () -> shot.accept("r13_g4_idg_aisle_front"));
        step.accept(2, () -> server(p -> look(p, 0, 0, -4, 0f, -4f)));
        step.accept(20, () -> closeScreen());
        step.accept(2, () -> shot.accept("r13_g4_idg_aisle_back"));

        // A pitch of -62 looks steeply upward, at the ceiling.
        step.accept(2, () -> server(p -> look(p, 6, 0, 2, 120f, -62f)));
        step.accept(20, () -> closeScreen());
        step.accept(2, () -> shot.accept("r13_g4_idg_ceiling"));

        step.accept(2, () -> server(p -> {
            // After the seal the target should carry no Slowness effect.
            check("IDG harmless sure-hit: no slowness on the victim after the seal",
                  !target.hasEffect(net.minecraft.world.effect.MobEffects.SLOWNESS), "");
            com.melberel.jjk.technique.hakari.IdgMachine m =
                com.melberel.jjk.technique.hakari.IdgMachine.of(dom());
            check("IDG machine booted", m != null && m.booted(), m == null ? "none" : m.phase());
            look(p, 0, 0, 14, 180f, -10f);
        }));
        // the express train: fire it and watch the husk on the line
        step.accept(2, () -> server(p -> {
            // Records the target's health before runExpress, so the next wait can detect any drop
            // within 120 ticks.
            trainHp = target.getHealth();
            com.melberel.jjk.technique.hakari.IdgMachine.of(dom()).runExpress(dom());
            look(p, 7, 0, -20, 27f, -6f);
        }));
        whenShot(step, shot, 120,
            () -> target.getHealth() < trainHp, "r13_g4_idg_train_hit");
        // The damage is measured from max health, so any earlier damage also counts toward the
        // 12.599999 minimum. The detail logs only the drop since the express.
        step.accept(2, () -> server(p -> check(
                "IDG the passing train hits whoever is on the line",
                target.getMaxHealth() - target.getHealth() >= 12.599999f,
                trainHp - target.getHealth())));
        step.accept(50, () -> {});
        // four forced riichi scenarios; only the last one wins
        String[] names = {"transit", "seat", "potty", "final"};
        // The extra ticks each scenario waits before its riichi frame. The frame needs phaseAge of
        // at least 20 plus this value, for example 80 ticks for "transit" and 90 for "potty".
        int[] mid = {60, 60, 70, 60};
        for (int sc = 0; sc < 4; sc++) {
            // s is a per-iteration copy that the lambdas can capture, and win is true only for the
            // fourth scenario.
            int s = sc;
            boolean win = sc == 3;
            step.accept(2, () -> server(p -> {
                com.melberel.jjk.technique.hakari.IdgMachine m =
                    com.melberel.jjk.technique.hakari.IdgMachine.of(dom());
                if (m == null) return;
                // Forces the given scenario with the chosen outcome, then clears the busy flag set
                // during setup.
                m.debugForce(dom(), owner, s, win);
                owner.getPersistentData().putBoolean("jjk_reels_busy", false);
                look(p, 7, 0, -20, 27f, -6f);
            }));
            // The reach frame is taken 8 ticks into RIICHI.
            whenShot(step, shot, 200,
                () -> phase(com.melberel.jjk.technique.hakari.IdgMachine.Phase.RIICHI)
                        && machine().phaseAge() >= 8,
                "r13_g4_idg_reach_" + names[s]);
            whenShot(step, shot, 300,
                () -> phase(com.melberel.jjk.technique.hakari.IdgMachine.Phase.RIICHI,
                            com.melberel.jjk.technique.hakari.IdgMachine.Phase.SILENCE)
                        && machine().phaseAge() >= 20 + mid[s],
                "r13_g4_idg_riichi_" + names[s]);
            if (sc == 3) {
                // The fakeout frame fires once SILENCE begins, or after RIICHI has lasted 128
                // ticks, whichever comes first.
                whenShot(step, shot, 300,
                    () -> phase(com.melberel.jjk.technique.hakari.IdgMachine.Phase.SILENCE)
                          || (phase(com.melberel.jjk.technique.hakari.IdgMachine.Phase.RIICHI)
                              && machine().phaseAge() >= 128),
                    "r13_g4_idg_riichi_final_fakeout");
                // The card frame is taken 27 ticks into JACKPOT.
                whenShot(step, shot, 300,
                    () -> phase(com.melberel.jjk.technique.hakari.IdgMachine.Phase.JACKPOT)
                          && machine().phaseAge() >= 27,
                    "r13_g4_idg_jackpot_cards");
                // Waits up to 200 ticks for the domain to vanish. If it is still up, the action
                // runs anyway and the "domain disappears" check records a FAIL.
                when(step, 200, () -> dom() == null, () -> server(p -> {
                    check("IDG jackpot: the 4:11 started",
                          com.melberel.jjk.technique.hakari.IdleDeathGambleTechnique.jackpot(owner),
                          com.melberel.jjk.technique.hakari.IdleDeathGambleTechnique.jackpotLeft(owner));
                    check("IDG jackpot: the domain disappears",
                          dom() == null, "");
                    check("IDG mode carried over",
                          owner.getPersistentData().contains("jjk_idg_mode"),
                          owner.getPersistentData().getStringOr("jjk_idg_mode", "-"));
                }));
            } else {
                // a losing riichi ends one off
                when(step, 300,
                    () -> phase(com.melberel.jjk.technique.hakari.IdgMachine.Phase.RESULT,
                                com.melberel.jjk.technique.hakari.IdgMachine.Phase.IDLE),
                    () -> server(p -> {
                        com.melberel.jjk.technique.hakari.IdgMachine m =
                            com.melberel.jjk.technique.hakari.IdgMachine.of(dom());
                        owner.getPersistentData().putBoolean("jjk_reels_busy", true);
                        check("IDG riichi " + names[s] + " missed: one off",
                              m != null && m.lastOutcome == 2
                                  && Math.abs(m.reels()[2] - m.reels()[0]) % 5 == 1,
                              m == null ? "none"
                                  : m.lastOutcome + " " + java.util.Arrays.toString(m.reels()));
                    }));
                // A 10-tick pause before the next scenario is forced.
                step.accept(10, () -> {});
            }
        }
        step.accept(60, () -> closeScreen());
        step.accept(2, () -> shot.accept("r13_g4_idg_closed"));

        step.accept(5, () -> server(p -> {
            // The owner is discarded but the field still points to it until the next phase assigns
            // a new owner.
            if (owner != null) owner.discard();
            R5AutoTest.run(p, "kill @e[type=!player,distance=..400]");
        }));
    }

    // ---------- Smallpox Deity ----------

    static void pox(java.util.function.BiConsumer<Integer, Runnable> step,
                    java.util.function.Consumer<String> shot) {
        step.accept(30, () -> server(p -> {
            R5AutoTest.run(p, "kill @e[type=!player,distance=..400]");
            // This phase runs at midnight; the last step of the phase sets the time back to noon.
            R5AutoTest.run(p, "time set midnight");

            com.melberel.jjk.entity.curse.CursedSpirit deity =
                R5AutoTest.curse(p, com.melberel.jjk.entity.curse.SpiritKind.SMALLPOX_DEITY, 0, 0);
            deity.setNoAi(true);
            deity.setYRot(180f);
            owner = deity;

            // a high-CE sorcerer now, a low-CE husk once the domain has burst
            highCe = R5AutoTest.npc(p, com.melberel.jjk.entity.npc.NpcKind.MEI_MEI, -3, -10, false);
            R5AutoTest.afterBurst(() -> owner, () -> lowCe = husk(p, 3, -10));
            highCe.getData(
                com.melberel.jjk.registry.ModAttachments.SORCERER).setCe(1000);
            look(p, 4, 0, 8, 160f, 5f);
        }));

        step.accept(10, () -> server(p -> {
            CursedTechnique tech = TechniqueRegistry.get("smallpox_deity");
            // Falls back to the hidden registry when the main registry has no entry for the
            // technique.
            if (tech == null) tech = TechniqueRegistry.hidden("smallpox_deity");
            com.melberel.jjk.domain.DomainManager.expand(owner,
                owner.getData(com.melberel.jjk.registry.ModAttachments.SORCERER), tech.domain());
            // Adds 3000 ticks to the domain's duration, so it stays up for all the burial steps.
            if (dom() != null) dom().duration += 3000;
        }));

        step.accept(30, () -> closeScreen());
        step.accept(2, () -> shot.accept("r13_g4_pox_charge"));

        outside(step, shot, "r13_g4_pox", 8.0);

        // Checks the props 20 ticks after the seal. It then scans a 33 by 33 box, four blocks
        // tall, around the centre block (4356 positions) for cobblestone wall blocks.
        when(step, 300, () -> dom() != null && dom().ready() && dom().activeAge() >= 20, () -> server(p -> {
            check("Pox domain open", dom() != null && dom().ready(), "");
            check("Pox gravestones >= 10", props(PropKind.GRAVESTONE) >= 10, props(PropKind.GRAVESTONE));
            check("Pox one shimenawa boulder", props(PropKind.GRAVE_BOULDER) == 1, props(PropKind.GRAVE_BOULDER));
            // no cobblestone wall blocks around the center
            int walls = 0;
            net.minecraft.core.BlockPos c = dom().centerBlock();
            for (net.minecraft.core.BlockPos b : net.minecraft.core.BlockPos.betweenClosed(
                    c.offset(-16, 0, -16), c.offset(16, 3, 16))) {
                if (p.level().getBlockState(b).is(net.minecraft.world.level.block.Blocks.COBBLESTONE_WALL)) walls++;
            }
            check("Pox no old cobblestone-wall graves", walls == 0, walls);
            look(p, 2, 0, 8, 175f, -8f);
        }));
        step.accept(10, () -> closeScreen());
        step.accept(2, () -> shot.accept("r13_g4_pox_inside_front"));

        // the first burial should take the high-CE victim
        when(step, 200, () -> burialOf(highCe) != null || burialOf(lowCe) != null, () -> server(p -> {
            // The burial is kept in seen, so the checks can still read it after PoxBurial.of stops
            // returning it.
            PoxBurial b = PoxBurial.of(highCe);
            seen = b;
            check("Pox buries the highest cursed energy first", b != null,
                PoxBurial.of(lowCe) != null ? "picked the husk" : "none");
            look(p, -3, 1, -3, 180f, -18f);
        }));
        // Frames follow the high-CE burial's age: the drop at 22 ticks and the coffin closing at
        // 58. The boulder check follows at 84.
        whenShot(step, shot, 100, () -> burial() != null
                && burial().age >= 22, "r13_g4_pox_burial_drop");
        step.accept(2, () -> server(p -> look(p, 0, 0.5, -6, 135f, 2f)));
        whenShot(step, shot, 100, () -> burial() != null
                && burial().age >= 58,
                "r13_g4_pox_coffin_close");
        step.accept(2, () -> server(p -> look(p, -3, 1, -3, 180f, -18f)));
        when(step, 200, () -> burial() != null && burial().age >= 84, () -> {
            PoxBurial b = burial();
            // Passes when the boulder is less than 5 blocks from the buried victim; the coffin's
            // state is logged as well.
            check("Pox boulder over the coffin", b != null && b.boulder.position()
                .distanceTo(b.victim.position()) < 5,
                b == null ? "" : b.boulder.position().distanceTo(b.victim.position()));
            if (b != null) com.melberel.jjk.JJK.LOGGER.info(
                "[R13] coffin at {} removed {} scale {}; victim at {}",
                    b.coffin.position(), b.coffin.isRemoved(),
                    b.coffin.scale(), b.victim.position());
            closeScreen();
        });
        step.accept(2, () -> shot.accept("r13_g4_pox_count_1"));
        // Fires once the high-CE burial is gone. The counts must be exactly 3, 2, 1, the burial
        // must be done and not broken, and the victim must be poisoned. The victim is then healed
        // and cleared of effects.
        when(step, 200, () -> burial() == null, () -> server(p -> {
            check("Pox the count goes down: 3, 2, 1",
                    seen != null && seen.counts.equals(java.util.List.of(3, 2, 1)),
                    seen == null ? "none" : seen.counts);
            check("Pox not freed: the pox takes them (poisoned)",
                    seen != null && seen.done && !seen.broken
                            && highCe.hasEffect(net.minecraft.world.effect.MobEffects.POISON),
                    String.format("hp %.0f of %.0f, poison %s", highCe.getHealth(), highCe.getMaxHealth(),
                        highCe.hasEffect(net.minecraft.world.effect.MobEffects.POISON)));
            highCe.setHealth(highCe.getMaxHealth());
            highCe.removeAllEffects();
        }));

        // bury the husk directly, then smash the boulder to break it out
        step.accept(5, () -> server(p -> {
            com.melberel.jjk.domain.DomainManager.Domain d = dom();
            if (d == null) return;
            // Uses the domain's first grave boulder, or null if it has none, for a burial started
            // directly on the husk.
            DomainProp boulder = d.props(PropKind.GRAVE_BOULDER).stream().findFirst().orElse(null);
            PoxBurial.start(p.level(), owner, lowCe, d, boulder, 300f);
            look(p, 5, 1, -6, 120f, -15f);
        }));
        // Once the husk's burial is 57 ticks old, one strike of boulderHp plus 1 exceeds the
        // boulder's remaining health. The husk's health at that moment is recorded.
        when(step, 120, () -> burialOf(lowCe) != null && burialOf(lowCe).age >= 57, () -> server(p -> {
            PoxBurial b = burialOf(lowCe);
            if (b != null) b.strike(b.boulderHp + 1f);
            hpAtSmash = lowCe.getHealth();
            check("Pox smashing the boulder breaks them out", b != null && b.broken,
                  b == null ? "none" : b.boulderHp);
        }));
        step.accept(2, () -> closeScreen());
        step.accept(2, () -> shot.accept("r13_g4_pox_escape"));
        // Sixty ticks later the husk may have lost at most 1 point, so a smash at 950 needs at
        // least 949.
        step.accept(60, () -> server(p -> check(
                "Pox escaped: no pox damage after the smash",
                lowCe.getHealth() >= hpAtSmash - 1f, lowCe.getHealth() + " / " + hpAtSmash)));

        step.accept(2, () -> server(p -> look(p, 0, 0, 4, 180f, -40f)));
        step.accept(15, () -> closeScreen());
        step.accept(2, () -> shot.accept("r13_g4_pox_sky"));
        step.accept(2, () -> server(p -> look(p, 0, 0, -12, 0f, -5f)));
        step.accept(15, () -> closeScreen());
        step.accept(2, () -> shot.accept("r13_g4_pox_inside_back"));

        step.accept(5, () -> server(p -> {
            com.melberel.jjk.domain.DomainManager.Domain d = dom();
            // Closes the domain explicitly; the closed frame is taken 80 ticks later.
            if (d != null) com.melberel.jjk.domain.DomainManager.close(d);
        }));
        step.accept(80, () -> closeScreen());
        step.accept(2, () -> shot.accept("r13_g4_pox_closed"));

        step.accept(5, () -> server(p -> {
            R5AutoTest.run(p, "kill @e[type=!player,distance=..400]");
            R5AutoTest.run(p, "time set noon");
        }));
    }

    static com.melberel.jjk.technique.npconly.PoxBurial burial() {
        // Tracks only the high-CE victim and returns null before it exists.
        return highCe == null ? null : com.melberel.jjk.technique.npconly.PoxBurial.of(highCe);
    }

    static com.melberel.jjk.technique.npconly.PoxBurial burialOf(net.minecraft.world.entity.LivingEntity e) {
        return com.melberel.jjk.technique.npconly.PoxBurial.of(e);
    }

    // ---------- The Ouroboros ----------

    static void abyss(java.util.function.BiConsumer<Integer, Runnable> step,
                      java.util.function.Consumer<String> shot) {
        step.accept(30, () -> server(p -> {
            R5AutoTest.run(p, "kill @e[type=!player,distance=..400]");

            // The boss is created from the entity registry, placed at the centre of base with AI
            // off, and becomes the owner.
            com.melberel.jjk.entity.boss.Ouroboros boss =
                com.melberel.jjk.registry.ModEntities.OUROBOROS.get()
                    .create(p.level(), net.minecraft.world.entity.EntitySpawnReason.COMMAND);
            boss.snapTo(base.getX() + 0.5, base.getY() + 1, base.getZ() + 0.5, 0, 0);
            boss.setNoAi(true);
            p.level().addFreshEntity(boss);
            owner = boss;

            // a pig 70 blocks out, spawned once the domain has burst
            R5AutoTest.afterBurst(() -> owner, () -> {
                pig = (net.minecraft.world.entity.Mob) net.minecraft.world.entity.EntityTypes.PIG.create(
                    p.level(), net.minecraft.world.entity.EntitySpawnReason.COMMAND);
                pig.snapTo(base.getX() + 0.5 + 70, base.getY() + 1, base.getZ() + 0.5, 0, 0);
                pig.setNoAi(true);
                p.level().addFreshEntity(pig);
            });
            // The spectator camera sits 130 blocks south and 10 up, facing north. Because the
            // player is a spectator, look does not admit them.
            p.setGameMode(net.minecraft.world.level.GameType.SPECTATOR);
            look(p, 0, 10, 130, 180f, 2f);
        }));

        // The domain is raised through debugCast at the centre of base, not through
        // DomainManager.expand.
        step.accept(10, () -> server(p -> com.melberel.jjk.entity.boss.OuroborosDomain
                .debugCast((com.melberel.jjk.entity.boss.Ouroboros) owner,
                        new net.minecraft.world.phys.Vec3(base.getX() + 0.5, base.getY() + 1, base.getZ() + 0.5))));

        // The iris frame comes 14 ticks after the burst and the sealed frame once the domain has
        // been active 10 ticks. The prop checks run at 30 ticks.
        whenShot(step, shot, 300, () -> dom() != null && dom().opened()
                && dom().age >= dom().burstTick() + 14, "r13_g4_abyss_iris");
        whenShot(step, shot, 300, () -> dom() != null && dom().ready()
                && dom().activeAge() >= 10, "r13_g4_abyss_sealed_outside");
        when(step, 300, () -> dom() != null && dom().ready() && dom().activeAge() >= 30, () -> {
            server(p -> {
                // Expects exactly 52 serpent segments and one head. The player then returns to
                // survival inside the domain.
                check("Abyss serpent segments",
                    props(PropKind.SERPENT_SEGMENT) == 52, props(PropKind.SERPENT_SEGMENT));
                check("Abyss serpent head",
                    props(PropKind.SERPENT_HEAD) == 1, props(PropKind.SERPENT_HEAD));
                p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
                ward(p);
                look(p, 30, 0, 30, 135f, -25f);
            });
        });
        step.accept(20, () -> closeScreen());
        step.accept(2, () -> shot.accept("r13_g4_abyss_inside"));
        step.accept(2, () -> server(p -> look(p, 0, 0, 20, 180f, -70f)));
        step.accept(20, () -> closeScreen());
        step.accept(2, () -> shot.accept("r13_g4_abyss_sky_ring"));
        // log the serpent's layout, then view it from above the center, facing the head
        step.accept(2, () -> server(p -> {
            // Requires a domain with at least one head and three segments; otherwise the lookup
            // throws, and server() records a FAIL for this step.
            DomainProp head = dom().props(PropKind.SERPENT_HEAD).getFirst();
            DomainProp seg = dom().props(PropKind.SERPENT_SEGMENT).getFirst();
            List<DomainProp> segs = dom().props(PropKind.SERPENT_SEGMENT);
            com.melberel.jjk.JJK.LOGGER.info(
                    "[R13] serpent head at {} scale {}; segments 0/1/2 at {} {} {} (gap {}), bb {}",
                    head.position(), head.scale(),
                    segs.get(0).position(), segs.get(1).position(), segs.get(2).position(),
                    segs.get(0).position().distanceTo(segs.get(1).position()), segs.get(0).getBbWidth());
            net.minecraft.world.phys.Vec3 c = dom().center;
            // The horizontal unit vector from the head toward the centre. The camera is placed
            // over the centre, 4 blocks above the head.
            net.minecraft.world.phys.Vec3 in = new net.minecraft.world.phys.Vec3(
                    c.x - head.getX(), 0, c.z - head.getZ()).normalize();
            net.minecraft.world.phys.Vec3 at = new net.minecraft.world.phys.Vec3(
                    c.x, head.getY() + 4.0, c.z);
            p.setGameMode(net.minecraft.world.level.GameType.SPECTATOR);
            // In Minecraft, yaw 0 faces +z, so atan2(x, -z) of the head-to-centre vector faces
            // back toward the head. With the head due north, the vector is (0, 0, 1), giving 180,
            // then 200 after the 20-degree offset.
            float yaw = (float) Math.toDegrees(Math.atan2(in.x, -in.z)) + 20f;
            p.connection.teleport(at.x, at.y, at.z, yaw, 4f);
        }));
        step.accept(20, () -> closeScreen());
        step.accept(2, () -> shot.accept("r13_g4_abyss_serpent"));

        // what the client renders: segment count and one segment's scale
        step.accept(1, () -> {
            net.minecraft.client.multiplayer.ClientLevel lvl =
                net.minecraft.client.Minecraft.getInstance().level;
            if (lvl == null) return;
            int n = 0;
            float sc = -1f;
            for (net.minecraft.world.entity.Entity e : lvl.entitiesForRendering()) {
                if (e instanceof DomainProp dp && dp.kind == PropKind.SERPENT_SEGMENT) {
                    n++;
                    sc = dp.renderScale(0f);
                }
            }
            com.melberel.jjk.JJK.LOGGER.info("[R13] client sees {} serpent segments, scale {}", n, sc);
        });

        // the return pulse and a lance for Eternal Return to echo
        step.accept(2, () -> server(p -> {
            p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
            ward(p);
            // pigStart is taken before the pulse. The lance is aimed at a point 20 blocks east of
            // base.
            pigStart = pig.position();
            com.melberel.jjk.entity.boss.OuroborosDomain.debugPulse((com.melberel.jjk.entity.boss.Ouroboros) owner);
            com.melberel.jjk.entity.boss.OuroborosDomain.debugLance((com.melberel.jjk.entity.boss.Ouroboros) owner,
                    new net.minecraft.world.phys.Vec3(base.getX() + 20.5, base.getY() + 1, base.getZ() + 0.5));
            look(p, 30, 2, 8, 110f, -10f);
        }));
        step.accept(24, () -> closeScreen());
        step.accept(2, () -> shot.accept("r13_g4_abyss_pulse"));
        // After 40 ticks the pig must have moved more than 0.5 and at most 6.01 blocks without
        // colliding with anything. For example, 3.2 passes and 0.3 fails.
        step.accept(40, () -> server(p -> {
            double moved = pig.position().distanceTo(pigStart);
            check("Abyss return pulse pulls inward 6 blocks or less, never into a block",
                    moved > 0.5 && moved <= 6.01 && p.level().noCollision(pig),
                    String.format("%.1f", moved));
        }));
        // Waits up to 400 ticks for the static echoed counter to turn positive.
        when(step, 400, () -> com.melberel.jjk.entity.boss.OuroborosDomain.echoed > 0,
                () -> server(p -> check("Abyss Eternal Return: the lance echoed",
                        com.melberel.jjk.entity.boss.OuroborosDomain.echoed > 0,
                        com.melberel.jjk.entity.boss.OuroborosDomain.echoed)));
        step.accept(5, () -> server(p -> {
            com.melberel.jjk.domain.DomainManager.Domain d = dom();
            if (d != null) com.melberel.jjk.domain.DomainManager.close(d);
        }));
        // The final kill runs 100 ticks after the close and removes the boss and the pig.
        step.accept(100, () -> server(p -> R5AutoTest.run(p, "kill @e[type=!player,distance=..400]")));
    }
}
