package unnamed;

/**
 * Window 139: the main pet after a fusion. PetFusionPanel opens it with the main pet and its own
 * tag (0 幻化 with an assist pet, 1 打造 with a skill book); the pet's values are read from
 * GameState.units, where the server's answer leaves them.
 */
public class PetFusionResultPanel extends WidgetScreen {
   public final int titleId = 139001;
   public final int statsListId = 139002;
   Overlay pet;

   public void setPet(Overlay pet) {
      this.pet = pet;
   }

   public void setTag(int mode) {
      super.setTag(mode);
      // Refreshes at once, so setPet must come first or nothing is filled in.
      this.onRefresh();
   }

   public void onRefresh() {
      if (this.pet == null) {
         return;
      }

      // If several units share the pet's flags, the last one in GameState.units is shown; if none
      // does, the pet passed to setPet is shown.
      Overlay shown = this.pet;
      for(int i = 0; i < GameState.units.size(); ++i) {
         Overlay unit = (Overlay)GameState.units.elementAt(i);
         if (unit.getFlags() == this.pet.getFlags()) {
            shown = unit;
         }
      }

      // Tag 1 shows 打造; any other tag shows 幻化.
      this.getWidget(this.titleId).setText(this.tag == 1 ? "打造" : "幻化");
      ListView statsList = (ListView)this.getWidget(this.statsListId);
      statsList.setCell(new TextItem("主宠:" + shown.getName(), 0xFFFFFF), 0);
      statsList.setCell(new TextItem("等级：" + shown.getLevel(), 0xFFFFFF), 1);
      statsList.setCell(new TextItem("寿命：" + shown.getIntProperty((byte)56), 0xFFFFFF), 2);
   }
}
