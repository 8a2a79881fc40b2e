/*
 * Lists the game servers received in a message and lets the player choose one, and then a line
 * when the server has several. handleMessage fills parallel per-server arrays, and onRefresh turns
 * them into two list cells per server and reselects the server found in the saved login record.
 * Selecting a row calls showLineMenu, which connects at once when the server has at most one line
 * and shows a line popup otherwise. connectToLine posts the login packet using the credentials
 * from setCredentials.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ServerListScreen extends WidgetScreen {
    int count;
    public String userName;
    public String password;
    public String[] lineNames;
    final int ID_HEADER_TEXT = 10047;
    final int ID_FOOTER_TEXT = 10048;
    final int ID_LIST = 10016;
    ListView serverList;
    TextItem headerText;
    TextItem footerText;
    String[] serverNames;
    String[] serverHosts;
    String[] statusTexts;
    /**
     * serverStatus, serverCapacity and serverLines are parallel to serverNames and are indexed by
     * server.
     */
    byte[] serverStatus;
    byte[] serverCapacity;
    byte[] serverLines;
    /**
     * WIDTH and HEIGHT match the border size drawn in paint.
     */
    final int WIDTH = 220;
    final int HEIGHT = 150;
    /**
     * Sent together with userName in packet 1400 from onEvent.
     */
    public String sessionKey = null;

    protected void onCreate() {
        super.onCreate();
        this.showTip(18);
        this.headerText = (TextItem) this.getWidget(ID_HEADER_TEXT);
        this.footerText = (TextItem) this.getWidget(ID_FOOTER_TEXT);
        this.headerText.setFlag(67108864, false);
        this.headerText.setFlag(4, true);
        this.footerText.setFlag(4, true);
        this.serverList = (ListView) this.getWidget(ID_LIST);
        this.serverList.setFlag(580, true);
        this.serverList.saveBounds();
    }

    protected void onBackKey() {
        UiManager.getInstance().openWidget(2);
        // Closing and then starting the secondary channel resets it as the screen returns to
        // widget 2.
        NetworkManager.getInstance().secondaryChannel.onClose();
        NetworkManager.getInstance().secondaryChannel.onStart();
        super.onBackKey();
    }

    public void onEvent(int event_id, Widget widget) {
        super.onEvent(event_id, widget);
        // Event id getIndex()+1 sends packet 1400 (byte 1, user name, session key) on the
        // secondary channel and starts that channel.
        if (this.getIndex() + 1 == event_id) {
            Packet packet = new Packet();
            packet.writeInt(1400);
            packet.writeByte(1);
            packet.writeString(this.userName);
            packet.writeString(this.sessionKey);
            settings.sendSecondary(packet.build());
            settings.secondaryChannel.start();
        }

    }

    protected void onWidgetEvent(Widget widget) {
        if (ID_LIST == widget.getIndex()) {
            this.showLineMenu();
        }

    }

    public int getCount() {
        return this.count;
    }

    public void handleMessage(MessageSender message) {
        int offset = 2;
        int stride = 5;
        byte serverCount = message.getByte(offset);
        // A negative count is treated as empty, which prevents negative array sizes.
        if (serverCount < 0) {
            serverCount = 0;
        }
        this.serverNames = new String[serverCount];
        this.serverHosts = new String[serverCount];
        this.statusTexts = new String[serverCount];
        this.serverStatus = new byte[serverCount];
        this.serverCapacity = new byte[serverCount];
        this.serverLines = new byte[serverCount];
        String[] statusLabels = new String[]{"( \u7ef4\u62a4 )", "( \u826f\u597d )", "( \u7e41\u5fd9 )", "( \u7206\u6ee1 )"};
        for (int i = 0; i < serverCount; ++i) {
            this.serverNames[i] = message.getString(offset + 1 + stride * i);
            this.serverHosts[i] = message.getString(offset + 2 + stride * i);
            byte status = message.getByte(offset + 3 + stride * i);
            // Status 0–3 picks one of four labels and any other value gives an empty label, while
            // serverStatus keeps the raw byte for colouring.
            this.statusTexts[i] = status >= 0 && status < statusLabels.length ? statusLabels[status] : "";
            this.serverStatus[i] = message.getByte(offset + 3 + stride * i);
            this.serverLines[i] = message.getByte(offset + 4 + stride * i);
            this.serverCapacity[i] = message.getByte(offset + 5 + stride * i);
        }
        this.onRefresh();
    }

    public void setCredentials(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public void connectToLine() {
        if (this.userName == null) {
            return;
        }
        // Two cells per server; the shift keeps a negative (no selection) index negative.
        int serverIndex = this.serverList.getSelectedIndex() >> 1;
        if (this.serverHosts == null || serverIndex < 0 || serverIndex >= this.serverHosts.length) {
            return;
        }
        // The server's line byte is copied to the secondary channel only in channel mode 2.
        if (NetworkManager.channelMode == 2) {
            NetworkManager.getInstance().secondaryChannel.lineIndex = this.serverLines[serverIndex];
        }
        Packet packet = new Packet();
        packet.writeInt(1051);
        packet.writeString(this.userName);
        packet.writeString(this.password);
        packet.writeString(this.serverHosts[serverIndex]);
        // Packet order: id 1051, user name, password, host, int 1, channel mode byte.
        packet.writeIntValue(1);
        byte mode = NetworkManager.channelMode;
        packet.writeByte(NetworkManager.channelMode);
        StringUtil.saveLogin(this.userName, this.password, serverIndex, mode, 0, 2);
        NetworkManager.getInstance().post(packet.build());
        MainCanvas.setNetWaiting(false, true);
    }

    public void paint(Graphics graphics) {
        ImageLoader.drawImage(5420000, graphics, 0, 0);
        ImageLoader.drawImage(5430000, graphics, 50, 3);
        ImageLoader.drawImage(5410000, graphics, 189, 53);
        ImageLoader.drawImageFrame(5410000, graphics, 0, 53, 2);
        // A new tinted panel is built on every paint and drawn 2px inside the 220x150 border at
        // (12,140).
        Sprite sprite = new Sprite(StringUtil.tintImage((Image) null, 216, 146, 5, 1363));
        int x = 12;
        int y = 140;
        sprite.draw(graphics, x + 2, y + 2);
        ImageLoader.drawBorder(graphics, ImageLoader.getImage(5500000), ImageLoader.getImage(5510000), x, y, 220, 150);
        this.paintWidgets(graphics);
    }

    public void onRefresh() {
        // There is nothing to show until handleMessage has run.
        if (null == this.serverNames) {
            return;
        }
        this.serverList.expandToFit(this.serverNames.length * 2);
        // Colour index per status 0–3; any other status uses 9, the same as the names.
        byte[] statusColors = new byte[]{10, 3, 6, 2};
        for (int i = 0; i < this.serverNames.length; ++i) {
            TextItem item = new TextItem(this.serverNames[i], this.serverList.getColumnWidth(0), this.serverList.getRowHeight(0));
            item.setFlag(67108864, false);
            item.color = GameText.colorValues[9];
            this.serverList.setCell(item, i * 2);
            byte status = this.serverStatus[i];
            int colorIndex = status >= 0 && status < statusColors.length ? statusColors[status] : 9;
            item = new TextItem(this.statusTexts[i], GameText.colorValues[colorIndex]);
            this.serverList.setCell(item, i * 2 + 1);
        }
        // last login record: "2|...|...|<server index>"
        String saved = RecordStoreUtil.read("sou_OL_Login", 1);
        String[] parts = null;
        if (saved != null) {
            parts = StringUtil.split(saved, "|");
            try {
                // Restores only when the record's first field is "2" and its fourth is below the
                // server count; e.g. 3 servers (6 cells) accept 0–2. Missing fields or non-numeric
                // text fall into the empty catch and leave the selection unchanged.
                if (parts[0].equals("2") && Integer.parseInt(parts[3]) < this.serverList.getCellCount() / 2) {
                    this.serverList.setSelectedIndex(Integer.parseInt(parts[3]) * 2);
                }
            } catch (Exception e) {
            }

        }
    }

    public void showLineMenu() {
        // Two cells per server; the shift keeps a negative (no selection) index negative.
        int serverIndex = this.serverList.getSelectedIndex() >> 1;
        if (this.serverCapacity == null || serverIndex < 0 || serverIndex >= this.serverCapacity.length) {
            return;
        }
        // A capacity of 1 or less, including 0 or negative, connects directly with no popup.
        if(this.serverCapacity[serverIndex] <= 1) {
            this.connectToLine();
        }else if (this.serverCapacity[serverIndex]> 1) {
            this.lineNames = new String[]{"一线", "二线", "三线", "四线", "五线", "六线", "七线", "八线", "九线"};
            // The popup lists at most nine line names: capacity 12 shows nine, capacity 4 shows
            // four. It is placed at the list's position.
            int lineCount = Math.min(this.serverCapacity[serverIndex], this.lineNames.length);
            String[] strings = new String[lineCount];
            for (int i = 0; i < lineCount; ++i) {
                strings[i] = this.lineNames[i];
            }
            NetworkManager.getInstance().showPopup(this.serverList.getX(), this.serverList.getY(), 1, 34, 0, strings, this);
        } 
    }
}
