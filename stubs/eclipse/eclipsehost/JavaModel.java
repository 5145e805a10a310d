/*
 * A plain stand-in for the Eclipse Java model, not Eclipse's code: no Eclipse IDE can be had
 * here. It answers only what the MockCreator plug-in calls. A project is a folder on disk whose
 * parent is the workspace; its sources are in src/ and its classes in bin/.
 */
package eclipsehost;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClassFile;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;

public class JavaModel {

    /** An answer computed from the call's arguments. */
    interface Answer {
        Object answer(Object[] args);
    }

    /** An object of that type answering the named methods; any other call fails. */
    static Object proxy(final Class type, final String name, final Map answers) {
        return Proxy.newProxyInstance(JavaModel.class.getClassLoader(), new Class[] { type },
                new InvocationHandler() {
                    public Object invoke(Object self, Method method, Object[] args) {
                        String called = method.getName();
                        if (answers.containsKey(called)) {
                            Object answer = answers.get(called);
                            return answer instanceof Answer ? ((Answer) answer).answer(args) : answer;
                        }
                        if (called.equals("toString"))
                            return name;
                        if (called.equals("hashCode"))
                            return new Integer(System.identityHashCode(self));
                        if (called.equals("equals"))
                            return Boolean.valueOf(self == args[0]);
                        throw new UnsupportedOperationException(type.getName() + "." + called);
                    }
                });
    }

    public static IClasspathEntry entry(int kind, String path) {
        Map answers = new HashMap();
        answers.put("getEntryKind", new Integer(kind));
        answers.put("getPath", new Path(path));
        answers.put("getOutputLocation", null);
        return (IClasspathEntry) proxy(IClasspathEntry.class, path, answers);
    }

    /**
     * The Java project of that folder; entries null gives the one source entry /NAME/src.
     */
    public static IJavaProject project(final File dir, IClasspathEntry[] entries) {
        final String path = "/" + dir.getName();
        final Map properties = new HashMap();
        Map answers = new HashMap();
        answers.put("getLocation", new Path(dir.getAbsolutePath()));
        answers.put("getPersistentProperty", new Answer() {
            public Object answer(Object[] args) {
                return properties.get(args[0]);
            }
        });
        answers.put("setPersistentProperty", new Answer() {
            public Object answer(Object[] args) {
                return properties.put(args[0], args[1]);
            }
        });
        answers.put("refreshLocal", new Answer() {
            public Object answer(Object[] args) {
                System.out.println("Refreshed " + path + " to depth " + args[0]);
                return null;
            }
        });
        IProject project = (IProject) proxy(IProject.class, path, answers);

        Map model = new HashMap();
        model.put("getJavaProject", new Answer() {
            public Object answer(Object[] args) {
                return project(new File(dir.getParentFile(), (String) args[0]), null);
            }
        });
        answers = new HashMap();
        answers.put("getProject", project);
        answers.put("getCorrespondingResource", project);
        answers.put("getPath", new Path(path));
        answers.put("getOutputLocation", new Path(path + "/bin"));
        answers.put("getResolvedClasspath", entries != null ? entries
                : new IClasspathEntry[] { entry(IClasspathEntry.CPE_SOURCE, path + "/src") });
        answers.put("getJavaModel", proxy(IJavaModel.class, "workspace", model));
        return (IJavaProject) proxy(IJavaProject.class, path, answers);
    }

    /**
     * The type as the user selects it: its compilation unit when src/ holds its source, else its
     * class file in bin/.
     */
    public static Object select(IJavaProject project, String typeName) {
        String file = typeName.replace('.', '/');
        Map answers = new HashMap();
        answers.put("getElementName", typeName.substring(typeName.lastIndexOf('.') + 1));
        answers.put("getFullyQualifiedName", typeName);
        IType type = (IType) proxy(IType.class, typeName, answers);

        answers = new HashMap();
        answers.put("getJavaProject", project);
        File root = new File(project.getProject().getLocation().toString());
        if (new File(root, "src/" + file + ".java").exists()) {
            answers.put("findPrimaryType", type);
            return proxy(ICompilationUnit.class, "src/" + file + ".java", answers);
        }
        answers.put("getType", type);
        return proxy(IClassFile.class, "bin/" + file + ".class", answers);
    }
}
