/*
 * Ties one animated sprite to two text layers that both target it, and moves those layers in and
 * out of a container. init must run first, because every other method except the constructors and
 * accumulate reads sprite. trigger records a rising state and gives the layers new painters.
 * attach then places the layers according to that state. detach removes them and resets all
 * counters to their unset values. accumulate and setLimit gather an offset, a smallest x and a
 * smallest limit between these calls.
 */
package app.core;

import app.game.screen.GameScreen2;

public class Actor {
	public Container owner;
	public TextLayer frameA;
	public TextLayer frameB;
	public FrameWidget sprite;
	
	public int baseX;
	public int baseY;
	
	/**
	 * trigger accepts only a value strictly above the current one, and -1 means no state; only
	 * detach returns the state to -1.
	 */
	public int state;		// The actions are added in order (Frame State is Grater-Than last)
	/**
	 * Smallest value given to setLimit since the last attach or detach; 32767 means no limit was
	 * set.
	 */
	public int limit;
	public int offsetX;
	public int offsetY;
	/**
	 * Lowest x passed to accumulate while no state is set; only state 7 in attach uses it.
	 */
	public int minX;

	public Actor() { }
	
	public Actor(int baseX, int baseY) {
		// 32767 is the largest short, so the first real value given to setLimit or accumulate
		// always wins the comparison.
		minX = 32767;
		this.baseX = baseX;
		this.baseY = baseY;
		state = -1;			// No action has been set
		limit = 32767;
	}
	
	public void init(int offset, Widget2 world) {
		ObjectReader in = GameScreen2.getInstance().getMenuVisible((byte) 10);
		sprite = new FrameWidget();
		sprite.setSequence((Animation)in.getSlot(7));
		sprite.setFrame(0);
		sprite.setParent(world);
		// Scales the base cell by offset and adds a fixed margin, e.g. baseX 3 with offset 16
		// gives x = 50.
		sprite.setPosition((short)((baseX*offset)+2), (short)((baseY*offset)+4));
		frameB = new TextLayer();
		frameB.setTarget(sprite, 7);
		frameA = new TextLayer();
		frameA.setTarget(sprite, 1);
	}

	public void release() {
		sprite.setParent(null);
		sprite = null;
		frameB = null;
		frameA = null;
	}
	
	public void setFrame(int f) {
		// With f == -1 the sprite is hidden and keeps its sequence; otherwise slot f+7 is loaded,
		// so f = 0 is the same slot init uses.
		sprite.setVisible(f != -1);
		if(f != -1) {
			ObjectReader in = GameScreen2.getInstance().getMenuVisible((byte) 10);
			sprite.setSequence((Animation)in.getSlot(f+7));
			sprite.setFrame(0);	// Go to the first frame
		}
	}
	
	public boolean trigger(int state, Envelope env, Envelope txtEnv) {
		// With state 3 current, trigger(5) succeeds and a later trigger(4) returns false.
		// Replacing a state detaches first, which also discards values gathered by accumulate and
		// setLimit.
		if ((state > this.state) && sprite.visible){
			if(this.state != -1) detach();
			this.state = state;

			// A null envelope keeps that layer's earlier painter; otherwise the layer is switched
			// on, off and updated at time 0 with the new one.
			if(env != null) {
				frameA.painter = env;
				frameA.setEnabled(true);
				frameA.setEnabled(false);
				frameA.update(0, 0);
			}
			
			if(txtEnv != null) {
				frameB.painter = txtEnv;
				frameB.setEnabled(true);
				frameB.setEnabled(false);
				frameB.update(0, 0);
			}
			
			return true;
		}

		return false;
	}
	
	public int getState() { return state; }
	
	public void attach(Container listener) {
		owner = listener;
		// Pairs 2/4 add both layers to the SpanList, 3/6/8 only frameA and 5/9 only frameB, all
		// bounded by limit. State 7 uses minX instead. 10/11 and 0/1 add plain children. Any other
		// state adds nothing but still resets. The addEntry cases need listener to be a SpanList.
		switch(state) {
		  case 2:
		  case 4:
			((SpanList)listener).addEntry(frameB, limit, 32767);
			((SpanList)listener).addEntry(frameA, limit, 32767);			
			break;

		  case 3:
		  case 6:
		  case 8:
			  ((SpanList)listener).addEntry(frameA, limit, 32767);
			break;

		  case 5:
		  case 9:
			((SpanList)listener).addEntry(frameB, limit, 32767);
			break;

		  case 10:
		  case 11:
			listener.addChild(frameA);
			break;
		
		  case 7:
			((SpanList)listener).addEntry(frameA, minX, 32767);
			minX = 32767;
			break;

		  case 0:
		  case 1:
			listener.addChild(frameB);
			break;
		}
		
		// Offsets and limit restart here; minX is reset only by the state 7 case.
		offsetX = 0; offsetY = 0;
		
		limit = 32767;
	}

	public void detach() {
		if (owner != null) {
			int line = 0;
			// States 10, 11, 8 and 4 update frameA at 32767 before removal; all others update it
			// at 0.
			if ((state == 10) || (state == 11) ||
				(state == 8) || (state == 4))
				line = 32767;

			// The hasChild checks touch only layers that attach actually added for this state.
			if ((frameA != null) && owner.hasChild(frameA)) {
				frameA.update(line,0);
				owner.removeChild(frameA);
			}
			
			if ((frameB != null) && owner.hasChild(frameB)) {
				sprite.setFrame(0);	// Rewind to the initial frame
				owner.removeChild(frameB);
			}
		}
		
		offsetX = 0; offsetY = 0;
		minX = 32767;
		limit = 32767;
		owner = null;
		state = -1;
	}
	
	public void setLimit(int limit) { 
		// Keeps the minimum: setLimit(100) and then setLimit(200) leaves 100.
		if (limit < this.limit) this.limit = limit;
	}
	
	public void accumulate(int dX, int dY, int x) {
		// Offsets grow only while no state is set; after trigger these calls are ignored until
		// detach.
		if(state == -1) {
			offsetX += dX;
			offsetY += dY;
			if (x < minX) minX = x;
		}
	}
	
	public int getOffsetX() { return offsetX; }
	public int getOffsetY() { return offsetY; }

	/*========================================================================================*/

	public short getX() { 
          // Both getters read the sprite, so they need init and must not follow release.
          return sprite.x;
        }
	
	public short getY() {
          return sprite.y;
        }
	
	public Sprite getSprite() { return sprite; }
}
