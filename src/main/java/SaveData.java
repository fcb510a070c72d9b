/*
 * Keeps progress, total play time, a saved room code and settings as int records in one RMS record
 * store. The first byte of each record tags its type: 1 progress, 2 saved room, 3 time, 4
 * settings. Static fields cache the values, with -1 meaning not yet read. Getters load a value on
 * first use, and setters update the cache and write it to the store at once. A missing store or
 * record reads as -1, which the getters turn into 0, or into 1 for settings.
 */
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SaveData {

    static int roomProgress = -1;
    static int totalTime = -1;
    static int savedRoom = -1;
    static int spare = -1;
    static int settings = -1;
    
    public static void setRoomProgress(int n) {
        roomProgress = n;
        writeRecord((byte) 1, roomProgress);
    }

    public static int getRoomProgress() {
        if (roomProgress == -1) {
            roomProgress =
                    readRecord((byte) 1);
        }
        if (roomProgress < 0) {
            roomProgress = 0;
        }
        return roomProgress;
    }

    public static int getTotalTime() {
        if (totalTime == -1) {
            totalTime =
                    readRecord((byte) 3);
        }
        if (totalTime < 0) {
            totalTime = 0;
        }
        return totalTime;
    }
    
    public static void setTotalTime(int n) {
        totalTime = n;
        writeRecord((byte) 3, totalTime);
    }

    public static void setSavedRoom(int n) {
        savedRoom = n;
        writeRecord((byte) 2, savedRoom);
    }
    
    public static void setSettings(int n) {
        // An unchanged value does not open the record store at all.
        if (settings == n) {
            return;
        }
        settings = n;
        writeRecord((byte) 4, settings);
    }
    
    public static int getSettings() {
        if (settings == -1) {
            settings =
                    readRecord((byte) 4);
            if (settings == -1) {
                settings = 1;
            }
        }
        return settings;
    }

    public static int getSavedRoom() {
        return 0;
    }


    private static void writeRecord(byte index, int value) {
        try {
            byte[] data = new byte[5];
            int recId = 0;
            boolean found = false;
            
            // Opening with create set to true makes the store on the first save. The loop then
            // looks for the record whose type byte matches.
            RecordStore rs = RecordStore.openRecordStore("Flappy", true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);

            // První bajt dat indikuje typ záznamu
            // Ostatní jsou čtyři bajty hodnoty, od nejnižšího
            
            while (re.hasNextElement()) {
                recId = re.nextRecordId();
                data = rs.getRecord(recId);
                if (data[0] == index) {
                    found = true;
                    break;
                }
            }

            // The buffer is rewritten in full in both cases, with the value stored low byte first;
            // 300 becomes type, 44, 1, 0, 0.
            data[0] = index;
            data[1] = (byte) value;
            data[2] = (byte) (value >> 8);
            data[3] = (byte) (value >> 16);
            data[4] = (byte) (value >> 24);

            if (found) {
                rs.setRecord(recId, data, 0, 5);
            } else {
                rs.addRecord(data, 0, 5);
            }
            rs.closeRecordStore();
        } catch (RecordStoreException ex) {
        }
    }

    private static int readRecord(byte index) {
        int value = -1;
        try {
            byte[] data = new byte[5];
            // Opening without create throws when no store exists yet; the catch then leaves the
            // result at -1.
            RecordStore rs = RecordStore.openRecordStore("Flappy", false);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                data = rs.getRecord(re.nextRecordId());
                if (data[0] == index) {
                    // Puts back together the low-byte-first value that writeRecord stores. The &
                    // 0xff stops sign extension, so the byte -56 counts as 200.
                    value = (data[1] & 0xff) + (data[2] & 0xff) * 256 +
                            (data[3] & 0xff) * 65536 + (data[4] & 0xff) * 16777216;
                    break;
                }
            }
            rs.closeRecordStore();
            return value;
        } catch (RecordStoreException ex) {
        }

        return value;
    }
}
