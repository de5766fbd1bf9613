package com.melberel.jjk.games;

import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.colony.Colony;
import com.melberel.jjk.entity.KillCredit;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.network.CullingBoardPayload;
import com.melberel.jjk.network.NoticePayload;
import com.melberel.jjk.network.RevealPayload;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.JJKTrigger;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.util.Guard;
import com.melberel.jjk.util.ServerRules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Culling Games: awakened players of grade 2 or higher are enrolled. Score is a player's total XP points; kills are tracked, and {@link #LEAVE_KILLS} of them let a player leave.
 */
@EventBusSubscriber(modid = "jjk")
public final class CullingGames extends SavedData {
    /** Minimum grade for entry. */
    public static final Grade ENTRY_GRADE = Grade.GRADE_2;
    /** Kills required before leaving. */
    public static final int LEAVE_KILLS = 3;
    /** Levels the player must pay to leave. */
    public static final int LEAVE_LEVELS = 150;
    /** Levels the player must pay to rejoin after leaving. */
    public static final int REJOIN_LEVELS = 5;
    /** Ticks between area snapshots (5 min). */
    public static final int SNAPSHOT_TICKS = 6000;
    /** Radius around a player's last-seen spot that counts as their "area". */
    public static final int AREA_RADIUS = 48;
    /** Random fuzz so players can't be pinpointed by their center. */
    public static final int AREA_FUZZ = 24;
    /**
     * A participant's record on the board.
     */
    public static final class Entry {
        public final UUID id;
        public String name;
        public Grade grade = Grade.GRADE_1;
        public int level;
        public int points;
        public int kills;
        public long joined;
        public ResourceKey<Level> dim = Level.OVERWORLD;
        public int areaX, areaZ;
        public boolean hasSpot;
        Entry(UUID id, String name) { this.id = id; this.name = name; }
        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.putString("id", id.toString());
            t.putString("name", name);
            t.putString("grade", grade.name());
            t.putInt("level", level);
            t.putInt("points", points);
            t.putInt("kills", kills);
            t.putLong("joined", joined);
            t.putString("dim", dim.identifier().toString());
            t.putInt("ax", areaX); t.putInt("az", areaZ);
            t.putBoolean("spot", hasSpot);
            return t;
        }
        static @Nullable Entry load(CompoundTag t) { try {
            // An empty or malformed id makes UUID.fromString throw, and the outer catch then drops
            // the whole entry. A bad grade only falls back to GRADE_1 on its own.
            Entry e = new Entry(UUID.fromString(t.getStringOr("id", "")), t.getStringOr("name", "?"));
            try { e.grade = Grade.valueOf(t.getStringOr("grade", "GRADE_1")); } catch (IllegalArgumentException ignored) {}
            e.level = t.getIntOr("level", 0);
            e.points = t.getIntOr("points", 0);
            e.kills = t.getIntOr("kills", 0);
            e.joined = t.getLongOr("joined", 0L);
            // If the dimension id does not parse, the entry keeps its overworld default.
            Identifier dim = Identifier.tryParse(t.getStringOr("dim", "minecraft:overworld"));
            if (dim != null) e.dim = ResourceKey.create(Registries.DIMENSION, dim);
            e.areaX = t.getIntOr("ax", 0);
            e.areaZ = t.getIntOr("az", 0);
            e.hasSpot = t.getBooleanOr("spot", false);
            return e;
        } catch (IllegalArgumentException ex) { return null; } }
    }
    final Map<UUID, Entry> players = new LinkedHashMap<>();
    /** Who chose to leave — those may rejoin (paying {@link #REJOIN_LEVELS}); a fresh eligible player is auto-added. */
    final Set<UUID> left = new HashSet<>();
    long nextSnapshot;
    public static final SavedDataType<CullingGames> TYPE = new SavedDataType<>(JJK.id("culling"), CullingGames::new,
            CompoundTag.CODEC.xmap(CullingGames::load, CullingGames::save));
    public static CullingGames get(MinecraftServer server) { return server.getDataStorage().computeIfAbsent(TYPE); }
    private static CullingGames load(CompoundTag tag) {
        CullingGames g = new CullingGames();
        for (Tag t : tag.getListOrEmpty("players")) if (t instanceof CompoundTag c) { Entry e = Entry.load(c); if (e != null) g.players.put(e.id, e); }
        // Unparseable or non-string entries in "left" are skipped one at a time.
        for (Tag t : tag.getListOrEmpty("left")) try { g.left.add(UUID.fromString(t.asString().orElse(""))); } catch (IllegalArgumentException ignored) {}
        g.nextSnapshot = tag.getLongOr("next_snapshot", 0L);
        return g;
    }
    private CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (Entry e : this.players.values()) list.add(e.save());
        tag.put("players", list);
        ListTag gone = new ListTag();
        for (UUID id : this.left) gone.add(StringTag.valueOf(id.toString()));
        tag.put("left", gone);
        tag.putLong("next_snapshot", this.nextSnapshot);
        return tag;
    }
    /** Whether this player is currently in the Culling Games. */
    public boolean in(UUID id) { return this.players.containsKey(id); }
    public static boolean in(ServerPlayer p) { return get(p.level().getServer()).in(p.getUUID()); }
    /** Whether this player may rejoin — left before, cheap eligibility check (levels are checked on the actual rejoin). */
    public boolean hasLeft(UUID id) { return this.left.contains(id) && !this.players.containsKey(id); }
    public @Nullable Entry entry(UUID id) { return this.players.get(id); }
    public List<Entry> entries() { return List.copyOf(this.players.values()); }
    /** Whether eligible players are auto-enrolled (config-gated). */
    public static boolean autoJoin() { return Config.get(Config.CULLING_GAMES, true); }
    /**
     * Add a player to the Games and record their current area; {@code announce} shows the entry reveal.
     */
    public boolean join(ServerPlayer p, boolean announce) {
        if (this.players.containsKey(p.getUUID())) return false;
        Entry e = new Entry(p.getUUID(), p.getGameProfile().name());
        e.joined = p.level().getGameTime();
        this.players.put(e.id, e);
        // Joining clears the "left" mark. If it stayed, hasLeft would be true for an active
        // participant's future rejoin checks and auto-enroll logic after they leave again.
        this.left.remove(e.id);
        refresh(p, e);
        snapshot(p, e);
        setDirty();
        // FakePlayer instances are enrolled like anyone else, but they are not given the
        // advancement trigger.
        if (!(p instanceof FakePlayer)) JJKTrigger.fire(p, "culling_entered");
        if (announce) {
            PacketDistributor.sendToPlayer(p, new RevealPayload(Component.translatable("jjk.games.barrier_colony"), Component.translatable("jjk.games.title"), Component.translatable("jjk.games.entered"), 0xE0B44A, 110));
            Fx.sound(p.level(), p.position(), SoundEvents.BELL_RESONATE, 1.2F, 0.60F);
        }
        sync(p);
        return true;
    }
    /** Why leaving is blocked, or null if it's allowed. */
    public @Nullable Component leaveReason(ServerPlayer p) {
        Entry e = this.players.get(p.getUUID());
        if (e == null) return Component.translatable("jjk.games.not_in");
        if (e.kills < LEAVE_KILLS) return Component.translatable("jjk.games.leave.kills", LEAVE_KILLS, e.kills);
        // The kill requirement is checked before the level cost, so a player short on both sees
        // only the kill message.
        if (p.experienceLevel < LEAVE_LEVELS) return Component.translatable("jjk.games.leave.levels", LEAVE_LEVELS, p.experienceLevel);
        return null;
    }
    /** The same reason as plain text. */
    public @Nullable String leaveBlocker(ServerPlayer p) {
        Component c = leaveReason(p);
        return c == null ? null : c.getString();
    }
    /** Leave only after at least {@link #LEAVE_KILLS} kills and paying {@link #LEAVE_LEVELS}; then you must rejoin to return. */
    public boolean leave(ServerPlayer p) {
        String why = leaveBlocker(p);
        if (why != null) { Fx.actionBar(p, why, 0xFF6060); return false; }
        p.giveExperienceLevels(-LEAVE_LEVELS);
        remove(p.getUUID());
        JJKTrigger.fire(p, "culling_leave");
        Fx.actionBar(p, "You left the Culling Games.", 0xE0B44A);
        Fx.sound(p.level(), p.position(), SoundEvents.BEACON_DEACTIVATE, 1.0F, 0.70F);
        sync(p);
        return true;
    }
    /** Why rejoining is blocked, or null if it's allowed (must have left before and pay {@link #REJOIN_LEVELS}). */
    public @Nullable Component rejoinReason(ServerPlayer p) {
        if (in(p.getUUID())) return Component.translatable("jjk.games.already_in");
        if (!this.left.contains(p.getUUID())) return Component.translatable("jjk.games.not_left");
        // Dead players cannot rejoin, so the level cost is never taken from a corpse.
        if (!p.isAlive()) return Component.translatable("jjk.games.rejoin.dead");
        SorcererData d = SorcererManager.data(p);
        if (!d.awakened() || !d.grade().atLeast(ENTRY_GRADE)) return Component.translatable("jjk.games.rejoin.grade");
        if (p.experienceLevel < REJOIN_LEVELS) return Component.translatable("jjk.games.rejoin.levels", REJOIN_LEVELS, p.experienceLevel);
        return null;
    }
    public @Nullable String rejoinBlocker(ServerPlayer p) {
        Component c = rejoinReason(p);
        return c == null ? null : c.getString();
    }
    /** Pay {@link #REJOIN_LEVELS} and join the Games back directly. */
    public boolean rejoin(ServerPlayer p) {
        String why = rejoinBlocker(p);
        if (why != null) { Fx.actionBar(p, why, 0xFF6060); sync(p); return false; }
        p.giveExperienceLevels(-REJOIN_LEVELS);
        // The levels are paid before join, and join's return value is ignored. rejoinReason has
        // already ruled out a current entry, so join adds the player here. The reveal is sent
        // below with the "back" text in place of join's own announcement.
        join(p, false);
        PacketDistributor.sendToPlayer(p, new RevealPayload(Component.translatable("jjk.games.barrier_colony"), Component.translatable("jjk.games.title"), Component.translatable("jjk.games.back"), 0xE0B44A, 110));
        Fx.sound(p.level(), p.position(), SoundEvents.BELL_RESONATE, 1.2F, 0.60F);
        return true;
    }
    /** Drop a participant's entry but keep them marked as "left" so they can pay to rejoin. */
    public void remove(UUID id) {
        if (this.players.remove(id) != null) setDirty();
        // The "left" mark is added even when the UUID had no entry, so that tick and login
        // auto-enroll skip this player from then on.
        this.left.add(id);
        setDirty();
    }
    /** Total XP points for a level plus progress through it, on the vanilla XP curve. */
    public static int points(int level, float progress) {
        // The progress value is the fraction through the current level (0..1) and is rounded to
        // the nearest point. Example: level 10 at 0.5 gives 160 + 14 = 174.
        return pointsAt(level) + Math.round(progress * xpNeeded(level));
    }
    public static int points(ServerPlayer p) { return points(p.experienceLevel, p.experienceProgress); }
    /** Total XP points needed to reach {@code level}. */
    static int pointsAt(int level) {
        // This is the vanilla total-XP formula in three pieces (0–16, 17–31, 32+). The casts
        // truncate the fractional results of the upper pieces. Example: level 30 gives 2.5*900 -
        // 1215 + 360 = 1395.
        if (level <= 16) return level * level + 6 * level;
        if (level <= 31) return (int) (2.5 * level * level - 40.5 * level + 360);
        return (int) (4.5 * level * level - 162.5 * level + 2220);
    }
    /** XP needed to pass from {@code level} to {@code level + 1}. */
    static int xpNeeded(int level) {
        // This is the cost of the next level. The breakpoints are 15 and 30, one level below those
        // in pointsAt, which matches the vanilla curve. Example: level 14 needs 35, level 15 needs
        // 37, and level 30 needs 112.
        return level >= 30 ? 112 + (level - 30) * 9 : level >= 15 ? 37 + (level - 15) * 5 : 7 + level * 2;
    }
    /**
     * Give XP levels from one participant to another, unless a colony blocks the transfer. The giver's levels are converted to XP points and credited to the receiver.
     */
    public boolean give(ServerPlayer from, ServerPlayer to, int levels) {
        // Giving to yourself, giving zero or negative levels, and giving when either side is not
        // enrolled are all refused without any message.
        if (from == to || levels <= 0 || !in(from.getUUID()) || !in(to.getUUID())) return false;
        Component colony = Colony.xpBlocker(from, to);
        if (colony != null) { NoticePayload.send(from, colony.copy().withStyle(ChatFormatting.GRAY)); return false; }
        if (from.experienceLevel < levels) { Fx.actionBar(from, "You don't have " + levels + " levels to give.", 0xFF6060); return false; }
        // transfer exactly the points the giver lost
        int before = points(from);
        from.giveExperienceLevels(-levels);
        // Both the before and after values come from the same vanilla curve, so the receiver gets
        // exactly what the giver lost, including the giver's partial-level progress. Example: at
        // level 20 with no progress, giving 5 levels moves pointsAt(20) - pointsAt(15) = 550 - 315
        // = 235 points, not 5 levels' worth at the receiver's own level.
        int moved = before - points(from);
        ServerRules.earned(to);
        // Points are credited instead of levels, so the receiver's level gain depends on their own
        // position on the curve and can differ from the number of levels given.
        to.giveExperiencePoints(moved);
        Fx.actionBar(from, "Gave " + levels + " levels to " + to.getGameProfile().name() + ".", 0x8FE07A);
        Fx.actionBar(to, from.getGameProfile().name() + " gave you " + levels + " levels of XP.", 0x8FE07A);
        Fx.sound(to.level(), to.position(), SoundEvents.EXPERIENCE_ORB_PICKUP, 1.0F, 0.80F);
        refresh(from, this.players.get(from.getUUID()));
        refresh(to, this.players.get(to.getUUID()));
        return true;
    }
    /** Update a participant's stored grade, level, points and name. */
    private void refresh(ServerPlayer p, @Nullable Entry e) {
        if (e == null) return;
        SorcererData d = SorcererManager.data(p);
        Grade g = d.grade();
        int pts = points(p);
        String name = p.getGameProfile().name();
        // The entry is only marked dirty when something shown on the board actually changed, so an
        // idle participant does not force a save every pass.
        if (e.grade != g || e.level != p.experienceLevel || e.points != pts || !e.name.equals(name)) {
            e.grade = g;
            e.level = p.experienceLevel;
            e.points = pts;
            e.name = name;
            setDirty();
        }
    }
    /** Remember where this player is now, fuzzed by up to {@link #AREA_FUZZ} blocks. */
    private void snapshot(ServerPlayer p, Entry e) {
        RandomSource r = p.getRandom();
        // The square root of a uniform value spreads the fuzz evenly over the disk's area rather
        // than clustering it near the center. The distance stays within AREA_FUZZ blocks.
        double a = r.nextDouble() * Math.PI * 2, d = Math.sqrt(r.nextDouble()) * AREA_FUZZ;
        e.dim = p.level().dimension();
        e.areaX = (int) Math.round(p.getX() + Math.cos(a) * d);
        e.areaZ = (int) Math.round(p.getZ() + Math.sin(a) * d);
        e.hasSpot = true;
        setDirty();
    }
    public void sync(ServerPlayer p) { PacketDistributor.sendToPlayer(p, CullingBoardPayload.of(this, p)); }
    /** Slow global pass: enroll newly-eligible players, refresh participant stats and areas. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) { Guard.accept("CullingGames.onServerTick", event, CullingGames::onServerTickBody); }

    private static void onServerTickBody(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        long now = server.overworld().getGameTime();
        // Runs once every 100 game ticks, at an offset of 37, so the pass costs 1/100 of a tick
        // loop. The 6000- and 1200-tick checks below use the same offset so they only fire on
        // ticks that got past this gate.
        if (now % 100L != 37L) return;
        CullingGames g = get(server);
        // The next snapshot time is pushed forward before the player loop runs. This spaces
        // snapshots at least SNAPSHOT_TICKS apart even if the loop throws. A stored 0, as on first
        // load, triggers a snapshot at once.
        boolean snap = now >= g.nextSnapshot;
        if (snap) g.nextSnapshot = now + SNAPSHOT_TICKS;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            SorcererData d = SorcererManager.data(p);
            Entry e = g.players.get(p.getUUID());
            if (e == null) {
                // auto-enroll the eligible who didn't choose to leave (config-gated)
                if (autoJoin() && d.awakened() && d.grade().atLeast(ENTRY_GRADE) && !g.left.contains(p.getUUID())) g.join(p, true);
            } else {
                g.refresh(p, e);
                if (snap) g.snapshot(p, e);
            }
        }
        // every 5 minutes, maybe spawn roamers near participants (only while auto-join is on)
        if (now % 6000L == 37L && autoJoin()) roamers(server);
        // live arena map: sample once a minute and on each snapshot (config-gated)
        if ((now % 1200L == 37L || snap) && Config.CULLING_MAP.get()) CullingMap.sample(server);
        if (snap) {
            g.setDirty();
            // top-of-board achievement once the Games are meaningfully populated
            if (g.players.size() >= 3) {
                Entry top = g.players.values().stream().max(Comparator.comparingInt(en -> en.points)).orElse(null);
                ServerPlayer tp = top == null ? null : server.getPlayerList().getPlayer(top.id);
                if (tp != null) JJKTrigger.fire(tp, "culling_top");
            }
        }
    }
    /** On login, enroll an eligible player or just send them the board. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        CullingGames g = get(p.level().getServer());
        SorcererData d = SorcererManager.data(p);
        // enroll the eligible who didn't choose to leave, with the entry reveal
        if (autoJoin() && !g.in(p.getUUID()) && d.awakened() && d.grade().atLeast(ENTRY_GRADE) && !g.left.contains(p.getUUID())) g.join(p, true);
        else g.sync(p);
    }
    /** Killing a participant of entry grade or above counts toward {@link #LEAVE_KILLS}. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) { Guard.accept("CullingGames.onDeath", event, CullingGames::onDeathBody); }

    private static void onDeathBody(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer dead)) return;
        ServerPlayer killer = KillCredit.player(event.getSource());
        if (killer == null || killer == dead) return;
        CullingGames g = get(dead.level().getServer());
        Entry k = g.players.get(killer.getUUID());
        // A kill only counts when both players are participants and the victim is at least
        // ENTRY_GRADE at death. Self-kills and kills credited to no player were already dropped
        // above.
        if (k == null || !g.in(dead.getUUID()) || !SorcererManager.data(dead).grade().atLeast(ENTRY_GRADE)) return;
        k.kills++;
        g.setDirty();
        // After LEAVE_KILLS the count keeps rising, and the message switches to the leave hint.
        Fx.actionBar(killer, "Culling Games kill " + k.kills + (k.kills < LEAVE_KILLS ? " / " + LEAVE_KILLS : " - you may leave"), 0xE0B44A);
    }
    /**
     * A participant who dies drops a configured percentage of their total XP points.
     */
    @SubscribeEvent
    public static void onXpDrop(LivingExperienceDropEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !in(p)) return;
        // The cast to long keeps points times percent from overflowing int before the division by
        // 100. Example: 1,000,000 points at 50% drops 500,000.
        event.setDroppedExperience((int) ((long) CullingGames.points(p) * Config.CULLING_DEATH_XP.get() / 100));
    }

    /**
     * With keepInventory on, clear a participant's XP on respawn so the death still costs them the dropped XP.
     */
    @SubscribeEvent
    public static void onRespawnClone(PlayerEvent.Clone event) {
        if (!event.isWasDeath() || !(event.getEntity() instanceof ServerPlayer p) || !in(p)) return;
        // If keepInventory is off, the game has already removed the XP through the drop event
        // above. Only with it on does the respawned copy still hold its XP, so the XP is zeroed
        // here.
        if (!p.level().getGameRules().get(GameRules.KEEP_INVENTORY)) return; // vanilla already dropped the XP
        p.setExperienceLevels(0);
        p.setExperiencePoints(0);
        // All three fields are reset so that level, progress and the stored total cannot disagree
        // after respawn.
        p.totalExperience = 0;
    }
    /** NPC kinds that can show up roaming near participants. */
    static final NpcKind[] ROAMERS = {NpcKind.REGGIE, NpcKind.CHARLES, NpcKind.DAIDO, NpcKind.KIRARA,
            NpcKind.TAKABA, NpcKind.URO, NpcKind.RYU, NpcKind.HAKARI, NpcKind.KASHIMO, NpcKind.HIGURUMA,
            NpcKind.HAZENOKI, NpcKind.DHRUV};
    /** Maybe spawn a roamer 50–110 blocks from each online participant in the overworld. */
    static void roamers(MinecraftServer server) {
        for (ServerPlayer p : online(server)) {
            ServerLevel level = p.level();
            RandomSource r = level.getRandom();
            // Each participant has roughly a 50% chance per pass to get a roamer attempt.
            if (r.nextFloat() > 0.5F) continue; // only sometimes
            if (level.dimension() != Level.OVERWORLD || level.getEntitiesOfClass(SorcererNpc.class, p.getBoundingBox().inflate(128),
                    n -> Arrays.asList(ROAMERS).contains(n.kind())).size() >= 3) continue; // cap roamers near this player
            double a = r.nextDouble() * Math.PI * 2, d = 50 + r.nextDouble() * 60;
            // The target is 50–110 blocks away in a random direction. The int cast truncates
            // toward zero, not down.
            int x = (int) (p.getX() + Math.cos(a) * d), z = (int) (p.getZ() + Math.sin(a) * d);
            // The shifts convert block coordinates to chunk coordinates. getChunkNow returns null
            // for an unloaded chunk, so no chunk is loaded just to place a roamer.
            if (level.getChunkSource().getChunkNow(x >> 4, z >> 4) == null) continue; // only in loaded chunks
            BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z));
            // The block below the heightmap top is checked because MOTION_BLOCKING_NO_LEAVES gives
            // the first free position above the surface.
            if (!level.getFluidState(top.below()).isEmpty()) continue; // don't spawn on water
            NpcKind kind = ROAMERS[r.nextInt(ROAMERS.length)];
            SorcererNpc npc = NpcSetup.type(kind).spawn(level, top, EntitySpawnReason.EVENT);
            if (npc != null) JJK.LOGGER.debug("Culling Games roamer {} near {}", kind, p.getGameProfile().name());
        }
    }
    /** Online participants. */
    public static List<ServerPlayer> online(MinecraftServer server) {
        CullingGames g = get(server);
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) if (g.in(p.getUUID())) out.add(p);
        return out;
    }
}
