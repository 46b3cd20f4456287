/*
 * Holds one incoming message parsed from XML and decides how the app presents it. parseXML keeps
 * the raw XML and walks the parser's nodes, filling the fields up to the closing msg node. The
 * is... checks classify the message by searching the raw XML for command words. The getters pull
 * values out of the message text by locating marker strings. playWarning picks an alert sound by
 * severity and plays it through a MediaPlayer, which stopPlaying releases. onCompletion re-mutes
 * sounds on the AppService saved by playWarning, so playWarning must run before playback can
 * complete.
 */
package com.calvilor.safecomm;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.calvilor.domain.DomainObject;
import com.calvilor.pledgepersonal.R;
import com.calvilor.pledgepersonal.service.AppService;
import com.calvilor.transaction.MyXMLParser;

public class SafeCommMessage extends DomainObject implements MediaPlayer.OnCompletionListener {

	private static final String JOIN_VIDEO_ROOM = "JoinRoom";
	
	private static final String EXIT_VIDEO_ROOM = "ExitRoom";
	private static final String VIDEO_CHAT_ROOM_URL = " URL=";
	private static final String UPLOAD_VIDEO_MESSAGE = "UploadVideo";
	private static final String HEADSET_STATUS_MESSAGE = "GetHeadsetStatus";
	private static final String HEADSET_STATUS_TAG = " tag=";
	private static final String EVENT_TIME = " eventTime=";
	private static final String TRIP_EVENT_KEY_TAG = "";
	private static final String NOTIFICATION_URL = "notificationURL=";
	
	private String severity;
	private String message;
	private String from;
	private boolean isContinuePlaying = false; // keep playing
	private MediaPlayer mPlayer;
	private String address = null;
	private boolean isUninstall = false;
	
	private AppService appService;

	@Override
	public DomainObject parseXML(String xml) {
		
		try {
			setOriginalXML(xml); 
			
			
			MyXMLParser parser = new MyXMLParser(xml);

			String tag = parser.getNextNode();

			// The loop ends at the closing msg node; any exception stops parsing early, and fields
			// read before it keep their values.
			while (!tag.equalsIgnoreCase("/msg")) {
				
				 if (tag.equalsIgnoreCase("")) {

					severity = parser.getNextValue().trim();

				} else if (tag.equalsIgnoreCase("")) {

					from = parser.getNextValue().trim();

				}
				 else if (tag.equalsIgnoreCase("addr")) {
						
					// The address text is trimmed and then passed through decodeXML.
					address= parser.getNextValue().trim();
				
					if (address != null) {
						
						address = decodeXML(address);
					}
					
				}
				 else if (tag.equalsIgnoreCase("")) {

					message = parser.getNextValue().trim();
					
					if (message != null) {
						
						message = decodeXML(message);
					}

				}
				else if (tag.equalsIgnoreCase("")) {

					String repeat = parser.getNextValue().trim();
					isContinuePlaying = (repeat.equalsIgnoreCase("1"))? true : false;

				}
				 else if (tag.equalsIgnoreCase("uninstall")) {

					String val = parser.getNextValue().trim();
					// Only the exact value "1" (case ignored) sets the flag; any other value
					// clears it.
					isUninstall = (val.equalsIgnoreCase("1"))? true : false;

				}

				tag = parser.getNextNode();
			}
			
		} catch (Exception e) {

		}
		
		return this;
	}
	
	public boolean isPlayWarningOnly() {

	
		// True when a severity arrived without message text, meaning a sound plays with nothing to
		// show.
		if (this.message == null && this.severity != null) {
		
			return true;	
		}
		
		return false;
	}
	
    public boolean isPlayWarning() {

	
		if (this.severity != null) {
		
			return true;	
		}
		
		return false;
	}
    

    public boolean isDisplayMessage() {
    	
    	// The command checks search the whole raw XML, so a plain message whose text contains one
    	// of those command words is also kept off the screen.
    	if (this.message != null
    			&& !this.isUploadVideoMessage()
				&& !this.isJoinVideoChatRoom()
				&& !this.isExitVideoChatRoom()
				&& !this.isNotificationURL()
				&& !this.isGetHeadsetStatusMessage()
    		) { 
    		return true;
    	}
    	return false;
    }

    /**
     * Returns the text between the first opening and the first closing tag. For tag "key" in
     * "<a><key>42</key></a>", i is 3, the value starts at 8, k is 10, and the result is "42". A
     * missing closing tag leaves k at -1, and substring throws.
     */
    public String extractValueOfXMLTag(String tag) {
 		String fromTag = "<" + tag + ">";
 		
 		if (this.getOriginalXML() == null) return null;
 		
 		int i = this.getOriginalXML().indexOf(fromTag);
 		if (i < 0) {
 			return null;
 		} else {
 			
 			String toTag = "</" + tag + ">";
 			int k = this.getOriginalXML().indexOf(toTag);
 			
 			return this.getOriginalXML().substring(i + fromTag.length(), k);
 		}
 	}
    
    public boolean isUploadVideoMessage(){

    	// A substring match against the raw XML, not a node comparison; the other command checks
    	// below work the same way.
    	if (this.getOriginalXML() != null 
    			&& this.getOriginalXML().contains(UPLOAD_VIDEO_MESSAGE)) {
    		
    		return true;
    	}
    	return false;
    }
    
public boolean isGetHeadsetStatusMessage(){

    	if (this.getOriginalXML() != null 
    			&& this.getOriginalXML().contains(HEADSET_STATUS_MESSAGE)) {
    		
    		return true;
    	}
    	return false;
    }

	public boolean isNotificationURL() {

		if (this.getOriginalXML() != null
				&& this.getOriginalXML().contains(NOTIFICATION_URL)) {

			return true;
		}
		return false;
	}

	@Override
	public boolean isSafeCommMessage() {
		
		return true;
	}
	
	public boolean isJoinVideoChatRoom() {
		
		if (this.getOriginalXML() != null 
				&& this.getOriginalXML().contains(JOIN_VIDEO_ROOM)) {
			
			return true;
		}
		return false;
	}
	
	public boolean isExitVideoChatRoom() {
		
		if (this.getOriginalXML() != null 
				&& this.getOriginalXML().contains(EXIT_VIDEO_ROOM)) {
			
			return true;
		}
		return false;
	}

	
	public String getTripEventKeyXML() {

		if (this.getOriginalXML() == null)
			return null;

		return extractValueOfXMLTag(TRIP_EVENT_KEY_TAG);

	}
	
    public String getTripEventKey() {

	int q;
	
	if (this.message == null) return null; 
	
	q = this.message.indexOf(TRIP_EVENT_KEY_TAG);
	if (q < 0) {
		return null;
	} else {
		
		int r = this.message.length();
		
		
		
		return this.message.substring(q + 4, r).trim();
	}
}



   /**
    * Returns the text between " tag=" and " eventTime=", trimmed; for "x tag=7 eventTime=123" it
    * gives "7". If " eventTime=" is missing or comes first, substring throws.
    */
   public String getHeadsetStatusTag() {
    	
    	int q;
    	
    	if (this.message == null) return null; 
    	
    	q = this.message.indexOf(HEADSET_STATUS_TAG);
    	if (q < 0) {
    		return null;
    	} else {
    		
			int r = this.message.indexOf(EVENT_TIME);
			
			return this.message.substring(q + HEADSET_STATUS_TAG.length(), r).trim();
    	}
    }
    
    /**
     * Everything after " eventTime=" to the end, trimmed; for the example above, "123".
     */
    public String getEventTime() {
    	
    	int q;
    	
    	if (this.message == null) return null; 
    	
    	q = this.message.indexOf(EVENT_TIME);
    	if (q < 0) {
    		return null;
    	} else {
    		
			int r = this.message.length();
			
			return this.message.substring(q + EVENT_TIME.length(), r).trim();
    	}
    }





	/**
	 * Everything after " URL=" to the end of the message, trimmed.
	 */
	public String getVideoChatRoomURL() {
    	
    	int q;
    	
    	if (this.message == null) return null; 
    	
    	q = this.message.indexOf(VIDEO_CHAT_ROOM_URL);
    	if (q < 0) {
    		return null;
    	} else {
    		
			int r = this.message.length();
			
			return this.message.substring(q + VIDEO_CHAT_ROOM_URL.length(), r).trim();
    	}
    }

	public String getNotificationURL() {
		return getValueFromMessage(NOTIFICATION_URL);
	}

	/**
	 * Returns the trimmed rest of the message after the first occurrence of tag, or null when the
	 * message or tag is absent.
	 */
	private String getValueFromMessage(String tag) {
		int q;

		if (this.message == null)
			return null;

		q = this.message.indexOf(tag);
		if (q < 0) {
			return null;
		} else {

			int r = this.message.length();

			return this.message.substring(q + tag.length(), r).trim();
		}
	}

	public boolean isUninstall() {
		
		return this.isUninstall;
	}
    
    
    /**
     * The context must be an AppService or the cast throws. Severity "1", "2" and "3" each use the
     * service's audio URL when one is set and a bundled sound otherwise. Any other severity plays
     * nothing.
     */
    public void playWarning(Context c){
		
		appService = (AppService)c;

		if (this.severity == null) return;
    	if (this.severity.equalsIgnoreCase("1")) {// High Severity

    		if (appService.getHighAlertAudioUrl() != null) {
    			
    			mPlayer = MediaPlayer.create(c, Uri.parse(appService.getHighAlertAudioUrl()));
    					
   						
    		} else {
    			
    			mPlayer = MediaPlayer.create(c, R.raw.tornadolong);
    			  			
    		}
    		// MediaPlayer.create returns null when the source can't be prepared, so the bundled
    		// sound is used in its place.
    		if (mPlayer == null) { // the URL's audio could not be prepared
    			mPlayer = MediaPlayer.create(c, R.raw.tornadolong);
    		}
    		
    		 
    		 mPlayer.setOnCompletionListener(this);
    		 
    		     // MediaPlayer doesn't report completion while looping, so onCompletion runs only
    		     // once a non-looping sound ends.
    		     if (this.isContinuePlaying()) {
 						mPlayer.setLooping(true);
 					}
    		 mPlayer.start();
	} else if (this.severity.equalsIgnoreCase("2")) {//Warning Severity
		
		if (appService.getWarningAudioUrl() != null) {
			
			mPlayer = MediaPlayer.create(c, Uri.parse(appService.getWarningAudioUrl()));
			 				
		} else {
			
			mPlayer = MediaPlayer.create(c, R.raw.alert);
			
		}
		if (mPlayer == null) { // the URL's audio could not be prepared
			mPlayer = MediaPlayer.create(c, R.raw.alert);
		}
		
		mPlayer.setOnCompletionListener(this);
		
		    if (this.isContinuePlaying()) {
				mPlayer.setLooping(true);
			}
		    	mPlayer.start();
	} else if (this.severity.equalsIgnoreCase("3")) {//Informational Severity
		
		if (appService.getInformationAudioUrl() != null) {
			
			mPlayer =  MediaPlayer.create(c, Uri.parse(appService.getInformationAudioUrl()));
				
		} else {
			
			mPlayer = MediaPlayer.create(c, R.raw.rooster);
				
		}
		if (mPlayer == null) { // the URL's audio could not be prepared
			mPlayer = MediaPlayer.create(c, R.raw.rooster);
		}
		
		mPlayer.setOnCompletionListener(this);
		
	        if (this.isContinuePlaying()) {
	        mPlayer.setLooping(true);
	        }
	        mPlayer.start();
	}
}

    public void stopPlaying(){
	  try{
		  // Nulling the field makes repeated calls do nothing; exceptions from stop or release are
		  // ignored.
		  if (mPlayer != null) {
			  mPlayer.stop();
			  mPlayer.release();
			  mPlayer = null;
		  }
	  }catch(Exception ex){}
}

	public String getSeverity() {
		return severity;
	}

	public void setSeverity(String mySeverity) {

		severity = mySeverity;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String myFrom) {

		from = myFrom;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String myMessage) {

		message = myMessage;
	}
	
	public boolean isContinuePlaying() {
		return isContinuePlaying;
	}

	public void setContinuePlaying(boolean continuePlaying) {
		
		this.isContinuePlaying =  continuePlaying;
	}
	
	public String getAddress() {

		return address;
	}

	public void setAddress(String address) {

		this.address = address;
	}
	
	/**
	 * For from "Base" and message "Hi" this gives "Message From Base:  \nHi"; without a sender,
	 * "New Message:  \nHi". A null message appends the text "null".
	 */
	public String toMessageString(){
		StringBuilder message_string = new StringBuilder();
		
		if(getFrom() != null){
			message_string.append("Message From ");
			message_string.append(getFrom());
			message_string.append(":  ");
		}else{
			message_string.append("New Message:  ");
		}
		
		message_string.append("\n");
		message_string.append(getMessage());
		return message_string.toString();
	}
	
    @Override
	public void onCompletion(MediaPlayer mp) {

		// If audio was only temporarily allowed, mute all sounds again
    	if(appService.isTemporarilyAllowAudioForBarnyard){
    		appService.muteAllSounds();
    	}
		appService.isTemporarilyAllowAudioForBarnyard=false;
	}
    
}
