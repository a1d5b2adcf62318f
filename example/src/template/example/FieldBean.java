/*
 * Holds the name and type that the field template is merged with; the getters expose them to the
 * template, and an empty name makes the bean invalid so it is not merged.
 */
package template.example;

import com.bea.wlw.template.TemplateBeanAdapter;

/**
 * The bean of the example's field template: the field's name and type.
 */
public class FieldBean extends TemplateBeanAdapter {

    private String _name;
    private String _type;

    public FieldBean(String name, String type) {
        _name = name;
        _type = type;
    }

    public String getName() {
        return _name;
    }

    public String getType() {
        return _type;
    }

    /**
     * A field needs a name.
     */
    public boolean isValid() {
        return _name.length() > 0;
    }
}
