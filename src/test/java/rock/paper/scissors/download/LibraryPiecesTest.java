/*
 * Tests that drive single pieces of the download library directly: the tree-building JSON writer,
 * the insertion-ordered EntryMap with its key and entry views, CollectionFactory,
 * ReflectiveInvoker, RandomAccessFileSource, MacUpdater and VersionParser. Each test builds the
 * object, pokes package-visible fields where needed and asserts on the state that results. Only
 * the file-source test touches disk, through the TemporaryFolder rule, which gives each test a
 * fresh folder and deletes it afterwards.
 */
package rock.paper.scissors.download;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LibraryPiecesTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    // JsonTreeWriter

    @Test
    public void treeWriterBuildsNestedTree() throws IOException {
        // The calls are name, value, name, then an array of a long and a boolean. The tree must
        // keep the members in the order they were written.
        JsonTreeWriter writer = new JsonTreeWriter();
        writer.beginObject();
        writer.name("name");
        writer.value("pack");
        writer.name("parts");
        writer.beginArray();
        writer.value(1L);
        writer.value(true);
        writer.endArray();
        writer.endObject();
        writer.close();

        // After endObject the finished root is in product, and an object's members sit in an
        // EntryMap.
        EntryMap members = ((JsonObject) writer.product).members;
        assertEquals(Arrays.asList("name", "parts"), new ArrayList<Object>(members.keySet()));
        assertEquals(new JsonPrimitive("pack"), members.get("name"));
        JsonArray parts = (JsonArray) members.get("parts");
        assertEquals(Arrays.asList(new JsonPrimitive(1L), new JsonPrimitive(true)), parts.elements);
    }

    @Test
    public void treeWriterDropsNullMember() {
        JsonTreeWriter writer = new JsonTreeWriter();
        writer.beginObject();
        writer.name("gone");
        writer.nullValue();
        writer.endObject();
        assertFalse(((JsonObject) writer.product).members.containsKey("gone"));
    }

    @Test
    public void treeWriterKeepsNullMemberWithSerializeNulls() {
        JsonTreeWriter writer = new JsonTreeWriter();
        // With serializeNulls the null is stored as the JsonNull.INSTANCE singleton.
        writer.serializeNulls = true;
        writer.beginObject();
        writer.name("kept");
        writer.value((String) null);
        writer.endObject();
        assertEquals(JsonNull.INSTANCE, ((JsonObject) writer.product).members.get("kept"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void treeWriterRefusesNaN() {
        // A strict writer rejects NaN with IllegalArgumentException, while the lenient one below
        // stores it as a primitive.
        new JsonTreeWriter().value(Double.NaN);
    }

    @Test
    public void treeWriterStoresNaNWhenLenient() {
        JsonTreeWriter writer = new JsonTreeWriter();
        writer.lenient = true;
        writer.value(Double.NaN);
        assertEquals(new JsonPrimitive(Double.NaN), writer.product);
    }

    @Test(expected = IOException.class)
    public void treeWriterCloseBeforeEndThrows() throws IOException {
        JsonTreeWriter writer = new JsonTreeWriter();
        writer.beginArray();
        writer.close();
    }

    // MapViewSet over EntryMap

    private static EntryMap abc() {
        // Keys go in as c, a, b, out of alphabetical order, so insertion order can be told apart
        // from sorted order.
        EntryMap map = new EntryMap();
        map.put("c", 3);
        map.put("a", 1);
        map.put("b", 2);
        return map;
    }

    @Test
    public void viewsIterateInInsertionOrder() {
        EntryMap map = abc();
        // Putting an existing key changes its value but keeps its first position. Mode 1 views
        // keys and mode 0 views entries.
        map.put("c", 30);
        assertEquals(Arrays.asList("c", "a", "b"), new ArrayList<Object>(new MapViewSet(map, 1)));
        Iterator entries = new MapViewSet(map, 0).iterator();
        Map.Entry first = (Map.Entry) entries.next();
        assertEquals("c", first.getKey());
        assertEquals(30, first.getValue());
    }

    @Test
    public void entryViewContainsAndRemovesMatchingEntry() {
        EntryMap map = abc();
        MapViewSet entries = new MapViewSet(map, 0);
        // The entry view matches key and value together: ("a", 9) is not removed even though key a
        // exists, while ("a", 1) is.
        assertTrue(entries.contains(new SimpleEntry<>("a", 1)));
        assertFalse(entries.remove(new SimpleEntry<>("a", 9)));
        assertTrue(entries.remove(new SimpleEntry<>("a", 1)));
        assertFalse(map.containsKey("a"));
        assertEquals(2, entries.size());
    }

    @Test
    public void keyViewRemoveAndClearActOnMap() {
        EntryMap map = abc();
        MapViewSet keys = new MapViewSet(map, 1);
        assertTrue(keys.remove("b"));
        // remove(null) is false because the map has no null key; the remaining keys keep their
        // order, c then a.
        assertFalse(keys.remove(null));
        assertEquals(Arrays.asList("c", "a"), new ArrayList<Object>(keys));
        // Clearing the view empties the map behind it.
        keys.clear();
        assertTrue(map.isEmpty());
    }

    // CollectionFactory

    @Test
    public void collectionFactoryGivesEachKind() {
        // The int picks the kind: 1 gives TreeMap, 3 EntryMap, 6 ArrayDeque and -1
        // ConcurrentSkipListMap.
        assertTrue(new CollectionFactory(1).create() instanceof TreeMap);
        assertTrue(new CollectionFactory(3).create() instanceof EntryMap);
        assertTrue(new CollectionFactory(6).create() instanceof ArrayDeque);
        assertTrue(new CollectionFactory(-1).create() instanceof ConcurrentSkipListMap);
    }

    // ReflectiveInvoker

    public static String describe(Class type, int n) {
        // Must be public for getMethod to find it and static so the invoker can call it without a
        // receiver.
        return type.getSimpleName() + n;
    }

    @Test(expected = UnsupportedOperationException.class)
    public void invokerRefusesInterface() throws Exception {
        // Handing an interface type to handle throws UnsupportedOperationException.
        new ReflectiveInvoker(getClass().getMethod("describe", Class.class, int.class), 1)
                .handle(Runnable.class);
    }

    @Test
    public void invokerCallsStaticMethod() throws Exception {
        // The stored 7 becomes the second argument, so handle(String.class) gives "String" + 7 =
        // "String7".
        ReflectiveInvoker invoker =
                new ReflectiveInvoker(getClass().getMethod("describe", Class.class, int.class), 7);
        assertEquals("String7", invoker.handle(String.class));
    }

    // RandomAccessFileSource

    @Test
    public void fileSourceReadsFromRecordOffset() throws IOException {
        File file = temp.newFile();
        // With content 0123456789 and offset 6, a 3-byte read returns bytes 6 to 8, "678".
        Files.write(file.toPath(), "0123456789".getBytes("US-ASCII"));
        CentralDirectoryRecord record = new CentralDirectoryRecord();
        record.offset = 6;
        RandomAccessFileSource source = new RandomAccessFileSource(file);
        source.open(record);
        byte[] buf = new byte[3];
        assertEquals(3, source.read(buf));
        assertEquals("678", new String(buf, "US-ASCII"));
        source.close();
    }

    // MacUpdater

    @Test
    public void macUpdaterFeedsAllButTail() throws Exception {
        SecretKeySpec key = new SecretKeySpec("secret".getBytes("US-ASCII"), "HmacSHA256");
        // The data is bytes 0 to 39. updateMacExcludingTail(4) must feed only the first 36 into
        // the MAC and leave the buffer empty, so the result equals a MAC computed directly over
        // copyOf(data, 36).
        byte[] data = new byte[40];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        MacUpdater updater = new MacUpdater("HmacSHA256");
        updater.mac.init(key);
        updater.buffer.write(data);
        updater.updateMacExcludingTail(4);

        Mac direct = Mac.getInstance("HmacSHA256");
        direct.init(key);
        assertArrayEquals(direct.doFinal(Arrays.copyOf(data, 36)), updater.mac.doFinal());
        assertEquals(0, updater.buffer.size());
    }

    // VersionParser

    @Test
    public void versionParserStoresMajorVersion() {
        final ReporterConfig config = new ReporterConfig();
        // The anonymous subclass supplies getInfo so that parseVersion writes into config.
        // "v2.10.3-beta" must give major version 2 despite the leading v and the suffix.
        new VersionParser() {
            @Override
            public ReporterConfig getInfo() {
                return config;
            }
        }.parseVersion("v2.10.3-beta");
        assertEquals(2, config.majorVersion);
    }
}
