package ru.pelraro.adman.entities;

/**
 * A queued statistic request: its url, when it was queued and how many sends were tried.
 */
public class TimedItem {

    private final int itemId;
    private final String name;
    private final long timestamp;
    private int count;

    /**
     * A new item gets id 0, the current wall-clock time in milliseconds, and no tries yet.
     */
    public TimedItem(String name) {
        this(0, name, System.currentTimeMillis(), 0);
    }

    public TimedItem(int itemId, String name, long timestamp, int count) {
        this.itemId = itemId;
        this.name = name;
        this.timestamp = timestamp;
        this.count = count;
    }

    public int getItemId() {
        return itemId;
    }

    public String getName() {
        return name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getCount() {
        return count;
    }

    /**
     * The only field that changes after construction.
     */
    public void increment() {
        count++;
    }
}
