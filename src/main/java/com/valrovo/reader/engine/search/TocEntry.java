/*
 * Reads a table of contents from an encrypted XML file. loadToc decrypts the file into memory,
 * parses it and builds one TocEntry from each toc element found at any depth, in document order.
 * Each entry takes its type, title, start and end from its direct child elements, and the title is
 * passed through TitleDecoder. getLevel then turns the type into a heading depth.
 */
package com.valrovo.reader.engine.search;

import com.valrovo.reader.engine.search.crypto.Decryptor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class TocEntry {

	public String type;
	public String title;
    public int start;
    public int end;

    /**
     * Tag names match case-sensitively. A missing child leaves type or title null and start or end
     * 0, and a repeated child overwrites the earlier value.
     */
    private TocEntry(Node node)
    {
    	NodeList childs = node.getChildNodes();
        for(int i=0;i<childs.getLength();i++)
        {
        	Node item = childs.item(i);
        	if (item.getNodeType() == Node.ELEMENT_NODE)
        	{
        		Element e = (Element) item;
	        	if("type".equals(e.getTagName()))
	            {
	            	type = e.getTextContent();
	            }
        		else if("title".equals(e.getTagName()))
	            {
	            	title = TitleDecoder.decode(e.getTextContent());
	            }
	            else if("start".equals(e.getTagName()))
	            {
	            	// An empty or non-numeric value throws NumberFormatException, which loadToc
	            	// does not catch.
	            	start = Integer.parseInt(e.getTextContent());
	            }
	            else if("end".equals(e.getTagName()))
	            {
	            	end = Integer.parseInt(e.getTextContent());
	            }
        	}
        }
    }
    
    
    public static ArrayList loadToc(String path) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ParserConfigurationException, SAXException
    {
        Decryptor decryptor = new Decryptor("DECRYPTION_KEY_PLACEHOLDER".getBytes());

        // The whole decrypted file is held as one byte array before parsing.
        byte[] content = decryptor.decryptFile(path);

        ByteArrayInputStream is = new ByteArrayInputStream(content);
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        try {
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ignored) {
            // not every parser supports these features
        }
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.parse(is);
        doc.getDocumentElement().normalize();
        ArrayList result = new ArrayList();

        // A file with no toc elements gives an empty list.
        NodeList nList = doc.getElementsByTagName("toc");
        for (int temp = 0; temp < nList.getLength(); temp++) {
            Node nNode = nList.item(temp);
            result.add(new TocEntry(nNode));
        }

        return result;
    }

    

    public final int getLevel() {
    	int typeLevel;
    	try
    	{
    		// Removes every h or H and parses the rest, so "h2" and "H2" give 2 and "h1h" gives 1.
    		// Anything else, such as "p" or a null type, lands in the catch and gives 0.
    		typeLevel = Integer.parseInt(type.replaceAll("[hH]", ""));
    		System.out.println("##### typeLevel : " + typeLevel);
    	}
    	catch(Exception e)
    	{
    		typeLevel = 0;
    	}
    	
    	return typeLevel;
    }



    /**
     * Fields that were never set print as "null", and start and end print as 0.
     */
    final public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("[TocNode]").
                append(" type: ").append(type).
                append(" title: ").append(title).
                append(" start: ").append(start).
                append(" end: ").append(end);

        return sb.toString();
    }
}
