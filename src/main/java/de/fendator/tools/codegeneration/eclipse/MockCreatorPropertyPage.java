/*
 * Project property page for the directory and package pattern of generated mocks, kept as
 * persistent project properties under the qualifier MockCreator. createContents builds the page
 * from top to bottom, and the two section builders fill their text fields from the stored values.
 * performDefaults resets both fields, and performOk writes the field text back unchanged.
 * getProperty is the shared reader that MenuItem also uses; it returns the default when nothing is
 * stored and trims stored values.
 */
package de.fendator.tools.codegeneration.eclipse;

import de.fendator.tools.codegeneration.MockCreator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PropertyPage;

public class MockCreatorPropertyPage extends PropertyPage {
  private static final String OUTDIR_PROPERTY = "OUTDIR";
  private static final String PACKAGE_PROPERTY = "PACKAGE";
  /**
   * An empty directory means the project root, and "*" means the source file's own package.
   */
  static final String DEFAULT_OUTDIR = "";
  static final String DEFAULT_PACKAGE = "*";
  /**
   * A width in characters, converted to pixels for each text field.
   */
  private static final int TEXT_FIELD_WIDTH = 50;
  /**
   * Package-visible so that MenuItem reads the same keys this page writes.
   */
  static final QualifiedName outdirPropertyKey = new QualifiedName("MockCreator", OUTDIR_PROPERTY);
  static final QualifiedName packagePropertyKey = new QualifiedName("MockCreator", PACKAGE_PROPERTY);

  /**
   * Created only by the section builders, so performDefaults and performOk depend on
   * createContents having run first.
   */
  private Text outdirText;
  private Text packageText;

  private void addOutdirSectionDescription(Composite parent) {
    addText(parent, "Specify the location of the generated Mock Java files."
      + '\n' + "By default Mocks are placed under the root directory of the project."
      + '\n' + '\n' + "Location is relative to the project root, i.e. for MockCreator"
      + '\n' + "project it could be 'tests' which means '/MockCreator/tests'.");
  }

  private void addPackageSectionDescription(Composite parent) {
    addText(parent, "Specify the package the Mocks to be generated in."
      + '\n' + "By default, Mocks are in the same package as source files."
      + '\n' + '\n'+ "Star symbol is replaced by the package of source file."
      + '\n' + "For example, for package de.fendator notation *.tests will put the Mocks"
      + '\n' + "into de.fendator.tests package, and tests.* will put them into"
      + '\n' + "tests.de.abstrakt one. Empty package means default java package.");
  }

  private void addCopyrightClause(Composite parent) {
    addText(parent, "Initial development by Example Team (http://www.team.example)"
    + '\n' + "Parts of code by John Sample (http://sample.example)"
    + '\n' + '\n' + "Download latest version from http://mockcreator.example");
  }

  private void addOutdirSection(Composite parent) {
    Composite composite = createDefaultComposite(parent);

    Label outdirLabel = new Label(composite, SWT.NONE);
    outdirLabel.setText("Mocks Location:");

    outdirText = new Text(composite, SWT.MULTI | SWT.BORDER);
    GridData gd = new GridData();
    gd.widthHint = convertWidthInCharsToPixels(TEXT_FIELD_WIDTH);
    outdirText.setLayoutData(gd);

    // The page's element must be an IJavaProject, or the cast throws.
    IJavaProject ijp = (IJavaProject)getElement();
    // If reading the property fails, the field keeps its initial empty text.
    try {
      outdirText.setText(getProperty(ijp, outdirPropertyKey, DEFAULT_OUTDIR));
    } catch (CoreException e) {
    }
  }

  private void addPackageSection(Composite parent) {
    Composite composite = createDefaultComposite(parent);

    Label packageLabel = new Label(composite, SWT.NONE);
    packageLabel.setText("Mocks Package:");

    packageText = new Text(composite, SWT.MULTI | SWT.BORDER);
    GridData gd = new GridData();
    gd.widthHint = convertWidthInCharsToPixels(TEXT_FIELD_WIDTH);
    packageText.setLayoutData(gd);


    IJavaProject ijp = (IJavaProject)getElement();
    try {
      packageText.setText(getProperty(ijp, packagePropertyKey, DEFAULT_PACKAGE));
    } catch (CoreException e) {
    }
  }

  private void addSeparator(Composite parent) {
    Label separator = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
    GridData gridData = new GridData();
    gridData.horizontalAlignment = GridData.FILL;
    gridData.grabExcessHorizontalSpace = true;
    separator.setLayoutData(gridData);
  }

  /**
   * Each text block gets its own two-column composite and a read-only, wrapping text widget.
   */
  private void addText(Composite parent, String txt) {
    Composite composite = createDefaultComposite(parent);
    Text text = new Text(composite, SWT.READ_ONLY | SWT.MULTI | SWT.WRAP);
    text.setText(txt);
  }

  protected Control createContents(Composite parent) {
    Composite composite = new Composite(parent, SWT.NONE);
    GridLayout layout = new GridLayout();
    composite.setLayout(layout);
    GridData data = new GridData(GridData.FILL);
    data.grabExcessHorizontalSpace = true;
    composite.setLayoutData(data);

    addText(composite, "MockCreator version " + MockCreator.version);
    addSeparator(composite);

    addOutdirSectionDescription(composite);
    addOutdirSection(composite);

    addPackageSectionDescription(composite);
    addPackageSection(composite);
    addSeparator(composite);

    addCopyrightClause(composite);

    return composite;
  }

  /**
   * Two columns, so that a label and its text field sit side by side.
   */
  private Composite createDefaultComposite(Composite parent) {
    Composite composite= new Composite(parent, SWT.NULL);
    GridLayout layout = new GridLayout();
    layout.numColumns = 2;
    composite.setLayout(layout);

    GridData data = new GridData();
    data.verticalAlignment = GridData.FILL;
    data.horizontalAlignment = GridData.BEGINNING;
    composite.setLayoutData(data);

    return composite;
  }

  protected void performDefaults() {
    outdirText.setText(DEFAULT_OUTDIR);
    packageText.setText(DEFAULT_PACKAGE);
  }

  public boolean performOk() {
    IJavaProject ijp = (IJavaProject)getElement();
    try {
      // A CoreException from either write is swallowed, and the method still returns true, so the
      // dialog accepts the values.
      ijp.getProject().setPersistentProperty(outdirPropertyKey, outdirText.getText());
      ijp.getProject().setPersistentProperty(packagePropertyKey, packageText.getText());
    } catch (CoreException e) {
    }
    return true;
  }

  /**
   * A stored " tests " is returned as "tests", and an unset property returns defaultValue
   * untrimmed.
   */
  static String getProperty(IJavaProject ijp, QualifiedName qn, String defaultValue) throws CoreException {
    String prop = ijp.getProject().getPersistentProperty(qn);
    if (prop == null) return defaultValue;
    return prop.trim();
  }
}
