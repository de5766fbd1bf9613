package com.melberel.jjk.entity.npc;

import com.melberel.jjk.ability.BlackFlash;
import com.melberel.jjk.entity.Minions;
import com.melberel.jjk.entity.ai.SmartAi;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.lore.LoreRules;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.idletransfiguration.IdleTransfigurationTechnique;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Destruction;
import com.melberel.jjk.util.FastRun;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.util.Stun;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Scripted set-piece moves that the generic AI can't make on its own:
 *
 * <ul>
 *   <li><b>Gojo</b>'s Red crater, detonated down onto the target;</li>
 *   <li><b>Todo</b>'s Boogie Woogie swaps followed by a finisher;</li>
 *   <li><b>Naoya</b>'s flurry of dashes around the target;</li>
 *   <li><b>Mahito</b>'s clones and their flanking;</li>
 *   <li><b>Yuji</b> letting Sukuna out for a short time when near death.</li>
 * </ul>
 */
public final class NpcScripts {
    private NpcScripts() {
    }

    static final String SWAP_CD = "jjk_swap_cd";
    static final String SWAP_SUKUNA = "jjk_swap_sukuna";
    public static final String SWAP_YUJI = "jjk_swap_yuji";
    public static final String SWAP_UNTIL = "jjk_swap_until";
    public static final String CLONE_UNTIL = "jjk_clone_until";
    static final String CLONE_CD = "jjk_clone_cd";
    static final String CLONE_OF = "jjk_clone_of";
    static final String CLONE_PREY = "jjk_clone_prey";
    // How long Sukuna stays out.
    public static final int SWAP_TICKS = 200; // 10s
    // Ticks before Yuji can let Sukuna out again.
    public static final int SWAP_COOLDOWN = 18000;
    // The swap is only considered below this fraction of health.
    public static final float SWAP_AT = 0.10f;
    public static final float SWAP_CHANCE = 0.5f;
    // Sukuna's health while he holds the body.
    public static final float SWAP_SUKUNA_HP = 260f;
    public static final double SWAP_SUKUNA_DAMAGE = -0.30;
    public static final double SWAP_WITNESS_RANGE = 32.0;
    // How long a Mahito clone lasts.
    public static final int CLONE_TICKS = 30 * 20;
    public static final int CLONE_COOLDOWN = 45 * 20;

    // Chance for one of Yuji's melee hits to become a Black Flash.
    public static final float YUJI_BLACK_FLASH = 0.15f;

    /// Damage multipliers for the lore matchups: transfigurers against vessels,
    /// and Gojo against Sukuna.
    public static float matchup(LivingEntity attacker, LivingEntity victim, float amount) {
        if (NpcPersonality.transfigurer(attacker) && vessel(victim)) amount *= 0.5f;
        if (gojo(attacker) && sukuna(victim)) amount *= 1.3f;
        if (sukuna(attacker) && gojo(victim)) amount *= 0.62f;
        return amount;
    }

    /// Yuji's melee hits may turn into a Black Flash, at most once every 40 ticks.
    public static float yujiMelee(SorcererNpc yuji, LivingEntity victim, float amount) {
        if (yuji.kind() != NpcKind.YUJI || victim == yuji) return amount;
        var tag = yuji.getPersistentData();
        long now = yuji.level().getGameTime();
        if (now < tag.getLongOr("jjk_bf_cd", 0L) || yuji.getRandom().nextFloat() >= YUJI_BLACK_FLASH) return amount;
        tag.putLong("jjk_bf_cd", now + 40);
        return BlackFlash.trigger(yuji, yuji.getData(ModAttachments.SORCERER), victim, amount);
    }

    static boolean vessel(LivingEntity e) {
        return e instanceof SorcererNpc n && n.kind() == NpcKind.YUJI || LoreRules.isVessel(e);
    }

    static boolean gojo(LivingEntity e) {
        return e instanceof SorcererNpc n && n.kind() == NpcKind.GOJO;
    }

    static boolean sukuna(LivingEntity e) {
        return e instanceof CursedSpirit cs && cs.kind() == SpiritKind.SUKUNA;
    }
    static final String SCRIPT_CD = "jjk_script_cd";

    static void tick(SorcererNpc npc, ServerLevel level, @Nullable LivingEntity t) {
        // Scripts are checked once a second, on the tick where tickCount % 20 == 3, and never
        // while the NPC is holding back or mid-swing.
        if (t == null || npc.tickCount % 20 != 3 || npc.personality().holdingBack() || npc.combat().swinging()) return;
        long now = level.getGameTime();
        var tag = npc.getPersistentData();
        if (now < tag.getLongOr(SCRIPT_CD, 0L)) return;
        double d = npc.distanceTo(t);
        // No scripted move against a target the NPC can't see.
        if (!npc.getSensing().hasLineOfSight(t)) return;
        boolean started = switch (npc.kind()) {
            // Against Toji the crater always fires; otherwise it's a one-in-six roll.
            case GOJO -> !npc.personality().toying() && d > 5 && d < 18
                    && (((t instanceof SorcererNpc o && o.kind() == NpcKind.TOJI) || npc.getRandom().nextInt(6) == 0))
                    && gojoCrater(npc, level, t);
            case TODO -> d < 12 && npc.getRandom().nextInt(4) == 0 && todoClap(npc, level, t);
            case NAOYA -> d < 10 && npc.getRandom().nextInt(4) == 0 && naoyaFrames(npc, level, t);
            default -> false;
        };
        // The cooldown is set only when a move actually started, so a failed range or chance roll
        // is tried again on the next check a second later.
        if (started) tag.putLong(SCRIPT_CD, now + switch (npc.kind()) { case GOJO -> 1800; case TODO -> 600; default -> 500; });
    }

    /** Red, held, and detonated downward onto the target. */
    public static boolean gojoCrater(SorcererNpc gojo, ServerLevel level, LivingEntity t) {
        // The target's position is captured now, so the blast lands where the target stood when
        // the charge began, even if it has moved since.
        Vec3 at = t.position();
        gojo.triggerAnim("action", "special");
        gojo.getNavigation().stop();
        Fx.gather(level, at.add(0, 1, 0), 0x2D6BFF, 6.0, 40, 14);
        Fx.sound(level, at, SoundEvents.BEACON_POWER_SELECT, 1.6f, 0.5f);
        Fx.sound(level, gojo.position(), SoundEvents.WARDEN_SONIC_CHARGE, 1f, 1.4f);
        Scheduler.later(14, () -> {
            // Gojo must still be alive and in the same level when the blast goes off 14 ticks
            // later; the target doesn't need to be.
            if (!gojo.isAlive() || gojo.level() != level) return;
            Vec3 c = at.add(0, 0.5, 0);
            Fx.flare(level, c, 0x2D6BFF, 6f, 18);
            Fx.vortex(level, Fx.dust(0xBFD8FF, 1.8f), c, 6, 80);
            Fx.shockwave(level, at.add(0, 0.1, 0), Fx.UP, 0x2D6BFF, 10, 22);
            Fx.sound(level, c, SoundEvents.GENERIC_EXPLODE.value(), 2.5f, 0.5f);
            Fx.sound(level, c, SoundEvents.WARDEN_SONIC_BOOM, 1.4f, 0.6f);
            // Everything within 7 blocks that isn't an ally is hurt, pulled in and slammed down.
            for (var e : level.getEntitiesOfClass(LivingEntity.class, new net.minecraft.world.phys.AABB(c, c).inflate(7), e -> e != gojo && e.isAlive() && !Aim.isAlly(e, gojo))) {
                double dd = e.position().distanceTo(c);
                // The box query returns everything in a 14-block cube; this trims it to a true
                // 7-block sphere.
                if (dd > 7) continue;
                // Damage falls off linearly with distance over 9 blocks, not 7, so the rim still
                // hurts: 22 at the centre, about 9.8 at 5 blocks, about 4.9 at 7.
                Aim.hurt(e, ModDamage.source(level, ModDamage.TECHNIQUE, gojo, gojo), (float) (22 * (1 - dd / 9)));
                Vec3 pull = c.subtract(e.position()).scale(0.25);
                // The pull is a quarter of the offset to the centre, with a fixed downward push.
                e.setDeltaMovement(pull.x, -0.4, pull.z);
                Stun.apply(e, 10);
            }
            // Crater sized to the distance between Gojo and the target, clamped to 7..14.
            var radius = gojo.position().distanceTo(at) + 3.0; // +3: rim always past the fight, even while strafing in
            // Example: with the target 6 blocks away the radius is 9; at 2 blocks it is raised to
            // 7, at 13 blocks it is capped at 14.
            Destruction.crater(level, at.add(0, 0.2, 0), Math.max(7, Math.min(14, radius)), 4.5, gojo.position(), 1.3);
        });
        return true;
    }

    /** Three Boogie Woogie swaps, then a finishing blow. */
    public static boolean todoClap(SorcererNpc todo, ServerLevel level, LivingEntity t) {
        todo.getNavigation().stop();
        // Swaps fire at ticks 0, 6 and 12. Each one reads both positions afresh, so every swap
        // trades whatever places the two hold at that moment.
        for (int i = 0; i < 3; i++) Scheduler.later(i * 6, () -> {
            if (!todo.isAlive() || !t.isAlive() || t.level() != level) return;
            Vec3 a = todo.position(), b = t.position();
            todo.triggerAnim("action", "special");
            // The clap.
            Fx.sound(level, a, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.6f, 1.8f);
            Fx.sound(level, a, SoundEvents.WOODEN_BUTTON_CLICK_ON, 1.4f, 0.6f);
            Fx.burst(level, Fx.dust(0xE8C547, 1.1f), a.add(0, 1.2, 0), 8, 0.15f);
            todo.teleportTo(b.x, b.y, b.z);
            t.teleportTo(a.x, a.y, a.z);
            Fx.streaks(level, a.add(0, 1, 0), b.add(0, 1, 0), 0xE8C547, 6);
        });
        // The finisher, after the last swap.
        Scheduler.later(20, () -> {
            if (!todo.isAlive() || !t.isAlive() || t.level() != level) return;
            // Land just short of the target, not inside its hitbox.
            Vec3 dir = t.position().subtract(todo.position()).multiply(1, 0, 1);
            Vec3 to = t.position().subtract(dir.lengthSqr() < 1e-4 ? Vec3.ZERO : dir.normalize().scale(1.2));
            todo.teleportTo(to.x, to.y, to.z);
            todo.getLookControl().setLookAt(t, 90f, 90f);
            todo.triggerAnim("action", "attack");
            float dmg = (float) todo.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE) * 1.6f;
            Aim.hurt(t, level.damageSources().mobAttack(todo), dmg);
            Aim.knockFrom(t, todo.position(), 1.4, 0.4);
            Fx.impact(level, t.position().add(0, 1, 0), 0xE8C547, 1.4f);
        });
        return true;
    }

    /** A flurry of five dashing strikes around the target. */
    public static boolean naoyaFrames(SorcererNpc naoya, ServerLevel level, LivingEntity t) {
        naoya.getNavigation().stop();
        Vec3 home = naoya.position();
        for (int i = 0; i < 5; i++) {
            final int n = i;
            Scheduler.later(i * 4, () -> {
                if (!naoya.isAlive() || !t.isAlive() || t.level() != level) return;
                // 1.2566... is 2π/5, so the five dashes are spread evenly around the target, with
                // up to 0.4 rad of jitter on each.
                double ang = n * 1.2566370614359172 + naoya.getRandom().nextDouble() * 0.4;
                Vec3 off = new Vec3(Math.cos(ang) * 1.6, 0, Math.sin(ang) * 1.6);
                BlockPos spot = SmartAi.safeSpotNear(level, naoya, BlockPos.containing(t.position().add(off)), 1);
                // If no safe spot is found, Naoya heads for the raw offset point anyway.
                Vec3 from = naoya.position(), to = spot != null ? Vec3.atBottomCenterOf(spot) : t.position().add(off);
                Fx.spawn(level, Fx.dust(0xC7E6FF, 1.3f), from.add(0, 1, 0), 10, 0.25, 0);
                // Dash with FastRun rather than teleporting.
                FastRun.run(naoya, to);
                naoya.getLookControl().setLookAt(t, 180f, 180f);
                naoya.triggerAnim("action", "attack");
                float dmg = (float) naoya.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE) * 0.6f;
                Aim.hurt(t, level.damageSources().mobAttack(naoya), dmg);
                Fx.sound(level, to, SoundEvents.PLAYER_ATTACK_SWEEP, 1f, 1.6f);
                Fx.streaks(level, from.add(0, 1, 0), to.add(0, 1, 0), 0xC7E6FF, 4);
            });
        }
        // Knock the target back and return to the starting point.
        Scheduler.later(22, () -> {
            if (naoya.isAlive() && naoya.level() == level) {
                if (t.isAlive()) Aim.knockFrom(t, naoya.position(), 1.0, 0.3);
                // Only run home if it is within 20 blocks.
                if (naoya.distanceToSqr(home) < 400) FastRun.run(naoya, home);
            }
        });
        return true;
    }

    /**
     * Per-tick upkeep for cursed spirits: clone expiry, healing and tactics,
     * the swapped-in Sukuna, and a wild Mahito splitting off clones.
     */
    public static void spiritTick(CursedSpirit cs, ServerLevel level) {
        var tag = cs.getPersistentData();
        long now = level.getGameTime();
        long clone = tag.getLongOr(CLONE_UNTIL, 0L);
        // Clones dissolve once their time is up.
        if (clone > 0 && now >= clone) { cs.dissolve(); return; }
        // Clones slowly reshape their wounds closed.
        if (clone > 0 && cs.tickCount % 20 == 3 && cs.getHealth() < cs.getMaxHealth())
            IdleTransfigurationTechnique.reshapeHeal(cs, cs.getMaxHealth() * 0.06f);
        // Re-plan clone movement every five ticks.
        if (clone > 0 && cs.tickCount % 5 == 2) cloneTactics(cs, level);
        // While Sukuna is swapped in, the wild-Mahito clone logic below never runs.
        if (isSwap(cs)) { swapSukunaTick(cs, level, now); return; }
        // Only a wild, unowned original Mahito makes clones.
        if (cs.kind() == SpiritKind.MAHITO && clone == 0 && !cs.isOwned() && cs.tickCount % 20 == 11) {
            LivingEntity t = cs.getTarget();
            // Once hurt and close to his target, a one-in-three chance per second.
            if (t != null && t.isAlive() && cs.distanceTo(t) < 16 && cs.getHealth() < cs.getMaxHealth() * 0.85f
                    && now >= tag.getLongOr(CLONE_CD, 0L) && cs.getRandom().nextInt(3) == 0) {
                // The cooldown is set before spawning, so it applies even if the clone fails to be
                // created.
                tag.putLong(CLONE_CD, now + CLONE_COOLDOWN);
                mahitoClone(cs, level, t);
            }
        }
    }

    // Per clone: the point it is walking to, and the target it should keep.
    private static final java.util.Map<CursedSpirit, net.minecraft.world.phys.Vec3> FLANK
            = new java.util.WeakHashMap<>();
    private static final java.util.Map<CursedSpirit, LivingEntity> WANT
            = new java.util.WeakHashMap<>();

    static void cloneTactics(CursedSpirit cs, ServerLevel level) {
        var tag = cs.getPersistentData();
        // An empty or malformed id gives null, so a clone whose original is gone falls back to its
        // remembered prey.
        Entity boss = uuidEntity(level, tag.getStringOr(CLONE_OF, ""));
        // The prey is the original's current target, or else the remembered one.
        LivingEntity prey = boss instanceof CursedSpirit m && m.getTarget() != null && m.getTarget().isAlive()
                ? m.getTarget()
                : uuidEntity(level, tag.getStringOr(CLONE_PREY, "")) instanceof LivingEntity le && le.isAlive() ? le : null;
        // The prey is stored again every pass, so a clone keeps its last target even after the
        // original dies or unloads.
        if (prey != null) tag.putString(CLONE_PREY, prey.getStringUUID());
        // A nearer foe within 10 blocks takes priority over the prey.
        LivingEntity other = null;
        // The search uses squared distance; 10*10 is the 10-block limit.
        double best = 10.0 * 10.0;
        for (var e : level.getEntitiesOfClass(LivingEntity.class, cs.getBoundingBox().inflate(10, 4, 10),
                e -> e != prey && e != boss && e.isAlive() && cloneFoe(cs, boss, e))) {
            double d = e.distanceToSqr(cs);
            if (d < best) { best = d; other = e; }
        }
        // A nearby foe replaces flanking completely: the flank point is dropped and the clone just
        // attacks.
        if (other != null) {
            FLANK.remove(cs);
            WANT.put(cs, other);
            if (cs.getTarget() != other) cs.setTarget(other);
            return;
        }
        if (prey == null) { FLANK.remove(cs); WANT.remove(cs); return; }
        WANT.put(cs, prey);
        if (cs.getTarget() != prey) cs.setTarget(prey);
        Vec3 face = prey.getLookAngle().horizontal();
        // A prey looking straight up or down has no horizontal facing; +Z is used so the normalize
        // below works.
        if (face.lengthSqr() < 1e-4) face = new Vec3(0, 0, 1);
        face = face.normalize();
        Vec3 off = cs.position().subtract(prey.position()).horizontal();
        double dist = off.length();
        // Behind means the clone's bearing from the prey is more than about 110° away from where
        // the prey faces, since the cosine is below -0.35.
        boolean behind = dist > 1e-3 && off.scale(1 / dist).dot(face) < -0.35;
        // Already behind and close: stop flanking and just fight.
        if (behind && dist < 3.2) { FLANK.remove(cs); return; }

        // Go around on whichever side the clone is already on; once level with
        // or behind the prey, head for the point behind it.
        Vec3 side = new Vec3(-face.z, 0, face.x);
        // side is the facing turned 90°, flipped to match the clone's side, so clones don't cut
        // across in front of the prey.
        if (off.dot(side) < 0) side = side.scale(-1);
        Vec3 back = prey.position().subtract(face.scale(2.2));
        // Example: a clone in front of the prey (dot >= 0.2) first goes to a point 3.2 to the side
        // and 0.8 back, and only then to the point 2.2 behind.
        Vec3 wp = behind || off.dot(face) < 0.2
                ? back
                : prey.position().add(side.scale(3.2)).subtract(face.scale(0.8));
        FLANK.put(cs, wp);
    }

    /// Re-applies the clone's chosen target and flank point after the target AI has run.
    public static void cloneSteer(CursedSpirit cs) {
        // This runs after the target AI, so a target it chose is overwritten by the clone's own
        // choice.
        LivingEntity want = WANT.get(cs);
        if (want != null && want.isAlive() && cs.getTarget() != want) cs.setTarget(want);
        Vec3 wp = FLANK.get(cs);
        if (wp == null) return;
        // 0.6 is a squared distance, about 0.77 blocks. Arriving clears the point so the clone
        // stops steering there.
        if (cs.position().distanceToSqr(wp) < 0.6) { FLANK.remove(cs); return; }
        cs.getMoveControl().setWantedPosition(wp.x, wp.y, wp.z, 1.35);
    }

    /// Where a clone is being walked to, or `null` if it isn't flanking.
    @Nullable
    public static Vec3 flankPoint(CursedSpirit cs) {
        return FLANK.get(cs);
    }

    /**
     * Whether a clone should attack this entity on its own: players and sorcerer
     * NPCs, and mobs targeting the original, the clone or another clone. Never
     * other Mahitos or minions allied with the original.
     */
    private static boolean cloneFoe(CursedSpirit cs, @Nullable Entity boss, LivingEntity e) {
        if (e == cs || e.isSpectator() || e instanceof Player p && p.isCreative()) return false;
        if (e instanceof CursedSpirit other) {
            // This check comes before the player test, so a Mahito is never a foe, whatever it is
            // doing.
            if (other.kind() == SpiritKind.MAHITO) return false;
            if (Minions.hasOwner(other) && boss != null && Aim.isAlly(other, boss)) return false;
        }
        if (e instanceof Player || e instanceof SorcererNpc) return true;
        // Other mobs only once they go after Mahito or his clones.
        if (e instanceof Mob m && m.getTarget() != null) {
            LivingEntity t = m.getTarget();
            return t == boss || t == cs || t instanceof CursedSpirit c && isClone(c);
        }
        return false;
    }

    @Nullable
    private static Entity uuidEntity(ServerLevel level, String id) {
        if (id.isEmpty()) return null;
        try { return level.getEntity(UUID.fromString(id)); } catch (IllegalArgumentException e) { return null; }
    }

    public static boolean isClone(CursedSpirit cs) {
        // Any positive expiry counts, even one in the past; spiritTick dissolves such clones on
        // their next tick.
        return cs.getPersistentData().getLongOr(CLONE_UNTIL, 0) > 0;
    }

    public static boolean isSwap(CursedSpirit cs) {
        return cs.getPersistentData().getLongOr(SWAP_UNTIL, 0) > 0;
    }

    /**
     * Spawns a short-lived, weaker copy of Mahito beside him, aimed at his target.
     */
    @Nullable public static CursedSpirit mahitoClone(CursedSpirit mahito, ServerLevel level, @Nullable LivingEntity target) {
        var c = ModEntities.spirit(SpiritKind.MAHITO).create(level, EntitySpawnReason.MOB_SUMMONED);
        if (c == null) return null;
        // Spawn to one side of him, not on top of him.
        Vec3 side = mahito.getLookAngle().multiply(1, 0, 1);
        // The look vector turned 90° horizontally; when Mahito looks straight up or down it falls
        // back to +X.
        side = side.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : new Vec3(-side.z, 0, side.x).normalize();
        BlockPos spot = SmartAi.safeSpotNear(level, mahito, BlockPos.containing(mahito.position().add(side.scale(1.5))), 2);
        Vec3 at = spot != null ? Vec3.atBottomCenterOf(spot) : mahito.position();
        c.snapTo(at.x, at.y, at.z, mahito.getYRot(), 0);
        // The expiry is stamped before addFreshEntity, so the clone is recognised as a clone from
        // its very first tick.
        c.getPersistentData().putLong(CLONE_UNTIL, level.getGameTime() + CLONE_TICKS);
        // A tenth of his health and a third of his base damage.
        c.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH)
                .setBaseValue(mahito.getMaxHealth() * 0.10);
        c.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE)
                .setBaseValue(mahito.getAttributeBaseValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE) * 0.3);
        // Health is set after the max is lowered, so the clone starts full at its new max.
        c.setHealth(c.getMaxHealth());
        // No techniques and no domain for the copy.
        var d = c.getData(ModAttachments.SORCERER);
        d.setMob(true);
        d.setAwakened(true);
        d.setTechniques(List.of());
        d.setDomainUnlocked(false);
        level.addFreshEntity(c);
        if (target != null) c.setTarget(target);
        // Remember the original and the prey for cloneTactics.
        c.getPersistentData().putString(CLONE_OF, mahito.getStringUUID());
        if (target != null) c.getPersistentData().putString(CLONE_PREY, target.getStringUUID());
        Fx.burst(level, Fx.dust(0x7FB0D8, 1.4f), at.add(0, 1, 0), 30, 0.25f);
        Fx.spawn(level, Fx.blood(0.8f), at.add(0, 1, 0), 10, 0.3, 0.05);
        Fx.sound(level, at, SoundEvents.SLIME_SQUISH, 1.4f, 0.6f);
        Fx.sound(level, at, SoundEvents.HONEY_BLOCK_BREAK, 1.2f, 0.5f);
        mahito.triggerAnim("action", "special");
        return c;
    }

    // ── the swap ──────────────────────────────────────────────

    /**
     * Rolls for letting Sukuna out when Yuji is badly hurt and fighting. A failed
     * roll puts the swap on a shorter cooldown.
     */
    static boolean maybeSwap(SorcererNpc yuji, ServerLevel level) {
        if (!mayLetOut(yuji, level)) return false;
        // Only at low health and with a target.
        if (yuji.getHealth() > yuji.getMaxHealth() * SWAP_AT || yuji.getTarget() == null) return false;
        var tag = yuji.getPersistentData();
        // A failed roll blocks another try for 1200 ticks; a successful swap sets the longer
        // SWAP_COOLDOWN inside swap().
        if (yuji.getRandom().nextFloat() >= SWAP_CHANCE) {
            tag.putLong(SWAP_CD, level.getGameTime() + 1200L);
            return false;
        }
        // If Sukuna can't be created, no cooldown is set and the call returns false.
        return swap(yuji, level) != null;
    }

    /// Whether Yuji may let Sukuna out at all right now.
    static boolean mayLetOut(SorcererNpc yuji, ServerLevel level) {
        if (yuji.kind() != NpcKind.YUJI || swapped(yuji)) return false;
        // A Yuji at 20 or more fingers, or one already transforming, never swaps.
        if (yuji.fingers() >= 20 || yuji.isTransforming()) return false;
        if (level.getGameTime() < yuji.getPersistentData().getLongOr(SWAP_CD, 0L)) return false;
        // Not while a named sorcerer is close by.
        return !namedSorcererNear(yuji, level);
    }

    /**
     * Whether a named sorcerer (other than Kogane and Riko) is within
     * {@link #SWAP_WITNESS_RANGE} of Yuji.
     */
    public static boolean namedSorcererNear(SorcererNpc yuji, ServerLevel level) {
        return !level.getEntitiesOfClass(SorcererNpc.class, yuji.getBoundingBox().inflate(SWAP_WITNESS_RANGE),
                n -> n != yuji && n.isAlive() && !n.kind().isGeneric() && n.kind().isSorcerer()
                        && n.kind() != NpcKind.KOGANE && n.kind() != NpcKind.RIKO).isEmpty();
    }

    /**
     * On a lethal hit, lets Sukuna out instead of dying, without the chance roll.
     */
    static boolean swapInsteadOfDying(SorcererNpc yuji, ServerLevel level) {
        if (!mayLetOut(yuji, level)) return false;
        // Health is set to 1 before swapping, so even if Sukuna fails to spawn Yuji survives the
        // lethal hit.
        yuji.setHealth(1f);
        return swap(yuji, level) != null;
    }

    /** Spawns Sukuna in Yuji's place for {@link #SWAP_TICKS}. */
    @Nullable public static CursedSpirit swap(SorcererNpc yuji, ServerLevel level) {
        var s = ModEntities.spirit(SpiritKind.SUKUNA).create(level, EntitySpawnReason.CONVERSION);
        if (s == null) return null;
        long now = level.getGameTime();
        // The cooldown is set only once creation has succeeded.
        yuji.getPersistentData().putLong(SWAP_CD, now + SWAP_COOLDOWN);
        Vec3 at = yuji.position();
        s.snapTo(at.x, at.y, at.z, yuji.getYRot(), 0);
        s.yBodyRot = yuji.getYRot();
        s.yHeadRot = yuji.getYRot();
        // Link Sukuna back to Yuji and set when he has to hand the body back.
        var st = s.getPersistentData();
        st.putString(SWAP_YUJI, yuji.getUUID().toString());
        st.putLong(SWAP_UNTIL, now + SWAP_TICKS);
        s.setVariant(5);
        s.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH)
                .setBaseValue(SWAP_SUKUNA_HP);
        s.setHealth(SWAP_SUKUNA_HP);
        // Sukuna in Yuji's body hits weaker than the full Sukuna.
        net.minecraft.world.entity.ai.attributes.AttributeInstance dmg =
                s.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE);
        // ADD_MULTIPLIED_TOTAL with -0.30 scales the final attack damage by 0.7. A transient
        // modifier with a fixed id replaces itself instead of stacking.
        if (dmg != null) dmg.addOrUpdateTransientModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                com.melberel.jjk.JJK.id("vessel_sukuna_damage"), SWAP_SUKUNA_DAMAGE,
                net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        // Sukuna must not despawn mid-swap, or Yuji would stay parked with no body to come back
        // from.
        s.setPersistenceRequired();
        level.addFreshEntity(s);
        if (yuji.getTarget() != null) s.setTarget(yuji.getTarget());
        // Remember which Sukuna has to hand the body back.
        yuji.getPersistentData().putString(SWAP_SUKUNA, s.getUUID().toString());
        // The Sukuna UUID is written before setSwapped, so yujiSwapTick always finds an id to look
        // up.
        yuji.setSwapped(true);
        Vec3 mid = at.add(0, 1.2, 0);
        Fx.burst(level, Fx.dust(0xD4182B, 2f), mid, 50, 0.4f);
        Fx.burst(level, Fx.dust(0x1A0608, 1.8f), mid, 35, 0.3f);
        Fx.spawn(level, ParticleTypes.LARGE_SMOKE, mid, 16, 0.5, 0.04);
        Fx.flare(level, mid, 0xD4182B, 4f, 16);
        Fx.sound(level, at, SoundEvents.WARDEN_HEARTBEAT, 2f, 0.6f);
        Fx.sound(level, at, SoundEvents.PIGLIN_BRUTE_ANGRY, 1.8f, 0.5f);
        return s;
    }

    public static boolean swapped(SorcererNpc yuji) {
        return yuji.isSwapped();
    }

    /** While swapped, Yuji follows Sukuna; once Sukuna is gone, Yuji comes back. */
    static void yujiSwapTick(SorcererNpc yuji, ServerLevel level) {
        String id = yuji.getPersistentData().getStringOr(SWAP_SUKUNA, "");
        CursedSpirit s = null;
        // A malformed id is treated the same as a missing Sukuna.
        try { if (!id.isEmpty() && level.getEntity(UUID.fromString(id)) instanceof CursedSpirit cs) s = cs; }
        catch (IllegalArgumentException ignored) {}
        // An unloaded or missing Sukuna ends the swap, with Yuji brought back at his own position.
        if (s != null && s.isAlive()) {
            // Keep Yuji parked at Sukuna's position.
            yuji.setPos(s.getX(), s.getY(), s.getZ());
            yuji.setDeltaMovement(Vec3.ZERO);
            return;
        }
        // Sukuna is dead or gone: bring Yuji back, and if Sukuna died, Yuji dies too.
        boolean died = s != null && s.isDeadOrDying();
        unswap(yuji, level, s != null ? s.position() : yuji.position());
        if (died) yuji.kill(level);
    }

    static void unswap(SorcererNpc yuji, ServerLevel level, Vec3 at) {
        yuji.getPersistentData().remove(SWAP_SUKUNA);
        yuji.setSwapped(false);
        yuji.teleportTo(at.x, at.y, at.z);
        // Yuji comes back with at least 40% of his health.
        yuji.setHealth(Math.max(yuji.getHealth(), yuji.getMaxHealth() * 0.4f));
        Fx.burst(level, Fx.dust(0xD4182B, 1.4f), at.add(0, 1.2, 0), 20, 0.25f);
        Fx.sound(level, at, SoundEvents.PLAYER_BREATH, 1.2f, 0.8f);
        Stun.apply(yuji, 20);
    }

    /**
     * Sukuna fights until the swap time runs out or he drops below a fifth of his
     * health, then hands the body back. Without a target he picks the nearest
     * player or sorcerer NPC.
     */
    private static void swapSukunaTick(CursedSpirit s, ServerLevel level, long now) {
        // Keep his domain on cooldown during the swap.
        var d = s.getData(ModAttachments.SORCERER);
        // Kept at no less than 40 every tick, so the domain never comes off cooldown while the
        // swap lasts.
        if (d.domainCooldown() < 40) d.setDomainCooldown(40);
        var tag = s.getPersistentData();
        // The 20% health exit hands the body back before Sukuna can die, so swapDied only runs on
        // a burst that takes him from above that line straight to death.
        if (now >= tag.getLongOr(SWAP_UNTIL, 0) || s.getHealth() < s.getMaxHealth() * 0.2f) {
            handBack(s, level);
            return;
        }
        LivingEntity t = s.getTarget();
        // The nearest player or sorcerer NPC is picked at most every 10 ticks. Swapped Yujis, and
        // players in creative or spectator mode, are left out.
        if (s.tickCount % 10 == 0 && (t == null || !t.isAlive())) {
            var near = level.getEntitiesOfClass(LivingEntity.class, s.getBoundingBox().inflate(20),
                    e -> e != s && e.isAlive() && !(e instanceof SorcererNpc n && n.isSwapped())
                            && (e instanceof SorcererNpc || e instanceof Player p && !p.isCreative() && !p.isSpectator()));
            near.sort(java.util.Comparator.comparingDouble(s::distanceTo));
            if (!near.isEmpty()) s.setTarget(near.getFirst());
        }
    }

    /** If the swapped-in Sukuna dies, Yuji is brought back and dies with him. */
    public static void swapDied(CursedSpirit s, ServerLevel level) {
        if (!isSwap(s)) return;
        String id = s.getPersistentData().getStringOr(SWAP_YUJI, "");
        try {
            // The isSwapped check keeps a Yuji already brought back by yujiSwapTick from being
            // unswapped and killed a second time.
            if (!id.isEmpty() && level.getEntity(UUID.fromString(id)) instanceof SorcererNpc yuji && yuji.isSwapped()) {
                unswap(yuji, level, s.position());
                yuji.kill(level);
            }
        }
        catch (IllegalArgumentException ignored) {}
    }

    /**
     * Ends the swap: removes Sukuna and brings Yuji back where Sukuna stood.
     */
    public static void handBack(CursedSpirit s, ServerLevel level) {
        String id = s.getPersistentData().getStringOr(SWAP_YUJI, "");
        Vec3 at = s.position();
        // SWAP_UNTIL is removed before discard, so the discarded entity no longer counts as a swap
        // for isSwap or swapDied.
        s.getPersistentData().remove(SWAP_UNTIL);
        Fx.spawn(level, Fx.dust(0x1A0608, 1.6f), at.add(0, 1, 0), 24, 0.4, 0.02);
        s.discard();
        // Yuji is placed where Sukuna stood, using the position saved before the discard.
        try { if (!id.isEmpty() && level.getEntity(UUID.fromString(id)) instanceof SorcererNpc yuji && yuji.isSwapped()) unswap(yuji, level, at); }
        catch (IllegalArgumentException ignored) {}
    }
}
