package com.gartatia.utils.xml;

import com.gartatia.common.exception.MitchellException;
import com.gartatia.schemas.EnvelopeBodyType;
import com.gartatia.schemas.MitchellEnvelopeDocument;
import com.gartatia.schemas.MitchellEnvelopeType;

import java.util.HashMap;

import org.apache.xmlbeans.XmlObject;

/**
 * The Mitchell Envelope Helper interface. Used to access, manipulate,
 * and create the generic container used to hold Xml data from Mitchell APIs
 * during a communication between components in a Mitchell Integration.
 */
public interface MIEnvelopeHelper {

	/**
     * Returns the XmlBeans Document object that encapsulates the MitchellEnvelope Xml data.
     *
     * @return the <code>MitchellEnvelopeDocument</code> object.
     */
    public MitchellEnvelopeDocument getDoc();
    
    /**
     * Returns the XmlBeans object that provides the internal representation for the MitchellEnvelope Xml data.
     *
     * @return the <code>MitchellEnvelopeType</code> object.
     */
    public MitchellEnvelopeType getEnvelope();
    
	/**
	 * Method to add a new MitchellEnvelope body to the collection of bodies
	 * of the message envelope.
	 *
	 * @param bodyname the name of the new body
	 * @param payload <code>XmlObject</code> subclass XmlBeans object holding the Xml contents
	 * @param mitchellDocumentType the Mitchell document type recorded in the body metadata
	 *
	 * @return the <code>EnvelopeBodyType</code> object.
	 */	
	public EnvelopeBodyType addNewEnvelopeBody(String bodyname, XmlObject payload, String mitchellDocumentType);
	
	/**
	 * Method to replace the embedded document content of the specified MitchellEnvelope body 
	 * with the provided <code>XmlObject</code><br>
	 * The caller is responsible for obtaining the provided XmlObject.
	 * 
	 * @param body the body to operate on
	 * @param payload the new Xml payload
	 */
	public void updateEnvelopeBodyContent(EnvelopeBodyType body, XmlObject payload);
	
	
	/**
     * Deletes the default body in the MitchellEnvelope Xml.
     */
    public boolean deleteEnvelopeBody();
    
    /**
     * Deletes the specified body from the MitchellEnvelope Xml.
     */
    public boolean deleteEnvelopeBody(String bodyName);

    /**
     * Method to delete all the bodies in the MitchellEnvelope Xml.
     */
    public boolean deleteEnvelopeBodies();
    
	/**
     * Returns the EnvelopeBodyType for default body in the MitchellEnvelope Xml.
     *
     * @see     com.gartatia.schemas.MitchellEnvelopeType#getEnvelopeBodies
     * @see     com.gartatia.schemas.EnvelopeBodyType#isSetPrimary
     * @see     com.gartatia.schemas.EnvelopeBodyType#getPrimary
     * @return  the <code>EnvelopeBodyType</code> representing default body of the MitchellEnvelope Xml.
     */
    public EnvelopeBodyType getEnvelopeBody();

    /**
     * Returns the specified body in the MitchellEnvelope Xml.
     *
     * @param   bodyName the body name to match
     * @see     com.gartatia.schemas.MitchellEnvelopeType#getEnvelopeBodies
     * @return  the <code>EnvelopeBodyType</code> object.
     */
    public EnvelopeBodyType getEnvelopeBody(String bodyName);
    
    /**
     * Returns all the bodies in the MitchellEnvelope Xml.
     *
     * @see     com.gartatia.schemas.MitchellEnvelopeType#getEnvelopeBodies
     * @return  the <code>HashMap</code> containing all the bodies keyed by body name
     */
    public HashMap getEnvelopeBodies();
    
    /**
     * Method to extract the embedded document out of the specified <CODE>EnvelopeBodyType</CODE> as a String<br>
     * The caller can optionally use the getXmlBeanClassname() method on the <CODE>EnvelopeBodyMetadataType</CODE> of
     * the EnvelopeBody to statically (ie at compile time) determine the correct XmlBeans class to convert to
     * 
     * @see     com.gartatia.schemas.EnvelopeBodyType#getContentArray
     * @param   body the body to operate on
     * @return  the embedded document as a <code>String</code>
     * @throws com.gartatia.common.exception.MitchellException
     */
    public String getEnvelopeBodyContentAsString(EnvelopeBodyType body) throws MitchellException;

    /**
     * Method to extract the embedded document out of the specified <CODE>EnvelopeBodyType</CODE><br>
     * Currently returns an XmlObject, caller is responsible for casting return value to the appropriate
     * XmlBean instance<br>
     * NOTE: Consider using the String variant of this method.
     * 
     * @see     com.gartatia.schemas.EnvelopeBodyType#getContentArray
     * @param   body the body to operate on
     * @return  the <code>XmlObject</code> object, suitable for casting to the appropriate XmlBeans instance 
     * @throws com.gartatia.common.exception.MitchellException
     */
    public XmlObject getEnvelopeBodyContentAsXmlBean(EnvelopeBodyType body) throws MitchellException;

    /**
     * Method to extract the embedded document out of the specified <CODE>EnvelopeBodyType</CODE><br>
     * Currently returns an XmlObject, caller is responsible for casting return value to the appropriate
     * XmlBean instance<br>
     * NOTE: Consider using the String variant of this method.
     * 
     * @see     com.gartatia.schemas.EnvelopeBodyType#getContentArray
     * @param   body the body to operate on
     * @param   factoryClass the XmlBeans factory class used to create the instance
     * @return  the <code>XmlObject</code> object, suitable for casting to the appropriate XmlBeans instance 
     * @throws com.gartatia.common.exception.MitchellException
     */
    public XmlObject getEnvelopeBodyContentAsXmlBean(EnvelopeBodyType body, Class factoryClass) throws MitchellException;

	/**
	 * Method to add a NVPair to the message envelope context.
	 * 
	 * @param name the NVPair name.
	 * @param value the NVPair value.
	 */
	public void addEnvelopeContextNVPair(String name, String value);
	
	/**
	 * Method to add a NVPair to the message envelope context.
	 * 
	 * @param name the NVPair name.
	 * @param valueArray the NVPair values.
	 */
	public void addEnvelopeContextNVPair(String name, String[] valueArray);

	/**
	 * Method to delete all NVPairs from the context.
	 */
	public void deleteEnvelopeContextNVPairs();

	/**
	 * Method to delete a NVPair from the context.
	 * 
	 * @param name the NVPair name.
	 */
	public void deleteEnvelopeContextNVPair(String name);

	/**
	 * Method to get the value of the specified context NVPair.
	 * 
	 * @param name the NVPair name.
	 * @return <code>String</code> value corresponding to the specified envelope context NVPair.
	 */
	public String getEnvelopeContextNVPairValue(String name);
	
	/**
	 * Method to get the values of the specified context NVPair.
	 * 
	 * @param name the NVPair name.
	 * @return <code>String</code> values corresponding to the specified envelope context NVPair.
	 */
	public String[] getEnvelopeContextNVPairValues(String name);

	/**
	 * Method to get a <code>HashMap</code> holding a collection of all name/value pairs from the context of the MitchellEnvelope Xml.
	 * 
	 * @return <code>HashMap</code> containing all the name/value pairs from the context of the MitchellEnvelope Xml.
	 */
	public HashMap getEnvelopeContextNVPairs();
}
