/*
 * Reads text and key-value config files, asks a master server which transactions a tier had in the
 * ten minutes before E_Date, and writes API output to disk. getTransactions calls fetchServerData,
 * which fills either a JSON POST body (TSDB interface) or a GET URL template. It then passes the
 * response to jsonparserfortransactions, which keeps the last '>' segment of each vector name as a
 * transaction name, collects it in a set and appends it to a per-tier file.
 * gettransactionsfromfile is the other source of names, reading every file in a directory. Most
 * failures are printed and swallowed, so callers can get empty strings, empty sets or null.
 */
package Cyrotor.DataProcessor;

import Cav.ML.Utility.Connection;
import Cav.ML.Utility.TimeMorpher;

import Cyrotor.Constants;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

public class DataCollect {
	
	/**
	 * Line terminators are dropped, so a file holding "a" and "b" on two lines yields "ab". If
	 * reading fails, whatever was read before the failure is returned, possibly an empty string.
	 */
	public String readDataFromFile(File file) {
		StringBuilder sb = new StringBuilder();
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			String line;
			while((line = br.readLine())!= null)
				sb.append(line);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
	
	/**
	 * Same as the File overload, but opens the file by path string; the same concatenation and
	 * failure behaviour apply.
	 */
	public String readDataFromFile(String path) {
		StringBuilder sb = new StringBuilder();
		try (BufferedReader br = new BufferedReader(new FileReader(path))) {
			String line;
			while((line = br.readLine())!= null)
				sb.append(line);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
	
/**
 * Parsing stops at the first empty line, so anything after a blank line is ignored. A later
 * duplicate key overwrites an earlier one. The separator is a regular expression because it goes
 * to String.split.
 */
public static HashMap<String,String> extractProperties(File file, String seperator)
	{
		HashMap<String,String> properties = new HashMap<String,String>();
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			String line; 
			while((line = br.readLine())!= null) {
				if(line.isEmpty()) {
					break;
				}
				if(!line.startsWith("#")) {
					
					String[] keyvaluepair = line.split(seperator, 2); 	
					properties.put(keyvaluepair[0].trim(), keyvaluepair[1].trim());

				}
			}
						
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return properties;
	}

/**
 * The query window ends at E_Date and starts 600000 ms (ten minutes) earlier. E_Date is formatted
 * with Timeformat and parsed back so both ends share that format: an end of 10:30:00 gives a start
 * of 10:20:00.
 */
public String fetchServerData(HashMap<String,String> constants, HashMap<String,String> masterConfig) throws Exception {
	long currTime = System.currentTimeMillis();
	String url="";
	SimpleDateFormat dtos = new SimpleDateFormat(constants.get("Timeformat"));
	String str_e_date = dtos.format(new Date(constants.get("E_Date")));
	long endtime = TimeMorpher.dateToMillis(str_e_date, constants.get("Timeformat"));
	endtime = endtime - 600000;
	String str_s_date =TimeMorpher.millisToDate(endtime, constants.get("Timeformat"));
	
	System.out.println("going to fetch checkgraphdata for \t"+constants.get("Tier")+"\t"+masterConfig.toString());
	String json = "";
	// The comparison ignores case; any value other than TSDB takes the GET branch.
	if(constants.get("alertInterface").equalsIgnoreCase("TSDB")) {
		//TSDB
		url = constants.get("chkgrphDataTSDB");
		url = url.replace("<IP>", masterConfig.get("masterProtocol")+"://"+masterConfig.get("masterName")+":"+masterConfig.get("masterTomcatPort"));
		System.out.println("chkgrphdata URL : "+url);
		// Each placeholder is filled by String.replace, which replaces every occurrence. Server
		// and Business Transactions are left as "*" while Tier is matched by value.
		String request = "{\"testRun\":<TestRun>,\"startTime\":\"<S_Date>\",\"endTime\":\"<E_Date>\",\"measure\":{\"mgType\":\"\",\"mgTypeId\":-1,\"mg\":\"\",\"mgId\":<groupid>,\"metric\":\"\",\"metricId\":<graphId>},\"subject\":{\"tags\":[{\"key\":\"Tier\",\"value\":\"<Tier>\",\"mode\":1},{\"key\":\"Server\",\"value\":\"*\",\"mode\":2},{\"key\":\"Instance\",\"value\":\"<AggregatedServInstance>\",\"mode\":2},{\"key\":\"Business Transactions\",\"value\":\"*\",\"mode\":2}]},\"viewBy\":-1,\"cctx\":{\"cck\":\"\",\"pk\":\"\",\"u\":\"\",\"prodType\":\"\"},\"token\":\"<accesstoken>\",\"derivedFormula\":\"AVG\"}";
		request = request.replace("<TestRun>",constants.get("TestRun"));
		request = request.replace("<S_Date>",str_s_date);
		request = request.replace("<E_Date>",str_e_date);
		// The access token is looked up in Constants.machineConfigMap under this tier's Ip, the
		// host:port key set by the caller.
		request =  request.replace("<accesstoken>",Constants.machineConfigMap.get(constants.get("Ip")).getChkgraphApiAccessToken());
		request = request.replace("<groupid>",constants.get("groupid"));
		request = request.replace("<graphId>",constants.get("graphid"));
		request = request.replace("<Tier>",constants.get("Tier"));
		request = request.replace("<AggregatedServInstance>",constants.get("AggregatedServInstance"));
		System.out.println("chkgrphdata request : "+request);
		json = Connection.sendhttpPostrequest(url,request);
		
	}else {
		url = constants.get("chkgrphData");
		url = url.replace("<IP>", masterConfig.get("masterProtocol")+"://"+masterConfig.get("masterName")+":"+masterConfig.get("masterTomcatPort"));
		url = url.replace("<S_Date>", str_s_date);
		url = url.replace("<E_Date>", str_e_date);
		url = url.replace("<groupid>",constants.get("groupid"));
		url = url.replace("<graphid>",constants.get("graphid"));
		url = url.replace("<TestRun>",constants.get("TestRun"));
		// The vector becomes Tier, then '>', then AggregatedServInstance followed by ".*", for
		// example "web>inst.*".
		url = url.replace("<chkgraphapivector>",constants.get("Tier")+">"+constants.get("AggregatedServInstance")+".*").
					  replace("<accesstoken>", Constants.machineConfigMap.get(constants.get("Ip")).getChkgraphApiAccessToken()).
					  replace("<SID>",Constants.machineConfigMap.get(constants.get("Ip")).getChkgraphApiSID());
		// Encoding spaces and stripping quotes happens after substitution, so substituted values
		// such as tier names are changed too.
		url = url.replace(" ", "%20");
		url = url.replace("\"","");
		System.out.println("chkgrphdata URL : "+url);
		json = Connection.sendhttpGetrequest(url);
		
	}
	currTime = System.currentTimeMillis() - currTime;
	System.out.println("Total time(ms) for chkgrphdata api response: "+currTime);
	return json;
}

	

/**
 * TSDB responses list vectors under sampleData[].vecName and others under data[].vectorName. Only
 * the last '>' segment is kept: "web>srv1>Checkout" gives "Checkout". The set holds the name
 * trimmed and without quotes, while the file gets the raw segment.
 */
public HashSet<String> jsonparserfortransactions(String json, String vectorfile, HashMap<String,String> constants) {
	HashSet<String> transactionset = new HashSet<String>();
	File file = new File(vectorfile);
	Path path = Paths.get(vectorfile);
	File parent = file.getParentFile();
	// Parent directories are created only when the target file does not yet exist.
	if (!Files.exists(path)) {
		parent.mkdirs();
	}
	try {
		JsonObject jsonObject = JsonParser.parseString(json).getAsJsonObject();
		if(constants.get("alertInterface").equalsIgnoreCase("TSDB")) {
			JsonArray jsonArray = jsonObject.getAsJsonArray("sampleData");
			// Append mode means repeated runs add lines to the same file, so the file can hold
			// duplicates even though the returned set does not.
			BufferedWriter writer = new BufferedWriter(new FileWriter(vectorfile,true));
			for (int i = 0; i < jsonArray.size(); i++) {
			JsonObject arrobj = (JsonObject) jsonArray.get(i);
			String vector = arrobj.get("vecName").getAsString();
			String[] btname = vector.split(">");
			transactionset.add(btname[btname.length -1].replace("\"","").trim());
			writer.append(btname[btname.length -1]);
			writer.append("\r\n");
			}
			writer.close();
			
		}
		else {
			JsonArray jsonArray = jsonObject.getAsJsonArray("data");
			BufferedWriter writer = new BufferedWriter(new FileWriter(vectorfile,true));
			for (int i = 0; i < jsonArray.size(); i++) {
			JsonObject arrobj = (JsonObject) jsonArray.get(i);
			String vector = arrobj.get("vectorName").getAsString();
			String[] btname = vector.split(">");
			transactionset.add(btname[btname.length -1].replace("\"","").trim());
			writer.append(btname[btname.length -1]);
			writer.append("\r\n");
			}
			writer.close();
		}
		
	} catch (Exception e) {
		e.printStackTrace();
	}
	return transactionset;
}

/**
 * The file name is tier#txn#count with every non-alphanumeric character removed, so tier "app-1",
 * txn "Check Out" and count 3 give "app1#CheckOut#3". outputDir is concatenated directly and must
 * end with a separator. An existing file of that name is overwritten. The record is a JSON object
 * with keys Tier, Txn and ApiOutput. The method returns true whenever it does not throw.
 */
public static boolean dataWriter(String json,String tier,String btname,String outputDir, int count) throws IOException {
	
	File file = new File(outputDir);
	if (!file.exists()) {
		file.mkdirs();
	}
	HashMap<String, String> dataMap = new HashMap<String, String>();
	dataMap.put("Tier", tier);
	dataMap.put("Txn", btname);
	dataMap.put("ApiOutput",json);
	BufferedWriter writer = new BufferedWriter(new FileWriter(new File(outputDir+tier.replaceAll("[^a-zA-Z0-9]", "")+"#"+btname.replaceAll("[^a-zA-Z0-9]", "")+"#"+count)));
	writer.append(new Gson().toJson(dataMap));
	writer.append("\n");
	writer.close();
	return true;
} 


/**
 * If the fetch throws, json stays null, the parser's failure is caught inside it, and an empty set
 * is returned.
 */
public HashSet<String> getTransactions(HashMap<String,String> constants, HashMap<String,String>  masterConfig){

	String json = null;
	try {		
		System.out.println("going to fetch serverdata for \t"+constants.toString()+"\t"+masterConfig.toString());		
		json =  fetchServerData(constants,masterConfig);
	} catch (Exception e) {
		e.printStackTrace();
	}
	// The file path is txnFilePath plus the Tier with hyphens removed plus "_Transactions.txt", so
	// "web-1" gives "web1_Transactions.txt".
	HashSet<String> transactions = jsonparserfortransactions(json, constants.get("txnFilePath")+constants.get("Tier").replace("-", "")+"_Transactions.txt",constants);
	return transactions;
	
}


/**
 * transactionfile must be an existing directory; otherwise listFiles returns null and the loop
 * throws. Lines that are empty once trimmed are skipped.
 */
public HashSet<String> gettransactionsfromfile(String transactionfile){
	// Names are deduplicated across all files. A file that cannot be read is reported and skipped,
	// and the other files are still read.
	HashSet<String> txn = new HashSet<String>();
	File[] files= new File(transactionfile).listFiles();
	for(File eachfile: files) {
		try (BufferedReader br = new BufferedReader(new FileReader(eachfile))) {
			String line;
			while((line = br.readLine()) !=null){
				if(!line.trim().isEmpty())
					txn.add(line.trim());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	return txn;
}

}
