/*
 * Runs the purchase of the ad-free subscription. onCreate builds a BillingClient, onSubscribe uses
 * it to launch the purchase and onDestroy disconnects it. The callback writes
 * SubsHandler.SUBSCRIBED_PREF_KEY into the app prefs only when purchased is true, and shows a done
 * or unavailable toast either way.
 */
package com.teldaren.to_dolist;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.todo.listeners.ads.SubsHandler;
import billing.BillingClient;

/**
 * Offers the ad-free subscription. Only a purchase that the billing client confirms stores the
 * subscription state that SubsHandler reads.
 */
public class SubscriptionActivity extends AppCompatActivity {

    public BillingClient billingClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);
        boolean isLessFun = getSharedPreferences(getString(R.string.app_prefs), Context.MODE_PRIVATE)
                .getBoolean(getString(R.string.less_fun_pref_key), false);
        getWindow().setBackgroundDrawableResource(isLessFun ? R.color.colorBackgroundLessFun : R.color.colorBackground);
        billingClient = new BillingClient(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The client created in onCreate is disconnected here, once per activity instance.
        billingClient.endConnection();
    }

    public void onSubscribe(View view) {
        billingClient.launchPurchase(this, new BillingClient.PurchaseListener() {
            @Override
            public void onPurchaseResult(boolean purchased) {
                // A refused or failed purchase leaves the pref untouched, so this code never
                // clears a value that is already true.
                if (purchased) {
                    getSharedPreferences(getString(R.string.app_prefs), Context.MODE_PRIVATE).edit()
                            .putBoolean(SubsHandler.SUBSCRIBED_PREF_KEY, true).apply();
                }
                // The outer instance is named because inside the anonymous listener this refers to
                // the listener.
                Toast.makeText(SubscriptionActivity.this,
                        purchased ? R.string.purchase_done : R.string.purchase_unavailable, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
