package com.melberel.jjk.prison.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.melberel.jjk.JJK;
import com.melberel.jjk.client.ClientGuard;
import com.melberel.jjk.prison.PrisonRealm;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

/**
 *  Le ciel de la prison : une écume d'yeux dérive lentement au-dessus du monde.
 *  Chaque œil est une cellule jugée à la naissance (on garde ou non, sa taille, son regard,
 *  son cligner) : rien n'est stocké, tout se rejoue depuis l'heure du monde.
 */
final class PrisonEyeClouds {

	private static final Identifier TEXTURE = JJK.id("textures/environment/prison_eye_clouds.png");

	private static final float CELL = 72.0F;
	private static final float HEIGHT = 168.0F;
	private static final int RANGE = 5; // demi-portée en cellules (~360 blocs)

	static void submit(SubmitCustomGeometryEvent event) {
		ClientGuard.pose("PrisonEyeClouds.submit", event.getPoseStack(), event, PrisonEyeClouds::submitBody);
	}

	private static void submitBody(SubmitCustomGeometryEvent event) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || mc.level.dimension() != PrisonRealm.DIMENSION) return;
		float partialTick = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		// Time is game ticks plus the partial tick, so drift and blinking stay smooth between
		// ticks and replay identically from world time alone.
		double time = mc.level.getGameTime() + partialTick;
		Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
		// Les yeux dérivent lentement le long de x — l'axe z reste une grille fixe
		double drift = time * 0.03;
		PoseStack poseStack = event.getPoseStack();
		poseStack.pushPose();
		poseStack.translate(-cam.x, -cam.y, -cam.z);
		// Légèrement assombris, sauf pendant un flash
		float bright = 1.0F - 0.12F * (1.0F - PrisonClient.flash(partialTick));
		int color = 0xFF000000 | ((int) (255.0F * bright) << 16) | ((int) (255.0F * bright) << 8) | (int) (255.0F * bright);
		// The grid origin is taken in drifted space, so the 11x11 window of cells follows the
		// camera while the eyes slide along x.
		int gx = Mth.floor((cam.x - drift) / CELL);
		int gz = Mth.floor(cam.z / CELL);
		event.getSubmitNodeCollector().submitCustomGeometry(poseStack, RenderTypes.text(TEXTURE), (pose, buffer) -> {
			for (int i = -RANGE; i <= RANGE; i++) {
				for (int j = -RANGE; j <= RANGE; j++) {
					int cx = gx + i;
					int cz = gz + j;
					long h = hash(cx, cz);
					// The low byte sets occupancy: values 0..89 out of 256 skip the cell, about 35
					// %.
					if ((h & 0xFF) < 90) continue; // ~35 % des cellules restent vides
					// Each property reads its own byte of the hash, so size, offset, height and
					// yaw vary independently; size spans 34 to 64 blocks.
					float size = 34.0F + (((h >> 8) & 0xFF) / 255.0F) * 30.0F;
					// The offset stays within 0.2..0.8 of a cell, so neighbouring eyes never
					// overlap the cell edge by more than their own size.
					double x = (cx + 0.2 + 0.6 * (((h >> 16) & 0xFF) / 255.0F)) * CELL + drift;
					double z = (cz + 0.2 + 0.6 * (((h >> 24) & 0xFF) / 255.0F)) * CELL;
					// Three bits add 0 to 7 blocks of height above 168, which staggers overlapping
					// quads.
					double y = HEIGHT + ((h >> 32) & 7);
					float yaw = ((h >> 40) & 0xFF) / 255.0F * 1.2F - 0.6F;
					eye(buffer, pose, (float) x, (float) y, (float) z, size, size * 0.5F, yaw, blink(time, h), color);
				}
			}
		});
		poseStack.popPose();
	}

	/** Cycle de clignement déterministe : frame 0 ouvert, 1 et 2 intermédiaires, 3 fermé. La période est
	 * ramenée en positif (le modulo conserve le signe du dividende). */
	private static int blink(double time, long h) {
		// The period is 80 to 219 ticks; the double modulo keeps it positive when the shifted hash
		// is negative.
		int period = 80 + (int) ((((h >> 44) % 140) + 140) % 140);
		// The hash-based offset desynchronises eyes, and the frame tables below only cover phases
		// 0 to 11, so each blink lasts 12 ticks per period.
		int phase = (int) ((time + ((h >>> 20) % 1000)) % period);
		// Un œil sur huit somnole : reste fermé sur toute la seconde moitié du cycle
		boolean dozing = ((h >> 50) & 0x7) == 0 && phase > period / 2;
		if (dozing) return 3;
		return switch (phase) {
			case 10, 11, 0, 1 -> 1;
			case 8, 9, 2, 3 -> 2;
			case 4, 5, 6, 7 -> 3;
			default -> 0;
		};
	}

	/** Un quad horizontal orienté par yaw, UV de la frame choisie dans la planche verticale (4 frames). */
	private static void eye(VertexConsumer buffer, PoseStack.Pose pose, float x, float y, float z,
			float width, float height, float yaw, int frame, int color) {
		float cos = Mth.cos(yaw);
		float sin = Mth.sin(yaw);
		float hw = width / 2.0F;
		float hh = height / 2.0F;
		float[][] corner = {{-hw, -hh}, {hw, -hh}, {hw, hh}, {-hw, hh}};
		float[][] uv = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
		float v0 = frame / 4.0F;
		// Double face : l'œil reste visible quel que soit l'angle de vue
		for (int side = 0; side < 2; side++) {
			for (int k = 0; k < 4; k++) {
				int i = side == 0 ? k : 3 - k;
				float lx = corner[i][0];
				float lz = corner[i][1];
				float wx = x + lx * cos - lz * sin;
				float wz = z + lx * sin + lz * cos;
				buffer.addVertex(pose, wx, y, wz).setColor(color).setUv(uv[i][0], v0 + uv[i][1] * 0.25F)
						.setLight(15728880); // pleine luminosité
			}
		}
	}

	/** Hash de cellule : mélange final de MurmurHash3 (fmix64). */
	private static long hash(int x, int z) {
		// Integer coordinates are promoted to long before multiplying, so the products wrap in 64
		// bits rather than 32.
		long h = x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL ^ 0x5EA1EDL;
		h ^= h >>> 33;
		h *= 0xFF51AFD7ED558CCDL;
		h ^= h >>> 33;
		h *= 0xC4CEB9FE1A85EC53L;
		return h ^ (h >>> 33);
	}

	private PrisonEyeClouds() {
	}
}
