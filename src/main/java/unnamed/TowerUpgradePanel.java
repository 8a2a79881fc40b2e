/*
 * Shows a paged ranking for the three categories in categoryNames, in a three-column list (rank,
 * name, value), plus a detail list for the highlighted row. Each tab keeps its own cache of rows,
 * a 1-based current page and a page count. Rows are requested with message 1530, and handleMessage
 * appends the rows it receives and redraws. Buttons 217006 and 217008 step through pages, fetching
 * a page only when it lies beyond the loaded rows and fewer than 100 rows are cached. onRefresh
 * draws the current page from the cache, and showDetails reads the highlighted row through
 * getStartIndex.
 */
package unnamed;

import java.util.Vector;

public class TowerUpgradePanel extends WidgetScreen {
   final int idSelectTab = 217001;
   final int idBuy = 217006;
   final int idDetail = 217007;
   final int idSell = 217008;
   final int idGrid = 217009;
   final int idPrevPage = 217002;
   final int idNextPage = 217003;
   final int idPageDown = 217004;
   final int idPageUp = 217005;
   public final byte KIND_WEALTH = 0;
   public final byte KIND_LEVEL = 1;
   public final byte KIND_DEITY = 2;
   final byte MAX_ITEMS = 100;
   final String[] categoryNames = new String[]{"财富", "等级", "封神"};
   ListView itemGrid;
   /**
    * One Vector per tab of Record2[] rows in rank order, so the tab's row k sits at element k.
    */
   public Vector[] pageItems;
   public Vector pendingItems;
   public byte pageSize;
   /**
    * Pages start at 1, and a tab's page count stays 0 until a reply for that tab arrives.
    */
   public byte[] pageIndex;
   byte[] pageCount;
   ItemGrid tabBar;

   public TowerUpgradePanel() {
      this.pageItems = new Vector[]{new Vector(2), new Vector(2), new Vector(2)};
      this.pendingItems = new Vector(2);
      this.pageIndex = new byte[]{1, 1, 1};
      this.pageCount = new byte[]{0, 0, 0};
   }

   protected void onCreate() {
      super.onCreate();
      this.showTip(35);
      this.itemGrid = (ListView)this.getWidget(217005);
      this.itemGrid.setFlag(772, true);
      // pageSize is the number of list rows; it is used both in requests and to cut the cache into
      // pages.
      this.pageSize = (byte)this.itemGrid.getRowCount();
      this.tabBar = (ItemGrid)this.getWidget(217001);
      this.tabBar.setFlag(16, true);
      this.getWidget(217002).setFlag(4, true);
      this.getWidget(217003).setFlag(4, true);
      this.getWidget(217004).setFlag(4, true);
      this.getWidget(217009).setFlag(768, true);
   }

   protected void onWidgetOpen(Widget widget) {
      // Opening anything but the ranking list clears the detail list, so no details from an
      // earlier row remain.
      if(widget.getIndex() != 217005) {
         ((ListView)this.getWidget(217009)).clear();
      }

      switch(widget.getIndex()) {
      case 217001:
         // request the current page when this tab has no data yet
         if(this.pageItems[this.tabBar.getSelectedIndex()].size() <= 0) {
            MessageSender.getInstance().send(1530, new ByteItem((byte)this.tabBar.getSelectedIndex()), new ByteItem(this.pageIndex[this.tabBar.getSelectedIndex()]), new ByteItem(this.pageSize));
            break;
         }

         // Rows are already cached, so the page is redrawn from them; falling into default only
         // leaves the switch.
         this.onRefresh();
      default:
         break;
      case 217005:
         this.showDetails();
      }

   }

   protected void onWidgetEvent(Widget widget) {
      switch(widget.getIndex()) {
      case 217006:
         // The page moves only when turnPageLimited returns true for a step of -1 from the current
         // page and the tab's page count.
         if(this.turnPageLimited(-1, 217006, 217008, this.pageIndex[this.tabBar.getSelectedIndex()], this.pageCount[this.tabBar.getSelectedIndex()])) {
            --this.pageIndex[this.tabBar.getSelectedIndex()];
            this.onRefresh();
         }

         return;
      case 217007:
      default:
         break;
      case 217008:
         if(this.turnPageLimited(1, 217006, 217008, this.pageIndex[this.tabBar.getSelectedIndex()], this.pageCount[this.tabBar.getSelectedIndex()])) {
            ++this.pageIndex[this.tabBar.getSelectedIndex()];
            // fetch the next page from the server if it is not loaded yet
            if(this.pageIndex[this.tabBar.getSelectedIndex()] * this.pageSize > this.pageItems[this.tabBar.getSelectedIndex()].size() && this.pageItems[this.tabBar.getSelectedIndex()].size() < 100) {
               MessageSender.getInstance().send(1530, new ByteItem((byte)this.tabBar.getSelectedIndex()), new ByteItem(this.pageIndex[this.tabBar.getSelectedIndex()]), new ByteItem(this.pageSize));
            } else {
               this.onRefresh();
            }
         }
      }

   }

   public void onRefresh() {
      int tab = this.tabBar.getSelectedIndex();
      this.turnPageLimited(0, 217006, 217008, this.pageIndex[tab], this.pageCount[tab]);
      this.getWidget(217004).setText(this.categoryNames[tab]);
      this.itemGrid.clear();
      // For example, pageSize 5, page 3 and 12 cached rows give start 10 and end 12, which fills
      // cells 0 to 5 with ranks 11 and 12.
      int start = (this.pageIndex[tab] - 1) * this.pageSize;
      int end = this.pageIndex[tab] * this.pageSize > this.pageItems[tab].size()?this.pageItems[tab].size():this.pageIndex[tab] * this.pageSize;

      // three columns per row: rank, name, value
      for(int i = start; i < end; ++i) {
         Record2[] record = (Record2[])this.pageItems[tab].elementAt(i);
         TextItem rankItem = new TextItem((new StringBuffer()).append(i + 1).append("").toString(), GameText.colorValues[9]);
         this.itemGrid.setCell(rankItem, 3 * (i - start));
         TextItem nameItem = new TextItem(record[0].toString(), GameText.colorValues[9]);
         this.itemGrid.setCell(nameItem, 3 * (i - start) + 1);
         TextItem valueItem = new TextItem((new StringBuffer()).append(record[1].getCount()).append("").toString(), GameText.colorValues[9]);
         this.itemGrid.setCell(valueItem, 3 * (i - start) + 2);
      }

      this.getWidget(217007).setText((new StringBuffer()).append(this.pageIndex[tab]).append("/").append(this.pageCount[tab]).toString());
      this.getWidget(217007).color = GameText.colorValues[9];
   }

   private void showDetails() {
      ListView detailList = (ListView)this.getWidget(217009);
      detailList.clear();
      int tab = this.tabBar.getSelectedIndex();
      if(this.getStartIndex() < this.pageItems[tab].size()) {
         // Positions 2 and 3 of the row hold counts used as indexes into the name tables labelled
         // 门派 and 种族.
         Record2[] record = (Record2[])this.pageItems[tab].elementAt(this.getStartIndex());
         StringBuffer schoolText = StringUtil.append((StringBuffer)null, "☆门派:");
         StringUtil.append(schoolText, GameText.mapNamesExtra[record[2].getCount()]);
         TextItem schoolItem = new TextItem(schoolText.toString(), 0);
         schoolItem.color = GameText.colorValues[6];
         detailList.setCell(schoolItem, 0);
         StringBuffer raceText = StringUtil.append((StringBuffer)null, "☆种族:");
         StringUtil.append(raceText, GameText.racePrefixes[record[3].getCount()]);
         TextItem raceItem = new TextItem(raceText.toString(), 0);
         raceItem.color = GameText.colorValues[6];
         detailList.setCell(raceItem, 1);
      }

   }

   public void handleMessage(MessageSender message) {
      // The count and the rows are both stored under the tab named in byte 0.
      this.pageCount[message.getByte(0)] = message.getByte(1);

      for(int i = 0; i < message.getByte(2); ++i) {
         // Row i is read from position 3 + 4*i, four positions per row after bytes 0 to 2, so row
         // 1 starts at 7. Rows are appended in arrival order, so the cache stays in rank order
         // only if pages arrive in order.
         Record2[] records = StringUtil.readRecords(4, 3 + 4 * i, message);
         this.pageItems[message.getByte(0)].addElement(records);
      }

      this.onRefresh();
   }

   private int getStartIndex() {
      // Counts the rows on earlier pages. For example, pageSize 5 on page 2 gives 5, and with cell
      // 7 highlighted the result is 7/3 + 5 = 7.
      int offset = (this.pageIndex[this.tabBar.getSelectedIndex()] - 1) * this.pageSize;
      // The highlighted row (its cell over the three columns) plus the rows on earlier pages.
      return this.itemGrid.getSelectedIndex() / 3 + offset;
   }
}
