package com.melberel.jjk.technique.hakari;

import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.domain.DomainOpening;
import com.melberel.jjk.domain.DomainSpec;
import com.melberel.jjk.domain.DomainStyle;
import com.melberel.jjk.domain.Metronome;
import com.melberel.jjk.domain.ShellLook;
import com.melberel.jjk.domain.opening.BurstStyle;
import com.melberel.jjk.domain.opening.OpeningScript;
import com.melberel.jjk.domain.prop.DomainProp;
import com.melberel.jjk.domain.prop.PropKind;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.util.Scheduler;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Idle Death Gamble. The callbacks here build the hall and stage the opening;
 * the game itself runs in {@link IdgMachine}.
 */
public final class IdgDomain {
    /**
     * Outer radius of the domain passed to the spec; the hall itself spans only L along and WALL+2
     * across, well inside it.
     */
    public static final int RADIUS = 40;

    /** Half-length of the hall along its axis. */
    public static final int L = 34;
    /** Half-width of the hall across its axis. */
    public static final int WALL = 11;
    /** Silver dust colour. */
    public static final int SILVER = 0xD8DEE6;

    // ── Cues ──
    /** Hand-sign cue. */
    static final Sfx.Cue SIGN = Sfx.cue("idg_sign",
            Sfx.layer(SoundEvents.CHAIN_STEP, 0.5f, 1.8f),
            Sfx.layer(SoundEvents.NOTE_BLOCK_HAT.value(), 0.4f, 1.8f, 4));
    /** Telegraph cue. */
    static final Sfx.Cue TELL = Sfx.cue("idg_tell",
            Sfx.layer(SoundEvents.BELL_BLOCK, 1.0f, 2.0f),
            Sfx.layer(SoundEvents.LEVER_CLICK, 1.0f, 1.2f, 2),
            Sfx.layer(SoundEvents.PISTON_CONTRACT, 0.8f, 1.4f, 3));
    /** Rising chime run when the domain bursts open. */
    static final Sfx.Cue BURST = Sfx.cue("idg_burst",
            Sfx.layer(SoundEvents.BEACON_ACTIVATE, 1.4f, 1.6f),
            Sfx.layer(SoundEvents.NOTE_BLOCK_CHIME.value(), 1.0f, 1.0f, 2),
            Sfx.layer(SoundEvents.NOTE_BLOCK_CHIME.value(), 1.0f, 1.26f, 5),
            Sfx.layer(SoundEvents.NOTE_BLOCK_CHIME.value(), 1.0f, 1.5f, 8),
            Sfx.layer(SoundEvents.NOTE_BLOCK_CHIME.value(), 1.0f, 1.68f, 11),
            Sfx.layer(SoundEvents.NOTE_BLOCK_CHIME.value(), 1.0f, 2.0f, 14));

    public static DomainSpec.Builder spec() {
        return DomainSpec.builder("idle_death_gamble", "Idle Death Gamble")
                .subtitle("坐殺博徒 CR私鉄純愛列車 Ver.1/239")
                .style(DomainStyle.SANCTUM).color(0x7CE85A).radius(RADIUS)
                .seconds(24f).cost(0.6f).damageBonus(1.2f).burnoutSeconds(3f)
                .outside(0xC3CCD4)
                .sky(0x07060E, 0x1A1030).fog(0x1A1030, 170f)
                .look(ShellLook.FLAT, ShellLook.PARLOUR).floor((DomainSpec.Palette) IdgDomain::floor).light(13)
                .metronome(Metronome.PARLOUR)
                .timing(14, 16, 24).fastCast().anim("domain_hakari")
                .opening(OpeningScript.builder()
                        .burst(BurstStyle.SHELL_BLAST)
                        .signCue(SIGN).tell(TELL).burstCue(BURST).sharedGather(false)
                        .onSign(IdgDomain::signTick)
                        .onSurge(IdgDomain::signTick)
                        .onHush((d, o, t) -> {
                            // Fires once, on the first hush tick, as a single burst of silver dust
                            // at the hands.
                            if (t == 0) Fx.burst(d.level, Fx.dust(SILVER, 1.2f), DomainManager.hands(o), 20, 0.02f);
                        })
                        .onReveal((d, o, t) -> {
                            // Plays once, on the first reveal tick, at the domain centre for all
                            // nearby players.
                            if (t == 0) d.level.playSound(null, d.center.x, d.center.y, d.center.z,
                                    SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1f, 1.6f);
                        })
                        .build())
                // This domain sure-hits no one.
                .sureHitFilter((d, owner, victim) -> false)
                // Every move the owner casts inside feeds the machine.
                .onOwnerCast((d, caster, tech, move, charge) -> IdgMachine.onCast(d, caster, move.id()))
                .interior(IdgDomain::interior)
                .onOpen(IdgDomain::open)
                .onTick(IdgDomain::tick)
                .onClose(IdgDomain::close);
    }

    /** White floor with a light grey grid every four blocks, stone beneath. */
    static BlockState floor(int dx, int dz, double dist, boolean top, RandomSource r) {
        if (!top) return Blocks.STONE.defaultBlockState();
        // floorMod keeps the grid aligned on negative offsets too; with %, dx = -4 would give 0
        // but -1 would give -1, not 3.
        if (Math.floorMod(dx, 4) == 0 || Math.floorMod(dz, 4) == 0) {
            return Blocks.CONCRETE.lightGray().defaultBlockState();
        }
        return Blocks.CONCRETE.white().defaultBlockState();
    }

    /** Silver dust spirals into the owner's hands while the chain ticks speed up. */
    static void signTick(DomainManager.Domain d, LivingEntity o, int t) {
        Vec3 hand = DomainManager.hands(o);
        // Start point circles the hands at radius 2.6 at 0.7 rad per tick, and drops 0.1 per tick
        // in an 8-tick cycle from 1.6 above down to 0.9.
        Vec3 from = hand.add(Math.cos(t * 0.7) * 2.6, 1.6 - (t % 8) * 0.1, Math.sin(t * 0.7) * 2.6);
        Fx.spiral(d.level, Fx.dust(SILVER, 0.7f), from, hand, 0.6, 8);
        if (t % 3 == 0) d.level.sendParticles(ParticleTypes.END_ROD, hand.x, hand.y, hand.z, 1, 0.1, 0.1, 0.1, 0.01);
        // Chain ticks speed up as the sign runs: every 6 ticks at first, one tick shorter every 4
        // ticks, never faster than every 2 (from t = 16 on).
        int period = Math.max(2, 6 - t / 4);
        if (t % period == 0) Fx.sound(d.level, hand, SoundEvents.CHAIN_STEP, 0.6f, 1.8f);
        if (t % 5 == 2) Fx.sound(d.level, hand, SoundEvents.NOTE_BLOCK_HAT.value(), 0.25f, 1.6f + d.random().nextFloat() * 0.4f);
    }

    // ── The hall's axes ──

    /** The hall's horizontal axis, one of the four cardinals, stored as domain param 0. */
    public record Axis(int ax, int az) {
        /** The +90° cross axis. */
        public int bx() { return -az; }
        /**
         * Cross axis is the axis turned +90° in x/z: (1,0) gives (0,1), (0,1) gives (-1,0).
         */
        public int bz() { return ax; }

        public int index() {
            // Inverse of of(): only valid for unit cardinal axes; anything else falls to 3.
            return ax == 1 ? 0 : az == 1 ? 1 : ax == -1 ? 2 : 3;
        }

        public static Axis of(int index) {
            // Masking with 3 wraps any int, including negatives, onto the four cardinals, so a bad
            // param still yields an axis.
            return switch (index & 3) {
                case 0 -> new Axis(1, 0);
                case 1 -> new Axis(0, 1);
                case 2 -> new Axis(-1, 0);
                default -> new Axis(0, -1);
            };
        }

        /**
         * Model yaw for MC's forward vector (-sinθ, cosθ) = requested; {@code alongB} picks
         * the +90° cross axis, {@code sign} flips it.
         */
        public float yaw(int sign, boolean alongB) {
            double fx = alongB ? bx() * sign : ax * sign;
            double fz = alongB ? bz() * sign : az * sign;
            // Solves (-sinθ, cosθ) = (fx, fz); for example forward (0,1) gives 0°, forward (1,0)
            // gives -90°.
            return (float) Math.toDegrees(Math.atan2(-fx, fz));
        }
    }

    public static Axis axis(DomainManager.Domain d) {
        // Param 0 holds the index written by interior; the cast truncates, and of() wraps it.
        return Axis.of((int) d.param(0));
    }

    /** A cell in the room's local frame: along the axis, across it, and y above the floor. */
    public static BlockPos at(DomainManager.Domain d, Axis x, int along, int across, int y) {
        // The y passed to offset is discarded by atY, which pins the cell to floorY + 1 + y, so
        // the centre's own height never matters.
        return d.centerBlock().offset(
                along * x.ax() + across * x.bx(), y,
                along * x.az() + across * x.bz()).atY(d.floorY + 1 + y);
    }

    /** A point in the same local frame; (0,0,0) is the floor centre. */
    public static Vec3 pos(DomainManager.Domain d, Axis x, double along, double across, double y) {
        Vec3 c = Vec3.atBottomCenterOf(d.centerBlock());
        return new Vec3(c.x + along * x.ax() + across * x.bx(),
                d.floorY + 1 + y,
                c.z + along * x.az() + across * x.bz());
    }

    /** Points the hall at the nearest target, or along the owner's look, snapped to a cardinal. */
    static Axis pickAxis(DomainManager.Domain d, LivingEntity owner) {
        LivingEntity t = DomainOpening.findTarget(owner, d.radius);
        Vec3 dir = t != null ? t.position().subtract(owner.position()) : owner.getLookAngle();
        // Target standing on or straight above the owner gives no usable horizontal direction, so
        // the look vector is used instead.
        if (dir.horizontalDistanceSqr() < 1.0e-4) dir = owner.getLookAngle();
        // Snaps to the dominant horizontal component; ties go to the x axis.
        return Math.abs(dir.x) >= Math.abs(dir.z)
                ? new Axis(dir.x >= 0 ? 1 : -1, 0)
                : new Axis(0, dir.z >= 0 ? 1 : -1);
    }

    // ── Interior assembly ──

    /** Picks the axis, builds the hall, places the props, then starts the {@link IdgMachine}. */
    static void interior(DomainManager.Domain d, LivingEntity owner) {
        Axis x = pickAxis(d, owner);
        // Stored and synced before anything is built, because axis(d) reads it back for every
        // later placement and for the machine.
        d.syncParam(0, x.index());
        BlockState yellow = Blocks.CONCRETE.yellow().defaultBlockState();
        BlockState red = Blocks.CONCRETE.red().defaultBlockState();
        BlockState black = Blocks.CONCRETE.black().defaultBlockState();
        BlockState iron = Blocks.IRON_BLOCK.defaultBlockState();
        BlockState[] lights = {
                Blocks.VERDANT_FROGLIGHT.defaultBlockState(),
                Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState(),
                Blocks.OCHRE_FROGLIGHT.defaultBlockState()};

        // Floor markings, placed outward from the centre.
        Map<BlockPos, BlockState> floor = new LinkedHashMap<>();
        // Markings extend to ±36, two cells past the walls' ±34, so they run under and beyond the
        // wall ends.
        for (int along = -36; along <= 36; along++)
            for (int across = -10; across <= 10; across++) {
                int ab = Math.abs(across);
                BlockState s = null;
                // Yellow lines at |across| 6; 7 is left bare; beyond 7 to 10 is the red lattice
                // under the ledge side, at -1 (the floor layer itself).
                if (ab == 6) s = yellow;                                    // yellow lines down the hall
                else if (ab > 7) s = (Math.floorMod(along + across, 4) == 0   // diagonal lattice
                        || Math.floorMod(along - across, 4) == 0) ? black : red;
                else if (along == -11 && ab < 6 && Math.floorMod(across, 2) == 0)
                    s = yellow;                                             // dashed line across the entrance
                if (s != null) floor.put(at(d, x, along, across, -1), s);
            }
        // Staged outward by squared distance from the centre, so markings appear from the middle
        // out.
        d.placeStaged(floor, 0, 16, c -> c.distSqr(d.centerBlock()));

        // Black double walls on both sides, a froglight strip along their top and an iron ledge above.
        Map<BlockPos, BlockState> walls = new LinkedHashMap<>();
        for (int along = -34; along <= 34; along++)
            for (int side = -1; side <= 1; side += 2) {
                for (int y = 0; y <= 10; y++) {
                    walls.put(at(d, x, along, side * (WALL + 1), y), black);
                    walls.put(at(d, x, along, side * (WALL + 2), y), black);
                }
                // Overwrites the inner wall's top block with a froglight, cycling colour every two
                // blocks along the hall.
                walls.put(at(d, x, along, side * (WALL + 1), 10), lights[Math.floorMod(along / 2, 3)]);
                // Ledge spans from WALL to WALL+2, so it overhangs the hall by one block above the
                // inner wall.
                for (int across = WALL; across <= WALL + 2; across++)
                    walls.put(at(d, x, along, side * across, 11), iron);
            }
        d.placeStaged(walls, 4, 20, c -> c.distSqr(d.centerBlock()));

        // Two tiers of pachinko banks along both walls rise out of the floor, centre first.
        float wallYawP = x.yaw(-1, true);
        // Banks on each side face inward: the +cross side looks along -cross and vice versa.
        float wallYawN = x.yaw(1, true);
        for (int i = 0; i < 6; i++) {
            // Banks sit at along -30, -18, ..., 30, which stays inside the ±34 walls.
            double along = -30 + 12 * i;
            for (int side = -1; side <= 1; side += 2) {
                for (int tier = 0; tier < 2; tier++) {
                    Vec3 to = pos(d, x, along, side * 11.3, tier * 5);
                    DomainProp p = d.prop(PropKind.PACHINKO_BANK,
                            to.add(0, -12, 0), side > 0 ? wallYawP : wallYawN, 1f);
                    // Alternates variants along the row, between tiers and between sides.
                    p.setVariant((i + tier + (side > 0 ? 1 : 0)) % 2);
                    // Rise delay grows with distance from the centre (0.45 ticks per block), so
                    // central banks rise first; the upper tier lags by 4 ticks.
                    int delay = (int) (Math.abs(along) * 0.45) + tier * 4;
                    Scheduler.later(delay, () -> {
                        // Props may be removed if the domain closes before the scheduled task
                        // runs, so each delayed move checks first.
                        if (!p.isRemoved()) p.glideTo(to, 10, DomainProp.Ease.OUT_BACK);
                    });
                }
            }
        }

        // A reel screen descends at each end of the hall.
        for (int s = -1; s <= 1; s += 2) {
            // Each screen faces the centre of the hall from its end.
            Vec3 to = pos(d, x, s * 30, 0, 5.5);
            DomainProp scr = d.prop(PropKind.REEL_SCREEN,
                    to.add(0, 26, 0), x.yaw(-s, false), 1.5f);
            // Initial state value for a fresh reel screen.
            scr.setState(Integer.MIN_VALUE);
            Scheduler.later(6, () -> {
                if (!scr.isRemoved()) scr.glideTo(to, 18, DomainProp.Ease.OUT_BACK);
            });
        }

        // A row of ticket gates across the hall.
        for (int b = -6; b <= 6; b += 3)
            d.prop(PropKind.TICKET_GATE, pos(d, x, -9, b, 0), x.yaw(1, false), 1.2f);

        // Four tilted ticket gates drop in high above the hall, then orbit slowly.
        RandomSource r = d.random();
        for (int i = 0; i < 4; i++) {
            // Four gates spaced 14 apart along the hall (−21 to 21) with up to ±2 jitter, ±6
            // across, and 14 to 19 above the floor.
            Vec3 spot = pos(d, x, (i - 1.5) * 14 + (r.nextDouble() - 0.5) * 4,
                    (r.nextDouble() * 2 - 1) * 6, 14 + r.nextDouble() * 5);
            DomainProp g = d.prop(PropKind.TICKET_GATE,
                    spot.add(0, 30, 0), r.nextFloat() * 360f, 1.1f + r.nextFloat() * 0.4f);
            g.setTilt(10 + r.nextFloat() * 25);
            // Drops are staggered 2 ticks apart; the orbit starts 22 ticks after the drop begins,
            // just after the 20-tick glide ends.
            int delay = 4 + i * 2;
            Scheduler.later(delay, () -> {
                if (!g.isRemoved()) g.glideTo(spot, 20, DomainProp.Ease.OUT_BACK);
            });
            Scheduler.later(delay + 22, () -> {
                if (!g.isRemoved()) g.orbit(spot.add(0.6, 0, 0), 0.6, 0.010 + r.nextFloat() * 0.010, 0.4);
            });
        }

        // Started last so the machine sees the axis and the props already placed.
        IdgMachine.start(d, owner);
    }

    // ── Stages ──

    /** Caught entities other than the owner are briefly slowed and hear three page turns. */
    static void open(DomainManager.Domain d, LivingEntity owner) {
        for (LivingEntity e : DomainOpening.caughtList(d)) {
            // The owner and anyone the domain does not affect are skipped.
            if (e == owner || !d.affects(e)) continue;
            e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 0, false, false));
            for (int i = 0; i < 3; i++) {
                final int n = i;
                // Three page turns 4 ticks apart, each pitched 0.15 higher.
                Scheduler.later(n * 4,
                        () -> Fx.sound(d.level, e.position(), SoundEvents.BOOK_PAGE_TURN, 1f, 1.1f + n * 0.15f));
            }
        }
    }

    static void tick(DomainManager.Domain d, LivingEntity owner, List<LivingEntity> inside) {
        IdgMachine m = IdgMachine.of(d);
        // No machine for this domain means nothing to run.
        if (m != null) m.tick(d, owner, inside);
    }

    static void close(DomainManager.Domain d, @Nullable LivingEntity owner) {
        IdgMachine m = IdgMachine.of(d);
        if (m != null) m.closed(d, owner);
    }

    /** The owner's own Idle Death Gamble, if it is ready and the owner stands inside it. */
    @Nullable
    public static DomainManager.Domain ownDomain(LivingEntity owner) {
        DomainManager.Domain d = DomainManager.domainOf(owner);
        // Both the id check and readiness are needed: the owner may hold a different domain, or
        // this one may still be opening.
        if (d == null || !d.spec.id.equals("idle_death_gamble")
                || !d.ready() || !d.contains(owner.position())) return null;
        return d;
    }

    /** Action bar message to a player; other entities are ignored. */
    static void sendBar(LivingEntity e, String text, int color) {
        if (e instanceof ServerPlayer sp) Fx.actionBar(sp, text, color);
    }

    /**
     * Shorthand for callers needing the domain's server level.
     */
    static ServerLevel level(DomainManager.Domain d) { return d.level; }

    private IdgDomain() {}
}
