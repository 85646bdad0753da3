/*
 * Shows a list of campaign records in a RecyclerView, with one row_home_card row for each
 * HomeResponseModel. The adapter keeps the caller's list by reference and reads it on every bind,
 * so changes to that list appear only after the caller notifies the adapter. Each holder looks up
 * its four text views once. Binding fills them with the name, the id and the date part of the
 * start and end timestamps.
 */
package com.evdelia.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evdelia.app.R;
import com.evdelia.app.model.HomeResponseModel;

import java.util.ArrayList;

public class CampaignAdapter extends RecyclerView.Adapter<CampaignAdapter.CustomViewHolder> {

    private ArrayList<HomeResponseModel> dataList;

    public CampaignAdapter(ArrayList<HomeResponseModel> dataList) {
        this.dataList = dataList;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_home_card, parent, false);
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {
        holder.mCampName.setText(dataList.get(position).getName());
        holder.mCampId.setText(dataList.get(position).getCampaignId());
        // substring(0, 10) keeps the first ten characters, the yyyy-MM-dd part of a value shaped
        // like yyyy-MM-ddTHH:mm:ss; a null value or one shorter than ten characters throws here.
        holder.mCampStartDate.setText(dataList.get(position).getStartDate().substring(0, 10));
        holder.mCampEndDate.setText(dataList.get(position).getEndDate().substring(0, 10));
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }


    class CustomViewHolder extends RecyclerView.ViewHolder {
        TextView mCampName;
        TextView mCampId;
        TextView mCampStartDate;
        TextView mCampEndDate;
        public final View mView;

        CustomViewHolder(View view) {
            super(view);
            mView = view;

            mCampName = mView.findViewById(R.id.camp_name);
            mCampId = mView.findViewById(R.id.camp_id);
            mCampStartDate = mView.findViewById(R.id.camp_start_date);
            mCampEndDate = mView.findViewById(R.id.camp_end_date);
        }

    }

}
