package unnamed;

/**
 * The player's skills (window 31): list 31001 shows each skill the player has learnt
 * (GameState.eventsA) as an icon cell and a name cell, two cells per row.
 */
public class SkillPanel extends WidgetScreen {
    public final int skillListId = 31001;

    protected void onCreate() {
        super.onCreate();
        onRefresh();
    }

    public void onRefresh() {
        ListView list = (ListView) getWidget(31001);
        list.clear();
        // A null eventsA is read as no skills, so the list is only cleared.
        int count = GameState.eventsA == null ? 0 : GameState.eventsA.size();
        // Two cells per skill: the icon at even index 2i and the name at 2i + 1. For example, 3
        // skills fill cells 0 to 5.
        list.expandToFit(count * 2);
        for (int i = 0; i < count; ++i) {
            PetData skill = (PetData) GameState.eventsA.elementAt(i);
            TextItem icon = new TextItem("", 0);
            icon.setIcon(skill.buildCard(false));
            list.setCell(icon, 2 * i);
            list.setCell(new TextItem(skill.getName(), GameText.colorValues[9]), 2 * i + 1);
        }
    }
}
