/*
 * Each test generates a mock of a sample type, compiles it into the temporary folder and loads it
 * with a class loader over that folder. The configuration methods are reached by name through
 * call, because they exist only in the generated class. MockCore keeps expectations, dummies and
 * delegates in static state, so each assertion depends on what earlier steps prepared or used up.
 */
package de.fendator.tools.codegeneration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.fendator.mock.MockException;
import de.fendator.tools.codegeneration.file.FileSourceCodeMaker;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sample.Counter;
import sample.Greeter;

/**
 * Generates mocks of the sample types, compiles them and drives them through MockCore.
 */
public class GeneratedMockTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Class compileMock(String typeName) throws Exception {
        MockDescriptor md = new MockDescriptor(typeName);
        File dir = Compiler.compile(tmp.getRoot(), md.getTargetFullName(), MockCreator.createMock(md));
        return Compiler.loader(dir).loadClass(md.getTargetFullName());
    }

    /** Calls the public method of that name whose parameters take these arguments. */
    private static Object call(Object target, String name, Object... args) throws Throwable {
        // A Class target means a static method, invoked with a null receiver.
        Class type = target instanceof Class ? (Class) target : target.getClass();
        Method[] methods = type.getMethods();
        for (int i = 0; i < methods.length; i++) {
            Class[] params = methods[i].getParameterTypes();
            if (!methods[i].getName().equals(name) || params.length != args.length)
                continue;
            boolean fits = true;
            for (int j = 0; j < params.length; j++)
                fits &= params[j].isPrimitive() ? !(args[j] instanceof Throwable) : params[j].isInstance(args[j]);
            if (fits) {
                try {
                    return methods[i].invoke(target instanceof Class ? null : target, args);
                } catch (InvocationTargetException e) {
                    // The reflection wrapper is removed, so tests catch the mock's own exception,
                    // such as the prepared IOException or a MockException.
                    throw e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Object construct(Class mock, Object... args) throws Throwable {
        try {
            if (args.length == 0)
                return mock.getConstructor().newInstance();
            return mock.getConstructor(int.class).newInstance(args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Test
    public void interfaceMockAnswersAsPrepared() throws Throwable {
        Greeter greeter = (Greeter) construct(compileMock("sample.Greeter"));
        // The first matching greet uses up the prepared call, so the second has nothing left and
        // must throw.
        call(greeter, "expectGreet", "Ann", "Hi Ann");
        assertEquals("Hi Ann", greeter.greet("Ann"));
        try {
            greeter.greet("Ann");
            fail("an unexpected call answered");
        } catch (MockException e) {
        }
        // The test expects an unprepared call to the void reset to return normally.
        greeter.reset();

        IOException failure = new IOException("down");
        call(greeter, "expectReset", failure);
        try {
            greeter.reset();
            fail("the prepared exception was not thrown");
        } catch (IOException e) {
            assertSame(failure, e);
        }

        // Its equals accepts anything, and the expected list's elements do the comparing, so
        // count(99, 2) matches this entry.
        Object anything = new Object() {
            public boolean equals(Object other) {
                return true;
            }
        };
        call(greeter, "acceptCount", anything, 2, 7);
        assertEquals(7, greeter.count(99, 2));

        // The test expects the prepared call first (5), then the dummy set for (1, 1) (2), and 0
        // for other arguments.
        call(greeter, "setCountDummy", 0);
        call(greeter, "setCountDummy", 1, 1, 2);
        call(greeter, "expectCount", 1, 1, 5);
        assertEquals(5, greeter.count(1, 1));
        assertEquals(2, greeter.count(1, 1));
        assertEquals(0, greeter.count(3, 4));

        // The helpers of the overloaded put carry parameter type names, so each overload is
        // prepared separately.
        call(greeter, "expectPut_int_String", 1, "one");
        call(greeter, "expectPut_int", 1, "got");
        assertEquals("got", greeter.put(1));
        greeter.put(1, "one");
        // the void put's multi-dummy is never written, so it takes no name from this one
        call(greeter, "setPutDummy", 1, "any");
        assertEquals("any", greeter.put(1));
    }

    @Test
    public void classMockDelegatesAndPreparesConstructions() throws Throwable {
        Class mock = compileMock("sample.Counter");
        // Counter's constructor calls init(), a mocked method, before the mock has its id
        Counter counter = (Counter) construct(mock, 10);
        try {
            counter.next(1);
            fail("an unexpected call answered");
        } catch (MockException e) {
        }
        // After delegateNext, next runs the real Counter code: built with 10, next(1) gives 11.
        call(counter, "delegateNext");
        assertEquals(11, counter.next(1));

        // The PreMock carries the id that the next construction with 3 takes, so expectations set
        // on it apply to that object.
        Object preMock = call(mock, "expectCtor", 3);
        call(preMock, "expectNext", 1, 42);
        Counter prepared = (Counter) construct(mock, 3);
        assertEquals(42, prepared.next(1));

        // A Throwable registered for any parameters makes the no-argument construction throw it
        // instead of returning a mock.
        call(mock, "expectAnyCtor", new IllegalArgumentException("no"));
        try {
            construct(mock);
            fail("the prepared construction did not throw");
        } catch (IllegalArgumentException e) {
            assertEquals("no", e.getMessage());
        }
    }

    @Test
    public void compiledMockIsUpdatedFromTheTypeItMocks() throws Throwable {
        // MockGreeter must exist as a class in the temporary root so the update descriptor can
        // load it and step back to the interface it implements.
        compileMock("sample.Greeter");
        MockDescriptor original = new MockDescriptor("sample.Greeter");
        MockDescriptor update = new MockDescriptor("sample.MockGreeter", new String[] { tmp.getRoot().getPath() }, true);
        assertEquals("sample.Greeter", update.getSourceFQN());
        assertEquals(MockCreator.createMock(original), MockCreator.createMock(update));

        FileSourceCodeMaker maker = new FileSourceCodeMaker(tmp.newFolder().getPath());
        maker.save(original, MockCreator.createMock(original));
        assertTrue(maker.isUptodate(update));
    }
}
