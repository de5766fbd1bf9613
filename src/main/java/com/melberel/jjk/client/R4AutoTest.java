/*
 * Runs an in-game self-test as an ordered list of steps passed to the caller's step callback, each
 * with an integer and an action. Most actions go through server(), which runs them on the
 * integrated server thread against the first player. There they rebuild an arena around base,
 * spawn frozen or scripted entities, trigger techniques, items and domains, and log PASS or FAIL
 * through check(). Steps share state only through the static fields, so each must run after the
 * steps that fill them. Some checks are scheduled with Scheduler.later and appear in the log after
 * the step that queued them. Camera changes and screenshots act on the client.
 */
package com.melberel.jjk.client;

import com.melberel.jjk.JJK;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.domain.MobDomainLimits;
import com.melberel.jjk.entity.curse.MimicPassives;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.HollowWicker;
import com.melberel.jjk.util.Scheduler;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Self-test: the mimic spirits, the Hollow Wicker, Idle Death Gamble, Infinity, domains, NPC tools and the Inventory Curse. */
public final class R4AutoTest {

    /**
     * Arena anchor, set once by the first server step: the reset position or the player's block,
     * raised four blocks. Every fill, teleport and spawn offset is measured from it.
     */
    static BlockPos base;
    /**
     * Entity under test in the current section. It is reassigned in turn to the zombie, villager,
     * cow, Maki, the curse pet and others, so a read always sees the latest section's entity.
     */
    static net.minecraft.world.entity.LivingEntity target;
    /**
     * Second victim in the katana test: a frozen Nanami NPC that stands beside the zombie.
     */
    static net.minecraft.world.entity.LivingEntity partner;
    /**
     * Sorcerer NPC shared by the Infinity, Hakari domain and Toji sections. The Toji section's
     * final step kills whatever it holds.
     */
    static SorcererNpc npc;
    /**
     * Infinity shield fraction of the Gojo NPC, read just before and just after one 6-point hit.
     */
    static float meterBefore, meterAfter;
    /**
     * Scratch value reused by several sections: cursed energy before the counter-domain drain,
     * reach before the chain is held, and the player's x before the Infinity push test.
     */
    static double saved;
    /**
     * Player's domain cooldown read just before the domain is toggled closed. It is compared with
     * the value read 5 ticks later.
     */
    static int savedCooldown;

    /**
     * Submits the action to the server thread and blocks the calling thread until it finishes, or
     * for at most 90 seconds. An exception inside the action is logged and swallowed, so one
     * broken step never stops the rest of the plan. A timeout or any failure to submit is logged
     * the same way. The action always receives the first player in the player list.
     */
    private static void server(java.util.function.Consumer<net.minecraft.server.level.ServerPlayer> r) {
        net.minecraft.client.server.IntegratedServer server = net.minecraft.client.Minecraft.getInstance().getSingleplayerServer();
        try { server.submit(() -> {
            try { r.accept(server.getPlayerList().getPlayers().getFirst()); }
            catch (Exception ex) { JJK.LOGGER.error("[R4] step failed", ex); }
        }).get(90, java.util.concurrent.TimeUnit.SECONDS); }
        catch (Exception e) { JJK.LOGGER.error("[R4] server step timed out", e); }
    }
    /**
     * Only logs. A failed check neither throws nor halts, so every later step still runs and the
     * log holds the full PASS/FAIL record.
     */
    private static void check(String what, boolean ok, Object detail) { JJK.LOGGER.info("[R4] {} {} ({})", ok ? "PASS" : "FAIL", what, detail); }

    private static void run(net.minecraft.server.level.ServerPlayer p, String cmd) {
        net.minecraft.commands.CommandSourceStack src = p.level().getServer().createCommandSourceStack()
            .withSuppressedOutput().withPosition(p.position()).withEntity(p);
        p.level().getServer().getCommands().performPrefixedCommand(src, cmd);
    }

    /**
     * Besides returning the player's data, refills cursed energy to its maximum, so a cast made in
     * the same step starts from full energy.
     */
    private static SorcererData data(net.minecraft.server.level.ServerPlayer p) {
        SorcererData d = SorcererManager.data(p);
        d.setCe(d.maxCe());
        return d;
    }

    /**
     * Lays a 41 by 41 bedrock floor at base Y (offsets -20 to +20 on x and z) and clears 12 layers
     * of air above it. It then kills every non-player entity within 40 blocks. Example: base (100,
     * 70, 100) gives bedrock from (80, 70, 80) to (120, 70, 120) and air up to Y 82.
     */
    private static void floor(net.minecraft.server.level.ServerPlayer p) {
        run(p, "fill %d %d %d %d %d %d minecraft:bedrock".formatted(
                base.getX() - 20, base.getY(), base.getZ() - 20, base.getX() + 20, base.getY(), base.getZ() + 20));
        run(p, "fill %d %d %d %d %d %d minecraft:air".formatted(
                base.getX() - 20, base.getY() + 1, base.getZ() - 20, base.getX() + 20, base.getY() + 12, base.getZ() + 20));
        run(p, "kill @e[type=!player,distance=..40]");
    }

    /**
     * Stands the player on the centre of the floor block, at yaw 180 and pitch 0, which faces
     * negative z. Most spawns use negative dz, so they appear straight ahead.
     */
    private static void home(net.minecraft.server.level.ServerPlayer p) {
        p.connection.teleport(base.getX() + 0.5, base.getY() + 1, base.getZ() + 0.5, 180, 0);
    }

    /**
     * Places an already created entity on top of the floor, at block centre plus (dx, dz), then
     * adds it to the level. Example: dx 0, dz -5 puts it 5 blocks in front of home. It returns the
     * same entity, keeping its type.
     */
    private static <T extends net.minecraft.world.entity.LivingEntity> T put(net.minecraft.server.level.ServerPlayer p,
                                                                             T e, double dx, double dz) {
        e.snapTo(base.getX() + 0.5 + dx, base.getY() + 1, base.getZ() + 0.5 + dz, 0, 0);
        p.level().addFreshEntity(e);
        return e;
    }

    /**
     * The cast assumes the entity type registered for the kind creates a SorcererNpc. Persistence
     * is set so the NPC isn't despawned while the test waits between steps.
     */
    private static SorcererNpc sorcerer(net.minecraft.server.level.ServerPlayer p, NpcKind kind, double dx, double dz) {
        SorcererNpc n = (SorcererNpc) NpcSetup.type(kind).create(p.level(), net.minecraft.world.entity.EntitySpawnReason.COMMAND);
        n.setPersistenceRequired();
        return put(p, n, dx, dz);
    }

    /**
     * Spawns a zombie with AI off. Its max-health base is raised to hp before setHealth, because
     * setHealth clamps to the current maximum. Without that order, a 1000 hp request would be
     * capped at the zombie's default.
     */
    private static net.minecraft.world.entity.monster.zombie.Zombie zombie(net.minecraft.server.level.ServerPlayer p,
                                                                           double dx, double dz, float hp) {
        net.minecraft.world.entity.monster.zombie.Zombie z = (net.minecraft.world.entity.monster.zombie.Zombie)
            net.minecraft.world.entity.EntityTypes.ZOMBIE.create(p.level(), net.minecraft.world.entity.EntitySpawnReason.COMMAND);
        z.setNoAi(true);
        net.minecraft.world.entity.ai.attributes.AttributeInstance attribute = z.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
        if (attribute != null) attribute.setBaseValue(hp);
        z.setHealth(hp);
        return put(p, z, dx, dz);
    }

    /**
     * Registers every step in the order it must run. Sections start by rebuilding the arena with
     * floor and home, then use the static fields to pass entities and measurements forward.
     */
    public static void plan(java.util.function.BiConsumer<Integer, Runnable> step,
                            java.util.function.Consumer<String> command,
                            java.util.function.Consumer<String> shot) {
        // An action that does nothing, so this entry only adds its count before the first real
        // step.
        step.accept(100, () -> {});

        // Survival mode makes damage, knockback and inventory rules apply to the player.
        // Resistance at amplifier 255 and regeneration, both with hidden particles, keep the
        // player alive through hits in later sections.
        step.accept(20, () -> server(p -> {
            base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition()).above(4);
            floor(p);
            home(p);
            p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
            SorcererManager.setLevel(p, 60);
            run(p, "effect give @s resistance infinite 255 true");
            run(p, "effect give @s regeneration infinite 4 true");
        }));

        // Looks up nine ids in the mod's namespace in the enchantment registry. Any one that is
        // present clears gone. Both cursed-weapon enchantment keys must also still resolve for the
        // check to pass.
        step.accept(5, () -> server(p -> {
            var reg = p.level().registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.ENCHANTMENT);
            boolean gone = true;
            for (String id : new String[] {"nullify", "soul_split", "dragon_bone", "thousand_miles", "ratio",
                    "siphon", "shred", "overwhelm", "talisman_wrap"})
                if (reg.get(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.ENCHANTMENT,
                        JJK.id(id))).isPresent()) gone = false;
            boolean kept = reg.get(com.melberel.jjk.ability.CursedWeapons.CURSED_EDGE).isPresent()
                    && reg.get(com.melberel.jjk.ability.CursedWeapons.EXORCISM).isPresent();
            check("the mimic and weak enchantments are gone, the good ones stay", gone && kept, "");
        }));

        // Idle Death Gamble's shutter doors come down as one set piece.
        step.accept(10, () -> server(p -> {
            // The target zombie has 1000 health, so the doors' damage shows as lost health without
            // killing it. It stands 5 blocks in front of the player.
            run(p, "jjk technique @s idle_death_gamble");
            target = zombie(p, 0, -5, 1000);
        }));
        // Cooldowns are cleared before pressing the shutter_doors move, aimed at the zombie.
        // data(p) has already refilled cursed energy.
        step.accept(3, () -> server(p -> {
            var d = data(p);
            d.clearCooldowns();
            Casting.press(p, d, new com.melberel.jjk.technique.MoveRef("idle_death_gamble", "shutter_doors"), target);
        }));
        // Counts technique props within 20 blocks of base. It expects exactly one, with its Y
        // within 0.05 of the zombie's, since both rest on the floor top. With no props, y becomes
        // -99, so the failure detail shows that case.
        step.accept(4, () -> server(p -> {
            var doors = p.level().getEntitiesOfClass(com.melberel.jjk.technique.prop.TechniqueProp.class,
                new net.minecraft.world.phys.AABB(base).inflate(20));
            double y = doors.isEmpty() ? -99 : doors.getFirst().getY() - target.getY();
            check("the doors are one set piece standing on the ground (no clipping)",
                doors.size() == 1 && Math.abs(y) < 0.05, doors.size() + " doors, y " + y);
            // Look down the line from the caster so the screenshot shows it.
            p.connection.teleport(base.getX() + 0.5, base.getY() + 2.2, base.getZ() - 1.0, 180, 25);
        }));
        // Client screenshot taken while the doors are still up.
        step.accept(30, () -> shot.accept("r4_doors"));
        // Expects the zombie to have lost health and no technique props to remain near base. The
        // zombie is then removed so it can't affect the next section.
        step.accept(5, () -> server(p -> {
            var left = p.level().getEntitiesOfClass(com.melberel.jjk.technique.prop.TechniqueProp.class,
                new net.minecraft.world.phys.AABB(base).inflate(20));
            check("the doors hit and are gone", target.getHealth() < target.getMaxHealth() && left.isEmpty(),
                target.getHealth() + ", " + left.size() + " left");
            target.discard();
        }));

        // A 6-block villager with AI off becomes the target. Domain cooldown, burnout and regular
        // cooldowns are all zeroed so tryExpand isn't refused.
        step.accept(10, () -> server(p -> {
            floor(p);
            home(p);
            run(p, "jjk technique @s limitless");
            target = put(p, (net.minecraft.world.entity.LivingEntity)
                net.minecraft.world.entity.EntityTypes.VILLAGER.create(p.level(), net.minecraft.world.entity.EntitySpawnReason.COMMAND), 0, -6);
            ((net.minecraft.world.entity.npc.villager.Villager) target).setNoAi(true);
            var d = data(p);
            d.clearCooldowns();
            d.setDomainCooldown(0);
            d.setBurnout(0);
            DomainManager.tryExpand(p);
        }));
        // Domain length is checked in ticks: at least 2400 ticks, two minutes at 20 ticks per
        // second, after sealing. wait is the ticks until sealing plus 20. Example: sealedTick 40
        // and age 5 give wait 55, so the domain closes one second after it seals and the log shows
        // 35. With no domain, wait is 1 and both scheduled actions still run.
        step.accept(5, () -> server(p -> {
            var d = DomainManager.domainOf(p);
            check("domains last twice as long (2 minutes open)", d != null && d.duration - d.sealedTick() >= 2400,
                d == null ? "none" : d.duration);
            int wait = d == null ? 1 : d.sealedTick() - d.age + 20;
            JJK.LOGGER.info("[R4] info void seals in {} ticks", wait - 20);
            // Cooldown is read just before toggling the domain closed, so the later comparison has
            // a before value.
            Scheduler.later(wait, () -> {
                savedCooldown = SorcererManager.data(p).domainCooldown();
                DomainManager.toggle(p, SorcererManager.data(p).technique());
            });
            // Five ticks after closing, the cooldown must be above zero and at most half the saved
            // value plus 5. Example: saved 1200 passes any cd from 1 to 605. The same scheduled
            // action checks that the villager is alive and stunned, and that the player has no
            // blindness.
            Scheduler.later(wait + 5, () -> {
                int cd = SorcererManager.data(p).domainCooldown();
                check("closed within 5 s: the cooldown is halved", cd <= savedCooldown / 2 + 5 && cd > 0,
                    savedCooldown + " -> " + cd);
                check("...and everyone else in it is left standing unconscious (0.2 seconds)",
                    target.isAlive() && com.melberel.jjk.util.Stun.isStunned(target),
                    target.isAlive() + " " + target.position().distanceTo(p.position()) + " " + target.getActiveEffects());
                check("...but not the opener", !p.hasEffect(net.minecraft.world.effect.MobEffects.BLINDNESS), "");
            });
        }));

        // Infinity on a Gojo NPC inside the player's domain.
        step.accept(400, () -> {});
        // Clearing effects also removes regeneration, and only resistance is given back. The Gojo
        // NPC stands frozen 6 blocks ahead, and the player opens a Shrine domain around it.
        step.accept(60, () -> server(p -> {
            floor(p);
            home(p);
            run(p, "effect clear @s");
            run(p, "effect give @s resistance infinite 255 true");
            run(p, "jjk technique @s shrine");
            npc = sorcerer(p, NpcKind.GOJO, 0, -6);
            npc.setNoAi(true);
            var d = data(p);
            d.clearCooldowns();
            d.setDomainCooldown(0);
            d.setBurnout(0);
            DomainManager.tryExpand(p);
        }));
        // Reads the NPC's shield fraction through its sorcerer attachment, applies one 6-point
        // player attack, and reads the fraction again. The check passes when health fell by at
        // most 6 and the fraction dropped. The player's domain is then closed if it is still open.
        step.accept(160, () -> server(p -> {
            var gd = npc.getData(com.melberel.jjk.registry.ModAttachments.SORCERER);
            meterBefore = com.melberel.jjk.technique.limitless.InfinityShield.fraction(npc, gd);
            float hp = npc.getHealth();
            npc.hurtServer(p.level(), p.damageSources().playerAttack(p), 6f);
            meterAfter = com.melberel.jjk.technique.limitless.InfinityShield.fraction(npc, gd);
            check("in a domain Infinity still stands but wears fast",
                npc.getHealth() >= hp - 6 && meterAfter < meterBefore,
                "meter " + meterBefore + " -> " + meterAfter + ", hp " + hp + " -> " + npc.getHealth());
            var mine = DomainManager.domainOf(p);
            if (mine != null) DomainManager.close(mine);
        }));

        // An NPC's domain opened on the player.
        step.accept(80, () -> server(p -> {
            floor(p);
            home(p);
            run(p, "effect clear @s");
            run(p, "effect give @s resistance infinite 255 true");
            run(p, "jjk technique @s ratio");
            npc = sorcerer(p, NpcKind.HAKARI, 0, -6);
            var nd = npc.getData(com.melberel.jjk.registry.ModAttachments.SORCERER);
            nd.setDomainCooldown(0);
            nd.setCe(nd.maxCe());
        }));
        // Cooldown, burnout and energy are reset again because the previous wait may have changed
        // them. Domain limits for mobs are also reset. The NPC is aimed at the player's eyes and
        // given the persistent jjk_reels_busy flag before it expands.
        step.accept(80, () -> server(p -> {
            var nd = npc.getData(com.melberel.jjk.registry.ModAttachments.SORCERER);
            nd.setDomainCooldown(0);
            nd.setBurnout(0);
            nd.setCe(nd.maxCe());
            MobDomainLimits.reset();
            npc.setTarget(p);
            npc.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, p.getEyePosition());
            npc.getPersistentData().putBoolean("jjk_reels_busy", true);
            DomainManager.tryExpand(npc);
            JJK.LOGGER.info("[R4] info hakari domain {}", DomainManager.domainOf(npc) != null);
        }));
        // The NPC is frozen only now, after the domain attempt, and the flag is set again. The
        // detail reports whether the domain is ready.
        step.accept(140, () -> server(p -> {
            npc.setNoAi(true);
            npc.getPersistentData().putBoolean("jjk_reels_busy", true);
            var d = DomainManager.domainOf(npc);
            check("(someone else's domain is open on you)", d != null, d == null ? "" : "sealed " + d.ready());
        }));
        // Teleports two blocks along x from the domain centre, one block above its floor. The
        // player's sorcerer state and hostility are logged. Sneak is then set again on each of the
        // next 71 ticks, 0 to 70, so the crouch lasts into the following step.
        step.accept(75, () -> server(p -> {
            var dom = DomainManager.domainOf(npc);
            // Step two blocks off the domain's centre.
            if (dom != null) p.connection.teleport(dom.center.x + 2, dom.floorY + 1, dom.center.z, p.getYRot(), p.getXRot());
            var pd = SorcererManager.data(p);
            JJK.LOGGER.info("[R4] info basket: awakened {} heavenly {} grade {} hostile {}",
                pd.awakened(), pd.heavenly(), pd.grade(), HollowWicker.hostile(p));
            for (int i = 0; i <= 70; i++) Scheduler.later(i, () -> p.setShiftKeyDown(true));
        }));
        // The counter-domain must be active. Technique props within 3 blocks must number exactly
        // one when the raised variant is BASKET and zero for any other variant. The enemy domain
        // must also no longer affect the player.
        step.accept(75, () -> server(p -> {
            boolean up = HollowWicker.active(p);
            int baskets = p.level().getEntitiesOfClass(com.melberel.jjk.technique.prop.TechniqueProp.class,
                p.getBoundingBox().inflate(3)).size();
            var raised = HollowWicker.raised(p);
            check("crouch inside an enemy domain: the counter-domain rises",
                up && baskets == (raised == HollowWicker.Variant.BASKET ? 1 : 0),
                up + ", " + raised + ", " + baskets + " basket");
            check("inside it the sure-hit can't reach you",
                !DomainManager.affects(npc, p), "");
            // Energy is saved, the crouch is extended over ticks 0 to 96, and the drain is
            // measured 20 ticks later. It must fall strictly between 2 and 5. Example: 100 to 97
            // passes.
            saved = SorcererManager.data(p).ce();
            for (int i = 0; i <= 96; i++) Scheduler.later(i, () -> p.setShiftKeyDown(true));
            Scheduler.later(20, () -> {
                double ce = SorcererManager.data(p).ce();
                check("it burns about 3 cursed energy a second (v1.0.2 6.14)",
                    saved - ce > 2 && saved - ce < 5, saved + " -> " + ce);
            });
        }));
        // Third-person front view so the screenshot shows the player and the basket.
        step.accept(20, () -> camera(net.minecraft.client.CameraType.THIRD_PERSON_FRONT));
        step.accept(3, () -> shot.accept("r4_basket"));
        step.accept(5, () -> server(p -> {
            p.setShiftKeyDown(false);
        }));
        // The camera returns to first person, and every Gojo NPC is killed by entity type,
        // whatever its distance.
        step.accept(5, () -> server(p -> {
            check("standing up unravels it", !HollowWicker.active(p), "");
            camera(net.minecraft.client.CameraType.FIRST_PERSON);
            run(p, "kill @e[type=jjk:npc_gojo]");
        }));

        // Projection Sorcery with Accelerate on.
        step.accept(60, () -> {});
        step.accept(10, () -> server(p -> {
            floor(p);
            home(p);
            run(p, "jjk technique @s projection_sorcery");
        }));
        // The camera switch runs on the calling thread, and the toggle and sync run on the server.
        // The outline check two steps later reads the client player, so the toggled state must
        // reach the client first.
        step.accept(20, () -> {
            camera(net.minecraft.client.CameraType.THIRD_PERSON_FRONT);
            server(p -> {
                SorcererManager.data(p).setToggled("projection_sorcery/accelerate", true);
                SorcererManager.sync(p);
            });
        });
        // Moves the player 3 blocks along +x while keeping yaw 180.
        step.accept(3, () -> server(p -> p.connection.teleport(p.getX() + 3, p.getY(), p.getZ(), 180, 0)));
        // Runs without server(), so it reads the client-side player and checks the client effect
        // directly before the screenshot.
        step.accept(2, () -> {
            check("projection users show their frames (afterimages + outline)",
                com.melberel.jjk.client.fx.ProjectionGhosts.outlined(net.minecraft.client.Minecraft.getInstance().player), "");
            shot.accept("r4_afterimages");
        });
        step.accept(10, () -> camera(net.minecraft.client.CameraType.FIRST_PERSON));

        // The cow stands 8 blocks ahead and is marked with the Grinning Doll kind, then kept as
        // target.
        step.accept(10, () -> server(p -> {
            floor(p);
            home(p);
            net.minecraft.world.entity.animal.cow.Cow cow = (net.minecraft.world.entity.animal.cow.Cow)
                net.minecraft.world.entity.EntityTypes.COW.create(p.level(), net.minecraft.world.entity.EntitySpawnReason.COMMAND);
            put(p, cow, 0, -8);
            MimicPassives.mark(cow, com.melberel.jjk.entity.curse.SpiritKind.GRINNING_DOLL);
            target = cow;
        }));
        // From 8 blocks away, the cow must still be alive and still disguised.
        step.accept(20, () -> server(p -> {
            check("from afar it's just a cow",
                target.isAlive() && MimicPassives.disguised(target), "");
        }));
        // Moves to z - 6 from base, which is 1.5 blocks from the cow at base z - 7.5.
        step.accept(5, () -> server(p -> {
            p.connection.teleport(base.getX() + 0.5, base.getY() + 1, base.getZ() - 6, 180, 0);
        }));
        // Passes only if the cow is gone and at least one cursed spirit is within 20 blocks of
        // base. Everything but the player is then cleared.
        step.accept(20, () -> server(p -> {
            var curses = p.level().getEntitiesOfClass(com.melberel.jjk.entity.curse.CursedSpirit.class,
                new net.minecraft.world.phys.AABB(base).inflate(20));
            check("get close and the curse bursts out", !target.isAlive() && !curses.isEmpty(), curses.size() + " curses");
            run(p, "kill @e[type=!player,distance=..40]");
        }));

        // Rebuilds the arena before the Nue flight test.
        step.accept(10, () -> server(p -> {
            floor(p);
            home(p);

            // A stone wall four blocks ahead.
            run(p, "fill %d %d %d %d %d %d minecraft:stone".formatted(
                base.getX() - 4, base.getY() + 1, base.getZ() - 4, base.getX() + 4, base.getY() + 3, base.getZ() - 4));

            // Sets the technique, then calls the Nue flight.
            run(p, "jjk technique @s ten_shadows");
            com.melberel.jjk.technique.tenshadows.NueFlight.call(p);
            // Fly straight at the wall for 60 ticks.
            for (int i = 0; i < 60; i++) Scheduler.later(i, () -> {
                // Pitch 10 tilts slightly downward and yaw 180 faces the wall. zza = 1 is full
                // forward input, and all three are applied again on every scheduled tick.
                p.setXRot(10);
                p.setYRot(180);
                p.zza = 1;
            });
        }));
        // The box is shrunk by 0.05 so touching the wall face doesn't count as being inside it. z
        // must stay above base z - 4, the wall's far edge, so passing through the wall fails the
        // check.
        step.accept(65, () -> server(p -> {
            boolean inWall = !p.level().noCollision(p, p.getBoundingBox().deflate(0.05));
            check("flying Nue into a wall: you stop at it, never inside it",
                !inWall && p.getZ() > base.getZ() - 4, "z " + (p.getZ() - base.getZ()));
            // The player leaves the mount, and every shikigami is killed by type.
            p.stopRiding();
            run(p, "kill @e[type=jjk:shikigami]");
        }));

        // The zombie, 2 blocks ahead with 1000 health, is the plain mob. Nanami stands 2 blocks to
        // the side as the cursed-energy user. Both have AI off.
        step.accept(10, () -> server(p -> {
            floor(p);
            home(p);
            run(p, "jjk technique @s ratio");
            p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
            p.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                new net.minecraft.world.item.ItemStack(com.melberel.jjk.gear.Gear.SPLIT_SOUL_KATANA.get()));
            target = zombie(p, 0, -2, 1000f);
            partner = sorcerer(p, NpcKind.NANAMI, 2, -2);
            ((SorcererNpc) partner).setNoAi(true);
        }));
        // The attack timer is reset before each swing so both are full-strength hits. The
        // real-swing damage is only logged. The check calls onHit directly with a base of 10: the
        // zombie must get 10 back within 0.01, and Nanami at least 17.9, about 1.8 times as much.
        step.accept(10, () -> server(p -> {
            float za = target.getHealth(), zb = partner.getHealth();
            p.resetAttackStrengthTicker();
            p.attack(target);
            com.melberel.jjk.util.Hits.noFrames(target);
            p.resetAttackStrengthTicker();
            p.attack(partner);
            float da = za - target.getHealth(), db = zb - partner.getHealth();
            JJK.LOGGER.info("[R4] info real swings: zombie -{}, Nanami -{}", da, db);

            // The cursed-tool bonus on its own, against a plain mob and a cursed-energy user.
            net.minecraft.world.damagesource.DamageSource src = p.damageSources().playerAttack(p);

            float vz = com.melberel.jjk.ability.CursedWeapons.onHit(p, target, src, 10f);
            float vn = com.melberel.jjk.ability.CursedWeapons.onHit(p, partner, src, 10f);
            check("cursed tools hit cursed-energy users far harder than ordinary mobs",
                Math.abs(vz - 10f) < 0.01f && vn >= 17.9f, "zombie " + vz + ", Nanami " + vn);
        }));

        // The Chain of a Thousand Miles and its reach.
        step.accept(5, () -> server(p -> {
            // Reach is read while the katana is still held and saved for the next step.
            double reach = p.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ENTITY_INTERACTION_RANGE);
            saved = reach;
            p.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                new net.minecraft.world.item.ItemStack(com.melberel.jjk.gear.Gear.CHAIN.get()));
        }));
        // Holding the chain must raise reach by more than 3 over the saved value.
        step.accept(5, () -> server(p -> {
            double chain = p.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ENTITY_INTERACTION_RANGE);
            check("the Chain of a Thousand Miles has huge reach", chain > saved + 3, saved + " -> " + chain);
            run(p, "kill @e[type=!player,distance=..40]");
        }));

        // Five frozen NPCs are spread in front of home. Toji goes into npc and Maki into target
        // for the hand checks.
        step.accept(10, () -> server(p -> {
            SorcererNpc toji = sorcerer(p, NpcKind.TOJI, 3, -4);
            SorcererNpc maki = sorcerer(p, NpcKind.MAKI, -3, -4);
            SorcererNpc yuta = sorcerer(p, NpcKind.YUTA, 0, -6);
            SorcererNpc nanami = sorcerer(p, NpcKind.NANAMI, 3, -7);
            SorcererNpc haruta = sorcerer(p, NpcKind.HARUTA, -3, -7);
            for (var n : new SorcererNpc[] {toji, maki, yuta, nanami, haruta}) n.setNoAi(true);
            npc = toji;
            target = maki;
        }));
        // Toji must hold nothing in either hand. Maki must hold Playful Cloud in the main hand.
        step.accept(20, () -> server(p -> {
            ItemStack tojiHand = npc.getMainHandItem();
            check("Toji: empty-handed out of a fight",
                tojiHand.isEmpty() && npc.getOffhandItem().isEmpty(), tojiHand + " / " + npc.getOffhandItem());
            check("Maki: Playful Cloud", target.getMainHandItem().is(com.melberel.jjk.gear.Gear.PLAYFUL_CLOUD.get()),
                target.getMainHandItem());

            // Checked by kind, not by position.
            List<SorcererNpc> all = p.level().getEntitiesOfClass(SorcererNpc.class, new net.minecraft.world.phys.AABB(base).inflate(20));
            // Each of these three checks passes if any NPC of that kind within 20 blocks holds the
            // matching weapon.
            boolean yuta = all.stream().anyMatch(n -> n.kind() == NpcKind.YUTA
                && n.getMainHandItem().is(com.melberel.jjk.gear.Gear.YUTA_KATANA.get()));
            boolean nanami = all.stream().anyMatch(n -> n.kind() == NpcKind.NANAMI
                && n.getMainHandItem().is(com.melberel.jjk.gear.Gear.NANAMI_BLADE.get()));
            boolean haruta = all.stream().anyMatch(n -> n.kind() == NpcKind.HARUTA
                && n.getMainHandItem().is(com.melberel.jjk.gear.Gear.HARUTA_SWORD.get()));
            check("Yuta, Nanami and Haruta carry theirs", yuta && nanami && haruta,
                yuta + " " + nanami + " " + haruta);

            // The player takes the Dragon Bone and stands 1 block behind home, pitched 12 degrees
            // down, for the screenshot.
            p.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                new ItemStack(com.melberel.jjk.gear.Gear.DRAGON_BONE.get()));
            // Face them for the screenshot.
            p.connection.teleport(base.getX() + 0.5, base.getY() + 1, base.getZ() + 1.5, 180, 12);
        }));
        step.accept(10, () -> shot.accept("r4_tools_wielders"));

        // Both hands are filled for a third-person screenshot of held tools.
        step.accept(5, () -> server(p -> {
            p.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                new ItemStack(com.melberel.jjk.gear.Gear.PLAYFUL_CLOUD.get()));
            p.setItemSlot(net.minecraft.world.entity.EquipmentSlot.OFFHAND,
                new ItemStack(com.melberel.jjk.gear.Gear.NANAMI_BLADE.get()));
            camera(net.minecraft.client.CameraType.THIRD_PERSON_FRONT);
        }));
        step.accept(20, () -> shot.accept("r4_tools_in_hand"));
        // Both hands are emptied. 100000 damage then kills Toji, the NPC held in npc, so the next
        // step can look for dropped tools.
        step.accept(5, () -> server(p -> {
            camera(net.minecraft.client.CameraType.FIRST_PERSON);
            p.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, net.minecraft.world.item.ItemStack.EMPTY);
            p.setItemSlot(net.minecraft.world.entity.EquipmentSlot.OFFHAND, net.minecraft.world.item.ItemStack.EMPTY);
            npc.hurtServer(p.level(), p.damageSources().playerAttack(p), 100000f);
        }));
        // Scans item entities within 20 blocks of base for any cursed tool.
        step.accept(10, () -> server(p -> {
            boolean dropped = p.level().getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                new net.minecraft.world.phys.AABB(base).inflate(20)).stream()
                .anyMatch(it -> com.melberel.jjk.gear.Gear.isCursedTool(it.getItem()));
            check("a wielder killed never drops their tool", !dropped, "");
            run(p, "kill @e[type=!player,distance=..40]");
        }));

        // Where cursed tools may go: the hotbar yes, the main inventory and chests no.
        step.accept(10, () -> server(p -> {
            // Inventory index 0 is a hotbar slot and index 15 lies in the main inventory. main
            // starts true, so if no slot matches index 15 the check fails. A fresh 9-slot
            // container's first slot is tested as the chest case.
            var tool = new net.minecraft.world.item.ItemStack(com.melberel.jjk.gear.Gear.DRAGON_BONE.get());
            boolean hotbar = false;
            boolean main = true;
            for (var s : p.inventoryMenu.slots) {
                if (s.container instanceof net.minecraft.world.entity.player.Inventory
                    && s.getContainerSlot() == 0) {
                    hotbar = s.mayPlace(tool);
                }
                if (s.container instanceof net.minecraft.world.entity.player.Inventory
                    && s.getContainerSlot() == 15) {
                    main = s.mayPlace(tool);
                }
            }
            var chest = new net.minecraft.world.SimpleContainer(9);
            boolean inChest = new net.minecraft.world.inventory.Slot(chest, 0, 0, 0).mayPlace(tool);
            check("cursed tools fit the hotbar, not the main inventory or a chest",
                hotbar && !main && !inChest, hotbar + " " + main + " " + inChest);

            // With hotbar slots 0 to 8 full of dirt and nothing worn on the legs, add must return
            // false and no Dragon Bone may end up anywhere.
            for (int i = 0; i < 9; i++) p.getInventory().setItem(i, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.DIRT));
            boolean took = p.getInventory().add(tool.copy());
            check("hotbar full (and no curse worn): it isn't taken into the main inventory",
                !took && p.getInventory().countItem(com.melberel.jjk.gear.Gear.DRAGON_BONE.get()) == 0, "");

            // ...so it goes into a worn Inventory Curse instead.
            p.setItemSlot(net.minecraft.world.entity.EquipmentSlot.LEGS,
                new net.minecraft.world.item.ItemStack(com.melberel.jjk.gear.Gear.INVENTORY_CURSE.get()));
            // With the curse worn on the legs, the same add must succeed and land in slot 0 of the
            // curse's storage. The curse stays worn until the drop section removes it.
            boolean intoCurse = p.getInventory().add(new net.minecraft.world.item.ItemStack(com.melberel.jjk.gear.Gear.DRAGON_BONE.get()));
            check("...but it goes into a worn Inventory Curse",
                intoCurse && new com.melberel.jjk.gear.CurseStorage(p).getItem(0).is(com.melberel.jjk.gear.Gear.DRAGON_BONE.get()), "");

            // Clears the hotbar. The Dragon Bone stays in the curse's storage.
            for (int i = 0; i < 9; i++) p.getInventory().setItem(i, net.minecraft.world.item.ItemStack.EMPTY);
        }));

        // Infinity keeps even a friendly villager away and holds against pushes.
        step.accept(10, () -> server(p -> {
            // Burnout is zeroed so Infinity can hold. The villager is placed only 0.7 blocks in
            // front of the player, so Infinity has to push it away.
            floor(p);
            home(p);
            run(p, "jjk technique @s limitless");
            var d = data(p);
            d.setBurnout(0);
            target = put(p, (net.minecraft.world.entity.LivingEntity)
                net.minecraft.world.entity.EntityTypes.VILLAGER.create(p.level(), net.minecraft.world.entity.EntitySpawnReason.COMMAND), 0, -0.7);
            saved = p.position().x;
        }));
        // After 20 counts the box gap must exceed 0.5. A knockback and a push are then applied,
        // and 5 ticks later the player must have moved less than 0.2 blocks.
        step.accept(20, () -> server(p -> {
            var box = p.getBoundingBox();
            double gap = com.melberel.jjk.technique.limitless.InfinityHold.boxGap(box, target.getBoundingBox());
            check("even a friendly villager can't get close to a Limitless user",
                gap > 0.5, String.format("gap %.2f", gap));
            JJK.LOGGER.info("[R4] info infinity down {}", com.melberel.jjk.technique.limitless.InfinityShield.isDown(p));
            var before = p.position();
            // A knockback and a push, both along x.
            p.knockback(2, 1, 0, p.damageSources().generic(), 1.0f);
            p.push(1.5, 0.2, 0);
            Scheduler.later(5, () -> check("nothing pushes a Limitless user while Infinity holds",
                p.position().distanceTo(before) < 0.2,
                String.format("moved %.2f", p.position().distanceTo(before))));
        }));
        // Clears every non-player entity before the curse-drop section.
        step.accept(10, () -> server(p -> run(p, "kill @e[type=!player,distance=..40]")));

        // Dropping the Inventory Curse turns it into the curse itself.
        step.accept(10, () -> server(p -> {
            floor(p);
            home(p);
            p.setItemSlot(net.minecraft.world.entity.EquipmentSlot.LEGS, net.minecraft.world.item.ItemStack.EMPTY);
            var curse = new net.minecraft.world.item.ItemStack(com.melberel.jjk.gear.Gear.INVENTORY_CURSE.get());
            net.neoforged.neoforge.common.CommonHooks.onPlayerTossEvent(p, curse, true,
                net.minecraft.util.Prediction.SERVER_ONLY);
        }));
        // Exactly one curse pet must exist. The player then stands 8 blocks east, facing back west
        // at yaw 90. The pet's and player's positions, navigation and freeze state are logged on
        // ticks 2, 6, and so on up to 78, 20 entries in all. t copies i because the lambda needs
        // an effectively final value.
        step.accept(80, () -> server(p -> {
            var pets = p.level().getEntitiesOfClass(com.melberel.jjk.gear.InventoryCursePet.class,
                new net.minecraft.world.phys.AABB(base).inflate(20));
            check("dropped, the Inventory Curse becomes the curse itself", pets.size() == 1, pets.size());
            if (!pets.isEmpty()) target = pets.getFirst();
            // Step eight blocks east so it has to follow.
            p.connection.teleport(base.getX() + 8.5, base.getY() + 1, base.getZ() + 0.5, 90, 0);
            // Log where it is every 4 ticks on the way.
            for (int i = 2; i <= 78; i += 4) {
                int t = i;
                Scheduler.later(i, () -> {
                    if (target instanceof com.melberel.jjk.gear.InventoryCursePet pet) {
                        JJK.LOGGER.info("[R4] info pet t{} at {} player {} nav {} frozen {} noAi {}",
                            t, String.format("%.1f %.1f %.1f", pet.getX(), pet.getY(), pet.getZ()),
                            String.format("%.1f %.1f %.1f", p.getX(), p.getY(), p.getZ()),
                            pet.getNavigation().isInProgress(),
                            com.melberel.jjk.technique.limitless.InfinityHold.isFrozen(pet),
                            pet.isNoAi());
                    }
                });
            }
        }));
        // The pet must be within 5 blocks. The player then moves 3.2 blocks back along the
        // horizontal line from pet to player. The yaw comes from atan2(-x, z), Minecraft's
        // convention: a pet due west gives to = (-1, 0, 0) and yaw 90. Pitch 28 looks down at it.
        step.accept(5, () -> server(p -> {
            check("it follows whoever dropped it", target != null && target.distanceTo(p) < 5,
                target == null ? "" : String.format("%.1f", target.distanceTo(p)));
            // Stand a little over three blocks back, facing it.
            if (target != null) {
                Vec3 to = target.position().subtract(p.position()).horizontal().normalize();
                Vec3 at = target.position().subtract(to.scale(3.2));
                float yaw = (float) Math.toDegrees(Math.atan2(-to.x, to.z));
                p.connection.teleport(at.x, p.getY(), at.z, yaw, 28);
            }
            camera(net.minecraft.client.CameraType.FIRST_PERSON);
        }));
        step.accept(3, () -> shot.accept("r4_curse_pet"));
        step.accept(5, () -> server(p -> {
            // Stops here if no pet was found.
            if (target == null) return;
            // Sneak is held only around the interact call. The pet must be gone afterward and
            // exactly one curse item must be in the inventory. The player is then left in creative
            // with no effects, ending the run.
            p.setShiftKeyDown(true);
            target.interact(p, net.minecraft.world.InteractionHand.MAIN_HAND, target.position());
            p.setShiftKeyDown(false);
            check("shift + right-click picks it back up",
                !target.isAlive() && p.getInventory().countItem(com.melberel.jjk.gear.Gear.INVENTORY_CURSE.get()) == 1, "");
            p.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
            run(p, "effect clear @s");
        }));
    }

    /**
     * Sets the client's camera perspective option. Screenshot steps switch to third-person front,
     * and later steps switch back to first person.
     */
    private static void camera(net.minecraft.client.CameraType t) {
        net.minecraft.client.Minecraft.getInstance().options.setCameraType(t);
    }

    /**
     * Holds only static members, so no instance is ever needed.
     */
    private R4AutoTest() {}
}
