/*
 * Stores and reads single strings in MIDP record stores by record id. read scans the store's ids
 * for an exact match and decodes that record with readUTF. writeRecordString opens or creates the
 * store, overwrites the record with that id if present and otherwise appends a new one.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class RecordStoreUtil {
    public static String read(String file,int index) {
        RecordStore rs = null;
        RecordEnumeration re = null;
        int readIndex = index;
        boolean canRead = false ;
        try {
            // false means a missing store is not created; the exception that follows is caught and
            // null is returned.
            rs = RecordStore.openRecordStore(file, false);
            re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                readIndex = re.nextRecordId();
                if(readIndex==index) {
                    canRead = true;
                    break;
                }
            }
            if(canRead){
                byte[] raw = rs.getRecord(readIndex);
                ByteArrayInputStream bis = new ByteArrayInputStream(raw);
                DataInputStream dis = new DataInputStream(bis);
                // The record must hold writeUTF data, a 2-byte length and then modified UTF-8.
                String data = dis.readUTF();
                rs.closeRecordStore();
                dis.close();
                bis.close();
                rs = null;
                return data;
            }
        } catch (Exception e) {
        }

        // Reached when the id is absent or any step threw.
        return null;
    }


    public static void writeRecordString(String file,int index,  String data) throws Exception {
        RecordStore rs = null;
        RecordEnumeration re = null;
        int readIndex = index;
        boolean hasIndex = false ;
        try {
            rs = RecordStore.openRecordStore(file, true);
            re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                readIndex = re.nextRecordId();
                if(readIndex==index) {
                    hasIndex = true;
                    break;
                }
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeUTF(data);
            byte[] raw = bos.toByteArray();
            // When the id is absent, addRecord lets the store assign the id, so the data may not
            // land at index; in an empty store the first record gets id 1.
            if(hasIndex) {
                rs.setRecord(index, raw, 0, raw.length);
            } else {
                rs.addRecord(raw, 0, raw.length);
            }

            bos.close();
            dos.close();
            rs.closeRecordStore();
            rs = null;
        } catch (Exception t) {
            // Any failure is passed to the caller unchanged.
            throw t;
        }
    }
}
