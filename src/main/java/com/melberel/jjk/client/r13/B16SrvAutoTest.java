package com.melberel.jjk.client.r13;

import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.client.ClientConfig;
import com.melberel.jjk.client.gui.CfgWidgets;
import com.melberel.jjk.client.gui.ConfigHub;
import com.melberel.jjk.client.gui.ConfigSection;
import com.melberel.jjk.client.gui.HudEditor;
import com.melberel.jjk.client.gui.HudLayout;
import com.melberel.jjk.client.gui.PickListScreen;
import com.melberel.jjk.sorcerer.Progression;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.sorcerer.TechniqueRoll;
import com.melberel.jjk.util.ServerRules;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;

/**
 * Automated checks of the server options system and the config screens: live rules, rule bounds,
 * technique odds, the XP rules, the projectile cap, the movement grace, the settings screens,
 * graphics presets and the HUD editor.
 */
public final class B16SrvAutoTest {

    static int pass;
    static int fail;

    static void check(String what, boolean ok, Object detail) {
        if (ok) {
            pass++;
        } else {
            fail++;
        }
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    static void server(java.util.function.Consumer<ServerPlayer> r) {
        D10TechAutoTest.server(r);
    }

    static void client(Runnable r) {
        try {
            r.run();
        } catch (Exception e) {
            JJK.LOGGER.error("[R13] client step failed", e);
            check("client step ran", false, e.toString());
        }
    }

    public static void plan(
            BiConsumer<Integer, Runnable> step,
            Consumer<String> command,
            Consumer<String> shot) {

        step.accept(100, () -> {});

        // Commands change the server config; the checks read it back.
        step.accept(5, () -> {
            command.accept("/jjk technique @s limitless");
            command.accept("/jjk config set cooldownMultiplier 0.5");
            command.accept("/jjk config set maxLevel 9999");
            command.accept("/jjk config set techniqueOdds limitless=0,shrine=2");
        });
        step.accept(5, () -> server(p -> {
            check("16.47 /jjk config set changes a rule",
                    (double) Config.COOLDOWN_MULTIPLIER.get() == 0.5d, Config.COOLDOWN_MULTIPLIER.get());
            // maxLevel was set to 9999 in the previous step; the rule is expected to refuse that
            // and keep 500, so 500 must stay the configured value for this to pass.
            check("16.47 ...and refuses an out-of-range value",
                    (int) Config.MAX_LEVEL.get() == 500, Config.MAX_LEVEL.get());
            // Odds of 0 drop a technique from the roll table; 2 doubles its weight.
            check("16.46 technique odds: limitless never, shrine doubled",
                    TechniqueRoll.odds("limitless") == 0f && TechniqueRoll.odds("shrine") == 2f
                            && !TechniqueRoll.table().containsKey("limitless"),
                    TechniqueRoll.odds("limitless") + " " + TechniqueRoll.odds("shrine"));
            // The stick is gone from the item registry.
            check("16.46 the Domain Stick is gone",
                    !BuiltInRegistries.ITEM.containsKey(com.melberel.jjk.JJK.id("domain_stick")), "");
            // Every option outside the event toggles names its performance impact.
            check("16.46 every option names its server performance impact",
                    com.melberel.jjk.command.OpCommands.options().entrySet().stream()
                            .filter(e -> !e.getKey().startsWith("events.eventToggles"))
                            .allMatch(e -> com.melberel.jjk.command.OpCommands.perf(e.getValue()) != null), "");
        }));

        // Reset two rules; set the XP and projectile rules under test.
        step.accept(2, () -> {
            command.accept("/jjk config reset cooldownMultiplier");
            command.accept("/jjk config reset techniqueOdds");
            command.accept("/jjk config set maxLevel 10");
            command.accept("/jjk config set xpHostileMobs 50");
            command.accept("/jjk config set xpFromOtherSources false");
            command.accept("/jjk config set maxProjectilesPerPlayer 2");
        });
        // The XP rules, live: level cap, mob percent, the source gate.
        step.accept(5, () -> server(p -> {
            check("16.47 /jjk config reset puts it back",
                    (double) Config.COOLDOWN_MULTIPLIER.get() == 1.0d
                            && Config.TECHNIQUE_ODDS.get().isEmpty(),
                    Config.COOLDOWN_MULTIPLIER.get());
            // Starting exactly at the cap means any level gained by the train call below would
            // show up as a level above 10.
            SorcererManager.setLevel(p, 10);                 // now at the low cap
            // Two hundred vanilla levels are far more than enough to pay for training, so a level
            // of 10 afterwards can only come from the cap.
            p.giveExperienceLevels(200);                     // vanilla XP handed to us...
            SorcererManager.train(p);                        // ...training still stops at the cap
            check("16.46 maxLevel 10: no training past it",
                    SorcererManager.data(p).level() == 10 && Progression.maxLevel() == 10,
                    SorcererManager.data(p).level());
            // Mob percent: only the configured value is read here, no live kill.
            Zombie zombie = EntityTypes.ZOMBIE.create(p.level(), EntitySpawnReason.COMMAND);
            // The zombie is created but never added to the level; only the configured percent is
            // read from it, which was set to 50 two steps earlier.
            check("16.46 hostile mobs give the set percent of XP",
                    zombie != null && ServerRules.mobPercent(zombie) == 50,
                    zombie == null ? "-" : ServerRules.mobPercent(zombie));
            // The source gate: directly given XP is refused while off; technique XP still counts.
            int before = p.totalExperience;
            p.giveExperiencePoints(30);
            int direct = p.totalExperience;
            SorcererManager.addXp(p, 30f);
            check("16.46 xpFromOtherSources off: handed XP is refused, technique XP still counts",
                    direct == before && p.totalExperience > direct, before + " -> " + direct + " -> " + p.totalExperience);

            // The projectile cap, live: five orbs spawn, only two fly.
            net.minecraft.world.phys.Vec3 air = new net.minecraft.world.phys.Vec3(p.getX(),
                    p.level().getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                            p.getBlockX(), p.getBlockZ()) + 6, p.getZ());
            // Five spawns against a cap of 2 leave a margin of three refused projectiles; the
            // count is only read in the next step, once the spawns have had ticks to settle.
            for (int i = 0; i < 5; i++) {
                // A near-zero upward velocity and a start six blocks above the surface keep the
                // orbs hanging in the air rather than hitting anything before they are counted.
                com.melberel.jjk.entity.TechniqueProjectile.spawn(p,
                        com.melberel.jjk.entity.TechniqueProjectile.Visual.ORB, 0x88CCFF, 0.3f, air,
                        new net.minecraft.world.phys.Vec3(0, 0.01, 0), 100,
                        new com.melberel.jjk.entity.TechniqueProjectile.Behavior() {});
            }
        }));
        // Only projectiles owned by this player are counted, so any projectile from another source
        // does not affect the expected value of two.
        step.accept(3, () -> server(p -> {
            // Five fired; only the player's two remain.
            long mine = com.google.common.collect.Iterables.size(com.google.common.collect.Iterables.filter(
                    p.level().getAllEntities(), e -> e instanceof com.melberel.jjk.entity.TechniqueProjectile tp
                            && tp.getOwner() == p));
            check("16.46 maxProjectilesPerPlayer 2: only two of five flew", mine == 2, mine);
            // Movement grace applies only while the player is launched.
            boolean idle = ServerRules.movementGrace(p);              // on the ground: no grace
            p.setDeltaMovement(3.0, 0.5, 0.0);                        // leap: momentum = flight
            boolean launched = ServerRules.movementGrace(p);
            // The player is stopped again so the fake launch does not carry into later steps.
            p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);   // land cleanly
            check("16.48 a launched sorcerer is spared vanilla's movement kicks (an idle one isn't)",
                    !idle && launched, idle + " " + launched);
        }));

        // /jjk cleanup projectiles, then /jjk config reset all.
        step.accept(2, () -> {
            command.accept("/jjk cleanup projectiles");
            command.accept("/jjk config reset all");
            command.accept("/jjk stats");
        });
        // The count covers every technique projectile regardless of owner, and maxLevel 500
        // together with xpFromOtherSources true confirms that reset all restored the defaults.
        step.accept(5, () -> server(p -> {
            // After cleanup no technique projectile remains, whoever owns it.
            check("16.47 /jjk cleanup + reset all",
                    com.google.common.collect.Iterables.size(com.google.common.collect.Iterables.filter(
                            p.level().getAllEntities(),
                            e -> e instanceof com.melberel.jjk.entity.TechniqueProjectile)) == 0
                            && (int) Config.MAX_LEVEL.get() == 500 && (boolean) Config.XP_FROM_DIRECT.get(),
                    Config.MAX_LEVEL.get());
        }));

        // Open the mod's registered config screen.
        step.accept(2, () -> client(() -> {
            // The screen is built through the mod's registered config screen factory, so the test
            // goes through the same entry point as the mod list; a missing container or factory
            // throws, and the client wrapper logs that as a failure.
            net.neoforged.fml.ModContainer container = net.neoforged.fml.ModList.get()
                    .getModContainerById("jjk").orElseThrow();
            net.neoforged.neoforge.client.gui.IConfigScreenFactory f = container
                    .getCustomExtension(net.neoforged.neoforge.client.gui.IConfigScreenFactory.class).orElseThrow();
            Minecraft.getInstance().gui.setScreen(f.createScreen(container, null));
        }));
        // The settings home shows four cards.
        step.accept(15, () -> client(() -> {
            net.minecraft.client.gui.screens.Screen s = Minecraft.getInstance().gui.screen();
            check("17.30 the settings home opens with its four cards",
                    s instanceof ConfigHub h && h.cards.size() == 4, s);
            shot.accept("r13_b16srv_hub");
            // Lock the first card for the next screenshot.
            if (s instanceof ConfigHub hub) hub.cards.getFirst().locked = true;
        }));
        step.accept(10, () -> client(() -> {
            shot.accept("r13_b16srv_hub_locked");
            net.minecraft.client.gui.screens.Screen s = Minecraft.getInstance().gui.screen();
            if (s instanceof ConfigHub h) {
                // The card is unlocked first because pressing a locked card is not expected to
                // open it.
                h.cards.getFirst().locked = false;
                B14FxcAutoTest.press(h.cards.getFirst()); // open the first card
            }
        }));
        // Open the Awakening section.
        step.accept(5, () -> client(() ->
                B14FxcAutoTest.press(B14FxcAutoTest.button("Awakening"))));
        step.accept(15, () -> client(() -> {
            // Chances are sliders; technique lists open pick-lists.
            java.util.Map<String, net.minecraft.client.gui.components.AbstractWidget> c =
                    ConfigSection.CONTROLS;
            check("17.30 chances are sliders, technique lists are pick-lists (nothing typed)",
                    c.get("sixEyesChance") instanceof CfgWidgets.Slider
                            && c.get("blockedTechniques") instanceof CfgWidgets.Card, c.keySet());
            shot.accept("r13_b16srv_section");
            // Open the pick-list for the blocked techniques.
            B14FxcAutoTest.press(c.get("blockedTechniques"));
        }));
        // Tick Limitless in the pick-list and confirm.
        step.accept(10, () -> client(() -> {
            net.minecraft.client.gui.screens.Screen s = Minecraft.getInstance().gui.screen();
            check("17.30 the pick-list opens", s instanceof PickListScreen, s);
            shot.accept("r13_b16srv_picklist");
            if (s instanceof PickListScreen pl) {
                // The second value is the pick-list entry state; 1.0 marks Limitless as ticked.
                pl.set("limitless", 1.0);               // the tick: Limitless, blocked
                B14FxcAutoTest.press(B14FxcAutoTest.button("Done")); // the commit is one undo step
            }
        }));
        step.accept(5, () -> client(() -> {
            // The check reads the config directly, which shows the Done press has committed the
            // pick-list into the blocked-techniques rule.
            check("17.30 ticking a technique blocks it (one undo step)",
                    ((java.util.List<?>) Config.BLOCKED_TECHNIQUES.get()).contains("limitless"),
                    Config.BLOCKED_TECHNIQUES.get());
            // Undo restores the whole list in one press.
            B14FxcAutoTest.press(B14FxcAutoTest.button("Undo"));
        }));
        step.accept(5, () -> client(() -> {
            // One Undo press must remove Limitless again, which shows the whole pick-list commit
            // was recorded as a single undo step.
            check("17.30 ...and Undo takes it back",
                    !((java.util.List<?>) Config.BLOCKED_TECHNIQUES.get()).contains("limitless"),
                    Config.BLOCKED_TECHNIQUES.get());
            // The screen is closed so the next step can open a fresh one from the factory.
            Minecraft.getInstance().gui.setScreen(null);
        }));
        // Reopen the config screen: the Techniques section shows booleans as red/green switches.
        step.accept(3, () -> client(() -> {
            net.neoforged.fml.ModContainer container = net.neoforged.fml.ModList.get()
                    .getModContainerById("jjk").orElseThrow();
            Minecraft.getInstance().gui.setScreen(container
                    .getCustomExtension(net.neoforged.neoforge.client.gui.IConfigScreenFactory.class)
                    .orElseThrow().createScreen(container, null));
        }));
        // The cast assumes the factory opened the hub; if it did not, the exception is caught and
        // logged as a failed client step.
        step.accept(5, () -> client(() ->
                B14FxcAutoTest.press(((ConfigHub) Minecraft.getInstance().gui.screen()).cards.getFirst())));
        step.accept(5, () -> client(() ->
                B14FxcAutoTest.press(B14FxcAutoTest.button("Techniques"))));
        step.accept(15, () -> client(() -> {
            java.util.Map<String, net.minecraft.client.gui.components.AbstractWidget> c =
                    ConfigSection.CONTROLS;
            net.minecraft.client.gui.components.AbstractWidget t = c.get("terrainDamage");
            check("17.30 booleans are red / green switches", t instanceof CfgWidgets.Toggle, t);
            shot.accept("r13_b16srv_switches");
            Minecraft.getInstance().gui.setScreen(null);
        }));

        // Graphics presets: the Potato preset fills in the advanced settings.
        step.accept(3, () -> client(() -> {
            // POTATO is checked by its effects on three advanced settings, then HIGH is applied
            // straight away so later screenshots are not taken at the lowest quality.
            ClientConfig.applyPreset(ClientConfig.Preset.POTATO);
            check("16.42 the Potato preset fills in the advanced settings",
                    ClientConfig.FX_QUALITY.get() == ClientConfig.FxQuality.POTATO
                            && (int) ClientConfig.EFFECT_DISTANCE.get() == 40
                            && ClientConfig.bloodAmount() < 0.5f,
                    ClientConfig.FX_QUALITY.get());
            ClientConfig.applyPreset(ClientConfig.Preset.HIGH);

            // Separate bars and the HUD editor; dragging the CE bar must change its stored offset.
            ClientConfig.SEPARATE_BARS.set(true);
            // The editor is opened with a null parent, so closing it in a later step leaves no
            // screen open.
            Minecraft.getInstance().gui.setScreen(new HudEditor(null));
        }));
        step.accept(10, () -> client(() -> {
            net.minecraft.client.gui.screens.Screen s = Minecraft.getInstance().gui.screen();
            // The drag is by (10, -20) from a zero offset, so the stored offset must read exactly
            // 10,-20; if the editor is not open, no drag happens and the check fails.
            if (s instanceof HudEditor e) e.drag("ce_bar", 10, -20);
            int[] o = HudLayout.offset("ce_bar");
            check("16.42 the HUD editor moves an element", o[0] == 10 && o[1] == -20, o[0] + "," + o[1]);
            shot.accept("r13_b16srv_hud_editor");
        }));
        // The editor is closed before the next screenshot so it shows the live HUD with the moved,
        // separate bars.
        step.accept(5, () -> client(() -> Minecraft.getInstance().gui.setScreen(null)));
        step.accept(10, () -> shot.accept("r13_b16srv_hud_separate"));
        step.accept(5, () -> client(() -> {
            // The CE bar offset and the separate-bars setting are put back, so client settings
            // changed by this run are not left behind for later runs.
            HudLayout.set("ce_bar", 0, 0);
            ClientConfig.SEPARATE_BARS.set(false);
            // The totals cover every check in this plan, since pass and fail are only ever
            // increased.
            JJK.LOGGER.info("[R13] b16_srv DONE pass={} fail={}", pass, fail);
        }));
    }

    private B16SrvAutoTest() {}
}
