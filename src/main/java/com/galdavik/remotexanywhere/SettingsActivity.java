/*
 * Shows a settings list built from two parallel resource arrays and sends each tapped row, by its
 * position, to another screen, a mail chooser or a version check. The version check opens a
 * progress dialog and fetches JSON from VERSION_URL through Util.requestJson. The success listener
 * compares the reported android version with the installed one. Both Volley listeners dismiss the
 * shared mDialog. When the versions differ, the user is offered the store page, first through a
 * market: URI and then through a web URL if no app handles it.
 */
package com.galdavik.remotexanywhere;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends Activity implements AdapterView.OnItemClickListener {

	private final int ACTIVITY_REQUEST_CODE_QRCODE = 1;
	private TextView txtQRcodeResult;
	private final static int	ACTION_ZXING_SCANNER	= 49374;
	/**
	 * Set by VersionCheck and dismissed by whichever Volley listener fires, so it is non-null only
	 * after VersionCheck has run.
	 */
	private ProgressDialog 	mDialog;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.settings);
    	
        TextView titleText = (TextView) findViewById(R.id.titlebar);
        titleText.setText(R.string.settings_title);

        ListView lv = (ListView)findViewById(R.id.listview);
        String[] items = getResources().getStringArray(R.array.settings_items);
        // type[i] describes items[i], so the type array needs at least as many entries as items,
        // or the loop throws.
        int[] type = getResources().getIntArray(R.array.settings_items_type);
        
        ArrayList<SettingsLayoutData> dataArrayList = new ArrayList<SettingsLayoutData>();
        SettingsLayoutAdapter adapter = new SettingsLayoutAdapter(dataArrayList);
        
        // Left empty if the version lookup fails, so type 1 rows then show an empty description.
        String appVersion = "";
        try {
			appVersion = Util.getAppVersion(this);
		} catch (PackageManager.NameNotFoundException | UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        
        SettingsLayoutData data;
        for( int i=0 ; i<items.length ; ++i)
        {
        	// Type 0 builds a text-only row, type 1 adds appVersion as its description, and any
        	// other type is skipped, which shifts the positions of all later rows.
        	if( 0 == type[i] )
        		data = new SettingsLayoutData(type[i], items[i]);
        	else if( 1 == type[i] )
        		data = new SettingsLayoutData(type[i], items[i], appVersion);
        	else
	    		continue;
        	
	    	adapter.add(data);
        }

        lv.setAdapter(adapter); 
		lv.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	view.setSelected(true);
    	
    	// Positions follow the order of rows added to the adapter, so they match these cases only
    	// while no row is skipped. Positions above 6 do nothing.
    	switch( position )
    	{
    	case 0: //Notice
    		Notice();
    		break;
    	case 1: // Purchase
    		Purchase();
    		break;
    	case 2: //QRcode
    		qrcode();
    		break;
    	case 3: //CompanyInfo
    		CompanyInfo();
    		break;
    	case 4: //Contact
    		Contact();
    		break;
    	case 5: //TouchSetting
    		TouchSetting();
    		break;
    	case 6: //VersionCheck
    		VersionCheck(view);
    		break;
    	}
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}
    
    private void qrcode()
    {
    	Intent intent = new Intent(this, ScannerActivity.class);
    	startActivityForResult(intent, 0);
    }
    
    private void CompanyInfo()
    {
    	Intent intent = new Intent(this, CompanyInfoActivity.class);
		startActivity(intent);
    }
    
    private void Purchase()
    {
    	Intent intent = new Intent(this, PurchaseActivity.class);
		startActivity(intent);
    }
    
    private void Notice()
    {
    	Intent intent = new Intent(this, NoticeActivity.class);
		startActivity(intent);
    }
    
    private void Contact()
    {
    	final String[] reasonStrings = getResources().getStringArray(R.array.contact_items);
    	
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
 		alert.setTitle(getString(R.string.contact_title));
 		// whichButton indexes the same contact_items array shown in the dialog, so the chosen
 		// entry becomes the mail subject, with an empty body.
 		alert.setItems(reasonStrings, new DialogInterface.OnClickListener() {
 			@Override
 			public void onClick(DialogInterface dialog, int whichButton) {
 				String[] recvAddr = getResources().getStringArray(R.array.support_mail);
 				String subject = reasonStrings[whichButton];
 				String content = "";
 				
 				Intent it = Util.sendMail(getBaseContext(), recvAddr, subject, content); 
				startActivity(it);
 			}
			
		}).show();
    }
    
    private void TouchSetting()
    {
    	Intent intent = new Intent(this, TouchSettingActivity.class);
		startActivity(intent);
    }
    
    private void VersionCheck(View view)
    {
    	mDialog = ProgressDialog.show(this, null, getString(R.string.version_string_check), true);
    	
		// An empty installed version never equals a non-empty server version, so a failed lookup
		// leads to the update prompt.
		String currentVersion = "";
		try
		{
			currentVersion = Util.getAppVersion(this);
		} catch (PackageManager.NameNotFoundException | UnsupportedEncodingException e ) {
			currentVersion = "";
			e.printStackTrace();
		}

		Util.requestJson(this, Request.Method.GET, getString(R.string.VERSION_URL), versionRequestSuccess(currentVersion), requestErrorListener());
    }
    
    private Response.Listener<JSONObject> versionRequestSuccess(final String currentVersion) {
	    return new Response.Listener<JSONObject>() {
	        @Override
	        public void onResponse(JSONObject response) {
				Util.log("Version", response.toString());
				
				// Stays empty unless error.code is present. A code of 0 takes android.version, and
				// any other code takes error.msg.
				String resultString = "";
				try
				{
					if( response.has("error") )
					{
						JSONObject error = response.getJSONObject("error");
						if( error.has("code") )
						{
							int code = error.getInt("code");
							// Example: {"error":{"code":0},"android":{"version":"1.2"}} gives
							// "1.2". {"error":{"code":3,"msg":"x"}} gives "x", which then differs
							// from the installed version.
							if( code == 0 )
							{
								if( response.has("android") )
								{
									JSONObject android = response.getJSONObject("android");
									if( android.has("version") )
										resultString = android.getString("version");
								}
							}
							else
							{
								resultString = error.getString("msg");
							}
						}
					}
				}catch(JSONException e) {
					e.printStackTrace();
				} finally {
					Util.log("Version", resultString);
					mDialog.dismiss();
					
					// Checks only for equality, not order, so installed "1.3" against server "1.2"
					// still shows the update prompt.
					if( !currentVersion.equals(resultString) )
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
						 
						builder.setMessage(getString(R.string.update_description))
						       .setPositiveButton(getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {
						           @Override
						           public void onClick(DialogInterface dialog, int id) {
						        	   
						        	   String appPackageName = getPackageName(); 
						    		   try {
						    		       // The market: URI needs an installed store app.
						    		       // ActivityNotFoundException falls back to the web page.
						    		       startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
						    		   } catch (ActivityNotFoundException anfe) {
						    		       anfe.printStackTrace();
						    		       startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
						    		   }
						           }
						       })
						       .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						           @Override
						           public void onClick(DialogInterface dialog, int id) {
						                dialog.cancel();
						           }
						       });
						AlertDialog alertDialog = builder.create();
						alertDialog.show();
					}
										
					else
					{
						Util.toast(getString(R.string.latest_version));
					}
				}
	        }
	    };
    }
    
    private Response.ErrorListener requestErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            	// On a network or HTTP error, only the dialog is closed, and no message is shown
            	// to the user.
            	mDialog.dismiss();
            	error.printStackTrace();
            }
        };
    }
}
