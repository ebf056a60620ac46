/*
 * Round-trips two serializers under Robolectric. ZipEntryInfo writes itself to bytes. Subclasses
 * of MySer write their @Ser fields as name=value text, to a file, to JSON and to a map. Each test
 * fills an instance, writes it, reads it into a fresh one and checks every field. Input is also
 * refused when its bytes come from another version(), are empty or are cut short, or when a number
 * will not parse.
 */
package core.meta.metaapp.common.serialize.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tencent.ados.ZipEntryInfo;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SerializersTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    static class Settings extends MySer {
        @Ser String name;
        @Ser int count;
        @Ser long size;
        @Ser boolean on;
        @Ser double ratio;
        @Ser Integer boxed;
        String notSer = "skip";
    }

    /**
     * Differs only in version(), which returns 1. The bytes of a plain ZipEntryInfo therefore
     * count as another version, and deserialize gives false.
     */
    static class NextVersion extends ZipEntryInfo {
        @Override
        public int version() {
            return 1;
        }
    }

    private static ZipEntryInfo entry() {
        ZipEntryInfo info = new ZipEntryInfo();
        info.setName("lib/a.so");
        // Start 30, end 1030 and compressed size 990 are all distinct, so a value read back into
        // the wrong field fails the test.
        info.setStart(30);
        info.setEnd(1030);
        info.setCompressedSize(990);
        return info;
    }

    @Test
    public void zipEntryInfoRoundTripsThroughBytes() {
        ZipEntryInfo copy = new ZipEntryInfo();
        assertTrue(copy.deserialize(entry().serialize()));
        assertEquals("lib/a.so", copy.getName());
        assertEquals(30, copy.getStart());
        assertEquals(1030, copy.getEnd());
        assertEquals(990, copy.getCompressedSize());
    }

    @Test
    public void bytesOfAnotherVersionEmptyOrCutShortAreRefused() {
        byte[] bytes = entry().serialize();
        assertFalse(new NextVersion().deserialize(bytes));
        assertFalse(new ZipEntryInfo().deserialize(new byte[0]));
        // Dropping the last three bytes cuts into the last field written. Reading must fail rather
        // than fill that field with a partial value.
        assertFalse(new ZipEntryInfo().deserialize(Arrays.copyOf(bytes, bytes.length - 3)));
    }

    private static Settings filled() {
        Settings settings = new Settings();
        settings.name = "demo";
        settings.count = 7;
        // 1L << 40 is 1,099,511,627,776, which is beyond int range, so a size that passed through
        // an int would not come back equal.
        settings.size = 1L << 40;
        settings.on = true;
        // 0.25 is exact in binary, which is why assertFilled can compare it with a delta of 0.
        settings.ratio = 0.25;
        return settings;
    }

    private static void assertFilled(Settings settings) {
        assertEquals("demo", settings.name);
        assertEquals(7, settings.count);
        assertEquals(1L << 40, settings.size);
        assertTrue(settings.on);
        assertEquals(0.25, settings.ratio, 0);
        // boxed is never set in filled(), so a round trip must not turn it into 0.
        assertNull(settings.boxed);
    }

    @Test
    public void mySerRoundTripsThroughTextAndFile() {
        Settings fromText = new Settings();
        assertTrue(fromText.deserialize(filled().serialize()));
        assertFilled(fromText);

        // The conf folder does not exist yet. serialize(file) must create it, or the write and the
        // later read would fail.
        File file = new File(temp.getRoot(), "conf/settings.txt");
        assertTrue(filled().serialize(file));
        Settings fromFile = new Settings();
        assertTrue(fromFile.deserialize(file));
        assertFilled(fromFile);
    }

    @Test
    public void valueKeepsEqualsSignsAndABadNumberStops() {
        Settings settings = new Settings();
        // Only the first '=' splits the key from the value, so the value keeps the rest: b=c.
        assertTrue(settings.deserialize("name=b=c"));
        assertEquals("b=c", settings.name);
        // The bad count stops reading and gives false, so the name line after it is never applied.
        // Name still holds b=c from the call before, which shows that deserialize does not reset
        // fields.
        assertFalse(settings.deserialize("count=seven\nname=after"));
        assertEquals("b=c", settings.name);
    }

    @Test
    public void jsonLeavesNullsOutMapKeepsThemAndEatSetsFields() throws Exception {
        Settings settings = filled();
        JSONObject json = settings.toJson();
        // A null field is left out of the JSON, while toMap keeps its key with a null value.
        assertFalse(json.has("boxed"));
        assertFalse(json.has("notSer"));
        assertTrue(settings.toMap().containsKey("boxed"));
        assertNull(settings.toMap().get("boxed"));

        Settings eaten = new Settings();
        // boxed is absent from the JSON, so eat leaves it null and assertFilled still holds.
        assertTrue(eaten.eat(json));
        assertFilled(eaten);
    }
}
