/*
 * Scans a QR code whose text must be a JSON object with pin, local_ip, local_port and gateway_url,
 * then asks Gateway to load that gateway URL. If any field is missing or empty, or the text is not
 * JSON, it shows an error toast and restarts the scanner. If the load succeeds, the callback
 * stores the four values in Data, sends GATEWAY_CONNECT and closes the activity. A progress dialog
 * is opened before the load and closed inside its callback.
 */
package com.galdavik.remotexanywhere;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.abhi.barcode.frag.libv2.BarcodeFragment;
import com.abhi.barcode.frag.libv2.IScanResultHandler;
import com.abhi.barcode.frag.libv2.ScanResult;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ScannerActivity extends FragmentActivity implements IScanResultHandler {
	BarcodeFragment scanner;
	ProgressDialog dialog;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Keeps the display awake while this activity's window is shown.
        getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        setContentView(R.layout.scanner);
        
        TextView titleText = (TextView) findViewById(R.id.titlebar);
        titleText.setText(R.string.qrcode);
        
        TextView text = (TextView) findViewById(R.id.scanner_textview);
        text.setText(getString(R.string.qrcode_text));

        // The fragment must get this activity as its result handler, or scanResult is never
        // reached.
        scanner = (BarcodeFragment) getSupportFragmentManager().findFragmentById(R.id.scanner_barcode);
        scanner.setScanResultHandler(this);
    }
    
    @Override
    public void onStop()
    {
    	if( null != scanner )
    		;
    	
    	super.onStop();
    }

	@Override
	public void scanResult(ScanResult scan) {
        // Serializes calls on this activity, so two results are not parsed at the same time.
        synchronized (this)
        {
	        String result = scan.getRawResult().getText();
	        
	        try {
				JSONObject json = new JSONObject(result);
		        String pin = ( json.has("pin") ) ? json.getString("pin") : "";
		        String local_ip = ( json.has("local_ip") ) ? json.getString("local_ip") : "";
		        // A non-numeric port throws JSONException and ends up in the catch below, which
		        // restarts the scanner.
		        int local_port = ( json.has("local_port") ) ? json.getInt("local_port") : 0;
		        // The URL is percent-decoded before use, so for example "%3A" becomes ":" and "+"
		        // becomes a space.
		        String gateway_url = ( json.has("gateway_url") ) ? URLDecoder.decode(json.getString("gateway_url")) : "";
		
				Log.i("scan", String.format("%s:%d", local_ip, local_port));
				Log.i("scan", gateway_url);
		        
		        // A port of 0 counts as missing, so a payload needs a non-zero port, such as 5900,
		        // plus all three strings non-empty to reach the load path.
		        if( pin.isEmpty() || local_ip.isEmpty() || local_port==0 || gateway_url.isEmpty() ) {
		        	Util.toast(getString(R.string.qrcode_error));
		        	scanner.restart();
		        } else {
		            dialog = ProgressDialog.show(this, null, getString(R.string.qrcode_ing), true);

		        	// Any existing gateway connection is dropped before the new gateway is loaded.
		        	if( Gateway.instance().isConnected() )
		        	{
		        		Gateway.instance().disconnect(null);
		        	}

		        	Gateway.instance().load(gateway_url, new Gateway.DoneCallback() {
						@Override
						public void done(boolean bSuccess, String strMessage) {
							if( true == bSuccess )
							{
								Data.getInstance().setGatewayUrl(gateway_url);
						        Data.getInstance().setPin(pin);
						        Data.getInstance().setLocalIp(local_ip);
						        Data.getInstance().setLocalPort(local_port);
						        
						        // The "this" passed here is the DoneCallback itself, not the
						        // activity.
						        Gateway.instance().sendMessage(Gateway.GATEWAY_CONNECT, this);
						        finish();
							}
							else
							{
								Util.toast("Gateway.load.error:"+strMessage);

								scanner.restart();
							}
							
					        // Runs on both success and failure, so the dialog opened before load
					        // always closes.
					        dialog.dismiss();
						}
			        });
		        }
		        
			} catch (JSONException e) {
				Util.log("Gateway", e.toString());
				
				e.printStackTrace();
				Util.toast(getString(R.string.qrcode_error));
				scanner.restart();
			}
        }

	}
}
