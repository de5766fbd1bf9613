package com.melberel.jjk.fx;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.melberel.jjk.entity.boss.Ouroboros;
import com.melberel.jjk.entity.boss.OuroborosSegment;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.network.BloodPayload;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Guard;

import io.netty.buffer.ByteBuf;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.animal.equine.SkeletonHorse;
import net.minecraft.world.entity.animal.golem.AbstractGolem;
import net.minecraft.world.entity.animal.happyghast.HappyGhast;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.breeze.Breeze;
import net.minecraft.world.entity.monster.creaking.Creaking;
import net.minecraft.world.entity.monster.cubemob.AbstractCubeMob;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Combat blood: server-side hooks send spurts on damage, keep timed body stains and
 * send death wounds to the victim and everyone tracking it.
 */
public final class Blood {

    public static final int NONE = 0, RED = 1, CURSE = 2;

    /**
     * Body stains: damage adds stains that wash out after an hour.
     * The ledger holds per-stain expiry times (epoch millis, oldest first). Server-authoritative;
     * trackers get it through the synced attachment (cap 32 stains).
     *
     * @param seed stain layout seed, rolled at the first stain
     * @param total stains ever added
     * @param expiry the live stains' deadlines (its length is the live count)
     */
    public record Stains(int seed, int total, long[] expiry) {
        public static final MapCodec<Stains> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.INT.fieldOf("seed").forGetter(Stains::seed),
                Codec.INT.fieldOf("total").forGetter(Stains::total),
                Codec.LONG_STREAM.fieldOf("expiry").forGetter(s -> Arrays.stream(s.expiry))
        ).apply(i, (seed, total, ex) -> new Stains(seed, total, ex.toArray())));
        /**
         * Sync carries only the live count, not the deadlines, so clients rebuild a zero-filled
         * array of at most CAP entries for layout.
         */
        public static final StreamCodec<ByteBuf, Stains> SYNC = StreamCodec.composite(
                ByteBufCodecs.INT, Stains::seed,
                ByteBufCodecs.VAR_INT, Stains::total,
                ByteBufCodecs.VAR_INT, Stains::live,
                (seed, total, live) -> new Stains(seed, total, new long[Math.min(Blood.CAP, live)]));

        public int live() { return expiry.length; }
    }
    public static final int CAP = 32;
    public static final long LIFE_MS = 60 * 60 * 1000L; // one hour
    /** A full cap of stains takes this fraction of the (clamped) max health in damage. */
    private static final float FULL = 0.75f;
    /**
     * Weak keys let removed entities drop out of these maps without explicit cleanup.
     */
    private static final Map<LivingEntity, Float> CARRY = new WeakHashMap<>();
    /**
     * Game tick of the last spurt per entity, used for the two-tick throttle.
     */
    private static final Map<LivingEntity, Long> LAST = new WeakHashMap<>();

    // Death wound kinds sent in BloodPayload; NONE = no death wound.
    public static final int CUT = 1;    // cut
    public static final int ASH = 2;    // burned
    public static final int HOLE = 3;   // pierced

    public static void init() {
        NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, LivingDamageEvent.Post.class,
                e -> Guard.accept("Blood.onDamaged", e, Blood::onDamaged));
        // LOWEST: runs after the other death listeners have had their chance to cancel.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, LivingDeathEvent.class,
                e -> Guard.accept("Blood.onDeath", e, Blood::onDeath));
        // Wash-out clock: expired stains are cleared once a second.
        NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, EntityTickEvent.Post.class,
                e -> {
                    var en = e.getEntity();
                    // Only server-side entities expire stains, once every 20 ticks.
                    if (en.tickCount % 20 == 0 && !en.level().isClientSide()) Guard.accept("Blood.expire", en, Blood::expire);
                });
    }

    /** Which blood an entity shows: RED, CURSE or NONE. */
    public static int kind(Entity e) {
        // Non-living entities and armour stands never bleed.
        if (!(e instanceof LivingEntity) || e instanceof ArmorStand) return NONE;
        if (e instanceof CursedSpirit cs) return switch (cs.kind()) {
            case SUKUNA, TRANSFIGURED -> RED;
            case GASHADOKURO, GRINNING_DOLL, STONE_ONI, CINDER_WRAITH, MAGMA_GLUTTON,
                    MASK_CURSE, CHOCHIN_CHOIR, RUSH_HOUR -> NONE;
            default -> CURSE;
        };
        // Sorcerers bleed red, except the panda and the puppet.
        if (e instanceof SorcererNpc n) return (n.kind() == NpcKind.PANDA || n.kind() == NpcKind.MECHAMARU) ? NONE : RED;
        if (e instanceof Shikigami s) return switch (s.kind()) {
            case RIKA -> CURSE;
            case EMBER_INSECT -> NONE;
            default -> RED;
        };
        if (e instanceof Ouroboros || e instanceof OuroborosSegment) return CURSE;
        // Bloodless vanilla mobs.
        if (e instanceof AbstractSkeleton
                || e instanceof SkeletonHorse
                || e instanceof AbstractGolem
                || e instanceof AbstractCubeMob
                || e instanceof Blaze
                || e instanceof Breeze
                || e instanceof Vex
                || e instanceof Allay
                || e instanceof Ghast
                || e instanceof HappyGhast
                || e instanceof Creaking
                || e instanceof WitherBoss
                || e instanceof Warden) return NONE;
        return RED;
    }

    /** Whether this damage opens wounds (spurts and stains). */
    public static boolean cuts(DamageSource s) {
        return !s.is(DamageTypeTags.IS_FIRE)
                && !s.is(DamageTypeTags.IS_DROWNING)
                && !s.is(DamageTypeTags.IS_FREEZING)
                && !s.is(DamageTypeTags.IS_LIGHTNING)
                && !s.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && !s.is(DamageTypes.STARVE)
                && !s.is(DamageTypes.IN_WALL)
                && !s.is(DamageTypes.CRAMMING)
                && !s.is(DamageTypes.MAGIC)
                && !s.is(DamageTypes.INDIRECT_MAGIC)
                && !s.is(DamageTypes.WITHER)
                && !s.is(DamageTypes.DRY_OUT)
                && !s.is(DamageTypes.DRAGON_BREATH)
                && !s.is(DamageTypes.OUTSIDE_BORDER);
    }

    private static void onDamaged(LivingDamageEvent.Post e) {
        LivingEntity t = e.getEntity();
        float dmg = e.getInflictedDamage();
        // Damage fully absorbed or dealt on the client leaves no blood.
        if (!(t.level() instanceof ServerLevel level) || dmg <= 0) return;
        if (!cuts(e.getSource()) || kind(t) == NONE) return;
        long now = level.getGameTime();
        Long last = LAST.get(t);
        if (last == null || now - last >= 2) { // at most one spurt every 2 ticks
            LAST.put(t, now);
            spurt(t, e.getSource(), dmg);
        }
        // Stains are added on every qualifying hit, even when the spurt is throttled.
        stain(t, dmg);
    }

    /**
     * Sends a blood spurt. Its height follows a moving direct source; falls and stalagmites
     * bleed from the feet; otherwise it is random around the chest.
     */
    static void spurt(LivingEntity t, DamageSource s, float dmg) {
        RandomSource r = t.getRandom();
        Entity direct = s.getDirectEntity();
        // Default height is 50% to 80% of body height.
        double h = 0.5 + 0.30 * r.nextDouble();
        // A moving direct source other than the victim and the attacker sets the height.
        if (direct != null && direct != t && direct != s.getEntity()
                && direct.getDeltaMovement().lengthSqr() > 0.01)
            h = (direct.getY() + direct.getBbHeight() * 0.5 - t.getY()) / Math.max(0.1, t.getBbHeight());
        boolean feet = s.is(DamageTypeTags.IS_FALL)
                || s.is(DamageTypes.STALAGMITE);
        if (feet) h = 0.08 + 0.15 * r.nextDouble();
        int yaw = r.nextInt(256);
        int pitch = 120 + r.nextInt(25);
        // Sent to the victim too.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(t,
                new BloodPayload(t.getId(), Math.min(255, Math.round(dmg * 2f)), yaw, pitch,
                        Mth.clamp((int) Math.round(h * 255), 0, 255), !feet));
    }

    /** Adds stains in proportion to the damage; each expires after {@link #LIFE_MS}. */
    public static void stain(LivingEntity t, float dmg) {
        // Damage per stain: e.g. 20 max health gives 20 * 0.75 / 32 ≈ 0.47, so 2 damage adds 4
        // stains with about 0.27 carried over.
        float per = Mth.clamp(t.getMaxHealth(), 20f, 60f) * FULL / CAP;
        float carry = CARRY.getOrDefault(t, 0f) + dmg / per;
        int n = Math.min(CAP, (int) carry);
        // The fractional remainder carries to the next hit so small hits still add stains over
        // time.
        CARRY.put(t, carry - (int) carry);
        if (n <= 0) return;
        long now = System.currentTimeMillis();
        Stains s = t.getExistingDataOrNull(ModAttachments.BLOOD);
        long[] old = s == null ? new long[0] : s.expiry();
        int from = 0;
        while (from < old.length && old[from] <= now) from++; // skip expired stains; the oldest are evicted at the cap
        // Kept stains are the newest live ones, leaving room for n new ones under CAP.
        int keep = Math.min(old.length - from, CAP - n);
        long[] ex = new long[keep + n];
        // Copies from the end, so when over the cap the oldest live stains are dropped.
        System.arraycopy(old, old.length - keep, ex, 0, keep);
        Arrays.fill(ex, keep, ex.length, now + LIFE_MS);
        // The seed is rolled once on the first stain and kept after that, so the layout stays
        // stable.
        t.setData(ModAttachments.BLOOD, new Stains(s == null ? t.getRandom().nextInt() : s.seed(),
                (s == null ? 0 : s.total()) + n, ex));
    }

    /** Removes expired stains. */
    private static void expire(Entity e) {
        Stains s = e.getExistingDataOrNull(ModAttachments.BLOOD);
        if (s == null) return;
        long now = System.currentTimeMillis();
        int drop = 0;
        while (drop < s.live() && s.expiry()[drop] <= now) drop++;
        if (drop == 0) return;
        // Remove the attachment once no stains remain rather than keep an empty ledger.
        if (drop == s.live()) e.removeData(ModAttachments.BLOOD);
        else e.setData(ModAttachments.BLOOD,
                new Stains(s.seed(), s.total(), Arrays.copyOfRange(s.expiry(), drop, s.live())));
    }

    /** Moves whose kills leave a cut. */
    private static final Set<String> CUTS = Set.of("dismantle", "cleave", "world_slash", "slash_field", "flash_cut", "flying_slash", "iai", "blade_arm", "sword_arm", "pen_slash", "blood_discs", "armour_split");
    /** Moves whose kills burn the body. */
    private static final Set<String> BURNS = Set.of("fire_arrow","embers", "flamethrower", "eruption", "lava_rocks", "heat_wave", "meteor", "maximum_meteor");
    /** Moves whose kills pierce the body. */
    private static final Set<String> HOLES = Set.of("purple", "hollow_purple", "red", "max_red", "piercing_blood", "granite_blast", "point_blank", "beam", "ultimate_cannon");

    /** The caster's last cast and when. Goes stale after {@link #CAST_WINDOW}. */
    private record Cast(String move, long at) {}
    private static final Map<LivingEntity, Cast> CASTS = new WeakHashMap<>();
    private static final int CAST_WINDOW = 6 * 20; // 6s

    /** Records a cast of a wound-making move; any other move clears the record. */
    public static void cast(LivingEntity caster, String moveId) {
        // A later non-wound move clears the record, so an earlier slash cannot mark a kill made
        // with something else.
        if (CUTS.contains(moveId) || BURNS.contains(moveId) || HOLES.contains(moveId))
            CASTS.put(caster, new Cast(moveId, caster.level().getGameTime()));
        else CASTS.remove(caster);
    }

    /** The death wound kind, from the lethal damage and the killer's recent cast. */
    public static int deathKind(LivingEntity victim, DamageSource s) {
        if (s.is(ModDamage.WORLD_SLASH)) return CUT;
        // Melee kills get no death wound, even right after a wound-making cast.
        if (Aim.isMelee(s)) return NONE;
        // Fire without a living attacker falls back to the last mob that hurt the victim.
        boolean fire = s.is(DamageTypeTags.IS_FIRE);
        // Fire with no living attacker, such as burning after being hit, is credited to the last
        // mob that hurt the victim.
        var killer = s.getEntity() instanceof LivingEntity le ? le : (fire ? victim.getLastHurtByMob() : null);
        if (killer == null) return NONE;
        // Domain kills follow the killer's technique.
        if (s.is(ModDamage.DOMAIN) && killer.hasData(ModAttachments.SORCERER)) {
            SorcererData d = killer.getData(ModAttachments.SORCERER);
            return d.hasTechnique("shrine") ? CUT : d.hasTechnique("disaster_flames") ? ASH : NONE;
        }
        if (!s.is(ModDamage.TECHNIQUE) && !fire && !s.is(DamageTypeTags.IS_EXPLOSION)) return NONE;
        Cast c = CASTS.get(killer);
        // A cast older than 120 ticks no longer counts.
        if (c == null || victim.level().getGameTime() - c.at() > CAST_WINDOW)
            return NONE;
        if (BURNS.contains(c.move())) return ASH;
        // Fire only ever leaves a burn, so a cut or hole move cannot mark a fire kill.
        if (fire) return NONE;
        return CUTS.contains(c.move()) ? CUT
                : HOLES.contains(c.move()) ? HOLE
                : NONE;
    }

    private static void onDeath(LivingDeathEvent e) {
        LivingEntity t = e.getEntity();
        // A death cancelled by another listener sends no wound.
        if (e.isCanceled() || !(t.level() instanceof ServerLevel) || t instanceof ArmorStand) return;
        int kind = deathKind(t, e.getSource());
        if (kind == NONE) return;
        // The wound sprays away from the source, or along a moving projectile's flight.
        Entity from = e.getSource().getDirectEntity() != null ? e.getSource().getDirectEntity() : e.getSource().getEntity();
        // With no source entity the direction defaults to +Z.
        double dx = from == null ? 0 : t.getX() - from.getX(), dz = from == null ? 1 : t.getZ() - from.getZ();
        if (from instanceof Projectile && from.getDeltaMovement().horizontalDistanceSqr() > 0.001) {
            dx = from.getDeltaMovement().x; dz = from.getDeltaMovement().z;
        }
        // The angle is mapped to 0..255; e.g. dx = 0, dz = 1 gives π/2, which is 64.
        int yaw = (int) Math.round(Math.atan2(dz, dx) / (Math.PI * 2) * 256) & 0xFF;
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(t,
                new BloodPayload(t.getId(), 40, yaw, 128, 150, true, kind));
    }

    /**
     * Whether these particle options are the blood mote (a dark red mote).
     */
    public static boolean isBloodMote(FxOptions o) {
        // Matched by exact kind and both colours; any other shade is not treated as blood.
        return o.kind() == FxKind.MOTE && o.color() == 0x8A0C0C && o.color2() == 0x4A0505;
    }

    private Blood() {}
}
