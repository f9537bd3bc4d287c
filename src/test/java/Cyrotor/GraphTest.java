/*
 * Tests the two graph steps on their own. It checks DataParcer turning an answer into a graph and
 * ip map, and TxnGraph.addToDB writing rows to an SQLite file that Work.rows reads back.
 */
package Cyrotor;

import Cyrotor.DataProcessor.DataParcer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;

class GraphTest {

	static final HashMap<String, String> ZONES = new HashMap<>(Map.of("ts-station-service", "ts-station-zone"));

	@Test
	void parsesAnAnswerIntoGraphIpsAndFilteredTiers() {
		DataParcer parcer = new DataParcer();
		HashMap<String, HashSet<String>> graph = parcer.parsing("{\"data\":["
				+ "{\"tier\":\"ts-route-service\",\"ip\":\"r1\",\"calls\":[\"ts-station-service\"]},"
				+ "{\"tier\":\"ts-station-service\",\"ip\":\"s1\",\"calls\":[]},"
				+ "{\"tier\":\"ts-route-service\",\"ip\":\"r1\",\"calls\":[\"ts-order-service\"]}]}", new HashMap<>(), ZONES, "/t", "ts-route-service");

		// The two ts-route-service records merge into one set. ts-station-service is renamed by
		// ZONES both as a callee and as a source, and its empty calls give an empty set.
		assertEquals(Map.of("ts-route-service", Set.of("ts-station-zone", "ts-order-service"), "ts-station-zone", Set.of()), graph);
		assertEquals(Map.of("ts-route-service", "r1", "ts-station-zone", "s1"), parcer.getTierIpmap());
		assertEquals("ts-order-service", parcer.getFilteredTier("ts-order-service", new HashMap<>(), ZONES));

		// A blank answer gives an empty graph and also clears the ip map left by the first call.
		assertEquals(Map.of(), parcer.parsing("", new HashMap<>(), ZONES, "/t", "ts-route-service"));
		assertEquals(Map.of(), parcer.getTierIpmap());
	}

	@Test
	void storesOneRowPerEdgeAndOneForATierThatCallsNone(@TempDir Path tmp) throws Exception {
		HashMap<String, HashSet<String>> graph = new HashMap<>(Map.of("a", new HashSet<>(Set.of("b", "c")), "b", new HashSet<>()));
		new TxnGraph().addToDB(graph, new HashMap<>(Map.of("a", "ha")), new HashMap<>(Map.of("JdbcUrl", "jdbc:sqlite:" + tmp + "/graph.db")),
				"/t", "a", "2", "2026-12-01 13:05:00");

		// There is one row for each edge of a, and one row for b with null ip and null target.
		// Work.rows sorts them, so set order does not matter.
		assertEquals(List.of("a|/t|2|2026-12-01 13:05:00|a|ha|b", "a|/t|2|2026-12-01 13:05:00|a|ha|c", "a|/t|2|2026-12-01 13:05:00|b|null|null"),
				new Work(tmp, 0).rows("*"));
	}
}
