package sample;

public interface Greeter {
    String greet(String name);

    int count(int a, int b);

    void reset() throws java.io.IOException;

    // their expect helpers clash, so both are named from the full signature
    void put(int key, String value);

    String put(int key);
}
