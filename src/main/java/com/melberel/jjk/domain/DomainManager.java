/*
 * Runs every domain expansion on the server, from the first tick of casting to the last restored
 * block. Live domains sit in DOMAINS; collapse moves an opened one into CLOSING for the short
 * implosion; it then moves to DISMANTLING until its swap has put every taken block back, and is
 * then dropped. Each server tick advances a live domain through charge, hush, burst, the budgeted
 * shell build, reveal, and then per-tick hooks, clashes and sure-hit damage. toggle and tryExpand
 * are the casting entry points: they join an opening clash group, challenge an enclosing domain,
 * or open a new one. Any change sets the shared dirty flag, and tick then sends a fresh per-level
 * sync payload to players.
 */
package com.melberel.jjk.domain;

import com.geckolib.animatable.GeoEntity;
import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.domain.opening.OpeningDirector;
import com.melberel.jjk.domain.opening.OpeningScript;
import com.melberel.jjk.domain.opening.OpeningStage;
import com.melberel.jjk.domain.prop.DomainProp;
import com.melberel.jjk.domain.prop.DomainProps;
import com.melberel.jjk.domain.prop.PropKind;
import com.melberel.jjk.econ.CursedSeals;
import com.melberel.jjk.entity.boss.Ouroboros;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.npc.NpcCastAnims;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.fx.Anim;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.gear.NewShadow;
import com.melberel.jjk.lore.LoreRules;
import com.melberel.jjk.network.DomainHushPayload;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.JJKTrigger;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.HollowWicker;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.hakari.IdleDeathGambleTechnique;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Destruction;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.util.Stun;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side lifecycle of domain expansions: casting, clashes and takeovers, the budgeted build,
 * sure-hit damage, and the restore of every block a domain took once it closes.
 */
public final class DomainManager {

    /** Build budget per server tick, in nanoseconds. */
    private static final long BUILD_BUDGET_NS = 20_000_000L;
    /** Restore budget per server tick, in nanoseconds. */
    private static final long RESTORE_BUDGET_NS = 24_000_000L;
    /** Budget for queued block placements each tick, in nanoseconds. */
    private static final long PLACE_BUDGET_NS = 5_000_000L;
    /** Open-time cap in ticks. */
    public static final int MAX_OPEN_TICKS = 2400;
    /**
     * 14400 ticks is 720 seconds at 20 ticks per second. cooldownTicks uses it as the base for any
     * non-mob caster before the config multiplier is applied.
     */
    public static final int PLAYER_COOLDOWN_TICKS = 14400;
    /**
     * 10800 ticks (540 seconds) is the cooldown base for casters whose sorcerer data is flagged as
     * a mob.
     */
    public static final int MOB_COOLDOWN_TICKS = 10800;
    /** Health fraction below which a mob may open its domain. */
    public static final float MOB_LAST_RESORT = 0.3F;
    /** Ticks the closing implosion takes. */
    public static final int IMPLODE_TICKS = 8;
    public static final int TAKEOVER_LEVELS = 5;
    /** Cooldown factor for techniques while the owner stands inside their own open domain. */
    public static final float OWNER_COOLDOWN_FACTOR = 0.35F;
    /** Fraction of max CE a player needs to cast. */
    public static final float PLAYER_MIN_CE = 0.60F;
    /** Damage multiplier while the caster is still casting. */
    public static final float CASTING_DAMAGE_TAKEN = 0.05F;

    /**
     * Picks the base from the mob flag, scales it by the config multiplier (1.0 when unset),
     * rounds, and floors the result at 20 ticks. For example, a player with a multiplier of 0.5
     * gets 7200 ticks, and a multiplier of 0 still gives 20.
     */
    static int cooldownTicks(SorcererData data, DomainSpec spec) {
        int base = data.mob() ? MOB_COOLDOWN_TICKS : PLAYER_COOLDOWN_TICKS;
        return Math.max(20, Math.round(base * Config.orDefault(Config.DOMAIN_COOLDOWN_MULT, 1.0d).floatValue()));
    }

    /**
     * Comparing from the literal side means a null spec id gives false instead of throwing.
     */
    static double specRadius(DomainSpec spec) {
        // The shrine's radius follows a config value; every other domain uses its spec radius.
        return "malevolent_shrine".equals(spec.id) ? Config.orDefault(Config.SHRINE_RADIUS, 160) : spec.radius;
    }

    /**
     * The config is in seconds and is converted at 20 ticks per second, so the default of 15 gives
     * 300 ticks. Domain.end() adds this to the sealed tick.
     */
    public static int minOpenTicks() {
        return Config.orDefault(Config.DOMAIN_MIN_OPEN_SECONDS, 15) * 20;
    }

    /** True once this mob may open its own domain and is below the last-resort health threshold. */
    public static boolean lastResort(LivingEntity mob) {
        // Naobito and counter-only domains return false before health is read. For example, a mob
        // with 40 max health qualifies once it drops below 12.
        if (!mayOpenOwn(mob)) return false;
        return mob.getHealth() < mob.getMaxHealth() * MOB_LAST_RESORT;
    }

    /** Whether this entity may open a domain of its own (not Naobito, not a counter-only domain). */
    public static boolean mayOpenOwn(LivingEntity e) {
        // Naobito is excluded by kind, even when it carries a technique with a full domain.
        if (e instanceof SorcererNpc n && n.kind() == NpcKind.NAOBITO) return false;
        // An entity with no sorcerer attachment has no domain technique that could be
        // counter-only, so it passes.
        if (!e.hasData(ModAttachments.SORCERER)) return true;
        CursedTechnique t = e.getData(ModAttachments.SORCERER).domainTechnique();
        // A sorcerer with no domain technique also passes. Only a counter-only domain blocks here.
        return t == null || !t.domain().counterOnly;
    }

    /**
     * All members are static; no instance is ever built.
     */
    private DomainManager() {}

    // -- state ----------------------------------------------------------------------------

    private record Placement(BlockPos pos, BlockState state, int due, int deadline) {
        /**
         * Due tick 0 means the placement is already due. A deadline of -1 means it has never been
         * blocked by a body; applyPlacements gives it a real deadline the first time that happens.
         */
        Placement(BlockPos pos, BlockState state) {
            this(pos, state, 0, -1);
        }
    }

    /** A challenger contesting an open domain: the sign beat, then the push at the boundary. */
    static final class Clash {
        /**
         * Length of the sign beat in clash ticks. The push phase counts from the end of it.
         */
        static final int SIGN = 22;
        /**
         * Ticks of push after the sign. The result fires once the clash is SIGN + PUSH = 58 ticks
         * old.
         */
        static final int PUSH = 36;
        final UUID challenger;
        final DomainSpec spec;
        /**
         * Decided when the clash starts. The beat only plays the outcome out; nothing during the
         * push changes it.
         */
        final boolean win;
        int age;
        /**
         * The point on the shell boundary facing the challenger. tickClash recomputes it each tick
         * and sends it to clients through the sync payload.
         */
        Vec3 contact = Vec3.ZERO;
        /**
         * The challenger's mid-body position, refreshed each tick; clients draw the clash from
         * here.
         */
        Vec3 from = Vec3.ZERO;

        /**
         * Age, contact and from start at their defaults. tickClash and startClash fill them in.
         */
        Clash(UUID challenger, DomainSpec spec, boolean win) {
            this.challenger = challenger;
            this.spec = spec;
            this.win = win;
        }
    }

    /**
     * One domain, live or ending. Owner, active spec and colours change on a takeover; the fields
     * marked final and the geometry stay fixed for the domain's whole life.
     */
    public static final class Domain {
        /**
         * Taken from the static counter. Bound props refer back to it, and clash hush payloads use
         * its bitwise complement so they never share a key with the domain's own hush.
         */
        public final int id;
        /**
         * The current holder; takeOver replaces it. domainOf and the damage bonus look a domain up
         * by this id.
         */
        public UUID owner;
        /**
         * The caster, fixed for life. The interior rebuild and the close hook prefer this entity
         * when it is still loaded.
         */
        public final UUID originalOwner;
        public final ServerLevel level;
        public final Vec3 center;

        /** The specification it was cast with. */
        public final DomainSpec spec;
        /** The specification currently running; it follows a takeover. */
        public DomainSpec active;
        /** Tick {@link #age} at which the expansion ends. */
        public int duration;
        /** Outer-shell colour after a takeover; <0 keeps the spec's own. */
        int wallColor = -1;
        /** Accent colour after a takeover; <0 keeps the spec's own. */
        int accentColor = -1;
        /** Times this domain has changed hands. */
        public int takeovers;
        /**
         * Rounded to a whole number in the constructor, so every boundary test uses an integral
         * radius.
         */
        public final double radius;
        /** Y of the floor block, one below the feet the domain was anchored on. */
        public final int floorY;
        /** Ticks since casting began. */
        public int age;

        /**
         * Free-form state for spec hooks. Nothing in this class reads or writes it.
         */
        public final Map<String, Object> extra = new HashMap<>();

        /**
         * Owns the blocks the domain replaced and restores them. ownsBlock, claimedByOther and the
         * restore passes all go through it.
         */
        final DomainSwap swap;
        /**
         * Placements due now. place() fills it, and so does the swap's blocked callback.
         * applyPlacements drains it under a time budget once the domain is revealed.
         */
        final ArrayDeque<Placement> queue = new ArrayDeque<>();
        /**
         * Props this domain spawned. props() prunes removed ones, and the implosion discards the
         * rest.
         */
        final List<DomainProp> props = new ArrayList<>();
        /**
         * Inside/outside record per entity, written by admit and expel.
         */
        final Map<UUID, DomainContainment.Side> sides = new HashMap<>();
        /** Countdown to collapse after a lost domain-vs-domain clash; -1 when none. */
        int collapseIn = -1;
        /**
         * Set once by burst. Many checks use it to tell an opened domain from one still casting.
         */
        boolean opened;
        /**
         * Set by reveal once the shell is built. Queued placements and sure-hit ticking wait for
         * it.
         */
        boolean revealed;
        /**
         * At most one challenger at a time. tryExpand refuses a takeover while this is set.
         */
        @Nullable Clash clash;
        /** Ticks since the takeover; -1 until the first one. */
        int takeoverAge = -1;
        /**
         * -1 while live. collapse sets it to 0, and tickClosing counts it up to implodeTicks.
         */
        int closing = -1;
        /**
         * The 20 here is only the starting value; collapse sets IMPLODE_TICKS before the implosion
         * runs, and clients get whichever value is current.
         */
        int implodeTicks = 20;
        /**
         * Where implosion particles converge. It starts at the centre, and collapse moves it to
         * the owner's hands when the owner is close.
         */
        Vec3 implodeTo;

        /**
         * Wall-clock time of the cast, from System.nanoTime.
         */
        long castNanos;

        /** Where the caster stood when casting; they are held there while rooted. */
        Vec3 castPos = Vec3.ZERO;
        /** Whether the caster is currently held in place (no gravity, no movement, full knockback resistance). */
        boolean rooted;
        /**
         * The owner's own gravity flag at rooting time, restored on release.
         */
        boolean hadNoGravity;
        boolean rescan;
        /** Horizontal direction the owner faced when casting. */
        Vec3 castFacing = new Vec3(0, 0, 1);
        /**
         * Capture bookkeeping: the roster of swept entities and lift counts that the debug helpers
         * read.
         */
        final DomainCapture.State capture = new DomainCapture.State();
        /**
         * A min-heap on due tick, so the earliest placement is peeked first. applyPlacements moves
         * every entry with due <= age into the queue.
         */
        final PriorityQueue<Placement> timed = new PriorityQueue<>(Comparator.comparingInt(Placement::due));
        /**
         * PARAMS tuning floats. They are cloned into each sync payload.
         */
        final float[] params = new float[PARAMS];
        /** The owner's yaw at cast time. */
        public float lookYaw;
        /** Per-cast random seed. */
        public int lookSeed;
        /** True when no floor could be found under the caster. */
        public boolean ungrounded;
        /** The clash group it opened under; {@code null} for an ordinary domain. */
        @Nullable DomainClash.Group group;
        /**
         * This domain's index in its group's member list at join time. The host stays at 0 because
         * it was added first.
         */
        int joinOrder;
        /**
         * Start angle, in radians, of the arc this domain owns. It is read by inSection and sent
         * to clients.
         */
        float sectorFrom;

        /**
         * The floor to anchor on: the median of the sturdy surfaces sampled in a sunflower pattern under the
         * feet, or null when fewer than six samples hit ground. Stays at the feet when that median is within
         * two blocks of them.
         */
        @Nullable
        static BlockPos groundAnchor(ServerLevel level, BlockPos feet, int maxDrop) {
            // Collects one floor height per spiral sample that hits ground.
            List<Integer> found = new ArrayList<>();
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            // 25 samples. The step of 2.39996 rad is the golden angle, and dist = 6 * sqrt(i /
            // 24), so the outermost sample is 6 blocks out. For example, i = 6 lands 3 blocks
            // away.
            for (int i = 0; i < 25; i++) {
                // Sunflower spiral: covers the footprint, denser toward the middle.
                double a = i * 2.39996;
                double dist = i == 0 ? 0.0 : 6.0 * Math.sqrt(i / 24.0);
                int x = feet.getX() + (int) Math.round(Math.cos(a) * dist);
                int z = feet.getZ() + (int) Math.round(Math.sin(a) * dist);
                // Scans down from the feet to maxDrop + 1 below them. Air and leaves are skipped.
                // An unloaded position or any fluid ends the column without a hit.
                for (int y = feet.getY(); y >= feet.getY() - maxDrop - 1; y--) {
                    p.set(x, y, z);
                    if (!level.isLoaded(p)) break;
                    BlockState s = level.getBlockState(p);
                    if (s.isAir() || s.is(BlockTags.LEAVES)) continue;
                    if (!s.getFluidState().isEmpty()) break;
                    if (s.isFaceSturdy(level, p, Direction.UP)) {
                        found.add(y + 1); // the floor sits on top of the block
                        break;
                    }
                }
            }
            // Fewer than 6 of the 25 columns finding a sturdy top counts as no ground.
            if (found.size() < 6) return null;
            Collections.sort(found);
            // found.size() / 2 is the median, or the upper middle for an even count. For example,
            // sorted [60,61,64,64,64,64,65] gives 64; with feet at 63 that is within 2, so the
            // feet are kept.
            int y = found.get(found.size() / 2);
            return Math.abs(y - feet.getY()) <= 2 ? feet : new BlockPos(feet.getX(), y, feet.getZ());
        }
        /** Angular width of the owned arc, starting at {@link #sectorFrom}. Whole ring until it splits. */
        float sectorSpan = (float) (Math.PI * 2);
        /** Whether a clash is holding the opening back. */
        boolean held;
        /**
         * Set by expand to the game time 60 ticks after the cast.
         */
        long windowEnd;
        /**
         * Once true, collapse skips handOver, slow fall and send-back for this domain.
         */
        boolean handedOver;
        /** Positions everyone stood at before the domain swept them; they are sent back there on close. */
        final Map<UUID, Vec3> returns = new HashMap<>();
        /** When set, placements at positions it accepts are skipped. */
        @Nullable Predicate<Vec3> keepOut;
        /** A keep-out waiting for the next interior rebuild. */
        @Nullable Predicate<Vec3> rebuildPending;

        /** Tick at which the expansion ends: its duration, but never before the minimum open time has passed. */
        public int end() {
            // For example, with duration 500, sealed tick 100 and a 300-tick minimum, this gives
            // max(500, 400) = 500. If techniques cut duration to 200, it gives 400.
            return Math.max(duration, sealedTick() + minOpenTicks());
        }

        Domain(LivingEntity owner, DomainSpec spec, int duration, double radius) {
            // The 0.2 lift makes a position sunk slightly into a block resolve to the block above
            // it, not the one underneath.
            this(owner, spec, duration, radius, BlockPos.containing(owner.position().add(0, 0.2, 0)));
        }

        Domain(LivingEntity owner, DomainSpec spec, int duration, double radius, BlockPos feet) {
            // The counter is static and not saved, so ids are unique only within one server run.
            this.id = nextId++;
            this.owner = owner.getUUID();
            this.originalOwner = this.owner;
            this.active = spec;
            this.level = (ServerLevel) owner.level();
            // Walled and incomplete domains keep the raw feet position. Open ones search down as
            // far as half the radius, rounded.
            if (!spec.walls && !spec.incomplete) {
                // Open domains anchor on the ground under the caster.
                BlockPos g = groundAnchor((ServerLevel) owner.level(), feet, (int) Math.round(radius * 0.5));
                // With no anchor found, the centre stays at the feet and the flag tells hooks the
                // floor is unreliable.
                this.ungrounded = g == null;
                if (g != null) feet = g;
            }
            this.center = Vec3.atCenterOf(feet);
            this.floorY = feet.getY() - 1;
            this.spec = spec;
            // Age counts from the start of casting, so the open time is shifted past the charge,
            // hush and expansion. For example, 800 open ticks with burst at 60 and expansion of 40
            // gives 900.
            this.duration = duration + spec.burstTick() + spec.expandTicks;
            this.radius = Math.round(radius);
            this.implodeTo = this.center;
            // Only an open domain in a level where Aim.canGrief allows it is built with the
            // permanent flag set.
            boolean permanent = !spec.walls && !spec.incomplete && Aim.canGrief(level);
            // The swap receives claimedByOther as its ownership filter, so it can see blocks
            // another live or ending domain already holds.
            this.swap = new DomainSwap(level, feet, (int) this.radius, spec.walls, spec.rings,
                    permanent, spec.palette, spec.style, key -> claimedByOther(this, key),
                    spec.innerWall, spec.innerThickness);
            // Placements the swap cannot make itself are handed back here as immediate queue
            // entries. They then go through applyPlacements and its body checks.
            this.swap.blocked = (p, st) -> queue.add(new Placement(p, st));
            this.lookYaw = owner.getYRot();
            // A per-cast seed sent to clients with the yaw.
            this.lookSeed = level.getRandom().nextInt();
        }

        /** Whether a point is inside the expansion. */
        public boolean contains(Vec3 pos) {
            // An open domain is a vertical cylinder: from half a radius below the floor to a full
            // radius above the centre. For example, radius 20, floorY 63 and centre y 64.5 give y
            // between 53 and 84.5.
            if (!spec.walls) {
                double dx = pos.x - center.x;
                double dz = pos.z - center.z;
                return dx * dx + dz * dz <= radius * radius
                        && pos.y > floorY - radius * 0.5 && pos.y < center.y + radius;
            }
            // A walled domain is a sphere cut off just above the floor block, so the floor and
            // everything beneath it count as outside.
            return pos.y > floorY + 0.5 && pos.distanceToSqr(center) <= radius * radius;
        }

        /** The opening stage this domain is in. */
        public OpeningStage stage() {
            // Derived from age each call, so a held domain (whose age is frozen) reports the same
            // stage until it is released.
            return OpeningStage.of(age, spec.chargeTicks, burstTick(), spec.expandTicks);
        }

        /** Sets tuning param [i]; clients receive it with the next sync. */
        public void syncParam(int i, float value) {
            // Out-of-range indices are dropped silently.
            if (i < 0 || i >= PARAMS) return;
            // Only a real change sets dirty, so writing the same value every tick does not force a
            // sync.
            if (params[i] != value) {
                params[i] = value;
                dirty = true;
            }
        }

        /** Reads tuning param [i]; 0 when out of range. */
        public float param(int i) {
            return (i >= 0 && i < PARAMS) ? params[i] : 0f;
        }

        /** The domain's hue: the taker's after a takeover, else the spec's. */
        public int color() {
            // A takeover sets accentColor to the taker's colour. Until then it is -1 and the cast
            // spec's colour is used.
            return accentColor >= 0 ? accentColor : spec.color;
        }

        /** Where the owned arc starts. */
        public float sectorFrom() {
            return sectorFrom;
        }

        /**
         * Always the cast spec's sky horizon; a takeover does not change it.
         */
        public int insideColor() {
            return spec.skyHorizon;
        }

        /** Outside wall colour: the taker's after a takeover, else the spec's. */
        public int outsideColor() {
            return wallColor >= 0 ? wallColor : spec.outsideColor;
        }

        @Nullable
        public LivingEntity owner() {
            // Resolved by UUID on every call. It is null when the owner is unloaded, in another
            // level, or not a living entity.
            return level.getEntity(owner) instanceof LivingEntity le ? le : null;
        }

        public boolean affects(Entity e) {
            // Asks the shared rule with the current owner, which may be null.
            return DomainManager.affects(owner(), e);
        }

        public RandomSource random() {
            return level.getRandom();
        }

        /** Whether the burst has fired. */
        public boolean opened() {
            return opened;
        }

        /**
         * Same as the spec's burst tick; it does not change with a takeover.
         */
        public int burstTick() {
            return spec.burstTick();
        }

        /** Tick at which the shell has finished expanding. */
        public int sealedTick() {
            // The age at which the shell finishes expanding. Many checks treat age below this as
            // still casting.
            return spec.burstTick() + spec.expandTicks;
        }

        /** Whether the shell has finished sealing. */
        public boolean ready() {
            return age >= sealedTick();
        }

        /** Ticks since the shell sealed, negative while it is still going up. */
        public int activeAge() {
            return age - sealedTick();
        }

        /** True every [ticks] ticks, counted from the moment the shell sealed. */
        public boolean every(int ticks) {
            // For example, every(20) is true at active ages 0, 20 and 40, and never before the
            // shell has sealed.
            return ticks > 0 && activeAge() >= 0 && activeAge() % ticks == 0;
        }

        /** Foot level of the domain's floor. */
        public double groundY() {
            // One above the floor block, which is where feet stand.
            return floorY + 1;
        }

        public BlockPos centerBlock() {
            return BlockPos.containing(center);
        }

        /** A point on a circle around the centre, at floor level. */
        public Vec3 onCircle(double angle, double dist) {
            return new Vec3(center.x + Math.cos(angle) * dist, groundY(), center.z + Math.sin(angle) * dist);
        }

        /**
         * Returns an empty immutable list; callers cannot add to it.
         */
        public List<BlockPos> floorBlocks() {
            return List.of();
        }

        /** Whether {@code pos} lies inside the shell, in this domain's arc and not kept out. */
        public boolean insideShell(BlockPos pos) {
            // Accepts positions from one below the floor block upward. The 1.2 margin keeps
            // placements off the wall: at radius 30 only centres closer than 28.8 count.
            if (pos.getY() < floorY - 1) return false;
            Vec3 c = Vec3.atCenterOf(pos);
            return c.distanceToSqr(center) < (radius - 1.2) * (radius - 1.2)
                    && inSection(c)
                    && (keepOut == null || !keepOut.test(c));
        }

        /** Whether a point falls inside this domain's arc. */
        public boolean inSection(Vec3 pos) {
            // Arc membership uses horizontal offsets only, so height never matters.
            return DomainClash.inArc(pos.x - center.x, pos.z - center.z, sectorFrom, sectorSpan);
        }

        /** How many sections the shell is split into: 1 on its own, more in a clash group. */
        public int sections() {
            // Counts live group members, never below 1.
            return group == null ? 1 : Math.max(1, DomainClash.live(group).size());
        }

        /** Queues a block placement; false if it falls outside the shell. */
        public boolean place(BlockPos pos, BlockState state) {
            // Copies the position, because callers such as fill pass a mutable position that is
            // reused on the next step.
            if (!insideShell(pos)) return false;
            queue.add(new Placement(pos.immutable(), state));
            return true;
        }

        /** Queues a block placement [delayTicks] ticks from now; false if it falls outside the shell. */
        public boolean placeLater(int delayTicks, BlockPos pos, BlockState state) {
            if (!insideShell(pos)) return false;
            // The due tick is an absolute age. A negative delay is clamped to now.
            timed.add(new Placement(pos.immutable(), state, age + Math.max(0, delayTicks), -1));
            return true;
        }

        /** Places [blocks] sorted by [order], spread over [totalTicks] starting [startDelay] ticks from now. */
        public void placeStaged(Map<BlockPos, BlockState> blocks, int startDelay, int totalTicks,
                ToDoubleFunction<BlockPos> order) {
            // Positions are sorted by the caller's order, and position i goes out at startDelay +
            // i * totalTicks / n. For example, 10 blocks over 20 ticks from delay 5 go out at 5,
            // 7, …, 23. The long product avoids int overflow.
            List<BlockPos> keys = new ArrayList<>(blocks.keySet());
            keys.sort(Comparator.comparingDouble(order));
            int n = keys.size();
            for (int i = 0; i < n; i++) {
                placeLater(startDelay + (int) (((long) i * Math.max(0, totalTicks)) / Math.max(1, n)),
                        keys.get(i), blocks.get(keys.get(i)));
            }
        }

        /** Queues every block in the map. */
        public void placeAll(Map<BlockPos, BlockState> blocks) {
            // Positions outside the shell are silently dropped by place.
            for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) place(e.getKey(), e.getValue());
        }

        /** The blocks of a shell lining [thickness] thick just inside the wall, as painted by [painter]. */
        public Map<BlockPos, BlockState> lining(double thickness, DomainSpec.Lining painter) {
            // Insertion order is kept, so iteration follows the scan below.
            Map<BlockPos, BlockState> out = new LinkedHashMap<>();
            // The band sits 1.25 inside the radius and is at least 0.5 thick.
            double outer = radius - 1.25;
            double inner = outer - Math.max(0.5, thickness);
            int reach = (int) Math.ceil(outer);
            BlockPos c = centerBlock();
            for (int dx = -reach; dx <= reach; dx++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    double h2 = dx * dx + dz * dz;
                    if (h2 >= outer * outer) continue;
                    // lo and hi bound each column to the band's height range there. lo is never
                    // negative, so only the upper half of the sphere is scanned.
                    int lo = (int) Math.max(0.0, Math.floor(Math.sqrt(Math.max(0.0, inner * inner - h2))) - 1.0);
                    int hi = (int) Math.ceil(Math.sqrt(outer * outer - h2)) + 1;
                    for (int dy = lo; dy <= hi; dy++) {
                        BlockPos pos = c.offset(dx, dy, dz);
                        double dist = Vec3.atCenterOf(pos).distanceTo(center);
                        // Skips cells outside the band, at or below the floor block, and the
                        // centre cell, where the direction would be undefined.
                        if (dist < inner || dist >= outer || pos.getY() < floorY + 1 || dist < 0.001) continue;
                        Vec3 dir = Vec3.atCenterOf(pos).subtract(center).scale(1.0 / dist);
                        // The painter gets the offset, the unit direction, the elevation in
                        // degrees (asin of dir.y, clamped to ±1 against rounding), and the depth
                        // into the band. A null result leaves that cell out.
                        BlockState st = painter.paint(dx, dy, dz, dir,
                                Math.toDegrees(Math.asin(Math.max(-1.0, Math.min(1.0, dir.y)))), dist - inner);
                        if (st != null) out.put(pos, st);
                    }
                }
            }
            return out;
        }

        /**
         * Counts placements that were deferred at least once because a body stood in the cell.
         */
        public int guardedBlocks() {
            return swap.statDeferred;
        }

        /**
         * Counts placements given up after waiting their whole deadline.
         */
        public int droppedBlocks() {
            return swap.statDropped;
        }

        /** Queues air at [pos]. */
        public boolean clear(BlockPos pos) {
            // Air goes through the same shell check and queue as any other block.
            return place(pos, Blocks.AIR.defaultBlockState());
        }

        /** Fills the inclusive box between two corners. */
        public void fill(BlockPos a, BlockPos b, BlockState state) {
            // betweenClosed reuses one mutable position; place copies it before queueing.
            for (BlockPos p : BlockPos.betweenClosed(a, b)) place(p, state);
        }

        /** A vertical column from [base] (inclusive), [height] blocks up. */
        public void pillar(BlockPos base, int height, BlockState state) {
            // Each block still goes through the shell check, so a pillar that crosses the wall is
            // cut short.
            for (int i = 0; i < height; i++) place(base.above(i), state);
        }

        /** A one-block-wide horizontal ring. */
        public void ring(BlockPos center, double radius, BlockState state) {
            // Keeps cells whose centre lies within 0.5 of the radius. For example, at radius 5,
            // (5,0) and (4,3) are kept but (4,2), at about 4.47, is not.
            int r = (int) Math.ceil(radius + 0.5);
            for (int x = -r; x <= r; x++) {
                for (int z = -r; z <= r; z++) {
                    double d = Math.sqrt(x * x + z * z);
                    if (Math.abs(d - radius) < 0.5) place(center.offset(x, 0, z), state);
                }
            }
        }

        /** A filled horizontal disc. */
        public void disc(BlockPos center, double radius, BlockState state) {
            // Fills every cell whose offset falls within the radius in the horizontal plane.
            int r = (int) Math.ceil(radius);
            for (int x = -r; x <= r; x++) {
                for (int z = -r; z <= r; z++) {
                    if (x * x + z * z <= radius * radius) place(center.offset(x, 0, z), state);
                }
            }
        }

        /** A sphere, solid or one block thick. */
        public void sphere(Vec3 c, double radius, BlockState state, boolean hollow) {
            // Hollow keeps only cells between radius - 1 and radius, a shell one block thick.
            int r = (int) Math.ceil(radius);
            BlockPos cb = BlockPos.containing(c);
            for (int x = -r; x <= r; x++) {
                for (int y = -r; y <= r; y++) {
                    for (int z = -r; z <= r; z++) {
                        BlockPos p = cb.offset(x, y, z);
                        double d = Vec3.atCenterOf(p).distanceTo(c);
                        if (d <= radius && (!hollow || d > radius - 1.0)) place(p, state);
                    }
                }
            }
        }

        /** A straight line of blocks between two positions. */
        public void line(BlockPos a, BlockPos b, BlockState state) {
            // Steps by the longest axis difference so consecutive cells touch. For example, from
            // (0,0,0) to (4,2,0) gives n = 4 and 5 cells.
            int n = Math.max(Math.abs(b.getX() - a.getX()),
                    Math.max(Math.abs(b.getY() - a.getY()), Math.abs(b.getZ() - a.getZ())));
            for (int i = 0; i <= n; i++) {
                double t = n == 0 ? 0.0 : (double) i / n;
                place(BlockPos.containing(Vec3.atCenterOf(a).lerp(Vec3.atCenterOf(b), t)), state);
            }
        }

        /** The first free position above solid ground in this column, or null outside the shell. */
        @Nullable
        public BlockPos surface(double x, double z) {
            // Columns beyond radius - 1.2 are outside the shell. The scan starts at most 24 above
            // the floor, or at the dome height less 2: at radius 30 in the middle, sqrt(900) - 2 =
            // 28 is capped to 24.
            double dx = x - center.x;
            double dz = z - center.z;
            double h2 = dx * dx + dz * dz;
            if (h2 > (radius - 1.2) * (radius - 1.2)) return null;
            int top = floorY + 1 + (int) Math.min(24.0, Math.sqrt(Math.max(0.0, radius * radius - h2)) - 2.0);
            // Walled domains scan to one below the floor block; open ones scan 12 below it, for
            // uneven terrain.
            int bottom = spec.walls ? floorY - 1 : floorY - 12;
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            for (int y = top; y >= bottom; y--) {
                p.set(x, y, z);
                BlockState s = level.getBlockState(p);
                // Takes the first solid, fluid-free block with open space directly above, scanning
                // downward.
                if (!s.getCollisionShape(level, p).isEmpty() && s.getFluidState().isEmpty()) {
                    BlockPos above = p.above();
                    if (level.getBlockState(above).getCollisionShape(level, above).isEmpty()) return above.immutable();
                }
            }
            // In a walled domain the floor level stands in when nothing solid was found; an open
            // domain returns null.
            return spec.walls ? BlockPos.containing(x, floorY + 1, z) : null;
        }

        /** Like {@link #surface}, but only on a sturdy top face with free space above; null otherwise. */
        @Nullable
        public BlockPos surfaceStrict(double x, double z) {
            // Same horizontal cut as surface, but over a fixed range from 24 above to 12 below the
            // floor.
            double dx = x - center.x;
            double dz = z - center.z;
            if (dx * dx + dz * dz > (radius - 1.2) * (radius - 1.2)) return null;
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            for (int y = floorY + 24; y >= floorY - 12; y--) {
                p.set(x, y, z);
                BlockState s = level.getBlockState(p);
                // Air, fluids and leaves are passed through, so a tree canopy does not count as
                // ground.
                if (s.isAir() || !s.getFluidState().isEmpty() || s.is(BlockTags.LEAVES)) continue;
                if (s.isFaceSturdy(level, p, Direction.UP)) {
                    BlockPos above = p.above();
                    // The first sturdy top decides: it succeeds only if the cell above has no
                    // collision.
                    return level.getBlockState(above).getCollisionShape(level, above).isEmpty() ? above.immutable() : null;
                }
                // A solid block without a sturdy top, such as a fence, ends the scan with null
                // instead of looking lower.
                if (!s.getCollisionShape(level, p).isEmpty()) return null;
            }
            return null;
        }

        @Nullable
        public BlockPos groundStrict(double x, double z) {
            // The block beneath surfaceStrict's free cell, i.e. the sturdy block itself.
            BlockPos s = surfaceStrict(x, z);
            return s == null ? null : s.below();
        }

        @Nullable
        public BlockPos groundAt(double x, double z) {
            // The solid block under surface's result, or null when surface gave none.
            BlockPos s = surface(x, z);
            return s == null ? null : s.below();
        }

        /** Runs [action] on [count] random surface positions between [minDist] and [maxDist] from the centre. */
        public void scatter(int count, double minDist, double maxDist, BiConsumer<BlockPos, RandomSource> action) {
            // Distance is sqrt(min² + u·(max² - min²)), which spreads points evenly by area across
            // the annulus. max is clamped to radius - 1.5.
            RandomSource r = random();
            double max = Math.min(maxDist, radius - 1.5);
            for (int i = 0; i < count; i++) {
                double a = r.nextDouble() * Math.PI * 2.0;
                double d = Math.sqrt(minDist * minDist + r.nextDouble() * Math.max(0.0, max * max - minDist * minDist));
                BlockPos s = surface(center.x + Math.cos(a) * d, center.z + Math.sin(a) * d);
                // Columns with no surface are skipped, so the action can run fewer than count
                // times.
                if (s != null) action.accept(s, r);
            }
        }

        /** Creates a prop bound to this domain; it is only spawned when inside this domain's arc and not kept out. */
        public DomainProp prop(PropKind kind, Vec3 pos, float yaw, float scale) {
            // The prop is positioned, scaled and bound to this domain's id before the arc check.
            DomainProp p = new DomainProp(DomainProps.type(kind), level);
            p.snapTo(pos.x, pos.y, pos.z, yaw, 0.0f);
            p.setScale(scale);
            p.bind(id);
            // Outside this domain's arc or inside the keep-out, the prop is returned but never
            // added to the level or tracked.
            if (inSection(pos) && (keepOut == null || !keepOut.test(pos))) {
                level.addFreshEntity(p);
                props.add(p);
            }
            return p;
        }

        /** A prop at [pos] turned to face the domain's centre. */
        public DomainProp propFacingCenter(PropKind kind, Vec3 pos, float scale) {
            double dx = center.x - pos.x;
            double dz = center.z - pos.z;
            // atan2 gives a maths angle from +X; subtracting 90 degrees turns it into Minecraft
            // yaw, where 0 faces +Z. A prop due north of the centre ends up facing +Z, toward it.
            return prop(kind, pos, (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0f, scale);
        }

        /** All live props; prunes the removed ones. */
        public List<DomainProp> props() {
            // Pruning here keeps the list from growing with props that were removed elsewhere.
            props.removeIf(Entity::isRemoved);
            return props;
        }

        /** All live props of [kind]. */
        public List<DomainProp> props(PropKind kind) {
            // Builds a fresh list on each call, after pruning.
            List<DomainProp> out = new ArrayList<>();
            for (DomainProp p : props()) {
                if (p.kind == kind) out.add(p);
            }
            return out;
        }
    }

    // -- API ------------------------------------------------------------------------------

    private static int nextId = 1;

    private static final int GUARD_RETRY = 5;
    private static final int GUARD_WAIT = 40;

    /**
     * The length of every domain's params array; syncParam and param bound their index by it.
     */
    public static final int PARAMS = 8;

    /** Live domains. */
    private static final List<Domain> DOMAINS = new ArrayList<>();
    /** Domains playing their closing implosion. */
    private static final List<Domain> CLOSING = new ArrayList<>();
    /** Domains putting their blocks back after the implosion. */
    private static final List<Domain> DISMANTLING = new ArrayList<>();

    /** Whether clients need a fresh sync. */
    private static boolean dirty;

    /** Ticks a technique cast inside a domain takes off its duration. */
    public static final int WEAK_TECHNIQUE_TICKS = 30;
    /**
     * Strong techniques cost 120 ticks (6 seconds) of domain time; weak ones cost
     * WEAK_TECHNIQUE_TICKS.
     */
    public static final int STRONG_TECHNIQUE_TICKS = 120;

    /**
     * Hands out the live list itself, not a copy.
     */
    public static List<Domain> all() {
        return DOMAINS;
    }

    /** The live domain this owner holds, or null. */
    @Nullable
    public static Domain domainOf(Entity owner) {
        // A linear scan that returns the first match.
        for (Domain d : DOMAINS) {
            if (d.owner.equals(owner.getUUID())) return d;
        }
        return null;
    }

    // -- Containment -----------------------------------------------------------------------

    /** Records the entity as inside. */
    public static void admit(Domain d, Entity e, Vec3 at) {
        // Only records the side; the entity is not moved.
        d.sides.put(e.getUUID(), new DomainContainment.Side(true, at));
    }

    /** Moves the entity to [at] and records it as outside. */
    public static void expel(Domain d, Entity e, Vec3 at) {
        // Dismounting first makes the teleport move the entity itself and not just its vehicle.
        e.stopRiding();
        if (e instanceof ServerPlayer sp) {
            // Players keep their own yaw and pitch through the relative flags.
            sp.teleportTo(d.level, at.x, at.y, at.z, EnumSet.of(Relative.Y_ROT, Relative.X_ROT), 0, 0, false);
        } else {
            e.teleportTo(at.x, at.y, at.z);
        }
        // Clearing motion and fall distance stops leftover velocity, or a long drop, hurting the
        // entity on arrival.
        e.setDeltaMovement(Vec3.ZERO);
        e.resetFallDistance();
        d.sides.put(e.getUUID(), new DomainContainment.Side(false, at));
    }

    /** Where an entity will be sent back to when the domain closes. */
    @Nullable
    public static Vec3 returnOf(Domain d, Entity e) {
        // Null for anyone not recorded at cast or sweep time.
        return d.returns.get(e.getUUID());
    }

    @Nullable
    public static LivingEntity targetOf(Domain d) {
        return DomainOpening.target(d);
    }

    /** Whether [user] stands inside a sealed, non-allied domain of someone else. */
    public static boolean nullifiesInfinity(LivingEntity user) {
        // Only sealed domains count, and the user's own domain is skipped. The point is raised 0.1
        // so feet resting on a walled floor test as inside.
        if (DOMAINS.isEmpty() || user.level().isClientSide()) return false;
        for (Domain d : DOMAINS) {
            if (d.level != user.level() || !d.ready()) continue;
            if (d.owner.equals(user.getUUID())) continue;
            if (d.contains(user.position().add(0, 0.1, 0)) && !DomainClash.allied(d.owner(), user)) return true;
        }
        return false;
    }

    /** True when the caster stands inside their own open domain. */
    public static boolean ownerInside(LivingEntity caster) {
        Domain d = domainOf(caster);
        // The domain must have burst; a caster still charging does not count.
        return d != null && d.opened && d.level == caster.level() && d.contains(caster.position());
    }

    /** Technique cooldown scaled down while the caster stands in their own domain with full perks. */
    public static int ownerCooldown(LivingEntity caster, int ticks) {
        // For example, 100 ticks becomes 35. A 1-tick cooldown rounds to 0 and is lifted back to
        // 1.
        if (ticks <= 0 || !ownerInside(caster) || !fullPerks(caster)) return ticks;
        return Math.max(1, Math.round(ticks * OWNER_COOLDOWN_FACTOR));
    }

    /** Players get the owner perks from semi-grade 1 on; everyone else always has them. */
    public static boolean fullPerks(LivingEntity e) {
        // Only players carrying sorcerer data are gated by level; mobs, and players without data,
        // fall through to true.
        if (e instanceof Player && e.hasData(ModAttachments.SORCERER))
            return e.getData(ModAttachments.SORCERER).level() >= Grade.SEMI_GRADE_1.minLevel;
        return true;
    }

    /** A player's open time: 1 s per level above grade 2 before semi-grade 1, 2 s per level after; capped. */
    public static int playerOpenTicks(int level) {
        // Below semi-grade 1: 20 s plus one per level above grade 2. From semi-grade 1: 40 s plus
        // two per level above it. So 10 levels past semi-grade 1 gives 60 s = 1200 ticks, and the
        // 2400-tick cap is reached 40 levels past it.
        int k1 = Grade.SEMI_GRADE_1.minLevel, g2 = Grade.GRADE_2.minLevel;
        int secs = level < k1 ? 20 + Math.max(0, level - g2) : 40 + 2 * (level - k1);
        return Math.min(MAX_OPEN_TICKS, secs * 20);
    }

    /** A technique cast inside a sealed domain shortens that domain's duration. */
    public static void onTechnique(LivingEntity caster, CursedTechnique t, Move m, float charge) {
        // Skips client calls, hunger-paid techniques and domain-expansion moves themselves.
        if (DOMAINS.isEmpty() || caster.level().isClientSide() || t.paysHunger() || m.isDomainExpansion())
            return;
        // A caster in the jackpot state never drains any domain.
        if (IdleDeathGambleTechnique.jackpot(caster)) return;
        // A channel only pays on its first interval.
        if (m.kind() == Move.Kind.CHANNEL && caster.hasData(ModAttachments.SORCERER)
                && caster.getData(ModAttachments.SORCERER).channelTicks > Math.max(1, m.interval()))
            return;
        // Strong means cost 35 or more, unlocked at grade 1 or higher, or a charge move released
        // at 75% or more.
        boolean strong = m.cost() >= 35f || m.unlock().atLeast(Grade.GRADE_1)
                || (m.kind() == Move.Kind.CHARGE && charge >= 0.75f);
        int cost = strong ? STRONG_TECHNIQUE_TICKS : WEAK_TECHNIQUE_TICKS;
        for (Domain d : DOMAINS) {
            // Every sealed domain containing the caster loses the cost, the caster's own domain
            // included.
            if (d.level != caster.level() || !d.ready() || !d.contains(caster.position())) continue;
            LivingEntity o = d.owner();
            // Domains whose owner is in jackpot are exempt.
            if (o != null && IdleDeathGambleTechnique.jackpot(o)) continue;
            // end() still holds the domain open until the minimum open time has passed, whatever
            // is taken here.
            d.duration -= cost;
            JJK.devLog("[Domain] {} lost {} ticks to {} ({}): {} left", d.spec.id, cost, m.id(),
                    strong ? "strong" : "weak", d.duration - d.age);
        }
    }

    /** Ticks of open time left for the owner, or 0 when no domain stands. */
    public static int ticksLeft(LivingEntity owner) {
        Domain d = domainOf(owner);
        // Counts against end(), not the raw duration, so the minimum open time is included.
        return d == null ? 0 : Math.max(0, d.end() - d.age);
    }

    /** The power level an entity counts as for domain comparisons. */
    public static int powerLevel(@Nullable Entity e) {
        // A null entity counts as 0.
        if (e == null) return 0;
        if (e.hasData(ModAttachments.SORCERER)) {
            SorcererData d = e.getData(ModAttachments.SORCERER);
            // Any sign of sorcerer progress uses the data's notch; untouched data falls through to
            // the checks below.
            if (d.awakened() || d.hasTechnique() || d.level() > 1) return d.notch();
        }
        // Cursed spirits count as the minimum level of their grade; everything else counts as 1.
        if (e instanceof CursedSpirit cs) return cs.kind().grade.minLevel;
        return 1;
    }

    /** True while the entity stands in any open domain, its own included. */
    public static boolean inAnyDomain(LivingEntity e) {
        // caughtIn covers other owners' domains and ownerInside covers the entity's own.
        return caughtIn(e) != null || ownerInside(e);
    }

    /** An open domain of someone else that the entity stands inside, or null. */
    @Nullable
    private static Domain caughtIn(LivingEntity self) {
        // Only opened domains of other owners in the same level count.
        for (Domain d : DOMAINS) {
            if (d.owner.equals(self.getUUID()) || d.level != self.level() || !d.opened) continue;
            Vec3 p = self.position();
            // Walled domains use the plain sphere here with no floor cut-off, so this is looser
            // than contains below the floor.
            if (d.spec.walls ? p.distanceToSqr(d.center) <= d.radius * d.radius
                             : d.contains(p)) return d;
        }
        return null;
    }

    @Nullable
    public static Domain byId(int id) {
        // A linear scan over live domains only.
        for (Domain d : DOMAINS) if (d.id == id) return d;
        return null;
    }

    /** Whether any player's eyes are within [r] of [pos]. */
    public static boolean nearEyes(ServerLevel level, Vec3 pos, double r) {
        for (ServerPlayer p : level.players()) {
            // Compared with squared distances, so there is no square root per player.
            if (p.getEyePosition().distanceToSqr(pos) < r * r) return true;
        }
        return false;
    }

    /** Whether the domain a prop is bound to is still live or closing. */
    public static boolean propAlive(int id) {
        // Closing domains still count so their props survive the implosion; dismantling ones do
        // not.
        for (Domain d : DOMAINS) if (d.id == id) return true;
        for (Domain d : CLOSING) if (d.id == id) return true;
        return false;
    }

    // -- Queries ------------------------------------------------------------------------

    @Nullable
    public static Domain at(ServerLevel level, Vec3 pos) {
        // Returns the first live domain containing the point, opened or not; domains that are
        // closing are not included.
        for (Domain d : DOMAINS) {
            if (d.level == level && d.contains(pos)) return d;
        }
        return null;
    }

    /** Whether fluid at [pos] is held still: inside any open live or closing domain (plus one block). */
    public static boolean freezesFluid(ServerLevel level, BlockPos pos) {
        // Both live and closing domains freeze fluid, in a sphere one block wider than the radius,
        // so water stays put while blocks are restored.
        if (DOMAINS.isEmpty() && CLOSING.isEmpty()) return false;
        for (List<Domain> list : List.of(DOMAINS, CLOSING)) {
            for (Domain d : list) {
                if (d.level != level || !d.opened) continue;
                double dx = pos.getX() + 0.5 - d.center.x;
                double dy = pos.getY() + 0.5 - d.center.y;
                double dz = pos.getZ() + 0.5 - d.center.z;
                double r = d.radius + 1;
                if (dx * dx + dy * dy + dz * dz <= r * r) return true;
            }
        }
        return false;
    }

    /** Whether natural spawning is blocked at [pos]: inside an open domain. */
    public static boolean blocksSpawn(ServerLevel level, BlockPos pos) {
        // Uses a sphere one block wider than the radius, measured from the block's bottom centre.
        if (DOMAINS.isEmpty()) return false;
        Vec3 at = Vec3.atBottomCenterOf(pos);
        for (Domain d : DOMAINS) {
            if (d.level != level || !d.opened) continue;
            if (at.distanceToSqr(d.center) <= (d.radius + 1) * (d.radius + 1))
                return true;
        }
        return false;
    }

    /** Whether a non-living technique entity near an open domain belongs to a caster inside it. */
    public static boolean techniquePasses(Entity e, BlockPos pos) {
        // Living entities and client-side entities never pass.
        if (DOMAINS.isEmpty() || e instanceof LivingEntity || !(e.level() instanceof ServerLevel level)) return false;
        for (Domain d : DOMAINS) {
            if (d.level != level || !d.opened) continue;
            // A margin of 2 blocks lets projectiles just outside the wall be checked.
            if (Vec3.atCenterOf(pos).distanceToSqr(d.center) > (d.radius + 2) * (d.radius + 2)) continue;
            if (DomainContainment.casterInside(d, e)) return true;
        }
        return false;
    }

    // -- Block ownership ----------------------------------------------------------------

    /** Whether any live, closing or dismantling domain owns this block through its swap. */
    public static boolean ownsBlock(ServerLevel level, BlockPos pos) {
        // Positions are compared by the packed long of BlockPos.asLong.
        if (DOMAINS.isEmpty() && CLOSING.isEmpty() && DISMANTLING.isEmpty()) return false;
        long key = pos.asLong();
        for (List<Domain> list : List.of(DOMAINS, CLOSING, DISMANTLING)) {
            for (Domain d : list) {
                // Live, closing and dismantling domains all count, so a block keeps its owner
                // through the whole restore.
                if (d.level == level && d.swap.owns(key)) return true;
            }
        }
        return false;
    }

    /** A block was placed for real; ending domains forget their original for it. */
    public static void onPlaced(ServerLevel level, BlockPos pos) {
        // Only ending domains are told. A live domain keeps its record for the position.
        long key = pos.asLong();
        for (List<Domain> list : List.of(CLOSING, DISMANTLING)) {
            // Each closing or dismantling swap in the level drops its record for the key.
            for (Domain d : list) if (d.level == level) d.swap.forget(key);
        }
    }

    /** Restores the block right away if an ending domain owns it; true when one did. */
    public static boolean restoreNowIfEnding(ServerLevel level, BlockPos pos) {
        // Stops at the first owner found; a restore radius of 0 restores just that block.
        long key = pos.asLong();
        for (List<Domain> list : List.of(CLOSING, DISMANTLING)) {
            for (Domain d : list) {
                if (d.level == level && d.swap.owns(key)) {
                    d.swap.restoreNear(pos, 0);
                    return true;
                }
            }
        }
        return false;
    }

    /** Restores the domain's blocks near every player in or around it first. */
    private static void restoreAroundPlayers(Domain d) {
        // A domain with nothing left to restore returns at once.
        if (d.swap.originals.isEmpty()) return;
        int n = 0;
        for (ServerPlayer p : d.level.players()) {
            // Players farther than radius + 3 from the centre are skipped.
            if (p.position().distanceTo(d.center) > d.radius + 3) continue;
            // Restores within 6 blocks of each nearby player and counts what was put back.
            n += d.swap.restoreNear(p.blockPosition(), 6);
        }
        // unstick runs only when at least one block was restored.
        if (n > 0) d.swap.unstick();
    }

    /** Whether another domain in the same level already owns the block. */
    private static boolean claimedByOther(Domain self, long key) {
        // Live, closing and dismantling domains in the same level all count, so a new domain will
        // not claim a block another still has to put back.
        for (List<Domain> list : List.of(DOMAINS, CLOSING, DISMANTLING)) {
            for (Domain d : list) {
                if (d != self && d.level == self.level && d.swap.owns(key)) return true;
            }
        }
        return false;
    }

    /** Heavenly Restriction makes an entity immune to domains. */
    public static boolean immune(Entity e) {
        // Entities without sorcerer data are never immune by this rule.
        if (!e.hasData(ModAttachments.SORCERER)) return false;
        return e.getData(ModAttachments.SORCERER).heavenly();
    }

    /** Whether a domain of [owner] reaches the victim at all. Owner may be null. */
    public static boolean affects(@Nullable Entity owner, Entity victim) {
        // Every condition must hold: no Heavenly Restriction, no lore immunity, and neither of the
        // two protective effects active on the victim.
        return !immune(victim)
                && !LoreRules.immuneToSureHit(owner, victim)
                && !HollowWicker.active(victim)
                && !NewShadow.active(victim);
    }

    /** Whether the attacker's complete domain holds the victim. */
    public static boolean sureHit(@Nullable Entity attacker, Entity victim) {
        // A null attacker never lands a sure-hit.
        if (attacker == null || !affects(attacker, victim)) return false;
        Domain d = domainOf(attacker);
        // The active spec decides completeness, so after a takeover the taker's spec sets whether
        // hits are sure.
        return d != null && !d.active.incomplete && d.level == victim.level() && d.contains(victim.position());
    }

    /** Whether this damage is a domain's own sure-hit damage. */
    public static boolean isSureHit(DamageSource source) {
        return source.is(ModDamage.DOMAIN);
    }

    /** Whether this hit lands as a sure-hit on the victim; direct melee by the attacker does not. */
    public static boolean isSureHit(DamageSource source, Entity victim) {
        // Damage typed as domain damage counts at once, whatever the attacker.
        if (isSureHit(source)) return true;
        Entity attacker = source.getEntity();
        // A melee hit dealt directly by the attacker is excluded. An arrow from the same attacker,
        // whose direct entity is the arrow, still goes on to the sure-hit check.
        if (attacker != null && Aim.isMelee(source) && source.getDirectEntity() == attacker) return false;
        return sureHit(attacker, victim);
    }

    // -- Casting ------------------------------------------------------------------------

    public static void tryExpand(LivingEntity owner) {
        // Passing null makes tryExpand use the caster's default domain technique.
        tryExpand(owner, null);
    }

    /** Closes the owner's sealed domain, or tries to cast one when none stands. */
    public static boolean toggle(LivingEntity owner, @Nullable CursedTechnique technique) {
        // With a domain standing, this closes it; with none, it tries to cast.
        Domain mine = domainOf(owner);
        if (mine != null) {
            // A domain still casting cannot be closed here, and the toggle reports failure.
            if (mine.age < mine.sealedTick()) return false;
            // Judged before the close, while age still says how long the domain has stood.
            boolean quick = mine.age - mine.sealedTick() < 100;
            close(mine);
            if (quick) quickClose(mine, owner);
            return true;
        }
        return tryExpand(owner, technique);
    }

    /** A domain closed soon after sealing: halves the cooldown and runs the quick-close effect. */
    static void quickClose(Domain d, LivingEntity owner) {
        // Halves the remaining cooldown for the active spec's id. For example, 14400 becomes 7200.
        // After a takeover that is the taker's spec.
        SorcererData data = owner.getData(ModAttachments.SORCERER);
        data.setDomainCooldown(d.active.id, data.domainCooldown(d.active.id) / 2);
        // Only players are sent their updated data here.
        if (owner instanceof ServerPlayer sp) SorcererManager.sync(sp);
        double r = d.radius + 2;
        // A spec with its own quick-close hook replaces the default effects entirely; if the hook
        // throws, the error is logged and nothing else runs.
        if (d.spec.onQuickClose != null) {
            try {
                d.spec.onQuickClose.closed(d, owner);
            } catch (Exception e) {
                JJK.LOGGER.error("Domain quick-close hook failed ({})", d.spec.id, e);
            }
        } else for (LivingEntity e : d.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(d.center, d.center).inflate(r),
                candidate -> candidate != owner && candidate.isAlive()
                        && candidate.position().distanceToSqr(d.center) < r * r)) {
            // Default: brief blindness and slowness for everyone nearby.
            e.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60, 0));
            // Slowness amplifier 2 is level III. Both effects last 60 ticks.
            e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 2));
        }
        JJK.devLog("[Domain] {} closed within 5 s: cooldown halved to {}", owner.getName().getString(),
                data.domainCooldown(d.active.id));
    }

    /** Why a domain cannot be cast right now, or null when it can. */
    @Nullable
    public static String castBlocker(SorcererData d, @Nullable CursedTechnique technique) {
        // Reports nothing while a domain is active; tryExpand already refuses that case through
        // domainOf.
        if (d.domainActive()) return null;
        // Uses the chosen technique only if it has a domain and the caster owns it; otherwise the
        // default domain technique.
        CursedTechnique t = technique != null && technique.domain() != null && d.hasTechnique(technique.id())
                ? technique : d.domainTechnique();
        // Checks run in a fixed order, so a locked, stunned caster is reported as locked.
        if (t == null || !d.domainUnlocked()) return "locked";
        if (d.stun() > 0) return "stunned";
        if (d.domainCooldown(t.domain().id) > 0) return "cooldown";
        if (d.burnout() > 0) return "burnout";
        // Only players without infinite CE are gated on energy.
        if (!d.mob() && !d.infiniteCe() && !enoughEnergy(d)) return "energy";
        return null;
    }

    /** What casting costs, for display: all CE, with at least the minimum fraction needed. */
    public static String costLabel() {
        // With the 0.60 fraction this reads "All (60%+)".
        return "All (" + Math.round(PLAYER_MIN_CE * 100f) + "%+)";
    }

    public static boolean enoughEnergy(SorcererData d) {
        // The 0.001 slack absorbs float rounding. For example, with max CE 100, 59.9995 CE still
        // passes.
        return d.mob() || d.infiniteCe() || d.ce() + 0.001f >= d.maxCe() * PLAYER_MIN_CE;
    }

    /** Game time of each player's last refused cast, to rate-limit the refusal effects. */
    private static final Map<UUID, Long> REFUSED = new HashMap<>();
    /**
     * Must be true for a player's cast to join an opening clash. Nothing in this class sets it.
     */
    public static boolean clashAnswer;

    /**
     * Non-players, and any client-side call, get no feedback.
     */
    private static void refuse(LivingEntity owner, @Nullable DomainSpec spec, String why) {
        if (owner.level().isClientSide() || !(owner instanceof ServerPlayer)) return;
        ServerLevel level = (ServerLevel) owner.level();
        long now = level.getGameTime();
        Long last = REFUSED.put(owner.getUUID(), now);
        JJK.devLog("[Domain] cast refused for {}: {}", owner.getName().getString(), why);
        // Effects are skipped when the last refusal was under 4 ticks ago. A negative gap, after
        // the game time went backwards, lets them play.
        if (last != null && now - last >= 0 && now - last < 4) return;
        Vec3 hand = hands(owner);
        // Grey is used when no spec is known.
        int color = spec != null ? spec.color : 0xB0B0B0;
        Fx.smoke(level, hand, 0x8A8A8A, 3, 0.2);
        Fx.spawn(level, Fx.dust(color, 0.6f), hand, 6, 0.25, 0.04);
        Sfx.play(level, owner.position(), Casting.FLINCH, 0.6f, 1.1f);
    }

    /** True while the entity's own domain is still being cast. */
    public static boolean isCasting(@Nullable Entity e) {
        // Only server-side entities with a live domain that has not sealed count.
        if (e == null || DOMAINS.isEmpty() || e.level().isClientSide()) return false;
        Domain d = domainOf(e);
        return d != null && d.age < d.sealedTick();
    }

    /** True while the player's domain is opening and [animation] is not its hand sign. */
    public static boolean holdsSign(ServerPlayer player, String animation) {
        // From the burst plus 8 ticks onward, no animation is held back.
        Domain d = domainOf(player);
        if (d == null || d.age >= d.burstTick() + 8) return false;
        // Any animation other than the spec's own sign counts as blocked.
        return !d.spec.sign().equals(animation);
    }

    /** Ends the domain now. */
    public static void close(Domain d) {
        // Only a domain still in the live list collapses, so a second call, or a call on a closing
        // domain, does nothing.
        if (DOMAINS.remove(d)) collapse(d, d.owner());
    }

    /**
     * Order matters: technique choice, the one-domain check, player blockers, joining an opening
     * clash, counter-only, mob limits, then a takeover challenge or a new expansion.
     */
    public static boolean tryExpand(LivingEntity owner, @Nullable CursedTechnique technique) {
        SorcererData data = owner.getData(ModAttachments.SORCERER);
        // Prefer the chosen technique when it is an owned domain technique.
        if (technique == null || technique.domain() == null || !data.hasTechnique(technique.id()))
            technique = data.domainTechnique();
        DomainSpec shown = technique == null ? null : technique.domain();
        // A caster already holding a domain is refused silently, before any blocker is shown.
        if (domainOf(owner) != null) return false;
        // Mobs skip castBlocker and its refusal effects, but the same gates are re-checked just
        // below.
        if (!data.mob()) {
            String why = castBlocker(data, technique);
            if (why != null) {
                refuse(owner, shown, why);
                return false;
            }
        }
        if (technique == null || !data.domainUnlocked()) return false;
        if (data.domainCooldown(technique.domain().id) > 0 || data.burnout() > 0) return false;
        if (owner instanceof SorcererNpc n && n.kind() == NpcKind.NAOBITO) return false;
        // Casting into a domain that is still opening joins its clash group.
        Domain opening = DomainClash.openingAround(owner);
        if (opening != null) {
            // Players need the clash answer flag; without it they are refused with the clash key
            // reason.
            if (!data.mob() && !clashAnswer) { refuse(owner, shown, "clash_key"); return false; }
            if (!data.infiniteCe()) {
                // Mobs pay their spec's cost fraction, and a failed spend does not stop the join.
                // Players lose all CE.
                if (data.mob()) data.trySpend(data.maxCe() * technique.domain().costFraction);
                else data.setCe(0f);
            }
            joinClash(opening, owner, data, technique.domain());
            return true;
        }
        if (technique.domain().counterOnly) return false;
        // Mobs past their opening limit are refused silently.
        if (!MobDomainLimits.allow(owner)) return false;
        DomainSpec spec = technique.domain();
        boolean full = enoughEnergy(data);
        // The debug logging below only runs when the caster is outside every live domain.
        Domain host = caughtIn(owner);
        if (host == null && !DOMAINS.isEmpty())
            for (Domain d : DOMAINS)
                JJK.LOGGER.debug("[Domain] {} not caught in {} (dist {}, floorY {}, y {}, opened {})",
                        owner.getName().getString(), d.spec.id, String.format("%.1f", owner.position().distanceTo(d.center)),
                        d.floorY, String.format("%.1f", owner.getY()), d.opened);
        if (host != null) {
            // Inside someone else's open domain: challenge it instead of opening a new one.
            if (DomainClash.allied(owner, host.owner())) { refuse(owner, spec, "an ally's domain"); return false; }
            // A challenge needs the host sealed, no clash already running, and the full energy
            // threshold.
            if (host.ready() && host.clash == null && full) {
                MobDomainLimits.opened(owner);
                // The outcome is fixed here; tickClash only plays it out.
                boolean win = DomainClash.lateWins(owner, host.owner());
                startClash(host, owner, data, spec, win);
                return true;
            }
            // The refusal reason names whichever of the three conditions failed, energy first.
            refuse(owner, spec, !full ? "energy (takeover)" : host.clash != null
                    ? "a clash is already on in that domain" : "that domain isn't sealed yet");
            return false;
        }
        if (!full) { refuse(owner, spec, "energy"); return false; }
        // Each stat level above 20 adds 1%, and the radius factor is capped at 1.1. For example,
        // stat level 25 scales by 1.05 and stat 40 by 1.1. The search radius also never exceeds
        // 160.
        float scale = 1.0f + Math.max(0.0f, data.statLevel() - 20.0f) * 0.01f;
        LivingEntity target = DomainOpening.findTarget(owner, Math.min(160.0, specRadius(spec) * Math.min(1.1f, scale)));
        // Players need a target; a mob may open with none.
        if (target == null && !data.mob()) {
            refuse(owner, spec, "no target");
            if (owner instanceof ServerPlayer sp) Fx.actionBar(sp, "No target - look at who you want to trap", 0xB0B0B0);
            return false;
        }
        // Mobs pay their cost fraction and are refused when they cannot afford it. Players without
        // infinite CE drop to zero.
        if (data.mob() && !data.infiniteCe()) {
            float cost = data.maxCe() * spec.costFraction;
            if (!data.trySpend(cost)) return false;
        } else if (!data.infiniteCe()) {
            data.setCe(0f);
        }
        MobDomainLimits.opened(owner);
        // The target is attached after the domain exists; for a mob it may be null.
        Domain opened = expand(owner, data, spec);
        DomainOpening.setTarget(opened, target);
        return true;
    }

    // -- The clash beat -------------------------------------------------------------------

    /** A challenger contests a sealed domain; the outcome ([win]) is decided up front and plays out in {@link #tickClash}. */
    private static void startClash(Domain host, LivingEntity challenger, SorcererData data, DomainSpec spec, boolean win) {
        // The challenger pays the full cost and gets the cooldown even though no new domain opens.
        if (!data.mob() && !data.infiniteCe()) data.setCe(0f);
        data.setDomainCooldown(spec.id, cooldownTicks(data, spec));
        data.setFlightEnabled(false);
        // Any running technique casts of the challenger are stopped.
        Casting.stopAll(challenger, data);
        host.clash = new Clash(challenger.getUUID(), spec, win);
        host.clash.from = mid(challenger);
        dirty = true;
        // The bitwise complement gives a distinct negative key (id 5 becomes -6), so this hush
        // never overwrites the host's own.
        DomainHushPayload.cast(host.level, ~host.id, host.center, host.radius);
        if (challenger instanceof ServerPlayer sp) {
            Anim.play(sp, spec.sign());
            // A player's sign is stopped after 64 ticks, past the 58-tick beat.
            Scheduler.later(64, () -> Anim.stop(sp));
        } else mobSign(challenger, spec, null, 64);
        ServerLevel level = host.level;
        Fx.sound(level, mid(challenger), SoundEvents.WARDEN_HEARTBEAT, 2.4f, 0.6f);
        Fx.sound(level, mid(challenger), SoundEvents.BEACON_AMBIENT, 2.0f, 0.6f);
        JJK.devLog("[Domain] clash in {}: {} (level {}, tier {}) vs owner (level {}, tier {}) -> {}",
                host.spec.id, challenger.getName().getString(), powerLevel(challenger), DomainClash.tier(challenger),
                powerLevel(host.owner()), DomainClash.tier(host.owner()), win ? "takeover" : "repelled");
    }

    /** Plays the clash: the sign, then the push at the boundary, then the result. */
    private static void tickClash(Domain d) {
        // Runs each tick after the host has sealed; with no clash it returns at once.
        Clash c = d.clash;
        if (c == null) return;
        ServerLevel level = d.level;
        LivingEntity ch = level.getEntity(c.challenger) instanceof LivingEntity le ? le : null;
        // A challenger that is missing, dead, in another level, or outside the domain ends the
        // clash with no result, and its hush is cancelled.
        if (ch == null || !ch.isAlive() || ch.level() != level || !d.contains(ch.position())) {
            d.clash = null; // the challenger is gone or left the domain
            dirty = true;
            DomainHushPayload.cancel(level, ~d.id);
            return;
        }
        c.age++;
        // A sync every 4 clash ticks keeps the clients' clash age close without sending one every
        // tick.
        if (c.age % 4 == 0) dirty = true;
        Vec3 from = mid(ch);
        c.from = from;
        Vec3 dir = from.subtract(d.center);
        // A challenger within a block of the centre uses its look direction, and +X when even that
        // is flat.
        if (dir.lengthSqr() < 1.0) dir = ch.getLookAngle().horizontal();
        if (dir.lengthSqr() < 1.0e-4) dir = new Vec3(1, 0, 0);
        // The vertical part is floored at 0.05 before normalising, so the contact never sits below
        // the centre's height.
        dir = new Vec3(dir.x, Math.max(0.05, dir.y), dir.z).normalize();
        c.contact = d.center.add(dir.scale(d.radius));

        int color = c.spec.outsideColor;
        int host = d.outsideColor();
        if (ch instanceof Mob m) m.getNavigation().stop();

        // During the sign beat a sphere of particles shrinks around the challenger, from 3.5
        // toward about 1.1 by tick 21.
        if (c.age < Clash.SIGN) {
            if (c.age % 2 == 0) Fx.sphere(level, Fx.dust(c.spec.color, 1.1f), from, 3.5 - 2.5 * c.age / 22.0, 14, -0.2f);
            if (c.age % 6 == 0) Fx.sound(level, from, SoundEvents.BEACON_AMBIENT, 1.6f, 0.6f + c.age * 0.03f);
            return;
        }
        // Ticks into the push phase.
        int t = c.age - Clash.SIGN;
        if (t == 0) {
            Fx.sound(level, from, SoundEvents.WARDEN_SONIC_BOOM, 3.0f, 0.7f);
            Fx.sound(level, from, SoundEvents.GENERIC_EXPLODE.value(), 2.0f, 0.7f);
            Fx.shockwave(level, from, Fx.UP, color, d.radius, 14);
            Fx.flash(level, from, 0xFFFFFF, 3, 6);
            dirty = true;
        }
        if (t == 6) {
            Fx.sound(level, c.contact, SoundEvents.ANVIL_LAND, 3.0f, 0.5f);
            Fx.sound(level, c.contact, SoundEvents.WARDEN_SONIC_CHARGE, 3.0f, 0.7f);
        }
        // Sparks and rings start 6 ticks into the push, after the impact sounds.
        if (t >= 6) {
            RandomSource r = level.getRandom();
            if (t % 2 == 0) {
                // sparks from both sides of the contact point
                Fx.sparks(level, c.contact, dir.reverse(), color, 10, 0.6f, 0.8f);
                Fx.sparks(level, c.contact, dir, host, 10, 0.6f, 0.8f);
                Fx.ring(level, Fx.dust(t % 4 == 0 ? color : host, 2.0f), c.contact, dir,
                        2.0 + r.nextDouble() * 4.0, 30, 0.05f);
            }
            if (t % 5 == 0) Fx.sound(level, c.contact, SoundEvents.GRINDSTONE_USE, 3.0f, 0.4f + t * 0.01f);
            if (t % 8 == 0) Fx.sound(level, c.contact, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 2.5f, 0.6f);
            // Every 4 ticks, players within 1.3 radii are shaken, a little harder as t grows.
            if (t % 4 == 0)
                for (ServerPlayer p : level.players())
                    if (p.position().distanceTo(d.center) < d.radius * 1.3) {
                        Fx.shake(p, 5, 0.25f + t * 0.008f);
                        Fx.rumble(p, 60 + t, 5);
                    }
        }

        // Reached at clash age 58. The clash is cleared before the result is applied.
        if (t >= Clash.PUSH) {
            d.clash = null;
            dirty = true;
            if (c.win) {
                // Reads the challenger's sorcerer data without checking it exists first.
                SorcererData data = ch.getData(ModAttachments.SORCERER);
                takeOver(d, ch, data, c.spec, c.contact);
                JJKTrigger.fire(ch, "domain_clash_win");
            } else {
                repelled(d, ch, c);
                // The trigger goes to the current owner, who may be null when unloaded.
                JJKTrigger.fire(d.owner(), "domain_clash_win");
            }
        }
    }

    /** The challenger loses: stunned, pushed back, and burnt out if a player. */
    private static void repelled(Domain d, LivingEntity ch, Clash c) {
        // Cancels the challenger's hush, keyed by the complemented id.
        ServerLevel level = d.level;
        DomainHushPayload.cancel(level, ~d.id);
        Fx.sound(level, c.contact, SoundEvents.GLASS_BREAK, 3.0f, 0.6f);
        Fx.sound(level, ch.position(), SoundEvents.WARDEN_ATTACK_IMPACT, 2.0f, 0.6f);
        Fx.burst(level, Fx.dust(c.spec.outsideColor, 1.8f), c.contact, 80, 0.8f);
        Fx.burst(level, Fx.dust(c.spec.outsideColor, 1.4f), mid(ch), 40, 0.6f);
        // A 30-tick stun, then a horizontal push away from the contact at strength 1.2 with a 0.4
        // lift.
        Stun.apply(ch, 30);
        Vec3 away = ch.position().subtract(c.contact).horizontal();
        if (away.lengthSqr() > 1.0e-4) ch.push(away.normalize().x * 1.2, 0.4, away.normalize().z * 1.2);
        // Marks the entity so its new motion is sent to clients.
        ch.needsSync = true;
        if (ch.hasData(ModAttachments.SORCERER)) {
            SorcererData od = ch.getData(ModAttachments.SORCERER);
            // Burnout from the challenger's spec applies only to non-mob sorcerers, and only when
            // the spec has one.
            if (!od.mob() && c.spec.burnout > 0) od.setBurnout(c.spec.burnout);
        }
        LivingEntity owner = d.owner();
        if (owner != null) Fx.tuff(owner, 1.2f);
        if (ch instanceof ServerPlayer sp) Fx.shake(sp, 14, 0.6f);
    }

    /** The challenger wins: the domain changes hands in place and is recoloured for the taker. */
    private static void takeOver(Domain d, LivingEntity taker, SorcererData data, DomainSpec takerSpec, Vec3 contact) {
        // The old owner may be null when unloaded. Its sorcerer state is cleared before the domain
        // changes hands.
        LivingEntity old = d.owner();
        if (old != null && old.hasData(ModAttachments.SORCERER)) {
            SorcererData od = old.getData(ModAttachments.SORCERER);
            od.setDomainActive(false);
            od.setDomainLeft(0);
            // The loser's burnout comes from the spec that was running, which may itself be an
            // earlier taker's.
            if (d.active.burnout > 0 && !od.mob()) {
                od.setBurnout(d.active.burnout);
            }
        }
        if (old != null) {
            Stun.apply(old, 30);
            Vec3 away = old.position().subtract(taker.position()).horizontal();
            // The old owner is pushed horizontally away from the taker, with a 0.35 lift.
            if (away.lengthSqr() > 1.0e-4) old.push(away.normalize().x, 0.35, away.normalize().z);
            old.needsSync = true;
            if (old instanceof ServerPlayer op) {
                Anim.stop(op);
                Fx.shake(op, 16, 0.7f);
            }
        }

        // Starts the takeover clock; tickDomain advances it each tick from here on.
        d.takeoverAge = 0;
        // From here, domainOf, damage bonus and sure-hit checks all resolve to the taker.
        d.owner = taker.getUUID();
        d.active = takerSpec;
        d.wallColor = takerSpec.outsideColor;
        d.accentColor = takerSpec.color;
        d.takeovers++;
        // The taker gets a fresh open time from now on.
        int open = data.mob()
                ? Math.min(MAX_OPEN_TICKS, Math.max(400, takerSpec.duration * 2))
                : playerOpenTicks(data.level());
        // Counted from now, or from sealing if that is later. For example, at age 700 with sealed
        // tick 100 and 800 open ticks, the domain now ends at 1500.
        d.duration = Math.max(d.age, d.sealedTick()) + open;
        // Cancels any pending domain-vs-domain collapse, so the taken domain is not destroyed by
        // the old owner's lost clash.
        d.collapseIn = -1;
        dirty = true;
        if (!data.mob() && !data.infiniteCe()) {
            data.setCe(0f);
        }
        data.setDomainCooldown(takerSpec.id, cooldownTicks(data, takerSpec));
        data.setDomainActive(true);
        data.setFlightEnabled(false);
        // The taker gets the same cooldown cut that burst gives an owner with full perks.
        if (fullPerks(taker)) data.scaleCooldowns(OWNER_COOLDOWN_FACTOR);
        // Activates the clash hush under the complemented id.
        DomainHushPayload.activate(d.level, ~d.id, d.center, d.radius);
        takeoverFx(d, taker, contact);
        Fx.tuff(taker, 1.5f);
    }

    /** Takeover effects: the break at the contact point, then rings of the new colours rising up the shell. */
    static void takeoverFx(Domain d, LivingEntity taker, Vec3 contact) {
        ServerLevel level = d.level;
        // Read after the recolour, so these are the taker's colours.
        final int col = d.color();
        final int wall = d.outsideColor();
        Vec3 at = mid(taker);
        Fx.sound(level, d.center, SoundEvents.WARDEN_SONIC_BOOM, 3.0f, 0.5f);
        Fx.sound(level, contact, SoundEvents.GLASS_BREAK, 3.0f, 0.5f);
        Fx.sound(level, contact, SoundEvents.GENERIC_EXPLODE.value(), 2.5f, 0.6f);
        Fx.sound(level, at, SoundEvents.RESPAWN_ANCHOR_CHARGE, 2.0f, 0.7f);
        // Four more glass breaks at 3, 6, 9 and 12 ticks, each with a random pitch.
        for (int k = 1; k <= 4; k++) Scheduler.later(k * 3, () ->
                Fx.sound(level, contact, SoundEvents.GLASS_BREAK, 2.5f,
                        0.5f + level.getRandom().nextFloat() * 0.4f));
        Vec3 in = d.center.subtract(contact).normalize();
        Fx.cone(level, Fx.dust(d.spec.outsideColor, 2.2f), contact, in, 0.6f, 120, 1.4f);
        Fx.cone(level, Fx.dust(0xFFFFFF, 1.4f), contact, in, 0.8f, 60, 1.0f);
        Fx.flash(level, contact, 0xFFFFFF, 6, 10);
        Fx.shockwave(level, taker.position().add(0, 0.1, 0), Fx.UP, col, d.radius, 16);
        Fx.burst(level, Fx.dust(col, 1.8f), at, 60, 0.7f);
        Fx.sphere(level, Fx.dust(col, 1.5f), at, 3.0, 50, 0.25f);
        // Six rings climb the dome from the floor to 0.75 radii, 3 ticks apart. Each ring's size
        // is the sphere's horizontal radius at that height: at R = 20, the third ring (y = 6) has
        // sqrt(364) - 0.6 ≈ 18.5. The rings alternate accent and wall colour.
        for (int w = 0; w < 6; w++) {
            final int wave = w;
            Scheduler.later(2 + (w * 3), () -> {
                double y = wave * d.radius * 0.15;
                double r = Math.sqrt(Math.max(1.0, d.radius * d.radius - y * y)) - 0.6;
                Fx.ring(level, Fx.dust(wave % 2 == 0 ? col : wall, 2.2f), d.center.add(0, y, 0),
                        new Vec3(0, 1, 0), r, (int) Math.min(160, 24 + r * 3), 0.0f);
            });
        }
        // Players within 1.5 radii of the centre are shaken.
        for (ServerPlayer p : level.players())
            if (p.position().distanceTo(d.center) <= d.radius * 1.5) {
                Fx.shake(p, 12);
                Fx.rumble(p, 90, 20);
            }
    }

    // -- Activation -----------------------------------------------------------------------

    /** Opens a new domain for [owner]; a domain it already holds collapses first. */
    public static Domain expand(LivingEntity owner, SorcererData data, DomainSpec spec) {
        // Any domain the caster already holds collapses first, so an owner never holds two live
        // domains.
        onOwnerGone(owner);
        float scale = 1.0f + Math.max(0.0f, data.statLevel() - 20.0f) * 0.01f;
        // The same scale as the target search in tryExpand, capped at 160 blocks.
        double radius = Math.min(160.0, specRadius(spec) * Math.min(1.1f, scale));
        // Mobs get twice the spec duration times the scale, capped at MAX_OPEN_TICKS. Players use
        // their level-based time.
        int open = data.mob()
                ? Math.min(MAX_OPEN_TICKS, Math.round(spec.duration * 2 * scale))
                : playerOpenTicks(data.level());
        Domain d = new Domain(owner, spec, open, radius);
        // 60 ticks of game time after the cast.
        d.windowEnd = d.level.getGameTime() + 60L;
        // The owner is recorded first so sendBack can return them when the domain ends.
        d.returns.put(owner.getUUID(), owner.position());

        d.castNanos = System.nanoTime();

        // The cooldown starts at cast time, not when the domain closes.
        data.setDomainCooldown(spec.id, cooldownTicks(data, spec));
        data.setDomainActive(true);
        data.setFlightEnabled(false);

        Casting.stopAll(owner, data);

        d.castPos = owner.position();
        Vec3 facing = owner.getLookAngle().horizontal();
        if (facing.lengthSqr() > 1.0e-4) d.castFacing = facing.normalize();
        // Roots the owner here; tick holds them at castPos until the shell seals.
        root(d, owner, true);

        // An overlapping live domain becomes the rival of a domain-vs-domain clash.
        Domain rival = null;
        // The last overlapping domain in list order wins. Overlap means the centres are closer
        // than the other's radius plus half the new radius.
        for (Domain other : DOMAINS) {
            if (other.level == d.level && other.center.distanceTo(d.center) < other.radius + d.radius * 0.5)
                rival = other;
        }

        // Added only after the rival search, so the new domain can never be its own rival.
        DOMAINS.add(d);
        dirty = true;
        ServerLevel level = d.level;
        if (owner instanceof ServerPlayer sp) {
            Anim.play(sp, spec.sign());
            // The player's sign is cleared once the burst is 8 ticks old, but only if this domain
            // is still theirs.
            afterBurst(d, () -> {
                if (domainOf(sp) == d) Anim.force(sp, "");
            });
        } else mobSign(owner, spec, d, 0);
        // Tells clients to start the hush, with the burst tick for timing.
        DomainHushPayload.cast(level, d.id, d.center, d.radius, d.burstTick());
        CursedSeals.tearWithin(level, d.center, d.radius);
        Fx.sound(level, d.center, SoundEvents.WARDEN_HEARTBEAT, 2.2f, 0.5f);
        Fx.sound(level, d.center, SoundEvents.BEACON_AMBIENT, 2.0f, 0.5f);
        // A clash is set up only when a rival overlaps, and only after the domain is live.
        if (rival != null) clash(d, rival);
        return d;
    }

    /**
     * Plays the domain sign on a mob: a sorcerer NPC's own cast sign when it has one, else the "domain"
     * animation on a GeckoLib entity, held until the burst (or for [signTicks] when there is no domain).
     */
    private static void mobSign(LivingEntity owner, DomainSpec spec, @Nullable Domain holdTo, int signTicks) {
        // A domain-bound sign is held for 240 ticks at most; with no domain the caller's length is
        // used.
        int deadline = holdTo != null ? 240 : signTicks;
        // NPC kinds with their own domain animation skip the generic cast sign.
        boolean silhouette = owner instanceof SorcererNpc npc
                && NpcCastAnims.ownDomain(npc.kind().id);
        if (!silhouette && owner instanceof SorcererNpc npc) {
            // When the NPC's own sign plays, it is cleared after the burst and the GeckoLib path
            // is skipped.
            if (spec.anim != null && npc.castSign(spec.anim, deadline)) {
                if (holdTo != null) afterBurst(holdTo, () -> npc.castAnim("", false));
                return;
            }
        }
        // Runtime errors from the animation controller are swallowed, so a model without the
        // trigger cannot break casting.
        if (owner instanceof GeoEntity geo) {
            try {
                geo.triggerAnim("action", "domain");
                if (holdTo != null) afterBurst(holdTo, () -> stopSign(geo));
                else holdSignUntil(geo, signTicks);
            } catch (RuntimeException ignore) {
            }
        }
    }

    /** Runs [then] once the domain has burst (plus a few ticks) or is gone. */
    private static void afterBurst(Domain d, Runnable then) {
        // The check repeats for up to 2400 ticks. The callback returns true while the domain is
        // live and not yet 8 ticks past its burst, and runs the action and returns false
        // otherwise; a domain that vanishes early runs the action at once.
        Scheduler.repeat(2400, t -> {
            if (DOMAINS.contains(d) && (!d.opened || d.age < d.burstTick() + 8)) return true;
            then.run();
            return false;
        });
    }

    /**
     * Stops the trigger only for a live entity, or for a GeoEntity that is not an Entity.
     */
    private static void stopSign(GeoEntity geo) {
        try {
            if (!(geo instanceof Entity e) || e.isAlive())
                geo.stopTriggeredAnim("action", "domain");
        } catch (RuntimeException ignore) {
        }
    }

    /** Opens a domain into another that is still opening, forming or growing its clash group. */
    static Domain joinClash(Domain host, LivingEntity owner, SorcererData data, DomainSpec spec) {
        // A domain the joiner already holds collapses first.
        onOwnerGone(owner);
        DomainClash.Group g = host.group;
        // The first joiner creates the group with a random seed and puts the host in as member 0.
        if (g == null) {
            g = new DomainClash.Group(host.level.getRandom().nextInt());
            host.group = g;
            g.members.add(host);
        }
        // Mobs get twice their spec duration, capped; players use their level-based time. The cast
        // scale is not applied here.
        int open = data.mob() ? Math.min(MAX_OPEN_TICKS, spec.duration * 2) : playerOpenTicks(data.level());
        // Takes the host's radius and passes the host's centre block as the feet, so the clash
        // shares the host's footprint.
        Domain d = new Domain(owner, spec, open, host.radius, host.centerBlock());
        d.group = g;
        // The member count before adding, so the first joiner gets 1.
        d.joinOrder = g.members.size();
        g.members.add(d);

        d.castNanos = System.nanoTime();
        // Copies the host's return points, then adds the joiner's own only if it is missing.
        d.returns.putAll(host.returns);
        d.returns.putIfAbsent(owner.getUUID(), owner.position());

        data.setDomainCooldown(spec.id, cooldownTicks(data, spec));
        data.setDomainActive(true);
        data.setFlightEnabled(false);

        Casting.stopAll(owner, data);
        d.castPos = owner.position();
        Vec3 facing = owner.getLookAngle().horizontal();
        if (facing.lengthSqr() > 1.0e-4) d.castFacing = facing.normalize();
        root(d, owner, true);
        // The joiner restarts from age 0, and the group's window is restarted from the current
        // game time.
        d.age = 0;
        DomainClash.restartWindow(g, host.level.getGameTime());
        DOMAINS.add(d);
        dirty = true;
        DomainOpening.setTarget(d, host.owner());

        // Every member still live is re-sent its hush, timed to the window left plus 40 ticks.
        for (Domain m : g.members) {
            if (DOMAINS.contains(m))
                DomainHushPayload.cast(m.level, m.id, m.center, m.radius, DomainClash.windowLeft(m) + 40);
        }
        if (owner instanceof ServerPlayer sp) {
            Anim.play(sp, spec.sign());
            afterBurst(d, () -> {
                if (domainOf(sp) == d) Anim.force(sp, "");
            });
        } else mobSign(owner, spec, d, 0);
        Fx.sound(d.level, mid(owner), SoundEvents.WARDEN_HEARTBEAT, 2.4f, 0.6f);

        JJK.devLog("[Domain] {} opens {} into {}'s opening: group of {}", owner.getName().getString(),
                spec.id, host.spec.id, g.members.size());
        return d;
    }

    /** Opens a specific domain now, skipping the cast checks and CE cost; the cooldown is left as it was. */
    @Nullable
    public static Domain forceExpand(LivingEntity caster, DomainSpec spec, @Nullable LivingEntity target) {
        // Refuses on the client and when the caster already holds a domain.
        if (caster.level().isClientSide() || domainOf(caster) != null) return null;
        SorcererData data = caster.getData(ModAttachments.SORCERER);
        // Saved first so the cooldown that expand or joinClash sets can be put back afterwards.
        int cooldown = data.domainCooldown(spec.id);
        Domain opening = DomainClash.openingAround(caster);
        Domain d = opening != null ? joinClash(opening, caster, data, spec) : expand(caster, data, spec);
        // A joined domain keeps the host owner as its target; only a fresh expansion takes the
        // given one.
        if (opening == null) DomainOpening.setTarget(d, target);
        data.setDomainCooldown(spec.id, cooldown);
        return d;
    }

    /**
     * The middle of the bounding box height, used as the origin for effects.
     */
    private static Vec3 mid(Entity e) {
        return e.position().add(0, e.getBbHeight() * 0.5, 0);
    }

    /**
     * Stops the GeckoLib trigger after the given ticks, unless the entity has died.
     */
    private static void holdSignUntil(GeoEntity geo, int ticks) {
        Scheduler.later(ticks, () -> {
            try {
                if (!(geo instanceof Entity e) || e.isAlive())
                    geo.stopTriggeredAnim("action", "domain");
            } catch (RuntimeException ignore) {
            }
        });
    }

    /** A point in front of the entity at hand height. */
    public static Vec3 hands(LivingEntity e) {
        // A flat look falls back to +Z. The point is 62% of body height up and 0.45 blocks
        // forward.
        Vec3 look = e.getLookAngle().horizontal();
        if (look.lengthSqr() < 1e-4) look = new Vec3(0, 0, 1);
        return e.position().add(0, e.getBbHeight() * 0.62, 0).add(look.normalize().scale(0.45));
    }

    /**
     * Ids of the transient modifiers, so the release can remove exactly what rooting added.
     */
    private static final Identifier ROOT_SPEED = JJK.id("domain_cast_speed");
    private static final Identifier ROOT_JUMP = JJK.id("domain_cast_jump");
    private static final Identifier ROOT_KNOCKBACK = JJK.id("domain_cast_knockback");

    public static final int BREAK_BURNOUT = 400;

    public static int debugSwept;

    /** Holds the caster in place while casting (or releases the hold). */
    private static void root(Domain d, @Nullable LivingEntity owner, boolean on) {
        // Ouroboros is never rooted. A request for the state already in place is ignored, so
        // hadNoGravity is not overwritten.
        if (owner == null || owner instanceof Ouroboros) return;
        if (on == d.rooted) return;
        d.rooted = on;
        AttributeInstance speed = owner.getAttribute(Attributes.MOVEMENT_SPEED);
        AttributeInstance jump = owner.getAttribute(Attributes.JUMP_STRENGTH);
        AttributeInstance kb = owner.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (on) {
            d.hadNoGravity = ownNoGravity(owner); // the gravity to restore, even if another domain holds it now
            owner.setNoGravity(true);
            owner.setDeltaMovement(Vec3.ZERO);
            // ADD_MULTIPLIED_TOTAL with -1 multiplies the final speed and jump by zero. Adding 1
            // knockback resistance makes knockback have no effect.
            if (speed != null) speed.addOrUpdateTransientModifier(new AttributeModifier(ROOT_SPEED, -1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            if (jump != null) jump.addOrUpdateTransientModifier(new AttributeModifier(ROOT_JUMP, -1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            if (kb != null) kb.addOrUpdateTransientModifier(new AttributeModifier(ROOT_KNOCKBACK, 1, AttributeModifier.Operation.ADD_VALUE));
            // Sends the zeroed motion to the player's client at once, so it stops moving.
            if (owner instanceof ServerPlayer sp) sp.connection.send(new ClientboundSetEntityMotionPacket(sp));
        } else {
            if (speed != null) speed.removeModifier(ROOT_SPEED);
            if (jump != null) jump.removeModifier(ROOT_JUMP);
            if (kb != null) kb.removeModifier(ROOT_KNOCKBACK);
            // Gravity goes back to what was stored; fall distance is reset so hovering does not
            // end in fall damage.
            owner.setNoGravity(d.hadNoGravity);
            owner.resetFallDistance();
        }
    }

    /** The entity's own no-gravity state, looking past any domain that currently holds it. */
    static boolean ownNoGravity(LivingEntity e) {
        // If the entity is rooted by its own domain, the flag stored before rooting is its real
        // one. Otherwise DomainOpening may report a stored flag for a caught entity.
        for (Domain o : DOMAINS) {
            if (o.rooted && e.getUUID().equals(o.owner)) return o.hadNoGravity;
            Boolean b = DomainOpening.caughtNoGravity(o, e);
            if (b != null) return b;
        }
        // With no domain holding the entity, its current flag is its own.
        return e.isNoGravity();
    }

    /** Keeps a rooted caster at the cast position with no motion. */
    private static void holdCaster(Domain d, LivingEntity owner) {
        // Only rooted casters are held.
        if (!d.rooted) return;
        owner.resetFallDistance();
        // Drift over 0.2 blocks (0.04 squared) snaps the caster back; players keep their look
        // direction.
        if (owner.position().distanceToSqr(d.castPos) > 0.04) {
            if (owner instanceof ServerPlayer sp) sp.connection.teleport(d.castPos.x, d.castPos.y, d.castPos.z,
                    sp.getYRot(), sp.getXRot());
            else owner.teleportTo(d.castPos.x, d.castPos.y, d.castPos.z);
        }
        // Any remaining motion is cleared, and players are sent the cleared motion.
        if (owner.getDeltaMovement().lengthSqr() > 1.0e-6) {
            owner.setDeltaMovement(Vec3.ZERO);
            if (owner instanceof ServerPlayer sp) sp.connection.send(new ClientboundSetEntityMotionPacket(sp));
        }
    }

    /** Shows the domain title and name to nearby players and the owner. */
    private static void titleCard(Domain d) {
        // Reaches players within 1.4 radii in the domain's level, and the owner wherever they
        // stand in that level.
        LivingEntity owner = d.owner();
        for (ServerPlayer p : d.level.players()) {
            if (p.position().distanceTo(d.center) > d.radius * 1.4 && p != owner) continue;
            // The animation packet comes before the texts: 4 ticks fade-in, 40 held, 16 fade-out.
            p.connection.send(new ClientboundSetTitlesAnimationPacket(4, 40, 16));
            p.connection.send(new ClientboundSetTitleTextPacket(
                    Component.translatable("jjk.domain_msg.title").withStyle(ChatFormatting.BOLD)
                            .withColor(0xFFFFFF)));
            p.connection.send(new ClientboundSetSubtitleTextPacket(
                    d.spec.nameComponent().withColor(d.color())));
        }
    }

    /** Charge stage, per tick: the spec's charge hook, the opening director, and the shared wind-up. */
    private static void gather(Domain d, LivingEntity owner) {
        // Mob pathing is stopped on every charge tick, so a rooted mob does not try to walk.
        if (owner instanceof Mob m) m.getNavigation().stop();
        // A failing charge hook is logged and the opening still runs.
        if (d.spec.onCharge != null) {
            try {
                d.spec.onCharge.charge(d, owner, d.age);
            } catch (Exception e) {
                JJK.LOGGER.error("Domain {} build-up failed", d.spec.id, e);
            }
        }
        OpeningDirector.tick(d, owner);
        if (d.spec.opening.sharedGather) sharedGather(d, owner);
    }

    /** The wind-up every domain can share, built from the domain's colour and charge time. */
    private static void sharedGather(Domain d, LivingEntity owner) {
        ServerLevel level = d.level;
        // Charge is floored at 1 to avoid dividing by zero; t grows from 0 toward 1 across the
        // charge.
        int charge = Math.max(1, d.spec.chargeTicks);
        float t = (float) d.age / charge;
        Vec3 hands = hands(owner), feet = owner.position();
        int c = d.color();
        if (d.age % 5 == 0) Fx.gather(level, hands, c, 2.8 - 1.6 * t, 6, 6);
        if (d.age % 10 == 5) Fx.sound(level, hands, SoundEvents.BEACON_AMBIENT, 1.4f + t, 0.5f + t * 0.25f);
        if (d.age % 8 == 0) Fx.sound(level, d.center, SoundEvents.WARDEN_HEARTBEAT, 2.0f + t, 0.5f + t * 0.15f);
        if (d.age % 10 == 0) Fx.aura(owner, d.color(), 14, 0.35f + 0.5f * t);
        if (d.age % 6 == 3) Fx.vortex(level, Fx.dust(d.color(), 0.9f), feet.add(0, 0.2, 0), 3.2 - 1.2 * t, 8 + (int) (t * 8));
        if (d.age == 1 || d.age % 20 == 0)
            Fx.glyphs(level, feet.add(0, 0.05, 0), d.color(), 1.8 + t, 10, 22);
        // One-off cues at a third, a half, and 8 ticks before the end. With a 60-tick charge they
        // fall on ticks 20, 30 and 52.
        if (d.age == charge / 3) Fx.sound(level, hands, SoundEvents.AMBIENT_BASALT_DELTAS_MOOD.value(), 3.0f, 0.6f);
        if (d.age == charge / 2) {
            Fx.sound(level, hands, SoundEvents.RAVAGER_ROAR, 2.2f, 0.45f);
            Fx.sound(level, hands, SoundEvents.WARDEN_ROAR, 1.6f, 0.5f);
        }
        if (d.age == charge - 8) Fx.sound(level, hands, SoundEvents.ENDER_DRAGON_GROWL, 2.4f, 0.55f);
    }

    /** The quiet stage between charge and burst; shows the title card on its first tick. */
    private static void hush(Domain d, LivingEntity owner) {
        // into is 0 on the first hush tick, when the title card is shown.
        ServerLevel level = d.level;
        int into = d.age - d.spec.chargeTicks;
        if (owner instanceof Mob m) m.getNavigation().stop();
        if (into == 0) DomainOpening.titleCard(d);
        OpeningDirector.tick(d, owner);
    }

    /** The domain opens: runs once. */
    private static void burst(Domain d, LivingEntity owner) {
        // Runs only once per domain, even if the burst condition is met again.
        if (d.opened) return;
        d.opened = true;
        dirty = true;
        // Switches clients from hush to open, with the opening script's bell cue.
        DomainHushPayload.activate(d.level, d.id, d.center, d.radius, d.spec.opening.bellCue());
        // An owner with full perks has all technique cooldowns scaled down at the moment of
        // opening.
        if (owner.hasData(ModAttachments.SORCERER) && fullPerks(owner)) {
            owner.getData(ModAttachments.SORCERER).scaleCooldowns(OWNER_COOLDOWN_FACTOR);
        }
        // Group members split the ring into arcs before anyone is captured.
        if (d.group != null) DomainClash.split(d);
        DomainCapture.liftAll(d, DomainOpening.caughtList(d));
        DomainOpening.cull(d, owner);
        // Only walled domains take a containment snapshot.
        if (d.spec.walls) DomainContainment.snapshot(d);
        d.swap.takeDownHanging();
        OpeningDirector.burst(d, owner);
    }

    static void markDirty() {
        dirty = true;
    }

    /** Rebuilds the interior with the pending keep-out applied, built for the original caster where possible. */
    private static void rebuildInterior(Domain d) {
        // The keep-out is active only during this call, and finally clears it, so later placements
        // ignore it.
        d.keepOut = d.rebuildPending;
        d.rebuildPending = null;
        // Prefers the original caster when loaded, so the interior is rebuilt in its own style
        // after a takeover.
        LivingEntity owner = d.level.getEntity(d.originalOwner) instanceof LivingEntity le ? le : d.owner();
        try {
            lights(d);
            if (d.spec.interior != null && owner != null) d.spec.interior.build(d, owner);
        } catch (Exception e) {
            JJK.LOGGER.error("Domain interior rebuild failed ({})", d.spec.id, e);
        } finally {
            d.keepOut = null;
        }
    }

    /** Builds the interior and runs the open hook once the shell is built. */
    private static void reveal(Domain d, LivingEntity owner) {
        // Set before the hooks, so a hook that throws is not retried on the next tick.
        d.revealed = true;
        lights(d);
        if (d.spec.interior != null) {
            try {
                d.spec.interior.build(d, owner);
            } catch (Exception e) {
                JJK.LOGGER.error("Domain interior failed ({})", d.spec.id, e);
            }
        }
        if (d.spec.onOpen != null) {
            try {
                d.spec.onOpen.open(d, owner);
            } catch (Exception e) {
                JJK.LOGGER.error("Domain open hook failed ({})", d.spec.id, e);
            }
        }
    }

    /** Places light blocks on a 9-block grid over the floor. */
    private static void lights(Domain d) {
        // Domains with light level 0 or below get none.
        if (d.spec.light <= 0) return;
        BlockState light = Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, d.spec.light);
        int step = 9;
        // The grid stays 3 blocks inside the radius; points outside that circle are skipped.
        int r = (int) d.radius - 3;
        for (int x = -r; x <= r; x += step) {
            for (int z = -r; z <= r; z += step) {
                double h2 = x * x + z * z;
                if (h2 > r * r) continue;
                // Height is half the dome height at that point, capped at 7. For example, at
                // radius 30 in the middle, 15 is capped to 7, giving floorY + 8.
                int y = d.floorY + 1 + (int) Math.min(7.0, Math.sqrt(d.radius * d.radius - h2) * 0.5);
                d.place(new BlockPos(d.centerBlock().getX() + x, y, d.centerBlock().getZ() + z), light);
            }
        }
    }

    /** The shell has finished expanding. */
    private static void sealed(Domain d) {
        // Runs on the exact tick the expansion ends: a full capture sweep, sounds, and build
        // statistics.
        ServerLevel level = d.level;
        DomainCapture.sweep(d, true);
        Fx.sound(level, d.center, SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, 1.6f, 0.6f);
        Fx.sound(level, d.center, SoundEvents.BEACON_AMBIENT, 1.6f, 0.5f);
        JJK.devLog("[Domain] {} r={} sealed: swap {} cleared, {} wiped, {} floor, {} shell, {} placed in {} ticks ({} ms total, max {} ms/tick)",
                d.spec.id, (int) d.radius, d.swap.statCleared, d.swap.statRemoved, d.swap.statFloor, d.swap.statShell,
                d.swap.statPlaced, d.swap.buildTicks, d.swap.buildNanos / 1_000_000L,
                String.format("%.2f", d.swap.maxTickNanos / 1e6));
        if (d.swap.statInner + d.swap.statReskin > 0) {
            JJK.devLog("[Domain] {} sealed: {} inner-wall blocks, {} ground blocks re-skinned", d.spec.id,
                    d.swap.statInner, d.swap.statReskin);
        }
    }

    /**
     * Ranks both entities and compares them; a null entity is passed through to the rank.
     */
    public static int clashCompare(@Nullable LivingEntity a, @Nullable LivingEntity b) {
        return DomainClash.compare(DomainClash.rank(a), DomainClash.rank(b));
    }

    /**
     * Compares from raw player flag, level and NPC values instead of entities.
     */
    public static int clashCompare(boolean playerA, int levelA, int npcA, boolean playerB, int levelB, int npcB) {
        return DomainClash.compare(DomainClash.rank(playerA, levelA, npcA), DomainClash.rank(playerB, levelB, npcB));
    }

    /** Two domains opened over each other: the loser (both on a tie) collapses once the result plays out. */
    private static void clash(Domain a, Domain b) {
        // An unclashable domain beats a clashable one outright. Otherwise the owners' ranks
        // decide, reduced to -1, 0 or 1.
        int cmp = a.spec.unclashable != b.spec.unclashable ? (a.spec.unclashable ? 1 : -1)
                : Integer.signum(DomainClash.compare(DomainClash.rank(a.owner()), DomainClash.rank(b.owner())));
        // A delay counted from now: the rival's burst and expansion lengths plus the result delay.
        // It is used both as the loser's collapse countdown and as the schedule for the visuals.
        int at = b.burstTick() + b.spec.expandTicks + DomainClash.resultDelay();
        // Positive means a wins. On a tie both domains go down below.
        Domain loser = cmp > 0 ? b : a;
        Domain winner = loser == a ? b : a;
        // On a tie both get the countdown; otherwise only the loser.
        for (Domain m : cmp == 0 ? List.of(a, b) : List.of(loser)) {
            m.collapseIn = at;
            LivingEntity o = m.owner();
            // One tick before the collapse, the loser is engulfed in the winner's colour from the
            // winner's side. On a tie each domain bursts and its owner is burnt out. A domain no
            // longer live by then is skipped.
            Scheduler.later(at - 1, () -> {
                if (!DOMAINS.contains(m)) return;
                if (cmp != 0) {
                    float face = (float) Math.atan2(winner.center.z - m.center.z, winner.center.x - m.center.x);
                    DomainShatter.engulf(m, winner.color(), face, (float) (Math.PI * 2));
                } else {
                    DomainShatter.burst(m);
                    DomainClash.burnOut(o);
                }
            });
        }
        // The winner's owner gets the trigger only when the clash is not a tie.
        if (cmp != 0) JJKTrigger.fire(winner.owner(), "domain_clash_win");
        Vec3 mid0 = b.center.add(a.center).scale(0.5);
        // Send reach is the larger radius plus half the distance between centres.
        double reach = Math.max(a.radius, b.radius) + a.center.distanceTo(b.center) / 2.0;
        // 1 means a won, 2 means b won, 0 a tie.
        int outcome = cmp > 0 ? 1 : cmp < 0 ? 2 : 0;
        // Two split payloads: one when the rival would seal, carrying the result delay, and one on
        // the result tick with 0.
        Scheduler.later(b.burstTick() + b.spec.expandTicks,
                () -> ClashSplitPayload.send(b.level, mid0, reach,
                        ClashSplitPayload.of(DomainClash.resultDelay(), a, b, outcome)));
        Scheduler.later(at - 1,
                () -> ClashSplitPayload.send(b.level, mid0, reach, ClashSplitPayload.of(0, a, b, outcome)));
        Vec3 mid = a.center.add(b.center).scale(0.5);
        Fx.bolt(a.level, Fx.dust(0xFFFFFF, 1.5f), a.center.add(0, 3, 0), b.center.add(0, 3, 0), 1.5f);
        Fx.sound(a.level, mid, SoundEvents.LIGHTNING_BOLT_THUNDER, 4.0f, 0.6f);
        Fx.sound(a.level, mid, SoundEvents.WARDEN_SONIC_BOOM, 2.0f, 0.7f);
    }

    // -- Ticking --------------------------------------------------------------------------

    public static void tick(MinecraftServer server) {
        // Ended domains are collapsed only after the loop, and the loop walks a copy, because
        // hooks called during a tick can close or add domains.
        List<Domain> ended = new ArrayList<>();
        long deadline = System.nanoTime() + BUILD_BUDGET_NS;
        for (Domain d : new ArrayList<>(DOMAINS)) {
            if (!DOMAINS.contains(d)) continue;
            // A held domain does not age, so its opening is paused.
            boolean held = DomainClash.holds(d);
            if (held != d.held) dirty = true;
            d.held = held;
            if (!d.held) d.age++;
            LivingEntity owner = d.owner();
            // collapseIn counts down only while positive and ends the domain when it reaches 0; a
            // value of 3 ends it on the third tick. A missing or dead owner, a level change, or
            // passing end() also end it.
            if ((d.collapseIn > 0 && --d.collapseIn == 0) || owner == null || !owner.isAlive()
                    || owner.level() != d.level || d.age > d.end()) {
                ended.add(d);
                DOMAINS.remove(d);
                continue;
            }
            if (owner.hasData(ModAttachments.SORCERER)) {
                // Keeps the owner's remaining time in their data up to date.
                owner.getData(ModAttachments.SORCERER).setDomainLeft(Math.max(0, d.end() - d.age));
            }
            // Held at the cast point until sealing, then released once.
            if (d.age < d.sealedTick()) holdCaster(d, owner);
            else root(d, owner, false);
            // An exception is logged per domain, so one broken domain does not stop the others
            // from ticking.
            try {
                tickDomain(d, owner, deadline);
            } catch (Exception e) {
                JJK.LOGGER.error("Domain tick failed ({})", d.spec.id, e);
            }
        }
        // The owner passed is resolved now and may be null.
        for (Domain d : ended) collapse(d, d.owner());
        DomainSureHit.tick(server);
        tickClosing();
        tickDismantle(System.nanoTime() + RESTORE_BUDGET_NS);
        // A sync goes out at least every 40 ticks, even with nothing changed.
        if (dirty || server.getTickCount() % 40 == 0) {
            dirty = false;
            for (ServerLevel level : server.getAllLevels()) sync(level);
        }
    }

    /**
     * Runs the stages by age: charge, hush, burst, expansion build, then the sealed behaviour.
     */
    private static void tickDomain(Domain d, LivingEntity owner, long deadline) {
        int charge = d.spec.chargeTicks;
        int burst = d.burstTick();
        int expand = d.spec.expandTicks;
        // A held domain only runs the opening tick; the build and stages wait.
        if (d.held) {
            DomainOpening.tick(d, owner);
            return;
        }
        // Before sealing, the opening and its cinematic run; once sealed, captured entities are
        // released once.
        if (d.age < d.sealedTick()) {
            DomainOpening.tick(d, owner);
            DomainOpening.cinematic(d, owner);
        } else if (!DomainOpening.released(d)) {
            DomainOpening.releaseAll(d);
        }
        // Charge and hush each return early, so no building happens before the burst.
        if (d.age < charge) {
            gather(d, owner);
            return;
        }
        if (d.age < burst) {
            hush(d, owner);
            return;
        }
        // An overlapping ending domain is fully restored before this one takes any blocks.
        if (!d.opened) {
            finishEndingNear(d);
            burst(d, owner);
        }
        int t = d.age - burst;
        // The build front eases out over the first 60% of the expansion.
        double k = Math.min(1.0, (t + 1) / (expand * 0.6000000238418579));
        double front = d.radius * (1.0 - Math.pow(1.0 - k, 3.0)) + 2.5;
        boolean done = d.swap.build(t >= expand ? d.radius + 4.0 : front, deadline);
        int delay = d.spec.opening.revealDelay;
        // The reveal waits for the build to finish and for the script's reveal delay after
        // sealing.
        if (done && !d.revealed && (delay <= 0 || t >= expand + delay)) reveal(d, owner);
        // A pending keep-out rebuild runs only once the domain is revealed and built.
        if (done && d.revealed && d.rebuildPending != null) rebuildInterior(d);
        // Queued placements are applied only after reveal, so interiors never land on a half-built
        // shell.
        if (d.revealed) applyPlacements(d);
        if (d.spec.walls) DomainContainment.tick(d);
        // Runs exactly once, on the tick the expansion ends.
        if (t == expand) sealed(d);
        // The director runs through sealing; after that, walled domains re-sweep every 20 ticks.
        if (t <= expand) {
            OpeningDirector.tick(d, owner);
        } else if (d.spec.walls && t % 20 == 0) {
            DomainCapture.sweep(d, false);
        }
        // While expanding, a floor ring follows the front every 3 ticks, and nothing below runs.
        if (t < expand) {
            if (t % 3 == 0) {
                double r = d.radius * (1.0 - Math.pow(1.0 - k, 3.0));
                Fx.ring(d.level, Fx.dust(d.color(), 1.8f), new Vec3(d.center.x, d.groundY() + 0.2, d.center.z), Fx.UP,
                        r, (int) Math.min(180.0, 16.0 + r * 2.5), 0.02f);
            }
            return;
        }
        // Counts up only after a takeover has set it to 0.
        if (d.takeoverAge >= 0) d.takeoverAge++;
        if (d.group != null) DomainClash.tick(d);
        tickClash(d);
        // Until the interior is revealed nobody is hit.
        if (!d.revealed) return;
        // Victims are filtered to those affected by the current owner and inside the shape, tested
        // 0.1 above the feet.
        List<LivingEntity> inside = new ArrayList<>(Aim.around(d.level, d.center, d.radius, owner));
        inside.removeIf(victim -> !affects(owner, victim) || !d.contains(victim.position().add(0, 0.1, 0)));
        if (d.active.onTick != null) {
            try {
                d.active.onTick.tick(d, owner, inside);
            } catch (Exception e) {
                // Hook errors are logged only before any takeover.
                if (d.takeovers == 0) JJK.LOGGER.error("Domain tick failed ({})", d.active.id, e);
            }
        }
        try {
            DomainCanonHits.tick(d, owner, inside);
        } catch (Exception e) {
            JJK.LOGGER.error("Domain sure-hit failed ({})", d.active.id, e);
        }
    }

    /**
     * Applies queued placements within the per-tick budget. A solid block that would land in a living
     * body is retried every 5 ticks and dropped after 40.
     */
    private static void applyPlacements(Domain d) {
        while (!d.timed.isEmpty() && d.timed.peek().due() <= d.age) d.queue.add(d.timed.poll());
        // Due timed placements have already been moved into the queue above.
        if (d.queue.isEmpty()) return;
        // The budget is checked only every 64 placements, via the low six bits of n, to keep
        // nanoTime calls rare.
        long end = System.nanoTime() + PLACE_BUDGET_NS;
        int n = 0;
        List<AABB> bodies = null;
        while (!d.queue.isEmpty()) {
            Placement pl = d.queue.poll();
            BlockState st = settled(d.level, pl.pos(), pl.state());
            if (!st.getCollisionShape(d.level, pl.pos()).isEmpty()) {
                // Body boxes are collected lazily and at most once per call, only when a solid
                // block needs checking.
                if (bodies == null) bodies = bodies(d);
                if (blocksBody(d, pl.pos(), st, bodies)) {
                    // The deferred stat counts each placement once, on its first block.
                    if (pl.deadline() < 0) d.swap.statDeferred++;
                    // A first block sets a deadline 40 ticks out, with retries every 5. For
                    // example, blocked at age 100, it retries from 105 to 135 and is dropped at
                    // 140.
                    int deadline = pl.deadline() < 0 ? d.age + 40 : pl.deadline();
                    if (d.age >= deadline) {
                        d.swap.statDropped++;
                        continue;
                    }
                    d.timed.add(new Placement(pl.pos(), pl.state(), d.age + 5, deadline));
                    continue;
                }
            }
            // The swap places the block and keeps the record for the later restore.
            d.swap.place(pl.pos(), st);
            n++;
            if ((n & 0x3f) == 0 && System.nanoTime() > end) break;
        }
    }

    /** Bounding boxes of up to 64 living, non-spectator entities around the domain. */
    private static List<AABB> bodies(Domain d) {
        // Includes living non-spectators within the radius plus one, at most 64 of them.
        List<AABB> out = new ArrayList<>();
        for (LivingEntity e : d.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(d.center, d.center).inflate(d.radius + 1.0), e -> e.isAlive() && !e.isSpectator())) {
            out.add(e.getBoundingBox());
            if (out.size() >= 64) break;
        }
        return out;
    }

    private static boolean blocksBody(Domain d, BlockPos pos, BlockState st, List<AABB> bodies) {
        // A whole-cell test rules most cells out cheaply; only then are the block's exact
        // collision boxes tested, so a slab below a player's feet still passes.
        if (bodies.isEmpty()) return false;
        AABB cell = new AABB(pos);
        boolean near = false;
        for (AABB b : bodies) {
            if (b.intersects(cell)) {
                near = true;
                break;
            }
        }
        if (!near) return false;
        for (AABB part : st.getCollisionShape(d.level, pos).toAabbs()) {
            AABB moved = part.move(pos);
            for (AABB b : bodies) {
                if (b.intersects(moved)) return true;
            }
        }
        return false;
    }

    /** A falling block with nothing solid under it is swapped for a stable counterpart. */
    private static BlockState settled(ServerLevel level, BlockPos pos, BlockState state) {
        // Non-falling blocks are returned unchanged.
        if (!(state.getBlock() instanceof FallingBlock)) return state;
        BlockPos below = pos.below();
        BlockState under = level.getBlockState(below);
        // Solid support means not air, no fluid, and not replaceable. With support the block is
        // kept as is.
        if (!under.isAir() && under.getFluidState().isEmpty() && !under.canBeReplaced()) return state;
        // Sand turns to sandstone, red sand to red sandstone, gravel to tuff, and any other
        // falling block to smooth stone.
        if (state.is(Blocks.SAND) || state.is(Blocks.SUSPICIOUS_SAND)) return Blocks.SANDSTONE.defaultBlockState();
        if (state.is(Blocks.RED_SAND)) return Blocks.RED_SANDSTONE.defaultBlockState();
        if (state.is(Blocks.GRAVEL) || state.is(Blocks.SUSPICIOUS_GRAVEL)) return Blocks.TUFF.defaultBlockState();
        return Blocks.SMOOTH_STONE.defaultBlockState();
    }

    // -- Closing --------------------------------------------------------------------------

    /** Ends a domain: hooks, owner state, then the implosion (or an immediate cancel when it never opened). */
    private static void collapse(Domain d, @Nullable LivingEntity owner) {
        // Callers have already removed the domain from the live list.
        dirty = true;
        // Only an opened domain not yet handed over is offered to the clash group.
        if (d.opened && !d.handedOver) DomainClash.handOver(d);
        if (!DomainOpening.released(d)) DomainOpening.releaseAll(d);
        // Pending placements are dropped so nothing more is built while closing.
        d.queue.clear();
        d.timed.clear();
        // After a takeover the close hook gets the original caster when loaded, and the current
        // owner otherwise.
        LivingEntity caster = d.takeovers == 0 ? owner
                : d.level.getEntity(d.originalOwner) instanceof LivingEntity le ? le : owner;
        if (d.opened) {
            try {
                // Close hooks run only for a domain that opened. The cast spec's hook receives the
                // caster.
                if (d.spec.onClose != null) d.spec.onClose.close(d, caster);
            } catch (Exception e) {
                JJK.LOGGER.error("Domain close hook failed ({})", d.spec.id, e);
            }
            // After a takeover the taker's spec also gets its close hook, with the current owner;
            // its errors are ignored.
            if (d.active != d.spec && d.active.onClose != null) {
                try {
                    d.active.onClose.close(d, owner);
                } catch (Exception ignored) {
                }
            }
        }
        // Burnout is raised, never lowered, and only for a non-mob owner of a domain that opened.
        if (owner != null && owner.hasData(ModAttachments.SORCERER)) {
            SorcererData data = owner.getData(ModAttachments.SORCERER);
            data.setDomainActive(false);
            if (d.active.burnout > 0 && !data.mob() && d.opened) {
                data.setBurnout(Math.max(data.burnout(), d.active.burnout));
            }
        }
        // The rooting is released on the passed owner, or on the current owner resolved from the
        // domain.
        root(d, owner != null ? owner : d.owner(), false);
        if (owner instanceof ServerPlayer sp) Anim.force(sp, "");
        // A domain that never burst has built nothing, so its hush is cancelled, its props
        // removed, and it skips the implosion and restore entirely.
        if (!d.opened) {
            DomainHushPayload.cancel(d.level, d.id);
            for (DomainProp p : d.props) p.discard();
            d.props.clear();
            return;
        }
        // From here the domain starts the implosion in CLOSING.
        d.closing = 0;
        d.implodeTicks = IMPLODE_TICKS;
        LivingEntity at = owner != null && owner.isAlive() && owner.level() == d.level ? owner : caster;
        // The implosion converges on the hands of whoever is within 1.5 radii, and on the centre
        // otherwise.
        d.implodeTo = at != null && at.isAlive() && at.level() == d.level
                && at.position().distanceTo(d.center) < d.radius * 1.5 ? hands(at) : d.center;
        // Opens the swap's restore pass before the first tickClosing call.
        d.swap.beginRestore();
        // Everyone within radius + 2 gets 100 ticks of slow falling, so floors vanishing under
        // them are harmless.
        if (!d.handedOver) slowFall(d);
        // Pending destruction inside the domain is cancelled before the restore.
        Destruction.cancelWithin(d.level, d.center, d.radius + 4.0);
        CLOSING.add(d);
        ServerLevel level = d.level;
        Fx.sound(level, d.implodeTo, SoundEvents.WARDEN_SONIC_CHARGE, 3.0f, 1.6f);
        Fx.sound(level, d.center, SoundEvents.BEACON_DEACTIVATE, 2.5f, 0.5f);
        Fx.sound(level, d.center, SoundEvents.PORTAL_TRIGGER, 1.5f, 1.8f);
        Fx.sound(level, d.center, SoundEvents.ENDERMAN_TELEPORT, 2.0f, 0.4f);
    }

    /** Finishes the restore of any ending domain overlapping [d] before [d] bursts. */
    private static void finishEndingNear(Domain d) {
        // Ending domains whose sphere touches this one, within 2 blocks, are restored in full with
        // no time limit.
        for (List<Domain> list : List.of(CLOSING, DISMANTLING)) {
            for (Domain o : list) {
                if (o.level != d.level || o.center.distanceTo(d.center) > o.radius + d.radius + 2.0) continue;
                try {
                    int before = o.swap.statRestored;
                    o.swap.restore(0.0, Long.MAX_VALUE);
                    JJK.devLog("[Domain] {} bursting over {}'s restore: put back the {} blocks it still held",
                            d.spec.id, o.spec.id, o.swap.statRestored - before);
                } catch (Exception e) {
                    JJK.LOGGER.error("Domain restore failed ({})", o.spec.id, e);
                }
                // A closing neighbour is pushed to its last implosion tick, so it moves on next
                // tick.
                if (list == CLOSING) o.closing = Math.max(o.closing, o.implodeTicks - 1);
            }
        }
    }

    /** Asks open domains overlapping a restored one to rescan their build. */
    private static void rescanOverlapping(Domain done) {
        // Only opened live domains within touching distance are asked to rescan.
        for (Domain o : DOMAINS) {
            if (o != done && o.level == done.level && o.opened
                    && o.center.distanceTo(done.center) < o.radius + done.radius + 2.0) {
                o.swap.requestRescan();
                JJK.devLog("[Domain] {} rescans after {} was restored", o.spec.id, done.spec.id);
            }
        }
    }

    /** The implosion: blocks restore from the rim inward, then the domain moves on to dismantling. */
    private static void tickClosing() {
        // One deadline is shared by every closing domain this tick.
        Iterator<Domain> it = CLOSING.iterator();
        long deadline = System.nanoTime() + RESTORE_BUDGET_NS;
        while (it.hasNext()) {
            Domain d = it.next();
            d.closing++;
            ServerLevel level = d.level;
            // The front shrinks from the radius to 0 as t^2.2. For example, at closing 4 of 8, t =
            // 0.5 gives 0.5^2.2 ≈ 0.22, so the front is about 0.78R. The restore never goes below
            // 0.5.
            float t = Math.min(1.0f, (float) d.closing / d.implodeTicks);
            double front = d.radius * (1.0 - Math.pow(t, 2.2));
            try {
                d.swap.restore(Math.max(0.5, front), deadline);
            } catch (Exception e) {
                JJK.LOGGER.error("Domain restore failed ({})", d.spec.id, e);
            }
            // The swap is asked to unstick entities every 3 closing ticks.
            if (d.closing % 3 == 0) d.swap.unstick();
            // Props left outside the shrinking front vanish in a puff of dust.
            for (DomainProp p : d.props) {
                if (p.isRemoved() || p.position().distanceTo(d.center) < front) continue;
                Fx.spawn(level, Fx.dust(d.color(), 1.6f), p.position().add(0, p.getBbHeight() * 0.5, 0), 16,
                        p.getBbWidth() * 0.4, 0.05);
                p.discard();
            }
            // Every other tick while the front is over 2 blocks, six particles start on the
            // front's upper hemisphere and fly toward the implosion point.
            if (d.closing % 2 == 0 && front > 2.0) {
                RandomSource r = level.getRandom();
                for (int i = 0; i < 6; i++) {
                    double a = r.nextDouble() * Math.PI * 2.0;
                    double el = r.nextDouble() * 0.9;
                    Vec3 p = d.center.add(Math.cos(a) * Math.cos(el) * front, Math.sin(el) * front,
                            Math.sin(a) * Math.cos(el) * front);
                    Vec3 v = d.implodeTo.subtract(p).normalize().scale(0.9 + front * 0.04);
                    Fx.one(level, Fx.dust(i % 2 == 0 ? d.color() : 0xFFFFFF, 1.4f), p, v);
                }
            }
            // At the end the domain restores around players, sends people back unless it was
            // handed over, pops, drops its props, and moves to dismantling.
            if (d.closing >= d.implodeTicks) {
                restoreAroundPlayers(d);
                if (!d.handedOver) sendBack(d);
                pop(d);
                for (DomainProp p : d.props) p.discard();
                d.props.clear();
                it.remove();
                DISMANTLING.add(d);
                dirty = true;
            }
        }
    }

    /**
     * 100 ticks of slow falling, level I, with ambient particles off.
     */
    private static void slowFall(Domain d) {
        double r = d.radius + 2.0;
        for (LivingEntity e : d.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(d.center, d.center).inflate(r),
                candidate -> candidate.isAlive() && candidate.position().distanceToSqr(d.center) < r * r)) {
            e.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 100, 0, false, false, true));
        }
    }

    /** Teleports everyone still in range back to where they stood before the domain swept them. */
    private static void sendBack(Domain d) {
        // Only living entities within radius + 2 are returned, and dead ones are skipped.
        double r = d.radius + 2.0;
        for (Map.Entry<UUID, Vec3> en : d.returns.entrySet()) {
            if (!(d.level.getEntity(en.getKey()) instanceof LivingEntity e)) continue;
            if (!e.isAlive() || e.position().distanceToSqr(d.center) > r * r) continue;
            Vec3 to = en.getValue();
            // Blocks within 3 of the destination are restored first, so nobody lands inside the
            // shell's blocks.
            d.swap.restoreNear(BlockPos.containing(to), 3);
            e.stopRiding();
            if (e instanceof ServerPlayer sp) {
                sp.teleportTo(d.level, to.x, to.y, to.z, EnumSet.of(Relative.Y_ROT, Relative.X_ROT), 0, 0, false);
            } else {
                e.teleportTo(to.x, to.y, to.z);
            }
            e.setDeltaMovement(Vec3.ZERO);
            e.resetFallDistance();
        }
        // Cleared so nobody is sent back twice.
        d.returns.clear();
    }

    /** The final pop at the implosion point. */
    private static void pop(Domain d) {
        // Plays at implodeTo, which collapse has already set.
        ServerLevel level = d.level;
        Vec3 at = d.implodeTo;
        Fx.sound(level, at, SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 2.5f, 0.7f);
        Fx.sound(level, at, SoundEvents.WIND_CHARGE_BURST.value(), 2.0f, 0.5f);
        Fx.sound(level, at, SoundEvents.WARDEN_ATTACK_IMPACT, 2.0f, 0.6f);
        Fx.sound(level, at, SoundEvents.GENERIC_EXPLODE.value(), 1.2f, 1.4f);
        Fx.spawn(level, ParticleTypes.GUST_EMITTER_SMALL, at, 1, 0.0, 0.0);
        Fx.burst(level, Fx.dust(0xFFFFFF, 1.1f), at, 24, 0.35f);
        Fx.flash(level, at, d.color(), 1.6f, 5);
        for (ServerPlayer p : level.players()) {
            // Players within 24 blocks, or one radius if larger, are shaken.
            if (p.position().distanceTo(at) < Math.max(24.0, d.radius)) {
                Fx.shake(p, 6);
                Fx.rumble(p, 40, 8);
            }
        }
    }

    /** Restores dismantling domains within the budget; a finished one is dropped. */
    private static void tickDismantle(long deadline) {
        // The deadline is shared; the loop breaks once it passes, so later domains wait until the
        // next tick.
        Iterator<Domain> it = DISMANTLING.iterator();
        while (it.hasNext()) {
            Domain d = it.next();
            boolean done;
            try {
                // Every 4 game ticks, blocks near players are restored first.
                if (d.level.getGameTime() % 4L == 0L) restoreAroundPlayers(d);
                done = d.swap.restore(0.0, deadline);
            } catch (Exception e) {
                JJK.LOGGER.error("Domain restore failed ({})", d.spec.id, e);
                // A failed restore is treated as done, so the domain is dropped and not retried
                // forever.
                done = true;
            }
            if (done) {
                // Destruction queued during the restore is cancelled again, and overlapping open
                // domains rescan their build.
                Destruction.cancelWithin(d.level, d.center, d.radius + 4.0);
                it.remove();
                rescanOverlapping(d);
                JJK.devLog("[Domain] {} r={} restored: {} blocks in {} ticks ({} ms total, max {} ms/tick)", d.spec.id,
                        (int) d.radius, d.swap.statRestored, d.swap.restoreTicks, d.swap.restoreNanos / 1_000_000L,
                        String.format("%.2f", d.swap.maxTickNanos / 1e6));
            }
            if (System.nanoTime() > deadline) break;
        }
    }

    /** Collapses every live domain this entity owns. */
    public static void onOwnerGone(Entity owner) {
        // The iterator's remove avoids changing the list while walking it; collapses run
        // afterwards.
        Iterator<Domain> it = DOMAINS.iterator();
        List<Domain> ended = new ArrayList<>();
        while (it.hasNext()) {
            Domain d = it.next();
            if (d.owner.equals(owner.getUUID())) {
                ended.add(d);
                it.remove();
            }
        }
        // A non-living owner passes null, so collapse resolves the owner from the domain.
        for (Domain d : ended) collapse(d, owner instanceof LivingEntity le ? le : null);
    }

    /** Ends every domain and restores all blocks immediately. */
    public static void collapseAll() {
        // Sure-hit state is cleared before the domains go.
        DomainSureHit.clear();
        // collapse moves each opened domain into CLOSING; the live list is then emptied.
        for (Domain d : new ArrayList<>(DOMAINS)) collapse(d, null);
        DOMAINS.clear();
        // Every ending domain's props are discarded, all its blocks restored with no time limit,
        // and its list cleared.
        for (List<Domain> list : List.of(CLOSING, DISMANTLING)) {
            for (Domain d : list) {
                for (DomainProp p : d.props) p.discard();
                try {
                    d.swap.restore(0.0, Long.MAX_VALUE);
                } catch (Exception e) {
                    JJK.LOGGER.error("Domain restore failed ({})", d.spec.id, e);
                }
            }
            list.clear();
        }
    }

    // -- Persistence ----------------------------------------------------------------------

    /** Saves the restore journal of every domain in this level that still holds blocks. */
    static void saveJournals(ServerLevel level) {
        // Only domains in this level that still hold originals or hanging blocks are written.
        ListTag list = new ListTag();
        for (List<Domain> l : List.of(DOMAINS, CLOSING, DISMANTLING)) {
            for (Domain d : l) {
                if (d.level == level && (!d.swap.originals.isEmpty() || !d.swap.hanging.isEmpty())) {
                    list.add(d.swap.snapshot());
                }
            }
        }
        // Replaces whatever journal list was stored before.
        level.getDataStorage().computeIfAbsent(DomainRestoreData.TYPE).set(list);
    }

    /** Puts back blocks left behind by domains that were still standing when the level was saved. */
    static void restoreJournals(ServerLevel level) {
        // Each stored snapshot is replayed into the level and the restored blocks are counted.
        DomainRestoreData data = level.getDataStorage().computeIfAbsent(DomainRestoreData.TYPE);
        ListTag pending = data.pending();
        if (pending.isEmpty()) return;
        int n = 0;
        for (int i = 0; i < pending.size(); i++) {
            if (pending.get(i) instanceof CompoundTag t) n += DomainSwap.restoreSnapshot(level, t);
        }
        JJK.LOGGER.warn("[Domain] restored {} blocks left behind by {} domain(s) in {}",
                n, pending.size(), level.dimension().identifier());
        // The journal is emptied, so the same blocks are not restored again.
        data.set(new ListTag());
    }

    // -- Damage ---------------------------------------------------------------------------

    private static boolean casting(LivingEntity target) {
        // True for the owner of a domain that has not sealed yet.
        Domain d = domainOf(target);
        return d != null && d.age < d.sealedTick();
    }

    /** Reduces damage to a casting owner, applies sure-hit handling and the owner's damage bonus. */
    public static float modifyDamage(LivingEntity target, DamageSource source, float amount) {
        // A casting owner takes 5% of damage unless it bypasses invulnerability; 20 damage becomes
        // 1.
        if (!source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) && casting(target)) amount *= CASTING_DAMAGE_TAKEN;
        // Sure-hit handling may change the amount, and anything at or below zero ends as 0.
        amount = DomainSureHit.onDamage(target, source, amount);
        if (amount <= 0.0f) return 0.0f;
        Entity attacker = source.getEntity();
        // Attackers the target is immune to, or a missing attacker, skip the bonus.
        if (attacker == null || !affects(attacker, target)) return amount;
        // The first domain of the attacker that contains the target applies its active spec's
        // bonus.
        for (Domain d : DOMAINS) {
            if (d.owner.equals(attacker.getUUID()) && d.level == target.level() && d.contains(target.position())) {
                return amount * d.active.damageBonus;
            }
        }
        return amount;
    }

    // -- Sync -----------------------------------------------------------------------------

    private static DomainSyncPayload payload(ServerLevel level) {
        // Built from live and closing domains in this level; dismantling domains are not sent.
        List<DomainSyncPayload.View> views = new ArrayList<>();
        for (List<Domain> list : List.of(DOMAINS, CLOSING)) {
            for (Domain d : list) {
                if (d.level != level) continue;
                DomainSpec s = d.spec;
                // Colours and looks follow the taker after a takeover; opening script and timings
                // stay with the cast spec.
                DomainSpec look = d.takeovers > 0 ? d.active : s;
                // Without a spec fog distance, fog is 4.5 times the radius; radius 30 gives 135.
                float fog = look.fogDistance > 0.0f ? look.fogDistance : (float) d.radius * 4.5f;
                Clash c = d.clash;
                OpeningScript o = s.opening;
                LivingEntity owner = d.owner();
                // Params are cloned, so later syncParam writes cannot change a payload already
                // built.
                DomainSyncPayload.Extra extra = new DomainSyncPayload.Extra(s.id, owner == null ? -1 : owner.getId(),
                        s.chargeTicks, o.burst.ordinal(), o.burstParam, o.implode.ordinal(), o.screenColor, o.impactA,
                        o.impactB, o.tiltDeg, o.bars, o.shake, d.lookYaw, d.lookSeed, d.params.clone(),
                        d.group == null ? -1 : d.group.id, d.joinOrder, d.group == null ? 0 : d.group.seed,
                        d.sectorFrom, d.sectorSpan, d.held, s.name, s.subtitle, DomainClash.windowLeft(d));
                // Clash values fall back to -1 and zeros when there is no clash.
                views.add(new DomainSyncPayload.View(d.id, d.center.x, d.center.y, d.center.z, (float) d.radius, d.age,
                        d.burstTick(), s.expandTicks, d.outsideColor(), look.skyTop, look.skyHorizon, look.fogColor,
                        fog, look.outsideLook.ordinal(), look.insideLook.ordinal(), d.color(), s.walls,
                        look.metronome.ordinal(), d.closing, d.implodeTicks, d.implodeTo.x, d.implodeTo.y,
                        d.implodeTo.z, c == null ? -1 : c.age, c == null ? 0.0 : c.from.x, c == null ? 0.0 : c.from.y,
                        c == null ? 0.0 : c.from.z, c == null ? 0 : c.spec.outsideColor, d.takeoverAge, extra));
            }
        }
        return new DomainSyncPayload(views);
    }

    static void sync(ServerLevel level) {
        // Levels without players are skipped, so no payload is built for them.
        if (level.players().isEmpty()) return;
        DomainSyncPayload p = payload(level);
        for (ServerPlayer sp : level.players()) PacketDistributor.sendToPlayer(sp, p);
    }

    public static void sync(ServerPlayer player) {
        // Sends one player the current state of their own level.
        PacketDistributor.sendToPlayer(player, payload(player.level()));
    }

    // -- Debug ----------------------------------------------------------------------------

    public static String debugStats() {
        // One entry per live, closing and dismantling domain, separated by semicolons.
        StringBuilder sb = new StringBuilder();
        for (List<Domain> list : List.of(DOMAINS, CLOSING, DISMANTLING)) {
            for (Domain d : list) {
                DomainSwap s = d.swap;
                sb.append(d.spec.id).append(" r=").append((int) d.radius).append(" age=").append(d.age)
                        .append(" closing=").append(d.closing).append(" cleared=").append(s.statCleared)
                        .append(" wiped=").append(s.statRemoved).append(" floor=").append(s.statFloor).append(" shell=")
                        .append(s.statShell).append(" placed=").append(s.statPlaced).append(" restored=")
                        .append(s.statRestored).append(" pending=").append(s.originals.size()).append(" maxMs=")
                        .append(String.format("%.2f", s.maxTickNanos / 1e6)).append("; ");
            }
        }
        return sb.toString();
    }

    /** Saves the journals, drops every domain of this level without restoring, then restores from the save. */
    public static String debugCrashSim(ServerLevel level) {
        // The journal is written before anything is dropped, so the count read next is what a
        // restart would find.
        saveJournals(level);
        int pending = level.getDataStorage().computeIfAbsent(DomainRestoreData.TYPE).pending().size();
        // Domains are removed without restoring; their props go and owners are marked inactive.
        int dropped = 0;
        for (List<Domain> list : List.of(DOMAINS, CLOSING, DISMANTLING)) {
            Iterator<Domain> it = list.iterator();
            while (it.hasNext()) {
                Domain d = it.next();
                if (d.level != level) continue;
                for (DomainProp p : d.props) p.discard();
                LivingEntity o = d.owner();
                if (o != null && o.hasData(ModAttachments.SORCERER)) {
                    o.getData(ModAttachments.SORCERER).setDomainActive(false);
                }
                it.remove();
                dropped++;
            }
        }
        dirty = true;
        // The blocks are then put back from the journal alone, as a restart would.
        restoreJournals(level);
        return "saved " + pending + " journal(s), dropped " + dropped + " domain(s), restored from the save";
    }

    /**
     * Reports capture and swap counters for the owner's live domain, or none.
     */
    public static String debugCapture(Entity owner) {
        Domain d = domainOf(owner);
        if (d == null) return "none";
        return "lifted=" + d.capture.lifted + " failed=" + d.capture.failed + " tried=" + d.capture.candidates
                + " pads=" + d.swap.statPads + " deferred=" + d.swap.statDeferred + " dropped=" + d.swap.statDropped
                + " inner=" + d.swap.statInner + " reskin=" + d.swap.statReskin;
    }

    /**
     * Whether the entity is on the capture roster of the owner's domain.
     */
    public static boolean debugRoster(Entity owner, Entity e) {
        Domain d = domainOf(owner);
        return d != null && d.capture.roster.contains(e.getUUID());
    }

    /**
     * False when the owner has no domain or the entity has no recorded side.
     */
    public static boolean debugAdmitted(Entity owner, Entity e) {
        Domain d = domainOf(owner);
        DomainContainment.Side side = d == null ? null : d.sides.get(e.getUUID());
        return side != null && side.inside;
    }

    public static boolean debugBuilt(Entity owner) {
        Domain d = domainOf(owner);
        return d != null && d.swap.built;
    }

    @Nullable
    public static Vec3 debugCastPos(Entity owner) {
        Domain d = domainOf(owner);
        return d == null ? null : d.castPos;
    }

    public static String debugClash(Entity owner) {
        Domain d = domainOf(owner);
        if (d == null) return "none";
        // The group size reads as 1 when the domain is in no group.
        return "span=" + Math.round(Math.toDegrees(d.sectorSpan)) + " group="
                + (d.group == null ? 1 : DomainClash.live(d.group).size()) + " held=" + d.held + " age=" + d.age
                + " window=" + DomainClash.windowLeft(d) + " opened=" + d.opened + " result=" + DomainClash.result(d);
    }

    public static int debugTier(@Nullable LivingEntity e) {
        return DomainClash.tier(e);
    }

    public static boolean debugCanJoin(LivingEntity e) {
        return DomainClash.openingAround(e) != null;
    }

    public static int debugWindow(Entity owner) {
        Domain d = domainOf(owner);
        return d == null ? -1 : DomainClash.windowLeft(d);
    }

    public static boolean debugOpened(Entity owner) {
        Domain d = domainOf(owner);
        return d != null && d.opened;
    }

    public static String debugLastResult = "";

    /**
     * True while anything is live, imploding or still restoring.
     */
    public static boolean anyActive() {
        return !DOMAINS.isEmpty() || !CLOSING.isEmpty() || !DISMANTLING.isEmpty();
    }
}
