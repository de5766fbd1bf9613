package com.melberel.jjk.world;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.entity.npc.SorcererNpc;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/** Which sorcerers live in a dojo: a weighted roll in which generic residents may repeat while a
 *  named resident appears at most once and is skipped if already present. Spawned sorcerers are
 *  persistent. */
public final class DojoRoster {
    /**
     * Search radius in blocks for looking up residents already present; this class never reads it
     * itself.
     */
    public static final double WORLD_RADIUS = 256.0;

    /** Relative weights over the resident roster. */
    private static final Map<NpcKind, Integer> WEIGHTS = new EnumMap<>(NpcKind.class);

    static {
        // A generic resident, so it can come up more than once in a roster. The generic kinds make
        // up 66 of the weights' total of 124.
        WEIGHTS.put(NpcKind.STUDENT, 34);
        WEIGHTS.put(NpcKind.GRADE_3, 20);
        WEIGHTS.put(NpcKind.GRADE_2, 9);
        WEIGHTS.put(NpcKind.GRADE_1, 3);
        // Each named resident drops out of later rolls once it is picked, so its weight only sets
        // how soon it tends to appear.
        for (NpcKind popular : new NpcKind[]{
                NpcKind.NOBARA, NpcKind.PANDA, NpcKind.INUMAKI}) WEIGHTS.put(popular, 8);
        for (NpcKind mid : new NpcKind[]{NpcKind.YUJI, NpcKind.MAKI, NpcKind.TODO, NpcKind.NANAMI})
            WEIGHTS.put(mid, 4);
        for (NpcKind rare : new NpcKind[]{NpcKind.MEGUMI, NpcKind.YUTA, NpcKind.CHOSO, NpcKind.NAOYA})
            WEIGHTS.put(rare, 2);
        WEIGHTS.put(NpcKind.GOJO, 1);
        WEIGHTS.put(NpcKind.MECHAMARU, 4);
        WEIGHTS.put(NpcKind.HANA, 2);
        for (NpcKind deep : new NpcKind[]{NpcKind.HAKARI, NpcKind.YUKI, NpcKind.RYU}) WEIGHTS.put(deep, 1);
        WEIGHTS.put(NpcKind.MIWA, 4);
        WEIGHTS.put(NpcKind.MEI_MEI, 2);
        WEIGHTS.put(NpcKind.UTAHIME, 3);
    }

    /** One weighted roll over the residents not in {@code taken}; falls back to a student. */
    public static NpcKind roll(RandomSource random, Set<NpcKind> taken) {
        int total = 0;
        // The total counts only residents still free to roll. With nothing taken it is 124, so a
        // student wins about 34 in 124 rolls.
        for (var entry : WEIGHTS.entrySet()) if (!taken.contains(entry.getKey())) total += entry.getValue();
        // Math.max keeps nextInt's bound at least 1 when every weighted kind is taken. The roll is
        // then 0, no entry is left to subtract, and the call falls through to a student.
        int roll = random.nextInt(Math.max(1, total));
        for (var entry : WEIGHTS.entrySet()) {
            if (taken.contains(entry.getKey())) continue;
            // The walk goes in EnumMap (enum declaration) order, so the same random state always
            // gives the same kind. The first entry that drives the roll below zero wins.
            roll -= entry.getValue();
            if (roll < 0) return entry.getKey();
        }
        // This is reached only when every weighted kind is taken.
        return NpcKind.STUDENT;
    }

    /** {@code count} rolls; a named resident is never picked twice. */
    public static List<NpcKind> roster(RandomSource random, int count, Set<NpcKind> taken) {
        // This is a copy, so the caller's set is never modified while names get added during the
        // loop.
        Set<NpcKind> used = EnumSet.noneOf(NpcKind.class);
        used.addAll(taken);
        List<NpcKind> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            NpcKind kind = roll(random, used);
            // Generic kinds are left out so they stay eligible. A named kind is added so it is
            // never picked twice in one roster.
            if (!kind.isGeneric()) used.add(kind);
            out.add(kind);
        }
        return out;
    }

    /** Named residents already present within {@code radius} of {@code pos}. */
    public static Set<NpcKind> namedNear(ServerLevelAccessor level, BlockPos pos, double radius) {
        // Only named kinds are collected, which is the form roster's taken set expects.
        Set<NpcKind> found = EnumSet.noneOf(NpcKind.class);
        try {
            for (SorcererNpc npc : level.getEntitiesOfClass(
                    SorcererNpc.class, new AABB(pos).inflate(radius))) {
                if (!npc.kind().isGeneric()) found.add(npc.kind());
            }
        } catch (RuntimeException ignored) {
            // If the entity scan fails, treat the area as empty.
        }
        // The result is empty both when no named resident is near and when the scan threw.
        return found;
    }

    /** Spawns one resident at {@code pos}; null if no entity was created or spawning failed. */
    @Nullable
    public static SorcererNpc spawn(
            ServerLevelAccessor level, BlockPos pos, NpcKind kind, RandomSource random) {
        try {
            // create may return null, for example when the entity type cannot be made in this
            // level.
            SorcererNpc npc = NpcSetup.type(kind).create(level.getLevel(), EntitySpawnReason.STRUCTURE);
            if (npc == null) return null;
            // The entity is centred on the block with a random yaw. Head and body rotation are
            // then matched so it does not visibly turn on its first tick.
            npc.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, random.nextFloat() * 360.0F, 0.0F);
            npc.setYHeadRot(npc.getYRot());
            npc.setYBodyRot(npc.getYRot());
            npc.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), EntitySpawnReason.STRUCTURE, null);
            // Without this, the naturally spawned NPC could despawn when players move away.
            npc.setPersistenceRequired();
            level.addFreshEntityWithPassengers(npc);
            return npc;
        } catch (RuntimeException e) {
            JJK.LOGGER.warn("Dojo sorcerer {} spawn failed at {}", kind.id, pos, e);
            return null;
        }
    }

    private DojoRoster() {}
}
