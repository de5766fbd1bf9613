// Stand-in for GeckoLib (com.geckolib.animation.state.BoneSnapshot): only the members this mod calls.
package com.geckolib.animation.state;

/** One bone's pose for a frame: rotation, translation and scale, and whether it is drawn. */
public class BoneSnapshot {
	private float rotX, rotY, rotZ;
	private float translateX, translateY, translateZ;
	private float scaleX = 1, scaleY = 1, scaleZ = 1;
	private boolean skipRender;

	public float getRotX() { return rotX; }
	public float getRotY() { return rotY; }
	public float getRotZ() { return rotZ; }
	public float getTranslateX() { return translateX; }
	public float getTranslateY() { return translateY; }
	public float getScaleX() { return scaleX; }
	public float getScaleY() { return scaleY; }
	public float getScaleZ() { return scaleZ; }

	public BoneSnapshot setRotX(float v) { rotX = v; return this; }
	public BoneSnapshot setRotY(float v) { rotY = v; return this; }
	public BoneSnapshot setRotZ(float v) { rotZ = v; return this; }
	public BoneSnapshot setTranslateX(float v) { translateX = v; return this; }
	public BoneSnapshot setTranslateY(float v) { translateY = v; return this; }
	public BoneSnapshot setTranslateZ(float v) { translateZ = v; return this; }

	public BoneSnapshot setTranslation(float x, float y, float z) {
		translateX = x;
		translateY = y;
		translateZ = z;
		return this;
	}

	public BoneSnapshot setScale(float x, float y, float z) {
		scaleX = x;
		scaleY = y;
		scaleZ = z;
		return this;
	}

	public BoneSnapshot skipRender(boolean skip) {
		skipRender = skip;
		return this;
	}
}
