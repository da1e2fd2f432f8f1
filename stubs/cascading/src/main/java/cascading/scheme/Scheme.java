// Stand-in for Cascading's Scheme: only the members the plug-in and the example call.
package cascading.scheme;

import cascading.tuple.Fields;

/** How a tap's data is read and written: the fields it reads and writes. */
public class Scheme<Config>
  {
  private final Fields sourceFields;
  private final Fields sinkFields;

  public Scheme( Fields sourceFields, Fields sinkFields )
    {
    this.sourceFields = sourceFields;
    this.sinkFields = sinkFields;
    }

  public Fields getSourceFields()
    {
    return sourceFields;
    }

  public Fields getSinkFields()
    {
    return sinkFields;
    }
  }
