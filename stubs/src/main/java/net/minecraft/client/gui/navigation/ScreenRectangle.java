// Stand-in for Minecraft (net.minecraft.client.gui.navigation.ScreenRectangle): only the members this mod calls.
package net.minecraft.client.gui.navigation;

import org.joml.Matrix3x2fc;
import org.joml.Vector2f;

public record ScreenRectangle(int left, int top, int width, int height) {
	public int right() {
		return left + width;
	}

	public int bottom() {
		return top + height;
	}

	public ScreenRectangle intersection(ScreenRectangle other) {
		int l = Math.max(left, other.left);
		int t = Math.max(top, other.top);
		int r = Math.min(right(), other.right());
		int b = Math.min(bottom(), other.bottom());
		return l < r && t < b ? new ScreenRectangle(l, t, r - l, b - t) : null;
	}

	public ScreenRectangle transformMaxBounds(Matrix3x2fc pose) {
		Vector2f a = pose.transformPosition(left, top, new Vector2f());
		Vector2f b = pose.transformPosition(right(), bottom(), new Vector2f());
		Vector2f c = pose.transformPosition(left, bottom(), new Vector2f());
		Vector2f d = pose.transformPosition(right(), top, new Vector2f());
		float minX = Math.min(Math.min(a.x, b.x), Math.min(c.x, d.x));
		float minY = Math.min(Math.min(a.y, b.y), Math.min(c.y, d.y));
		float maxX = Math.max(Math.max(a.x, b.x), Math.max(c.x, d.x));
		float maxY = Math.max(Math.max(a.y, b.y), Math.max(c.y, d.y));
		return new ScreenRectangle((int) Math.floor(minX), (int) Math.floor(minY), (int) Math.ceil(maxX - minX), (int) Math.ceil(maxY - minY));
	}
}
