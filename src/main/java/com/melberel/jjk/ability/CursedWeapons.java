package com.melberel.jjk.ability;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.gear.Gear;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.sorcerer.Progression;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Destruction;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Scheduler;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Effects of the cursed-weapon enchantments and of the cursed tools.
 */
public final class CursedWeapons {
    private CursedWeapons() {}

    public static final ResourceKey<Enchantment> NULLIFY = key("nullify");
    public static final ResourceKey<Enchantment> SOUL_SPLIT = key("soul_split");
    public static final ResourceKey<Enchantment> EXORCISM = key("exorcism");
    public static final ResourceKey<Enchantment> THOUSAND_MILES = key("thousand_miles");
    public static final ResourceKey<Enchantment> DRAGON_BONE = key("dragon_bone");
    public static final ResourceKey<Enchantment> SIPHON = key("siphon");
    public static final ResourceKey<Enchantment> OVERWHELM = key("overwhelm");
    public static final ResourceKey<Enchantment> CURSED_EDGE = key("cursed_edge");
    public static final ResourceKey<Enchantment> RESONANCE = key("black_flash_resonance");
    public static final ResourceKey<Enchantment> TALISMAN_WRAP = key("talisman_wrap");
    public static final ResourceKey<Enchantment> SHRED = key("shred");
    public static final ResourceKey<Enchantment> CURSED_HARVEST = key("cursed_harvest");

    public static final TagKey<Enchantment> CURSED_TAG =
            TagKey.create(Registries.ENCHANTMENT, JJK.id("cursed"));

    private static final String STORED = "jjk_dragon_bone";
    public static final int SEVER_TICKS = 40;
    public static final int SEVER_COOLDOWN = 100;
    private static final int SEVER_GREY = 0x9A9A9E;

    static ResourceKey<Enchantment> key(String name) {
        return ResourceKey.create(Registries.ENCHANTMENT, JJK.id(name));
    }

    /**
     * Current enchantment level. Spears always count as at least Nullify I, and the
     * Split Soul Katana and Dragon Bone carry their own enchantment at level 3.
     */
    public static int level(Level level, ResourceKey<Enchantment> key, ItemStack stack) {
        // Null or empty stacks count as level 0 before any registry lookup, so the item-specific
        // overrides below never apply to an empty hand.
        if (stack == null || stack.isEmpty()) return 0;
        // A key missing from the registry gives a null holder and reads as level 0 instead of
        // throwing; only the registry itself must exist.
        Holder<Enchantment> holder = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                .get(key).orElse(null);
        int lvl = holder == null ? 0 : EnchantmentHelper.getItemEnchantmentLevel(holder, stack);
        // Identity comparison works because callers pass these same static keys; a spear reports
        // at least 1 while a higher real enchantment level still wins.
        if (key == NULLIFY && Gear.isSpear(stack)) return Math.max(1, lvl);
        // These items report level 3 whatever enchantments they carry, so an enchantment on them
        // can neither raise nor lower that level.
        if (key == SOUL_SPLIT && stack.is(Gear.SPLIT_SOUL_KATANA.get())) return 3;
        if (key == DRAGON_BONE && stack.is(Gear.DRAGON_BONE.get())) return 3;
        return lvl;
    }

    /** Whether the weapon pierces Infinity (any nullify level, or the black rope). */
    public static boolean piercesInfinity(DamageSource source) {
        ItemStack weapon = source.getWeaponItem();
        if (weapon == null || weapon.isEmpty()) return false;
        // Without an attacking entity there is no level to look up enchantments in, so sourceless
        // or environmental damage never pierces.
        if (!(source.getEntity() != null)) return false;
        return level(source.getEntity().level(), NULLIFY, weapon) > 0 || Gear.isBlackRope(weapon);
    }

    // --- Nullify: sever the technique for a moment ---

    /** Toggles that keep running when the technique is cut. */
    private static final Set<String> SEVER_KEEPS =
            Set.of("rika/rika");

    /**
     * Per-target sever state: until is the game tick the outage ends, ready is the first tick a
     * new sever may start, paused holds the toggles switched off to be restored by resume.
     */
    private static final class Severed {
        long until;
        long ready;
        final Set<String> paused = new LinkedHashSet<>();
    }

    /**
     * Weak keys let a removed entity's entry be collected without explicit cleanup; the map is a
     * plain WeakHashMap, so it is only touched from the server thread.
     */
    private static final Map<LivingEntity, Severed> SEVERED =
            new WeakHashMap<>();

    /** Chance a nullify hit severs the technique, rising with the nullify level. */
    public static float severChance(int nullifyLevel) {
        // Level 1 gives 0.30, each further level adds 0.05, capped at 0.50: level 3 gives 0.40,
        // level 5 and above give 0.50. Levels of 0 or below still give 0.30, so callers check for
        // a positive level first.
        return Math.min(0.50f, 0.30f + 0.05f * Math.max(0, nullifyLevel - 1));
    }

    public static boolean isSevered(LivingEntity e) {
        Severed s = SEVERED.get(e);
        return s != null && e.level().getGameTime() < s.until;
    }

    /** Whether the toggle is one that stays on while its caster is severed. */
    public static boolean severKeeps(LivingEntity caster, String key) {
        // A kept toggle only survives while the sever is still running; outside a sever this
        // returns false even for kept keys.
        return SEVER_KEEPS.contains(key) && isSevered(caster);
    }

    /** Spear hits landed on a target by one attacker within the window. */
    private static final class SpearCount {
        UUID by;
        int hits;
        long first;
    }

    /**
     * One entry per target, tracking a single attacker at a time; weak keys drop the entry when
     * the target is gone.
     */
    private static final Map<LivingEntity, SpearCount> SPEAR_COUNTS =
            new WeakHashMap<>();
    public static final int SPEAR_SEVER = 20;
    public static final int SPEAR_HITS = 5;
    /**
     * 30 seconds at 20 ticks per second, so 600 ticks.
     */
    public static final int SPEAR_WINDOW = 30 * 20;
    public static final int SPEAR_GROUNDED = 40;

    /**
     * Counts spear hits from the same attacker; five within the window sever the
     * target's technique.
     */
    static void spearCount(LivingEntity attacker, LivingEntity target) {
        long now = target.level().getGameTime();
        SpearCount c = SPEAR_COUNTS.computeIfAbsent(target, k -> new SpearCount());
        // The count restarts when a different attacker hits, when the previous streak already
        // fired, or when more than 600 ticks passed since the streak's first hit. The fifth hit is
        // compared against the first hit's tick, not the latest.
        if (!attacker.getUUID().equals(c.by) || c.hits == 0 || now - c.first > SPEAR_WINDOW) {
            c.by = attacker.getUUID();
            c.hits = 0;
            c.first = now;
        }
        // The counter resets on firing, so the next five hits are needed for another sever;
        // severNow bypasses the cooldown, so a completed streak always gets its chance.
        if (++c.hits >= SPEAR_HITS) {
            c.hits = 0;
            severNow(target, SPEAR_SEVER);
        }
    }

    public static int spearHits(LivingEntity target) {
        SpearCount c = SPEAR_COUNTS.get(target);
        return c == null ? 0 : c.hits;
    }

    /** Last target whose active technique the spear cut off. */
    public static LivingEntity lastNullified;
    public static final float CE_BANE = 1.8f;
    public static final float GRADED_BANE = 1.3f;

    /**
     * Cuts off whatever the target is running right now: casts, toggles and cursed
     * flight or riding. Returns false when nothing was active.
     */
    public static boolean nullifyActive(LivingEntity target) {
        // Runs only on the server and only for entities carrying sorcerer data; everything else
        // reports that nothing was cut.
        if (!(target.level() instanceof ServerLevel level)
                || !target.hasData(ModAttachments.SORCERER)) return false;
        SorcererData d = target.getData(ModAttachments.SORCERER);
        // A charging cast or a held move already counts as active, even if no toggles are running.
        boolean any = !d.charging().isEmpty() || d.held != null;
        // Flying or riding targets are brought down and grounded.
        boolean flying = CursedFlight.flyingNow(target)
                || (target instanceof Mob m && CursedFlight.isMobFlying(m));
        // riding is checked again inside because a flying target may not be riding; both cases get
        // grounded for SPEAR_GROUNDED ticks.
        if (flying || FlightDrain.riding(target)) {
            if (FlightDrain.riding(target)) target.stopRiding();
            CursedFlight.ground(target, SPEAR_GROUNDED);
            any = true;
        }
        // Casts are always stopped, even when any is still false, so the return value only decides
        // whether effects and sync happen.
        Casting.stopAll(target, d);
        // Copied first because switching a toggle off changes the live toggle collection during
        // the loop.
        for (String key : List.copyOf(d.toggles())) {
            if (SEVER_KEEPS.contains(key)) continue;
            MoveRef ref = MoveRef.parse(key);
            CursedTechnique t = ref == null ? null : ref.technique();
            Move m = ref == null ? null : ref.resolve();
            if (t != null && m != null) {
                Casting.setToggle(target, d, t, m, false, null);
            } else {
                d.setToggled(key, false); // unresolvable key: clear the flag directly
            }
            any = true;
        }
        // Nothing was active, so no sync, effects or lastNullified update happen.
        if (!any) return false;
        if (target instanceof ServerPlayer sp) SorcererManager.sync(sp);
        Vec3 mid = target.position().add(0, target.getBbHeight() * 0.55, 0);
        Fx.sound(level, mid, SoundEvents.CHAIN_BREAK, 0.8f, 1.7f);
        Fx.spawn(level, Fx.dust(0xC8C8CC, 0.6f), mid,
                10, Math.max(0.25, target.getBbWidth() * 0.45), 0.02);
        lastNullified = target;
        Passive.trace(target, "nullify: the spear cuts the active technique off");
        return true;
    }

    /** Severs for `ticks` regardless of the sever cooldown, then holds it off for as long. */
    public static boolean severNow(LivingEntity target, int ticks) {
        // Clearing ready lets sever pass its cooldown check even if a sever just happened.
        Severed s = SEVERED.get(target);
        if (s != null) s.ready = 0; // bypass the sever cooldown
        boolean done = sever(target, ticks);
        // Re-read because sever creates the entry when none existed before.
        s = SEVERED.get(target);
        // Replaces the fixed 100-tick cooldown that sever sets with ticks, so a 20-tick spear
        // sever is ready again 20 ticks after it started, even if sever returned false.
        if (s != null) s.ready = target.level().getGameTime() + ticks;
        return done;
    }

    /**
     * Cuts the target's technique for `ticks`: casts stop, running toggles (except the
     * kept ones) switch off and are paused to come back later, and burnout covers the
     * outage. Returns false when the target cannot be severed or is still on cooldown.
     */
    public static boolean sever(LivingEntity target, int ticks) {
        if (!(target.level() instanceof ServerLevel level)
                || !target.hasData(ModAttachments.SORCERER)) return false;
        SorcererData d = target.getData(ModAttachments.SORCERER);
        // Only awakened, non-heavenly sorcerers with a technique can be severed.
        if (!d.awakened() || d.heavenly() || !d.hasTechnique()) return false;
        long now = level.getGameTime();
        Severed s = SEVERED.computeIfAbsent(target, k -> new Severed());
        // Cooldown is checked before until is set, so a refused sever leaves the current outage
        // untouched.
        if (now < s.ready) return false;
        s.until = now + ticks;
        // Hard-coded 100 ticks, matching SEVER_COOLDOWN; severNow overrides it afterwards.
        s.ready = now + 100;
        Casting.stopAll(target, d);
        for (String key : List.copyOf(d.toggles())) {
            if (SEVER_KEEPS.contains(key)) continue;
            MoveRef ref = MoveRef.parse(key);
            CursedTechnique t = ref == null ? null : ref.technique();
            Move m = ref == null ? null : ref.resolve();
            // Switching off must not change the move's cooldown.
            int cd = d.cooldown(key);
            if (t != null && m != null) {
                Casting.setToggle(target, d, t, m, false, null);
            } else {
                d.setToggled(key, false);
            }
            d.setCooldown(key, cd);
            // Every switched-off toggle, resolvable or not, is queued; unresolvable ones are
            // skipped again in resume.
            s.paused.add(key);
        }
        // Burnout never shortens: an existing longer burnout is kept.
        d.setBurnout(Math.max(d.burnout(), ticks));
        if (target instanceof ServerPlayer sp) SorcererManager.sync(sp);
        severFx(level, target, ticks);
        Passive.trace(target, String.format("nullify: technique severed for %d ticks (paused %s)", ticks, s.paused));
        // The resume is scheduled for every sever, so overlapping severs each schedule their own
        // resume; resume clears paused, so a later one finds nothing left.
        Scheduler.later(ticks, () -> resume(target));
        return true;
    }

    private static void resume(LivingEntity target) {
        Severed s = SEVERED.get(target);
        // Dead, removed or data-less targets drop their paused toggles without turning anything
        // back on.
        if (s == null || !target.isAlive() || target.isRemoved()
                || !target.hasData(ModAttachments.SORCERER)) {
            if (s != null) s.paused.clear();
            return;
        }
        SorcererData d = target.getData(ModAttachments.SORCERER);
        // Any burnout left at resume time, including burnout longer than the sever, cancels the
        // restore for good.
        if (d.burnout() > 0) {
            s.paused.clear(); // still burnt out: nothing comes back
            return;
        }
        for (String key : List.copyOf(s.paused)) {
            MoveRef ref = MoveRef.parse(key);
            CursedTechnique t = ref == null ? null : ref.technique();
            Move m = ref == null ? null : ref.resolve();
            // A paused toggle returns only if it is still off, its technique and move are still
            // owned and unlocked, the target is not stunned, and reverse cursed moves only when
            // healing is needed.
            if (t != null && m != null && !d.toggled(key) && d.hasTechnique(t.id())
                    && d.unlocked(m) && d.stun() <= 0
                    && (!m.isReverseCursed() || ReverseCursedTechnique.needsHealing(target))) {
                Casting.setToggle(target, d, t, m, true, null);
            }
        }
        s.paused.clear();
        if (target instanceof ServerPlayer sp) SorcererManager.sync(sp);
        Passive.trace(target, "nullify: technique flows again");
    }

    /** The cut made visible, scaled to the body. */
    private static void severFx(ServerLevel level, LivingEntity target, int ticks) {
        Vec3 mid = target.position().add(0, target.getBbHeight() * 0.55, 0);
        float h = target.getBbHeight();
        float w = target.getBbWidth();
        Vec3 fwd = target.getLookAngle();
        // A near-zero look vector would give no slash direction, so the x axis is used instead;
        // the tilt is a random 20 to 60 degrees.
        Fx.slash(level, mid, fwd.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : fwd, 20 + target.getRandom().nextFloat() * 40f, 0x9A9A9E, Math.max(0.6f, h * 0.45f), 6);
        Fx.attachGlow(target, 4, Vec3.ZERO, 0x7A7A80, Math.max(0.5f, w * 0.9f), 5);
        Fx.sound(level, mid, SoundEvents.CHAIN_BREAK, 0.9f, 1.5f);
        Fx.sound(level, mid, SoundEvents.RESPAWN_ANCHOR_DEPLETE, 0.55f, 1.6f);
        // Eight ticks of bursts on even ticks, so four bursts, the first in the lighter grey.
        Scheduler.repeat(8, i -> {
            if (!target.isAlive()) return false;
            if (i % 2 == 0) {
                Vec3 c = target.position().add(0, target.getBbHeight() * 0.5, 0);
                Fx.spawn(level, Fx.dust(i == 0 ? 0xC8C8CC : 0x9A9A9E, 0.55f), c,
                        6 + Math.round(h * 4), Math.max(0.25, target.getBbWidth() * 0.45), 0.005);
            }
            return true;
        });
        // Lingering specks while the target stays severed (checked live each tick).
        Scheduler.repeat(ticks, i -> {
            // Stops as soon as the sever ends early or the target dies, so the specks never
            // outlast the outage.
            if (!target.isAlive() || !isSevered(target)) return false;
            // One speck burst every 8 ticks, starting on tick 4.
            if (i % 8 == 4) {
                Fx.spawn(level, Fx.dust(0x808084, 0.4f), target.position().add(0, target.getBbHeight() * 0.6, 0),
                        2, Math.max(0.2, target.getBbWidth() * 0.4), 0.01);
            }
            return true;
        });
    }

    // --- Hit effects ---

    /** Runs the weapon's enchantment effects against the target; returns adjusted amount. */
    public static float onHit(LivingEntity attacker, LivingEntity target, DamageSource source, float amount) {
        ItemStack weapon = source.getWeaponItem();
        // Client side or weaponless hits pass the damage through unchanged.
        if (weapon == null || weapon.isEmpty() || !(attacker.level() instanceof ServerLevel level)) return amount;
        Vec3 at = target.position().add(0, target.getBbHeight() * 0.55, 0);

        // Tool effects run first, so every later multiplier and bonus scales the tool-adjusted
        // amount.
        if (Gear.isAnyCursedTool(weapon)) amount = toolHit(level, attacker, target, weapon, amount, at);

        // Heavenly-restricted wielders hit harder with cursed-enchanted weapons and cursed tools.
        if (attacker.hasData(ModAttachments.SORCERER)
                && attacker.getData(ModAttachments.SORCERER).heavenly()) {
            boolean enchanted = false;
            for (Holder<Enchantment> h
                    : weapon.getEnchantments().keySet()) {
                if (h.is(CURSED_TAG)) {
                    enchanted = true;
                }
            }
            if (Gear.isAnyCursedTool(weapon)) {
                enchanted = true;
            }
            if (enchanted) {
                // A flat 35% on top, applied once even if several cursed enchantments are present.
                amount *= 1.35f;
            }
        }

        int wrap = level(level, TALISMAN_WRAP, weapon);
        // Each wrap level adds 15%: level 2 multiplies by 1.30.
        if (wrap > 0) amount *= 1f + 0.15f * wrap;
        // Shred uses the amount after tool, heavenly and wrap scaling but before Cursed Edge or
        // Dragon Bone.
        if (level(level, SHRED, weapon) > 0) shred(target, amount);

        // Cursed Edge: spend CE for a heavier cut (awakened sorcerers with at least a quarter of their CE).
        int edge = level(level, CURSED_EDGE, weapon);
        if (edge > 0 && attacker.hasData(ModAttachments.SORCERER)) {
            SorcererData d = attacker.getData(ModAttachments.SORCERER);
            // Needs at least a quarter of max CE before spending; with max 200 and Cursed Edge 2
            // the wielder must hold 50 CE and spends 2 for +3 damage.
            if (d.awakened() && !d.heavenly() && d.ce() >= d.maxCe() * 0.25f && d.trySpend(edge)) {
                amount += 1.5f * edge;
                Fx.embers(level, at, d.color(), 2 + edge, 0.25);
            }
        }

        int nullify = level(level, NULLIFY, weapon);
        boolean limitless = target.hasData(ModAttachments.SORCERER)
                && target.getData(ModAttachments.SORCERER).hasTechnique("limitless");
        // A spear always strips the active technique; Limitless users are spared the counted sever.
        if (Gear.isSpear(weapon)) {
            nullifyActive(target);
        }
        // Spears use the hit counter only and never roll the random sever chance.
        if (!limitless && Gear.isSpear(weapon)) {
            spearCount(attacker, target);
        } else if (!limitless && nullify > 0
                && attacker.getRandom().nextFloat() < severChance(nullify)) {
            sever(target, 40);
        }

        // Soul Split: extra soul damage a tick later, ignoring invulnerability frames.
        int soul = level(level, SOUL_SPLIT, weapon);
        if (soul > 0) {
            float extra = 2.0f * soul;
            // Delayed one tick so the main hit has resolved; frames are cleared first so the soul
            // damage is not swallowed by invulnerability.
            Scheduler.later(1, () -> {
                if (!target.isAlive()) return;
                Hits.noFrames(target);
                Aim.hurt(target, ModDamage.source(level, ModDamage.SOUL, attacker, attacker), extra);
            });
            Fx.spawn(level, ParticleTypes.SOUL, at, 4 + soul * 2, 0.25, 0.04);
        }

        // Dragon Bone: dump the stored damage as a burst of force.
        int bone = level(level, DRAGON_BONE, weapon);
        if (bone > 0) {
            float stored = attacker.getPersistentData().getFloatOr("jjk_dragon_bone", 0f);
            // Stored values of 1 or less are left in place. The release multiplier is 0.25 + 0.2
            // per level: 20 stored at level 3 adds 20 * 0.85 = 17.
            if (stored > 1f) {
                amount += stored * (0.25f + 0.2f * bone);
                attacker.getPersistentData().putFloat("jjk_dragon_bone", 0f);
                Fx.spawn(level, ParticleTypes.EXPLOSION, at, 1, 0, 0);
                Fx.sound(level, at, SoundEvents.ANVIL_LAND, 1f, 0.6f);
                if (attacker instanceof ServerPlayer sp) {
                    Fx.actionBar(sp, String.format("Dragon Bone: +%.0f", stored * (0.25f + 0.2f * bone)), 0xE0B060);
                }
            }
        }

        // Siphon: CE from cursed energy users, and vitality from curses.
        int siphon = level(level, SIPHON, weapon);
        if (siphon > 0) {
            if (target.hasData(ModAttachments.SORCERER) && target.getData(ModAttachments.SORCERER).maxCe() > 0) {
                SorcererData victim = target.getData(ModAttachments.SORCERER);
                // Drains 6 CE per level, never more than the victim holds; the attacker's gain is
                // capped at its own max, so the surplus is lost.
                float drained = Math.min(victim.ce(), 6.0f * siphon);
                victim.setCe(victim.ce() - drained);
                if (attacker.hasData(ModAttachments.SORCERER)) {
                    SorcererData mine = attacker.getData(ModAttachments.SORCERER);
                    mine.setCe(Math.min(mine.maxCe(), mine.ce() + drained));
                }
            } else if (target instanceof CursedSpirit) {
                attacker.heal(0.5f * siphon);
            }
            Fx.line(level, Fx.dust(0x6A2AFF, 0.8f), at, attacker.position().add(0, 1, 0), 3, 0.02f);
        }

        // Overwhelm: knocks the target back and batters everything around it.
        int overwhelm = level(level, OVERWHELM, weapon);
        if (overwhelm > 0) {
            Aim.knockFrom(target, attacker.position(), 0.8 + 0.5 * overwhelm, 0.35);
            for (LivingEntity e : Aim.around(level, at, 2 + overwhelm, attacker)) {
                if (e == target) continue;
                // Splash uses the final amount at 30% per level, so at level 3 nearby mobs take
                // 90% of the hit.
                Aim.hurt(e, attacker.damageSources().mobAttack(attacker), amount * 0.3f * overwhelm);
                Aim.knockFrom(e, at, 0.5 + 0.3 * overwhelm, 0.3);
            }
            Fx.ring(level, ParticleTypes.CLOUD, at, new Vec3(0, 1, 0), 0.4, 18 + overwhelm * 6, 0.4f + 0.15f * overwhelm);
            Fx.sound(level, at, SoundEvents.MACE_SMASH_AIR, 1f, 1.3f - overwhelm * 0.15f);
            // Only at level 3 or more, with a one-in-four chance per hit.
            if (overwhelm >= 3 && attacker.getRandom().nextInt(4) == 0) {
                Destruction.explode(attacker, at, 1.5f, false); // maxed form occasionally splits the ground
            }
        }
        return amount;
    }

    /** A cursed tool or an exorcism-enchanted weapon. */
    public static boolean exorcises(Level level, ItemStack weapon) {
        return Gear.isAnyCursedTool(weapon) || level(level, EXORCISM, weapon) > 0;
    }

    /**
     * A cursed-energy body: cursed spirits, and awakened non-heavenly sorcerers with
     * a CE pool.
     */
    public static boolean ceBearer(LivingEntity e) {
        if (e instanceof CursedSpirit) return true;
        if (!e.hasData(ModAttachments.SORCERER)) return false;
        SorcererData d = e.getData(ModAttachments.SORCERER);
        return d.awakened() && !d.heavenly() && d.maxCe() > 0;
    }

    /** Per-item behaviour of the cursed tools. */
    static float toolHit(ServerLevel level, LivingEntity attacker, LivingEntity target,
            ItemStack weapon, float amount, Vec3 at) {
        if (ceBearer(target)) {
            // Cursed tools bite harder into cursed energy than graded tools do.
            amount *= Gear.isCursedTool(weapon) ? CE_BANE : GRADED_BANE;
        }
        if (weapon.is(Gear.PLAYFUL_CLOUD.get())) {
            // Scales with the wielder's power, with a flat bonus for heavenly-restricted wielders.
            float power = attacker.hasData(ModAttachments.SORCERER)
                    ? Progression.power(attacker.getData(ModAttachments.SORCERER))
                    : 1.0f;
            boolean heavenly = attacker.hasData(ModAttachments.SORCERER)
                    && attacker.getData(ModAttachments.SORCERER).heavenly();
            // Power 3 without restriction gives 1.5x; a heavenly wielder adds another 0.5, giving
            // 2.0x.
            amount *= 1f + 0.25f * (power - 1f) + (heavenly ? 0.5f : 0f);
            Fx.sound(level, at, SoundEvents.CHAIN_HIT, 1f, 0.7f);
        } else if (weapon.is(Gear.CHAIN.get())) {
            // Heavy chain: reels the target in.
            Vec3 in = attacker.position().subtract(target.position()).normalize().scale(0.9);
            target.push(in.x, 0.25, in.z);
            target.needsSync = true;
            Fx.sound(level, at, SoundEvents.CHAIN_PLACE, 1.2f, 0.6f);
            WeaponSpecials.whip(attacker, at, false);
        } else if (weapon.is(Gear.BLACK_ROPE.get())) {
            amount = blackRope(level, attacker, target, weapon, amount, at);
        } else if (weapon.is(Gear.SLAUGHTER_DEMON.get()) && target instanceof CursedSpirit) {
            // Double damage on curses, more still in the hands of someone without cursed energy.
            amount *= 2.0f;
            // Stacks with the 2x: a wielder with no cursed energy deals 2.5x on curses.
            if (!ceBearer(attacker)) amount *= 1.25f;
            Fx.slash(level, at, attacker.getLookAngle(), 15, 0xC0303A, 0.8f, 5);
        } else if (weapon.is(Gear.MOMO_BROOM.get())) {
            // Pure crowd control: a knockback burst.
            Aim.knockFrom(target, attacker.position(), 1.1, 0.35);
            Fx.ring(level, ParticleTypes.CLOUD, at, Fx.UP, 0.4, 14, 0.3f);
            Fx.sound(level, at, SoundEvents.BREEZE_WIND_CHARGE_BURST, 0.9f, 1.2f);
        }
        return amount;
    }

    /**
     * Black Rope: 3x on shikigami, and a successful sever also strips 10% of the
     * target's CE and wears the rope.
     */
    static float blackRope(ServerLevel level, LivingEntity attacker, LivingEntity target,
            ItemStack weapon, float amount, Vec3 at) {
        if (target instanceof Shikigami) amount *= 3f;
        // The 3x on shikigami applies whether or not the sever succeeds; the CE cut, effects and
        // rope wear happen only on success.
        if (sever(target, 40)) {
            if (target.hasData(ModAttachments.SORCERER)) {
                SorcererData d = target.getData(ModAttachments.SORCERER);
                if (!d.infiniteCe()) d.setCe(d.ce() * 0.90f); // infinite CE is untouched
                // Synced only when the target has sorcerer data, because only then can its CE
                // change here.
                if (target instanceof ServerPlayer sp) SorcererManager.sync(sp);
            }
            Fx.spawn(level, Fx.dust(0x6E6E72, 0.7f), at, 14, 0.35, 0.03);
            Fx.sound(level, at, SoundEvents.WOOL_BREAK, 1f, 0.7f);
            if (weapon.isDamageableItem()) weapon.hurtAndBreak(2, attacker, EquipmentSlot.MAINHAND);
        }
        return amount;
    }

    // --- Talisman Wrap and Shred ----

    /** Scales damage taken by a victim holding a talisman-wrapped item. */
    public static float incoming(LivingEntity victim, float amount) {
        if (victim.level() instanceof ServerLevel level) {
            int wrap = Math.max(level(level, TALISMAN_WRAP, victim.getMainHandItem()),
                    level(level, TALISMAN_WRAP, victim.getOffhandItem()));
            // A victim holding a wrapped item takes 8% more per level, using the higher level of
            // the two hands.
            return wrap > 0 ? amount * (1f + 0.08f * wrap) : amount;
        }
        return amount;
    }

    /** Gear abrasion: armour and tools the fight grinds down. */
    static void shred(LivingEntity target, float amount) {
        // Rounds the damage down to a multiple of 4 with a minimum of 4: 3 damage wears 4, 9
        // damage wears 8, 13 damage wears 12.
        int wear = Math.max(1, (int) (amount / 4f)) * 4;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.getType() != EquipmentSlot.Type.HUMANOID_ARMOR) continue;
            ItemStack armour = target.getItemBySlot(slot);
            if (!armour.isEmpty() && armour.isDamageableItem()) armour.hurtAndBreak(wear, target, slot);
        }
        if (target instanceof Player p) {
            // Every other damageable, non-equippable item carried loses a point, never breaking.
            Inventory inv = p.getInventory();
            for (int i = 0; i < inv.getContainerSize(); i++) {
                ItemStack it = inv.getItem(i);
                if (!it.isEmpty() && it.isDamageableItem()
                        && !it.has(DataComponents.EQUIPPABLE)
                        && it.getDamageValue() + 1 < it.getMaxDamage()) {
                    it.setDamageValue(it.getDamageValue() + 1);
                }
            }
        } else {
            for (EquipmentSlot slot : new EquipmentSlot[] { EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND }) {
                ItemStack it = target.getItemBySlot(slot);
                if (!it.isEmpty() && it.isDamageableItem() && it.getDamageValue() + 1 < it.getMaxDamage()) {
                    it.setDamageValue(it.getDamageValue() + 1);
                }
            }
        }
    }

    // --- Black-Flash Resonance --------------

    /** Black Flash bonus from Resonance on the main-hand weapon. */
    public static float resonanceBonus(LivingEntity attacker) {
        // One percent per Resonance level on the main-hand item only.
        return 0.01f * level(attacker.level(), RESONANCE, attacker.getMainHandItem());
    }

    // --- Cursed Harvest: breaking blocks feeds the wielder ----------

    /** Bonus XP and CE on a block break. */
    public static int onBlockBroken(ServerPlayer player, ItemStack tool, int droppedXp) {
        int harvest = level(player.level(), CURSED_HARVEST, tool);
        if (harvest <= 0) return droppedXp;
        // Assumes the player always carries sorcerer data; no hasData check is made.
        SorcererData d = player.getData(ModAttachments.SORCERER);
        if (d.awakened() && !d.heavenly()) d.setCe(Math.min(d.maxCe(), d.ce() + 0.4f * harvest));
        // XP is added only when the block already drops some: a base of 5 at level 2 gives 6 to 8.
        return droppedXp > 0 ? droppedXp + 1 + player.getRandom().nextInt(harvest + 1) : droppedXp;
    }

    // --- Dragon Bone: store struck damage, release it on the next hit ------

    /** Records struck damage on a Dragon Bone weapon for the next strike to unleash. */
    public static void onHurt(LivingEntity victim, float amount) {
        ItemStack held = victim.getMainHandItem();
        if (held.isEmpty()) return;
        int bone = level(victim.level(), DRAGON_BONE, held);
        if (bone <= 0) return;
        float stored = victim.getPersistentData().getFloatOr("jjk_dragon_bone", 0f);
        // Capped at 40 damage per level: 120 stored at level 3, whatever the victim takes
        // afterwards.
        victim.getPersistentData().putFloat("jjk_dragon_bone", Math.min(40f * bone, stored + amount));
    }
}
