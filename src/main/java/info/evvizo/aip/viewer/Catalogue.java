/*
 * Tells e-mail messages apart from other data objects by looking only at the statements on one
 * resource.
 */
package info.evvizo.aip.viewer;

import java.util.Locale;

import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.Statement;

/**
 * Which of an AIP's data objects are e-mail messages.
 */
final class Catalogue {

    private Catalogue() {}

    /**
     * Whether {@code r} is an e-mail data object: its {@code im:mediaType} is
     * {@code message/rfc822} (case and parameters aside), or its storage location is a
     * {@code .eml} file.
     */
    static boolean isMessage(Resource r) {
        for (Statement s : r.listProperties(
                r.getModel().createProperty("http://ontology.oais.info/im/mediaType")).toList()) {
            // Only the text before any parameter counts, so "Message/RFC822; charset=utf-8"
            // matches; a mediaType that is a resource is skipped.
            if (s.getObject().isLiteral() && s.getString().split(";")[0].strip()
                    .equalsIgnoreCase("message/rfc822")) return true;
        }
        for (Statement s : r.listProperties(
                r.getModel().createProperty("http://ontology.oais.info/im/hasStorageLocation")).toList()) {
            // Only a URI location is tested, lowercased, so a blank node never matches and "A.EML"
            // does.
            if (s.getObject().isURIResource()
                    && s.getResource().getURI().toLowerCase(Locale.ROOT).endsWith(".eml")) return true;
        }
        return false;
    }
}
