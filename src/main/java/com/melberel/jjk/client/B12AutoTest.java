/*
 * Drives an in-game tour that exercises combat techniques and NPC behaviour and logs a PASS or
 * FAIL line for each check. plan() passes timed steps to the caller's step consumer: arena setup
 * commands, then one server-thread step that builds an internal queue of per-move and mechanics
 * steps and starts it, a long idle wait while that queue runs, an NPC lineup screenshot and an
 * NPC-versus-dummy fight. run() schedules each queued step's delay only after the previous step
 * has run. The queued steps share static state: the player, the current dummy zombie, and the HURT
 * and FIRED maps that carry each move's starting dummy health and outcome to its later check and
 * to the final verdict, which planMechanics queues after every technique.
 */
package com.melberel.jjk.client;

/**
 * Shibuya-free tour (3 min): the seven techniques one by one with their moves (fired
 * through the real casting code), an npc fighting with its own style, and the ordinary-NPC
 * mechanics (weak = hostile, strong = neutral, takaba, coffin pox, star throw).
 */
public final class B12AutoTest {

    /**
     * Technique ids that planTechnique walks in order; planMechanics also uses them to check that
     * none of them can be rolled.
     */
    static final String[] TECHS = {"smallpox_deity", "contract_repossession", "comedian",
            "g_warstaff", "daido_sword", "sky_manipulation", "love_rendezvous"};

    /** Queued steps, each run after its delay once the previous one has run. */
    private static final java.util.List<Runnable> QUEUE = new java.util.ArrayList<>();
    /**
     * Parallel to QUEUE: the delay at index i belongs to the step at index i, so both lists must
     * only grow together through queueStep.
     */
    private static final java.util.List<Integer> DELAYS = new java.util.ArrayList<>();

    /**
     * The current target zombie; each technique step and several mechanics steps discard it and
     * spawn a fresh one, so later steps read whichever dummy was spawned last.
     */
    private static net.minecraft.world.entity.monster.zombie.Zombie dummy;
    /**
     * Keyed by move key, plus temporary "key#early" entries set when a cooldown shows up three
     * steps after the press; the verdict counts every entry, so an entry left over also counts
     * toward the total.
     */
    private static final java.util.Map<String, Boolean> FIRED = new java.util.LinkedHashMap<>();
    /**
     * Dummy health recorded just before each press, so the check step can compute damage as the
     * recorded value minus the current health.
     */
    private static final java.util.Map<String, Float> HURT = new java.util.LinkedHashMap<>();
    private static com.melberel.jjk.entity.npc.SorcererNpc hakariNpc;
    private static net.minecraft.server.level.ServerPlayer player;

    /**
     * Runs r on the integrated server thread with the first connected player; an exception is
     * logged rather than thrown, so a failing step does not stop the tour.
     */
    private static void server(java.util.function.Consumer<net.minecraft.server.level.ServerPlayer> r) {
        var server = net.minecraft.client.Minecraft.getInstance().getSingleplayerServer();
        server.execute(() -> {
            try {
                r.accept(server.getPlayerList().getPlayers().getFirst());
            } catch (Exception e) {
                com.melberel.jjk.JJK.LOGGER.error("[B12] step failed", e);
            }
        });
    }

    /**
     * Only logs; a FAIL never aborts the run, so one tour reports every check.
     */
    private static void check(String what, boolean ok, Object detail) {
        com.melberel.jjk.JJK.LOGGER.info("[B12] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    private static void queueStep(int delay, Runnable r) {
        DELAYS.add(delay);
        QUEUE.add(r);
    }

    /**
     * Walks the queue recursively: step i waits its own delay, runs, then schedules step i+1, so
     * delays add up. For example, delays 5, 40, 1 run the steps at 5, 45 and 46 ticks of the
     * scheduler. An exception in a step is logged and the chain still goes on, and it stops once i
     * passes the end.
     */
    private static void run(int i) {
        if (i >= QUEUE.size()) return;
        com.melberel.jjk.util.Scheduler.later(DELAYS.get(i), () -> {
            try {
                QUEUE.get(i).run();
            } catch (Exception e) {
                com.melberel.jjk.JJK.LOGGER.error("[B12] step failed", e);
            }
            run(i + 1);
        });
    }

    private static com.melberel.jjk.sorcerer.SorcererData playerData() {
        return com.melberel.jjk.sorcerer.SorcererManager.data(player);
    }

    /**
     * Spawns an AI-less, persistent zombie at the given position to serve as a target that stays
     * put and is not despawned.
     */
    private static net.minecraft.world.entity.monster.zombie.Zombie zombie(
            net.minecraft.server.level.ServerLevel level, net.minecraft.world.phys.Vec3 at) {
        var z = net.minecraft.world.entity.EntityTypes.ZOMBIE.create(
                level, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
        z.setPos(at.x, at.y, at.z);
        z.setNoAi(true);
        z.setPersistenceRequired();
        // 4000 health keeps the dummy alive through a move, so the damage a move dealt can be
        // measured as a health difference; the check step later heals it back to max.
        z.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH).setBaseValue(4000);
        z.setHealth(4000);
        level.addFreshEntity(z);
        return z;
    }

    /**
     * Turns the player's eyes toward a point one block above the dummy's feet, so directed moves
     * are pointed at it; it does nothing before any dummy exists.
     */
    private static void aim() {
        if (dummy != null) {
            player.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
                    dummy.position().add(0, 1, 0));
        }
    }

    /**
     * Each step.accept call hands the caller a delay and an action; command runs a command and
     * shot takes a screenshot with the given name, both as provided by the caller.
     */
    public static void plan(java.util.function.BiConsumer<Integer, Runnable> step,
                            java.util.function.Consumer<String> command,
                            java.util.function.Consumer<String> shot) {
        // flat arena
        step.accept(5, () -> command.accept("gamemode creative"));
        step.accept(5, () -> command.accept("time set day"));
        step.accept(5, () -> command.accept("kill @e[type=!player]"));
        step.accept(5, () -> command.accept("forceload add -60 -60 60 60"));
        step.accept(5, () -> command.accept("tp @s 0 120 0 0 0"));
        // Fills a 61 by 50 slab of stone just below the player, then clears the eleven layers
        // above it, giving a flat floor at y 120.
        step.accept(40, () -> command.accept("fill -30 115 -10 30 119 40 stone"));
        step.accept(5, () -> command.accept("fill -30 120 -10 30 130 40 air"));
        step.accept(5, () -> command.accept("tp @s 0 120 0 0 0"));

        // the per-technique gauntlet: every step is queued first and touches the world only
        // when it runs
        step.accept(20, () -> server(p -> {
            player = p;
            // Clearing first means a repeated run starts from an empty queue instead of appending
            // a second copy of every step.
            QUEUE.clear();
            DELAYS.clear();
            var level = p.level();
            // Every planTechnique call must come before planMechanics, because the verdict step
            // there counts the FIRED entries the move checks write.
            for (String tech : TECHS) planTechnique(level, tech);
            planMechanics(level);
            // Starts the chain only after the whole queue is built; the outer step then waits its
            // own 3600 delay independently, with no signal tying the two together.
            run(0);
        }));
        step.accept(3600, () -> {}); // ~3 minutes of tasks to complete before the tour resumes
        step.accept(5, () -> server(p -> {
            var level = p.level();
            command("kill @e[type=!player]");
            p.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
            p.connection.teleport(0, 120, 0, 0f, 10f);
            // Six NPC kinds placed 2.5 blocks apart from x -7.5 to x 5, all facing yaw 180 toward
            // the player, for the lineup screenshot.
            var row = new com.melberel.jjk.entity.npc.NpcKind[] {
                    com.melberel.jjk.entity.npc.NpcKind.REGGIE, com.melberel.jjk.entity.npc.NpcKind.TAKABA,
                    com.melberel.jjk.entity.npc.NpcKind.CHARLES, com.melberel.jjk.entity.npc.NpcKind.DAIDO,
                    com.melberel.jjk.entity.npc.NpcKind.URO, com.melberel.jjk.entity.npc.NpcKind.KIRARA};
            for (int i = 0; i < row.length; i++) {
                var n =
                        com.melberel.jjk.entity.npc.NpcSetup.type(row[i]).spawn(level,
                                net.minecraft.core.BlockPos.containing(-7.5 + i * 2.5, 120, 7),
                                net.minecraft.world.entity.EntitySpawnReason.COMMAND);
                // With AI off and body, head and yaw all set to 180, the NPCs keep facing the
                // camera until the screenshot.
                n.setNoAi(true);
                n.setYRot(180f);
                n.yBodyRot = 180f;
                n.yHeadRot = 180f;
            }
        }));
        step.accept(60, () -> shot.accept("b12_lineup"));

        // daido fights with his style against a big dummy that can't move, 6 blocks away
        step.accept(5, () -> server(p -> {
            var level = p.level();
            command("kill @e[type=!player]");
            // The Daido NPC is spawned 6 blocks short of the dummy at z 16; that dummy keeps AI
            // but has zero movement speed, so it can be targeted yet does not walk off.
            hakariNpc =
                    com.melberel.jjk.entity.npc.NpcSetup.type(com.melberel.jjk.entity.npc.NpcKind.DAIDO)
                            .spawn(level, net.minecraft.core.BlockPos.containing(0, 120, 10),
                                    net.minecraft.world.entity.EntitySpawnReason.COMMAND);
            dummy = zombie(level, new net.minecraft.world.phys.Vec3(0, 120, 16));
            dummy.setNoAi(false);
            dummy.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED)
                    .setBaseValue(0);
            hakariNpc.setTarget(dummy);
            var used = new java.util.HashSet<String>();
            // Polls every 5 ticks up to tick 295, 60 polls in all. Any move whose cooldown is
            // above zero at a poll is recorded as used, and the target is set again while the
            // dummy lives.
            for (int t = 0; t < 300; t += 5) {
                com.melberel.jjk.util.Scheduler.later(t, () -> {
                    var d = hakariNpc.getData(com.melberel.jjk.registry.ModAttachments.SORCERER);
                    for (var r : d.allMoves()) if (d.cooldown(r.key()) > 0) used.add(r.key());
                    if (dummy.isAlive()) hakariNpc.setTarget(dummy);
                });
            }
            // Passes only if at least one move was seen on cooldown and the dummy lost some of its
            // 4000 health; at tick 305 the last poll has already run.
            com.melberel.jjk.util.Scheduler.later(305, () ->
                    check("npc daido fights with his sword style",
                            !used.isEmpty() && dummy.getHealth() < 4000, used + ", dummy "
                                    + dummy.getHealth()));
        }));
        step.accept(60, () -> shot.accept("b12_fight"));

        // Waits 320, past the 305-tick fight check, before releasing the chunks force-loaded at
        // the start.
        step.accept(320, () -> command.accept("forceload remove all"));
    }

    /**
     * Queues one technique's moves, cast through the real code path against a dummy 7 blocks
     * ahead; "flaunt", "domain" and reverse cursed moves are skipped.
     */
    private static void planTechnique(net.minecraft.server.level.ServerLevel level, String tech) {
        // Per technique: switch the player to it through the command, raise the level, unlock the
        // domain, and replace the dummy 7 blocks along +z. Survival mode follows, presumably so
        // the casting code applies its normal costs.
        queueStep(5, () -> {
            command("jjk technique @s " + tech);
            com.melberel.jjk.sorcerer.SorcererManager.setLevel(player, 40);
            playerData().setDomainUnlocked(true);
            if (dummy != null) dummy.discard();
            dummy = zombie(level, player.position().add(0, 0, 7));
            player.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
        });
        // An empty 40-tick wait between setting up the technique and its first move.
        queueStep(40, () -> {});
        for (var m : com.melberel.jjk.technique.TechniqueRegistry.get(tech).moves()) {
            // Moves with id "flaunt" or "domain", and every reverse-cursed move, are never queued,
            // so they get no FIRED entry.
            if (m.id().equals("flaunt") || m.id().equals("domain") || m.isReverseCursed()) continue;
            planMove(new com.melberel.jjk.technique.MoveRef(tech, m.id()), m);
        }
    }

    private static void planMove(com.melberel.jjk.technique.MoveRef r,
                                 com.melberel.jjk.technique.Move m) {
        // Each move starts from full cursed energy, no cooldowns and full health, so one move's
        // cost or cooldown cannot block the next.
        queueStep(1, () -> {
            playerData().setCe(playerData().maxCe());
            playerData().clearCooldowns();
            player.setHealth(player.getMaxHealth());
            aim();
            HURT.put(r.key(), dummy.getHealth());
            com.melberel.jjk.technique.Casting.press(player, playerData(), r, dummy);
        });
        queueStep(3, () -> {
            // Catches a cooldown visible 3 ticks after the press, in case it has already expired
            // by the final check 40 or more ticks later.
            if (playerData().cooldown(r.key()) > 0) FIRED.put(r.key() + "#early", true);
            com.melberel.jjk.JJK.LOGGER.info("[B12] info {} after press: cooldown {} ce {}"
                            + " dummyDist {}", r.key(), playerData().cooldown(r.key()),
                    (int) playerData().ce(), String.format("%.1f", player.distanceTo(dummy)));
        });
        // How long the input is held before the check. For example, a CHARGE move with maxCharge
        // 20 waits 30 ticks, a CHANNEL is released after 30 and a TOGGLE is pressed again after
        // 40; any other kind gets no wait.
        int hold = switch (m.kind()) {
            case CHARGE -> m.maxCharge() + 10;
            case CHANNEL -> 30;
            case TOGGLE -> 40;
            default -> 0;
        };
        // CHANNEL moves need an explicit release and TOGGLE moves a second press to turn off;
        // CHARGE moves only wait, with nothing sent.
        if (m.kind() == com.melberel.jjk.technique.Move.Kind.CHANNEL
                || m.kind() == com.melberel.jjk.technique.Move.Kind.TOGGLE) {
            queueStep(hold, () -> {
                aim();
                if (m.kind() == com.melberel.jjk.technique.Move.Kind.CHANNEL)
                    com.melberel.jjk.technique.Casting.release(player, playerData(), r, dummy);
                else
                    com.melberel.jjk.technique.Casting.press(player, playerData(), r, dummy);
            });
        } else if (hold > 0) {
            queueStep(hold, () -> {});
        }
        queueStep(40, () -> {
            // A move counts as fired if it is on cooldown now, hurt the dummy, or had the early
            // cooldown. Because of short-circuit evaluation, the "#early" entry is removed only
            // when the first two tests are false.
            boolean fired = playerData().cooldown(r.key()) > 0
                    || HURT.get(r.key()) - dummy.getHealth() > 0 || FIRED.remove(r.key() + "#early") != null;
            FIRED.put(r.key(), fired);
            float dmg = HURT.get(r.key()) - dummy.getHealth();
            check("move " + r.key() + " works", fired,
                    "cooldown " + playerData().cooldown(r.key()) + ", dummy took " + dmg);
            // Heals the dummy and clears toggles, so the next move's damage reading and state
            // start fresh.
            dummy.setHealth(dummy.getMaxHealth());
            com.melberel.jjk.technique.Casting.clearToggles(player, playerData());
        });
    }

    private static void planMechanics(net.minecraft.server.level.ServerLevel level) {
        // --- these techniques can't be rolled ---
        queueStep(10, () -> {
            // TechniqueRoll.allowed must be false for every technique in TECHS.
            for (String t : TECHS) check(t + " can't come from a finger or a reroll",
                    !com.melberel.jjk.sorcerer.TechniqueRoll.allowed(t), "");
            check("smallpox deity curses carry it",
                    com.melberel.jjk.entity.curse.SpiritKind.SMALLPOX_DEITY.technique
                            .equals("smallpox_deity"), "");

        // --- ordinary npcs: weak hunt the gifted, strong overlook them ---
        player.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
        // Reggie and Uro are spawned 10 blocks to either side of the player; the check needs
        // Reggie to hunt the player and Uro not to, after which both are removed.
        var reggie =
                com.melberel.jjk.entity.npc.NpcSetup.type(com.melberel.jjk.entity.npc.NpcKind.REGGIE)
                        .spawn(level, net.minecraft.core.BlockPos.containing(player.position().add(10, 0, 0)),
                                net.minecraft.world.entity.EntitySpawnReason.COMMAND);
        var uro =
                com.melberel.jjk.entity.npc.NpcSetup.type(com.melberel.jjk.entity.npc.NpcKind.URO)
                        .spawn(level, net.minecraft.core.BlockPos.containing(player.position().add(-10, 0, 0)),
                                net.minecraft.world.entity.EntitySpawnReason.COMMAND);
        check("weak ones are aggressive, strong ones neutral",
                com.melberel.jjk.entity.npc.NpcRelations.hunts(reggie, player)
                        && !com.melberel.jjk.entity.npc.NpcRelations.hunts(uro, player), "");
        reggie.discard();
        uro.discard();

        // --- takaba can't die while it's funny ---
        var takaba =
                com.melberel.jjk.entity.npc.NpcSetup.type(com.melberel.jjk.entity.npc.NpcKind.TAKABA)
                        .spawn(level, net.minecraft.core.BlockPos.containing(player.position().add(0, 0, 5)),
                                net.minecraft.world.entity.EntitySpawnReason.COMMAND);
        // Two 100000-damage hits, one a player attack and one an explosion with no source, must
        // both leave Takaba alive; kill() must then remove him.
        takaba.hurtServer(level, player.damageSources().playerAttack(player), 100_000f);
        takaba.hurtServer(level, level.damageSources().explosion(null, null), 100_000f);
        check("takaba can't die while it's funny", takaba.isAlive(), takaba.getHealth());
        takaba.kill(level);
        check("but /kill removes him", !takaba.isAlive(), "");
        });

        // --- smallpox coffin ---
        queueStep(10, () -> {
            // The coffin is tested on a fresh dummy 6 blocks ahead while the player holds
            // smallpox_deity.
            command("jjk technique @s smallpox_deity");
            if (dummy != null) dummy.discard();
            dummy = zombie(level, player.position().add(0, 0, 6));
            // 30 is the amount passed to the coffin; the check right after only needs PoxBurial to
            // report a burial on the dummy.
            com.melberel.jjk.technique.npconly.SmallpoxDeityTechnique.coffin(
                    level, player, dummy, 30f);
            check("the coffin closes round them",
                    com.melberel.jjk.technique.npconly.PoxBurial.of(dummy) != null, "");
        });
        // 115 ticks later the dummy must have lost at least 25 of its max health; the detail shows
        // the actual loss.
        queueStep(115, () ->
                check("still inside at the end of the count: the pox takes them",
                        dummy.getHealth() <= dummy.getMaxHealth() - 25f,
                        dummy.getMaxHealth() - dummy.getHealth()));

        // --- kirara: a star-marked target is thrown back ---
        queueStep(10, () -> {
            command("jjk technique @s love_rendezvous");
            // The dummy left by the coffin step is replaced, so no burial carries over into the
            // star test.
            dummy.discard();
            dummy = zombie(level, player.position().add(0, 0, 3));
            dummy.setNoAi(false);
            // Marks the dummy in its persistent data with the player's UUID and an expiry 400 game
            // ticks ahead. The AI-enabled dummy 3 blocks away must then end up more than 3.5
            // blocks from the player 20 ticks later.
            dummy.getPersistentData().putString("jjk_kirara_mark", player.getStringUUID());
            dummy.getPersistentData().putLong("jjk_kirara_until", level.getGameTime() + 400);
        });
        queueStep(20, () -> {
            check("a star-marked target is thrown back", dummy.distanceTo(player) > 3.5,
                    String.format("%.1f", dummy.distanceTo(player)));

        // --- verdict: every new move fired ---
        player.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
        // all counts every FIRED entry, including any "#early" leftovers, and ok counts those set
        // to true.
        int ok = 0, all = 0;
        for (var e : FIRED.entrySet()) {
            all++;
            if (e.getValue()) ok++;
        }
        // Passes only when every entry is true and there are at least 18 of them.
        check("every new move fired", ok == all && all >= 18, ok + "/" + all);
        });
    }

    /**
     * Finds the player's move whose key equals "tech/move"; if none matches, it throws and lists
     * the ids of the player's techniques.
     */
    private static com.melberel.jjk.technique.MoveRef ref(String tech, String move) {
        for (var r : playerData().allMoves()) if (r.key().equals(tech + "/" + move)) return r;
        throw new IllegalStateException("no move " + tech + "/" + move + " in "
                + playerData().techniques().stream().map(t -> t.id()).toList());
    }

    private static void command(String c) {
        var server = net.minecraft.client.Minecraft.getInstance().getSingleplayerServer();
        // The server source stack is not the player, so "@s" is replaced with the player's profile
        // name before the command runs with output suppressed.
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack()
                .withSuppressedOutput(), c.replace("@s", player.getGameProfile().name()));
        // After every command the player's sorcerer level is set back to 40.
        com.melberel.jjk.sorcerer.SorcererManager.setLevel(player, 40);
    }

    private B12AutoTest() {
    }
}
