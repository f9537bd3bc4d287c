/*
 * Builds a directed tier graph from a flow-path answer. parsing walks the data array, renames each
 * tier and callee through tierZones, and merges repeated records of one tier into one target set.
 * It also refills tierIpmap, which getTierIpmap returns, so that getter shows only the most recent
 * parsing call.
 */
package Cyrotor.DataProcessor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Turns a flow path answer, {"data":[{"tier":..,"ip":..,"calls":[..]}, ..]}, into a tier graph:
 * each tier to the tiers it calls, all names filtered through the tier zones.
 */
public class DataParcer {

	private HashMap<String,String> tierIpmap = new HashMap<String,String>();

	public HashMap<String,HashSet<String>> parsing(String json, HashMap<String,String> con, HashMap<String,String> tierZones, String txn, String tier) {
		HashMap<String,HashSet<String>> flowMap = new HashMap<String,HashSet<String>>();
		// The map is reset before the blank check, so an empty answer also leaves the ip map
		// empty.
		tierIpmap = new HashMap<String,String>();
		if(json.trim().isEmpty()) {
			return flowMap;
		}
		for(JsonElement element : JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("data")) {
			JsonObject record = element.getAsJsonObject();
			String source = getFilteredTier(record.get("tier").getAsString(), con, tierZones);
			// A tier that appears with no calls still gets an empty set, so it stays in the graph
			// as a node.
			HashSet<String> targets = flowMap.computeIfAbsent(source, k -> new HashSet<String>());
			if(record.has("ip")) {
				// A later record of the same tier overwrites the ip of an earlier one.
				tierIpmap.put(source, record.get("ip").getAsString());
			}
			if(record.has("calls")) {
				for(JsonElement call : record.getAsJsonArray("calls")) {
					targets.add(getFilteredTier(call.getAsString(), con, tierZones));
				}
			}
		}
		return flowMap;
	}

	public HashMap<String,String> getTierIpmap() {
		return tierIpmap;
	}

	public String getFilteredTier(String tier, HashMap<String,String> con, HashMap<String,String> tierZones) {
		// A name that tierZones does not hold passes through unchanged.
		return tierZones.getOrDefault(tier, tier);
	}
}
