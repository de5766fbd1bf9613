package com.melberel.jjk.games;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.speech.Speech;
import com.melberel.jjk.util.Guard;
import com.melberel.jjk.util.Scheduler;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Toji collects: when a player carries a large enough bounty ([Bounties]), he steps out some
 * distance behind them a while later and hunts them until the bounty is claimed or gone.
 *
 * <p>Only one hunter per target at a time.
 */
@EventBusSubscriber(modid = "jjk")
public final class TojiBounty {

	private TojiBounty() {
	}

	/** Bounties at or above this many levels summon him. */
	public static final int MIN_LEVELS = 20;
	/** How old a bounty must be before he bothers (5 min). */
	public static final int MIN_AGE = 6000;
	/** 1-in-N checks (every minute). */
	public static final int CHANCE = 6;
	/** He appears this far from the target. */
	static final int NEAR_MIN = 22, NEAR_MAX = 32;
	/** His persistent-data key: the bounty's target, i.e. who he is hunting. */
	public static final String HUNT = "jjk_toji_bounty";

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		Guard.accept("TojiBounty.onServerTick", event, ev -> {
			int t = ev.getServer().getTickCount();
			// Runs once a minute; the odd offset keeps this roll off the ticks that other
			// minute-based jobs land on.
			if (t % 1200 == 613) roll(ev.getServer(), false);
			// Re-aim him every couple of seconds.
			if (t % 40 == 17) keepHunting(ev.getServer());
		});
	}

	/** Roll for each standing bounty; {@code force} skips the age and chance checks. */
	public static void roll(MinecraftServer server, boolean force) {
		Bounties b = Bounties.get(server);
		for (Bounties.Bounty x : b.all()) {
			if (x.levels < MIN_LEVELS) continue;
			// A bounty starts with 72000 ticks left, so 72000 minus ticksLeft is its age; 6000
			// ticks means about five minutes old, e.g. ticksLeft 66500 gives an age of 5500, so it
			// is skipped.
			if (!force && 72000 - x.ticksLeft < MIN_AGE) continue;
			ServerPlayer target = server.getPlayerList().getPlayer(x.target);
			if (target == null || !target.isAlive() || target.isCreative() || target.isSpectator()) continue;
			// Already hunting this target — don't stack.
			if (hunter(target.level(), x.target) != null) continue;
			// One chance in CHANCE per minute: with CHANCE at 6, that is about one spawn every six
			// minutes per eligible bounty.
			if (!force && target.getRandom().nextInt(CHANCE) != 0) continue;
			send(target.level(), target, x);
		}
	}

	/** Put him on someone. Shared with the debug path, which is why this isn't private. */
	@Nullable
	public static SorcererNpc send(ServerLevel level, ServerPlayer target, Bounties.Bounty x) {
		// Step out at a random angle behind them, on loaded, dry ground near their height.
		Vec3 look = target.getLookAngle().horizontal();
		// A target looking straight up or down has a near-zero horizontal look; fall back to +Z so
		// atan2 gets a real direction.
		if (look.lengthSqr() < 1.0e-4) look = new Vec3(0, 0, 1);
		for (int tries = 0; tries < 12; tries++) {
			// The base angle points behind the target; the spread of plus or minus 0.8 radians
			// (about 46 degrees) keeps him roughly at their back.
			double a = Math.atan2(-look.z, -look.x) + (target.getRandom().nextDouble() - 0.5) * 1.6;
			double d = NEAR_MIN + target.getRandom().nextDouble() * (NEAR_MAX - NEAR_MIN);
			int bx = (int) Math.floor(target.getX() + Math.cos(a) * d);
			int bz = (int) Math.floor(target.getZ() + Math.sin(a) * d);
			// Skip unloaded chunks; getChunkNow never loads one, so a try costs no chunk
			// generation.
			if (level.getChunkSource().getChunkNow(bx >> 4, bz >> 4) == null) continue;
			BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(bx, 0, bz));
			// Rejects spots more than 12 blocks above or below the target, such as cliff tops or
			// cave floors.
			if (Math.abs(top.getY() - target.getY()) > 12) continue;
			// The heightmap stops at fluid surfaces, so the block below being fluid means he would
			// stand in water or lava.
			if (!level.getFluidState(top.below()).isEmpty()) continue;
			SorcererNpc toji = NpcSetup.type(NpcKind.TOJI).create(level, EntitySpawnReason.EVENT);
			if (toji == null) return null;
			toji.snapTo(top.getX() + 0.5, top.getY(), top.getZ() + 0.5,
					(float) Math.toDegrees(Math.atan2(-(target.getX() - top.getX()), target.getZ() - top.getZ())), 0);
			toji.finalizeSpawn(level, level.getCurrentDifficultyAt(top), EntitySpawnReason.EVENT, null);
			// The tag is written before he joins the world, so hunter() and keepHunting() can see
			// him from his first tick.
			toji.getPersistentData().putString(HUNT, x.target.toString());
			level.addFreshEntity(toji);
			// Grudge the target AND give him the target, so he moves at once.
			toji.addGrudge(target, Math.max(600, x.ticksLeft));
			toji.setTarget(target);
			Fx.sound(level, target.position(), SoundEvents.WARDEN_HEARTBEAT, 1.4f, 0.6f);
			Scheduler.later(30, () -> {
				// Only speaks if he is still alive and still on this target 30 ticks later.
				if (toji.isAlive() && toji.getTarget() == target)
					Speech.say(toji, "Nothing personal. There's a price on your head.");
			});
			JJK.LOGGER.info("Toji came to collect the bounty on {} ({} levels)", x.targetName, x.levels);
			return toji;
		}
		// After 12 failed spots, no hunter is sent this time; the next roll tries again.
		return null;
	}

	/** The bounty's hunter, if one is alive on the target's level. */
	@Nullable
	public static SorcererNpc hunter(ServerLevel level, UUID target) {
		String id = target.toString();
		for (Entity e : level.getAllEntities())
			if (e instanceof SorcererNpc n && n.isAlive() && id.equals(n.getPersistentData().getStringOr(HUNT, "")))
				return n;
		return null;
	}

	/**
	 * Anything can pull his aggro away from the bounty. Re-aim him at the target, server-wide,
	 * every couple of seconds, and send him off once his bounty is gone.
	 */
	private static void keepHunting(MinecraftServer server) {
		Bounties b = Bounties.get(server);
		// With no bounties left, one more pass sends leftover hunters away; after that the scan is skipped.
		boolean any = !b.all().isEmpty();
		// Once a pass has run with no bounties, later passes return here until a bounty appears
		// again.
		if (!any && !hunting) return;
		// Set before the scan, so the pass that finds the list empty still runs once to send off
		// leftover hunters.
		hunting = any;
		for (ServerLevel level : server.getAllLevels()) {
			for (Entity e : level.getAllEntities()) {
				if (!(e instanceof SorcererNpc toji) || !toji.isAlive()) continue;
				String id = toji.getPersistentData().getStringOr(HUNT, "");
				if (id.isEmpty()) continue;
				UUID u;
				try {
					u = UUID.fromString(id);
				} catch (IllegalArgumentException ex) {
					// A corrupted hunt tag: drop it and carry on.
					toji.getPersistentData().remove(HUNT);
					continue;
				}
				Bounties.Bounty x = b.on(u);
				// With no bounty left on his target, he is sent away, even if that player is
				// offline.
				if (x == null) { leave(toji); continue; } // claimed / cleared
				ServerPlayer target = server.getPlayerList().getPlayer(u);
				// An offline, dead, creative or spectating target, or one on another level, leaves
				// him alone without sending him away.
				if (target == null || target.level() != level || !target.isAlive()
						|| target.isCreative() || target.isSpectator()) continue;
				// Keep the grudge rolling so he also re-targets after losing them.
				toji.addGrudge(target, Math.max(600, x.ticksLeft));
				// Only sets a target when he has none and the bounty is within 96 blocks, so it
				// never pulls him off a current fight.
				if (toji.getTarget() == null && toji.distanceTo(target) < 96) toji.setTarget(target);
			}
		}
	}

	/** He leaves once nobody is wanted — and leaves *properly*: a burst, not a pop. */
	static void leave(SorcererNpc toji) {
		String id = toji.getPersistentData().getStringOr(HUNT, "");
		toji.getPersistentData().remove(HUNT);
		try {
			// The tag is read before it is removed, so the right grudge is forgiven; a bad UUID
			// only skips the forgive.
			if (!id.isEmpty()) toji.forgive(UUID.fromString(id));
		} catch (IllegalArgumentException ignored) { }
		toji.setTarget(null);
		Scheduler.later(60, () -> {
			// If something took his target within those 3 seconds, he stays and fights.
			if (!toji.isAlive() || toji.getTarget() != null) return;
			if (toji.level() instanceof ServerLevel level) {
				Fx.spawn(level, ParticleTypes.CLOUD, toji.position().add(0, 0.1, 0), 8, 0.4, 0.03);
				toji.discard();
			}
		});
	}

	/**
	 * He killed his target: collect once, announce. Only the hunter tagged for that player pays out.
	 */
	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		Guard.accept("TojiBounty.onDeath", event, ev -> {
			if (!(ev.getEntity() instanceof ServerPlayer dead)) return;
			if (!(ev.getSource().getEntity() instanceof SorcererNpc toji)) return;
			// A kill by any other sorcerer, or by a hunter tagged for someone else, pays nothing.
			if (!dead.getStringUUID().equals(toji.getPersistentData().getStringOr(HUNT, ""))) return;
			MinecraftServer server = dead.level().getServer();
			Bounties b = Bounties.get(server);
			Bounties.Bounty x = b.on(dead.getUUID());
			// A bounty already claimed or expired yields no second payout.
			if (x == null) return;
			collect(server, b, x, toji);
		});
	}

	/**
	 * Pays out a bounty: clears it, announces it and sends him away.
	 */
	static void collect(MinecraftServer server, Bounties b, Bounties.Bounty x, SorcererNpc toji) {
		// Removing the bounty first means onDeath and keepHunting find nothing more to pay on this
		// target.
		b.byTarget.remove(x.target);
		b.setDirty();
		ServerPlayer target = server.getPlayerList().getPlayer(x.target);
		if (target != null) Bounties.mark(target, false);
		Speech.say(toji, "Job done.");
		Component line = Component.translatable("jjk.bounty.toji_collected", x.targetName, x.levels)
				.withStyle(ChatFormatting.RED);
		// Everyone in the games hears it, and the target too if they aren't among them.
		List<ServerPlayer> told = CullingGames.online(server);
		for (ServerPlayer p : told) p.sendSystemMessage(line);
		// Without this check, a target already among the culling-games players would get the line
		// twice.
		if (target != null && !told.contains(target)) target.sendSystemMessage(line);
		CullingGames g = CullingGames.get(server);
		// Resync every player so the mark clears.
		for (ServerPlayer p : server.getPlayerList().getPlayers()) g.sync(p);
		// Leave comes last; its tag removal stops any further payout from this hunter.
		leave(toji);
		collected++;
	}

	/** False once no bounties are left, so keepHunting can skip its scan. */
	private static boolean hunting = true;
	/** Bounties he has collected. */
	public static int collected;

	/** Every hunter within {@code r} of {@code at}. */
	public static List<SorcererNpc> hunters(ServerLevel level, Vec3 at, double r) {
		return level.getEntitiesOfClass(SorcererNpc.class, new AABB(at, at).inflate(r),
				n -> !n.getPersistentData().getStringOr(HUNT, "").isEmpty());
	}

	/** Debug: pay out this player's bounty to {@code toji} right away. */
	public static void debugCollect(ServerPlayer target, SorcererNpc toji) {
		MinecraftServer server = target.level().getServer();
		Bounties b = Bounties.get(server);
		Bounties.Bounty x = b.on(target.getUUID());
		if (x != null) collect(server, b, x, toji);
	}

	/** Debug: make a bounty on {@code target} without anyone having to kill them. */
	public static void debugBounty(ServerPlayer target, int levels) {
		Bounties b = Bounties.get(target.level().getServer());
		Bounties.Bounty x = new Bounties.Bounty(target.getUUID(), target.getGameProfile().name(),
				UUID.randomUUID(), "test", levels * 10, levels, 72000);
		b.byTarget.put(x.target, x);
		b.setDirty();
		Bounties.mark(target, true);
	}
}
