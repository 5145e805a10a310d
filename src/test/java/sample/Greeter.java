package sample;

public interface Greeter {
    String greet(String name);

    int count(int a, int b);

    void reset() throws java.io.IOException;
}
