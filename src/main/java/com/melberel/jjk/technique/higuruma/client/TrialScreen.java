package com.melberel.jjk.technique.higuruma.client;

import com.melberel.jjk.Config;
import com.melberel.jjk.client.ClientInput;
import com.melberel.jjk.client.Keys;
import com.melberel.jjk.client.gui.Gfx;
import com.melberel.jjk.client.gui.Ui;
import com.melberel.jjk.client.gui.menu.Paper;
import com.melberel.jjk.technique.higuruma.CourtPayloads;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

/**
 * The trial screen: a question with four answers, a countdown, and lifelines.
 */
public class TrialScreen extends Screen {
	final int trial;
	/** Set once the trial has been released; only then may the screen close. */
	private boolean released;
	private final double openedAt = Ui.now();

	// Clickable rectangles of the current frame: answers at 0-3, lifelines at 10 and 11.
	private final int[][] hits = new int[12][];
	private int mouseX, mouseY;
	/** The question number already answered, so a double-click cannot send it twice. */
	private int sentNumber = -1;

	TrialScreen(int trial) {
		super(Component.translatable("screen.jjk.trial"));
		this.trial = trial;
	}

	/** Closes the trial, as when the server says the case is over. */
	void release() {
		released = true;
		// Only our own screen, in case another one has already replaced it.
		if (Minecraft.getInstance().gui.screen() == this) Minecraft.getInstance().gui.setScreen(null);
	}

	@Override
	public boolean shouldCloseOnEsc() {return false;}

	@Override
	public void onClose() {
		// Close requests, including from other code, are ignored until release() has run.
		if (released) super.onClose();
	}

	@Override
	public boolean isPauseScreen() {return false;}

	@Override
	public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float partial) {
		// Only the top and bottom margins darken; the world stays in sight.
		int w = width, h = height;
		Gfx.gradientV(g, 0, 0, w, h * 0.25f, 0x70000000, 0);
		Gfx.gradientV(g, 0, h * 0.75f, w, h * 0.25f, 0, 0x70000000);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partial) {
		mouseX = mx;
		mouseY = my;
		// Rectangles are rebuilt every frame. If the state is missing or belongs to another trial,
		// the method returns with all of them null, and nothing can be clicked.
		for (int i = 0; i < hits.length; i++) hits[i] = null;

		CourtPayloads.Trial s = CourtClient.state;
		if (s == null || s.trial() != trial) return;

		// A sent answer stays locked until the question changes or the asking phase ends.
		boolean ask = s.phase() == 0;

		// The lock is cleared as soon as the server moves to another question number or leaves
		// phase 0, so the next question can be answered without reopening the screen.
		if (sentNumber >= 0 && (sentNumber != s.number() || !ask)) sentNumber = -1;

		int W = Math.min(392, width - 28);
		int H = Math.max(140, Math.min(176, height - 92));
		int x = (width - W) / 2;
		// Set below the centre to leave room for the judge above the page.
		int y = Math.max(40, Math.min(height - H - 8, (height - H) / 2 + 40));

		// The page unrolls over 0.45 seconds.
		float open = Ui.easeOutCubic(Ui.clamp01((float) (Ui.now() - openedAt) / 0.45f));
		// Keeping at least 12 pixels stops the two rollers from overlapping. With H = 176 and open
		// = 0 the page is 12 pixels high, and with open = 1 it is 176.
		int ph = Math.max(12, Math.round(H * open));

		// The judge behind the page, gently bobbing.
		int jw = 150, jh = 96;
		float bob = (float) Math.sin(Ui.now() * 1.3) * 1.2f;
		// The judge shrinks when there is less than its height above the page. At y = 40, js = 50
		// / 96, about 0.52, and at y = 86 or more it is full size.
		float js = Math.min(1, (y + 10) / (float) jh);
		Matrix3x2fStack pose = g.pose();
		pose.pushMatrix();
		pose.translate(x + W / 2f, y + 10 + bob);
		pose.scale(js);
		Paper.blit(g, "court_judgeman", -jw / 2, -jh, jw, jh);
		pose.popMatrix();

		// Only the unrolled part of the page is drawn.
		g.enableScissor(x - 2, y, x + W + 2, y + ph);
		Paper.blit(g, "parchment", x, y, W, H);
		g.fill(x + 2, y + 5, x + W - 2, y + 7, 0x28000000);
		drawPage(g, s, x, y, W, H);
		g.disableScissor();

		// The rollers at the top and the unrolled bottom edge.
		Paper.blit(g, "roller", x - 8, y - 6, W + 16, 12);
		Paper.blit(g, "roller", x - 8, y + ph - 6, W + 16, 12);

		// The judge's hands holding the page.
		Paper.blit(g, "court_hand_l", x - 12, Math.round(y - 18 + bob * 0.5f), 26, 30);
		Paper.blit(g, "court_hand_r", x + W - 14, Math.round(y - 18 + bob * 0.5f), 26, 30);

		// The verdict stamp over the page, drawn in a later layer, over the judge and the hands.
		if (s.verdict() != 0) {
			g.nextStratum();
			int sz = 96;
			stamp(g, s.verdict(), x + (W - sz) / 2, y + (H - sz) / 2 - 8, sz, CourtClient.verdictAt);

			String line = s.verdict() == 1
					? I18n.get("jjk.court.guilty_for", Config.orDefault(Config.CONFISCATION_MINUTES, 5))
					: I18n.get("jjk.court_ui.not_guilty");
			int lw = Paper.width(line) + 16;
			Paper.blit(g, "slip", (width - lw) / 2, y + H - 27, lw, 18);
			Paper.centered(g, line, width / 2, y + H - 22,
					s.verdict() == 1 ? 0xFFA3241B : 0xFF3E6B1C);
		}
	}

	/** The contents of the page. */
	private void drawPage(GuiGraphicsExtractor g, CourtPayloads.Trial s, int x, int y, int W, int H) {
		int px = x + 14;
		int pw = W - 28;
		int ty = y + 11;

		Paper.blit(g, "court_scales", px - 2, ty - 4, 16, 16, 0xFFA3241B);
		Paper.text(g, I18n.get("jjk.court_ui.title"), px + 17, ty, 0xFFA3241B);
		String count = I18n.get("jjk.court_ui.question", s.number(), s.total());
		Paper.right(g, count, px + pw, ty, 0xFF241B15);
		ty += 11;

		Paper.text(g, Paper.ellipsize(I18n.get("jjk.court_ui.parties", s.defendant(), s.judge()), pw),
				px, ty, 0xFF8C7556);
		ty += 11;

		Paper.blit(g, "line", px, ty, pw, 2);
		ty += 8;

		// The question, at most three lines, each centred, the block centred in a three-line space.
		List<FormattedCharSequence> q = Paper.wrap(CourtClient.text(s.qKey(), s.qText()), pw - 12);
		int qLines = Math.min(3, q.size());
		// The block is centred in 30 pixels of height: one line is pushed down 10 pixels, two
		// lines 5, and three lines 0.
		int qy = ty + (3 - qLines) * 5;
		for (int i = 0; i < qLines; i++) {
			int lw = Paper.font().width(q.get(i));
			Paper.text(g, q.get(i), px + (pw - lw) / 2, qy + i * 10, 0xFF241B15);
		}
		ty += 34;

		// The answers, on four cards in a two-by-two grid.
		int gap = 6;
		int sw = (pw - gap) / 2;
		int sh = 22;
		// Unlike the lock check above, hovering and hits here also require that no verdict has
		// been given.
		boolean ask = s.phase() == 0 && s.verdict() == 0;
		for (int i = 0; i < 4 && i < s.aTexts().size(); i++) {
			int sx = px + (i % 2) * (sw + gap);
			int sy = ty + (i / 2) * (sh + 5);
			// Bit i of the removed mask hides answer i, so 0b0101 removes A and C.
			boolean gone = (s.removed() & (1 << i)) != 0;
			boolean chosen = s.chosen() == i;
			boolean right = s.correct() == i;
			// A choice is marked wrong only once the correct index is revealed (non-negative), so
			// a pending choice shows no colour.
			boolean wrong = chosen && s.correct() >= 0 && !right;
			boolean hov = ask && !gone && sentNumber < 0 && over(sx, sy, sw, sh);

			String sprite = gone ? "card_locked" : (chosen || hov ? "card_selected" : "card");
			Paper.blit(g, sprite, sx, sy, sw, sh);
			if (right) g.fill(sx + 2, sy + 2, sx + sw - 2, sy + sh - 2, 0x303E6B1C);
			if (wrong) g.fill(sx + 2, sy + 2, sx + sw - 2, sy + sh - 2, 0x30A3241B);

			// The answer letter on a seal ring, faded once the answer is removed.
			Paper.blit(g, "seal_ring", sx + 5, sy + 5, 12, 12, gone ? 0xFF8C7556 : 0xFFA3241B);
			Paper.centered(g, String.valueOf((char) ('A' + i)), sx + 11, sy + 7,
					gone ? 0xFF8C7556 : 0xFFA3241B);

			String ans = CourtClient.text(s.aKeys().get(i), s.aTexts().get(i));
			int col = gone ? 0xFF8C7556 : right ? 0xFF3E6B1C : wrong ? 0xFFA3241B : 0xFF241B15;
			Paper.text(g, Paper.ellipsize(ans, sw - 34), sx + 21, sy + 7, col);
			if (gone) {
				// A removed answer is struck through.
				int lw = Math.min(sw - 34, Paper.width(ans));
				g.fill(sx + 19, sy + 10, sx + 21 + lw, sy + 11, 0xFF5E4A38);
			}

			// The result: a tick on the correct answer, a cross on a wrong choice.
			if (right) Paper.glyph(g, "check", sx + sw - 12, sy + 7, 0xFF3E6B1C);
			if (wrong) Paper.glyph(g, "close", sx + sw - 12, sy + 7, 0xFFA3241B);

			if (ask && !gone && sentNumber < 0) hits[i] = new int[] {sx, sy, sw, sh};
		}
		ty += 2 * (sh + 5) + 2;

		// Once a verdict is shown, the countdown and lifelines are not drawn, so slots 10 and 11
		// stay null and cannot be triggered.
		if (s.verdict() != 0) return;

		// The countdown at the foot, and the lifelines at the right. The last five seconds flash.
		int barW = pw - 118;
		int by = y + H - 19;
		float total = 20f, left = CourtClient.secondsLeft(s);
		// Outside phase 0 the bar is drawn empty, and the "k > 0" branch is skipped.
		float k = s.phase() == 0 ? Ui.clamp01(left / total) : 0;
		// The burnt-out part unlit, the remainder as glowing embers, with a bead of light at its front edge.
		g.fill(px, by + 2, px + barW, by + 4, 0x40241B15);
		int ember = px + Math.round(barW * k);
		g.fill(px, by + 1, ember, by + 5, 0xFF6B4A2E);
		g.fill(px, by + 1, ember, by + 2, 0xFF8A6440);
		if (k > 0) {
			boolean urgent = left < 5;
			g.fill(ember - 2, by, ember + 1, by + 6,
					urgent && ((int) (Ui.now() * 6)) % 2 == 0 ? 0xFFFF6A2A : 0xFFE0502A);
			float sm = (float) (Ui.now() * 0.9 % 1);
			g.fill(ember - 1, Math.round(by - 3 - sm * 9), ember, Math.round(by - 2 - sm * 9),
					Ui.fade(0xFF9A9088, 1 - sm));
			Paper.text(g, I18n.get("jjk.court_ui.seconds", Math.round(Math.ceil(left))),
					px + barW + 6, by - 1, urgent ? 0xFFA3241B : 0xFF5E4A38);
		} else if (s.phase() == 1) {
			boolean ok = s.chosen() >= 0 && s.chosen() == s.correct();
			// A chosen value of -2 shows the time-out message instead of correct or wrong.
			String msg = s.chosen() == -2 ? I18n.get("jjk.court_ui.time")
					: ok ? I18n.get("jjk.court_ui.correct") : I18n.get("jjk.court_ui.wrong");
			Paper.text(g, msg, px + barW + 6, by - 1, ok ? 0xFF3E6B1C : 0xFFA3241B);
		}

		lifeline(g, s, 10, I18n.get("jjk.court_ui.fifty"), px + pw - (36 + 4 + 32), by - 7,
				(s.lifelines() & 1) == 0 && s.removed() == 0, ask);
		lifeline(g, s, 11, I18n.get("jjk.court_ui.pass"), px + pw - 34, by - 7,
				(s.lifelines() & 6) == 0, ask);
	}

	private void lifeline(GuiGraphicsExtractor g, CourtPayloads.Trial s, int id, String label,
						  int x, int y, boolean available, boolean ask) {
		int w = id == 10 ? 36 : 32, h = 16;
		boolean usable = available && ask && sentNumber < 0;
		boolean hov = usable && over(x, y, w, h);
		Paper.blit(g, usable ? (hov ? "button_red_hover" : "button_red") : "button_disabled", x, y, w, h);
		Paper.centered(g, label, x + w / 2, y + 4, usable ? 0xFFF6ECD0 : 0xFFCFC6B8);
		if (!available) g.fill(x + 3, y + h / 2, x + w - 3, y + h / 2 + 1, 0xFFA3241B);
		if (usable) hits[id] = new int[] {x, y, w, h};
	}

	/** The verdict stamp lands scaled up, settles within 0.22 seconds and fades in. */
	static void stamp(GuiGraphicsExtractor g, int verdict, int x, int y, int size, double at) {
		float t = (float) (Ui.now() - at) / 0.22f;
		// The scale falls from 1.8 to 1 over 0.22 seconds, and the stamp stays at 1 afterwards.
		float sc = t < 1 ? 1 + 0.8f * (1 - Ui.easeOutCubic(Ui.clamp01(t))) : 1;
		// The doubled time makes it fully opaque after 0.11 seconds, half way through the settle.
		float alpha = Ui.clamp01(t * 2);
		// The stamp is scaled and slightly rotated around its own centre.
		Matrix3x2fStack pose = g.pose();
		pose.pushMatrix();
		pose.translate(x + size / 2f, y + size / 2f);
		pose.rotate((float) Math.toRadians(-8));
		pose.scale(sc);
		// Moving back by half the size puts the blit at 0,0 centred on the pivot, so rotation and
		// scale act around the stamp's centre.
		pose.translate(-size / 2f, -size / 2f);
		Paper.blit(g, verdict == 1 ? "court_stamp_guilty" : "court_stamp_not_guilty",
				0, 0, size, size, Ui.fade(0xFFFFFFFF, alpha));
		pose.popMatrix();
	}

	private boolean over(int x, int y, int w, int h) {
		return mouseX >= x && mouseY >= y && mouseX < x + w && mouseY < y + h;
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		double mx = event.x(), my = event.y();
		for (int i = 0; i < hits.length; i++) {
			int[] r = hits[i];
			if (r != null && mx >= r[0] && my >= r[1] && mx < r[0] + r[2] && my < r[1] + r[3]) {
				act(i);
				return true;
			}
		}
		// Clicks outside every rectangle are also consumed, so nothing beneath the screen receives
		// them.
		return true;
	}

	private void act(int i) {
		CourtPayloads.Trial s = CourtClient.state;
		if (s == null || s.trial() != trial || sentNumber >= 0) return;
		// Key presses reach this method without any hit test, so an answer only goes through if
		// this frame registered its rectangle, which it does only while the question is open, the
		// card is not removed and nothing has been sent.
		if (i < 4 && hits[i] == null) return;
		// Lifelines follow the same rule: 10 and 11 are only set when the lifeline is available
		// and usable, so a stale or missing rectangle blocks the action.
		if (i >= 10 && hits[i] == null) return;

		ClientPacketDistributor.sendToServer(new CourtPayloads.Action(trial, s.number(),
				i < 4 ? i : (i == 10 ? 10 : 11)));

		// Only answers set the lock. After a lifeline, answers stay clickable, and whether a
		// lifeline can be used again depends on the server's flags in the state.
		if (i < 4) sentNumber = s.number();
		// Answers get a quill scratch, lifelines a page turn.
		Paper.sound(i < 4 ? SoundEvents.VILLAGER_WORK_CARTOGRAPHER : SoundEvents.BOOK_PAGE_TURN,
				i < 4 ? 0.8f : 1.2f, 1f);
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// The number keys 1 to 4 pick answers A to D.
		int k = event.key();
		if (k >= GLFW.GLFW_KEY_1 && k <= GLFW.GLFW_KEY_4) {
			act(k - GLFW.GLFW_KEY_1);
			return true;
		}
		for (int i = 0; i < 4; i++) {
			if (Keys.SLOTS[i].matches(event)) {
				// Slot keys still go through, sent as a press followed by a release.
				ClientInput.send(0, i, true);
				ClientInput.send(0, i, false);
				return true;
			}
		}
		// Every other key is swallowed; the screen only closes once released.
		return true;
	}
}
