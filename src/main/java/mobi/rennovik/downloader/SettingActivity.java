/*
 * Preference screen built from R.layout.setting with a listening-port field and a
 * show-notification checkbox. The port listener rejects values outside 1025 to 65535 before they
 * are stored. The checkbox listener turns notification on or off through Utils to match the stored
 * value. The static helpers enableNotification and getListeningPort read the same default
 * preference keys, so other code can get these settings without opening this screen.
 */
package mobi.rennovik.downloader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

public class SettingActivity extends SherlockPreferenceActivity {
	private CheckBoxPreference notificationCheckBoxPreference;
	private EditTextPreference editTextPreference; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_ATMTheme);

        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.setting);
		notificationCheckBoxPreference = (CheckBoxPreference) findPreference("setting_show_notification");
		// These keys must match those in the preference resource, or findPreference returns null
		// and the listener setup below fails.
		editTextPreference = (EditTextPreference)findPreference("setting_port_edit");
		

		editTextPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Non-numeric text leaves port at 0, which fails the range check, so "abc", "80"
                // and "70000" are all rejected with a toast, while "8080" is accepted.
                int port = 0 ; 
                try{
                    port = Integer.valueOf((String)newValue) ; 
                }catch(NumberFormatException ex){
                    ex.printStackTrace() ; 
                }
                if(port > 1024 && port < 65536){
                    return true ; 
                }else{
                    Toast.makeText(SettingActivity.this, R.string.setting_port_out_of_range, Toast.LENGTH_SHORT).show() ;
                    // Returning false keeps the previous stored value.
                    return false ; 
                }
           
            }
        });
		
		
		notificationCheckBoxPreference
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						// The checkbox has already flipped and saved its value when this listener
						// runs, so enableNotification reads the new state; returning false leaves
						// the default click handling in place.
						if (enableNotification(SettingActivity.this)) {
							Utils.enableNotification(SettingActivity.this);
						} else {
							Utils.disableNotification(SettingActivity.this);
						}
						return false;
					}
				});
	}
	
	void showPortDialog(){
	    new AlertDialog.Builder(this)  
        .setTitle("Please Input")  
        .setIcon(android.R.drawable.ic_dialog_info)  
        .setView(new EditText(this))  
        .setPositiveButton("OK", null)
        .setNegativeButton("Cancel", null)  
        .show();
	    
	}
	
	
	@Override 
    public boolean onMenuItemSelected (int featureID, MenuItem item){
       
        switch(item.getItemId()){ 
            
        case android.R.id.home:
            finish() ; 
            break ; 
        }
        // Always returns true, consuming every menu item, not only home.
        return true ; 
        
    }
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	public static boolean enableNotification(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Reads false when the checkbox has never been saved.
		return sharedPreferences.getBoolean("setting_show_notification", false);
	}
	
	public static int getListeningPort(Context context){
	    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context) ; 
	    String pStr = sharedPreferences.getString("setting_port_edit", null) ;
	    // Stays as the fallback when no port was saved, since Integer.valueOf(null) throws
	    // NumberFormatException, or when the stored text is not a number; a stored "8080" gives
	    // 8080.
	    int port = 25689 ; 
	    try{
	        port = Integer.valueOf(pStr) ; 
	    }catch(NumberFormatException ex){
	        ex.printStackTrace() ; 
	    }
	    return port ; 
	}
}
