/*
 * Resolves a dot-format graph file for each dependency by trying four tiers in order: an in-memory
 * map, a file already on disk under the root directory, a download from cloud storage, and finally
 * building the graph from the dependency's artifact and uploading it. A DotFileInfo is built from
 * the dependency, graph language, graph version and root, and it supplies the local path that each
 * tier checks or writes. Hits and misses for each tier are counted in plain int fields, and
 * dependencies whose graph did not load are recorded by their coordinates. configure passes
 * request settings on to the cloud storage client.
 */
package com.soltavex.prioritize.common.service.analysis.repositories.dot;

import com.soltavex.analysis.reachability.GraphGenerator;
import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.graph.Node;
import com.soltavex.prioritize.common.dto.PrioritizeRequest;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.model.DotFileInfo;
import com.soltavex.prioritize.common.service.analysis.repositories.artifacts.ArtifactRepository;
import com.soltavex.prioritize.common.utils.OutputUtils;
import com.soltavex.prioritize.common.utils.TempDirUtils;
import com.soltavex.prioritize.common.utils.ValidationUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Repository for dot-graphs, cached locally and/or from object storage (S3) for multiple repeated runs.
 *
 * @param <T> the node type
 */
@Component
@Scope("singleton")
public class DotGraphRepository<T extends Node> {
    private static final Logger logger = LoggerFactory.getLogger(DotGraphRepository.class);

    /**
     * Keyed by dependency alone, so once a dependency is present, later calls return the stored
     * path whatever language and version they pass. ConcurrentHashMap rejects null keys and
     * values.
     */
    @Getter private final Map<Dependency, Path> localCache = new ConcurrentHashMap<>();
    /**
     * Holds the coordinate strings of dependencies whose preloaded graph was not ready; being a
     * set, it keeps each coordinate once however often that dependency fails.
     */
    @Getter private final Set<String> failedGraphLoads = new CopyOnWriteArraySet<>();
    @Getter private final ArtifactRepository artifactRepository;
    @Getter private final GraphGenerator<T> graphGenerator;
    @Getter private final DotGraphConverter<T> dotGraphConverter;
    @Getter private final CloudS3 cloudS3;

    @Getter private Path root;
    /**
     * Counts finds of an existing file on disk; lookups answered by the in-memory map are not
     * counted anywhere.
     */
    @Getter private int localCacheHits;
    @Getter private int globalCacheHits;
    /**
     * Only get increments this, just before it builds a graph; downloadFile leaves it unchanged
     * when both caches miss.
     */
    @Getter private int globalCacheMisses;

    @Autowired
    public DotGraphRepository(ArtifactRepository artifactRepository, GraphGenerator<T> graphGenerator, DotGraphConverter<T> dotGraphConverter,
                              CloudS3 cloudS3) {
        this.artifactRepository = artifactRepository;
        this.graphGenerator = graphGenerator;
        // Creates the root directory at construction so that dot files can later be written
        // beneath it.
        this.setRootDir(TempDirUtils.localDotRepo());
        this.dotGraphConverter = dotGraphConverter;
        this.cloudS3 = cloudS3;

        this.localCacheHits = 0;
        this.globalCacheHits = 0;
        this.globalCacheMisses = 0;
    }

    /**
     * Returns the dependency's dot file from the local cache or the cloud cache, or builds it
     * (and uploads it) if it is in neither.
     *
     * @param dependency    The dependency to get dot file
     * @return              The dot file path
     */
    public Path get(Dependency dependency, String graphLanguage, String graphVersion) {
        // An entry in the map ends the lookup without touching any counter.
        if (this.localCache.containsKey(dependency)) {
            return this.localCache.get(dependency);
        }
        DotFileInfo dotFileInfo = new DotFileInfo(dependency, graphLanguage, graphVersion, root);
        if (isLocalCacheHit(dotFileInfo)) {
            localCacheHits++;
            // Recording the disk hit in the map lets the next call for this dependency return
            // before any DotFileInfo is built.
            cacheLocalDotFile(dotFileInfo);
            return dotFileInfo.toLocalDotFilePath();
        }

        if (this.cloudS3.downloadDotFile(dotFileInfo)) {
            globalCacheHits++;
            cacheLocalDotFile(dotFileInfo);
            return dotFileInfo.toLocalDotFilePath();
        }
        // On a miss in both caches, the graph is built locally and registered in the map, then
        // uploaded so that a later lookup can download it instead of rebuilding it.
        globalCacheMisses++;
        Path dotFilePath = buildDotFile(dotFileInfo);
        cacheLocalDotFile(dotFileInfo);

        this.cloudS3.uploadDotFile(dotFileInfo);
        return dotFilePath;
    }

    /**
     * A hit means only that a file exists at the path DotFileInfo derives; its contents are not
     * checked.
     */
    private boolean isLocalCacheHit(DotFileInfo dotFileInfo) {
        Path localDotFilePath = dotFileInfo.toLocalDotFilePath();
        return localDotFilePath.toFile().exists();
    }

    private void cacheLocalDotFile(DotFileInfo dotFileInfo) {
        Dependency dependency = dotFileInfo.getDependency();
        Path localDotFilePath = dotFileInfo.toLocalDotFilePath();

        // Only paths that pass ValidationUtils.isValidPath enter the map; otherwise later calls go
        // through the disk and cloud tiers again.
        if (ValidationUtils.isValidPath(localDotFilePath)) {
            this.localCache.put(dependency,localDotFilePath);
        }
    }

    protected void setRootDir(Path root) {
        this.root = root;
        this.root.toFile().mkdirs();
    }

    /**
     * Builds the graph from the dependency's resolved artifact and writes it as a dot file at the
     * local path, returning the exporter's result. It returns null when the artifact path is not
     * valid, when the preloaded graph is not ready, or when export throws IOException.
     */
    protected Path buildDotFile(DotFileInfo dotFileInfo) {
        Dependency dependency = dotFileInfo.getDependency();
        Path artifact = artifactRepository.get(dependency);
        if (ValidationUtils.isValidPath(artifact)) {
            Graph<T> graph = this.graphGenerator.getPreLoaded(dependency);
            // A graph that is not ready is recorded in failedGraphLoads, and nothing is written
            // for it.
            if (!graph.isReady()) {
                this.failedGraphLoads.add(dependency.getCoordinates().toString());
                logger.warn("Not caching dot graph for dependency that failed to load: {}", dependency);
                return null;
            }
            try {
                File outputFile = dotFileInfo.toLocalDotFilePath().toFile();
                // The parent directories for this dependency's path may not exist yet, so they are
                // created before export.
                OutputUtils.makeParentDir(outputFile);
                return this.dotGraphConverter.exportDotFile(graph, outputFile);
            } catch (IOException ioException) {
                // After a failed export, control falls through to the warning below and the method
                // returns null.
                logger.error("Failed to export dot graph", ioException);
            }
        }
        logger.warn("Unable to generate dot graph for dependency: {}", dependency);
        return null;
    }

    public void configure(PrioritizeRequest.Configuration configuration) {
        cloudS3.configure(configuration);
    }

    /**
     * Follows the same lookup order as get but stops before the build step: it returns true when
     * the dot file is in the map, on disk or downloaded, and false otherwise, with nothing built
     * or uploaded.
     */
    public boolean downloadFile(Dependency dependency, String graphLanguage, String graphVersion) {
        if (this.localCache.containsKey(dependency)) {
            return true;
        }

        DotFileInfo dotFileInfo = new DotFileInfo(dependency, graphLanguage, graphVersion, root);
        if (isLocalCacheHit(dotFileInfo)) {
            localCacheHits++;
            cacheLocalDotFile(dotFileInfo);
            return true;
        }

        if (this.cloudS3.downloadDotFile(dotFileInfo)) {
            globalCacheHits++;
            cacheLocalDotFile(dotFileInfo);
            return true;
        }

        return false;
    }

    /**
     * Computes the paths for a dependency without consulting or changing any cache or counter.
     */
    public DotFileInfo getDotFileInfo(Dependency dependency, String graphLanguage, String graphVersion) {
        return new DotFileInfo(dependency, graphLanguage, graphVersion, root);
    }
}
