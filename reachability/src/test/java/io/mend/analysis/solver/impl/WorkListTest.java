/*
 * Tests the solver's work list, which groups pending node and state pairs into levels, one per
 * method entered, and takes items from the callee level before the caller's. Pushing a callee's
 * entry together with its calling invocation and state opens a level linked to the caller's level,
 * unless the call depth limit is reached. Later polls report the invocations and caller levels
 * belonging to the item just taken.
 */
package io.mend.analysis.solver.impl;

import io.mend.analysis.AnalysisState;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.cfg.ArInvocation;
import io.mend.analysis.ar.nodes.cfg.impl.ArSyntheticInvocationImpl;
import io.mend.analysis.ar.nodes.type.impl.ArMethodImpl;
import io.mend.analysis.utils.HeuristicLimits;
import io.mend.core.util.Pair;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WorkListTest {
    private final ArMethodImpl a = new ArMethodImpl("a", List.of());
    private final ArMethodImpl b = new ArMethodImpl("b", List.of());
    private final ArMethodImpl c = new ArMethodImpl("c", List.of());
    private final ArInvocation callOfB = new ArSyntheticInvocationImpl(b, null, null);
    private final ArInvocation callOfC = new ArSyntheticInvocationImpl(c, null, null);
    /**
     * s0 is an empty state and s1 a bottom state; the tests tell them apart by identity.
     */
    private final AnalysisState<String> s0 = new AnalysisState<>();
    private final AnalysisState<String> s1 = AnalysisState.mkBottom();

    private static Pair<ArNode, AnalysisState<String>> item(ArNode node, AnalysisState<String> state) {
        return Pair.of(node, state);
    }

    @Test
    void calleesArePolledDepthFirstAndKnowTheirCallers() {
        HeuristicLimits limits = HeuristicLimits.mkDefault();
        // A limit of one allows one call below the entry level.
        limits.setMaxWorkListLevelCallDepth(1);
        WorkList<String> workList = new WorkList<>(limits);
        // Exit is pushed before entry, yet entry is the first item polled.
        workList.push(item(a.getExitNode(), s0));
        workList.push(item(a.getEntryNode(), s0));
        // a pending node is kept once
        workList.push(item(a.getEntryNode(), s0));
        assertEquals(2, workList.size());

        assertEquals(a.getEntryNode(), workList.poll().first);
        WorkList.WorkListLevel<String> levelOfA = workList.getLastPolledWorkListLevelOrNull();
        // Pushes b's entry as a call from a, with callOfB and the caller state s0; true means the
        // push was accepted within the depth limit.
        assertTrue(workList.push(item(b.getEntryNode(), s1), Pair.of(callOfB, s0), null));

        Pair<ArNode, AnalysisState<String>> polled = workList.poll();
        // b's entry comes out before a's pending exit, since the callee level goes first.
        assertEquals(b.getEntryNode(), polled.first);
        assertSame(s1, polled.second);
        assertEquals(Set.of(callOfB), workList.getInvocationsForWorkListLevelLastPolled());
        assertEquals(Set.of(levelOfA), workList.getCallerWorkListLevelsForLastPolledItem(callOfB));
        // The caller's level keeps the state a was entered with.
        assertSame(s0, levelOfA.stateAtEntry);
        // c would be two calls deep, beyond the limit of one
        assertFalse(workList.push(item(c.getEntryNode(), s0), Pair.of(callOfC, s1), null));

        // Once b's level has no items left, polling returns to a's remaining exit.
        assertEquals(a.getExitNode(), workList.poll().first);
        assertTrue(workList.isEmpty());
    }

    @Test
    void registeredReturnItemsLinkCallersToExistingSummaries() {
        WorkList<String> workList = new WorkList<>(HeuristicLimits.mkDefault());
        workList.push(item(a.getEntryNode(), s0));
        workList.poll();
        WorkList.WorkListLevel<String> levelOfA = workList.getLastPolledWorkListLevelOrNull();
        // Registers that callOfC in a's level returns from c entered with s1, so c's exit can
        // later be linked to this caller without pushing c's entry.
        workList.registerReturnItem(callOfC, levelOfA, c, s1);

        workList.push(item(c.getExitNode(), s1));
        workList.poll();
        assertEquals(Set.of(callOfC), workList.getInvocationsForWorkListLevelLastPolled());
        assertEquals(Set.of(levelOfA), workList.getCallerWorkListLevelsForLastPolledItem(callOfC));
        // callOfB was never registered, so it has no caller levels.
        assertEquals(Set.of(), workList.getCallerWorkListLevelsForLastPolledItem(callOfB));

        // a return successor goes to the caller's level
        workList.push(item(a.getExitNode(), s0), null, levelOfA);
        // Polling the pushed exit shows it was placed in a's level rather than in c's.
        workList.poll();
        assertSame(levelOfA, workList.getLastPolledWorkListLevelOrNull());
    }
}
