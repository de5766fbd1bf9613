package com.melberel.jjk.technique.iceformation;

import com.melberel.jjk.entity.curse.SpecialGradeArrivals;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.util.Guard;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Nascimento natural de Uraume em biomas nevados do Overworld.
 *
 * <p>A cada 60s (1200 ticks), para cada jogador num bioma nevado, com chance rara, um Uraume surge a ~24–36 blocos
 * fora do campo de visão do jogador, desde que não haja outro Uraume por perto.
 */
@EventBusSubscriber(modid = "jjk")
public final class UraumeSpawns {
    private UraumeSpawns() {}

    /** Chance por jogador, por ciclo (1 em N a cada 60s). */
    public static final int CHANCE = 40;
    /** Raio em torno do jogador em que outro Uraume impede um novo nascimento natural. */
    public static final double SPACING = 256.0;

    /** Tenta o nascimento natural a cada 60s, por jogador num bioma nevado. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        Guard.accept("UraumeSpawns.onServerTick", event, UraumeSpawns::onServerTickBody);
    }

    private static void onServerTickBody(final ServerTickEvent.Post event) {
        // Fires once per 1200 ticks (60s), on ticks 611, 1811, 3011 and so on, to avoid landing on
        // the same tick as other 1200-tick cycles.
        if (event.getServer().getTickCount() % 1200 != 611) return; // ~60s, defasado dos outros ciclos
        ServerLevel level = event.getServer().getLevel(Level.OVERWORLD);
        if (level == null
                || !level.getGameRules().get(GameRules.SPAWN_MOBS)
                || level.getDifficulty() == Difficulty.PEACEFUL) return;
        for (ServerPlayer p : level.players()) {
            if (p.isCreative() || p.isSpectator()) continue;
            // The cheap random roll runs before the biome lookup and entity search; at 1 in 40 per
            // minute a player waits about 40 minutes on average.
            if (level.getRandom().nextInt(CHANCE) != 0) continue;
            if (!snowy(level, p.blockPosition())) continue;
            if (!SpecialGradeArrivals.allowNatural(level, p.blockPosition())) continue;
            // não surge outro se já há um Uraume por perto
            boolean exists = !level.getEntitiesOfClass(SorcererNpc.class,
                    new AABB(p.blockPosition()).inflate(256), n -> n.kind() == NpcKind.URAUME).isEmpty();
            if (exists) continue;
            spawnNear(level, p);
        }
    }

    /** Temperatura base abaixo da qual o bioma conta como nevado. */
    static final float SNOWY = 0.1f;

    public static boolean snowy(ServerLevel level, BlockPos pos) {
        return level.getBiome(pos).value().getBaseTemperature() < SNOWY;
    }

    /**
     * Faz surgir um Uraume a ~24–36 blocos de [p], atrás do jogador, fora do campo de visão. Procura um ponto com
     * solo sólido e dois blocos de ar em cima; até 12 tentativas.
     */
    @Nullable
    public static SorcererNpc spawnNear(ServerLevel level, ServerPlayer p) {
        RandomSource r = level.getRandom();
        Vec3 look = p.getLookAngle();
        for (int attempt = 0; attempt < 12; attempt++) {
            double a = r.nextDouble() * Math.PI * 2;
            Vec3 off = new Vec3(Math.cos(a), 0, Math.sin(a));
            // só direções atrás do olhar (dot <= -0.1, ~95° ou mais); frente e laterais são rejeitadas
            if (off.dot(new Vec3(look.x, 0, look.z)) > -0.1) continue;
            // Distance is uniform in [24, 36); for example, angle 180° and d = 30 put the spot 30
            // blocks along -x.
            double d = 24 + r.nextDouble() * 12;
            int x = (int) Math.floor(p.getX() + off.x * d);
            int z = (int) Math.floor(p.getZ() + off.z * d);
            // The heightmap gives the first free y above the top motion-blocking, non-leaf block,
            // so at is the standing spot and at.below() is the ground.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos at = new BlockPos(x, y, z);
            if (!level.getBlockState(at.below()).isSolidRender()
                    || !level.getBlockState(at).isAir()
                    || !level.getBlockState(at.above()).isAir()) continue;
            return spawnAt(level, Vec3.atBottomCenterOf(at), EntitySpawnReason.NATURAL);
        }
        // Returns null when all 12 attempts miss, from bad direction or bad ground; the caller
        // ignores the result.
        return null;
    }

    /** Coloca um Uraume em [pos], com direção aleatória, e toca os efeitos de chegada. */
    @Nullable
    public static SorcererNpc spawnAt(ServerLevel level, Vec3 pos, EntitySpawnReason reason) {
        // create may return null, for example if the type is disabled, so the caller must handle a
        // null result.
        SorcererNpc npc = NpcSetup.type(NpcKind.URAUME).create(level, reason);
        if (npc == null) return null;
        // Yaw is random in [0, 360); head and body are set to the same yaw so the first rendered
        // frame does not turn.
        npc.snapTo(pos.x, pos.y, pos.z, level.getRandom().nextFloat() * 360f, 0);
        npc.setYHeadRot(npc.getYRot());
        npc.setYBodyRot(npc.getYRot());
        // finalizeSpawn runs before addFreshEntity so the NPC enters the world already set up.
        npc.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(pos)), reason, null);
        level.addFreshEntity(npc);
        Fx.spawn(level, ParticleTypes.SNOWFLAKE, pos.add(0, 1.0, 0), 40, 1.2, 0.12);
        Fx.spawn(level, ParticleTypes.CLOUD, pos.add(0, 0.4, 0), 10, 0.8, 0.04);
        Fx.fakeBlocks(
                level,
                pos.add(0, 0.3, 0),
                IceFormationTechnique.S_ICE,
                6,
                0.08f,
                0.3f,
                30,
                false);
        Sfx.play(level, pos, IceFormationTechnique.CRACKLE, 1.2f, 0.7f);
        return npc;
    }
}
