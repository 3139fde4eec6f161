/*
 * Shows a screen whose title bar reads company_info_title and whose web view loads the address
 * held in the COMPANY_INFO_URL string resource, so the page changes with that resource.
 */
package com.galdavik.remotexanywhere;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * Shows the company's page under the title bar.
 */
public class CompanyInfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_info);

        TextView titleText = (TextView) findViewById(R.id.titlebar);
        titleText.setText(R.string.company_info_title);

        WebView webView = (WebView) findViewById(R.id.company_info_webview);
        webView.loadUrl(getString(R.string.COMPANY_INFO_URL));
    }
}
