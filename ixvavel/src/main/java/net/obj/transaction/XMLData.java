package net.obj.transaction;

import org.w3c.dom.Document;

/**
 * the parsed XML of a request
 */
public class XMLData {
  private Document document;

  public XMLData(Document document) {
    this.document = document;
  }

  public Document getDocument() {
    return this.document;
  }
}
