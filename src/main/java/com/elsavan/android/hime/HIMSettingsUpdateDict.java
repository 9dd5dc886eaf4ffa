/*
 * Settings screen that lists installed and downloadable dictionaries, grouped by brand, and
 * downloads new or updated dictionary files from the server. onCreate starts dbListUpdate, whose
 * worker thread builds the supported-dictionary info and posts a result to handler; on success the
 * handler calls setDbList, which fills a SectionListAdapter through setDbListEx. A row click or
 * the update-all button leads, after Wi-Fi and confirmation checks, to doUpdate, whose worker
 * queries the server, downloads files and posts an outcome that handler turns into a toast and a
 * fresh dbListUpdate. The chosen row reaches the confirm dialog through mItemPos and
 * mDownloadableIdx, and doUpdate walks the rows of mAdapter.
 */
package com.elsavan.android.hime;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.elsavan.android.common.SectionListAdapter;
import com.elsavan.android.composer.ImsInputHangul;
import com.elsavan.android.utils.AppCompatListActivity;
import com.elsavan.android.utils.Glog;
import com.elsavan.android.utils.GoogleAdBanner;
import com.elsavan.android.utils.ProgressDialog;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HIMSettingsUpdateDict extends AppCompatListActivity {

    /**
     * Every message to handler carries one string under this key; the RESULT_ values below come
     * from dbListUpdate's worker and the UPDATE_ values from doUpdate's.
     */
    static private final String BUNDLE_KEY_RESULT = "RESULT";
    static private final String BUNDLE_VALUE_RESULT_FAIL = "db_info_failure";
    static private final String BUNDLE_VALUE_RESULT_DONE = "db_info_updated";

    static private final String BUNDLE_VALUE_UPDATE_ALREADY = "already_updated";
    static private final String BUNDLE_VALUE_UPDATE_FAIL = "update_failure";
    static private final String BUNDLE_VALUE_UPDATE_SUCCESS = "update_success";

    private SectionListAdapter mAdapter;
    private ProgressDialog  pDialog;

    /**
     * Bound to the looper of the thread that constructs the activity, so worker results are
     * handled there. Update outcomes show a toast and then reload the list through dbListUpdate, a
     * built info list leads to setDbList, and a failed build only toasts. A value matching none of
     * the five, such as doUpdate's starting value "failure", skips every toast and goes straight
     * to the reload.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (pDialog != null) pDialog.dismiss();

            String result = msg.getData().getString(BUNDLE_KEY_RESULT);
            Glog.i("HIMSettingsUpdateDict.handleMessage: msg=" + msg.toString() + ", result=" + result);
            if (result.equals(BUNDLE_VALUE_UPDATE_SUCCESS)) {
                Glog.sud("### " + BUNDLE_VALUE_UPDATE_SUCCESS);
                Toast.makeText(HIMSettingsUpdateDict.this, R.string.update_success, Toast.LENGTH_LONG).show();
            } else if (result.equals(BUNDLE_VALUE_UPDATE_ALREADY)) {
                Glog.sud("### " + BUNDLE_VALUE_UPDATE_ALREADY);
                Toast.makeText(HIMSettingsUpdateDict.this, R.string.updatec_already_updated, Toast.LENGTH_LONG).show();
            } else if (result.equals(BUNDLE_VALUE_UPDATE_FAIL)) {
                Glog.sud("### " + BUNDLE_VALUE_UPDATE_FAIL);
                Toast.makeText(HIMSettingsUpdateDict.this, R.string.updatec_failure, Toast.LENGTH_LONG).show();
            } else if (result.equals(BUNDLE_VALUE_RESULT_DONE)) {
                Glog.sud("### " + BUNDLE_VALUE_RESULT_DONE);
                // The return matters: dbListUpdate would post RESULT_DONE again and land back in
                // this branch, so reloading here would repeat without end.
                setDbList();
                return;
            } else if (result.equals(BUNDLE_VALUE_RESULT_FAIL)) {
                Glog.sud("### " + BUNDLE_VALUE_RESULT_FAIL);
                Toast.makeText(HIMSettingsUpdateDict.this, R.string.updatec_failure, Toast.LENGTH_LONG).show();
                // No reload for this value, since dbListUpdate's worker closes the activity right
                // after sending it.
                return;
            }
            // Reloads so the rows' versions and update flags reflect the files just downloaded.
            dbListUpdate();
        };
    };


    @Override
    protected int getListViewId() {
        return android.R.id.list;
    }


    // Action Bar의 Up 버튼을 처리하기 위하여 다음을 추가함.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish(); return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ims_update_dict);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.mGoogleAdBanner = new GoogleAdBanner(this);

        try {
            // Both buttons share this listener; for btn_update_all it starts the update-all walk
            // when Wi-Fi is up and otherwise asks for Wi-Fi.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.btn_update_all) {
                        Glog.d("Update All Btn Click!");
                        if (isWifiConnected()) {
                            // Position -1 selects the update-all walk in doUpdate; the 0 index is
                            // replaced there by each flagged row's own downloadable index.
                            doUpdate(-1, 0);
                        } else {
                            Toast.makeText(HIMSettingsUpdateDict.this, R.string.li_need_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            };
            ((Button) findViewById(R.id.btn_delete_all)).setOnClickListener(listener);
            ((Button) findViewById(R.id.btn_update_all)).setOnClickListener(listener);

            // The dialog has to exist before dbListUpdate below, which sets its text and shows it.
            this.pDialog = new ProgressDialog(this);
            this.pDialog.create(null);

            dbListUpdate();
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            // Dismisses any notification posted under this id once the screen opens.
            notificationManager.cancel(1234);
        } catch (Exception ex) {
            Glog.e("HIMSettingsUpdateDict.onCreate failed: " + ex);
            ex.printStackTrace();
        }
    }

    /**
     * Maps a dictionary list index to its GUID and asks HIMEManager whether the installed version,
     * parsed from its stored string with Integer.valueOf, is out of date; a non-numeric version
     * string throws NumberFormatException here.
     */
    boolean checkNeedUpdate(int itemPosition) {
        HIMEManager himm = HIMEManager.getInstance(this);
        String guID = himm.getDictGUID( itemPosition );
        return himm.isNeedUpdate(guID, Integer.valueOf( himm.getDictVer(guID) ) );
    }

    /**
     * Gives the row comment for an installed dictionary: the need-update text when bUpdate is
     * true, otherwise the already-updated text.
     */
    String getNeedString(boolean bUpdate) {
        String rsp;

        rsp = getResources().getString(R.string.need_update);
        String str = getResources().getString(R.string.updatec_already_updated);
        if( !bUpdate ) rsp = str;

        return rsp;
    }

    /**
     * Set by onListItemClick from the clicked row and read when the confirm dialog's OK is
     * pressed, which passes them to doUpdate.
     */
    private int mItemPos;
    private int mDownloadableIdx;
    private GoogleAdBanner mGoogleAdBanner;
    /**
     * When false, a network error in doUpdate's worker also closes the activity.
     */
    private boolean bSejongIME;
    /**
     * A non-negative index marks a new download and picks the download wording; a negative one
     * picks the update wording. Cancel just closes the dialog.
     */
    private void confirmUpdate(final int position, final int index) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if( index >= 0 ) {
            builder.setTitle(R.string.download_dict_title).setMessage(R.string.download_dict_msg);
        } else {
            builder.setTitle(R.string.update_dict).setMessage(R.string.update_dict_msg);
        }
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                doUpdate(mItemPos, mDownloadableIdx);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        HIMEManager m = HIMEManager.getInstance(this);
        final SectionListAdapter adapter = ((SectionListAdapter) l.getAdapter());
        // Reads the clicked row's values from the adapter's parallel lists; the item position and
        // downloadable index stay in fields for the confirm dialog.
        mDownloadableIdx = adapter.getDownloadableIndex(position);
        boolean bUpdateFlag = adapter.getNeedUpdateFlag(position);
        mItemPos = adapter.getItemPosition(position);
        String guID = m.getDictGUID(mItemPos);
        // An empty GUID skips the unsupported check; an unsupported dictionary is deleted and the
        // list reloaded, and this needs no Wi-Fi.
        if( guID.length() > 0 && m.isUnsupportedDictGUID(guID) ) {
            Toast.makeText(this, R.string.deleted_db, Toast.LENGTH_LONG).show();
            m.deleteMainDB(this, guID);
            dbListUpdate();
        } else {
            if( !isWifiConnected() ) {
                Toast.makeText(this, R.string.li_need_wifi, Toast.LENGTH_LONG).show();
            } else {
                // A row with no download index and no pending update, such as an installed
                // dictionary that is current, only gets a toast.
                if ((0 > mDownloadableIdx) && !bUpdateFlag) {
                    Toast.makeText(this, R.string.updatec_already_updated, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    confirmUpdate(mItemPos, mDownloadableIdx);
                }
            }
        }
    }

    /**
     * Before API 23 it checks the active NetworkInfo for a connected Wi-Fi type; from API 23 on it
     * asks whether the active Network's capabilities include Wi-Fi transport. A missing
     * connectivity service or no active network gives false.
     */
    private boolean isWifiConnected() {
        ConnectivityManager connMgr =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null) {
            return false;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo == null) {
                return false;
            } else {
                return networkInfo.isConnected()
                        && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
            }
        } else {
            final Network activeNetwork = connMgr.getActiveNetwork();
            if (activeNetwork == null) {
                return false;
            } else {
                final NetworkCapabilities capabilities =
                        connMgr.getNetworkCapabilities(activeNetwork);
                return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);

            }
        }
    }

   /**
    * Refreshes the GUID list on the calling thread, shows the wait dialog, then builds the
    * supported-dictionary info on a worker thread. Success posts RESULT_DONE so the handler fills
    * the list through setDbList; failure posts RESULT_FAIL and closes the screen.
    */
   private void dbListUpdate() {

       HIMEManager m = HIMEManager.getInstance(this);
       m.refreshGUIDList(this, ImsInputHangul.getHanInput());

       this.pDialog.setText(getResources().getString(R.string.please_wait));
       this.pDialog.show();

       Thread thread = new Thread() {
           @Override
           public void run() {
           HIMEManager m = HIMEManager.getInstance(HIMSettingsUpdateDict.this);

               boolean b = m.buildSupportDBInfoList();
               if (b) {
                   Message msg = handler.obtainMessage();
                   Bundle data = new Bundle();
                   data.putString(BUNDLE_KEY_RESULT, BUNDLE_VALUE_RESULT_DONE);
                   msg.setData(data);
                   handler.sendMessage(msg);

                   Glog.sud("dbListUpdate:");
                   if (pDialog != null) pDialog.dismiss();

               } else {
                   Message msg = handler.obtainMessage();
                   Bundle data = new Bundle();
                   data.putString(BUNDLE_KEY_RESULT, BUNDLE_VALUE_RESULT_FAIL);
                   msg.setData(data);
                   handler.sendMessage(msg);

                   if (pDialog != null) pDialog.dismiss();
                   HIMSettingsUpdateDict.this.finish();
               }
           }
       };
       thread.start();
   }

    /**
     * Fetches the server's dictionary info, then rebuilds the list until a pass completes. Each
     * false pass has just deleted one unsupported dictionary and refreshed the GUID list, so the
     * next pass starts over from that list; the loop ends with the first pass that meets no
     * unsupported GUID.
     */
    private void setDbList() {

        HIMEManager m = HIMEManager.getInstance(this);
        m.buildAndCheckServerDBInfoList();

        boolean finished = false;
        while (!finished) {
            finished = setDbListEx();
            Glog.sud("HIMSettingsUpdateDict.setDbList: finish=" + finished);
        }
    }

    /**
     * Builds the adapter's parallel lists: every addTitle is paired with one item position,
     * downloadable index, need-update flag and comment, so index i means the same row in all five.
     * Row types: TYPE_SEPARATOR brand header (-1, -1), TYPE_ITEM_STANDARD installed (dictionary index,
     * -1), TYPE_ITEM_OPTION downloadable (row counter, k).
     * Returns false to abort the pass.
     */
    boolean setDbListEx() {
        HIMEManager m = HIMEManager.getInstance(this);

        int dictCount = m.getDictCount();
        int brandCount = m.getBrandCount();
        boolean bUpdate = false;

        // Each pass starts a new adapter; only a pass that runs to the end reaches setListAdapter.
        mAdapter = new SectionListAdapter(this);
        // Counts every installed and downloadable row added so far across all brands, headers
        // excluded, and downloadable rows take its current value. Example: a brand with two
        // installed dictionaries and then one download gives that download item position 2.
        int itemPos = 0;
        for (int i = 0; i < brandCount; i++) {
            String brand = m.getBrandName(this, i);
            mAdapter.addTitle(brand, SectionListAdapter.TYPE_SEPARATOR, false);
            mAdapter.addItemPosition(-1);
            mAdapter.addDownloadableIndex(-1);
            mAdapter.addNeedUpdateFlag( false );
            mAdapter.addComment( "" );

            for (int j = 0; j < dictCount; j++) {
                String guID = m.getDictGUID(j);
                // Installed dictionaries appear under the brand whose name equals the one
                // getDictBrand returns for them.
                if (m.getDictBrand(this, guID).equals(brand)) {
                    if( m.isUnsupportedDictGUID(guID) ) {
                        m.deleteMainDB(this, guID);
                        m.refreshGUIDList(this, ImsInputHangul.getHanInput());
                        // Stops the pass after the deletion, since the indices this loop walks
                        // came from the GUID list as it was before.
                        return false;
                    }
                    // An installed row keeps its dictionary's index, which doUpdate and the
                    // version check look the dictionary up by.
                    boolean nUpdate = checkNeedUpdate( j );
                    mAdapter.addTitle(m.getDictName(this, ImsInputHangul.getHanInput(), guID), SectionListAdapter.TYPE_ITEM_STANDARD, false);
                    mAdapter.addItemPosition(j);
                    mAdapter.addDownloadableIndex(-1);
                    mAdapter.addNeedUpdateFlag( nUpdate );
                    mAdapter.addComment(getNeedString(nUpdate));

                    // Any installed row needing an update makes the update-all button visible
                    // below.
                    if( nUpdate ) bUpdate = true;
                    Glog.d("HIMSettingsUpdateDict.Dict Info: Name - " + m.getDictName(this, ImsInputHangul.getHanInput(), guID));
                    Glog.d("HIMSettingsUpdateDict.Dict Info: GUID - " + guID);
                    itemPos++;
                }
            }

            int cnt = m.getDownloadableDBInfoCnt();
            // Downloadable rows match the brand through korBrandName when isLocaleNative is true
            // and engBrandName otherwise; their titles follow the same choice.
            boolean bNative = m.isLocaleNative(this);

            for( int k = 0 ; k< cnt ; k++ ) {
                HIMEManager.DBInfo dbInfo = m.getDownloadableDBInfo(k);

                String brandName = bNative?dbInfo.korBrandName:dbInfo.engBrandName;
                if( !brandName.equals( brand ) ) continue;

                // Download rows never carry the update flag, so the update-all walk in doUpdate
                // skips them.
                boolean nUpdate = false;
                String text = getResources().getString(R.string.need_download);
                String title = bNative?dbInfo.korName:dbInfo.engName;

                mAdapter.addTitle(title, SectionListAdapter.TYPE_ITEM_OPTION, false);
                mAdapter.addComment(text);
                mAdapter.addDownloadableIndex(k);
                mAdapter.addItemPosition(itemPos);
                mAdapter.addNeedUpdateFlag(nUpdate);

                itemPos++;
            }
        }

        if( bUpdate )
            ((Button) findViewById(R.id.btn_update_all)).setVisibility(View.VISIBLE);
        else
            ((Button) findViewById(R.id.btn_update_all)).setVisibility(View.GONE);
        setListAdapter(mAdapter);

        return true;
    }

    /**
     * Position -1 means update all: the worker walks every adapter row, handles those with the
     * update flag set and takes each one's item position and downloadable index; otherwise it
     * handles the single pair given. For each row it queries the server version, parses the JSON
     * reply and downloads from MainDictionaryPath when success is true, then posts one outcome to
     * handler.
     */
    private void doUpdate(final int position, final int index) {
        this.pDialog.setText(getResources().getString(R.string.update_processing));
        this.pDialog.show();

        final boolean updateAll = (-1 == position);

        Glog.sud("HIMSettingsUpdateDict.doUpdate: position=" + position + ", index=" + index);

        Thread thread = new Thread() {
            @Override
            public void run() {
                FileDownloader fd = new FileDownloader();
                int pos = position;
                int downloadableIdx = index;
                // Takes the adapter current when the worker runs; a later setDbListEx builds a new
                // adapter and does not change the rows walked here.
                SectionListAdapter adapter = mAdapter;
                int adapterCnt = updateAll?adapter.getCount():1;
                HIMEManager m = HIMEManager.getInstance(HIMSettingsUpdateDict.this);

                // Each handled row overwrites this, so the last row decides the outcome unless a
                // failed download breaks out first. Example: updating row A, which downloads, then
                // row B, whose reply has success false, ends with UPDATE_ALREADY. With no row
                // handled it stays "failure", which the handler answers with a reload and no
                // toast.
                String msgType = "failure";

                for (int i = 0; i< adapterCnt; i++) {
                    if( updateAll ) {
                        if( !adapter.getNeedUpdateFlag(i) ) continue;

                        pos = adapter.getItemPosition( i );
                        downloadableIdx = adapter.getDownloadableIndex(i);
                    }

                    // Installed rows send their stored version; new downloads send "0" along with
                    // the GUID from the downloadable info.
                    String dbVer = "0";
                    String guID = "";
                    if( downloadableIdx == -1 ) {
                        dbVer = m.getDictVer(m.getDictGUID(pos));
                        guID = m.getDictGUID(pos);
                    } else {
                        HIMEManager.DBInfo dbInfo = m.getDownloadableDBInfo(downloadableIdx);
                        guID = dbInfo.GUID;
                    }

                    boolean success = false;
                    String targetUrl = null;
                    try {
                        // A ClientProtocolException or IOException from this query ends the whole
                        // worker below without posting to handler, whereas a bad JSON reply skips
                        // only this row.
                        String json = m.doQueryServerDBVersion(dbVer, guID);
                        try {
                            JSONObject jObject = new JSONObject(json);
                            success = jObject.getBoolean("success");
                            if (downloadableIdx != -1) {
                                // A new download is always fetched, whatever the server reports.
                                success = true;
                            }

                            // getString throws JSONException when MainDictionaryPath is absent,
                            // which skips the row even though success was already read.
                            targetUrl = jObject.getString("MainDictionaryPath");

                        } catch (JSONException e) {
                            e.printStackTrace();
                            msgType = "failure";
                            continue;
                        }
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(HIMSettingsUpdateDict.this, R.string.updatec_failure, Toast.LENGTH_LONG).show();
                            }
                        });
                        // Returns without posting to handler; the activity closes here when
                        // bSejongIME is false.
                        if (!bSejongIME) HIMSettingsUpdateDict.this.finish();
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(HIMSettingsUpdateDict.this, R.string.updatec_failure, Toast.LENGTH_LONG).show();
                            }
                        });
                        if (!bSejongIME) HIMSettingsUpdateDict.this.finish();
                        return;
                    }

                    if (success) {

                        // Installed dictionaries download to their file name plus ".tmp" so the
                        // current file stays in place until the download succeeds; new downloads
                        // go straight to dbInfo.fileName.
                        String savePath = "";
                        if( downloadableIdx == -1 ) {
                            savePath = m.getMainDictFilePath(HIMSettingsUpdateDict.this) + m.getMainDictFileName(m.getDictGUID(pos)) + ".tmp";
                        } else {
                            HIMEManager.DBInfo dbInfo = m.getDownloadableDBInfo(downloadableIdx);
                            savePath = m.getMainDictFilePath(HIMSettingsUpdateDict.this) + dbInfo.fileName;
                        }

                        boolean b = fd.doDownload(targetUrl, savePath);
                        if (b) {
                            if (downloadableIdx == -1) {
                                // Replace the installed dictionary with the downloaded temp file.
                                File dbFile = new File(m.getMainDictFilePath(HIMSettingsUpdateDict.this) + m.getMainDictFileName(m.getDictGUID(pos)));
                                File temp = new File(m.getMainDictFilePath(HIMSettingsUpdateDict.this) + m.getMainDictFileName(m.getDictGUID(pos)) + ".tmp");
                                dbFile.delete();
                                temp.renameTo(dbFile);
                            }
                            msgType = BUNDLE_VALUE_UPDATE_SUCCESS;
                        } else {
                            // A failed download stops the loop, leaving any later flagged rows
                            // untouched.
                            msgType = BUNDLE_VALUE_UPDATE_FAIL;
                            break;
                        }
                    } else {
                        // A reply with success false leaves the file as it is.
                        msgType = BUNDLE_VALUE_UPDATE_ALREADY;
                    }
                }

                // Posts the final outcome, which handler turns into a toast and a list reload.
                Message msg = handler.obtainMessage();
                Bundle data = new Bundle();
                data.putString(BUNDLE_KEY_RESULT, msgType);
                msg.setData(data);
                handler.sendMessage(msg);

                pDialog.dismiss();
            }
        };
        thread.start();
    }

    /**
     * Builds a GET for the server's main-dictionary version path with dbVer, dbGUID and dbType=1
     * as UTF-8 form-encoded query parameters; for dbVer "3" and GUID "abc" the query is
     * dbVer=3&dbGUID=abc&dbType=1.
     */
    private HttpGet makeHttpGet(String cDBver, String guID) {
        HttpGet getRequest = null;

        List<NameValuePair> params = new Vector<NameValuePair>();
        params.add(new BasicNameValuePair("dbVer", cDBver));
        params.add(new BasicNameValuePair("dbGUID", guID));
        params.add(new BasicNameValuePair("dbType", "1"));

        String uri = HIMEManager.getServerURL() + "user/dbsync/mainDb_ver?";
        uri += URLEncodedUtils.format(params, "UTF-8");

        getRequest = new HttpGet(uri);

        return getRequest;
    }

    private int getItemType(String buffer) {
        return 0;
    }
}
