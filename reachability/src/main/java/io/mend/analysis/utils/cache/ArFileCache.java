package io.mend.analysis.utils.cache;

import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.ar.nodes.type.impl.ArFileImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

/**
 * The process-wide store of the AR files by file path. Changes to a file's nodes are reported
 * here, so the stored file is always the changed one.
 */
@Slf4j
public class ArFileCache {

    /**
     * The one instance is created eagerly, so every caller of getInstance gets the same store for
     * the whole process.
     */
    private static final ArFileCache INSTANCE = new ArFileCache();

    /**
     * Keyed by the file's own path at the time of put; a later file with the same path replaces
     * the earlier one.
     */
    private final Map<String, ArFileImpl> filesByPath = new ConcurrentHashMap<>();

    private ArFileCache() {
    }

    public static ArFileCache getInstance() {
        return INSTANCE;
    }

    public boolean contains(String filepath) {
        return filesByPath.containsKey(filepath);
    }

    public ArFileImpl getArFile(String filepath) {
        return filesByPath.get(filepath);
    }

    public void put(ArFileImpl file) {
        filesByPath.put(file.getFilepath(), file);
    }

    /**
     * Reports a change of a node of file; a null file (a node outside any file) is ignored.
     */
    public void update(ArFile fileOrNull) {
        if (null != fileOrNull) {
            // The cast assumes every ArFile's node impl is an ArFileImpl. Re-putting under the
            // same path makes the latest reported instance win.
            put((ArFileImpl) fileOrNull.getArNodeImpl());
        }
    }

    /**
     * Reports that type was added to or changed in file.
     */
    public void updateNodes(ArFile file, ArType type) {
        log.debug("ArFileCache: Updating {} for {}", file.getFilepath(), type.getName());
        update(file);
    }
}
