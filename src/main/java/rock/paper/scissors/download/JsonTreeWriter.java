/*
 * Builds an in-memory JSON element tree from streaming writer calls instead of writing text. Open
 * arrays and objects sit on a stack. Each value goes to the pending object member, to the top
 * array, or becomes the product when the stack is empty. Inside an object, name must come before
 * every value and is cleared once that value is added. close requires every container to be ended
 * first.
 */
package rock.paper.scissors.download;

import java.io.IOException;
import java.util.ArrayList;

public final class JsonTreeWriter extends JsonWriter {
   public static final UnwritableWriter UNWRITABLE_WRITER = new UnwritableWriter();
   
   /* The JsonObject and JsonArray instances which make up the tree to build */
   public final ArrayList<JsonElement> stack = new ArrayList<>();
   /**
    * Stays JsonNull until a value is added while the stack is empty; a later top-level value
    * replaces it.
    */
   public JsonElement product = JsonNull.INSTANCE;
   
   /* Tracks the state of the writer to ensure that the operations happen in the right order */
   public String pendingName;
   
   /**
    * Pushed by close so the stack is never empty again, and name, endArray, endObject and every
    * later value then throw because the top is neither array nor object.
    */
   public static final JsonPrimitive SENTINEL_CLOSED = new JsonPrimitive("closed");
   
   /* Constructors
     ================ */
   
   public JsonTreeWriter() {
      super(UNWRITABLE_WRITER);
   }

   /* Builder methods
     =============== */
   
   @Override public final void flush() {
      // No-op
   }

   @Override public final void beginArray() {
      JsonArray array = new JsonArray();
      // Attached to its parent, or made the product, before it is pushed, so that later values
      // land inside it.
      addValue(array);
      stack.add(array);
   }

   @Override public final void endArray() {
      // Ending a container while a name still waits for its value is rejected, so name("a")
      // followed by endArray() throws.
      if (stack.isEmpty() || pendingName != null)
         throw new IllegalStateException();
      JsonElement element = peek();
      if (element instanceof JsonArray) {
         stack.remove(stack.size() - 1);
      } else {
         throw new IllegalStateException();
      }
   }

   @Override public final void beginObject() {
      JsonObject object = new JsonObject();
      addValue(object);
      stack.add(object);
   }

   @Override public final void endObject() {
      if (stack.isEmpty() || pendingName != null)
         throw new IllegalStateException();
      JsonElement element = peek();
      if (element instanceof JsonObject) {
         stack.remove(stack.size() - 1);
      } else {
         throw new IllegalStateException();
      }
   }

   @Override public final void close() throws IOException {
      if (!stack.isEmpty())
         throw new IOException("Incomplete document");
      stack.add(SENTINEL_CLOSED);
   }

   @Override public final void name(String pendingName) {
      if (stack.isEmpty() || this.pendingName != null)
         throw new IllegalStateException();
      
      JsonElement element = peek();
      if (element instanceof JsonObject) {
         this.pendingName = pendingName;
      } else {
         throw new IllegalStateException();
      }
   }

   @Override public final void value(String value) {
      if (value == null) {
         addValue(JsonNull.INSTANCE);
      } else {
         addValue(new JsonPrimitive(value));
      }
   }
   
   @Override public final JsonWriter nullValue() {
      addValue(JsonNull.INSTANCE);
      return this;
   }
   
   @Override public final void value(Number value) {
      if (value == null) {
         addValue(JsonNull.INSTANCE);
         return;
      }
      
      // Only non-lenient mode rejects NaN and infinities; lenient mode stores them unchanged.
      if (!lenient) {
         double d = value.doubleValue();
         if (Double.isNaN(d) || Double.isInfinite(d))
            throw new IllegalArgumentException("JSON forbids NaN and infinities: " + value);
      }
      
      addValue(new JsonPrimitive(value));
   }
   
   @Override public final void value(long value) {
      addValue(new JsonPrimitive(value));
   }
   
   @Override public final void value(boolean value) {
      addValue(new JsonPrimitive(value));
   }
   
   @Override public final void value(Boolean value) {
      if (value == null) {
         addValue(JsonNull.INSTANCE);
         return;
      }
      addValue(new JsonPrimitive(value));
   }
   
   /* Helpers
     ======= */
   
   public final void addValue(JsonElement value) {
      if (pendingName != null) {
         // A null under a pending name is dropped unless serializeNulls is set, but the name is
         // still cleared. The cast holds because name sets pendingName only while an object is on
         // top.
         if (!(value instanceof JsonNull) || serializeNulls) {
            JsonObject jsonObject = (JsonObject) peek();
            jsonObject.members.put(pendingName, value);
         }
         pendingName = null;
      } else if (stack.isEmpty()) {
         product = value;
      } else {
         JsonElement jsonArray = peek();
         // Inside an object, a value given without a preceding name reaches this check and throws.
         if (jsonArray instanceof JsonArray) {
            ((JsonArray)jsonArray).elements.add(value);
         } else {
            throw new IllegalStateException();
         }
      }
   }
   
   public final JsonElement peek() {
      return stack.get(stack.size() - 1);
   }
}
