/*
 * Field names of the info documents; CascadingSerializer.writeDomainTags writes DOMAIN_TAGS as a
 * JSON array holding one string per comma separated tag.
 */
package driven.management.meta;

/**
 * JSON field names of the info documents; where a scope/*Meta class holds the field, the name is
 * that field's name.
 */
public final class InfoFields
  {
  public static final String PARENTS = "parents";
  public static final String CHILDREN = "children";
  public static final String SOURCES = "sources";
  public static final String SINKS = "sinks";
  public static final String TRAPS = "traps";
  public static final String TAGS = "tags";
  /**
   * Written only when the tags string is not empty, so a document without tags has no domainTags
   * field.
   */
  public static final String DOMAIN_TAGS = "domainTags";
  public static final String GRAPH = "graph";
  public static final String VERSION = "version";
  public static final String VENDOR = "vendor";
  public static final String PLATFORM_INFO = "platformInfo";
  public static final String PLATFORM_MODE = "platformMode";
  public static final String PLATFORM_RUN_MODE = "platformRunMode";
  public static final String FLOW_DESCRIPTOR = "flowDescriptor";
  public static final String PLANNER_INFO = "plannerInfo";
  public static final String PROCESS_ID = "processID";
  public static final String PARENT_PROCESS_ID = "parentProcessID";
  /**
   * Holds the same text as CascadingFields.SLICE_KIND, so both constants name one JSON field.
   */
  public static final String SLICE_KIND = "kind";
  public static final String STATUS_URL = "statusURL";

  /**
   * Only constants are used; no instance is made.
   */
  private InfoFields()
    {
    }
  }
