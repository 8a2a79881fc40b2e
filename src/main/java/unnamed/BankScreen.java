package unnamed;

/**
 * Window 128. Only UiManager's window table names it: no code opens it, reads it or uses a
 * 128xxx widget id, so it is the plain layout window of its key with WidgetScreen's behaviour.
 */
public class BankScreen extends WidgetScreen {
}
