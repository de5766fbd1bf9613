package com.melberel.jjk.client;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.fx.AnimeLimitless;
import com.melberel.jjk.client.fx.AnimeTechFx;
import com.melberel.jjk.client.fx.BlackFlashFx;
import com.melberel.jjk.client.fx.CeVision;
import com.melberel.jjk.client.fx.Emit;
import com.melberel.jjk.client.fx.FxBudget;
import com.melberel.jjk.client.fx.FxClientSetup;
import com.melberel.jjk.client.fx.Moments;
import com.melberel.jjk.fx.FxOptions;
import com.melberel.jjk.network.FxPayload;
import com.melberel.jjk.network.ScreenFxPayload;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.util.Guard;

import java.util.function.Predicate;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.jspecify.annotations.Nullable;

/**
 * Client side JJK feedback. Two groups live here:
 *
 * <p>Screen FX are full-screen and camera effects (flash, shake, tint, speed lines, fog, camera kick and
 * sway), triggered by {@link ScreenFxPayload}s from the server.</p>
 *
 * <p>Particle patterns turn a {@link FxPayload} into particle shapes (a line, rings, spheres, helixes, a
 * lightning bolt and more). Every particle is always visible and spawned under an {@link FxBudget}.</p>
 */
public final class ClientFx {

    private ClientFx() {}

    private static final Identifier VIGNETTE = JJK.id("textures/fx/vignette.png");
    private static final Identifier SPEEDLINES = JJK.id("textures/fx/speedlines.png");

    // Screen effects are driven by two values: ticks left, counting down to 0, and the effect's total length.
    // Dividing one by the other gives the remaining fraction from 1 to 0, which is eased when drawn.

    /** Flash ticks left, its length and its color. */
    private static int flashTicks, flashMax, flashColor;
    /** Screen shake ticks left and length. */
    private static int shakeTicks, shakeMax;
    /** How strong the shake is at full amplitude, kept apart from the timer so it can be eased. */
    private static float shakeStrength;
    /** Fog tint ticks and color, and the void overlay's own ticks (separate from the tint). */
    private static int tintTicks, tintColor, voidTicks, voidMax;
    // Client side camera feedback: impacts and dashes kick or sway the view locally only.
    /** FOV punch ticks left, its total length, and its amount. */
    private static int fovTicks, fovMax;
    private static float fovAmount;
    /** The decaying head kick from an impact: age in ticks, strength, and roll direction. */
    private static int kickAge = 1000;
    private static float kickStrength, kickRoll;
    /** Freeze frame: ticks left, total length, how many ticks ago it let go, and strength (0 to 1). */
    private static int hitStopTicks, hitStopMax, hitStopReleaseAge = 1000;
    private static float hitStopStrength;
    // Speed lines and chromatic aberration timers.
    private static int lineTicks, lineMax, lineColor;
    private static int chromaTicks, chromaMax;
    private static float chromaStrength;
    private static float swayYaw, swayPitch;
    private static int swayAge = 1000;

    private static double frozenTime = -1;
    /** Ticks the game has been running, advanced in the client's own tick. */
    private static long clientTicks;
    private static final RandomSource RANDOM = RandomSource.create();

    /** Extra vignette: ticks left, total length, and its color. */
    private static int vigTicks, vigMax, vigColor;
    /** Fade overlay: ticks left, total length, and its color. */
    private static int fadeTicks, fadeMax, fadeColor;
    /** Lens overlay: ticks left, total length, color and strength. */
    private static int lensTicks, lensMax, lensColor;
    private static float lensStrength;

    /* ================= Dispatch ================= */

    /** Dispatch a {@link ScreenFxPayload} to the effect its kind asks for. */
    public static void handleScreen(final ScreenFxPayload payload) {
        // At least one tick, so the left() divisions below never divide by zero.
        int ticks = Math.max(1, payload.duration());
        switch (payload.kind()) {
            case 0 -> {
                flashMax = ticks;
                flashTicks = ticks;
                flashColor = payload.color();
            }
            case 1 -> shake(ticks);
            case 2 -> {
                // Unlike most effects the raw duration is used here, so a duration of 0 or less
                // leaves the tint off.
                tintTicks = payload.duration();
                tintColor = payload.color();
            }
            case 3 -> {
                // The color field carries a power in percent here; 100 or more is full power.
                float power = Mth.clamp(payload.color() / 100F, 0F, 1F);
                BlackFlashFx.frames(ticks, power);
                // Powers below 0.4 get no freeze frame; 0.4 up to 0.75 freezes for 2 ticks and
                // 0.75 or more for 4.
                if (power >= 0.4F) {
                    int stop = power >= 0.75F ? 4 : 2;
                    hitStopTicks = hitStopMax = stop;
                    hitStopStrength = power;
                }
            }
            case 4 -> {
                // Overlapping void requests keep the longer remaining time; voidMax only grows, so
                // the fade-in curve is not reset while the overlay is running.
                voidTicks = Math.max(voidTicks, payload.duration());
                voidMax = Math.max(voidMax, voidTicks);
            }
            case 5 -> ControlifyBridge.rumble(payload.color(), payload.duration());

            case 6 -> {
                vigMax = ticks;
                vigTicks = ticks;
                vigColor = 0xA0000000;
            }
            case 7 -> fovPunch(-0.04F, Math.min(ticks, 8));
            case 8 -> kick(payload.color());
            case 15 -> ashTicks = Math.max(ashTicks, ticks);
            case 9 -> {
                hitStopTicks = hitStopMax = Math.min(3, ticks);
                // Example: color 50 gives 0.5 * 0.6 = 0.3; the clamp keeps it at least 0.06 and at
                // most 0.6.
                hitStopStrength = Mth.clamp(payload.color() / 100F, 0.1F, 1F) * 0.6F;
            }
            case 10 -> {
                // Vignette with a custom color.
                vigMax = ticks;
                vigTicks = ticks;
                vigColor = payload.color();
            }
            // Shake with the strength given in percent.
            case 14 -> shake(ticks, payload.color() / 100F);
            case 11 -> {
                lineMax = ticks;
                lineTicks = ticks;
                lineColor = payload.color();
            }
            case 12 -> {
                chromaMax = Math.min(8, ticks);
                chromaTicks = chromaMax;
                // Color is a percent; 100 gives the top strength of 0.5. The length is capped at 8
                // ticks.
                chromaStrength = Mth.clamp(payload.color() / 100F, 0F, 1F) * 0.5F;
            }
            case 13 -> {
                fadeMax = ticks;
                fadeTicks = ticks;
                fadeColor = payload.color();
            }
            default -> {
            }
        }
    }

    /** Shake on the event's own timer, the length decides how hard it gets. */
    public static void shake(int ticks) {
        // Longer shakes hit harder: 4 ticks gives 0.25, 10 ticks 0.4, and 22 ticks or more hit the
        // 0.7 cap.
        shake(ticks, Math.min(0.7F, 0.15F + ticks / 40F));
    }

    /** Shake with an explicit strength. Honors the screen shake setting. */
    public static void shake(int ticks, float basis) {
        // A screen shake setting of 0 makes basis 0, which returns before touching the timers.
        basis *= (float) (double) ClientConfig.get(ClientConfig.SCREEN_SHAKE);
        if (basis <= 0F) return;
        // The current strength is eased from what is left, so it matches what cameraShakeBody is
        // drawing this tick.
        float current = shakeMax > 0 ? shakeStrength * ease((float) shakeTicks / shakeMax) : 0F;
        // A new shake replaces the running one only if it is at least as strong as what is left of
        // it now, or lasts at least as long, so a short weak shake cannot cut a strong one short.
        if (basis >= current || ticks >= shakeTicks) {
            shakeTicks = shakeMax = Math.max(1, ticks);
            // Keeping the larger of the two strengths means a longer but weaker shake that wins
            // the length test still starts from the current level instead of dropping it.
            shakeStrength = Math.max(basis, current);
        }
    }

    /** Head kick from an impact: brief, decaying, rolled a random way. A weaker kick does not cut off a fresh stronger one. */
    public static void kick(int strength) {
        // Scaled by the screen shake setting and clamped, so 100 percent with the setting at 1
        // gives full strength 1.
        float basis = Mth.clamp(strength / 100F * (float) (double) ClientConfig.get(ClientConfig.SCREEN_SHAKE), 0F, 1F);
        // A weaker kick is ignored only during the first 4 ticks of a running kick; after that any
        // kick restarts it.
        if (kickAge < 4 && basis < kickStrength) return;
        kickStrength = basis;
        kickAge = 0;
        kickRoll = RANDOM.nextBoolean() ? 1F : -1F;
    }

    /** Does nothing; kept for callers. */
    public static void lens(int tint, float amount, int ticks) {
    }

    /** Start a camera sway that overshoots and settles. */
    public static void sway(float yaw, float pitch) {
        swayYaw = yaw;
        swayPitch = pitch;
        swayAge = 0;
    }

    /** FOV punch; currently disabled, it only clears any running punch. */
    public static void fovPunch(float amount, int ticks) {
        fovMax = 0;
        fovTicks = 0;
    }

    // Ambient ash: while the timer runs, vanilla WHITE_ASH and ASH particles are scattered
    // around the camera on the client only.

    /** Ticks left of ash spawning; 0 = off. */
    static int ashTicks;

    /** Scatter white ash and ash around the camera while the timer runs. */
    static void ash() {
        if (ashTicks <= 0) return;
        ashTicks--;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.isPaused()) return;
        RandomSource r = mc.level.getRandom();
        Vec3 c = mc.gameRenderer.mainCamera().position();
        for (int i = 0; i < 6; i++) {
            double x = c.x + (r.nextDouble() - 0.5) * 32;
            double y = c.y + (r.nextDouble() - 0.3) * 16;
            double z = c.z + (r.nextDouble() - 0.5) * 32;
            mc.level.addParticle(ParticleTypes.WHITE_ASH, x, y, z, 0, 0, 0);
            if (i < 2) mc.level.addParticle(ParticleTypes.ASH, x, y, z, 0, 0, 0);
        }
    }

    /** Advance every effect timer by one client tick. */
    public static void tick() {
        clientTicks++;
        ash();
        if (flashTicks > 0) flashTicks--;
        if (hitStopTicks > 0) {
            // The tick that ends the hit stop fires a short release shake whose strength grows
            // with the hit stop strength and starts the release fade.
            if (--hitStopTicks == 0) {
                shake(5, 0.15F + 0.25F * hitStopStrength);
                hitStopReleaseAge = 0;
            }
        } else if (shakeTicks > 0) shakeTicks--;
        if (hitStopReleaseAge < 1000) hitStopReleaseAge++;
        if (tintTicks > 0) tintTicks--;
        if (voidTicks > 0) voidTicks--;
        else voidMax = 0;
        if (fovTicks > 0) fovTicks--;
        if (sinceCharge < 1000) sinceCharge++;
        if (kickAge < 1000) kickAge++;
        if (vigTicks > 0) vigTicks--;
        if (lineTicks > 0) lineTicks--;
        if (chromaTicks > 0) chromaTicks--;
        if (fadeTicks > 0) fadeTicks--;
        if (lensTicks > 0) lensTicks--;
        if (swayAge < 1000) swayAge++;
        rushTick();
        FxClientSetup.tick();
    }

    /* ================= Math and shapes ================= */

    /** Fades from 1 to 0 over about three ticks after a hit stop releases. */
    private static float hitStopRelease(final float partial) {
        // Example: at age 0 it is 1, at age 1 it is 0.66, and by age 3 it reaches 0.
        return Math.max(0F, 1F - (hitStopReleaseAge + partial) * 0.34F);
    }

    /** Smoothstep, so effects ease out instead of stopping abruptly. */
    private static float ease(float t) {
        t = Mth.clamp(t, 0F, 1F);
        return t * t * (3 - 2 * t);
    }

    /** Fraction of an effect still left ({@code ticks} count down, {@code max} is its length), from 1 to 0. */
    private static float left(final int ticks, final int max, final float partial) {
        // A max of 0 or less means no effect and yields 0. The partial tick is subtracted, so the
        // fraction drops smoothly between ticks.
        return max <= 0 ? 0F : Mth.clamp((ticks - partial) / max, 0F, 1F);
    }

    /** Scale the alpha without changing the color. */
    private static int alpha(final int color, final float fraction) {
        // Scales only the top byte and keeps RGB; a fraction above 1 is clamped, so alpha can
        // never overflow into the color bits.
        int a = (int) (((color >>> 24) & 0xFF) * Mth.clamp(fraction, 0F, 1F));
        return (a << 24) | (color & 0xFFFFFF);
    }

    /** Draw a whole texture stretched over the given rectangle. */
    private static void fullTex(final GuiGraphicsExtractor graphics, final Identifier texture, final int x, final int y, final int width, final int height, final int color) {
        graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, 0, 0, width, height, width, height, color);
    }

    /* ================= Screen effects overlay ================= */

    /** Draw every live screen effect onto the gui. */
    public static void renderOverlay(final GuiGraphicsExtractor graphics, final DeltaTracker delta) {
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        float partialTick = delta.getGameTimeDeltaPartialTick(false);

        if (lineTicks > 0 && lineMax > 0) renderSpeedLines(graphics, width, height, partialTick);
        if (vigTicks > 0 && vigMax > 0) fullTex(graphics, VIGNETTE, 0, 0, width, height, alpha(vigColor, ease(left(vigTicks, vigMax, partialTick))));
        if (fadeTicks > 0 && fadeMax > 0) graphics.fill(0, 0, width, height, alpha(fadeColor, ease(left(fadeTicks, fadeMax, partialTick))));
        renderRush(graphics, width, height, partialTick);
        BlackFlashFx.render(graphics, width, height);
        com.melberel.jjk.client.fx.AnimeLimitless.renderWash(graphics, width, height, delta);

        if (flashTicks > 0 && flashMax > 0) {
            int rgb = flashColor & 0xFFFFFF;
            // Rec. 709 luma weights on 0..255 channels, normalised to 0..1.
            float luminance = (0.2126F * ((rgb >> 16) & 0xFF)
                    + 0.7152F * ((rgb >> 8) & 0xFF)
                    + 0.0722F * (rgb & 0xFF)) / 255F;
            // Only bright flashes are drawn.
            if (luminance >= 0.35F) {
                float age = left(flashTicks, flashMax, partialTick);
                // Cubing the remaining fraction makes the flash drop fast after the first frames.
                float fade = age * age * age * (float) (double) ClientConfig.get(ClientConfig.SCREEN_FLASHES);
                // Alpha is capped at 110; a color with alpha 0 is treated as 110, so a plain RGB
                // value still flashes.
                int alpha = Math.min(110, (flashColor >>> 24) == 0 ? 110 : flashColor >>> 24);
                graphics.fill(0, 0, width, height, ((int) (alpha * fade) << 24) | rgb);
            }
        }
    }

    /**
     * Speed lines over the screen: the texture is drawn around the screen center with a slow noise wobble,
     * fading in quickly, fading out in the second half and growing slightly as the effect runs.
     */
    private static void renderSpeedLines(final GuiGraphicsExtractor graphics, final int width, final int height, final float partialTick) {
        float age = 1F - left(lineTicks, lineMax, partialTick);
        // Fades in over the first 12 percent of the run and out over the last 45 percent; the min
        // picks whichever is lower.
        float fade = Math.min(ease(age / 0.12F), 1F - ease((age - 0.55F) / 0.45F));
        // The texture is 1.5 times the larger screen side, so the roll and scale never show its
        // edges.
        int scale = (int) (Math.max(width, height) * 1.5F);
        // Slow continuous wobble of the rotation.
        float roll = (float) noise((clientTicks + partialTick) * 0.9, 7) * 0.07F;

        graphics.pose().pushMatrix();
        graphics.pose().translate(width / 2F, height / 2F);
        graphics.pose().rotate(roll);
        graphics.pose().scale(1F + 0.08F * age, 1F + 0.08F * age);
        fullTex(graphics, SPEEDLINES, -scale / 2, -scale / 2, scale, scale, alpha(lineColor, fade));
        graphics.pose().popMatrix();
    }

    // Rush: speed lines driven by how far the camera entity moved since the last tick,
    // drawn as a dark and a bright layer around the view center.

    /** Smoothed rush strength 0..1, and last tick's value for partial tick interpolation. */
    private static float rush, rushO;
    private static @Nullable Vec3 rushPos;

    /** Work out the rush strength from how far the camera entity moved this tick. */
    private static void rushTick() {
        rushO = rush;
        Minecraft mc = Minecraft.getInstance();
        Entity camera = mc.getCameraEntity();
        if (camera == null || mc.level == null || mc.isPaused()) {
            rushPos = null;
            rush = 0F;
            return;
        }
        Vec3 now = camera.position();
        // The first tick after a reset has no previous position and counts as no movement.
        double pps = rushPos == null ? 0 : now.distanceTo(rushPos);
        rushPos = now;
        // Jumps over 8 blocks (teleports) count as no movement.
        float target = pps > 8.0 ? 0F : Mth.clamp((float) (pps - 0.75) / 1.05F, 0F, 1F);
        rush += (target - rush) * (target > rush ? 0.35F : 0.12F); // Climb fast and decay slowly
        // Snaps tiny leftovers to 0 so the exponential decay actually ends.
        if (rush < 0.004F) rush = 0F;
    }

    /** Current smoothed rush strength. */
    public static float rush() {
        return rush;
    }

    /** Draw the rush speed line layers over the same center. Strength near 0 draws nothing. */
    private static void renderRush(final GuiGraphicsExtractor graphics, final int width, final int height, final float partialTick) {
        float strength = Mth.lerp(partialTick, rushO, rush);
        float userScale = (float) (double) Minecraft.getInstance().options.screenEffectScale().get();
        strength *= userScale;
        if (strength < 0.02F) return;
        // Stronger rush shrinks the texture slightly, from 1.5 down to 1.38 times the larger side.
        int scale = (int) (Math.max(width, height) * (1.5F - 0.12F * strength));
        float wobble = (float) noise((clientTicks + partialTick) * 1.7, 11) * 0.12F;

        graphics.pose().pushMatrix();
        graphics.pose().translate(width / 2F, height / 2F);
        graphics.pose().rotate(wobble);
        fullTex(graphics, SPEEDLINES, -scale / 2, -scale / 2, scale, scale, ((int) (55 * strength) << 24) | 0x1A2030);
        // The bright layer is turned a little against the dark one so their lines do not overlap
        // exactly.
        graphics.pose().rotate(0.045F);
        fullTex(graphics, SPEEDLINES, -scale / 2, -scale / 2, scale, scale, ((int) (85 * strength) << 24) | 0xF4F6FF);
        graphics.pose().popMatrix();
    }

    /** Void overlay strength: fades in over 10 ticks and out over the last 15. 0 = no void. */
    public static float voidLevel(final float partial) {
        if (voidTicks <= 0 || voidMax <= 0) return 0F;
        // Fade-in counts ticks since the start, voidMax - voidTicks; fade-out uses the ticks left.
        float in = Math.min(1F, (voidMax - voidTicks + partial) / 10F);
        float out = Math.min(1F, Math.max(0F, voidTicks - partial) / 15F);
        return in * out;
    }

    /** Draw the void overlay: a pale wash with bright gradients at the top and bottom edges. */
    private static void renderVoid(final GuiGraphicsExtractor graphics, final int width, final int height, final float partialTick) {
        float in = voidMax > 0 ? Math.min(1F, (voidMax - voidTicks + partialTick) / 10F) : 1F;
        float out = Math.min(1F, Math.max(0F, voidTicks - partialTick) / 15F);
        float alpha = in * out;
        graphics.fill(0, 0, width, height, ((int) (150 * alpha) << 24) | 0xF4F8FF);
        graphics.fillGradient(0, 0, width, height / 3, ((int) (200 * alpha) << 24) | 0xFFFFFF, 0);
        graphics.fillGradient(0, height - height / 3, width, height, 0, ((int) (200 * alpha) << 24) | 0xE0ECFF);
    }

    /** Blend the fog color toward the tint color while a tint is active. */
    public static void domainFogColor(final ViewportEvent.ComputeFogColor event) {
        Guard.accept("ClientFx.domainFogColor", event, ClientFx::domainFogColorBody);
    }

    private static void domainFogColorBody(final ViewportEvent.ComputeFogColor event) {
        if (tintTicks <= 0) return;
        float partialTick = event.getPartialTick();
        // Fades out over the last 10 ticks, and the tint never covers more than half of the fog
        // color.
        float strength = Math.min(1F, Math.max(0F, tintTicks - partialTick) / 10F) * 0.5F;
        int tint = tintColor;
        // Tint channels are darkened to 80 percent before blending.
        float r = (((tint >> 16) & 0xFF) / 255F) * 0.8F;
        float g = (((tint >> 8) & 0xFF) / 255F) * 0.8F;
        float b = ((tint & 0xFF) / 255F) * 0.8F;
        event.setRed(event.getRed() * (1 - strength) + r * strength);
        event.setGreen(event.getGreen() * (1 - strength) + g * strength);
        event.setBlue(event.getBlue() * (1 - strength) + b * strength);
    }

    /** Pull the fog in while a tint is active. */
    public static void domainFog(final ViewportEvent.RenderFog event) {
        Guard.accept("ClientFx.domainFog", event, ClientFx::domainFogBody);
    }

    private static void domainFogBody(final ViewportEvent.RenderFog event) {
        if (tintTicks <= 0) return;
        float strength = Math.min(1F, Math.max(0F, tintTicks - event.getPartialTick()) / 10F);
        // Pulls the far plane toward 40 blocks as strength rises; the min below keeps the fog from
        // being pushed further out than it already was.
        float far = event.getFarPlaneDistance() * (1 - strength) + 40F * strength;
        event.setFarPlaneDistance(Math.min(event.getFarPlaneDistance(), far));
        event.setNearPlaneDistance(Math.min(event.getNearPlaneDistance(), 2F));
    }

    /** Smooth deterministic noise. */
    private static double noise(final double t, final int seed) {
        long i = (long) Math.floor(t);
        double f = t - i;
        double a = hash(i, seed);
        double b = hash(i + 1, seed);
        // Quintic fade 6f^5 - 15f^4 + 10f^3: at f = 0 and f = 1 both slope and curvature are zero,
        // so there is no visible kink where one lattice point hands over to the next.
        double s = f * f * f * (f * (f * 6 - 15) + 10);
        return a + (b - a) * s;
    }

    /** Stateless hash of an integer lattice point to a value in [-1, 1). */
    private static double hash(final long i, final int seed) {
        // Mixes the lattice index and the seed into one 64 bit value, then xor-shift and multiply
        // steps scramble it, so neighbouring i give unrelated outputs while the same inputs always
        // give the same value.
        long x = i * -7046029254386353131L + seed * -4417276706812531889L;
        x ^= x >>> 31;
        x *= -4658895280553007687L;
        x ^= x >>> 29;
        // The top 53 bits become a double in [0, 1) by scaling with 2^-53, which is then mapped to
        // [-1, 1).
        return ((x >>> 11) * 0x1.0p-53) * 2 - 1;
    }

    /**
     * Camera offset from whatever effects are live. Hit stop freezes the shake noise so the view holds
     * still during the freeze frame.
     */
    public static void cameraShake(final ViewportEvent.ComputeCameraAngles event) {
        Guard.accept("ClientFx.cameraShake", event, ClientFx::cameraShakeBody);
    }

    private static void cameraShakeBody(final ViewportEvent.ComputeCameraAngles event) {
        float partialTick = event.getPartialTick();
        double timer = clientTicks + partialTick;
        if (hitStopTicks > 0) {
            // The first frame of a hit stop captures the timer and every later frame reuses it, so
            // the shake noise samples one point and the view holds still until the freeze ends.
            if (frozenTime < 0) frozenTime = timer;
            timer = frozenTime;
        } else frozenTime = -1;

        if (shakeTicks > 0 && shakeMax > 0) {
            // Strength from the event timer. Each axis is smooth noise with its own seed;
            // the squared term keeps small shakes gentle and makes big ones hit hard.
            float left = left(shakeTicks, shakeMax, hitStopTicks > 0 ? 0F : partialTick);
            float k = shakeStrength * ease(left);
            // Example: full strength k = 1 gives (1.15 + 0.35) * 0.55 = 0.825, while k = 0.2 gives
            // (0.046 + 0.07) * 0.55 = about 0.064, so weak shakes stay far gentler than a linear
            // scale would make them.
            float amount = (k * k * 1.15F + k * 0.35F) * 0.55F;
            double t = timer * 0.55;
            event.setYaw(event.getYaw() + (float) noise(t, 1) * 3.2F * amount);
            event.setPitch(event.getPitch() + (float) noise(t, 2) * 2.6F * amount);
            event.setRoll(event.getRoll() + (float) noise(t * 0.8, 3) * 2.2F * amount);
        }
        if (swayAge < 30) {
            double a = (swayAge + partialTick) / 20.0;
            // Damped swing: the view moves, overshoots, and settles.
            float s = (float) (Math.exp(-a * 7) * Math.sin(Math.min(a * 18, Math.PI / 2 + a * 9)) * (1 - Math.exp(-a * 60)));
            event.setYaw(event.getYaw() + swayYaw * s);
            event.setPitch(event.getPitch() + swayPitch * s);
            event.setRoll(event.getRoll() - swayYaw * 0.25F * s);
        }
        if (kickAge < 40) {
            // Impact: pitch snaps up and eases back, with a smaller roll lean alongside.
            double a = (kickAge + partialTick) / 20.0;
            // Rises from zero within a couple of ticks, then decays; at kickAge 40 (a = 2)
            // exp(-16) leaves nothing, matching the cut-off above.
            float s = (float) (kickStrength * 2.0 * Math.exp(-a * 8) * (1 - Math.exp(-a * 55)));
            event.setPitch(event.getPitch() - s);
            event.setRoll(event.getRoll() + s * 0.35F * kickRoll);
        }
    }

    /** Ticks since the local player was last seen charging. */
    private static int sinceCharge = 1000;
    // Last input and output FOV modifiers.
    public static float lastFovIn = 1F, lastFovOut = 1F;

    private static final Identifier SLOWNESS_ID = Identifier.withDefaultNamespace("effect.slowness");
    private static final Identifier SPEED_ID = Identifier.withDefaultNamespace("effect.speed");

    /**
     * Remove the FOV change caused by the speed and slowness effects and by this mod's own speed modifiers.
     * The modifier is rescaled from the speed with those modifiers stripped, so other FOV changes stay intact.
     *
     * <p><b>Local player only.</b> Other players are left alone.</p>
     */
    public static void fov(final ComputeFovModifierEvent event) {
        Guard.accept("ClientFx.fov", event, ClientFx::fovBody);
    }

    private static void fovBody(final ComputeFovModifierEvent event) {
        lastFovIn = event.getFovModifier();
        lastFovOut = event.getNewFovModifier();
        Player player = event.getPlayer();
        if (player == null || player != Minecraft.getInstance().player) return;
        SorcererData sorcerer = player.getData(ModAttachments.SORCERER);
        if (sorcerer.charging() != null && !sorcerer.charging().isEmpty()) sinceCharge = 0;
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        float base = player.getAbilities().getWalkingSpeed();
        // A walking speed of 0 would divide by zero below.
        if (speed == null || base == 0F) return;
        Predicate<Identifier> affect = id -> id.equals(SLOWNESS_ID)
                || id.equals(SPEED_ID)
                || id.getNamespace().equals("jjk");
        boolean modified = false;
        // Returns early when none of the speed, slowness or mod modifiers are present, so the
        // common case skips the recalculation.
        for (AttributeModifier m : speed.getModifiers()) if (affect.test(m.id())) {
            modified = true;
            break;
        }
        if (!modified) return;

        double with = speed.getValue();
        double without = speedWithout(speed, affect);
        // Follows the usual shape of the vanilla FOV modifier, (speed / walking speed + 1) / 2, so
        // the ratio below cancels only the excluded modifiers' share.
        float fWith = ((float) with / base + 1F) / 2F;
        float fWithout = ((float) without / base + 1F) / 2F;
        // Guards the division below against a near-zero or negative modifier.
        if (fWith <= 0.001F) return;
        event.setNewFovModifier(event.getNewFovModifier() * fWithout / fWith);
        // Recorded after the change, so lastFovOut holds the final value for this frame.
        lastFovOut = event.getNewFovModifier();
    }

    /**
     * Attribute value with the matching modifiers excluded (keeps the base, flat adds and multipliers of
     * every other modifier).
     */
    private static double speedWithout(final AttributeInstance speed, final Predicate<Identifier> excluded) {
        double base = speed.getBaseValue();
        double add = 0, mulBase = 0, mulTotal = 1;
        for (AttributeModifier m : speed.getModifiers()) {
            if (excluded.test(m.id())) continue;
            switch (m.operation()) {
                case ADD_VALUE -> add += m.amount();
                case ADD_MULTIPLIED_BASE -> mulBase += m.amount();
                case ADD_MULTIPLIED_TOTAL -> mulTotal *= 1 + m.amount();
            }
        }
        // Same order as attribute evaluation: flat adds, then multipliers of the base sum, then
        // each total multiplier compounded.
        double v = base + add;
        v += (base + add) * mulBase;
        // Clamped to the attribute's own range, as its real value is.
        return speed.getAttribute().value().sanitizeValue(v * mulTotal);
    }

    /** Apply the FOV punch curve to this frame's field of view. */
    public static void fovFrame(final ViewportEvent.ComputeFov event) {
        Guard.accept("ClientFx.fovFrame", event, ClientFx::fovFrameBody);
    }

    private static void fovFrameBody(final ViewportEvent.ComputeFov event) {
        float partial = event.getPartialTick();
        float mul = 1F;
        // The punch: quick ease in to full amount, then a damped settle back to zero.
        if (fovTicks > 0 && fovMax > 0) {
            float t = 1F - left(fovTicks, fovMax, partial);
            float shape;
            if (t < 0.15F) {
                float p = t / 0.15F;
                // Ease-out cubic to the full amount over the first 15 percent, then a damped
                // cosine that may dip past zero once and ends at zero.
                shape = 1 - (1 - p) * (1 - p) * (1 - p);
            } else {
                float p = (t - 0.15F) / 0.85F;
                shape = (float) (Math.exp(-p * 4) * Math.cos(p * 4.2) * (1 - p));
            }
            mul *= 1 + fovAmount * shape;
        }
        if (mul != 1F) event.setFOV(event.getFOV() * mul);
    }

    /* ================= Particle patterns ================= */

    /** Emit a particle pattern within a fresh {@link FxBudget} for this payload. */
    public static void handlePattern(final FxPayload payload) {
        // begin and end wrap the whole pattern, including Moments and nested bolts, so one payload
        // shares one budget; finally closes it even if spawning throws.
        FxBudget.begin();
        try {
            pattern(payload);
        } finally {
            FxBudget.end();
        }
    }

    private static void pattern(final FxPayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        if (AnimeTechFx.dropped(payload)) return;
        RandomSource r = level.getRandom();
        ParticleOptions particle = payload.particle();
        Vec3 a = payload.a();
        Vec3 b = payload.b();
        int count = payload.count();

        // Basic shapes are thinned by the emit budget and skipped when out of range.
        if (payload.pattern() <= 12) {
            float falloff = Emit.budget();
            // A payload that had particles keeps at least one after thinning.
            if (falloff < 1F && count > 0) count = Math.max(1, Math.round(count * falloff));
            // The range check is skipped when the budget reports high.
            if (!FxBudget.high() && far(a, b, payload)) return;
        }

        /*
            payload vectors by pattern:
            0 LINE a to b, count per block, speed jitter
            1 RING a center, b axis, size radius, speed outward
            2 SPHERE a center, size radius, speed outward
            3 RADIATE a burst outward, speed per particle speed
            4 HELIX a to b, size radius
            5 BOLT a to b, size jag
            6 DOME a center, size radius, upper hemisphere
            7 PILLAR a center, b.y height, size radius
            8 COMET a origin, b direction, size spread, speed
            9 VORTEX a center, size radius, particles pulled inward and swirling
            10 TREAD a center, count lines, size length
            11 LAYERS a center, b.y height, size radius
            12 SHOCKWAVE a center, size radius, speed outward
            anything else is handed to Moments
        */
        switch (payload.pattern()) {
            case 0 -> {
                Vec3 d = b.subtract(a);
                double len = d.length();
                // count is particles per block; at least 2 steps keep both ends on short lines.
                // Example: 5 blocks at 4 per block gives 20 steps and 21 points.
                int n = Math.max(2, (int) (len * count));
                for (int i = 0; i <= n; i++) {
                    Vec3 p = a.add(d.scale((double) i / n));
                    add(level, particle, p, r.nextGaussian() * payload.speed(), r.nextGaussian() * payload.speed(), r.nextGaussian() * payload.speed());
                }
            }
            case 1 -> ringAt(particle, a, b, payload.size(), count, payload.speed());
            case 2 -> {
                for (int i = 0; i < count; i++) {
                    Vec3 dir = randomDir(r);
                    Vec3 p = a.add(dir.scale(payload.size()));
                    add(level, particle, p, dir.x * payload.speed(), dir.y * payload.speed(), dir.z * payload.speed());
                }
            }
            case 3 -> {
                for (int i = 0; i < count; i++) {
                    Vec3 dir = randomDir(r).scale(payload.speed() * (0.3 + r.nextDouble() * 0.7));
                    add(level, particle, a, dir.x, dir.y, dir.z);
                }
            }
            case 4 -> {
                Vec3 d = b.subtract(a);
                // For a helix with a equal to b the normalised axis is zero and the offsets are
                // degenerate.
                Vec3 axis = d.normalize();
                Vec3 u = perpendicular(axis);
                Vec3 v = axis.cross(u);
                double len = d.length();
                for (int i = 0; i < count; i++) {
                    double t = (double) i / count;
                    // About 2.2 radians per block, so a 10 block helix winds about 3.5 times.
                    double ang = t * len * 2.2;
                    Vec3 off = u.scale(Math.cos(ang) * payload.size()).add(v.scale(Math.sin(ang) * payload.size()));
                    add(level, particle, a.add(d.scale(t)).add(off), 0, 0, 0);
                    add(level, particle, a.add(d.scale(t)).subtract(off), 0, 0, 0);
                }
            }
            case 5 -> bolt(level, r, particle, a, b, payload.size(), 2);
            case 6 -> {
                // Hemisphere: keep the upper half from a uniform sphere direction.
                for (int i = 0; i < count; i++) {
                    Vec3 dir = randomDir(r);
                    // Reflecting the lower half keeps the distribution uniform over the upper
                    // hemisphere.
                    if (dir.y < 0) dir = new Vec3(dir.x, -dir.y, dir.z);
                    add(level, particle, a.add(dir.scale(payload.size())), 0, 0, 0);
                }
            }
            case 7 -> {
                for (int i = 0; i < count; i++) {
                    double ang = r.nextDouble() * Math.PI * 2;
                    // The square root makes points uniform over the disc area instead of bunching
                    // at the center.
                    double rad = payload.size() * Math.sqrt(r.nextDouble());
                    double h = r.nextDouble() * b.y;
                    add(level, particle, a.add(Math.cos(ang) * rad, h, Math.sin(ang) * rad), 0, 0.05 + r.nextDouble() * 0.2, 0);
                }
            }
            case 8 -> {
                Vec3 dir = b.normalize();
                for (int i = 0; i < count; i++) {
                    // Spread around the flight direction by up to 'size'.
                    Vec3 d = dir.add(randomDir(r).scale(payload.size() * r.nextDouble())).normalize().scale(payload.speed() * (0.5 + r.nextDouble() * 0.5));
                    add(level, particle, a, d.x, d.y, d.z);
                }
            }
            case 9 -> {
                for (int i = 0; i < count; i++) {
                    double ang = r.nextDouble() * Math.PI * 2;
                    double y = (r.nextDouble() - 0.5) * payload.size() * 0.6;
                    Vec3 p = a.add(Math.cos(ang) * payload.size(), y, Math.sin(ang) * payload.size());
                    Vec3 in = a.subtract(p).scale(0.12); // pull inward and swirl along the tangent
                    Vec3 tangent = new Vec3(-Math.sin(ang), 0, Math.cos(ang)).scale(0.25);
                    add(level, particle, p, in.x + tangent.x, in.y + tangent.y, in.z + tangent.z);
                }
            }
            case 10 -> {
                // Wandering lines running outward from the center along the ground, occasionally forking.
                for (int line = 0; line < count; line++) {
                    // Lines start evenly spaced around the circle, with a little noise.
                    double ang = (Math.PI * 2 * line) / count + r.nextGaussian() * 0.15;
                    Vec3 p = a;
                    double step = 0.35;
                    // One particle every 0.35 blocks; each step has a 6 percent chance of a 6-step
                    // fork at 0.8 radians to one side.
                    for (double dist = 0; dist < payload.size(); dist += step) {
                        ang += r.nextGaussian() * 0.12;
                        p = p.add(Math.cos(ang) * step, 0, Math.sin(ang) * step);
                        add(level, particle, p, 0, 0.01 + r.nextDouble() * 0.03, 0);
                        if (r.nextFloat() < 0.06F) { // fork
                            double ba = ang + (r.nextBoolean() ? 0.8 : -0.8);
                            Vec3 bp = p;
                            for (int k = 0; k < 6; k++) {
                                bp = bp.add(Math.cos(ba) * step, 0, Math.sin(ba) * step);
                                add(level, particle, bp, 0, 0.01, 0);
                            }
                        }
                    }
                }
            }
            case 11 -> {
                // Double helix rising from the center up to b.y.
                double height = b.y;
                for (int i = 0; i < count; i++) {
                    double t = (double) i / count;
                    // Three full turns over the height; the second strand runs half a turn behind
                    // the first.
                    double ang = t * Math.PI * 6;
                    for (int s = 0; s < 2; s++) {
                        double aa = ang + s * Math.PI;
                        add(level, particle, a.add(Math.cos(aa) * payload.size(), t * height, Math.sin(aa) * payload.size()), 0, 0.02, 0);
                    }
                }
            }
            case 12 -> {
                // Particles across a disc, pushed outward in the ground plane.
                for (int i = 0; i < count; i++) {
                    double ang = r.nextDouble() * Math.PI * 2;
                    double rad = payload.size() * Math.sqrt(r.nextDouble());
                    Vec3 dir = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                    add(level, particle, a.add(dir.scale(rad)), dir.x * payload.speed() * 0.3, 0.02, dir.z * payload.speed() * 0.3);
                }
            }
            default -> Moments.handle(payload);
        }
    }

    /** A ring of particles around 'center', perpendicular to 'axis' (straight up if 'axis' is zero). */
    public static void ringAt(final ParticleOptions particle, final Vec3 center, final Vec3 axis, final double radius, final int count, final float speed) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // A near-zero axis falls back to straight up, so a missing axis still gives a flat ring.
        Vec3 n = axis.lengthSqr() < 1.0E-6 ? new Vec3(0, 1, 0) : axis.normalize();
        Vec3 u = perpendicular(n);
        Vec3 v = n.cross(u);
        for (int i = 0; i < count; i++) {
            double ang = (Math.PI * 2 * i) / count;
            Vec3 dir = u.scale(Math.cos(ang)).add(v.scale(Math.sin(ang)));
            Vec3 p = center.add(dir.scale(radius));
            add(level, particle, p, dir.x * speed, dir.y * speed, dir.z * speed);
        }
    }

    /**
     * Jagged line from 'a' to 'b'. Each inner segment end is pushed sideways by up to 'jag' blocks, and
     * branches may fork off recursively up to 'depth' levels.
     */
    private static void bolt(final ClientLevel level, final RandomSource r, final ParticleOptions particle, final Vec3 a, final Vec3 b, final float jag, final int depth) {
        Vec3 d = b.subtract(a);
        double len = d.length();
        // Segments are about 1.2 blocks long, with at least 3 so even short bolts bend.
        int segs = Math.max(3, (int) (len / 1.2));
        Vec3 prev = a;
        for (int i = 1; i <= segs; i++) {
            Vec3 point = a.add(d.scale((double) i / segs));
            // The last point is not offset, so the bolt always ends exactly at 'b'.
            if (i < segs) point = point.add(randomDir(r).scale(jag * r.nextDouble()));
            // Interpolate the segment to the jagged position so the line stays continuous.
            Vec3 seg = point.subtract(prev);
            int n = Math.max(2, (int) (seg.length() * 6));
            for (int k = 0; k < n; k++) {
                add(level, particle, prev.add(seg.scale((double) k / n)), 0, 0, 0);
            }
            // Each segment has a 25 percent chance to branch a quarter of the bolt's length, with
            // 60 percent of the jag and one less depth; depth 2 allows branches of branches at
            // most.
            if (depth > 0 && r.nextFloat() < 0.25F) {
                Vec3 branchEnd = point.add(randomDir(r).scale(len * 0.25));
                bolt(level, r, particle, point, branchEnd, jag * 0.6F, depth - 1);
            }
            prev = point;
        }
    }

    /**
     * Spawn one always visible particle through {@link FxBudget}. Options flagged {@code 0x800} (without
     * {@code 0x2000}) are swapped for vanilla dust half of the time.
     */
    private static void add(ClientLevel level, final ParticleOptions particle, final Vec3 pos, final double vx, final double vy, final double vz) {
        // The CeVision check comes before the budget, so hidden particles do not use up any of it.
        if (!CeVision.shows(particle)) return;
        if (!FxBudget.allow()) return;
        if (particle instanceof FxOptions fx && (fx.flags() & 0x0800) != 0 && (fx.flags() & 0x2000) == 0
                && RANDOM.nextBoolean()) {
            // Example: fx size 0.12 maps to dust size 1; the result is clamped to 0.5..4.
            float size = Mth.clamp(fx.size() / 0.12F, 0.5F, 4F);
            ParticleOptions dim = fx.color() == fx.color2()
                    ? new DustParticleOptions(fx.color(), size)
                    : new DustColorTransitionOptions(fx.color(), fx.color2(), size);
            level.addAlwaysVisibleParticle(dim, true, pos.x, pos.y, pos.z, vx, vy, vz);
            return;
        }
        level.addAlwaysVisibleParticle(particle, true, pos.x, pos.y, pos.z, vx, vy, vz);
    }

    /**
     * True when the pattern is out of FX range: 'a' is checked, and for line, helix and bolt patterns 'b' too.
     */
    private static boolean far(Vec3 a, Vec3 b, final FxPayload payload) {
        Vec3 cam = Minecraft.getInstance().gameRenderer.mainCamera().position();
        double range = FxBudget.range() + Math.abs(payload.size());
        // Squared distances skip the square root; a pattern's size widens the range so large
        // shapes near the edge still show.
        if (a.distanceToSqr(cam) < range * range) return false;
        // For line, helix and bolt both ends must be out of range before the pattern is skipped;
        // other patterns use only 'a'.
        boolean single = payload.pattern() == 0 || payload.pattern() == 4 || payload.pattern() == 5;
        return !single || b.distanceToSqr(cam) >= range * range;
    }

    private static Vec3 randomDir(final RandomSource r) {
        // uniform direction on a sphere
        double u = r.nextDouble() * 2 - 1;
        double t = r.nextDouble() * Math.PI * 2;
        // The height u is uniform on [-1, 1], which by Archimedes' hat-box result gives a uniform
        // direction on the sphere.
        double s = Math.sqrt(1 - u * u);
        return new Vec3(s * Math.cos(t), u, s * Math.sin(t));
    }

    /**
     * Returns a unit vector perpendicular to 'v'.
     */
    private static Vec3 perpendicular(final Vec3 v) {
        // Crosses with up unless v is nearly vertical, in which case it uses the x axis, so the
        // cross product never collapses to zero for a nonzero v.
        Vec3 a = Math.abs(v.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        return v.cross(a).normalize();
    }

    /**
     * True while the void overlay timer is running.
     */
    public static boolean voidActive() {
        return voidTicks > 0;
    }

}
