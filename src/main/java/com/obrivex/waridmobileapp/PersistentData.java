/*
 * Keeps app settings in a private XML file named appdata. The file has a RegisterData root holding
 * data elements, each with a name attribute and one value child. createData writes a default file
 * with empty phone, pin, token and subtype entries. getDataField reads a value with a pull parser,
 * and updateDataField edits one through DOM and rewrites the whole file. Only names already in the
 * file can be read or updated, so createData must run before the others.
 */
package com.obrivex.waridmobileapp;

import android.content.Context;
import android.util.Xml;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class PersistentData {

	/**
	 * force true always overwrites the file with empty values, dropping stored entries; false
	 * writes the file only when it is missing.
	 */
	public static void createData(Context context, Boolean force) throws IllegalArgumentException, IllegalStateException, IOException {
		if (force) createDefaultDataset(context);
		else createData(context);
	}

	public static void createData(Context context) throws IllegalArgumentException, IllegalStateException, IOException {
		if (!isDataFileExists(context))
			createDefaultDataset(context);	
	}

	/**
	 * Walks the data elements in order and stops at the first whose name matches. It returns an
	 * empty string when no name matches or when reading fails, and a failure also shows a toast.
	 * Example: for token, the phone and pin entries are skipped and the token value is returned.
	 */
	public static String getDataField(Context context, String dataFieldName) {
		FileInputStream fis;
		String val="";
		try {

			fis= context.openFileInput("appdata");
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(fis,null);
			parser.next();
			parser.require(XmlPullParser.START_TAG, null, "RegisterData");
			String attrib;

			while (parser.next()!=XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) continue;
				parser.require(XmlPullParser.START_TAG, null, "data");
				attrib = parser.getAttributeValue(null, "name");
				parser.nextTag();
				parser.require(XmlPullParser.START_TAG, null, "value");
				val = parser.nextText();

				if (parser.getEventType() != XmlPullParser.END_TAG)
					parser.next();

				if (attrib.equals(dataFieldName))
					break;			
				val = "";	//reset when not matched
				// Steps past the closing value and data tags, so the loop's next() lands on the
				// next data element or on the closing RegisterData tag, which ends the loop.
				parser.require(XmlPullParser.END_TAG, null, "value");
				parser.nextTag();
				parser.require(XmlPullParser.END_TAG, null, "data");

			}
			fis.close();
			return val;
		} catch (Exception e) {
			Toast.makeText(context, "getdatafield: " + e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
		return val;
	}

	/**
	 * Returns 0 when the named entry was found and the file rewritten. It returns -1 when the name
	 * is absent or any step throws before the write finishes, and errors also show a toast.
	 */
	public static int updateDataField(Context context, String dataFieldName, String val) {
		FileInputStream fis;
		FileOutputStream fos;
		Boolean notFound=true;
		
		try {
			fis = context.openFileInput("appdata");

			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse (fis);
			fis.close();
		 
			NodeList listOfData = doc.getElementsByTagName("data");
		 
			for(int s=0; s<listOfData.getLength() && notFound;s++){
		 
				Node dataNode = listOfData.item(s);
				Node attrib = dataNode.getAttributes().getNamedItem("name");
				if(attrib != null && attrib.getNodeValue().equals(dataFieldName)){
					// Takes the data element's first child as its value element and replaces its
					// text.
					Node valNode = dataNode.getChildNodes().item(0);
					valNode.setTextContent(val);
					
					// write the content into xml file
					TransformerFactory transformerFactory = TransformerFactory.newInstance();
					Transformer transformer = transformerFactory.newTransformer();
					// MODE_PRIVATE truncates the file, and the transformer writes the whole edited
					// document back.
					fos = context.openFileOutput("appdata", Context.MODE_PRIVATE);
					StreamResult res = new StreamResult(fos);
					DOMSource src = new DOMSource(doc);
					transformer.transform(src, res);
					fos.close();
					notFound = false;
					break;
				}
			}
			 
		} catch (Exception e) {
			Toast.makeText(context, "putdatafield: " + e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
		return (notFound ? -1 : 0);
	}

	/*********
	 * PRIVATE METHODS
	 * 
	 ********/

	private static Boolean isDataFileExists (Context context) {
		// Checks only the files in this app's private storage.
		String[] dataFiles = context.fileList();
		List<String> files = Arrays.asList(dataFiles);
		return files.contains("appdata");
	}

	private static String createEmptyDataSet() throws IllegalArgumentException, IllegalStateException, IOException
	{
		// Builds the default document in memory: four data entries with empty value elements, in
		// the order phone, pin, token, subtype.
		XmlSerializer xmlSerializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		xmlSerializer.setOutput(writer);
		xmlSerializer.startDocument("UTF-8", true);
		xmlSerializer.startTag("", "RegisterData");
		xmlSerializer.startTag("", "data");
		xmlSerializer.attribute("", "name", "phone");
		xmlSerializer.startTag("", "value");
		xmlSerializer.endTag("", "value");
		xmlSerializer.endTag("", "data");
		
		xmlSerializer.startTag("", "data");
		xmlSerializer.attribute("", "name", "pin");
		xmlSerializer.startTag("", "value");
		xmlSerializer.endTag("", "value");
		xmlSerializer.endTag("", "data");
		
		xmlSerializer.startTag("", "data");
		xmlSerializer.attribute("", "name", "token");
		xmlSerializer.startTag("", "value");
		xmlSerializer.endTag("", "value");
		xmlSerializer.endTag("", "data");
		
		xmlSerializer.startTag("", "data");
		xmlSerializer.attribute("", "name", "subtype");
		xmlSerializer.startTag("", "value");
		xmlSerializer.endTag("", "value");
		xmlSerializer.endTag("", "data");
		xmlSerializer.endTag("", "RegisterData");
		xmlSerializer.endDocument();
		return writer.toString();
	}

	private static void createDefaultDataset(Context context) throws IllegalArgumentException, IllegalStateException, IOException {
		// Writes the default document, replacing any existing appdata file.
		String FILENAME = "appdata";
		String data = createEmptyDataSet();
		FileOutputStream fos = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
		fos.write(data.getBytes());
		fos.close();
	}

}
