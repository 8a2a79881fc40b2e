/*
 * Holds one pet's fields in a PropertyMap keyed by the byte constants below. Each setter wraps its
 * value in a StringValue, IntValue or ByteItem under its key, and each getter casts the stored
 * object back to that type, so anything written through setValue must use the matching type. Rate
 * and bonus store a kind flag in their last decimal digit, which their getters decode. buildCard
 * turns the coins value into an icon reference.
 */
package unnamed;

public class PetData {
	// Key values
	public static byte nameKey = 0;
	/**
	 * The keys are static and not final, so changing one affects every instance.
	 */
	public static byte ageKey = 1;
	public static byte flagKey = 2;
	public static byte rateKey = 3;
	public static byte bonusKey = 4;
	public static byte strengthKey = 5;
	public static byte agilityKey = 6;
	public static byte coinsKey = 7;
	public static byte ownerKey = 8;
	public static byte expKey=20;
	public static byte genderKey=21;
	public static byte typeKey = 22;
	public static byte moodKey = 23;
	
	
	public static byte noteKey  = 28;
	public static byte hungerKey = 29;
	public static byte happinessKey = 30;
	public static byte healthKey = 31;
	
	
	/**
	 * Single store shared by every getter and setter, and also written directly by setValue.
	 */
	private PropertyMap store = new PropertyMap();

	// -----------------------------------------------------------------------
	// Public Methods
	// -----------------------------------------------------------------------

	public void setName(String name) {
		store.put(nameKey, new StringValue(name));
	}

	public String getName() {
		return ((StringValue) store.get(nameKey)).getString();
	}

	
	public void setAge(int age) {
		store.put(ageKey, new IntValue(age));
	}

	public int getAge() {
		return ((IntValue) store.get(ageKey)).getCount();
	}
	
	public void setExp(int exp) {
		store.put(expKey, new IntValue(exp));
	}

	public int getExp() {
		return ((IntValue) store.get(expKey)).value;
	}
	
	public void setGender(byte gender) {
		store.put(genderKey, new ByteItem(gender));
	}

	public byte getGender() {
		return ((ByteItem) store.get(genderKey)).value;
	}

	public void setType(byte type) {
		store.put(typeKey, new ByteItem(type));
	}

	public byte getType() {
		return ((ByteItem) store.get(typeKey)).value;
	}

	
	
	
	
	/////Mood
	public void setMood(byte mood) {
		store.put(moodKey, new ByteItem(mood));
	}

	public byte getMood() {
		return ((ByteItem) store.get(moodKey)).value;
	}

	
	public void setFlag(byte flag) {
		store.put(flagKey, new ByteItem(flag));
	}
	
	///////Coins

	public void setCoins(int coins) {
		store.put(coinsKey, new IntValue(coins));
	}

	public int getCoins() {
		return ((IntValue) store.get(coinsKey)).value;
	}

	//////Rate

	public void setRate(int rate) {
		store.put(rateKey, new IntValue(rate));
	}
	public int getRate() {
		// The last digit picks the kind. Digit 1 means a flat value / 10, so 151 gives 15. Digit 3
		// scales value / 10 by player property 43 in thousandths, evaluated left to right, so 253
		// with 2000 gives 25 * 2000 / 1000 = 50. Any other digit gives 0.
		if (((IntValue) store.get(rateKey)).value % 10 == 1) {
			return ((IntValue) store.get(rateKey)).value / 10;
		} else if (((IntValue) store.get(rateKey)).value % 10 == 3) {
			return ((IntValue) store.get(rateKey)).value / 10
					* GameState.player
							.getIntProperty((byte) 43) / 1000;
		}
		return 0;
	}
	public String getRateText() {
		// Shows the flat value, or for kind 3 the value / 100 with a percent sign, so 253 shows
		// "2%".
		if (((IntValue) store.get(rateKey)).value % 10 == 1) {
			return "" + ((IntValue) store.get(rateKey)).value / 10;
		} else if (((IntValue) store.get(rateKey)).value % 10 == 3) {
			return "" + ((IntValue) store.get(rateKey)).value / 100 + "%";
		}
		return "0";
	}
	

	////Bonus
	public void setBonus(int bonus) {
		store.put(bonusKey, new IntValue(bonus));
	}
	public int getBonus() {
		// Uses the same digit encoding as rate, but scales by player property 41.
		if (((IntValue) store.get(bonusKey)).value % 10 == 1) {
			return ((IntValue) store.get(bonusKey)).value / 10;
		} else if (((IntValue) store.get(bonusKey)).value % 10 == 3) {
			return ((IntValue) store.get(bonusKey)).value / 10
					* GameState.player
							.getIntProperty((byte) 41) / 1000;
		}
		return 0;
	}
	public String getBonusText() {
		if (((IntValue) store.get(bonusKey)).value % 10 == 1) {
			return "" + ((IntValue) store.get(bonusKey)).value / 10;
		} else if (((IntValue) store.get(bonusKey)).value % 10 == 3) {
			return "" + ((IntValue) store.get(bonusKey)).value / 100 + "%";
		}
		return "0";
	}

	public void setStrength(int strength) {
		store.put(strengthKey, new IntValue(strength));
	}

	public int getStrength() {
		return ((IntValue) store.get(strengthKey)).value;
	}

	
	
	public void setAgility(int agility) {
		store.put(agilityKey, new IntValue(agility));
	}

	public int getAgility() {
		return ((IntValue) store.get(agilityKey)).value;
	}
	
	public void setHunger(int hunger) {
		store.put(hungerKey, new IntValue(hunger));
	}

	public int getHunger() {
		return ((IntValue) store.get(hungerKey)).value;
	}
	public void setHappiness(int happiness) {
		store.put(happinessKey, new IntValue(happiness));
	}

	public int getHappiness() {
		return ((IntValue) store.get(happinessKey)).value;
	}
	public void setHealth(int health) {
		store.put(healthKey, new IntValue(health));
	}

	public int getHealth() {
		return ((IntValue) store.get(healthKey)).value;
	}

	public void setOwner(String owner) {
		store.put(ownerKey, new StringValue(owner));
	}

	public String getOwner() {
		return ((StringValue) store.get(ownerKey)).getString();
	}



	public void setNote(String note) {
		store.put(noteKey, new StringValue(note));
	}


	public String getNote() {
		// Only the note key is checked for absence; the other getters cast whatever get returns.
		if(store.get(noteKey)==null)return null;//如果该字段不存在返回null
		return ((StringValue) store.get(noteKey)).getString();
	}
	

	public void setValue(byte key, Object value) {
		store.put(key, value);
	}
	public boolean isMale(){
		// Gender 1 counts as male.
		return (getGender()==1);
	}
	public IconRef buildCard(boolean isStory) {
		// Coins 1234 give type 34 and icon 5000000 + 12 * 10000 + 1616 = 5121616.
		int type = getCoins() % 100;
		int iconId = 5000000 + getCoins() % 10000 / 100 * 10000 + 1616;

		// Story cards pass true when the pet is not male, and other cards always pass false.
		if (isStory)
			return new IconRef(iconId, type, !isMale());
		else
			return new IconRef(iconId, type, false);
	}

}
