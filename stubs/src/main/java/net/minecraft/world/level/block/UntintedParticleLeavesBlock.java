// Stand-in for Minecraft (net.minecraft.world.level.block.UntintedParticleLeavesBlock): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.level.block.sounds.AmbientLeavesBlockSoundPlayer;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class UntintedParticleLeavesBlock extends LeavesBlock {
	private final float leafParticleChance;
	private final ParticleOptions leafParticle;

	public UntintedParticleLeavesBlock(float leafParticleChance, ParticleOptions leafParticle, AmbientLeavesBlockSoundPlayer ambientSounds, BlockBehaviour.Properties properties) {
		super(properties);
		this.leafParticleChance = leafParticleChance;
		this.leafParticle = leafParticle;
	}
}
