package io.mend.analysis.ar.parser;

import io.mend.analysis.ar.nodes.ArNode;

/**
 * A CFG fragment together with the node of the value it yields, if any.
 */
public record Expr(Cfg cfg, ArNode arOrNull) {
}
