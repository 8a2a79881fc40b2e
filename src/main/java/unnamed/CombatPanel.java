package unnamed;

/**
 * Window 108: the panel that stays over the battle screen while auto battle (GameScene.dirty) runs.
 * The battle screen sets its tag again after every round, which refreshes the count of auto rounds
 * left (PetBattleScreen.getTurnTimer) in widget 108001. Widget 108002 or back ends auto battle, so
 * the battle menu comes back on the next round.
 */
public class CombatPanel extends WidgetScreen {
    public final int roundsId = 108001;
    public final int cancelId = 108002;

    protected void onCreate() {
        super.onCreate();
        setFocus(cancelId);
        // The count is filled in at creation, not only on the first setTag.
        onRefresh();
    }

    public void setTag(int tag) {
        super.setTag(tag);
        onRefresh();
    }

    public void onRefresh() {
        PetBattleScreen battle = (PetBattleScreen) UiManager.getInstance().getScreen(24);
        // While battle screen 24 is not open, widget 108001 keeps its last text.
        if (battle != null) {
            ((TextItem) getWidget(roundsId)).setText(String.valueOf(battle.getTurnTimer()));
        }
    }

    protected void onWidgetEvent(Widget widget) {
        if (widget.getIndex() == cancelId) {
            stopAuto();
        }
    }

    protected void onBackKey() {
        stopAuto();
    }

    /**
     * The cancel widget and the back key both end auto battle here, so the two always behave the
     * same.
     */
    private void stopAuto() {
        GameScene.dirty = false;
        closeScreen();
    }
}
