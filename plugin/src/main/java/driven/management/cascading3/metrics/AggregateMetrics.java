package driven.management.cascading3.metrics;

import cascading.stats.ProvidesCounters;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.management.meta.StatsFields;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Counters are kept as group name to counter name to value, and are written out both raw and
 * folded under alias names.
 */
public class AggregateMetrics {

    private Map<String, Map<String, Long>> counters = new HashMap<String, Map<String, Long>>();

    private Long lastSuccessfulCounterFetchTime = System.currentTimeMillis();

    /**
     * One alias table serves all instances, so its pattern files are read once when the class
     * loads.
     */
    private static final MetricAliases aliases = new MetricAliases();

    public AggregateMetrics(ProvidesCounters providesCounters) {
        if (providesCounters != null) {
            this.lastSuccessfulCounterFetchTime = providesCounters.getLastSuccessfulCounterFetchTime();
        }
        putCounters(providesCounters);
    }

    public AggregateMetrics() {
        this(null);
    }

    /**
     * Only counters whose qualified name matches an alias are written, and counters sharing an
     * alias are summed. For example, 3 and 4 under the same alias give one field of 7. Field order
     * follows hash order.
     */
    public void writeAliasedMetrics(JsonGenerator jsonGenerator) throws IOException {

        Map<String, Long> aliasedCounters = new HashMap<String, Long>();
        for (Map.Entry<String, Map<String, Long>> entry : counters.entrySet()) {
            String group = entry.getKey();
            Map<String, Long> map = entry.getValue();
            for (Map.Entry<String, Long> counter : map.entrySet()) {
                String key = counter.getKey();
                String alias = aliases.resolve(group, key);
                if (alias != null) {
                    Long value = counter.getValue();
                    if (aliasedCounters.containsKey(alias)) {
                        value = aliasedCounters.get(alias) + value;
                    }
                    aliasedCounters.put(alias, value);
                }
            }
        }

        for (Map.Entry<String, Long> entry : aliasedCounters.entrySet()) {
            jsonGenerator.writeNumberField(entry.getKey(), entry.getValue());
        }
    }

    public void writeCounters(JsonGenerator jsonGenerator) throws IOException {
        if (lastSuccessfulCounterFetchTime != null) {
            jsonGenerator.writeNumberField(StatsFields.LAST_COUNTER_FETCH_TIME, lastSuccessfulCounterFetchTime);
        }
        write(jsonGenerator, StatsFields.COUNTERS, counters);
    }

    private void write(JsonGenerator jsonGenerator, String name, Map<String, Map<String, Long>> items) throws IOException {
        jsonGenerator.writeObjectFieldStart(name);
        for (Map.Entry<String, Map<String, Long>> entry : items.entrySet()) {
            String group = entry.getKey();
            Map<String, Long> groupCounters = entry.getValue();

            // Dots in group names become colons in the output, so group "a.b" is written as "a:b".
            jsonGenerator.writeObjectFieldStart(group.replace('.', ':'));
            for (Map.Entry<String, Long> counter : groupCounters.entrySet()) {
                jsonGenerator.writeNumberField(counter.getKey(), counter.getValue());
            }
            jsonGenerator.writeEndObject();

        }
        jsonGenerator.writeEndObject();

    }

    /**
     * A null provider changes nothing. Otherwise every group is copied from the provider before
     * being merged in.
     */
    public void putCounters(ProvidesCounters provider) {
        if (provider == null) {
            return;
        }
        Map<String, Map<String, Long>> map = new HashMap<String, Map<String, Long>>();
        for (String group : provider.getCounterGroups()) {
            Map<String, Long> entries = new HashMap<String, Long>();
            for (String counter : provider.getCountersFor(group)) {
                entries.put(counter, provider.getCounterValue(group, counter));
            }
            map.put(group, entries);
        }

        putCounters(map);
        // The fetch time never moves backwards: the later of the stored and provided times is kept.
        this.lastSuccessfulCounterFetchTime = Math.max(this.lastSuccessfulCounterFetchTime, provider.getLastSuccessfulCounterFetchTime());
    }

    /**
     * A non-empty group replaces any stored group of the same name, dropping its old counters. An
     * empty group leaves the stored group as it is.
     */
    void putCounters(Map<String, Map<String, Long>> groupedCounters) {
        for (Map.Entry<String, Map<String, Long>> counterGroup : groupedCounters.entrySet()) {
            if (!counterGroup.getValue().isEmpty())
                this.counters.put(counterGroup.getKey(), new HashMap<String, Long>());

            for (Map.Entry<String, Long> addCounter : counterGroup.getValue().entrySet()) {
                this.counters.get(counterGroup.getKey()).put(addCounter.getKey(), addCounter.getValue());
            }
        }
    }

    /**
     * Counters are summed per group and name, and groups or names not yet present are created. The
     * fetch time is left unchanged.
     */
    public void aggregate(AggregateMetrics other) {
        for (Map.Entry<String, Map<String, Long>> counterGroup : other.getCounters().entrySet()) {
            // if counter group exist does nothing
            if (!counters.containsKey(counterGroup.getKey()))
                this.counters.put(counterGroup.getKey(), new HashMap<String, Long>());

            for (Map.Entry<String, Long> addCounter : counterGroup.getValue().entrySet()) {
                String group = counterGroup.getKey();
                String counter = addCounter.getKey();

                Long newValue = other.getCounters().get(group).get(counter);
                Long currentValue = this.counters.get(group).get(counter);
                if (currentValue != null) {
                    newValue += currentValue;
                }

                this.counters.get(group).put(counter, newValue);
            }
        }
    }

    private Map<String, Map<String, Long>> getCounters() {
        return this.counters;
    }
}
