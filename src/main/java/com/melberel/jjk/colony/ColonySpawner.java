package com.melberel.jjk.colony;

import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.sorcerer.Grade;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps the colony populated. Every two seconds it tops up the area around each player with sorcerers
 * and cursed spirits, both close by and further out where the player can see them.
 * <p>
 * Everything spawned is tagged {@code jjk_colony}; tagged mobs far from every player are discarded.
 */
public final class ColonySpawner {

    /** Radius around a player within which mobs count toward the near cap. */
    public static final int RANGE = 80;
    /** Colony mobs further than this from every player are discarded. */
    public static final int FORGET = 192;
    /** Percentage of spawns that are people; the rest are curses. */
    public static final int NPC_SHARE = 60;

    /** Distance band for far groups, which only spawn where the player has line of sight. */
    public static final int FAR_MIN = 64;
    public static final int FAR_MAX = 120;
    /** Outer edge of the ring in which colony mobs count as far away. */
    public static final int VIEW = 160;
    /** Ticks between top-ups. */
    static final int EVERY = 40;

    /** Persistent-data flag marking every mob this spawner brought in. */
    public static final String TAG = "jjk_colony";
    /**
     * Both pools are built on first use and cleared by reset, so weight or config changes take
     * effect after the next reset.
     */
    @Nullable
    private static List<Pick> npcs;
    @Nullable
    private static List<Pick> curses;
    /** Mobs placed since the last reset. */
    public static int spawned;

    public record Pick(@Nullable NpcKind npc, @Nullable SpiritKind curse, int weight) {}

    /** Kinds that never spawn as colony wanderers. */
    static final Set<NpcKind> NO_NPC = EnumSet.of(NpcKind.KOGANE, NpcKind.RIKO, NpcKind.HAIBARA, NpcKind.WINDOW);
    static final Set<NpcKind> CAST = EnumSet.of(
            NpcKind.REGGIE, NpcKind.CHARLES, NpcKind.DAIDO, NpcKind.KIRARA, NpcKind.TAKABA, NpcKind.URO,
            NpcKind.RYU, NpcKind.HAKARI, NpcKind.KASHIMO, NpcKind.HANA, NpcKind.YUTA, NpcKind.YUJI,
            NpcKind.MEGUMI, NpcKind.PANDA, NpcKind.MAKI_AWAKENED, NpcKind.HAZENOKI, NpcKind.DHRUV);

    private ColonySpawner() {}

    /**
     * Clearing the pools here makes curseAllowed, and so the special-only setting, be read again
     * on the next draw.
     */
    static void reset() {
        spawned = 0;
        curses = null;
        npcs = null;
    }

    /** Whether only Special Grade curses may wander the colony; true if the config can't be read. */
    public static boolean specialOnly() {
        try {
            return Config.COLONY_SPECIAL_GRADE_ONLY.get();
        } catch (RuntimeException e) {
            return true;
        }
    }

    /**
     * Transfigured humans and roaches stay exempt from the Special Grade rule, though curseAllowed
     * still keeps them off the streets.
     */
    public static boolean blockedHere(SpiritKind k) {
        return specialOnly() && !k.grade.atLeast(Grade.SPECIAL)
                && k != SpiritKind.TRANSFIGURED && k != SpiritKind.KUROURUSHI_ROACH;
    }

    public static boolean curseAllowed(SpiritKind k) {
        // Outbreak, stationary and a few special kinds never wander the streets.
        return !blockedHere(k) && !k.isOutbreak() && k != SpiritKind.SUKUNA && !k.isStationary()
                && k != SpiritKind.TRANSFIGURED && k != SpiritKind.KUROURUSHI_ROACH
                && k != SpiritKind.MANTA && k != SpiritKind.DROWNED_BRIDE;
    }

    // --- The draw -----------------------------------------------------------------------------
    // Weighted toward generic sorcerers and low-grade curses.

    static final Set<NpcKind> BACKGROUND = EnumSet.of(NpcKind.HABA, NpcKind.HANYU);

    /**
     * Named characters weigh 4 up to level 22, dropping to 1 past level 36, and count double if in
     * CAST; a level-30 CAST member weighs 6.
     */
    static int npcWeight(NpcKind k) {
        if (BACKGROUND.contains(k)) return 10;
        if (k.isGeneric()) return switch (k) { case STUDENT -> 10; case GRADE_3, GRADE_2 -> 12; case GRADE_1 -> 8; default -> 14; };
        int w = k.level <= 22 ? 4 : k.level <= 30 ? 3 : k.level <= 36 ? 2 : 1;
        return CAST.contains(k) ? w * 2 : w;
    }

    static int curseWeight(SpiritKind k) {
        int w = switch (k.grade) {
            case UNGRADED, GRADE_4, GRADE_3 -> 8;
            case GRADE_2 -> 6;
            case SEMI_GRADE_1 -> 4;
            case GRADE_1 -> 3;
            default -> 1;
        };
        // Huge kinds are halved but kept at least 1, so a Special Grade huge curse still weighs 1,
        // not 0.
        if (k.isHuge()) w = Math.max(1, w / 2);
        if (k == SpiritKind.KUROURUSHI) w *= 2;
        return w;
    }

    public static List<Pick> npcs() {
        if (npcs == null) {
            List<Pick> l = new ArrayList<>();
            for (NpcKind k : NpcKind.values()) if (!NO_NPC.contains(k)) l.add(new Pick(k, null, npcWeight(k)));
            npcs = l;
        }
        return npcs;
    }

    public static List<Pick> curses() {
        if (curses == null) {
            List<Pick> l = new ArrayList<>();
            for (SpiritKind k : SpiritKind.values()) if (curseAllowed(k)) l.add(new Pick(null, k, curseWeight(k)));
            curses = l;
        }
        return curses;
    }

    /**
     * Picks a pool entry with chance weight/total; with weights 8, 6 and 1, a roll of 13 lands on
     * the second entry.
     */
    static Pick roll(List<Pick> pool, RandomSource r) {
        int total = 0;
        for (Pick p : pool) total += p.weight;
        // Guards against an all-zero total; nextInt needs a positive bound.
        int n = r.nextInt(Math.max(1, total));
        for (Pick p : pool) { n -= p.weight; if (n < 0) return p; }
        // Reached only when the roll passes every weight, as with zero total; an empty pool throws
        // here.
        return pool.getFirst();
    }

    // --- The loop -----------------------------------------------------------------------------

    /** Whether an entity is a living combatant: any sorcerer NPC, or a cursed spirit nobody owns. */
    public static boolean fighter(net.minecraft.world.entity.Entity e) {
        return e.isAlive() && (e instanceof com.melberel.jjk.entity.npc.SorcererNpc
                || e instanceof CursedSpirit cs && !cs.isOwned());
    }

    public static int cap() {
        try { return Config.COLONY_FIGHTERS_NEAR.get(); } catch (RuntimeException e) { return 24; }
    }

    public static int max() {
        try { return Config.COLONY_FIGHTERS_MAX.get(); } catch (RuntimeException e) { return 144; }
    }

    /** Tops up the fighters around every living, non-spectating player. */
    static void tick(ServerLevel level) {
        int t = level.getServer().getTickCount();
        // Runs once every 40 ticks at offset 23, away from other work keyed to tick 0.
        if (t % EVERY != 23) return;
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer p : level.players()) if (p.isAlive() && !p.isSpectator()) players.add(p);
        if (players.isEmpty()) return;

        int made = 0;
        List<Entity> ours = new ArrayList<>();
        // Collects every live tagged entity in the level, so both cleanup and the colony-wide cap
        // see all players' mobs together.
        for (Entity m : level.getAllEntities()) if (m.getPersistentData().getBooleanOr(TAG, false) && m.isAlive()) ours.add(m);
        // Every ten seconds, colony mobs far from every player are discarded.
        if (t % (EVERY * 5) == 23) for (Entity m : ours) {
            boolean near = false;
            for (ServerPlayer p : players) if (p.distanceToSqr(m) < FORGET * FORGET) near = true;
            if (!near) m.discard();
        }
        // Stop once the colony as a whole is full.
        int cap = cap();
        // The colony-wide limit grows by cap per player plus 4 but never passes max(); with 24 and
        // two players it is 52.
        if (ours.size() >= Math.min(max(), cap * players.size() + 4)) return;

        RandomSource r = level.getRandom();
        for (ServerPlayer p : players) {
            // Count colony mobs in the far ring around this player.
            int far = 0;
            // Uses horizontal distance, so height differences don't take a mob out of the ring.
            for (Entity m : ours) { double d = Math.hypot(m.getX() - p.getX(), m.getZ() - p.getZ());
                if (d >= 56 && d <= VIEW) far++; }
            // Keeps about a quarter of the cap visible in the far ring, at most three at a time;
            // with cap 24 that is 6.
            if (far < cap / 4) made += spawnGroup(level, p, Math.min(3, cap / 4 - far), r, FAR_MIN, FAR_MAX);
            // The near count includes every Mob within 80 blocks, not only colony ones, so animals
            // and other mobs take up room too.
            int near = level.getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(RANGE),
                    Entity::isAlive).size();
            if (near < cap) {
                made += spawnGroup(level, p, Math.min(3, cap - near), r, 24, 56);
                // Well short of the cap: add a second group.
                if (cap - near > 6) made += spawnGroup(level, p, 3, r, 24, 56);
            }
        }
        if (made > 0) JJK.devLog("[Colony] {} fighters turned up ({} in all)", made, ours.size() + made);
    }

    /** Spawns up to n mobs around one street or field spot between min and max blocks from the player;
     *  returns how many arrived. */
    static int spawnGroup(ServerLevel level, ServerPlayer p, int n, RandomSource r, int min, int max) {
        // Far groups are told apart only by their minimum distance, so the 24-56 near band never
        // needs line of sight.
        boolean far = min >= FAR_MIN;
        // Sometimes try open country first; far groups do so more often.
        BlockPos at = r.nextInt(far ? 2 : 4) == 0 ? fieldSpot(level, p, r, min, max) : null;
        if (at == null) at = streetSpot(level, p, r, min, max);
        if (at == null) at = fieldSpot(level, p, r, min, max);
        if (at == null) return 0;
        int made = 0;
        for (int i = 0; i < n; i++) {
            // Followers scatter up to 4 blocks either way on x and z but keep the leader's height;
            // a spot that turns out blocked just fails that one spawn.
            BlockPos q = i == 0 ? at : at.offset(r.nextInt(9) - 4, 0, r.nextInt(9) - 4);
            if (spawnOne(level, q, r) != null) made++;
        }
        return made;
    }

    /** A standable spot on a road between min and max blocks from the player, at least 16 blocks from
     *  every player. Far spots must also be in the player's line of sight. */
    @Nullable
    static BlockPos streetSpot(ServerLevel level, ServerPlayer p, RandomSource r, int min, int max) {
        long seed = level.getSeed();
        // Must match the 80-block city grid, or the snapped spots miss the roads.
        final int cell = 80;
        for (int tries = 0; tries < 8; tries++) {
            double a = r.nextDouble() * Math.PI * 2;
            double d = min + r.nextDouble() * (max - min);
            int x = (int) Math.floor(p.getX() + Math.cos(a) * d), z = (int) Math.floor(p.getZ() + Math.sin(a) * d);
            // Snap to the nearest grid line on one axis and step a few blocks to one side of it.
            int lane = r.nextBoolean() ? 2 + r.nextInt(3) : -3 - r.nextInt(3);
            // Math.round of x/80 picks the closest grid line; with x 157 and lane 3 the spot
            // becomes x 163.
            if (r.nextBoolean()) x = Math.round(x / (float) cell) * cell + lane; else z = Math.round(z / (float) cell) * cell + lane;
            // Chunks that aren't entity-ticking are skipped, so mobs only appear where they will
            // move at once.
            if (!Colony.insideBound(new Vec3(x, 64, z)) || !ColonyCity.isRoad(seed, x, z)
                    || !level.isPositionEntityTicking(new BlockPos(x, 64, z))) continue;
            BlockPos q = null;
            // Only looks between y 66 and 63, so roads far from that height never yield a spot.
            for (int y = 66; y >= 63; y--) { // find open air above solid ground near street level
                BlockPos c = new BlockPos(x, y, z);
                if (level.getBlockState(c.below()).isSolid() && level.getBlockState(c).getCollisionShape(level, c).isEmpty()
                        && level.getBlockState(c.above()).getCollisionShape(level, c.above()).isEmpty()) { q = c; break; }
            }
            if (q == null) continue;
            if (min >= FAR_MIN && !seen(level, p, q)) continue;
            boolean crowded = false;
            // Any player within 16 blocks rules the spot out, not only the one being served.
            for (ServerPlayer o : level.players()) if (o.distanceToSqr(q.getX(), q.getY(), q.getZ()) < 16 * 16.0) crowded = true;
            if (!crowded) return q;
        }
        return null;
    }

    /** A standable spot on dry natural ground outside the city, between min and max blocks from the
     *  player and at least 16 blocks from every player. Far spots must also be in the player's sight. */
    @Nullable
    static BlockPos fieldSpot(ServerLevel level, ServerPlayer p, RandomSource r, int min, int max) {
        long seed = level.getSeed();
        final int cell = 80;
        for (int tries = 0; tries < 8; tries++) {
            double a = r.nextDouble() * Math.PI * 2;
            double d = min + r.nextDouble() * (max - min);
            int x = (int) Math.floor(p.getX() + Math.cos(a) * d), z = (int) Math.floor(p.getZ() + Math.sin(a) * d);
            int cx = Math.floorDiv(x, cell), cz = Math.floorDiv(z, cell);
            if (!Colony.insideBound(new Vec3(x, 64, z))
                    || !level.isPositionEntityTicking(new BlockPos(x, 64, z))) continue;
            // Countryside only; cell row 2 is left out as well.
            if (ColonyCity.urban(seed, cx, cz) || cz == 2) continue;
            // The surface ignoring leaves is used, so mobs stand on the ground below trees, not on
            // canopies.
            BlockPos q = new BlockPos(x, level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
            // Rejects surfaces above y 76, spots over water, and any spot without two blocks of
            // headroom.
            if (q.getY() > 76 || !level.getFluidState(q.below()).isEmpty()
                    || !(level.getBlockState(q.below()).isSolid())
                    || !level.getBlockState(q).getCollisionShape(level, q).isEmpty()
                    || !level.getBlockState(q.above()).getCollisionShape(level, q.above()).isEmpty()) continue;
            if (min >= FAR_MIN && !seen(level, p, q)) continue;
            boolean crowded = false;
            for (ServerPlayer o : level.players()) if (o.distanceToSqr(q.getX(), q.getY(), q.getZ()) < 16 * 16.0) crowded = true;
            if (!crowded) return q;
        }
        return null;
    }

    /** Whether the player has a clear line of sight to a spot. */
    public static boolean seen(ServerLevel level, ServerPlayer p, BlockPos pos) {
        // Aims 1.4 blocks above the block's floor, about a mob's chest, so low walls don't hide a
        // spot whose mob would still be visible.
        Vec3 to = Vec3.atBottomCenterOf(pos).add(0, 1.4, 0);
        // Uses visual shapes, so glass doesn't block the view.
        return level.clip(new net.minecraft.world.level.ClipContext(p.getEyePosition(), to,
                net.minecraft.world.level.ClipContext.Block.VISUAL,
                net.minecraft.world.level.ClipContext.Fluid.NONE, p)).getType()
                == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    /** Whether a spot lies outside the city's urban 80-block cells. */
    public static boolean countryside(ServerLevel level, BlockPos pos) {
        return !ColonyCity.urban(level.getSeed(),
                Math.floorDiv(pos.getX(), 80),
                Math.floorDiv(pos.getZ(), 80));
    }

    /** @return a tagged mob at {@code pos}, or {@code null} if four draws all failed to place one. */
    @Nullable
    public static Mob spawnOne(ServerLevel level, BlockPos pos, RandomSource r) {
        // Under peaceful rules every draw is a person, since curse() refuses all spawns then.
        boolean person = r.nextInt(100) < NPC_SHARE || com.melberel.jjk.entity.curse.PeacefulRules.on(level);
        // A refused draw, such as a named character already nearby, is redrawn up to four times
        // before giving up.
        for (int tries = 0; tries < 4; tries++) {
            List<Pick> pool = person ? npcs() : curses();
            Pick pick = roll(pool, r);
            Mob mob = pick.npc != null ? npc(level, pos, pick.npc) : curse(level, pos, pick.curse);
            if (mob != null) return mob;
        }
        return null;
    }

    @Nullable
    static Mob npc(ServerLevel level, BlockPos pos, NpcKind kind) {
        // A named character doesn't spawn within 256 blocks of one already there.
        if (!kind.isGeneric() && com.melberel.jjk.world.DojoRoster.namedNear(level, pos, 256).contains(kind)) return null;
        var type = com.melberel.jjk.entity.npc.NpcSetup.type(kind);
        // Uraume spawns with the TRIGGERED reason, like Special Grade curses.
        return place(level, pos, type, kind == NpcKind.URAUME ? EntitySpawnReason.TRIGGERED : EntitySpawnReason.NATURAL);
    }

    @Nullable
    static Mob curse(ServerLevel level, BlockPos pos, SpiritKind kind) {
        // Peaceful rules allow no curses.
        if (com.melberel.jjk.entity.curse.PeacefulRules.on(level)) return null;
        // A Special Grade kind won't spawn within 256 blocks of another of its kind, nor past the
        // colony's Special Grade cap.
        boolean special = kind.grade.atLeast(Grade.SPECIAL);
        if (special) {
            // Looks at any cursed spirit of this kind within 256 blocks, owned or not, tagged or
            // not.
            if (!level.getEntitiesOfClass(CursedSpirit.class, new AABB(pos).inflate(256),
                    c -> c.kind() == kind).isEmpty()) return null;
            if (Colony.specialGradeCapped(level, Vec3.atBottomCenterOf(pos), null)) return null;
        }
        return place(level, pos, ModEntities.spirit(kind),
                special ? EntitySpawnReason.TRIGGERED : EntitySpawnReason.NATURAL);
    }

    @Nullable
    private static <T extends Mob> T place(ServerLevel level, BlockPos pos, net.minecraft.world.entity.EntityType<T> type,
                                           EntitySpawnReason reason) {
        // Checked before the mob is created, so a blocked spot costs no entity.
        if (!level.noCollision(type.getSpawnAABB(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5))) return null;
        try {
            T mob = type.create(level, reason);
            if (mob == null) return null;
            mob.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, level.getRandom().nextFloat() * 360, 0);
            mob.setYHeadRot(mob.getYRot());
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), reason, null);
            // The tag goes on before the mob joins the level, so the next tick's count and cleanup
            // always include it.
            mob.getPersistentData().putBoolean(TAG, true);
            // Count only mobs that actually made it into the level.
            level.addFreshEntityWithPassengers(mob);
            // A mob can be refused or removed while being added, as by a spawn event, so presence
            // is checked by UUID before counting.
            if (mob.isRemoved() || level.getEntity(mob.getUUID()) == null) return null;
            spawned++;
            return mob;
        } catch (RuntimeException e) {
            com.melberel.jjk.JJK.LOGGER.warn("Colony spawn of {} failed at {}", type, pos, e);
            return null;
        }
    }
}
