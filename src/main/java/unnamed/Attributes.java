/*
 * Holds a size, color, kind and flags value, all set together by the constructor and each read
 * back through its own getter.
 */
package unnamed;

public class Attributes {
   byte flags;
   byte color;
   byte kind;
   /**
    * The only constructor always overwrites this -1.
    */
   short size = -1;

   public Attributes(short size, byte color, byte kind, byte flags) {
      this.size = size;
      this.color = color;
      this.kind = kind;
      this.flags = flags;
   }

   public short getSize() {
      return this.size;
   }

   public byte getColor() {
      return this.color;
   }

   public byte getKind() {
      return this.kind;
   }

   public byte getFlags() {
      return this.flags;
   }
}
