package unnamed;

/**
 * The battle units of the current battle, keyed by unit id (PetBattleScreen). The battle's unit
 * messages put each unit with entries.putInt(id, unit).
 */
public class Registry {
   private static Registry instance;
   public UnitMap entries = new UnitMap();

   public static Registry getInstance() {
      // Created on first call; every later call returns the same registry, so units stay until
      // removed.
      if(instance == null) {
         instance = new Registry();
      }

      return instance;
   }

   /**
    * next() walks the units round and round: after the last one it starts again at the first, so
    * size() calls visit each unit once.
    */
   public static class UnitMap extends PropertyMap {
      public Object get(int id) {
         // Looks up with the same int key that putInt stored.
         return this.getInt(id);
      }

      public Object next() {
         // Starts a fresh enumeration on the first call and after the last unit, which gives the
         // round-robin walk.
         if(this.values == null || !this.values.hasMoreElements()) {
            this.values = this.elements();
         }

         return this.values.nextElement();
      }
   }
}
