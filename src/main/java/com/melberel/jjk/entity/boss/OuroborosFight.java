package com.melberel.jjk.entity.boss;

import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.mixin.EnderDragonFightAccessor;
import com.melberel.jjk.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.end.EnderDragonFight;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Cerveau du combat de fin de partie, branché sur l'{@code EnderDragonFight}
 * de la dimension : compte à rebours, éruption du boss, suivi du boss
 * déchargé, récompense et portail de sortie à sa mort, réarmement du combat.
 */
public final class OuroborosFight {

    private OuroborosFight() {}

    /** Notre boss remplace le dragon de fin. */
    public static boolean replacesDragon() { return true; }

    /** États privés du combat, liés à leur instance de monde. */
    private static final class State {
        int countdown;
        @Nullable Ouroboros boss;
        int scan;
        /** Site du surgissement choisi pour cette éruption. */
        @Nullable Vec3 eruptAt;
        /** Blocs posés par le bulbe de l'éruption (positions immuables),
            retirés au surgissement. */
        final List<BlockPos> bulge = new ArrayList<>();
        /** Position où le boss a été déchargé sans être détruit : le combat
            attend son retour et garde son chunk chargé. */
        @Nullable BlockPos away;
        int awayTicks;
        /** Chunk gardé forcé par cet état (ChunkPos.pack), MIN_VALUE = aucun. */
        long forcedChunk = Long.MIN_VALUE;
    }

    /** Map à clés faibles : les mondes déchargés ne restent pas retenus ici. */
    private static final Map<ServerLevel, State> STATES = new WeakHashMap<>();

    private static State state(ServerLevel level) {
        // The state is created on first access and lives only as long as the level is referenced;
        // nothing in it is saved, so a restart loses any wait, countdown or bulge list.
        return STATES.computeIfAbsent(level, l -> new State());
    }

    @Nullable
    private static EnderDragonFightAccessor acc(ServerLevel level) {
        EnderDragonFight fight = level.getDragonFight();
        return fight == null ? null : (EnderDragonFightAccessor) fight;
    }

    /** Centre de l'arène : le sommet du podium. */
    @Nullable
    public static Vec3 arenaCenter(ServerLevel level) {
        EnderDragonFightAccessor fight = acc(level);
        if (fight == null) return null;
        BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING,
                EnderDragonFight.getPodiumLocation(fight.jjk$origin()));
        return Vec3.atBottomCenterOf(top);
    }

    /** Barre du combat tant qu'il n'est pas plié, sinon {@code null}. */
    @Nullable
    static ServerBossEvent fightBar(ServerLevel level) {
        EnderDragonFightAccessor fight = acc(level);
        return fight == null || fight.jjk$dragonKilled() ? null : fight.jjk$dragonEvent();
    }

    /** Cristaux vanilla encore vivants (0 sans combat). */
    static int aliveCrystals(ServerLevel level) {
        EnderDragonFight fight = level.getDragonFight();
        return fight == null ? 0 : fight.aliveCrystals();
    }

    /** Un combat antérieur a été gagné. */
    static boolean previouslyKilled(ServerLevel level) {
        EnderDragonFightAccessor fight = acc(level);
        return fight != null && fight.jjk$previouslyKilled();
    }

    /** Tick du combat, appelé pour l'{@code EnderDragonFight} de la dimension. */
    public static void tick(EnderDragonFight self) {
        EnderDragonFightAccessor fight = (EnderDragonFightAccessor) self;
        ServerLevel level = fight.jjk$level();
        if (level == null) return;
        State state = state(level);
        ServerBossEvent bossEvent = fight.jjk$dragonEvent();

        if (fight.jjk$dragonKilled()) {
            state.countdown = 0;
            bossEvent.setDarkenScreen(false);
            return;
        }

        // Un dragon vanilla est présent : on n'intervient pas.
        if (!level.getDragons().isEmpty()) return;

        // Notre boss a été déchargé sans être détruit : on note où, et on
        // attend son retour au lieu de relancer le combat.
        if (state.boss != null && state.boss.isRemoved()) {
            var reason = state.boss.getRemovalReason();
            // Only an unload that keeps the entity (reason not destroying it, boss still alive)
            // starts the wait; death or discard just drops the reference, so the next scan or the
            // countdown takes over.
            if (reason != null && !reason.shouldDestroy() && state.boss.getHealth() > 0) {
                state.away = state.boss.blockPosition();
                state.awayTicks = 0;
                JJK.LOGGER.info("[EndBoss] Ouroboros unloaded at {} ({}): waiting for it",
                        state.away.toShortString(), reason);
            }
            state.boss = null;
        }
        // Cherche un boss de combat existant toutes les 20 ticks. Un servant
        // (owned()) n'est jamais adopté.
        if (state.boss == null && --state.scan <= 0) {
            state.scan = 20;
            List<? extends Ouroboros> found = level.getEntities(ModEntities.OUROBOROS.get(),
                    e -> !e.isRemoved() && e.fightBoss && !e.owned());
            if (!found.isEmpty()) {
                state.boss = found.getFirst();
                state.boss.fightBoss = true;
                fight.jjk$setDragonUUID(state.boss.getUUID());
                if (state.away != null)
                    JJK.LOGGER.info("[EndBoss] Ouroboros is back at {}", state.boss.blockPosition().toShortString());
                state.away = null;
                // Once the boss is found again, the wait is over, so the chunk forced for it is
                // released here. Otherwise it would stay forced until a reset.
                unforce(level, state);
            }
        }
        // En attente du retour : force le chunk du boss après 1 s, abandonne
        // l'attente après 30 s.
        if (state.boss == null && state.away != null) {
            state.awayTicks++;
            // The chunk is forced once, at tick 20 of the wait, and only if no chunk is already
            // held. The packed key in forcedChunk is what unforce later releases, so it must be
            // set together with the forced call.
            if (state.awayTicks == 20 && state.forcedChunk == Long.MIN_VALUE) {
                // Shifting block coordinates right by 4 gives the chunk coordinate, with floor
                // rounding for negatives: x = -1 gives chunk -1, and x = 33 gives chunk 2.
                int cx = state.away.getX() >> 4, cz = state.away.getZ() >> 4;
                level.setChunkForced(cx, cz, true);
                state.forcedChunk = ChunkPos.pack(cx, cz);
            }
            // The wait runs 600 ticks. Resetting countdown here keeps a second boss from erupting
            // while the first may still reload; at tick 600 the wait ends and this same tick falls
            // through to the countdown logic.
            if (state.awayTicks < 600) { // 30 s
                state.countdown = 0;
                return;
            }
            JJK.LOGGER.info("[EndBoss] Ouroboros never came back from {}", state.away.toShortString());
            state.away = null;
            unforce(level, state);
        }
        if (state.boss != null) {
            fight.jjk$setTicksSinceDragonSeen(0);
            bossEvent.setDarkenScreen(false);
            state.countdown = 0;
            return;
        }
        // Compte à rebours de 15 s avant l'éruption : il faut des joueurs
        // dans la barre et un podium chargé.
        if (bossEvent.getPlayers().isEmpty()) { state.countdown = 0; return; }
        if (!level.isLoaded(EnderDragonFight.getPodiumLocation(fight.jjk$origin()))) return;
        Vec3 center = arenaCenter(level);
        if (center == null) return;
        // Personne près de l'autel : le compte ne démarre pas.
        if (state.countdown == 0 && !playerNearAltar(bossEvent, center)) return;
        tickCountdown(level, fight, state, bossEvent, center);
    }

    /** Au moins un joueur vivant, hors spectateur, à portée de l'autel
        (Config.OUROBOROS_ALTAR_RANGE). */
    public static boolean playerNearAltar(ServerBossEvent bossEvent, Vec3 center) {
        double range = Config.OUROBOROS_ALTAR_RANGE.get();
        for (ServerPlayer player : bossEvent.getPlayers()) {
            if (player.isAlive() && !player.isSpectator()
                    && player.position().distanceToSqr(center) <= range * range) return true;
        }
        return false;
    }

    /** Libère le chunk forcé, s'il y en a un. */
    private static void unforce(ServerLevel level, State state) {
        if (state.forcedChunk == Long.MIN_VALUE) return;
        level.setChunkForced(ChunkPos.getX(state.forcedChunk), ChunkPos.getZ(state.forcedChunk), false);
        state.forcedChunk = Long.MIN_VALUE;
    }

    private static void tickCountdown(ServerLevel level, EnderDragonFightAccessor fight,
                                      State state, ServerBossEvent bossEvent, Vec3 center) {
        // The count starts at 1, so the setup branch below runs exactly once per countdown; any
        // path that sets countdown back to 0 makes the next countdown run it again, including a
        // new eruption site.
        int ticks = ++state.countdown;
        // 15 s de compte à rebours.
        final int TOTAL = 300;
        // t is the progress from 0 to 1, clamped. For example, tick 150 of 300 gives t = 0.5,
        // which drives the bar, the vortex radius (3 + 11 × 0.5 = 8.5) and the pulse rate.
        float t = Math.min(1f, ticks / (float) TOTAL);

        if (ticks == 1) {
            JJK.LOGGER.info("[EndBoss] countdown started ({} players in the arena)",
                    bossEvent.getPlayers().size());
            bossEvent.setName(Ouroboros.displayName().copy()
                    .withColor(0x8A5AB8)
                    .withStyle(ChatFormatting.OBFUSCATED));
            bossEvent.setColor(BossEvent.BossBarColor.PURPLE);
            bossEvent.setOverlay(BossEvent.BossBarOverlay.NOTCHED_20);
            bossEvent.setDarkenScreen(false);
            bossEvent.setCreateWorldFog(true);
            state.eruptAt = pickEruption(level, center, bossEvent);
        }
        bossEvent.setProgress(t);

        Vec3 bowl = center.add(0, -3.5, 0); // sous le centre de l'arène
        // le vortex s'élargit et s'intensifie, l'encre monte, puis une
        // colonne de particules au-delà de 40 %
        if (ticks % 2 == 0) {
            double r = 3f + 11f * t;
            Fx.vortex(level, ParticleTypes.REVERSE_PORTAL, bowl.add(0, 1, 0),
                    r, 20 + (int) (60 * t));
            level.sendParticles(ParticleTypes.SQUID_INK, bowl.x, bowl.y + 1, bowl.z,
                    2 + (int) (6 * t), r * 0.4, 0.3, r * 0.4, 0.02);
            if (t > 0.4f) {
                Fx.line(level, ParticleTypes.REVERSE_PORTAL, bowl,
                        bowl.add(0, 6 + 20 * t, 0), 2, 0.05f);
            }
        }
        // battement de cœur qui s'accélère, rumeur des profondeurs
        int pulse = t < 0.5f ? 40 : t < 0.8f ? 24 : 12;
        if (ticks % pulse == 0) {
            BossFx.sound(level, bowl, SoundEvents.WARDEN_HEARTBEAT,
                    6f + 4f * t, 0.5f + 0.2f * t);
            BossFx.sound(level, bowl, SoundEvents.AMBIENT_BASALT_DELTAS_MOOD, 3f, 0.5f);
            for (ServerPlayer p : bossEvent.getPlayers()) {
                Fx.shake(p, 10, 0.05f + 0.35f * t);
            }
        }
        if (ticks % 30 == 0) {
            BossFx.sound(level, bowl, SoundEvents.PORTAL_AMBIENT, 4f, 0.4f + 0.3f * t);
        }

        // pendant les 5 dernières secondes : fissures, gerbes de terre et
        // grondements au site du surgissement, de plus en plus forts
        Vec3 quake = state.eruptAt != null ? state.eruptAt : center;
        // The last 100 ticks (5 s) are 200..300. near goes from 0 to 1 over them; for example,
        // tick 250 gives near = 0.5.
        if (ticks > TOTAL - 100) {
            float near = (ticks - (TOTAL - 100)) / 100f;
            if (ticks % 3 == 0) {
                // fissures et poussière de pierre d'end au site
                if (ticks % 6 == 0) {
                    Fx.cracks(level, Fx.block(Blocks.END_STONE.defaultBlockState()),
                            quake.add(0, 0.2, 0), 3 + 7 * near, 3 + (int) (4 * near));
                }
                level.sendParticles(Fx.block(Blocks.END_STONE.defaultBlockState()),
                        quake.x, quake.y + 0.3, quake.z,
                        6 + (int) (14 * near), 2 + 4 * near, 0.1, 2 + 4 * near, 0.2);
            }
            if (ticks % 6 == 0) {
                var random = level.getRandom();
                BossFx.groundBurst(level, quake.add(
                        (random.nextDouble() - 0.5) * 8 * near, 0,
                        (random.nextDouble() - 0.5) * 8 * near), Fx.UP, 4, 0.4f + near * 0.4f);
                Fx.shakeNear(level, quake, 60, 6);
            }
            if (ticks % 12 == 0) {
                BossFx.sound(level, quake, SoundEvents.WARDEN_DIG, 6f, 0.5f);
                BossFx.sound(level, quake, SoundEvents.DEEPSLATE_BREAK, 5f, 0.5f);
            }
            // le bulbe monte en deux temps : rayon 3, puis rayon 5
            if (ticks == TOTAL - 40 || ticks == TOTAL - 20) {
                raiseBulge(level, state, quake, ticks == TOTAL - 40 ? 3 : 5);
            }
        }

        // rugissement sous le bulbe, 3 s avant l'éruption
        if (ticks == TOTAL - 60) {
            BossFx.sound(level, quake, SoundEvents.WARDEN_EMERGE, 8f, 0.5f);
        }

        if (ticks >= TOTAL) {
            state.countdown = 0;
            spawn(level, fight, state, center);
        }
    }

    /**
     * Choisit le site du surgissement, à 15-40 blocs du centre. Les 12
     * premiers essais visent la direction d'un joueur (±0,8 rad), les
     * suivants un angle quelconque.
     *
     * <p>Le site doit rester sur l'îlot : pierre d'end sous la surface, à
     * moins de 12 blocs de l'altitude de l'arène. 24 essais au plus, sinon
     * repli à 20 blocs du centre.
     */
    private static Vec3 pickEruption(ServerLevel level, Vec3 center, ServerBossEvent bossEvent) {
        RandomSource random = level.getRandom();
        Vec3 player = null;
        for (ServerPlayer p : bossEvent.getPlayers()) {
            player = p.position();
            break;
        }
        for (int attempt = 0; attempt < 24; attempt++) {
            // The direction is taken from the first player in the bar only. atan2 gives its angle
            // from the centre, and the ±0.8 rad spread is (nextDouble − 0.5) × 1.6.
            double angle = player != null && attempt < 12
                    ? Math.atan2(player.z - center.z, player.x - center.x) + (random.nextDouble() - 0.5) * 1.6
                    : random.nextDouble() * Math.PI * 2;
            double dist = 15 + random.nextDouble() * 25; // 15-40 blocs
            double x = center.x + Math.cos(angle) * dist;
            double z = center.z + Math.sin(angle) * dist;
            BlockPos ground = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    BlockPos.containing(x, 0, z));
            // proche de l'altitude de l'arène, au-dessus du vide, et
            // l'îlot est bien sous ses pieds
            if (ground.getY() > level.getMinY() + 5 && Math.abs(ground.getY() - center.y) < 12
                    && level.getBlockState(ground.below()).is(Blocks.END_STONE)) {
                return new Vec3(x, ground.getY(), z);
            }
        }
        // aucun site trouvé : 20 blocs à l'est du centre
        return center.add(20, 0, 0);
    }

    /** Fait monter un bulbe conique de pierre d'end au site. Ne remplace
        que de l'air, et n'enregistre que ses propres blocs, retirés par
        {@link #clearBulge}. */
    private static void raiseBulge(ServerLevel level, State state, Vec3 quake, int maxR) {
        BlockPos c = BlockPos.containing(quake);
        for (int dx = -maxR; dx <= maxR; dx++)
            for (int dz = -maxR; dz <= maxR; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d > maxR) continue;
                // cône aplati : haut au centre, s'amincit vers le bord
                int h = (int) Math.round((1 - d / (maxR + 0.5)) * (maxR >= 5 ? 3 : 2));
                BlockPos col = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        c.offset(dx, 0, dz));
                for (int i = 0; i < h; i++) {
                    BlockPos at = col.above(i);
                    if (level.getBlockState(at).isAir()) {
                        // briques d'end par endroits sur la couche du haut
                        BlockState stone = (i == h - 1 && (dx + dz) % 3 == 0)
                                ? Blocks.END_STONE_BRICKS.defaultBlockState()
                                : Blocks.END_STONE.defaultBlockState();
                        level.setBlock(at, stone, 3);
                        // retiré au surgissement
                        state.bulge.add(at.immutable());
                    }
                }
            }
        BossFx.sound(level, quake, SoundEvents.DEEPSLATE_PLACE, 6f, 0.5f);
        Fx.dustWave(level, quake, maxR + 3, 16);
    }

    /** Retire les blocs du bulbe encore en pierre d'end ou en briques d'end. */
    private static void clearBulge(ServerLevel level, State state) {
        for (BlockPos at : state.bulge) {
            var stone = level.getBlockState(at);
            // Positions whose block has since changed to something other than end stone or end
            // stone bricks are left alone; the list is cleared either way.
            if (!stone.is(net.minecraft.world.level.block.Blocks.END_STONE)
                    && !stone.is(net.minecraft.world.level.block.Blocks.END_STONE_BRICKS)) continue;
            level.setBlock(at, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
        }
        state.bulge.clear();
    }

    private static void spawn(ServerLevel level, EnderDragonFightAccessor fight,
                              State state, Vec3 center) {
        Ouroboros inArena = ModEntities.OUROBOROS.get().create(
                level, EntitySpawnReason.EVENT);
        if (inArena == null) { return; }

        // Le boss surgit au site choisi pendant le compte à rebours, 12 blocs
        // sous la surface ; le centre de son arène reste celui du podium.
        Vec3 spawnAt = state.eruptAt != null ? state.eruptAt : center;
        // Le bulbe est retiré avant le surgissement.
        clearBulge(level, state);
        // The boss starts 12 blocks below the site with pitch -80, facing upward; the emerge
        // brings it up from there.
        inArena.snapTo(spawnAt.x, spawnAt.y - 12, spawnAt.z,
                level.getRandom().nextFloat() * 360f, -80f);
        inArena.fightBoss = true;
        inArena.setCenter(center);
        inArena.startEmerge(spawnAt);
        level.addFreshEntity(inArena);
        state.boss = inArena;
        // The site is cleared so the next countdown picks a new one at its tick 1.
        state.eruptAt = null;
        // Registering the UUID and zeroing ticksSinceDragonSeen makes the fight treat this entity
        // as its dragon.
        fight.jjk$setDragonUUID(inArena.getUUID());
        fight.jjk$setTicksSinceDragonSeen(0);
        ServerBossEvent bossEvent = fight.jjk$dragonEvent();
        bossEvent.setName(Ouroboros.displayName().copy().withColor(0xC58BFF));
        bossEvent.setOverlay(BossEvent.BossBarOverlay.PROGRESS);
        bossEvent.setProgress(1f);
        JJK.LOGGER.info("[EndBoss] Ouroboros of the Void erupts at {}", BlockPos.containing(spawnAt));
    }

    /**
     * Branche un boss existant sur le combat : il devient le dragon du fight
     * et toute attente ou compte à rebours en cours s'arrête.
     */
    static void adopt(ServerLevel level, Ouroboros ouroboros) {
        State state = state(level);
        state.boss = ouroboros;
        state.away = null;
        state.countdown = 0;
        unforce(level, state);
        EnderDragonFightAccessor fight = acc(level);
        if (fight != null) {
            fight.jjk$setDragonUUID(ouroboros.getUUID());
            fight.jjk$setTicksSinceDragonSeen(0);
        }
    }

    /**
     * Mort du boss : si le combat n'est pas déjà plié, ouvre le portail de
     * sortie, pose l'œuf la première fois, marque le combat gagné et donne
     * l'avancement {@code end/kill_dragon}.
     */
    static void onKilled(ServerLevel level, Ouroboros ouroboros) {
        EnderDragonFightAccessor fight = acc(level);
        State state = state(level);
        // The boss reference and countdown are cleared even when there is no fight or it is
        // already won, so no stale boss remains in the state.
        state.boss = null;
        state.countdown = 0;
        if (fight == null || fight.jjk$dragonKilled()) return;

        ServerBossEvent bossEvent = fight.jjk$dragonEvent();
        bossEvent.setProgress(0f);
        bossEvent.setVisible(false);
        bossEvent.setDarkenScreen(false);

        // Comme à la mort du dragon : le portail s'ouvre, une passerelle
        // apparaît, et la première fois l'œuf est posé sur le podium.
        fight.jjk$spawnExitPortal(true);
        fight.jjk$spawnNewGateway();
        // The egg is placed only on the first win; previouslyKilled is set just after, so later
        // wins skip it.
        if (!fight.jjk$previouslyKilled()) {
            BlockPos egg = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING,
                    EnderDragonFight.getPodiumLocation(fight.jjk$origin()));
            level.setBlockAndUpdate(egg, Blocks.DRAGON_EGG.defaultBlockState());
        }
        fight.jjk$setPreviouslyKilled(true);
        fight.jjk$setDragonKilled(true);
        ((EnderDragonFight) fight).setDirty();

        // Avancement vanilla, pour les joueurs de la barre et ceux à moins
        // de 200 blocs du boss.
        AdvancementHolder advancement = level.getServer().getAdvancements()
                .get(Identifier.withDefaultNamespace("end/kill_dragon"));
        if (advancement != null) {
            // Players in the bar and players within 200 blocks of the boss each get every
            // criterion. A player in both groups is awarded twice, and award on an already granted
            // criterion changes nothing.
            for (ServerPlayer player : bossEvent.getPlayers()) {
                for (String criterion : advancement.value().criteria().keySet()) {
                    player.getAdvancements().award(advancement, criterion);
                }
            }
            for (ServerPlayer player : level.players()) {
                if (player.distanceToSqr(ouroboros) < 200 * 200.0) {
                    for (String criterion : advancement.value().criteria().keySet()) {
                        player.getAdvancements().award(advancement, criterion);
                    }
                }
            }
        }
        JJK.LOGGER.info("[EndBoss] Ouroboros of the Void is dead: exit portal open");
    }

    /**
     * Réarme le combat : retire les boss de combat, referme le portail de
     * sortie et réaffiche la barre.
     */
    static void resetFight(ServerLevel level) {
        EnderDragonFightAccessor fight = acc(level);
        if (fight == null) { return; }
        State state = state(level);
        // The held boss is discarded first; the search below catches any other unadopted fight
        // bosses still loaded.
        if (state.boss != null) state.boss.discardQuietly();
        // Les boss de combat non adoptés encore présents dans la dimension
        // sont retirés aussi.
        for (Ouroboros servant : level.getEntities(ModEntities.OUROBOROS.get(),
                e -> !e.isRemoved() && e.fightBoss && !e.owned())) {
            servant.discardQuietly();
        }
        state.boss = null;
        state.away = null;
        unforce(level, state);
        state.countdown = 0;
        // Clearing dragonKilled lets tick run the countdown again, since it returns early while
        // the fight is marked won.
        fight.jjk$setDragonKilled(false);
        fight.jjk$spawnExitPortal(false);
        ServerBossEvent bossEvent = fight.jjk$dragonEvent();
        bossEvent.setVisible(true);
        ((EnderDragonFight) fight).setDirty();
    }

    /** Debug : ramène le délai restant à `ticks` (ignoré s'il reste moins). */
    static void skipCountdown(ServerLevel level, int ticks) {
        State state = state(level);
        // Max keeps this from moving the countdown backwards. For example, ticks = 40 sets the
        // count to at least 260, leaving 40 ticks; it also starts a countdown from 0, skipping the
        // altar check.
        state.countdown = Math.max(state.countdown, 300 - ticks);
    }

    @Nullable
    public static Vec3 debugEruptSite(ServerLevel level) { return state(level).eruptAt; }

    public static int debugCountdown(ServerLevel level) { return state(level).countdown; }

    /** Compte à rebours en cours, en ticks (0 = aucun). */
    static int countdown(ServerLevel level) { return state(level).countdown; }

    /** Le boss-combat de cette dimension ({@code fightBoss}), à défaut
        n'importe quel Ouroboros présent, ou {@code null}. */
    @Nullable
    public static Ouroboros boss(ServerLevel level) {
        State state = state(level);
        // A held boss that has been removed is ignored here but not cleared; tick handles clearing
        // it.
        if (state.boss != null && !state.boss.isRemoved()) return state.boss;
        List<? extends Ouroboros> found = level.getEntities(ModEntities.OUROBOROS.get(),
                e -> !e.isRemoved() && e.fightBoss);
        // If no fightBoss is present, this falls back to any Ouroboros, servants included.
        if (found.isEmpty()) found = level.getEntities(ModEntities.OUROBOROS.get(), e -> !e.isRemoved());
        return found.isEmpty() ? null : found.getFirst();
    }

    /** Le combat a été plié. Lecture seule, pour le debug. */
    public static boolean debugKilled(ServerLevel level) {
        EnderDragonFightAccessor fight = acc(level);
        return fight != null && fight.jjk$dragonKilled();
    }
}
