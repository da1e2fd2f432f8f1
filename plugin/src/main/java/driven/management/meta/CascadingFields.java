/*
 * Field names written by CascadingSerializer: writeOwner writes OWNER, writeTypeID writes TYPE and
 * ID, and writeElementTrace writes TRACE.
 */
package driven.management.meta;

/**
 * JSON field names every document carries.
 */
public final class CascadingFields
  {
  public static final String TYPE = "type";
  public static final String ID = "id";
  public static final String NAME = "name";
  public static final String OWNER = "owner";
  /** SliceMeta.kind */
  public static final String SLICE_KIND = "kind";
  /** SliceMeta.trace */
  public static final String TRACE = "trace";

  /**
   * Only constants are used; no instance is made.
   */
  private CascadingFields()
    {
    }
  }
