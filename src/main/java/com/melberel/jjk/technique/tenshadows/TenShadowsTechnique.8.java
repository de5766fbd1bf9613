package com.melberel.jjk.technique.tenshadows;

import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.entity.shikigami.ShikigamiKind;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.sorcerer.Progression;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Hits;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class TenShadowsTechnique extends CursedTechnique {

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** Entity UUID -> game tick until which it counts as sunk into the shadows. */
    private static final Map<UUID, Long> SUNK = new HashMap<>();

    /** Inert silhouettes take no damage. */
    static class SilhouetteBehavior implements Shikigami.Behavior {
        @Override
        public float onHurt(Shikigami s, ServerLevel l, net.minecraft.world.damagesource.DamageSource src, float dmg) {
            return 0;
        }
    }

    /** A hand of shadow drags an intruder underfoot. */
    private static void grabHand(DomainManager.Domain d, LivingEntity victim) {
        ServerLevel level = d.level;
        BlockPos s = d.surface(victim.getX(), victim.getZ());
        // With no surface below the victim, there is no grab and no effect.
        if (s == null) return;
        Vec3 ground = new Vec3(victim.getX(), s.getY(), victim.getZ());
        ShadowFx.pool(level, ground, 1.2, 44, false);
        ShadowFx.splash(level, ground, 0.6, 14, 0.32f);
        com.melberel.jjk.fx.Sfx.play(level, ground, GARDEN_GRAB, 1.2f);
        com.melberel.jjk.util.Scheduler.later(6, () -> {
            // The grab only lands if the victim is still alive and inside the domain 6 ticks
            // later.
            if (!victim.isAlive() || !d.contains(victim.position())) return;
            ShadowFx.splash(level, victim.position(), 0.45, 10, 0.30f);
            com.melberel.jjk.util.Stun.apply(victim, 16);
            victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 3));
            com.melberel.jjk.util.Aim.push(victim, new Vec3(0, -0.4, 0));
        });
    }

    /** The Shadow Garden's per-tick effects. */
    private static void gardenTick(DomainManager.Domain d, LivingEntity owner,
                                   List<LivingEntity> inside) {
        ServerLevel level = d.level;
        SorcererData data = owner.getData(ModAttachments.SORCERER);
        RandomSource r = level.getRandom();
        int age = d.activeAge();

        // Every second, clear all Ten Shadows cooldowns.
        if (age % 20 == 0) {
            for (MoveRef ref : data.allMoves()) {
                if (ref.tech().equals("ten_shadows") && data.cooldown(ref.key()) > 0)
                    data.setCooldown(ref.key(), 0);
            }
        }

        // Surface breathing: slow widening rings around each player inside.
        if (age % 5 == 0) {
            for (ServerPlayer sp : level.players()) {
                if (!d.contains(sp.position())) continue;
                BlockPos s = d.surface(sp.getX(), sp.getZ());
                // With no surface below, the ripple plane falls back to one block above the
                // domain's ground level.
                double y = s != null ? s.getY() : d.groundY() + 1;
                Vec3 plane = new Vec3(sp.getX(), y + 0.04, sp.getZ());
                Fx.disc(level, ShadowFx.ripple(1.2 + r.nextDouble(), 30), plane, 9, 2, 0);
                if (age % 15 == 0)
                    Fx.disc(level, Fx.particle(FxKind.GLOW).color(0x2A2444).size(0.30f, 1.4f)
                            .life(40).flat(UP).hold().drag(0).build(), plane.add(0, 0.01, 0), 10, 1, 0);
            }
        }
        if (age % 50 == 0)
            Fx.sound(level, d.center, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 2.0f, 0.4f);
        if (age % 70 == 35)
            Fx.sound(level, d.center, SoundEvents.SCULK_CLICKING, 1.5f, 0.5f);

        // Intruders drag through knee-deep shadow.
        if (age % 10 == 0) {
            for (LivingEntity e : inside) {
                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 25, 3));
                Aim.addPush(e, new Vec3(0, e.onGround() ? -0.2 : -0.8, 0));
                Fx.one(level, ShadowFx.ripple(1.1, 14),
                        e.position().add(0, 0.06, 0), Vec3.ZERO);
                Fx.ring(level, ShadowFx.drip(), e.position().add(0, 0.3, 0),
                        UP, 0.45, 5, 0.02f);
            }
        }
        if (age % 50 == 10) { // shadow hands grab up to four intruders
            int n = 0;
            for (LivingEntity e : inside) {
                // The counter is checked before it is incremented, so exactly the first four
                // entities in the list are grabbed.
                if (n++ >= 4) break;
                grabHand(d, e);
            }
        }

        // Circling silhouettes: a brief shape turns in the depths — never acts.
        if (age % 90 == 60) {
            int alive = 0;
            for (Entity e : gardenEntities(d)) {
                if (e instanceof Shikigami && !e.isRemoved()) alive++;
            }
            // New silhouettes stop appearing once two shikigami are alive in the garden. The kind
            // cycles once per 90-tick period.
            if (alive < 2) {
                com.melberel.jjk.entity.shikigami.ShikigamiKind[] kinds = {
                        com.melberel.jjk.entity.shikigami.ShikigamiKind.MAX_ELEPHANT,
                        com.melberel.jjk.entity.shikigami.ShikigamiKind.GREAT_SERPENT,
                        com.melberel.jjk.entity.shikigami.ShikigamiKind.DIVINE_DOG_TOTALITY,
                        com.melberel.jjk.entity.shikigami.ShikigamiKind.NUE,
                        com.melberel.jjk.entity.shikigami.ShikigamiKind.TOAD};
                silhouette(d, owner,
                        kinds[(int) ((age / 90) % kinds.length)],
                        r.nextDouble() * Math.PI * 2);
            }
        }

        // Every 8s a shadow double of the owner rises nearby and sinks again after ~3s.
        if (age % 160 == 80 && owner instanceof ServerPlayer sp) {
            d.scatter(1, d.radius * 0.2, d.radius * 0.7, (pos, rnd) -> {
                Vec3 at = Vec3.atBottomCenterOf(pos);
                ShadowClone clone = ShadowClone.of(sp, at, rnd.nextFloat() * 360f, 80);
                if (clone == null) return;
                gardenEntities(d).add(clone);
                ShadowFx.pool(level, at, 0.9, 30, false);
                ShadowFx.emerge(level, clone, at, 12, false, null);
                com.melberel.jjk.util.Scheduler.later(64, () -> { if (!clone.isRemoved()) ShadowFx.sink(level, clone, 12, clone::discard); });
            });
        }

        // Removed entities are pruned here each tick, so the counts taken from this list only
        // include live entities.
        gardenEntities(d).removeIf(Entity::isRemoved);
        ambushTick(d);
    }

    /** Domain closes: garden entities sink away and the floor drains. */
    private static void gardenClose(DomainManager.Domain d, @Nullable LivingEntity owner) {
        ServerLevel level = d.level;
        for (Entity e : gardenEntities(d)) {
            if (e.isRemoved()) continue;
            ShadowFx.splash(level, e.position(), e.getBbWidth() * 0.5, 10, 0.30f);
            e.discard();
        }
        // Every tracked entity is discarded first and the list is then cleared, so nothing is left
        // tracked after the domain closes.
        gardenEntities(d).clear();
        Vec3 floor = new Vec3(d.center.x, d.groundY() + 0.06, d.center.z);
        Fx.one(level, Fx.particle(FxKind.RING).color(0x7A66F0).to(0x4A38A8)
                .size((float) d.radius / 0.8f, 0.20f).life(20).flat(UP).easeIn().build(),
                floor, Vec3.ZERO);
        Sfx.play(level, d.center, GARDEN_DRAIN, 2.5f);
        Sfx.play(level, d.center, SINK, 2.5f, 0.6f);
    }

    // --- shadow dodge ---------------------------------------------------------

    private record Roll(long time, int attacker, boolean dodged) {}
    private static final Map<UUID, Roll> ROLLS = new HashMap<>();

    /** Game tick of each user's last dodge. */
    private static final Map<UUID, Long> LAST_DODGE = new HashMap<>();
    /** Chance a hit within the garden is dodged. */
    public static final float DODGE_CHANCE = 0.25f;

    /** The user's own Chimera Shadow Garden, if it is ready, in the user's level
        and the user stands inside it. */
    @org.jetbrains.annotations.Nullable
    static DomainManager.Domain ownGarden(LivingEntity user) {
        DomainManager.Domain d = DomainManager.domainOf(user);
        if (d != null && "chimera_shadow_garden".equals(d.spec.id)
                && d.ready() && d.level == user.level() && d.contains(user.position()))
            return d;
        return null;
    }

    /** Rolls whether a hit on the user inside their own garden is dodged through
        the shadows. */
    static boolean gardenDodge(LivingEntity user, DamageSource source, float dmg) {
        // Client-side calls, zero or negative damage, and levels that are not server levels never
        // dodge and leave no roll behind.
        if (dmg <= 0 || user.level().isClientSide() || !(user.level() instanceof ServerLevel level))
            return false;
        Entity attacker = source.getEntity() != null ? source.getEntity() : source.getDirectEntity();
        // Self-inflicted damage, damage with no source entity, and damage that bypasses
        // invulnerability can never be dodged.
        if (attacker == null || attacker == user || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY))
            return false;
        DomainManager.Domain d = ownGarden(user);
        if (d == null) return false;

        // One roll per hit: repeat calls in the same tick from the same attacker
        // read the earlier answer back.
        long now = level.getGameTime();
        Roll last = ROLLS.get(user.getUUID());
        // A repeat call is only treated as the same hit when both the tick and the attacker's
        // entity id match; a different attacker in the same tick gets a fresh roll and overwrites
        // this entry.
        if (last != null && last.time == now && last.attacker == attacker.getId())
            return last.dodged;
        // No chain-dodging: at least 6 ticks between dodges.
        Long lastDodge = LAST_DODGE.get(user.getUUID());
        // The cooldown check runs before the random draw, so within 6 ticks of a dodge no random
        // number is consumed. Example: a dodge at tick 100 blocks further dodges until tick 106.
        boolean dodged = (lastDodge == null || now - lastDodge >= 6)
                && level.getRandom().nextFloat() < DODGE_CHANCE;
        // Every roll is stored, including misses, so later calls for the same hit return the same
        // miss instead of rolling again.
        ROLLS.put(user.getUUID(), new Roll(now, attacker.getId(), dodged));
        if (dodged) {
            LAST_DODGE.put(user.getUUID(), now);
            shadowDodge(user, d, attacker);
        }
        return dodged;
    }

    /** A spot to surface at: open standing room inside the ward, away from the
        user and not on top of the attacker. */
    @org.jetbrains.annotations.Nullable
    private static Vec3 dodgeSpot(LivingEntity user, DomainManager.Domain d, Entity attacker) {
        ServerLevel level = d.level;
        RandomSource r = level.getRandom();
        // At most 12 candidates are tried. Only the first four may aim past the attacker, each
        // with a 40% chance; every other try picks a random point between 15% and 85% of the
        // radius from the center.
        for (int i = 0; i < 12; i++) {
            Vec3 want;
            if (i < 4 && r.nextFloat() < 0.4f) {
                Vec3 away = flat(attacker.position().subtract(user.position()));
                // The point lies 2.5 to 3.5 blocks beyond the attacker, on the side facing away
                // from the user.
                want = attacker.position().add(away.scale(2.5 + r.nextDouble()));
            } else {
                double a = r.nextDouble() * Math.PI * 2;
                double dist = d.radius * (0.15 + r.nextDouble() * 0.7);
                want = new Vec3(d.center.x + Math.cos(a) * dist, d.groundY(),
                        d.center.z + Math.sin(a) * dist);
            }
            BlockPos s = d.surface(want.x, want.z);
            if (s == null) continue;
            Vec3 stand = Vec3.atBottomCenterOf(s);
            // Spots within 5.5 blocks of the user are rejected, so every dodge that finds a spot
            // moves the user a real distance.
            if (stand.distanceTo(user.position()) < 5.5) continue; // not back in their lap
            if (stand.distanceTo(attacker.position()) < 2.0) continue;
            BlockPos below = s.below();
            // The two blocks at the surface and above must have no collision shape and the block
            // below must have one, so the user stands on solid ground with head room. The final
            // check keeps the spot inside the domain at roughly waist height.
            if (level.getBlockState(s).getCollisionShape(level, s).isEmpty()
                    && level.getBlockState(s.above()).getCollisionShape(level, s.above()).isEmpty()
                    && !level.getBlockState(below).getCollisionShape(level, below).isEmpty()
                    && d.contains(stand.add(0, 0.6, 0))) return stand;
        }
        return null;
    }

    private static void shadowDodge(LivingEntity user, DomainManager.Domain d, Entity attacker) {
        ServerLevel level = d.level;
        Vec3 from = user.position();
        Vec3 to = dodgeSpot(user, d, attacker);
        // Falling back to the starting position still plays the full sink and surface sequence, so
        // a failed search gives a dodge without any movement.
        if (to == null) to = from; // no spot found: resurface in place

        // Sink under, brief — then surface back in the ward somewhere.
        SUNK.put(user.getUUID(), level.getGameTime() + 8);
        Fx.pillar(level, ShadowFx.mist(0.7f, 18),
                from, 0.4, user.getBbHeight(), 6);
        ShadowFx.splash(level, from, 0.6, 18, 0.35f);
        ShadowFx.pool(level, from, 1.1, 16, false);
        Sfx.play(level, from, SINK, 1.0f, 1.1f);

        Fx.streaks(level, from.add(0, 0.12, 0), to.add(0, 0.12, 0), 0x4A38A8, 8);
        ShadowFx.pool(level, to, 1.2, 20, false);
        final Vec3 dest = to;
        // Surface one tick later.
        com.melberel.jjk.util.Scheduler.later(1, () -> {
            if (!user.isAlive()) return;
            user.teleportTo(dest.x, dest.y, dest.z);
            user.setDeltaMovement(Vec3.ZERO);
            ShadowFx.splash(level, dest, 0.7, 20, 0.40f);
            Fx.one(level, ShadowFx.rimRipple(2.2, 12, 0x7A66F0),
                    dest.add(0, 0.07, 0), Vec3.ZERO);
            Sfx.play(level, dest, RESURFACE, 1.0f);
        });

        // Mobs targeting the user may lose track of them.
        for (Mob m : level.getEntitiesOfClass(Mob.class, user.getBoundingBox().inflate(d.radius),
                mm -> mm.getTarget() == user)) {
            if (level.getRandom().nextBoolean()) m.setTarget(null);
        }
        if (java.lang.Boolean.getBoolean("jjk.autotest") || com.melberel.jjk.JJK.LOGGER.isDebugEnabled())
            com.melberel.jjk.JJK.devLog("[Garden] dodge {} d={}", user.getName().getString(), String.format("%.1f", from.distanceTo(dest)));
    }

    // --- garden ambush --------------------------------------------------------

    /** A pending ambush: the move to replay on a marked victim once it is due. */
    private record Ambush(String move, LivingEntity victim, float damage, long due) {}

    private static List<Ambush> ambushes(DomainManager.Domain d) {
        return (List<Ambush>) d.extra.computeIfAbsent("ten_shadows_ambush", k -> new ArrayList<>());
    }

    private static Map<String, Long> ambushClock(DomainManager.Domain d) {
        return (Map<String, Long>) d.extra.computeIfAbsent("ten_shadows_ambush_at", k -> new HashMap<>());
    }

    /** A move's weight, for scaling the ambush's hit: its cost when it has
        one, otherwise 3.5 times its sustain. */
    private static float moveDamage(Move m) {
        // Example: a cost of 0 and a sustain of 4 give a weight of 14. The scale then gives about
        // 1.2 × 14^0.72 ≈ 8.3, and the result is clamped to the range 2 to 90. A move with neither
        // cost nor sustain does no ambush damage.
        float cost = m.cost() > 0 ? m.cost() : m.sustain() * 3.5f;
        if (cost <= 0) return 0;
        return Math.max(2.0f, Math.min(90.0f, 1.20f * (float) Math.pow(cost, 0.72)));
    }

    /** When the owner casts a Ten Shadows move in the garden (at most once per
        40 ticks per move), the nearest enemies inside are marked and the move
        strikes them from the shadows a few ticks later, staggered. Damage
        scales with the move's weight and the caster's power. */
    static void gardenOwnerCast(DomainManager.Domain d, LivingEntity caster,
                                        CursedTechnique t, Move m, float charge) {
        if (!"ten_shadows".equals(t.id()) || m.id().equals("mahoraga")
                || m.id().equals("shadow_sink")) return;
        ServerLevel level = d.level;
        long now = level.getGameTime();
        Map<String, Long> clock = ambushClock(d);
        Long last = clock.get(m.id());
        // Moves are throttled one by one through the domain's own clock map, so two different
        // moves can both mark targets in the same tick.
        if (last != null && now - last < 40) return;
        clock.put(m.id(), now);
        // Mark enemies already in the ward.
        List<LivingEntity> victims = new ArrayList<>();
        for (LivingEntity e : Aim.around(level, d.center, d.radius, caster)) {
            // The victim's position is lifted by 0.1 here and again in ambushTick, so the
            // containment test matches at both places.
            if (!d.contains(e.position().add(0, 0.1, 0)) || !d.affects(e)) continue;
            if (Aim.isAlly(e, caster) || e instanceof Shikigami || e instanceof ShadowClone) continue;
            if (e instanceof ServerPlayer sp && (sp.isCreative() || sp.isSpectator())) continue;
            victims.add(e);
        }
        // Nearest to the caster first.
        victims.sort(Comparator.comparingDouble(e -> e.distanceToSqr(caster)));
        int cap = m.id().equals("totality") ? 3 : 8; // showpieces mark fewer foes
        float power = caster.hasData(ModAttachments.SORCERER)
                ? Progression.power(caster.getData(ModAttachments.SORCERER)) : 1f;
        // Power is floored at 0.5, so a weak caster still deals at least half of 60% of the move's
        // weight. Entities with no sorcerer data use a power of 1.
        float dmg = 0.60f * moveDamage(m) * Math.max(0.5f, power);
        int i = 0;
        for (LivingEntity v : victims) {
            if (i >= cap) break;
            // Strikes are staggered by 2 ticks each, starting 3 ticks out: victims 0, 1 and 2 are
            // due at now+3, now+5 and now+7.
            ambushes(d).add(new Ambush(m.id(), v, dmg, now + 3 + 2L * i));
            ShadowFx.pool(level, v.position(), 1.2, 24, false);
            Fx.one(level, ShadowFx.rimRipple(1.4, 10, 0x7A66F0),
                    v.position().add(0, 0.07, 0), Vec3.ZERO);
            i++;
        }
        if (i > 0) com.melberel.jjk.JJK.devLog("[Garden] ambush {} x{}", m.id(), i);
    }

    private static void ambushTick(DomainManager.Domain d) {
        List<Ambush> list = ambushes(d);
        if (list.isEmpty()) return;
        long now = d.level.getGameTime();
        int alive = 0;
        // Only inert shikigami tagged "ambush" are counted, so silhouettes and clones do not use
        // up the cap of 8.
        for (Entity e : gardenEntities(d)) {
            if (e instanceof Shikigami s && s.isNoAi() && "ambush".equals(s.state.getStringOr("garden", ""))) alive++;
        }
        var it = list.iterator();
        while (it.hasNext()) {
            Ambush a = it.next();
            if (a.due > now) continue;
            // A victim that is dead or has left the domain is dropped for good once its ambush
            // comes due.
            if (!a.victim.isAlive() || !d.contains(a.victim.position().add(0, 0.1, 0))) { it.remove(); continue; }
            boolean summon = a.move.equals("divine_dogs") || a.move.equals("totality");
            // Summon ambushes over the cap stay in the list and are retried every tick. A
            // non-summon ambush further down the list can still fire in the meantime.
            if (summon && alive >= 8) continue; // wait until fewer ambush summons are out
            it.remove();
            if (summon) alive++;
            ambush(d, a);
        }
    }

    /** Resolve one marked ambush — the gathered shade takes its shape and strikes.
        Summons are spawned inert and strike when the shape has emerged. */
    private static void ambush(DomainManager.Domain d, Ambush a) {
        ServerLevel level = d.level;
        LivingEntity owner = d.owner();
        LivingEntity v = a.victim;
        // With no owner, the ambush is already removed from the list, so it is lost and not
        // retried.
        if (owner == null) return;
        Vec3 at = v.position();
        var src = ModDamage.source(level, ModDamage.DOMAIN, owner, owner);
        float dmg = a.damage;
        ShadowFx.splash(level, at, 0.6, 16, 0.40f); // the shade gathers
        switch (a.move) {
            case "divine_dogs", "totality" -> {
                boolean big = a.move.equals("totality");
                var kind = big ? ShikigamiKind.DIVINE_DOG_TOTALITY
                        : (v.getId() % 2 == 0 ? ShikigamiKind.DIVINE_DOG_WHITE : ShikigamiKind.DIVINE_DOG_BLACK);
                Vec3 side = flat(at.subtract(d.center)).scale(big ? 1.6 : 0.9);
                Vec3 base = at.subtract(side); // offset toward the domain center
                // Spawn inert below ground, facing the mark.
                Shikigami s = Shikigami.summon(kind, owner, base.subtract(0, 1.6, 0), 30, new SilhouetteBehavior());
                s.setNoAi(true);
                s.noPhysics = true;
                s.state.putString("garden", "ambush");
                float yaw = yawTo(base, at);
                s.setYRot(yaw); s.setYHeadRot(yaw); s.yBodyRot = yaw;
                gardenEntities(d).add(s);
                ShadowFx.emergeFrom(level, s, base.subtract(0, s.getBbHeight() + 0.2, 0), base.add(0, -0.15, 0), base.y, 4, big, () -> {
                    s.playSpecial(); // the bite, timed to the surfacing strike
                    if (v.isAlive()) {
                        Hits.noFrames(v);
                        Aim.hurt(v, src, big ? dmg * 1.5f : dmg);
                        v.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1));
                        Fx.burst(level, Fx.blood(1.0f), v.position().add(0, v.getBbHeight() * 0.6, 0), 8, 0.2f);
                    }
                    Sfx.play(level, at, big ? TOTALITY_ROAR : BITE, big ? 0.9f : 0.9f);
                    com.melberel.jjk.util.Scheduler.later(12, () -> { if (!s.isRemoved()) ShadowFx.sink(level, s, 8, s::discard); });
                });
            }
            case "toad" -> {
                Fx.streaks(level, at.add(0, 0.05, 0), v.position().add(0, v.getBbHeight() * 0.6, 0), 0xD06A8A, 5);
                com.melberel.jjk.util.Stun.apply(v, 20);
                Sfx.play(level, at, TONGUE_LASH, 0.9f);
            }
            case "nue" -> {
                // The bolt starts at most 18 blocks above the victim and at most up to 70% of the
                // radius above the domain center.
                Vec3 top = at.add(0, Math.min(18.0, d.center.y + d.radius * 0.7 - at.y), 0);
                Fx.lightning(level, top, v.position().add(0, v.getBbHeight() * 0.5, 0), 0xBFD8FF, 0.6f, false);
                Aim.hurt(v, src, dmg); // rides the lightning — lands with the strike
                Sfx.play(level, at, NUE_STRIKE, 0.8f);
            }
            case "great_serpent" -> {
                ShadowFx.geyser(level, at, 1.2, 30, 0.7f);
                Fx.slash(level, v.position().add(0, v.getBbHeight() * 0.5, 0), UP, 0, 0x8A7AFF, 1.4f, 6);
                Aim.hurt(v, src, dmg * 1.3f);
                Aim.push(v, new Vec3(0, 0.75, 0));
                Sfx.play(level, at, SERPENT_ERUPT, 0.8f);
            }
            case "max_elephant" -> {
                Fx.one(level, ShadowFx.ripple(2.4, 16), at.add(0, 0.06, 0), Vec3.ZERO);
                ShadowFx.splash(level, at, 1.4, 30, 0.5f);
                Aim.hurt(v, src, dmg * 0.8f);
                Aim.push(v, new Vec3(0, -0.8, 0));
                Sfx.play(level, at, TORRENT, 0.8f);
            }
            case "rabbit_escape" -> {
                Fx.spawn(level, Fx.particle(FxKind.MOTE).color(0xF4F2F8).size(0.14f, 0.05f).life(22).gravity(-0.02f).drag(0.9f).build(), at.add(0, 0.4, 0), 18, 0.6, 0.12);
                if (v instanceof net.minecraft.world.entity.Mob m) m.setTarget(null);
                Sfx.play(level, at, RABBITS, 0.7f);
            }
            default -> {
                Aim.hurt(v, src, dmg);
                Sfx.play(level, at, EMERGE, 0.8f);
            }
        }
    }

    /** Passive: in the dark the user gains speed, and mobs hunting them from
        far enough away lose track. */
    private static void shadowStep(LivingEntity user, SorcererData d) {
        if (user.tickCount % 10 != 0 || !(user.level() instanceof ServerLevel level)) return;
        int light = level.getMaxLocalRawBrightness(BlockPos.containing(user.getEyePosition()));
        // Light above 7 at eye level ends the passive for this tick; the speed lasts 30 ticks and
        // is refreshed every 10 while in the dark.
        if (light > 7) return; // too bright for the shadows
        user.addEffect(new MobEffectInstance(MobEffects.SPEED, 30, 0, true, false, true));
        if (user.tickCount % 40 == 0) {
            Fx.smoke(level, user.position().add(0, 0.1, 0), 0x2A2238, 2, 0.3);
            Passive.trace(user, "shadow step (light " + light + ")");
        }
        // In the dark, targeting mobs beyond the grown range lose the user.
        if (user.tickCount % 20 == 0) {
            double lose = Passive.grow(d, 14f, 8f);
            for (var m : level.getEntitiesOfClass(net.minecraft.world.entity.Mob.class,
                    user.getBoundingBox().inflate(40), m -> m.getTarget() == user && m.distanceTo(user) > lose)) {
                m.setTarget(null);
                Passive.trace(user, "shadow step loses " + m.getName().getString());
            }
        }
    }
}
