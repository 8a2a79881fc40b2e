/*
 * Fills a category list with names from GameText.equipTypes and opens panel 71 at the chosen
 * index; getCategoryCode separately maps that index to a byte code.
 */
package unnamed;

public class CategoryScreen extends WidgetScreen
{
	public final int idCategoryList = 36001;  // 分类列表ID

	@Override
	protected void onCreate()
	{
		super.onCreate();
		showTip(11);
		getWidget(idCategoryList).setFlag(576, true);

		String[] categories = GameText.equipTypes;
		if (getWidget(idCategoryList) != null) {
			// The loop stops at whichever is shorter, the names or the cells, so extra cells keep
			// their existing content.
			for (int i = 0; i < categories.length && i < ((ListView) getWidget(idCategoryList)).getCellCount(); i++) {
				TextItem txt = new TextItem(categories[i], GameText.colorValues[9]);
				((ListView) getWidget(idCategoryList)).setCell(txt, i);
			}
		}
	}

	public void onWidgetEvent(Widget widget)
	{
		if (widget.getIndex() == idCategoryList) {
			int sel = ((ListView) getWidget(idCategoryList)).getSelectedIndex();
			// A selection past the name array opens nothing.
			if (sel >= GameText.equipTypes.length) return;
			PetShopPanel shop = (PetShopPanel) UiManager.getInstance().openWidget(71);
			shop.tabIndex = sel;
			shop.setTag(0);
		}
	}

	public byte getCategoryCode()
	{
		int sel = ((ListView) getWidget(idCategoryList)).getSelectedIndex();
		// 分类映射：0->10, 1-13->40-52, 14-22->1-9, 23->11, 24->16, 25->30
		byte code = 0;
		int REC_CRAFT = 14;
		int MIN_CAT = 22;
		int Shops = 23;
		int Favorite = 24;
		int Shortcut = 25;
		// Worked examples: 5 gives 40 + 5 - 1 = 44, 14 gives 1 and 22 gives 9. Any index not
		// covered, such as 26 or a negative one, returns 0.
		if (0 == sel) {
			code = 10;
		} else if (sel > 0 && sel < REC_CRAFT) {
			code = (byte)(40 + sel - 1);
		} else if (sel >= REC_CRAFT && sel <= MIN_CAT) {
			code = (byte)(0 + sel - REC_CRAFT + 1);
		} else if (Shops == sel) {
			code = 11;
		} else if (Favorite == sel) {
			code = 16;
		} else if (Shortcut == sel) {
			code = 30;
		}
		return code;
	}
}
