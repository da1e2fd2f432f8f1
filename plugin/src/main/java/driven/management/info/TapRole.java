package driven.management.info;

/**
 * Where a tap sits in an element graph: read only, written only, or both.
 */
public enum TapRole
  {
    source, sink, intermediate
  }
