/*
 * Turns a raw server reply into the root DOM element. A reply that does not start with '<' is
 * first decoded with DataCodec, and the text is then parsed with a DOM builder. Parser setup, read
 * and XML syntax errors are logged and yield null, so callers must handle a null root.
 */
package de.norlalin.htd.android.lib.util;

import android.util.Log;

import de.norlalin.sys4.lib.DataCodec;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**********************************************************************************************************************/

public class ResponseParser
{
   public static Element parse(String responseRaw)
   {
      byte[] response;
      Element mserviceResponse = null;
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

      dbf.setExpandEntityReferences(false);

      try
      {
         DocumentBuilder db = dbf.newDocumentBuilder();
         String responseStr;

         // An empty reply skips decoding and goes to the parser as it is; a reply such as
         // "<mserviceResponse/>" is parsed directly, and any other first character means encoded
         // data.
         if (!responseRaw.isEmpty() && responseRaw.charAt(0) != '<')
         {
            // Antwort ist kodiert - dekodieren

            response = DataCodec.decode(responseRaw);
            // The decoded bytes are turned into text with the platform default charset.
            responseStr = new String(response);
         }
         else
            responseStr = responseRaw;

         InputSource is = new InputSource();

         is.setCharacterStream(new StringReader(responseStr));

         Document doc = db.parse(is);

         mserviceResponse = doc.getDocumentElement();
      }
      catch (ParserConfigurationException ex)
      {
         Log.e("HttpsResultHandler", "ParserConfigurationException");
      }
      catch (IOException ex)
      {
         Log.e("HttpsResultHandler", "IOException");
      }
      catch (SAXException ex)
      {
         Log.e("HttpsResultHandler", "SAXException");
      }

      return (mserviceResponse);
   }
}

/**********************************************************************************************************************/
