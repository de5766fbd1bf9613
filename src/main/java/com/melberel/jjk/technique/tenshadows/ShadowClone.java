package com.melberel.jjk.technique.tenshadows;

import com.melberel.jjk.entity.Minions;
import com.melberel.jjk.fx.Fx;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;

/** Un clone d'ombre du joueur : un Mannequin à sa skin, sans gravité ni bruit,
 * qui disparaît au bout de sa vie, quand son maître n'est plus là, ou au
 * premier coup reçu, dans une éclaboussure d'ombre. */
class ShadowClone extends Mannequin {

    /**
     * Default lifetime in ticks; of() replaces it.
     */
    private int maxLife = 200;

    ShadowClone(Level level) {
        super(level);
        setNoGravity(true);
        setSilent(true);
    }

    /** Un clone du joueur à vie bornée, ou null si la skin n'a pas pu s'appliquer. */
    @org.jetbrains.annotations.Nullable
    static ShadowClone of(ServerPlayer owner, Vec3 pos, float yaw, int maxLife) {
        ServerLevel level = owner.level();
        ShadowClone c = new ShadowClone(level);
        // If the tag read or the skin setup fails, the clone is never added to the level and null
        // is returned.
        try {
            CompoundTag tag = new CompoundTag();
            tag.putBoolean("hide_description", true); // pas de description sous le clone
            c.readAdditionalSaveData(TagValueInput.create(
                    ProblemReporter.DISCARDING, level.registryAccess(), tag));
            c.setComponent(DataComponents.PROFILE,
                    ResolvableProfile.createResolved(owner.getGameProfile()));
        } catch (Exception e) {
            com.melberel.jjk.JJK.LOGGER.warn("Shadow clone setup failed", e);
            return null;
        }
        // The owner is set before addFreshEntity, so the first tick already finds it.
        c.maxLife = maxLife;
        c.snapTo(pos.x, pos.y, pos.z, yaw, 0f);
        c.setYHeadRot(yaw);
        c.yBodyRot = yaw;
        Minions.setOwner(c, owner);
        level.addFreshEntity(c);
        return c;
    }

    /** Oriente le clone vers un point — corps et tête. */
    void face(Vec3 at) {
        double dx = at.x - getX(), dz = at.z - getZ();
        // atan2 measures from +x; subtracting 90° gives Minecraft yaw, where 0 faces +z.
        float yaw = (float) (Math.atan2(dz, dx) * 180 / Math.PI) - 90f;
        setYRot(yaw);
        setYHeadRot(yaw);
        yBodyRot = yaw;
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel sl)) return;
        // The first 5 ticks are allowed without an owner before an ownerless clone is removed.
        if (tickCount >= maxLife || (Minions.owner(this) == null && tickCount > 5)) {
            discard();
            return;
        }
        // Une goutte d'ombre tous les 4 ticks : une silhouette qui fume légèrement.
        if (tickCount % 4 == 0)
            Fx.one(sl, ShadowFx.drip(), position()
                    .add((random.nextDouble() - .5) * 0.5, 0.6 + random.nextDouble(),
                            (random.nextDouble() - .5) * 0.5), Vec3.ZERO);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // A second hit on a removed clone makes no second splash.
        if (isRemoved()) return false;
        Vec3 mid = position().add(0, 1, 0);
        ShadowFx.splash(level, position(), 0.5, 18, 0.3f);
        Fx.one(level, ShadowFx.mist(0.8f, 30), mid, Vec3.ZERO);
        Fx.sound(level, mid, SoundEvents.SQUID_SQUIRT, 1f, 0.6f);
        discard();
        // Returns false: every hit only pops the clone, and no damage is dealt.
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Never written to disk, so clones do not survive a reload.
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void doPush(Entity entity) {}

    @Override
    public boolean canBeSeenAsEnemy() {
        return false;
    }
}
