/*
 * A hitbox piece that belongs to an Umibozu. It has a fixed size set at construction, passes every
 * hit that gets past its own base invulnerability to the parent's hurtPart along with itself, and
 * counts as the same entity as its parent. It holds no synced or saved state and is never written
 * to saves.
 */
package com.melberel.jjk.entity.boss.umibozu;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.entity.PartEntity;

import org.jetbrains.annotations.Nullable;

/** One hitbox piece of his body; hits on it are handed to the parent. */
public class UmibozuPart extends PartEntity<Umibozu> {

    public final String name;
    /** Damage multiplier for hits on this part. */
    final float multiplier;
    private final EntityDimensions size;

    /**
     * The size field must be assigned before refreshDimensions runs, because getDimensions returns
     * it; the bounding box is rebuilt from w and h here.
     */
    UmibozuPart(Umibozu parent, String name, float w, float h, float multiplier) {
        super(parent);
        this.name = name;
        this.multiplier = multiplier;
        this.size = EntityDimensions.scalable(w, h);
        this.refreshDimensions();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    @Override
    public boolean isPickable() {//only while he is not submerged.
        return !this.getParent().submerged();
    }

    @Override
    public @Nullable ItemStack getPickResult() {
        return this.getParent().getPickResult();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Base invulnerability is checked against the part itself, so such hits return false and
        // never reach the parent.
        if (this.isInvulnerableToBase(source)) {
            return false;
        }
        return this.getParent().hurtPart(level, this, source, amount);
    }

    @Override
    public boolean is(Entity other) {
        // Equality checks against the parent also match this part, so a piece is not treated as a
        // separate entity from its own body.
        return this == other || this.getParent() == other;
    }

    @Override
    public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity entity) {
        // The part has no add-entity packet of its own; asking for one throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return this.size;
    }

    @Override
    public boolean shouldBeSaved() {
        // It is left out of saves, in line with the empty save hooks above.
        return false;
    }
}
