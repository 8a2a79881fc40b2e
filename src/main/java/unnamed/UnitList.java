/*
 * Keeps a stack of WidgetScreen windows, topmost at the Vector's end, matched by a key of
 * component id times 1000, so id 5 becomes 5000. addUnit finds or builds a screen and re-appends
 * it on top; processTurn walks top-down and gives real input only to the first enabled screen,
 * while draw paints bottom-up so the top screen lands last. Removals and removeById hides take one
 * off the static liveCount.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class UnitList {
    Vector items = new Vector(5);
    public static byte liveCount = 0;
    /**
     * Set true at the start of each processTurn and cleared by the first enabled screen met, so
     * only that screen gets the turn's real input.
     */
    public static boolean canAct = true;

    public int count() {
        return this.items.size();
    }

    public int getMode() {
        // Keys are componentId * 1000, as built by getIdBase, so dividing by 1000 gives back the
        // component type of the topmost screen. An empty list gives 0.
        return this.items.size() == 0 ? 0 : ((WidgetScreen)this.items.elementAt(this.items.size() - 1)).index / 1000;
    }

    public boolean isRemovable(int componentType) {
        boolean isRemovable = false;
        return isRemovable;
    }

    /**
     * Scans top-down for entries whose index equals id. With hideOnly false the first match is
     * removed and true returned; with hideOnly true every match is hidden and kept, each still
     * taking one off liveCount, and false is returned.
     */
    boolean removeById(int id, boolean hideOnly, boolean all) {
        boolean bRemoved = false;
        int count = this.count();

        int idx;
        for(idx = count - 1; idx >= 0; --idx) {
            WidgetScreen screen = (WidgetScreen)this.items.elementAt(idx);
            if (screen.index == id) {
                if (!this.isRemovable(screen.index / 1000)) {
                    --liveCount;
                }

                if (!hideOnly) {
                    this.items.removeElementAt(idx);
                    System.gc();
                    bRemoved = true;
                    break;
                }

                screen.setVisible(false);
            }
        }

        return bRemoved;
    }

    public void processTurn(int userAction, int listAction, int curX, int curY) {
        try {
            int count = this.count();
            canAct = true;

            // Re-checking count() keeps elementAt in range if a layout call shrinks the list
            // during the walk.
            for(int idx= count - 1; idx >= 0 && idx < this.count(); --idx) {
                WidgetScreen screen = (WidgetScreen)this.items.elementAt(idx);
                if (screen.isEnabled()) {
                    if (canAct) {
                        canAct = false;
                        // Pointer input counts only when this enabled screen is also the last
                        // entry, no key action came in and both coordinates are real rather than
                        // -1. A tap in the left soft-key area becomes layout(0, softKeyCodes[0],
                        // 1, -1); a tap inside the screen ends this screen's turn with no layout
                        // call.
                        if (idx == count - 1 && userAction == 0 && listAction == 0 && curX != -1 && curY != -1) {
                            if (StringUtil.isInLeftArea(curX, curY)) {
                                screen.layout(0, Config.softKeyCodes[0], 1, -1);
                                continue;
                            }

                            if (StringUtil.isInRightArea(curX, curY)) {
                                screen.layout(0, Config.softKeyCodes[1], -1, -1);
                                continue;
                            }

                            if (screen.containsPoint(curX, curY)) {
                                continue;
                            }
                        }

                        // After handleReturnKey, a non-zero key buffer on MainCanvas means its
                        // pending actions replace the incoming ones for this layout.
                        screen.handleReturnKey(listAction);
                        if (MainCanvas.getInstance().keyBuffer != 0) {
                            userAction = MainCanvas.getInstance().pendingAction;
                            listAction = MainCanvas.getInstance().pendingListAction;
                        }

                        screen.layout(userAction, listAction, curX, curY);
                    } else {
                        screen.layout(0, 0, -1, -1);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void draw(Graphics g) {
        int idx = 0;
        int count = this.count();

        for(idx = 0; idx < count; ++idx) {
            WidgetScreen screen = (WidgetScreen)this.items.elementAt(idx);
            if (screen.isEnabled()) {
                screen.paint(g);
            }
        }

    }

    /**
     * The window value is converted with getIdBase, so callers pass a component id and not a key.
     * A page (a screen loaded with loadUi into an open window) is found through its window.
     */
    public WidgetScreen getScreen(int window) {
        int componentId = getIdBase(window);

        for(int idx = this.count() - 1; idx >= 0; --idx) {
            WidgetScreen screen = (WidgetScreen)this.items.elementAt(idx);
            if (screen != null && screen.getBaseId() == componentId) {
                return screen;
            }
        }

        // Second pass asks each screen for a child widget under this key and returns the first
        // that is itself a WidgetScreen.
        for(int idx = this.count() - 1; idx >= 0; --idx) {
            Widget page = ((WidgetScreen)this.items.elementAt(idx)).getWidget(componentId);
            if (page instanceof WidgetScreen) {
                return (WidgetScreen)page;
            }
        }

        return null;
    }

    public static int getIdBase(int componentId) {
        return componentId * 1000;
    }

    public WidgetScreen addUnit(int componentId, WidgetScreen screen) {
        WidgetScreen oldScreen = this.getScreen(componentId);
        if (null == oldScreen) {
            int componentType = componentId;
            // Ids 29 and 30 are set up as type 28, so addUnit(30, null) calls init(28) on a fresh
            // WidgetScreen.
            if (29 == componentId || 30 == componentId) {
                componentType = 28;
            }

            if (null == screen) {
                screen = new WidgetScreen();
            }

            screen.init(componentType);
            oldScreen = screen;
        }

        oldScreen.setVisible(true);
        // Dropping the topmost entry keyed by this id before appending stops a screen already
        // listed under this key from appearing twice and leaves it on top.
        this.removeById(getIdBase(componentId), false, false);
        this.items.addElement(oldScreen);
        return oldScreen;
    }

    /**
     * Entries in exceptions are compared with getBaseId(), so they must be keys built with getIdBase and
     * not component ids. Passing null removes every screen.
     */
    public void removeExcept(int[] exceptions) {
        int idx = 0;
        int count = this.count();

        // Walking backwards lets removeElementAt run without shifting the entries still to be
        // checked.
        for(idx = count - 1; idx >= 0; --idx) {
            WidgetScreen screen = (WidgetScreen)this.items.elementAt(idx);
            boolean shouldRemove = true;
            if (null != exceptions) {
                for(int i = 0; i < exceptions.length; ++i) {
                    if (screen.getBaseId() == exceptions[i]) {
                        shouldRemove = false;
                        break;
                    }
                }
            }

            if (shouldRemove && screen != null) {
                if (!this.isRemovable(screen.index / 1000)) {
                    --liveCount;
                }

                this.items.removeElementAt(idx);
            }
        }

        System.gc();
    }

    public boolean removeScreen(int componentId) {
        return this.removeById(getIdBase(componentId), false, true);
    }
}
