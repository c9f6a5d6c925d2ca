// Stand-in for the host platform's StatusEnum: the stored value of an audited record.
package kd.bos.org.model;

public enum StatusEnum {
    Checked("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
