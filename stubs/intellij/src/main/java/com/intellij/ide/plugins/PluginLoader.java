// Stand-in for the IntelliJ Platform API: the IDE's loading of plug-ins. It registers the IDE's bundled
// extensions, then reads every META-INF/plugin.xml on the class path and registers each
// <extensions> entry under "<defaultExtensionNs>.<tag>", creating its "implementation" or
// "implementationClass" through the class's no-argument constructor.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileEditor.FileEditorProvider;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class PluginLoader {
  private static List<Object> loaded;

  private PluginLoader() {
  }

  /** Loads once per process; returns the extensions the plug-ins registered. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static synchronized List<Object> load(ClassLoader loader) throws Exception {
    if (loaded != null) {
      return loaded;
    }
    FileEditorProvider.EP_FILE_EDITOR_PROVIDER.registerExtension(new BundledSceneBuilderProvider());
    List<Object> extensions = new ArrayList<>();
    for (URL url : Collections.list(loader.getResources("META-INF/plugin.xml"))) {
      org.w3c.dom.Document xml;
      try (InputStream in = url.openStream()) {
        xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
      }
      NodeList sections = xml.getDocumentElement().getElementsByTagName("extensions");
      for (int i = 0; i < sections.getLength(); i++) {
        Element section = (Element) sections.item(i);
        for (Node node = section.getFirstChild(); node != null; node = node.getNextSibling()) {
          if (node instanceof Element entry) {
            String type = entry.hasAttribute("implementation") ? entry.getAttribute("implementation")
              : entry.getAttribute("implementationClass");
            Object extension = loader.loadClass(type).getDeclaredConstructor().newInstance();
            ((ExtensionPointName) ExtensionPointName.create(section.getAttribute("defaultExtensionNs") + "."
              + entry.getTagName())).registerExtension(extension);
            extensions.add(extension);
          }
        }
      }
    }
    loaded = List.copyOf(extensions);
    return loaded;
  }
}
