/*
 * Shows a guild-event ranking screen with three modes: a personal status panel and two paged
 * leaderboards, one for the current session and one for all sessions. setTag swaps visible widgets
 * and header texts, and for either leaderboard it sends a 0x5E5 request carrying mode, gameType
 * and currentPage5. onWidgetEvent re-sends that request for the neighbouring page. handleMessage
 * dispatches replies on their second byte: type 1 fills the info panel and starts the countdown
 * that layout redraws, types 2 and 3 set pageCount, the paging buttons and the table rows, and
 * type 0 handles an invitation. modeCode, currentPage5 and pageCount are shared by the request and
 * reply paths, so paging only moves after setTag has picked a mode and a ranking reply has set
 * pageCount.
 */
package unnamed;

public class GuildRankPage
    extends WidgetScreen {

    // widget ids
    //-------------------------------

    public final int HEADER_LABEL_ID = 403000;
    public final int TITLE_LABEL_ID = 403001;
    /**
     * Column header widgets; onCreate gives each flag 4, and setTag rewrites their text for every
     * mode.
     */
    public final int RANK_COLUMN_ID = 403089;
    public final int ROLE_COLUMN_ID = 403090;
    public final int SCORE_COLUMN_ID = 403091;
    /**
     * ListView that receives three cells per ranking row from replies of type 2 or 3.
     */
    public final int RANK_TABLE_ID = 403003;
    /**
     * ListView for personal status: replies fill cells 0, 1, 2 and 4, and layout fills cell 3 with
     * the countdown.
     */
    public final int INFO_PANEL_ID = 403007;

    /**
     * Paging buttons start unselectable and only a ranking reply makes them selectable.
     */
    public final int PREV_BUTTON_ID = 403004;
    public final int NEXT_BUTTON_ID = 403005;

    /**
     * Mode values for setTag; the two leaderboard modes are also sent as the second payload byte
     * of the request.
     */
    public final byte MODE_SELF = 1;
    public final byte MODE_GUILD = 2;
    public final byte MODE_GUILD_ALL = 3;

    // variables

    public byte gameType;

    /**
     * Raw page byte of the last ranking reply plus one. It stays 0 until the first such reply, so
     * NEXT does nothing before then.
     */
    public byte pageCount;
    /**
     * Leaderboard mode last requested by setTag, reused by the paging buttons so they page the
     * same board.
     */
    public byte modeCode;
    /**
     * 1-based page number. setTag does not reset it, so switching boards requests the page last
     * viewed.
     */
    public byte currentPage5 = 1;
    /**
     * -1 until a personal status reply arrives, then the value used to seed rankData.
     */
    public int rankPoints = -1;
    /**
     * Countdown built from a personal status reply; while it is null, layout leaves info cell 3
     * untouched.
     */
    public CountdownTimer rankData;

    public void onCreate() {
        super.onCreate();
        showTip( 22 );

        ( (TextItem)getWidget( RANK_COLUMN_ID ) ).setFlag( 4, true );
        ( (TextItem)getWidget( ROLE_COLUMN_ID ) ).setFlag( 4, true );
        ( (TextItem)getWidget( SCORE_COLUMN_ID ) ).setFlag( 4, true );

        ( (TextItem)getWidget( PREV_BUTTON_ID ) ).setSelectable( false );
        ( (TextItem)getWidget( NEXT_BUTTON_ID ) ).setSelectable( false );
        // Sent as the third payload byte of every 0x5E5 request.
        gameType = 9;

    }

    // 简单模式选择
    //---------------------------------
    public void setTag( int mode ) {
        switch ( mode ) {
            // 个人状况
            case MODE_SELF:
                {
                    // Personal mode sends no request; its data arrives only as a reply of type 1.
                    setFocus( INFO_PANEL_ID );
                    showWidget( INFO_PANEL_ID );
                    hideWidget( RANK_TABLE_ID );
                    hideWidget( TITLE_LABEL_ID );

                    // Only the middle header keeps text here; the outer two are blanked.
                    Widget table_header = getWidget( RANK_COLUMN_ID );
                    ( (TextItem)table_header ).setText( "" );
                    table_header = getWidget( ROLE_COLUMN_ID );
                    table_header.setText( "个人状况" );
                    table_header = getWidget( SCORE_COLUMN_ID );
                    ( (TextItem)table_header ).setText( "" );

                    hideWidget( PREV_BUTTON_ID );
                    hideWidget( NEXT_BUTTON_ID );

                    Widget info_panel = getWidget( INFO_PANEL_ID );
                    // Flag and saved bounds are set on the panel just made visible, in the same
                    // way the leaderboard modes do for the table.
                    info_panel.setFlag( 1604, true );
                    info_panel.saveBounds();

                } break;

            // 本届排名
            case MODE_GUILD:
                {
                    showWidget( RANK_TABLE_ID );
                    hideWidget( INFO_PANEL_ID );
                    setFocus( RANK_TABLE_ID );

                    Widget listRank = getWidget( RANK_COLUMN_ID );
                    listRank.setText( "名次" );
                    listRank = getWidget( ROLE_COLUMN_ID );
                    listRank.setText( "角色" );
                    listRank = getWidget( SCORE_COLUMN_ID );
                    listRank.setText( "积分" );

                    showWidget( TITLE_LABEL_ID );
                    Widget prompt_text_panel = getWidget( TITLE_LABEL_ID );
                    prompt_text_panel.setText( "" );
                    prompt_text_panel.setText( "*2本届群英会英雄榜" );

                    showWidget( PREV_BUTTON_ID );
                    showWidget( NEXT_BUTTON_ID );

                    Widget listWidget = getWidget( RANK_TABLE_ID );

                    listWidget.setFlag( 1604, true );
                    // Buttons are disabled again until the reply for this request reports the page
                    // count.
                    listWidget.saveBounds();
                    ( (TextItem)getWidget( PREV_BUTTON_ID ) ).setSelectable( false );
                    ( (TextItem)getWidget( NEXT_BUTTON_ID ) ).setSelectable( false );

                    // Payload bytes in order: 1, mode, gameType, currentPage5. The reply comes
                    // back to handleMessage as type 2.
                    MessageSender.getInstance().send( 0x5E5
                                                , new ByteItem( (byte)1 )
                                                , new ByteItem( (byte)MODE_GUILD )
                                                , new ByteItem( gameType )
                                                , new ByteItem( currentPage5 ) );
                    // Recorded after sending so that later PREV/NEXT presses reuse this mode.
                    modeCode = MODE_GUILD;

                } break;

            // 历届排名
            case MODE_GUILD_ALL:

                {
                    showWidget( RANK_TABLE_ID );
                    hideWidget( INFO_PANEL_ID );
                    setFocus( RANK_TABLE_ID );

                    Widget listRank = getWidget( RANK_COLUMN_ID );
                    listRank.setText( "名次" );

                    listRank = getWidget( ROLE_COLUMN_ID );
                    listRank.setText( "角色" );
                    listRank = getWidget( SCORE_COLUMN_ID );
                    listRank.setText( "积分" );

                    showWidget( TITLE_LABEL_ID );
                    Widget prompt_text_panel = getWidget( TITLE_LABEL_ID );
                    prompt_text_panel.setText( "" );
                    prompt_text_panel.setText( "*2历届群英会英雄榜" );

                    showWidget( PREV_BUTTON_ID );
                    showWidget( NEXT_BUTTON_ID );

                    Widget listWidget = getWidget( RANK_TABLE_ID );
                    listWidget.setFlag( 1604, true );
                    listWidget.saveBounds();
                    ( (TextItem)getWidget( PREV_BUTTON_ID ) ).setSelectable( false );
                    ( (TextItem)getWidget( NEXT_BUTTON_ID ) ).setSelectable( false );

                    // Same request as the current-session board, differing only in the mode byte.
                    MessageSender.getInstance().send( 0x5E5
                                                , new ByteItem( (byte)1 )
                                                , new ByteItem( (byte)MODE_GUILD_ALL )
                                                , new ByteItem( gameType )
                                                , new ByteItem( currentPage5 ) );
                    modeCode = MODE_GUILD_ALL;

                } break;

            default :
                {
                } break;
        }
    }

    public void onRefresh() {
    }

    // layout
    //---------------------------------
    public void layout( int border_x, int border_y, int border_width, int border_height ) {
        super.layout( border_x, border_y, border_width, border_height );

        if ( rankData != null ) {
            // Rebuilt on every layout pass, so info cell 3 shows the time left from consumeTick
            // each time the screen is laid out.
            TextItem rankText = new TextItem( ( new StringBuffer() ).append( "群英会开始还有:" )
                    .append( StringUtil.formatDuration( rankData.consumeTick() ) ).toString(),
                                   GameText.colorValues[2] );
            ListView infoUi = (ListView)getWidget( INFO_PANEL_ID );
            infoUi.setCell( rankText, 3 );
        }
    }

    // 按键事件
    //---------------------------------
    public void onWidgetEvent( Widget button ) {

        switch ( button.getIndex() ) {
            case PREV_BUTTON_ID :
                {
                    // The page never drops below 1, and a request goes out only when the page
                    // actually changes.
                    if ( currentPage5 > 1 ) {
                        --currentPage5;
                        MessageSender.getInstance().send( 0x5E5
                                                    , new ByteItem( (byte)1 )
                                                    , new ByteItem( modeCode )
                                                    , new ByteItem( gameType )
                                                    , new ByteItem( currentPage5 ) );
                    }

                } break;
            case NEXT_BUTTON_ID :
                {
                    // Upper bound is pageCount from the last reply, e.g. with pageCount 3 the page
                    // stops at 3.
                    if ( currentPage5 < pageCount ) {
                        ++currentPage5;
                        MessageSender.getInstance().send( 0x5E5
                                                    , new ByteItem( (byte)1 )
                                                    , new ByteItem( modeCode )
                                                    , new ByteItem( gameType )
                                                    , new ByteItem( currentPage5 ) );
                    }
                } break;


            default :
                {
                } break;
        }
    }

    //---------------------------------
    public void handleMessage( MessageSender message ) {
        // The second byte of the reply selects its type.
        switch ( message.getByte( 1 ) ) {
            case 1 : // 个人状况
                { // 先判断是否是本页面
                    // Replies are dropped when UiManager holds no screen under id 0x193.
                    if ( UiManager.getInstance().getScreen( 0x193 ) == null )
                        return;
                    TextItem richInfo = new TextItem( ( new StringBuffer() ).append( "历届群英会获得总积分:" )
                            .append( message.getIntAt( 2 ) ).append( "分" ).toString(),
                                           GameText.colorValues[9] );
                    ListView infoUi = (ListView)getWidget( INFO_PANEL_ID );
                    infoUi.setCell( richInfo, 0 );
                    richInfo = new TextItem( ( new StringBuffer() ).append( "本届群英会获得总积分:" )
                            .append( message.getIntAt( 3 ) ).append( "分" ).toString(),
                                  GameText.colorValues[9] );
                    infoUi.setCell( richInfo, 1 );

                    richInfo = new TextItem( ( new StringBuffer() ).append( "可使用的积分:" )
                            .append( message.getIntAt( 4 ) ).append( "分" ).toString(),
                                  GameText.colorValues[9] );
                    infoUi.setCell( richInfo, 2 );
                    // Field 5 is read with getIntValue rather than getIntAt and becomes the
                    // countdown shown by layout in cell 3.
                    rankPoints = message.getIntValue( 5 );
                    rankData = new CountdownTimer( rankPoints );

                    // Goes to cell 4 because cell 3 belongs to the countdown.
                    richInfo = new TextItem( ( new StringBuffer() ).append( "当前击杀人数:" )
                            .append( message.getIntAt( 6 ) ).append( "人" ).toString(),
                                     GameText.colorValues[9] );
                    infoUi.setCell( richInfo, 4 );
                } break;
            case 2 :
            case 3 : // 名次
                {

                    // 判断是否是本页面
                    if ( UiManager.getInstance().getScreen( 0x193 ) == null )
                        return;
                    // The reply byte is one less than the page count, e.g. byte 2 gives pageCount
                    // 3.
                    pageCount = message.getByte( 3 );
                    ++pageCount;
                    if ( pageCount > 1 ) {
                        // With pageCount 3: page 1 enables only NEXT, page 3 or above is clamped
                        // to 3 and enables only PREV, and page 2 enables both.
                        if ( currentPage5 == 1 ) {
                            ( (TextItem)getWidget( PREV_BUTTON_ID ) ).setSelectable( false );
                            ( (TextItem)getWidget( NEXT_BUTTON_ID ) ).setSelectable( true );
                        } else if ( currentPage5 >= pageCount ) {
                            currentPage5 = pageCount;
                            ( (TextItem)getWidget( PREV_BUTTON_ID ) ).setSelectable( true );
                            ( (TextItem)getWidget( NEXT_BUTTON_ID ) ).setSelectable( false );
                        } else if ( pageCount > 1 && currentPage5 < pageCount ) {
                            ( (TextItem)getWidget( PREV_BUTTON_ID ) ).setSelectable( true );
                            ( (TextItem)getWidget( NEXT_BUTTON_ID ) ).setSelectable( true );
                        }
                    } else {
                        ( (TextItem)getWidget( PREV_BUTTON_ID ) ).setSelectable( false );
                        ( (TextItem)getWidget( NEXT_BUTTON_ID ) ).setSelectable( false );
                    }
                    // Number of rows in this reply. Zero returns after the button update and
                    // leaves the table as it was. Otherwise expandToFit sizes the table for
                    // rankUI*3 cells and rebuilds its cell arrays, which drops the earlier rows.
                    byte rankUI = message.getByte( 2 );
                    if ( rankUI == 0 )
                        return;
                    ( (ListView)getWidget( RANK_TABLE_ID ) ).
                        setFlag( 580,
                                 true );
                    ( (ListView)getWidget( RANK_TABLE_ID ) ).expandToFit( rankUI * 3 );

                    int i = 0;
                    while ( i < rankUI ) {
                        // Each row takes three consecutive fields starting at 4. Row i=2 reads
                        // fields 10, 11 and 12 into cells 6, 7 and 8.
                        byte rankTable = message.getByte( 4 + 3 * i );

                        // The rank byte is zero-based, so 0 shows as first place.
                        TextItem textInfo = new TextItem( ( new StringBuffer() ).append( "第" )
                                .append( ( byte )( rankTable + 1 ) ).
                                append( "名：" ).toString(),
                                GameText.colorValues[9] );
                        TextItem rankWidget = new TextItem( message.getString( 5 + 3 * i ), GameText.colorValues[9] );
                        TextItem scoreInfo = new TextItem( ( new StringBuffer() ).append( "" )
                                .append( message.getIntAt( 6 + 3 * i ) ).append( "分" ).toString(),
                                   GameText.colorValues[9] );

                        ListView showRankList = (ListView)getWidget( RANK_TABLE_ID );

                        showRankList.setCell( textInfo, 3 * i );
                        showRankList.setCell( rankWidget, 3 * i + 1 );
                        showRankList.setCell( scoreInfo, 3 * i + 2 );
                        ++i;
                    }
                } break;
            case 0 :
                {
                    String inviteMsg = message.getString( 2 );
                    // In UiManager mode 3 the invitation text goes straight into a choice dialog.
                    // Otherwise it is only recorded on gameState.
                    if ( UiManager.getInstance().getMode() == 3 ) {
                        UiManager.getInstance().showChoiceDialog( inviteMsg
                                                    , ""
                                                    , UiManager.getIdBase( 3 ) + 41 + 1, -1, false, null,
                                                    GameScene.getInstance() );
                        return;
                    }
                    this.gameState.inviteReceived = true;
                } break;
            default :
                {
                } break;
        }
    }
}
