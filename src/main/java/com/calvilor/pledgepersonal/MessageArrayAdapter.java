/*
 * Renders each message as a row with its contact, text, formatted date and, when present, an
 * underlined address that opens a Google Maps directions page when tapped. Data comes from the
 * list given to the constructor rather than ArrayAdapter's own storage, which is why getCount and
 * getItem are overridden; the owner refills that list and calls notifyDataSetChanged. Rows are
 * recycled, so each bind resets the address view.
 */
package com.calvilor.pledgepersonal;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvilor.db.Message;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class MessageArrayAdapter extends ArrayAdapter<Message> {

    private TextView textViewContactName;
    private TextView textViewMessage;
    private TextView textViewTime;
    private TextView textViewAddress;
    private LinearLayout wrapper;	    
    MessageArrayAdapter me = this;

    private ArrayList<Message> messages = new ArrayList<Message>();
    /**
     * hh is a 12-hour clock paired with the a marker for AM or PM.
     */
    SimpleDateFormat timeFormatter = new SimpleDateFormat("EEE, MMM d yyyy hh:mm a");
    private int MAX_TEXT_LENGTH = 128;
    Context context;
    

    public MessageArrayAdapter(Context context, int textViewResourceId, ArrayList<Message> messages) {
        // The superclass gets only the context and resource id, so its own item storage stays
        // empty; getView inflates message_list_item itself.
        super(context, textViewResourceId);
        this.messages = messages;
        this.context = context;
    }


    public int getCount() {
       return this.messages.size();
    }

    public Message getItem(int index) {
        return this.messages.get(index);
    }


   @Override
   public View getView(final int index, View row, ViewGroup parent) {
      
	  if (row == null) {
         LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         row = inflater.inflate(R.layout.message_list_item, parent, false);

      }

      Message message = getItem(index);

      textViewContactName = (TextView) row.findViewById(R.id.contactname);
      textViewContactName.setText(message.getFromContact());
      
      textViewMessage = ((TextView) row.findViewById(R.id.message));
      
      textViewMessage.setText(message.getMessageText());
       
      textViewTime = (TextView) row.findViewById(R.id.date);
      textViewTime.setText(timeFormatter.format(message.getMessageDate()));

      
      textViewAddress = (TextView) row.findViewById(R.id.address);
      // A recycled row may still hold another message's address, tag and listener; clearing the
      // tag makes that old listener do nothing for a row without an address.
      textViewAddress.setText(null);
      textViewAddress.setTag(null);
 	if ( message.hasAddress() == true ) {
        textViewAddress = (TextView) row.findViewById(R.id.address);
        SpannableString content = new SpannableString(message.getAddress());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        textViewAddress.setText(content);
        textViewAddress.setMovementMethod(LinkMovementMethod.getInstance());
        // The tag carries the row position so the listener looks the message up when it is
        // clicked, not when the row is bound.
        textViewAddress.setTag(Integer.valueOf(index)); 
  		
        // Open the address of the message for the corresponding row in Google Maps when clicked
        View.OnClickListener aListener =  new View.OnClickListener() {
			public void onClick(View v)
			{
				Integer indx = (Integer) v.getTag();
			    if (indx != null) {
			    	
			    	Message messageData = getItem(indx);
			    	if ( messageData != null ) {
			    		if ( messageData.hasAddress() )
			    		{
			    			// The address is URL-encoded so spaces and symbols survive as the
			    			// daddr destination value; saddr is left empty.
			    			String address = Uri.encode(messageData.getAddress());
			    			Intent intent =  new Intent(Intent.ACTION_VIEW, 
			    		    Uri.parse( "https://maps.google.com/maps?f=d&hl=en&saddr=&daddr="+ address));
			    			// NEW_TASK is needed because the stored context can be the application
			    			// context, which is what MessageListActivity passes.
			    			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    		    me.context.startActivity(intent);
			    		}
			    	}
			    
			    }
			}	
		};
        textViewAddress.setOnClickListener(aListener);
	}
		
	return row;
  }
	


}
