package com.melberel.jjk.world;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * The labyrinth's lighting — none of it steady.
 *
 * <p>The modes of {@code mode}:
 * <ul>
 *   <li>{@code 0} — <b>broken</b>: random ticks make the panel flicker out,
 *       and scheduled ticks bring it back with short, stuttering holds.</li>
 *   <li>{@code 1} — <b>steady</b>: does not tick randomly; once it goes out
 *       it re-lights and holds for a while before the next break.</li>
 *   <li>{@code 2} — <b>dead</b>: gives no light and ignores ticks.</li>
 * </ul>
 */
public class LabyrinthLightBlock extends Block {

    public static final BooleanProperty LIT = BlockStateProperties.LIT;
    /** 0 = broken, 1 = steady, 2 = dead. */
    public static final IntegerProperty MODE = IntegerProperty.create("mode", 0, 2);

    /**
     * Default is a lit broken panel, so a placed light flickers unless its mode is set otherwise.
     */
    public LabyrinthLightBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(LIT, true).setValue(MODE, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT, MODE);
    }

    @Override
    protected boolean isRandomlyTicking(BlockState state) {
        // Steady panels rely on their own scheduled ticks; dead ones never tick at all.
        return state.getValue(MODE) == 0; // only broken panels tick randomly
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Two in three random ticks start a flicker.
        if (random.nextInt(3) != 0) flick(state, level, pos, random); // a broken panel can't hold
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        int mode = state.getValue(MODE);
        // Dead panels ignore any scheduled tick left over from an earlier mode.
        if (mode == 2) return;
        // Out: relight now. Lit: a scheduled tick means go dark again.
        if (!state.getValue(LIT)) {
            level.setBlock(pos, state.setValue(LIT, true), Block.UPDATE_CLIENTS);
            // Steady panels always reschedule, so their cycle never stops. Broken ones continue
            // only half the time and otherwise wait for a random tick.
            if (mode == 1) {
                // Steady panels mostly hold a good while, but sometimes break again quickly.
                int hold = random.nextInt(4) == 0
                        ? 2 + random.nextInt(4)         // 0.1-0.25s: a short, rare hold
                        : 15 + random.nextInt(70);      // 0.75-4s between breaks
                level.scheduleTick(pos, this, hold);
            } else if (random.nextBoolean()) {
                level.scheduleTick(pos, this, 1 + random.nextInt(4)); // broken: cycle tight
            }
            return;
        }
        flick(state, level, pos, random);
    }

    /**
     * Always schedules a relight, so a panel never stays dark. Broken: 1-3 ticks; steady: 1-6
     * ticks.
     */
    private void flick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        level.setBlock(pos, state.setValue(LIT, false), Block.UPDATE_CLIENTS);
        // Dark for a few ticks; steady panels may stay out slightly longer.
        int out = 1 + random.nextInt(state.getValue(MODE) == 1 ? 6 : 3);
        level.scheduleTick(pos, this, out);
        if (random.nextInt(3) == 0) {
            level.playSound(null, pos, SoundEvents.REDSTONE_TORCH_BURNOUT,
                    SoundSource.BLOCKS, 0.12F, 1.8F + random.nextFloat() * 0.2F);
        }
    }

    /**
     * Dead panels stay dark even if LIT is true.
     */
    public static int light(BlockState state) {
        return state.getValue(LIT) && state.getValue(MODE) != 2 ? 11 : 0;
    }
}
