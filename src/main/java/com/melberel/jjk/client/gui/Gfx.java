package com.melberel.jjk.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.melberel.jjk.JJK;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.metadata.gui.GuiMetadataSection;
import net.minecraft.client.resources.metadata.gui.GuiSpriteScaling;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fc;

/**
 * The mod's little draw toolbox.
 * <ul>
 *   <li><b>quad(...)</b> — a quad with four individual corners, four UVs and four vertex colours,
 *       submitted as a custom GUI element render state.</li>
 *   <li>Sprite, nine-slice, rounded-rect, shadow, glass, sector and arc helpers built on top of it,
 *       all drawing from the GUI atlas.</li>
 * </ul>
 */
public final class Gfx {
	private Gfx() {
	}

	// ================================================================================
	// Custom state — four corners, four UVs, four colours
	// ================================================================================

	private record Quad(RenderPipeline pipeline, TextureSetup textureSetup, Matrix3x2fc pose,
	        float[] xy, float @Nullable [] uv, int[] colors,
	        @Nullable ScreenRectangle scissorArea, @Nullable ScreenRectangle bounds) implements GuiElementRenderState {

		@Override
		public void buildVertices(VertexConsumer vc) {
			for (int i = 0; i < 4; i++) {
				VertexConsumer v = vc.addVertexWith2DPose(this.pose, this.xy[i * 2], this.xy[i * 2 + 1]);
				if (this.uv != null) {
					v.setUv(this.uv[i * 2], this.uv[i * 2 + 1]);
				}
				v.setColor(this.colors[i]);
			}
		}

		@Override
		public @Nullable ScreenRectangle scissorArea() {
			return this.scissorArea;
		}

		@Override
		public @Nullable ScreenRectangle bounds() {
			return this.bounds;
		}
	}

	/** Skips invisible quads, normalises winding, computes screen bounds, applies the current scissor and submits. */
	private static void submit(GuiGraphicsExtractor g, @Nullable TextureAtlasSprite tex, float[] xy, float @Nullable [] uv, int[] colors) {
		// Alpha lives in the top byte of ARGB, so a quad whose four colours all have zero alpha
		// adds nothing and is dropped before any work.
		boolean visible = false;
		for (int c : colors) {
			if (c >>> 24 != 0) {
				visible = true;
			}
		}
		if (!visible) {
			return;
		}

		// Shoelace area > 0: flip the winding (swap vertices 1 and 3) so every submission
		// has the same orientation.
		float area = 0;
		// Twice the signed area from the shoelace sum; in screen space (y down) a positive sum
		// means the corners run clockwise on screen.
		for (int i = 0; i < 4; i++) {
			int j = (i + 1) % 4;
			area += xy[i * 2] * xy[j * 2 + 1] - xy[j * 2] * xy[i * 2 + 1];
		}
		if (area > 0) {
			// Swapping vertices 1 and 3 reverses the order while keeping vertex 0 in place; uv and
			// colours are swapped the same way so each corner keeps its own UV and colour. The
			// arrays passed in are changed in place.
			reverse(xy);
			if (uv != null) {
				reverse(uv);
			}
			int t = colors[1];
			colors[1] = colors[3];
			colors[3] = t;
		}

		// Screen bounds come from the corners in local space, then go through the pose; each side
		// is at least 1 pixel so a thin or degenerate quad still gets a rectangle.
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		for (int i = 0; i < 4; i++) {
			minX = Math.min(minX, xy[i * 2]);
			maxX = Math.max(maxX, xy[i * 2]);
			minY = Math.min(minY, xy[i * 2 + 1]);
			maxY = Math.max(maxY, xy[i * 2 + 1]);
		}
		// The pose is copied because the state is rendered after this call returns, when the
		// graphics pose may already have moved on.
		Matrix3x2f pose = new Matrix3x2f(g.pose());
		ScreenRectangle scissor = g.peekScissorStack();
		int bx = (int) Math.floor(minX), by = (int) Math.floor(minY);
		ScreenRectangle bounds = new ScreenRectangle(bx, by,
				Math.max(1, (int) Math.ceil(maxX) - bx), Math.max(1, (int) Math.ceil(maxY) - by))
				.transformMaxBounds(pose);
		// A null intersection means the quad lies wholly outside the current scissor, and nothing
		// is submitted.
		if (scissor != null) {
			bounds = scissor.intersection(bounds);
		}
		if (bounds == null) {
			return;
		}
		RenderPipeline pipeline;
		TextureSetup setup;
		if (tex == null) {
			pipeline = RenderPipelines.GUI;
			setup = TextureSetup.noTexture();
		} else {
			TextureAtlas atlas = atlas();
			pipeline = RenderPipelines.GUI_TEXTURED;
			// Textured quads sample the GUI atlas with linear filtering and clamp-to-edge;
			// untextured quads use the plain GUI pipeline.
			setup = TextureSetup.singleTexture(atlas.getTextureView(),
					RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
		}
		g.submitGuiElementRenderState(new Quad(pipeline, setup, pose, xy, uv, colors, scissor, bounds));
	}

	private static void reverse(float[] a) {
		// Swaps corner 1 (indices 2,3) with corner 3 (indices 6,7); corners 0 and 2 stay where
		// they are.
		float x1 = a[2], y1 = a[3];
		a[2] = a[6];
		a[3] = a[7];
		a[6] = x1;
		a[7] = y1;
	}

	// ================================================================================
	// Sprites
	// ================================================================================

	static TextureAtlas atlas() {
		return Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.GUI);
	}

	public static TextureAtlasSprite sprite(Identifier id) {
		return atlas().getSprite(id);
	}

	/** A {@code jjk:ui/...} atlas id. */
	public static Identifier ui(String name) {
		return JJK.id("ui/" + name);
	}

	private static final Map<Identifier, Boolean> EXISTS = new HashMap<>();

	/**
	 * Whether the sprite has a real resource behind it, i.e. it isn't the atlas's
	 * missing-texture placeholder. Any failure while probing counts as "false".
	 * Answers are cached until {@link #clearCache()}.
	 */
	public static boolean exists(Identifier id) {
		// Both answers are cached, failures included, so a sprite that is missing stays "false"
		// until clearCache() runs even if it appears after a resource reload.
		return EXISTS.computeIfAbsent(id, k -> {
			try {
				return !sprite(k).contents().name().equals(MissingTextureAtlasSprite.getLocation());
			} catch (Exception e) {
				return false;
			}
		});
	}

	/** Drops the cached answers so sprites are probed again on demand. */
	public static void clearCache() {
		EXISTS.clear();
	}

	/** (left, top, right, bottom) as fractions of the sprite's size, or null without nine-slice scaling. */
	private static float @Nullable [] border(TextureAtlasSprite s) {
		GuiSpriteScaling scaling = s.contents().getAdditionalMetadata(GuiMetadataSection.TYPE)
				.orElse(GuiMetadataSection.DEFAULT).scaling();
		if (scaling instanceof GuiSpriteScaling.NineSlice nine) {
			GuiSpriteScaling.NineSlice.Border b = nine.border();
			// Example: a 16-wide nine-slice with a left border of 4 gives 0.25, the fraction of
			// the sprite's U span that the left column takes.
			return new float[]{(float) b.left() / nine.width(), (float) b.top() / nine.height(),
					(float) b.right() / nine.width(), (float) b.bottom() / nine.height()};
		}
		return null;
	}

	// ================================================================================
	// The quad family
	// ================================================================================

	/**
	 * Axis-aligned quad with one colour per corner ({@code top!=bottom} gives a vertical
	 * gradient, {@code left!=right} a horizontal one). {@code tex} null = untextured fill;
	 * otherwise UV corners are given as u0,v0 (top-left) and u1,v1 (bottom-right).
	 */
	public static void quad(GuiGraphicsExtractor g, @Nullable TextureAtlasSprite tex,
			float x0, float y0, float x1, float y1,
			float u0, float v0, float u1, float v1,
			int tl, int tr, int bl, int br) {
		// Zero or negative width or height draws nothing, so flipped rectangles do not draw
		// mirrored.
		if (x1 <= x0 || y1 <= y0) {
			return;
		}
		// Corner order is TL, BL, BR, TR, so the colours are reordered to match below.
		float[] xy = {x0, y0, x0, y1, x1, y1, x1, y0};
		float[] uv = tex == null ? null : new float[]{u0, v0, u0, v1, u1, v1, u1, v0};
		submit(g, tex, xy, uv, new int[]{tl, bl, br, tr});
	}

	/** Free four-point quad with four colours (for angled cuts, triangles, diagonals). */
	public static void quad4(GuiGraphicsExtractor g,
			float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3,
			int c0, int c1, int c2, int c3) {
		submit(g, null, new float[]{x0, y0, x1, y1, x2, y2, x3, y3}, null, new int[]{c0, c1, c2, c3});
	}

	/**
	 * A ring segment between radii {@code r0} and {@code r1}, from turn {@code from} to turn
	 * {@code to} (12-o'clock origin, clockwise), coloured {@code inner} to {@code outer}.
	 */
	public static void annulus(GuiGraphicsExtractor g, float cx, float cy, float r0, float r1, float from, float to,
			int inner, int outer) {
		// Arcs shorter than 0.0005 turn, or with to before from, draw nothing.
		if (to - from <= 0.0005F) {
			return;
		}
		// About 96 segments per full turn and never fewer than 2; a quarter turn gives 24 quads.
		int n = Math.max(2, (int) Math.ceil((to - from) * 96.0F));
		for (int i = 0; i < n; i++) {
			double a0 = (from + (to - from) * i / n) * Math.PI * 2.0;
			double a1 = (from + (to - from) * (i + 1) / n) * Math.PI * 2.0;
			float s0 = (float) Math.sin(a0);
			// Negating cos puts turn 0 at 12 o'clock; with y pointing down, a growing turn goes
			// clockwise.
			float c0 = (float) -Math.cos(a0);
			float s1 = (float) Math.sin(a1);
			float c1 = (float) -Math.cos(a1);
			quad4(g, cx + s0 * r0, cy + c0 * r0, cx + s0 * r1, cy + c0 * r1, cx + s1 * r1, cy + c1 * r1, cx + s1 * r0,
					cy + c1 * r0, inner, outer, outer, inner);
		}
	}

	// ================================================================================
	// Flat primitives
	// ================================================================================

	public static void rect(GuiGraphicsExtractor g, float x, float y, float w, float h, int argb) {
		quad(g, null, x, y, x + w, y + h, 0, 0, 0, 0, argb, argb, argb, argb);
	}

	/** {@code top} at the top edge, {@code bottom} at the bottom edge. */
	public static void gradientV(GuiGraphicsExtractor g, float x, float y, float w, float h, int top, int bottom) {
		quad(g, null, x, y, x + w, y + h, 0, 0, 0, 0, top, top, bottom, bottom);
	}

	/** {@code left} at the left edge, {@code right} at the right edge. */
	public static void gradientH(GuiGraphicsExtractor g, float x, float y, float w, float h, int left, int right) {
		quad(g, null, x, y, x + w, y + h, 0, 0, 0, 0, left, right, left, right);
	}

	/** Blit an atlas sprite tinted by {@code argb}. */
	public static void sprite(GuiGraphicsExtractor g, Identifier id, float x, float y, float w, float h, int argb) {
		TextureAtlasSprite s = sprite(id);
		// Inset by half a texel so bilinear filtering doesn't sample the atlas neighbours at the edges.
		float hu = halfTexelU(s), hv = halfTexelV(s);
		quad(g, s, x, y, x + w, y + h, s.getU0() + hu, s.getV0() + hv, s.getU1() - hu, s.getV1() - hv,
				argb, argb, argb, argb);
	}

	/** A square icon sprite {@code ui/icon_<name>}. */
	public static void icon(GuiGraphicsExtractor g, String name, float x, float y, float size, int argb) {
		sprite(g, ui("icon_" + name), x, y, size, size, argb);
	}

	/** A filled disc of radius {@code r} (the sprite is drawn slightly larger than the disc). */
	public static void circle(GuiGraphicsExtractor g, float cx, float cy, float r, int argb) {
		// Grows the sprite by 8/7.75 (about 3%), so r = 7.75 draws a 16-pixel-wide sprite; the
		// disc inside the sprite is smaller than its canvas.
		float s = r * 8.0F / 7.75F;
		sprite(g, ui("circle"), cx - s, cy - s, s * 2, s * 2, argb);
	}

	/** Radial glow. */
	public static void glow(GuiGraphicsExtractor g, float cx, float cy, float r, int argb) {
		sprite(g, ui("glow"), cx - r, cy - r, r * 2, r * 2, argb);
	}

	private static float halfTexelU(TextureAtlasSprite s) {
		// A sprite of width 0 is treated as 1 texel wide so the division never divides by zero.
		return (s.getU1() - s.getU0()) / Math.max(1, s.contents().width()) * 0.5F;
	}

	private static float halfTexelV(TextureAtlasSprite s) {
		return (s.getV1() - s.getV0()) / Math.max(1, s.contents().height()) * 0.5F;
	}

	// ================================================================================
	// Panel family: nine-slice sprites
	// ================================================================================

	/**
	 * Nine-slice stretch: the sprite's (fractional) border defines the corner/center cuts,
	 * and colours come from bilinear interpolation between the four corners of the
	 * destination rect, so gradient panels keep their gradient. {@code corner} is the
	 * corner size in destination pixels. Sprites without nine-slice scaling are drawn as one quad.
	 */
	public static void nine(GuiGraphicsExtractor g, Identifier id,
			float x, float y, float w, float h, float corner, int tl, int tr, int bl, int br) {
		if (w <= 0 || h <= 0) {
			return;
		}
		TextureAtlasSprite s = sprite(id);
		float[] b = border(s);
		float u0 = s.getU0() + halfTexelU(s), u1 = s.getU1() - halfTexelU(s);
		float v0 = s.getV0() + halfTexelV(s), v1 = s.getV1() - halfTexelV(s);
		if (b == null) {
			quad(g, s, x, y, x + w, y + h, u0, v0, u1, v1, tl, tr, bl, br);
			return;
		}
		// The corner size is clamped to half the shorter side so the opposite corners never
		// overlap; a 10x6 rect with corner 5 uses 3.
		float c = Math.max(0, Math.min(corner, Math.min(w, h) / 2));
		float du = s.getU1() - s.getU0(), dv = s.getV1() - s.getV0();
		// Grid coordinates: 0/1/2/3 = left-mid-right, top-mid-bottom.
		float[] xs = {x, x + c, x + w - c, x + w};
		float[] ys = {y, y + c, y + h - c, y + h};
		// Inner cuts come from the sprite's own border fractions, while destination cuts come from
		// corner, so the corner art is scaled to corner pixels.
		float[] us = {u0, s.getU0() + du * b[0], s.getU1() - du * b[2], u1};
		float[] vs = {v0, s.getV0() + dv * b[1], s.getV1() - dv * b[3], v1};
		for (int j = 0; j < 3; j++) {
			// Rows or columns that collapse to nothing, for example the middle when the corner
			// equals half the side, are skipped.
			if (ys[j + 1] - ys[j] <= 1e-4F) {
				continue;
			}
			for (int i = 0; i < 3; i++) {
				if (xs[i + 1] - xs[i] <= 1e-4F) {
					continue;
				}
				// Each cell's corner colour is sampled at its own position inside the whole rect,
				// so a gradient runs smoothly across all nine cells.
				quad(g, s, xs[i], ys[j], xs[i + 1], ys[j + 1],
						us[i], vs[j], us[i + 1], vs[j + 1],
						bilerp(tl, tr, bl, br, (xs[i] - x) / w, (ys[j] - y) / h),
						bilerp(tl, tr, bl, br, (xs[i + 1] - x) / w, (ys[j] - y) / h),
						bilerp(tl, tr, bl, br, (xs[i] - x) / w, (ys[j + 1] - y) / h),
						bilerp(tl, tr, bl, br, (xs[i + 1] - x) / w, (ys[j + 1] - y) / h));
			}
		}
	}

	/** Bilinear corner interpolation (short-circuits when the four corners agree). */
	private static int bilerp(int tl, int tr, int bl, int br, float fx, float fy) {
		if (tl == tr && tl == bl && tl == br) {
			return tl;
		}
		return Ui.mix(Ui.mix(tl, tr, fx), Ui.mix(bl, br, fx), fy);
	}

	// ================================================================================
	// Rounded rectangles — shared corner sprites
	// ================================================================================

	/**
	 * The shared corner sprite for a rounding radius: {@code ui/rr<r>} (fill) or
	 * {@code ui/rs<r>} (stroke), with the radius rounded and clamped to 2..12.
	 */
	private static Identifier rr(float radius, boolean stroke) {
		// Only radii 2 to 12 have sprites; 1.4 rounds to 1 and clamps to 2, and 20 clamps to 12.
		// The corner size passed on to nine() is still the unrounded radius.
		int r = Math.max(2, Math.min(12, Math.round(radius)));
		return ui((stroke ? "rs" : "rr") + r);
	}

	/** A rounded rect in one colour. */
	public static void rrect(GuiGraphicsExtractor g, float x, float y, float w, float h, float radius, int argb) {
		nine(g, rr(radius, false), x, y, w, h, radius, argb, argb, argb, argb);
	}

	/** Rounded rect with a vertical gradient. */
	public static void rrectV(GuiGraphicsExtractor g, float x, float y, float w, float h, float radius, int top, int bottom) {
		nine(g, rr(radius, false), x, y, w, h, radius, top, top, bottom, bottom);
	}

	/** Rounded rect with a horizontal gradient. */
	public static void rrectH(GuiGraphicsExtractor g, float x, float y, float w, float h, float radius, int left, int right) {
		nine(g, rr(radius, false), x, y, w, h, radius, left, right, left, right);
	}

	/** Stroke-only rounded rect with a vertical gradient. */
	public static void stroke(GuiGraphicsExtractor g, float x, float y, float w, float h, float radius, int top, int bottom) {
		nine(g, rr(radius, true), x, y, w, h, radius, top, top, bottom, bottom);
	}

	// ================================================================================
	// Soft shadows
	// ================================================================================

	/**
	 * Soft drop shadow around the given rect, scaled by {@code spread}; drawn larger than the
	 * shape, so draw it before the shape.
	 */
	public static void shadow(GuiGraphicsExtractor g, float x, float y, float w, float h, float spread, int argb) {
		// spread 10 gives a 10-pixel margin on each side and an 18-pixel corner; both scale
		// linearly with spread.
		float k = spread / 10;
		float m = 10 * k;
		nine(g, ui("shadow"), x - m, y - m, w + 2 * m, h + 2 * m, 18 * k, argb, argb, argb, argb);
	}

	// ================================================================================
	// Glass
	// ================================================================================

	/**
	 * Glass panel: shadow + vertical tint gradient + top glow + rim stroke. {@code opacity}
	 * fades the whole layer together; at or below 0.01 nothing is drawn.
	 */
	public static void glass(GuiGraphicsExtractor g, float x, float y, float w, float h, float radius,
			int tint, float fill, float opacity) {
		if (opacity <= 0.01F) {
			return;
		}
		// Shadow offset 2 pixels down, black at 35% of opacity.
		shadow(g, x, y + 2, w, h, 8, Ui.argb(0, 0.35F * opacity));
		rrectV(g, x, y, w, h, radius,
				Ui.argb(Ui.mix(0xFF16161C, 0xFF000000 | tint, 0.10F), fill * opacity),
				Ui.argb(Ui.mix(0xFF16161C, 0xFF000000 | tint, 0.04F), (fill + 0.06F) * opacity));
		// The top glow covers at most the first 22 pixels, fading from 5% white to clear.
		rrectV(g, x, y, w, Math.min(h, 22), radius,
				Ui.argb(16777215, 0.05F * opacity), Ui.argb(16777215, 0));
		stroke(g, x, y, w, h, radius,
				Ui.argb(16777215, 0.16F * opacity), Ui.argb(16777215, 0.05F * opacity));
	}

	// ================================================================================
	// Radial — angular reveal
	// ================================================================================

	/**
	 * A sprite filled as an angular sector (12-o'clock origin, clockwise, {@code from..to}
	 * in turns): a fan of triangles from the centre to the rect's border, with UVs mapped
	 * over the whole rect.
	 */
	public static void sector(GuiGraphicsExtractor g, Identifier id,
			float x, float y, float w, float h, float from, float to, int argb) {
		if (to - from <= 0.0005F) {
			return;
		}
		// A near-full turn draws the plain sprite rather than a fan.
		if (to - from >= 0.9995F) {
			sprite(g, id, x, y, w, h, argb);
			return;
		}
		TextureAtlasSprite s = sprite(id);
		float cx = x + w / 2, cy = y + h / 2, hw = w / 2, hh = h / 2;
		// Turns at which the ray from the centre passes through the rect's corners; the fan
		// gets a vertex there so its outer edge follows the border.
		float corner = (float) Math.atan2(hw, hh) / 6.2831855F;
		float[] corners = {corner, 0.5F - corner, 0.5F + corner, 1 - corner};
		// from, at most four corners and to fit in 8 slots. Corner turns run from 0 to 1, so a
		// range that crosses turn 1 gets no corner vertices past it.
		float[] angles = new float[8];
		int n = 0;
		angles[n++] = from;
		for (float c : corners) {
			if (c > from && c < to) {
				angles[n++] = c;
			}
		}
		angles[n++] = to;
		float u0 = s.getU0(), u1 = s.getU1(), v0 = s.getV0(), v1 = s.getV1();
		float pcx = 0, pcy = 0;
		for (int i = 0; i < n; i++) {
			float[] p = edgePoint(cx, cy, hw, hh, angles[i]);
			if (i > 0) {
				// A triangle sent as a quad whose last two corners coincide, centre to previous
				// edge point to this one.
				float[] xy = {cx, cy, pcx, pcy, p[0], p[1], p[0], p[1]};
				float[] uv = new float[8];
				for (int k = 0; k < 4; k++) {
					// UVs map the point's position in the rect onto the whole sprite, so the fan
					// cuts the image rather than stretching it.
					uv[k * 2] = u0 + (u1 - u0) * (xy[k * 2] - x) / w;
					uv[k * 2 + 1] = v0 + (v1 - v0) * (xy[k * 2 + 1] - y) / h;
				}
				submit(g, s, xy, uv, new int[]{argb, argb, argb, argb});
			}
			pcx = p[0];
			pcy = p[1];
		}
	}

	/** Where the ray at turn {@code turn} hits the rect border centred {@code (cx, cy)}, half-size {@code hw x hh}. */
	private static float[] edgePoint(float cx, float cy, float hw, float hh, float turn) {
		double a = turn * Math.PI * 2.0;
		float dx = (float) Math.sin(a), dy = (float) -Math.cos(a);
		// Largest scale that stays inside the rect on both axes.
		float t = Math.min(Math.abs(dx) < 1e-6F ? Float.MAX_VALUE : hw / Math.abs(dx),
				Math.abs(dy) < 1e-6F ? Float.MAX_VALUE : hh / Math.abs(dy));
		return new float[]{cx + dx * t, cy + dy * t};
	}

	// ================================================================================
	// Arc — ring sprites revealed by sectors, optional round caps
	// ================================================================================

	/** A ring sprite: its canvas size, centreline radius and stroke thickness, in sprite pixels. */
	public record Ring(Identifier id, float canvas, float radius, float thickness) {
	}

	public static final Ring RING_S = new Ring(ui("ring_s"), 24, 10, 1.6F);
	public static final Ring RING_L = new Ring(ui("ring_l"), 96, 36, 5.5F);
	public static final Ring RING_L_GLOW = new Ring(ui("ring_l_glow"), 96, 36, 5.5F);

	/**
	 * Paint an arc from turn {@code from} to turn {@code to} (clockwise, 12-o'clock origin).
	 * {@code radius} is the centreline radius in pixels; the ring sprite is scaled by its own
	 * radius. {@code caps} adds a round dot at each end of partial arcs.
	 */
	public static void arc(GuiGraphicsExtractor g, Ring ring, float cx, float cy, float radius, float from, float to, int argb, boolean caps) {
		// Scales the sprite so its centreline lands at the requested radius; RING_L at radius 18
		// gives k = 0.5 and a 48-pixel sprite.
		float k = radius / ring.radius();
		float size = ring.canvas() * k;
		sector(g, ring.id(), cx - size / 2, cy - size / 2, size, size, from, to, argb);
		// Caps are left off for near-empty and near-full arcs, where the two ends would coincide.
		if (caps && to - from > 0.002F && to - from < 0.999F) {
			float r = ring.thickness() * k / 2; // dot diameter = the arc's own thickness
			for (float ang : new float[]{from, to}) {
				double ra = ang * Math.PI * 2.0;
				circle(g, cx + (float) Math.sin(ra) * radius, cy - (float) Math.cos(ra) * radius, r, argb);
			}
		}
	}

	/** The ring's stroke width (px) at a given centreline radius. */
	public static float ringThickness(Ring ring, float radius) {
		return ring.thickness() * radius / ring.radius();
	}
}
