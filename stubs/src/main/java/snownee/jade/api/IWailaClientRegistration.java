// Stand-in for Jade (snownee.jade.api.IWailaClientRegistration): only the members this mod calls.
package snownee.jade.api;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import snownee.jade.api.callback.JadeRayTraceCallback;

/** Where a plugin registers its tooltip providers. */
public interface IWailaClientRegistration {
	void registerEntityComponent(IEntityComponentProvider provider, Class<? extends Entity> entityClass);

	void registerBlockComponent(IBlockComponentProvider provider, Class<? extends Block> blockClass);

	void addRayTraceCallback(JadeRayTraceCallback callback);
}
