/*
 * Shows four tabs picked through the bar widget. The basic tab has a main list and a sub list of
 * entries grouped by parent id. The string tab shows thirteen fixed descriptions, each styled by
 * one bit of a player property. The craft and skill tabs list entries filled from server replies.
 * Picking a cell refreshes the detail panel when the entry already has a note; otherwise it sends
 * a 1103 request, and the reply, routed through handleMessage, fills the entry and refreshes the
 * panel. Item events open a popup of actions chosen by the selected entry's id, and applyAction
 * carries out the label that was picked.
 */
package unnamed;

import java.util.Vector;

public class CraftListScreen extends WidgetScreen {

	public final int ID_CRAFT_BAR = 204001;
	public final int ID_ITEM_LIST = 204002;
	public final int ID_SKILL_LIST = 204003;
	public final int ID_DETAIL_PANEL = 204004;
	public final int ID_MAIN_LIST = 204005;
	public final int ID_SUB_LIST = 204006;
	public final int ID_MATERIAL_BUTTON = 204007;
	/**
	 * Number of entries in ITEM_DESCRIPTIONS and of low bits read from player property 92; after
	 * the string tab is built, textEntries holds twice this many elements.
	 */
	public final int RECIPE_COUNT = 13;

	/**
	 * These values match the bar's selected index, which onWidgetOpen passes straight to setTag.
	 */
	public final int TAB_BASIC = 0, TAB_STRING = 1, TAB_CRAFT = 2, TAB_SKILL = 3;
	public boolean visible = true;
	ItemGrid progressBar;
	// alternating icon and description entries, one pair per recipe
	Vector textEntries = new Vector(26);
	// sub entries keyed by the id of their parent entry
	PropertyMap itemsByType = new PropertyMap();
	/**
	 * mainItems is created in onCreate. craftItems is created on the first opening of the craft
	 * tab, just before its request. skillItems is created only when a 30 reply arrives, so the
	 * skill tab stays empty until then.
	 */
	Vector mainItems, craftItems, skillItems;
	/**
	 * Entry whose details the panel shows; its getAge() value is the id sent in requests and
	 * matched in replies.
	 */
	PetData selected;
	/**
	 * Description shown when no entry is selected; set only from the string tab.
	 */
	String selectedText;
	ListView mainList, subList, textList;

	final String[] ITEM_DESCRIPTIONS = {
		"枪：以无往而不利之势，刺破苍穹，展现真正的兵中王者之姿。",
		"灯：因照亮万家光明而聚集了众生意愿。悬空而挂，可破除一切黑暗。",
		"斧：由盘古开天而来，挟破除混沌之威，威凌众兵。",
		"刀：以势破敌，非万夫莫挡之势不足以御使，有神鬼莫测之威。",
		"锤：虽无尖刺之利，却能以沉猛之威降敌破阵。",
		"扇：羽为页，玉为骨，看以软弱其实不然。",
		"剑：兵中君子，中有脊而两刃锋利，善刺、挑而拙于劈、砍。",
		"杖：形似棍而首有结，可凝聚天地伟力为已用。若使用得法，其威力将不可估量。",
		"笔：以铭记文明传承而功德无量，等闲之辈难以驾驭。",
		"拂尘：手持拂尘非凡人，脚踏祥云自为仙，持拂尘者，其仙风道骨油然而生。",
		"锁链：以金石为环，环环相扣，是为锁链。为擒拿伤敌之强力武器。",
		"环：取日月之形态，凝天地之精华，蕴含道家浑圆之理，乃不可多得之器物。",
		"飘带：源自远古神话时代，传闻即使是凡人拥有了飘带，也会拥有飞天之力。"
	};

	protected void onCreate() {
		super.onCreate();
		showTip(12);
		addFlag((byte)16);
		progressBar = (ItemGrid)getWidget(ID_CRAFT_BAR);
		progressBar.setFlag(67108880, true);
		getWidget(ID_SKILL_LIST).setFlag(2, true);
		getWidget(ID_MATERIAL_BUTTON).setFlag(2, true);
		mainList = (ListView)getWidget(ID_MAIN_LIST);
		subList = (ListView)getWidget(ID_SUB_LIST);
		textList = (ListView)getWidget(ID_ITEM_LIST);
		mainItems = new Vector(8);
	}

	Overlay getOwner() {
		GameContext context = (GameContext)this.listener;
		if(null == context) {
			return null;
		}
		return context.getOverlay();
	}

	/**
	 * Builds the popup labels from the list that fired and the selected entry's id; an id outside
	 * the listed ones gives no popup. The chosen label is later read by applyAction.
	 */
	protected void onWidgetEvent(Widget widget) {
		if(selected == null) return;
		String[] ss = null;
		switch(widget.getIndex()) {
		case ID_ITEM_LIST:
			int id = selected.getAge();
			if(id == 30005) {
				ss = new String[] {"制造锤子", "修理装备"};
			} else if(id == 30004) {
				ss = new String[] {"制造装备"};
			} else if(id == 30008) {
				ss = new String[] {"裁缝"};
			} else if(id == 30009) {
				ss = new String[] {"炼金"};
			} else if(id == 30007) {
				ss = new String[] {"使用"};
			} else if(id == 30001) {
				ss = new String[] {"武器鉴定", "制造鉴定书"};
			} else if(id == 30002) {
				ss = new String[] {"装备鉴定", "制造鉴定书"};
			}
			break;
		case ID_SUB_LIST:
			// Sub-list entries whose id is below 10 get only the single "使用" action.
			if(selected.getAge() < 10) {
				ss = new String[] {"使用"};
			}
			break;
		}
		if(ss != null) {
			NetworkManager.getInstance().showPopup(-1, -1, 1, -1, 0, ss, this);
		}
	}

	public void onEvent(int event, Widget widget) {
		super.onEvent(event, widget);
		// Only this event code runs applyAction; every event still reaches the superclass first.
		if(event == 1789450000) {
			applyAction();
		}
	}

	/**
	 * Every open clears the selection and the panel before handling the widget, so the panel shows
	 * only what this open selects.
	 */
	protected void onWidgetOpen(Widget widget) {
		selected = null;
		selectedText = null;
		((ItemPanel)getWidget(ID_DETAIL_PANEL)).updateFlags();
		switch(widget.getIndex()) {
		case ID_CRAFT_BAR:
			// craftItems becomes non-null before the 1103 sub 5 request, so the request goes out
			// once and later visits reuse what the 5 reply added.
			if(progressBar.getSelectedIndex() == TAB_CRAFT && craftItems == null) {
				craftItems = new Vector(8);
				MessageSender.getInstance().send(1103, new ByteItem((byte)5));
			}
			setTag(progressBar.getSelectedIndex());
			break;
		case ID_ITEM_LIST:
			switch(tag) {
			case TAB_STRING:
				// Row i maps to the description at element 2*i+1; for example, row 2 reads element
				// 5. A row at or past RECIPE_COUNT leaves selectedText null.
				if(textList.getSelectedIndex() < textEntries.size() / 2) {
					selectedText = textEntries.elementAt(2 * textList.getSelectedIndex() + 1).toString();
				}
				onRefresh();
				break;
			case TAB_CRAFT:
				if(textList.getSelectedIndex() < craftItems.size()) {
					// A row past the end leaves selected null, so only the panel refresh happens.
					selected = (PetData)craftItems.elementAt(textList.getSelectedIndex());
				}
				// An entry with a note already holds its details and is shown at once. Any other
				// entry is fetched with sub 6 and shown when the 6 reply arrives.
				if(selected == null || hasRequirement(selected)) {
					onRefresh();
					break;
				}
				MessageSender.getInstance().send(1103, new ByteItem((byte)6), new IntValue(selected.getAge()));
				break;
			case TAB_SKILL:
				if(textList.getSelectedIndex() < skillItems.size()) {
					selected = (PetData)skillItems.elementAt(textList.getSelectedIndex());
				}
				if(selected == null || hasRequirement(selected)) {
					onRefresh();
					break;
				}
				// Sub 31 sends the owner overlay's flags before the entry id; the 31 reply fills
				// the entry.
				MessageSender.getInstance().send(1103, new ByteItem((byte)31), new IntValue(getOwner().getFlags()), new IntValue(selected.getAge()));
				break;
			}
			break;
		case ID_MAIN_LIST:
			if(mainList.getSelectedIndex() < mainItems.size()) {
				selected = (PetData)mainItems.elementAt(mainList.getSelectedIndex());
			}
			// The sub list is rebuilt for the new main selection before the details are requested.
			refreshSubList();
			if(selected == null || hasRequirement(selected)) {
				onRefresh();
				break;
			}
			MessageSender.getInstance().send(1103, new ByteItem((byte)4), new IntValue(selected.getAge()));
			break;
		case ID_SUB_LIST:
			// The group is looked up by the id of the selected main entry, which is how case 3 of
			// handleMessage keys itemsByType.
			if(mainList.getSelectedIndex() >= mainItems.size()) {
				return;
			}
			int id = ((PetData)mainItems.elementAt(mainList.getSelectedIndex())).getAge();
			Vector vector = (Vector)itemsByType.get(id);
			if(vector == null || subList.getSelectedIndex() >= vector.size()) {
				onRefresh();
				break;
			}
			selected = (PetData)vector.elementAt(subList.getSelectedIndex());
			if(hasRequirement(selected)) {
				onRefresh();
				break;
			}
			MessageSender.getInstance().send(1103, new ByteItem((byte)4), new IntValue(selected.getAge()));
			break;
		}
	}

	/**
	 * Rebuilds the view for a tab. It shows that tab's widgets, hides the rest and fills cells
	 * from the matching vector. The craft and skill tabs stay empty while their vector is null.
	 */
	public void setTag(int tag) {
		super.setTag(tag);
		switch(this.tag) {
		case TAB_BASIC:
			mainList.clear();
			showWidget(ID_CRAFT_BAR);
			showWidget(ID_MAIN_LIST);
			showWidget(ID_SUB_LIST);
			showWidget(ID_MATERIAL_BUTTON);
			hideWidget(ID_ITEM_LIST);
			for(int i = 0; i < mainItems.size(); ++i) {
				PetData data = (PetData)mainItems.elementAt(i);
				TextItem item = new TextItem("", 0);
				item.setIcon(data.buildCard(true));
				mainList.setCell(item, i);
			}
			refreshSubList();
			break;
		case TAB_STRING:
			textList.clear();
			showWidget(ID_CRAFT_BAR);
			showWidget(ID_ITEM_LIST);
			hideWidget(ID_MAIN_LIST);
			hideWidget(ID_SUB_LIST);
			hideWidget(ID_MATERIAL_BUTTON);
			int flags = GameState.player.getIntProperty((byte)92);
			textEntries.removeAllElements();

			for(int i = 0; i < RECIPE_COUNT; ++i) {
				String text;
				IconRef icon;
				// Bit i of property 92 picks the style. For flags 5 (binary 101), entries 0 and 2
				// get the plain icon and plain text; the others get the three-argument IconRef and
				// a "*2" prefix on the text.
				boolean fact = (flags & 1 << i) != 0;
				if(fact) {
					icon = new IconRef(5651616, i);
					text = ITEM_DESCRIPTIONS[i];
				} else {
					icon = new IconRef(5651616, i, true);
					text = "*2" + ITEM_DESCRIPTIONS[i];
				}
				// Entries are rebuilt on every visit to this tab, and the reads use indices from 0
				// to 2*RECIPE_COUNT-1.
				textEntries.addElement(icon);
				textEntries.addElement(text);
			}
			// Only the icons at even indices become cells; the text at odd indices is read when a
			// row is selected.
			for(int i = 0; i < RECIPE_COUNT; ++i) {
				IconRef icon = (IconRef)textEntries.elementAt(2 * i);
				TextItem item = new TextItem("", -1, -1);
				item.setIcon(icon);
				textList.setCell(item, i);
			}
			break;
		case TAB_CRAFT:
			textList.clear();
			showWidget(ID_CRAFT_BAR);
			showWidget(ID_ITEM_LIST);
			hideWidget(ID_MAIN_LIST);
			hideWidget(ID_SUB_LIST);
			hideWidget(ID_MATERIAL_BUTTON);
			if(craftItems == null) {
				return;
			}
			for(int i = 0; i < craftItems.size(); ++i) {
				PetData data = (PetData)craftItems.elementAt(i);
				TextItem item = new TextItem("", 0, 0);
				item.setIcon(data.buildCard(false));
				textList.setCell(item, i);
			}
			break;
		case TAB_SKILL:
			textList.clear();
			showWidget(ID_ITEM_LIST);
			hideWidget(ID_CRAFT_BAR);
			hideWidget(ID_MATERIAL_BUTTON);
			hideWidget(ID_MAIN_LIST);
			hideWidget(ID_SUB_LIST);
			if(skillItems == null) {
				return;
			}
			for(int i = 0; i < skillItems.size(); ++i) {
				PetData data = (PetData)skillItems.elementAt(i);
				TextItem item = new TextItem("", 0, 0);
				item.setIcon(data.buildCard(false));
				textList.setCell(item, i);
			}
			break;
		}
	}

	/**
	 * Adds lines for the selected entry: its name; type/mood as level except on tab 3; costs on
	 * the basic tab for entries with a non-zero exp, which are sub entries; hunger as proficiency
	 * on the craft tab; then the note. With no selection it shows selectedText if that is set.
	 */
	public void onRefresh() {
		ItemPanel panel = (ItemPanel)getWidget(ID_DETAIL_PANEL);
		panel.updateFlags();
		StringBuffer buffer;
		if(selected != null) {
			buffer = StringUtil.append((StringBuffer)null, "*9技能：");
			StringUtil.append(buffer, selected.getName());
			panel.addItem(buffer.toString());
			if(getTag() != 3) {
				buffer = StringUtil.append((StringBuffer)null, "*9等级：");
				StringUtil.append(buffer, selected.getType());
				StringUtil.append(buffer, "/");
				StringUtil.append(buffer, selected.getMood());
				panel.addItem(buffer.toString());
			}
			if(getTag() == TAB_BASIC && selected.getExp() != 0) {
				if(selected.getRate() > 0) {
					buffer = StringUtil.append((StringBuffer)null, "消耗：MP");
					StringUtil.append(buffer, selected.getRateText());
					panel.addItem(buffer.toString());
				}
				if(selected.getBonus() > 0) {
					// HP and SP are appended to the buffer last used, and each append is added to
					// the panel as another line.
					StringUtil.append(buffer, " HP");
					StringUtil.append(buffer, selected.getBonusText());
					panel.addItem(buffer.toString());
				}
				if(selected.getStrength() > 0) {
					StringUtil.append(buffer, " SP");
					StringUtil.append(buffer, selected.getStrength());
					panel.addItem(buffer.toString());
				}
			}
			if(getTag() == TAB_CRAFT) {
				StringBuffer buffer2 = StringUtil.append((StringBuffer)null, "*9熟练度：");
				StringUtil.append(buffer2, selected.getHunger());
				panel.addItem(buffer2.toString());
			}
			panel.addItem(selected.getNote());

		} else if(selectedText != null) {
			panel.appendText(selectedText);
		}
	}

	/**
	 * Reads popup text slot 10 and compares it with each action label, acting on the selected
	 * entry's id and type. A label that matches none does nothing.
	 */
	public void applyAction() {
		String s = settings.getPopupText(10);
		int id = selected.getAge();
		byte type = selected.getType();
		if(s.equals("使用")) {
			MessageSender.getInstance().send(1031, new ByteItem((byte)2), new IntValue(0), new IntValue(0), new IntValue(id), new ByteItem((byte)0));
		} else if(s.equals("绑定物品")) {
			gameState.openSelector(50, this, true, null, true);
			((ItemActionWindow)UiManager.getInstance().getScreen(93)).petId = id;
		} else if(s.equals("武器鉴定") || s.equals("装备鉴定")) {
			// The two appraisal actions open widget 11 as a CraftPanel and pass it the id and
			// type. Appraisal sends 1050 sub 85 and then sets tag 1; the certificate action sets
			// tag 3 before sending sub 86.
			CraftPanel craftPanel = (CraftPanel)(UiManager.getInstance().openWidget(11));
			craftPanel.targetId = id;
			craftPanel.requiredLevel = type;
			MessageSender.getInstance().send(1050, new ByteItem((byte)85), new IntValue(id));
			craftPanel.getClass();
			craftPanel.setTag(1);
		} else if(s.equals("制造鉴定书")) {
			CraftPanel craftPanel = (CraftPanel)(UiManager.getInstance().openWidget(11));
			craftPanel.targetId = id;
			craftPanel.requiredLevel = type;
			craftPanel.getClass();
			craftPanel.setTag(3);
			MessageSender.getInstance().send(1050, new ByteItem((byte)86), new IntValue(id));
		} else if(s.equals("制造锤子")) {
			MessageSender.getInstance().send(1031, new ByteItem((byte)6), new IntValue(GameState.player.getFlags()), new IntValue(id), new ByteItem((byte)type), new IntValue(0), new IntValue(0));
		} else if(s.equals("修理装备")) {
			// The four RepairScreen actions differ only in the tag set (0, 2, 4, 6); each sets the
			// id and type after the tag.
			RepairScreen repair = (RepairScreen)(UiManager.getInstance().openWidget(302));
			repair.getClass();
			repair.setTag(0);
			repair.itemId = id;
			repair.strength = type;
		} else if(s.equals("制造装备")) {
			RepairScreen repair = (RepairScreen)(UiManager.getInstance().openWidget(302));
			repair.getClass();
			repair.setTag(2);
			repair.itemId = id;
			repair.strength = type;
		} else if(s.equals("裁缝")) {
			RepairScreen repair = (RepairScreen)(UiManager.getInstance().openWidget(302));
			repair.getClass();
			repair.setTag(4);
			repair.itemId = id;
			repair.strength = type;
		} else if(s.equals("炼金")) {
			RepairScreen repair = (RepairScreen)(UiManager.getInstance().openWidget(302));
			repair.getClass();
			repair.setTag(6);
			repair.itemId = id;
			repair.strength = type;
		}
	}

	/**
	 * Fills subList with the group keyed by the selected main entry's id. The list stays empty
	 * when the index is out of range or no group exists for that id.
	 */
	private void refreshSubList() {
		subList.clear();
		int selectedIndex = mainList.getSelectedIndex();
		if(selectedIndex >= mainItems.size()) {
			return;
		}
		int id = ((PetData)mainItems.elementAt(selectedIndex)).getAge();
		Vector vector = (Vector)itemsByType.get(id);
		if(vector == null) {
			return;
		}
		if(vector.size() <= 0) {
			return;
		}
		for(int i = 0; i < vector.size(); ++i) {
			PetData data = (PetData)vector.elementAt(i);
			TextItem item = new TextItem("", 0);
			item.setIcon(data.buildCard(true));
			subList.setCell(item, i);
		}
	}

	/**
	 * Dispatches on the reply's first byte. Cases 3, 5 and 30 are lists: a count byte, then
	 * fixed-size records. Cases 4, 6 and 31 are details: an id, then the fields for the entry with
	 * that id.
	 */
	public void handleMessage(MessageSender message) {
		int m, n;
		byte b, type = message.getByte(0);
		b = (byte)(m = n = 0);
		PetData data = null;
		Object object = null;
		switch(type) {
		case 3:
			// Each record has four fields starting at index 2, so record b starts at 2+4b; record
			// 1, for example, uses indices 6 to 9. An entry with exp 0 is top-level; any other
			// joins the vector keyed by its exp, which is created on that key's first entry.
			n = 4;
			m = message.getByte(1);
			for(b = 0; b < m; ++b) {
				data = new PetData();
				data.setAge(message.getIntAt(2 + n * b));
				data.setExp(message.getIntAt(2 + n * b + 1));
				data.setCoins(message.getIntAt(2 + n * b + 2));
				data.setGender(message.getByte(2 + n * b + 3));
				if(data.getExp() == 0) {
					mainItems.addElement(data);
				} else {
					Vector vector = (Vector)itemsByType.get(data.getExp());
					if(null == vector) {
						vector = new Vector(2);
						vector.addElement(data);
						itemsByType.put(data.getExp(), vector);
					} else {
						vector.addElement(data);
					}
				}
			}
			break;
		case 4:
			// The main entries are searched first, then each group in itemsByType through repeated
			// nextValue calls.
			int id = message.getIntAt(1);
			for(int i = 0; i < mainItems.size(); ++i) {
				PetData data2 = (PetData)mainItems.elementAt(i);
				if(data2.getAge() == id) {
					data = data2;
					break;
				}
			}
			if(data == null) {
				m = itemsByType.size();
				for(b = 0; b < m; ++b) {
					Vector vector = (Vector)itemsByType.nextValue();
					for(int i = 0; i < vector.size(); ++i) {
						PetData data3 = (PetData)vector.elementAt(i);
						if(data3.getAge() == id) {
							data = data3;
							break;
						}
					}
				}
			}
			data.setName(message.getString(2));
			data.setType(message.getByte(3));
			data.setMood(message.getByte(4));
			data.setRate(message.getIntAt(5));
			data.setBonus(message.getIntAt(6));
			data.setStrength(message.getIntAt(7));
			data.setNote(message.getString(8));
			onRefresh();
			break;
		case 5:
			m = message.getByte(1);
			// Two fields per record, so record b is at 2+2b; record 2, for example, reads indices
			// 6 and 7. setTag(2) then redraws the craft tab with the new entries.
			n = 2;
			for(b = 0; b < m; ++b) {
				data = new PetData();
				data.setAge(message.getIntAt(2 + n * b));
				data.setCoins(message.getIntAt(2 + n * b + 1));
				craftItems.addElement(data);
			}
			setTag(2);
			break;
		case 6:

			id = message.getIntAt(1);
			for(int i = 0; i < craftItems.size(); ++i) {
				PetData data2 = (PetData)craftItems.elementAt(i);
				if(id == data2.getAge()) {
					data = data2;
					break;
				}
			}
			data.setName(message.getString(2));
			data.setType(message.getByte(3));
			data.setMood(message.getByte(4));
			data.setHunger(message.getIntAt(5));
			data.setNote(message.getString(6));
			onRefresh();
			break;
		case 30:
			m = message.getByte(1);
			n = 2;
			for(b = 0; b < m; ++b) {
				data = new PetData();
				data.setAge(message.getIntAt(2 + n * b));
				data.setCoins(message.getIntAt(2 + n * b + 1));
				// skillItems is created here on the first 30 reply, the only place it is assigned.
				if(skillItems == null) {
					skillItems = new Vector(2);
				}
				skillItems.addElement(data);
			}
			setTag(3);
			break;
		case 31:
			id = message.getIntAt(1);
			for(int i = 0; i < skillItems.size(); ++i) {
				PetData data2 = (PetData)skillItems.elementAt(i);
				if(id == data2.getAge()) {
					data = data2;
					break;
				}
			}
			data.setName(message.getString(2));
			data.setType(message.getByte(3));
			data.setMood(message.getByte(4));
			data.setRate(message.getIntAt(5));
			data.setBonus(message.getIntAt(6));
			data.setStrength(message.getIntAt(7));
			data.setNote(message.getString(8));
			onRefresh();
			break;
		}
	}

	/**
	 * An entry counts as fetched once a detail reply has set its note.
	 */
	public boolean hasRequirement(PetData data) {
		return null != data.getNote();
	}

}
