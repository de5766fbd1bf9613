package com.melberel.jjk.vow;

import com.melberel.jjk.JJK;
import com.melberel.jjk.ability.Taijutsu;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.item.SukunaFingers;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.sorcerer.Awakening;
import com.melberel.jjk.sorcerer.GradeBody;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.sorcerer.TechniqueRoll;
import com.melberel.jjk.sorcerer.Trait;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.TechniqueRegistry;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Guard;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Binding vows. A vow is a set of terms, some beneficial and some detrimental, bound by an
 * awakened sorcerer.
 *
 * <p>Every active vow lives in the persistent {@code b7_vows} extra list; the term mask and
 * stack counts are derived from that list by {@link #recompute}. All vows are cleared on death.
 */
public final class Vows {

    public static final String LIST = "b7_vows";
    public static final String MASK = "b7_vow_mask";
    public static final String COUNTS = "b19_vow_counts";
    public static final String VERSION = "b19_vow_v";
    /** Legacy keys, removed by {@link #recompute} when {@link #migrate} runs. */
    static final String OLD_UNDYING = "b7_vow_undying";
    static final String OLD_DOOMED = "b7_vow_doomed";
    /** Maximum stack count of a single term. */
    public static final int MAX_STACK = 3;
    /** Exhaustion points per point of CE paid under the Toll of Hunger. */
    public static final float EXHAUSTION_PER_CE = 1.0F;
    /** Accent color of vow effects. */
    public static final int VOW_COLOR = 11539500;

    public static void init(IEventBus modBus) {
        VowItems.register(modBus);
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post e) -> {
            if (e.getEntity() instanceof ServerPlayer p) Guard.run("Vows.tick", () -> tick(p));
        });
        NeoForge.EVENT_BUS.addListener((LivingIncomingDamageEvent e) -> Guard.run("Vows.damage", () -> onDamage(e)));
        NeoForge.EVENT_BUS.addListener((LivingHealEvent e) -> Guard.run("Vows.heal", () -> onHeal(e)));
        // LOWEST: vows are cleared after every other death handler has run.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (LivingDeathEvent e) -> Guard.run("Vows.death", () -> onDeathLast(e)));
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent e) -> Guard.run("Vows.orbDrop", () -> TechniqueOrbItem.onDeath(e)));
    }

    // --- state ---------------------------------------------------------------------------

    /** The terms of one bound vow. */
    public record Vow(List<VowTerm> terms) {}

    public static long mask(SorcererData d) {
        return d.extra().getLongOr(MASK, 0L);
    }

    public static boolean has(SorcererData d, VowTerm t) {
        return (mask(d) & t.bit()) != 0L;
    }

    private static boolean has(long mask, VowTerm t) {
        return (mask & t.bit()) != 0L;
    }

    /** Stack of a term, 0 when absent, clamped to {@link #MAX_STACK}. */
    public static int count(SorcererData d, VowTerm t) {
        return stackCount(d, mask(d), t);
    }

    private static int stackCount(SorcererData d, long m, VowTerm t) {
        // Stack counts are stored only when above 1, so a held term missing from the counts tag
        // reads as one stack; the clamp keeps edited or corrupt values within 1 to MAX_STACK.
        return has(m, t) ? Math.clamp(d.extra().getCompoundOrEmpty(COUNTS).getIntOr(t.id, 1), 1, MAX_STACK) : 0;
    }

    /** Factor {@code k} raised to the term's stack count (1 when the term is absent). */
    private static float pow(SorcererData d, long m, VowTerm t, double k) {
        // With no stack this is k^0 = 1, so absent terms drop out of every product; for example
        // two stacks of a 0.65 factor give 0.65^2 = 0.4225.
        return (float) Math.pow(k, stackCount(d, m, t));
    }

    public static List<Vow> active(SorcererData d) {
        List<Vow> out = new ArrayList<>();
        ListTag entries = d.extra().getListOrEmpty(LIST);
        for (int i = 0; i < entries.size(); i++) out.add(new Vow(terms(entries.getCompoundOrEmpty(i))));
        return out;
    }

    // --- synergy --------------------------------------------------------------------------

    /** A pair of terms with a lang key shown when both are held together. */
    public record Combo(VowTerm a, VowTerm b, String key) {}

    public static final List<Combo> COMBOS = List.of(
            new Combo(VowTerm.TOLL_OF_HUNGER, VowTerm.FULL_STOMACH, "jjk.vow.combo.endless"),
            new Combo(VowTerm.FULL_STOMACH, VowTerm.GNAWING_HUNGER, "jjk.vow.combo.never_hungry"),
            new Combo(VowTerm.UNBOUND_TECHNIQUE, VowTerm.HEAVY_RHYTHM, "jjk.vow.combo.no_cooldown"),
            new Combo(VowTerm.UNBOUND_TECHNIQUE, VowTerm.QUICK_RHYTHM, "jjk.vow.combo.no_cooldown"),
            new Combo(VowTerm.FIRE_FORGED, VowTerm.KINDLING, "jjk.vow.combo.fireproof"),
            new Combo(VowTerm.TOLL_OF_HUNGER, VowTerm.SHALLOW_WELL, "jjk.vow.combo.toll_full"),
            new Combo(VowTerm.TOLL_OF_HUNGER, VowTerm.STAGNANT_FLOW, "jjk.vow.combo.toll_full"),
            new Combo(VowTerm.TOLL_OF_HUNGER, VowTerm.ECHOING_PAIN, "jjk.vow.combo.toll_full"),
            new Combo(VowTerm.TOLL_OF_HUNGER, VowTerm.BRIMMING_RESERVES, "jjk.vow.combo.toll_full"),
            new Combo(VowTerm.TOLL_OF_HUNGER, VowTerm.SWIFT_FLOW, "jjk.vow.combo.toll_full"),
            new Combo(VowTerm.TOLL_OF_HUNGER, VowTerm.BATTLE_HUNGER, "jjk.vow.combo.toll_full"),
            new Combo(VowTerm.SEALED_GIFTS, VowTerm.BORROWED_SPARK, "jjk.vow.combo.borrowed"),
            new Combo(VowTerm.SEALED_GIFTS, VowTerm.BORROWED_MERCY, "jjk.vow.combo.borrowed"),
            new Combo(VowTerm.SEALED_GIFTS, VowTerm.BORROWED_DEPTHS, "jjk.vow.combo.borrowed"),
            new Combo(VowTerm.BACKLASH, VowTerm.UNBOUND_TECHNIQUE, "jjk.vow.combo.backlash"));

    /** Synergy keys of the combos involving this term whose both terms are held. */
    public static List<String> combos(SorcererData d, VowTerm t) {
        List<String> out = new ArrayList<>();
        long m = mask(d);
        for (Combo c : COMBOS) {
            if ((c.a() != t && c.b() != t) || !has(m, c.a()) || !has(m, c.b())) continue;
            if (!out.contains(c.key())) out.add(c.key());
        }
        return out;
    }

    // --- multipliers -----------------------------------------------------------------------

    /** Parses one {@code b7_vows} entry back into its terms; unknown ids are dropped. */
    public static List<VowTerm> terms(CompoundTag tag) {
        List<VowTerm> out = new ArrayList<>();
        ListTag l = tag.getListOrEmpty("terms");
        for (int i = 0; i < l.size(); i++) {
            VowTerm term = VowTerm.byId(l.getStringOr(i, ""));
            if (term != null) out.add(term);
        }
        return out;
    }

    public static float maxCeMult(SorcererData d) {
        long m = mask(d);
        if (m == 0L) return 1f;
        // Opposing terms multiply: one stack of Brimming Reserves with one of Shallow Well gives
        // 1.4 * 0.65 = 0.91 of the normal pool.
        return pow(d, m, VowTerm.BRIMMING_RESERVES, 1.4) * pow(d, m, VowTerm.SHALLOW_WELL, 0.65);
    }

    public static float regenMult(SorcererData d) {
        long m = mask(d);
        if (m == 0L) return 1f;
        // Only the bonus is capped at 3, so three Swift Flow stacks give 3 instead of 3.375;
        // Stagnant Flow still applies after the cap.
        return Math.min(3f, pow(d, m, VowTerm.SWIFT_FLOW, 1.5)) * pow(d, m, VowTerm.STAGNANT_FLOW, 0.5);
    }

    /** CE cost multiplier per cast. */
    public static float costMult(SorcererData d) {
        long m = mask(d);
        if (m == 0L) return 1f;
        return pow(d, m, VowTerm.FRUGAL_OUTPUT, 0.75) * pow(d, m, VowTerm.WASTEFUL_OUTPUT, 1.4);
    }

    public static float cooldownMult(SorcererData d) {
        long m = mask(d);
        if (m == 0L) return 1f;
        // Unbound Technique overrides every other cooldown term, including Heavy Rhythm.
        if (has(m, VowTerm.UNBOUND_TECHNIQUE)) return 0f;
        return pow(d, m, VowTerm.QUICK_RHYTHM, 0.7) * pow(d, m, VowTerm.HEAVY_RHYTHM, 1.5);
    }

    public static float xpMult(SorcererData d) {
        long m = mask(d);
        if (m == 0L) return 1f;
        // The insight bonus is capped at 4, so three stacks give 4 instead of 8 before Dulled Mind
        // halves it per stack.
        return Math.min(4f, pow(d, m, VowTerm.PRODIGYS_INSIGHT, 2.0)) * pow(d, m, VowTerm.DULLED_MIND, 0.5);
    }

    /** A borrowed trait is always granted; Sealed Gifts disables all owned traits but special ones. */
    public static boolean trait(SorcererData d, Trait t, boolean owned) {
        long m = mask(d);
        if (m == 0L) return owned;
        // Borrowed traits are checked before Sealed Gifts, so a borrowed trait is granted even
        // while all owned traits are sealed.
        if ((t == Trait.BLACK_FLASH_PRODIGY && has(m, VowTerm.BORROWED_SPARK))
                || (t == Trait.REVERSE_PRODIGY && has(m, VowTerm.BORROWED_MERCY))
                || (t == Trait.VAST_CURSED_ENERGY && has(m, VowTerm.BORROWED_DEPTHS))) return true;
        return owned && (!has(m, VowTerm.SEALED_GIFTS) || t.rarity == Trait.Rarity.SPECIAL);
    }

    /** True while the Toll of Hunger diverts casts into the hunger meter. */
    public static boolean paysInFood(SorcererData d) {
        return has(d, VowTerm.TOLL_OF_HUNGER);
    }

    // --- binding --------------------------------------------------------------------------

    /**
     * Can these terms be bound now? Awakened sorcerers only, with at least one term still
     * below {@link #MAX_STACK}.
     */
    public static boolean canBind(ServerPlayer p, List<VowTerm> terms) {
        SorcererData d = SorcererManager.data(p);
        if (!d.awakened() || terms.isEmpty()) return false;
        for (VowTerm t : terms) {
            // Binding is allowed if any one term can still stack, even when the other terms of the
            // vow are already at MAX_STACK.
            if (count(d, t) < MAX_STACK) return true;
        }
        return false;
    }

    /** Appends the vow to the persistent list, applies its effects and plays the binding effects. */
    public static void bind(ServerPlayer p, List<VowTerm> terms) {
        SorcererData d = SorcererManager.data(p);
        CompoundTag v = new CompoundTag();
        ListTag ids = new ListTag();
        for (VowTerm t : terms) ids.add(StringTag.valueOf(t.id));
        v.put("terms", ids);
        // The list is copied before appending so the stored tag is swapped in whole by put rather
        // than changed in place.
        ListTag list = d.extra().getListOrEmpty(LIST).copy();
        list.add(v);
        d.extra().put(LIST, list);
        // Order matters: the mask and counts must be rebuilt before GradeBody and refresh read
        // them, and sync goes last so the client sees the final state.
        recompute(d);
        GradeBody.apply(p, d);
        refresh(p, d);
        SorcererManager.sync(p);
        JJK.LOGGER.info("[Vows] {} bound: {}", p.getName().getString(), terms);
        ServerLevel level = p.level();
        int color = VOW_COLOR;
        Vec3 feet = p.position().add(0, 0.05, 0);
        Fx.glyphs(level, feet, color, 1.6, 12, 40);
        Fx.shockwave(level, feet, Fx.UP, color, 2.5, 12);
        Fx.gather(level, p.position().add(0, 1, 0), color, 2.4, 18, 12);
        Fx.sound(level, p.position(), SoundEvents.ENCHANTMENT_TABLE_USE, 1f, 0.6f);
        Fx.sound(level, p.position(), SoundEvents.CHAIN_PLACE, 1f, 0.6f);
        Fx.aura(p, color, 30, 0.5f);
    }

    /**
     * Recomputes the term mask and stack counts from the vow list, dropping legacy
     * {@code undying} entries and legacy keys, and stamps the data version.
     */
    static void recompute(SorcererData d) {
        long m = 0L;
        Map<VowTerm, Integer> counts = new EnumMap<>(VowTerm.class);
        ListTag kept = new ListTag();
        ListTag entries = d.extra().getListOrEmpty(LIST);
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag v = entries.getCompoundOrEmpty(i);
            // Entries flagged undying are removed from the stored list as well, not just left out
            // of the mask, because kept replaces the list below.
            if (v.getBooleanOr("undying", false)) continue; // legacy undying entries are dropped
            kept.add(v);
            for (VowTerm t : terms(v)) {
                m |= t.bit();
                counts.merge(t, 1, Integer::sum);
            }
        }
        CompoundTag countTag = new CompoundTag();
        // Counts of 1 are left out so a vow list of single terms writes no counts tag at all;
        // repeats beyond MAX_STACK are capped here, so binding a fourth copy adds an entry but no
        // extra effect.
        counts.forEach((t, n) -> { if (n > 1) countTag.putInt(t.id, Math.min(n, MAX_STACK)); });
        if (kept.isEmpty()) d.extra().remove(LIST); else d.extra().put(LIST, kept);
        if (m == 0L) d.extra().remove(MASK); else d.extra().putLong(MASK, m);
        if (countTag.isEmpty()) d.extra().remove(COUNTS); else d.extra().put(COUNTS, countTag);
        d.extra().remove(OLD_UNDYING);
        d.extra().remove(OLD_DOOMED);
        // The version stamp only exists while vows exist, which lets migrate skip players with no
        // vow data at all.
        if (kept.isEmpty()) d.extra().remove(VERSION); else d.extra().putInt(VERSION, 1);
        d.markExtraChanged();
    }

    /**
     * Recomputes when legacy keys are present or vow data lacks the version stamp.
     * Returns whether anything was recomputed.
     */
    static boolean migrate(SorcererData d) {
        CompoundTag extra = d.extra();
        // Nothing to do when no legacy key is present and the data is either stamped or holds no
        // vows; unstamped vow data from before counts existed is rebuilt once.
        if (!extra.contains(OLD_UNDYING) && !extra.contains(OLD_DOOMED)
                && (extra.contains(VERSION) || (!extra.contains(LIST) && !extra.contains(MASK)))) return false;
        recompute(d);
        return true;
    }

    /** Removes all vows, their attribute modifiers and their ambient effects. */
    public static void clear(ServerPlayer p) {
        SorcererData d = SorcererManager.data(p);
        if (!d.extra().contains(LIST) && !d.extra().contains(MASK) && !d.extra().contains(COUNTS)) return;
        d.extra().remove(LIST);
        recompute(d);
        GradeBody.apply(p, d);
        refresh(p, d);
        for (var e : EFFECTS) {
            MobEffectInstance i = p.getEffect(e);
            if (i != null && i.isAmbient()) p.removeEffect(e); // only ambient instances, as applied by refresh
        }
        SorcererManager.sync(p);
    }

    // --- tick ------------------------------------------------------------------------------

    /** Last observed food level per player, restored by Full Stomach when it drops. */
    private static final Map<ServerPlayer, Integer> FED = new WeakHashMap<>();

    private static final List<Holder<MobEffect>> EFFECTS = List.of(MobEffects.NIGHT_VISION,
            MobEffects.WATER_BREATHING, MobEffects.FIRE_RESISTANCE, MobEffects.GLOWING, MobEffects.MINING_FATIGUE);

    static void tick(ServerPlayer p) {
        if (!p.hasData(ModAttachments.SORCERER)) return;
        SorcererData d = SorcererManager.data(p);
        // Migration runs once a second rather than every tick; GradeBody is reapplied only when
        // the data actually changed.
        if (p.tickCount % 20 == 0 && migrate(d)) GradeBody.apply(p, d);
        long m = mask(d);
        // CE spent is read and reset every tick, before the early return, so spending while no vow
        // is held never carries over into a later Backlash.
        float spent = d.vowSpent;
        d.vowSpent = 0f;
        if (p.tickCount % 20 == 0) attributes(p, d, m); // also removes leftover modifiers once vows are gone
        if (m == 0L || !p.isAlive()) {
            // Dropping the remembered food level stops Full Stomach restoring a stale value after
            // a vow is rebound or the player respawns.
            FED.remove(p);
            return;
        }
        boolean creative = p.getAbilities().instabuild;
        FoodData food = p.getFoodData();
        // The Toll: CE paid this tick turns into exhaustion, and the CE pool is kept full.
        if (has(m, VowTerm.TOLL_OF_HUNGER)) {
            if (d.vowFood > 0f && !creative)
                food.addExhaustion(d.vowFood * EXHAUSTION_PER_CE * pow(d, m, VowTerm.TOLL_OF_HUNGER, 1.5) / 1.5f);
            d.vowFood = 0f;
            // The pool is kept full under the Toll, so hunger, not CE, is what limits casting;
            // vowStarving records when the player can no longer pay.
            d.vowStarving = !Taijutsu.canPay(p);
            if (d.ce() < d.maxCe()) d.setCe(d.maxCe());
        }
        // Full Stomach: any drop of the food level since the last look is restored.
        if (has(m, VowTerm.FULL_STOMACH)) {
            Integer last = FED.get(p);
            // The level is only recorded when it did not drop, so the remembered value only ever
            // rises while Full Stomach is held.
            if (last != null && food.getFoodLevel() < last) food.setFoodLevel(last);
            else FED.put(p, food.getFoodLevel());
        }
        if (has(m, VowTerm.GNAWING_HUNGER) && !creative)
            food.addExhaustion(0.012f * stackCount(d, m, VowTerm.GNAWING_HUNGER));
        if (has(m, VowTerm.QUICK_MENDING) && p.tickCount % 60 == 0 && p.getHealth() < p.getMaxHealth())
            p.heal(stackCount(d, m, VowTerm.QUICK_MENDING));
        // The max keeps the divisor at least 1 when Clouded Sight is absent; one stack gives a
        // 1200-tick period, three give 400.
        int dark = 1200 / Math.max(1, stackCount(d, m, VowTerm.CLOUDED_SIGHT));
        if (has(m, VowTerm.CLOUDED_SIGHT) && p.tickCount % dark == dark / 2) // offset by half a period
            p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 120, 0, true, false, true));
        if (has(m, VowTerm.BACKLASH) && spent > 0f && !creative) {
            // For example 50 CE spent with two Backlash stacks costs 50 / 25 * 2 = 4 health.
            float hurt = (spent / 25f) * stackCount(d, m, VowTerm.BACKLASH);
            if (p.getHealth() > 1f) { // never lethal: health stays at least 1
                p.setHealth(Math.max(1f, p.getHealth() - hurt));
                if (hurt >= 1f) Fx.sound(p.level(), p.position(), SoundEvents.PLAYER_HURT, 0.6f, 0.8f);
            }
        }
        if (has(m, VowTerm.MARKED) && p.tickCount % 40 == 0 && !creative && !p.isSpectator()) {
            // Only hostile mobs within 16 blocks that have no target are drawn in; neutral mobs
            // are left alone so Marked does not anger them.
            for (Monster mob : p.level().getEntitiesOfClass(Monster.class, p.getBoundingBox().inflate(16),
                    candidate -> candidate.getTarget() == null
                            && !(candidate instanceof NeutralMob)
                            && candidate.canAttack(p))) {
                mob.setTarget(p);
            }
        }
        if (p.tickCount % 20 == 0) refresh(p, d);
    }

    /** Ambient potion effects follow the mask, renewed while held so they never visibly drop. */
    private static void refresh(ServerPlayer p, SorcererData d) {
        long m = mask(d);
        effect(p, MobEffects.NIGHT_VISION, has(m, VowTerm.NIGHT_EYES), 400, 0);
        effect(p, MobEffects.WATER_BREATHING, has(m, VowTerm.DEEP_LUNGS), 300, 0);
        effect(p, MobEffects.FIRE_RESISTANCE, has(m, VowTerm.FIRE_FORGED), 300, 0);
        effect(p, MobEffects.GLOWING, has(m, VowTerm.MARKED), 300, 0);
        // Tired Hands: mining fatigue, amplifier 0 at one stack and 1 above.
        effect(p, MobEffects.MINING_FATIGUE, has(m, VowTerm.TIRED_HANDS), 300,
                Math.min(1, stackCount(d, m, VowTerm.TIRED_HANDS) - 1));
        attributes(p, d, m);
    }

    private static void effect(ServerPlayer p, Holder<MobEffect> e, boolean on, int ticks, int amp) {
        if (!on) return;
        MobEffectInstance i = p.getEffect(e);
        // Renewal happens once fewer than 40 ticks beyond the refresh interval remain, so with a
        // refresh every 20 ticks the effect never runs out.
        if (i == null || i.getDuration() < ticks - 40 || i.getAmplifier() != amp) {
            // Only an ambient instance is removed, so a stronger effect from another source is not
            // stripped; addEffect would otherwise keep the higher tier.
            if (i != null && i.getAmplifier() != amp && i.isAmbient()) p.removeEffect(e); // change tiers
            p.addEffect(new MobEffectInstance(e, ticks, amp, true, false, true));
        }
    }

    // --- attribute modifiers -----------------------------------------------------------------

    private static final Identifier A_HEALTH = JJK.id("vow_health");
    private static final Identifier A_ARMOR = JJK.id("vow_armor");
    private static final Identifier A_TOUGH = JJK.id("vow_toughness");
    private static final Identifier A_DAMAGE = JJK.id("vow_damage");
    private static final Identifier A_SPEED = JJK.id("vow_speed");
    private static final Identifier A_REACH = JJK.id("vow_reach");
    private static final Identifier A_REACH_B = JJK.id("vow_reach_block");
    private static final Identifier A_LUCK = JJK.id("vow_luck");
    private static final Identifier A_KNOCK = JJK.id("vow_knockback");
    private static final Identifier A_SWING = JJK.id("vow_swing");
    private static final Identifier A_JUMP = JJK.id("vow_jump");
    private static final Identifier A_FALL = JJK.id("vow_fall");

    /** Sets/removes/refreshes the vow attribute modifiers, keeping max health at least 6. */
    private static void attributes(ServerPlayer p, SorcererData d, long m) {
        double before = p.getMaxHealth();
        double hp = 8 * stackCount(d, m, VowTerm.IRON_BODY) - 8 * stackCount(d, m, VowTerm.FRAIL_BODY);
        var mh = p.getAttribute(Attributes.MAX_HEALTH);
        // A negative modifier is raised until base plus modifier is 6; for example with base 20
        // and three Frail Body stacks, -24 becomes -14.
        if (mh != null) hp = Math.max(hp, 6.0 - mh.getBaseValue()); // max health floor of 6
        set(p, Attributes.MAX_HEALTH, A_HEALTH, hp, AttributeModifier.Operation.ADD_VALUE);
        set(p, Attributes.ARMOR, A_ARMOR, 4 * stackCount(d, m, VowTerm.TEMPERED_FLESH) - 4 * stackCount(d, m, VowTerm.THIN_SKIN),
                AttributeModifier.Operation.ADD_VALUE);
        set(p, Attributes.ARMOR_TOUGHNESS, A_TOUGH, 2 * stackCount(d, m, VowTerm.TEMPERED_FLESH),
                AttributeModifier.Operation.ADD_VALUE);
        set(p, Attributes.ATTACK_DAMAGE, A_DAMAGE, 3 * stackCount(d, m, VowTerm.HEAVY_HANDS) - 2 * stackCount(d, m, VowTerm.WEAK_HANDS),
                AttributeModifier.Operation.ADD_VALUE);
        set(p, Attributes.MOVEMENT_SPEED, A_SPEED,
                pow(d, m, VowTerm.FLEET_STEP, 1.15) * pow(d, m, VowTerm.LEADEN_STEP, 0.85) - 1f,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        // Reach never drops by more than 2 blocks; three Short Reach stacks would be -3 and are
        // held at -2.
        double reach = Math.max(-2.0, 1.5 * stackCount(d, m, VowTerm.LONG_ARM) - stackCount(d, m, VowTerm.SHORT_REACH));
        set(p, Attributes.ENTITY_INTERACTION_RANGE, A_REACH, reach, AttributeModifier.Operation.ADD_VALUE);
        set(p, Attributes.BLOCK_INTERACTION_RANGE, A_REACH_B, reach, AttributeModifier.Operation.ADD_VALUE);
        set(p, Attributes.LUCK, A_LUCK, 3 * stackCount(d, m, VowTerm.FORTUNES_FAVOUR) - 3 * stackCount(d, m, VowTerm.ILL_OMEN),
                AttributeModifier.Operation.ADD_VALUE);
        set(p, Attributes.KNOCKBACK_RESISTANCE, A_KNOCK, has(m, VowTerm.ROOTED) ? 1.0 : 0.0,
                AttributeModifier.Operation.ADD_VALUE);
        set(p, Attributes.ATTACK_SPEED, A_SWING, pow(d, m, VowTerm.SLUGGISH_ARM, 0.75) - 1f,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        set(p, Attributes.JUMP_STRENGTH, A_JUMP, Math.max(-0.3, -0.2 * stackCount(d, m, VowTerm.GROUNDED)),
                AttributeModifier.Operation.ADD_VALUE);
        set(p, Attributes.FALL_DAMAGE_MULTIPLIER, A_FALL, Math.min(4f, pow(d, m, VowTerm.GLASS_BONES, 2.0)) - 1f,
                AttributeModifier.Operation.ADD_VALUE);
        double after = p.getMaxHealth();
        // Extra max health from a vow is also granted as current health, never above the new
        // maximum.
        if (after > before && p.isAlive()) p.setHealth((float) Math.min(after, p.getHealth() + (after - before))); // grant heals
        // After a reduction, health is clamped so it never exceeds the new maximum.
        if (p.getHealth() > after) p.setHealth((float) after); // clamp after a reduction
    }

    /** Idempotent modifier set: present+same → no-op; else replace; zero → strip. */
    private static void set(ServerPlayer p, Holder<Attribute> attribute, Identifier id, double want,
                            AttributeModifier.Operation op) {
        AttributeInstance inst = p.getAttribute(attribute);
        if (inst == null) return;
        AttributeModifier current = inst.getModifier(id);
        // A zero amount removes the modifier, so terms that cancel each other leave no modifier
        // behind.
        if (want == 0.0) {
            if (current != null) inst.removeModifier(id);
        } else if (current == null || Math.abs(current.amount() - want) > 1e-6) {
            inst.removeModifier(id);
            inst.addPermanentModifier(new AttributeModifier(id, want, op));
        }
    }

    // --- event hooks --------------------------------------------------------------------------

    /** Applies the damage factors of both the victim's and the attacker's vows. */
    private static void onDamage(LivingIncomingDamageEvent e) {
        LivingEntity victim = e.getEntity();
        if (victim.level().isClientSide()) return;
        float amount = e.getAmount();
        float start = amount;
        DamageSource src = e.getSource();
        // Victim side: resistances and weaknesses; Echoing Pain drains CE, never below zero.
        if (victim instanceof ServerPlayer vp) {
            SorcererData d = SorcererManager.data(vp);
            long m = mask(d);
            if (m != 0L) {
                if (src.is(DamageTypeTags.IS_FIRE)) {
                    // Fire Forged cancels fire damage outright, so no other victim or attacker
                    // factor is applied to it.
                    if (has(m, VowTerm.FIRE_FORGED)) { e.setCanceled(true); return; }
                    amount *= Math.min(4f, pow(d, m, VowTerm.KINDLING, 2.0));
                }
                amount *= pow(d, m, VowTerm.THICK_HIDE, 0.8) * pow(d, m, VowTerm.BRITTLE_GUARD, 1.25);
                // The low-health factors apply only below a quarter of max health, judged before
                // this hit lands.
                if (victim.getHealth() < victim.getMaxHealth() * 0.25f)
                    amount *= pow(d, m, VowTerm.WILL_TO_LIVE, 0.7) * pow(d, m, VowTerm.DEATHS_DOOR, 1.3);
                if (src.is(DamageTypeTags.IS_PROJECTILE)) amount *= pow(d, m, VowTerm.CURSED_SHELL, 0.6);
                if (src.getEntity() instanceof CursedSpirit) amount *= pow(d, m, VowTerm.CURSED_PREY, 1.3);
                if (has(m, VowTerm.ECHOING_PAIN) && !d.infiniteCe())
                    d.setCe(Math.max(0f, d.ce() - amount * 2f * stackCount(d, m, VowTerm.ECHOING_PAIN)));
            }
        }
        // Attacker side: outgoing factors when a player deals the damage.
        if (src.getEntity() instanceof ServerPlayer ap && ap != victim) {
            SorcererData d = SorcererManager.data(ap);
            long m = mask(d);
            if (m != 0L) {
                amount *= pow(d, m, VowTerm.KILLING_INTENT, 1.25) * pow(d, m, VowTerm.FALTERING_BLOWS, 0.8);
                if (ap.level().isDarkOutside()) amount *= pow(d, m, VowTerm.OVERTIME, 1.2);
                if (ap.level().isBrightOutside()) amount *= pow(d, m, VowTerm.DAYLIGHT_DEBT, 0.85);
                if (src.is(ModDamage.TECHNIQUE) || src.is(ModDamage.DOMAIN))
                    amount *= pow(d, m, VowTerm.SPOKEN_INCANTATION, 1.15) * pow(d, m, VowTerm.TONGUE_TIED, 0.85);
                if (victim instanceof CursedSpirit) amount *= pow(d, m, VowTerm.EXORCISTS_OATH, 1.3);
                // Forsworn Blade: only direct melee with a held item, and not a taijutsu strike.
                if (Aim.isMelee(src) && src.getDirectEntity() == ap
                        && !ap.getMainHandItem().isEmpty() && !Taijutsu.striking(ap))
                    amount *= pow(d, m, VowTerm.FORSWORN_BLADE, 0.5);
                if (has(m, VowTerm.BATTLE_HUNGER))
                    d.setCe(Math.min(d.maxCe(), d.ce() + amount * 1.5f * stackCount(d, m, VowTerm.BATTLE_HUNGER)));
            }
        }
        // The amount is only written back when a factor changed it.
        if (amount != start) e.setAmount(amount);
    }

    private static void onHeal(LivingHealEvent e) {
        // Open Wounds halves healing per stack, down to a quarter at most.
        if (e.getEntity() instanceof ServerPlayer p) {
            int n = count(SorcererManager.data(p), VowTerm.OPEN_WOUNDS);
            // The halving has a floor of a quarter, which is already reached at two stacks.
            if (n > 0) e.setAmount(e.getAmount() * Math.max(0.25f, (float) Math.pow(0.5, n)));
        }
    }

    /** Death clears all vows. */
    private static void onDeathLast(LivingDeathEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !p.hasData(ModAttachments.SORCERER)) return;
        clear(p);
    }

    /**
     * Removes all of the player's techniques, optionally also their Sukuna fingers, and returns
     * the removed technique ids.
     */
    public static List<String> stripTechnique(ServerPlayer p, boolean fingers) {
        SorcererData d = SorcererManager.data(p);
        List<String> ids = new ArrayList<>(d.techniqueIds());
        // Toggles and running casts are stopped before each onLost so no cast keeps running after
        // its technique is gone.
        for (CursedTechnique old : d.techniques()) { Casting.clearToggles(p, d); Casting.stopAll(p, d); old.onLost(p, d); } // stop running casts first
        DomainManager.onOwnerGone(p); // the player's domain ends with the technique
        d.setTechniques(java.util.List.of());
        d.extra().remove("r7_prev_roll");
        d.markExtraChanged();
        if (fingers) { d.setFingers(0); SukunaFingers.apply(p); }
        d.fillEmptySlots();
        GradeBody.apply(p, d);
        // Losing techniques can lower max CE, so current CE is clamped after GradeBody recomputes
        // it.
        if (d.ce() > d.maxCe()) d.setCe(d.maxCe());
        SorcererManager.sync(p);
        return ids;
    }

    // --- granting techniques ----------------------------------------------------------------

    /** Adds the known, not yet held techniques and returns them; awakens the player if needed. */
    public static List<String> grantTechniques(ServerPlayer p, List<String> ids) {
        SorcererData d = SorcererManager.data(p);
        List<String> added = new ArrayList<>();
        if (d.heavenly()) return added;
        for (String id : ids) {
            // Unknown ids, held ids and duplicates in the input are skipped.
            if (TechniqueRegistry.get(id) != null && !d.techniqueIds().contains(id) && !added.contains(id)) added.add(id);
        }
        List<String> after = new ArrayList<>(d.techniqueIds());
        after.addAll(added);
        // Validate the combined result against the cap; never append only part of the list.
        if (TechniqueRoll.counted(added) > 0 && TechniqueRoll.counted(after) > TechniqueRoll.cap()) return new ArrayList<>();
        if (added.isEmpty()) return added;
        if (!d.awakened()) {
            // An unawakened player awakens with the new techniques and their known traits.
            List<Trait> traits = new ArrayList<>();
            for (String t : d.traits()) if (Trait.byId(t) != null) traits.add(Trait.byId(t));
            // Awakening takes over granting here, so the steps below are only for players already
            // awakened.
            Awakening.grant(p, added, false, traits);
            return added;
        }
        d.techniqueIds().addAll(added);
        d.markDirty();
        for (String id : added) {
            CursedTechnique t = TechniqueRegistry.get(id);
            if (t != null) t.onGained(p, d);
        }
        d.fillEmptySlots();
        GradeBody.apply(p, d);
        SorcererManager.sync(p);
        return added;
    }

    // --- term rolls ---------------------------------------------------------------------------

    /** Rolls one vow: 1-3 good terms and 1-3 bad terms, weighted, at most one term per axis. */
    public static CompoundTag roll(RandomSource random) {
        CompoundTag t = new CompoundTag();
        ListTag ids = new ListTag();
        List<VowTerm> picked = new ArrayList<>();
        pick(random, picked, true, 1 + random.nextInt(3));
        pick(random, picked, false, 1 + random.nextInt(3));
        for (VowTerm v : picked) ids.add(StringTag.valueOf(v.id));
        t.put("terms", ids);
        return t;
    }

    /** Draws {@code count} one-per-axis terms of the given polarity into the growing set. */
    private static void pick(RandomSource r, List<VowTerm> picked, boolean good, int count) {
        for (int n = 0; n < count; n++) {
            List<VowTerm> pool = new ArrayList<>();
            int total = 0;
            for (VowTerm v : VowTerm.values()) {
                if (v.good != good || picked.contains(v)) continue;
                // Each axis holds at most one term across both polarities, so a good term also
                // blocks the bad term on its axis.
                if (picked.stream().anyMatch(o -> o.axis.equals(v.axis))) continue; // axis already taken
                pool.add(v);
                total += v.weight;
            }
            // When no term of this polarity is left the roll returns early, so a vow may hold
            // fewer terms than asked for.
            if (total <= 0) return;
            int roll = r.nextInt(total);
            for (VowTerm v : pool) {
                // Weighted draw: a roll in [0, total) falls in the weight band of exactly one pool
                // term.
                if ((roll -= v.weight) < 0) {
                    picked.add(v);
                    break;
                }
            }
        }
    }

    private Vows() {}
}
