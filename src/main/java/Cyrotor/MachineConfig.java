/*
 * An immutable pair of check-graph credentials, built by Constants.setConstants and looked up by
 * host:port in Constants.machineConfigMap.
 */
package Cyrotor;

/**
 * The check-graph API credentials of one monitoring server, keyed in Constants.machineConfigMap.
 */
public class MachineConfig {

	private final String chkgraphApiAccessToken;
	private final String chkgraphApiSID;

	public MachineConfig(String chkgraphApiAccessToken, String chkgraphApiSID) {
		this.chkgraphApiAccessToken = chkgraphApiAccessToken;
		this.chkgraphApiSID = chkgraphApiSID;
	}

	public String getChkgraphApiAccessToken() {
		return chkgraphApiAccessToken;
	}

	public String getChkgraphApiSID() {
		return chkgraphApiSID;
	}
}
