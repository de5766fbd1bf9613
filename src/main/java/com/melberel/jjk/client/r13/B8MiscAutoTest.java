/*
 * Runs a scripted in-game check of several sorcery techniques and knockback, logging a PASS or
 * FAIL line for each expectation and a final tally. The plan method queues a fixed sequence of
 * actions, each with an integer spacing: server-side actions on the player, screenshots through
 * the shot consumer, and client camera switches. Most server actions rebuild a flat arena around
 * the shared anchor, reset the player with stand, spawn still targets, press a move, and leave the
 * next action to measure the effect. Values carry from one action to the next through the static
 * fields, so the actions must run in the queued order and the setup action must run first.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.technique.projectionsorcery.FrameTrap;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

/**
 * Auto-test script for Straw Doll, Ratio, Overtime, Cursed Speech, Projection Sorcery
 * and Idle Death Gamble, plus knockback.
 */
public final class B8MiscAutoTest {

        /**
         * Only static members are used, so no instance is ever made.
         */
        private B8MiscAutoTest() {
        }

        /**
         * Anchor block for every relative position. It is assigned only in the setup action, so
         * at, floor and air must not run before it.
         */
        static BlockPos base;

        /**
         * Count of passed checks, raised by check and printed by the last action.
         */
        static int pass;

        /**
         * Count of failed checks, including any action that threw.
         */
        static int fail;

        /**
         * Records one expectation without throwing, so a failed check never stops the script. The
         * detail object is logged in parentheses next to the verdict to show the measured value.
         */
        static void check(String what, boolean ok, Object detail) {
                if (ok)
                        pass++;
                else
                        fail++;
                JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
        }

        /**
         * Runs an action with the server player through R5AutoTest.server. Any Exception is logged
         * and counted as a failed "step ran" check, so the later actions still run.
         */
        static void server(Consumer<ServerPlayer> r) {
                R5AutoTest.server(p -> {
                        try {
                                r.accept(p);
                        } catch (Exception e) {
                                JJK.LOGGER.error("[R13] step failed", e);
                                check("step ran", false, e.toString());
                        }
                });
        }

        /**
         * Converts an offset into a world position. The +0.5 on x and z centres it on the block,
         * and the +1 on y puts it on top of the anchor. Example: base (10, 64, -3) with at(0, 1,
         * 10) gives (10.5, 66, 7.5).
         */
        static net.minecraft.world.phys.Vec3 at(double dx, double dy, double dz) {
                return new net.minecraft.world.phys.Vec3(
                                base.getX() + 0.5 + dx, base.getY() + 1 + dy, base.getZ() + 0.5 + dz);
        }

        /**
         * Computes a yaw in degrees with atan2(-dx, dz). A target straight along +z gives 0, and a
         * target along +x gives atan2(-1, 0), which is -90.
         */
        static float yawTo(net.minecraft.world.phys.Vec3 from,
                        net.minecraft.world.phys.Vec3 to) {
                return (float) Math.toDegrees(Math.atan2(-(to.x - from.x), to.z - from.z));
        }

        /**
         * Reads the SORCERER attachment straight from any living entity. The script uses it for
         * NPCs, while the player's data comes through SorcererManager.data.
         */
        static com.melberel.jjk.sorcerer.SorcererData data(
                        net.minecraft.world.entity.LivingEntity e) {
                return e.getData(com.melberel.jjk.registry.ModAttachments.SORCERER);
        }

        /**
         * Rebuilds the test ground in a 49 by 49 block square centred on the anchor. It first
         * kills every non-player entity within 80 blocks, which removes earlier targets and
         * projectiles. It then lays dirt from y-4 to y-1, grass at y, and air for twenty layers
         * above.
         */
        static void floor(ServerPlayer p) {
                int x = base.getX(), y = base.getY(), z = base.getZ();
                R5AutoTest.run(p, "kill @e[type=!player,distance=..80]");
                R5AutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:dirt",
                                x - 24, y - 4, z - 24, x + 24, y - 1, z + 24));
                R5AutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:grass_block",
                                x - 24, y, z - 24, x + 24, y, z + 24));
                R5AutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:air",
                                x - 24, y + 1, z - 24, x + 24, y + 20, z + 24));
        }

        /**
         * Puts the player into a known state: survival mode, standing still, no effects, full
         * health, an empty main hand, a single technique and full cursed energy, all synced to the
         * client. Because it clears effects and the hand, any effect or item a test needs has to
         * be given after this call.
         */
        static void stand(ServerPlayer p, String tech, double dx, double dy, double dz,
                        net.minecraft.world.phys.Vec3 look) {
                p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
                net.minecraft.world.phys.Vec3 v = at(dx, dy, dz);
                // Pitch is the negated angle from the eye to the look point. A point 10 blocks out
                // and 0.6 below the eye gives -atan2(-0.6, 10), about +3.4 degrees, which tilts
                // the view slightly downward.
                float pitch = (float) -Math.toDegrees(Math.atan2(
                                look.y - (v.y + p.getEyeHeight()),
                                Math.hypot(look.x - v.x, look.z - v.z)));
                // The empty relative set makes every coordinate and angle absolute.
                p.teleportTo(p.level(), v.x, v.y, v.z, java.util.Set.of(), yawTo(v, look), pitch, true);
                p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
                p.removeAllEffects();
                p.setHealth(p.getMaxHealth());
                p.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                                net.minecraft.world.item.ItemStack.EMPTY);
                com.melberel.jjk.sorcerer.SorcererData d = com.melberel.jjk.sorcerer.SorcererManager.data(p);
                d.setTechniques(java.util.List.of(tech));
                d.setCe(d.maxCe());
                com.melberel.jjk.sorcerer.SorcererManager.sync(p);
        }

        /**
         * Spawns a zombie as a fixed dummy target with the given health. It faces yaw 180, has no
         * AI so it stays where it is placed, and is persistent.
         */
        static net.minecraft.world.entity.Mob zombie(ServerPlayer p, double dx, double dy,
                        double dz, float hp) {
                net.minecraft.world.entity.Mob mob = (net.minecraft.world.entity.Mob)
                                net.minecraft.world.entity.EntityTypes.ZOMBIE.create(p.level(),
                                                net.minecraft.world.entity.EntitySpawnReason.COMMAND);
                net.minecraft.world.phys.Vec3 v = at(dx, dy, dz);
                mob.snapTo(v.x, v.y, v.z, 180F, 0F);
                mob.setNoAi(true);
                mob.setPersistenceRequired();
                // The max-health attribute is raised before setHealth, because setHealth clamps to
                // the current maximum. Without this order, a 5000 health target would keep only
                // the default maximum.
                var attr = mob.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
                if (attr != null)
                        attr.setBaseValue(hp);
                mob.setHealth(hp);
                p.level().addFreshEntity(mob);
                return mob;
        }

        /**
         * Spawns an NPC of the given kind at ground height with no AI. Its data is marked as a mob
         * and awakened, given the kind's techniques, and set to legacyLevel. The cursed speech
         * tests use that level to vary the listener's strength.
         */
        static com.melberel.jjk.entity.npc.SorcererNpc npc(ServerPlayer p,
                        com.melberel.jjk.entity.npc.NpcKind kind, double dx, double dz, int legacyLevel) {
                com.melberel.jjk.entity.npc.SorcererNpc sorcerer =
                                com.melberel.jjk.entity.npc.NpcSetup.type(kind)
                                                .create(p.level(), net.minecraft.world.entity.EntitySpawnReason.COMMAND);
                net.minecraft.world.phys.Vec3 v = at(dx, 0, dz);
                sorcerer.snapTo(v.x, v.y, v.z, 180F, 0F);
                sorcerer.setPersistenceRequired();
                sorcerer.setNoAi(true);
                data(sorcerer).setMob(true);
                data(sorcerer).setAwakened(true);
                data(sorcerer).setTechniques(kind.techniques);
                data(sorcerer).setLevel(legacyLevel);
                p.level().addFreshEntity(sorcerer);
                return sorcerer;
        }

        /**
         * Parses a "technique/move" key and casts it as the player. A null aim lets a test check
         * how a move behaves without a target.
         */
        static void press(ServerPlayer p, String key, net.minecraft.world.entity.LivingEntity aim) {
                com.melberel.jjk.technique.Casting.press(p, com.melberel.jjk.sorcerer.SorcererManager.data(p),
                                com.melberel.jjk.technique.MoveRef.parse(key), aim);
        }

        /**
         * Clears the victim's invulnerability frames first, so several calls in one action each
         * land. Returns the health actually lost, which can differ from amount once the mod's
         * damage changes apply.
         */
        static float hurt(ServerPlayer p, net.minecraft.world.entity.LivingEntity v, float amount) {
                com.melberel.jjk.util.Hits.noFrames(v);
                float before = v.getHealth();
                v.hurtServer(p.level(), p.damageSources().playerAttack(p), amount);
                return before - v.getHealth();
        }

        /**
         * Counts air blocks in a 41 by 5 by 45 box that lies inside the dirt and grass laid by
         * floor. Right after floor the count is zero, so a later rise equals the number of blocks
         * dug out.
         */
        static float air(ServerPlayer p) {
                int count = 0;
                for (BlockPos q : BlockPos.betweenClosed(base.offset(-20, -4, -20),
                                base.offset(20, 0, 24)))
                        if (p.level().getBlockState(q).isAir())
                                count++;
                return count;
        }

        /**
         * The camera option is changed through mc.execute, which queues the change on the client
         * thread.
         */
        static void camera(net.minecraft.client.CameraType t) {
                Minecraft mc = Minecraft.getInstance();
                mc.execute(() -> mc.options.setCameraType(t));
        }

        // =====================================================================
        // the script
        // =====================================================================

        static final List<net.minecraft.world.phys.Vec3> SPOTS = new ArrayList<>();

        /**
         * Registers every action in order. Each server action sets up a case and presses a move,
         * and the action after it measures the outcome, so moves get the spacing between actions
         * to take effect.
         */
        public static void plan(java.util.function.BiConsumer<Integer, Runnable> step,
                        java.util.function.Consumer<String> command, java.util.function.Consumer<String> shot) {
                // Empty first action, used only for its spacing before setup.
                step.accept(100, () -> {
                });

                // --- setup -------------------------------------------------------
                step.accept(30, () -> server(p -> {
                        // The anchor is the dev reset position when one is set, otherwise the
                        // player's block, raised four blocks.
                        base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition()).above(4);
                        floor(p);
                        R5AutoTest.run(p, "time set noon");
                        // Frozen time and no natural spawns keep the lighting fixed and leave only
                        // the script's own mobs in the arena.
                        R5AutoTest.run(p, "gamerule advance_time false");
                        R5AutoTest.run(p, "gamerule spawn_mobs false");
                        R5AutoTest.run(p, "weather clear");
                        p.level().getServer().setDifficulty(net.minecraft.world.Difficulty.NORMAL, true);
                        // a calm, uninterrupted run
                        com.melberel.jjk.speech.Speech.chatterOn = false;
                        // A fixed player level gives the damage and backlash checks below a known
                        // baseline.
                        com.melberel.jjk.sorcerer.SorcererData d = com.melberel.jjk.sorcerer.SorcererManager.data(p);
                        d.setAwakened(true);
                        d.setHeavenly(false);
                        d.setLevel(45);
                        com.melberel.jjk.sorcerer.SorcererManager.sync(p);
                        // the HUD out of the frame for the screenshots
                        Minecraft mc = Minecraft.getInstance();
                        // Toggles the HUD only when it is showing, so it ends hidden whatever its
                        // starting state.
                        mc.execute(() -> {
                                if (!mc.gui.hud.isHidden())
                                        mc.gui.hud.toggle();
                        });
                }));

                // --- Straw Doll: the no-nails gates ------------------------------
                step.accept(15, () -> server(p -> {
                        // Straw Doll with no nails in the world: both detonating moves are pressed
                        // and should be refused.
                        stand(p, "straw_doll", 0, 0, 0, at(0, 1, 10));
                        // Energy is recorded so the next action can show that nothing was spent.
                        ceBefore = com.melberel.jjk.sorcerer.SorcererManager.data(p).ce();
                        check("no nails anywhere: hasNails false",
                                        !com.melberel.jjk.technique.strawdoll.StrawDollTechnique.hasNails(p, 96), "");
                        press(p, "straw_doll/hairpin", null);
                        press(p, "straw_doll/resonance", null);
                }));
                step.accept(12, () -> server(p -> {
                        com.melberel.jjk.sorcerer.SorcererData d = com.melberel.jjk.sorcerer.SorcererManager.data(p);
                        // A move that ran would have lowered energy by at least half a point or
                        // started the Resonance cooldown.
                        check("Hairpin / Resonance without nails: refused, nothing spent",
                                        Math.abs(d.ce() - ceBefore) < 0.5f
                                                        && d.cooldown("straw_doll/resonance") == 0,
                                        d.ce() + " vs " + ceBefore + ", cd "
                                                        + d.cooldown("straw_doll/resonance"));

                        // nails in flight
                        stand(p, "straw_doll", 0, 12, 0, at(0, 13.5, 20));
                        // Flying keeps the player up in the air at the height set by stand, 12
                        // blocks above the anchor, while the nails fly.
                        p.getAbilities().mayfly = true;
                        p.getAbilities().flying = true;
                        p.onUpdateAbilities();
                        press(p, "straw_doll/nails", null);
                }));
                step.accept(11, () -> server(p -> {
                        // the volley is checked while it is still in the air
                        java.util.List<com.melberel.jjk.entity.TechniqueProjectile> air = p.level()
                                        .getEntitiesOfClass(com.melberel.jjk.entity.TechniqueProjectile.class,
                                                        p.getBoundingBox().inflate(40),
                                                        e -> e.getOwner() == p);
                        // The vertical speed of the first nail found is sampled. An empty list
                        // yields 0, which fails the check, and the check passes only for a fall
                        // faster than 0.08 downward.
                        double vy = air.isEmpty() ? 0 : air.getFirst().getDeltaMovement().y;
                        check("nails in flight drop like arrows",
                                        !air.isEmpty() && vy < -0.08,
                                        air.size() + " nails, vy " + String.format("%.3f", vy));
                        check("a nail in the air counts as a nail",
                                        com.melberel.jjk.technique.strawdoll.StrawDollTechnique.hasNails(p, 96), "");
                        // The player's last heard line is cleared so the bubble check after
                        // Hairpin sees only what Hairpin produced.
                        com.melberel.jjk.speech.Speech.HEARD.remove(p.getId());
                        press(p, "straw_doll/hairpin", null);
                }));
                step.accept(3, () -> shot.accept("r13_b8_hairpin_midair"));
                // dwell → Hairpin detonates the nails that are AIRBORNE
                step.accept(10, () -> server(p -> {
                        // A wider 60-block search than before, so a nail that drifted further out
                        // still counts as left over.
                        com.melberel.jjk.sorcerer.SorcererData d = com.melberel.jjk.sorcerer.SorcererManager.data(p);
                        java.util.List<com.melberel.jjk.entity.TechniqueProjectile> air = p.level()
                                        .getEntitiesOfClass(com.melberel.jjk.entity.TechniqueProjectile.class,
                                                        p.getBoundingBox().inflate(60),
                                                        e -> e.getOwner() == p);
                        check("Hairpin detonates the nails in mid-air",
                                        air.isEmpty() && !com.melberel.jjk.technique.strawdoll.StrawDollTechnique
                                                        .hasNails(p, 96), air.size() + " left");
                        check("Hairpin has no cooldown", d.cooldown("straw_doll/hairpin") == 0,
                                        d.cooldown("straw_doll/hairpin"));
                        check("no player bubble on a big ordinary move (Hairpin)",
                                        !"Hairpin!".equals(com.melberel.jjk.speech.Speech.HEARD.get(p.getId())),
                                        com.melberel.jjk.speech.Speech.HEARD.get(p.getId()));
                        // Flight is turned off and the ground rebuilt before the ground-level nail
                        // test.
                        p.getAbilities().flying = false;
                        p.getAbilities().mayfly = false;
                        p.onUpdateAbilities();
                        floor(p);

                        // nail + Resonance
                        target = zombie(p, 0, 0, 6, 400);
                        // Aims one block above the zombie's feet so the nails are cast at its
                        // body.
                        stand(p, "straw_doll", 0, 0, 0, target.position().add(0, 1, 0));
                        press(p, "straw_doll/nails", target);
                }));
                step.accept(20, () -> server(p -> {
                        // A nail stuck in a mob should count as a nail within a 64-block radius.
                        check("a nailed mob counts",
                                        com.melberel.jjk.technique.strawdoll.StrawDollTechnique.hasNails(p, 64), "");
                        press(p, "straw_doll/resonance", target);
                }));
                step.accept(14, () -> server(p -> {
                        com.melberel.jjk.sorcerer.SorcererData d = com.melberel.jjk.sorcerer.SorcererManager.data(p);
                        // A Resonance cooldown above zero is taken as proof that it fired.
                        check("Resonance goes off with a nailed target", d.cooldown("straw_doll/resonance") > 0,
                                        d.cooldown("straw_doll/resonance"));
                }));

                // --- Ratio -------------------------------------------------------
                step.accept(12, () -> server(p -> {
                        floor(p);
                        stand(p, "ratio", 0, 0, 0, at(0, 1, 10));
                        press(p, "ratio/mark", null); // no target → nothing
                }));
                step.accept(12, () -> server(p -> {
                        com.melberel.jjk.sorcerer.SorcererData d = com.melberel.jjk.sorcerer.SorcererManager.data(p);
                        // Mark is a toggle, so a refused Mark leaves it off.
                        check("Mark needs a target", !d.toggled("ratio/mark"), "");
                        // a target that survives the hits
                        target = zombie(p, 0, 0, 3, 5000);
                        // The 5000 health zombie lets ten hits land without killing it.
                        press(p, "ratio/mark", target);
                }));
                step.accept(12, () -> server(p -> {
                        com.melberel.jjk.sorcerer.SorcererData d = com.melberel.jjk.sorcerer.SorcererManager.data(p);
                        check("Mark goes on a target", d.toggled("ratio/mark"), "");
                        // Nine 1-damage hits, each landing because hurt clears the frames first.
                        for (int i = 0; i < 9; i++)
                                hurt(p, target, 1f);
                        // The hit counter must read exactly 9, so each hurt call has to be counted
                        // once.
                        check("still marked after 9 hits",
                                        d.toggled("ratio/mark") && com.melberel.jjk.technique.ratio.RatioTechnique
                                                        .markHits(p) == 9,
                                        com.melberel.jjk.technique.ratio.RatioTechnique.markHits(p));
                        hurt(p, target, 1f); // the 10th
                        // The tenth hit must turn the mark off and leave a cooldown of at least
                        // 60.
                        check("the 10th hit uses the mark up; 5 s cooldown",
                                        !d.toggled("ratio/mark") && d.cooldown("ratio/mark") >= 60,
                                        d.toggled("ratio/mark") + " cd " + d.cooldown("ratio/mark"));
                }));

                // --- Overtime: Max hits hard, digs far less ----------------------
                step.accept(12, () -> server(p -> {
                        floor(p);
                        target = zombie(p, 0, 0, 3, 5000);
                        stand(p, "ratio", 0, 0, 0, target.position().add(0, 1, 0));
                        // Starting health and the dug-block count are recorded for the damage and
                        // digging checks.
                        firstValue = target.getHealth();
                        before = air(p);
                        press(p, "ratio/overtime_max", target);
                }));
                step.accept(6, () -> camera(net.minecraft.client.CameraType.THIRD_PERSON_BACK));
                step.accept(30, () -> shot.accept("r13_b8_overtime_max"));
                step.accept(5, () -> server(p -> {
                        camera(net.minecraft.client.CameraType.FIRST_PERSON);
                        // Digging is the rise in air blocks since the press. Example: 180 new air
                        // blocks gives gone = 180, which passes the limit of 250.
                        int gone = (int) (air(p) - before);
                        // A dead target counts as 0 health, so the damage dealt is then its full
                        // starting health.
                        float dealt = firstValue - (target.isAlive() ? target.getHealth() : 0);
                        check("Overtime: Max still hits hard", dealt >= 100f, dealt);
                        check("Overtime: Max digs far less (blocks gone)", gone < 250, gone);
                }));

                // --- Cursed Speech -----------------------------------------------
                step.accept(12, () -> server(p -> {
                        floor(p);
                        // A low-level listener, level 3, for the weak side of the backlash
                        // comparison.
                        weak = npc(p, com.melberel.jjk.entity.npc.NpcKind.NANAMI, 0, 4, 3);
                        stand(p, "cursed_speech", 0, 0, 0, weak.position().add(0, 1.5, 0));
                        // Backlash is measured as the caster's own health lost across the cast.
                        before = p.getHealth();
                        com.melberel.jjk.speech.Speech.HEARD.remove(p.getId());
                        press(p, "cursed_speech/dont_move", weak);
                }));
                step.accept(12, () -> server(p -> {
                        // Backlash from the weak listener.
                        firstValue = before - p.getHealth();
                        check("the command shows as the player's bubble",
                                        "DON'T MOVE!".equals(com.melberel.jjk.speech.Speech.HEARD.get(p.getId())),
                                        com.melberel.jjk.speech.Speech.HEARD.get(p.getId()));
                        weak.discard();

                        // a stronger listener on the same exchange
                        strong = npc(p, com.melberel.jjk.entity.npc.NpcKind.NANAMI, 0, 4, 39);
                        stand(p, "cursed_speech", 0, 0, 0, strong.position().add(0, 1.5, 0));
                        before = p.getHealth();
                        // The cooldown left by the first command is cleared so the same command
                        // can be cast again.
                        com.melberel.jjk.sorcerer.SorcererManager.data(p).setCooldown(
                                        "cursed_speech/dont_move", 0);
                        press(p, "cursed_speech/dont_move", strong);
                }));
                step.accept(12, () -> server(p -> {
                        secondValue = before - p.getHealth();
                        // The strong listener's backlash must be more than twice the weak one.
                        // Example: weak 1.0 requires strong above 2.0, and a weak value of 0 lets
                        // any positive strong value pass.
                        check("backlash grows with the listener's level against yours",
                                        secondValue > firstValue * 2 && firstValue >= 0,
                                        firstValue + " (weak, notch " + data(weak).notch()
                                                        + ") vs " + secondValue + " (strong, notch "
                                                        + data(strong).notch() + ")");

                        // the throat medicine
                        stand(p, "cursed_speech", 0, 0, 0, strong.position().add(0, 1.5, 0));
                        // The medicine is added after stand, because stand removes all effects.
                        p.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                                        com.melberel.jjk.econ.effect.CursedEffects.THROAT_MEDICINE, 600, 0));
                        before = p.getHealth();
                        com.melberel.jjk.sorcerer.SorcererManager.data(p).setCooldown(
                                        "cursed_speech/dont_move", 0);
                        press(p, "cursed_speech/dont_move", strong);
                }));
                step.accept(12, () -> server(p -> {
                        // Less than 0.01 health lost counts as no backlash.
                        check("Throat Medicine: no backlash", before - p.getHealth() < 0.01f,
                                        before - p.getHealth());
                        p.removeAllEffects();
                }));

                // --- Frame Trap --------------------------------------------------
                step.accept(12, () -> server(p -> {
                        floor(p);
                        stand(p, "projection_sorcery", 0, 0, 0, at(0, 1, 10));
                        // Energy is recorded before a targetless Freeze Frame, which should spend
                        // nothing.
                        ceBefore = com.melberel.jjk.sorcerer.SorcererManager.data(p).ce();
                        press(p, "projection_sorcery/freeze_frame", null); // no target
                }));
                step.accept(12, () -> server(p -> {
                        com.melberel.jjk.sorcerer.SorcererData d = com.melberel.jjk.sorcerer.SorcererManager.data(p);
                        // A refused cast leaves energy within half a point and no cooldown.
                        check("Freeze Frame needs a target",
                                        Math.abs(d.ce() - ceBefore) < 0.5f
                                                        && d.cooldown("projection_sorcery/freeze_frame") == 0,
                                        d.ce() + " vs " + ceBefore);

                        // A sturdy zombie 2.5 blocks ahead to be framed.
                        target = zombie(p, 0, 0, 2.5, 2000);
                        stand(p, "projection_sorcery", 0, 0, 0, target.position().add(0, 1, 0));
                        press(p, "projection_sorcery/freeze_frame", target);
                }));
                step.accept(14, () -> server(p -> {
                        check("the target is pressed into the glass",
                                        FrameTrap.trapped(target), "");
                        // The Black Flash count is recorded so the strong fist blow can be shown
                        // not to raise it.
                        blackFlashBefore = com.melberel.jjk.sorcerer.SorcererManager.data(p).blackFlashes();
                        firstValue = hurt(p, target, 4f);
                        // x2.2 on a base of 4 → above 8.8
                        check("a fist on the glass: Black-Flash-like blow (x2.2 + 5/power)",
                                        firstValue > 8.8f, firstValue);
                        check("...not counted as a Black Flash",
                                        com.melberel.jjk.sorcerer.SorcererManager.data(p).blackFlashes()
                                                        == blackFlashBefore,
                                        com.melberel.jjk.sorcerer.SorcererManager.data(p).blackFlashes()
                                                        + " vs " + blackFlashBefore);
                }));
                // Screenshot of the blow on the framed target.
                step.accept(2, () -> shot.accept("r13_b8_glass_hit"));
                // a second target: a weapon on the glass
                step.accept(14, () -> server(p -> {
                        // A second zombie two blocks to the side, so the sword test frames a fresh
                        // target.
                        otherTarget = zombie(p, 2, 0, 2.5, 2000);
                        stand(p, "projection_sorcery", 0, 0, 0, otherTarget.position().add(0, 1, 0));
                        // The cooldown is cleared so Freeze Frame can be cast again at once.
                        com.melberel.jjk.sorcerer.SorcererManager.data(p).setCooldown(
                                        "projection_sorcery/freeze_frame", 0);
                        press(p, "projection_sorcery/freeze_frame", otherTarget);
                }));
                step.accept(14, () -> server(p -> {
                        // The sword is given after stand, which empties the hand.
                        p.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                                        new net.minecraft.world.item.ItemStack(
                                                        net.minecraft.world.item.Items.IRON_SWORD));
                        // Framing is read before the hit, since the hit breaks the glass.
                        boolean framed = FrameTrap.trapped(otherTarget);
                        secondValue = hurt(p, otherTarget, 4f);
                        // The sword blow must be under half the fist blow. Example: a fist result
                        // of 10 needs a sword result below 5.
                        check("a sword on the glass just breaks it (no big blow)",
                                        framed && secondValue < firstValue * 0.5f,
                                        "framed " + framed + ", " + secondValue + " vs fist " + firstValue);
                        // and no Black Flash from a weapon either
                        com.melberel.jjk.sorcerer.SorcererData d =
                                        com.melberel.jjk.sorcerer.SorcererManager.data(p);
                        blackFlashBefore = d.blackFlashes();
                        // Black Flash is primed so a swing that could trigger it would do so.
                        d.setBfReady(100);
                        hurt(p, target, 3f);
                        // The charge must stay above zero and the count must stay the same after
                        // the sword swing.
                        check("no Black Flash from a weapon swing",
                                        d.blackFlashes() == blackFlashBefore && d.bfReady() > 0,
                                        d.blackFlashes() + " ready " + d.bfReady());
                        p.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                                        net.minecraft.world.item.ItemStack.EMPTY);
                        // The same primed charge with an empty hand should now produce exactly one
                        // Black Flash.
                        hurt(p, target, 3f);
                        check("a fist lands it", d.blackFlashes() == blackFlashBefore + 1,
                                        d.blackFlashes());
                        // The charge is cleared so later hits cannot trigger Black Flash.
                        d.setBfReady(0);
                }));

                // --- knockback ---------------------------------------------------
                step.accept(20, () -> server(p -> {
                        floor(p);
                        // The knockback source sits one block behind the target on the negative z
                        // side, so the push goes toward +z with strength 1.0 and lift 0.2.
                        target = zombie(p, 0, 0, 3, 200);
                        net.minecraft.world.phys.Vec3 v = target.position();
                        target.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
                        com.melberel.jjk.util.Aim.knockFrom(target,
                                        v.add(0, 0, -1), 1.0, 0.2);
                        net.minecraft.world.phys.Vec3 k = target.getDeltaMovement();
                        // The push must lift the target by more than 0.3 and move it more than 1.1
                        // horizontally.
                        check("knockback: harder, with a lift", k.y > 0.3 && k.horizontalDistance() > 1.1,
                                        String.format("%.2f up, %.2f out", k.y, k.horizontalDistance()));
                }));

                // --- Sonic Boom: a stone wall 14 out must stay intact ------------
                step.accept(12, () -> server(p -> {
                        floor(p);
                        // A stone wall 5 blocks wide and 4 tall, 14 blocks out, holds 20 blocks,
                        // the count the check expects.
                        R5AutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:stone",
                                        base.getX() - 2, base.getY() + 1, base.getZ() + 14,
                                        base.getX() + 2, base.getY() + 4, base.getZ() + 14));
                        // The zombie stands between the player and the wall, six blocks out.
                        target = zombie(p, 0, 0, 6, 500);
                        stand(p, "projection_sorcery", 0, 0, 0, at(0, 1, 14));
                        firstValue = target.getHealth();
                        // Cast with no aim entity, along the facing toward the wall.
                        press(p, "projection_sorcery/sonic_boom", null);
                }));
                step.accept(20, () -> server(p -> {
                        int stone = 0;
                        // Counts the wall blocks still made of stone.
                        for (BlockPos q : BlockPos.betweenClosed(base.offset(-2, 1, 14),
                                        base.offset(2, 4, 14)))
                                if (p.level().getBlockState(q).is(net.minecraft.world.level.block.Blocks.STONE))
                                        stone++;
                        float dealt = firstValue - target.getHealth();
                        // Damage cap is 18 times the player's power times 1.6. Example: a power of
                        // 2 gives a cap of 57.6.
                        float cap = 18f * com.melberel.jjk.sorcerer.Progression.power(
                                        com.melberel.jjk.sorcerer.SorcererManager.data(p)) * 1.6f;
                        check("Sonic Boom: no terrain damage (wall intact)", stone == 20, stone + "/20");
                        check("Sonic Boom: hits its target (b13: the boom lands on it)",
                                        dealt > 0 && dealt <= cap,
                                        dealt + " (cap " + cap + ")");
                        // the caster stops short of the wall
                        check("Sonic Boom: stops short of the wall",
                                        p.getZ() < base.getZ() + 14, p.getZ() - base.getZ());
                }));

                // --- Idle Death Gamble: Shutter Doors and Ball Barrage -----------
                step.accept(12, () -> server(p -> {
                        floor(p);
                        target = zombie(p, 0, 0, 6, 2000);
                        stand(p, "idle_death_gamble", 0, 0, 0, target.position().add(0, 1, 0));
                        // Shutter Doors is pressed only to read the cooldown it leaves.
                        press(p, "idle_death_gamble/shutter_doors", target);
                }));
                step.accept(12, () -> server(p -> {
                        int cd = com.melberel.jjk.sorcerer.SorcererManager.data(p).cooldown(
                                        "idle_death_gamble/shutter_doors");
                        // 40 ticks is 2 seconds at the standard 20 ticks per second.
                        check("Shutter Doors: a much shorter cooldown (<= 2 s)",
                                        cd <= 40, cd);
                        // stand runs again to refill energy and restore the facing before Ball
                        // Barrage.
                        stand(p, "idle_death_gamble", 0, 0, 0, target.position().add(0, 1, 0));
                        firstValue = target.getHealth();
                        // Ball Barrage is pressed here and released two actions later, after the
                        // screenshot.
                        press(p, "idle_death_gamble/ball_barrage", target);
                }));
                step.accept(3, () -> camera(net.minecraft.client.CameraType.THIRD_PERSON_BACK));
                step.accept(20, () -> shot.accept("r13_b8_ball_barrage"));
                step.accept(12, () -> server(p -> {
                        // Releasing the held move ends the barrage, and the damage taken since the
                        // press is then checked.
                        com.melberel.jjk.technique.Casting.release(p,
                                        com.melberel.jjk.sorcerer.SorcererManager.data(p),
                                        com.melberel.jjk.technique.MoveRef.parse(
                                                        "idle_death_gamble/ball_barrage"),
                                        target);
                        check("Ball Barrage hits", firstValue - target.getHealth() > 0,
                                        firstValue - target.getHealth());
                }));

                // --- Idle Death Gamble: Fever Rush -------------------------------
                step.accept(12, () -> server(p -> {
                        // The position samples from any earlier run are cleared first.
                        SPOTS.clear();
                        stand(p, "idle_death_gamble", 0, 0, 0, target.position().add(0, 1, 0));
                        firstValue = target.getHealth();
                        press(p, "idle_death_gamble/rush", target);
                        // sample the caster's position along the rush
                        com.melberel.jjk.util.Scheduler.repeat(20, i -> {
                                if (i >= 4)
                                        SPOTS.add(p.position());
                                return true;
                        });
                }));
                step.accept(8, () -> shot.accept("r13_b8_fever_rush"));
                step.accept(20, () -> server(p -> {
                        // Positions are snapped to a quarter-block grid before counting distinct
                        // spots. Example: x 10.13 and 10.2 both round to 41, so they count as the
                        // same column.
                        long distinct = SPOTS.stream().map(v -> Math.round(v.x * 4) + "," + Math.round(v.z * 4))
                                        .distinct().count();
                        // The largest horizontal distance from the target. An empty sample list
                        // yields 99, which fails the check.
                        double far = SPOTS.stream()
                                        .mapToDouble(v -> Math.hypot(v.x - target.getX(), v.z - target.getZ()))
                                        .max().orElse(99);
                        // The caster must show at least four distinct spots and never be more than
                        // 3 blocks from the target.
                        check("Fever Rush flashes round the target before the blows",
                                        distinct >= 4 && far < 3.0,
                                        distinct + " spots, max " + String.format("%.2f", far));
                        check("Fever Rush lands", firstValue - target.getHealth() > 0,
                                        firstValue - target.getHealth());
                        camera(net.minecraft.client.CameraType.FIRST_PERSON);
                }));
                // Runs outside server(). It turns speech chatter back on, shows the HUD again only
                // if it is hidden, and logs the tally.
                step.accept(20, () -> {
                        // hand the HUD back to the run
                        com.melberel.jjk.speech.Speech.chatterOn = true;
                        Minecraft mc = Minecraft.getInstance();
                        mc.execute(() -> {
                                if (mc.gui.hud.isHidden())
                                        mc.gui.hud.toggle();
                        });
                        JJK.LOGGER.info("[R13] b8_misc DONE pass={} fail={}", pass, fail);
                });
        }

        /**
         * Energy recorded before a cast that should be refused.
         */
        static float ceBefore;

        /**
         * Shared reading taken before a move: a count of air blocks in the Overtime test, and the
         * caster's health in the cursed speech tests.
         */
        static float before;

        /**
         * First measured value of a test, such as starting health, weak backlash or fist damage.
         */
        static float firstValue;

        /**
         * Second measured value, compared against firstValue.
         */
        static float secondValue;

        /**
         * Black Flash count recorded before a hit.
         */
        static int blackFlashBefore;

        /**
         * Main dummy target, replaced by each test that spawns a new one and reused by the tests
         * that follow.
         */
        static Mob target;

        /**
         * Second framed target in the sword test.
         */
        static Mob otherTarget;

        /**
         * Low-level NPC listener.
         */
        static SorcererNpc weak;

        /**
         * High-level NPC listener, reused by the Throat Medicine check.
         */
        static SorcererNpc strong;
}
