package com.melberel.jjk.entity.boss;

import com.melberel.jjk.JJK;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.domain.DomainPalettes;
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
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModBlocks;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.util.Scheduler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The Ouroboros domain — <em>The Eternal Return Abyss / 永劫回帰淵</em>. An obsidian bowl
 * ringed with teeth and ribs, with a serpent orbiting overhead on a tilted ring.
 *
 * <p><b>Heartbeat.</b> A pulse every {@value #PULSE_EVERY}t sweeps a ring inward from the
 * rim; each foe it passes is pulled 6 blocks toward the centre, once per pulse.
 *
 * <p><b>Void catch.</b> While the domain is open, players who fall below its floor over
 * the void are put back on the floor. When it closes, players inside get a <i>net</i> for
 * <b>7 seconds</b>: anyone still falling into the void under it is put on the nearest
 * solid ground toward the centre.
 */
public final class OuroborosDomain {
    /** Domain radius in blocks. */
    public static final double RADIUS = 96;

    private OuroborosDomain() {}

    /** Base floor block. */
    private static final BlockState FLOOR = Blocks.CONCRETE.black().defaultBlockState();

    /** Height of the serpent ring above the domain centre. */
    static final double RING_Y = 50;
    static final double RING_R = 52;
    static final double RING_TILT = 15; // degrees about the X axis
    /** Body segments of the serpent. */
    public static final int SEGMENTS = 52;
    /** Ticks before an echoed lance strikes again. */
    public static final int ECHO_DELAY = 80;
    /** The arena-wide heartbeat period. */
    public static final int PULSE_EVERY = 400;
    /** The seal cue — a roar, a growl, and two delayed swallows. */
    static final Sfx.Cue GULP = Sfx.cue("abyss_gulp",
            Sfx.layer(SoundEvents.WARDEN_ROAR, 1.2F, 0.4F),
            Sfx.layer(SoundEvents.ENDER_DRAGON_GROWL, 1.0F, 0.4F, 4),
            Sfx.layer(SoundEvents.GENERIC_DRINK, 1.4F, 0.3F, 14),
            Sfx.layer(SoundEvents.GENERIC_DRINK, 1.4F, 0.3F, 22));

    /** The domain spec: ABYSS style, 30 s, 1.4 damage bonus, no cost. */
    static final DomainSpec SPEC = DomainSpec.builder("ouroboros_abyss", "Eternal Return Abyss")
            .subtitle("永劫回帰淵")
            .style(DomainStyle.ABYSS).radius(RADIUS).seconds(30)
            .damageBonus(1.4F).cost(0)
            .outside(0x2A0A40)
            .sky(0x04000A, 0x3A1466).fog(0x1A0830, 420)
            .look(ShellLook.END_PORTAL, ShellLook.EVENT_HORIZON)
            .floor(DomainPalettes.patches(FLOOR,
                    Blocks.OBSIDIAN.defaultBlockState(), 0.60, 9.0,
                    Blocks.CRYING_OBSIDIAN.defaultBlockState(), 0.035F,
                    Blocks.OBSIDIAN.defaultBlockState()))
            .light(5)
            .metronome(Metronome.ABYSS).timing(50, 16, 34)
            .opening(OpeningScript.builder().burst(BurstStyle.RISE)
                    .sealCue(GULP)
                    .onBurst((d, o, t) -> {
                        if (t == 0) Fx.shakeNear(d.level, d.center, RADIUS, 20);
                    })
                    .build())
            .interior(OuroborosDomain::interior)
            .onTick(OuroborosDomain::tick)
            .onClose(OuroborosDomain::closing)
            .build();

    /** Echoed lances currently pending. */
    static int echoes;
    /** Diagnostics: echoes delivered, total. */
    public static int echoed;

    /** Cast the domain at {@code ground}. {@link DomainManager#expand} centres on the
     *  caster's feet, so the boss is briefly moved to the centre and then put back. */
    static void cast(Ouroboros boss, Vec3 ground) {
        SorcererData data = boss.getData(ModAttachments.SORCERER);
        data.setMob(true);
        data.setLevel(40);
        Vec3 was = boss.position();
        // Sink the centre to the lowest ground under nearby players standing on it,
        // at most 12 blocks below the given point.
        double y = ground.y;
        for (Player p : boss.arenaPlayers((ServerLevel) boss.level())) {
            if (horiz2(p.position(), ground) < 96.0 * 96.0) {
                double gy = boss.groundY((ServerLevel) boss.level(), p.getX(), p.getZ());
                // Only players standing at or near ground count, since airborne ones are more than
                // 2.5 above it. Taking the lower of ground and feet handles players standing in a
                // dip. A NaN ground means no ground was found, and that player is ignored.
                if (!Double.isNaN(gy) && p.getY() > gy - 2.5 && p.getY() <= gy + 2.5) y = Math.min(y, Math.min(gy, p.getY()));
            }
        }
        // The centre is sunk at most 12 blocks below the given point, however deep the players
        // stand.
        y = Math.max(y, ground.y - 12.0);
        // DomainManager.expand centres on the caster's feet, so the boss stands at the chosen
        // centre for the call and is put back right after.
        boss.setPos(ground.x, Math.floor(y), ground.z);
        DomainManager.expand(boss, data, SPEC);
        boss.setPos(was.x, was.y, was.z);
    }

    /** Debug: force-cast the domain at {@code ground}. */
    public static void debugCast(Ouroboros boss, Vec3 ground) { cast(boss, ground); }

    /** Debug: drop one live {@link OuroborosHazards.Lance} at {@code at}. */
    public static void debugLance(Ouroboros boss, Vec3 at) {
        boss.addHazard(new OuroborosHazards.Lance(boss, at, 20));
    }

    /** Debug: run a 40-tick return pulse now against the boss's open domain. */
    public static void debugPulse(Ouroboros boss) {
        DomainManager.Domain d = DomainManager.domainOf(boss);
        if (d == null) return;
        // Runs 40 steps like a natural pulse. Step 0 creates the pulled set, so this works even
        // though the domain's own age is ignored.
        com.melberel.jjk.util.Scheduler.repeat(40, t -> {
            java.util.List<LivingEntity> inside = d.level.getEntitiesOfClass(
                    LivingEntity.class, new AABB(d.center, d.center).inflate(d.radius),
                    e -> e != boss && d.contains(e.position()));
            pulse(d, boss, inside, t);
            return true;
        });
    }

    // ── Phase hooks ──────────────────────────────────────────────────────────
    static boolean active(Ouroboros boss) { return DomainManager.domainOf(boss) != null; }

    static void close(Ouroboros boss) {
        DomainManager.Domain d = DomainManager.domainOf(boss);
        if (d != null) DomainManager.close(d);
    }

    /** Builds the interior: pillars, pools, rim teeth, ribs up to a crown hoop, the
     *  floor sigil and the serpent. */
    private static void interior(DomainManager.Domain d, LivingEntity boss) {
        RandomSource rand = d.random();
        BlockPos c = d.centerBlock();
        int fy = d.floorY + 1;
        // Obsidian pillars tipped with end rods
        d.scatter(46, 14.0, d.radius - 10.0, (pos, r) -> {
            int h1 = 3 + r.nextInt(7);
            d.pillar(pos, h1, (r.nextInt(4) == 0 ? Blocks.CRYING_OBSIDIAN : Blocks.OBSIDIAN).defaultBlockState());
            d.place(pos.above(h1), Blocks.END_ROD.defaultBlockState());
        });
        // Black glass pools rimmed with crying obsidian
        d.scatter(10, 20.0, d.radius - 20.0, (pos, r) -> {
            int rr1 = 2 + r.nextInt(3);
            d.disc(pos.below(), rr1 + 1, Blocks.CRYING_OBSIDIAN.defaultBlockState());
            d.disc(pos.below(), rr1, Blocks.STAINED_GLASS.black().defaultBlockState());
        });
        // Teeth: 28 tapering spikes around the rim, leaning inward
        int teeth = 28;
        for (int i = 0; i < teeth; i++) {
            double a = 2 * Math.PI * i / teeth;
            double r0 = d.radius - 9;
            int h = 10 + rand.nextInt(8);
            for (int k = 0; k < h; k++) {
                double rr = r0 - k * 0.45;
                double w = Math.max(0.6, 2.4 * (1 - (double) k / h));
                BlockPos at = new BlockPos(c.getX() + (int) Math.round(Math.cos(a) * rr),
                        fy + k, c.getZ() + (int) Math.round(Math.sin(a) * rr));
                BlockState st = (k > h - 3) ? Blocks.BONE_BLOCK.defaultBlockState()
                        : Blocks.END_STONE_BRICKS.defaultBlockState();
                // Wide base layers of a tooth are 3×3 and narrow tips are single blocks. Tooth
                // bases sit at radius − 9 and lean 0.45 inward per layer.
                if (w >= 1.5) d.fill(at.offset(-1, 0, -1), at.offset(1, 0, 1), st);
                else d.place(at, st);
            }
        }
        // Ribs: eight arches curving from near the rim up to the crown hoop
        int ribs = 8;
        BlockPos top = c.atY(fy + 46);
        for (int i = 0; i < ribs; i++) {
            double a = 2 * Math.PI * (i + 0.5) / ribs;
            BlockPos prev = null;
            for (int s = 0; s <= 44; s++) {
                double t = s / 44.0;
                // The rib runs from radius − 16 at the rim to 16 at the top, matching the hoop's
                // radius of 16.
                double rr = d.radius - 16.0 - (d.radius - 32.0) * t;
                // The rib reaches its full height of 46 by t = 0.8 and runs level after that, into
                // the hoop at fy + 46.
                double y = 46 * Math.sin(Math.min(1.0, t * 1.25) * Math.PI / 2);
                BlockPos p = new BlockPos(c.getX() + (int) Math.round(Math.cos(a) * rr),
                        fy + (int) Math.round(y), c.getZ() + (int) Math.round(Math.sin(a) * rr));
                // Every 4th step along the rib uses a purpur core as a vertebra.
                if (prev != null) rib(d, prev, p, s % 4 == 0);
                if (s % 4 == 2 && s < 40) // short bone struts pointing inward
                    d.line(p, BlockPos.containing(Vec3.atCenterOf(p).add(
                            -Math.cos(a) * 3, -1, -Math.sin(a) * 3)),
                            Blocks.BONE_BLOCK.defaultBlockState());
                prev = p;
            }
        }
        // The hoop itself
        for (int k = 0; k < 64; k++) {
            double a = 2 * Math.PI * k / 64;
            d.place(top.offset((int) Math.round(Math.cos(a) * 16), 0,
                    (int) Math.round(Math.sin(a) * 16)), Blocks.PURPUR_PILLAR.defaultBlockState());
            d.place(top.offset((int) Math.round(Math.cos(a) * 16), 1,
                    (int) Math.round(Math.sin(a) * 16)), Blocks.END_STONE_BRICKS.defaultBlockState());
        }
        sigil(d, c, fy - 1);
        // the orbiting serpent
        serpent(d);
    }

    /** One stretch of rib: a core line with four side lines and one on top. */
    private static void rib(DomainManager.Domain d, BlockPos a, BlockPos b, boolean vertebra) {
        BlockState core = vertebra ? Blocks.PURPUR_PILLAR.defaultBlockState()
                : Blocks.END_STONE_BRICKS.defaultBlockState();
        d.line(a, b, core);
        for (BlockPos o : new BlockPos[]{new BlockPos(1, 0, 0), new BlockPos(-1, 0, 0),
                new BlockPos(0, 0, 1), new BlockPos(0, 0, -1), new BlockPos(0, 1, 0)})
            d.line(a.offset(o), b.offset(o), Blocks.END_STONE_BRICKS.defaultBlockState());
    }

    /** The floor sigil: a ring around the centre and a wedge across its east side. */
    private static void sigil(DomainManager.Domain d, BlockPos c, int y) {
        for (int dx = -18; dx <= 18; dx++)
            for (int dz = -18; dz <= 18; dz++) {
                double r = Math.sqrt(dx * dx + dz * dz);
                BlockPos p = new BlockPos(c.getX() + dx, y, c.getZ() + dz);
                if (r >= 14.5 && r < 17.5) {
                    boolean edge = r < 15.2 || r >= 16.8;
                    // ticks at the hours of the clock
                    double ang = Math.atan2(dz, dx);
                    // Mark every 30° (3 × 10°), but only in the ring's inner band, not on its
                    // border.
                    boolean tick = Math.floorMod((int) Math.round(Math.toDegrees(ang) / 10.0), 3) == 0 && !edge;
                    d.place(p, edge ? Blocks.GLAZED_TERRACOTTA.purple().defaultBlockState()
                            : tick ? Blocks.AMETHYST_BLOCK.defaultBlockState()
                            : Blocks.CRYING_OBSIDIAN.defaultBlockState());
                }
            }
        for (int k = 0; k < 6; k++)  // a narrowing wedge across the ring's east side
            for (int w = -3 + k / 2; w <= 3 - k / 2; w++)
                d.place(new BlockPos(c.getX() + 14 + k, y, c.getZ() + w - 4),
                        Blocks.GLAZED_TERRACOTTA.purple().defaultBlockState());
        d.place(new BlockPos(c.getX() + 16, y, c.getZ() - 5), Blocks.SHROOMLIGHT.defaultBlockState());
    }

    /** The animated serpent: segment props on the ring, tapering toward the tail, and the head. */
    private static void serpent(DomainManager.Domain d) {
        Vec3 center = Vec3.atCenterOf(d.centerBlock()).add(0, RING_Y, 0);
        // one lap per 1600 ticks
        double speed = Math.PI * 2 / (20.0 * 80);
        for (int i = 0; i < SEGMENTS; i++) {
            // Segments are spread evenly over the lap but skip phase 0, which the head takes. With
            // 52 segments the spacing is 2π/53.
            double ph = 2 * Math.PI * (i + 1) / (SEGMENTS + 1);
            // The last 11 segments taper. Segment 41 is at about 0.96 of scale 7 and segment 51 is
            // at about 0.54.
            float sc = (float) (7.0 * (i > SEGMENTS - 12 ? 0.5 + 0.5 * (SEGMENTS - i) / 12.0 : 1.0));
            // ringPoint takes radians while orbit is given degrees. Both describe the same 15°
            // tilt.
            Vec3 at = ringPoint(center, RING_R, Math.toRadians(RING_TILT), ph);
            DomainProp seg = d.prop(PropKind.SERPENT_SEGMENT, at, 0, sc);
            seg.orbit(center, RING_R, speed, 0, RING_TILT, ph);
        }
        Vec3 at = ringPoint(center, RING_R, Math.toRadians(RING_TILT), 0);
        DomainProp head = d.prop(PropKind.SERPENT_HEAD, at, 0, 7);
        head.orbit(center, RING_R, speed, 0, RING_TILT, 0);
    }

    /** A point on the serpent's ring: a circle of radius R tilted about the X axis. */
    private static Vec3 ringPoint(Vec3 center, double R, double tilt, double th) {
        double x = Math.cos(th) * R, z = Math.sin(th) * R;
        // tilt about X
        double y = z * Math.sin(tilt);
        z *= Math.cos(tilt);
        return center.add(x, y, z);
    }

    // ── Tick: head sparkles, the heartbeat, foe markers, mood sounds ─────────
    private static void tick(DomainManager.Domain d, LivingEntity owner, List<LivingEntity> inside) {
        if (!(owner instanceof Ouroboros boss)) return;
        ServerLevel level = d.level;
        int age = d.activeAge();

        // Sparkles above the serpent's head every 4 ticks
        if (age % 4 == 0)
            for (DomainProp head : d.props(PropKind.SERPENT_HEAD)) {
                Vec3 p = head.position().add(0, 6, 0);
                level.sendParticles(ParticleTypes.END_ROD, p.x, p.y, p.z, 6, 3, 2, 3, 0.03);
            }
        // The heartbeat: a low resonance 20 ticks before it beats, then the return pulse
        int pt = age % PULSE_EVERY;
        // The resonance plays 20 ticks before the next step 0, e.g. at age 380, 780, and so on.
        if (age > 0 && pt == PULSE_EVERY - 20)
            BossFx.sound(level, d.center, SoundEvents.AMETHYST_BLOCK_RESONATE, 6, 0.5F);
        // The pulse runs on steps 0 to 39 of each 400-tick period, but never in the first period.
        // Age 400 is the first step 0, and the set-up above depends on step 0 being reached.
        if (age > 0 && pt < 40 && age >= PULSE_EVERY) pulse(d, boss, inside, pt);
        if (age % 20 == 0)
            for (LivingEntity e : inside)
                if (boss.isFoe(e))
                    Fx.ring(level, ParticleTypes.REVERSE_PORTAL, e.position().add(0, 0.1, 0),
                            Fx.UP, 0.9, 8, 0);
        // Mood sounds: a warden heartbeat
        if (age % 120 == 40)
            BossFx.sound(level, d.center, SoundEvents.WARDEN_HEARTBEAT, 8, 0.5F);
        // and a slowly wobbling basalt-delta drone
        if (age % 60 == 0) {
            float wob = Mth.sin(age * 0.05F);
            BossFx.sound(level, d.center, SoundEvents.AMBIENT_BASALT_DELTAS_MOOD.value(),
                    4, 0.5F + wob * 0.05F);
        }
    }

    /** The return pulse, step {@code t} of 40: a ring sweeps inward from r−6 toward the
     *  centre, and each foe it passes is pulled 6 blocks inward (not past 8 from the
     *  centre, and not within 9), once per pulse. */
    static void pulse(DomainManager.Domain d, Ouroboros boss, List<LivingEntity> inside, int t) {
        ServerLevel level = d.level;
        // Sweep radius shrinks linearly from radius − 6 at t = 0 to 0 at t = 40. For radius 96 it
        // is 90 at t = 0, 45 at t = 20 and 2.25 at t = 39.
        double r = (d.radius - 6) * (1.0 - t / 40.0);       // the sweep's radius at this step
        // The sweep radius one step earlier. Together with r it brackets the band the ring crossed
        // this step, so each foe is caught on exactly one step. At t = 0 prev exceeds radius − 6,
        // so foes near the rim are still eligible.
        double prev = (d.radius - 6) * (1.0 - (t - 1) / 40.0);
        if (t % 2 == 0) Fx.ring(level, ParticleTypes.REVERSE_PORTAL, d.center.add(0, 0.3, 0),
                Fx.UP, r, 90, 0.01F);
        if (t % 4 == 0) Fx.ring(level, Fx.dust(0xD654FF, 2.0F),
                d.center.add(0, 0.6, 0), Fx.UP, r, 60, 0);
        if (t == 0) {
            BossFx.sound(level, d.center, SoundEvents.BEACON_DEACTIVATE, 8, 0.4F); // the groan
            // A fresh pulled set is stored only on step 0, so a foe is pulled at most once per
            // pulse. A pulse entered at a later step falls back to an unstored empty set.
            d.extra.put("abyss_pulled", new HashSet<UUID>());
        }
        @SuppressWarnings("unchecked")
        Set<UUID> pulled = d.extra.get("abyss_pulled") instanceof Set<?> st
                ? (Set<UUID>) st : new HashSet<>();
        for (LivingEntity e : inside) {
            if (!boss.isFoe(e) || pulled.contains(e.getUUID())) continue;
            double h = Math.sqrt(horiz2(e.position(), d.center));
            if (h > prev) continue;                 // the sweep already passed them
            if (h <= r) continue;                   // the sweep has not reached them yet
            if (h < 9) continue;                    // too close to the centre
            // Destination distance from the centre: 6 blocks closer but never inside 8. At h = 12
            // the foe lands at 8, a move of 4; at h = 50 it lands at 44.
            double to = Math.max(8, h - 6);
            // The foe is marked before the move is checked, so a mob whose spot is blocked is not
            // retried later in the same pulse.
            pulled.add(e.getUUID());
            Vec3 dir = new Vec3(d.center.x - e.getX(), 0, d.center.z - e.getZ()).normalize();
            Vec3 target = e.position().add(dir.scale(h - to));
            // Players are lifted to the first free height so they never land inside a block. Mobs
            // are skipped when the straight move would collide.
            if (e instanceof Player p) target = standAt(level, p, target.x,
                    (int) Math.floor(e.getY()), target.z); // first free spot at or above their height
            else if (!level.noCollision(e, e.getBoundingBox().move(target.subtract(e.position()))))
                continue; // mobs only move if the target spot is free
            e.teleportTo(target.x, target.y, target.z);
            e.setDeltaMovement(Vec3.ZERO);
            level.sendParticles(ParticleTypes.PORTAL, e.getX(), e.getY() + 1, e.getZ(),
                    20, 0.3, 0.6, 0.3, 0.3);
            JJK.LOGGER.info("[Abyss] return pulse pulled {} in {} blocks",
                    e.getName().getString(), String.format("%.1f", h - to));
        }
    }

    /** Echo delivery: while the domain is open, a lance strikes again {@value #ECHO_DELAY}t
     *  later. At most 6 echoes are pending at once, and an echo is never echoed. */
    static void echo(Ouroboros boss, OuroborosHazards.Hazard h) {
        // Only original lances are echoed. Echoes carry the echo flag, so they never chain.
        if (!(h instanceof OuroborosHazards.Lance lance) || lance.echo) return;
        // The cap of 6 counts echoes scheduled but not yet fired.
        if (echoes >= 6 || !active(boss)) return;
        echoes++;
        Scheduler.later(ECHO_DELAY, () -> {
            // Clamped at 0 because reset() may zero the counter while echoes are still scheduled.
            echoes = Math.max(0, echoes - 1);
            // The slot is freed even when the boss died or the domain closed, so the count stays
            // accurate.
            if (!boss.isAlive() || !active(boss)) return;
            boss.addHazard(lance.echoOf());
            echoed++;
            JJK.LOGGER.info("[Abyss] echo at {}", BlockPos.containing(lance.at()).toShortString());
        });
    }

    /** A player's safety net after the domain closed: where its floor was, and until when. */
    private record Net(ServerLevel level, Vec3 center, int floorY, long until) {}

    private static final Map<UUID, Net> NETS = new HashMap<>();

    /** Void catch. While the domain is open, players below its floor with only void
     *  beneath are put back on the floor; after it closes, netted players still falling
     *  into the void are put on the nearest ground toward the old centre. */
    static void guard(Ouroboros boss, ServerLevel level) {
        DomainManager.Domain d = DomainManager.domainOf(boss);
        // Runs every other tick only, and only in the domain's own level.
        if (d != null && d.opened() && d.level == level && boss.tickCount % 2 == 0) {
            double reach = d.radius + 16.0;
            for (Player p : boss.arenaPlayers(level)) {
                // Players above the floor, or beyond radius + 16 horizontally, are left alone.
                if (p.getY() > d.floorY + 0.5 || horiz2(p.position(), d.center) > reach * reach) continue;
                if (!voidBelow(level, p.getX(), p.getY(), p.getZ())) continue;
                double wasY = p.getY();
                Vec3 at = floorSpot(d, p);
                // The player is admitted before the teleport, so being put on the floor counts
                // them as inside the domain.
                DomainManager.admit(d, p, at);
                put(level, p, at);
                JJK.LOGGER.info("[EndBoss] the domain caught {} falling into the void (y {}) -> floor at {}",
                        p.getName().getString(), String.format("%.1f", wasY),
                        BlockPos.containing(at).toShortString());
            }
        }
        if (NETS.isEmpty()) return;
        long now = level.getGameTime();
        Iterator<Map.Entry<UUID, Net>> it = NETS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Net> en = it.next();
            Net n = en.getValue();
            // Nets from another level are kept but not checked. They expire when that level's
            // guard runs.
            if (n.level() != level) continue;
            // Expired nets are dropped while iterating, which is why an explicit iterator is used.
            if (now > n.until()) {
                it.remove();
                continue;
            }
            // A player is only caught once they are 1.5 below the old floor, so stepping off an
            // edge onto lower ground does not trigger it.
            if (level.getEntity(en.getKey()) instanceof Player p && p.isAlive() && !p.isSpectator()
                    && !p.isCreative() && p.getY() <= n.floorY() - 1.5
                    && voidBelow(level, p.getX(), p.getY(), p.getZ())) {
                Vec3 at = islandSpot(level, n.center(), n.floorY(), p);
                // With no ground toward the centre the net does nothing, and the player keeps
                // falling.
                if (at == null) continue;
                put(level, p, at);
                JJK.LOGGER.info("[EndBoss] caught {} falling off after the domain closed -> {}",
                        p.getName().getString(), BlockPos.containing(at).toShortString());
            }
        }
    }

    /** On close: nets every player inside for 140 ticks, and moves those standing on the
     *  floor over the void onto ground right away. */
    private static void closing(DomainManager.Domain d, @Nullable LivingEntity owner) {
        ServerLevel level = d.level;
        // 140 ticks is the 7-second net.
        long until = level.getGameTime() + 140L;
        int moved = 0;
        for (ServerPlayer p : level.players()) {
            // Feet are lifted by 0.1 so a player standing exactly on the floor plane tests as
            // inside.
            if (p.isSpectator() || p.isCreative() || !d.contains(p.position().add(0, 0.1, 0))) continue;
            NETS.put(p.getUUID(), new Net(level, d.center, d.floorY, until));
            // The check starts two below the floor, so it tests whether real ground remains once
            // the domain floor is gone.
            if (p.getY() < d.floorY + 5 && voidBelow(level, p.getX(), d.floorY - 2, p.getZ())) {
                Vec3 at = islandSpot(level, d.center, d.floorY, p);
                if (at != null) {
                    put(level, p, at);
                    moved++;
                }
            }
        }
        // This logs the whole net map size, which can include players netted by earlier closings.
        JJK.LOGGER.info("[EndBoss] domain closing: {} player(s) watched, {} moved off the floor over the void",
                NETS.size(), moved);
    }

    /** True if nothing solid (other than the domain barrier) lies below the column down to the world bottom. */
    private static boolean voidBelow(ServerLevel level, double x, double fromY, double z) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        for (int y = Mth.floor(fromY); y >= level.getMinY(); y--) {
            m.set(bx, y, bz);
            BlockState s = level.getBlockState(m);
            // Air, barrier blocks and non-colliding blocks such as plants do not count as ground.
            if (!s.isAir() && !s.is(ModBlocks.DOMAIN_BARRIER.get()) && !s.getCollisionShape(level, m).isEmpty())
                return false;
        }
        return true;
    }

    /** A floor spot under the player, pulled in to at most radius−22 from the centre. */
    private static Vec3 floorSpot(DomainManager.Domain d, Player p) {
        double dx = p.getX() - d.center.x;
        double dz = p.getZ() - d.center.z;
        double h = Math.sqrt(dx * dx + dz * dz);
        // The spot is capped 22 inside the rim. For radius 96 a player at 90 lands at 74, along
        // the same bearing.
        double max = d.radius - 22.0;
        if (h > max) {
            dx *= max / h;
            dz *= max / h;
        }
        return standAt(d.level, p, d.center.x + dx, d.floorY + 1, d.center.z + dz);
    }

    /** Walks from the player toward the centre in 2-block steps to the first ground
     *  below the old floor, and returns a spot 5 blocks further in; null if none. */
    @Nullable
    private static Vec3 islandSpot(ServerLevel level, Vec3 center, int floorY, Player p) {
        double dx = p.getX() - center.x;
        double dz = p.getZ() - center.z;
        double h = Math.sqrt(dx * dx + dz * dz);
        // A player at the centre has no direction to walk. Only the centre column is tried.
        if (h < 1.0)
            return voidBelow(level, center.x, floorY - 2, center.z) ? null
                    : standAt(level, p, center.x, floorY + 1, center.z);
        double ux = dx / h;
        double uz = dz / h;
        // Stepping in 2-block strides can miss ground narrower than 2 blocks.
        for (double r = h; r >= 0.0; r -= 2.0) {
            if (!voidBelow(level, center.x + ux * r, floorY - 2, center.z + uz * r)) {
                // The spot is set 5 blocks past the first ground edge, toward the centre but never
                // beyond it, so the player lands on ground rather than on its edge.
                double s = Math.max(0.0, r - 5.0);
                return standAt(level, p, center.x + ux * s, floorY + 1, center.z + uz * s);
            }
        }
        return null;
    }

    /** The first height at or above y0 (up to 48 blocks) where the player fits. */
    private static Vec3 standAt(ServerLevel level, Player p, double x, int y0, double z) {
        for (int up = 0; up < 48; up++) {
            AABB box = p.getBoundingBox().move(x - p.getX(), y0 + up - p.getY(), z - p.getZ());
            if (level.noCollision(p, box)) return new Vec3(x, y0 + up, z);
        }
        // If no free height is found within 48 blocks, the top of the search is returned anyway,
        // even though it may not be free.
        return new Vec3(x, y0 + 48, z);
    }

    /** Teleports a player to safety, clears fall state and gives brief slow falling. */
    private static void put(ServerLevel level, Player p, Vec3 at) {
        // The player is dismounted first, since a teleport alone would not free them from the
        // vehicle.
        if (p.isPassenger()) p.stopRiding();
        p.teleportTo(at.x, at.y, at.z);
        p.setDeltaMovement(Vec3.ZERO);
        // Fall distance is cleared so the drop that was caught does no damage on landing.
        p.resetFallDistance();
        p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 60, 0, false, false));
        p.needsSync = true;
        Fx.ring(level, ParticleTypes.REVERSE_PORTAL, at.add(0, 0.1, 0), Fx.UP, 1.3, 24, 0.02F);
        level.sendParticles(ParticleTypes.PORTAL, at.x, at.y + 1, at.z, 30, 0.4, 0.8, 0.4, 0.4);
        BossFx.sound(level, at, SoundEvents.CHORUS_FRUIT_TELEPORT, 1.0F, 0.6F);
    }

    private static double horiz2(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return dx * dx + dz * dz;
    }

    /**
     * Clears all nets and the pending echo count. Scheduled echoes still fire later.
     */
    public static void reset() {
        NETS.clear();
        echoes = 0;
    }
}
