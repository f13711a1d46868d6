/*
 * Parses a reply of three nodes with ParseJSON.getNodes and stores the result in DatabaseNew under
 * Robolectric's application context. The parse must keep two nodes. The later checks, one active
 * node and a zero latitude at index 1, hold only if the inactive node with null coordinates is one
 * of the two kept.
 */
package gr.peldero.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gr.peldero.passenger.POJOS.TheNodes;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StationsTest {

    @Test
    public void getDiktyoNodesAreStoredAndNamed() throws Exception {
        JSONObject reply = new JSONObject("{\"status\":1,\"data\":{\"nodes\":["
                + "{\"IS_ACTIVE\":1,\"STAT\":\"ΑΘΗΝ\",\"LABEL_EL\":\"ΑΘΗΝΑ\",\"LABEL_EN\":\"ATHENS\",\"LAT\":37.99,\"LON\":23.72,\"COUNTRY\":\"GR\",\"TYPOS\":1},"
                + "{\"IS_ACTIVE\":0,\"STAT\":\"ΛΑΡΣ\",\"LABEL_EL\":\"ΛΑΡΙΣΑ\",\"LABEL_EN\":\"LARISSA\",\"LAT\":null,\"LON\":\"null\",\"COUNTRY\":\"GR\",\"TYPOS\":1},"
                + "{\"IS_ACTIVE\":1,\"STAT\":\"ΧΧΧΧ\",\"LABEL_EL\":null,\"LABEL_EN\":\"NONE\",\"LAT\":1,\"LON\":1,\"COUNTRY\":\"GR\",\"TYPOS\":1}]}}");
        ArrayList<TheNodes> nodes = ParseJSON.getNodes(reply);
        assertEquals(2, nodes.size());

        DatabaseNew db = new DatabaseNew(RuntimeEnvironment.getApplication());
        db.fillNodes(nodes);
        assertTrue(db.areNodesFilled());
        assertEquals(1, db.getAllActiveNodes().size());
        // The station code is turned into a node id, and that id is used to read the label_en
        // column.
        assertEquals("ATHENS", db.getStationFullName(db.getNodeID("ΑΘΗΝ"), "label_en"));
        // A LAT given as JSON null must be stored as 0.0, compared with zero tolerance.
        assertEquals(0.0, db.getAllNodes().get(1).getLat(), 0.0);
    }
}
