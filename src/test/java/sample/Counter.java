/*
 * Holds a start value; next adds a step to it without storing anything.
 */
package sample;

public class Counter {
    private int start;

    public Counter(int start) {
        this.start = start;
        init();
    }

    public void init() {
    }

    public int next(int step) {
        return start + step;
    }
}
