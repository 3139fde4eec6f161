/*
 * Lets the user earn points by sharing a link on Facebook or Kakao Story, or buy point packs
 * through Google Play in-app billing. onCreate fetches the list of items for sale from the server,
 * wires the share and mail rows, binds the billing service and shows the current balance. Tapping
 * an item starts a Play purchase flow. Its result arrives in onActivityResult, which consumes the
 * purchase and reports the receipt to the server through purchasePoint. The share flows post
 * first, then report the post id and access token through snsPoint; both server calls build their
 * query strings with makePostData, and the share flows share mWaitDialog while they run.
 */
package com.galdavik.remotexanywhere;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.kakao.KakaoStoryLinkInfo;
import com.kakao.MyStoryInfo;
import com.kakao.Session;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseActivity extends Activity {

    /**
     * Server endpoints for the item list, the share reward report and the purchase receipt report;
     * each is called with GET and a query string.
     */
    static final String PURCHASE_ITEM_URL = "https://api.service.example/api/remotex/purchase.item.list.php";
    static final String SNS_POINT_URL = "https://api.service.example/api/remotex/sns.write.php";
    static final String PURCHASE_POINT_URL = "https://api.service.example/api/remotex/purchase.buy.php";

    /**
     * Set by mServiceConn once the Play billing service connects and cleared on disconnect;
     * onDestroy unbinds only while it is non-null.
     */
    IInAppBillingService mService;
    /**
     * Created on the first Kakao Story tap; whether it is non-null also decides in
     * onActivityResult whether the Kakao session sees results first.
     */
    KakaoStory kakaoStory;
    /**
     * Replaced on each Facebook tap; the login and share callbacks registered during that tap use
     * it, and onActivityResult forwards results to it when it is set.
     */
    CallbackManager facebookCallbackManager;
    AccessTokenTracker facebookAccessTokenTracker;
    /**
     * Loading dialog shown at the start of a share flow and dismissed by that flow's callbacks.
     */
    ProgressDialog mWaitDialog;

    /**
     * Holds the same item objects, in the same order, as the list given to the adapter, so a
     * tapped row position maps straight to its product code.
     */
    ArrayList<PurchaseListItemData> mPurchaseItemList = new ArrayList<PurchaseListItemData>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        TextView tv = (TextView) findViewById(R.id.titlebar);
        tv.setText(R.string.purchase_title);

        LinearLayout layoutFacebook = (LinearLayout)findViewById(R.id.purchase_sns_facebook);
        LinearLayout layoutTwitter = (LinearLayout)findViewById(R.id.purchase_sns_twitter);
        LinearLayout layoutKakaostory = (LinearLayout)findViewById(R.id.purchase_sns_kakaostory);
        LinearLayout layoutMail = (LinearLayout)findViewById(R.id.purchase_mail);

        // 구매할 수 있는 리스트와 가격 받아오기
        Util.requestJson(
                this,
                Request.Method.GET,
                PURCHASE_ITEM_URL +
                        "?lang=" + Util.getCountryCode(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Only responses that pass Util.APIErrorCheck are read; any other response
                        // is ignored here.
                        if (Util.APIErrorCheck(response)) {
                            if (response.has("list") && !response.isNull("list") ){
                                try {
                                    JSONArray list = response.getJSONArray("list");
                                    ArrayList<PurchaseListItemData> dataList = new ArrayList<PurchaseListItemData>();
                                    // The member list is cleared before refilling so a repeated
                                    // response does not append duplicates. dataList and
                                    // mPurchaseItemList receive the same objects in the same
                                    // order, which keeps adapter positions and list indexes
                                    // aligned.
                                    mPurchaseItemList.clear();
                                    for (int i = 0; i < list.length(); i++) {
                                        JSONObject obj = list.getJSONObject(i);

                                        String code = obj.getString("code");
                                        String name = obj.getString("name");
                                        String value = obj.getString("price");

                                        PurchaseListItemData itemData = new PurchaseListItemData(
                                                code, name, value
                                        );
                                        dataList.add(itemData);
                                        mPurchaseItemList.add(itemData);
                                    }

                                    setPurchaseItem(dataList);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Util.log("Purchase", String.format("have no purchase item list [%s]", response.toString()));
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Util.log("Purchase", String.format("error: get Purchase Item List error [%s]", error.toString()));
                    }
                }
        );

        // The three share rows are made clickable explicitly; the mail row only gets a listener,
        // and setting a listener also makes an Android view clickable.
        layoutFacebook.setClickable(true);
        layoutTwitter.setClickable(true);
        layoutKakaostory.setClickable(true);

        // Each row gets its own listener instance, but every instance switches on the view id, so
        // any one of them can handle all four rows.
        layoutFacebook.setOnClickListener(onSnsClick(this));
        layoutTwitter.setOnClickListener(onSnsClick(this));
        layoutKakaostory.setOnClickListener(onSnsClick(this));
        layoutMail.setOnClickListener(onSnsClick(this));

        // Binds to the Play billing service by explicit package, because newer Android releases
        // reject implicit service intents; mService stays null until the connection callback
        // fires.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        // Shows the balance User holds right away; see updateUserPoint for the division by 100.
        updateUserPoint();
    }

    /**
     * Returns a click handler for the share and mail rows; activity is captured for the dialogs
     * and SDK calls that need an Activity.
     */
    private View.OnClickListener onSnsClick(final Activity activity) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.purchase_sns_facebook:
                        // The SDK is initialised and a fresh callback manager is created on every
                        // tap; the login and share callbacks of this tap register on it, and
                        // onActivityResult forwards to it.
                        FacebookSdk.sdkInitialize(getApplicationContext());
                        facebookCallbackManager = CallbackManager.Factory.create();

                        mWaitDialog = ProgressDialog.show(activity, null, getString(R.string.notice_loading), true);

                        // Without a current token, log in with publish_actions first and post from
                        // the login success callback; with a token, post straight away. The wait
                        // dialog stays up until a login or share callback dismisses it.
                        if (AccessToken.getCurrentAccessToken() == null) {
                            LoginManager.getInstance().registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
                                @Override
                                public void onSuccess(LoginResult loginResult) {
                                    Util.log("Facebook", String.format("Success : Login [%s]", loginResult.toString()));
                                    postFacebook(activity);
                                }

                                @Override
                                public void onCancel() {
                                    Util.log("Facebook", String.format("Cancel : Login"));
                                    mWaitDialog.dismiss();
                                }

                                @Override
                                public void onError(FacebookException e) {
                                    Util.log("Facebook", String.format("Exception : Login [%s]", e.toString()));
                                    mWaitDialog.dismiss();
                                }
                            });

                            List<String> permission = new ArrayList<String>();
                            permission.add("publish_actions");
                            LoginManager.getInstance().logInWithPublishPermissions(activity, permission);
                        } else {
                            postFacebook(activity);
                        }
                        break;

                    // The Twitter row is clickable but this branch does nothing.
                    case R.id.purchase_sns_twitter:
                        break;
                    case R.id.purchase_sns_kakaostory:
                        mWaitDialog = ProgressDialog.show(activity, null, getString(R.string.notice_loading), true);

                        // Opens the Kakao session, then posts the share text as a link, then
                        // reports the post id and token for points. Each step runs in the previous
                        // step's callback, and a failure at any step dismisses the wait dialog.
                        kakaoStory = KakaoStory.getInstance(getBaseContext());
                        kakaoStory.open(activity, new KakaoStory.DoneCallback() {
                            @Override
                            public void done(boolean bSuccess, Object obj) {
                                if(bSuccess){
                                    // On success the open callback's obj is cast to
                                    // KakaoStoryLinkInfo, so that callback must pass that type.
                                    kakaoStory.requestKakaoPostLink(
                                            (KakaoStoryLinkInfo)obj,
                                            Util.context.getString(R.string.sns_share_text),
                                            new KakaoStory.DoneCallback() {
                                                @Override
                                                public void done(boolean bSuccess, Object obj) {
                                                    if (bSuccess) {
                                                        MyStoryInfo myStoryInfo = (MyStoryInfo)obj;

                                                        String postId = myStoryInfo.getId();
                                                        String accessToken = kakaoStory.getAccessToken();

                                                        // These fields become
                                                        // '&type=kakaostory&article_id=...&access_token=...'
                                                        // in whatever order the HashMap yields them, and
                                                        // snsPoint then puts the uuid in front.
                                                        Map<String, String> inputData = new HashMap<String, String>();
                                                        inputData.put("type", "kakaostory");
                                                        inputData.put("article_id", postId);
                                                        inputData.put("access_token", accessToken);
                                                        String data = makePostData(inputData);

                                                        snsPoint(data, new KakaoStory.DoneCallback() {
                                                            @Override
                                                            public void done(boolean bSuccess, Object obj) {
                                                                if (mWaitDialog.isShowing()) {
                                                                    mWaitDialog.dismiss();
                                                                }

                                                                if (bSuccess) {
                                                                    AlertDialog.Builder builder = new AlertDialog.Builder(PurchaseActivity.this);
                                                                    builder.setMessage(getString(R.string.sns_post_success));
                                                                    builder.setCancelable(true);
                                                                    builder.setPositiveButton(
                                                                            getString(R.string.btn_confirm),
                                                                            new DialogInterface.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                                                }
                                                                            }
                                                                    );
                                                                    builder.create().show();

                                                                    // Refreshes the cached user info after the reward;
                                                                    // the point label on this screen is not redrawn in
                                                                    // this path.
                                                                    User.getInstance().getUserInfo(getApplicationContext());
                                                                } else {
                                                                    Util.log("snsPoint", String.format("Failed : [%s]", obj));
                                                                }
                                                            }
                                                        });

                                                    } else if (mWaitDialog.isShowing()) {
                                                        mWaitDialog.dismiss();
                                                    }
                                                }
                                            });
                                } else {
                                    Util.log("Kakao", String.format("Open Failed [%s]", obj));
                                    if (mWaitDialog.isShowing()) {
                                        mWaitDialog.dismiss();
                                    }
                                }
                            }
                        });
                        break;

                    case R.id.purchase_mail:
                        // Builds a mail intent through Util.sendMail, addressed to the support
                        // list with a review subject and body, and starts it.
                        String [] recvAddr = getResources().getStringArray(R.array.support_mail);
                        String subject = getString(R.string.blog_review_subject);
                        String content = getString(R.string.blog_review_content);
                        Intent it =  Util.sendMail(activity.getBaseContext(), recvAddr, subject, content);
                        startActivity(it);
                        break;
                }
            }
        };
    }

    /**
     * Starts a Play purchase for the tapped row's product code, using billing API version 3 and
     * item type inapp; the result returns to onActivityResult under request code 1001.
     */
    private AdapterView.OnItemClickListener onPurchaseItemClick() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.setSelected(true);
                // position indexes mPurchaseItemList, which is in the same order as the adapter's
                // list.
                PurchaseListItemData data = mPurchaseItemList.get(position);

                Util.log("Purchase", String.format("Code : [%s], Name : [%s], Value : [%s]",
                                data.getCode(),
                                data.getName(),
                                data.getValue()
                        )
                );

                String devPayload = "";
                try {
                    Bundle buyIntent = mService.getBuyIntent(
                            3,
                            getPackageName(),
                            data.getCode(),
                            "inapp",
                            devPayload
                    );

                    // When Play returns no BUY_INTENT, no purchase flow is started and the tap has
                    // no further effect.
                    PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
                    if (pendingIntent != null) {
                        // 1001 is the request code that onActivityResult matches; the zero flag
                        // arguments leave the empty fill-in intent with no effect.
                        startIntentSenderForResult(
                                pendingIntent.getIntentSender(),
                                1001,
                                new Intent(),
                                0, 0, 0
                        );
                    }
                } catch (RemoteException | IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Always returns true. The real outcome goes to callback: a JSONObject on success, a String on
     * failure.
     */
    private boolean snsPoint(String postData, final KakaoStory.DoneCallback callback) {
        // makePostData output begins with '&', so adding '?uuid=...' in front gives a complete
        // query, for example '?uuid=U&type=facebook&article_id=P&access_token=T'; an empty map
        // gives just '?uuid=U'.
        postData = "?uuid=" + Util.uuidToString() + postData;

        Util.requestJson(
                this,
                Request.Method.GET,
                SNS_POINT_URL + postData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // With a null callback the request still runs, but only the error branch
                        // leaves a trace, through the log.
                        if (callback != null) {
                            if (Util.APIErrorCheck(response)) {
                                callback.done(true, response);
                            } else  {
                                callback.done(false, response.toString());
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Util.log("purchase", String.format("error: SNS Point Update error [%s]", error.toString()));
                        if (callback != null) {
                            callback.done(false, error.toString());
                        }
                    }
                }
        );

        return true;
    }

    /**
     * Same request shape as snsPoint, sent to the purchase endpoint, and it returns true in every
     * case; on success it also refreshes the point label before the callback runs, and failures
     * pass a String to the callback.
     */
    private boolean purchasePoint(String postData, final KakaoStory.DoneCallback callback) {
        postData = "?uuid=" + Util.uuidToString() + postData;

        Util.requestJson(
                this,
                Request.Method.GET,
                PURCHASE_POINT_URL + postData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (callback != null) {
                            if (Util.APIErrorCheck(response)) {
                                updateUserPoint();
                                callback.done(true, response);
                            } else {
                                callback.done(false, response.toString());
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        Util.log("Purchase", String.format("error : purchase point update error [%s]", e.toString()));

                        if (callback != null) {
                            callback.done(false, e.toString());
                        }
                    }
                }
        );

        return true;
    }

    /**
     * Joins '&name=value' pairs, URL-encoding only the values as UTF-8, in the order of the map's
     * key set; for example {type=facebook} gives '&type=facebook' and an empty map gives an empty
     * string. Java guarantees UTF-8 support, so the catch does not run in practice.
     */
    private String makePostData(Map<String, String> inputData) {
        String postData = "";
        Set<String> nameSet = inputData.keySet();
        for (String name : nameSet) {
            try {
                postData += "&" + name + "=" + URLEncoder.encode(inputData.get(name), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return postData;
    }

    /**
     * Creates a new adapter on every call, replacing the old one, and attaches the purchase click
     * handler.
     */
    private void setPurchaseItem(ArrayList<PurchaseListItemData> dataList) {
        ListView lv = (ListView)findViewById(R.id.purchase_item_list);
        PurchaseListAdapter adapter = new PurchaseListAdapter(this, dataList);
        lv.setClickable(true);
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(onPurchaseItemClick());
    }

    /**
     * Wraps the billing binder in its AIDL interface on connect and nulls it on disconnect, so
     * later checks on mService see the lost connection.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mService = IInAppBillingService.Stub.asInterface(iBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mService = null;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Util.log("Purchase", String.format("onActivityResult [%d][%d]", requestCode, resultCode));

        if (1001 == requestCode) {
            data.getIntExtra("RESPONSE_CODE", 0);
            final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            final String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            // Only RESULT_OK is processed; for any other result code the log line above is the
            // only trace of the purchase.
            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String productId = jo.getString("productId");
                    String purchaseToken = jo.getString("purchaseToken");

                    Util.log("Purchase",
                            String.format(
                                    "success : productId=[%s]",
                                    productId));

                    // Consuming lets the same product be bought again; 0 is the billing API's OK
                    // code, and only after that is the signed receipt sent to the server for
                    // points.
                    int cr = mService.consumePurchase(3, getPackageName(), purchaseToken);
                    if (cr == 0) {
                        Map<String, String> inputData = new HashMap<String, String>();
                        inputData.put("os", "android");
                        inputData.put("source", "google");
                        // receipt is the raw purchase JSON and sign is its signature; makePostData
                        // URL-encodes both.
                        inputData.put("receipt", purchaseData);
                        inputData.put("sign", dataSignature);
                        String postData = makePostData(inputData);

                        purchasePoint(postData, new KakaoStory.DoneCallback() {
                            @Override
                            public void done(boolean bSuccess, Object obj) {
                                if (bSuccess) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(PurchaseActivity.this);
                                    builder.setMessage(getString(R.string.purchase_success));
                                    builder.setCancelable(true);
                                    builder.setPositiveButton(
                                        getString(R.string.btn_confirm),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {

                                            }
                                        });
                                    builder.create().show();
                                    updateUserPoint();
                                } else {
                                    Util.log("Purchase", String.format("Failed : [%s]", obj));
                                }
                            }
                        });

                    } else {
                        Util.log("Purchase", String.format("Failed : Consume code[%d]", cr));
                    }
                } catch (JSONException | RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        // When a Kakao session exists and handles the result, neither super nor the Facebook
        // manager sees it.
        if (kakaoStory == null
                || !Session.getCurrentSession().handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);

            if (facebookCallbackManager != null) {
                Util.log("Facebook", "CallbackManager onActivityResult");
                facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mService != null) {
            unbindService(mServiceConn);
        }

        if (kakaoStory != null) {
            kakaoStory.onDestroy();
        }

        if (facebookAccessTokenTracker != null
        && facebookAccessTokenTracker.isTracking()) {
            facebookAccessTokenTracker.stopTracking();
        }
    }

    private void setUserPoint(int point) {

    }
    /**
     * Requests user info and shows the point value User then holds, divided by 100 with integer
     * division; for example 12345 is shown as '123 P'.
     */
    private void updateUserPoint() {
        TextView tv = (TextView)findViewById(R.id.purchase_user_point);
        User.getInstance().getUserInfo(this);
        int point = User.getInstance().getUserPoint();
        point /= 100;
        tv.setText(String.valueOf(point) + " P");
    }

    /**
     * Stores a non-null token as the SDK's current token; a null token leaves the current one in
     * place.
     */
    private void updateWithToken(AccessToken currentAccessToken) {
        if (currentAccessToken != null) {
            AccessToken.setCurrentAccessToken(currentAccessToken);
        }
    }

    /**
     * Shows a link share dialog and, on a successful share, reports the post id and the current
     * access token through snsPoint. The callbacks register on facebookCallbackManager, so it must
     * already be set, as onSnsClick does before calling this.
     */
    private void postFacebook(final Activity activity) {
        ShareDialog sharedDialog = new ShareDialog(activity);
        sharedDialog.registerCallback(facebookCallbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Util.log("Facebook", "success");

                String postId = result.getPostId();
                String accessToken = AccessToken.getCurrentAccessToken().getToken();

                Map<String, String> inputData = new HashMap<String, String>();
                inputData.put("type", "facebook");
                inputData.put("article_id", postId);
                inputData.put("access_token", accessToken);
                String data = makePostData(inputData);

                snsPoint(data, new KakaoStory.DoneCallback() {
                    @Override
                    public void done(boolean bSuccess, Object obj) {
                        // Dismissed without the isShowing check that the Kakao path makes.
                        mWaitDialog.dismiss();

                        if (bSuccess) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(PurchaseActivity.this);
                            builder.setMessage(getString(R.string.sns_post_success));
                            builder.setCancelable(true);
                            builder.setPositiveButton(
                                    getString(R.string.btn_confirm),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                        }
                                    }
                            );
                            builder.create().show();

                            User.getInstance().getUserInfo(getApplicationContext());
                        } else {
                            Util.log("snsPoint", String.format("Failed : [%s]", obj));
                        }
                    }
                });
            }

            @Override
            public void onCancel() {
                Util.log("Facebook", "cancel");
                mWaitDialog.dismiss();
            }

            @Override
            public void onError(FacebookException e) {
                Util.log("Facebook", String.format("error : [%s]", e.toString()));
                mWaitDialog.dismiss();
            }
        });

        // Content is built and shown only when the share dialog can display link content; the
        // image URL carries the language code.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentTitle("RemoteX")
                    .setContentUrl(Uri.parse("http://www.service.example"))
                    .setImageUrl(Uri.parse("http://api.service.example/api/remotex/facebook.share.image.php?lang=" + Util.getLanguageCode()))
                    .setContentDescription(getString(R.string.sns_share_text))
                    .build();
            sharedDialog.show(content);
        }
    }
}
