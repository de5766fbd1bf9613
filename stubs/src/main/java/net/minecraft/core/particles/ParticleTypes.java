// Stand-in for Minecraft (net.minecraft.core.particles.ParticleTypes): only the members this mod calls.
package net.minecraft.core.particles;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** The game's particle types. */
public final class ParticleTypes {
	/**
	 * These fields are plain objects that are not registered, while Minecraft registers each type
	 * in its particle type registry under its id; each simple type here also passes false for
	 * overrideLimiter, where Minecraft passes true for some, such as EXPLOSION, EXPLOSION_EMITTER
	 * and SONIC_BOOM.
	 */
	public static final SimpleParticleType ANGRY_VILLAGER = new SimpleParticleType(false);
	public static final SimpleParticleType ASH = new SimpleParticleType(false);
	/**
	 * Options types here have stream codecs that write nothing and decode null, while Minecraft's
	 * encode the options' data, such as this one's block state.
	 */
	public static final ParticleType<BlockParticleOption> BLOCK = new OptionsType<>();
	public static final SimpleParticleType BUBBLE = new SimpleParticleType(false);
	public static final SimpleParticleType BUBBLE_COLUMN_UP = new SimpleParticleType(false);
	public static final SimpleParticleType BUBBLE_POP = new SimpleParticleType(false);
	public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = new SimpleParticleType(false);
	public static final SimpleParticleType CHERRY_LEAVES = new SimpleParticleType(false);
	public static final SimpleParticleType CLOUD = new SimpleParticleType(false);
	public static final SimpleParticleType COMPOSTER = new SimpleParticleType(false);
	public static final SimpleParticleType CRIMSON_SPORE = new SimpleParticleType(false);
	public static final SimpleParticleType CRIT = new SimpleParticleType(false);
	public static final SimpleParticleType DAMAGE_INDICATOR = new SimpleParticleType(false);
	public static final ParticleType<PowerParticleOption> DRAGON_BREATH = new OptionsType<>();
	public static final SimpleParticleType DRIPPING_HONEY = new SimpleParticleType(false);
	public static final SimpleParticleType DRIPPING_LAVA = new SimpleParticleType(false);
	public static final SimpleParticleType DRIPPING_WATER = new SimpleParticleType(false);
	public static final ParticleType<DustParticleOptions> DUST = new OptionsType<>();
	public static final ParticleType<DustColorTransitionOptions> DUST_COLOR_TRANSITION = new OptionsType<>();
	public static final ParticleType<BlockParticleOption> DUST_PILLAR = new OptionsType<>();
	public static final ParticleType<SpellParticleOption> EFFECT = new OptionsType<>();
	public static final SimpleParticleType ELECTRIC_SPARK = new SimpleParticleType(false);
	public static final SimpleParticleType ENCHANT = new SimpleParticleType(false);
	public static final SimpleParticleType ENCHANTED_HIT = new SimpleParticleType(false);
	public static final SimpleParticleType END_ROD = new SimpleParticleType(false);
	public static final SimpleParticleType EXPLOSION = new SimpleParticleType(false);
	public static final SimpleParticleType EXPLOSION_EMITTER = new SimpleParticleType(false);
	public static final SimpleParticleType FALLING_DRIPSTONE_WATER = new SimpleParticleType(false);
	public static final ParticleType<BlockParticleOption> FALLING_DUST = new OptionsType<>();
	public static final SimpleParticleType FALLING_LAVA = new SimpleParticleType(false);
	public static final SimpleParticleType FALLING_SPORE_BLOSSOM = new SimpleParticleType(false);
	public static final SimpleParticleType FALLING_WATER = new SimpleParticleType(false);
	public static final SimpleParticleType FLAME = new SimpleParticleType(false);
	public static final ParticleType<ColorParticleOption> FLASH = new OptionsType<>();
	public static final SimpleParticleType GLOW = new SimpleParticleType(false);
	public static final SimpleParticleType GUST = new SimpleParticleType(false);
	public static final SimpleParticleType GUST_EMITTER_SMALL = new SimpleParticleType(false);
	public static final SimpleParticleType HAPPY_VILLAGER = new SimpleParticleType(false);
	public static final SimpleParticleType HEART = new SimpleParticleType(false);
	public static final ParticleType<ItemParticleOption> ITEM = new OptionsType<>();
	public static final SimpleParticleType ITEM_SLIME = new SimpleParticleType(false);
	public static final SimpleParticleType LARGE_SMOKE = new SimpleParticleType(false);
	public static final SimpleParticleType LAVA = new SimpleParticleType(false);
	public static final SimpleParticleType PALE_OAK_LEAVES = new SimpleParticleType(false);
	public static final SimpleParticleType POOF = new SimpleParticleType(false);
	public static final SimpleParticleType PORTAL = new SimpleParticleType(false);
	public static final SimpleParticleType RAIN = new SimpleParticleType(false);
	public static final SimpleParticleType RED_POPLAR_LEAVES = new SimpleParticleType(false);
	public static final SimpleParticleType REVERSE_PORTAL = new SimpleParticleType(false);
	public static final SimpleParticleType SCULK_SOUL = new SimpleParticleType(false);
	public static final SimpleParticleType SMALL_FLAME = new SimpleParticleType(false);
	public static final SimpleParticleType SMALL_GUST = new SimpleParticleType(false);
	public static final SimpleParticleType SMOKE = new SimpleParticleType(false);
	public static final SimpleParticleType SNEEZE = new SimpleParticleType(false);
	public static final SimpleParticleType SNOWFLAKE = new SimpleParticleType(false);
	public static final SimpleParticleType SONIC_BOOM = new SimpleParticleType(false);
	public static final SimpleParticleType SOUL = new SimpleParticleType(false);
	public static final SimpleParticleType SOUL_FIRE_FLAME = new SimpleParticleType(false);
	public static final SimpleParticleType SPLASH = new SimpleParticleType(false);
	public static final SimpleParticleType SPORE_BLOSSOM_AIR = new SimpleParticleType(false);
	public static final SimpleParticleType SQUID_INK = new SimpleParticleType(false);
	public static final SimpleParticleType SWEEP_ATTACK = new SimpleParticleType(false);
	public static final SimpleParticleType TOTEM_OF_UNDYING = new SimpleParticleType(false);
	public static final SimpleParticleType WHITE_ASH = new SimpleParticleType(false);
	public static final SimpleParticleType WHITE_SMOKE = new SimpleParticleType(false);
	public static final SimpleParticleType WITCH = new SimpleParticleType(false);
	public static final SimpleParticleType YELLOW_POPLAR_LEAVES = new SimpleParticleType(false);
	/** The stand-in's options codecs keep their values rather than encode them: options, being values, cross as they are. */
	public static final StreamCodec<RegistryFriendlyByteBuf, ParticleOptions> STREAM_CODEC = NetworkRegistry.inFlight(p -> p);

	private ParticleTypes() {
	}
}
