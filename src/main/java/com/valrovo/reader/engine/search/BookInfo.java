/*
 * Turns an XML byte array into a list of book records. parse2 builds a DOM and finds every
 * bookinfo element at any depth, in document order. It hands each one to the private constructor,
 * which copies the text of that element's direct title, author, year and booknumber children into
 * the public fields.
 */
package com.valrovo.reader.engine.search;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class BookInfo {

	public String title;
	public String author;
	public String year;
    public int bookNumber;
    
    /**
     * Only direct element children are read, and tag names match case-sensitively. A missing child
     * leaves its field null or 0, and a repeated child overwrites the earlier value.
     */
    private BookInfo(Node node)
    {
    	NodeList childs = node.getChildNodes();
        for(int i=0;i<childs.getLength();i++)
        {
        	Node item = childs.item(i);
        	if (item.getNodeType() == Node.ELEMENT_NODE)
        	{
        		Element e = (Element) item;
	        	if("title".equals(e.getTagName()))
	            {
	            	title = e.getTextContent(); 
	            }
	            else if("author".equals(e.getTagName()))
	            {
	            	author = e.getTextContent();
	            }
	            else if("year".equals(e.getTagName()))
	            {
	            	year = e.getTextContent();
	            }
                else if("booknumber".equals(e.getTagName()))
                {
            	  // An empty or non-numeric booknumber throws NumberFormatException, which is
            	  // unchecked and escapes parse2.
            	  bookNumber = Integer.parseInt(e.getTextContent());
                }
        	}
        }
    }
    
    /**
     * Returns a raw list of BookInfo. A malformed document throws SAXException before any record
     * is built, and a document with no bookinfo elements gives an empty list.
     */
    public static ArrayList parse2(byte[] content) throws IOException, ParserConfigurationException, SAXException
    {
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
        
        NodeList nList = doc.getElementsByTagName("bookinfo");
        for (int temp = 0; temp < nList.getLength(); temp++) {
        	Node nNode = nList.item(temp);
        	result.add(new BookInfo(nNode));
        }
        
        return result;
    }

    /**
     * Fields that were never set print as "null", and bookNumber prints as 0.
     */
    final public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("[TocNode] ").
                append(" title: ").append(title).
                append(" author: ").append(author).
                append(" year: ").append(year).
                append(" bookNumber: ").append(bookNumber);

        return sb.toString();
    }
}
