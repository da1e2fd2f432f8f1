/*
 * Holds flow-level metadata on top of the scope statistics: its graph, parent and child links with
 * their types and IDs, sources, sinks, vendor, platform and planner details, and counters. Its
 * validate exempts counter attributes from the inherited check.
 */
package driven.management.scope;

import driven.management.meta.NullAllowed;

import java.util.List;
import java.util.Map;

public class FlowMeta extends ScopeStatsMeta {

  public String   version;

  public List     parents;
  public List     children;
  public List     parentsType;
  public List     parentsId;
  public List     childrenId;

  public List     sources;
  public List     sinks;

  public Object   graph;

  public String   vendor;

  @NullAllowed public Object       platformInfo;
  @NullAllowed public String       platformRunMode;
  @NullAllowed public String       platformMode;

  @NullAllowed public Object       flowDescriptor;
  @NullAllowed public Object       plannerInfo;

  @NullAllowed public Object       counters;
  @NullAllowed public Object       countersCounts;

  public FlowMeta() {
    super( null );
  }

  public FlowMeta( Map objMap ) {
    super( objMap );
  }

  @Override
  public Object validate( String attribName, Object val ) {
    // The prefix test covers both counters and countersCounts; every other attribute goes through
    // the inherited validate.
    if( attribName.startsWith( "counters" ) ) {
        return val;
    }
    return super.validate( attribName, val );
  }
}
