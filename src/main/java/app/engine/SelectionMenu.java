/*
 * Keeps one selected Checkbox in a list and moves the selection by steps, with optional wrapping
 * and skipping of inactive items. Each change of selection goes through setSelection, which
 * deselects the old item, aligns the container, updates the arrows and records the index that
 * moveSelection restores before it moves. An item picked through event -124 is selected and
 * reported as event -111. readState restores the flags and the selected index.
 */
package app.engine;

public final class SelectionMenu extends ListMenu {
   /**
    * -1 means nothing is selected.
    */
   public int selectedIndex = -1;
   /**
    * Copy of selectedIndex taken at the end of each setSelection.
    */
   private int lastSelectedIndex = -1;

   // bit 0: skip inactive items, bit 1: wrap around, bit 2: focus an item picked through an event
   private byte flags;

   public SelectionMenu() {
      // By default inactive items are skipped, the list does not wrap, and an item picked through
      // an event gets no focus.
      this.flags = 1;
      this.vertical = false;
   }

   public final boolean handleEvent(Widget source, int eventType, int param) {
      if(-124 == eventType) {
         int index = 0;

         while(true) {
            if(index >= this.itemCount) {
               break;
            }

            Checkbox item;
            if((item = this.getItem(index)).containsWidget(source)) {
               this.select(index, (this.flags & 4) != 0);
               this.dispatchEvent(this, -111, param);
               // Setting index to itemCount ends the loop after the first matching item.
               index = this.itemCount;
            }

            ++index;
         }
      }

      return super.handleEvent(source, eventType, param);
   }

   public final void setItem(int index, Checkbox item) {
      super.items[index] = item;
      // A replacement placed in the selected slot is marked selected at once.
      if(this.selectedIndex == index) {
         ((Checkbox)super.items[this.selectedIndex]).setSelected(true);
      }

   }

   public final Checkbox getItem(int index) {
      return (Checkbox)super.items[index];
   }

   private boolean isWrapping() {
      return (this.flags & 2) != 0;
   }

   private boolean skipInactive() {
      return (this.flags & 1) != 0;
   }

   public final void readState(ObjectDecoder decoder) {
      super.readState(decoder);
      int selected = decoder.readIntValue();
      this.flags = decoder.readByteValue();
      // A negative stored index leaves the menu with no selection.
      if(selected >= 0) {
         this.select(selected, false);
      }

   }

   public final Widget getInteractiveTarget() {
      // With nothing selected, the menu itself takes interaction; otherwise the selected item
      // decides.
      if(this.selectedIndex == -1) {
         return this;
      } else {
         int index = this.selectedIndex;
         return super.items[index].getInteractiveTarget();
      }
   }

   public final void updateArrows() {
      if(this.nextArrow != null) {
         if(!this.isWrapping()) {
            // Without wrapping, the next arrow shows only while the selection is below lastActive,
            // and the previous arrow only while it is above firstActive; with wrapping both always
            // show.
            int current = this.selectedIndex;
            int last = this.itemCount - 1;
            int lastActive = -1;
            int firstActive = -1;

            // The scan works from both ends at once, so step i checks item i for the first active
            // item and item last - i for the last.
            for(int i = 0; i < this.itemCount; ++i) {
               if(firstActive == -1 && ((Checkbox)super.items[i]).active) {
                  firstActive = i;
               }

               if(lastActive == -1 && ((Checkbox)super.items[last - i]).active) {
                  lastActive = last - i;
               }

               // stop once both ends have been found
               if((firstActive | lastActive) != -1) {
                  break;
               }
            }

            this.nextArrow.updateVisible(current < lastActive);
            this.prevArrow.updateVisible(current > firstActive);
         } else {
            this.nextArrow.updateVisible(true);
            this.prevArrow.updateVisible(true);
         }

      }
   }

   public final void moveSelection(int step, boolean unused) {
      int start;
      int index = start = this.selectedIndex;
      int count = this.itemCount;
      boolean wrapping = this.isWrapping();
      boolean skipInactive = this.skipInactive();

      do {
         // Each step wraps past the ends, so with 5 items a step of -1 from 0 gives 4.
         int next = index += step;
         if(index < 0) {
            index = count - 1;
         }

         if(index >= count) {
            index = 0;
         }

         // With wrapping, the search stops after one full circle back to the start.
         if(wrapping) {
            if(index == start) {
               break;
            }
         } else if(index != next) {
            // without wrapping, stay on the last reachable item
            index = next - step;
            // A step that would leave the list falls back to the last in-range position, and a
            // negative result means there is none, so nothing changes.
            if(index < 0) return;
            // An inactive end item is not taken, and the current selection stays.
            if(skipInactive && !((Checkbox)super.items[index]).active) {
               index = this.selectedIndex;
            }

            break;
         }
      } while(skipInactive && !((Checkbox)super.items[index]).active);

      if(this.lastSelectedIndex != this.selectedIndex) {
         // The index recorded by the last setSelection is restored before the move is applied.
         this.selectedIndex = this.lastSelectedIndex;
      }

      this.setSelection(index, true, true, false);
   }

   /**
    * Finds the item whose own index field equals itemIndex, ignoring inactive items when skipping
    * is on. It selects that item and focuses it unless the event type is -121, and returns false
    * when nothing matches.
    */
   public final boolean selectByIndex(int eventType, int itemIndex) {
      boolean skipInactive = this.skipInactive();

      for(int i = 0; i < this.itemCount; ++i) {
         Checkbox item = (Checkbox)super.items[i];
         if(item.active || !skipInactive) {
            if(itemIndex == item.index) {
               this.setSelection(i, true, true, true);
               item.setFocused(eventType != -121);
               return true;
            }
         }
      }

      return false;
   }

   private void setSelection(int index, boolean focus, boolean activateFirst, boolean activateSecond) {
      int previous = this.selectedIndex;
      this.selectedIndex = index;
      // The old item is deselected only when it is a valid index that differs from the new one.
      if(previous >= 0 && previous != index && previous < this.itemCount) {
         ((Checkbox)super.items[previous]).setSelected(false);
      }

      Checkbox item = (Checkbox)super.items[index];
      this.container.alignTo(item, false);
      item.updateSelection(true, activateFirst, activateSecond);
      this.updateArrows();
      if(focus) {
         item.requestFocus();
      }

      this.lastSelectedIndex = this.selectedIndex;
   }

   public final void select(int index, boolean focus) {
      this.setSelection(index, focus, false, true);
   }

   public final void moveFocus(int step) {
      this.moveSelection(step, true);
   }
}
