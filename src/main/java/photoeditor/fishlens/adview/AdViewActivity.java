/*
 * Shows a list of apps fetched from a server, under a non-selectable header that holds a native
 * ad, and asks for a second back press before closing. onCreate builds the list and starts an
 * asynchronous GET to Utils.MAIN_URL that carries the package name. GetPlayStoreListHandler parses
 * the JSON with Gson, appends the entries to playstorelist and hands the whole list to
 * PlayStoreAdapter, or closes the activity when the server returns none. Back presses go through
 * the static flag in ExitStrategy.
 */
package photoeditor.fishlens.adview;

import cz.msebera.android.httpclient.Header;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import photoeditor.fishlens.R;

public class AdViewActivity extends Activity {

    private ListView lstplaystorelist;
    private PlayStoreAdapter playStoreAdapter;
    private ArrayList<PlayStoreResponse.PlayStore> playstorelist=new ArrayList();
    ViewGroup header;

    @Override
    public void onBackPressed() {
        // The first press arms ExitStrategy for 3000 ms and shows a toast; a second press within
        // that window reaches super and closes.
        if (ExitStrategy.canExit()) {
            super.onBackPressed();
        } else {
            ExitStrategy.startExitDelay(3000);
            Toast.makeText(getApplicationContext(), "Tap Again to exit", Toast.LENGTH_SHORT).show();
        }
    }

    private void GetPlayStoreList()
    {

        RequestParams params = new RequestParams();
        params.put("link", getApplicationContext().getPackageName());

        AsyncHttpClient client = new AsyncHttpClient();
        // Timeout of 5000 ms; a timed-out request ends in onFailure and the list stays empty.
        client.setTimeout(5000);
        client.get(Utils.MAIN_URL,params, new GetPlayStoreListHandler());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addviewactivity);

        playstorelist  = new ArrayList<>();
        playStoreAdapter = new PlayStoreAdapter(AdViewActivity.this);

        lstplaystorelist = (ListView)findViewById(R.id.lstplaystorelist);

        // Inflated against the list for its layout params but not attached, because addHeaderView
        // attaches it.
        header = (ViewGroup)getLayoutInflater().inflate(R.layout.nativeadviewitem, lstplaystorelist,false);

        // The false argument makes the header row not selectable.
        lstplaystorelist.addHeaderView(header, null, false);

        lstplaystorelist.setAdapter(playStoreAdapter);

        GetPlayStoreList();

        // The request is asynchronous and its handler runs later on the main thread, so this
        // passes the still empty list; the rows arrive through onSuccess.
        playStoreAdapter.addAll(playstorelist);

        final NativeExpressAdView adView  = (NativeExpressAdView) findViewById(R.id.admobadView);
        adView.loadAd(new AdRequest.Builder().build());

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdLoaded() {
                // The ad view is made visible only once an ad has loaded; the other callbacks keep
                // the default behaviour.
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }
        });
        adView.invalidate();
    }

    public class GetPlayStoreListHandler extends AsyncHttpResponseHandler {

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onFinish() {
            super.onFinish();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                String stringresponse = new String(responseBody, "UTF-8");
                if (stringresponse.length() > 0) {
                    PlayStoreResponse response = new Gson().fromJson(stringresponse, PlayStoreResponse.class);
                    // An empty or missing AdActivity array closes the screen.
                    if (response.playstorelist.size() > 0) {

                        playstorelist.addAll(response.playstorelist);

                        // addAll clears the adapter first, so the adapter ends up with a copy of
                        // the activity's full list; a second success would add its entries to
                        // those already held.
                        playStoreAdapter.addAll(playstorelist);
                    }
                    else
                    {
                        AdViewActivity.this.finish();
                    }
                }
            } catch (Exception e) {
                // Malformed JSON lands here and leaves the list as it was.
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
            // Network failures are only logged; the screen stays open with no rows.
            Log.e("","throwable "+throwable.getMessage());
        }
    }
}
