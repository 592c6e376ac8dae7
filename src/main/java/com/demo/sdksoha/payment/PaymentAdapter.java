/*
 * Renders in-app purchase items as rows showing a points label, a price and an image loaded with
 * Glide, and forwards a tapped item to an OnProductListener. The listener is read when the row is
 * clicked, not when it is bound. Replacing it or setting it to null takes effect for rows already
 * on screen, and clicks are ignored while it is null.
 */
package com.demo.sdksoha.payment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.soha.sdk.payment.model.IapItem;

import java.util.ArrayList;
import java.util.List;

import vn.shgame.sg220.R;

public class PaymentAdapter extends RecyclerView.Adapter<PaymentAdapter.ViewHolder> {
    OnProductListener onProductListener;
    /**
     * Captured in onCreateViewHolder and used by Glide in onBindViewHolder; a holder is always
     * created before it is bound, so the value is set by then.
     */
    Context context;
    public void setOnProductListener(OnProductListener onProductListener) {
        this.onProductListener = onProductListener;
    }

    List<IapItem> productModels = new ArrayList<>();

    public void setData(List<IapItem> productModels) {
        // The caller's list reference is kept as is, and every row is redrawn.
        this.productModels = productModels;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_payment, parent, false);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        IapItem item = productModels.get(position);
        holder.tvName.setText(item.getPoint());
        // The price is turned into a string by concatenation with an empty string.
        holder.tvPrice.setText(item.getPrice()+"");
        // Glide loads the image asynchronously into the row's ImageView.
        Glide.with(context).load(item.getImage()).into(holder.imv);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null check lets callers detach the listener temporarily without rows failing
                // on a tap.
                if (onProductListener != null){
                    onProductListener.onProductClick(item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return productModels.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvPrice,tvName;
        ImageView imv;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.lable);
            imv = itemView.findViewById(R.id.imv);
            tvPrice = itemView.findViewById(R.id.price);
        }
    }

    /**
     * Package-private, so only code in this package can implement it.
     */
    interface OnProductListener {
        void onProductClick(IapItem productModel);
    }


}
