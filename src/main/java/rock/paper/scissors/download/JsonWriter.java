/*
 * Streams one JSON value into a Writer with no whitespace and tracks nesting in a stack of scope
 * codes. Each begin pushes a scope and each end pops one. beforeValue reads the top scope to
 * decide whether a comma, a pending name and colon, or nothing goes first, then marks that scope
 * nonempty. name only stores the name, which beforeValue later writes or nullValue drops. Calls
 * must follow JSON grammar: a name before each object value, matched begins and ends, a single
 * top-level value, then close.
 */
package rock.paper.scissors.download;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;

/**
 * Writes one JSON value as compact text. A member whose value is null is left out unless
 * serializeNulls is set; NaN and infinities are refused unless lenient is set.
 */
public class JsonWriter {
    /**
     * These codes are what the scopes stack holds; each EMPTY/NONEMPTY pair tells beforeValue
     * whether a comma is needed. CLOSED in the document slot makes a second close throw, and any
     * later value falls to beforeValue's default branch.
     */
    private static final int EMPTY_DOCUMENT = 0, NONEMPTY_DOCUMENT = 1, EMPTY_ARRAY = 2,
            NONEMPTY_ARRAY = 3, EMPTY_OBJECT = 4, NONEMPTY_OBJECT = 5, CLOSED = 6;
    /**
     * The two strings run in parallel: the character at index i of ESCAPED is written as a
     * backslash followed by the character at the same index of ESCAPES, so a newline becomes
     * backslash and n.
     */
    private static final String ESCAPED = "\"\\\n\r\t\b\f", ESCAPES = "\"\\nrtbf";

    public boolean lenient;
    public boolean serializeNulls;

    private final Writer out;
    /**
     * Slot 0 is the document itself, which is why depth starts at 1; open doubles the array when
     * it fills.
     */
    private int[] scopes = new int[16];
    private int depth = 1;
    /* A name is written together with its value, so a dropped null member leaves no trace. */
    private String deferredName;

    public JsonWriter(Writer out) {
        this.out = out;
    }

    public void flush() throws IOException {
        out.flush();
    }

    public void beginArray() throws IOException {
        open(EMPTY_ARRAY, '[');
    }

    public void endArray() throws IOException {
        end(EMPTY_ARRAY, NONEMPTY_ARRAY, ']');
    }

    public void beginObject() throws IOException {
        open(EMPTY_OBJECT, '{');
    }

    public void endObject() throws IOException {
        end(EMPTY_OBJECT, NONEMPTY_OBJECT, '}');
    }

    public void close() throws IOException {
        out.close();
        // Throws when any array or object is still open or close was already called; the
        // underlying writer has been closed by then either way.
        if (depth > 1 || scopes[0] == CLOSED)
            throw new IOException("Incomplete document");
        scopes[0] = CLOSED;
    }

    public void name(String name) {
        int top = scopes[depth - 1];
        // Rejects a second name before a value, and any name outside an object.
        if (deferredName != null || top != EMPTY_OBJECT && top != NONEMPTY_OBJECT)
            throw new IllegalStateException();
        deferredName = name;
    }

    public void value(String value) throws IOException {
        if (value == null) {
            nullValue();
            return;
        }
        beforeValue();
        string(value);
    }

    public JsonWriter nullValue() throws IOException {
        // With a pending name and serializeNulls off, the whole member is dropped: the name is
        // discarded and nothing is written, not even a comma. A null array element or a null
        // top-level value is still written.
        if (deferredName != null && !serializeNulls) {
            deferredName = null;
            return this;
        }
        beforeValue();
        out.write("null");
        return this;
    }

    public void value(Number value) throws IOException {
        if (value == null) {
            nullValue();
            return;
        }
        // Tests through doubleValue so every Number type is covered; for example Float.NaN becomes
        // a NaN double and is refused. The text written is the Number's own toString.
        double d = value.doubleValue();
        if (!lenient && (Double.isNaN(d) || Double.isInfinite(d)))
            throw new IllegalArgumentException("JSON forbids NaN and infinities: " + value);
        beforeValue();
        out.write(value.toString());
    }

    /**
     * A long cannot be NaN or infinite, so no check precedes it.
     */
    public void value(long value) throws IOException {
        beforeValue();
        out.write(Long.toString(value));
    }

    public void value(boolean value) throws IOException {
        beforeValue();
        out.write(value ? "true" : "false");
    }

    public void value(Boolean value) throws IOException {
        if (value == null) {
            nullValue();
            return;
        }
        value(value.booleanValue());
    }

    private void open(int empty, char bracket) throws IOException {
        beforeValue();
        // Grows before pushing, so the write below stays in bounds: at depth 16 with length 16 the
        // array becomes 32 long.
        if (depth == scopes.length)
            scopes = Arrays.copyOf(scopes, depth * 2);
        // beforeValue has already run for the enclosing scope, so the bracket lands after any
        // comma or member name it wrote.
        scopes[depth++] = empty;
        out.write(bracket);
    }

    private void end(int empty, int nonempty, char bracket) throws IOException {
        int top = scopes[depth - 1];
        // Throws if a name is still pending or the bracket does not match the open scope; the
        // stack is left unchanged when it throws.
        if (deferredName != null || top != empty && top != nonempty)
            throw new IllegalStateException();
        depth--;
        out.write(bracket);
    }

    /* Writes the separator, and the waiting name, that go before the next value. */
    private void beforeValue() throws IOException {
        switch (scopes[depth - 1]) {
            case EMPTY_DOCUMENT:
                // A second top-level value meets NONEMPTY_DOCUMENT, which falls to the default
                // branch and throws.
                scopes[depth - 1] = NONEMPTY_DOCUMENT;
                break;
            case EMPTY_ARRAY:
                scopes[depth - 1] = NONEMPTY_ARRAY;
                break;
            case NONEMPTY_ARRAY:
                out.write(',');
                break;
            case EMPTY_OBJECT:
            case NONEMPTY_OBJECT:
                if (deferredName == null)
                    throw new IllegalStateException("Value inside an object without a name");
                // A comma goes only between members. The pending name is then written with a colon
                // and cleared, so the next value needs a new name.
                if (scopes[depth - 1] == NONEMPTY_OBJECT)
                    out.write(',');
                string(deferredName);
                out.write(':');
                deferredName = null;
                scopes[depth - 1] = NONEMPTY_OBJECT;
                break;
            default:
                throw new IllegalStateException("Document already complete or closed");
        }
    }

    private void string(String text) throws IOException {
        out.write('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int escape = ESCAPED.indexOf(c);
            if (escape >= 0)
                out.write(new char[] {'\\', ESCAPES.charAt(escape)});
            else if (c < 0x20)
                out.write(String.format("\\u%04x", (int) c));
            else
                out.write(c);
        }
        out.write('"');
    }
}
