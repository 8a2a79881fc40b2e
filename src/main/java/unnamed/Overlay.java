package unnamed;

/**
 * A pet: a MapObject whose byte-keyed properties are 1 the id, 3 the sprite type, 4 the name, 7
 * the owner id, 8 the level, 9 the state (0 waiting, 1 out, 2 weak), 10 set to 1 while it follows
 * its owner on the map, 61 the sale price; the stats follow from 30 on.
 */
public class Overlay extends MapObject {

    /**
     * Set by dispose; a finished pet is no longer drawn with its owner.
     */
    private boolean finished;

    public Overlay() {
        super();
    }

    /**
     * Key 1, the pet's id; readPets and readPet match a received pet to a held one by this value.
     */
    public int getFlags() {
        return getIntProperty((byte) 1);
    }

    public int getTypeId() {
        return getIntProperty((byte) 3);
    }

    public String getName() {
        return getStringProperty((byte) 4);
    }

    public int getOwnerId() {
        return getIntProperty((byte) 7);
    }

    public int getLevel() {
        return getIntProperty((byte) 8);
    }

    public int getState() {
        return getIntProperty((byte) 9);
    }

    public int getPrice() {
        return getIntProperty((byte) 61);
    }

    /**
     * A second pet with the same values; later changes to either property map do not reach the
     * other.
     */
    public Overlay copy() {
        Overlay pet = new Overlay();
        pet.setProperties(properties.copy());
        return pet;
    }

    /**
     * Puts the pet on the given tile, facing mode, and shows it again, loading its sprite if it has
     * none.
     */
    public void setPosition(int x, int y, int mode) {
        this.path = null;
        // Clearing the flag lets a pet that dispose finished be drawn with its owner again.
        this.finished = false;
        this.setMode(mode);
        this.setTile(x, y);
        // dispose clears the sprite, so a pet placed again after it gets a new one here.
        if (this.sprite == null) {
            this.resetSprite();
        }
        this.stopAnimation();
    }

    /**
     * Stops the walk the pet is on when its owner stops.
     */
    public void reset() {
        this.path = null;
        this.moving = false;
        this.stopAnimation();
    }

    /**
     * Drops the sprite and the path when the pet leaves its owner.
     */
    public void dispose() {
        this.path = null;
        this.moving = false;
        this.clearSprite();
        this.finished = true;
    }

    public boolean isFinished() {
        return finished;
    }
    /**
     * The pet as an item that a TextItem shows: its id and name, its appearance (key 6) as the
     * icon code and the code of its look (key 7), and its level (key 2, as the pet list sets it).
     */
    public Item2 build() {
        Item2 item = new Item2(getFlags());
        String name = getName();
        item.setName(name == null ? "" : name);
        // The level is cast to short, so only values up to 32767 arrive unchanged.
        item.setLevel((short) getIntProperty((byte) 2));
        item.setTime(getIntProperty((byte) 6));
        item.setBank(getIntProperty((byte) 7));
        return item;
    }
}
