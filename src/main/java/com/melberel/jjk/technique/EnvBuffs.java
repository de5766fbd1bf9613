package com.melberel.jjk.technique;

import com.melberel.jjk.fx.Blood;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.kashimo.AmberHeat;
import com.melberel.jjk.util.Guard;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Each technique in its element: multipliers read from the ground, weather and light
 * around the user, plus the blood pools Blood Manipulation draws on.
 */
@EventBusSubscriber(modid = "jjk")
public final class EnvBuffs {

    private EnvBuffs() {}

    /** The sync slot: which techniques are fed by their surroundings, joined by comma; absent when none is. */
    public static final String SYNC = "b19_env";

    /** The technique whose primers are blood. */
    public static final String BLOOD_ID = "blood_manipulation";

    /** How far away blood can still be drawn from. */
    static final double BLOOD_RANGE = 8.0;

    /** Blood earns up to +30% at this much — past it the bonus stops rising. */
    static final float BLOOD_FULL = 40f;

    /** What a technique's surroundings make of it — 1.0 when they do nothing. */
    public static float of(LivingEntity e, String id) {
        var level = e.level();
        var at = e.blockPosition();
        var biome = level.getBiome(at).value();
        var nether = level.dimension() == net.minecraft.world.level.Level.NETHER;
        var end = level.dimension() == net.minecraft.world.level.Level.END;
        // Each case returns a multiplier where 1.0 means no effect; checks are ordered, so the
        // first match wins, e.g. a disaster_flames user in the Nether gets 1.35 even beside lava.
        return switch (id) {
            // strongest in the Nether, then near fire or lava; weak in water, a little
            // stronger in a hot dry biome
            case "disaster_flames" -> nether ? 1.35f
                    : near(level, at, 3, s -> s.is(Blocks.LAVA) || s.is(BlockTags.FIRE)
                    || s.is(Blocks.MAGMA_BLOCK) || s.is(BlockTags.CAMPFIRES))
                    ? 1.25f
                    : e.isInWater() ? 0.8f
                    : biome.getBaseTemperature() >= 1.5f && !biome.hasPrecipitation() ? 1.1f
                    : 1.0f;
            // weak in the Nether, strongest in a cold biome, stronger standing on ice or snow
            case "ice_formation" -> nether ? 0.75f
                    : biome.getBaseTemperature() < 0.15f ? 1.3f
                    : near(level, at.below(), 0, s -> s.is(BlockTags.ICE) || s.is(BlockTags.SNOW)
                    || s.is(Blocks.SNOW) || s.is(Blocks.POWDER_SNOW))
                    ? 1.2f
                    : 1.0f;
            // strongest in water, stronger in rain or an ocean, weak in the Nether
            case "disaster_tides" -> nether ? 0.7f
                    : e.isInWater() ? 1.3f
                    : e.isInWaterOrRain() || level.getBiome(at).is(BiomeTags.IS_OCEAN) ? 1.15f
                    : 1.0f;
            // stronger in forests, jungles and flowering biomes, weak in the Nether and the End
            case "disaster_plants" -> nether || end ? 0.8f
                    : level.getBiome(at).is(BiomeTags.IS_FOREST) || level.getBiome(at).is(BiomeTags.IS_JUNGLE)
                    || level.getBiome(at).is(Biomes.FLOWER_FOREST) || level.getBiome(at).is(Biomes.SUNFLOWER_PLAINS)
                    || level.getBiome(at).is(Biomes.MEADOW)
                    ? 1.25f : 1.0f;
            // a thunderstorm above open sky
            case "mythical_beast_amber" -> level.isThundering() && openSky(level, at) ? 1.25f : 1.0f;
            // weak under a roof, stronger high up
            case "sky_manipulation" -> !openSky(level, at) ? 0.8f
                    : at.getY() >= 100 ? 1.2f : 1.0f;
            // rain falling on the user
            case "steam_sorcery" -> rainOn(e) ? 1.2f : 1.0f;
            // night or a dark spot
            case "ten_shadows" -> (level.isDarkOutside() || level.getMaxLocalRawBrightness(at) <= 4)
                    ? 1.15f : 1.0f;
            // daylight under open sky
            case "jacobs_ladder" -> level.isBrightOutside() && openSky(level, at) ? 1.15f : 1.0f;
            // dim light
            case "cursed_cockroaches" -> level.getMaxLocalRawBrightness(at) <= 7 ? 1.15f : 1.0f;
            // the primer from the last cast, while it lasts
            case BLOOD_ID -> primed(e);
            // Techniques without a case are never boosted or weakened.
            default -> 1.0f;
        };
    }

    /**
     * Multiplier on technique damage from the attacker's surroundings. Amber counts as at
     * least 1.15 against a wet victim.
     */
    public static float outgoing(LivingEntity a, SorcererData d, LivingEntity l, DamageSource src) {
        // Only technique damage is scaled; any other source gives 1.
        if (!src.is(ModDamage.TECHNIQUE)) return 1f;
        var best = 1f;
        var worst = 1f;
        for (var t : d.techniques()) {
            var k = of(a, t.id());
            // Wet victims lift amber to at least 1.15, even where its surroundings would give
            // less.
            if (t.id().equals("mythical_beast_amber") && wet(l)) {
                k = Math.max(k, 1.15f);
            }
            best = Math.max(best, k);
            worst = Math.min(worst, k);
        }
        // the best boost if any technique gets one, otherwise the worst penalty
        return best > 1f ? best : worst;
    }

    /** Amber's heat capacity: raised while its surroundings boost it. */
    public static float heatCapacity(LivingEntity e) {
        // Any boost, whatever its size, gives the same 1.25 capacity.
        return of(e, "mythical_beast_amber") > 1f ? 1.25f : 1f;
    }

    /** Whether the entity is in water or rain is falling on it. */
    public static boolean wet(net.minecraft.world.entity.Entity e) {
        // Null is treated as dry.
        return e != null && (e.isInWater() || rainOn(e));
    }

    /** Whether rain falls at the entity's feet or at the top of its bounding box. */
    static boolean rainOn(net.minecraft.world.entity.Entity e) {
        var level = e.level();
        return level.isRainingAt(e.blockPosition())
                || level.isRainingAt(net.minecraft.core.BlockPos.containing(
                e.getX(), e.getBoundingBox().maxY, e.getZ()));
    }

    /** Whether a technique is fed by its surroundings — what the sync slot reads. */
    public static boolean feeding(LivingEntity e, String id) {
        // Blood counts as fed while primed or while any blood is in reach; the read passes false
        // so nothing is drained.
        if (id.equals(BLOOD_ID)) return primed(e) > 1f || blood(e, false) > 0f;
        // amber also feeds on rain, or on any wet living thing nearby
        if (id.equals("mythical_beast_amber") && (rainOn(e) || anyWet(e))) return true;
        // Other techniques count as fed only when boosted, so a penalty never shows.
        return of(e, id) > 1f;
    }

    /** Some other wet living thing within 16 blocks. */
    private static boolean anyWet(LivingEntity e) {
        // The 16-block box is inflated around the user's bounding box, so the reach is per axis,
        // not a sphere.
        return !e.level().getEntitiesOfClass(LivingEntity.class,
                        e.getBoundingBox().inflate(16),
                        o -> o != e && o.isAlive() && wet(o))
                .isEmpty();
    }

    @SubscribeEvent
    public static void onTick(EntityTickEvent.Post e) {
        // Runs once a second (every 20 ticks) at offset 7 within each second, spreading this work
        // away from other per-second checks.
        if (e.getEntity().tickCount % 20 != 7) return;
        if (!(e.getEntity() instanceof LivingEntity le)
                || !(le.level() instanceof ServerLevel) || !le.hasData(ModAttachments.SORCERER)) return;
        Guard.run("EnvBuffs.tick", () -> {
            var d = le.getData(ModAttachments.SORCERER);
            if (d.techniques().isEmpty()) return;
            var on = new StringBuilder();
            for (var t : d.techniques()) {
                if (!feeding(le, t.id())) continue;
                if (!on.isEmpty()) on.append(',');
                on.append(t.id());
            }
            // Write only on change: remove the slot when nothing is fed, or store the new list
            // when it differs, so clients are not resent the same value.
            if (on.isEmpty() ? d.extra().contains(SYNC)
                    : !on.toString().equals(d.extra().getStringOr(SYNC, ""))) {
                if (on.isEmpty()) d.extra().remove(SYNC);
                else d.extra().putString(SYNC, on.toString());
                // Only players are marked for sync.
                if (le instanceof net.minecraft.server.level.ServerPlayer) d.markExtraChanged();
            }
            // Particles show only for the first fed technique in the list.
            if (!on.isEmpty()) hint(le, on.toString().split(",")[0]);
        });
    }

    /** Particles showing a technique being fed — on three checks out of four. */
    static void hint(LivingEntity e, String id) {
        if (!(e.level() instanceof ServerLevel level)) return;
        // Returns on three draws in four, so particles appear on about one check in four.
        if (e.getRandom().nextInt(4) != 0) return;
        var c = e.position().add(0, e.getBbHeight() * 0.5, 0);
        switch (id) {
            case "disaster_flames" -> Fx.embers(level, c, 0xFFA319, 3, 0.6);
            case "ice_formation" -> Fx.spawn(level, ParticleTypes.SNOWFLAKE, c, 4, 0.5, 0.01);
            case "disaster_tides" -> Fx.spawn(level, ParticleTypes.FALLING_WATER, c.add(0, 0.6, 0), 4, 0.4, 0);
            case "disaster_plants" -> Fx.spawn(level, ParticleTypes.SPORE_BLOSSOM_AIR, c, 3, 0.6, 0);
            // sparks in the color of the current heat
            case "mythical_beast_amber" -> Fx.sparks(level, c, Fx.UP,
                    AmberHeat.color(e), 3, 0.2f, 1f);
            case "sky_manipulation" -> Fx.spawn(level, ParticleTypes.CLOUD, c, 2, 0.5, 0.01);
            // steam rising from near the head
            case "steam_sorcery" -> {
                Vec3 column = e.position().add(0, e.getBbHeight() * 0.85, 0);
                com.melberel.jjk.fx.TechVis.steam(level, column,
                        new Vec3(0, 0.12, 0), 0.35f, 3f, 14);
            }
            case "ten_shadows" -> Fx.spawn(level, ParticleTypes.SQUID_INK,
                    e.position().add(0, 0.1, 0), 3, 0.5, 0.01);
            case "jacobs_ladder" -> Fx.spawn(level, ParticleTypes.END_ROD, c.add(0, 0.6, 0), 2, 0.5, 0.01);
            case "cursed_cockroaches" -> Fx.spawn(level, ParticleTypes.ASH,
                    e.position().add(0, 0.1, 0), 4, 0.6, 0);
            case BLOOD_ID -> Fx.spawn(level, Fx.blood(0.8f), c, 3, 0.4, 0.02);
            default -> { }
        }
    }

    /** A pool of blood left where it fell: where, and the tick it dries out. */
    private record Pool(Vec3 at, long until) { }

    /** Open pools by level. */
    private static final java.util.Map<ServerLevel, java.util.ArrayDeque<Pool>> POOLS
            = new java.util.WeakHashMap<>();

    /** How long a pool lasts. */
    static final int POOL_TICKS = 20 * 40;
    /** The most pools one level keeps; past it the oldest is dropped. */
    static final int POOL_CAP = 96;

    /** A body that bleeds blood leaves a pool where it was cut. */
    @SubscribeEvent
    public static void onBleed(LivingDamageEvent.Post e) {
        var t = e.getEntity();
        // Only damage that actually landed, from a cutting source, on a body whose blood kind is 1
        // leaves a pool.
        if (!(t.level() instanceof ServerLevel level) || e.getInflictedDamage() <= 0f
                || !Blood.cuts(e.getSource()) || Blood.kind(t) != 1) return;
        var q = POOLS.computeIfAbsent(level, k -> new java.util.ArrayDeque<>());
        q.addLast(new Pool(t.position(), level.getGameTime() + POOL_TICKS));
        while (q.size() > POOL_CAP) q.removeFirst();
    }

    /**
     * The blood the caster can draw on, in units: the caster's own stains, the stains of
     * bleeding bodies in range, and open pools in range.
     *
     * @param take whether to drain the sources — true for the spend, false for the read
     */
    public static float blood(LivingEntity e, boolean take) {
        if (!(e.level() instanceof ServerLevel level)) return 0f;
        // the caster's own stains
        var units = stains(e, take);
        // bodies in range that bleed blood
        for (var o : level.getEntitiesOfClass(LivingEntity.class,
                e.getBoundingBox().inflate(BLOOD_RANGE),
                other -> other != e && Blood.kind(other) == 1)) {
            var s = stains(o, take);
            // The draw line is only drawn when blood is taken, not on reads.
            if (s > 0f && take) {
                Fx.line(level, Fx.dust(0x8A0C0C, 1.1f),
                        o.position().add(0, o.getBbHeight() * 0.6, 0), chest(e), 4, 0.02f);
            }
            units += s;
        }
        // the ground: each open pool in range is worth 3 units
        var q = POOLS.get(level);
        if (q != null) {
            var now = level.getGameTime();
            // Expired pools are pruned on every call, read or take.
            q.removeIf(p -> p.until() < now);
            var it = q.iterator();
            while (it.hasNext()) {
                var p = it.next();
                // Compares squared distances, so the range is a sphere of radius 8.
                if (p.at().distanceToSqr(e.position()) > BLOOD_RANGE * BLOOD_RANGE) continue;
                units += 3f;
                if (take) {
                    // Taken pools are removed through the iterator, avoiding a
                    // concurrent-modification error.
                    it.remove();
                    Fx.line(level, Fx.dust(0x8A0C0C, 1.1f),
                            p.at().add(0, 0.1, 0), chest(e), 4, 0.02f);
                }
            }
        }
        return units;
    }

    /** One body's live stains, removed from it when taken. */
    private static float stains(LivingEntity o, boolean take) {
        var s = o.getExistingDataOrNull(ModAttachments.BLOOD);
        if (s == null) return 0f;
        // Taking removes all of a body's stains at once, never part of them.
        if (take) o.removeData(ModAttachments.BLOOD);
        return s.live();
    }

    /** The middle of a body. */
    private static Vec3 chest(LivingEntity e) {
        return e.position().add(0, e.getBbHeight() * 0.6, 0);
    }

    /**
     * A Blood Manipulation cast (not a running channel's later ticks) drains the blood at
     * hand and primes the technique: up to +30%, saturating at {@link #BLOOD_FULL} units,
     * for 4 seconds. No-op for every other technique.
     */
    public static void onCast(LivingEntity caster, CursedTechnique t, Move m, int ticks) {
        if (!t.id().equals(BLOOD_ID)
                || (m.kind() == Move.Kind.CHANNEL && ticks > 0)
                || !(caster.level() instanceof ServerLevel level)) return;
        var units = blood(caster, true);
        // With no blood in reach nothing is primed and no effects play, but sources were still
        // checked.
        if (units <= 0f) return;
        // Scales linearly to the cap, e.g. 20 units gives 1 + 0.3 * 0.5 = 1.15, and 40 or more
        // gives 1.3.
        var k = 1f + 0.3f * Math.min(1f, units / BLOOD_FULL);
        // The expiry tick is stored in a float beside the multiplier; 80 ticks is four seconds. A
        // new cast overwrites the earlier primer.
        PRIMED.put(caster, new float[]{k, level.getGameTime() + 80});
        Fx.gather(level, chest(caster), 0x8A0C0C, 1.6, 14, 10);
        Fx.sound(level, caster.position(), net.minecraft.sounds.SoundEvents.HONEY_BLOCK_SLIDE, 0.9f, 0.6f);
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
                new com.melberel.jjk.network.BloodDrainPayload(
                        caster.getX(), caster.getY(), caster.getZ(), (float) BLOOD_RANGE));
    }

    /** Living caster → primer multiplier and the tick it expires, 4 seconds after the cast. */
    private static final java.util.Map<LivingEntity, float[]> PRIMED = new java.util.WeakHashMap<>();

    /** The caster's primer if it hasn't timed out, else 1. */
    static float primed(LivingEntity e) {
        var p = PRIMED.get(e);
        // Still primed on the expiry tick itself; expires the tick after.
        return p == null || e.level().getGameTime() > p[1] ? 1f : p[0];
    }

    /** True when nothing blocks the sky above the position. */
    private static boolean openSky(Level level, BlockPos at) {
        return level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                at.getX(), at.getZ()) <= at.getY() + 1;
    }

    /** True when any block within r of the position matches. */
    private static boolean near(Level level, BlockPos at, int r,
                                java.util.function.Predicate<net.minecraft.world.level.block.state.BlockState> s) {
        var p = new net.minecraft.core.BlockPos.MutableBlockPos();
        for (var x = -r; x <= r; x++)
            for (var y = -r; y <= r; y++)
                for (var z = -r; z <= r; z++)
                    if (s.test(level.getBlockState(p.set(
                            at.getX() + x, at.getY() + y, at.getZ() + z)))) return true;
        return false;
    }
}
