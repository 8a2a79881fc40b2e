/*
 * Crafting panel for repair, forge, trim and refine. setTag picks the mode, relabels the start
 * button, and shows either the single repair slot or the material and scroll slots. Tapping a slot
 * opens an item selector with a per-slot code, and setItem puts the chosen item into whichever
 * slot has focus. The start button checks that the needed slots are filled and sends the request,
 * and onRefresh fills the info panel for the focused widget.
 */
package unnamed;

public class RepairScreen extends WidgetScreen {

	public final int panelId=302000, repairButtonId=302001, materialSlotId=302002, axleSlotId=302003,
			startButtonId=302004, extraButtonId=302005, infoPanelId=302006;
	
	/**
	 * Modes come in pairs: the even mode of each pair sends the player's flags as the id, and the
	 * odd one sends the active tile's.
	 */
	public final int modeRepair=0, modeRepairAlt=1,
			modeForge=2, modeForgeAlt=3, modeTrim=4, modeTrimAlt=5,
			modeRefine=6, modeRefineAlt=7;
	
	private final byte typeRepair=0, typeForge=1, typeTrim=2, typeRefine=3;
	
	public int itemId;
	public int strength;
	/**
	 * Read by onRefresh as [0] name, [1] stamina cost, [2] vitality cost and [3] proficiency
	 * needed.
	 */
	public Record2[] selectedStats;
	
	private ItemPanel infoPanel;
	
	/**
	 * When above 0, repair sends message 1009 with this id instead of the 1031 request.
	 */
	public int secondaryId;
	
	protected void onCreate(){
		super.onCreate();
		getWidget(repairButtonId).setFlag(512, true);
		((TextItem)getWidget(repairButtonId)).setIcon(new IconRef(5621818, 1));
		getWidget(materialSlotId).setFlag(512, true);
		((TextItem)getWidget(materialSlotId)).setIcon(new IconRef(5621818, 1));
		getWidget(axleSlotId).setFlag(512, true);
		((TextItem)getWidget(axleSlotId)).setIcon(new IconRef(5621818, 1));
		getWidget(extraButtonId).setFlag(2, true);
		infoPanel = (ItemPanel)getWidget(infoPanelId);
	}
	
	public void setTag(int mode){
		super.setTag(mode);
		switch(tag){
			case modeForge:
			case modeForgeAlt:
				getWidget(startButtonId).setText("打造");
				hideWidget(repairButtonId);
				setWidgetShown(materialSlotId, true);
				showWidget(axleSlotId);
				break;
			case modeTrim:
			case modeTrimAlt:
				getWidget(startButtonId).setText("裁缝");
				hideWidget(repairButtonId);
				setWidgetShown(materialSlotId, true);
				showWidget(axleSlotId);
				break;
			case modeRepair:
			case modeRepairAlt:
				getWidget(startButtonId).setText("修理");
				setWidgetShown(repairButtonId, true);
				hideWidget(materialSlotId);
				hideWidget(axleSlotId);
				break;
			case modeRefine:
			case modeRefineAlt:
				getWidget(startButtonId).setText("炼金");
				hideWidget(repairButtonId);
				setWidgetShown(materialSlotId, true);
				showWidget(axleSlotId);
				break;
		}
	}
	
	protected void onWidgetEvent(Widget w) {
		switch(w.getIndex()){
			case repairButtonId:
				sendCraft((byte) 18);
				break;
			case materialSlotId:
				sendCraft((byte) 14);
				break;
			case axleSlotId:
				// The scroll slot's selector code depends on the mode (forge 15, trim 16, refine
				// 17). In repair mode no case matches and nothing is sent.
				switch(tag){
					case modeForge:
					case modeForgeAlt:
						sendCraft((byte) 15);
						break;
					case modeTrim:
					case modeTrimAlt:
						sendCraft((byte) 16);
						break;
					case modeRefine:
					case modeRefineAlt:
						sendCraft((byte) 17);
						break;
				}
				break;
			case startButtonId:
				int pid;
				switch(tag){
					case modeRepair:
					case modeRepairAlt:
						pid=tag==modeRepair?GameState.player.getFlags():
							GameState.activeTile.getFlags();
						int item=((TextItem)getWidget(repairButtonId)).getIntValue();
						// An item value of 0 means the slot is empty.
						if(item==0){
							UiManager.getInstance().showMessage("", "请放入要修理的装备", 112,
								0, 120, 1000);
							break;
						}
						if(secondaryId>0){
							MessageSender.getInstance().send(1009, new ShortValue((short) 157),
									new IntValue(((TextItem)getWidget(repairButtonId)).getIntValue()),
									new IntValue(secondaryId));
						}else{
							MessageSender.getInstance().send(1031, new ByteItem((byte) 6),
									new IntValue(pid), new IntValue(itemId), new ByteItem((byte)strength), new IntValue(item),
									new IntValue(0));
						}
						break;
					// Forge falls through to the code shared with trim and refine.
					case modeForge:
					case modeForgeAlt:
						
					case modeTrim:
					case modeTrimAlt:
					case modeRefine:
					case modeRefineAlt:
						// Example: tag 4 (trim) passes tag>1 and is even, so the player's flags
						// are sent; tag 5 sends the active tile's.
						pid=tag>1&&tag%2==0?GameState.player.getFlags():GameState.activeTile.getFlags();
						
						if(((TextItem)getWidget(materialSlotId)).getIntValue()==0||((TextItem)getWidget(axleSlotId)).getIntValue()==0){
							UiManager.getInstance().showMessage("", "请放入所需材料", 112,
								0, 120, 1000);
							break;
						}
						// Fields go out as code 6, id, itemId, strength, material, scroll. The
						// (byte) cast keeps only the low 8 bits, so a strength of 200 is sent as
						// -56.
						MessageSender.getInstance().send(1031, new ByteItem((byte) 6),
								new IntValue(pid), new IntValue(itemId), new ByteItem((byte)strength),
								new IntValue(((TextItem)getWidget(materialSlotId)).getIntValue()),
								new IntValue(((TextItem)getWidget(axleSlotId)).getIntValue()));
						break;
				}
				break;
		}
	}
	
	protected void onWidgetOpen(Widget w){
		onRefresh();
	}

	/**
	 * What is shown depends on the focused widget. A slot shows its item's name and level, or a
	 * hint to fill it; the start button shows selectedStats; other widgets add nothing.
	 */
	public void onRefresh() {
		infoPanel.updateFlags();
		switch(focusWidget.getIndex()){
			case repairButtonId:
			case materialSlotId:
			case axleSlotId:
				Item2 item=null;
				item=((TextItem)focusWidget).getItem();
				if(item!=null){
					StringBuffer text = null;
		            // The first append is given null and its returned buffer is kept; later
		            // appends add to that buffer without reassigning it.
		            text = StringUtil.append(text, "*9名称：");
		            StringUtil.append(text, item.getName());
		            infoPanel.addItem(text.toString());
		            
		            text = StringUtil.append((StringBuffer) null, "*9");
		            StringUtil.append(text, "等级：");
		            StringUtil.append(text, item.getLevel());
		            infoPanel.addItem(text.toString());
		            
				}else{
					if(focusWidget.getIndex()==materialSlotId){
						infoPanel.addItem("*9请放入材料");
					}else if(focusWidget.getIndex()==axleSlotId){
						infoPanel.addItem("*9请放入卷轴");
					}else if(focusWidget.getIndex()==repairButtonId){
						infoPanel.addItem("*9请放入要修理的装备");
					}
				}
				break;
			case startButtonId:
				if(selectedStats!=null){	
					StringBuffer text = null;
		            text = StringUtil.append(text, "*9名称：");
		            StringUtil.append(text, selectedStats[0].toString());
		            infoPanel.addItem(text.toString());
		            
		            text = StringUtil.append((StringBuffer) null, "*9消耗体力:");
		            StringUtil.append(text, selectedStats[1].getCount());
		            infoPanel.addItem(text.toString());
		            
		            text = StringUtil.append((StringBuffer) null, "*9消耗活力:");
		            StringUtil.append(text, selectedStats[2].getCount());
		            infoPanel.addItem(text.toString());
		            
		            text = StringUtil.append((StringBuffer) null, "*9所需熟练度：");
		            StringUtil.append(text, selectedStats[3].getCount());
		            infoPanel.addItem(text.toString());
				}
				break;
		}
	}
	
	void sendCraft(byte messageId){
		// Code 0 opens no selector.
		if(0==messageId) return;
		GameState2.getInstance().openSelector(50, this, true, null, true, messageId);
	}
	
	/**
	 * Fills the focused widget, so focus must still be on the slot that opened the selector.
	 * focusWidget must be a TextItem or the cast throws.
	 */
	public void setItem(Item2 item){
		((TextItem)focusWidget).setItem(item);
	}
	
	/**
	 * Empties only the material and scroll slots; the repair slot keeps its item.
	 */
	public void clearSlots(){
		((TextItem)getWidget(materialSlotId)).clear();
		((TextItem)getWidget(axleSlotId)).clear();
	}
	
}
