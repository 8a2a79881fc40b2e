/*
 * Holds one short value, narrowing ints passed to setValue and widening the value back through
 * getCount.
 */
package unnamed;

public class ShortValue extends Record2 {
   public short value = 0;

   public ShortValue(short value) {
      this.value = value;
   }

   public void setValue(int newValue) {
      // Keeps the low 16 bits, so 70000 becomes 4464.
      this.value = (short)newValue;
   }

   public int getValue() {
      // Returns the constant 3 whatever the stored value.
      return 3;
   }

   public int getCount() {
      return this.value;
   }

   public String toString() {
      return String.valueOf(this.value);
   }
}
