package driven.management.scope;

import driven.management.meta.NullAllowed;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * Base of the scope metadata classes, whose public fields name the attributes of a document. The
 * constructor fills those fields from an attribute map, each value passed through validate.
 */
public class ScopeMeta
  {
  /**
   * A null map fills nothing. A name that validate lets through but that is no field (for example
   * AppMeta's "counters.group.name") is left out.
   */
  public ScopeMeta( Map objMap )
    {
    if( objMap == null )
      return;

    for( Object entryObject : objMap.entrySet() )
      {
      Map.Entry entry = (Map.Entry) entryObject;
      String attribName = String.valueOf( entry.getKey() );
      Object value = validate( attribName, entry.getValue() );
      Field field = findPublicField( attribName );

      if( field == null )
        continue;

      try
        {
        // a subclass need not be public
        field.setAccessible( true );
        field.set( this, value );
        }
      catch( IllegalAccessException | RuntimeException exception )
        {
        String valueType = value == null ? "null" : value.getClass().getName();
        throw new IllegalArgumentException( String.format( "attribute %s of %s cannot hold a %s", attribName, getClass().getSimpleName(), valueType ), exception );
        }
      }
    }

  /**
   * Returns the value to store for the attribute. Refuses, with an IllegalArgumentException naming
   * the attribute, a name that is no public field of this class or its superclasses, and a null
   * for a field not marked @NullAllowed.
   */
  public Object validate( String attribName, Object val )
    {
    Field field = findPublicField( attribName );

    if( field == null )
      throw new IllegalArgumentException( String.format( "unknown attribute %s for %s", attribName, getClass().getSimpleName() ) );

    if( val == null && !field.isAnnotationPresent( NullAllowed.class ) )
      throw new IllegalArgumentException( String.format( "attribute %s of %s may not be null", attribName, getClass().getSimpleName() ) );

    return val;
    }

  private Field findPublicField( String attribName )
    {
    if( attribName == null )
      return null;

    for( Class<?> current = getClass(); current != null && current != Object.class; current = current.getSuperclass() )
      {
      try
        {
        Field field = current.getDeclaredField( attribName );
        int modifiers = field.getModifiers();

        if( Modifier.isPublic( modifiers ) && !Modifier.isStatic( modifiers ) )
          return field;
        }
      catch( NoSuchFieldException exception )
        {
        // try the superclass
        }
      }

    return null;
    }
  }
