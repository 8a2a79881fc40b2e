/*
 * Parses a binary animation resource and plays it. A 6-byte header gives counts and a base offset,
 * and is followed by a table of 4-byte image ids, 5-byte region entries, variable-length frames
 * and variable-length sequences, all found by walking the byte array. create loads and caches the
 * bytes, and copy hands out instances that share the data and index but own their sprite array.
 * setAnim or setPhase selects a sequence, update advances its step on wall-clock time, and draw
 * blits each element of the current frame as an image region. buildIndex must run before
 * findEntry, setPhase or getAnimCode can resolve ids; until then they get -1.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class Display
{		
    //变长数组Packed形式
    boolean packed = false;
    /**
     * Only the value 2 changes drawing: draw then mirrors every element horizontally about the
     * anchor.
     */
    byte colorMode;
    public void setTransform(byte colorMode) 
    {
    	this.colorMode = colorMode;
    }
    public int getId() 
    {
    	return id;	
    }
    public void setLayer(int layer) 
    {
    	this.layer = (short) layer;
    }
	public int getLayer() 
	{
		return (int) layer;
	}
    public Display()
    {
    }
	/**
	 * Sizes the sprite array from header byte 0 and fills it either by loading each image id from
	 * the frame table or by copying references from the given array, which must be at least that
	 * long; it then selects sequence 0 at step 0.
	 */
	public Display(int id, byte[] data, Hashtable indexMap, Sprite[] sprites, boolean packed)
    {                
        this.id = id;
        
        this.data = data;        
        this.indexMap = indexMap;     
        
        this.packed = packed;

        // Reads header byte 0, so packed has to be assigned first; in packed form only the low 6
        // bits count.
        int frameCount = getFrameCount();
        
        this.sprites = new Sprite[frameCount];        
        
        if(null == sprites) 
        {
            for(int i = 0; i < frameCount; ++i) 
            {
               this.sprites[i] = ImageLoader.getImage(getFrameId(i));
            }
        }
        else
        {
            for(int i = 0; i < frameCount; ++i)             
               this.sprites[i] = sprites[i];
        }	        
                
        setAnim(0,0);	                                
    }    

    
    //染色
    public void recolor(int color)
    {
    	Sprite[] sprites = getSprites();
    	// Replaces the sprite at index layer with a recoloured copy; copy gives each Display its
    	// own array, so other copies keep the old sprite.
    	sprites[layer] = new Sprite(StringUtil.recolorImage(color, sprites[layer].getImage()));
    }                    
    
    
    
    public Display copy()
    {
    	// The new instance shares data and indexMap but gets a fresh sprite array holding the same
    	// Sprite references, and restarts at sequence 0, step 0; flags, timing, colorMode, layer,
    	// looping and offsetY are not carried over.
    	return new Display(this.id, this.data, this.indexMap, this.sprites, this.packed);
    }            
        
    public Sprite[] getSprites() {return this.sprites;}
    
    int id;
	private int animIndex;
	/**
	 * Byte offset of the current sequence: a step-count byte, a 4-byte id, then one (frame index,
	 * duration) byte pair per step.
	 */
	private int entryOffset;
	/**
	 * Step within the current sequence, from 0 up to its step-count byte minus 1.
	 */
	private int frameIndex;
	private byte[] data;
	private Sprite[] sprites;
	
	public static byte FLAG_RUNNING = 1;
	public static byte FLAG_FLIPPED = 2;
	private byte flags;
	
	/**
	 * Used by recolor as an index into the sprite array.
	 */
	short layer;
	
	public int getFrameId(int frame) 
	{
		// Frame-table entries start at byte 6, four bytes each; an index at or beyond the count
		// yields 0. For example, index 2 reads bytes 14 to 17.
		if (frame >= getFrameCount())
			return 0;
		
        return (int)StringUtil.readInt(data, 6 + 4 * frame);
	}
	public int readUnsigned(int i) {
		// Turns a signed byte into 0..255, e.g. -1 becomes 255.
		return (data[i] < 0 ? data[i] + 256 : data[i]);
	}
	public int getFrameCount() {if(packed) {return readUnsigned(0) & 63;} return readUnsigned(0);};
	/**
	 * In packed form the count takes 10 bits: byte 1 shifted left 2, plus the top 2 bits of byte
	 * 0. E.g. byte 0 = 0xC5 and byte 1 = 3 give a frame count of 5 and an anim count of 12 | 3 =
	 * 15.
	 */
	public int getAnimCount() {if(packed) {return (readUnsigned(1) << 2) | (readUnsigned(0) >> 6);} return readUnsigned(1);};
    public int getPartCount() {return readUnsigned(2);};
    public int getEventCount() {return readUnsigned(3);};
    
    public int getEntryOffset(int i)
    {	    
        // Region entries follow the frame table, 5 bytes each: image index, x, y, width, height.
        // With 4 frames, entry 2 starts at 6 + 16 + 10 = 32.
        return 6+getFrameCount()*4+i*5;	    
    }

    public int getFrameOffset(int i)
    {
        if(i >= getPartCount()) {
           i = getPartCount() - 1;
        }
        
        int offset = 6+getFrameCount()*4 
            + 5*getAnimCount();
            
        // Frames vary in length, so reaching frame i walks the i earlier ones, each a count byte
        // plus four bytes per element.
        for(int loop = i; loop > 0; --loop) {
        	offset += 4*StringUtil.unsignedByte(data[offset])+1;
        }
        return offset;
    }
    
    public int getSequenceOffset(int event){
        if(event >= getEventCount()) {
           event = getEventCount() - 1;
        }
        
        int offset = 6+getFrameCount()*4 
            + 5*getAnimCount() + (readUnsigned(4) | (readUnsigned(5) << 8));
        for(int loop = event; loop > 0; --loop) {
        	// Each sequence occupies its count byte, a 4-byte id and two bytes per step.
        	offset += (2*StringUtil.unsignedByte(data[offset]))+1+4;
        }
        return offset;
    }

    public void reset() 
    {
    	flags |= FLAG_RUNNING;
    }
    
    /**
     * True while the started sequence plays; update clears it when the sequence wraps to its
     * first frame, so false means the sequence has played out.
     */
    public boolean isDone() 
    {
    	return (flags & FLAG_RUNNING) != 0;
    }
    
    public void setFlipped(boolean isFlipped) 
    {
    	if(isFlipped) 
    	{
    		flags |= FLAG_FLIPPED;
    	}
    	else
    	{
    		flags &= ~FLAG_FLIPPED;
    	}
    }        
    
    public boolean isFlipped() 
    {
    	return (flags & FLAG_FLIPPED) != 0;
    }
    
    private long lastFrameTime = 0;        

    /** A looping effect stays in its EffectList after it has played once. */
    private boolean looping;

    /** Vertical offset added to the anchor when an EffectList draws it. */
    private int offsetY;

    public void setLooping(boolean looping) 
    {
    	this.looping = looping;
    }

    public boolean isLooping() 
    {
    	return looping;
    }

    public void setOffsetY(int offsetY) 
    {
    	this.offsetY = offsetY;
    }

    public int getOffsetY() 
    {
    	return offsetY;
    }
    
    public void update(int advance_fps) 
    {
        int frameCount = 0;    
        
        int duration = 100;
        
    	// The current step's duration byte, read signed, times 100 ms is how long the step stays;
    	// e.g. a byte of 3 holds it for 300 ms. The first call always advances because
    	// lastFrameTime starts at 0.
    	if(System.currentTimeMillis() - lastFrameTime < data[entryOffset+4+2*(frameIndex+1)] * duration)
    		return;
    	
    	lastFrameTime = System.currentTimeMillis();

        frameCount = StringUtil.unsignedByte(data[entryOffset]);
    		
            frameIndex++;
                
    	if(frameIndex >= frameCount) 
    	{
    		frameIndex = 0;
    		
    		flags &= ~FLAG_RUNNING;
    	}
    }
    
    public int getLoopCount() 
    {
    	// Returns the current sequence's step count, read as a signed byte.
    	return data[entryOffset];
    }
    
	Hashtable indexMap;
	
	public void buildIndex() 
	{
	    // Maps each sequence's 4-byte id to its sequence index; a repeated id keeps the last
	    // index.
	    indexMap = new Hashtable(2);
		int maxAnim = getEventCount();
		
		for(int i = 0; i < maxAnim; ++i) 
		{
			indexMap.put(new Integer(StringUtil.readInt(data, 1 + getSequenceOffset(i))), new Integer(i));
		}
	}
	
	public int getFrameIndex() 
	{
		return frameIndex;
	}

	public void setPhase(int eventId) 
	{
		// An unknown id, or an index not yet built, leaves the current sequence unchanged.
		int anim = findEntry(eventId);
		
		if(-1 != anim)
		{
			setAnim(anim, 0);
		}
	}
	
	public void setAnim(int index, int startFrame) 
	{
		animIndex = index;
		entryOffset = getSequenceOffset(index);
		// startFrame is truncated to a byte, and a value at or beyond the step count restarts at
		// 0.
		frameIndex = (byte) startFrame;
		
		int frameCount = StringUtil.unsignedByte(data[entryOffset]);
		
		if(frameIndex >= frameCount)
			frameIndex = 0;
	}

	public int getIndex() 
	{
		return animIndex;
	}
	
	public int getBoxHeight() 
	{
		int n;
		// Returns how far the current frame's elements reach above the anchor: the most negative y
		// offset, negated, or 0 if none lies above.
		int max = 0;
		
        int offset = getFrameOffset(data[entryOffset + 2*frameIndex +1+4]);
        
        offset++;

		for(n = data[offset - 1]; n > 0; --n) 
		{
			// Each element is 4 bytes, with the y offset last.
			if(max < -data[offset+3])
				max = -data[offset+3];
			
            offset += 4;
		}
		
		return max;
	}

	public void draw(int x, int y, Graphics g) 
	{
		int i;

		// The clip rectangle is used to skip elements that cannot show.
		int sx = g.getClipX(), sy = g.getClipY(), sw = g.getClipWidth(), sh = g.getClipHeight();
        int offset = getFrameOffset(StringUtil.unsignedByte(data[entryOffset + 2*frameIndex +1+4]));
		offset++;
		
		for(i = StringUtil.unsignedByte(data[offset - 1]); i > 0; --i) 
		{
			int id = 0;
			int mode = 0;
			int offs_x = 0;
			byte offs_y = 0;
			
            // Packed elements hold the transform mode in the low 3 bits of the first byte and a
            // 13-bit entry index in the rest; e.g. bytes 0x1A and 0x02 give mode 2 and index 3 |
            // 64 = 67.
            if (packed)
            {
                id = StringUtil.unsignedByte(data[offset++]);
                mode = id & 7;
                id = (id >> 3) | (StringUtil.unsignedByte(data[offset++]) << 5);
            }
            else 
            {
	            id = StringUtil.unsignedByte(data[offset++]);
	            mode = data[offset++];
            }
			
            // Offsets are signed bytes relative to the anchor, so each lies in -128..127.
            offs_x = data[offset++];
            offs_y = data[offset++];
			
			int r = getEntryOffset(id);
			id = StringUtil.unsignedByte(data[r++]);
			// Slots cleared by setParam are skipped.
			if (sprites[id] == null)
                continue;
			int rsx = StringUtil.unsignedByte(data[r++]);
			int rsy = StringUtil.unsignedByte(data[r++]);
			int rsw = StringUtil.unsignedByte(data[r++]);
			int rsh = StringUtil.unsignedByte(data[r++]);

			// Mirroring swaps each mode with its counterpart and reflects the element so its far
			// edge lands at -offs_x: offs_x 5 with rsw 20 becomes -25. Modes 4 to 7 use the region
			// height as the drawn width.
			if(2 == colorMode)
			{
				switch(mode)
				{
				case 0:
					mode = 2;
					offs_x = -offs_x - rsw;
					break;
				case 1:
					mode = 3;
					offs_x = -offs_x - rsw;
					break;
				case 2:
					mode = 0;
					offs_x = -offs_x - rsw;
					break;
				case 3:
					mode = 1;
					offs_x = -offs_x - rsw;
					break;
				case 4:
					mode = 5;
					offs_x = -offs_x - rsh;
					break;
				case 5:
					mode = 4;
					offs_x = -offs_x - rsh;
					break;
				case 6:
					mode = 7;
					offs_x = -offs_x - rsh;
					break;
				case 7:
					mode = 6;
					offs_x = -offs_x - rsh;
					break;
				}
			}

			// Edges that only touch count as overlap, and the unmirrored region size is tested.
			if (intersects(x + offs_x, y + offs_y, rsw, rsh, sx, sy, sw, sh))
			{
				// An exception from one element is swallowed so the remaining elements still draw.
				try
                {
	        		sprites[id].drawRegion(g, rsx, rsy, rsw, rsh, mode,
	    					x + offs_x, y + offs_y, Graphics.TOP | Graphics.LEFT);
				}
				catch(Exception e)
                {
				}
			}
  		}
	}

	public static boolean intersects(int r1x, int r1y, int r1w, int r1h, int r2x,
			int r2y, int r2w, int r2h) {
		if (r2y + r2h < r1y || r2y > r1y + r1h)
			return false;

		if (r2x + r2w < r1x || r2x > r1x + r1w)
			return false;

		return true;
	}
	
	public void setParam(int layer, int sprite) 
	{
		// Out-of-range layers are ignored. Sprite ids above 0 load an image and keep the old one
		// if loading returns null; 0 or below clears the slot so draw skips it.
		if(layer >= sprites.length)
			return;
        
		if(sprite > 0) 
		{
			Sprite ici = ImageLoader.getImage(sprite);
            
            if (null != ici)
    			sprites[layer] = ici;
		}
        else
            sprites[layer] = null;
	}
	
	
	public int findEntry(int eventId) 
	{
		if(null == indexMap) return -1;
		
		Integer result = (Integer) indexMap.get(new Integer(eventId));
		
		if(null == result) return -1;
		
		return result.intValue();
	}

	/**
	 * With maxFrames other than 8 the key is id*10+dir. Otherwise the key is the decimal
	 * concatenation of presetId, id padded to two digits, and dir. PresetIds below 300000 are
	 * first cut to their hundred-thousands, and digits down to the hundreds are kept only for ids
	 * 3 and 4. E.g. presetId 212345, id 3, dir 2 gives key 212300032. If that misses, id 01 is
	 * tried, and 0 is returned when both miss.
	 */
	public int getAnimCode(int presetId, int id, int dir, int maxFrames) {
		int val = dir;
		int tmp;
		
		String add = "";
		
		if (8 != maxFrames)
		{
			return findEntry(id * 10 + val);
		}
											
		if (id < 10) {
			add += "0";
			add += id;
		} else {
			add += id;
		}

		tmp = presetId / 100000;
		if (tmp <= 2) {
			int level = (presetId % 100000) / 100;
			presetId = (presetId / 100000) * 100000;
			if (id == 3 || id == 4) {
				presetId += level * 100;
			}
		}
		StringBuffer buf = new StringBuffer();
		buf = StringUtil.append(buf, presetId);
		buf = StringUtil.append(buf, add);
		buf = StringUtil.append(buf, val);

		int angle = findEntry(Integer.parseInt(buf.toString()));
		if (-1 != angle) {
			return angle;
		} else {
			add = "01";
		}
		int key = 0;
		if (1 != maxFrames) {
			StringBuffer buf2 = new StringBuffer();
			buf2 = StringUtil.append(buf2, presetId);
			buf2 = StringUtil.append(buf2, add);
			buf2 = StringUtil.append(buf2, val);
			key = Integer.parseInt(buf2.toString());
		}

		angle = findEntry(key);
		if (-1 != angle) {
			return angle;
		}
		return 0;
	}

	static Hashtable cache = new Hashtable(2);

	public static Display create(int animId, boolean withIndex) 
	{
		Integer key = new Integer(animId);
		
		try {
			// Cached displays are handed out as copies keyed by animation id. The file read is "/" +
			// animId + ".dat", e.g. "/3.dat".
			if(cache.containsKey(key)) {
				Display cached = (Display) cache.get(key);
				if (withIndex && null == cached.indexMap) cached.buildIndex();
				return cached.copy();
			}
	
			InputStream in = (new Object()).getClass().getResourceAsStream("/" + animId + ".dat");
			if (in == null) {
				// A missing resource, like any exception during loading, yields null.
				return null;
			}
	
			boolean packed = false;
			
			// Two zero leading bytes mark the packed form; they are consumed here, so data begins
			// at the header's byte 0.
			int v1 = in.read();
			int v2 = in.read();
			
			if(0 == v1 && 0 == v2)
			    packed = true;
			
			byte[] data = StringUtil.readAll(in);
			in.close();
			in = null;
	
			Display spirit = new Display(animId, data, null, null, packed); 
			if(0 == v1 && 0 == v2)
                spirit.packed = true;
	
			// Callers receive copies, so changes to their sprite arrays do not reach the cached
			// instance.
			cache.put(key, spirit);
	
			// The index is built on the cached instance, so later copies share it. A later create
			// with withIndex true builds it if a first load left it null.
			if ( withIndex ) {
				spirit.buildIndex();
			}
			return spirit.copy();
		}
		catch ( Exception ex ) {
			return null;
		}
	}

	public void applyPalette(int index)
	{
        // Replaces every non-null sprite with a tinted copy, passing index as the tint argument.
        for(int i = 0; i < this.sprites.length; ++i) 
        {
            Sprite sprite = this.sprites[i];
            
            if (null == sprite)
                continue;
        	this.sprites[i] = new Sprite(StringUtil.tintImage(sprite.getImage(), 0, 0, index, -1));
        } 		
		
	}
    
}
