package driven.management.cascading.info;

import cascading.stats.CascadingStats;

/**
 * One slice (task) of a node: its ids, the platform's process ids and kind, and the ids of the
 * app, flow, step and node it belongs to.
 */
public class FlowSliceInfo extends Info
  {
  private final String id;
  private final String appID;
  private final String flowID;
  private final String stepID;
  private final String nodeID;
  private final String parentProcessID;
  private final String processID;
  private final Enum kind;
  private final String name;
  private CascadingStats.Status status;

  public FlowSliceInfo( InfoFactory infoFactory, String id, String appID, String flowID, String stepID, String nodeID, String parentProcessID, String processID, Enum kind, String name )
    {
    super( infoFactory );
    this.id = id;
    this.appID = appID;
    this.flowID = flowID;
    this.stepID = stepID;
    this.nodeID = nodeID;
    this.parentProcessID = parentProcessID;
    this.processID = processID;
    this.kind = kind;
    this.name = name;
    }

  /**
   * Short form for a slice whose stats tell nothing more: no process ids, kind or name.
   */
  public FlowSliceInfo( String appID, String flowID, String stepID, String nodeID, String id )
    {
    this( null, id, appID, flowID, stepID, nodeID, null, null, null, null );
    }

  @Override
  public String getID()
    {
    return id;
    }

  @Override
  public String getName()
    {
    return name;
    }

  /**
   * Filed under its node when it has one, else under its step.
   */
  @Override
  public String getDocumentParentID()
    {
    return nodeID != null ? nodeID : stepID;
    }

  public Enum getKind()
    {
    return kind;
    }

  public String getParentProcessID()
    {
    return parentProcessID;
    }

  public String getProcessID()
    {
    return processID;
    }

  /**
   * Null until a status is set; the serializer then leaves the field out.
   */
  public CascadingStats.Status getStatus()
    {
    return status;
    }

  public void setStatus( CascadingStats.Status status )
    {
    this.status = status;
    }

  public String getAppID()
    {
    return appID;
    }

  public String getFlowID()
    {
    return flowID;
    }

  public String getStepID()
    {
    return stepID;
    }

  public String getNodeID()
    {
    return nodeID;
    }
  }
