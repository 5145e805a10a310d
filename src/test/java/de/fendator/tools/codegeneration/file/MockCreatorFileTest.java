/*
 * Runs the command-line entry point with output captured and checks the files it writes, the
 * skipping of up-to-date mocks, the target package option, the stamp comparison and argument
 * parsing. Separately compiled copies of one type, loaded through MockDescriptor's class path, act
 * as an unchanged or changed version of that type.
 */
package de.fendator.tools.codegeneration.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.fendator.tools.codegeneration.ArgumentParser;
import de.fendator.tools.codegeneration.Compiler;
import de.fendator.tools.codegeneration.MockDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MockCreatorFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String run(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // main's log goes to the buffer, and finally restores System.out even if main throws.
        System.setOut(new PrintStream(buffer, true));
        try {
            MockCreatorFile.main(args);
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void mocksAnInterfaceAndAClassAndSkipsThemWhenUpToDate() throws Exception {
        String out = tmp.getRoot().getPath();
        // Without -p, each mock goes into its mocked type's package under the output folder, and
        // the class is mocked too but with a warning.
        String printed = run("-o", out, "sample.Greeter", "sample.Counter");
        assertTrue(printed, printed.startsWith("MockCreator v1.0"));
        assertTrue(printed, printed.contains("Mocking sample.Greeter\n"));
        assertTrue(printed, printed.contains("Mocking sample.Counter (warning: not an interface)\n"));

        String greeter = read(new File(out, "sample/MockGreeter.java"));
        assertTrue(greeter, greeter.startsWith("// MockCreator v1.0; HashCode:"));
        assertTrue(greeter, greeter.contains("public class MockGreeter implements sample.Greeter"));
        assertTrue(greeter, greeter.contains("public void expectCount(int p0_int, int p1_int, int valueToReturn)"));
        assertTrue(greeter, greeter.contains("public static class PreMock"));
        String counter = read(new File(out, "sample/MockCounter.java"));
        assertTrue(counter, counter.contains("public class MockCounter extends sample.Counter"));
        assertTrue(counter, counter.contains("super(p0_int);"));
        assertTrue(counter, counter.contains("public void delegateNext()"));

        // An unchanged type is skipped on the second run, and -u writes it again regardless.
        assertTrue(run("-o", out, "sample.Greeter").contains("Mocking sample.Greeter, up to date, skipped"));
        assertFalse(run("-u", "-o", out, "sample.Greeter").contains("skipped"));
    }

    @Test
    public void targetPackageDecidesPackageAndFolder() throws Exception {
        run("-o", tmp.getRoot().getPath(), "-p", "x.y", "sample.Greeter");
        String greeter = read(new File(tmp.getRoot(), "x/y/MockGreeter.java"));
        assertTrue(greeter, greeter.contains("\npackage x.y;\n"));
        // The source also names PreMock through the target package.
        assertTrue(greeter, greeter.contains("x.y.MockGreeter.PreMock"));
    }

    @Test
    public void stampChangesOnlyWithTheType() throws Exception {
        String v1 = "package shapes; public interface Shape { int area(); }";
        // first and again hold the same text compiled into different folders, while changed adds a
        // method. The stamp must follow only the type's members, not where the type was compiled.
        File first = Compiler.compile(tmp.newFolder(), "shapes.Shape", v1);
        File again = Compiler.compile(tmp.newFolder(), "shapes.Shape", v1);
        File changed = Compiler.compile(tmp.newFolder(), "shapes.Shape",
                "package shapes; public interface Shape { int area(); int sides(); }");
        FileSourceCodeMaker maker = new FileSourceCodeMaker(tmp.newFolder().getPath());
        // The saved source is empty, so only the stamp that save writes can decide isUptodate.
        maker.save(new MockDescriptor("shapes.Shape", new String[] { first.getPath() }, false), "");

        assertTrue(maker.isUptodate(new MockDescriptor("shapes.Shape", new String[] { again.getPath() }, false)));
        assertFalse(maker.isUptodate(new MockDescriptor("shapes.Shape", new String[] { changed.getPath() }, false)));
    }

    @Test
    public void sourceFilesAreNamedFromTheirSourceFolder() throws Exception {
        File src = tmp.newFolder("src");
        File other = tmp.newFolder("other");
        // The .java name comes before -d yet is resolved against it. other misses and src holds
        // the path, giving a.b.Foo. The file need not exist, since only paths are compared.
        ArgumentParser parser = new ArgumentParser(new String[] { "a.Plain",
                new File(src, "a/b/Foo.java").getPath(), "-d", other + File.pathSeparator + src });
        assertEquals(Arrays.asList(new String[] { "a.Plain", "a.b.Foo" }), parser.getInterfaceNames());
        assertEquals(".", parser.getOutputPath());
        assertTrue(parser.getSkipUptodate());
    }

    @Test
    public void badArgumentsAreNamed() throws Exception {
        // Each case pairs with the text its message must name: an unknown option, an option with
        // no value, and a source file outside every -d directory.
        String[][] cases = { { "-x", "a.Foo" }, { "a.Foo", "-o" }, { "-d", "src", "elsewhere/Foo.java" } };
        String[] named = { "-x", "-o", "elsewhere/Foo.java" };
        for (int i = 0; i < cases.length; i++) {
            try {
                new ArgumentParser(cases[i]);
                fail("accepted " + Arrays.asList(cases[i]));
            } catch (IllegalArgumentException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(named[i]));
            }
        }
    }
}
