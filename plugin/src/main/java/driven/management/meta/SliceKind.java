package driven.management.meta;

/**
 * Kinds of slice (and so of node) a platform reports; matched by name against the platform's own.
 */
public enum SliceKind
  {
    MAPPER, SPLIT, REDUCER, PARTITIONED
  }
