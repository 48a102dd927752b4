/*
 * Shows the about screen: a version label, a toolbar tinted when provisioned encryption is active,
 * a bouncing logo, and the provisioning expiry when the license is provisioned. Opening and
 * closing both use slide transitions, and back and Up leave the screen the same way.
 */
package za.co.jaltatra.pfort.activities;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.animation.OscillatingInterpolator;
import app.license.License;
import app.provision.ProvisionedMode;
import app.ui.listeners.BaseActivity;

import za.co.jaltatra.pfort.R;

public class AboutActivity extends BaseActivity {
	
    @Override
	public void onBackPressed() {
		// Back is dispatched first, and overriding the transition afterwards makes the close slide
		// out to the right instead of using the default animation.
		getOnBackPressedDispatcher().onBackPressed();
		
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This is set right after super so the opening uses the slide in place of the default
		// transition.
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		
		setContentView(R.layout.activity_about);
		((TextView)findViewById(R.id.TextViewAboutVersion)).setText("SecretCHAT.1.01.02.21");
		
		Toolbar toolbar = findViewById(R.id.toolbarAbout);

		// Set toolbar as action bar
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle("About");
		
		if (License.isModeActive(ProvisionedMode.PROVISIONED_ENCRYPTION)) {		
			toolbar.setBackgroundColor(getResources().getColor(R.color.colorProvisioned, null));
		}
		
		toolbar.setTitleTextColor(getResources().getColor(R.color.white2, null));
		
		if (getSupportActionBar() != null){
		     getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		     getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
		
		//Get an Animation object              
		ImageView countImage = findViewById(R.id.imageViewAbout);         
		Animation bounceAnim = AnimationUtils.loadAnimation(this,
				                                        R.anim.bounce);

		//Set the interpolator 
		OscillatingInterpolator lin = new OscillatingInterpolator(0.2, 20);
		bounceAnim.setInterpolator(lin);         

		countImage.startAnimation(bounceAnim);
		
		// Example: a stored value of 1700000000 becomes 1700000000000 ms and is formatted in the
		// device's time zone. A value that is not a number makes parseLong throw, and onCreate
		// fails.
		if (License.isProvisioned()){
			// The stored expiry is in seconds; "000" turns it into milliseconds
			String expiryDate = DateFormat.format("yyyy-MM-dd HH:mm", Long.parseLong(String.valueOf(License.getValue("pr-lic-date-expire")).concat("000"))).toString();
			
			((TextView)findViewById(R.id.textViewAboutProvision)).setText("Provisioned until "+expiryDate);
			
		}else{
			((TextView)findViewById(R.id.textViewAboutProvision)).setText("");
		}
	} 

    /**
     * Called when an options menu item is selected.
     */
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		
	    // Only Up is handled here, and every item, Up included, still reaches super, whose result
	    // is returned.
	    switch (item.getItemId()) {
			
		    case android.R.id.home:
	
				finish();
				
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				break;
			
	    }
	    return super.onOptionsItemSelected(item);
	}
	
}
