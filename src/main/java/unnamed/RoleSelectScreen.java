/*
 * Runs the character-selection screen. Three slot lists show the roles stored in roleSlots under
 * keys 0 to 2, and a slot with no role shows an empty placeholder widget instead. setRole fills
 * the map and onRefresh rebuilds lists, placeholders and type icons from it, so onRefresh must
 * follow any change. Focus drives the rest: onWidgetOpen enlarges the focused occupied slot, paint
 * highlights it, and getSelectedRole reads its role for entering the game or deleting it. Deletion
 * is sent only once the confirmation dialog returns its confirm event to onEvent.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RoleSelectScreen extends WidgetScreen {   
	    
	/**
	 * List widget ids for slots 0, 1 and 2; they are not consecutive, unlike the placeholder ids.
	 */
	final int slotOneId = 14001;
	final int slotTwoId = 14010;
	final int slotThreeId = 14011;
	// Widget IDs
	final int infoOneId = 14002;	
	final int infoTwoId = 14005;	
	final int infoThreeId = 14006;	
	/**
	 * Placeholder ids are consecutive, so emptyOneId + slot addresses slot 0, 1 or 2.
	 */
	final int emptyOneId = 14007;
	final int emptyTwoId = 14008;
	final int emptyThreeId = 14009;
        
	ListView slotOne,slotTwo, slotThree;
	/**
	 * Per-slot growth in pixels, 0 or 10, set by onWidgetOpen; each slot's background grows by
	 * this much on every side.
	 */
	int offX1, offY1, offX2, offY2, offX3, offY3;
	int scaleX = 1, scaleY = 1;
	Sprite slotOneSprite, slotOneHighlight;
	Sprite slotTwoSprite, slotTwoHighlight;
	Sprite slotThreeSprite, slotThreeHighlight;
	
	/**
	 * Keyed by Integer slot 0..2; a missing key means an empty slot.
	 */
	PropertyMap roleSlots = new PropertyMap();
	int pendingSlot = 0;
	// Last even selection of the focused slot list, restored when the list lands on an odd row.
	int savedSelection;
	
	 /**
	  * Second argument to setCell for the info panel; the portrait uses 0.
	  */
	 final byte viewMode = 1;
	        
	protected void onCreate() {
	        super.onCreate();
            showTip(18);
	
			slotOne = (ListView) getWidget(slotOneId);
			slotTwo = (ListView) getWidget(slotTwoId);
			slotThree = (ListView) getWidget(slotThreeId);
			
            slotOne.setFlag(256, true);
            slotTwo.setFlag(256, true);
            slotThree.setFlag(256, true);
            
            // Backgrounds are built at 185x84 plus twice the slot's growth; on first creation all
            // offsets are 0, so every slot starts at the base size.
            slotOneSprite = new Sprite(StringUtil.tintImage((Image) null,185+ offX1 * 2,84+ offY1 * 2,5,0x553));
            slotTwoSprite = new Sprite(StringUtil.tintImage((Image) null,185+ offX2 * 2,84+ offY2 * 2,5,0x553));
            slotThreeSprite = new Sprite(StringUtil.tintImage((Image) null,185+ offX3 * 2,84+ offY3 * 2,5,0x553));
            
            slotOneHighlight = new Sprite(StringUtil.tintImage((Image) null, 185 + offX1 * 2,84+ offY1 * 2,5,0x553));
            slotTwoHighlight = new Sprite(StringUtil.tintImage((Image) null, 185 + offX2 * 2,84+ offY2 * 2,5,0x553));
            slotThreeHighlight = new Sprite(StringUtil.tintImage((Image) null, 185 + offX3 * 2,84+ offY3 * 2,5,0x553));
	}	
	public void setRole(int slot, Format role) 
	{		
		// Stores the role without redrawing; onRefresh must run to show it.
		roleSlots.put(new Integer(slot), role);
	}
	public void removeRole(int index) 
	{		
		// Finds the first slot whose role flags equal index, which is the value sent in the enter
		// and delete requests. It removes that role, redraws, and focuses the slot's placeholder:
		// slotOneId + 6 + slot is 14007 + slot, so slot 1 gets 14008.
		for(int slot = 0; slot < 3; ++slot)
		{
		Format role = (Format) roleSlots.get(new Integer(slot));
		
		if(null != role)
		{
			if(index == role.getFlags())
			{
				roleSlots.removeInt(slot);
				
				onRefresh();
				
                setFocus(slotOneId + 6 +slot);
				break;
			}
		}
		}
	}
    protected void onBackKey()
    {
	        // Clears the login step and logs out before the base class handles the key.
	        NetworkManager.loginStep = 0;
	        NetworkManager.logout("",false);	 
	        super.onBackKey();
    }
	public void onRefresh() 
	{		
		// Everything is cleared first so the lists reflect only the current map.
		slotOne.clear();
		slotTwo.clear();
		slotThree.clear();
		
		((TextItem) getWidget(infoOneId)).clear();
		((TextItem) getWidget(infoTwoId)).clear();
		((TextItem) getWidget(infoThreeId)).clear();
		
		for(int pos = 0; pos < 3; ++pos)
		{
			Format charInfo = (Format) roleSlots.get(new Integer(pos));

			TextItem sprite = new TextItem("",70,80);
				// Add the info panel text.
			ItemPanel panel = new ItemPanel(160, 80, 20);
			
			
			if(null != charInfo)
			{					
												// Builds four labelled fields, each prefixed by the
												// *9 marker and ended with an underscore: name,
												// integer property 11, level name and count name.
												StringBuffer strBuff = null;																
												
												strBuff = StringUtil.append(strBuff, "*9");
							
												strBuff = StringUtil.append(strBuff, "\u6635\u79f0:");
												strBuff = StringUtil.append(strBuff, charInfo.getName());
												strBuff = StringUtil.append(strBuff, "_");
												
												strBuff = StringUtil.append(strBuff, "*9");
												strBuff = StringUtil.append(strBuff, "\u7b49\u7ea7:");
												strBuff = StringUtil.append(strBuff, charInfo.getIntProperty((byte)11));
												strBuff = StringUtil.append(strBuff, "_");
												strBuff = StringUtil.append(strBuff, "*9");
												strBuff = StringUtil.append(strBuff, "\u79cd\u65cf:");
												strBuff = StringUtil.append(strBuff, charInfo.getLevelName());
												strBuff = StringUtil.append(strBuff, "_");
												strBuff = StringUtil.append(strBuff, "*9");
												strBuff = StringUtil.append(strBuff, "\u95e8\u6d3e:");
												strBuff = StringUtil.append(strBuff, charInfo.getCountName());
												strBuff = StringUtil.append(strBuff, "_");
												panel.setText2("*9" + strBuff.toString());
												
												if (pos == 0)				
													slotOne.setCell(panel,viewMode);
												else if (pos == 1)				
													slotTwo.setCell(panel,viewMode);
												else if (pos == 2)				
													slotThree.setCell(panel,viewMode);
			}
			
			// Only slot 0 sets the initial focus: its placeholder when empty, its list otherwise.
			if (pos == 0 && null == charInfo)
			{
		
				setFocus(emptyOneId);
	
			}
			else
			if (pos == 0 && null != charInfo)
			{

                setFocus(slotOneId);
	
			}
			// emptyOneId + pos shows or hides the matching placeholder, e.g. pos 2 targets 14009.
			if (null == charInfo)
				showWidget(emptyOneId + pos);
			else
			{
				hideWidget(emptyOneId + pos);
				sprite.setSprite(charInfo.createSprite());
			
				// The icon frame is 2 plus the type derived from integer property 6.
				byte cid = Format.typeOf(charInfo.getIntProperty((byte) 6));					
				if (pos == 0)
				{
					slotOne.setCell(sprite, 0);
					
					TextItem text = ((TextItem) getWidget(infoOneId));
					
		    		text.setIcon(new IconRef(5292425, 2 
		    				+ cid));
		    				
	
				}
				else 
				if (pos == 1)
				{
					slotTwo.setCell(sprite, 0);
					
					TextItem text = ((TextItem) getWidget(infoTwoId));
					
		    		text.setIcon(new IconRef(5292425, 2 
		    				+ cid));
		    				
	
				}
				else 
				if (pos == 2)
				{
					slotThree.setCell(sprite, 0);
					
					TextItem text = ((TextItem) getWidget(infoThreeId));
					
		    		text.setIcon(new IconRef(5292425, 2 
		    				+ cid));
				}
	    		

			}
			
			
		}			
	}

	        
	        /**
	         * Draws the static backdrop, then each unfocused slot's background and border at y 35,
	         * 133 and 231, 98 pixels apart, then the focused slot's highlight. Widgets are painted
	         * last so they sit on top.
	         */
	        public void paint(Graphics g) {
	                ImageLoader.drawImage(5420000, g, 0, 0);
	                
	                ImageLoader.drawImage(5430000, g, 50, 3);
	                
	                ImageLoader.drawImage(5410000, g, 189, 53);
	                ImageLoader.drawImageFrame(5410000, g, 0, 53, 2);
	                if (getFocusId() != slotOneId)
					{
		                slotOneSprite.draw(g, 27 - offX1, 35 - offY1);
						ImageLoader.drawBorder(g, ImageLoader.getImage(5500000), ImageLoader.getImage(5510000), 25 - offX1, 32 - offY1, 194 + offX1 * 2, 90 + offY1 * 2);	
	                }

	                if (getFocusId() != slotTwoId)
					{
		                slotTwoSprite.draw(g, 27 - offX2, 133 - offY2);
						ImageLoader.drawBorder(g, ImageLoader.getImage(5500000), ImageLoader.getImage(5510000), 25 - offX2, 130 - offY2, 194 + offX2 * 2, 90 + offY2 * 2);	
	                }
	                
	                if (getFocusId() != slotThreeId)
					{
		                slotThreeSprite.draw(g, 27 - offX3, 231 - offY3);
						ImageLoader.drawBorder(g, ImageLoader.getImage(5500000), ImageLoader.getImage(5510000), 25 - offX3, 228 - offY3, 194 + offX3 * 2, 90 + offY3 * 2);	
	                }
	                
	 	                // The four round rectangles step inward one pixel at a time to form a
	 	                // 4-pixel green frame; their coordinates are fixed, so they do not follow
	 	                // a slot's growth.
	 	                g.setColor(0xFF00);
						if (getFocusId() == slotOneId)
						{
							slotOneHighlight.draw(g, 27 - offX1, 35 - offY1);
							g.drawRoundRect(21, 28, 201, 97, 12, 12);	
							g.drawRoundRect(22, 29, 199, 95, 12, 12);
							g.drawRoundRect(23, 30, 197, 93, 12, 12);
							g.drawRoundRect(24, 31, 195, 91, 12, 12);

							ImageLoader.drawBorder(g, ImageLoader.getImage(5500000), ImageLoader.getImage(5510000), 25 - offX1, 32 - offY1, 194 + offX1 * 2, 90 + offY1 * 2);	
						}
						else if (getFocusId() == slotTwoId)
						{
							slotTwoHighlight.draw(g, 27 - offX2, 133 - offY2);
							g.drawRoundRect(21, 126, 201, 97, 12, 12);	
							g.drawRoundRect(22, 127, 199, 95, 12, 12);
							g.drawRoundRect(23, 128, 197, 93, 12, 12);
							g.drawRoundRect(24, 129, 195, 91, 12, 12);
							

							ImageLoader.drawBorder(g, ImageLoader.getImage(5500000), ImageLoader.getImage(5510000), 25 - offX2, 130 - offY2, 194 + offX2 * 2, 90 + offY2 * 2);	
						}
						else if (getFocusId() == slotThreeId)
						{
							slotThreeHighlight.draw(g, 27 - offX3, 231 - offY3);
							g.drawRoundRect(21, 224, 201, 97, 12, 12);	
							g.drawRoundRect(22, 225, 199, 95, 12, 12);
							g.drawRoundRect(23, 226, 197, 93, 12, 12);
							g.drawRoundRect(24, 227, 195, 91, 12, 12);
							ImageLoader.drawBorder(g, ImageLoader.getImage(5500000), ImageLoader.getImage(5510000), 25 - offX3, 228 - offY3, 194 + offX3 * 2, 90 + offY3 * 2);	
						}
	                
	                paintWidgets(g);
	        }
	
	
	protected void onWidgetOpen(Widget widget) 
	{
		// Resets every slot to base size and corrects the list selection. It then grows the newly
		// focused slot by 10 pixels per side if it holds a role, or moves focus to its placeholder
		// if not. The six sprites are rebuilt at the end because their size depends on these
		// offsets; e.g. growth 10 gives 205x104 drawn from x 17.
		int id = widget.getIndex();
		
       offX1 = 0;
       offY1 = 0;
       offX2 = 0;
       offY2 = 0;
       offX3 = 0;
       offY3 = 0;
       
       syncSlotState();
       
		switch(id)
		{
		case slotOneId:
		{
				if(null != getSelectedRole()) 
				{
		            offX1 = 10;
		            offY1 = 10;
				}
				else
					setFocus(emptyOneId);
		}break;
		case slotTwoId:
		{
				if(null != getSelectedRole()) 
				{
		            offX2 = 10;
		            offY2 = 10;
				}
				else
					setFocus(emptyTwoId);
		}break;
		case slotThreeId:
		{
				if(null != getSelectedRole()) 
				{
		            offX3 = 10;
		            offY3 = 10;
				}
				else
					setFocus(emptyThreeId);
		}break;
       
		}
		

        slotOneSprite = new Sprite(StringUtil.tintImage((Image) null,185+ offX1 * 2,84+ offY1 * 2,5,0x553));
        slotTwoSprite = new Sprite(StringUtil.tintImage((Image) null,185+ offX2 * 2,84+ offY2 * 2,5,0x553));
        slotThreeSprite = new Sprite(StringUtil.tintImage((Image) null,185+ offX3 * 2,84+ offY3 * 2,5,0x553));
        
        slotOneHighlight = new Sprite(StringUtil.tintImage((Image) null, 185 + offX1 * 2,84+ offY1 * 2,5,0x553));
        slotTwoHighlight = new Sprite(StringUtil.tintImage((Image) null, 185 + offX2 * 2,84+ offY2 * 2,5,0x553));
        slotThreeHighlight = new Sprite(StringUtil.tintImage((Image) null, 185 + offX3 * 2,84+ offY3 * 2,5,0x553));
	}
	
	public byte getSelectedSlot() {
		// Maps the focused placeholder to its slot; any other focus gives 0.
		if (getFocusId() == emptyOneId)
			return 0;
		else
		if (getFocusId() == this.emptyTwoId)
			return 1;
		else
		if (getFocusId() == this.emptyThreeId)
			return 2;
		return 0;
	}
	
	Format getSelectedRole() 
	{
		
		// Uses focus only: a focused list gives its slot, and any other focus falls back to slot
		// 0's role, which is null when that slot is empty.
		int slot = 0;
		
		if (getFocusId() == slotOneId)
			slot = 0;
		else
		if (getFocusId() == slotTwoId)
			slot = 1;
		else
		if (getFocusId() == slotThreeId)
			slot = 2;
		
		return (Format) roleSlots.get(new Integer(slot));
	}
	
    public void onEvent(int type, Widget widget)
    {
    	super.onEvent(type, widget);    	
    	
    	// getBaseId() + 1 is the confirm event given to showChoiceDialog in onSoftKey, so this
    	// branch sends the delete request (sub-command 1) for the selected role.
    	if(1 + this.getBaseId() == type)
    	{    		 
    		Format role = getSelectedRole();
    		if(null != role) 
    		{	    								
    			MessageSender.getInstance().sendShortInt(1080, (short) 1, role.getFlags());
    		}	    		
    	}
    	else
    	if (1789450000 == type)
    	{
    		// Passes popup text 10 to onSoftKey, so a popup choice is handled like a soft key.
    		onSoftKey(NetworkManager.getInstance().getPopupText(10));
    	}
    }
    
    public void syncSlotState()
    {
        // One savedSelection serves all three lists, so an odd row can be replaced by an index
        // saved from another list; e.g. with 2 saved, landing on row 3 moves back to 2.
        if (getFocusId() == slotOneId)		// list 1
        {
    		if ((((ListView) getWidget(slotOneId)).getSelectedIndex() % 2) == 0)
    			savedSelection = (((ListView) getWidget(slotOneId)).getSelectedIndex());
            else
            	((ListView) getWidget(slotOneId)).setSelectedIndex(savedSelection);
        }
        if (getFocusId() == slotTwoId)		// list 2
        {
    		if ((((ListView) getWidget(slotTwoId)).getSelectedIndex() % 2) == 0)
    			savedSelection = (((ListView) getWidget(slotTwoId)).getSelectedIndex());
            else
            	((ListView) getWidget(slotTwoId)).setSelectedIndex(savedSelection);
        }
        if (getFocusId() == slotThreeId)		// list 3
        {
    		if ((((ListView) getWidget(slotThreeId)).getSelectedIndex() % 2) == 0)
    			savedSelection = (((ListView) getWidget(slotThreeId)).getSelectedIndex());
            else
            	((ListView) getWidget(slotThreeId)).setSelectedIndex(savedSelection);
        }
    }

	protected void onSoftKey(String keyName) 
	{
		Format role = getSelectedRole();
		
		if(keyName.equals("\u8fdb\u5165\u6e38\u620f")) //ENTER GAME
		{
		    		// Enter game sends request 1080 with sub-command 0 and the role's flags,
		    		// stores an overlay icon numbered 11000 plus integer property 6, and shows the
		    		// network wait state; nothing happens without a selected role.
		    		if(null != role) 
		    		{	    								
		    			MessageSender.getInstance().sendShortInt(1080, (short) 0, role.getFlags());
		    			GameScene.overlaySprite = new IconRef(11000 + role.getIntProperty((byte) 6));
		    			MainCanvas.setNetWaiting(true,true);
		    		}
		}
		else if(keyName.equals("\u5220\u9664\u89d2\u8272")) // DEL CHARACTER
		{
	    		if(null != role) 
	    		{	    			
	    			// The dialog text is built from a fixed prompt and the role's name.
	    			StringValue text = new StringValue("\u60a8\u786e\u5b9a\u8981\u5220\u9664\u89d2\u8272", role.getName());
	    			
	    					// Confirm and cancel come back as events getBaseId() + 1 and getBaseId()
	    					// + 101. Only the first is handled in onEvent.
	    					UiManager.getInstance().showChoiceDialog(text.toString(), "", this.getBaseId() + 1, this.getBaseId() + 101, false, null, this);
	    		}
		}
	}

    protected void onWidgetEvent(Widget widget)
    {
    	// An occupied slot offers a three-item popup whose first two items are the strings
    	// onSoftKey matches; with no selected role nothing is shown.
    	if (slotOneId == widget.getIndex() || slotTwoId == widget.getIndex() || slotThreeId == widget.getIndex())
    	{
    			if(null != getSelectedRole()) 
    			{
    					String[] lists = {"\u8fdb\u5165\u6e38\u620f","\u5220\u9664\u89d2\u8272","\u8fd4\u56de"};

                		NetworkManager.getInstance().showPopup(-1, -1, 1,36, 0,
                				lists, this);	    					
    			}
    	}
    	else 		
    		if(emptyOneId == widget.getIndex() || emptyTwoId == widget.getIndex() || emptyThreeId == widget.getIndex())
    		{
    			
	    		// Every empty placeholder opens widget 25, whichever slot it belongs to.
	    		UiManager.getInstance().openWidget(25);	
    		}
    }
	        
}
