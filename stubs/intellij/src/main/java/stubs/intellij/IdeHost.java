/*
 * Stand-in for the IDE that hosts the plug-in, which can't run here: it registers the plug-in's
 * descriptor (META-INF/plugin.xml on the classpath), starts its application components and fires
 * its actions in a project.
 *
 *   java -cp <plug-in classpath>:intellij-stub.jar stubs.intellij.IdeHost PLUGIN_DIR
 */
package stubs.intellij;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.updateSettings.impl.PluginDownloader;
import com.intellij.openapi.wm.ex.ToolWindowManagerEx;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.BasicConfigurator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class IdeHost {
  private final String _pluginId;
  private final List<ApplicationComponent> _components = new ArrayList<ApplicationComponent>();
  private final Map<String, AnAction> _actions = new LinkedHashMap<String, AnAction>();

  /**
   * Registers the plug-in that the descriptor on the classpath describes, installed in pluginDir,
   * and creates its components and actions.
   */
  public IdeHost(File pluginDir) throws Exception {
    InputStream in = IdeHost.class.getClassLoader().getResourceAsStream("META-INF/plugin.xml");
    Document descriptor;
    try {
      descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
    } finally {
      in.close();
    }
    Element root = descriptor.getDocumentElement();
    _pluginId = text(root, "id");
    final String name = text(root, "name");
    final String version = text(root, "version");
    final File path = pluginDir;
    PluginManager.register(_pluginId, new IdeaPluginDescriptor() {
      public String getName() { return name; }
      public String getVersion() { return version; }
      public File getPath() { return path; }
    });
    NodeList components = root.getElementsByTagName("implementation-class");
    for (int i = 0; i < components.getLength(); i++) {
      // Each implementation-class element anywhere in the descriptor is taken as an application
      // component and built with its no-argument constructor, whereas the IDE tells application,
      // project and module components apart and can inject constructor arguments; a class without
      // such a constructor makes this constructor throw.
      _components.add((ApplicationComponent) Class.forName(components.item(i).getTextContent().trim()).newInstance());
    }
    NodeList actions = root.getElementsByTagName("action");
    for (int i = 0; i < actions.getLength(); i++) {
      Element action = (Element) actions.item(i);
      _actions.put(action.getAttribute("id"), (AnAction) Class.forName(action.getAttribute("class")).newInstance());
    }
    System.out.println("[IDE] registered plug-in " + _pluginId + " " + version + " with " + _components.size()
        + " components and actions " + _actions.keySet());
  }

  private static String text(Element root, String tag) {
    return root.getElementsByTagName(tag).item(0).getTextContent().trim();
  }

  /**
   * Components are only created by the constructor; none is initialised until the caller invokes
   * start(), so start() must run before any action is fired.
   */
  public void start() {
    for (ApplicationComponent component : _components) {
      component.initComponent();
    }
  }

  public void dispose() {
    for (ApplicationComponent component : _components) {
      component.disposeComponent();
    }
    PluginManager.unregister(_pluginId);
  }

  /**
   * Updates the action in the project and, when it is enabled, performs it.
   */
  public AnActionEvent fire(String actionId, Project project) {
    AnAction action = _actions.get(actionId);
    AnActionEvent event = new AnActionEvent(project);
    action.update(event);
    if (event.getPresentation().isEnabled()) {
      action.actionPerformed(event);
    }
    System.out.println("[IDE] " + actionId + " in " + (project == null ? "no project" : project.getName())
        + ": enabled " + event.getPresentation().isEnabled());
    return event;
  }

  public static void main(String[] args) throws Exception {
    BasicConfigurator.configure();
    IdeHost host = new IdeHost(new File(args.length > 0 ? args[0] : "."));
    host.start();
    Project project = new Project("demo");
    host.fire("Crashlytics.ToggleToolWindow", project);
    System.out.println("[IDE] tool window shown: " + ToolWindowManagerEx.getInstanceEx(project).getToolWindow("Crashlytics").isVisible());
    host.fire("Crashlytics.ToggleToolWindow", project);
    System.out.println("[IDE] tool window shown: " + ToolWindowManagerEx.getInstanceEx(project).getToolWindow("Crashlytics").isVisible());
    host.fire("Crashlytics.CheckForPluginUpdate", project);
    for (int i = 0; i < 100 && Messages.lastDialog == null; i++) Thread.sleep(100);
    System.out.println("[IDE] downloaded update: " + PluginDownloader.installed);
    host.dispose();
  }
}
