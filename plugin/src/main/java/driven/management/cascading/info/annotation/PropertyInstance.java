/*
 * Holds one property's name, raw string values and metadata, and produces values sanitized for
 * each visibility level on demand. Nothing is cached, so each getValues or getValue call runs the
 * sanitizer again. Jackson serializes the public getters; the sanitizer and the package-private
 * accessors are excluded by JsonIgnore. completeMissingInformation is the only method that changes
 * fields after construction, and compareTo orders instances by name.
 */
package driven.management.cascading.info.annotation;

import cascading.management.annotation.Visibility;

import driven.com.fasterxml.jackson.annotation.JsonIgnore;
import driven.com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * Instance of a user property.
 */
public class PropertyInstance implements Comparable<PropertyInstance> {

    /** the property's unique name */
    private String name;

    /** the property's value */
    private List<String> value;

    /** the property's visibility level */
    private Visibility visibility;

    /** the property's description */
    private String description;

    /** the property's configuration key */
    private String configurationKey;

    /** the property's default value */
    private List<String> defaultValue;

    /**
     * Kept out of serialized output; only its effect shows, through getValues.
     */
    @JsonIgnore
    private PropertyValueSanitizer sanitizer;

    PropertyInstance( String name, List<String> value, Visibility visibility, String description,
                      String configurationKey, List<String> defaultValue, PropertyValueSanitizer sanitizer ) {
        this.name = name;
        this.value = value;
        this.visibility = visibility;
        this.description = description;
        this.configurationKey = configurationKey;
        this.defaultValue = defaultValue;
        this.sanitizer = sanitizer;
    }

    /**
     * Returns the property's values mapped to their respective visibility levels, each sanitized for that level.
     *
     * @return values
     */
    public Map<Visibility, List<String>> getValues() {
        // The TreeMap orders the keys by the Visibility enum's natural order.
        Map<Visibility, List<String>> values = Maps.newTreeMap();

        // A property gets an entry for its own level and each more restricted one, e.g. PROTECTED
        // gives PROTECTED and PRIVATE entries, each sanitized for that level.
        switch ( visibility ) {
        case PUBLIC:
            values.put( Visibility.PUBLIC, sanitize( Visibility.PUBLIC ) );
            values.put( Visibility.PROTECTED, sanitize( Visibility.PROTECTED ) );
            values.put( Visibility.PRIVATE, sanitize( Visibility.PRIVATE ) );
            break;
        case PROTECTED:
            values.put( Visibility.PROTECTED, sanitize( Visibility.PROTECTED ) );
            values.put( Visibility.PRIVATE, sanitize( Visibility.PRIVATE ) );
            break;
        default:
            values.put( Visibility.PRIVATE, sanitize( Visibility.PRIVATE ) );
            break;
        }

        return values;
    }

    @JsonIgnore
    public List<String> getValue( Visibility visibility ) {
        return sanitize( visibility );
    }

    @JsonIgnore
    private List<String> sanitize( Visibility visibility ) {
        // Without a sanitizer the raw list itself is returned, so every visibility entry shares
        // the same list object.
        return sanitizer == null ? value : sanitizer.apply( this, visibility );
    }

    @JsonIgnore
    List<String> getValueRaw() {
        return value;
    }

    /**
     * Returns the property's name
     *
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns description of this property instance
     *
     * @return description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Returns visibility of this property instance
     *
     * @return visibility
     */
    public Visibility getVisibility() {
        return visibility;
    }

    /**
     * Returns configurationKey of this property instance
     *
     * @return configurationKey
     */
    public String getConfigurationKey() {
        return configurationKey;
    }

    /**
     * Returns defaultValue of this property instance
     *
     * @return defaultValue
     */
    public List<String> getDefaultValue() {
        return defaultValue;
    }

    @JsonIgnore
    PropertyValueSanitizer getSanitizer() {
        return sanitizer;
    }

    /**
     * Fills only null or empty description, configuration key, default value and sanitizer from
     * the other instance; name, value and visibility always stay this instance's own. Changes this
     * object in place and returns it.
     */
    public PropertyInstance completeMissingInformation( PropertyInstance other ) {
        if ( description == null || description.isEmpty() ) {
            description = other.getDescription();
        }

        if ( configurationKey == null || configurationKey.isEmpty() ) {
            configurationKey = other.getConfigurationKey();
        }

        if ( defaultValue == null || defaultValue.isEmpty() ) {
            defaultValue = other.getDefaultValue();
        }

        if ( sanitizer == null ) {
            sanitizer = other.getSanitizer();
        }

        return this;
    }

    @Override
    public int compareTo( PropertyInstance other ) {
        return name.compareTo( other.getName() );

    }

    @Override
    public String toString() {
        // Includes getValues, so printing an instance runs the sanitizer.
        return "DynamicProperty{" +
                "name='" + name + '\'' +
                ", value='" + getValues() + '\'' +
                ", visibility=" + visibility +
                ", description='" + description + '\'' +
                ", configurationKey='" + configurationKey + '\'' +
                ", defaultValue='" + defaultValue + '\'' +
                ", sanitizer=" + sanitizer +
                '}';
    }
}
