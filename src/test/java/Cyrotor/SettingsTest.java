/*
 * Checks that Constants reads the sample settings folder. Also checks that
 * TxnflowOnline.masterconfig prefers the master file and falls back to this tier's own Ip and test
 * run once that file is deleted.
 */
package Cyrotor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SettingsTest {

	static final String SAMPLE = "work/aiops/mlAutoRca/config/";

	@Test
	void readsTheSettingsFolderAsAlerttxnDoes() throws Exception {
		Constants constants = new Constants();
		HashMap<String, String> con = constants.setConstants(SAMPLE);

		assertEquals("true", con.get("Online"));
		assertEquals("MM/dd/yyyy HH:mm:ss", con.get("Timeformat"));
		assertEquals(Map.of("ts-station-service", "ts-station-zone"), constants.setTierZones(SAMPLE));
		assertEquals(Set.of("ts-route-service", "ts-order-service"), constants.setDebugModeTierList(SAMPLE));
		// machineConfigMap is static, so this entry stays for later tests in the same JVM.
		assertEquals("sample-token", Constants.machineConfigMap.get("127.0.0.1:8090").getChkgraphApiAccessToken());
		assertEquals("sample-sid", Constants.machineConfigMap.get("127.0.0.1:8090").getChkgraphApiSID());
	}

	@Test
	void masterconfigTakesTheMasterFileElseThisTiersOwnValues(@TempDir Path tmp) throws Exception {
		// Port 9999 is only written into the copied settings, and no server is started on it.
		Work work = new Work(tmp, 9999);
		HashMap<String, String> con = new Constants().setConstants(work.config);
		assertEquals(Map.of("masterProtocol", "http", "masterName", "127.0.0.1", "masterTomcatPort", "9999", "masterTestRun", "2002"),
				TxnflowOnline.masterconfig(work.config, con));

		// With the master file gone, masterName and masterTomcatPort come from Ip split at ':',
		// and masterTestRun falls back to this tier's own test run.
		Files.delete(Path.of(work.config + "fpgConfig/masterdcinf.conf"));
		con.put("Ip", "localhost:9999");
		assertEquals(Map.of("masterProtocol", "http", "masterName", "localhost", "masterTomcatPort", "9999", "masterTestRun", "1001"),
				TxnflowOnline.masterconfig(work.config, con));
	}
}
