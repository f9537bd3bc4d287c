/*
 * Runs the whole data pull for one tier on its own thread. It builds a private settings map,
 * resolves the master server, and gets transaction names either from the server or from a
 * directory. For each transaction it walks S_Date to E_Date in chunks of hittimeinterval hours,
 * calling the Rootflowpathurl1 API once per chunk. Each response is parsed into a flow map,
 * non-empty maps are stored through TxnGraph, and each parsed response is also written to
 * outputDir. Configured sleeps after each chunk, each transaction and the tier pace the calls.
 */
package Cyrotor;

import Cav.ML.Utility.Connection;
import Cav.ML.Utility.TimeMorpher;

import Cyrotor.DataProcessor.DataCollect;
import Cyrotor.DataProcessor.DataParcer;
import Cyrotor.DataProcessor.Logger;

import java.io.File;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;

public class TxnflowOnline implements Runnable{
	
			/**
			 * Shared settings template; run writes Ip, TestRun and Tier only into the map returned
			 * by Constants.deepCopy, not into this field.
			 */
			HashMap<String,String> constants;
			HashMap<String,String> tierZoneconstants;
		    String tier;
		    String ip;
		    String ConfigPath;
		    String testrun;
		    
		    public TxnflowOnline(HashMap<String, String> constants, HashMap<String, String> tierZoneconstants, String tier, String ip, String ConfigPath,String testrun) {
		    	this.constants = constants; 
		    	this.tierZoneconstants = tierZoneconstants;
		    	this.tier = tier;
		    	this.ip = ip;
		    	this.ConfigPath = ConfigPath;
		    	this.testrun = testrun;
		        }
		    @Override
		    public void run() {
		        // The thread name is the tier, and the start and end log lines print it.
		        Thread.currentThread().setName(tier);

		        HashMap<String, String> con = Constants.deepCopy(constants);
		        if(ip.indexOf(':') == -1){
		            con.put("Ip",ip+":"+con.get("port"));
		        }


		    	// Any DebugMode starting with "t" in any case, such as "true" or "TRUE", replaces
		    	// TestRun with the constructor's testrun.
		    	if(con.get("DebugMode").toLowerCase().startsWith("t")) {
		    		con.put("TestRun", testrun);
		    	}
		    	System.out.println("constant object copied for ip "+con.get("Ip")+"\n" +con.toString());
		    	
		    	// Must come after Ip is set, because the fallback in masterconfig takes its host
		    	// from Ip.
		    	HashMap<String, String> mConfig = masterconfig(ConfigPath, con);

		    	DataCollect dc = new DataCollect();
		    	TxnGraph tg = new TxnGraph();
		        HashSet<String> transactions = new HashSet<String>();
		        // hittimeinterval is given in hours
		    	long timeintervalms = (Integer.parseInt(con.get("hittimeinterval"))*3600*1000);
		    	long apisleeptimemillis = Long.parseLong(con.get("apisleeptimemillis"));
		    	long txnsleeptimemillis = Long.parseLong(con.get("txnsleeptimemillis"));
		    	long tiersleeptimemillis = Long.parseLong(con.get("tiersleeptimemillis"));

		    	
		    	long StartCurrMillis = System.currentTimeMillis();
				System.out.println("started\t"+Thread.currentThread().getName()+"\tat: "+StartCurrMillis);
		        // Tier must be set before fetching, because fetchServerData and the transactions
		        // file name both read it.
		        con.put("Tier", tier);
		        // "NA" in any case means ask the server; any other value is treated as a directory
		        // of transaction files.
		        if(con.get("transactionfile").equalsIgnoreCase("NA")) {
		        	transactions= dc.getTransactions(con,mConfig);
		        }
		        else {
		        	transactions= dc.gettransactionsfromfile(con.get("transactionfile"));
		        }
		        

				for(String txn : transactions) { 
					System.out.println("getting data for Transaction: "+txn);
					
					long startmillis=0,endmillis=0;
					try {
						// Both dates are parsed again for each transaction because startmillis
						// advances inside the loop. A parse failure is printed and leaves the
						// value at 0.
						startmillis = TimeMorpher.dateToMillis(con.get("S_Date"),con.get("Timeformat"));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					try {
						endmillis = TimeMorpher.dateToMillis(con.get("E_Date"),con.get("Timeformat"));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					long temptime=0;
					if(startmillis > endmillis) {
						System.out.println("Check start and end time");
						System.exit(1);
					}

					int count=1;
					// Example: start 0h, end 5h, interval 2h gives chunks [0,2], [2,4] and [4,5]
					// with counts 1 to 3. If start equals end and is nonzero, one call covers
					// [start,end]. If both dates failed to parse (both 0), no call is made.
					while(temptime!=endmillis) {
						String jsonoutput = "";
							// The test is strict, so a remainder exactly equal to the interval
							// falls to the else branch: with end 4h the chunk [2,4] is fetched
							// there.
							if(startmillis+timeintervalms < endmillis ) {
								temptime = startmillis+timeintervalms;
								String txnurl = con.get("Rootflowpathurl1");
								txnurl = txnurl.replace("<IP>",mConfig.get("masterProtocol")+"://"+mConfig.get("masterName")+":"+mConfig.get("masterTomcatPort"));
								txnurl = txnurl.replace("<RangeStartTime>", String.valueOf(startmillis));
								txnurl = txnurl.replace("<RangeEndTime>", String.valueOf(temptime));
								txnurl = txnurl.replace("<btName>", txn);
								txnurl = txnurl.replace("<TestRun>", con.get("TestRun"));
								txnurl = txnurl.replace("<Ip>", con.get("Ip"));
								// Spaces are encoded and quotes stripped before <tier> is filled,
								// so the transaction name is encoded but the tier name is not.
								txnurl = txnurl.replace(" ", "%20");
								txnurl = txnurl.replace("\"", "");
								txnurl = txnurl.replace("<tier>", tier);
								System.out.println("going to hit:"+txnurl +" count: "+count);
								
								long start = System.currentTimeMillis();
								try {
									jsonoutput = Connection.sendhttpGetrequest(txnurl);
								} catch (Exception e) {
									e.printStackTrace();
								}
								long end = System.currentTimeMillis();						
								// Integer division into minutes, so any response faster than 60 s
								// prints 0.
								System.out.println("Time taken(min) for response by api:"+ ((end - start)/(60000)));
								
							// The next chunk starts exactly where this one ended, so adjacent
							// ranges share their boundary millisecond.
							startmillis=temptime;
						}else {
							String txnurl = con.get("Rootflowpathurl1");
							txnurl = txnurl.replace("<IP>",mConfig.get("masterProtocol")+"://"+mConfig.get("masterName")+":"+mConfig.get("masterTomcatPort"));
							txnurl = txnurl.replace("<RangeStartTime>", String.valueOf(startmillis));
							txnurl = txnurl.replace("<RangeEndTime>", String.valueOf(endmillis));
							txnurl = txnurl.replace("<btName>", txn);
							txnurl = txnurl.replace("<TestRun>", con.get("TestRun"));
							txnurl = txnurl.replace("<Ip>", con.get("Ip"));
							txnurl = txnurl.replace(" ", "%20");
							txnurl = txnurl.replace("\"", "");
							txnurl = txnurl.replace("<tier>", tier);							
							System.out.println("going to hit:"+txnurl +" count: "+count);

							long start = System.currentTimeMillis();
							try {
								jsonoutput = Connection.sendhttpGetrequest(txnurl);
							} catch (Exception e) {
								e.printStackTrace();
							}
							long end = System.currentTimeMillis();						
							System.out.println("Time taken(min) for response by api:"+ ((end - start)/(60000)));
							temptime = endmillis;
						}								
						
						try {
							DataParcer dPreProc = new DataParcer();
							// A new parser per chunk; getTierIpmap is read from the same instance
							// after parsing, so it reflects this chunk's response.
							HashMap<String,HashSet<String>> FlowMap = dPreProc.parsing(jsonoutput,con,tierZoneconstants,txn,con.get("Tier"));
							HashMap<String,String> tierIpmap = dPreProc.getTierIpmap();
							Logger.Log((con.get("Logfile")+con.get("Tier")+"#Txnflowlogs.log"), " Txn = "+txn+" Graph Size = "+FlowMap.size());
							// This local tier shadows the field inside the try block: addToDB gets
							// the filtered tier, while logs and dataWriter use con's Tier.
							String tier = dPreProc.getFilteredTier(con.get("Tier").trim(), con, tierZoneconstants);
							if(FlowMap.size()>0) {				
								// Time is read as epoch millis and stored on a 24-hour clock.
								String time = TimeMorpher.millisToDate(Double.parseDouble(con.get("Time")),"yyyy-MM-dd HH:mm:ss");	
							 	// Every chunk stores the same Time constant, not the chunk's
							 	// range; count tells the chunks apart.
							 	tg.addToDB(FlowMap, tierIpmap, con, txn, tier,String.valueOf(count) , time);														
							}								
							DataCollect.dataWriter(jsonoutput, con.get("Tier"), txn,con.get("outputDir")+System.getProperty("file.separator"),count);
							// count advances only if parsing, storing and writing all succeed, so
							// after an exception the next chunk reuses the same number and output
							// file name.
							count = count +1;
						} catch (Exception e) {
							e.printStackTrace();
						}
											
				    	// The sleep also follows the last chunk. An interrupt is printed and the
				    	// loop goes on.
				    	System.out.println("taking api lvl sleep time(ms):"+apisleeptimemillis);
				    	try {
							Thread.sleep(apisleeptimemillis);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					System.out.println("done data for Tier & Transaction: "+tier+" | "+txn);
					System.out.println("taking txn lvl sleep time(ms):"+txnsleeptimemillis);
					try {
						Thread.sleep(txnsleeptimemillis);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
		    	// Taken once after all transactions, just before the thread ends.
		    	System.out.println("taking tier lvl sleep time(ms):"+tiersleeptimemillis);
		    	try {
					Thread.sleep(tiersleeptimemillis);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				System.out.println("Ended\t"+Thread.currentThread().getName()+"\tat: "+System.currentTimeMillis());
		    }

		    /**
		     * Starts from Constants.masterConfig and overlays masterdcinf.conf. ConfigPath is
		     * concatenated directly, so it must end with a separator. On any failure the master is
		     * this tier's own host, port, protocol and test run.
		     */
		    public static HashMap<String, String> masterconfig(final String ConfigPath, HashMap<String, String> constants) {
				// The master settings start from Constants.masterConfig; the overlay below adds to
				// or overwrites its keys.
				HashMap<String, String> masterConfig = Constants.deepCopy(Constants.masterConfig);
				try {
					// extractProperties returns null instead of throwing when the file is missing
					// or malformed. putAll(null) then throws NullPointerException, which sends
					// that case into the fallback too.
					masterConfig.putAll(DataCollect.extractProperties(new File(ConfigPath + "fpgConfig" + File.separator + "masterdcinf.conf"), "="));
				}catch(Exception e) {
					masterConfig.put("masterName", constants.get("Ip").split(":")[0]);
					masterConfig.put("masterTomcatPort", constants.get("port"));
					masterConfig.put("masterTestRun", constants.get("TestRun"));
					masterConfig.put("masterProtocol", constants.get("protocol"));
				}
				return masterConfig;
	    	}

}
