/*
 * A widget with selected, pressed and highlighted states. Each change is reported through
 * dispatchEvent with a 1/0 value: -126 for selection, -125 for press, -127 for highlight and -124
 * for an extra flag. Press and highlight change only while the meter is selected, and getOwner
 * hands back the target in that state. load reads its own fields after the superclass's.
 */
package app.core;

public final class Meter extends Widget2 {
	private Widget	target;
	public boolean	selected;
	public boolean	highlighted;
	public boolean 	pressed;
	public byte		alignment 	= -1;
	public short 	flags;
	public byte		kind;

	public final void setActive(boolean active) {
		final boolean old = this.selected;
		// Nothing happens unless the state actually changes.
		if ((active ^ old) == true) {
			if (active == false) {
				// The press and highlight are cleared before selected turns false, because
				// setPressed and updateHighlight ignore an unselected meter.
				if (pressed) {
					pressed = false;
					this.dispatchEvent(this, -125, 3);
				}
				this.setFocused(false);
			}
			this.selected	= active;
			this.dispatchEvent(this, -126, active == true ? 1 : 0);
			// After deselecting, the meter requests focus when it sits under the current state's
			// board.
			if (!this.selected) {
				Widget board = Game.context.state.board;
				if (hasAncestor(board)) {
					this.requestFocus();
				}
			}
		}
	}
	
	public final void setPressed(boolean z) {
		// This is ignored unless selected; setting the same value again sends nothing.
		if (selected && z != (boolean) pressed) {
			this.pressed = z;
			this.dispatchEvent(this, -125, z == true ? 1 : 0);			
		}
	}
	
	public final Widget getOwner() {
		// the target stands in for this widget while selected
		if (selected && target != null) {
			return target;
		}
		return this;
	}
	
	public final void load(ObjectReader cmd) {
		super.load(cmd);
		// The read order must match the stored layout: target, selected, alignment, flags, kind.
		this.target					= (Widget) cmd.readObject((byte) 67, true, false);
		this.selected					= cmd.readBoolean();
		this.alignment		= cmd.readByte();
		this.flags		= cmd.readShort();
		this.kind		= cmd.readByte();
	}
	
	public final boolean onDispatch(Widget widget, int commandId, int v1) {

		// With v1 equal to 5, -121 releases the press while -120 and -119 press it, and the event
		// counts as handled. All other events go to the superclass.
		if (commandId >= -121 && commandId <= -119 && v1 == 5) {
			setPressed(commandId != -121);
			return true;
		}

		
		return super.onDispatch(widget, commandId, v1);
	}
	
	public final void updateHighlight(boolean highlight, boolean flagCare, boolean value) {
		if (this.selected) {
			if (highlight != this.highlighted) {
				this.highlighted	= highlight;
				this.dispatchEvent(this, -127, highlight == true ? 1 : 0);
			}
			// -124 is sent only while highlighting with flagCare set, so setFocused never sends
			// it.
			if (highlight && flagCare) {
				this.dispatchEvent(this, -124, value == true ? 1 : 0);
			}
		}
	}
	
	public final void setFocused(boolean focus) {
		boolean flagCare = false;
		updateHighlight(focus, flagCare, true);
	}
	
}
