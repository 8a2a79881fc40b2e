package unnamed;

import javax.microedition.lcdui.Graphics;

// 宫格窗口
public class ListView
extends Widget {
    /**
     * Widths are held by reference as passed to setLayout, not copied.
     */
    private int[] colWidths;
    private int[] rowHeights;
    /**
     * state[0] is the selected cell index and state[1] the cell count, always columns times rows
     * after setLayout or expandToFit.
     */
    private int[] state = new int[2];     // ( selected index, cell count )
    private Widget[] cells;
    byte mark = -1;

    private byte[] cellFlags;
    private int[] cellValues;

    /**
     * Indexed by column only, so a rule applies to that column in every row.
     */
    private int[][] cellRules; // [column][0] == 1 : column is skipped when moving left/right
    IconRef tileImage = new IconRef( 0x55C83A, 0 );
    IconRef highlightImage = new IconRef( 0x55C83A, 1 );
    IconRef markerImage = new IconRef( 0x55C83A, 2 );
    static final IconRef selectionImage = new IconRef( 0x55E830 );

    //  constructor
    //--------------------------------
    public ListView( int colSum, int rowSum ) {
        super( colSum, rowSum );
    }

    //  constructor
    //--------------------------------
    public ListView( int button , DataReader _in) {
        super( 10, 10 );
        load( button, _in );

        // Counts are signed bytes, so only 0..127 columns or rows are accepted; each width and
        // height is read unsigned, 0..255 pixels.
        byte colCount = _in.readByte();
        int[] colWidths = new int[ colCount ];
        int xSum = 0;
        int[] layout = new int[2];
        int i;
        for ( i = 0; i < colCount; i++ ) {
            colWidths[ i ] = StringUtil.unsignedByte( _in.readByte() );
            xSum += colWidths[i];
        } // i
        // The sums become the widget size, e.g. widths 40 and 60 give a width of 100.
        layout[ 0 ] = xSum;

        byte rowCount = _in.readByte();
        int[] rowHeights = new int[ rowCount ];
        int ySum = 0;
        for ( i = 0; i < rowCount; i++ ) {
            rowHeights[ i ] = StringUtil.unsignedByte( _in.readByte() );
            ySum = ySum + rowHeights[i];
        } // i
        layout[ 1 ] = ySum;

        setLayout( colWidths, rowHeights, layout );
    }

    //--------------------------------
    public byte getType() {
        return 12;
    }

    // 清空所有单元格及其标识
    //--------------------------------
    public void clear(){
        // Only cells and flags are cleared; cell values and the selection stay as they are.
        int cellCount = cells.length;
        int i = 0;
        while ( i < cellCount) {
            cells[i] = null;
            setCellFlag( i, 0 );
            ++i;
        }
    }

    // 获取指定列宽度
    //--------------------------------
    public int getColumnWidth( int index ) {
        // Takes a cell index, not a column: with 3 columns, cell 7 is in column 1.
        index = index % colWidths.length;
        return colWidths[ index ];
    }


    // 获取指定行高
    //--------------------------------
    public int getRowHeight( int index ) {
        // Takes a cell index: with 3 columns, cell 7 is in row 2.
        index = index / colWidths.length;
        return rowHeights[ index ];
    }

    //--------------------------------
    public void setCellFlag( int index, int value ) {
        // Indexes past the end are ignored, but a negative index throws.
        if ( index < cellFlags.length )
        cellFlags[index] = (byte)value;
    }

    //    Clears and resizes the cell arrays.
    //--------------------------------
    private void resize( int colSum ) {
        // Every cell, flag and value is discarded, so cells must be set again after any resize.
        cells = null;
        cells = new Widget[colSum];
        cellFlags = new byte[ colSum ];
        cellValues = new int[ colSum ];
    }

    //--------------------------------
    public void setCell( Widget x, int index ) {
        if ( index >= cellFlags.length )
            return;
        cells[ index ] = x;
        // Setting a cell also clears its flag number.
        cellFlags[ index ]   = 0;
    }

    //--------------------------------
    public Widget getCell( int index ) {
        return cells[ index ];
    }

    //    Resizes this ListView so that it holds at least the given number of cells.
    //    All rows take the height of the first row.
    //--------------------------------
    public void expandToFit( int colSum ) {
        int i;
        int oldRowCount = this.rowHeights.length;
        int colCount  = this.colWidths.length;
        // Needs at least one existing row; all new rows copy its height.
        int rowHeight = this.rowHeights[ 0 ];

        // 如果填充的单元格个数不是列数的整倍 就再多填加一行
        if ( colSum % colCount > 0 )
            colSum += colCount;
        // Example: 3 columns and 7 cells become 10, giving 3 rows and 9 cells; 6 cells give
        // exactly 2 rows.
        int[] rowHeights = new int[ colSum / colCount ];

        int rowCount = rowHeights.length;
        this.height = rowCount * rowHeight;
        for ( i = 0; i < rowCount; i++ )
            rowHeights[i] = rowHeight;

        this.rowHeights = rowHeights;
        state[1] = ( rowCount * colCount );

        // This empties all cells, so callers fill cells only after expanding.
        this.resize( state[1] );

        //  If we're being scrolled beyond our bounds, fix the scroll
        if ( savedHeight > 0
             && scrollOffset != 0
             && getBottomEdge() < savedTop + savedHeight ) {
            // When the grid has shrunk while scrolled, scroll back by the gap between its bottom
            // edge and the bottom of the saved view.
            scroll( getBottomEdge() - ( savedTop + savedHeight ) );
        }
        // With zero cells the selection becomes -1.
        clampSelection();
    }


    //    Resizes this ListView to as many rows of the first row's height
    //    as fit into the given size, at least one.
    //--------------------------------
    public void fitToWidth( int maxWidth ) {
        // Example: maxWidth 100 and row height 30 give 3 rows; anything under 30 still gives 1.
        int rows_per_group = ( maxWidth / rowHeights[0] < 1 ) ? 1 : maxWidth / rowHeights[0];
        expandToFit( rows_per_group*getColumnCount() );
    }

    //    This Widget is receiving a layout event.
    //--------------------------------
    public void layout( int border_x, int border_y, int border_width, int border_height ) {
        super.layout( border_x, border_y, border_width, border_height );
        // Event 2 reaches the listener only when the second argument equals one of these two key
        // codes and both sizes are nonzero.
        if ( ( border_y == Config.keyCodes[6]
              || border_y == Config.keyCodes[1] )
             && border_width != 0 && border_height != 0 ) {
            if ( listener != null ) {
                listener.onEvent( 2, this );
            }
        }
    }


    //    Selects the first cell located at the specified pixel coordinate.
    //    @Parameter border_x: The pixel's X position.
    //    @Parameter border_y: The pixel's Y position.
    //    @return If the pixel was inside a cell.
    //--------------------------------
    public boolean selectAt( int border_x, int border_y ) {
        // A coordinate of -1 means no position and selects nothing.
        if ( border_x == -1
             || border_y == -1 )
            return false;
        for ( int i = 0; i < state[1]; i++ ) {
            int col_num = i % this.colWidths.length;
            int row_num = i / this.colWidths.length;
            int row_y = getRowY( i, false );
            int column_x = getColumnX( i, false );

            if ( StringUtil.isInRect( border_x, border_y,
                            column_x, column_x + this.colWidths[col_num],
                            row_y, row_y + this.rowHeights[row_num] ) ) {
                boolean changedFocus = false;
                // The selection moves even when not highlighted; the listener only hears of it
                // when highlighted and the index changed.
                if ( isHighlighted()
                     && i != state[0] )
                    changedFocus = true;
                state[0] = i;
                if ( changedFocus
                     && listener != null  ) {
                        listener.onEvent( 1, this );
                }
                return true;
            }
        }
        return false;
    }

    //--------------------------------
    public void paint( Graphics g ) {
        // Nothing is drawn until setLayout has supplied the widths and heights.
        if ( null == colWidths
             || null == rowHeights )
            return;

        super.paint(g);

        StringUtil.saveClip( g );
        // The clip is narrowed to the saved view only when one has been saved; restoreClip undoes
        // it either way.
        if ( savedHeight > 0 )
        g.setClip( savedLeft, savedTop, savedWidth, savedHeight );

        if ( hasFlag( 512 ) )
            paintRowLines( g );

        if ( isHighlighted()
            && hasFlag( 4 ) ) {
            // The bar spans the selected row, inset 2 pixels top and bottom.
            StringUtil.fillRectColor( g
                                        , this.left + 1
                                        , getY() + 2
                                        , this.width - 2
                                        , rowHeights[ state[0] / colWidths.length ] - 4
                                        , Config.highlightColor );
        }

        // Tiles are drawn only when column lines (64) are off and flag 0x100 is clear.
        if ( hasFlag( 64 ) )
            paintColumnLines ( g );
        else if ( 0 == ( flags & 0x100 ) ) {
            paintTiles( g );
        }
        // Cell contents go over the lines and tiles, and the pointer and mark over the contents.
        paintCellContents( g );

        // 画指针
        if ( isHighlighted()
             && !hasFlag( 4 ) ) {
            // The listener must be a WidgetScreen here; an index from 14000 to 14999 hides the
            // pointer.
            WidgetScreen ws = (WidgetScreen)listener;
            if ( ws.getIndex() / 1000 != 14 )
                paintPointer( g );
        }

        if ( 0 != ( flags & 0x800 ) ) {
            paintMark( g );
        }

        StringUtil.restoreClip( g );
    }

    // 设置标记
    //--------------------------------
    public void setChosenIndex( byte value ) {
        mark = value;
    }

    // 获取标记
    //--------------------------------
    public byte getChosenIndex( ) {
        return mark;
    }

    // 绘制标记
    //--------------------------------
    void paintMark( Graphics g ) {
        // -1 means no cell is marked.
        if ( -1 == mark ) {
            return;
        }
        int rel_x = getColumnX( mark, false );
        int rel_y = getRowY( mark, false );
        int rel_w = getColumnWidth( mark );
        int rel_h = getRowHeight( mark );

        // The frame reaches one pixel beyond the cell on every side.
        ListView.selectionImage.drawCorners( g, 0
                                            , rel_x - 1, rel_y - 1
                                            , rel_w + 2, rel_h + 2 );
    }


    //--------------------------------
    private void paintPointer( Graphics g ) {
        // A selection of -1 remains after clampSelection on an empty grid.
        if ( state[0] < 0
             || !isHighlighted() )
            return;
        markerImage.draw( g, getCenterX(), getCenterY() );
    }


    //--------------------------------
    void paintRowLines( Graphics g ) {
        int i = 0;
        while ( i < rowHeights.length ) {
            // Cell index i times the column count is the first cell of row i; each frame is inset
            // one pixel top and bottom.
            StringUtil.drawFrame( g,
                           this.left, getRowY( i * this.colWidths.length, false ) + 1,
                           this.width, this.rowHeights[ i ] - 2 );
            ++i;
        }
    }

    //--------------------------------
    void paintColumnLines( Graphics g ) {
        int border_x = this.left;
        short border_y  = this.top;
        int i = 0;
        // Lines go only between columns, so n columns get n-1 separators.
        while ( i < colWidths.length - 1 ) {
            g.setColor( Config.lineShadowColor  );
            StringUtil.drawStyledLine( g,
                                        border_x + colWidths[i] - 1, border_y+1,
                                        border_x + colWidths[i] - 1, border_y+height-3,
                                        (byte)2 );
            StringUtil.drawStyledLine( g,
                                        border_x + colWidths[i] + 1, border_y+1,
                                        border_x + colWidths[i] + 1, border_y+height-3,
                                        (byte)2 );

            // The main line is drawn last, between its two shadow lines, so it stays on top.
            g.setColor( Config.lineColor );
            StringUtil.drawStyledLine( g,
                                        border_x + colWidths[i], border_y+1,
                                        border_x + colWidths[i], border_y+height-3,
                                        (byte)2 );
            border_x += colWidths[i];
            ++i;
        }
    }

    //    Paints background tiles to this ListView.
    //    @Parameter g: The Graphics.
    //--------------------------------
    public void paintTiles( Graphics g ) {
        g.setColor( Config.tileColor );
        int rowN = 0;
        while ( rowN < rowHeights.length ) {
            // 图块在单元格内居中
            int rel_y = getRowY( rowN * this.colWidths.length, true )
                        - ( tileImage.getHeight() >> 1 );

            int colN = 0;
            while ( colN < colWidths.length ) {
                // Halving the tile size centres the tile on the cell centre.
                int rel_x = getColumnX( colN, true )
                            - ( tileImage.getWidth() >> 1 );
                tileImage.draw( g, rel_x, rel_y );
                ++colN;
            }
            ++rowN;
        }
    }

    //    Paints the contents of the cells.
    //    @Parameter g: The Graphics.
    //--------------------------------
    private void paintCellContents( Graphics g ) {

        if ( cells == null )
            return;
        int cellCount = cells.length;
        int colCount = colWidths.length;

        // Never paints past the cell count, even if the array is longer.
        if ( cellCount > state[1] )
            cellCount = state[1];
        int i = 0;
        while ( i < cellCount ) {
            // 单元格在哪中？
            int col = (int)( i % colCount );
            int row = (int)( i / colCount );

            Widget cell = cells[ i ];
            //  Align based on colWidths/rowHeights.
            int rel_y = getRowY( i, false );
            int rel_x = getColumnX( i, false );

            // 有行线且设置了标志128时的固定偏移
            if ( hasFlag( 512 )
                 && hasFlag( 128 ) ) {
                // Fixed offset used instead of centring, since flag 128 also disables centring
                // below.
                rel_y += 8;
                rel_x += 2;
            }

            if ( cell != null ) {

                if ( ( this.flags & 0x400 ) != 0 ) {
                    // Forcing the cell to the column width leaves no horizontal centring to do.
                    cell.width = colWidths[ col ];
                }

                // 在单元格内居中
                if ( !hasFlag( 128 ) ) {

                    if ( cell.width < colWidths[ col ] ) {
                        // Shift binds looser than minus, so this is half the spare width: column
                        // 60, cell 40 gives +10.
                        rel_x += ( colWidths[ col  ]  - cell.width >> 1 );
                    }
                    if ( cell.height < rowHeights[ row ]  ) {
                        rel_y += ( rowHeights[ row ] - cell.height  >> 1 );
                    }
                }

                //  Position the cell.
                cell.left = (short)(rel_x + 1);
                cell.top = (short)rel_y;

                // Cells wholly above y 0 are positioned but neither painted nor numbered.
                if ( rel_y + cell.height  < 0 ) {
                    ++i;
                    continue;
                }else
                    cell.paint(g);

                if ( cellFlags[ i ] > 0 ) {
                    int dis = 0;
                    // Wider numbers move left, 5 pixels for two digits and 10 for three, since a
                    // byte flag ends at 127.
                    if ( cellFlags[ i ] >= 100 )
                        dis = 10;
                    else if ( cellFlags[ i ] >= 10 )
                        dis = 5;
                    StringUtil.drawNumber( g, cell.left - dis, cell.top + cell.getHeight() , cellFlags[ i ] );
                }

                if ( cellValues[ i ] > 0 ) {
                    StringUtil.drawNumber( g, cell.left, cell.top + cell.getHeight(), cellValues[ i ] );
                }
            }
            ++i;
        }
    }


    //    Sets the height of the specified row in pixels.
    //    <br><br>The total height of the ListView will be calculated
    //    in the process, overwriting any previously set values.
    //    @Parameter pos: The row position.
    //    @Parameter y_size: The height in pixels.
    //--------------------------------
    public void setRowHeight( int pos, int y_size ) {
        // Out-of-range rows and negative heights are ignored, but the height is still recomputed,
        // overwriting any size given to setLayout.
        if ( ( pos < this.rowHeights.length ) && ( y_size >= 0 ) ) {
            this.rowHeights[pos] = y_size;
        }
        this.height = 0;

        int i = 0;
        while ( i < this.rowHeights.length ) {
            this.height += rowHeights[i];
            ++i;
        }
    }

    //    返回指定单元格左上角的Y坐标
    //    index - 单元格索引
    //    center - 是否取行的中心
    //    @return The border's Y position. - 窗口Y坐标
    //--------------------------------
    public int getRowY( int index, boolean center ) {
        int y;
        int rowN;

        y = this.top;
        // Example: 3 columns, cell 7 is row 2, so y = top + rowHeights[0] + rowHeights[1].
        rowN = (int)( index / this.colWidths.length );
        // A row past the end leaves y at top, but center still needs the row to be in range.
        if ( rowN < this.rowHeights.length ) {
            int i = 0;
            while ( i < rowN ) {
                y += this.rowHeights[i];
                ++i;
            }
        }
        // 若需要取得真实中心位置
        if ( center ) {
            y += this.rowHeights[ rowN ] / 2;
        }

        return y;
    }


    // 返回指定单元格左边的X坐标
    // index - 单元格索引
    // center -  是否取真正的中心
    //--------------------------------
    public int getColumnX( int index, boolean center ) {

        int x;
        int colN;
        x = this.left;
        // Example: widths 40, 60, 50 and cell 5 give column 2, x = left + 100, or left + 125 with
        // center.
        colN = (int)( index % this.colWidths.length );

        if ( colN < this.colWidths.length * this.rowHeights.length ) {
            int i = 0;
            while ( i < colN ) {
                x += this.colWidths[ i ];
                ++i;
            }
        }

        // 获取中心点
        if ( center ) {
            x += colWidths[ colN ] / 2;
        }
        return x;
    }

    //    返回当前选择的X坐标
    //    Gets the selected border's X position - 窗口X坐标
    //    @return The border's X position.
    //--------------------------------
    public int getX() {
        return getColumnX( getSelectedIndex(), false );
    }


    //    返回当前选择的的Y坐标
    //    Gets the selected border's Y position.
    //    @return The border's Y position.
    //--------------------------------
    public int getY() {
        int y;
        int rowN;

        rowN = (int)( getSelectedIndex() / this.colWidths.length );
        y = this.top;
        if ( rowN < this.rowHeights.length ) {
            int i = 0;
            while ( i < rowN ) {
                y += this.rowHeights[i];
                ++i;
            }
        }

        return y;
    }


    //    返回当前选中单元格的右边坐标 - 窗口的X坐标
    //    = x of Selected Item + item width
    //    @return The border's X position.
    //--------------------------------
    public int getRight() {
        int border_x;

        int index = getSelectedIndex();
        border_x = getColumnX( index, false );
        border_x += getColumnWidth( index );

        return border_x;
    }


    //    = y of Selected Item + item height
    //    @return The border's Y position.
    //--------------------------------
    public int getBottom() {
        return getY() + getRowHeight( getSelectedIndex() );
    }

    //    Gets the selected index's X center position.
    //    @return The border's X position.
    //--------------------------------
    public int getCenterX() {
        return getColumnX( getSelectedIndex(), true );
    }

    //    Gets the selected index's Y center position.
    //    @return The border's y position.
    //--------------------------------
    public int getCenterY() {
        // getRowHeightAt gives 0 for a row out of range, so this cannot throw.
        return ( getY() + getRowHeightAt( getSelectedIndex() / this.colWidths.length  ) / 2 );
    }

    int getSelectedRow() {
        return state[0] / this.colWidths.length;
    }

    //    Processes a selection key event
    //    If the key event is a directional motion,
    //    the corresponding internal events will be processed.
    //    @Parameter the_key: The key event.
    //    @return Whether the event was used.
    //--------------------------------
    public boolean handleEvent( int keyEvent ) {
        boolean handled = false;
        if ( Config.keyCodes[3] == keyEvent ) {
            // right
            if ( state[0] % this.colWidths.length < this.colWidths.length - 1 ) {
                handled = selectNext();
            }
        } else if ( Config.keyCodes[2] == keyEvent ) {
            // left
            if ( state[0] % this.colWidths.length > 0 ) {
                handled = selectPrevious();
            }
        } else if ( Config.keyCodes[5] == keyEvent ) {
            // down
            if ( getSelectedRow() < this.rowHeights.length - 1 )
                handled = moveDown();

        } else if ( Config.keyCodes[4] == keyEvent ) {
            // up
            if ( getSelectedRow() > 0 )
                handled = this.moveUp();
        }
        if ( handled ) {
            // The listener must be set whenever a move is handled.
            listener.onEvent( 1, this );
        }
        return handled;
    }

    //  获取当前选择的列表项索引
    //--------------------------------
    public int getSelectedIndex() {
        return state[0];
    }

    //  Returns the current selected row's number.
    //--------------------------------
    public int getSelectedRowNumber() {
        return getSelectedIndex() / this.colWidths.length;
    }

    //    返回以列数为单元格索引时的中心X坐标 (即第一列的中心)
    //    @return The border ' s X position.
    //--------------------------------
    public int getSecondColumnCenterX() {
        // A cell index equal to the column count maps to column 0, so this is the first column's
        // centre.
        return getColumnX( this.colWidths.length, true );
    }
    //    返回以行数为单元格索引时的中心Y坐标
    //    @return The border ' s Y position.
    //--------------------------------
    public int getEndRowCenterY() {
        // The row count is used as a cell index: 4 rows and 2 columns give row 2, which must
        // exist.
        return getRowY( this.rowHeights.length, true );
    }
    //    目前行数 - Row Count
    //    Gets the row Count.
    //    @return The row Count.
    //--------------------------------
    public int getRowCount() {
        return this.rowHeights.length;
    }

    //    目前所有选项个数
    //    Gets the total selectable Cell Count.
    //    @return The total Cell Count.
    //--------------------------------
    public int getCellCount() {
        return state[1];
    }

    //    目前列数
    //    Gets the column Count.
    //    @return The column Count.
    //--------------------------------
    public int getColumnCount() {
        return this.colWidths.length;
    }


    // 设置当前选中
    //--------------------------------
    public void setSelectedIndex( int index) {
        state[0] = index;
    }

    //  If the currently tracking index is larger than the total Cell Count,
    //  the selected index will be rolled back to the end.
    //--------------------------------
    public void clampSelection() {
        if ( state[0] >= state[1] ) {
            // With zero cells this gives -1.
            state[0] = state[1] - 1;
        }
    }

    //  Returns the width of the given column, or 0 if out of range.
    //--------------------------------
    public int getColumnWidthAt( int index ) {
        if ( index < 0 || index >= this.colWidths.length )
            return 0;
        return this.colWidths[index];
    }

    //  Returns the height of the given row, or 0 if out of range.
    //--------------------------------
    public int getRowHeightAt( int index ) {
        if ( index < 0 || index >= this.rowHeights.length  )
            return 0;
        return this.rowHeights[index];
    }

    //  Moves the current item to the left one cell, wrapping to the last cell.
    //  @return Whether the selection was moved.
    //--------------------------------
    private boolean selectPrevious() {
        int dis = 1;
        int rule;
        if ( cellRules != null ) {
            while ( true ) {
                int index = state[0] - dis;
                // Steps back over columns whose rule is 1.
                rule = cellRules[ index % this.colWidths.length ][0];
                if ( index > 0 && 1 == rule ) {
                    ++dis;
                    continue;
                } else if ( index >= 0 && 1 != rule ) {
                    state[0] = state[0] - dis;
                    return true;
                }
                dis = 1;
                // Restarting from the cell count with dis 1 makes the last cell the next
                // candidate.
                state[0] = state[1];
           }
        } else if ( state[0] > 0 ) {
            state[0]--;
        } else {
            state[0] = state[1] - 1;
        }
        return true;
    }

    //  Moves the current item to the right one cell, wrapping to the first cell.
    //  @return Whether the selection was moved.
    //--------------------------------
    private boolean selectNext() {
        int rule;
        int dis = 1;
        if ( cellRules != null ) {
            while ( true ) {
                int index = state[0] + dis;
                rule = cellRules[ index % this.colWidths.length ][0];

                if ( 1 == rule
                     && index < state[1] ) {
                    ++dis;
                    continue;
                }else if ( 1 != rule
                            && index == state[1] - 1 ) {
                    state[0] = state[0] + dis;
                    return true;
                } else if ( 1 != rule
                            && index < state[1] - 1 ) {
                    state[0] = state[0] + dis;
                    return true;
                }
                // dis restarts at 0 so cell 0 itself is the next candidate.
                dis = 0;
                state[0] = 0;
            }
        } else if ( state[0] < state[1] - 1 ) {
            state[0]++;
        } else {
            state[0] = 0;
        }
        return true;
    }

    //  Moves the current item up one row; wraps to the last row if flag 2 is set.
    //  @return Whether the selection was sucessfully moved.
    //--------------------------------
    boolean moveUp() {
        if ( state[0] - this.colWidths.length >= 0 ) {
            state[0] -= this.colWidths.length;
            if ( getRowY(state[0], false ) < savedTop  ) {
                // Scrolls up by the new row's height when that row starts above the saved view.
                scroll( -rowHeights[ state[0] / this.colWidths.length ] );
            }
        } else if ( 0 != ( this.flags & 2 ) ) {
            // Wraps to the same column in the last row: 3 columns, 4 rows, cell 1 goes to cell 10.
            state[0] += this.colWidths.length*( this.rowHeights.length - 1 );
        }
        return true;
    }

    //  Moves the current item down one row; wraps to the first row if flag 2 is set.
    //  @return Whether the selection was sucessfully moved.
    //--------------------------------
    boolean moveDown() {
        // Compares against the cell count, so rows need not be filled.
        if ( state[0] + this.colWidths.length < state[1]  ) {
            state[0] += this.colWidths.length;
            if ( getRowY( state[0], false ) >= savedTop + savedHeight
                 && savedHeight > 0 ) {
                scroll( rowHeights[ state[0] / this.colWidths.length ] );
            }
        } else if ( 0 != ( this.flags & 2 ) ) {
            // Wraps to the same column in the first row: cell 10 goes back to cell 1.
            state[0] -= this.colWidths.length*( this.rowHeights.length - 1 );
        }
        return true;
    }


    //    Sets the ListView layout parameters.
    //@Parameter collens : 列宽度
    //@Parameter rowlens : 行高度
    //--------------------------------
    public void setLayout( int[] collens, int[] rowlens, int[] xy_size ) {
        this.colWidths = collens;
        this.rowHeights = rowlens;
        // Without a size, the size is the sum of the widths and heights; otherwise the given
        // values are used as is.
        if ( xy_size == null ) {
            this.width = 0;
            int   i = 0;
            while ( i < this.colWidths.length ) {
                this.width += this.colWidths[i];
                ++i;
            }
            this.height = 0;
            i = 0;
            while ( i < this.rowHeights.length ) {
                this.height += this.rowHeights[i];
                ++i;
            }
        } else {
            this.width = xy_size[0];
            this.height = xy_size[1];
        }

        this.state[1] = ( this.colWidths.length * this.rowHeights.length );

        // Every cell is cleared whenever the layout is set.
        this.resize( state[1] );
    }
}
