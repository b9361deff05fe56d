package io.mend.analysis.constant.evaluation;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.cfg.ArAssignment;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.cfg.ArTest;
import io.mend.analysis.ar.nodes.type.ArLiteral;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.constant.evaluation.value.BooleanValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds the tests of a type whose condition is known at compile time: the tested variable has a
 * single relevant assignment, and it assigns a boolean literal.
 */
public class ConstantEvaluation {
    private static final int STEPS_PER_MULTIPLIER = 1000;

    /**
     * build never clears this map, so calling it for several types gathers all their results.
     */
    private final Map<ArTest, BooleanValue> testValues = new HashMap<>();

    /**
     * Looks at the type's statements in order, as many as the step budget, scaled by the
     * multiplier, allows.
     */
    public void build(ArType type, int constantEvaluationStepMultiplier) {
        // Example: a multiplier of 3 allows 3000 statements, and 0 or a negative value still
        // allows 1000.
        int stepsLeft = STEPS_PER_MULTIPLIER * Math.max(1, constantEvaluationStepMultiplier);
        for (ArNode statement : type.getStatements()) {
            // Checked before the decrement, so exactly the budgeted number of statements is
            // examined. Tests and other statements both count.
            if (stepsLeft-- <= 0) {
                return;
            }
            if (statement instanceof ArTest test) {
                ArIdentifier testingIdentifier = test.getTestingIdentifier();
                ArAssignment assignment = null == testingIdentifier
                        ? null : testingIdentifier.determineUniqueRelevantAssignmentOrNull();
                if (null != assignment && assignment.getRhs() instanceof ArLiteral<?> literal
                        && literal.getValue() instanceof Boolean bool) {
                    testValues.put(test, new BooleanValue(bool));
                }
            }
        }
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<ArTest, BooleanValue> getTestValues() {
        return testValues;
    }
}
