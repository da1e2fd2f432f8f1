package driven.management.rest;

/**
 * A document that names its parent document. Without it, a put item's parent defaults to its name.
 */
public interface PuttableItem
  {
  String getDocumentParentID();
  }
