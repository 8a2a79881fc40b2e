/*
 * Holds a midlet reference; begin does nothing, and equals compares identity only.
 */
package unnamed;

import work.main.MyMidlet;

public class MidletHolder {
    private final MyMidlet midlet;

    public MidletHolder(MyMidlet midlet) { this.midlet = midlet; }

    public void begin() {
    }

    public boolean equals(Object obj) {

        return this == obj;
    }
}
