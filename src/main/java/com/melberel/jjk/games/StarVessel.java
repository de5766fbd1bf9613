/*
 * Runs a timed world event in which a protected NPC appears with two or three guards some distance
 * from a random online player, and keeps the schedule and her last known position as world saved
 * data. A server tick handler checks every 100 ticks whether an appearance is due and calls spawn,
 * which tags every member with the escort id and a shared expiry in persistent NBT. Per-NPC upkeep
 * in tick reads those tags to dissolve the group at expiry, keep guards near her and refresh her
 * map position. The event handlers use the same tags to block non-player targeting, cancel damage
 * within an escort and scale her damage while guards live, and onVesselDeath awards experience and
 * ends the event.
 */
package com.melberel.jjk.games;

import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcRelations;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.network.CullingMapPayload;
import com.melberel.jjk.network.RevealPayload;
import com.melberel.jjk.util.Guard;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Star Plasma Vessel: a Riko that appears with an escort of guards for a limited time,
 * shows on the culling map, and takes very little damage while her guards are alive.
 */
@EventBusSubscriber(modid = "jjk")
public final class StarVessel extends SavedData {
    /**
     * Each member stores the vessel's UUID string under this key, the vessel included; an absent
     * or empty value means not in an escort.
     */
    public static final String ESCORT = "jjk_escort";
    /**
     * Game time at which a member discards itself in tick.
     */
    public static final String UNTIL = "jjk_escort_until";

    /** How often the vessel shows up, and how long she stays. */
    public static final int EVERY = 72000, STAYS = 24000;
    /** Reward passed to {@link CullingGames#points} when she falls. */
    public static final int DROP_LEVELS = 25;
    /** Protected vessels take this fraction of any hit. */
    public static final float GUARDED = 0.03f;
    /** Her escort, in spawn order. */
    static final NpcKind[] GUARDS = { NpcKind.GOJO, NpcKind.GETO, NpcKind.YUTA };
    /**
     * Caps the count picked in spawn; it equals the length of GUARDS, so GUARDS[i] stays in bounds
     * for every i below the count.
     */
    public static final int MAX_GUARDS = 3;

    /**
     * Null before the first spawn, or after a save whose id failed to parse.
     */
    @Nullable UUID vessel;
    /**
     * Game time the current event ends; onVesselDeath sets it to the death time, which makes
     * active false from then on.
     */
    long until;
    /**
     * Game time of the next spawn attempt; zero means unscheduled, and the tick handler then sets
     * it to now plus STAYS, delaying the first attempt by that many ticks.
     */
    long next;
    /** Where she was last seen, for the map marker. */
    ResourceKey<Level> dim = Level.OVERWORLD;
    /**
     * Block coordinates behind the map marker and lastSeen, set at spawn and refreshed every 100
     * ticks of her life.
     */
    int lastX, lastZ;

    /**
     * Stored under the id vessel; the codec maps the whole object through a CompoundTag with load
     * and save, and the no-arg constructor gives the fresh state: no vessel, zero times,
     * overworld.
     */
    public static final SavedDataType<StarVessel> TYPE = new SavedDataType<>(JJK.id("vessel"),
            StarVessel::new, CompoundTag.CODEC.xmap(StarVessel::load, StarVessel::save));

    static {
        // Adds the marker supplier to the culling net's list when this class initialises.
        CullingNet.EXTRA_MARKERS.add(StarVessel::markers);
    }

    /**
     * Returns the server's stored instance, creating a default one on first use.
     */
    public static StarVessel get(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    private static StarVessel load(CompoundTag t) {
        StarVessel v = new StarVessel();
        String id = t.getStringOr("vessel", "");
        try {
            // An empty id means no vessel, and a malformed one leaves vessel null instead of
            // failing the whole load.
            v.vessel = id.isEmpty() ? null : UUID.fromString(id);
        } catch (IllegalArgumentException ignored) {
        }
        v.until = t.getLongOr("until", 0);
        v.next = t.getLongOr("next", 0);
        // An unparsable dimension keeps the overworld default.
        Identifier d = Identifier.tryParse(t.getStringOr("dim", "minecraft:overworld"));
        if (d != null)
            v.dim = ResourceKey.create(Registries.DIMENSION, d);
        v.lastX = t.getIntOr("x", 0);
        v.lastZ = t.getIntOr("z", 0);
        return v;
    }

    private CompoundTag save() {
        CompoundTag t = new CompoundTag();
        // With no vessel the key is left out, which load reads back as null.
        if (vessel != null)
            t.putString("vessel", vessel.toString());
        t.putLong("until", until);
        t.putLong("next", next);
        t.putString("dim", dim.identifier().toString());
        t.putInt("x", lastX);
        t.putInt("z", lastZ);
        return t;
    }

    /** Whether a vessel is out right now. */
    public boolean active(long now) {
        // Needs both a recorded vessel and an end time not yet reached.
        return vessel != null && now < until;
    }

    /** Any entity on the escort bodyguard AI: Gojo, Geto, Yuta, or the vessel herself. */
    public static boolean inEscort(@Nullable Entity e) {
        // Any non-empty escort tag counts, whatever the NPC kind.
        return e != null && !e.getPersistentData().getStringOr(ESCORT, "").isEmpty();
    }

    /** Gojo, Geto, or Yuta, but not the vessel, who gets protected rather than protecting. */
    public static boolean isGuard(@Nullable Entity e) {
        // Everything in an escort except the RIKO kind counts as a guard.
        return inEscort(e) && !(e instanceof SorcererNpc n && n.kind() == NpcKind.RIKO);
    }

    /** The one worth the points. */
    public static boolean isVessel(@Nullable Entity e) {
        return e instanceof SorcererNpc n && n.kind() == NpcKind.RIKO && inEscort(e);
    }

    /** True when both belong to the same escort. */
    static boolean sameEscort(Entity a, Entity b) {
        // Two untagged entities never match, because an empty tag returns false before the
        // comparison.
        String ea = a.getPersistentData().getStringOr(ESCORT, "");
        return !ea.isEmpty() && ea.equals(b.getPersistentData().getStringOr(ESCORT, ""));
    }

    /** Her living guards within 96 blocks. */
    public static List<SorcererNpc> guards(SorcererNpc vessel) {
        // Outside a server level there are no guards; the search box extends 96 blocks on each
        // axis, so it is a box, not a sphere.
        if (!(vessel.level() instanceof ServerLevel level))
            return List.of();
        String id = vessel.getStringUUID();
        return level.getEntitiesOfClass(SorcererNpc.class, vessel.getBoundingBox().inflate(96),
                n -> n != vessel && n.isAlive() && id.equals(n.getPersistentData().getStringOr(ESCORT, "")));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        Guard.accept("StarVessel.onServerTick", event, StarVessel::onServerTickBody);
    }

    private static void onServerTickBody(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        long now = server.overworld().getGameTime();
        // Runs once per 100 ticks, on game times with remainder 61, such as 61, 161 and 261.
        if (now % 100 != 61)
            return;
        // Online, not just existing: a server with one player has one candidate.
        List<ServerPlayer> players = CullingGames.online(server);
        StarVessel v = get(server);
        // Scheduling happens before the checks below, so it is stored even with no players online
        // or the event disabled.
        if (v.next == 0) {
            v.next = now + STAYS;
            v.setDirty();
        }
        if (players.isEmpty() || v.active(now) || now < v.next || !Config.STAR_VESSEL.get())
            return;
        // Picks uniformly among online players.
        ServerPlayer near = players.get(server.overworld().getRandom().nextInt(players.size()));
        // On success the next attempt lands 63000 to 80999 ticks ahead, since nextInt(18000) minus
        // 9000 spans -9000 to 8999; on failure it retries after 1200 ticks.
        if (spawn(near, 250, 450) != null) {
            v.next = now + EVERY + server.overworld().getRandom().nextInt(18000) - 9000;
        } else {
            v.next = now + 1200;
        }
        v.setDirty();
    }

    /** Spawns a vessel and her escort {@code min..max} blocks from a player. */
    public static @Nullable SorcererNpc spawn(ServerPlayer near, int min, int max) {
        ServerLevel level = near.level();
        RandomSource r = level.getRandom();
        BlockPos at = null;
        // Tries up to ten random points in the ring; a point is taken only when its surface is
        // above the world floor and neither it nor the block below holds fluid.
        for (int i = 0; i < 10 && at == null; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            double d = min + r.nextDouble() * (max - min);
            // For angle 0 and distance 300, x is the player's x plus 300 and z is unchanged; the
            // int cast truncates toward zero.
            int x = (int) (near.getX() + Math.cos(a) * d), z = (int) (near.getZ() + Math.sin(a) * d);
            level.getChunk(x >> 4, z >> 4); // Load it so the heightmap means something.
            // The heightmap position is the first block above the highest motion-blocking block
            // that is not leaves.
            BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z));
            if (top.getY() > level.getMinY() && level.getFluidState(top.below()).isEmpty()
                    && level.getFluidState(top).isEmpty())
                at = top;
        }
        if (at == null) {
            JJK.devLog("[Vessel] no dry ground {}-{} blocks from {}", min, max, near.blockPosition());
            return null;
        }
        SorcererNpc riko = NpcSetup.type(NpcKind.RIKO).create(level, EntitySpawnReason.EVENT);
        // A failed creation returns before anything is spawned or recorded, so the tick handler
        // schedules a retry.
        if (riko == null)
            return null;
        JJK.devLog("[Vessel] spawning at {}", at);
        // One expiry shared by every member, so the whole escort dissolves together.
        long until = level.getGameTime() + STAYS;
        riko.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, r.nextFloat() * 360, 0);
        // Her own tag is her UUID, which puts her in the escort and lets sameEscort match her with
        // her guards.
        tag(riko, riko.getStringUUID(), until);
        level.addFreshEntity(riko);
        // 2 + nextInt(2) gives 2 or 3, taking the first two or all three of GUARDS.
        int n = Math.min(MAX_GUARDS, 2 + r.nextInt(2));
        for (int i = 0; i < n; i++) {
            SorcererNpc g = NpcSetup.type(GUARDS[i]).create(level, EntitySpawnReason.EVENT);
            // A guard that fails to create is skipped, leaving a gap, since the angles still
            // divide by n.
            if (g == null)
                continue;
            // Guards sit evenly on a 2.5-block circle around her, at 0, 120 and 240 degrees when n
            // is 3, all at her ground height.
            double a = Math.PI * 2 * i / n;
            g.snapTo(riko.getX() + Math.cos(a) * 2.5, at.getY(), riko.getZ() + Math.sin(a) * 2.5, r.nextFloat() * 360,
                    0);
            tag(g, riko.getStringUUID(), until);
            weaken(g);
            level.addFreshEntity(g);
        }
        // The saved state is updated only after the entities are added.
        StarVessel v = get(level.getServer());
        v.vessel = riko.getUUID();
        v.until = until;
        v.dim = level.dimension();
        v.lastX = at.getX();
        v.lastZ = at.getZ();
        v.setDirty();
        for (ServerPlayer p : CullingGames.online(level.getServer())) {
            // Every online player gets the reveal and a bell sound, wherever they are.
            PacketDistributor.sendToPlayer(p,
                    new RevealPayload(Component.translatable("jjk.games.title"),
                            Component.translatable("jjk.games.star_vessel"),
                            Component.translatable("jjk.games.star_vessel.appeared"), 0xFFB347, 120));
            Fx.sound(p.level(), p.position(), SoundEvents.BELL_RESONATE, 0.8f, 1.3f);
        }
        return riko;
    }

    /** Cuts a guard's health and attack damage, then heals it to the new maximum. */
    private static void weaken(SorcererNpc g) {
        // ADD_MULTIPLIED_TOTAL with -0.40 scales the final value by 0.6, so 100 max health becomes
        // 60; attack is scaled by 0.7 the same way.
        AttributeInstance hp = g.getAttribute(Attributes.MAX_HEALTH);
        if (hp != null)
            hp.addPermanentModifier(new AttributeModifier(JJK.id("vessel_guard_health"), -0.40,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        AttributeInstance atk = g.getAttribute(Attributes.ATTACK_DAMAGE);
        if (atk != null)
            atk.addPermanentModifier(new AttributeModifier(JJK.id("vessel_guard_damage"), -0.30,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        // Heals after the cut so the guard starts at its new full health.
        g.setHealth(g.getMaxHealth());
    }

    private static void tag(SorcererNpc e, String escort, long until) {
        e.getPersistentData().putString(ESCORT, escort);
        e.getPersistentData().putLong(UNTIL, until);
        // Stops natural despawning, so members last until their expiry.
        e.setPersistenceRequired();
    }

    /** Escort upkeep. Dissolves when the time's up, and walks guards back to their vessel. */
    public static boolean tick(SorcererNpc npc, ServerLevel level) {
        // Returns true only when the NPC has just discarded itself.
        CompoundTag tag = npc.getPersistentData();
        long now = level.getGameTime();
        // A missing expiry reads as zero, so an NPC reaching here without the tag is discarded at
        // once.
        if (now >= tag.getLongOr(UNTIL, 0L)) {
            Fx.spawn(level, ParticleTypes.CLOUD, npc.position().add(0, 1, 0), 20, 0.4, 0.02);
            npc.discard();
            return true;
        }
        if (npc.kind() == NpcKind.RIKO) {
            // Refresh the map point every 100 ticks.
            if (npc.tickCount % 100 == 0) {
                StarVessel v = get(level.getServer());
                // Only the vessel the saved data records moves the marker; another tagged RIKO
                // does not.
                if (npc.getUUID().equals(v.vessel)) {
                    v.lastX = npc.getBlockX();
                    v.lastZ = npc.getBlockZ();
                    v.dim = level.dimension();
                    v.setDirty();
                }
            }
            return false;
        }
        // Gojo, Geto, Yuta: follow her, fight anything that gets close.
        String id = tag.getStringOr(ESCORT, "");
        Entity riko = null;
        try {
            // An unparsable escort id leaves riko null and falls into the vessel-gone branch.
            riko = level.getEntity(UUID.fromString(id));
        } catch (IllegalArgumentException ignored) {
        }
        if (!(riko instanceof SorcererNpc r) || !r.isAlive()) {
            // She's gone: shorten the timer so the escort dissolves soon, never extend it.
            if (npc.tickCount % 20 == 0 && npc.getTarget() == null)
                tag.putLong(UNTIL, Math.min(tag.getLongOr(UNTIL, 0L), now + 200));
            return false;
        }
        // Re-evaluates targets every 10 ticks, not every tick.
        if (npc.tickCount % 10 == 0) {
            var t = npc.getTarget();
            if (t == null || !t.isAlive()) {
                // No live target: go for the nearest survival player near her, else walk back to her.
                Player near = level.getNearestPlayer(r.getX(), r.getY(), r.getZ(), 20,
                        e -> e instanceof Player p && !p.isCreative() && !p.isSpectator());
                if (near != null) {
                    npc.setTarget(near);
                } else if (npc.distanceTo(r) > 8)
                    npc.getNavigation().moveTo(r, 1.2);
            } else if (npc.distanceTo(r) > 40) {
                // Too far from her: drop the chase and return.
                npc.setTarget(null);
                npc.getNavigation().moveTo(r, 1.3);
            }
        }
        return false;
    }

    /** Drops her reward and ends the event. */
    public static void onVesselDeath(SorcererNpc riko, ServerLevel level) {
        ExperienceOrb.award(level, riko.position().add(0, 0.5, 0),
                CullingGames.points(DROP_LEVELS, 0));
        StarVessel v = get(level.getServer());
        // Only ends the event if this is the recorded vessel; the reward and broadcast happen
        // either way.
        if (riko.getUUID().equals(v.vessel)) {
            v.until = level.getGameTime();
            v.setDirty();
        }
        for (ServerPlayer p : CullingGames.online(level.getServer()))
            Fx.actionBar(p, "The Star Plasma Vessel has fallen.", 0xFFB347);
    }

    /** Map points: the vessel, wherever she last stood. */
    static List<CullingMapPayload.Marker> markers(ServerLevel level) {
        StarVessel v = get(level.getServer());
        // Shows the marker only in the dimension where she was last seen.
        if (!v.active(level.getGameTime()) || v.dim != level.dimension())
            return List.of();
        List<CullingMapPayload.Marker> out = new ArrayList<>();
        out.add(new CullingMapPayload.Marker(String.valueOf(v.vessel), "Star Plasma Vessel", v.lastX, v.lastZ, 1));
        return out;
    }

    /** Only players may target members of an escort. */
    @SubscribeEvent
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        var target = event.getNewAboutToBeSetTarget();
        // Cancels every non-player attempt to target an escort member, mobs and other NPCs alike;
        // clearing a target passes through.
        if (target == null || !inEscort(target))
            return;
        if (event.getEntity() instanceof Player)
            return;
        event.setCanceled(true);
    }

    /** No friendly fire, and the vessel takes almost nothing. */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        Guard.accept("StarVessel.onIncomingDamage", event, StarVessel::onIncomingDamageBody);
    }

    private static void onIncomingDamageBody(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (!inEscort(victim))
            return;
        Entity src = NpcRelations.principal(event.getSource().getEntity());
        // The attacker is resolved through NpcRelations.principal; hits from a fellow member are
        // cancelled, self-inflicted ones are not.
        if (src != null && src != victim && sameEscort(src, victim)) {
            event.setCanceled(true);
            return;
        }
        // While any guard lives within range, 20 damage becomes 0.6; once all guards are dead or
        // out of range she takes full damage.
        if (victim instanceof SorcererNpc riko && riko.kind() == NpcKind.RIKO && !guards(riko).isEmpty())
            event.setAmount(event.getAmount() * GUARDED);
    }

    /** Where the vessel was last seen, for anything that wants to point at her. */
    public static Vec3 lastSeen(MinecraftServer server) {
        StarVessel v = get(server);
        // Y is always zero, and the coordinates keep their last values after the event ends.
        return new Vec3(v.lastX, 0, v.lastZ);
    }
}
