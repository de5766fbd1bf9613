package com.melberel.jjk.technique.higuruma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.melberel.jjk.TestMod;
import com.melberel.jjk.domain.DomainManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Higuruma's domain holds a trial from the shipped question bank. */
class CourtTest {

    @AfterEach
    void cleanUp() {
        DomainManager.collapseAll();
    }

    @Test
    void deadlySentencingOnThePlayerHoldsATrialOfSixQuestions() {
        var p = TestMod.fresh();
        TestMod.run("jjk domain deadly_sentencing target");
        for (int i = 0; i < 200 && Court.debugTrial(p) < 0; i++) TestMod.tick(1);
        var d = DomainManager.all().stream().filter(x -> x.extra.containsKey(Court.KEY)).findFirst().orElseThrow();
        var trial = assertInstanceOf(Court.Trial.class, d.extra.get(Court.KEY));
        assertEquals(p.getUUID(), trial.defendant);
        assertEquals(6, trial.pool.size());
        assertEquals(6, trial.pool.stream().map(CourtQuestions.Question::id).distinct().count());
    }
}
