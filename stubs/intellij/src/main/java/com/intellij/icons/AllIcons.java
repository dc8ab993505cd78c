// Stand-in for the IntelliJ Platform API (com.intellij.icons.AllIcons): the severity icons, drawn as coloured dots.
package com.intellij.icons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Each icon is a flat dot of fixed size, unlike the platform's icons, which are images that scale
 * with the IDE's zoom.
 */
public final class AllIcons {
  private AllIcons() {
  }

  public static final class General {
    public static final Icon Error = new Dot(new Color(0xDB5860));
    public static final Icon Warning = new Dot(new Color(0xEDA200));
    public static final Icon Information = new Dot(new Color(0x389FD6));

    private General() {
    }
  }

  private record Dot(Color color) implements Icon {
    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
      g.setColor(color);
      g.fillOval(x + 2, y + 2, 12, 12);
    }

    @Override
    public int getIconWidth() {
      return 16;
    }

    @Override
    public int getIconHeight() {
      return 16;
    }
  }
}
