/*
 * Tests MitchellEnvelopeHelper on a fixed envelope with two context pairs and three BMS assignment
 * bodies, or on an empty envelope from newInstance. The tests cover creation, the version check,
 * adding, updating, finding and deleting bodies, reading content as a string or a typed bean,
 * wrapping of read failures in MitchellException, and context name/value pairs. Each test parses
 * its own copy through load, so changes made by one test never reach another.
 */
package com.gartatia.utils.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cieca.bms.AssignmentAddRqDocument;
import com.gartatia.common.exception.MitchellException;
import com.gartatia.schemas.EnvelopeBodyType;
import com.gartatia.schemas.MitchellEnvelopeDocument;

import java.util.HashMap;

import org.apache.xmlbeans.XmlObject;
import org.junit.Test;

public class MitchellEnvelopeHelperTest {

    /**
     * Bodies First, Second and Third hold claim numbers C1, C2 and C3. "Single" has one value and
     * "Multi" has two. The VERSION placeholder is swapped in by load.
     */
    private static final String ENVELOPE = "<MitchellEnvelope xmlns='http://www.gartatia.com/schemas'>"
        + "<Version>VERSION</Version><EnvelopeContext>"
        + "<NameValuePair><Name>Single</Name><Value>one</Value></NameValuePair>"
        + "<NameValuePair><Name>Multi</Name><Value>a</Value><Value>b</Value></NameValuePair>"
        + "</EnvelopeContext><EnvelopeBodyList>" + body("First", "C1") + body("Second", "C2")
        + body("Third", "C3") + "</EnvelopeBodyList></MitchellEnvelope>";

    /**
     * The metadata names AssignmentAddRqDocument as the bean class, which lets the one-argument
     * typed read find a factory.
     */
    private static String body(String identifier, String claimNum) {
        return "<EnvelopeBody><Metadata><Identifier>" + identifier + "</Identifier>"
            + "<MitchellDocumentType>BMS</MitchellDocumentType>"
            + "<XmlBeanClassname>com.cieca.bms.AssignmentAddRqDocument</XmlBeanClassname></Metadata>"
            + "<Content>" + assignment(claimNum) + "</Content></EnvelopeBody>";
    }

    private static String assignment(String claimNum) {
        return "<AssignmentAddRq xmlns='http://www.cieca.com/BMS'><ClaimInfo><ClaimNum>" + claimNum
            + "</ClaimNum></ClaimInfo></AssignmentAddRq>";
    }

    /**
     * Every call parses a fresh document, for example load("2.0") gives an envelope whose Version
     * is 2.0.
     */
    private static MitchellEnvelopeHelper load(String version) throws Exception {
        return new MitchellEnvelopeHelper(MitchellEnvelopeDocument.Factory.parse(
            ENVELOPE.replace("VERSION", version)));
    }

    /**
     * The cast also checks the type: a plain XmlObject returned by the helper would fail here with
     * ClassCastException.
     */
    private static String claimNum(XmlObject content) {
        return ((AssignmentAddRqDocument) content).getAssignmentAddRq().getClaimInfo().getClaimNum();
    }

    /**
     * Joins identifiers in document order with single spaces, so the loaded envelope gives "First
     * Second Third".
     */
    private static String identifiers(MitchellEnvelopeHelper helper) {
        StringBuilder ids = new StringBuilder();
        for (EnvelopeBodyType b : helper.getEnvelope().getEnvelopeBodyList().getEnvelopeBodyArray()) {
            ids.append(b.getMetadata().getIdentifier()).append(' ');
        }
        return ids.toString().trim();
    }

    @Test
    public void createsAndWrapsEnvelopesWithVersionCheck() throws Exception {
        // A new envelope carries version 1.0 and validates even though it has no bodies.
        MitchellEnvelopeHelper created = MitchellEnvelopeHelper.newInstance();
        assertEquals("1.0", created.getEnvelope().getVersion());
        assertTrue(created.getDoc().validate());
        assertTrue(MitchellEnvelopeHelper.isSupportedMitchellEnvelopeVersion("1.0"));
        assertFalse(MitchellEnvelopeHelper.isSupportedMitchellEnvelopeVersion("1.1"));

        MitchellEnvelopeHelper loaded = load("1.0");
        assertTrue(loaded.getDoc().validate());
        // An unsupported version is only warned about: the helper still works on the envelope
        assertEquals("one", load("2.0").getEnvelopeContextNVPairValue("Single"));
    }

    @Test
    public void addsBodiesWithInterfaceClassnameAndUniqueIdentifier() throws Exception {
        MitchellEnvelopeHelper helper = MitchellEnvelopeHelper.newInstance();
        // The stored classname is the document interface's name, not the name of whatever
        // implementation class the parse produced.
        EnvelopeBodyType body = helper.addNewEnvelopeBody("Claim",
            AssignmentAddRqDocument.Factory.parse(assignment("C9")), "BMS");
        assertEquals("com.cieca.bms.AssignmentAddRqDocument", body.getMetadata().getXmlBeanClassname());
        assertEquals("BMS", body.getMetadata().getMitchellDocumentType());
        assertTrue(helper.getDoc().validate());
        assertEquals("C9", claimNum(helper.getEnvelopeBodyContentAsXmlBean(helper.getEnvelopeBody("Claim"))));
        try {
            helper.addNewEnvelopeBody("Claim", XmlObject.Factory.parse("<Other/>"), "OTHER");
            fail("duplicate identifier accepted");
        } catch (IllegalStateException expected) {
            // The rejected duplicate must leave no partial body behind, so only "Claim" remains.
            assertEquals("Claim", identifiers(helper));
        }
    }

    @Test
    public void updatesContentOnlyWithTheSameType() throws Exception {
        MitchellEnvelopeHelper helper = load("1.0");
        EnvelopeBodyType body = helper.getEnvelopeBody("Second");
        helper.updateEnvelopeBodyContent(body, AssignmentAddRqDocument.Factory.parse(assignment("C2_Updated")));
        assertEquals("C2_Updated", claimNum(helper.getEnvelopeBodyContentAsXmlBean(body)));
        try {
            helper.updateEnvelopeBodyContent(body, XmlObject.Factory.parse("<Other/>"));
            fail("content of another type accepted");
        } catch (IllegalStateException expected) {
            // The failed update must leave the earlier C2_Updated content in place.
            assertEquals("C2_Updated", claimNum(helper.getEnvelopeBodyContentAsXmlBean(body)));
        }
    }

    @Test
    public void findsDefaultNamedAndAllBodies() throws Exception {
        MitchellEnvelopeHelper helper = load("1.0");
        // The no-argument form returns the first body in document order.
        assertEquals("First", helper.getEnvelopeBody().getMetadata().getIdentifier());
        assertEquals("Second", helper.getEnvelopeBody("Second").getMetadata().getIdentifier());
        assertNull(helper.getEnvelopeBody("Missing"));
        HashMap bodies = helper.getEnvelopeBodies();
        assertEquals(3, bodies.size());
        // The map is keyed by identifier and holds the same body objects that the lookup by name
        // returns.
        assertSame(helper.getEnvelopeBody("Third"), bodies.get("Third"));
        assertNull(MitchellEnvelopeHelper.newInstance().getEnvelopeBody());
        assertNull(MitchellEnvelopeHelper.newInstance().getEnvelopeBodies());
    }

    @Test
    public void deletesDefaultNamedAndAllBodies() throws Exception {
        MitchellEnvelopeHelper helper = load("1.0");
        assertTrue(helper.deleteEnvelopeBody("Second"));
        assertEquals("First Third", identifiers(helper));
        assertFalse(helper.deleteEnvelopeBody("Second"));
        // With Second already gone, the no-argument delete removes First, leaving Third.
        assertTrue(helper.deleteEnvelopeBody());
        assertEquals("Third", identifiers(helper));
        assertTrue(helper.deleteEnvelopeBodies());
        assertEquals(0, helper.getEnvelopeBodies().size());
        // Each delete returns false when there is nothing to remove, including a named delete on a
        // new envelope.
        assertFalse(helper.deleteEnvelopeBodies());
        assertFalse(helper.deleteEnvelopeBody());
        assertFalse(MitchellEnvelopeHelper.newInstance().deleteEnvelopeBody("First"));
    }

    @Test
    public void readsContentAsString() throws Exception {
        MitchellEnvelopeHelper helper = load("1.0");
        // The returned string is the content's own document and parses back to claim C3.
        String content = helper.getEnvelopeBodyContentAsString(helper.getEnvelopeBody("Third"));
        assertEquals("C3", claimNum(AssignmentAddRqDocument.Factory.parse(content)));
        helper.getEnvelopeBody("Third").unsetContent();
        // A body without content gives null rather than an empty string.
        assertNull(helper.getEnvelopeBodyContentAsString(helper.getEnvelopeBody("Third")));
    }

    @Test
    public void readsContentAsTypedXmlBean() throws Exception {
        MitchellEnvelopeHelper helper = load("1.0");
        EnvelopeBodyType body = helper.getEnvelopeBody("Second");
        assertEquals("C2", claimNum(helper.getEnvelopeBodyContentAsXmlBean(body)));
        assertEquals("C2", claimNum(helper.getEnvelopeBodyContentAsXmlBean(body,
            AssignmentAddRqDocument.Factory.class)));
        // "$Factory" makes the binary name of the nested Factory class, and the read still
        // succeeds when the metadata names that class.
        body.getMetadata().setXmlBeanClassname(AssignmentAddRqDocument.class.getName() + "$Factory");
        assertEquals("C2", claimNum(helper.getEnvelopeBodyContentAsXmlBean(body)));
    }

    @Test
    public void typedReadFailsWithMitchellException() throws Exception {
        MitchellEnvelopeHelper helper = load("1.0");
        EnvelopeBodyType body = helper.getEnvelopeBody();
        String prefix = MitchellEnvelopeHelper.CLASSNAME + ".getEnvelopeBodyContentAsXmlBean: ";

        body.getMetadata().unsetXmlBeanClassname();
        MitchellException missing = readFails(helper, body, null);
        // With no classname, the text after the method prefix starts with a path beginning
        // /MitchellEnvelope.
        assertTrue(missing.getMessage(), missing.getMessage().startsWith(prefix + "/MitchellEnvelope"));

        body.getMetadata().setXmlBeanClassname("com.example.NoSuchDocument");
        MitchellException unloadable = readFails(helper, body, null);
        assertTrue(unloadable.getMessage().startsWith(prefix));
        assertTrue(unloadable.getCause() instanceof ClassNotFoundException);

        // The body still names an unloadable class, yet the cause becomes NoSuchMethodException,
        // so an explicit factory is used in place of the metadata classname. String has no parse
        // method.
        MitchellException noParse = readFails(helper, body, String.class);
        assertTrue(noParse.getMessage().startsWith(prefix));
        assertTrue(noParse.getCause() instanceof NoSuchMethodException);
    }

    /**
     * A null factory selects the one-argument overload. Any other exception type propagates, and a
     * call that succeeds fails the test.
     */
    private static MitchellException readFails(MitchellEnvelopeHelper helper, EnvelopeBodyType body,
        Class factory) {
        try {
            if (factory == null) {
                helper.getEnvelopeBodyContentAsXmlBean(body);
            } else {
                helper.getEnvelopeBodyContentAsXmlBean(body, factory);
            }
        } catch (MitchellException e) {
            return e;
        }
        throw new AssertionError("no MitchellException");
    }

    @Test
    public void managesContextPairs() throws Exception {
        MitchellEnvelopeHelper helper = load("1.0");
        helper.addEnvelopeContextNVPair("Added", "x");
        helper.addEnvelopeContextNVPair("Many", new String[] {"p", "q"});
        // Adding to an existing name replaces its values: "one" is gone and only two and three
        // remain.
        helper.addEnvelopeContextNVPair("Single", new String[] {"two", "three"});
        assertTrue(helper.getDoc().validate());
        assertEquals("x", helper.getEnvelopeContextNVPairValue("Added"));
        // The single-value getter returns the first of several values.
        assertEquals("a", helper.getEnvelopeContextNVPairValue("Multi"));
        assertArrayEquals(new String[] {"two", "three"}, helper.getEnvelopeContextNVPairValues("Single"));
        assertNull(helper.getEnvelopeContextNVPairValue("Missing"));
        assertNull(helper.getEnvelopeContextNVPairValues("Missing"));
        HashMap pairs = helper.getEnvelopeContextNVPairs();
        // There are four names: Single, Multi, Added and Many. Each map value is a String array.
        assertEquals(4, pairs.size());
        assertArrayEquals(new String[] {"p", "q"}, (String[]) pairs.get("Many"));

        helper.deleteEnvelopeContextNVPair("Many");
        assertNull(helper.getEnvelopeContextNVPairValues("Many"));
        assertEquals(3, helper.getEnvelopeContextNVPairs().size());
        helper.deleteEnvelopeContextNVPairs();
        assertEquals(0, helper.getEnvelopeContextNVPairs().size());
        // Unlike the body map, the pair map of a new envelope is empty rather than null.
        assertEquals(0, MitchellEnvelopeHelper.newInstance().getEnvelopeContextNVPairs().size());
    }
}
