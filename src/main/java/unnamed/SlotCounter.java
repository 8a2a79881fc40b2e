package unnamed;

/**
 * Points put on the five stats (力量, 体质, 灵力, 耐力, 敏捷) before they are sent. The counts
 * array is kept for the life of the counter: callers may hold it from getCounts, and reset clears
 * it in place.
 */
public class SlotCounter {
   short[] counts;

   public SlotCounter() {
      this.counts = new short[5];
   }

   public short[] getCounts() {
      return this.counts;
   }

   // The free points left once the pending counts are taken from the given pool.
   public int remainingAfter(int points) {
      for(int i = 0; i < this.counts.length; ++i) {
         points -= this.counts[i];
      }

      return points;
   }

   public boolean hasAny() {
      for(int i = 0; i < this.counts.length; ++i) {
         if (this.counts[i] != 0) {
            return true;
         }
      }

      return false;
   }

   public void reset() {
      for(int i = 0; i < this.counts.length; ++i) {
         this.counts[i] = 0;
      }
   }

   public int getCount(int index) {
      return this.counts[index];
   }

   /**
    * The index must be 0 to 4 (one per stat). Nothing else checks it, and the count is a short.
    */
   public void increment(int index) {
      ++this.counts[index];
   }

   public void decrement(int index) {
      --this.counts[index];
   }
}
