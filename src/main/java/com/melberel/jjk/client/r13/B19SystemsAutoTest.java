/*
 * Drives a scripted in-game regression run. plan registers an ordered series of steps through the
 * supplied step callback. The steps mix server-side actions on the player with client-side checks,
 * screenshots and menu openings. Server actions go through server, which records any exception as
 * a failed check, and every outcome goes through check, which bumps a static counter and logs a
 * line. Static fields carry values from one step to a later one (the arena origin, health and food
 * baselines, the test pig, the pact flag), so the steps rely on running in the order they are
 * registered.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.client.fx.BloodParticle;
import com.melberel.jjk.client.gui.SorcererScreen;
import com.melberel.jjk.fx.Blood;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModItems;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.EnvBuffs;
import com.melberel.jjk.technique.TechniqueRegistry;
import com.melberel.jjk.vow.VowItems;
import com.melberel.jjk.vow.VowTerm;
import com.melberel.jjk.vow.Vows;

import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.GameType;

/**
 * Regression scenarios for the systems: reroll blocks and the two-technique chance
 * (19.15, 19.16), vow stacking, combos and old pact migration (19.22), and technique buffs from
 * the surroundings (19.17, 19.23).
 */
public final class B19SystemsAutoTest {

    private B19SystemsAutoTest() {}

    /**
     * Running totals across every check in the plan, reported by the last step; nothing here
     * resets them, so a second run in the same session keeps adding to them.
     */
    static int pass, fail;

    /**
     * Records one outcome and logs it with its detail object, so a failure's log line already
     * shows the observed values next to the expected condition.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++; else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /**
     * Hands the action to R5AutoTest.server, which supplies the player. Any exception is caught
     * and logged, then recorded as a failed "step ran" check so the remaining steps still run and
     * the tally shows the breakage.
     */
    static void server(Consumer<ServerPlayer> r) {
        R5AutoTest.server(p -> {
            try { r.accept(p); }
            catch (Exception e) { JJK.LOGGER.error("[R13] step failed", e); check("step ran", false, e.toString()); }
        });
    }

    /**
     * Arena origin set during setup: the block just above the stone floor; the blood scenario
     * places its pig relative to it.
     */
    static BlockPos base;
    /**
     * Health baseline. It is first the max health before Iron Body is bound, then the full health
     * just before the 50-energy spend that Backlash should charge for.
     */
    static float hp0;
    static float ce0;
    /**
     * Food level set before the energy spends; the hunger check needs the bar to end at or above
     * it.
     */
    static int food0;
    /**
     * Client-side BloodParticle.drained snapshot taken just before the blood cast; the later
     * client check needs the counter to have grown past it.
     */
    static int drained0;
    static LivingEntity pig;
    /**
     * Latches true the first time a polling step sees the old pact's undying flag gone, so the
     * final pact check still passes even if the flag disappears between polls.
     */
    static boolean pactDone;

    /** techniques given to the player for these scenarios */
    static final java.util.List<String> TECHS =
            java.util.List.of("steam_sorcery", "ten_shadows", "blood_manipulation", "mythical_beast_amber");

    /** live blood stains on an entity, or -1 if it carries none */
    static int live(net.minecraft.world.entity.LivingEntity e) {
        // A result of -1 (no attachment) and 0 (an attachment with nothing live) are both treated
        // as "no stains" by the later <= 0 checks.
        var s = e.getExistingDataOrNull(com.melberel.jjk.registry.ModAttachments.BLOOD);
        return s == null ? -1 : s.live();
    }

    /**
     * Resets the player to a known sorcerer state with the four fixed techniques unlocked and
     * cursed energy at its maximum, then syncs to the client. It runs at setup and again after the
     * reroll scenario, whose awaken calls can change these values.
     */
    static void techs(ServerPlayer p) {
        SorcererData d = SorcererManager.data(p);
        d.setHeavenly(false);
        d.setAwakened(true);
        d.setTechniques(TECHS);
        d.setAllUnlocked(true);
        d.setInfiniteCe(false);
        d.clearCooldowns();
        d.setCe(d.maxCe());
        SorcererManager.sync(p);
    }

    public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command,
                            Consumer<String> shot) {
        var mc = Minecraft.getInstance();

        // An empty action; only its integer of 100 comes before the setup step.
        step.accept(100, () -> {});

        // ---------- 0. a fixed day, a flat place, techniques in hand
        step.accept(30, () -> server(p -> {
            // y is one above the highest motion-blocking block, so the player stands on the
            // surface; the stone fill below then sits at y - 1.
            int x = p.getBlockX(), z = p.getBlockZ();
            int y = p.level().getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                    x, z) + 1;
            // Freezes time and weather so the environment checks see only the values set later,
            // stops mob spawns, and clears entities within 40 blocks. It lays a 13 by 13 stone
            // floor at y - 1, clears five layers of air above it, and sets a plains biome over a
            // wider 17 by 17 box.
            for (String c : java.util.List.of(
                    "time set noon", "weather clear",
                    "gamerule advance_time false", "gamerule advance_weather false",
                    "gamerule spawn_mobs false", "effect clear @s",
                    "kill @e[type=!player,distance=..40]", "gamerule send_command_feedback false",
                    "fill %d %d %d %d %d %d minecraft:stone".formatted(
                            x - 6, y - 1, z - 6, x + 6, y - 1, z + 6),
                    "fill %d %d %d %d %d %d minecraft:air".formatted(
                            x - 6, y, z - 6, x + 6, y + 4, z + 6),
                    "fillbiome %d %d %d %d %d %d minecraft:plains".formatted(
                            x - 8, y - 4, z - 8, x + 8, y + 12, z + 8)))
                R5AutoTest.run(p, c);
            base = new BlockPos(x, y, z);
            p.teleportTo(x + 0.5, y, z + 0.5);
            p.setGameMode(GameType.SURVIVAL);
            Vows.clear(p);
            com.melberel.jjk.sorcerer.SorcererManager.setLevel(p, 40);
            techs(p);
            // The HUD and camera belong to the client, so they are changed through mc.execute; the
            // HUD is forced visible for the later screenshots.
            mc.execute(() -> {
                if (mc.gui.hud.isHidden()) mc.gui.hud.toggle();
                mc.options.setCameraType(CameraType.FIRST_PERSON);
            });
        }));

        // ---------- B. 19.15 reroll blocks fade by 10 a roll, 19.16 two techniques at 0.5%, one block
        //              reads 90 after two rerolls
        step.accept(10, () -> server(p -> {
            // The current settings are saved first and restored right after each probe, so the
            // host's configuration survives the scenario.
            Integer step0 = Config.REROLL_BLOCK_STEP.get();
            Double pair0 = Config.PAIR_CHANCE.get();
            // blockStep is expected to turn a stored 20 into 10 but to leave a stored 15
            // untouched; the check also needs the default to be 10.
            Config.REROLL_BLOCK_STEP.set(20);        // an old saved value
            int old = com.melberel.jjk.sorcerer.TechniqueRoll.blockStep();
            Config.REROLL_BLOCK_STEP.set(15);        // a host's own value
            int custom = com.melberel.jjk.sorcerer.TechniqueRoll.blockStep();
            Config.REROLL_BLOCK_STEP.set(step0);
            check("19.15 reroll block fades 10 a roll (a saved old 20 reads as 10, a host's 15 stays)",
                    old == 10 && custom == 15
                            && Config.REROLL_BLOCK_STEP.getDefault() == 10,
                    old + " / " + custom + " / now " + com.melberel.jjk.sorcerer.TechniqueRoll.blockStep());

            // Same pattern for the pair chance: a stored 0.01 should read back as 0.005 and a
            // stored 0.02 as 0.02, with 0.005 as the default.
            Config.PAIR_CHANCE.set(0.01);            // an old saved value
            float oldPair = com.melberel.jjk.sorcerer.TechniqueRoll.pairChance();
            Config.PAIR_CHANCE.set(0.02);            // a host's own value
            float customPair = com.melberel.jjk.sorcerer.TechniqueRoll.pairChance();
            Config.PAIR_CHANCE.set(pair0);
            check("19.16 two techniques 0.5% (a saved old 0.01 reads as 0.005, a host's 0.02 stays)",
                    Math.abs(oldPair - 0.005f) < 1e-6 && Math.abs(customPair - 0.02f) < 1e-6
                            && Config.PAIR_CHANCE.getDefault() == 0.005,
                    oldPair + " / " + customPair);
            // Fixed seed 19 makes the sample repeatable. The loop reads pairChance after the
            // config was restored, so it uses the host's live value.
            var r = net.minecraft.util.RandomSource.create(19);
            int two = 0, n = 40_000;
            for (int i = 0; i < n; i++) {
                var ids = com.melberel.jjk.sorcerer.TechniqueRoll.rollTechniques(
                        r, com.melberel.jjk.sorcerer.TechniqueRoll.pairChance(), java.util.Map.of(), Set.of());
                // six_eyes is ignored when counting, so a roll counts as a pair only with two or
                // more other techniques.
                if (ids.stream().filter(id -> !id.equals("six_eyes")).count() >= 2) two++;
            }
            // With 40,000 rolls the window is 120 to 300 pair rolls; at 0.005 about 200 are
            // expected.
            check("19.16 rolls give two techniques ~0.5%",
                    two > n * 0.003 && two < n * 0.0075, two + "/" + n);

            var d = com.melberel.jjk.sorcerer.SorcererManager.data(p);
            // Removing the stored blocks first means the two rerolls start from nothing. The check
            // then looks for one block that has faded once to 90 and one fresh at 100.
            d.extra().remove("jjk_roll_block");            // clean slate for the block scenario
            com.melberel.jjk.sorcerer.Awakening.awaken(p, true);
            com.melberel.jjk.sorcerer.Awakening.awaken(p, true);
            var blocks = com.melberel.jjk.sorcerer.Awakening.rollBlocks(d);
            check("19.15 after two rerolls a block reads 90 (100 - 10)",
                    blocks.containsValue(90) && blocks.containsValue(100), blocks);
            // Cleared again so the reroll blocks do not leak into later scenarios, and techs
            // undoes whatever the rerolls changed.
            d.extra().remove("jjk_roll_block");
            techs(p);
        }));
        // Closes any screen left open on the client before the vow scenario.
        step.accept(20, () -> mc.execute(() -> mc.gui.setScreen(null)));

        // ---------- C. 19.22 sixty vows roll cleanly, copies of a vow stack (cap 3), combos are
        //               spelled out, old pacts dissolve, a scroll's tooltip knows what binds you
        step.accept(10, () -> server(p -> {
            var d = com.melberel.jjk.sorcerer.SorcererManager.data(p);
            Vows.clear(p);
            hp0 = p.getMaxHealth();                         // Iron Body raises this below

            // Tallies boons and prices over every defined term; the check expects exactly 29 and
            // 31.
            int good = 0, bad = 0;
            for (var v : com.melberel.jjk.vow.VowTerm.values()) {
                if (v.good) good++; else bad++;
            }
            var r = net.minecraft.util.RandomSource.create(22);
            boolean ok = true;
            // 300 seeded rolls. Each must hold one to three boons and one to three prices, and the
            // axis set must be as large as the term list, which means no axis repeats. The &=
            // makes a single bad roll fail the whole check.
            for (int trial = 0; trial < 300; trial++) {
                var t = Vows.terms(Vows.roll(r));
                long g = t.stream().filter(v -> v.good).count();
                var axes = new java.util.HashSet<String>();
                for (var v : t) axes.add(v.axis);
                ok &= g >= 1 && g <= 3 && (t.size() - g) >= 1 && (t.size() - g) <= 3
                        && axes.size() == t.size();
            }
            check("19.22 29 boons + 31 prices, rolls still 1-3 of each, no axis twice",
                    good == 29 && bad == 31 && ok, good + "/" + bad);

            // Quick Rhythm is bound once alone and once alongside Iron Body, giving two copies:
            // 0.7 * 0.7 = 0.49 cooldown multiplier. Iron Body is now bound once.
            Vows.bind(p, java.util.List.of(com.melberel.jjk.vow.VowTerm.QUICK_RHYTHM));
            Vows.bind(p, java.util.List.of(com.melberel.jjk.vow.VowTerm.QUICK_RHYTHM, com.melberel.jjk.vow.VowTerm.IRON_BODY));
            check("19.22 Quick Rhythm twice: x0.7 then x0.7 of what's left (0.49)",
                    Vows.count(d, com.melberel.jjk.vow.VowTerm.QUICK_RHYTHM) == 2
                            && Math.abs(Vows.cooldownMult(d) - 0.49f) < 0.001,
                    Vows.count(d, com.melberel.jjk.vow.VowTerm.QUICK_RHYTHM) + " -> "
                            + Vows.cooldownMult(d));
            // Two more Quick Rhythm bindings would make four copies, but the check expects a count
            // of 3 and 0.7^3 = 0.343, with canBind refusing another. Iron Body reaches two copies
            // here.
            Vows.bind(p, java.util.List.of(com.melberel.jjk.vow.VowTerm.QUICK_RHYTHM, com.melberel.jjk.vow.VowTerm.IRON_BODY));
            Vows.bind(p, java.util.List.of(com.melberel.jjk.vow.VowTerm.QUICK_RHYTHM));
            check("19.22 stacking caps at 3 (a 4th copy adds nothing; that scroll can't be read)",
                    Vows.count(d, com.melberel.jjk.vow.VowTerm.QUICK_RHYTHM) == 3
                            && Math.abs(Vows.cooldownMult(d) - 0.343f) < 0.001
                            && !Vows.canBind(p, java.util.List.of(com.melberel.jjk.vow.VowTerm.QUICK_RHYTHM)),
                    Vows.count(d, com.melberel.jjk.vow.VowTerm.QUICK_RHYTHM) + " -> "
                            + Vows.cooldownMult(d));

            // Toll of Hunger + Full Stomach + Backlash, starting half fed
            Vows.bind(p, java.util.List.of(com.melberel.jjk.vow.VowTerm.TOLL_OF_HUNGER,
                    com.melberel.jjk.vow.VowTerm.FULL_STOMACH, com.melberel.jjk.vow.VowTerm.BACKLASH));
            // Saturation is zeroed so any drop in the food level would show at once, and food0
            // remembers the starting 12 for the check.
            p.getFoodData().setFoodLevel(12);
            p.getFoodData().setSaturation(0f);
            food0 = 12;
        }));
        // Four separate spends of 120 cursed energy, 480 in all, spaced across steps so the vows
        // can react between them.
        for (int i = 0; i < 4; i++) step.accept(15, () -> server(p ->
                com.melberel.jjk.sorcerer.SorcererManager.data(p).trySpend(120f)));
        step.accept(30, () -> server(p -> {
            var d = com.melberel.jjk.sorcerer.SorcererManager.data(p);
            // Iron Body, Iron Body (the health term is flat, so it adds).
            check("19.22 Iron Body twice: +16 max health (flat terms add)",
                    Math.abs(p.getMaxHealth() - (hp0 + 16f)) < 0.01, hp0 + " -> " + p.getMaxHealth());
            // The check expects the hunger bar to end at or above its starting level, with the
            // energy back within 0.5 of its maximum.
            check("19.22 Toll of Hunger + Full Stomach: 480 cursed energy spent, the hunger bar never dropped, energy full",
                    p.getFoodData().getFoodLevel() >= food0
                            && d.ce() >= d.maxCe() - 0.5f,
                    "food " + p.getFoodData().getFoodLevel() + " CE " + d.ce() + "/" + d.maxCe());
            check("19.22 the combo is spelled out",
                    Vows.combos(d, com.melberel.jjk.vow.VowTerm.FULL_STOMACH).contains("jjk.vow.combo.endless"),
                    Vows.combos(d, com.melberel.jjk.vow.VowTerm.FULL_STOMACH));
            // Health is topped up and a fresh baseline taken so that only the 50-energy spend
            // below can account for any health lost.
            p.setHealth(p.getMaxHealth());
            hp0 = p.getHealth();
            d.trySpend(50f);
        }));
        step.accept(10, () -> server(p -> {
            // Backlash: 50 cursed energy should cost 2 health.
            check("19.22 Backlash: 50 cursed energy cost 2 health (paid through Toll of Hunger too)",
                    Math.abs(p.getHealth() - (hp0 - 2f)) < 0.6,
                    hp0 + " -> " + p.getHealth());
            var d = com.melberel.jjk.sorcerer.SorcererManager.data(p);
            // an old pact vow with no terms, flagged undying and doomed, before the version mark
            var l = d.extra().getListOrEmpty("b7_vows").copy();
            var vt = new net.minecraft.nbt.CompoundTag();
            vt.put("terms", new net.minecraft.nbt.ListTag());
            vt.putBoolean("undying", true);
            l.add(vt);
            d.extra().put("b7_vows", l);
            d.extra().putBoolean("b7_vow_undying", true);
            d.extra().putBoolean("b7_vow_doomed", true);
            d.extra().remove("b19_vow_v");
            // A scroll sealed with the same termless tag must read as no contract; roll must then
            // give it one with at least two terms.
            var scroll = new ItemStack(com.melberel.jjk.vow.VowItems.BINDING_VOW_SCROLL.get());
            scroll.set(com.melberel.jjk.registry.ModItems.SEALED.get(), vt.copy());
            boolean blank = com.melberel.jjk.vow.VowScrollItem.contract(scroll) == null;
            com.melberel.jjk.vow.VowScrollItem.roll(scroll, p.getRandom());
            check("19.22 an old pact scroll reads blank, then writes ordinary terms",
                    blank && com.melberel.jjk.vow.VowScrollItem.contract(scroll) != null
                            && Vows.terms(com.melberel.jjk.vow.VowScrollItem.contract(scroll)).size() >= 2,
                    scroll.getComponents());
        }));
        // watch for the old pact to dissolve
        for (int i = 0; i < 8; i++) step.accept(15, () -> server(p -> {
            var x = SorcererManager.data(p).extra();
            if (!pactDone && !x.contains("b7_vow_undying")) pactDone = true;
        }));
        step.accept(5, () -> server(p -> {
            var d = SorcererManager.data(p);
            var x = d.extra();
            // Besides the cleared flags, exactly five vows must remain, none with empty terms, and
            // the version mark must be back.
            check("19.22 an old pact dissolves (no pact vow, no doom), the other vows stay",
                    pactDone && !x.contains("b7_vow_undying") && !x.contains("b7_vow_doomed")
                            && Vows.active(d).size() == 5 && Vows.active(d).stream().noneMatch(v -> v.terms().isEmpty())
                            && x.contains("b19_vow_v"), x.get("b7_vows"));
        }));
        step.accept(5, () -> server(p -> {
            // Builds a sealed scroll by hand with Quick Rhythm (now at three copies), Iron Body
            // (two copies) and Frail Body, placed in inventory slot 8 for the client to read.
            var s = new ItemStack(VowItems.BINDING_VOW_SCROLL.get());
            CompoundTag t = new CompoundTag();
            ListTag l = new ListTag();
            l.add(StringTag.valueOf(VowTerm.QUICK_RHYTHM.id));
            l.add(StringTag.valueOf(VowTerm.IRON_BODY.id));
            l.add(StringTag.valueOf(VowTerm.FRAIL_BODY.id));
            t.put("terms", l);
            s.set(ModItems.SEALED.get(), t);
            p.getInventory().setItem(8, s);
        }));
        step.accept(15, () -> {
            // This step runs on the client and reads the stack through mc.player, so it depends on
            // the inventory having synced since the previous step. Tooltip lines are joined with "
            // | " and searched for the full and stacking notes.
            List<Component> lines = mc.player.getInventory().getItem(8)
                    .getTooltipLines(Item.TooltipContext.of(mc.level), mc.player, TooltipFlag.Default.NORMAL);
            String tip = lines.stream().map(c -> c.getString()).reduce("", (acc, line) -> acc + " | " + line);
            check("19.22 a scroll's tooltip says which terms already bind you (stack / full)",
                    tip.contains("x3: no more effect") && tip.contains("stacks to x3"), tip);
            SorcererScreen.openOn("PROGRESS", null);
        });
        step.accept(25, () -> shot.accept("r13_b19sys_jmenu_vows"));
        // Closes the menu, then clears all vows and restores health so vow effects cannot skew the
        // environment checks.
        step.accept(5, () -> {
            mc.gui.setScreen(null);
            server(p -> {
                Vows.clear(p);
                p.setHealth(p.getMaxHealth());
            });
        });

        // ---------- E. 19.23 / 19.17 time of day and weather feed the techniques
        step.accept(5, () -> server(p -> R5AutoTest.run(p, "time set midnight")));
        step.accept(30, () -> server(p -> {
            check("19.23 Ten Shadows: night x1.15", Math.abs(EnvBuffs.of(p, "ten_shadows") - 1.15f) < 0.0001,
                    EnvBuffs.of(p, "ten_shadows"));
            R5AutoTest.run(p, "time set noon");
            R5AutoTest.run(p, "weather rain");
        }));
        // This wait is the longest in the plan, and it follows the switch to rain at noon. The
        // detail records both world rain and rain at the player's position, to tell the two cases
        // apart on failure.
        step.accept(120, () -> server(p -> {
            check("19.17 Steam Sorcery: rain on you x1.2", Math.abs(EnvBuffs.of(p, "steam_sorcery") - 1.2f) < 0.0001,
                    EnvBuffs.of(p, "steam_sorcery") + " raining " + p.level().isRaining()
                            + " at " + p.level().isRainingAt(p.blockPosition()));
            check("19.17 Ten Shadows: nothing at noon", EnvBuffs.of(p, "ten_shadows") == 1.0f,
                    EnvBuffs.of(p, "ten_shadows"));
            check("19.17 Mythical Beast Amber: a body in the rain is wet (the lightning leaps further)",
                    EnvBuffs.wet(p) && EnvBuffs.feeding(p, "mythical_beast_amber"), "");
        }));
        step.accept(30, () -> {
            // Client side: the synced player data must carry a b19_env string naming
            // steam_sorcery, and the HUD counter must show at least one badge drawn.
            String env = mc.player.getData(com.melberel.jjk.registry.ModAttachments.SORCERER)
                    .extra().getStringOr("b19_env", "");
            check("19.17 the client knows (synced list) and the HUD shows a badge",
                    env.contains("steam_sorcery") && com.melberel.jjk.client.gui.EnvHud.shown > 0,
                    env + " badges " + com.melberel.jjk.client.gui.EnvHud.shown);
            shot.accept("r13_b19sys_hud_rain");
        });
        step.accept(10, () -> SorcererScreen.openOn("MOVES", null));
        step.accept(25, () -> {
            check("19.17 the J menu Moves page shows an Environment slip per technique",
                    com.melberel.jjk.client.gui.SorcererScreen.envSlips > 0,
                    com.melberel.jjk.client.gui.SorcererScreen.envSlips);
            shot.accept("r13_b19sys_jmenu_env");
        });

        // ---------- F. 19.17 Blood Manipulation draws in the blood around: stains on you and a
        //               wounded pig make the next move stronger, and the move uses them up
        step.accept(5, () -> {
            mc.gui.setScreen(null);
            server(p -> {
                R5AutoTest.run(p, "weather clear");
                pig = EntityTypes.PIG.create(p.level(), EntitySpawnReason.COMMAND);
                pig.snapTo(base.getX() + 2.5, base.getY(), base.getZ() + 0.5, 0f, 0f);
                ((Mob) pig).setNoAi(true);
                p.level().addFreshEntity(pig);
                Blood.stain(p, 8f);
            });
        });
        // Three hits of 2 damage, each in its own step, to leave blood on the pig.
        for (int i = 0; i < 3; i++) step.accept(14, () -> server(p ->
                pig.hurtServer(p.level(), p.damageSources().generic(), 2f)));
        step.accept(40, () -> server(p -> {
            float units = EnvBuffs.blood(p, false);
            check("19.17 blood around (stains on you and the pig, splats on the ground)",
                    units > 0f && pig.getExistingDataOrNull(ModAttachments.BLOOD) != null
                            && EnvBuffs.feeding(p, "blood_manipulation"), units);
            // The client splat counter is snapshotted before the cast so the later client step can
            // tell whether the cast drained any splats.
            drained0 = BloodParticle.drained;
            CursedTechnique bm = TechniqueRegistry.get("blood_manipulation");
            String before = "pig " + live(pig) + " own " + live(p) + " pigAlive " + pig.isAlive()
                    + " pigAt " + pig.blockPosition();
            // Calls the environment hook directly for the technique's first move. Afterwards the
            // multiplier must exceed 1.05 and the stains on the pig and player must read 0 or -1
            // (live gives -1 with no attachment). No blood may remain in range.
            EnvBuffs.onCast(p, bm, bm.moves().getFirst(), 0);
            check("19.17 a Blood Manipulation move draws it in: stronger, and the stains are used up",
                    EnvBuffs.of(p, "blood_manipulation") > 1.05f && live(pig) <= 0 && live(p) <= 0
                            && EnvBuffs.blood(p, false) == 0f,
                    EnvBuffs.of(p, "blood_manipulation") + " left " + EnvBuffs.blood(p, false)
                            + " before: " + before + " after: pig " + live(pig) + " own " + live(p));
        }));
        step.accept(20, () -> check("19.17 the blood splats on the ground near you are gone (client)",
                BloodParticle.drained > drained0, BloodParticle.drained - drained0 + " splats"));
        // Removes the test pig and lets time and weather advance again.
        step.accept(5, () -> server(p -> {
            if (pig != null) pig.discard();
            for (String c : java.util.List.of(
                    "gamerule advance_time true", "gamerule advance_weather true"))
                R5AutoTest.run(p, c);
        }));
        step.accept(10, () -> JJK.LOGGER.info("[R13] b19_systems DONE pass={} fail={}", pass, fail));
    }
}
