package driven.management.cascading.info.annotation;

import cascading.management.annotation.PropertyOrder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Orders properties for writing. The default order is by name; a sorter for a PropertyOrder puts
 * the names it lists first, in that order, and the others after them by name.
 */
public class PropertySorter
  {
  public static final PropertySorter DEFAULT_PROPERTY_SORTER = new PropertySorter( Collections.<String>emptyList() );

  private final Set<String> order;

  private PropertySorter( List<String> order )
    {
    this.order = new LinkedHashSet<String>( order );
    }

  /**
   * A null order, or one that lists no names, gives the default sorter.
   */
  public static PropertySorter sorterForOrder( PropertyOrder order )
    {
    if( order == null || order.value() == null || order.value().length == 0 )
      return DEFAULT_PROPERTY_SORTER;

    return new PropertySorter( Arrays.asList( order.value() ) );
    }

  public List<PropertyInstance> sort( Map<String, PropertyInstance> properties )
    {
    List<PropertyInstance> sorted = new ArrayList<PropertyInstance>();

    if( properties == null )
      return sorted;

    for( String name : order )
      {
      PropertyInstance instance = properties.get( name );

      if( instance != null )
        sorted.add( instance );
      }

    List<PropertyInstance> rest = new ArrayList<PropertyInstance>();

    for( Map.Entry<String, PropertyInstance> entry : properties.entrySet() )
      {
      if( !order.contains( entry.getKey() ) && entry.getValue() != null )
        rest.add( entry.getValue() );
      }

    Collections.sort( rest );
    sorted.addAll( rest );

    return sorted;
    }
  }
