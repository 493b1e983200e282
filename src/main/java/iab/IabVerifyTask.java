/*
 * Posts a purchase record to a verification endpoint and reports the verdict to a Listener. The
 * execute argument must be a PurchaseData; encodeBody turns it into JSON, Base64- and URL-encodes
 * that, and inserts it into a form template taken from string resources. The subscription flag
 * selects both the URL and the template, and only describeRequest sets it, based on a fixed list
 * of product ids. IabResponse turns the reply into a ResponseStatus, which onPostExecute routes to
 * one Listener callback on the main thread.
 */
package iab;

import com.zenvavio.android.R;
import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import com.google.common.base.MoreObjects;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.LocaleService;
import app.support.AppAnalytics;

public class IabVerifyTask extends HttpPostRequestTask {
    private final Listener listener;
    /**
     * False by default. Once describeRequest sets it to true it stays true for this task,
     * switching getUrl and buildRequestBody to the subscription URL and template.
     */
    private boolean subscription;

    /**
     * Not every field is sent: buildRequestBody omits gmail and time.
     */
    public static class PurchaseData {
        public String gmail;
        public String orderId;
        public String originalJson;
        public String packageName;
        public String price;
        public String productId;
        public String purchaseToken;
        public String siteId;
        public String store;
        public String time;
        public String userId;

        public PurchaseData(String siteId, String userId, String gmail, long timeMillis,
                String packageName, String productId, String purchaseToken, String orderId,
                String price, String store, String originalJson) {
            // Formats the time as yyyy-MM-dd HH:mm:ss using LocaleService's locale and, since no
            // zone is set, the default time zone.
            this.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleService.getInstance().getLocale()).format(Long.valueOf(timeMillis));
            this.siteId = siteId;
            this.userId = userId;
            this.gmail = gmail;
            this.packageName = packageName;
            this.productId = productId;
            this.purchaseToken = purchaseToken;
            this.orderId = orderId;
            this.price = price;
            this.store = store;
            this.originalJson = originalJson;
        }

        /**
         * orderId and price are not included in this text.
         */
        public String toString() {
            return MoreObjects.toStringHelper(getClass())
                    .add("Site ID", this.siteId)
                    .add("User ID", this.userId)
                    .add("Gmail", this.gmail)
                    .add("Time", this.time)
                    .add("Package Name", this.packageName)
                    .add("SKU", this.productId)
                    .add("Token", this.purchaseToken)
                    .add("Store", this.store)
                    .add("Original Json", this.originalJson)
                    .toString();
        }
    }

    public interface Listener {
        void onError(String str);

        void onInvalid();

        void onMaintenance();

        void onValid();
    }

    public IabVerifyTask(Listener listener, Activity activity) {
        super(activity);
        this.listener = listener;
    }

    @Override
    protected String encodeBody(Object object) {
        return buildRequestBody((PurchaseData) object);
    }

    @Override
    protected String getUrl() {
        // Each branch joins a base URL and a request path, both read from string resources.
        if (this.subscription) {
            return String.format("%s%s", getResources().getString(R.string.iab_verify_subs_url_v2), getResources().getString(R.string.iab_request_verify_subs_v2));
        }
        return String
                .format("%s%s", getResources().getString(R.string.iab_verify_iap_url), getResources().getString(R.string.iab_request_verify_purchase_new));
    }

    @Override
    protected ResponseStatus parseResponse(String responseBody, HttpURLConnection httpURLConnection) throws JSONException {
        // A SYSTEM_ERROR reply sets the generic unknown-error text as the message. A JSONException
        // from IabResponse propagates, and the base class maps it to SYSTEM_ERROR.
        IabResponse verifyResponse = new IabResponse(responseBody);
        if (verifyResponse.getStatus().equals(ResponseStatus.SYSTEM_ERROR)) {
            setErrorMessage(getResources().getString(R.string.IDS_STRING_UNKNOWN_ERROR));
        }
        return verifyResponse.getStatus();
    }

    protected String buildRequestBody(PurchaseData purchaseData) {
        String json;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("packageName", purchaseData.packageName);
            jsonObject.put("productId", purchaseData.productId);
            jsonObject.put("purchaseToken", purchaseData.purchaseToken);
            jsonObject.put("uid", purchaseData.userId);
            jsonObject.put("sid", purchaseData.siteId);
            jsonObject.put("orderId", purchaseData.orderId);
            jsonObject.put("price", purchaseData.price);
            jsonObject.put("store", purchaseData.store);
            jsonObject.put("json", purchaseData.originalJson);
            // The JSON text is Base64-encoded with flags 0 (Base64.DEFAULT), then URL-encoded so
            // it can travel as a single form value.
            json = URLEncoder.encode(Base64.encodeToString(jsonObject.toString().getBytes(), 0), "UTF-8");
        } catch (JSONException e) {
            Log.e("IabHttpRequest", "JSONException");
            AppAnalytics.logException(Thread.currentThread().getName(), e, false);
            // After either failure the placeholder gets an empty string, so the request is still
            // sent, with an empty payload.
            json = "";
        } catch (UnsupportedEncodingException e2) {
            Log.e("IabHttpRequest", "UnsupportedEncodingException");
            AppAnalytics.logException(Thread.currentThread().getName(), e2, false);
            json = "";
        }
        // The resource string is a format pattern whose placeholder receives the encoded payload.
        return String.format(getResources().getString(subscription ? R.string.iab_request_verify_content_subs : R.string.iab_request_verify_content), new Object[]{json});
    }

    /**
     * Returns the URL and the body joined by " and ". As a side effect, a productId from the
     * listed set switches this task to subscription mode, which affects every later getUrl and
     * encodeBody call on it.
     */
    public String describeRequest(PurchaseData purchaseData) {
        if (purchaseData.productId.equals("v2_pro_1y") || purchaseData.productId.equals("v2_smart_1y") || purchaseData.productId.equals("v2_sub_smart_monthly_1") || purchaseData
                .productId.equals("v2_sub_smart_yearly_1") || purchaseData.productId.equals("v2_sub_pro_monthly_1") || purchaseData.productId.equals("v2_sub_pro_yearly_1") || purchaseData
                .productId.equals("v2_sub_smart_monthly") || purchaseData.productId.equals("v2_sub_smart_yearly") || purchaseData.productId.equals("v2_sub_pro_monthly") || purchaseData
                .productId.equals("v2_sub_pro_yearly") || purchaseData.productId.equals("v2_pro_1y_std") || purchaseData.productId.equals("v2_smart_1y_std") || purchaseData.productId
                .equals("v2_sub_smart_monthly_std") || purchaseData.productId.equals("v2_sub_smart_yearly_std") || purchaseData.productId.equals("v2_sub_pro_monthly_std") || purchaseData
                .productId.equals("v2_sub_pro_yearly_std")) {
            subscription = true;
        }
        return getUrl() + " and " + buildRequestBody(purchaseData);
    }

    @Override
    protected void onPostExecute(Object o) {
        notifyListener((ResponseStatus) o);
    }

    /**
     * VALID, INVALID and MAINTENANCE each map to their own callback. SYSTEM_ERROR breaks out of
     * the switch to reach onError, which gets a fixed tag rather than the stored error message.
     */
    protected void notifyListener(ResponseStatus responseStatus) {
        switch (responseStatus) {
            case VALID:
                this.listener.onValid();
                return;
            case INVALID:
                this.listener.onInvalid();
                return;
            case MAINTENANCE:
                this.listener.onMaintenance();
                return;
            case SYSTEM_ERROR:
                break;
            default:
                return;
        }
        this.listener.onError("IabHttpRequest");
    }
}
