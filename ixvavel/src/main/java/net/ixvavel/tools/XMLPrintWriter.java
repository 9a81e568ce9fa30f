package net.ixvavel.tools;

import java.io.PrintWriter;

/**
 * PrintWriter for XML: attribute values are escaped so that an XML parser reads back what was
 * written; characters that XML 1.0 can't hold are left out
 */
public class XMLPrintWriter extends PrintWriter {

  public XMLPrintWriter(PrintWriter out) {
    super(out);
  }

  public void printAttribute(String name, int value) {
    this.printAttribute(name, String.valueOf(value));
  }

  /**
   * writes ` name="value"`
   */
  public void printAttribute(String name, String value) {
    StringBuilder buf = new StringBuilder();
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '&') buf.append("&amp;");
      else if (c == '<') buf.append("&lt;");
      else if (c == '>') buf.append("&gt;");
      else if (c == '"') buf.append("&quot;");
      // a parser turns a plain tab or line break in an attribute into a space
      else if (c == '\t' || c == '\n' || c == '\r') buf.append("&#" + (int) c + ";");
      else if (c >= 0x20 && c != 0xfffe && c != 0xffff) buf.append(c);
    }
    this.print(" " + name + "=\"" + buf + "\"");
  }
}
