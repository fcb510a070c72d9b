import java.io.IOException;
import java.io.InputStream;

// Čte data ze zdrojů aplikace
class ResourceReader {

    private InputStream pIn = null; // proud bytu ze zdroje
    private String resourceName;

    // Vraci: chybovy kod, 0 = zadna chyba, 1 = zdroj nenalezen
    int open(String name) {
        resourceName = name;
        pIn = null;
        // Returns 1 when the resource is missing. pIn is then null, so read and close must not be
        // called.
        if ((pIn = getClass().getResourceAsStream(name)) == null) {
            return 1;
        }
        return 0;
    }

    // Vraci: 0..pocet nactenych bytu, -1 = chyba pri cteni
    int read(byte[] data, int offset, int length) {
        try {
            // Skips offset bytes from the current position, then fills data from index 0, not from
            // data[offset].
            pIn.skip(offset);
            // Returns -1 at end of stream as well, as InputStream.read does.
            return pIn.read(data, 0, length);
        } catch (IOException ioe) {
            return -1;
        }
    }

    // Vraci: 0 = bez chyby, -1 = chyba
    int close() {
        try {
            pIn.close();
            return 0;
        } catch (IOException ioe) {
            return -1;
        }
    }

}
