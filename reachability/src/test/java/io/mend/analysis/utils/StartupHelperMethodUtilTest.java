/*
 * Checks the synthetic startup helper method built for an entry method. It is one straight chain:
 * entry node, a constructor call for the entry's class, a synthetic call of the entry or of an
 * inherited hook on that instance, then the exit node. The helper sits in a per-file helper file
 * kept in the shared `ArFileCache`, so a second helper for the same file reuses it. The second
 * test passes a hook resolver that supplies supertypes and lifecycle hook names.
 */
package io.mend.analysis.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.mend.analysis.ar.ArUtils;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.cfg.ArMethodInvocation;
import io.mend.analysis.ar.nodes.cfg.impl.ArSyntheticInvocationImpl;
import io.mend.analysis.ar.nodes.type.ArClass;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.ar.nodes.type.impl.ArClassImpl;
import io.mend.analysis.ar.nodes.type.impl.ArFileImpl;
import io.mend.analysis.ar.nodes.type.impl.ArMethodImpl;
import io.mend.analysis.ar.nodes.type.impl.ArStartupHelperMethodImpl;
import io.mend.analysis.utils.cache.ArFileCache;
import io.mend.core.Language;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class StartupHelperMethodUtilTest {

    /**
     * Gives a method a non-trivial body of entry, a call of `f`, then exit. File and class bodies
     * stay empty, which the helper treats as trivial and leaves uncalled.
     */
    private static ArMethodImpl mkMethodCallingF(String name, ArType parent) {
        ArMethodImpl method = new ArMethodImpl(name);
        method.setParent(parent);
        ArNode call = ArUtils.mkMethodInvocation(ArUtils.mkIdentifier("f", null), List.of());
        call.setParent(method);
        method.getEntryNode().connect(call);
        call.connect(method.getExitNode());
        return method;
    }

    @Test
    void helperIsOneChainThatCreatesTheInstanceAndThenCallsTheEntry() {
        // A `nanoTime` path keeps this file's cache entry apart from those of other tests, because
        // `ArFileCache` is a shared singleton.
        String path = "startup/" + System.nanoTime() + "/Ctl.java";
        ArFileImpl file = new ArFileImpl(Language.Java, path);
        ArClassImpl controller = new ArClassImpl("Ctl");
        controller.setParent(file);
        ArMethodImpl entry = mkMethodCallingF("handle", controller);
        ArMethodImpl other = mkMethodCallingF("other", controller);
        StartupHelperMethodUtil util = new StartupHelperMethodUtil();

        // The single-argument overload is used, so no ancestor hooks are considered.
        ArStartupHelperMethodImpl helper = util.createStartupHelperMethodOrNull(entry);

        assertEquals("Startup-helper-method-for-handle", helper.getName());
        List<ArNode> statements = helper.getStatements();
        // Four statements: entry node, constructor call, entry call, exit node.
        assertEquals(4, statements.size());
        assertSame(helper.getEntryNode(), statements.get(0));
        assertSame(helper.getExitNode(), statements.get(3));
        // Each adjacent pair must be linked both ways, with no other successors or predecessors,
        // which makes the body one chain.
        for (int i = 0; i < 3; i++) {
            assertEquals(Set.of(statements.get(i + 1)), statements.get(i).getSuccessors());
            assertEquals(Set.of(statements.get(i)), statements.get(i + 1).getPredecessors());
        }
        // The trivial file and class bodies get no call; the class is instantiated for the entry.
        ArMethodInvocation constructorCall = (ArMethodInvocation) statements.get(1);
        assertTrue(constructorCall.isConstructorInvocation());
        // The new instance is stored in the first numbered temp variable, `_ws_tmp_var_1`.
        assertEquals("_ws_tmp_var_1 <- Ctl.new()", constructorCall.toString());
        ArSyntheticInvocationImpl entryCall = (ArSyntheticInvocationImpl) statements.get(2);
        assertSame(entry, entryCall.getTarget());
        // The entry is called on that same temp variable, so the instance made just before is its
        // receiver.
        assertEquals("_ws_tmp_var_1", entryCall.getReceiverVarNameOrNull());
        assertSame(helper, entryCall.getContainingType());
        // The helper takes the language of the entry's file.
        assertEquals(Language.Java, helper.getLanguage());

        // The helper lives in one helper file per real file, which is cached under its path.
        ArFileImpl helperFile = (ArFileImpl) helper.getArFileOrNull();
        // The helper file's path is the real path with `-startup-helper-file` appended.
        assertEquals(path + "-startup-helper-file", helperFile.getFilepath());
        assertSame(helperFile, ArFileCache.getInstance().getArFile(helperFile.getFilepath()));
        // A helper for another method of the same file lands in the same cached helper file.
        assertSame(helperFile, util.createStartupHelperMethodOrNull(other).getArFileOrNull());

        // A method with no parent file yields null.
        assertNull(util.createStartupHelperMethodOrNull(new ArMethodImpl("noFile")));
    }

    @Test
    void inheritedHooksOfAStaticEntryAreCalledOnAnInstanceOfTheEntrysClass() {
        ArFileImpl file = new ArFileImpl(Language.Java, "startup/" + System.nanoTime() + "/Sub.java");
        ArClassImpl base = new ArClassImpl("Base");
        base.setParent(file);
        ArMethodImpl hook = mkMethodCallingF("onInit", base);
        ArClassImpl sub = new ArClassImpl("Sub");
        sub.setParent(file);
        ArMethodImpl entry = mkMethodCallingF("main", sub);
        entry.setFlags(1); // static
        // Reports `Base` as the only direct supertype of `Sub` and `onInit` as a hook name for any
        // type.
        StartupHelperMethodUtil.IAncestorHookResolver resolver = new StartupHelperMethodUtil.IAncestorHookResolver() {
            public List<ArType> mkDirectSupertypesOrNull(ArClass classInChain) {
                return classInChain == sub ? List.of(base) : List.of();
            }

            public Set<String> getLifecycleHookNames(ArType type) {
                return Set.of("onInit");
            }

            public boolean hasAnyLifecycleHooks() {
                return true;
            }
        };

        // This overload consults the resolver, so the hook found on `Base` is called.
        List<ArNode> statements = new StartupHelperMethodUtil().createStartupHelperMethodOrNull(entry, resolver).getStatements();

        // Sub's trivial body is kept for its instance, on which the hook is called.
        assertEquals("_ws_tmp_var_1 <- Sub.new()", statements.get(1).toString());
        ArSyntheticInvocationImpl hookCall = (ArSyntheticInvocationImpl) statements.get(2);
        // The call goes to the method declared on `Base`, not to a copy on `Sub`.
        assertSame(hook, hookCall.getTarget());
        // The hook is called on the `Sub` instance built just before.
        assertEquals("_ws_tmp_var_1", hookCall.getReceiverVarNameOrNull());
    }
}
