package driven.management.cascading3.info.hfs;

import driven.management.cascading.info.TapInfo;
import driven.management.cascading.info.TapInfoParam;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TapInfo of an Hfs tap. When extended tap info is enabled, build() reads the tap's path from
 * Hadoop's file system: size, modification time, block size and replication, and for a directory
 * one part per file below it (hidden files, named _* or .*, are left out).
 */
public class HfsTapInfo extends TapInfo<Object> {
    private static final Logger LOG = LoggerFactory.getLogger(HfsTapInfo.class);

    private final TapInfoParam<Object> tapInfoParam;
    /** Set for a part only: the part's own path. */
    private String partURI;

    public HfsTapInfo(TapInfoParam<Object> tapInfoParam) {
        super(tapInfoParam);
        this.tapInfoParam = tapInfoParam;
    }

    private HfsTapInfo(TapInfoParam<Object> tapInfoParam, FileStatus status) {
        this(tapInfoParam);
        this.partURI = status.getPath().toString();
        readFile(status);
    }

    @Override
    public TapInfo<Object> build() {
        if (!isEnableExtendedInfo()) {
            return this;
        }

        try {
            // the identifier, not the full one: that one is typed on the tap's own config class
            Path path = new Path(tap.getIdentifier());
            FileSystem fileSystem = path.getFileSystem(getConfiguration());

            path = fileSystem.makeQualified(path);

            if (!fileSystem.exists(path)) {
                return this;
            }

            FileStatus status = fileSystem.getFileStatus(path);

            if (!status.isDirectory()) {
                readFile(status);
                return this;
            }

            readDirectory(fileSystem, status);
        } catch (IOException | RuntimeException exception) {
            LOG.debug("unable to read file system status of tap: {}", getID(), exception);
        }

        return this;
    }

    @Override
    public String getURI() {
        if (partURI != null) {
            return partURI;
        }

        return super.getURI();
    }

    private void readFile(FileStatus status) {
        size = status.getLen();
        modifiedTime = status.getModificationTime();
        blocksize = status.getBlockSize();
        replication = (int) status.getReplication();
        numBlocks = blockCount(status.getLen(), status.getBlockSize());
    }

    /**
     * The directory's size and block count are the sums of its parts'; its block size and
     * replication are the largest among them.
     */
    private void readDirectory(FileSystem fileSystem, FileStatus status) throws IOException {
        List<TapInfo> parts = new ArrayList<TapInfo>();

        addParts(fileSystem, status.getPath(), parts);

        long totalSize = 0;
        int totalBlocks = 0;
        long maxBlockSize = 0;
        int maxReplication = 0;

        for (TapInfo part : parts) {
            totalSize += part.getSize();
            totalBlocks += part.getNumBlocks();
            maxBlockSize = Math.max(maxBlockSize, part.getBlockSize());
            maxReplication = Math.max(maxReplication, part.getReplication());
        }

        this.parts = parts;
        size = totalSize;
        modifiedTime = status.getModificationTime();
        numBlocks = totalBlocks;

        if (!parts.isEmpty()) {
            blocksize = maxBlockSize;
            replication = maxReplication;
        }
    }

    private void addParts(FileSystem fileSystem, Path directory, List<TapInfo> parts) throws IOException {
        FileStatus[] children = fileSystem.listStatus(directory);

        // listing order is up to the file system; parts are kept in path order
        Arrays.sort(children);

        for (FileStatus child : children) {
            String name = child.getPath().getName();

            if (name.startsWith("_") || name.startsWith(".")) {
                continue;
            }

            if (child.isDirectory()) {
                addParts(fileSystem, child.getPath(), parts);
            } else {
                parts.add(new HfsTapInfo(tapInfoParam, child));
            }
        }
    }

    /**
     * The tap's config when it is a Hadoop Configuration (a JobConf is one), else a new
     * Configuration holding the config's string entries when it is a map.
     */
    protected Configuration getConfiguration() {
        Object config = getConfig();

        if (config instanceof Configuration) {
            return (Configuration) config;
        }

        Configuration configuration = new Configuration();

        if (config instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) config).entrySet()) {
                if (entry.getKey() instanceof String && entry.getValue() instanceof String) {
                    configuration.set((String) entry.getKey(), (String) entry.getValue());
                }
            }
        }

        return configuration;
    }

    private static int blockCount(long length, long blockSize) {
        if (blockSize <= 0) {
            return 1;
        }

        return (int) ((length + blockSize - 1) / blockSize);
    }
}
