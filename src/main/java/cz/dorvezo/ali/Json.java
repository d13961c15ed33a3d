package cz.dorvezo.ali;

/** A JSON value sent as a field change. */
public class Json {
    private final boolean value;

    public Json(boolean value) {
        this.value = value;
    }

    public boolean asBoolean() {
        return value;
    }
}
