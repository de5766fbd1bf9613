/*
 * Connects the mod's systems to NeoForge game-bus events. Tick hooks drive players, mobs,
 * technique projectiles and the server-wide schedulers. Damage, effect, projectile, targeting and
 * death events are rewritten or cancelled using each entity's awakened sorcerer data. Incoming
 * damage passes through one ordered chain in onIncomingDamageBody: attacker modifiers, victim
 * technique hooks, lore and cursed-spirit rules, domain and armour scaling, then reinforcement and
 * passives. The chain ends either in a new amount or a cancelled hit. The private sorcerer helper
 * is the shared gate for all of this, while login, logout, dimension change, respawn and server
 * stop keep per-player and static state consistent.
 */
package com.melberel.jjk;

import com.melberel.jjk.ability.BlackFlash;
import com.melberel.jjk.ability.CursedArmor;
import com.melberel.jjk.ability.CursedWeapons;
import com.melberel.jjk.ability.MobSorcery;
import com.melberel.jjk.ability.Taijutsu;
import com.melberel.jjk.ability.TheZone;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.entity.ai.SmartAi;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.lore.LoreRules;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.sorcerer.GradeBody;
import com.melberel.jjk.sorcerer.Progression;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.EnvBuffs;
import com.melberel.jjk.technique.HollowWicker;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.technique.higuruma.Confiscation;
import com.melberel.jjk.technique.limitless.InfinityHold;
import com.melberel.jjk.technique.npconly.SoloForbiddenAreaTechnique;
import com.melberel.jjk.technique.projectionsorcery.FrameTrap;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Destruction;
import com.melberel.jjk.util.Guard;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.util.Stun;
import com.melberel.jjk.util.TempBlocks;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Game-bus event handlers.
 *
 * <p>Most handlers run through {@link Guard}; the larger bodies live in the named
 * {@code *Body} methods, which are what it wraps.
 */
public final class JJKEvents {

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Only server players are ticked, because PlayerTickEvent also fires for the client-side
        // copy of each player.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Guard.accept("SorcererManager.tick", player, SorcererManager::tick);
        // Runs after SorcererManager.tick so passives see the data as that tick left it; the data
        // comes from SorcererManager.data directly, without the awakened check that the sorcerer
        // helper applies.
        Guard.accept("Passive.tickAll", player,
                p -> Passive.tickAll(p, SorcererManager.data(p)));
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        Guard.accept("JJKEvents.onEntityTick", event, JJKEvents::onEntityTickBody);
    }

    private static void onEntityTickBody(EntityTickEvent.Post event) {
        // Server-side technique projectiles only get homing, and the early return keeps them out
        // of the mob logic below.
        if (event.getEntity() instanceof TechniqueProjectile p && !p.level().isClientSide()) {
            Aim.homeProjectile(p);
            return;
        }
        if (!(event.getEntity() instanceof Mob mob) || mob.level().isClientSide()
                || !mob.isAlive()) return;
        if (MobSorcery.isSorcerer(mob)) MobSorcery.tick(mob);
        // Smart AI covers only pathfinding mobs that are cursed spirits, shikigami, mob sorcerers,
        // or classes whose fully qualified name contains ".npc.".
        if (mob instanceof PathfinderMob pm && (mob instanceof CursedSpirit
                || mob instanceof com.melberel.jjk.entity.shikigami.Shikigami
                || mob.getClass().getName().contains(".npc.")
                || MobSorcery.isSorcerer(mob))) SmartAi.tick(pm);
        // The modulo is tested first, so the persistent-data lookup runs only on every twentieth
        // tick of the mob.
        if (mob.tickCount % 20 == 0 && mob.getPersistentData().contains("jjk_rival"))
            com.melberel.jjk.item.RivalryStickItem.tickRival(mob);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Scheduled tasks run first, then temporary blocks, destruction, stuns and domains, each
        // under its own Guard label.
        Guard.run("Scheduler.tick", Scheduler::tick);
        Guard.run("TempBlocks.tick", TempBlocks::tick);
        Guard.run("Destruction.tick", Destruction::tick);
        Guard.accept("Stun.tick", event.getServer(), Stun::tick);
        Guard.accept("DomainManager.tick", event.getServer(), DomainManager::tick);
    }

    /**
     * Drop all in-memory state when a server stops, so nothing stale carries over into the
     * next server start.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Domains collapse before schedulers and temporary blocks are cleared; Scheduler.clear and
        // the trailing reset calls are called directly rather than through Guard.
        Guard.run("DomainManager.collapseAll", DomainManager::collapseAll);
        Scheduler.clear();
        Guard.run("TempBlocks.clear", TempBlocks::clear);
        Guard.run("Destruction.clear", Destruction::clear);
        Guard.run("Stun.clear", Stun::clear);
        Guard.run("NightParade.stopAll", com.melberel.jjk.world.parade.NightParade::stopAll);
        Guard.run("FrameTrap.releaseAll",
                com.melberel.jjk.technique.projectionsorcery.FrameTrap::releaseAll);
        com.melberel.jjk.entity.boss.OuroborosDomain.reset();
        InfinityHold.reset();
        HollowWicker.reset();
        BlackFlash.reset();
        TheZone.reset();
    }

    @Nullable
    private static SorcererData sorcerer(@Nullable Entity e) {
        // Returns data only for a living entity that already has the attachment and has awakened.
        // A null input, a non-living entity, missing data and unawakened data all give null, so
        // callers read null as "not a sorcerer".
        if (e instanceof LivingEntity le && le.hasData(ModAttachments.SORCERER)) {
            SorcererData d = le.getData(ModAttachments.SORCERER);
            return d.awakened() ? d : null;
        }
        return null;
    }

    // -------------------------------------------------------------------------------------
    // The damage pipeline: this handler alone sets the final incoming damage amount, and
    // cancels the hit when the amount reaches zero.
    // -------------------------------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        Guard.accept("JJKEvents.onIncomingDamage", event, JJKEvents::onIncomingDamageBody);
    }

    private static void onIncomingDamageBody(LivingIncomingDamageEvent event) {
        DamageSource source = event.getSource();
        LivingEntity victim = event.getEntity();
        float amount = event.getAmount();
        // A hit counts as melee only when Aim calls it melee and the direct entity is the credited
        // entity, so a projectile from the same attacker does not count.
        boolean melee = Aim.isMelee(source) && source.getDirectEntity() == source.getEntity();

        // Attacker-side modifiers need a living attacker other than the victim, so self-inflicted
        // damage skips them.
        if (source.getEntity() instanceof LivingEntity attacker && attacker != victim) {
            // plain is fixed before any modifier. A plain hit skips the NPC scripted melee, Black
            // Flash, passives, technique outgoing hooks and forbidden-area scaling. It still goes
            // through matchup, the melee bonus, environment buffs and the frame trap.
            boolean plain = melee && Taijutsu.plain(attacker);
            // cursed weapons act on the hit unless a Taijutsu strike is in progress
            if (melee && !Taijutsu.striking(attacker))
                amount = CursedWeapons.onHit(attacker, victim, source, amount);
            // Matchup scaling applies to every hit from a living attacker, melee or not.
            amount = com.melberel.jjk.entity.npc.NpcScripts.matchup(attacker, victim, amount);
            // bare-handed NPC sorcerers hit with their scripted melee
            if (melee && !plain && attacker.getMainHandItem().isEmpty()
                    && attacker instanceof com.melberel.jjk.entity.npc.SorcererNpc sn)
                amount = com.melberel.jjk.entity.npc.NpcScripts.yujiMelee(sn, victim, amount);
            // Everything in this block needs the attacker to be an awakened sorcerer.
            SorcererData d = sorcerer(attacker);
            if (d != null) {
                // Only server players get the progression bonus and Black Flash; mob sorcerers
                // skip both.
                if (melee && attacker instanceof ServerPlayer sp) {
                    amount += Progression.meleeBonus(d);
                    // An empty main hand or an active Taijutsu strike counts as a fist, so Black
                    // Flash can also trigger on a weapon swing during a strike.
                    boolean fist = attacker.getMainHandItem().isEmpty() || Taijutsu.striking(attacker);
                    if (!plain && fist) amount = BlackFlash.onMeleeHit(sp, d, victim, amount);
                }
                // confiscation suppresses passives and any technique it strips
                boolean confiscated = Confiscation.active(attacker);
                // passives of every moveset in the loadout
                if (melee && !plain && !confiscated) amount = Passive.attackAll(attacker, d, victim, source, amount);
                // Techniques rewrite the amount in loadout order, each seeing the previous result;
                // one that Confiscation strips is skipped.
                if (!plain) for (CursedTechnique t : d.moveTechniques())
                    if (!Confiscation.strips(attacker, t)) amount = t.modifyOutgoingDamage(attacker, d, victim, source, amount);
                // The multiplier applies after the additive bonus and technique hooks, so it
                // scales them too: base 6 plus bonus 2 is 8, and a 1.5 buff makes 12.
                amount *= EnvBuffs.outgoing(attacker, d, victim, source);
                // forbidden-area scaling of outgoing damage
                if (!plain) amount *= SoloForbiddenAreaTechnique.outgoing(attacker, source);
            }
            // The frame trap runs for any living attacker, sorcerer or not, after all attacker
            // scaling.
            amount = FrameTrap.glassHit(attacker, victim, source, amount);   // projection-sorcery trap
        }
        SorcererData vd = sorcerer(victim);
        // Victim techniques run in loadout order and stop once the amount reaches zero, so a
        // technique that negates the hit keeps later ones from reacting.
        if (vd != null) for (CursedTechnique t : vd.moveTechniques()) {
            if (amount <= 0) break;
            if (!Confiscation.strips(victim, t))
                amount = t.modifyIncomingDamage(victim, vd, source, amount);
        }
        // Lore filtering comes after the victim's techniques and before the cursed-spirit shield,
        // so a technique's reduction feeds into it.
        amount = LoreRules.filterDamage(victim, source, amount);
        // innate shield: cursed spirits need cursed energy to harm (config)
        if (victim instanceof CursedSpirit && Config.CURSES_NEED_CE.get() && !exorcises(source)) {
            // With the config on, a non-exorcising source does nothing to a cursed spirit. An
            // exorcising source can still fall into the halving branch below.
            amount = 0f;
        } else if (victim instanceof CursedSpirit
                && !(source.getEntity() instanceof Player)
                && !(source.getEntity() instanceof CursedSpirit)
                && LoreRules.hasCursedEnergy(source.getEntity() == null ? victim : source.getEntity())
                && sorcerer(source.getEntity()) == null
                && !(source.getEntity() instanceof com.melberel.jjk.entity.shikigami.Shikigami)
                && !source.is(com.melberel.jjk.registry.ModDamage.TECHNIQUE)
                && !source.is(com.melberel.jjk.registry.ModDamage.SOUL)
                && !source.is(com.melberel.jjk.registry.ModDamage.DOMAIN)) {
            // Halving needs a source that carries cursed energy (the victim is checked when there
            // is no source entity). The source must not be a player, curse, sorcerer or shikigami,
            // and not technique, soul or domain damage; so 8 becomes 4.
            amount *= 0.5f;   // non-sorcerer sources that merely carry cursed energy deal half
        }

        // Saved so the check below can tell whether the domain altered the amount.
        float beforeDomain = amount;
        amount = DomainManager.modifyDamage(victim, source, amount);
        // Armour's domain multiplier applies only to a positive amount that the domain changed, or
        // to domain damage; other hits keep their value.
        if (amount > 0 && (amount != beforeDomain || source.is(com.melberel.jjk.registry.ModDamage.DOMAIN)))
            amount *= CursedArmor.domainMultiplier(victim);
        // Cursed-weapon incoming scaling runs for every victim, sorcerer or not, after domain
        // effects.
        amount = CursedWeapons.incoming(victim, amount);
        // Reinforcement reduces damage only for awakened sorcerer players.
        if (victim instanceof Player v && vd != null)
            amount = com.melberel.jjk.sorcerer.Reinforcement.reduce(v, vd, source, amount);
        // Victim passives are skipped once nothing is left to reduce, or while Confiscation is
        // active on the victim.
        if (vd != null && amount > 0 && !com.melberel.jjk.technique.higuruma.Confiscation.active(victim))
            amount = com.melberel.jjk.technique.Passive.hurtAll(victim, vd, source, amount);

        // A zero or negative result cancels the hit instead of passing a non-positive amount on.
        if (amount <= 0) event.setCanceled(true);
        else event.setAmount(amount);
    }

    /** Whether a damage source can hurt a cursed spirit; technique damage always does. */
    public static boolean exorcises(DamageSource source) {
        // These damage types exorcise no matter who dealt them.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) || source.is(ModDamage.TECHNIQUE)
                || source.is(ModDamage.SOUL) || source.is(ModDamage.DOMAIN)
                || source.is(ModDamage.BLACK_FLASH) || source.is(ModDamage.WORLD_SLASH)) return true;
        // cursed spirits and shikigami always hurt curses
        Entity by = source.getEntity();
        if (by instanceof com.melberel.jjk.entity.curse.CursedSpirit
                || by instanceof com.melberel.jjk.entity.shikigami.Shikigami) return true;
        // a cursed weapon exorcises whoever wields it
        net.minecraft.world.item.ItemStack w = source.getWeaponItem();
        // A weapon that CursedWeapons marks as exorcising counts before the sorcerer tests, so
        // even a heavenly body passes with one; it needs a credited entity for its level.
        if (w != null && !w.isEmpty() && by != null && CursedWeapons.exorcises(by.level(), w))
            return true;
        // Damage with no entity and none of the types above cannot exorcise.
        if (by == null) return false;
        // awakened sorcerers exorcise; a heavenly body does not, short of a cursed weapon
        if (by instanceof Player p) {
            // A player exorcises only with awakened sorcerer data that is not heavenly.
            SorcererData d = sorcerer(p);
            return d != null && d.awakened() && !d.heavenly();
        }
        SorcererData d = sorcerer(by);
        // Other entities exorcise with sorcerer data that is not heavenly.
        return d != null && !d.heavenly() && (d.mob() || d.awakened());
    }

    // -------------------------------------------------------------------------------------
    // Post-damage: cursed weapons, casting, knockback.
    // -------------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onDamaged(LivingDamageEvent.Post event) {
        Guard.accept("JJKEvents.onDamaged", event, JJKEvents::onDamagedBody);
    }

    private static void onDamagedBody(LivingDamageEvent.Post event) {
        LivingEntity victim = event.getEntity();
        // Cursed weapons get the damage before any reduction. Casting gets the larger of inflicted
        // and health damage, the amount actually taken.
        CursedWeapons.onHurt(victim, event.getOriginalDamage());
        // casting reacts to the damage actually taken
        if (!victim.level().isClientSide())
            Casting.onHurt(victim, event.getSource(),
                    Math.max(event.getInflictedDamage(), event.getHealthDamage()));
        // Extra knockback is only for direct melee hits on the server from another living entity.
        if (!victim.level().isClientSide()
                && event.getSource().getEntity() instanceof LivingEntity attacker
                && attacker != victim && Aim.isMelee(event.getSource())
                && event.getSource().getDirectEntity() == attacker) {
            // sorcerer strikes shove harder, scaling with their notch, capped
            SorcererData ad = sorcerer(attacker);
            // Non-sorcerers add 0.15; sorcerers add 0.25 plus 0.006 per notch above 5, with that
            // extra capped at 0.45, all times the config multiplier. Notch 30 gives 0.25 + 0.15 =
            // 0.40; notch 100 would add 0.57 but caps at 0.70.
            double push = (ad == null ? 0.15
                    : (0.25 + Math.min(0.45, Math.max(0, ad.notch() - 5) * 0.006)))
                    * Config.KNOCKBACK_MULTIPLIER.get();
            // no extra shove while a Taijutsu strike is in progress
            boolean jujutsu = Taijutsu.striking(attacker);
            // Scheduled one tick later, so the velocity it reads already holds the knockback it
            // extends.
            if (!jujutsu) com.melberel.jjk.util.Scheduler.later(1, () -> {
                net.minecraft.world.phys.Vec3 v = victim.getDeltaMovement();
                if (!victim.isAlive() || v.horizontalDistanceSqr() <= 0.01) return; // no knockback to extend
                // Only horizontal motion gets the push; upward motion is halved and downward kept,
                // so velocity (0.4, 0.3, 0) with push 0.25 becomes (0.65, 0.15, 0).
                net.minecraft.world.phys.Vec3 h = v.horizontal().normalize();
                Aim.push(victim, new net.minecraft.world.phys.Vec3(
                        v.x + h.x * push, v.y > 0 ? v.y * 0.5 : v.y, v.z + h.z * push));
            });
        }
    }

    /** Blocks effects that poison-proof entities, domains or a sorcerer's passives ward off. */
    @SubscribeEvent
    public static void onEffect(net.neoforged.neoforge.event.entity.living.MobEffectEvent.Applicable event) {
        Holder<MobEffect> effect = event.getEffectInstance().getEffect();
        // The ternary binds looser than ||, so poison or wither is blocked only when poisonProof
        // agrees, and any other effect gives false here.
        if (effect.is(net.minecraft.world.effect.MobEffects.POISON)
                || effect.is(net.minecraft.world.effect.MobEffects.WITHER)
                ? LoreRules.poisonProof(event.getEntity()) : false) {
            event.setResult(net.neoforged.neoforge.event.entity.living.MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
            return;
        }
        // nausea, blindness and darkness don't take hold inside a domain
        if ((effect.is(net.minecraft.world.effect.MobEffects.NAUSEA)
                || effect.is(net.minecraft.world.effect.MobEffects.BLINDNESS)
                || effect.is(net.minecraft.world.effect.MobEffects.DARKNESS))
                && event.getEntity().level() instanceof ServerLevel sl
                && DomainManager.at(sl, event.getEntity().position()) != null) {
            event.setResult(net.neoforged.neoforge.event.entity.living.MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
            return;
        }
        // Passive wards are checked only on the server, after the poison and domain rules.
        SorcererData d = event.getEntity().level().isClientSide()
                ? null : sorcerer(event.getEntity());
        if (d != null && Passive.wards(event.getEntity(), d, effect))
            event.setResult(net.neoforged.neoforge.event.entity.living.MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
    }

    /** Lets a victim's techniques stop an incoming projectile. */
    @SubscribeEvent
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        // Technique projectiles are never intercepted here; only other projectiles hitting an
        // awakened sorcerer can be stopped.
        if (event.getProjectile() instanceof TechniqueProjectile) return;
        if (!(event.getRayTraceResult() instanceof EntityHitResult hit)
                || !(hit.getEntity() instanceof LivingEntity victim)) return;
        SorcererData d = sorcerer(victim);
        if (d == null) return;
        // Uses the full technique list, not just move techniques; the first that stops the
        // projectile cancels the impact and ends the loop.
        for (CursedTechnique t : d.techniques())
            if (t.stopProjectile(victim, d, event.getProjectile())) {
                event.setCanceled(true);
                return;
            }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        Guard.accept("JJKEvents.onDeath", event, JJKEvents::onDeathBody);
    }

    private static void onDeathBody(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead.level().isClientSide()) return;
        SorcererData dd = sorcerer(dead);
        if (dd != null) { Casting.stopAll(dead, dd); Casting.clearToggles(dead, dd);
            dd.setRctActive(false); }   // death drops every sustained technique
        DomainManager.onOwnerGone(dead); // dying ends the owner's domain -- players and mobs
        // Domain teardown above and mob-sorcerer forgetting here run for every death, sorcerer or
        // not.
        if (dead instanceof net.minecraft.world.entity.Mob dm)
            MobSorcery.forget(dm);
        net.minecraft.server.level.ServerPlayer credited
                = com.melberel.jjk.entity.KillCredit.player(event.getSource());
        // Credit prefers the player KillCredit resolves from the source, then the living source
        // entity. A kill with no living killer, or a self-kill, ends here.
        LivingEntity killer = credited != null ? credited
                : event.getSource().getEntity() instanceof LivingEntity le ? le : null;
        if (killer == null || killer == dead) return;
        SorcererData kd = sorcerer(killer);
        // Every technique of the killer gets onKill, not only move techniques.
        if (kd != null) for (CursedTechnique t : kd.techniques()) {
            try { t.onKill(killer, kd, dead); }
            // one failing technique must not stop the others or the kill credit below
            catch (Exception e) { com.melberel.jjk.JJK.LOGGER.error("onKill failed", e); }
        }
        if (killer instanceof ServerPlayer kp) com.melberel.jjk.sorcerer.Honour.onKill(kp, dead);
        // Exorcise counting needs a server player killing a cursed spirit. Bosses or special-grade
        // spirits also fire the special trigger, and a jackpot at that moment fires a second one.
        if (killer instanceof ServerPlayer kp
                && dead instanceof com.melberel.jjk.entity.curse.CursedSpirit cs) {
            SorcererManager.data(kp).addExorcised();
            com.melberel.jjk.sorcerer.GradeChallenges.onExorcise(SorcererManager.data(kp));
            if (cs.isBoss() || cs.kind().grade.atLeast(com.melberel.jjk.sorcerer.Grade.SPECIAL)) {
                com.melberel.jjk.sorcerer.JJKTrigger.fire(kp, "special_exorcised");
                if (com.melberel.jjk.technique.hakari.IdleDeathGambleTechnique.jackpot(kp))
                    com.melberel.jjk.sorcerer.JJKTrigger.fire(kp, "jackpot_special");
            }
        }
    }

    /** Cancels targeting of friends, owners, and targets that are hidden from or deter the mob. */
    @SubscribeEvent
    public static void onChangeTarget(net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent event) {
        LivingEntity target = event.getNewAboutToBeSetTarget();
        // A null target means the mob is dropping its target, which is never blocked.
        if (target == null) return;
        // Each check below cancels on its own; later checks still run after a cancel and can only
        // set it again.
        if (event.getEntity() instanceof CursedSpirit cs
                && cs.isFriend(target)
                && !event.getEntity().getPersistentData().contains("jjk_rival"))
            event.setCanceled(true);   // a rival may still turn on its friends
        // never track an Owned Creature's owner (you don't hunt down your own dog)
        String owner = event.getEntity().getPersistentData().getStringOr("jjk_owner", "");
        // An empty owner tag matches no UUID, so unowned mobs pass this check.
        if (!owner.isEmpty() && owner.equals(target.getStringUUID()))
            event.setCanceled(true);
        // unowned curses can't see a target that cursed armour hides from them
        if (event.getEntity() instanceof CursedSpirit under
                && under.getPersistentData().getStringOr("jjk_owner", "").isEmpty()
                && CursedArmor.hiddenFrom(target, under))
            event.setCanceled(true);
        // a sorcerer target's passives can deter the mob
        SorcererData td = event.getEntity().level().isClientSide()
                ? null : sorcerer(target);
        // Deterrence is checked only server-side, for awakened sorcerer targets and mob targeters.
        if (td != null && event.getEntity() instanceof net.minecraft.world.entity.Mob tm
                && Passive.deters(target, td, tm)) event.setCanceled(true);
    }

    /** Restores stun state and gives newly spawned technique projectiles aim assist. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        // Stun state is restored for every joining entity, including reloaded ones. Aim assist is
        // given only to freshly spawned technique projectiles.
        Stun.onLoad(event.getEntity());
        if (event.getEntity() instanceof com.melberel.jjk.entity.TechniqueProjectile p
                && !event.loadedFromDisk())
            Aim.assistProjectile(p);
    }

    @SubscribeEvent
    public static void onBlockDrops(net.neoforged.neoforge.event.level.BlockDropsEvent event) {
        // cursed weapons adjust the experience dropped by broken blocks
        if (event.getBreaker() instanceof ServerPlayer p && !event.getTool().isEmpty())
            event.setDroppedExperience(CursedWeapons.onBlockBroken(p, event.getTool(),
                    event.getDroppedExperience()));
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            // Age is reset before the sync so the synced data already reflects it.
            SorcererManager.data(sp).age = 0;     // age counts from this login
            SorcererManager.sync(sp);
            com.melberel.jjk.sorcerer.Honour.syncStat(sp, SorcererManager.data(sp));
        }
    }

    /** A domain does not cross a logout. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            DomainManager.onOwnerGone(sp);   // abolish the domain
            // Black Flash per-player state is dropped by UUID once the player leaves.
            BlackFlash.forget(sp.getUUID());
        }
    }

    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // a domain stays behind in its own dimension, so it ends
        if (event.getEntity() instanceof ServerPlayer player) {
            DomainManager.onOwnerGone(player);
            // The sync follows domain teardown, so the data sent reflects the ended domain.
            SorcererManager.sync(player);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            SorcererData d = SorcererManager.data(sp);
            // For example, maxCe 200 gives 100 after respawn, whatever was left at death.
            d.setCe(d.maxCe() * 0.5f);   // half refill (CE does not fully return on death)
            // Grade body effects are reapplied because the respawned player is a new entity.
            GradeBody.apply(sp, d);
            SorcererManager.sync(sp);
        }
    }

    private JJKEvents() {}
}
