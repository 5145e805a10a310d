/*
 * Generates a mock class for the Java type selected in the workbench. run takes the first selected
 * source or class file and builds a MockDescriptor from its primary type and the project's
 * resolved classpath. It reads the output package and directory from MockCreatorPropertyPage's
 * project properties, generates the source with MockCreator and saves it with FileSourceCodeMaker.
 * It then refreshes the project. setActivePart must be called before run, because run takes the
 * selection and the shell from the part stored in a static field. Any failure is caught and shown
 * in an error dialog instead of being propagated.
 */
package de.fendator.tools.codegeneration.eclipse;

import de.fendator.tools.codegeneration.MockCreator;
import de.fendator.tools.codegeneration.MockDescriptor;
import de.fendator.tools.codegeneration.file.FileSourceCodeMaker;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.IClassFile;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class MenuItem implements IObjectActionDelegate {
  /**
   * Action id that run compares against; for any other id run does nothing.
   */
  private static String CREATE = "de.fendator.tools.codegeneration.eclipse.Create";
  /**
   * Static, so it is shared by every instance and holds whichever part was set last.
   */
  private static IWorkbenchPart workbenchPart;

  public void setActivePart(IAction action, IWorkbenchPart wbPart) {
    workbenchPart = wbPart;
  }

  public void run(IAction action) {
    try {
      ISelection selection = workbenchPart.getSite().getSelectionProvider().getSelection();
      // A non-structured selection or another action id makes run return without any message.
      if (selection instanceof IStructuredSelection && action.getId().equals(CREATE)) {
        IStructuredSelection structured = (IStructuredSelection) selection;
        // Only the first selected element is processed; any further elements are ignored.
        Object obj = structured.getFirstElement();

        IJavaProject ijp = null;
        IType primaryType = null;
        // Any other element, such as a package or a project, reaches the IllegalArgumentException
        // below, and the catch block turns it into an error dialog.
        if (obj instanceof ICompilationUnit) {
          ICompilationUnit javaFile = (ICompilationUnit) obj;
          ijp = javaFile.getJavaProject();
          primaryType = javaFile.findPrimaryType();
        } else if (obj instanceof IClassFile) {
          IClassFile classFile = (IClassFile) obj;
          ijp = classFile.getJavaProject();
          primaryType = classFile.getType();
        } else
          throw new IllegalArgumentException("Unable to handle this kind of files");

// Do not update unless we determined Mock file
        boolean update = false;
        // A simple type name such as MockAccount sets the flag; here it is only passed on to
        // MockDescriptor.
        if (primaryType.getElementName().startsWith("Mock"))
          update = true;

        String[] pth = getProjectClasspath(ijp);
        String typeName = primaryType.getFullyQualifiedName();
        MockDescriptor md = new MockDescriptor(typeName, pth, update);

        // An unset property yields "*", which the star replacement below turns into the source
        // package itself.
        String outputPackage = MockCreatorPropertyPage.getProperty(ijp, MockCreatorPropertyPage.packagePropertyKey, "*");
        // Only the first star is replaced with the source package. For source package de.fendator,
        // "*.tests" gives de.fendator.tests and "tests.*" gives tests.de.abstrakt. Without a star,
        // the setting is used as is.
        int starIdx = outputPackage.indexOf('*');
        if (starIdx >= 0) {
          outputPackage = new StringBuffer()
            .append(outputPackage.substring(0, starIdx))
            .append(md.getSourcePackageName())
            .append(outputPackage.substring(starIdx + 1))
            .toString();
        }
        md.setTargetPackageName(outputPackage);

        String outputDir = MockCreatorPropertyPage.getProperty(ijp, MockCreatorPropertyPage.outdirPropertyKey, "");
        // The project root already ends with a separator, so the setting is appended directly:
        // root /ws/proj/ with "tests" gives /ws/proj/tests, and the empty default gives the root
        // itself.
        outputDir = new StringBuffer()
          .append(getProjectRoot(ijp))
          .append(outputDir)
          .toString();

        String mockSrc = MockCreator.createMock(md);
        new FileSourceCodeMaker(outputDir).save(md, mockSrc);

        // The file is written outside the workspace resource API, so the project is refreshed in
        // full depth to make Eclipse see it.
        ijp.getCorrespondingResource().refreshLocal(
          IResource.DEPTH_INFINITE,
          new NullProgressMonitor()
        );
      }
    } catch (Throwable ex) {
      // The message shows the exception class and its message; a null message is appended as the
      // text null.
      MessageDialog.openError(
        workbenchPart.getSite().getShell(),
        "MockCreator Plugin",
        new StringBuffer()
          .append("Operation was not completed due to exception ")
          .append(ex.getClass().getName())
          .append(" with message \"")
          .append(ex.getMessage())
          .append("\"")
          .toString());
    }
  }

  public void selectionChanged(IAction action, ISelection selection) {
  }

  /**
   * Builds absolute path strings in classpath order: each resolved entry, where project entries
   * become the referenced project's output folder and other entries add their own output location
   * when it differs. The project path and its output location come last. Duplicates are kept.
   */
  private String[] getProjectClasspath(IJavaProject ijp) throws CoreException, IOException {
    List classpath = new ArrayList();
    IClasspathEntry[] icpe = ijp.getResolvedClasspath(true);

    for (int i = 0; i < icpe.length; i++) {
      if (icpe[i].getEntryKind() == IClasspathEntry.CPE_PROJECT)
        addReferencedProjectClasspathEntry(classpath, ijp, icpe[i]);
      else
        addClasspathEntry(classpath, ijp, icpe[i]);
    }
    addClasspathEntry(classpath, ijp, ijp.getPath());
    addClasspathEntry(classpath, ijp, ijp.getOutputLocation());

    String[] clspth = new String[classpath.size()];
    for (int i = 0; i < clspth.length; i++)
      clspth[i] = (String) classpath.get(i);
    return clspth;
  }

  /**
   * A project entry's path has the form /Name, so dropping the first character leaves the project
   * name.
   */
  private String getProjectName(IClasspathEntry entry) {
    if (entry.getEntryKind() == IClasspathEntry.CPE_PROJECT) {
      String projectName =  entry.getPath().toString();
      return projectName.substring(1);
    }
    throw new IllegalArgumentException("Cannot get the project name from an IClassPathEntry that is not a project.");
  }

  private void addClasspathEntry(List classpath, IJavaProject ijp, IClasspathEntry icpe) {
    IPath path = icpe.getPath();
    IPath out = null;

    try {
      // getOutputLocation is looked up by reflection; if the lookup or the call throws, out falls
      // back to path, so only path is added.
      Method m = icpe.getClass().getMethod("getOutputLocation", null);
      out = (IPath) m.invoke(icpe, null);
    } catch (Throwable ex) {
      out = path;
    }

    addClasspathEntry(classpath, ijp, path);
    // A null out differs from path and reaches the null check in the IPath overload, which then
    // skips it.
    if (!path.equals(out))
      addClasspathEntry(classpath, ijp, out);
  }

  /**
   * Paths inside this project are made absolute on disk: with project /proj and ipath /proj/bin,
   * one segment is removed, giving bin, which is appended to /ws/proj/ to give /ws/proj/bin. Other
   * paths are added as their own strings. A null path is ignored.
   */
  private void addClasspathEntry(List classpath, IJavaProject ijp, IPath ipath) {
    if (ipath == null)
      return;

    IPath projectPath = ijp.getPath();
    IPath base = getProjectRoot(ijp);

    if (projectPath.isPrefixOf(ipath)) {
      ipath = ipath.removeFirstSegments(projectPath.segmentCount());
      classpath.add(new StringBuffer()
        .append(base.toString())
        .append(ipath.toString())
        .toString());
    } else
      classpath.add(ipath.toString());
  }

  private void addReferencedProjectClasspathEntry(List classpath, IJavaProject ijp, IClasspathEntry entry)
    throws JavaModelException
  {
    IJavaModel javaModel = ijp.getJavaModel();
    String referencedProjectName = getProjectName(entry);
    IJavaProject referencedProject = javaModel.getJavaProject(referencedProjectName);

    // Passing the referenced project rather than ijp makes the output path resolve against that
    // project's own root.
    addClasspathEntry(classpath, referencedProject, referencedProject.getOutputLocation());
  }

  private IPath getProjectRoot(IJavaProject ijp) {
      // A trailing separator is added so that callers can append relative paths by plain string
      // concatenation.
      return ijp.getProject()
        .getLocation()
        .addTrailingSeparator();
  }
}
