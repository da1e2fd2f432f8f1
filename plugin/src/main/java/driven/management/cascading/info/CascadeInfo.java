package driven.management.cascading.info;

import cascading.flow.Flow;
import cascading.property.AppProps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A cascade and the flows it runs. Its documents are filed under the application of its flows.
 */
public class CascadeInfo extends Info
  {
  private final String name;
  private final String id;
  private final String tags;
  private final List<Flow> flows;

  public CascadeInfo( InfoFactory infoFactory, String name, String id, String tags, List<Flow> flows )
    {
    super( infoFactory );
    this.name = name;
    this.id = id;
    this.tags = tags;
    this.flows = flows != null ? flows : Collections.<Flow>emptyList();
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

  public String getTags()
    {
    return tags;
    }

  /**
   * The ids of the child flows, in the cascade's order.
   */
  public List<String> getFlowIDs()
    {
    List<String> ids = new ArrayList<String>( flows.size() );

    for( Flow flow : flows )
      ids.add( flow.getID() );

    return ids;
    }

  /**
   * The application id found in the properties of the first flow that has one, or null.
   */
  public String getAppID()
    {
    for( Flow flow : flows )
      {
      String appID = flow.getConfigAsProperties() != null ? AppProps.getApplicationID( flow.getConfigAsProperties() ) : null;

      if( appID != null )
        return appID;
      }

    return null;
    }

  /**
   * The app id; a cascade without flows falls back to its own id, as items that are no
   * PuttableItem do.
   */
  @Override
  public String getDocumentParentID()
    {
    String appID = getAppID();

    return appID != null ? appID : getID();
    }
  }
