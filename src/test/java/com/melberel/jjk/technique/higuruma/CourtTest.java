package com.melberel.jjk.technique.higuruma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.melberel.jjk.TestMod;
import com.melberel.jjk.domain.DomainManager;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Higuruma's domain holds a trial from the shipped question bank. */
class CourtTest {

    /** The Higuruma the command spawns, and where the player stood before the dock. */
    Entity judge;
    Vec3 stood;

    @AfterEach
    void cleanUp() {
        DomainManager.collapseAll();
        if (judge != null) judge.discard();
        var p = TestMod.player();
        p.teleportTo(stood.x, stood.y, stood.z);
    }

    @Test
    void deadlySentencingOnThePlayerHoldsATrialOfSixQuestions() {
        var p = TestMod.fresh();
        stood = p.position();
        TestMod.run("jjk domain deadly_sentencing target");
        for (int i = 0; i < 200 && Court.debugTrial(p) < 0; i++) TestMod.tick(1);
        var d = DomainManager.all().stream().filter(x -> x.extra.containsKey(Court.KEY)).findFirst().orElseThrow();
        var trial = assertInstanceOf(Court.Trial.class, d.extra.get(Court.KEY));
        judge = trial.judge();
        assertEquals(p.getUUID(), trial.defendant);
        assertEquals(6, trial.pool.size());
        assertEquals(6, trial.pool.stream().map(CourtQuestions.Question::id).distinct().count());
    }
}
