package com.soltavex.analysis.reachability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.graph.NodeMatcher;
import com.soltavex.analysis.reachability.model.ClassElement;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ReachingCollectorTest {

    private final ClassElement app = new ClassElement("app.App");
    private final ClassElement a = new ClassElement("lib.A");
    private final ClassElement b = new ClassElement("lib.B");
    private final ClassElement target = new ClassElement("lib.Target");
    private final ClassElement unreached = new ClassElement("lib.Unreached");

    /**
     * A matcher that does not match by value takes the per-target traversal, whose paths come from
     * shortest paths over the reversed view of the graph.
     */
    @Test
    void findsTheShortestPathFromSourceToTargetPerTarget() throws InterruptedException {
        ReachabilityResult<ClassElement> result = reach(new NodeMatcher<>() {
            @Override
            public boolean isMatch(ClassElement n, ClassElement n2) {
                return n.equals(n2);
            }

            @Override
            public boolean matchesByValue() {
                return false;
            }
        });

        assertEquals(Set.of(app), result.getReachingSources(target));
        // Both app→a→b→target and app→b→target exist; the shorter one, with three nodes, is
        // expected.
        assertEquals(List.of(app, b, target), result.pathBetween(app, target));
        // Nothing has an edge into unreached, so no source reaches it even though it is a target.
        assertTrue(result.getReachingSources(unreached).isEmpty());
    }

    private ReachabilityResult<ClassElement> reach(NodeMatcher<ClassElement> matcher) throws InterruptedException {
        Graph<ClassElement> graph = Graph.create();
        graph.addEdge(app, a);
        graph.addEdge(a, b);
        // This shortcut makes app→b→target shorter than the route through a.
        graph.addEdge(app, b);
        graph.addEdge(b, target);
        // Gives target a second predecessor that is not a source; it must not appear among
        // target's reaching sources.
        graph.addEdge(unreached, target);
        ReachingCollector<ClassElement> collector = new ReachingCollector<>();
        collector.setStopOnFirstReaching(true);
        collector.init(graph, Set.of(target, unreached), matcher);
        return collector.getReaching(Set.of(app), Set.of(target, unreached));
    }
}
