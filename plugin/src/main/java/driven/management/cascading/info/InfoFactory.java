/*
 * Builds the Info objects for an application, cascade, flow, step, node, slice and tap, passing
 * itself into each so they can create related objects later. The concrete methods construct
 * AppInfo, CascadeInfo, FlowNodeInfo and TapsInfo directly. The flow, step, slice and single-tap
 * kinds are left to subclasses, and Config types the configuration handed to TapsInfo.
 */
package driven.management.cascading.info;

import cascading.flow.Flow;
import cascading.flow.FlowStep;
import cascading.tap.Tap;

import driven.management.meta.ProcessType;
import driven.management.meta.TapKind;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class InfoFactory<Config>
  {
  /**
   * The four abstract creators here return null, but the inherited concrete methods still build
   * real AppInfo, CascadeInfo, FlowNodeInfo and TapsInfo objects.
   */
  public static InfoFactory NULL = new InfoFactory()
    {
    @Override
    public FlowStepInfo createStepInfo( String appId, FlowStep flowStep )
      {
      return null;
      }

    @Override
    public TapInfo createTapInfo( String appId, String name, Tap child, Object conf, TapKind kind, String parentId, ProcessType parentType, String tags )
      {
      return null;
      }

    @Override
    public FlowSliceInfo createFlowSliceInfo( FlowStep flowStep, Object flowNode, Object sliceStats, String id, String appId )
      {
      return null;
      }

    @Override
    public FlowInfo createFlowInfo( Flow flow )
      {
      return null;
      }
    };

  public AppInfo createAppInfo( Map<Object, Object> properties )
    {
    return new AppInfo( this, properties );
    }

  public CascadeInfo createCascadeInfo( String name, String id, String tags, List<Flow> flows )
    {
    // A null flow list becomes an empty list, so CascadeInfo never receives null.
    return new CascadeInfo( this, name, id, tags, flows != null ? flows : Collections.emptyList() );
    }

  public abstract FlowInfo createFlowInfo( Flow flow );

  public abstract FlowStepInfo createStepInfo( String appId, FlowStep flowStep );

  public FlowNodeInfo createFlowNodeInfo( String appId, FlowStep flowStep, Object flowNode )
    {
    return new FlowNodeInfo( this, appId, flowStep, flowNode );
    }

  public abstract FlowSliceInfo createFlowSliceInfo( FlowStep flowStep, Object flowNode, Object sliceStats, String id, String appId );

  public TapsInfo createTapsInfo( Config conf, Collection<Tap> taps, TapKind kind, String parentId, ProcessType parentType, String tags, String appId )
    {
    return new TapsInfo<Config>( this, conf, taps, kind, parentId, parentType, tags, appId );
    }

  public abstract TapInfo createTapInfo( String appId, String name, Tap child, Object conf, TapKind kind, String parentId, ProcessType parentType, String tags );
  }
