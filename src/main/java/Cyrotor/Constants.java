/*
 * Loads one settings folder into maps and a set. setConstants also records the check-graph
 * credentials in the static machineConfigMap, so that map has an entry for a server only after
 * setConstants has run on its folder. Paths are built by joining strings, so configPath must end
 * with a separator.
 */
package Cyrotor;

import Cyrotor.DataProcessor.DataCollect;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Reads the settings folder: txnflow.conf (the settings), tierZones.conf (tier=stored name) and
 * debugModeTiers.conf (one tier a line). configPath must end with a separator.
 */
public class Constants {

	public static HashMap<String,String> masterConfig = new HashMap<String,String>();
	// Keyed by the host:port form of the setting Ip.
	public static HashMap<String,MachineConfig> machineConfigMap = new HashMap<String,MachineConfig>();

	public HashMap<String,String> setConstants(String configPath) {
		HashMap<String,String> constants = DataCollect.extractProperties(new File(configPath + "txnflow.conf"), "=");
		String ip = constants.get("Ip");
		// When Ip has no port, the port setting is added: Ip host with port 8090 gives the key
		// host:8090, which is the form SettingsTest looks up.
		if(ip.indexOf(':') == -1) {
			ip = ip + ":" + constants.get("port");
		}
		machineConfigMap.put(ip, new MachineConfig(constants.get("chkgraphApiAccessToken"), constants.get("chkgraphApiSID")));
		return constants;
	}

	public HashMap<String,String> setTierZones(String configPath) {
		return DataCollect.extractProperties(new File(configPath + "tierZones.conf"), "=");
	}

	/**
	 * Lines are trimmed and blank lines skipped, so " a " and "a" count as one tier.
	 */
	public HashSet<String> setDebugModeTierList(String configPath) throws IOException {
		HashSet<String> tiers = new HashSet<String>();
		for(String line : Files.readAllLines(new File(configPath + "debugModeTiers.conf").toPath())) {
			if(!line.trim().isEmpty()) {
				tiers.add(line.trim());
			}
		}
		return tiers;
	}

	public static HashMap<String,String> deepCopy(Map<String,String> map) {
		return new HashMap<String,String>(map);
	}
}
