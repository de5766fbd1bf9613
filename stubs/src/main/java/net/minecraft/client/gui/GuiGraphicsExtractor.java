// Stand-in for Minecraft (net.minecraft.client.gui.GuiGraphicsExtractor): only the members this mod calls.
package net.minecraft.client.gui;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import java.util.ArrayDeque;
import java.util.Deque;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class GuiGraphicsExtractor {
	private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
	private final Deque<ScreenRectangle> scissorStack = new ArrayDeque<>();
	private final GuiRenderState guiRenderState = new GuiRenderState();
	private final int guiWidth;
	private final int guiHeight;

	public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
		this.guiWidth = guiWidth;
		this.guiHeight = guiHeight;
	}

	public int guiWidth() {
		return guiWidth;
	}

	public int guiHeight() {
		return guiHeight;
	}

	public Matrix3x2fStack pose() {
		return pose;
	}

	/**
	 * Does nothing here, unlike Minecraft, which starts a new stratum in the GUI render state so
	 * later elements draw above earlier ones.
	 */
	public void nextStratum() {
	}

	/**
	 * Pushes the raw rectangle, whereas Minecraft first transforms it by the pose and intersects
	 * it with the current top.
	 */
	public void enableScissor(int x0, int y0, int x1, int y1) {
		scissorStack.push(new ScreenRectangle(x0, y0, x1 - x0, y1 - y0));
	}

	/**
	 * Ignores an empty stack, whereas Minecraft throws on scissor underflow.
	 */
	public void disableScissor() {
		scissorStack.poll();
	}

	public ScreenRectangle peekScissorStack() {
		return scissorStack.peek();
	}

	/**
	 * This and the drawing methods down to entity record nothing, unlike Minecraft, which submits
	 * each element to the GUI render state.
	 */
	public void fill(int x0, int y0, int x1, int y1, int color) {
	}

	public void fill(RenderPipeline pipeline, int x0, int y0, int x1, int y1, int color) {
	}

	public void fillGradient(int x0, int y0, int x1, int y1, int colorTop, int colorBottom) {
	}

	public void text(Font font, String text, int x, int y, int color) {
	}

	public void text(Font font, String text, int x, int y, int color, boolean shadow) {
	}

	public void text(Font font, Component text, int x, int y, int color) {
	}

	public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
	}

	public void text(Font font, FormattedCharSequence text, int x, int y, int color) {
	}

	public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
	}

	public void centeredText(Font font, String text, int x, int y, int color) {
	}

	public void centeredText(Font font, Component text, int x, int y, int color) {
	}

	public void blit(Identifier texture, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1) {
	}

	public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int textureWidth,
			int textureHeight) {
	}

	public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int textureWidth,
			int textureHeight, int color) {
	}

	public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int uWidth,
			int vHeight, int textureWidth, int textureHeight) {
	}

	public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int uWidth,
			int vHeight, int textureWidth, int textureHeight, int color) {
	}

	public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
	}

	public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height, int color) {
	}

	public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height, float alpha) {
	}

	public void blitSprite(RenderPipeline pipeline, Identifier sprite, int textureWidth, int textureHeight, int u, int v, int x, int y, int width,
			int height) {
	}

	public void blitSprite(RenderPipeline pipeline, Identifier sprite, int textureWidth, int textureHeight, int u, int v, int x, int y, int width,
			int height, int color) {
	}

	public void item(ItemStack stack, int x, int y) {
	}

	public void fakeItem(ItemStack stack, int x, int y) {
	}

	public void entity(EntityRenderState state, float scale, Vector3f translation, Quaternionf rotation, Quaternionf overrideCameraAngle,
			int x0, int y0, int x1, int y1) {
	}

	public void submitGuiElementRenderState(GuiElementRenderState state) {
		guiRenderState.addGlyphToCurrentLayer(state);
	}

	public void submitPictureInPictureRenderState(PictureInPictureRenderState state) {
	}
}
