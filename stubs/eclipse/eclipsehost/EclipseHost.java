/*
 * A plain stand-in for the Eclipse workbench, not Eclipse's code: no Eclipse IDE can be had here.
 * It reads plugin.xml from the class path, creates the action and the property page it names, and
 * plays the user: the page is filled in and confirmed, then the action runs on a type.
 *
 * Usage: EclipseHost PROJECT_DIR TYPE [LOCATION [PACKAGE]]
 */
package eclipsehost;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.dialogs.PropertyPage;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EclipseHost {

    /** The elements of that tag in the plug-in's plugin.xml. */
    static NodeList pluginXml(String tag) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(EclipseHost.class.getResourceAsStream("/plugin.xml")).getElementsByTagName(tag);
    }

    /** Opens the project's property page in the shell, as the project's Properties dialog does. */
    public static PropertyPage propertyPage(Shell shell, IJavaProject project) throws Exception {
        // Only the first page element in plugin.xml is used, whereas Eclipse's Properties dialog
        // shows every registered page whose objectClass fits the selected element.
        Element page = (Element) pluginXml("page").item(0);
        if (!Class.forName(page.getAttribute("objectClass")).isInstance(project))
            throw new IllegalArgumentException(page.getAttribute("objectClass") + " has no property page");
        PropertyPage propertyPage = (PropertyPage) Class.forName(page.getAttribute("class")).newInstance();
        propertyPage.setElement(project);
        propertyPage.createControl(shell);
        return propertyPage;
    }

    /** The fields a user can type into, in the order they are shown. */
    public static List fields(Control control) {
        List fields = new ArrayList();
        if (control instanceof Text && (control.getStyle() & SWT.READ_ONLY) == 0)
            fields.add(control);
        if (control instanceof Composite) {
            Control[] children = ((Composite) control).getChildren();
            for (int i = 0; i < children.length; i++)
                fields.addAll(fields(children[i]));
        }
        return fields;
    }

    private static void printLabels(Control control) {
        if (control instanceof Label && ((Label) control).getText().length() > 0)
            System.out.println("  " + ((Label) control).getText());
        if (control instanceof Composite) {
            Control[] children = ((Composite) control).getChildren();
            for (int i = 0; i < children.length; i++)
                printLabels(children[i]);
        }
    }

    /**
     * Runs the action that plugin.xml contributes for the selected element. A dialog that it
     * opens is printed and closed, as a user would read and dismiss it.
     */
    public static void runAction(final Shell shell, Object selected) throws Exception {
        NodeList contributions = pluginXml("objectContribution");
        Element action = null;
        // The first contribution whose objectClass fits wins, and only its first action is taken,
        // whereas Eclipse offers the actions of every matching contribution in the context menu.
        for (int i = 0; action == null && i < contributions.getLength(); i++) {
            Element contribution = (Element) contributions.item(i);
            if (Class.forName(contribution.getAttribute("objectClass")).isInstance(selected))
                action = (Element) contribution.getElementsByTagName("action").item(0);
        }
        if (action == null)
            throw new IllegalArgumentException("no action for " + selected);
        IObjectActionDelegate delegate = (IObjectActionDelegate) Class.forName(action.getAttribute("class")).newInstance();
        Action item = new Action(action.getAttribute("label")) {
        };
        item.setId(action.getAttribute("id"));

        Map provider = new HashMap();
        provider.put("getSelection", new StructuredSelection(selected));
        Map site = new HashMap();
        // The site and part proxies answer only the methods put in these maps, and any other call
        // the delegate makes throws UnsupportedOperationException, where Eclipse's real site and
        // part would answer it.
        site.put("getSelectionProvider", JavaModel.proxy(ISelectionProvider.class, "selection", provider));
        site.put("getShell", shell);
        Map part = new HashMap();
        part.put("getSite", JavaModel.proxy(IWorkbenchPartSite.class, "site", site));

        final Display display = shell.getDisplay();
        // Any other shell still open when this runs is printed and closed at once, whereas in
        // Eclipse a dialog stays open until the user dismisses it.
        display.asyncExec(new Runnable() {
            public void run() {
                Shell[] shells = display.getShells();
                for (int i = 0; i < shells.length; i++) {
                    if (shells[i] != shell && !shells[i].isDisposed()) {
                        System.out.println("Dialog \"" + shells[i].getText() + "\":");
                        printLabels(shells[i]);
                        shells[i].close();
                    }
                }
            }
        });
        delegate.setActivePart(item, (IWorkbenchPart) JavaModel.proxy(IWorkbenchPart.class, "part", part));
        delegate.run(item);
        while (display.readAndDispatch())
            ;
    }

    /** The mocks below the folder, with when each was written. */
    private static void findMocks(File dir, Map found) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory())
                findMocks(files[i], found);
            else if (files[i].getName().startsWith("Mock") && files[i].getName().endsWith(".java"))
                found.put(files[i], new Long(files[i].lastModified()));
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("Usage: EclipseHost PROJECT_DIR TYPE [LOCATION [PACKAGE]]");
            return;
        }
        File dir = new File(args[0]).getAbsoluteFile();
        Display display = new Display();
        Shell shell = new Shell(display);
        shell.setText("Properties for " + dir.getName());
        shell.setLayout(new FillLayout());
        IJavaProject project = JavaModel.project(dir, null);

        PropertyPage page = propertyPage(shell, project);
        shell.pack();
        shell.open();
        List fields = fields(page.getControl());
        for (int i = 2; i < args.length && i < 4; i++)
            ((Text) fields.get(i - 2)).setText(args[i]);
        page.performOk();

        Map before = new HashMap();
        findMocks(dir, before);
        runAction(shell, JavaModel.select(project, args[1]));
        Map after = new HashMap();
        findMocks(dir, after);
        after.entrySet().removeAll(before.entrySet());
        for (Iterator i = after.keySet().iterator(); i.hasNext();)
            System.out.println("Mock written to " + i.next());
        display.dispose();
    }
}
