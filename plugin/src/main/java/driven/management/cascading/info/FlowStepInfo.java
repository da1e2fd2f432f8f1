/*
 * Describes one step of a flow: its ID and name come from the FlowStep, and its document parent is
 * the owning flow. Its source, sink and trap tap collections are built through the InfoFactory
 * with the step's config, ProcessType.step and the owning flow's tags. Subclasses decide which
 * taps count as sources and sinks, while the node, slice and status-URL getters default to empty
 * sets or null.
 */
package driven.management.cascading.info;

import cascading.flow.Flow;
import cascading.flow.FlowStep;
import cascading.stats.FlowStepStats;
import cascading.tap.Tap;

import driven.management.meta.ProcessType;
import driven.management.meta.TapKind;

import java.util.Collection;
import java.util.Collections;

public abstract class FlowStepInfo extends Info
  {
  protected FlowStep flowStep;
  protected String appId;

  public FlowStepInfo( InfoFactory infoFactory, String appId, FlowStep flowStep )
    {
    super( infoFactory );

    // Checked up front because every getter dereferences flowStep.
    if( flowStep == null )
      throw new IllegalArgumentException( "flowStep may not be null" );

    this.flowStep = flowStep;
    this.appId = appId;
    }

  @Override
  public String getID()
    {
    return flowStep.getID();
    }

  @Override
  public String getName()
    {
    return flowStep.getName();
    }

  public String getFlowID()
    {
    return getFlow().getID();
    }

  public String getProcessID()
    {
    return null;
    }

  public Flow getFlow()
    {
    return flowStep.getFlow();
    }

  public String getAppId()
    {
    return appId;
    }

  @Override
  public String getDocumentParentID()
    {
    return flowStep.getFlowID();
    }

  public TapsInfo getSourceTapInfo()
    {
    // The source and sink getters call the abstract tap methods on each use, so the subclass
    // chooses the taps; traps come straight from the step.
    return getInfoFactory().createTapsInfo( flowStep.getConfig(), getSourceTaps(), TapKind.SOURCE, getID(), ProcessType.step, flowStep.getFlow().getTags(), appId );
    }

  public TapsInfo getSinkTapInfo()
    {
    return getInfoFactory().createTapsInfo( flowStep.getConfig(), getSinkTaps(), TapKind.SINK, getID(), ProcessType.step, flowStep.getFlow().getTags(), appId );
    }

  protected abstract Collection<Tap> getSourceTaps();

  protected abstract Collection<Tap> getSinkTaps();

  public TapsInfo getTrapTapInfo()
    {
    return getInfoFactory().createTapsInfo( flowStep.getConfig(), flowStep.getTraps(), TapKind.TRAP, getID(), ProcessType.step, flowStep.getFlow().getTags(), appId );
    }

  public Collection<FlowNodeInfo> getChildNodeInfo()
    {
    return Collections.emptySet();
    }

  public Collection<FlowSliceInfo> getChildSliceInfo()
    {
    return Collections.emptySet();
    }

  public Collection<FlowSliceInfo> getChildSliceInfoFromStats( FlowStepStats stats )
    {
    return Collections.emptySet();
    }

  public Object getConfig()
    {
    return flowStep.getConfig();
    }

  public String getStatusURL()
    {
    return null;
    }
  }
