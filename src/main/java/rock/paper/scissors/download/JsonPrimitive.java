/*
 * Holds one scalar and compares by it: equals and hashCode both delegate to the wrapped value. So
 * an Integer 1 and a Long 1 are unequal, and a null value makes both methods throw
 * NullPointerException.
 */
package rock.paper.scissors.download;

/**
 * A string, number or boolean value of a JSON tree.
 */
public final class JsonPrimitive extends JsonElement {
    public final Object value;

    public JsonPrimitive(String value) {
        this.value = value;
    }

    public JsonPrimitive(Number value) {
        this.value = value;
    }

    public JsonPrimitive(Boolean value) {
        this.value = value;
    }

    @Override
    public final boolean equals(Object object) {
        return object == this || object instanceof JsonPrimitive
                && ((JsonPrimitive) object).value.equals(value);
    }

    @Override
    public final int hashCode() {
        return value.hashCode();
    }
}
