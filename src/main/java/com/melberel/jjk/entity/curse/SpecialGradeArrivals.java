package com.melberel.jjk.entity.curse;

import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.sorcerer.Grade;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * S-grade NATURAL pacing: the arrival of an S-grade announces itself (a bolt where it appears)
 * instead of spawning quietly.
 *
 * <p>The world waits out a grace period; after that each unowned S-grade spawn sets a per-player
 * cooldown, and nobody within reach of a fresh arrival may draw another for two days.</p>
 *
 * <p>Only natural, chunk-generation and event spawns are policed.</p>
 */
@EventBusSubscriber(modid = "jjk")
public final class SpecialGradeArrivals {
    public static final long DAY = 24000L;
    public static final long COOLDOWN = 2L * DAY;
    public static final double NEAR = 160.0; // blocks: "you count as there"
    public static final double BOLT_RANGE = 256.0;
    private static final String ARRIVED = "jjk_arrived";

    // Domain colours of the named S-grade arrivals; everything else strikes violet.
    public static final int JOGO_COLOR = 0xFF5A1E;   // volcano orange
    public static final int HANAMI_COLOR = 0x46E86E;  // overgrowth green
    public static final int DAGON_COLOR = 0x2ED3F0;   // sea blue
    public static final int MAHITO_COLOR = 0xB4C3D6;  // soul pale
    public static final int OTHER_COLOR = 0xA050FF;   // violet

    private SpecialGradeArrivals() {}

    @SubscribeEvent
    public static void onPayloads(RegisterPayloadHandlersEvent event) {
        event.registrar("jjk-arrival-1")
                .playToClient(ArrivalBoltPayload.TYPE, ArrivalBoltPayload.CODEC);
    }

    // ------------------------------------------------------------------ gating

    /** Overworld day count: the clock the grace and cooldown are measured on. */
    public static long worldDays(ServerLevel level) {
        ServerLevel overworld = level.getServer().overworld();
        // Integer division rounds down: tick 47999 is day 1 and tick 48000 is day 2.
        return overworld.getGameTime() / DAY;
    }

    public static boolean graceOver(ServerLevel level) {
        return worldDays(level) >= Config.SPECIAL_GRADE_GRACE_DAYS.get();
    }

    /** The natural-pacing policy, as a pure question. */
    public static boolean allowNatural(ServerLevel level, BlockPos pos) {
        return denyReason(level, pos) == null;
    }

    /**
     * Why an arrival at {@code pos} would be refused, or {@code null} to allow it. Grace period
     * first, then the cooldown of any player close enough to the place.
     */
    public static String denyReason(ServerLevel level, BlockPos pos) {
        if (!graceOver(level)) {
            return "grace";
        }
        // Every dimension reads the overworld clock, so grace and cooldown advance together
        // everywhere and match the times kept in the overworld's saved data.
        long now = level.getServer().overworld().getGameTime();
        Data data = data(level);
        // Compares squared distances, so NEAR = 160 becomes 25600 and no square root is needed.
        double r2 = NEAR * NEAR;
        // Only players in this level are checked, but their times are shared across dimensions:
        // one nearby player still cooling down refuses the arrival for everyone.
        for (ServerPlayer p : level.players()) {
            if (p.distanceToSqr(Vec3.atCenterOf(pos)) > r2) {
                continue;
            }
            long last = data.last(p);
            // A stored -1 means the player never had an arrival. With COOLDOWN = 48000 ticks, an
            // arrival recorded at tick 10000 blocks players near it until tick 58000.
            if (last >= 0 && now - last < COOLDOWN) {
                return "cooldown";
            }
        }
        return null;
    }

    public static void recordArrival(ServerLevel level, Vec3 pos) {
        long now = level.getServer().overworld().getGameTime();
        Data data = data(level);
        for (ServerPlayer p : level.players()) {
            if (p.distanceToSqr(pos) <= NEAR * NEAR) {
                data.set(p, now);
            }
        }
    }

    // ------------------------------------------------------------- detection

    /** Is {@code e} one of the recognisable S-grade arrivals we pace? */
    public static boolean governs(Entity e) {
        if (e instanceof CursedSpirit cs) {
            // Sukuna is excluded; any tamed S-grade is a player's now, not ours.
            return cs.kind().grade.atLeast(Grade.SPECIAL)
                    && cs.kind() != SpiritKind.SUKUNA
                    && !cs.isOwned();
        }
        // URAUME is the only sorcerer NPC that is paced.
        return e instanceof SorcererNpc npc && npc.kind() == NpcKind.URAUME;
    }

    /** Arrivals that count as natural: natural, chunk-generation and event spawns. */
    private static boolean natural(EntitySpawnReason reason) {
        return reason == EntitySpawnReason.NATURAL
                || reason == EntitySpawnReason.CHUNK_GENERATION
                || reason == EntitySpawnReason.EVENT;
    }

    public static int colorOf(Entity e) {
        if (e instanceof CursedSpirit cs) {
            return switch (cs.kind()) {
                case JOGO -> JOGO_COLOR;
                case HANAMI -> HANAMI_COLOR;
                case DAGON -> DAGON_COLOR;
                case MAHITO -> MAHITO_COLOR;
                default -> OTHER_COLOR;
            };
        }
        return OTHER_COLOR;
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onJoin(EntityJoinLevelEvent event) {
        // Entities loaded from disk already arrived once; skipping them keeps a chunk reload from
        // cancelling or re-announcing an existing S-grade. Running at LOW priority lets earlier
        // handlers cancel first, and a cancelled join is left alone.
        if (event.loadedFromDisk() || event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (!(event.getEntity() instanceof Mob mob) || !governs(mob) || !natural(mob.getSpawnType())) {
            return;
        }
        // The flag lives in the mob's persistent data, so a mob that rejoins a level (for example
        // after a dimension change) is not re-checked, re-recorded or struck again.
        if (mob.getPersistentData().getBooleanOr(ARRIVED, false)) {
            return; // this mob's arrival was already handled once
        }
        String deny = denyReason(level, mob.blockPosition());
        if (deny != null) {
            JJK.LOGGER.debug("Special grade arrival refused ({}): {} at {}", deny,
                    mob.getType().getDescriptionId(), mob.blockPosition());
            event.setCanceled(true);
            return;
        }
        // Mark before recording and striking, so this mob is treated as arrived from here on.
        mob.getPersistentData().putBoolean(ARRIVED, true);
        // Every player within NEAR of the arrival gets the same timestamp, including players who
        // already had one.
        recordArrival(level, mob.position());
        JJK.LOGGER.debug("Special grade arrival: {} at {} (world day {})",
                mob.getType().getDescriptionId(), mob.blockPosition(), worldDays(level));
        if (Config.SPECIAL_GRADE_SPAWN_LIGHTNING.get()) {
            strike(level, mob.position(), colorOf(mob));
        }
    }

    /** One bolt at this spot, sent to every player within BOLT_RANGE. */
    public static void strike(ServerLevel level, Vec3 ground, int color) {
        // A fresh random seed goes with each bolt, so two strikes can differ even at the same spot
        // and colour.
        ArrivalBoltPayload payload = new ArrivalBoltPayload(ground, color, level.getRandom().nextLong());
        // A null excluded player means everyone within BOLT_RANGE receives the bolt, including
        // anyone standing on the spot.
        PacketDistributor.sendToPlayersNear(level, null, ground.x, ground.y, ground.z, BOLT_RANGE, payload);
    }

    // --------------------------------------------------------------------- overworld persistence

    private static Data data(ServerLevel level) {
        // Always resolves through the overworld, whatever level is passed in, so all dimensions
        // share one cooldown table.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(Data.TYPE);
    }

    /** Per-player last-granted-arrival time, in the overworld's saved data. */
    static final class Data extends SavedData {
        static final SavedDataType<Data> TYPE = new SavedDataType<>(JJK.id("special_grade_arrivals"),
                Data::new, CompoundTag.CODEC.xmap(Data::new, Data::tag));
        private final CompoundTag tag;

        Data() {
            this(new CompoundTag());
        }

        private Data(CompoundTag tag) {
            // The tag is copied on the way in and on the way out, so the codec and this object
            // never share one mutable tag.
            this.tag = tag.copy();
        }

        private CompoundTag tag() {
            return tag.copy();
        }

        long last(ServerPlayer p) {
            // Keys are player UUID strings, and -1 is returned when a player has no entry.
            return tag.getLongOr(p.getStringUUID(), -1L);
        }

        void set(ServerPlayer p, long time) {
            tag.putLong(p.getStringUUID(), time);
            setDirty();
        }

        void clear() {
            // The keys are copied first because removing entries while iterating the live key set
            // would change it underneath the loop.
            for (String k : List.copyOf(tag.keySet())) {
                tag.remove(k);
            }
            setDirty();
        }
    }

    /** Forgets every recorded arrival time. */
    public static void clearCooldowns(ServerLevel level) {
        data(level).clear();
    }
}
