package driven.management.meta;

/**
 * The role a tap is looked up by; NOKIND when it is looked up by none.
 */
public enum TapKind
  {
    SOURCE, SINK, TRAP, NOKIND
  }
