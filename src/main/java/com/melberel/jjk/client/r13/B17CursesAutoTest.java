/*
 * Runs a scripted in-game check as a chain of timed steps: plan hands each action with its delay
 * to the step callback, then calls ouroboros, curses and mahoraga in that order, and logs a final
 * summary. Each step is a separate Runnable run later, so entities and baselines captured in one
 * step are kept in static fields and read by later steps. Most guarded steps return early when an
 * earlier lookup found nothing. Every result goes through check, which counts and logs it and
 * never throws, so one failure does not stop the chain.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.entity.Minions;
import com.melberel.jjk.entity.boss.Ouroboros;
import com.melberel.jjk.entity.boss.OuroborosFight;
import com.melberel.jjk.entity.curse.SpiritSpecials;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.entity.shikigami.ShikigamiKind;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.speech.Speech;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.cursemanipulation.CaptureBook;
import com.melberel.jjk.technique.cursemanipulation.CaptureTest;
import com.melberel.jjk.technique.cursemanipulation.CurseOrbItem;
import com.melberel.jjk.technique.tenshadows.MahoragaRules;
import com.melberel.jjk.technique.tenshadows.TenShadowsTechnique;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The summoned Ouroboros at a smaller scale, the
 * new curses in play (capturing a Cursed Womb, the Hookworm's Swallow paid
 * from the summoner's energy, Band and Bind from wild curses), and Mahoraga
 * turning on its summoner once its target is dead.
 */
public final class B17CursesAutoTest {

    /**
     * Incremented by check and reported by the final step of plan; nothing in this class resets
     * them.
     */
    static int pass, fail;
    /**
     * Entities spawned or found in one step and inspected in a later one; each is null or stale
     * until its section assigns it.
     */
    static Ouroboros ouro;
    static CursedSpirit worm, band, cent, womb;
    static Mob dummy, husk;
    static Shikigami maho;
    /**
     * Reused baseline: first the summoner's energy around the Hookworm checks, then the dummy's
     * health before Band and Bind.
     */
    static float ce0;
    /**
     * Death-stat value taken just before each deliberate kill, so a later step can see that the
     * death happened even after respawn.
     */
    static int deaths0;

    /**
     * Never throws, so a failing condition only moves the fail count and logs the detail object
     * next to the verdict.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++; else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    static void server(Consumer<ServerPlayer> r) { D10TechAutoTest.server(r); }
    static SorcererData data(LivingEntity e) { return D10TechAutoTest.data(e); }

    /**
     * The spirit is created with the COMMAND spawn reason and placed at an offset from the shared
     * base, facing yaw 180. Persistence keeps it from despawning between steps, and NoAI keeps it
     * still until a test turns its AI back on, as the Band curse does.
     */
    static CursedSpirit curse(ServerPlayer p, SpiritKind k, double dx, double dz) {
        var c = ModEntities.spirit(k).create(p.level(), EntitySpawnReason.COMMAND);
        var v = D10TechAutoTest.at(dx, 0, dz);
        c.snapTo(v.x, v.y, v.z, 180f, 0f);
        c.setPersistenceRequired();
        c.setNoAi(true);
        p.level().addFreshEntity(c);
        return c;
    }

    /**
     * Scans every entity in the player's level and returns the first living Mahoraga. Null means
     * none is out, which the last checks rely on to show that Mahoraga sank back.
     */
    static Shikigami findMaho(ServerPlayer p) {
        for (var e : p.level().getAllEntities())
            if (e instanceof Shikigami s && s.isAlive()
                    && s.kind() == ShikigamiKind.MAHORAGA) return s;
        return null;
    }

    /**
     * Reads the vanilla DEATHS custom statistic, which keeps counting across respawns, unlike the
     * player object's own state.
     */
    static int deaths(ServerPlayer p) {
        return p.getStats().getValue(Stats.CUSTOM.get(Stats.DEATHS));
    }

    public static void plan(BiConsumer<Integer, Runnable> step,
                            Consumer<String> command,
                            Consumer<String> shot) {
        // The shared flag keeps the tick listener from being registered twice when plan runs more
        // than once in a session.
        if (!InventoryCurseAutoTest.listening) {
            InventoryCurseAutoTest.listening = true;
            NeoForge.EVENT_BUS.addListener(InventoryCurseAutoTest::tick);
        }
        // The action is empty, so this step only contributes its delay before setup begins.
        step.accept(100, () -> {});
        step.accept(5, () -> server(p -> {
            // The anchor is the dev reset position if one is set, otherwise the player's block,
            // raised four blocks. It is copied into R5AutoTest so both helpers place things from
            // the same point.
            D10TechAutoTest.base = (DevAutoTest.resetPos != null
                    ? DevAutoTest.resetPos : p.blockPosition()).above(4);
            R5AutoTest.base = D10TechAutoTest.base;
            D10TechAutoTest.floor(p);
            // Freezes the clock at noon and turns off mob spawning, weather, griefing and command
            // feedback, so nothing but the test's own entities changes between checks and
            // screenshots.
            for (String c : List.of("time set noon", "gamerule advance_time false",
                    "gamerule spawn_mobs false", "weather clear", "difficulty normal",
                    "gamerule send_command_feedback false", "gamerule mob_griefing false",
                    "effect clear @s")) D10TechAutoTest.run(p, c);
            Speech.chatterOn = false;
            var d = SorcererManager.data(p);
            // Finite energy is needed because later checks measure energy going down, or staying
            // put, for the Hookworm's Swallow and for the hold after Mahoraga.
            d.setInfiniteCe(false);
            d.setAwakened(true); d.setHeavenly(false);
            d.setLevel(60); d.setFingers(0);
            SorcererManager.sync(p);
        }));
        // Order matters: each section clears its own entities at its end, and the Mahoraga section
        // raises the player's level, which the earlier sections do not expect.
        ouroboros(step, shot);
        curses(step, shot);
        mahoraga(step, shot);

        step.accept(5, () -> {
            D10TechAutoTest.unwatch();
            JJK.LOGGER.info("[R13] b17_curses DONE pass={} fail={}", pass, fail);
        });
    }

    // -------------------------------------------------------------- Ouroboros small
    static void ouroboros(BiConsumer<Integer, Runnable> step,
                          Consumer<String> shot) {
        // The altar test uses one throwaway purple bar holding the player, with two probe points:
        // 80 blocks out, which must not start the countdown, and 6 blocks out, which must.
        step.accept(60, () -> server(p -> {
            // 17.6: no countdown until the player is at the altar, and the
            // domain opens at half health by default.
            var bar = new ServerBossEvent(
                    UUID.randomUUID(), Component.literal("t"),
                    BossEvent.BossBarColor.PURPLE,
                    BossEvent.BossBarOverlay.PROGRESS);
            bar.addPlayer(p);
            check("17.6 no countdown with the player far from the altar",
                    !OuroborosFight.playerNearAltar(
                            bar, p.position().add(80, 0, 0)), "-");
            check("17.6 countdown once the player is at the altar",
                    OuroborosFight.playerNearAltar(
                            bar, p.position().add(6, 0, 0)), "-");
            // The bar is emptied so that it does not stay on the player's screen for the rest of
            // the run.
            bar.removeAllPlayers();
            // The config value is compared with a 1e-6 tolerance against 0.5 instead of with ==.
            check("17.6 domain opens at 50% by default",
                    Math.abs((double) Config.OUROBOROS_DOMAIN_HEALTH.get() - 0.5) < 1e-6,
                    Config.OUROBOROS_DOMAIN_HEALTH.get());
            D10TechAutoTest.run(p, "jjk endboss spawn");
            // The boss spawned by the command is looked up within 60 blocks of the player, and the
            // first match is taken.
            var l = p.level().getEntitiesOfClass(Ouroboros.class,
                    p.getBoundingBox().inflate(60));
            ouro = l.isEmpty() ? null : l.getFirst();
            check("(a free Ouroboros erupts)", ouro != null, "-");
            // Making the player its owner is what turns the erupted boss into the summoned kind
            // that the size check below expects.
            if (ouro != null) Minions.setOwner(ouro, p);
        }));
        step.accept(140, () -> server(p -> {
            // Size must be 0.72 within 0.001 and the hitbox narrower than 6 blocks. A boss with no
            // segments yields -1, which fails the segment check, whose range is 0 to 4.5.
            if (ouro == null) return;
            // 17.6: the summoned boss is scaled down; body segments scale with it
            check("17.6 the summoned Ouroboros is smaller",
                    Math.abs(ouro.size() - 0.72f) < 1e-3
                            && ouro.getBbWidth() < 6f,
                    ouro.size() + " / box " + ouro.getBbWidth());
            float seg = ouro.debugSegments().isEmpty() ? -1
                    : ouro.debugSegments().getFirst().getBbWidth();
            check("...body segments too", seg > 0 && seg < 4.5f, seg);
            D10TechAutoTest.watch(ouro, 140, 34, 14);
        }));
        step.accept(5, () -> shot.accept("b17_ouro_owned"));
        step.accept(10, () -> server(p -> {
            // The segments are removed by a separate command, so none are left behind to disturb
            // the curse tests.
            if (ouro != null) ouro.discard();
            D10TechAutoTest.run(p, "kill @e[type=jjk:ouroboros_segment]");
            D10TechAutoTest.unwatch();
        }));
    }

    // -------------------------------------------------------------- new curses
    static void curses(BiConsumer<Integer, Runnable> step,
                       Consumer<String> shot) {
        step.accept(200, () -> server(p -> {
            D10TechAutoTest.stand(p, "curse_manipulation", 0, 0, 0, D10TechAutoTest.at(0, 1, 6));

            // 17.7: the four new curses have techniques, Hannya doesn't
            check("17.7 the new curses fight with techniques",
                    SpiritKind.HOOKWORM_CURSE.hasTechnique()
                    && SpiritKind.ELASTIC_CURSE.hasTechnique()
                    && SpiritKind.BINDING_CENTIPEDE.hasTechnique()
                    && SpiritKind.RAINBOW_DRAGON.hasTechnique()
                    && !SpiritKind.HANNYA.hasTechnique(), "-");

            // a beaten Cursed Womb can be captured and sealed (17.7)
            womb = curse(p, SpiritKind.CURSED_WOMB, 4, 5);
            // Health is cut to 3% of its maximum, so the capture chance is expected to be above
            // one half. Its value is logged as the detail.
            womb.setHealth(womb.getMaxHealth() * 0.03f);
            check("17.7 a beaten Cursed Womb can be captured",
                    CaptureBook.canCapture(p, womb)
                            && CaptureTest.chance(p, womb) > 0.5f,
                    CaptureTest.chance(p, womb));
            CaptureTest.seal(p, womb);

            var w = curse(p, SpiritKind.HOOKWORM_CURSE, -4, 5);
            CaptureBook.store(p, w);               // put the worm into the book
            w.discard();                           // ... its stored copy is all we need
        }));
        // the sealed orb appears in the inventory
        step.accept(60, () -> server(p -> {
            // Only the non-equipment slots are scanned; one CurseOrbItem anywhere there counts.
            boolean orb = false;
            for (var st : p.getInventory().getNonEquipmentItems())
                if (st.getItem() instanceof CurseOrbItem) orb = true;
            check("...it's sealed into a Cursed Spirit Orb", womb.isRemoved() && orb,
                    womb.isRemoved() + " / orb " + orb);
            // summon the Hookworm from the book
            var hw = CaptureBook.list(data(p)).stream()
                    .filter(e -> e.kind().equals("HOOKWORM_CURSE")).findFirst().orElse(null);
            check("17.7 the hookworm is in the book", hw != null, "-");
            // Returning here leaves worm unset, and the later Hookworm steps skip their
            // worm-specific work.
            if (hw == null) return;
            CaptureBook.summon(p, hw.id());
            worm = (CursedSpirit) CaptureBook.summoned(p, hw.id());
            data(p).setCe(data(p).maxCe() * 0.6f);   // a leashed worm costs nothing
            ce0 = data(p).ce();
        }));
        step.accept(20, () -> server(p -> {
            // A one-point tolerance absorbs rounding over the 20-step wait; any real upkeep would
            // drop the energy further.
            check("17.7 a technique curse out costs no upkeep", data(p).ce() >= ce0 - 1, ce0 + " -> " + data(p).ce());
            // The husk gets 400 health so it survives the swallow, the bind and the pit, and the
            // later checks can still see a drop below 400.
            dummy = D10TechAutoTest.mob(p, EntityTypes.HUSK, 0, 4, 400f, false);
            if (worm == null) return;
            // the Hookworm swallows its prey (17.7)
            worm.teleportTo(dummy.getX(), dummy.getY(), dummy.getZ() + 2.5);
            ce0 = data(p).ce();
            int cd = SpiritSpecials.swallow(worm, dummy, p.level(), worm.distanceTo(dummy), true);
            check("17.7 Swallow goes off and is paid from the summoner's energy", cd > 0 && data(p).ce() < ce0 - 1,
                    cd + " / " + ce0 + " -> " + data(p).ce());
            D10TechAutoTest.watch(worm, 120, 7, 1.5);
        }));
        // This check runs shortly after the swallow, while the prey should still be held; the
        // release is checked 100 steps later.
        step.accept(5, () -> server(p -> check("...the prey is swallowed",
                SpiritSpecials.held(dummy), dummy.position())));
        step.accept(70, () -> shot.accept("b17_hookworm_swallow"));
        step.accept(30, () -> server(p -> {
            check("...and spat out", !SpiritSpecials.held(dummy)
                    && dummy.getHealth() < 400f, dummy.getHealth());
            // Dismissing the summoned curses before the wild ones appear keeps the Hookworm out of
            // the Band and Bind test.
            if (worm != null) CaptureBook.dismissAll(p);
            // Band and Bind from wild curses (17.7)
            band = curse(p, SpiritKind.ELASTIC_CURSE, -3, 6);
            cent = curse(p, SpiritKind.BINDING_CENTIPEDE, 3, 9);
            // Only the elastic curse gets its AI back; the centipede stays frozen, and bind is
            // called directly.
            band.setNoAi(false);
            int b = SpiritSpecials.band(band, dummy, p.level(), band.distanceTo(dummy), true);
            int c = SpiritSpecials.bind(cent, dummy, p.level(), cent.distanceTo(dummy), true);
            check("17.7 Band and Bind go off (wild curses pay nothing)", b > 0 && c > 0, b + " / " + c);
            D10TechAutoTest.watch(dummy, 200, 9, 1.5);
            // The dummy's current health becomes the baseline, so the drop checked afterwards
            // comes only from the centipedes and the pit.
            ce0 = dummy.getHealth();
        }));
        step.accept(45, () -> shot.accept("b17_band_bind"));
        step.accept(10, () -> server(p -> {
            check("...the centipedes and the pit hurt", dummy.getHealth() < ce0,
                    ce0 + " -> " + dummy.getHealth());
            // Clears every non-player entity within 90 blocks, so no leftover curse can act during
            // the Mahoraga section.
            D10TechAutoTest.run(p, "kill @e[type=!player,distance=..90]");
            D10TechAutoTest.unwatch();
        }));
    }

    // -------------------------------------------------------------- Mahoraga's loyalty
    static void mahoraga(BiConsumer<Integer, Runnable> step,
                         Consumer<String> shot) {
        // 17.8: the invariants first, before the (death-heavy) behaviour below
        step.accept(40, () -> server(p -> {
            D10TechAutoTest.stand(p, "ten_shadows", 0, 0, 0, D10TechAutoTest.at(0, 1, 6));
            // Mahoraga's blows are scaled down far more on the weak than on the strong
            data(p).setLevel(80); SorcererManager.sync(p);
            husk = D10TechAutoTest.mob(p, EntityTypes.HUSK, 0, 6, 20f, false);
            check("17.8 Mahoraga's blows on a weak mob are scaled right down",
                    MahoragaRules.scaleFor(husk) <= 0.26f, MahoragaRules.scaleFor(husk));
            check("...and on a strong sorcerer far less so",
                    MahoragaRules.scaleFor(p) > MahoragaRules.scaleFor(husk),
                    MahoragaRules.scaleFor(p));
            // summon Totality, then try the Divine Dogs
            Casting.press(p, data(p), new MoveRef("ten_shadows", "totality"), null);
        }));
        step.accept(20, () -> server(p -> {
            // Clearing cooldowns makes sure that a refused Divine Dogs summon can only come from
            // Totality already being out, not from a cooldown.
            data(p).clearCooldowns();
            Casting.press(p, data(p), new MoveRef("ten_shadows", "divine_dogs"), null);
        }));
        step.accept(10, () -> server(p -> {
            long tot = p.level().getEntitiesOfClass(Shikigami.class,
                    p.getBoundingBox().inflate(30),
                    s -> s.kind() == ShikigamiKind.DIVINE_DOG_TOTALITY).size();
            long dogs = p.level().getEntitiesOfClass(Shikigami.class,
                    p.getBoundingBox().inflate(30),
                    s -> s.kind() == ShikigamiKind.DIVINE_DOG_WHITE
                            || s.kind() == ShikigamiKind.DIVINE_DOG_BLACK).size();
            check("17.8 Totality and the Divine Dogs are never out together", tot == 1 && dogs == 0,
                    tot + " / " + dogs);
            D10TechAutoTest.run(p, "kill @e[type=!player,distance=..90]");
        }));
        step.accept(130, () -> server(p -> {
            // A 1024-health husk outlasts Mahoraga until a later step drops it to 1. Energy is
            // refilled so the summon is affordable, and the husk is passed as the target.
            husk = D10TechAutoTest.mob(p, EntityTypes.HUSK, 0, 10, 1024f, false);
            data(p).clearCooldowns(); data(p).setCe(data(p).maxCe());
            Casting.press(p, data(p), new MoveRef("ten_shadows", "mahoraga"), husk);
        }));
        step.accept(60, () -> server(p -> {
            maho = findMaho(p);
            check("17.8 Mahoraga has risen and holds the summoner",
                    maho != null && TenShadowsTechnique.mahoragaHolds(p), maho);
            // A 1e9 generic kill is meant to kill the summoner outright while the husk still
            // lives.
            deaths0 = deaths(p);
            // the summoner dies while Mahoraga's target still lives
            p.hurtServer(p.level(), p.damageSources().genericKill(), 1e9f);
        }));
        // This runs on the client player: respawning only if it is dead or dying lets the
        // server-side steps continue with a live player.
        step.accept(20, () -> { LocalPlayer pl = Minecraft.getInstance().player; if (pl != null && pl.isDeadOrDying()) pl.respawn(); });
        step.accept(80, () -> server(p -> {
            check("...the summoner died", deaths(p) > deaths0, deaths0 + " -> " + deaths(p));
            // the hold survives the summoner's death
            check("17.8 the hold outlasts the summoner's death (no energy after respawn)",
                    TenShadowsTechnique.mahoragaHolds(p) && data(p).ce() < 0.01f,
                    TenShadowsTechnique.mahoragaHolds(p) + " ce " + data(p).ce());
            maho = findMaho(p);
            if (maho == null) return;
            // bring the summoner close and leave the target one blow from death (17.8)
            p.teleportTo((ServerLevel) maho.level(), maho.getX() + 12, maho.getY(), maho.getZ(),
                    Set.of(), 0f, 0f, true);
            p.addEffect(new MobEffectInstance(
                    MobEffects.RESISTANCE, 400, 4, false, false));
            // One health left and 2 blocks from Mahoraga, so a single blow should finish the
            // target within the 10-step wait.
            husk.teleportTo(maho.getX(), maho.getY(), maho.getZ() + 2);
            husk.setHealth(1f);
        }));
        step.accept(10, () -> server(p -> {
            maho = findMaho(p);
            // The hunt is confirmed three ways: the husk is dead, Mahoraga is locked onto this
            // player, and its state flag hunts_summoner reads true. The flag defaults to false
            // when missing.
            check("17.8 its target dead, Mahoraga turns on the summoner",
                    !husk.isAlive() && maho != null && maho.lockedOn() == p
                            && maho.state.getBooleanOr("hunts_summoner", false),
                    husk.isAlive() + " / " + (maho == null ? "-" : maho.lockedOn()));
            check("...and the hold stays", TenShadowsTechnique.mahoragaHolds(p), "-");
            if (maho != null) D10TechAutoTest.watch(maho, 60, 9, 2);
        }));
        step.accept(5, () -> shot.accept("b17_maho_hunts"));
        step.accept(60, () -> server(p -> {
            deaths0 = deaths(p);
            // strip the Resistance so the blow kills
            p.removeAllEffects();
            p.hurtServer(p.level(), p.damageSources().genericKill(), 1e9f);
        }));
        step.accept(40, () -> { LocalPlayer pl = Minecraft.getInstance().player; if (pl != null && pl.isDeadOrDying()) pl.respawn(); });
        step.accept(5, () -> server(p -> {
            // with the target already dead, the summoner's death ends Mahoraga and the hold
            check("17.8 the summoner falling after the target ends it: Mahoraga sinks back", findMaho(p) == null, findMaho(p));
            check("...and the energy flows again", !TenShadowsTechnique.mahoragaHolds(p), "-");
            D10TechAutoTest.unwatch();
            // Puts the camera back to first person at the end of the run.
            Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON);
        }));
    }

    /**
     * The class holds only static steps and state.
     */
    private B17CursesAutoTest() {}
}
