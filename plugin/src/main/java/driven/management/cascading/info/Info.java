package driven.management.cascading.info;

import driven.management.rest.PuttableItem;

/**
 * Base of every info document: it knows the factory that built it, so related infos come from the
 * same platform.
 */
public abstract class Info implements PuttableItem
  {
  private final InfoFactory infoFactory;

  public Info( InfoFactory infoFactory )
    {
    this.infoFactory = infoFactory;
    }

  /**
   * May be null for infos built without a factory.
   */
  public InfoFactory getInfoFactory()
    {
    return infoFactory;
    }

  public abstract String getID();

  public abstract String getName();

  @Override
  public abstract String getDocumentParentID();
  }
