package com.melberel.jjk.world.parade;

import com.melberel.jjk.JJK;
import com.melberel.jjk.econ.effect.CursedEffects;
import com.melberel.jjk.entity.KillCredit;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.PeacefulRules;
import com.melberel.jjk.entity.curse.SpecialGradeArrivals;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.registry.ModItems;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.JJKTrigger;
import com.melberel.jjk.util.Guard;
import com.melberel.jjk.veil.Veil;
import com.melberel.jjk.veil.VeilManager;
import com.melberel.jjk.world.Curses;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.StructureTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * <b>The Night Parade</b>.
 *
 * <h3>The trigger</h3>
 * <p>A player carrying {@link CursedEffects#NIGHT_PARADE} who stands in a village
 * (checked once a second) spends the effect and starts a parade there, unless one
 * is already walking nearby or peaceful rules are on.</p>
 *
 * <h3>The parade itself</h3>
 * <p>A boss bar presides and a veil covers the village. {@link #WAVES} waves of
 * rising grade spawn around the veil's edge, the last one joined by a Special-Grade
 * leader. Spirits are steered toward villagers, or the nearest player when there
 * are none. A parade that outlives {@link #TIMEOUT} ticks ends without a win.</p>
 *
 * <h3>The reward</h3>
 * <p>A won parade gives Hero of the Village and experience to the players nearby.
 * Separately, Grade 1 or higher spirits that are not part of a parade may drop a
 * cursed bottle when a player gets the kill.</p>
 */
@EventBusSubscriber(modid = "jjk")
public final class NightParade {

    /**
     * Chance that a Grade 1 or higher non-parade spirit killed by a player drops a
     * cursed bottle.
     */
    public static final float DROP_CHANCE = 0.08f;

    /** How many waves walk the village. */
    public static final int WAVES = 4;

    /** Ticks between waves — ten seconds. */
    static final int LULL = 200;

    /** Ticks a parade may live before it gives up: eight minutes. */
    static final int TIMEOUT = 9600;

    /** One parade walking one village. */
    static final class Parade {
        final ServerLevel level;
        final BlockPos center;
        final UUID starter;
        final ServerBossEvent bar = new ServerBossEvent(
                UUID.randomUUID(),
                Component.translatable("jjk.world.parade.title")
                        .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD),
                BossEvent.BossBarColor.PURPLE,
                BossEvent.BossBarOverlay.NOTCHED_10);
        final Set<UUID> alive = new HashSet<>();
        int wave;
        int total;
        int lull = 60;      // ticks until the FIRST wave — three seconds to see it coming
        int age;
        boolean over;
        /** Veil dropped over the village for the parade's run. */
        @Nullable Veil veil;
        double veilRadius = 56.0;

        Parade(ServerLevel level, BlockPos center, UUID starter) {
            this.level = level;
            this.center = center;
            this.starter = starter;
        }
    }

    static final List<Parade> PARADES = new ArrayList<>();

    /** Whether a parade is already walking at {@code pos}. */
    public static boolean active(ServerLevel level, BlockPos pos) {
        for (Parade p : PARADES) {
            // The same 96-block radius is used for lookup, bar viewers and rewards. At most one
            // parade is found per query, the first in list order.
            if (p.level == level && p.center.distSqr(pos) < 96L * 96L) return true;
        }
        return false;
    }

    /**
     * Walk a parade past {@code center}. Called from the server tick check below
     * once the marked player is in a village.
     */
    public static void start(ServerLevel level, BlockPos center, ServerPlayer starter) {
        // Peaceful: nothing walks.
        if (PeacefulRules.on(level)) return;
        // Center and size the parade on the village structure containing the
        // position, if any: half the larger span plus 10 blocks, clamped to 48..88.
        BlockPos middle = center;
        double radius = 56.0;
        var structures = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        for (var s : structures.getTagOrEmpty(StructureTags.VILLAGE)) {
            var start = level.structureManager().getStructureAt(center, s.value());
            if (start.isValid()) {
                var bb = start.getBoundingBox();
                // Only X and Z come from the structure. Y stays at the trigger position's height.
                middle = new BlockPos(bb.getCenter().getX(), center.getY(), bb.getCenter().getZ());
                // The radius is half the larger footprint plus 10, clamped. For spans of 60 and
                // 100 it is 100 × 0.5 + 10 = 60. A 200-wide village gives 110, which is clamped to
                // 88.
                radius = Math.max(48.0,
                        Math.min(88.0, Math.max(bb.getXSpan(), bb.getZSpan()) * 0.5 + 10.0));
                break;
            }
        }

        Parade p = new Parade(level, middle, starter.getUUID());
        // Veil over the village, lifted when the parade ends.
        p.veilRadius = radius;
        p.veil = VeilManager.drop(level, Vec3.atBottomCenterOf(middle),
                null /* not player-owned */,
                (float) radius, 12800 /* TIMEOUT + margin */);
        PARADES.add(p);
        for (ServerPlayer sp : level.players()) {
            // Bar viewers here are chosen by distance from the trigger position. Later refreshes
            // in tick measure from the parade center.
            if (sp.blockPosition().distSqr(center) < 96L * 96L) p.bar.addPlayer(sp);
        }
        Fx.sound(level, Vec3.atCenterOf(center), SoundEvents.RAID_HORN.value(), 4f, 0.5f);
        Fx.sound(level, Vec3.atCenterOf(center), SoundEvents.WARDEN_EMERGE, 2f, 0.6f);
        JJK.devLog("[Parade] started at {}", center);
    }

    /** Living spirits of the parade walking at {@code pos}, or 0 if none is. */
    public static int alive(ServerLevel level, BlockPos pos) {
        for (Parade p : PARADES) {
            if (p.level == level && p.center.distSqr(pos) < 96L * 96L) return p.alive.size();
        }
        return 0;
    }

    /** Wave reached, or -1 if none is walking. */
    public static int wave(ServerLevel level, BlockPos pos) {
        for (Parade p : PARADES) {
            if (p.level == level && p.center.distSqr(pos) < 96L * 96L) return p.wave;
        }
        return -1;
    }

    // ── trigger ───────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        Guard.accept("NightParade.onServerTick", event, ev -> onServerTickBody(ev));
    }

    private static void onServerTickBody(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Marked players are checked once a second, not every tick.
        if (server.overworld().getGameTime() % 20 == 9) {
            for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
                if (!sp.hasEffect(CursedEffects.NIGHT_PARADE)) continue;
                if (sp.isCreative() || sp.isSpectator()) continue;
                ServerLevel level = sp.level();
                if (PeacefulRules.on(level)) continue;
                if (!inVillage(level, sp.blockPosition())) continue;
                // Keeps a second marked player from stacking another parade within 96 blocks. That
                // player keeps the effect and is checked again next second.
                if (active(level, sp.blockPosition())) continue;
                // The mark is spent to start the parade.
                sp.removeEffect(CursedEffects.NIGHT_PARADE);
                start(level, sp.blockPosition(), sp);
            }
        }
        // Iterates a copy because tick can call end, which removes the parade from PARADES
        // mid-loop and would otherwise break the iteration.
        for (Parade p : List.copyOf(PARADES)) tick(p);
    }

    /** Village structure present at {@code pos}? */
    public static boolean inVillage(ServerLevel level, BlockPos pos) {
        // Village POI check first, then any structure tagged as a village.
        if (level.isVillage(pos)) return true;
        var structures = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        for (var s : structures.getTagOrEmpty(StructureTags.VILLAGE)) {
            if (level.structureManager().getStructureAt(pos, s.value()).isValid()) return true;
        }
        return false;
    }

    // ── the walk ──────────────────────────────────────────────────────────────

    static void tick(Parade p) {
        // Switching to peaceful mid-parade ends it as lost, lifting the veil and bar.
        if (PeacefulRules.on(p.level)) { end(p, false); return; }
        p.age++;

        // Drop the ones that died, and keep their share of the bar honest.
        p.alive.removeIf(id -> {
            Entity e = p.level.getEntity(id);
            return !(e instanceof CursedSpirit cs) || !cs.isAlive();
        });
        // Before the first wave, total is 0, so the bar shows full rather than dividing by zero.
        // After that it shows the living share of the current wave only.
        float progress = p.total == 0 ? 1f : (float) p.alive.size() / p.total;
        p.bar.setProgress(Math.max(0f, Math.min(1f, progress)));

        // Players who walk in find out. Re-read every two seconds — a player crossing
        // the boundary mid-parade is the usual case, not an edge.
        if (p.age % 40 == 0) {
            for (ServerPlayer sp : p.level.players()) {
                if (sp.blockPosition().distSqr(p.center) < 96L * 96L) p.bar.addPlayer(sp);
                else p.bar.removePlayer(sp);
            }
        }

        if (!p.alive.isEmpty()) {
            // Re-steer every two seconds.
            if (p.age % 40 == 0) steer(p);
            // The timeout is checked only while spirits are alive. During a lull, the countdown
            // toward the next wave always proceeds instead. The age counts from the start of the
            // parade, not of the wave.
            if (p.age > TIMEOUT) end(p, false);
            return;
        }

        // Wave is down. Does the parade end, or does it have a next wave?
        if (p.wave >= WAVES) { end(p, true); return; }
        // The lull counts down only while no spirit of the parade is alive. It starts at 60, so
        // the first wave comes three seconds in, and each later wave comes LULL ticks after the
        // previous one is cleared.
        if (--p.lull > 0) {
            p.bar.setName(Component.translatable("jjk.world.parade.approaches", p.wave + 1)
                    .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD));
            return;
        }
        spawnWave(p);
        p.lull = LULL;
    }

    /** Spawn the next wave somewhere walkable around the village. */
    static void spawnWave(Parade p) {
        p.wave++;
        RandomSource r = p.level.getRandom();
        // The wave size grows by three per wave, starting from four.
        int perWave = 4 + p.wave * 3;

        // Grade climbs with the wave.
        Grade[] pool = switch (p.wave) {
            case 1 -> new Grade[]{Grade.GRADE_4, Grade.GRADE_3};
            case 2 -> new Grade[]{Grade.GRADE_3, Grade.GRADE_2};
            case 3 -> new Grade[]{Grade.GRADE_2, Grade.SEMI_GRADE_1};
            default -> new Grade[]{Grade.SEMI_GRADE_1, Grade.GRADE_1};
        };

        // Reset per wave so the bar measures this wave, not the whole parade. Spawns skipped below
        // are never counted, so total can be smaller than perWave.
        p.total = 0;
        for (int i = 0; i < perWave; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            // Spawn between 0.45 and 0.85 of the veil radius from the center.
            double d = p.veilRadius * (0.45 + r.nextDouble() * 0.4);
            // The int cast truncates toward zero, so offsets round toward the center.
            int x = p.center.getX() + (int) (Math.cos(a) * d);
            int z = p.center.getZ() + (int) (Math.sin(a) * d);
            // Positions in unloaded chunks are skipped, not retried, so a wave can come up short.
            // If every position is skipped, alive stays empty and the next tick counts down the
            // lull toward another wave.
            if (p.level.getChunkSource().getChunkNow(x >> 4, z >> 4) == null) continue;
            BlockPos at = p.level.getHeightmapPos(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z));
            SpiritKind kind = Curses.pick(r, pool);
            CursedSpirit cs = ModEntities.spirit(kind).create(p.level, EntitySpawnReason.EVENT);
            if (cs == null) continue;
            // A random yaw, so a wave doesn't face one way.
            cs.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, r.nextFloat() * 360, 0);
            cs.finalizeSpawn(p.level, p.level.getCurrentDifficultyAt(at),
                    EntitySpawnReason.EVENT, null);
            cs.setPersistenceRequired();
            // Tagged. It drops no bottle — the parade has a reward of its own.
            cs.getPersistentData().putBoolean("jjk_parade", true);
            p.level.addFreshEntity(cs);
            p.alive.add(cs.getUUID());
            p.total++;
            Fx.smoke(p.level, cs.position().add(0, 1, 0), 0x2A0A3A, 10, 1.0);
        }

        // The leader arrives on the last wave, and arrives as a Special-Grade does.
        if (p.wave == WAVES) {
            BlockPos at = p.level.getHeightmapPos(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, p.center.offset(20, 0, 0));
            CursedSpirit boss = ModEntities.spirit(leader(r))
                    .create(p.level, EntitySpawnReason.TRIGGERED);
            if (boss != null) {
                boss.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
                boss.finalizeSpawn(p.level, p.level.getCurrentDifficultyAt(at),
                        EntitySpawnReason.TRIGGERED, null);
                boss.setPersistenceRequired();
                // Add the body BEFORE the flash: if the add is refused, no strike
                // announces a body which is not there.
                boolean added = p.level.addFreshEntity(boss);
                if (added) {
                    SpecialGradeArrivals.strike(p.level, boss.position(),
                            SpecialGradeArrivals.colorOf(boss));
                }
                JJK.devLog("[Parade] leader {} at {} (added {})", boss.kind().id, at, added);
                // Tracked even if the add was refused. In that case it has no entity in the level,
                // and the next tick drops it from alive.
                p.alive.add(boss.getUUID());
                p.total++;
            }
        }
        p.bar.setName(Component.translatable("jjk.world.parade.wave", p.wave, WAVES)
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD));
        Fx.sound(p.level, Vec3.atCenterOf(p.center), SoundEvents.RAID_HORN.value(),
                4f, 0.7f + p.wave * 0.05f);
    }

    /** The parade's boss: a naturally spawning, non-huge Special-Grade, or JOGO if none. */
    static SpiritKind leader(RandomSource r) {
        List<SpiritKind> pool = new ArrayList<>();
        for (SpiritKind k : SpiritKind.values()) {
            // Excluded kinds: below Special Grade, not naturally spawning (weight 0 or less), and
            // huge ones.
            if (!k.grade.atLeast(Grade.SPECIAL) || k.spawnWeight <= 0 || k.isHuge()) continue;
            pool.add(k);
        }
        // JOGO is used when no kind qualifies, so the last wave always has a leader kind.
        return pool.isEmpty() ? SpiritKind.JOGO : pool.get(r.nextInt(pool.size()));
    }

    /**
     * Re-aim the parade. A mob whose target dies or flees does not always re-acquire
     * one; setting it directly is cheap insurance.
     */
    static void steer(Parade p) {
        for (UUID id : p.alive) {
            if (!(p.level.getEntity(id) instanceof CursedSpirit cs)) continue;
            // Spirits that already hold a target are left alone, so steering only fills gaps.
            if (cs.getTarget() != null) continue;
            // A random villager near the center first; otherwise the nearest
            // non-creative player.
            List<AbstractVillager> villagers = p.level.getEntitiesOfClass(
                    AbstractVillager.class, new AABB(p.center).inflate(64));
            if (!villagers.isEmpty()) {
                cs.setTarget(villagers.get(cs.getRandom().nextInt(villagers.size())));
                continue;
            }
            Player pl = p.level.getNearestPlayer(cs, 64);
            // A creative nearest player leaves the spirit untargeted. No farther player is tried.
            if (pl != null && !pl.isCreative()) cs.setTarget(pl);
        }
    }

    /**
     * End a parade. Always sheds the boss bar and lifts the veil; only a won parade
     * announces itself and pays out.
     */
    static void end(Parade p, boolean won) {
        // Marks the parade as finished for anything still holding a reference after it leaves
        // PARADES.
        p.over = true;
        PARADES.remove(p);
        // The veil goes up with the parade it was for.
        if (p.veil != null) VeilManager.lift(p.level, p.veil);
        p.bar.removeAllPlayers();
        Vec3 c = Vec3.atCenterOf(p.center);
        if (won) {
            Fx.sound(p.level, c, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.5f, 0.8f);
            // Given to every player still in range, not only the one who started it.
            for (ServerPlayer sp : p.level.players()) {
                if (sp.blockPosition().distSqr(p.center) > 96L * 96L) continue;
                // 20 × 60 × 40 = 48000 ticks, which is forty minutes, at amplifier 0 (level I).
                sp.addEffect(new MobEffectInstance(MobEffects.HERO_OF_THE_VILLAGE, 20 * 60 * 40, 0));
                Fx.actionBar(sp, "The Night Parade is over. The village holds.",
                        0x9B4DFF);
                JJKTrigger.fire(sp, "night_parade");
            }
            // One experience award at the center, not one per player.
            ExperienceOrb.award(p.level, c, 400);
            Fx.flare(p.level, c.add(0, 4, 0), 0x9B4DFF, 6.0f, 30);
        } else {
            for (ServerPlayer sp : p.level.players()) {
                if (sp.blockPosition().distSqr(p.center) < 96L * 96L) {
                    Fx.actionBar(sp, "The parade passed through.", 0x9B4DFF);
                }
            }
        }
        JJK.devLog("[Parade] ended at {} ({})", p.center, won ? "won" : "lost");
    }

    // ── the reward ────────────────────────────────────────────────────────────

    /**
     * A wild Grade 1 or higher spirit killed by a player sometimes drops a cursed
     * bottle. Owned spirits and parade-tagged spirits drop nothing here.
     */
    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof CursedSpirit cs)) return;
        if (cs.isOwned()) return;
        // A spirit without the tag reads as false, so only parade spawns are excluded.
        if (cs.getPersistentData().getBooleanOr("jjk_parade", false)) return;
        // Requires both Grade 1 or above and a player credited with the kill.
        if (!cs.kind().grade.atLeast(Grade.GRADE_1)
                || KillCredit.player(event.getSource()) == null) return;

        // The 8% roll comes last, only for eligible deaths.
        if (cs.getRandom().nextFloat() >= DROP_CHANCE) return;
        ItemEntity it = new ItemEntity(
                cs.level(), cs.getX(), cs.getY() + 0.5, cs.getZ(),
                new ItemStack(ModItems.CURSED_BOTTLE.get()));
        // Added to the event's drop list so it is dropped with the spirit's other drops.
        event.getDrops().add(it);
    }

    // ── lifecycle ─────────────────────────────────────────────────────────────

    @Nullable
    static Parade at(ServerLevel level, BlockPos pos) {
        for (Parade p : PARADES) {
            if (p.level == level && p.center.distSqr(pos) < 96L * 96L) return p;
        }
        return null;
    }

    /**
     * Server stop: tear down every parade — lift each veil and strip the boss bars.
     */
    public static void stopAll() {
        // Each parade is torn down under its own guard, so one failure doesn't stop the rest from
        // being lifted. The list is cleared afterwards either way.
        for (Parade p : List.copyOf(PARADES)) Guard.run("NightParade.stopAll", () -> {
            // Unlike end, no messages or rewards are given here.
            if (p.veil != null) VeilManager.lift(p.level, p.veil);
            p.bar.removeAllPlayers();
        });
        PARADES.clear();
    }

    private NightParade() {}
}
