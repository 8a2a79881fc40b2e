/*
 * Represents one unit on the pet battle field. It runs a per-frame state machine, draws the unit
 * with its effects, gauges and floating damage digits, and copies gauge changes onto the player's
 * data. setState picks an animation for each state. think, called once per frame, advances that
 * state, reports action milestones to the UiListener through onSelect, and moves the unit to
 * follow-up states such as 12, 13 or 19. drawUnit renders one frame through drawQueue, drawLayer
 * and drawHpBar. The idle, animating and counter fields link drawLayer's effect playback to think,
 * which waits for idle before finishing an action; setListener must be called first, since think
 * uses the listener without a null check.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class BattleUnit extends Format {
   private final int barWidth = 20;
   /**
    * Separate from the selection that setSide sets through the inherited setSelected; only
    * isSelected and setSelected2 touch this field.
    */
   private boolean selected2;
   /**
    * In think, a peer that is not ready cancels the remaining combo repeats, and a unit that is
    * idle but not ready drops into state 19.
    */
   public boolean ready = true;
   /**
    * Ends effect repetition in drawLayer, and lets a finished state-13 unit fall into state 19
    * once the 2000 ms check on lastTime passes.
    */
   public boolean aborted = false;
   /**
    * Set to false by addEffect while an effect plays; think finishes an action only when this is
    * true again.
    */
   public boolean idle = true;
   public long lastTime;
   private UiListener listener;
   /**
    * Units acting in the same combo; a single one that is not ready zeroes comboCount.
    */
   public Vector peers = null;
   /**
    * Holds mixed entries read by drawQueue: Display objects shown on their last frame, or Integer
    * cell indices into damageDigits.
    */
   public PropertyMap queue;
   /**
    * Displays played by drawLayer; the first one also stops drawQueue's loop when a queued Display
    * matches it.
    */
   public Vector effects;
   /**
    * Each element is one FloatingNumber array built by showDamageDigits; drawUnit removes an array
    * once every digit in it reports finished.
    */
   public Vector pending = new Vector(2);
   /**
    * Gauge values as drawn by drawHpBar: slots 0 and 1 for the mask-1 gauge, 2 and 3 for mask 16,
    * 4 for mask 256.
    */
   public int[] values = new int[5];
   /**
    * Slots 0 to 4 keep the latest received gauge numbers in the same layout as values; slot 5 is a
    * bit word holding masks 1, 16, 256 and 4096.
    */
   public int[] flags3 = new int[6];
   /**
    * Total movement set by setDrag; offsetX and offsetY hold the part covered so far and are added
    * to every draw position.
    */
   private short dragX;
   private short dragY;
   private short offsetX;
   private short offsetY;
   /**
    * Overlay drawn in states 3 and 19 for kinds 1 and 2; setState picks its animation index by
    * side.
    */
   private Display sprite2 = null;
   private byte state2;
   /**
    * -1 means no battle action has been chosen yet.
    */
   private byte pendingAction = -1;
   public int comboCount = 0;
   /**
    * Remaining effect repetitions counted down by drawLayer; reaching zero ends the animating
    * phase.
    */
   public int counter = 0;
   private int groupId;
   private long lastFrameTime;
   /**
    * Multiplies the horizontal drift of a defeated kind-4 unit and selects in think which of
    * shiftX or shiftY changes each frame.
    */
   private int speedX;
   private int shiftX;
   private int shiftY;
   /**
    * Counts frames drawn in states 3 and 19; multiplied by tickStep it gives the upward rise of a
    * defeated kind-4 unit.
    */
   private int tick;
   private int tickStep;
   public boolean animating = false;
   public boolean blocked;
   public boolean triggered;
   private int anchorX;
   private int anchorY;
   private int facing;
   private IconRef damageDigits = new IconRef(5871011);
   public IconRef statusIcon = new IconRef(6011415, 0);
   /**
    * When true, every unit's name is drawn, not only those sharing the player's flags.
    */
   public static boolean showName = false;
   int ticks;

   /**
    * kind is narrowed to a byte. speedX and tickStep are randomised, so defeated units drift
    * apart.
    */
   public BattleUnit(int id, int templateId, byte side, int groupId, int level, int kind, int position) {
      super(id, templateId, side, groupId, level, position);
      this.peers = new Vector();
      this.queue = new PropertyMap();
      this.sprite2 = Display.create(1020000, false);
      this.kind = (byte)kind;
      this.speedX = StringUtil.randomInt(4) + 4;
      this.tickStep = StringUtil.randomInt(3) + 10;
      this.groupId = groupId;
      this.effects = new Vector();
   }

   /**
    * Only adds amount to ticks; no gauge, value or property changes here.
    */
   public void changeMaxHp(int amount) {
      this.ticks += amount;
   }

   public int getTypeId() {
      return this.getIntProperty((byte)1);
   }

   /**
    * Forwards to the inherited handler only for kind-1 units that have a sprite; every other case
    * ignores the sound.
    */
   public void setAttackSound(int sound) {
      if(null == this.sprite) {
         return;
      }

      if(1 == this.kind) {
         super.setAttackSound(sound);
      }

   }

   public boolean isSelected() {
      return this.selected2;
   }

   public void setSelected2(boolean selected) {
      this.selected2 = selected;
   }

   public int getFlags() {
      return this.getIntProperty((byte)14);
   }

   public String getName() {
      return this.getStringProperty((byte)10);
   }

   /**
    * Kind-1 units use no offset; others use property 9, which drawUnit adds to the y of the status
    * icon and the HP bar.
    */
   public int getBarOffset() {
      return this.kind == 1?0:this.getIntProperty((byte)9);
   }

   public int getState() {
      return this.state2;
   }

   public void setListener(UiListener listener) {
      this.listener = listener;
   }

   public void setPendingAction(byte action) {
      this.pendingAction = action;
   }

   public byte getPendingAction() {
      return this.pendingAction;
   }

   public void startAnim(int anim) {
      if(null == this.sprite) {
         return;
      }

      // The animation code depends on group, animation, current facing (mode) and kind, so mode must be
      // set before this call; reset restarts the new animation from its first frame.
      this.setSpriteY(this.sprite.getAnimCode(this.groupId, anim, this.mode, this.kind));
      this.sprite.reset();
   }

   public void setState(byte state) {
      this.state2 = state;
      // The stored state can differ from the argument: 10 is stored as 12, and any value without a
      // case, such as 5, recurses as 27, which starts animation 1 and clears the offsets.
      switch(this.state2) {
      case 1:
         this.startAnim(4);
         break;
      case 3:
      case 19:
         // Property 7 compared with PetBattleScreen.ownerType separates the sides: the owner's
         // side gets sprite2 animation 1, the other side 0.
         if(this.getIntProperty((byte)7) != PetBattleScreen.ownerType) {
            this.sprite2.setAnim(0, 0);
         } else {
            this.sprite2.setAnim(1, 0);
         }
         break;
      case 4:
         break;
      case 6:
         this.startAnim(3);
         break;
      case 8:
         // Opposite sides get opposite diagonal offsets of 10 pixels.
         if(this.getIntProperty((byte)7) != PetBattleScreen.ownerType) {
            this.offsetX = -10;
            this.offsetY = -10;
         } else {
            this.offsetX = 10;
            this.offsetY = 10;
         }
         break;
      case 9:
         break;
      case 10:
         // Stored as 12 so that think runs it through the attack branch.
         this.state2 = 12;
         this.startAnim(2);
         break;
      case 12:
         this.startAnim(2);
         break;
      case 13:
         this.startAnim(1);
         // Clearing the offsets puts the unit back on its anchor after a drag.
         this.offsetX = 0;
         this.offsetY = 0;
         break;
      case 27:
         this.startAnim(1);
         this.offsetX = 0;
         this.offsetY = 0;
         break;
      default:
         this.setState((byte)27);
      }

   }

   /**
    * Maps the value of levelOf(id) to a code, defaulting to 2; for example 16 gives 5 and 10 gives
    * 1.
    */
   public static byte getElementCode(int id) {
      byte code = 2;
      switch(levelOf(id)) {
      case 8:
         code = 4;
         break;
      case 9:
      case 13:
      case 20:
         code = 3;
         break;
      case 10:
         code = 1;
         break;
      case 11:
      case 15:
         code = 2;
         break;
      case 12:
      case 16:
      case 18:
         code = 5;
         break;
      case 14:
      case 17:
      case 19:
         code = 6;
      }

      return code;
   }

   public void drawUnit(Graphics graphics, String name, int x, int y) {
      int drawX = x + this.offsetX;
      int drawY = y + this.offsetY;
      // States 3 and 19 skip the name, status icon and queue, and draw only the overlay and drift.
      if(this.state2 == 3 || this.state2 == 19) {
         if(this.kind == 1 || this.kind == 2) {
            this.sprite2.draw(drawX, drawY, graphics);
         }

         ++this.tick;
         if(this.kind == 4) {
            // defeated pet drifts upwards, bouncing off the screen edges
            int floatX = drawX + this.speedX * (this.shiftX + this.shiftY);
            int floatY = drawY - this.tick * this.tickStep;
            if(null != this.sprite) {
               this.sprite.draw(floatX, floatY, graphics);
            }

            // Crossing x 5 sets speedX to 8, and think then raises shiftY by 4 per frame, pushing
            // floatX right; crossing 235 sets 7, which lowers shiftY by 6 and pushes it left.
            if(floatX < 5) {
               this.speedX = 8;
            } else if(floatX > 235) {
               this.speedX = 7;
            }
         }
      } else {
         if(this.sprite != null) {
            this.sprite.draw(drawX, drawY, graphics);
         }

         // Names appear for every unit when showName is set, otherwise only for units whose flags
         // (property 14) equal the player's.
         if(showName || GameState.player.getFlags() == this.getFlags()) {
            StringUtil.drawText(graphics, name, drawX - Config.font.stringWidth(name) / 2, drawY, Config.font, this.nameColor, this.tagColor);
         }

         // For kind-4 units whose name ends in this two-character tag, the tag is drawn again
         // above the sprite box.
         if(name.endsWith("宝宝") && this.kind == 4 && this.sprite != null) {
            StringUtil.drawText(graphics, "宝宝", drawX - Config.font.stringWidth("宝宝") / 2, drawY - this.sprite.getBoxHeight() - Config.font.getHeight() + 2, Config.font, GameText.colorValues[3], 0);
         }

         // A status icon sits above the HP bar when property 12 equals 1.
         if(this.getIntProperty((byte)12) == 1) {
            this.statusIcon.draw(graphics, drawX - 10, drawY - this.getHeightOffset() + this.getBarOffset() - 6 - this.statusIcon.getHeight());
         }

         this.drawQueue(graphics, drawX, drawY);
      }

      this.drawLayer(graphics, drawX, drawY);
      this.drawHpBar(graphics, drawX - 10, drawY - this.getHeightOffset() + this.getBarOffset());
      // bit 4096 of flags3[5] marks floating numbers still on screen
      if(this.animating || (this.flags3[5] & 4096) != 0) {
         int flagsValue;
         // A finished array is removed only after painting, so its digits still appear in this
         // frame.
         for(int i = 0; i < this.pending.size(); ++i) {
            FloatingNumber[] digits = (FloatingNumber[])this.pending.elementAt(i);
            boolean finished = true;

            for(int j = 0; j < digits.length; ++j) {
               if(!digits[j].onCreate()) {
                  finished = false;
               }

               digits[j].paint(graphics);
            }

            if(finished) {
               this.pending.removeElementAt(i);
            }
         }

         // While animating, bit 4096 tracks whether arrays remain; once animating ends, leftover
         // arrays are dropped after this last paint and the bit cleared.
         if(this.animating) {
            if(this.pending.size() == 0) {
               flagsValue = this.flags3[5] & -4097;
            } else {
               flagsValue = this.flags3[5] | 4096;
            }
         } else {
            this.pending.removeAllElements();
            flagsValue = this.flags3[5] & -4097;
         }

         this.flags3[5] = flagsValue;
      }

   }

   /**
    * Does nothing when target is null or the effect cannot be created; otherwise it clears idle,
    * which holds back think until drawLayer sets idle again.
    */
   public void addEffect(int effectId, int anim, Vector target) {
      Display effect = Display.create(effectId, false);
      if(target != null && effect != null) {
         this.idle = false;
         if(effect != null) {
            effect.setAnim(anim, 0);
            effect.reset();
         }

         target.addElement(effect);
      }

   }

   public void drawQueue(Graphics graphics, int x, int y) {
      int count = this.queue.size();
      if(count > 0) {
         for(int i = 0; i < count; ++i) {
            // nextValue is called once per entry, count times, stepping through the map.
            Object entry = this.queue.nextValue();
            if(entry instanceof Display) {
               Display display = (Display)entry;
               if(this.effects.size() > 0) {
                  Display firstEffect = (Display)this.effects.elementAt(0);
                  // The first queued Display matching the first effect by id and index ends the
                  // loop, so it and later entries are not drawn this frame.
                  if(display.getId() == firstEffect.getId() && display.getIndex() == firstEffect.getIndex()) {
                     break;
                  }
               }

               // Queued displays are pinned to their final frame.
               display.setAnim(display.getIndex(), display.getFrameCount() - 1);
               display.draw(x, y, graphics);
            } else {
               byte cell = (byte)((Integer)entry).intValue();
               if(this.sprite != null) {
                  // Cell n is drawn n cell-widths right of x and 15 pixels above the sprite box.
                  this.damageDigits.drawCell(graphics, x + this.damageDigits.getWidth() * cell, y - this.sprite.getBoxHeight() - 15, cell, 0);
               }
            }
         }

      }
   }

   /**
    * Works only while animating. Each time an effect's isDone() returns false, counter drops by
    * one and the effect rewinds to frame 0. When counter reaches zero or aborted is set, idle
    * becomes true, animating false and counter 0. Effects are drawn only while not idle and
    * advanced by 100 per call.
    */
   public void drawLayer(Graphics graphics, int x, int y) {
      if(this.animating) {
         if(this.effects != null) {
            for(int i = 0; i < this.effects.size(); ++i) {
               Display effect = (Display)this.effects.elementAt(0);
               if(!effect.isDone()) {
                  --this.counter;
                  effect.setAnim(effect.getIndex(), 0);
                  effect.reset();
                  if(this.counter <= 0 || this.aborted) {
                     this.idle = true;
                     this.animating = false;
                     this.counter = 0;
                  }
               }

               if(!this.idle) {
                  effect.draw(x, y, graphics);
               }

               effect.update(100);
            }
         }

      }
   }

   public boolean isAnimFinished() {
      return this.sprite != null?this.sprite.isDone():false;
   }

   /**
    * Runs once per frame and always returns false; onSelect codes are 1 for attack, 8 for states 6
    * and 27, 2 for states 4 and 11, and 512 for state 9 and the fall into state 19.
    */
   public boolean think() {
      if(this.state2 == 1) {
         if(this.idle) {
            // State 1 moves the unit along its drag offsets until the animation check passes, then
            // switches to attack state 12.
            if(!this.isAnimFinished()) {
               this.setState((byte)12);
            } else {
               this.updateOffsets();
            }
         }
      } else if(this.state2 == 12) {
         // At the middle frame, such as frame 4 of 8, the listener gets the non-final
         // notification.
         if(this.getCurrentFrame() == this.getTotalFrames() / 2) {
            this.listener.onSelect(this, 1, false);
         } else if(!this.isAnimFinished() && this.idle) {
            // With comboCount 3, the attack plays three times: 3 becomes 2 and replays, 2 becomes
            // 1 and replays, then 1 finishes.
            if(this.comboCount > 1) {
               --this.comboCount;

               int peerCount = this.peers.size();
               Object peer = null;
               for(int i = 0; i < peerCount; ++i) {
                  if(!((BattleUnit)this.peers.elementAt(i)).ready) {
                     this.comboCount = 0;
                     break;
                  }
               }

               if(this.comboCount > 0) {
                  this.setState((byte)12);
                  return false;
               }
            }

            this.listener.onSelect(this, 1, true);
            this.setState((byte)13);
         }
      } else if(this.state2 == 6 || this.state2 == 27) {
         if(this.getCurrentFrame() == this.getTotalFrames() / 2) {
            this.listener.onSelect(this, 8, false);
         } else if(!this.isAnimFinished() && this.idle) {
            if(this.comboCount > 1) {
               --this.comboCount;

               int peerCount = this.peers.size();
               Object peer = null;
               for(int i = 0; i < peerCount; ++i) {
                  if(!((BattleUnit)this.peers.elementAt(i)).ready) {
                     this.comboCount = 0;
                     break;
                  }
               }

               if(this.comboCount > 0) {
                  // Repeats always restart as state 12, even from states 6 and 27.
                  this.setState((byte)12);
                  return false;
               }
            }

            this.listener.onSelect(this, 8, true);
            this.setState((byte)13);
         }
      } else if(this.state2 == 4 || this.state2 == 11) {
         if(!this.isAnimFinished() && this.idle) {
            this.listener.onSelect(this, 2, true);
            this.setState((byte)13);
         }
      } else if(this.state2 == 9 && !this.isAnimFinished() && this.idle) {
         // While blocked, think sets triggered and returns before the sprite update and the
         // state-19 check; the state stays 9, so it tries again next frame.
         if(this.blocked) {
            this.triggered = true;
            return false;
         }

         this.listener.onSelect(this, 512, true);
         this.setState((byte)13);
      }

      if(this.state2 == 19) {
         this.sprite2.update(100);
         if(this.kind == 4) {
            // The difference is non-negative whenever the clock does not go backwards, so in
            // practice mode steps every call, cycling 3,2,1,0,3.
            if(System.currentTimeMillis() - this.lastFrameTime > 0L) {
               --this.mode;
               if(this.mode < 0) {
                  this.mode = 3;
               }

               this.lastFrameTime = System.currentTimeMillis();
            }

            if(this.sprite != null) {
               // The animation is rebuilt each frame from the cycled mode with kind 0, so the unit
               // turns through four facings while drifting.
               this.sprite.setAnim(this.sprite.getAnimCode(this.groupId, 1, this.mode, 0), 0);
               // speedX below 6 lowers shiftX by 6, 6 raises it by 4, 7 lowers shiftY by 6, 8
               // raises it by 4, and 9 or more changes nothing.
               if(this.speedX < 6) {
                  this.shiftX -= 6;
               } else if(this.speedX < 7) {
                  this.shiftX += 4;
               } else if(this.speedX < 8) {
                  this.shiftY -= 6;
               } else if(this.speedX < 9) {
                  this.shiftY += 4;
               }
            }
         } else if(this.getFlags() == GameState.player.getFlags() && GameScene.dirty) {
            GameScene.dirty = false;
            if(UiManager.getInstance().getScreen(108) != null) {
               UiManager.getInstance().removeScreen(108);
            }
         }
      }

      // In states 3 and 19 the main sprite is not advanced here; a kind-4 unit in state 19 gets
      // its frame through setAnim above.
      if(this.state2 != 3 && this.state2 != 19 && this.sprite != null) {
         this.sprite.update(0);
      }

      // Falls into state 19 with code 512 when the animation check passes and either the unit is
      // idle but not ready, or a ready, aborted state-13 unit's lastTime is over 2000 ms old.
      if(!this.isAnimFinished() && (!this.ready && this.state2 != 19 && this.idle || this.state2 == 13 && this.ready && this.aborted && System.currentTimeMillis() - this.lastTime > 2000L)) {
         this.setState((byte)19);
         this.listener.onSelect(this, 512, true);
      }

      return false;
   }

   public void updateGauge(int secondary, int value, int mask) {
      int valueSlot = 0;
      int secondarySlot = 1;
      int valueProperty = 40;
      int secondaryProperty = 61;
      // Mask 1, and any unlisted mask, uses slots 0 and 1 with properties 40 and 61; mask 16 uses
      // slots 2 and 3 with 42 and 43; mask 256 uses slot 4 with 55.
      switch(mask) {
      case 16:
         secondaryProperty = 43;
         valueProperty = 42;
         secondarySlot = 3;
         valueSlot = 2;
         break;
      case 256:
         valueProperty = 55;
         secondarySlot = 5;
         valueSlot = 4;
      }

      // When the mask bit is already set and nothing animates, only flags3 changes and the
      // displayed values keep their old numbers; otherwise both arrays change and the bit is set.
      if((this.flags3[5] & mask) != 0 && !this.animating) {
         // For mask 256 secondarySlot stays 5, which is the bit word in flags3 and outside values,
         // so the secondary number is skipped.
         if(mask != 256) {
            this.flags3[secondarySlot] = secondary;
         }

         this.flags3[valueSlot] = value;
      } else {
         if(mask != 256) {
            this.values[secondarySlot] = secondary;
            this.flags3[secondarySlot] = secondary;
         }

         this.values[valueSlot] = value;
         this.flags3[valueSlot] = value;
         this.flags3[5] |= mask;
      }

      // For the player's own unit, the player's properties and team member records follow the
      // gauge: records 3 and 8 for mask 1, record 6 for mask 16.
      if(this.getFlags() == GameState.player.getFlags()) {
         GameState.player.setIntProperty((byte)valueProperty, value);
         if(mask != 256) {
            GameState.player.setIntProperty((byte)secondaryProperty, secondary);
            Record2[] members = GameState2.getInstance().getMembers(this.getFlags());
            if(members != null) {
               if(mask == 1) {
                  members[3].setValue(value);
                  members[8].setValue(secondary);
               } else if(mask == 16) {
                  members[6].setValue(value);
               }
            }
         }
      } else if(mask == 1 && GameState.activeUnit != null && GameState.activeUnit.getFlags() == this.getFlags() && GameState.activeUnit.getOwnerId() == GameState.player.getFlags()) {
         GameState.activeUnit.setIntProperty((byte)38, value);
         GameState.activeUnit.setIntProperty((byte)39, secondary);
      }

   }

   public int getCurrentFrame() {
      // Uses sprite without a null check, so callers need a sprite.
      return this.sprite.getFrameIndex();
   }

   public int getTotalFrames() {
      return this.sprite.getFrameCount();
   }

   public void updateOffsets() {
      // Dividing before multiplying rounds the step down: dragX 100 over 8 frames gives 12 per
      // frame, 48 at frame 3 and 96 at the last; the clamps stop offsets from passing the drag.
      this.offsetX = (short)((this.getCurrentFrame() + 1) * (this.dragX / this.getTotalFrames()));
      this.offsetY = (short)((this.getCurrentFrame() + 1) * (this.dragY / this.getTotalFrames()));
      if(Math.abs(this.offsetX) >= Math.abs(this.dragX)) {
         this.offsetX = this.dragX;
      }

      if(Math.abs(this.offsetY) >= Math.abs(this.dragY)) {
         this.offsetY = this.dragY;
      }

   }

   public void setDrag(int fromX, int fromY, int toX, int toY) {
      // Stored as shorts, so differences outside the short range wrap.
      this.dragX = (short)(toX - fromX);
      this.dragY = (short)(toY - fromY);
   }

   public void showNumber(int value, int mode) {
      short[] position = PetBattleScreen.getPetPosition(this, false);
      // Digits start 10 pixels left of and 35 above the pet's screen position, shifted by the
      // current offsets.
      this.showDamageDigits(value, position[0] + this.offsetX - 10, position[1] + this.offsetY - 35, mode);
   }

   public void drawHpBar(Graphics graphics, int x, int y) {
      if(this.state2 != 3 && this.state2 != 19) {
         if(this.getIntProperty((byte)7) != PetBattleScreen.ownerType) {
            return;
         }

         // Property 2 is the divisor for both bars, so it must be non-zero whenever values[0] is
         // positive.
         int maxValue = this.getIntProperty((byte)2);
         if(this.values[0] > 0) {
            StringUtil.drawGauge(graphics, x, y - 6, 20, 3, this.values[0], maxValue, GameText.colorValues[2], 0, 16673280, false);
            graphics.setColor(GameText.colorValues[10]);
            // Covers the part past values[1]: with max 200 and values[1] 150, the fill starts at
            // x+15 and is 5 pixels wide.
            graphics.fillRect(x + 20 * this.values[1] / maxValue, y - 6, 20 - 20 * this.values[1] / maxValue, 3);
         }

         // A second gauge, values[2] over values[3], is shown except for kind 4.
         if(this.values[2] > 0 && this.kind != 4) {
            StringUtil.drawGauge(graphics, x, y - 3, 20, 3, this.values[2], this.values[3], 45812, 0, GameText.colorValues[4], false);
         }
      }

   }

   public static void drawBar(Graphics graphics, int x, int y, int width, int height, int value, int style) {
      // Paints one FloatingNumber at once with flag 16777216; nothing is added to pending.
      FloatingNumber number = new FloatingNumber(width, height, style);
      number.setFlag(16777216, true);
      number.setValue(value, false);
      number.setPosition(x, y);
      number.paint(graphics);
   }

   public void showDamageDigits(int value, int x, int y, int mode) {
      if(this.pending == null) {
         this.pending = new Vector();
      }

      int digitCount = GameState2.getInstance().getDigitCount(value);
      // Positive values get style 3, zero or negative 0; modes 1 and 2 override this with 2 and 1,
      // and style 1 uses larger 15 by 14 cells.
      int style = value > 0 ? 3 : 0;
      if(mode == 1) {
         style = 2;
      } else if(mode == 2) {
         style = 1;
      }

      FloatingNumber[] digits = new FloatingNumber[digitCount];
      // digits are laid out right to left; the last one keeps the sign
      for(int i = 0; i < digitCount; ++i) {
         int digit;
         boolean last;
         // For -123 with three digits the loop yields 3, 2, then -1, since only the last digit
         // skips Math.abs.
         if(i == digitCount - 1) {
            digit = value % 10;
            last = true;
         } else {
            digit = Math.abs(value) % 10;
            last = false;
         }

         value /= 10;
         if(style == 1) {
            digits[i] = new FloatingNumber(15, 14, style);
         } else {
            digits[i] = new FloatingNumber(13, 13, style);
         }

         digits[i].setValue(digit, last);
         digits[i].setPosition(x - digits[i].width * i, y);
         if(last) {
            // The last digit moves one extra width left.
            digits[i].left -= digits[i].width;
         }
      }

      // Stagger: with three digits the divisor is 2, moveStep 6, and the units digit starts 12
      // higher, the tens 6 and the leading digit 0; a single digit uses divisor 1 and rises 12.
      int divisor = digitCount;

      for(int i = 0; i < digitCount; ++i) {
         if(digitCount > 1) {
            divisor = digitCount - 1;
         }

         digits[i].moveStep = 12 / divisor;
         digits[i].top -= 12 * (divisor - i) / divisor;
         digits[i].travel = 12 * (divisor - i) / divisor;
      }

      this.pending.addElement(digits);
   }

   public void setAnchor(int anchorX, int anchorY) {
      this.anchorY = anchorY;
      this.anchorX = anchorX;
   }

   public int getAnchorY() {
      return this.anchorY;
   }

   public int getAnchorX() {
      return this.anchorX;
   }

   public void setSide(int facing) {
      this.facing = facing;
      // Bit 0 of facing drives the inherited selection: 3 selects, 2 deselects.
      if((facing & 1) != 0) {
         this.setSelected(true);
      } else {
         this.setSelected(false);
      }

   }

   public int getFacing() {
      return this.facing;
   }
}
