/*
 * Shows the message thread with one contact, wires the send button to SendMessageListener, and
 * opens a call screen or the contact's settings. The contact comes either from an "ax-contact-uid"
 * extra, which marks the screen as opened for a new contact and changes how back and Up leave, or
 * from separate id and name extras. The shared messages list is wrapped by the adapter that
 * setupList builds; refreshMessages reloads it from MessageDao and then schedules
 * MarkMessagesReadTask. A broadcast receiver, registered in onCreate and onResume and removed in
 * onPause, refreshes the thread whenever one of four message events names this contact.
 */
package za.co.jaltatra.pfort.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import app.contacts.ContactDao;
import app.license.License;
import app.messages.Message;
import app.messages.MessageDao;
import app.provision.ProvisionedMode;
import app.ui.listeners.BaseActivity;
import app.ui.listeners.MarkMessagesReadTask;
import app.ui.listeners.MessageTextWatcher;
import app.ui.listeners.SendMessageListener;
import app.ui.lists.ConversationAdapter;

import speech.codec.PrefsConfig;

import java.util.ArrayList;
import java.util.List;

import za.co.jaltatra.pfort.R;
import za.co.jaltatra.pfort.lib.ApplicationPfort;

public class Conversation extends BaseActivity {

	public String contactUid = "";
	public String contactName = "";
	public ArrayList<Message> messages;
	public ConversationAdapter messageAdapter;
	public EditText messageField;
	public int markReadDelayMs;
	/**
	 * True only when the screen was opened with "ax-contact-uid". Back then skips the dispatcher
	 * and the slide, and Up starts MainActivity first.
	 */
	public boolean isNewContact = false;
	public String draftText;
	
	public Conversation() {
		new Handler();
	}
	
    @Override
	public void onBackPressed() {
    	// finish() runs either way, and for a new contact it is the only step, so no slide
    	// transition is applied.
    	if(!isNewContact){
    		getOnBackPressedDispatcher().onBackPressed();
    		
    		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    	}
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// FLAG_SECURE blocks screenshots and keeps the thread's content out of the recent-apps
		// preview.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		
		setContentView(R.layout.activity_conversation);
		
		// In this case the name comes from the stored contact, not from an extra.
		if(getIntent().getStringExtra("ax-contact-uid") != null){
			contactUid = getIntent().getStringExtra("ax-contact-uid");
			ContactDao contactStore = new ContactDao(this);			
			contactName = contactStore.getContactByUuid(contactUid).username;
			isNewContact = true;
		}else{
			contactUid = getIntent().getStringExtra("ax-conv-user-uid");
			contactName = getIntent().getStringExtra("ax-conv-user-name");
			isNewContact = false;
		}	
		
		Toolbar toolbar = findViewById(R.id.conversationtoolbar);
		
		// Set toolbar as action bar
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(contactName);
		
		if (License.isModeActive(ProvisionedMode.PROVISIONED_ENCRYPTION)) {		
			toolbar.setBackgroundColor(getResources().getColor(R.color.colorProvisioned, null));
		}
		
		toolbar.setTitleTextColor(getResources().getColor(R.color.white2, null));
		
		if (getSupportActionBar() != null){
		     getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		     getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
		
		ImageView callButton = findViewById(R.id.toolbarbtnConversationPhoneCall);
		
		String relayIp = License.getString(PrefsConfig.ipKey,  ApplicationPfort.appContext.getResources().getString(R.string.default_relay_ip));
		String relayport = License.getString(PrefsConfig.portKey,  ApplicationPfort.appContext.getResources().getString(R.string.default_relay_port));
		
		// Calls need a configured relay
		boolean hideButton = false;
		if( (relayIp.equalsIgnoreCase("0.0.0.0")) || (Integer.parseInt(relayport) == 0) ){
			hideButton = true;
		}	
		
		if(!hideButton){
			callButton.setVisibility(View.VISIBLE);
		}else{
			callButton.setVisibility(View.INVISIBLE);
		}
		
		callButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        final Intent callIntent = new Intent(ApplicationPfort.appContext, PhoneActivity.class);
				callIntent.putExtra("ax-ph-cont-id", contactUid);
				callIntent.putExtra("ax-ph-cont-name", contactName);
				callIntent.putExtra("ax-ph-is-caller", true);
		        startActivity(callIntent);
		    }
		});

		View sendButton = findViewById(R.id.sendButton);
		sendButton.setOnClickListener(new SendMessageListener(this));
		
		messageField = findViewById(R.id.messageField);
		messageField.addTextChangedListener(new MessageTextWatcher(this));
				
		// messages must exist before setupList wraps it in the adapter, and the adapter must exist
		// before refreshMessages updates it.
		markReadDelayMs = 5000;
		messages = new ArrayList<Message>();
		setupList();
		
		refreshMessages(true);
		registerReceivers();
	}
	  
	  @Override
	    public boolean onOptionsItemSelected(MenuItem item){
		    int id = item.getItemId();
			
	        if (id == android.R.id.home){
	        	
	        	// For a new contact, MainActivity is started before finishing so that Up lands
	        	// there.
	        	if(isNewContact){
	        		Intent myIntent = new Intent(ApplicationPfort.appContext, MainActivity.class);
	        		startActivity(myIntent);
	        	}
	        	finish();
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	        	
	        }
	        else if (id == R.id.mnuContactInfo){

				Intent myIntent = new Intent(this, ContactSettingsActivity.class);
				myIntent.putExtra("ax-ph-cont-id", contactUid);
				myIntent.putExtra("ax-ph-cont-name", contactName);
		    	// onActivityResult matches the same request code.
		    	startActivityForResult(myIntent, PrefsConfig.contactSettingsRequest);
		    }
	        return super.onOptionsItemSelected(item);
	}	
	
	public BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// All four actions do the same thing, a refresh that marks messages read. It happens
			// only when the intent names this contact, compared ignoring case, and intents without
			// the extra are ignored.
			if(intent.getAction().equals("bc-msg-new_received")){
				
				if(intent.hasExtra("ax-contact-uid")){
					if(intent.getStringExtra("ax-contact-uid").equalsIgnoreCase(contactUid)){
							refreshMessages(true);
					}
				}
			}
			if(intent.getAction().equals("bc-msg-date-updated_received")){
				
				if(intent.hasExtra("ax-contact-uid")){
					if(intent.getStringExtra("ax-contact-uid").equalsIgnoreCase(contactUid)){

							refreshMessages(true);
			
					}
				}
			}		
			if(intent.getAction().equals("bc-msg-expired")){
				
				if(intent.hasExtra("ax-contact-uid")){
					if(intent.getStringExtra("ax-contact-uid").equalsIgnoreCase(contactUid)){
						refreshMessages(true);
					}
				}
			}

			if(intent.getAction().equals("bc-new-msg_sent")){
				if(intent.hasExtra("ax-contact-uid")){
					if(intent.getStringExtra("ax-contact-uid").equalsIgnoreCase(contactUid)){

						refreshMessages(true);
					}
				}
			}
			
		}
	};
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// onPause has usually unregistered the receiver already, and a second unregister throws
		// IllegalArgumentException, which is swallowed here.
		try{
			unregisterReceiver(messageReceiver);
		}catch(Exception ex){}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// This is paired with the registration in onResume, so no broadcasts arrive while the
		// screen is paused.
		unregisterReceiver(messageReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		registerReceivers();
	}

	public final void registerReceivers() {
		// These actions must stay in step with the checks in messageReceiver, because an action
		// not added here is never delivered.
		IntentFilter filter = new IntentFilter();
		filter.addAction("bc-msg-new_received");
		filter.addAction("bc-msg-date-updated_received");
		filter.addAction("bc-msg-expired");
		filter.addAction("bc-new-msg_sent");
		registerReceiver(messageReceiver, filter);
	}
	
	/**
	 * Loads on the calling thread, then swaps the list contents on the UI thread. An empty result
	 * rebuilds the adapter, and markRead applies only when there are messages.
	 */
	public final void refreshMessages(final boolean markRead) {
		MessageDao messageStore = new MessageDao(this);
		// The query runs on whatever thread calls this method. From onCreate and from the receiver
		// that is the main thread, so the query blocks it.
		final List<Message> list = messageStore.listMessagesByContact(contactUid); 
		
			runOnUiThread(new Runnable() {
				@Override
				public void run() {		
					if(list.size() == 0){
						messages.clear();
						setupList();
						messageAdapter.notifyDataSetChanged();
					}
					else if(list.size() > 0){
						messages.clear();
						messages.addAll(list);
						messageAdapter.notifyDataSetChanged();		
						if(markRead)
							markReadLater();
					}		
				}
			});	
	}

	public static boolean isMessageValid(Conversation conversation, final String messageText) {
		
		// Only the byte length is checked; the content is not inspected.
		return conversation.fitsLengthLimit(messageText);

	}
	
	/**
	 * getBytes uses the platform default charset, which is UTF-8 on Android, so the limit counts
	 * bytes: "héllo" is 5 characters but 6 bytes.
	 */
	public final boolean fitsLengthLimit(final String message) {
		//Check text length in bytes
		return message.getBytes().length <= PrefsConfig.maxMessageLength;
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// ContactSettingsActivity returns RESULT_OK on both back and Up, so the thread reloads
		// after every visit, which shows a cleared history.
		if (requestCode == PrefsConfig.contactSettingsRequest) {
			if (resultCode == RESULT_OK) {
				refreshMessages(true);
			}
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.contact_info, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	public final void setupList() {
		ListView messageList = findViewById(R.id.ListViewMessages);
		// Stack-from-bottom anchors the newest message at the bottom. Normal transcript mode
		// scrolls to new items only when the last item is already visible.
		messageList.setStackFromBottom(true);
		messageList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
		 
		// Each call makes a new adapter over the same messages list.
		messageAdapter = new ConversationAdapter(messages, this, contactName);
		messageList.setAdapter(messageAdapter);
	}

	public TranslateAnimation createShakeAnimation()
	{
		TranslateAnimation shake = new TranslateAnimation(0, 10, 0, 0);
		shake.setDuration(500);
		// CycleInterpolator(7) runs seven sine cycles in 500 ms, about 71 ms each, so the view
		// swings between -10 and +10 pixels on x and ends back at rest.
		shake.setInterpolator(new CycleInterpolator(7));
		return shake;
	}
	
	/**
	 * Runs MarkMessagesReadTask after markReadDelayMs, which is 5000 ms until that task first
	 * runs and 0 after.
	 */
	public final void markReadLater() {
		// The no-argument Handler binds to the calling thread's looper. Here that is the UI
		// thread, since refreshMessages calls this from its UI runnable.
		new Handler().postDelayed(new MarkMessagesReadTask(this), markReadDelayMs);
	}
}
