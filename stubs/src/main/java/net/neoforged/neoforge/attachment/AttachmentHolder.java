// Stand-in for NeoForge (net.neoforged.neoforge.attachment.AttachmentHolder): only the members this mod calls.
package net.neoforged.neoforge.attachment;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** Holds one value per attachment type; a missing value is made by the type's default supplier on read. */
public class AttachmentHolder implements IAttachmentHolder {
	private final Map<AttachmentType<?>, Object> attachments = new IdentityHashMap<>();

	@SuppressWarnings("unchecked")
	public <T> T getData(AttachmentType<T> type) {
		Object value = attachments.get(type);
		if (value == null) {
			value = type.createDefault();
			attachments.put(type, value);
		}
		return (T) value;
	}

	public <T> T getData(Supplier<AttachmentType<T>> type) {
		return getData(type.get());
	}

	@SuppressWarnings("unchecked")
	public <T> T getExistingDataOrNull(AttachmentType<T> type) {
		return (T) attachments.get(type);
	}

	public <T> T getExistingDataOrNull(Supplier<AttachmentType<T>> type) {
		return getExistingDataOrNull(type.get());
	}

	public boolean hasData(AttachmentType<?> type) {
		return attachments.containsKey(type);
	}

	public boolean hasData(Supplier<? extends AttachmentType<?>> type) {
		return hasData(type.get());
	}

	@SuppressWarnings("unchecked")
	public <T> T setData(AttachmentType<T> type, T data) {
		return (T) attachments.put(type, data);
	}

	public <T> T setData(Supplier<AttachmentType<T>> type, T data) {
		return setData(type.get(), data);
	}

	@SuppressWarnings("unchecked")
	public <T> T removeData(AttachmentType<T> type) {
		return (T) attachments.remove(type);
	}

	public <T> T removeData(Supplier<AttachmentType<T>> type) {
		return removeData(type.get());
	}

	/** The values of the types kept across death, carried over from the body that died, as a respawn does. */
	public void copyAttachmentsOnDeath(AttachmentHolder dead) {
		dead.attachments.forEach((type, value) -> {
			if (type.copiesOnDeath()) attachments.put(type, value);
		});
	}

	/** An entity's synced value goes to the joined client's copy of that entity, as the game sends it to its clients. */
	public void syncData(AttachmentType<?> type) {
		sync(type);
	}

	private <T> void sync(AttachmentType<T> type) {
		if (this instanceof Entity entity && !entity.level().isClientSide() && type.syncCodec() != null)
			NetworkRegistry.sendAttachment(entity, type, type.syncCodec(), getData(type));
	}

	public void syncData(Supplier<? extends AttachmentType<?>> type) {
		syncData(type.get());
	}
}
