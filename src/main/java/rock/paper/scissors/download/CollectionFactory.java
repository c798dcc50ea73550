/*
 * Builds a new, empty container whose type is set by the kind code given at construction. Codes 0
 * to 2 give maps, 3 an EntryMap, 4 and 5 sets, 6 a deque and 7 a list, and any other code a
 * ConcurrentSkipListMap.
 */
package rock.paper.scissors.download;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

public final class CollectionFactory implements ObjectFactory {
   public final int kind;
   
   public CollectionFactory(int kind)
   {
   	this.kind = kind;
   }
   
   @SuppressWarnings("unchecked")
   @Override
   public final Object create()
   {
   	switch (kind)
   	{
   		case 0:
   			return new ConcurrentHashMap();
   		case 1:
   			return new TreeMap();
      	case 2:
         	return new LinkedHashMap();
      	case 3:
      		return new EntryMap();
      	case 4:
      		return new TreeSet();
         case 5:
         	return new LinkedHashSet();
      	case 6:
      		return new ArrayDeque();
      	case 7:
      		return new ArrayList();
   		default:
   			return new ConcurrentSkipListMap();
   	}
   }
}
