/*
 * Starts an analysis run for one tier around an epoch-millisecond time. It loads constants and
 * tier zones from the config folder under the work path, then writes a date window, the current
 * time, the group id and the graph id into the shared constant map. If Online is set, the map goes
 * to a Txnflowprocess thread; otherwise it goes to TxnGraph.startoffline with the single tier.
 */
package main;

import Cav.ML.Utility.TimeMorpher;

import Cyrotor.Constants;
import Cyrotor.TxnGraph;
import Cyrotor.Txnflowprocess;

import com.cavisson.token.utils.FileProperties;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class alerttxn {

    public static void main(String[] args) throws Exception {
        // Expects four arguments in order: tier, start time in epoch milliseconds, group id and
        // graph id; fewer throws ArrayIndexOutOfBoundsException.
        new alerttxn().run(args[0], args[1], args[2], args[3]);
    }

    public void run(String tier,String startTime,String groupid, String graphid) throws Exception{
        TxnGraph txnGraph = new TxnGraph();
        Constants constants = new Constants();
        // A non-numeric start time throws NumberFormatException here, before any config is read.
        Long safemillis = Long.valueOf(startTime);
        
        String workPath = FileProperties.getWorkPath() + "/aiops/mlAutoRca";
        
        HashMap<String,String> constantMap = constants.setConstants(workPath + "/config/");
        
        System.out.println(constantMap);
        
        HashMap<String,String> TierZoneconstants = constants.setTierZones(workPath + "/config/");
        HashSet<String> tierList = new HashSet<String>();
        
        tierList.add(tier);
        
        //set dates around the start time
        constantMap.put("S_Date",changeS_date(safemillis,constantMap));
        constantMap.put("E_Date",changeE_date(safemillis,constantMap));
        
        //Set event Time
        constantMap.put("Time",String.valueOf(System.currentTimeMillis()));
        
        //set groupid and graph id
        constantMap.put("graphid", graphid);
        constantMap.put("groupid",groupid);
        
        boolean DebugMode = false;
        
        
        // Online and DebugMode must both be in the config, or this throws NullPointerException;
        // any value beginning with t or T counts as true.
        if(constantMap.get("Online").toLowerCase().startsWith("t"))
        {
            if(constantMap.get("DebugMode").toLowerCase().startsWith("t"))
            {
                DebugMode = true;
                // Debug mode swaps the single requested tier for the tier list read from config.
                HashSet<String> DebugModeTierList = constants.setDebugModeTierList(workPath + "/config/");
                Thread txnflowengine = new Thread(new Txnflowprocess(constantMap,TierZoneconstants,DebugModeTierList, workPath + "/config/", DebugMode));
                txnflowengine.start();
                // The worker thread is never joined; the main thread only waits 30 seconds, then
                // prints every live thread.
                Thread.sleep(30000);
                Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
                System.out.println("Thread running ==" +threadSet.toString());
            }
            else
            {
                 Thread txnflowengine = new Thread(new Txnflowprocess(constantMap,TierZoneconstants,tierList, workPath + "/config/", DebugMode));
                 txnflowengine.start();
                 Thread.sleep(30000);
                 Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
                 System.out.println("Thread running ==" +threadSet.toString());
            }
        }
        
        else
        {
          
            txnGraph.startoffline(constantMap,TierZoneconstants,tierList);
        } 
        
        
    }
    
    public String changeS_date( Long startTime, HashMap<String,String> constantMap)throws Exception{
        
        // Each unit of TimerangeFlowpathdata is 1,800,000 ms, which is 30 minutes.
        Long startmillis = (startTime - (Long.parseLong(constantMap.get("TimerangeFlowpathdata"))*1800000));
        System.out.println("StartTime= "+startmillis);
        return TimeMorpher.millisToDate(startmillis, constantMap.get("Timeformat"));
    }
    
    public String changeE_date(Long startTime, HashMap<String,String> constantMap)throws Exception{
        
        Long endmillis = (startTime + (Long.parseLong(constantMap.get("TimerangeFlowpathdata"))*1800000));
        System.out.println("EndTime= "+endmillis);
        return TimeMorpher.millisToDate(endmillis, constantMap.get("Timeformat"));
    }
}
