/*
 * Constructor takes screen bounds, slice counts and a HitRegion but stores none.
 */
package shell;

public final class ViewConfig {
    public ViewConfig(int screenX, int screenY, int screenW, int screenH,
                      int sliceCols, int sliceRows, HitRegion pivotView) { }
}
