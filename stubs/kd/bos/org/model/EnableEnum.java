// Stand-in for the host platform's EnableEnum: the stored value of an enabled record.
package kd.bos.org.model;

public enum EnableEnum {
    Enable("1");

    private final String value;

    EnableEnum(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
