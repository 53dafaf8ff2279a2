/*
 * Flattens an in-app campaign payload into one list for a ListView. The constructor parses the
 * JSON and appends each campaign, followed by its creatives whose status is 0; the BaseAdapter
 * methods then read that list by position. Campaigns and creatives are two view types. getView
 * builds a row for the item's type only when no recycled view is passed, then finds its text views
 * by the ids 1 and 2 to fill them. A JSONException is logged rather than thrown, so the adapter
 * may end up with fewer rows or none.
 */
package com.localytics.androidx;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * InAppTestAdapter is responsible for mapping in-app campaign objects 
 * into ListViews.
 */
final class InAppTestAdapter extends BaseAdapter {
    private final Context context;
    
    /**
     * Holds InAppCampaign and InAppCreative objects in display order, each creative after its
     * campaign; isCampaign tells the two apart.
     */
    private List<Object> items = new ArrayList<>();

    /**
     * Instantiates an inapp test list view adapter from JSON formatted string
     * @param context Native Android app context
     * @param payload in-app payload JSON string
     * @param loggerManager logger instance
     */
    InAppTestAdapter(final Context context, final String payload, final Logger loggerManager) {
        this.context = context;

        try {
            // Parsing goes through the shared LocalyticsManager instance; a JSONException raised
            // here jumps straight to the catch below.
            final CampaignPayload campaignPayload = new CampaignPayload(payload, LocalyticsManager.getInstance(), loggerManager);

            final List<InAppCampaign> campaigns = campaignPayload.getCampaigns();

            for (final InAppCampaign campaign : campaigns) {
                items.add(campaign);

                // Only creatives with a status of 0 are listed
                for (final InAppCreative creative : campaign.getCreatives()) {
                    if (creative.getStatus() == 0) {
                        items.add(creative);
                    }
                }
            }
        } catch (JSONException e) {
            // The exception is logged, not rethrown, so the list view still works with whatever
            // rows were added.
            loggerManager.logException(Logger.LogLevel.ERROR, "Exception while parsing in-apps for test mode.", e);
        }
    }
        
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(final int pos) {
        return items.get(pos);
    }

    @Override
    public long getItemId(final int pos) {
        // Any item that is not a campaign is cast as a creative, which holds because the
        // constructor adds only those two types.
        final Object item = getItem(pos);

        long inAppId;
        if (isCampaign(item)) {
            inAppId = ((InAppCampaign) item).getCampaignId();
        } else {
            inAppId = ((InAppCreative) item).getId();
        }

        return inAppId;
    }

    @Override
    public int getViewTypeCount() {
        // Matches getItemViewType: 0 for campaigns and 1 for creatives, so the list recycles a row
        // only into an item of the same kind.
        return 2;
    }

    @Override
    public int getItemViewType(final int pos) {
        return isCampaign(getItem(pos)) ? 0 : 1;
    }

    @Override
    public View getView(final int pos, final View view, final ViewGroup parent) {
        View row = view;
        final Object item = getItem(pos);

        if (row == null) {
            final LinearLayout parentLayout = new LinearLayout(context);
            parentLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            parentLayout.setOrientation(LinearLayout.HORIZONTAL);

            final LinearLayout container = new LinearLayout(context);
            container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            container.setGravity(Gravity.CENTER_VERTICAL);
            container.setOrientation(LinearLayout.VERTICAL);

            // Converts 8dp to pixels, rounded to the nearest whole pixel; at density 2.0 this
            // gives 16.5, truncated to 16 px. The left and right padding, shifted once, becomes 32
            // px.
            final int paddingValue = (int) (8 * context.getResources().getDisplayMetrics().density + 0.5f);

            container.setPadding(paddingValue << 1, paddingValue, paddingValue << 1, paddingValue);

            parentLayout.addView(container);

            final TextView mainText = new TextView(context);
            // Fixed ids 1 and 2 let the fill step below find these text views again in a recycled
            // row.
            mainText.setId(1);

            // The subtitle is created for every row but attached only for creatives, so campaign
            // rows have no view with id 2.
            final TextView subText = new TextView(context);
            subText.setId(2);

            if (isCampaign(item)) {
                container.setBackgroundColor(Color.LTGRAY);

                mainText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                mainText.setTextColor(Color.BLACK);
                mainText.setTypeface(Typeface.DEFAULT_BOLD);

                container.addView(mainText);
            } else {
                container.setBackgroundColor(Color.WHITE);

                mainText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                mainText.setTextColor(Color.BLACK);

                container.addView(mainText);

                subText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                subText.setTextColor(Color.BLACK);

                container.addView(subText);

                // Creative rows are at least 50dp tall, converted to pixels for the current
                // display.
                final int minimumHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics());

                container.setMinimumHeight(minimumHeight);
            }

            row = parentLayout;
        }

        // Runs for both new and recycled rows; a recycled row already has the matching layout
        // because the two kinds use separate view types.
        final TextView mainTextView = (TextView) row.findViewById(1);

        if (isCampaign(item)) {
            final InAppCampaign campaign = (InAppCampaign) item;

            // Produces, for example, "Welcome (Campaign ID: 42)" for a campaign named Welcome with
            // id 42.
            mainTextView.setText(String.format("%s (Campaign ID: %d)", campaign.getName(), getItemId(pos)));
        } else {
            final InAppCreative creative = (InAppCreative) item;

            mainTextView.setText(String.format("Creative %s", creative.getLabel()));

            final TextView subTextView = (TextView) row.findViewById(2);

            final String type = creative.getType();

            subTextView.setText(type);

            // A null or empty type hides the subtitle and any other value shows it, resetting the
            // visibility a recycled row kept from its previous creative.
            if (TextUtils.isEmpty(type)) {
                subTextView.setVisibility(View.GONE);
            } else {
                subTextView.setVisibility(View.VISIBLE);
            }
        }

        return row;
    }

    private boolean isCampaign(final Object object) {
        return object instanceof InAppCampaign;
    }
}
