/*
 * Reads a server response node according to the value of its <mode> child. Mode 0 builds a
 * KvpConfig from the whole node. Modes 10 and 11 read the texts of the err, procref and bezTyp
 * children. Fields that were not filled keep their defaults: a null config and empty strings.
 */
package de.norlalin.htd.android.lib.util;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerResponse
{
  private KvpConfig config = null;
  private String errorText = "";
  private String procRef = "";
  private String bookingType = "";

  public ServerResponse(Node xmlNode)
  {
    NodeList childNodes = xmlNode.getChildNodes();
    for (int i=0; i<childNodes.getLength(); i++)
    {
      Node item = childNodes.item(i);
      // A mode element may appear anywhere among the children. Each mode element found is
      // processed.
      if (item.getNodeName().compareTo("mode") == 0)
      {
        // The mode element must contain text. A non-numeric value throws NumberFormatException,
        // and other numbers leave every field at its default.
        switch (Integer.parseInt(item.getFirstChild().getNodeValue()))
        {
        // KVP-Config
        case 0:
          // Passes the whole response node, so KvpConfig scans the same siblings as this loop.
          config = new KvpConfig(xmlNode);
          break;

          // Fehler oder Procref-Response
        case 10:
        case 11:
          // A separate index restarts at the first child, so err and procref are found even when
          // they come before mode.
          for (int j=0; j<childNodes.getLength(); j++)
          {
            item = childNodes.item(j);
            if (item.getNodeName().compareTo("err") == 0)
            {
              errorText = item.getFirstChild().getNodeValue();
            }
            else if (item.getNodeName().compareTo("procref") == 0)
            {
              procRef = item.getFirstChild().getNodeValue();
            }
            else if (item.getNodeName().compareTo("bezTyp") == 0)
            {
            	// bezTyp may be empty, while err and procref must contain text.
            	if(item.hasChildNodes()){
            		bookingType = item.getFirstChild().getNodeValue();
            	}
            }
          }
        }
      }
    }
  }
  
  public KvpConfig getConfig()
  {
    return config;
  }
  
  public String getError()
  {
    return errorText;
  }
  
  public String getProcRef()
  {
    return procRef;
  }
  public String getBookingType(){
	  return bookingType;
  }
}
