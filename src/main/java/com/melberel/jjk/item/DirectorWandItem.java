package com.melberel.jjk.item;

import com.geckolib.animatable.GeoEntity;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveRef;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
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

/**
 * Director wand with one of four modes, used on a living entity: cast a random
 * move, cycle animation poses, freeze or lift, or fire a show-of-force burst.
 */
public class DirectorWandItem extends Item {
    public enum Mode { CAST, POSE, FREEZE, AURA }

    /** The poses the pose wand steps through, in cycle order. */
    private static final String[] POSES = {"attack", "special", "domain"};
    private static final String POSE_KEY = "jjk_director_pose";

    private final Mode mode;

    public DirectorWandItem(Properties properties, Mode mode) {
        super(properties);
        this.mode = mode;
    }

    public InteractionResult interactLivingEntity(ItemStack stack, Player player,
                                                  LivingEntity target, InteractionHand hand) {
        // Effects run on the server only; the client just reports success so the hand swings.
        if (player.level().isClientSide()) return InteractionResult.SUCCESS;
        switch (mode) {
            case CAST -> cast(target, player);
            case POSE -> pose(target);
            case FREEZE -> freeze(target, player.isShiftKeyDown());
            case AURA -> showOfForce(target); // also fires via the use-in-air hook below
        }
        player.level().playSound(null, target.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 0.5f, 1.4f);
        return InteractionResult.SUCCESS;
    }

    /**
     * Casts a random move of the target, facing the nearest other living
     * entity. Toggles, domain expansions and reverse cursed technique are
     * skipped, and the chosen move's cooldown is cleared first.
     */
    private static void cast(LivingEntity target, Player user) {
        SorcererData d = target.getData(ModAttachments.SORCERER);
        List<MoveRef> moves = d.allMoves().stream()
                .filter(r -> {
                    var m = r.resolve();
                    // Toggles, domain expansions and reverse cursed technique are excluded, so a
                    // wand cast never starts one.
                    return m != null && m.kind() != Move.Kind.TOGGLE
                            && !m.isDomainExpansion() && !m.isReverseCursed();
                })
                .toList();
        // A target with no eligible moves gets no cast, though the chime below still plays.
        if (moves.isEmpty()) return;
        // Aim at the nearest other living entity (the wand's user if there is
        // none) and face it before casting.
        LivingEntity aim = null;
        double best = Double.MAX_VALUE;
        for (var e : target.level().getEntitiesOfClass(LivingEntity.class,
                target.getBoundingBox().inflate(32),
                e -> e != target && e.isAlive())) {
            double dist = e.distanceToSqr(target);
            if (dist < best) { best = dist; aim = e; }
        }
        if (aim == null) aim = user;
        // Mobs also get their look control set, so their AI does not turn them straight back
        // before the cast.
        if (target instanceof Mob mob) mob.getLookControl().setLookAt(aim);
        target.lookAt(EntityAnchorArgument.Anchor.EYES, aim.getEyePosition());
        var ref = moves.get(target.getRandom().nextInt(moves.size()));
        // Cooldown is cleared so the wand can trigger a move repeatedly regardless of recent use.
        d.setCooldown(ref.key(), 0);
        Casting.press(target, d, ref, aim);
    }

    /** Fires the entity's "flaunt" move, with its cooldown cleared. */
    private static void showOfForce(LivingEntity target) {
        SorcererData d = target.getData(ModAttachments.SORCERER);
        for (var r : d.allMoves()) {
            // Only the first move with this name fires; a target without it does nothing.
            if (!r.move().equals("flaunt")) continue;
            d.setCooldown(r.key(), 0);
            Casting.press(target, d, r, null);
            return;
        }
    }

    /** Right-click in the air fires the flaunt burst (a no-op without the move). */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Only the aura wand acts in the air; PASS lets other modes fall through to normal item
        // use.
        if (mode != Mode.AURA) return InteractionResult.PASS;
        if (!level.isClientSide()) showOfForce(player);
        return InteractionResult.SUCCESS;
    }

    private static void pose(LivingEntity target) {
        if (!(target instanceof GeoEntity geo)) return;
        // Each click steps to the next pose.
        int i = Math.floorMod(target.getPersistentData().getIntOr(POSE_KEY, 0), POSES.length);
        // Stores the raw next index; wrapping happens on the next read, so the cycle is attack,
        // special, domain, then attack again.
        target.getPersistentData().putInt(POSE_KEY, i + 1);
        geo.triggerAnim("action", POSES[i]);
    }

    private static void freeze(LivingEntity target, boolean lift) {
        if (lift) {
            target.setNoGravity(true);
            target.setDeltaMovement(0.0, 0.0, 0.0);
            // Lifting is one-way: it always disables gravity and AI and raises the target one
            // block, even if already lifted.
            target.teleportTo(target.getX(), target.getY() + 1.0, target.getZ());
            if (target instanceof Mob m) m.setNoAi(true);
            return;
        }
        // Mobs use their no-AI flag as the frozen state; other entities, players included, use
        // no-gravity instead.
        boolean frozen = target instanceof Mob m ? m.isNoAi() : target.isNoGravity();
        if (target instanceof Mob m) m.setNoAi(!frozen);
        // Both flags are set to the same value, so a toggle unfreezes a lifted mob too.
        target.setNoGravity(!frozen);
        target.setDeltaMovement(0.0, 0.0, 0.0);
    }

    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
                                Consumer<Component> builder, TooltipFlag flag) {
        // The tooltip key comes from the lowercased mode name, e.g. item.jjk.director_freeze.desc.
        builder.accept(Component.translatable("item.jjk.director_" + mode.name().toLowerCase() + ".desc")
                .withStyle(ChatFormatting.GRAY));
    }
}
