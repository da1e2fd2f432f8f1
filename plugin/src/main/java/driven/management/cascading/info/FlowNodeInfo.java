/*
 * Describes one node inside a flow step. It keeps the application ID, the owning step and the node
 * object, but its identity, flow, process, tap and slice getters return null or an empty set.
 * InfoFactory.createFlowNodeInfo instantiates this class directly.
 */
package driven.management.cascading.info;

import cascading.flow.FlowStep;
import cascading.stats.FlowStepStats;

import java.util.Collection;
import java.util.Collections;

public class FlowNodeInfo<T> extends Info
  {
  private String appID;
  private FlowStep flowStep;
  protected T flowNode;
  /**
   * Stays null until setKind is called; nothing else in this class assigns it.
   */
  protected Enum kind;

  public FlowNodeInfo( InfoFactory infoFactory, String appID, FlowStep flowStep, T flowNode )
    {
    super( infoFactory );
    this.appID = appID;
    this.flowStep = flowStep;
    this.flowNode = flowNode;
    }

  public FlowStep getFlowStep()
    {
    return flowStep;
    }

  @Override
  public String getDocumentParentID()
    {
    // The parent is the owning step's ID, one level above the node.
    return getFlowStep().getID();
    }

  public String getAppID()
    {
    return appID;
    }

  @Override
  public String getID()
    {
    return null;
    }

  @Override
  public String getName()
    {
    return null;
    }

  public Enum getKind()
    {
    return kind;
    }

  public void setKind( Enum kind )
    {
    this.kind = kind;
    }

  public String getFlowID()
    {
    return null;
    }

  public String getProcessID()
    {
    return null;
    }

  public TapsInfo getSourceTapInfo()
    {
    return null;
    }

  public TapsInfo getSinkTapInfo()
    {
    return null;
    }

  public TapsInfo getTrapTapInfo()
    {
    return null;
    }

  public Collection<FlowSliceInfo> getChildSliceInfoFromStats( FlowStepStats stats )
    {
    return Collections.emptySet();
    }

  public Collection<FlowSliceInfo> getChildSliceInfo()
    {
    return Collections.emptySet();
    }

  public Object getConfig()
    {
    return null;
    }
  }
