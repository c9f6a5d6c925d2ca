// Stand-in for the host platform's BasedataEntityType: base data metadata with its name and number properties.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    private final String nameProperty;
    private final String numberProperty;

    public BasedataEntityType(String nameProperty, String numberProperty) {
        this.nameProperty = nameProperty;
        this.numberProperty = numberProperty;
    }

    public String getNameProperty() {
        return nameProperty;
    }

    public String getNumberProperty() {
        return numberProperty;
    }
}
