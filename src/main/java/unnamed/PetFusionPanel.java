/*
 * Lets the player place pets in a main slot and a second slot and combine them. Tag 0 fuses two
 * pets (幻化) after a confirmation dialog; tag 1 crafts with the main pet and a material item (打造).
 * An empty slot opens FeedPanel (screen 47) in action mode 9, and putPetInSlot, which takes a pet
 * into the highlighted slot, removes that screen again. Pets are told apart by their getFlags()
 * value. onRefresh redraws the stats list from mainPet, assistPet and gameState.selectedItem, and
 * each sent request closes this screen and opens result screen 139.
 */
package unnamed;

public class PetFusionPanel extends WidgetScreen {
	public final int titleId = 105001;
	public final int mainInfoId = 105002;
	public final int mainPetSlotId = 105003;
	public final int assistPetSlotId = 105004;
	public final int modeBarId = 105005;
	public final int skillBookId = 105007;
	public final int synthesizeButtonId = 105008;
	public final int petViewId = 105012;
	public final int statsListId = 105013;

	Overlay mainPet;
	Overlay assistPet;
	TextItem mainPetSlot;
	TextItem assistPetSlot;

	/**
	 * Matches by getFlags(), checking the main slot first, and returns null when neither slot
	 * holds the pet.
	 */
	public Overlay findPetById(int petId) {
		if(null != mainPet && petId == mainPet.getFlags())
			return mainPet;
		if(null != assistPet && petId == assistPet.getFlags())
			return assistPet;
		return null;
	}

	public void putPetInSlot(Overlay petArg2) {
		// A pet below level 30 is refused before anything changes. A pet already in the other slot
		// is also refused, so one pet can't fill both slots.
		if(petArg2.getLevel() < 30) {
			UiManager.getInstance().showMessage("宠物等级至少需要30级");
			return;
		}
		if(getWidget(mainPetSlotId).isHighlighted()) {
			if(null != this.assistPet && petArg2.getFlags() == assistPet.getFlags()) {
				UiManager.getInstance().showMessage("此宠物已放入副宠栏中");
				return;
			}
			mainPet = petArg2.copy();
			mainPetSlot.setSprite(petArg2.createSprite());
		}else if(assistPetSlot.isHighlighted()) {
			if(null != mainPet && petArg2.getFlags() == mainPet.getFlags()) {
				UiManager.getInstance().showMessage("此召宠物已放入主宠栏中");
				return;
			}
			assistPet = petArg2.copy();
			assistPetSlot.setSprite(petArg2.createSprite());
		}
		// Screen 47 is removed and request 1134 is sent with the pet's id even when neither slot
		// is highlighted.
		UiManager.getInstance().removeScreen(47);
		MessageSender.getInstance().send(1134, new ByteItem((byte)1), new IntValue(petArg2
				.getFlags()));
	}

	protected void onCreate() {
		super.onCreate();
		showTip(19);
		// The slot widgets are cached here, and putPetInSlot and the event handlers use them, so
		// those must only run after onCreate.
		mainPetSlot = (TextItem) getWidget(mainPetSlotId);
		assistPetSlot = (TextItem) getWidget(assistPetSlotId);
		getWidget(skillBookId).setFlag(2, true);
		getWidget(modeBarId).setFlag(8, true);
		mainPetSlot.setFlag(12, true);
		assistPetSlot.setFlag(12, true);
		((TextItem) getWidget(petViewId)).setIcon(new IconRef(5300000, 0));
		getWidget(statsListId).setFlag(832, true);
	}
	
	public void setTag(int mode) {
		super.setTag(mode);
		// Mode 0 hides the material bar. Mode 1 shows it and makes the second slot unselectable.
		// Both modes end by redrawing the stats.
		switch(mode) {
		case 0: {
			getWidget(synthesizeButtonId).setText("幻化");
			getWidget(mainInfoId).setText("副宠");
			getWidget(modeBarId).setVisible(false);
			break;
		}
		case 1: {
			getWidget(synthesizeButtonId).setText("打造");
			getWidget(mainInfoId).setText("技能书");
			assistPetSlot.setSelectable(false);
			getWidget(modeBarId).setVisible(true);
			((TextItem) getWidget(modeBarId)).setIcon(new IconRef(5621818, 1));
			break;
		}
		}
		onRefresh();
	}
	

	protected void onWidgetOpen(Widget widget) {
		if(mainPetSlotId == widget.getIndex() || assistPetSlotId == widget.getIndex() || modeBarId == widget.getIndex())
			onRefresh();
	}

	/**
	 * Empty slots show as blank text. Rows 0 and 1 hold the names, rows 2 and 4 the main pet's
	 * level and property 56 (labelled 寿命), and rows 3 and 5 the second pet's. In tag 1 only rows
	 * 0, 1, 2 and 4 are written; when the material bar is highlighted and a material is chosen,
	 * row 1 shows that material's name with no label.
	 */
	public void onRefresh() {
		String petName = "";
		String assistantPetName = "";
		String mainPetName = "";
		String mainPetLevel = "";
		String mainPetHp = "";
		String assistPetLevle = "";
		String assistPetHp = "";
		ListView statsList = (ListView) getWidget(statsListId);
		String sideLabel = "副宠:";
		if(mainPet != null) {
			mainPetName = mainPet.getName();
			mainPetLevel = mainPet.getLevel()+"";
			mainPetHp = mainPet.getIntProperty((byte)56)+"";
		}
		if(assistPet != null) {
			assistantPetName = assistPet.getName();
			assistPetLevle = assistPet.getLevel()+"";
			assistPetHp = assistPet.getIntProperty((byte)56)+"";
		}
		if(tag == 1) {
			sideLabel = "";
			if(gameState.selectedItem != null) {
				if(((TextItem) getWidget(modeBarId))
						.isHighlighted()) {
					assistantPetName = gameState.selectedItem.getName();
				}
			}
		}
		statsList.setCell(new TextItem("主宠:" + mainPetName, 0xFFFFFF), 0);
		statsList.setCell(new TextItem(sideLabel + assistantPetName, 0xFFFFFF), 1);
		statsList.setCell(new TextItem("等级：" + mainPetLevel, 0xFFFFFF), 2);
		statsList.setCell(new TextItem("寿命：" + mainPetHp, 0xFFFFFF), 4);
		if(tag != 1) {
			statsList.setCell(new TextItem("等级：" + assistPetLevle, 0xFFFFFF), 3);
			statsList.setCell(new TextItem("寿命：" + assistPetHp, 0xFFFFFF), 5);
		}
	}

	protected void onWidgetEvent(Widget widget) {
		switch(widget.getIndex()) {
		case mainPetSlotId: {
			// A slot with no animation is empty and opens the pet picker, unless the player has no
			// units. A filled slot offers 查看 and 更换 instead.
			if(null == mainPetSlot.getAnimation()) {
				if(GameState.units.size() == 0) {
					UiManager.getInstance().showMessage("", "对不起，您现在暂无宠物！",
							112, 0, 120, 3000L);
					return;
				}
				((FeedPanel) UiManager.getInstance().openWidget(47)).setActionMode(9);
			}else {
				String[] choices = {
						"查看", "更换"
				};
				NetworkManager.getInstance().showPopup(-1, -1, 1, 68, 0, choices,
						this);
			}
			break;
		}
		case assistPetSlotId: {
			if(null == assistPetSlot.getAnimation()) {
				if(GameState.units.size() == 0) {
					UiManager.getInstance().showMessage("", "对不起，您现在暂无宠物！",
							112, 0, 120, 3000L);
					return;
				}
				((FeedPanel) UiManager.getInstance().openWidget(47)).setActionMode(9);
			}else {
				String[] choices = {
						"查看", "更换"
				};
				NetworkManager.getInstance().showPopup(-1, -1, 1, 68, 0, choices,
						this);
			}
			break;
		}
		case modeBarId: {
			// Clears the network wait before opening selector 50; the chosen material is read back
			// when event 1930000000 arrives.
			MainCanvas.setNetWaiting(false, false);
			gameState.openSelector(50, this,
					true, new String[] {
						"添加", "查看"
			}, true);
			break;
		}
		case synthesizeButtonId: {
			switch(tag) {
			case 0: {
				if(null == mainPet || null == assistPet) {
					UiManager.getInstance().showMessage("请先把宠物放入合成栏中");
					return;
				}
				// Property 56 must be at least 10 on both pets: a value of 10 passes and 9 is
				// refused.
				if(mainPet.getIntProperty((byte)56) < 10 || assistPet.getIntProperty((byte)56) < 10) {
					UiManager.getInstance().showMessage("幻化的主副宠寿命必须大于10");
					return;
				}
				// Nothing is sent yet; the fusion request goes out from onEvent once the
				// confirmation code arrives.
				UiManager.getInstance().showChoiceDialog("", "是否确认合成？", getIndex()+2, getIndex()+101, false, null,this);
				break;
			}
			case 1: {
				if (null == mainPet) {
					UiManager.getInstance().showMessage("请先把宠物放入合成栏中");
					return;
				}
				if (null == gameState.selectedItem) {
					UiManager.getInstance().showMessage("请先将合成材料放入合成栏中");
					return;
				}
				// Crafting has no confirmation step: request 1130 with the pet and material ids
				// and request 1103 are sent at once, then the result screen receives the pet and
				// the mode.
				MessageSender.getInstance().send(1130, new ByteItem((byte)16), new IntValue(mainPet.getFlags()),
						new IntValue(gameState.selectedItem.getId()));
				MessageSender.getInstance().send(1103, new ByteItem((byte)32),
						new IntValue(mainPet.getFlags()));
				closeScreen();
				PetFusionResultPanel panel = (PetFusionResultPanel)
						UiManager.getInstance().openWidget(139);
				if (null != panel) {
					panel.setPet(mainPet);
					panel.setTag(tag);
					panel.onRefresh();
				}
				break;
			}
			}
			break;
		}
		}
	}


	public void onEvent(int code, Widget view) {
		super.onEvent(code, view);
		// 弹出菜单已选择
		if(1789450000 == code) {
			onPetMenuChoice();
		}else if(UiManager.getInstance().getIdBase(105) + 2 == code) {
			if(focusWidget.index == synthesizeButtonId) {
				MessageSender.getInstance().send(1130, new ByteItem((byte)18), new IntValue(mainPet.getFlags()),
						new IntValue(assistPet.getFlags()));
				MessageSender.getInstance().send(1103, new ByteItem((byte)33),
						new IntValue(mainPet.getFlags()));
				closeScreen();
				PetFusionResultPanel panel = (PetFusionResultPanel) UiManager.getInstance().openWidget(139);
				if (null != panel) {
					panel.setPet(mainPet);
					panel.setTag(tag);
				}
			}
		// 材料选择完成
		}else if(1930000000 == code) {
			// The material is kept on the shared gameState, where the tag 1 check and onRefresh
			// read it.
			gameState.selectedItem = gameState.findItem((byte)0, 0, true);
			((TextItem) getWidget(modeBarId))
					.setItem(gameState.selectedItem);
			onRefresh();
		}
	}

	void onPetMenuChoice() {
		String selectedText = NetworkManager.getInstance().getPopupText(0x0A);
		// Both choices act on whichever slot is highlighted. 查看 sends request 1127 with sub-code 9
		// and opens screen 136 on that pet; 更换 reopens the picker unless there are no units. The
		// list is redrawn either way.
		if(selectedText.equals("查看")) {
			if(mainPetSlot.isHighlighted()) {
				MessageSender.getInstance().send(1127, new ByteItem((byte)9), new IntValue(mainPet.getFlags()));
				GameContext panel = (GameContext) 
						UiManager.getInstance().openWidget(136);
				if (null != panel) {
					panel.setTag(0);
					panel.setCurrentPet(mainPet);
				}
			}else if(assistPetSlot.isHighlighted()) {
				MessageSender.getInstance().send(1127, new ByteItem((byte)9), new IntValue(assistPet.getFlags()));
				GameContext panel1 = (GameContext) 
						UiManager.getInstance().openWidget(136);
				if (null != panel1) {
					panel1.setTag(0);
					panel1.setCurrentPet(assistPet);
				}
			}
		}else if(selectedText.equals("更换")) {
			if(mainPetSlot.isHighlighted() || assistPetSlot.isHighlighted()) {
				if(GameState.units.size() != 0) {
					((FeedPanel) 
							UiManager.getInstance()
									.openWidget(47))
							.setActionMode(9);
				} else {
					UiManager.getInstance().showMessage("", "对不起，您现在暂无宠物！",
							112, 0, 120, 3000L);
				}
			}
		}
		onRefresh();
	}

	protected void onBackKey() {
		// selectedItem lives on the shared gameState, so it is cleared on leaving to stop a chosen
		// material from carrying into the next opening.
		gameState.selectedItem = null;
		super.onBackKey();
	}
}
