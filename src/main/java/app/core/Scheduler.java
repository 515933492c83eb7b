package app.core;

/**
 * Holds the resource items queued for loading.
 */
public final class Scheduler {
    /**
     * Queued items.
     */
    public ItemStore items;

    public Scheduler() {
        items = new ItemStore();
    }
}
