/*
 * Holds one node of an XML tree and writes it, with its attributes and children, as markup text
 * with one tag per line. Type 1 nodes print only their escaped text; other nodes print the tag
 * name that XmlTags gives for tagId. toString reads the hasAttributes and hasChildren flags, not
 * the table or array, so callers set those flags along with setAttribute and addChild.
 */
import java.util.Enumeration;
import java.util.Hashtable;

public final class XmlElement {

  private Hashtable attributes;

  boolean hasAttributes;

  boolean hasChildren;

  private XmlElement[] children;

  int tagId ;

  private int nodeType;

  String textContent;

  public XmlElement (int type) {
    attributes = new Hashtable ();
    hasAttributes = false;
    hasChildren = false;
    children =null;
    tagId =  -1;
    nodeType= 2 ;
    textContent="text" ;
    nodeType = type;
  }


  final void addChild (XmlElement child) {
    if (child == null) {
      return;
    }
    if (children == null) {
      children = new XmlElement[1];
      children[0] = child;
    }
    else {
      // The array grows by one per add, copying the existing children, so children keep insertion
      // order.
      XmlElement[] newChildren = new XmlElement[children.length + 1];
      System.arraycopy (children, 0, newChildren, 0, children.length);
      newChildren[newChildren.length - 1] = child;
      children = newChildren;
    }

  }

  final void setAttribute (String key, String value) {
    if (key == null || value == null) {
      return;
    }
    attributes.put (key, value);

  }

  public final String toString ()
  {
    if (nodeType == 1)
    {
      return escape (textContent, false) + "\n";
    }
    int index;
    String ret="";
    ret+="<"+XmlTags.getTagName(tagId);

    // With neither flag set the element closes as a bare empty tag; attributes print in Hashtable
    // order, each as key="value" plus a space, so one attribute id=3 on item gives <item id="3"
    // />.
    if (hasAttributes  ||  hasChildren  ) ;
    else
    {
      ret += "/>\n";
      return ret;
    }

    if (hasAttributes)
    {
      Enumeration e=attributes.keys();
      while (e.hasMoreElements())
      {
        String key=(String )e.nextElement();
        ret+=" "+key+"=";
        ret+= "\""+escape ((String )attributes.get(key), true)+ "\" ";
      }
    }

    if (hasChildren) ;
    else
    {
      ret+="/>\n";
      return ret;
    }

    ret+=">\n";

    if( hasChildren )
    {
      for(index=0 ; index<children.length ;index++)
      {
        ret+=children[index].toString();
      }
      // Children render recursively, each ending its own line, before the closing tag.
      ret+="</"+XmlTags.getTagName(tagId)+">\n";
    }

    return  ret ;

  }

  /**
   * Replaces the characters that markup gives a meaning: &, < and >, and in an attribute value
   * also the double quote that closes it.
   */
  private static String escape (String value, boolean attribute) {
    if (value == null) return value;
    StringBuffer out = new StringBuffer ();
    for (int i = 0; i < value.length (); i++) {
      char c = value.charAt (i);
      if (c == '&') out.append ("&amp;");
      else if (c == '<') out.append ("&lt;");
      else if (c == '>') out.append ("&gt;");
      else if (c == '"' && attribute) out.append ("&quot;");
      else out.append (c);
    }
    return out.toString ();
  }
}
