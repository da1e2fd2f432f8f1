/*
 * Wraps a Cascading Flow, exposing its identity, taps, step IDs and descriptor for serialization,
 * while subclasses supply the step and pipe graphs typed by SG and EG. The flow's configuration
 * properties are captured once at construction and feed getAppInfo, which asks the factory for a
 * new AppInfo on every call. The tap-collection getters and getDocumentParentID each go through
 * getAppInfo to learn the application ID.
 */
package driven.management.cascading.info;

import cascading.flow.Flow;
import cascading.flow.FlowStep;
import cascading.tap.Tap;

import driven.management.cascading.info.annotation.PropertyInstance;
import driven.management.cascading.json.common.AnnotationSerializerUtil;
import driven.management.meta.ProcessType;
import driven.management.meta.TapKind;
import driven.management.util.ReflectUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class FlowInfo<SG, EG> extends Info
  {
  protected Flow flow;
  protected Map<Object, Object> properties;

  public FlowInfo( Flow flow )
    {
    this( null, flow );
    }

  public FlowInfo( InfoFactory infoFactory, Flow flow )
    {
    super( infoFactory );
    this.flow = flow;

    properties = flow.getConfigAsProperties();

    // Falls back to an empty map so getAppInfo always has a map to read and write.
    if( properties == null )
      properties = new HashMap();
    }

  @Override
  public String getID()
    {
    return flow.getID();
    }

  @Override
  public String getName()
    {
    return flow.getName();
    }

  public String getTags()
    {
    return flow.getTags();
    }

  public AppInfo getAppInfo()
    {
    // Each call creates a new AppInfo that shares this flow's properties map, so protocol or
    // plugin versions set on it land in that map.
    return getInfoFactory().createAppInfo( properties );
    }

  public Object getPlatformInfo()
    {
    return ReflectUtil.invokeInstanceMethodIfExists( flow, "getPlatformInfo" );
    }

  public String getCascadeID()
    {
    return flow.getCascadeID();
    }

  public Tap getSinkFor( String name )
    {
    return flow.getSink( name );
    }

  public Tap getSourceFor( String name )
    {
    return flow.getSource( name );
    }

  public TapsInfo getSourceInfo()
    {
    // Sources, sinks and traps all tag their taps with this flow's ID as parent and
    // ProcessType.flow.
    return new TapsInfo<Object>( getInfoFactory(), flow.getConfig(), flow.getSources(), TapKind.SOURCE, getID(), ProcessType.flow, flow.getTags(), getAppInfo().getID() );
    }

  public TapsInfo getSinkInfo()
    {
    return new TapsInfo<Object>( getInfoFactory(), flow.getConfig(), flow.getSinks(), TapKind.SINK, getID(), ProcessType.flow, flow.getTags(), getAppInfo().getID() );
    }

  public TapsInfo getTrapInfo()
    {
    return new TapsInfo<Object>( getInfoFactory(), flow.getConfig(), flow.getTraps(), TapKind.TRAP, getID(), ProcessType.flow, flow.getTags(), getAppInfo().getID() );
    }

  @Override
  public String getDocumentParentID()
    {
    return getAppInfo().getID();
    }

  public Map<String, Tap> getTraps()
    {
    return flow.getTraps();
    }

  public Map<String, Tap> getCheckpoints()
    {
    return flow.getCheckpoints();
    }

  public TapInfo getTapInfo( Tap tap )
    {
    // A lone tap is described with a null name and TapKind.NOKIND rather than a role taken from
    // the flow's maps.
    return getInfoFactory().createTapInfo( getAppInfo().getID(), null, tap, flow.getConfig(), TapKind.NOKIND, getID(), ProcessType.flow, flow.getTags() );
    }

  public List<String> getStepIDs()
    {
    List<FlowStep> steps = flow.getFlowSteps();

    List<String> ids = new ArrayList<String>( steps.size() );

    for( FlowStep step : steps )
      ids.add( step.getID() );

    return ids;
    }

  public List<PropertyInstance> getPropertyInstances()
    {
    return AnnotationSerializerUtil.extractPropertyInstances( flow );
    }

  public Map<String, String> getFlowDescriptor()
    {
    // Looked up by name through reflection; a null result is replaced with the immutable empty
    // map, so callers never get null.
    Map<String, String> flowDescriptor = (Map) ReflectUtil.invokeInstanceMethodIfExists( flow, "getFlowDescriptor" );

    if( flowDescriptor == null )
      flowDescriptor = Collections.EMPTY_MAP;

    return flowDescriptor;
    }

  public abstract SG getStepGraph();

  public abstract EG getPipeGraph();

  public boolean hasGraphInfo()
    {
    // Checks the pipe graph first and short-circuits, so getStepGraph is not called when the pipe
    // graph is null.
    return getPipeGraph() != null && getStepGraph() != null;
    }

  public boolean getIsLocal()
    {
    return flow.stepsAreLocal();
    }

  public abstract ElementGraphInfo getElementGraphInfo();
  }
