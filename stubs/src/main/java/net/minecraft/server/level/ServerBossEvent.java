// Stand-in for Minecraft (net.minecraft.server.level.ServerBossEvent): only the members this mod calls.
package net.minecraft.server.level;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Re-sends the whole bar to each viewer after every name, progress, color, overlay or visibility
 * change; hidden bars and removed viewers get a removal.
 */
public class ServerBossEvent extends BossEvent {
	private final Set<ServerPlayer> players = new LinkedHashSet<>();
	private boolean visible = true;

	public ServerBossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
		super(id, name, color, overlay);
	}

	public void addPlayer(ServerPlayer player) {
		if (players.add(player)) send(player, visible);
	}

	public void removePlayer(ServerPlayer player) {
		if (players.remove(player)) send(player, false);
	}

	public void removeAllPlayers() {
		for (ServerPlayer p : List.copyOf(players)) removePlayer(p);
	}

	@Override
	public void setName(Component name) {
		super.setName(name);
		broadcast();
	}

	@Override
	public void setProgress(float progress) {
		super.setProgress(progress);
		broadcast();
	}

	@Override
	public void setColor(BossBarColor color) {
		super.setColor(color);
		broadcast();
	}

	@Override
	public void setOverlay(BossBarOverlay overlay) {
		super.setOverlay(overlay);
		broadcast();
	}

	private void broadcast() {
		for (ServerPlayer p : players) send(p, visible);
	}

	/** The bar as it is now to the player's client's boss overlay, or its removal there. */
	private void send(ServerPlayer player, boolean shown) {
		UUID id = getId();
		Component name = getName();
		float progress = getProgress();
		BossBarColor color = getColor();
		BossBarOverlay overlay = getOverlay();
		// Unlike Minecraft's boss event packets, this stub updates the client overlay directly.
		NetworkRegistry.sendToPlayer(player, () -> Minecraft.getInstance().gui.hud.getBossOverlay().update(id,
				shown ? new LerpingBossEvent(id, name, progress, color, overlay) : null));
	}

	public Collection<ServerPlayer> getPlayers() {
		return Collections.unmodifiableCollection(players);
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		if (this.visible == visible) return;
		this.visible = visible;
		broadcast();
	}
}
