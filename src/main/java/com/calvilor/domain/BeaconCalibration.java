/*
 * Holds six calibration distances, writes them to a JSON file on external storage and reads them
 * back. saveToFile and createFromFile share the path from createJSONFilename, and
 * hasBeaconCalibration checks only that this file exists. getDriversSeatDistance derives a value
 * from distances 1 to 5 and caches it, but that value is not written to the file.
 */
package com.calvilor.domain;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class BeaconCalibration extends DomainObject {
	public double calibrationDistance0 = 0;
	public double calibrationDistance1 = 0;
	public double calibrationDistance2 = 0;
	public double calibrationDistance3 = 0;
	public double calibrationDistance4 = 0;
	public double calibrationDistance5 = 0;
	
	/**
	 * Cache for getDriversSeatDistance; 0 or less means it has not been derived yet.
	 */
	double driversSeatDistance = 0;	

	private static final String JSON_CALIBRATION_0 = "calibrationDistance0";
	private static final String JSON_CALIBRATION_1 = "calibrationDistance1";
	private static final String JSON_CALIBRATION_2 = "calibrationDistance2";
	private static final String JSON_CALIBRATION_3 = "calibrationDistance3";
	private static final String JSON_CALIBRATION_4 = "calibrationDistance4";
	private static final String JSON_CALIBRATION_5 = "calibrationDistance5";
	
	
	public BeaconCalibration() {
	}
	
	public double getDriversSeatDistance() {
		// Takes the largest of distances 1 to 5 and leaves out distance 0, so 2.0, 3.5, 1.2, 0, 0
		// gives 3.5. If all are 0 the result stays 0 and is derived again on the next call.
		if (driversSeatDistance <= 0) {
			driversSeatDistance = max(calibrationDistance1, calibrationDistance2, calibrationDistance3, calibrationDistance4, calibrationDistance5);
		}
		return driversSeatDistance;
	}

    public boolean saveToFile() {
        JSONObject jsonObject = new JSONObject();

        try {
        	jsonObject.put(JSON_CALIBRATION_0, calibrationDistance0);
        	jsonObject.put(JSON_CALIBRATION_1, calibrationDistance1);
        	jsonObject.put(JSON_CALIBRATION_2, calibrationDistance2);
        	jsonObject.put(JSON_CALIBRATION_3, calibrationDistance3);
        	jsonObject.put(JSON_CALIBRATION_4, calibrationDistance4);
        	jsonObject.put(JSON_CALIBRATION_5, calibrationDistance5);
        	
        } catch (JSONException e) {
            // A put failure is only printed, and the file is still written with whatever keys were
            // added.
            e.printStackTrace();
        }

        BufferedWriter writer = null;

        try {
            File file = new File(createJSONFilename());
            writer = new BufferedWriter(new FileWriter(file));
            writer.write(jsonObject.toString());
            // The result is true once the text is written; a failure in close afterwards is
            // ignored and does not change it.
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if(writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {

                }
            }
        }

    }
    
    public static BeaconCalibration createFromFile()
    {
    	BeaconCalibration cal = new BeaconCalibration();

    	BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(createJSONFilename()));
            String         line = "";
            StringBuffer buffer = new StringBuffer();

            // Lines are joined without separators, which the JSON parser accepts.
            while( ( line=reader.readLine( ) ) != null ) {
               buffer.append( line );
            }

            String json = buffer.toString().trim();

            JSONObject jsonObject = new JSONObject(json);
            // getDouble throws when a key is missing, and the catch then leaves that field and
            // every later one at 0. A missing or unreadable file therefore yields all zeros.
            cal.calibrationDistance0 = jsonObject.getDouble(JSON_CALIBRATION_0);
            cal.calibrationDistance1 = jsonObject.getDouble(JSON_CALIBRATION_1);
            cal.calibrationDistance2 = jsonObject.getDouble(JSON_CALIBRATION_2);
            cal.calibrationDistance3 = jsonObject.getDouble(JSON_CALIBRATION_3);
            cal.calibrationDistance4 = jsonObject.getDouble(JSON_CALIBRATION_4);
            cal.calibrationDistance5 = jsonObject.getDouble(JSON_CALIBRATION_5);

        } catch (Exception e) {
        } finally {
            if(reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return cal;
    }
    
    public synchronized static String createJSONFilename() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() 
        		+ File.separator
        		+ "beaconcalibration.json";
    }
    
    public static boolean hasBeaconCalibration() {
    	File f = new File(createJSONFilename());
    	return f.exists();
    }
    
    /**
     * Needs at least one argument, because array[0] is read before the loop.
     */
    public double max(double ... array) {
        double max = array[0];
        for(int i=1 ; i < array.length ; i++) {
              if(array[i] > max) max = array[i];
        }
        return max;
   }

}
