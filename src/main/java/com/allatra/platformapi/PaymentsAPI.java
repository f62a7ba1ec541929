/*
 * Turns JSON requests from the JavaScript side into payment operations. Each public method parses
 * the text, reads a vendor id, and builds a new plugin for that id through getPaymentPlugin,
 * giving it the whole parsed object. It then posts the plugin's work to the shared Handler, so the
 * work runs on that handler's thread and not the caller's. The Context and Handler given to the
 * constructor go to every plugin. Nothing is returned: a parse error or missing key is only
 * printed, and no plugin is created or posted.
 */
package com.allatra.platformapi;

import android.content.Context;
import android.os.Handler;

import com.allatra.payments.AliPayPayment;
import com.allatra.payments.BasePayment;
import com.allatra.payments.ChinaMobilePayment;
import com.allatra.payments.FakeAlwaysFailPayment;
import com.allatra.payments.FakeAlwaysSuccessPayment;
import com.allatra.payments.GooglePlayPayment;
import com.allatra.payments.IPayment;
import com.allatra.payments.LINEPayPayment;
import com.allatra.payments.SamsungPlasma2Payment;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentsAPI {
    public static final String NOTIFY_URL = "http://www.shop.example/alipay/notify_url.jsp";
    public static final boolean DEF_DEVELOPER_MODE = false;

    private Handler mHandler;
    private Context mContext;

    /**
     * Vendor ids as they appear in the incoming JSON. getPaymentPlugin switches on them, and any
     * other number falls to the default plugin.
     */
    private static final int PAYMENT_TYPE_ALIPAY = 2;
    private static final int PAYMENT_TYPE_SAMSUNG_PLASMA = 7;
    private static final int PAYMENT_TYPE_GOOGLE_PLAY = 10;
    private static final int PAYMENT_TYPE_CHINA_MOBILE = 13;
    private static final int PAYMENT_TYPE_LINE_PAY = 14;
    // Fake
    private static final int PAYMENT_TYPE_ALWAYS_FAIL = 103;
    private static final int PAYMENT_TYPE_ALWAYS_SUCCESS = 104;

    public PaymentsAPI(Context context, Handler handler) {
        mHandler = handler;
        mContext = context;
    }

    /**
     * A new plugin is built on every call, so no plugin state carries over between requests. The
     * result is never null: venderId 103 gives FakeAlwaysFailPayment, while an unlisted id such as
     * 5 gives a BasePayment.
     */
    private IPayment getPaymentPlugin(int venderId, JSONObject productInfo) {
        IPayment payment = null;
        switch (venderId) {
        case PAYMENT_TYPE_ALIPAY:
            payment = new AliPayPayment(mContext, mHandler, productInfo);
            break;

        case PAYMENT_TYPE_SAMSUNG_PLASMA:
            payment = new SamsungPlasma2Payment(mContext, mHandler, productInfo);
            break;

        case PAYMENT_TYPE_GOOGLE_PLAY:
            payment = new GooglePlayPayment(mContext, mHandler, productInfo);
            break;
        case PAYMENT_TYPE_ALWAYS_FAIL:
            payment = new FakeAlwaysFailPayment(mContext, mHandler, productInfo);
            break;
        case PAYMENT_TYPE_ALWAYS_SUCCESS:
            payment = new FakeAlwaysSuccessPayment(mContext, mHandler, productInfo);
            break;
        case PAYMENT_TYPE_CHINA_MOBILE:
            payment = new ChinaMobilePayment(mContext, mHandler, productInfo);
            break;
        case PAYMENT_TYPE_LINE_PAY:
            payment = new LINEPayPayment(mContext, mHandler, productInfo);
            break;
        default:
            payment = new BasePayment(mContext, mHandler, productInfo);
            break;
        }
        return payment;
    }

    // JavaScript calls these on its own thread, which has no Looper: the vendors run on the
    // bridge handler's thread, where they can show dialogs and make handlers.
    public void getProductInfo(String infoInJson) {
        try {
            JSONObject productInfo = new JSONObject(infoInJson);
            // getInt throws if "venderId" is missing or not a number, which skips the post below.
            int venderId = productInfo.getInt("venderId");
            IPayment payment = getPaymentPlugin(venderId, productInfo);
            // The method reference is bound here, but getProductInfo runs later on the handler's
            // thread; this call returns at once.
            mHandler.post(payment::getProductInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void purchase(String infoInJson) {
        try {
            JSONObject productInfo = new JSONObject(infoInJson);

            // Unlike the other two methods, the vendor id here sits three objects deep, under
            // PaymentType.ValidityPeriod.Vendor. A missing level at any depth throws, and nothing
            // is posted. The plugin still receives the whole top-level object.
            JSONObject Vendor = productInfo.getJSONObject("PaymentType")
                    .getJSONObject("ValidityPeriod").getJSONObject("Vendor");
            int venderId = Vendor.getInt("venderId");

            IPayment payment = getPaymentPlugin(venderId, productInfo);
            mHandler.post(payment::doPayment);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void consume(String infoInJson) {

        try {
            JSONObject productInfo = new JSONObject(infoInJson);
            int venderType = productInfo.getInt("venderId");
            // Both strings are required and are read now on the calling thread, so the lambda
            // below only captures their values.
            String purchaseType = productInfo.getString("purchaseType");
            String purchaseInfo = productInfo.getString("purchaseInfo");

            IPayment payment = getPaymentPlugin(venderType, productInfo);
            mHandler.post(() -> payment.consume(purchaseType, purchaseInfo));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
