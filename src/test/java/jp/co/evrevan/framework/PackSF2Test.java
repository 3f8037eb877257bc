/*
 * Checks PackSF2 packing. Packs written by PutFiles parse back with the same key "packkey", one
 * reader can parse a one-file pack and then a five-file pack, and a file added with null data is
 * left out of the pack.
 */
package jp.co.evrevan.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PackSF2Test {
    /**
     * The arguments must come in name and value pairs; the loop reads index i + 1 for each i.
     */
    private static byte[] pack(String... namesAndValues) {
        PackSF2 pack = new PackSF2("packkey");
        for (int i = 0; i < namesAndValues.length; i += 2) {
            pack.addFile(namesAndValues[i], namesAndValues[i + 1]);
        }
        return pack.PutFiles();
    }

    @Test
    public void oneObjectParsesSecurePacksOfDifferentFileCounts() {
        PackSF2 reader = new PackSF2("packkey");
        assertTrue(reader.parsePackdata(pack("uuid", "one")));
        assertTrue(reader.parsePackdata(pack("a", "1", "b", "22", "c", "333", "d", "4444", "e", "55555")));

        // Only the second pack's names are listed, so each parse replaces the file list from the
        // one before.
        assertArrayEquals(new String[] { "a", "b", "c", "d", "e" }, reader.getFilelist());
        assertEquals("333", reader.getPackDataString("c"));
    }

    @Test
    public void aFileAddedWithoutDataIsLeftOutOfThePack() {
        PackSF2 writer = new PackSF2("packkey");
        writer.addFile("gone", (byte[]) null);
        writer.addFile("kept", "value");
        PackSF2 reader = new PackSF2("packkey");

        assertTrue(reader.parsePackdata(writer.PutFiles()));
        assertArrayEquals(new String[] { "kept" }, reader.getFilelist());
        assertEquals("value", reader.getPackDataString("kept"));
    }
}
