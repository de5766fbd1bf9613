package com.melberel.jjk.domain;

import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.domain.prop.DomainProp;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.SendaiColony;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.games.Factions;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.JJKTrigger;
import com.melberel.jjk.sorcerer.Progression;
import com.melberel.jjk.sorcerer.ShownGrade;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.util.Stun;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Domain clashes: domains opening around each other form a group, split the field into equal
 * sectors once sealed, and resolve by rank — the winning side takes over the losers' sectors,
 * while a draw or a counter domain breaks every domain in the group.
 */
final class DomainClash {

    /** Most live members a forming group takes. */
    static final int MAX = 4;
    /** Burnout ticks given to every owner when a clash breaks. */
    static final int BREAK_BURNOUT = 400;

    /** Ticks from sealing to the result (Config.CLASH_SECONDS, at least 1s). */
    static int resultDelay() {
        return Math.max(20, Config.orDefault(Config.CLASH_SECONDS, 2) * 20);
    }

    private static int nextGroup = 1;
    /** Power level a player needs to beat a top NPC. */
    static final int OVERPOWER = 100;
    /** Power level a player needs to beat the strongest NPCs. */
    static final int OVERPOWER_ALL = 150;

    /** A clash group. Live membership is filtered through the manager. */
    static final class Group {
        final int id = nextGroup++;
        final int seed;
        final List<DomainManager.Domain> members = new ArrayList<>();
        /** The members have been given their sectors. */
        boolean split;
        /** The result has been computed (once). */
        boolean resolved;
        /** A break already shattered every dome of the group (handover must not widen). */
        boolean dissolved;
        /** Game time all members were ready after the split; -1 until then. */
        long sealedAt = -1;
        /** Outcome for debugging: "win:..." / "break" / "allies". */
        String result = "";

        Group(int seed) {
            this.seed = seed;
        }
    }

    /* ---- Geometry. ---- */

    /** Whether the direction (dx, dz) lies in the arc starting at {@code from} and spanning {@code span} radians. */
    static boolean inArc(double dx, double dz, float from, float span) {
        // 6.2830853F sits just below 2*PI, so a float span of a full circle always passes here,
        // even if rounding left it a hair short.
        if (span >= 6.2830853F) return true;
        double a = Math.atan2(dz, dx) - from;
        // Wraps the angle into [0, 2pi) with floor rather than %, because % keeps the sign and a
        // negative remainder would wrongly pass a < span.
        a -= Math.floor(a / (float) (Math.PI * 2)) * (float) (Math.PI * 2);
        return a < span;
    }

    /** Packed block position inside the arc around {@code d}'s center. */
    private static boolean inArc(DomainManager.Domain d, long key, float from, float span) {
        // The +0.5 measures from the block's middle, so a block straddling a sector edge lands on
        // one side only.
        return inArc(BlockPos.getX(key) + 0.5 - d.center.x, BlockPos.getZ(key) + 0.5 - d.center.z, from, span);
    }

    static List<DomainManager.Domain> live(Group g) {
        List<DomainManager.Domain> out = new ArrayList<>();
        // Members stay in the list after their domain ends; only those the manager still holds
        // count for size, split and result.
        for (DomainManager.Domain d : g.members) if (DomainManager.all().contains(d)) out.add(d);
        return out;
    }

    /* ---- Forming. ---- */

    /**
     * A still-opening domain of someone else that has caught {@code e}, whose window is open and
     * whose group can take another entrant; null if there is none.
     */
    @Nullable
    static DomainManager.Domain openingAround(LivingEntity e) {
        for (DomainManager.Domain d : DomainManager.all()) {
            if (d.opened || d.level != e.level() || d.owner.equals(e.getUUID())) continue;
            if (!DomainOpening.isCaught(d, e)) continue;
            if (!windowOpen(d)) continue;
            if (d.spec.unclashable) continue;
            // A sealed group takes nobody new, and neither does a full one, so a late entrant
            // caught by it is passed over for the next domain.
            if (d.group != null && (d.group.split || live(d.group).size() >= MAX)) continue;
            return d;
        }
        return null;
    }

    /**
     * Whether an unopened domain about to burst waits: while its own window is open, or while
     * another live member of its group is still charging.
     */
    static boolean holds(DomainManager.Domain d) {
        // Only a domain within a tick of bursting can hold; earlier it is still charging and needs
        // no wait.
        if (d.opened || d.age < d.burstTick() - 1) return false;
        if (windowOpen(d)) return true;
        if (d.group == null) return false;
        for (DomainManager.Domain o : live(d.group)) {
            // The domain waits until every rival in its group has charged, so all of them burst
            // together and the split sees them all.
            if (o != d && !o.opened && o.age < o.burstTick() - 1) return true;
        }
        return false;
    }

    /** Whether {@code d}'s handshake window is still open. */
    static boolean windowOpen(DomainManager.Domain d) {
        return !d.opened && d.level.getGameTime() < d.windowEnd;
    }

    /** Ticks left on {@code d}'s handshake window (0 once it seals). */
    static int windowLeft(DomainManager.Domain d) {
        return d.opened ? 0 : (int) Math.max(0, d.windowEnd - d.level.getGameTime());
    }

    /** Re-opens the window of every unopened member for 60 ticks. */
    static void restartWindow(Group g, long now) {
        // Only unopened members get the new window; an opened one has no handshake left to extend.
        for (DomainManager.Domain m : g.members) if (!m.opened) m.windowEnd = now + 60L;
    }

    /**
     * A hostile sorcerer mob caught by {@code d} answers with its own domain a moment later, if
     * it can expand and is still inside an opening domain then.
     */
    static void considerCounter(DomainManager.Domain d, LivingEntity e) {
        if (!(e instanceof Mob mob) || !e.hasData(ModAttachments.SORCERER)) return;
        SorcererData data = e.getData(ModAttachments.SORCERER);
        LivingEntity owner = d.owner();
        if (owner == null || !data.mob() || !data.domainUnlocked() || data.domainTechnique() == null
                || data.domainCooldown() > 0 || data.burnout() > 0) return;
        // Only hostiles counter: enemies, mobs targeting the owner, sorcerer NPCs and cursed spirits.
        if (allied(owner, e)) return;
        if (!(mob instanceof Enemy) && mob.getTarget() != owner
                && !(e instanceof SorcererNpc) && !(e instanceof CursedSpirit)) return;
        // With 6 to 15 ticks of delay, the entity must still be alive, outside any domain and
        // still caught when it fires.
        int delay = 6 + d.level.getRandom().nextInt(10);   // reads as a reaction, not a reflex
        Scheduler.later(delay, () -> {
            // The target may have died or cast a domain during the delay, so both are checked
            // again before expanding.
            if (!e.isAlive() || DomainManager.domainOf(e) != null) return;
            if (openingAround(e) != null) DomainManager.tryExpand(e, null);
        });
    }

    /* ---- The split. ---- */

    /** Gives every live member of {@code d}'s group an equal sector, team by team from a random base angle. */
    static void split(DomainManager.Domain d) {
        Group g = d.group;
        if (g == null || g.split) return;
        // Set before the work so a second call from another member returns at once.
        g.split = true;
        List<DomainManager.Domain> live = live(g);
        // Allies sit next to each other: sectors go out team by team.
        List<List<DomainManager.Domain>> teams = teams(live);
        List<DomainManager.Domain> order = new ArrayList<>();
        for (List<DomainManager.Domain> t : teams) order.addAll(t);
        // With a random base the same team does not always get the same bearing.
        float base = d.level.getRandom().nextFloat() * (float) (Math.PI * 2);
        int n = order.size();
        for (int i = 0; i < n; i++) {
            setSector(order.get(i), base + i * (float) (Math.PI * 2) / n,
                    n == 1 ? (float) (Math.PI * 2) : (float) (Math.PI * 2) / n);
        }
        JJK.devLog("[Domain] clash group {} splits into {}: {}", g.id, n, names(order));
    }

    private static void setSector(DomainManager.Domain d, float from, float span) {
        // Keep from in [0, 2pi).
        from = (float) (from - Math.floor(from / (float) (Math.PI * 2)) * (float) (Math.PI * 2));
        d.sectorFrom = from;
        d.sectorSpan = span;
        d.swap.sectorFrom = from;
        d.swap.sectorSpan = span;
    }

    /**
     * Once every live member of a split group is ready, seals the group and sends the HUD; after
     * {@link #resultDelay()} ticks the clash resolves.
     */
    static void tick(DomainManager.Domain d) {
        Group g = d.group;
        if (g == null || !g.split || g.resolved) return;
        List<DomainManager.Domain> live = live(g);
        // The seal waits for every live member; a member that is not ready holds back the whole
        // group.
        for (DomainManager.Domain m : live) if (!m.ready()) return;
        long now = d.level.getGameTime();
        int delay = resultDelay();
        // sealedAt is set once, so the HUD goes out only once and the delay counts from the first
        // tick when all were ready.
        if (g.sealedAt < 0) {
            g.sealedAt = now;
            ClashSplitPayload p = hud(live, delay);
            if (p != null) ClashSplitPayload.send(d.level, d.center, d.radius, p);
        }
        long left = g.sealedAt + delay - now;
        if (left > 0) {
            // One member drives the push between rival sides, by progress towards the result.
            if (d == live.get(0) && teams(live).size() > 1) {
                // The push gets progress from 0 at sealing to just under 1 on the last tick before
                // the result.
                DomainShatter.push(live, winners(g, live), 1f - (float) left / delay);
            }
            return;
        }
        g.resolved = true;
        resolve(g, live);
    }

    /**
     * The clash HUD: every member (at most 16), marked if it is on the predicted winning side.
     * Null when all members are allies.
     */
    @Nullable
    static ClashSplitPayload hud(List<DomainManager.Domain> live, int ticks) {
        List<List<DomainManager.Domain>> teams = teams(live);
        if (teams.size() <= 1) return null;
        // Here winners gets no group, so the HUD marks the side expected to win; it has no effect
        // on the result.
        List<DomainManager.Domain> win = winners(null, live);
        List<ClashSplitPayload.Side> sides = new ArrayList<>();
        for (List<DomainManager.Domain> t : teams) {
            for (DomainManager.Domain d : t) {
                // The payload carries at most 16 sides; any member past that is left off the HUD.
                if (sides.size() < 16) sides.add(ClashSplitPayload.Side.of(d, win != null && win.contains(d)));
            }
        }
        return new ClashSplitPayload(ticks, sides);
    }

    private static DomainManager.Domain lead(List<DomainManager.Domain> team) {
        DomainManager.Domain best = team.get(0);
        // Only a strictly higher rank replaces the first member, so on a tie the earlier one
        // leads.
        for (DomainManager.Domain d : team) if (compare(rank(d.owner()), rank(best.owner())) > 0) best = d;
        return best;
    }

    /* ---- Resolution. ---- */

    /**
     * The winning team: all of {@code live} when everyone is allied, the only team with an
     * unclashable domain, or the largest team that strictly outranks every other team of its
     * size. Null on a draw or when a counter domain is present.
     */
    @Nullable
    static List<DomainManager.Domain> winners(@Nullable Group g, List<DomainManager.Domain> live) {
        List<List<DomainManager.Domain>> teams = teams(live);
        // The same list comes back, so every member of an allied group counts as a winner.
        if (teams.size() <= 1) return live;   // allies: no clash
        // Only the largest teams compete.
        int top = 0;
        for (List<DomainManager.Domain> t : teams) top = Math.max(top, t.size());
        List<List<DomainManager.Domain>> big = new ArrayList<>();
        for (List<DomainManager.Domain> t : teams) if (t.size() == top) big.add(t);
        // Teams with an unclashable domain take precedence; a single one wins outright.
        List<List<DomainManager.Domain>> court = new ArrayList<>();
        for (List<DomainManager.Domain> t : teams) if (t.stream().anyMatch(m -> m.spec.unclashable)) court.add(t);
        // Once a team holds an unclashable domain, the teams compared are those teams only,
        // whatever their size.
        if (!court.isEmpty()) big = court;
        // A single unclashable team wins outright; with two or more the rank comparison between
        // them decides.
        List<DomainManager.Domain> winners = court.size() == 1 ? court.get(0) : null;
        // A counter domain leaves no winner.
        boolean counter = court.isEmpty() && live.stream().anyMatch(m -> m.spec.counterOnly);
        if (!counter && winners == null) {
            for (List<DomainManager.Domain> t : big) {
                boolean beatsAll = true;
                for (List<DomainManager.Domain> u : big) {
                    // A team must strictly beat each other team in the field; any tie leaves
                    // winners null, which is a draw.
                    if (u != t && compare(t, u) <= 0) beatsAll = false;
                }
                if (beatsAll) winners = t;
            }
        }
        return winners;
    }

    /**
     * Settles a sealed group: without a winner every domain shatters and its owner burns out;
     * otherwise the losers are engulfed and closed, and the winners widen over their sectors.
     */
    static void resolve(Group g, List<DomainManager.Domain> live) {
        List<List<DomainManager.Domain>> teams = teams(live);
        if (teams.size() <= 1) {
            g.result = "allies";
            DomainManager.debugLastResult = g.result;
            JJK.devLog("[Domain] group {}: allies side by side ({}), no clash", g.id, names(live));
            return;
        }
        List<DomainManager.Domain> winners = winners(g, live);
        boolean counter = winners == null && live.stream().anyMatch(m -> m.spec.counterOnly);
        ServerLevel level = live.get(0).level;
        Vec3 c = live.get(0).center;
        Fx.sound(level, c, SoundEvents.GLASS_BREAK, 3f, 0.5f);
        Fx.sound(level, c, SoundEvents.WARDEN_SONIC_BOOM, 3f, 0.6f);
        for (ServerPlayer p : level.players()) {
            if (p.position().distanceTo(c) < live.get(0).radius * 1.5) {
                Fx.shake(p, 14, 0.6f);
                Fx.rumble(p, 90, 16);
            }
        }
        if (winners == null) {
            g.result = "break";
            DomainManager.debugLastResult = g.result;
            // Set before closing so that handOver, called while the members close, passes nothing
            // on and no dome widens.
            g.dissolved = true;
            JJK.devLog("[Domain] group {}: {} ({}) - every domain breaks", g.id,
                    counter ? "a counter domain" : "a dead heat", names(live));
            ClashSplitPayload.send(level, c, live.get(0).radius, hud(live, 0));
            for (DomainManager.Domain m : live) {
                shatter(m);
                burnOut(m.owner());
                DomainManager.close(m);
            }
            return;
        }
        List<DomainManager.Domain> losers = new ArrayList<>(live);
        losers.removeAll(winners);
        g.result = "win:" + names(winners);
        DomainManager.debugLastResult = g.result;
        JJK.devLog("[Domain] group {}: {} win(s) over {}", g.id, names(winners), names(losers));
        ClashSplitPayload.send(level, c, live.get(0).radius, hud(live, 0));
        for (DomainManager.Domain d : losers) {
            // Each loser is painted in the first winner's colour, over its own sector only.
            DomainShatter.engulf(d, winners.get(0).color(), d.sectorFrom, d.sectorSpan);
            stagger(d);
        }
        // Runs while the losers are still open, so their journals are there to take over; they
        // close only after this.
        widen(winners, losers);
        for (DomainManager.Domain d : losers) {
            // handedOver is set before close so the closing loser does not pass its section on a
            // second time.
            d.handedOver = true;
            DomainManager.close(d);
        }
        for (DomainManager.Domain w : winners) {
            // The winners stay open at least minOpenTicks past now, so the takeover is not cut off
            // by a nearly spent duration.
            w.duration = Math.max(w.duration, w.age + DomainManager.minOpenTicks());
            LivingEntity champion = w.owner();
            if (champion != null) {
                JJKTrigger.fire(champion, "domain_clash_win");
                DomainManager.takeoverFx(w, champion, w.center.add(0, w.radius * 0.5, 0));
            }
        }
    }

    private static void shatter(DomainManager.Domain m) {
        DomainShatter.burst(m);
        stagger(m);
    }

    /** Stuns the owner and applies the domain's burnout to non-mob sorcerers. */
    private static void stagger(DomainManager.Domain m) {
        LivingEntity o = m.owner();
        if (o == null) return;
        Stun.apply(o, 30);
        if (o.hasData(ModAttachments.SORCERER)) {
            SorcererData od = o.getData(ModAttachments.SORCERER);
            // The greater of the burnouts is kept, so a shorter one never cuts a running one; mobs
            // are never given burnout here.
            if (!od.mob() && m.spec.burnout > 0) od.setBurnout(Math.max(od.burnout(), m.spec.burnout));
        }
        if (o instanceof ServerPlayer sp) Fx.shake(sp, 16, 0.7f);
    }

    /** Break penalty: burnout, and cursed energy drained unless the owner is a mob or has infinite CE. */
    static void burnOut(@Nullable LivingEntity o) {
        if (o == null || !o.hasData(ModAttachments.SORCERER)) return;
        SorcererData od = o.getData(ModAttachments.SORCERER);
        // At least BREAK_BURNOUT (400 ticks, 20 seconds); a longer running burnout is left as it
        // is.
        od.setBurnout(Math.max(od.burnout(), BREAK_BURNOUT));
        if (!od.mob() && !od.infiniteCe()) od.setCe(0f);
        // Only players are synced, so their client sees the new burnout and CE.
        if (o instanceof ServerPlayer sp) SorcererManager.sync(sp);
    }

    /** The gainers split the whole circle equally and take over the journal entries and sectors of {@code leaving}. */
    static void widen(List<DomainManager.Domain> gainers, List<DomainManager.Domain> leaving) {
        if (gainers.isEmpty()) return;
        List<DomainManager.Domain> all = new ArrayList<>(gainers);
        all.addAll(leaving);
        // 1) New equal sectors in order of the old ones, remembering the old ones for the repaint.
        List<DomainManager.Domain> order = new ArrayList<>(gainers);
        // Sorted by old start angle, so each gainer's new sector begins near its old one and the
        // circle keeps its order.
        order.sort(Comparator.comparingDouble(d -> d.sectorFrom));
        float base = order.get(0).sectorFrom;
        int n = order.size();
        float[] oldFrom = new float[n];
        float[] oldSpan = new float[n];
        for (int i = 0; i < n; i++) {
            oldFrom[i] = order.get(i).sectorFrom;
            oldSpan[i] = order.get(i).sectorSpan;
            // The new sectors start at the lowest old start; for example two gainers each get pi
            // from there.
            setSector(order.get(i), base + i * (float) (Math.PI * 2) / n,
                    n == 1 ? (float) (Math.PI * 2) : (float) (Math.PI * 2) / n);
        }
        // 2) Leftovers of the leaving domains are swept first.
        for (DomainManager.Domain d : leaving) d.swap.sweepLeftovers();
        // 3) Each gainer takes the journal entries that fall in its new sector.
        for (DomainManager.Domain w : order) {
            for (DomainManager.Domain o : all) {
                if (o == w) continue;
                // Gainers also take from each other, because a gainer's widened sector can cover
                // ground that another gainer used to hold.
                int moved = w.swap.absorb(o.swap, key -> inArc(w, key, w.sectorFrom, w.sectorSpan));
                if (moved > 0) JJK.devLog("[Domain] {} takes {} journal entries from {}", w.spec.id, moved, o.spec.id);
            }
        }
        // 4) Leaving domains skip their own sweep; gainers repaint from their old sector, drop
        //    props outside their section and rebuild what lay outside the old sector.
        for (DomainManager.Domain m : leaving) m.swap.skipSweep = true;
        for (int i = 0; i < n; i++) {
            DomainManager.Domain w = order.get(i);
            float f = oldFrom[i];
            float s = oldSpan[i];
            w.swap.repaint(f, s);
            for (DomainProp p : w.props()) {
                if (!w.inSection(p.position())) p.discard();
            }
            // f and s are copied to locals so the lambda keeps this gainer's old sector and not
            // the loop's later values.
            w.rebuildPending = pos -> inArc(pos.x - w.center.x, pos.z - w.center.z, f, s);
        }
        DomainManager.markDirty();
    }

    /**
     * A closing member of a split group passes its section to the remaining opened members.
     * Returns false when there is nobody to take it.
     */
    static boolean handOver(DomainManager.Domain d) {
        Group g = d.group;
        if (g == null || !g.split || g.dissolved || d.handedOver) return false;
        List<DomainManager.Domain> rest = live(g);
        rest.remove(d);
        // Only opened members can take a section; one still charging has no dome to widen.
        rest.removeIf(m -> !m.opened);
        if (rest.isEmpty()) return false;   // nothing left to take over
        d.handedOver = true;
        widen(rest, List.of(d));
        JJK.devLog("[Domain] {} closes: its section passes to {}", d.spec.id, names(rest));
        return true;
    }

    /* ---- Ally relation. ---- */

    /**
     * Whether {@code a} and {@code b} stand on the same side of a clash: never for colony rivals;
     * always for the same entity or aim allies; players by their factions; otherwise the same
     * non-rogue NPC faction.
     */
    static boolean allied(@Nullable LivingEntity a, @Nullable LivingEntity b) {
        if (a == null || b == null) return false;
        // Colony rivals are checked first, so not even aim alliance can make them allies; this
        // applies only when a is the NPC.
        if (a instanceof SorcererNpc na && SendaiColony.rivals(na, b)) return false;
        if (a == b || Aim.isAlly(a, b) || Aim.isAlly(b, a)) return true;
        if (a instanceof Player && b instanceof Player) return Factions.allies(a, b);
        NpcKind.Faction fa = faction(a);
        NpcKind.Faction fb = faction(b);
        // Rogue NPCs ally with nobody, not with other rogues either; entities with no faction are
        // never allies here.
        if (fa == null || fb == null || fa == NpcKind.Faction.ROGUE) return false;
        return fa == fb;
    }

    private static NpcKind.@Nullable Faction faction(LivingEntity e) {
        if (e instanceof SorcererNpc n) return n.kind().faction;
        if (e instanceof CursedSpirit) return NpcKind.Faction.CURSE_USER;
        return null;
    }

    /**
     * Live domains grouped into teams: a domain joins the first team holding a member it is
     * allied to. Larger teams first, then by the join order of their first member.
     */
    static List<List<DomainManager.Domain>> teams(List<DomainManager.Domain> live) {
        List<List<DomainManager.Domain>> teams = new ArrayList<>();
        for (DomainManager.Domain d : live) {
            List<DomainManager.Domain> mine = null;
            for (List<DomainManager.Domain> t : teams) {
                for (DomainManager.Domain o : t) {
                    // Joining is by the first team with any allied member and is not transitive,
                    // so the result can depend on the order of live.
                    if (allied(d.owner(), o.owner())) { mine = t; break; }
                }
                if (mine != null) break;
            }
            if (mine == null) teams.add(mine = new ArrayList<>());
            mine.add(d);
        }
        // Larger teams come first, ties go by their first member's joinOrder, so split and HUD
        // order stay stable.
        teams.sort(Comparator.<List<DomainManager.Domain>>comparingInt(t -> -t.size())
                .thenComparingInt(t -> t.get(0).joinOrder));
        return teams;
    }

    /* ---- Ranking. ---- */

    /** A non-player shown at special grade plus. */
    static boolean topTier(@Nullable LivingEntity e) {
        if (e == null || e instanceof Player) return false;
        return ShownGrade.of(e) == Grade.SPECIAL_PLUS;
    }

    /** The grade bar of {@code e}'s power level, raised to special grade plus for top-tier NPCs; -1 for null. */
    static int tier(@Nullable LivingEntity e) {
        if (e == null) return -1;
        int bar = Progression.bar(DomainManager.powerLevel(e));
        return topTier(e) ? Math.max(bar, Grade.SPECIAL_PLUS.ordinal()) : bar;
    }

    /**
     * Whether a late caster overrides {@code owner}'s domain: against a top NPC on the other side
     * by the full comparison, otherwise only a whole tier higher.
     */
    static boolean lateWins(LivingEntity caster, @Nullable LivingEntity owner) {
        Rank c = rank(caster);
        Rank o = rank(owner);
        // The full comparison is used only across the player/NPC line with a top NPC in it;
        // otherwise the caster needs a whole tier more.
        if (c.player() != o.player() && c.npc() + o.npc() > 0) return compare(c, o) > 0;
        return c.tier() >= o.tier() + 1;
    }

    /** {@code npc}: 0 ordinary, 1 top tier, 2 the strongest NPCs. */
    record Rank(boolean player, int level, int tier, int npc) {}

    static Rank rank(@Nullable LivingEntity e) {
        if (e == null) return new Rank(false, 0, -1, 0);
        // Only these two kinds rank as the strongest NPCs, at npc 2; other special grade plus
        // non-players are 1.
        boolean top2 = e instanceof SorcererNpc n && n.kind() == NpcKind.GOJO
                || e instanceof CursedSpirit cs && cs.kind() == SpiritKind.SUKUNA;
        return rank(e instanceof Player, DomainManager.powerLevel(e), top2 ? 2 : topTier(e) ? 1 : 0);
    }

    static Rank rank(boolean player, int level, int npc) {
        int bar = Progression.bar(level);
        // Any top NPC is lifted to at least special grade plus, whatever its power level gives.
        return new Rank(player, level, npc > 0 ? Math.max(bar, Grade.SPECIAL_PLUS.ordinal()) : bar, npc);
    }

    /**
     * Players compare by level, NPCs by tier; a player against an ordinary NPC by tier, against a
     * top NPC by level against {@link #OVERPOWER} or {@link #OVERPOWER_ALL}.
     */
    static int compare(Rank a, Rank b) {
        if (a.player() == b.player()) {
            return a.player() ? Integer.compare(a.level(), b.level()) : Integer.compare(a.tier(), b.tier());
        }
        Rank p = a.player() ? a : b;
        Rank n = a.player() ? b : a;
        // A player beats a top NPC only by power level above OVERPOWER (100), or OVERPOWER_ALL
        // (150) for the strongest; equal to it is a tie.
        int r = n.npc() == 0 ? Integer.compare(p.tier(), n.tier())
                : Integer.compare(p.level(), n.npc() == 2 ? OVERPOWER_ALL : OVERPOWER);
        // r is from the player's side, so it is negated when a is the NPC to keep compare
        // antisymmetric.
        return a.player() ? r : -r;
    }

    /** Teams compare by their strongest owners. */
    static int compare(List<DomainManager.Domain> a, List<DomainManager.Domain> b) {
        return compare(rank(lead(a).owner()), rank(lead(b).owner()));
    }

    private static String names(List<DomainManager.Domain> list) {
        StringBuilder sb = new StringBuilder();
        for (DomainManager.Domain d : list) {
            if (sb.length() > 0) sb.append(',');
            LivingEntity o = d.owner();
            sb.append(o == null ? "?" : o.getName().getString()).append('/').append(d.spec.id);
        }
        return sb.toString();
    }

    static String result(DomainManager.Domain d) {
        return d.group == null ? "" : d.group.result;
    }

    private DomainClash() {}
}
