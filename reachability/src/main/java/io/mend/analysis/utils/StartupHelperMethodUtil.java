package io.mend.analysis.utils;

import io.mend.analysis.ar.nodes.ArNodeImpl;
import io.mend.analysis.ar.nodes.type.ArClass;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArMethod;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.ar.nodes.type.impl.ArFileImpl;
import io.mend.analysis.ar.nodes.type.impl.ArStartupHelperMethodImpl;
import io.mend.analysis.utils.cache.ArFileCache;
import io.mend.core.util.SyncUtil;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class StartupHelperMethodUtil {

    private static final String STARTUP_HELPER_FILE_NAME_SUFFIX = "-startup-helper-file";
    private static final String STARTUP_HELPER_METHOD_NAME_PFIX = "Startup-helper-method-for-";

    /**
     * Maps a real file path to its helper file; every access goes through SyncUtil, so one helper
     * file is shared by all entries of that file.
     */
    private final Map<String, ArFileImpl> originalFilePathToStartupHelperArFileNeedsSynchronized = new HashMap<>();

    /**
     * Caps the total number of types expanded in one ancestor walk, which bounds the work even on
     * large or cyclic graphs.
     */
    private static final int MAX_ANCESTOR_PROBES = 64;
    /**
     * Allows a node to be re-expanded up to eight times for diamonds before a cycle is assumed.
     */
    private static final int MAX_REEXPANSIONS_PER_CLASS = 8;

    /**
     * Creates a (dummy) method whose name is "Startup-helper-method-for-" + <code>realEntry.getName()</code>,
     * and its CFG contains calls to various things.
     * See {@link #getTypeWithPrerequisites(ArType, List)} and {@link #createStartupHelperMethodOrNull(ArType, IAncestorHookResolver)}.
     *
     * @param realEntry see method's javaDoc
     *
     * @return a newly created method, or null, when not needed.
     */
    public ArStartupHelperMethodImpl createStartupHelperMethodOrNull(final ArType realEntry) {
        return createStartupHelperMethodOrNull(realEntry, null);
    }

    /**
     * Variant of {@link #createStartupHelperMethodOrNull(ArType)} that additionally resolves the
     * supertype chain of {@code realEntry}'s containing class and synthesizes a call to every
     * lifecycle hook declared along it (matched by name, which deliberately over-approximates
     * overload-resolution: a call that cannot bind just resolves to no edge).
     *
     * @param hookResolverOrNull resolves the supertypes and lifecycle hook names; when {@code null}
     *                           (or when it reports no lifecycle hooks at all) this degrades to exactly
     *                           {@link #createStartupHelperMethodOrNull(ArType)}.
     */
    public ArStartupHelperMethodImpl createStartupHelperMethodOrNull(
            final ArType realEntry, IAncestorHookResolver hookResolverOrNull) {
        ArFile realArFile = realEntry.getArFileOrNull();
        // Entries without a file get no helper method.
        if (null == realArFile) {
            return null;
        }

        final ArFileImpl startHelperArFileImpl = SyncUtil.computeMapComponent(
                realArFile.getFilepath(),
                originalFilePathToStartupHelperArFileNeedsSynchronized,
                () -> {
                    String filepath = realArFile.getFilepath() + STARTUP_HELPER_FILE_NAME_SUFFIX;

                    ArFileCache arFileCache = ArFileCache.getInstance();

                    // The cache check and put happen together under this lock, so two threads
                    // asking for one path cannot both create a file.
                    synchronized (this) {
                        if (arFileCache.contains(filepath)) {
                            return arFileCache.getArFile(filepath);
                        }
                        ArFileImpl result = new ArFileImpl(realArFile.getLanguage(), filepath);
                        log.debug("ArFileCache: Putting ArFileImpl #{} for {}", result.getId(), filepath);
                        arFileCache.put(result);
                        return result;
                    }
                });

        String name = mkStartupHelperMethodName(realEntry);

        // Synthesized calls to inherited lifecycle hooks, placed right before the entry itself.
        List<ArType> inheritedHookMethods = mkInheritedLifecycleHookMethods(realEntry, hookResolverOrNull);

        // Order here is the call order: outermost containing type first, then inherited hooks,
        // then the entry.
        List<ArType> targetsToInvoke = getTypeWithPrerequisites(realEntry, inheritedHookMethods);
        HashSet<ArType> probablyNotNeeded = new HashSet<>();

        // Types with trivial CFGs start out as removal candidates.
        targetsToInvoke.stream().filter(ArType::hasTrivialCfg).forEach(probablyNotNeeded::add);

        for (ArType candidate : targetsToInvoke) {
            if (candidate instanceof ArMethod arMethod) {
                // A class stays in the list if one of its non-trivial instance methods needs it,
                // because those methods need its receiver variable. Inherited hooks borrow the
                // receiver variable of the entry's own class (see below), so they keep that class.
                if (arMethod.isInstanceMethod() && !probablyNotNeeded.contains(candidate)) {
                    probablyNotNeeded.remove(inheritedHookMethods.contains(candidate)
                            ? realEntry.getContainingType() : arMethod.getParent());
                }
            }
        }

        // Last but not least, filter those out.
        targetsToInvoke.removeAll(probablyNotNeeded);

        ArStartupHelperMethodImpl startupHelperMethodImpl =
                new ArStartupHelperMethodImpl(name, realEntry, startHelperArFileImpl);

        final StartupHelperMethodCfgCreator dummyCFGCreator =
                new StartupHelperMethodCfgCreator(startupHelperMethodImpl);

        // Hooks borrow the receiver variable of the entry's own class, because ancestor classes
        // are not initialized themselves.
        if (realEntry.getContainingType() instanceof ArClass ownerClass) {
            for (ArType hookMethod : inheritedHookMethods) {
                dummyCFGCreator.declareInheritedMethodReceiver(hookMethod, ownerClass);
            }
        }

        dummyCFGCreator.fillInInvocationStatements(targetsToInvoke);

        startupHelperMethodImpl.initialize(realEntry.getLanguage());
        // Must follow fillInInvocationStatements, which builds the statement chain these steps
        // work on.
        startupHelperMethodImpl.connectPartsAndJoinNodes();

        ArFileCache.getInstance().updateNodes(startHelperArFileImpl, startupHelperMethodImpl);

        return startupHelperMethodImpl;
    }

    private static String mkStartupHelperMethodName(ArType realEntry) {
        return STARTUP_HELPER_METHOD_NAME_PFIX + realEntry.getName();
    }

    /**
     * Lists the containing types of {@code realEntry}, outermost first, ending with
     * {@code realEntry} itself.
     *
     * @param realEntry the entry whose containing types are listed
     * @param inheritedHookMethods synthesized calls to ancestors' lifecycle hooks, placed right
     *        before the entry itself
     */
    private static List<ArType> getTypeWithPrerequisites(ArType realEntry, List<ArType> inheritedHookMethods) {
        LinkedList<ArType> res = new LinkedList<>();

        // For a method inside a class inside a file, the list comes out file, class, method.
        for (ArType type = realEntry; type != null; type = type.getContainingType()) {
            res.addFirst(type);
        }

        if (!inheritedHookMethods.isEmpty()) {
            // Inserts just before the last element, the entry. Example: [file, class, entry] plus
            // hooks h1, h2 gives [file, class, h1, h2, entry].
            res.addAll(Math.max(0, res.size() - 1), inheritedHookMethods);
        }

        return res;
    }

    /**
     * Resolves the supertype chain of {@code realEntry.containingType} (the class itself included)
     * and returns the instance lifecycle hook {@link ArMethod}s declared along it, farthest
     * ancestor first. A call is synthesized for every hook, inheriting or overriding alike (see
     * {@link IAncestorHookResolver#getLifecycleHookNames(ArType)}); an over-approximation at worst.
     *
     * <ul>
     * <li> returned empty when there is no resolver, when it reports no lifecycle hooks, when
     *      {@code realEntry} is not contained in a class, when the chain cannot be resolved, or
     *      when no class in the chain has lifecycle hook names
     * <li> the entry itself is skipped
     * <li> a cyclic supertype graph degrades gracefully
     *      (see {@link #collectAncestorsFarthestFirst(ArClass, IAncestorHookResolver)})
     * </ul>
     */
    private static List<ArType> mkInheritedLifecycleHookMethods(
            ArType realEntry, IAncestorHookResolver hookResolverOrNull) {
        if (null == hookResolverOrNull
                || !(realEntry.getContainingType() instanceof ArClass owner)) {
            return List.of();
        }

        if (!hookResolverOrNull.hasAnyLifecycleHooks()) {
            return List.of();
        }

        List<ArType> chainFarthestFirst;
        // Throwable is caught because a resolver failure must not stop the helper method from
        // being built; the caller gets no hooks instead.
        try {
            chainFarthestFirst = collectAncestorsFarthestFirst(owner, hookResolverOrNull);
        } catch (Throwable t) {
            // Resolution failed -> nothing to synthesize.
            log.debug("Could not resolve the ancestor chain of {}", owner.getName(), t);
            return List.of();
        }

        // Names are pooled across the whole chain, so a hook named in one class matches methods of
        // that name in every class of the chain.
        HashSet<String> hookNames = new HashSet<>();
        for (ArType classInChain : chainFarthestFirst) {
            hookNames.addAll(hookResolverOrNull.getLifecycleHookNames(classInChain));
        }
        if (hookNames.isEmpty()) {
            return List.of();
        }

        LinkedList<ArType> result = new LinkedList<>();
        for (ArType classInChain : chainFarthestFirst) {
            for (ArType declaration : classInChain.getDeclarations()) {
                if (!(declaration instanceof ArMethod method)) {
                    continue;
                }
                if (!hookNames.contains(method.getName())
                        || !method.isInstanceMethod()
                        || method.isConstructor()
                        || method.hasTrivialCfg()
                        || method.getArNodeImpl() == realEntry.getArNodeImpl()) {
                    continue;
                }
                // Inheriting or overriding is not distinguished here; a call is synthesized either
                // way (an over-approximation at worst).
                result.add((ArType) method.getArNodeImpl());
                log.debug("Synthesizing a call to inherited lifecycle hook {}.{} before entry {}",
                        classInChain.getName(), method.getName(), realEntry.getName());
            }
        }
        return result;
    }

    /**
     * Breadth-first walk of the supertype graph starting at {@code owner}, returning every type
     * visited, ordered by its deepest distance from {@code owner}, farthest first. Ties keep
     * discovery order (LinkedHashMap + a stable sort), so the result is deterministic.
     */
    private static List<ArType> collectAncestorsFarthestFirst(
            ArClass owner, IAncestorHookResolver hookResolver) {
        // Node id -> deepest distance found so far. A node is only re-expanded when found at a
        // greater distance; together with the probe budget and the re-expansion cap this
        // terminates even on cyclic supertype graphs, without needing a per-path visited set.
        LinkedHashMap<Integer, Integer> deepestDistanceByNodeId = new LinkedHashMap<>();
        LinkedHashMap<Integer, ArType> typeByNodeId = new LinkedHashMap<>();
        // Node id -> number of times it was expanded as a supertype. A legitimate diamond
        // (two inheritance paths into one ancestor) can re-expand a node once per merge point,
        // so it is not capped at the first revisit; only an absurd number of re-expansions
        // indicates a cycle and stops expanding that node.
        HashMap<Integer, Integer> reexpansionsByNodeId = new HashMap<>();

        int ownerId = mkNodeId(owner);
        deepestDistanceByNodeId.put(ownerId, 0);
        typeByNodeId.put(ownerId, owner);

        LinkedList<ArType> current = new LinkedList<>();
        current.add(owner);

        int distance = 0;
        int probes = 0;

        // The walk goes one distance level per pass; the probe budget can end it partway through a
        // level.
        while (!current.isEmpty() && probes < MAX_ANCESTOR_PROBES) {
            distance++;
            LinkedList<ArType> next = new LinkedList<>();

            for (ArType type : current) {
                if (++probes > MAX_ANCESTOR_PROBES) {
                    log.debug("Stopped the ancestor walk of {} at the {}-probe budget",
                            owner.getName(), probes);
                    break;
                }
                if (!(type instanceof ArClass classInChain)) {
                    continue;
                }
                List<ArType> supertypes = hookResolver.mkDirectSupertypesOrNull(classInChain);
                if (null == supertypes) {
                    continue;
                }
                for (ArType supertype : supertypes) {
                    if (null == supertype) {
                        continue;
                    }
                    int supertypeId = mkNodeId(supertype);
                    Integer knownDistance = deepestDistanceByNodeId.get(supertypeId);
                    // Only a strictly deeper distance re-expands a node. In a diamond A->B->D and
                    // A->C->E->D, D is first stored at distance 2 and later moved to 3.
                    if (null != knownDistance && knownDistance >= distance) {
                        // Already recorded at the same or a deeper distance: nothing new to learn.
                        continue;
                    }
                    // The counter grows before the cap check, so the ninth re-expansion is the
                    // first one refused.
                    Integer reexpansions =
                            reexpansionsByNodeId.merge(supertypeId, 1, Integer::sum);
                    if (reexpansions > MAX_REEXPANSIONS_PER_CLASS) {
                        // Diamonds merge a type's ancestors a handful of times at most; more
                        // re-expansions of the same node can only be a cycle (or absurd fan-in).
                        log.debug("Stopped re-expanding {} while walking the ancestors of {}: {} "
                                + "re-expansions indicates a cycle in the supertype graph",
                                supertype.getName(), owner.getName(), reexpansions);
                        continue;
                    }
                    deepestDistanceByNodeId.put(supertypeId, distance);
                    // putIfAbsent keeps the first type object seen for an id, so discovery order
                    // stays stable across re-expansions.
                    typeByNodeId.putIfAbsent(supertypeId, supertype);
                    next.add(supertype);
                }
            }
            current = next;
        }

        // The sort is stable, so types at equal depth keep discovery order; the owner, at distance
        // 0, always comes last.
        return typeByNodeId.entrySet().stream()
                .sorted(Comparator.<Map.Entry<Integer, ArType>>comparingInt(
                        e -> deepestDistanceByNodeId.get(e.getKey())).reversed())
                .map(Map.Entry::getValue)
                .toList();
    }

    /**
     * Prefers the id of the underlying {@link ArNodeImpl}, falling back to the type's own id.
     */
    private static int mkNodeId(ArType type) {
        // Using the impl id makes different views of one declaration count as one node.
        ArNodeImpl impl = type.getArNodeImpl();
        return null == impl ? type.getId() : impl.getId();
    }

    /**
     * The supertype and lifecycle-hook knowledge the ancestor walk needs.
     */
    public interface IAncestorHookResolver {

        /**
         * The direct supertypes of {@code classInChain}, or {@code null} when they cannot be
         * retrieved; the walk then does not continue past {@code classInChain}.
         */
        List<ArType> mkDirectSupertypesOrNull(ArClass classInChain);

        /**
         * The lifecycle hook names for {@code type}; a call is synthesized whenever a method in
         * the chain carries one of these names.
         */
        Set<String> getLifecycleHookNames(ArType type);

        /**
         * Whether any lifecycle hooks are known at all. When false, no ancestor walk is done.
         */
        boolean hasAnyLifecycleHooks();
    }
}
