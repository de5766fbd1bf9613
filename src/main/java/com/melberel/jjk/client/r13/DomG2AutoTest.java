/*
 * Runs a scripted in-game check of the domains of three techniques (ten_shadows,
 * projection_sorcery and copy) plus an NPC casting the first, filming each scene with named
 * screenshots and logging PASS or FAIL lines. plan stores the stepper, command and screenshot
 * callbacks, then queues setup, the four scenes in order, and a closing summary. Every helper
 * queues through scheduleStep, so nothing may run before plan. Server work goes through server,
 * which turns exceptions into failed checks. Camera work uses view for the player's own camera or
 * look for a free allay camera pinned by a client-tick listener, and scenes share mobs and tallies
 * through static fields.
 */
package com.melberel.jjk.client.r13;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melberel.jjk.JJK;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.domain.DomainSpec;
import com.melberel.jjk.domain.ShellLook;
import com.melberel.jjk.domain.client.DomainClient;
import com.melberel.jjk.domain.prop.DomainProp;
import com.melberel.jjk.domain.prop.PropKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.speech.Speech;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.TechniqueRegistry;
import com.melberel.jjk.technique.copy.MutualLove;
import com.melberel.jjk.technique.projectionsorcery.MoonPalace;
import com.melberel.jjk.util.Scheduler;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Proof — three domains and their shells, pictured and their behaviour checked.
 */
public final class DomG2AutoTest {
    private DomG2AutoTest() {}

    /**
     * Callbacks stored by plan: step queues a runnable with a delay, command receives command text
     * such as "time set 6000", and shot receives a screenshot name.
     */
    static BiConsumer<Integer, Runnable> step;
    static Consumer<String> command;
    static Consumer<String> shot;
    /**
     * Running totals bumped by check and printed by the last step of plan; nothing here resets
     * them between runs.
     */
    static int pass, fail;

    /**
     * Arena centre: field lays grass at this height with dirt below, and at stands the player one
     * block above it, at y 200.
     */
    static final BlockPos BASE = new BlockPos(0, 199, 0);

    /**
     * Runs r on the server player through R5AutoTest.server. An exception is logged and recorded
     * as a failed "step ran" check rather than propagating to the caller.
     */
    static void server(Consumer<ServerPlayer> r) {
        R5AutoTest.server(p -> {
            try { r.accept(p); } catch (Exception ex) { JJK.LOGGER.error("[R13] step failed", ex); check("step ran", false, ex.toString()); }
        });
    }

    /**
     * Counts the outcome and logs it with its detail. For example, check("x", false, 3) adds one
     * to fail and logs "FAIL x (3)".
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++; else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /**
     * Hands the delay unchanged to the stepper given to plan; before plan sets step this throws a
     * NullPointerException.
     */
    static void scheduleStep(int after, Runnable r) { step.accept(after, r); }

    // —— stage —————————————————————————————————————————————————————————

    /** Clear the area and lay a plain grass arena. */
    static void field(ServerPlayer p) {
        ServerLevel level = p.level();
        // Removes every non-player entity within 140 blocks so mobs and props left from the
        // previous scene don't enter this scene's counts.
        R5AutoTest.run(p, "kill @e[type=!player,distance=..140]");
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState();
        BlockState dirt = Blocks.DIRT.defaultBlockState();
        // Covers a 145-by-145 square (x and z from -72 to 72): dirt at y 198, grass at 199, and
        // air from 200 through 221 to clear anything built above. Flag 2 sends each change to
        // clients without neighbour updates.
        for (int x = -72; x <= 72; x++) for (int z = -72; z <= 72; z++) {
            level.setBlock(BASE.offset(x, -1, z), dirt, 2);
            level.setBlock(BASE.offset(x, 0, z), grass, 2);
            for (int y = 1; y <= 22; y++) level.setBlock(BASE.offset(x, y, z), air, 2);
        }
    }

    /**
     * Puts the player on the centre of the BASE block with the given yaw and pitch 5. The empty
     * set makes all coordinates absolute, and zeroing motion stops leftover velocity from moving
     * them off the spot.
     */
    static void at(ServerPlayer p, float yaw) {
        p.teleportTo(p.level(), BASE.getX() + 0.5, BASE.getY() + 1, BASE.getZ() + 0.5,
                java.util.Set.of(), yaw, 5.0f, true);
        p.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Spawns a mob at an offset from the arena centre, facing yaw 180, kept from despawning, with
     * 500 maximum and current health. Later checks detect a hit as health below 500, so those
     * tests depend on this value.
     */
    static <T extends Mob> T mob(ServerPlayer p, EntityType<T> type, double x, double z, boolean noAi) {
        T m = type.create(p.level(), EntitySpawnReason.COMMAND);
        m.snapTo(BASE.getX() + 0.5 + x, BASE.getY() + 1, BASE.getZ() + 0.5 + z, 180.0F, 0.0F);
        m.setNoAi(noAi);
        m.setPersistenceRequired();
        AttributeInstance hp = m.getAttribute(Attributes.MAX_HEALTH);
        if (hp != null) hp.setBaseValue(500.0D);
        m.setHealth(500.0F);
        p.level().addFreshEntity(m);
        return m;
    }

    /**
     * Sets R5AutoTest's shared base to this arena's BASE, then delegates the spawn to
     * R5AutoTest.npc.
     */
    static SorcererNpc npc(ServerPlayer p, NpcKind kind, double x, double z) {
        R5AutoTest.base = BASE;
        return R5AutoTest.npc(p, kind, x, z, false);
    }

    /**
     * Sends three commands in order: set the player's technique to id, unlock all, then refill.
     */
    static void tech(String id) {
        command.accept("jjk technique @s " + id);
        command.accept("jjk unlock @s all");
        command.accept("jjk refill @s");
    }

    static SorcererData data(ServerPlayer p) { return SorcererManager.data(p); }

    /**
     * Null when the player has no open domain; the closing checks below treat null as closed.
     */
    static DomainManager.Domain dom(ServerPlayer p) { return DomainManager.domainOf(p); }

    /**
     * Hands the camera back to the player, which also idles place, then sets the perspective and
     * closes any screen. The server then turns the player by teleporting them in place with the
     * new yaw and pitch.
     */
    static void view(CameraType t, float yaw, float pitch) {
        Minecraft mc = Minecraft.getInstance();
        mc.setCameraEntity(mc.player);
        mc.options.setCameraType(t);
        mc.gui.setScreen(null);
        server(p -> p.connection.teleport(p.getX(), p.getY(), p.getZ(), yaw, pitch));
    }

    /**
     * Free camera for look: an allay created on the client and not added to the level here. camAt
     * holds x, y, z, yaw and pitch, where y is the height the camera's eye should be at.
     */
    static Entity cam;
    static double[] camAt;

    /**
     * The camera and its tick listener are created only on the first call; later calls just
     * replace camAt. place runs at once and again after every client tick, so the view stays fixed
     * while the player moves.
     */
    static void look(double x, double y, double z, float yaw, float pitch) {
        Minecraft mc = Minecraft.getInstance();
        if (cam == null) {
            cam = EntityTypes.ALLAY.create(mc.level, EntitySpawnReason.COMMAND);
            var bus = NeoForge.EVENT_BUS;
            // Keep the free camera pinned in place every client tick.
            bus.addListener((ClientTickEvent.Post event) -> place());
        }
        camAt = new double[]{ x, y, z, yaw, pitch };
        place();
        mc.setCameraEntity(cam);
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        mc.gui.setScreen(null);
    }

    static void place() {
        Minecraft mc = Minecraft.getInstance();
        // Does nothing unless the free camera is the current view, so after view hands the camera
        // back, the still-registered listener has no effect.
        if (cam == null || camAt == null || mc.getCameraEntity() != cam) return;
        // Subtracts the allay's eye height so its eye, not its feet, sits at the requested y.
        double ex = camAt[0], ey = camAt[1] - cam.getEyeHeight(), ez = camAt[2];
        float yaw = (float) camAt[3], pitch = (float) camAt[4];
        cam.setPos(ex, ey, ez);
        // Previous-tick positions and rotations are set equal to the current ones, so rendering
        // interpolates between identical values and the picture holds still.
        cam.xOld = ex; cam.xo = ex;
        cam.yOld = ey; cam.yo = ey;
        cam.zOld = ez; cam.zo = ez;
        cam.setYRot(yaw); cam.yRotO = yaw;
        cam.setXRot(pitch); cam.xRotO = pitch;
        cam.setYHeadRot(yaw);
    }

    /**
     * Closes any open screen so it can't cover the frame, then takes the screenshot;
     * clean("garden_sky") is saved as r13_g2_garden_sky.
     */
    static void clean(String name) {
        Minecraft.getInstance().gui.setScreen(null);
        shot.accept("r13_g2_" + name);
    }

    /**
     * Reads the client-side list of domains, so a match shows the look reached the client. Returns
     * the insideLook of the first domain with that spec id, or null if none matches.
     */
    static ShellLook clientInside(String id) {
        for (DomainClient.ClientDomain d : DomainClient.domains())
            if (id.equals(d.specId)) return d.insideLook;
        return null;
    }

    /**
     * Collects the lines under situation for each given key from reactions.json on the classpath,
     * stripping a leading bracketed tag and its space, e.g. "[shout] Get me out" becomes "Get me
     * out". Missing keys are skipped. A read or parse error, including a missing resource, is
     * logged and whatever was gathered so far is returned, possibly nothing.
     */
    static java.util.Set<String> lines(String situation, String... keys) {
        java.util.Set<String> out = new HashSet<>();
        try (InputStream in = DomG2AutoTest.class.getResourceAsStream("/data/jjk/speech/reactions.json")) {
            JsonObject by = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject(situation);
            for (String k : keys)
                if (by != null && by.has(k))
                    by.getAsJsonArray(k).forEach(e -> out.add(e.getAsString().replaceFirst("^\\[[^\\]]*\\] ", "")));
        } catch (Exception ex) { JJK.LOGGER.error("[R13] reactions.json", ex); }
        return out;
    }

    /**
     * Queues the opening of a domain scene: a wait, then the action call that starts the cast, a
     * front-facing third-person view, three close shots, a free camera outside, and two shots of
     * the dome forming and sealed.
     */
    static void opening(String key, DomainSpec spec, float outsideYaw) {
        // Timings come from the spec. With burstTick 50, expandTicks 40 and revealDelay 60, the
        // first wait is 20, the forming shot 31 and the sealed shot 80. Math.max keeps each wait
        // at least 1.
        int burst = spec.burstTick();
        int sealed = burst + spec.expandTicks;
        int reveal = spec.opening.revealDelay;
        scheduleStep(Math.max(1, burst - 30), () -> server(p -> SorcererManager.onAction(p, 1, 0, true)));
        // Third person from the front, facing the caster.
        scheduleStep(1, () -> view(CameraType.THIRD_PERSON_FRONT, 180.0f, 10.0f));
        scheduleStep(17, () -> clean(key + "_sign"));
        scheduleStep(18, () -> clean(key + "_hush"));
        scheduleStep(1, () -> clean(key + "_burst"));
        double r = spec.radius;
        // The outside camera stands r+30 from the centre, opposite the way yaw faces, so it looks
        // back at the dome. For yaw 30 and radius 20 it sits 25 east and about 43.3 north of
        // centre, 7 above BASE.
        scheduleStep(4, () -> look(BASE.getX() + 0.5 + Math.sin(Math.toRadians(outsideYaw)) * (r + 30), BASE.getY() + 7,
                BASE.getZ() + 0.5 - Math.cos(Math.toRadians(outsideYaw)) * (r + 30), outsideYaw, 4.0f));
        scheduleStep(Math.max(1, (sealed - burst) - 9), () -> clean(key + "_outside_forming"));
        scheduleStep(Math.max(1, (burst + reveal - burst) + 20), () -> clean(key + "_outside_sealed"));
    }

    // —— the plan ————————————————————————————————————————

    public static void plan(BiConsumer<Integer, Runnable> stepper, Consumer<String> cmd, Consumer<String> shooter) {
        // Stores the callbacks first, since every step queued below goes through step.
        step = stepper; command = cmd; shot = shooter;
        // Sets the time to noon and stops it advancing, stops natural spawns so only placed mobs
        // are present, and gives hidden Resistance at amplifier 4 (level V, which cancels damage
        // in vanilla) and Regeneration.
        scheduleStep(5, () -> { command.accept("time set 6000"); command.accept("gamerule advance_time false");
            command.accept("gamerule spawn_mobs false"); command.accept("gamemode survival @s");
            command.accept("effect give @s minecraft:resistance infinite 4 true");
            command.accept("effect give @s minecraft:regeneration infinite 4 true"); });

        // Scenes are queued one after another. Each starts by rebuilding the arena with field, and
        // npcGarden, palace and love end by killing all non-player entities.
        garden();
        npcGarden();
        palace();
        love();

        // Final step: back to the player's own first-person camera, then a summary line with the
        // pass and fail totals.
        scheduleStep(5, () -> { view(CameraType.FIRST_PERSON, 0, 0);
            JJK.LOGGER.info("[R13] b6_g2 DONE pass={} fail={}", pass, fail); });
    }

    // —— Shadow Garden (filmed) ———————————————————————————————————

    static Mob z1, z2, z3, walker, still;
    /**
     * Scene actors live in static fields so steps queued at different times can reach them; each
     * scene reassigns the ones it uses.
     */
    static SorcererNpc megumi, yuji;

    static void garden() {
        // The ten_shadows domain spec drives the timing in opening and the check that this is the
        // closed kind: walls set, incomplete clear.
        DomainSpec spec = TechniqueRegistry.get("ten_shadows").domain();
        scheduleStep(5, () -> server(p -> { field(p); at(p, 0); }));
        scheduleStep(10, () -> tech("ten_shadows"));
        scheduleStep(5, () -> server(p -> {
            check("garden: closed (walls, not incomplete)", spec.walls && !spec.incomplete, spec.id);
            z1 = mob(p, EntityTypes.HUSK, 10, 8, true);
            z2 = mob(p, EntityTypes.HUSK, -12, 6, true);
            z3 = mob(p, EntityTypes.HUSK, 1, 12, true);
            // When the afterBurst callback runs, it spawns husks at the same three offsets and
            // points z1 to z3 at them.
            R5AutoTest.afterBurst(() -> p, () -> {
                z1 = mob(p, EntityTypes.HUSK, 10, 8, true);
                z2 = mob(p, EntityTypes.HUSK, -12, 6, true);
                z3 = mob(p, EntityTypes.HUSK, 1, 12, true);
            });
        }));
        opening("garden", spec, 30.0f);

        scheduleStep(5, () -> view(CameraType.FIRST_PERSON, 0, 5));
        scheduleStep(10, () -> { check("garden: client inside look INK_DEPTHS",
                clientInside("chimera_shadow_garden") == ShellLook.INK_DEPTHS, clientInside("chimera_shadow_garden")); clean("garden_inside"); });
        scheduleStep(10, () -> view(CameraType.FIRST_PERSON, 180, 5));
        scheduleStep(10, () -> clean("garden_inside_back"));
        // Look up at the sky.
        scheduleStep(10, () -> view(CameraType.FIRST_PERSON, 40, -55));
        scheduleStep(10, () -> clean("garden_sky"));
        scheduleStep(5, () -> view(CameraType.THIRD_PERSON_BACK, 30, 15));
        scheduleStep(10, () -> clean("garden_third"));

        scheduleStep(5, () -> server(p -> {
            // Heals the three husks back to 500 so any loss seen later comes from the ambush,
            // points the player steeply upward, then presses the divine_dogs move.
            for (Mob z : List.of(z1, z2, z3)) z.setHealth(500);
            p.setXRot(-80);
            SorcererData d = data(p);
            Casting.press(p, d, new MoveRef("ten_shadows", "divine_dogs"), null); }));
        scheduleStep(4, () -> clean("garden_ambush"));
        scheduleStep(30, () -> server(p -> {
            int hurt = 0;
            // Each husk counts once if its health fell under 500; all three must be hit, and the
            // domain must hold at most 40 shadow hands.
            for (Mob z : List.of(z1, z2, z3)) if (z.getHealth() < 500) hurt++;
            check("garden: ambush struck every zombie from its own shadow", hurt == 3, hurt + "/3");
            var d = dom(p); check("garden: shadow hands <= 40", d != null
                    && d.props(PropKind.SHADOW_HAND).size() <= 40, d == null ? "none" : d.props(PropKind.SHADOW_HAND).size());
            // Replaces the husks with one at (3, 3) as the attacker for the dodge trial, and
            // zeroes the trial's counters.
            for (Mob z : List.of(z1, z2, z3)) z.discard();
            z1 = mob(p, EntityTypes.HUSK, 3, 3, true);
            badDodge = 0; hits = 0; dodges = 0;
            at(p, 0); }));

        // Eighty probes, one per step. Each asks ten_shadows how much of a 4-damage attack from z1
        // gets through and counts 0 as a dodge. Probes are skipped while no domain is open, so up
        // to 10 skipped ones still meet the 70-hit bar.
        for (int i = 0; i < 80; i++) {
            int k = i;
            scheduleStep(10, () -> server(p -> {
                var d = dom(p);
                if (d == null) return;
                // Keeps the attacker within 4 blocks by moving it 2 east of the player, since a
                // dodge must carry the player at least 5 blocks away.
                if (p.position().distanceTo(z1.position()) > 4) z1.teleportTo(p.getX() + 2, p.getY(), p.getZ());
                Vec3 before = p.position();
                CursedTechnique tech = TechniqueRegistry.get("ten_shadows");
                float out = tech.modifyIncomingDamage(p, data(p), p.level().damageSources().mobAttack(z1), 4);
                hits++;
                if (out == 0) {
                    dodges++;
                    // Two ticks later the landing is judged: at least 5 blocks from the local
                    // before, a point 0.6 above the feet inside the domain, the feet block without
                    // collision and the block below with collision. Any miss counts as a bad dodge
                    // and is logged.
                    Scheduler.later(2, () -> {
                        Vec3 after = p.position();
                        BlockPos feet = BlockPos.containing(after.add(0, 0.2, 0));
                        boolean ok = after.distanceTo(before) >= 5
                                && d.contains(after.add(0, 0.6, 0))
                                && p.level().getBlockState(feet).getCollisionShape(p.level(), feet).isEmpty()
                                && !p.level().getBlockState(feet.below()).getCollisionShape(p.level(), feet.below()).isEmpty();
                        if (!ok) badDodge++;
                        if (!ok) JJK.LOGGER.info("[R13] bad dodge {} -> {}", before, after); }); }
                // Probe 12 switches to third person; view works on the client camera, so it is
                // handed to the client thread with execute.
                if (k == 12) net.minecraft.client.Minecraft.getInstance().execute(() -> view(CameraType.THIRD_PERSON_BACK, 0, 20)); }));
            // Queued between probes 13 and 14, so the shot shows the dodging from the view set at
            // probe 12.
            if (i == 13) scheduleStep(1, () -> clean("garden_dodging"));
        }
        scheduleStep(5, () -> server(p -> {
            // With 80 hits the accepted band is 8 to 34 dodges, 10% to 42.5%. The second check
            // also fails when there were no dodges at all.
            check("garden: about a quarter of the hits dodged", hits >= 70 && dodges >= 8 && dodges <= 34,
                    dodges + "/" + hits);
            check("garden: every dodge surfaces >= 5 blocks away, inside, on solid ground",
                    dodges > 0 && badDodge == 0, badDodge + " bad"); }));

        // Close it, then watch it drain from outside.
        scheduleStep(2, () -> server(p -> SorcererManager.onAction(p, 1, 0, true)));
        // Free camera 100 blocks east of the centre; yaw 90 faces west, back toward the arena.
        scheduleStep(6, () -> look(BASE.getX() + 100.5, BASE.getY() + 7, BASE.getZ() + 0.5, 90, 4));
        scheduleStep(60, () -> clean("garden_drain"));
        // The domain must be gone, and twenty fresh probes must all let damage through, so the
        // dodge only happens while the domain is open.
        scheduleStep(160, () -> server(p -> {
            check("garden: closed", dom(p) == null, "");
            int n = 0;
            for (int i = 0; i < 20; i++) if (TechniqueRegistry.get("ten_shadows").modifyIncomingDamage(
                    p, data(p), p.level().damageSources().mobAttack(z1), 4) == 0) n++;
            check("garden: no dodges once it's closed", n == 0, n);
            z1.discard(); }));
    }

    /**
     * Dodge trial tallies: probes made, probes that returned 0, and dodges whose landing failed
     * the check two ticks later.
     */
    static int dodges, hits, badDodge;

    static void npcGarden() {
        scheduleStep(5, () -> view(CameraType.FIRST_PERSON, 0, 5));
        scheduleStep(5, () -> server(p -> {
            // Creative mode for this scene. Megumi spawns at (0, 8) and Yuji at (2, 10), in front
            // of the player's yaw-0 facing toward positive z.
            field(p); at(p, 0); p.setGameMode(GameType.CREATIVE);
            megumi = npc(p, NpcKind.MEGUMI, 0, 8);
            yuji = npc(p, NpcKind.YUJI, 2, 10); }));
        scheduleStep(10, () -> server(p -> {
            // Lets Megumi cast at once: domain unlocked, no cooldown, Ce filled to maxCe, and Yuji
            // as target.
            var d = megumi.getData(ModAttachments.SORCERER);
            d.setDomainUnlocked(true); d.setDomainCooldown(0); d.setCe(d.maxCe());
            megumi.setTarget(yuji);
            // Clears Yuji's last heard line and the stored result, then polls every 2 ticks for
            // 250 ticks and keeps the first heard line found among the trapped lines for YUJI.
            Speech.HEARD.remove(yuji.getId());
            trapped = null;
            var want = lines("trapped", "YUJI");
            for (int t = 0; t <= 250; t += 2) Scheduler.later(t, () -> {
                String h = Speech.HEARD.get(yuji.getId());
                if (trapped == null && want.contains(h)) trapped = h; });
            // tryExpand must succeed; castBlocker is logged as the detail, so a failure shows what
            // blocked the cast.
            check("npc megumi opens Chimera Shadow Garden", DomainManager.tryExpand(megumi, d.technique()),
                    DomainManager.castBlocker(d, d.technique()));
            var dm = DomainManager.domainOf(megumi);
            check("npc megumi's garden is the closed one", dm != null
                    && "chimera_shadow_garden".equals(dm.spec.id) && dm.spec.walls && !dm.spec.incomplete,
                    dm == null ? "none" : dm.spec.id); }));
        // Empty step; its 255-tick delay outlasts the 250-tick polling window before trapped is
        // checked.
        scheduleStep(255, () -> {});
        scheduleStep(5, () -> server(p -> check("caught in it, Yuji says his trapped line", trapped != null, trapped)));
        scheduleStep(5, () -> clean("garden_npc_inside"));
        scheduleStep(5, () -> server(p -> {
            var d = DomainManager.domainOf(megumi);
            // Closes Megumi's domain if it is still open, and returns the player to survival.
            if (d != null) DomainManager.close(d);
            p.setGameMode(GameType.SURVIVAL); }));
        scheduleStep(200, () -> server(p -> R5AutoTest.run(p, "kill @e[type=!player,distance=..140]")));
    }

    /**
     * Written by Scheduler callbacks and read by a later step, hence volatile; null until a
     * matching line is heard.
     */
    static volatile String trapped;
    /**
     * Katana ids present before the draw in love, compared afterwards to count removed and new
     * ones.
     */
    static Set<Integer> before = new HashSet<>();

    // —— Moon Palace ——————————————————————————————————————

    static SorcererNpc maki;

    static void palace() {
        DomainSpec spec = TechniqueRegistry.get("projection_sorcery").domain();
        scheduleStep(5, () -> server(p -> { field(p); at(p, 0); }));
        scheduleStep(10, () -> tech("projection_sorcery"));
        scheduleStep(5, () -> server(p -> {
            // The husks spawn only when afterBurst fires: walker at (6, 10) will be moved, still
            // at (-6, 10) stays put. Maki at (0, 14) is flagged heavenly for the restriction
            // check.
            R5AutoTest.afterBurst(() -> p, () -> {
                walker = mob(p, EntityTypes.HUSK, 6, 10, true);
                still = mob(p, EntityTypes.HUSK, -6, 10, true); });
            maki = npc(p, NpcKind.MAKI, 0, 14);
            maki.getData(ModAttachments.SORCERER).setHeavenly(true); }));
        opening("palace", spec, 200.0f);

        // Turn around — the eye is behind him.
        scheduleStep(30, () -> view(CameraType.FIRST_PERSON, 180, 0));
        scheduleStep(10, () -> clean("palace_eye_opening"));
        scheduleStep(30, () -> clean("palace_eye"));
        // With no open domain, a single failure is recorded and the rest of the checks are
        // skipped.
        scheduleStep(5, () -> server(p -> {
            var dd = dom(p);
            if (dd == null) { check("palace open", false, "none"); return; }
            var d = dd;
            check("palace: client inside look WOMB_VOID",
                    clientInside("time_cell_moon_palace") == ShellLook.WOMB_VOID, clientInside("time_cell_moon_palace"));
            // A positive param(2) is read as the eye having opened.
            check("palace: the eye has opened", d.param(2) > 0, d.param(2));
            Vec3 eye = MoonPalace.eyeBase(d);
            // The player faces yaw 0, toward positive z, so an eye more than 0.4 radius below the
            // centre's z lies behind him.
            check("palace: the eye is behind him", eye.z < d.center.z - d.radius * 0.4, eye);
            var path = p.level();
            int flesh = 0, n = 0;
            Set<Block> palette = Set.of(Blocks.NETHER_WART_BLOCK, Blocks.RED_NETHER_BRICKS, Blocks.CRIMSON_HYPHAE,
                    Blocks.SHROOMLIGHT, Blocks.DYED_TERRACOTTA.red(), Blocks.DYED_TERRACOTTA.pink(), Blocks.CONCRETE.pink(),
                    Blocks.CONCRETE.black(), Blocks.PEARLESCENT_FROGLIGHT);
            // Samples the ground every 4 blocks along the centre line from -0.5 to 0.85 radius.
            // For radius 20 that gives z offsets -10, -6, -2, 2, 6, 10 and 14, seven samples, of
            // which six must be in the palette.
            for (double k = -d.radius * 0.5; k <= d.radius * 0.85; k += 4) {
                BlockPos g = d.groundAt(d.center.x, d.center.z + k);
                n++;
                if (g != null && palette.contains(path.getBlockState(g).getBlock())) flesh++; }
            check("palace: the path of flesh runs through the centre", flesh >= n - 1, flesh + "/" + n);
            check("palace: films lashed into the zombies' necks",
                    MoonPalace.filmed(d, walker)
                    && MoonPalace.filmed(d, still), "");
            // Maki must carry no film and no tears.
            check("palace: Heavenly Restriction is invisible to it",
                    !MoonPalace.filmed(d, maki)
                    && MoonPalace.tears(d, maki) <= 0,
                    MoonPalace.tears(d, maki)); }));
        scheduleStep(5, () -> view(CameraType.THIRD_PERSON_BACK, 30, 18));
        // Walk one zombie back and forth; the other stays still.
        for (int i = 0; i < 60; i++) {
            int k = i;
            // k/20 alternates parity, so steps 0 to 19 move 0.3 east, 20 to 39 move back west, and
            // 40 to 59 move east again. That is 6 blocks per leg, ending 6 east of the start.
            scheduleStep(1, () -> server(p -> walker.teleportTo(walker.getX() + (k / 20 % 2 == 0 ? 0.3 : -0.3),
                    walker.getY(), walker.getZ())));
            // Shot queued mid-walk, after step 30.
            if (i == 30) scheduleStep(1, () -> clean("palace_tearing"));
        }
        scheduleStep(5, () -> server(p -> {
            var dd = dom(p);
            if (dd == null) return;
            var d = dd;
            check("palace: the walker's cells tore (>= 2)", MoonPalace.tears(d, walker) >= 2, MoonPalace.tears(d, walker));
            check("palace: the still one didn't", MoonPalace.tears(d, still) == 0, MoonPalace.tears(d, still));
            // and a Frame-strike rips the tears open
            int t = MoonPalace.tears(d, walker);
            float out = MoonPalace.scale(d, p, walker, "projection_sorcery:frame_strikes", 10);
            check("palace: Naoya's strike rips the tears open", out > 11 && MoonPalace.tears(d, walker) == 0, t + " tears -> " + out);
            // strikeEye through the still husk must report success and leave the eye shut.
            check("palace: striking the eye shuts it", MoonPalace.strikeEye(d, still)
                    && MoonPalace.eyeShut(d), ""); }));
        scheduleStep(4, () -> view(CameraType.FIRST_PERSON, 180, 0));
        scheduleStep(6, () -> clean("palace_eye_struck"));
        scheduleStep(5, () -> view(CameraType.FIRST_PERSON, 0, 0));
        scheduleStep(10, () -> clean("palace_inside_front"));
        scheduleStep(5, () -> view(CameraType.FIRST_PERSON, 60, -50));
        scheduleStep(10, () -> clean("palace_sky"));

        // Closes the domain with the same onAction call, then films from inside facing the eye.
        scheduleStep(2, () -> server(p -> SorcererManager.onAction(p, 1, 0, true)));
        scheduleStep(4, () -> view(CameraType.FIRST_PERSON, 180, 0));
        scheduleStep(4, () -> clean("palace_close_burn"));
        // After 200 ticks the domain must be gone; then every non-player entity is cleared.
        scheduleStep(200, () -> server(p -> {
            check("palace: closed", dom(p) == null, "");
            R5AutoTest.run(p, "kill @e[type=!player,distance=..140]"); }));
    }

    // —— Construction of Mutual Love ——————————————————————————————

    static Mob villager, enemy;
    static int katanas0, drawnId;

    static void love() {
        DomainSpec spec = TechniqueRegistry.get("copy").domain();
        scheduleStep(5, () -> server(p -> { field(p); at(p, 0); }));
        scheduleStep(10, () -> tech("copy"));
        scheduleStep(5, () -> server(p -> {
            SorcererData d = data(p);
            // Clears toggles left from earlier scenes, then spawns a villager at (-5, 9) and a
            // husk at (5, 9) targeting the player. A null castBlocker means nothing blocks the
            // cast.
            Casting.clearToggles(p, d);
            villager = mob(p, EntityTypes.VILLAGER, -5, 9, true);
            enemy = mob(p, EntityTypes.HUSK, 5, 9, true);
            enemy.setTarget(p);
            check("love: castable without Rika out",
                    DomainManager.castBlocker(d, d.technique()) == null, DomainManager.castBlocker(d, d.technique())); }));
        opening("love", spec, 160.0f);

        scheduleStep(30, () -> view(CameraType.FIRST_PERSON, 0, 5));
        scheduleStep(10, () -> clean("love_inside"));
        scheduleStep(5, () -> view(CameraType.FIRST_PERSON, 180, -8));
        scheduleStep(10, () -> clean("love_inside_back"));
        scheduleStep(5, () -> view(CameraType.FIRST_PERSON, 60, -45));
        scheduleStep(10, () -> clean("love_sky"));
        scheduleStep(5, () -> view(CameraType.THIRD_PERSON_BACK, 20, 12));
        scheduleStep(10, () -> clean("love_third"));

        scheduleStep(5, () -> server(p -> {
            var dd = dom(p);
            if (dd == null) { check("love open", false, "none"); return; }
            var d = dd;
            SorcererData sd = data(p);
            check("love: Rika stays away unless called",
                    !sd.toggled("rika/rika"), "");
            // Needs more than 40 and at most 90 katana props.
            int k = d.props(PropKind.KATANA).size();
            check("love: katanas <= 90", k > 40 && k <= 90, k);
            check("love: no gravestones",
                    d.props(PropKind.GRAVESTONE).isEmpty(), d.props(PropKind.GRAVESTONE).size());
            // The ruined crosses are real stone in the field, as is the knot.
            int tuff = 0, hay = 0;
            // Counts tuff and hay blocks over the full square of side 2R+1 around the centre, from
            // 1 to 32 above floorY. This is a box, not the dome's circle. Tuff must exceed 400 and
            // hay must exceed 500.
            var c = d.centerBlock();
            int R = (int) d.radius;
            for (int x = -R; x <= R; x++) for (int z = -R; z <= R; z++) for (int y = 1; y <= 32; y++) {
                var b = p.level().getBlockState(new BlockPos(c.getX() + x, d.floorY + y, c.getZ() + z)).getBlock();
                if (b == Blocks.TUFF_BRICKS || b == Blocks.POLISHED_TUFF || b == Blocks.CHISELED_TUFF_BRICKS) tuff++;
                else if (b == Blocks.HAY_BLOCK) hay++; }
            check("love: ruined stone crosses stand in the field", tuff > 400, tuff);
            check("love: straw ropes and the knot are tied", hay > 500, hay);
            // Only a non-zero param(0) is required; it is logged in hex.
            check("love: the imbued colour is synced", d.param(0) > 0, Integer.toHexString((int) d.param(0)));
            // Focused on him: a zombie hunting him is struck, a villager is not.
            check("love: focused - a zombie hunting him is struck",
                    MutualLove.focus(d, p, enemy), "");
            check("love: focused - the villager is spared",
                    !MutualLove.focus(d, p, villager), "");
            // Draw one: aim at the nearest live katana.
            katanas0 = MutualLove.techMap(d).size();
            before = new HashSet<>(MutualLove.techMap(d).keySet());
            DomainProp best = null;
            // Picks the nearest katana prop whose id is still in techMap.
            for (var kp : d.props(PropKind.KATANA)) if (MutualLove
                    .techMap(d).containsKey(kp.getId()) && (best == null
                    || kp.distanceTo(p) < best.distanceTo(p))) best = kp;
            if (best == null) { check("love: a katana to draw", false, ""); return; }
            drawnId = best.getId();
            // Aims at a point 0.8 above the katana: yaw = atan2(-dx, dz), pitch = -atan2(dy,
            // horizontal distance). For example, 3 east, 1 down and 4 south gives yaw about -36.9
            // and pitch about 11.3, looking down.
            Vec3 to = best.position().add(0, 0.8, 0).subtract(p.getEyePosition());
            float yaw = (float) Math.toDegrees(Math.atan2(-to.x, to.z));
            float pitch = (float) -Math.toDegrees(Math.atan2(to.y, Math.hypot(to.x, to.z)));
            // Turns both the client, by teleporting in place, and the server entity directly, so
            // the press right after uses the new aim.
            p.connection.teleport(p.getX(), p.getY(), p.getZ(), yaw, pitch);
            p.setYRot(yaw); p.setXRot(pitch);
            // Removes any held copied_move, so a value found afterwards can only come from this
            // press.
            sd.extra().remove("copied_move");
            Casting.press(p, sd, new MoveRef("copy", "copy"), null); }));
        scheduleStep(60, () -> clean("love_draw"));
        scheduleStep(5, () -> server(p -> {
            var d = dom(p);
            if (d == null) return;
            String held = data(p).extra().getStringOr("copied_move", "");
            check("love: Katana Draw - a move is held", !held.isEmpty(), held);
            var now = MutualLove.techMap(d).keySet();
            // Compares key sets: exactly one id must be gone, exactly one must be new, and the
            // count must be back at katanas0.
            int gone = 0, risen = 0;
            for (int id : before) if (!now.contains(id)) gone++;
            for (int id : now) if (!before.contains(id)) risen++;
            check("love: the drawn katana is gone and a new one rose (unlimited)",
                    gone == 1 && risen == 1 && now.size() == katanas0, gone + " gone, " + risen + " risen"); }));

        // Closes the domain and films it from 100 blocks east, facing west.
        scheduleStep(2, () -> server(p -> SorcererManager.onAction(p, 1, 0, true)));
        scheduleStep(4, () -> look(BASE.getX() + 100.5, BASE.getY() + 7, BASE.getZ() + 0.5, 90, 4));
        scheduleStep(30, () -> clean("love_close"));
        // After 200 ticks the domain must be gone; then toggles are cleared and every non-player
        // entity is removed.
        scheduleStep(200, () -> server(p -> {
            check("love: closed", dom(p) == null, "");
            SorcererData d = data(p);
            Casting.clearToggles(p, d);
            R5AutoTest.run(p, "kill @e[type=!player,distance=..140]"); }));
    }
}
