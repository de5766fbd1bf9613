// Stand-in for Minecraft (net.minecraft.world.damagesource.DamageSource): only the members this mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
	private final Holder<DamageType> type;
	private final Entity causingEntity;
	private final Entity directEntity;
	private final Vec3 damageSourcePosition;

	public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
		this(type, directEntity, causingEntity, null);
	}

	public DamageSource(Holder<DamageType> type, Entity entity) { this(type, entity, entity); }

	public DamageSource(Holder<DamageType> type) { this(type, null, null, null); }

	public DamageSource(Holder<DamageType> type, Vec3 position) { this(type, null, null, position); }

	private DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity, Vec3 position) {
		this.type = type;
		this.directEntity = directEntity;
		this.causingEntity = causingEntity;
		this.damageSourcePosition = position;
	}

	public Entity getEntity() { return causingEntity; }
	public Entity getDirectEntity() { return directEntity; }

	public Vec3 getSourcePosition() {
		if (damageSourcePosition != null) return damageSourcePosition;
		return directEntity != null ? directEntity.position() : null;
	}

	/** What the direct entity strikes with: a living entity's main-hand item. */
	public ItemStack getWeaponItem() { return directEntity instanceof LivingEntity living ? living.getMainHandItem() : null; }

	public Holder<DamageType> typeHolder() { return type; }
	public DamageType type() { return type.value(); }
	public String getMsgId() { return type().msgId(); }

	public boolean is(ResourceKey<DamageType> key) { return type.is(key); }
	public boolean is(TagKey<DamageType> tag) { return type.is(tag); }

	/** "death.attack." and its message id, of the one killed and (where there is one) whoever killed it. */
	public Component getLocalizedDeathMessage(LivingEntity killed) {
		String key = "death.attack." + getMsgId();
		Entity by = causingEntity != null ? causingEntity : directEntity;
		// With no entity at all, the game uses the kill credit and a ".player" key, and with a
		// custom-named held weapon it uses an ".item" key; this stub does neither.
		return by == null ? Component.translatable(key, killed.getDisplayName())
				: Component.translatable(key, killed.getDisplayName(), by.getDisplayName());
	}
}
