/*
 * Registers four single-stack armour items into a deferred item register and runs the Insect
 * Armour toggle for Construction. When the toggle turns on, toggled plays the forming effects and
 * calls buffs to apply four effects; active, run while the toggle stays on, reapplies them on a
 * 20-tick beat; turning it off removes the same four effects. worn reports the toggle by reading
 * the sorcerer attachment's state for ConstructionTechnique.ARMOUR.
 */
package com.melberel.jjk.technique.construction;

import com.melberel.jjk.JJK;
import com.melberel.jjk.armor.JJKArmorItem;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.TechVis;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.technique.MoveContext;

import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.item.equipment.EquipmentAssets;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

// Insect Armour: four armour pieces and the toggle's effects — the
// exoskeleton's buffs while it is worn, removed when it comes off.
public final class InsectArmour {

    public static final String MOVE = "insect_armour";

    /**
     * Must stay declared above the piece fields: static fields initialise in order, so the piece
     * calls need ITEMS to exist when they register into it.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("jjk");

    // A pale insect exoskeleton — four pieces, each with its own material.
    public static final DeferredItem<JJKArmorItem> HELMET =
            piece("insect_armour_helmet", ArmorType.HELMET);
    public static final DeferredItem<JJKArmorItem> CHEST =
            piece("insect_armour_chestplate", ArmorType.CHESTPLATE);
    public static final DeferredItem<JJKArmorItem> LEGS =
            piece("insect_armour_leggings", ArmorType.LEGGINGS);
    public static final DeferredItem<JJKArmorItem> BOOTS =
            piece("insect_armour_boots", ArmorType.BOOTS);

    private static DeferredItem<JJKArmorItem> piece(String id, ArmorType type) {
        // Each piece gets its own material with durability 1, zero defense for its own slot, zero
        // toughness and knockback resistance, a "no_repair" repair tag, and an equipment asset key
        // named after the item id.
        ArmorMaterial m = new ArmorMaterial(1, Map.of(type, 0),
                1, SoundEvents.ARMOR_EQUIP_GENERIC, 0, 0, TagKey.create(
                Registries.ITEM,
                JJK.id("no_repair")),
                ResourceKey.create(
                        EquipmentAssets.ROOT_ID, JJK.id(id)));
        return ITEMS.registerItem(id,
                p -> new JJKArmorItem(p, JJKArmorItem.Extra.NONE,
                        false, 0) {
            // The empty body adds no tooltip lines and, by not calling super, skips any lines the
            // parent class would add.
            @Override public void appendHoverText(ItemStack s,
                    Item.TooltipContext ctx,
                    TooltipDisplay d,
                    Consumer<Component> l,
                    TooltipFlag f) {
            }
        },
                p -> p.humanoidArmor(m, type)
                        .rarity(Rarity.RARE).stacksTo(1));
    }

    /** True while the caster runs Construction's insect armour. */
    public static boolean worn(LivingEntity e) {
        // Checks hasData first, so an entity without the sorcerer attachment reports false instead
        // of being read.
        return e.hasData(ModAttachments.SORCERER)
                && e.getData(ModAttachments.SORCERER).toggled(ConstructionTechnique.ARMOUR);
    }

    // The toggle flipped: the shell forms over you with a dry chitin crack
    // and the buffs, or breaks off and they are removed.
    static void toggled(MoveContext ctx, boolean on) {
        LivingEntity me = ctx.caster();
        if (on) {
            // The shell's visual, drawn on the caster's body.
            TechVis.send(ctx.level(), 361,
                    me.position(), me.position(), 1.0F, me.getId(), 0, 14,
                    0xE8E2D2, 0x8C7E64);
            Fx.spawn(ctx.level(), Fx.dust(0xE8E2D2, 1.4F),
                    me.position().add(0, me.getBbHeight() / 2, 0), 14, 0.5, 0.05);
            // A rigid shell settling over you does not whisper.
            Fx.sound(ctx.level(), me.position(),
                    SoundEvents.ARMOR_EQUIP_TURTLE.value(), 1.2F, 0.6F);
            Fx.sound(ctx.level(), me.position(),
                    SoundEvents.SILVERFISH_STEP, 1.2F, 0.5F);
            Fx.sound(ctx.level(), me.position(), SoundEvents.BEEHIVE_WORK,
                    1.0F, 0.6F);
            ctx.shake(4);
            // Applied at once because the first refresh in active waits for the caster's tickCount
            // to reach a multiple of 20, which can be up to 19 ticks away.
            buffs(me);
        } else {
            Fx.spawn(ctx.level(), Fx.dust(0xE8E2D2, 1.0F),
                    me.position().add(0, me.getBbHeight() / 2, 0), 24, 0.5, 0.08);
            Fx.sound(ctx.level(), me.position(), SoundEvents.TURTLE_EGG_CRACK,
                    1.0F, 0.7F);
            // removeEffect clears each effect whatever its source, so a Strength or Speed potion
            // running when the shell comes off is removed too.
            me.removeEffect(MobEffects.STRENGTH);
            me.removeEffect(MobEffects.RESISTANCE);
            me.removeEffect(MobEffects.SPEED);
            me.removeEffect(MobEffects.JUMP_BOOST);
        }
    }

    static void buffs(LivingEntity me) {
        // Each effect lasts 40 ticks at amplifier 1 (level II), neither ambient nor showing
        // particles. With a refresh every 20 ticks, at least 20 ticks always remain; if active
        // stops being called without the toggle going off, they lapse within two seconds.
        me.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 40, 1, false, false));
        me.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 40, 1, false, false));
        me.addEffect(new MobEffectInstance(MobEffects.SPEED, 40, 1, false, false));
        me.addEffect(new MobEffectInstance(MobEffects.JUMP_BOOST, 40, 1, false, false));
    }

    // While worn: the buffs are refreshed every second, before they run out,
    // and the wings buzz while airborne.
    static void active(MoveContext ctx) {
        LivingEntity me = ctx.caster();
        if (me.tickCount % 20 == 0) buffs(me);
        // The buzz only plays while airborne, once every 6 ticks of the caster's own tick counter.
        if (!me.onGround() && me.tickCount % 6 == 0) {
            Fx.sound(ctx.level(), me.position(), SoundEvents.BEE_LOOP,
                    0.4F, 1.6F);
        }
    }

    private InsectArmour() {}
}
