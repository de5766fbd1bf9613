/*
 * Queues a scripted run of timed checks through three sinks supplied by the caller: one for
 * delayed steps, one for chat commands and one for screenshot labels. A damage listener records
 * the game time of every hit per entity and counts drowning hits. plan stores the sinks and then
 * lets each section append its steps in a fixed order. Work that needs the world is passed to the
 * integrated server's first player through server(), while client steps read Minecraft directly.
 * Static fields such as spawned, hits, zombie and toji carry entities and counts between steps,
 * and the results are only written to the log.
 */
package com.melberel.jjk.client.misc;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.gui.SorcererScreen;
import com.melberel.jjk.entity.ai.FightMode;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveRef;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * Scripted in-game checks: mob follow range during and after a fight, the
 * Divergent Fist frenzy's hit counts on targets, an ally and a bystander, Toji
 * against a target hovering out of reach, Shrine's held-jump hover, the Level Up
 * button's held-click training (2 s held should yield 6 or more levels) and how
 * curses fare at the bottom of a pool. Every number is logged.
 */
public final class R11MiscAutoTest {
    /**
     * Holds static members only, so no instance is ever created.
     */
    private R11MiscAutoTest() {
    }

    /**
     * Receives a delay in ticks and an action; by the rule noted in levelHold, the delay is the
     * wait after the action and the next step runs on the tick after it.
     */
    private static BiConsumer<Integer, Runnable> step;
    private static Consumer<String> command;
    /**
     * Receives a label, always starting with r11misc_, at the moments worth capturing.
     */
    private static Consumer<String> shot;

    /**
     * Collects every entity made by the spawn helpers, the tamed wolf and the pool spirits, so
     * later cleanup steps can discard them.
     */
    private static final List<Entity> spawned = new ArrayList<>();

    /**
     * Must run before the step runner starts, because it fills the queue. Each call stores the
     * sinks and registers one more damage listener.
     */
    public static void plan(BiConsumer<Integer, Runnable> stepSink, Consumer<String> commandSink,
            Consumer<String> shotSink) {
        step = stepSink;
        command = commandSink;
        shot = shotSink;

        // records every damage event for the hit and drowning counts
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, R11MiscAutoTest::onDamaged);

        // Survival mode makes the player's health and falls matter, which the fight log and the
        // hover test read.
        step(5, () -> command.accept("gamemode survival @s"));
        // Sets the flag on the server's data, then calls sync so the change is sent out from
        // there.
        step(10, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            d.setAwakened(true);
            SorcererManager.sync(p);
        }));

        fightMode();
        frenzy();
        toji();
        hover();
        levelHold();
        waterCurses();

        // Final cleanup, which mainly catches the pool spirits, since waterCurses never discards
        // its own entities.
        step(10, () -> server(p -> {
            for (Entity e : spawned) {
                if (e.isAlive()) {
                    e.discard();
                }
            }
            log("SUMMARY done");
        }));
    }

    /* ---- follow range during and after a fight ---- */

    private static Mob zombie;
    /**
     * Set in toji() and read only by that section.
     */
    private static SorcererNpc toji;

    private static void fightMode() {
        step(5, () -> server(p -> {
            // Y 200 matches the height the spawn helpers use, so the player and the mobs share one
            // level.
            p.teleportTo(p.level(), 0.5, 200, 0.5, Set.of(), 0, 10, true);
            zombie = spawnMob(p.level(), EntityTypes.ZOMBIE, 5.5, 0.5);
            // 1200 ticks of fire resistance (60 s) stops daylight burning from adding damage
            // events or lowering the zombie's health during the fight.
            zombie.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 1200, 0, false, false));
            // Raising the base value first lets setHealth(60) take effect instead of being capped
            // at the default maximum.
            zombie.getAttribute(Attributes.MAX_HEALTH).setBaseValue(60);
            zombie.setHealth(60);
            log("fight: zombie follow range before = {}", range(zombie));
        }));
        // the player strikes the zombie, which targets the player
        step(10, () -> server(p -> {
            // The target is set before the blow, so the zombie is already engaged when it is hit.
            zombie.setTarget(p);
            p.attack(zombie);
            log("fight: player hit the zombie (zombie hp {})", zombie.getHealth());
        }));
        step(30, () -> server(p -> log("fight: zombie range while fighting = {} (target {})", range(zombie),
                name(zombie.getTarget()))));
        step(5, () -> server(p -> {
            // a stone pillar away from the zombie; the player waits on top of it
            ServerLevel l = p.level();
            // Five stone blocks, y 200 to 204, at x -12 z 0; block flag 2 sends the change to
            // clients without neighbour updates. The player lands on top at y 205.
            for (int y = 200; y < 205; y++) {
                l.setBlock(new BlockPos(-12, y, 0), Blocks.STONE.defaultBlockState(), 2);
            }
            p.teleportTo(l, -11.5, 205, 0.5, Set.of(), 0, 10, true);
        }));
        // 12.5 s with no further blow from the player
        step(250, () -> { });
        // The blow counts come from FightMode.hit in each direction, logged next to the range and
        // target so they can be compared.
        step(5, () -> server(p -> log("fight: zombie range 12.5 s after the last blow = {} (target {}, "
                        + "blows zombie->player {} player->zombie {}, player hp {})",
                range(zombie), name(zombie.getTarget()), FightMode.hit(zombie, p),
                FightMode.hit(p, zombie), p.getHealth())));
        // fresh mobs spawned away from the player: their follow range before and after 10 s
        step(5, () -> server(p -> {
            // The zombie is discarded here, but the field still points at it.
            zombie.discard();
            p.teleportTo(p.level(), 0.5, 200, 0.5, Set.of(), 0, 10, true);
            // Every mob is placed about 30 to 34 blocks from the player at (0.5, 0.5). For
            // example, nanami ends at (-23.5, -23.5) after the spawn helper's +0.5 offset, which
            // is sqrt(24² + 24²) ≈ 33.9 blocks away.
            SorcererNpc nanami = spawnNpc(p.level(), NpcKind.NANAMI, -24.0, -24.0);
            CursedSpirit cyclops = spawnCurse(p.level(), SpiritKind.CYCLOPS, -18.0, -24.0);
            Mob golem = spawnMob(p.level(), EntityTypes.IRON_GOLEM, 24.0, -24.0);
            Mob vindicator = spawnMob(p.level(), EntityTypes.VINDICATOR, 20.0, -24.0);
            log("fight: nanami range {} cyclops {} golem {} vindicator {} before",
                    range(nanami), range(cyclops), range(golem), range(vindicator));
        }));
        step(200, () -> server(p -> {
            for (Entity e : spawned) {
                // The instanceof test skips any spawned entity that is not a Mob or has already
                // died.
                if (e instanceof Mob m && e.isAlive()) {
                    log("fight: {} range {} target {}", name(m), range(m), name(m.getTarget()));
                }
            }
        }));
        step(5, () -> server(p -> {
            for (Entity e : spawned) {
                if (e.isAlive()) {
                    e.discard();
                }
            }
            // Clearing the list keeps the next section's cleanup loops to its own entities.
            spawned.clear();
        }));
    }

    /* ---- Divergent Fist frenzy: hits on nearby targets, the ally and the bystander ---- */

    private static final List<LivingEntity> frenzyTargets = new ArrayList<>();
    private static LivingEntity ally;
    private static LivingEntity bystander;
    /**
     * Keyed by SpiritKind name. HashMap order is not fixed, so the order of the checkpoint log can
     * vary.
     */
    private static final Map<String, LivingEntity> water = new HashMap<>();

    private static void frenzy() {
        // The technique is set first, then the level, unlocks and refill, so the move exists and
        // can be paid for before it is cast.
        step(5, () -> command.accept("jjk technique @s divergent_fist"));
        step(5, () -> command.accept("jjk level @s 30"));
        step(5, () -> command.accept("jjk unlock @s all"));
        step(10, () -> command.accept("jjk refill @s"));
        step(10, () -> server(p -> {
            ServerLevel l = p.level();
            p.teleportTo(l, 0.5, 200, 0.5, Set.of(), 0, 10, true);
            frenzyTargets.clear();
            // Offsets from the player at (0.5, 0.5) give distances of 3, sqrt(4 + 6.25) ≈ 3.2 and
            // sqrt(0.25 + 12.25) ≈ 3.54, all within the 4 blocks the log reports.
            double[][] at = {{3, 0}, {-2, 2.5}, {0.5, -3.5}};
            for (double[] a : at) {
                Mob z = spawnMob(l, EntityTypes.ZOMBIE, 0.5 + a[0], 0.5 + a[1]);
                // 1000 hp keeps every zombie alive for the whole frenzy, so the hit counts cover
                // all of it.
                z.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
                z.setHealth(1000);
                frenzyTargets.add(z);
            }
            // a tamed wolf and a villager close by, to count stray hits
            Wolf wolf = EntityTypes.WOLF.create(l, EntitySpawnReason.COMMAND);
            wolf.snapTo(-2.5, 200, -1.5, 0, 0);
            wolf.tame(p);
            l.addFreshEntity(wolf);
            spawned.add(wolf);
            ally = wolf;
            bystander = spawnMob(l, EntityTypes.VILLAGER, 2.5, 3.0);
            log("frenzy: 3 zombies (1000 hp) within 4 blocks, tamed wolf hp {}, villager hp {}",
                    ally.getHealth(), bystander.getHealth());
            // Cleared after spawning, so only hits from this section are counted.
            hits.clear();
        }));
        step(100, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            CursedTechnique t = d.technique();
            // Looks the move up by its id. A missing technique or move logs FAIL and returns
            // without casting.
            Move m = t == null ? null : t.moves().stream().filter(x -> x.id().equals("divergent_frenzy"))
                    .findFirst().orElse(null);
            if (m == null) {
                log("frenzy: FAIL move not found");
                return;
            }
            log("frenzy: cast (ce {}, unlocked {})", d.ce(), d.unlocked(m));
            Casting.press(p, d, MoveRef.of(t, m), null);
        }));
        step(2, () -> shot.accept("r11misc_frenzy"));
        step(20, () -> { });
        step(1, () -> shot.accept("r11misc_frenzy_b"));
        step(10, () -> server(p -> {
            for (LivingEntity z : frenzyTargets) {
                List<Long> h = hits.getOrDefault(z.getUUID(), List.of());
                // The span runs from the first hit to the last in game ticks, divided by 20. The
                // rate counts intervals, n-1 over secs. For example, 11 hits from tick 1000 to
                // 1040 give 2.00 s and 5.0/s. With fewer than two hits, both are reported as 0,
                // which avoids a division by zero.
                double secs = h.size() < 2 ? 0 : (h.getLast() - h.getFirst()) / 20.0;
                log("frenzy: zombie hit {} times over {} s (~{}/s incl. echoes), hp {}",
                        h.size(), String.format("%.2f", secs),
                        String.format("%.1f", secs > 0 ? (h.size() - 1) / secs : 0),
                        z.getHealth());
            }
            // Hits on the ally and the bystander show whether the frenzy strays onto entities that
            // are not its targets.
            log("frenzy: wolf (ally) hits {} hp {} ; villager (bystander) hits {} hp {}",
                    hits.getOrDefault(ally.getUUID(), List.of()).size(), ally.getHealth(),
                    hits.getOrDefault(bystander.getUUID(), List.of()).size(), bystander.getHealth());
            for (Entity e : spawned) {
                if (e.isAlive()) {
                    e.discard();
                }
            }
            spawned.clear();
        }));
    }

    /* ---- Toji against a target hovering out of reach ---- */

    private static Mob flyer;

    private static void toji() {
        step(5, () -> server(p -> {
            ServerLevel l = p.level();
            // The player stands at z -20.5, away from toji at (12.5, 12.5) and the phantom at
            // (18.5, 18.5).
            p.teleportTo(l, 0.5, 200, -20.5, Set.of(), 0, 10, true);
            toji = spawnNpc(l, NpcKind.TOJI, 12.0, 12.0);
            flyer = spawnMob(l, EntityTypes.PHANTOM, 18.5, 18.5);
            // With no AI and no gravity, the phantom stays fixed at the spot it is teleported to.
            flyer.setNoAi(true);
            flyer.setNoGravity(true);
            flyer.teleportTo(18.5, 208, 18.5); // 8 blocks above the ground level
            flyer.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200);
            flyer.setHealth(200);
            // Cleared so the flyer's count starts at zero for this test.
            hits.clear();
        }));
        // grudge first, then the forced target
        step(40, () -> server(p -> {
            toji.addGrudge(flyer, 2400);
            toji.setTarget(flyer);
            // The height is logged as the whole number of blocks between the flyer's y and the
            // ground level of 200.
            log("toji: target {} hovering {} blocks up (toji y {}, flyer y {}), mainhand {} offhand {}",
                    name(flyer), (int) (flyer.getY() - 200), (int) toji.getY(), (int) flyer.getY(),
                    toji.getMainHandItem().getEnchantments(), toji.getOffhandItem().getEnchantments());
        }));
        step(30, () -> shot.accept("r11misc_toji"));
        // Reads the flyer's recorded hit count, its health and both heights to one decimal.
        step(130, () -> server(p -> log("toji: after 8 s - flyer hits {} hp {} y {} ; toji y {}",
                hits.getOrDefault(flyer.getUUID(), List.of()).size(), flyer.getHealth(),
                String.format("%.1f", flyer.getY()), String.format("%.1f", toji.getY()))));
        step(5, () -> server(p -> {
            for (Entity e : spawned) {
                if (e.isAlive()) {
                    e.discard();
                }
            }
            spawned.clear();
        }));
    }

    /* ---- Shrine: held jump in mid-air hovers and drains cursed energy ---- */

    private static float hoverCe0;
    private static double hoverY0;

    private static void hover() {
        step(5, () -> command.accept("jjk technique @s shrine"));
        step(10, () -> command.accept("jjk refill @s"));
        step(5, () -> server(p -> p.teleportTo(p.level(), 0.5, 212, 0.5, Set.of(), 0, 10, true)));
        step(4, () -> { }); // a real fall is in progress before jump goes down
        // press jump in mid-air and keep it held
        step(1, () -> {
            Minecraft mc = Minecraft.getInstance();
            // setDown keeps the key reported as held on every tick until it is released at the
            // step below.
            mc.options.keyJump.setDown(true);
            clientLog("hover: jump pressed in mid-air at y {}", mc.player.getY());
        });
        step(20, () -> {
            Minecraft mc = Minecraft.getInstance();
            // Later checkpoints report drift as the current y minus this value; a drift near 0
            // means the player held height.
            hoverY0 = mc.player.getY();
            hoverCe0 = mc.player.getData(ModAttachments.SORCERER).ce();
            clientLog("hover: 1 s held - y {} vy {} ce {}", hoverY0, mc.player.getDeltaMovement().y, hoverCe0);
        });
        for (int i = 1; i <= 5; i++) {
            // s is copied into an effectively final local so each lambda logs its own checkpoint
            // number.
            int s = i;
            step(20, () -> {
                Minecraft mc = Minecraft.getInstance();
                clientLog("hover: +{} s - y {} (drift {}) ce {} fall {}", s, mc.player.getY(),
                        mc.player.getY() - hoverY0,
                        mc.player.getData(ModAttachments.SORCERER).ce(),
                        mc.player.fallDistance);
                if (s == 3) {
                    shot.accept("r11misc_hover");
                }
            });
        }
        step(20, () -> {
            Minecraft mc = Minecraft.getInstance();
            // After release the player should fall; the next step reports y and onGround 30 ticks
            // later.
            mc.options.keyJump.setDown(false);
            clientLog("hover: released at y {}", mc.player.getY());
        });
        step(30, () -> {
            Minecraft mc = Minecraft.getInstance();
            clientLog("hover: 1.5 s after release y {} onGround {}", mc.player.getY(), mc.player.onGround());
        });
    }

    /* ---- the Level Up button: held for 2 s it should give 6 or more levels ---- */

    private static int levelBefore;

    private static void levelHold() {
        step(5, () -> command.accept("jjk technique @s limitless"));
        // Level 5 is the starting point that levelBefore records when the button goes down.
        step(5, () -> command.accept("jjk level @s 5"));
        // Zeroing and then adding 200 levels makes the experience level a known value before the
        // hold.
        step(5, () -> command.accept("xp set @s 0 levels"));
        step(5, () -> command.accept("xp add @s 200 levels"));
        step(20, () -> Minecraft.getInstance().gui.setScreen(new SorcererScreen()));
        // open the Level tab through reflection, then hold the button
        step(15, () -> {
            try {
                // Finds the nested enum by its binary name and matches the constant by toString.
                // If no constant is LEVEL, null is passed to switchTab.
                Class<?> tabCls = Class.forName("com.melberel.jjk.client.gui.SorcererScreen$Tab");
                Object level = null;
                for (Object o : tabCls.getEnumConstants()) {
                    if (o.toString().equals("LEVEL")) {
                        level = o;
                    }
                }
                // switchTab is private, so it is made accessible and invoked on whatever screen is
                // currently open.
                Method m = SorcererScreen.class.getDeclaredMethod("switchTab", tabCls);
                m.setAccessible(true);
                m.invoke(Minecraft.getInstance().gui.screen(), level);
            } catch (ReflectiveOperationException e) {
                JJK.LOGGER.error("[r11misc] reflection failed", e);
            }
        });
        // A step's delay is the wait after it, and the next step runs on the tick after that, so
        // a delay of 9 puts the next step 10 ticks (half a second) later.
        step(9, () -> mouse(true));
        // Three half-second checkpoints cover the first 1.5 s of the hold. The release step half a
        // second later makes the real hold 2 s.
        for (int i = 0; i < 3; i++) {
            int q = i;
            // Logs both the mod's sorcerer level from the client attachment and the vanilla
            // experience level, so spending can be seen next to gains.
            step(9, () -> clientLog("level hold: +{} s level {} xp {}",
                    (q + 1) * 0.5,
                    Minecraft.getInstance().player.getData(ModAttachments.SORCERER).level(),
                    Minecraft.getInstance().player.experienceLevel));
        }
        step(20, () -> {
            mouse(false);
            clientLog("level hold: released - level {} (before {})",
                    Minecraft.getInstance().player.getData(ModAttachments.SORCERER).level(),
                    levelBefore);
        });
        step(20, () -> {
            // PASS needs a gain of at least 6 over levelBefore; for example, 5 rising to 12 is a
            // gain of 7, which passes.
            int now = Minecraft.getInstance().player.getData(ModAttachments.SORCERER).level();
            clientLog("level hold: 1 s after release level {} -> {} levels in a 2 s hold ({})",
                    now, now - levelBefore, (now - levelBefore) >= 6 ? "PASS" : "FAIL");
            shot.accept("r11misc_level");
            // Closing the screen ends the section with no menu left open for waterCurses.
            Minecraft.getInstance().gui.setScreen(null);
        });
    }

    /**
     * Presses (or releases) the Level Up button through the mouse handler:
     * the cursor (in window pixels) is moved to the button's centre (given in
     * GUI-scaled coordinates) and a left-button event is sent, as a real click
     * would arrive.
     */
    private static void mouse(boolean down) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.gui.screen() instanceof SorcererScreen screen) {
            try {
                if (down) {
                    // Captured at the press, so the release and follow-up steps measure the gain
                    // from this point.
                    levelBefore = mc.player.getData(ModAttachments.SORCERER).level();
                    Field fb = SorcererScreen.class.getDeclaredField("trainBtn");
                    fb.setAccessible(true);
                    // The array is read as {x, y, width, height} in GUI-scaled units, since the
                    // centre is computed as x + width/2 and y + height/2.
                    int[] b = (int[]) fb.get(screen);
                    if (b == null) {
                        clientLog("level hold: FAIL no Level Up button");
                        return;
                    }
                    // Window pixels per GUI unit. For example, a 1920-pixel window at a GUI width
                    // of 480 gives 4, so a button at x 100 and 40 wide centres at 120, which
                    // becomes 480 pixels.
                    double scale = (double) mc.getWindow().getScreenWidth()
                            / mc.getWindow().getGuiScaledWidth();
                    // The private cursor fields are written directly so the button event that
                    // follows is handled at that position.
                    Field fx = MouseHandler.class.getDeclaredField("xpos");
                    Field fy = MouseHandler.class.getDeclaredField("ypos");
                    fx.setAccessible(true);
                    fy.setAccessible(true);
                    fx.set(mc.mouseHandler, (b[0] + b[2] / 2.0) * scale);
                    fy.set(mc.mouseHandler, (b[1] + b[3] / 2.0) * scale);
                    // The logged centre uses integer division, so it can be half a unit below the
                    // position actually used.
                    clientLog("level hold: pressing the button at {},{} - level {} xp {}",
                            b[0] + b[2] / 2, b[1] + b[3] / 2, levelBefore,
                            mc.player.experienceLevel);
                }
                // Button 0 is the left button, with no modifiers.
                MouseButtonInfo left = new MouseButtonInfo(0, 0);
                // Action 1 presses and 0 releases. On release the cursor is not moved, so it stays
                // where the press put it.
                mc.mouseHandler.onButton(mc.getWindow().handle(), left, down ? 1 : 0);
            } catch (ReflectiveOperationException e) {
                JJK.LOGGER.error("[r11misc] reflection failed", e);
            }
            // Returning here skips the menu-not-open message, which only appears when the
            // SorcererScreen is not open.
            return;
        }
        clientLog("level hold: menu not open");
    }

    /* ---- curses left at the bottom of a pool ---- */

    private static void waterCurses() {
        // a stone floor at y 191, an 8-deep pool above it, four water spirits and GRUB
        // as the non-aquatic control, all left at the bottom
        step(10, () -> server(p -> {
            ServerLevel l = p.level();
            p.teleportTo(l, 0.5, 200, 0.5, Set.of(), 0, 10, true);
            for (int x = 14; x <= 34; x++) {
                for (int z = 14; z <= 34; z++) {
                    l.setBlock(new BlockPos(x, 191, z), Blocks.STONE.defaultBlockState(), 2);
                    for (int y = 192; y <= 199; y++) {
                        l.setBlock(new BlockPos(x, y, z), Blocks.WATER.defaultBlockState(), 2);
                    }
                }
            }
            water.clear();
            SpiritKind[] kinds = {SpiritKind.DROWNED_BRIDE, SpiritKind.WELL_HAND, SpiritKind.DAGON,
                    SpiritKind.RAINBOW_DRAGON, SpiritKind.GRUB};
            for (int i = 0; i < kinds.length; i++) {
                CursedSpirit c = (CursedSpirit) ModEntities.spirit(kinds[i]).create(l, EntitySpawnReason.COMMAND);
                // The spirits sit on the floor at y 192 and z 24.5, at x 17.5, 21, 24.5, 28 and
                // 31.5.
                c.snapTo(17.5 + i * 3.5, 192, 24.5, 0, 0);
                c.finalizeSpawn(l, l.getCurrentDifficultyAt(BlockPos.containing(18, 192, 24)),
                        EntitySpawnReason.COMMAND, null);
                c.setPersistenceRequired();
                c.setNoAi(true); // no AI: they stay where they were put
                l.addFreshEntity(c);
                spawned.add(c);
                water.put(kinds[i].name(), c);
            }
            log("water: spawned {} on the bottom of a 8-deep pool (GRUB is the non-aquatic control)",
                    water.keySet());
        }));
        // a checkpoint every 5 s
        for (int s = 5; s <= 30; s += 5) {
            int secs = s;
            // Six checkpoints, at 5, 10, 15, 20, 25 and 30. Each prints health, air supply,
            // whether the eyes are in water and the drowning count for every spirit.
            step(100, () -> server(p -> {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, LivingEntity> e : water.entrySet()) {
                    LivingEntity c = e.getValue();
                    sb.append(String.format("%s[hp %.0f/%.0f air %d eyesInWater %s drownHits %d] ",
                            e.getKey(), c.getHealth(), c.getMaxHealth(), c.getAirSupply(),
                            c.isEyeInFluid(FluidTags.WATER), drownHits(c)));
                }
                log("water: {} s: {}", secs, sb.toString().trim());
            }));
        }
    }

    /**
     * Counts drowning-type damage events per entity, filled by onDamaged and never cleared.
     */
    private static final Map<UUID, Integer> DROWN = new HashMap<>();

    private static int drownHits(LivingEntity e) {
        return DROWN.getOrDefault(e.getUUID(), 0);
    }

    /* ---- plumbing ---- */

    private static final Map<UUID, List<Long>> hits = new HashMap<>();

    private static void onDamaged(LivingDamageEvent.Post event) {
        // server side only
        LivingEntity v = event.getEntity();
        // Client-side events are skipped, so only server-side damage is recorded.
        if (v.level().isClientSide()) {
            return;
        }
        hits.computeIfAbsent(v.getUUID(), k -> new ArrayList<>()).add(v.level().getGameTime());
        // Compared by identity with the zombie field, which makes the fight section's damage
        // detailed in the log.
        if (v == zombie) {
            log("fight: zombie took {} ({}) from {} hp {}", event.getHealthDamage(),
                    event.getSource().getMsgId(), name(event.getSource().getEntity()), v.getHealth());
        }
        // Only DROWN damage adds to the count; other sources only add a hit time.
        if (event.getSource().is(DamageTypes.DROWN)) {
            DROWN.merge(v.getUUID(), 1, Integer::sum);
        }
    }

    /**
     * Places the mob at exactly (x, 200, z), without the +0.5 offset the curse and NPC helpers
     * add. It is marked persistent so it does not despawn.
     */
    private static Mob spawnMob(ServerLevel l, EntityType<? extends Mob> type, double x, double z) {
        Mob m = type.create(l, EntitySpawnReason.COMMAND);
        m.snapTo(x, 200, z, 0, 0);
        m.finalizeSpawn(l, l.getCurrentDifficultyAt(BlockPos.containing(x, 200, z)),
                EntitySpawnReason.COMMAND, null);
        m.setPersistenceRequired();
        l.addFreshEntity(m);
        spawned.add(m);
        return m;
    }

    private static CursedSpirit spawnCurse(ServerLevel l, SpiritKind kind, double x, double z) {
        CursedSpirit c = (CursedSpirit) ModEntities.spirit(kind).create(l, EntitySpawnReason.COMMAND);
        c.snapTo(x + 0.5, 200, z + 0.5, 0, 0);
        c.finalizeSpawn(l, l.getCurrentDifficultyAt(BlockPos.containing(x, 200, z)),
                EntitySpawnReason.COMMAND, null);
        c.setPersistenceRequired();
        l.addFreshEntity(c);
        spawned.add(c);
        return c;
    }

    /**
     * The NPC gets 12000 ticks (600 s) of Resistance with amplifier 2, meaning level III. Unlike
     * the other helpers, it is not marked persistent.
     */
    private static SorcererNpc spawnNpc(ServerLevel l, NpcKind kind, double x, double z) {
        SorcererNpc n = (SorcererNpc) NpcSetup.type(kind).create(l, EntitySpawnReason.COMMAND);
        n.snapTo(x + 0.5, 200, z + 0.5, 0, 0);
        n.finalizeSpawn(l, l.getCurrentDifficultyAt(BlockPos.containing(x, 200, z)),
                EntitySpawnReason.COMMAND, null);
        n.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 12000, 2, false, false));
        l.addFreshEntity(n);
        spawned.add(n);
        return n;
    }

    /**
     * Returns "-" when the mob has no follow-range attribute; otherwise returns the value rounded
     * to a whole number.
     */
    private static String range(Mob m) {
        AttributeInstance a = m.getAttribute(Attributes.FOLLOW_RANGE);
        return a == null ? "-" : String.format("%.0f", a.getValue());
    }

    private static void step(int delay, Runnable r) {
        step.accept(delay, r);
    }

    /**
     * Runs the action on the server thread with the first player in the list. If no player is
     * connected, getFirst throws instead of running the action.
     */
    private static void server(Consumer<ServerPlayer> r) {
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        server.execute(() -> r.accept(server.getPlayerList().getPlayers().getFirst()));
    }

    private static void log(String fmt, Object... args) {
        JJK.LOGGER.info("[r11misc] " + fmt, args);
    }

    /**
     * Identical to log, with the same prefix; it is used from steps that run on the client.
     */
    private static void clientLog(String fmt, Object... args) {
        JJK.LOGGER.info("[r11misc] " + fmt, args);
    }

    /**
     * Returns "none" for a null entity, so an empty target prints cleanly.
     */
    private static String name(Entity e) {
        return e == null ? "none" : e.getName().getString();
    }
}
