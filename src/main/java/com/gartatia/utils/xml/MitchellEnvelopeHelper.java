package com.gartatia.utils.xml;

import com.gartatia.common.exception.MitchellException;
import com.gartatia.schemas.EnvelopeBodyContentType;
import com.gartatia.schemas.EnvelopeBodyMetadataType;
import com.gartatia.schemas.EnvelopeBodyType;
import com.gartatia.schemas.EnvelopeContextType;
import com.gartatia.schemas.MitchellEnvelopeDocument;
import com.gartatia.schemas.MitchellEnvelopeType;
import com.gartatia.schemas.NameValuePairType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;

/**
 * Wraps a MitchellEnvelopeDocument. It manages bodies keyed by unique identifiers, each storing
 * its content and the XmlBeans interface name used to reparse that content. It also manages
 * envelope context name/value pairs.
 */
public final class MitchellEnvelopeHelper implements MIEnvelopeHelper {
    public static final String CLASSNAME = "com.gartatia.utils.xml.MitchellEnvelopeHelper";

    /**
     * Nested class suffix that turns a generated interface name into the binary name of its
     * Factory class.
     */
    private static final String XMLBEAN_FACTORY_NESTEDCLASS_CLASSNAME =
        "$Factory";
    private static final String XMLBEAN_IMPL_CLASSNAME_SUFFIX = "Impl";
    private static final String XMLBEAN_FACTORY_NESTEDCLASS_PARSEMETHODNAME =
        "parse";
    private static final String MITCHELLENVELOPE_VERSION = "1.0";

    //Members
    private MitchellEnvelopeDocument doc = null;
    private MitchellEnvelopeType envelope = null;

    /**
     * Stored as XmlBeanClassname when no interface name can be derived from the content's class.
     */
    private static final String UNKNOWN_CLASS = "UNKNOWN";

    private static Logger logger =
        Logger.getLogger("com.gartatia.utils.xml.MitchellEnvelopeHelper");

    /**
     * Only an exact match with 1.0 is supported. Other versions are logged at FINE, and the caller
     * decides what to do.
     */
    public static boolean isSupportedMitchellEnvelopeVersion(String version) {
        boolean retval = false;

        if (version.equals(MITCHELLENVELOPE_VERSION)) {
            retval = true;
        } else {
            if (logger.isLoggable(Level.FINE)) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("Versions of class [");
                buffer.append(MitchellEnvelopeDocument.class.getName());
                buffer.append("] supported by ");
                buffer.append(MitchellEnvelopeHelper.CLASSNAME);
                buffer.append(":\n\t");
                buffer.append(MitchellEnvelopeDocument.class.getName());
                buffer.append(": version ");
                buffer.append(MITCHELLENVELOPE_VERSION);
                logger.fine(buffer.toString());
            }
        }

        return retval;
    }

    /**
     * Sets the version to the supported value so the constructor does not log a warning for new
     * envelopes.
     */
    public static MitchellEnvelopeHelper newInstance() {
        //Create an empty data object
        MitchellEnvelopeDocument doc = MitchellEnvelopeDocument.Factory.newInstance();
        MitchellEnvelopeType envelope = doc.addNewMitchellEnvelope();
        envelope.setVersion(MitchellEnvelopeHelper.MITCHELLENVELOPE_VERSION);

        MitchellEnvelopeHelper retval = new MitchellEnvelopeHelper(doc);

        return retval;
    }

    /**
     * Holds the document and its root envelope. All later changes are made directly on this
     * document, not on a copy.
     */
    public MitchellEnvelopeHelper(MitchellEnvelopeDocument value) {
        //Populate members
        this.doc = value;
        this.envelope = value.getMitchellEnvelope();
        String envelopeVersion = envelope.getVersion();
        // An unsupported version is only logged as a warning. The helper still wraps and works on
        // the document.
        if (!MitchellEnvelopeHelper.isSupportedMitchellEnvelopeVersion(envelopeVersion)) {
            logger.warning("MitchellEnvelopeDocument version [" +
                envelopeVersion +
                "] is not explicitly supported by this version of MitchellEnvleopeHelper.");
        }
    }

    public MitchellEnvelopeDocument getDoc() {
        return doc;
    }

    public MitchellEnvelopeType getEnvelope() {
        return envelope;
    }

    public EnvelopeBodyType addNewEnvelopeBody(String identifier,
        XmlObject contentXmlObj, String mitchellDocumentType) {
        //Declare return variable
        EnvelopeBodyType retval = null;

        //Declare local variables
        EnvelopeBodyMetadataType metadata = null;
        EnvelopeBodyType body = null;
        EnvelopeBodyContentType content = null;
        String abstractClassname = null;

        //Check to see if EnvelopeBodyList currently exists, if not then add new one
        if (envelope.getEnvelopeBodyList() == null) {
            envelope.addNewEnvelopeBodyList();
            logger.fine("Added new EnvelopeBodyList");
        }

        //Check to see if identifier exists (is unique), if so fail, if not then continue
        if (getEnvelopeBody(identifier) == null) {
            //Add new bodylist entry
            body = envelope.getEnvelopeBodyList().addNewEnvelopeBody();

            metadata = body.addNewMetadata();

            metadata.setMitchellDocumentType(mitchellDocumentType);

            // The interface name is stored rather than the runtime Impl class name. That stored
            // name is what later selects the $Factory used to reparse the content.
            abstractClassname =
                    getXmlObjectAbstractClassname(contentXmlObj);

            metadata.setXmlBeanClassname(abstractClassname);

            //Load content into XmlBeans <any> structure
            content = body.addNewContent();
            // Content goes into an untyped holder. Only the stored classname lets it be read back
            // as its own type.
            content.set(contentXmlObj);

            metadata.setIdentifier(identifier);

            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Successfully added new EnvelopeBody to body list for identiifer [" +
                    identifier + "]");
            }

            retval = body;
        } else {
            IllegalStateException ise =
                    new IllegalStateException("EnvelopeBody already exists for identifier [" +
                    identifier +
                    "], identifier must be unique");
            logger.throwing(MitchellEnvelopeHelper.CLASSNAME,
                "addNewEnvelopeBody", ise);

            throw ise;
        }

        return retval;
    }

    public void updateEnvelopeBodyContent(EnvelopeBodyType envelopeBody,
        XmlObject contentXmlObj) {
        EnvelopeBodyMetadataType metadata = null;

        //Declare local variables
        EnvelopeBodyContentType content = null;
        String abstractClassname = null;
        String originalXmlBeanClassname = null;

        //Retrieve metadata
        metadata = envelopeBody.getMetadata();

        //Get identifier
        String identifier = metadata.getIdentifier();

        //Obtain classname for incoming XmlObject
        abstractClassname =
                getXmlObjectAbstractClassname(contentXmlObj);
        originalXmlBeanClassname = metadata.getXmlBeanClassname();

        // The new content must be of the same generated type as the stored XmlBeanClassname. That
        // keeps getEnvelopeBodyContentAsXmlBean(EnvelopeBodyType) able to load the body with the
        // stored factory. A mismatch throws IllegalStateException and leaves the body unchanged.
        if (abstractClassname.equals(originalXmlBeanClassname)) {
            //Set XmlBeans classname metadata
            metadata.setXmlBeanClassname(abstractClassname);

            //Load content into XmlBeans <any> structure
            content = envelopeBody.getContent();
            content.set(contentXmlObj);

            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Successfully updated content of EnvelopeBody for identiifer [" +
                    identifier + "]");
            }
        } else {
            IllegalStateException ise =
                    new IllegalStateException("XmlObject class for new content [" +
                    abstractClassname +
                    "] does not match class of MitchellEnvelope original XmlObject class [" +
                    originalXmlBeanClassname + "]");
            logger.throwing(MitchellEnvelopeHelper.CLASSNAME,
                "updateEnvelopeBodyContent", ise);

            throw ise;
        }
    }

    /**
     * Removes only the body at index 0. Any other bodies stay and a warning is logged. Returns
     * true only when something was removed.
     */
    public boolean deleteEnvelopeBody() {
        //Declare return variable and set default
        boolean retval = false;

        //If EnvelopeBodyArray has elements (non-null and length >= 1) then
        //delete first body element, otherwise log fine and return
        if (envelope.getEnvelopeBodyList() != null) {
            EnvelopeBodyType[] btarray = envelope.getEnvelopeBodyList()
                                                 .getEnvelopeBodyArray();

            if ((btarray != null) && (btarray.length >= 1)) {
                envelope.getEnvelopeBodyList().removeEnvelopeBody(0);
                retval = true;

                if (btarray.length > 1) {
                    logger.warning(
                        "Envelope has more than one body but only first body was deleted");
                }
            } else {
                logger.fine(
                    "EnvelopeBodyList does not contain any EnvelopeBody elements, nothing to do");
            }
        } else {
            logger.fine("EnvelopeBodyList is null, nothing to do");
        }

        return retval;
    }

    /**
     * Removes only the first body whose identifier equals the given one. Returns false when there
     * is no body list or no match.
     */
    public boolean deleteEnvelopeBody(String identifier) {
        //Declare return value and set default
        boolean retval = false;

        //Declare local variables
        String envelopeBodyIdentifier = null;

        //If EnvelopeBodyArray has elements (non-null and length >= 1) then
        //delete body element matching identifier, otherwise log fine and return
        if (envelope.getEnvelopeBodyList() != null) {
            EnvelopeBodyType[] btarray = envelope.getEnvelopeBodyList()
                                                 .getEnvelopeBodyArray();
            int i = 0;

            //Run through envelopeBodies, looking for a match on identifier
            boolean found = false;
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(
                    "Searching body list for EnvelopeBody matching identifier [" +
                    identifier + "]");
            }

            // found stops the loop right after the increment that follows the match. That is why
            // the removal below uses i - 1.
            for (i = 0; (i < btarray.length) && (!found); i++) {
                //Get value for identifier and compare to passed in identifier
                envelopeBodyIdentifier =
                        btarray[i].getMetadata().getIdentifier();
                if (envelopeBodyIdentifier.equals(identifier)) {
                    found = true;

                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine("Found EnvelopeBody matching identifier [" +
                            identifier +
                            "] in EnvelopeBodyList[" + i + "]");
                    }
                }
            }

            if (found) {
                //The loop increments i once more after the match
                envelope.getEnvelopeBodyList().removeEnvelopeBody(i - 1);
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Removed EnvelopeBody matching identifier [" +
                        identifier + "] in body list: index [" + (i - 1) + "]");
                }

                retval = true;
            } else {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine(
                        "Unable to find EnvelopeBody matching identifier [" +
                        identifier + "] in body list, nothing to do");
                }
            }
        } else {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(
                    "Body list is null, unable to find EnvelopeBody matching identifier [" +
                    identifier + "], nothing to do");
            }
        }

        return retval;
    }

    /**
     * Removes every body but keeps the EnvelopeBodyList element itself. Returns false when there
     * was nothing to remove.
     */
    public boolean deleteEnvelopeBodies() {
        //Declare return variable and set default
        boolean retval = false;

        //If EnvelopeBodyArray has elements (non-null and length >= 1) then
        //delete all body elements, otherwise log fine and return
        if (envelope.getEnvelopeBodyList() != null) {
            EnvelopeBodyType[] btarray = envelope.getEnvelopeBodyList()
                                                 .getEnvelopeBodyArray();

            if ((btarray != null) && (btarray.length >= 1)) {
                //Loop until array length = 0 by deleting body at index [0]
                for (int i = 0; i < btarray.length; i++) {
                    envelope.getEnvelopeBodyList().removeEnvelopeBody(0);
                }

                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Removed " + btarray.length +
                        " EnvelopeBody elements from MitchellEnvelope");
                }

                retval = true;
            } else {
                logger.fine("No EnvelopeBody elements to remove, nothing to do");
            }
        } else {
            logger.fine("EnvelopeBodyList is null, nothing to do");
        }

        return retval;
    }

    /**
     * Single-body accessor: returns the first body, or null when there is none. Extra bodies are
     * ignored apart from a warning.
     */
    public EnvelopeBodyType getEnvelopeBody() {
        //Declare return variable and set default
        EnvelopeBodyType retval = null;

        if (envelope.getEnvelopeBodyList() != null) {
            EnvelopeBodyType[] btarray = envelope.getEnvelopeBodyList()
                                                 .getEnvelopeBodyArray();

            if ((btarray != null) && (btarray.length >= 1)) {
                retval = btarray[0];

                if (btarray.length > 1) {
                    logger.warning(
                        "Envelope has more than one body but only first body was requested");
                }
            } else {
                logger.fine(
                    "EnvelopeBodyList does not contain any EnvelopeBody elements, returning null");
            }
        } else {
            logger.fine("EnvelopeBodyList is null, returning null");
        }

        return retval;
    }

    /**
     * Returns the first body whose identifier matches, or null. A null identifier never matches.
     */
    public EnvelopeBodyType getEnvelopeBody(String identifier) {
        //Declare local variables
        EnvelopeBodyType[] btarray = null;

        //Declare local variables
        String envelopeBodyIdentifier = null;

        //Declare return value and set default
        EnvelopeBodyType retval = null;

        //If EnvelopeBodyArray has elements (non-null and length >= 1) then
        //get body element matching identifier, otherwise log fine and return
        if (envelope.getEnvelopeBodyList() != null) {
            btarray = envelope.getEnvelopeBodyList().getEnvelopeBodyArray();

            //Run through envelopeBodies, looking for a match on identifier
            boolean found = false;
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(
                    "Searching body list for EnvelopeBody matching identifier [" +
                    identifier + "]");
            }

            for (int i = 0; (i < btarray.length) && (!found); i++) {
                //Get value for identifier and compare to passed in identifier
                envelopeBodyIdentifier =
                        btarray[i].getMetadata().getIdentifier();
                if (envelopeBodyIdentifier.equals(identifier)) {
                    found = true;

                    retval = btarray[i];

                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine("Found EnvelopeBody matching identifier [" +
                            identifier +
                            "] in EnvelopeBodyList[" + i + "]");
                    }
                }
            }

            if (!(found) && (logger.isLoggable(Level.FINE))) {
                logger.fine(
                    "Unable to find EnvelopeBody matching identifier [" +
                    identifier + "] in body list");
            }
        } else if (logger.isLoggable(Level.FINE)) {
            logger.fine(
                "Body list is null, unable to find EnvelopeBody matching identifier [" +
                identifier + "]");
        }

        return retval;
    }

    /**
     * Keys the map by body identifier. When identifiers repeat, the later body replaces the
     * earlier one. Returns null, not an empty map, when the envelope has no body list.
     */
    public HashMap getEnvelopeBodies() {
        //Declare local variables
        EnvelopeBodyType[] btarray = null;
        EnvelopeBodyType envelopeBody = null;

        //Declare return variable and set default
        HashMap retval = null;

        if (envelope.getEnvelopeBodyList() != null) {
            btarray = envelope.getEnvelopeBodyList().getEnvelopeBodyArray();
        }
        if (btarray != null) {
            retval = new HashMap();

            //Run through body array - add each entry to HashMap
            for (int i = 0; i < btarray.length; i++) {
                envelopeBody = btarray[i];

                //Add to HashMap
                retval.put(envelopeBody.getMetadata().getIdentifier(),
                    envelopeBody);

                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("Added EnvelopeBody for identifier [" +
                        envelopeBody.getMetadata().getIdentifier() +
                        "] to HashMap");
                }
            }

            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Added total of " + btarray.length +
                    " EnvelopeBody objects to HashMap");
            }
        } else {
            logger.warning("No EnvelopeBody objects found, returning null");
        }

        return retval;
    }

    /**
     * Returns the serialized content XML, or null when the body has no content. Any failure while
     * reading is rethrown as a MitchellException.
     */
    public String getEnvelopeBodyContentAsString(EnvelopeBodyType envelopeBody)
        throws MitchellException {
        //Declare return variable and default
        String retval = null;

        //Declare local variables
        EnvelopeBodyContentType content = null;
        XmlCursor cursor = null;
        MitchellException me = null;

        //Get the content representation of the actual document data
        try {
            content = envelopeBody.getContent();
            if (content != null) {
                retval = content.toString();
            } else {
                logger.warning(
                    "EnvelopeBody content is null, unable to extract content as string");
            }
        } catch (Exception e) {
            me = new MitchellException(MitchellEnvelopeHelper.CLASSNAME,
                    "getEnvelopeBodyContentAsString",
                    "Exception while reading EnvelopeBody content xml: " +
                    e.toString(), e);
            logger.throwing(MitchellEnvelopeHelper.CLASSNAME,
                "getEnvelopeBodyContentAsString", me);
            throw me;
        } finally {
            if (cursor != null) {
                cursor.dispose(); //Cheap operation - always dispose of cursor!
            }
        }

        return retval;
    }

    /**
     * Loads the body content as its typed XmlBean, using the XmlBeanClassname stored in the
     * metadata. A missing classname fails before any class loading.
     */
    public XmlObject getEnvelopeBodyContentAsXmlBean(EnvelopeBodyType envelopeBody)
        throws MitchellException {
        //Declare variable to hold class of newly loaded XmlBean class
        XmlObject retval = null;

        //Declare local variable
        EnvelopeBodyMetadataType metadata = null;
        String factoryClassname = null;
        MitchellException me = null;

        //Get the metadata for the EnvelopeBody
        metadata = envelopeBody.getMetadata();

        //Get the name of the XmlBean representation of the actual document data
        String xmlbeanClassname = metadata.getXmlBeanClassname();
        if (xmlbeanClassname == null) {
            me = new MitchellException(MitchellEnvelopeHelper.CLASSNAME,
                    "getEnvelopeBodyContentAsXmlBean",
                    "/MitchellEnvelope/EnvelopeBody/Metadata/XmlBeanClassname not populated, " +
                    "unable to determine XmlBeans class");
            logger.throwing(MitchellEnvelopeHelper.CLASSNAME,
                "getEnvelopeBodyContentAsXmlBean", me);
            throw me;
        }

        try {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("XmlBean Classname = [" + xmlbeanClassname + "]");
            }

            //Obtain class of XmlBean representation of the actual document data

            //There are cases in which the xmlbeanClassname may already be populated
            //with the "$Factory" nested class descriptor at the end but we only
            //want to append it if it is not there
            Class factoryClass = null;
            // Class.forName needs the binary name of the nested class, for example
            // a.b.QuoteDocument$Factory. The suffix is appended only once, so stored names with or
            // without it both work.
            if (xmlbeanClassname.endsWith(
                        MitchellEnvelopeHelper.XMLBEAN_FACTORY_NESTEDCLASS_CLASSNAME)) {
                factoryClassname = xmlbeanClassname;
            } else {
                //xmlbeanClassname does not have nested factory class name appended,
                //append it before attemtping to load XmlBeans factory class
                factoryClassname = xmlbeanClassname +
                    MitchellEnvelopeHelper.XMLBEAN_FACTORY_NESTEDCLASS_CLASSNAME;
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine(
                        "Appended Factory nested class specifier to classname = [" +
                        xmlbeanClassname + "]");
                }
            }

            // A missing class, including the UNKNOWN placeholder, throws here. The catch below
            // wraps it in a MitchellException.
            factoryClass = Class.forName(factoryClassname);
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Loaded XmlBean Factory class [" +
                    factoryClassname + "]");
            }

            retval = doGetEnvelopeBodyContentAsXmlBean(envelopeBody,
                    factoryClass);
        } catch (Exception e) {
            me = new MitchellException(MitchellEnvelopeHelper.CLASSNAME,
                    "getEnvelopeBodyContentAsXmlBean",
                    "Exception while loading EnvelopeBody into XmlBeans: " +
                    e.toString(), e);
            logger.throwing(MitchellEnvelopeHelper.CLASSNAME,
                "getEnvelopeBodyContentAsXmlBean", me);
            throw me;
        }

        return retval;
    }

    /**
     * The given class must have a public parse(String) method that returns an XmlObject, such as
     * an XmlBeans $Factory class. Otherwise the lookup, invocation or cast fails and is rethrown
     * as a MitchellException.
     */
    public XmlObject getEnvelopeBodyContentAsXmlBean(EnvelopeBodyType envelopeBody,
        Class factoryClass) throws MitchellException {
        //Declare variable to hold class of newly loaded XmlBean class
        XmlObject retval = null;

        //Declare local variable
        MitchellException me = null;

        try {
            //Invoke the parse(String) method of the passed in class when
            //loading the actual document data into the XmlObject returned to the caller
            retval = doGetEnvelopeBodyContentAsXmlBean(envelopeBody,
                    factoryClass);
        } catch (Exception e) {
            me = new MitchellException(MitchellEnvelopeHelper.CLASSNAME,
                    "getEnvelopeBodyContentAsXmlBean",
                    "Exception while attempting to load EnvelopeBody content into class [" +
                    factoryClass.getName() + "]: " + e.toString(), e);
            logger.throwing(MitchellEnvelopeHelper.CLASSNAME,
                "getEnvelopeBodyContentAsXmlBean", me);
            throw me;
        }

        return retval;
    }

    /**
     * Convenience form that stores a single value. Like the array form, it replaces any existing
     * values for the name.
     */
    public void addEnvelopeContextNVPair(String contextNVPairName,
        String contextNVPairValue) {
        String[] valueArray = new String[1];

        valueArray[0] = contextNVPairValue;

        this.addEnvelopeContextNVPair(contextNVPairName, valueArray);
    }

    public void addEnvelopeContextNVPair(String contextNVPairName,
        String[] contextNVPairValueArray) {
        //Declare local variables
        NameValuePairType nvp = null;
        NameValuePairType[] nvparray = null;
        //Retrieve envelope context
        EnvelopeContextType context = envelope.getEnvelopeContext();

        //Allocate context (if necessary) and retrieve array reference
        if (context == null) {
            context = envelope.addNewEnvelopeContext();
        }

        nvparray = context.getNameValuePairArray();

        //Check and see if value already exists
        boolean found = false;
        if (nvparray != null) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Searching existing NVPair array for NVPair matching name [" +
                    contextNVPairName + "]");
            }
            for (int i = 0; (i < nvparray.length) && !found; i++) {
                //Match points to the current Name/Value Pair in the document instance
                nvp = nvparray[i];
                if (nvp.getName().equals(contextNVPairName)) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine("Found NVPair for name [" +
                            contextNVPairName + "]");
                    }
                    found = true;
                }
            }
        }

        // Overwrite semantics: the first pair with this name is removed and a fresh pair is
        // appended with only the new values. The overwritten pair therefore moves to the end of
        // the context, and its old values are not kept.
        if (found) {
            if (logger.isLoggable(Level.INFO)) {
                logger.info("****Deleting  NVPair for name [" +
                    contextNVPairName + "] to overwrite");
            }
            // This runs before addNewNameValuePair so that the lookup in
            // deleteEnvelopeContextNVPair cannot match the new pair.
            deleteEnvelopeContextNVPair(contextNVPairName);

            if (logger.isLoggable(Level.INFO)) {
                logger.info("***Adding  NVPair for name [" +
                    contextNVPairName + "] to overwrite");
            }
            nvp = context.addNewNameValuePair();
            nvp.setName(contextNVPairName);
        } else {
            if (logger.isLoggable(Level.INFO)) {
                logger.fine("NameValuePair for name [" + contextNVPairName +
                    "] not found, adding new NVPair");
            }
            nvp = context.addNewNameValuePair();
            nvp.setName(contextNVPairName);
        }

        //Add passed in value to the NameValuePair element
        for (int j = 0; j < contextNVPairValueArray.length; j++) {
            nvp.addValue(contextNVPairValueArray[j]);
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Added " + contextNVPairValueArray.length +
                " values to NVPair for name [" + contextNVPairName + "]");
        }
    }

    /**
     * Removes every name/value pair but keeps the EnvelopeContext element.
     */
    public void deleteEnvelopeContextNVPairs() {
        //Retrieve envelope context
        EnvelopeContextType context = envelope.getEnvelopeContext();

        if (context != null) {
            if (context.getNameValuePairArray() != null) {
                int numNVPairs = context.getNameValuePairArray().length;
                // The count is captured before the loop because the live array shrinks with each
                // removal. Index 0 is always the next remaining pair.
                for (int i = 0; i < numNVPairs; i++) {
                    context.removeNameValuePair(0);
                }

                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Deleted " + numNVPairs +
                        " NVPairs");
                }
            } else {
                logger.fine("NVPair array is null, nothing to do");
            }
        } else {
            logger.fine("Context is null, nothing to do");
        }
    }

    /**
     * Removes only the first pair with this name. Absent context, array or name is a no-op.
     */
    public void deleteEnvelopeContextNVPair(String contextNVPairName) {
        //Declare local variables
        NameValuePairType nvp = null;
        NameValuePairType[] nvparray = null;

        //Retrieve envelope context
        EnvelopeContextType context = envelope.getEnvelopeContext();

        //Retrieve array reference if context exists
        if (context != null) {
            nvparray = context.getNameValuePairArray();

            if (nvparray != null) {
                //Search for NVPair matching name
                boolean found = false;
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Searching NVPair array for NVPair matching name [" +
                        contextNVPairName + "]");
                }
                // The loop stops after the first match. So removeNameValuePair(i) uses an index
                // that is still valid, and later duplicates with the same name are kept.
                for (int i = 0; (i < nvparray.length) && !found; i++) {
                    //Match points to the current Name/Value Pair in the document instance
                    nvp = nvparray[i];
                    if (nvp.getName().equals(contextNVPairName)) {
                        found = true;
                        if (logger.isLoggable(Level.FINE)) {
                            logger.fine("Found NVPair for name [" +
                                contextNVPairName + "], index " + i);
                        }
                        context.removeNameValuePair(i);
                        if (logger.isLoggable(Level.FINE)) {
                            logger.fine("Deleted NVPair for name [" +
                                contextNVPairName + "], index " + i);
                        }
                    }
                }
            } else if (logger.isLoggable(Level.FINE)) {
                logger.fine(
                    "NVPair array is null, unable to find NVPair matching name [" +
                    contextNVPairName + "]");
            }
        } else if (logger.isLoggable(Level.FINE)) {
            logger.fine("Context is null, unable to find NVPair matching name [" +
                contextNVPairName + "]");
        }
    }

    /**
     * Returns only the first value of the first pair with this name, or null when no such pair
     * exists. Use getEnvelopeContextNVPairValues for all values.
     */
    public String getEnvelopeContextNVPairValue(String contextNVPairName) {
        //Declare local variables
        NameValuePairType nvp = null;
        NameValuePairType[] nvparray = null;

        //Declare return variable and set default value
        String retval = null;

        EnvelopeContextType context = envelope.getEnvelopeContext();

        //Retrieve array reference if context exists
        if (context != null) {
            nvparray = context.getNameValuePairArray();

            if (nvparray != null) {
                //Search for NVPair matching name
                boolean found = false;
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Searching NVPair array for NVPair matching name [" +
                        contextNVPairName + "]");
                }
                for (int i = 0; (i < nvparray.length) && !found; i++) {
                    //Match points to the current Name/Value Pair in the document instance
                    nvp = nvparray[i];
                    if (nvp.getName().equals(contextNVPairName)) {
                        found = true;
                        retval = nvp.getValueArray(0);
                        if (logger.isLoggable(Level.FINE)) {
                            logger.fine("Found NVPair for name [" +
                                contextNVPairName + "], 1st of " +
                                nvp.getValueArray().length + " values being returned");
                        }

                        if (nvp.getValueArray().length > 1) {
                            logger.warning("NVPair for name [" +
                                contextNVPairName +
                                "] has more than one value but only first value was requested");
                        }
                    }
                }
            } else if (logger.isLoggable(Level.FINE)) {
                logger.fine(
                    "NVPair array is null, unable to find NVPair matching name [" +
                    contextNVPairName + "]");
            }
        } else if (logger.isLoggable(Level.FINE)) {
            logger.fine("Context is null, unable to find NVPair matching name [" +
                contextNVPairName + "]");
        }

        return retval;
    }

    /**
     * Returns all values of the first pair with this name, or null when there is no context, no
     * array or no match.
     */
    public String[] getEnvelopeContextNVPairValues(String contextNVPairName) {
        //Declare local variables
        NameValuePairType nvp = null;
        NameValuePairType[] nvparray = null;

        //Declare return variable and set default value
        String[] retval = null;

        EnvelopeContextType context = envelope.getEnvelopeContext();

        //Retrieve array reference if context exists
        if (context != null) {
            nvparray = context.getNameValuePairArray();

            if (nvparray != null) {
                //Search for NVPair matching name
                boolean found = false;
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Searching NVPair array for NVPair matching name [" +
                        contextNVPairName + "]");
                }
                for (int i = 0; (i < nvparray.length) && !found; i++) {
                    //Match points to the current Name/Value Pair in the document instance
                    nvp = nvparray[i];
                    if (nvp.getName().equals(contextNVPairName)) {
                        found = true;
                        retval = nvp.getValueArray();
                        if (logger.isLoggable(Level.FINE)) {
                            logger.fine("Found NVPair for name [" +
                                contextNVPairName + "], " + retval.length +
                                " values being returned");
                        }
                    }
                }
            } else if (logger.isLoggable(Level.FINE)) {
                logger.fine(
                    "NVPair array is null, unable to find NVPair matching name [" +
                    contextNVPairName + "]");
            }
        } else {
            logger.fine("Context is null, unable to find NVPair matching name [" +
                contextNVPairName + "]");
        }

        return retval;
    }

    /**
     * Each name maps to its full value array. When names repeat, the last pair wins. An envelope
     * with no context gives an empty map.
     */
    public HashMap getEnvelopeContextNVPairs() {
        //Declare return variable and set default value
        HashMap retval = null;

        //Declare local variables
        NameValuePairType nvp = null;
        NameValuePairType[] nvparray = null;
        EnvelopeContextType envelopeContext = null;

        envelopeContext = envelope.getEnvelopeContext();

        //Retrieve array reference if context exists, else there are no pairs
        if (envelopeContext != null) {
            nvparray = envelopeContext.getNameValuePairArray();
        } else {
            nvparray = new NameValuePairType[0];
        }

        if (nvparray != null) {
            retval = new HashMap();

            for (int i = 0; i < nvparray.length; i++) {
                nvp = nvparray[i];

                retval.put(nvp.getName(), nvp.getValueArray());
            }
        }

        return retval;
    }

    /**
     * The body content is serialized to a string and reparsed through the factory's static
     * parse(String). The returned object is therefore a separate tree. Changes to it reach the
     * envelope only through updateEnvelopeBodyContent.
     */
    private XmlObject doGetEnvelopeBodyContentAsXmlBean(EnvelopeBodyType envelopeBody,
        Class factoryClass)
        throws NoSuchMethodException, InvocationTargetException,
            IllegalAccessException {
        //Declare variable to hold class of newly loaded XmlBean class and set default value
        XmlObject retval = null;

        //Declare local variables
        String xmlString = envelopeBody.getContent().toString();
        Method parseMethod = null;
        Class[] methodParams = null;
        Object[] invocationParams = null;

        //Set up method parameter types array - just one parameter of type String
        methodParams = new Class[1];
        methodParams[0] = String.class;

        //Lookup "parse" method of XmlBean Factory class
        parseMethod = factoryClass.getMethod(MitchellEnvelopeHelper.XMLBEAN_FACTORY_NESTEDCLASS_PARSEMETHODNAME,
                methodParams);
        logger.fine("Found parse(String) method of XmlBean Factory class");

        //Set up invocation parameter types array
        invocationParams = new Object[1];
        invocationParams[0] = xmlString;

        //Invoke method to parse xml string into XmlObject being retrieved
        retval = (XmlObject) parseMethod.invoke(factoryClass, invocationParams);
        logger.fine(
            "Successfully invoked parse(String) method of XmlBean Factory class on xml string");

        return retval;
    }

    /**
     * Maps an XmlBeans implementation class back to its generated interface name, which is what
     * gets stored as XmlBeanClassname. This relies on the XmlBeans layout, where the
     * implementation sits in a sub-package one level below the interface and its class name
     * carries the Impl suffix. For example, a.b.impl.QuoteDocumentImpl becomes a.b.QuoteDocument.
     */
    private String getXmlObjectAbstractClassname(XmlObject xmlObject) {
        //Declare local variables
        String packageName = null;
        String unqualifiedClassname = null;
        String abstractPackageName = null;
        String abstractUnqualifiedClassname = null;

        //Declare return value
        String retval = null;

        String implClassname = xmlObject.getClass().getName();
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Implementation classname: [" + implClassname + "]");
        }
        //Parse implClassname into packageName and Unqualified classname
        int indx = implClassname.lastIndexOf(".");
        // A class in the default package has no dot, so it gets UNKNOWN. Class.forName cannot load
        // that name, so reading such a body back by stored classname fails.
        if (indx > 0) {
            unqualifiedClassname = implClassname.substring(implClassname.lastIndexOf(
                        ".") + 1, implClassname.length());
            packageName = implClassname.substring(0,
                    implClassname.lastIndexOf("."));
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("packageName [" + packageName + "], Classname [" +
                    unqualifiedClassname + "]");
            }

            //Remove "impl" from package name after last . which is transition to abstract
            abstractPackageName = packageName.substring(0,
                    packageName.lastIndexOf("."));

            //Remove "Impl" from end of classname
            abstractUnqualifiedClassname = unqualifiedClassname.substring(0,
                    unqualifiedClassname.length() -
                    MitchellEnvelopeHelper.XMLBEAN_IMPL_CLASSNAME_SUFFIX.length());

            //Re-create fully qualified class name
            retval = abstractPackageName + "." + abstractUnqualifiedClassname;
        } else {
            retval = MitchellEnvelopeHelper.UNKNOWN_CLASS;
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Abstract classname: [" + retval + "]");
        }

        return retval;
    }
}
