package com.melberel.jjk.gear;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.SetPiece;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.cockroach.Roaches;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Scheduler;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Unit;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.ToolMaterial;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jetbrains.annotations.Nullable;

/**
 * Two cursed tools and their techniques, drawn with {@link SetPiece} and {@link Fx}.
 * <ul>
 *   <li>{@link NyoiStaff} — long polearm; each hit charges the target with static (up to 5 stacks).</li>
 *   <li>{@link #lightningRod} — strikes a charged target with lightning, harder per stack.</li>
 *   <li>{@link FesteringSword} — each strike plants a roach egg that hatches into roaches (see {@link Roaches}).</li>
 *   <li>{@link #barrels} — a volley of roach-egg shots.</li>
 * </ul>
 */
public final class NewTechWeapons {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("jjk");

    /**
     * The staff gets 7.5 damage, -2.8 speed and 1.5 extra reach through its own attribute
     * modifiers, replacing the sword values set just before.
     */
    public static final DeferredItem<NyoiStaff> NYOI_STAFF = ITEMS.registerItem("nyoi_staff", NyoiStaff::new,
            p -> reach(p.sword(ToolMaterial.NETHERITE, 3.5f, -2.8f).rarity(Rarity.EPIC).fireResistant()
                    .component(DataComponents.UNBREAKABLE, Unit.INSTANCE), "nyoi_staff", 7.5f, -2.8f, 1.5));
    public static final DeferredItem<FesteringSword> FESTERING_LIFE_SWORD = ITEMS.registerItem("festering_life_sword", FesteringSword::new,
            p -> p.sword(ToolMaterial.NETHERITE, 4.0f, -2.6f).rarity(Rarity.EPIC).fireResistant()
                    .component(DataComponents.UNBREAKABLE, Unit.INSTANCE));

    public static final int VOLT = 0x7AB8FF;
    public static final int VOLT_HOT = 0xE8F4FF;
    public static final int ROT = 0x5A1E3A;
    /**
     * These keys must match the literal strings used by charge and lightningRod, which write the
     * tag names directly.
     */
    public static final String CHARGE = "jjk_nyoi_charge";
    public static final String CHARGE_UNTIL = "jjk_nyoi_until";

    private static Item.Properties reach(Item.Properties p, String id, float dmg, float speed, double reach) {
        ItemAttributeModifiers.Builder b = ItemAttributeModifiers.builder();
        b.add(Attributes.ATTACK_DAMAGE, new AttributeModifier(Item.BASE_ATTACK_DAMAGE_ID, dmg, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND);
        b.add(Attributes.ATTACK_SPEED, new AttributeModifier(Item.BASE_ATTACK_SPEED_ID, speed, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND);
        // The reach modifier id includes the item id so each tool's reach bonus has its own key.
        b.add(Attributes.ENTITY_INTERACTION_RANGE, new AttributeModifier(JJK.id("tool_reach_" + id), reach, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND);
        return p.component(DataComponents.ATTRIBUTE_MODIFIERS, b.build());
    }

    // ── Nyoi staff ─────────────────────────────────────────────────────────────────────────────────────────────────────────────
    public static class NyoiStaff extends CursedToolItem {
        public NyoiStaff(Properties p) { super(p); }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> builder, TooltipFlag flag) {
            builder.accept(Component.translatable(getDescriptionId() + ".desc").withStyle(ChatFormatting.GRAY));
        }

        /** Lightning rod: strike the aimed charged foe, or the nearest charged one. */
        @Override
        public InteractionResult use(Level level, Player player, InteractionHand hand) {
            ItemStack stack = player.getItemInHand(hand);
            // Off-hand use and cooldown pass the click through, so other items or actions can
            // still handle it.
            if (hand != InteractionHand.MAIN_HAND || player.getCooldowns().isOnCooldown(stack)) return InteractionResult.PASS;
            // The client reports success without doing anything; all effects and cost happen on
            // the server.
            if (!(level instanceof ServerLevel sl) || !(player instanceof ServerPlayer sp)) return InteractionResult.SUCCESS;
            // Returning FAIL before the cooldown means a miss with nothing charged costs no wait.
            if (!lightningRod(sl, sp, Aim.entity(sp, 24))) return InteractionResult.FAIL;   // no cooldown when nothing was struck
            sp.getCooldowns().addCooldown(stack, 100);
            sp.swing(hand, SwingAnimation.DEFAULT, true);
            return InteractionResult.SUCCESS;
        }

        /** Each melee hit charges the target: static build-up, up to 5 stacks (struck just after the swing lands). */
        @Override
        public void hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
            super.hurtEnemy(stack, target, attacker);
            if (!(attacker.level() instanceof ServerLevel sl) || !hasCe(attacker)) return;
            // Delayed one tick so the charge strike lands after the melee hit has resolved, not
            // inside it.
            Scheduler.later(1, () -> {
                // A target killed by the melee hit gets no charge or effects.
                if (!target.isAlive()) return;
                // Clearing invulnerability frames lets this second damage apply right after the
                // melee hit; without it the tick-old hit would block it.
                Hits.noFrames(target);                                  // strike through the hurt frames of the melee hit
                // Amber users deal 3.5 instead of 2.0 technique damage on each charging hit.
                Aim.technique(attacker, target, amber(attacker) ? 3.5f : 2.0f);
                charge(target, 1);
                Vec3 c = target.position().add(0, target.getBbHeight() / 2.0F, 0);
                SetPiece.send(sl, 154, cap(attacker), c, 0.12f, 0, 0.9f, 4, VOLT_HOT, VOLT);
                Fx.sparks(sl, c, attacker.getLookAngle(), VOLT, 8, 0.4f, 0.6f);
            });
        }
    }

    static Vec3 cap(LivingEntity e) {   // the tip of the staff - the bolt's origin
        // Origin is the hand pushed 1.6 blocks along the look direction and raised 0.2, so bolts
        // start at the staff tip rather than the body.
        return Aim.hand(e, true).add(e.getLookAngle().scale(1.6)).add(0, 0.2, 0);
    }

    public static boolean hasCe(LivingEntity e) {
        if (!e.hasData(ModAttachments.SORCERER)) return false;
        SorcererData d = e.getData(ModAttachments.SORCERER);
        return d.awakened() && !d.heavenly();
    }

    /** Whether the user has Mythical Beast Amber: their lightning strikes harder and costs no CE. */
    static boolean amber(LivingEntity e) {
        return e.hasData(ModAttachments.SORCERER) && e.getData(ModAttachments.SORCERER).hasTechnique("mythical_beast_amber");
    }

    // ── shared charge status (a counter of up to 5 stacks that expires on a timer) ───────────────────────────────────────────
    public static void charge(LivingEntity t, int n) {
        CompoundTag tag = t.getPersistentData();
        int now = charge(t);
        // Stacks add up but cap at 5, e.g. 4 stacks plus 3 stores 5.
        tag.putInt("jjk_nyoi_charge", Math.min(5, now + n));
        // Each new charge resets the expiry, so steady hits keep the stacks alive.
        tag.putInt("jjk_nyoi_until", t.tickCount + 200); // stacks expire 200 ticks after the last charge
        if (t.level() instanceof ServerLevel sl)
            Fx.sparks(sl, t.position().add(0, t.getBbHeight() * 0.6, 0), Fx.UP, VOLT, 4 + 2 * n, 0.3f, 1.0f);
    }

    public static int charge(LivingEntity t) {
        CompoundTag tag = t.getPersistentData();
        // Expired stacks read as 0 even though the stored count is not cleared; a missing tag also
        // reads as 0.
        int until = tag.getIntOr("jjk_nyoi_until", 0);
        return until > t.tickCount && until - t.tickCount <= 200 ? tag.getIntOr("jjk_nyoi_charge", 0) : 0;
    }

    /** Call down the lightning on the given target if it is charged, otherwise on the nearest charged foe within 24 blocks. */
    public static boolean lightningRod(ServerLevel level, LivingEntity user, @Nullable LivingEntity target) {
        if (!hasCe(user)) return false;                         // needs awakened, non-heavenly cursed energy
        if (target == null || charge(target) <= 0) {
            target = null; // fall back to the nearest charged foe
            // Starting best at 24 squared means only foes strictly within 24 blocks can be chosen,
            // and the closest charged one wins.
            double best = 24 * 24;
            for (LivingEntity e : Aim.around(level, user.position(), 24, user))
                if (charge(e) > 0) { double d2 = e.distanceToSqr(user); if (d2 < best) { best = d2; target = e; } }
        }
        if (target == null) {
            if (user instanceof ServerPlayer sp) Fx.actionBar(sp, "Nothing charged - strike it with the staff first", 0x9AB8FF);
            return false;
        }
        SorcererData d = user.getData(ModAttachments.SORCERER);
        boolean kashimo = amber(user);
        // Amber users, non-players and infinite-CE users skip the cost; other players need at
        // least 15 CE, and with less the call fails silently after a target was found.
        if (!kashimo && user instanceof Player && !d.infiniteCe()) {
            if (d.ce() < 15f) return false;
            d.setCe(d.ce() - 15f);                              // everyone else pays CE to call it
        }
        int stacks = charge(target);
        // All stacks are spent at once; zeroing the count keeps the expiry tag but leaves nothing
        // to read.
        target.getPersistentData().putInt("jjk_nyoi_charge", 0);
        Vec3 from = cap(user);   // the bolt leaves from the tip of the staff
        Vec3 to = target.position().add(0, target.getBbHeight() / 2.0F, 0);
        // Bolt width grows with stacks: amber at 5 stacks is 0.24 + 0.15 = 0.39.
        SetPiece.send(level, 154, from, to, (kashimo ? 0.24f : 0.16f) + 0.03f * stacks, 0, 1.1f, 7, VOLT_HOT, VOLT);
        Fx.flash(level, from, VOLT_HOT, 1.2f, 4);
        Fx.light(level, to, VOLT, 8, 6);
        Fx.sound(level, from, SoundEvents.LIGHTNING_BOLT_IMPACT, 1.0f, 1.6f);
        Fx.sound(level, to, SoundEvents.TRIDENT_THUNDER.value(), 0.5f, 1.8f);

        Hits.noFrames(target);                                  // deterministic strike
        // Damage is 6 + 3 per stack, times 1.5 for amber; 5 stacks with amber deal 21 × 1.5 =
        // 31.5.
        Aim.technique(user, target, (6f + 3f * stacks) * (kashimo ? 1.5f : 1f));
        Aim.knockFrom(target, from, 0.5, 0.15);
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 20, 3, false, false));
        Fx.sparks(level, to, to.subtract(from).normalize(), VOLT, 14, 0.6f, 0.8f);
        return true;
    }

    /** Festering Life sword: each strike plants a roach egg on the target that hatches into roaches (see {@link #implant}). */
    public static class FesteringSword extends CursedToolItem {
        public FesteringSword(Properties p) { super(p); }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> builder, TooltipFlag flag) {
            builder.accept(Component.translatable(getDescriptionId() + ".desc").withStyle(ChatFormatting.GRAY));
        }

        /** Fire a volley of roach-egg shots at the aimed target (see {@link #barrels}). */
        @Override
        public InteractionResult use(Level level, Player player, InteractionHand hand) {
            ItemStack stack = player.getItemInHand(hand);
            if (hand != InteractionHand.MAIN_HAND || player.getCooldowns().isOnCooldown(stack)) return InteractionResult.PASS;
            if (!(level instanceof ServerLevel sl) || !(player instanceof ServerPlayer sp)) return InteractionResult.SUCCESS;
            // Cooldown and swing apply even with no aimed target; the volley then follows the look
            // direction.
            barrels(sl, sp, Aim.entity(sp, 32));
            sp.getCooldowns().addCooldown(stack, 120);
            sp.swing(hand, SwingAnimation.DEFAULT, true);
            return InteractionResult.SUCCESS;
        }

        @Override
        public void hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
            super.hurtEnemy(stack, target, attacker);
            if (attacker.level() instanceof ServerLevel sl) implant(sl, target, attacker);
        }
    }

    /** Plant a roach egg on a victim; after a short delay it hatches, hurting the victim and spawning roaches for the wielder. */
    public static void implant(ServerLevel level, LivingEntity victim, @Nullable LivingEntity by) {
        // An egg lock of 20 ticks per victim stops the six-shot volley or rapid hits from stacking
        // many eggs at once.
        int eggsUntil = victim.getPersistentData().getIntOr("jjk_eggs_until", 0);
        if (eggsUntil > victim.tickCount && eggsUntil - victim.tickCount <= 20) return; // at most one egg per 20 ticks
        victim.getPersistentData().putInt("jjk_eggs_until", victim.tickCount + 20);
        Fx.spawn(level, Fx.dust(ROT, 0.8f), victim.position().add(0, victim.getBbHeight() / 2.0F, 0), 6, 0.2, 0.01);
        Scheduler.later(14, () -> {                              // the egg takes a moment to hatch
            // Position is read at hatch time, so roaches appear where the victim is after 14
            // ticks, not where it was struck.
            Vec3 at = victim.position().add(0, victim.getBbHeight() * 0.5, 0);
            // Hatch damage needs a living victim and a known wielder; the roaches still hatch
            // either way.
            if (victim.isAlive() && by != null) { Hits.noFrames(victim); Aim.technique(by, victim, 4f); }
            Fx.spawn(level, Fx.blood(0.25f), at, 10, 0.25, 0.08);
            Fx.sound(level, at, SoundEvents.TURTLE_EGG_HATCH, 1.2f, 0.6f);
            // Roaches get the victim as a target only while it lives; a dead victim gives them
            // none.
            Roaches.hatch(level, at, by, victim.isAlive() ? victim : null, 2, 300);
        });
    }

    /** Six shots fired two ticks apart toward the target (or along the look direction); each hit implants an egg. */
    public static void barrels(ServerLevel level, LivingEntity user, @Nullable LivingEntity target) {
        Vec3 look = user.getLookAngle();
        // Origin and side vector are fixed at the first call, so later shots leave from where the
        // user first stood.
        Vec3 from = Aim.hand(user, true).add(look.scale(0.8));
        Vec3 side = look.cross(Fx.UP).normalize();
        for (int i = 0; i < 6; i++) {
            final int n = i;
            Scheduler.later(i * 2, () -> {                       // a short run of shots, not a wall
                if (!user.isAlive()) return;
                // Each shot re-aims at the target's current centre, falling back to the live look
                // direction if the target is gone or dead.
                Vec3 aim = target != null && target.isAlive()
                        ? target.position().add(0, target.getBbHeight() / 2.0F, 0).subtract(from).normalize()
                        : user.getLookAngle();
                // The shot index spreads shots in a 3 × 2 grid: n % 3 - 1 gives -1, 0, 1 sideways
                // and n / 3 lifts the second row by 0.04.
                Vec3 v = aim.add(side.scale((n % 3 - 1) * 0.05)).add(0, (n / 3) * 0.04, 0).normalize().scale(1.6);
                TechniqueProjectile.spawn(user, TechniqueProjectile.Visual.ORB, ROT, 0.16f,
                        from.add(side.scale((n % 3 - 1) * 0.12)), v, 40, new TechniqueProjectile.Behavior() {
                    @Override public boolean onHitEntity(TechniqueProjectile p, ServerLevel l, LivingEntity t) {
                        Aim.technique(user, t, 3f);
                        implant(l, t, user);
                        Fx.spawn(l, Fx.blood(0.2f), p.position(), 5, 0.1, 0.05);
                        return true;
                    }
                    @Override public boolean onHitBlock(TechniqueProjectile p, ServerLevel l, BlockHitResult hit) {
                        Fx.spawn(l, Fx.dust(ROT, 0.7f), hit.getLocation(), 4, 0.1, 0.02);
                        return true;
                    }
                });
                Fx.sound(level, from, SoundEvents.LLAMA_SPIT, 0.9f, 0.6f + n * 0.05f); // pitch rises with each shot
            });
        }
    }

    private NewTechWeapons() {}
}
