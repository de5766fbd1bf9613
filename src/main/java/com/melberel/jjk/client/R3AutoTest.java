/*
 * Drives a scripted in-game regression run. plan and zoo hand timed actions to the caller's step
 * consumer. Most actions hop onto the integrated server through server, act on the first connected
 * player, and log PASS or FAIL lines through check. Each step is a separate lambda that runs
 * later, so the static fields carry state between steps: base anchors every position, and target,
 * npc, curse, ce0 and the door counts hold what one step spawned or measured for a later step to
 * inspect. The setup step that assigns base must run first, because floor, home and put all read
 * it.
 */
package com.melberel.jjk.client;

import com.melberel.jjk.JJK;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Automated dev test: scripted steps that run checks and take
 * screenshots (doors, the frame trap, domain bubbles, curses, veils, the
 * Inverted Spear, the cursed inventory, window reports, outbreaks and the
 * Infinite Void), plus a zoo of every outbreak boss.
 */
public final class R3AutoTest {

    // ---------------------------------------------------------------- harness

    static BlockPos base;
    /**
     * Entity spawned in one step and inspected or discarded in a later one; each section reassigns
     * it (Husk, villager).
     */
    static net.minecraft.world.entity.LivingEntity target;
    /**
     * Sorcerer NPC shared across steps; a section discards the previous one before spawning a
     * replacement.
     */
    static com.melberel.jjk.entity.npc.SorcererNpc npc;
    static com.melberel.jjk.entity.curse.CursedSpirit curse;
    /**
     * CE recorded right after data refilled it, so the doorless cast can be checked for costing
     * nothing.
     */
    static double ce0;
    /**
     * Door prop counts taken at two points after the shutter_doors cast with a target.
     */
    static int doorsAt3, doorsAt14;

    /**
     * Submits the action to the integrated server's own thread for the first player in the list,
     * and blocks the caller until it finishes or 90 seconds pass. Errors thrown by the action are
     * caught and logged inside, so the outer catch mainly reports the wait failing or timing out.
     */
    private static void server(java.util.function.Consumer<net.minecraft.server.level.ServerPlayer> action) {
        // Only a singleplayer session has an integrated server, so these tests assume one is
        // running.
        var server = net.minecraft.client.Minecraft.getInstance().getSingleplayerServer();
        try {
            server.submit(() -> {
                try {
                    // Takes the first player, so in a world with several players the test acts on
                    // whoever joined first.
                    action.accept(server.getPlayerList().getPlayers().getFirst());
                } catch (Exception e) {
                    JJK.LOGGER.error("[R3] step failed", e);
                }
            }).get(90, java.util.concurrent.TimeUnit.SECONDS);
        } catch (Exception e) {
            // A timeout only ends the wait; the submitted task may still run later on the server.
            JJK.LOGGER.error("[R3] server step timed out", e);
        }
    }

    /**
     * Results are only logged, never thrown, so a failing check does not stop later steps.
     */
    private static void check(String what, boolean ok, Object detail) {
        JJK.LOGGER.info("[R3] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /**
     * Runs a command as the player at the player's position, with chat feedback suppressed so
     * commands don't spam the screenshots.
     */
    private static void run(net.minecraft.server.level.ServerPlayer p, String cmd) {
        var src = p.level().getServer().createCommandSourceStack().withSuppressedOutput()
                .withPosition(p.position()).withEntity(p);
        p.level().getServer().getCommands().performPrefixedCommand(src, cmd);
    }

    /**
     * Fetches the player's sorcerer data and refills CE to maximum as a side effect, so every cast
     * that goes through it starts from a full pool.
     */
    private static com.melberel.jjk.sorcerer.SorcererData data(net.minecraft.server.level.ServerPlayer p) {
        var d = com.melberel.jjk.sorcerer.SorcererManager.data(p);
        d.setCe(d.maxCe());
        return d;
    }

    /**
     * Rebuilds the test arena around base: a 41 by 41 bedrock slab at base's height, then 12
     * layers of air above it. For example, base at x = 100 fills x from 80 to 120. It then kills
     * every non-player entity within 40 blocks, which clears leftovers from earlier sections.
     */
    private static void floor(net.minecraft.server.level.ServerPlayer p) {
        run(p, "fill %d %d %d %d %d %d minecraft:bedrock".formatted(
                base.getX() - 20, base.getY(), base.getZ() - 20,
                base.getX() + 20, base.getY(), base.getZ() + 20));
        run(p, "fill %d %d %d %d %d %d minecraft:air".formatted(
                base.getX() - 20, base.getY() + 1, base.getZ() - 20,
                base.getX() + 20, base.getY() + 12, base.getZ() + 20));
        run(p, "kill @e[type=!player,distance=..40]");
    }

    private static void home(net.minecraft.server.level.ServerPlayer p) {
        // Yaw 180 faces north, towards negative Z, where most sections place their targets (dz <
        // 0).
        p.connection.teleport(base.getX() + 0.5, base.getY() + 1, base.getZ() + 0.5, 180, 0);
    }

    /**
     * Places an entity centred on the block at base plus (dx, dz), standing on the slab and facing
     * north, adds it to the world, and returns the same instance so callers can keep a typed
     * reference.
     */
    private static <T extends net.minecraft.world.entity.LivingEntity> T put(net.minecraft.server.level.ServerPlayer p,
                                                                             T e, double dx, double dz) {
        e.snapTo(base.getX() + 0.5 + dx, base.getY() + 1, base.getZ() + 0.5 + dz, 180, 0);
        p.level().addFreshEntity(e);
        return e;
    }

    private static com.melberel.jjk.entity.npc.SorcererNpc sorcerer(net.minecraft.server.level.ServerPlayer p,
                                                                   com.melberel.jjk.entity.npc.NpcKind kind,
                                                                   double dx, double dz) {
        var n = com.melberel.jjk.entity.npc.NpcSetup.type(kind)
                .create(p.level(), net.minecraft.world.entity.EntitySpawnReason.COMMAND);
        // Persistence keeps the spawned NPC from despawning while the player is near but not
        // looking at it.
        n.setPersistenceRequired();
        return put(p, n, dx, dz);
    }

    private static void camera(net.minecraft.client.CameraType type) {
        net.minecraft.client.Minecraft.getInstance().options.setCameraType(type);
    }

    // ------------------------------------------------------------------- plan

    public static void plan(java.util.function.BiConsumer<Integer, Runnable> step,
                            java.util.function.Consumer<String> command,
                            java.util.function.Consumer<String> shot) {
        // An empty action, so this step only contributes its tick count before the run starts.
        step.accept(100, () -> {
        });

        step.accept(20, () -> server(p -> {
            // Anchors the arena 4 blocks above the reset position when DevAutoTest has one,
            // otherwise above where the player stands.
            base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition()).above(4);
            floor(p);
            home(p);
            p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
            com.melberel.jjk.sorcerer.SorcererManager.setLevel(p, 60);
            // Amplifier 255 resistance plus regeneration keep the player alive through explosions
            // and outbreak fights later in the run.
            run(p, "effect give @s resistance infinite 255 true");
            run(p, "effect give @s regeneration infinite 4 true");
        }));

        // ---------- 1. doors: nothing without a target, a door with one ----------

        step.accept(10, () -> server(p -> {
            // Switches the player's technique before casting, so data below reads the sorcerer
            // data for that technique.
            run(p, "jjk technique @s idle_death_gamble");
            var d = data(p);
            d.clearCooldowns();
            // Baseline for the no-target check; taken after data refilled CE.
            ce0 = d.ce();
            // The null target makes this cast the no-target case; the next step expects nothing to
            // happen.
            com.melberel.jjk.technique.Casting.press(p, d,
                    new com.melberel.jjk.technique.MoveRef("idle_death_gamble", "shutter_doors"), null);
        }));

        step.accept(3, () -> server(p -> {
            var d = com.melberel.jjk.sorcerer.SorcererManager.data(p);
            // Door props are found as TechniqueProp entities within 20 blocks of base.
            int parts = p.level().getEntitiesOfClass(
                    com.melberel.jjk.technique.prop.TechniqueProp.class,
                    new net.minecraft.world.phys.AABB(base).inflate(20)).size();
            // Passes only if all three hold: no prop spawned, CE within 0.01 of the baseline, and
            // the move's cooldown still zero.
            check("doors need a target (no doors, no cost, no cooldown)", parts == 0
                            && Math.abs(d.ce() - ce0) < 0.01
                            && d.cooldown(new com.melberel.jjk.technique.MoveRef("idle_death_gamble",
                            "shutter_doors").key()) == 0,
                    parts + " parts, ce " + ce0 + " -> " + d.ce());

            // A sturdy Husk with no AI to serve as the doors' target.
            var z = net.minecraft.world.entity.EntityTypes.HUSK.create(p.level(),
                    net.minecraft.world.entity.EntitySpawnReason.COMMAND);
            z.setNoAi(true);
            var hp = z.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
            // The attribute can be missing, so the cap is raised only when present; setHealth then
            // fills the Husk to 1000 so it survives the doors' hits.
            if (hp != null) hp.setBaseValue(1000.0);
            z.setHealth(1000f);
            target = put(p, z, 0, -5);
        }));

        step.accept(3, () -> server(p -> {
            var d = data(p);
            // Clears the cooldown first, so this cast can't be blocked by anything the earlier
            // attempt might have set.
            d.clearCooldowns();
            com.melberel.jjk.technique.Casting.press(p, d,
                    new com.melberel.jjk.technique.MoveRef("idle_death_gamble", "shutter_doors"), target);
        }));

        step.accept(3, () -> server(p -> {
            var parts = p.level().getEntitiesOfClass(
                    com.melberel.jjk.technique.prop.TechniqueProp.class,
                    new net.minecraft.world.phys.AABB(base).inflate(20));
            doorsAt3 = parts.size();
            // With no props, orElse(99) pushes minY far from zero, so the ground check fails
            // instead of throwing.
            double minY = parts.stream().mapToDouble(e -> e.getY()).min().orElse(99) - target.getY();
            double maxY = parts.stream().mapToDouble(e -> e.getY()).max().orElse(99) - target.getY();
            // Needs exactly one prop whose lowest part sits within 0.05 blocks of the target's
            // feet.
            check("doors: one set-piece model standing on the ground at the target",
                    doorsAt3 == 1 && Math.abs(minY) < 0.05,
                    doorsAt3 + " doors, y " + "%.2f..%.2f".formatted(minY, maxY));
            // Moves the player up, off to the side and pitched 28 degrees down to frame the doors
            // for the screenshot.
            p.connection.teleport(base.getX() + 2.5, base.getY() + 2, base.getZ() - 1, 160, 28);
        }));
        step.accept(4, () -> shot.accept("r3_doors_shut"));

        step.accept(20, () -> server(p -> {
            // Any health below maximum counts as a hit, since the Husk started full at 1000.
            check("the doors hit the target", target.getHealth() < target.getMaxHealth(),
                    target.getHealth());
        }));
        step.accept(11, () -> server(p -> {
            doorsAt14 = p.level().getEntitiesOfClass(
                    com.melberel.jjk.technique.prop.TechniqueProp.class,
                    new net.minecraft.world.phys.AABB(base).inflate(20)).size();
            check("doors vanish soon after shutting (never re-open)", doorsAt14 == 0,
                    doorsAt14 + " parts left");
            // Removed here so the next section starts with no target left over.
            target.discard();
        }));

        // ---------- 2. the frame trap ----------

        step.accept(5, () -> server(p -> {
            floor(p);
            home(p);
            // Traps the player facing +X; the following step tries to turn the view away to test
            // the lock.
            com.melberel.jjk.technique.projectionsorcery.FrameTrap.trap(p.level(), p,
                    new Vec3(1, 0, 0));
        }));
        // Forces yaw 0 and pitch 30; a working lock must override this.
        step.accept(10, () -> server(p -> run(p, "tp @s ~ ~ ~ 0 30")));
        step.accept(8, () -> {
            var me = net.minecraft.client.Minecraft.getInstance().player;
            // Runs outside server because LookLock and the local player are client state.
            // wrapDegrees tolerates yaw that has wound past a full turn: yaw 450 gives 360, which
            // wraps to 0 and passes.
            check("frozen in the frame: camera locked out of the glass",
                    com.melberel.jjk.client.fx.LookLock.active()
                            && Math.abs(Mth.wrapDegrees(me.getYRot() - 90)) < 2
                            && Math.abs(me.getXRot()) < 2,
                    "yaw " + me.getYRot() + " pitch " + me.getXRot());
        });
        step.accept(5, () -> server(p -> {
            // Reads the server-side movement speed attribute; the trap must drive it to
            // effectively zero.
            check("frozen in the frame: can't walk", p.getAttributeValue(
                    net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED) < 0.001,
                    p.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED));
            // Releasing here is what the later "camera free again" check relies on.
            com.melberel.jjk.technique.projectionsorcery.FrameTrap.release(p);

            // Now trap a villager and look at the frame from the side.
            var v = net.minecraft.world.entity.EntityTypes.VILLAGER.create(
                    p.level(), net.minecraft.world.entity.EntitySpawnReason.COMMAND);
            v.setNoAi(true);
            target = put(p, v, 0, -4);
            // The villager is trapped facing +Z; the player is then moved east of it for a side
            // view.
            com.melberel.jjk.technique.projectionsorcery.FrameTrap.trap(p.level(), v, new Vec3(0, 0, 1));
        }));
        step.accept(10, () -> server(p -> {
            p.connection.teleport(base.getX() + 4.5, base.getY() + 1.5, base.getZ() - 3.5, 90, 10);
        }));
        step.accept(8, () -> {
            // Expects the release two steps earlier to have switched LookLock off on the client.
            check("released: camera free again", !com.melberel.jjk.client.fx.LookLock.active(), "");
            shot.accept("r3_frame_side");
        });
        // Releases the villager so nothing from the trap carries into the next section.
        step.accept(5, () -> server(p -> com.melberel.jjk.technique.projectionsorcery.FrameTrap.release(target)));

        // ---------- 3. domain bubbles ----------

        step.accept(10, () -> server(p -> {
            floor(p);
            home(p);
            npc = sorcerer(p, com.melberel.jjk.entity.npc.NpcKind.GOJO, 0, -5);
            npc.setNoAi(true);
            // One bubble comes from an NPC and one from the player, so the next step can check
            // both the shown bubble and the hidden own bubble.
            com.melberel.jjk.speech.Speech.domain(npc, "Unlimited Void");
            com.melberel.jjk.speech.Speech.domain(p, "Malevolent Shrine");
        }));
        step.accept(5, () -> {
            // peek returns the bubble's lines by entity id, or null when the entity has none.
            var b = com.melberel.jjk.client.gui.SpeechBubbles.peek(npc.getId());
            // Expects the heading on the first line and the domain name at the start of the
            // second.
            check("domain call: DOMAIN EXPANSION! and the name lower down",
                    b != null && b[0].equals("DOMAIN EXPANSION!")
                            && b[1].startsWith("Unlimited Void"),
                    b == null ? "none" : b[0] + " / " + b[1]);
            check("you never see your own bubble", com.melberel.jjk.client.gui.SpeechBubbles
                    .peek(net.minecraft.client.Minecraft.getInstance().player.getId()) == null, "");
            shot.accept("r3_domain_bubbles");
        });

        // ---------- 4. curses: Hanami's speech, curse XP ----------

        step.accept(5, () -> server(p -> {
            // Removes the Gojo NPC from the bubble test before the curse is spawned.
            npc.discard();
            curse =
                    com.melberel.jjk.registry.ModEntities.spirit(
                            com.melberel.jjk.entity.curse.SpiritKind.HANAMI).create(p.level(),
                            net.minecraft.world.entity.EntitySpawnReason.COMMAND);
            curse.setNoAi(true);
            put(p, curse, 3, -6);
            com.melberel.jjk.speech.Speech.say(curse, "The earth weeps.");
        }));
        step.accept(5, () -> {
            var b = com.melberel.jjk.client.gui.SpeechBubbles.peek(curse.getId());
            // Passes only if a bubble exists and its first line is not the text passed to say.
            check("Hanami speaks nonsense", b != null && !b[0].equals("The earth weeps."),
                    b == null ? "none" : b[0]);
        });
        step.accept(5, () -> server(p -> {
            curse.discard();
            // Read the XP reward straight off a freshly created spirit.
            var fly =
                    com.melberel.jjk.registry.ModEntities.spirit(
                            com.melberel.jjk.entity.curse.SpiritKind.GRUB).create(p.level(),
                            net.minecraft.world.entity.EntitySpawnReason.COMMAND);
            int xp = fly.getExperienceReward(p.level(), p);
            // The bound is xp() scaled by three quarters and rounded. If xp() were 8, round(6.0)
            // gives 6, so the reward must fall between 1 and 6.
            check("curses drop a quarter less XP", xp <= Math.round(
                            com.melberel.jjk.entity.curse.SpiritKind.GRUB.xp() * 0.75F) && xp >= 1,
                    xp + " vs " + com.melberel.jjk.entity.curse.SpiritKind.GRUB.xp());
            fly.discard();
        }));

        // ---------- 5. veils ----------

        step.accept(40, () -> server(p -> {
            floor(p);
            home(p);
            // An 8-block veil with a villager inside, a sorcerer nearby and a stone block outside.
            com.melberel.jjk.veil.VeilManager.drop(p.level(), Vec3.atBottomCenterOf(base.above()),
                    null, 8f, 600);
            var v = net.minecraft.world.entity.EntityTypes.VILLAGER.create(
                    p.level(), net.minecraft.world.entity.EntitySpawnReason.COMMAND);
            // The villager starts 4 blocks north of the centre, inside the 8-block veil.
            target = put(p, v, 0, -4);
            npc = sorcerer(p, com.melberel.jjk.entity.npc.NpcKind.NANAMI, 0, 4);
            npc.setNoAi(true);
            // The stone sits 10 blocks east of the centre, outside the veil, to detect blast
            // damage leaking out.
            run(p, "setblock %d %d %d minecraft:stone".formatted(
                    base.getX() + 10, base.getY() + 1, base.getZ()));
        }));
        step.accept(5, () -> server(p -> {
            // Teleports bypass walking, so the next step checks whether the veil pulled each
            // entity back.
            target.teleportTo(base.getX() + 0.5, base.getY() + 1, base.getZ() - 9.5);
            com.melberel.jjk.JJK.LOGGER.info("[R3] info villager shoved to {} (veils {})",
                    target.position(), com.melberel.jjk.veil.VeilManager.veils(p.level()).size());
            // Placed 12 blocks south, well outside the veil, to test whether a sorcerer may stay
            // out.
            npc.teleportTo(base.getX() + 0.5, base.getY() + 1, base.getZ() + 12.5);
        }));
        step.accept(5, () -> server(p -> {
            var v = com.melberel.jjk.veil.VeilManager.containing(p.level(),
                    Vec3.atCenterOf(base.above()));
            // Positions are raised one block before the containment test. A missing veil makes
            // both checks fail instead of throwing.
            boolean villagerBack = v != null && v.contains(target.position().add(0, 1, 0));
            boolean npcOut = v != null && !v.contains(npc.position().add(0, 1, 0));
            check("veil: a villager can't cross", villagerBack, target.position());
            check("veil: a sorcerer walks out freely", npcOut, npc.position());

            // A blast inside the veil; the stone block 10 away is outside it.
            p.level().explode(null, base.getX() + 6.5, base.getY() + 1, base.getZ() + 0.5, 4f,
                    net.minecraft.world.level.Level.ExplosionInteraction.TNT);
        }));
        // Passes if the stone block 10 blocks east is still stone after the explosion.
        step.accept(5, () -> server(p -> check("veil: an explosion inside never reaches outside",
                p.level().getBlockState(base.offset(10, 1, 0)).is(net.minecraft.world.level.block.Blocks.STONE),
                p.level().getBlockState(base.offset(10, 1, 0)))));

        // ---------- 6. the Inverted Spear ----------

        step.accept(5, () -> server(p -> {
            p.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                    new net.minecraft.world.item.ItemStack(
                            com.melberel.jjk.gear.Gear.INVERTED_SPEAR.get()));
            // The Nanami NPC from the veil section is swapped for a Gojo NPC right in front of the
            // player.
            npc.discard();
            npc = sorcerer(p, com.melberel.jjk.entity.npc.NpcKind.GOJO, 0, -2);
            npc.setNoAi(true);
        }));
        step.accept(10, () -> server(p -> {
            float hp = npc.getHealth();
            // The attack uses the spear just equipped in the main hand.
            p.attack(npc);
            check("spear: cuts straight through Infinity", npc.getHealth() < hp,
                    hp + " -> " + npc.getHealth());
            // Hurting Gojo isn't enough: the spear must also leave his technique unsevered.
            check("spear: never seals Gojo's (Limitless) technique",
                    !com.melberel.jjk.ability.CursedWeapons.isSevered(npc), "");
        }));
        step.accept(5, () -> server(p -> {
            npc.discard();
            // Places the player 5 blocks north of the centre, facing north, about 3 blocks short
            // of the veil wall at z minus 8.
            p.connection.teleport(base.getX() + 0.5, base.getY() + 1, base.getZ() + 0.5 - 5.5, 180, 0);
        }));
        step.accept(5, () -> server(p -> {
            // A swing should cut through the veil wall ahead.
            com.melberel.jjk.gear.Breach.swing(p);
            // The test point is 1.6 blocks up at the wall's distance, roughly where a swing from
            // standing height lands.
            var cut = Vec3.atBottomCenterOf(base.above()).add(0, 1.6, -8);
            check("spear: a swing cuts a hole in the veil",
                    com.melberel.jjk.gear.Breach.through(p.level(), cut), cut);
        }));
        step.accept(10, () -> shot.accept("r3_spear"));

        // ---------- 7. the cursed inventory: slots, chest and legs ----------

        step.accept(5, () -> server(p -> {
            // Lift every veil.
            for (var v : new java.util.ArrayList<>(com.melberel.jjk.veil.VeilManager.veils(p.level()))) {
                com.melberel.jjk.veil.VeilManager.lift(p.level(), v);
            }
            home(p);
            // Empties the main hand so the spear isn't carried into the inventory screenshots.
            p.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, net.minecraft.world.item.ItemStack.EMPTY);
            var c = new net.minecraft.world.item.ItemStack(com.melberel.jjk.gear.Gear.INVENTORY_CURSE.get());
            // The curse must fit both the chest and the legs slots, and not the head.
            check("curse: fits the chest and the legs slots", c.canEquip(
                            net.minecraft.world.entity.EquipmentSlot.CHEST, p)
                            && c.canEquip(net.minecraft.world.entity.EquipmentSlot.LEGS, p)
                            && !c.canEquip(net.minecraft.world.entity.EquipmentSlot.HEAD, p), "");
            // Worn on the legs first.
            p.setItemSlot(net.minecraft.world.entity.EquipmentSlot.LEGS, c);
            var menu = p.inventoryMenu;
            int n = menu.slots.size();
            // Added slots go after the vanilla ones, so the last nine slots are the curse's.
            var slot = menu.slots.get(n - 9);   // first of the nine new ones
            slot.set(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.DIAMOND, 5));
            var worn = com.melberel.jjk.gear.CurseStorage.worn(p);
            var held = worn.getOrDefault(net.minecraft.core.component.DataComponents.CONTAINER,
                    net.minecraft.world.item.component.ItemContainerContents.EMPTY);
            // The vanilla inventory menu has 46 slots, so 46 plus the nine added gives the 55
            // minimum. The diamonds must also appear in the worn item's container component, which
            // shows the slot writes through to the item.
            check("curse: nine more slots, and they keep what's put in them",
                    n >= 55 && slot.isActive()
                            && held.nonEmptyItemCopyStream().anyMatch(s -> s.is(net.minecraft.world.item.Items.DIAMOND)),
                    n + " slots");
        }));
        step.accept(5, () -> {
            // Opening the screen on the client draws the extra slots for the screenshot.
            net.minecraft.client.Minecraft.getInstance().gui.setScreen(
                    new net.minecraft.client.gui.screens.inventory.InventoryScreen(
                            net.minecraft.client.Minecraft.getInstance().player));
        });
        step.accept(20, () -> shot.accept("r3_curse_inventory"));
        // Closes the screen so later screenshots show the world.
        step.accept(5, () -> net.minecraft.client.Minecraft.getInstance().gui.setScreen(null));
        step.accept(5, () -> server(p -> {
            // Move it to the chest and look from the front.
            var c = p.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.LEGS);
            // The legs slot is emptied before the same stack goes to the chest, so one item is
            // never in two slots.
            p.setItemSlot(net.minecraft.world.entity.EquipmentSlot.LEGS,
                    net.minecraft.world.item.ItemStack.EMPTY);
            p.setItemSlot(net.minecraft.world.entity.EquipmentSlot.CHEST, c);
            camera(net.minecraft.client.CameraType.THIRD_PERSON_FRONT);
        }));
        step.accept(20, () -> shot.accept("r3_curse_worn"));
        step.accept(5, () -> {
            camera(net.minecraft.client.CameraType.FIRST_PERSON);
            // Restores the first-person view and strips the curse before the next section.
            server(p -> p.setItemSlot(net.minecraft.world.entity.EquipmentSlot.CHEST,
                    net.minecraft.world.item.ItemStack.EMPTY));
        });

        // ---------- 8. window reports ----------

        step.accept(5, () -> server(p -> {
            var level = p.level();
            // Two reports created at the same spot must still carry different keys.
            var a = com.melberel.jjk.maps.WindowReports.create(level, p.blockPosition());
            var b = com.melberel.jjk.maps.WindowReports.create(level, p.blockPosition());
            var ka = key(a);
            var kb = key(b);
            check("every report leads to a different finger", ka != null && kb != null && !ka.equals(kb),
                    ka + " vs " + kb);
        }));

        // ---------- 9. the outbreak, to the end ----------

        step.accept(60, () -> server(p -> {
            floor(p);
            home(p);
            // Joins the Culling Games first; the map lookup below reads markers from that games
            // instance.
            com.melberel.jjk.games.CullingGames.get(p.level().getServer()).join(p, false);
            var o = com.melberel.jjk.games.outbreak.Outbreaks.get(p.level().getServer());
            // Stopping any running outbreak first keeps leftovers from earlier runs from affecting
            // the counts.
            com.melberel.jjk.games.outbreak.Outbreaks.stop(p.level());
            // Starts a Teke Teke outbreak centred 14 blocks north of base.
            com.melberel.jjk.games.outbreak.Outbreaks.start(p.level(), o,
                    com.melberel.jjk.entity.curse.SpiritKind.TEKE_TEKE, base.offset(0, 0, -14));
            // The map should show the outbreak's Grade 3 marker.
            var markers = com.melberel.jjk.games.CullingNet.map(p,
                    com.melberel.jjk.games.CullingGames.get(p.level().getServer())).markers();
            // Looks for a kind-2 marker named "Grade 3"; the detail lists every marker name for
            // diagnosis.
            check("the map shows the outbreak: its grade, nothing else",
                    markers.stream().anyMatch(m -> m.kind() == 2 && m.name().equals("Grade 3")),
                    markers.stream().map(m -> m.name()).toList());
        }));
        step.accept(5, () -> server(p -> {
            // Only spirits whose kind is an outbreak kind count as bosses, searched within 40
            // blocks of base.
            var bosses = p.level().getEntitiesOfClass(
                    com.melberel.jjk.entity.curse.CursedSpirit.class,
                    new net.minecraft.world.phys.AABB(base).inflate(40), c -> c.kind().isOutbreak());
            // null marks "no boss" for every later step, which all guard on it.
            curse = bosses.isEmpty() ? null : bosses.getFirst();
            var v = com.melberel.jjk.veil.VeilManager.containing(p.level(),
                    Vec3.atCenterOf(base.offset(0, 1, -14)));
            check("walking in brings the boss, under a veil", curse != null && v != null,
                    bosses.size() + " boss, veil " + (v != null));
            // Checks the boss's maximum health is at least 300.
            check("outbreak boss: as strong as a Grade 1 sorcerer at Grade 3",
                    curse != null && curse.getMaxHealth() >= 300,
                    curse == null ? "" : curse.getMaxHealth());
        }));
        step.accept(5, () -> {
            camera(net.minecraft.client.CameraType.FIRST_PERSON);
            server(p -> p.connection.teleport(base.getX() + 0.5, base.getY() + 1, base.getZ() + 0.5, 180, 5));
        });
        // The long wait gives the boss time to show up before the screenshot.
        step.accept(80, () -> shot.accept("r3_outbreak_boss"));
        step.accept(5, () -> server(p -> {
            // Without a boss there is nothing to kill; the loot check then fails on the null
            // curse.
            if (curse == null) return;
            // At most 40 hits of 40 damage, so a boss with up to 1600 health dies here; the loop
            // stops as soon as it is dead.
            for (int i = 0; i < 40 && curse.isAlive(); i++) {
                com.melberel.jjk.util.Hits.noFrames(curse);
                curse.hurtServer(p.level(), p.damageSources().playerAttack(p), 40f);
            }
        }));
        step.accept(10, () -> server(p -> {
            // Count the orbs nearby and the items at the player's feet.
            int orbs = 0, items = 0;
            // Orbs are counted in a wider box than items, since orbs are expected to scatter while
            // items land at the player's feet.
            for (var o : p.level().getEntitiesOfClass(
                    net.minecraft.world.entity.ExperienceOrb.class,
                    p.getBoundingBox().inflate(10))) orbs++;
            for (var i : p.level().getEntitiesOfClass(
                    net.minecraft.world.entity.item.ItemEntity.class,
                    p.getBoundingBox().inflate(4))) items++;
            // Needs the boss dead, at least 10 orbs within 10 blocks and at least one item within
            // 4.
            check("the boss's loot comes to the one who fought it (orbs spread out, items at your feet)",
                    curse != null && !curse.isAlive() && orbs >= 10 && items >= 1,
                    orbs + " orbs, " + items + " items");
            // The outbreak must no longer be active once its boss is dead.
            check("the outbreak ends with its boss",
                    !com.melberel.jjk.games.outbreak.Outbreaks.get(p.level().getServer()).active(), "");
        }));
        step.accept(5, () -> server(p -> {
            // Clears the dropped loot so it doesn't appear in the domain screenshots.
            run(p, "kill @e[type=item]");
        }));

        // ---------- 10. the player's own Infinite Void ----------

        step.accept(10, () -> server(p -> {
            floor(p);
            home(p);
            // The technique is set before the level again, so the new technique also starts at
            // level 60.
            run(p, "jjk technique @s limitless");
            com.melberel.jjk.sorcerer.SorcererManager.setLevel(p, 60);
            npc = sorcerer(p, com.melberel.jjk.entity.npc.NpcKind.NANAMI, 0, -6);
            npc.setNoAi(true);
            var d = data(p);
            d.clearCooldowns();
            // Both the regular and the domain cooldowns are reset, or tryExpand could be refused
            // by an earlier cast.
            d.setDomainCooldown(0);
            com.melberel.jjk.domain.DomainManager.tryExpand(p);
        }));
        step.accept(5, () -> {
            // whenBurst polls client domains tick by tick, so the two screenshots follow the
            // domain's own timeline rather than this step's timing.
            whenBurst(20, () -> shot.accept("r3_void_rush"), 0);
            whenBurst(120, () -> shot.accept("r3_void_space"), 0);
        });
        step.accept(120, () -> server(p -> {
            // Picks the player's own domain by identity; null if none exists, and the check then
            // fails.
            var d = com.melberel.jjk.domain.DomainManager.all().stream()
                    .filter(x -> x.owner() == p).findFirst().orElse(null);
            // Checks the configured radius is 52 or less and the current radius is below 64.
            check("Infinite Void is a little smaller",
                    d != null && d.spec.radius <= 52 && d.radius < 64,
                    d == null ? "none" : d.spec.radius + " -> " + d.radius);
        }));
        // Empty step that only waits, leaving room for the delayed screenshots before the domain
        // closes.
        step.accept(200, () -> {
        });
        step.accept(5, () -> server(p -> run(p, "jjk domain close")));
        step.accept(40, () -> server(p -> {
            // Cleanup: clears entities within 60 blocks, removes the protective effects and
            // returns the player to creative.
            run(p, "kill @e[type=!player,distance=..60]");
            run(p, "effect clear @s");
            p.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
        }));
    }

    // --------------------------------------------------------------- curse zoo

    /**
     * Every outbreak boss on its own at noon, shot once from the front and
     * once from three-quarters.
     */
    public static void zoo(java.util.function.BiConsumer<Integer, Runnable> step,
                           java.util.function.Consumer<String> command,
                           java.util.function.Consumer<String> shot) {
        // Empty step that only waits before the zoo starts.
        step.accept(100, () -> {
        });
        step.accept(20, () -> server(p -> {
            base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition()).above(4);
            floor(p);
            p.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
            run(p, "time set noon");
            // Noon with time frozen gives every zoo screenshot the same lighting.
            run(p, "gamerule advance_time false");
        }));
        // Each iteration adds steps to the plan rather than running them. The lambdas capture this
        // iteration's k and back, so each later step still sees its own boss.
        for (com.melberel.jjk.entity.curse.SpiritKind k
                : com.melberel.jjk.entity.curse.SpiritKind.values()) {
            if (!k.isOutbreak()) continue;
            // The camera backs off further for taller bosses.
            double back = 6 + k.height * 1.3;
            step.accept(10, () -> server(p -> {
                // Rebuilding the floor also kills the previous boss, so each shot shows one boss
                // alone.
                floor(p);
                curse =
                        com.melberel.jjk.registry.ModEntities.spirit(k).create(p.level(),
                                net.minecraft.world.entity.EntitySpawnReason.COMMAND);
                curse.setNoAi(true);
                put(p, curse, 0, -4);
                // Body, head and entity yaw are all set to 0 so the boss faces south, towards the
                // camera.
                curse.setYRot(0);
                curse.setYBodyRot(0);
                curse.setYHeadRot(0);
                // The front camera sits back blocks south of the boss, facing north, raised 0.35
                // of its height. With height 3, that is z minus 4 plus 9.9 and 1.05 blocks up.
                p.connection.teleport(base.getX() + 0.5, base.getY() + 1 + k.height * 0.35,
                        base.getZ() - 4 + back, 180, 8);
            }));
            step.accept(30, () -> shot.accept("r3zoo_" + k.id));
            // The three-quarter view shifts east by 0.75 of back and south by 0.65 of back, turned
            // to yaw 130 to face the boss diagonally.
            step.accept(5, () -> server(p -> p.connection.teleport(base.getX() + 0.5 + back * 0.75,
                    base.getY() + 1 + k.height * 0.4, base.getZ() - 4 + back * 0.65, 130, 10)));
            step.accept(20, () -> shot.accept("r3zoo_" + k.id + "_34"));
        }
    }

    // --------------------------------------------------------------- helpers

    /**
     * Runs the action once a client-side domain is at least {@code after} ticks
     * past its burst, polling again each tick for up to 500 tries.
     */
    private static void whenBurst(int after, Runnable action, int tries) {
        // The first client domain that has aged at least after ticks since its burst triggers the
        // action, which runs once.
        for (var d : com.melberel.jjk.domain.client.DomainClient.domains()) {
            if (d.age - d.burstTick >= after) {
                com.melberel.jjk.JJK.LOGGER.info("[R3] info domain {} ticks past its burst", d.age - d.burstTick);
                action.run();
                return;
            }
        }
        // Each miss schedules another try one tick later; once tries reaches 500 it stops quietly
        // without running the action.
        if (tries < 500) com.melberel.jjk.client.fx.Emit.later(1, () -> whenBurst(after, action, tries + 1));
    }

    /** The report's {@code jjk_box} key string, if any. */
    @org.jetbrains.annotations.Nullable
    private static String key(@org.jetbrains.annotations.Nullable net.minecraft.world.item.ItemStack map) {
        // A null stack, missing custom data or a missing jjk_box compound all give null.
        if (map == null) return null;
        var c = map.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA);
        // The compound's text form serves as the key, so two reports differ whenever anything in
        // their compounds differs.
        return c == null ? null : c.copyTag()
                .getCompound("jjk_box").map(Object::toString).orElse(null);
    }

    /**
     * Private constructor; the class only holds static test steps.
     */
    private R3AutoTest() {
    }
}
