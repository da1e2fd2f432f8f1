/*
 * Runs PropertyAnnotationProcessor over two nested classes. Base declares @Property getters that
 * cover a description, a configuration key with a default, visibilities, a Sanitizer class and a
 * regex sanitizer. Derived redeclares some of those names as fields or getters at other
 * visibilities and fixes part of the order with @PropertyOrder. The process helper keys the
 * processor's instances by name, keeping their order, so the tests can compare both the name order
 * and each property's values by visibility as strings.
 */
package driven.management.cascading.info.annotation;

import cascading.management.annotation.Property;
import cascading.management.annotation.PropertyConfigured;
import cascading.management.annotation.PropertyDescription;
import cascading.management.annotation.PropertyOrder;
import cascading.management.annotation.PropertyRegexSanitizer;
import cascading.management.annotation.PropertySanitizer;
import cascading.management.annotation.Sanitizer;
import cascading.management.annotation.Visibility;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.*;

/** The rules PropertyAnnotationProcessor applies to the @Property members of a class and its superclasses. */
public class PropertyRulesTest
  {
  /**
   * Keeps PRIVATE values whole; for any other visibility it keeps the first two characters and
   * appends two stars, so "secret" becomes "se**" and "public" becomes "pu**".
   */
  public static class Mask implements Sanitizer
    {
    @Override
    public String apply( Visibility visibility, String value )
      {
      return visibility == Visibility.PRIVATE ? value : value.substring( 0, 2 ) + "**";
      }
    }

  public static class Base
    {
    @Property(name = "a")
    @PropertyDescription("desc a")
    @PropertyConfigured(value = "conf.a", defaultValue = "0")
    public String getA()
      {
      return "1";
      }

    /**
     * Only a PRIVATE entry is expected for b, so a PRIVATE property yields no PUBLIC or PROTECTED
     * value.
     */
    @Property(name = "b", visibility = Visibility.PRIVATE)
    public String getB()
      {
      return "b1";
      }

    @Property(name = "c")
    public String getC()
      {
      return "c1";
      }

    @Property(name = "d", visibility = Visibility.PROTECTED)
    public String getD()
      {
      return "d1";
      }

    @Property(name = "key")
    @PropertySanitizer("driven.management.cascading.info.annotation.PropertyRulesTest$Mask")
    public String getKey()
      {
      return "secret";
      }

    @Property(name = "codes")
    @PropertyRegexSanitizer("\\d+")
    public String[] getCodes()
      {
      return new String[]{"ab12c3", "x"};
      }
    }

  /**
   * key and d are expected first, in this order; the remaining names follow sorted, giving [key,
   * d, a, b, c, codes].
   */
  @PropertyOrder({"key", "d"})
  public static class Derived extends Base
    {
    @Property(name = "b") // less restrictive: ignored
    public String b = "b2";

    @Property(name = "c") // same visibility, other value: replaces
    public String c = "c2";

    @Property(name = "d", visibility = Visibility.PROTECTED) // same visibility, null: ignored
    public String d = null;

    // The PROTECTED getA replaces Base's public one: the test expects values only for PROTECTED
    // and PRIVATE, and the description, configuration key and default carried over from Base's
    // getA.
    @Override
    @Property(name = "a", visibility = Visibility.PROTECTED) // more restrictive: replaces
    public String getA()
      {
      return "2";
      }

    @Override
    @Property(name = "key", visibility = Visibility.PROTECTED)
    public String getKey()
      {
      return "public";
      }
    }

  private static Map<String, PropertyInstance> process( Object object )
    {
    // LinkedHashMap keeps the processor's order for the order assertions; a repeated name would
    // overwrite the earlier entry.
    Map<String, PropertyInstance> byName = new LinkedHashMap<>();

    for( PropertyInstance instance : new PropertyAnnotationProcessor().process( object ) )
      byName.put( instance.getName(), instance );

    return byName;
    }

  /** Sanitized per visibility by a Sanitizer class or by a regex ('*' for each match); sorted by name. */
  @Test
  public void sanitizersAndDefaultOrder()
    {
    Map<String, PropertyInstance> properties = process( new Base() );

    // With no @PropertyOrder the names come out sorted.
    assertEquals( "[a, b, c, codes, d, key]", new ArrayList<>( properties.keySet() ).toString() );
    assertEquals( "{PUBLIC=[se**], PROTECTED=[se**], PRIVATE=[secret]}", properties.get( "key" ).getValues().toString() );
    assertEquals( "{PUBLIC=[ab*c*, x], PROTECTED=[ab*c*, x], PRIVATE=[ab*c*, x]}", properties.get( "codes" ).getValues().toString() );
    assertEquals( "{PRIVATE=[b1]}", properties.get( "b" ).getValues().toString() );
    }

  /** Replacement by visibility, completion from the replaced property, and @PropertyOrder. */
  @Test
  public void replacementAndOrder()
    {
    Map<String, PropertyInstance> properties = process( new Derived() );

    assertEquals( "[key, d, a, b, c, codes]", new ArrayList<>( properties.keySet() ).toString() );

    PropertyInstance a = properties.get( "a" );
    assertEquals( "{PROTECTED=[2], PRIVATE=[2]}", a.getValues().toString() );
    assertEquals( "desc a", a.getDescription() );
    assertEquals( "conf.a", a.getConfigurationKey() );
    assertEquals( "[0]", String.valueOf( a.getDefaultValue() ) );

    assertEquals( "{PRIVATE=[b1]}", properties.get( "b" ).getValues().toString() );
    assertEquals( "{PUBLIC=[c2], PROTECTED=[c2], PRIVATE=[c2]}", properties.get( "c" ).getValues().toString() );
    // The null field leaves Base's d1 in place at PROTECTED and PRIVATE.
    assertEquals( "{PROTECTED=[d1], PRIVATE=[d1]}", properties.get( "d" ).getValues().toString() );
    // the replacing property keeps the sanitizer it lacks
    assertEquals( "{PROTECTED=[pu**], PRIVATE=[public]}", properties.get( "key" ).getValues().toString() );
    }
  }
