/*
 * Holds slice-level metadata on top of the scope statistics: kind, parent links and IDs, process,
 * task, job and attempt identifiers, state and progress, trace and diagnostics, failure location
 * details, memory use and counters.
 */
package driven.management.scope;

import driven.management.meta.NullAllowed;

import java.util.List;
import java.util.Map;

public class SliceMeta extends ScopeStatsMeta {

  public String       kind;

  public List         parents;
  public List         parentsType;
  public List         parentsId;

  public String       parentProcessID;
  public String       processID;

  public Object       counters;

  public List         trace;
  @NullAllowed
  public List         diagnostics;

  @NullAllowed public String       failedBranchName;
  @NullAllowed public String       failedPipeLocation;
  @NullAllowed public String       failedCause;
  @NullAllowed public String       failedMethodLocation;

  public String       taskID;
  public String       jobID;
  public String       progress;
  public String       state;
  public String       attemptID;
  public String       taskStatus;
  public String       trackerURL;
  public Number       maxMemoryUsage;

  public List         attempts;

  public SliceMeta() {
    super( null );
  }

  public SliceMeta( Map objMap ) {
    super( objMap );
  }
}
