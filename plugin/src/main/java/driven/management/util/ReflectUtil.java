package driven.management.util;

import driven.DrivenException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reflective look-ups of members that may be missing from the host's version of a class. Members
 * are sought on the class and its superclasses, non-public ones included.
 */
public class ReflectUtil
  {
  private static final Logger LOG = LoggerFactory.getLogger( ReflectUtil.class );

  /**
   * Loads the class through the loader (this class's own when null) and calls its no-arg
   * constructor. Any failure, missing classes and linkage errors included, gives null.
   */
  public static Object newInstance( ClassLoader classLoader, String className )
    {
    try
      {
      ClassLoader loader = classLoader == null ? ReflectUtil.class.getClassLoader() : classLoader;
      Class<?> type = Class.forName( className, true, loader );
      Constructor<?> constructor = type.getDeclaredConstructor();

      makeAccessible( constructor );

      return constructor.newInstance();
      }
    catch( Throwable throwable )
      {
      LOG.debug( "unable to create instance of {}: {}", className, throwable.toString() );
      return null;
      }
    }

  /**
   * Calls the first public constructor whose parameters accept the arguments (a null argument fits
   * any object parameter, a wrapper fits its primitive). Failures are wrapped in a DrivenException.
   */
  public static Object newInstance( String className, Object... args )
    {
    if( args == null )
      args = new Object[ 0 ];

    Class<?> type;

    try
      {
      type = Class.forName( className );
      }
    catch( Throwable throwable )
      {
      throw new DrivenException( throwable );
      }

    for( Constructor<?> constructor : type.getConstructors() )
      {
      if( !accepts( constructor.getParameterTypes(), args ) )
        continue;

      try
        {
        return constructor.newInstance( args );
        }
      catch( InvocationTargetException exception )
        {
        throw new DrivenException( exception.getCause() );
        }
      catch( Throwable throwable )
        {
        throw new DrivenException( throwable );
        }
      }

    throw new DrivenException( "no public constructor of " + className + " accepts " + args.length + " given arguments" );
    }

  /**
   * Calls the no-arg method of that name on the target. Returns null when the target is null or
   * has no such method; an exception thrown by the method is wrapped in a DrivenException.
   */
  public static Object invokeInstanceMethodIfExists( Object target, String methodName )
    {
    if( target == null )
      return null;

    Method method = findMethod( target.getClass(), methodName, new Class[ 0 ] );

    if( method == null || Modifier.isStatic( method.getModifiers() ) )
      return null;

    return invoke( method, target, new Object[ 0 ] );
    }

  /**
   * Calls the static method of that name and parameter types on the type. Returns null when there
   * is no such static method; an exception thrown by the method is wrapped in a DrivenException.
   */
  public static Object invokeStaticMethodIfExists( Class type, String methodName, Object[] args, Class[] parameterTypes )
    {
    if( type == null )
      return null;

    Method method = findMethod( type, methodName, parameterTypes == null ? new Class[ 0 ] : parameterTypes );

    if( method == null || !Modifier.isStatic( method.getModifiers() ) )
      return null;

    return invoke( method, null, args == null ? new Object[ 0 ] : args );
    }

  /**
   * Returns the value of the field of that name, declared by the target's class or a superclass,
   * whatever its access. Null when the target is null or has no such field; a field that cannot be
   * read gives a DrivenException.
   */
  public static Object returnInstanceFieldIfExists( Object target, String fieldName )
    {
    if( target == null )
      return null;

    Field field = findField( target.getClass(), fieldName );

    if( field == null )
      return null;

    try
      {
      makeAccessible( field );

      return field.get( target );
      }
    catch( Throwable throwable )
      {
      throw new DrivenException( throwable );
      }
    }

  /**
   * Like returnInstanceFieldIfExists, but any failure gives null.
   */
  public static Object returnInstanceFieldIfExistsSafe( Object target, String fieldName )
    {
    try
      {
      return returnInstanceFieldIfExists( target, fieldName );
      }
    catch( Throwable throwable )
      {
      LOG.debug( "unable to read field {}: {}", fieldName, throwable.toString() );
      return null;
      }
    }

  private static Object invoke( Method method, Object target, Object[] args )
    {
    try
      {
      makeAccessible( method );

      return method.invoke( target, args );
      }
    catch( InvocationTargetException exception )
      {
      throw new DrivenException( exception.getCause() );
      }
    catch( Throwable throwable )
      {
      throw new DrivenException( throwable );
      }
    }

  private static Method findMethod( Class<?> type, String methodName, Class[] parameterTypes )
    {
    // public methods, inherited and interface defaults included
    try
      {
      return type.getMethod( methodName, parameterTypes );
      }
    catch( NoSuchMethodException | SecurityException exception )
      {
      // look for a non-public one below
      }

    for( Class<?> current = type; current != null; current = current.getSuperclass() )
      {
      try
        {
        return current.getDeclaredMethod( methodName, parameterTypes );
        }
      catch( NoSuchMethodException | SecurityException exception )
        {
        // try the superclass
        }
      }

    return null;
    }

  private static Field findField( Class<?> type, String fieldName )
    {
    for( Class<?> current = type; current != null; current = current.getSuperclass() )
      {
      try
        {
        return current.getDeclaredField( fieldName );
        }
      catch( NoSuchFieldException | SecurityException exception )
        {
        // try the superclass
        }
      }

    return null;
    }

  private static void makeAccessible( java.lang.reflect.AccessibleObject object )
    {
    try
      {
      object.setAccessible( true );
      }
    catch( RuntimeException exception )
      {
      // a member of a closed module stays as it is; a public one can still be used
      }
    }

  private static boolean accepts( Class<?>[] parameterTypes, Object[] args )
    {
    if( parameterTypes.length != args.length )
      return false;

    for( int i = 0; i < args.length; i++ )
      {
      Class<?> parameterType = parameterTypes[ i ];

      if( args[ i ] == null )
        {
        if( parameterType.isPrimitive() )
          return false;

        continue;
        }

      if( !wrap( parameterType ).isInstance( args[ i ] ) )
        return false;
      }

    return true;
    }

  private static Class<?> wrap( Class<?> type )
    {
    if( !type.isPrimitive() )
      return type;

    if( type == int.class )
      return Integer.class;
    if( type == long.class )
      return Long.class;
    if( type == boolean.class )
      return Boolean.class;
    if( type == double.class )
      return Double.class;
    if( type == float.class )
      return Float.class;
    if( type == short.class )
      return Short.class;
    if( type == byte.class )
      return Byte.class;
    if( type == char.class )
      return Character.class;

    return Void.class;
    }
  }
