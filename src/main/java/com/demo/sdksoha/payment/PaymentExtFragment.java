/*
 * Lists purchasable products from the SDK and starts a payment for the tapped one with the app
 * code "appdemo". The product request is sent while the view is created, and its result fills the
 * adapter. A successful coin payment refreshes the coin balance in MainActivity and navigates
 * back. A maintenance notice also navigates back.
 */
package com.demo.sdksoha.payment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.demo.sdksoha.MainActivity;
import com.soha.sdk.OnPayListener;
import com.soha.sdk.PaymentNewCallBack;
import com.soha.sdk.SohaSDK;
import com.soha.sdk.payment.model.IapItem;
import com.soha.sdk.payment.model.ListIap;

import vn.shgame.sg220.R;

public class PaymentExtFragment extends Fragment {
    RecyclerView listView;
    PaymentAdapter paymentAdapter;
    ProgressDialog progressDialog;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_ext, container, false);
        listView = view.findViewById(R.id.reccyclerView);
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Waiting");
        progressDialog.setCancelable(false);
        paymentAdapter = new PaymentAdapter();
        paymentAdapter.setOnProductListener(new PaymentAdapter.OnProductListener() {
            @Override
            public void onProductClick(IapItem product) {
                // ignore further clicks for a second while the payment starts
                paymentAdapter.setOnProductListener(null);
                // Here "this" is the anonymous listener, so the same listener is re-attached after
                // 1000 ms on the looper of the click thread, the main thread.
                new Handler(Looper.myLooper()).postDelayed(() -> { paymentAdapter.setOnProductListener(this);}, 1000);
                // The order info comes from the tapped product, and "appdemo" is passed through as
                // the app code.
                pay(product.getOrder_info(),"appdemo");
            }
        });
        listView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        listView.setAdapter(paymentAdapter);
        // The request is sent after the adapter is attached, so a successful response can populate
        // the list directly.
        getListProduct();
        return view;
    }

    private void pay(String orderInfo,String appCode) {
        // The activity is passed so the SDK can present its payment flow over it; the result
        // arrives later in the listener.
        SohaSDK.getInstance().payProduct(getActivity(), orderInfo, new OnPayListener() {
            @Override
            public void onSuccessPaymentCoin(String msg) {
                Toast.makeText(getContext(), "success", Toast.LENGTH_SHORT).show();
                // The cast assumes the host activity is MainActivity.
                MainActivity act = (MainActivity) getActivity();
                if (act != null){
                    // The coin balance is refreshed before leaving this screen.
                    act.getCoin();
                    act.onBackPressed();
                }
            }

            @Override
            public void onFail() {

            }
            @Override
            public void onMaintenancePayment() {
                // The callback can arrive after this fragment is detached, when getActivity
                // returns null.
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        }, appCode);
    }

    private void getListProduct() {
        SohaSDK.getInstance().getListProduct(new PaymentNewCallBack() {
            @Override
            public void onSuccess(ListIap productModelList) {
                // The SDK's item list replaces the adapter data, and all rows are redrawn.
                paymentAdapter.setData(productModelList.getData());
            }

            @Override
            public void onFailure() {
            }
        });

    }
}
