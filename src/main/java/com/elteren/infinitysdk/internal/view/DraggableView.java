/*
 * An activity base that lays a caller-supplied view over its own layout and, while the SDK reports
 * freeg as needed, adds a small draggable view on top. onTouch moves that view with the finger and
 * treats a release straight after a press as a tap. A tap starts a background fetch of access data
 * for the SDK's best campaign. Its result is broadcast as remaining quota, or else freeg is
 * switched off and the chat head removed. onResume shows, creates or hides the draggable view to
 * match the freeg flag each time the activity comes back.
 */
package com.elteren.infinitysdk.internal.view;

import static android.content.ContentValues.TAG;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.elteren.infinitysdk.InfinitySdk;
import com.elteren.infinitysdk.R;
import com.elteren.infinitysdk.internal.domain.AccessData;
import com.elteren.infinitysdk.internal.domain.Campaign;
import com.elteren.infinitysdk.internal.http.APIImpl;
import com.elteren.infinitysdk.internal.rules.RuleFetcher;
import com.elteren.infinitysdk.internal.utils.AppConstants;

import java.io.IOException;
import java.lang.annotation.Annotation;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Base activity that can show a draggable button view on top of its content.
 * Tapping the button fetches the quota info of the best campaign.
 */

public class DraggableView extends Activity implements OnTouchListener {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.draggable_view);
	}

	/**
	 * The given view fills the content area, and the drag view is added after it, so it sits above
	 * that view.
	 */
	protected void addButton(View view) {
		addContentView(view, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		if (InfinitySdk.getSdk().isFreegNeeded()) {
			addDragView();
		}

	}

	// Offset between the view position and the raw
	// touch point, recorded when the view is pressed
	private float dX;
	private float dY;

	/**
	 * Stays null until addDragView runs; onResume relies on that null to decide whether it must
	 * create the view.
	 */
	protected View dragView;

	// Integer storing the last action
	// performed on a view
	private int lastAction;

	/**
	 * Only the draggable_view child of the inflated layout is used, added at its wrapped size with
	 * this activity as its touch listener.
	 */
	private void addDragView() {
		View buttonView =  this.getLayoutInflater().inflate(R.layout.buttonview, null);
		dragView = buttonView.findViewById(R.id.draggable_view);
		dragView.setOnTouchListener(this);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		addContentView(dragView,params);
	}

	protected void onResume() {
		super.onResume();
		if (InfinitySdk.getSdk().isFreegNeeded()) {
			if (dragView != null) {
				dragView.setVisibility(View.VISIBLE);
			} else {
				addDragView();
				dragView.setVisibility(View.VISIBLE);
			}
		} else {
			if (dragView != null) {
				dragView.setVisibility(View.GONE);
			}

		}

	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Any action other than down, move or up, such as a second pointer, falls to default and
		// returns false, so it is not consumed.
		switch (event.getActionMasked()) {

		case MotionEvent.ACTION_DOWN:

			// Example: view at x=100 pressed at raw x=130 gives dX=-30; a move to raw x=200 then
			// puts the view at 170, keeping the grab point under the finger.
			dX = view.getX() - event.getRawX();
			dY = view.getY() - event.getRawY();
			lastAction = MotionEvent.ACTION_DOWN;
			break;

		case MotionEvent.ACTION_MOVE:

			view.setY(event.getRawY() + dY);
			view.setX(event.getRawX() + dX);
			// Once any move happens, lastAction stays MOVE until the next press, so the release is
			// not taken as a tap.
			lastAction = MotionEvent.ACTION_MOVE;
			break;

		case MotionEvent.ACTION_UP:
			// A press without dragging counts as a tap
			if (lastAction == MotionEvent.ACTION_DOWN) {
				new UserAccessDataFetcher().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR,
						InfinitySdk.getSdk().getBestCampaign());
			}

			break;

		default:
			return false;
		}

		return true;

	}

	/**
	 * Static, so it holds no reference to the activity; the result is kept in the field data as
	 * well as returned.
	 */
	private static class UserAccessDataFetcher extends
			AsyncTask<Campaign, Void, AccessData> {
		private AccessData data;

		@Override
		protected AccessData doInBackground(Campaign... params) {
			Log.d(TAG, "Fetching quota info for: "+params[0]);

			try {
				Response<AccessData> response = APIImpl.getAccessDataService(params[0])
						.getAccessData().execute();

				Log.d(TAG, "Received response " + response
				);
				if (response.isSuccessful()){
                    this.data = response.body();
                } else {
				    // For a non-success response, a separate lenient-Gson Retrofit is built only
				    // to obtain a converter that parses the error body as AccessData; no request
				    // is sent through it.
				    Gson gson = new GsonBuilder()
                            .setLenient()
                            .create();

                    Retrofit adapter = new Retrofit.Builder()
                            .addConverterFactory(GsonConverterFactory.create(gson))
                            .baseUrl("http://"+params[0].getCmpId()+"/")
                            .client(InfinitySdk.getSdk().getOkClientWithProxy())
                            .build();
                    Converter<ResponseBody, AccessData> errorconverter
                            = adapter.responseBodyConverter(AccessData.class, new Annotation[0]);

                    //converted response body.
                     data = errorconverter.convert(response.errorBody());

					// A parsed error body stores the campaign's next attempt date in shared
					// preferences and broadcasts quota exhausted; data stays set, so onPostExecute
					// still examines it.
					if(data != null){
						Campaign campaign = params[0];
						campaign.setNextAttemptDate(data.getNextDate());
						RuleFetcher.putCampaignInSharedPreference(InfinitySdk.getSdk().getAppContext(),
								campaign, true);

						InfinitySdk.getSdk().sendBroadcast(AppConstants.CODE_QUOTA_EXHAUSTED, "Quota Exhausted",null);
					}


				}
			} catch (IOException | JsonParseException ie) {
				// On an I/O failure or an error body that is not JSON data stays null, and
				// onPostExecute then switches freeg off.
				Log.w(TAG, "Could not fetch usage data ", ie);
			}

			return data;
		}

		@Override
		protected void onPostExecute(AccessData data) {
			super.onPostExecute(data);

			// Remaining quota is initial minus usage, so 500 and 120 broadcast "380". Null data or
			// a nonzero error, including a parsed error body, switches freeg off.
			if (this.data != null && this.data.getError() == 0) {
				Log.w(TAG,
						"fetched usage data "
								+ this.data.getQuota()
										.getInitialQuota()
								+ "-"
								+ this.data.getQuota()
										.getUsage());
				InfinitySdk.getSdk().sendBroadcast(AppConstants.CODE_QUOTA_LEFT, "Quota Left",
						String.valueOf((this.data.getQuota()
										.getInitialQuota() - this.data
										.getQuota().getUsage())));
			} else {
				Toast.makeText(InfinitySdk.getSdk().getAppContext(), "freeg needed : false", Toast.LENGTH_SHORT).show();
				InfinitySdk.getSdk().setFreegNeeded(false);
				InfinitySdk.getSdk().removeChatHead();
			}

		}
	}
}
