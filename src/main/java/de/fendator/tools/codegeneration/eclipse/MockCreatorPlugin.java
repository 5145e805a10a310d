/*
 * Plugin class that keeps its single instance in a static field and loads an optional resource
 * bundle when constructed. getResourceString looks keys up in that bundle and falls back to
 * returning the key itself when the bundle is absent or lacks the key.
 */
package de.fendator.tools.codegeneration.eclipse;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPluginDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class MockCreatorPlugin extends AbstractUIPlugin {
  //The shared instance.
  private static MockCreatorPlugin plugin;
  //Resource bundle.
  private ResourceBundle resourceBundle;


  public MockCreatorPlugin(IPluginDescriptor descriptor) {
    super(descriptor);

    plugin = this;
    try {
      // A missing bundle is tolerated by leaving the field null, which getResourceString checks.
      resourceBundle = ResourceBundle.getBundle("MockCreatorPlugin.MockCreatorPluginPluginResources");
    } catch(MissingResourceException ex) {
      resourceBundle = null;
    }
  }

  public static MockCreatorPlugin getDefault() {
    return plugin;
  }

  public static IWorkspace getWorkspace() {
    return ResourcesPlugin.getWorkspace();
  }

  public static String getResourceString(String key) {
    // Depends on the constructor having already run; before that, getDefault returns null.
    ResourceBundle bundle= MockCreatorPlugin.getDefault().getResourceBundle();
    try {
      if (bundle == null)
        return key;
      else
        return bundle.getString(key);
    } catch (MissingResourceException e) {
      return key;
    }
  }

  public ResourceBundle getResourceBundle() {
    return resourceBundle;
  }
}
