/*
 * Turns a license XML document into a License. parse validates the whole stream against the
 * schema, then read walks the root's direct children with child and text and fills the License
 * field by field. Enum fields go through valueOf or getByName, and numbers through parseInt and
 * parseLong. The features element becomes an EnumMap keyed by Feature. Parse, schema and date
 * failures and unknown features become LicenseException. XmlLicenseWriter produces the format read
 * here.
 */
package com.ralreza.license;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.EnumMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Reads a license document, which must validate against license.xsd.
 */
public class XmlLicenseReader {
    /**
     * getResource resolves this name relative to the class's package, so the schema must sit
     * beside this class on the classpath.
     */
    static final String SCHEMA = "license.xsd";
    /**
     * XmlLicenseWriter uses this same name for the element it writes.
     */
    static final String SIGNATURE = "signature";

    /**
     * Element lookups run only after parse has validated the document. valueOf on an unknown name
     * throws IllegalArgumentException, and bad numeric text throws NumberFormatException; neither
     * is wrapped in LicenseException.
     */
    public License read(final InputStream stream) throws LicenseException {
        final Document document = parse(stream);
        final Element root = document.getDocumentElement();
        final License license = new License();
        final Element id = child(root, LicenseConstants.ID);
        license.setId(id.getTextContent().trim());
        // valueOf is case-sensitive, so the type attribute must be an IdType constant name
        // exactly, as the writer's name() produces it.
        license.setIdType(IdType.valueOf(id.getAttribute(LicenseConstants.TYPE)));
        final Element licenseType = child(root, LicenseConstants.LICENSE_TYPE);
        // The license type element is optional; when it is absent the setter is not called.
        if (licenseType != null) {
            license.setLicenseType(LicenseType.valueOf(licenseType.getTextContent().trim()));
        }
        license.setLicensee(text(root, LicenseConstants.LICENSEE));
        license.setIssuer(text(root, LicenseConstants.ISSUER));
        try {
            license.setExpirationDate(License.parse(text(root, LicenseConstants.EXPIRATION_DATE)));
        } catch (final ParseException e) {
            throw new LicenseException("Invalid expiration date: " + e.getMessage(), e);
        }
        license.setVersion(text(root, LicenseConstants.VERSION));
        // An unknown product name yields a null product here rather than an exception.
        license.setProduct(Product.getByName(text(root, LicenseConstants.PRODUCT)));
        license.setPlatform(text(root, LicenseConstants.PLATFORM));
        // cpus and cores must fit an int and memory a long, for example "4", "16" and
        // "8589934592".
        license.setCpus(Integer.parseInt(text(root, LicenseConstants.CPUS)));
        license.setCores(Integer.parseInt(text(root, LicenseConstants.CORES)));
        license.setMaxMemory(Long.parseLong(text(root, LicenseConstants.MEMORY)));
        license.setSerialNumber(text(root, LicenseConstants.SERIAL_NUMBER));

        final EnumMap<Feature, String> features = new EnumMap<>(Feature.class);
        // getElementsByTagName searches every descendant of the features element in document
        // order, not only its direct children.
        final NodeList featureNodes = child(root, LicenseConstants.FEATURES).getElementsByTagName(LicenseConstants.FEATURE);
        for (int i = 0; i < featureNodes.getLength(); i++) {
            final Element featureElement = (Element) featureNodes.item(i);
            final String name = featureElement.getAttribute(LicenseConstants.NAME);
            final Feature feature = Feature.getByName(name);
            // A single unrecognised feature name rejects the whole license.
            if (feature == null) {
                throw new LicenseException("Unknown feature: " + name);
            }
            // When a name repeats, the later element's value replaces the earlier one in the map.
            features.put(feature, featureElement.getAttribute(LicenseConstants.VALUE));
        }
        license.setFeatures(features);

        // The signature element is optional, and only its id attribute is kept.
        final Element signature = child(root, SIGNATURE);
        if (signature != null) {
            license.setSignatureId(signature.getAttribute(LicenseConstants.ID));
        }
        return license;
    }

    private static Document parse(final InputStream stream) throws LicenseException {
        try {
            // The schema is compiled again on every call.
            final Schema schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                    .newSchema(XmlLicenseReader.class.getResource(SCHEMA));
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // With a schema set, the builder validates while it parses, so errors reach the
            // handler below.
            factory.setSchema(schema);
            final DocumentBuilder builder = factory.newDocumentBuilder();
            // Without this handler, schema errors are only printed and the document is accepted.
            builder.setErrorHandler(new ErrorHandler() {
                @Override
                public void warning(final SAXParseException exception) {
                }

                @Override
                public void error(final SAXParseException exception) throws SAXException {
                    throw exception;
                }

                @Override
                public void fatalError(final SAXParseException exception) throws SAXException {
                    throw exception;
                }
            });
            // Any failure, including a schema violation thrown by the handler, is turned into
            // LicenseException in the catch.
            return builder.parse(stream);
        } catch (final SAXException | IOException | ParserConfigurationException e) {
            throw new LicenseException("Not a valid license document: " + e.getMessage(), e);
        }
    }

    private static Element child(final Element parent, final String name) {
        // Only direct children are scanned and the first match wins; a same-named element nested
        // deeper is ignored, and the result is null when none matches.
        for (org.w3c.dom.Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getNodeName())) {
                return (Element) node;
            }
        }
        return null;
    }

    private static String text(final Element parent, final String name) {
        // The element must be present. trim drops surrounding whitespace, so "  XWall\n" reads as
        // "XWall".
        return child(parent, name).getTextContent().trim();
    }
}
