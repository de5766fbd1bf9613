/*
 * Lets an empty-handed divergent_fist holder shatter fragile blocks with a delayed echo. The first
 * left click on such a block is accepted only for an awakened, non-heavenly holder who is not in
 * creative or spectator mode and whose divergent_block_echo passive is ready. That click starts
 * the cooldown, shows a glow, and schedules a check 5 ticks later. The check breaks the block
 * through the player's own game mode, but only if the block state is unchanged and the player is
 * still alive, in the same level and within 6 blocks.
 */
package com.melberel.jjk.technique.divergentfist;

import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.util.Scheduler;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Divergent Fist 的小效果。
 *
 * <p>空手左键易碎方块时，稍后一记呪力回响会把它打碎。
 */
@EventBusSubscriber(modid = "jjk")
public final class DivergentQuirks {
    private DivergentQuirks() {}

    /** 空手左键易碎方块：5 tick 后回响破坏该方块。 */
    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)
                || event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START) return; // 只处理开始挖的那一下
        if (!sp.getMainHandItem().isEmpty() || sp.isCreative() || sp.isSpectator()) return; // 只在空手时生效
        // Players without a sorcerer attachment are skipped before getData is read.
        if (!sp.hasData(ModAttachments.SORCERER)) return;
        SorcererData d = sp.getData(ModAttachments.SORCERER);
        // Heavenly sorcerers are excluded even when they have the technique.
        if (!d.awakened() || d.heavenly() || !d.hasTechnique("divergent_fist")) return;
        ServerLevel level = sp.level();
        BlockPos pos = event.getPos();
        BlockState state = level.getBlockState(pos);
        // The cooldown starts as soon as the echo is queued, so it applies even when the delayed
        // break is later aborted.
        if (!fragile(state) || !Passive.ready(sp, "divergent_block_echo")) return;
        Passive.cooldown(sp, "divergent_block_echo", 4);
        Vec3 at = Vec3.atCenterOf(pos);
        Fx.one(level, Fx.particle(FxKind.GLOW).color(0x5DB4F0).size(0.2f, 0.4f).life(6).easeIn().hold().build(),
                at, Vec3.ZERO);
        // 方块未变且玩家仍在 6 格内时才破坏
        Scheduler.later(5, () -> {
            // Any change to the block state in the meantime, such as the block being broken,
            // cancels the echo.
            if (!sp.isAlive() || sp.level() != level || level.getBlockState(pos) != state) return;
            // 36 is 6 squared, so the player must still be within 6 blocks of the block centre.
            if (sp.distanceToSqr(at) > 36) return;
            Fx.one(level, Fx.particle(FxKind.GLOW).color(0xAEDCFC).to(0x5DB4F0).size(0.1f, 0.5f).life(8).easeOut().flash().build(), at, Vec3.ZERO);
            Sfx.play(level, at, DivergentFistTechnique.ECHO_SMALL, 0.5f);
            boolean broke = sp.gameMode.destroyBlock(pos); // 按玩家破坏方块的方式处理
            // Debris shows only when destroyBlock reports that the block was actually broken.
            if (broke) Fx.chunks(level, at, state, 5, 0.25f, 40);
            Passive.trace(sp, "divergent echo breaks " + state.getBlock().getDescriptionId() + " " + broke);
        });
    }

    /**
     * Glass, panes, leaves, flowers, flower pots, plants that trees can replace, and candles count
     * as fragile.
     */
    private static boolean fragile(BlockState s) {
        return s.is(Tags.Blocks.GLASS_BLOCKS) || s.is(Tags.Blocks.GLASS_PANES) || s.is(BlockTags.LEAVES)
                || s.is(BlockTags.FLOWERS) || s.is(BlockTags.FLOWER_POTS) || s.is(BlockTags.REPLACEABLE_BY_TREES)
                || s.is(BlockTags.CANDLES);
    }
}
