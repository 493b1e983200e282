/*
 * Verifies a store purchase with the server by posting purchase details and reporting the outcome
 * to an IabCallback. The base task's doInBackground calls getUrlString and getHttpRequestParams,
 * posts the result, and passes the reply to manageResponse; onPostExecute then maps the returned
 * ServerResponse to one callback method. Both builders read mV2, so getUrlAndParams has to run
 * before execute for a v2 sku to reach the v2 endpoint and template. PurchaseData carries the
 * fields.
 */
package com.zenvavio.android.http;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import shared.common.app.util.Analytics;

import com.google.common.base.MoreObjects;
import com.zenvavio.android.R;
import com.zenvavio.android.service.AppEnvironment;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsible for verifying a purchase with the server.
 */
public class IabHttpRequest extends HttpPostRequestTask<IabHttpRequest.PurchaseData> {
   static final String TAG = "IabHttpRequest";
   static final String CHARSET = "UTF-8";
   protected static final int THREAD_ID = 10004;
   private final IabCallback mCallback;
   /**
    * Starts false and is only set true by getUrlAndParams, never reset, so the instance keeps
    * using the v2 endpoint from then on.
    */
   private boolean mV2 = false;

   public IabHttpRequest(final IabCallback callback, final Activity activity) {
      super(activity);
      this.mCallback = callback;
   }

   @Override
   protected String getHttpRequestParams(final PurchaseData params) {
      // Besides the request body, this also runs from the base setHeaders to compute
      // Content-Length, so the payload is built twice per request.
      final JSONObject json_params = new JSONObject();
      String encoded_params;
      try {
         json_params.put("packageName", params.packageName);
         json_params.put("productId", params.sku);
         json_params.put("purchaseToken", params.token);
         json_params.put("uid", params.userId);
         json_params.put("sid", params.siteId);
         json_params.put("orderId", params.orderId);
         json_params.put("price", params.price);
         json_params.put("store", params.store);
         json_params.put("json", params.originalJson);
         // The JSON text is Base64 encoded and then URL encoded, because Base64 output can contain
         // '+', '/', '=' and line breaks.
         final String base64_params = Base64.encodeToString(json_params.toString().getBytes(), Base64.DEFAULT);
         encoded_params = URLEncoder.encode(base64_params, CHARSET);
      } catch (final JSONException e) {
         Log.e(TAG, "JSONException");
         Analytics.logException(Thread.currentThread().getName(), e, false);
         // On failure the empty string still fills the template, so the request is sent without
         // purchase data.
         encoded_params = "";
      } catch (final UnsupportedEncodingException e) {
         Log.e(TAG, "UnsupportedEncodingException");
         Analytics.logException(Thread.currentThread().getName(), e, false);
         encoded_params = "";
      }
      // The chosen resource is a format string whose single placeholder receives the encoded
      // payload.
      final int res = mV2 ?
            R.string.server_payment_v2_iab_verify_params :
            R.string.server_payment_iab_verify_params;
      return String.format(getResources().getString(res), encoded_params);
   }

   // v2 products switch the request to the v2 verification endpoint
   public String getUrlAndParams(final PurchaseData data) {
      // Only these exact sku strings switch to v2; the comparison is case sensitive and any other
      // sku leaves mV2 unchanged.
      if (data.sku.equals("v2_pro_1y") || data.sku.equals("v2_smart_1y") ||
            data.sku.equals("v2_sub_smart_monthly_1") || data.sku.equals("v2_sub_smart_yearly_1") ||
            data.sku.equals("v2_sub_pro_monthly_1") || data.sku.equals("v2_sub_pro_yearly_1") ||
            data.sku.equals("v2_sub_smart_monthly") || data.sku.equals("v2_sub_smart_yearly") ||
            data.sku.equals("v2_sub_pro_monthly") || data.sku.equals("v2_sub_pro_yearly")) {
         mV2 = true;
      }
      // Builds a readable url-and-params string; it does not send anything.
      return getUrlString() + " and " + getHttpRequestParams(data);
   }

   @Override
   protected String getUrlString() {
      final String iab_verification_url;
      if (mV2) {
         iab_verification_url = String.format("%s%s", getResources().getString(R.string.v2_simdifedt_url),
               getResources().getString(R.string.server_payment_v2_iab_verify_path));
      } else {
         iab_verification_url = String.format("%s%s", getResources().getString(R.string.server_url),
               getResources().getString(R.string.server_payment_iab_verify_url));
      }
      return iab_verification_url;
   }

   @Override
   protected ServerResponse manageResponse(final String serverResponse, final HttpURLConnection connection) throws JSONException {
      // IabResponse decides the result from the raw reply; a JSONException thrown here is handled
      // by the base task as a system error.
      final IabResponse response = new IabResponse(serverResponse);
      if (response.getServerResponse().equals(ServerResponse.SYSTEM_ERROR)) {
         // Only SYSTEM_ERROR gets a user message; the other outcomes leave the default message in
         // place.
         setSystemMessage(getResources().getString(R.string.grp_essent__pnl_spec_app__system_unexpected_error));
      }
      return response.getServerResponse();
   }

   @Override
   protected void onPostExecute(final ServerResponse serverResponse) {
      // Runs on the main thread once the request finishes, so callbacks may touch the UI.
      switch (serverResponse) {
         case VALID:
            mCallback.onValid();
            break;

         case INVALID:
            mCallback.onInvalid();
            break;

         case MAINTENANCE:
            mCallback.onMaintenance();
            break;

         case SYSTEM_ERROR:
            // The callback receives TAG, not the system message, on errors.
            mCallback.onError(TAG);
            break;
      }
   }

   public static class PurchaseData {
      public String siteId;
      public String userId;
      public String gmail;
      public String packageName;
      public String sku;
      public String token;
      public String time;
      public String orderId;
      public String price;
      public String store;
      public String originalJson;

      public PurchaseData(final String siteId, final String userId, final String gmail, final long timeMillis,
                          final String packageName, final String sku, final String token, final String orderId,
                          final String price, final String store, final String originalJson) {
         // Formats the purchase time with the current app locale; for example a timeMillis for
         // noon becomes a string like "2000-01-01 12:00:00" in the device time zone.
         final String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", AppEnvironment.getInstance().getCurrentLocale()).format(timeMillis);
         this.siteId = siteId;
         this.userId = userId;
         this.gmail = gmail;
         this.time = time;
         this.packageName = packageName;
         this.sku = sku;
         this.token = token;
         this.orderId = orderId;
         this.price = price;
         this.store = store;
         this.originalJson = originalJson;
      }

      @Override
      public String toString() {
         // orderId and price are left out of this text, while gmail and time, which are never sent
         // to the server, are included.
         final MoreObjects.ToStringHelper helper = com.google.common.base.MoreObjects.toStringHelper(PurchaseData.class);
         helper.add("Site ID", siteId);
         helper.add("User ID", userId);
         helper.add("Gmail", gmail);
         helper.add("Time", time);
         helper.add("Package Name", packageName);
         helper.add("SKU", sku);
         helper.add("Token", token);
         helper.add("Store", store);
         helper.add("Original Json", originalJson);
         return helper.toString();
      }
   }

   public interface IabCallback {
      void onMaintenance();

      void onError(String error);

      void onInvalid();

      void onValid();
   }
}
