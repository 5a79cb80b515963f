/*
 * Checks that XmlElement.toString writes an element tree with one node per line: attributes inside
 * the open tag, text content as a bare line, a childless element with attributes as a self-closing
 * tag, and a closing tag after the children. The second test checks which characters are escaped
 * in attribute values and in text.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class XmlElementTest {

  @Test
  public void toStringPrintsTree() {
    XmlElement root = new XmlElement(2);
    root.setAttribute("id", "7");
    // The flags are set by hand; the bare child with neither flag set prints as "<tag-1/>".
    root.hasAttributes = true;
    root.hasChildren = true;

    XmlElement text = new XmlElement(1);
    text.textContent = "hello";
    root.addChild(text);

    XmlElement leaf = new XmlElement(2);
    leaf.setAttribute("k", "v");
    leaf.hasAttributes = true;
    root.addChild(leaf);

    root.addChild(new XmlElement(2));

    assertEquals("<tag-1 id=\"7\" >\n"
        + "hello\n"
        + "<tag-1 k=\"v\" />\n"
        + "<tag-1/>\n"
        + "</tag-1>\n", root.toString());
  }

  @Test
  public void toStringEscapesMarkupInValuesAndText() {
    XmlElement root = new XmlElement(2);
    root.setAttribute("q", "a\"b&c<d");
    root.hasAttributes = true;
    root.hasChildren = true;
    XmlElement text = new XmlElement(1);
    // Double quotes stay as they are in text, while in attribute values they become &quot;.
    text.textContent = "x<y>&\"z\"";
    root.addChild(text);

    assertEquals("<tag-1 q=\"a&quot;b&amp;c&lt;d\" >\n"
        + "x&lt;y&gt;&amp;\"z\"\n"
        + "</tag-1>\n", root.toString());
  }
}
