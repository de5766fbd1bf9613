package com.melberel.jjk.technique.npconly;

import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.network.FxPayload;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.Progression;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.technique.iceformation.IceShapes;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Destruction;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

/**
 * Love Rendezvous: the Southern Cross.
 *
 * Kirara marks cursed energy with stars — Gacrux, the last star, is hers; Imai, Acrux,
 * Mimosa and Ginan are the others. A marked entity may only approach stars within one
 * step of its route; every other star holds it off. Same stars pull together.
 *
 * Each tick every marked entity keeps a 4-block berth around Kirara until its route
 * reaches her star. A target travels the chain Imai → Acrux → Mimosa → Ginan → Gacrux,
 * advancing by touching the next star in line. The Southern Cross hides two relay
 * stars (Mimosa and Ginan) on the field.
 *
 * The client is told about every mark and relay star through particle payloads, resent
 * every few ticks.
 */
public class LoveRendezvousTechnique extends CursedTechnique {

    /** The technique's pink and its star highlight. */
    public static final int PINK = 0xFF8AD0, STAR = 0xFFF2A8;

    public static final String[] STARS = {"Imai", "Acrux", "Mimosa", "Ginan", "Gacrux"};
    public static final int IMAI = 0, ACRUX = 1, MIMOSA = 2, GINAN = 3, GACRUX = 4;
    /** Each star's colour, Imai to Gacrux. */
    public static final int[] STAR_COLOR = {0xFFB0E0, 0xFFF2A8, 0xA8E0FF, 0xC8A8FF, 0xFF7A9A};
    public static final String STAR_TAG = "jjk_lr_star", ROUTE = "jjk_lr_route",
            BY = "jjk_lr_by", UNTIL = "jjk_lr_until", POW = "jjk_lr_pow";
    static final String NODES = "jjk_lr_nodes", NODES_UNTIL = "jjk_lr_nodes_until";
    /** Keep-out radius: a star not yet allowed near her is held off this far. */
    public static final double KEEP_OUT = 4D;
    /** How close counts as "touched" a star. */
    static final double TOUCH = 1.8D;
    /**
     * A negative value reaches mark(), where it means the mark never lapses.
     */
    static final int MARK_TICKS = -1;
    /** Mark duration that never lapses. */
    public static final int FOREVER = -1;
    static final String EPOCH = "lr_epoch", EP = "jjk_lr_ep";
    /** Radius at which another marked entity holds off a star it may not approach. */
    public static final double HOLD_OFF = 2.6D;

    // FX payload kinds (first component of the second vector) and event types.
    public static final int P_STARS = 245;
    public static final int K_MARK = 0, K_NODE = 1, K_EVENT = 2;
    public static final int EV_MARK = 0, EV_STEP = 1, EV_SLAM = 2, EV_HELD = 3;

    /**
     * Counts every payload sent through send.
     */
    public static int sent;

    public LoveRendezvousTechnique() {
        super("love_rendezvous", "Love Rendezvous");
        description("Mark cursed energy with the stars of the Southern Cross: a star can only "
                + "approach the next star on its route - every other star holds it off - and the same stars pull together.");
        colors(PINK, STAR);
        weight(1);
        hookDeath();
        passive(Passive.of("Southern Cross", "You carry Gacrux, the last star: anyone you've marked can't come near "
                        + "you until they've travelled the route (Imai, Acrux, Mimosa, Ginan) to it. Same stars pull together.")
                .tick(LoveRendezvousTechnique::rules));

        addMove(Move.tap("star_mark", "Star Mark")
                .desc("Touch an enemy's cursed energy to mark it with a star (Acrux, or Imai if it already had one) "
                        + "and take Gacrux yourself: it can't come near you until it has travelled the route. "
                        + "Marks last until you die or take them off: sneak and use it on a marked target to clear its star, or at nothing to clear all of yours")
                .unlock(Grade.GRADE_4).cost(14).cooldownSeconds(0).needsTarget(6)
                .recallWhen(c -> c instanceof Player p && p.isShiftKeyDown() && markedBy(p, p))
                .anim("lr_star_mark")
                .onCast(LoveRendezvousTechnique::starMark));
        addMove(Move.tap("shooting_star", "Charged Debris")
                .desc("Charge a chunk of rubble near the target with its own star: the two pull together and the rubble slams into it")
                .unlock(Grade.GRADE_4).cost(10).cooldownSeconds(1.5F).damage(5F)
                .anim("lr_shooting_star")
                .onCast(LoveRendezvousTechnique::debris));
        addMove(Move.tap("constellation", "Attraction")
                .desc("Give the target and whatever is nearest to it the same star - they slam together and can't separate. "
                        + "With nothing near, a chunk of ground is torn up, charged with that star and flung into it")
                .unlock(Grade.GRADE_3).cost(28).cooldownSeconds(5F).damage(9F)
                .anim("lr_constellation")
                .onCast(LoveRendezvousTechnique::attraction));
        addMove(Move.tap("southern_cross", "Southern Cross")
                .desc("Mark every enemy around you (Acrux and Imai in turn) and hide the relay stars Mimosa and Ginan on the field: "
                        + "they must find and touch them, in order, to reach you")
                .unlock(Grade.GRADE_2).cost(45).cooldownSeconds(12F)
                .anim("lr_southern_cross")
                .onCast(LoveRendezvousTechnique::southernCross));
    }

    private static boolean hooked;

    /** When Kirara dies her marks and relay stars go with her. */
    private static void hookDeath() {
        // The listener is static and process-wide, so it is registered only once however many
        // instances are built.
        if (hooked) return;
        hooked = true;
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent e) -> {
            LivingEntity v = e.getEntity();
            // Only a dying sorcerer that holds this technique clears marks. Deaths of marked
            // targets are handled by the aliveness filter in the rules.
            if (v.level() instanceof ServerLevel
                    && v.hasData(ModAttachments.SORCERER)
                    && v.getData(ModAttachments.SORCERER).hasTechnique("love_rendezvous"))
                clearAll(v);
        });
    }

    /** Losing the technique clears her marks with it. */
    @Override
    public void onLost(LivingEntity user, SorcererData data) {
        clearAll(user);
    }

    // ---- the registry: mark state lives on whatever is marked

    /** -1 unmarked, else 0..4 — the star this entity carries. */
    public static int star(LivingEntity e) {
        return e.getPersistentData().getIntOr(STAR_TAG, -1);
    }

    /** How far along its route this entity has travelled (0 = Imai ... 4 = Gacrux). */
    public static int route(LivingEntity e) {
        // With no ROUTE stored, the route starts at the entity's own star. An unmarked entity
        // therefore reads -1.
        return e.getPersistentData().getIntOr(ROUTE, star(e));
    }

    /**
     * True while {@code e} carries a mark from {@code kirara} that's still standing. A mark
     * she took off (or that the death hook cleared) carries a stale epoch, so it dies here.
     */
    static boolean markedBy(LivingEntity e, LivingEntity kirara) {
        CompoundTag t = e.getPersistentData();
        // A mark counts only if all four hold: it was placed by this caster's UUID, it has not
        // lapsed, it carries a star, and its epoch equals her current one. A missing BY reads as
        // "" and never matches a UUID string, so untagged entities are never counted.
        return kirara.getStringUUID().equals(t.getStringOr(BY, ""))
                && e.level().getGameTime() <= t.getLongOr(UNTIL, 0L)
                && t.getIntOr(STAR_TAG, -1) >= 0
                && t.getIntOr(EP, 0) == epoch(kirara);
    }

    /** Kirara's current mark generation — cleared marks carry an older one. */
    static int epoch(LivingEntity kirara) {
        SorcererData d = kirara.getExistingDataOrNull(ModAttachments.SORCERER);
        return d == null ? 0 : d.extra().getIntOr(EPOCH, 0);
    }

    /**
     * Take off every mark she placed — on losing the technique, or on her death. Bumping the
     * epoch invalidates every mark, even those out of range; the ones nearby are also
     * flashed and erased.
     */
    public static void clearAll(LivingEntity kirara) {
        SorcererData d = kirara.getExistingDataOrNull(ModAttachments.SORCERER);
        if (d != null) {
            // One increment severs every mark: its epoch no longer matches hers.
            d.extra().putInt(EPOCH, d.extra().getIntOr(EPOCH, 0) + 1);
            d.markExtraChanged();
        }
        kirara.getPersistentData().remove(NODES);
        kirara.getPersistentData().remove(NODES_UNTIL);
        if (!(kirara.level() instanceof ServerLevel level)) return;
        String me = kirara.getStringUUID();
        // Marks within 64 blocks are erased in place; farther ones die by their stale epoch.
        for (LivingEntity e : level.getEntitiesOfClass(
                LivingEntity.class, kirara.getBoundingBox().inflate(64D),
                x -> me.equals(x.getPersistentData().getStringOr(BY, "")))) {
            // She gets no flash over herself. Every tagged entity in range is still unmarked,
            // including her.
            if (e != kirara && star(e) >= 0) event(level, e.position().add(0, e.getBbHeight() + 0.55D, 0), star(e), EV_HELD, 0.9F);
            unmark(e);
        }
    }

    /** Mark {@code e} with {@code star}, cast by {@code kirara}. */
    public static void mark(LivingEntity e, LivingEntity kirara, int star, int ticks, float power) {
        CompoundTag t = e.getPersistentData();
        t.putInt(STAR_TAG, star);
        t.putInt(ROUTE, star);
        t.putString(BY, kirara.getStringUUID());
        // Negative ticks: the mark never lapses.
        t.putLong(UNTIL, ticks < 0 ? Long.MAX_VALUE : e.level().getGameTime() + ticks);
        t.putInt(EP, epoch(kirara));
        t.putFloat(POW, power);
        if (e.level() instanceof ServerLevel level)
            event(level, e.position().add(0, e.getBbHeight() + 0.55D, 0), star, EV_MARK,
                    e == kirara ? 0.8F : 1.2F); // a smaller flash when she marks herself
    }

    public static void unmark(LivingEntity e) {
        CompoundTag t = e.getPersistentData();
        for (String k : new String[]{STAR_TAG, ROUTE, BY, UNTIL, POW, EP}) t.remove(k);
    }

    /** Mark Kirara herself with Gacrux, or refresh the mark she already has. */
    static void selfMark(LivingEntity kirara, float power) {
        // A standing Gacrux only has its lapse time reset. A missing or stale one is remarked,
        // which also stamps the current epoch.
        if (markedBy(kirara, kirara) && star(kirara) == GACRUX)
            kirara.getPersistentData().putLong(UNTIL, Long.MAX_VALUE);
        else mark(kirara, kirara, GACRUX, MARK_TICKS, power);
    }

    /** A star flash above {@code e}'s head. */
    static void spark(ServerLevel level, LivingEntity e, int star, float s) {
        event(level, e.position().add(0, e.getBbHeight() + 0.55D, 0), star, EV_MARK, s);
    }

    /** A star flash at an arbitrary point, the star looked up from its colour. */
    static void twinkle(ServerLevel level, Vec3 at, int color, double r) {
        int star = 1;
        // The last matching colour wins. A colour that is not in the table falls back to star 1.
        for (int i = 0; i < STAR_COLOR.length; i++) if (STAR_COLOR[i] == color) star = i;
        event(level, at, star, EV_MARK, (float) r * 1.6F);
    }

    /** One event the client animates. */
    static void event(ServerLevel level, Vec3 at, int star, int what, float strength) {
        send(level, at, new FxPayload(P_STARS, opts(star), at,
                new Vec3(2, star, what), strength, 0, 0F)); // x = 2: an event
    }

    private static ParticleOptions opts(int star) {
        // Clamps the index to 0..4, so a -1 (unmarked) star still picks a valid colour.
        return Fx.particle(FxKind.GLOW).color(STAR_COLOR[Math.max(0, Math.min(4, star))]).build();
    }

    private static void send(ServerLevel level, Vec3 at, FxPayload p) {
        sent++;
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, 64D, p);
    }

    /**
     * Tell the client who is marked and where the relays stand. Each mark packet carries
     * one entity and its mark (y = star, z = route), so a mark stays tied to its entity.
     */
    private static void sync(ServerLevel level, LivingEntity kirara,
                             List<LivingEntity> marked, List<Node> nodes) {
        // Short-lived: the next sync refreshes it.
        float ttl = 0.6F;
        for (LivingEntity e : marked)
            send(level, e.position(), new FxPayload(P_STARS, opts(star(e)),
                    new Vec3(kirara.getId(), 0, 0), new Vec3(0, star(e), route(e)), ttl, e.getId(), 0F));
        for (int i = 0; i < nodes.size(); i++)
            send(level, nodes.get(i).pos(), new FxPayload(P_STARS, opts(nodes.get(i).star()),
                    nodes.get(i).pos(), new Vec3(K_NODE, nodes.get(i).star(), kirara.getId()), ttl, i, 0F));
    }

    private record Node(Vec3 pos, int star) {}

    private static List<Node> nodes(LivingEntity kirara) {
        List<Node> out = new ArrayList<>();
        CompoundTag t = kirara.getPersistentData();
        // Past NODES_UNTIL, or with no NODES_UNTIL stored (default 0), there are no relays. The
        // list is then empty, and sync and the rules skip them.
        if (kirara.level().getGameTime() > t.getLongOr(NODES_UNTIL, 0L)) return out;
        ListTag l = t.getListOrEmpty(NODES);
        for (int i = 0; i < l.size(); i++) {
            CompoundTag n = l.getCompoundOrEmpty(i);
            out.add(new Node(new Vec3(n.getDoubleOr("x", 0), n.getDoubleOr("y", 0),
                    n.getDoubleOr("z", 0)), n.getIntOr("s", 2)));
        }
        return out;
    }

    /** Only stars within one step of the route may be approached. */
    static boolean mayApproach(int route, int star) {
        // Example: route 1 (Acrux) may approach stars 0, 1 and 2. Gacrux (4) opens only once the
        // route has reached 3 (Ginan) or 4.
        return Math.abs(route - star) <= 1;
    }

    // ---- the passive

    private static void rules(LivingEntity kirara, SorcererData d) {
        if (!(kirara.level() instanceof ServerLevel level)) return;
        List<LivingEntity> marked = new ArrayList<>();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                kirara.getBoundingBox().inflate(32D), LivingEntity::isAlive))
            if (markedBy(e, kirara)) marked.add(e);
        List<Node> nodes = nodes(kirara);
        // Resync the client every 5 ticks while anything is on the board.
        if (kirara.tickCount % 5 == 0 && (!marked.isEmpty() || !nodes.isEmpty()))
            sync(level, kirara, marked, nodes);
        if (marked.isEmpty()) return;

        for (LivingEntity e : marked) {
            // Her own Gacrux mark is in the list for sync and checks, but she is never moved by
            // her own rules.
            if (e == kirara) continue;
            // Touching a relay star next in line advances the route.
            int r = route(e);
            // r is updated inside the loop, so touching two relays in line during the same tick
            // can advance the route more than one step. Node order matters: Mimosa is stored
            // before Ginan.
            for (Node n : nodes)
                if (n.star() == r + 1
                        && e.position().add(0, 1D, 0).distanceTo(n.pos()) < TOUCH)
                    r = advance(level, e, n.star(), n.pos());
            // So does touching another marked entity whose star is next in line.
            for (LivingEntity o : marked) {
                if (o == e || o == kirara) continue;
                int s = star(o);
                if (s == r + 1 && e.distanceTo(o) < TOUCH)
                    r = advance(level, e, s, o.position().add(0, o.getBbHeight() * 0.5D, 0));
            }
            // The berth around her, until the route reaches her star.
            if (markedBy(kirara, kirara) && !mayApproach(r, star(kirara)))
                keepOut(level, e, kirara.position(), star(kirara), KEEP_OUT, false);
            // Other marked entities with a star it may not approach hold it off.
            for (LivingEntity o : marked) {
                // Entities sharing a star never hold each other off; they attract instead, below.
                if (o == e || o == kirara || star(o) == star(e) || mayApproach(r, star(o))) continue;
                keepOut(level, e, o.position(), star(o), HOLD_OFF, true);
            }
            for (Node n : nodes)
                if (n.star() != r && !mayApproach(r, n.star()))
                    // Relay stars float 1.2 above the ground; measure from below them.
                    keepOut(level, e, n.pos().subtract(0, 1.2D, 0), n.star(), 1.6D, false);
            // Same stars pull together: the weaker is drawn to the stronger, ties broken by id.
            for (LivingEntity o : marked) {
                if (o == e || o == kirara || star(o) != star(e)) continue;
                // Only the weaker of a same-star pair is pulled, and equal outputs fall to the
                // lower entity id. That way exactly one of each pair moves per tick and the two
                // never pull each other.
                if (output(o) < output(e) || output(o) == output(e) && o.getId() < e.getId()) continue;
                attract(level, e, o);
            }
        }
    }

    private static int advance(ServerLevel level, LivingEntity e, int star, Vec3 at) {
        e.getPersistentData().putInt(ROUTE, star);
        event(level, at, star, EV_STEP, 1.4F);
        Fx.sound(level, at, SoundEvents.AMETHYST_BLOCK_CHIME, 1.4F, 0.8F + star * 0.2F);
        return star;
    }

    /** A carrier's pull strength: sorcerer level and max health. */
    static double output(LivingEntity e) {
        double lvl = e.hasData(ModAttachments.SORCERER) ? e.getData(ModAttachments.SORCERER).level() : 0;
        // Example: sorcerer level 3 with 20 max health gives 3*10 + 20 = 50. A non-sorcerer's
        // output is just its max health.
        return lvl * 10D + e.getMaxHealth();
    }

    /**
     * Keep {@code e} out of {@code radius} of {@code from}: cancel the motion carrying it
     * inward and push it back out.
     *
     * With {@code mover} set, nothing happens unless {@code e} is moving toward
     * {@code from}, by velocity or by its last step.
     */
    private static void keepOut(ServerLevel level, LivingEntity e, Vec3 from, int fromStar,
                                double radius, boolean mover) {
        Vec3 rel = e.position().subtract(from);
        double dist = rel.horizontalDistance();
        if (dist >= radius) return;
        // When the entity stands exactly on the centre there is no direction to push along, so +X
        // is used instead of normalising a zero vector.
        Vec3 out = dist < 1.0E-3D ? new Vec3(1, 0, 0) : new Vec3(rel.x, 0, rel.z).normalize();
        Vec3 v = e.getDeltaMovement();
        // Positive means the velocity points toward the centre. Only that component is cancelled,
        // and sideways motion is left alone.
        double inward = -(v.x * out.x + v.z * out.z);
        if (mover) {
            Vec3 step = new Vec3(e.getX() - e.xo, 0, e.getZ() - e.zo);
            double walking = -(step.x * out.x + step.z * out.z);
            // Something standing still at the border keeps its ground.
            if (Math.max(inward, walking) < 0.005D) return;
        }
        // Cancel the inward motion and push out harder the deeper it stands.
        Aim.push(e, new Vec3(v.x + out.x * (Math.max(0, inward) + 0.18D * (radius - dist)),
                Math.min(v.y, 0.1D),
                v.z + out.z * (Math.max(0, inward) + 0.18D * (radius - dist))));
        // Flash at most every 8 ticks while it presses inward.
        if (inward > 0.02D && level.getGameTime() - e.getPersistentData().getLongOr("jjk_lr_held", -100L) >= 8) {
            e.getPersistentData().putLong("jjk_lr_held", level.getGameTime());
            Vec3 edge = from.add(out.scale(radius)).add(0, e.getBbHeight() * 0.6D, 0);
            event(level, edge, Math.max(0, fromStar), EV_HELD, 0.9F);
            Fx.sound(level, edge, SoundEvents.AMETHYST_BLOCK_HIT, 0.7F, 1.6F);
        }
    }

    /**
     * Pull the weaker of two same-starred entities toward the stronger. Once they meet,
     * the weaker is pinned and both take a slam, at most once a second.
     */
    private static void attract(ServerLevel level, LivingEntity weak, LivingEntity strong) {
        Vec3 to = strong.position().add(0, strong.getBbHeight() * 0.4D, 0)
                .subtract(weak.position().add(0, weak.getBbHeight() * 0.4D, 0));
        double dist = to.length();
        // Too far apart (or exactly overlapping): no pull.
        if (dist > 24D || dist < 1.0E-3D) return;
        Vec3 dir = to.normalize();
        // The contact distance is 1.2 plus half of each width. Example: two 0.6-wide mobs join at
        // 1.8 blocks.
        double join = 1.2D + (weak.getBbWidth() + strong.getBbWidth()) * 0.5D;
        if (dist > join) {
            // Half the old velocity is kept and a pull is added toward the stronger entity. That
            // pull grows with distance and is capped at 1.1. Example: at 10 blocks it is 0.25 +
            // 0.6 = 0.85, and the cap is reached near 14.2 blocks.
            Aim.push(weak, weak.getDeltaMovement().scale(0.5D).add(dir.scale(Math.min(1.1D, 0.25D + dist * 0.06D))));
            weak.resetFallDistance(); // being dragged must not count as a fall
            return;
        }
        // Together: hold still and slam.
        Aim.push(weak, Vec3.ZERO);
        long now = level.getGameTime();
        CompoundTag t = weak.getPersistentData();
        // The slam cooldown is 20 ticks and is stored on the weak entity, so a pinned pair takes
        // at most one slam a second.
        if (now - t.getLongOr("jjk_lr_slam", -100L) < 20L) return;
        t.putLong("jjk_lr_slam", now);
        LivingEntity kirara = byOf(level, weak);
        // POW defaults to 1, so the base slam is 3 damage. An Attraction mark stores triple power:
        // at power 1 the weak one takes 9 and the stronger one 4.5.
        float dmg = 3F * t.getFloatOr(POW, 1F);
        if (kirara != null) {
            // Damage is dealt only if the marker can be found in this level. The stronger one
            // takes no half-damage when it is Kirara herself.
            Aim.technique(kirara, weak, dmg);
            if (strong != kirara) Aim.technique(kirara, strong, dmg * 0.5F);
        }
        Vec3 at = weak.position().add(dir.scale(0.5D)).add(0, weak.getBbHeight() * 0.5D, 0);
        Fx.impact(level, at, PINK, 0.7F);
        event(level, at, Math.max(0, star(weak)), EV_SLAM, 1.3F);
        Fx.sound(level, at, SoundEvents.AMETHYST_CLUSTER_BREAK, 1F, 1.2F);
    }

    @Nullable
    private static LivingEntity byOf(ServerLevel level, LivingEntity e) {
        try {
            // UUID.fromString throws IllegalArgumentException on an empty or malformed string, and
            // that is caught below as "no marker".
            UUID id = UUID.fromString(e.getPersistentData().getStringOr(BY, ""));
            return level.getEntity(id) instanceof LivingEntity l ? l : null;
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    // ---- the moves

    private static void starMark(MoveContext ctx) {
        LivingEntity t = ctx.target(6D);
        LivingEntity me = ctx.caster();
        ServerLevel level = ctx.level();
        // Sneaking: at a target she has marked, take that one mark off; otherwise take
        // all of her marks off.
        if (me.isShiftKeyDown() && me instanceof Player && markedBy(me, me)) {
            if (t != null && t != me && markedBy(t, me)) {
                event(level, t.position().add(0, t.getBbHeight() + 0.55D, 0), star(t), EV_HELD, 1.1F);
                unmark(t);
            } else clearAll(me);
            ctx.sound(SoundEvents.AMETHYST_BLOCK_BREAK, 1F, 1.4F);
            return;
        }
        if (t == null) return;
        selfMark(me, ctx.power());
        // A target already carrying her Acrux is given Imai. Every other case, including a mark
        // from someone else or a stale one, is given Acrux.
        boolean given = !markedBy(t, me) || star(t) != ACRUX;
        // Acrux for a new mark, Imai for one that already carries Acrux.
        int star = given ? ACRUX : IMAI;
        Vec3 at = t.position().add(0, t.getBbHeight() * 0.6D, 0);
        event(level, at, star, EV_SLAM, 0.8F);
        mark(t, me, star, MARK_TICKS, ctx.power());
        ctx.sound(SoundEvents.AMETHYST_BLOCK_CHIME, 1.2F, 1.6F);
        Fx.sound(level, at, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.8F, 1.4F);
    }

    private static void debris(MoveContext ctx) {
        LivingEntity t = ctx.target(18D);
        if (t == null) return;
        LivingEntity me = ctx.caster();
        ServerLevel level = ctx.level();
        selfMark(me, ctx.power());
        // An unmarked target is given Acrux; a marked one keeps its star.
        if (!markedBy(t, me)) mark(t, me, ACRUX, MARK_TICKS, ctx.power());
        int star = star(t);
        // Rubble from 5 blocks to one side of the target, so the throw comes across.
        Vec3 side = t.position().subtract(me.position()).horizontal();
        // The side offset is perpendicular to her line to the target. If she stands on the target,
        // +X is used instead.
        side = side.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : new Vec3(-side.z, 0, side.x).normalize();
        Vec3 from = t.position().add(side.scale(me.getRandom().nextBoolean() ? 5D : -5D));
        // The ground block there, or cobblestone when there is nothing usable.
        BlockPos g = Destruction.surface(level,
                BlockPos.containing(from.x, from.y + 3D, from.z), 8);
        BlockState chunk = g != null ? level.getBlockState(g) : Blocks.COBBLESTONE.defaultBlockState();
        // Air and block-entity blocks are swapped for cobblestone so the thrown piece always shows
        // a plain solid block.
        if (chunk.isAir() || chunk.hasBlockEntity()) chunk = Blocks.COBBLESTONE.defaultBlockState();
        Vec3 start = g != null ? Vec3.atCenterOf(g).add(0, 0.9D, 0) : from.add(0, 1D, 0);
        BlockState piece = chunk;
        float dmg = 5F * ctx.power();
        spark(level, t, star, 1.2F);
        // The rubble is charged with the target's star.
        twinkle(level, start, STAR_COLOR[star], 0.6D);
        Fx.fakeBlocks(level, start, Fx.UP, piece, 4, 0.2F, 0.35F, 30, false);
        Fx.sound(level, start, SoundEvents.STONE_BREAK, 1F, 0.8F);

        Vec3 v = t.position().add(0, t.getBbHeight() * 0.5D, 0).subtract(start).normalize().scale(1.4D);
        TechniqueProjectile.spawn(me, TechniqueProjectile.Visual.NONE, STAR_COLOR[star], 0.5F, start, v, 40,
                new TechniqueProjectile.Behavior() {
                    // The rubble homes in on where the target is now.
                    @Override
                    public void onTick(TechniqueProjectile p, ServerLevel lvl) {
                        if (t.isAlive()) {
                            Vec3 aim = t.position().add(0, t.getBbHeight() * 0.5D, 0).subtract(p.position()).normalize();
                            p.setDeltaMovement(aim.scale(1.4D));
                        }
                        p.needsSync = true;
                        Fx.spawn(lvl, Fx.block(piece), p.position(), 3, 0.15D, 0.02D);
                        if (p.tickCount % 2 == 0)
                            Fx.fakeBlocks(lvl, p.position(), p.getDeltaMovement().reverse(),
                                    piece, 1, 0.25F, 0.05F, 6, false);
                    }

                    @Override
                    public boolean onHitEntity(TechniqueProjectile p, ServerLevel lvl, LivingEntity hit) {
                        Hits.noFrames(hit);
                        Aim.technique(me, hit, dmg);
                        Aim.knockFrom(hit, p.position().subtract(p.getDeltaMovement()), 0.6D, 0.2D);
                        Fx.burst(lvl, Fx.block(piece), p.position(), 16, 0.25F);
                        Fx.sound(lvl, p.position(), SoundEvents.STONE_BREAK, 1.2F, 0.6F);
                        return true;
                    }

                    @Override
                    public boolean onHitBlock(TechniqueProjectile p, ServerLevel lvl, BlockHitResult hit) {
                        Fx.burst(lvl, Fx.block(piece), hit.getLocation(), 12, 0.2F);
                        return true;
                    }
                });
    }

    private static void attraction(MoveContext ctx) {
        LivingEntity t = ctx.target(18D);
        if (t == null) return;
        LivingEntity me = ctx.caster();
        ServerLevel level = ctx.level();
        selfMark(me, ctx.power());
        // A marked target keeps its star unless it is Gacrux; otherwise Mimosa.
        int star = markedBy(t, me) && star(t) != GACRUX ? star(t) : MIMOSA;

        // The nearest enemy to the target shares its star; otherwise the ground gives a chunk.
        LivingEntity other = null;
        double best = 100D;
        for (LivingEntity e : ctx.around(t.position(), 10D))
            if (e != t && e != me && !Aim.isAlly(e, me) && e.distanceToSqr(t) < best) {
                best = e.distanceToSqr(t);
                other = e;
            }
        float power = ctx.power();
        if (other != null) {
            // Both marks carry triple power, which drives the slam damage.
            mark(t, me, star, MARK_TICKS, power * 3F);
            mark(other, me, star, MARK_TICKS, power * 3F);
        } else {
            mark(t, me, star, MARK_TICKS, power);
            chunk(level, me, t, star, 9F * power);
        }
        ctx.sound(SoundEvents.AMETHYST_CLUSTER_BREAK, 1.2F, 1.4F);
    }

    /**
     * Rip a chunk of ground up beside the target, charge it with a star, lift it and fling
     * it at the target.
     */
    static void chunk(ServerLevel level, LivingEntity me, LivingEntity t, int star, float dmg) {
        // 8 blocks to a random side of the target, so the throw comes across.
        Vec3 rel = t.position().subtract(me.position()).horizontal();
        Vec3 side = rel.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : new Vec3(-rel.z, 0, rel.x).normalize();
        if (me.getRandom().nextBoolean()) side = side.reverse();
        Vec3 from = t.position().add(side.scale(8D));
        BlockPos top = Destruction.surface(level,
                BlockPos.containing(from.x, from.y + 4D, from.z), 10);
        if (top == null) top = BlockPos.containing(from.x, t.getY() - 1D, from.z);
        boolean rip = Aim.canGrief(level);

        List<Display.BlockDisplay> parts = new ArrayList<>();
        List<Vec3> offs = new ArrayList<>(); // each part's place in the patch
        Vec3 c0 = Vec3.atCenterOf(top);
        RandomSource r = level.getRandom();
        BlockState first = null;
        // A ragged 3x3 patch, two layers deep, each block a separate display.
        for (int dy = 0; dy >= -1; dy--)
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++) {
                    // Corners may drop out, and the lower layer keeps only a thinned cross.
                    boolean corner = dx != 0 && dz != 0;
                    // The lower layer keeps only the centre and its four orthogonal neighbours.
                    // Each of those is then dropped with a 1 in 3 chance.
                    if (dy < 0 && Math.abs(dx) + Math.abs(dz) > 1) continue;
                    if (dy < 0 && r.nextInt(3) == 0) continue;
                    // Corners drop with a 1 in 2 chance, so the patch has between 1 and 18 parts
                    // and may have none.
                    if (corner && r.nextInt(2) == 0) continue;
                    BlockPos p = top.offset(dx, dy, dz);
                    BlockState st = level.getBlockState(p);
                    // Fluids, air, block entities and blocks with no collision are left in place
                    // and never lifted.
                    if (st.isAir() || !st.getFluidState().isEmpty() || st.hasBlockEntity()
                            || st.getCollisionShape(level, p).isEmpty()) continue;
                    Display.BlockDisplay d = IceShapes.spawn(level, Vec3.atCenterOf(p), st,
                            1F, 1F, 1F,
                            new Quaternionf().rotationXYZ(
                                    (r.nextFloat() - 0.5F) * 0.3F,
                                    (r.nextFloat() - 0.5F) * 0.3F,
                                    (r.nextFloat() - 0.5F) * 0.3F), 0.5F, 0.5F, 0.5F, 2);
                    // A display that failed to spawn is skipped, so parts and offs stay the same
                    // length and index-aligned.
                    if (d == null) continue;
                    if (first == null) first = st;
                    parts.add(d);
                    offs.add(Vec3.atCenterOf(p).subtract(c0));
                    // Remove the real block where griefing is allowed and no domain owns it.
                    if (rip && Aim.erasable(level, p) && !DomainManager.ownsBlock(level, p))
                        level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
                }
        // When no block could be lifted, the particles fall back to cobblestone and the throw
        // still plays out as a bare flight.
        BlockState piece = first != null ? first : Blocks.COBBLESTONE.defaultBlockState();

        Fx.burst(level, Fx.block(piece), c0.add(0, 0.6D, 0), 18, 0.25F);
        Fx.sound(level, c0, SoundEvents.ROOTED_DIRT_BREAK, 1.4F, 0.6F);
        Fx.sound(level, c0, SoundEvents.STONE_BREAK, 1.2F, 0.7F);
        // Flash the star's colour over the torn chunk.
        twinkle(level, c0.add(0, 1.6D, 0), STAR_COLOR[star], 0.8D);
        Fx.sound(level, c0, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.4F, 0.8F);

        // These are one-element arrays so the repeating lambda can change the position and the hit
        // flag between runs.
        Vec3[] at = {c0};
        int[] hit = {0};
        int LIFT = 6;
        Scheduler.repeat(40, i -> {
            // The schedule runs 40 times with i from 0 to 39. The last run always ends the throw,
            // as does a dead target or an earlier hit.
            boolean done = !t.isAlive() || hit[0] != 0 || i == 39;
            if (!done && i < LIFT) at[0] = at[0].add(0, 0.28D, 0); // rising up out of the ground
            else if (!done) {
                Vec3 aim = t.position().add(0, t.getBbHeight() * 0.5D, 0);
                Vec3 to = aim.subtract(at[0]);
                // The throw speeds up after lifting and never overshoots the aim point. Example:
                // at i = 6 the step is 0.6, and at i = 10 it is 1.24.
                double step = Math.min(to.length(), 0.6D + (i - LIFT) * 0.16D);
                at[0] = at[0].add(to.normalize().scale(step));
                if (i % 2 == 0) Fx.spawn(level, Fx.block(piece), at[0], 3, 0.4D, 0.02D);
                // A hit lands within 1.4 plus half the target's width of its middle.
                if (at[0].distanceTo(aim) < 1.4D + t.getBbWidth() * 0.5D) {
                    hit[0] = 1;
                    Hits.noFrames(t);
                    Aim.technique(me, t, dmg);
                    Aim.knockFrom(t, at[0].subtract(to.normalize()), 1.6D, 0.5D);
                    Fx.impact(level, aim, PINK, 1.2F);
                    Fx.sound(level, aim, SoundEvents.STONE_BREAK, 1.6F, 0.5F);
                    Fx.sound(level, aim, SoundEvents.GENERIC_EXPLODE.value(), 0.6F, 1.3F);
                    event(level, aim, star, EV_SLAM, 2.2F);
                    done = true;
                }
            }
            // Each part keeps its offset from the patch centre, so the chunk moves as one body.
            for (int k = 0; k < parts.size(); k++) IceShapes.move(parts.get(k), at[0].add(offs.get(k)));
            if (done) {
                Fx.burst(level, Fx.block(piece), at[0], 30, 0.35F);
                for (Display.BlockDisplay d : parts) IceShapes.remove(d);
                // Returning false ends the repeat once every display has been removed.
                return false;
            }
            return true;
        });
    }

    private static void southernCross(MoveContext ctx) {
        LivingEntity me = ctx.caster();
        ServerLevel level = ctx.level();
        float power = ctx.power();
        selfMark(me, power);
        int n = 0;
        for (LivingEntity e : ctx.around(me.position(), 8D)) {
            if (Aim.isAlly(e, me)) continue;
            // Enemies alternate Acrux, Imai, Acrux... in the order they are listed, so a lone foe
            // is given Acrux.
            mark(e, me, n++ % 2 == 0 ? ACRUX : IMAI, MARK_TICKS, power);
        }
        // Two relay stars, Mimosa and Ginan, placed 9 to 13 blocks away above the ground.
        ListTag nodes = new ListTag();
        // On roughly opposite sides of her, with some jitter.
        double baseAlpha = me.getRandom().nextDouble() * Math.PI * 2D;
        for (int k = 0; k < 2; k++) {
            // The second relay is offset by pi, so the two stand roughly opposite each other, with
            // about 0.4 radians of Gaussian jitter.
            double a = baseAlpha + Math.PI * k + me.getRandom().nextGaussian() * 0.4D;
            double r = 9D + me.getRandom().nextDouble() * 4D;
            Vec3 p = me.position().add(Math.cos(a) * r, 0, Math.sin(a) * r);
            BlockPos g = Destruction.surface(level,
                    BlockPos.containing(p.x, p.y + 4D, p.z), 10);
            // Without a surface found, the relay floats 1.2 above her own height at that spot.
            Vec3 at = g != null ? Vec3.atBottomCenterOf(g.above()).add(0, 1.2D, 0) : p.add(0, 1.2D, 0);
            CompoundTag c = new CompoundTag();
            c.putDouble("x", at.x);
            c.putDouble("y", at.y);
            c.putDouble("z", at.z);
            c.putInt("s", k == 0 ? MIMOSA : GINAN);
            nodes.add(c);
            event(level, at, k == 0 ? MIMOSA : GINAN, EV_STEP, 1.6F);
            Fx.sound(level, at, SoundEvents.AMETHYST_BLOCK_CHIME, 1.4F, 1.2F + k * 0.3F);
        }
        // The relays stand until her marks are cleared.
        me.getPersistentData().put(NODES, nodes);
        // The relays never lapse. clearAll removes both tags.
        me.getPersistentData().putLong(NODES_UNTIL, Long.MAX_VALUE);

        // The Southern Cross itself, drawn in the air above her head.
        Vec3 c = me.position().add(0, me.getBbHeight() + 1.6D, 0);
        Vec3 fwd = me.getLookAngle().horizontal().normalize();
        Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
        Vec3[] cross = {
                c.add(0, 0.9D, 0),
                c.add(right.scale(0.55D)),
                c.add(0, -0.9D, 0),
                c.add(right.scale(-0.7D)).add(0, 0.15D, 0),
                c.add(right.scale(0.25D)).add(0, -0.35D, 0),
        };
        int[] order = {MIMOSA, ACRUX, GACRUX, IMAI, GINAN};
        for (int i = 0; i < cross.length; i++) event(level, cross[i], order[i], EV_MARK, 0.7F);
        ctx.sound(SoundEvents.AMETHYST_BLOCK_RESONATE, 1.6F, 1F);
    }

    // ---- NPC move weighting

    public static int weigh(Mob mob, Move m, int w, double dist, LivingEntity target) {
        boolean self = markedBy(mob, mob), tm = markedBy(target, mob);
        return switch (m.id()) {
            // Star Mark is not worth casting once both she and the target are marked. Otherwise it
            // is weighted only within 6.5 blocks.
            case "star_mark" -> tm && self ? 0 : dist < 6.5D ? 30 : 0;
            case "southern_cross" -> {
                // Relays already planted: don't cast it again.
                if (!nodes(mob).isEmpty()) yield 0;
                int foes = 0;
                for (LivingEntity e : mob.level().getEntitiesOfClass(LivingEntity.class,
                        mob.getBoundingBox().inflate(8D),
                        e -> e != mob && e.isAlive() && !Aim.isAlly(e, mob))) {
                    // Count only the target and mobs that are targeting her.
                    if (e == target || e instanceof Mob m2 && m2.getTarget() == mob) foes++;
                }
                // Worth it against two or more foes, or a player, when the target is marked or close.
                yield !tm && !(dist < 8D) || foes < 2 && !(target instanceof Player) ? w / 2 : Math.max(16, w * 4);
            }
            case "constellation" -> mob.level().getEntitiesOfClass(LivingEntity.class,
                    target.getBoundingBox().inflate(6D),
                    e -> e != target && e != mob && e.isAlive() && !Aim.isAlly(e, mob)).isEmpty() ? w : Math.max(10, w * 3);
            // Favoured while the target is marked and still may not approach her.
            case "shooting_star" -> tm && !mayApproach(route(target), star(mob))
                    ? Math.max(8, w * 3) : Math.max(4, w * 2);
            default -> w;
        };
    }

    /** Where this caster's relay stars stand. */
    public static List<Vec3> relayStars(LivingEntity kirara) {
        List<Vec3> out = new ArrayList<>();
        for (Node n : nodes(kirara)) out.add(n.pos());
        return out;
    }

    static float power(LivingEntity e) {
        return e.hasData(ModAttachments.SORCERER) ? Progression.power(e.getData(ModAttachments.SORCERER)) : 1F;
    }
}
