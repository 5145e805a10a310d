/*
 * Each test lays out a project folder on disk, wraps it as an IJavaProject through JavaModel,
 * stores the plug-in's project properties and runs the create action on a selected type through
 * EclipseHost. Standard output is captured during the action, because the refresh notice and any
 * error dialog are checked as printed text. A Shell is opened before and disposed after every test
 * to parent the action and the property page.
 */
package de.fendator.tools.codegeneration.eclipse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.fendator.tools.codegeneration.Compiler;
import eclipsehost.EclipseHost;
import eclipsehost.JavaModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the plug-in through plugin.xml and the stand-in Eclipse host of stubs/eclipse.
 */
public class EclipsePluginTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Display display;
    private Shell shell;

    @Before
    public void openShell() {
        // Display.getDefault returns the same display on later calls, so only the shell is
        // disposed after each test.
        display = Display.getDefault();
        shell = new Shell(display);
    }

    @After
    public void closeShell() {
        shell.dispose();
    }

    /** A project folder with the type compiled to bin/ and, when withSource, its source in src/. */
    private File project(String name, String typeName, String source, boolean withSource) throws Exception {
        // Compiling into bin/ also leaves the written .java there. That copy is then moved to src/
        // as the project source, or deleted so the project holds classes only.
        File dir = new File(tmp.getRoot(), name);
        Compiler.compile(new File(dir, "bin"), typeName, source);
        String file = typeName.replace('.', '/') + ".java";
        File sourceFile = new File(dir, "src/" + file);
        sourceFile.getParentFile().mkdirs();
        if (withSource)
            new File(dir, "bin/" + file).renameTo(sourceFile);
        else
            new File(dir, "bin/" + file).delete();
        return dir;
    }

    private String create(IJavaProject project, String typeName) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The buffer replaces System.out only for the action, and finally restores it even when
        // the action throws.
        System.setOut(new PrintStream(buffer, true));
        try {
            EclipseHost.runAction(shell, JavaModel.select(project, typeName));
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    private static void set(IJavaProject project, String location, String packageName) throws Exception {
        // The create action reads these two properties: the output location and the package
        // pattern.
        project.getProject().setPersistentProperty(MockCreatorPropertyPage.outdirPropertyKey, location);
        project.getProject().setPersistentProperty(MockCreatorPropertyPage.packagePropertyKey, packageName);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void createActionMocksTheSelectedTypeAndUpdatesItsMock() throws Exception {
        File dir = project("proj", "a.b.Foo", "package a.b; public interface Foo { int size(); }", true);
        IJavaProject project = JavaModel.project(dir, null);
        set(project, "tests", "*.mocks");

        // With location "tests" and package "*.mocks", the star takes the type's package, so the
        // mock lands in tests/a/b/mocks with package a.b.mocks.
        assertEquals("Refreshed /proj to depth 2\n", create(project, "a.b.Foo"));
        File mock = new File(dir, "tests/a/b/mocks/MockFoo.java");
        String source = read(mock);
        assertTrue(source, source.startsWith("// MockCreator v1.0; HashCode:"));
        assertTrue(source, source.contains("\npackage a.b.mocks;\n"));

        // Compiling MockFoo into bin lets the mock itself be selected. After the file is deleted,
        // regenerating from the mock must reproduce the first file exactly, stamp included.
        Compiler.compile(new File(dir, "bin"), "a.b.mocks.MockFoo", source.substring(source.indexOf('\n') + 1));
        mock.delete();
        create(project, "a.b.mocks.MockFoo");
        assertEquals(source, read(mock));
    }

    @Test
    public void propertyPageShowsAndStoresTheSettings() throws Exception {
        IJavaProject project = JavaModel.project(tmp.newFolder("proj"), null);
        set(project, " tests ", "x.*");
        MockCreatorPropertyPage page = (MockCreatorPropertyPage) EclipseHost.propertyPage(shell, project);
        List fields = EclipseHost.fields(page.getControl());
        Text location = (Text) fields.get(0);
        Text packageName = (Text) fields.get(1);
        assertEquals("tests", location.getText());
        assertEquals("x.*", packageName.getText());

        // performDefaults resets only the fields, to an empty location and "*", and the stored
        // location still reads "tests" until performOk.
        page.performDefaults();
        assertEquals("", location.getText());
        assertEquals("*", packageName.getText());
        assertEquals("tests", MockCreatorPropertyPage.getProperty(project, MockCreatorPropertyPage.outdirPropertyKey, "?"));

        location.setText(" out ");
        assertTrue(page.performOk());
        assertEquals(" out ", project.getProject().getPersistentProperty(MockCreatorPropertyPage.outdirPropertyKey));
        assertEquals("out", MockCreatorPropertyPage.getProperty(project, MockCreatorPropertyPage.outdirPropertyKey, "?"));
        assertEquals("*", MockCreatorPropertyPage.getProperty(project, MockCreatorPropertyPage.packagePropertyKey, "?"));
    }

    @Test
    public void classpathHoldsReferencedProjectsAndOutsideEntries() throws Exception {
        // Sub's superclass is in the referenced project, its interface in a folder outside
        File dir = project("proj", "q.Base", "package q; public class Base { public int one() { return 1; } }", false);
        Compiler.compile(new File(dir, "bin"), "l.Named", "package l; public interface Named { String name(); }");
        project("proj", "a.b.Sub", "package a.b; public abstract class Sub extends q.Base implements l.Named { }", false);
        // Base's classes move to base/bin and Named's to lib, so neither stays in proj/bin.
        // Loading Sub then needs both classpath entries given below.
        File base = new File(tmp.getRoot(), "base/bin");
        base.mkdirs();
        new File(dir, "bin/q").renameTo(new File(base, "q"));
        File lib = tmp.newFolder("lib");
        new File(dir, "bin/l").renameTo(new File(lib, "l"));
        IJavaProject project = JavaModel.project(dir, new IClasspathEntry[] {
                JavaModel.entry(IClasspathEntry.CPE_PROJECT, "/base"),
                JavaModel.entry(IClasspathEntry.CPE_LIBRARY, lib.getPath()) });

        String printed = create(project, "a.b.Sub");
        assertEquals(printed, "Refreshed /proj to depth 2\n", printed);
        // With no properties set, the mock goes under the project folder in the mocked type's own
        // package.
        String source = read(new File(dir, "a/b/MockSub.java"));
        // delegateOne shows that the inherited class method was mocked, and name() shows that the
        // interface method was.
        assertTrue(source, source.contains("public void delegateOne()"));
        assertTrue(source, source.contains("public java.lang.String name()"));
    }

    @Test
    public void packageSettingReplacesTheFirstStar() throws Exception {
        File dir = project("proj", "a.b.Foo", "package a.b; public interface Foo { int size(); }", true);
        IJavaProject project = JavaModel.project(dir, null);
        // Each setting pairs with its expected file: a star takes the package a.b, a name without
        // a star is used as given, and an empty setting means the default package, whose source
        // has no package line.
        String[] settings = { "tests.*", "fixed", "" };
        String[] files = { "tests/a/b/MockFoo.java", "fixed/MockFoo.java", "MockFoo.java" };
        for (int i = 0; i < settings.length; i++) {
            set(project, "", settings[i]);
            create(project, "a.b.Foo");
            String source = read(new File(dir, files[i]));
            assertEquals(source, settings[i].length() > 0, source.contains("\npackage "));
        }
    }

    @Test
    public void failureIsShownInTheErrorDialog() throws Exception {
        File dir = project("proj", "a.b.Foo", "package a.b; public interface Foo { int size(); }", true);
        // With only the source left, loading a.b.Foo fails. The test expects the exception to
        // appear as printed dialog text, not to be thrown.
        new File(dir, "bin/a/b/Foo.class").delete();
        String printed = create(JavaModel.project(dir, null), "a.b.Foo");
        assertEquals("Dialog \"MockCreator Plugin\":\n  Operation was not completed due to exception "
                + "java.lang.ClassNotFoundException with message \"a.b.Foo\"\n", printed);
    }
}
