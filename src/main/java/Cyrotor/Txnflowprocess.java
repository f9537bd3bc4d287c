/*
 * Runs the online flow for each tier, one after another on the calling thread. Every tier uses the
 * one test run that is read from masterconfig before the loop.
 */
package Cyrotor;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Runs TxnflowOnline for each tier in turn, with the master's test run (used in debug mode).
 */
public class Txnflowprocess implements Runnable {

	HashMap<String,String> constants;
	HashMap<String,String> tierZoneconstants;
	HashSet<String> tiers;
	String configPath;

	public Txnflowprocess(HashMap<String,String> constants, HashMap<String,String> tierZoneconstants, HashSet<String> tiers, String configPath, boolean debugMode) {
		this.constants = constants;
		this.tierZoneconstants = tierZoneconstants;
		this.tiers = tiers;
		this.configPath = configPath;
	}

	@Override
	public void run() {
		String testrun = TxnflowOnline.masterconfig(configPath, constants).get("masterTestRun");
		// A HashSet has no fixed iteration order, so the tiers run in no set order.
		for(String tier : tiers) {
			new TxnflowOnline(constants, tierZoneconstants, tier, constants.get("Ip"), configPath, testrun).run();
		}
	}
}
