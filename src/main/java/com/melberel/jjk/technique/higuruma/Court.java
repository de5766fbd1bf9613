package com.melberel.jjk.technique.higuruma;

import com.melberel.jjk.JJK;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.domain.prop.DomainProp;
import com.melberel.jjk.domain.prop.PropKind;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.network.SpeechPayload;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.ShownGrade;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.speech.Speech;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Guard;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.util.Stun;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.illager.AbstractIllager;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.attachment.IAttachmentSerializer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * The defendant's trial inside the domain.
 *
 * <p>The judge puts a defendant before the court and asks questions, one at a time, with the
 * answers shuffled each time. One wrong answer, or the time running out, and the verdict is
 * guilty: Confiscation. Enough right answers, or no questions left, and it is not guilty.
 *
 * <p>The defendant is held in place and everyone else is pushed out of the domain. The questions
 * live in {@code data/<ns>/court/} (see {@link CourtQuestions}); a domain with nothing to ask
 * closes at once.
 */
public final class Court {

	/** Right answers that win the trial. */
	public static final int ASKED = 5;
	/** Ticks a player has to answer. */
	public static final int QUESTION_TICKS = 20 * 20;
	/** Ticks a verdict is heard before the Domain closes. */
	public static final int VERDICT_TICKS = 80;

	/**
	 * Ticks the right answer is shown before the next question or the verdict.
	 */
	public static final int REVEAL_TICKS = 34;

	/** What {@code verdict(int)} asks for. */
	public static final int NONE = 0;
	/**
	 * Verdict codes; NONE means the trial is still running.
	 */
	public static final int GUILTY = 1;
	public static final int NOT_GUILTY = 2;

	/** Set on the DOMAIN while a trial runs in it; the value is the trial itself. */
	static final String KEY = "b14_trial";
	/** Set on the DOMAIN once its trial has run, so it is not opened again — one trial per Domain. */
	static final String DONE = "b14_trial_done";
	/**
	 * Holds both the retired and the live attachment so saved data under either name still
	 * resolves.
	 */
	public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
			DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "jjk");
	/** Retired: still registered, with a serializer that reads and writes nothing. */
	@SuppressWarnings("unused")
	public static final Supplier<AttachmentType<Boolean>> LEGACY_QUESTIONS =
			ATTACHMENTS.register("court_questions", () -> AttachmentType.builder(() -> false)
					.serialize(new IAttachmentSerializer<Boolean>() {
						// Reads nothing back; the value is always false.
						@Override public Boolean read(IAttachmentHolder holder, ValueInput input) {
							return false;
						}
						@Override public boolean write(Boolean attachment, ValueOutput output) {
							return false;
						}
					}).build());

	/** The Confiscation's sentence, saved and synced to the client. */
	public static final Supplier<AttachmentType<Confiscation.Sentence>> SENTENCE =
			ATTACHMENTS.register("court_sentence",
					() -> AttachmentType.builder(() -> Confiscation.Sentence.NONE)
							.serialize(Confiscation.Sentence.CODEC.fieldOf("sentence"))
							.sync(Confiscation.Sentence.STREAM_CODEC)
							.build());

	public static void init(IEventBus modBus) {
		ATTACHMENTS.register(modBus);
		Gavel.ITEMS.register(modBus);
		modBus.addListener(CourtPayloads::register);
		modBus.addListener(Gavel::creativeTab);
		// Guard wraps the tick so a failure there is contained under this name.
		NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> Guard.run("Court.tick", () -> tick(e.getServer())));
		// Highest priority: a defendant on trial takes no damage and deals none.
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, Court::onDamage);
		NeoForge.EVENT_BUS.addListener(Court::onLogout);
		NeoForge.EVENT_BUS.addListener(Confiscation::onJoin);
		NeoForge.EVENT_BUS.addListener(EventPriority.LOW, Confiscation::onDeath);
		NeoForge.EVENT_BUS.addListener(Gavel::onDrops);
		// Trials are in memory only and are dropped when the server stops.
		NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> TRIALS.clear());
	}

	// --- the questioner. ---

	enum Phase { ASK, REVEAL, VERDICT }

	/**
	 * One trial. Held in memory: a trial does not outlive a restart.
	 */
	static final class Trial {
		final int id;
		final DomainManager.Domain d;
		final UUID judge;
		final UUID defendant;
		final boolean player;
		final List<CourtQuestions.Question> pool;
		/**
		 * Starts at -1 so the first next() makes it 0.
		 */
		int asked = -1;                 // index into pool
		int number;                     // 1..total
		int total = ASKED;
		int right;
		boolean fifty, pass;
		/** The current question's answers, as original indices: order[slot] = answer 0-3. */
		final int[] order = new int[4];
		/**
		 * Bit i set means shown slot i was removed by the 50/50.
		 */
		int removed;                     // bit per shown slot
		int chosen = -1;
		Phase phase = Phase.ASK;
		int ticks;
		int verdict = NONE;
		/**
		 * Compared with ticks, which restart at 0 for each question.
		 */
		int npcAt;                      // tick the AI commits to an answer
		Vec3 hold = Vec3.ZERO;
		float holdYaw;
		/** The Judgeman prop's id, if the court has one. */
		@Nullable UUID judgeman;
		/** Players other than the defendant whose screen carries this trial — kept from question
		 *  to question. */
		final Set<UUID> onlookers = new HashSet<>();

		Trial(int id, DomainManager.Domain d, LivingEntity judge, LivingEntity defendant, List<CourtQuestions.Question> pool) {
			this.id = id;
			this.d = d;
			this.judge = judge.getUUID();
			this.defendant = defendant.getUUID();
			this.player = defendant instanceof ServerPlayer;
			this.pool = pool;
		}

		@Nullable
		LivingEntity defendant() {
			return d.level.getEntity(defendant) instanceof LivingEntity le ? le : null;
		}

		@Nullable
		LivingEntity judge() {
			return d.level.getEntity(judge) instanceof LivingEntity le ? le : null;
		}

		CourtQuestions.Question question() {
			return pool.get(asked);
		}

		/** the slot whose answer is the right one */
		int correctSlot() {
			// order always holds 0 once by construction; the fallback 0 is reached only if that
			// does not hold.
			for (int i = 0; i < 4; i++) if (order[i] == 0) return i;
			return 0;
		}
	}

	/**
	 * Keyed by trial id, which is never reused within a run.
	 */
	private static final Map<Integer, Trial> TRIALS = new HashMap<>();
	private static int nextId = 1;

	@Nullable
	static Trial trialOf(Entity e) {
		for (Trial t : TRIALS.values()) {
			// A trial with a verdict still sits in TRIALS until end() runs, but no longer counts
			// here, so the defendant is released from holding and damage rules during the verdict
			// ticks.
			if (t.defendant.equals(e.getUUID()) && t.verdict == NONE) return t;
		}
		return null;
	}

	/** True while this entity stands in a live trial: held, and answering. Server side only. */
	public static boolean frozen(@Nullable Entity e) {
		return e != null && !TRIALS.isEmpty() && !e.level().isClientSide() && trialOf(e) != null;
	}

	/** True while this entity sits in judgment of someone. */
	public static boolean judging(@Nullable Entity e) {
		if (e == null || TRIALS.isEmpty()) return false;
		for (Trial t : TRIALS.values()) {
			if (t.judge.equals(e.getUUID()) && t.verdict == NONE) return true;
		}
		return false;
	}

	// --- the Domain's hook. ---

	/** Opens the domain's trial once, when it is down to its last section. */
	static void domainTick(DomainManager.Domain d, LivingEntity owner) {
		if (d.extra.containsKey(KEY) || d.extra.containsKey(DONE)) return;
		// The trial only opens when the domain is down to one section, so it waits for the
		// expansion to finish shrinking.
		if (d.sections() > 1) return;
		// DONE is set before open() so a trial that finds no defendant or no questions is never
		// retried on later ticks.
		d.extra.put(DONE, true); // one per domain, whether it finds a defendant or dismisses the court
		open(d, owner);
	}

	/** Ends the domain's trial, if one is running: the defendant is let go with his domain. */
	static void domainClosed(DomainManager.Domain d) {
		if (d.extra.get(KEY) instanceof Trial t) end(t, "the domain closed");
	}

	// --- opening. ---

	private static void open(DomainManager.Domain d, LivingEntity owner) {
		ServerLevel level = d.level;
		// The recorded target if he still stands in the court; otherwise the nearest one who does.
		LivingEntity target = DomainManager.targetOf(d);
		if (!eligible(d, owner, target)) {
			target = null;
			double best = Double.MAX_VALUE;
			for (LivingEntity e : Aim.around(level, d.center, d.radius, owner)) {
				if (!eligible(d, owner, e)) continue;
				double dist = e.distanceToSqr(owner);
				if (dist < best) {
					best = dist;
					target = e;
				}
			}
		}
		if (target == null) {
			// Nobody to try: the court rises and the domain closes.
			say(d, judgeman(d), "No defendant. The court is dismissed.");
			Scheduler.later(50, () -> {
				// The domain may already be closed by then, so this checks first.
				if (DomainManager.all().contains(d)) DomainManager.close(d);
			});
			JJK.devLog("[Court] {}: no defendant", owner.getName().getString());
			return;
		}
		// Asks for up to 6 questions; fewer may come back, and an empty pool closes the domain at
		// once.
		List<CourtQuestions.Question> pool = CourtQuestions.pick(level.getServer(), level.getRandom(), 6);
		if (pool.isEmpty()) {
			// There is no test to hold, so the domain closes at once.
			JJK.LOGGER.warn("[Court] no questions in data/*/court - the trial can't be held");
			DomainManager.close(d);
			return;
		}

		Trial t = new Trial(nextId++, d, owner, target, pool);
		TRIALS.put(t.id, t);
		d.extra.put(KEY, t);

		// Stand the defendant in the dock, facing the bench; a mob judge on the other side.
		Vec3 fwd = forward(d);
		// side is fwd turned a quarter turn in the horizontal plane; the defendant and a mob judge
		// stand 3.5 blocks either side of it.
		Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
		Vec3 stand = d.center.add(fwd.scale(2.5)).add(side.scale(3.5));
		t.hold = new Vec3(stand.x, d.groundY(), stand.z);
		Vec3 bench = d.center.add(fwd.scale(9.0));
		t.holdYaw = yawTo(t.hold, bench);
		// Nobody stays in the court but the judge and the defendant.
		expelOthers(t, owner, target);
		place(target, t.hold, t.holdYaw);
		if (owner instanceof Mob) {
			Vec3 p = d.center.add(fwd.scale(2.5)).subtract(side.scale(3.5));
			place(owner, new Vec3(p.x, d.groundY(), p.z), yawTo(p, bench));
		}
		freeze(t, target, true);

		// The Judgeman, if present, takes the floor.
		DomainProp jm = judgeman(d);
		if (jm != null) {
			t.judgeman = jm.getUUID();
			jm.special();
		}
		say(d, jm, "The court is now in session.");
		Fx.sound(level, d.center, SoundEvents.BELL_BLOCK, 1.6f, 0.5f);

		JJK.devLog("[Court] trial {} opens: judge {}, defendant {} ({} questions ready)",
				t.id, owner.getName().getString(), target.getName().getString(), pool.size());
		next(t);
	}

	private static boolean eligible(DomainManager.Domain d, LivingEntity owner, @Nullable LivingEntity e) {
		return e != null && e.isAlive() && e != owner && !e.isSpectator()
				&& e.level() == d.level && d.contains(e.position().add(0, 0.1, 0))
				&& !Aim.isAlly(e, owner);
	}

	/** The court's forward axis, horizontal, from the placed domain's look yaw. */
	static Vec3 forward(DomainManager.Domain d) {
		double yaw = Math.toRadians(d.lookYaw);
		// Same convention as yawTo: yaw 0 gives (0, 0, 1), +Z.
		return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
	}

	/** Mojang's yaw (degrees) that faces from {@code from} towards {@code to}. */
	private static float yawTo(Vec3 from, Vec3 to) {
		// atan2 measures from +X; subtracting 90 degrees turns it into Minecraft yaw, where 0
		// faces +Z.
		return (float) (Math.toDegrees(Math.atan2(to.z - from.z, to.x - from.x)) - 90.0);
	}

	private static void place(LivingEntity e, Vec3 at, float yaw) {
		e.stopRiding();
		if (e instanceof ServerPlayer sp)
			sp.teleportTo(sp.level(), at.x, at.y, at.z, java.util.Set.of(), yaw, 0f, false);
		else {
			e.teleportTo(at.x, at.y, at.z);
			e.setYRot(yaw);
			e.setYHeadRot(yaw);
			e.setYBodyRot(yaw);
		}
		e.setDeltaMovement(Vec3.ZERO);
		e.resetFallDistance();
	}

	/** Pushes everyone else out of the Domain. Creative players stay. Returns how many were
	 *  removed. */
	private static int expelOthers(Trial t, LivingEntity owner, LivingEntity defendant) {
		DomainManager.Domain d = t.d;
		ServerLevel level = d.level;
		int n = 0;
		double r = d.radius + 1;
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
				new AABB(d.center, d.center).inflate(r),
				e -> e != owner && e != defendant && e.isAlive() && !e.isSpectator()
						&& e.position().distanceToSqr(d.center) < r * r)) {
			if (e instanceof Player p && p.isCreative()) continue;
			Vec3 dir = new Vec3(e.getX() - d.center.x, 0, e.getZ() - d.center.z);
			// An entity within 0.5 blocks of the center has no usable direction, so it is pushed
			// backward along the court's axis.
			if (dir.lengthSqr() < 0.25) dir = forward(d).reverse();
			dir = dir.normalize();
			Vec3 out = d.center.add(dir.scale(d.radius + 3.5));
			BlockPos col = BlockPos.containing(out);
			// Entities whose landing column is not loaded are left inside instead of being
			// expelled.
			if (!level.isLoaded(col)) continue;
			int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, col.getX(), col.getZ());
			Vec3 at = new Vec3(out.x, y, out.z);
			Fx.spawn(level, Fx.dust(0x16121A, 1.2f), e.position().add(0, e.getBbHeight() * 0.5, 0), 14, 0.35, 0.05);
			DomainManager.expel(d, e, at);
			Fx.spawn(level, Fx.dust(0x16121A, 1.2f), at.add(0, e.getBbHeight() * 0.5, 0), 14, 0.35, 0.05);
			n++;
		}
		if (n > 0) {
			Fx.sound(level, d.center, SoundEvents.ENDERMAN_TELEPORT, 1.2f, 0.6f);
			JJK.devLog("[Court] trial {}: {} put outside the court", t.id, n);
		}
		return n;
	}

	/** Modifiers that root the defendant: no speed and no jump. */
	private static final Identifier FREEZE_SPEED = JJK.id("court_freeze_speed");
	private static final Identifier FREEZE_JUMP = JJK.id("court_freeze_jump");

	private static void freeze(Trial t, LivingEntity e, boolean on) {
		AttributeInstance speed = e.getAttribute(Attributes.MOVEMENT_SPEED);
		AttributeInstance jump = e.getAttribute(Attributes.JUMP_STRENGTH);
		if (on) {
			// -1.0 with ADD_MULTIPLIED_TOTAL multiplies the final value by zero; the fixed ids
			// make a repeat call update instead of stacking.
			if (speed != null)
				speed.addOrUpdateTransientModifier(new AttributeModifier(FREEZE_SPEED, -1.0,
						AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
			if (jump != null)
				jump.addOrUpdateTransientModifier(new AttributeModifier(FREEZE_JUMP, -1.0,
						AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
			if (e instanceof Mob) Stun.apply(e, 30);
			// The grip reaches the techniques: casting stops, flight stops.
			if (e.hasData(ModAttachments.SORCERER)) {
				SorcererData sd = e.getData(ModAttachments.SORCERER);
				Casting.stopAll(e, sd);
				sd.setFlightEnabled(false);
			}
		} else {
			if (speed != null) speed.removeModifier(FREEZE_SPEED);
			if (jump != null) jump.removeModifier(FREEZE_JUMP);
		}
	}

	/** Holds the defendant at his spot; a mob is stunned again every second. */
	private static void holdDefendant(Trial t, LivingEntity e) {
		// 0.6 is squared distance, about 0.77 blocks of drift before the defendant is snapped
		// back.
		if (e.position().distanceToSqr(t.hold) > 0.6) place(e, t.hold, t.holdYaw);
		e.resetFallDistance();
		// The 30-tick stun is renewed every 20 ticks, so it never lapses while held.
		if (e instanceof Mob && e.tickCount % 20 == 0) Stun.apply(e, 30);
	}

	// --- asking. ---

	private static void next(Trial t) {
		t.asked++;
		t.number++;
		RandomSource r = t.d.level.getRandom();
		// Answers are shuffled, so the right one is not always on the same button.
		int[] shuffled = {0, 1, 2, 3};
		// Fisher-Yates shuffle over the four answers: each order is equally likely.
		for (int i = 3; i > 0; i--) {
			int j = r.nextInt(i + 1);
			int tmp = shuffled[i];
			shuffled[i] = shuffled[j];
			shuffled[j] = tmp;
		}
		System.arraycopy(shuffled, 0, t.order, 0, 4);
		t.removed = 0;
		t.chosen = -1;
		t.phase = Phase.ASK;
		t.ticks = 0;
		// nextInt(50) gives 0-49, so the NPC answers after 40-89 ticks.
		t.npcAt = 40 + r.nextInt(50); // 2-4.5 seconds to think about it
		Fx.sound(t.d.level, t.d.center, SoundEvents.BOOK_PAGE_TURN, 1.2f, 0.7f);
		send(t);
		JJK.devLog("[Court] trial {} question {}/{}: {}", t.id, t.number, t.total, t.question().id());
	}

	private static void answer(Trial t, int slot) {
		t.chosen = slot;
		// A timeout arrives as -2, so the slot >= 0 check keeps it from indexing order and makes
		// it a wrong answer.
		boolean right = slot >= 0 && t.order[slot] == 0;
		if (right) t.right++;
		t.phase = Phase.REVEAL;
		t.ticks = 0;
		ServerLevel level = t.d.level;
		Fx.sound(level, t.d.center, right ? SoundEvents.NOTE_BLOCK_BASS.value() : SoundEvents.ANVIL_LAND,
				right ? 0.9f : 0.7f, right ? 0.7f : 0.5f);
		send(t);
		JJK.devLog("[Court] trial {} question {}: {} ({})", t.id, t.number, right ? "right" : "WRONG",
				slot == -2 ? "time" : "slot " + slot);
	}

	private static void verdict(Trial t, int verdict) {
		t.verdict = verdict;
		t.phase = Phase.VERDICT;
		t.ticks = 0;
		ServerLevel level = t.d.level;
		LivingEntity def = t.defendant();
		LivingEntity judge = t.judge();
		DomainProp jm = t.judgeman == null ? null
				: level.getEntity(t.judgeman) instanceof DomainProp p ? p : null;
		if (jm != null) jm.special();
		if (verdict == GUILTY) {
			say(t.d, jm, "Guilty. Confiscation.");
			if (def != null) Confiscation.apply(def, judge);
			Fx.sound(level, t.d.center, SoundEvents.ANVIL_LAND, 1.6f, 0.45f);
			Fx.sound(level, t.d.center, SoundEvents.BELL_BLOCK, 1.6f, 0.4f);
		} else {
			say(t.d, jm, "Not guilty.");
			Fx.sound(level, t.d.center, SoundEvents.BELL_BLOCK, 1.4f, 0.8f);
		}
		send(t);
		JJK.devLog("[Court] trial {} verdict: {}", t.id, verdict == GUILTY ? "GUILTY" : "NOT GUILTY");
	}

	/** Ends the trial: releases the defendant, closes the screens, and lets a mob judge go after
	 *  the defendant. */
	private static void end(Trial t, String why) {
		// Returns early if the trial was already removed, so calling end twice (from domainClosed
		// and from tick) sends no second close and thaws only once.
		if (TRIALS.remove(t.id) == null) return;
		t.d.extra.remove(KEY);
		LivingEntity def = t.defendant();
		// A player defendant may have left for another dimension; he is thawed wherever he is.
		LivingEntity held = def != null || !t.player ? def
				: t.d.level.getServer().getPlayerList().getPlayer(t.defendant);
		if (held != null) freeze(t, held, false);
		CourtPayloads.Trial close = CourtPayloads.Trial.close(t.id);
		for (UUID u : sendTo(t))
				if (t.d.level.getServer().getPlayerList().getPlayer(u) instanceof ServerPlayer sp)
					PacketDistributor.sendToPlayer(sp, close);
		if (t.judge() instanceof Mob m && def != null && def.isAlive() && !Aim.isAlly(def, m))
			m.setTarget(def);
		JJK.devLog("[Court] trial {} ends ({})", t.id, why);
	}

	// --- the server heartbeat. ---

	static void tick(MinecraftServer server) {
		Confiscation.tick(server); // the penalty works whether or not a court is held
		if (TRIALS.isEmpty()) return;
		for (Trial t : new ArrayList<>(TRIALS.values())) {
			DomainManager.Domain d = t.d;
			LivingEntity judge = t.judge();
			LivingEntity def = t.defendant();
			// The trial ends without a verdict when the judge's domain or the defendant is gone.
			if (!DomainManager.all().contains(d)
					|| !d.owner.equals(t.judge) || judge == null || !judge.isAlive()) {
				end(t, "the judge's domain is gone");
				continue;
			}
			// A defendant in another dimension counts as gone, and the domain is closed 30 ticks
			// later unless it has already closed.
			if (def == null || !def.isAlive() || def.level() != d.level) {
				end(t, "the defendant is gone");
				Scheduler.later(30, () -> {
					if (DomainManager.all().contains(d)) DomainManager.close(d);
				});
				continue;
			}
			// No counting-out: a live court keeps the expansion alive.
			d.duration = Math.max(d.duration, d.age + 60);
			t.ticks++;

			if (t.verdict == NONE) holdDefendant(t, def);
			// A mob judge does not attack the defendant during the trial.
			if (judge instanceof Mob m) {
				// A mob judge's target on the defendant is cleared every tick, including during
				// the verdict; end() sets it back.
				if (m.getTarget() == def) m.setTarget(null);
				if (t.verdict == NONE && m.tickCount % 20 == 0) Stun.apply(m, 30);
			}
			// Every 10 ticks anyone who entered is pushed out again, until the verdict.
			if (d.age % 10 == 0 && t.verdict == NONE) expelOthers(t, judge, def); // standbys out

			switch (t.phase) {
				case ASK -> {
					if (!t.player && t.ticks >= t.npcAt) {
						answer(t, npcPick(t, def));
					} else if (t.player && t.ticks >= QUESTION_TICKS) {
						answer(t, -2);
					} else if (t.ticks % 100 == 0) {
						send(t); // resend: a fresh joiner must not see a blank screen
					}
				}
				case REVEAL -> {
					// Continue skips the rest of this trial's tick; the switch sits at the end of
					// the loop body, so nothing else is lost.
					if (t.ticks < REVEAL_TICKS) continue;
					// Rechecked here instead of stored at answer time; -2 (timeout) and any wrong
					// slot both lead to GUILTY.
					boolean right = t.chosen >= 0 && t.order[t.chosen] == 0;
					if (!right) verdict(t, GUILTY);
					else if (t.right >= ASKED || t.asked + 1 >= t.pool.size()) verdict(t, NOT_GUILTY);
					else next(t);
				}
				case VERDICT -> {
					if (t.ticks >= VERDICT_TICKS) {
						end(t, "verdict delivered");
						DomainManager.close(d);
					}
				}
			}
		}
	}

	/**
	 * The NPC defendant answers: right with {@link #chance}, otherwise a random wrong answer
	 * that is still shown.
	 */
	private static int npcPick(Trial t, LivingEntity e) {
		RandomSource r = t.d.level.getRandom();
		if (r.nextFloat() < chance(e)) return t.correctSlot();
		List<Integer> wrong = new ArrayList<>();
		// Removed slots are skipped so an NPC never picks an answer hidden by the 50/50.
		for (int i = 0; i < 4; i++) if (t.order[i] != 0 && (t.removed & (1 << i)) == 0) wrong.add(i);
		return wrong.isEmpty() ? t.correctSlot() : wrong.get(r.nextInt(wrong.size()));
	}

	/** The chance this defendant answers right: from its shown grade, else from its kind. */
	public static float chance(LivingEntity e) {
		Grade g = ShownGrade.of(e);
		// Each grade step adds 0.075 to a base of 0.40: ordinal 0 gives 0.40, ordinal 4 gives
		// 0.70.
		if (g != null) return 0.40f + g.ordinal() * 0.075f;
		// Non-sorcerers by kind.
		if (e instanceof AbstractVillager || e instanceof AbstractIllager
				|| e instanceof Witch || e instanceof AbstractPiglin) return 0.45f;
		if (e instanceof Animal) return 0.20f;
		return 0.30f;
	}

	// --- the defendant's fingers. ---

	/** A player's action: an answer slot 0-3, 10 for the 50/50, or 11 to pass. */
	static void onAction(ServerPlayer sp, int trial, int number, int action) {
		Trial t = TRIALS.get(trial);
		// The number check drops actions sent for an earlier question that arrive late.
		if (t == null || !t.defendant.equals(sp.getUUID()) || t.verdict != NONE || t.phase != Phase.ASK || t.number != number)
			return;
		if (action >= 0 && action < 4) {
			// A slot hidden by the 50/50 cannot be picked.
			if ((t.removed & (1 << action)) == 0) answer(t, action);
		} else if (action == 10 && !t.fifty) {
			t.fifty = true;
			// eliminate two wrong answers at random — the right one is never among them
			List<Integer> wrong = new ArrayList<>();
			for (int i = 0; i < 4; i++) if (t.order[i] != 0) wrong.add(i);
			java.util.Collections.shuffle(wrong, new Random(sp.getRandom().nextLong()));
			// order holds exactly one 0, so wrong always has three entries and indices 0 and 1
			// exist; two of the three wrong slots are removed.
			t.removed = (1 << wrong.get(0)) | (1 << wrong.get(1));
			Fx.sound(t.d.level, sp.position(), SoundEvents.BOOK_PAGE_TURN, 1.0f, 1.3f);
			send(t);
			JJK.devLog("[Court] trial {}: 50/50 on question {}", t.id, t.number);
		} else if (action == 11 && !t.pass && t.asked + 1 < t.pool.size()) {
			t.pass = true;
			// A pass adds one to total but not to right, so the trial still ends at five right
			// answers; the total shown moves from 5 to 6.
			t.total++; // a pass adds one question to the total
			JJK.devLog("[Court] trial {}: pass on question {}", t.id, t.number);
			next(t);
		}
	}

	// --- the screen's audience and words. ---

	private static Set<UUID> sendTo(Trial t) {
		Set<UUID> out = new java.util.HashSet<>(t.onlookers);
		if (t.player) out.add(t.defendant); // the defendant, if a player
		return out;
	}

	private static void send(Trial t) {
		ServerLevel level = t.d.level;
		// The judge, if a player, watches the trial.
		for (ServerPlayer p : level.players())
			if (!p.getUUID().equals(t.defendant) && t.judge.equals(p.getUUID()))
				t.onlookers.add(p.getUUID());
		CourtQuestions.Question q = t.question();
		List<String> keys = new ArrayList<>(), texts = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			int option = t.order[i];
			keys.add(q.key().isEmpty() ? "" : q.key() + ".a" + option);
			texts.add(q.answers().get(option));
		}
		boolean revealed = t.phase != Phase.ASK;
		// Only a player gets a countdown; an NPC's screen shows 0.
		int left = t.phase == Phase.ASK && t.player ? Math.max(0, QUESTION_TICKS - t.ticks) : 0;
		// Bit 1 = 50/50 used, 2 = pass used, 4 = no spare question left for a pass.
		int life = (t.fifty ? 1 : 0)
				| (t.pass ? 2 : 0)
				| (t.asked + 1 >= t.pool.size() ? 4 : 0); // no spare question left
		LivingEntity def = t.defendant(), judge = t.judge();
		String defName = def == null ? "?" : def.getName().getString();
		String judgeName = judge == null ? "?" : judge.getName().getString();
		int phase = t.phase == Phase.ASK ? 0
				: t.phase == Phase.REVEAL ? 1 : 2;
		for (UUID u : sendTo(t)) {
			if (!(level.getServer().getPlayerList().getPlayer(u) instanceof ServerPlayer sp)) continue;
			// Role 1 is the defendant, 2 an onlooker.
			int role = u.equals(t.defendant) ? 1 : 2;
			PacketDistributor.sendToPlayer(sp, new CourtPayloads.Trial(t.id, role, phase, t.number, t.total,
					q.key(), q.text(), keys, texts, t.removed, t.chosen,
					revealed ? t.correctSlot() : -1, left, life, defName, judgeName, t.verdict, t.right));
		}
	}

	// --- the Judgeman's voice. ---

	/** A speech bubble over the Judgeman, or the domain's owner. Never chat. */
	private static void say(DomainManager.Domain d, @Nullable DomainProp jm, String text) {
		Entity at = jm != null ? jm : d.owner();
		if (at == null) return;
		var p = new SpeechPayload(at.getId(), Speech.tr(text),
				Component.empty(), 70, 0xE8E4DA);
		for (ServerPlayer sp : d.level.players())
			if (sp.distanceToSqr(at) < 48 * 48) PacketDistributor.sendToPlayer(sp, p);
		JJK.devLog("[Speech] Judgeman: {}", text);
	}

	/** The Judgeman standing in this court, if there is one. */
	@Nullable
	static DomainProp judgeman(DomainManager.Domain d) {
		List<DomainProp> l = d.props(PropKind.JUDGEMAN);
		return l.isEmpty() ? null : l.getFirst();
	}

	// --- damage and leaving. ---

	/**
	 * A defendant on trial takes no damage and deals none; damage that bypasses invulnerability
	 * still goes through. Skipped at once while no trial runs.
	 */
	static void onDamage(LivingIncomingDamageEvent event) {
		if (TRIALS.isEmpty() || event.getEntity().level().isClientSide()) return;
		// Damage that bypasses invulnerability is never cancelled, even for a defendant.
		if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
		LivingEntity victim = event.getEntity();
		Entity attacker = event.getSource().getEntity();
		if (trialOf(victim) != null || (attacker != null && trialOf(attacker) != null))
			event.setCanceled(true);
	}

	/** A defendant who leaves the game is found guilty. */
	static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer sp)) return;
		Trial t = trialOf(sp);
		if (t != null) {
			JJK.devLog("[Court] trial {}: the defendant left the game - guilty", t.id);
			t.verdict = GUILTY;
			freeze(t, sp, false);
			// Judge may be null here if the judge has left the level; Confiscation receives
			// whatever judge() returns.
			Confiscation.apply(sp, t.judge());
			// Move him to his return point outside the domain before he is gone.
			Vec3 back = DomainManager.returnOf(t.d, sp);
			if (back != null) sp.teleportTo(t.d.level, back.x, back.y, back.z,
					java.util.Set.of(), sp.getYRot(), sp.getXRot(), false);
			say(t.d, judgeman(t.d), "The defendant fled. Guilty.");
			t.phase = Phase.VERDICT;
			// Starting the verdict phase at 50 of VERDICT_TICKS (80) leaves 30 ticks before the
			// court closes.
			t.ticks = 50; // the court closes sooner than after a normal verdict
		}
		// Do not send him a closing he can no longer see.
		for (Trial o : TRIALS.values()) o.onlookers.remove(sp.getUUID());
	}

	// --- test hooks (GameTests reach what would otherwise be private). ---

	/** A compact dump of this defendant's trial for a GameTest failure message. */
	public static String debugState(Entity defendant) {
		for (Trial t : TRIALS.values())
			if (t.defendant.equals(defendant.getUUID()))
				return t.phase + " q=" + t.number + "/" + t.total + " right=" + t.right
						+ " verdict=" + t.verdict + " removed=" + t.removed + " id=" + t.id;
		return "none";
	}

	/** The slot holding the correct answer of the CURRENT question, or -1. */
	public static int debugCorrect(Entity defendant) {
		Trial t = trialOf(defendant);
		return t == null ? -1 : t.correctSlot();
	}

	/** The running trial's id, or -1. */
	public static int debugTrial(Entity defendant) {
		Trial t = trialOf(defendant);
		return t == null ? -1 : t.id;
	}

	/** The current question's id, or {@code ""} when there is no running trial. */
	public static String debugQuestion(Entity defendant) {
		Trial t = trialOf(defendant);
		return t == null ? "" : t.question().id();
	}

	/** Does this entity's screen carry the trial? */
	public static boolean debugOnlooker(Entity defendant, Entity e) {
		Trial t = trialOf(defendant);
		return t != null && t.onlookers.contains(e.getUUID());
	}

	/** The number of the CURRENT question, or -1. */
	public static int debugNumber(Entity defendant) {
		Trial t = trialOf(defendant);
		return t == null ? -1 : t.number;
	}

	private Court() {}
}
