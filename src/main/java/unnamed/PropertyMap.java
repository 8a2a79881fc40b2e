/*
 * Hashtable with helpers that box int and byte keys and keep stored enumerations for stepwise
 * walks. An Integer key and a Byte key never equal each other, so a value stored with putInt is
 * not found by getByte or containsByte.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public class PropertyMap extends Hashtable {
   protected Enumeration values;
   protected Enumeration keys;

   public PropertyMap() {
      super(5);
   }

   public PropertyMap copy() {
      // Gives a new map holding the same key and value objects. It also restarts this map's own
      // cursors, so nextValue and nextKey begin again afterwards.
      PropertyMap copy = new PropertyMap();
      int count = this.prepareIteration();

      for(int i = 0; i < count; ++i) {
         copy.put(this.keys.nextElement(), this.values.nextElement());
      }

      return copy;
   }

   public void putInt(int key, Object value) {
      this.put(new Integer(key), value);
   }

   public void putByte(byte key, Object value) {
      this.put(new Byte(key), value);
   }

   public void putObject(Object key, Object value) {
      this.put(key, value);
   }

   public Object getByte(byte key) {
      return this.get(new Byte(key));
   }

   public Object getInt(int key) {
      return this.get(new Integer(key));
   }

   public void removeInt(int key) {
      this.remove(new Integer(key));
   }

   public void removeByte(byte key) {
      this.remove(new Byte(key));
   }

   public void removeObject(Object key) {
      this.remove(key);
   }

   // resets the value and key enumerations used by nextValue and nextKey
   public int prepareIteration() {
      this.values = this.elements();
      this.keys = this.keys();
      return this.size();
   }

   // the cursor starts over once it has passed every entry (or was never prepared), so size()
   // calls of nextValue visit each value once
   public Object nextValue() {
      if (this.values == null || !this.values.hasMoreElements()) {
         this.values = this.elements();
      }
      return this.values.nextElement();
   }

   public Object nextKey() {
      // Like nextValue, this restarts after the last key or when no cursor was prepared. On an
      // empty map nextElement still throws.
      if (this.keys == null || !this.keys.hasMoreElements()) {
         this.keys = this.keys();
      }
      return this.keys.nextElement();
   }

   public boolean containsInt(int key) {
      return this.containsKey(new Integer(key));
   }

   public boolean containsByte(byte key) {
      return this.containsKey(new Byte(key));
   }
}
