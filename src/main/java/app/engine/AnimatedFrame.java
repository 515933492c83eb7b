/*
 * Drives a layout box from a piecewise curve. On each event the curve is interpolated into the
 * first four bounds. The parent is called once with false to mark the frame dirty. It is then
 * called with true when those bounds differ from the copy in bounds 8 to 11, or when none has been
 * pushed yet.
 */
package app.engine;

public final class AnimatedFrame
  extends LayoutBox {
  public PiecewiseCurve effect;

  public final void onEvent(int eventId, int duration) {
    // Without a parent there is nowhere to report to, so the curve is not evaluated at all.
    if (this.parent == null)
      return;
    PiecewiseCurve effect = this.effect;
    effect.interpolate(eventId, this.bounds);
    AnimatedFrame frame_ = this;
    if (frame_.parent != null) {
      if (frame_.dirty == 0) {
        LayoutBox cast_ = frame_;
        frame_.parent.onAction(cast_.index, false, cast_);
        frame_.dirty = 1;
      } 
      LayoutBox frame__ = frame_;
      boolean colors_ = false;

      // Compare the current bounds with the ones last passed to the parent
      if (frame_.flag != 0) {
        for (int i = 0; i < 4; i++) {
          if (frame__.bounds[i + 8] != frame__.bounds[i]) {
            colors_ = true;
            break;
          } 
        } 
      } else {
        colors_ = true;
      } 

      if (colors_) {
        LayoutBox lB_ = frame_;
        frame_.parent.onAction(lB_.index, true, lB_);
        for (int i = 0; i < 4; i++)
          lB_.bounds[i + 8] = lB_.bounds[i + 0]; 
        frame__.flag = 1;
      } 
    } 
  }

  public final void readState(ObjectDecoder p) {
    super.readState(p);
    this.effect = PiecewiseCurve.cast(p.readObject((byte)89, false, false));
  }
}
