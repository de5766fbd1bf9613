/*
 * Screen for placing the six eyes on the face. It edits three double config values (sideways,
 * height, gap) and a glow flag in ClientConfig, next to a live render of the local player. init
 * lays out the panel, a square preview box and a control column; row() adds the arrow buttons and
 * records label entries that extractBackground draws with their current values. Every numeric
 * change goes through set(), which snaps the value to quarter steps, clamps it to the spec's range
 * and marks the screen edited. onClose saves the spec only when something changed, then returns to
 * the parent. Left-drag in the preview moves the eyes, right-drag turns the model, and the wheel
 * zooms; the view state is never saved.
 */
package com.melberel.jjk.client.gui;

import com.melberel.jjk.client.ClientConfig;
import com.melberel.jjk.client.fx.SixEyesLayer;
import com.melberel.jjk.client.gui.menu.Paper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Editor for where the six eyes sit on the face: a live preview of the
 * player model, with arrow rows for sideways offset, height and gap, a glow
 * toggle, and dragging in the preview to move the eyes or turn the model.
 */
public final class SixEyesScreen extends Screen {

    /**
     * Heights in pixels of the title strip and the strip holding the Done button.
     */
    private static final int HEADER = 30, FOOTER = 28;
    /**
     * Amount one arrow or key press adds, which equals two of the quarter steps that set() snaps
     * to.
     */
    private static final double STEP = 0.5;
    private static final Component GLOW_LABEL = Component.translatable("jjk.six_eyes_editor.glow");
    private final @Nullable Screen parent;
    /** Panel bounds, then preview box bounds. */
    private int[] win = {0, 0, 1, 1}, box = {0, 0, 1, 1};
    /** View rotation and zoom of the preview; not saved to config. */
    private float yaw = 22, pitch;
    private float zoom = 1.0f;
    /** Mouse button dragging in the preview: 0 moves the eyes, 1 turns the model, -1 none. */
    private int drag = -1;
    /**
     * Mouse position and config values captured at press; a drag computes from the total offset
     * since press rather than from per-event deltas, so quarter-step snapping in set() cannot
     * swallow small movements.
     */
    private double dragX, dragY, startX, startY;
    /**
     * Set whenever a value actually changes; onClose saves the config only when this is true.
     */
    private boolean edited;

    public SixEyesScreen(@Nullable Screen parent) {
        super(Component.translatable("jjk.six_eyes_editor.title"));
        this.parent = parent;
    }

    private static double get(ModConfigSpec.DoubleValue cfg) {
        return ClientConfig.get(cfg);
    }

    private void set(ModConfigSpec.DoubleValue cfg, double v) {
        var range = cfg.getSpec().getRange();
        // When the spec has no range the value is held to -3..3.
        double min = range == null ? -3 : ((Number) range.getMin()).doubleValue();
        double max = range == null ? 3 : ((Number) range.getMax()).doubleValue();
        // Snap to quarter steps so repeated nudges don't drift.
        double quantized = Mth.clamp(Math.round(v * 4) / 4.0, min, max);
        // Writes, and marks the screen edited, only when the snapped value differs, so a nudge at
        // a limit changes nothing; for example 0.63 snaps to 0.75 and 0.6 snaps to 0.5.
        if (quantized != get(cfg)) {
            cfg.set(quantized);
            this.edited = true;
        }
    }

    @Override
    protected void init() {
        // labels is not a widget list, so it must be emptied here or each rerun of init, such as
        // after a resize, would duplicate the rows.
        this.labels.clear();
        // Panel width is capped at 470 px and keeps a 12 px margin on each side.
        int w = Math.min(this.width - 24, 470);
        // Square preview box, sized to the panel width and screen height.
        int side = Math.max(80, Math.min(this.height - HEADER - FOOTER - 40, w * 11 / 20));
        // Example for a 500×300 screen: w is 470, side is max(80, min(202, 258)) = 202, so h is
        // 280 and top is 10.
        int h = HEADER + 10 + side + 10 + FOOTER;
        int left = (this.width - w) / 2, top = Math.max(4, (this.height - h) / 2);
        this.win = new int[]{left, top, left + w, top + h};
        int boxTop = top + HEADER + 10;
        this.box = new int[]{left + 10, boxTop, left + 10 + side, boxTop + side};

        // Control column to the right of the preview box.
        int px = box[2] + 14;
        // The column runs from 14 px right of the preview box to 12 px inside the panel's right
        // edge.
        int pw = win[2] - 12 - px;
        int y = boxTop + 2;
        // Rows are 34 px apart. The last two arguments are the chevron rotations of the left and
        // right arrows in quarter turns; the height row uses 3 and 1 where the others use 2 and 0.
        row(px, pw, y, ClientConfig.SIX_EYES_X, "jjk.six_eyes_editor.sideways", 2, 0);
        row(px, pw, y + 34, ClientConfig.SIX_EYES_Y, "jjk.six_eyes_editor.height", 3, 1);
        row(px, pw, y + 68, ClientConfig.SIX_EYES_GAP, "jjk.six_eyes_editor.gap", 2, 0);
        var glow = new CfgWidgets.Toggle(pw, 16,
                () -> ClientConfig.get(ClientConfig.SIX_EYES_GLOW),
                () -> {
                    // The boolean glow flag bypasses set(), so it marks the screen edited itself.
                    ClientConfig.SIX_EYES_GLOW.set(!ClientConfig.get(ClientConfig.SIX_EYES_GLOW));
                    this.edited = true;
                });
        glow.setPosition(px, y + 113);
        glow.setTooltip(Tooltip.create(Component.translatable("jjk.configuration.sixEyesGlow.tooltip")));
        this.addRenderableWidget(glow);
        // Kept so extractBackground can draw the glow label 11 px above the toggle.
        this.glowLabel = new int[]{px, y + 102};
        // Half the column minus the 6 px gap between them, so the two buttons together fill the
        // column.
        int third = (pw - 6) / 2;
        // Resets only the preview view; the config values are left as they are.
        var front = CfgWidgets.Flat.of(Component.translatable("jjk.six_eyes_editor.front"), third, () -> {
            this.yaw = 0;
            this.pitch = 0;
            this.zoom = 1.0f;
        });
        front.setPosition(px, y + 138);
        this.addRenderableWidget(front);
        // Defaults go through set(), so snapping, clamping and the edited flag apply to them too.
        var reset = CfgWidgets.Flat.of(Component.translatable("jjk.six_eyes_editor.reset_button"), third, () -> {
            set(ClientConfig.SIX_EYES_X, ClientConfig.SIX_EYES_X.getDefault());
            set(ClientConfig.SIX_EYES_Y, ClientConfig.SIX_EYES_Y.getDefault());
            set(ClientConfig.SIX_EYES_GAP, ClientConfig.SIX_EYES_GAP.getDefault());
        });
        reset.setPosition(px + third + 6, y + 138);
        reset.setTooltip(Tooltip.create(Component.translatable("jjk.six_eyes_editor.reset")));
        this.addRenderableWidget(reset);

        var done = CfgWidgets.done(this::onClose);
        done.setPosition(this.win[2] - 10 - done.getWidth(), this.win[3] - FOOTER + 5);
        this.addRenderableWidget(done);
        // Hint text wrapped to the control column, below the buttons.
        this.hint = Paper.wrap(Component.translatable("jjk.six_eyes_editor.hint").getString(), pw);
        // Hint lines start below the button pair at y+138; extractBackground stops drawing them at
        // the bottom of the preview box.
        this.hintY = y + 162;
    }

    private List<net.minecraft.util.FormattedCharSequence> hint = List.of();
    private int hintY;
    private int[] glowLabel = {0, 0};

    private void row(int x, int w, int y, ModConfigSpec.DoubleValue cfg, String key, int leftDir, int rightDir) {
        // Each press reads the current value, so repeated clicks add up: the left arrow subtracts
        // STEP and the right arrow adds it.
        this.addRenderableWidget(new Arrow(x, y + 11, leftDir, () -> set(cfg, get(cfg) - STEP), Component.translatable(key)));
        this.addRenderableWidget(new Arrow(x + w - 18, y + 11, rightDir, () -> set(cfg, get(cfg) + STEP), Component.translatable(key)));
        this.labels.add(new Object[]{Component.translatable(key), x, y, cfg, w});
    }

    /** label, x, y, config, width — one entry per arrow row. */
    private final List<Object[]> labels = new ArrayList<>();

    @Override
    public void onClose() {
        // The spec is saved once, on close, rather than on every change.
        if (this.edited) ClientConfig.SPEC.save();
        // With a null parent this closes to no screen.
        this.minecraft.gui.setScreen(this.parent);
        // Rebuilds a ConfigSection parent so that it shows the new values.
        if (this.parent instanceof ConfigSection section) section.rebuild();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float partial) {
        CfgWidgets.window(g, this.width, this.height, this.win, HEADER, 0, this.title);
        g.fill(this.win[0], this.win[3] - FOOTER, this.win[2], this.win[3] - FOOTER + 1, 0xFF2E2923);
        g.fill(this.box[0], this.box[1], this.box[2], this.box[3], 0xFF24211D);

        int ty = this.hintY;
        for (var line : this.hint) {
            // Lines are 10 px apart; a line is dropped when its 9 px height would cross the bottom
            // of the box, and so is every line after it.
            if (ty + 9 > this.box[3]) break;
            g.text(CfgWidgets.font(), line, this.box[2] + 14, ty, 0xFF6F6657, false);
            ty += 10;
        }
        CfgWidgets.text(g, GLOW_LABEL, this.glowLabel[0], this.glowLabel[1], 0xFFA89C86);

        for (var r : this.labels) {
            int x = (int) r[1], y = (int) r[2], w = (int) r[4];
            CfgWidgets.text(g, (Component) r[0], x, y, 0xFFA89C86);
            // Signed with two decimals, for example +0.50 or -0.25; zero is shown as a bare "0"
            // without a sign.
            String v = String.format(Locale.ROOT, "%+.2f", get((ModConfigSpec.DoubleValue) r[3]))
                    .replace("+0.00", "0").replace("-0.00", "0");
            // The gap row shows an unsigned value such as 1.50 instead; the entry is matched by
            // reference to the config object.
            if (r[3] == ClientConfig.SIX_EYES_GAP)
                v = String.format(Locale.ROOT, "%.2f", get(ClientConfig.SIX_EYES_GAP));
            // Value centred between the arrows.
            CfgWidgets.text(g, v, x + (w - CfgWidgets.font().width(v)) / 2, y + 16, 0xFFEFE6D2);
            // Divider under each row, inset 22 px so it stays clear of the 18 px arrow buttons.
            g.fill(x + 22, y + 28, x + w - 22, y + 29, 0xFF2E2923);
        }
        // The preview is drawn in the background pass, so the widgets render over it.
        preview(g);
    }

    // ── the preview ─────────────────────────────────────────────

    /** Screen pixels per model pixel at the current zoom. */
    private float pixelSize() {
        // A block spans 16 model pixels, so dividing the render scale by 16 gives the on-screen
        // size of one model pixel.
        return scale() / 16f;
    }

    /** Render scale: zoom goes from the whole body to a close-up of the head. */
    private float scale() {
        float h = this.box[3] - this.box[1];
        // With a 202 px box, zoom 0 gives a scale of about 87.8 (the whole body) and zoom 1 gives
        // about 212 (the head fills the box).
        return Mth.lerp(this.zoom, h / 2.3f, h * 1.05f);
    }

    private void preview(GuiGraphicsExtractor g) {
        LocalPlayer player = this.minecraft.player;
        // With no player, for example when opened from the title screen, the box stays empty.
        if (player == null) return;
        EntityRenderer<? super LocalPlayer, ?> renderer = this.minecraft.getEntityRenderDispatcher().getRenderer(player);
        EntityRenderState state = renderer.createRenderState(player, 1.0f);
        // Strips the shadow and the outline so only the model shows in the box.
        state.shadowPieces.clear();
        state.outlineColor = 0;
        // No nameplate or score over the preview.
        state.nameTag = null;
        state.scoreText = null;
        if (state instanceof AvatarRenderState avatar) {
            // Neutral standing pose turned by the editor's view, no headgear.
            avatar.bodyRot = 180 + this.yaw;
            avatar.yRot = 0;
            avatar.xRot = this.pitch;
            avatar.walkAnimationSpeed = 0;
            avatar.isCrouching = false;
            avatar.pose = Pose.STANDING;
            avatar.headEquipment = ItemStack.EMPTY;
            avatar.headItem.clear();
            // Render at unit scale so the preview fits the box.
            avatar.boundingBoxWidth /= avatar.scale;
            avatar.boundingBoxHeight /= avatar.scale;
            avatar.scale = 1.0f;
            avatar.setRenderData(SixEyesLayer.PREVIEW, true);
        }
        // The point the view centres on rises from 0.9 to 1.6 as zoom goes from 0 to 1, moving the
        // focus from the body to the head.
        Vector3f centre = new Vector3f(0, Mth.lerp(this.zoom, 0.9f, 1.6f), 0);
        g.entity(state, scale(), centre,
                new Quaternionf().rotateZ(Mth.PI), null,
                this.box[0], this.box[1], this.box[2], this.box[3]);
    }

    private boolean inBox(double mx, double my) {
        return mx >= this.box[0] && mx < this.box[2] && my >= this.box[1] && my < this.box[3];
    }

    // ── input ──────────────────────────────────────────────────

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only the left and right buttons start a drag; other buttons and clicks outside the box
        // fall through to the widgets.
        if (inBox(event.x(), event.y())
                && (event.button() == 0 || event.button() == 1)) {
            this.drag = event.button();
            this.dragX = event.x();
            this.dragY = event.y();
            this.startX = get(ClientConfig.SIX_EYES_X);
            this.startY = get(ClientConfig.SIX_EYES_Y);
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (this.drag == 0) {
            // Example: with a model pixel of 5.5 px and yaw 22 (cos about 0.93), an 11 px move
            // right adds about 2.16 to the start value, which set() snaps to a quarter. The 0.35
            // floor keeps the divisor from nearing zero when yaw approaches ±80. Moving the mouse
            // down raises the height value.
            float step = pixelSize();
            // Sideways movement is foreshortened by the model's yaw.
            float cos = Math.max(0.35f, Mth.cos(this.yaw * Mth.DEG_TO_RAD));
            set(ClientConfig.SIX_EYES_X, this.startX + (event.x() - this.dragX) / (step * cos));
            set(ClientConfig.SIX_EYES_Y, this.startY + (event.y() - this.dragY) / step);
            return true;
        }
        if (this.drag == 1) {
            // The view turns by per-event deltas, with yaw held to ±80 degrees and pitch to ±35
            // degrees.
            this.yaw = Mth.clamp(this.yaw + (float) dx * 1.2f, -80, 80);
            this.pitch = Mth.clamp(this.pitch + (float) dy * 0.8f, -35, 35);
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Any release ends the drag, whichever button started it.
        if (this.drag >= 0) {
            this.drag = -1;
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (inBox(mx, my)) {
            // Each wheel notch moves zoom by 0.12, so about nine notches span the whole range.
            this.zoom = Mth.clamp(this.zoom + (float) sy * 0.12f, 0, 1);
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    /**
     * Keys nudge the values only while no button has focus, so a focused
     * button gets the press instead.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (getFocused() != null && getFocused() instanceof net.minecraft.client.gui.components.Button)
            return super.keyPressed(event);
        int key = event.key();
        if (event.isLeft()) set(ClientConfig.SIX_EYES_X, get(ClientConfig.SIX_EYES_X) - STEP);
        else if (event.isRight()) set(ClientConfig.SIX_EYES_X, get(ClientConfig.SIX_EYES_X) + STEP);
        else if (event.isUp()) set(ClientConfig.SIX_EYES_Y, get(ClientConfig.SIX_EYES_Y) - STEP);
        else if (event.isDown()) set(ClientConfig.SIX_EYES_Y, get(ClientConfig.SIX_EYES_Y) + STEP);
        else if (key == GLFW.GLFW_KEY_SLASH) set(ClientConfig.SIX_EYES_GAP, get(ClientConfig.SIX_EYES_GAP) - STEP);
        else if (key == GLFW.GLFW_KEY_0) set(ClientConfig.SIX_EYES_GAP, get(ClientConfig.SIX_EYES_GAP) + STEP);
        else return super.keyPressed(event);
        return true;
    }

    /** dir is the chevron's rotation in quarter turns. */
    private static final class Arrow extends Button.Plain {

        private final int dir;

        Arrow(int x, int y, int dir, Runnable press, Component name) {
            // The 18×16 size must match the w - 18 offset that row() uses for the right arrow.
            super(x, y, 18, 16, name, b -> press.run(), Button.DEFAULT_NARRATION);
            this.dir = dir;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float partial) {
            // Highlighted on hover or keyboard focus.
            boolean hot = this.isHovered() || this.isFocused();
            g.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(),
                    hot ? 0xFF332D26 : 0xFF27231E);
            Matrix3x2fStack pose = g.pose();
            pose.pushMatrix();
            // Translating to the button's centre makes the rotation turn the chevron about that
            // point.
            pose.translate(getX() + 9, getY() + 8);
            pose.rotate((float) (this.dir * Math.PI / 2));
            Paper.glyph(g, "chevron", -4, -4, hot ? 0xFFEFE6D2 : 0xFFA89C86);
            pose.popMatrix();
        }
    }
}
