package com.melberel.jjk.ability;

import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcPersonality;
import com.melberel.jjk.entity.npc.NpcRelations;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.fx.Anim;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.Progression;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.TechniqueRegistry;
import com.melberel.jjk.technique.divergentfist.Oomph;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.util.Stun;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Taijutsu: the unarmed combination and its chained follow-ups, the counter throw, the spin kick and
 * the guard, shared by players and sorcerer NPCs.
 */
@EventBusSubscriber(modid = "jjk")
public final class Taijutsu {

    /** Minimum food to strike or block. */
    public static final int MIN_FOOD = 3;
    /** Exhaustion charged per point of a move's cost. */
    public static final float EXHAUSTION_PER_FOOD = 4.0F;

    public static final float COMBINATION_FOOD = 0.30F;
    public static final float COUNTER_FOOD = 0.40F;
    public static final float SPIN_KICK_FOOD = 0.50F;
    public static final float BLOCK_FOOD = 0.20F;

    // ---------------- spin kick ----------------

    public static final int SPIN_KICK_HIT = 8;
    /** Radius of the leg sweep. */
    public static final double SPIN_KICK_RADIUS = 3.2;
    /** Base swing damage, before power and body bonus. */
    public static final float SPIN_KICK_BASE = 4.5F;

    // ---------------- block / parry ----------------

    public static final int BLOCK_TICKS = 24;
    /** Ticks after raising the guard with a weapon during which a hit is parried. */
    public static final int PARRY_TICKS = 11;
    /** Stun a parry puts on the attacker. */
    public static final int PARRY_STUN = 14;

    // ---------------- npc profile ----------------

    /** NPC block chance: base plus a step per grade. */
    public static final float NPC_BLOCK_BASE = 0.035F;
    /**
     * Step per grade: at grade ordinal 3 the base chance is 0.035 + 0.036 = 0.071, and a
     * melee-minded NPC gets 0.1065 after the 1.5 factor.
     */
    public static final float NPC_BLOCK_PER_GRADE = 0.012F;
    /** Melee-minded NPCs block more often. */
    public static final float NPC_BLOCK_MELEE = 1.5F;
    /** Cap on the NPC block chance. */
    public static final float NPC_BLOCK_MAX = 0.15F;
    /** Cooldown between NPC blocks. */
    public static final int NPC_BLOCK_COOLDOWN = 120;

    /** Chance of an NPC's jujutsu blow becoming a Black Flash: base plus a step per level. */
    public static final float NPC_BF_BASE = 0.02F;
    /**
     * At level 10 the Black Flash roll succeeds below 0.02 + 0.01 = 0.03, about three blows in a
     * hundred; at level 50 it is 0.07. strike applies no cap to this chance.
     */
    public static final float NPC_BF_PER_LEVEL = 0.001F;

    /** Reach of a plain strike. */
    public static final double REACH = 4.0;

    /** Ticks at which the three blows of the combination land. */
    static final int[] BLOW_TICKS = {2, 6, 11};
    /** Base damage per blow, before power and body bonus. */
    static final float[] BLOW_BASE = {1.5F, 1.5F, 3.0F};

    // ---------------- counter ----------------

    public static final int GUARD_TICKS = 12;
    /** Cooldown left by a throw with nobody in reach. */
    public static final int WHIFF_COOLDOWN = 24;
    /** Ticks between the grab and the throw. */
    public static final int THROW_DELAY = 3;
    /** How far the counter stance reaches. */
    public static final double COUNTER_RANGE = 4.0;
    /** Base damage of the throw. */
    public static final float COUNTER_BASE = 4.0F;
    /** Share of the blocked hit that returns with the throw, capped. */
    public static final float REDIRECT = 0.5F;
    /**
     * The throw adds min(12, 0.5 × blocked): a 10-point blow returns 5, and any blow of 24 or more
     * returns the full 12.
     */
    public static final float REDIRECT_CAP = 12.0F;

    /** NPC counter chance: base plus a step per level, capped. */
    public static final float NPC_COUNTER_BASE = 0.12F;
    /**
     * At level 20 the counter chance is 0.12 + 0.20 = 0.32; from level 33 on it reaches 0.45 and
     * stays at the cap.
     */
    public static final float NPC_COUNTER_PER_LEVEL = 0.01F;
    public static final float NPC_COUNTER_MAX = 0.45F;
    /**
     * Written into the NPC's "taijutsu/counter" cooldown after a successful counter; npcCounter
     * refuses while that cooldown is above zero.
     */
    public static final int NPC_COUNTER_COOLDOWN = 140;

    /** Stun on landing after a throw. */
    public static final int THROW_STUN = 16;
    /** Stun of the palm strike used on targets too big to throw. */
    public static final int PALM_STUN = 8;

    // ---------------- plumbing ----------------

    private static final int WHITE = 0xF4F0E8;
    /** Counter stance end times. */
    private static final java.util.Map<LivingEntity, Long> GUARD =
            new java.util.WeakHashMap<>();

    /** Entities in the middle of a strike. */
    private static final java.util.Set<Entity> STRIKING =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    /** Entities in the middle of a plain strike. */
    private static final java.util.Set<Entity> PLAIN =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    /** Entities throwing a counter. */
    private static final java.util.Set<Entity> RIPOSTE =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    /** Running combination per entity; a newer one supersedes the blows still scheduled. */
    private static final Map<LivingEntity, Integer> COMBO = new WeakHashMap<>();
    /**
     * Source of unique combination tokens: each combination or rush takes ++comboSeq and stores it
     * in COMBO, and every scheduled blow compares its own token with COMBO's current value before
     * it lands.
     */
    private static int comboSeq;

    public static void init() {
        Oomph.init();
        TheZone.init();
    }

    /**
     * Layered cue that blocked() plays for an ordinary block; each layer pairs a vanilla sound
     * with a volume and a pitch.
     */
    public static final Sfx.Cue BLOCK_HIT = Sfx.cue("jj_block_hit",
            Sfx.layer(SoundEvents.SHIELD_BLOCK.value(), 0.7F, 0.75F),
            Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 0.55F, 1.45F),
            Sfx.layer(SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.8F, 0.7F),
            Sfx.layer(SoundEvents.ARMOR_EQUIP_LEATHER.value(), 0.6F, 0.8F, 1));
    /**
     * Played by blocked() when the hit is parried rather than simply blocked.
     */
    public static final Sfx.Cue PARRY_CLANG = Sfx.cue("jj_parry_clang", Sfx.layer(SoundEvents.ANVIL_LAND, 0.35F, 1.9F),
            Sfx.layer(SoundEvents.TRIDENT_HIT, 0.9F, 1.5F), Sfx.layer(SoundEvents.PLAYER_ATTACK_CRIT, 0.8F, 1.6F),
            Sfx.layer(SoundEvents.TRIDENT_RETURN, 0.5F, 1.8F, 2));
    public static final Sfx.Cue BLADE_CLASH = Sfx.cue("jj_blade_clash", Sfx.layer(SoundEvents.ANVIL_LAND, 0.55F, 1.75F),
            Sfx.layer(SoundEvents.TRIDENT_HIT, 1.1F, 1.25F), Sfx.layer(SoundEvents.PLAYER_ATTACK_CRIT, 1.0F, 1.3F),
            Sfx.layer(SoundEvents.PLAYER_ATTACK_SWEEP, 0.8F, 1.6F),
            Sfx.layer(SoundEvents.GRINDSTONE_USE, 0.45F, 1.9F, 1),
            Sfx.layer(SoundEvents.TRIDENT_RETURN, 0.7F, 1.55F, 2), Sfx.layer(SoundEvents.ANVIL_PLACE, 0.18F, 2.0F, 3));

    // ---------------- public hooks ----------------

    /** Is this entity mid-strike? */
    public static boolean striking(Entity e) { return e != null && STRIKING.contains(e); }

    /** Is this entity mid-strike with a plain blow? */
    public static boolean plain(Entity e) { return e != null && PLAIN.contains(e); }

    /** Is this entity throwing its own counter? */
    public static boolean riposting(Entity e) { return e != null && RIPOSTE.contains(e); }

    /**
     * Counter stance test: the stored value is the last game tick of the stance, inclusive, so a
     * stance ending at tick 500 still guards at 500 and not at 501. Lapsed entries stay in GUARD
     * until onIncoming sees them and removes them.
     */
    public static boolean guarding(LivingEntity e) {
        Long until = GUARD.get(e);
        return until != null && e.level().getGameTime() <= until;
    }

    // ---------------- upkeep ----------------

    /** Enough food to act? Creative players and non-players always pass. */
    public static boolean canPay(LivingEntity c) {
        // Non-players and creative players skip the food check entirely, so NPCs never fail it.
        if (!(c instanceof ServerPlayer sp) || sp.getAbilities().instabuild) return true;
        // A player at food level 3 passes; at 2 the check fails.
        return sp.getFoodData().getFoodLevel() >= MIN_FOOD;
    }

    /** Charges the move's exhaustion. Only survival players pay. */
    public static void pay(LivingEntity c, Move m) {
        if (c instanceof ServerPlayer sp && !sp.getAbilities().instabuild) {
            // Exhaustion is the move's cost times 4, cut to 35% with Heavenly Restriction: a cost
            // of 0.5 adds 2.0 exhaustion, or 0.7 for a heavenly player. In vanilla hunger, 4.0
            // exhaustion drains one point of saturation or food.
            sp.getFoodData().addExhaustion(m.cost() * EXHAUSTION_PER_FOOD
                    * (HeavenlyRestriction.isHeavenly(sp) ? 0.35F : 1.0F));
        }
    }

    /** Feedback when there is not enough food to act. */
    public static void tooHungry(LivingEntity c) {
        if (!(c.level() instanceof ServerLevel level)) return;
        // The smoke appears at chest height, 0.4 blocks ahead along the horizontal part of the
        // look direction.
        Vec3 at = c.position().add(0.0, 0.9, 0.0).add(c.getLookAngle().multiply(0.4, 0.0, 0.4));
        Fx.spawn(level, ParticleTypes.SMOKE, at, 3, 0.12, 0.01);
        Fx.sound(level, c.position(), SoundEvents.PLAYER_ATTACK_NODAMAGE, 0.5F, 0.7F);
        if (c instanceof ServerPlayer sp) {
            Fx.actionBar(sp, "Too hungry", 0xB0B0B0);
            log("{} too hungry: food {} < {}", sp.getName().getString(), sp.getFoodData().getFoodLevel(), MIN_FOOD);
        }
    }

    /**
     * Flat damage on top of a blow's power: Heavenly Restriction's bonus for players, half the base
     * attack damage for everything else.
     */
    static float bodyBonus(LivingEntity c, SorcererData d) {
        if (c instanceof Player) {
            // Players get a flat bonus only with Heavenly Restriction, read from its DAMAGE curve
            // at the sorcerer's stat level; otherwise the bonus is zero.
            return d.heavenly() ? (float) HeavenlyRestriction.DAMAGE.at(d.statLevel()) : 0.0F;
        }
        AttributeInstance a = c.getAttribute(Attributes.ATTACK_DAMAGE);
        // Mobs and NPCs add half their base attack damage, ignoring modifiers; an entity without
        // the attribute adds nothing. A mob with base 6 adds 3 to every blow.
        return a == null ? 0.0F : (float) (a.getBaseValue() * 0.5);
    }

    /**
     * Deals a melee hit through the regular damage pipeline. A non-plain blow from an awakened NPC
     * sorcerer may become a Black Flash. Returns whether the hit landed.
     */
    static boolean strike(LivingEntity attacker, LivingEntity target, float amount, boolean plain, boolean noKnockback) {
        // Players deal player-attack damage and everything else mob-attack damage, and physical()
        // accepts both types, so these blows can be blocked by a guard.
        DamageSource src = attacker instanceof Player p ? attacker.damageSources().playerAttack(p)
                : attacker.damageSources().mobAttack(attacker);
        // The Black Flash roll applies only to non-plain blows by non-player entities carrying
        // sorcerer data, and NpcKind.YUJI NPCs are left out of it here.
        if (!plain && !(attacker instanceof Player) && attacker.hasData(ModAttachments.SORCERER)
                && !(attacker instanceof SorcererNpc n && n.kind() == NpcKind.YUJI)) {
            SorcererData d = attacker.getData(ModAttachments.SORCERER);
            // Needs an awakened sorcerer without Heavenly Restriction. forceBlackFlash skips the
            // random roll and is cleared once used; if the eligibility checks above fail it stays
            // set for a later blow. BlackFlash.trigger returns the new damage, which replaces
            // amount.
            if (d.awakened() && !d.heavenly() && (forceBlackFlash
                    || attacker.getRandom().nextFloat() < NPC_BF_BASE + NPC_BF_PER_LEVEL * d.level())) {
                forceBlackFlash = false;
                amount = BlackFlash.trigger(attacker, d, target, amount);
                log("{}'s jujutsu blow is a Black Flash ({})", attacker.getName().getString(), fmt(amount));
            }
        }
        // Copied into an effectively final local so the lambda given to Hits.withoutKnockback can
        // use it; the one-element array likewise lets that lambda report whether the hit landed.
        float dealt = amount;
        boolean[] hit = {false};
        // The swinging arm alternates with the parity of the attacker's tick count; plain blows
        // swing at 0.7 strength.
        Fx.punchSwing(attacker, (attacker.tickCount & 1) == 0, plain ? 0.7F : 1.0F);
        // STRIKING and PLAIN hold the attacker only while the damage call runs, so damage handlers
        // reached from inside Aim.hurt can ask striking() and plain() about it; the finally block
        // clears both marks even if the hurt call throws.
        STRIKING.add(attacker);
        if (plain) PLAIN.add(attacker);
        try {
            Hits.noFrames(target);
            if (noKnockback) {
                // With noKnockback the hurt call runs inside Hits.withoutKnockback; callers that
                // pass true then move the target themselves with knockFrom or push.
                Hits.withoutKnockback(target, () -> hit[0] = Aim.hurt(target, src, dealt));
            } else {
                hit[0] = Aim.hurt(target, src, dealt);
            }
        } finally {
            STRIKING.remove(attacker);
            PLAIN.remove(attacker);
        }
        return hit[0];
    }

    // ---------------- impact ----------------

    private static Vec3 chest(LivingEntity e) { return e.position().add(0.0, e.getBbHeight() * 0.55, 0.0); }

    /** Direction of a blow from {@code from}'s eyes to {@code to}'s chest. */
    private static Vec3 dirTo(LivingEntity from, LivingEntity to) {
        // Aims from the attacker's eyes at 55% of the target's height; when the two points lie
        // within 0.01 blocks of each other, the look direction is used instead of normalising a
        // near-zero vector.
        Vec3 d = chest(to).subtract(from.getEyePosition());
        return d.lengthSqr() < 1.0E-4 ? from.getLookAngle() : d.normalize();
    }

    /** Last chained move per entity: {game time, move, chain length}. */
    private static final java.util.Map<LivingEntity, long[]> LAST = new java.util.WeakHashMap<>();
    /** Ticks within which the next move folds into the chain. */
    public static final int CHAIN_WINDOW = 16;

    /** Chain move ids. */
    static final int C_COMBO = 1, C_SPIN = 2, C_RISING = 3, C_RUSH = 4, C_HAMMER = 5,
            C_THROW = 6, C_SUPLEX = 7, C_WHIRL = 8, C_ROUNDHOUSE = 9, C_POUND = 10;

    /** Jabs in a rush before the upper. */
    public static final int RUSH_JABS = 4;
    /** Ticks between rush blows. */
    public static final int RUSH_GAP = 2;
    /** Jab and upper base damage. */
    public static final float RUSH_JAB = 1.0F, RUSH_UPPER = 3.5F;
    /** Base damage of the hammer down. */
    public static final float HAMMER_BASE = 5.0F;
    /** Minimum dot product with the look direction for a target to count as in front. */
    public static final double SWEEP_DOT = 0.45;
    /** Last combo move started, 0 for moves that are not combos. */
    public static int lastCombo;
    /** Spin kick launches so far. */
    public static int launches;

    /** Damage bonus per chained move, plus a step per progression bar, capped. */
    public static final float COMBO_STEP = 0.06F;
    public static final float COMBO_STEP_PER_BAR = 0.015F;
    public static final float COMBO_CAP = 0.75F;
    /** Base damage of the ground pound. */
    public static final float POUND_BASE = 5.5F;
    public static final double LUNGE = 2.0;
    /** Chance that an NPC opens with the air combo; brawlers higher. */
    public static final float NPC_AIR_COMBO = 0.22F;
    public static final float NPC_AIR_COMBO_BRAWLER = 0.4F;
    /** NPC air combos so far. */
    public static int airCombos;
    /** Force the next roll to succeed. */
    public static boolean forceAirCombo;
    public static boolean forceBlackFlash;
    public static boolean forceNpcBlock;

    /** The move this entity last chained, if within the window; 0 otherwise. */
    static int chained(LivingEntity c) {
        // A chain entry counts for CHAIN_WINDOW ticks inclusive: a move recorded at tick 100
        // chains through tick 116 and lapses at 117. Within the window the stored move id is
        // returned, otherwise 0.
        long[] l = LAST.get(c);
        return l != null && c.level().getGameTime() - l[0] <= CHAIN_WINDOW ? (int) l[1] : 0;
    }

    /** Records the move just started and its place in the current chain. */
    private static void chain(LivingEntity c, int what) {
        long[] l = LAST.get(c);
        // The count grows only while the previous entry is still inside the window: a combination
        // at tick 100 gives count 1, a spin kick at tick 110 gives 2, and a move at tick 130
        // starts over at 1.
        long count = chained(c) != 0 && l != null && l.length > 2 ? l[2] + 1 : 1;
        // A new array replaces the old record, so the time always marks the start of the latest
        // move, not of the chain.
        LAST.put(c, new long[]{c.level().getGameTime(), what, count});
        // lastCombo only takes the follow-up ids (rising heel, rush, hammer, suplex, whirlwind,
        // roundhouse, ground pound); the plain combination, the spin kick and the shoulder throw
        // set it to 0.
        lastCombo = what >= C_RISING && what != C_THROW ? what : 0;
    }

    /** Damage multiplier from the length of the current chain; Heavenly Restriction gets more. */
    public static float comboBonus(LivingEntity c, SorcererData d) {
        // Uses the stored count without checking the window; every caller here invokes it right
        // after chain, which has already reset a lapsed count to 1.
        long[] l = LAST.get(c);
        if (l == null || l.length < 3 || l[2] <= 1) return 1.0F;
        // Each move after the first adds one step of 0.06 plus 0.015 per progression bar. With bar
        // 2 and a chain of 4 the bonus is min(0.75, 0.09 × 3) = 0.27, so the multiplier is 1.27,
        // or 1.405 with Heavenly Restriction, which scales the capped bonus by 1.5 and so can
        // reach 2.125.
        float step = COMBO_STEP + COMBO_STEP_PER_BAR * Progression.bar(d.notch());
        float b = Math.min(COMBO_CAP, step * (l[2] - 1));
        return 1.0F + (d.heavenly() ? b * 1.5F : b);
    }

    /** Length of the current chain, 0 if it has lapsed. */
    public static int chainLength(LivingEntity c) {
        long[] l = LAST.get(c);
        // Unlike comboBonus this checks the window, so a lapsed chain reads as 0 rather than its
        // old count.
        return chained(c) != 0 && l != null && l.length >= 3 ? (int) l[2] : 0;
    }

    /** The aimed entity if it is a valid target in reach, else the nearest one in the forward cone. */
    @Nullable
    static LivingEntity front(LivingEntity c, @Nullable LivingEntity aimed, double reach) {
        // The aimed entity wins if it is alive, in the same level, within reach plus 0.5 of the
        // caster and kickable; otherwise the forward search below picks the target.
        if (aimed != null && aimed.isAlive() && aimed.level() == c.level()
                && aimed.distanceTo(c) <= reach + 0.5 && kickable(c, aimed)) return aimed;
        if (!(c.level() instanceof ServerLevel level)) return null;
        Vec3 eye = c.getEyePosition();
        // Only the horizontal part of the look counts, so a caster looking straight up or down has
        // no direction and gets null.
        Vec3 look = c.getLookAngle().horizontal();
        if (look.lengthSqr() < 1.0E-4) return null;
        look = look.normalize();
        LivingEntity best = null;
        double bd = Double.MAX_VALUE;
        // Candidates come from a sphere of reach plus 0.5 around the caster's middle; each must
        // then lie within reach plus half its own width horizontally and within about 63 degrees
        // of the look (dot product at least 0.45). The nearest candidate that passes is chosen.
        for (LivingEntity e : Aim.around(level, c.position().add(0, c.getBbHeight() * 0.5, 0), reach + 0.5, c)) {
            if (!kickable(c, e)) continue;
            Vec3 to = chest(e).subtract(eye).horizontal();
            double d = to.length();
            if (d < 1.0E-3 || d > reach + e.getBbWidth() * 0.5) continue;
            if (to.scale(1 / d).dot(look) < SWEEP_DOT) continue;
            if (d < bd) { bd = d; best = e; }
        }
        return best;
    }

    /** Plays a move animation on players and NPCs; NPCs use their own clip for some moves. */
    private static void anim(LivingEntity c, String name) {
        // Players play the named clip directly; sorcerer NPCs map two names to their own clips,
        // and any other living entity plays nothing.
        if (c instanceof ServerPlayer sp) { Anim.play(sp, name); return; }
        if (c instanceof SorcererNpc n) {
            n.castAnim(switch (name) {
                case "jj_roundhouse" -> "jj_spin_kick";
                case "jj_stomp" -> "hammer";
                default -> name;
            }, false);
        }
    }

    /** Hit effects for a landed blow, scaled by its weight {@code w}. */
    static void impact(@Nullable LivingEntity attacker, LivingEntity target, Vec3 dir, float w) {
        if (!(target.level() instanceof ServerLevel level)) return;
        Vec3 at = chest(target);
        // A near-zero direction falls back to straight up.
        Vec3 d = dir.lengthSqr() < 1.0E-4 ? Fx.UP : dir.normalize();
        // Spark size, life, count and spread all grow with the weight: at w 1.0 there are 7 sparks
        // living 7 ticks, at w 0.5 there are 5 living 6 ticks.
        Fx.cone(level, Fx.particle(FxKind.SPARK).color(WHITE).to(0xFFFFFF)
                        .size(0.14F + 0.06F * w, 0.03F).life(5 + (int) (2 * w)).streak().drag(0.8F).inked().build(),
                at.add(d.scale(target.getBbWidth() * 0.4)), d, 0.5F, (int) (3 + 4 * w), 0.45F + 0.2F * w);
        // The sound tier follows the weight: 1.4 and above is heavy, 0.8 up to 1.4 solid, below
        // 0.8 light. Pitch drops as the weight rises but stops falling past w 2.0.
        Sfx.play(level, at, w >= 1.4F ? Oomph.HIT_HEAVY : (w >= 0.8F ? Oomph.HIT_SOLID : Oomph.HIT_LIGHT),
                0.70F + 0.35F * w, 1.05F - 0.06F * Math.min(2.0F, w));
        if (target.onGround()) Oomph.groundKick(level, target.position(), WHITE, w * 0.7F);
        Oomph.stagger(target, w);
        if (attacker instanceof ServerPlayer sp) {
            // A heavy blow (w ≥ 1.4) gives the attacking player a hit stop whose second argument
            // is 20 + 22w capped at 70, e.g. 50 at w 1.4; lighter blows only give a kick.
            if (w >= 1.4F) Fx.hitStop(sp, 2, (int) Math.min(70, 20 + 22 * w));
            else Fx.kick(sp, (int) (10 + 16 * w));
        }
        if (target instanceof ServerPlayer tp) {
            // The struck player gets a kick of 18 + 28w, at most 90, and also a shake from w 1.2
            // upward.
            Fx.kick(tp, (int) Math.min(90, 18 + 28 * w));
            if (w >= 1.2F) Fx.shake(tp, (int) (4 + 3 * w), 0.15F + 0.1F * w);
        }
    }

    /** Extra burst for the blow that ends a chain. */
    private static void finisher(LivingEntity c, LivingEntity t, Vec3 dir) {
        if (!(t.level() instanceof ServerLevel level)) return;
        // The burst sits half the target's width back from its chest along the blow and points the
        // same way as the blow.
        Fx.punchHit(level, chest(t).subtract(dir.normalize().scale(t.getBbWidth() * 0.5)), dir, WHITE, 2.0F, false);
        if (c instanceof ServerPlayer sp) Fx.speedLines(sp, 0xFFFFFF, 0.30F, 8);
    }

    /**
     * Hits everyone but the main target in the forward cone with a plain blow at 70% damage.
     * Returns how many hits landed.
     */
    static int sweep(LivingEntity c, LivingEntity main, float dmg, boolean knock) {
        if (!(c.level() instanceof ServerLevel level)) return 0;
        Vec3 eye = c.getEyePosition();
        Vec3 look = c.getLookAngle().horizontal();
        // A zero look leaves look at zero, so every dot product is 0 and fails SWEEP_DOT, and
        // nobody is swept.
        look = look.lengthSqr() < 1.0E-4 ? Vec3.ZERO : look.normalize();
        int n = 0;
        // Searches 4.5 blocks around the caster's middle but hits only those within 4 plus half
        // their width horizontally and inside the forward cone; the main target is skipped because
        // the caller strikes it itself.
        for (LivingEntity e : Aim.around(level, c.position().add(0, c.getBbHeight() * 0.5, 0), 4.5, c)) {
            if (e == main || !kickable(c, e)) continue;
            Vec3 to = chest(e).subtract(eye).horizontal();
            if (to.lengthSqr() < 1.0E-4 || to.length() > 4.0 + e.getBbWidth() * 0.5) continue;
            if (to.normalize().dot(look) < SWEEP_DOT) continue;
            // Side hits are plain blows at 70% damage, so they never roll a Black Flash; with
            // knock false the vanilla knockback is suppressed and no extra push is added.
            if (strike(c, e, dmg * 0.7F, true, !knock)) {
                n++;
                if (knock) Aim.knockFrom(e, c.position(), 0.35, 0.10);
                impact(c, e, dirTo(c, e), 0.5F);
            }
        }
        return n;
    }

    // ---------------- combination ----------------

    /**
     * TAIJUTSU/COMBINATION: three blows at the front target, the last a hook. Depending on the move
     * chained before it, it turns into a hammer down, a ground pound, a rush or an NPC air combo.
     */
    public static void combination(MoveContext ctx) {
        LivingEntity c = ctx.caster();
        ServerLevel level = ctx.level();
        int prev = chained(c);
        // After any chained move the reach grows from 4 to 6, so the follow-up can still catch a
        // target that was knocked away.
        double reach = prev != 0 ? 6.0 : REACH;
        LivingEntity t = front(c, ctx.target(reach), reach);
        // Follow-ups are checked in order: an airborne target after a spin, rising heel or
        // whirlwind gets the hammer down; a stunned or grounded target after a throw or suplex
        // gets the ground pound; a second combination becomes a rush; otherwise an NPC may roll
        // its air combo. Each branch records its own chain entry and returns.
        if (t != null && (prev == C_SPIN || prev == C_RISING || prev == C_WHIRL) && !t.onGround()) {
            hammerDown(ctx, t);
            return;
        }
        if (t != null && (prev == C_THROW || prev == C_SUPLEX) && (Stun.isStunned(t) || t.onGround())) {
            groundPound(ctx, t);
            return;
        }
        if (t != null && prev == C_COMBO) { rush(ctx, t); return; }
        if (t != null && c instanceof SorcererNpc npc && npcAirCombo(npc, t, ctx)) return;
        // The plain combination is recorded only when no branch above took over; it is recorded
        // even with no target, so a whiff still starts or continues a chain.
        chain(c, C_COMBO);
        Sfx.play(level, c.position(), Oomph.SWING, 0.45F, 1.2F);
        // A fresh token supersedes any blows still scheduled from an earlier combination or rush
        // by this caster.
        int combo = ++comboSeq;
        COMBO.put(c, combo);

        // Power and body bonus are fixed now; blows that land later use these values even if the
        // chain grows in between.
        float power = ctx.power() * comboBonus(c, ctx.data());
        float body = bodyBonus(c, ctx.data());
        // A one-element array lets the scheduled blows share the current target and replace it.
        LivingEntity[] cur = {t};

        for (int i = 0; i < BLOW_TICKS.length; i++) {
            final int n = i;
            Scheduler.later(BLOW_TICKS[i], () -> {
                // A blow whose token no longer matches has been superseded, by a newer combination
                // or rush, or by throwBody or a parry removing the entry, and it does nothing.
                if (!Integer.valueOf(combo).equals(COMBO.get(c))) return;
                // A dead or stunned caster ends the whole combination: removing the token stops
                // the later blows too.
                if (!c.isAlive() || Stun.isStunned(c)) {
                    log("combination blow {} called off (stunned {})", n + 1, Stun.isStunned(c));
                    COMBO.remove(c);
                    return;
                }
                boolean hook = n == BLOW_TICKS.length - 1;
                LivingEntity tt = cur[0];
                // The target is kept while it is alive, in the same level and within 4.5 blocks;
                // otherwise a new front target is searched without an aimed entity, and the result
                // is stored for the remaining blows.
                if (tt == null || !tt.isAlive() || tt.level() != c.level() || tt.distanceTo(c) > REACH + 0.5) {
                    tt = cur[0] = front(c, null, REACH);
                }
                Fx.sound(level, c.position(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.25F, 1.5F + 0.15F * n);
                // With nobody in reach the blow swings at the air; the hook clears the token
                // either way.
                if (tt == null) {
                    Fx.punchSwing(c, (n & 1) == 0, 0.8F);
                    if (hook) COMBO.remove(c);
                    return;
                }
                // A target beyond 2.4 blocks pulls the caster toward it by 0.3 along the
                // horizontal.
                if (tt.distanceTo(c) > 2.4) {
                    Vec3 in = tt.position().subtract(c.position()).horizontal();
                    if (in.lengthSqr() > 1.0E-4) Aim.addPush(c, in.normalize().scale(0.3));
                }
                // Example: power 2 and body bonus 1 give 1.5 × 2 + 1 = 4 for each jab and 3 × 2 +
                // 1 = 7 for the hook.
                float dmg = BLOW_BASE[n] * power + body;
                // Only the first blow is non-plain and so can become a Black Flash. Knockback is
                // suppressed and replaced by the knockFrom below. A blow that does not land just
                // returns, and the later blows stay scheduled.
                if (!strike(c, tt, dmg, n > 0, true)) {
                    log("combination blow {} on {}: stopped", n + 1, tt.getName().getString());
                    return;
                }
                // The hook rocks the target; the jabs only nudge it.
                Aim.knockFrom(tt, c.position(), hook ? 0.22 : 0.06, hook ? 0.06 : 0.03);
                impact(c, tt, dirTo(c, tt), hook ? 1.0F : 0.5F + 0.1F * n);
                // Bystanders in the cone take 70% of the same damage as plain blows, without
                // knockback.
                int swept = sweep(c, tt, dmg, false);
                if (hook) COMBO.remove(c);
                log("combination blow {} on {}: {} (health now {}) +{} swept",
                        n + 1, tt.getName().getString(), fmt(dmg), fmt(tt.getHealth()), swept);
            });
        }
    }

    /** Four jabs and an uppercut that launches the target. */
    static void rush(MoveContext ctx, LivingEntity t) {
        LivingEntity c = ctx.caster();
        ServerLevel level = ctx.level();
        chain(c, C_RUSH);
        int combo = ++comboSeq;
        COMBO.put(c, combo);
        float power = ctx.power() * comboBonus(c, ctx.data());
        float body = bodyBonus(c, ctx.data());
        if (c instanceof ServerPlayer sp) Anim.playFor(sp, "df_rush", 9);
        log("combo: rush on {}", t.getName().getString());
        // The caster lunges once now; each jab may still pull it in if the target drifts beyond
        // 2.4 blocks.
        lunge(c, t);
        // The loop runs RUSH_JABS + 1 times: jabs at ticks 1, 3, 5 and 7, then the upper at tick
        // 9.
        for (int i = 0; i <= RUSH_JABS; i++) {
            final int n = i;
            Scheduler.later(1 + i * RUSH_GAP, () -> {
                // A blow is skipped, without ending the rest, when the token has changed, either
                // side has died or changed level, the caster is stunned or the target is beyond 5
                // blocks.
                if (!Integer.valueOf(combo).equals(COMBO.get(c)) || !c.isAlive() || !t.isAlive()
                        || t.level() != level || Stun.isStunned(c) || t.distanceTo(c) > 5.0) return;
                boolean upper = n == RUSH_JABS;
                if (upper) anim(c, "heavy_punch");
                if (t.distanceTo(c) > 2.4) {
                    Vec3 in = t.position().subtract(c.position()).horizontal();
                    if (in.lengthSqr() > 1.0E-4) Aim.addPush(c, in.normalize().scale(0.3));
                }
                // Jabs carry 40% of the body bonus and the upper all of it: power 2 and body 1
                // give 2.4 per jab and 8 for the upper.
                float dmg = (upper ? RUSH_UPPER : RUSH_JAB) * power + body * (upper ? 1.0F : 0.4F);
                // The first jab is non-plain and may become a Black Flash; the upper keeps vanilla
                // knockback while the jabs suppress it.
                if (!strike(c, t, dmg, n > 0, !upper)) return;
                if (upper) {
                    // The upper replaces the target's motion with 0.85 upward and 30% of its
                    // horizontal speed, which leaves it airborne for a hammer down.
                    Aim.push(t, new Vec3(t.getDeltaMovement().x * 0.3, 0.85, t.getDeltaMovement().z * 0.3));
                    impact(c, t, Fx.UP.add(dirTo(c, t)), 1.4F);
                    finisher(c, t, Fx.UP.add(dirTo(c, t)));
                    sweep(c, t, dmg, true);
                    COMBO.remove(c);
                } else {
                    Aim.knockFrom(t, c.position(), 0.1, 0.03);
                    impact(c, t, dirTo(c, t), 0.45F);
                }
            });
        }
    }

    /** Slams an airborne target into the ground; it is stunned when it lands. */
    static void hammerDown(MoveContext ctx, LivingEntity t) {
        LivingEntity c = ctx.caster();
        ServerLevel level = ctx.level();
        chain(c, C_HAMMER);
        anim(c, "hammer");
        log("combo: hammer down on {}", t.getName().getString());
        lunge(c, t);
        // Example: power 2, chain bonus 1.27 and body 1 give 5 × 2 × 1.27 + 1.2 = 13.9.
        float dmg = HAMMER_BASE * ctx.power() * comboBonus(c, ctx.data()) + bodyBonus(c, ctx.data()) * 1.2F;
        // The blow lands four ticks later if the target is within 5.5 blocks. No COMBO token is
        // taken, so a newer move or a parry does not call it off.
        Scheduler.later(4, () -> {
            if (!c.isAlive() || !t.isAlive() || t.level() != level || Stun.isStunned(c) || t.distanceTo(c) > 5.5) return;
            if (!strike(c, t, dmg, false, true)) return;
            Vec3 v = t.getDeltaMovement();
            // Drives the target down at 1.6 while keeping 30% of its horizontal speed.
            Aim.push(t, new Vec3(v.x * 0.3, -1.6, v.z * 0.3));
            impact(c, t, new Vec3(0.0, -1.0, 0.0), 1.6F);
            finisher(c, t, new Vec3(0.0, -1.0, 0.0).add(dirTo(c, t).scale(0.3)));
            // Wait for the landing, at most 16 ticks.
            Scheduler.repeat(16, k -> {
                if (!t.isAlive() || t.level() != level) return false;
                // Each tick the wait goes on while the target is airborne; once it lands, or when
                // k reaches 15, the crater effects and a 16-tick stun fire once and the wait ends.
                // A dead target or a level change ends the wait without effects.
                if (!t.onGround() && k < 15) return true;
                Vec3 feet = t.position();
                // Debris uses the block under the feet; over air it falls back to a dust particle
                // and spawns no chunks.
                BlockState under = level.getBlockState(BlockPos.containing(feet).below());
                Fx.cracks(level, under.isAir() ? Fx.dust(0x8A8070, 1.2F) : Fx.block(under),
                        feet.add(0.0, 0.1, 0.0), 2.2, 8);
                if (!under.isAir()) Fx.chunks(level, feet.add(0.0, 0.2, 0.0), under, 10, 0.45F, 40);
                Fx.dustWave(level, feet.add(0.0, 0.1, 0.0), 2.2, 10);
                Sfx.play(level, feet, Oomph.THUD, 1.0F, 0.9F);
                Fx.sound(level, feet, SoundEvents.MACE_SMASH_GROUND, 1.0F, 0.8F);
                Stun.apply(t, 16);
                if (t instanceof ServerPlayer tp) Fx.shake(tp, 6, 0.3F);
                return false;
            });
        });
    }

    /** Stomps a thrown or downed target into the ground. */
    static void groundPound(MoveContext ctx, LivingEntity t) {
        LivingEntity c = ctx.caster();
        ServerLevel level = ctx.level();
        chain(c, C_POUND);
        anim(c, "jj_stomp");
        log("combo: ground pound on {}", t.getName().getString());
        lunge(c, t);
        // Example: power 2, chain bonus 1.27 and body 1 give 5.5 × 2 × 1.27 + 1.2 = 15.17.
        float dmg = POUND_BASE * ctx.power() * comboBonus(c, ctx.data()) + bodyBonus(c, ctx.data()) * 1.2F;
        // The stomp lands five ticks later. There is no landing wait, since the target is already
        // down or stunned, so the effects and the 22-tick stun apply at once.
        Scheduler.later(5, () -> {
            if (!c.isAlive() || !t.isAlive() || t.level() != level || Stun.isStunned(c) || t.distanceTo(c) > 5.0) return;
            if (!strike(c, t, dmg, false, true)) return;
            Vec3 v = t.getDeltaMovement();
            Aim.push(t, new Vec3(v.x * 0.2, -0.8, v.z * 0.2));
            impact(c, t, new Vec3(0.0, -1.0, 0.0), 1.6F);
            finisher(c, t, new Vec3(0.0, -1.0, 0.0));
            Vec3 feet = t.position();
            BlockState under = level.getBlockState(BlockPos.containing(feet).below());
            Fx.cracks(level, under.isAir() ? Fx.dust(0x8A8070, 1.2F) : Fx.block(under), feet.add(0.0, 0.1, 0.0), 2.6,
                    10);
            Fx.dustWave(level, feet.add(0.0, 0.1, 0.0), 2.6, 12);
            Fx.sound(level, feet, SoundEvents.MACE_SMASH_GROUND_HEAVY, 1.0F, 0.9F);
            Stun.apply(t, 22);
            if (t instanceof ServerPlayer tp) Fx.shake(tp, 8, 0.35F);
            if (c instanceof ServerPlayer sp) Fx.shake(sp, 4, 0.2F);
        });
    }

    /** Steps toward the target when it is out of close range. */
    static void lunge(LivingEntity c, LivingEntity t) {
        Vec3 in = t.position().subtract(c.position()).horizontal();
        // Closes to about 1.8 blocks: at 4 blocks the gap is 2.2 and the push would be 0.99,
        // capped at 0.9; at 2.5 blocks the push is 0.315; within 2 blocks nothing happens.
        double gap = in.length() - 1.8;
        if (gap > 0.2) Aim.addPush(c, in.normalize().scale(Math.min(0.9, gap * 0.45)));
    }

    /**
     * NPC air combo: an uppercut, a flash step up to the launched target and a blow that knocks it
     * away. Returns whether it was used instead of the plain combination.
     */
    static boolean npcAirCombo(SorcererNpc npc, LivingEntity t, MoveContext ctx) {
        NpcKind k = npc.kind();
        // Some NPC kinds never use it, and it is never used on targets too big to throw; the
        // caller then goes on to the plain combination.
        if (k == NpcKind.TAKABA || k.tojiLike() || k == NpcKind.MAKI || tooBig(t)) return false;
        boolean brawler = brawler(npc);
        // Brawlers use it when the roll is under 0.4, others under 0.22; forceAirCombo skips the
        // roll once.
        if (!forceAirCombo && npc.getRandom().nextFloat() >= (brawler ? NPC_AIR_COMBO_BRAWLER : NPC_AIR_COMBO)) {
            return false;
        }
        forceAirCombo = false;
        ServerLevel level = ctx.level();
        // Recorded as a rush in the chain, so the next move treats it as one; a spin kick after it
        // becomes a roundhouse.
        chain(npc, C_RUSH);
        airCombos++;
        float power = ctx.power() * comboBonus(npc, ctx.data());
        float body = bodyBonus(npc, ctx.data());
        log("npc air combo: {} on {}", k.id, t.getName().getString());
        npc.castAnim("heavy_punch", false);
        // Timeline: uppercut at tick 3, flash step 5 ticks later, final blow 3 ticks after that.
        // Each stage checks again that both are alive and in the level; the first two also require
        // the NPC not to be stunned.
        Scheduler.later(3, () -> {
            if (!npc.isAlive() || !t.isAlive() || t.level() != level || Stun.isStunned(npc)
                    || t.distanceTo(npc) > 5.0) return;
            if (!strike(npc, t, RUSH_UPPER * power + body, false, true)) return;
            // Launches the target at 0.95 upward, keeping 20% of its horizontal speed.
            Aim.push(t, new Vec3(t.getDeltaMovement().x * 0.2, 0.95, t.getDeltaMovement().z * 0.2));
            impact(npc, t, Fx.UP.add(dirTo(npc, t)), 1.3F);
            Scheduler.later(5, () -> {
                if (!npc.isAlive() || !t.isAlive() || t.level() != level || Stun.isStunned(npc)) return;
                // The landing spot is 1.2 blocks from the target on the NPC's side and 0.3 lower.
                // If the NPC stands directly below or above the target, the horizontal offset
                // normalises to zero and the spot is straight under the target.
                Vec3 to = t.position()
                        .add(npc.position().subtract(t.position()).horizontal().normalize().scale(1.2))
                        .add(0.0, -0.3, 0.0);
                Vec3 dir = to.subtract(npc.position());
                double dist = dir.length();
                // The flash step is used only when the spot is more than 0.75 blocks away.
                if (dist > 0.75) TheZone.flashStep(npc, dir.scale(1.0 / dist), dist);
                // Hang in the air for the follow-up.
                boolean hang = !npc.isNoGravity();
                if (hang) npc.setNoGravity(true);
                if (k == NpcKind.TODO) {
                    // Swap places with the target.
                    Vec3 here = npc.position();
                    Vec3 there = t.position();
                    npc.teleportTo(there.x, there.y, there.z);
                    t.teleportTo(here.x, here.y, here.z);
                    Fx.sound(level, here, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.2F, 1.6F);
                    Fx.ring(level, ParticleTypes.CLOUD, here.add(0.0, 1.0, 0.0), Fx.UP, 0.6, 12, 0.15F);
                }
                Scheduler.later(3, () -> {
                    // Gravity comes back before the checks, so it is restored even when the blow
                    // is skipped.
                    if (hang) npc.setNoGravity(false);
                    if (!npc.isAlive() || !t.isAlive() || t.level() != level || t.distanceTo(npc) > 5.5) return;
                    npc.castAnim("heavy_punch", false);
                    // The last blow is 1.2 times the upper: with power 2 and body 1, 3.5 × 1.2 × 2
                    // + 1 = 9.4.
                    float dmg = RUSH_UPPER * 1.2F * power + body;
                    if (!strike(npc, t, dmg, false, true)) return;
                    Vec3 away = t.position().subtract(npc.position()).horizontal();
                    away = away.lengthSqr() < 1.0E-4 ? npc.getLookAngle().horizontal().normalize()
                            : away.normalize();
                    // Horizontal knockback scales with the config multiplier: at 1.0 the target
                    // flies off at 1.3 blocks per tick with 0.1 lift.
                    double kb = 1.3 * Config.KNOCKBACK_MULTIPLIER.get();
                    Aim.push(t, new Vec3(away.x * kb, 0.1, away.z * kb));
                    impact(npc, t, away, 1.6F);
                    finisher(npc, t, away);
                    // A final copy so the delayed lambda can capture the direction.
                    Vec3 hitDir = away;
                    if (k == NpcKind.YUJI) {
                        // A delayed second impact on the same blow.
                        Scheduler.later(4, () -> {
                            if (!t.isAlive() || t.level() != level) return;
                            Hits.noFrames(t);
                            // The second impact is 60% of the last blow and goes through
                            // Aim.technique rather than strike, so the NPC is not marked as
                            // striking for it.
                            Aim.technique(npc, t, dmg * 0.6F);
                            Fx.punchHit(level, chest(t), hitDir, 6141168, 1.6F, true);
                        });
                    }
                });
            });
        });
        return true;
    }

    private static boolean brawler(SorcererNpc npc) {
        // Brawlers are two listed kinds, any heavenly kind, or any kind whose personality range is
        // RUSH.
        NpcKind k = npc.kind();
        return k == NpcKind.YUJI || k == NpcKind.TODO || k.heavenly
                || NpcPersonality.range(k) == NpcPersonality.Range.RUSH;
    }

    // ---------------- counter ----------------

    /** TAIJUTSU/COUNTER: a shoulder throw, or a suplex right after a combination. */
    public static void counter(MoveContext ctx) {
        LivingEntity c = ctx.caster();
        ServerLevel level = ctx.level();
        // The suplex only follows a combination that is still in the chain window, and it reaches
        // 6 instead of 4.
        boolean suplex = chained(c) == C_COMBO;
        double range = suplex ? 6.0 : COUNTER_RANGE;
        LivingEntity t = front(c, ctx.target(range), range);
        // The chain is recorded before the target check, so even a whiff continues a chain.
        chain(c, suplex ? C_SUPLEX : C_THROW);
        Fx.sound(level, c.position(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.4F, 1.4F);
        Fx.sound(level, c.position(), SoundEvents.ARMOR_EQUIP_LEATHER.value(), 0.6F, 1.1F);
        if (t == null) {
            SorcererData d = ctx.data();
            // A miss only costs a short cooldown.
            Scheduler.later(1, () -> {
                if (d.cooldown("taijutsu/counter") > WHIFF_COOLDOWN) {
                    d.setCooldown("taijutsu/counter", WHIFF_COOLDOWN);
                }
            });
            log("shoulder throw: nobody in reach");
            return;
        }
        if (suplex) log("combo: suplex on {}", t.getName().getString());
        if (suplex) lunge(c, t);
        // Self-started throws redirect nothing (blocked is 0); the suplex multiplies the chain
        // bonus by 1.3 and stuns for 26 ticks instead of 16.
        throwBody(c, t, 0.0F, comboBonus(c, ctx.data()) * (suplex ? 1.3F : 1.0F), suplex ? 26 : THROW_STUN);
    }

    /** A melee blow against an entity in counter stance is cancelled and answered with a throw. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncoming(LivingIncomingDamageEvent event) {
        // Returns at once when nobody is in counter stance.
        if (GUARD.isEmpty()) return;
        LivingEntity v = event.getEntity();
        Long until = GUARD.get(v);
        if (until == null || v.level().isClientSide()) return;
        // An expired stance is only removed here, on the next hit the entity takes.
        if (v.level().getGameTime() > until) {
            GUARD.remove(v);
            return;
        }
        DamageSource src = event.getSource();
        // Only direct melee qualifies: hits that bypass invulnerability, non-melee damage and hits
        // whose direct entity differs from the responsible one, such as projectiles, pass through.
        if (src.is(DamageTypeTags.BYPASSES_INVULNERABILITY) || !Aim.isMelee(src)
                || src.getDirectEntity() != src.getEntity()) return;
        // The attacker must be a living entity other than the victim, alive and within
        // COUNTER_RANGE.
        if (!(src.getEntity() instanceof LivingEntity attacker) || attacker == v || !attacker.isAlive()
                || attacker.distanceTo(v) > COUNTER_RANGE) return;
        if (Aim.isAlly(attacker, v) || Aim.isAlly(v, attacker) || attacker.isAlliedTo(v)
                || riposting(attacker) || spared(attacker, v)) return;
        if (Stun.isStunned(v)) return;
        // The hit is cancelled in full and the stance is used up, so one stance turns aside one
        // blow; the blow's amount feeds the throw's redirect.
        event.setCanceled(true);
        GUARD.remove(v);
        log("counter: {} turns aside {}'s blow ({})", v.getName().getString(),
                attacker.getName().getString(), fmt(event.getAmount()));
        riposte(v, attacker, event.getAmount());
    }

    /** Whether the attacker's principal NPC protects the victim. */
    private static boolean spared(LivingEntity attacker, LivingEntity victim) {
        // True when the attacker has a principal sorcerer NPC, that NPC is not the victim itself,
        // and it protects the victim.
        return NpcRelations.principal(attacker) instanceof SorcererNpc npc
                && npc != victim && NpcRelations.protects(npc, victim);
    }

    /** Rolls an NPC counter against an incoming melee blow; returns whether it countered. */
    public static boolean npcCounter(SorcererNpc npc, ServerLevel level, DamageSource src, float amount) {
        NpcKind k = npc.kind();
        // Certain NPC kinds never counter.
        if (k == NpcKind.TAKABA || k == NpcKind.MAKI || k.tojiLike()) return false;
        if (!npc.isAlive() || npc.isNoAi() || Stun.isStunned(npc) || DomainManager.isCasting(npc)
                || !npc.hasData(ModAttachments.SORCERER)) return false;
        SorcererData d = npc.getData(ModAttachments.SORCERER);
        // Needs an awakened sorcerer with no stun in its data and the counter cooldown at zero.
        if (!d.awakened() || d.stun() > 0 || d.cooldown("taijutsu/counter") > 0) return false;
        if (src.is(DamageTypeTags.BYPASSES_INVULNERABILITY) || !Aim.isMelee(src)
                || src.getDirectEntity() != src.getEntity()) return false;
        if (!(src.getEntity() instanceof LivingEntity attacker) || attacker == npc || !attacker.isAlive()
                || attacker.distanceTo(npc) > COUNTER_RANGE) return false;
        if (riposting(attacker)) return false;
        // Creative and spectator players are never countered.
        if (attacker instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
        if (Aim.isAlly(attacker, npc) || Aim.isAlly(npc, attacker) || attacker.isAlliedTo(npc)
                || spared(attacker, npc)) return false;
        // Example: at level 20 the chance is min(0.45, 0.12 + 0.20) = 0.32; at level 40 it would
        // be 0.52 and is capped at 0.45.
        float chance = Math.min(NPC_COUNTER_MAX, NPC_COUNTER_BASE + NPC_COUNTER_PER_LEVEL * d.level());
        if (npc.getRandom().nextFloat() >= chance) return false;
        // The cooldown is set before the throw, so a second hit in the same tick fails the
        // cooldown check above.
        d.setCooldown("taijutsu/counter", NPC_COUNTER_COOLDOWN);
        npc.castAnim("tj_throw", false);
        log("npc counter: {} reads {}'s blow ({}, chance {})", k.id,
                attacker.getName().getString(), fmt(amount), fmt(chance));
        // Nothing here cancels the incoming damage; the caller only receives true.
        riposte(npc, attacker, amount);
        return true;
    }

    /** Too big to throw: wide, tall or a boss curse. */
    public static boolean tooBig(LivingEntity e) {
        // Example: a mob 1.5 wide or 3 tall is too big, while a player at 0.6 by 1.8 is not.
        return e.getBbWidth() > 1.4F || e.getBbHeight() > 2.6F || e instanceof CursedSpirit cs && cs.isBoss();
    }

    static void riposte(LivingEntity user, LivingEntity attacker, float blocked) {
        // A riposte always uses multiplier 1 and the standard 16-tick throw stun, and returns part
        // of the blocked amount.
        throwBody(user, attacker, blocked, 1.0F, THROW_STUN);
    }

    /**
     * Throws the attacker over the user after a short delay, slamming it down and stunning it on
     * landing. Targets too big to throw take a palm strike instead.
     */
    static void throwBody(LivingEntity user, LivingEntity attacker, float blocked, float mult, int stun) {
        if (!(user.level() instanceof ServerLevel level)) return;
        // Removing the attacker's token calls off any combination or rush blows it still has
        // scheduled.
        COMBO.remove(attacker);
        Vec3 mid = chest(user).add(chest(attacker)).scale(0.5);
        Sfx.play(level, user.position(), Oomph.SWING, 0.7F, 1.25F);
        Fx.sound(level, mid, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.8F, 1.35F);
        Fx.sound(level, mid, SoundEvents.SHIELD_BLOCK, 0.35F, 1.5F);
        Fx.spawn(level, ParticleTypes.CRIT, mid, 8, 0.15, 0.25);
        Fx.spawn(level, ParticleTypes.POOF, mid, 3, 0.1, 0.02);
        Oomph.jolt(attacker);
        if (user instanceof ServerPlayer sp) {
            Anim.play(sp, "tj_throw");
            Fx.hitStop(sp, 3, 30);
        }
        if (attacker instanceof ServerPlayer ap) Fx.hitStop(ap, 3, 30);
        // Without sorcerer data the throw uses the bare base of 4; with data it uses the base
        // times progression power plus the body bonus.
        SorcererData d = user.hasData(ModAttachments.SORCERER) ? user.getData(ModAttachments.SORCERER) : null;
        // Damage is fixed at the grab: (4 × power + body + min(12, 0.5 × blocked)) × mult. Power
        // 1.5, body 0 and blocked 10 give (6 + 5) × 1 = 11; blocked 30 gives 18. Negative blocked
        // amounts count as 0.
        float dmg = ((d == null ? COUNTER_BASE : COUNTER_BASE * Progression.power(d) + bodyBonus(user, d))
                + Math.min(REDIRECT_CAP, REDIRECT * Math.max(0.0F, blocked))) * mult;
        // The throw lands THROW_DELAY ticks later and is dropped if either side has died or they
        // are no longer in the same level.
        Scheduler.later(THROW_DELAY, () -> {
            if (!user.isAlive() || !attacker.isAlive() || attacker.level() != user.level()) return;
            // Size is checked when the throw lands, not at the grab.
            boolean big = tooBig(attacker);
            // RIPOSTE marks the user only for the damage call, so counter hooks reached through
            // this hit see riposting() and do not counter it; the finally block keeps the mark
            // from staying if the call throws.
            RIPOSTE.add(user);
            boolean landed;
            try {
                landed = strike(user, attacker, dmg, false, true);
            } finally {
                RIPOSTE.remove(user);
            }
            if (!landed) {
                log("riposte on {}: stopped", attacker.getName().getString());
                return;
            }
            Vec3 dir = dirTo(user, attacker);
            if (big) {
                Aim.knockFrom(attacker, user.position(), 0.4, 0.1);
                impact(user, attacker, dir, 1.4F);
                Stun.apply(attacker, PALM_STUN);
                log("riposte on {}: palm strike {} (too big to throw)", attacker.getName().getString(), fmt(dmg));
                return;
            }
            // The attacker is pushed toward and over the user with 0.62 lift; when the two
            // overlap, the push falls back to the reverse of the user's horizontal look.
            Vec3 over = user.position().subtract(attacker.position()).horizontal();
            over = over.lengthSqr() < 1.0E-4 ? user.getLookAngle().horizontal().scale(-1.0) : over.normalize();
            Aim.push(attacker, new Vec3(over.x * 0.55, 0.62, over.z * 0.55));
            impact(user, attacker, dir, 1.4F);
            if (user.level() instanceof ServerLevel sl) {
                Fx.punchHit(sl, chest(attacker), dir, WHITE, 1.6F, false);
            }
            Fx.spawn(level, ParticleTypes.CLOUD, attacker.position().add(0.0, 0.2, 0.0), 4, 0.25, 0.02);
            log("riposte on {}: thrown {} ", attacker.getName().getString(), fmt(dmg));
            // Five ticks in the air, then a downward drive of 1.1 keeping half the horizontal
            // speed, then the landing wait.
            Scheduler.later(5, () -> {
                if (!attacker.isAlive() || attacker.level() != level) return;
                Vec3 v = attacker.getDeltaMovement();
                Aim.push(attacker, new Vec3(v.x * 0.5, -1.1, v.z * 0.5));
                // Wait for the landing, at most 14 ticks.
                Scheduler.repeat(14, t -> {
                    if (!attacker.isAlive() || attacker.level() != level) return false;
                    // Each tick the wait goes on while the attacker is airborne; on landing, or
                    // when t reaches 13, the landing effects and the given stun fire once. The log
                    // reports t + 1 as the ticks waited.
                    if (!attacker.onGround() && t < 13) return true;
                    Vec3 feet = attacker.position();
                    Oomph.groundKick(level, feet, WHITE, 1.2F);
                    Fx.dustWave(level, feet.add(0.0, 0.1, 0.0), 1.6, 8);
                    Sfx.play(level, feet, Oomph.THUD, 0.8F, 1.1F);
                    Stun.apply(attacker, stun);
                    if (attacker instanceof ServerPlayer thrown) Fx.shake(thrown, 6, 0.3F);
                    log("thrown {} lands after {}t", attacker.getName().getString(), t + 1);
                    return false;
                });
            });
        });
    }

    /** Move cooldown, shortened by level up to 30%. */
    public static int cooldown(SorcererData d, Move m) {
        // Level 1 keeps the full cooldown; each further level takes off 0.77%, and the 30% cap is
        // reached at level 40. Level 21 gives a factor of 0.846, so a 100-tick cooldown becomes
        // 85.
        float k = 1.0F - Math.min(0.3F, 0.0077F * Math.max(0, d.level() - 1));
        // The result is never below 1 tick, even for a base cooldown of zero.
        return Math.max(1, Math.round(m.cooldown() * k));
    }

    /** Whether {@code c} may hit {@code e}; NPCs only hit their target or entities they hunt. */
    private static boolean kickable(LivingEntity c, LivingEntity e) {
        // The caster itself, dead entities, spectators and creative players are never hit.
        if (e == c || !e.isAlive() || e.isSpectator() || e instanceof Player p && p.isCreative()) return false;
        if (Aim.isAlly(e, c) || Aim.isAlly(c, e) || e.isAlliedTo(c) || spared(c, e)) return false;
        // After the ally checks, players and other non-NPC casters may hit anything left; a
        // sorcerer NPC hits only its current target or an entity it hunts, so its sweeps pass over
        // bystanders.
        return !(c instanceof SorcererNpc npc) || e == npc.getTarget() || NpcRelations.hunts(npc, e);
    }

    // ---------------- spin kick ----------------

    /**
     * TAIJUTSU/SPIN_KICK: a kick that hits everyone around. After a combination it becomes a rising
     * heel that launches the front target, after a rush or hammer a roundhouse that sends it flying,
     * and after another spin kick a wider whirlwind.
     */
    public static void spinKick(MoveContext ctx) {
        LivingEntity c = ctx.caster();
        ServerLevel level = ctx.level();
        int prev = chained(c);
        // The variant comes from the previous chained move: a combination gives the rising heel, a
        // rush or hammer the roundhouse, another spin kick the whirlwind; anything else, or a
        // lapsed chain, gives a plain spin kick.
        boolean rising = prev == C_COMBO;
        boolean round = prev == C_RUSH || prev == C_HAMMER;
        boolean whirl = prev == C_SPIN;
        chain(c, rising ? C_RISING : round ? C_ROUNDHOUSE : whirl ? C_WHIRL : C_SPIN);
        // Example: power 2, chain bonus 1.27 and body 1 give 4.5 × 2 × 1.27 + 1 = 12.43 for a
        // plain kick; the whirlwind multiplies the powered part by 1.15 before the body bonus is
        // added.
        float dmg = SPIN_KICK_BASE * ctx.power() * comboBonus(c, ctx.data()) * (whirl ? 1.15F : 1.0F)
                + bodyBonus(c, ctx.data());
        // The whirlwind's radius is 3.2 × 1.4 = 4.48.
        double radius = whirl ? SPIN_KICK_RADIUS * 1.4 : SPIN_KICK_RADIUS;
        // Only the rising heel and the roundhouse look for a front target, with a reach of 6; the
        // plain kick and the whirlwind hit whoever is around.
        LivingEntity front = !rising && !round ? null : front(c, ctx.target(6.0), 6.0);
        if (front != null) lunge(c, front);
        if (round) anim(c, "jj_roundhouse");
        if (rising || round || whirl) {
            log("combo: {}{}", rising ? "rising heel" : round ? "roundhouse" : "whirlwind",
                    front == null ? "" : " on " + front.getName().getString());
        }
        Sfx.play(level, c.position(), Oomph.SWING, 0.6F, 0.9F);
        // The kick lands 8 ticks after it starts and is called off if by then the caster has died,
        // changed level or been stunned.
        Scheduler.later(8, () -> {
            if (!c.isAlive() || c.level() != level || Stun.isStunned(c)) {
                log("spin kick called off (stunned {})", Stun.isStunned(c));
                return;
            }
            Vec3 feet = c.position();
            Vec3 knee = feet.add(0.0, 0.7, 0.0);
            Fx.sound(level, feet, SoundEvents.PLAYER_ATTACK_SWEEP, 0.9F, 0.8F);
            Fx.punchSwing(c, true, 1.2F);
            Scheduler.later(1, () -> Fx.punchSwing(c, false, 1.0F));
            // Fourteen sparks spaced evenly on a ring of radius 1.3 at knee height, each moving
            // tangentially at 0.45 to trace the sweep.
            for (int k = 0; k < 14; k++) {
                double a = k * Math.PI * 2.0 / 14.0;
                Vec3 off = new Vec3(Math.cos(a), 0.0, Math.sin(a));
                Fx.one(level,
                        Fx.particle(FxKind.SPARK).color(WHITE).size(0.2F, 0.04F).life(6).streak().drag(0.75F)
                                .inked().build(), knee.add(off.scale(1.3)), new Vec3(-off.z, 0.0, off.x).scale(0.45));
            }
            Fx.ring(level, ParticleTypes.CLOUD, feet.add(0.0, 0.15, 0.0), new Vec3(0.0, 1.0, 0.0), 1.4, 14, 0.06F);
            Fx.dustWave(level, feet.add(0.0, 0.1, 0.0), 2.2, 8);
            int n = 0;
            // Copied into a mutable list so the front target can be put first.
            List<LivingEntity> hit = new ArrayList<>(Aim.around(level, knee, radius, c));
            // The front target joins the list even outside the kick radius while it is within 5.5
            // blocks, and goes first so it is struck before anyone else.
            if (front != null && front.isAlive() && !hit.contains(front) && front.distanceTo(c) <= 5.5) {
                hit.add(0, front);
            }
            log("spin kick: {} in reach{}", hit.size(),
                    front == null ? "" : ", front " + fmt(front.distanceTo(c)) + " away");
            for (LivingEntity t : hit) {
                if (!kickable(c, t)) continue;
                boolean launch = t == front;
                // The launched front target takes 1.5 times the damage for the roundhouse or 1.2
                // times for the rising heel. Only the first landed hit and the launch target are
                // non-plain and may roll a Black Flash; n counts landed hits only.
                if (!strike(c, t, launch ? dmg * (round ? 1.5F : 1.2F) : dmg, n > 0 && !launch, true)) {
                    log("spin kick on {}: stopped", t.getName().getString());
                    continue;
                }
                n++;
                // Roundhouse: the target flies off horizontally at 1.5 times the config knockback
                // multiplier with 0.22 lift.
                if (launch && round) {
                    Vec3 away = t.position().subtract(feet).horizontal();
                    away = away.lengthSqr() < 1.0E-4 ? c.getLookAngle().horizontal().normalize() : away.normalize();
                    double k = 1.5 * Config.KNOCKBACK_MULTIPLIER.get();
                    Aim.push(t, new Vec3(away.x * k, 0.22, away.z * k));
                    impact(c, t, dirTo(c, t), 1.8F);
                    finisher(c, t, dirTo(c, t));
                } else if (launch) {
                    launches++;
                    Vec3 away = t.position().subtract(feet).horizontal();
                    away = away.lengthSqr() < 1.0E-4 ? Vec3.ZERO : away.normalize();
                    // Rising heel: the target goes up at 0.72 and is drawn slightly toward the
                    // caster, which leaves it airborne for a hammer down.
                    Aim.push(t, new Vec3(-away.x * 0.08, 0.72, -away.z * 0.08));
                    impact(c, t, Fx.UP.add(dirTo(c, t)), 1.4F);
                    finisher(c, t, Fx.UP.add(dirTo(c, t)));
                } else {
                    // Everyone else is knocked away from the caster's feet, harder for the
                    // whirlwind.
                    Aim.knockFrom(t, feet, whirl ? 1.0 : 0.75, whirl ? 0.25 : 0.2);
                    impact(c, t, dirTo(c, t), whirl ? 1.4F : 1.2F);
                }
                // The logged amount is the base damage, not the launch-scaled amount.
                log("spin kick on {}: {} (health now {}){}", t.getName().getString(), fmt(dmg), fmt(t.getHealth()),
                        launch ? " launched" : "");
            }
            if (n > 0 && c instanceof ServerPlayer sp) Fx.kick(sp, 40);
        });
    }

    // ---------------- block / parry ----------------

    /** Guard state per entity: {guard end time, parry window end time or -1}. */
    private static final Map<LivingEntity, long[]> BLOCKING = new WeakHashMap<>();
    /** Movement speed change while the guard is up. */
    public static final double BLOCK_SLOW = -0.3;
    /** Exhaustion per tick while the guard is up. */
    public static final float BLOCK_UPKEEP = 0.02F;
    /**
     * A fixed id makes the slowdown a single modifier that can be updated or removed by id without
     * stacking.
     */
    private static final Identifier BLOCK_SLOW_ID = JJK.id("jj_block_slow");

    /** Whether the block toggle is on. */
    public static boolean blockUp(LivingEntity e) {
        // The toggle flag lives in sorcerer data and is what the interaction cancellers test; it
        // can be on while BLOCKING has no entry for the entity.
        return e.hasData(ModAttachments.SORCERER)
                && e.getData(ModAttachments.SORCERER).toggled("taijutsu/block");
    }

    /**
     * Whether a guard entry exists and has not ended; entries made in this class end at
     * Long.MAX_VALUE, so in practice this tests whether an entry exists.
     */
    public static boolean blocking(LivingEntity e) {
        long[] b = BLOCKING.get(e);
        return b != null && e.level().getGameTime() <= b[0];
    }

    public static boolean wieldsWeapon(LivingEntity e) {
        // NPCs answer from their own blade check; for other entities any main-hand item with a
        // weapon or tool component, a sword or axe tag, or a trident or mace counts.
        if (e instanceof SorcererNpc n) return n.wieldsBlade();
        ItemStack held = e.getMainHandItem();
        if (held.isEmpty()) return false;
        return held.has(DataComponents.WEAPON) || held.has(DataComponents.TOOL) || held.is(ItemTags.SWORDS)
                || held.is(ItemTags.AXES) || held.is(Items.TRIDENT) || held.is(Items.MACE);
    }

    /** Raises or lowers the guard. Raising it with a weapon opens a short parry window. */
    public static void blockToggle(MoveContext ctx, boolean on) {
        LivingEntity c = ctx.caster();
        ServerLevel level = ctx.level();
        AttributeInstance speed = c.getAttribute(Attributes.MOVEMENT_SPEED);
        if (!on) {
            // Lowering the guard removes the entry and the slowdown at once.
            BLOCKING.remove(c);
            if (speed != null) speed.removeModifier(BLOCK_SLOW_ID);
            if (c instanceof ServerPlayer sp) Anim.stop(sp);
            Fx.sound(level, c.position(), SoundEvents.ARMOR_EQUIP_LEATHER.value(), 0.4F, 0.9F);
            log("{} lowers the guard", c.getName().getString());
            return;
        }
        boolean parry = wieldsWeapon(c);
        long now = level.getGameTime();
        // The guard lasts until it is lowered; a weapon adds a parry window ending PARRY_TICKS
        // later, so a guard raised at tick 1000 parries through tick 1011. Without a weapon the
        // window is -1, which no game time reaches.
        BLOCKING.put(c, new long[]{Long.MAX_VALUE, parry ? now + PARRY_TICKS : -1L});
        if (speed != null) {
            // ADD_MULTIPLIED_TOTAL with -0.3 scales the final movement speed by 0.7.
            speed.addOrUpdateTransientModifier(new AttributeModifier(BLOCK_SLOW_ID, BLOCK_SLOW,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        if (c instanceof ServerPlayer sp) {
            if (parry) {
                Anim.play(sp, "jj_parry");
                // Once the parry window ends the pose switches to the plain block, but only if the
                // toggle is still on.
                Scheduler.later(PARRY_TICKS, () -> {
                    if (blockUp(sp)) Anim.play(sp, "jj_block");
                });
            } else {
                Anim.play(sp, "jj_block");
            }
        }
        Vec3 at = chest(c).add(c.getLookAngle().horizontal().scale(0.5));
        Fx.cone(level,
                Fx.particle(FxKind.SPARK).color(WHITE).size(0.12F, 0.02F).life(5).streak().drag(0.8F).inked().build(),
                at, c.getLookAngle(), 0.7F, 5, 0.3F);
        Fx.sound(level, c.position(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.3F, parry ? 1.9F : 1.5F);
        Fx.sound(level, c.position(),
                parry ? SoundEvents.ARMOR_EQUIP_IRON.value() : SoundEvents.ARMOR_EQUIP_LEATHER.value(), 0.6F, 1.2F);
        log("{} raises the guard{}", c.getName().getString(), parry ? " (parry window)" : "");
    }

    /** Keeps the guard state and slowdown in place and charges its upkeep; too little food drops it. */
    public static void blockTick(MoveContext ctx) {
        LivingEntity c = ctx.caster();
        // Puts back a guard entry, without a parry window, whenever one is missing, so an active
        // toggle keeps guarding each tick.
        if (!BLOCKING.containsKey(c)) BLOCKING.put(c, new long[]{Long.MAX_VALUE, -1L});
        AttributeInstance speed = c.getAttribute(Attributes.MOVEMENT_SPEED);
        // The slowdown is added again only when it is absent.
        if (speed != null && speed.getModifier(BLOCK_SLOW_ID) == null) {
            speed.addTransientModifier(new AttributeModifier(BLOCK_SLOW_ID, BLOCK_SLOW,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        if (c instanceof ServerPlayer sp && !sp.getAbilities().instabuild) {
            // Upkeep is 0.02 exhaustion per tick, or 0.007 with Heavenly Restriction; at 20 ticks
            // a second, 200 ticks of guarding add 4.0, one hunger point's worth.
            sp.getFoodData().addExhaustion(BLOCK_UPKEEP * (HeavenlyRestriction.isHeavenly(sp) ? 0.35F : 1.0F));
            // Falling under MIN_FOOD drops the guard through lowerGuard.
            if (sp.getFoodData().getFoodLevel() < MIN_FOOD) lowerGuard(sp, "too hungry");
        }
    }

    /** Turns the block toggle off through the casting system when possible. */
    static void lowerGuard(LivingEntity c, String why) {
        // With the toggle already off, only the guard state is cleared.
        if (!blockUp(c)) {
            BLOCKING.remove(c);
            return;
        }
        SorcererData d = c.getData(ModAttachments.SORCERER);
        CursedTechnique t = TechniqueRegistry.hidden("taijutsu");
        Move m = t == null ? null : t.move("block");
        // The toggle is turned off through Casting when the hidden technique and its block move
        // both exist; otherwise the flag is simply cleared in the data.
        if (t != null && m != null) {
            Casting.setToggle(c, d, t, m, false, null);
        } else {
            d.setToggled("taijutsu/block", false);
        }
        BLOCKING.remove(c);
        log("{}'s guard drops ({})", c.getName().getString(), why);
    }

    // A raised guard rules out attacking and using items, blocks or entities.

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttackWhileBlocking(AttackEntityEvent event) {
        // Tests the toggle flag, not the BLOCKING entry, so this canceller and the ones below act
        // for as long as the toggle is on.
        if (blockUp(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUseItemWhileBlocking(PlayerInteractEvent.RightClickItem event) {
        if (blockUp(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUseBlockWhileBlocking(PlayerInteractEvent.RightClickBlock event) {
        if (blockUp(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onHitBlockWhileBlocking(PlayerInteractEvent.LeftClickBlock event) {
        if (blockUp(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUseEntityWhileBlocking(PlayerInteractEvent.EntityInteract event) {
        if (blockUp(event.getEntity())) event.setCanceled(true);
    }

    /**
     * Plays the block or parry pose: a player's block pose lasts the given ticks, while NPCs get
     * the clip with the flag set for a block and cleared for a parry.
     */
    private static void guardPose(LivingEntity c, boolean parry, int ticks) {
        if (c instanceof ServerPlayer sp) {
            if (parry) {
                Anim.play(sp, "jj_parry");
            } else {
                Anim.playFor(sp, "jj_block", ticks);
            }
        } else if (c instanceof SorcererNpc n) {
            n.castAnim(parry ? "jj_parry" : "jj_block", !parry);
        }
    }

    /** Whether the damage is a physical hit the guard can stop: melee or projectile, no technique. */
    public static boolean physical(DamageSource src) {
        // Exclusions are checked first, so a hit carrying any of these tags is never blockable
        // even if it is also a mob or player attack.
        if (src.is(DamageTypeTags.BYPASSES_INVULNERABILITY) || src.is(ModDamage.TECHNIQUE)
                || src.is(ModDamage.DOMAIN) || src.is(ModDamage.BLACK_FLASH) || src.is(ModDamage.SOUL)
                || src.is(ModDamage.WORLD_SLASH)) return false;
        return src.is(DamageTypes.PLAYER_ATTACK) || src.is(DamageTypes.MOB_ATTACK) || src.is(DamageTypes.ARROW)
                || src.is(DamageTypes.TRIDENT) || src.is(DamageTypes.MOB_PROJECTILE);
    }

    /** The largest hit the guard can take. */
    public static float blockLimit(LivingEntity v) {
        // At least 12, or 45% of max health once that is larger: 20 max health gives 12, 40 gives
        // 18.
        return Math.max(12.0F, v.getMaxHealth() * 0.45F);
    }

    /** Hits over the limit, Black Flashes and readied Black Flashes break the guard. */
    private static boolean tooHeavy(LivingEntity v, @Nullable LivingEntity attacker, float amount) {
        if (amount > blockLimit(v)) return true;
        if (attacker == null) return false;
        // Any hit from an attacker that has just landed a Black Flash, or from a player with a
        // readied Black Flash, breaks the guard whatever its size.
        if (BlackFlash.landedNow(attacker)) return true;
        return attacker instanceof ServerPlayer sp && sp.getData(ModAttachments.SORCERER).bfReady() > 0;
    }

    /** Whether the hit comes from roughly in front of {@code v}. */
    private static boolean facing(LivingEntity v, @Nullable Vec3 from) {
        if (from == null) return true;
        Vec3 to = from.subtract(v.position()).horizontal();
        if (to.lengthSqr() < 1.0E-4) return true;
        // Compares the body yaw with the horizontal direction to the source: a dot product above
        // -0.17 means within about 100 degrees of straight ahead, so only hits from well behind
        // get through. No source position, or one at the victim's feet, counts as facing.
        return Vec3.directionFromRotation(0.0F, v.getYRot()).dot(to.normalize()) > -0.17;
    }

    /** Blocks or parries physical hits from the front; a hit that is too heavy breaks the guard. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onGuardIncoming(LivingIncomingDamageEvent event) {
        // Returns at once when nobody has a guard entry.
        if (BLOCKING.isEmpty()) return;
        LivingEntity v = event.getEntity();
        long[] b = BLOCKING.get(v);
        if (b == null || v.level().isClientSide()) return;
        // Expired entries are removed only here, on the next hit, as with the counter stance.
        if (v.level().getGameTime() > b[0]) {
            BLOCKING.remove(v);
            return;
        }
        DamageSource src = event.getSource();
        // Non-physical damage ignores the guard.
        if (!physical(src)) return;
        // A stunned defender or a hit from behind lets the damage through and leaves the guard up.
        if (Stun.isStunned(v) || !facing(v, src.getSourcePosition())) {
            log("{}'s guard misses {} (stunned {}, facing {})", v.getName().getString(), src.getMsgId(),
                    Stun.isStunned(v), facing(v, src.getSourcePosition()));
            return;
        }
        // The attacker is the responsible living entity, or null for sourceless or self-inflicted
        // damage.
        LivingEntity attacker = src.getEntity() instanceof LivingEntity le && le != v ? le : null;
        // The parry window is read before the weight test, but a heavy hit breaks the guard
        // whether or not the window is open.
        boolean parry = v.level().getGameTime() <= b[1];
        if (tooHeavy(v, attacker, event.getAmount())) {
            // Breaking turns the toggle off, removes the entry and stuns the defender for 8 ticks;
            // the damage is not cancelled.
            lowerGuard(v, "broken");
            BLOCKING.remove(v);
            guardBreak(v, attacker);
            log("{}'s guard breaks under {} ({})", v.getName().getString(), src.getMsgId(), fmt(event.getAmount()));
            return;
        }
        event.setCanceled(true);
        // A parry window is spent by the first hit it catches.
        if (parry) b[1] = -1L;
        blocked(v, attacker, src.getSourcePosition(), parry);
        log("{} {} {} ({})", v.getName().getString(), parry ? "parries" : "blocks", src.getMsgId(),
                fmt(event.getAmount()));
    }

    /** Effects of a blocked hit; a parry also staggers and stuns the attacker. */
    static void blocked(LivingEntity v, @Nullable LivingEntity attacker, @Nullable Vec3 from, boolean parry) {
        if (!(v.level() instanceof ServerLevel level)) return;
        // Direction from the defender's eyes toward the source; with no source, or when the two
        // coincide, the look direction is used.
        Vec3 dir = from == null ? v.getLookAngle() : from.subtract(v.getEyePosition());
        dir = dir.lengthSqr() < 1.0E-4 ? v.getLookAngle() : dir.normalize();
        // The effects appear just in front of the defender, half its width plus 0.35 along that
        // direction.
        Vec3 at = chest(v).add(dir.scale(v.getBbWidth() * 0.5 + 0.35));
        if (parry) {
            Sfx.play(level, at, PARRY_CLANG, 1.0F);
            Fx.slash(level, at, dir.scale(-1.0), v.getRandom().nextBoolean() ? 55.0F : -55.0F, 15397631, 0.8F, 5);
            Fx.sparks(level, at, dir.scale(-1.0), 16765562, 18, 0.45F, 0.8F);
            Fx.spawn(level, ParticleTypes.ELECTRIC_SPARK, at, 10, 0.12, 0.2);
            Fx.flash(level, at, 0xFFFFFF, 0.9F, 3);
            if (attacker != null) {
                Oomph.jolt(attacker);
                Aim.knockFrom(attacker, v.position(), 0.45, 0.1);
                // A parried attacker is knocked back, stunned for 14 ticks (7 if too big to
                // throw), interrupted if it is an NPC, and loses any combination blows it still
                // has scheduled.
                Stun.apply(attacker, tooBig(attacker) ? 7 : PARRY_STUN);
                if (attacker instanceof SorcererNpc o) o.combat().interrupt();
                COMBO.remove(attacker);
                if (attacker instanceof ServerPlayer ap) Fx.hitStop(ap, 3, 30);
            }
            if (v instanceof ServerPlayer sp) Fx.hitStop(sp, 2, 30);
            return;
        }
        Sfx.play(level, at, BLOCK_HIT, 1.0F);
        Fx.punchHit(level, at, dir.scale(-1.0), WHITE, 0.7F, false);
        Fx.cone(level,
                Fx.particle(FxKind.SPARK).color(WHITE).size(0.16F, 0.03F).life(6).streak().drag(0.8F).inked()
                        .build(), at, dir, 0.9F, 8, 0.4F);
        Fx.spawn(level, ParticleTypes.POOF, at, 3, 0.1, 0.02);
        if (v.onGround()) Fx.dustWave(level, v.position().add(0.0, 0.1, 0.0), 1.0, 5);
        // On a plain block both sides slide apart: the defender 0.25 away from the source, the
        // attacker 0.2 away from the defender. With no source the defender is pushed away from a
        // point just ahead of it, so it slides backward.
        Aim.knockFrom(v, from == null ? v.position().add(v.getLookAngle()) : from, 0.25, 0.0);
        if (attacker != null) Aim.knockFrom(attacker, v.position(), 0.2, 0.0);
        if (v instanceof ServerPlayer sp) {
            Anim.play(sp, "jj_block_flinch");
            // The flinch gives way to the block pose after 9 ticks if the toggle is still on.
            Scheduler.later(9, () -> {
                if (blockUp(sp)) Anim.play(sp, "jj_block");
            });
            Fx.hitStop(sp, 2, 25);
            Fx.kick(sp, 30);
        } else if (v instanceof SorcererNpc n) {
            n.castAnim("jj_block_flinch", false);
        }
        if (attacker instanceof ServerPlayer ap) Fx.kick(ap, 25);
    }

    private static void guardBreak(LivingEntity v, @Nullable LivingEntity attacker) {
        if (!(v.level() instanceof ServerLevel level)) return;
        Fx.sound(level, v.position(), SoundEvents.SHIELD_BREAK.value(), 0.9F, 0.8F);
        Fx.spawn(level, ParticleTypes.CRIT, chest(v), 12, 0.3, 0.3);
        // An 8-tick stun; by now the guard has already been lowered by the caller.
        Stun.apply(v, 8);
        if (v instanceof ServerPlayer sp) {
            Anim.play(sp, "jj_block_flinch");
        } else if (v instanceof SorcererNpc n) {
            n.castAnim("jj_block_flinch", false);
        }
    }

    /** Rolls an NPC block or parry against an incoming physical hit; returns whether it blocked. */
    public static boolean npcBlock(SorcererNpc npc, ServerLevel level, DamageSource src, float amount) {
        NpcKind k = npc.kind();
        // Certain NPC kinds never block.
        if (k == NpcKind.TAKABA || k == NpcKind.KOGANE || k == NpcKind.RIKO) return false;
        if (!npc.isAlive() || npc.isNoAi() || Stun.isStunned(npc) || DomainManager.isCasting(npc)
                || !npc.hasData(ModAttachments.SORCERER)) return false;
        SorcererData d = npc.getData(ModAttachments.SORCERER);
        // Blocking needs an awakened sorcerer, no stun in its data and the block cooldown at zero.
        if (!d.awakened() || d.stun() > 0 || d.cooldown("taijutsu/block") > 0) return false;
        if (!physical(src) || !(src.getEntity() instanceof LivingEntity attacker)
                || attacker == npc || !attacker.isAlive()) return false;
        if (attacker instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
        if (Aim.isAlly(attacker, npc) || Aim.isAlly(npc, attacker) || attacker.isAlliedTo(npc)
                || spared(attacker, npc)) return false;
        // NPCs never block hits from behind or hits too heavy to take, so guard breaks never
        // happen on this path.
        if (!facing(npc, src.getSourcePosition()) || tooHeavy(npc, attacker, amount)) return false;
        // An NPC is melee-minded when it is heavenly, has no technique, or has a RUSH-range
        // personality.
        boolean melee = d.heavenly() || !k.hasTechnique()
                || NpcPersonality.range(k) == NpcPersonality.Range.RUSH;
        // Example: grade ordinal 5 and melee-minded give (0.035 + 0.06) × 1.5 = 0.1425; ordinal 6
        // would give 0.1605 and is capped at 0.15.
        float chance = (NPC_BLOCK_BASE + NPC_BLOCK_PER_GRADE * Grade.forLevel(d.level()).ordinal())
                * (melee ? NPC_BLOCK_MELEE : 1.0F);
        chance = Math.min(NPC_BLOCK_MAX, chance);
        // forceNpcBlock skips the roll once and is cleared after the block.
        if (!forceNpcBlock && npc.getRandom().nextFloat() >= chance) return false;
        forceNpcBlock = false;
        d.setCooldown("taijutsu/block", NPC_BLOCK_COOLDOWN);
        // Wielding a blade turns the block into a parry, which also stuns the attacker.
        boolean parry = npc.wieldsBlade();
        guardPose(npc, parry, 12);
        // As in npcCounter, the damage is not cancelled here; the caller only receives true.
        blocked(npc, attacker, src.getSourcePosition(), parry);
        log("npc {}: {} reads {}'s blow ({}, chance {})", parry ? "parry" : "block", k.id,
                attacker.getName().getString(), fmt(amount), fmt(chance));
        return true;
    }

    private static String fmt(double v) {
        // Two decimals for the debug log.
        return String.format("%.2f", v);
    }

    /** Debug logging, on only with -Djjk.autotest=true. */
    private static final boolean LOG = Boolean.getBoolean("jjk.autotest");

    private static void log(String msg, Object... args) {
        // LOG is read once when the class loads, so the system property must already be set by
        // then for any logging to happen.
        if (LOG) JJK.LOGGER.info("[Taijutsu] " + msg, args);
    }

    /**
     * The class holds only static members; the private constructor prevents instances.
     */
    private Taijutsu() {}
}
