/*
 * Reads a configuration XML node into maps of payment types, control questions and countries, a
 * list of booking type codes and three strings. load resets all of this state and then dispatches
 * on the element name of each direct child. parseNodes turns element children into
 * code-to-display-name entries. The getters return the live collections, so a later load call
 * changes what callers already hold.
 */
package de.norlalin.htd.android.lib.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class KvpConfig
{
	/**
	 * Raw maps keyed by element name. The value is the displayName attribute, or the element name
	 * again when the element has no attributes.
	 */
	private Map paymentTypes = new HashMap();
	private Map controlQuestions = new HashMap();
	private Map countries = new HashMap();
	private Vector bookingTypes =  new Vector();
	private String agbUrl = "";
	private String privacyUrl = "";
	private String abbreviation = "";

	public KvpConfig(Node xmlNode)
	{
		load(xmlNode);
	}

	public Map getPaymentTypes()
	{
		return paymentTypes;
	}

	public Map getControlQuestions()
	{
		return controlQuestions;
	}

	public Map getCountries()
	{
		return countries;
	}
	
	public Vector getBookingTypes()
	{
		return bookingTypes;
	}

	/**
	 * Clears everything first, so a repeated load replaces the old values instead of merging with
	 * them. The constructor goes through this method as well.
	 */
	public void load(Node xmlNode)
	{
		paymentTypes.clear();
		controlQuestions.clear();
		countries.clear();
		bookingTypes.clear();
		agbUrl = "";
		privacyUrl = "";
		abbreviation = "";
		
		if (xmlNode == null)
		{
			// A null node falls back to a built-in default: mode 0, four payment type elements,
			// three booking types, a terms URL and a privacy URL, with no control questions and no
			// countries.
			xmlNode = XmlUtil.parse("<kvpConfig><mode>0</mode><kmTypen><KM_DPA/><KM_REISEPASS/><KM_KREDITKARTE/><KM_EC/></kmTypen><bezTypen><BEZ_LEV/><BEZ_CREDITCARD/><BEZ_PREPAID/></bezTypen><agb>http://www.ticketportal.example/portals/web/x/region/agb.html</agb><ds>http://www.transit.example/de/Startseite/Interaktiv/Impressum#datenschutz</ds></kvpConfig>"); 
		}
		// Only direct children are examined. Text nodes and unknown element names match no branch
		// and are ignored.
		NodeList childNodes = xmlNode.getChildNodes();

		for (int i=0; i<childNodes.getLength(); i++)
		{
			if (childNodes.item(i).getNodeName().equals("kmTypen"))
			{
				paymentTypes.putAll(parseNodes(childNodes.item(i).getChildNodes()));
			}
			else if (childNodes.item(i).getNodeName().equals("kontrollFragen"))
			{
				controlQuestions.putAll(parseNodes(childNodes.item(i).getChildNodes()));
			}
			else if (childNodes.item(i).getNodeName().equals("countryList"))
			{
				countries.putAll(parseNodes(childNodes.item(i).getChildNodes()));
			}
			else if (childNodes.item(i).getNodeName().equals("bezTypen"))
			{
				// Booking types keep only the element names, in document order. Duplicates are
				// kept, and attributes are not read.
				NodeList childTypes = childNodes.item(i).getChildNodes();
				for (int j=0; j<childTypes.getLength(); j++)
				{
					if (childTypes.item(j).getNodeType() == Node.ELEMENT_NODE)
					{
						bookingTypes.add(childTypes.item(j).getNodeName());
					}					
				}
			}
			else if (childNodes.item(i).getNodeName().equals("agb"))
			{
				// Takes the value of the element's first child node, its text. The element must
				// therefore contain text. The same holds for "ds" and "abbr" below.
				agbUrl = childNodes.item(i).getChildNodes().item(0).getNodeValue();
			}
			else if (childNodes.item(i).getNodeName().equals("ds"))
			{
				privacyUrl = childNodes.item(i).getChildNodes().item(0).getNodeValue();
			}
			else if (childNodes.item(i).getNodeName().equals("abbr"))
			{
				abbreviation = childNodes.item(i).getChildNodes().item(0).getNodeValue();
			}
		}
	}

	/**
	 * Skips non-element nodes. For example, <KM_EC displayName="Card"/> gives KM_EC→Card, and
	 * <KM_EC/> gives KM_EC→KM_EC. If an element name repeats, the later one overwrites the earlier
	 * in the map.
	 */
	public Map parseNodes(NodeList xmlNodes)
	{
		Map retMap = new HashMap();
		
		for (int i=0; i<xmlNodes.getLength(); i++)
		{
			if (xmlNodes.item(i).getNodeType() == Node.ELEMENT_NODE)
			{
				String code = xmlNodes.item(i).getNodeName();
				// Any attribute at all switches to the displayName lookup. An element whose
				// attributes do not include displayName therefore gets no value from getNamedItem.
				if( ( xmlNodes.item(i).getAttributes() != null ) && ( xmlNodes.item(i).getAttributes().getLength() > 0 )  )
				{	
					String displayName = xmlNodes.item(i).getAttributes().getNamedItem("displayName").getNodeValue();
					retMap.put(code, displayName);				
				}
				else
				{
					String codeName = xmlNodes.item(i).getNodeName();
					retMap.put(code, codeName);				
				}
			}
		}
		
		return retMap;
	}
}
