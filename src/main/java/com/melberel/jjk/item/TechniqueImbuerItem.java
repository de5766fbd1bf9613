package com.melberel.jjk.item;

import com.melberel.jjk.ability.MobSorcery;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModItems;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.TechniqueRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Gives mobs a cursed technique.
 *
 * <ul>
 *   <li><b>Right-click in the air</b> → cycle the selected technique (stored on the stack via
 *       {@link ModItems#SELECTED}); shift cycles backward.</li>
 *   <li><b>Right-click a mob</b> → imbue it with the selected technique: it becomes an awakened
 *       sorcerer mob of at least level 30 that never despawns. Without shift its previous
 *       techniques are replaced; with shift the technique is added to them.</li>
 * </ul>
 * Using it on a mob that already has the selected technique removes that technique instead and
 * stops its casts.
 */
public class TechniqueImbuerItem extends Item {

    public TechniqueImbuerItem(Properties properties) {
        super(properties);
    }

    /** The currently selected technique on this stack (defaults to the first registered). */
    @Nullable
    public static CursedTechnique selected(ItemStack stack) {
        // An unknown or missing stored id falls back to the first registered technique. The result
        // is null only when the registry is empty.
        CursedTechnique t = TechniqueRegistry.get(stack.getOrDefault(ModItems.SELECTED, ""));
        if (t != null) return t;
        return TechniqueRegistry.all().stream().findFirst().orElse(null);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        List<CursedTechnique> all = new ArrayList<>(TechniqueRegistry.all());
        // With no techniques there is nothing to cycle to, so the click fails and the stack is
        // left unchanged.
        if (all.isEmpty()) return InteractionResult.FAIL;
        CursedTechnique current = selected(stack);
        // indexOf gives -1 when the current technique isn't in the list; that is treated as index
        // 0.
        int i = Math.max(0, all.indexOf(current));
        // right-click cycles forward, shift+right-click cycles backward
        i = Math.floorMod(i + (player.isShiftKeyDown() ? -1 : 1), all.size());
        CursedTechnique next = all.get(i);
        stack.set(ModItems.SELECTED, next.id());
        if (player instanceof ServerPlayer sp) {
            Fx.actionBar(sp, "Technique: " + next.name(), next.color());
            Fx.sound(sp.level(), sp.position(), SoundEvents.UI_BUTTON_CLICK.value(), 0.5f, 1.4f);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target,
                                                  InteractionHand hand) {
        // Non-mobs and client-side calls pass, so only the server changes sorcerer data.
        if (!(target instanceof Mob mob) || !(player instanceof ServerPlayer sp)) {
            return InteractionResult.PASS;
        }
        CursedTechnique t = selected(stack);
        if (t == null) return InteractionResult.FAIL;
        SorcererData d = mob.getData(ModAttachments.SORCERER);
        ServerLevel level = sp.level();

        List<String> ids = new ArrayList<>(d.techniqueIds());
        if (ids.contains(t.id())) {
            // Already has this technique: remove it, ending toggles and casts in progress first
            Casting.clearToggles(mob, d);
            Casting.stopAll(mob, d);
            ids.remove(t.id());
            t.onLost(mob, d);
            d.setTechniques(ids);
            Fx.actionBar(sp, mob.getName().getString() + " lost " + t.name(), 0xB0B0B0);
            Fx.sound(level, mob.position(), SoundEvents.BEACON_DEACTIVATE, 1.0f, 1.2f);
        } else {
            // Without shift the new technique replaces the old ones; with shift it is added
            if (!player.isShiftKeyDown()) {
                Casting.clearToggles(mob, d);
                // Without shift, every old technique gets its onLost before the list is cleared.
                for (CursedTechnique old : d.techniques()) old.onLost(mob, d);
                ids.clear();
            }
            ids.add(t.id());
            // Every imbue marks the mob as an awakened, non-heavenly sorcerer mob, whatever it was
            // before.
            d.setMob(true);
            d.setAwakened(true);
            d.setHeavenly(false);
            d.setTechniques(ids);
            // raise the mob to at least level 30
            if (d.level() < 30) d.setLevel(30);
            t.onGained(mob, d);            // technique-specific setup
            mob.setPersistenceRequired();  // an imbued mob never despawns
            Fx.actionBar(sp, mob.getName().getString() + " now has " + t.name(), t.color());
            Fx.sound(level, mob.position(), SoundEvents.BEACON_ACTIVATE, 1.0f, 1.3f);
            Fx.spawn(level, Fx.dust(t.color(), 1.5f), mob.position().add(0, mob.getBbHeight() * 0.5, 0),
                    40, mob.getBbWidth() * 0.6, 0);
            Fx.spawn(level, ParticleTypes.ENCHANT,
                    mob.position().add(0, mob.getBbHeight(), 0), 30, 0.5, 0.5);
        }
        // Runs for both adding and removing, so the mob's classification is refreshed after any
        // change.
        MobSorcery.forget(mob); // re-classify next scan
        // Synced once after either branch, so clients see the final technique list.
        mob.syncData(ModAttachments.SORCERER);
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay tooltipDisplay,
                                Consumer<Component> components, TooltipFlag tooltipFlag) {
        CursedTechnique t = selected(stack);
        if (t != null) {
            components.accept(Component.translatable("tooltip.jjk.technique_imbuer", t.nameComponent().withColor(t.color()))
                    .withStyle(ChatFormatting.GRAY));
        }
        components.accept(Component.translatable("tooltip.jjk.technique_imbuer.air").withStyle(ChatFormatting.DARK_GRAY));
        components.accept(Component.translatable("tooltip.jjk.technique_imbuer.mob").withStyle(ChatFormatting.DARK_GRAY));
    }

    @Override
    public boolean isFoil(ItemStack stack) { return true; }
}
