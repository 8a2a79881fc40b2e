/*
 * Runs a turn-based pet battle screen. loadBattle splits the registry's units into two side lists
 * ordered by on-screen row. Menu choices, key presses and pointer taps then pick an acting unit
 * and a target, and sendBattleAction sends them as message 1041. The server's results arrive
 * through startBattle as a vector of record arrays. processActions, called from layout each frame,
 * replays them one at a time with timestamp pacing: it applies HP, MP and bonus changes, queues
 * attack animations, and sends message 1040 once the queue is empty and no unit has peers left. A
 * per-turn countdown in tickCountdown switches to automatic actions when it runs out, and the
 * static activePet and actionPending, together with GameScene.dirty, decide which branches run.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class PetBattleScreen extends WidgetScreen {
   /**
    * Screen phase as set here. It is 2 while the command menu is up, 3 while a target is being
    * chosen, and -1 after startBattle or an item use. tickCountdown and the target-selection part
    * of layout act only in phases 2 and 3.
    */
   public byte state;
   /**
    * Set by refreshBattle to a kind-4 unit whose name ends with "宝宝", but only while
    * GameScene.dirty and GameScene.active are both set. In automatic mode sendBattleAction targets
    * it with action 3 for ownPet.
    */
   private BattleUnit babyPet;
   /**
    * Read only when battleData.phase is 2; paint formats each consumeTick result with
    * formatDuration.
    */
   CountdownTimer buffer = new CountdownTimer(18000);
   /**
    * Set by summonPet and checked by checkSkillTarget. The confirm path in layout sends it as
    * action 4 while activePet's pending action is 8.
    */
   private Item2 pendingSkill;
   /**
    * Set by useItemOn. Its agility value decides in applyTargetMode how the target is picked, and
    * its age is sent as the skill id of action 99.
    */
   private PetData pendingItem;
   /**
    * The unit whose property 14 equals the player's flags, found by loadBattle.
    */
   public BattleUnit ownPet;
   /**
    * A type-2 unit whose property 0 equals the player's flags, found by loadBattle. After ownPet's
    * command it becomes the next acting unit whenever it is alive.
    */
   public BattleUnit enemyTarget;
   /**
    * The unit currently targeted. paintContent draws the effect sprite and its name over it, and
    * sendBattleAction uses it as the target.
    */
   private BattleUnit selectedPet;
   /**
    * The unit whose command is being chosen. It is static, so other classes see the same value,
    * and processActions sets it to null while results replay.
    */
   public static BattleUnit activePet;
   private long lastTickTime;
   /**
    * Seconds left in this turn. refreshBattle sets it to 30, tickCountdown lowers it once per
    * second, and drawTimer shows it as a bar.
    */
   private int countdown;
   private long lastMessageTime;
   private long lastTipTime;
   /**
    * Null when no results are being replayed. Each element is a Record2 array that describes one
    * action.
    */
   private Vector pendingActions = null;
   /**
    * loadBattle fills this with the units whose property 7 equals ownerType, kept in row order by
    * insertSorted.
    */
   private Vector enemySide;
   /**
    * loadBattle fills this with the units whose property 7 differs from ownerType. updateSides
    * drops triggered units from this list only.
    */
   private Vector allySide;
   private Display effectSprite;
   private IconRef timerBar;
   /**
    * Sequence number taken from record 0 of the last replayed action. Every 1040 and 1041 message
    * echoes it, so it stays -1 until a first action is read.
    */
   private int actionSeq = -1;
   /**
    * Shown once by onSelect when the unit saved in lastItemId finishes and lastSkillId is ownPet,
    * then reset to empty.
    */
   public String pendingMessage = "";
   /**
    * processActions sets this and lastSkillId on result code 1: lastSkillId holds the source's
    * flags and lastItemId the action's target id.
    */
   private int lastItemId;
   private int lastSkillId;
   /**
    * Set when a target is confirmed by key or tap. Later in the same layout call it selects which
    * action is sent, and then it is cleared.
    */
   private boolean needsAttack;
   /**
    * Time the last action replay started. New actions wait at least 1000 ms after it.
    */
   private long nextActionTime;
   /**
    * True once this turn's commands have been sent or automated. It stops the countdown, and
    * paintScreen then shows timerBar instead of the countdown bar.
    */
   public boolean turnEnded;
   /**
    * Lets the hand-over to enemyTarget after a command happen once per turn; refreshBattle clears
    * it.
    */
   public boolean retried;
   public ItemPanel timerText;
   public ItemPanel timerTextShadow;
   private long lastTimerUpdate;
   /**
    * Property 7 of the player's own unit. getPetPosition and every side test compare property 7
    * against it.
    */
   public static int ownerType = 0;
   private GameState2 battleData = GameState2.getInstance();
   /**
    * Lowered once per refreshBattle. When it reaches 0 it goes back to 30 and automatic mode is
    * switched off.
    */
   private int turnTimer = 30;
   /**
    * True when the next action replayed must first wait for its targets to be released.
    * processActions sets it when it starts a new action and clears it after the gate.
    */
   public static boolean actionPending = true;

   public PetBattleScreen() {
      // Tip panel that showTip uses for type 0; paint draws it when it has any items.
      this.popup = new ItemPanel(240, 12, 100);
      this.enemySide = new Vector();
      this.allySide = new Vector();
      this.timerBar = new IconRef(5400000);
      this.effectSprite = Display.create(1040000, false);
   }

   protected void onCreate() {
      super.onCreate();
   }

   /**
    * Loads the command labels into grid 24002. Type 2 gets four labels in one column, so the
    * height is cellHeight * 4. Any other type gets ten labels in two columns, cellHeight * 10 / 2,
    * which is five rows.
    */
   private void buildMenu(int type) {
      String[] items = new String[]{"攻击", "防御", "技能", "特技", "宠物", "捕捉", "物品", "自动", "聊天", "逃跑"};
      ItemGrid grid = (ItemGrid)this.getWidget(24002);
      grid.resetPosition();
      if (type == 2) {
         items = new String[]{"攻击", "技能", "防御", "物品"};
         grid.setSize(grid.cellWidth, grid.cellHeight * items.length);
      } else {
         grid.setSize(grid.cellWidth * 2, grid.cellHeight * items.length / 2);
      }

      ((ItemGrid)this.getWidget(24001)).setFlag(67108872, true);
      grid = (ItemGrid)this.getWidget(24002);
      grid.setFlag(67108872, true);
      grid.setItems(items);
   }

   /**
    * Recenters the map camera before the units are read, so positions come from a settled view.
    */
   public void onEnterBattle() {
      GameMap.getInstance().recenterCamera();
      this.loadBattle();
   }

   /**
    * Makes this screen the unit's listener so onSelect receives its events, and puts the unit on
    * the given side. A unit with a positive property 4, the value adjustHp treats as current HP,
    * is put into state 13.
    */
   public void applyPetBuff(byte petType, BattleUnit unit) {
      unit.setListener(this);
      unit.setSide(petType);
      if (unit.getIntProperty((byte)4) > 0) {
         unit.setState((byte)13);
      }

   }

   public void clearSides() {
      this.allySide.removeAllElements();
      this.enemySide.removeAllElements();
   }

   /**
    * A unit counts as alive only through its ready flag, and null counts as not alive; result code
    * 7 sets ready and onSelect clears it for aborted units.
    */
   public boolean isAlive(BattleUnit unit) {
      return unit != null && unit.ready;
   }

   /**
    * Starts a new turn. It marks the baby pet and picks the first acting unit: ownPet if alive,
    * otherwise enemyTarget. It resets the 30-second countdown, counts down turnTimer, and reopens
    * the command menu through advanceTurn.
    */
   public void refreshBattle() {
      try {
         this.babyPet = null;
         int i = 0;

         // The registry is walked with next() exactly size() times, so every entry is visited once
         // per call.
         for(int count = Registry.getInstance().entries.size(); i < count; ++i) {
            BattleUnit unit = (BattleUnit)Registry.getInstance().entries.next();
            unit.statusIcon.setFrame(0);
            if (unit.kind == 4 && unit.getName().endsWith("宝宝") && GameScene.dirty && GameScene.active) {
               this.babyPet = unit;
            }
         }

         CombatPanel screen = (CombatPanel)UiManager.getInstance().getScreen(108);
         this.retried = false;
         if (this.isAlive(this.ownPet)) {
            activePet = this.ownPet;
         } else if (this.enemyTarget != null) {
            activePet = this.enemyTarget;
         }

         this.countdown = 30;
         --this.turnTimer;
         if (screen != null) {
            // Setting the combat panel's tag to its own value makes the panel apply that tag again
            // for the new turn.
            screen.setTag(screen.getTag());
         }

         if (this.turnTimer <= 0) {
            this.turnTimer = 30;
            GameScene.dirty = false;
            if (screen != null) {
               screen.closeScreen();
            }

            // turnTimer ran out with this turn still open, so the menu is rebuilt now that
            // automatic mode is off.
            if (!this.turnEnded) {
               this.attackAll();
            }
         }

         // In automatic mode attackAll will not set phase 2. It is set here so that tickCountdown
         // still runs and sends the automatic actions.
         if (GameScene.dirty) {
            this.state = 2;
         }

         this.advanceTurn();
         this.turnEnded = false;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Makes activePet the selection and restarts the one-second tick clock before the menu opens,
    * so the countdown does not lose time to the gap since the last tick.
    */
   public void advanceTurn() {
      this.setSelectedPet(activePet);
      this.lastTickTime = System.currentTimeMillis();
      this.attackAll();
   }

   public void closeMenus() {
      this.hideWidget(24002);
      this.hideWidget(24001);
   }

   /**
    * Counts the turn down once per elapsed second. At zero it switches to automatic mode, closes
    * the skill list (26) and opens the combat panel (108) with tag 0. On the first call in
    * automatic mode it closes the menus, ends the turn, and sends action 0 for ownPet and for a
    * living enemyTarget. Each of these targets the first living unit in allySide, or no unit if
    * none is alive.
    */
   public void tickCountdown() {
      if (this.state == 2 || this.state == 3) {
         if (System.currentTimeMillis() - this.lastTickTime >= 1000L) {
            this.lastTickTime = System.currentTimeMillis();
            if (!this.turnEnded) {
               --this.countdown;
            }

            if (this.countdown <= 0) {
               GameScene.dirty = true;
               if (UiManager.getInstance().getScreen(26) != null) {
                  UiManager.getInstance().removeScreen(26);
               }

               if ((CombatPanel)UiManager.getInstance().getScreen(108) == null) {
                  ((CombatPanel)UiManager.getInstance().openWidget(108)).setTag(0);
                  UiManager.getInstance().openPendingWindows();
               }
            }
         }

         if (GameScene.dirty && !this.turnEnded) {
            this.closeMenus();
            this.turnEnded = true;
            // This only changes the selection when an item is pending, because applyTargetMode
            // returns at once without one.
            this.applyTargetMode(true, 0);
            if (this.isAlive(this.ownPet)) {
               this.selectFirstAlive(this.allySide, null);
               this.sendBattleAction(0, this.ownPet, this.selectedPet, 0, 0);
            }

            if (this.enemyTarget != null && this.isAlive(this.enemyTarget)) {
               this.selectFirstAlive(this.allySide, null);
               this.sendBattleAction(0, this.enemyTarget, this.selectedPet, 0, 0);
            }
         }
      }

   }

   public void setSelectedPet(BattleUnit unit) {
      this.selectedPet = unit;
   }

   /**
    * Gates the 1040 reply: it is true only when no registry unit still has queued peers, and it is
    * also true for an empty registry.
    */
   private boolean allPeersEmpty() {
      int i = 0;

      for(int count = Registry.getInstance().entries.size(); i < count; ++i) {
         BattleUnit unit = (BattleUnit)Registry.getInstance().entries.next();
         if (unit.peers.size() > 0) {
            return false;
         }
      }

      return true;
   }

   /**
    * Turns a unit's position, property 7 or 13 as read here (property 13), into an index for
    * stepping the cursor. Positions 5, 3, 1, 2, 4 map to 0–4 and 10, 8, 6, 7, 9 map to 5–9, so
    * adding 5 moves between the two halves at the same offset; for example position 8 gives 6. An
    * unknown position gives 0.
    */
   private int slotIndex(BattleUnit unit) {
      int pos = unit.getIntProperty((byte)13);
      int[] order = new int[]{5, 3, 1, 2, 4, 10, 8, 6, 7, 9};

      for(int i = 0; i < 10; ++i) {
         if (pos == order[i]) {
            return i;
         }
      }

      return 0;
   }

   /**
    * Moves the target cursor with direction keys: keyCodes[2] and [3] step by ±1 and keyCodes[4]
    * and [5] step by ±5, and any other key returns without change. The index wraps into 0–9; for
    * example index 2 stepped back by 5 gives -3, which becomes 7. index 7 stepped forward by 5
    * gives 12, and 12 % 10 gives 2.
    */
   public void selectTarget(int key, Vector units) {
      int slotCount = 10;
      int current = 0;
      boolean goBackward = false;
      if (this.selectedPet != null && key != 0) {
         current = this.slotIndex(this.selectedPet);
      }

      if (key == Config.keyCodes[2]) {
         ++current;
      } else if (key == Config.keyCodes[3]) {
         --current;
         goBackward = true;
      } else if (key == Config.keyCodes[4]) {
         current += 5;
      } else {
         if (key != Config.keyCodes[5]) {
            return;
         }

         current -= 5;
         goBackward = true;
      }

      // While a skill with flag 64, 128 or 256 is being aimed, stepping past either end switches
      // to the other side's list, so such a skill can cross over to the other side.
      if (this.selectedPet != null && this.pendingSkill != null && activePet.getPendingAction() == 8 && ((this.pendingSkill.getFlags() & 64) != 0 || (this.pendingSkill.getFlags() & 128) != 0 || (this.pendingSkill.getFlags() & 256) != 0) && (current > slotCount - 1 || current < 0)) {
         if (this.selectedPet.getIntProperty((byte)7) != ownerType) {
            units = this.enemySide;
         } else if (this.selectedPet.getIntProperty((byte)7) == ownerType) {
            units = this.allySide;
         }
      }

      if (current < 0) {
         current = slotCount + current;
      }

      BattleUnit candidate = (BattleUnit)units.elementAt(this.findNextTarget(goBackward, current % slotCount, units));
      if (candidate != null) {
         this.selectedPet = candidate;
      }

   }

   /**
    * Picks the first registry unit whose hit box contains the tap. The box spans 16 pixels either
    * side of the slot point, from 100 pixels above it to 5 below.
    */
   private void pickPetAt(int px, int py) {
      int i = 0;

      for(int count = Registry.getInstance().entries.size(); i < count; ++i) {
         BattleUnit unit = (BattleUnit)Registry.getInstance().entries.next();
         short[] pos = getPetPosition(unit, false);
         if (StringUtil.isInRect(px, py, pos[0] - 16, pos[0] + 16, pos[1] - 100, pos[1] + 5)) {
            this.selectedPet = unit;
            return;
         }
      }

   }

   /**
    * Searches from the given slot for a target; a unit with facing bit 1 is skipped unless the
    * active pet has facing bit 2, and a kind-4 unit must also be alive. It returns a list index,
    * and 0 if no living unit can be picked or the list is empty.
    */
   private int findNextTarget(boolean goBackward, int slot, Vector units) {
      if (units != null && units.size() > 0) {
         try {
            // anyAlive stays true only when no unit is both alive and pickable under the facing
            // rule, and index 0 is returned in that case.
            boolean anyAlive = true;

            int i;
            for(i = 0; i < units.size(); ++i) {
               if (this.isAlive((BattleUnit)units.elementAt(i)) && ((((BattleUnit)units.elementAt(i)).getFacing() & 1) == 0 || (activePet.getFacing() & 2) != 0)) {
                  anyAlive = false;
               }
            }

            if (anyAlive) {
               return 0;
            }

            // Only the first unit found in the wanted slot is tested. If it fails, the search
            // moves on to the next slot instead of looking at other units.
            for(i = 0; i < units.size(); ++i) {
               BattleUnit unit = (BattleUnit)units.elementAt(i);
               if (slot == this.slotIndex(unit)) {
                  if ((unit.getFacing() & 1) == 0 || (activePet.getFacing() & 2) != 0) {
                     if (unit.kind != 4 || this.isAlive(unit)) {
                        return i;
                     }
                  }
                  break;
               }
            }

            // Forward steps wrap from 9 to 0, and backward steps wrap from 0 to 9.
            if (!goBackward) {
               slot = (slot + 1) % 10;
            } else if (--slot < 0) {
               slot = 9;
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         // Recursion has no depth limit; it ends only because an alive unit exists in some slot.
         // Alive units that facing filters out are not counted above, so one can always be found.
         return this.findNextTarget(goBackward, slot, units);
      } else {
         return 0;
      }
   }

   /**
    * Picks a target from the pending item's agility. 0 targets the acting unit, 1 enemyTarget, 2
    * ownPet, 3 and 5 search enemySide, and 4 searches allySide, and these return true. 11–13 and
    * 21–22 preselect from a list but return false, as does any other value. true means the target
    * is settled and useItemOn may send at once. false leaves the player choosing in phase 3.
    */
   public boolean applyTargetMode(boolean goBackward, int slot) {
      int result = -1;

      try {
         if (this.pendingItem == null) {
            return false;
         }

         int index;
         switch(this.pendingItem.getAgility()) {
         case 0:
            this.selectedPet = activePet;
            return true;
         case 1:
            if (this.enemyTarget != null) {
               this.selectedPet = this.enemyTarget;
               return true;
            }

            // No companion exists: the message is shown and the method still returns true, with
            // the selection left unchanged.
            UiManager.getInstance().showMessage("", "目标不存在", 112, 0, 160, 2000L);
            return true;
         case 2:
            this.selectedPet = this.ownPet;
            return true;
         case 3:
         case 5:
            index = this.findNextTarget(goBackward, slot, this.enemySide);
            this.selectedPet = (BattleUnit)this.enemySide.elementAt(index);
            return true;
         case 4:
            index = this.findNextTarget(goBackward, slot, this.allySide);
            this.selectedPet = (BattleUnit)this.allySide.elementAt(index);
            return true;
         default:
            break;
         case 11:
         case 12:
         case 13:
            index = this.findNextTarget(goBackward, slot, this.enemySide);
            this.selectedPet = (BattleUnit)this.enemySide.elementAt(index);
            return false;
         case 21:
         case 22:
            int offset = 0;
            index = this.findNextTarget(goBackward, slot, this.allySide);
            this.selectedPet = (BattleUnit)this.allySide.elementAt(index);
            return false;
         }
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }

      return false;
   }

   /**
    * Clears the selection first, so if no unit is alive selectedPet stays null and false is
    * returned.
    */
   public boolean selectFirstAlive(Vector units, BattleUnit excluded) {
      this.selectedPet = null;

      for(int i = 0; i < units.size(); ++i) {
         BattleUnit unit = (BattleUnit)units.elementAt(i);
         if (this.isAlive(unit)) {
            this.selectedPet = unit;
            return true;
         }
      }

      return false;
   }

   /**
    * Tears the battle down only while the network manager is closing.
    */
   public void closeScreen() {
      if (NetworkManager.getInstance().closing) {
         NetworkManager.getInstance().setFlag(1, false);
         this.resetBattle(true);
      }

   }

   /**
    * Drops the pending skill and item. A full reset also closes the battle screens, applies the
    * stored cards, clears battle data and refreshes the scene's slots. Screen 93 is closed in
    * every case, and the skill list (26) is closed only when automatic mode is off.
    */
   public void resetBattle(boolean fullReset) {
      this.pendingSkill = null;
      this.pendingItem = null;
      if (fullReset) {
         UiManager.getInstance().removeScreen(24);
         UiManager.getInstance().removeScreen(108);
         UiManager.getInstance().removeScreen(26);
         NetworkManager.getInstance().setFlag(128, true);
         // When a primary card exists it is applied with mode 1 and the secondary card is dropped,
         // so mode 2 applies only when there is no primary card.
         if (this.battleData.pendingCard != null) {
            this.battleData.applyCard(this.battleData.pendingCard, (byte)1);
            this.battleData.secondaryCard = null;
         }

         if (this.battleData.secondaryCard != null) {
            this.battleData.applyCard(this.battleData.secondaryCard, (byte)2);
         }

         GameState2.getInstance().clearSelection();
         this.battleData.clearAll();
         GameScene.getInstance().refreshSlots(false);
      }

      UiManager.getInstance().removeScreen(93);
      if (!GameScene.dirty) {
         UiManager.getInstance().removeScreen(26);
      }

   }

   /**
    * Handles one frame of input and update. Taps and keys select targets in phase 3, and a
    * confirmed target becomes an action message chosen by activePet's pending action. Queued
    * results are then replayed, widgets and units are updated, the turn is handed to the
    * companion, and the tip boxes are aged.
    */
   public void layout(int action, int keyCode, int pointerX, int pointerY) {
      try {
         // Taps select units only while submenu 24001 is closed. The tap also confirms when the
         // main grid is hidden and the UI is in mode 24.
         if (pointerX > 0 && !this.getWidget(24001).isEnabled()) {
            this.pickPetAt(pointerX, pointerY);
            if (!this.getWidget(24002).isEnabled() && UiManager.getInstance().getMode() == 24) {
               if (this.isAlive(activePet)) {
                  this.needsAttack = true;
               } else {
                  this.clearActivePet();
               }
            }
         }

         // keyCodes[1] is remapped to keyCodes[6], so both keys confirm. keyCodes[7] opens the
         // chat panel (21).
         if (keyCode == Config.keyCodes[1]) {
            keyCode = Config.keyCodes[6];
         } else if (keyCode == Config.keyCodes[7]) {
            UiManager.getInstance().openWidget(21);
         }

         if (this.state == 2 || this.state == 3) {
            this.tickCountdown();
         }

         // The back key on an open submenu returns to the main command menu and drops any pending
         // skill.
         if (this.getWidget(24001).isEnabled() && keyCode == Config.keyCodes[0]) {
            this.attackAll();
            this.pendingSkill = null;
            return;
         }

         if (this.state == 3) {
            if (this.selectedPet != null) {
               // Arrow keys move within allySide when the current target's property 7 differs from
               // ownerType, and within enemySide otherwise.
               if (this.selectedPet.getIntProperty((byte)7) != ownerType) {
                  this.selectTarget(keyCode, this.allySide);
               } else if (this.selectedPet.getIntProperty((byte)7) == ownerType) {
                  this.selectTarget(keyCode, this.enemySide);
               }
            }

            // The back key while aiming cancels the choice: selectPet clears the pending skill and
            // item and reopens the menu for the same unit.
            if (!this.needsAttack && keyCode == Config.keyCodes[0]) {
               if (this.isAlive(activePet)) {
                  this.selectPet(activePet);
               } else {
                  this.clearActivePet();
               }
            }

            if (this.selectedPet != null && (keyCode == Config.keyCodes[1] || keyCode == Config.keyCodes[6])) {
               if (this.isAlive(activePet)) {
                  this.needsAttack = true;
               } else {
                  this.clearActivePet();
               }
            }

            // The pending action set by the menu decides the message. 8 sends skill action 4 after
            // checkSkillTarget passes, 6 sends capture action 3, 17 sends item action 99 with the
            // item's age, and 16 sends attack action 1.
            if (this.needsAttack) {
               if (activePet.getPendingAction() == 8) {
                  if (this.selectedPet != null && this.pendingSkill != null) {
                     if (!this.checkSkillTarget(true)) {
                        this.needsAttack = false;
                        return;
                     }

                     this.sendBattleAction(4, activePet, this.selectedPet, this.pendingSkill.getId(), 0);
                     this.pendingSkill = null;
                  }
               } else if (activePet.getPendingAction() == 6) {
                  this.sendBattleAction(3, activePet, this.selectedPet, 0, 0);
                  this.pendingItem = null;
               } else if (activePet.getPendingAction() == 17) {
                  if (this.pendingItem != null) {
                     this.sendBattleAction(99, activePet, this.selectedPet, this.pendingItem.getAge(), 0);
                     this.pendingItem = null;
                  }
               } else if (activePet.getPendingAction() == 16) {
                  this.sendBattleAction(1, activePet, this.selectedPet, 0, 0);
               }
            }
         }

         try {
            this.processActions();
         } catch (Exception e) {
            e.printStackTrace();
         }

         super.handleReturnKey(keyCode);
         super.layout(action, keyCode, pointerX, pointerY);
         this.updateSides();
         // After a command is sent, the turn ends or passes on. With no companion, or a kind-2
         // actor, the actor is cleared. A kind-1 actor with a living companion hands the turn to
         // enemyTarget.
         if (this.needsAttack) {
            this.needsAttack = false;
            this.checkAutoAttack();
            if (this.enemyTarget == null || activePet.kind == 2) {
               this.clearActivePet();
            } else if (activePet.kind == 1 && this.enemyTarget != null && this.isAlive(this.enemyTarget)) {
               this.selectPet(this.enemyTarget);
            }
         }

         // An empty showTip removes the oldest line, so box 24004 loses one line after 5 s or when
         // it holds more than 3 lines. The popup loses one after 3 s or when it holds more than 1
         // line.
         if (System.currentTimeMillis() - this.lastMessageTime > 5000L || ((ItemPanel)this.getWidget(24004)).getItemCount() > 3) {
            this.showTip("", (byte)1);
         }

         if (System.currentTimeMillis() - this.lastTipTime > 3000L || this.popup.getItemCount() > 1) {
            this.showTip("", (byte)0);
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Checks the selected target against the pending skill's flag bits. 4 matches ownPet and 8
    * matches enemyTarget. 16 and 32 match kind 1 and kind 2 on ownerType's side, 64 and 128 match
    * kind 1 and kind 2 on the other side, and 256 matches any kind-4 unit. All of 4, 8, 16 and 32
    * together accept any unit on ownerType's side, and 64 with 128 accepts any unit on the other
    * side. For example, flags 16 pass for a kind-1 target whose property 7 equals ownerType. With
    * no selection the target values stay 0.
    */
   private boolean checkSkillTarget(boolean showMsg) {
      byte targetKind = 0;
      int targetOwner = 0;
      int targetFlags = 0;
      if (this.pendingSkill == null) {
         return false;
      } else {
         if (this.selectedPet != null) {
            targetKind = this.selectedPet.kind;
            targetOwner = this.selectedPet.getIntProperty((byte)7);
            targetFlags = this.selectedPet.getFlags();
         }

         if ((this.pendingSkill.getFlags() & 4) != 0 && (this.pendingSkill.getFlags() & 8) != 0 && (this.pendingSkill.getFlags() & 16) != 0 && (this.pendingSkill.getFlags() & 32) != 0 && targetOwner == ownerType) {
            return true;
         } else if ((this.pendingSkill.getFlags() & 4) != 0 && targetFlags == this.ownPet.getFlags()) {
            return true;
         } else if ((this.pendingSkill.getFlags() & 8) != 0 && this.enemyTarget != null && targetFlags == this.enemyTarget.getFlags()) {
            return true;
         } else if ((this.pendingSkill.getFlags() & 16) != 0 && targetOwner == ownerType && targetKind == 1) {
            return true;
         } else if ((this.pendingSkill.getFlags() & 32) != 0 && targetOwner == ownerType && targetKind == 2) {
            return true;
         } else if ((this.pendingSkill.getFlags() & 64) != 0 && (this.pendingSkill.getFlags() & 128) != 0 && targetOwner != ownerType) {
            return true;
         } else if ((this.pendingSkill.getFlags() & 64) != 0 && targetOwner != ownerType && targetKind == 1) {
            return true;
         } else if ((this.pendingSkill.getFlags() & 128) != 0 && targetOwner != ownerType && targetKind == 2) {
            return true;
         } else if ((this.pendingSkill.getFlags() & 256) != 0 && targetKind == 4) {
            return true;
         } else {
            if (showMsg) {
               UiManager.getInstance().showMessage("", "目标类型不正确，请重新选择目标", 96, 0, 120, 0L);
            }

            return false;
         }
      }
   }

   /**
    * Makes newTarget the acting unit, discards pending choices and reopens the command menu for
    * it.
    */
   private void selectPet(BattleUnit newTarget) {
      this.pendingItem = null;
      this.pendingSkill = null;
      activePet = newTarget;
      this.setSelectedPet(activePet);
      this.attackAll();
   }

   /**
    * Replays queued server actions. Each record array holds these values: 0 sequence, 1 source id,
    * 2 target id, 5 command, 7 combo value, 8 anchor base (a ShortValue), 9 level, 10 type and 11
    * target count. Then come seven records per target from index 12: id, mod1, mod2, result code,
    * result value and flag. The tip label follows them at 12 + 7 * count; with 2 targets the
    * groups start at 12 and 19 and the label is at 26. A call returns early whenever pacing says
    * to wait, and the same action is tried again next frame.
    */
   private void processActions() {
      if (this.pendingActions != null && this.pendingActions.size() > 0) {
         Object lastSource = null;
         Object lastTarget = null;
         activePet = null;
         int handledCount = 0;
         this.closeMenus();
         this.setSelectedPet((BattleUnit)null);
         int index = 0;

         // handled actions are removed from the queue, so the first entry is always the next one
         while(index < this.pendingActions.size()) {
            Record2[] action = (Record2[])this.pendingActions.elementAt(index);
            this.actionSeq = action[0].getCount();
            int sourceId = action[1].getCount();
            int targetId = action[2].getCount();
            BattleUnit source = (BattleUnit)Registry.getInstance().entries.get(sourceId);
            BattleUnit target = (BattleUnit)Registry.getInstance().entries.get(targetId);
            int commandCode = action[5].getCount();
            byte secondaryCode = (byte)action[7].getCount();
            short combatBaseValue = ((ShortValue)action[8]).value;
            int combatLevel = action[9].getCount();
            int combatType = action[10].getCount();
            short targetCount = (short)action[11].getCount();
            int recordSize = 7;
            // This gate runs when a new action starts, that is when there is no source, no combo
            // in progress, or a combo value of 1 or less. It waits 1 s after the last action and
            // waits on the source's idle and animation state. A selected source is held for 3 s
            // after its lastTime before it is released.
            if (source == null || source.comboCount <= 0 || secondaryCode <= 1) {
               if (System.currentTimeMillis() - this.nextActionTime < 1000L) {
                  return;
               }

               if (source != null) {
                  if (!source.idle || source.isAnimFinished()) {
                     return;
                  }

                  if (!source.isSelected() || source.lastTime <= 0L) {
                     source.lastTime = System.currentTimeMillis();
                  }

                  if (source.isSelected()) {
                     if (System.currentTimeMillis() - source.lastTime < 3000L) {
                        return;
                     }

                     source.setSelected2(false);
                  }
               }

               // An action with no targets is dropped at once. If it was the last one and no peers
               // remain, the batch is acknowledged with 1040.
               if (targetCount == 0) {
                  this.pendingActions.removeElement(action);
                  if (source != null) {
                     source.setSelected2(false);
                  }

                  if (this.pendingActions.size() <= 0 && this.allPeersEmpty()) {
                     MessageSender.getInstance().send(1040, new ByteItem((byte)2), new IntValue(0), new ByteItem((byte)0), new IntValue(0), new IntValue(this.actionSeq), new IntValue(0), new IntValue(0));
                     this.pendingActions = null;
                  }
                  return;
               }

               if (source != null) {
                  actionPending = true;
                  source.counter = 0;
                  source.comboCount = action[7].getCount();
               }
            }

            if (target != null && combatBaseValue > 0) {
               target.setAnchor(source.getFlags(), combatBaseValue);
            }

            // Before a new action starts, any target selected more than 5 s ago is released. A
            // target still selected holds the whole replay. A continuing combo step only waits 1 s
            // and runs with command 0, so only the per-target effects and the clear in the 7/8/0
            // branch apply.
            if (actionPending) {
               if (source != null) {
                  for(int num2 = 0; num2 < targetCount; ++num2) {
                     int recordId = action[12 + recordSize * num2].getCount();
                     BattleUnit item = (BattleUnit)Registry.getInstance().entries.get(recordId);
                     if (item != null) {
                        if (System.currentTimeMillis() - item.lastTime > 5000L) {
                           item.setSelected2(false);
                        }

                        if (item.isSelected()) {
                           return;
                        }
                     }
                  }

                  source.setSelected2(true);
                  this.nextActionTime = System.currentTimeMillis();
               }
            } else {
               if (System.currentTimeMillis() - this.nextActionTime < 1000L) {
                  return;
               }

               commandCode = 0;
            }

            this.nextActionTime = System.currentTimeMillis();
            actionPending = false;
            if (source != null) {
               source.lastTime = System.currentTimeMillis();
            }

            String paramLabel = action[12 + recordSize * targetCount].toString();
            this.showTip(paramLabel, (byte)0);
            byte resultFlags = 0;
            int first = 0;
            // only the first target's result code feeds the flags
            if (first < targetCount) {
               int rc = action[15 + recordSize * first].getCount();
               if (rc != 22 && rc != 10) {
                  if (rc == 23) {
                     resultFlags = (byte)(resultFlags | 2);
                  } else if (rc == 31) {
                     resultFlags = (byte)(resultFlags | 4);
                  } else if (rc == 32) {
                     resultFlags = (byte)(resultFlags | 8);
                  }
               } else {
                  resultFlags = (byte)(resultFlags | 1);
               }
            }

            for(int n = 0; n < targetCount; ++n) {
               int recordId = action[12 + recordSize * n].getCount();
               int mod1 = action[13 + recordSize * n].getCount();
               int mod2 = action[14 + recordSize * n].getCount();
               int resultCode = action[15 + recordSize * n].getCount();
               int resultValue = action[16 + recordSize * n].getCount();
               int flag = action[17 + recordSize * n].getCount();
               int attackHit = 0;
               BattleUnit item = (BattleUnit)Registry.getInstance().entries.get(recordId);
               if (item != null) {
                  // mod2 of 2 or 10 marks the target aborted. adjustHp then lets its HP reach 0
                  // instead of 1, and onSelect later clears its ready flag.
                  if (2 == mod2 || 10 == mod2) {
                     item.aborted = true;
                     item.animating = true;
                  }

                  if (item.counter <= 0) {
                     item.counter = secondaryCode;
                  }

                  item.lastTime = System.currentTimeMillis();
                  item.setSelected2(true);
                  item.setPendingAction((byte)-1);
                  // Result codes work as follows. 33 adds bonus, 22 and 10 change current HP, and
                  // 23 changes max HP. 31 changes current MP and 32 max MP. 52 sets a hit flag
                  // used only for this target, 50 adds or removes an animation, and 6 sets state
                  // 8. 7 revives the target, and 1 records ids and queues hit animation 548000.
                  if (resultCode == 33) {
                     addBonus(item, 0, resultValue);
                  } else if (resultCode == 22) {
                     if (flag == 0) {
                        item.showNumber(resultValue, 0);
                     }

                     adjustHp(item, 0, resultValue);
                  } else if (resultCode == 10) {
                     item.showNumber(resultValue, 2);
                     adjustHp(item, 0, resultValue);
                  } else if (resultCode == 23) {
                     if ((resultFlags & 1) == 0 && flag == 0) {
                        item.showNumber(resultValue, 0);
                     }

                     adjustHp(item, resultValue, 0);
                  } else if (resultCode == 31) {
                     if ((resultFlags & 1) == 0 && (resultFlags & 2) == 0 && flag == 0) {
                        item.showNumber(resultValue, 1);
                     }

                     adjustMp(item, 0, resultValue);
                  } else if (resultCode == 32) {
                     adjustMp(item, resultValue, 0);
                  } else if (resultCode == 52) {
                     attackHit = 1;
                  } else if (resultCode == 50) {
                     if (mod1 != -1) {
                        this.applyAnimation(item, mod2, combatType, resultValue, mod1);
                     }
                  } else if (resultCode == 6) {
                     item.setState((byte)8);
                  } else if (resultCode == 7) {
                     item.ready = true;
                     item.aborted = false;
                     item.setState((byte)-1);
                     adjustHp(item, 0, resultValue);
                     source.setPendingAction((byte)1);
                     this.queueAttack(attackHit, combatLevel, combatType, source, item, targetId);
                  } else if (source != null && resultCode == 1) {
                     this.lastSkillId = source.getFlags();
                     this.lastItemId = targetId;
                     source.setPendingAction((byte)6);
                     combatType = 548000;
                     if (resultValue == 1) {
                        item.blocked = true;
                     }

                     this.queueAttack(1, 0, combatType, source, item, targetId);
                  }

                  // Command handling runs only when the source's combo count equals this action's
                  // combo value; otherwise the loop goes to the next target.
                  if (source != null && source.comboCount != secondaryCode) {
                     continue;
                  }

                  if (source != null && commandCode == 1) {
                     source.setPendingAction((byte)0);
                     this.queueAttack(attackHit, combatLevel, combatType, source, (BattleUnit)Registry.getInstance().entries.get(recordId), targetId);
                  } else if (source != null && commandCode == 4) {
                     source.setSelected2(false);
                     item.setSelected2(false);
                     item.animating = true;
                  } else if (commandCode == 6) {
                     // Escape messages appear only when the target record is ownPet; result value
                     // 1 means success.
                     if (this.ownPet.getFlags() == recordId && resultValue == 1) {
                        UiManager.getInstance().showMessage("", "逃跑成功", 112, 0, 120, 2000L);
                     } else if (this.ownPet.getFlags() == recordId) {
                        item.setState((byte)4);
                        UiManager.getInstance().showMessage("", "逃跑失败", 112, 0, 120, 2000L);
                     }
                  } else if (source != null && commandCode == 99) {
                     source.setPendingAction((byte)1);
                     this.queueAttack(attackHit, combatLevel, combatType, source, (BattleUnit)Registry.getInstance().entries.get(recordId), targetId);
                  } else if (commandCode == 7 || commandCode == 8 || commandCode == 99 || commandCode == 0) {
                     item.setSelected2(false);
                     item.animating = true;
                  } else if (item.values[0] <= 0 && resultCode == 22) {
                     item.setState((byte)4);
                  }
               }
            }

            // The finished action is removed. When the queue empties with no peers left, 1040
            // reports the batch done and replay stops.
            this.pendingActions.removeElement(action);
            if (this.pendingActions.size() <= 0 && this.allPeersEmpty()) {
               MessageSender.getInstance().send(1040, new ByteItem((byte)2), new IntValue(0), new ByteItem((byte)0), new IntValue(0), new IntValue(this.actionSeq), new IntValue(0), new IntValue(0));
               this.pendingActions = null;
               return;
            }

            lastSource = null;
            lastTarget = null;
         }
      } else if (this.pendingActions != null && this.pendingActions.size() <= 0 && this.ownPet != null && System.currentTimeMillis() - this.ownPet.lastTime > 4000L) {
         MessageSender.getInstance().send(1040, new ByteItem((byte)2), new IntValue(0), new ByteItem((byte)0), new IntValue(0), new IntValue(this.actionSeq), new IntValue(0), new IntValue(0));
         this.pendingActions = null;
         return;
      }

   }

   /**
    * Runs each unit's think step on both sides. A triggered ally is removed instead of thinking;
    * the unit that shifts into its index is handled on a later frame. The enemy count is taken
    * once because that list is not changed here.
    */
   private void updateSides() {
      int aCount = this.allySide.size();
      int eCount = this.enemySide.size();
      int maxCount = eCount > aCount ? eCount : aCount;
      BattleUnit unit = null;

      for(int i = 0; i < maxCount; ++i) {
         if (i < this.allySide.size()) {
            unit = (BattleUnit)this.allySide.elementAt(i);
            if (unit != null) {
               if (unit.triggered) {
                  this.allySide.removeElementAt(i);
               } else {
                  unit.think();
               }
            }
         }

         if (i < eCount) {
            unit = (BattleUnit)this.enemySide.elementAt(i);
            if (unit != null) {
               unit.think();
            }
         }
      }

   }

   /**
    * Resets the actor's pending action to -1 before dropping it, so no stale command runs when it
    * is selected again.
    */
   public void clearActivePet() {
      if (activePet != null) {
         activePet.setPendingAction((byte)-1);
      }

      this.setSelectedPet((BattleUnit)null);
      activePet = null;
   }

   /**
    * Draws the allySide units first and the enemySide units over them, each at its slot point. The
    * selection marker animates one step each frame through update(100). Names ending with "宝宝" are
    * not labelled; other names are centered under the marker.
    */
   public void paintContent(Graphics g) {
      Object name = null;
      Object barColor = null;
      int barWidth = 0;
      int aSize = this.allySide.size();

      int i;
      short[] position;
      BattleUnit unit;
      for(i = 0; i < aSize; ++i) {
         unit = (BattleUnit)this.allySide.elementAt(i);
         if (unit != null) {
            position = getPetPosition(unit, false);
            if (position != null) {
               try {
                  unit.drawUnit(g, unit.getName(), position[0], position[1]);
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
         }
      }

      int eSize = this.enemySide.size();

      for(i = 0; i < eSize; ++i) {
         unit = (BattleUnit)this.enemySide.elementAt(i);
         if (unit != null) {
            position = getPetPosition(unit, false);
            if (position != null) {
               try {
                  unit.drawUnit(g, unit.getName(), position[0], position[1]);
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
         }
      }

      if (this.selectedPet != null) {
         position = getPetPosition(this.selectedPet, false);
         if (position != null) {
            this.effectSprite.draw(position[0], position[1] - this.selectedPet.getHeightOffset(), g);
            this.effectSprite.update(100);
            if (!this.selectedPet.getName().endsWith("宝宝")) {
               StringUtil.drawText(g, this.selectedPet.getName(), position[0] - Config.font.stringWidth(this.selectedPet.getName()) / 2, position[1], Config.font, 16777215, 0);
            }
         }
      }

   }

   public void drawTimer(Graphics g, int x, int y) {
      if (this.state == 2 || this.state == 3) {
         // Draws the countdown as a 26×13 bar at the given point, only in phases 2 and 3.
         BattleUnit.drawBar(g, x, y, 26, 13, this.countdown, 2);
      }

   }

   /**
    * Paints the background, the popup, the box 24004 background, the base widgets and the scene
    * overlay. It then paints the optional battle clock and the formation initials; the timer
    * panels are made on first need.
    */
   public void paint(Graphics g) {
      try {
         StringUtil.drawRegion(g, 0, 0, 240, 320, 240, 0);
         if (this.popup.getItemCount() > 0) {
            this.paintPopup(g, false);
         }

         StringUtil.drawRegion(g, this.getWidget(24004).left, this.getWidget(24004).top, this.getWidget(24004).getWidth(), this.getWidget(24004).getHeight(), this.getWidget(24004).getWidth(), 0);
         super.paint(g);
         GameScene.getInstance().getWidget(3005).paint(g);
         GameScene.getInstance().paintContent(g);
         if (this.battleData.timerActive) {
            if (this.timerText == null) {
               this.timerText = new ItemPanel(0, 80, 1000);
               this.timerTextShadow = new ItemPanel(0, 80, 1000);
               this.layoutTimer();
            }

            this.timerText.updateFlags();
            StringUtil.drawRegion(g, this.timerTextShadow.left - 1, this.timerTextShadow.top, this.timerTextShadow.width + 2, this.timerTextShadow.height + 1, this.timerTextShadow.width + 2, 0);
            // The clock counts down only while it is painted, one second per elapsed second, and
            // it stops at 0.
            if (System.currentTimeMillis() - this.lastTimerUpdate >= 1000L) {
               this.lastTimerUpdate = System.currentTimeMillis();
               if (this.battleData.timerSeconds > 0) {
                  --this.battleData.timerSeconds;
               }
            }

            // With 125 s left, minutes is 2 and seconds is 5, giving "*200:02:05". A "0" is always
            // put before the minutes.
            int minutes = this.battleData.timerSeconds / 60;
            int seconds = this.battleData.timerSeconds % 60;
            if (seconds < 10) {
               this.timerText.setText2("*200:0" + minutes + ":" + "0" + seconds);
            } else {
               this.timerText.setText2("*200:0" + minutes + ":" + seconds);
            }

            this.timerText.paint(g);
         }

         if (this.battleData.phase == 2) {
            if (this.timerText == null) {
               this.timerText = new ItemPanel(0, 80, 1000);
               this.timerTextShadow = new ItemPanel(0, 80, 1000);
               this.layoutTimer();
            }

            this.timerText.updateFlags();
            StringUtil.drawRegion(g, this.timerTextShadow.left - 1, this.timerTextShadow.top, this.timerTextShadow.width + 2, this.timerTextShadow.height + 1, this.timerTextShadow.width + 2, 0);
            this.timerText.setText2("*2" + StringUtil.formatDuration(this.buffer.consumeTick()));
            this.timerText.paint(g);
         }

         if (this.battleData.leftFormation > -1) {
            // Only the first character of each formation name is drawn, at x 220: the left one at
            // y 136 and the right one at y 76.
            StringUtil.drawColoredText(g, GameText.formationNames[this.battleData.leftFormation].substring(0, 1), 220, 136, GameText.colorValues[9]);
         }

         if (this.battleData.rightFormation > -1) {
            StringUtil.drawColoredText(g, GameText.formationNames[this.battleData.rightFormation].substring(0, 1), 220, 76, GameText.colorValues[9]);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   protected void paintBody(Graphics g) {
      try {
         // Exceptions from painting are swallowed, so a bad frame leaves the screen as it was.
         this.paintScreen(g);
      } catch (Exception e) {
      }

   }

   public void paintScreen(Graphics g) {
      this.paintContent(g);
      if (this.turnEnded) {
         // Centers the icon horizontally; the subtraction binds before the shift, so an icon 100
         // wide is drawn at x 70.
         this.timerBar.drawTinted(g, 240 - this.timerBar.getWidth() >> 1, 5, 0);
      } else {
         this.drawTimer(g, 200, 5);
      }

   }

   /**
    * Adds effects and starts the source's motion toward target. An effectValue over 100 splits as
    * 548000 → addEffect(5480000, 0) on the target. A comboValue over 100 splits as 1234567 →
    * addEffect(1230000, 456) on the source. The last digit of comboValue then picks the source
    * state: 0 → 27, 1 → 6, 2 → move toward the target's shifted point and state 1, anything else →
    * 12. The state changes only when targetId is the target's flags.
    */
   private void queueAttack(int hitType, int comboValue, int effectValue, BattleUnit source, BattleUnit target, int targetId) {
      if (source == null || target == null) {
         return;
      }

      int xValue;
      int yValue;
      if (effectValue > 100 && hitType == 1) {
         xValue = effectValue / 1000;
         yValue = effectValue % 1000;
         target.addEffect(xValue * 10000, yValue, target.effects);
      }

      if (comboValue > 100 && hitType == 1) {
         xValue = comboValue / 10000;
         yValue = comboValue / 10 % 1000;
         source.addEffect(xValue * 10000, yValue, source.effects);
      }

      xValue = comboValue % 10;
      // Every target joins the source's peers. releasePeers clears them later, and allPeersEmpty
      // waits on them before 1040 is sent.
      source.peers.addElement(target);
      if (xValue == 0 && targetId == target.getFlags()) {
         source.setState((byte)27);
      } else if (xValue == 1 && targetId == target.getFlags()) {
         source.setState((byte)6);
      } else if (xValue == 2 && targetId == target.getFlags()) {
         source.setDrag(getPetPosition(source, false)[0], getPetPosition(source, false)[1], getPetPosition(target, true)[0], getPetPosition(target, true)[1]);
         source.setState((byte)1);
      } else if (targetId == target.getFlags()) {
         source.setState((byte)12);
      }

   }

   /**
    * Looks up the screen point for a unit's 1-based slot (property 13) in the table for its side.
    * special shifts the point 18 and 15 pixels, subtracted for ownerType's side and added for the
    * other side. A table point of (0, 0) means no position and gives null.
    */
   public static short[] getPetPosition(BattleUnit unit, boolean special) {
      short[] pos = new short[2];
      int slot = unit.getIntProperty((byte)13) - 1;
      if (unit.getIntProperty((byte)7) == ownerType) {
         pos[0] = Config.ownSlots[0][slot];
         pos[1] = Config.ownSlots[1][slot];
         if (special) {
            pos[0] -= 18;
            pos[1] -= 15;
         }
      } else if (unit.getIntProperty((byte)7) != ownerType) {
         pos[0] = Config.enemySlots[0][slot];
         pos[1] = Config.enemySlots[1][slot];
         if (special) {
            pos[0] += 18;
            pos[1] += 15;
         }
      }

      if (pos[0] == 0 && pos[1] == 0) {
         pos = null;
      }

      return pos;
   }

   /**
    * Inserts the unit before the first one whose slot y is strictly greater, so the list stays
    * ordered by y and ties keep arrival order. For example, with existing y values 50 and 80, a y
    * of 60 goes in at index 1. paintContent draws in this order, so lower units overlap higher
    * ones.
    */
   public void insertSorted(Vector units, BattleUnit unit, boolean ownerSide) {
      int slot = unit.getIntProperty((byte)13);

      for(int i = 0; i < units.size(); ++i) {
         MapObject val = (MapObject)units.elementAt(i);
         int mySlot = val.getIntProperty((byte)13);
         if (ownerSide) {
            if (Config.ownSlots[1][mySlot - 1] > Config.ownSlots[1][slot - 1]) {
               units.insertElementAt(unit, i);
               return;
            }
         } else if (Config.enemySlots[1][mySlot - 1] > Config.enemySlots[1][slot - 1]) {
            units.insertElementAt(unit, i);
            return;
         }
      }

      units.addElement(unit);
   }

   /**
    * Sizes both clock panels to the width of "00:00:00" plus 20 and stacks them at (15, 40), so
    * the shadow region sits under the text.
    */
   public void layoutTimer() {
      this.timerText.setSize(Config.font.stringWidth("00:00:00") + 20, 30);
      this.timerText.setPosition(15, 40);
      this.timerTextShadow.setSize(Config.font.stringWidth("00:00:00") + 20, 30);
      this.timerTextShadow.setPosition(15, 40);
   }

   /**
    * Called back by units. A not-hit event with bit 8 releases peers into state 9, and one with
    * bit 1 (but not bit 8) releases them into state 4. A hit resets the unit's combo state, and an
    * aborted unit stops being alive. Bit 2 or 512 closes the batch with 1040 once the queue is
    * empty and no peers remain.
    */
   public void onSelect(BattleUnit unit, int flags, boolean hit) {
      try {
         if ((flags & 8) != 0) {
            if (!hit) {
               this.releasePeers(unit, (byte)9);
               return;
            }
         } else if ((flags & 1) != 0 && !hit) {
            this.releasePeers(unit, (byte)4);
            return;
         }

         if (hit) {
            unit.setSelected2(false);
            unit.effects.removeAllElements();
            unit.idle = true;
            unit.comboCount = 0;
            unit.counter = 0;
            if (unit.aborted) {
               unit.ready = false;
            }
         }

         if (!this.pendingMessage.equals("") && unit.getFlags() == this.lastItemId && this.lastSkillId == this.ownPet.getFlags()) {
            UiManager.getInstance().showMessage("", this.pendingMessage, 112, 0, 120, 2000L);
            this.pendingMessage = "";
         }

         if (((flags & 2) != 0 || (flags & 512) != 0) && this.pendingActions != null && this.allPeersEmpty() && this.pendingActions.size() == 0) {
            this.pendingActions = null;
            MessageSender.getInstance().send(1040, new ByteItem((byte)2), new IntValue(0), new ByteItem((byte)0), new IntValue(0), new IntValue(this.actionSeq), new IntValue(0), new IntValue(0));
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Rebuilds both sides from the registry. ownerType comes from the player's unit, and when it is
    * 0 nothing is loaded. ownPet and enemyTarget are found by their type (property 12) and owner
    * ids. Each unit's gauges are refreshed through zero-delta adjustments, which also clamp the
    * stored values.
    */
   public void loadBattle() {
      this.clearSides();
      BattleUnit player = (BattleUnit)Registry.getInstance().entries.get(GameState.player.getFlags());
      if (player != null) {
         ownerType = player.getIntProperty((byte)7);
      }

      if (ownerType != 0) {
         int i = 0;

         for(int count = Registry.getInstance().entries.size(); i < count; ++i) {
            BattleUnit unit = (BattleUnit)Registry.getInstance().entries.next();
            int type = unit.getIntProperty((byte)12);
            if (unit.getIntProperty((byte)7) != ownerType) {
               this.applyPetBuff((byte)5, unit);
               this.insertSorted(this.allySide, unit, false);
            } else if (unit.getIntProperty((byte)7) == ownerType) {
               this.applyPetBuff((byte)6, unit);
               this.insertSorted(this.enemySide, unit, true);
            }

            if (type == 1 || type == 2) {
               if (unit.getIntProperty((byte)14) == GameState.player.getFlags()) {
                  this.ownPet = unit;
               } else if (type == 2 && unit.getIntProperty((byte)0) == GameState.player.getFlags()) {
                  this.enemyTarget = unit;
                  GameState.activeUnit = GameState.findUnitById(unit.getIntProperty((byte)14));
               }
            }

            adjustHp(unit, 0, 0);
            adjustMp(unit, 0, 0);
            addBonus(unit, 0, 0);
         }

         GameScene.getInstance().refreshSlots(true);
      }
   }

   /**
    * Adds amount to property 11, capped at 150 with no lower bound, and updates gauge 256 on a
    * scale of 150. For example, 140 plus 20 is stored as 150.
    */
   public static void addBonus(BattleUnit unit, int delta, int amount) {
      int value = amount + unit.getIntProperty((byte)11);
      if (value > 150) {
         value = 150;
      }

      unit.setIntProperty((byte)11, value);
      unit.updateGauge(150, value, 256);
   }

   /**
    * Applies a max-HP change (property 16) and a current-HP change (property 4). Max stays at
    * least 1 and current is capped at max. A unit that is not aborted keeps at least 1 HP, while
    * an aborted one may drop to 0. For example, max 100, current 30 and delta -50 give 1, or 0
    * when aborted.
    */
   public static void adjustHp(BattleUnit unit, int maxDelta, int delta) {
      if (0 != maxDelta) {
         unit.changeMaxHp(maxDelta);
      }

      int max = maxDelta + unit.getIntProperty((byte)16);
      int current = delta + unit.getIntProperty((byte)4);
      if (max <= 0) {
         max = 1;
      }

      if (current > max) {
         current = max;
      }

      if (!unit.aborted && current <= 0) {
         current = 1;
      }

      if (unit.aborted && current < 0) {
         current = 0;
      }

      unit.setIntProperty((byte)4, current);
      unit.setIntProperty((byte)16, max);
      unit.updateGauge(max, current, 1);
   }

   /**
    * Applies a max-MP change (property 17) and a current-MP change (property 15). The cap is
    * applied before max is raised to 1, so max 0 with current 5 stores current 0 and max 1;
    * current has no lower bound.
    */
   public static void adjustMp(BattleUnit unit, int maxDelta, int delta) {
      int max = maxDelta + unit.getIntProperty((byte)17);
      int current = delta + unit.getIntProperty((byte)15);
      if (current > max) {
         current = max;
      }

      if (max <= 0) {
         max = 1;
      }

      unit.setIntProperty((byte)15, current);
      unit.setIntProperty((byte)17, max);
      unit.updateGauge(max, current, 16);
   }

   /**
    * slotIndex 100 handles a sprite: combatType 12345 gives sprite 120000 with animation 45. Value
    * 1 stores it under slotCode, and value 0 removes the entry if one exists. Other slot indexes
    * store or remove the index itself as an Integer.
    */
   private void applyAnimation(BattleUnit unit, int slotCode, int combatType, int actionValue, int slotIndex) {
      if (slotIndex == 100) {
         int spriteId = combatType / 1000 * 10000;
         int index = combatType % 100;
         if (actionValue == 0) {
            if ((Display)unit.queue.get(slotCode) == null) {
               return;
            }

            unit.queue.remove(slotCode);
         } else if (actionValue == 1) {
            Display element = Display.create(spriteId, false);
            if (element == null) {
               return;
            }

            element.setAnim(index, 0);
            unit.queue.put(slotCode, element);
         }
      } else if (actionValue == 1) {
         unit.queue.put(slotCode, new Integer(slotIndex));
      } else if (actionValue == 0) {
         unit.queue.remove(slotCode);
      }

   }

   /**
    * Builds a 1041 action message: action, sequence byte, source id (property 14), source property
    * 12, target id, target property 12, skill and level. A missing unit sends 0 for its ids.
    */
   private void sendBattleAction(int actionCode, BattleUnit sourceUnit, BattleUnit targetUnit, int skillId, int level) {
      int sourceUnitId = 0;
      int targetUnitId = 0;
      int sourceUnitFlags = 0;
      int targetUnitFlags = 0;
      if (sourceUnit != null) {
         sourceUnitId = sourceUnit.getIntProperty((byte)14);
         sourceUnitFlags = sourceUnit.getIntProperty((byte)12);
      }

      if (targetUnit != null) {
         targetUnitId = targetUnit.getIntProperty((byte)14);
         targetUnitFlags = targetUnit.getIntProperty((byte)12);
      }

      // The condition holds exactly when GameScene.dirty is false, so manual commands are sent as
      // given. In automatic mode the stored slot settings decide the action instead, and the
      // combat panel is opened or refreshed.
      if (1 != actionCode && 99 != actionCode && !GameScene.dirty && 2 != actionCode && 3 != actionCode || !GameScene.dirty) {
         if (4 == actionCode) {
            for(int i = 0; i < GameState.cards.size(); ++i) {
               Item2 card = (Item2)GameState.cards.elementAt(i);
               // A skill whose card has this bank value is sent as action 3 instead of 4.
               if (card.getId() == skillId && card.getBank() == 331310000) {
                  actionCode = 3;
               }
            }
         }

         MessageSender.getInstance().send(1041, new IntValue(actionCode), new ByteItem((byte)this.actionSeq), new IntValue(sourceUnitId), new IntValue(sourceUnitFlags), new IntValue(targetUnitId), new IntValue(targetUnitFlags), new IntValue(skillId), new IntValue(level));
      } else {
         CombatPanel cm = (CombatPanel)UiManager.getInstance().getScreen(108);
         ChatPanel chat = (ChatPanel)UiManager.getInstance().getScreen(21);
         if (cm == null && chat == null) {
            ((CombatPanel)UiManager.getInstance().openWidget(108)).setTag(0);
         } else if (chat != null && cm == null) {
            ((CombatPanel)UiManager.getInstance().openWidget(108)).onRefresh();
            chat = (ChatPanel)UiManager.getInstance().openWidget(21);
         } else if (UiManager.getInstance().getMode() == 24) {
            cm.onRefresh();
         }

         // Missing slot settings for either side are requested here before they are read below.
         if (this.battleData.ownerSlots == null) {
            this.battleData.sendBattleCommand(0, 0, 1, true);
         }

         if (this.battleData.enemySlots == null) {
            this.battleData.sendBattleCommand(0, 0, 1, false);
         }

         // In automatic mode only ownPet and enemyTarget send anything. ownPet targets the baby
         // pet with action 3 when one exists; otherwise each side's slot settings give [2] action,
         // [0] skill and [1] level.
         if (sourceUnit == this.ownPet) {
            if (this.babyPet != null) {
               MessageSender.getInstance().send(1041, new IntValue(3), new ByteItem((byte)this.actionSeq), new IntValue(sourceUnitId), new IntValue(sourceUnitFlags), new IntValue(this.babyPet.getIntProperty((byte)14)), new IntValue(this.babyPet.getIntProperty((byte)12)), new IntValue(0), new IntValue(0));
            } else {
               MessageSender.getInstance().send(1041, new IntValue(this.battleData.ownerSlots[2]), new ByteItem((byte)this.actionSeq), new IntValue(sourceUnitId), new IntValue(sourceUnitFlags), new IntValue(targetUnitId), new IntValue(targetUnitFlags), new IntValue(this.battleData.ownerSlots[0]), new IntValue(this.battleData.ownerSlots[1]));
            }
         } else if (sourceUnit == this.enemyTarget) {
            MessageSender.getInstance().send(1041, new IntValue(this.battleData.enemySlots[2]), new ByteItem((byte)this.actionSeq), new IntValue(sourceUnitId), new IntValue(sourceUnitFlags), new IntValue(targetUnitId), new IntValue(targetUnitFlags), new IntValue(this.battleData.enemySlots[0]), new IntValue(this.battleData.enemySlots[1]));
         }
      }

   }

   /**
    * Releases every peer the unit was acting on, skipping the unit itself and peers in state 3 or
    * 19. A peer anchored to this unit enters state 10 only when bit comboCount - 1 of its anchor
    * mask is set; for example, combo 2 tests bit value 2, which a mask of 3 has. Other peers enter
    * the given state. Each peer's first five values are restored from flags3 and it is marked
    * animating.
    */
   private void releasePeers(BattleUnit unit, byte state) {
      int count = unit.peers.size();

      for(int i = 0; i < count; ++i) {
         BattleUnit peer = (BattleUnit)unit.peers.elementAt(i);
         BattleUnit entry = (BattleUnit)Registry.getInstance().entries.get(peer.getFlags());
         if (entry.getFlags() != unit.getFlags() && entry.getState() != 3 && entry.getState() != 19) {
            if (entry.getAnchorY() > 0 && unit.getFlags() == entry.getAnchorX()) {
               if ((entry.getAnchorY() & 1 << unit.comboCount - 1) != 0) {
                  entry.setState((byte)10);
               }
            } else {
               entry.setState(state);
            }
         }

         entry.animating = true;

         for(int j = 0; j < 5; ++j) {
            entry.values[j] = entry.flags3[j];
         }
      }

      unit.peers.removeAllElements();
   }

   /**
    * Ends the turn when there is no living companion or the acting unit is kind 2. A second
    * command is awaited only for a kind-1 actor with a living enemyTarget.
    */
   public void checkAutoAttack() {
      if (this.enemyTarget != null && this.isAlive(this.enemyTarget)) {
         if (activePet != null && activePet.kind == 2) {
            this.turnEnded = true;
         }
      } else {
         this.turnEnded = true;
      }

   }

   /**
    * Runs the command chosen in the open grid, with submenu 24001 taking priority, by comparing
    * the first two characters of its label. Most commands do nothing while automatic mode is on.
    */
   private void handleMenuAction(int eventId, Widget source) {
      try {
         ItemGrid grid = (ItemGrid)this.getWidget(24002);
         String selected = grid.getSelectedItem(-1);
         if (this.getWidget(24001).isEnabled()) {
            grid = (ItemGrid)this.getWidget(24001);
            selected = grid.getSelectedItem(-1);
         }

         String action = selected.substring(0, 2);
         this.closeMenus();
         if (action == null) {
            return;
         }

         // Attack aims at the first living unit in allySide and enters phase 3; confirming the
         // target then sends action 1.
         if (action.equals("攻击")) {
            if (!GameScene.dirty) {
               this.selectFirstAlive(this.allySide, null);
               if (activePet != null) {
                  activePet.setPendingAction((byte)16);
               }

               this.state = 3;
            }
         } else if (action.equals("技能")) {
            if (!GameScene.dirty) {
               this.selectFirstAlive(this.allySide, null);
               if (activePet != null && activePet.kind == 1) {
                  // Skill lists for a kind-1 actor come from eventsA (tag 0) and for others from
                  // eventsB (tag 1). An empty list shows a message and reopens the menu.
                  if (GameState.eventsA.size() <= 0) {
                     UiManager.getInstance().showMessage("对不起，您未学习技能！");
                     this.attackAll();
                  } else {
                     ConsumeListScreen ct = (ConsumeListScreen)UiManager.getInstance().openWidget(26);
                     ct.setTag(0);
                     this.state = 3;
                  }
               } else if (GameState.eventsB.size() <= 0) {
                  UiManager.getInstance().showMessage("对不起，您的宠物未学习技能！");
                  this.attackAll();
               } else {
                  ConsumeListScreen ct = (ConsumeListScreen)UiManager.getInstance().openWidget(26);
                  ct.setTag(1);
                  this.state = 3;
               }
            }
         } else if (action.equals("特技")) {
            UiManager.getInstance().showMessage("该功能暂未开放！");
            this.attackAll();
         } else if (action.equals("聊天")) {
            ChatPanel ct = (ChatPanel)UiManager.getInstance().openWidget(21);
            ItemGrid list = (ItemGrid)ct.getWidget(21015);
            list.setSelectedIndex(5);
            ct.applyMode(-1);
         } else if (action.equals("物品")) {
            if (!GameScene.dirty) {
               this.selectFirstAlive(this.enemySide, null);
               if (activePet.equals(this.ownPet)) {
                  GameState2.getInstance().openSelector(50, this, false, null, true, (byte)30);
               } else if (activePet.equals(this.enemyTarget)) {
                  GameState2.getInstance().openSelector(50, this, false, null, true, (byte)31);
               }

               this.state = 3;
            }
         } else if (action.equals("召唤")) {
            if (!GameScene.dirty) {
               if (GameState.units.size() == 0) {
                  UiManager.getInstance().showMessage("", "对不起，您现在暂无宠物！", 112, 0, 120, 3000L);
                  this.selectPet(activePet);
                  return;
               }

               ((FeedPanel)UiManager.getInstance().openWidget(47)).setActionMode(11);
            }
         } else if (!action.equals("召回")) {
            if (action.equals("捕捉")) {
               if (!GameScene.dirty) {
                  activePet.setPendingAction((byte)6);
                  this.selectFirstAlive(this.allySide, null);
                  this.state = 3;
               }
            } else if (action.equals("防御")) {
               // Defend, escape and the recall command send at once with no target, then pass the
               // turn to a living companion once per turn.
               if (!GameScene.dirty) {
                  this.sendBattleAction(2, activePet, null, 0, 0);
                  this.checkAutoAttack();
                  if (!this.retried && this.enemyTarget != null && this.isAlive(this.enemyTarget) && activePet.kind != 2) {
                     this.retried = true;
                     this.selectPet(this.enemyTarget);
                  }
               }
            } else if (action.equals("自动")) {
               // Auto only opens the combat panel and sets automatic mode; the next tickCountdown
               // sends the automatic actions.
               if (!GameScene.dirty) {
                  ((CombatPanel)UiManager.getInstance().openWidget(108)).setTag(0);
                  GameScene.dirty = true;
               }
            } else if (action.equals("逃跑")) {
               if (!GameScene.dirty && activePet != null) {
                  this.sendBattleAction(6, activePet, null, 0, 0);
                  this.checkAutoAttack();
                  if (!this.retried && this.enemyTarget != null && this.isAlive(this.enemyTarget) && activePet.kind != 2) {
                     this.retried = true;
                     this.selectPet(this.enemyTarget);
                  }
               }
            }
         } else if (this.enemyTarget != null) {
            MessageSender.getInstance().send(1041, new IntValue(8), new ByteItem((byte)this.actionSeq), new IntValue(this.ownPet.getFlags()), new IntValue(this.ownPet.getIntProperty((byte)12)), new IntValue(this.enemyTarget.getFlags()), new IntValue(0), new IntValue(0), new IntValue(0));
            this.checkAutoAttack();
            if (!this.retried && this.enemyTarget != null && this.isAlive(this.enemyTarget) && activePet.kind != 2) {
               this.retried = true;
               this.selectPet(this.enemyTarget);
            }
         } else {
            // With no companion to recall, the main grid is shown again.
            this.setWidgetShown(24002, true);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Maps a key to a skill shortcut through keyCode - 27 and uses every eventsA entry whose age
    * matches. An unmapped key makes the unboxing of null throw, and the empty catch absorbs it.
    */
   public void onKey(int keyCode) {
      try {
         int val = (Integer)this.battleData.skillShortcutMap.get((byte)(keyCode - 27));

         for(int i = 0; i < GameState.eventsA.size(); ++i) {
            PetData eve = (PetData)GameState.eventsA.elementAt(i);
            if (eve.getAge() == val) {
               this.useItemOn(eve);
               this.closeMenus();
               this.state = 3;
            }
         }
      } catch (Exception e) {
      }

   }

   public void onEvent(int eventId, Widget source) {
      try {
         super.onEvent(eventId, source);
         // Event 1930000000 loads a pending skill. In phase 2, event 2 on the fifth main entry
         // opens submenu 24001; other entries run through handleMenuAction.
         if (1930000000 == eventId) {
            this.summonPet();
         } else if (this.state == 2 && eventId == 2) {
            if (((ItemGrid)this.getWidget(24002)).getSelectedIndex() == 4 && !this.getWidget(24001).isEnabled() && !GameScene.dirty) {
               this.setWidgetShown(24001, true);
            } else {
               this.handleMenuAction(eventId, source);
            }
         }
      } catch (Exception e) {
      }

   }

   public void onText(String payload, int prompt) {
   }

   /**
    * Receives a batch of server results for replay. Phase -1 keeps menus and countdown idle, and a
    * partial reset drops pending choices. An empty batch is acknowledged with 1040 at once.
    */
   public void startBattle(Vector allActions) {
      this.state = -1;
      this.pendingActions = allActions;
      BattleUnit unit = null;
      this.resetBattle(false);
      if (this.pendingActions.size() <= 0) {
         MessageSender.getInstance().send(1040, new ByteItem((byte)2), new IntValue(0), new ByteItem((byte)0), new IntValue(0), new IntValue(this.actionSeq), new IntValue(0), new IntValue(0));
      }

      this.turnEnded = false;
   }

   /**
    * Rebuilds and shows the command menu for activePet. A kind-2 actor gets it only when
    * enemyTarget is alive. In automatic mode the menu stays hidden and the phase is left as it is.
    */
   public void attackAll() {
      if (activePet != null && (activePet.kind != 2 || this.isAlive(this.enemyTarget))) {
         this.buildMenu(activePet.kind);
         this.closeMenus();
         if (!GameScene.dirty) {
            this.state = 2;
            this.setWidgetShown(24002, true);
         }

      }
   }

   /**
    * Type 0 uses the popup and type 1 box 24004; each call stamps that box's age time, and any
    * other type returns. Text adds a line, while empty text removes the oldest one. The popup is
    * then placed 2 pixels above box 24004, and box 24004 ends 30 pixels above the 320-pixel screen
    * bottom.
    */
   public void showTip(String text, byte type) {
      ItemPanel tip = null;
      switch(type) {
      case 0:
         tip = this.popup;
         this.lastTipTime = System.currentTimeMillis();
         break;
      case 1:
         tip = (ItemPanel)this.getWidget(24004);
         this.lastMessageTime = System.currentTimeMillis();
      }

      if (tip == null) {
         return;
      } else {
         if (!text.equals("")) {
            tip.addItem(text);
         } else if (tip.getItemCount() > 0) {
            tip.removeItem(0);
         }

         switch(type) {
         case 0:
            tip.setPosition(0, this.getWidget(24004).getTop() - tip.getHeight() - 2);
            break;
         case 1:
            tip.setPosition(this.left, 320 - tip.getHeight() - 30);
         }

      }
   }

   private void summonPet() {
      // A found skill gives the actor pending action 8, so the next confirmed target is checked
      // and sent as action 4.
      this.pendingSkill = this.battleData.findItem((byte)0, 0, true);
      if (this.pendingSkill != null) {
         activePet.setPendingAction((byte)8);
      }

   }

   /**
    * Sends action 99 at once when the item's agility fixes the target. Otherwise the item stays
    * pending with action 17 and is sent when the player confirms a target in layout.
    */
   public void useItemOn(PetData eve) {
      this.pendingItem = eve;
      activePet.setPendingAction((byte)17);
      if (this.applyTargetMode(true, 0)) {
         this.sendBattleAction(99, activePet, this.selectedPet, this.pendingItem.getAge(), 0);
         this.state = -1;
         this.checkAutoAttack();
         if (!this.retried && this.enemyTarget != null && this.isAlive(this.enemyTarget) && activePet.kind != 2) {
            this.retried = true;
            this.selectPet(this.enemyTarget);
         }
      }

   }

   /**
    * Refuses a pet more than 5 levels above ownPet; with ownPet at level 10, level 15 is allowed
    * and 16 is refused. A pet whose property 9 is 2 is also refused. Otherwise action 7 names the
    * pet. The pet screen (47) closes and the turn moves on after a send or a null pet, but a
    * refusal returns before that.
    */
   public void startSummon(Overlay eve) {
      if (eve != null) {
         int battleAction = 7;
         if (eve.getIntProperty((byte)8) > this.ownPet.getIntProperty((byte)5) + 5) {
            UiManager.getInstance().showMessage("", "等级高于自身5级的宠物无法出战", 112, 0, 120, 1000L);
            return;
         }

         if (eve.getIntProperty((byte)9) == 2) {
            UiManager.getInstance().showMessage("", "虚弱状态，不能出战！", 112, 0, 120, 1000L);
            return;
         }

         MessageSender.getInstance().send(1041, new IntValue(battleAction), new ByteItem((byte)this.actionSeq), new IntValue(this.ownPet.getFlags()), new IntValue(this.ownPet.getIntProperty((byte)12)), new IntValue(eve.getFlags()), new IntValue(0), new IntValue(0), new IntValue(0));
      }

      UiManager.getInstance().removeScreen(47);
      this.checkAutoAttack();
      if (!this.retried && this.enemyTarget != null && this.isAlive(this.enemyTarget) && activePet.kind != 2) {
         this.retried = true;
         this.selectPet(this.enemyTarget);
      }

   }

   public int getTurnTimer() {
      return turnTimer;
   }
}
