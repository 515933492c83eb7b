/*
 * A container that can be switched active, focused and selected, and it reports each change as an
 * event from itself. While inactive it ignores focus and selection requests, and only while active
 * does it pass interaction on to the target widget it decoded.
 */
package app.engine;

public final class Checkbox extends Container {
    private Widget target;
    public byte index = -1;
    public boolean focused;
    public boolean selected;
    public short order;
    public boolean active;

    /**
     * Fields are read after the container state, in this fixed stream order: target, active,
     * index, order.
     */
    @Override
    public final void readState(ObjectDecoder reader) {
        super.readState(reader);
        this.target = (Widget) reader.readObject((byte)67, true, false);
        this.active = reader.readBoolean();
        this.index = reader.readByteValue();
        this.order = reader.readShortValue();
    }

    @Override
    public final Widget getInteractiveTarget() {
        Widget result = this.active && this.target != null ? this.target : this;
        return result;
    }

    /**
     * Events -121 to -119 with value 5 become focus changes: -121 clears focus and the other two
     * set it. Every other event goes to the container.
     */
    @Override
    public final boolean handleEvent(Widget source, int eventId, int value) {
        if (eventId >= -121 && eventId <= -119 && value == 5) {
            boolean focus = eventId != -121;
            this.setFocused(focus);
            return true;
        }
        boolean result = super.handleEvent(source, eventId, value);
        return result;
    }

    public final void setFocused(boolean value) {
        if (this.active && value != this.focused) {
            this.focused = value;
            this.dispatchEvent(this, -125, value ? 1 : 0);
        }
    }

    /**
     * Selection is cleared before active turns false, because updateSelection does nothing once
     * the checkbox is inactive. Focus loss here is reported with value 3 rather than 0.
     */
    public final void setActive(boolean value) {
        if (value != this.active) {
            if (!value) {
                if (this.focused) {
                    this.focused = false;
                    this.dispatchEvent(this, -125, 3);
                }
                this.setSelected(false);
            }
            this.active = value;
            this.dispatchEvent(this, -126, value ? 1 : 0);
            // If the widget that the key handler owns lies inside this checkbox, focus moves to
            // the checkbox itself.
            if (!this.active) {
                KeyHandler keyHandler = MainCanvas.gameController.canvasState;
                if (this.containsWidget(keyHandler.owner)) {
                    this.requestFocus();
                }
            }
        }
    }

    /**
     * Event -127 fires only on a real change. Event -124 fires on every call where value and
     * notify are both true, even if the checkbox was already selected.
     */
    public final void updateSelection(boolean value, boolean notify, boolean flag) {
        if (this.active) {
            if (value != this.selected) {
                this.selected = value;
                this.dispatchEvent(this, -127, value ? 1 : 0);
            }
            if (value && notify) {
                this.dispatchEvent(this, -124, flag ? 1 : 0);
            }
        }
    }

    public final void setSelected(boolean value) {
        this.updateSelection(value, false, true);
    }
}
