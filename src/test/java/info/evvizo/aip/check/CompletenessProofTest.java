/*
 * Round-trips a CompletenessProof through a Jena model: it is written for an AIP, read back,
 * compared with sameJudgement and removed, after which nothing of it may remain. The second test
 * writes one proof for two AIPs under a shared base and stamp, and expects both AIPs to point at a
 * single proof node. That node must survive until the last AIP linking it is removed.
 */
package info.evvizo.aip.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.rdf.model.Resource;
import org.junit.jupiter.api.Test;

class CompletenessProofTest {

    /**
     * The proof has one community, one objective and one format whose outcome is GAP; the read
     * test expects its first verdict to be "incomplete".
     */
    private static final CompletenessProof PROOF = new CompletenessProof("2026-03-04T10:00:00Z",
            List.of(new CompletenessProof.Community("https://c.example/readers", "Readers", null,
                    List.of("survey"), "https://kb.example/1", 2, "2026-01-01", "confirmed", "The board", "2026-02-01")),
            List.of(new CompletenessProof.Objective("https://o.example/a1", "A.1", "Read the letters", List.of())),
            List.of(new CompletenessProof.Format("PDF/A", null, "Readers", CompletenessProof.Outcome.GAP,
                    List.of(), "no viewer", null, null, null, 2)));

    @Test
    void writtenProofReadsBackAndIsRemoved() {
        Model m = ModelFactory.createDefaultModel();
        Resource aip = m.createResource("urn:aip:1");
        PROOF.write(m, aip, r -> {});
        CompletenessProof read = CompletenessProof.read(m, aip);
        assertTrue(read.sameJudgement(PROOF));
        assertEquals("2026-03-04T10:00:00Z", read.judgedOn());
        assertEquals("incomplete", read.verdicts().get(0).verdict());
        // The model must be empty afterwards, not merely unreadable as a proof, so removal also
        // deletes the AIP's own link.
        CompletenessProof.remove(m, aip);
        assertNull(CompletenessProof.read(m, aip));
        assertTrue(m.isEmpty());
    }

    @Test
    void sharedProofIsWrittenOnceAndKeptWhileAnotherAipLinksIt() {
        Model m = ModelFactory.createDefaultModel();
        Resource a = m.createResource("urn:aip:a"), b = m.createResource("urn:aip:b");
        // Both calls use the same base and stamp, which is what makes the two AIPs resolve to the
        // same proof resource.
        PROOF.writeShared(m, a, "urn:proofs/", "stamp", r -> {});
        PROOF.writeShared(m, b, "urn:proofs/", "stamp", r -> {});
        RDFNode shared = a.getPropertyResourceValue(m.createProperty(CompletenessProof.PROOF));
        assertEquals(shared, b.getPropertyResourceValue(m.createProperty(CompletenessProof.PROOF)));
        assertTrue(CompletenessProof.read(m, b).sameJudgement(PROOF));
        // Removing from a only unlinks a; the proof's statements stay because b still refers to
        // them.
        CompletenessProof.remove(m, a);
        assertNull(CompletenessProof.read(m, a));
        assertTrue(CompletenessProof.read(m, b).sameJudgement(PROOF));
        CompletenessProof.remove(m, b);
        // Once the last link goes, the shared proof is deleted too.
        assertFalse(m.listStatements().hasNext());
    }
}
