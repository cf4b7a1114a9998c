package com.gartatia.utils.xml;

import com.cieca.bms.AssignmentAddRqDocument;
import com.gartatia.schemas.EnvelopeBodyMetadataType;
import com.gartatia.schemas.EnvelopeBodyType;
import com.gartatia.schemas.MitchellEnvelopeDocument;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Logger;

import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

/**
 * This simple demo program illustrates the basic usage of the MitchellEnvelope Schema.<br>
 * The demoCreateEnvelope method creates a MitchellEnvelope from scratch and logs the results.<br>
 * The demoLoadEnvelope method loads a MitchellEnvelope supplied by the user and logs the results.
 * The user can supply a CIECA BMS Assignment envelope to see the dynamic XmlBeans processing in action. 
 */
public class MitchellEnvelopeDemo {
	
	/** Class name, also used as the logger name **/
	public static final String CLASSNAME = "com.gartatia.utils.xml.MitchellEnvelopeDemo";
    private static Logger logger = Logger.getLogger(CLASSNAME);
    
    /** Static definition of content wrapping Xml tag **/
    private static final String CONTENTWRAPPER_TAG = "ContentString";
    
    /** 
     * Helper method to wrap given Xml tag in angle brackets forming the open tag
     * String result includes the open and close angle brackets 
     *
     * @param xmlTag, String, specifies the Xml tag to enclose
     * @return String
     */
    private String openTag(String xmlTag) {
    	
    	// The tag name is inserted as given, so it must already be a valid Xml name.
    	return "<"+xmlTag+">";
    }

    /** 
     * Helper method to wrap given Xml tag in angle brackets forming the close tag
     * String result includes the open and close angle brackets 
     *
     * @param xmlTag, String, specifies the Xml tag to enclose
     * @return String
     */
    private String closeTag(String xmlTag) {
    	
    	return "</"+xmlTag+">";
    }

    /** 
     * Helper method to wrap given Xml content in CDATA block
     * String result includes the open and close brackets 
     *
     * @param value, String, specifies the content to enclose
     * @return String
     */
    private String cdataWrapper(String value) {
    	
    	return "<![CDATA["+value+"]]>";
    }
    
    /**
     * Helper method to validate the Xml data containted in the supplied XmlBeans XmlObject.<br>
     * Error Array used to capture any schema validation errors that may occur.
     * 
     * @param XmlObject, the XmlBeans instance to validate 
     * @return boolean true if valid, otherwise false
     */
    private boolean validate(XmlObject doc) {
    	
    	boolean retval = false;
        XmlOptions xmloptions = new XmlOptions();
        ArrayList arraylist = new ArrayList();
        // Validation errors go into this list rather than being thrown. A false result comes back
        // with the reasons logged as warnings only.
        xmloptions.setErrorListener(arraylist);
        retval = doc.validate(xmloptions);
        
        Iterator iter = arraylist.iterator();
        while (iter.hasNext())
            logger.warning("Schema Validation Error:"+(iter.next()).toString());        
    	
    	return retval;
    }
    
	/* Create Flow Demo method */
	public void demoCreateEnvelope() throws Exception {
		
		MitchellEnvelopeHelper		helper = null;
		MitchellEnvelopeDocument	doc = null;

	    logger.info("*********************** Create Mitchell Envelope ***********************");
		helper = MitchellEnvelopeHelper.newInstance();

		logger.info("******************** Add various NVPairs to Context ********************");
		helper.addEnvelopeContextNVPair("Foo", "Value1");
		helper.addEnvelopeContextNVPair("Bar", "Value2");
		helper.addEnvelopeContextNVPair("Foobar", new String[]{"Value1", "Value2"});

	    logger.info("****************** Retrieve NVPair value from Context *******************");
	    String value = helper.getEnvelopeContextNVPairValue("Foo");
	    logger.info("Value for Context NVPair [Foo] is:\n"+value);
	    value = helper.getEnvelopeContextNVPairValue("Bar");
	    logger.info("Value for Context NVPair [Bar] is:\n"+value);
	    value = helper.getEnvelopeContextNVPairValue("Foobar");
	    logger.info("Value for Context NVPair [Foobar] is:\n"+value);
	    String[] valueArray = helper.getEnvelopeContextNVPairValues("Foobar");
	    logger.info("Value(s) for Context NVPair [Foobar] are:\n"+catenateStringArray(valueArray));
	    
	    StringBuffer buffer = new StringBuffer();
	    buffer.append("A simple string should be wrapped in Xml tags.");
	    buffer.append("\n");
	    buffer.append("Without wrapping tags, the resultant Xml document will have schema validation errors");
	    buffer.append("\n");
	    buffer.append("Remember to use CDATA or you could run into problems with special characters like & and <");
	    buffer.append("\n");
	    String contentString = buffer.toString();
	    // The text is wrapped in a single element because parse needs one well-formed root. The
	    // CDATA block keeps & and < literal, so the text must not contain "]]>", which would end
	    // the block early.
	    XmlObject content = XmlObject.Factory.parse(openTag(CONTENTWRAPPER_TAG)+cdataWrapper(contentString)+closeTag(CONTENTWRAPPER_TAG));
	    // The third argument is recorded in the body metadata as the Mitchell document type. The
	    // XmlBeans class name is taken from the content's own class.
	    helper.addNewEnvelopeBody("Foobar", content, "MITCHELL_FOOBAR_DOCUMENT");
	    
	    doc = helper.getDoc();
	    logger.info("New envelope document is "+((validate(doc)) ? "valid" : "invalid"));
	    logger.fine("Created MitchellEnvelope XmlBean\n"+doc.toString());
	}

	/* The demoLoadEnvelope method attempts to load a MitchellEnvelope supplied by the user.
	 * If this envelope holds a CIECA-BMS Assignment document it will be processed dynamically
	 * to extract Claim Number as an example of extracting data for routing purposes */
	public void demoLoadEnvelope(File inputFile) throws Exception {
		
		MitchellEnvelopeDocument	doc = null;
		AssignmentAddRqDocument		assignDoc = null;
		EnvelopeBodyType			envelopeBody = null;
		String						contentString = null;

	    logger.info("********************** Load Mitchell Envelope **************************");
		doc = MitchellEnvelopeDocument.Factory.parse(inputFile);
	    logger.info("Successfully loaded envelope document from file ["+inputFile.getAbsolutePath()+"]");
	    logger.info("Loaded envelope document is "+((validate(doc)) ? "valid" : "invalid"));
	    logger.fine("Loaded MitchellEnvelope XmlBean\n"+doc.toString());

	    MitchellEnvelopeHelper envelopeHelper = new MitchellEnvelopeHelper(doc);
	    logger.info("***** Extract MitchellEnvelope Context NVPair values via HashMap *******");
	    HashMap contextNVPairs = envelopeHelper.getEnvelopeContextNVPairs();
	    logger.info("There are "+contextNVPairs.size()+" name value pairs in the context");
	    Set keys = contextNVPairs.keySet();
	    Iterator iter = keys.iterator();
	    String nvpname = null;
	    String[] valueArray = null;
	    while (iter.hasNext()) {
	    	nvpname = (String)iter.next();
	    	// Context values are read back as String[], even for pairs added with a single value.
	    	valueArray = (String[])contextNVPairs.get(nvpname);
	    	logger.info("Value(s) for Context NVPair ["+nvpname+"] are:\n"+catenateStringArray(valueArray));
	    }

	    logger.info("************ Extract MitchellEnvelope default body metadata ************");
	    envelopeBody = envelopeHelper.getEnvelopeBody();
	    EnvelopeBodyMetadataType metadata = envelopeBody.getMetadata();
	    logger.fine("Envelope Body Metadata\n"+metadata.toString());
	    String xmlbeanClassname = metadata.getXmlBeanClassname();
	    
	    logger.info("************* Extract MitchellEnvelope default body content ************");
	    contentString = envelopeHelper.getEnvelopeBodyContentAsString(envelopeBody);
	    // With no content, everything below is skipped, including the update and the deletions.
	    if (contentString != null) {

		    logger.info("************ Load Embedded Document into XmlBeans Staticly *************");
			// DISCLAIMER:  Obvious flaw:  Careful, it's looking for an assignment here - you must be
		    // sure that the document really is what this is expecting - for demo purposes, don't care
		    if ((xmlbeanClassname==null) || (xmlbeanClassname.equals(AssignmentAddRqDocument.class.getName()))) {
			    
			    assignDoc = AssignmentAddRqDocument.Factory.parse(contentString);
				logger.info("Successfully loaded CIECA Assignment XmlBeans from embedded document statically");
			    logger.info("Embedded document is "+((validate(assignDoc)) ? "valid" : "invalid"));
	
			    String claimNum = assignDoc.getAssignmentAddRq().getClaimInfo().getClaimNum();
			    logger.info("Assignment Claim Number: ["+claimNum+"]");
	
			    logger.fine("CIECA BMS Assignment XmlBean\n"+assignDoc.toString());
		    } else {
		    	logger.warning("xmlbeanClassname ["+xmlbeanClassname+"] does not match AssignmentAddRq, skipping static XmlBean demo");
		    }

		    logger.info("********** Load Embedded Document into XmlBeans Dynamically ************");
		    XmlObject xmlbeanDoc = envelopeHelper.getEnvelopeBodyContentAsXmlBean(envelopeBody, AssignmentAddRqDocument.Factory.class);
			logger.info("Successfully loaded xmlbeans from embedded document dynamically");
		    logger.info("Embedded document is "+((validate(xmlbeanDoc)) ? "valid" : "invalid"));
		    MitchellEnvelopeHelper helper = new MitchellEnvelopeHelper(doc);
		    // The dynamic load always uses the AssignmentAddRqDocument factory, whatever the body
		    // metadata names. If the body holds another document type, this cast throws
		    // ClassCastException, which main catches and logs.
		    assignDoc = (AssignmentAddRqDocument)xmlbeanDoc;
		    String claimNum = assignDoc.getAssignmentAddRq().getClaimInfo().getClaimNum();
		    logger.info("Assignment Claim Number: ["+claimNum+"]");

		    // Change the claim number and write the updated document back into the default body
		    logger.info("********** Update content via xmlbeans ************");
		    assignDoc.getAssignmentAddRq().getClaimInfo().setClaimNum(claimNum+"_Updated");
		    // setClaimNum changed only assignDoc. This call writes it back into the default body,
		    // and doc is logged afterwards as the updated envelope.
		    helper.updateEnvelopeBodyContent(helper.getEnvelopeBody(), assignDoc);
		    logger.fine("\n\nUpdated Envelope\n"+doc.toString());

		    // Delete the bodies and NVPairs to exercise those methods
		    logger.info("********** Delete Envelope Body & NVPair methods ************");
		    HashMap hm = helper.getEnvelopeBodies();
		    logger.info("Envelope has "+hm.size()+" EnvelopeBody elements");
		    // Body counts are logged before and after, so the log shows the default body being
		    // removed.
		    helper.deleteEnvelopeBody();
		    hm = helper.getEnvelopeBodies();
		    logger.info("Envelope now has "+hm.size()+" EnvelopeBody elements");
		    helper.deleteEnvelopeBodies();
		    // One pair is removed by name before all pairs are cleared, so both delete methods run
		    // and are logged.
		    helper.deleteEnvelopeContextNVPair("Timestamp");
		    logger.fine("\n\nEnvelope (all bodies deleted)\n"+doc.toString());
		    helper.deleteEnvelopeContextNVPairs();
		    logger.fine("\n\nEnvelope (all nvpairs deleted)\n"+doc.toString());

	    } else {
		    logger.warning("Unable to extract content from EnvelopeBody, is it missing?");
	    }
	}
	
	private String catenateStringArray(String[] valueArray) {

		StringBuffer buffer = new StringBuffer();
		// Values are joined with a newline between them and none after the last. An empty array
		// gives "", and a null array throws NullPointerException.
		for (int i = 0 ; i < valueArray.length ; i++)  {
			buffer.append(valueArray[i]);
			if (i+1 < valueArray.length)
				buffer.append("\n");
		}
		return buffer.toString();
	}
	
    public static void main(String args[]) {
        
        // Exactly one argument, the envelope file, is accepted.
        if (args.length < 1 || args.length > 1) {
            System.err.println("Error.  Invalid number of arguments\n");
            System.err.println("Usage: "+CLASSNAME+" <FileName>");
            System.err.println("\tFilename: name of MitchellEnvelope Xml file, REQUIRED");
        } else {
            try {
            	MitchellEnvelopeDemo test = new MitchellEnvelopeDemo();
            	// The create demo needs no input and runs before the file is checked.
            	test.demoCreateEnvelope();
            	File inputFile = new File(args[0]);
            	// The load demo runs only if the file exists and is readable. Otherwise only the
            	// create demo's output is produced.
            	if (inputFile.exists() && inputFile.canRead())
            		test.demoLoadEnvelope(new File(args[0]));
            	else
            		System.err.println("Error: Specified input file ["+inputFile.getAbsolutePath()+"] does not exist or is not readable, unable to demo loading");
            }
            catch(Exception e) {
                // An exception from either demo ends the run. If creation fails, no load is
                // attempted.
                logger.severe("Exception caught: "+e.toString());
                e.printStackTrace(System.err);
            }
        }
    }
}
