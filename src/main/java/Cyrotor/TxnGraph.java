/*
 * Writes tier graphs to a JDBC database as flat edge rows, and in offline mode rebuilds graphs
 * from answer files saved earlier. startoffline reads each file, keeps only the tiers in tierList,
 * and parses ApiOutput through DataParcer. It then logs the graph size and passes each non-empty
 * graph, with that parser's ip map, to addToDB. All rows of one addToDB call share tier, txn,
 * count and time.
 */
package Cyrotor;

import Cav.ML.Utility.TimeMorpher;

import Cyrotor.DataProcessor.DataCollect;
import Cyrotor.DataProcessor.DataParcer;
import Cyrotor.DataProcessor.Logger;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Stores tier graphs in the database named by the setting JdbcUrl, one row per edge.
 */
public class TxnGraph {

	public void addToDB(HashMap<String,HashSet<String>> flowMap, HashMap<String,String> tierIpmap, HashMap<String,String> con, String txn, String tier, String count, String time) throws SQLException {
		// A connection is opened and closed for each graph, and the table is created on first use,
		// so a new database needs no setup.
		try(Connection db = DriverManager.getConnection(con.get("JdbcUrl"))) {
			db.createStatement().execute("CREATE TABLE IF NOT EXISTS txngraph (tier TEXT, txn TEXT, count TEXT, time TEXT, source_tier TEXT, source_ip TEXT, target_tier TEXT)");
			PreparedStatement insert = db.prepareStatement("INSERT INTO txngraph VALUES (?, ?, ?, ?, ?, ?, ?)");
			for(Map.Entry<String,HashSet<String>> edge : flowMap.entrySet()) {
				// A tier that calls none is stored with no target.
				for(String target : edge.getValue().isEmpty() ? Collections.<String>singleton(null) : edge.getValue()) {
					insert.setString(1, tier);
					insert.setString(2, txn);
					insert.setString(3, count);
					insert.setString(4, time);
					insert.setString(5, edge.getKey());
					// A source with no ip in the answer gets a null source_ip, as tier b does in
					// GraphTest.
					insert.setString(6, tierIpmap.get(edge.getKey()));
					insert.setString(7, target);
					insert.addBatch();
				}
			}
			// All rows go in one batch; an empty flowMap adds no rows.
			insert.executeBatch();
		}
	}

	/**
	 * Stores again the raw answers in outputDir (files <tier>#<txn>#<count>) of each listed tier.
	 */
	public void startoffline(HashMap<String,String> con, HashMap<String,String> tierZones, HashSet<String> tierList) throws Exception {
		DataCollect dc = new DataCollect();
		String time = TimeMorpher.millisToDate(Double.parseDouble(con.get("Time")),"yyyy-MM-dd HH:mm:ss");
		File[] files = new File(con.get("outputDir")).listFiles();
		// listFiles gives null when outputDir is missing or is not a folder, and that case is read
		// as no files.
		for(File file : files == null ? new File[0] : files) {
			JsonObject data = JsonParser.parseString(dc.readDataFromFile(file)).getAsJsonObject();
			String tier = data.get("Tier").getAsString();
			if(!tierList.contains(tier)) {
				continue;
			}
			String txn = data.get("Txn").getAsString();
			DataParcer dPreProc = new DataParcer();
			HashMap<String,HashSet<String>> FlowMap = dPreProc.parsing(data.get("ApiOutput").getAsString(), con, tierZones, txn, tier);
			Logger.Log((con.get("Logfile")+tier+"#Txnflowlogs.log"), " Txn = "+txn+" Graph Size = "+FlowMap.size());
			if(FlowMap.size()>0) {
				// The count is the text after the last '#' of the file name:
				// tsrouteservice#routequery#2 gives 2.
				String count = file.getName().substring(file.getName().lastIndexOf('#') + 1);
				// The tier column gets the zone name of the file's Tier when tierZones maps it.
				addToDB(FlowMap, dPreProc.getTierIpmap(), con, txn, dPreProc.getFilteredTier(tier.trim(), con, tierZones), count, time);
			}
		}
	}
}
