/*
 * Stores one item's attributes in a PropertyMap keyed by the byte ATTR_ codes and answers
 * classification questions from them. Each setter wraps its value in IntValue, ShortValue,
 * ByteItem or StringValue, and each getter casts the entry back, so a key must be read with the
 * wrapper type its setter wrote. Most predicates work on the number stored by setBank. They test
 * it against fixed decimal ranges, derive a two-digit category from its ten-millions (getCategory,
 * matchesCategory) or look at its last digit. A separate five-byte slots array, filled through
 * setSlotValue, drives canInlay, hasFreeSlotTier3 and canExtract, and fitsSlot for type 3 also
 * reads the item selected in screen 103.
 */
package unnamed;

public class Item2
{
    /**
     * Written only by setListed and read only by isListed, so a new item starts unlisted.
     */
    private boolean active = false;
    
    /**
     * Key under which the constructor stores the id through setCoins; getId reads the same entry
     * back.
     */
    final static byte ATTR_COINS = 0;
    /**
     * Key 1 is written by setSilver and read back by getOwner.
     */
    final static byte ATTR_SILVER = 1;
        
    final static byte ATTR_LEVEL = 2;
    final static byte ATTR_RANK = 3;
    final static byte ATTR_STAM = 4;
    final static byte ATTR_EP = 5;
    final static byte ATTR_HP = 6;
    final static byte ATTR_GOLD = 7;
    final static byte ATTR_CASH = 8;
    /**
     * Holds the setBank value that every range check, getCategory and getLastDigit work on.
     */
    final static byte ATTR_CODE = 9;
    
    final static byte ATTR_ITEM_NAME = 10;
    /**
     * Written by setFlags and read by getFlags; isLocked tests bit 0x02 of it.
     */
    final static byte ATTR_POWER = 11;
    /**
     * Written by setDefense and read by getUseFlags, whose bits hasFlag tests.
     */
    final static byte ATTR_ARMOR = 12;
    final static byte ATTR_RACE = 13;
    final static byte ATTR_TIME = 14;
    
    final static byte ATTR_COMBAT_EXP = 20;
    final static byte ATTR_LUCK = 21;
    final static byte ATTR_MAGIC_POWER = 22;
    final static byte ATTR_AGILITY = 23;
    final static byte ATTR_ITEM_TYPE = 24;
    final static byte ATTR_POINTS = 25;
    
    /**
     * Written by both setLevelCap and setRarity, so whichever runs last wins; getRequiredLevel
     * reads it.
     */
    final static byte ATTR_LEVEL_CAP = 40;
    /**
     * setTier writes this key and getQuality reads it.
     */
    final static byte ATTR_RANK_CAP = 41;
    
    /**
     * setSex writes this key and getIdentifyState reads it back.
     */
    final static byte ATTR_SEX = 42;
    final static byte ATTR_PROFESSION = 43;    

    // attributes the bag, shop and storage screens read
    final static byte ATTR_SLOT = 26;
    final static byte ATTR_COUNT = 27;
    final static byte ATTR_KIND = 28;
    final static byte ATTR_STOCK = 30;
    final static byte ATTR_MAX_STOCK = 31;
    final static byte ATTR_DURABILITY = 32;
    final static byte ATTR_WEIGHT = 33;
    final static byte ATTR_STATE = 34;
    final static byte ATTR_BIND = 35;
    final static byte ATTR_MAX_DURABILITY = 36;
    
    // first slot key; slot values are stored for keys 16 to 20
    final static byte mStone_0_Slot = 16; 
    
    /**
     * Every attribute lives here under its ATTR_ key; setSlotItem also uses its own byte argument
     * as a key in this same map.
     */
    PropertyMap attrs = new PropertyMap();
    
    /**
     * One byte per slot, indexed by key minus mStone_0_Slot; a zero entry counts as an empty slot
     * in canInlay, hasFreeSlotTier3 and canExtract.
     */
    byte[] slots = new byte[5];
    
    public void setListed(boolean v)
    {
        this.active = v;
    }
    
    public boolean isListed()
    {
        return this.active;
    }
    
    public void setCoins(int v)
    {
        this.attrs.putByte(ATTR_COINS, new IntValue(v));
    }
    
    public int getId()
    {
        // The id is the ATTR_COINS entry that the constructor writes through setCoins, so it is
        // present from construction on, and a later setCoins call replaces it.
        IntValue value = (IntValue) this.attrs.getByte(ATTR_COINS);
        return value.value;
    }    

    public void setSilver(int v)
    {
        this.attrs.putByte(ATTR_SILVER, new IntValue(v));
    }
    
    public void setLevel(short v)
    {
        this.attrs.putByte(ATTR_LEVEL, new ShortValue(v));
    }
    
    public short getLevel()
    {    
        ShortValue value = (ShortValue) this.attrs.getByte(ATTR_LEVEL);
        return value.value;
    }

    public void setRank(short v)
    {
        this.attrs.putByte(ATTR_RANK, new ShortValue(v));
    }
    
    public short getRank()
    {
        ShortValue value = (ShortValue) this.attrs.getByte(ATTR_RANK);
        return value.value;
    }
    
    public void setStamina(short v)
    {
        this.attrs.putByte(ATTR_STAM, new ShortValue(v));
    }
    
    public short getVitality()
    {
        // Reads the entry that setStamina writes.
        ShortValue value = (ShortValue) this.attrs.getByte(ATTR_STAM);
        return value.value;
    }
    
    public void setEnergy(short v)
    {
        this.attrs.putByte(ATTR_EP, new ShortValue(v));
    }
    
    public short getSpirit()
    {
        // Reads the entry that setEnergy writes.
        ShortValue value = (ShortValue) this.attrs.getByte(ATTR_EP);
        return value.value;
    }
    
    public void setHealth(short v)
    {
        this.attrs.putByte(ATTR_HP, new ShortValue(v));
    }
    
    public short getHealth()
    {
        ShortValue v = (ShortValue) this.attrs.getByte(ATTR_HP);
        return v.value;
    }
    
    public void setType(byte v)
    {
        this.attrs.putByte(ATTR_ITEM_TYPE, new ByteItem(v));
    }
    
    public byte getTypeId()
    {
        ByteItem v = (ByteItem) this.attrs.getByte(ATTR_ITEM_TYPE);
        return v.value;
    }
    
    public void setGold(int v)
    {
        this.attrs.putByte(ATTR_GOLD, new IntValue(v));
    }
    
    public void setPrice(int v)
    {
        this.attrs.putByte(ATTR_CASH, new IntValue(v));
    }
    
    public int getPrice()
    {
        IntValue v = (IntValue) this.attrs.getByte(ATTR_CASH);
        return v.value;
    }
    
    public void setBank(int v)
    {
        this.attrs.putByte(ATTR_CODE, new IntValue(v));
    }

    /**
     * Returns the code that drives every range, category and last-digit test below; those tests
     * call it again for each bound.
     */
    public int getBank()
    {        
        IntValue v = (IntValue) this.attrs.getByte(ATTR_CODE);
        return v.value;
    }
    
    public void setName(String v)
    {
        this.attrs.putByte(ATTR_ITEM_NAME, new StringValue(v));
    }
    
    public String getName()
    {
        StringValue v = (StringValue) this.attrs.getByte(ATTR_ITEM_NAME);
        return v.getString();
    }

    public void setFlags(short v)
    {
        this.attrs.putByte(ATTR_POWER, new ShortValue(v));
    }
    
    public short getFlags()
    {
        ShortValue v = (ShortValue) this.attrs.getByte(ATTR_POWER);
        return v.value;
    }
    
    public void setDefense(short v)
    {
        this.attrs.putByte(ATTR_ARMOR, new ShortValue(v));
    }
    
    /**
     * Reads ATTR_ARMOR, the entry setDefense writes; hasFlag masks against it.
     */
    public short getUseFlags()
    {
        ShortValue v = (ShortValue) this.attrs.getByte(ATTR_ARMOR);
        return v.value;
    }
    
    public void setRace(byte v)
    {
        this.attrs.putByte(ATTR_RACE, new ByteItem(v));
    }

    public int getRace()
    {
        ByteItem v = (ByteItem) this.attrs.getByte(ATTR_RACE);
        // The byte goes through StringUtil.unsignedByte before being returned as int; computeLimit
        // builds its result from this value.
        return StringUtil.unsignedByte(v.value);
    }
    
    public void setTime(int v)
    {
        this.attrs.putByte(ATTR_TIME, new IntValue(v));  
    }
    
    public int getTime()
    {
        IntValue v = (IntValue) this.attrs.getByte(ATTR_TIME);
        return v.value;  
    }
    
    public void setExp(int v)
    {
        this.attrs.putByte(ATTR_COMBAT_EXP, new IntValue(v));
    }
    
    public int getExp()
    {
        // Unlike the other getters, a missing entry yields 0 here instead of reaching the cast, so
        // isTimeLimited, isActivated and isExpired also work on items whose experience was never
        // set.
        if (this.attrs.getByte(ATTR_COMBAT_EXP) == null)
        {
            return 0;
        }
        
        IntValue v = (IntValue) this.attrs.getByte(ATTR_COMBAT_EXP);
        return v.value;
    }
    
    public void setSpeed(short v)
    {
        this.attrs.putByte(ATTR_AGILITY, new ShortValue(v));
    }
    
    public int getSpeed()
    {
        ShortValue v = (ShortValue) this.attrs.getByte(ATTR_AGILITY);
        return v.value;
    }
    
    public void setLuck(short v)
    {
        this.attrs.putByte(ATTR_LUCK, new ShortValue(v));
    }
    
    public int getLuck()
    {
        ShortValue v = (ShortValue) this.attrs.getByte(ATTR_LUCK);
        return v.value;
    }
    
    public void setMagic(short v)
    {
        this.attrs.putByte(ATTR_MAGIC_POWER, new ShortValue(v));
    }

    public int getMagic()
    {
        ShortValue v = (ShortValue) this.attrs.getByte(ATTR_MAGIC_POWER);
        return v.value;
    }
    
    public void setPoints(int v)
    {
        this.attrs.putByte(ATTR_POINTS, new IntValue(v));
    }

    public int getPoints()
    {
        IntValue v = (IntValue) this.attrs.getByte(ATTR_POINTS);
        return v.value;
    }
    
    public void setLevelCap(short v)
    {
        this.attrs.putByte(ATTR_LEVEL_CAP, new ShortValue(v));
    }
    
    /**
     * Also returns a value stored by setRarity, which shares ATTR_LEVEL_CAP.
     */
    public short getRequiredLevel()
    {
        ShortValue v = (ShortValue) this.attrs.getByte(ATTR_LEVEL_CAP);
        return v.value;
    }

    public void setTier(short v)
    {
        this.attrs.putByte(ATTR_RANK_CAP, new ShortValue(v));
    }
    
    public short getQuality()
    {
        ShortValue v = (ShortValue) this.attrs.getByte(ATTR_RANK_CAP);
        return v.value;
    }        
    
    public void setSex(byte v)
    {
        this.attrs.putByte(ATTR_SEX, new ByteItem(v));
    }
    
    /**
     * Reads the ATTR_SEX byte that setSex writes.
     */
    public byte getIdentifyState()
    {
        ByteItem v = (ByteItem) this.attrs.getByte(ATTR_SEX);
        return v.value;
    }
    
    public void setStatus(byte v)
    {
        this.attrs.putByte(ATTR_PROFESSION, new ByteItem(v));
    }
    
    public byte getStatus()
    {
        ByteItem v = (ByteItem) this.attrs.getByte(ATTR_PROFESSION);
        return v.value;
    }
    
    /**
     * The type byte is used unchanged as the attrs key, so it shares key space with the ATTR_
     * constants; nothing is written to slots here.
     */
    public void setSlotItem(byte type, Record2 item)
    {
        this.attrs.putByte(type, item);
    }
    
    public void setSlotValue(byte type, byte value)
    {
        // Keys 16 to 20 map to indexes 0 to 4; for example, type 18 lands in slots[2]. Any other
        // key is dropped without error.
        int idx = type - mStone_0_Slot;
        if (idx >= 0 && idx < slots.length)
        {
            slots[idx] = value;
        }
    }

    /**
     * Only the id is stored; every other attribute stays unset until its setter runs.
     */
    public Item2(int id)
    {
        this.setCoins(id);
    }
    
    public boolean isLocked()
    {
        // Tests bit 0x02 of the getFlags value: flags 6 (binary 110) is locked and flags 5 (binary
        // 101) is not.
        if ((getFlags() & 0x02) != 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    public boolean isTimeLimited()
    {
        // Looks at the last decimal digit. Exp 12 makes isTimeLimited and isActivated true but
        // isExpired false.
        return this.getExp() % 10 != 0;
    }
    
    public boolean isActivated()
    {
        // Exp 2 and 22 both give true; exp -8 gives false, because Java's % keeps the sign and
        // yields -8.
        return this.getExp() % 10 == 2;
    }

    public boolean isExpired()
    {
        // Compares the whole value rather than the last digit, so exp 22 is activated but not
        // expired.
        return this.getExp() == 2;
    }

    public boolean isArea322250()
    {
        // Inclusive bounds spanning 1000 codes; the other isArea methods follow the same pattern,
        // each with its own block.
        return this.getBank() >= 322250000 && this.getBank() <= 322250999;                
    }

    public boolean isArea322101()
    {
        return this.getBank() >= 322101000 && this.getBank() <= 322101999;                
    }
            
    public boolean isArea322102()
    {
        return this.getBank() >= 322102000 && this.getBank() <= 322102999;                
    }

    public boolean isArea322103()
    {
        return this.getBank() >= 322103000 && this.getBank() <= 322103999;                
    }

    public boolean isStatReset()
    {
        // Only the first hundred codes of block 321323, 321323000 to 321323099, count.
        return this.getBank() >= 321323000 && this.getBank() <= 321323099;     
    }

    public boolean isArea321321Or321322()
    {
        // Two adjacent blocks that together form the continuous span 321321000 to 321322999.
        return this.getBank() >= 321321000 && this.getBank() <= 321321999 || this.getBank() >= 321322000 && this.getBank() <= 321322999;     
    }

    public boolean isFriendItem()
    {
        // A ten-thousand-code span whose getCategory value is 33 (0x21).
        return this.getBank() >= 331620000 && this.getBank() <= 331629999;     
    }

    public boolean isPackage()
    {
        return this.getBank() >= 331630000 && this.getBank() <= 331639999;     
    }

    public boolean isRecipe()
    {
        return this.getBank() >= 331600000 && this.getBank() <= 331609999;     
    }

    public boolean isArea321315()
    {
        return this.getBank() >= 321315000 && this.getBank() <= 321315999;     
    }

    public boolean isUseTask()
    {
        // Starts at 331302100, so codes 331302000 to 331302099 are excluded.
        return this.getBank() >= 331302100 && this.getBank() <= 331302999;     
    }

    public int computeLimit()
    {
        int race = this.getRace();
        // For example, race 3 gives 1000 + 203 * 3 = 1609, and race 0 gives 1000.
        return 1000 + (200 + race) * race;
    }
    
   public boolean isRepairable()
    {
        // Category 25 by getCategory, which lies outside matchesCategory's group 0, so these codes
        // are never basic.
        return this.getBank() >= 250001000 && this.getBank() <= 250001999;     
    }

    public boolean isDefenseItem()
    {
        return this.getBank() >= 190200000 && this.getBank() <= 190299999;     
    }    
    
    public boolean isAttackItem()
    {
        return this.getBank() >= 190100000 && this.getBank() <= 190199999;     
    } 

    public boolean isSupportItem()
    {
        return this.getBank() >= 190300000 && this.getBank() <= 190399999;     
    } 
    
    public boolean isSpecialItem()
    {
        // Covers the attack, defense and support ranges together, 190100000 to 190399999, all of
        // category 19.
        return this.getBank() >= 190100000 && this.getBank() <= 190399999;     
    }     
    
    // result of (long)(unsigned)i
    public static long toUnsigned(int i)
    {
        // The two additions sum to 4294967296 (2 to the 32nd), so a negative input comes back as i
        // + 2^32: -1 gives 4294967295 and Integer.MIN_VALUE gives 2147483648. Non-negative inputs
        // pass through unchanged.
        long v = (long)i;

        if (i < 0)
        {
            v += 94967295 + 1;
            v += 4200000000L;
        }
        
        return v;
    }    
 
    public byte getCategory()
    {
        int bank = this.getBank();
        
        // Only group 0 and category 0x23 (35) report a category; everything else returns 0. For
        // example, bank 301322000 (category 30) yields 0.
        if (this.isCategory((byte)0) || this.isCategory((byte)0x23))
        {
            return getCategory(bank);             
        }
                
        return 0;
    }
  
    
    
    public static byte getCategory(int bank)
    {
        // Keeps the two digits above the ten-millions boundary: 322021500 / 10000000 = 32, and 32
        // % 100 = 32 (0x20); 190100000 gives 19. A negative bank gives zero or a negative result.
        return (byte)((bank / 10000000) % 100);     
    }
    
    public static int getTypeIndex(int bank)
    {
        // For example, 101234567 has category 10, and 101234567 / 100000 = 1012, then % 100 = 12.
        // A bank of any other category gives -1.
        if (getCategory(bank) == 10)
        {
            return (bank / 100000) % 100;     
        }
        
        return -1;
    }

    public boolean isCategory(byte category)
    {
        return matchesCategory(category, this.getBank());
    }    
    
    public static boolean matchesCategory(byte category, int bank)
    {
        // Category 0 acts as a group rather than a real category: it matches categories 1 to 12
        // and 19. The listed values 30 and 32 to 35 need an exact match, and any other requested
        // category returns false.
        byte category2 = getCategory(bank);
        
        boolean r = false;
        switch (category)
        {
            case 0:
                r = (category2 >= 1 && category2 <= 12) || category2 == 19;
                break;

            case 0x1e :
            case 0x20 :
            case 0x21 :
            case 0x22 :
            case 0x23 :
                r = category == category2;
                break;
        }

        return r;
    }
    
    public int getLastDigit()
    {
       return lastDigit(this.getBank());
    }
    
    public static int lastDigit(int bank)
    {
        // For example, 322021507 gives 7; Java's % keeps the sign, so a negative bank gives 0 to
        // -9.
        return bank % 10;
    }
    
    public IconRef getIcon()
    {
        return findIcon(this.getTime());
    }

    public int toNumericId()
    {

        int time = this.getTime();
        
        // Same arithmetic as findIcon, packed into one int: time 1234567 gives day 67 and time2
        // 45, then 5000000 + 450000 + 1616 = 5451616, so the result is 545161667. The largest
        // inputs stay below 600000000, so the int cannot overflow.
        int day = time % 100;
        int time2 = (time % 10000) / 100;

        time = 5000000 + time2 * 10000 + 1616;
        
        return time * 100 + day;
    }
    
    public static IconRef findIcon(int time)
    {
        // Keeps the last two digits as day and the two digits above them as the middle part, so
        // time 1234567 gives IconRef(5451616, 67); digits above the fourth are ignored.
        int day = time % 100;

        time = (time % 10000) / 100;

        time = 5000000 + time * 10000 + 1616;
        
        return new IconRef(time, day);
    }
    
    public boolean isTradable()
    {
        // Health must be exactly zero; any other value, including a negative one, makes a basic
        // item untradable.
        return this.isBasic() && this.getHealth() == (short)0;
    }
    
    public boolean isArea322070()
    {
        int id = this.getBank();
         
        // The upper bound is 322080000 itself, so exactly one code of block 322080 is included.
        return id >= 322070000 && id <= 322080000;
    }
    
    public boolean isBasic()
    {
        if (this.isCategory((byte)0))
        {
            int category = getCategory(this.getBank());
            // Within group 0 this only removes category 12, so basic means categories 1 to 11 or
            // 19.
            if (category == 12 || category == 17 || category == 18)
            {
                return false;
            }
            
            return true;
        }
        
        return false;
    }

    public boolean isLowTier()
    {
        if (!this.isBasic())
        {
            return false;
        }
        
        // Last digits 0 to 3 are low tier: 101234563 is, 101234564 is not.
        if (this.getLastDigit() >= 4)
        {
            return false;
        }

        return true;
    }
    
    public boolean canInlay()
    {
        if (!isBasic())
        {
            return false;
        }            
        
        // Codes ending in 0 are refused before the slots are checked.
        if (this.getLastDigit() < 1)
        {
            return false;
        }

        // Any one zero slot is enough; the item only fails here when all five slots are non-zero.
        for (int i = 0; i < slots.length; ++i)
        {
            if (0 == slots[i])
            {
                return true;
            }
        }
        
        return false;
    }

    public boolean hasFreeSlotTier3()
    {
        if (!isBasic())
        {
            return false;
        }  
        
        // Same as canInlay, except the last digit must be at least 3.
        if (this.getLastDigit() < 3)
        {
            return false;
        }
        
        for (int i = 0; i < slots.length; ++i)
        {
            if (0 == slots[i])
            {
                return true;
            }
        }
        
        return false;
    } 
    
    public boolean isArea322002Or322004()
    {
        // Two separate blocks; block 322003 between them is not included.
        return this.getBank() >= 322002000 && this.getBank() <= 322002999 || this.getBank() >= 322004000 && this.getBank() <= 322004999;     
    } 

    public boolean isArea322005()
    {
        return this.getBank() >= 322005000 && this.getBank() <= 322005999;     
    }
    
    public boolean isArea322021()
    {
        return this.getBank() >= 322021000 && this.getBank() <= 322021999;     
    }    
    
    public boolean fitsSlot(byte type)
    {        
        boolean r = false;
        
        // Each case compares getBank against the ranges for one slot type; a type with no case
        // leaves r false.
        switch (type)
        {
            case 0x9:
                // Category 1 to 11 codes, 10000000 to 119999999.
                r = this.getBank() >= 10000000 && this.getBank() <= 119999999;
                break;

            case 0xa:
                // Only the first ten thousand codes of category 24.
                r = this.getBank() >= 240000000 && this.getBank() <= 240009999;

                break;             

            case 0x7:
                r = this.getBank() >= 322001000 && this.getBank() <= 322099999;
                
                break;
            
            case 3:
                // Type 3 depends on the id held by window 103, which must be an EquipWindow. The
                // ten-million block of that id picks the allowed bank ranges, and area 322021
                // matches whatever the id (0 while the window holds no equipment yet).
                Item2 ref = ((EquipWindow)UiManager.getInstance().getScreen(103)).selectedItem;
                int refId = ref == null ? 0 : ref.getId();
                // Each branch covers one ten-million block of refId. For example, refId 35000000
                // takes the 30000000 branch and allows blocks 322002, 322004, 322005 and 322021.
                if (refId >= 10000000 && refId <= 19999999)
                {                    
                    r = this.getBank() >= 322001000 && this.getBank() <= 322004999 || this.isArea322021(); 
                }
                else if (refId >= 20000000 && refId <= 29999999 || this.isArea322021())  
                {
                    r = this.isArea322002Or322004() || this.isArea322021();
                }
                else if (refId >= 30000000 && refId <= 39999999)
                {
                    r = this.isArea322002Or322004() || this.isArea322005() || this.isArea322021();
                }
                else if (refId >= 40000000 && refId <= 49999999)
                {
                    r = this.getBank() >= 322005000 && this.getBank() <= 322005999 || this.getBank() >= 322006000 && this.getBank() <= 322006999 || this.getBank() >= 322020000 && this.getBank() <= 322020999 || this.isArea322021();
                }
                else if (refId >= 50000000 && refId <= 59999999)
                {
                    r = this.isArea322002Or322004() || (this.getBank() >= 322005000 && this.getBank() <= 322005999) || this.isArea322021();
                }
                else if (refId >= 60000000 && refId <= 69999999)
                {
                    r = this.getBank() >= 322005000 && this.getBank() <= 322005999 || this.getBank() >= 322006000 && this.getBank() <= 322006999 || this.getBank() >= 322011000 && this.getBank() <= 322012999 || this.isArea322021();
                }         
                else if (refId >= 70000000 && refId <= 79999999)
                {
                    r = this.getBank() >= 322020000 && this.getBank() <= 322020999 || this.getBank() >= 322009000 && this.getBank() <= 322010999 || this.isArea322021();
                }
                else if (refId >= 80000000 && refId <= 89999999)
                {
                    r = this.getBank() >= 322011000 && this.getBank() <= 322012999 || this.getBank() >= 322005000 && this.getBank() <= 322005999 || this.isArea322021();
                }
                else if (refId >= 90000000 && refId <= 99999999)
                {
                    r = this.getBank() >= 322020000 && this.getBank() <= 322020999 || this.getBank() >= 322009000 && this.getBank() <= 322010999 || this.isArea322021();
                }
                else if (refId >= 100000000 && refId <= 109999999)
                {
                    r = this.getBank() >= 322001000 && this.getBank() <= 322001999 || this.getBank() >= 322003000 && this.getBank() <= 322003999 || this.isArea322021() ;
                }
                else if (refId >= 110000000 && refId <= 119999999)
                {
                    r = this.getBank() >= 322005000 && this.getBank() <= 322006999 || this.getBank() >= 322011000 && this.getBank() <= 322012999 || this.isArea322021();
                }                
                
                // A refId outside 10000000 to 119999999 matches no branch, so r stays false unless
                // the item is in area 322021.
                break;
                
            case 0x4:
                r = this.getBank() >= 322240000 && this.getBank() <= 322240999;
                
                break;
                
            case 0x1:                    
                r = this.getBank() >= 322220000 && this.getBank() <= 322229999;

                break;

            case 0x2:                    
                r = this.getBank() >= 322210000 && this.getBank() <= 322219999;

                break;               
                
            case 0x6:                    
                r = this.getBank() >= 331901000 && this.getBank() <= 331901999;

                break;                    

            case 0x5:                    
                r = this.getBank() >= 301322000 && this.getBank() <= 301322999;

                break;  
        }
        
        return r;
    }

    public boolean isArea322100()
    {
        boolean r = this.getBank() >= 322100000 && this.getBank() <= 322199999;
        
        return r;
    }
    
    public boolean hasFlag(int mask)
    {
        // Masks the getUseFlags value, the entry setDefense writes: mask 0x04 against flags 0x06
        // gives true, and mask 0x01 gives false.
        if ((this.getUseFlags() & mask) != 0)
        {
            return true;
        }
        
        return false;
    }
        
    public boolean isArea321305Or321306()
    {
        if (this.getBank() >= 321305000 && this.getBank() <= 321305999 || this.getBank() >= 321306000 && this.getBank() <= 321306999)
        {
            return true;
        }
        
        return false;
    }    

    public void setSlot(short v)
    {
        this.attrs.putByte(ATTR_SLOT, new ShortValue(v));
    }

    public int getSlot()
    {
        ShortValue v = (ShortValue) this.attrs.getByte(ATTR_SLOT);
        return v.value;
    }

    public void setCount(int v)
    {
        this.attrs.putByte(ATTR_COUNT, new IntValue(v));
    }

    public int getCount()
    {
        IntValue v = (IntValue) this.attrs.getByte(ATTR_COUNT);
        return v.value;
    }

    public void setKind(byte v)
    {
        this.attrs.putByte(ATTR_KIND, new ByteItem(v));
    }

    public byte getKind()
    {
        ByteItem v = (ByteItem) this.attrs.getByte(ATTR_KIND);
        return v.value;
    }

    /**
     * The level the item asks for (getRequiredLevel), which the shop's goods take from their level.
     */
    public void setRarity(short v)
    {
        this.attrs.putByte(ATTR_LEVEL_CAP, new ShortValue(v));
    }

    public void setStock(short v)
    {
        this.attrs.putByte(ATTR_STOCK, new ShortValue(v));
    }

    public void setMaxStock(short v)
    {
        this.attrs.putByte(ATTR_MAX_STOCK, new ShortValue(v));
    }

    public void setDurability(short v)
    {
        this.attrs.putByte(ATTR_DURABILITY, new ShortValue(v));
    }

    public short getDurability()
    {
        ShortValue v = (ShortValue) this.attrs.getByte(ATTR_DURABILITY);
        return v.value;
    }

    public short getMaxDurability()
    {
        ShortValue v = (ShortValue) this.attrs.getByte(ATTR_MAX_DURABILITY);
        return v.value;
    }

    public void setWeight(short v)
    {
        this.attrs.putByte(ATTR_WEIGHT, new ShortValue(v));
    }

    public void setState(byte v)
    {
        this.attrs.putByte(ATTR_STATE, new ByteItem(v));
    }

    public byte getEquipState()
    {
        ByteItem v = (ByteItem) this.attrs.getByte(ATTR_STATE);
        return v.value;
    }

    public byte getBindState()
    {
        ByteItem v = (ByteItem) this.attrs.getByte(ATTR_BIND);
        return v.value;
    }
    /**
     * A weapon is an item of category 10, the one category whose code carries a weapon kind
     * (getTypeIndex).
     */
    public boolean isWeapon()
    {
        // For example, bank 101234567 is a weapon; category 10 lies inside group 0, so every
        // weapon is also basic.
        return getCategory(this.getBank()) == 10;
    }

    /**
     * Armour is every basic equipment piece that is not a weapon.
     */
    public boolean isArmor()
    {
        // Because isBasic covers categories 1 to 11 and 19, this leaves categories 1 to 9, 11 and
        // 19.
        return this.isBasic() && !this.isWeapon();
    }

    /**
     * The reverse of canInlay: a basic item with at least one filled slot.
     */
    public boolean canExtract()
    {
        if (!isBasic())
        {
            return false;
        }

        // Stops at the first non-zero slot; unlike canInlay, the last digit is not checked.
        for (int i = 0; i < slots.length; ++i)
        {
            if (0 != slots[i])
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Equipment (category group 0) is kept one piece per item; everything else stacks.
     */
    public boolean isStackable()
    {
        // Category 12 items are therefore not stackable, even though isBasic leaves them out.
        return !this.isCategory((byte)0);
    }

    /**
     * A charm is an item of category 30 (0x1e).
     */
    public boolean isCharm()
    {
        // Category 30 is one of the exact-match cases in matchesCategory, for example bank
        // 301322000.
        return this.isCategory((byte)0x1e);
    }

    /**
     * True while the item is worn: equip state 1.
     */
    public boolean isBoundToPlayer()
    {
        // Reads ATTR_STATE, the byte setState writes.
        return this.getEquipState() == 1;
    }

    /**
     * The id the item belongs to, stored under key 1 next to the item's own id.
     */
    public int getOwner()
    {
        // setSilver writes this key, so the result is whatever setSilver last stored.
        IntValue v = (IntValue) this.attrs.getByte(ATTR_SILVER);
        return v.value;
    }
}
