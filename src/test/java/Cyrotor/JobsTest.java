/*
 * Runs whole jobs against a MonitoringServer, either through alerttxn.run or through
 * Txnflowprocess. It checks the answer files in outputDir, the per-tier log, the transaction file
 * and the txngraph rows. Each test gets its own temp folder through Work, so settings changed with
 * Work.set stay in that test, while the sample server started by Work.sample is shared.
 */
package Cyrotor;

import Cyrotor.DataProcessor.DataCollect;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.MonitoringServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JobsTest {

	/**
	 * Each answer file name is the tier without dashes, the txn without slashes and the window
	 * count, joined by '#'.
	 */
	static final List<String> ROUTE_OUTPUTS = List.of("tsrouteservice#ordercreate#1", "tsrouteservice#ordercreate#2",
			"tsrouteservice#routequery#1", "tsrouteservice#routequery#2");

	@TempDir
	Path tmp;

	@Test
	void onlineTransactionsFromCheckGraphByGet() throws Exception {
		Work work = Work.sample(tmp);
		work.runAlert("ts-route-service");

		assertEquals(ROUTE_OUTPUTS, work.outputs());
		// There is one log line per answer file.
		assertEquals(4, Files.readAllLines(tmp.resolve("logs/ts-route-service#Txnflowlogs.log")).size());
		assertTrue(Files.readString(tmp.resolve("txns/tsrouteservice_Transactions.txt")).contains("/order/create"));
		// ordercreate#1 is written but adds no rows. A tier that calls none gives a row with a
		// null target, and ts-station-service is stored under its zone name.
		assertEquals(List.of("ts-route-service|/order/create|2|ts-order-service|order-host-1|ts-route-service",
				"ts-route-service|/order/create|2|ts-route-service|route-host-1|null",
				"ts-route-service|/route/query|1|ts-route-service|route-host-1|ts-order-service",
				"ts-route-service|/route/query|1|ts-route-service|route-host-1|ts-station-zone",
				"ts-route-service|/route/query|1|ts-station-zone|station-host-1|null",
				"ts-route-service|/route/query|2|ts-route-service|route-host-2|ts-station-zone"),
				work.rows("tier, txn, count, source_tier, source_ip, target_tier"));
	}

	@Test
	void onlineTransactionsFromTsdbByPostStoreA24HourTime() throws Exception {
		Work work = Work.sample(tmp, "alertInterface", "TSDB");
		HashMap<String, String> con = work.alertConstants();
		// Time is set here so that the stored time column can be checked in 24-hour form.
		con.put("Time", "" + LocalDateTime.of(2026, 12, 1, 13, 5).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
		work.runRouteTier(con);

		assertEquals(ROUTE_OUTPUTS, work.outputs());
		assertTrue(Files.exists(tmp.resolve("txns/tsrouteservice_Transactions.txt")));
		assertEquals(List.of("2026-12-01 13:05:00"), work.rows("DISTINCT time"));
		assertEquals(6, work.rows("*").size());
		con.put("Tier", "ts-order-service");
		// Ip is given in host:port form, the key form that machineConfigMap uses.
		con.put("Ip", con.get("Ip") + ":" + con.get("port"));
		assertEquals(Set.of("/order/create"), new DataCollect().getTransactions(con, TxnflowOnline.masterconfig(work.config, con)));
	}

	@Test
	void onlineTransactionsFromDirectorySkipBlankLines() throws Exception {
		Files.createDirectories(tmp.resolve("txnfiles"));
		// The whitespace-only line gives no transaction, so only /route/query runs, in two
		// windows.
		Files.writeString(tmp.resolve("txnfiles/route.txt"), "/route/query\n   \n");
		Work work = Work.sample(tmp, "transactionfile", tmp + "/txnfiles");
		HashMap<String, String> con = work.alertConstants();
		work.runRouteTier(con);

		assertEquals(List.of("tsrouteservice#routequery#1", "tsrouteservice#routequery#2"), work.outputs());
		assertEquals(2, Files.readAllLines(tmp.resolve("logs/ts-route-service#Txnflowlogs.log")).size());
		assertEquals(4, work.rows("*").size());
	}

	@Test
	void debugModeRunsTheListedTiersWithTheMastersTestRun() throws Exception {
		Work work = Work.sample(tmp, "DebugMode", "true");
		// In debug mode the tier argument is ignored, and the tiers of debugModeTiers.conf run
		// instead.
		work.runAlert("ignored-tier");

		assertEquals(List.of("tsorderservice#ordercreate#1", "tsorderservice#ordercreate#2",
				"tsrouteservice#routequery#1", "tsrouteservice#routequery#2"), work.outputs());
		assertEquals(List.of("ts-order-service|/order/create|1|ts-order-service|ts-station-zone",
				"ts-route-service|/route/query|1|ts-route-service|ts-order-service"),
				work.rows("tier, txn, count, source_tier, target_tier"));
	}

	@Test
	void onlineCutsTheAlertRangeIntoIntervalWindows() throws Exception {
		// TimerangeFlowpathdata 3 gives S = alert - 90 min, E = alert + 90 min; windows of 2 h are [S, S+2h) and [S+2h, E).
		long s = Long.parseLong(Work.ALERT) - 5400000, e = Long.parseLong(Work.ALERT) + 5400000;
		// Times sit at each window edge. s and s+2h-1 fall in window 1, s+2h and e-1 fall in
		// window 2, and e falls in none, because the flowpath query keeps start <= time < end.
		long[] times = {s, s + 7200000 - 1, s + 7200000, e - 1, e};
		String data = "[";
		for (int i = 0; i < times.length; i++) {
			data += (i > 0 ? "," : "") + "{\"testRun\":1001,\"time\":" + times[i] + ",\"tier\":\"t" + i
					+ "\",\"instance\":\"i\",\"ip\":\"h\",\"btName\":\"/t\",\"calls\":[]}";
		}
		Files.writeString(tmp.resolve("data.json"), data + "]");
		Files.createDirectories(tmp.resolve("txnfiles"));
		Files.writeString(tmp.resolve("txnfiles/t.txt"), "/t\n");
		Work work = new Work(tmp, MonitoringServer.start(tmp + "/data.json"), "TimerangeFlowpathdata", "3",
				"hittimeinterval", "2", "transactionfile", tmp + "/txnfiles");
		work.runRouteTier(work.alertConstants());

		assertEquals(List.of("tsrouteservice#t#1", "tsrouteservice#t#2"), work.outputs());
		// t4, at e, is missing, so the end of the range is exclusive.
		assertEquals(List.of("1|t0", "1|t1", "2|t2", "2|t3"), work.rows("count, source_tier"));
	}

	@Test
	void offlineStoresTheTiersRawAnswersAgain() throws Exception {
		Work work = Work.sample(tmp, "Online", "false");
		// Two answer files are saved before the run, and only the ts-route-service file gives
		// rows.
		DataCollect.dataWriter("{\"data\":[{\"tier\":\"ts-route-service\",\"ip\":\"h\",\"calls\":[\"ts-station-service\"]}]}",
				"ts-route-service", "/a", tmp + "/output/", 3);
		DataCollect.dataWriter("{\"data\":[{\"tier\":\"ts-order-service\",\"ip\":\"h\",\"calls\":[]}]}",
				"ts-order-service", "/b", tmp + "/output/", 1);
		work.runAlert("ts-route-service");

		assertEquals(List.of("ts-route-service|/a|3|ts-route-service|h|ts-station-zone"),
				work.rows("tier, txn, count, source_tier, source_ip, target_tier"));
		assertEquals(1, Files.readAllLines(tmp.resolve("logs/ts-route-service#Txnflowlogs.log")).size());
	}
}
