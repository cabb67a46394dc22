/*
 * Holds a mutable, keyed and named group of ConversionSource items; toString returns the name, so
 * a list or combo box showing a group displays that name.
 */
package media.format;

import java.util.ArrayList;
import java.util.List;

public class ConversionGroup {
    String key;
    String name;
    /**
     * Starts as an empty list, so getItems returns null only after setItems is given null.
     */
    List<ConversionSource> items = new ArrayList<>();

    @Override
    public String toString() {
        return name;
    }

    public String getKey() {
        return key;
    }
    public void setKey(String key) {
        this.key = key;
    }
    public List<ConversionSource> getItems() {
        return items;
    }
    public void setItems(List<ConversionSource> items) {
        this.items = items;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
}
