package driven.management.meta;

/**
 * Kinds of process a document describes; the lower-case names are the document types.
 */
public enum ProcessType
  {
    app, cascade, flow, step, node, slice
  }
