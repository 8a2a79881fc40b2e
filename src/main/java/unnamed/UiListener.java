package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Receiver of widget events, keys, text input, battle-unit selections and channel data. Screens
 * (WidgetScreen) and the NetworkManager implement it.
 */
public interface UiListener {

  void onEvent(int type, Widget widget);

  void onKey(int keyCode);

  void onText(String text, int inputMode);

  void onSelect(BattleUnit unit, int state, boolean complete);

  /**
   * SocketClient passes one decoded message per call. An IOException thrown here ends its read
   * loop and the connection.
   */
  void onData(DataInputStream dis) throws IOException;

  void onClose();

  void onMessage(String text);
}
