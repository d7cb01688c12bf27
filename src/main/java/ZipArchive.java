/*
 * Unpacks zip bytes into an in-memory map from lower-cased entry name to contents, then serves
 * lookups by name in any case. Names differing only in case collide, the later entry replacing the
 * earlier.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class ZipArchive {

    private HashMap<String, byte[]> entries;

    ZipArchive() {
        this.entries = new HashMap<String, byte[]>();
    }

    // Decompress the zip file, flatten into memory
    void extractZip(byte[] data) {
        try {
            ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(data));
            ZipEntry entry;

            // read entries one at a time
            while ((entry = zin.getNextEntry()) != null) {
                // zin.read returns -1 at the end of the current entry, not the archive, so each
                // entry gets its own buffer; directory entries end up as empty arrays.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int len;
                // stream the entry's bytes
                while ((len = zin.read(buf)) != -1)
                    out.write(buf, 0, len);
                // key = lower-cased entry name
                entries.put(entry.getName().toLowerCase(), out.toByteArray());
            }

            zin.close();
        } catch (IOException e) {
            // An IOException stops extraction; entries read before it stay in the map.
            e.printStackTrace();
        }
    }

    // Retrieve file
    byte[] getEntry(String name) {
        // Returns null for an unknown name; a null name throws NullPointerException.
        return entries.get(name.toLowerCase());
    }
}
