/*
 * Runs a scripted in-game check of NPC faction hostility, curse retaliation, natural biome spawns
 * and the Shibuya cast, logging a PASS or FAIL line for each claim. plan queues its phases through
 * the caller's step callback, and each server-side phase hops onto the integrated server thread
 * through server(). The helpers place entities relative to the shared base position, which the
 * first server phase sets, so the phases must run in the order they are queued. Static fields
 * carry the spawned NPCs and curses from one phase to the next.
 */
package com.melberel.jjk.client;

import com.melberel.jjk.JJK;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcRelations;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.world.ShibuyaRoster;
import com.melberel.jjk.world.SiteKind;
import com.melberel.jjk.world.SitePlacer;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.MobSpawnSettings;

/**
 * Checks: sorcerers and curse users hunt each other, curse users fight back against curses,
 * wild curses turn on whoever hurts them, characters spawn naturally by biome, and Shibuya has
 * a named cast.
 */
public final class R5AutoTest {

    /**
     * Arena origin, set in plan's setup phase; floor, npc and curse all offset from it, so they
     * need that phase to have run first.
     */
    public static BlockPos base;
    /**
     * Static fields holding spawned entities so that a later queued phase can inspect or hurt what
     * an earlier one placed; several are reassigned to fresh entities midway.
     */
    static SorcererNpc yuji;
    static SorcererNpc haruta;
    static SorcererNpc reggie;
    static SorcererNpc geto;
    static CursedSpirit wild;



    /**
     * Submits the action to the server thread and blocks the caller for up to 90 seconds; the
     * first connected player is passed in, which suits a single-player world.
     */
    public static void server(Consumer<ServerPlayer> r) {
        var server = Minecraft.getInstance().getSingleplayerServer();
        try {
            server.submit(() -> {
                // An empty player list makes getFirst throw, which this inner catch logs like any
                // other step failure instead of propagating it.
                try { r.accept(server.getPlayerList().getPlayers().getFirst()); }
                catch (Exception e) { JJK.LOGGER.error("[R5] step failed", e); }
            }).get(90, TimeUnit.SECONDS);
        } catch (Exception e) {
            // Covers timeouts, interruption and execution failures of the submitted task; none of
            // them abort the rest of the plan.
            JJK.LOGGER.error("[R5] server step timed out", e);
        }
    }

    /**
     * Only logs the outcome and never throws, so one failing claim leaves every later check and
     * phase running.
     */
    static void check(String what, boolean ok, Object detail) {
        JJK.LOGGER.info("[R5] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /** Polls until the owner's domain opens (or 400 ticks pass), then runs the next phase. */
    public static void afterBurst(Supplier<? extends net.minecraft.world.entity.LivingEntity> owner, Runnable r) {
        // The callback returns true to keep polling and false once r has run, so r runs when the
        // domain opens or on the poll where t reaches 399, whichever comes first.
        Scheduler.repeat(400, t -> {
            var o = owner.get();
            // A missing owner yields a null domain, so the poll simply waits out the full time.
            var d = o == null ? null : DomainManager.domainOf(o);
            if (d != null && d.opened() || t >= 399) { r.run(); return false; }
            return true;
        });
    }

    /**
     * Positioning the source at the player makes relative selectors such as distance=..60 measure
     * from the player, and suppressed output keeps the chat quiet.
     */
    public static void run(ServerPlayer p, String cmd) {
        var src = p.level().getServer().createCommandSourceStack().withSuppressedOutput()
                .withPosition(p.position()).withEntity(p);
        p.level().getServer().getCommands().performPrefixedCommand(src, cmd);
    }

    /**
     * Builds a 49 by 49 bedrock slab at base height from -24 to +24 on each axis, then clears
     * twelve layers of air above it; with base at (100,70,-50) the slab spans x 76..124 and z
     * -74..-26 at y 70.
     */
    public static void floor(ServerPlayer p) {
        run(p, String.format("fill %d %d %d %d %d %d minecraft:bedrock",
                base.getX() - 24, base.getY(), base.getZ() - 24,
                base.getX() + 24, base.getY(), base.getZ() + 24));
        run(p, String.format("fill %d %d %d %d %d %d minecraft:air",
                base.getX() - 24, base.getY() + 1, base.getZ() - 24,
                base.getX() + 24, base.getY() + 12, base.getZ() + 24));
        // Clears leftover non-player entities from earlier phases so later target checks see only
        // what this test spawns.
        run(p, "kill @e[type=!player,distance=..60]");
    }

    /**
     * Centres the NPC on its block and stands it one above the slab; persistence keeps it from
     * despawning between phases, and ai false freezes it so faction checks run without fighting.
     */
    public static SorcererNpc npc(ServerPlayer p, NpcKind kind, double dx, double dz, boolean ai) {
        SorcererNpc n = NpcSetup.type(kind).create(p.level(), EntitySpawnReason.COMMAND);
        n.snapTo(base.getX() + 0.5 + dx, base.getY() + 1, base.getZ() + 0.5 + dz, 0, 0);
        n.setPersistenceRequired();
        n.setNoAi(!ai);
        p.level().addFreshEntity(n);
        return n;
    }

    /**
     * Unlike npc, the curse keeps its AI, so it can pick targets during the waits.
     */
    public static CursedSpirit curse(ServerPlayer p, SpiritKind kind, double dx, double dz) {
        CursedSpirit cs = ModEntities.spirit(kind).create(p.level(), EntitySpawnReason.COMMAND);
        cs.snapTo(base.getX() + 0.5 + dx, base.getY() + 1, base.getZ() + 0.5 + dz, 0, 0);
        cs.setPersistenceRequired();
        p.level().addFreshEntity(cs);
        return cs;
    }

    /**
     * Reads the biome's natural-mob-spawn attribute, falling back to an empty setting, and only
     * scans the CREATURE category, so entries in other categories count as absent.
     */
    static boolean spawnsIn(ServerPlayer p, ResourceKey<Biome> biome, EntityType<?> type) {
        Biome b = p.level().registryAccess().lookupOrThrow(Registries.BIOME).getValueOrThrow(biome);
        MobSpawnSettings ms = b.getModifiedEnvironmentAttributes()
                .applyModifier(EnvironmentAttributes.NATURAL_MOB_SPAWNS, MobSpawnSettings.EMPTY);
        for (var data : ms.getMobsToSpawn(MobCategory.CREATURE).unwrap()) {
            if (data.value().type() == type) return true;
        }
        return false;
    }

    /**
     * Each step pairs a delay with an action; actions that need the world wrap their work in
     * server().
     */
    public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command, Consumer<String> shot) {
        // let the world settle.
        step.accept(100, () -> {});
        // --- the faction logic --------------------------------------------------------
        step.accept(20, () -> server(p -> {
            // Works four blocks above the reset point or the player, and the player is then placed
            // twelve blocks south of base facing north to watch the arena.
            base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition()).above(4);
            floor(p);
            p.connection.teleport(base.getX() + 0.5, base.getY() + 1, base.getZ() + 12.5, 180, 10);
            p.setGameMode(GameType.CREATIVE);
            run(p, "time set noon");
        }));
        // faction membership, then one of each side placed with AI off.
        step.accept(5, () -> server(p -> {
            check("the anonymous Curse User exists and is a curse user",
                    NpcKind.CURSE_USER.isGeneric() && NpcKind.CURSE_USER.faction == NpcKind.Faction.CURSE_USER, "");
            check("Reggie and Haruta are curse users, Kirara a sorcerer",
                    NpcKind.REGGIE.faction == NpcKind.Faction.CURSE_USER
                            && NpcKind.HARUTA.faction == NpcKind.Faction.CURSE_USER
                            && NpcKind.KIRARA.isSorcerer(), "");
            // Yuji stands west, Haruta east, Reggie and Geto six blocks further south on their
            // sides, all frozen.
            yuji = npc(p, NpcKind.YUJI, -6, 0, false);
            haruta = npc(p, NpcKind.HARUTA, 6, 0, false);
            reggie = npc(p, NpcKind.REGGIE, 6, 6, false);
            geto = npc(p, NpcKind.GETO, -6, 6, false);
        }));
        step.accept(5, () -> server(p -> {
            // Relation checks only read faction rules, so frozen entities are enough.
            check("sorcerers hunt curse users", NpcRelations.hunts(yuji, haruta) && NpcRelations.hunts(yuji, geto), "");
            check("curse users hunt sorcerers", NpcRelations.hunts(haruta, yuji) && NpcRelations.hunts(geto, yuji), "");
            check("curse users stand together", !NpcRelations.hunts(haruta, geto)
                    && !NpcRelations.hunts(reggie, haruta), "");
            // Reggie's hunt of the player is checked in survival, then creative is restored.
            p.setGameMode(GameType.SURVIVAL);
            // The game mode switches back right after this check, so the player stays in creative
            // for the rest of the run.
            check("Reggie hunts players for points; Haruta leaves them be",
                    NpcRelations.hunts(reggie, p) && !NpcRelations.hunts(haruta, p), "");
            p.setGameMode(GameType.CREATIVE);
            // A wild curse counts no curse user as a friend.
            wild = curse(p, SpiritKind.HORNED_CURSE, 0, -8);
            check("a wild curse no longer counts curse users as friends",
                    !wild.isFriend(geto) && !wild.isFriend(haruta), "");
            // Leaves only Haruta and the wild curse, so during the following wait the curse has a
            // single candidate target.
            yuji.discard();
            reggie.discard();
            geto.discard();
        }));
        // --- a wild curse turns on whoever fights it ----------------------------------
        step.accept(80, () -> {});
        step.accept(5, () -> server(p -> {
            // after the wait, the wild curse should be targeting Haruta.
            check("wild curses attack curse users", wild.getTarget() == haruta, wild.getTarget());
            // Hurting Haruta with the curse should give him a grudge against it.
            haruta.hurtServer(p.level(), p.level().damageSources().mobAttack(wild), 2.0F);
            check("curse users fight back against curses", haruta.hasGrudge(wild)
                    && NpcRelations.hunts(haruta, wild), "");
            // Kills everything, including Haruta, so the next phase must spawn a fresh Haruta.
            run(p, "kill @e[type=!player,distance=..60]");
        }));
        // fresh curse: does it turn on the curse user who hits it?
        step.accept(5, () -> server(p -> {
            // Yuji stands two blocks from the curse and Haruta six, so a curse that simply took
            // the nearest enemy would choose Yuji.
            wild = curse(p, SpiritKind.LURKER, 0, -4);
            haruta = npc(p, NpcKind.HARUTA, 6, -4, false);
            yuji = npc(p, NpcKind.YUJI, -2, -4, false);
            // The hit comes five ticks after spawning, so the curse is already in the world when
            // it is damaged.
            Scheduler.later(5, () -> wild.hurtServer(p.level(), p.level().damageSources().mobAttack(haruta), 1.0F));
            // poll after the hit: Yuji stands nearer, so targeting Haruta comes from the hit.
            boolean[] seen = {false};
            // A one-element array lets the scheduled lambdas set a shared flag; 35 polls from tick
            // 6 to 40 pass if the curse targets Haruta on any of them.
            for (int t = 6; t <= 40; t++) Scheduler.later(t, () -> seen[0] |= wild.getTarget() == haruta);
            // Runs on the tick after the last poll, so every poll has already been counted.
            Scheduler.later(41, () ->
                    check("everything fights back: a wild curse turns on the curse user who hit it",
                            seen[0], wild.getTarget()));
        }));
        step.accept(45, () -> server(p -> run(p, "kill @e[type=!player,distance=..60]")));
        // --- wandering -----------------------------------------------------------------
        step.accept(5, () -> server(p -> {
            java.util.Set<String> missing = new java.util.HashSet<>();
            for (NpcKind k : NpcKind.values()) {
                // Skips kinds that do not wander, Uraume, and generic sorcerers; every other kind
                // must appear as a creature spawn in at least one of the eight listed biomes.
                if (!NpcSetup.wanders(k) || k == NpcKind.URAUME
                        || (k.isGeneric() && k.isSorcerer())) continue;
                EntityType<?> t = NpcSetup.type(k);
                boolean any = false;
                for (var b : List.of(Biomes.PLAINS, Biomes.SAVANNA, Biomes.TAIGA, Biomes.SNOWY_PLAINS,
                        Biomes.DESERT, Biomes.DARK_FOREST, Biomes.SWAMP, Biomes.BADLANDS)) {
                    any |= spawnsIn(p, b, t);
                }
                // Collects ids rather than stopping at the first gap, so the FAIL line names every
                // kind that is absent.
                if (!any) missing.add(k.id);
            }
            check("every character spawns naturally somewhere", missing.isEmpty(), missing);
            check("never: Riko (the Star Vessel) and post-Shibuya Maki (comes with Maki)",
                    !NpcSetup.wanders(NpcKind.RIKO) && !NpcSetup.wanders(NpcKind.MAKI_AWAKENED), "");
            check("sorcerers round villages",
                    spawnsIn(p, Biomes.PLAINS, NpcSetup.type(NpcKind.HAKARI))
                            && spawnsIn(p, Biomes.PLAINS, NpcSetup.type(NpcKind.RYU))
                            && !spawnsIn(p, Biomes.DARK_FOREST, NpcSetup.type(NpcKind.GOJO)), "");
            check("curse users in dark, lawless places",
                    spawnsIn(p, Biomes.DARK_FOREST, NpcSetup.type(NpcKind.GETO))
                            && spawnsIn(p, Biomes.SWAMP, NpcSetup.type(NpcKind.CURSE_USER))
                            && spawnsIn(p, Biomes.BADLANDS, NpcSetup.type(NpcKind.HARUTA))
                            && !spawnsIn(p, Biomes.PLAINS, NpcSetup.type(NpcKind.GETO)), "");
            check("Toji roams the open land (rarely)",
                    spawnsIn(p, Biomes.PLAINS, NpcSetup.type(NpcKind.TOJI)), "");
            // A weight of zero gives Sukuna no share of natural spawns.
            check("Sukuna never spawns on his own", SpiritKind.SUKUNA.spawnWeight == 0, "");
        }));
        // --- Shibuya: the named cast -----------------------------------------------------------------
        step.accept(5, () -> server(p -> {
            var sl = p.level();
            run(p, "kill @e[type=!player,distance=..300]");
            // Place a Shibuya site and view it from above.
            var pieces = SitePlacer.place(sl, SiteKind.SHIBUYA, base.offset(-24, 0, -24),
                    net.minecraft.core.Direction.NORTH, 1457L, 0, true);
            check("(a Shibuya placed)", pieces != null, pieces == null ? 0 : pieces.size());
            // Moves the player 60 blocks up and 30 blocks south, pitched down, for the screenshot
            // after the wait.
            p.connection.teleport(base.getX(), base.getY() + 60, base.getZ() + 30, 180, 40);
        }));
        step.accept(60, () -> {});
        step.accept(5, () -> server(p -> {
            var sl = p.level();
            // The base block's unit box, grown 160 on each horizontal side and 60 vertically,
            // gives a search volume of about 321 by 121 by 321 blocks.
            net.minecraft.world.phys.AABB city = new net.minecraft.world.phys.AABB(base).inflate(160, 60, 160);
            int named = 0, sorcerers = 0, users = 0, curses = 0;
            java.util.Set<String> who = new java.util.HashSet<>();
            for (var n : sl.getEntitiesOfClass(SorcererNpc.class, city)) {
                // Generic kinds count toward the sides but not toward the named total; the else-if
                // keeps each NPC on at most one side.
                if (!n.kind().isGeneric()) { named++; who.add(n.kind().id); }
                if (n.kind().isSorcerer()) sorcerers++;
                else if (n.kind().faction == NpcKind.Faction.CURSE_USER) users++;
            }
            curses = sl.getEntitiesOfClass(CursedSpirit.class, city).size();
            check("Shibuya's crossing has a named cast", named >= 3, who);
            check("all three sides are in Shibuya", sorcerers > 0 && curses > 0 && users > 0,
                    sorcerers + " sorcerers, " + users + " curse users, " + curses + " curses");
            // Roster statistics over 400 seeds: mostly the lower-grade sorcerers,
            // Toji rarely but at least once.
            int toji = 0, low = 0, total = 0;
            // Seeds 0 to 399 make the roster sample repeatable; each roster can list several
            // kinds, so total counts entries, not seeds.
            for (long s = 0; s < 400; s++) {
                for (NpcKind k : ShibuyaRoster.named(net.minecraft.util.RandomSource.create(s))) {
                    total++;
                    if (k == NpcKind.TOJI) toji++;
                    if (k == NpcKind.YUJI || k == NpcKind.MEGUMI || k == NpcKind.NOBARA
                            || k == NpcKind.PANDA || k == NpcKind.INUMAKI || k == NpcKind.MAKI) low++;
                }
            }
            // Passing needs over half low-grade entries and Toji between one and under 2.5
            // percent; with 1200 entries, low must exceed 600 and Toji must be 1 to 29.
            check("mostly the lower-grade named sorcerers, Toji very rarely",
                    low * 2 > total && toji > 0 && toji * 40 < total,
                    low + " low / " + toji + " toji / " + total);
        }));
        // The screenshot comes after the count phase, while the site is still populated.
        step.accept(5, () -> shot.accept("r5_shibuya"));
        // Uses the wider 300-block radius to clear everything the Shibuya site spawned.
        step.accept(5, () -> server(p -> run(p, "kill @e[type=!player,distance=..300]")));

    }

    /**
     * Private so the class is used only through its static members.
     */
    private R5AutoTest() {}
}
