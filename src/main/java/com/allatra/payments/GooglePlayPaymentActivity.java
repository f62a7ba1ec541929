/*
 * Runs one purchase in its own activity: from the extras sku, orderId and the public key it sets
 * up an IabHelper and launches the purchase flow. A subscription finishes right after purchase,
 * while any other item is consumed first and its token is added. Each outcome finishes with
 * RESULT_OK on the launching Intent, carrying errorCode (0 on success) and a result message for
 * GooglePlayPayment's handler.
 */
package com.allatra.payments;

import android.content.Intent;
import android.os.Bundle;

import com.allatra.DrawingActivity;
import com.allatra.payments.googleplay.IabHelper;
import com.allatra.payments.googleplay.IabResult;
import com.allatra.payments.googleplay.Inventory;
import com.allatra.payments.googleplay.Purchase;

import timber.log.Timber;

public class GooglePlayPaymentActivity extends DrawingActivity {
    private String sku;
    private String base64EncodedPublicKey;
    private IabHelper mHelper;
    private String mOrderId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mOrderId = getIntent().getStringExtra("orderId");
        sku = getIntent().getStringExtra("sku");
        base64EncodedPublicKey = getIntent().getStringExtra("base64EncodedPublicKey");

        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(result -> {
            if (!result.isSuccess()) {
                // Oh noes, there was a problem.
                complainAndFinish("Problem setting up in-app billing: " + result);
                return;
            }

            Timber.d("Setup successful.");

            try {
                // Request code 10001 is launched from this activity, whose onActivityResult
                // forwards each result to mHelper.handleActivityResult.
                mHelper.launchPurchaseFlow(this, sku, 10001, (IabResult result1, Purchase purchase) -> onIabPurchaseFinished(result1, purchase), mOrderId);
            } catch (IabHelper.IabAsyncInProgressException e) {
                complainAndFinish("Error launching purchase flow. Another async operation in progress.");
            }
        });
    }

    private void onIabPurchaseFinished(IabResult result, Purchase purchase) {

        if (result.isFailure()) {
            // On failure result.getResponse() becomes errorCode, so GooglePlayPayment's handler
            // sees the raw billing response code.
            complainAndFinish(result.getResponse(), "Error purchasing " + result);
            return;
        }

        // Only items of type "subs" skip consumption, and their result Intent carries no token.
        if (purchase.getItemType().equals("subs")) {
            Intent intent = getIntent();
            intent.putExtra("errorCode", 0);
            intent.putExtra("result", "" + result);

            setResult(RESULT_OK, intent);
            finish();
        } else {
            Timber.d("Purchase successful. Starting to consume");
            try {
                // The activity stays open until onConsumeFinished runs or the call throws.
                mHelper.consumeAsync(purchase, (Purchase purchase1, IabResult result1) -> onConsumeFinished(purchase1, result1));
            } catch (IabHelper.IabAsyncInProgressException e) {
                complainAndFinish("Error consuming product. Another async operation in progress.");
            }
        }
    }

    /**
     * Consumes an owned purchase of sku found in the inventory, again finishing through
     * onConsumeFinished; when none is owned it returns without finishing.
     */
    private void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        Timber.d("Query inventory finished %s. %s: %s", result.isSuccess(), result.getMessage(), result.getResponse());

        if (result.isFailure()) {
            complainAndFinish(result.getResponse(), "Failed to query inventory: " + result);
            return;
        }

        Purchase gasPurchase = inventory.getPurchase(sku);
        if (gasPurchase != null) {
            try {
                mHelper.consumeAsync(gasPurchase, (Purchase purchase1, IabResult result1) -> onConsumeFinished(purchase1, result1));
            } catch (IabHelper.IabAsyncInProgressException e) {
                complainAndFinish("Error consuming product. Another async operation in progress.");
            }
        }
    }

    // Called when consumption is complete
    private void onConsumeFinished(final Purchase purchase, IabResult result) {
        if (result.isSuccess()) {
            Intent intent = getIntent();
            intent.putExtra("errorCode", 0);
            intent.putExtra("result", "" + result);
            // This token is what GooglePlayPayment stores as transactionToken.
            intent.putExtra("token", purchase.getToken());
            setResult(RESULT_OK, intent);
            finish();
        } else {
            complainAndFinish(result.getResponse(), "Error consuming " + result);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.d("onActivityResult(%s,%s,%s)", requestCode, resultCode, data);
        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Timber.d("onActivityResult handled by IABUtil.");
        }
    }

    /**
     * We're being destroyed. It's important to dispose of the mHelper here!
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // very important:
        Timber.d("Destroying helper.");
        if (mHelper != null) {
            // disposeWhenFinished is called before the reference is dropped so the helper can be
            // released.
            mHelper.disposeWhenFinished();
        }
        mHelper = null;
    }

    private void complainAndFinish(String message) {
        complainAndFinish(1, message);
    }

    /**
     * Errors still use RESULT_OK, so callers must read errorCode: the one-argument form uses 1,
     * the two-argument form uses the given code.
     */
    private void complainAndFinish(int errorCode, String message) {
        Timber.w("Error: %s %s", errorCode, message);
        Intent intent = getIntent();
        intent.putExtra("errorCode", errorCode);
        intent.putExtra("result", message);

        setResult(RESULT_OK, intent);
        finish();
    }
}
