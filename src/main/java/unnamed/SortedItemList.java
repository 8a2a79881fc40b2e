/*
 * Vector kept sorted by descending totalOffset, so removeLast takes the smallest.
 */
package unnamed;

import java.util.Vector;

public class SortedItemList extends Vector {

	// 按totalOffset降序插入，保持列表有序
	public void insertSorted(LinkedCell cell) {
		if (isEmpty()) {
			addElement(cell);
		} else {
			// A new cell goes before any cells with an equal offset: inserting 7 into [9,7,3]
			// gives index 1.
			int insertPos = findInsertIndex(0, size() - 1, cell.totalOffset);
			insertElementAt(cell, insertPos);
		}
	}

	// 移除并返回列表尾部（totalOffset最小）的对象
	public LinkedCell removeLast() {
		if (isEmpty()) {
			return null;
		}

		LinkedCell last = (LinkedCell) elementAt(size() - 1);
		removeElement(last);
		return last;
	}
	
	// 从对象原位置起向后重新查找插入位置
	public void resort(LinkedCell cell) {
		if (size() <= 1) {
			return;
		}

		// The cell must be in the list, and its totalOffset must not have grown, since the search
		// only covers the range from its old index to the tail.
		int index = indexOf(cell);
		removeElementAt(index);

		int newPos = findInsertIndex(index, size() - 1, cell.totalOffset);
		insertElementAt(cell, newPos);
	}

	// 一个改版的二分查询。查询区间是[lo, hi]，比较对象是该范围内每个对象的totalOffset
	// 返回的是第一个totalOffset不大于totalOffset的对象在范围内的位置
	// （如果没有这样的对象，设置在range的范围之外）
    private int findInsertIndex(int lo, int hi, int totalOffset) {
        while (lo <= hi) {
            int mid = (lo + hi) >> 1;
            if (((LinkedCell)this.elementAt(mid)).totalOffset > totalOffset)
                lo = mid + 1;
            else {
            	hi = mid - 1;
            }
        }
        
        return lo;
    }
	
}
