package rock.paper.scissors.download;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A class representing an array type in JSON. 
 *
 * <p>An array is a list of {@link JsonElement}s each of which can be of a different type.
 * This is an ordered list, meaning that the order in which elements are added is
 * preserved.</p>
 */
public final class JsonArray extends JsonElement implements Iterable<JsonElement>  {
   /**
    * Keeps insertion order and allows duplicates and JsonNull entries.
    */
   public final ArrayList<JsonElement> elements = new ArrayList<>();
   
   /* Methods
     ================ */
   
   /**
    * Returns an iterator to navigate the elements of the array. Since the array is an
    * ordered list, the iterator navigates the elements in the order they were inserted.
    *
    * @return an iterator to navigate the elements of the array.
    */
   @Override
   public final Iterator<JsonElement> iterator() {
      return elements.iterator();
   }
   
   @Override
   public final boolean equals(Object object) {
      // Equality compares elements in order, so the same elements in a different order are not
      // equal. hashCode uses the same list.
      return object == this || object instanceof JsonArray
            && ((JsonArray) object).elements.equals(elements);
   }
   
   @Override
   public final int hashCode() {
      return elements.hashCode();
   }
}
