/*
 * A scripted client test that queues timed actions through the supplied step callback and takes
 * screenshots through shot; the command callback is never used. It levels the player to 120 and
 * stages a platform at y=150. It then runs Show of Force beside a Gojo NPC and a still cursed
 * spirit, punches with hand flames, and opens a three-way domain clash. Each part runs under
 * default and then anime aspect modes, and checks are logged as PASS or FAIL. The steps share the
 * static baselines and the values map, so their order matters: baselines are captured before the
 * delta step reads them, and the husks are stored before the steps that open their domains.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.ClientConfig;
import com.melberel.jjk.client.ClientConfig.AspectMode;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.client.anime.AnimeStyle;
import com.melberel.jjk.client.fx.FlatAura;
import com.melberel.jjk.client.fx.HandFlames;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.domain.DomainSpec;
import com.melberel.jjk.domain.DomainStyle;
import com.melberel.jjk.domain.client.ClashSplitHud;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.technique.Casting;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;

public final class B20AuraAutoTest {

    /**
     * Running tallies for check. Nothing here resets them, so the DONE line reports every check
     * made since the class loaded.
     */
    static int pass;
    static int fail;

    /**
     * Counts the outcome, then logs it with the detail object printed in parentheses, so a failure
     * shows the measured value.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++;
        else    fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /**
     * Sets one category's mode in ClientConfig.ANIME_ASPECTS. Every category passed in must have
     * an entry there.
     */
    static void set(AnimeStyle.Category c, AspectMode m) {
        ClientConfig.ANIME_ASPECTS.get(c).set(m);
    }

    /**
     * Unchecked cast of a values entry. A missing key yields null, and a wrong type only fails at
     * the caller's cast.
     */
    @SuppressWarnings("unchecked")
    static <T> T get(String k) {
        return (T) values.get(k);
    }

    /**
     * Calls HandFlames.punch for the local player's id twice, once with true and once with false,
     * each at strength 1.
     */
    static void punch() {
        int id = Minecraft.getInstance().player.getId();
        HandFlames.punch(id, true, 1f);
        HandFlames.punch(id, false, 1f);
    }

    /**
     * The third caster's domain. Together with B16DomAutoTest's CA and CB it gives the clash three
     * distinct specs.
     */
    static final DomainSpec CC = DomainSpec.builder("r20_cc", "Clash C")
            .subtitle("\u4e19").style(DomainStyle.TIDE).color(0x3080ff)
            .radius(14).seconds(60f).timing(40, 14, 22).build();

    public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command,
            Consumer<String> shot) {

        // 0. the tester goes to level 120
        step.accept(40, () -> B13DomAutoTest.server(p ->
                R5AutoTest.run(p, "jjk level @s 120")));
        // Empty step that only spaces out the next stage after the level command.
        step.accept(60, () -> {});

        // 1. stage at y=150 in creative, noon, clear
        step.accept(20, () -> B13DomAutoTest.server(p -> {
            // Falls back to the player's own position when no reset point is set. Only y is
            // replaced, so a reset point at (100, 64, -20) becomes a base of (100, 150, -20).
            var here = DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition();
            var base = new net.minecraft.core.BlockPos(here.getX(), 150, here.getZ());
            // The three other test classes read their own base field, so each is pointed at the
            // same spot to keep their helpers staging in one place.
            B13DomAutoTest.base = base;
            R5AutoTest.base     = base;
            B19AnimeCoreAutoTest.base = base;
            p.setGameMode(GameType.CREATIVE);
            R5AutoTest.run(p, "time set noon");
            R5AutoTest.run(p, "weather clear");
            R5AutoTest.run(p, "jjk technique @s limitless");
            B13DomAutoTest.stage(p);
            p.getAbilities().flying = false;
            p.onUpdateAbilities();
        }));

        // 2. Show of Force with a Gojo NPC and a cursed spirit nearby, default look first
        step.accept(100, () -> {});
        step.accept(10, () -> {
            // Every category is set to FOLLOW first, so only the two categories named below differ
            // from the global anime style switched on here.
            for (var c : AnimeStyle.Category.values()) set(c, AspectMode.FOLLOW);
            ClientConfig.ANIME_STYLE.set(true);
            set(AnimeStyle.Category.SHOW_OF_FORCE, AspectMode.DEFAULT);
            set(AnimeStyle.Category.TECHNIQUES, AspectMode.DEFAULT);
            B13DomAutoTest.server(p -> {
                var d = SorcererManager.data(p);
                // Clearing cooldowns and filling CE lets the flaunt press go through regardless of
                // earlier steps.
                d.clearCooldowns();
                d.setCe(d.maxCe());
                Casting.press(p, d, D10UiAutoTest.move(d, "flaunt"), null);
                var gojo = R5AutoTest.npc(p, NpcKind.GOJO, 2.6, 5.2, false);
                // The Gojo NPC faces yaw 20 and the spirit faces -20, so the two figures are
                // turned away from each other in the shots.
                gojo.snapTo(gojo.getX(), gojo.getY(), gojo.getZ(), 20f, 0f);
                gojo.setYHeadRot(20f);
                gojo.setYBodyRot(20f);
                B19AnimeCoreAutoTest.npcId = gojo.getId();
                // the spirit stands still, turned the other way
                var g = R5AutoTest.curse(p, SpiritKind.DAGON, -3.2, 4.4);
                g.setNoAi(true);
                g.snapTo(g.getX(), g.getY(), g.getZ(), -20f, 0f);
                g.setYBodyRot(-20f);
                B19AnimeCoreAutoTest.curseId = g.getId();
            });
        });
        step.accept(20, B19AnimeCoreAutoTest::flauntOthers);
        // Repeated calls keep the flaunt applied to both mobs across the following frames.
        for (int i = 0; i < 6; i++) step.accept(5, B19AnimeCoreAutoTest::flauntOthers);
        step.accept(10, () -> B19AnimeCoreAutoTest.view(
                net.minecraft.client.CameraType.THIRD_PERSON_FRONT, 0f, 8f));
        step.accept(4, () -> shot.accept("r13_b20au_sof_default"));

        // 2b. the anime Show of Force: count the auras drawn and the flat outline's quads
        step.accept(2, () -> {
            set(AnimeStyle.Category.SHOW_OF_FORCE, AspectMode.ANIME);
            B19AnimeCoreAutoTest.flauntOthers();
        });
        step.accept(10, () -> {
            // Snapshot of the cumulative counters. The step after the 10-count pause reads only
            // the difference from here.
            quadsBase  = FlatAura.quads;
            drawnBase  = com.melberel.jjk.client.fx.AnimeAura.drawn;
            nanosBase  = com.melberel.jjk.client.fx.AnimeAura.nanos;
        });
        step.accept(2, () -> {
            int drawn = com.melberel.jjk.client.fx.AnimeAura.drawn - drawnBase;
            // Quads per aura. Math.max stops a division by zero when nothing was drawn. For
            // example, 24000 quads over 30 auras gives 800, and 800 × 3 = 2400 passes the 3000
            // limit.
            float quads = (float) (FlatAura.quads - quadsBase) / Math.max(1, drawn);
            // The nanosecond delta is divided by 1,000,000 to give milliseconds, then averaged per
            // aura in the same way as the quads.
            float ms    = (com.melberel.jjk.client.fx.AnimeAura.nanos - nanosBase) / 1_000_000f
                    / Math.max(1, drawn);
            check("20.9 the anime Show of Force draws the flat outline (3 auras on screen)",
                    drawn > 10, drawn + " auras drawn");
            check("20.9 three auras cost under 3000 quads a frame (b19: ~28000)",
                    quads * 3f < 3000f,
                    String.format("%.0f quads / 3 auras, %.3f ms CPU / 3 auras", quads * 3f, ms * 3f));
            shot.accept("r13_b20au_sof_anime");
        });
        // the same from behind and in first person
        step.accept(4, () -> {
            B19AnimeCoreAutoTest.view(net.minecraft.client.CameraType.THIRD_PERSON_BACK, 180f, 14f);
            B19AnimeCoreAutoTest.flauntOthers();
        });
        step.accept(6, () -> shot.accept("r13_b20au_sof_anime_back"));
        step.accept(4, () -> {
            B19AnimeCoreAutoTest.view(net.minecraft.client.CameraType.FIRST_PERSON, 200f, 4f);
            B19AnimeCoreAutoTest.flauntOthers();
        });
        step.accept(6, () -> shot.accept("r13_b20au_sof_anime_fp"));
        // and from further away
        step.accept(2, () -> B13DomAutoTest.server(p ->
                p.connection.teleport(p.getX() + 6, p.getY(), p.getZ() + 22, 165f, 2f)));
        step.accept(10, () -> shot.accept("r13_b20au_sof_anime_far"));
        // back again, end the flaunt and clear the mobs
        step.accept(2, () -> B13DomAutoTest.server(p ->
                p.connection.teleport(p.getX() - 6, p.getY(), p.getZ() - 22, 200f, 4f)));
        step.accept(4, () -> B13DomAutoTest.server(p -> {
            var d = SorcererManager.data(p);
            // The second press of the same move ends the flaunt started in part 2.
            Casting.press(p, d, D10UiAutoTest.move(d, "flaunt"), null);
            // Removes every non-player entity within 40 blocks, clearing the NPC and the spirit
            // before the fist tests.
            R5AutoTest.run(p, "kill @e[type=!player,distance=..40]");
        }));
        // aura and hand flames on the player
        step.accept(20, () -> B13DomAutoTest.server(p -> {
            com.melberel.jjk.fx.Fx.aura(p, 0x5DB4F0, 200, 0.9f);
            com.melberel.jjk.fx.Fx.handFlames(p, 0x5DB4F0, 200, 1f);
        }));

        // 3. the fists: default look, then anime with the flat outline
        step.accept(2, () -> set(AnimeStyle.Category.CE_AURA, AspectMode.DEFAULT));
        step.accept(30, () -> B19AnimeCoreAutoTest.view(
                net.minecraft.client.CameraType.THIRD_PERSON_FRONT, 20f, 8f));
        for (int i = 0; i < 4; i++) step.accept(2, B20AuraAutoTest::punch);
        step.accept(0, () -> shot.accept("r13_b20au_fists_default"));
        // drawnBase is reused here with a new meaning: flat outlines minus anime auras. If the
        // counts are 50 and 40 now and 70 and 42 after the punches, the check sees 28 - 10 = 18.
        step.accept(2, () -> {
            set(AnimeStyle.Category.CE_AURA, AspectMode.ANIME);
            // flat outlines drawn apart from the anime auras, before the punches
            drawnBase = FlatAura.drawn - com.melberel.jjk.client.fx.AnimeAura.drawn;
        });
        for (int i = 0; i < 4; i++) step.accept(2, B20AuraAutoTest::punch);
        step.accept(0, () -> {
            check("20.10 the anime fists draw the flat outline too",
                    FlatAura.drawn - com.melberel.jjk.client.fx.AnimeAura.drawn - drawnBase > 10,
                    FlatAura.drawn - com.melberel.jjk.client.fx.AnimeAura.drawn - drawnBase);
            shot.accept("r13_b20au_fists_anime");
        });
        // in first person
        step.accept(2, () -> B19AnimeCoreAutoTest.view(
                net.minecraft.client.CameraType.FIRST_PERSON, 180f, 20f));
        for (int i = 0; i < 4; i++) step.accept(2, B20AuraAutoTest::punch);
        step.accept(0, () -> shot.accept("r13_b20au_fists_anime_fp"));

        // ================================================= 4. THE THREE-WAY CLASH
        step.accept(100, () -> {});
        step.accept(10, () -> B13DomAutoTest.server(p -> {
            // Switches back to survival before re-staging for the clash.
            p.setGameMode(GameType.SURVIVAL);
            B13DomAutoTest.stage(p);
            // Each husk is kept in values under "a" and "b", because the later steps that open and
            // test their domains run in separate lambdas.
            values.put("a", B13DomAutoTest.husk(p.level(), -6.5, -6.5));
            values.put("b", B13DomAutoTest.husk(p.level(), 6.5, -6.5));
            B13DomAutoTest.open(p, B16DomAutoTest.CA);
        }));
        step.accept(8, () -> shot.accept("r13_b20au_panel_anime"));
        // The domains open in a staggered order: the player with CA, husk a with CB, then husk b
        // with CC.
        step.accept(7, () -> B13DomAutoTest.server(p ->
                B13DomAutoTest.open((LivingEntity) get("a"), B16DomAutoTest.CB)));
        step.accept(5, () -> B13DomAutoTest.server(p ->
                B13DomAutoTest.open((LivingEntity) get("b"), CC)));
        // wait for all three domains to be sealed
        B13DomAutoTest.until(step, "all sealed", p ->
                B13DomAutoTest.sealed(p)
                        && B13DomAutoTest.sealed((LivingEntity) get("a"))
                        && B13DomAutoTest.sealed((LivingEntity) get("b")), 300);
        // Turns the player toward husk a's seam before the tug-of-war HUD is read.
        step.accept(16, () -> B13DomAutoTest.server(p ->
                B18DomAutoTest.faceSeam(p, (LivingEntity) get("a"))));
        step.accept(4, () -> {
            // The HUD must be in its "tug" state with exactly one segment per caster.
            check("20.15 three casters: the tug-of-war bar has three segments",
                    "tug".equals(ClashSplitHud.shown) && ClashSplitHud.segments == 3,
                    ClashSplitHud.shown + " " + ClashSplitHud.segments);
            shot.accept("r13_b20au_clash3_tug");
        });
        // wait for the clash result
        B13DomAutoTest.until(step, "the result", p -> DomainManager.debugLastResult.startsWith("win"), 120);
        step.accept(4, () -> {
            // The winner text must equal the local player's display name, not just any win.
            check("20.15 the level-120 player wins the three-way clash, named on screen",
                    "win".equals(ClashSplitHud.shown)
                            && ClashSplitHud.winnerShown.equals(
                                    Minecraft.getInstance().player.getName().getString()),
                    ClashSplitHud.shown + " " + ClashSplitHud.winnerShown + " "
                            + DomainManager.debugLastResult);
            shot.accept("r13_b20au_clash3_win");
        });
        // Hands the remaining cleanup steps to the shared domain test helper.
        B13DomAutoTest.restore(step);

        // ================================================= 5. reset the aspects and the camera
        step.accept(5, () -> {
            // Puts every category back on FOLLOW and the camera back in first person, then logs
            // the accumulated totals.
            for (var c : AnimeStyle.Category.values()) set(c, AspectMode.FOLLOW);
            Minecraft.getInstance().options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
            JJK.LOGGER.info("[R13] b20_aura DONE pass={} fail={}", pass, fail);
        });
    }

    // values shared between steps
    static final java.util.Map<String, Object> values = new java.util.HashMap<>();
    static int quadsBase;
    /**
     * Shared baseline: an AnimeAura draw count in part 2, and the flat-minus-anime count in part
     * 3.
     */
    static int drawnBase;
    static long nanosBase;

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private B20AuraAutoTest() {}
}
