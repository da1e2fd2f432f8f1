package driven.management.cascading3.metrics;

import driven.management.util.GlobPattern;
import driven.management.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each alias name maps to glob patterns, which are matched against "group.name".
 */
public class MetricAliases {

    final static Logger LOG = LoggerFactory.getLogger(MetricAliases.class);

    static final String DEFAULT_ALIAS_RESOURCE = "/driven/management/cascading3/metrics/metric-aliases.properties";
    static final String ALIAS_MAPPINGS_OVERRIDES = "driven.metric.aliases";

    /**
     * Insertion order decides which alias wins when several patterns match one name.
     */
    final Map<String, List<Pattern>> patternSets = new LinkedHashMap<String, List<Pattern>>();

    public MetricAliases() {
        // Defaults load first, so a user file entry with the same key replaces them.
        initPatterns(defaultProperties());
        initPatterns(userProperties());
    }

    private void initPatterns(Map<String, String> definitions) {
        for (String key : definitions.keySet()) {
            // A value holds alternatives separated by "|", and each alternative is a glob.
            String[] items = StringUtil.split(definitions.get(key), "\\|");
            List<Pattern> patterns = new ArrayList<Pattern>();
            for (String item : items) {
                patterns.add(GlobPattern.compile(item));
            }
            // Removing before putting moves a replaced alias to the end, so it is checked after
            // all the others.
            if (patternSets.containsKey(key)) {
                patternSets.remove(key);
            }
            patternSets.put(key, patterns);
        }
    }

    public String qualify(String group, String name) {
        // A null group yields the bare name. Group "g" with name "n" gives "g.n".
        return group == null ? name : String.format("%s.%s", group, name);
    }

    public String resolve(String group, String name) {
        String qualified = qualify(group, name);
        for (String key : patternSets.keySet()) {
            for (Pattern pattern : patternSets.get(key)) {
                // The whole qualified name must match, not just a part of it.
                if (pattern.matcher(qualified).matches()) {
                    return key;
                }
            }
        }
        return null;
    }

    private Map<String, String> defaultProperties() {

        Map<String, String> map = new LinkedHashMap<String, String>();
        if (getClass().getResource(DEFAULT_ALIAS_RESOURCE) != null) {
            populate(map, getClass().getResourceAsStream(DEFAULT_ALIAS_RESOURCE));
        }
        return map;
    }

    private Map<String, String> userProperties() {
        try {

            Map<String, String> map = new LinkedHashMap<String, String>();
            // With the property unset there are no user aliases. If the file cannot be opened, the
            // error is logged and no user aliases are used.
            String path = System.getProperty(ALIAS_MAPPINGS_OVERRIDES);
            if (path != null) {
                populate(map, Files.newInputStream(FileSystems.getDefault().getPath(path), StandardOpenOption.READ));

            }
            return map;
        } catch (IOException ioException) {
            LOG.error("{}", ioException);
        }
        return Collections.emptyMap();

    }

    /**
     * Lines are split at the first '=', so values may contain '='. Lines starting with '#' and
     * lines without '=' are skipped. Only whole lines are trimmed, so spaces around '=' stay part
     * of the key and value. Entries read before an error are kept.
     */
    private void populate(Map<String, String> map, InputStream stream) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        try {
            String line = null;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#")) continue;
                String[] parts = line.split("=", 2);
                if (parts.length == 2) {
                    map.put(parts[0], parts[1]);
                }

            }
        } catch (Exception e) {
            LOG.error("could not load resource : {}", e.getMessage());
            LOG.debug("", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignore) {
                }
            }
        }
    }
}
