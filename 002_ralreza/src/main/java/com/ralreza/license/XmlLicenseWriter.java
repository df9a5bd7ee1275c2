/*
 * Builds a DOM tree from a License and serializes it, indented, to the stream, mirroring
 * XmlLicenseReader. Each enum is written by name() or getName(), so that valueOf or getByName maps
 * it back. Numbers and the date are written as text that parseInt, parseLong and License.parse
 * accept. add creates each child element under its parent. The optional parts, the license type
 * and the signature, are left out when null.
 */
package com.ralreza.license;

import java.io.OutputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a license document that XmlLicenseReader reads back.
 */
public class XmlLicenseWriter {

    public void write(final License license, final OutputStream stream) throws LicenseException {
        try {
            final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            final Element root = document.createElement(LicenseConstants.LICENSE);
            // The root carries the document format's version as an attribute, apart from the
            // product version element written below under the same name.
            root.setAttribute(LicenseConstants.VERSION, LicenseConstants.LICENSE_VERSION);
            document.appendChild(root);

            add(root, LicenseConstants.ID, license.getId()).setAttribute(LicenseConstants.TYPE, license.getIdType().name());
            if (license.getLicenseType() != null) {
                add(root, LicenseConstants.LICENSE_TYPE, license.getLicenseType().name());
            }
            add(root, LicenseConstants.LICENSEE, license.getLicensee());
            add(root, LicenseConstants.ISSUER, license.getIssuer());
            add(root, LicenseConstants.EXPIRATION_DATE, License.getFormattedDate(license.getExpirationDate()));
            add(root, LicenseConstants.VERSION, license.getVersion());
            // The product's display name is written so that Product.getByName finds it again when
            // the document is read.
            add(root, LicenseConstants.PRODUCT, license.getProduct().getName());
            add(root, LicenseConstants.PLATFORM, license.getPlatform());
            add(root, LicenseConstants.CPUS, String.valueOf(license.getCpus()));
            add(root, LicenseConstants.CORES, String.valueOf(license.getCores()));
            add(root, LicenseConstants.MEMORY, String.valueOf(license.getMaxMemory()));
            add(root, LicenseConstants.SERIAL_NUMBER, license.getSerialNumber());
            // features and each feature get null text, so they are empty elements; the data is
            // carried in the name and value attributes.
            final Element features = add(root, LicenseConstants.FEATURES, null);
            for (final Map.Entry<Feature, String> entry : license.getFeatures().entrySet()) {
                final Element feature = add(features, LicenseConstants.FEATURE, null);
                feature.setAttribute(LicenseConstants.NAME, entry.getKey().getName());
                feature.setAttribute(LicenseConstants.VALUE, entry.getValue());
            }
            // Only the signature id is written, which is all the reader keeps.
            if (license.getSignatureId() != null) {
                add(root, XmlLicenseReader.SIGNATURE, null).setAttribute(LicenseConstants.ID, license.getSignatureId());
            }

            final Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(document), new StreamResult(stream));
        } catch (final ParserConfigurationException | TransformerException | RuntimeException e) {
            // RuntimeException is caught too, so a null required value, such as from getIdType or
            // getProduct, surfaces as LicenseException. The message embeds e's toString, class
            // name included.
            throw new LicenseException("Cannot write the license: " + e, e);
        }
    }

    private static Element add(final Element parent, final String name, final String text) {
        final Element element = parent.getOwnerDocument().createElement(name);
        // Null text leaves the element with no text node at all.
        if (text != null) {
            element.setTextContent(text);
        }
        parent.appendChild(element);
        return element;
    }
}
