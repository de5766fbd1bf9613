package com.melberel.jjk.domain.client.opening;

import com.mojang.blaze3d.vertex.PoseStack;
import com.melberel.jjk.domain.client.DomainClient;
import com.melberel.jjk.domain.client.DomainShellRenderer;

import net.minecraft.client.renderer.SubmitNodeCollector;

import org.jetbrains.annotations.Nullable;

/**
 * What the IMPLODE looks like. The default is the classic close; {@link BurstRenderers.Drain}
 * also drains the dome from the top before it shrinks.
 */
public interface ImplodeRenderer {
	default float radius(DomainClient.ClientDomain d, float pt, float imp) { return d.classicCloseRadius(imp); }

	/** Same contract as {@link BurstRenderer#mask}: null = no mask. */
	default @Nullable BurstRenderer.DomeMask mask(DomainClient.ClientDomain d, float pt, float imp) { return null; }

	/**
	 * The closing's own front-face surfaces: a white rupture flash growing with the implode
	 * when {@code walls} is set, otherwise the accent shell glow and ground ring.
	 */
	default void rim(DomainClient.ClientDomain d, float pt, float imp, float r, int lon, float yClip, boolean walls,
			PoseStack ps, SubmitNodeCollector c) {
		if (walls) {
			// A cubic ramp keeps the flash faint until late in the closing, reaching 0.6 at imp 1.
			DomainShellRenderer.shellGlow(ps, c, r + 0.8f, lon, 0xFFFFFF, d.accent, imp * imp * imp * 0.6f, yClip);
		} else {
			DomainShellRenderer.shellGlow(ps, c, r, lon, d.accent, d.outside, 0.2f + imp * 0.5f, yClip);
			DomainShellRenderer.groundRing(ps, c, r, yClip, d.accent, 0.3f + imp * 0.5f);
		}
	}
}
