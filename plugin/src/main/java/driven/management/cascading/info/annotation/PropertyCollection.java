/*
 * Gathers property instances under unique names, keeping first-insertion order in a LinkedHashMap.
 * A repeated name is resolved by shouldReplace, and the newcomer inherits any description,
 * configuration key, default value or sanitizer it lacks from the entry it replaces. Ordering is
 * applied only when getProperties is called, using whichever sorter was last set.
 */
package driven.management.cascading.info.annotation;

import cascading.management.annotation.Visibility;

import driven.com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * Collection of properties that ensures uniqueness.
 */
class PropertyCollection {

    /**
     * Used until setSorter is called; the processor swaps it when it finds a PropertyOrder
     * annotation.
     */
    PropertySorter sorter = PropertySorter.DEFAULT_PROPERTY_SORTER;

    private Map<String, PropertyInstance> userProperties = Maps.newLinkedHashMap();

    public void addProperty( PropertyInstance newPropertyInstance ) {
        PropertyInstance existing = userProperties.get( newPropertyInstance.getName() );

        if ( existing == null ) {
            userProperties.put( newPropertyInstance.getName(), newPropertyInstance );
        } else if ( shouldReplace( existing, newPropertyInstance ) ) {
            // Putting an existing key keeps its original place in the LinkedHashMap, so a
            // replacement does not move the property.
            userProperties.put( newPropertyInstance.getName(), newPropertyInstance.completeMissingInformation( existing ) );
        }
    }

    // a more restrictive visibility, or a differing value at the same visibility, replaces the existing property
    private boolean shouldReplace( PropertyInstance existing, PropertyInstance given ) {
        // Example: existing PUBLIC with given PRIVATE replaces, while existing PRIVATE with given
        // PUBLIC keeps the old entry; at equal levels a null or equal new value keeps the old
        // entry too.
        Visibility existingVisibility = existing.getVisibility();
        Visibility givenVisibility = given.getVisibility();

        if ( existingVisibility == Visibility.PUBLIC
                && ( givenVisibility == Visibility.PROTECTED || givenVisibility == Visibility.PRIVATE ) ) {
            return true;
        } else if ( existingVisibility == Visibility.PROTECTED && givenVisibility == Visibility.PRIVATE ) {
            return true;
        } else if ( existingVisibility == givenVisibility ) {
            if ( given.getValueRaw() != null && !given.getValueRaw().equals( existing.getValueRaw() ) ) {
                return true;
            }
        }

        return false;
    }

    public List<PropertyInstance> getProperties() {
        // The sorter receives the whole name-to-instance map and decides the final list order.
        return sorter.sort( userProperties );
    }

    public void setSorter( PropertySorter sorter ) {
        this.sorter = sorter;
    }
}
