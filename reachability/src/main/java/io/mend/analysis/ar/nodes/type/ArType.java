package io.mend.analysis.ar.nodes.type;

import io.mend.analysis.ar.ArUtils;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArVariableDeclaration;
import io.mend.analysis.ar.nodes.DataInstance;
import io.mend.analysis.ar.nodes.cfg.ArEntryNode;
import io.mend.analysis.ar.nodes.cfg.ArExitNode;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A type of the program: a file, class or method, with a CFG from its entry node to its exit node.
 */
public interface ArType extends ArNode {
    /**
     * The length of "$property$", the prefix of synthesized property method names.
     */
    int PROPERTY_STRING_PFIX_LEN = "$property$".length();

    /**
     * Name prefix of counting temporary or anonymous names -> its pattern, in matching order.
     */
    Map<String, Pattern> ID_REPLACEMENT_PATTERNS =
            ArUtils.mkIdInTempOrAnonymousNamePatternMap("_ws_tmp_var_", "_ws_tmp_lambda_:", "_ws_anon_method_:");

    /**
     * Only the temp variable prefix counts; temp lambda and anonymous method names do not.
     */
    static boolean isTempVarName(String name) {
        return name.startsWith("_ws_tmp_var_");
    }

    String getName();

    ArEntryNode getEntryNode();

    ArExitNode getExitNode();

    /**
     * The live list of the body's CFG nodes, entry and exit included.
     */
    List<ArNode> getStatements();

    String getFilepathOrNull();

    /**
     * Callers must handle both null and empty.
     */
    String getTypeFqnOrNullOrEmpty();

    String getFullyQualifiedName();

    Collection<ArType> getDirectlyContainedArTypes();

    /**
     * The types declared in this scope; constructors are named "new".
     */
    Collection<ArType> getDeclarations();

    ArVariableDeclaration getArVariableDeclarationFromScope(String varName);

    /**
     * True if the entry node leads to nothing but the exit node.
     */
    boolean hasTrivialCfg();

    boolean isCallable();

    boolean isStatic();

    /**
     * Bit flags, which are read through Flags as isStatic does.
     */
    int getFlags();

    /**
     * The type of that name declared in this scope or an enclosing one, or null.
     */
    ArType getAccessibleType(String name);

    /**
     * The parameters as data instances; ArTypeImpl gives none.
     */
    Collection<DataInstance> getAllParameters();

    Collection<DataInstance> getClosureVariables();

    /**
     * A temporary variable name not handed out before in this type.
     */
    String getNewTmpVarName();
}
