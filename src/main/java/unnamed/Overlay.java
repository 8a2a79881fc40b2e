package unnamed;

/**
 * A pet on the map: a MapObject whose byte-keyed properties carry its stats.
 */
public class Overlay extends MapObject {

    public Overlay() {
        super();
    }
}
