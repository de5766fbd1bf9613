/*
 * Runs a fixed sequence of verification steps through the callbacks that plan receives, and
 * records each outcome with check in the shared pass and fail counters. The steps share static
 * fields: base anchors every position, npc and the curse fields carry entities from the step that
 * spawns them to the step that inspects them, and the block lists carry placed positions to later
 * checks. Order matters, because each check reads state that an earlier step left behind. The last
 * step puts back the technique list and level saved at the start, then logs the totals.
 */
package com.melberel.jjk.client.r10;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.npc.SorcererNpc;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

/**
 * Verification: a few server-side data checks, temporary blocks, NPC target choice,
 * the outline tint, the chain simulation and screenshots of outlines, held gear, a veil and a
 * domain seen from inside and outside.
 */
public final class PerfAutoTest {
    /**
     * Everything here is static, so the class is never instantiated.
     */
    private PerfAutoTest() {}

    /**
     * Set by the anchoring step to four blocks above the reset position, or above the player's
     * block if there is none; every later step reads it, so none may run before that step.
     */
    static BlockPos base;
    /**
     * Only check changes these, and plan never resets them.
     */
    static int pass = 0, fail = 0;
    /**
     * Reused by three phases in turn: the dirty-flag comparison, the target-choice test and the
     * domain.
     */
    static SorcererNpc npc;
    /**
     * seen and hidden are the two target candidates; glowing exists only for the outline
     * screenshot.
     */
    static CursedSpirit seen, hidden, glowing;
    /**
     * Each of these lists records a position only when TempBlocks.place returned true for it.
     */
    static final List<BlockPos> SHORT = new ArrayList<>();
    static final List<BlockPos> LONG = new ArrayList<>();
    static final List<BlockPos> REFRESHED = new ArrayList<>();
    static final List<String> SAVED = new ArrayList<>();
    static int savedLevel;
    static net.minecraft.world.phys.Vec3 domainCenter;
    static double domainRadius;

    /**
     * Any exception thrown by the step is logged and counted as a FAIL named "step ran" instead of
     * leaving R5AutoTest.server.
     */
    static void server(java.util.function.Consumer<ServerPlayer> r) {
        R5AutoTest.server(p -> {
            try { r.accept(p); } catch (Exception e) {
                JJK.LOGGER.error("[R10] perf step failed", e);
                check("step ran", false, e.toString());
            }
        });
    }

    /**
     * The detail object goes into the log line through its toString.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++; else fail++;
        JJK.LOGGER.info("[R10] {} perf: {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    static void run(ServerPlayer p, String cmd) { R5AutoTest.run(p, cmd); }

    /**
     * Adding 0.5 centres the player in the base block column, and adding 1 puts the feet one block
     * above base.
     */
    static void home(ServerPlayer p, float yaw, float pitch) {
        p.connection.teleport(base.getX() + 0.5, base.getY() + 1, base.getZ() + 0.5, yaw, pitch);
    }

    /**
     * Reads the private static SIMS list of FlailRenderer's nested Sim class and returns a copy,
     * so later changes to the live list don't affect the caller's loop; a missing class or field
     * throws ReflectiveOperationException, which the caller turns into a FAIL.
     */
    static List<Object> sims() throws ReflectiveOperationException {
        java.lang.reflect.Field f = Class.forName("com.melberel.jjk.client.gear.FlailRenderer$Sim")
                .getDeclaredField("SIMS");
        f.setAccessible(true);
        return new ArrayList<>((List<?>) f.get(null));
    }

    /**
     * Reads the node positions from a sim's field x as a copied list, in chain order from first to
     * last node.
     */
    static List<net.minecraft.world.phys.Vec3> nodes(Object sim) throws ReflectiveOperationException {
        java.lang.reflect.Field f = sim.getClass().getDeclaredField("x");
        f.setAccessible(true);
        return new ArrayList<>((List<net.minecraft.world.phys.Vec3>) f.get(sim));
    }

    /** Polls every tick until a ClientDomain is sealed, then runs {@code r}.
     *  After 500 tries a domain that never seals fails the step instead of waiting forever. */
    static void whenSealed(Runnable r, int tries) {
        // Any sealed client domain is enough to run r.
        for (var d : com.melberel.jjk.domain.client.DomainClient.domains()) {
            if (d.sealed()) { r.run(); return; }
        }
        // tries starts at 0, so after 500 rescheduled checks the step gives up and records a
        // failure.
        if (tries < 500) com.melberel.jjk.client.fx.Emit.later(1, () -> whenSealed(r, tries + 1));
        else check("the domain sealed on the client", false, "never");
    }

    /** A sink counting vertices and recording colours, to check GeoOutline's tinting. */
    static final class Sink implements com.mojang.blaze3d.vertex.VertexConsumer {
        /**
         * Every colour passed in, in call order, packed as ARGB.
         */
        final List<Integer> colors = new ArrayList<>();
        int vertices;

        /**
         * Only this three-float overload counts vertices; the long addVertex used in the tint test
         * is expected to arrive here too, since the check requires exactly two vertices.
         */
        @Override public com.mojang.blaze3d.vertex.VertexConsumer addVertex(float x, float y, float z) { vertices++; return this; }
        @Override public com.mojang.blaze3d.vertex.VertexConsumer setColor(int r, int g, int b, int a) {
            // Packs channels into ARGB, so setColor(1, 2, 3, 4) is stored as 0x04010203.
            colors.add(a << 24 | r << 16 | g << 8 | b);
            return this;
        }
        @Override public com.mojang.blaze3d.vertex.VertexConsumer setColor(int c) { colors.add(c); return this; }
        /**
         * Every other attribute is ignored, and each setter returns this so chained calls keep
         * going.
         */
        @Override public com.mojang.blaze3d.vertex.VertexConsumer setUv(float u, float v) { return this; }
        @Override public com.mojang.blaze3d.vertex.VertexConsumer setUv1(int u, int v) { return this; }
        @Override public com.mojang.blaze3d.vertex.VertexConsumer setUv2(int u, int v) { return this; }
        @Override public com.mojang.blaze3d.vertex.VertexConsumer setUv3(float u, float v) { return this; }
        @Override public com.mojang.blaze3d.vertex.VertexConsumer setNormal(float x, float y, float z) { return this; }
        @Override public com.mojang.blaze3d.vertex.VertexConsumer setLineWidth(float w) { return this; }
    }

    /**
     * @param step schedules a step with the given tick delay
     * @param command runs a client command
     * @param shot  takes one screenshot under the given name
     */
    public static void plan(java.util.function.BiConsumer<Integer, Runnable> step,
                            java.util.function.Consumer<String> command,
                            java.util.function.Consumer<String> shot) {
        // settle before the first step.
        step.accept(100, () -> { });

        // anchor the test area and lay the floor.
        step.accept(20, () -> server(p -> {
            // above(4) lifts the anchor clear of the ground at the chosen spot.
            base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition()).above(4);
            // R5AutoTest gets the same anchor before its floor helper runs, so both classes build
            // around one point.
            R5AutoTest.base = base;
            R5AutoTest.floor(p);
            var dd = com.melberel.jjk.sorcerer.SorcererManager.data(p);
            // the technique list and the level are snapshotted here and restored at the end.
            SAVED.clear(); SAVED.addAll(dd.techniqueIds()); savedLevel = dd.level();
            p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
            // Fixed noon and clear weather keep the light and sky the same across the screenshots.
            run(p, "time set noon");
            run(p, "weather clear");
            home(p, 0, 0);
        }));

        // --- server-side data ------------------------------------------------
        step.accept(5, () -> server(p -> {
            var d = com.melberel.jjk.sorcerer.SorcererManager.data(p);
            // A marker value that the checks below look for; it is removed again at the end of
            // this step.
            d.extra().putString("r10_perf", "live");
            var sync = d.toTag(true);                    // the synced copy: extra unchanged
            var save = d.toTag(false);                   // the save copy: extra copied
            // This compares contents only, so it passes whether or not the sync tag holds the live
            // compound itself.
            check("the sync tag carries extra unchanged",
                    d.extra().equals(sync.getCompoundOrEmpty("extra")),
                    sync.getCompoundOrEmpty("extra").size());
            // The reference inequality together with equals demands a separate object with the
            // same contents.
            check("the save tag gets its own copy of extra",
                    save.getCompoundOrEmpty("extra") != d.extra()
                            && d.extra().equals(save.getCompoundOrEmpty("extra")), "");
            // a synced copy must never share the live extra.
            var copy = com.melberel.jjk.sorcerer.SorcererData.fromTag(sync);
            // Changing the decoded copy's marker must leave the live value at "live"; if the copy
            // shared the compound, the check below would read "changed".
            copy.extra().putString("r10_perf", "changed");
            check("a synced copy never shares the live extra",
                    "live".equals(d.extra().getStringOr("r10_perf", "")),
                    d.extra().getStringOr("r10_perf", ""));
            // Removed so the marker doesn't stay in the player's saved data.
            d.extra().remove("r10_perf");

            // an NPC to compare a mob's dirty flag against the player's.
            npc = R5AutoTest.npc(p, com.melberel.jjk.entity.npc.NpcKind.NANAMI, 0, 8, false);
        }));
        step.accept(10, () -> server(p -> {
            // The NPC's sorcerer data comes from the entity attachment, not from SorcererManager.
            var nd = npc.getData(com.melberel.jjk.registry.ModAttachments.SORCERER);
            nd.consumeDirty();                           // clear any pending dirty flag
            nd.setCe(nd.ce() + 3f);
            // The second consumeDirty reports only what setCe did, because the first call cleared
            // any earlier flag.
            boolean mobDirty = nd.consumeDirty();
            var pd = com.melberel.jjk.sorcerer.SorcererManager.data(p);
            float was = pd.ce();
            pd.consumeDirty();
            pd.setCe(was + 1f);
            boolean playerDirty = pd.consumeDirty();
            // The player's CE goes back to its earlier value after the probe.
            pd.setCe(was);
            // The step passes only when the data is flagged as a mob, the mob stayed clean, and
            // the player became dirty.
            check("a mob's CE change alone doesn't re-sync it, a player's does",
                    nd.mob() && !mobDirty && playerDirty,
                    "mob " + nd.mob() + " dirty " + mobDirty + ", player dirty " + playerDirty);
            // Removed here; the target test spawns its own NPC into the same field.
            npc.discard();
        }));

        // temporary blocks: many at once, short- and long-lived.
        step.accept(30, () -> server(p -> {
            SHORT.clear(); LONG.clear(); REFRESHED.clear();
            var level = p.level();
            // Lays out 360 distinct spots: i % 24 gives x offsets -12..11, (i / 24) % 6 gives y
            // 2..7, and i / 144 gives z 6..8. For example, i = 0 lands at (-12, 2, 6) and i = 359
            // at (11, 4, 8).
            for (int i = 0; i < 360; i++) {
                BlockPos at = base.offset(-12 + i % 24, 2 + (i / 24) % 6, 6 + i / 144);
                // Every third index is long-lived, so 120 spots get a lifetime of 70 and 240 get
                // 20.
                boolean longLife = (i % 3) == 0;
                if (com.melberel.jjk.util.TempBlocks.place(level, at,
                        net.minecraft.world.level.block.Blocks.GLASS.defaultBlockState(),
                        longLife ? 70 : 20)) (longLife ? LONG : SHORT).add(at);
            }
            // placing again on the same spot must refresh its lifetime.
            for (int i = 0; i < 12; i++) {
                // Twelve spots along one row, at x offsets -12, -10 and so on up to 10, one block
                // up and ten back.
                BlockPos at = base.offset(-12 + i * 2, 1, -10);
                // The first placement uses lifetime 20; only the second, with 70, decides whether
                // the spot counts as refreshed.
                com.melberel.jjk.util.TempBlocks.place(level, at,
                        net.minecraft.world.level.block.Blocks.SNOW.defaultBlockState(), 20);
                if (com.melberel.jjk.util.TempBlocks.place(level, at,
                        net.minecraft.world.level.block.Blocks.SNOW.defaultBlockState(), 70))
                    REFRESHED.add(at);
            }
        }));
        step.accept(2, () -> server(p -> {
            var level = p.level();
            // A short-lived spot counts as gone only once it is air again.
            long shortGone = SHORT.stream().filter(b -> level.getBlockState(b).isAir()).count();
            long longStay = LONG.stream().filter(b -> level.getBlockState(b).is(net.minecraft.world.level.block.Blocks.GLASS)).count();
            long refreshedStay = REFRESHED.stream().filter(b -> level.getBlockState(b).is(net.minecraft.world.level.block.Blocks.SNOW)).count();
            // The REFRESHED list must also be non-empty, so the refresh case can't pass with
            // nothing checked.
            check("temporary blocks: the short-lived ones are gone, the rest still up",
                    shortGone == SHORT.size() && longStay == LONG.size()
                            && refreshedStay == REFRESHED.size() && !REFRESHED.isEmpty(),
                    shortGone + "/" + SHORT.size() + " gone, " + longStay + "/" + LONG.size()
                            + " up, refreshed " + refreshedStay + "/" + REFRESHED.size());
        }));
        step.accept(50, () -> { });              // wait for the long-lived blocks to expire
        step.accept(2, () -> server(p -> {
            var level = p.level();
            // Anything other than air counts as left, not only glass or snow, and both lists must
            // come back fully empty.
            long left = LONG.stream().filter(b -> !level.getBlockState(b).isAir()).count()
                    + REFRESHED.stream().filter(b -> !level.getBlockState(b).isAir()).count();
            check("temporary blocks: all put back in the end", left == 0, left + " left");
        }));

        // --- NPC target choice ----------------------------------------------
        // a stone wall to hide one of the two curses behind.
        step.accept(10, () -> server(p -> {
            R5AutoTest.floor(p);
            // Builds a stone wall seven blocks across (x - 3 to x + 3) and four high (y + 1 to y +
            // 4) in the single plane at z - 4.
            run(p, String.format("fill %d %d %d %d %d %d minecraft:stone",
                    base.getX() - 3, base.getY() + 1, base.getZ() - 4,
                    base.getX() + 3, base.getY() + 4, base.getZ() - 4));
            p.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
            p.connection.teleport(base.getX() + 0.5 + 14, base.getY() + 1, base.getZ() + 0.5, 90, 0);
            seen = R5AutoTest.curse(p, com.melberel.jjk.entity.curse.SpiritKind.HORNED_CURSE, 0, 10);
            hidden = R5AutoTest.curse(p, com.melberel.jjk.entity.curse.SpiritKind.HORNED_CURSE, 0, -7.5);
            // With AI off, both curses stay where they spawned, so the NPC's choice depends only
            // on position and line of sight.
            seen.setNoAi(true); hidden.setNoAi(true);
            npc = R5AutoTest.npc(p, com.melberel.jjk.entity.npc.NpcKind.NANAMI, 0, 0, true);
        }));
        step.accept(16, () -> { });              // time for the AI to choose a target
        step.accept(2, () -> server(p -> {
            // an NPC must lock onto a curse it can see, not the nearest one in range.
            var t = npc.getTarget();
            // The detail tells a miss on the hidden curse apart from no target at all.
            check("an NPC still picks its target: the curse it can see, not the nearer one behind a wall",
                    t == seen, t == null ? "none" : t == hidden ? "the hidden one" : t.getName().getString());
            // Clears the curses and the NPC so they don't get into the render shots.
            run(p, "kill @e[type=!player,distance=..60]");
            R5AutoTest.floor(p);
            p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
        }));

        // --- client render pipeline -------------------------------------------
        // GeoOutline.tint replaces every colour with the outline colour; looked up reflectively.
        step.accept(5, () -> {
            try {
                // The method is looked up by name and signature and invoked with a null receiver,
                // so it must be static.
                var m = Class.forName("com.melberel.jjk.client.fx.GeoOutline").getDeclaredMethod(
                        "tint", com.mojang.blaze3d.vertex.VertexConsumer.class, int.class);
                m.setAccessible(true);
                var sink = new Sink();
                // 0xFF3FA9F5 is the outline colour that every recorded colour has to match.
                var t = (com.mojang.blaze3d.vertex.VertexConsumer) m.invoke(null, sink, 0xFF3FA9F5);
                // This vertex carries green, 0xFF00FF00, which the wrapper must not pass through.
                t.addVertex(1, 2, 3, 0xFF00FF00, 0.5f, 0.5f, 0, 0xF000F0, 0, 1, 0);
                // calls must chain on the wrapper, not hand back the wrapped buffer.
                boolean chained = t.setColor(0x11223344) == t && t.addVertex(0, 0, 0) == t
                        && t.setColor(1, 2, 3, 4) == t;
                // Expected trace: the long addVertex gives one vertex and one colour,
                // setColor(int) a second colour, addVertex a second vertex, and setColor with four
                // ints a third colour, for 2 vertices and 3 colours.
                check("outline tint: every colour becomes the outline colour, calls chain on the wrapper",
                        chained && sink.vertices == 2
                                && sink.colors.stream().allMatch(c -> c == 0xFF3FA9F5)
                                && sink.colors.size() == 3, sink.colors);
            } catch (ReflectiveOperationException e) {
                check("outline tint", false, e);
            }
        });

        // outline screenshot: a glowing curse in view.
        step.accept(30, () -> server(p -> {
            home(p, 0, 10);
            glowing = R5AutoTest.curse(p, com.melberel.jjk.entity.curse.SpiritKind.HORNED_CURSE, 0, 6);
            glowing.setNoAi(true);
            // 400 ticks of glowing at amplifier 0, with the ambient and particle flags off, so
            // only the outline shows in the shot.
            glowing.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.GLOWING, 400, 0, false, false));
        }));
        step.accept(5, () -> shot.accept("r10_perf_outline"));
        step.accept(5, () -> server(p -> glowing.discard()));
        step.accept(5, () -> server(p -> {
            home(p, 0, 0);
            // Putting the chain in the main hand is what the flail simulation needs before sims()
            // can find an entry.
            p.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                    new net.minecraft.world.item.ItemStack(com.melberel.jjk.gear.Gear.CHAIN.get()));
        }));
        step.accept(5, () -> {
            // The front third-person camera puts the held chain in view for the chain screenshot.
            net.minecraft.client.Minecraft.getInstance().options
                    .setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_FRONT);
        });
        step.accept(40, () -> { });              // let the chain settle
        step.accept(2, () -> {
            try {
                var sims = sims();
                // An empty SIMS list fails the check even though the loop has nothing to test.
                boolean sane = !sims.isEmpty();
                String detail = sims.size() + " sim(s)";
                for (Object s : sims) {
                    var x = nodes(s);
                    boolean finite = x.stream().allMatch(
                            v -> Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z));
                    double worst = 0;
                    // worst is the longest gap between neighbouring nodes.
                    for (int i = 0; i + 1 < x.size(); i++) worst = Math.max(worst, x.get(i).distanceTo(x.get(i + 1)));
                    // The chain hangs when its last node is lower than its first.
                    boolean hangs = x.size() >= 2 && x.getLast().y < x.getFirst().y;
                    // All sims have to pass; for example, links of 0.4, 0.5 and 1.6 give worst
                    // 1.6, which fails the 1.5 limit.
                    sane &= finite && hangs && worst < 1.5;
                    detail += ", " + x.size() + " nodes, longest link "
                            + String.format("%.2f", worst) + (hangs ? ", hangs" : ", doesn't hang");
                }
                check("the chain simulates: finite, linked, hanging from the hand", sane, detail);
            } catch (ReflectiveOperationException e) {
                check("the chain simulates", false, e);
            }
        });
        step.accept(2, () -> shot.accept("r10_perf_chain"));
        // Swaps the chain for the cloud to get a second held-gear screenshot.
        step.accept(40, () -> server(p -> p.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                new net.minecraft.world.item.ItemStack(com.melberel.jjk.gear.Gear.PLAYFUL_CLOUD.get()))));
        step.accept(5, () -> shot.accept("r10_perf_cloud"));
        step.accept(5, () -> {
            net.minecraft.client.Minecraft.getInstance().options
                    .setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
            // empty the hand again.
            server(p -> p.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                    net.minecraft.world.item.ItemStack.EMPTY));
        });

        // --- veil -------------------------------------------------------------
        // drop a veil 18 blocks behind the start and photograph it from outside and inside.
        step.accept(5, () -> server(p -> {
            // Yaw 180 faces toward negative z, where the veil is dropped.
            home(p, 180, -12);
            com.melberel.jjk.veil.VeilManager.drop(p.level(),
                    net.minecraft.world.phys.Vec3.atBottomCenterOf(base.offset(0, 1, -18)),
                    null, 9.0f, 900);
        }));
        step.accept(12, () -> shot.accept("r10_perf_veil_dropping"));   // while it falls
        step.accept(90, () -> {                                          // up by now
            // The detail gives the number of veils the client knows about.
            check("the veil is up on the client",
                    !com.melberel.jjk.veil.client.VeilClient.veils().isEmpty(),
                    com.melberel.jjk.veil.client.VeilClient.veils().size());
        });
        step.accept(2, () -> shot.accept("r10_perf_veil_outside"));     // the veil, from outside
        // Moves the player to the drop point, 18 blocks back along z, and pitch -35 tilts the view
        // upward.
        step.accept(15, () -> server(p -> p.connection.teleport(base.getX() + 0.5,
                base.getY() + 1, base.getZ() + 0.5 - 18, 0, -35)));
        step.accept(20, () -> shot.accept("r10_perf_veil_inside"));     // looking up from inside
        step.accept(5, () -> server(p -> {                              // lift it before the domain
            // Loops over a copy, so lifting can change the manager's list without disturbing the
            // loop.
            for (var v : new java.util.ArrayList<>(com.melberel.jjk.veil.VeilManager.veils(p.level())))
                com.melberel.jjk.veil.VeilManager.lift(p.level(), v);
            home(p, 0, 0);
        }));

        // --- domain, seen from inside and outside ------------------------------
        step.accept(40, () -> server(p -> {
            R5AutoTest.floor(p);
            // Limitless at level 60, with cooldowns cleared and CE filled, so that cooldowns or CE
            // aren't the reason tryExpand refuses.
            run(p, "jjk technique @s limitless");
            com.melberel.jjk.sorcerer.SorcererManager.setLevel(p, 60);
            var dd = com.melberel.jjk.sorcerer.SorcererManager.data(p);
            dd.clearCooldowns();
            dd.setDomainCooldown(0);
            dd.setCe(dd.maxCe());
            home(p, 0, 0);

            // an NPC inside the domain.
            npc = R5AutoTest.npc(p, com.melberel.jjk.entity.npc.NpcKind.NANAMI, 0, 6, false);

            // Success isn't counted here; the later check confirms that the domain exists.
            boolean opened = com.melberel.jjk.domain.DomainManager.tryExpand(p, null);
            if (!opened) check("the domain opens", false, "refused");
        }));
        // a shot during the opening, then one inside once the domain has sealed on the client.
        step.accept(30, () -> shot.accept("r10_perf_domain_opening"));
        // whenSealed starts at 0 tries, and the inside shot then waits 40 more ticks through
        // Emit.later, outside the step schedule.
        step.accept(260, () -> whenSealed(() -> com.melberel.jjk.client.fx.Emit.later(40,
                () -> shot.accept("r10_perf_domain_inside")), 0));

        step.accept(30, () -> server(p -> {
            DomainManager.Domain d = null;
            // Finds the domain owned by this player by reference; other domains are ignored.
            for (var q : DomainManager.all()) if (q.owner() == p) { d = q; break; }
            check("the domain is open", d != null, d == null ? "none" : d.spec.id);
            // With no domain, the step stops here and the player stays where they are.
            if (d == null) return;
            domainCenter = d.center;
            domainRadius = d.radius;

            // watch it from outside the dome.
            p.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
            p.getAbilities().flying = true;
            p.onUpdateAbilities();
            // Puts the player 18 above the centre and radius + 28 out along z, facing back with a
            // slight downward pitch; for a radius of 20, that is 48 blocks from the centre.
            p.connection.teleport(domainCenter.x, domainCenter.y + 18, domainCenter.z + domainRadius + 28, 180, 15);
        }));
        step.accept(5, () -> {
            // A check on the client side: the dome must still be known to a viewer outside it.
            boolean shown = !com.melberel.jjk.domain.client.DomainClient.domains().isEmpty();
            check("the dome is drawn for a viewer outside", shown,
                    com.melberel.jjk.domain.client.DomainClient.domains().size());
            shot.accept("r10_perf_domain_outside");
        });

        step.accept(5, () -> server(p -> {
            home(p, 0, 0);
            // Closes the domain through the command rather than through DomainManager.
            run(p, "jjk domain close");
        }));
        step.accept(60, () -> server(p -> {
            // Removes the NPC spawned inside the domain and any other non-player entities within
            // 80 blocks.
            run(p, "kill @e[type=!player,distance=..80]");
            // restore the techniques and level saved at the start.
            var d = com.melberel.jjk.sorcerer.SorcererManager.data(p);
            // Passes a fresh list, so later changes to SAVED can't reach the player's data.
            d.setTechniques(new java.util.ArrayList<>(SAVED));
            com.melberel.jjk.sorcerer.SorcererManager.setLevel(p, savedLevel);
            // Sync pushes the restored techniques and level after both have been set.
            com.melberel.jjk.sorcerer.SorcererManager.sync(p);
            p.getAbilities().flying = false;
            p.onUpdateAbilities();
            // The run ends in creative mode with flying turned off.
            p.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
            JJK.LOGGER.info("[R10] perf done: {} passed, {} failed", pass, fail);
        }));
    }
}
