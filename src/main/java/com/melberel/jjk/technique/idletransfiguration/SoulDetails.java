package com.melberel.jjk.technique.idletransfiguration;

import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.technique.feel.Feel;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * The passive threads of Mahito's technique.
 *
 * <ul>
 *   <li>His <b>presence is uneasy</b>: villagers that can see him stare and grow unhappy; iron golems
 *       without a target turn to watch.</li>
 *   <li>His <b>shepherding</b>: sneak-right-click an unshorn sheep with an empty main hand to re-shape
 *       its soul and recolour it (see {@link Events#onInteract}).</li>
 *   <li><b>Soul marks</b> ({@link SoulMark}) flare when he puts his hand to a soul.</li>
 * </ul>
 */
public final class SoulDetails {

	static final int SOUL = 0x7FB0D8;

	private SoulDetails() {}

	static void tick(LivingEntity user, SorcererData data) {
		if (!(user instanceof ServerPlayer sp) || !(sp.level() instanceof ServerLevel sl)) return;
		// Runs once a second; the offset of 7 keeps this pass off the ticks that are multiples of
		// 5, when the footstep check below runs.
		if (sp.tickCount % 20 == 7) unease(sl, sp);
		// Every fifth tick, only while he is on the ground and actually moving faster than 0.05,
		// so standing still on soul sand shows nothing.
		if (sp.tickCount % 5 == 0 && sp.onGround() && Feel.speed(sp) > 0.05) {
			BlockState below = sl.getBlockState(sp.blockPosition().below());
			if (below.is(BlockTags.SOUL_SPEED_BLOCKS)) {
				// he walks on souls - one wisp under each footfall, and every soul floor picks up pace
				Fx.spawn(sl, ParticleTypes.SOUL, sp.position().add(0, 0.1, 0), 1, 0.2, 0.02);
				// 30 ticks of Speed outlasts the 5-tick gap between checks, so the effect stays
				// unbroken while he keeps walking and lapses soon after he leaves the soul floor.
				sp.addEffect(new MobEffectInstance(MobEffects.SPEED, 30, 0, false, false, false));
			}
		}
	}

	private static void unease(ServerLevel sl, ServerPlayer sp) {
		// Invisible or spectating, he unsettles no one.
		if (sp.isInvisible() || sp.isSpectator()) return;
		for (var villager : sl.getEntitiesOfClass(AbstractVillager.class, sp.getBoundingBox().inflate(8), LivingEntity::isAlive)) {
			if (!villager.hasLineOfSight(sp)) continue;
			villager.getLookControl().setLookAt(sp, 30, 30);
			// Only a villager not already unhappy can be set off, and then on a one-in-three roll,
			// so the 30-tick sulk isn't refreshed each second.
			if (villager.getUnhappyCounter() <= 0 && sl.getRandom().nextInt(3) == 0) {
				villager.setUnhappyCounter(30);
				// The "no" sound has its own 200-tick cooldown per villager, so a villager may
				// sulk again and again without repeating it.
				if (Passive.ready(villager, "mahito_uneasy")) {
					Passive.cooldown(villager, "mahito_uneasy", 200);
					Fx.sound(sl, villager.getEyePosition(), SoundEvents.VILLAGER_NO, 0.6f, 0.9f);
				}
			}
		}
		// idle iron golems keep an eye on him
		for (var golem : sl.getEntitiesOfClass(net.minecraft.world.entity.animal.golem.IronGolem.class,
				sp.getBoundingBox().inflate(16), LivingEntity::isAlive)) {
			// Golems with a target are left alone so watching him never pulls them off a fight.
			if (golem.getTarget() == null) golem.getLookControl().setLookAt(sp, 10, 10);
		}
	}

	/** Shepherding: recolouring a sheep with a free hand; it costs juice. */
	@EventBusSubscriber(modid = "jjk")
	public static final class Events {

		@SubscribeEvent
		public static void onInteract(PlayerInteractEvent.EntityInteract e) {
			if (!(e.getTarget() instanceof Sheep sheep)) return;
			if (e.getHand() != InteractionHand.MAIN_HAND) return;
			Player p = e.getEntity();
			if (!p.isShiftKeyDown() || !p.getMainHandItem().isEmpty() || sheep.isSheared()) return;
			var d = p.getData(ModAttachments.SORCERER);
			if (!d.awakened() || !d.hasTechnique("idle_transfiguration")) return;

			// Cancelled with SUCCESS on both sides once the sneak, empty-hand, unshorn and
			// technique checks pass; the juice and cooldown checks below run only on the server,
			// so a failed spend still eats the click.
			e.setCanceled(true);
			e.setCancellationResult(InteractionResult.SUCCESS);
			if (!(p instanceof ServerPlayer sp) || !(sp.level() instanceof ServerLevel level)) return;
			// Checking the cooldown first means no juice is spent while it is still running; the 2
			// juice is taken only when the cooldown allows.
			if (!Passive.ready(sp, "mahito_sheep") || !d.trySpend(2f)) return;
			Passive.cooldown(sp, "mahito_sheep", 10);

			DyeColor[] colors = DyeColor.values();
			DyeColor next = colors[level.getRandom().nextInt(colors.length)];
			// A repeat roll moves to the next colour, wrapping from the last back to the first, so
			// the sheep always changes colour.
			if (next == sheep.getColor()) next = colors[(next.ordinal() + 1) % colors.length];
			sheep.setColor(next);
			Vec3 mid = sheep.position().add(0, sheep.getBbHeight() * 0.6, 0);
			Fx.one(level, Fx.particle(FxKind.RING).color(0xFFFFFF).to(SOUL).size(sheep.getBbWidth() + 0.4f, 0.1f).life(8).easeIn().build(), mid, Vec3.ZERO);
			Fx.spawn(level, ParticleTypes.SOUL, mid, 3, 0.3, 0.02);
			// Masking to the low 24 bits drops the alpha byte, leaving plain RGB for the dust.
			Fx.spawn(level, Fx.dust(next.getTextureDiffuseColor() & 0xFFFFFF, 1.1f), mid, 8, 0.4, 0.02);
			Fx.sound(level, mid, SoundEvents.SLIME_SQUISH_SMALL, 0.7f, 0.8f);
			Fx.sound(level, mid, SoundEvents.SHEEP_AMBIENT, 0.8f, 1.3f);
		}

		private Events() {}
	}
}
