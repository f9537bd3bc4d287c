/*
 * Copies the sample settings folder into a temp folder and rewrites keys so that output, logs,
 * transaction files and the SQLite database land there and requests go to the given port. It then
 * gives helpers to run a job and to read back what the job wrote.
 */
package Cyrotor;

import main.alerttxn;

import standin.MonitoringServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/** A copy of the sample work directory whose settings point at a temp folder and a stand-in server. */
class Work {

	/**
	 * The alert time in epoch milliseconds that runAlert and alertConstants pass on; JobsTest
	 * takes its window edges from it.
	 */
	static final String ALERT = "1796119200000";
	/**
	 * Shared so that the sample server starts once per JVM; zero means it has not been started.
	 */
	static int samplePort;

	final Path dir;
	final String config;

	Work(Path dir, int port, String... settings) throws IOException {
		this.dir = dir;
		Path source = Paths.get("work/aiops/mlAutoRca/config");
		Path target = dir.resolve("aiops/mlAutoRca/config");
		Files.createDirectories(target.getParent());
		try (Stream<Path> files = Files.walk(source)) {
			// Files.walk lists a folder before its contents, so each subfolder is made by copy
			// before files are copied into it.
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, target.resolve(source.relativize(file).toString()));
			}
		}
		// This ends with a separator, as Constants requires.
		config = target + "/";
		set("txnflow.conf", "port", "" + port, "outputDir", dir + "/output", "Logfile", dir + "/logs/",
				"txnFilePath", dir + "/txns/", "JdbcUrl", "jdbc:sqlite:" + dir + "/graph.db");
		set("txnflow.conf", settings);
		set("fpgConfig/masterdcinf.conf", "masterTomcatPort", "" + port);
	}

	/** A Work on the stand-in server serving the sample data. */
	static Work sample(Path dir, String... settings) throws IOException {
		if (samplePort == 0) {
			samplePort = MonitoringServer.start("stubs/standin/flowpaths.json");
		}
		return new Work(dir, samplePort, settings);
	}

	/**
	 * Replaces each whole key= line it finds, and adds no line for a key the file lacks. Pairs
	 * apply in order, so the settings given to the constructor override the defaults set before
	 * them.
	 */
	void set(String file, String... keyValues) throws IOException {
		Path path = Paths.get(config + file);
		List<String> lines = Files.readAllLines(path);
		for (int i = 0; i < keyValues.length; i += 2) {
			for (int j = 0; j < lines.size(); j++) {
				if (lines.get(j).startsWith(keyValues[i] + "=")) {
					lines.set(j, keyValues[i] + "=" + keyValues[i + 1]);
				}
			}
		}
		Files.write(path, lines);
	}

	void runAlert(String tier) throws Exception {
		System.setProperty("workPath", dir.toString());
		new alerttxn().run(tier, ALERT, "10", "20");
	}

	/** The settings as alerttxn.run prepares them for the sample alert. */
	HashMap<String, String> alertConstants() throws Exception {
		HashMap<String, String> con = new Constants().setConstants(config);
		// The dates come from alerttxn for the alert time runAlert uses, and graphid and groupid
		// match the arguments runAlert passes.
		con.put("S_Date", new alerttxn().changeS_date(Long.valueOf(ALERT), con));
		con.put("E_Date", new alerttxn().changeE_date(Long.valueOf(ALERT), con));
		con.put("Time", String.valueOf(System.currentTimeMillis()));
		con.put("graphid", "20");
		con.put("groupid", "10");
		return con;
	}

	/** Runs the online engine for ts-route-service on this thread, as alerttxn starts it. */
	void runRouteTier(HashMap<String, String> con) {
		new Txnflowprocess(con, new Constants().setTierZones(config), new HashSet<>(Set.of("ts-route-service")), config, false).run();
	}

	List<String> outputs() throws IOException {
		try (Stream<Path> files = Files.list(dir.resolve("output"))) {
			return files.map(f -> f.getFileName().toString()).sorted().toList();
		}
	}

	/**
	 * Column values are joined with '|', a null becomes the text null, and rows are sorted so that
	 * tests do not depend on insert order.
	 */
	List<String> rows(String columns) throws SQLException {
		List<String> rows = new ArrayList<>();
		try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + dir + "/graph.db");
				ResultSet rs = db.createStatement().executeQuery("SELECT " + columns + " FROM txngraph")) {
			while (rs.next()) {
				String row = "";
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					row += (i > 1 ? "|" : "") + rs.getString(i);
				}
				rows.add(row);
			}
		}
		rows.sort(null);
		return rows;
	}
}
