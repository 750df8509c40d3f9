/*
 * Lists the disruption reports stored for the active region, whose id comes from preferences, and
 * refreshes them from the server. onActivityCreated starts a download and at once draws what the
 * database already holds. When the data arrives, onDataAvailable either draws the list again or
 * shows the error. Every redraw runs loadDisruptions and then showList, which shows either a
 * single placeholder row or the real rows. Tapping a real row shows the text, or opens
 * DisruptionWebFragment when the report has HTML or a URL.
 */
package de.norlalin.htd.android.lib;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import de.norlalin.htd.android.lib.ausk.Disruption;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.util.DataAvailableListener;
import de.norlalin.htd.android.lib.util.DateFormatter;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.DownloadProcessStarter;
import de.norlalin.htd.android.lib.util.RegionManager;
import de.norlalin.htd.android.lib.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class DisruptionListFragment extends BaseFragment implements AdapterView.OnItemClickListener, DataAvailableListener {

  /**
   * Each row is a map: "datetime" and "text" feed the adapter, and "stoer_obj" carries the
   * Disruption for onItemClick; a row's index equals its list position.
   */
  ArrayList items = new ArrayList();
  ListView listView = null;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    final View view = inflater.inflate(R.layout.frag_list, container, false);
    this.listView = (ListView) view.findViewById(R.id.main_listview);
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    SharedPreferences prefs = DateUtil.getPreferences(getActivity());

    // Yields -1 when no region is stored; loadDisruptions reads the same key with the same
    // default.
    final int activeKvp = prefs.getInt("ACTIVE_KVP", -1);
    // True when the database holds no disruptions for this region yet, for example on the first
    // visit; the flag is computed before the download starts.
    boolean empty = DatabaseHelper.getInstance(getActivity()).getDisruptions(activeKvp).size() == 0;
    // The region id goes into the kvpId attribute, so with no stored region the request carries
    // kvpId="-1".
    String requestData = "<downloadStoerungsmeldung kvpId=\"" + activeKvp + "\"/>";
    DownloadProcessStarter.start(this, getActivity(), "generic.DownloadProzess", requestData, null, null, null, empty, false, true, false);

    // Draws cached rows right away, without waiting for the download.
    showList();
  }
  
  @Override
  public void onResume() {
    super.onResume();
    updateTitle(getString(R.string.menu_Stoerungen));
  }
  
  @Override
  protected String getScreenName(){
    return "StoerungsMeldungen";
  }

  @Override
  public void onDataAvailable(String method) {
    final String error = RegionManager.getErrorMessage();

    // An empty message means success; the getActivity check skips the redraw once the fragment is
    // detached.
    if (error.length() != 0) {
      super.showErrorMessage(error, error);
    }
    else if (getActivity() != null) {
      showList();
    }
  }

  private void loadDisruptions() {
    // The list is replaced rather than cleared, so each redraw starts from the current database
    // contents.
    this.items = new ArrayList();

    SharedPreferences prefs = DateUtil.getPreferences(getActivity());

    final int activeKvp = prefs.getInt("ACTIVE_KVP", -1);
    Collection disruptions = DatabaseHelper.getInstance(getActivity()).getDisruptions(activeKvp);
    for (Iterator i = disruptions.iterator(); i.hasNext();) {
      Disruption d = (Disruption) i.next();
      String date = DateFormatter.formatDate(d.getDate());
      HashMap map = new HashMap();
      map.put("datetime", date);
      map.put("text", d.getText());
      map.put("stoer_obj", d);
      this.items.add(map);
    }
  }

  private void showList() {
    loadDisruptions();
    SimpleAdapter adapter;
    // With no rows, the placeholder from addEmptyEntry is shown with the title-only layout, and
    // the click listener is removed because onItemClick indexes items, which is empty.
    if (this.items.size() == 0) {
      this.addEmptyEntry();
      adapter = new SimpleAdapter(
              getActivity(),
              this.menuItems,
              R.layout.menu_row_text_only,
              new String[]{"title"},
              new int[]{R.id.txt_title});

      paused = true;

      this.listView.setAdapter(adapter);
      this.listView.setOnItemClickListener(null);
    }
    else {
      adapter = new SimpleAdapter(
              getActivity(),
              this.items,
              R.layout.stoermeld_listitem,
              new String[]{"datetime", "text"},
              new int[]{R.id.text1, R.id.text_stoermeld});
      paused = false;
      this.listView.setAdapter(adapter);
      this.listView.setOnItemClickListener(this);
    }
  }

  @Override
  public void onItemClick(AdapterView parent, View view, int position, long id) {
    HashMap map = (HashMap) this.items.get(position);

    Disruption d = (Disruption) map.get("stoer_obj");
    // Either the HTML or the URL is enough to open the web view; only a report with neither is
    // shown as plain text.
    if (!StringUtil.isNotEmpty(d.getHtmlData()) && !StringUtil.isNotEmpty(d.getUrl())) { // neither HTML data nor URL
      showInformation(d.getText(), false);
    }
    else {

      // The constructor copies the report's url and htmlData; the title is set before showing so
      // that onResume applies it.
      DisruptionWebFragment disruptionWebFragment = new DisruptionWebFragment(d);
      disruptionWebFragment.setTitle(getResources().getString(R.string.lbl_Stoerungsmeldung));
      showFragment(disruptionWebFragment);
    }
  }
}
