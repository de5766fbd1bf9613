package com.melberel.jjk.technique.higuruma;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.KillCredit;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.fx.Fx;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Unit;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Judgeman's <b>gavel</b> as a weapon item. It has two forms in one item: <b>regular</b>
 * (8 attack, -3.0 attack speed) and <b>enlarged</b> (13 attack, -3.4 attack speed, with
 * +1 block of reach). Right-click toggles between them. Higuruma drops it a third of
 * the time when a player kills him. It is unbreakable and fire resistant.
 */
public class Gavel extends Item {

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("jjk");

    public static final DeferredItem<Gavel> GAVEL = ITEMS.registerItem("higuruma_gavel", Gavel::new,
            p -> p.stacksTo(1).rarity(Rarity.RARE).fireResistant()
                    .component(DataComponents.UNBREAKABLE, Unit.INSTANCE)
                    .component(DataComponents.ATTRIBUTE_MODIFIERS, modifiers(false)));

    /** Attack damage in the regular form; the enlarged form hits harder. */
    static final float DAMAGE = 8f;
    static final float BIG_DAMAGE = 13f;
    /** Attack speed modifiers: the enlarged form swings slower. */
    static final float SPEED = -3.0f;
    static final float BIG_SPEED = -3.4f;
    /** The big gavel reads as bulkier: bonus entity reach (blocks). */
    static final float BIG_REACH = 1.0f;

    /** The chance Higuruma drops the gavel when he falls. */
    public static final float DROP_CHANCE = 1f / 3f;

    public Gavel(Item.Properties props) {
        super(props);
    }

    /** The attribute modifiers for a form: regular, or the bulkier enlarged one. */
    static ItemAttributeModifiers modifiers(boolean big) {
        ItemAttributeModifiers.Builder b = ItemAttributeModifiers.builder();
        // Reusing the vanilla base attack IDs means these modifiers replace the base weapon stats
        // rather than adding beside them.
        b.add(Attributes.ATTACK_DAMAGE, new AttributeModifier(BASE_ATTACK_DAMAGE_ID,
                big ? BIG_DAMAGE : DAMAGE, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND);
        b.add(Attributes.ATTACK_SPEED, new AttributeModifier(BASE_ATTACK_SPEED_ID, big ? BIG_SPEED : SPEED,
                AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND);
        // Reach is only added in the enlarged form; the regular form's set omits it, so toggling
        // back removes the bonus.
        if (big) b.add(Attributes.ENTITY_INTERACTION_RANGE, new AttributeModifier(
                JJK.id("gavel_big_reach"), BIG_REACH, AttributeModifier.Operation.ADD_VALUE),
                EquipmentSlotGroup.MAINHAND);
        return b.build();
    }

    /** Is this gavel the enlarged form? (Stored as the first CustomModelData flag.) */
    public static boolean big(ItemStack s) {
        CustomModelData c = s.get(DataComponents.CUSTOM_MODEL_DATA);
        // A stack with no model data, or an empty flag list, counts as the regular form.
        return c != null && !c.flags().isEmpty() && c.flags().getFirst();
    }

    /** Swap the form: flip the big-form model flag and re-apply the matching stats. */
    public static void setBig(ItemStack s, boolean big) {
        // All other model data lists are cleared, so this flag is the only custom model data the
        // stack keeps.
        s.set(DataComponents.CUSTOM_MODEL_DATA,
                new CustomModelData(List.of(), List.of(big), List.of(), List.of()));
        // Modifiers are rebuilt from scratch for the form so stats always match the flag.
        s.set(DataComponents.ATTRIBUTE_MODIFIERS, modifiers(big));
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack s = player.getItemInHand(hand);
        // The new form is computed on both sides, but the stack is only changed on the server,
        // which syncs it to the client.
        boolean big = !big(s);
        if (level instanceof ServerLevel sl) {
            setBig(s, big);
            Vec3 at = player.position().add(0, player.getBbHeight() * 0.6, 0)
                    .add(player.getLookAngle().scale(0.8));
            Fx.spawn(sl, Fx.dust(big ? 0xD9B44A : 0x6A5040, 1.0f), at, big ? 16 : 8, 0.3, 0.05);
            Fx.sound(sl, at, big ? SoundEvents.ANVIL_PLACE : SoundEvents.WOOD_PLACE,
                    0.6f, big ? 0.6f : 1.4f);
        }
        // A 10 tick cooldown on both sides stops rapid toggling from a held use button.
        player.getCooldowns().addCooldown(s, 10);
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
                                Consumer<Component> builder, TooltipFlag flag) {
        builder.accept(Component.translatable("item.jjk.higuruma_gavel.desc").withStyle(ChatFormatting.GRAY));
        builder.accept(Component.translatable(big(stack) ? "item.jjk.higuruma_gavel.big"
                : "item.jjk.higuruma_gavel.use").withStyle(ChatFormatting.DARK_GRAY));
    }

    // ---------- registration + handlers ----------

    static void creativeTab(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey().identifier().equals(JJK.id("main")))
            event.accept(GAVEL.get());
    }

    /** One third of the time, Higuruma drops the gavel when a player kills him. */
    static void onDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof SorcererNpc n)) return;
        if (n.kind() != NpcKind.HIGURUMA) return;
        // Only kills credited to a player can drop the gavel; other deaths never do.
        if (KillCredit.player(event.getSource()) == null) return;
        // nextFloat is in [0, 1), so values below one third drop, about a third of kills.
        if (n.getRandom().nextFloat() >= DROP_CHANCE) return;
        event.getDrops().add(new ItemEntity(n.level(), n.getX(), n.getY() + 0.5, n.getZ(),
                new ItemStack(GAVEL.get())));
    }

}
