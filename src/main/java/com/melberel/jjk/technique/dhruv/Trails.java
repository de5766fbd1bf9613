package com.melberel.jjk.technique.dhruv;

import com.melberel.jjk.entity.Minions;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.SetPiece;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Hits;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The trail-cutting engine behind the shikigami: each trail records its runner's recent path,
 * and any living thing crossing it - other than the owner, allies and the owner's own shikigami -
 * takes a cut. All trails share one cut stamp per entity, so overlapping lines don't stack hits.
 * Points expire by age; a trail is dropped once it is empty and its runner or owner is dead.
 */
public final class Trails {

    public static final int RED = 0xE0242C;

    /**
     * MAX_POINTS caps each trail. Points are taken at most every 2 ticks, so a trail holds at most
     * about 320 ticks of path.
     */
    static final int MAX_POINTS = 160, MAX_TRAILS = 64;

    static final class Trail {
        final ServerLevel level;
        final LivingEntity owner;
        final Entity runner;
        final List<Vec3> pts = new ArrayList<>();
        final List<Integer> born = new ArrayList<>();
        int life;
        float dmg;
        AABB box = null;

        Trail(ServerLevel level, LivingEntity owner, Entity runner, int life, float dmg) {
            this.level = level;
            this.owner = owner;
            this.runner = runner;
            this.life = life;
            this.dmg = dmg;
        }
    }

    private static final List<Trail> TRAILS = new ArrayList<>();
    private static int clock;

    public static void start(ServerLevel level, LivingEntity owner, Entity runner,
                             int life, float dmg) {
        // When the global cap is hit, the oldest trail is evicted whoever owns it, and its cutting
        // stops at once.
        if (TRAILS.size() >= MAX_TRAILS) TRAILS.removeFirst();
        TRAILS.add(new Trail(level, owner, runner, life, dmg));
        // the line draws itself behind the runner on the client
        SetPiece.send(level, SetPiece.SHIKI_TRAIL, runner.position(), runner.position(),
                0.08f, runner.getId(), life, life + 400, RED, 0x5A0A10);
    }

    public static int points(LivingEntity owner) {
        int n = 0;
        for (Trail t : TRAILS) if (t.owner == owner) n += t.pts.size();
        return n;
    }

    /** Cut everything currently standing on any of {@code owner}'s trails, once. */
    public static int sever(LivingEntity owner, float dmg) {
        int n = 0;
        for (Trail t : TRAILS) {
            if (t.owner != owner) continue;
            // show the whole line flaring
            for (int i = 0; i < t.pts.size(); i += 6)
                Fx.spawn(t.level, Fx.glowDust(RED, 0.9f), t.pts.get(i), 2, 0.1, 0.02);
            for (LivingEntity e : touching(t)) {
                cut(t, e, dmg);
                n++;
            }
        }
        return n;
    }

    /** Territory: extend the life and raise the damage of every one of {@code owner}'s trails. */
    public static void empower(LivingEntity owner, int life, float dmg) {
        for (Trail t : TRAILS) {
            if (t.owner != owner) continue;
            t.life = Math.max(t.life, life);
            t.dmg = Math.max(t.dmg, dmg);
            // redraw the running line with the longer life
            if (t.runner.isAlive())
                SetPiece.send(t.level, SetPiece.SHIKI_TRAIL, t.runner.position(),
                        t.runner.position(), 0.11f, t.runner.getId(), t.life, t.life + 400,
                        RED, 0x5A0A10);
        }
    }

    public static void onServerTick(ServerTickEvent.Post e) {
        if (TRAILS.isEmpty()) return;
        clock++;
        Iterator<Trail> it = TRAILS.iterator();
        while (it.hasNext()) {
            Trail t = it.next();
            // A runner that has changed dimension counts as dead for recording, but its existing
            // points keep cutting until they age out.
            boolean alive = t.runner.isAlive() && t.runner.level() == t.level;
            // record the path (every 2 ticks, deduped by spacing)
            if (alive && clock % 2 == 0) {
                Vec3 p = t.runner.position().add(0, 0.2, 0);
                // A new point is only added once the runner has moved more than 0.5 blocks,
                // because the squared distance must exceed 0.25.
                if (t.pts.isEmpty() || t.pts.getLast().distanceToSqr(p) > 0.25) {
                    t.pts.add(p);
                    t.born.add(clock);
                    if (t.pts.size() > MAX_POINTS) {
                        t.pts.removeFirst();
                        t.born.removeFirst();
                    }
                }
            }
            // expire by age
            while (!t.born.isEmpty() && clock - t.born.getFirst() > t.life) {
                t.pts.removeFirst();
                t.born.removeFirst();
            }
            // A trail whose runner and owner both live but has no points is kept, so it can start
            // recording again when the runner moves.
            if (t.pts.isEmpty() && (!t.runner.isAlive() || !t.owner.isAlive())) {
                it.remove();
                continue;
            }
            // cutting: check every segment against nearby living things
            if (clock % 3 == 0 && t.pts.size() > 1) {
                for (LivingEntity v : touching(t)) cut(t, v, t.dmg);
            }
        }
    }

    static List<LivingEntity> touching(Trail t) {
        List<LivingEntity> out = new ArrayList<>();
        if (t.pts.size() < 2) return out;
        // One box covering every point is used for a broad entity query first. Only the entities
        // it finds are tested against each segment.
        AABB box = new AABB(t.pts.getFirst(), t.pts.getFirst());
        for (Vec3 p : t.pts) box = box.minmax(new AABB(p, p));
        for (LivingEntity e : t.level.getEntitiesOfClass(LivingEntity.class, box.inflate(1.2))) {
            if (e == t.owner || e == t.runner || Aim.isAlly(e, t.owner) || !e.isAlive()
                    || e.isSpectator()) continue;
            // a trail never cuts the shikigami of its own master (only another sorcerer's)
            if (e instanceof Shikigami s && Minions.owner(s) == t.owner) continue;
            // The 0.15 padding lets a segment that just grazes an entity still count as a hit.
            AABB eb = e.getBoundingBox().inflate(0.15);
            for (int i = 1; i < t.pts.size(); i++) {
                if (segmentHits(t.pts.get(i - 1), t.pts.get(i), eb)) {
                    out.add(e);
                    break;
                }
            }
        }
        return out;
    }

    static boolean segmentHits(Vec3 a, Vec3 b, AABB box) {
        // Clip alone misses segments that start or end inside the box, so both endpoints are
        // checked separately.
        return box.contains(a) || box.contains(b) || box.clip(a, b).isPresent();
    }

    static void cut(Trail t, LivingEntity e, float dmg) {
        // share the cut stamp so an arc that spans two trails cuts once
        int last = e.getPersistentData().getIntOr("jjk_trail_cut", -100);
        // If tickCount is below the stamp, the stamp is treated as stale and the cut lands.
        if (e.tickCount - last < 10 && e.tickCount >= last) return;
        e.getPersistentData().putInt("jjk_trail_cut", e.tickCount);
        // Clearing invulnerability frames lets cuts land even while the entity is still recovering
        // from another hit.
        Hits.noFrames(e);
        Aim.technique(t.owner, e, dmg);
        Vec3 c = e.position().add(0, e.getBbHeight() * 0.5, 0);
        Fx.slash(t.level, c, new Vec3(e.getRandom().nextGaussian(), 0.2, e.getRandom().nextGaussian())
                .normalize(), e.getRandom().nextFloat() * 180, RED, 1.2f, 4);
        Fx.spawn(t.level, Fx.blood(0.25f), c, 6, 0.2, 0.08);
        Fx.sound(t.level, c, SoundEvents.PLAYER_ATTACK_SWEEP, 0.7f, 1.6f);
    }

    private Trails() {}
}
