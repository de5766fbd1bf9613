// Stand-in for Minecraft (net.minecraft.world.item.component.ResolvableProfile): only the members this mod calls.
package net.minecraft.world.item.component;

import com.mojang.authlib.GameProfile;
import java.util.UUID;

public class ResolvableProfile {
	private final GameProfile profile;
	private final UUID id;

	private ResolvableProfile(GameProfile profile, UUID id) {
		this.profile = profile;
		this.id = id;
	}

	public static ResolvableProfile createResolved(GameProfile profile) { return new ResolvableProfile(profile, null); }

	public static ResolvableProfile createUnresolved(UUID id) { return new ResolvableProfile(null, id); }
}
