/*
 * Keeps one world-wide outbreak record as saved data and drives it from the server tick. While
 * idle it waits for enough players and the configured gap in days. It then rolls a curse kind and
 * a spot far from every player, and marks the outbreak active with a deadline. While active it
 * waits for a player to come near, then spawns the curse under a veil, re-drops the veil when
 * needed, and ends the outbreak at its deadline. The curse carries the outbreak id in its
 * persistent data, so stale copies are refused on load. Damage dealt to outbreak-kind curses is
 * tallied per player on the curse, and on death that tally splits the rewards.
 */
package com.melberel.jjk.games.outbreak;

import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.ability.CursedWeapons;
import com.melberel.jjk.entity.KillCredit;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.PeacefulRules;
import com.melberel.jjk.entity.curse.SpecialGradeArrivals;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.games.CullingGames;
import com.melberel.jjk.games.CullingNet;
import com.melberel.jjk.network.CullingMapPayload;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.registry.ModItems;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.util.Guard;
import com.melberel.jjk.veil.Veil;
import com.melberel.jjk.veil.VeilManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Random curse outbreaks: a strong curse appears out in the wilds, far
 * from every player, and stays for a limited number of days.
 */
@EventBusSubscriber(modid = "jjk")
public final class Outbreaks extends SavedData {
    public static final int EVERY_DAYS = 20;
    /**
     * Length of an outbreak; start multiplies it by DAY, so 5 days put endsAt 120000 ticks after
     * the start.
     */
    public static final int LASTS_DAYS = 5;

    /**
     * Minimum player distance for a spot: spot measures 1000 to 1250 blocks from one player and
     * rejects any point closer than 950 to any player.
     */
    public static final int DISTANCE = 1000;
    public static final int AREA     = 64;
    /**
     * Horizontal distance from the center column at which a player makes the curse spawn; height
     * is ignored.
     */
    public static final int TRIGGER  = 48;
    /** Radius of the veil dropped over the outbreak. */
    public static final int VEIL     = 56;

    /**
     * Ticks per in-game day, used for the day count in the tick and for the deadline.
     */
    static final long DAY = 24000L;
    /**
     * Persistent-data key on the spawned curse holding the outbreak id, compared against the
     * running id in onJoin and onDeath.
     */
    static final String TAG = "jjk_outbreak";
    /**
     * Persistent-data key for a compound that maps attacker UUID strings to the damage each one
     * has dealt.
     */
    static final String DAMAGE = "jjk_outbreak_damage";

    /**
     * spawned keeps arrive to a single run per outbreak; start and end both reset it.
     */
    boolean active, spawned;
    /**
     * endsAt is an overworld game time; the tick ends the outbreak once the current time reaches
     * it.
     */
    long id, endsAt;
    /**
     * Long.MIN_VALUE means no day has been recorded yet; the first qualifying check stores the
     * current day instead of starting, so the first outbreak waits a full gap.
     */
    long lastDay = Long.MIN_VALUE;
    /**
     * Holds a SpiritKind id string; an empty or unknown id makes kind() return null.
     */
    String kind = "";
    int x, z;
    @Nullable UUID boss;
    /**
     * Id of the veil dropped for the outbreak, -1 for none; save does not write it, so after a
     * reload it is -1 until a new veil is dropped.
     */
    transient int veil = -1;

    /**
     * Stored under the mod's "outbreaks" id and round-tripped through a CompoundTag by load and
     * save.
     */
    public static final SavedDataType<Outbreaks> TYPE = new SavedDataType<>(
            JJK.id("outbreaks"),
            Outbreaks::new,
            CompoundTag.CODEC.xmap(Outbreaks::load, Outbreaks::save));

    /**
     * Returns the server's single instance, creating an empty one on first use; every handler here
     * reads and changes that same object.
     */
    public static Outbreaks get(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Missing keys fall back to defaults, so an empty tag gives an inactive record with no
     * recorded day.
     */
    private static Outbreaks load(CompoundTag t) {
        Outbreaks o = new Outbreaks();
        o.active  = t.getBooleanOr("active", false);
        o.spawned = t.getBooleanOr("spawned", false);
        o.id      = t.getLongOr("id", 0L);
        o.endsAt  = t.getLongOr("ends", 0L);
        o.lastDay = t.getLongOr("last_day", Long.MIN_VALUE);
        o.kind    = t.getStringOr("kind", "");
        o.x       = t.getIntOr("x", 0);
        o.z       = t.getIntOr("z", 0);
        String b  = t.getStringOr("boss", "");
        // A malformed boss string is swallowed and leaves boss null rather than failing the whole
        // load.
        try { o.boss = b.isEmpty() ? null : UUID.fromString(b); }
        catch (IllegalArgumentException ignored) {}
        return o;
    }

    private CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putBoolean("active", active);
        t.putBoolean("spawned", spawned);
        t.putLong("id", id);
        t.putLong("ends", endsAt);
        t.putLong("last_day", lastDay);
        t.putString("kind", kind);
        t.putInt("x", x);
        t.putInt("z", z);
        // boss is left out when null; load reads the absent key as empty and restores null.
        if (boss != null) t.putString("boss", boss.toString());
        return t;
    }

    /**
     * Instances come only from TYPE's factory and from load.
     */
    private Outbreaks() {}

    /**
     * Scans the SpiritKind values for the stored id string and returns null when none matches.
     */
    @Nullable
    public SpiritKind kind() {
        for (SpiritKind k : SpiritKind.values()) if (k.id.equals(kind)) return k;
        return null;
    }

    public boolean active() { return active; }

    /**
     * The Y of 64 is fixed; only x and z carry meaning.
     */
    public BlockPos center() { return new BlockPos(x, 64, z); }

    /**
     * Covers every Grade without a default, and pairs of grades share a label; for example,
     * SEMI_GRADE_1 shows as "Grade 1".
     */
    static String gradeName(Grade g) {
        return switch (g) {
            case SPECIAL, SPECIAL_PLUS -> "Special Grade";
            case GRADE_1, SEMI_GRADE_1 -> "Grade 1";
            case GRADE_2 -> "Grade 2";
            case GRADE_3 -> "Grade 3";
            case UNGRADED, GRADE_4 -> "Grade 4";
        };
    }

    // ------------------------------------------------------------------
    // Radar. The running outbreak shows on the culling map together with
    // the ticks it has left.
    // ------------------------------------------------------------------

    static {
        // Adds the outbreak to the extra culling map markers.
        CullingNet.EXTRA_MARKERS.add(Outbreaks::markers);
    }

    /**
     * Gives at most one marker: only in the overworld, and only while an outbreak runs with a
     * known kind.
     */
    static List<CullingMapPayload.Marker> markers(ServerLevel level) {
        Outbreaks o = get(level.getServer());
        SpiritKind k = o.kind();
        if (!o.active || k == null || level.dimension() != Level.OVERWORLD) return List.of();
        // Ticks remaining, clamped at zero; for example, endsAt 130000 at time 100000 gives a
        // label of "outbreak:30000".
        long left = Math.max(0, o.endsAt - level.getServer().overworld().getGameTime());
        return List.of(new CullingMapPayload.Marker("outbreak:" + left, gradeName(k.grade), o.x, o.z, 2));
    }

    // ------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) { Guard.accept("Outbreaks.onServerTick", event, ev -> onServerTickBody(ev)); }

    private static void onServerTickBody(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        ServerLevel level = server.overworld();
        long now = level.getGameTime();
        // Does its work once every 20 ticks, at offset 13 of each cycle, rather than on every
        // tick.
        if (now % 20L != 13L) return;
        Outbreaks o = get(server);

        // Peaceful rules end any running outbreak and block new ones for as long as they hold.
        if (PeacefulRules.on(level)) {
            if (o.active) end(level, o, "peaceful");
            return;
        }

        // Whole days since time zero; for example, game time 500000 gives day 20.
        long day = now / DAY;
        if (!o.active) {
            if (!enoughPlayers(server)) return;
            // The first check with enough players only records the day and marks the data dirty.
            if (o.lastDay == Long.MIN_VALUE) { o.lastDay = day; o.setDirty(); return; }
            // The gap comes from config; with lastDay 10 and a setting of 20, the earliest start
            // is day 30.
            if (day - o.lastDay < Config.RAID_EVERY_DAYS.get()) return;
            // Only count the day once a spot is really found; otherwise
            // try again on the next check.
            if (start(level, o, null, null)) o.lastDay = day;
            return;
        }

        // The deadline is checked first, so an expired outbreak ends before any spawn or veil
        // work.
        if (now >= o.endsAt) { end(level, o, "time ran out"); return; }
        tickActive(level, o);
    }

    /**
     * Needs the raid toggle on, and at least the configured number of players from
     * CullingGames.online.
     */
    public static boolean enoughPlayers(MinecraftServer server) {
        return Config.RAIDS.get()
                && CullingGames.online(server).size() >= Config.RAID_MIN_PLAYERS.get();
    }

    /** Rolls an outbreak somewhere in the wilds and announces it. False = no spot. */
    public static boolean start(ServerLevel level, Outbreaks o,
                                @Nullable SpiritKind forced, @Nullable BlockPos near) {
        // forced and near let a caller fix the kind or the position; each one left null is rolled
        // instead.
        var r = level.getRandom();
        SpiritKind k = forced != null ? forced : pick(r);
        BlockPos at = near != null ? near : spot(level, r);
        // With no spot, the record is left untouched and false tells the tick to retry on its next
        // check.
        if (at == null) {
            JJK.devLog("[Outbreak] no spot {} blocks from every player", DISTANCE);
            return false;
        }

        o.active  = true;
        o.spawned = false;
        o.boss    = null;
        // Mixes game time with a random long, so a curse from an earlier outbreak is unlikely to
        // carry the new id.
        o.id      = level.getGameTime() ^ r.nextLong();
        o.kind    = k.id;
        o.x       = at.getX();
        o.z       = at.getZ();
        // For example, a start at time 100000 ends at 100000 + 5 × 24000 = 220000.
        o.endsAt  = level.getGameTime() + LASTS_DAYS * DAY;
        // Drops any old veil id; the new veil is set by arrive once the curse spawns.
        o.veil    = -1;
        o.setDirty();

        JJK.devLog("[Outbreak] {} outbreak ({}) at {} {} for {} days",
                gradeName(k.grade), k.id, o.x, o.z, LASTS_DAYS);

        // Every online player hears the bell.
        for (ServerPlayer p : CullingGames.online(level.getServer())) {
            Fx.sound(level, p.position(), SoundEvents.BELL_RESONATE, 0.8f, 0.6f);
            Fx.sound(level, p.position(), SoundEvents.WARDEN_HEARTBEAT, 1.0f, 0.5f);
        }
        return true;
    }

    static SpiritKind pick(RandomSource r) {
        // Majority grade 2-3, some grade 1, and the occasional Special Grade.
        int roll = r.nextInt(100);
        // Roll 0 to 39 gives Grade 3, 40 to 69 Grade 2, 70 to 89 Grade 1 and 90 to 99 Special: a
        // 40/30/20/10 percent split.
        Grade g = roll < 40 ? Grade.GRADE_3
                : roll < 70 ? Grade.GRADE_2
                : roll < 90 ? Grade.GRADE_1
                : Grade.SPECIAL;
        List<SpiritKind> pool = new ArrayList<>();
        // The kind is then chosen uniformly among the outbreak kinds of the rolled grade.
        for (SpiritKind k : SpiritKind.values()) if (k.isOutbreak() && k.grade == g) pool.add(k);
        return pool.get(r.nextInt(pool.size()));
    }

    /** A random column about 1000 blocks from every player, inside the border. */
    @Nullable
    static BlockPos spot(ServerLevel level, RandomSource r) {
        // Only this level's non-spectator players are counted; if there are none, no spot is
        // returned.
        List<ServerPlayer> players = new ArrayList<>(level.players());
        players.removeIf(Player::isSpectator);
        if (players.isEmpty()) return null;

        // Up to 24 attempts, each aimed from a randomly chosen player at a random angle.
        for (int tries = 0; tries < 24; tries++) {
            ServerPlayer from = players.get(r.nextInt(players.size()));
            double a = r.nextDouble() * Math.PI * 2;
            double d = DISTANCE + r.nextDouble() * 250;      // safely past the floor
            // The int cast truncates toward zero, moving the point by under one block.
            int x = (int) (from.getX() + Math.cos(a) * d);
            int z = (int) (from.getZ() + Math.sin(a) * d);
            boolean ok = true;
            for (ServerPlayer p : players)
                if (Math.hypot(p.getX() - x, p.getZ() - z) < DISTANCE - 50) ok = false;
            if (!ok) continue;
            // A point outside the world border also uses up one attempt; after 24 failures null is
            // returned.
            if (!level.getWorldBorder().isWithinBounds(x, z)) continue;
            return new BlockPos(x, 64, z);
        }
        return null;
    }

    static void tickActive(ServerLevel level, Outbreaks o) {
        SpiritKind k = o.kind();
        // A stored kind that no longer resolves ends the outbreak at once.
        if (k == null) { end(level, o, "unknown curse"); return; }

        if (!o.spawned) {                                    // spawns once a player comes within range
            for (ServerPlayer p : CullingGames.online(level.getServer())) {
                // Only non-spectators in this level count, measured horizontally to the center
                // column.
                if (p.level() != level || p.isSpectator()) continue;
                if (Math.hypot(p.getX() - o.x, p.getZ() - o.z) > TRIGGER) continue;
                // The first qualifying player triggers the spawn, and the loop stops there.
                arrive(level, o, k);
                return;
            }
            return;
        }

        // Keep the area warded while players are near the living curse.
        var b = o.boss == null ? null : level.getEntity(o.boss);
        if (b instanceof CursedSpirit cs && cs.isAlive()) {
            // Checks whether any veil covers the center column at the curse's current height.
            Veil v = VeilManager.containing(level, net.minecraft.world.phys.Vec3.atCenterOf(
                    new BlockPos(o.x, (int) cs.getY(), o.z)));
            // A new veil goes up only when none covers the center and some player is within 72
            // blocks of the curse; it lasts for the ticks left in the outbreak.
            if (v == null && level.getNearestPlayer(cs, 72) != null) {
                var nv = VeilManager.drop(level,
                        new net.minecraft.world.phys.Vec3(o.x + 0.5, cs.getY(), o.z + 0.5),
                        null, VEIL, (int) Math.min(Integer.MAX_VALUE, o.endsAt - level.getGameTime()));
                // The new id is stored so that end lifts this veil.
                o.veil = nv.id;
            }
        }
    }

    static void arrive(ServerLevel level, Outbreaks o, SpiritKind k) {
        // Loads the chunk holding the center (block coordinates shifted by 4 give chunk
        // coordinates) so the heightmap read that follows is valid.
        level.getChunk(o.x >> 4, o.z >> 4);
        // Surface height ignoring leaves, so the curse stands on top of the ground or canopy
        // floor.
        int y = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, o.x, o.z);

        var b = ModEntities.spirit(k).create(level, EntitySpawnReason.TRIGGERED);
        // If creation fails, spawned stays false and the next check tries again.
        if (b == null) return;
        b.snapTo(o.x + 0.5, y, o.z + 0.5, level.getRandom().nextFloat() * 360, 0);
        // Kept from despawning, and tagged with the outbreak id so onJoin and onDeath can match
        // it.
        b.setPersistenceRequired();
        b.getPersistentData().putLong(TAG, o.id);
        level.addFreshEntity(b);

        o.spawned = true;
        o.boss = b.getUUID();
        o.setDirty();

        SpecialGradeArrivals.strike(level, b.position(), k.color);

        // It arrives under a veil.
        Veil v = VeilManager.drop(level, new net.minecraft.world.phys.Vec3(o.x + 0.5, y, o.z + 0.5),
                null, VEIL, (int) Math.min(Integer.MAX_VALUE, o.endsAt - level.getGameTime()));
        o.veil = v.id;

        JJK.devLog("[Outbreak] the {} arrived at {} {} {} (veil {})", k.id, o.x, y, o.z, v.id);
    }

    /** Ends the running outbreak, if any. */
    public static void stop(ServerLevel level) {
        Outbreaks o = get(level.getServer());
        if (o.active) end(level, o, "stopped by command");
    }

    static void end(ServerLevel level, Outbreaks o, String why) {
        // The curse leaves with the outbreak.
        var b = o.boss == null ? null : level.getEntity(o.boss);
        // Only a loaded, living curse is removed, with ink and sound at its mid-height; an
        // unloaded one is handled by onJoin later.
        if (b != null && b.isAlive()) {
            Fx.spawn(level, net.minecraft.core.particles.ParticleTypes.SQUID_INK,
                    b.position().add(0, b.getBbHeight() * 0.5, 0), 60, b.getBbWidth(), 0.05);
            Fx.sound(level, b.position(), SoundEvents.WARDEN_DIG, 3.0f, 0.5f);
            b.discard();
        }
        // Iterates a copy, so the loop is unaffected if lifting removes the veil from the
        // manager's list.
        for (Veil v : new ArrayList<>(VeilManager.veils(level)))
            if (v.id == o.veil) VeilManager.lift(level, v);

        JJK.devLog("[Outbreak] {} outbreak over: {}", o.kind, why);
        // Clears only the running state; id, kind, x, z and lastDay keep their values until the
        // next start.
        o.active  = false;
        o.spawned = false;
        o.boss    = null;
        o.veil    = -1;
        o.setDirty();
    }

    // ---- outbreak curses from a finished outbreak don't load back -----

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only acts on entities loaded from save on the server side, not on fresh spawns.
        if (!event.loadedFromDisk() || !(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getEntity() instanceof CursedSpirit cs)) return;

        // Outbreak-kind curses without the tag pass; tagged ones must carry the running id.
        if (cs.kind().isOutbreak() && cs.getPersistentData().contains(TAG)) {
            Outbreaks o = get(level.getServer());
            // Cancels the load when no outbreak runs or the id differs, such as a curse saved from
            // an outbreak that ended while its chunk was unloaded.
            if (!o.active || o.id != cs.getPersistentData().getLongOr(TAG, 0L))
                event.setCanceled(true);
        }
    }

    // ---- the fight ----------------------------------------------------

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) { Guard.accept("Outbreaks.onIncomingDamage", event, ev -> onIncomingDamageBody(ev)); }

    private static void onIncomingDamageBody(LivingIncomingDamageEvent event) {
        OutbreakBoss.onIncomingDamage(event);
    }

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post event) { Guard.accept("Outbreaks.onDamage", event, ev -> onDamageBody(ev)); }

    private static void onDamageBody(LivingDamageEvent.Post event) {
        // Applies to any outbreak-kind curse, tagged or not.
        if (!(event.getEntity() instanceof CursedSpirit cs) || !cs.kind().isOutbreak()) return;
        // Damage is recorded only when a player can be credited through attacker.
        Player p = attacker(event.getSource().getEntity());
        if (p == null) return;
        CompoundTag d = cs.getPersistentData().getCompoundOrEmpty(DAMAGE);
        // Adds health damage to this player's running total; for example, hits of 12 and then 8
        // leave 20.
        d.putFloat(p.getStringUUID(), d.getFloatOr(p.getStringUUID(), 0f) + event.getHealthDamage());
        // Written back on each hit, since with the key missing getCompoundOrEmpty gives a new
        // compound that is not yet stored.
        cs.getPersistentData().put(DAMAGE, d);
    }

    @Nullable
    static Player attacker(@Nullable Entity e) {
        if (e instanceof Player p) return p;
        if (e instanceof net.minecraft.world.entity.OwnableEntity o && o.getOwner() instanceof Player p) return p;
        if (e instanceof net.minecraft.world.entity.projectile.Projectile pr && pr.getOwner() instanceof Player p) return p;
        return KillCredit.summoner(e);      // a servant's kill is its master's hand
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) { Guard.accept("Outbreaks.onDeath", event, ev -> onDeathBody(ev)); }

    private static void onDeathBody(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof CursedSpirit cs) || !cs.kind().isOutbreak()) return;
        if (!(cs.level() instanceof ServerLevel level)) return;

        // Rebuilds the tally from the UUID keys, skipping any key that does not parse, and sums
        // every parsed value into total.
        Map<UUID, Float> damage = new HashMap<>();
        CompoundTag d = cs.getPersistentData().getCompoundOrEmpty(DAMAGE);
        float total = 0;
        for (String key : d.keySet()) {
            try {
                float v = d.getFloatOr(key, 0f);
                damage.put(UUID.fromString(key), v);
                total += v;
            } catch (IllegalArgumentException ignored) {}
        }
        // Rewards are paid for any outbreak-kind curse, before the outbreak check below.
        share(level, cs, damage, total);

        Outbreaks o = get(level.getServer());
        // Only the curse tagged with the running id ends the outbreak; boss is cleared first, so
        // end does not discard the dying body.
        if (o.active && cs.getPersistentData().getLongOr(TAG, 0L) == o.id) {
            o.boss = null;
            end(level, o, "the " + cs.kind().id + " was exorcised");
        }
    }

    // ------------------------------------------------------------------
    // The spoils. Every online player who hurt it splits the XP by how
    // much they hurt it, and each takes their own item rolls.
    // ------------------------------------------------------------------

    static void share(ServerLevel level, CursedSpirit cs, Map<UUID, Float> damage, float total) {
        // The XP pool doubles at each grade step, from 300 up to 4800.
        Grade g = cs.kind().grade;
        int xp = switch (g) {
            case SPECIAL, SPECIAL_PLUS      -> 4800;
            case GRADE_1, SEMI_GRADE_1      -> 2400;
            case GRADE_2                    -> 1200;
            case GRADE_3                    -> 600;
            case GRADE_4, UNGRADED          -> 300;
        };
        // The default branch covers Special, Special Plus, Grade 4 and Ungraded, so all of these
        // get 12 rolls.
        int rolls = switch (g) {
            case GRADE_1, SEMI_GRADE_1      -> 8;
            case GRADE_2                    -> 6;
            case GRADE_3                    -> 4;
            default                         -> 12;
        };
        var r = level.getRandom();
        Vec3 at = cs.position();

        List<ServerPlayer> fighters = new ArrayList<>();
        List<Float> shares = new ArrayList<>();
        for (var e : damage.entrySet()) {
            // Only players who are online are credited, and each share is their damage divided by
            // the total of all recorded damage; for example, 60 out of 100 gives 0.6.
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(e.getKey());
            if (p == null || total <= 0) continue;
            fighters.add(p);
            shares.add(e.getValue() / total);
        }
        // With nobody to credit, the whole pool is scattered 4 to 14 blocks around the body.
        if (fighters.isEmpty()) {                            // nobody to credit: scatter it at the body
            splashXp(level, at, xp, 4, 14, r);
            return;
        }

        for (int i = 0; i < fighters.size(); i++) {
            ServerPlayer p = fighters.get(i);
            float s = shares.get(i);
            // Fighters nearby get their share at their feet, the rest at
            // the body.
            boolean near = p.level() == level && p.distanceToSqr(at) < 96 * 96;
            Vec3 where = near ? p.position() : at;
            // For example, a 0.25 share of a Grade 2 pool of 1200 gives 300 XP.
            splashXp(level, where, Math.round(xp * s), 2, 7, r);

            // Shares under 5% get no items; otherwise 1 + round(share × rolls), so a 0.5 share at
            // Grade 2 gives 1 + 3 = 4.
            int n = s >= 0.05f ? 1 + Math.round(s * rolls) : 0;
            for (int k = 0; k < n; k++) give(level, p, where, roll(level, g, r));
            JJK.devLog("[Outbreak] {} dealt {}% - {} xp, {} item rolls",
                    p.getName().getString(), Math.round(s * 100f), Math.round(xp * s), n);
        }

        // Rare drops get one roll for the whole kill, going to a fighter
        // weighted by their share.
        float finger = switch (g) {
            case GRADE_1, SEMI_GRADE_1 -> 0.50f;
            case GRADE_2       -> 0.25f;
            case GRADE_3       -> 0.10f;
            default            -> 1.00f;
        };
        if (r.nextFloat() < finger) {
            ServerPlayer p = weighted(fighters, shares, r);
            give(level, p, p.position(), new ItemStack(ModItems.SUKUNA_FINGER.get()));
        }
        // Only Special Grade and Grade 1 curses can drop the inventory curse.
        float curse = g == Grade.SPECIAL ? 0.10f : g == Grade.GRADE_1 ? 0.04f : 0f;
        if (r.nextFloat() < curse) {
            ServerPlayer p = weighted(fighters, shares, r);
            give(level, p, p.position(), new ItemStack(com.melberel.jjk.gear.Gear.INVENTORY_CURSE.get()));
        }
    }

    /** Picks one fighter, weighted by how much of the fight they owned. */
    static ServerPlayer weighted(List<ServerPlayer> ps, List<Float> shares, RandomSource r) {
        // Subtracts shares from a uniform value until it reaches zero; with shares 0.7 and 0.3 and
        // a draw of 0.8, the second fighter is picked. The last fighter covers shares that sum
        // below the draw.
        float x = r.nextFloat();
        for (int i = 0; i < ps.size(); i++) {
            x -= shares.get(i);
            if (x <= 0) return ps.get(i);
        }
        return ps.getLast();
    }

    /**
     * Splits the amount into orbs of 12 to 25 XP each (the last may be smaller), set in a ring
     * between minR and maxR, 0.6 to 1.6 blocks up, with a small random push.
     */
    static void splashXp(ServerLevel level, Vec3 c, int amount, double minR, double maxR, RandomSource r) {
        while (amount > 0) {
            int v = Math.min(amount, 12 + r.nextInt(14));
            amount -= v;
            double a = r.nextDouble() * Math.PI * 2;
            double d = minR + r.nextDouble() * (maxR - minR);
            Vec3 p = c.add(Math.cos(a) * d, 0.6 + r.nextDouble(), Math.sin(a) * d);
            ExperienceOrb orb = new ExperienceOrb(level, p.x, p.y, p.z, v);
            orb.setDeltaMovement((r.nextDouble() - 0.5) * 0.3, 0.2 + r.nextDouble() * 0.2, (r.nextDouble() - 0.5) * 0.3);
            level.addFreshEntity(orb);
        }
    }

    /**
     * Empty stacks are skipped; setTarget limits pickup of the dropped item to that player.
     */
    static void give(ServerLevel level, ServerPlayer p, Vec3 at, ItemStack stack) {
        if (stack.isEmpty()) return;
        ItemEntity it = new ItemEntity(level, at.x, at.y + 0.5, at.z, stack);
        it.setTarget(p.getUUID());
        it.setDefaultPickUpDelay();
        level.addFreshEntity(it);
    }

    static ItemStack roll(ServerLevel level, Grade g, RandomSource r) {
        // high is true only for exact Grade 1 or Special.
        boolean high = g == Grade.GRADE_1 || g == Grade.SPECIAL;
        // Roll 0 to 21 gives curse orbs, 22 to 39 diamonds, 40 to 49 scrap or emeralds, 50 to 57
        // apples, 58 to 77 a weapon, and 78 to 99 a book.
        int x = r.nextInt(100);
        if (x < 22) return new ItemStack(ModItems.CURSE_ORB.get(), 2 + r.nextInt(4));
        if (x < 40) return new ItemStack(Items.DIAMOND, 2 + r.nextInt(high ? 5 : 3));
        if (x < 50) return new ItemStack(high ? Items.NETHERITE_SCRAP : Items.EMERALD, 1 + r.nextInt(high ? 2 : 6));
        // A Special Grade kill has a one-in-three chance of the enchanted apple on this branch.
        if (x < 58) return new ItemStack(g == Grade.SPECIAL && r.nextInt(3) == 0 ? Items.ENCHANTED_GOLDEN_APPLE : Items.GOLDEN_APPLE, 1 + r.nextInt(2));
        if (x < 78) return cursedWeapon(level, high, r);
        return cursedBook(level, r);
    }

    /**
     * Enchantment keys drawn from by both cursedWeapon and cursedBook.
     */
    static final List<net.minecraft.resources.ResourceKey<net.minecraft.world.item.enchantment.Enchantment>> CURSED = List.of(
            CursedWeapons.CURSED_EDGE, CursedWeapons.EXORCISM, CursedWeapons.RESONANCE);

    static ItemStack cursedWeapon(ServerLevel level, boolean high, RandomSource r) {
        Item[] pick = high
                ? new Item[]{ Items.DIAMOND_SWORD, Items.DIAMOND_AXE, Items.NETHERITE_SWORD, Items.MACE }
                : new Item[]{ Items.IRON_SWORD, Items.IRON_AXE, Items.DIAMOND_SWORD };
        ItemStack s = new ItemStack(pick[r.nextInt(pick.length)]);
        var reg = level.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.ENCHANTMENT);
        // High grades get two draws; a draw is applied only if the enchantment fits the item, at a
        // level from 1 to its max.
        int n = high ? 2 : 1;
        for (int i = 0; i < n; i++) {
            // A key absent from the registry turns into null and that draw is skipped.
            var e = reg.get(CURSED.get(r.nextInt(CURSED.size()))).orElse(null);
            if (e != null && e.value().canEnchant(s))
                s.enchant(e, 1 + r.nextInt(e.value().getMaxLevel()));
        }
        return s;
    }

    static ItemStack cursedBook(ServerLevel level, RandomSource r) {
        var reg = level.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.ENCHANTMENT);
        // getOrThrow fails if the key is missing; the book's level falls between 1 and the
        // enchantment's max.
        var e = reg.getOrThrow(CURSED.get(r.nextInt(CURSED.size())));
        return net.minecraft.world.item.enchantment.EnchantmentHelper.createBook(
                new net.minecraft.world.item.enchantment.EnchantmentInstance(e, 1 + r.nextInt(e.value().getMaxLevel())));
    }
}
