package com.calvilor.domain;

import android.os.Build;
import android.os.Environment;

import com.calvilor.transaction.MyXMLParser;

import java.io.File;
import java.io.IOException;

/**
 * Feature switches delivered by the server in a pledgefeatures XML message.
 */

public class PledgeFeatures extends DomainObject
{
	/**
	 * Resolved once, when the class loads, from the external storage root. The file name has no
	 * extension, and getPersistFilename returns this path.
	 */
	public static String PLEDGE_FEATURES_FILENAME = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"pledgefeature";

	/**
	 * -1 means no server message has set this yet. hasBeenSetFromServer tests for a value of 0 or
	 * more.
	 */
	public int	orgKey = -1;
	public String deviceType = null;
	public boolean isLockDown = false;
	public boolean isInvisible = false;
	public boolean isPTT = false;
	/**
	 * When a message has no tag for a switch, the default here is kept. So play warning, auto
	 * reply and Bluetooth printer stay on unless the server sends a value other than "1".
	 */
	public boolean isPlayWarning = true;
	public boolean isAutoReply = true;
	public boolean isBTPrinter = true;
	public boolean isOBD = false;
	public boolean isBES = false;
	
	public boolean isRecordOutOfRangeEvents = false;			// Indicates whether out of range events should be recorded
	public boolean isMuteAllSounds = false;						// Mute all sounds
	public boolean isDisplayNotDriving = true;					// Display the "not driving" message

	/**
	 * This also defaults to on, as does isDisplayNotDriving.
	 */
	public boolean isMuteAllSoundsBT = true;					// Also mute the Bluetooth headset when all sounds are muted
	public boolean isSeePhone = false;							// See call on phone
	public boolean isHearPhone = false;							// Hear call on phone when all sounds are muted
	public boolean isHearTextVibrate = false;
	public boolean isHangup = false;
	public boolean isSendToVoiceMail = false;


	public boolean isDisplayViolate = false;
	public boolean isUsingBeacon = false;
	public boolean isUploadLogFile = false;

	public boolean isBeaconLock = false;
	public boolean isDetectOverSpeedLimit = false;
	public boolean isBeaconPedal = false;
	
	public boolean isBlueParrot = false;
	public boolean isTelematicsMode = false;
	public boolean isNFCVideoRecording = false;
	
	public PledgeFeatures()
	{
		super();
	}

	@Override
	public DomainObject parseXML(String xml)
	{
		// Tag names are matched ignoring case. Only the exact trimmed value "1" turns a switch on,
		// and any other value, empty included, turns it off. An IOException (a message cut short)
		// gives null, though fields read so far keep their new values on this object.
		try
		{
	    	this.setOriginalXML(xml);
		    MyXMLParser xmlParser = new MyXMLParser(xml);
		    // The value after the first node is read and discarded before the loop starts.
		    String nextParm = xmlParser.getNextNode();
			xmlParser.getNextValue();
			// The loop stops only at the closing /pledgefeatures node or when an IOException is
			// thrown.
			while (!nextParm.equalsIgnoreCase("/pledgefeatures")) {

		    	if (nextParm.equalsIgnoreCase("dtype"))
		    	{
		    		// indicates which device is being monitored
					this.deviceType = xmlParser.getNextValue().trim();
		    	} else
		    	if (nextParm.equalsIgnoreCase("orgKey"))
		    	{
		    		// organization key, -1 if missing or not a number
					this.orgKey = this.convertStringToInt(xmlParser.getNextValue().trim(),-1);
		    	} else
	    		if (nextParm.equalsIgnoreCase("lockDown"))
				{
					// boolean switch when to LOCK the screen
					isLockDown = xmlParser.getNextValue().trim().equalsIgnoreCase("1");
				} else
				if (nextParm.equalsIgnoreCase("invisible"))
				{
					// Same rule as the other switches: only "1" enables it.
					this.isInvisible = xmlParser.getNextValue().trim().equalsIgnoreCase("1");
				} else
				if (nextParm.equalsIgnoreCase("ptt"))
				{
					// boolean switch to toggle Push to Talk
					this.isPTT = xmlParser.getNextValue().trim().equalsIgnoreCase("1");
				} else
				if (nextParm.equalsIgnoreCase("playWarning"))
				{
					// boolean switch to control whether warnings should be played
					isPlayWarning = xmlParser.getNextValue().trim().equalsIgnoreCase("1");
				} else
				if (nextParm.equalsIgnoreCase("autoReply"))
				{
					// boolean switch to control whether Auto reply should be honored
					this.isAutoReply = xmlParser.getNextValue().trim().equalsIgnoreCase("1");
				} else
				if (nextParm.equalsIgnoreCase("btPrinter"))
				{
					// boolean switch to control Bluetooth printer usage
					this.isBTPrinter = xmlParser.getNextValue().trim().equalsIgnoreCase("1");
				} else
				if (nextParm.equalsIgnoreCase("OBD"))
				{
					// boolean switch to control OBD usage
					this.isOBD = xmlParser.getNextValue().trim().equalsIgnoreCase("1");
				} else
				if (nextParm.equalsIgnoreCase("BES"))
				{
					// boolean switch to control BES usage
					this.isBES = xmlParser.getNextValue().trim().equalsIgnoreCase("1");
				} else
					if (nextParm.equalsIgnoreCase("recordOutOfRangeEvents"))
					{
						this.isRecordOutOfRangeEvents = xmlParser.getNextValue().trim().equalsIgnoreCase("1");
					} else
					if (nextParm.equalsIgnoreCase("muteAllSounds"))
					{
						this.isMuteAllSounds = xmlParser.getNextValue().trim().equalsIgnoreCase("1");
					} else
					if (nextParm.equalsIgnoreCase("displayNotDriving"))
					{
						this.isDisplayNotDriving = xmlParser.getNextValue().trim().equalsIgnoreCase("1");
					} else
					if (nextParm.equalsIgnoreCase("muteAllSoundsBT"))
					{
						// boolean switch to control Bluetooth audio mute
						this.isMuteAllSoundsBT = xmlParser.getNextValue().trim().equalsIgnoreCase("1");
					} else
					if (nextParm.equalsIgnoreCase("seePhone"))
					{
						// boolean switch to control "See Call on Phone"
						this.isSeePhone = xmlParser.getNextValue().trim().equalsIgnoreCase("1");
					} else
					if (nextParm.equalsIgnoreCase("hearPhone"))
					{
					// boolean switch to control "Hear Call on Phone"
						this.isHearPhone = xmlParser.getNextValue().trim().equalsIgnoreCase("1");
					} else
					if (nextParm.equalsIgnoreCase("hearTextVibrate"))
					{
					// boolean switch to control text vibration
						this.isHearTextVibrate = xmlParser.getNextValue().trim().equalsIgnoreCase("1");
					} else
					if (nextParm.equalsIgnoreCase("hangup"))
					{
					// boolean switch to control "Hangup"
						this.isHangup = xmlParser.getNextValue().trim().equalsIgnoreCase("1");
					} else
					if (nextParm.equalsIgnoreCase("voicemail"))
					{
					// boolean switch to control "Send all to voicemail" ONLY if TRUE.
						this.isSendToVoiceMail = xmlParser.getNextValue().trim().equalsIgnoreCase("1");
					}else
						if (nextParm.equalsIgnoreCase("violate"))
						{
						// boolean switch to control display of violate message.
							this.isDisplayViolate = xmlParser.getNextValue().trim().equalsIgnoreCase("1");
						}else
					if (nextParm.equalsIgnoreCase("useBeacon"))
					{
					// boolean switch to control beacon usage.
						this.isUsingBeacon = xmlParser.getNextValue().trim().equalsIgnoreCase("1");
					}else
					if (nextParm.equalsIgnoreCase("uploadLog"))
					{
					// boolean switch to control log file upload.
						this.isUploadLogFile = xmlParser.getNextValue().trim().equalsIgnoreCase("1");
					}	else
					if (nextParm.equalsIgnoreCase("beaconLock"))
					{
					// boolean switch to control beacon lock.
						this.isBeaconLock = xmlParser.getNextValue().trim().equalsIgnoreCase("1");
					}	else
					if (nextParm.equalsIgnoreCase("detectOverSpeedLimit"))
					{
					// boolean switch to control over speed limit detection.
						this.isDetectOverSpeedLimit = xmlParser.getNextValue().trim().equalsIgnoreCase("1");
					}
					else
					if (nextParm.equalsIgnoreCase("beaconPedal"))
					{
					// boolean switch to control beacon pedal.
						this.isBeaconPedal = xmlParser.getNextValue().trim().equalsIgnoreCase("1");
					}
					else
					if (nextParm.equalsIgnoreCase("blueparrot"))
					{
					// boolean switch to control BlueParrot headset usage.
						this.isBlueParrot = xmlParser.getNextValue().trim().equalsIgnoreCase("1");
					}
					else
					if (nextParm.equalsIgnoreCase("telematicsMode"))
					{
					// boolean switch to control telematics mode.
						this.isTelematicsMode = xmlParser.getNextValue().trim().equalsIgnoreCase("1");
					}
					else
					if (nextParm.equalsIgnoreCase("nfcVideo"))
					{
					// boolean switch to control NFC video recording.
						this.isNFCVideoRecording = xmlParser.getNextValue().trim().equalsIgnoreCase("1");
					}
					
				// An unknown tag falls through every branch with its value unread, and the loop
				// moves on to the next node.
				nextParm = xmlParser.getNextNode();
			}

		} catch (IOException e)
		{
			return null;
		}

		return this;
    }

	
	/**
	 * False until a parse gives orgKey a value of 0 or more. A missing or non-numeric orgKey keeps
	 * -1.
	 */
	public boolean hasBeenSetFromServer()
	{
		return this.orgKey >= 0;
	}
	
	@Override
	public String toString()
	{
		// Log summary, not the server format. It starts with key=0/1 pairs separated by spaces and
		// ends with tag-style entries. Not every switch is included, and seePhone appears in both
		// parts.
		StringBuffer xml = new StringBuffer();
    	xml.append("Pledge Features: ");
		xml.append("lock=");
		if (isLockDown)
			xml.append("1 ");
		else
			xml.append("0 ");
		xml.append("invis=");
		if (this.isInvisible)
			xml.append("1 ");
		else
			xml.append("0 ");
		xml.append("ptt=");
		if (this.isPTT)
			xml.append("1 ");
		else
			xml.append("0 ");
		xml.append("play=");
		if (this.isPlayWarning)
			xml.append("1 ");
		else
			xml.append("0 ");
		xml.append("auto=");
		if (this.isAutoReply)
			xml.append("1 ");
		else
			xml.append("0 ");
		xml.append("print=");
		if (this.isBTPrinter)
			xml.append("1 ");
		else
			xml.append("0 ");
		xml.append("obd=");
		if (this.isOBD)
			xml.append("1 ");
		else
			xml.append("0 ");

		xml.append("range=");
		if (this.isRecordOutOfRangeEvents)
			xml.append("1 ");
		else
			xml.append("0 ");

		xml.append("muteAll=");
		if (this.isMuteAllSounds)
			xml.append("1 ");
		else
			xml.append("0 ");
		xml.append("displayNotDriving=");
		if (this.isDisplayNotDriving)
			xml.append("1 ");
		else
			xml.append("0 ");
		xml.append("isHangup=");
		if (this.isHangup)
			xml.append("1 ");
		else
			xml.append("0 ");
		xml.append("isSeePhone=");
		if (this.isSeePhone)
			xml.append("1 ");
		else
			xml.append("0 ");
		xml.append("isSendToVoicemail=");
		if (this.isSendToVoiceMail)
			xml.append("1 ");
		else
			xml.append("0 ");
		xml.append("isUsingBeacon=");
		if (this.isUsingBeacon)
			xml.append("1 ");
		else
			xml.append("0 ");
		xml.append("UploadLogFile=");
		if (this.isUploadLogFile)
			xml.append("1 ");
		else
			xml.append("0 ");
		xml.append("<muteAllSoundsBT>");
		xml.append(isMuteAllSoundsBT ? "1" : "0");
		xml.append("</muteAllSoundsBT>");
		xml.append("<seePhone>");
		xml.append(isSeePhone ? "1" : "0");
		xml.append("</seePhone>");
		xml.append("<hearPhone>");
		xml.append(isHearPhone  ? "1" : "0");
		xml.append("</hearPhone>");
		xml.append("<hearTextVibrate>");
		xml.append(isHearTextVibrate  ? "1" : "0");
		xml.append("</hearTextVibrate>");
		return xml.toString();
	}
	
	/**
	 * This is used when silencing the Bluetooth Headset
	 */
	public boolean shouldMuteBluetooth(boolean btIsTurnedOn)
	{
		// With Bluetooth on, both flags are required. For example, muteAll=1 and muteAllBT=0 gives
		// false when Bluetooth is on and true when it is off.
		if (btIsTurnedOn)
			return isMuteAllSounds && isMuteAllSoundsBT;
		else
			return isMuteAllSounds;
	}
	
	public boolean shouldHearPhone()
	{
		// Hearing calls on the phone applies only while all sounds are muted.
		return isMuteAllSounds && isHearPhone;
	}

	public boolean shouldSeePhone()
	{
		// On API 21 (Android 5.0) and later this is always false, whatever the server sent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			return false;
		} else
		{
			return isSeePhone;
		}
	}

	@Override
	public String getPersistFilename()
	{
		return PLEDGE_FEATURES_FILENAME;
	}

	@Override
	public boolean isPledgeFeatures()
	{
		return true;
	}
}
