/*
 * Shows one row per AppDetail in a RecyclerView. onCreateViewHolder inflates item_app, and the
 * ViewHolder looks up its six views once. onBindViewHolder then copies the entry at each position
 * into those views. getItemCount limits the positions to the list's current size. The list is kept
 * by reference, so the caller's changes to it reach the rows only after the adapter is notified.
 */
package com.ad.apkcreator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class AppAdapter extends RecyclerView.Adapter<AppAdapter.ViewHolder> {
    private Context context;
    private ArrayList<AppDetail> appDetails;

    public AppAdapter(Context context, ArrayList<AppDetail> appDetails) {
        this.context = context;
        this.appDetails = appDetails;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false gives the row the parent's layout params but
        // leaves the attaching to RecyclerView, which rejects a child that already has a parent.
        View view = LayoutInflater.from(context).inflate(R.layout.item_app, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AppDetail appDetail = appDetails.get(position);
        holder.appIconIv.setImageDrawable(appDetail.getAppIcon());
        holder.appNameTv.setText(appDetail.getAppName());
        holder.packageNameTv.setText(appDetail.getPackageName());
        // The float is joined as stored, with no rounding here, so a value of 4.77 shows as "Size
        // : 4.77 MB".
        holder.appSizeTv.setText("Size : " + appDetail.getAppSize() + " MB");
        holder.installDateTv.setText("Installed : " + appDetail.getInstallDate());
        holder.updateDateTv.setText("Updated : " + appDetail.getUpdateDate());
    }

    @Override
    public int getItemCount() {
        return appDetails.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView appIconIv;
        private TextView appNameTv;
        private TextView packageNameTv;
        private TextView appSizeTv;
        private TextView installDateTv;
        private TextView updateDateTv;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            appIconIv = itemView.findViewById(R.id.appIconIv);
            appNameTv = itemView.findViewById(R.id.appNameTv);
            packageNameTv = itemView.findViewById(R.id.packageNameTv);
            appSizeTv = itemView.findViewById(R.id.appSizeTv);
            installDateTv = itemView.findViewById(R.id.installDateTv);
            updateDateTv = itemView.findViewById(R.id.updateDateTv);
        }
    }
}
