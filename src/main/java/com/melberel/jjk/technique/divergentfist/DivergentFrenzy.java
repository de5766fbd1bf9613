/*
 * Runs the Divergent Fist frenzy. cast starts an 80-tick repeating task whose closure owns two
 * maps: when each target's next blow is due, and how many blows it has taken. On each tick it
 * gathers living entities within RADIUS of the caster's midpoint and punches those that enemy
 * accepts, or the target marked at cast time. Each target is punched on its own GAP-tick beat.
 * blow deals the damage, clears invulnerability, damps the knockback and schedules a delayed echo
 * after every even blow. On the last tick, finish stops the animation and logs the per-target
 * counts.
 */
package com.melberel.jjk.technique.divergentfist;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.Minions;
import com.melberel.jjk.entity.ai.FightMode;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.npc.NpcRelations;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.fx.Anim;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Scheduler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * 乱打：80 tick（4 秒）内对 5 格内的敌人（以及瞄准标记的目标）连续出拳。
 *
 * <p>每个目标每 {@link #GAP} tick 挨一拳，不同目标的节拍错开；偶数拳后延迟 {@link #ECHO_DELAY} tick
 * 追加一记呪力回响。结束时记录每个目标挨了几拳。
 */
public final class DivergentFrenzy {
    /** 四秒，八十 tick。 */
    public static final int DURATION = 80;
    /**
     * Measured from the caster's mid-height, not from its feet.
     */
    public static final double RADIUS = 5.0;
    /**
     * Equals 20 ticks per second divided by GAP.
     */
    public static final int HITS_PER_SECOND = 10;

    /**
     * This is the ticks between blows on one target, and also the number of beat phases that new
     * targets are spread over.
     */
    private static final int GAP = 2;
    /** 每拳的伤害。 */
    static final float HIT = 0.6f;
    /** 回响的伤害，乘以施术强度。 */
    static final float ECHO = 0.4f;
    /** 偶数拳之后回响的延迟（tick）。 */
    private static final int ECHO_DELAY = 5;

    private DivergentFrenzy() {}

    /** 投放入口。 */
    static void cast(MoveContext ctx) {
        ServerLevel level = ctx.level();
        LivingEntity c = ctx.caster();
        ServerPlayer sp = ctx.player();
        if (sp != null) Anim.play(sp, "df_frenzy");

        Fx.aura(c, 0x5DB4F0, DURATION, 1.2f);
        Fx.one(level, Fx.particle(FxKind.GLOW).color(0xFFFFFF).to(0x5DB4F0).size(0.2f, 2.6f).life(8).easeOut().flash().build(),
                c.position().add(0, c.getBbHeight() * 0.55, 0), Vec3.ZERO);
        Sfx.play(level, c.position(), Oomph.SWING, 1f, 0.7f);
        Fx.sound(level, c.position(), SoundEvents.WARDEN_HEARTBEAT, 1.2f, 1.4f);

        // 准星指向且可标记的目标：即便不算敌人也照打
        LivingEntity aimed = ctx.target(7);
        // The aim is checked once at cast, out to 7 blocks. The marked target still has to be
        // inside RADIUS on each tick to be hit.
        LivingEntity marked = aimed != null && markable(c, aimed) ? aimed : null;
        // 每个目标下一拳的时刻，以及已挨的拳数
        Map<UUID, Integer> due = new HashMap<>();
        Map<UUID, Integer> count = new HashMap<>();
        // A one-element array lets the lambda increment the counter, since Java lambdas can only
        // capture effectively final locals.
        int[] offset = {0};

        Scheduler.repeat(DURATION, t -> {
            // A caster that is dead, removed or in another level punches nothing on this tick and
            // returns false.
            if (!c.isAlive() || c.isRemoved() || c.level() != level) return false;
            Vec3 mid = c.position().add(0, c.getBbHeight() * 0.5, 0);
            List<LivingEntity> near = Aim.around(level, mid, RADIUS, c);
            // This flag lets only the first blow of a tick play a sound, so many targets do not
            // stack hit sounds.
            boolean sounded = false;
            for (LivingEntity e : near) {
                if (e != marked && !enemy(c, e)) continue;
                // A new target's first blow is offset by the running counter mod GAP. Example: if
                // A and B first appear at t=10, A is hit at 10, 12, 14… and B at 11, 13, 15…
                int next = due.computeIfAbsent(e.getUUID(), k -> t + (offset[0]++ % GAP));
                // A target that left the radius keeps its old due time, so it is hit at once when
                // it returns.
                if (t < next) continue;
                due.put(e.getUUID(), t + GAP);
                // merge starts at 1 and returns the new total, so n is this target's blow number.
                int n = count.merge(e.getUUID(), 1, Integer::sum);
                blow(ctx, e, n, !sounded);
                sounded = true;
            }
            // Every 4 ticks, the boolean passed to Aim.hand flips with t % 8, alternating the
            // spark source.
            if (t % 4 == 0) {
                Fx.sparks(level, Aim.hand(c, t % 8 == 0), c.getLookAngle(), 0xAEDCFC, 2, 0.25f, 0.8f);
                if (sp != null) Fx.kick(sp, 6);
            }
            // finish runs inside the last tick, after that tick's blows.
            if (t == DURATION - 1) finish(c, sp, count);
            return true;
        });
    }

    /** 收势，并记录每个目标挨的拳数。 */
    private static void finish(LivingEntity c, ServerPlayer sp, Map<UUID, Integer> count) {
        if (sp != null) Anim.stop(sp);
        // The animation is stopped even if the caster is no longer in a server level.
        if (!(c.level() instanceof ServerLevel level)) return;
        Fx.sound(level, c.position(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.8f, 0.6f);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<UUID, Integer> en : count.entrySet()) {
            Entity e = level.getEntity(en.getKey());
            // For an entity that can no longer be found, this falls back to the first 8 characters
            // of its UUID string.
            sb.append(e == null ? en.getKey().toString().substring(0, 8) : e.getName().getString())
                    .append('=').append(en.getValue()).append(' ');
        }
        JJK.devLog("[Frenzy] {} finished: blows per target {}", c.getName().getString(), sb.toString().trim());
    }

    // ── 一拳 ─────────────────────────────────────────────────────────────────

    /** 一拳：造成伤害并出特效，偶数拳后安排一记延迟回响。 */
    private static void blow(MoveContext ctx, LivingEntity e, int n, boolean sound) {
        ServerLevel level = ctx.level();
        LivingEntity c = ctx.caster();
        RandomSource rnd = c.getRandom();
        // 拳点：目标胸口附近，左右交替并带少量随机偏移
        Vec3 chest = e.position().add(0, e.getBbHeight() * 0.55, 0);
        Vec3 dir = chest.subtract(c.getEyePosition());
        // If the chest is within 0.01 blocks of the caster's eyes, this falls back to the look
        // vector instead of normalizing a near-zero vector.
        dir = dir.lengthSqr() < 1e-4 ? c.getLookAngle() : dir.normalize();
        Vec3 side = dir.cross(new Vec3(0, 1, 0));
        // A vertical dir makes the cross product zero, so the blow gets no sideways offset.
        side = side.lengthSqr() < 1e-4 ? Vec3.ZERO : side.normalize();
        // Even blows land 0.28 to one side and odd blows to the other, with ±0.1 random spread and
        // ±22.5% of height vertical jitter. The point is then pulled back 40% of target width
        // toward the caster. Example: n=3 with random 0.75 gives −0.28 + 0.05 = −0.23.
        Vec3 at = chest.add(side.scale((n % 2 == 0 ? 0.28 : -0.28) + (rnd.nextFloat() - 0.5) * 0.2))
                .add(0, (rnd.nextFloat() - 0.5) * e.getBbHeight() * 0.45, 0)
                .subtract(dir.scale(e.getBbWidth() * 0.4));

        // 拳：无视无敌帧，并压住击退
        Vec3 keep = e.getDeltaMovement();
        // Frames are cleared before the damage so a blow every 2 ticks is not absorbed, and
        // cleared again so the next source is not blocked.
        noFrames(e);
        ctx.damage(e, HIT);
        noFrames(e);
        // Velocity is rebuilt from the pre-hit value, so the damage's knockback is thrown away.
        // Horizontal speed is halved and upward speed is capped at 0.05, which keeps the target in
        // range.
        e.setDeltaMovement(keep.x * 0.5, Math.min(keep.y, 0.05), keep.z * 0.5);
        // Marks the changed velocity to be sent to clients.
        e.needsSync = true;

        Fx.one(level, Fx.particle(FxKind.GLOW).color(0x5DB4F0).to(0xAEDCFC)
                .size(0.3f, 0.05f).life(4).easeOut().build(),
                at.subtract(dir.scale(0.7)), dir.scale(0.16));            // 拳影
        Fx.one(level, Fx.particle(FxKind.CORE).color(0xFFFFFF).to(0xE8EEFF)
                .size(0.08f, 0.3f).life(3).easeOut().flash().build(), at, Vec3.ZERO); // 拳落爆光
        Fx.sparks(level, at, dir, 0xE8EEFF, 2, 0.28f, 0.7f);
        // Every third blow uses the strong attack sound.
        if (sound) Fx.sound(level, at, n % 3 == 0 ? SoundEvents.PLAYER_ATTACK_STRONG : SoundEvents.PLAYER_ATTACK_WEAK,
                0.55f, 1.1f + rnd.nextFloat() * 0.4f);                    // 每 tick 只响一声，音高随机

        // 偶数拳：延迟追加一记呪力回响
        if (n % 2 == 0) {
            Fx.one(level, Fx.particle(FxKind.GLOW).color(0x5DB4F0).size(0.1f, 0.2f).life(6).easeIn().hold().build(),
                    at, Vec3.ZERO);
            // dir was reassigned above, so it is not effectively final; this copy is what the
            // lambda can capture.
            Vec3 d = dir;
            // Only every sixth blow (6, 12, …) gives a loud echo.
            boolean loud = n % 6 == 0;
            Scheduler.later(ECHO_DELAY, () -> {
                // The echo is dropped if either side died or the target changed level during the
                // 5-tick delay.
                if (!e.isAlive() || !c.isAlive() || e.level() != level) return;
                Vec3 k = e.getDeltaMovement();
                noFrames(e);
                // Echo damage goes through Aim.technique and scales with ctx.power(), unlike the
                // flat HIT of a blow.
                Aim.technique(c, e, ECHO * ctx.power());
                noFrames(e);
                e.setDeltaMovement(k.x * 0.5, Math.min(k.y, 0.05), k.z * 0.5);
                e.needsSync = true;
                DivergentFistTechnique.echoFx(level, e.position().add(0, e.getBbHeight() * 0.55, 0), d, 0.3f);
                // The sound plays at the impact point saved at blow time, not at the target's
                // current position.
                if (loud) Sfx.play(level, at, DivergentFistTechnique.ECHO_SMALL, 0.5f, 1.2f);
            });
        }
        // 每十拳一次踉跄
        if (n % 10 == 0) Oomph.stagger(e, 0.5f);
    }

    private static void noFrames(LivingEntity e) {
        Hits.noFrames(e);
        e.damageCooldownTime = 0; // 同时清掉伤害冷却
    }

    /**
     * 瞄准的目标能否被标记：排除自己、已死、旁观、盟友、自己的召唤物和宠物；
     * 玩家只在非创造模式且允许 PvP 时可标记（非玩家施术者不受 PvP 限制）。
     */
    static boolean markable(LivingEntity user, LivingEntity e) {
        // These are the same exclusions as enemy, but without requiring that the target is
        // fighting the caster.
        if (e == user || !e.isAlive() || e.isSpectator() || Aim.isAlly(e, user)) return false;
        if (Minions.owner(e) == user) return false;
        if (e instanceof OwnableEntity pet && pet.getOwner() == user) return false;
        if (e instanceof Player p) {
            if (p.isCreative()) return false;
            // A non-player caster can mark any player who is not in creative mode.
            if (!(user instanceof Player)) return true;
            // A player caster needs PvP enabled on its server level and, as a ServerPlayer,
            // canHarmPlayer to allow it.
            return user.level() instanceof ServerLevel sl && sl.isPvpAllowed()
                    && (!(user instanceof ServerPlayer us) || us.canHarmPlayer(p));
        }
        return true;
    }

    /** 判断 e 是否算作 user 的敌人。 */
    public static boolean enemy(LivingEntity user, LivingEntity e) {
        if (e == user || !e.isAlive() || e.isSpectator() || Aim.isAlly(e, user)) return false;
        if (e instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
        LivingEntity owner = Minions.owner(e);
        if (owner == user || (e instanceof OwnableEntity pet && pet.getOwner() == user)) return false;
        // Hostility counts if FightMode.hit reports it, if either side is a Mob targeting the
        // other, or if e hurt the caster within the last 200 ticks.
        boolean fightingUs = FightMode.hit(e, user)
                || (e instanceof Mob m && m.getTarget() == user)
                || (user instanceof Mob um && um.getTarget() == e)
                || (user.getLastHurtByMob() == e && user.tickCount - user.getLastHurtByMobTimestamp() <= 200);
        // For a player caster, only PvP rules and FightMode.hit in either direction count against
        // another player; targeting and recent hurt do not.
        if (e instanceof Player player) {
            if (!(user instanceof Player)) return fightingUs;
            if (!(user.level() instanceof ServerLevel sl) || !sl.isPvpAllowed()) return false;
            if (user instanceof ServerPlayer us && !us.canHarmPlayer(player)) return false;
            return FightMode.hit(player, user) || FightMode.hit(user, player);
        }
        // A non-player that is fighting the caster is always an enemy, even if it is owned or
        // neutral.
        if (fightingUs) return true;
        // Cursed spirit casters punch only what is already fighting them.
        if (user instanceof CursedSpirit) return false;
        if (user instanceof SorcererNpc npc) return NpcRelations.hunts(npc, e) && !(e instanceof Player);
        // Others' minions and tamed pets are spared unless they are fighting the caster.
        if (owner != null || (e instanceof OwnableEntity pet && pet.getOwner() != null)) return false;
        // Otherwise hostile mobs count as enemies, except neutral ones such as those that only
        // attack when provoked.
        return e instanceof Enemy && !(e instanceof NeutralMob);
    }
}
