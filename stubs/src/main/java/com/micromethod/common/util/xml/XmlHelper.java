// Stands in for the outside library com.micromethod.common.util, which no registry serves.
package com.micromethod.common.util.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * DOM parsing and writing.
 */
public class XmlHelper
{
  public static Element parse(String xml) throws IOException
  {
    return parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * Malformed XML throws IOException. The stream is closed.
   */
  public static Element parse(InputStream in) throws IOException
  {
    try (InputStream input = in)
    {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input).getDocumentElement();
    }
    catch (IOException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new IOException(e);
    }
  }

  /**
   * The element without an XML declaration.
   */
  public static String toString(Element element)
  {
    StringWriter writer = new StringWriter();
    transform(element, new StreamResult(writer), true);
    return writer.toString();
  }

  /**
   * The element as a document with its declaration, in UTF-8. The stream is closed.
   */
  public static void write(Element element, OutputStream out) throws IOException
  {
    try (OutputStream o = out)
    {
      transform(element, new StreamResult(o), false);
    }
  }

  public static String getAttributeValue(Element element, String name)
  {
    return element.hasAttribute(name) ? element.getAttribute(name) : null;
  }

  private static void transform(Element element, Result result, boolean omitDeclaration)
  {
    try
    {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitDeclaration ? "yes" : "no");
      t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      t.transform(new DOMSource(element), result);
    }
    catch (Exception e)
    {
      throw new IllegalArgumentException(e);
    }
  }
}
