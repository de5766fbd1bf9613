package com.melberel.jjk.domain.client.opening;

import com.mojang.blaze3d.vertex.PoseStack;
import com.melberel.jjk.domain.client.DomainClient;
import com.melberel.jjk.domain.client.DomainShellRenderer;

import net.minecraft.client.renderer.SubmitNodeCollector;

import org.jetbrains.annotations.Nullable;

/**
 * What the burst LOOKS like ({@link com.melberel.jjk.domain.opening.BurstStyle}): the shell
 * radius over time, an optional mask over the dome, the white-hot amount and the front surfaces.
 */
public interface BurstRenderer {
	/** Current shell radius. Default: the classic grow. */
	default float radius(DomainClient.ClientDomain d, float pt) { return d.classicRadius(pt); }

	/** Visibility mask over the dome: 0 hides a point, values above 0 scale it. */
	@FunctionalInterface
	interface DomeMask { float at(float x, float y, float z); }

	/** Null = no mask. */
	default @Nullable DomeMask mask(DomainClient.ClientDomain d, float pt, float exp) { return null; }

	/** 0..1 how white-hot the burst light should read at this exposure. */
	default float whiteHot(DomainClient.ClientDomain d, float exp) { return 1f - Math.min(1f, Math.max(0f, exp / 0.3f)); }

	/** The burst's own front-face surface work. Default: the classic outward flash. */
	default void front(DomainClient.ClientDomain d, float pt, float exp, float r, int lon, float yClip, boolean walls,
			PoseStack ps, SubmitNodeCollector c) {
		if (walls) {
			// Squared falloff makes the inside flash fade faster than the linear outside glow.
			float a = (1f - exp) * (1f - exp);
			DomainShellRenderer.shellGlow(ps, c, r * 1.02f + 0.6f, lon, 0xFFFFFF, d.accent, a * 0.7f, yClip);
			DomainShellRenderer.groundRing(ps, c, r, yClip, d.accent, a);
		} else {
			float a = (1f - exp);
			DomainShellRenderer.shellGlow(ps, c, r, lon, d.accent, d.outside, a * 0.55f, yClip);
			DomainShellRenderer.groundRing(ps, c, r, yClip, d.accent, a);
		}
	}
}
