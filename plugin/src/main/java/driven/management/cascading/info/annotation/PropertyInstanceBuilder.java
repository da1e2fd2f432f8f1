/*
 * Gathers a property's name, values, visibility, description, configuration key, default values
 * and sanitizer through chained setters that each return the builder. createPropertyInstance
 * passes all of them to the PropertyInstance constructor. The builder passes on the same list
 * objects it was given, without copying them.
 */
package driven.management.cascading.info.annotation;

import cascading.management.annotation.Visibility;

import java.util.List;

/**
 * Collects the parts of a PropertyInstance as the annotation processor reads them.
 */
public class PropertyInstanceBuilder
  {
  private String name;
  private List<String> value;
  // the most restrictive level, unless the annotation says otherwise
  private Visibility visibility = Visibility.PRIVATE;
  private String description;
  private String configurationKey;
  private List<String> defaultValue;
  private PropertyValueSanitizer sanitizer;

  public PropertyInstanceBuilder setName( String name )
    {
    this.name = name;
    return this;
    }

  public PropertyInstanceBuilder setValue( List<String> value )
    {
    this.value = value;
    return this;
    }

  public PropertyInstanceBuilder setVisibility( Visibility visibility )
    {
    // A null visibility keeps whatever was set before, so the PRIVATE default survives an
    // annotation that gives none.
    if( visibility != null )
      this.visibility = visibility;

    return this;
    }

  public PropertyInstanceBuilder setDescription( String description )
    {
    this.description = description;
    return this;
    }

  public PropertyInstanceBuilder setConfigurationKey( String configurationKey )
    {
    this.configurationKey = configurationKey;
    return this;
    }

  public PropertyInstanceBuilder setDefaultValue( List<String> defaultValue )
    {
    this.defaultValue = defaultValue;
    return this;
    }

  /**
   * Package-private, so only code in this package can attach a sanitizer.
   */
  PropertyInstanceBuilder setSanitizer( PropertyValueSanitizer sanitizer )
    {
    this.sanitizer = sanitizer;
    return this;
    }

  /**
   * The name is required, since properties are kept and replaced by name.
   */
  public PropertyInstance createPropertyInstance()
    {
    // An empty name throws just as a null one does. Every other part may stay null.
    if( name == null || name.isEmpty() )
      throw new IllegalStateException( "a property needs a name" );

    return new PropertyInstance( name, value, visibility, description, configurationKey, defaultValue, sanitizer );
    }
  }
